package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

/**
 * The residual value scheme a product of a customer (product list line) uses for garments returned
 * with a given reason code, instead of the line's own scheme.
 */
public class ResValSchemePerPLPCReasonCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The line and the reason code together select the scheme. Unlike the scheme definitions, this
	 * has no database flag and is not an IPOChild.
	 */
	private ProductListPerCustomer productListPerCustomer;
	private ReasonCode reasonCode;
	/**
	 * Replaces the line's own scheme for this reason code.
	 */
	private ResidualValueScheme residualValueScheme;

	public ResValSchemePerPLPCReasonCode() {
		super();
	}

	public ResValSchemePerPLPCReasonCode(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}
}
