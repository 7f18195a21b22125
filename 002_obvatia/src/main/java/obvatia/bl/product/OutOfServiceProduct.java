/*
 * Holds one out-of-service record that points at a stock reservation per grade. It carries a day,
 * a remark, a sequence number and both a current and a previous int status. Every member is a
 * plain accessor.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;

import java.sql.Date;

/**
 * Out Of Service Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class OutOfServiceProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * java.sql.Date carries a day, not a time of day; null until set.
	 */
	private Date outOfServiceDate;
	private String remark;
	private int sequencenumber;
	/**
	 * setStatus does not copy the old value into statusPrev, so callers that need the previous
	 * status must set both fields themselves.
	 */
	private int status;
	private int statusPrev;
	private StockReservationPerGrade stockReservationPerGrade;

	public OutOfServiceProduct() {
		super();
	}

	public OutOfServiceProduct(long id) {
		super(id);
	}

	public Date getOutOfServiceDate() {
		return outOfServiceDate;
	}

	public void setOutOfServiceDate(Date outOfServiceDate) {
		this.outOfServiceDate = outOfServiceDate;
	}

	public int getSequencenumber() {
		return sequencenumber;
	}

	public void setSequencenumber(int sequencenumber) {
		this.sequencenumber = sequencenumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getStatusPrev() {
		return statusPrev;
	}

	public void setStatusPrev(int statusPrev) {
		this.statusPrev = statusPrev;
	}
}
