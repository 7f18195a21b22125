/*
 * Declares persistence for Dialogs over IPersistenceDelegate<Dialogs>, adding licensed and
 * combo-box listings, predefined-report lookups, code and description lookups, and deactivation of
 * a list of objects. Several listings return a raw ArrayList, so callers must cast the elements.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.util.ArrayList;

public interface IPDDialogs extends IPersistenceDelegate<Dialogs> {

    void setDialogsToInactive(ArrayList persistentObjectDeleteList) throws ServerArchipelException;

    ArrayList getCollectionLicensed(SelectionCriteria crit) throws ServerArchipelException;

    ArrayList getCollectionLicensedForPlant(SelectionCriteria crit, long createdFromPlantID) throws ServerArchipelException;

    ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException;

    ArrayList getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException;

    ArrayList<Dialogs> getDialogsForComboBox(SelectionCriteria crit) throws ServerArchipelException;

    ArrayList<Dialogs> getWebDialogsForComboBox(int typeOfDialog) throws ServerArchipelException;

    ArrayList getAllWebDialogsForComboBox() throws ServerArchipelException;

    /**
     * The only method here that takes a Connection, which the caller supplies.
     */
    String getDialogDescription(Connection conn, String langCode, long dialogID) throws ServerArchipelException;

    Dialogs getDialogForCode(String dialogCode) throws ServerArchipelException;

    String getDialogCode(long dialogID) throws ServerArchipelException;
    
    /**
     * The only method here that declares no checked exception; it takes a Dialogs object and
     * returns nothing.
     */
    void loadInfoFromLicense(Dialogs toDialog);
    
    String getDescriptionType() throws ServerArchipelException;
}
