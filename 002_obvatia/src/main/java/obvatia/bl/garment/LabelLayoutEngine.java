package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Label layout engine of the garment module, with the values its persistence delegate loads and stores.
 */
public class LabelLayoutEngine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as a space character, not the char default of zero. setDbFlag stores any value
	 * unchecked.
	 */
	private char dbFlag = ' ';

	public LabelLayoutEngine() {
		super();
	}

	public LabelLayoutEngine(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
