/*
 * Reads and writes ROUTETRANSACTION rows. These are generic records whose meaning depends on
 * ROUTETRANSACTIONTYPE_ID, with their payload in numbered DATE, STRING, NUMBER and DOUBLE value
 * columns. The constructor gives the inherited PersistenceDelegate its insert, update, delete,
 * single-row select and row-lock SQL. create and store both run through createOrStore, and the
 * after-create and after-store hooks then write the signature image through a BlobPDHelper,
 * because the main insert and update never touch that column. The other methods each run one
 * purpose-built query or update on the connection from Transaction.getConnection(). They read
 * result columns by a running position counter and pass any caught exception to
 * ExceptionHandlerServer.handle. The column order of every SELECT must therefore match its reading
 * code exactly.
 */
package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.PersistentObject;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Locker;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import java.sql.Timestamp;
import obvatia.dto.ra.TransactionDTO;
import java.util.List;
import obvatia.dto.DTONumber;
import obvatia.util.ABSUtil;
import java.sql.Types;
import obvatia.bl.session.AppServer;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;

/**
 * Spring repository bean. Instance state is only the fixed SQL strings, the blob helper and
 * collaborator references; every statement and result set is a local of the method that uses it
 * and is closed in that method's finally block.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction{
	/**
	 * Writes and reads SIGNATUREIMAGE on its own, using the two statements below. Built once in
	 * the constructor and shared by both after-save hooks.
	 */
	private final BlobPDHelper blobHelper;
	/**
	 * Takes the image bytes first and the row key second. The hooks supply the key that
	 * createOrStore has already set on the object, so the row must exist before this runs.
	 */
	private static final String STOREBLOB = "update ROUTETRANSACTION set SIGNATUREIMAGE = ? where ROUTETRANSACTION_ID = ?  ";
	/**
	 * Only getSQLSelectAll also lists SIGNATUREIMAGE. The single-row LOAD select leaves it out, so
	 * loadInfo never fills the image.
	 */
	private static final String LOADBLOB = "select SIGNATUREIMAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
	/**
	 * Used only by determineFrequency to find the highest-frequency delivery scheme for a
	 * customer, product, size and finishing method when the new product list entry has delayed
	 * even exchange 0.
	 */
	private IPDDeliveryScheme pdDeliveryScheme;
	/**
	 * Loads the DistributionPoint built for contract adjustment types 505, 506 and 507 in
	 * getContractAdjustmentsTransactionsForCheckInScreen.
	 */
	private IPDDistributionPoint pdDistributionPoint;
	/**
	 * Loads the department of that distribution point right after the distribution point itself,
	 * so getDepartment() is read only once pdDistributionPoint has filled it.
	 */
	private IPDDepartment pdDepartment;
	/**
	 * Used by the contract-adjustment reader for types 500 and 505 to turn a contract product id
	 * kept in NUMBERVALUE1 into its product and size definition.
	 */
	private IPDContractProduct pdContractProduct;
	/**
	 * Used by the contract-adjustment reader through loadPLPCminInfo for types 501, 504 and 505,
	 * to load a minimal product-list-per-customer entry from an id kept in NUMBERVALUE1 or
	 * NUMBERVALUE3.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Used by the contract-adjustment reader for types 506 and 507 to load product and size of a
	 * per-distribution-point product list entry whose id is in NUMBERVALUE3.
	 */
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	

   /**
    * Constructor
    *
    **/
   public PDRouteTransaction() {
      // The superclass constructor must run first; the next lines then fill the inherited SQL
      // fields that the generic create, store, remove, load and lock paths run.
      super();

      // CREATE has 79 placeholders and STORE has 79 (78 SET values plus the key). createOrStore
      // binds them in the same order, so all three must change together when a column is added.
      this.CREATE = getSQLInsert();
      this.STORE = getSQLUpdate();
      this.REMOVE = getSQLDelete();
      this.LOAD = getSQLSelectOneRecord();
      this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
      // The helper receives its read and write statements once; the hooks below only pass it an id
      // and bytes.
      this.blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
   }


   /**
    * Returns every row of the base selection narrowed by the criteria. Filters come from
    * getSQLWhere, and their property names are turned into columns through getDBColumnByProperty.
    */
   @Override
   public ArrayList<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
      final Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         // The base select ends with "where 0=0", so a generated clause can always be added with a
         // leading " AND " whether or not other filters exist.
         String sqlStatement = getSQLSelectAll();
         String sqlWhere = getSQLWhere(sc);

         // A null clause means the criteria produced no filter. The full table selection is then
         // run without any binding.
         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
         } // if

         stmt = con.prepareStatement(sqlStatement);

         // do the binding of the variables
         if (sqlWhere != null) {
            // The base select has no placeholders of its own, so the criteria values bind from
            // position 1 here. Compare getRouteOrderTransactionsForProcessing, where five fixed
            // values come first.
            doBindVariables(stmt, sc);
         }; // if

         rs = stmt.executeQuery();

         // getLinesFromRS reads every row but leaves the result set open; the finally block closes
         // it together with the statement.
         return getLinesFromRS(rs);

      }
      catch (Exception e) {
         // Any failure in building, binding or reading goes to the central handler. If the handler
         // returns instead of throwing, control falls through to the null return below.
         ExceptionHandlerServer.handle(e);
      }
      finally {
         try {
            // DbUtils.close gets both objects even when one is still null, since the failure may
            // have happened before the query ran.
            DbUtils.close(rs, stmt);
         }
         catch (java.lang.Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }

      // Reached only after the handler has dealt with an exception and returned. Callers of this
      // method can therefore receive null rather than an empty list.
      return null;
   } // getCollection


   /**
    * This method processes an ResultSet and returns list of RouteTransactions.
    * After processing is completed the ResultSet is not closed.
    *
    * @param rs the ResultSet
    * @return an Arraylist of the RouteTransactions
    * @throws SQLException
    */
   private ArrayList<RouteTransaction> getLinesFromRS(ResultSet rs) throws SQLException {
      // The fetch size is only a capacity hint for the list. It can be 0, in which case the list
      // starts empty and grows as rows are added.
      ArrayList<RouteTransaction> routeTransactions = new ArrayList<RouteTransaction>(rs.getFetchSize());

      while (rs.next()) {
         // Column 1 is the key. The counter then starts at 2 and moves forward through the columns
         // exactly in getSQLSelectAll order; inserting or reordering a column there shifts every
         // read below it.
         long id = rs.getLong(1);
         int index = 2;

         RouteTransaction routetransaction = new RouteTransaction(id);

         routetransaction.setDeviceTransaction_ID(rs.getLong(index++));
         // getLong returns 0 for SQL NULL, so wasNull() is what tells a missing link apart from id
         // 0. A missing link stays null; a present one becomes an entity holding only its id.
         long routeControlId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setRouteControl(null);
         }
         else {
        	 // Linked objects are shells holding only the id. Descriptions and other attributes
        	 // must be loaded separately by whoever needs them.
        	 routetransaction.setRouteControl(new RouteControl(routeControlId));
         };

         long stopId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setStop(null);
         }
         else {
            routetransaction.setStop(new Stop(stopId));
         };

         long routeTransactionTypeId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setRouteTransactionType(null);
         }
         else {
            routetransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
         };

         long wearerId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setWearer(null);
         }
         else {
            routetransaction.setWearer(new Wearer(wearerId));
         };

         long wearerInventoryId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setWearerInventory(null);
         }
         else {
            routetransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
         };

         long invoiceHeaderId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setInvoiceHeader(null);
         }
         else {
            routetransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
         };

         long invoiceLineId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setInvoiceLine(null);
         }
         else {
            // The invoice line is always built as an InvoiceLineProduct here, whatever kind of
            // line the id refers to.
            routetransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
         };
         long reasonCodeId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setReasonCode(null);
         }
         else {
            routetransaction.setReasonCode(new ReasonCode(reasonCodeId));
         };
         // DATEVALUE1 to 3 are read as dates and DATEVALUE4 and 5 as times, matching the setDate
         // and setTime calls in createOrStore.
         routetransaction.setDateValue1(rs.getDate(index++));
         routetransaction.setDateValue2(rs.getDate(index++));
         routetransaction.setDateValue3(rs.getDate(index++));

         routetransaction.setDateValue4(rs.getTime(index++));
         routetransaction.setDateValue5(rs.getTime(index++));

         // STRINGVALUE1 to 10 are copied as-is; SQL NULL stays null because getString returns
         // null.
         routetransaction.setStringValue1(rs.getString(index++));
         routetransaction.setStringValue2(rs.getString(index++));
         routetransaction.setStringValue3(rs.getString(index++));
         routetransaction.setStringValue4(rs.getString(index++));
         routetransaction.setStringValue5(rs.getString(index++));
         routetransaction.setStringValue6(rs.getString(index++));
         routetransaction.setStringValue7(rs.getString(index++));
         routetransaction.setStringValue8(rs.getString(index++));
         routetransaction.setStringValue9(rs.getString(index++));
         routetransaction.setStringValue10(rs.getString(index++));

         // The numeric payload columns have no wasNull check, so SQL NULL arrives as 0 here and
         // cannot be told apart from a stored zero.
         routetransaction.setNumberValue1(rs.getLong(index++));
         routetransaction.setNumberValue2(rs.getLong(index++));
         routetransaction.setNumberValue3(rs.getLong(index++));
         routetransaction.setNumberValue4(rs.getLong(index++));
         routetransaction.setNumberValue5(rs.getLong(index++));
         routetransaction.setNumberValue6(rs.getLong(index++));
         routetransaction.setNumberValue7(rs.getLong(index++));
         routetransaction.setNumberValue8(rs.getLong(index++));
         routetransaction.setNumberValue9(rs.getLong(index++));
         routetransaction.setNumberValue10(rs.getLong(index++));
         routetransaction.setNumberValue11(rs.getLong(index++));
         routetransaction.setNumberValue12(rs.getLong(index++));
         routetransaction.setNumberValue13(rs.getLong(index++));
         routetransaction.setNumberValue14(rs.getLong(index++));
         routetransaction.setNumberValue15(rs.getLong(index++));
         routetransaction.setNumberValue16(rs.getLong(index++));

         // DOUBLEVALUE1 to 20 are read the same way; NULL becomes 0.0.
         routetransaction.setDoubleValue1(rs.getDouble(index++));
         routetransaction.setDoubleValue2(rs.getDouble(index++));
         routetransaction.setDoubleValue3(rs.getDouble(index++));
         routetransaction.setDoubleValue4(rs.getDouble(index++));
         routetransaction.setDoubleValue5(rs.getDouble(index++));
         routetransaction.setDoubleValue6(rs.getDouble(index++));
         routetransaction.setDoubleValue7(rs.getDouble(index++));
         routetransaction.setDoubleValue8(rs.getDouble(index++));
         routetransaction.setDoubleValue9(rs.getDouble(index++));
         routetransaction.setDoubleValue10(rs.getDouble(index++));
         routetransaction.setDoubleValue11(rs.getDouble(index++));
         routetransaction.setDoubleValue12(rs.getDouble(index++));
         routetransaction.setDoubleValue13(rs.getDouble(index++));
         routetransaction.setDoubleValue14(rs.getDouble(index++));
         routetransaction.setDoubleValue15(rs.getDouble(index++));
         routetransaction.setDoubleValue16(rs.getDouble(index++));
         routetransaction.setDoubleValue17(rs.getDouble(index++));
         routetransaction.setDoubleValue18(rs.getDouble(index++));
         routetransaction.setDoubleValue19(rs.getDouble(index++));
         routetransaction.setDoubleValue20(rs.getDouble(index++));

         // The status values and user ids are primitives, so NULL columns become 0.
         routetransaction.setApprovalStatus(rs.getInt(index++));
         routetransaction.setCreationSystemUserID(rs.getLong(index++));
         routetransaction.setApprovedBySystemUserID(rs.getLong(index++));

         // Timestamps stay null when the column is NULL, unlike the numeric fields above.
         routetransaction.setImportedTimestamp(rs.getTimestamp(index++));
         routetransaction.setPdaCreationTimestamp(rs.getTimestamp(index++)); //original time on device when the trx is created
         routetransaction.setApprovalTimestamp(rs.getTimestamp(index++));

         // The nullable links at the end follow the same wasNull pattern as those at the start:
         // null for no link, otherwise an id-only shell.
         long mobileDeviceId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setMobileDevice(null);
         }
         else {
            routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
         };
         long masterRouteTransactionId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setMasterRouteTransaction(null);
         }
         else {
        	 // The master is another RouteTransaction holding only its id; it is not loaded
        	 // recursively.
        	 routetransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
         };

         long plpcId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setPlpc(null);
         }
         else {
            routetransaction.setPlpc(new ProductListPerCustomer(plpcId));
         };

         long oldPlpcId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setOldPlpc(null);
         }
         else {
            routetransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
         };

         // SIGNATUREIMAGE appears only in this list select. From here on the column positions are
         // one higher than the matching reads in loadInfo, so the two readers cannot share an
         // index table.
         routetransaction.setSignatureImage(rs.getBytes(index++));
         routetransaction.setProcessedBySystemUserID(rs.getLong(index++));
         routetransaction.setProcessedTimestamp(rs.getTimestamp(index++));

         routetransaction.setProcessStatus(rs.getInt(index++));
         routetransaction.setProcessErrorMessage(rs.getString(index++));
         // WORKORDERNUMBER is a primitive long; NULL becomes 0.
         routetransaction.setWorkOrderNumber(rs.getLong(index++));

         long customerLinkId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setCustomerLink(null);
         }
         else {
            routetransaction.setCustomerLink(new CustomerLink(customerLinkId));
         };

         routetransaction.setSystemUserID(rs.getLong(index++));
         // SYSTEMUSER_ID and TIMESTAMP are the last two columns. They record the last writer and
         // write time, which createOrStore sets on every insert or update.
         routetransaction.setTimestamp(rs.getTimestamp(index++));

         routeTransactions.add(routetransaction);
      } // while (rs.next())

      // Returns an empty list when the query matched nothing, never null.
      return routeTransactions;
   } // getLinesFromRS(...)


   /**
    * Same reading path as getCollection, plus a fixed filter on route transaction type that runs
    * before any caller criteria are applied.
    */
   @Override
   
   /**
    * Get collection of the Route Order Transactions available for processing.
    */
   public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc) throws ServerArchipelException {
      final Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String sqlStatement = getSQLSelectAll();
         // The type filter accepts 300 to 311 inclusive, or exactly 805, 807 or 752. For example,
         // type 305 matches the range, 752 matches the list, and 312 matches neither.
         sqlStatement = sqlStatement.concat(" and ((RT.ROUTETRANSACTIONTYPE_ID between ? and ?) \n" +
					                         "       or (RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?))) \n");
         // Caller criteria come after the fixed filter and are joined with AND, so they can only
         // narrow the type-filtered rows.
         String sqlWhere = getSQLWhere(sc);

         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
         } // if

         stmt = con.prepareStatement(sqlStatement);
         // The five fixed type values take positions 1 to 5. Binding the criteria must therefore
         // start at 6, which is why this method uses the doBindVariables overload that takes a
         // start index.
         int idx = 1;
         // The order must match the placeholders: range bounds 300 and 311 first, then the three
         // listed types 805, 807 and 752.
         stmt.setInt(idx++, 300);
         stmt.setInt(idx++, 311);
         stmt.setInt(idx++, 805);
         stmt.setInt(idx++, 807);
         stmt.setInt(idx++, 752);

         // do the binding of the variables
         if (sqlWhere != null) {
            // idx is 6 at this point, so the first criteria value lands on the first placeholder
            // of the generated clause.
            doBindVariables(idx, stmt, sc);
         }; // if

         rs = stmt.executeQuery();

         return getLinesFromRS(rs);

      }
      catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      }
      finally {
         try {
            DbUtils.close(rs, stmt);
         }
         catch (java.lang.Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }

      // Reached only if the handler returns after an exception, in which case callers get null.
      return null;
   } // getRouteOrderTransactionsForProcessing


   /**
    * Loads an information about an line.
    *
    * @param stmt the statement that is initialized by the objects calling of this method.
    *        It has to have one IN parameter, pointing to the line
    * @param transaction The Route Order Transaction line
    * @throws Exception on error
    */
   @Override
   public void loadInfo(PreparedStatement stmt, RouteTransaction transaction) throws Exception {

      // Fills an existing object from the single-row LOAD statement, which has exactly one
      // placeholder for the key. The caller owns and closes that statement.
      int index = 1;
      RouteTransaction routetransaction = transaction;

      ResultSet rs = null;

      try {
         // get the id for this row and set it as 1st In parameter to the statement
         stmt.setLong(1, routetransaction.getID());

         rs = stmt.executeQuery();

         // An absent row becomes an SQLException carrying the NO_DATA_FOUND vendor code, the same
         // signal createOrStore raises when an update hits zero rows.
         if (!rs.next()) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         };

         // The key in column 1 is already known, so reading starts at column 2 in
         // getSQLSelectOneRecord order.
         index = 2;

         routetransaction.setDeviceTransaction_ID(rs.getLong(index++));

         // NULL foreign keys become null links and present ones become id-only shells, exactly as
         // in getLinesFromRS.
         long routeControlId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setRouteControl(null);
         }
         else {
            routetransaction.setRouteControl(new RouteControl(routeControlId));
         };

         long stopId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setStop(null);
         }
         else {
            routetransaction.setStop(new Stop(stopId));
         };

         long routeTransactionTypeId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setRouteTransactionType(null);
         }
         else {
            routetransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionTypeId));
         };

         long wearerId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setWearer(null);
         }
         else {
            routetransaction.setWearer(new Wearer(wearerId));
         };

         long wearerInventoryId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setWearerInventory(null);
         }
         else {
            routetransaction.setWearerInventory(new WearerInventory(wearerInventoryId));
         };

         long invoiceHeaderId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setInvoiceHeader(null);
         }
         else {
            routetransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
         };

         long invoiceLineId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setInvoiceLine(null);
         }
         else {
            routetransaction.setInvoiceLine(new InvoiceLineProduct(invoiceLineId));
         };
         long reasonCodeId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setReasonCode(null);
         }
         else {
            routetransaction.setReasonCode(new ReasonCode(reasonCodeId));
         };
         // Dates, times, strings, numbers and doubles follow in the same order as the single-row
         // select; numeric NULLs become 0.
         routetransaction.setDateValue1(rs.getDate(index++));
         routetransaction.setDateValue2(rs.getDate(index++));
         routetransaction.setDateValue3(rs.getDate(index++));

         routetransaction.setDateValue4(rs.getTime(index++));
         routetransaction.setDateValue5(rs.getTime(index++));

         routetransaction.setStringValue1(rs.getString(index++));
         routetransaction.setStringValue2(rs.getString(index++));
         routetransaction.setStringValue3(rs.getString(index++));
         routetransaction.setStringValue4(rs.getString(index++));
         routetransaction.setStringValue5(rs.getString(index++));
         routetransaction.setStringValue6(rs.getString(index++));
         routetransaction.setStringValue7(rs.getString(index++));
         routetransaction.setStringValue8(rs.getString(index++));
         routetransaction.setStringValue9(rs.getString(index++));
         routetransaction.setStringValue10(rs.getString(index++));

         routetransaction.setNumberValue1(rs.getLong(index++));
         routetransaction.setNumberValue2(rs.getLong(index++));
         routetransaction.setNumberValue3(rs.getLong(index++));
         routetransaction.setNumberValue4(rs.getLong(index++));
         routetransaction.setNumberValue5(rs.getLong(index++));
         routetransaction.setNumberValue6(rs.getLong(index++));
         routetransaction.setNumberValue7(rs.getLong(index++));
         routetransaction.setNumberValue8(rs.getLong(index++));
         routetransaction.setNumberValue9(rs.getLong(index++));
         routetransaction.setNumberValue10(rs.getLong(index++));
         routetransaction.setNumberValue11(rs.getLong(index++));
         routetransaction.setNumberValue12(rs.getLong(index++));
         routetransaction.setNumberValue13(rs.getLong(index++));
         routetransaction.setNumberValue14(rs.getLong(index++));
         routetransaction.setNumberValue15(rs.getLong(index++));
         routetransaction.setNumberValue16(rs.getLong(index++));

         routetransaction.setDoubleValue1(rs.getDouble(index++));
         routetransaction.setDoubleValue2(rs.getDouble(index++));
         routetransaction.setDoubleValue3(rs.getDouble(index++));
         routetransaction.setDoubleValue4(rs.getDouble(index++));
         routetransaction.setDoubleValue5(rs.getDouble(index++));
         routetransaction.setDoubleValue6(rs.getDouble(index++));
         routetransaction.setDoubleValue7(rs.getDouble(index++));
         routetransaction.setDoubleValue8(rs.getDouble(index++));
         routetransaction.setDoubleValue9(rs.getDouble(index++));
         routetransaction.setDoubleValue10(rs.getDouble(index++));
         routetransaction.setDoubleValue11(rs.getDouble(index++));
         routetransaction.setDoubleValue12(rs.getDouble(index++));
         routetransaction.setDoubleValue13(rs.getDouble(index++));
         routetransaction.setDoubleValue14(rs.getDouble(index++));
         routetransaction.setDoubleValue15(rs.getDouble(index++));
         routetransaction.setDoubleValue16(rs.getDouble(index++));
         routetransaction.setDoubleValue17(rs.getDouble(index++));
         routetransaction.setDoubleValue18(rs.getDouble(index++));
         routetransaction.setDoubleValue19(rs.getDouble(index++));
         routetransaction.setDoubleValue20(rs.getDouble(index++));

         routetransaction.setApprovalStatus(rs.getInt(index++));
         routetransaction.setCreationSystemUserID(rs.getLong(index++));
         routetransaction.setApprovedBySystemUserID(rs.getLong(index++));

         routetransaction.setImportedTimestamp(rs.getTimestamp(index++));
         routetransaction.setPdaCreationTimestamp(rs.getTimestamp(index++)); //original time on device when the trx is created
         routetransaction.setApprovalTimestamp(rs.getTimestamp(index++));

         // Up to and including this column the positions match getLinesFromRS, since
         // SIGNATUREIMAGE comes later in that list.
         long mobileDeviceId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setMobileDevice(null);
         }
         else {
            routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
         };
         long masterRouteTransactionId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setMasterRouteTransaction(null);
         }
         else {
            routetransaction.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionId));
         };

         long plpcId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setPlpc(null);
         }
         else {
            routetransaction.setPlpc(new ProductListPerCustomer(plpcId));
         };

         long oldPlpcId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setOldPlpc(null);
         }
         else {
            routetransaction.setOldPlpc(new ProductListPerCustomer(oldPlpcId));
         };

         // This select has no SIGNATUREIMAGE column, so processing fields follow OLDPLPC_ID
         // directly and the object's image is left unchanged by this load.
         routetransaction.setProcessedBySystemUserID(rs.getLong(index++));
         routetransaction.setProcessedTimestamp(rs.getTimestamp(index++));

         routetransaction.setProcessStatus(rs.getInt(index++));
         routetransaction.setProcessErrorMessage(rs.getString(index++));
         routetransaction.setWorkOrderNumber(rs.getLong(index++));

         long customerLinkId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setCustomerLink(null);
         }
         else {
            routetransaction.setCustomerLink(new CustomerLink(customerLinkId));
         };

         // SYSTEMUSER_ID and TIMESTAMP are read last. They are the values the
         // LOCK_AND_GET_UPD_INFO query also returns for the same row.
         routetransaction.setSystemUserID(rs.getLong(index++));
         routetransaction.setTimestamp(rs.getTimestamp(index++));

      }
      finally {

         // Only the result set is closed; the statement was handed in by the caller and is closed
         // there.
         DbUtils.close(rs);
      }
   }

	// Function for creating or storing an entity into DB
	
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
	{
		// Stays 0 on the update path, so store effectively returns 0 and only create returns a
		// meaningful new key.
		long id = 0;
		int index = 1 ;
		
		// The cast assumes the object really is a RouteTransaction; create and store only ever
		// pass one.
		RouteTransaction routetransaction = (RouteTransaction)po;
		// The create path draws a new key and binds it at position 1, matching ROUTETRANSACTION_ID
		// as the first insert column. The update path skips this and binds the key last, for the
		// WHERE clause.
		if(createOperation)			// it's create operation
		{
			try 
			{
				// getTableNextID supplies the next key for ROUTETRANSACTION on the current
				// transaction's connection.
				id = getTableNextID(Transaction.getConnection(),"ROUTETRANSACTION");
			} 
			catch (Exception ex) 
			{
				// Any failure to obtain the key is replaced by an SQLException with a localised
				// message; the original exception is not attached.
				throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			// The key is set on the object before binding, so the after-create hook and the caller
			// see the same id that was inserted.
			routetransaction.setID(id);
			stmt.setLong(1, routetransaction.getID()); // ROUTETRANSACTION_ID
			// Moves the counter to 2, so every binding below lines up with the insert column list.
			// On update the counter stays at 1 and lines up with the SET list that begins with
			// DEVICETRANSACTION_ID.
			index ++;
		}
		stmt.setLong(index++, routetransaction.getDeviceTransaction_ID()); // DEVICETRANSACTION_ID
		// Each optional link binds SQL NULL of type NUMERIC when absent, otherwise the linked id.
		// The counter advances after the if/else so both branches use the same position.
		if(routetransaction.getRouteControl() == null) // ROUTECONTROL
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getRouteControl().getID());
		index ++;
		if(routetransaction.getStop() == null) // STOP
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getStop().getID());
		index ++;
		if(routetransaction.getRouteTransactionType() == null) // ROUTETRANSACTIONTYPE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getRouteTransactionType().getID());
		index ++;
		if(routetransaction.getWearer() == null) // WEARER
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getWearer().getID());
		index ++;
		if(routetransaction.getWearerInventory() == null) // WEARERINVENTORY
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getWearerInventory().getID());
		index ++;
		if(routetransaction.getInvoiceHeader() == null) // INVOICEHEADER
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getInvoiceHeader().getID());
		index ++;
		if(routetransaction.getInvoiceLine() == null) // INVOICELINE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getInvoiceLine().getID());

		index ++;
		if(routetransaction.getReasonCode() == null) // REASONCODE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getReasonCode().getID());

		// Steps past the reason-code slot. From here on, bindings use post-increment, so each call
		// both fills and advances the position.
		index ++;
		stmt.setDate(index ++,routetransaction.getDateValue1());
		stmt.setDate(index ++,routetransaction.getDateValue2());
		stmt.setDate(index ++,routetransaction.getDateValue3());
		// DATEVALUE4 and 5 go through setTime, mirroring getTime when reading, so only the time of
		// day is stored in these two.
		stmt.setTime(index ++,routetransaction.getDateValue4());
		stmt.setTime(index ++,routetransaction.getDateValue5());
		stmt.setString(index ++,routetransaction.getStringValue1()); // STRINGVALUE1
		stmt.setString(index ++,routetransaction.getStringValue2()); // STRINGVALUE2
		stmt.setString(index ++,routetransaction.getStringValue3()); // STRINGVALUE3
		stmt.setString(index ++,routetransaction.getStringValue4()); // STRINGVALUE4
		stmt.setString(index ++,routetransaction.getStringValue5()); // STRINGVALUE5
		stmt.setString(index ++,routetransaction.getStringValue6()); // STRINGVALUE6
		stmt.setString(index ++,routetransaction.getStringValue7()); // STRINGVALUE7
		stmt.setString(index ++,routetransaction.getStringValue8()); // STRINGVALUE8
		stmt.setString(index ++,routetransaction.getStringValue9()); // STRINGVALUE9
		stmt.setString(index ++,routetransaction.getStringValue10()); // STRINGVALUE10

		// All sixteen number values are bound as plain longs, so an unset value is written as 0,
		// not NULL.
		stmt.setLong(index ++,routetransaction.getNumberValue1());
		stmt.setLong(index ++,routetransaction.getNumberValue2());
		stmt.setLong(index ++,routetransaction.getNumberValue3());
		stmt.setLong(index ++,routetransaction.getNumberValue4());
		stmt.setLong(index ++,routetransaction.getNumberValue5());
		stmt.setLong(index ++,routetransaction.getNumberValue6());
		stmt.setLong(index ++,routetransaction.getNumberValue7());
		stmt.setLong(index ++,routetransaction.getNumberValue8());
		stmt.setLong(index ++,routetransaction.getNumberValue9());
		stmt.setLong(index ++,routetransaction.getNumberValue10());
		
		stmt.setLong(index ++,routetransaction.getNumberValue11());
		stmt.setLong(index ++,routetransaction.getNumberValue12());
		stmt.setLong(index ++,routetransaction.getNumberValue13());
		stmt.setLong(index ++,routetransaction.getNumberValue14());
		stmt.setLong(index ++,routetransaction.getNumberValue15());
		stmt.setLong(index ++,routetransaction.getNumberValue16());
	
		// All twenty doubles are bound as primitives; an unset value is written as 0.0.
		stmt.setDouble(index ++,routetransaction.getDoubleValue1()); // DOUBLEVALUE1
		stmt.setDouble(index ++,routetransaction.getDoubleValue2()); // DOUBLEVALUE2
		stmt.setDouble(index ++,routetransaction.getDoubleValue3()); // DOUBLEVALUE3
		stmt.setDouble(index ++,routetransaction.getDoubleValue4()); // DOUBLEVALUE4
		stmt.setDouble(index ++,routetransaction.getDoubleValue5()); // DOUBLEVALUE5
		stmt.setDouble(index ++,routetransaction.getDoubleValue6()); // DOUBLEVALUE6
		stmt.setDouble(index ++,routetransaction.getDoubleValue7()); // DOUBLEVALUE7
		stmt.setDouble(index ++,routetransaction.getDoubleValue8()); // DOUBLEVALUE8
		stmt.setDouble(index ++,routetransaction.getDoubleValue9()); // DOUBLEVALUE9
		stmt.setDouble(index ++,routetransaction.getDoubleValue10()); // DOUBLEVALUE10
		stmt.setDouble(index ++,routetransaction.getDoubleValue11()); // DOUBLEVALUE11
		stmt.setDouble(index ++,routetransaction.getDoubleValue12()); // DOUBLEVALUE12
		stmt.setDouble(index ++,routetransaction.getDoubleValue13()); // DOUBLEVALUE13
		stmt.setDouble(index ++,routetransaction.getDoubleValue14()); // DOUBLEVALUE14
		stmt.setDouble(index ++,routetransaction.getDoubleValue15()); // DOUBLEVALUE15
		stmt.setDouble(index ++,routetransaction.getDoubleValue16()); // DOUBLEVALUE16		
		stmt.setDouble(index ++,routetransaction.getDoubleValue17()); // DOUBLEVALUE17
		stmt.setDouble(index ++,routetransaction.getDoubleValue18()); // DOUBLEVALUE18
		stmt.setDouble(index ++,routetransaction.getDoubleValue19()); // DOUBLEVALUE19
		stmt.setDouble(index ++,routetransaction.getDoubleValue20()); // DOUBLEVALUE20
		
		// Approval fields are written as given on both create and store, so an update overwrites
		// any approval made since the object was read.
		stmt.setInt(index ++, routetransaction.getApprovalStatus());
		stmt.setLong(index ++, routetransaction.getCreationSystemUserID());
		stmt.setLong(index ++, routetransaction.getApprovedBySystemUserID());
		// Null timestamps are passed straight to setTimestamp; the JDBC driver writes them as SQL
		// NULL.
		stmt.setTimestamp(index ++, routetransaction.getImportedTimestamp()); // IMPORTEDTIMESTAMP
		stmt.setTimestamp(index ++, routetransaction.getPdaCreationTimestamp()); //PDACREATIONTIMESTAMP
		stmt.setTimestamp(index ++, routetransaction.getApprovalTimestamp()); // APPROVALTIMESTAMP
		if(routetransaction.getMobileDevice() == null) // MOBILEDEVICE
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getMobileDevice().getID());
		index ++;
		if(routetransaction.getMasterRouteTransaction() == null) // MASTER ROUTE TRANSACTION
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index,routetransaction.getMasterRouteTransaction().getID());
		index ++;

		if(routetransaction.getPlpc() == null) // PLPC
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getPlpc().getID());
		index ++;

		if(routetransaction.getOldPlpc() == null) // OLDPLPC
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index,routetransaction.getOldPlpc().getID());
		index ++;
		// Processing fields are copied from the object unchanged, so the caller must set them
		// before saving.
		stmt.setLong(index ++, routetransaction.getProcessedBySystemUserID()); // PROCESSEDBYUSER_ID
		stmt.setTimestamp(index ++, routetransaction.getProcessedTimestamp()); // PROCESSEDTIMESTAMP
		stmt.setInt(index ++, routetransaction.getProcessStatus()); // PROCESSEDSTATUS
		stmt.setString(index ++, routetransaction.getProcessErrorMessage());
		stmt.setLong(index ++, routetransaction.getWorkOrderNumber());
		if(routetransaction.getCustomerLink() == null) // CUSTOMER_LINK
			stmt.setNull(index, java.sql.Types.NUMERIC);	
		else
			stmt.setLong(index, routetransaction.getCustomerLink().getID());
		index ++;
		// The last writer is the sysUserID argument, not CREATIONSYSTEMUSER_ID. On insert these
		// are positions 78 and 79; on update they are 77 and 78, with the key at 79.
		stmt.setLong(index ++, sysUserID);	
		// The row timestamp is always the server's current time at binding. Any timestamp held on
		// the object is not written to this column.
		stmt.setTimestamp(index ++,new java.sql.Timestamp(System.currentTimeMillis()));
				
		// Only the update path has the trailing WHERE key, so the insert ends after the timestamp
		// with exactly 79 bound values.
		if( !createOperation )		// entity should be in DB , so we need to update it	
			stmt.setLong(index ++,po.getID()); // ID for where		

		// Only for an update is zero affected rows treated as a missing row and reported with the
		// NO_DATA_FOUND vendor code; an insert's row count is not checked.
		int rows=stmt.executeUpdate(); // affected rows
		if( !createOperation && rows==0 )
			throw new java.sql.SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		// The new key on create, 0 on store.
		return id;
	}

	// Actions need to do AFTER PO was created
	@Override
	protected void actionsAfterCreatePO(RouteTransaction obj) throws ServerArchipelException
	{
		// Runs after the insert, when the row and its key exist. A null object or a null image
		// writes nothing, so the SIGNATUREIMAGE column keeps its default.
		RouteTransaction rt = obj;
		if (rt != null && rt.getSignatureImage() != null ){
			blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
		}

	}

	// Actions need to do AFTER PO was stored
	@Override
	protected void actionsAfterStorePO(RouteTransaction obj) throws ServerArchipelException
	{
		// On store, a null image leaves the stored blob as it was, because the main update never
		// writes SIGNATUREIMAGE and this hook only writes when bytes are present.
		RouteTransaction rt = obj;
		if (rt != null && rt.getSignatureImage() != null ){
			blobHelper.storeBlob(rt.getID(), rt.getSignatureImage());
		}
	}	

	@Override
	public long create(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
		// The true flag makes createOrStore draw a new key and bind it first.
		return createOrStore(stmt,po,sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteTransaction po, long sysUserID) throws Exception {
		// The returned value is discarded; for an update it is always 0.
		createOrStore(stmt,po,sysUserID, false);
	}
	
	private static String getSQLSelectAll()
	{
		// Column order here is the reading order of getLinesFromRS: key, nine links, five dates,
		// ten strings, sixteen numbers, twenty doubles, approval and timestamps, four links,
		// SIGNATUREIMAGE, processing fields, customer link, last writer. The RT alias is what
		// getDBColumnByProperty refers to.
		return  " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
			+ "WEARERINVENTORY_ID, INVOICEHEADER_ID, "
			+ "       INVOICELINE_ID, REASONCODE_ID, "
			+ "DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, "
			+ "STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
			+ "        STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
			+ "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
			+ "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, " 
			+ "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
			+ "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "
			+ "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, " 
			+ "       MOBILEDEVICE_ID, MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
			+ "        SIGNATUREIMAGE, PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ " from ROUTETRANSACTION RT where 0=0";	
	}
	
	private static String getSQLSelectOneRecord()
	{
		// Same columns as the list select minus SIGNATUREIMAGE, restricted to one key by its only
		// placeholder. loadInfo depends on this exact order.
		return  " select ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, "
			+ "WEARERINVENTORY_ID, INVOICEHEADER_ID, "
			+ "        INVOICELINE_ID, REASONCODE_ID, "
			+ "DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, "
			+ "STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
			+ "       STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
			+ "        NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10, "
			+ "\t\t\t\tNUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16, " 
			+ "       DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10, "
			+ "\t\t\t\tDOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20, "
			+ "       APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP, MOBILEDEVICE_ID, "
			+ "       MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID, "
			+ "        PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ " from ROUTETRANSACTION " 
			+ " where ROUTETRANSACTION_ID = ? ";	
	}		

	private static String getSQLInsert()
	{
		// Seventy-nine columns and placeholders. The key column is first, so createOrStore binds
		// it at position 1 on create.
		return  " insert into ROUTETRANSACTION "			
			+ " (ROUTETRANSACTION_ID, DEVICETRANSACTION_ID, ROUTECONTROL_ID, STOP_ID, ROUTETRANSACTIONTYPE_ID, WEARER_ID, WEARERINVENTORY_ID, INVOICEHEADER_ID, "
			+ " INVOICELINE_ID, REASONCODE_ID,"
			+ " DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5,"
			+ " STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, "
			+ " STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, STRINGVALUE10, "
			+ " NUMBERVALUE1, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE7, NUMBERVALUE8, NUMBERVALUE9, NUMBERVALUE10,"
			+ " NUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE13, NUMBERVALUE14, NUMBERVALUE15, NUMBERVALUE16,"
			+ " DOUBLEVALUE1, DOUBLEVALUE2, DOUBLEVALUE3, DOUBLEVALUE4, DOUBLEVALUE5, DOUBLEVALUE6, DOUBLEVALUE7, DOUBLEVALUE8, DOUBLEVALUE9, DOUBLEVALUE10,"
			+ " DOUBLEVALUE11, DOUBLEVALUE12, DOUBLEVALUE13, DOUBLEVALUE14, DOUBLEVALUE15, DOUBLEVALUE16, DOUBLEVALUE17, DOUBLEVALUE18, DOUBLEVALUE19, DOUBLEVALUE20,"
			+ " APPROVALSTATUS, CREATIONSYSTEMUSER_ID, APPROVEDBYSYSTEMUSER_ID, IMPORTEDTIMESTAMP, PDACREATIONTIMESTAMP, APPROVALTIMESTAMP,"
			+ " MOBILEDEVICE_ID, "
			+ " MASTERROUTETRANSACTION_ID, PLPC_ID, OLDPLPC_ID,"
			+ " PROCESSEDBYUSER_ID, PROCESSEDTIMESTAMP, PROCESSEDSTATUS, PROCESSERRORMESSAGE, WORKORDERNUMBER, CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP"
			+ " )  values ( "  + getParams(79) + " )";
	}

	private static String getSQLUpdate()
	{
		// Seventy-eight SET columns in the same order as the insert minus the key, plus the key in
		// WHERE as parameter 79.
		return  " update ROUTETRANSACTION "			
			+ " set  DEVICETRANSACTION_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTETRANSACTIONTYPE_ID = ?, WEARER_ID = ?, WEARERINVENTORY_ID = ?, INVOICEHEADER_ID = ?, "
			+ "      INVOICELINE_ID = ?, REASONCODE_ID = ?,"
			+ " DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?,"
			+ "       STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?,"
			+ " STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?, "
			+ "     NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?, "
			+ "     NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?,"
			+ "       DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, "
			+ "      DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?,"
			+ "       APPROVALSTATUS = ?, CREATIONSYSTEMUSER_ID = ?, APPROVEDBYSYSTEMUSER_ID = ?, IMPORTEDTIMESTAMP = ?, PDACREATIONTIMESTAMP = ?, APPROVALTIMESTAMP = ?, "
			+ "      MOBILEDEVICE_ID = ?,"
			+ " MASTERROUTETRANSACTION_ID = ?, PLPC_ID = ?, OLDPLPC_ID = ?,"
			+ "       PROCESSEDBYUSER_ID = ?, PROCESSEDTIMESTAMP = ?, PROCESSEDSTATUS = ?, PROCESSERRORMESSAGE = ?, WORKORDERNUMBER = ?, CUSTOMER_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where ROUTETRANSACTION_ID = ? ";
	}
	
	private static String getSQLDelete()
	{
		// One placeholder for the key; used through the inherited REMOVE field.
		return  " delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? " ;
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks the row with FOR UPDATE until the surrounding transaction ends and returns the
		// last writer and timestamp currently stored.
		String sql = " select SYSTEMUSER_ID, TIMESTAMP "
					+"from ROUTETRANSACTION "
					+"where ROUTETRANSACTION_ID = ? for update ";

		return sql;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.billing.IPDRouteTransaction#getInvoiceAdjustmentsTransactionsForCheckInScreen(obvatia.util.SelectionCriteria)
	 */
	@Override
	@SuppressWarnings("resource")
	public ArrayList<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException{

		// Returns invoice-adjustment rows of route transaction category 1 for one check-in screen.
		// Each row is joined to its stop, customer, optional delivery point, optional reason code
		// and the invoice line it adjusts. Stays null if the handler returns after an exception.
		ArrayList<RouteTransaction> ret = null;

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean showAdjustedSpecialChargeLines = false;
		boolean showAdjustedTaxLines = false;
		try {
			// Empty or missing criteria raise IllegalArgumentException inside the try, so it
			// reaches the handler like any other failure.
			if (conditions == null || conditions.getConditions() == null ||
					conditions.getConditions().size() == 0)
				throw new IllegalArgumentException("Method should be called with at least on selection!!!");

			con = Transaction.getConnection();

			// Each getCFsDescriptionSubSelect call here takes " ? " as its language placeholder.
			// There are five: type, reason code, invoice line type, size definition and finishing
			// method. The statement has no other placeholders, because the route control filter
			// and category are written into the text.
			String sqlStatement =		"select rt.routetransaction_id,\n"
										+"       rtt.routetransactiontype_id,\n"
										+" nvl("+getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID",
												"ROUTETRANSACTIONTYPE"," ? ")+",rtt.factorydescription) ,"

										+"       s.stop_id,\n"
										+"       s.stopnumber,\n"
										+"       c.customer_id,\n"
										+"       c.customernumber,\n"
										+"       c.name,\n"

										+"       rcode.reasoncode_id,rcode.code,\n"
										+" "+getCFsDescriptionSubSelect("rcode.REASONCODE_ID",
												"REASONCODE"," ? ")+" ,"
										+"       dp.deliverypoint_id,\n"
										+"       dp.code,\n"
										+"       dp.description, \n"

										+"       rt.numbervalue1 adjQty,\n"
										+"       rt.numbervalue2 adjustmentDelQty,\n"
										+"       rt.doublevalue1 adjAmt,\n"
										+"       rt.doublevalue2 baseAmt,\n"

										+"       ilp.INVOICELINE_ID,\n"
										+"       ilv.INVOICELINE_ID,\n"
										+"       il.code, il.description,\n"
										+"       il.price,\n"
										+"       il.invoicelinetype_id,\n"
										+" "+getCFsDescriptionSubSelect("il.INVOICELINETYPE_ID",
												"INVOICELINETYPE"," ? ")+" ,"
										+"       il.billedqty,\n"
										+"       il.amount,\n"

										+"       ilp.PRODUCT_LINK_ID, \n"
										+"       ilp.SIZEDEFINITION_LINK_ID, ilp.sizecode,"
										+" "+getCFsDescriptionSubSelect("ILP.SIZEDEFINITION_LINK_ID",
												"SIZEDEFINITION"," ? ")+" ,"

										+"       ilp.FINISHINGMETHOD_ID, ilp.finishingmethodcode, "
										+" "+getCFsDescriptionSubSelect("ILP.FINISHINGMETHOD_ID",
												"FINISHINGMETHOD"," ? ")+" ,"

										+"       ilp.WEAREREMPLOYMENT_LINK_ID,  ilp.wearername, ilp.wearernumber, \n"
										+"       ilp.deliveredqty, ilp.billingmethod, \n"
										+"       ilv.percentage, \n"

										+"       rt.systemuser_id,\n"
										+"       rt.timestamp    \n"
										+"  from routetransaction rt\n"
										+"    left outer join reasoncode rcode on rt.reasoncode_id = rcode.reasoncode_id\n"
										+"  , routetransactiontype rtt\n"
										+"  , stop s\n"
										+"  left outer join deliverypoint dp  on s.deliverypoint_id = dp.deliverypoint_id,\n"
										+"  customer c, \n"
										+"  invoiceline il\n"
										+"  left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id\n"
										+"  left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id\n"
										+" where rt.stop_id = s.stop_id and rt.routetransactiontype_id = rtt.routetransactiontype_id\n"
										+"  and rt.invoiceline_id = il.invoiceline_id "

										+"   and rtt.routetransactioncategory_id =  \n"+ 1
										+"   and s.customer_link_id = c.customer_id ";


			// The route control id is written into the SQL as a literal and the condition is
			// removed from the caller's criteria object, so that object is changed by this call.
			SelectionCriteria.ConditionObject co = conditions.getConditionForField("ROUTECONTROL_ID");
			if(co != null) {
				sqlStatement = sqlStatement.concat(" and s.routecontrol_id = "+((Long)co.value).longValue());
				conditions.removeCondition(co);
			}
			// The two boolean flags are read and removed the same way. Either one absent counts as
			// false.
			co = conditions.getConditionForField("showAdjustedSpecialChargeLines");
			if(co != null) {
				showAdjustedSpecialChargeLines = ((Boolean)co.value).booleanValue();
				conditions.removeCondition(co);
			}
			co = conditions.getConditionForField("showAdjustedTaxLines");
			if(co != null) {
				showAdjustedTaxLines = ((Boolean)co.value).booleanValue();
				conditions.removeCondition(co);
			}

			// By default lines of invoice line type 16 are left out, and below type 18 too; the
			// matching flag set to true keeps them in.
			if(!showAdjustedSpecialChargeLines)
				sqlStatement = sqlStatement.concat(" and il.invoicelinetype_id <> 16 "); //Special Charge
			if(!showAdjustedTaxLines)
				sqlStatement = sqlStatement.concat(" and il.invoicelinetype_id <> 18  "); //Tax
			// Prepared only after every text change above, since the five language placeholders
			// are the only bound parameters.
			stmt = con.prepareStatement(sqlStatement);
			// Positions 1 to 5 follow the order of the five description sub-selects in the select
			// list; all take the session's current language.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, getSession().getCurrentLanguage().getID());
			stmt.setLong(5, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();
			int idx = 1;
			RouteTransaction rt = null;
			ret = new ArrayList <RouteTransaction>();
			InvoiceLine invoiceline = null;
			InvoiceLineProduct invoicelineP = null;
			InvoiceLineVarious invoicelineV = null;
			while(rs.next()) {
				// The position counter restarts at 1 for each row because the select list has a
				// fixed layout.
				idx = 1;
				rt = new RouteTransaction(rs.getLong(idx++));
				rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
				// The description is added under the current language with kind 'X'; it is the
				// translated text or, for the type only, the factory description that nvl falls
				// back to.
				rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				rt.setStop(new Stop(rs.getLong(idx++)));
				rt.getStop().setStopNumber(rs.getInt(idx++));

				rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
				rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
				rt.getStop().getCustomer().setName(rs.getString(idx++));

				// The reason code is optional through the left join. When present, its code and
				// description are read; when absent, both columns are skipped so later positions
				// stay aligned.
				long reasonCodeID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.setReasonCode(new ReasonCode(reasonCodeID));
					rt.getReasonCode().setCode(rs.getString(idx++));
					rt.getReasonCode().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				} else {
					idx++;
					idx++;
				}

				// The delivery point is likewise optional. When missing, the stop keeps no
				// delivery point and its code and description columns are skipped.
				long deliveryPointID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++));
					rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}

				// NUMBERVALUE1 and 2 and DOUBLEVALUE1 and 2 are the adjustment quantities and
				// amounts, aliased adjQty, adjustmentDelQty, adjAmt and baseAmt in the select
				// list.
				rt.setNumberValue1(rs.getLong(idx++));
				rt.setNumberValue2(rs.getLong(idx++));
				rt.setDoubleValue1(rs.getDouble(idx++));
				rt.setDoubleValue2(rs.getDouble(idx++));

				// The kind of invoice line is decided by which child table matched. For example,
				// an INVOICELINEPRODUCT id of 55 with a NULL INVOICELINEVARIOUS id produces an
				// InvoiceLineProduct(55). If both matched, the later assignment makes it an
				// InvoiceLineVarious.
				long id = rs.getLong(idx++);
				if(!rs.wasNull()) {
					invoicelineP = new InvoiceLineProduct(id);
					invoiceline = invoicelineP;
				}
				id = rs.getLong(idx++);
				if(!rs.wasNull()) {
					invoicelineV = new InvoiceLineVarious(id);
					invoiceline = invoicelineV;
				}

				// From here on the shared invoice line columns (code, description, price, type,
				// billed quantity, amount) are read the same way for both kinds.
				rt.setInvoiceLine(invoiceline);
				rt.getInvoiceLine().setCode(rs.getString(idx++));
				rt.getInvoiceLine().setDescription(rs.getString(idx++));
				// A NULL price is stored as -999, so code using the line must treat that number as
				// "no price", not as a real negative price.
				double price = rs.getDouble(idx++);
				if(rs.wasNull()) {
					rt.getInvoiceLine().setPrice(-999);
				} else {
					rt.getInvoiceLine().setPrice(price);
				}
				// The line type gets its description under the current language from the third
				// language sub-select.
				rt.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
				rt.getInvoiceLine().getInvoiceLineType().
				addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

				rt.getInvoiceLine().setBilledQty(rs.getInt(idx++));
				rt.getInvoiceLine().setAmount(rs.getDouble(idx++));


				// The product branch reads the twelve product-only columns and then steps past the
				// percentage column, so both branches end at SYSTEMUSER_ID.
				if(invoiceline instanceof InvoiceLineProduct) {
					long idProduct = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setProduct(null);
					} else {
						((InvoiceLineProduct)invoiceline).setProduct(new Product(idProduct));
					}
					// Size definition and finishing method are optional. When absent, their code
					// and description columns are skipped to keep the positions aligned.
					long idSizeDefinition = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setSizeDefinition(null);
						idx++;
						idx++;
					} else {
						((InvoiceLineProduct)invoiceline).setSizeDefinition(new SizeDefinition(idSizeDefinition));
						((InvoiceLineProduct)invoiceline).getSizeDefinition().setCode(rs.getString(idx++));
						((InvoiceLineProduct)invoiceline).
						getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}

					long idFinMeth = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setFinishingMethod(null);
						idx++;
						idx++;
					} else {
						((InvoiceLineProduct)invoiceline).setFinishingMethod(new FinishingMethod(idFinMeth));
						((InvoiceLineProduct)invoiceline).getFinishingMethod().setCode(rs.getString(idx++));
						((InvoiceLineProduct)invoiceline).
						getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}

					// For a wearer employment only a fresh Wearer holding name and number is
					// built; the employment's own id comes from ILP.WEAREREMPLOYMENT_LINK_ID.
					long idWearerEmp = rs.getLong(idx++);
					if(rs.wasNull()) {
						((InvoiceLineProduct)invoiceline).setWearerEmployment(null);
						idx++;
						idx++;
					} else {
						((InvoiceLineProduct)invoiceline).setWearerEmployment(new WearerEmployment(idWearerEmp));
						((InvoiceLineProduct)invoiceline).getWearerEmployment().setWearer(new Wearer());
						((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
						((InvoiceLineProduct)invoiceline).getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
					}

					((InvoiceLineProduct)invoiceline).setDeliveredQty(rs.getDouble(idx++));
					((InvoiceLineProduct)invoiceline).setBillingMethod(rs.getInt(idx++));
					// Skips ilv.percentage, which belongs to various lines only.
					idx++;
				} else if(invoiceline instanceof InvoiceLineVarious) {
					// skip the twelve product-only columns
					idx += 12;
					((InvoiceLineVarious)invoiceline).setPercentage(rs.getDouble(idx++));
				}
				// The last two columns are the route transaction's last writer and timestamp, not
				// the invoice line's.
				rt.setSystemUserID(rs.getLong(idx++));
				rt.setTimestamp(rs.getTimestamp(idx++));
				ret.add(rt);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs,stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		// An empty list means no rows matched; null means an exception was handed to the handler,
		// which then returned.
		return ret;
	}

	/**
	 * Builds rows of route transaction category 2 whose types allow manual approval, for the order
	 * check-in screen. Each row is joined to wearer, inventory, employment, locker, emblem, old
	 * and new product list entries, product, size, finishing method, quality grade and customer.
	 * Every row also gets a delivery frequency from determineFrequency.
	 */
	@Override
	public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions)
    		throws ServerArchipelException
    {
		ArrayList<RouteTransaction> ret = null;

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
        	// must have a condition
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0)
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            
            // The criteria must not be empty; that check raises IllegalArgumentException, which
            // the RuntimeException clause below rethrows instead of handing to the handler.
            con = Transaction.getConnection();
            
            // Every CASE uses the same type placeholder: for that type the wearer data comes from
            // the transaction's own NUMBERVALUE7 and STRINGVALUE1 to 5 and 8 to 10 instead of the
            // WEARER, LOCKER rows. The PWI, SDWI and FMWI joins match only for the four listed
            // types, so NVL takes the inventory's product, size and finishing method for them and
            // NUMBERVALUE3, 4 and 5 for all others. The customer comes either from
            // RT.CUSTOMER_LINK_ID or from the stop.
            String sqlStatement = "select RT.ROUTETRANSACTION_ID,\n" +
					"       RT.OLDPLPC_ID,\n" + 
					"       OLDPRODUCT.PRODUCT_ID,\n" +
					"       OLDPRODUCT.TYPEOFMERCHANDISE,\n" +
					"       OLDPLPC.BILLINGMETHOD,\n" +
					"       OLDPLPC.MINIMUMTURNAROUND,\n" +
					"       PACK_PRICE.RENT_PRICE(OLDPLPC.CUSTOMER_ID,\n" + 
					"                             OLDPLPC.PRODUCT_ID,\n" + 
					"                             OLDPLPC.SIZEDEFINITION_ID,\n" + 
					"                             OLDPLPC.FINISHINGMETHOD_ID,\n" +
					"                             sysdate,\n" + 
					"                             WINV.CHANGESPERWEEK) OLDRENTPRICE,\n" +
					"       RTT.ROUTETRANSACTIONTYPE_ID,\n" +
					"       NVL((select DESCRIPTION\n" + 
					"             from ROUTETRANSACTIONTYPE_DESC\n" + 
					"            where ROUTETRANSACTIONTYPE_DESC.ROUTETRANSACTIONTYPE_ID =\n" +
					"                  RT.ROUTETRANSACTIONTYPE_ID\n" + 
					"              and LANGUAGE_ID = ?),\n" + 
					"           RTT.FACTORYDESCRIPTION),\n" +
					"       RT.APPROVALSTATUS,\n" +
					"       RTT.APPROVEMANUALLY_YN,\n" +
					"       S.STOP_ID,\n" +
					"       S.STOPNUMBER,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       C.CUSTOMERNUMBER,\n" +
					"       C.NAME,\n" +
					"       RCODE.REASONCODE_ID,\n" +
					"       RCODE.CODE,\n" + 
					"       (select DESCRIPTION\n" + 
					"          from REASONCODE_DESC\n" + 
					"         where REASONCODE_DESC.REASONCODE_ID = RCODE.REASONCODE_ID\n" + 
					"           and LANGUAGE_ID = ?),\n" +
					"       DP.DELIVERYPOINT_ID,\n" +
					"       DP.CODE,\n" +
					"       DP.DESCRIPTION,\n" +
					"       W.WEARER_ID,\n" + 
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.NUMBERVALUE7\n" + 
					"         else\n" + 
					"          W.WEARERNUMBER\n" + 
					"       end) WEARERNUMBER,\n" +
					"       RT.NUMBERVALUE1 QTYEDITABLE,\n" +
					"       RT.NUMBERVALUE2 CHGEDITABLE,\n" +
					"       PACK_PRICE.RENT_PRICE(NEWPLPC.CUSTOMER_ID,\n" + 
					"                             NEWPLPC.PRODUCT_ID,\n" + 
					"                             NEWPLPC.SIZEDEFINITION_ID,\n" + 
					"                             NEWPLPC.FINISHINGMETHOD_ID,\n" +
					"                             sysdate,\n" + 
					"                             RT.NUMBERVALUE2) NEWRENTPRICE,\n" +
					"       WINV.WEARERINVENTORY_ID,\n" +
					"       WINV.CHANGESPERWEEK,\n" +
					"       WINV.CIRCINVENTORY,\n" +
					"       RT.NUMBERVALUE6 EMBLEMTEMPLATE_ID,\n" +
					"       RT.DOUBLEVALUE1 ADJAMT,\n" +
					"       RT.DOUBLEVALUE2 BASEAMT,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" +
					"          RT.STRINGVALUE1\n" + 
					"         else\n" + 
					"          W.FULLNAME\n" + 
					"       end) WEARERFULLNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" +
					"          RT.STRINGVALUE2\n" + 
					"         else\n" + 
					"          W.EMBLEMNAME\n" + 
					"       end) WEAREREMBLEMNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" +
					"          RT.STRINGVALUE3\n" + 
					"         else\n" + 
					"          W.SEARCHNAME\n" +
					"       end) WEARERSEARCHNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE4\n" + 
					"         else\n" + 
					"          W.FIRSTNAME\n" + 
					"       end) WEARERFIRSTNAME,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE5\n" + 
					"         else\n" + 
					"          W.REMARK\n" + 
					"       end) WEARERREMARK,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE8\n" + 
					"         else\n" + 
					"          W.CUSTOMEREMPLOYEENUMBER\n" + 
					"       end) CUSTOMEREMPLOYEENUMBER,\n" +
					"       RT.NUMBERVALUE9,\n" +
					"       W.SEX,\n" +
					"       RT.STRINGVALUE6 WORKORDERREF,\n" +
					"       RT.STRINGVALUE7 WORKORDERREMARK,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE9\n" + 
					"         else\n" + 
					"          LO.BANK\n" +
					"       end) WEARERBANK,\n" + 
					"       (case\n" + 
					"         when (RT.ROUTETRANSACTIONTYPE_ID = ?) then\n" + 
					"          RT.STRINGVALUE10\n" + 
					"         else\n" + 
					"          LO.LOCKER\n" + 
					"       end) WEARERLOCKER,\n" +
					"       ET.CODE,\n" +
					"       ET.DESCRIPTION,\n" +
					
					"       NEWPLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
					"       NEWPLPC.MINIMUMTURNAROUND,\n" +
					"       NEWPLPC.STRAIGHTEVENEXCHANGE,\n" +
					"       NEWPLPC.DEEDELIVERYSCHEME_ID,\n" +
					"       NVL(PWI.PRODUCT_ID, RT.NUMBERVALUE3) PRODUCT_ID,\n" +
					"       NVL(PWI.CODE, P.CODE) PROD_CODE,\n" +
					"       NVL(PWI.TYPEOFMERCHANDISE, P.TYPEOFMERCHANDISE) TOM," +
					"       (select PD.DESCRIPTION\n" + 
					"          from PRODUCT_DESC PD\n" + 
					"         where (PD.PRODUCT_ID = P.PRODUCT_ID OR PD.PRODUCT_ID = PWI.PRODUCT_ID)\n" + 
					"           and PD.LANGUAGE_ID = ?),\n" +
					"       NVL(SDWI.SIZEDEFINITION_ID, RT.NUMBERVALUE4) SIZEDEFINITION_ID,\n" +
					"       NVL(SDWI.CODE, SD.CODE) SD_CODE,\n" +
					"       (select SDD.DESCRIPTION\n" + 
					"          from SIZEDEFINITION_DESC SDD\n" + 
					"         where (SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID OR SDD.SIZEDEFINITION_ID = SDWI.SIZEDEFINITION_ID)\n" + 
					"           and SDD.LANGUAGE_ID = ?),\n" + 
					"       NVL(FMWI.FINISHINGMETHOD_ID, RT.NUMBERVALUE5) FINISHINGMETHOD_ID,\n" +
					"       NVL(FMWI.CODE, FM.CODE) FM_CODE,\n" +
					"       (select FDD.DESCRIPTION\n" + 
					"          from FINISHINGMETHOD_DESC FDD\n" + 
					"         where (FDD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID OR FDD.FINISHINGMETHOD_ID = FMWI.FINISHINGMETHOD_ID)\n" + 
					"           and FDD.LANGUAGE_ID = ?),\n" + 
					
					"       RT.CREATIONSYSTEMUSER_ID,\n" +
					"       RT.PDACREATIONTIMESTAMP,\n" +
					"       RT.IMPORTEDTIMESTAMP,\n" +
					"       RT.APPROVEDBYSYSTEMUSER_ID,\n" +
					"       RT.APPROVALTIMESTAMP,\n" +
					"       RT.SYSTEMUSER_ID,\n" +
					"       RT.TIMESTAMP,\n" +
					"       RT.PROCESSEDBYUSER_ID,\n" +
					"       RT.PROCESSEDTIMESTAMP,\n" +
					"       RT.PROCESSEDSTATUS,\n" +
					"       RT.PROCESSERRORMESSAGE,\n" +
					"       RT.WORKORDERNUMBER,\n" +
					"       RT.DOUBLEVALUE3,\n" +
        			"       (select QGD.DESCRIPTION\n" + 
        			"          from QUALITYGRADE_DESC QGD\n" + 
        			"         where QGD.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n" + 
        			"           and QGD.LANGUAGE_ID = ?)\n" +
					"  from ROUTETRANSACTION RT\n" + 
					"  left outer join REASONCODE RCODE\n" + 
					"    on RT.REASONCODE_ID = RCODE.REASONCODE_ID\n" + 
					"  left outer join WEARER W\n" + 
					"    on RT.WEARER_ID = W.WEARER_ID\n" + 
					"  left outer join WEARERINVENTORY WINV\n" + 
					"    on RT.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID\n" +
					"  left outer join WEAREREMPLOYMENT WE\n" + 
					"    on WE.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID\n" + 
					"  left outer join LOCKER LO\n" + 
					"    on LO.LOCKER_ID = WE.LOCKER_ID\n" + 
					"  left outer join EMBLEMTEMPLATE ET\n" + 
					"    on ET.EMBLEMTEMPLATE_ID = RT.NUMBERVALUE6\n" + 
					"  left outer join PRODUCTLISTPERCUSTOMER NEWPLPC\n" + 
					"    on NEWPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.PLPC_ID\n" + 
					"  left outer join PRODUCTLISTPERCUSTOMER OLDPLPC\n" + 
					"    on OLDPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.OLDPLPC_ID\n" + 
					"  left outer join PRODUCT OLDPRODUCT\n" + 
					"    on OLDPRODUCT.PRODUCT_ID = OLDPLPC.PRODUCT_ID\n" + 
					"  left outer join STOP S\n" + 
					"    on S.STOP_ID = RT.STOP_ID\n" + 
					"  left outer join DELIVERYPOINT DP\n" + 
					"    on S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n" + 
					"  left outer join PRODUCT P\n" + 
					"    on P.PRODUCT_ID = RT.NUMBERVALUE3\n" + 
					"  left outer join SIZEDEFINITION SD\n" + 
					"    on SD.SIZEDEFINITION_ID = RT.NUMBERVALUE4\n" + 
					"  left outer join FINISHINGMETHOD FM\n" + 
					"    on FM.FINISHINGMETHOD_ID = RT.NUMBERVALUE5\n" + 
					"  left outer join WEARERINVENTORY WI\n" + 
					"    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" + 
					"  left outer join PRODUCT PWI\n" + 
					"    on PWI.PRODUCT_ID = WI.PRODUCT_ID" +
					" and rt.routetransactiontype_id in (?, ?, ?, ?)\n" + 
					"  left outer join SIZEDEFINITION SDWI\n" + 
					"    on WI.SIZEDEFINITION_ID = SDWI.SIZEDEFINITION_ID" +
					" and rt.routetransactiontype_id in (?, ?, ?, ?)\n" + 
					"  left outer join FINISHINGMETHOD FMWI\n" + 
					"    on WI.FINISHINGMETHOD_ID = FMWI.FINISHINGMETHOD_ID" +
					" and rt.routetransactiontype_id in (?, ?, ?, ?)" +
					"\n" + 
    				"  left outer join QUALITYGRADE QG\n" + 
    				"    on QG.QUALITYGRADE_ID = RT.DOUBLEVALUE3, " +

					"ROUTETRANSACTIONTYPE RTT\n" +
					"  left outer join ROUTETRANSACTIONTYPE_DESC RTT_D\n" + 
					"    on RTT_D.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" + 
					"   and RTT_D.LANGUAGE_ID = ?, CUSTOMER C\n" +
					" where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID\n" +
					"   and RTT.ROUTETRANSACTIONCATEGORY_ID = 2\n" + 
					"   and (RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID or\n" + 
					"       S.CUSTOMER_LINK_ID = C.CUSTOMER_ID)\n" + 
					"   and RTT.ALLOWMANUALAPPROVAL_YN = 'Y'" +
					" \n";
			
            // Only the route control filter is taken from the criteria, as a literal. It is then
            // removed from the caller's criteria object; no other condition is applied here.
            SelectionCriteria.ConditionObject co = conditions.getConditionForField("ROUTECONTROL_ID");
            if (co != null)
            {
	        	sqlStatement += " and rt.routecontrol_id = " + ((Long)co.value).longValue();    
	        	conditions.removeCondition(co); // we don't want it another time
            }
            
            // Positions in textual order: two languages (type and reason code descriptions), nine
            // type values for the CASE expressions, four languages (product, size, finishing
            // method, quality grade), twelve type values for the three inventory joins, and one
            // language for RTT_D. That makes 28 in total.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Type 300 fills each of the nine CASE placeholders, so for a type-300 row, for
			// example, WEARERNUMBER comes from RT.NUMBERVALUE7 rather than W.WEARERNUMBER.
			for (int i = 0; i < 9; i++)	// reference to the wearer (name, number, ...)
				stmt.setInt(index++, 300);
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        // Each of the three joins (PWI, SDWI, FMWI) gets the same four types, 801, 805, 806
	        // and 807, in the order of its IN list.
	        for (int i = 0; i < 3; i++)	// reference to the wearer used for displaying P - S - F
	        {
	        	// 4 routetransactiontypes
	        	stmt.setInt(index++, 801);
	        	stmt.setInt(index++, 805);
	        	stmt.setInt(index++, 806);
	        	stmt.setInt(index++, 807);
	        }
	        // The final placeholder belongs to the RTT_D join condition after the FROM list, which
	        // is why it is bound last.
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            rs = stmt.executeQuery();
            int idx = 1; // starting column for each record
            RouteTransaction rt = null;
            ret = new ArrayList<RouteTransaction>();
             
            while (rs.next())
            {
            	// The counter restarts at 1 for each row.
            	idx = 1;
            	rt = new RouteTransaction(rs.getLong(idx++)); // ROUTETRANSACTION_ID,
            	// wasNull() refers to the column just read. When it is not NULL, six old-entry
            	// columns are read: OLDPLPC_ID, product, merchandise type, billing method, minimum
            	// turnaround and old rent price.
            	if (!rs.wasNull())
            	{
            		rt.setOldPlpc(new ProductListPerCustomer(rs.getLong(idx++))); // OLDPLPC_ID,
            		rt.getOldPlpc().setProduct(new Product(rs.getLong(idx++))); // PRODUCT_ID,
            		rt.getOldPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++)); // TYPEOFMERCHANDISE,
            		rt.getOldPlpc().setBillingMethod(rs.getInt(idx++)); // BILLINGMETHOD,
            		rt.getOldPlpc().setMinimumTurnAround(rs.getDouble(idx++)); // MINIMUMTURNAROUND,
            		rt.setOldProductPrice(rs.getDouble(idx++)); // OLDRENTPRICE,
            	}
            	else
            	{
            		rt.setOldPlpc(null);
            		rt.setOldProductPrice(0.0f);
            		// Skipping six keeps the next read on ROUTETRANSACTIONTYPE_ID, which is column
            		// 8.
            		idx +=6;
            	}
            	rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++))); // ROUTETRANSACTIONTYPE_ID,
            	rt.getRouteTransactionType().addDescription(new 
            			DescriptionObject('X', getSession().getCurrentLanguage(),
            			rs.getString(idx++)));
            	rt.setApprovalStatus(rs.getInt(idx++)); // APPROVALSTATUS,
            	// APPROVEMANUALLY_YN is compared case-insensitively with "Y"; any other value
            	// gives false.
            	rt.getRouteTransactionType().setApproveManually_YN(rs.getString(idx++).equalsIgnoreCase("Y")); // APPROVEMANUALLY_YN,
            	// With no stop, the stop number column is skipped and the stop stays null. The
            	// delivery point below is then skipped as well.
            	long stopID = rs.getLong(idx++); 
            	if (!rs.wasNull())
            	{
            		rt.setStop(new Stop(stopID));
            		rt.getStop().setStopNumber(rs.getInt(idx++)); // STOPNUMBER
            	}
            	else
            	{
            		rt.setStop(null);
            		idx++;
            	}
            	// A customer row becomes a CustomerLink carrying number and name.
            	long customerID = rs.getLong(idx++); 
            	if (!rs.wasNull())
            	{
            		rt.setCustomerLink(new CustomerLink(customerID)); // CUSTOMER_ID
            		rt.getCustomerLink().setCustomerNumber(rs.getLong(idx++)); // CUSTOMERNUMBER            			
            		rt.getCustomerLink().setName(rs.getString(idx++)); // NAME            			
            	}
            	else
            	{
            		rt.setCustomerLink(null); 
            		idx = 2;
            	}
            	// A ReasonCode is always built, even without a reason code join; its id is then 0
            	// and its code and description are null.
            	rt.setReasonCode(new ReasonCode(rs.getLong(idx++))); // REASONCODE_ID,
            	rt.getReasonCode().setCode(rs.getString(idx++)); // CODE,
            	rt.getReasonCode().addDescription(new 
            			DescriptionObject('X', getSession().getCurrentLanguage(),
            			rs.getString(idx++)));
            	long deliveryPointID = rs.getLong(idx++); // DELIVERYPOINT_ID,
            	// A delivery point is attached only when both a delivery point id and a stop
            	// exist. Otherwise its two columns are skipped.
            	if (!rs.wasNull() && rt.getStop() != null)
            	{
                	rt.getStop().setDeliveryPoint(new DeliveryPoint(deliveryPointID)); // DELIVERYPOINT_ID
                	rt.getStop().getDeliveryPoint().setCode(rs.getString(idx++)); // CODE
                	rt.getStop().getDeliveryPoint().setDescription(rs.getString(idx++)); // DESCRIPTION
            	}
            	else
            	{
                	idx++; // CODE
                	idx++; // DESCRIPTION
            	}
            	// The wearer is never null here: a missing link gives an empty Wearer, so the
            	// name, number and sex setters below always have an object to work on.
            	long wearerID = rs.getLong(idx++); // WEARER_ID
            	if (!rs.wasNull())
            		rt.setWearer(new Wearer(wearerID));
            	else 
            		rt.setWearer(new Wearer());
            	rt.getWearer().setWearerNumber(rs.getLong(idx++)); // WEARERNUMBER            			
            	rt.setNumberValue1(rs.getLong(idx++)); // QTYEDITABLE
            	rt.setNumberValue2(rs.getLong(idx++)); // CHGEDITABLE
            	rt.setNewProductPrice(rs.getDouble(idx++)); // NEWRENTPRICE,
            	// The inventory is also never null. An empty WearerInventory is used when no
            	// inventory is linked, so the emblem template can still be set on it.
            	long id = rs.getLong(idx++); // WEARERINVENTORY_ID
            	if (!rs.wasNull())
            	{
            		rt.setWearerInventory(new WearerInventory(id)); // WEARERINVENTORY_ID
                	rt.getWearerInventory().setChangesPerWeek(rs.getInt(idx++)); // CHANGESPERWEEK            			
                	rt.getWearerInventory().setCircInventory(rs.getInt(idx++)); // CIRCINVENTORY            			
            	}
            	else
            	{
            		rt.setWearerInventory(new WearerInventory());
                	idx++; // CHANGESPERWEEK            			
                	idx++; // CIRCINVENTORY            			
            	}
            	// NUMBERVALUE6 is read as the emblem template id; the EMBLEMTEMPLATE join uses the
            	// same column.
            	id = rs.getLong(idx++); // EMBLEMTEMPLATE_ID,          	
            	if (!rs.wasNull())
                	rt.getWearerInventory().setEmblemTemplate(new EmblemTemplate(id)); // EMBLEMTEMPLATE_ID
            	else
            		rt.getWearerInventory().setEmblemTemplate(null); // EMBLEMTEMPLATE_ID
            	rt.setDoubleValue1(rs.getDouble(idx++)); // ADJAMT
            	rt.setDoubleValue2(rs.getDouble(idx++)); // BASEAMT
            	// These six values come from the CASE expressions, so for type 300 they are the
            	// transaction's own strings rather than the stored wearer's.
            	rt.getWearer().setFullName(rs.getString(idx++)); 
            	rt.getWearer().setEmblemName(rs.getString(idx++)); 
            	rt.getWearer().setSearchName(rs.getString(idx++)); 
            	rt.getWearer().setFirstName(rs.getString(idx++));
            	rt.getWearer().setRemark(rs.getString(idx++));
            	rt.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
            	rt.setNumberValue9(rs.getLong(idx++));
        	    // Only the first character of SEX is kept, and only when the column is not NULL.
        	    String wearerSex = rs.getString(idx++);
                if (!rs.wasNull()) // we have a wearer           		 
                	rt.getWearer().setSex(wearerSex.charAt(0));
            	rt.setStringValue6(rs.getString(idx++)); // STRINGVALUE6 WORKORDERREF,
            	rt.setStringValue7(rs.getString(idx++)); // STRINGVALUE7 WORKORDERREMARK,
	            // An employment is always attached as the wearer's only employment, with a locker
	            // carrying the bank and locker values from the CASE expressions.
	            id = rs.getLong(idx++); // WEAREREMPLOYMENT_ID
	            WearerEmployment we = null;
	            if (!rs.wasNull()) // we have a wearer employment
	                we = new WearerEmployment(id);
	            else 
	            	we = new WearerEmployment();
	            we.setLocker(new Locker());
	            we.getLocker().setBank(rs.getString(idx++)); // BANK
	            we.getLocker().setLocker(rs.getString(idx++)); // LOCKER
	            rt.getWearer().setWearerEmployments(new ArrayList<WearerEmployment>());
	            rt.getWearer().getWearerEmployments().add(we);
        		// The emblem's code and description are read only when a template id was found;
        		// otherwise the two columns are skipped.
        		if (rt.getWearerInventory().getEmblemTemplate() != null)
        		{
        			rt.getWearerInventory().getEmblemTemplate().setCode(rs.getString(idx++)); // CODE,
        			rt.getWearerInventory().getEmblemTemplate().setDescription(rs.getString(idx++)); // DESCRIPTION,            				
        		}
        		else
        		{
        			idx++;
        			idx++;
        		}

            	// A new product list entry is taken only for a positive id. Otherwise an empty
            	// entry is used and its three detail columns are skipped, so the product, size and
            	// finishing method below always have an entry to hang on.
            	id = rs.getLong(idx++); // PRODUCTLISTPERCUSTOMER_ID
               	if (!rs.wasNull() && id > 0)
               	{
               		// if id == 0, there is no new plpc found
               		rt.setPlpc(new ProductListPerCustomer(id));
                	rt.getPlpc().setMinimumTurnAround(rs.getDouble(idx++)); // MINIMUMTURNAROUND,
               		rt.getPlpc().setStraightEvenExchange(rs.getString(idx++).equalsIgnoreCase("Y")); // STRAIGHTEVENEXCHANGE,
                	rt.getPlpc().setDeeDeliveryScheme(new DeliveryScheme(rs.getLong(idx++))); // DEEDELIVERYSCHEME_ID,
               	}
               	else
               	{
               		rt.setPlpc(new ProductListPerCustomer());
               		idx+=3;
               	}
                // The product id comes from NVL over the inventory product and NUMBERVALUE3. An id
                // of 0 or NULL gives an empty Product and skips code, merchandise type and
                // description.
                id = rs.getLong(idx++); // PRODUCT_ID
               	if (!rs.wasNull() && id > 0)
               	{
                	rt.getPlpc().setProduct(new Product(id));
                	rt.getPlpc().getProduct().setCode(rs.getString(idx++)); // PROD_CODE,
                	rt.getPlpc().getProduct().setTypeOfMerchandise(rs.getInt(idx++)); // TOM,
                	rt.getPlpc().getProduct().addDescription(new DescriptionObject('X', 
                			getSession().getCurrentLanguage(), rs.getString(idx++))); // DESCRIPTION
               	}
               	else
               	{
               		rt.getPlpc().setProduct(new Product());
               		idx+=3;
               	}
               	// Size follows the same rule as the product, with two detail columns.
               	id = rs.getLong(idx++); // SIZEDEFINITION_ID
               	if (!rs.wasNull() && id > 0)
               	{
                	rt.getPlpc().setSizeDefinition(new SizeDefinition(id));
                	rt.getPlpc().getSizeDefinition().setCode(rs.getString(idx++)); // SD_CODE,
                	rt.getPlpc().getSizeDefinition().addDescription(new DescriptionObject('X', 
                			getSession().getCurrentLanguage(), rs.getString(idx++))); // DESCRIPTION
               	}
               	else
               	{
               		rt.getPlpc().setSizeDefinition(new SizeDefinition());
               		idx+=2;                		
               	}
               	// Unlike the product and size, the finishing method only checks for NULL, so an id
               	// of 0 still produces FinishingMethod(0).
               	id = rs.getLong(idx++); // FINISHINGMETHOD_ID
               	if (!rs.wasNull()) // we have a finishing method
               	{
               		rt.getPlpc().setFinishingMethod(new FinishingMethod(id));
                	rt.getPlpc().getFinishingMethod().setCode(rs.getString(idx++)); // FM_CODE,
                	rt.getPlpc().getFinishingMethod().addDescription(new DescriptionObject('X', 
                			getSession().getCurrentLanguage(), rs.getString(idx++))); // DESCRIPTION
               	}
               	else
               	{
               		rt.getPlpc().setFinishingMethod(new FinishingMethod());
               		idx+=2;                		
               	}
            	// The audit and processing columns come straight from the transaction row.
            	rt.setCreationSystemUserID(rs.getLong(idx++)); // CREATIONSYSTEMUSER_ID,
            	rt.setPdaCreationTimestamp(rs.getTimestamp(idx++)); // PDACREATIONTIMESTAMP,
            	rt.setImportedTimestamp(rs.getTimestamp(idx++)); // IMPORTEDTIMESTAMP,
            	rt.setApprovedBySystemUserID(rs.getLong(idx++)); // APPROVEDBYSYSTEMUSER_ID,
            	rt.setApprovalTimestamp(rs.getTimestamp(idx++)); // APPROVALTIMESTAMP,
            	rt.setSystemUserID(rs.getLong(idx++)); // SYSTEMUSER_ID,
            	rt.setTimestamp(rs.getTimestamp(idx++)); // TIMESTAMP,
            	rt.setProcessedBySystemUserID(rs.getLong(idx++)); // PROCESSEDBYUSER_ID
            	rt.setProcessedTimestamp(rs.getTimestamp(idx++)); // PROCESSEDTIMESTAMP
            	rt.setProcessStatus(rs.getInt(idx++)); // PROCESSEDSTATUS
            	rt.setProcessErrorMessage(rs.getString(idx++)); // PROCESSERRORMESSAGE
            	rt.setWorkOrderNumber(rs.getLong(idx++)); // WORKORDERNUMBER
            	// DOUBLEVALUE3 is joined to QUALITYGRADE_ID in the FROM clause, so it is used here
            	// as a quality grade id.
            	rt.setDoubleValue3(rs.getDouble(idx++)); // QUALITYGRADE_ID

            	// The quality grade description is the last column, so reading it only for a
            	// positive grade id does not shift anything.
            	if (rt.getDoubleValue3() > 0)
            		rt.setQualityGradeDesc(rs.getString(idx++));
            	
            	// Run after the new entry and inventory are set, because determineFrequency reads
            	// them.
            	int freq = determineFrequency(rt);
            	rt.setFrequency(freq);
                            	
            	ret.add(rt);
            }           
        }
        catch (RuntimeException re)
        {
            // Runtime exceptions, including the empty-criteria check, propagate to the caller
            // unchanged; only checked exceptions go to the handler.
            throw re;
        }
        catch (Exception ex)
        {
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

        // Null only when a checked exception reached the handler and the handler returned.
        return ret;
    }

    /**
     * Returns contract adjustment rows of route transaction category 4. Depending on the type,
     * each row's product list entry, distribution point and department are resolved through the
     * collaborator delegates while the row is being read, and a gain or lost reason is attached
     * from the trailing columns.
     */
    @Override
    public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(
            SelectionCriteria conditions) throws ServerArchipelException {
        ArrayList<RouteTransaction> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Empty or missing criteria raise IllegalArgumentException inside the try, so it goes
            // to the handler.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = Transaction.getConnection();

            StringBuilder sqlStatementStr = new StringBuilder();

            sqlStatementStr.append("select RT.ROUTETRANSACTION_ID, ");
            sqlStatementStr.append("       RTT.ROUTETRANSACTIONTYPE_ID, ");
            // Three description sub-selects use " ? " for the language: the transaction type, the
            // gain reason and the lost reason, in that order.
            sqlStatementStr
                    .append(" nvl(").append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ")).append(", RTT.FACTORYDESCRIPTION) ,");
            sqlStatementStr.append(" \t    RTT.APPROVEMANUALLY_YN,");
            sqlStatementStr.append("       RT.PROCESSEDSTATUS,");
            sqlStatementStr.append("       S.STOP_ID, ");
            sqlStatementStr.append("       S.STOPNUMBER, ");
            sqlStatementStr.append("       C.CUSTOMER_ID, ");
            sqlStatementStr.append("       C.CUSTOMERNUMBER, ");
            sqlStatementStr.append("       C.NAME, ");
            sqlStatementStr.append("       RT.APPROVALSTATUS, ");
            sqlStatementStr.append("       RT.NUMBERVALUE1, ");
            sqlStatementStr.append("       RT.NUMBERVALUE2, ");
            sqlStatementStr.append("       RT.NUMBERVALUE3, ");
            sqlStatementStr.append("       RT.NUMBERVALUE4, ");
            sqlStatementStr.append("       RT.NUMBERVALUE5, ");
            sqlStatementStr.append("       RT.NUMBERVALUE6, ");
            sqlStatementStr.append("       RT.NUMBERVALUE7, ");
            sqlStatementStr.append("       RT.NUMBERVALUE8, ");
            sqlStatementStr.append("       RT.NUMBERVALUE9, ");
            sqlStatementStr.append("       RT.NUMBERVALUE10, ");
            sqlStatementStr.append("       RT.NUMBERVALUE11, ");
            sqlStatementStr.append("       RT.NUMBERVALUE12, ");
            sqlStatementStr.append("       RT.NUMBERVALUE13, ");
            sqlStatementStr.append("       RT.NUMBERVALUE14, ");
            sqlStatementStr.append("       RT.NUMBERVALUE15, ");
            sqlStatementStr.append("       RT.NUMBERVALUE16, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE1, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE2, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE3, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE4, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE5, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE6, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE7, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE8, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE9, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE10, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE11, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE12, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE13, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE14, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE15, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE16, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE17, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE18, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE19, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE20, ");
            sqlStatementStr.append("       RT.STRINGVALUE1, ");
            sqlStatementStr.append("       RT.STRINGVALUE2, ");
            sqlStatementStr.append("       RT.STRINGVALUE3, ");
            sqlStatementStr.append("       RT.STRINGVALUE4, ");
            sqlStatementStr.append("       RT.STRINGVALUE5, ");
            sqlStatementStr.append("       RT.STRINGVALUE6, ");
            sqlStatementStr.append("       RT.STRINGVALUE7, ");
            sqlStatementStr.append("       RT.STRINGVALUE8, ");
            sqlStatementStr.append("       RT.STRINGVALUE9, ");
            sqlStatementStr.append("       RT.STRINGVALUE10, ");
            sqlStatementStr.append("       RT.DATEVALUE1, ");
            sqlStatementStr.append("       RT.SYSTEMUSER_ID, ");
            sqlStatementStr.append("       RT.TIMESTAMP, ");

            sqlStatementStr.append("\t\t\t\tGR.CODE, ");
            sqlStatementStr.append(getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? "));
            sqlStatementStr.append(", ");

            sqlStatementStr.append("\t\t\t\tLR.CODE, ");
            sqlStatementStr.append(getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? "));

            sqlStatementStr.append("    from ROUTETRANSACTION RT ");
            // The gain reason is joined through NUMBERVALUE7 and the lost reason through
            // NUMBERVALUE3, so those two number values double as reason ids for the relevant
            // types.
            sqlStatementStr.append("  left outer join GAINLOSTREASON GR on RT.NUMBERVALUE7 = GR.GAINLOSTREASON_ID ");
            sqlStatementStr.append("\t left outer join GAINLOSTREASON LR on RT.NUMBERVALUE3 = LR.GAINLOSTREASON_ID ");
            sqlStatementStr.append("  left outer join STOP S on RT.STOP_ID = S.STOP_ID,  ");
            sqlStatementStr.append("  CUSTOMER C, ROUTETRANSACTIONTYPE RTT");

            sqlStatementStr.append(" where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID ");
            // The category is a placeholder, bound after the three languages.
            sqlStatementStr.append("   and RTT.ROUTETRANSACTIONCATEGORY_ID =  ? ");
            sqlStatementStr.append("   and RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID ");

            stmt = con.prepareStatement(sqlStatementStr.toString());
            // get generated where clause
            String sqlWhere = getSQLWhere(conditions);

            if (sqlWhere != null) {
                sqlStatementStr = sqlStatementStr.append(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            // The statement is prepared from the full text, including the clause generated from
            // the criteria.
            stmt = con.prepareStatement(sqlStatementStr.toString());

            int idx = 1;
            // Positions 1 to 3 are the three language sub-selects in select order and position 4
            // is the category, so criteria values start at 5.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // route transaction category
            stmt.setInt(idx++, 4);

            if (sqlWhere != null) {
                // idx is 5 here, matching the first placeholder of the generated clause.
                doBindVariables(idx, stmt, conditions);
            }

            rs = stmt.executeQuery();
            RouteTransaction rt = null;
            ret = new ArrayList<RouteTransaction>();
            while (rs.next()) {
                idx = 1;
                // Every row is read from column 1 in the fixed select order.
                rt = new RouteTransaction(rs.getLong(idx++));

                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                // The type id decides which lookups run and which reason columns are read later
                // for this row.
                long routeTransactionTypeID = rt.getRouteTransactionType().getID();

                // Comparing from the "Y" side treats a NULL flag as false instead of failing.
                rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                rt.setProcessStatus(rs.getInt(idx++));
                // Stop and customer are always built; with no stop from the left join, their ids
                // and numbers read as 0.
                rt.setStop(new Stop(rs.getLong(idx++)));
                rt.getStop().setStopNumber(rs.getInt(idx++));
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
                rt.getStop().getCustomer().setName(rs.getString(idx++));
                rt.setApprovalStatus(rs.getInt(idx++));
                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                rt.setNumberValue3(rs.getLong(idx++));
                // The new entry stays null for any type other than 500, 501, 504, 505, 506 and
                // 507. An entry built here with id -1 is not a stored product list row; it only
                // carries product and size.
                ProductListPerCustomer plpc = null;
                // The lookup by type runs between reading NUMBERVALUE3 and NUMBERVALUE4, so it can
                // only use NumberValue1 to 3. Moving it further down is fine, but it must not
                // use fields that have not been read yet.
                if (routeTransactionTypeID == 500L) {
                    // For type 500, NUMBERVALUE1 is a contract product id. loadInfo(..., false)
                    // fills its product and size, which are copied onto the -1 entry.
                    ContractProduct contractProduct = new ContractProduct(rt.getNumberValue1());
                    pdContractProduct.loadInfo(contractProduct, false);
                    plpc = new ProductListPerCustomer(-1);
                    plpc.setProduct(contractProduct.getProduct());
                    plpc.setSizeDefinition(contractProduct.getSizeDefinition());
                } else if (routeTransactionTypeID == 505L) {
                    // For type 505, a positive NUMBERVALUE3 selects a stored entry. Otherwise a
                    // positive NUMBERVALUE1 selects a contract product, as for type 500. If
                    // neither is positive, the entry stays null.
                    if (rt.getNumberValue3() > 0) {
                        plpc = pdProductListPerCustomer.loadPLPCminInfo(rt.getNumberValue3());
                    } else if (rt.getNumberValue1() > 0) {
                        ContractProduct contractProduct = new ContractProduct(rt.getNumberValue1());
                        pdContractProduct.loadInfo(contractProduct, false);
                        plpc = new ProductListPerCustomer(-1);
                        plpc.setProduct(contractProduct.getProduct());
                        plpc.setSizeDefinition(contractProduct.getSizeDefinition());
                    }
                } else if (routeTransactionTypeID == 504L
                        || routeTransactionTypeID == 501L) {
                    // For types 501 and 504, NUMBERVALUE1 is taken directly as a
                    // product-list-per-customer id.
                    plpc = pdProductListPerCustomer.loadPLPCminInfo(rt.getNumberValue1());
                } else if (routeTransactionTypeID == 507L
                        || routeTransactionTypeID == 506L) {
                    // For types 506 and 507, NUMBERVALUE3 is a per-distribution-point entry id. A
                    // null result still gives a -1 entry, just without product or size.
                    ProductListPerDistributionPoint plpd =
                            pdProductListPerDistributionPoint.loadProductAndSizeForPLPD((rt.getNumberValue3()));
                    plpc = new ProductListPerCustomer(-1);
                    if (plpd != null) {
                        plpc.setProduct(plpd.getProduct());
                        plpc.setSizeDefinition(plpd.getSizeDefinition());
                    }
                }

                // get the distribution point
                if (routeTransactionTypeID == 505L
                        || routeTransactionTypeID == 507L) {
                    // For types 505 and 507, a fresh inventory and employment carry the
                    // distribution point whose id is NUMBERVALUE2. Its department is then loaded
                    // from the loaded distribution point.
                    WearerInventory wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);
                    DistributionPoint distributionPoint = new DistributionPoint(rt.getNumberValue2());
                    pdDistributionPoint.loadInfo(distributionPoint);
                    pdDepartment.loadInfo(distributionPoint.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(distributionPoint);
                } else if (routeTransactionTypeID == 506L) {
                    WearerInventory wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);
                    // For type 506 the distribution point id comes from NUMBERVALUE1 instead.
                    DistributionPoint distributionPoint = new DistributionPoint(rt.getNumberValue1());
                    pdDistributionPoint.loadInfo(distributionPoint);
                    pdDepartment.loadInfo(distributionPoint.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(distributionPoint);
                }
                // set product list per customer
                rt.setPlpc(plpc);
                // Reading resumes at NUMBERVALUE4 and then runs in select order through the
                // doubles, strings, DATEVALUE1 and the audit columns.
                rt.setNumberValue4(rs.getLong(idx++));
                rt.setNumberValue5(rs.getLong(idx++));
                rt.setNumberValue6(rs.getLong(idx++));
                rt.setNumberValue7(rs.getLong(idx++));
                rt.setNumberValue8(rs.getLong(idx++));
                rt.setNumberValue9(rs.getLong(idx++));
                rt.setNumberValue10(rs.getLong(idx++));
                rt.setNumberValue11(rs.getLong(idx++));
                rt.setNumberValue12(rs.getLong(idx++));
                rt.setNumberValue13(rs.getLong(idx++));
                rt.setNumberValue14(rs.getLong(idx++));
                rt.setNumberValue15(rs.getLong(idx++));
                rt.setNumberValue16(rs.getLong(idx++));
                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue2(rs.getDouble(idx++));
                rt.setDoubleValue3(rs.getDouble(idx++));
                rt.setDoubleValue4(rs.getDouble(idx++));
                rt.setDoubleValue5(rs.getDouble(idx++));
                rt.setDoubleValue6(rs.getDouble(idx++));
                rt.setDoubleValue7(rs.getDouble(idx++));
                rt.setDoubleValue8(rs.getDouble(idx++));
                rt.setDoubleValue9(rs.getDouble(idx++));
                rt.setDoubleValue10(rs.getDouble(idx++));
                rt.setDoubleValue11(rs.getDouble(idx++));
                rt.setDoubleValue12(rs.getDouble(idx++));
                rt.setDoubleValue13(rs.getDouble(idx++));
                rt.setDoubleValue14(rs.getDouble(idx++));
                rt.setDoubleValue15(rs.getDouble(idx++));
                rt.setDoubleValue16(rs.getDouble(idx++));
                rt.setDoubleValue17(rs.getDouble(idx++));
                rt.setDoubleValue18(rs.getDouble(idx++));
                rt.setDoubleValue19(rs.getDouble(idx++));
                rt.setDoubleValue20(rs.getDouble(idx++));
                rt.setStringValue1(rs.getString(idx++));
                rt.setStringValue2(rs.getString(idx++));
                rt.setStringValue3(rs.getString(idx++));
                rt.setStringValue4(rs.getString(idx++));
                rt.setStringValue5(rs.getString(idx++));
                rt.setStringValue6(rs.getString(idx++));
                rt.setStringValue7(rs.getString(idx++));
                rt.setStringValue8(rs.getString(idx++));
                rt.setStringValue9(rs.getString(idx++));
                rt.setStringValue10(rs.getString(idx++));
                rt.setDateValue1(rs.getDate(idx++));
                rt.setSystemUserID(rs.getLong(idx++));

                rt.setTimestamp(rs.getTimestamp(idx++));
                // A gain reason is attached only for types 500 and 504 when NUMBERVALUE7 is
                // positive. Its code and description are then the first two of the four trailing
                // columns.
                if (rt.getNumberValue7() > 0
                        && (routeTransactionTypeID == 500L
                        || routeTransactionTypeID == 504L)) {
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue7()));
                    rt.getGainLostReason().setGainReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(
                            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }

                // This branch only runs for type 501, and the branch above only for 500 and 504,
                // so at most one reason is read per row. Both reason pairs sit at the end of the
                // select list: gain code and description, then lost code and description.
                if (rt.getNumberValue3() > 0 && routeTransactionTypeID == 501L) {
                    // skip the gain reason columns
                    idx += 2;
                    // The reason id comes from NUMBERVALUE3 and the reason is flagged as lost.
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue3()));
                    rt.getGainLostReason().setLostReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(
                            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }

                // Every row is added whether or not a reason or entry was found.
                ret.add(rt);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return ret;
    }

    /**
     * Copies NUMBERVALUE11 and NUMBERVALUE13 of one transaction to its sibling rows. Siblings are
     * type 505 or 507 rows on the same route control with the same NUMBERVALUE1, NUMBERVALUE2 and
     * customer; the transaction's own row is excluded.
     */
    @Override
    public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(
            RouteTransaction routetransaction) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "UPDATE routetransaction rt\n" + "   SET rt.numbervalue11 = ?, rt.numbervalue13 = ?\n"
                            + " WHERE rt.routecontrol_id = ?\n" + "   AND rt.numbervalue1 = ?\n" + "   AND rt.numbervalue2 = ?\n"
                            + "   AND rt.customer_link_id = ?\n" + "   AND rt.routetransaction_id <> ?\n"
                            + "   AND rt.routetransactiontype_id in (505 , 507)\n";

            // The update needs route control, stop and stop customer on the object; the customer
            // id is taken from the stop, not from the customer link.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routetransaction.getNumberValue11());
            stmt.setLong(index++, routetransaction.getNumberValue13());
            stmt.setLong(index++, routetransaction.getRouteControl().getID());
            stmt.setLong(index++, routetransaction.getNumberValue1());
            stmt.setLong(index++, routetransaction.getNumberValue2());
            stmt.setLong(index++, routetransaction.getStop().getCustomer().getID());
            // The last placeholder excludes the source row itself, so only siblings change.
            stmt.setLong(index++, routetransaction.getID());
            // Zero matching siblings is a valid outcome; the row count is not checked.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	@Override
	public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {



		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The session user is read before the try, so a missing session fails outside the
		// exception handler.
		final long sysUserID = getSession().getSysUserProfile().getID();


		try {


			// Writes all payload columns, the approval status and the audit pair of one
			// transaction. Links, processing fields and timestamps other than TIMESTAMP are not
			// written.
			String sqlStatement =
						" update ROUTETRANSACTION  \n" +
						"\t\t        set  DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, \n" +
						"                 STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?,\n" +
						"                 NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,\n" +
						"                 NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, \n" +
						"                 DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, \n" +
						"                 DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, \n" +
						"                 APPROVALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \n" +
						"            where ROUTETRANSACTION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);


			// The counter starts at 0 and is raised once, so the first binding goes to position 1.
			int index = 0;

			index++;
			stmt.setDate(index ++, routetransaction.getDateValue1());
			stmt.setDate(index ++, routetransaction.getDateValue2());
			stmt.setDate(index ++, routetransaction.getDateValue3());
			// DATEVALUE4 and 5 are written as times, matching how they are read.
			stmt.setTime(index ++, routetransaction.getDateValue4());
			stmt.setTime(index ++, routetransaction.getDateValue5());

			stmt.setString(index ++, routetransaction.getStringValue1());
			stmt.setString(index ++, routetransaction.getStringValue2());
			stmt.setString(index ++, routetransaction.getStringValue3());
			stmt.setString(index ++, routetransaction.getStringValue4());
			stmt.setString(index ++, routetransaction.getStringValue5());
			stmt.setString(index ++, routetransaction.getStringValue6());
			stmt.setString(index ++, routetransaction.getStringValue7());
			stmt.setString(index ++, routetransaction.getStringValue8());
			stmt.setString(index ++, routetransaction.getStringValue9());
			stmt.setString(index ++, routetransaction.getStringValue10());

			stmt.setLong(index ++, routetransaction.getNumberValue1());
			stmt.setLong(index ++, routetransaction.getNumberValue2());
			stmt.setLong(index ++, routetransaction.getNumberValue3());
			stmt.setLong(index ++, routetransaction.getNumberValue4());
			stmt.setLong(index ++, routetransaction.getNumberValue5());
			stmt.setLong(index ++, routetransaction.getNumberValue6());
			stmt.setLong(index ++, routetransaction.getNumberValue7());
			stmt.setLong(index ++, routetransaction.getNumberValue8());
			stmt.setLong(index ++, routetransaction.getNumberValue9());
			stmt.setLong(index ++, routetransaction.getNumberValue10());
			stmt.setLong(index ++, routetransaction.getNumberValue11());
			stmt.setLong(index ++, routetransaction.getNumberValue12());
			stmt.setLong(index ++, routetransaction.getNumberValue13());
			stmt.setLong(index ++, routetransaction.getNumberValue14());
			stmt.setLong(index ++, routetransaction.getNumberValue15());
			stmt.setLong(index ++, routetransaction.getNumberValue16());

			stmt.setDouble(index ++, routetransaction.getDoubleValue1());
			stmt.setDouble(index ++, routetransaction.getDoubleValue2());
			stmt.setDouble(index ++, routetransaction.getDoubleValue3());
			stmt.setDouble(index ++, routetransaction.getDoubleValue4());
			stmt.setDouble(index ++, routetransaction.getDoubleValue5());
			stmt.setDouble(index ++, routetransaction.getDoubleValue6());
			stmt.setDouble(index ++, routetransaction.getDoubleValue7());
			stmt.setDouble(index ++, routetransaction.getDoubleValue8());
			stmt.setDouble(index ++, routetransaction.getDoubleValue9());
			stmt.setDouble(index ++, routetransaction.getDoubleValue10());
			stmt.setDouble(index ++, routetransaction.getDoubleValue11());
			stmt.setDouble(index ++, routetransaction.getDoubleValue12());
			stmt.setDouble(index ++, routetransaction.getDoubleValue13());
			stmt.setDouble(index ++, routetransaction.getDoubleValue14());
			stmt.setDouble(index ++, routetransaction.getDoubleValue15());
			stmt.setDouble(index ++, routetransaction.getDoubleValue16());
			stmt.setDouble(index ++, routetransaction.getDoubleValue17());
			stmt.setDouble(index ++, routetransaction.getDoubleValue18());
			stmt.setDouble(index ++, routetransaction.getDoubleValue19());
			stmt.setDouble(index ++, routetransaction.getDoubleValue20());

			// There are 55 positions: 5 dates, 10 strings, 16 numbers, 20 doubles and the approval
			// status make 52, then the user at 53, the timestamp at 54 and the key at 55.
			stmt.setInt(index ++, routetransaction.getApprovalStatus());


			stmt.setLong(index ++, sysUserID);
			stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));

			stmt.setLong(index ++, routetransaction.getID());



			// The affected row count is not checked, so an unknown id updates nothing without an
			// error.
			stmt.executeUpdate();



		} catch (SQLException sqle) {
			// Only SQLException is caught here; other exceptions propagate to the caller.
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Counts distinct transactions of one category on one route control whose type has the given
	 * manual approval flag.
	 */
	@Override
	public int countRouteTransPerCategory(long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(distinct rt.routetransaction_id)\n" +
								  "  from routetransaction rt, routetransactiontype rtt\n" +
								  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
								  "   and rtt.routetransactioncategory_id = ? \n" +
								  "   and rt.routecontrol_id = ? " +
								  " and rtt.approvemanually_yn = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransCategory_id);
			stmt.setLong(2, routeControl_id);
			// The boolean is sent as "Y" or "N" to match APPROVEMANUALLY_YN.
			stmt.setString(3, approveManually? "Y":"N");

			rs = stmt.executeQuery();

			// COUNT always returns one row, so the else branch only guards against a driver
			// returning none.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			// A failure counts as zero once the handler has returned.
			return 0;
	    } finally {
			DbUtils.close(rs, stmt);
	    }
	}


	@Override
	public void updateRouteTransaction(RouteTransaction rt) throws ServerArchipelException {
		// A null transaction makes this a no-op; the connection is still obtained first.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		if (rt != null) {
			// One timestamp is taken, so the approval time and the row timestamp are identical.
			long sysUserID = getSession().getSysUserProfile().getID();
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			try {
				/*****************************************************
				 *
				 * Update the database
				 *
				 *****************************************************/

				String sqlStatement = new StringBuilder("UPDATE routetransaction rt\n")
						.append("   SET rt.approvalstatus = ?,\n")
						.append(" rt.approvedbysystemuser_id = ?,\n")
						.append(" rt.approvaltimestamp = ?,\n")
						.append(" rt.processedstatus = ?,\n")
						.append( (rt.getReasonCode() != null && rt.getReasonCode().getID()>0) ?
								" rt.reasoncode_id  = ?,\n" : " ")
						.append(" rt.numbervalue1   = ?,\n")
						.append(" rt.numbervalue2   = ?,\n")
						.append(" rt.systemuser_id = ?, \n")
						.append(" rt.timestamp = ? ")
						.append(" where rt.routetransaction_id = ?\n")
						.toString();

				stmt = conn.prepareStatement(sqlStatement);
				int index = 1;

				// Without a reason code there are nine parameters and the key is ninth; with
				// reason code 12, for example, it is bound fifth and the key moves to tenth.
				stmt.setInt(index++, rt.getApprovalStatus());
				// The approver comes from getSysUserID(), while the last-writer column below uses
				// the session profile id read earlier.
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, timestamp);
				stmt.setInt(index++, rt.getProcessStatus());
				if (rt.getReasonCode() != null && rt.getReasonCode().getID()>0) {
					stmt.setLong(index++, rt.getReasonCode().getID());
				}
				stmt.setLong(index++, rt.getNumberValue1());
				stmt.setLong(index++, rt.getNumberValue2());
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, timestamp);

				stmt.setLong(index++, rt.getID());
				// The affected row count is not checked.
				stmt.executeUpdate();

			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs,stmt);
			}
		}



	}


	/**
	 *
	 * @param rt
	 * @return the computed frequency
	 * @throws ServerArchipelException
	 */
	private int determineFrequency(RouteTransaction rt) throws ServerArchipelException {
		// Returns the delivery frequency shown for an order transaction. It returns 1 when the new
		// entry or the inventory's product or size is missing, when the product's merchandise type
		// is not 1, or when any exception reaches the handler.
		DeliveryScheme ds = null;
		try {
			ProductListPerCustomer newPLPC = rt.getPlpc();
			// In getOrderTransactionsForCheckInScreen the inventory is built without product or
			// size, so rows read there end in this early return unless those are filled elsewhere.
			if (newPLPC  == null ||
				 rt.getWearerInventory() == null ||
				 rt.getWearerInventory().getProduct() == null ||
				 rt.getWearerInventory().getSizeDefinition() == null) 	{
				return 1;
			}

			Product prod = rt.getWearerInventory().getProduct();
			SizeDefinition sizeDef = rt.getWearerInventory().getSizeDefinition();
			FinishingMethod fm = rt.getWearerInventory().getFinishingMethod();



			// Only merchandise type 1 goes on to the delayed-even-exchange rules.
			if (prod.getTypeOfMerchandise() != 1) {
				return 1;
			}




			int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
			// Delayed even exchange 0 uses the customer's highest-frequency scheme for product,
			// size and finishing method; 5 gives 2, 6 gives 4, 7 loads the entry's own DEE
			// delivery scheme, and any other value uses the spread across the customer's schemes.
			if (delayedEvenExchange == 0) {
				//get the highest frequency delivery scheme for this customer, product, size and finishing method
				DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
				// The stop and its customer must be set; a null stop becomes an exception that the
				// catch turns into 1.
				return highestDS.getFrequency();
			} else if (delayedEvenExchange == 5) {
				return 2;
			} else if (delayedEvenExchange == 6) {
				return 4;
			} else if (delayedEvenExchange == 7) {
				// The scheme object on the entry may hold only an id, so it is loaded before its
				// frequency is read.
				ds = newPLPC.getDeeDeliveryScheme();
				this.genericLoadInfo(ds);
				return ds.getFrequency();
			} else {
				//use the frequency spread of the delivery schemes assigned to this customer
				return this.getFrequencyForOtherDeliverySchemes(rt.getStop().getCustomer().getID());
			}



		} catch (Exception e) {
			// Any exception, including a missing stop or scheme, is handled and then the default
			// frequency 1 is returned.
			ExceptionHandlerServer.handle(e);
			return 1;
		}

	}


	/**
	 * Maps a criteria property name to its column with the RT alias, used in the generated where
	 * clauses. Names match exactly and case-sensitively, and any other name raises
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("ROUTECONTROL_ID")) return "RT.ROUTECONTROL_ID";
		if (property.equals("approvalStatus")) return "RT.APPROVALSTATUS";
		if (property.equals("processedStatus")) return "RT.PROCESSEDSTATUS";
		if (property.equals("routeTransactionType")) return "RT.ROUTETRANSACTIONTYPE_ID";
		if (property.equals("customer_link_id")) return "RT.customer_link_id";
		if (property.equals("route_transaction_ID")) return "RT.routetransaction_id";
		if (property.equals("numberValue1")) return "RT.numbervalue1";


		throw new IllegalArgumentException("Wrong property : " +property);


	}

	/**
	 *
	 * Method to return the difference between the highest and the lowest
	 * delivery frequency used by a customer
	 *
	 * @param customerID
	 * @return the frequency difference
	 * @throws ServerArchipelException
	 */
	private int getFrequencyForOtherDeliverySchemes(
			long customerID)
	throws ServerArchipelException {
		/******************************************************************
		 *
		 *  Fetch the rows using the PreparedStatement
		 *
		 ******************************************************************/
		Connection con = Transaction.getConnection();
		// Returns the difference between the highest and lowest frequency of the delivery schemes
		// assigned to one customer.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {



			// For schemes with frequencies 1, 2 and 5 the result is 5 - 1 = 4. For a customer with
			// no schemes the aggregate is NULL, which getInt turns into 0.
			sqlStatement = "select max(d.frequency) - min(d.frequency)\n" +
			               "      from customerdeliveryscheme cd, deliveryscheme d    \n" +
			               "      where cd.customer_id = ?\n" +
			               "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";


			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			//There will always be one row in the result set.
				if (rs.next()) {
					// The aggregate always yields exactly one row, so this branch is the normal
					// path.
					return rs.getInt(1);
				} else {
					return 1;
				}

		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			// A failure gives 1 once the handler has returned.
			return 1;
	    } finally {
			DbUtils.close(rs, stmt);
	    }

	}



	@Override
	public void processRejectedTransForRouteControl(long routeControlID) throws ServerArchipelException{

		// Marks every row on a route control with approval status 2 as processed status 2,
		// stamping the session user as processor and last writer.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement =
						"update routetransaction rt\n" +
						"   set rt.processedstatus    = ?,\n" +
						"       rt.systemuser_id      = ?,\n" +
						"       rt.processedbyuser_id = ?,\n" +
						"       rt.processedtimestamp = ?,\n" +
						"       rt.timestamp          = ?\n" +
						" where rt.approvalstatus = ?\n" +
						"   and rt.routecontrol_id = ?\n ";


			stmt = con.prepareStatement(sqlStatement);


			int idx = 1;
			// Position 1 is the new processed status and position 6 the approval status being
			// matched; both are 2.
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			// The two timestamps are created separately, so the processed time and the row
			// timestamp can differ by a few milliseconds.
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, routeControlID);

			// Rows with any other approval status are left alone, and zero matches is not an
			// error.
			stmt.executeUpdate();


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}


	}




	@Override
	public void UpdateTransactionsForNewlyAddedPerson(long routeControlID) throws ServerArchipelException{

		// Runs two updates on one route control, each filling an unset number value from the
		// matching type-214 row.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		try {

			//fill NUMBERVALUE3 from the matching reference transaction where it is still unset
			String sqlStatement =
						"update Routetransaction RTa\n" +
						"   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n" +
						"                             from RouteTransaction RTb\n" +
						"                            where RTb.Routetransactiontype_Id = ?\n" +
						"                              and RTa.NumberValue2 = RTb.Numbervalue2)\n" +
						" where RTa.Routetransactiontype_Id = ?\n" +
						"   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n" +
						"   and RTa.routecontrol_id = ?";


			// Type 216 rows with NUMBERVALUE3 NULL or at most 0 get NUMBERVALUE1 of the type 214
			// row with the same NUMBERVALUE2. The scalar sub-select must return at most one row or
			// the update fails, and it yields NULL when nothing matches.
			stmt = con.prepareStatement(sqlStatement);


			int idx = 1;
			// Order matches the placeholders: the reference type 214 in the sub-select, then the
			// type 216 being updated, then the route control.
			stmt.setInt(idx++, 214);
			stmt.setInt(idx++, 216);
			stmt.setLong(idx++, routeControlID);
			stmt.executeUpdate();



			//fill NUMBERVALUE8 from the matching reference transaction where it is still unset
			sqlStatement =
				"update Routetransaction RTa   set RTa.NumberValue8 = (select Rtb.Numbervalue1                        from RouteTransaction RTb                       where RTb.Routetransactiontype_Id = ?                           and RTa.NumberValue1 = RTb. NumberValue2)  where RTa.Routetransactiontype_Id = ?     and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))      and RTa.NumberValue1 is not null    and RTa.routecontrol_id = ?";


			// Second pass: type 204 rows with a non-null NUMBERVALUE1 and NUMBERVALUE8 NULL or at
			// most 0 get NUMBERVALUE1 of the type 214 row whose NUMBERVALUE2 equals their
			// NUMBERVALUE1.
			stmt1 = con.prepareStatement(sqlStatement);


			idx = 1;
			// Same layout as the first statement: reference type 214, updated type 204, route
			// control.
			stmt1.setInt(idx++, 214);
			stmt1.setInt(idx++, 204);
			stmt1.setLong(idx++, routeControlID);

			stmt1.executeUpdate();


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			// Both statements are closed separately, so closing the first still happens if the
			// second was never prepared.
			DbUtils.close(stmt);
			DbUtils.close(stmt1);
		}


	}






	@Override
	public int hasOrdersPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException{

		// Counts distinct transactions of one category on one route control whose approval status
		// is 0.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(distinct rt.routetransaction_id)\n" +
								  "  from routetransaction rt, routetransactiontype rtt\n" +
								  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
								  "   and rtt.routetransactioncategory_id = ?\n" +
								  "   and rt.routecontrol_id = ?\n" +
								  "   and rt.approvalstatus = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransCategory_id);
			stmt.setLong(2, routeControl_id);
			// Approval status 0 is fixed here; callers only pick route control and category.
			stmt.setInt(3, 0);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			// A failure counts as zero once the handler has returned.
			return 0;
	    } finally {
			DbUtils.close(rs, stmt);
	    }

	}


	/**
	 * If transAddWearer is true, it looks for the other transactions
	 * with the same master route transaction; otherwise for the other
	 * transactions of the same wearer with type 302 or 307.
	 * 
	 * @param routeTransaction The RouteTransaction we need to check.
	 * @param transAddWearer Whether to match on the master route transaction.
	 * @return The Array List of the matching route transactions.
	 * @throws ServerArchipelException 
	 */
	@Override
	public ArrayList<RouteTransaction> getRouteTransactionsWithSameMaster(
			RouteTransaction routeTransaction, boolean transAddWearer) throws ServerArchipelException{

		// Stays null if an exception happens before the list is created, so the catch can return
		// null.
		ArrayList<RouteTransaction> transactionList = null;
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Position 1 always excludes the transaction itself. With transAddWearer the master id
			// is at 2; otherwise the wearer id is at 2 and types 302 and 307 at 3 and 4.
			String sqlStatement = 
					new StringBuilder("select rt.routetransaction_id\n")
					.append("  from routetransaction rt\n")
					.append(" where rt.routetransaction_id != ?\n")
					.append(transAddWearer? 
							 " and rt.masterroutetransaction_id = ?\n"
							: " and rt.wearer_id = ?\n" +
							  " and rt.routetransactiontype_id in (?,?)\n")
					.toString();
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransaction.getID());
			
			if(transAddWearer){
				// This branch needs a non-null master, and the other needs a non-null wearer; a
				// null becomes an exception that is passed to the handler.
				stmt.setLong(2, routeTransaction.getMasterRouteTransaction().getID());				
			}else {
				stmt.setLong(2, routeTransaction.getWearer().getID());				
				stmt.setLong(3, 302L);
				stmt.setLong(4, 307L);
			}

			rs = stmt.executeQuery();
			
			transactionList = new ArrayList<>();

			while (rs.next()) {
				// Each result holds only its id; nothing else is loaded.
				RouteTransaction rt = new RouteTransaction();
				rt.setID(rs.getLong(1));
				transactionList.add(rt);
			}
			return transactionList;
			
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			return transactionList;
	    } finally {
			DbUtils.close(rs, stmt);
	    }

	}

	@Override
	public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(
			InvoiceHeader invoice, InvoiceLine invoiceLine, int transactionType)
					throws ServerArchipelException {
		// Finds the unprocessed transaction of a given type for one invoice header and line, then
		// loads it in full.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteTransaction routetransaction = null;
		try {
			String sqlStatement = new StringBuilder(
					"select rt.routetransaction_id\n")
				.append("  from routetransaction rt\n")
				.append(" where rt.invoiceheader_id = ?\n")
				.append("   and rt.invoiceline_id = ?\n")
				.append("   and rt.routetransactiontype_id = ?\n")
				.append("   and rt.processedstatus = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoice.getID());								//routetransaction-invoiceheader_id
			stmt.setLong(2, invoiceLine.getID());							//routetransaction-invoiceline_id
			stmt.setInt(3, transactionType);								//routetransaction-routetransactiontype_id
			// Processed status 0 is fixed. When several rows match, only the first returned is
			// used, and the query sets no order.
			stmt.setInt(4, 0);												//routetransaction-processedstatus
			rs = stmt.executeQuery();
			if (rs.next()) {
				routetransaction = new RouteTransaction(rs.getLong(1));
				// The inherited load fills the remaining columns of the found row.
				load(routetransaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null when nothing matched or when the handler returned after an exception.
		return routetransaction;
	}
	
	@Override
	public RouteTransaction getRouteTansactionForRouteControl(int transactionType, long routeControlID)
			throws ServerArchipelException {
		// Returns the first transaction of the given type on a route control, fully loaded, or
		// null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteTransaction routetransaction = null;
		try {
			String sqlStatement = new StringBuilder(
					"select rt.routetransaction_id\n")
				.append("  from routetransaction rt\n")
				.append(" where rt.routetransactiontype_id = ?\n")
				.append("   and rt.routecontrol_id = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, transactionType);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			// Without ORDER BY, which row comes first among several matches is up to the database.
			if (rs.next()) {
				routetransaction = new RouteTransaction(rs.getLong(1));
				load(routetransaction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routetransaction;
	}

	@Override
	public void approveAllTransForRouteControl(long routeControlID)
			throws ServerArchipelException {
		// Sets approval status 1 on every transaction of the route control, whatever its type or
		// current status, and stamps the last writer.
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try
	      {
	        String sqlStatement = new StringBuilder(
	        		"update routetransaction rt\n")
	        		.append("   set rt.approvalstatus    = ?,\n")
	        		.append("       rt.systemuser_id      = ?,\n")
	        		.append("       rt.timestamp          = ?\n")
	        		.append(" where rt.routecontrol_id = ?\n ").toString();
	        stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        // Only approval status and the audit pair change. APPROVEDBYSYSTEMUSER_ID and
	        // APPROVALTIMESTAMP are not written.
	        stmt.setInt(idx++, 1);														//routetransaction-approvalstatus
	        stmt.setLong(idx++, getSession().getSysUserProfile().getID());				//routetransaction-systemuser_id
	        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));		//routetransaction-timestamp
	        stmt.setLong(idx++, routeControlID);										//routetransaction-routecontrol_id
	        stmt.executeUpdate();
	      }
	      catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	      finally {
	        DbUtils.close(stmt);
	      }	
	}
	
	@Override
	public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoice)
			throws ServerArchipelException {
		// Returns approved, unprocessed type 752 rows for the invoice's route control and stop,
		// each holding id, NUMBERVALUE1, DOUBLEVALUE1 and the error message.
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    List<RouteTransaction> routeTransactionList = new ArrayList<RouteTransaction>(); 
	    try
	      {
	        String sqlStatement1 = new StringBuilder(
	        		"select RT.ROUTETRANSACTION_ID,\n")
	        		.append("       RT.NUMBERVALUE1,\n")
	        		.append("       RT.DOUBLEVALUE1,\n")
	                .append("       RT.PROCESSERRORMESSAGE\n")
	        		.append("  from ROUTETRANSACTION RT\n")
	        		.append(" where RT.ROUTECONTROL_ID = ?\n")
	        		.append("   and RT.STOP_ID = ?\n")
	        		.append("   and RT.ROUTETRANSACTIONTYPE_ID = ?\n")
	        		.append("   and RT.APPROVALSTATUS = ?\n")
	        		.append("   and RT.PROCESSEDSTATUS = ?").toString();
	        stmt = con.prepareStatement(sqlStatement1);
	        // The invoice must carry both a route control and a stop; either missing makes the
	        // call fail into the handler.
	        stmt.setLong(1, invoice.getRouteControl().getID());							//routetransaction-routecontrol_id
	        stmt.setLong(2, invoice.getStop().getID());									//routetransaction-stop_id
	        // Type 752, approval status 1 and processed status 0 are fixed filters.
	        stmt.setInt(3, 752);														//routetransaction-routetransactiontype_id
	        stmt.setInt(4, 1);															//routetransaction-approvalstatus
	        stmt.setInt(5, 0);															//routetransaction-processedstatus
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	        	int index = 1;
	        	RouteTransaction routeTransaction = new RouteTransaction();
	        	routeTransaction.setID(rs.getLong(index++));	//routetransaction_id
	        	routeTransaction.setNumberValue1(rs.getLong(index++));	//numbervalue1
	        	routeTransaction.setDoubleValue1(rs.getDouble(index++)); //doublevalue1
	        	routeTransaction.setProcessErrorMessage(rs.getString(index++)); //processerrormessage	        	
	        	routeTransactionList.add(routeTransaction);
	        }
	        return routeTransactionList;
	      }
	      catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }
	    // On failure the list built so far is returned, possibly partly filled.
	    return routeTransactionList;
	}
	
	@Override
	public void updateTransactionToProcessed(long invoiceHeaderID,
			int status, String errorMessage) throws ServerArchipelException {
		// Sets processed status and error message on two groups of transactions belonging to one
		// invoice header.
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try
	      {
		    // The first branch of the union takes type 751 rows whose NUMBERVALUE1 is an
		    // ARTRANSACTION of the invoice; the second takes type 750 rows whose INVOICEHEADER_ID
		    // is the invoice. The processor is copied from the row's own SYSTEMUSER_ID, and no
		    // timestamp is changed.
		    String updateStatement = new StringBuilder(
		    		"update ROUTETRANSACTION RT\n")
		    		.append("   set RT.PROCESSEDSTATUS     = ?,\n")
		    		.append("       RT.PROCESSEDBYUSER_ID  = RT.SYSTEMUSER_ID,\n")
		    		.append("       RT.PROCESSERRORMESSAGE = ?\n")
		    		.append(" where RT.ROUTETRANSACTION_ID in\n")
		    		.append("       (select R.ROUTETRANSACTION_ID\n")
		    		.append("          from ROUTETRANSACTION R, ARTRANSACTION ART, INVOICEHEADER IH\n")
		    		.append("         where ART.ARTRANSACTION_ID = R.NUMBERVALUE1\n")
		    		.append("           and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n")
		    		.append("           and IH.INVOICEHEADER_ID = ?\n")
		    		.append("           and R.ROUTETRANSACTIONTYPE_ID = ?\n")
		    		.append("        union\n")
		    		.append("        select R.ROUTETRANSACTION_ID\n")
		    		.append("          from ROUTETRANSACTION R\n")
		    		.append("         where R.INVOICEHEADER_ID = ?\n")
		    		.append("           and R.ROUTETRANSACTIONTYPE_ID = ?)").toString();
		    stmt = con.prepareStatement(updateStatement);
		    // Positions: status, message, invoice and type 751 for the first branch, then invoice
		    // and type 750 for the second.
		    stmt.setInt(1, status);
		    stmt.setString(2, errorMessage);	        		//routetransaction-processerrormessage
		    stmt.setLong(3, invoiceHeaderID);					//artransaction-invoiceheader_id
		    stmt.setLong(4, 751L);								//routetransaction-routetransactiontype_id
		    stmt.setLong(5, invoiceHeaderID);					//routetransaction-invoiceheader_id
		    stmt.setLong(6, 750L);								//routetransaction-routetransactiontype_id
	        stmt.executeUpdate();
    	}
	    catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);
	    }
	}

	@Override
	public long getOldMasterRouteTransactionID(TransactionDTO garmentTrans)
			throws ServerArchipelException {
		// -1 is returned when no row matches or when the handler returns after a failure.
		long masterRouteTransaction_ID = -1;
		ResultSet rs = null;	    	
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    try
	      {
	    	// With a stop id on the DTO the row is matched by stop; otherwise by customer link,
	    	// and getCustomerID() is then bound in the same position.
	    	String sqlStatement = new StringBuilder(
	    			"select RT.ROUTETRANSACTION_ID from ROUTETRANSACTION RT \n")
	    			.append("where RT.ROUTECONTROL_ID = ? \n")
	    			.append(garmentTrans.getStopID() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? ")
	    			.append("and RT.NUMBERVALUE7 = ? \n")
	    			.append("and RT.ROUTETRANSACTIONTYPE_ID = ? \n")
	    			.append("and RT.PROCESSEDSTATUS = ? \n")
	    			.append("order by RT.TIMESTAMP asc \n").toString();
	        stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        stmt.setLong(idx++, garmentTrans.getRouteID());			//routetransaction-routecontrol_id	
	        stmt.setLong(idx++, garmentTrans.getStopID() != null ? garmentTrans.getStopID() : garmentTrans.getCustomerID());				//routetransaction-stop_id or customer_link_id
	        stmt.setLong(idx++, garmentTrans.getLong7());			//routetransaction-numbervalue7	        
	        // Type 300 and processed status 0 are fixed filters.
	        stmt.setLong(idx++, 300L);								//routetransaction-routetransactiontype_id
	        stmt.setInt(idx++, 0);									//routetransaction-processedstatus	        	    		
	        rs = stmt.executeQuery();
	        if (rs.next()) {
	        	masterRouteTransaction_ID = rs.getLong(1);
	        }	        
	      }
	      catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }		
	    return masterRouteTransaction_ID;		
	}
	
	@Override
	public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType)
			throws ServerArchipelException {
		// Returns approved, unprocessed transactions of one type on a route control, each holding
		// customer, stop number, type descriptions, DATEVALUE1, NUMBERVALUE1, 2, 4 and 7 and
		// DOUBLEVALUE1 to 18.
		ResultSet rs = null;	    	
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    List<RouteTransaction> routeContractAddProductTrans = new ArrayList<RouteTransaction>();
	    try
	      {
	    	// The only placeholder in the select list is the language of the type description
	    	// sub-select. It comes before the WHERE placeholders, so it is bound first.
	    	String sqlStatement = new StringBuilder(
	    			" select RT.ROUTETRANSACTION_ID, ")
	    				.append(" RT.CUSTOMER_LINK_ID,")
	    				.append(" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER,")
	    				.append(" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,")
	    				.append(" (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),")
	    				.append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?"))).append(",")
	    				.append(" (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID),")
	    				.append("  RT.DATEVALUE1,")
	    				.append("  RT.NUMBERVALUE1,")
	    				.append("  RT.NUMBERVALUE2,")
	    				.append("  RT.NUMBERVALUE4,")
	    				.append("  RT.NUMBERVALUE7,")
	    				.append("  RT.DOUBLEVALUE1,")
	    				.append("  RT.DOUBLEVALUE2,")
	    				.append("  RT.DOUBLEVALUE3,")
	    				.append("  RT.DOUBLEVALUE4,")
	    				.append("  RT.DOUBLEVALUE5,")
	    				.append("  RT.DOUBLEVALUE6,")
	    				.append("  RT.DOUBLEVALUE7,")
	    				.append("  RT.DOUBLEVALUE8,")
	    				.append("  RT.DOUBLEVALUE9,")
	    				.append("  RT.DOUBLEVALUE10,")
	    				.append("  RT.DOUBLEVALUE11,")
	    				.append("  RT.DOUBLEVALUE12,")
	    				.append("  RT.DOUBLEVALUE13,")
	    				.append("  RT.DOUBLEVALUE14,")
	    				.append("  RT.DOUBLEVALUE15,")
	    				.append("  RT.DOUBLEVALUE16,")
	    				.append("  RT.DOUBLEVALUE17,")
	    				.append("  RT.DOUBLEVALUE18 ")
	    				.append(" from ROUTETRANSACTION RT")
	    				.append(" where RT.ROUTECONTROL_ID = ? ")
	    				.append(" and RT.APPROVALSTATUS = ?")
	    				.append(" and RT.PROCESSEDSTATUS = ?")
	    				.append(" and RT.ROUTETRANSACTIONTYPE_ID = ?").toString();
	        stmt = con.prepareStatement(sqlStatement);	        
	        int index = 1;
	        stmt.setLong(index++, (getSession().getCurrentLanguage()).getID());		//language-language_id
	        stmt.setLong(index++, routeControlID);									//routetransaction-routecontrol_id
	        stmt.setInt(index++, 1);												//routetransaction-approvalstatus
	        stmt.setInt(index++, 0);												//routetransaction-processedstatus
	        // The type is bound as a long; the int argument widens.
	        stmt.setLong(index++, routeTransactionType);							//routetransaction-routetransactiontype_id
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	        	index = 1;
	        	RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));	//routetransaction-routetransaction_id
	        	routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));		//routetransaction-customer_link_id
	        	// The customer number is read as int and then stored, so a number beyond the int
	        	// range would not be read intact.
	        	routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));		//customer-customernumber
	        	routeTransaction.getCustomerLink().setName(rs.getString(index++));				 //customer-name
	        	routeTransaction.setStop(new Stop());
	        	routeTransaction.getStop().setStopNumber(rs.getInt(index++));					//stop-stopnumber
	        	// The type object is built from the argument, not from a column, since every row
	        	// has that type.
	        	routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));	//routetransactiontype-routetransactiontype_id
	        	routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));			//routetransactiontype-description
	        	routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));			//routetransactiontype-factorydescription
	        	routeTransaction.setDateValue1(rs.getDate(index++));		//routetransaction-datevalue1
	        	routeTransaction.setNumberValue1(rs.getLong(index++));		//routetransaction-numbervalue1
	        	routeTransaction.setNumberValue2(rs.getLong(index++));		//routetransaction-numbervalue2
	        	routeTransaction.setNumberValue4(rs.getLong(index++));		//routetransaction-numbervalue4
	        	routeTransaction.setNumberValue7(rs.getLong(index++));		//routetransaction-numbervalue7
	        	routeTransaction.setDoubleValue1(rs.getDouble(index++));	//routetransaction-doublevalue1
	        	routeTransaction.setDoubleValue2(rs.getDouble(index++));	//routetransaction-doublevalue2
	        	routeTransaction.setDoubleValue3(rs.getDouble(index++));	//routetransaction-doublevalue3
	        	routeTransaction.setDoubleValue4(rs.getDouble(index++));	//routetransaction-doublevalue4
	        	routeTransaction.setDoubleValue5(rs.getDouble(index++));	//routetransaction-doublevalue5
	        	routeTransaction.setDoubleValue6(rs.getDouble(index++));	//routetransaction-doublevalue6
	        	routeTransaction.setDoubleValue7(rs.getDouble(index++));	//routetransaction-doublevalue7
	        	routeTransaction.setDoubleValue8(rs.getDouble(index++));	//routetransaction-doublevalue8
	        	routeTransaction.setDoubleValue9(rs.getDouble(index++));	//routetransaction-doublevalue9
	        	routeTransaction.setDoubleValue10(rs.getDouble(index++));	//routetransaction-doublevalue10
	        	routeTransaction.setDoubleValue11(rs.getDouble(index++));	//routetransaction-doublevalue11
	        	routeTransaction.setDoubleValue12(rs.getDouble(index++));	//routetransaction-doublevalue12
	        	routeTransaction.setDoubleValue13(rs.getDouble(index++));	//routetransaction-doublevalue13
	        	routeTransaction.setDoubleValue14(rs.getDouble(index++));	//routetransaction-doublevalue14
	        	routeTransaction.setDoubleValue15(rs.getDouble(index++));	//routetransaction-doublevalue15
	        	routeTransaction.setDoubleValue16(rs.getDouble(index++));	//routetransaction-doublevalue16
	        	routeTransaction.setDoubleValue17(rs.getDouble(index++));	//routetransaction-doublevalue17
	        	routeTransaction.setDoubleValue18(rs.getDouble(index++));	//routetransaction-doublevalue18
	        	routeContractAddProductTrans.add(routeTransaction);
	        }	        
	      }
	      catch (SQLException se) {
	    	  ExceptionHandlerServer.handle(se);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }		
	    // Returns whatever was collected; only SQLException is caught here.
	    return routeContractAddProductTrans;		
	}
	
	@Override
	public int getAllApprovedContractTrans(long routeControlID)
			throws ServerArchipelException {
		// Counts approved, unprocessed transactions of the contract types on one route control.
		ResultSet rs = null;	    	
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    int numberOfTrans = 0; 
	    try
	      {
	    	String sqlStatement = new StringBuilder(
	    			" select count(1) from ROUTETRANSACTION RT")
	    				.append(" where RT.ROUTECONTROL_ID = ? ")
	    				.append(" and RT.APPROVALSTATUS = ?")
	    				.append(" and RT.PROCESSEDSTATUS = ?")
	    				.append(" and RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)").toString();
	        stmt = con.prepareStatement(sqlStatement);	        
	        int index = 1;
	        stmt.setLong(index++, routeControlID);									//routetransaction-routecontrol_id
	        stmt.setInt(index++, 1);												//routetransaction-approvalstatus
	        stmt.setInt(index++, 0);												//routetransaction-processedstatus
	        // Six types are counted: 500, 501, 504, 505, 506 and 507.
	        stmt.setLong(index++, 500L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 501L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 504L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 505L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 506L);											//routetransaction-routetransactiontype_id
	        stmt.setLong(index++, 507L);											//routetransaction-routetransactiontype_id
	        rs = stmt.executeQuery();
	        if (rs.next()) {
	        	numberOfTrans = rs.getInt(1);
	        }	        
	      }
	      catch (SQLException se) {
	    	  ExceptionHandlerServer.handle(se);
	      }
	      finally {
	        DbUtils.close(rs, stmt);
	      }		
	    // Stays 0 when the query fails into the handler.
	    return numberOfTrans;		
	}
	
	@Override
	public void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID)
			throws ServerArchipelException {
		// Marks one transaction as processed status 2 and, when a positive product list id is
		// given, also writes it to PLPC_ID.
		Connection conn = Transaction.getConnection();   
		PreparedStatement stmt = null;    
		ResultSet rs = null;   
		long sysUserID = getSession().getSysUserProfile().getID();   
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());   
		try   {   
			// With plpcID 0 the statement has six parameters; with plpcID 42, for example, PLPC_ID
			// is bound fourth and there are seven. The binding below uses the same test.
			String sqlStatement = new StringBuilder(" update ROUTETRANSACTION RT  set RT.PROCESSEDSTATUS     = ?,")   
					.append(" \t\t RT.PROCESSEDBYUSER_ID = ?,")   
					.append(" \t\t RT.PROCESSEDTIMESTAMP = ?,")
					.append(plpcID > 0 ? " \t\t RT.PLPC_ID  = ?," : "")
					.append(" \t\t RT.SYSTEMUSER_ID      = ?,")  
					.append(" \t\t RT.TIMESTAMP          = ?")   
					.append(" where RT.ROUTETRANSACTION_ID = ? ").toString();
			stmt = conn.prepareStatement(sqlStatement);   
			int index = 1;   
			// Status 2, processor, time, optional list id, last writer, time, key.
			stmt.setInt(index++, 2);    
			stmt.setLong(index++, sysUserID);   //routetransaction-processedByUser_id   
			stmt.setTimestamp(index++, timestamp); //routetransaction-processedTimeStamp    
			if (plpcID > 0)
				stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sysUserID);	//routetransaction-systemuser_id
			stmt.setTimestamp(index++, timestamp);	//routetransaction-timestamp
			stmt.setLong(index++, routeTransID);	//routetransaction-routetransaction_id
			stmt.executeUpdate();
		}   
		catch (SQLException sqle) { 
			ExceptionHandlerServer.handle(sqle);
		}   
		finally   { 
			DbUtils.close(rs, stmt);
		}        
	}
	
	@Override
	public void updateRouteContractTransactionStatusAsError(long routeTransID, String msgError)
			throws ServerArchipelException {
		// Marks one transaction as processed status 3 and stores the error text, stamping
		// processor and last writer with the session user.
		Connection conn = Transaction.getConnection();   
		PreparedStatement stmt = null;    
		long sysUserID = getSession().getSysUserProfile().getID();   
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());   
		try   { 
			String sqlStatement = " update ROUTETRANSACTION RT  set RT.PROCESSEDSTATUS     = ?,  " + 
					"\t\tRT.PROCESSERRORMESSAGE = ?,  " + 
					"\t\tRT.PROCESSEDBYUSER_ID  = ?,  " + 
					"\t\tRT.PROCESSEDTIMESTAMP  = ?,  " + 
					"\t\tRT.SYSTEMUSER_ID       = ?,  " + 
					"\t\tRT.TIMESTAMP           = ? " + 
					" where RT.ROUTETRANSACTION_ID = ? "; 
			stmt = conn.prepareStatement(sqlStatement);  
			int index = 1;   
			// The message at position 2 may be null; it is then written as SQL NULL.
			stmt.setInt(index++, 3);      
			stmt.setString(index++, msgError);	//routetransaction-processerrormessage;  
			stmt.setLong(index++, sysUserID);   //routetransaction-processedByUser_id  
			stmt.setTimestamp(index++, timestamp); //routetransaction-processedTimeStamp    
			stmt.setLong(index++, sysUserID);	//routetransaction-systemuser_id
			stmt.setTimestamp(index++, timestamp);	//routetransaction-timestamp
			stmt.setLong(index++, routeTransID);	//routetransaction-routetransaction_id
			stmt.executeUpdate();
		}   
		catch (SQLException sqle) {  
			ExceptionHandlerServer.handle(sqle);
		}   
		finally   {  
			// No result set exists here, so null is passed for it.
			DbUtils.close(null, stmt);
		}	
	}

    @Override
    public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID,
                                                                                        int routeTransactionType) throws ServerArchipelException {

        // Returns approved, unprocessed transactions of one type with customer, stop number and
        // delivery point, type descriptions, DATEVALUE1, a set of number values and STRINGVALUE1.
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractAddOrModifyProductTrans = new ArrayList<RouteTransaction>();

        try {
            String sqlStatement = new StringBuilder(" select RT.ROUTETRANSACTION_ID, ").
                    append(" RT.CUSTOMER_LINK_ID, (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,").
                    append(" (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),").append(" (select S.DELIVERYPOINT_ID from STOP S where S.STOP_ID = RT.STOP_ID),").
                    append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?"))).append(",").
                    append(" (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID),").
                    append(" ").append(" RT.DATEVALUE1,").
                    append(" ").append(" RT.NUMBERVALUE1,").
                    append("  RT.NUMBERVALUE2,").
                    append("  RT.NUMBERVALUE3,").
                    append("  RT.NUMBERVALUE4,").
                    append("  RT.NUMBERVALUE5,").
                    append("  RT.NUMBERVALUE6,").
                    append("  RT.NUMBERVALUE8,").
                    append("  RT.NUMBERVALUE9,").
                    append("  RT.NUMBERVALUE11,").
                    append("  RT.NUMBERVALUE13,").
                    append("  RT.NUMBERVALUE14,").
                    append("  RT.NUMBERVALUE15,").
                    append("  RT.NUMBERVALUE16,").
                    append("  RT.STRINGVALUE1 ").
                    append(" from ROUTETRANSACTION RT").
                    append(" where RT.ROUTECONTROL_ID = ? ").
                    append(" and RT.APPROVALSTATUS = ?").
                    append(" and RT.PROCESSEDSTATUS = ?").
                    append(" and RT.ROUTETRANSACTIONTYPE_ID = ?").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // As in the product billing query, the description sub-select's language comes first,
            // followed by route control, approval 1, processed 0 and type.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                // A DeliveryPoint is always attached; when the stop has none, getLong gives 0 and
                // the object holds id 0.
                routeTransaction.getStop().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                //Transaction type
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));

                routeTransaction.setDateValue1(rs.getDate(index++));
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));

                routeTransaction.setNumberValue5(rs.getLong(index++));
                routeTransaction.setNumberValue6(rs.getLong(index++));
                // NUMBERVALUE7, 10 and 12 are not selected, so they stay unset on these objects.
                routeTransaction.setNumberValue8(rs.getLong(index++));
                routeTransaction.setNumberValue9(rs.getLong(index++));
                routeTransaction.setNumberValue11(rs.getLong(index++));
                routeTransaction.setNumberValue13(rs.getLong(index++));
                routeTransaction.setNumberValue14(rs.getLong(index++));
                routeTransaction.setNumberValue15(rs.getLong(index++));
                routeTransaction.setNumberValue16(rs.getLong(index++));
                routeTransaction.setStringValue1(rs.getString(index++));

                routeContractAddOrModifyProductTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractAddOrModifyProductTrans;
    }

    @Override
    public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling(long routeControlID,
                                                                                          int routeTransactionType) throws ServerArchipelException {
        // Same shape as the delivery billing query but limited to NUMBERVALUE1 to 4.
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractQuitTrans = new ArrayList<RouteTransaction>();
        try {
            String sqlStatement = new StringBuilder(" select RT.ROUTETRANSACTION_ID, ").
                    append(" RT.CUSTOMER_LINK_ID, (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,").
                    append(" (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),").
                    append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?"))).append(",").
                    append(" (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID),").
                    append(" ").append(" RT.DATEVALUE1,").
                    append(" ").append(" RT.NUMBERVALUE1,").
                    append("  RT.NUMBERVALUE2,").
                    append("  RT.NUMBERVALUE3,").
                    append("  RT.NUMBERVALUE4 ").
                    append(" from ROUTETRANSACTION RT").
                    append(" where RT.ROUTECONTROL_ID = ? ").
                    append(" and RT.APPROVALSTATUS = ?").
                    append(" and RT.PROCESSEDSTATUS = ?").
                    append(" and RT.ROUTETRANSACTIONTYPE_ID = ?").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Language first, for the description sub-select, then route control, approval 1,
            // processed 0 and type.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                //Transaction type
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));

                routeTransaction.setDateValue1(rs.getDate(index++));
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                routeContractQuitTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Only SQLException is caught; the list returned may be partly filled.
        return routeContractQuitTrans;
    }


    @Override
    public boolean existOpenTransactionsForContract(List<Long> routeControlIDList) throws ServerArchipelException {
        // Tells whether any transaction of category 4 with approval status 0 exists on any of the
        // given route controls.
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        boolean existOpenTransForContract = false;

        try {
            // Category 4 and approval 0 are written into the text. The route control IN condition
            // is built as text by ABSUtil.prepareConditionsForSqlInSplitted from the id list, so
            // the statement has no placeholders.
            String sqlStatement = new StringBuilder(" select count(1) \n").
                    append("  from ROUTETRANSACTION RT\n").
                    append(" where RT.ROUTETRANSACTIONTYPE_ID in\n").
                    append("       (select RTT.ROUTETRANSACTIONTYPE_ID\n").
                    append("          from ROUTETRANSACTIONTYPE RTT\n").
                    append("         where RTT.ROUTETRANSACTIONCATEGORY_ID =").append(" ").append(4).append(" )\n").
                    append("   and RT.APPROVALSTATUS =").
                    append(" ").append(0).
                    append("    and  ").append(ABSUtil.prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size())).toString();

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Any count of one or more means true.
                existOpenTransForContract = rs.getInt(1) >= 1;
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existOpenTransForContract;
    }

    @Override
    public void approveRejectContractAdjustments(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
        // Sets the same approval status on all given transactions with one update and an IN list
        // of placeholders.
        PreparedStatement stmt = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = new StringBuilder("update ROUTETRANSACTION RT set ").
                    append("\tRT.APPROVALSTATUS = ?, ").
                    append("\tRT.APPROVEDBYSYSTEMUSER_ID = ?, ").
                    append(" RT.SYSTEMUSER_ID = ?, ").
                    append(" RT.APPROVALTIMESTAMP = ?, ").
                    append(" RT.TIMESTAMP = ? ").
                    append("\twhere RT.ROUTETRANSACTION_ID in (").
                    append(getParams(routeTransactions.size())).append(")").toString();
            stmt = con.prepareStatement(sqlStatement);

            // Approval status 1 records the session user as approver and the current time as
            // approval time. Any other status clears both to NULL and only stamps the last writer
            // and row timestamp.
            if (approvalStatus == 1) {
                stmt.setInt(1, 1);
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setLong(3, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            } else {
                stmt.setInt(1, approvalStatus);
                stmt.setNull(2, Types.NUMERIC);
                stmt.setLong(3, getSession().getSysUserProfile().getID());
                stmt.setNull(4, Types.TIMESTAMP);
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            }

            // the transaction ids follow the five fixed parameters
            for (int i = 0; i < routeTransactions.size(); i++) {
                // For three transactions, for example, their ids go to positions 6, 7 and 8, after
                // the five fixed values.
                stmt.setLong(i + 6, routeTransactions.get(i).getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public boolean isTransactionAlreadyUploaded(TransactionDTO transactionDTO) throws ServerArchipelException {
        // Tells whether a row with the same route control, device transaction id and device
        // creation time already exists.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select *\n"
                    + "  from ROUTETRANSACTION RT\n"
                    + " where RT.ROUTECONTROL_ID = ?\n"
                    + "   and RT.DEVICETRANSACTION_ID = ? "
                    + "  and RT.PDACREATIONTIMESTAMP = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, transactionDTO.getRouteID());
            stmt.setLong(index++, transactionDTO.getTransactionDtoID());
            // The DTO's numeric creation time is converted by ABSUtil.fromLongToTimestamp so it
            // compares with PDACREATIONTIMESTAMP as a timestamp.
            stmt.setTimestamp(index++, ABSUtil.fromLongToTimestamp(transactionDTO.getCreationTimestamp()));
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // False is also returned after a failure once the handler has returned, the same value as
        // "not uploaded".
        return false;
    }

    @Override
    public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int raTransactionType) throws ServerArchipelException {
        // Tells whether a row with processed status 2 exists for the same route control, stop or
        // customer link, device transaction id and the given type.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n"
                    + "  from ROUTETRANSACTION RT\n"
                    + " where RT.ROUTECONTROL_ID = ?\n"
                    + ((routeTransaction.getStop() != null) ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? \n")
                    + "   and RT.DEVICETRANSACTION_ID = ?\n"
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? \n"
                    + "   and RT.PROCESSEDSTATUS = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeTransaction.getRouteControl().getID());
            stmt.setLong(index++, (routeTransaction.getStop() != null) ? routeTransaction.getStop().getID() : routeTransaction.getCustomerLink().getID());
            stmt.setLong(index++, routeTransaction.getDeviceTransaction_ID());
            stmt.setLong(index++, raTransactionType);
            // Processed status 2 is fixed.
            stmt.setLong(index++, 2L);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
        // Counts type 804 rows on a route control whose NUMBERVALUE2 is 0, the same condition the
        // returns overview counts as EXPECTEDQTY.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            String sqlStatement = "select count(1) "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            // Type 804 and NUMBERVALUE2 0 are the two fixed values.
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, 0L);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
        // Counts type 804 rows with NUMBERVALUE2 0 and NUMBERVALUE3 above 0, matching the
        // RETUNEDEXPECTEDQTY condition in getItemsReturned.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            String sqlStatement = "select count(1) "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? "
                    + "   and RT.NUMBERVALUE3 > ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, 0L);
            stmt.setLong(index++, 0L);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException {
        // Groups type 804 rows with NUMBERVALUE2 0 and NUMBERVALUE3 0 by product group of the
        // inventory's product, ordered by group code.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTONumber> result = new ArrayList<DTONumber>();
        try {
            String sqlStatement = "select PG.PRODUCTGROUP_ID, "
                    + "       PG.CODE, "
                    + "       count(1) "
                    + "  from ROUTETRANSACTION RT "
                    + "  join WEARERINVENTORY WI "
                    + "    on WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID "
                    + "  join PRODUCT P "
                    + "    on P.PRODUCT_ID = WI.PRODUCT_ID "
                    + "  join PRODUCTGROUP PG "
                    + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
                    + " where RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? "
                    + "   and RT.NUMBERVALUE3 = ? "
                    + " group by PG.PRODUCTGROUP_ID, PG.CODE "
                    + " order by PG.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, 0L);
            stmt.setLong(index++, 0L);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Each DTO carries the product group id, its code as name, and the row count.
                DTONumber dto = new DTONumber(rs.getLong(1));
                dto.setName(rs.getString(2));
                dto.setNumber(rs.getInt(3));
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturn(long uniqueItemId)
            throws ServerArchipelException {
        // Looks up the type 804 row of one unique item (NUMBERVALUE1) across all route controls.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select RT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.ROUTECONTROL_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE1 = ? "
                    + " order by RT.NUMBERVALUE3 ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, uniqueItemId);
            rs = stmt.executeQuery();

            // Ordering by NUMBERVALUE3 ascending means the row with the lowest value is taken when
            // several exist.
            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setRouteControlId(rs.getLong(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    @Override
    public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForRouteControl(long uniqueItemId, long routeControlId) throws ServerArchipelException {
        // Same lookup as above but limited to one route control, returning NUMBERVALUE2 and 3
        // instead of the route control.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select RT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE2, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE1 = ? "
                    + "\t\tand RT.ROUTECONTROL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, uniqueItemId);
            stmt.setLong(index++, routeControlId);
            rs = stmt.executeQuery();

            // Without ORDER BY, the first of several matches is up to the database.
            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setNumberValue2(rs.getInt(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    @Override
    public DTORouteTransactionInfoRouteReturns getFirstUniqueItemIdForRoute(String idCode, long routeControlId)
            throws ServerArchipelException {
        // Finds the type 804 row on a route control for a unique item identified by primary id and
        // the session's business unit.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID, "
                    + "       RT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE2, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from UNIQUEITEM UI "
                    + "  join ROUTETRANSACTION RT "
                    + "    on RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID "
                    + " where UI.PRIMARYID = ? "
                    + "   and UI.BUSINESSUNIT_ID = ? "
                    + "   and RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + " order by RT.NUMBERVALUE3, UI.IDCODESEQUENCENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, idCode);
            // The business unit is taken from the session, not passed in.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, routeControlId);
            stmt.setLong(index++, 804L);
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setUniqueItemId(rs.getLong(index++));
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setNumberValue2(rs.getInt(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    @Override
    public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForPrimaryID(String idCode)
            throws ServerArchipelException {
        // Same primary-id lookup as above but across all route controls, returning the route
        // control of the first row by NUMBERVALUE3.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID, "
                    + "\t\t\t\tRT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.ROUTECONTROL_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from UNIQUEITEM UI "
                    + "  join ROUTETRANSACTION RT "
                    + "    on RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID "
                    + " where UI.PRIMARYID = ? "
                    + "   and UI.BUSINESSUNIT_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + " order by RT.NUMBERVALUE3 ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, idCode);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, 804L);
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setUniqueItemId(rs.getLong(index++));
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setRouteControlId(rs.getLong(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    @Override
    public void updateRouteTransactionForRouteReturns(long routeTransactionId, int numberValue3)
            throws ServerArchipelException {
        // Writes a new NUMBERVALUE3 on one returns row and marks it processed status 2. A
        // non-positive id does nothing.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (routeTransactionId > 0) {
            long sysUserID = getSession().getSysUserProfile().getID();
            // One timestamp is used for both the processed time and the row timestamp.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            try {
                String sqlStatement = "update ROUTETRANSACTION RT "
                        + "   set RT.NUMBERVALUE3       = ?, "
                        + "       RT.PROCESSEDSTATUS    = ?, "
                        + "       RT.PROCESSEDBYUSER_ID = ?, "
                        + "       RT.PROCESSEDTIMESTAMP = ?, "
                        + "       RT.SYSTEMUSER_ID      = ?, "
                        + "       RT.TIMESTAMP          = ? "
                        + " where RT.ROUTETRANSACTION_ID = ?";
                stmt = conn.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setInt(index++, numberValue3);
                stmt.setInt(index++, 2);
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, routeTransactionId);

                stmt.executeUpdate();

            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    @Override
    public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID,
                                                             boolean showRouteCodeColumn)
            throws ServerArchipelException {
        // Aggregates type 804 rows of a route control per stop, customer, wearer and inventory
        // item, giving expected, returned, ragged and to-stock counts.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOItemDetailsRouteReturns> routeTransactions = new ArrayList<DTOItemDetailsRouteReturns>();
        try {
            String sqlStatement = new StringBuilder("select WI.WEARERINVENTORY_ID, ").
                    append("       (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID) STOP_NUMBER, ").
                    append((showRouteCodeColumn ? "       GETROUTESTOPCODE((select S.ROUTESTOP_ID " +
                            "                           from STOP S " +
                            "                          where S.STOP_ID = RT.STOP_ID)), " : "")).
                    append("       C.CUSTOMERNUMBER, ").
                    append("       C.NAME, ").
                    append("       W.WEARERNUMBER, ").
                    append("       W.FULLNAME, ").
                    append("       (select L.BANK ").
                    append("          from LOCKER L ").
                    append("          join WEAREREMPLOYMENT WE ").
                    append("            on WE.LOCKER_ID = L.LOCKER_ID ").
                    append("         where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), ").
                    append("       (select L.LOCKER ").
                    append("          from LOCKER L ").
                    append("          join WEAREREMPLOYMENT WE ").
                    append("            on WE.LOCKER_ID = L.LOCKER_ID ").
                    append("         where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), ").
                    append("       (select P.CODE from PRODUCT P where P.PRODUCT_ID = WI.PRODUCT_ID) PRODUCT, ").
                    append(getCFsDescriptionSubSelect("WI.PRODUCT_ID", "PRODUCT")).
                    append(", ").
                    append("       (select SD.CODE ").
                    append("          from SIZEDEFINITION SD ").
                    append("         where SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID), ").
                    append(getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION")).
                    append(", ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE2 = 0 then ").
                    append("                1 ").
                    append("             end) EXPECTEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 > 0 and RT.NUMBERVALUE2 = 0 then ").
                    append("                1 ").
                    append("             end) RETUNEDEXPECTEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 > 0 and RT.NUMBERVALUE2 = 1 then ").
                    append("                1 ").
                    append("             end) RETUNEDUNEXPECTEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 = 1 then ").
                    append("                1 ").
                    append("             end) RAGGEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 = 2 then ").
                    append("                1 ").
                    append("             end) TOSTOCKQTY ").
                    append("  from ROUTETRANSACTION RT ").
                    append("  join WEARER W ").
                    append("    on RT.WEARER_ID = W.WEARER_ID ").
                    append("  join CUSTOMER C ").
                    append("    on W.CUSTOMER_ID = C.CUSTOMER_ID ").
                    append("  join WEARERINVENTORY WI ").
                    append("    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID ").
                    append(" where RT.ROUTETRANSACTIONTYPE_ID = ? ").
                    append("   and RT.ROUTECONTROL_ID = ? ").
                    append(" group by RT.STOP_ID, ").
                    append("          C.CUSTOMERNUMBER, ").
                    append("          C.NAME, ").
                    append("          W.WEARERNUMBER, ").
                    append("          W.FULLNAME, ").
                    append("          WI.WEARERINVENTORY_ID, ").
                    append("          WI.WEAREREMPLOYMENT_ID, ").
                    append("          WI.PRODUCT_ID, ").
                    append("          WI.SIZEDEFINITION_ID ").
                    append(" order by STOP_NUMBER, C.CUSTOMERNUMBER, W.WEARERNUMBER, PRODUCT ").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // the two description sub-selects each take the language as their parameter
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // After the two language values come type 804 and the route control, in WHERE order.
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOItemDetailsRouteReturns dto = new DTOItemDetailsRouteReturns();
                dto.setID(rs.getLong(index++));
                dto.setStopNumber(rs.getString(index++));
                // The extra column is read only when it was selected, keeping the remaining reads
                // aligned.
                if (showRouteCodeColumn) {
                    dto.setRouteStopCode(rs.getString(index++));
                }
                dto.setCustomerNumber(rs.getString(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setWearerNumber(rs.getString(index++));
                dto.setWearerName(rs.getString(index++));
                dto.setBank(rs.getString(index++));
                dto.setLocker(rs.getString(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                // The five counts are the last five columns, in the order of their aliases.
                dto.setExpectedQty(rs.getInt(index++));
                dto.setReturnedExpectedQty(rs.getInt(index++));
                dto.setReturnedUnexpectedQty(rs.getInt(index++));
                dto.setRaggedQty(rs.getInt(index++));
                dto.setToStockQty(rs.getInt(index++));
                routeTransactions.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeTransactions;
    }

    @Override
    public List<Long> getUniqueItemsForStatusUpdate(long routeControlID) throws ServerArchipelException {
        // Returns unique item ids on type 804 rows of a route control whose NUMBERVALUE2 and
        // NUMBERVALUE3 are both 0 and whose item status matches the id AppServer resolves for the
        // given keys.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> uniqueItems = new ArrayList<Long>();
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID "
                    + "  from ROUTETRANSACTION RT "
                    + "  join UNIQUEITEM UI "
                    + "    on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 "
                    + " where RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.ROUTECONTROL_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? "
                    + "   and RT.NUMBERVALUE3 = ? "
                    + "   and UI.STATUS_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, 0);
            stmt.setLong(index++, 0);
            // The status id is resolved at call time from the "UI" category and key "70" for the
            // session's locale.
            stmt.setLong(index++, AppServer.getInstance().getStatusID("UI", "70", getSession().getLocale()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                uniqueItems.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }
}
