/*
 * Mutable bean for one cart: a code and name, a cart number, a unique ID string, a status code and
 * description, a system user ID and a timestamp. It has no logic. It can be built empty and filled
 * by setters, or filled in one call by the nine-argument constructor.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Cart of a cart type with its number, unique ID and status.
 */
public class DTOCarts implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long systemUserID;
	/**
	 * The field holds the caller's Timestamp object itself, not a copy, so later changes to that
	 * object show here.
	 */
	private Timestamp timestamp;
	private String code;
	private String name;
	private long cartNumber;
	private String uniqueID;
	private String statusCode;
	private String statusDesc;

	public DTOCarts() {
	}

	/**
	 * Parameter order matters here. Three longs and five strings sit side by side, so swapping
	 * cartNumber and systemUserID, or statusCode and statusDesc, still compiles and silently
	 * stores the wrong values.
	 */
	public DTOCarts(long id, long systemUserID, Timestamp timestamp, String code, String name, long cartNumber, String uniqueID, String statusCode, String statusDesc) {
		this.id = id;
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
		this.code = code;
		this.name = name;
		this.cartNumber = cartNumber;
		this.uniqueID = uniqueID;
		this.statusCode = statusCode;
		this.statusDesc = statusDesc;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(long cartNumber) {
		this.cartNumber = cartNumber;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}
}
