/*
 * Declares the web user dialog operations beyond the generic delegate: lists per web user, per
 * dialog and per web menu group, an update, a load and a delete by id pair, and checks and deletes
 * tied to a whole WEBUser. All throw ServerArchipelException; results range from untyped ArrayList
 * to typed lists of WebMenuGroup and DTOWebUserPerDialog.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of the web user dialog records.
 */
public interface IPDWebUserDialog extends IPersistenceDelegate<WebUserDialog> {

	public ArrayList getAllWebDialogs(long webUserID) throws ServerArchipelException;

	public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException;

	/**
	 * Takes a menu group id, a menu dialog id and a flag that widens the change to all web users.
	 */
	public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers) throws ServerArchipelException;

	/**
	 * This lookup and the two plant methods below take the whole WEBUser object rather than an id.
	 */
	public ArrayList getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException;

	public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive) throws ServerArchipelException;

	/**
	 * Answers a List, not an ArrayList, unlike the other list queries here.
	 */
	public List<WebMenuGroup> getAllWebDialogsForDevelopemnt() throws ServerArchipelException;

	public ArrayList<WebMenuGroup> getWebMenuDialogs(long webUserID) throws ServerArchipelException;

	/**
	 * Takes a WebUserDialog and answers one, so callers use the returned object.
	 */
	public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException;

	/**
	 * Deletes by the pair of web user id and menu dialog id, not by a WebUserDialog.
	 */
	public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException;

	public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException;

	public void deleteNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException;

}
