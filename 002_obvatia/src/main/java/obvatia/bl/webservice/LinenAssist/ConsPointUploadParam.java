/*
 * Holds one consumption point of an upload: its ID and the array of counted products. The array is
 * null until setProducts is called, and it is stored and returned without copying.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Consumption point of an upload (older interface), with the counted products.
 */
public class ConsPointUploadParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long conspntID;
	private ProductUploadParam[] products;

	public ConsPointUploadParam() {
	}

	public long getConspntID() {
		return conspntID;
	}

	public void setConspntID(long conspntID) {
		this.conspntID = conspntID;
	}

	public ProductUploadParam[] getProducts() {
		return products;
	}

	public void setProducts(ProductUploadParam[] products) {
		this.products = products;
	}
}
