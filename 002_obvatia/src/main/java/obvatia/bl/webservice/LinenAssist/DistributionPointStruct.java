/*
 * Flattens the customer, department and distribution point of a container into nine values: an ID,
 * a number and a name for each level. The class does not check that the department belongs to the
 * customer or the point to the department.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Customer, department and distribution point of a container.
 */
public class DistributionPointStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private long custID;
	private long custNr;
	private String custName;
	private long deptID;
	private long deptNr;
	private String deptName;
	private long distrPointID;
	private long distrPointNr;
	private String distrPointName;

	public DistributionPointStruct() {
	}

	/**
	 * Takes its arguments in a fixed order, customer then department then distribution point, each
	 * as ID, number and name. Six of the parameters are longs, so swapping two of them still
	 * compiles and each call site must keep this order.
	 */
	public DistributionPointStruct(long custID, long custNr, String custName, long deptID, long deptNr, String deptName, long distrPointID, long distrPointNr, String distrPointName) {
		this.custID = custID;
		this.custNr = custNr;
		this.custName = custName;
		this.deptID = deptID;
		this.deptNr = deptNr;
		this.deptName = deptName;
		this.distrPointID = distrPointID;
		this.distrPointNr = distrPointNr;
		this.distrPointName = distrPointName;
	}

	public long getCustID() {
		return custID;
	}

	public void setCustID(long custID) {
		this.custID = custID;
	}

	public long getCustNr() {
		return custNr;
	}

	public void setCustNr(long custNr) {
		this.custNr = custNr;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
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

	public long getDistrPointID() {
		return distrPointID;
	}

	public void setDistrPointID(long distrPointID) {
		this.distrPointID = distrPointID;
	}

	public long getDistrPointNr() {
		return distrPointNr;
	}

	public void setDistrPointNr(long distrPointNr) {
		this.distrPointNr = distrPointNr;
	}

	public String getDistrPointName() {
		return distrPointName;
	}

	public void setDistrPointName(String distrPointName) {
		this.distrPointName = distrPointName;
	}
}
