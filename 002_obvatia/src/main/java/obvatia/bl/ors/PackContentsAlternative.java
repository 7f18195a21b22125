package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Alternative product that may replace a product of the contents of an OR pack.
 */
public class PackContentsAlternative extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;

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
}
