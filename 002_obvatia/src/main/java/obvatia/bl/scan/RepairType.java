/*
 * Describes one repair type as plain data on top of PersistentObjectDesc.
 * ScanMgr.isAllowedToRepair allows a repair once any loaded type is active, and registerRepair
 * copies defaultTime into the repair's minutes.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

/**
 * Type of repair, with its default time and category.
 */
public class RepairType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private int category;
	private String code;
	private int defaultFor;
	/**
	 * Minutes, since registerRepair puts this value straight into RepairHistory.minutes; a value
	 * of 0 gives a repair of 0 minutes.
	 */
	private int defaultTime;
	private int selectableFor;

	public RepairType() {
		super();
	}

	public RepairType(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDefaultFor() {
		return defaultFor;
	}

	public void setDefaultFor(int defaultFor) {
		this.defaultFor = defaultFor;
	}

	public int getDefaultTime() {
		return defaultTime;
	}

	public void setDefaultTime(int defaultTime) {
		this.defaultTime = defaultTime;
	}

	public int getSelectableFor() {
		return selectableFor;
	}

	public void setSelectableFor(int selectableFor) {
		this.selectableFor = selectableFor;
	}

	/**
	 * Description of the repair type in the session language.
	 */
	public String getDescription() {
		// Only delegates to the inherited getStrDescription, so both methods return the same text.
		return getStrDescription();
	}
}
