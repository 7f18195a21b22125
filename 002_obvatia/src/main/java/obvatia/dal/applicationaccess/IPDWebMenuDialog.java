/*
 * Child-object persistence contract for WebMenuDialog. It adds a bulk sequence update over an
 * untyped id list, and a call that sets dialogs inactive and returns an int.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDWebMenuDialog extends IPDPOChild<WebMenuDialog> {
    /**
     * Declares the broad Exception, while the other method here uses ServerArchipelException.
     */
    void updateAllWebMenuDialogsSequences(ArrayList wmdIDs) throws Exception;

    int setInactiveWebMenuDialogs() throws ServerArchipelException;
}
