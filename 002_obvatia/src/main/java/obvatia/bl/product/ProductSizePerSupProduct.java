package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;

/**
 * Product Size Per Sup Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductSizePerSupProduct extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private Product product;
	private SizeDefinition sizeDefinition;
	private long supplierProductID;

	public ProductSizePerSupProduct() {
		super();
	}

	public ProductSizePerSupProduct(long id) {
		super(id);
	}

	/**
	 * A size of a supplier product as read from a supplier catalogue: product and size are given
	 * by their ID, code and descriptions.
	 */
	public ProductSizePerSupProduct(long id, long supplierProductID, DTOCodeDesc product, DTOCodeDesc sizeDefinition, char dbFlag) {
		super(id);
		// Only the ID of the supplier product is kept, not the supplier product object.
		this.supplierProductID = supplierProductID;
		// A null DTO leaves the product null; no placeholder object is built.
		if (product != null) {
			// A new Product that carries only ID, code and descriptions; every other product field
			// stays at its default.
			this.product = new Product(product.getID());
			this.product.setCode(product.getCode());
			this.product.setAllDescriptions(product.getAllDescriptions());
		}
		// Same rule as for the product: a null DTO leaves the size definition null.
		if (sizeDefinition != null) {
			this.sizeDefinition = new SizeDefinition(sizeDefinition.getID());
			this.sizeDefinition.setCode(sizeDefinition.getCode());
			this.sizeDefinition.setAllDescriptions(sizeDefinition.getAllDescriptions());
		}
		// The flag is taken as passed and is not derived from the DTOs.
		this.dbFlag = dbFlag;
	}

	public long getSupplierProductID() {
		return supplierProductID;
	}

	public void setSupplierProductID(long supplierProductID) {
		this.supplierProductID = supplierProductID;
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

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
