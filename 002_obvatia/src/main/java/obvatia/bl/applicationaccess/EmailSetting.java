package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * The e-mail settings of a plant for one kind of document: sender, recipients, subject, body and
 * delay.
 */
public class EmailSetting extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String body;
	/**
	 * The delay is a plain int, and it is 0 when never set.
	 */
	private int delay;
	private int documentType;
	private String fromAccount;
	private Plant plant;
	private String subject;
	private String toAccount;
	private String toBCC;
	private String toCC;

	public EmailSetting() {
		super();
	}

	public EmailSetting(long id) {
		super(id);
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public String getFromAccount() {
		return fromAccount;
	}

	public void setFromAccount(String fromAccount) {
		this.fromAccount = fromAccount;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getToAccount() {
		return toAccount;
	}

	public void setToAccount(String toAccount) {
		this.toAccount = toAccount;
	}

	public String getToBCC() {
		return toBCC;
	}

	public void setToBCC(String toBCC) {
		this.toBCC = toBCC;
	}

	public String getToCC() {
		return toCC;
	}

	public void setToCC(String toCC) {
		this.toCC = toCC;
	}


	/**
	 * Placeholder in the body text that is replaced by the password.
	 */
	public static final String PASSWORD_PLACEHOLDER = "<PASSWORD>";

	/**
	 * Body of a password mail: the configured body with the placeholder replaced by the password,
	 * or the password appended on a new line when the body has no placeholder.
	 */
	public String getBodyForPassword(String password) {
		// A null password counts as empty, so the text "null" never reaches the mail.
		String pwd = password == null ? "" : password;
		// A null or empty body gives the password alone, with no line separator.
		if (body == null || body.isEmpty()) {
			return pwd;
		}
		if (body.contains(PASSWORD_PLACEHOLDER)) {
			// Every placeholder is replaced. For example, body "Login: <PASSWORD> / <PASSWORD>"
			// with password "abc" gives "Login: abc / abc".
			return body.replace(PASSWORD_PLACEHOLDER, pwd);
		}
		// Uses the platform separator. For example, body "Hello" with password "abc" gives
		// "Hello\nabc" on Linux and "Hello\r\nabc" on Windows.
		return body + System.lineSeparator() + pwd;
	}

}
