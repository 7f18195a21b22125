package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Reference to a stock count schedule by its ID only, used where the schedule itself is not
 * loaded.
 */
public class StockCountScheduleLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is the only value carried besides the ID.
	 */
	private String code;

	public StockCountScheduleLink() {
		super();
	}

	public StockCountScheduleLink(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
