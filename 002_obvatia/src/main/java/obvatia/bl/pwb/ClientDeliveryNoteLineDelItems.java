/*
 * Holds one delivered item record: an id code, a note number, and delivery and credit timestamps,
 * each stored as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Delivered item counted on a client delivery note line.
 */
public class ClientDeliveryNoteLineDelItems extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String iDCode;
	/**
	 * Boxed Long and so nullable, unlike the primitive noteNumber on ClientDeliveryNote.
	 */
	private Long noteNumber;
	/**
	 * Timestamps keep the time of day, unlike the java.sql.Date fields of
	 * ClientDelNoteLineDelayed.
	 */
	private Timestamp delDate;
	private Timestamp creditDate;

	public ClientDeliveryNoteLineDelItems() {
		super();
	}

	public ClientDeliveryNoteLineDelItems(long id) {
		super(id);
	}

	public String getIDCode() {
		return iDCode;
	}

	public void setIDCode(String iDCode) {
		this.iDCode = iDCode;
	}

	public Long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(Long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public Timestamp getDelDate() {
		return delDate;
	}

	public void setDelDate(Timestamp delDate) {
		this.delDate = delDate;
	}

	public Timestamp getCreditDate() {
		return creditDate;
	}

	public void setCreditDate(Timestamp creditDate) {
		this.creditDate = creditDate;
	}
}
