/*
 * Holds, for one packing note, how many containers it has next to how many it needs, as a plain
 * serializable bean with no logic.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * Number of containers of a packing note for the Packing Assistant app.
 */
public class PANumberOfContainersDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long packingNoteID;
	private long noteNumber;
	/**
	 * The two counts are stored separately and nothing here compares them, so a difference such as
	 * 5 required and 3 present is not worked out by this class.
	 */
	private int numberOfContainers;
	private int numberOfContainersRequired;

	public PANumberOfContainersDTO() {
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

	public int getNumberOfContainers() {
		return numberOfContainers;
	}

	public void setNumberOfContainers(int numberOfContainers) {
		this.numberOfContainers = numberOfContainers;
	}

	public int getNumberOfContainersRequired() {
		return numberOfContainersRequired;
	}

	public void setNumberOfContainersRequired(int numberOfContainersRequired) {
		this.numberOfContainersRequired = numberOfContainersRequired;
	}
}
