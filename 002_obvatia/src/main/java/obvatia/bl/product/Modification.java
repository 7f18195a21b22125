/*
 * Mutable bean for a modification: several code strings, an active flag with a date inactive, two
 * repair types, a flag object and a set of booleans, on top of what PersistentObjectDesc holds.
 * Every setter stores its value as given and changes no other field.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RepairType;

import java.sql.Date;

/**
 * Modification business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class Modification extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here ties active to dateInactive: setting active to false leaves the date null, and
	 * setting a date leaves active as it was.
	 */
	private boolean active;
	/**
	 * code, modificationCode, legacyModificationCode and modificationGroupCode are four separate
	 * strings; setting one does not update the others.
	 */
	private String code;
	private Date dateInactive;
	/**
	 * Any int is stored; defaults to 0.
	 */
	private int executedBy;
	private String legacyModificationCode;
	private String modificationCode;
	private String modificationGroupCode;
	private boolean movedFromGroup;
	private RepairType repairType;
	/**
	 * A second RepairType reference beside repairType; both start null and may be set to the same
	 * object.
	 */
	private RepairType repairTypeCOG;
	/**
	 * A boolean field whose accessors are isSetModificationCode and setSetModificationCode; it
	 * neither stores nor changes modificationCode itself.
	 */
	private boolean setModificationCode;
	private boolean stockWithStandardSize;
	private Flag unconfirmedFlag;
	private boolean useInWebApplication;

	public Modification() {
		super();
	}

	public Modification(long id) {
		super(id);
	}

	public String getModificationGroupCode() {
		return modificationGroupCode;
	}

	public void setModificationGroupCode(String modificationGroupCode) {
		this.modificationGroupCode = modificationGroupCode;
	}

	public String getModificationCode() {
		return modificationCode;
	}

	public void setModificationCode(String modificationCode) {
		this.modificationCode = modificationCode;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	/**
	 * Keeps the caller's java.sql.Date object, not a copy.
	 */
	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public boolean isSetModificationCode() {
		return setModificationCode;
	}

	public void setSetModificationCode(boolean setModificationCode) {
		this.setModificationCode = setModificationCode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isStockWithStandardSize() {
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize) {
		this.stockWithStandardSize = stockWithStandardSize;
	}

	public String getLegacyModificationCode() {
		return legacyModificationCode;
	}

	public void setLegacyModificationCode(String legacyModificationCode) {
		this.legacyModificationCode = legacyModificationCode;
	}

	public boolean isUseInWebApplication() {
		return useInWebApplication;
	}

	public void setUseInWebApplication(boolean useInWebApplication) {
		this.useInWebApplication = useInWebApplication;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public RepairType getRepairTypeCOG() {
		return repairTypeCOG;
	}

	public void setRepairTypeCOG(RepairType repairTypeCOG) {
		this.repairTypeCOG = repairTypeCOG;
	}

	public Flag getUnconfirmedFlag() {
		return unconfirmedFlag;
	}

	public void setUnconfirmedFlag(Flag unconfirmedFlag) {
		this.unconfirmedFlag = unconfirmedFlag;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public boolean isMovedFromGroup() {
		return movedFromGroup;
	}

	public void setMovedFromGroup(boolean movedFromGroup) {
		this.movedFromGroup = movedFromGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
