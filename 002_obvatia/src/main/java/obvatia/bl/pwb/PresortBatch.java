package obvatia.bl.pwb;

/**
 * Presort of a batch: the part of the batch with one presort number.
 */
public class PresortBatch extends Batch {

	private static final long serialVersionUID = 1L;

	private int rdnCreated;

	public PresortBatch() {
		super();
	}

	public PresortBatch(long id) {
		super(id);
	}

	public int getRdnCreated() {
		return rdnCreated;
	}
}
