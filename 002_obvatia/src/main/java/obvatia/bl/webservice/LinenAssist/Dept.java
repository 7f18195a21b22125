/*
 * Holds one department of a download by ID, number, name, the short occ and a list of consumption
 * points. The four-argument constructor fills everything but the list, which starts as an empty
 * raw ArrayList.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Department of a linen assistant download, with its consumption points (CP).
 */
public class Dept implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deptID;
	private long deptNr;
	private String deptName;
	private short occ;
	private ArrayList cps = new ArrayList();

	public Dept() {
	}

	public Dept(long deptID, long deptNr, String deptName, short occ) {
		this.deptID = deptID;
		this.deptNr = deptNr;
		this.deptName = deptName;
		this.occ = occ;
	}

	public long getDeptID() {
		return deptID;
	}

	public void setDeptID(long deptID) {
		this.deptID = deptID;
	}

	public long getDeptNr() {
		return deptNr;
	}

	public void setDeptNr(long deptNr) {
		this.deptNr = deptNr;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public short getOcc() {
		return occ;
	}

	public void setOcc(short occ) {
		this.occ = occ;
	}

	/**
	 * getcps and setcps start in lowercase, giving the JavaBeans property name cps; the getter
	 * returns the live list.
	 */
	public ArrayList getcps() {
		return cps;
	}

	public void setcps(ArrayList cps) {
		this.cps = cps;
	}
}
