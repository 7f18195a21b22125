/*
 * Describes one business unit's range of unique ID codes, together with its purchase data, usage
 * figures and generation switches, and checks whether a given code fits that range. Most members
 * only store values. doesMatchConfiguration checks a code against the stored length, the stored
 * minimum and maximum bounds and the format passed in. It hands the ordering of two codes to
 * compareCodes, which compares them as numbers or as text.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;

/**
 * A range of unique ID codes (garment or container tags) of a business unit: type, length, format and
 * range.
 */
public class UniqueIdConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Currency currency;
	private int format;
	private int length;
	/**
	 * Both range bounds are kept as text, so codes longer than any primitive number still fit.
	 * doesMatchConfiguration skips a bound that is null or empty.
	 */
	private String maximumRange;
	private String minimumRange;
	private int packageType;
	private double purchasePrice;
	private Supplier supplier;
	private int type;
	private boolean generateIDCodes;
	private boolean prevGenerateIDCodes;
	private boolean primaryID;
	/**
	 * The lowest and highest codes in use are kept as text like the range bounds, beside a plain
	 * count.
	 */
	private String maxIDCodesInUse;
	private String minIDCodesInUse;
	private long nrIDCodesInUse;
	private String sequenceNextVal;

	public UniqueIdConfiguration() {
		super();
	}

	public UniqueIdConfiguration(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(String maximumRange) {
		this.maximumRange = maximumRange;
	}

	public String getMinimumRange() {
		return minimumRange;
	}

	public void setMinimumRange(String minimumRange) {
		this.minimumRange = minimumRange;
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isGenerateIDCodes() {
		return generateIDCodes;
	}

	public void setGenerateIDCodes(boolean generateIDCodes) {
		this.generateIDCodes = generateIDCodes;
	}

	public boolean isPrevGenerateIDCodes() {
		return prevGenerateIDCodes;
	}

	public void setPrevGenerateIDCodes(boolean prevGenerateIDCodes) {
		this.prevGenerateIDCodes = prevGenerateIDCodes;
	}

	public boolean isPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID) {
		this.primaryID = primaryID;
	}

	public String getMaxIDCodesInUse() {
		return maxIDCodesInUse;
	}

	public void setMaxIDCodesInUse(String maxIDCodesInUse) {
		this.maxIDCodesInUse = maxIDCodesInUse;
	}

	public String getMinIDCodesInUse() {
		return minIDCodesInUse;
	}

	public void setMinIDCodesInUse(String minIDCodesInUse) {
		this.minIDCodesInUse = minIDCodesInUse;
	}

	public long getNrIDCodesInUse() {
		return nrIDCodesInUse;
	}

	public void setNrIDCodesInUse(long nrIDCodesInUse) {
		this.nrIDCodesInUse = nrIDCodesInUse;
	}

	public String getSequenceNextVal() {
		return sequenceNextVal;
	}

	public void setSequenceNextVal(String sequenceNextVal) {
		this.sequenceNextVal = sequenceNextVal;
	}


	/** ID code format: digits only. */
	public static final int FORMAT_NUMERIC = 0;

	/**
	 * Tells whether the ID code fits this configuration: the configured length (when set), the
	 * characters of the format (digits for the numeric format, letters and digits otherwise) and the
	 * range from minimum to maximum (when set; compared as numbers for the numeric format, as text
	 * otherwise).
	 */
	public boolean doesMatchConfiguration(int format, String idCode) {
		// A null or empty code never matches, whatever the configuration holds.
		if (idCode == null || idCode.isEmpty()) {
			return false;
		}
		// A length of 0 or less means the length is not fixed. Otherwise, for example, a length of
		// 8 rejects the 7-character code 1234567 before any character is looked at.
		if (length > 0 && idCode.length() != length) {
			return false;
		}
		// Each character is checked against the format argument, which shadows the field of the
		// same name, so the caller decides which format applies. Character.isDigit and
		// isLetterOrDigit accept Unicode digits and letters too, not only ASCII.
		for (int i = 0; i < idCode.length(); i++) {
			char ch = idCode.charAt(i);
			boolean ok = format == FORMAT_NUMERIC ? Character.isDigit(ch) : Character.isLetterOrDigit(ch);
			if (!ok) {
				return false;
			}
		}
		// Both bounds are inclusive, so a code equal to the minimum or the maximum passes.
		if (minimumRange != null && !minimumRange.isEmpty() && compareCodes(format, idCode, minimumRange) < 0) {
			return false;
		}
		if (maximumRange != null && !maximumRange.isEmpty() && compareCodes(format, idCode, maximumRange) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a negative, zero or positive number, as compareTo does. For the numeric format both
	 * sides are trimmed and parsed as BigInteger, so 0099 and 99 compare equal and 100 ranks above
	 * 99, where text comparison would put 100 below 99.
	 */
	private static int compareCodes(int format, String first, String second) {
		if (format == FORMAT_NUMERIC) {
			try {
				// If either side does not parse, for example a bound containing a letter,
				// NumberFormatException is caught and the comparison falls through to text.
				return new java.math.BigInteger(first.trim()).compareTo(new java.math.BigInteger(second.trim()));
			} catch (NumberFormatException ex) {
				// a range that is not numeric is compared as text
			}
		}
		// Plain String.compareTo by UTF-16 char values: uppercase letters sort before lowercase
		// ones, and a prefix sorts first, so AB comes before ABC.
		return first.compareTo(second);
	}

}
