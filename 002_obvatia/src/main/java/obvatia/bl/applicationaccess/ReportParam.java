/*
 * Holds a row of report parameters: a main number value and a copy number, plus spare text, date
 * and number slots. Convenience constructors fill the main number, the copy number and the first
 * text value in a chain, and each delegates to the boxed Long constructor. There is no ID
 * constructor, so every path calls the no-argument PersistentObject constructor.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Report param as loaded and stored by its persistence delegate.
 */
public class ReportParam extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so it can be null, unlike the primitive number slots below, which default to 0
	 * or 0.0.
	 */
	private Long numberValue;
	private String stringValue;
	private String stringValue1;
	/**
	 * Defaults to 0 when a constructor does not set it.
	 */
	private int copyNumber;
	private Date dateValue1;
	private Date dateValue2;
	private Date dateValue3;
	private Date dateValue4;
	private Date dateValue5;
	private long number1Value;
	private long number2Value;
	private double number3Value;
	private long number4Value;
	private double number5Value;
	private double number6Value;
	private double number7Value;
	private double number8Value;
	private double number9Value;
	private String stringValue2;

	/**
	 * Leaves numberValue null, copyNumber 0 and every other slot at its default.
	 */
	public ReportParam() {
		super();
	}

	public Long getNumberValue() {
		return numberValue;
	}

	public void setNumberValue(Long numberValue) {
		this.numberValue = numberValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue1() {
		return stringValue1;
	}

	public void setStringValue1(String stringValue1) {
		this.stringValue1 = stringValue1;
	}

	public int getCopyNumber() {
		return copyNumber;
	}

	public void setCopyNumber(int copyNumber) {
		this.copyNumber = copyNumber;
	}

	public Date getDateValue1() {
		return dateValue1;
	}

	public void setDateValue1(Date dateValue1) {
		this.dateValue1 = dateValue1;
	}

	public Date getDateValue2() {
		return dateValue2;
	}

	public void setDateValue2(Date dateValue2) {
		this.dateValue2 = dateValue2;
	}

	public Date getDateValue3() {
		return dateValue3;
	}

	public void setDateValue3(Date dateValue3) {
		this.dateValue3 = dateValue3;
	}

	public Date getDateValue4() {
		return dateValue4;
	}

	public void setDateValue4(Date dateValue4) {
		this.dateValue4 = dateValue4;
	}

	public Date getDateValue5() {
		return dateValue5;
	}

	public void setDateValue5(Date dateValue5) {
		this.dateValue5 = dateValue5;
	}

	public long getNumber1Value() {
		return number1Value;
	}

	public void setNumber1Value(long number1Value) {
		this.number1Value = number1Value;
	}

	public long getNumber2Value() {
		return number2Value;
	}

	public void setNumber2Value(long number2Value) {
		this.number2Value = number2Value;
	}

	public double getNumber3Value() {
		return number3Value;
	}

	public void setNumber3Value(double number3Value) {
		this.number3Value = number3Value;
	}

	public long getNumber4Value() {
		return number4Value;
	}

	public void setNumber4Value(long number4Value) {
		this.number4Value = number4Value;
	}

	public double getNumber5Value() {
		return number5Value;
	}

	public void setNumber5Value(double number5Value) {
		this.number5Value = number5Value;
	}

	public double getNumber6Value() {
		return number6Value;
	}

	public void setNumber6Value(double number6Value) {
		this.number6Value = number6Value;
	}

	public double getNumber7Value() {
		return number7Value;
	}

	public void setNumber7Value(double number7Value) {
		this.number7Value = number7Value;
	}

	public double getNumber8Value() {
		return number8Value;
	}

	public void setNumber8Value(double number8Value) {
		this.number8Value = number8Value;
	}

	public double getNumber9Value() {
		return number9Value;
	}

	public void setNumber9Value(double number9Value) {
		this.number9Value = number9Value;
	}

	public String getStringValue2() {
		return stringValue2;
	}

	public void setStringValue2(String stringValue2) {
		this.stringValue2 = stringValue2;
	}


	/**
	 * Parameter row whose main value is the given number (for example the ID or number of the
	 * document to print), for the first copy.
	 */
	public ReportParam(long numberValue) {
		// Boxes the value and delegates, so all number constructors share one path that sets
		// numberValue.
		this(Long.valueOf(numberValue));
	}

	/**
	 * Accepts null, which leaves the main value unset, just as the no-argument constructor does.
	 */
	public ReportParam(Long numberValue) {
		super();
		this.numberValue = numberValue;
	}

	/**
	 * Parameter row for the given copy of the document with the given number.
	 */
	public ReportParam(long numberValue, int copyNumber) {
		// For example, new ReportParam(1234, 2) gives numberValue 1234 and copyNumber 2, with
		// every other slot at its default.
		this(Long.valueOf(numberValue));
		this.copyNumber = copyNumber;
	}

	/**
	 * Parameter row for the given copy of the document with the given number, with a text value
	 * (for example the language code of the report).
	 */
	public ReportParam(long numberValue, int copyNumber, String stringValue) {
		// Reuses the two-argument chain, so new ReportParam(1234, 2, "EN") also sets stringValue
		// to "EN".
		this(numberValue, copyNumber);
		this.stringValue = stringValue;
	}

}
