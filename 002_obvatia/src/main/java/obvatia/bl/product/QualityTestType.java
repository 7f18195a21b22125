package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * Quality Test Type business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class QualityTestType extends PersistentObjectDesc implements Comparable<QualityTestType> {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private String code;
	private boolean defaultTest;
	private String legacyCode;

	public QualityTestType() {
		super();
	}

	public QualityTestType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Default flag of the test type itself; QualityTestTypePerBU carries its own default flag per
	 * business unit.
	 */
	public boolean isDefaultTest() {
		return defaultTest;
	}

	public void setDefaultTest(boolean defaultTest) {
		this.defaultTest = defaultTest;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}

	/**
	 * Orders test types by ID; 0 means the same test type. A null test type comes first.
	 */
	@Override
	public int compareTo(QualityTestType other) {
		if (other == null) {
			return 1;
		}
		// Long.compare rather than subtraction, since the difference of two long IDs can overflow.
		// IDs 5 and 9 give a negative result.
		return Long.compare(getID(), other.getID());
	}
}
