/*
 * Carries one container record between the server and the Packing Assistant app as a plain bean: a
 * no-argument constructor plus one getter and setter per field, with no checks or derived values.
 * It is Serializable, so every field travels as it stands.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * Container looked up by its primary ID for the Packing Assistant app.
 */
public class PAContainerDTO implements Serializable {

	/**
	 * Java serialization refuses to read a stream whose UID differs from this one, so changing it
	 * breaks exchange with any side still holding the older class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric fields default to 0 and strings to null when their setter is never called, so a 0
	 * here can mean unset.
	 */
	private long containerID;
	private String primaryID;
	private long containerTypeID;
	private String containerTypeCode;
	private String containerTypeDescription;
	private long packingNoteID;
	private long noteNumber;
	/**
	 * Held as a raw int with no range check; the meaning of each value is fixed by the code that
	 * sets and reads it.
	 */
	private int status;

	public PAContainerDTO() {
	}

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public long getContainerTypeID() {
		return containerTypeID;
	}

	public void setContainerTypeID(long containerTypeID) {
		this.containerTypeID = containerTypeID;
	}

	public String getContainerTypeCode() {
		return containerTypeCode;
	}

	public void setContainerTypeCode(String containerTypeCode) {
		this.containerTypeCode = containerTypeCode;
	}

	public String getContainerTypeDescription() {
		return containerTypeDescription;
	}

	public void setContainerTypeDescription(String containerTypeDescription) {
		this.containerTypeDescription = containerTypeDescription;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
