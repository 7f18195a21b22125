/*
 * Reads and writes flags in FLAG together with their descriptions, which a
 * DescriptionObjectPDHelper, pointed at FLAG_DESC after construction, loads and stores by flag id.
 * create and store share createOrStore. It binds the same fields and differs only in the key, the
 * ACTIVE value a new flag gets, and the key in the where clause. Many queries go through select,
 * which binds values by position and loads descriptions for each flag it returns. Flags are
 * narrowed by subqueries on their FLAGOPTIONS or AUTOMATICFLAG rows. The DTO lists use
 * readWithDescription, which binds the session language first and falls back to the code.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseFlagDTO;
import obvatia.dto.ra.FlagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the flags (table FLAG, descriptions in FLAG_DESC). Where a flag may be
 * used is kept in FLAGOPTIONS, one row per option: OPTIONNAME 'DIALOG' (DIALOGINDEX = dialog
 * type), 'WEB' (DIALOGINDEX = web type, CUSTOMER_ID optional), 'FLAGGARMENTS' (LOCATIONCODE),
 * 'POOLSCAN' (TRANSFER for the packing assistant), 'PLANTSETTINGS' (PLANT_ID) and 'ITEMDISPENSE'
 * (CUSTOMER_ID optional).
 */
@Repository
public class PDFlag extends PersistenceDelegate<Flag> implements IPDFlag
{
  /**
   * The eight columns fill reads, in its order. ACTIVE is not among them, so a loaded Flag never
   * carries it.
   */
  private static final String FIELDS = "f.FLAG_ID, f.CODE, f.PRIORITY, f.TRANSFER, f.SORTADDRESS, f.DEFAULTREASONCODE_ID, f.SYSTEMUSER_ID, f.TIMESTAMP ";

  private final DescriptionObjectPDHelper pdDescriptionObject;

  @Autowired
  public PDFlag(DescriptionObjectPDHelper pdDescriptionObject)
  {
    this.pdDescriptionObject = pdDescriptionObject;
    // Nine placeholders, including ACTIVE, which createOrStore sets to "Y" for every new flag.
    CREATE = "insert into FLAG (FLAG_ID, CODE, PRIORITY, TRANSFER, SORTADDRESS, DEFAULTREASONCODE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
    // ACTIVE is not updated here, so store keeps a flag's current active state.
    STORE = "update FLAG set CODE = ?, PRIORITY = ?, TRANSFER = ?, SORTADDRESS = ?, DEFAULTREASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ?";
    LOAD = "select " + FIELDS + " from FLAG f where f.FLAG_ID = ?";
    REMOVE = "delete from FLAG where FLAG_ID = ?";
  }

  /**
   * Runs after construction and before the helper is used, so that description loads and stores go
   * to FLAG_DESC.
   */
  @PostConstruct
  public void initialize()
  {
    pdDescriptionObject.initialize("FLAG_DESC");
  }

  @Override
  public String getDBColumnByProperty(String property)
  {
    // "id" must match exactly. The other names match regardless of case, so "Code" and "CODE" both
    // give f.CODE. A null property throws NullPointerException.
    if (property.equalsIgnoreCase("FLAG_ID") || property.equals("id"))
      return "f.FLAG_ID";
    if (property.equalsIgnoreCase("code"))
      return "f.CODE";
    if (property.equalsIgnoreCase("priority"))
      return "f.PRIORITY";
    if (property.equalsIgnoreCase("transfer"))
      return "f.TRANSFER";
    if (property.equalsIgnoreCase("sortAddress"))
      return "f.SORTADDRESS";
    if (property.equalsIgnoreCase("active"))
      return "f.ACTIVE";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDFlag");
  }

  /**
   * Reads eight columns starting at index. getLong gives 0 for a NULL reason code, and any id not
   * above 0 becomes a null reason code.
   */
  private static void fill(ResultSet rs, Flag flag, int index) throws SQLException
  {
    flag.setID(rs.getLong(index++));
    flag.setCode(rs.getString(index++));
    flag.setPriority(rs.getShort(index++));
    flag.setTransfer(rs.getInt(index++));
    flag.setSortAddress(rs.getString(index++));
    long reasonCodeID = rs.getLong(index++);
    flag.setDefaultReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
    flag.setSystemUserID(rs.getLong(index++));
    flag.setTimestamp(rs.getTimestamp(index++));
  }

