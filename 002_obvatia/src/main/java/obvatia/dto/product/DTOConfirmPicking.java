/*
 * Carries three picking quantities as longs: one for non-sales and two for sales, split by the
 * origins named MO and SN.
 */
package obvatia.dto.product;

import java.io.Serializable;

/**
 * Transfer object for confirm picking data sent between server and client.
 */
public class DTOConfirmPicking implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All three default to 0 and are independent; no total is kept here.
	 */
	private long qtyNOSales;
	private long qtySalesOriginMO;
	private long qtySalesOriginSN;

	public DTOConfirmPicking() {
	}

	public long getQtySalesOriginSN() {
		return qtySalesOriginSN;
	}

	public void setQtySalesOriginSN(long qtySalesOriginSN) {
		this.qtySalesOriginSN = qtySalesOriginSN;
	}

	public long getQtySalesOriginMO() {
		return qtySalesOriginMO;
	}

	public void setQtySalesOriginMO(long qtySalesOriginMO) {
		this.qtySalesOriginMO = qtySalesOriginMO;
	}

	public long getQtyNOSales() {
		return qtyNOSales;
	}

	public void setQtyNOSales(long qtyNOSales) {
		this.qtyNOSales = qtyNOSales;
	}
}
