package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * SQ stock charge of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQStockCharge extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StatusQuoHeader statusQuoHeader;
	/**
	 * 0 until set. The sign is not checked.
	 */
	private int quantity;

	public SQStockCharge() {
		super();
	}

	public SQStockCharge(long id) {
		super(id);
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
