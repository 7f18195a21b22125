package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Department of a linen assistant upload: occupancy and counted consumption points (CPU).
 */
public class DeptU implements Serializable {

	private static final long serialVersionUID = 1L;

	private long deptID;
	private short occ;
	private CPU[] cps;

	public DeptU() {
	}

	public long getDeptID() {
		return deptID;
	}

	public void setDeptID(long deptID) {
		this.deptID = deptID;
	}

	/**
	 * Same short range as Dept.occ.
	 */
	public short getOcc() {
		return occ;
	}

	public void setOcc(short occ) {
		this.occ = occ;
	}

	/**
	 * Array, null until set, not empty.
	 */
	public CPU[] getcps() {
		return cps;
	}

	public void setcps(CPU[] cps) {
		this.cps = cps;
	}
}
