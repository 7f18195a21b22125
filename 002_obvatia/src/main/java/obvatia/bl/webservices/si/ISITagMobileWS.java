package obvatia.bl.webservices.si;

import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIWebUserDTO;

/**
 * Services of the mobile app that reads the tags of residential items: login of a web user and
 * lookup of the client items of an id code.
 */
public interface ISITagMobileWS {

	/**
	 * Logs the web user in from a mobile device; the error code of the answer is "OK" on success.
	 */
	public SIWebUserDTO loginWebUserSI(String appVersion, String webUserLoginName, String webUserPassword, String deviceUID)
			throws Exception;

	/**
	 * Returns the unique residential items of the scanned id code that the web user may see.
	 */
	public SIClientItemDTO retrieveClientItem(long webUserID, String idCode, String versionNumber, String deviceUID)
			throws Exception;
}
