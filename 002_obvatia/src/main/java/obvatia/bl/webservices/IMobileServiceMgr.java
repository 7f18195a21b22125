package obvatia.bl.webservices;

/**
 * Entry of the mobile apps on the application server: a call of one of the app services of
 * this package (Linen, Garment, Route and Packing Assistant, SI tag app), made with the session
 * of the device (AppServer.loginMobileUser) and run in one transaction of that session.
 */
public interface IMobileServiceMgr {

	/**
	 * Calls the public method methodName of the app service (an interface or class of
	 * obvatia.bl.webservices) that takes args, and returns its answer; an exception of the service
	 * reaches the caller as thrown.
	 */
	public Object invokeService(Class<?> service, String methodName, Object[] args) throws Exception;
}
