/*
 * Reads and writes plants in table PLANT and answers lookups about them, many of them joined
 * through BUSINESSUNIT, user groups or workstations. FIELDS fixes the column order that fill maps
 * into a Plant. Every query that returns plants selects FIELDS and goes through select or
 * getCollection, and first keeps the leading row where one plant is wanted. create and store share
 * createOrStore, which binds the columns in one order: the new id goes first for an insert, and
 * the id goes last for an update. Single values come from selectValue, and loadDetails completes
 * language and address through the injected delegates.
 */
package obvatia.dal.plant;

import obvatia.bl.MyUniformAssistantImage;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the plants (table PLANT).
 */
@Repository
public class PDPlant extends PersistenceDelegate<Plant> implements IPDPlant
{
  /** Columns read into a plant by {@link #fill}; alias p. */
  private static final String FIELDS = "p.PLANT_ID, p.CODE, p.NAME, p.ADDRESS_ID, p.COUNTRY_ID, p.LANGUAGE_ID, p.PHONENO, p.FAXNO, p.EMAIL, p.WEBSITE, p.ACTIVE, "
      + "p.INVOICEREMARKSTARTDATE, p.INVOICEREMARKENDDATE, p.CREDITSQUEEZETURNOVERGROUP_ID, p.ROUNDAMNTTURNOVERGROUP_ID, p.FINANCECHARGEPERCENTAGE, "
      + "p.TIMEZONE, p.KEYWORDFILEFORMAT, p.MYUNIFORMASSISTANTIMAGE_ID, p.SYSTEMUSER_ID, p.TIMESTAMP, "
      + "(select c.DEFAULTCURRENCY_ID from COUNTRY c where c.COUNTRY_ID = p.COUNTRY_ID), "
      + "(select c.CODE from COUNTRY c where c.COUNTRY_ID = p.COUNTRY_ID) ";

  /**
   * Used by loadDetails and getLanguageFromPlantID to load a language fully.
   */
  @Autowired
  private IPDLanguage pdLanguage;

  /**
   * Used only by loadDetails to load the address of the plant.
   */
  @Autowired
  private IPDAddress pdAddress;

  public PDPlant()
  {
    // The 21 passed to getParams equals the number of columns listed; a new column needs this
    // count raised and a bind at the same position in createOrStore.
    CREATE = "insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, COUNTRY_ID, LANGUAGE_ID, PHONENO, FAXNO, EMAIL, WEBSITE, ACTIVE, "
        + "INVOICEREMARKSTARTDATE, INVOICEREMARKENDDATE, CREDITSQUEEZETURNOVERGROUP_ID, ROUNDAMNTTURNOVERGROUP_ID, FINANCECHARGEPERCENTAGE, "
        + "TIMEZONE, KEYWORDFILEFORMAT, MYUNIFORMASSISTANTIMAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
    // Lists the same columns as CREATE without PLANT_ID, which moves to the where clause;
    // createOrStore binds it last.
    STORE = "update PLANT set CODE = ?, NAME = ?, ADDRESS_ID = ?, COUNTRY_ID = ?, LANGUAGE_ID = ?, PHONENO = ?, FAXNO = ?, EMAIL = ?, WEBSITE = ?, ACTIVE = ?, "
        + "INVOICEREMARKSTARTDATE = ?, INVOICEREMARKENDDATE = ?, CREDITSQUEEZETURNOVERGROUP_ID = ?, ROUNDAMNTTURNOVERGROUP_ID = ?, FINANCECHARGEPERCENTAGE = ?, "
        + "TIMEZONE = ?, KEYWORDFILEFORMAT = ?, MYUNIFORMASSISTANTIMAGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
    LOAD = "select " + FIELDS + " from PLANT p where p.PLANT_ID = ?";
    REMOVE = "delete from PLANT where PLANT_ID = ?";
  }

