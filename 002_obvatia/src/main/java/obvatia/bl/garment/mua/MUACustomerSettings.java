/*
 * Holds one customer's value for one setting. Both the customer and the setting are linked by bare
 * IDs rather than by objects.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

/**
 * MUA customer settings of the garment module, with the values its persistence delegate loads and stores.
 */
public class MUACustomerSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long customerId;
	private long muaSettingsId;
	/**
	 * Kept as text exactly as given, whatever the setting's type; nothing here converts it or
	 * falls back to a default.
	 */
	private String settingValue;

	public MUACustomerSettings() {
		super();
	}

	public MUACustomerSettings(long id) {
		super(id);
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getMuaSettingsId() {
		return muaSettingsId;
	}

	public void setMuaSettingsId(long muaSettingsId) {
		this.muaSettingsId = muaSettingsId;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

}