  /**
   * Runs a select of FIELDS with the given bind values; the flags come with their descriptions.
   */
  private ArrayList<Flag> select(String sql, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Flag> al = new ArrayList<Flag>();
    try
    {
      stmt = con.prepareStatement(sql);
      // Parameter positions follow the array, so values must be given in the order their
      // placeholders appear in sql.
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Flag flag = new Flag();
        fill(rs, flag, 1);
        al.add(flag);
      }
      // Descriptions are loaded with one helper call per flag, after all rows are read.
      for (Flag flag : al)
        flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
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

  /**
   * true adds no condition and so includes inactive flags. false restricts to ACTIVE = 'Y'.
   * Callers pass their look-up or show-everything switch.
   */
  private static String activeOnly(boolean all)
  {
    return all ? "" : " and f.ACTIVE = 'Y' ";
  }

  @Override
  public ArrayList<Flag> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Flag> al = new ArrayList<Flag>();
    try
    {
      // The always-true "0=0" lets the criteria condition follow with " and ".
      String sql = "select " + FIELDS + " from FLAG f where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      stmt = con.prepareStatement(sql + " order by f.PRIORITY, f.CODE");
      // Criteria variables start at position 1 here, because this query has no other parameter.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        Flag flag = new Flag();
        fill(rs, flag, 1);
        al.add(flag);
      }
      // As in select, descriptions are attached per flag.
      for (Flag flag : al)
        flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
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
  public void loadInfo(PreparedStatement stmt, Flag flag) throws Exception
  {
    stmt.setLong(1, flag.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // Descriptions are not loaded here; loadDetails does that separately.
      fill(rs, flag, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  @Override
  public void loadDetails(Flag flag) throws ServerArchipelException
  {
    try
    {
      flag.setAllDescriptions(pdDescriptionObject.loadDescriptions(flag.getID()));
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
  }

  /**
   * Both paths bind code, priority, transfer, sort address, reason code, user and time in this
   * order. On create the key comes first and ACTIVE is inserted before the user. On store the key
   * is last. Create: 1 key, 2 to 6 fields, 7 ACTIVE, 8 user, 9 time. Store: 1 to 5 fields, 6 user,
   * 7 time, 8 key. Returns the new id, or 0 for store.
   */
  private long createOrStore(PreparedStatement stmt, Flag flag, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    if (create)
    {
      id = getTableNextID(Transaction.getConnection(), "FLAG");
      // The id is set on the flag before the insert runs, so it is already set even if the insert
      // fails.
      flag.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setString(index++, flag.getCode());
    stmt.setShort(index++, flag.getPriority());
    stmt.setInt(index++, flag.getTransfer());
    stmt.setString(index++, flag.getSortAddress());
    // A missing reason code, or one with an id of 0 or less, is stored as NULL.
    if (flag.getDefaultReasonCode() == null || flag.getDefaultReasonCode().getID() <= 0)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setLong(index++, flag.getDefaultReasonCode().getID());
    if (create)
      stmt.setString(index++, "Y");
    stmt.setLong(index++, sysUserID);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, flag.getID());
    // Zero updated rows is an error only for store, where it means the id does not exist.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // The flag gets the same time that was written to TIMESTAMP.
    flag.setTimestamp(now);
    // Descriptions are written after the flag row, using the id set above.
    pdDescriptionObject.storeDescriptions(flag.getID(), sysUserID, flag.getAllDescriptions());
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, Flag flag, long sysUserID) throws Exception
  {
    return createOrStore(stmt, flag, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, Flag flag, long sysUserID) throws Exception
  {
    createOrStore(stmt, flag, sysUserID, false);
  }

  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
  {
    // Removes the flag's option and description rows, which refer to its FLAG_ID.
    removeRecords("FLAGOPTIONS", "FLAG_ID", Long.valueOf(id));
    removeRecords("FLAG_DESC", "FLAG_ID", Long.valueOf(id));
  }

  /**
   * Flags selectable in a dialog of the given type; flagOptionsCollection (option names) narrows
   * them to flags that also have one of these options. Automatic flags only with
   * includeAutomaticFlags, inactive flags only for a look-up.
   */
  @Override
  public ArrayList<Flag> getAllSelectableFlagsForDialog(short dialogIndex, ArrayList flagOptionsCollection, boolean includeAutomaticFlags, boolean isLookUp)
      throws ServerArchipelException
  {
    ArrayList<Object> values = new ArrayList<Object>();
    // The dialog type is the first parameter, so the option names added below follow it in values.
    StringBuilder sql = new StringBuilder("select " + FIELDS + " from FLAG f where exists (select 1 from FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = 'DIALOG' and fo.DIALOGINDEX = ?) ");
    values.add(Short.valueOf(dialogIndex));
    // A null or empty collection adds no option condition.
    if (flagOptionsCollection != null && !flagOptionsCollection.isEmpty())
    {
      sql.append(" and exists (select 1 from FLAGOPTIONS fo2 where fo2.FLAG_ID = f.FLAG_ID and fo2.OPTIONNAME in (");
      for (int i = 0; i < flagOptionsCollection.size(); i++)
      {
        sql.append(i == 0 ? "?" : ", ?");
        // One placeholder per option name, each bound as its string form. Two names give "in (?,
        // ?)" and values [dialogIndex, name1, name2].
        values.add(String.valueOf(flagOptionsCollection.get(i)));
      }
      sql.append(")) ");
    }
    // Flags used by any automatic flag are left out.
    if (!includeAutomaticFlags)
      sql.append(" and not exists (select 1 from AUTOMATICFLAG af where af.FLAG_ID = f.FLAG_ID) ");
    // A look-up also lists inactive flags.
    sql.append(activeOnly(isLookUp)).append(" order by f.PRIORITY, f.CODE");
    return select(sql.toString(), values.toArray());
  }

  /**
   * Flags matching the criteria that no automatic flag uses, apart from the given one.
   */
  @Override
  public ArrayList getNoAutomaticFlagCollection(SelectionCriteria sc, long automaticFlagID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Flag> al = new ArrayList<Flag>();
    try
    {
      // Excludes flags that some other automatic flag uses. Flags used by automaticFlagID itself
      // stay in. With 0, every flag used by an automatic flag with a non-zero id is excluded.
      String sql = "select " + FIELDS + " from FLAG f where not exists (select 1 from AUTOMATICFLAG af where af.FLAG_ID = f.FLAG_ID and af.AUTOMATICFLAG_ID <> ?) ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      stmt = con.prepareStatement(sql + " order by f.PRIORITY, f.CODE");
      // The automatic flag id takes position 1, so the criteria variables are bound from position
      // 2.
      stmt.setLong(1, automaticFlagID);
      if (sqlWhere != null)
        doBindVariables(2, stmt, sc);
      rs = stmt.executeQuery();
      // Unlike getCollection, this path does not load descriptions.
      while (rs.next())
      {
        Flag flag = new Flag();
        fill(rs, flag, 1);
        al.add(flag);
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
  public ArrayList getAllFlagsNoAutomatic(short dialogType, boolean showEverything) throws ServerArchipelException
  {
    // Same as the dialog query, without option names. showEverything also includes inactive flags.
    return select("select " + FIELDS + " from FLAG f where exists (select 1 from FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = 'DIALOG' and fo.DIALOGINDEX = ?) "
        + " and not exists (select 1 from AUTOMATICFLAG af where af.FLAG_ID = f.FLAG_ID) " + activeOnly(showEverything) + " order by f.PRIORITY, f.CODE",
        Short.valueOf(dialogType));
  }

  /**
   * Flags available in the web for the web type, for every customer or for the given one.
   */
  @Override
  public ArrayList<Flag> getAllFlagsForWeb(int webType, long customerID, boolean isLookup) throws ServerArchipelException
  {
    // Options without a customer apply to every customer. A customer id matches only options for
    // that customer, so 0 matches only the customer-less options unless a row holds 0.
    return select("select " + FIELDS + " from FLAG f where exists (select 1 from FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = 'WEB' and fo.DIALOGINDEX = ? "
        + " and (fo.CUSTOMER_ID is null or fo.CUSTOMER_ID = ?)) " + activeOnly(isLookup) + " order by f.PRIORITY, f.CODE", Integer.valueOf(webType), Long.valueOf(customerID));
  }

  @Override
  public boolean areFlagsForWebAvailable() throws ServerArchipelException
  {
    // Loads full flags with descriptions only to test whether any active flag has a WEB option.
    return !select("select " + FIELDS + " from FLAG f where f.ACTIVE = 'Y' and exists (select 1 from FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = ?)", "WEB")
        .isEmpty();
  }

  @Override
  public Flag getFlagForPlantFlagSettings(long plantID) throws ServerArchipelException
  {
    // Without an order by, which matching flag comes first is left to the database. Inactive flags
    // are not excluded here.
    ArrayList<Flag> flags = select("select " + FIELDS + " from FLAG f, FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = 'PLANTSETTINGS' and fo.PLANT_ID = ?",
        Long.valueOf(plantID));
    return flags.isEmpty() ? null : flags.get(0);
  }

  @Override
  public long getFlagForFlagGarments(String locationCode) throws ServerArchipelException
  {
    ArrayList<Flag> flags = select("select " + FIELDS + " from FLAG f, FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = 'FLAGGARMENTS' and fo.LOCATIONCODE = ? "
        + " and f.ACTIVE = 'Y'", locationCode);
    // Gives only the id, 0 when no active flag has an option for the location code.
    return flags.isEmpty() ? 0 : flags.get(0).getID();
  }

  @Override
  public Flag getFlagForAutomaticFlagID(long automaticFlagID) throws ServerArchipelException
  {
    // null when no automatic flag has this id.
    ArrayList<Flag> flags = select("select " + FIELDS + " from FLAG f, AUTOMATICFLAG af where af.FLAG_ID = f.FLAG_ID and af.AUTOMATICFLAG_ID = ?", Long.valueOf(automaticFlagID));
    return flags.isEmpty() ? null : flags.get(0);
  }

  /**
   * The transfer of the flag in the pool scan of the packing assistant; 0 when it is not available
   * there.
   */
  @Override
  public short getFlagOptsForPackingAssistantPoolScan(long flagID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = con.prepareStatement("select TRANSFER from FLAGOPTIONS where FLAG_ID = ? and OPTIONNAME = 'POOLSCAN'");
      stmt.setLong(1, flagID);
      rs = stmt.executeQuery();
      // Takes TRANSFER from the first POOLSCAN row. A NULL TRANSFER reads as 0, the same as no
      // row. The finally block still closes the statement after this return.
      if (rs.next())
        return rs.getShort(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Reached when no row exists, or when handle returns after an exception.
    return 0;
  }

  /**
   * Code, description (session language, else the code) and transfer of every active flag.
   */
  @Override
  public ArrayList<FlagDTO> getAllFlagsForRA() throws ServerArchipelException
  {
    ArrayList<FlagDTO> list = new ArrayList<FlagDTO>();
    // The language condition sits in the join, not in the where clause, so flags without a
    // description in that language still appear. Their description then falls back to the code.
    for (FlagRow flag : readWithDescription("select f.FLAG_ID, f.CODE, fd.DESCRIPTION, f.TRANSFER from FLAG f left outer join FLAG_DESC fd on fd.FLAG_ID = f.FLAG_ID and fd.LANGUAGE_ID = ? "
        + " where f.ACTIVE = 'Y' order by f.PRIORITY, f.CODE"))
    {
      FlagDTO dto = new FlagDTO();
      dto.setID(flag.id);
      dto.setCode(flag.code);
      dto.setDescription(flag.description);
      // The flag's transfer is what the DTO gets as its flag type.
      dto.setFlagType(flag.transfer);
      list.add(dto);
    }
    return list;
  }

  /**
   * Flags the customer's garments can get at item dispense.
   */
  @Override
  public List<ItemDispenseFlagDTO> getAllFlagsForGarments(long customerID) throws ServerArchipelException
  {
    List<ItemDispenseFlagDTO> list = new ArrayList<ItemDispenseFlagDTO>();
    // The language is bound first, as readWithDescription requires, and the customer id second.
    for (FlagRow flag : readWithDescription("select f.FLAG_ID, f.CODE, fd.DESCRIPTION, f.TRANSFER from FLAG f left outer join FLAG_DESC fd on fd.FLAG_ID = f.FLAG_ID and fd.LANGUAGE_ID = ? "
        + " where f.ACTIVE = 'Y' and exists (select 1 from FLAGOPTIONS fo where fo.FLAG_ID = f.FLAG_ID and fo.OPTIONNAME = 'ITEMDISPENSE' "
        + " and (fo.CUSTOMER_ID is null or fo.CUSTOMER_ID = ?)) order by f.PRIORITY, f.CODE", Long.valueOf(customerID)))
    {
      ItemDispenseFlagDTO dto = new ItemDispenseFlagDTO();
      dto.setId(flag.id);
      dto.setCode(flag.code);
      dto.setDescription(flag.description);
      list.add(dto);
    }
    return list;
  }

  /**
   * Id, code, description in the session language (the code when there is none) and transfer of a
   * flag, as the mobile lists need them.
   */
  private static final class FlagRow
  {
    /**
     * Values of columns 1 to 4 of a readWithDescription query.
     */
    long id;
    String code;
    String description;
    int transfer;
  }

  /**
   * Reads id, code, description and transfer; the session language is the first bind value.
   */
  private ArrayList<FlagRow> readWithDescription(String sql, Object... values) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FlagRow> al = new ArrayList<FlagRow>();
    try
    {
      stmt = con.prepareStatement(sql);
      // The language id always takes position 1, so every query passed here must have the language
      // placeholder first; the other values follow from position 2.
      stmt.setLong(1, AppServer.getCurrentSession().getCurrentLanguage().getID());
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 2, values[i]);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        FlagRow row = new FlagRow();
        row.id = rs.getLong(1);
        row.code = rs.getString(2);
        String description = rs.getString(3);
        // A NULL description, such as from an unmatched outer join, is replaced by the code.
        row.description = description != null ? description : row.code;
        row.transfer = rs.getInt(4);
        al.add(row);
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
}
