/*
 * Holds per-login state on the application server: the user profile, language, business unit,
 * workstation, batch work in progress and a keyed cache of session variables. Most accessors go
 * through updateTimer, which first calls checkLogin and so throws UserDisconnectedException once
 * logout is set, then refreshes the last-use time. While locked is set, the guarded setters throw
 * SessionLockedException instead of assigning. Identity rests on sessionUUID alone, which equals
 * and hashCode both use.
 */
package obvatia.bl.session;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.util.ABSUtil;
import obvatia.util.MessageQueueThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Session object for the application server.
 * Cache variables may be set to store session specific variables.
 */
public class Session {

  public static final int SLEEPING_SESSION_ID = -999;
  private long objectID;
  private Date loginTime;
  /**
   * Epoch milliseconds of the last updateTimer call; each accessor that calls updateTimer
   * refreshes it, so reads count as use.
   */
  private long lastUseTimeMillis;
  private SysUserProfile userProfile;
  private Language currentLanguage;
  private BusinessUnit currentBusinessUnit;
  private boolean isSingleTaskSysUser;
  private boolean reused;
  private boolean conversion;
  /**
   * When true, the guarded setters throw SessionLockedException rather than change state; only
   * lock and unlock toggle it.
   */
  private boolean locked = false;
  private Workstation workstation;
  private Language currentLanguageForMenu;
  private String ipAddress;
  private int portClient;
  /**
   * Indicates if the session has expired.
   */
  private boolean expired;
  /**
   * Indicates if the session was logged out. A session may expire without being logged out.
   */
  private boolean logout;
  private boolean preparingForLogout;
  /** contains session variables that may be later obtained  to be used in the application. */
  private Map<String, Object> sessionVariables = new HashMap<>();

  /**
   * Random for each instance and the sole basis of equals and hashCode; setSessionUUID replaces
   * it.
   */
  private String sessionUUID = UUID.randomUUID().toString();

  private BatchJob batchJob;
  private long plantDepID;
  private Batch batch;
  private boolean lockAddBatch;
  private Batch masterBatch;
  private boolean lockRptSoil;
  private boolean reconnected;
  private MessageQueueThread labelPrinterLogFile;
  private DTOLicenseInfoEvent dtoLicenseInfoEvent;
  /**
   * Set to -1 by initialize, the same no-id value getWorkstationID returns when no workstation is
   * set.
   */
  private long lockedImportBusinessUnitID;

  /**
   * Creates a new session
   */
  Session(long objectID, SysUserProfile userProfile, boolean conversion, Workstation workstation, String ipAddress, int portClient) {
    // The no-argument constructor runs first, so license info is read before the login fields are
    // filled.
    this();
    initialize(objectID, userProfile, conversion, workstation, ipAddress, portClient);
  }

  /**
   * Takes the latest license info from the server manager, if there is one.
   */
  Session() {
    // Without a ServerMgr instance, dtoLicenseInfoEvent stays null; on its own this constructor
    // skips initialize, so objectID is 0 and profile, language and login time stay null.
    if (ServerMgr.getInstance() != null) {
      this.dtoLicenseInfoEvent = ServerMgr.getInstance().getLatestLicInfoKey();
    }
  }

  Session(long objectID, SysUserProfile userProfile) {
    this();
    // No conversion, workstation or IP address, and -1 as the client port.
    initialize(objectID, userProfile, false, null, null, -1);
  }

  /**
   * Convert to User session object
   * @return  a user session holding the data of this session
   */
  public UserSession toUserSession() {
    // The getters used below call updateTimer or checkLogin, so converting a logged-out session
    // throws UserDisconnectedException, and converting also refreshes the last-use time.
    UserSession userSession = new UserSession();
    userSession.setBusinessUnit(getCurrentBusinessUnit());
    userSession.setCurrentLanguage(getCurrentLanguage());
    userSession.setCurrentLanguageForMenu(getCurrentLanguageForMenu());
    userSession.setExpired(this.expired);
    userSession.setObjectID(this.objectID);
    userSession.setSessionUUID(this.sessionUUID);
    userSession.setReconnected(isReconnected());
    userSession.setSysUserProfile(getSysUserProfile());
    userSession.setWorkstationCode(getWorkstationCode());
    userSession.setWorkstationID(getWorkstationID());
    userSession.setLogout(this.logout);
    return userSession;
  }

