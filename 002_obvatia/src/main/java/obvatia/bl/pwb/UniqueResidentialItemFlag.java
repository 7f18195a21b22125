package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.Flag;

import java.sql.Date;

/**
 * Flag set on a residential item (for example repair or attention), with a free text.
 * The flag's own details (code, description, sort address) are loaded into it by the flag persistence.
 */
public class UniqueResidentialItemFlag extends Flag implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a day-only java.sql.Date.
	 */
	private Date startDate;
	private String freeText;
	private char dbFlag;
	/**
	 * The item is held as a plain long id, not an object reference, and is 0 when never set.
	 */
	private long uniqueResidentialItemID;

	public UniqueResidentialItemFlag() {
		super();
	}

	public UniqueResidentialItemFlag(long id) {
		super(id);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** The residential item the flag is set on. */
	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}
}
