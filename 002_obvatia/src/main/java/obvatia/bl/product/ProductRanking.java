package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Product Ranking business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductRanking extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Short like the other sequence fields here: -32768 to 32767, and 0 on a new object until set.
	 */
	private short priority;
	/**
	 * Null until set; neither constructor supplies a ranking text.
	 */
	private String ranking;

	public ProductRanking() {
		super();
	}

	public ProductRanking(long id) {
		super(id);
	}

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}
}