  /**
   * Fills the plant from the columns of FIELDS starting at index; linked objects carry their id only.
   */
  private static void fill(ResultSet rs, Plant plant, int index) throws SQLException
  {
    plant.setID(rs.getLong(index++));
    plant.setCode(rs.getString(index++));
    plant.setName(rs.getString(index++));
    // getLong returns 0 for SQL NULL, so an unset foreign key leaves the reference null rather
    // than an object with id 0.
    long id = rs.getLong(index++);
    plant.setAddress(id > 0 ? new Address(id) : null);
    id = rs.getLong(index++);
    plant.setCountry(id > 0 ? new Country(id) : null);
    id = rs.getLong(index++);
    plant.setLanguage(id > 0 ? new Language(id) : null);
    plant.setPhoneNo(rs.getString(index++));
    plant.setFaxNo(rs.getString(index++));
    plant.setEMail(rs.getString(index++));
    plant.setWebSite(rs.getString(index++));
    // Any value other than "Y", null included, reads as inactive.
    plant.setActive("Y".equals(rs.getString(index++)));
    plant.setInvoiceRemarkStartDate(rs.getDate(index++));
    plant.setInvoiceRemarkEndDate(rs.getDate(index++));
    id = rs.getLong(index++);
    plant.setCreditSqueezeTurnoverGroup(id > 0 ? new TurnoverGroup(id) : null);
    id = rs.getLong(index++);
    plant.setRoundAmntTurnoverGroup(id > 0 ? new TurnoverGroup(id) : null);
    plant.setFinanceChargePercentage(rs.getDouble(index++));
    plant.setTimezone(rs.getString(index++));
    // A null KEYWORDFILEFORMAT reads as 0, since getInt returns 0 for SQL NULL.
    plant.setKeywordFileFormat(rs.getInt(index++));
    id = rs.getLong(index++);
    plant.setMyUniformAssistantImage(id > 0 ? new MyUniformAssistantImage(id) : null);
    plant.setSystemUserID(rs.getLong(index++));
    plant.setTimestamp(rs.getTimestamp(index++));
    // the country carries its default currency (id only): callers load it through the country of the plant
    id = rs.getLong(index++);
    if (plant.getCountry() != null && id > 0)
      plant.getCountry().setDefaultCurrency(new Currency(id));
    // and its code, which callers read as plant.getCountry().getCode() (country-specific formats)
    String countryCode = rs.getString(index++);
    if (plant.getCountry() != null)
      plant.getCountry().setCode(countryCode);
  }

