package obvatia.bl.scan;

/**
 * Scan of an item for a treatment (repair or special cleaning).
 */
public class TreatmentScan extends Scan {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no state; it differs from Scan only by its class.
	 */
	public TreatmentScan() {
		super();
	}

	public TreatmentScan(long id) {
		super(id);
	}
}