  /**
   * userProfile must not be null because its language seeds currentLanguage; loginTime and
   * lastUseTimeMillis come from two separate clock reads.
   */
  private void initialize(long objectID, SysUserProfile userProfile, boolean conversion, Workstation workstation, String ipAddress, int portClient) {
    this.objectID = objectID;
    this.userProfile = userProfile;
    this.loginTime = new Date(System.currentTimeMillis());
    this.lastUseTimeMillis = System.currentTimeMillis();
    this.currentLanguage = userProfile.getLanguage();
    this.conversion = conversion;
    this.ipAddress = ipAddress;
    this.portClient = portClient;
    this.workstation = workstation;
    this.expired = false;
    this.logout = false;
    this.preparingForLogout = false;
    this.batch=null;
    this.masterBatch=null;
    this.lockRptSoil=false;
    this.lockedImportBusinessUnitID = -1;
  }

  public long getObjectID() {
    return objectID;
  }

  public Date getLoginTime() {
    return loginTime;
  }

  /**
   * Update the timer
   */
  public void updateTimer() {
    // The login check comes before the refresh, so a logged-out session keeps its old last-use
    // time and the caller gets UserDisconnectedException.
    checkLogin();
    lastUseTimeMillis = System.currentTimeMillis();
  }

  /**
   * @return last time the session was updated.
   */
  public long getLastUseTimeMillis() {
    return lastUseTimeMillis;
  }

  public SysUserProfile getSysUserProfile() {
    checkLogin();
    return userProfile;
  }

  public void setSysUserProfile(SysUserProfile systemUser) {
    this.userProfile = systemUser;
  }

  public String getIPAddress() {
    return ipAddress;
  }

  public int getPortClient() {
    return portClient;
  }

  /**
   * Two sessions are equal when their UUID strings match, whatever their other fields; null or a
   * non-Session gives false through instanceof.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Session))
      return false;

    return ((Session) obj).getSessionUUID().equals(sessionUUID);
  }

  @Override
  public int hashCode() {
    return getSessionUUID().hashCode();
  }

  /**
   * Release objects for session release
   */
  public synchronized void releaseUsedObjects() {
    // Only the label printer log thread is stopped here; session variables and batch fields stay
    // as they are.
    stopLabelPrinterLogThread();
  }

  /**
   * Sets the current language.
   * @param currentLanguage the current language selected for this session
   * @throws SessionLockedException  if the session is locked.
   */
  public synchronized void setCurrentLanguage(Language currentLanguage) throws SessionLockedException {
    // The lock is checked only when the language actually changes, so setting the same language on
    // a locked session succeeds without effect.
    updateTimer();
    if (!getCurrentLanguage().equals(currentLanguage))
      if (locked)
        throw new SessionLockedException();
      else
        this.currentLanguage = currentLanguage;
  }

  /**
   * @return the current language selected for this session
   */
  public synchronized Language getCurrentLanguage() {
    updateTimer();
    return currentLanguage;
  }

  public synchronized void setBusinessUnit(BusinessUnit businessUnit) throws SessionLockedException {
    updateTimer();
    // A null current unit counts as a change, so even the first assignment on a locked session
    // throws; an equal unit is a no-op even when locked.
    if (this.currentBusinessUnit == null || !this.currentBusinessUnit.equals(businessUnit))
      if (locked)
        throw new SessionLockedException();
      else
        this.currentBusinessUnit = businessUnit;
  }

  public BusinessUnit getCurrentBusinessUnit() {
    updateTimer();
    return currentBusinessUnit;
  }
  public boolean isSingleTaskSysUser() {
    return isSingleTaskSysUser;
  }

  public void setSingleTaskSysUser(boolean isSingleTaskSysUser) {
    this.isSingleTaskSysUser = isSingleTaskSysUser;
  }

  public boolean isConversion() {
    return conversion;
  }

  public synchronized void lock() {
    // Lock and unlock also check login and refresh the timer, so they throw on a logged-out
    // session.
    updateTimer();
    this.locked = true;
  }

  public synchronized void unlock() {
    updateTimer();
    this.locked = false;
  }

