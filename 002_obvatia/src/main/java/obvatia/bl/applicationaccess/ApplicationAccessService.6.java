package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDDialogUseLog;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDLicenseInfo;
import obvatia.dal.applicationaccess.IPDLicenseInfoEvent;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.webX.IPDSystemUserPreference;
import obvatia.dal.x.IPDSystemUserWebGridSettings;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ApplicationServerMissingFromLicense;
import obvatia.exceptions.DuplicateLicenseException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSUtil;
import obvatia.utils.LicenseUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

    public void logNoPackdeterminedelivery(Session session, String logSource, StackTraceElement threadElement, UniqueItem uniqueItem) {

        String result = null;

        String serverName = AppServer.getInstance().getApplicationServerName();
        int serverPort = AppServer.getInstance().getApplicationServerPort();
        // Placeholders for IP, port and business unit let the same format be used when there is no
        // session.
        List<Object> sessionList = new ArrayList<Object>(Arrays.asList("", 0, ""));

        if (session != null) {
            sessionList = new ArrayList<Object>(Arrays.asList(session.getIPAddress(), session.getPortClient(),
                    session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getCode() : ""));
        }

        String serverInfoFmt = "[ %s : %d ] / [ %s ]";
        String serverInfo = String.format(serverInfoFmt, sessionList.toArray());

        String contextFmt = "[ APPCONTEXT= %s : %d ] / %s";

        String context = String.format(contextFmt, serverName, serverPort, serverInfo);

        result = context + "\n";

        String userSessionIdentifFmt = "%1$d / %2$d / %3$s";

        // Without a session, this logs "0 / 0 / null". With a session, a missing workstation or
        // user shows as -1.
        String userSessionIdentif = String.format(userSessionIdentifFmt, 0, 0, null);

        if (session != null) {
            long workstationID = (session.getWorkstation() != null) ? session.getWorkstation().getID() : -1;
            long systemUserID = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1;

            userSessionIdentif = String.format(userSessionIdentifFmt, workstationID, systemUserID, session.getSessionUUID());
        }

        String userFmt = "[ USERCONTEXT= %s ]";

        result += String.format(userFmt, userSessionIdentif);
        result += "\n";

        String paramListFmt = "[ PARAMLST= %s ]";

        String paramList = String.format("%d", (uniqueItem != null ? uniqueItem.getID() : -1));

        paramList = String.format(paramListFmt, paramList);

        result += paramList;

        result += "\n";

        String stackListFmt = "[ STACKTRACE= %s ]";

        // threadElement must not be null; a null here throws before anything is logged.
        result += String.format(stackListFmt, threadElement.toString());

        result += "\n";

        AbsLog absLog = new AbsLog();
        absLog.setLogType(8);
        absLog.setLogSource(logSource);
        absLog.setPriority(2);
        // The plant is attached only when its ID is positive.
        if (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null && session.getCurrentBusinessUnit().getPlant().getID() > 0) {

            absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
        }

        absLog.setMessage(result);
        // A failed log insert is only logged, so the caller is never interrupted.
        try {
            this.genericCreate(absLog);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Unable to LOG record into ABSLOG for logNoPackdeterminedelivery()");
        }
    }

    private IPDApplicationServer pdApplicationServer;

    private IPDSystemUserPreference pdSystemUserPreference;

    private IPDSystemUserWebGridSettings pdSystemUserWebGridSettings;

    private IPDSysUserProfile pdSysUserProfile;

    private IPDLicenseInfo pdLicenseInfo;

    private IPDLicenseInfoEvent pdLicenseInfoEvent;

    private IPDDialogs pdDialogs;

    private IPDDialogUseLog pdDialogUseLog;

    public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
        
        for (SystemUserPreference sup : susDTO.getSystemUserPreferences().values()) {            
            if (sup.getValue() != null) {                
                // Every preference with a value is tied to the current user, whatever ID the DTO
                // sent. Entries with a null value are skipped, not deleted.
                sup.setSystemUserID(getSession().getSysUserProfile().getID());
                // A positive ID means the preference already exists and is updated; otherwise a
                // new one is created.
                if (sup.getID() > 0) {                    
                    pdSystemUserPreference.storeInfo(sup);                                        
                }
                else {                    
                    pdSystemUserPreference.create(sup);
                }
            }            
        }
        if (susDTO.getLanguageCode() != null) {
            pdSysUserProfile.updateLanguageFromSystemUser(susDTO.getLanguageCode());
        }
    }    
    
    public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
        SystemUserSettingsDTO susDTO = new SystemUserSettingsDTO();
        susDTO.setSystemUserPreferences(pdSystemUserPreference.getSystemUserPreferences(getSession().getSysUserProfile().getID()));
        susDTO.setLanguageCode(pdSysUserProfile.getLanguageFromSystemUser(getSession().getSysUserProfile().getName()).getCode());
        return susDTO;
    } 
    
    public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
        try {
            long systemUserID = getSession().getSysUserProfile().getID();            
            // There is at most one settings row per user and component. An existing row keeps its
            // ID and only its value is replaced.
            SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings.findGridSettingsBySystemUserAndPage(systemUserID, systemUserGridSettings.getComponent());
            
            if (existingSystemUserGridSettings != null) {
                existingSystemUserGridSettings.setValue(systemUserGridSettings.getValue());
                this.pdSystemUserWebGridSettings.store(existingSystemUserGridSettings);
            }
            else {
                systemUserGridSettings.setSystemUserID(systemUserID);                
                this.pdSystemUserWebGridSettings.create(systemUserGridSettings);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    public long storeFileLicenseIntoDatabase(byte[] license, String licenseFilename, String remark, boolean storeLicenseInfoEventIfNeeded) throws ServerArchipelException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        LicenseInfo licenseInfo = new LicenseInfo();
        int licenseFormat = LicenseUtils.getLicenseFileNameFormat(licenseFilename);
        // Format 0 is the only case that gets a timestamp inserted before the last dot. For
        // example, "License.abc" at 2024-01-02 03:04 becomes "License202401020304.abc". A name
        // with no dot makes lastIndexOf return -1 and substring throw.
        if (licenseFormat == 0) {
            // insert the current timestamp before the file extension
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(now);
            int position = licenseFilename.lastIndexOf('.');
            licenseFilename = licenseFilename.substring(0, position) + timestamp + licenseFilename.substring(position);            
        }
        licenseInfo.setLicense(license);
        licenseInfo.setLicenseFilename(licenseFilename);
        licenseInfo.setCreationTimestamp(now);
        licenseInfo.setRemark(remark);
        pdLicenseInfo.create(licenseInfo);
        if (storeLicenseInfoEventIfNeeded) {
            storeLicenseInfoEventIfNeeded(licenseInfo);
        }
        // The ID is read after create, which is expected to fill it in on licenseInfo.
        return licenseInfo.getID();
    }
    
    public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
        // -1 stands for a server that is not registered. The lookups below are then made with -1
        // and the event is stored with a null server.
        long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1;
        long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(), applicationServerID);
        // An event is written only when the license differs from the latest one recorded for this
        // server. For example, stored sequence 3 gives a new event numbered 4.
        if (pdLicenseInfoEvent.getLatestLicenseInfoID(applicationServerID) != licenseInfo.getID()) {
            ExceptionHandlerServer.addToLog("adding license " + licenseInfo.getLicenseFilename() + " to database with sequence number " + (sequenceNumber + 1) + " for application server " + applicationServerID, true);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            LicenseInfoEvent licenseInfoEvent = new LicenseInfoEvent();
            licenseInfoEvent.setLicenseInfo(licenseInfo);
            licenseInfoEvent.setApplicationServer(applicationServer);
            licenseInfoEvent.setSequenceNumber(sequenceNumber + 1);
            licenseInfoEvent.setActivationTimestamp(now);
            this.pdLicenseInfoEvent.create(licenseInfoEvent);
        }
        // This returns the sequence number read before any insert, not the one just written.
        return sequenceNumber;
    }

    public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
        DTOLicenseInfoEvent latestLicInfoKey = ServerMgr.getInstance().getLatestLicInfoKey();
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
        // This throws NullPointerException when the current server is not registered, unlike the
        // -1 fallback used elsewhere.
        return pdLicenseInfo.getLatestLicenseOnOtherApplicationServers(latestLicInfoKey.getLicenseInfoID(), latestLicInfoKey.getSequenceNumber(), applicationServer.getID());
    }
    
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = ServerMgr.getInstance().getDialogs();
            byte[] licenseContent = licenseInfo.getLicense();
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerServer.getErrorLog());
            StringBuilder licenseToRemake = new StringBuilder();
            LicInfo licInfo = ServerMgr.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs, 1, licenseToRemake);
            if (ServerMgr.getInstance().isEnvironmentCheck()) {
                ServerMgr.getInstance().checkEnvironment(licInfo);
            }
            ServerMgr.getInstance().checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);
            LicInfo latestLicInfo = ServerMgr.getInstance().getLatestLicInfo();
            if (licInfo != null) {
                // A license equal to the active one apart from its version is rejected as a
                // duplicate before anything is stored.
                if (licInfo.equalsIgnoreVersion(latestLicInfo)) {
                    throw new DuplicateLicenseException(licenseInfo.getLicenseFilename());
                }
                checkIfAppServerIsMissing(licInfo);
            }
            // When parsing filled licenseToRemake, the rewritten text is re-encoded and stored in
            // place of the uploaded bytes.
            if (licenseToRemake.length() > 0) {
                license = licenseToRemake.toString();
                licenseContent = LicenseUtils.encodeLicense(license, ExceptionHandlerServer.getErrorLog());
            }
            String licenseFileName = licenseInfo.getLicenseFilename();
            ExceptionHandlerServer.addToLog("storing license " + licenseFileName + " from file to database", true);
            // false: uploading only stores the license. An activation event is written later by
            // activateLicense.
            long licenseInfoID = this.storeFileLicenseIntoDatabase(licenseContent, licenseFileName, licenseInfo.getRemark(), false);
            licenseInfo.setID(licenseInfoID);
            // The comparison result is discarded here; getLicenseAdjustments returns it to
            // callers.
            Main.getBean(LicenseComparator.class).compareLicenses(getLatestLicense(), licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void checkLicenseFileName(LicenseInfo licenseInfo) throws InvalidLicenseException {
        int licenseFormat = LicenseUtils.getLicenseFileNameFormat(licenseInfo.getLicenseFilename());
        // Only format 2 is accepted for upload and activation. This is stricter than
        // storeFileLicenseIntoDatabase, which also handles format 0.
        if (licenseFormat != 2) {
            throw new InvalidLicenseException("License filename should have format License_<EnvironmentStage>_<EnvironmentName>_<YYYYMMDDhhmm>.<CustomerCode>!");
        }
    }

    private void checkIfAppServerIsMissing(LicInfo licInfo) throws ServerArchipelException {
        List<String> activeHardwareKeys = pdApplicationServer.getActiveApplicationServers();
        // This removes from the list returned by the data layer. Every active hardware key must
        // appear in the license, and any that are left over are reported together.
        activeHardwareKeys.removeAll(licInfo.getHardwareKeys());
        if (!activeHardwareKeys.isEmpty()) {
            throw new ApplicationServerMissingFromLicense(String.join(", ", activeHardwareKeys));
        }
    }

    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = ServerMgr.getInstance().getDialogs();
            String license = LicenseUtils.decodeLicense(licenseInfo.getLicense(), ExceptionHandlerServer.getErrorLog());
            LicInfo licInfo = ServerMgr.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs, 1);
            if (licInfo != null) {
                checkIfAppServerIsMissing(licInfo);
            }
            ServerMgr.getInstance().checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);
            ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
            long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1;
            long licenseInfoID = licenseInfo.getID();
            long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(), applicationServerID);
            // The in-memory sequence is one past the highest stored one for this license and
            // server. This is the same number storeLicenseInfoEventIfNeeded writes, as long as the
            // event is stored in the next step.
            sequenceNumber++;
            ServerMgr.getInstance().addLicense(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), licInfo);
            // This runs after ServerMgr has the license. It writes an event only when this license
            // is not already the latest for this application server, so re-activating the current
            // license adds no row.
            this.storeLicenseInfoEventIfNeeded(licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    /**
     * The method returns false for a bad file name or an unparseable license. It rethrows only
     * ServerArchipelException, after logging it.
     */
    public boolean validateLicense(byte[] licenseContent, String licenseFilename) throws ServerArchipelException {
        if (!LicenseUtils.validate(licenseFilename)) {
            return false;
        }
        try {
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerServer.getErrorLog());             
            String dialogs = ServerMgr.getInstance().getDialogs();
            StringBuilder licenseToRemake = new StringBuilder();
            // Any text written into licenseToRemake is thrown away; the parse is run only for its
            // exceptions.
            ServerMgr.parseLicenseData(licenseFilename, license, dialogs, 1, licenseToRemake);
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "The license does not have the correct format!");
            if (e instanceof ServerArchipelException) {
                throw (ServerArchipelException) e;
            }
        }
        return false;
    }
    
    public HashMap<String, String> getModulesPerPlant(Plant plant) throws ServerArchipelException {
    	
    	HashMap<String, String> modulesPerPlant = new HashMap<>();

        LicInfo licInfo = ServerMgr.getInstance().getLatestLicInfo();
        
        // findFirst().get() throws NoSuchElementException when the latest license has no plant
        // with this code. Duplicate module codes keep the last value.
        licInfo.getPlants().stream()
        .filter(plantInfo -> plantInfo.getCode().equals(plant.getCode()))
        .findFirst().get().getModuleList().forEach(module -> modulesPerPlant.put(module.getCode(), module.getValue()));

        return modulesPerPlant;
    }

    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        return pdLicenseInfo.getLatestLicense();
    }
    
    public List<LicenseInfoAdjustment> getLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) throws ServerArchipelException {
        return Main.getBean(LicenseComparator.class).compareLicenses(currentLicenseInfo, newLicenseInfo);
    }

    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
        pdApplicationServer.updateApplicationServerHardwareKey(applicationServer.getID(), hardwareKey);
    }

    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        try {
            Dialogs currentDialog = pdDialogs.getDialogForCode(formName);
            if (currentDialog == null) {
                ExceptionHandlerServer.addToLogOnly("Cannot find dialog with name " + formName);
                return false;
            }
            DialogUseLog dialogUseLog = new DialogUseLog(new Plant(plantID), new Workstation(workstationID), currentDialog);
            dialogUseLog.setSystemUserID(currentSysUserID);
            if (register) {
                openDialogUse(dialogUseLog);
            } else {
                // An unregister is passed on only when the key is already tracked in memory.
                // Otherwise the request is logged and ignored, and the method still returns true.
                if (AppServer.getInstance().getDialogUse().containsKey(dialogUseLog.toDialogUseLogKey())) {
                    closeDialogUse(dialogUseLog);
                } else {
                    ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog + " without it previously being registered");
                }
            }
            // The result is false only when the dialog code is unknown or a
            // ServerArchipelException escapes. Failures inside openDialogUse and closeDialogUse
            // are logged there and still yield true here.
            return true;
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
            return false;
        }
    }

    public void openDialogUse(DialogUseLog dialogUseLog) {
        try {
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = null;
            if (AppServer.getInstance().getDialogUse().containsKey(dialogUseLogKey)) {
                dialogUseLogValueList = AppServer.getInstance().getDialogUse().get(dialogUseLogKey);
            }
            if (dialogUseLogValueList == null) {
                dialogUseLogValueList = new LinkedList<DialogUseLogValue>();
            }
            Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
            dialogUseLog.setOpenTimestamp(currentTimestamp);
            dialogUseLog.setLoggedDate(new Date(currentTimestamp.getTime()));
            // The row is created first so its generated ID can go into the in-memory entry.
            // closeDialogUse later reloads and updates the row through that ID.
            long dialogUseLogID = pdDialogUseLog.create(dialogUseLog);
            DialogUseLogValue dialogUseLogValue = new DialogUseLogValue(dialogUseLogID, currentTimestamp);
            dialogUseLogValueList.add(dialogUseLogValue);
            // Several opens of the same dialog under the same key stack up in one list, one entry
            // per open. Each close removes exactly one of them.
            AppServer.getInstance().getDialogUse().put(dialogUseLogKey, dialogUseLogValueList);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to register the dialog use: " + ex);
        }
    }

    public void closeDialogUse(DialogUseLog dialogUseLog) {
        try {
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = AppServer.getInstance().getDialogUse().get(dialogUseLogKey);
            if ((dialogUseLogValueList == null) || (dialogUseLogValueList.isEmpty())) {
                ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog + " without it previously being registered");
            } else {
                Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
                // prefer an open entry from the same day, otherwise take the oldest one
                DialogUseLogValue dialogUseLogValue = null;
                for (DialogUseLogValue currentDialogUseLogValue : dialogUseLogValueList) {
                    if (ABSUtil.compareSQLDates(new java.util.Date(currentDialogUseLogValue.getOpenTimestamp().getTime()), new java.util.Date(currentTimestamp.getTime())) == 0) {
                        dialogUseLogValue = currentDialogUseLogValue;
                        break;
                    }
                }
                if (dialogUseLogValue == null) {
                    dialogUseLogValue = dialogUseLogValueList.get(0);
                }
                dialogUseLog.setID(dialogUseLogValue.getID());
                pdDialogUseLog.loadInfo(dialogUseLog);
                dialogUseLog.setCloseTimestamp(currentTimestamp);
                pdDialogUseLog.store(dialogUseLog);
                // The entry leaves the in-memory list only after the row is stored. If the store
                // throws, the entry stays, so a later close can retry it.
                dialogUseLogValueList.remove(dialogUseLogValue);
                // The list was changed in place, yet it is put back under the same key. An empty
                // list is kept rather than removed, so later closes for this key take the "not
                // previously registered" branch.
                AppServer.getInstance().getDialogUse().put(dialogUseLogKey, dialogUseLogValueList);
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to unregister the dialog use: " + ex);
        }
    }
}
