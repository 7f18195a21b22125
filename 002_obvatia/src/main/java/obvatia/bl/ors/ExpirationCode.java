package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * Expiration code of OR pack products: how long a sterile pack stays usable.
 */
public class ExpirationCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both counts default to 0. This class does not reject negatives or compare the two counts.
	 */
	private int daysSterile;
	private int daysStock;

	public ExpirationCode() {
		super();
	}

	public ExpirationCode(long id) {
		super(id);
	}

	public int getDaysSterile() {
		return daysSterile;
	}

	public void setDaysSterile(int daysSterile) {
		this.daysSterile = daysSterile;
	}

	public int getDaysStock() {
		return daysStock;
	}

	public void setDaysStock(int daysStock) {
		this.daysStock = daysStock;
	}
}
