/*
 * Carries the catalogue data of one size: code, legacy code, width, length, several flags, a
 * billing group and an optional link to another size definition. Descriptions live in the list
 * inherited from PersistentObjectDesc, and setDescription feeds a single language-less text into
 * that list. ProductSize extends this class, so every field here also belongs to each product
 * size.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Size that a product can be delivered in (code plus descriptions per language).
 */
public class SizeDefinition extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String legacySizeCode;
	/**
	 * Width and length are kept as text, so no number format or unit is checked when they are set.
	 */
	private String length;
	private boolean reserveAlternativeSize;
	private SizeBillingGroup sizeBillingGroup;
	private boolean unfinishedLength;
	/**
	 * Points to another SizeDefinition object. The setter stores whatever reference it gets, and
	 * null means there is no link.
	 */
	private SizeDefinition unfinishedSizeDefinition;
	private boolean usedForEmblem;
	private String width;

	public SizeDefinition() {
		super();
	}

	public SizeDefinition(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isUnfinishedLength() {
		return unfinishedLength;
	}

	public void setUnfinishedLength(boolean unfinishedLength) {
		this.unfinishedLength = unfinishedLength;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getLegacySizeCode() {
		return legacySizeCode;
	}

	public void setLegacySizeCode(String legacySizeCode) {
		this.legacySizeCode = legacySizeCode;
	}

	public boolean isUsedForEmblem() {
		return usedForEmblem;
	}

	public void setUsedForEmblem(boolean usedForEmblem) {
		this.usedForEmblem = usedForEmblem;
	}

	public SizeDefinition getUnfinishedSizeDefinition() {
		return unfinishedSizeDefinition;
	}

	public void setUnfinishedSizeDefinition(SizeDefinition unfinishedSizeDefinition) {
		this.unfinishedSizeDefinition = unfinishedSizeDefinition;
	}

	public boolean isReserveAlternativeSize() {
		return reserveAlternativeSize;
	}

	public void setReserveAlternativeSize(boolean reserveAlternativeSize) {
		this.reserveAlternativeSize = reserveAlternativeSize;
	}

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// Builds the entry with the fixed flag 'X' and a null language, so the text is not tied to
		// any language code.
		addDescription(new DescriptionObject('X', null, description));
	}
}
