package obvatia.dto.billing;

import java.io.Serializable;

/**
 * Packing note counters (new, in process, processed, cancelled) of a route control and the packing
 * status set from them.
 */
public class DTORouteControlPackingStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays false until updateCounters runs. The single-counter setters leave it unchanged, so
	 * only updateCounters and setCounterUpdated change it.
	 */
	private boolean counterUpdated;
	/**
	 * Only stored here. Nothing in this class derives it from the counters.
	 */
	private int packingStatusAfterUpdate;
	private long routeControlID;
	private int countNew;
	private int countInProcess;
	private int countProcessed;
	private int countCancelled;

	public DTORouteControlPackingStatus() {
	}

	public DTORouteControlPackingStatus(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public boolean isCounterUpdated() {
		return counterUpdated;
	}

	public void setCounterUpdated(boolean counterUpdated) {
		this.counterUpdated = counterUpdated;
	}

	public int getPackingStatusAfterUpdate() {
		return packingStatusAfterUpdate;
	}

	public void setPackingStatusAfterUpdate(int packingStatusAfterUpdate) {
		this.packingStatusAfterUpdate = packingStatusAfterUpdate;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public int getCountNew() {
		return countNew;
	}

	public void setCountNew(int countNew) {
		this.countNew = countNew;
	}

	public int getCountInProcess() {
		return countInProcess;
	}

	public void setCountInProcess(int countInProcess) {
		this.countInProcess = countInProcess;
	}

	public int getCountProcessed() {
		return countProcessed;
	}

	public void setCountProcessed(int countProcessed) {
		this.countProcessed = countProcessed;
	}

	public int getCountCancelled() {
		return countCancelled;
	}

	public void setCountCancelled(int countCancelled) {
		this.countCancelled = countCancelled;
	}

	/**
	 * Stores the packing note counters read for the route control and marks them as updated.
	 */
	public void updateCounters(int countNew, int countInProcess, int countProcessed, int countCancelled) {
		// Counters are stored as given, negative values included. hasCounters treats zero and
		// negative values alike as empty.
		this.countNew = countNew;
		this.countInProcess = countInProcess;
		this.countProcessed = countProcessed;
		this.countCancelled = countCancelled;
		this.counterUpdated = true;
	}

	/**
	 * @return true when at least one of the selected counters is above zero
	 */
	public boolean hasCounters(boolean withNew, boolean withInProcess, boolean withProcessed, boolean withCancelled) {
		// A counter counts only when its flag is set. Example: flags (true, false, true, false)
		// with new 0, in process 5 and processed 2 give true from processed alone. With all flags
		// false the result is always false.
		return (withNew && countNew > 0) || (withInProcess && countInProcess > 0)
				|| (withProcessed && countProcessed > 0) || (withCancelled && countCancelled > 0);
	}
}
