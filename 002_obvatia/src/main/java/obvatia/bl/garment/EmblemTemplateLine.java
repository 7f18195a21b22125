/*
 * Describes one emblem line: the product, size, fabric, font, colours, placement, quantity per
 * garment and up to three lettering lines, with a link back to its EmblemTemplate. Besides the
 * accessors, the only logic is isPriceApplicable, which accepts price types 7 and 4 outright and
 * type 2 only when the linked template reports isRentEmblem; it ignores its hasUnderUse and
 * hasCogEnabled arguments. The emblemTemplate link must therefore be set before any price check
 * that should accept the rent type.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Emblem template line of the garment module, with the values its persistence delegate loads and stores.
 */
public class EmblemTemplateLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * This customerID is a plain long, kept apart from the Customer on the linked template, and
	 * nothing here checks that the two agree.
	 */
	private long customerID;
	/**
	 * isPriceApplicable reads this back-reference; while it is null, the rent price type is
	 * refused for this line.
	 */
	private EmblemTemplate emblemTemplate;
	private String description;
	private Fabric fabric;
	private EmblemFont font;
	private Color borderColor;
	private Color bkgColor;
	private Color textColor;
	private Placement placement;
	private int attachmentBy;
	private int qtyPerGarment;
	private boolean embroideryLettering;
	private int emblemType;
	/**
	 * The three lettering lines are separate Strings and are kept whether or not
	 * embroideryLettering is true; nothing ties them to that flag.
	 */
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	/**
	 * The flag starts as a space rather than the char default of zero.
	 */
	private char dbFlag = ' ';

	public EmblemTemplateLine() {
		super();
	}

	public EmblemTemplateLine(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Fabric getFabric() {
		return fabric;
	}

	public void setFabric(Fabric fabric) {
		this.fabric = fabric;
	}

	public EmblemFont getFont() {
		return font;
	}

	public void setFont(EmblemFont font) {
		this.font = font;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public Color getBkgColor() {
		return bkgColor;
	}

	public void setBkgColor(Color bkgColor) {
		this.bkgColor = bkgColor;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public Placement getPlacement() {
		return placement;
	}

	public void setPlacement(Placement placement) {
		this.placement = placement;
	}

	public int getAttachmentBy() {
		return attachmentBy;
	}

	public void setAttachmentBy(int attachmentBy) {
		this.attachmentBy = attachmentBy;
	}

	public int getQtyPerGarment() {
		return qtyPerGarment;
	}

	public void setQtyPerGarment(int qtyPerGarment) {
		this.qtyPerGarment = qtyPerGarment;
	}

	public boolean isEmbroideryLettering() {
		return embroideryLettering;
	}

	public void setEmbroideryLettering(boolean embroideryLettering) {
		this.embroideryLettering = embroideryLettering;
	}

	public int getEmblemType() {
		return emblemType;
	}

	public void setEmblemType(int emblemType) {
		this.emblemType = emblemType;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * An emblem line takes emblem prices (7) and sales prices (4); when its template is a rented
	 * emblem the rent price type (2) applies as well. Under-use and cost-of-goods settings do not
	 * apply to emblems.
	 */
	public boolean isPriceApplicable(int priceType, boolean hasUnderUse, boolean hasCogEnabled) {
		// Types 7 and 4 are accepted without looking at the template, so they apply even when
		// emblemTemplate is null.
		if (priceType == 7 || priceType == 4) {
			return true;
		}
		// The null check comes first, so a line without a template returns false instead of
		// throwing. For example, priceType 2 with a template whose rentEmblem is true gives true;
		// priceType 2 with rentEmblem false, or with no template, gives false; priceType 8 gives
		// false here, even though EmblemTemplate itself accepts 8.
		return priceType == 2 && emblemTemplate != null && emblemTemplate.isRentEmblem();
	}

}
