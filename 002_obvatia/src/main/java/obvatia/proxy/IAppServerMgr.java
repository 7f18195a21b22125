/*
 * Declares the calls a client makes on the application server before it holds a session or to
 * manage one: login overloads, logout, password checks, workstation and plant lookups used at
 * login, server address and versions, and file streaming. ProxyAppServer.getAppServerMgr hands it
 * out, either as AppServer itself inside the server's JVM or as a bridge proxy built with no
 * session UUID. The UserSession that login returns is stored by ProxyAppServer and bound into
 * every later service proxy, so login has to come before getService calls that need a session.
 */
package obvatia.proxy;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.UserSession;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;

import com.healthmarketscience.rmiio.RemoteInputStream;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Calls of a client on the application server before and around its session, through the remote
 * bridge without a session: login (with the workstation and plant choice it needs), password
 * change, logout, server address and versions, file download.
 */
public interface IAppServerMgr {

    /**
     * Shortest login overload and the only one that does not declare ChangePasswordException.
     * ProxyAppServer.login calls this form, passing false for onlySysAdmin and isConversion.
     */
    UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress,
            int portClient, String clientVersion, boolean isConversion) throws RemoteException, InvalidSysUserException,
            SysUserAlreadyLoggedInException, SysUserLockedOutException, InvalidVersionException, ServerArchipelException,
            SysAdminException;

    /**
     * Adds searchSettingsByComputerName, the same flag that the two-argument getWsInfoForLogin
     * takes. From this overload on, ChangePasswordException may reach the caller.
     */
    UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress,
            int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName)
            throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException,
            ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException;

    /**
     * Each following overload keeps the earlier parameters in the same order and appends more:
     * isAutoLogin here, then checkChangePassword, then touchScreen.
     */
    UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress,
            int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin)
            throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException,
            ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException;

    UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress,
            int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin,
            boolean checkChangePassword) throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException,
            SysUserLockedOutException, ChangePasswordException, InvalidVersionException, ServerArchipelException, SysAdminException;

    UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress,
            int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin,
            boolean checkChangePassword, boolean touchScreen) throws RemoteException, InvalidSysUserException,
            SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException, InvalidVersionException,
            ServerArchipelException, SysAdminException;

    /**
     * Widest overload, adding loginPlantId and isReconnect. It is the only one declaring
     * ServerShutDownException, so callers switching to it must also handle that exception.
     */
    UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress,
            int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin,
            boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) throws RemoteException,
            InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
            InvalidVersionException, ServerArchipelException, SysAdminException, ServerShutDownException;

    /**
     * Ends a session by its numeric ID. ProxyAppServer uses the UUID form instead, with the
     * session it has just cleared locally.
     */
    void logout(long sessionID);

    void logout(String sessionUUID);

    boolean isUserAllowedToChangePassword(String userName, boolean forMenu) throws ServerArchipelException;

    String getSysUserFullName(String userName);

    void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword)
            throws ChangePasswordException, ServerArchipelException;

    String validatePassword(String password, String loginName, int userGroupPasswordComplexity, int userGroupMinPasswordLength)
            throws ServerArchipelException;

    Plant getPlantInfoForLogin(long plantID) throws ServerArchipelException;

    long addWorkstationForLogin(Workstation ws) throws ServerArchipelException;

    void updateWorkstationForLogin(Workstation obj) throws ServerArchipelException;

    /**
     * The flag chooses how the workstation is searched, matching the login parameter of the same
     * name. The one-argument form below omits it.
     */
    Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName) throws ServerArchipelException;

    Workstation getWsInfoForLogin(String code) throws ServerArchipelException;

    Workstation getExistingWorkstation(String description) throws ServerArchipelException;

    Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException;

    String getCandidateWorkstationIdentifier();

    ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException;

    ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException;

    String getMessageAtLogin() throws ServerArchipelException;

    /**
     * ProxyAppServer forwards this call, getApplicationServerPort and getCompanyShortName straight
     * through. For a remote server, each forwarded call builds a fresh sessionless proxy.
     */
    String getApplicationServerName();

    int getApplicationServerPort();

    String getHostName();

    int getPortNumber();

    String getServerVersion();

    String getDatabaseVersion();

    String getResourcesVersion();

    String getABSHomePage();

    String getCompanyShortName();

    /**
     * A file of the server (e.g. a report or export), streamed to the client.
     */
    RemoteInputStream getFile(String fileName) throws Exception;

    boolean removeFile(String fileName);
}
