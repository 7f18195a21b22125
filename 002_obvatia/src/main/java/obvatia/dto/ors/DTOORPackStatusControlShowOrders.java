/*
 * Carries one order record of quantities, dates, customer, department, delivery point, finishing
 * method, size definition and route values as a serializable bean. It has a no-argument
 * constructor and one plain getter and setter per private field. It holds no logic, validation or
 * derived value, so callers may set fields in any order and read back exactly what they stored. No
 * state is shared between instances.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * OR pack status control show orders data (transfer object).
 */
public class DTOORPackStatusControlShowOrders implements Serializable {

	/**
	 * The fixed value lets Java serialization treat streams written before a field was added or
	 * removed as the same class. Fields absent from such a stream come back at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Like every int quantity here, this starts at 0 and accepts any int, negatives included, so a
	 * stored 0 cannot be told apart from a value never set.
	 */
	private int pnlcQuantity;
	private int pnlDeliveredAmount;
	/**
	 * Stored independently of pnlcQuantity and pnlDeliveredAmount. The class never derives one
	 * quantity from the others, so a caller that changes one must set any related value itself.
	 */
	private int pnlToBeDeliveredAmount;
	private String businessUnitDescription;
	private String customerName;
	private int customerNumber;
	private String deliveryPointCode;
	private String deliveryPointDescription;
	private String departmentDescription;
	private int departmentNumber;
	private String distributionPointDescription;
	private String finishingMethodColor;
	private String finishingMethodDescription;
	private long id;
	/**
	 * Defaults to false. Its getter is isIsPhaseOut because the is prefix is added to a name that
	 * already starts with is.
	 */
	private boolean isPhaseOut;
	private String pnbu;
	private Date pnDeadline;
	private Date pnDeliveryDate;
	private int pnDistributionPointNumber;
	private String pnlFinishingMethodCode;
	private String pnlSizeDefinitionCode;
	private long pnNoteNumber;
	private Date pnProductionDate;
	private String routeDayDescription;
	private String routeDeliverySchemeDescription;
	private String routeDepot;
	private String routeDescription;
	/**
	 * A boxed Long, unlike the other numeric fields, so null can stand for no route number.
	 * Assigning the getter's null result to a primitive long throws NullPointerException.
	 */
	private Long routeNumber;
	private String routePackingDayDescription;
	private String sizeDefinitionDescription;
	private int pnneeded;

	/**
	 * Leaves every field at its Java default: 0 for the numbers, false for the flag, and null for
	 * the String, Date and Long fields.
	 */
	public DTOORPackStatusControlShowOrders() {
	}

	/**
	 * Bean introspection leaves a name whose first two letters are capitals unchanged, so this
	 * property reads as PNLCQuantity, not pnlcQuantity. The other all-capital getters behave the
	 * same way.
	 */
	public int getPNLCQuantity() {
		return pnlcQuantity;
	}

	public void setPNLCQuantity(int pnlcQuantity) {
		this.pnlcQuantity = pnlcQuantity;
	}

	public int getPNLDeliveredAmount() {
		return pnlDeliveredAmount;
	}

	public void setPNLDeliveredAmount(int pnlDeliveredAmount) {
		this.pnlDeliveredAmount = pnlDeliveredAmount;
	}

	public int getPNLToBeDeliveredAmount() {
		return pnlToBeDeliveredAmount;
	}

	public void setPNLToBeDeliveredAmount(int pnlToBeDeliveredAmount) {
		this.pnlToBeDeliveredAmount = pnlToBeDeliveredAmount;
	}

	public String getBusinessUnitDescription() {
		return businessUnitDescription;
	}

