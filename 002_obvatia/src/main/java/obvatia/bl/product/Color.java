/*
 * Mutable bean for a color: codes, usage flags, a country id, a business unit list and a repair
 * address, with descriptions held by PersistentObjectDesc. Besides the empty and id-only
 * constructors, a third fills only the id, the code and one description, leaving every flag false
 * and every number zero.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Color of a product or emblem, with descriptions per language.
 */
public class Color extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so the compiler checks no element type; the getter returns this same list, so
	 * callers who add to it change the color's state.
	 */
	private ArrayList allBusinesssUnitsPerColor;
	private String code;
	/**
	 * Defaults to 0 when never set.
	 */
	private long countryId;
	private boolean embroideryColor;
	private boolean forBackground;
	private boolean forBorder;
	private boolean forText;
	private boolean onlyAvailableForBUs;
	private String pantoneCode;
	private String ralCode;
	private String repairAddress;
	/**
	 * A byte rather than a boolean, so it can hold -128 to 127; defaults to 0.
	 */
	private byte useForResidentialServices;
	private boolean usedForEmblem;

	public Color() {
		super();
	}

	public Color(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public Color(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// Goes through the inherited addDescription, so the description lands in the superclass's
		// store, not in a field of this class.
		addDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRalCode() {
		return ralCode;
	}

	public void setRalCode(String ralCode) {
		this.ralCode = ralCode;
	}

	public boolean isUsedForEmblem() {
		return usedForEmblem;
	}

	public void setUsedForEmblem(boolean usedForEmblem) {
		this.usedForEmblem = usedForEmblem;
	}

	public String getPantoneCode() {
		return pantoneCode;
	}

	public void setPantoneCode(String pantoneCode) {
		this.pantoneCode = pantoneCode;
	}

	public byte getUseForResidentialServices() {
		return useForResidentialServices;
	}

	public void setUseForResidentialServices(byte useForResidentialServices) {
		this.useForResidentialServices = useForResidentialServices;
	}

	public boolean isForBackground() {
		return forBackground;
	}

	/**
	 * Named setIsForBackground while the getter is isForBackground; the setters of forText,
	 * forBorder, embroideryColor and onlyAvailableForBUs follow the same setIs pattern, so callers
	 * must use these exact names.
	 */
	public void setIsForBackground(boolean forBackground) {
		this.forBackground = forBackground;
	}

	public boolean isForText() {
		return forText;
	}

	public void setIsForText(boolean forText) {
		this.forText = forText;
	}

	public boolean isForBorder() {
		return forBorder;
	}

	public void setIsForBorder(boolean forBorder) {
		this.forBorder = forBorder;
	}

	public boolean isEmbroideryColor() {
		return embroideryColor;
	}

	public void setIsEmbroideryColor(boolean embroideryColor) {
		this.embroideryColor = embroideryColor;
	}

	public long getCountryId() {
		return countryId;
	}

	public void setCountryId(long countryId) {
		this.countryId = countryId;
	}

	public boolean isOnlyAvailableForBUs() {
		return onlyAvailableForBUs;
	}

	public void setIsOnlyAvailableForBUs(boolean onlyAvailableForBUs) {
		this.onlyAvailableForBUs = onlyAvailableForBUs;
	}

	/**
	 * Returns null until setAllBusinesssUnitsPerColor has been called.
	 */
	public ArrayList getAllBusinesssUnitsPerColor() {
		return allBusinesssUnitsPerColor;
	}

	public void setAllBusinesssUnitsPerColor(ArrayList allBusinesssUnitsPerColor) {
		this.allBusinesssUnitsPerColor = allBusinesssUnitsPerColor;
	}

	public String getRepairAddress() {
		return repairAddress;
	}

	public void setRepairAddress(String repairAddress) {
		this.repairAddress = repairAddress;
	}
}
