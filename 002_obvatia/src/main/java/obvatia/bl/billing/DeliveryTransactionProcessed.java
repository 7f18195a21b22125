package obvatia.bl.billing;

import java.util.ArrayList;

/**
 * This class serves for grouping results of processing
 * route delivery transactions for route ending
 */
public class DeliveryTransactionProcessed {
	/** Processing result flag ("Y"/"N"), initially "N". */
	private String resultProcessYN;
	//Processed delivery entries
	ArrayList delProcessedArray = null;
	RouteControl routeControl = null;

	/**
	 * The flag starts as "N" until a caller sets it.
	 */
	public DeliveryTransactionProcessed(){

		resultProcessYN = "N";
	}

	/**Sets the processing result flag.
* @param resultProcessYN String
*/
	public void setResultProcessYN(String resultProcessYN) {
		this.resultProcessYN = resultProcessYN;
	}

	public String getResultProcessYN() {
		return resultProcessYN;
	}
	public void setDelProcessedArray(ArrayList delProcessedArray) {
		this.delProcessedArray = delProcessedArray;
	}
	public ArrayList getDelProcessedArray() {
		return delProcessedArray;
	}
	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	}
