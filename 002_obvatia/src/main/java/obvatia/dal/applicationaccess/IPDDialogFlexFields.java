/*
 * Declares child persistence for DialogFlexFields via IPDPOChild. It adds a load by parent ID and
 * language code, a removal by dialog and flex field type, and a single load that also takes a
 * plant ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDDialogFlexFields extends IPDPOChild<DialogFlexFields> {

     ArrayList<DialogFlexFields> loadAll(long parentId, String languageCode) throws ServerArchipelException;
     
     void removeAllDialogFlexFields(long dialogId, long flexFieldTypeId) throws ServerArchipelException;
     
     DialogFlexFields loadDialogFlexField(long dialogId, long flexFieldId,long plantId) throws ServerArchipelException;
    
}
