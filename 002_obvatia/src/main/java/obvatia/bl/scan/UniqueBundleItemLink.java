/*
 * Join row putting one UniqueItem into one UniqueBundle, with the bundle scan time as a Timestamp
 * (date and time, unlike the day-only dates on UniqueBundle).
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Link between a unique bundle and an item in it.
 */
public class UniqueBundleItemLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * These are plain references, null until set, and nothing here stops two rows from pairing the
	 * same bundle and item.
	 */
	private UniqueBundle uniqueBundle;
	private Timestamp bundleScanDate;
	/** the item put in the bundle */
	private UniqueItem uniqueItem;

	public UniqueBundleItemLink() {
		super();
	}

	public UniqueBundleItemLink(long id) {
		super(id);
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public Timestamp getBundleScanDate() {
		return bundleScanDate;
	}

	public void setBundleScanDate(Timestamp bundleScanDate) {
		this.bundleScanDate = bundleScanDate;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
