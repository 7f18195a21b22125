/*
 * Holds one product entry of a consumption point as a serializable bean: list ID, code,
 * description, size, finMethod, order flag and norm stock quantity.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Product of a consumption point in a download (older interface).
 */
public class ProductParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long productListID;
	private String code;
	private String description;
	private String size;
	private String finMethod;
	/**
	 * The order value is free text here; nothing in this class limits it to particular values.
	 */
	private String order;
	/**
	 * Boxed Double, so it stays null when no value was set, unlike the primitive list ID, which
	 * reads 0.
	 */
	private Double normStockQty;

	public ProductParam() {
	}

	public long getProductListID() {
		return productListID;
	}

	public void setProductListID(long productListID) {
		this.productListID = productListID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFinMethod() {
		return finMethod;
	}

	public void setFinMethod(String finMethod) {
		this.finMethod = finMethod;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public Double getNormStockQty() {
		return normStockQty;
	}

	public void setNormStockQty(Double normStockQty) {
		this.normStockQty = normStockQty;
	}
}
