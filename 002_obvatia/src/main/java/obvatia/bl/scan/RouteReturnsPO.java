package obvatia.bl.scan;

import obvatia.dto.DTOCodeDouble;
import obvatia.util.SmartBarcodeUtils.SelectionSteps;

import java.io.Serializable;
import java.util.List;

/**
 * Result of scanning a returned garment on a route: the item, the route transaction it belongs
 * to and, while the smart barcode still needs a choice (wearer, product, size), the options to
 * choose from and the selection step.
 */
public class RouteReturnsPO implements Serializable {

	/**
	 * Implements Serializable directly, so the item, the list elements and the selection step must
	 * be serializable too.
	 */
	private static final long serialVersionUID = 1L;

	private UniqueItemNonPool uniqueItemNonPool;
	/** options of the current selection step; null when finished */
	private List<DTOCodeDouble> selectionList;
	/** null when no selection is pending */
	private SelectionSteps currentSelectionStep;
	/**
	 * IDs are plain longs and read 0 when not set.
	 */
	private long routeTransactionId;
	/** scanned on the route assistant already */
	private boolean scannedInRA;
	/**
	 * Stop at which the item is added to the route; 0 when not set.
	 */
	private long stopIdForAddingItemToRoute;
	private long customerIdForSmartBarcode;

	/**
	 * Leaves selectionList and currentSelectionStep null, which marks that no selection is
	 * pending.
	 */
	public RouteReturnsPO(UniqueItemNonPool uniqueItemNonPool) {
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show here.
	 */
	public RouteReturnsPO(UniqueItemNonPool uniqueItemNonPool, List<DTOCodeDouble> selectionList, SelectionSteps currentSelectionStep) {
		this.uniqueItemNonPool = uniqueItemNonPool;
		this.selectionList = selectionList;
		this.currentSelectionStep = currentSelectionStep;
	}

	public UniqueItemNonPool getUniqueItemNonPool() {
		return uniqueItemNonPool;
	}

	public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	public List<DTOCodeDouble> getSelectionList() {
		return selectionList;
	}

	public void setSelectionList(List<DTOCodeDouble> selectionList) {
		this.selectionList = selectionList;
	}

	public SelectionSteps getCurrentSelectionStep() {
		return currentSelectionStep;
	}

	public void setCurrentSelectionStep(SelectionSteps currentSelectionStep) {
		this.currentSelectionStep = currentSelectionStep;
	}

	public long getRouteTransactionId() {
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId) {
		this.routeTransactionId = routeTransactionId;
	}

	public boolean isScannedInRA() {
		return scannedInRA;
	}

	public void setScannedInRA(boolean scannedInRA) {
		this.scannedInRA = scannedInRA;
	}

	public long getStopIdForAddingItemToRoute() {
		return stopIdForAddingItemToRoute;
	}

	public void setStopIdForAddingItemToRoute(long stopIdForAddingItemToRoute) {
		this.stopIdForAddingItemToRoute = stopIdForAddingItemToRoute;
	}

	public long getCustomerIdForSmartBarcode() {
		return customerIdForSmartBarcode;
	}

	public void setCustomerIdForSmartBarcode(long customerIdForSmartBarcode) {
		this.customerIdForSmartBarcode = customerIdForSmartBarcode;
	}
}