  public String getWorkstationCode() {
    return workstation == null ? null : workstation.getCode();
  }

  public long getWorkstationID() {
    return workstation == null ? -1 : workstation.getID();
  }

  public void setWorkstation(Workstation newWorkstation) {
    this.workstation = newWorkstation;
  }

  public Workstation getWorkstation() {
    return workstation;
  }

  public void setReused(boolean reused) {
    this.reused = reused;
  }

  public boolean isReused() {
    return reused;
  }

  public synchronized void setCurrentLanguageForMenu(Language language) throws SessionLockedException {
    // Unlike setCurrentLanguage, this assigns whether or not the session is locked.
    updateTimer();
    currentLanguageForMenu = language;
  }

  public synchronized Language getCurrentLanguageForMenu() {
    updateTimer();
    return currentLanguageForMenu;
  }

  public boolean isExpired() {
    return expired;
  }

  public void setExpired(boolean expired) {
    this.expired = expired;
  }

  public boolean isLogout() {
    return logout;
  }

  public void setLogout(boolean logout) {
    this.logout = logout;
  }

  public boolean isPreparingForLogout() {
    return preparingForLogout;
  }

  public void setPreparingForLogout(boolean preparingForLogout) {
    this.preparingForLogout = preparingForLogout;
  }

  public Locale getLocale() {
    // Falls back to the JVM default locale when no language is set, as in a session built by the
    // no-argument constructor; otherwise ABSUtil.getLocale maps the language code.
    if (this.getCurrentLanguage() == null)
      return Locale.getDefault();
    else
      return ABSUtil.getLocale(this.getCurrentLanguage().getCode());
  }

  /**
   * @return workstation.plantdepartment if workstation (so also workstationCode) is set for the session. If not, the first plantDepartmentCode linked to the businessUnit of the session
   */
  public PlantDepartment getDefaultPlantDepartmentForSession() {
    // The workstation's department wins; otherwise the first department of the business unit's
    // plant is used, or null when that list is null or empty.
    PlantDepartment plantDepartment = null;
    if (getWorkstation() != null) {
      plantDepartment = getWorkstation().getPlantDepartment();
    }

    if (plantDepartment != null)
      return plantDepartment;

    ArrayList<PlantDepartment> plantDepartments = getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
    if (plantDepartments != null && plantDepartments.size() > 0)
      return plantDepartments.get(0);
    else
      return null;
  }

  public void checkLogin() {
    // Called from updateTimer and getSysUserProfile, so any later use of a logged-out session
    // becomes UserDisconnectedException.
    if (this.logout) {
      throw new UserDisconnectedException();
    }
  }

  public synchronized void setCurrentBatchJob(BatchJob batchJob) throws SessionLockedException {
    updateTimer();
    // Unlike the language and business unit setters, this rejects even an unchanged value while
    // locked.
    if (locked)
        throw new SessionLockedException();
    else
      this.batchJob = batchJob;
  }

  public synchronized BatchJob getCurrentBatchJob() {
    updateTimer();
    return this.batchJob;
  }


  public synchronized void setCurrentPlantDepartmentID(long id) throws SessionLockedException {
    updateTimer();
    if (locked)
        throw new SessionLockedException();
    else
      this.plantDepID = id;
  }

  public synchronized long getCurrentPlantDepartmentID() {
    updateTimer();
    return this.plantDepID;
  }


  public synchronized void setAddedBatch(Batch addedBatch, Batch addedMasterBatch) throws SessionLockedException {
    updateTimer();
    if (locked)
        throw new SessionLockedException();
    else {
      // addedBatch must not be null because the master batch is attached to it; the master ends up
      // both on the batch and in this session.
      this.batch = addedBatch;
      this.batch.setBulkMasterBatch(addedMasterBatch);
      this.masterBatch = addedMasterBatch;
    }
  }

  public synchronized Batch getAddedBatch() {
    updateTimer();
    return this.batch;
  }

  public synchronized Batch getMasterBatch() {
    updateTimer();
    return this.masterBatch;
  }

