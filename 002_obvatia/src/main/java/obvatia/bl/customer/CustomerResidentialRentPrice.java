package obvatia.bl.customer;

/**
 * Residential rent price of a customer, valid from its start date.
 */
public class CustomerResidentialRentPrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	private int typeOfRent;

	public CustomerResidentialRentPrice() {
		super();
	}

	public CustomerResidentialRentPrice(long id) {
		super(id);
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}
}
