/*
 * Holds a download consumption point's ID, number, name and product list. Unlike CP it has only
 * the no-argument constructor, so every value comes in through the setters.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Consumption point of a download (older interface), with its products.
 */
public class ConsumptionPointParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long conspntID;
	private long conspntNumber;
	private String conspntName;
	/**
	 * Starts as an empty raw ArrayList, so getProducts is non-null until setProducts replaces it;
	 * items added to the returned list end up in this object.
	 */
	private ArrayList products = new ArrayList();

	public ConsumptionPointParam() {
	}

	public long getConspntID() {
		return conspntID;
	}

	public void setConspntID(long conspntID) {
		this.conspntID = conspntID;
	}

	public long getConspntNumber() {
		return conspntNumber;
	}

	public void setConspntNumber(long conspntNumber) {
		this.conspntNumber = conspntNumber;
	}

	public String getConspntName() {
		return conspntName;
	}

	public void setConspntName(String conspntName) {
		this.conspntName = conspntName;
	}

	public ArrayList getProducts() {
		return products;
	}

	public void setProducts(ArrayList products) {
		this.products = products;
	}
}
