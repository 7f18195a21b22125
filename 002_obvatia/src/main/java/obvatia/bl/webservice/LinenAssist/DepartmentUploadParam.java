/*
 * Holds one department of an upload: its ID, a short occupation value and the array of counted
 * consumption points. The array stays null until setConsumptionPoints is called, and the setter
 * and getter pass the same array reference without copying it.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Department of an upload (older interface): occupation and counted consumption points.
 */
public class DepartmentUploadParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deptID;
	private short occupation;
	private ConsPointUploadParam[] consumptionPoints;

	public DepartmentUploadParam() {
	}

	public long getDeptID() {
		return deptID;
	}

	public void setDeptID(long deptID) {
		this.deptID = deptID;
	}

	public short getOccupation() {
		return occupation;
	}

	public void setOccupation(short occupation) {
		this.occupation = occupation;
	}

	public ConsPointUploadParam[] getConsumptionPoints() {
		return consumptionPoints;
	}

	public void setConsumptionPoints(ConsPointUploadParam[] consumptionPoints) {
		this.consumptionPoints = consumptionPoints;
	}
}
