/*
 * Serializable bean for one stop on a route. It carries the customer, contact and navigation
 * details, coordinates held as strings, and a nested StopDataDTO. It also holds nested lists of
 * business hours, delivery notes, invoices, soil ticket lines and transport items. Every accessor
 * reads or writes its field directly, with no validation or copying. A caller and this object
 * therefore share any list instance passed in or handed out. Unset fields read null for
 * references, 0 for numbers and false for the boolean.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stop data exchanged with the Route Assistant app.
 */
public class StopDTO implements Serializable {

	/**
	 * The serial version is fixed. Serialized streams stay readable while fields are added or
	 * removed: added fields come back at their defaults and removed ones are skipped.
	 */
	private static final long serialVersionUID = 1L;

	private String routeStopCode;
	/**
	 * The field name keeps the DTO suffix, so its accessors are getBusinessHoursDTO and
	 * setBusinessHoursDTO even though it holds a list.
	 */
	private List<BusinessHoursDTO> businessHoursDTO;
	/**
	 * The loss charge is kept as a String rather than a number, so any parsing or arithmetic on it
	 * is left to the code that reads it.
	 */
	private String chargeForLoss;
	/**
	 * Tax type codes are raw ints with no range check. damageChargeTaxType and lossChargeTaxType
	 * are set independently.
	 */
	private int damageChargeTaxType;
	/**
	 * Declared as ArrayList rather than List, so its setter accepts only an ArrayList and the
	 * getter hands back that same concrete list.
	 */
	private ArrayList<DeliveryNoteDTO> deliveryNoteList;
	/**
	 * The coordinates are strings, copied as given with no numeric parsing or format check.
	 */
	private String gpsLength;
	private String gpsWidth;
	private List<InvoiceDTO> invoiceList;
	private int lossChargeTaxType;
	private String routeDays;
	/**
	 * The same stop may carry several soil ticket lines. The list is null until set, not empty.
	 */
	private List<SoilTicketLineDTO> soilTicketLineList;
	/**
	 * The status is a plain int. Nothing here ties it to a StatusDTO id or limits its value.
	 */
	private int status;
	private StopDataDTO stopData;
	/**
	 * originalID and stopNumber are separate longs. Both read 0 until set, so 0 cannot be told
	 * apart from "not provided".
	 */
	private long originalID;
	private long stopNumber;
	private String customerName;
	private long customerNumber;
	private long customerID;
	/**
	 * The two address lines, city, state and zipcode are independent strings. No combined address
	 * is built here.
	 */
	private String customerAddress1;
	private String customerAddress2;
	private String customerCity;
	private String customerState;
	private String customerZipcode;
	private String contactPersonName;
	private String contactPersonPhone;
	private String contactPersonMobile;
	private String deliveryPointDesc;
	private String povBarcode;
	private String deliveryInstructions;
	private String drivingInstructions;
	/**
	 * Navigation address, house number and country code are stored separately from the postal
	 * address fields above. Neither set is derived from the other.
	 */
	private String customerNavigationAddress;
	private String navigationHouseNr;
	private String navigationCountryCode;
	/**
	 * A primitive boolean, so an unset stop reads false.
	 */
	private boolean fullPaymentOnDelivery;
	/**
	 * Like deliveryNoteList, this is typed as ArrayList, which narrows what callers can pass to
	 * setTransportItemsList.
	 */
	private ArrayList<TransportItemDTO> transportItemsList;

	public StopDTO() {
	}

	public String getRouteStopCode() {
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode) {
		this.routeStopCode = routeStopCode;
	}

	public List<BusinessHoursDTO> getBusinessHoursDTO() {
		return businessHoursDTO;
	}

	public void setBusinessHoursDTO(List<BusinessHoursDTO> businessHoursDTO) {
		this.businessHoursDTO = businessHoursDTO;
	}

	public String getChargeForLoss() {
		return chargeForLoss;
	}

	public void setChargeForLoss(String chargeForLoss) {
		this.chargeForLoss = chargeForLoss;
	}

	public int getDamageChargeTaxType() {
		return damageChargeTaxType;
	}

	public void setDamageChargeTaxType(int damageChargeTaxType) {
		this.damageChargeTaxType = damageChargeTaxType;
	}

	public ArrayList<DeliveryNoteDTO> getDeliveryNoteList() {
		return deliveryNoteList;
	}

	public void setDeliveryNoteList(ArrayList<DeliveryNoteDTO> deliveryNoteList) {
		this.deliveryNoteList = deliveryNoteList;
	}

