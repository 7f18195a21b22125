package obvatia.bl.garment;

import obvatia.bl.customer.GenericPrice;

/**
 * Emblem template price of the garment module, with the values its persistence delegate loads and stores.
 */
public class EmblemTemplatePrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field beyond GenericPrice and links the price to its template; it is null
	 * on a new instance.
	 */
	private EmblemTemplate emblemTemplate;

	public EmblemTemplatePrice() {
		super();
	}

	public EmblemTemplatePrice(long id) {
		super(id);
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

}
