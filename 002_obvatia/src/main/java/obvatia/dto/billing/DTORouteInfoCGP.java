/*
 * Groups, for one route control ID, the count of batches not packed, the count of packing notes
 * from storage, a completion percentage and the list of stop details. All of these are set from
 * outside, with no computation here.
 */
package obvatia.dto.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Route info CGP data (transfer object).
 */
public class DTORouteInfoCGP implements Serializable {

	private static final long serialVersionUID = 1L;

	private int noOfBatchesNotPacked;
	private int noOfPackingNotesFromStorage;
	/**
	 * Stored as given; nothing here computes it or limits it to a range.
	 */
	private double percentageComplete;
	/**
	 * Null until setStops runs. The getter returns the same list, so changes made by a caller
	 * change this object's stops.
	 */
	private ArrayList<DTOStopDetailsCGP> stops;
	private long routeControlID;

	public DTORouteInfoCGP() {
	}

	public DTORouteInfoCGP(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public int getNoOfBatchesNotPacked() {
		return noOfBatchesNotPacked;
	}

	public void setNoOfBatchesNotPacked(int noOfBatchesNotPacked) {
		this.noOfBatchesNotPacked = noOfBatchesNotPacked;
	}

	public int getNoOfPackingNotesFromStorage() {
		return noOfPackingNotesFromStorage;
	}

	public void setNoOfPackingNotesFromStorage(int noOfPackingNotesFromStorage) {
		this.noOfPackingNotesFromStorage = noOfPackingNotesFromStorage;
	}

	public double getPercentageComplete() {
		return percentageComplete;
	}

	public void setPercentageComplete(double percentageComplete) {
		this.percentageComplete = percentageComplete;
	}

	public ArrayList<DTOStopDetailsCGP> getStops() {
		return stops;
	}

	public void setStops(ArrayList<DTOStopDetailsCGP> stops) {
		this.stops = stops;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}
}
