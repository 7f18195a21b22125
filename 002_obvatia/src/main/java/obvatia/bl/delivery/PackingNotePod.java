/*
 * Keeps the proof-of-delivery document of a packing note as bytes, as a file path or both, with a
 * size and an email status code. Nothing here ties documentSize to the length of the byte array or
 * makes the two storage fields exclusive.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Proof of delivery of a packing note: the signed document, stored as data or as a path.
 */
public class PackingNotePod extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PackingNote packingNote;
	private String documentPath;
	private long documentSize;
	/**
	 * The getter and setter pass the array reference itself, so a caller that changes the array
	 * after setting or getting it changes this object too.
	 */
	private byte[] binaryContentData;
	private int emailStatus;

	public PackingNotePod() {
		super();
	}

	public PackingNotePod(long id) {
		super(id);
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public String getDocumentPath() {
		return documentPath;
	}

	public void setDocumentPath(String documentPath) {
		this.documentPath = documentPath;
	}

	public long getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(long documentSize) {
		this.documentSize = documentSize;
	}

	public byte[] getBinaryContentData() {
		return binaryContentData;
	}

	public void setBinaryContentData(byte[] binaryContentData) {
		this.binaryContentData = binaryContentData;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}
}
