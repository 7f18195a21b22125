package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Alternative product that may replace a product of the contents of an OR pack.
 */
public class PackContentsAlternative extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private long packContentsID;

	public PackContentsAlternative() {
		super();
	}

	public PackContentsAlternative(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getPackContentsID() {
		return packContentsID;
	}

	public void setPackContentsID(long packContentsID) {
		this.packContentsID = packContentsID;
	}
}
