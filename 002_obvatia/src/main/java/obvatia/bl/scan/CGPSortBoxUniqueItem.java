package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A unique item put in a customer garment pool sort box.
 */
public class CGPSortBoxUniqueItem extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** change flag used when the list is stored with its owner */
	private char dbFlag;
	/** item put in the sort box */
	private UniqueItem uniqueItem;

	/**
	 * Holds no reference to its sort box; the box is known only from the list this line is stored
	 * in.
	 */
	public CGPSortBoxUniqueItem() {
		super();
	}

	public CGPSortBoxUniqueItem(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
