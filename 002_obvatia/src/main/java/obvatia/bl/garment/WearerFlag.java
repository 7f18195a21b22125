package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.garment.Flag;

/**
 * Wearer flag of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerFlag extends Flag {

	private static final long serialVersionUID = 1L;

	/**
	 * This adds only a start date to Flag. Wearer and WearerEmployment also keep their own
	 * flagStartDate beside a plain Flag.
	 */
	private Date startDate;

	public WearerFlag() {
		super();
	}

	public WearerFlag(long id) {
		super(id);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
