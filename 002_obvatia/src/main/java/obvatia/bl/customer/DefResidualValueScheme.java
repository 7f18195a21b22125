package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

/**
 * The default residual value scheme of the products of a product group for the customers of a
 * market segment. Not used as default, it overrules the scheme a product list line asks for.
 */
public class DefResidualValueScheme extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ResidualValueScheme residualValueScheme;
	/**
	 * False: this scheme overrules the scheme a product list line asks for, as the class comment
	 * says.
	 */
	private boolean useAsDefault;
	/**
	 * Market segment and product group together pick the customers and products this scheme
	 * applies to.
	 */
	private MarketSegment marketSegment;
	private ProductGroup productGroup;

	public DefResidualValueScheme() {
		super();
	}

	public DefResidualValueScheme(long id) {
		super(id);
	}

	public ResidualValueScheme getResidualValueScheme() {
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme) {
		this.residualValueScheme = residualValueScheme;
	}

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}
}
