/*
 * Holds one application server's key, host name, port and active flag as a persistent object and
 * exposes them through IApplicationServer; each setter stores its argument as given, with no
 * checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IApplicationServer;

/**
 * An application server registered in the database: host name, port and state.
 */
public class ApplicationServer extends PersistentObject implements IApplicationServer {

	private static final long serialVersionUID = 1L;

	private String serverKey;
	private String serverName;
	private int serverPort;
	/**
	 * Starts false, so a server built by either constructor reads as inactive until
	 * setActive(true) is called.
	 */
	private boolean active;

	public ApplicationServer() {
		super();
	}

	public ApplicationServer(long id) {
		super(id);
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
