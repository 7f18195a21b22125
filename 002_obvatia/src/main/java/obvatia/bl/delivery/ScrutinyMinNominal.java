package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Minimum nominal quantity checked by the scrutiny for a number of deliveries per week of a
 * business unit.
 */
public class ScrutinyMinNominal extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Business unit held by its raw ID rather than as a loaded object, so reading the row never
	 * needs the unit itself.
	 */
	private long BUID;
	private int delPerWeek;
	private int minNominal;

	public ScrutinyMinNominal() {
		super();
	}

	public ScrutinyMinNominal(long id) {
		super(id);
	}

	public long getBUID() {
		return BUID;
	}

	public void setBUID(long BUID) {
		this.BUID = BUID;
	}

	public int getDelPerWeek() {
		return delPerWeek;
	}

	public void setDelPerWeek(int delPerWeek) {
		this.delPerWeek = delPerWeek;
	}

	public int getMinNominal() {
		return minNominal;
	}

	public void setMinNominal(int minNominal) {
		this.minNominal = minNominal;
	}
}
