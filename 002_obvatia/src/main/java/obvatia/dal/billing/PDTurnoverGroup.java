/*
 * Reads and writes turnover groups in the TURNOVERGROUP table, along with their optional tax
 * group, their sales journal group, their per-language descriptions and their ledger accounts. The
 * constructor supplies the SQL strings that the inherited load, create, store and remove flow
 * executes, and initialize points the description helper at TURNOVERGROUP_DESC. create and store
 * both go through createOrStore, and the after-create and after-store hooks then save the ledger
 * accounts. getCollection builds a join query and binds language ids before the where-clause
 * variables; the remaining methods are read-only lookups that return a flag, a list or a code.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDTurnoverGroup
  extends PersistenceDelegate<TurnoverGroup>
  implements IPDTurnoverGroup
{
  /**
   * Handles the per-language descriptions of a turnover group; it is bound to the description
   * table in initialize and used for loading and storing all descriptions.
   */
  private final DescriptionObjectPDHelper pdDescriptionObject;
  /**
   * Used by getCollection to read the SALESJOURNALGROUP columns that follow the turnover group's
   * own columns in each row.
   */
  private IPDSalesJournalGroup pdSalesJournalGroup;
  
  @Autowired
  public PDTurnoverGroup(DescriptionObjectPDHelper pdDescriptionObject)
  {
    this.pdDescriptionObject = pdDescriptionObject;
    // The column order matters: LOAD selects these fields, and loadInfo reads them with
    // readDataIntoObject starting at column 2, so salesjournalgroup_id through taxgroup_id must
    // stay in this sequence.
    this.TABLE_FIELDS = "turnovergroup_id, salesjournalgroup_id, code, legacycode, active, systemuser_id , timestamp, taxgroup_id";
    // createOrStore binds the parameters in exactly this order, with the new id first.
    this.CREATE = "insert into TURNOVERGROUP (turnovergroup_id, salesjournalgroup_id, code, legacycode, active, systemuser_id , timestamp, taxgroup_id) values (?, ?, ?, ?, ?, ?, ?, ?)";
    // turnovergroup_id is the last placeholder here, which is why createOrStore binds the id after
    // all other values on an update.
    this.STORE = "update TURNOVERGROUP set salesjournalgroup_id = ?, code = ?, legacycode = ?, active = ?,  systemuser_id = ?, timestamp = ?, taxgroup_id = ?   where turnovergroup_id = ?";
    this.LOAD = new StringBuilder().append("select ").append(this.TABLE_FIELDS).append(" from TURNOVERGROUP where turnovergroup_id = ? ").toString();
    this.REMOVE = "delete from TURNOVERGROUP where turnovergroup_id = ?";
  }
  
  @PostConstruct
  public void initialize()
  {
    // Must run before any description is loaded or stored, since it tells the helper which
    // description table to use.
    this.pdDescriptionObject.initialize("TURNOVERGROUP_DESC");
  }
  
  @Override
  public ArrayList getCollection(SelectionCriteria sc)
    throws ServerArchipelException
  {
    // Defaults to loading both the ledger accounts and every description.
    return getCollection(sc, true);
  }
  
  @Override
  public ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts)
    throws ServerArchipelException
  {
    // Defaults to loading every language's descriptions rather than only the current one.
    return getCollection(sc, loadLedgerAccounts, true);
  }
  
  @Override
  public ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts, boolean loadAllDescriptions)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    
    boolean excludeDefinedForTaxes = false;
    try
    {
      if (sc != null)
      {
        // "excludeDefinedForTaxes" is a flag, not a column condition: it is removed from the
        // caller's criteria before getSQLWhere runs and is turned into the NOT IN subquery added
        // below.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("excludeDefinedForTaxes");
        if (co != null)
        {
          excludeDefinedForTaxes = true;
          sc.removeCondition(co);
        }
      }
      // Resulting columns are 1-8 for the turnover group, 9-10 for the tax group code and
      // description, then the current-language description (only when loadAllDescriptions is
      // false), then the sales journal group description, then the generic SALESJOURNALGROUP
      // fields. The left outer join keeps groups that have no tax group, while the join to
      // SALESJOURNALGROUP in the where clause drops groups without a matching sales journal group.
      String sqlStatement = new StringBuilder().append("SELECT TG.TURNOVERGROUP_ID,TG.SALESJOURNALGROUP_ID,TG.CODE,TG.LEGACYCODE, TG.ACTIVE,TG.SYSTEMUSER_ID,TG.TIMESTAMP,TG.TAXGROUP_ID , T.CODE, T.DESCRIPTION ").append(!loadAllDescriptions ? new StringBuilder().append(",").append(getCFsDescriptionSubSelect("TG.TURNOVERGROUP_ID", "TURNOVERGROUP", "?")).toString() : "").append(", ").append(PersistenceDelegate.getCFsDescriptionSubSelect("SALESJOURNALGROUP.SALESJOURNALGROUP_ID", "SALESJOURNALGROUP", "?")).append(", ").append(getGenericTableFields("SALESJOURNALGROUP", SalesJournalGroup.class)).append("  FROM TURNOVERGROUP TG ").append("  left outer join TAXGROUP T on TG.TAXGROUP_ID = T.TAXGROUP_ID, ").append("       SALESJOURNALGROUP  ").append(" where SALESJOURNALGROUP.SALESJOURNALGROUP_ID = TG.SALESJOURNALGROUP_ID ").toString();
      
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(new StringBuilder().append(" and ").append(sqlWhere).toString());
      }
      if (excludeDefinedForTaxes) {
        sqlStatement = sqlStatement.concat(" and TG.TURNOVERGROUP_ID not in (select distinct TAXGROUP.TURNOVERGROUP_ID from TAXGROUP  where TAXGROUP.TURNOVERGROUP_ID is not null) ");
      }
      stmt = con.prepareStatement(sqlStatement);
      // Placeholders are bound in the order they appear. With loadAllDescriptions false, the
      // language id goes into 1 and 2 and the where-clause variables start at 3. With it true,
      // only 1 takes the language id and the where variables start at 2.
      int idx = 1;
      if (!loadAllDescriptions) {
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      }
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      if (sqlWhere != null) {
        doBindVariables(idx, stmt, sc);
      }
      rs = stmt.executeQuery();
      
      // The fetch size is only used as an initial capacity hint; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        long id = rs.getLong(1);
        TurnoverGroup turnovergroup = new TurnoverGroup(id);
        
        long salesJournalGroupID = rs.getLong(2);
        turnovergroup.setSalesJournalGroup(new SalesJournalGroup(salesJournalGroupID));
        
        turnovergroup.setCode(rs.getString(3));
        turnovergroup.setLegacyCode(rs.getString(4));
        turnovergroup.setActive("Y".equals(rs.getString(5)));
        turnovergroup.setSystemUserID(rs.getLong(6));
        turnovergroup.setTimestamp(rs.getTimestamp(7));
        
        long taxGroupID = rs.getLong(8);
        // getLong returns 0 for SQL NULL, so wasNull tells a missing tax group apart from a real
        // id. Columns 9 and 10 are only read when a tax group is present.
        if (!rs.wasNull())
        {
          turnovergroup.setTaxGroup(new TaxGroup(taxGroupID));
          turnovergroup.getTaxGroup().setCode(rs.getString(9));
          turnovergroup.getTaxGroup().setDescription(rs.getString(10));
        }
        // 11 is the first column after the fixed turnover group and tax group columns.
        idx = 11;
        if (loadAllDescriptions) {
          // Loading all descriptions runs a separate query for every row. Otherwise the single
          // description at column 11 is tagged with the session's current language.
          turnovergroup.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(turnovergroup.getID()));
        } else {
          turnovergroup.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        // The sales journal group description sits at column 11 or 12, depending on whether the
        // turnover group description column was selected.
        turnovergroup.getSalesJournalGroup().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
        
        // Returns the index just after the columns it consumed. Nothing after this call reads
        // further columns.
        idx = this.pdSalesJournalGroup.readDataIntoObject(rs, turnovergroup.getSalesJournalGroup(), idx);
        if (loadLedgerAccounts) {
          // Runs one more query per row to fetch the ledger accounts.
          turnovergroup.setLedgerAccounts(genericLoadAll(turnovergroup.getID(), LedgerAcctsPerTurnovergroup.class));
        }
        al.add(turnovergroup);
      }
      return al;
    }
    catch (Exception e)
    {
      // Once the handler returns without throwing, the method falls through to return al, which is
      // still null if the failure happened before the list was created.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  
  @Override
  public int readDataIntoObject(ResultSet rs, TurnoverGroup po, int idx)
    throws SQLException
  {
    TurnoverGroup turnovergroup = po;
    
    long salesJournalGroupID = rs.getLong(idx++);
    turnovergroup.setSalesJournalGroup(new SalesJournalGroup(salesJournalGroupID));
    turnovergroup.setCode(rs.getString(idx++));
    turnovergroup.setLegacyCode(rs.getString(idx++));
    turnovergroup.setActive("Y".equals(rs.getString(idx++)));
    turnovergroup.setSystemUserID(rs.getLong(idx++));
    turnovergroup.setTimestamp(rs.getTimestamp(idx++));
    
    long taxGroupID = rs.getLong(idx++);
    if (!rs.wasNull()) {
      turnovergroup.setTaxGroup(new TaxGroup(taxGroupID));
    } else {
      turnovergroup.setTaxGroup(null);
    }
    return idx;
  }
  
  @Override
  public void loadInfo(PreparedStatement stmt, TurnoverGroup po)
    throws Exception
  {
    ResultSet rs = null;
    try
    {
      TurnoverGroup turnovergroup = po;
      
      // LOAD's single placeholder is the turnover group id.
      stmt.setLong(1, turnovergroup.getID());
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        // Starts at 2 because column 1 is the id, which the object already holds.
        readDataIntoObject(rs, turnovergroup, 2);
        turnovergroup.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(turnovergroup.getID()));
        turnovergroup.setLedgerAccounts(genericLoadAll(turnovergroup.getID(), LedgerAcctsPerTurnovergroup.class));
      }
      else
      {
        // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, so the
        // caller's error handling can recognise it.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }
    finally
    {
      DbUtils.close(rs);
    }
  }
  
  @Override
  public void loadDetails(TurnoverGroup po)
    throws ServerArchipelException
  {
    TurnoverGroup turnovergroup = po;
    
    // readDataIntoObject leaves the sales journal group holding only its id; this call loads the
    // rest of its data.
    genericLoadInfo(turnovergroup.getSalesJournalGroup());
  }
  
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception
  {
    long id = 0L;
    
    int index = 1;
    
    TurnoverGroup turnovergroup = (TurnoverGroup)po;
    if (createOperation)
    {
      id = getTableNextID(Transaction.getConnection(), "TURNOVERGROUP");
      stmt.setLong(index++, id);
      po.setID(id);
    }
    stmt.setLong(index++, turnovergroup.getSalesJournalGroup().getID());
    stmt.setString(index++, turnovergroup.getCode());
    stmt.setString(index++, turnovergroup.getLegacyCode());
    stmt.setString(index++, turnovergroup.isActive() ? "Y" : "N");
    
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    
    if (turnovergroup.getTaxGroup() != null) {
      stmt.setLong(index++, turnovergroup.getTaxGroup().getID());
    } else {
      // Type code 2 is java.sql.Types.NUMERIC; a null tax group is written as a NULL taxgroup_id.
      stmt.setNull(index++, 2);
    }
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that touches no rows means the id does not exist, which is reported the same way
    // as in loadInfo.
    if ((!createOperation) && (rows == 0)) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    if (createOperation) {
      // Descriptions are saved only after the row itself has been written.
      this.pdDescriptionObject.storeDescriptions(id, sysUserID, turnovergroup.getAllDescriptions());
    } else {
      this.pdDescriptionObject.storeDescriptions(turnovergroup.getID(), sysUserID, turnovergroup.getAllDescriptions());
    }
    return id;
  }
  
  @Override
  protected void actionsAfterCreatePO(TurnoverGroup obj)
    throws ServerArchipelException
  {
    // Creating a group reuses the store hook, so its ledger accounts are saved exactly as they are
    // on an update.
    actionsAfterStorePO(obj);
  }
  
  @Override
  protected void actionsAfterStorePO(TurnoverGroup obj)
    throws ServerArchipelException
  {
    TurnoverGroup turnovergroup = obj;
    
    // Saves the ledger account links under the turnover group id.
    genericStoreAll(turnovergroup.getID(), turnovergroup.getLedgerAccounts());
  }
  
  @Override
  public long create(PreparedStatement stmt, TurnoverGroup po, long sysUserID)
    throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }
  
  @Override
  public void store(PreparedStatement stmt, TurnoverGroup po, long sysUserID)
    throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }
  
  @Override
  public String getDBColumnByProperty(String property)
  {
    // Maps filter property names to the aliased columns used in getCollection's SQL (TG for
    // turnover group, T for tax group). Any other name throws IllegalArgumentException.
    if (property.equals("active")) {
      return "TG.ACTIVE";
    }
    if (property.equals("taxGroup_id")) {
      return "TG.TAXGROUP_ID";
    }
    if (property.equals("taxgroup_code")) {
      return "T.CODE";
    }
    throw new IllegalArgumentException(new StringBuilder().append("Wrong property : ").append(property).toString());
  }
  
  @Override
  public boolean existsTurnoverGroupOnCustomerLevel()
    throws ServerArchipelException
  {
    // -999 is the marker for "no particular customer", meaning every customer-level definition is
    // counted.
    return existsTurnoverGroupOnCustomerLevel(-999L);
  }
  
  @Override
  public boolean existsTurnoverGroupOnCustomerLevel(long customerID)
    throws ServerArchipelException
  {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    String extraCondition = "";
    String extraConditionWCat = "";
    try
    {
      // For a specific customer, each of the four count queries gets one customer_id placeholder.
      // The weighing-category query reaches the customer through weighingcategpercustomer.
      if (customerID != -999L) {
        extraCondition = "where customer_id = ? ";
      }
      if (customerID != -999L) {
        extraConditionWCat = "cw, weighingcategpercustomer wcat \twhere cw.weighingcategpercustomer_id = wcat.weighingcategpercustomer_id and wcat.customer_id = ? ";
      }
      stmt = conn.prepareStatement(new StringBuilder().append("select count(*) from customerinvlinetypetogdef ").append(extraCondition).append(" union all ").append(" select count(*) from customerproducttogdef ").append(extraCondition).append(" union all ").append(" select count(*) from customerspecialchargetogdef ").append(extraCondition).append(" union all ").append(" select count(*) from customerweighingcategtogdef ").append(extraConditionWCat).toString());
      // The placeholders are bound 1 to 4 in the same order as the union branches; without a
      // customer the query has no placeholders.
      if (customerID != -999L)
      {
        stmt.setLong(1, customerID);
        stmt.setLong(2, customerID);
        stmt.setLong(3, customerID);
        stmt.setLong(4, customerID);
      }
      rs = stmt.executeQuery();
      // union all keeps one row per table even when counts are equal, so any positive count makes
      // the result true.
      while (rs.next()) {
        if (rs.getLong(1) > 0L)
        {
          result = true;
          break;
        }
      }
    }
    catch (Exception ex)
    {
      // On an error the handler is called and the method returns whatever result was reached,
      // which is false if no positive count had been read.
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
    }
    return result;
  }
  
  @Override
  public ArrayList getTurnoverGroupsNotLinkedToVATCodes()
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList lines = null;
    try
    {
      Customer cust = null;
      int idx = 1;
      
      // Selects active groups that no TAXGROUP row references through its turnovergroup_id.
      String sqlStatement = " select TG.TURNOVERGROUP_ID, TG.CODE  from TURNOVERGROUP TG where TG.Active = 'Y' and not exists (select T.TAXGROUP_ID  from TAXGROUP T   where TG.TURNOVERGROUP_ID = T.Turnovergroup_ID) ";
      
      sqlStatement = new StringBuilder().append(sqlStatement).append(" order by TG.Code ").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      
      rs = stmt.executeQuery();
      lines = new ArrayList();
      while (rs.next())
      {
        long id = rs.getLong(1);
        TurnoverGroup turnovergroup = new TurnoverGroup(id);
        turnovergroup.setCode(rs.getString(2));
        // Loads descriptions with one extra query per group.
        turnovergroup.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(turnovergroup.getID()));
        lines.add(turnovergroup);
      }
      return lines;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return lines;
  }
  
  @Override
  public ArrayList getTurnoverGroupsNotAllocatable()
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList lines = null;
    try
    {
      Customer cust = null;
      int idx = 1;
      
      // Selects active groups that some TAXGROUP row references as its notallocatableturnover_id.
      String sqlStatement = " select TG.TURNOVERGROUP_ID, TG.CODE  from TURNOVERGROUP TG where TG.Active = 'Y' and exists (select T.TAXGROUP_ID  from TAXGROUP T   where TG.TURNOVERGROUP_ID = T.notallocatableturnover_id) ";
      
      sqlStatement = new StringBuilder().append(sqlStatement).append(" order by TG.Code ").toString();
      
      stmt = con.prepareStatement(sqlStatement);
      
      rs = stmt.executeQuery();
      lines = new ArrayList();
      while (rs.next())
      {
        long id = rs.getLong(1);
        TurnoverGroup turnovergroup = new TurnoverGroup(id);
        turnovergroup.setCode(rs.getString(2));
        // Loads descriptions with one extra query per group.
        turnovergroup.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(turnovergroup.getID()));
        lines.add(turnovergroup);
      }
      return lines;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return lines;
  }
  
  @Override
  public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(long invLineTypeID, int subType)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    TurnoverGroup tg = null;
    try
    {
      // Only the turnovergroup_id column of the matching subtype row is used; if several rows
      // match, only the first is read.
      String sqlStatement = "select ils.invoicelinesubtype_id, ils.subtype, ils.turnovergroup_id \nfrom invoicelinesubtype ils\nwhere ils.invoicelinetype_id = ? and ils.subtype = ? ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invLineTypeID);
      stmt.setInt(2, subType);
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        long turnoverGroupID = rs.getLong(3);
        // A NULL or 0 turnovergroup_id reads as 0 and leaves the result null.
        if (turnoverGroupID > 0L)
        {
          tg = new TurnoverGroup(turnoverGroupID);
          loadInfo(tg);
        }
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
    return tg;
  }
  
  @Override
  public String getTurnoverGroupCodeForInvoiceLineType(long invLineTypeID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select TG.CODE\nfrom INVOICELINETYPE ILP, TURNOVERGROUP TG\nwhere ILP.INVOICELINETYPE_ID = ?\nand ILP.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invLineTypeID);
      
      rs = stmt.executeQuery();
      // Returns an empty string when the invoice line type is missing or has no matching turnover
      // group; the same value is returned after a handled error.
      if (!rs.next()) {
        return "";
      }
      return rs.getString(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return "";
  }
  
  @Override
  public String getRentTurnoverGroupCodeForProduct(long productID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // The rent turnover group is found through the product's product group, not through the
      // product itself.
      String sqlStatement = " select TG.CODE\n  from PRODUCT P, PRODUCTGROUP PG, TURNOVERGROUP TG\n where P.PRODUCT_ID = ?\n   and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n   and PG.RENTTURNOVERGROUP_ID = TG.TURNOVERGROUP_ID\n";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      
      rs = stmt.executeQuery();
      // Returns an empty string when the product, its group or the rent turnover group is missing.
      if (!rs.next()) {
        return "";
      }
      return rs.getString(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return "";
  }
}
