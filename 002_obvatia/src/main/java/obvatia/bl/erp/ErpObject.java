package obvatia.bl.erp;

import obvatia.bl.PersistentObject;

/**
 * Base class of the rows of the ERP interface tables (ERP_I_...). Each row carries the transfer
 * id and the transfer status that are updated after the row has been taken over.
 */
public abstract class ErpObject extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The ERP object types in the numbering used by ErpUtils (1..7).
	 */
	public enum ERPOBJECTTOUPD {
		/**
		 * Numbers are given explicitly rather than taken from the ordinal, so reordering the
		 * constants keeps them. Changing a number changes what ErpUtils sees.
		 */
		CONSUMPTIONPOINT(1),
		COSTCENTER(2),
		CUSTOMER(3),
		DELIVERYPOINT(4),
		DEPARTMENT(5),
		CONTACTPERSON(6),
		DIALOGFLEXFIELDS(7);

		private final int value;

		private ERPOBJECTTOUPD(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns the ERP class of the type, or null when the type has no ERP class of its own.
		 */
		public static Class<? extends ErpObject> getClassForObject(ERPOBJECTTOUPD type) {
			// Null, and every type but DIALOGFLEXFIELDS, gives null, so callers must handle a null
			// class.
			if (type == null) {
				return null;
			}
			// A new ERP class for a type needs its own case here.
			switch (type) {
			case DIALOGFLEXFIELDS :
				return Erp_I_DialogFlexFields.class;
			default :
				return null;
			}
		}
	}

	/**
	 * Primary key of the row in the transfer table.
	 */
	private long transferId;

	/**
	 * 0 = not transferred yet, 1 = transferred (-1 on some databases), see ErpHelper.
	 */
	private int transferStatus;

	/**
	 * Primary key of the object in the ERP system.
	 */
	private long erpId;

	public ErpObject() {
		super();
	}

	public ErpObject(long id) {
		super(id);
	}

	public long getTransferId() {
		return transferId;
	}

	public void setTransferId(long transferId) {
		this.transferId = transferId;
	}

	public int getTransferStatus() {
		return transferStatus;
	}

	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}

	public long getErpId() {
		return erpId;
	}

	public void setErpId(long erpId) {
		this.erpId = erpId;
	}
}
