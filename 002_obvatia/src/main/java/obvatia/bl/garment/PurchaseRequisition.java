/*
 * Holds the stock room, product, size and requested quality grade of one purchase requisition,
 * each a nullable reference read and set through plain accessors, with no quantities or dates of
 * its own.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Purchase requisition of the garment module, with the values its persistence delegate loads and stores.
 */
public class PurchaseRequisition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockRoom stockRoom;
	private Product product;
	private SizeDefinition sizeDefinition;
	private QualityGrade requestedGrade;

	public PurchaseRequisition() {
		super();
	}

	/**
	 * Hands the id to PersistentObject; the four references stay null until their setters are
	 * called.
	 */
	public PurchaseRequisition(long id) {
		super(id);
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

}
