// Stand-in for the platform's OpenApiSdkUtil: serves the archive list query from the archive records in the store.
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiSdkUtil {
    public static OpenApiResult invoke(String path, Map<String, Object> request) {
        // Only this one path is served here, and any other path gets a failed result with a
        // message, while the platform's call sends the request on to whichever open API the path
        // names.
        if (!"/v2/aef/aef_acelre/getList".equals(path)) {
            return new OpenApiResult(false, null, "Unknown open API: " + path);
        }
        Map<?, ?> data = request.get("data") instanceof Map ? (Map<?, ?>) request.get("data") : new HashMap<>();
        List<QFilter> filters = new ArrayList<>();
        String[][] ins = {{"org_number", "org.number"}, {"filingperiod_number", "filingperiod.number"}, {"billtype_number", "billtype.number"}};
        for (String[] in : ins) {
            if (data.get(in[0]) != null) {
                filters.add(new QFilter(in[1], "in", data.get(in[0])));
            }
        }
        if (data.get("type") != null) {
            filters.add(new QFilter("type", "=", data.get("type")));
        }
        int pageSize = toInt(request.get("pageSize"), Integer.MAX_VALUE);
        int skip = (toInt(request.get("pageNo"), 1) - 1) * pageSize;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("aef_acelre", "org.id, filingperiod.id", filters.toArray(new QFilter[0]))) {
            if (skip-- > 0) {
                continue;
            }
            if (rows.size() >= pageSize) {
                break;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("org_id", record.getString("org.id"));
            row.put("filingperiod_id", record.getString("filingperiod.id"));
            rows.add(row);
        }
        return new OpenApiResult(true, new ApiQueryResult(rows), null);
    }

    private static int toInt(Object value, int dflt) {
        return value == null ? dflt : Integer.parseInt(value.toString());
    }
}
