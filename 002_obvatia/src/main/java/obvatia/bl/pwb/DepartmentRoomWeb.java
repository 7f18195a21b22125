/*
 * Extends a department room with display values: an int status, a client count, and a client ID
 * and name as strings.
 */
package obvatia.bl.pwb;

/**
 * Department room as shown on the web: the room with its department texts.
 */
public class DepartmentRoomWeb extends DepartmentRoom {

	private static final long serialVersionUID = 1L;

	private int status;
	private int numberOfClients;
	/**
	 * Client ID held as a string, unlike the long client IDs elsewhere; nothing checks that it
	 * parses as a number.
	 */
	private String clientId;
	private String clientName;

	public DepartmentRoomWeb() {
		super();
	}

	public DepartmentRoomWeb(long id) {
		super(id);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNumberOfClients() {
		return numberOfClients;
	}

	public void setNumberOfClients(int numberOfClients) {
		this.numberOfClients = numberOfClients;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
