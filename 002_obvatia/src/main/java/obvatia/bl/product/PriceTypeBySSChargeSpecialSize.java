package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Tells for which price types (rent, replacement, sales) a special size surcharge applies.
 */
public class PriceTypeBySSChargeSpecialSize {

	/**
	 * Bit of the SIZESPECIALCHARGEOPTIONS setting for rent prices.
	 */
	public static final int RENT = 1;

	/**
	 * Bit of the SIZESPECIALCHARGEOPTIONS setting for replacement prices.
	 */
	public static final int REPLACEMENT = 2;

	/**
	 * Bit of the SIZESPECIALCHARGEOPTIONS setting for sales prices.
	 */
	public static final int SALES = 4;

	/**
	 * No instances: only the constants and static checks are used.
	 */
	private PriceTypeBySSChargeSpecialSize() {
	}

	/**
	 * True when special size charges apply to rent prices. 0 (setting not filled in) counts as
	 * rent only, the behaviour before the setting existed.
	 */
	public static boolean isForRentPrice(int options) {
		// Examples: 0 gives true, 2 (replacement only) gives false, 5 (rent and sales) gives true.
		return options == 0 || (options & RENT) != 0;
	}

	/**
	 * True when special size charges apply to replacement prices.
	 */
	public static boolean isForReplacementPrice(int options) {
		// Examples: 6 gives true, 0 gives false, so an empty setting adds no replacement
		// surcharge.
		return (options & REPLACEMENT) != 0;
	}

	/**
	 * True when special size charges apply to sales prices.
	 */
	public static boolean isForSalesPrice(int options) {
		// Examples: 4 or 7 give true; 0 or 3 give false.
		return (options & SALES) != 0;
	}
}
