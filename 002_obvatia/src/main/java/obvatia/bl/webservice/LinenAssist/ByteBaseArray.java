package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Byte content (e.g. a recorded voice message) exchanged with a route assistant device.
 */
public class ByteBaseArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] value;

	public ByteBaseArray() {
	}

	public ByteBaseArray(byte[] value) {
		this.value = value;
	}

	/**
	 * Returns the stored array itself, not a copy, so the caller's changes show in this object.
	 */
	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}
