// Stand-in for the host platform's RequestContext: the current user and org, set by the runner.
package kd.bos.context;

public class RequestContext {
    /**
     * This stub keeps one static context shared by all threads, whereas the platform keeps the
     * context per request thread.
     */
    private static volatile RequestContext current = new RequestContext(0L, 0L);
    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Stand-in internal: set by the runner from the scenario's user. */
    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
