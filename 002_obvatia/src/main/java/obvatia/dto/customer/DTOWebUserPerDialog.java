/*
 * Holds one web user row for a dialog: the login name, the customer name, the system user name, a
 * timestamp and an active flag. The bean has no id field, so rows can be told apart only by their
 * values, and each field starts null or false.
 */
package obvatia.dto.customer;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Web user per dialog data (transfer object).
 */
public class DTOWebUserPerDialog implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private String customerName;
	private String sysUserName;
	private Timestamp timestamp;
	private String webUserLoginName;

	public DTOWebUserPerDialog() {
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSysUserName() {
		return sysUserName;
	}

	public void setSysUserName(String sysUserName) {
		this.sysUserName = sysUserName;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getWebUserLoginName() {
		return webUserLoginName;
	}

	public void setWebUserLoginName(String webUserLoginName) {
		this.webUserLoginName = webUserLoginName;
	}
}
