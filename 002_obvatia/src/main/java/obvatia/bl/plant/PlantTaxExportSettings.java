package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * Settings of a plant for the export of invoices to the tax authority web service.
 */
public class PlantTaxExportSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String plantCode;
	/** base address of the web service */
	private String environment;
	/**
	 * This holds the last number used. getRequestID raises it before building each ID.
	 */
	private long requestSequenceNR;
	/** technical user of the tax web service */
	private String login;
	private String password;
	/** tax number of the supplier (the plant's company) */
	private String taxNumber;
	/** key used to sign the requests */
	private String signKey;
	/** key used to decode the exchange token */
	private String exchangeKey;

	public PlantTaxExportSettings() {
		super();
	}

	public PlantTaxExportSettings(long id) {
		super(id);
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public long getRequestSequenceNR() {
		return requestSequenceNR;
	}

	public void setRequestSequenceNR(long requestSequenceNR) {
		this.requestSequenceNR = requestSequenceNR;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public void setTaxNumber(String taxNumber) {
		this.taxNumber = taxNumber;
	}

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

	public String getExchangeKey() {
		return exchangeKey;
	}

	public void setExchangeKey(String exchangeKey) {
		this.exchangeKey = exchangeKey;
	}

	/**
	 * Returns a new request identifier: the next request sequence number prefixed with the plant
	 * code. Only letters, digits and underscores are kept and the result is at most 30 characters,
	 * as the tax web service requires. The increased sequence number is stored by the caller.
	 */
	public String getRequestID() {
		// The counter is raised before use, so after the call this field equals the number in the
		// returned ID. Each call uses up a number, even if the ID is never sent.
		requestSequenceNR++;
		// A null plant code gives an empty prefix, so the ID starts with "_".
		String prefix = plantCode == null ? "" : plantCode.replaceAll("[^A-Za-z0-9_]", "");
		String number = String.valueOf(requestSequenceNR);
		// For example, plant code "P-01" and a sequence of 41 give "P01_42".
		String id = prefix + "_" + number;
		if (id.length() > 30) {
			// The first characters are dropped and the end is kept. A long has at most 19 digits,
			// so "_" plus the number fits in 30 and the number is never cut.
			id = id.substring(id.length() - 30);
		}
		return id;
	}
}
