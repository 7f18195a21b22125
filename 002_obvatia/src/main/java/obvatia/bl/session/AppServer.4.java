package obvatia.bl.session;

import obvatia.api.ManifestApiDummy;
import obvatia.bl.IABSServer;
import obvatia.bl.Main;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.common.ManifestCommonDummy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ABSVersions;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Remote server object that tracks client, mobile-user and transparent sessions and holds the
 * component versions that checkVersion compares at startup.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {
    private static final Logger log = Logger.getLogger(AppServer.class);
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    /**
     * The three session lists are synchronized wrappers; loops over them must hold the list's own
     * lock, as the counting methods do.
     */
    private transient java.util.List<Session> allSessions = java.util.Collections.synchronizedList(new java.util.ArrayList<Session>());
    private transient java.util.List<Session> allMobileUserSessions=java.util.Collections.synchronizedList(new java.util.ArrayList<Session>());
    private transient java.util.List<Session> allTransparentSessions=java.util.Collections.synchronizedList(new java.util.ArrayList<Session>());
    /**
     * Static, so every instance shares one server session, which the nested-session helpers use
     * for work done on the server's behalf.
     */
    private static transient Session serverSession =null;
    private IABSServer serverManager;
    private VersionDto dbVersion = null;
    private VersionDto serverApiVersion = null;
    private VersionDto patchServerApiVersion = null;
    private VersionDto serverCommonVersion = null;
    private VersionDto patchServerCommonVersion = null;
    private VersionDto serverImplVersion = null;
    private VersionDto patchServerImplVersion = null;
    private VersionDto resourcesVersion = null;
    private ArrayList<VersionDto> snmpVersion;
    private ArrayList<VersionDto> faxApiVersion;
    private ArrayList<VersionDto> mailApiVersion;
    private ArrayList<VersionDto> toolsVersion;
    private VersionDto oracleVersion = null;
    private Hashtable<Long, String> sysUsersInfo = null;
    private final transient Object flagSynchronizedSysUsersInfo = new Object();
    private String databaseSettingsABSHomePage="www.homepage.example";

    /**
     * Counts live connections after refreshing the server manager under the server session. If the
     * refresh fails, the error is only logged and the count is still returned from the sessions as
     * they stand.
     */
    public long getActiveConnectionsCount() {
        doCheck();
        try {
            startNestedSession(serverSession);
            // refresh before counting the connections
            serverManager.refresh();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            // Closing in finally keeps nested sessions balanced even when refresh throws.
            endNestedSession();
        }
        long activeConnections = getConnectionsSingleCount() + getConnectionsFullCount();

        return activeConnections;
    }

    /**
     * Counts single-task sessions that are neither logged out nor preparing for logout. It holds
     * the list lock so the index loop sees no concurrent add or remove.
     */
    public long getConnectionsSingleCount() {
        long nSingleConnections = 0;
        synchronized (allSessions) {
            for (int i = 0; i < allSessions.size(); i++) {
                Session session = allSessions.get(i);
                if (session.isSingleTaskSysUser() && !session.isLogout() &&
                        !session.isPreparingForLogout()) {
                    nSingleConnections++;
                }
            }
            return nSingleConnections;
        }
    }

    /**
     * Counts full-task sessions like getConnectionsFullCount's sibling above, but starts at -1, so
     * the result is one less than the matching sessions. For example, 3 matching sessions give 2,
     * and 0 matching sessions give -1, which is clamped to 0.
     */
    public long getConnectionsFullCount() {
        long fullTaskConnection = -1;
        synchronized (allSessions) {
            for (int i = 0; i < allSessions.size(); i++) {
                Session session = allSessions.get(i);
                if (!session.isSingleTaskSysUser() && !session.isLogout() &&
                        !session.isPreparingForLogout()) {
                    fullTaskConnection++;
                }
            }
            if (fullTaskConnection < 0) {
                fullTaskConnection = 0;
            }
            return fullTaskConnection;
        }
    }

    public String getABSHomePage() {
        return databaseSettingsABSHomePage;
    }

    /**
     * Waits on the sysUsersInfo lock but returns the shared table itself, so callers see later
     * changes. It may be null.
     */
    public java.util.Hashtable<Long,String> getAllSysUsersInfo()throws ServerArchipelException{
        doCheck();
        synchronized (flagSynchronizedSysUsersInfo){
           return this.sysUsersInfo;
        }
    }

    /**
     * Returns null when the user table is not loaded yet or has no entry for the ID.
     */
    public String getSysUserName(long sysUserID){
       if (sysUsersInfo==null){
          return null;
       }
       return sysUsersInfo.get(sysUserID);
    }

    public SysUserProfile getServerSysUserInfo(){
      return this.getServerSession().getSysUserProfile();
    }



  public Session getServerSession(){
     return this.serverSession;
  }

  /**
   * Returns the smallest positive ID that no client, mobile or transparent session uses. For
   * example, with IDs 1, 2 and 4 in use, it returns 3. It works on a copy of the three lists taken
   * up front, so it does not lock them during the search. The search is quadratic in the number of
   * sessions.
   */
  public long generateSessionID(){
    java.util.List<Session> clientAndMobileSessions = new ArrayList(this.allSessions);
    clientAndMobileSessions.addAll(this.allMobileUserSessions);
    clientAndMobileSessions.addAll(this.allTransparentSessions);

    long candidateSessionID = 0;
    boolean found;
    do{
      candidateSessionID++;
      java.util.Iterator<Session> sessionIt = clientAndMobileSessions.iterator();
      found = false;
      while (!found && sessionIt.hasNext()) {
        Session session = sessionIt.next();
        if (session.getObjectID()==candidateSessionID){
          found = true;
          log.info("GenerateSessionID - Sesion found=true. " + session.toString());
        }
      }
    } while (found);
    return candidateSessionID;
  }

  /**
   * Runs the lookup under the server session. The finally block ends the nested session on both
   * return and exception.
   */
  public String getCandidateWorkstationIdentifier(){
    doCheck();
    ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
    try{
        startNestedSession(serverSession);
        return applicationAccessMgr.getCandidateWorkstationIdentifier();
    }finally{
        endNestedSession();
    }
  }

    public void setServerVersion(VersionDto serverVers) {
        this.serverImplVersion = serverVers;
    }

    /**
     * Both lookups run against the database under the server session. They must run before
     * checkVersion, which compares against dbVersion.
     */
    public void retrieveDBVersions() throws ServerArchipelException {
        this.dbVersion = fillDatabaseVersion();
        this.oracleVersion = fillOracleVersion();
    }

    /**
     * Loads component versions. When a manual version argument is set, only the impl version is
     * taken from it, and the api, common and patch fields are left untouched. Resources, snmp and
     * tools are read in both cases.
     */
    public void retrieveVersions() throws ServerArchipelException {
        // REGISTERING SERVER IMPL VERSION INFO
        if (Version.getInstance().getVersionManualArgument() == null) {
            ArrayList<VersionDto> verImpl = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_IMPL);
            // loads the manifest dummy classes of the api and common jars
            new ManifestApiDummy();
            new  ManifestCommonDummy();
            // Element 0 is the base version. A second element, when present, is the patch.
            this.setServerVersion(verImpl.get(0));
            if (verImpl.size() > 1) {
                this.patchServerImplVersion = verImpl.get(1);
            }

            // REGISTERING SERVER API VERSION INFO
            ArrayList<VersionDto> verAPI = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_API);
            serverApiVersion = verAPI.get(0);
            if (verAPI.size() > 1) {
                patchServerApiVersion = verAPI.get(1);
            }

            // REGISTERING COMMON INFO
            ArrayList<VersionDto> verCommon = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_COMMON);
            serverCommonVersion = verCommon.get(0);
            if (verCommon.size() > 1) {
                patchServerCommonVersion = verCommon.get(1);
            }
        } else {
            this.setServerVersion(Version.getInstance().getVersionManualArgument());
        }
        // REGISTERING RESOURCE VERSION INFO
        resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandlerServer.getErrorLog());

        // REGISTERING SNMP VERSION INFO
        snmpVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 13);

        // REGISTERING TOOLS VERSION INFO
        toolsVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 16);
    }

    /**
     * Checks the JBCL jar version and the compatibility of the loaded component versions.
     */
    public void checkVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException {
        // forcing a class from JBCL to be loaded before checking the version
        try {
            // Failure is ignored here. A missing jar is reported by getJbclVersion as
            // JarNotFoundException.
            Class.forName("com.borland.jbcl.layout.VerticalFlowLayout");
        } catch (Exception e) {
        }
        String jarJbclVersion = getJbclVersion();

        // The JBCL version must equal the required version exactly. An unreadable version counts
        // as a mismatch.
        if (jarJbclVersion == null ||
                !jarJbclVersion.equals(ABSVersions.getJbclVersion())) {
            throw new InvalidVersionException(res.getString("msgInvalid_Jbcl_version_") +
                    "\n" + res.getString("msgExisting_") + " " +
                            (jarJbclVersion != null ? jarJbclVersion :
                    res.getString("msgJbcl_version_not")) +
                    "\n" + res.getString("msgRequired_") + " " +
                    ABSVersions.getJbclVersion());
        }
        // Comparing demanded database version to current server version
        if (!serverImplVersion.isVersionCompatibleTo(dbVersion)) {
            throw new InvalidVersionException(res.getString("msgDatabase_version") + " " +
                    dbVersion.toString() + "\n " +
                    res.getString("msgServer_version") + " " +
                    serverImplVersion.toString());
        }
        // Comparing demanded resource version to current server version
        if (!(resourcesVersion.isVersionCompatibleTo(serverImplVersion) &&
                (noRevision || resourcesVersion.getHash() == null ||
                        resourcesVersion.getHash().equals(serverImplVersion.getHash())))) {
            throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") +
                "\n" + res.getString("msgCheckVersion_3") + " " +
                    resourcesVersion.toString() +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString());
        }
        // Comparing demanded api version to current server version
        if (!serverImplVersion.isVersionCompatibleTo(serverApiVersion)) {
            throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") +
                "\n" + res.getString("msgCheckVersion_3") + " " +
                    serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverApiVersion.toString());
        }

        //Comparing demanded common version to current server version
        if (!(serverImplVersion.isVersionCompatibleTo(serverCommonVersion))) {
            throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") +
                "\n" + res.getString("msgCheckVersion_3") + " " +
                    serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_1") + " " + serverCommonVersion.toString());
        }

        //Check patches
        if (patchServerApiVersion != null) {
            //Comparing demanded api patch version to current server version
            if (!(patchServerApiVersion.isVersionCompatibleTo(serverApiVersion))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                    "\n" + res.getString("msgCheckVersion_1") + " " +
                        serverImplVersion.toString() +
                    "\n" + res.getString("msgCheckVersion_2") + " " +
                        patchServerApiVersion.toString());
            }
            checkBetweenPatchVersions(noRevision, patchServerApiVersion, patchServerCommonVersion);
            checkBetweenPatchVersions(noRevision, patchServerApiVersion, patchServerImplVersion);
        }

        if (patchServerCommonVersion != null) {
            if (!(patchServerCommonVersion.isVersionCompatibleTo(serverCommonVersion))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                "\n" + res.getString("msgCheckVersion_1") + " " + serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_2") + " " +
                    patchServerCommonVersion.toString());
            }
            checkBetweenPatchVersions(noRevision, patchServerCommonVersion, patchServerApiVersion);
            checkBetweenPatchVersions(noRevision, patchServerCommonVersion, patchServerImplVersion);
        }
        if (patchServerImplVersion != null) {
            if (!(patchServerImplVersion.isVersionCompatibleTo(serverImplVersion))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                        serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_2") + " " +
                        patchServerImplVersion.toString());
            }
            checkBetweenPatchVersions(noRevision, patchServerImplVersion, patchServerApiVersion);
            checkBetweenPatchVersions(noRevision, patchServerImplVersion, patchServerCommonVersion);
           }

        ArrayList<VersionDto> verArray;

        // Holds the base impl version, plus the patch as a second entry when it exists, for
        // comparison with external component versions.
        verArray = new ArrayList<VersionDto>(2);
        verArray.add(serverImplVersion);
        if (patchServerImplVersion != null) {
            verArray.add(patchServerImplVersion);
        }

        boolean displayPatchInfo = false;

        //Comparing demanded snmp version to current server version
        if (snmpVersion != null) {
            if (!Version.compareBaseAndPatchVersions(snmpVersion)) {
                throw new InvalidVersionException(res.getString("msgInvalid_ABSSnmpAgent_version_") +
                "\n" + res.getString("msgCheckVersion_4") + " " +
                    snmpVersion.get(0).toString() +
                "\n" + res.getString("msgCheckVersion_13") + " " +
                    snmpVersion.get(1).toString());
            }

            if (!Version.compareVersions(verArray, snmpVersion, noRevision)) {
                // Patch lines are shown only when both sides have a patch, so get(1) is never
                // reached on a one-element list.
                displayPatchInfo = verArray.size() == 2 && snmpVersion.size() == 2;

                throw new InvalidVersionException(res.getString("msgInvalid_ABSSnmpAgent_version_") +
                "\n" + res.getString("msgCheckVersion_4") + " " +
                    snmpVersion.get(0).toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_13") + " " + snmpVersion.get(1).toString() : "") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString() : ""));
            }
        }
    }

    /**
     * Requires version2 to exist and to be compatible with version1. Unless noRevision is set or
     * version2 has no hash, the hashes must also be equal.
     */
    private void checkBetweenPatchVersions(boolean noRevision, VersionDto version1, VersionDto version2) throws InvalidVersionException {
        if (version2 != null) {
            if (!(version1.isVersionCompatibleTo(version2) &&
                    (noRevision || version2.getHash() == null ||
                            version2.getHash().equals(version1.getHash())))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                "\n" + res.getString("msgCheckVersion_1") + " " + version1.toString() +
                "\n" + res.getString("msgCheckVersion_2") + " " + version2.toString());
            }
        } else {
            throw new InvalidVersionException(res.getString("msgAllPatchesNeedsToBeAdded"));
        }
    }

    /**
     * Loads the fax api version lazily on first use, then checks its base against its patch and
     * against the server versions, as the snmp check does.
     */
    public void checkFaxApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException,
        ServerArchipelException {
        if (faxApiVersion == null) {
            faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);
        }

        ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
        verArray.add(serverImplVersion);
        if (patchServerImplVersion != null) {
            verArray.add(patchServerImplVersion);
        }

        boolean displayPatchInfo = false;

        //Comparing demanded fax api version to current server version
        if (!Version.compareBaseAndPatchVersions(faxApiVersion)) {
            throw new InvalidVersionException(res.getString("msgInvalid_ABSFaxAPI_version_") +
                "\n" + res.getString("msgCheckVersion_7") + " " +
                    faxApiVersion.get(0).toString() +
                "\n" + res.getString("msgCheckVersion_8") + " " +
                    faxApiVersion.get(1).toString());
        }

        if (!Version.compareVersions(verArray, faxApiVersion, noRevision)) {
            // Patch lines are shown only when both lists hold two entries.
            displayPatchInfo = verArray.size() == 2 && faxApiVersion.size() == 2;

            throw new InvalidVersionException(res.getString("msgInvalid_ABSFaxAPI_version_") +
                "\n" + res.getString("msgCheckVersion_7") + " " +
                    faxApiVersion.get(0).toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_8") + " " + faxApiVersion.get(1).toString() : "") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString() : ""));
        }
    }

    /**
     * Loads lazily, like checkFaxApiVersion, and returns only the base version, never the patch.
     */
    public String getFaxApiVersion() throws ServerArchipelException {
        if (faxApiVersion == null) {
            faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);
        }
        return faxApiVersion.get(0).toString();
    }

    /**
     * Mail counterpart of checkFaxApiVersion, with the same lazy load and the same two checks.
     */
    public void checkMailApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException,
        ServerArchipelException {
        if (mailApiVersion == null) {
            mailApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 15);
        }

        ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
        verArray.add(serverImplVersion);
        if (patchServerImplVersion != null) {
            verArray.add(patchServerImplVersion);
        }

        boolean displayPatchInfo = false;

        //Comparing demanded mail api version to current server version
        if (!Version.compareBaseAndPatchVersions(mailApiVersion)) {
            throw new InvalidVersionException(res.getString("msgInvalid_ABSMailAPI_version_") +
                "\n" + res.getString("msgCheckVersion_9") + " " +
                    mailApiVersion.get(0).toString() +
                "\n" + res.getString("msgCheckVersion_10") + " " +
                    mailApiVersion.get(1).toString());
        }

        if (!Version.compareVersions(verArray, mailApiVersion, noRevision)) {
            displayPatchInfo = verArray.size() == 2 && mailApiVersion.size() == 2;

            throw new InvalidVersionException(res.getString("msgInvalid_ABSMailAPI_version_") +
                "\n" + res.getString("msgCheckVersion_9") + " " +
                    mailApiVersion.get(0).toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_10") + " " + mailApiVersion.get(1).toString() : "") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString() : ""));
        }
    }

    /**
     * Returns the base mail api version and loads it on first call.
     */
    public String getMailApiVersion() throws ServerArchipelException {
        if (mailApiVersion == null) {
            mailApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 15);
        }
        return mailApiVersion.get(0).toString();
    }

    public String getDatabaseVersion() {
        return dbVersion.toString();
    }

    /**
     * Returns the server version, the patch version when present and requested.
     */
    public String getServerVersion(boolean checkPatch, boolean addHash) {
        return getServerVersion(checkPatch, addHash, false);
    }

    /**
     * Prefers the patch version when one exists and checkPatch is true. toString is called with
     * true, addHash and shortHash.
     */
    public String getServerVersion(boolean checkPatch, boolean addHash, boolean shortHash) {
        if (patchServerImplVersion != null && checkPatch) {
            return patchServerImplVersion.toString(true, addHash, shortHash);
        } else {
            return serverImplVersion.toString(true, addHash, shortHash);
        }
    }

    /**
     * Patch-aware and hashed by default.
     */
    public String getServerVersion() {
        return getServerVersion(true, true);
    }

    public String getResourcesVersion() {
        return resourcesVersion.toString();
    }

    public VersionDto getDatabaseVer() {
        return dbVersion;
    }

    public VersionDto getServerVer() {
        return serverImplVersion;
    }


    public VersionDto getPatchServerVer() {
        return patchServerImplVersion;
    }

    public VersionDto getResourcesVer() {
        return resourcesVersion;
    }

    public VersionDto getOracleVer() throws RemoteException {
        return (oracleVersion);
    }

    public String getOracleVersion() throws RemoteException {
        return (oracleVersion.toString());
    }

    /**
     * Reads under the server session. The nested session is always ended, even when the read
     * throws.
     */
    private VersionDto fillDatabaseVersion() throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try{
            startNestedSession(serverSession);
            return applicationAccessMgr.fillDatabaseVersion();
        }finally{
            endNestedSession();
        }
    }

    private VersionDto fillOracleVersion() throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try{
            startNestedSession(serverSession);
            return applicationAccessMgr.fillOracleVersion();
        }finally{
            endNestedSession();
        }
    }

    /**
     * Any failure reading the package version, including a missing jar, is reported as
     * JarNotFoundException naming Jbcl.jar.
     */
    private String getJbclVersion() throws JarNotFoundException {
        try {
            return ABSUtil.getVersionPackage("com.borland.jbcl.layout", false);
        } catch (Exception ex) {
            throw new JarNotFoundException("Jbcl.jar");
        }
    }
}
