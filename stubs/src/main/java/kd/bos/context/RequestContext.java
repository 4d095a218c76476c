// Stand-in for the platform's RequestContext: the current user's request data, one per process.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * One instance shared by all threads here; the platform binds a context to each request
     * thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long orgId;
    private String userId = "0";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String loginIP = "127.0.0.1";
    private String client = "web";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }
}
