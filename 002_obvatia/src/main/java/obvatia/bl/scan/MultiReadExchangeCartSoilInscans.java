package obvatia.bl.scan;

/**
 * Contents of a multi-read inscan of soiled exchange carts, with their weighing.
 */
public class MultiReadExchangeCartSoilInscans extends MultiReadScanBatchContents {

	/**
	 * No fields of its own; the class type alone marks this scan kind.
	 */
	private static final long serialVersionUID = 1L;

	public MultiReadExchangeCartSoilInscans() {
		super();
	}

	public MultiReadExchangeCartSoilInscans(long id) {
		super(id);
	}
}
