/*
 * Holds one web user for the app: id, password string with an int beside it, two flags, and lists
 * of tag reader rules, customers and departments. The lists are typed ArrayList and are null until
 * set. Flags start false, and this class reads or changes none of the values.
 */
package obvatia.dto.ga;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * GA web user data exchanged with the Garment Assistant app.
 */
public class GAWebUserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both values are stored as given; this class does not interpret the string or the int.
	 */
	private String password;
	private int passwordEncryption;
	/**
	 * Null, not empty, until set, so readers must handle null separately from an empty list.
	 */
	private ArrayList<GAUhfTagReaderConfigurationDTO> uhfTagReaderConfiguration;
	private long webUserID;
	/**
	 * Both flags default to false, so an unfilled user returns false from isActive() and from
	 * isReadOnly().
	 */
	private boolean active;
	private boolean readOnly;
	private ArrayList<GACustomerDTO> customers;
	private ArrayList<GAWebUserDepartmentDTO> webUserDepartments;

	public GAWebUserDTO() {
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPasswordEncryption() {
		return passwordEncryption;
	}

	public void setPasswordEncryption(int passwordEncryption) {
		this.passwordEncryption = passwordEncryption;
	}

	public ArrayList<GAUhfTagReaderConfigurationDTO> getUhfTagReaderConfiguration() {
		return uhfTagReaderConfiguration;
	}

	public void setUhfTagReaderConfiguration(ArrayList<GAUhfTagReaderConfigurationDTO> uhfTagReaderConfiguration) {
		this.uhfTagReaderConfiguration = uhfTagReaderConfiguration;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public ArrayList<GACustomerDTO> getCustomers() {
		return customers;
	}

	public void setCustomers(ArrayList<GACustomerDTO> customers) {
		this.customers = customers;
	}

	public ArrayList<GAWebUserDepartmentDTO> getWebUserDepartments() {
		return webUserDepartments;
	}

	public void setWebUserDepartments(ArrayList<GAWebUserDepartmentDTO> webUserDepartments) {
		this.webUserDepartments = webUserDepartments;
	}
}
