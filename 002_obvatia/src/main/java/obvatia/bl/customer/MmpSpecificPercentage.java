package obvatia.bl.customer;

/**
 * Mmp specific percentage of the customer data, as loaded and stored by its persistence delegate.
 */
public class MmpSpecificPercentage extends GenericPrice {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds nothing to GenericPrice; all its data lives in the base class.
	 */
	public MmpSpecificPercentage() {
		super();
	}

	public MmpSpecificPercentage(long id) {
		super(id);
	}
}
