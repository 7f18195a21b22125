/*
 * Serializable bundle of what is gathered about one unique item being returned to stock: the item
 * itself, a customer product-list entry, stock-room defaults, its age, pricing figures and an
 * action code. It holds the business objects by reference rather than as ids, so changes made to
 * them elsewhere show through the getters.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.scan.UniqueItem;

/**
 * Unique item return to stock data (transfer object).
 */
public class DTOUniqueItemReturnToStock implements Serializable {

	/**
	 * Serializing an instance also serializes the referenced business objects, so each of them,
	 * when non-null, must itself be serializable or writing fails with NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer residualPlpc;
	private UniqueItem uniqueItem;
	private int ageInWeeks;
	private StockRoom defaultStockRoom;
	/**
	 * Stored as a double exactly as given; the class does not fix whether it is a fraction or a
	 * whole percentage.
	 */
	private double residualValuePercentage;
	/**
	 * Plain int code with no validation; 0 until set.
	 */
	private int returnAction;
	private StockRoomLocation standardLocation;
	private double replacementPrice;

	public DTOUniqueItemReturnToStock() {
	}

	public ProductListPerCustomer getResidualPlpc() {
		return residualPlpc;
	}

	public void setResidualPlpc(ProductListPerCustomer residualPlpc) {
		this.residualPlpc = residualPlpc;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public int getAgeInWeeks() {
		return ageInWeeks;
	}

	public void setAgeInWeeks(int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public StockRoom getDefaultStockRoom() {
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public int getReturnAction() {
		return returnAction;
	}

	public void setReturnAction(int returnAction) {
		this.returnAction = returnAction;
	}

	public StockRoomLocation getStandardLocation() {
		return standardLocation;
	}

	public void setStandardLocation(StockRoomLocation standardLocation) {
		this.standardLocation = standardLocation;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}
}
