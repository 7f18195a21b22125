package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Consumption point of an upload from the linen assistant, with the counted products (PrdU).
 */
public class CPU implements Serializable {

	private static final long serialVersionUID = 1L;

	private long cpID;
	private PrdU[] prds;

	public CPU() {
	}

	public long getcpID() {
		return cpID;
	}

	public void setcpID(long cpID) {
		this.cpID = cpID;
	}

	/**
	 * An array, unlike the download's list; null until set, not empty.
	 */
	public PrdU[] getPrds() {
		return prds;
	}

	public void setPrds(PrdU[] prds) {
		this.prds = prds;
	}
}