	/**
	 * Because the first two letters after "get" are capitals, the bean property is "GPSLength",
	 * not "gpsLength". The same applies to getGPSWidth.
	 */
	public String getGPSLength() {
		return gpsLength;
	}

	public void setGPSLength(String gpsLength) {
		this.gpsLength = gpsLength;
	}

	public String getGPSWidth() {
		return gpsWidth;
	}

	public void setGPSWidth(String gpsWidth) {
		this.gpsWidth = gpsWidth;
	}

	public List<InvoiceDTO> getInvoiceList() {
		return invoiceList;
	}

	public void setInvoiceList(List<InvoiceDTO> invoiceList) {
		this.invoiceList = invoiceList;
	}

	public int getLossChargeTaxType() {
		return lossChargeTaxType;
	}

	public void setLossChargeTaxType(int lossChargeTaxType) {
		this.lossChargeTaxType = lossChargeTaxType;
	}

	public String getRouteDays() {
		return routeDays;
	}

	public void setRouteDays(String routeDays) {
		this.routeDays = routeDays;
	}

	public List<SoilTicketLineDTO> getSoilTicketLineList() {
		return soilTicketLineList;
	}

	public void setSoilTicketLineList(List<SoilTicketLineDTO> soilTicketLineList) {
		this.soilTicketLineList = soilTicketLineList;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public StopDataDTO getStopData() {
		return stopData;
	}

	public void setStopData(StopDataDTO stopData) {
		this.stopData = stopData;
	}

	public long getOriginalID() {
		return originalID;
	}

	public void setOriginalID(long originalID) {
		this.originalID = originalID;
	}

	public long getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(long stopNumber) {
		this.stopNumber = stopNumber;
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

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerAddress1() {
		return customerAddress1;
	}

	public void setCustomerAddress1(String customerAddress1) {
		this.customerAddress1 = customerAddress1;
	}

	public String getCustomerAddress2() {
		return customerAddress2;
	}

	public void setCustomerAddress2(String customerAddress2) {
		this.customerAddress2 = customerAddress2;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public String getCustomerState() {
		return customerState;
	}

	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}

	public String getCustomerZipcode() {
		return customerZipcode;
	}

	public void setCustomerZipcode(String customerZipcode) {
		this.customerZipcode = customerZipcode;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public String getContactPersonPhone() {
		return contactPersonPhone;
	}

	public void setContactPersonPhone(String contactPersonPhone) {
		this.contactPersonPhone = contactPersonPhone;
	}

	public String getContactPersonMobile() {
		return contactPersonMobile;
	}

	public void setContactPersonMobile(String contactPersonMobile) {
		this.contactPersonMobile = contactPersonMobile;
	}

	public String getDeliveryPointDesc() {
		return deliveryPointDesc;
	}

	public void setDeliveryPointDesc(String deliveryPointDesc) {
		this.deliveryPointDesc = deliveryPointDesc;
	}

	public String getPovBarcode() {
		return povBarcode;
	}

	public void setPovBarcode(String povBarcode) {
		this.povBarcode = povBarcode;
	}

	public String getDeliveryInstructions() {
		return deliveryInstructions;
	}

	public void setDeliveryInstructions(String deliveryInstructions) {
		this.deliveryInstructions = deliveryInstructions;
	}

	public String getDrivingInstructions() {
		return drivingInstructions;
	}

	public void setDrivingInstructions(String drivingInstructions) {
		this.drivingInstructions = drivingInstructions;
	}

	public String getCustomerNavigationAddress() {
		return customerNavigationAddress;
	}

	public void setCustomerNavigationAddress(String customerNavigationAddress) {
		this.customerNavigationAddress = customerNavigationAddress;
	}

	public String getNavigationHouseNr() {
		return navigationHouseNr;
	}

	public void setNavigationHouseNr(String navigationHouseNr) {
		this.navigationHouseNr = navigationHouseNr;
	}

	public String getNavigationCountryCode() {
		return navigationCountryCode;
	}

	public void setNavigationCountryCode(String navigationCountryCode) {
		this.navigationCountryCode = navigationCountryCode;
	}

	/**
	 * The "is" prefix on a primitive boolean makes this the bean getter for property
	 * fullPaymentOnDelivery.
	 */
	public boolean isFullPaymentOnDelivery() {
		return fullPaymentOnDelivery;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery) {
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}

	public ArrayList<TransportItemDTO> getTransportItemsList() {
		return transportItemsList;
	}

	public void setTransportItemsList(ArrayList<TransportItemDTO> transportItemsList) {
		this.transportItemsList = transportItemsList;
	}
}