  /**
   * Runs a select of FIELDS with the given bind values and returns the plants it finds.
   */
  private ArrayList<Plant> select(String sql, Object... values) throws ServerArchipelException
  {
    // Values are bound by position with setObject, so their Java types decide how they are sent;
    // with no values nothing is bound.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Plant> al = new ArrayList<Plant>();
    try
    {
      stmt = con.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Plant plant = new Plant();
        fill(rs, plant, 1);
        al.add(plant);
      }
    }
    catch (Exception e)
    {
      // Errors go to the handler; if it returns, the plants read so far are returned.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  private Plant first(ArrayList<Plant> plants)
  {
    // Takes the first plant in the query's own order and tolerates a null or empty list.
    return plants == null || plants.isEmpty() ? null : plants.get(0);
  }

  /**
   * Reads one value of the query; null when there is no row.
   */
  private Object selectValue(String sql, Object value) throws ServerArchipelException
  {
    // Returns only the first column of the first row; an SQL NULL there also gives null, so
    // callers cannot tell it apart from no row.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement(sql);
      stmt.setObject(1, value);
      rs = stmt.executeQuery();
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

  /** The column of a selection criteria property of the plant (alias p); null for an unknown one. */
  @Override
  public String getDBColumnByProperty(String property)
  {
    // "ID" and "id" both map to the key; any other casing or name falls to the default.
    switch (property)
    {
      case "ID":
      case "id":
        return "p.PLANT_ID";
      case "code":
        return "p.CODE";
      case "name":
        return "p.NAME";
      case "active":
        return "p.ACTIVE";
      default:
        return null;
    }
  }

  @Override
  public ArrayList<Plant> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Plant> al = new ArrayList<Plant>();
    try
    {
      // "0=0" lets the optional filter always be joined with " and ".
      String sql = "select " + FIELDS + " from PLANT p where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      sql = sql + " order by p.CODE";
      stmt = con.prepareStatement(sql);
      // Variables are bound only when a where clause was produced, matching the SQL built above.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Plant plant = new Plant();
        fill(rs, plant, 1);
        al.add(plant);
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
  public void loadInfo(PreparedStatement stmt, Plant plant) throws Exception
  {
    // LOAD has a single placeholder, the plant id.
    stmt.setLong(1, plant.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, plant, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the language and the address of the plant.
   */
  @Override
  public void loadDetails(Plant plant) throws ServerArchipelException
  {
    // A language with id 0 or less is skipped, while any address object is loaded whatever its id.
    if (plant.getLanguage() != null && plant.getLanguage().getID() > 0)
      pdLanguage.loadInfo(plant.getLanguage());
    if (plant.getAddress() != null)
      pdAddress.loadInfo(plant.getAddress());
  }

  /**
   * A missing linked object, or one with an id of 0 or less, is written as SQL NULL.
   */
  private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
  {
    if (po == null || po.getID() <= 0)
      stmt.setNull(index, Types.NUMERIC);
    else
      stmt.setLong(index, po.getID());
  }

  /**
   * index starts at 1. For an insert, the new id takes position 1 and the values run to 21. For an
   * update, the values take positions 1 to 20 and PLANT_ID takes 21.
   */
  private long createOrStore(PreparedStatement stmt, Plant plant, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      // The id is set on the plant before binding, so it stays there even if the insert then
      // fails.
      id = getTableNextID(Transaction.getConnection(), "PLANT");
      plant.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setString(index++, plant.getCode());
    stmt.setString(index++, plant.getName());
    setID(stmt, index++, plant.getAddress());
    setID(stmt, index++, plant.getCountry());
    setID(stmt, index++, plant.getLanguage());
    stmt.setString(index++, plant.getPhoneNo());
    stmt.setString(index++, plant.getFaxNo());
    stmt.setString(index++, plant.getEMail());
    stmt.setString(index++, plant.getWebSite());
    stmt.setString(index++, plant.isActive() ? "Y" : "N");
    stmt.setDate(index++, plant.getInvoiceRemarkStartDate());
    stmt.setDate(index++, plant.getInvoiceRemarkEndDate());
    setID(stmt, index++, plant.getCreditSqueezeTurnoverGroup());
    setID(stmt, index++, plant.getRoundAmntTurnoverGroup());
    stmt.setDouble(index++, plant.getFinanceChargePercentage());
    stmt.setString(index++, plant.getTimezone());
    stmt.setInt(index++, plant.getKeywordFileFormat());
    setID(stmt, index++, plant.getMyUniformAssistantImage());
    stmt.setLong(index++, sysUserID);
    // The same timestamp is written to the row and put on the plant, which keeps both in step.
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, plant.getID());
    // Only an update checks the count; zero means no plant has this id.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    plant.setTimestamp(now);
    // store ignores the result, which is 0 for an update.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, Plant plant, long sysUserID) throws Exception
  {
    return createOrStore(stmt, plant, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, Plant plant, long sysUserID) throws Exception
  {
    createOrStore(stmt, plant, sysUserID, false);
  }

  /**
   * All plants ordered by code; only the active ones unless addAll is set.
   */
  @Override
  public ArrayList<Plant> getInfoCollection(boolean addAll) throws ServerArchipelException
  {
    // addAll skips the ACTIVE filter entirely.
    if (addAll)
      return select("select " + FIELDS + " from PLANT p order by p.CODE");
    return select("select " + FIELDS + " from PLANT p where p.ACTIVE = ? order by p.CODE", "Y");
  }

  /**
   * The credit-squeeze turnover group of the plant of the business unit; null when it has none.
   */
  @Override
  public PersistentObject creditSqueezeTGOfBU(long businessUnitID) throws ServerArchipelException
  {
    // Gives null both for an unknown business unit and for a plant without a credit-squeeze group.
    Object id = selectValue("select p.CREDITSQUEEZETURNOVERGROUP_ID from PLANT p, BUSINESSUNIT bu where bu.PLANT_ID = p.PLANT_ID and bu.BUSINESSUNIT_ID = ?",
        Long.valueOf(businessUnitID));
    if (id == null)
      return null;
    // Cast to Number because the Java type from getObject depends on the driver.
    TurnoverGroup turnoverGroup = new TurnoverGroup(((Number) id).longValue());
    genericLoad(turnoverGroup);
    return turnoverGroup;
  }

  @Override
  public ArrayList<Plant> getCollectionPerSystemUser() throws ServerArchipelException
  {
    return getCollectionPerSystemUser(false);
  }

  /**
   * The active plants of the business units the user group of the current user may use. With
   * forUpdating only plants of business units that service OR are kept (ORSERVICINGBU holds 1 for
   * true, as PDBusinessUnit stores it).
   */
  @Override
  public ArrayList<Plant> getCollectionPerSystemUser(boolean forUpdating) throws ServerArchipelException
  {
    // The current user is the first placeholder; with forUpdating, the value 1 for ORSERVICINGBU
    // is the second.
    String sql = "select " + FIELDS + " from PLANT p where p.ACTIVE = 'Y' and exists (select 1 from BUSINESSUNIT bu, BUSINESSUNITSPERUSERGROUP bug, SYSTEMUSER su "
        + " where bu.PLANT_ID = p.PLANT_ID and bug.BUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bug.USERGROUP_ID = su.USERGROUP_ID and su.SYSTEMUSER_ID = ? "
        + (forUpdating ? " and bu.ORSERVICINGBU = ?" : "") + ") order by p.CODE";
    Long sysUserID = Long.valueOf(AppServer.getCurrentSysUserID());
    return forUpdating ? select(sql, sysUserID, Integer.valueOf(1)) : select(sql, sysUserID);
  }

  /**
   * Creates the plant named by the licence entry (a DTOCode with code and name, or a Plant) unless a
   * plant with that code exists; returns the id of the plant.
   */
  @Override
  public long createPlantFromLicense(PersistentObject pnc, SysUserProfile userProfile) throws ServerArchipelException
  {
    // Starts from fillDefaultValues; a licence entry of any other type keeps the default code and
    // name.
    Plant plant = new Plant();
    plant.fillDefaultValues();
    if (pnc instanceof DTOCode)
    {
      plant.setCode(((DTOCode) pnc).getCode());
      plant.setName(((DTOCode) pnc).getName());
    }
    else if (pnc instanceof Plant)
    {
      plant.setCode(((Plant) pnc).getCode());
      plant.setName(((Plant) pnc).getName());
    }
    // A plant with this code already exists, so its id is returned and nothing is changed; a
    // repeated licence entry does not create a second plant.
    Plant existing = getPlantByCode(plant.getCode());
    if (existing != null)
      return existing.getID();
    plant.setActive(true);
    // Without a profile, the user and the language keep their defaults.
    if (userProfile != null)
    {
      plant.setSystemUserID(userProfile.getID());
      plant.setLanguage(userProfile.getLanguage());
    }
    return create(plant);
  }

  @Override
  public Plant getFirstPlant() throws ServerArchipelException
  {
    return getFirstPlant(false);
  }

  @Override
  public Plant getFirstPlant(boolean withAll) throws ServerArchipelException
  {
    // Picks the smallest id among active plants, not the first plant by code.
    Plant plant = first(select("select " + FIELDS + " from PLANT p where p.PLANT_ID = (select min(PLANT_ID) from PLANT where ACTIVE = ?)", "Y"));
    if (plant != null && withAll)
      loadDetails(plant);
    return plant;
  }

  @Override
  public Plant getFirstPlantForSystemUser(long systemUserID) throws ServerArchipelException
  {
    // Takes the lowest plant id over the business units of the user's group, without checking
    // whether the plant is active.
    return first(select("select " + FIELDS + " from PLANT p where p.PLANT_ID = (select min(bu.PLANT_ID) from BUSINESSUNIT bu, BUSINESSUNITSPERUSERGROUP bug, SYSTEMUSER su "
        + " where bug.BUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bug.USERGROUP_ID = su.USERGROUP_ID and su.SYSTEMUSER_ID = ?)", Long.valueOf(systemUserID)));
  }

  @Override
  public String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException
  {
    return (String) selectValue("select p.CODE from PLANT p, BUSINESSUNIT bu where bu.PLANT_ID = p.PLANT_ID and bu.BUSINESSUNIT_ID = ?", Long.valueOf(businessUnitID));
  }

  @Override
  public Plant getPlantForBusinessUnitCode(String businessUnitCode, boolean withAll) throws ServerArchipelException
  {
    // If several business units share the code, the first row found decides the plant.
    Plant plant = first(select("select " + FIELDS + " from PLANT p, BUSINESSUNIT bu where bu.PLANT_ID = p.PLANT_ID and bu.CODE = ?", businessUnitCode));
    if (plant != null && withAll)
      loadDetails(plant);
    return plant;
  }

  /**
   * The first active plant that has a country, whose tax rules apply.
   */
  @Override
  public Plant getFirstPlantForTax() throws ServerArchipelException
  {
    // Active plants with a country, ordered by id, so the lowest such id wins.
    return first(select("select " + FIELDS + " from PLANT p where p.ACTIVE = ? and p.COUNTRY_ID is not null order by p.PLANT_ID", "Y"));
  }

  @Override
  public long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException
  {
    Object id = selectValue("select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", Long.valueOf(businessUnitID));
    // Gives 0 when the business unit is unknown or has no plant.
    return id == null ? 0 : ((Number) id).longValue();
  }

  @Override
  public ArrayList<Plant> getPlantsForWebUserDialog() throws ServerArchipelException
  {
    // A null SUBCONTRACTOR counts as not a subcontractor, so those plants are kept; the list is
    // ordered by name.
    return select("select " + FIELDS + " from PLANT p where p.ACTIVE = ? and (p.SUBCONTRACTOR is null or p.SUBCONTRACTOR <> ?) order by p.NAME", "Y", "Y");
  }

  @Override
  public String getPlantCodeByID(long plantID) throws ServerArchipelException
  {
    return (String) selectValue("select CODE from PLANT where PLANT_ID = ?", Long.valueOf(plantID));
  }

  @Override
  public DTOCode getPlantCodeAndNameByID(long plantID) throws ServerArchipelException
  {
    // Reads the full FIELDS row and keeps only id, code and name.
    Plant plant = first(select("select " + FIELDS + " from PLANT p where p.PLANT_ID = ?", Long.valueOf(plantID)));
    return plant == null ? null : new DTOCode(plant.getID(), plant.getCode(), plant.getName());
  }

  @Override
  public String getWinWashWSDLLocation(long plantID) throws SQLException
  {
    // Unlike the other readers here, SQL errors pass to the caller as SQLException instead of
    // going through the handler.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement("select WINWASHWSDLLOCATION from PLANT where PLANT_ID = ?");
      stmt.setLong(1, plantID);
      rs = stmt.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Timestamp getRemitBatchTimeLimitForBusinessUnitID(long businessUnitID) throws ServerArchipelException
  {
    return (Timestamp) selectValue("select p.REMITBATCHTIMELIMIT from PLANT p, BUSINESSUNIT bu where bu.PLANT_ID = p.PLANT_ID and bu.BUSINESSUNIT_ID = ?",
        Long.valueOf(businessUnitID));
  }

  @Override
  public Timestamp getRemitBatchTimeLimitForPlantID(long plantID) throws ServerArchipelException
  {
    return (Timestamp) selectValue("select REMITBATCHTIMELIMIT from PLANT where PLANT_ID = ?", Long.valueOf(plantID));
  }

  /**
   * The my-uniform-assistant image of the plant; an empty image when it has none.
   */
  @Override
  public InternalImage getImage(long plantID) throws ServerArchipelException
  {
    // The image starts empty and gets bytes only when the plant has a linked image row.
    InternalImage image = new InternalImage();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement("select m.IMAGE from MYUNIFORMASSISTANTIMAGE m, PLANT p where m.MYUNIFORMASSISTANTIMAGE_ID = p.MYUNIFORMASSISTANTIMAGE_ID and p.PLANT_ID = ?");
      stmt.setLong(1, plantID);
      rs = stmt.executeQuery();
      if (rs.next())
        image.setImage(rs.getBytes(1));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return image;
  }

  @Override
  public List<Plant> findAllPlantsForUhfMonitorDisplay() throws ServerArchipelException
  {
    // Active plants with at least one workstation flagged "Y" for the UHF monitor.
    return select("select " + FIELDS + " from PLANT p where p.ACTIVE = ? and exists (select 1 from WORKSTATION w where w.PLANT_ID = p.PLANT_ID and w.SHOWATUHFMONITOR = ?) order by p.CODE",
        "Y", "Y");
  }

  @Override
  public Plant getPlantByCode(String plantCode) throws ServerArchipelException
  {
    // If several plants share the code, the first row returned is taken.
    return first(select("select " + FIELDS + " from PLANT p where p.CODE = ?", plantCode));
  }

  @Override
  public Language getLanguageFromPlantID(long id) throws ServerArchipelException
  {
    Object languageID = selectValue("select LANGUAGE_ID from PLANT where PLANT_ID = ?", Long.valueOf(id));
    // null for an unknown plant or one without a language; otherwise the language is loaded fully
    // through pdLanguage.
    if (languageID == null)
      return null;
    Language language = new Language(((Number) languageID).longValue());
    pdLanguage.loadInfo(language);
    return language;
  }
}
