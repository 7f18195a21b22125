/*
 * Links one supplier to one stock room together with a buyer code string. The three fields start
 * null and change only through their setters, with no validation, so a half-filled link stays
 * possible until all three are set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * Stock room supplier of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockRoomSupplier extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Supplier supplier;
	private StockRoom stockroom;
	private String buyercode;

	public StockRoomSupplier() {
		super();
	}

	public StockRoomSupplier(long id) {
		super(id);
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public String getBuyercode() {
		return buyercode;
	}

	public void setBuyercode(String buyercode) {
		this.buyercode = buyercode;
	}

}
