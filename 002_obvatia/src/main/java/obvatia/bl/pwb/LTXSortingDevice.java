/*
 * Defines a sorting device as a persistent record with a code and a description, both plain
 * strings set and read through accessors with no validation or uniqueness check.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Device (sorter) used by LTX sorting.
 */
public class LTXSortingDevice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public LTXSortingDevice() {
		super();
	}

	public LTXSortingDevice(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
