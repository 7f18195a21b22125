/*
 * Carries a system user's language code and named preferences between layers as one serializable
 * object; both fields start null until set.
 */
package obvatia.dto.applicationaccess.webX;

import java.io.Serializable;
import java.util.Map;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;

/**
 * Settings of a system user for the web applications: language and preferences.
 */
public class SystemUserSettingsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String languageCode;
	/**
	 * The map is held and returned as given, not copied, so callers share it; serializing this
	 * object also serializes the map and its values.
	 */
	private Map<String,SystemUserPreference> systemUserPreferences;

	public SystemUserSettingsDTO() {
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public Map<String,SystemUserPreference> getSystemUserPreferences() {
		return systemUserPreferences;
	}

	public void setSystemUserPreferences(Map<String,SystemUserPreference> systemUserPreferences) {
		this.systemUserPreferences = systemUserPreferences;
	}
}
