/*
 * Handles one web-service request that creates, changes, creates-or-changes, deactivates or reads
 * a single system user profile, picked by the mode flags in the service header.
 * processSystemUserDetail looks the profile up by user name, passes it to one mode method,
 * commits, and then records the result through setWebServiceLogAndMessageResponse. On any
 * exception it rolls back and reports ERROR instead. The add and modify paths share the determine
 * methods, which copy permission flags from the request and, when a flag is switched on while its
 * module is unavailable, append the field name to instance fields that turn an otherwise
 * successful result into WARNING.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessDistrict;
import obvatia.bl.webservice.process.ProcessSystemUserDetail;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, so the two
 * warning fields below start empty per instance; the shown code only ever sets them, never resets
 * them.
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSSystemUserDetail extends InterfaceBOSGenericUserMaintenance {

    /**
     * Set to true by any determine method that stores a flag the installation cannot back up; read
     * once in processSystemUserDetail after the mode method has run.
     */
    boolean needsWarningMessage = false;
    /**
     * Comma-separated names of the flagged request fields, in the order the determine methods ran,
     * e.g. "CreditCardAuthorized, WeightOverride".
     */
    String warningMessageFields = "";

    /**
     * constructor.
     */
    public InterfaceBOSSystemUserDetail() {
        super();
    }

    @AbsTransactional(doCommit = true)
    public String processSystemUserDetail(final Session session,
            final Object objType,
            final ABSServiceHeader header)
            throws ServerArchipelException, ABSWebServiceException {

        // Logs the raw request object at debug level before any validation, so failing requests
        // can still be inspected.
        logger.debug(objType);

        // Stays empty if no mode flag is set or an exception occurs; the finally block may then
        // replace it.
        String response = "";
        String returnCode = "OK";
        String errorCode = null;
        String errorMessage = null;
        String errorMessageDetailed = null;

        try {
            // Each flag is derived from the header separately; if several are true, only the first
            // in the order add, update, create-or-update, remove, retrieve is acted on.
            boolean retrieveOnlyMode = isRetrieveModeOnly(header);
            boolean addOnlyMode = isAddModeOnly(header);
            boolean updateOnlyMode = isUpdateModeOnly(header);
            boolean createOrUpdateOnlyMode = isCreateOrUpdateModeOnly(header);
            boolean removeOnlyMode = isDeleteModeOnly(header);

            // A request of any other type throws ClassCastException here, which the generic catch
            // turns into an ERROR response.
            SystemUserDetailRequest systemUserDetailType = (SystemUserDetailRequest) objType;

            // get systemUserObject
            SysUserProfile sysUser = validateSystemUser(systemUserDetailType.getUserName());

            // Processing in function of the command header
            if (addOnlyMode) {
                processAddMode(systemUserDetailType, sysUser);
                // Write modes return the converter's output for null rather than the changed
                // profile; only retrieve mode returns profile data.
                response = ProcessSystemUserDetail.convertToXML(null);
            } else if (updateOnlyMode) {
                processModifyMode(systemUserDetailType, sysUser);
                response = ProcessSystemUserDetail.convertToXML(null);
            } else if (createOrUpdateOnlyMode) {
                processCreateOrUpdateMode(systemUserDetailType, sysUser);
                response = ProcessSystemUserDetail.convertToXML(null);
            } else if (removeOnlyMode) {
                processRemoveMode(systemUserDetailType, sysUser);
                response = ProcessSystemUserDetail.convertToXML(null);
            } else if (retrieveOnlyMode) {
                // With no mode flag set, nothing is changed or read, response stays empty, and the
                // transaction is still committed.
                response = ProcessSystemUserDetail.convertToXML(processRetrieveMode(systemUserDetailType, sysUser));
            }

            // Only reached when the mode method did not throw, so warnings are reported only for
            // changes that will be committed. With two flagged fields the detail becomes " Please
            // check field(s): ContactMgrFullRights, PasswordExpires"; errorMessageDetailed is
            // still null at this point, so the leading text is "".
            if (needsWarningMessage) {
                errorCode = "SYSW001";
                returnCode = "WARNING";
                errorMessageDetailed = (errorMessageDetailed != null ? errorMessageDetailed : "")
                        + " Please check field(s): " + warningMessageFields;
            }

            // Commits inside the try, so a failing commit is caught below and rolled back like any
            // other error.
            Transaction.commit();
        } catch (ABSWebServiceException wex) {
            Transaction.rollback();
            // The exception's message is the short code passed to its constructor, for example
            // "ABS002" when modify, remove or retrieve is asked for a user with no stored ID.
            errorCode = wex.getMessage();
            errorMessage = wex.getDetailedErrorMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        } catch (Exception ex) {
            Transaction.rollback();
            // Unexpected failures are logged here, and their message is also passed back to the
            // caller in the detail text.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: " + ex.getMessage();
            returnCode = "ERROR";
        } finally {
            // When web-service logging is on and there is no response (error path or no mode), a
            // converter result for null is used so the log and the caller get content rather than
            // an empty string.
            if (createWebServiceLog && (response == null || response.equals(""))) {
                try {
                    response = ProcessDistrict.convertToXML(null);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            }

            // set apiLog and response message code
            try {
                // Runs on every path; its own failures are only logged, so they cannot replace the
                // result or the exception outcome already computed.
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

        return response;
    }

    /**
     * Builds a new profile from the request: user group and language are required, every other
     * field falls back to a default (full name to user name, active true, remark empty, flags
     * false, weight override 0).
     */
    public void processAddMode(final obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType,
            final SysUserProfile sysUser)
            throws ABSWebServiceException, ServerArchipelException, Exception {

        // check if SystemtUserObject needs to be created
        if (sysUser.getID() > 0) {
            throw new ABSWebServiceException("ABS001");
        }

        // check UserGroupCode
        if (systemUserDetailType.isSetUserGroupName()) {
            // Must be set before the determine calls and the plant check below, because they read
            // sysUser.getUserGroup().
            sysUser.setUserGroup(validateUserGroupForSystemUser(systemUserDetailType.getUserGroupName()));
        } else {
            // Missing group and missing language both give the same ABS007 code.
            throw new ABSWebServiceException("ABS007");
        }

        // check languageCode
        if (systemUserDetailType.isSetLanguageCode()) {
            sysUser.setLanguage(validateLanguageForSystemUser(systemUserDetailType.getLanguageCode()));
        } else {
            throw new ABSWebServiceException("ABS007");
        }

        sysUser.setName(systemUserDetailType.getUserName());
        sysUser.setFullName(systemUserDetailType.isSetFullName() ? systemUserDetailType.getFullName() : systemUserDetailType.getUserName());
        sysUser.setActive(systemUserDetailType.isSetActive() ? systemUserDetailType.isActive() : true);
        sysUser.setRemark(systemUserDetailType.isSetRemark() ? systemUserDetailType.getRemark() : "");
        if (systemUserDetailType.isSetContactMgrFullRights()) {
            determineContactMgrFullRights(systemUserDetailType, sysUser);
        } else {
            sysUser.setContactManagerFullRights(false);
        }
        if (systemUserDetailType.isSetCreditCardAuthorized()) {
            determineCreditCardAuthorized(systemUserDetailType, sysUser);
        } else {
            sysUser.setCreditCardAuthorised(false);
        }
        if (systemUserDetailType.isSetShowContactAtLogin()) {
            determineShowContactAtLogin(systemUserDetailType, sysUser);
        } else {
            sysUser.setShowContactAtLogin(false);
        }
        if (systemUserDetailType.isSetPasswordExpires()) {
            determinePasswordExpires(systemUserDetailType, sysUser);
        } else {
            // Falls back to the default expiration inherited from the superclass, narrowed to
            // short.
            sysUser.setPasswordExpires((short) ssDefPasswordExpiration);
        }
        sysUser.setChangePasswordNexLogin(systemUserDetailType.isSetChangePasswordNextLogin() ? systemUserDetailType.isChangePasswordNextLogin() : false);
        if (systemUserDetailType.isSetMayChangeDeliveryWorkOrder()) {
            determineMayChangeDeliveryWorkOrder(systemUserDetailType, sysUser);
        } else {
            sysUser.setMayChangeDeliveryWO(false);
        }
        if (systemUserDetailType.isSetMayChangeDeliverySalesNote()) {
            determineMayChangeDeliverySalesNote(systemUserDetailType, sysUser);
        } else {
            sysUser.setMayChangeDeliverySN(false);
        }
        if (systemUserDetailType.isSetMayChangeStockroomForWorkOrder()) {
            determineMayChangeStockroomForWorkOrder(systemUserDetailType, sysUser);
        } else {
            sysUser.setMayChangeStockroomForWO(false);
        }
        if (systemUserDetailType.isSetMayChangeStockroomForMountingOrder()) {
            determineMayChangeStockroomForMountingOrder(systemUserDetailType, sysUser);
        } else {
            sysUser.setMayChangeStockroomForMO(false);
        }
        sysUser.setMayChangePriorityForWO(systemUserDetailType.isSetMayChangePriorityForWorkOrder() ? systemUserDetailType.isMayChangePriorityForWorkOrder() : false);
        sysUser.setMayUndoStockReception(systemUserDetailType.isSetMayUndoStockReception() ? systemUserDetailType.isMayUndoStockReception() : false);
        if (systemUserDetailType.isSetWeightOverride()) {
            determineWeightOverride(systemUserDetailType, sysUser);
        } else {
            sysUser.setWeightOverride(0);
        }

        // The plant is resolved by code within the user's group, then the employee by number
        // within that plant; either validator failing aborts the create.
        if (systemUserDetailType.isSetEmployee()) {
            Plant plant = validatePlantForSystemUser(sysUser.getUserGroup().getID(), systemUserDetailType.getEmployee().getValue().getPlantCode());
            Employee employee = validateEmployeeForSystemUser(systemUserDetailType.getEmployee().getValue().getEmployeeNumber(), plant.getID());
            sysUser.setEmployee(employee);
        } else {
            sysUser.setEmployee(null);
        }

        // create inserts the profile; modify and remove use store on an existing one.
        pdSysUserProfile.create(sysUser);
    }

    /**
     * Applies only the fields present in the request; anything not set keeps its stored value, and
     * the user name is never changed here.
     */
    public void processModifyMode(final obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType,
            final SysUserProfile sysUser)
            throws ABSWebServiceException, ServerArchipelException, Exception {

        // No stored ID means there is no user to change, so ABS002 is thrown before anything is
        // modified.
        if (sysUser.getID() <= 0) {
            throw new ABSWebServiceException("ABS002");
        }
        if (systemUserDetailType.isSetUserGroupName()) {
            // A new group replaces the stored one before the contact-manager checks and the plant
            // check, so those are judged against the new group.
            sysUser.setUserGroup(validateUserGroupForSystemUser(systemUserDetailType.getUserGroupName()));
        }
        if (systemUserDetailType.isSetLanguageCode()) {
            sysUser.setLanguage(validateLanguageForSystemUser(systemUserDetailType.getLanguageCode()));
        }
        if (systemUserDetailType.isSetFullName()) {
            sysUser.setFullName(systemUserDetailType.getFullName());
        }
        if (systemUserDetailType.isSetActive()) {
            sysUser.setActive(systemUserDetailType.isActive());
        }
        if (systemUserDetailType.isSetRemark()) {
            sysUser.setRemark(systemUserDetailType.getRemark());
        }
        if (systemUserDetailType.isSetContactMgrFullRights()) {
            determineContactMgrFullRights(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetCreditCardAuthorized()) {
            determineCreditCardAuthorized(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetShowContactAtLogin()) {
            determineShowContactAtLogin(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetPasswordExpires()) {
            determinePasswordExpires(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetChangePasswordNextLogin()) {
            sysUser.setChangePasswordNexLogin(systemUserDetailType.isChangePasswordNextLogin());
        }
        if (systemUserDetailType.isSetMayChangeDeliveryWorkOrder()) {
            determineMayChangeDeliveryWorkOrder(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetMayChangeDeliverySalesNote()) {
            determineMayChangeDeliverySalesNote(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetMayChangeStockroomForWorkOrder()) {
            determineMayChangeStockroomForWorkOrder(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetMayChangeStockroomForMountingOrder()) {
            determineMayChangeStockroomForMountingOrder(systemUserDetailType, sysUser);
        }
        if (systemUserDetailType.isSetMayChangePriorityForWorkOrder()) {
            sysUser.setMayChangePriorityForWO(systemUserDetailType.isMayChangePriorityForWorkOrder());
        }

        if (systemUserDetailType.isSetMayUndoStockReception()) {
            sysUser.setMayUndoStockReception(systemUserDetailType.isMayUndoStockReception());
        }
        if (systemUserDetailType.isSetWeightOverride()) {
            determineWeightOverride(systemUserDetailType, sysUser);
        }

        // There is no else branch, so a modify request cannot clear an existing employee link;
        // leaving the employee out keeps the current one.
        if (systemUserDetailType.isSetEmployee()) {
            Plant plant = validatePlantForSystemUser(sysUser.getUserGroup().getID(), systemUserDetailType.getEmployee().getValue().getPlantCode());
            Employee employee = validateEmployeeForSystemUser(systemUserDetailType.getEmployee().getValue().getEmployeeNumber(), plant.getID());
            sysUser.setEmployee(employee);
        }

        pdSysUserProfile.store(sysUser);
    }

    public void processCreateOrUpdateMode(final obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType,
            final SysUserProfile sysUser)
            throws ABSWebServiceException, ServerArchipelException, Exception {
        // Choosing the mode by ID means neither the ABS001 nor the ABS002 existence check can fire
        // through this path.
        if (sysUser.getID() > 0) {
            processModifyMode(systemUserDetailType, sysUser);
        } else {
            processAddMode(systemUserDetailType, sysUser);
        }

    }

    /**
     * Removal is a soft delete: the record is kept and only marked inactive, so it can still be
     * retrieved afterwards.
     */
    public void processRemoveMode(final obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType,
            final SysUserProfile systemUser)
            throws ABSWebServiceException, ServerArchipelException, Exception {
        // Only existing users can be deactivated; unknown names give ABS002.
        if (systemUser.getID() <= 0) {
            throw new ABSWebServiceException("ABS002");
        }

        systemUser.setActive(false);
        pdSysUserProfile.store(systemUser);
    }

    /**
     * Returns the looked-up profile unchanged for conversion to the response; the request carries
     * no filter beyond the user name.
     */
    public SysUserProfile processRetrieveMode(final obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType,
            final SysUserProfile systemUser)
            throws ABSWebServiceException, ServerArchipelException, Exception {
        if (systemUser.getID() <= 0) {
            throw new ABSWebServiceException("ABS002");
        }
        return systemUser;

    }

    /**
     * In all three branches the stored value equals the requested one; the branches differ only in
     * whether a warning is recorded. Contact manager counts as unavailable when the module is
     * missing or the user's group has it inactive.
     */
    public void determineContactMgrFullRights(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        // Check if needs to check hasModuleXXX property or just setThe value
        if (systemUserDetailType.isContactMgrFullRights() && (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
            sysUser.setContactManagerFullRights(systemUserDetailType.isContactMgrFullRights());
            needsWarningMessage = true;
            // The first name is appended bare and later ones with a leading comma, giving
            // "ContactMgrFullRights" or "CreditCardAuthorized, ContactMgrFullRights".
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "ContactMgrFullRights" : ", ContactMgrFullRights");
        } else if (!systemUserDetailType.isContactMgrFullRights() && (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
            sysUser.setContactManagerFullRights(false);
        } else {
            sysUser.setContactManagerFullRights(systemUserDetailType.isContactMgrFullRights());
        }
    }

    /**
     * Same pattern as the contact-manager flag, but availability depends only on the credit card
     * interface module.
     */
    public void determineCreditCardAuthorized(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isCreditCardAuthorized() && !hasModuleCreditCardInterface) {
            sysUser.setCreditCardAuthorised(systemUserDetailType.isCreditCardAuthorized());
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "CreditCardAuthorized" : ", CreditCardAuthorized");

        } else if (!systemUserDetailType.isCreditCardAuthorized() && !hasModuleCreditCardInterface) {
            sysUser.setCreditCardAuthorised(false);
        } else {
            sysUser.setCreditCardAuthorised(systemUserDetailType.isCreditCardAuthorized());
        }
    }

    /**
     * Uses the same availability test as ContactMgrFullRights, so it depends on the group assigned
     * earlier in the mode method.
     */
    public void determineShowContactAtLogin(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isShowContactAtLogin() && (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
            sysUser.setShowContactAtLogin(systemUserDetailType.isShowContactAtLogin());
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "ShowContactAtLogin" : ", ShowContactAtLogin");

        } else if (!systemUserDetailType.isShowContactAtLogin() && (!hasModuleContactManager || !sysUser.getUserGroup().isContactManagerActive())) {
            sysUser.setShowContactAtLogin(false);
        } else {
            sysUser.setShowContactAtLogin(systemUserDetailType.isShowContactAtLogin());
        }
    }

    /**
     * The requested value is always stored; a warning is added only when the default-expiration
     * setting is on and the request differs from it, e.g. default 90 and request 30 stores 30 with
     * a warning.
     */
    public void determinePasswordExpires(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (isSSDefPasswordExpirationUsedAsDef && ssDefPasswordExpiration != systemUserDetailType.getPasswordExpires()) {
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "PasswordExpires" : ", PasswordExpires");

        }
        // The cast to short keeps only the low 16 bits, so a request of 40000 is stored as -25536.
        sysUser.setPasswordExpires((short) (systemUserDetailType.getPasswordExpires()));
    }

    /**
     * Availability depends only on the central stock module; the stored value always matches the
     * request.
     */
    public void determineMayChangeDeliveryWorkOrder(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isMayChangeDeliveryWorkOrder() && !hasModuleCentralStock) {
            sysUser.setMayChangeDeliveryWO(systemUserDetailType.isMayChangeDeliveryWorkOrder());
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "MayChangeDeliveryWorkOrder" : ", MayChangeDeliveryWorkOrder");

        } else if (!systemUserDetailType.isMayChangeDeliveryWorkOrder() && !hasModuleCentralStock) {
            sysUser.setMayChangeDeliveryWO(false);
        } else {
            sysUser.setMayChangeDeliveryWO(systemUserDetailType.isMayChangeDeliveryWorkOrder());
        }
    }

    /**
     * Same rule as the delivery work order flag, keyed on the central stock module.
     */
    public void determineMayChangeDeliverySalesNote(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isMayChangeDeliverySalesNote() && !hasModuleCentralStock) {
            sysUser.setMayChangeDeliverySN(systemUserDetailType.isMayChangeDeliverySalesNote());
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "MayChangeDeliverySalesNote" : ", MayChangeDeliverySalesNote");

        } else if (!systemUserDetailType.isMayChangeDeliverySalesNote() && !hasModuleCentralStock) {
            sysUser.setMayChangeDeliverySN(false);
        } else {
            sysUser.setMayChangeDeliverySN(systemUserDetailType.isMayChangeDeliverySalesNote());
        }
    }

    /**
     * Same rule again, keyed on the central stock module alone.
     */
    public void determineMayChangeStockroomForWorkOrder(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isMayChangeStockroomForWorkOrder() && !hasModuleCentralStock) {
            sysUser.setMayChangeStockroomForWO(systemUserDetailType.isMayChangeStockroomForWorkOrder());
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "MayChangeStockroomForWorkOrder" : ", MayChangeStockroomForWorkOrder");

        } else if (!systemUserDetailType.isMayChangeStockroomForWorkOrder() && !hasModuleCentralStock) {
            sysUser.setMayChangeStockroomForWO(false);
        } else {
            sysUser.setMayChangeStockroomForWO(systemUserDetailType.isMayChangeStockroomForWorkOrder());
        }
    }

    /**
     * Requires both the central stock and the washroom modules; if either is missing, a true
     * request still gets stored but is flagged.
     */
    public void determineMayChangeStockroomForMountingOrder(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isMayChangeStockroomForMountingOrder() && (!hasModuleCentralStock || !hasModuleWashroom)) {
            sysUser.setMayChangeStockroomForMO(systemUserDetailType.isMayChangeStockroomForMountingOrder());
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "MayChangeStockroomForMountingOrder" : ", MayChangeStockroomForMountingOrder");

        } else if (!systemUserDetailType.isMayChangeStockroomForMountingOrder() && (!hasModuleCentralStock || !hasModuleWashroom)) {
            sysUser.setMayChangeStockroomForMO(false);
        } else {
            sysUser.setMayChangeStockroomForMO(systemUserDetailType.isMayChangeStockroomForMountingOrder());
        }
    }

    /**
     * The boolean request is stored as 1 or 0; a true request without the container shipping scan
     * module is stored as 1 and flagged.
     */
    public void determineWeightOverride(obvatia.webservice.generated.xmlbindings.systemuserdetailrequest.SystemUserDetailRequest systemUserDetailType, SysUserProfile sysUser) {
        if (systemUserDetailType.isWeightOverride() && !hasModuleContainerShippingScan) {
            sysUser.setWeightOverride(systemUserDetailType.isWeightOverride() ? 1 : 0);
            needsWarningMessage = true;
            warningMessageFields = warningMessageFields + (warningMessageFields.equals("") ? "WeightOverride" : ", WeightOverride");

        } else if (!systemUserDetailType.isWeightOverride() && !hasModuleContainerShippingScan) {
            sysUser.setWeightOverride(0);
        } else {
            sysUser.setWeightOverride(systemUserDetailType.isWeightOverride() ? 1 : 0);
        }
    }
}
