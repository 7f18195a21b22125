/*
 * Flat holder of one stop's details, keyed by pnId. It holds the stop number, the customer by ID,
 * number and name with its city, the workstation by ID and description, and the cgp and pn
 * counters as named. Values are set and read through accessors only, and the no-argument
 * constructor leaves pnId 0 until setPnId runs.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/**
 * Stop details CGP data (transfer object).
 */
public class DTOStopDetailsCGP implements Serializable {

	private static final long serialVersionUID = 1L;

	private long pnId;
	/**
	 * cgpCount, cgpManco and cgpStatus are plain ints kept as given, and no relation between them
	 * is enforced here.
	 */
	private int cgpCount;
	private int cgpManco;
	private int cgpStatus;
	private String city;
	/**
	 * Customer ID and customer number are separate longs set independently, and nothing here
	 * checks one against the other.
	 */
	private long customerId;
	private String customerName;
	private long customerNumber;
	/**
	 * Workstation description and ID are set apart from each other and are not checked against one
	 * another.
	 */
	private String pnCgpWorkstationDescription;
	private long pnCgpWorkstationId;
	private long pnNumber;
	private int pnOrigin;
	/**
	 * pnTotalDeliveredAmount is an int, not a double like the amounts in other transfer objects,
	 * so it holds whole values only.
	 */
	private int pnTotalDeliveredAmount;
	private int stopNumber;

	public DTOStopDetailsCGP() {
	}

	public DTOStopDetailsCGP(long pnId) {
		this.pnId = pnId;
	}

	public long getPnId() {
		return pnId;
	}

	public void setPnId(long pnId) {
		this.pnId = pnId;
	}

	public int getCgpCount() {
		return cgpCount;
	}

	public void setCgpCount(int cgpCount) {
		this.cgpCount = cgpCount;
	}

	public int getCgpManco() {
		return cgpManco;
	}

	public void setCgpManco(int cgpManco) {
		this.cgpManco = cgpManco;
	}

	public int getCgpStatus() {
		return cgpStatus;
	}

	public void setCgpStatus(int cgpStatus) {
		this.cgpStatus = cgpStatus;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getPnCgpWorkstationDescription() {
		return pnCgpWorkstationDescription;
	}

	public void setPnCgpWorkstationDescription(String pnCgpWorkstationDescription) {
		this.pnCgpWorkstationDescription = pnCgpWorkstationDescription;
	}

	public long getPnCgpWorkstationId() {
		return pnCgpWorkstationId;
	}

	public void setPnCgpWorkstationId(long pnCgpWorkstationId) {
		this.pnCgpWorkstationId = pnCgpWorkstationId;
	}

	public long getPnNumber() {
		return pnNumber;
	}

	public void setPnNumber(long pnNumber) {
		this.pnNumber = pnNumber;
	}

	public int getPnOrigin() {
		return pnOrigin;
	}

	public void setPnOrigin(int pnOrigin) {
		this.pnOrigin = pnOrigin;
	}

	public int getPnTotalDeliveredAmount() {
		return pnTotalDeliveredAmount;
	}

	public void setPnTotalDeliveredAmount(int pnTotalDeliveredAmount) {
		this.pnTotalDeliveredAmount = pnTotalDeliveredAmount;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}
}
