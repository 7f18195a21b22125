/*
 * Keeps one finishing method choice of a client as a persistent child with a description inherited
 * from PersistentObjectDesc. It holds a code, a wash type number, an active flag, the owning
 * client and a sort address string. The client is referenced by plain ID rather than by object.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

/**
 * Finishing method chosen for all items of a client.
 */
public class ClientFinishingMethod extends PersistentObjectDesc implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String code;
	private int washType;
	private boolean active;
	/**
	 * Plain ID, 0 while unset; no Client object is loaded or checked against it.
	 */
	private long clientID;
	private char dbFlag;
	/** sort address the items with this finishing method are sorted to */
	private String sortAddress;

	public ClientFinishingMethod() {
		super();
	}

	public ClientFinishingMethod(long id) {
		super(id);
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getWashType() {
		return washType;
	}

	public void setWashType(int washType) {
		this.washType = washType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
