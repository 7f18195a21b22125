package obvatia.bl.scan;

/**
 * Scan information of a unique item read by a multi-read (RFID) scanner; kept in a cache by ID.
 */
public class UniqueItemScanInfoMultiRead extends UniqueItemScanInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * Hides the inherited id. The getId and setId below override the inherited ones, so the
	 * inherited field is never set through them.
	 */
	private long id;

	public UniqueItemScanInfoMultiRead() {
		super();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
