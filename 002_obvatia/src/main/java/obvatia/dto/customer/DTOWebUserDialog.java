/*
 * Carries one web user dialog entry: the dialog and its code, two factory descriptions, two menu
 * groups, an active flag, two Language values, a system user ID, a timestamp and the menu dialog
 * ID. The static createDTOWebUserDialog builds a light instance from a loaded WebUserDialog that
 * fills only id, webMenuDialogID, systemUserID and timestamp. Every other field stays null or
 * false until its setter is called.
 */
package obvatia.dto.customer;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.Language;

/**
 * Web user dialog data (transfer object).
 */
public class DTOWebUserDialog implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private String dialog;
	private String dialogCode;
	private String dialogFactoryDescription;
	private String factoryDescription;
	private String menuGroup;
	private String menuGroup2;
	private long systemUserID;
	private Timestamp timestamp;
	private long webMenuDialogID;
	/**
	 * Held by reference, so serializing the bean throws NotSerializableException unless Language
	 * is serializable or the field is null.
	 */
	private Language webUserLanguage;
	private Language webUserPlantLanguage;
	private long id;

	public DTOWebUserDialog() {
	}

	/**
	 * Sets only id; the other fields keep their defaults.
	 */
	public DTOWebUserDialog(long id) {
		this.id = id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDialog() {
		return dialog;
	}

	public void setDialog(String dialog) {
		this.dialog = dialog;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public String getDialogFactoryDescription() {
		return dialogFactoryDescription;
	}

	public void setDialogFactoryDescription(String dialogFactoryDescription) {
		this.dialogFactoryDescription = dialogFactoryDescription;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getMenuGroup() {
		return menuGroup;
	}

	public void setMenuGroup(String menuGroup) {
		this.menuGroup = menuGroup;
	}

	public String getMenuGroup2() {
		return menuGroup2;
	}

	public void setMenuGroup2(String menuGroup2) {
		this.menuGroup2 = menuGroup2;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public long getWebMenuDialogID() {
		return webMenuDialogID;
	}

	public void setWebMenuDialogID(long webMenuDialogID) {
		this.webMenuDialogID = webMenuDialogID;
	}

	public Language getWebUserLanguage() {
		return webUserLanguage;
	}

	public void setWebUserLanguage(Language webUserLanguage) {
		this.webUserLanguage = webUserLanguage;
	}

	public Language getWebUserPlantLanguage() {
		return webUserPlantLanguage;
	}

	public void setWebUserPlantLanguage(Language webUserPlantLanguage) {
		this.webUserPlantLanguage = webUserPlantLanguage;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * @param webUserDialog a loaded web user dialog
	 * @return the DTO with ID, menu dialog ID, user and timestamp of the dialog
	 */
	public static DTOWebUserDialog createDTOWebUserDialog(WebUserDialog webUserDialog) {
		// The new bean takes the id of the loaded dialog, so it maps back to that dialog.
		DTOWebUserDialog dto = new DTOWebUserDialog(webUserDialog.getID());
		// A missing web menu dialog is stored as -1 rather than the default 0, so "no link" can be
		// told apart from "never set"; for example, a dialog with no menu dialog gives
		// webMenuDialogID -1.
		dto.setWebMenuDialogID(webUserDialog.getWebMenuDialog() != null ? webUserDialog.getWebMenuDialog().getID() : -1L);
		dto.setSystemUserID(webUserDialog.getSystemUserID());
		dto.setTimestamp(webUserDialog.getTimestamp());
		return dto;
	}
}
