/*
 * Holds one row of route selection data: the route's id, number and description, a driving date,
 * two counts and a stock count date. It is a plain mutable bean in which counts default to 0 and
 * dates to null. Nothing here reads a route or derives one field from another.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Date;

/**
 * Route with its driving date information, for route selection.
 */
public class DTOTSRouteInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeID;
	private int routeNumber;
	private String routeDescription;
	private Date drivingDate;
	/**
	 * Both counts are stored as given and never computed here; negative values are not rejected.
	 */
	private int numberOfStops;
	private int numberOfPendingNotes;
	/**
	 * This date can stay null while drivingDate is set, so readers must check each date
	 * separately.
	 */
	private Date stockCountDate;

	public DTOTSRouteInfo() {
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	public int getNumberOfStops() {
		return numberOfStops;
	}

	public void setNumberOfStops(int numberOfStops) {
		this.numberOfStops = numberOfStops;
	}

	public int getNumberOfPendingNotes() {
		return numberOfPendingNotes;
	}

	public void setNumberOfPendingNotes(int numberOfPendingNotes) {
		this.numberOfPendingNotes = numberOfPendingNotes;
	}

	public Date getStockCountDate() {
		return stockCountDate;
	}

	public void setStockCountDate(Date stockCountDate) {
		this.stockCountDate = stockCountDate;
	}
}
