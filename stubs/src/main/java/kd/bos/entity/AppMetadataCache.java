// Stand-in for the platform's AppMetadataCache: apps declared in the modules' metadata.json files.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        JSONObject app = EntityMetadataCache.metadata().getJSONObject("apps").getJSONObject(appNumber);
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
