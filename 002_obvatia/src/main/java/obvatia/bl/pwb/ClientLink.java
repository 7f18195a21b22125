package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Light link to a client row (CLIENT_LINK): ID, client number and name only, as read for
 * transactions and moved delivery notes.
 */
public class ClientLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The client number is separate from the ID given to the constructor, and it reads as 0 until
	 * set.
	 */
	private long clientNumber;
	private String clientName;

	/**
	 * The link only carries ID, number and name, so nothing else of the client is loaded through
	 * it.
	 */
	public ClientLink() {
		super();
	}

	public ClientLink(long id) {
		super(id);
	}

	/**
	 * Light link object; a link has no child lists, so initCollections changes nothing and is
	 * accepted for the same call form as {@link Client#Client(long, boolean)}.
	 */
	public ClientLink(long id, boolean initCollections) {
		super(id);
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
