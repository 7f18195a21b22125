/*
 * Persistence contract for EmailSetting that adds one existence check.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the email setting records.
 */
public interface IPDEmailSetting extends IPersistenceDelegate<EmailSetting> {

	/**
	 * Answers with a boolean for a plant ID and an int document type, without returning the
	 * setting.
	 */
	public boolean existEmailSettingForDocType(long plantID, int docType) throws ServerArchipelException;

}
