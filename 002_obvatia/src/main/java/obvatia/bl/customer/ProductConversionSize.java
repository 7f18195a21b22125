/*
 * Pairs a source size definition with the destination size definition it converts to. Both are
 * plain fields, null until set, and the accessors check nothing.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

/**
 * Product conversion size of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductConversionSize extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * No rule here keeps the destination different from the source.
	 */
	private SizeDefinition destinationSizeDefinition;
	private SizeDefinition sourceSizeDefinition;

	public ProductConversionSize() {
		super();
	}

	/**
	 * Passes the given id to the PersistentObject constructor.
	 */
	public ProductConversionSize(long id) {
		super(id);
	}

	public SizeDefinition getDestinationSizeDefinition() {
		return destinationSizeDefinition;
	}

	public void setDestinationSizeDefinition(SizeDefinition destinationSizeDefinition) {
		this.destinationSizeDefinition = destinationSizeDefinition;
	}

	public SizeDefinition getSourceSizeDefinition() {
		return sourceSizeDefinition;
	}

	public void setSourceSizeDefinition(SizeDefinition sourceSizeDefinition) {
		this.sourceSizeDefinition = sourceSizeDefinition;
	}
}
