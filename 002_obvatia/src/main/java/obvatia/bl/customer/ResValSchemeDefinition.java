package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * One range of a residual value scheme with its percentages.
 */
public class ResValSchemeDefinition extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Only TYPE_FIXED is told apart here; every other value is interpolated between the start and
	 * end percentages.
	 */
	private int definitionType;
	private double endPercentage;
	private double fixedPercentage;
	private int rangeEnd;
	private int rangeStart;
	private double startPercentage;

	/**
	 * The scheme the definition belongs to (its ID only).
	 */
	private ResidualValueScheme residualValueScheme;

	public ResValSchemeDefinition() {
		super();
	}

	public ResValSchemeDefinition(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getDefinitionType() {
		return definitionType;
	}

	public void setDefinitionType(int definitionType) {
		this.definitionType = definitionType;
	}

	public double getEndPercentage() {
		return endPercentage;
	}

	public void setEndPercentage(double endPercentage) {
		this.endPercentage = endPercentage;
	}

	public double getFixedPercentage() {
		return fixedPercentage;
	}

	public void setFixedPercentage(double fixedPercentage) {
		this.fixedPercentage = fixedPercentage;
	}

	public int getRangeEnd() {
		return rangeEnd;
	}

	public void setRangeEnd(int rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public int getRangeStart() {
		return rangeStart;
	}

	public void setRangeStart(int rangeStart) {
		this.rangeStart = rangeStart;
	}

	public double getStartPercentage() {
		return startPercentage;
	}

	public void setStartPercentage(double startPercentage) {
		this.startPercentage = startPercentage;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	/**
	 * Definition type with a fixed residual value percentage over the whole range.
	 */
	public static final int TYPE_FIXED = 2;

	/**
	 * Residual value percentage for the given age: the fixed percentage for a fixed definition,
	 * otherwise the percentage going linearly from the start percentage at the range start to the
	 * end percentage at the range end. For example range 0..100 from 100% to 0% gives 75% at 25.
	 */
	public double getCalculatedValue(int age) {
		// The range and the age are ignored for a fixed definition.
		if (definitionType == TYPE_FIXED) {
			return fixedPercentage;
		}
		// An empty or inverted range, such as 10..10, returns the start percentage; the division
		// below would otherwise be by zero or negative.
		if (rangeEnd <= rangeStart) {
			return startPercentage;
		}
		// Clamps the age into the range. For 10..20, age 30 counts as 20 and gives the end
		// percentage, and age 5 counts as 10.
		int position = Math.max(rangeStart, Math.min(age, rangeEnd));
		// For range 10..20 from 80% to 40%, age 15 gives 80 + (40 - 80) * 5 / 10 = 60.
		return startPercentage + (endPercentage - startPercentage) * (position - rangeStart) / (double) (rangeEnd - rangeStart);
	}
}
