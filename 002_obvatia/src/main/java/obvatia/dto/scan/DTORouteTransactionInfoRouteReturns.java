/*
 * Serializable holder that ties a route transaction to a unique item and a route control record by
 * their ids, plus two integers named numberValue2 and numberValue3.
 */
package obvatia.dto.scan;

import java.io.Serializable;

/**
 * Route transaction info route returns data (transfer object).
 */
public class DTORouteTransactionInfoRouteReturns implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private int numberValue2;
	private int numberValue3;
	/**
	 * Ids are longs defaulting to 0 until set.
	 */
	private long routeTransactionId;
	private long uniqueItemId;
	private long routeControlId;

	public DTORouteTransactionInfoRouteReturns() {
	}

	public int getNumberValue2() {
		return numberValue2;
	}

	public void setNumberValue2(int numberValue2) {
		this.numberValue2 = numberValue2;
	}

	public int getNumberValue3() {
		return numberValue3;
	}

	public void setNumberValue3(int numberValue3) {
		this.numberValue3 = numberValue3;
	}

	public long getRouteTransactionId() {
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId) {
		this.routeTransactionId = routeTransactionId;
	}

	public long getUniqueItemId() {
		return uniqueItemId;
	}

	public void setUniqueItemId(long uniqueItemId) {
		this.uniqueItemId = uniqueItemId;
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}
}
