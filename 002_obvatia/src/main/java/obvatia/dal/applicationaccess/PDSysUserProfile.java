package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the system users (table SYSTEMUSER; the key is SYSTEMUSER_ID, the user
 * who changed the row is UPDATEDBYSYSTEMUSER_ID). Whether a user works single-task comes from the
 * user group.
 */
@Repository
public class PDSysUserProfile extends PersistenceDelegate<SysUserProfile> implements IPDSysUserProfile
{
  /** Name of the system user of the program itself. */
  private static final String ABS_SYS_USER = "ABSADM";

  /**
   * Twenty-seven columns. fill reads the first 25 in this order and returns 26, so PASSWORD and
   * PASSWORDENCRYPTION must stay last; only findSysUser(String, String) reads them. The SINGLETASK
   * subquery gives NULL for a user without a group, which yes() reads as false.
   */
  private static final String FIELDS = "su.SYSTEMUSER_ID, su.USERNAME, su.FULLNAME, su.REMARK, su.USERGROUP_ID, su.LANGUAGE_ID, su.EMPLOYEE_ID, su.ACTIVE, su.SYSADMIN, "
      + "su.CHANGEPASSWORDNEXTLOGIN, su.PASSWORDEXPIRES, su.CONTACTMGRFULLRIGHTS, su.CREDITCARDAUTHORISED, su.MAYCHANGEDELIVERYSN, su.MAYCHANGEDELIVERYWO, "
      + "su.MAYCHANGEPRIORITYFORWO, su.MAYCHANGESTOCKROOMFORMO, su.MAYCHANGESTOCKROOMFORWO, su.MAYUNDOSTOCKRECEPTION, su.SHOWCONTACTATLOGIN, su.WEIGHTOVERRIDE, su.INCORRECTLOGINS, "
      + "(select ug.SINGLETASK from USERGROUP ug where ug.USERGROUP_ID = su.USERGROUP_ID), su.UPDATEDBYSYSTEMUSER_ID, su.TIMESTAMP, su.PASSWORD, su.PASSWORDENCRYPTION ";

  /**
   * These 22 columns serve both create and store. PASSWORD, LOCKED, INCORRECTLOGINS, LOGGEDIN and
   * DOMAINUSERNAME are not among them, so create and store never write those; separate updates
   * below do.
   */
  private static final String COLUMNS = "USERNAME, FULLNAME, REMARK, USERGROUP_ID, LANGUAGE_ID, EMPLOYEE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, PASSWORDEXPIRES, "
      + "CONTACTMGRFULLRIGHTS, CREDITCARDAUTHORISED, MAYCHANGEDELIVERYSN, MAYCHANGEDELIVERYWO, MAYCHANGEPRIORITYFORWO, MAYCHANGESTOCKROOMFORMO, MAYCHANGESTOCKROOMFORWO, "
      + "MAYUNDOSTOCKRECEPTION, SHOWCONTACTATLOGIN, WEIGHTOVERRIDE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP";

  public PDSysUserProfile()
  {
    // 24 placeholders: SYSTEMUSER_ID at 1, LOGINNAME at 2, then the 22 columns at 3 to 24.
    CREATE = "insert into SYSTEMUSER (SYSTEMUSER_ID, LOGINNAME, " + COLUMNS + ") values (" + getParams(24) + ")";
    // 22 set placeholders, then SYSTEMUSER_ID at 23.
    STORE = "update SYSTEMUSER set " + COLUMNS.replace(",", " = ?,") + " = ? where SYSTEMUSER_ID = ?";
    LOAD = "select " + FIELDS + " from SYSTEMUSER su where su.SYSTEMUSER_ID = ?";
    REMOVE = "delete from SYSTEMUSER where SYSTEMUSER_ID = ?";
  }

  @Override
  public String getDBColumnByProperty(String property)
  {
    // The names carry the su alias because every query that uses the criteria selects from
    // SYSTEMUSER su.
    if (property.equalsIgnoreCase("SYSTEMUSER_ID") || property.equals("id"))
      return "su.SYSTEMUSER_ID";
    if (property.equalsIgnoreCase("name") || property.equalsIgnoreCase("USERNAME"))
      return "su.USERNAME";
    if (property.equalsIgnoreCase("fullName"))
      return "su.FULLNAME";
    if (property.equalsIgnoreCase("USERGROUP_ID") || property.equals("userGroup"))
      return "su.USERGROUP_ID";
    if (property.equalsIgnoreCase("EMPLOYEE_ID") || property.equals("employee"))
      return "su.EMPLOYEE_ID";
    if (property.equalsIgnoreCase("active"))
      return "su.ACTIVE";
    if (property.equalsIgnoreCase("sysadmin"))
      return "su.SYSADMIN";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDSysUserProfile");
  }

