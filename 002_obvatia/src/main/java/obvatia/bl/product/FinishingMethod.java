package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Finishing method applied to a product after washing (for example folded or on hanger); the price factor scales the price.
 */
public class FinishingMethod extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * A new method is inactive until setActive(true). chipped and printStickerAtOutscan also start
	 * false.
	 */
	private boolean active;
	private boolean chipped;
	private String code;
	private String creditFoapalCode;
	/**
	 * An int, so the factor holds no fractions. It is 0 until set.
	 */
	private int priceFactor;
	private boolean printStickerAtOutscan;
	private String sortAddress;
	private int washType;

	public FinishingMethod() {
		super();
	}

	public FinishingMethod(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getPriceFactor() {
		return priceFactor;
	}

	public void setPriceFactor(int priceFactor) {
		this.priceFactor = priceFactor;
	}

	public int getWashType() {
		return washType;
	}

	public void setWashType(int washType) {
		this.washType = washType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public boolean isChipped() {
		return chipped;
	}

	public void setChipped(boolean chipped) {
		this.chipped = chipped;
	}

	public String getCreditFoapalCode() {
		return creditFoapalCode;
	}

	public void setCreditFoapalCode(String creditFoapalCode) {
		this.creditFoapalCode = creditFoapalCode;
	}

	public boolean isPrintStickerAtOutscan() {
		return printStickerAtOutscan;
	}

	public void setPrintStickerAtOutscan(boolean printStickerAtOutscan) {
		this.printStickerAtOutscan = printStickerAtOutscan;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// The text goes to addDescription with a fixed 'X' and a null second argument, so every
		// description set here carries the same marker. This method sets no field of its own.
		addDescription(new DescriptionObject('X', null, description));
	}
}
