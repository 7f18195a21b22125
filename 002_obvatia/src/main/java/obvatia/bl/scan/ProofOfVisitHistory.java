/*
 * Persistent record of one visit to a stop, holding the barcode, the distribution point link,
 * whether a scan happened and the visit time.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPointLink;

import java.sql.Timestamp;

/**
 * Proof that a stop was visited: the barcode scanned at the distribution point and when.
 */
public class ProofOfVisitHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String barcode;
	private DistributionPointLink distributionPointLink;
	/**
	 * scanned starts false and is not derived from barcode, so a row can carry a barcode while
	 * scanned stays false.
	 */
	private boolean scanned;
	private Stop stop;
	/**
	 * Timestamp of the visit, null until set; nothing here checks it against the stop.
	 */
	private Timestamp visitDateTime;

	public ProofOfVisitHistory() {
		super();
	}

	public ProofOfVisitHistory(long id) {
		super(id);
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public boolean isScanned() {
		return scanned;
	}

	public void setScanned(boolean scanned) {
		this.scanned = scanned;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Timestamp getVisitDateTime() {
		return visitDateTime;
	}

	public void setVisitDateTime(Timestamp visitDateTime) {
		this.visitDateTime = visitDateTime;
	}
}
