package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A modification that is member of a modification group.
 */
public class ModificationsPerGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Modification modification;
	private ModificationGroup modificationGroup;
	/**
	 * A short, so positions only go up to 32767; 0 until a sequence is set.
	 */
	private short sequenceNumber;

	public ModificationsPerGroup() {
		super();
	}

	/**
	 * Link known only by id; modification and group stay null until set.
	 */
	public ModificationsPerGroup(long id) {
		super(id);
	}

	/**
	 * Modification that belongs to the group.
	 */
	public Modification getModification() {
		return modification;
	}

	public void setModification(Modification modification) {
		this.modification = modification;
	}

	public ModificationGroup getModificationGroup() {
		return modificationGroup;
	}

	public void setModificationGroup(ModificationGroup modificationGroup) {
		this.modificationGroup = modificationGroup;
	}

	/**
	 * Position of the modification within the group.
	 */
	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
