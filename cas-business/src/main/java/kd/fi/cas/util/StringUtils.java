/*
 * Fills the numbered placeholders {0}, {1} ... of a message with the arguments at those positions.
 */
package kd.fi.cas.util;

public class StringUtils {
    /**
     * 按顺序以参数填充消息中的{0}、{1}...，null参数填为空串
     */
    public static String formatMessage(String message, Object... args) {
        String result = message;
        for (int i = 0; args != null && i < args.length; i++) {
            // Each {i} is replaced everywhere it occurs, in argument order.
            result = result.replace("{" + i + "}", args[i] == null ? "" : args[i].toString());
        }
        return result;
    }
}