	public void setBusinessUnitDescription(String businessUnitDescription) {
		this.businessUnitDescription = businessUnitDescription;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public String getDeliveryPointDescription() {
		return deliveryPointDescription;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription) {
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public int getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDistributionPointDescription() {
		return distributionPointDescription;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public String getFinishingMethodColor() {
		return finishingMethodColor;
	}

	public void setFinishingMethodColor(String finishingMethodColor) {
		this.finishingMethodColor = finishingMethodColor;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	/**
	 * The id is a primitive long defaulting to 0. Nothing here checks that it was set or that it
	 * is unique.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * Bean introspection derives the property name isPhaseOut from both this method and
	 * setIsPhaseOut. Renaming either one changes or splits that property.
	 */
	public boolean isIsPhaseOut() {
		return isPhaseOut;
	}

	public void setIsPhaseOut(boolean isPhaseOut) {
		this.isPhaseOut = isPhaseOut;
	}

	public String getPNBU() {
		return pnbu;
	}

	public void setPNBU(String pnbu) {
		this.pnbu = pnbu;
	}

	public Date getPNDeadline() {
		return pnDeadline;
	}

	/**
	 * The java.sql.Date reference is stored as given, not copied. Later changes made through the
	 * caller's object also show up in this record, and the same holds for the other Date setters.
	 */
	public void setPNDeadline(Date pnDeadline) {
		this.pnDeadline = pnDeadline;
	}

	public Date getPNDeliveryDate() {
		return pnDeliveryDate;
	}

	public void setPNDeliveryDate(Date pnDeliveryDate) {
		this.pnDeliveryDate = pnDeliveryDate;
	}

	public int getPNDistributionPointNumber() {
		return pnDistributionPointNumber;
	}

	public void setPNDistributionPointNumber(int pnDistributionPointNumber) {
		this.pnDistributionPointNumber = pnDistributionPointNumber;
	}

	public String getPNLFinishingMethodCode() {
		return pnlFinishingMethodCode;
	}

	public void setPNLFinishingMethodCode(String pnlFinishingMethodCode) {
		this.pnlFinishingMethodCode = pnlFinishingMethodCode;
	}

	public String getPNLSizeDefinitionCode() {
		return pnlSizeDefinitionCode;
	}

	public void setPNLSizeDefinitionCode(String pnlSizeDefinitionCode) {
		this.pnlSizeDefinitionCode = pnlSizeDefinitionCode;
	}

	public long getPNNoteNumber() {
		return pnNoteNumber;
	}

	public void setPNNoteNumber(long pnNoteNumber) {
		this.pnNoteNumber = pnNoteNumber;
	}

	public Date getPNProductionDate() {
		return pnProductionDate;
	}

	public void setPNProductionDate(Date pnProductionDate) {
		this.pnProductionDate = pnProductionDate;
	}

	public String getRouteDayDescription() {
		return routeDayDescription;
	}

	public void setRouteDayDescription(String routeDayDescription) {
		this.routeDayDescription = routeDayDescription;
	}

	public String getRouteDeliverySchemeDescription() {
		return routeDeliverySchemeDescription;
	}

	public void setRouteDeliverySchemeDescription(String routeDeliverySchemeDescription) {
		this.routeDeliverySchemeDescription = routeDeliverySchemeDescription;
	}

	public String getRouteDepot() {
		return routeDepot;
	}

	public void setRouteDepot(String routeDepot) {
		this.routeDepot = routeDepot;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public Long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(Long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRoutePackingDayDescription() {
		return routePackingDayDescription;
	}

	public void setRoutePackingDayDescription(String routePackingDayDescription) {
		this.routePackingDayDescription = routePackingDayDescription;
	}

	public String getSizeDefinitionDescription() {
		return sizeDefinitionDescription;
	}

	public void setSizeDefinitionDescription(String sizeDefinitionDescription) {
		this.sizeDefinitionDescription = sizeDefinitionDescription;
	}

	/**
	 * Introspection reports this property as PNNEEDED because the name keeps all its capitals.
	 * Renaming the method changes the property name seen by bean tools.
	 */
	public int getPNNEEDED() {
		return pnneeded;
	}

	public void setPNNEEDED(int pnneeded) {
		this.pnneeded = pnneeded;
	}
}
