package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

/**
 * Type of transaction a scan does (inscan, outscan, rag, ...).
 */
public class TransactionType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/** description given by the factory (not translated) */
	private String factoryDescription;

	public TransactionType() {
		super();
	}

	/**
	 * Builds a type known only by its ID, as makeScan does when a scan needs just the reference.
	 */
	public TransactionType(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}
}