  public synchronized void setMasterBatch(Batch mb) throws SessionLockedException {
    updateTimer();
    if (locked)
        throw new SessionLockedException();
    else
        this.masterBatch = mb;

  }
  public synchronized void setLockedAddBatch(Batch mb, boolean bLockAddBatch) throws SessionLockedException {
    updateTimer();
    if (locked)
      throw new SessionLockedException();
    else {
        // The add-batch flag and the master batch are replaced together, after a single lock
        // check.
        this.lockAddBatch = bLockAddBatch;
        this.masterBatch = mb;
    }

  }
  public boolean isLockedAddBatch() {
    updateTimer();
    return this.lockAddBatch;
  }

  public synchronized void setLockedRptSoil(boolean bLockRpt) throws SessionLockedException {
    updateTimer();
    if (locked)
      throw new SessionLockedException();
    else {
      this.lockRptSoil = bLockRpt;
    }
  }

  public boolean isLockedRptSoil() {
    updateTimer();
    return this.lockRptSoil;
  }

  public synchronized void setLockedImportBusinessUnitID(long lockedImportBusinessUnitID) throws SessionLockedException {
    updateTimer();
    if (locked)
      throw new SessionLockedException();
    else {
      this.lockedImportBusinessUnitID = lockedImportBusinessUnitID;
    }
  }

  public synchronized long getLockedImportBusinessUnitID() {
    updateTimer();
    return lockedImportBusinessUnitID;
  }

  public void setReconnected(boolean reconnected) {
    updateTimer();
    this.reconnected = reconnected;
  }

  public boolean isReconnected() {
    return reconnected;
  }

  public void setSessionVariable(Class<?> clazz, String key, Object value) {
    // Example: class obvatia.bl.Foo and key "x" give the entry "obvatia.bl.Foo.x"; a null value is
    // stored but reads back like a missing entry.
    sessionVariables.put(clazz.getName() + "." + key, value);
  }

  public void emptyCache() {
    // Clears only the session variables; user, language and batch state are unaffected.
    sessionVariables.clear();
  }

  public Object getSessionVariable(Class<?> clazz, String key) {
    return sessionVariables.get(clazz.getName() + "." + key);
  }

  public <T> T getSessionVariable(Class<?> clazz, String key, T defaultValue) {
    // A missing or null entry stores defaultValue and returns it, so later calls get the same
    // object; the cast is unchecked, so a stored value of another type fails only where the caller
    // uses it as T.
    Object existingValue = this.getSessionVariable(clazz, key);
    if (existingValue == null) {
      this.setSessionVariable(clazz, key, defaultValue);
      return defaultValue;
    } else {
      return (T) existingValue;
    }
  }

  public String getSessionUUID() {
    return sessionUUID;
  }

  public void setSessionUUID(String sessionUUID) {
    // Changing the UUID changes equals and hashCode, so a session kept in a hash-based collection
    // must be removed before the change and added again after.
    this.sessionUUID = sessionUUID;
  }

  @Override
  public String toString() {
    // The batch, cache and license fields are left out of this text.
    return "Session [objectID=" + objectID + ", loginTime=" + loginTime + ", userProfile=" + userProfile + ", currentLanguage=" + currentLanguage
        + ", currentBusinessUnit=" + currentBusinessUnit + ", reused=" + reused + ", locked=" + locked + ", workstation="
        + workstation + ", currentLanguageForMenu=" + currentLanguageForMenu + ", ipAddress=" + ipAddress + ", portClient=" + portClient
        + ", expired=" + expired + ", logout=" + logout + ", sessionUUID=" + sessionUUID + "]";
  }

  public MessageQueueThread getLabelPrinterLogFile() {
    return labelPrinterLogFile;
  }

  public void setLabelPrinterLogFile(MessageQueueThread logFile) {
    this.labelPrinterLogFile = logFile;
  }

  public void stopLabelPrinterLogThread() {
    // Does nothing when no log thread was set.
    if (labelPrinterLogFile != null)
      labelPrinterLogFile.done();
  }

  public DTOLicenseInfoEvent getDtoLicenseInfoEvent() {
    return dtoLicenseInfoEvent;
  }

  public void setDtoLicenseInfoEvent(DTOLicenseInfoEvent dtoLicenseInfoEvent) {
    this.dtoLicenseInfoEvent = dtoLicenseInfoEvent;
  }
}
