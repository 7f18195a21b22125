package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Modification (alteration) applied to a unique item, in sequence.
 */
public class UniqueItemModification extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** change flag used when the list is stored with its owner */
	private char dbFlag;
	/**
	 * Stored as given; empty or null is not rejected.
	 */
	private String code;
	/**
	 * A short, so the order is limited to values up to 32767. Nothing here checks that two
	 * modifications of one item get different numbers.
	 */
	private short sequenceNumber;

	public UniqueItemModification() {
		super();
	}

	public UniqueItemModification(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
