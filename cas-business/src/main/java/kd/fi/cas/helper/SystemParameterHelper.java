/*
 * Reads the cas app parameter tm018 for each organization and normalizes it to an int, keyed by
 * the organization id as text.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    /**
     * 批量取组织的参数tm018，key为组织id文本；未设置时为0，布尔值true为1
     */
    public static Map<String, Integer> getBatchTm018(List<Long> orgIds) {
        Map<String, Integer> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Object value = SystemParamServiceHelper.getAppParameter("cas", orgId, "tm018");
            int tm018;
            // A Boolean maps to 1 or 0. Any other non-empty value is parsed as an integer, so text
            // like "abc" throws NumberFormatException.
            if (value instanceof Boolean) {
                tm018 = (Boolean) value ? 1 : 0;
            } else {
                tm018 = value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
            }
            // A duplicate id simply overwrites its entry with the same value.
            result.put(String.valueOf(orgId), tm018);
        }
        return result;
    }
}
