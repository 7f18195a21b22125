/*
 * Links a nested DTOWearer and a DTONumber held as dtoDeptPerDistributionPoint under an ID of its
 * own.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import obvatia.dto.DTONumber;

/**
 * Wearer employment data (transfer object).
 */
public class DTOWearerEmployment implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Both nested objects are null until set and are shared by reference, so changing the
	 * DTOWearer after setting it changes what getDTOWearer returns.
	 */
	private DTOWearer dtoWearer;
	private DTONumber dtoDeptPerDistributionPoint;

	public DTOWearerEmployment() {
	}

	public DTOWearerEmployment(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public DTOWearer getDTOWearer() {
		return dtoWearer;
	}

	public void setDTOWearer(DTOWearer dtoWearer) {
		this.dtoWearer = dtoWearer;
	}

	public DTONumber getDTODeptPerDistributionPoint() {
		return dtoDeptPerDistributionPoint;
	}

	public void setDTODeptPerDistributionPoint(DTONumber dtoDeptPerDistributionPoint) {
		this.dtoDeptPerDistributionPoint = dtoDeptPerDistributionPoint;
	}
}
