/*
 * Handles flex-field removal web-service requests. processFlexField accepts only delete
 * transactions, runs processRemoveMode, commits on success and rolls back on any exception, then
 * passes the outcome to setWebServiceLogAndMessageResponse. processRemoveMode checks the dialog
 * and each flex field group, then deletes either the listed flex fields with their template lines
 * or the whole group template together with all its characteristics.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessRemoveFlexField;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.removeflexfieldrequest.RemoveFlexFieldRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSRemoveFlexField extends InterfaceBOSGenericFlexField {

    /**
     * Removes the requested flex fields or flex field groups (delete transactions only).
     */
    @AbsTransactional(doCommit = true)
    public String processFlexField(Session session, Object objType, ABSServiceHeader header)
            throws ServerArchipelException, ABSWebServiceException {
        initializeWebServiceForUsage(hasFLEXFIELDS, "FLEXFIELDS");
        logger.debug(objType);
        // response is not assigned in the try block; when createWebServiceLog is set, the finally
        // block fills it with the XML from ProcessRemoveFlexField.convertToXML(null).
        String response = "", returnCode ="OK", errorCode = null, errorMessageDetailed = null;

        try {
            // Any non-delete transaction type fails with ABS006 and is rolled back like every
            // other error.
            if (!isDeleteModeOnly(header)) {
                throw new ABSWebServiceException("ABS006","Transaction " + header.getTransactionType() + " not allowed!");
            } else {
                RemoveFlexFieldRequest flexFieldType = (RemoveFlexFieldRequest) objType;
                processRemoveMode(header, flexFieldType);
                Transaction.commit();
            }
        } catch (ABSWebServiceException wex) {
            Transaction.rollback();
            errorCode = wex.getMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        } catch (Exception ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: " + ex.getMessage();
            returnCode = "ERROR";
        } finally {
            // The finally block runs on success and on failure alike, and a failure while
            // recording the outcome is only logged, not thrown.
            if (createWebServiceLog && (response == null || response.equals(""))) {
                try {
                    response = ProcessRemoveFlexField.convertToXML(null);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex,"");
                }
            }
            try {
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
        }
        return response;
    }

    /**
     * Groups are handled in request order. The first unknown group (FLX011) or unknown field
     * (FLX010) throws, and deletions made before it are left for the caller's rollback.
     */
    public void processRemoveMode(ABSServiceHeader header, RemoveFlexFieldRequest flexFieldRequest) throws ABSWebServiceException, ServerArchipelException, Exception {
        Dialogs dialog = validateDialog(flexFieldRequest.getDialog());

        for (RemoveFlexFieldRequest.FlexFieldGroup flexFieldGroup : flexFieldRequest.getFlexFieldGroup()) {
            CharacteristicsTemplate characteristicsTemplate = validateCharacteristicTemplate(flexFieldGroup.getCode(), dialog.getID());
            if (characteristicsTemplate == null) {
              throw new ABSWebServiceException("FLX011");
            }

            // When fields are listed, only those characteristics are removed, and the template
            // lines that reference each one are deleted first.
            if (flexFieldGroup.isSetFlexField()) {
                for (RemoveFlexFieldRequest.FlexFieldGroup.FlexField flexField : flexFieldGroup.getFlexField()) {
                    Characteristic characteristic = validateCharacteristicOfDialog(flexField.getCode(), dialog);
                    if (characteristic == null) {
                        throw new ABSWebServiceException("FLX010");
                    }
                    // clean all lines relating to the characteristic
                    pdCharacteristicTemplateLine.deleteAllTempLinesForCharacteristicID(characteristic.getID());

                    // delete flex field
                    pdCharacteristic.remove(characteristic.getID());
                }
            } else {
                // When no fields are listed, the group's characteristics are collected before the
                // template and its lines are removed, because this lookup is keyed on the template
                // ID.
                ArrayList<Characteristic> characteristics = pdCharacteristic.selectAllCharacteristicsFromCharacteristicTemplate(characteristicsTemplate.getID());

                // delete all linked template's lines and template
                pdCharacteristicsTemplate.remove(characteristicsTemplate.getID());

                // delete all characteristics linked to these lines
                for (Characteristic c : characteristics) {
                    pdCharacteristic.remove(c.getID());
                }
            }
        }
    }
}
