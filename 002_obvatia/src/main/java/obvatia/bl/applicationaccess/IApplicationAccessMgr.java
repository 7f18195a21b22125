package obvatia.bl.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

/**
 * Application access services the client calls directly: registration of the dialogs a user opens
 * and closes.
 */
public interface IApplicationAccessMgr {

	/**
	 * Logs that the user opened (register true) or closed (register false) the dialog formName on
	 * the given plant and workstation.
	 */
	public boolean registerFormName(long currentSysUserID, boolean register, String formName, long plantID, long workstationID)
			throws ServerArchipelException;
}
