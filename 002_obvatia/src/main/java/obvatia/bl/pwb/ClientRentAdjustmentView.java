package obvatia.bl.pwb;

/**
 * Rent adjustment of a client as shown on the client screen, with the descriptions of its
 * product, size and finishing method.
 */
public class ClientRentAdjustmentView extends ClientRentAdjustment {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the view carries a price; a plain ClientRentAdjustment has no price field.
	 */
	private double price;

	public ClientRentAdjustmentView() {
		super();
	}

	public ClientRentAdjustmentView(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
