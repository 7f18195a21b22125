package obvatia.bl.pwb;

/**
 * Presort of a batch: the part of the batch with one presort number.
 */
public class PresortBatch extends Batch {

	private static final long serialVersionUID = 1L;

	/**
	 * A new object is open (closed false) with rdnCreated 0, the same values the insert in
	 * PWBProcedures writes for a new presort.
	 */
	private int rdnCreated;
	private int presortNumber;
	private boolean closed;

	public PresortBatch() {
		super();
	}

	public PresortBatch(long id) {
		super(id);
	}

	public int getRdnCreated() {
		return rdnCreated;
	}

	public void setRdnCreated(int rdnCreated) {
		this.rdnCreated = rdnCreated;
	}

	/** The presort number of the part of the batch. */
	public int getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(int presortNumber) {
		this.presortNumber = presortNumber;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
}
