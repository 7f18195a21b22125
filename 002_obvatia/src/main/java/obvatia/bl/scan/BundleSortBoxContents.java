/*
 * Holds one reference to a unique item and nothing else; the getter and setter pass it through
 * unchanged, so it stays null until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * One item sorted into a bundle sort box.
 */
public class BundleSortBoxContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private UniqueItem uniqueitem;

	public BundleSortBoxContents() {
		super();
	}

	public BundleSortBoxContents(long id) {
		super(id);
	}

	public UniqueItem getUniqueitem() {
		return uniqueitem;
	}

	public void setUniqueitem(UniqueItem uniqueitem) {
		this.uniqueitem = uniqueitem;
	}
}
