/*
 * Mutable bean holding one phrase text with its ID and an int sequence number; this class does not
 * sort or number phrases itself.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact phrase data exchanged with the Route Assistant app.
 */
public class ContactPhraseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long contactPhrase_ID;
	private String phrase;
	/**
	 * Ordering by this number is left to callers; duplicates and gaps are accepted since nothing
	 * checks them.
	 */
	private int sequencenumber;

	public ContactPhraseDTO() {
	}

	public long getContactPhrase_ID() {
		return contactPhrase_ID;
	}

	public void setContactPhrase_ID(long contactPhrase_ID) {
		this.contactPhrase_ID = contactPhrase_ID;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public int getSequencenumber() {
		return sequencenumber;
	}

	public void setSequencenumber(int sequencenumber) {
		this.sequencenumber = sequencenumber;
	}
}
