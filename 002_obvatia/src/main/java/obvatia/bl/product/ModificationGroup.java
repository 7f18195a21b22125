package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RepairType;

/**
 * Modification Group business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ModificationGroup extends PersistentObject {

	/**
	 * Changing this value makes copies serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private RepairType repairType;
	/**
	 * Second repair type, held apart from repairType; neither setter touches the other field.
	 */
	private RepairType repairTypeCOG;

	public ModificationGroup() {
		super();
	}

	/**
	 * Wraps an existing id only; code, description and both repair types stay null until set.
	 */
	public ModificationGroup(long id) {
		super(id);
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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/** Description in the language of the session that loaded or stores the group. */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
