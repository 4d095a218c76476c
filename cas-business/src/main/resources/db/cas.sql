-- Tables of the cash-management application's database (route "cas") that its SQL names.
CREATE TABLE T_CAS_PaymentBill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), fexchangerate DECIMAL(23,10), ftotalrefundedamt DECIMAL(23,10), ftotalremainrefundamt DECIMAL(23,10), flocalrefundedamt DECIMAL(23,10), flocalremainrefundamt DECIMAL(23,10));
CREATE TABLE T_CAS_PaymentBill_e (fid BIGINT PRIMARY KEY, fpayquotation VARCHAR(1));
CREATE TABLE T_CAS_PaymentBillEntry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpayableamount DECIMAL(23,10), frefundamt DECIMAL(23,10), feremainrefundamt DECIMAL(23,10));
CREATE TABLE T_CAS_AgentPayBill (fid BIGINT PRIMARY KEY, fexchangerate DECIMAL(23,10), ftotalrefundedamt DECIMAL(23,10), ftotalremainrefundamt DECIMAL(23,10), flocalrefundedamt DECIMAL(23,10), flocalremainrefundamt DECIMAL(23,10));
CREATE TABLE T_CAS_AgentPayBillEntry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fissuccess VARCHAR(1), famount VARCHAR(100), frefundamt DECIMAL(23,10), feremainrefundamt DECIMAL(23,10));
