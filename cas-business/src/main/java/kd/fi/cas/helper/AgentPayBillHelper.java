/*
 * Decodes agent pay bill entry amounts that are stored as Base64 text into BigDecimal values.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 代发单辅助类
 */
public class AgentPayBillHelper {
    /**
     * 分录金额的存储形式是十进制金额文本的Base64编码（如"100.50"存为"MTAwLjUw"），空值为0
     */
    public static BigDecimal decodeAmount(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The text is trimmed before decoding and again after. Invalid Base64 or non-numeric
        // decoded text throws IllegalArgumentException or NumberFormatException rather than
        // yielding zero.
        return new BigDecimal(new String(Base64.getDecoder().decode(amount.trim()), StandardCharsets.UTF_8).trim());
    }
}
