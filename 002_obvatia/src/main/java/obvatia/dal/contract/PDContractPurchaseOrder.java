/*
 * Reads and writes contract purchase order rows and answers the lookups built on them: full loads,
 * combo lists, customer and usage tabs, the monitor grid and invoiced-amount upkeep. Create and
 * store both run through createOrStore, which binds the insert or update statements that the
 * constructor hands to PDPOChild. After a create, actionsAfterCreate writes the invoice line type
 * links, the order lines and an optional purchase order replacement. Three SQL CASE fragments for
 * percentage remaining, estimated weeks remaining and weeks until expiry are shared by the
 * selects, the filters and the sort-column mapping. The query and update methods take their
 * connection from Transaction and pass caught exceptions to ExceptionHandlerServer, after which
 * many return null or a partly filled list.
 */
package obvatia.dal.contract;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.contract.DTOContractPOMonitor;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for ContractPurchaseOrder, a child of a contract, as getParentID shows.
 * Statement text, column order and bind order must stay in step across the SQL builders,
 * createOrStore and the row readers below.
 */
@Repository
public final class PDContractPurchaseOrder extends PDPOChild<ContractPurchaseOrder> implements IPDContractPurchaseOrder
{
   /**
    * Writes and reads the purchase-order-to-invoice-line-type link rows through the three
    * CONTRACTPOINVOICELINETYPE statements declared below.
    */
   private IPDInvoiceLineType pdInvoiceLineType; 
   /**
    * Supplies the star size definition ID. Line filters accept that size in place of the requested
    * size definition.
    */
   private IPDSizeDefinition pdSizeDefinition;
   /**
    * Supplies the customer links shown on each purchase order row, and performs the purchase order
    * replacement after a create.
    */
   private IPDContractPOCustomer pdContractPOCustomer;

   /**
    * Takes one bound purchase order ID and returns its link rows. loadDetails passes it to
    * pdInvoiceLineType.loadRelatedChildren.
    */
   public static final String LOAD_CONTRACTPOINVOICELINETYPE =
        "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP"
        + " from CONTRACTPOINVOICELINETYPE"
        + " where CONTRACTPURCHASEORDER_ID = ? ";

   /**
    * Its four placeholders follow the column order purchase order ID, invoice line type ID, user
    * ID and timestamp. The helper that runs it must bind in that order.
    */
   public static final String ADD_CONTRACTPOINVOICELINETYPE =
        "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";

   /**
    * Removes one link, keyed by purchase order ID and invoice line type ID. It is used with
    * ADD_CONTRACTPOINVOICELINETYPE, so the helper can add and remove links to match the object's
    * list.
    */
   public static final String REMOVE_CONTRACTPOINVOICELINETYPE =
        "delete from CONTRACTPOINVOICELINETYPE"
        + " where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";
   //CPO Control
   private static final String sqlForPercentageRemaining = 
              "       case" +
              "          when CPO.VALUE > 0 then" +
              "           (1 - (CPO.INVOICEDAMOUNT / CPO.VALUE)) * 100" +
              "          else" +
              "           0" +
              "        end";
   //CPO Control
   private static final String sqlForEstimatedWeeksRemaining =
      "       case" +
      "          when cast((sysdate - CPO.STARTDATE) / 7 as integer) > 0 and" +
      "               CPO.INVOICEDAMOUNT > 0 then" +
      "           cast((CPO.VALUE - CPO.INVOICEDAMOUNT) /" +
      "                (CPO.INVOICEDAMOUNT /" +
      "                cast((sysdate - CPO.STARTDATE) / 7 as integer)) as" +
      "                integer)" +
      "          when CPO.INVOICEDAMOUNT > 0 then" +
      "           cast((CPO.VALUE - CPO.INVOICEDAMOUNT) /" +
      "                (CPO.INVOICEDAMOUNT) as integer)" +
      "          when CPO.EXPIRATIONDATE > sysdate then" +
      "           cast((CPO.EXPIRATIONDATE - sysdate) / 7 as integer)" +
      "          else" +
      "           0" +
      "        end";
   //CPO Control
   private static final String sqlForExpiresWeeks =
      "       case" +
      "          when CPO.EXPIRATIONDATE > sysdate then" +
      "           cast((CPO.EXPIRATIONDATE - sysdate) / 7 as integer)" +
      "          else" +
      "           0" +
      "        end";

  /**
   * Builds the insert, update and delete text once and passes it to the parent. It also stores the
   * same text and the single-record select in the inherited CREATE, STORE, REMOVE and LOAD fields
   * used by the generic paths.
   */
  public PDContractPurchaseOrder()
  {
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    // LOAD selects columns in the order loadInfo reads them. Its last column is the estimated
    // weeks CASE expression, so any column change here must be mirrored in loadInfo.
    LOAD = getSQLSelectOneRecord();
    // Sets the inherited additionalColumnsByRowNum buffer to a 1x1 array. It is not otherwise
    // referenced in this class.
    additionalColumnsByRowNum = new Object[1][1];
  }

  /**
   * Same as the two-argument form with showOnlyActive false, so expired and closed purchase orders
   * are included.
   */
  public ArrayList getCollection (SelectionCriteria sc)
                       throws ServerArchipelException
  {
    return getCollection(sc, false);
  }