  private static boolean yes(ResultSet rs, int index) throws SQLException
  {
    // Only an exact "Y" is true; "N", null, lowercase or any other value is false.
    return "Y".equals(rs.getString(index));
  }

  private static String yn(boolean value)
  {
    return value ? "Y" : "N";
  }

  /**
   * Fills the user from the columns of FIELDS starting at index; returns the index after the
   * TIMESTAMP column (where PASSWORD and PASSWORDENCRYPTION follow).
   */
  private static int fill(ResultSet rs, SysUserProfile user, int index) throws SQLException
  {
    user.setID(rs.getLong(index++));
    user.setName(rs.getString(index++));
    user.setFullName(rs.getString(index++));
    user.setRemark(rs.getString(index++));
    // An id of 0 or less, SQL NULL included, leaves the reference null. The objects carry only the
    // id; loadDetails loads group and language, never the employee.
    long id = rs.getLong(index++);
    user.setUserGroup(id > 0 ? new UserGroup(id) : null);
    id = rs.getLong(index++);
    user.setLanguage(id > 0 ? new Language(id) : null);
    id = rs.getLong(index++);
    user.setEmployee(id > 0 ? new Employee(id) : null);
    user.setActive(yes(rs, index++));
    user.setSysadmin(yes(rs, index++));
    user.setChangePasswordNexLogin(yes(rs, index++));
    user.setPasswordExpires(rs.getShort(index++));
    user.setContactManagerFullRights(yes(rs, index++));
    user.setCreditCardAuthorised(yes(rs, index++));
    user.setMayChangeDeliverySN(yes(rs, index++));
    user.setMayChangeDeliveryWO(yes(rs, index++));
    user.setMayChangePriorityForWO(yes(rs, index++));
    user.setMayChangeStockroomForMO(yes(rs, index++));
    user.setMayChangeStockroomForWO(yes(rs, index++));
    user.setMayUndoStockReception(yes(rs, index++));
    user.setShowContactAtLogin(yes(rs, index++));
    user.setWeightOverride(rs.getInt(index++));
    user.setIncorrectLogins(rs.getInt(index++));
    user.setSingleTaskSysUser(yes(rs, index++));
    user.setSystemUserID(rs.getLong(index++));
    user.setTimestamp(rs.getTimestamp(index++));
    return index;
  }

