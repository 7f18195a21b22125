package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.plant.BusinessUnit;

/**
 * Quality Test Type Per BU business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class QualityTestTypePerBU extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private boolean defaultTest;
	private QualityTestType qualityTestType;

	public QualityTestTypePerBU() {
		super();
	}

	public QualityTestTypePerBU(long id) {
		super(id);
	}

	public QualityTestType getQualityTestType() {
		return qualityTestType;
	}

	public void setQualityTestType(QualityTestType qualityTestType) {
		this.qualityTestType = qualityTestType;
	}

	public boolean isDefaultTest() {
		return defaultTest;
	}

	public void setDefaultTest(boolean defaultTest) {
		this.defaultTest = defaultTest;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	/**
	 * Compares the test type of this business unit entry with the given test type by ID; 0 means
	 * the entry is for that test type. An entry without test type comes first.
	 */
	public int compareTo(QualityTestType other) {
		// This class is not Comparable. It compares an entry with a test type, not with another
		// entry, so it can pick out the entry for a given test type.
		if (qualityTestType == null) {
			// When both are missing it counts as a match and returns 0.
			return other == null ? 0 : -1;
		}
		// Uses the test type's ID order. An entry for test type 7 gives 0 against test type 7 and
		// 1 against null.
		return qualityTestType.compareTo(other);
	}
}
