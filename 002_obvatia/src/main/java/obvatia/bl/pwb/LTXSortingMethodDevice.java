/*
 * Wraps a single sorting device reference as its own persistent record; the reference is stored
 * unchecked and may be null.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Device used by an LTX sorting method.
 */
public class LTXSortingMethodDevice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private LTXSortingDevice ltxSortingDevice;

	public LTXSortingMethodDevice() {
		super();
	}

	public LTXSortingMethodDevice(long id) {
		super(id);
	}

	public LTXSortingDevice getLtxSortingDevice() {
		return ltxSortingDevice;
	}

	public void setLtxSortingDevice(LTXSortingDevice ltxSortingDevice) {
		this.ltxSortingDevice = ltxSortingDevice;
	}
}
