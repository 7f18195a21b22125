/*
 * Represents a flag placed on one unique item: it extends Flag with the owning item's ID, a start
 * date, free text, a delivery block and export settings for the garment dispenser. The copying
 * constructor takes the ID and main attributes of an existing Flag, so the item-level flag carries
 * the identity of the flag it applies. The other two constructors leave those attributes empty,
 * and callers fill them through the setters.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.Flag;

import java.sql.Date;

/**
 * A flag put on a unique item (for example repair, prohibit delivery), with its start date and free text.
 */
public class UniqueItemFlag extends Flag implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String action;
	private char dbFlag;
	private String exportGDCode;
	private boolean exportToGarmentDispenser;
	private short flagType;
	private String freeText;
	private boolean prohibitDelivery;
	private Date startDate;
	/**
	 * ID of the owning unique item; no constructor sets it, so it reads 0 until setUniqueItemID is
	 * called.
	 */
	private long uniqueItemID;

	public UniqueItemFlag() {
		super();
	}

	public UniqueItemFlag(long id) {
		super(id);
	}

	/**
	 * The flag put on an item from the given date, with a free text. The object carries the ID,
	 * code and descriptions of the flag itself.
	 */
	public UniqueItemFlag(Flag flag, Date startDate, String freeText) {
		// A null flag gives ID 0 and skips the copying below, so the result holds only the start
		// date and free text.
		super(flag == null ? 0 : flag.getID());
		if (flag != null) {
			// Copies code, transfer, sort address, default reason code, priority and descriptions;
			// action, dbFlag, flagType, prohibitDelivery, the export settings and uniqueItemID
			// keep their defaults and must be set separately.
			setCode(flag.getCode());
			setTransfer(flag.getTransfer());
			setSortAddress(flag.getSortAddress());
			setDefaultReasonCode(flag.getDefaultReasonCode());
			setPriority(flag.getPriority());
			setAllDescriptions(flag.getAllDescriptions());
		}
		// Assigned whether or not flag was null.
		this.startDate = startDate;
		this.freeText = freeText;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getExportGDCode() {
		return exportGDCode;
	}

	public void setExportGDCode(String exportGDCode) {
		this.exportGDCode = exportGDCode;
	}

	public boolean isExportToGarmentDispenser() {
		return exportToGarmentDispenser;
	}

	public void setExportToGarmentDispenser(boolean exportToGarmentDispenser) {
		this.exportToGarmentDispenser = exportToGarmentDispenser;
	}

	public short getFlagType() {
		return flagType;
	}

	public void setFlagType(short flagType) {
		this.flagType = flagType;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public boolean isProhibitDelivery() {
		return prohibitDelivery;
	}

	public void setProhibitDelivery(boolean prohibitDelivery) {
		this.prohibitDelivery = prohibitDelivery;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}
}
