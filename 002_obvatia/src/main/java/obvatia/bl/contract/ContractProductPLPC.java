package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Link of a contract product to a product list per customer created from it.
 */
public class ContractProductPLPC extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setPlpc is called.
	 */
	private ProductListPerCustomer plpc;

	public ContractProductPLPC() {
		super();
	}

	public ContractProductPLPC(long id) {
		super(id);
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}
}
