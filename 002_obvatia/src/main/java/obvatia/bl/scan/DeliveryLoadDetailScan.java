/*
 * Ties one scan to a unique item and a delivery load line; every accessor reads or writes its
 * field as is, with no checks, so unset references stay null and numbers stay 0.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Scan of a unique item for a delivery load line.
 */
public class DeliveryLoadDetailScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Scan time is held as a primitive long, unlike the Timestamp of a delivery scan; it reads 0
	 * until set.
	 */
	private long scanTimestamp;
	private int scanType;
	private UniqueItem uniqueItem;
	private DeliveryLoadDetail deliveryLoadDetail;

	public DeliveryLoadDetailScan() {
		super();
	}

	public DeliveryLoadDetailScan(long id) {
		super(id);
	}

	public long getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(long scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public int getScanType() {
		return scanType;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public DeliveryLoadDetail getDeliveryLoadDetail() {
		return deliveryLoadDetail;
	}

	public void setDeliveryLoadDetail(DeliveryLoadDetail deliveryLoadDetail) {
		this.deliveryLoadDetail = deliveryLoadDetail;
	}
}
