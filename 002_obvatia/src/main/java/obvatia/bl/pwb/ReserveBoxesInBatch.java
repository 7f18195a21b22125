package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Box reserved for a client in a batch, for inscan or outscan.
 */
public class ReserveBoxesInBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Client client;
	private Batch batch;

	/**
	 * The no-argument constructor leaves client and batch null until they are set.
	 */
	public ReserveBoxesInBatch() {
		super();
	}

	public ReserveBoxesInBatch(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}
}
