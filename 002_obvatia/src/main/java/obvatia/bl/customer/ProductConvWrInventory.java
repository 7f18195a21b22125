/*
 * Keeps one wearer inventory's place in a product conversion. It points at the conversion and at
 * the source wearer inventory, and carries the emblem template and size definition that inventory
 * gets on the destination side, a work-order DTO and a boolean flag. Its state is plain fields
 * behind getters and setters that check nothing, so the object fields stay null and the flag stays
 * false until a caller sets them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.garment.DTOInUseByWorkOrder;

/**
 * Product conv wr inventory of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductConvWrInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Destination values kept per wearer inventory, beside the destination emblem template
	 * ProductConversion holds for the conversion as a whole; null until set.
	 */
	private EmblemTemplate destinationWiEmblemTemplate;
	private SizeDefinition destinationWiSizeDefinition;
	private DTOInUseByWorkOrder dtoWearerInfo;
	/**
	 * False by default and changed only through its setter.
	 */
	private boolean foundMultipleFM;
	private ProductConversion productConversion;
	private WearerInventory wearerInventory;

	public ProductConvWrInventory() {
		super();
	}

	/**
	 * Passes the given id to the PersistentObject constructor.
	 */
	public ProductConvWrInventory(long id) {
		super(id);
	}

	public EmblemTemplate getDestinationWiEmblemTemplate() {
		return destinationWiEmblemTemplate;
	}

	public void setDestinationWiEmblemTemplate(EmblemTemplate destinationWiEmblemTemplate) {
		this.destinationWiEmblemTemplate = destinationWiEmblemTemplate;
	}

	public SizeDefinition getDestinationWiSizeDefinition() {
		return destinationWiSizeDefinition;
	}

	public void setDestinationWiSizeDefinition(SizeDefinition destinationWiSizeDefinition) {
		this.destinationWiSizeDefinition = destinationWiSizeDefinition;
	}

	public DTOInUseByWorkOrder getDtoWearerInfo() {
		return dtoWearerInfo;
	}

	public void setDtoWearerInfo(DTOInUseByWorkOrder dtoWearerInfo) {
		this.dtoWearerInfo = dtoWearerInfo;
	}

	public boolean isFoundMultipleFM() {
		return foundMultipleFM;
	}

	public void setFoundMultipleFM(boolean foundMultipleFM) {
		this.foundMultipleFM = foundMultipleFM;
	}
	/** The product conversion the wearer inventory is converted by. */
	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	/** The (source) wearer inventory the record overrides the conversion for. */
	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}
}
