// Stand-in for the platform's request context: the current user is system property kd.user (default 1).
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public long getCurrUserId() {
		return Long.getLong("kd.user", 1L);
	}
}
