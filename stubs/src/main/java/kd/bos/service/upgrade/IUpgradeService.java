// Stand-in for the platform's IUpgradeService: code run by the upgrade before a SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
