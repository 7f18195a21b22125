package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

import java.io.Serializable;

/**
 * Copy of a server session sent to the client at login and after changes: who is logged in,
 * where, in which language, and the key (session UUID) the client sends with every call.
 */
public class UserSession implements Serializable {

    /**
     * Client and server must agree on this value to exchange the object; it stays 1, so adding or
     * removing fields needs care on both sides.
     */
    private static final long serialVersionUID = 1L;

    /** business unit (and plant) the user works in */
    private BusinessUnit businessUnit;
    /** language of the data */
    private Language currentLanguage;
    /** language of the menus */
    private Language currentLanguageForMenu;
    /** session timed out */
    private boolean expired;
    /** session number on the server */
    private long objectID;
    /** key of the session in remote calls */
    private String sessionUUID;
    /** client reconnected to this session */
    private boolean reconnected;
    /** logged-in system user */
    private SysUserProfile sysUserProfile;
    /** workstation code */
    private String workstationCode;
    /** workstation ID */
    private long workstationID;
    /** session logged out */
    private boolean logout;
    /** business unit locked for an import by this session, -1 when none */
    private long lockedImportBusinessUnitID = -1L;

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Language getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(Language currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public Language getCurrentLanguageForMenu() {
        return currentLanguageForMenu;
    }

    public void setCurrentLanguageForMenu(Language currentLanguageForMenu) {
        this.currentLanguageForMenu = currentLanguageForMenu;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public long getObjectID() {
        return objectID;
    }

    public void setObjectID(long objectID) {
        this.objectID = objectID;
    }

    /**
     * Key the client sends with every call; null until the server assigns it.
     */
    public String getSessionUUID() {
        return sessionUUID;
    }

    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    public boolean isReconnected() {
        return reconnected;
    }

    public void setReconnected(boolean reconnected) {
        this.reconnected = reconnected;
    }

    public SysUserProfile getSysUserProfile() {
        return sysUserProfile;
    }

    public void setSysUserProfile(SysUserProfile sysUserProfile) {
        this.sysUserProfile = sysUserProfile;
    }

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }

    /**
     * Separate from the expired flag: timing out and logging out are stored apart, and both start
     * false.
     */
    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    /**
     * -1 means no business unit is locked for an import; a new session starts at -1, not 0.
     */
    public long getLockedImportBusinessUnitID() {
        return lockedImportBusinessUnitID;
    }

    /**
     * -1, not 0, is the "none" value for this field; a 0 would read as a locked unit with ID 0.
     */
    public void setLockedImportBusinessUnitID(long lockedImportBusinessUnitID) {
        this.lockedImportBusinessUnitID = lockedImportBusinessUnitID;
    }

    @Override
    public String toString() {
        // Shows only the session number and UUID; the UUID prints as "null" before it is assigned.
        return "UserSession " + objectID + " (" + sessionUUID + ")";
    }
}
