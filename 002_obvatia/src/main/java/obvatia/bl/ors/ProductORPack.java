/*
 * Extends Product with the OR pack settings: a sterile value, a treatment type, an expiration code
 * carrying days sterile and days in stock, a minimum active stock level and a label layout for
 * assembly. These are plain accessors with no logic.
 */
package obvatia.bl.ors;

import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.Product;
import obvatia.bl.product.TreatmentType;

/**
 * OR pack product: a product delivered as a sterile pack of instruments or textiles, with its
 * pack contents, expiration and treatment check settings.
 */
public class ProductORPack extends Product {

	private static final long serialVersionUID = 1L;

	/**
	 * Sterile is an int, not a boolean, so more than two values can be stored; a new pack reports
	 * 0.
	 */
	private int sterile;
	private TreatmentType treatmentType;
	private ExpirationCode expirationCode;
	/**
	 * No range check here; a new pack reports 0.
	 */
	private int minActiveStockLevel;
	private LabelLayout assemlyLabelLayout;

	public ProductORPack() {
		super();
	}

	public ProductORPack(long id) {
		super(id);
	}

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public ExpirationCode getExpirationCode() {
		return expirationCode;
	}

	public void setExpirationCode(ExpirationCode expirationCode) {
		this.expirationCode = expirationCode;
	}

	public int getMinActiveStockLevel() {
		return minActiveStockLevel;
	}

	public void setMinActiveStockLevel(int minActiveStockLevel) {
		this.minActiveStockLevel = minActiveStockLevel;
	}

	public LabelLayout getAssemlyLabelLayout() {
		return assemlyLabelLayout;
	}

	public void setAssemlyLabelLayout(LabelLayout assemlyLabelLayout) {
		this.assemlyLabelLayout = assemlyLabelLayout;
	}
}
