/*
 * Holds one download customer: ID, number, name, the strings occ, negStck and allocYN, and a list
 * of count days. The five-argument constructor sets all but allocYN and the list, so allocYN stays
 * null until setAllocYN is called.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Customer of a linen assistant download, with its count days (DayW).
 */
public class Cust implements Serializable {

	private static final long serialVersionUID = 1L;

	private long custID;
	private long custNr;
	private String custName;
	private String occ;
	private String negStck;
	private String allocYN;
	/**
	 * Starts as an empty raw ArrayList; getDaysArray returns the live list, not a copy, and
	 * setDaysArray can swap in null.
	 */
	private ArrayList daysArray = new ArrayList();

	public Cust() {
	}

	public Cust(long custID, long custNr, String custName, String occ, String negStck) {
		this.custID = custID;
		this.custNr = custNr;
		this.custName = custName;
		this.occ = occ;
		this.negStck = negStck;
	}

	/**
	 * The lowercase-start accessor names give the JavaBeans property name custID, the same as the
	 * field.
	 */
	public long getcustID() {
		return custID;
	}

	public void setcustID(long custID) {
		this.custID = custID;
	}

	public long getcustNr() {
		return custNr;
	}

	public void setcustNr(long custNr) {
		this.custNr = custNr;
	}

	public String getcustName() {
		return custName;
	}

	public void setcustName(String custName) {
		this.custName = custName;
	}

	public String getOcc() {
		return occ;
	}

	public void setOcc(String occ) {
		this.occ = occ;
	}

	public String getNegStck() {
		return negStck;
	}

	public void setNegStck(String negStck) {
		this.negStck = negStck;
	}

	public String getAllocYN() {
		return allocYN;
	}

	public void setAllocYN(String allocYN) {
		this.allocYN = allocYN;
	}

	public ArrayList getDaysArray() {
		return daysArray;
	}

	public void setDaysArray(ArrayList daysArray) {
		this.daysArray = daysArray;
	}
}