  /**
   * Users of the query with the given bind values.
   */
  private ArrayList<SysUserProfile> select(String sql, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SysUserProfile> al = new ArrayList<SysUserProfile>();
    try
    {
      stmt = con.prepareStatement(sql);
      // One bind value per placeholder, in order, through setObject.
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        SysUserProfile user = new SysUserProfile();
        fill(rs, user, 1);
        al.add(user);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  private static SysUserProfile first(ArrayList<SysUserProfile> users)
  {
    return users.isEmpty() ? null : users.get(0);
  }

  private long selectNumber(String sql, Object... values) throws ServerArchipelException
  {
    // Gives 0 when there is no row, when the value is SQL NULL (min over no rows, a user without
    // an employee), or when it is not a number.
    Object value = selectValue(sql, values);
    return value instanceof Number ? ((Number) value).longValue() : 0;
  }

  private Object selectValue(String sql, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      rs = stmt.executeQuery();
      // Only the first column of the first row is returned; null when the query gives no row.
      if (rs.next())
        return rs.getObject(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  private int update(String sql, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      return stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return 0;
  }

  private static Timestamp now()
  {
    return new Timestamp(System.currentTimeMillis());
  }

  @Override
  public ArrayList<SysUserProfile> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SysUserProfile> al = new ArrayList<SysUserProfile>();
    try
    {
      String sql = "select " + FIELDS + " from SYSTEMUSER su where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      stmt = con.prepareStatement(sql + " order by su.USERNAME");
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        SysUserProfile user = new SysUserProfile();
        fill(rs, user, 1);
        al.add(user);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, SysUserProfile user) throws Exception
  {
    stmt.setLong(1, user.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, user, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the user group and the language of the user.
   */
  @Override
  public void loadDetails(SysUserProfile user) throws ServerArchipelException
  {
    if (user.getUserGroup() != null && user.getUserGroup().getID() > 0)
      genericLoadInfo(user.getUserGroup());
    if (user.getLanguage() != null && user.getLanguage().getID() > 0)
      genericLoadInfo(user.getLanguage());
  }

  /**
   * Null or an id of 0 or less is written as SQL NULL. This mirrors fill, which reads 0 or less as
   * no reference.
   */
  private static void setID(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException
  {
    if (po == null || po.getID() <= 0)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, po.getID());
  }

  private long createOrStore(PreparedStatement stmt, SysUserProfile user, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      // The id is drawn and set on the user before the insert runs.
      id = getTableNextID(Transaction.getConnection(), "SYSTEMUSER");
      user.setID(id);
      stmt.setLong(index++, id);
      // This binds the name into LOGINNAME, and the next line binds it again into USERNAME, so a
      // new user has both equal. Store never touches LOGINNAME.
      stmt.setString(index++, user.getName());
    }
    stmt.setString(index++, user.getName());
    stmt.setString(index++, user.getFullName());
    stmt.setString(index++, user.getRemark());
    setID(stmt, index++, user.getUserGroup());
    setID(stmt, index++, user.getLanguage());
    setID(stmt, index++, user.getEmployee());
    stmt.setString(index++, yn(user.isActive()));
    stmt.setString(index++, yn(user.isSysadmin()));
    stmt.setString(index++, yn(user.isChangePasswordNexLogin()));
    stmt.setShort(index++, user.getPasswordExpires());
    stmt.setString(index++, yn(user.isContactManagerFullRights()));
    stmt.setString(index++, yn(user.isCreditCardAuthorised()));
    stmt.setString(index++, yn(user.isMayChangeDeliverySN()));
    stmt.setString(index++, yn(user.isMayChangeDeliveryWO()));
    stmt.setString(index++, yn(user.isMayChangePriorityForWO()));
    stmt.setString(index++, yn(user.isMayChangeStockroomForMO()));
    stmt.setString(index++, yn(user.isMayChangeStockroomForWO()));
    stmt.setString(index++, yn(user.isMayUndoStockReception()));
    stmt.setString(index++, yn(user.isShowContactAtLogin()));
    stmt.setInt(index++, user.getWeightOverride());
    stmt.setLong(index++, sysUserID);
    // The same time goes into the row and onto the object, so the object's timestamp matches the
    // stored one.
    Timestamp now = now();
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, user.getID());
    // Only a store that matches no row fails. Create returns the new id; store returns 0.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    user.setTimestamp(now);
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, SysUserProfile user, long sysUserID) throws Exception
  {
    return createOrStore(stmt, user, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, SysUserProfile user, long sysUserID) throws Exception
  {
    createOrStore(stmt, user, sysUserID, false);
  }

  /**
   * The user with this name whose stored password (under its scheme) is the given one; null when
   * the name is unknown or the password does not match.
   */
  @Override
  public SysUserProfile findSysUser(String userName, String password) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    SysUserProfile user = null;
    try
    {
      // The name matches in any case, and only the first row returned is checked against the
      // password.
      stmt = con.prepareStatement("select " + FIELDS + " from SYSTEMUSER su where upper(su.USERNAME) = upper(?)");
      stmt.setString(1, userName);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        SysUserProfile found = new SysUserProfile();
        int index = fill(rs, found, 1);
        String stored = rs.getString(index++);
        String encryption = rs.getString(index++);
        // The scheme is chosen by the name stored in PASSWORDENCRYPTION. The user id goes into the
        // check, as it goes into ABSEncryptionSHA256.hash when the password is set.
        if (new ABSEncryptionFactory().getABSEncryption(encryption).verify(password, stored, found.getID()))
          user = found;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Group and language are loaded after the statement is closed, and only for a matching
    // password.
    if (user != null)
      loadDetails(user);
    return user;
  }

  /**
   * The user with this name (any case), with group and language; InvalidSysUserException when the
   * name is unknown.
   */
  @Override
  public SysUserProfile findSysUser(String userName) throws ServerArchipelException
  {
    SysUserProfile user = first(select("select " + FIELDS + " from SYSTEMUSER su where upper(su.USERNAME) = upper(?)", userName));
    if (user == null)
      throw new InvalidSysUserException("Unknown system user " + userName);
    loadDetails(user);
    return user;
  }

  @Override
  public boolean isSingleTaskSysUser(long systemUserId, long plantId) throws ServerArchipelException
  {
    // True only when the user's group is single-task and has at least one business unit in the
    // given plant.
    return selectNumber("select count(*) from SYSTEMUSER su, USERGROUP ug where ug.USERGROUP_ID = su.USERGROUP_ID and su.SYSTEMUSER_ID = ? and ug.SINGLETASK = 'Y' "
        + " and exists (select 1 from BUSINESSUNITSPERUSERGROUP bug, BUSINESSUNIT bu where bug.USERGROUP_ID = ug.USERGROUP_ID and bu.BUSINESSUNIT_ID = bug.BUSINESSUNIT_ID "
        + " and bu.PLANT_ID = ?)", Long.valueOf(systemUserId), Long.valueOf(plantId)) > 0;
  }

  /**
   * The first business unit (lowest id) the current user's group may use; null when there is none.
   */
  @Override
  public BusinessUnit firstBusinessUnit() throws ServerArchipelException
  {
    // min() is NULL when the group has no business unit; selectNumber turns that into 0, and this
    // into null.
    long id = selectNumber("select min(bug.BUSINESSUNIT_ID) from BUSINESSUNITSPERUSERGROUP bug, SYSTEMUSER su where bug.USERGROUP_ID = su.USERGROUP_ID and su.SYSTEMUSER_ID = ?",
        Long.valueOf(AppServer.getCurrentSysUserID()));
    if (id <= 0)
      return null;
    BusinessUnit businessUnit = new BusinessUnit(id);
    genericLoadInfo(businessUnit);
    return businessUnit;
  }

  @Override
  public SysUserProfile getABSSysUser() throws ServerArchipelException
  {
    // The name must match in exact case here, unlike the upper() matches of findSysUser. Null when
    // the user does not exist.
    return first(select("select " + FIELDS + " from SYSTEMUSER su where su.USERNAME = ?", ABS_SYS_USER));
  }

  @Override
  public void updateUserForLogOut(long systemUserId) throws ServerArchipelException
  {
    // Leaves UPDATEDBYSYSTEMUSER_ID and TIMESTAMP as they are.
    update("update SYSTEMUSER set LOGGEDIN = 'N', LASTLOGOUTTIMESTAMP = ? where SYSTEMUSER_ID = ?", now(), Long.valueOf(systemUserId));
  }

  @Override
  public int getNumberOfUsersWithNoPasswordSetForUserGroup(long userGroupId) throws ServerArchipelException
  {
    // Counts active users only.
    return (int) selectNumber("select count(*) from SYSTEMUSER where USERGROUP_ID = ? and ACTIVE = 'Y' and PASSWORD is null", Long.valueOf(userGroupId));
  }

  /**
   * The plants (id, code, name) of the business units of the user group.
   */
  @Override
  public ArrayList getPlantsForUserGroup(long userGroupId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Plant> plants = new ArrayList<Plant>();
    try
    {
      // distinct is needed because several business units of the group can lie in one plant. Only
      // id, code and name are filled.
      stmt = con.prepareStatement("select distinct p.PLANT_ID, p.CODE, p.NAME from PLANT p, BUSINESSUNIT bu, BUSINESSUNITSPERUSERGROUP bug "
          + " where bu.PLANT_ID = p.PLANT_ID and bug.BUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bug.USERGROUP_ID = ? order by p.CODE");
      stmt.setLong(1, userGroupId);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Plant plant = new Plant(rs.getLong(1));
        plant.setCode(rs.getString(2));
        plant.setName(rs.getString(3));
        plants.add(plant);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return plants;
  }

  @Override
  public void updateUsersForChangePasswordNextLogin(long userGroupId) throws ServerArchipelException
  {
    // Marks every user of the group, inactive ones too.
    update("update SYSTEMUSER set CHANGEPASSWORDNEXTLOGIN = 'Y', UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ?", Long.valueOf(AppServer.getCurrentSysUserID()),
        now(), Long.valueOf(userGroupId));
  }

  /**
   * The active user of the employee; -1 when the employee has none.
   */
  @Override
  public long findSysUserForEmployee(long employeeId) throws ServerArchipelException
  {
    // The lowest id among active users; -1 rather than 0 when there is none.
    long id = selectNumber("select min(SYSTEMUSER_ID) from SYSTEMUSER where EMPLOYEE_ID = ? and ACTIVE = 'Y'", Long.valueOf(employeeId));
    return id > 0 ? id : -1;
  }

  @Override
  public String getUserNameByID(long systemUserId) throws ServerArchipelException
  {
    // Null when the id is unknown.
    return (String) selectValue("select USERNAME from SYSTEMUSER where SYSTEMUSER_ID = ?", Long.valueOf(systemUserId));
  }

  /**
   * With fullName the full name of the user (the user name when it has none), otherwise the user
   * name.
   */
  @Override
  public String getUserNameByID(long systemUserId, boolean fullName) throws ServerArchipelException
  {
    if (!fullName)
      return getUserNameByID(systemUserId);
    return (String) selectValue("select coalesce(FULLNAME, USERNAME) from SYSTEMUSER where SYSTEMUSER_ID = ?", Long.valueOf(systemUserId));
  }

  /**
   * Sets the password (stored as SHA256), the change-at-next-login mark and the lock of the user;
   * a null argument leaves that value as it is.
   */
  @Override
  public void updateUsersForChangePasswordForWebService(long systemUserId, String password, Boolean changePasswordNextLogin, Boolean locked) throws ServerArchipelException
  {
    // Up to three separate updates, each only for a non-null argument, all sharing one timestamp.
    // PASSWORDTIMESTAMP changes only with the password.
    Timestamp now = now();
    Long id = Long.valueOf(systemUserId);
    Long by = Long.valueOf(AppServer.getCurrentSysUserID());
    if (password != null)
      update("update SYSTEMUSER set PASSWORD = ?, PASSWORDENCRYPTION = ?, PASSWORDTIMESTAMP = ?, UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSER_ID = ?",
          ABSEncryptionSHA256.hash(systemUserId, password), ABSEncryptionSHA256.NAME, now, by, now, id);
    if (changePasswordNextLogin != null)
      update("update SYSTEMUSER set CHANGEPASSWORDNEXTLOGIN = ?, UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSER_ID = ?", yn(changePasswordNextLogin.booleanValue()),
          by, now, id);
    if (locked != null)
      update("update SYSTEMUSER set LOCKED = ?, UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSER_ID = ?", yn(locked.booleanValue()), by, now, id);
  }

  @Override
  public long getEmployeeByID(long systemUserId) throws ServerArchipelException
  {
    // 0 when the user has no employee or the id is unknown.
    return selectNumber("select EMPLOYEE_ID from SYSTEMUSER where SYSTEMUSER_ID = ?", Long.valueOf(systemUserId));
  }

  @Override
  public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException
  {
    // Null when the user is unknown or has no language.
    long languageID = selectNumber("select LANGUAGE_ID from SYSTEMUSER where upper(USERNAME) = upper(?)", userName);
    if (languageID <= 0)
      return null;
    Language language = new Language(languageID);
    genericLoadInfo(language);
    return language;
  }

  /**
   * Stores the language of the given code as the language of the session's user, as
   * ApplicationAccessService passes it when the user saves his settings.
   */
  @Override
  public void updateLanguageFromSystemUser(String languageCode) throws ServerArchipelException
  {
    // An unknown code makes the subquery NULL and so clears LANGUAGE_ID. TIMESTAMP is set here but
    // UPDATEDBYSYSTEMUSER_ID is not.
    update("update SYSTEMUSER set LANGUAGE_ID = (select LANGUAGE_ID from LANGUAGES where CODE = ?), TIMESTAMP = ? where SYSTEMUSER_ID = ?",
        languageCode, now(), Long.valueOf(AppServer.getCurrentSession().getSysUserProfile().getID()));
  }

  @Override
  public SysUserProfile getSystemUserByEmployee(long employeeId, boolean activeOnly) throws ServerArchipelException
  {
    // With several users of the employee, the one with the lowest id is returned.
    return first(select("select " + FIELDS + " from SYSTEMUSER su where su.EMPLOYEE_ID = ? " + (activeOnly ? " and su.ACTIVE = 'Y' " : "") + " order by su.SYSTEMUSER_ID",
        Long.valueOf(employeeId)));
  }

  @Override
  public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException
  {
    List<String> names = new ArrayList<String>();
    // Active users without a domain name, leaving out the program's own user.
    for (SysUserProfile user : select("select " + FIELDS + " from SYSTEMUSER su where su.ACTIVE = 'Y' and su.DOMAINUSERNAME is null and su.USERNAME <> ? order by su.USERNAME",
        ABS_SYS_USER))
      names.add(user.getName());
    return names;
  }

  /**
   * The domain users of the set that a user of the program is linked to (compared without case).
   */
  @Override
  public Set<String> getDomainUsersThatHaveABSUsers(Set<String> domainUsers) throws ServerArchipelException
  {
    Set<String> linked = new HashSet<String>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // All linked names are read once, upper-cased, and matched in memory; inactive users count
      // too. The result holds the caller's spellings, with null entries skipped.
      stmt = con.prepareStatement("select upper(DOMAINUSERNAME) from SYSTEMUSER where DOMAINUSERNAME is not null");
      rs = stmt.executeQuery();
      while (rs.next())
        linked.add(rs.getString(1));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    Set<String> result = new HashSet<String>();
    for (String domainUser : domainUsers)
      if (domainUser != null && linked.contains(domainUser.toUpperCase()))
        result.add(domainUser);
    return result;
  }

  @Override
  public SysUserProfile findSysUserForDomainUser(String domainUserName) throws ServerArchipelException
  {
    // The lowest id wins when several users share a domain name in any case. Null, not an
    // exception, when there is none.
    SysUserProfile user = first(select("select " + FIELDS + " from SYSTEMUSER su where upper(su.DOMAINUSERNAME) = upper(?) order by su.SYSTEMUSER_ID",
        domainUserName));
    if (user != null)
      loadDetails(user);
    return user;
  }

  @Override
  public int getNumberOfUsersForUserGroup(long userGroupId) throws ServerArchipelException
  {
    // Counts all users of the group, active or not.
    return (int) selectNumber("select count(*) from SYSTEMUSER where USERGROUP_ID = ?", Long.valueOf(userGroupId));
  }

  @Override
  public void updateSystemUserAndTimestamp(long id, long systemUserId, Timestamp timestamp) throws ServerArchipelException
  {
    update("update SYSTEMUSER set UPDATEDBYSYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSER_ID = ?", Long.valueOf(systemUserId), timestamp, Long.valueOf(id));
  }

  /**
   * The user of the route manager (an employee) of the route of the route control.
   */
  @Override
  public SysUserProfile getRouteMangerSystemUserForRouteControl(long routeId) throws ServerArchipelException
  {
    // The argument is matched against ROUTECONTROL_ID. Only an active user of the route manager
    // counts, and the lowest id comes first.
    return first(select("select " + FIELDS + " from SYSTEMUSER su, ROUTE r, ROUTECONTROL rc where rc.ROUTECONTROL_ID = ? and r.ROUTE_ID = rc.ROUTE_ID "
        + " and su.EMPLOYEE_ID = r.ROUTEMANAGER_ID and su.ACTIVE = 'Y' order by su.SYSTEMUSER_ID", Long.valueOf(routeId)));
  }

  /**
   * The user with group and language; InvalidSysUserException when the id is unknown.
   */
  @Override
  public SysUserProfile loadSysUser(long systemUserId) throws ServerArchipelException
  {
    SysUserProfile user = first(select("select " + FIELDS + " from SYSTEMUSER su where su.SYSTEMUSER_ID = ?", Long.valueOf(systemUserId)));
    if (user == null)
      throw new InvalidSysUserException("Unknown system user " + systemUserId);
    loadDetails(user);
    return user;
  }

  @Override
  public void updateIncorrectLogins(long systemUserId, int incorrectLogins) throws ServerArchipelException
  {
    // Writes the count as given, without touching UPDATEDBYSYSTEMUSER_ID or TIMESTAMP.
    update("update SYSTEMUSER set INCORRECTLOGINS = ? where SYSTEMUSER_ID = ?", Integer.valueOf(incorrectLogins), Long.valueOf(systemUserId));
  }
}
