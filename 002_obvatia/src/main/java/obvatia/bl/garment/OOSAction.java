package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Action taken for a product size that is out of stock or out of service (table OOSACTION).
 */
public class OOSAction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * ID of the action that reserves the items from the stockroom instead of ordering them.
	 */
	public static final long ACTION_RESERVE_ITEMS_FROM_STOCKROOM = 1L;

	/**
	 * Null until set. The action is identified by its id, as with
	 * ACTION_RESERVE_ITEMS_FROM_STOCKROOM, not by this code.
	 */
	private String code;


	public OOSAction() {
		super();
	}

	public OOSAction(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
