/*
 * Carries the ordering details of one customer product list entry. These are a measured length and
 * width, integer codes for backing, border width, direction, shape, thickness, type and
 * customization reason, a border material text, the quality grade and supplier, two logo file
 * paths and two color palette strings. Every getter returns its field exactly as set, with no
 * conversion or check, so values stay 0, 0.0 or null until a setter runs. Unlike the color
 * entries, this class does not implement IPOChild and has no change flag of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Supplier;

/**
 * Mat ordering info of the customer data, as loaded and stored by its persistence delegate.
 */
public class MatOrderingInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Only length and width are doubles; border width and thickness are ints, so fractional values
	 * survive only for these two measures.
	 */
	private double actualLength;
	private double actualWidth;
	/**
	 * Backing, direction, shape, customization reason and type are integer codes whose meanings
	 * are not defined in this class, and nothing here limits their range.
	 */
	private int backing;
	private String borderMaterial;
	private int borderWidth;
	private int customizationReason;
	private int direction;
	private int matOrderingInfoType;
	/**
	 * Back reference to the owning product list; the bean keeps whatever object is set and does
	 * not register itself with that list.
	 */
	private ProductListPerCustomer productListPerCustomer;
	private QualityGrade qualityGrade;
	private int shape;
	private Supplier supplier;
	private int thickness;
	/**
	 * Two logo paths are kept, one marked original and one marked production; both are plain
	 * strings, and nothing here checks that a file exists at either path.
	 */
	private String logoFilePathOriginal;
	private String logoFilePathProduction;
	private String colorPaletteLogo;
	private String colorPaletteBackground;

	public MatOrderingInfo() {
		super();
	}

	public MatOrderingInfo(long id) {
		super(id);
	}

	public double getActualLength() {
		return actualLength;
	}

	public void setActualLength(double actualLength) {
		this.actualLength = actualLength;
	}

	public double getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(double actualWidth) {
		this.actualWidth = actualWidth;
	}

	public int getBacking() {
		return backing;
	}

	public void setBacking(int backing) {
		this.backing = backing;
	}

	public String getBorderMaterial() {
		return borderMaterial;
	}

	public void setBorderMaterial(String borderMaterial) {
		this.borderMaterial = borderMaterial;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public int getCustomizationReason() {
		return customizationReason;
	}

	public void setCustomizationReason(int customizationReason) {
		this.customizationReason = customizationReason;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public int getMatOrderingInfoType() {
		return matOrderingInfoType;
	}

	public void setMatOrderingInfoType(int matOrderingInfoType) {
		this.matOrderingInfoType = matOrderingInfoType;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getShape() {
		return shape;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public int getThickness() {
		return thickness;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
	}

	public String getLogoFilePathOriginal() {
		return logoFilePathOriginal;
	}

	public void setLogoFilePathOriginal(String logoFilePathOriginal) {
		this.logoFilePathOriginal = logoFilePathOriginal;
	}

	public String getLogoFilePathProduction() {
		return logoFilePathProduction;
	}

	public void setLogoFilePathProduction(String logoFilePathProduction) {
		this.logoFilePathProduction = logoFilePathProduction;
	}

	public String getColorPaletteLogo() {
		return colorPaletteLogo;
	}

	public void setColorPaletteLogo(String colorPaletteLogo) {
		this.colorPaletteLogo = colorPaletteLogo;
	}

	public String getColorPaletteBackground() {
		return colorPaletteBackground;
	}

	public void setColorPaletteBackground(String colorPaletteBackground) {
		this.colorPaletteBackground = colorPaletteBackground;
	}
}
