package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * One line of a customer garment pool batch.
 */
public class CGPBatchContents extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/** change flag used when the list is stored with its owner */
	private char dbFlag;
	/** item in the batch */
	private UniqueItem uniqueItem;

	/**
	 * Unlike BatchJobContent, the line has no field naming its batch; its owner is known only from
	 * the list holding it.
	 */
	public CGPBatchContents() {
		super();
	}

	public CGPBatchContents(long id) {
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
