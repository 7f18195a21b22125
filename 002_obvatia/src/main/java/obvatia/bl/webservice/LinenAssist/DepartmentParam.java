/*
 * Holds one department of a download: ID, number, name, an occupation value and its consumption
 * points. All values arrive through the setters, as only a no-argument constructor exists.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Department of a download (older interface), with its consumption points.
 */
public class DepartmentParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deptID;
	private long deptNumber;
	private String deptName;
	/**
	 * A short: casting a larger int into it wraps without warning, so 40000 becomes -25536.
	 */
	private short occupation;
	private ArrayList consumptionPoints = new ArrayList();

	public DepartmentParam() {
	}

	public long getDeptID() {
		return deptID;
	}

	public void setDeptID(long deptID) {
		this.deptID = deptID;
	}

	public long getDeptNumber() {
		return deptNumber;
	}

	public void setDeptNumber(long deptNumber) {
		this.deptNumber = deptNumber;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public short getOccupation() {
		return occupation;
	}

	public void setOccupation(short occupation) {
		this.occupation = occupation;
	}

	public ArrayList getConsumptionPoints() {
		return consumptionPoints;
	}

	public void setConsumptionPoints(ArrayList consumptionPoints) {
		this.consumptionPoints = consumptionPoints;
	}
}
