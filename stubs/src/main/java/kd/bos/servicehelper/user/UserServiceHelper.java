// Stand-in for the platform's UserServiceHelper: the current user taken from the request context.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
