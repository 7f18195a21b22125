package obvatia.bl.customer;

/**
 * General repair price of the customer data, as loaded and stored by its persistence delegate.
 */
public class GeneralRepairPrice extends GenericRepairPrice {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds no fields. The repair type and price per minute come from GenericRepairPrice.
	 */
	public GeneralRepairPrice() {
		super();
	}

	public GeneralRepairPrice(long id) {
		super(id);
	}
}
