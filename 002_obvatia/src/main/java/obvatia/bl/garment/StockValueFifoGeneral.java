/*
 * Holds a stock value summary row: a product and its product group, the general and customer stock
 * quantities, a value and the stockroom. It stores whatever is set and computes nothing.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;

/**
 * Stock value fifo general of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockValueFifoGeneral extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private ProductGroup productgroup;
	/**
	 * General and customer quantities are kept in separate longs and nothing here sums them, so
	 * any total is computed by the caller.
	 */
	private long generalStockQty;
	private long customerStockQty;
	/**
	 * A double with no currency field in this class, so the currency of the value is not recorded
	 * here.
	 */
	private double value;
	private StockRoom stockroom;

	public StockValueFifoGeneral() {
		super();
	}

	public StockValueFifoGeneral(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public ProductGroup getProductgroup() {
		return productgroup;
	}

	public void setProductgroup(ProductGroup productgroup) {
		this.productgroup = productgroup;
	}

	public long getGeneralStockQty() {
		return generalStockQty;
	}

	public void setGeneralStockQty(long generalStockQty) {
		this.generalStockQty = generalStockQty;
	}

	public long getCustomerStockQty() {
		return customerStockQty;
	}

	public void setCustomerStockQty(long customerStockQty) {
		this.customerStockQty = customerStockQty;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

}
