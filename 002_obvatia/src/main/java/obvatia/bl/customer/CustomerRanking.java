package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A ranking of customers (for example A, B, C) with its priority.
 */
public class CustomerRanking extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain int with no range check. This class does not decide whether a lower or a higher
	 * value ranks first.
	 */
	private int priority;
	private String ranking;

	public CustomerRanking() {
		super();
	}

	public CustomerRanking(long id) {
		super(id);
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}
}
