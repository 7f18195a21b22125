/*
 * Describes one message for a sorting device as a persistent child record: an integer type,
 * action, sequence number and delay, the message text, the owning device and a char database flag.
 * Every value is stored as given and returned unchanged.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Message sent to or received from an LTX sorting device.
 */
public class LTXSortingDeviceMessage extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private int messageType;
	private int action;
	/**
	 * Int defaulting to 0; nothing here enforces order or uniqueness among the messages of one
	 * device.
	 */
	private int sequenceNumber;
	private String message;
	/**
	 * Bare int with no unit stated in this code; it starts at 0 until set.
	 */
	private int delayTime;
	private LTXSortingDevice sortingDevice;
	private char dbFlag;

	public LTXSortingDeviceMessage() {
		super();
	}

	public LTXSortingDeviceMessage(long id) {
		super(id);
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public LTXSortingDevice getSortingDevice() {
		return sortingDevice;
	}

	public void setSortingDevice(LTXSortingDevice sortingDevice) {
		this.sortingDevice = sortingDevice;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
