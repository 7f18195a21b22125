/*
 * Declares server calls made before or outside a logged-in session. These include login checks for
 * the client, web and mobile users, reading system users and their preferences, LDAP settings,
 * wearer lookups and profiles, customer settings and images, and system settings export. The
 * interface only declares signatures, so behaviour belongs to the implementing server. Almost
 * every call can fail with ServerArchipelException.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.MUAWearerProfile;
import obvatia.bl.garment.Wearer;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server calls that need no logged-in session: user and password checks before a login (client,
 * web and mobile front ends), server settings and images.
 */
public interface IAppServerCommon {

    ArrayList<Integer> getCounterPendingContacts() throws ServerArchipelException;

    /**
     * Declares no checked exception, unlike almost every other call here.
     */
    void updateDatabaseEnvironmentSetting(String environment);

    void checkDatabaseSettingsNlsTerritory() throws ServerArchipelException;

    /**
     * Declared with the broad Exception, so callers must catch Exception rather than only the
     * server exception.
     */
    long verifyIfUserExists(String username, String password, boolean touchScreen, boolean weightOvveride) throws Exception;

    SysUserProfile checkUserPassCombination(String user, String pass) throws ServerArchipelException;

    /**
     * Extends the plain check with a retry limit and a captcha flag.
     */
    SysUserProfile checkUserPassSecured(String user, String pass, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException;

    List<Wearer> getWebWearersByEmail(String email, long customerId) throws ServerArchipelException;

    MUAWearerProfile getMUAWearerProfile(long wearerProfileId) throws ServerArchipelException;

    void updateWearerProfile(MUAWearerProfile wearerProfile) throws ServerArchipelException;

    /**
     * Overloaded by numeric user ID; the overload below looks the user up by name.
     */
    SysUserProfile checkSysUser(long userid) throws ServerArchipelException;

    SysUserProfile checkSysUser(String user) throws ServerArchipelException;

    Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException;

    /**
     * Can also fail with WebServicesException, so callers handle both exception types.
     */
    boolean checkIfCanLoginToAppServer(String systemuser, String password, String workstation)
            throws ServerArchipelException, WebServicesException;

    ArrayList<LDAPSettings> getLDAPSettings(SelectionCriteria sc) throws ServerArchipelException;

    SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException;

    boolean isLogoutWebMobileUser(UserSession userSession) throws ServerArchipelException;

    InternalImage getImage(long plantID) throws ServerArchipelException;

    /**
     * The raw Class argument selects the kind of persistent object whose image is read for the
     * given ID.
     */
    InternalImage getMyUniformAssistantImage(long id, Class poClass) throws ServerArchipelException;

    void buildDebugSystemSettingsList() throws ServerArchipelException;

    List<String> exportSystemSettings(String fileName) throws ServerArchipelException;

    HashMap<String, String> getSettingsForCustomer(long custId) throws ServerArchipelException;

    List<DTOWearerForUI> getWearerForUniqueItem(boolean useSecondary, String idCode, long customerId) throws ServerArchipelException;

    byte[] getCustomerImage(long customerId) throws ServerArchipelException;

    long getCustomerPlantID(long custID) throws ServerArchipelException;
}