  /**
   * Loads full purchase orders matching the criteria, with business unit code and description from
   * an outer join and the estimated weeks expression as the last column. For each row it runs a
   * separate query for the customer links. It returns null if the handler returns after an
   * exception raised before the list was created.
   */
  public ArrayList getCollection (SelectionCriteria sc, boolean showOnlyActive)
                       throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try
    {

      // The where 0=0 lets each later filter be appended with a leading AND, whether or not
      // showOnlyActive or criteria conditions are present.
      String sqlStatement =
         "  select cpo.CONTRACTPURCHASEORDER_ID, cpo.CONTRACT_ID, cpo.PURCHASEORDERNUMBER, cpo.STARTDATE, cpo.EXPIRATIONDATE, cpo.VALUE, \n" +
         "        cpo.INVOICEDAMOUNT, cpo.WARNPERCENTAGE, cpo.WARNDAYS, cpo.CLOSEACTION, cpo.MAXPERCENTAGE, cpo.INVOICELINETYPESPERPO, cpo.BUSINESSUNIT_ID, \n" +
         "        cpo.SYSTEMUSER_ID, cpo.TIMESTAMP, bu.code, bu.description, cpo.SINGLECUSTOMERPO, \n" +
         //Various calculations
         sqlForEstimatedWeeksRemaining +
         " from CONTRACTPURCHASEORDER cpo" +
         "\n left outer join businessunit bu on cpo.businessunit_id=bu.businessunit_id \n" +
         " where 0=0";

      // only active CPOs if showOnlyActive = true:
      // not expired, or still having open value with close action 0
      if (showOnlyActive)
      {
         // A purchase order stays active if it has not expired, or if close action 0 still leaves
         // open value. For example, an expired order with value 1000, invoiced 800 and close
         // action 0 is kept, while the same order with close action 1 is dropped.
         sqlStatement = sqlStatement + " and (cpo.expirationdate >= sysdate or " +
                        "     (cpo.value > cpo.invoicedamount and cpo.closeaction = 0))";
      }

      // getSQLWhere turns the remaining criteria into SQL through the column mappings. null means
      // no conditions, and then nothing is appended and nothing is bound.
      final String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sqlStatement);
      // Binding only when a where clause was built keeps the placeholder count equal to the bound
      // values. The active filter adds no placeholders of its own.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      // The driver's fetch size is only an initial capacity hint. The list still grows to hold
      // every row.
      al = new ArrayList(rs.getFetchSize());
      while ( rs.next() )
      {
        // The columns are read in select order: ID, contract, number, dates, amounts, warn
        // settings, close action, max percentage, flag, business unit, user, timestamp, unit code
        // and description, single-customer flag, then estimated weeks.
        int index = 1;
        ContractPurchaseOrder contractPurchaseOrder = new ContractPurchaseOrder(rs.getLong(index++));
        contractPurchaseOrder.setContract(new Contract(rs.getLong(index++)));
        contractPurchaseOrder.setPurchaseOrderNumber(rs.getString(index++));
        contractPurchaseOrder.setStartDate(rs.getDate(index++));
        contractPurchaseOrder.setExpirationDate(rs.getDate(index++));
        contractPurchaseOrder.setValue(rs.getDouble(index++));
        contractPurchaseOrder.setInvoicedAmount(rs.getDouble(index++));
        contractPurchaseOrder.setWarnPercentage(rs.getDouble(index++));
        contractPurchaseOrder.setWarnDays(rs.getInt(index++));
        contractPurchaseOrder.setCloseAction(rs.getInt(index++));
        contractPurchaseOrder.setMaxPercentage(rs.getDouble(index++));
        // Y/N columns become booleans. Any value other than Y, including null, reads as false.
        contractPurchaseOrder.setInvoiceLineTypesPerPo("Y".equals(rs.getString(index++)));
        long businessUnitId = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull tells a missing business unit apart from ID
        // 0. Without a unit the object gets null rather than a BusinessUnit(0).
        if (rs.wasNull())
          contractPurchaseOrder.setBusinessUnit(null);
        else
          contractPurchaseOrder.setBusinessUnit(new BusinessUnit(businessUnitId));
        contractPurchaseOrder.setSystemUserID(rs.getLong(index++));
        contractPurchaseOrder.setTimestamp(rs.getTimestamp(index++));
        // The code and description come from the outer join. They are copied only when the row has
        // a business unit.
        if (contractPurchaseOrder.getBusinessUnit() != null)
        {
          contractPurchaseOrder.getBusinessUnit().setCode(rs.getString(index++));
          contractPurchaseOrder.getBusinessUnit().setDescription(rs.getString(index++));
        }
        else
        {
          // Skipping both join columns keeps index aligned, so the single-customer flag and
          // estimated weeks still come from columns 18 and 19.
          index++;
          index++;
        }
        // Single customer
        contractPurchaseOrder.setSingleCustomerPO("Y".equals(rs.getString(index++)));
        //CPO Control
        contractPurchaseOrder.setEstimatedWeeksRemaining(rs.getInt(index++));

        //This is for customers data source for result in a purchase order tab
        contractPurchaseOrder.setContractPOCustomers(pdContractPOCustomer.
              getContractPOCustomerDTOsForContractPurchaseOrderID(contractPurchaseOrder.getID()));
        
        // The row is added only after its customer links have been loaded. A failure in that
        // per-row lookup goes to the catch block, and the rows added so far are kept.
        al.add(contractPurchaseOrder);
      }
    }
    catch (Exception e)
    {
      // The handler decides whether to rethrow. If it returns, the method falls through and
      // returns the list as far as it was built.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        // Closing in finally frees the result set and statement on both success and failure. The
        // connection stays open because it belongs to Transaction.
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
    }
    return al;
  }

  /**
   * Fills an existing object from the row with its ID, mutating the caller's instance in place. A
   * missing row becomes an SQLException with NO_DATA_FOUND, which goes to the handler.
   */
  public void loadInfo (ContractPurchaseOrder po)
              throws ServerArchipelException
  {
    ContractPurchaseOrder contractPurchaseOrder = po;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
    try
    {
      {
      // LOAD is the single-record select built in the constructor. Its only placeholder is the
      // purchase order ID.
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(1, contractPurchaseOrder.getID());
      rs = stmt.executeQuery();
      if ( rs.next() )
      {
        // Reading starts at column 2 because column 1 is the ID the object already holds. After
        // that, the order matches getSQLSelectOneRecord column for column.
        index = 2;
        contractPurchaseOrder.setContract(new Contract(rs.getLong(index++)));
        contractPurchaseOrder.setPurchaseOrderNumber(rs.getString(index++));
        contractPurchaseOrder.setStartDate(rs.getDate(index++));
        contractPurchaseOrder.setExpirationDate(rs.getDate(index++));
        contractPurchaseOrder.setValue(rs.getDouble(index++));
        contractPurchaseOrder.setInvoicedAmount(rs.getDouble(index++));
        contractPurchaseOrder.setWarnPercentage(rs.getDouble(index++));
        contractPurchaseOrder.setWarnDays(rs.getInt(index++));
        contractPurchaseOrder.setCloseAction(rs.getInt(index++));
        contractPurchaseOrder.setMaxPercentage(rs.getDouble(index++));
        contractPurchaseOrder.setInvoiceLineTypesPerPo("Y".equals(rs.getString(index++)));
        long businessUnitId = rs.getLong(index++);
        if (rs.wasNull())
          contractPurchaseOrder.setBusinessUnit(null);
        else
          contractPurchaseOrder.setBusinessUnit(new BusinessUnit(businessUnitId));
        contractPurchaseOrder.setSystemUserID(rs.getLong(index++));
        contractPurchaseOrder.setTimestamp(rs.getTimestamp(index++));
        // Single customer
        contractPurchaseOrder.setSingleCustomerPO("Y".equals(rs.getString(index++)));
        //CPO Control
        contractPurchaseOrder.setEstimatedWeeksRemaining(rs.getInt(index++));
      }
      else
      {
        // The empty message and SQL state carry only the NO_DATA_FOUND vendor code, which the
        // exception handler can recognise.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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
  }
  /**
   * Loads the children of a purchase order that loadInfo has already filled. These are its
   * business unit, invoice line types, customer tab rows and order lines. Because of that
   * dependency it must run after loadInfo.
   */
  public void loadDetails(ContractPurchaseOrder po) throws ServerArchipelException
   {
       ContractPurchaseOrder contractPurchaseOrder = po;
       // The business unit is loaded only when present, since loadInfo sets it to null for rows
       // without one.
       if (contractPurchaseOrder.getBusinessUnit() != null) genericLoad(contractPurchaseOrder.getBusinessUnit());
       // The class name string tells the helper which type to create for each linked invoice line
       // type ID.
       contractPurchaseOrder.setContractPOInvoiceLineTypes(pdInvoiceLineType.loadRelatedChildren(
             LOAD_CONTRACTPOINVOICELINETYPE, contractPurchaseOrder.getID(), "obvatia.bl.billing.InvoiceLineType"));
       // Search for all associated customers
       contractPurchaseOrder.setContractPOCustomers(getCollectionForCustomersTab(contractPurchaseOrder.getID()));
       // Purchase order lines
       contractPurchaseOrder.setContractPurchaseOrderLines(genericLoadAll(contractPurchaseOrder.getID(), ContractPurchaseOrderLine.class));
   }


  /**
   * The parent ID is not used here, because the contract ID is taken from the object itself inside
   * createOrStore.
   */
  protected long create (PreparedStatement stmt, long parentID, ContractPurchaseOrder po, long sysUserID) throws
      Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }
  /**
   * Binds one statement for both operations. An insert takes 16 parameters starting with the new
   * ID. An update takes the same 15 data values followed by the ID in the where clause. It returns
   * the new ID on create and 0 on store.
   */
  public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws
      Exception
  {
    long id = 0;
    int index = 1;
    ContractPurchaseOrder contractPurchaseOrder = (ContractPurchaseOrder)po;
    if (createOperation)
    {
      try
      {
        // The ID is taken from a table sequence helper before binding, on the transaction's
        // connection. Any failure there is replaced by a localized SQLException, so the insert
        // never runs without an ID.
        id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDER");
      }
      catch (Exception ex)
      {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      // Setting the ID on the object before binding lets the caller and actionsAfterCreate use it
      // as the parent for the child lines and links.
      contractPurchaseOrder.setID(id);
      stmt.setLong(index++, contractPurchaseOrder.getID());
    }
    // getContract must be non-null here. A purchase order is always stored under a contract.
    stmt.setLong(index++, contractPurchaseOrder.getContract().getID());
    stmt.setString(index++, contractPurchaseOrder.getPurchaseOrderNumber());
    stmt.setDate(index++, contractPurchaseOrder.getStartDate());
    stmt.setDate(index++, contractPurchaseOrder.getExpirationDate());
    stmt.setDouble(index++, contractPurchaseOrder.getValue());
    stmt.setDouble(index++, contractPurchaseOrder.getInvoicedAmount());
    stmt.setDouble(index++, contractPurchaseOrder.getWarnPercentage());
    stmt.setInt(index++, contractPurchaseOrder.getWarnDays());
    stmt.setInt(index++, contractPurchaseOrder.getCloseAction());
    stmt.setDouble(index++, contractPurchaseOrder.getMaxPercentage());
    stmt.setString(index++, contractPurchaseOrder.isInvoiceLineTypesPerPo() ? "Y" : "N");
    // A null business unit is written as SQL NULL of numeric type. The readers then see it through
    // wasNull and restore null.
    if (contractPurchaseOrder.getBusinessUnit() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, contractPurchaseOrder.getBusinessUnit().getID());
    // The user and timestamp come from the caller and the current clock, not from the object.
    // Every create or store therefore restamps the row.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    // Single customer
    stmt.setString(index++, contractPurchaseOrder.isSingleCustomerPO() ? "Y" : "N");

    // The update text ends with where CONTRACTPURCHASEORDER_ID = ?, so the ID must be bound last,
    // after the 15 data values.
    if (!createOperation)
    {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that touched no row means the ID does not exist. That raises NO_DATA_FOUND instead
    // of silently succeeding. An insert is not checked this way.
    if (!createOperation && (rows == 0))
    {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }
  /**
   * Public entry for creating without a parent ID. It is the same as the protected overload.
   */
  public long create (PreparedStatement stmt, ContractPurchaseOrder po, long sysUserID)
      throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }
  /**
   * Public entry for storing. Any SQLException from createOrStore, including NO_DATA_FOUND, is
   * passed on to the caller.
   */
  public void store (PreparedStatement stmt, ContractPurchaseOrder po, long sysUserID)
      throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }
  /**
   * The overload with a parent ID is used by the parent's generic store. The parent ID is ignored,
   * because the contract ID comes from the object.
   */
  protected void store (PreparedStatement stmt, long parentID, ContractPurchaseOrder po, long sysUserID)
                                                                           throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }
  /**
   * The select ends with the estimated weeks CASE expression. The table is aliased CPO because
   * that fragment refers to CPO columns.
   */
  private static String getSQLSelectOneRecord()
  {
    return " select CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, " +
        "VALUE, INVOICEDAMOUNT, WARNPERCENTAGE, WARNDAYS, CLOSEACTION, MAXPERCENTAGE, INVOICELINETYPESPERPO, " +
        "BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, SINGLECUSTOMERPO, " +
        //Adding estimated weeks remaining
        sqlForEstimatedWeeksRemaining +
        " " +
        " from CONTRACTPURCHASEORDER CPO " +
        " where CONTRACTPURCHASEORDER_ID = ? ";
  }
  /**
   * The 16 placeholders from getParams match the 16 listed columns. createOrStore binds them in
   * this column order.
   */
  private static String getSQLInsert()
  {
    return " insert into CONTRACTPURCHASEORDER " +
        " (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, " +
        "VALUE, INVOICEDAMOUNT, WARNPERCENTAGE, WARNDAYS, CLOSEACTION, MAXPERCENTAGE, INVOICELINETYPESPERPO, " +
        "BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, SINGLECUSTOMERPO ) " +
        " values ( "+getParams(16)+" )";
  }
  /**
   * The 15 set clauses come before the where ID, matching the update branch of createOrStore.
   */
  private static String getSQLUpdate()
  {
    return " update CONTRACTPURCHASEORDER " +
        " set  CONTRACT_ID = ?, PURCHASEORDERNUMBER = ?, STARTDATE = ?, EXPIRATIONDATE = ?, VALUE = ?, " +
        "INVOICEDAMOUNT = ?, WARNPERCENTAGE = ?, WARNDAYS = ?, CLOSEACTION = ?, MAXPERCENTAGE = ?, " +
        "INVOICELINETYPESPERPO = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SINGLECUSTOMERPO = ? " +
        " where CONTRACTPURCHASEORDER_ID = ? ";
  }
  /**
   * Deletes one purchase order by ID. It is passed to the parent, which runs it.
   */
  private static String getSQLDelete()
  {
    return " delete from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ? ";
  }
  /**
   * The where 0=0 lets loadAll append its contract filter with AND. There is no computed column
   * here, so loadAll reads 16 columns.
   */
  private static String getSQLSelectAll()
  {
    return "select CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, " +
        "VALUE, INVOICEDAMOUNT, WARNPERCENTAGE, WARNDAYS, CLOSEACTION, MAXPERCENTAGE, INVOICELINETYPESPERPO, " +
        "BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP, SINGLECUSTOMERPO "+
        "from CONTRACTPURCHASEORDER where 0=0";
  }

  /**
   * 
   * @param customerId long
   * @param sc SelectionCriteria
   * @throws ServerArchipelException
   * @return Collection (of ContractPurchaseOrder)
   */
  public ArrayList<ContractPurchaseOrder> getAllContractPurchaseOrdersForCombo(long customerId,
      SelectionCriteria sc) throws ServerArchipelException
  {
    // Lists ID, number and dates of the purchase orders linked to a customer, for combo boxes.
    // Recognised conditions are read from sc and removed from it, so the caller's criteria object
    // is changed. Each enabled filter adds SQL and binds its values in the same order. The
    // returned list is null if the handler returns after an SQL error.
    ArrayList<ContractPurchaseOrder> data = null;

    //list the connection
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      //Request for everything that
      //PO - Value, Invoiced.
      //PO - Expiration date in contract
      //PO - Invoice line

      SelectionCriteria.ConditionObject co = null;
      // The date window applies only when a start date condition is present. The end date alone is
      // never used.
      Date startDate = null; //default
      Date endDate = null; //default
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CONTRACT_STARTDATE") : null;
      if (co != null)
      {
        startDate = (Date) co.value;
        sc.removeCondition(co);
      }
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CONTRACT_ENDDATE") : null;
      if (co != null)
      {
        endDate = (Date) co.value;
        // Without an end date condition the window is open-ended, using the ABS maximum date from
        // ABSUtil.
        sc.removeCondition(co);
      }
      else
      {
        //Max Date
        endDate = ABSUtil.getABSMaxDate();
      }

      // A value of -1 means the filter is off. The later checks test for greater than 0, so an ID
      // of 0 also disables the filter.
      long productId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CUST_ACTIVITIES") : null;
      if (co != null)
      {
        productId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      long sizeDefId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_SIZEDEF") : null;
      if (co != null)
      {
        sizeDefId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      long fmId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_FINISHINGMETHOD") : null;
      if (co != null)
      {
        fmId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      // A missing or null condition value leaves the open-order filter off.
      boolean filterOnOpenOrders = false; //default
      co = (sc != null) ? sc.getConditionForField("FILTER_ON_OPEN_CONTRACT_PO"):null;
      if (co != null)
      {
          filterOnOpenOrders = (co.value != null) ? ((Boolean)co.value).booleanValue():false;
          sc.removeCondition(co);
      }
      // The condition field name FILTER_ON_FILTER_ON_INVOICELINETYPE must be matched exactly by
      // the code that builds the criteria.
      long invoiceLineTypeId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_FILTER_ON_INVOICELINETYPE") : null;
      if (co != null)
      {
        invoiceLineTypeId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }

      // The join goes through contract customer and purchase-order-customer links. It returns only
      // purchase orders linked to the customer on the same contract. A purchase order linked
      // through more than one such path can appear more than once.
      String sqlStatement =
          "SELECT cpo.contractpurchaseorder_id, cpo.purchaseordernumber, cpo.startdate, cpo.expirationdate \n" +
          "FROM contractpurchaseorder cpo, contractcustomer cc, contractpocustomer cpoc \n" +
          "WHERE cc.contractcustomer_id = cpoc.contractcustomer_id \n" +
          "      AND cpoc.contractpurchaseorder_id = cpo.contractpurchaseorder_id \n" +
          "      AND cpo.contract_id = cc.contract_id \n" +
          "      AND cc.customer_link_id = ? \n";
      // if no start or end date is provided then it is not possible to
      // make the search by interval
      if (startDate != null)
      {
          // The seven placeholders are bound as end, end, today, today, start, start, end. The
          // contract customer must start by the end date, or still run past the end date and past
          // today. The purchase order must not have expired, and the start date must lie before
          // both its expiry and the end date.
          sqlStatement +=
              "      AND (cc.startdate <= ? OR (cc.enddate >= ? AND cc.enddate > ?)) \n"
              + "      AND (cpo.startdate < cpo.expirationdate and cpo.expirationdate >= ?)\n"
              + "      and (? < cpo.expirationdate and ? < ?) \n";
      }
      // The bound value 1 makes close action 1 orders pass even when they are fully invoiced.
      // Other orders pass only while value exceeds the invoiced amount.
      if (filterOnOpenOrders)
      {
          sqlStatement += "      AND (cpo.closeaction = ? OR cpo.value > cpo.invoicedamount) \n";
      }
      // A purchase order passes if it does not restrict invoice line types, or if it lists this
      // type. It must also have open value or close action 1. With value 1000 and invoiced 1000,
      // only close action 1 keeps it.
      if (invoiceLineTypeId > 0)
      {
          sqlStatement += " AND ((cpo.invoicelinetypesperpo = 'N') "
                  + "        OR EXISTS (SELECT 1 FROM contractpoinvoicelinetype cpoilt "
                  + " WHERE cpoilt.contractpurchaseorder_id = cpo.contractpurchaseorder_id "
                  + "  AND cpoilt.invoicelinetype_id = ?))"
                  + " AND ((cpo.value > cpo.invoicedamount) OR (cpo.closeaction = 1)) ";
      }
      // A purchase order without a business unit always passes. Otherwise one of the customer's
      // activities must match the product's product group activity and have the purchase order's
      // unit as its process business unit.
      if (productId > 0)
      {
          // the PO business unit has to match a customer activity
          // of the product group of the product
          sqlStatement +=
              "      AND (cpo.businessunit_id IS NULL \n"
              + "           OR EXISTS (SELECT 1 FROM customeractivities ca, product p, productgroup pg \n"
              + "                      WHERE ca.customer_id = cc.customer_link_id \n"
              + "                            AND ca.activity_id = pg.activity_id \n"
              + "                            AND pg.productgroup_id = p.productgroup_id \n"
              + "                            AND p.product_id = ? \n"
              + "                            AND ca.processbusinessunit_id = cpo.businessunit_id)) \n";
      }
      // The line filter needs product, size definition and finishing method all set. A purchase
      // order passes if it has no lines, or if a non-wearer line matches the product, the
      // finishing method and either the requested size or the star size.
      if (productId > 0 && sizeDefId > 0 && fmId > 0)
      {
        // The line filter applies only when a product is given as well, so its product
        // placeholder is always bound.
        long specialSizeID = pdSizeDefinition.getSizeStarID();
        // The star size ID is written into the SQL text as a number, not bound. That keeps this
        // block at exactly three placeholders.
        sqlStatement +=
              "              AND (not exists\n"+            
              "                (select 1\n"+
              "                   from contractpurchaseorderline cpol\n"+
              "                  where cpol.contractpurchaseorder_id = cpo.contractpurchaseorder_id) \n" +
              "                  OR exists\n" +
              "                (select 1\n"+
              "                   from contractpurchaseorderline cpol\n"+
              "                  where cpol.contractpurchaseorder_id = cpo.contractpurchaseorder_id\n"+
              "                    and cpol.product_link_id = ?\n"+
              "                    and (cpol.sizedefinition_link_id = ? or cpol.sizedefinition_link_id = " +
              specialSizeID + ")" +
              "                    and cpol.finishingmethod_id = ?\n"+
              "                    and cpol.wearer_id is null)) \n";
      }

      // The binds below must follow the order in which the blocks were appended above: customer,
      // dates, open flag, line type, product activity, line filter.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerId);
      if (startDate != null)
      {
       // Today is taken from the application server clock as a java.sql.Date, not from the
       // database's sysdate.
       Date sysdate = new Date(System.currentTimeMillis());
       stmt.setDate(idx++, endDate);
       stmt.setDate(idx++, endDate);
       stmt.setDate(idx++, sysdate);
       stmt.setDate(idx++, sysdate);
       stmt.setDate(idx++, startDate);
       stmt.setDate(idx++, startDate);
       stmt.setDate(idx++, endDate);
      }
      // The placeholder in closeaction = ? is bound to 1, the close action that allows invoicing
      // beyond the value.
      if (filterOnOpenOrders)
      {
        stmt.setInt(idx++, 1);
      }
      if (invoiceLineTypeId > 0)
      {
        stmt.setLong(idx++, invoiceLineTypeId);
      }
      if (productId > 0)
      {
        //Adding of the param for the customer activity -> product group
        stmt.setLong(idx++, productId);
      }
      // The product is bound a second time because the line filter has its own placeholder for it,
      // after the activity check's placeholder.
      if (productId > 0 && sizeDefId > 0 && fmId > 0)
      {
        stmt.setLong(idx++, productId);
        stmt.setLong(idx++, sizeDefId);
        stmt.setLong(idx++, fmId);
      }
      // The list is created only after the query succeeds. An SQL error before this point leaves
      // data null.
      rs = stmt.executeQuery();
      data = new ArrayList<ContractPurchaseOrder>();

      ContractPurchaseOrder cpo = null;
      while (rs.next())
      {
        idx = 1;
        cpo = new ContractPurchaseOrder(rs.getLong(idx++));
        cpo.setPurchaseOrderNumber(rs.getString(idx++));
        cpo.setStartDate(rs.getDate(idx++));
        cpo.setExpirationDate(rs.getDate(idx++));

        data.add(cpo);
      }
    }
    catch (SQLException sqle)
    {
      // Only SQLException is caught here. A ClassCastException from a condition value of the wrong
      // type is passed to the caller unhandled.
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return data;
  }

  /**
   * Always returns null for this type.
   */
  protected String getErrorMessage(PersistentObject persistentObject)
  {
    return null;
  }

  /**
   * The parent of a purchase order is its contract. getContract must be non-null.
   */
  protected long getParentID(PersistentObject persistentObject)
  {
    ContractPurchaseOrder cpo = (ContractPurchaseOrder)persistentObject;
    return cpo.getContract().getID();
  }

  /**
   * Loads every purchase order of one contract using the same 16 columns as getSQLSelectAll,
   * without the estimated weeks column or child lookups. Returns an empty list when the contract
   * has none.
   */
  public ArrayList loadAll(long parentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList objectList = new ArrayList();
    try
    {
       // The contract filter is appended to the where 0=0 of getSQLSelectAll. Its single
       // placeholder is bound to the parent ID.
       String strSelect = getSQLSelectAll();
       strSelect = strSelect+" AND CONTRACT_ID = ?";
      stmtLoadAll = con.prepareStatement(strSelect);
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      while (rs.next())
      {
        // byte column counters are enough because the select has 16 columns. Each named variable
        // records which column a field came from.
        byte index = 1;
        byte idCol = index++;
        long poId = rs.getLong(idCol);
        ContractPurchaseOrder contractPurchaseOrder = new
          ContractPurchaseOrder(poId);

        byte contractCol = index++;
        long contractId = rs.getLong(contractCol);
          // A null contract ID gives a null contract rather than Contract(0).
          if (rs.wasNull())
        {
          contractPurchaseOrder.setContract(null);
        }
        else
        {
          contractPurchaseOrder.setContract(new Contract(contractId));
        }

        byte poNumberCol = index++;
        contractPurchaseOrder.setPurchaseOrderNumber(rs.getString(poNumberCol));

        byte startDateCol = index++;
        contractPurchaseOrder.setStartDate(rs.getDate(startDateCol));

        byte expirationDateCol = index++;
        contractPurchaseOrder.setExpirationDate(rs.getDate(expirationDateCol));

        byte valueCol = index++;
        contractPurchaseOrder.setValue(rs.getDouble(valueCol));

        byte invoicedAmountCol = index++;
        contractPurchaseOrder.setInvoicedAmount(rs.getDouble(
          invoicedAmountCol));

        byte warnPercentageCol = index++;
        contractPurchaseOrder.setWarnPercentage(rs.getDouble(
          warnPercentageCol));

        byte warnDaysCol = index++;
        contractPurchaseOrder.setWarnDays(rs.getInt(warnDaysCol));

        byte closeActionCol = index++;
        contractPurchaseOrder.setCloseAction(rs.getInt(closeActionCol));

        byte maxPercentageCol = index++;
        contractPurchaseOrder.setMaxPercentage(rs.getDouble(
          maxPercentageCol));

        byte invoiceLineTypesPerPoCol = index++;
        contractPurchaseOrder.setInvoiceLineTypesPerPo(
          "Y".equals(rs.getString(invoiceLineTypesPerPoCol)));

        byte businessUnitCol = index++;
        long businessUnitId = rs.getLong(businessUnitCol);
        // As in the other readers, wasNull separates a missing business unit from a unit with ID
        // 0.
        if (rs.wasNull())
        {
          contractPurchaseOrder.setBusinessUnit(null);
        }
        else
        {
          contractPurchaseOrder.setBusinessUnit(new
              BusinessUnit(businessUnitId));
        }

        byte systemUserCol = index++;
        contractPurchaseOrder.setSystemUserID(rs.getLong(systemUserCol));

        byte timestampCol = index++;
        contractPurchaseOrder.setTimestamp(rs.getTimestamp(timestampCol));

        //singleCustomer
        byte singleCustomerCol = index++;
        contractPurchaseOrder.setSingleCustomerPO(
                "Y".equals(rs.getString(singleCustomerCol)));

        objectList.add(contractPurchaseOrder);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      try
      {
        // The result set and statement are closed one after the other inside the same try. A
        // failure closing the result set goes to the handler, and the statement close in that
        // block is skipped.
        DbUtils.close(rs);
        if (stmtLoadAll != null)
        {
          stmtLoadAll.close();
        }
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
    }

    // Returns the list even after a handled exception, so callers can receive a partial or empty
    // list.
    return objectList;

  }

  /**
   * Maps a criteria property name to the SQL expression that getSQLWhere and the dynamic search
   * filter on. The C alias means CONTRACT, which is joined only in dynamicGetCollection. For
   * customer_link_id the mapping returns an EXISTS predicate that carries its own customer ID
   * placeholder. Unknown names give null.
   */
  public String getDBColumnByProperty( String property )
  {
      if(property.equals("CONTRACT_ID"))
      {
        // Qualified with CPO because the dynamic search joins CONTRACT, which also has a
        // CONTRACT_ID column.
        return "CPO.CONTRACT_ID";
      }
      else if(property.equals("code"))
      {
        return "C.CODE";
      }
      else if(property.equals("description"))
      {
        return "C.DESCRIPTION";
      }
      else if(property.equals("customer_link_id"))
      {
        //Parameter has to be the customerID
        return "exists (select 1\n" +
               "          from CUSTOMER CUST\n" +
               "          join CONTRACTCUSTOMER CC\n" +
               "            on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\n" +
               "          join CONTRACTPOCUSTOMER CPOC\n" +
               "            on CPOC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
               "           and CPOC.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID\n" +
               "         where CUST.CUSTOMER_ID = ?)";
      }
      else if(property.equals("PURCHASE_ORDER_NUMBER"))
      {
        return "CPO.PURCHASEORDERNUMBER";
      }
      else if(property.equals("VALUE"))
      {
          // CPO.VALUE is the raw purchase order value. Range filtering on it in
          // dynamicGetCollection is handled separately through the VALUE conditions.
          return "CPO.VALUE";
      }
      else if(property.equals("FILTER_ON_EST_WEEKS_REMAINING"))
      {
          //integer Param
          return sqlForEstimatedWeeksRemaining;
      }
      else if(property.equals("FILTER_ON_PERCENTAGE_REMAINING"))
      {
          //Integer Param
          return sqlForPercentageRemaining;
      }
      else if(property.equals("FILTER_ON_EXPIRES_IN"))
      {
          //Integer Param
          return sqlForExpiresWeeks;
      }
      else if(property.equals("contractType"))
      {
          // A scalar subquery returns the contract type code, so callers can compare it as a
          // column without another join.
          return "(select CT.CODE\n" +
                 "          from CONTRACTTYPE CT\n" +
                 "         where CT.CONTRACTTYPE_ID = C.CONTRACTTYPE_ID)";
      }
      else if(property.equals("owner"))
      {
        return "C.OWNER";
      }

      // A null result tells the caller the property has no column here.
      return null;
  }

  /**
   * Runs after the insert. It syncs the invoice line type links, creates each order line under the
   * new purchase order, and then, if replacement is requested, moves customer links from the old
   * purchase order.
   */
  protected void actionsAfterCreate(ContractPurchaseOrder obj) throws ServerArchipelException
  {
     ContractPurchaseOrder cpo = obj;
     // The ADD and REMOVE statements let the helper write the links for the purchase order's
     // current list of invoice line types.
     pdInvoiceLineType.
         updateRelatedChildren(ADD_CONTRACTPOINVOICELINETYPE,
                              REMOVE_CONTRACTPOINVOICELINETYPE, cpo.getID(),
                              cpo.getContractPOInvoiceLineTypes());
      // Create the purchase order lines
     if (obj.getContractPurchaseOrderLines() != null && obj.getContractPurchaseOrderLines().size() > 0)
     {
       // The raw Iterator casts each element to ContractPurchaseOrderLine. Any other element type
       // fails with ClassCastException.
       Iterator it = obj.getContractPurchaseOrderLines().iterator();
       while( it.hasNext() )
       {
          ContractPurchaseOrderLine cpol = (ContractPurchaseOrderLine)it.next();
          // Each line is pointed at the saved purchase order before genericCreate, so it is
          // inserted with the ID that createOrStore assigned.
          cpol.setContractPurchaseOrder(obj);
          genericCreate(cpol);
       }
     }
     // update PO numbers for customers if required
     if (cpo.isReplacePONumber())
     {
         // The transaction is committed first, so the new purchase order and its lines are
         // committed before replacePurchaseOrder moves customers from the old purchase order.
         Transaction.commit();
         pdContractPOCustomer.replacePurchaseOrder(cpo.getOldContractPurchaseOrderID(),
                 cpo);
     }
   }

   /**
    * Only the invoice line type links are resynced after an update. Order lines and customer links
    * are not written here.
    */
   protected void actionsAfterStore(ContractPurchaseOrder obj) throws ServerArchipelException
   {
     ContractPurchaseOrder cpo = obj;
     pdInvoiceLineType.
         updateRelatedChildren(ADD_CONTRACTPOINVOICELINETYPE,
                              REMOVE_CONTRACTPOINVOICELINETYPE, cpo.getID(),
                              cpo.getContractPOInvoiceLineTypes());
   }

  /**
   * Calls the database procedure that replaces the old purchase order with the new one for the
   * given user. The procedure's own rules decide what moves.
   */
  public void replacePONumber(long oldID, long newID, long systemUserID) throws ServerArchipelException
  {
      Connection conn = Transaction.getConnection();
      CallableStatement stmt = null;
      try
      {
        // JDBC call escape syntax. The three placeholders are old ID, new ID and user ID, in that
        // order.
        stmt = conn.prepareCall("{call PACK_CONTRACT.REPLACEPURCHASEORDER(?, ?, ?)}");
               int idx = 1;
               stmt.setLong(idx++, oldID);
               stmt.setLong(idx++, newID);
               stmt.setLong(idx++, systemUserID);
               stmt.execute();

      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
        // Returning after the handler means a failure is not reported to the caller unless the
        // handler rethrows. The statement is still closed in finally.
        return;
      }
      finally
      {
        DbUtils.close(stmt);
      }
    }

  /**
   * This method get a CPO data source for the customers tab.
   * @param contractPurchaseOrderID
   * @return ArrayList
   */
  public ArrayList<DTOContractPurchaseOrderCustomers> getCollectionForCustomersTab(long contractPurchaseOrderID) throws
      ServerArchipelException
  {
    // Builds the customer tab rows for one purchase order as a UNION of two sources. Direct
    // contract-customer links leave product columns null. Product-list links carry a product code
    // and description. Each row also carries the settled invoiced amount for that customer.
    ArrayList<DTOContractPurchaseOrderCustomers> data = null;
    //list the connection
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    //Get status id settled
    long settledStatusID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());
    //Get the special size ID
    long specialSizeID = -1;
    try
    {
      // If the star size lookup fails, the error is only logged and the ID stays -1. The product
      // branch then matches only lines with the exact size definition.
      specialSizeID = pdSizeDefinition.getSizeStarID();
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Special_size"));
    }
    try
    {
      // The first branch's first column is a contract customer ID, while the second branch's is a
      // customer ID. Both land in the DTO's ID. UNION also removes rows that are identical across
      // both branches.
      String sqlStatement = " select cc.contractcustomer_id, "+
      "\t\t\t\tcpoc.startdate,\n" +
      "       c.customernumber,\n" +
      "       c.name,\n" +
      "       cpoc.enddate,\n" +
      "       null,\n" +
      "       null,\n" +
      "       (select sum(il.amount)\n" +
      "          from invoiceheader ih, invoiceline il\n" +
      "         where ih.invoiceheader_id = il.invoiceheader_id\n" +
      "           and ih.deltocustomer_link_id = c.customer_id\n" +
      "           and il.contractpurchaseorder_id = ?\n" +
      "           and ih.status_id = ?"+
      "           and il.extend='Y'),\n" +
      "       cpoc.systemuser_id,\n" +
      "       cpoc.timestamp\n" +
      "  from customer c, contractpocustomer cpoc, contractcustomer cc\n" +
      " where cpoc.contractcustomer_id = cc.contractcustomer_id\n" +
      "   and cc.customer_link_id = c.customer_id\n" +
      "   and cpoc.contractpurchaseorder_id = ?\n"+
      // customers linked through the product list
      "union\n" +
      "select c.customer_id, "+
      "\t\t\t\tplpc.dateactive,\n" +
      "       c.customernumber,\n" +
      "       c.name,\n" +
      "       plpc.dateinactive,\n" +
      "       pro.code,\n" +
      "       (select pd.description\n" +
      "          from product_desc pd\n" +
      "         where pd.product_id = pro.product_id\n" +
      "           and pd.language_id = ?),\n" +
      "       (select sum(il.amount) from invoiceheader ih, invoiceline il, invoicelineproduct ilp\n" +
      "         where ih.invoiceheader_id = il.invoiceheader_id\n" +
      "           and ilp.invoiceline_id = il.invoiceline_id\n" +
      "           and ih.deltocustomer_link_id = c.customer_id\n" +
      "           and il.contractpurchaseorder_id = ?\n" +
      "           and ih.status_id = ?\n" +
      "           and ilp.product_link_id = plpc.product_id\n" +
      "           and (ilp.sizedefinition_link_id = plpc.sizedefinition_id or\n" +
      "               ilp.sizedefinition_link_id = ?)\n" +
      "           and ilp.finishingmethod_id = plpc.finishingmethod_id"+
      "           and il.extend='Y'),\n" +
      "       plpc.systemuser_id,\n" +
      "       plpc.timestamp\n" +
      "  from customer c, productlistpercustomer plpc, product pro\n" +
      " where c.customer_id = plpc.customer_id\n" +
      "   and pro.product_id = plpc.product_id\n" +
      "   and plpc.contractpurchaseorder_id = ?\n";

      // The eight placeholders are bound in text order: purchase order, settled status, purchase
      // order, language, purchase order, settled status, star size, purchase order.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, contractPurchaseOrderID);
      stmt.setLong(idx++, settledStatusID);
      stmt.setLong(idx++, contractPurchaseOrderID);
      // The product description uses the language of the session's current business unit plant.
      // That chain must be fully set on the session.
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
      stmt.setLong(idx++, contractPurchaseOrderID);
      stmt.setLong(idx++, settledStatusID);
      stmt.setLong(idx++, specialSizeID);
      stmt.setLong(idx++, contractPurchaseOrderID);
      rs = stmt.executeQuery();
      data = new ArrayList<DTOContractPurchaseOrderCustomers>();

      DTOContractPurchaseOrderCustomers dto = null;
      while (rs.next())
      {
        idx = 1;
        // A null invoiced sum, when there is no matching settled invoice line, reads as 0.0
        // through getDouble.
        dto = new DTOContractPurchaseOrderCustomers(rs.getLong(idx++));
        dto.setStartDate(rs.getDate(idx++));
        dto.setCustomerNumber(rs.getLong(idx++));
        dto.setCustomerName(rs.getString(idx++));
        dto.setEndDate(rs.getDate(idx++));
        dto.setProductCode(rs.getString(idx++));
        dto.setProductDesc(rs.getString(idx++));
        dto.setInvoicedAmount(rs.getDouble(idx++));
        dto.setSystemUserID(rs.getLong(idx++));
        dto.setTimestamp(rs.getTimestamp(idx++));

        data.add(dto);
      }
    }
    catch (SQLException sqle)
    {
      // If the status or size lookups before the try fail, this catch does not apply. Only SQL
      // errors from the query are handled here.
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return data;
  }
  /**
  * This method checks if there is at least one associated customer which
  * has a different Default business unit than other customers
  * @param contractPurchaseOrderID
  * @throws ServerArchipelException
  * @return boolean
  */
 public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws
         ServerArchipelException
 {
     //list the connection
     Connection con = Transaction.getConnection();
     // Reads the default business unit of each linked customer in row order and stops at the first
     // value that differs from the one before it.
     PreparedStatement stmt = null;
     ResultSet rs = null;

     try
     {
     String sqlStatement = "  select c.defaultbusinessunit_id\n" +
                           "  from contractpocustomer cpoc, contractcustomer cc, customer c\n" +
                           " where cpoc.contractcustomer_id = cc.contractcustomer_id\n" +
                           "   and c.customer_id = cc.customer_link_id\n" +
                           "   and cpoc.contractpurchaseorder_id = ? ";
                 stmt = con.prepareStatement(sqlStatement);
                 stmt.setLong(1, contractPurchaseOrderID);
                 rs = stmt.executeQuery();
                 // -1 marks that no row has been seen yet. A customer with a null default unit
                 // reads as 0, which then counts as a distinct unit.
                 long prevDefaultBU =-1;
                 while(rs.next())
                 {
                   long defaultBU = rs.getLong(1);
                   // For default units 5, 5 and 7, the third row differs from 5 and the method
                   // returns true. Zero or one linked customer gives false.
                   if (prevDefaultBU !=-1 && prevDefaultBU!=defaultBU)
                   {
                       // Returning from inside the loop still runs the finally block, so the
                       // result set and statement are closed.
                       return true;
                   }
                   else
                       prevDefaultBU = defaultBU;
                 }
       }
     catch(Exception e)
     {
         ExceptionHandlerServer.handle(e);
     }
     finally
     {
        DbUtils.close(rs, stmt);
     }
     return false;
  }

  /**
   * Sets the invoiced amount for a P/O.
   * @param contractPurchaseOrderID cpo id
   * @param invoicedAmount the new invoiced amount for the P/O.
   */
  public void updateInvoicedAmount(long contractPurchaseOrderID, double invoicedAmount) throws ServerArchipelException
  {
     // Overwrites the invoiced amount with an absolute value and stamps the session user and time.
     // A missing purchase order updates nothing and raises no error.
     Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;
     try
     {
        String sqlStatement = "UPDATE CONTRACTPURCHASEORDER CPO " +
                              " SET CPO.INVOICEDAMOUNT = ?, " +
                              "     CPO.SYSTEMUSER_ID = ?, " +
                              "     CPO.TIMESTAMP = ? "+
                              "  WHERE CPO.CONTRACTPURCHASEORDER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setDouble(1, invoicedAmount);
        stmt.setLong(2, getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, contractPurchaseOrderID);
        stmt.executeUpdate();
     }
     catch(Exception e)
     {
        ExceptionHandlerServer.handle(e);
     }
     finally
     {
        DbUtils.close(stmt);
     }
  }

  /**
   *
   * @param customerId long
   * @param sc SelectionCriteria
   * @throws ServerArchipelException
   * @return Collection (of ContractPurchaseOrder). Just the contract purchase orders for the combos from the
   * invoice process and can be just the open ones and ones with the value compatible to the status.
   * Based on the invoice line type from the selection criteria and on the customer activities existed for the I/L P/O
   */
  public ArrayList<ContractPurchaseOrder> getAllContractPurchaseOrdersForComboForInvoice(long customerId,
      SelectionCriteria sc) throws ServerArchipelException
  {
    // Combo list for invoicing. It uses the same joins and filters as
    // getAllContractPurchaseOrdersForCombo, but the date check uses one invoice date and there is
    // no size or finishing method filter. Conditions it uses are removed from sc.
    ArrayList<ContractPurchaseOrder> data = null;
    //list the connection
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      SelectionCriteria.ConditionObject co = null;
      long productId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CUST_ACTIVITIES") : null;
      if (co != null)
      {
        productId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      boolean filterOnOpenOrders = false; //default
      co = (sc != null) ? sc.getConditionForField("FILTER_ON_OPEN_CONTRACT_PO"):null;
      if (co != null)
      {
          filterOnOpenOrders = (co.value != null) ? ((Boolean)co.value).booleanValue():false;
          sc.removeCondition(co);
      }
      long invoiceLineTypeId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_FILTER_ON_INVOICELINETYPE") : null;
      if (co != null)
      {
        invoiceLineTypeId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      //Invoice date as start contract date
      Date startDate = null;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CONTRACT_STARTDATE") : null;
      if (co != null)
      {
        startDate = (Date) co.value;
        sc.removeCondition(co);
      }
      //End building a selection criteria..........................
      String sqlStatement =
          "SELECT cpo.contractpurchaseorder_id, cpo.purchaseordernumber, cpo.startdate, cpo.expirationdate \n" +
          "FROM contractpurchaseorder cpo, contractcustomer cc, contractpocustomer cpoc \n" +
          "WHERE cc.contractcustomer_id = cpoc.contractcustomer_id \n" +
          "      AND cpoc.contractpurchaseorder_id = cpo.contractpurchaseorder_id \n" +
          "      AND cpo.contract_id = cc.contract_id \n" +
          "      AND cc.customer_link_id = ? \n";

      // Here the clauses are appended in the order open flag, line type, date, product. The binds
      // further down follow that same order.
      if (filterOnOpenOrders)
      {
          sqlStatement += "      AND (cpo.closeaction = ? OR cpo.value > cpo.invoicedamount) \n";
      }
      if (invoiceLineTypeId > 0)
      {
          sqlStatement += " AND ((cpo.invoicelinetypesperpo = 'N') "
                  + "        OR EXISTS (SELECT 1 FROM contractpoinvoicelinetype cpoilt "
                  + " WHERE cpoilt.contractpurchaseorder_id = cpo.contractpurchaseorder_id "
                  + "  AND cpoilt.invoicelinetype_id = ?))"
                  + " AND ((cpo.value > cpo.invoicedamount) OR (cpo.closeaction = 1)) ";
      }
      if (startDate != null)
      {
          // The invoice date fills all four placeholders. The contract customer must start on or
          // before it or end on or after it, and the purchase order must start before it expires
          // and expire after that date.
          sqlStatement += "      AND (cc.startdate <= ? OR cc.enddate >= ? ) \n"
              + "      AND (cpo.startdate < cpo.expirationdate and cpo.expirationdate >= ?)\n"
              + "      and (? < cpo.expirationdate ) \n";
      }
      if (productId > 0)
      {
          sqlStatement +=
              "      AND (cpo.businessunit_id IS NULL \n"
              + "           OR EXISTS (SELECT 1 FROM customeractivities ca, product p, productgroup pg \n"
              + "                      WHERE ca.customer_id = cc.customer_link_id \n"
              + "                            AND ca.activity_id = pg.activity_id \n"
              + "                            AND pg.productgroup_id = p.productgroup_id \n"
              + "                            AND p.product_id = ? \n"
              + "                            AND ca.processbusinessunit_id = cpo.businessunit_id)) \n";
      }

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerId);
      if (filterOnOpenOrders)
      {
        stmt.setInt(idx++, 1);
      }
      if (invoiceLineTypeId > 0)
      {
        stmt.setLong(idx++, invoiceLineTypeId);
      }
      if (startDate != null)
      {
         // The same date is bound four times to match the four placeholders in the date block.
         stmt.setDate(idx++, startDate);
         stmt.setDate(idx++, startDate);
         stmt.setDate(idx++, startDate);
         stmt.setDate(idx++, startDate);
      }
      if (productId > 0)
      {
        //Adding of the param for the customer activity -> product group
        stmt.setLong(idx++, productId);
      }
      rs = stmt.executeQuery();
      data = new ArrayList<ContractPurchaseOrder>();

      ContractPurchaseOrder cpo = null;
      while (rs.next())
      {
        idx = 1;
        cpo = new ContractPurchaseOrder(rs.getLong(idx++));
        cpo.setPurchaseOrderNumber(rs.getString(idx++));
        cpo.setStartDate(rs.getDate(idx++));
        cpo.setExpirationDate(rs.getDate(idx++));

        data.add(cpo);
      }
    }
    catch (SQLException sqle)
    {
      // As in the other combo method, only SQLException is handled. data is null if the query
      // fails before the list is created.
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return data;
  }
  /**
   * This method returns the Contract Purchase Orders of a contract that expire on or after the termination date
   * @param contractID
   * @param contractTerminationDateLong
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList<ContractPurchaseOrder> getContractPurchaseOrderForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong)	throws ServerArchipelException
  {
	// Returns ID and start date of the contract's purchase orders that expire on or after the
	// termination date, for updateContractPurchaseOrderForTerminatedContract. Returns null after a
	// handled error.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<ContractPurchaseOrder> contractPurchaseOrders = new ArrayList<ContractPurchaseOrder>();
	// The termination date arrives as a long and is converted by ABSUtil before binding.
	Date contractTerminationDate = ABSUtil.fromLongToDate(contractTerminationDateLong);
	try
	{
		String sqlStatement =
			"  \tselect cpo.contractpurchaseorder_id, cpo.startdate " +
			" \t  from contractpurchaseorder cpo " +
			" \t where cpo.contract_id = ? " +
			" \t\t and cpo.expirationdate >= ? ";
		stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, contractID);
		stmt.setDate(2, contractTerminationDate);
		rs = stmt.executeQuery();
		while(rs.next())
		{
			int index = 1;
			ContractPurchaseOrder cpo = new ContractPurchaseOrder(rs.getLong(index++));
			cpo.setStartDate(rs.getDate(index++));
			contractPurchaseOrders.add(cpo);
		}

		return contractPurchaseOrders;
	}
	catch (Exception e)
	{
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally
	{
		DbUtils.close(rs, stmt);
	}
 }

  /**
   * This method updates the expiration date of a contract purchase order for a terminated contract
   * @param contractPurchaseOrder,contractTerminationDateLong
   * @throws ServerArchipelException
   */
  public void updateContractPurchaseOrderForTerminatedContract(ContractPurchaseOrder contractPurchaseOrder,
		long contractTerminationDateLong) throws ServerArchipelException
  {
	 // Shortens a purchase order's expiry to the contract termination date, but never to a date
	 // earlier than the purchase order's own start date.
	 Connection con = Transaction.getConnection();
	 PreparedStatement stmt = null;
	 try
	 {
		Date terminationDate = ABSUtil.fromLongToDate(contractTerminationDateLong);
		// The expirationdate > ? guard, bound to the termination date, leaves purchase orders that
		// already expire by then unchanged.
		String sqlStatement =
				"update contractpurchaseorder cpo " +
				"   set cpo.expirationdate = ? " +
				" where cpo.contractpurchaseorder_id = ? " +
				"  and cpo.expirationdate > ?";
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		// If compareSQLDates reports the termination date not earlier than the start date, the
		// termination date is used. Otherwise the start date is, so a purchase order that starts
		// after termination expires on its start date.
		stmt.setDate(index++, ABSUtil.compareSQLDates(terminationDate, contractPurchaseOrder.getStartDate()) >= 0 ? terminationDate : contractPurchaseOrder.getStartDate());
		stmt.setLong(index++, contractPurchaseOrder.getID());
		stmt.setDate(index++, terminationDate);
		stmt.executeUpdate();
	 }
	 catch(Exception e)
	 {
		ExceptionHandlerServer.handle(e);
	 }
	 finally
	 {
		DbUtils.close(stmt);
	 }
  }

  /**
   *
   * @param contractID
   * @param contractStartDate
   * @param contractEndDate
   * @param customerBUIDList
   * @return
   * @throws ServerArchipelException
   */
  public ArrayList<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, Date contractStartDate,
		  Date contractEndDate, List<Long> customerBUIDList) throws ServerArchipelException
  {
	  // Lists multi-customer purchase orders of a contract that overlap the contract period, still
	  // have open value, and either have no business unit or one from the given list. The business
	  // unit code comes from a scalar subquery.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList<ContractPurchaseOrder> contractPurchaseOrders = new ArrayList<ContractPurchaseOrder>();
	  if (customerBUIDList == null)
	  {
		  // A null list is treated as empty. Then only purchase orders without a business unit
		  // match, through the extra 0 placeholder.
		  customerBUIDList = Collections.emptyList() ;
	  }
	  try
	  {
		  // NVL maps a missing business unit to 0. One placeholder is added beyond the list size,
		  // and it is bound to 0, so purchase orders without a unit always pass. For units 4 and 9
		  // the clause is in (?, ?, ?) bound to 4, 9 and 0.
		  String sqlStatement =
			  new StringBuilder("select CPO.CONTRACTPURCHASEORDER_ID,\n").
			  append("       CPO.PURCHASEORDERNUMBER,\n").
			  append("       CPO.STARTDATE,\n").
			  append("       CPO.EXPIRATIONDATE,\n").
			  append("\t\t\t\tCPO.BUSINESSUNIT_ID,\n").
			  append("       (select BU.CODE\n").
			  append("          from BUSINESSUNIT BU\n").
			  append("         where BU.BUSINESSUNIT_ID = CPO.BUSINESSUNIT_ID)\n").
			  append("  from CONTRACTPURCHASEORDER CPO\n").
			  append(" where CPO.CONTRACT_ID = ?\n").
			  append("   and CPO.STARTDATE < ?\n").
			  append("   and CPO.EXPIRATIONDATE > ?\n").
			  append("   and CPO.INVOICEDAMOUNT < CPO.VALUE\n").
			  append("   and CPO.SINGLECUSTOMERPO = ?\n").
			  append("   and NVL(CPO.BUSINESSUNIT_ID, 0) in (").
			  append(PDPOChild.getParams(customerBUIDList.size() + 1)).append(")").toString();
		  stmt = con.prepareStatement(sqlStatement);
		  int index = 1;
		  stmt.setLong(index++, contractID);
		  // Overlap test: the purchase order starts before the contract end and expires after the
		  // contract start.
		  stmt.setDate(index++, contractEndDate);
		  stmt.setDate(index++, contractStartDate);
		  // N limits the result to purchase orders not marked as single-customer.
		  stmt.setString(index++, "N");
		  for (Long buID : customerBUIDList)
		  {
			  stmt.setLong(index++, buID);
		  }
		  // This last bind fills the extra placeholder and matches the NVL default of 0.
		  stmt.setLong(index++, 0l);
		  rs = stmt.executeQuery();
		  while(rs.next())
		  {
			  int idx = 1;
			  ContractPurchaseOrder cpo = new ContractPurchaseOrder(rs.getLong(idx++));
			  cpo.setPurchaseOrderNumber(rs.getString(idx++));
			  cpo.setStartDate(rs.getDate(idx++));
			  cpo.setExpirationDate(rs.getDate(idx++));

			  // The business unit and code are set only when the unit column is not null.
			  // Otherwise the object keeps its default unit.
			  long buID = rs.getLong(idx++);
			  if(!rs.wasNull())
			  {
				cpo.setBusinessUnit(new BusinessUnit(buID));
				cpo.getBusinessUnit().setCode(rs.getString(idx));
			  }
			  contractPurchaseOrders.add(cpo);
		  }

		  return contractPurchaseOrders;
	  }
	  catch(Exception e)
	  {
		  ExceptionHandlerServer.handle(e);
	  }
	  finally
	  {
		  DbUtils.close(rs, stmt);
      }
      // Reached only after a handled exception, because the success path returns inside the try.
      return null;
   }

   public ArrayList<ContractPurchaseOrder> getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(ContractCustomer contractCustomer)
         throws ServerArchipelException
   {
      // Lists purchase orders a contract customer could be linked to. They must be on the same
      // contract, not expired, still open, overlap the customer's contract period, fit the
      // customer's default or activity business units, and not already be linked to this contract
      // customer.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<ContractPurchaseOrder> contractPurchaseOrders = new ArrayList<ContractPurchaseOrder>();
      try
      {
           // The single-customer branch that requires a link to this customer is always excluded
           // by the final NOT IN on this customer's links. In effect, single-customer purchase
           // orders appear only while they have no customer links at all.
           String sqlStatement =
               " select cpo.contractpurchaseorder_id, cpo.purchaseordernumber, cpo.startdate, cpo.expirationdate " +
               "   from contractpurchaseorder cpo " +
               "  where cpo.contract_id = ? " +
               "   " +
               " and cpo.expirationdate > ? " +
               "   and cpo.value > cpo.invoicedamount\n" + //Open
               "   and cpo.startdate < ? " +
               " 	and cpo.expirationdate > ? " +
               "   and ((cpo.singlecustomerpo = 'N') or " +
               "        (cpo.singlecustomerpo = 'Y' and not exists " +
               "         (select 1 " +
               "             from contractpocustomer cpoc " +
               "            where cpoc.contractpurchaseorder_id = cpo.contractpurchaseorder_id)) or " +
               "        (cpo.singlecustomerpo = 'Y' and exists " +
               "         (select 1 " +
               "             from contractpocustomer cpoc " +
               "            where cpoc.contractpurchaseorder_id = cpo.contractpurchaseorder_id " +
               "              and cpoc.contractcustomer_id = ?))) " +
               "    and ((cpo.businessunit_id is null) or (cpo.businessunit_id = ?) or " +
               "         exists (select 1 " +
               "                  from customeractivities ca " +
               "                 where ca.customer_id = ? " +
               "                   and ca.processbusinessunit_id = cpo.businessunit_id)) " +
               "   and cpo.contractpurchaseorder_id not in \n" +
	             "       (select cpo.contractpurchaseorder_id \n" +
	             "          from contractpocustomer    cpoc, \n" +
	             "               contractpurchaseorder cpo \n" +
	             "         where cpoc.contractpurchaseorder_id = cpo.contractpurchaseorder_id \n" +
	             "           and cpoc.contractcustomer_id = ?) \n";

           stmt = con.prepareStatement(sqlStatement);

           int index = 1;
           // The eight binds are, in text order: contract, today, customer end date, customer
           // start date, contract customer, default business unit, customer, contract customer.
           stmt.setLong(index++, contractCustomer.getContractID());
           stmt.setDate(index++, new Date(System.currentTimeMillis()));
           stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
           stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());

           stmt.setLong(index++, contractCustomer.getID());
           // getCustomer and getDefaultBU must be non-null. A NullPointerException here goes to
           // the catch block, and the method returns null.
           stmt.setLong(index++, contractCustomer.getCustomer().getDefaultBU().getID());
           stmt.setLong(index++, contractCustomer.getCustomerID());
           stmt.setLong(index++, contractCustomer.getID());

          rs = stmt.executeQuery();
          while(rs.next())
          {
	          int idx = 1;
             ContractPurchaseOrder cpo = new ContractPurchaseOrder(rs.getLong(idx++));
             cpo.setPurchaseOrderNumber(rs.getString(idx++));
             cpo.setStartDate(rs.getDate(idx++));
             cpo.setExpirationDate(rs.getDate(idx++));

             contractPurchaseOrders.add(cpo);
          }

          return contractPurchaseOrders;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
         return null;
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }
  }

 /**
 * This method get the list of contract purchase orders for given contract and endDate
  * @param contractID
  * @param endDateLong
  * @throws ServerArchipelException
  * @return
  */
 public ArrayList<ContractPurchaseOrder> getAllCPOForContractIDAndEndDate(long contractID, long endDateLong) throws ServerArchipelException
 {
	// Returns ID-only purchase orders of the contract that expire on or after the given date. The
	// date is passed as a long and converted by ABSUtil.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<ContractPurchaseOrder> contractPurchaseOrders = new ArrayList<ContractPurchaseOrder>();
	try
	{
		String sqlStatement =
			" select cpo.contractpurchaseorder_id " +
			"   from contractpurchaseorder cpo " +
			"  where cpo.contract_id = ? " +
			"   and cpo.expirationdate >= ?";
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, contractID);
		stmt.setDate(index++, ABSUtil.fromLongToDate(endDateLong));
		rs = stmt.executeQuery();
		while(rs.next())
		{
			int idx = 1;
			ContractPurchaseOrder cpo = new ContractPurchaseOrder(rs.getLong(idx++));
			contractPurchaseOrders.add(cpo);
		}
		return contractPurchaseOrders;
	}
	catch (Exception e)
	{
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally
	{
		DbUtils.close(rs, stmt);
	}
 }

/**
 * This method returns all the contract PO number with for a given invoice header id
 * @param invoiceHeaderID
 * @throws ServerArchipelException
 * @return All the possible contract POs with the invoice value related to each CPO number
 */
 public ArrayList<DTOContractPONumber> getAllCPOsLinkedToInvoice(long invoiceHeaderID) throws ServerArchipelException
 {
	// Returns, for one invoice, each purchase order it charges and the summed amount plus adjusted
	// amount of its lines, ordered by purchase order number.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<DTOContractPONumber> contractPOs = new ArrayList<DTOContractPONumber>();
	try
	{
		// The group by makes one row per purchase order for this invoice, so the distinct has no
		// further effect on the result.
		String sqlStatement =
			"select distinct(CPO.CONTRACTPURCHASEORDER_ID), CPO.PURCHASEORDERNUMBER, IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, sum(IL.AMOUNT + IL.ADJUSTEDAMOUNT)\n" +
			"from CONTRACTPURCHASEORDER CPO\n" +
			"join INVOICELINE IL ON CPO.CONTRACTPURCHASEORDER_ID = IL.CONTRACTPURCHASEORDER_ID\n" +
    		"join INVOICEHEADER IH ON IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
			"where IH.INVOICEHEADER_ID = ?\n" +
			"group by CPO.CONTRACTPURCHASEORDER_ID, CPO.PURCHASEORDERNUMBER, IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE\n" +
			"order by CPO.PURCHASEORDERNUMBER\n";
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, invoiceHeaderID);
		rs = stmt.executeQuery();
		while(rs.next())
		{
			int idx = 1;
			DTOContractPONumber cpo = new DTOContractPONumber(rs.getLong(idx++));
			cpo.setPoNumber(rs.getString(idx++));
			cpo.setInvoiceHeaderID(rs.getLong(idx++));
			cpo.setInvoiceNumber(rs.getString(idx++));
			cpo.setInvoiceDate(rs.getDate(idx++));
			cpo.setInvoicedValue(rs.getDouble(idx++));
			contractPOs.add(cpo);
		}
		return contractPOs;
	}
	catch (Exception e)
	{
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally
	{
		DbUtils.close(rs, stmt);
	}
 }

 /**
 * Get all the contract PO numbers where is possible to change the contract PO related to the invoice
  * @param customerID
  * @param invoiceDate
  * @param cpoInvoicedValue
  * @throws ServerArchipelException
  * @return List of contract POs for the customerID with the given invoice date and invoice value
  */
 public ArrayList<DTOContractPONumber> getAllCPOsAvailableForChanging(long customerID, Date invoiceDate, double cpoInvoicedValue) throws ServerArchipelException
 {
	// Finds a customer's purchase orders that could take an invoice of the given value on the
	// given date. The customer link must be active on that date, and the close action rules must
	// leave enough room for the value.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<DTOContractPONumber> contractPOs = new ArrayList<DTOContractPONumber>();
	try
	{
		// Close action 0 needs any open value. Close action 1 needs open value greater than the
		// invoice value. Close action 2 caps invoicing at the max percentage: value 1000, max 110,
		// invoiced 900 and invoice 150 give room 1100 - 900 = 200 >= 150, so it qualifies. Other
		// close actions never match.
		String sqlStatement = "select CPO.CONTRACTPURCHASEORDER_ID, CPO.PURCHASEORDERNUMBER \n"+
                                  "from CUSTOMER C \n"+
                                  "join CONTRACTCUSTOMER CC on CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n"+
                                  "join CONTRACTPOCUSTOMER CPOC on CPOC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n"+
                                  "join CONTRACTPURCHASEORDER CPO on CPO.CONTRACTPURCHASEORDER_ID = CPOC.CONTRACTPURCHASEORDER_ID\n"+
                                  "where C.CUSTOMER_ID = ?\n"+
                                  "and ? >= CPOC.STARTDATE\n"+
                                  "and ? <= CPOC.ENDDATE\n"+
                                  "and ((CPO.CLOSEACTION = 0 and (CPO.VALUE - CPO.INVOICEDAMOUNT > 0)) or\n"+
                                  "     (CPO.CLOSEACTION = 1 and (CPO.VALUE - CPO.INVOICEDAMOUNT > ?)) or\n"+
                                  "     (CPO.CLOSEACTION = 2 and (((CPO.VALUE * CPO.MAXPERCENTAGE / 100 ) - CPO.INVOICEDAMOUNT) >= ?) and (CPO.INVOICEDAMOUNT / CPO.VALUE <= CPO.MAXPERCENTAGE / 100)))\n";
                    
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
                // The invoice date is bound twice for the link's start and end check, and the
                // value is bound twice for the close action 1 and 2 checks.
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, invoiceDate);
                stmt.setDate(index++, invoiceDate);
                stmt.setDouble(index++, cpoInvoicedValue);
                stmt.setDouble(index++, cpoInvoicedValue);
		rs = stmt.executeQuery();
		while(rs.next())
		{
			int idx = 1;
			DTOContractPONumber cpo = new DTOContractPONumber(rs.getLong(idx++));
			cpo.setPoNumber(rs.getString(idx++));
			contractPOs.add(cpo);
		}
		return contractPOs;
	}
	catch (Exception e)
	{
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally
	{
		DbUtils.close(rs, stmt);
	}
 }

/**
 * Get all the invoice line types associated to a P/O
 * @param contractPONumberID
 * @throws ServerArchipelException
 * @return List of invoice line types
 */
 public ArrayList<InvoiceLineType> getAllCPOInvoiceLineTypes(long contractPONumberID) throws ServerArchipelException
 {
	// Reads the invoice line type links of a purchase order as ID-only InvoiceLineType objects,
	// without loading their other fields.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList<InvoiceLineType> invoiceLineTypes = new ArrayList<InvoiceLineType>();
	try
	{
		String sqlStatement =
			"select CILT.INVOICELINETYPE_ID\n" +
			"  from CONTRACTPOINVOICELINETYPE CILT\n" +
			" where CONTRACTPURCHASEORDER_ID = ?";
		stmt = con.prepareStatement(sqlStatement);
		int index = 1;
		stmt.setLong(index++, contractPONumberID);
		rs = stmt.executeQuery();
		while(rs.next())
		{
			int idx = 1;
			InvoiceLineType ilt = new InvoiceLineType(rs.getLong(idx++));
			invoiceLineTypes.add(ilt);
		}
		return invoiceLineTypes;
	}
	catch (Exception e)
	{
		ExceptionHandlerServer.handle(e);
		return null;
	}
	finally
	{
		DbUtils.close(rs, stmt);
	}
 }

  /**
   * Returns the contract purchase orders of a contract according to the given selection criteria
   * (contract product dates, product, size definition and finishing method).
   * Used for validation on the contract purchase order line.
   * @param contractID
   * @param sc
   * @throws ServerArchipelException
   * @return Collection of contract purchase orders
   */
 public ArrayList<ContractPurchaseOrder> getAllContractPurchaseOrdersForContractProductMisc(long contractID,
                                    SelectionCriteria sc) throws ServerArchipelException
  {
    // Lists a contract's purchase orders for validating a contract product. It can filter by the
    // product's active dates and by a matching order line. Conditions it uses are removed from sc.
    ArrayList<ContractPurchaseOrder> data = null;
    //list the connection
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      //Request for everything that
      //PO - Value, Invoiced.
      //PO - Expiration date in contract
      //PO - Invoice line

      SelectionCriteria.ConditionObject co = null;
      Date startDate = null; //default
      Date endDate = null; //default
      //Dates from contract product tab
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CONTRACT_PRODUCT_DATEACTIVE") : null;
      if (co != null)
      {
        startDate = (Date) co.value;
        sc.removeCondition(co);
      }
      // Without an inactive date, endDate becomes the ABS maximum date. It is used only when a
      // start date was also given.
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CONTRACT_PRODUCT_DATEINACTIVE") : null;
      if (co != null)
      {
        endDate = (Date) co.value;
        sc.removeCondition(co);
      }
      else
      {
        //Max Date
        endDate = ABSUtil.getABSMaxDate();
      }

      long productId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_CONTRACT_PRODUCT") : null;
      if (co != null)
      {
        productId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      long sizeDefId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_SIZEDEF") : null;
      if (co != null)
      {
        sizeDefId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      long fmId = -1;
      co = (sc != null)
          ? sc.getConditionForField("FILTER_ON_FINISHINGMETHOD") : null;
      if (co != null)
      {
        fmId = (co.value != null) ? ((Long) co.value).longValue() : -1;
        sc.removeCondition(co);
      }
      //End building a selection criteria..........................
      String sqlStatement = "select CPO.CONTRACTPURCHASEORDER_ID, " +
                            "       CPO.PURCHASEORDERNUMBER, " +
                            "       CPO.STARTDATE, " +
                            "       CPO.EXPIRATIONDATE " +
                            "  from CONTRACTPURCHASEORDER CPO " +
                            " where CPO.CONTRACT_ID = ? ";

      if (startDate != null)
      {
          // A purchase order passes if it starts by the product's inactive date, or expires after
          // both the active date and today. It must also have open value or close action 1. The
          // three placeholders are bound end date, start date, today.
          sqlStatement +=     "   \t\tand (CPO.STARTDATE <= ? or (CPO.EXPIRATIONDATE > ? and CPO.EXPIRATIONDATE > ?)) "
                              + "   \t\tand (CPO.VALUE > CPO.INVOICEDAMOUNT or CPO.CLOSEACTION = 1) ";
      }
      // Only the product ID turns this filter on. Size definition and finishing method are bound
      // as read, which is -1 when their conditions are missing.
      if (productId > 0)
      {
          //Consider contract purchase orders, and contract purchase order lines that are for the specified product
          //or all products
          long specialSizeID = pdSizeDefinition.getSizeStarID();
          // A purchase order with no lines passes. Otherwise one non-wearer line must match the
          // product, the finishing method and either the requested size or the star size, whose ID
          // is written into the SQL text.
          sqlStatement += "   and (not exists " +
          " (select 1 " +
          "          from CONTRACTPURCHASEORDERLINE CPOL " +
          "         where CPOL.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID) " +
          "    or exists " +
          " (select 1 " +
          "          from CONTRACTPURCHASEORDERLINE CPOL " +
          "         where CPOL.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID " +
          "           and CPOL.PRODUCT_LINK_ID = ? " +
          "           and (CPOL.SIZEDEFINITION_LINK_ID = ? or " +
          "               CPOL.SIZEDEFINITION_LINK_ID = " + specialSizeID + ") " + // star size
          "           and CPOL.FINISHINGMETHOD_ID = ? " +
          "           and CPOL.WEARER_ID is null))";
      }
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, contractID);
      if (startDate != null)
      {
       //System Date
       Date sysdate = new Date(System.currentTimeMillis());
       stmt.setDate(idx++, endDate);
       stmt.setDate(idx++, startDate);
       stmt.setDate(idx++, sysdate);
      }
      if (productId > 0)
      {
        stmt.setLong(idx++, productId);
        stmt.setLong(idx++, sizeDefId);
        stmt.setLong(idx++, fmId);
      }
      rs = stmt.executeQuery();
      data = new ArrayList<ContractPurchaseOrder>();
      //Loop through records
      ContractPurchaseOrder cpo = null;
      while (rs.next())
      {
        idx = 1;
        cpo = new ContractPurchaseOrder(rs.getLong(idx++));
        // The contract is set from the parameter because the select does not return the contract
        // ID.
        cpo.setContract(new Contract(contractID));
        cpo.setPurchaseOrderNumber(rs.getString(idx++));
        cpo.setStartDate(rs.getDate(idx++));
        cpo.setExpirationDate(rs.getDate(idx++));
        data.add(cpo);
      }
    }
    catch (SQLException sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return data;
  }

  /**
   * Method is overriden because of the especial mappings from the
   * contract purchase order where is possible sort over
   * calculused columns.
   * @param index
   * @return String
   */
  public String getDBColumnNameByIndex(int index)
  {
    // Maps a monitor column index to its SQL expression. The dynamic search uses this for
    // selecting and sorting, and dynamicGetCollection reads the columns back in the same index
    // order 0 to 19. An index outside that range gives an empty string.
    switch (index)
    {
      case 0:
        return "CPO.STARTDATE";
      case 1:
        return "CPO.PURCHASEORDERNUMBER";
      case 2:
        return "CPO.EXPIRATIONDATE";
      case 3:
        return "CPO.VALUE";
      case 4:
        return "CPO.INVOICEDAMOUNT";
      case 5:
        return "CPO.WARNPERCENTAGE";
      case 6:
        return "CPO.WARNDAYS";
      case 7:
        // Business unit code and description are scalar subqueries, so purchase orders without a
        // unit give null without an outer join.
        return "(select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CPO.BUSINESSUNIT_ID)";
      case 8:
        return "(select BU.DESCRIPTION from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CPO.BUSINESSUNIT_ID)";
      case 9:
        return "CPO.SYSTEMUSER_ID";
      case 10:
        return "CPO.TIMESTAMP";
      case 11://Percentage invoiced
        // Percent invoiced: value 1000 and invoiced 250 give 25. A zero value or nothing invoiced
        // gives 0, which avoids dividing by zero.
        return "case" +
               "         when CPO.VALUE > 0 and CPO.INVOICEDAMOUNT > 0 then" +
               "          (CPO.INVOICEDAMOUNT / CPO.VALUE) * 100" +
               "          else" +
               "          0" +
               "       end";
      case 12://closeAction
          return "CPO.CLOSEACTION";
      case 13://maxPercentage
          return "CPO.MAXPERCENTAGE";
      case 14: //singleCustomer
          return "CPO.SINGLECUSTOMERPO";
      case 15:
          // C is the CONTRACT alias joined in dynamicGetCollection. These columns are valid only
          // in that statement.
          return "C.CODE";
      case 16:
          return "C.DESCRIPTION";
      case 17:
          // Percent remaining is (1 - invoiced / value) * 100. Value 1000 and invoiced 250 give
          // 75. A value of 0 or less gives 0.
          return sqlForPercentageRemaining;
      case 18:
          // Estimated weeks: 70 days after start, with value 1000 and invoiced 200, the rate is
          // 200 / 10 = 20 a week, so (1000 - 200) / 20 = 40. Before a full week has passed it is
          // remaining / invoiced, here 4. With nothing invoiced it is the number of whole weeks
          // until expiry, or 0.
          return sqlForEstimatedWeeksRemaining;
      case 19:
          // Y when the purchase order has at least one order line, else N. This feeds the
          // product-related flag in the monitor.
          return "case" +
                 "         when (select count(1)" +
                 "                 from CONTRACTPURCHASEORDERLINE CPOL" +
                 "                where CPOL.CONTRACTPURCHASEORDER_ID =" +
                 "                      CPO.CONTRACTPURCHASEORDER_ID) > 0 then" +
                 "          'Y'" +
                 "         else" +
                 "          'N'" +
                 "       end";
      default:
        return "";

    }
  }

/** 
 * Dynamic search of contract purchase orders for the purchase order monitor
  * @param sc
  * @throws ServerArchipelException
  * @return Collection (of DTOContractPOMonitor)
  */
  public ArrayList<DTOContractPOMonitor> dynamicGetCollection( SelectionCriteria sc ) throws ServerArchipelException
   {
      // A null criteria object returns null before any connection work.
      if (sc == null) return null;

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      try
      {
          // Only the FROM and WHERE part is built here. prepareDynamicSql later adds the select
          // list and ordering from the criteria and the column mappings.
          String sqlStatement = " from CONTRACTPURCHASEORDER CPO " +
              "  join CONTRACT C " +
              "    on C.CONTRACT_ID = CPO.CONTRACT_ID " +
              " where 0 = 0";


        SelectionCriteria.ConditionObject co = null;
        String customerName = null;
        // getAndRemoveCondition consumes each recognised filter, so getSQLWhere below only handles
        // the conditions that are left and does not apply any filter twice.
        if ((co = sc.getAndRemoveCondition("name")) != null)
        {
            //Build an exists custom search
            customerName = (String) co.value;
            sqlStatement = sqlStatement + " and exists (select 1\n" +
                                                    "          from CUSTOMER CUST\n" +
                                                    "          join CONTRACTCUSTOMER CC\n" +
                                                    "            on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\n" +
                                                    "          join CONTRACTPOCUSTOMER CPOC\n" +
                                                    "            on CPOC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
                                                    "           and CPOC.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID\n" +
                                                    "         where "+getOneWhereClause("name", "CUST.NAME", co.relOperator, customerName, true)+") ";
        }
        long contractID = -1;
        // contractID stays -1 when the filter is missing. The bind step tests for greater than -1,
        // so the placeholder is bound only when this clause was appended.
        if ((co = sc.getAndRemoveCondition("FILTER_ON_CONTRACT_CODE")) != null)
        {
            contractID = ((Long) co.value).longValue();
            sqlStatement = sqlStatement + " and C.CONTRACT_ID = ? ";
        }
        String contractDescription = null;
        if ((co = sc.getAndRemoveCondition("FILTER_ON_CONTRACT_DESCRIPTION")) != null)
        {
            contractDescription = (String) co.value;
            sqlStatement = sqlStatement + " and "+
            getOneWhereClause("C.DESCRIPTION", "C.DESCRIPTION", co.relOperator, contractDescription, true);
        }
        long custID = -1;
        // The customer filter checks that the customer is linked to the purchase order through a
        // contract customer. It adds one placeholder, bound after the contract ID.
        if ((co = sc.getAndRemoveCondition("FILTER_ON_CUSTOMER")) != null)
        {
            custID = ((Long) co.value).longValue();
            sqlStatement = sqlStatement + " and exists (select 1\n" +
                                                    "          from CUSTOMER CUST\n" +
                                                    "          join CONTRACTCUSTOMER CC\n" +
                                                    "            on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\n" +
                                                    "          join CONTRACTPOCUSTOMER CPOC\n" +
                                                    "            on CPOC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
                                                    "           and CPOC.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID\n" +
                                                    "         where CUST.customer_id = ? )";

        }
        String poNumber = null;
        if ((co = sc.getAndRemoveCondition("FILTER_ON_PURCHASE_ORDER_NUMBER")) != null)
        {
            poNumber = (String) co.value;
            sqlStatement = sqlStatement + " and "+
            getOneWhereClause("CPO.PURCHASEORDERNUMBER ", "CPO.PURCHASEORDERNUMBER ", co.relOperator, poNumber, true);
        }
        String other = null;
        if ((co = sc.getAndRemoveCondition("FILTER_ON_CHAIN")) != null)
        {
            other = (String) co.value;
            sqlStatement = sqlStatement + " and exists (select 1\n" +
                                                    "          from CHAIN \n" +
                                                    "          join CUSTOMER CUST\n" +
                                                    "            on CUST.CHAIN_ID = CHAIN.CHAIN_ID\n" +
                                                    "          join CONTRACTCUSTOMER CC\n" +
                                                    "            on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\n" +
                                                    "          join CONTRACTPOCUSTOMER CPOC\n" +
                                                    "            on CPOC.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
                                                    "           and CPOC.CONTRACTPURCHASEORDER_ID = CPO.CONTRACTPURCHASEORDER_ID\n" +
                                                    "         where "+getOneWhereClause("CHAIN.CODE ", "CHAIN.CODE ", co.relOperator, other, true)+
                                                    ") ";
        }
        if ((co = sc.getAndRemoveCondition("FILTER_ON_CONTRACTTYPE")) != null)
        {
            other = (String) co.value;
            sqlStatement = sqlStatement + " and  exists (select 1 \n"+
                                          " from contracttype ct \n"+
                                          " where ct.contracttype_id = c.contracttype_id \n"+
                                          " and  "+
                                          getOneWhereClause("ct.code ", "ct.code ", co.relOperator, other, true)+") ";
        }
        if ((co = sc.getAndRemoveCondition("FILTER_ON_EXTERNAL_OWNER")) != null)
        {
            other = (String) co.value;
            sqlStatement = sqlStatement + " and "+
                                          getOneWhereClause("c.owner ", "c.owner ", co.relOperator, other, true);
        }
        // Filters for estimated weeks, percent remaining and weeks to expiry keep rows whose
        // computed value is strictly below the given integer. For example, 4 keeps purchase orders
        // expiring within fewer than 4 whole weeks.
        int estimatedWeeks = -1;
        if ((co = sc.getAndRemoveCondition("FILTER_ON_ESTIMATED_WEEKS")) != null)
        {
            estimatedWeeks = ((Integer) co.value).intValue();
            sqlStatement = sqlStatement + " and ( " +
                                          sqlForEstimatedWeeksRemaining +
                                          " ) < ? ";
        }
        int perc = -1;
        if ((co = sc.getAndRemoveCondition("FILTER_ON_PERCENTAGE")) != null)
        {
            perc = ((Integer) co.value).intValue();
            sqlStatement = sqlStatement + " and ( "+getDBColumnNameByIndex(17)+" ) < ? ";
        }
        int expires = -1;
        if ((co = sc.getAndRemoveCondition("FILTER_ON_EXPIRE_WEEKS")) != null)
        {
            expires = ((Integer) co.value).intValue();
            sqlStatement = sqlStatement + " and ( " +
                                          sqlForExpiresWeeks+
                                          " ) < ? ";
        }
        double poValueFrom = 0;
        double poValueTo = 0;
        boolean filterOnValue = false;
        // A value range needs two conditions both named VALUE. The first one removed is read as
        // from and the second as to. With only one, it is consumed and no value filter is applied.
        if ((co = sc.getAndRemoveCondition("VALUE")) != null)
        {
            poValueFrom =((Double) co.value).doubleValue();
            if ((co = sc.getAndRemoveCondition("VALUE")) != null)
            {
                poValueTo =((Double) co.value).doubleValue();
                filterOnValue = true;
                // The first clause is value < ? and the second is value > ?. The bind step puts
                // the larger bound first, so from 500 and to 100 bind as 500 then 100, giving 100
                // < value < 500 with both ends excluded.
                sqlStatement = sqlStatement +" and  "+ getDBColumnNameByIndex(3) +
                               " " +" < ? ";
                sqlStatement = sqlStatement +" and  "+ getDBColumnNameByIndex(3) +
                               " " +" > ? ";
            }
        }

        // Remaining conditions are translated through getDBColumnByProperty. Their placeholders
        // follow the explicit ones, and they are bound from the current index further down.
        final String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null)
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

        // 20 matches indexes 0 to 19 of getDBColumnNameByIndex and the columns array checked in
        // the row loop.
        int nrCols = 20;
        boolean[] columns = getVisibleColumns(sc, nrCols);
        getOrdereredColumns(sc, nrCols);
        getVisibleAdditionalColumns(sc);

        // These three fixed columns come first in every row, before the visible columns. The row
        // reader depends on that order.
        String fixedColumns = "CPO.CONTRACTPURCHASEORDER_ID, C.CURRENCY_ID, CPO.CLOSEACTION ";

        String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "CPO.CONTRACTPURCHASEORDER_ID", this);

        stmt = con.prepareStatement(sqlToExecute);
        // The explicit binds follow the order in which their clauses were appended: contract,
        // customer, estimated weeks, percentage, expiry weeks, value bounds.
        int index = 1;
        if (contractID > -1)
        {
            stmt.setLong(index++, contractID);
        }
        if (custID > -1)
        {
            stmt.setLong(index++, custID);
        }
        if (estimatedWeeks > -1)
        {
            stmt.setLong(index++, estimatedWeeks);
        }
        if (perc > -1)
        {
            stmt.setLong(index++, perc);
        }
        if (expires > -1)
        {
            stmt.setLong(index++, expires);
        }
        // Both bounds are bound whenever the two value clauses were added, including a zero bound.
        if (filterOnValue)
        {
            // Comparing the bounds lets callers give the range in either order. The larger value
            // always goes to the < placeholder.
            if(poValueFrom > poValueTo)
            {
              stmt.setDouble(index++, poValueFrom);
              stmt.setDouble(index++, poValueTo);
            }
            else
            {
              stmt.setDouble(index++, poValueTo);
              stmt.setDouble(index++, poValueFrom);
            }
        }

        if (sqlWhere != null)
          doBindVariables(index, stmt, sc);

        index += sc.getNoConditions();
        // Row load variables come last. They are bound by doBindRowLoadVariables for whatever
        // placeholders the dynamic SQL added.
        doBindRowLoadVariables(stmt, sc);


        rs = stmt.executeQuery();
        al = new ArrayList();
        // A count select returns a one-element list holding the count as a Long. If it returns no
        // row, the loop below also finds none and the list is empty.
        if (isCountSelect(sc))
        {
          if (rs.next())
          {
            al.add(Long.valueOf(rs.getLong(1)));
            return al;
          }
        }
        // Each row is read in the fixed column order first, then each visible column in ascending
        // index. Hidden columns are skipped without moving the index.
        while (rs.next())
        {
            index = 1;

            /**
             * Loading listDTO hardcoded for performance reason
             */
            long id = rs.getLong(index++);
            DTOContractPOMonitor dto = new DTOContractPOMonitor(id);

            //Currency for rounding the balances
            long currencyID = rs.getLong(index++);
            // The currency of the contract decides how many decimals the monitor rounds amounts
            // to. A contract without a currency leaves the DTO default.
            if (!rs.wasNull())
            {
                Currency currency = new Currency(currencyID);
                // A currency bean is fetched and loaded for every row. Rows with the same currency
                // each trigger their own load.
                PDCurrency pdCurrency = Main.getBean(PDCurrency.class);
                pdCurrency.loadInfo(currency);
                dto.setInvoiceAmountDecimals(currency.getInvoiceAmountDecimals());
            }
            //Close action needed for some calculations
            dto.setCloseAction(rs.getInt(index++));

            if (columns[0])
            {
                dto.setStartDate(rs.getDate(index++));
            }
            if (columns[1])
            {
                dto.setPurchaseOrderNumber(rs.getString(index++));
            }
            if (columns[2])
            {
                dto.setExpirationDate(rs.getDate(index++));
            }
            if (columns[3])
            {
                dto.setValue(rs.getDouble(index++));
            }
            if (columns[4])
            {
                dto.setInvoicedAmount(rs.getDouble(index++));
            }
            if (columns[5])
            {
                dto.setWarnPercentage(rs.getDouble(index++));
            }
            if (columns[6])
            {
                dto.setWarnDays(rs.getInt(index++));
            }
            if (columns[7])
            {
                // ID -1 marks a BusinessUnit built only to hold display text. It is not a stored
                // unit.
                BusinessUnit bu = new BusinessUnit(-1);
                bu.setCode(rs.getString(index++));
                dto.setBusinessUnit(bu);
            }
            if (columns[8])
            {
                // The description reuses the unit created for the code column when that column is
                // visible. Otherwise it makes its own placeholder unit.
                BusinessUnit bu = dto.getBusinessUnit();
                if (bu == null)
                {
                    bu = new BusinessUnit(-1);
                }
                bu.setDescription(rs.getString(index++));
                dto.setBusinessUnit(bu);
            }
            if (columns[9])
            {
                dto.setSystemUserID(rs.getLong(index++));
            }
            if (columns[10])
            {
                dto.setTimestamp(rs.getTimestamp(index++));
            }
            if (columns[11])
            {
                dto.setPercInvoicedAmount(rs.getDouble(index++));
            }
            //ClosAction
            if (columns[12])
            {
                dto.setCloseAction(rs.getInt(index++));
            }
            //MaxPercentage
            if (columns[13])
            {
                dto.setMaxPercentage(rs.getDouble(index++));
            }
            //SingleCustomer
            if (columns[14])
            {
                dto.setSingleCustomerPO("Y".equals(rs.getString(index++)));
            }
            if (columns[15])
            {
              dto.setContractCode(rs.getString(index++));
            }
            if (columns[16])
            {
              dto.setContractDescription(rs.getString(index++));
            }
            //Percentage Remaining
            if (columns[17])
            {
              dto.setPercentageRemaining(rs.getDouble(index++));
            }
            //Estimated weeks remaining
            if (columns[18])
            {
              dto.setEstimatedWeeksRemaining(rs.getInt(index++));
            }
            //Related to product
            if (columns[19])
            {
              dto.setProductPO("Y".equals(rs.getString(index++)));
            }
            al.add(dto);

        }
      }
      catch (SQLException sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
      // Returns null if the handler returns after an SQL error raised before the list was created.
      return al;
   }

  /**
   * Lists the invoices that charge one purchase order, one row per invoice, with the sum of its
   * lines for this purchase order. Ordered by invoice date and then invoice number.
   */
  public ArrayList<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID)
                       throws ServerArchipelException
  {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<DTOContractPurchaseOrderUsage> result = new ArrayList();
      try
      {
        // Grouping by every header column gives one row per invoice, summing only the lines
        // charged to this purchase order.
        String sqlStatement =
          "select IH.INVOICENUMBER," +
          "       IH.INVOICEDATE," +
          "       IH.DELTOCUSTOMERNUMBER," +
          "       IH.DELTOCUSTOMERNAME," +
          "       sum(IL.AMOUNT), " +
          "\t\t\t\tIH.STATUS_ID," +
          "       IH.SYSTEMUSER_ID," +
          "       IH.TIMESTAMP" +
          "   from INVOICELINE IL" +
          "   join INVOICEHEADER IH" +
          "     on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID" +
          "  where IL.CONTRACTPURCHASEORDER_ID = ? " +
          "\t\tand IH.STATUS_ID <> ?" +
          "  group by IH.INVOICENUMBER," +
          "           IH.INVOICEDATE," +
          "           IH.DELTOCUSTOMERNUMBER," +
          "           IH.DELTOCUSTOMERNAME," +
          "           IH.STATUS_ID," +
          "           IH.SYSTEMUSER_ID," +
          "           IH.TIMESTAMP" +
          "  order by IH.INVOICEDATE, IH.INVOICENUMBER";

        // Status code 3 of group IN is resolved through AppServer for the session locale. Invoices
        // with that status are excluded.
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setLong(index++, contractPurchaseOrderID);
        //All invoices except the cancelled ones
        stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale()));

       rs = stmt.executeQuery();
       while (rs.next())
       {
           index = 1;
           DTOContractPurchaseOrderUsage dto = new DTOContractPurchaseOrderUsage();
           // The invoice number is read as a long. A non-numeric number would fail here and go to
           // the handler.
           dto.setInvoiceNumber(rs.getLong(index++));
           dto.setInvoiceDate(rs.getDate(index++));
           dto.setCustomerNumber(rs.getLong(index++));
           dto.setCustomerName(rs.getString(index++));
           dto.setValue(rs.getDouble(index++));
           dto.setInvoiceStatus(rs.getLong(index++));
           dto.setSystemUserID(rs.getLong(index++));
           dto.setTimestamp(rs.getTimestamp(index++));
           result.add(dto);
       }
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
      return result;
  }

  /**
   * Calculate estimated weeks remaining for a given contract purchase order
   * @param contractPurchaseOrderID long
   * @throws ServerArchipelException
   * @return int
   */
  public int getEstimatedWeeksRemaining(long contractPurchaseOrderID) throws ServerArchipelException
  {
    // Runs the same formula as the estimated weeks fragment for one purchase order. Returns 0 when
    // the ID is not found or after a handled error.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int estimatedWeeksRemaining = 0;
    try
    {
      // For example, 14 days after start with value 600 and invoiced 100, the rate is 100 / 2 = 50
      // a week, so (600 - 100) / 50 = 10 weeks.
      String sqlStatement = "select " +
                            "       case" +
                            "          when cast((sysdate - CPO.STARTDATE) / 7 as integer) > 0 and" +
                            "               CPO.INVOICEDAMOUNT > 0 then" +
                            "           cast((CPO.VALUE - CPO.INVOICEDAMOUNT) /" +
                            "                (CPO.INVOICEDAMOUNT /" +
                            "                cast((sysdate - CPO.STARTDATE) / 7 as integer)) as" +
                            "                integer)" +
                            "          when CPO.INVOICEDAMOUNT > 0 then" +
                            "           cast((CPO.VALUE - CPO.INVOICEDAMOUNT) /" +
                            "                (CPO.INVOICEDAMOUNT) as integer)" +
                            "          when CPO.EXPIRATIONDATE > sysdate then" +
                            "           cast((CPO.EXPIRATIONDATE - sysdate) / 7 as integer)" +
                            "          else" +
                            "           0" +
                            "        end" +
                            "  from CONTRACTPURCHASEORDER CPO " +
                            " where CPO.CONTRACTPURCHASEORDER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractPurchaseOrderID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        estimatedWeeksRemaining = rs.getInt(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return estimatedWeeksRemaining;
  }

  /**
   * Get purchase order for an invoice
   * @param invoiceHeaderID long
   * @throws ServerArchipelException
   * @return String
   */
  public String getPurchaseOrderForInvoice(long invoiceHeaderID) throws ServerArchipelException
  {
    // Returns the purchase order number an invoice is charged to. It returns a localized Multiple
    // text if more than one purchase order appears, and null if none.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;
    try
    {
      String sqlStatement =
            "select distinct(CPO.CONTRACTPURCHASEORDER_ID), CPO.PURCHASEORDERNUMBER " +
            "\t from CONTRACTPURCHASEORDER CPO " +
            "\t join INVOICELINE IL ON CPO.CONTRACTPURCHASEORDER_ID = IL.CONTRACTPURCHASEORDER_ID " +
            "\twhere IL.INVOICEHEADER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, invoiceHeaderID);
      rs = stmt.executeQuery();

      // The first distinct purchase order gives the number. A second row means the lines charge
      // different purchase orders.
      if (rs.next())
      {
          result = rs.getString(2);
      }
      //If after the first record is got another record means that for this invoice we have multiple contract
         if (rs.next())
         {
             // Replaces the single number with the resource bundle's Multiple text, so callers
             // cannot tell which purchase orders are involved.
             result = getResourceBundle().getString("Multiple");
         }
    }

    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Updating invoiced amount for given PO using plus or minus logic
   * @param contractPurchaseOrderID long PO id
   * @param invoicedAmount double
   * @param plus boolean
   * @throws ServerArchipelException
   */
  public void updateInvoicedAmountAfterChangePO(long contractPurchaseOrderID, double invoicedAmount, boolean plus) throws ServerArchipelException
  {
     // Adds or subtracts an amount in the database, rather than overwriting the total, and stamps
     // the session user and time.
     Connection con = Transaction.getConnection();
     PreparedStatement stmt = null;
     try
     {
        // The sign is written into the SQL text from plus, while the amount is bound. With 900
        // invoiced and 150 given, plus gives 1050 and minus gives 750. The database computes from
        // the stored value, not from a value read earlier.
        String sqlStatement = "UPDATE CONTRACTPURCHASEORDER CPO " +
                              " SET CPO.INVOICEDAMOUNT = CPO.INVOICEDAMOUNT " + (plus ? " + ":" - ")+" ?, "+
                              "     CPO.SYSTEMUSER_ID = ?, " +
                              "     CPO.TIMESTAMP = ? "+
                              "  WHERE CPO.CONTRACTPURCHASEORDER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setDouble(1, invoicedAmount);
        stmt.setLong(2, getSysUserID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(4, contractPurchaseOrderID);
        stmt.executeUpdate();
     }
     catch(Exception e)
     {
        ExceptionHandlerServer.handle(e);
     }
     finally
     {
        DbUtils.close(stmt);
     }
  }

}
