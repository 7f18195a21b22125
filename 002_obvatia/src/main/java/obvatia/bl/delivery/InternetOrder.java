/*
 * Holds one internet order and its product lines for a distribution point and date, along with its
 * status, confirmation time and the web user it belongs to. Lines are either attached one by one
 * through addInternetOrderLine, which also links each line back to this order, or replaced
 * wholesale by setInternetOrderLines.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Order of a distribution point entered on the internet (or counted on a device) for a date:
 * one line per product, turned into delivery variations when confirmed.
 */
public class InternetOrder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date date;
	private DistributionPoint distributionPoint;
	private int status;
	private Timestamp confirmationTimestamp;
	private WEBUser webUser;
	/**
	 * Starts as an empty list, so a new order can take lines without any null check.
	 */
	private ArrayList<InternetOrderLine> internetOrderLines = new ArrayList<InternetOrderLine>();

	public InternetOrder() {
		super();
	}

	public InternetOrder(long id) {
		super(id);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getConfirmationTimestamp() {
		return confirmationTimestamp;
	}

	public void setConfirmationTimestamp(Timestamp confirmationTimestamp) {
		this.confirmationTimestamp = confirmationTimestamp;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	/**
	 * Returns the live list, so anything the caller adds or removes changes this order.
	 */
	public ArrayList<InternetOrderLine> getInternetOrderLines() {
		return internetOrderLines;
	}

	/**
	 * The cast to long makes the call resolve to the long overload instead of calling this method
	 * again.
	 */
	public void setID(int id) {
		setID((long) id);
	}

	/**
	 * Uses the given list of lines (as loaded, possibly untyped); null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setInternetOrderLines(ArrayList internetOrderLines) {
		// The given list itself is kept, not copied, and its lines do not get their back reference
		// to this order set here.
		this.internetOrderLines = internetOrderLines != null ? (ArrayList<InternetOrderLine>) internetOrderLines
				: new ArrayList<InternetOrderLine>();
	}

	public void addInternetOrderLine(InternetOrderLine line) {
		if (line == null) {
			return;
		}
		if (internetOrderLines == null) {
			internetOrderLines = new ArrayList<InternetOrderLine>();
		}
		// The back reference is set before adding; the same line added twice appears twice.
		line.setInternetOrder(this);
		internetOrderLines.add(line);
	}
}
