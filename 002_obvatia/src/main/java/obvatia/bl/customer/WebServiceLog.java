/*
 * Records one web service call: its code, function, request time, return code and message, plus
 * the application, customer, web user and transaction type as plain strings rather than linked
 * objects. Every field is a plain value with no checks, so each getter returns exactly what was
 * stored.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Web service log of the customer data, as loaded and stored by its persistence delegate.
 */
public class WebServiceLog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Kept as a mutable StringBuffer and handed out by reference, so appending to the buffer
	 * returned by getData changes the logged data without calling setData.
	 */
	private StringBuffer data;
	private String function;
	/**
	 * Null until set; nothing here fills it with the current time.
	 */
	private Timestamp requestTimestamp;
	private String returnCode;
	private String application;
	/**
	 * Customer and web user are held as text rather than as Customer or WEBUser objects, so no
	 * lookup is needed to fill them.
	 */
	private String customer;
	private String message;
	private String messageID;
	private String transactionType;
	private String webUser;

	public WebServiceLog() {
		super();
	}

	public WebServiceLog(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public StringBuffer getData() {
		return data;
	}

	public void setData(StringBuffer data) {
		this.data = data;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public Timestamp getRequestTimestamp() {
		return requestTimestamp;
	}

	public void setRequestTimestamp(Timestamp requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getWebUser() {
		return webUser;
	}

	public void setWebUser(String webUser) {
		this.webUser = webUser;
	}
}
