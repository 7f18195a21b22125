/*
 * Mutable bean describing one web user: login data, plant, two flags, and lists of reader
 * settings, configuration entries, customers and department links. It only stores values. No field
 * is initialised, so every list and string is null and both flags are false until a setter runs.
 * Getters return the stored list references, so a caller editing a returned list edits this user.
 */
package obvatia.dto.la;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * LA web user data exchanged with the Linen Assistant app.
 */
public class LAWebUserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The password is held as given. This class neither encrypts it nor reads passwordEncryption
	 * to interpret it.
	 */
	private String password;
	private int passwordEncryption;
	private String plantCode;
	/**
	 * Like customers and webUserDepartments, this list is typed as ArrayList, so its setter
	 * requires that class, while configurationList accepts any List.
	 */
	private ArrayList<LAUhfTagReaderConfigurationDTO> uhfTagReaderConfiguration;
	private long webUserID;
	/**
	 * Both flags default to false, so a freshly built user is inactive and not read-only.
	 */
	private boolean active;
	private boolean readOnly;
	private List<LAConfigurationDTO> configurationList;
	private ArrayList<LACustomerDTO> customers;
	private ArrayList<LAWebUserDepartmentDTO> webUserDepartments;
	private long plantID;

	public LAWebUserDTO() {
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

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public ArrayList<LAUhfTagReaderConfigurationDTO> getUhfTagReaderConfiguration() {
		return uhfTagReaderConfiguration;
	}

	public void setUhfTagReaderConfiguration(ArrayList<LAUhfTagReaderConfigurationDTO> uhfTagReaderConfiguration) {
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

	public List<LAConfigurationDTO> getConfigurationList() {
		return configurationList;
	}

	public void setConfigurationList(List<LAConfigurationDTO> configurationList) {
		this.configurationList = configurationList;
	}

	public ArrayList<LACustomerDTO> getCustomers() {
		return customers;
	}

	public void setCustomers(ArrayList<LACustomerDTO> customers) {
		this.customers = customers;
	}

	public ArrayList<LAWebUserDepartmentDTO> getWebUserDepartments() {
		return webUserDepartments;
	}

	public void setWebUserDepartments(ArrayList<LAWebUserDepartmentDTO> webUserDepartments) {
		this.webUserDepartments = webUserDepartments;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}
}
