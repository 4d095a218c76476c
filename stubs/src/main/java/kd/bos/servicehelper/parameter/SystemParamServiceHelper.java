// Stand-in for the platform's SystemParamServiceHelper: application parameters per org, held in memory.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object getAppParameter(String appId, Long orgId, String key) {
        return PARAMS.get(appId + "|" + orgId + "|" + key);
    }

    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        String k = appId + "|" + orgId + "|" + key;
        if (value == null) {
            PARAMS.remove(k);
        } else {
            PARAMS.put(k, value);
        }
    }

    public static void clear() {
        PARAMS.clear();
    }
}
