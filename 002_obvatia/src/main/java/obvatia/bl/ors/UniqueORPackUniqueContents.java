/*
 * Persistent link between one UniqueItem and the UniqueORPackContents line that holds it. It
 * implements IPOChild, so it carries a dbFlag marking its pending database action.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

/**
 * Unique item packed in a unique OR pack.
 */
public class UniqueORPackUniqueContents extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private UniqueItem uniqueItem;
	private UniqueORPackContents uniqueORPackContents;
	/**
	 * Defaults to the char value 0 rather than the ' ' that SterilizerProcess starts with. A newly
	 * built entry therefore carries none of the insert, update, delete or unchanged marks until
	 * setDbFlag is called.
	 */
	private char dbFlag;

	public UniqueORPackUniqueContents() {
		super();
	}

	public UniqueORPackUniqueContents(long id) {
		super(id);
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public UniqueORPackContents getUniqueORPackContents() {
		return uniqueORPackContents;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
