/*
 * Links a phase out wearer inventory record to a WearerInventory, held as the phase in inventory,
 * and to a ProductConversionSize, both kept as object references and stored as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionSize;

/**
 * Phase out wearer inventory of the garment module, with the values its persistence delegate loads and stores.
 */
public class PhaseOutWearerInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The setter stores the caller's object itself, not a copy, so later changes to that
	 * WearerInventory are seen through this record.
	 */
	private WearerInventory phaseInWearerInventory;
	private ProductConversionSize productConversionSize;

	public PhaseOutWearerInventory() {
		super();
	}

	public PhaseOutWearerInventory(long id) {
		super(id);
	}

	public WearerInventory getPhaseInWearerInventory() {
		return phaseInWearerInventory;
	}

	public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
		this.phaseInWearerInventory = phaseInWearerInventory;
	}

	public ProductConversionSize getProductConversionSize() {
		return productConversionSize;
	}

	public void setProductConversionSize(ProductConversionSize productConversionSize) {
		this.productConversionSize = productConversionSize;
	}

}
