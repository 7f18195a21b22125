package obvatia.bl.garment;

import obvatia.bl.customer.GenericPrice;

/**
 * Emblem template line price of the garment module, with the values its persistence delegate loads and stores.
 */
public class EmblemTemplateLinePrice extends GenericPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field added to what GenericPrice holds, and it is null until
	 * setEmblemTemplateLine is called.
	 */
	private EmblemTemplateLine emblemTemplateLine;

	public EmblemTemplateLinePrice() {
		super();
	}

	public EmblemTemplateLinePrice(long id) {
		super(id);
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

}
