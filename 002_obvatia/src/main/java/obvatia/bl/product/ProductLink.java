package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * Link of a product as seen by another product or customer reference.
 */
public class ProductLink extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Independent of code; setting one leaves the other unchanged.
	 */
	private String legacyProductCode;
	private Product product;

	public ProductLink() {
		super();
	}

	public ProductLink(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getLegacyProductCode() {
		return legacyProductCode;
	}

	public void setLegacyProductCode(String legacyProductCode) {
		this.legacyProductCode = legacyProductCode;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// Built the same way as in ProductGroup.setDescription, with flag 'X' and no language.
		addDescription(new DescriptionObject('X', null, description));
	}
}
