/*
 * Serializable record of one transaction from a mobile device. It has fixed links (route, stop,
 * customer, invoice, wearer, reason code) and generic numbered slots: ten doubles, ten longs, five
 * date longs and ten strings. The type field selects how those slots are read. Reference fields
 * are wrappers and stay null when not sent. The three primitive ids and creationTimestamp read 0
 * until set. toString prints a short summary for logs.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Transaction made on a mobile device and uploaded to the server; the meaning of the numbered
 * values depends on the type.
 */
public class TransactionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, so an unset creating user reads 0, unlike the nullable Long ids below.
	 */
	private long creationSystemUserID;
	private long creationTimestamp;
	/**
	 * Nullable so that a transaction without a customer can be told apart from customer id 0.
	 */
	private Long customerID;
	/**
	 * The ten double slots are declared in name order (1, 10, 2, …), not numeric order. The order
	 * has no effect on behaviour. Each stays null unless its type fills it.
	 */
	private Double double1;
	private Double double10;
	private Double double2;
	private Double double3;
	private Double double4;
	private Double double5;
	private Double double6;
	private Double double7;
	private Double double8;
	private Double double9;
	/**
	 * The signature travels as a String. This class does not encode or decode it.
	 */
	private String imageSignature;
	private Long invoiceID;
	private Long invoiceLineID;
	/**
	 * Generic long slots. As with the doubles, null means the slot was not sent, and 0 is a real
	 * value.
	 */
	private Long long1;
	private Long long10;
	private Long long2;
	private Long long3;
	private Long long4;
	private Long long5;
	private Long long6;
	private Long long7;
	private Long long8;
	private Long long9;
	/**
	 * Five date slots held as Long. Their unit is not set here, and null marks an absent date.
	 */
	private Long longDate1;
	private Long longDate2;
	private Long longDate3;
	private Long longDate4;
	private Long longDate5;
	private Long reasonCodeID;
	private Long routeID;
	/**
	 * stopDtoID and stopID are separate fields. Setting one does not set the other.
	 */
	private Long stopDtoID;
	private Long stopID;
	private String string1;
	private String string10;
	private String string2;
	private String string3;
	private String string4;
	private String string5;
	private String string6;
	private String string7;
	private String string8;
	private String string9;
	/**
	 * The transaction's own id is a primitive long and reads 0 until set.
	 */
	private long transactionDtoID;
	/**
	 * An Integer, so it can be null. Code that unboxes getType() into an int throws
	 * NullPointerException in that case.
	 */
	private Integer type;
	private Long wearerID;
	private Long wearerInvID;
	/**
	 * The mobile user id is a primitive and defaults to 0.
	 */
	private long mobileUserDtoID;

	public TransactionDTO() {
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Long customerID) {
		this.customerID = customerID;
	}

	public Double getDouble1() {
		return double1;
	}

	public void setDouble1(Double double1) {
		this.double1 = double1;
	}

	public Double getDouble10() {
		return double10;
	}

	public void setDouble10(Double double10) {
		this.double10 = double10;
	}

	public Double getDouble2() {
		return double2;
	}

	public void setDouble2(Double double2) {
		this.double2 = double2;
	}

	public Double getDouble3() {
		return double3;
	}

	public void setDouble3(Double double3) {
		this.double3 = double3;
	}

	public Double getDouble4() {
		return double4;
	}

	public void setDouble4(Double double4) {
		this.double4 = double4;
	}

	public Double getDouble5() {
		return double5;
	}

	public void setDouble5(Double double5) {
		this.double5 = double5;
	}

	public Double getDouble6() {
		return double6;
	}

	public void setDouble6(Double double6) {
		this.double6 = double6;
	}

	public Double getDouble7() {
		return double7;
	}

	public void setDouble7(Double double7) {
		this.double7 = double7;
	}

	public Double getDouble8() {
		return double8;
	}

	public void setDouble8(Double double8) {
		this.double8 = double8;
	}

	public Double getDouble9() {
		return double9;
	}

	public void setDouble9(Double double9) {
		this.double9 = double9;
	}

	public String getImageSignature() {
		return imageSignature;
	}

	public void setImageSignature(String imageSignature) {
		this.imageSignature = imageSignature;
	}

	public Long getInvoiceID() {
		return invoiceID;
	}

	public void setInvoiceID(Long invoiceID) {
		this.invoiceID = invoiceID;
	}

	public Long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(Long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}

	public Long getLong1() {
		return long1;
	}

	public void setLong1(Long long1) {
		this.long1 = long1;
	}

	public Long getLong10() {
		return long10;
	}

	public void setLong10(Long long10) {
		this.long10 = long10;
	}

	public Long getLong2() {
		return long2;
	}

	public void setLong2(Long long2) {
		this.long2 = long2;
	}

	public Long getLong3() {
		return long3;
	}

	public void setLong3(Long long3) {
		this.long3 = long3;
	}

	public Long getLong4() {
		return long4;
	}

	public void setLong4(Long long4) {
		this.long4 = long4;
	}

	public Long getLong5() {
		return long5;
	}

	public void setLong5(Long long5) {
		this.long5 = long5;
	}

	public Long getLong6() {
		return long6;
	}

	public void setLong6(Long long6) {
		this.long6 = long6;
	}

	public Long getLong7() {
		return long7;
	}

	public void setLong7(Long long7) {
		this.long7 = long7;
	}

	public Long getLong8() {
		return long8;
	}

	public void setLong8(Long long8) {
		this.long8 = long8;
	}

	public Long getLong9() {
		return long9;
	}

	public void setLong9(Long long9) {
		this.long9 = long9;
	}

	public Long getLongDate1() {
		return longDate1;
	}

	public void setLongDate1(Long longDate1) {
		this.longDate1 = longDate1;
	}

	public Long getLongDate2() {
		return longDate2;
	}

	public void setLongDate2(Long longDate2) {
		this.longDate2 = longDate2;
	}

	public Long getLongDate3() {
		return longDate3;
	}

	public void setLongDate3(Long longDate3) {
		this.longDate3 = longDate3;
	}

	public Long getLongDate4() {
		return longDate4;
	}

	public void setLongDate4(Long longDate4) {
		this.longDate4 = longDate4;
	}

	public Long getLongDate5() {
		return longDate5;
	}

	public void setLongDate5(Long longDate5) {
		this.longDate5 = longDate5;
	}

	public Long getReasonCodeID() {
		return reasonCodeID;
	}

	public void setReasonCodeID(Long reasonCodeID) {
		this.reasonCodeID = reasonCodeID;
	}

	public Long getRouteID() {
		return routeID;
	}

	public void setRouteID(Long routeID) {
		this.routeID = routeID;
	}

	public Long getStopDtoID() {
		return stopDtoID;
	}

	public void setStopDtoID(Long stopDtoID) {
		this.stopDtoID = stopDtoID;
	}

	public Long getStopID() {
		return stopID;
	}

	public void setStopID(Long stopID) {
		this.stopID = stopID;
	}

	public String getString1() {
		return string1;
	}

	public void setString1(String string1) {
		this.string1 = string1;
	}

	public String getString10() {
		return string10;
	}

	public void setString10(String string10) {
		this.string10 = string10;
	}

	public String getString2() {
		return string2;
	}

	public void setString2(String string2) {
		this.string2 = string2;
	}

	public String getString3() {
		return string3;
	}

	public void setString3(String string3) {
		this.string3 = string3;
	}

	public String getString4() {
		return string4;
	}

	public void setString4(String string4) {
		this.string4 = string4;
	}

	public String getString5() {
		return string5;
	}

	public void setString5(String string5) {
		this.string5 = string5;
	}

	public String getString6() {
		return string6;
	}

	public void setString6(String string6) {
		this.string6 = string6;
	}

	public String getString7() {
		return string7;
	}

	public void setString7(String string7) {
		this.string7 = string7;
	}

	public String getString8() {
		return string8;
	}

	public void setString8(String string8) {
		this.string8 = string8;
	}

	public String getString9() {
		return string9;
	}

	public void setString9(String string9) {
		this.string9 = string9;
	}

	public long getTransactionDtoID() {
		return transactionDtoID;
	}

	public void setTransactionDtoID(long transactionDtoID) {
		this.transactionDtoID = transactionDtoID;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getWearerID() {
		return wearerID;
	}

	public void setWearerID(Long wearerID) {
		this.wearerID = wearerID;
	}

	public Long getWearerInvID() {
		return wearerInvID;
	}

	public void setWearerInvID(Long wearerInvID) {
		this.wearerInvID = wearerInvID;
	}

	public long getMobileUserDtoID() {
		return mobileUserDtoID;
	}

	public void setMobileUserDtoID(long mobileUserDtoID) {
		this.mobileUserDtoID = mobileUserDtoID;
	}

	/**
	 * Only type, transactionDtoID, routeID, stopID, customerID, creationTimestamp, long1, long2,
	 * double1 and string1 are printed. The signature and other slots never appear. Null wrappers
	 * print as "null". For example, type=3 with transactionDtoID=42 and nothing else set gives
	 * "TransactionDTO[type=3, transactionDtoID=42, routeID=null, stopID=null, customerID=null,
	 * creationTimestamp=0, long1=null, long2=null, double1=null, string1=null]".
	 */
	@Override
	public String toString() {
		return "TransactionDTO[type=" + type + ", transactionDtoID=" + transactionDtoID + ", routeID=" + routeID
				+ ", stopID=" + stopID + ", customerID=" + customerID + ", creationTimestamp=" + creationTimestamp
				+ ", long1=" + long1 + ", long2=" + long2 + ", double1=" + double1 + ", string1=" + string1 + "]";
	}
}
