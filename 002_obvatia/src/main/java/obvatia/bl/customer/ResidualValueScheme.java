package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * A residual value scheme: the residual value percentage of an item by its age in weeks or washes.
 */
public class ResidualValueScheme extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The value 1 means age in weeks in circulation; every other value means age in washes.
	 */
	private int calculationBasis;
	private int calculationWeeks;
	private String code;
	private int internalValueMaxWashes;
	private int internalValueMaxWeeks;
	private int replacementPriceType;

	public ResidualValueScheme() {
		super();
	}

	public ResidualValueScheme(long id) {
		super(id);
	}

	/**
	 * The definitions (age ranges with their percentages) of the scheme.
	 */
	private ArrayList<ResValSchemeDefinition> allResValSchemeDefinitions = new ArrayList<ResValSchemeDefinition>();

	public int getCalculationBasis() {
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis) {
		this.calculationBasis = calculationBasis;
	}

	public int getCalculationWeeks() {
		return calculationWeeks;
	}

	public void setCalculationWeeks(int calculationWeeks) {
		this.calculationWeeks = calculationWeeks;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getInternalValueMaxWashes() {
		return internalValueMaxWashes;
	}

	public void setInternalValueMaxWashes(int internalValueMaxWashes) {
		this.internalValueMaxWashes = internalValueMaxWashes;
	}

	public int getInternalValueMaxWeeks() {
		return internalValueMaxWeeks;
	}

	public void setInternalValueMaxWeeks(int internalValueMaxWeeks) {
		this.internalValueMaxWeeks = internalValueMaxWeeks;
	}

	public int getReplacementPriceType() {
		return replacementPriceType;
	}

	public void setReplacementPriceType(int replacementPriceType) {
		this.replacementPriceType = replacementPriceType;
	}

	public ArrayList<ResValSchemeDefinition> getAllResValSchemeDefinitions() {
		// Returns the list itself, so changes made by the caller change the scheme.
		return allResValSchemeDefinitions;
	}

	public void setAllResValSchemeDefinitions(ArrayList<ResValSchemeDefinition> allResValSchemeDefinitions) {
		this.allResValSchemeDefinitions = allResValSchemeDefinitions != null ? allResValSchemeDefinitions
				: new ArrayList<ResValSchemeDefinition>();
	}

	/**
	 * Returns the definition whose range holds the given age (weeks or washes, by the calculation
	 * basis), or null when no range holds it. A range end of 0 or less means open ended.
	 */
	public ResValSchemeDefinition getProperDefinition(int age) {
		// Ranges may overlap; the first matching definition in list order wins.
		for (ResValSchemeDefinition definition : allResValSchemeDefinitions) {
			// Null entries and definitions flagged 'D' for deletion are not matched.
			if (definition == null || "D".equals(String.valueOf(definition.getDbFlag()))) {
				continue;
			}
			// Both range ends are inclusive. A range of 53..0 is open ended and holds age 200.
			if (age >= definition.getRangeStart() && (definition.getRangeEnd() <= 0 || age <= definition.getRangeEnd())) {
				return definition;
			}
		}
		return null;
	}

	/**
	 * Residual value of an item on the effective date. The age is the number of weeks in
	 * circulation (days of previous issues plus the days since the last issue, divided by 7,
	 * rounded up) for calculation basis 1, otherwise the number of washes. The result holds the
	 * age (Integer) at index 0 and the residual value percentage (Double) at index 1: 100% for a
	 * new item, 0% when no definition covers the age.
	 */
	public ArrayList determineResidualValue(java.util.Date effectiveDate, int daysInCircPrevIssue, java.util.Date lastIssueDate, int washesTotal) {
		int age;
		if (calculationBasis == 1) {
			// A long, so adding the millisecond difference cannot overflow an int.
			long days = daysInCircPrevIssue;
			// If the effective date is not after the last issue, only the previous days count.
			if (lastIssueDate != null && effectiveDate != null && effectiveDate.getTime() > lastIssueDate.getTime()) {
				// Counts whole days only; a part day is dropped.
				days += (effectiveDate.getTime() - lastIssueDate.getTime()) / (24L * 60 * 60 * 1000);
			}
			// Rounds up: 0 days is 0 weeks, 7 days is 1 week, and 8 days is 2 weeks.
			age = (int) ((days + 6) / 7);
		} else {
			age = washesTotal;
		}
		double percentage;
		// An age of 0 gives 100% without looking at the definitions.
		if (age == 0) {
			percentage = 100.0;
		} else {
			ResValSchemeDefinition definition = getProperDefinition(age);
			// An age not covered by any range gives 0%.
			percentage = definition != null ? definition.getCalculatedValue(age) : 0.0;
		}
		ArrayList result = new ArrayList(2);
		result.add(Integer.valueOf(age));
		result.add(Double.valueOf(percentage));
		return result;
	}
}
