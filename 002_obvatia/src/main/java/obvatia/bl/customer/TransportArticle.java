/*
 * Holds the code, user-language description, volume factor and maximum fill percentage of a
 * transport article on top of the described persistent base; it carries no logic of its own, so
 * each getter returns what the matching setter stored.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * A transport article (cart, bag, box) used to deliver products.
 */
public class TransportArticle extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String descriptionUserLang;
	private double volumeFactor;
	/**
	 * No range check is made here, so a value outside 0 to 100 is kept as given.
	 */
	private int maxFillPercentage;

	public TransportArticle() {
		super();
	}

	public TransportArticle(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescriptionUserLang() {
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}

	public double getVolumeFactor() {
		return volumeFactor;
	}

	public void setVolumeFactor(double volumeFactor) {
		this.volumeFactor = volumeFactor;
	}

	public int getMaxFillPercentage() {
		return maxFillPercentage;
	}

	public void setMaxFillPercentage(int maxFillPercentage) {
		this.maxFillPercentage = maxFillPercentage;
	}
}
