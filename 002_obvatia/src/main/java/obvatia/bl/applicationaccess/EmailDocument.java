/*
 * Carries one mail together with its sending state. It holds plain-string from, to, cc and bcc
 * addresses, a subject and body, a java.sql.Blob attachment, a source string, and references to
 * the customer link, plant and e-mail setting involved. The status field takes the constants
 * declared at the end of the class. Since an int field starts at 0, a newly built document already
 * counts as STATUS_READYTOSEND before setStatus is ever called.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.Plant;

import java.sql.Blob;

/**
 * An e-mail waiting to be sent or sent (EMAILDOCUMENT): addresses, subject, body, attachment and
 * status.
 */
public class EmailDocument extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a java.sql.Blob rather than a byte array, so its content is read through the Blob
	 * interface; a new document holds null here.
	 */
	private Blob attachment;
	private String bccAddress;
	private String body;
	private String ccAddress;
	private CustomerLink customerLink;
	/**
	 * The setting is referenced, not copied: fromAddress, subject and body are separate fields
	 * here and can differ from the setting's own values.
	 */
	private EmailSetting emailSetting;
	private String fromAddress;
	private Plant plant;
	private String source;
	/**
	 * Compare against STATUS_READYTOSEND (0), STATUS_SENT (1) and STATUS_ERROR (2); setStatus
	 * accepts any int.
	 */
	private int status;
	private String subject;
	private String toAddress;

	public EmailDocument() {
		super();
	}

	public EmailDocument(long id) {
		super(id);
	}

	public Blob getAttachment() {
		return attachment;
	}

	public void setAttachment(Blob attachment) {
		this.attachment = attachment;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public EmailSetting getEmailSetting() {
		return emailSetting;
	}

	public void setEmailSetting(EmailSetting emailSetting) {
		this.emailSetting = emailSetting;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}


	/** Status of a document waiting to be sent. */
	public static final int STATUS_READYTOSEND = 0;

	/** Status of a document that was sent. */
	public static final int STATUS_SENT = 1;

	/** Status of a document whose sending failed. */
	public static final int STATUS_ERROR = 2;

}
