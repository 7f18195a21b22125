package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Season type of the customer data, as loaded and stored by its persistence delegate.
 */
public class SeasonType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ArrayList allSeasons = new ArrayList();

	public SeasonType() {
		super();
	}

	public SeasonType(long id) {
		super(id);
	}

	public ArrayList getAllSeasons() {
		return allSeasons;
	}

	public void setAllSeasons(ArrayList allSeasons) {
		this.allSeasons = allSeasons;
	}
}
