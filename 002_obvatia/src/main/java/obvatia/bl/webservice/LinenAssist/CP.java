/*
 * Carries one consumption point of a download: its ID, number and name, and the list of its
 * products. The three-argument constructor sets the first three and leaves the list empty, so
 * getPrds returns null only after setPrds was given null.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Consumption (distribution) point sent to the linen assistant in the download, with its products (Prd).
 */
public class CP implements Serializable {

	private static final long serialVersionUID = 1L;

	private long cpID;
	private long cpNr;
	private String cpName;
	/**
	 * Raw ArrayList, so the element type is not checked; getPrds returns this same list, so adding
	 * to it adds to this CP.
	 */
	private ArrayList prds = new ArrayList();

	public CP() {
	}

	public CP(long cpID, long cpNr, String cpName) {
		this.cpID = cpID;
		this.cpNr = cpNr;
		this.cpName = cpName;
	}

	public long getcpID() {
		return cpID;
	}

	public void setcpID(long cpID) {
		this.cpID = cpID;
	}

	public long getcpNr() {
		return cpNr;
	}

	public void setcpNr(long cpNr) {
		this.cpNr = cpNr;
	}

	public String getcpName() {
		return cpName;
	}

	public void setcpName(String cpName) {
		this.cpName = cpName;
	}

	public ArrayList getPrds() {
		return prds;
	}

	public void setPrds(ArrayList prds) {
		this.prds = prds;
	}
}
