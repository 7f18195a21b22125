/*
 * Records one change found between two LicenseInfo records. It holds the kind of change, the
 * module it concerns by code and name, the old and new values and an optional plant. Every field
 * is a plain value with a matching getter and setter.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * License info adjustment as loaded and stored by its persistence delegate.
 */
public class LicenseInfoAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The first and second licences share one type, and nothing here enforces which is older or
	 * that the two differ.
	 */
	private LicenseInfo firstLicenseInfo;
	private LicenseTransType licenseTransType;
	private String moduleCode;
	private String moduleName;
	/**
	 * The old and new values are kept as strings whatever the module's value is, and nothing here
	 * parses or compares them.
	 */
	private String newValue;
	private String oldValue;
	private Plant plant;
	private LicenseInfo secondLicenseInfo;

	public LicenseInfoAdjustment() {
		super();
	}

	public LicenseInfoAdjustment(long id) {
		super(id);
	}

	public LicenseInfo getFirstLicenseInfo() {
		return firstLicenseInfo;
	}

	public void setFirstLicenseInfo(LicenseInfo firstLicenseInfo) {
		this.firstLicenseInfo = firstLicenseInfo;
	}

	public LicenseTransType getLicenseTransType() {
		return licenseTransType;
	}

	public void setLicenseTransType(LicenseTransType licenseTransType) {
		this.licenseTransType = licenseTransType;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public void setModuleCode(String moduleCode) {
		this.moduleCode = moduleCode;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public LicenseInfo getSecondLicenseInfo() {
		return secondLicenseInfo;
	}

	public void setSecondLicenseInfo(LicenseInfo secondLicenseInfo) {
		this.secondLicenseInfo = secondLicenseInfo;
	}

}
