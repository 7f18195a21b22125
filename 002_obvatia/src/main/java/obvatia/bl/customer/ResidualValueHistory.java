/*
 * Records one residual value calculation for an item as plain fields, with a getter and setter for
 * each: the week, wash and replacement price figures, the scheme settings (code, basis, range and
 * percentages), and the result as an amount and a percentage. The link fields tie the record to
 * the item, customer, department, distribution point, wearer employment, product, size, finishing
 * method and currency. No method computes or checks anything, so the record holds exactly what its
 * setters were given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItemLink;

import java.sql.Timestamp;

/**
 * Residual value history of the customer data, as loaded and stored by its persistence delegate.
 */
public class ResidualValueHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int baseCalculationWeeks;
	/**
	 * A java.sql.Timestamp, so the calculation moment keeps its time of day; the getter returns
	 * the stored object itself rather than a copy.
	 */
	private Timestamp calculationDate;
	private int calculationWeeks;
	/**
	 * A byte, while ResValSchemeDefinition keeps its definition type as an int; copying one in
	 * needs a cast, which keeps TYPE_FIXED = 2 but wraps values outside -128..127, so (byte) 200
	 * becomes -56.
	 */
	private byte definitionType;
	private double replacementPrice;
	/**
	 * Also a byte, against the int replacement price type of ResidualValueScheme, with the same
	 * cast and wrap.
	 */
	private byte replacementPriceType;
	/**
	 * Both the definition and scheme references and the flat copies of their values below are
	 * kept; nothing here keeps them in step, and either reference may be null.
	 */
	private ResValSchemeDefinition resValSchemeDefinition;
	private double residualValueAmount;
	/**
	 * A Double that may be null, unlike the amount, which is a primitive and reads 0.0 when never
	 * set; unboxing a null percentage throws NullPointerException.
	 */
	private Double residualValuePercentage;
	private ResidualValueScheme residualValueScheme;
	private int transactionType;
	/**
	 * Nothing here derives the weeks; ResidualValueScheme.determineResidualValue rounds days up to
	 * weeks, e.g. 8 days give (8 + 6) / 7 = 2, so a value taken from there follows that rounding.
	 */
	private int weeksInCirc;
	private int weeksOnStock;
	/**
	 * Year and week are separate ints with no range check; both are 0 until set.
	 */
	private int year;
	private int week;
	private String residualValueSchemeCode;
	/**
	 * Same int form as in ResidualValueScheme, where determineResidualValue takes the weeks as the
	 * age for value 1 and the washes for any other value.
	 */
	private int calculationBasis;
	/**
	 * Matches rangeStart and rangeEnd of ResValSchemeDefinition under reversed names; map start to
	 * start and end to end when copying.
	 */
	private int startRange;
	private int endRange;
	private double startPercentage;
	private double endPercentage;
	private double fixedPercentage;
	private int washes;
	private UniqueItemLink uniqueItemLink;
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private WearerEmploymentLink wearerEmploymentLink;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	/**
	 * A full FinishingMethod and Currency, while the other references to related data are link
	 * objects.
	 */
	private FinishingMethod finishingMethod;
	private Currency currency;

	public ResidualValueHistory() {
		super();
	}

	/**
	 * Passes the id on to PersistentObject; all other fields start at null, 0 or 0.0 as with the
	 * no-argument constructor.
	 */
	public ResidualValueHistory(long id) {
		super(id);
	}

	public int getBaseCalculationWeeks() {
		return baseCalculationWeeks;
	}

	public void setBaseCalculationWeeks(int baseCalculationWeeks) {
		this.baseCalculationWeeks = baseCalculationWeeks;
	}

	public Timestamp getCalculationDate() {
		return calculationDate;
	}

	public void setCalculationDate(Timestamp calculationDate) {
		this.calculationDate = calculationDate;
	}

	public int getCalculationWeeks() {
		return calculationWeeks;
	}

	public void setCalculationWeeks(int calculationWeeks) {
		this.calculationWeeks = calculationWeeks;
	}

	public byte getDefinitionType() {
		return definitionType;
	}

	public void setDefinitionType(byte definitionType) {
		this.definitionType = definitionType;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public byte getReplacementPriceType() {
		return replacementPriceType;
	}

	public void setReplacementPriceType(byte replacementPriceType) {
		this.replacementPriceType = replacementPriceType;
	}

	public ResValSchemeDefinition getResValSchemeDefinition() {
		return resValSchemeDefinition;
	}

	public void setResValSchemeDefinition(ResValSchemeDefinition resValSchemeDefinition) {
		this.resValSchemeDefinition = resValSchemeDefinition;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public Double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	/**
	 * Accepts null, which is kept and returned by the getter.
	 */
	public void setResidualValuePercentage(Double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public int getWeeksInCirc() {
		return weeksInCirc;
	}

	public void setWeeksInCirc(int weeksInCirc) {
		this.weeksInCirc = weeksInCirc;
	}

	public int getWeeksOnStock() {
		return weeksOnStock;
	}

	public void setWeeksOnStock(int weeksOnStock) {
		this.weeksOnStock = weeksOnStock;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public String getResidualValueSchemeCode() {
		return residualValueSchemeCode;
	}

	public void setResidualValueSchemeCode(String residualValueSchemeCode) {
		this.residualValueSchemeCode = residualValueSchemeCode;
	}

	public int getCalculationBasis() {
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis) {
		this.calculationBasis = calculationBasis;
	}

	public int getStartRange() {
		return startRange;
	}

	public void setStartRange(int startRange) {
		this.startRange = startRange;
	}

	public int getEndRange() {
		return endRange;
	}

	public void setEndRange(int endRange) {
		this.endRange = endRange;
	}

	public double getStartPercentage() {
		return startPercentage;
	}

	public void setStartPercentage(double startPercentage) {
		this.startPercentage = startPercentage;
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

	public int getWashes() {
		return washes;
	}

	public void setWashes(int washes) {
		this.washes = washes;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}
}
