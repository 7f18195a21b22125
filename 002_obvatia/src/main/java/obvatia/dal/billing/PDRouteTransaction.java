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

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction{
	private final BlobPDHelper blobHelper;
	private static final String STOREBLOB = "update ROUTETRANSACTION set SIGNATUREIMAGE = ? where ROUTETRANSACTION_ID = ?  ";
	private static final String LOADBLOB = "select SIGNATUREIMAGE from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? ";
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private IPDContractProduct pdContractProduct;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	

   /**
    * Constructor
    *
    **/
   public PDRouteTransaction() {
      super();

      // The SQL texts are set once per instance here, so the base-class create, store, remove,
      // load and lock operations all use this table's statements.
      this.CREATE = getSQLInsert();
      this.STORE = getSQLUpdate();
      this.REMOVE = getSQLDelete();
      this.LOAD = getSQLSelectOneRecord();
      this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
      // The signature image is stored and loaded through its own update and select keyed by
      // ROUTETRANSACTION_ID, separate from the main statements.
      this.blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
   }


   /**
    * Returns every route transaction that matches the criteria, or all of them when the criteria
    * produce no WHERE text.
    */
   @Override
   public ArrayList<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
      final Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String sqlStatement = getSQLSelectAll();
         String sqlWhere = getSQLWhere(sc);

         if (sqlWhere != null) {
            // The select-all statement must already contain a WHERE clause, because the criteria
            // are appended with AND.
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
         } // if

         stmt = con.prepareStatement(sqlStatement);

         // do the binding of the variables
         if (sqlWhere != null) {
            // Parameters are bound only when a WHERE text was produced. Otherwise the statement
            // has no placeholders to fill.
            doBindVariables(stmt, sc);
         }; // if

         rs = stmt.executeQuery();

         return getLinesFromRS(rs);

      }
      catch (Exception e) {
         // If handle returns instead of throwing, execution falls through to the return of null
         // below.
         ExceptionHandlerServer.handle(e);
      }
      finally {
         try {
            // Closes the result set and statement but not the connection, which belongs to the
            // surrounding Transaction.
            DbUtils.close(rs, stmt);
         }
         catch (java.lang.Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }

      // Reached only after a handled exception, so callers can receive null instead of an empty
      // list.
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
      // The fetch size is only a capacity hint. If the driver reports 0, the list still grows as
      // rows are added.
      ArrayList<RouteTransaction> routeTransactions = new ArrayList<RouteTransaction>(rs.getFetchSize());

      while (rs.next()) {
         // Column 1 is the primary key. Every getter below advances index by one, so the
         // select-all column order must match this sequence exactly.
         long id = rs.getLong(1);
         int index = 2;

         RouteTransaction routetransaction = new RouteTransaction(id);

         routetransaction.setDeviceTransaction_ID(rs.getLong(index++));
         long routeControlId = rs.getLong(index++);
         // getLong returns 0 for SQL NULL, so wasNull is what tells an absent reference from a
         // real ID of 0. It must be checked right after the getLong it refers to, before any other
         // column is read.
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
         routetransaction.setDateValue1(rs.getDate(index++));
         routetransaction.setDateValue2(rs.getDate(index++));
         routetransaction.setDateValue3(rs.getDate(index++));

         // DateValue4 and DateValue5 are read with getTime, so only the time-of-day part is kept,
         // while DateValue1 to 3 keep only the date part.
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

         // These number columns are not checked with wasNull, so a NULL in the database reaches
         // the object as 0.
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

         // As with the number columns, a NULL double is read as 0.0 with no null check.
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

         // A NULL approval status reads as 0, and a NULL user ID also reads as 0.
         routetransaction.setApprovalStatus(rs.getInt(index++));
         routetransaction.setCreationSystemUserID(rs.getLong(index++));
         routetransaction.setApprovedBySystemUserID(rs.getLong(index++));

         routetransaction.setImportedTimestamp(rs.getTimestamp(index++));
         // PdaCreationTimestamp holds the time on the device, while ImportedTimestamp and
         // ApprovalTimestamp are server-side columns read in the same block.
         routetransaction.setPdaCreationTimestamp(rs.getTimestamp(index++)); //original time on device when the trx is created
         routetransaction.setApprovalTimestamp(rs.getTimestamp(index++));

         long mobileDeviceId = rs.getLong(index++);
         if (rs.wasNull()) {
            routetransaction.setMobileDevice(null);
         }
         else {
            routetransaction.setMobileDevice(new MobileDevice(mobileDeviceId));
         };
         // The master reference is created as a bare RouteTransaction holding only its ID. Nothing
         // here loads the master row.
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

         // The signature image is read inline here, so the select-all query must return it at this
         // position. The helper built in the constructor reads and writes the same column
         // separately by ID.
         routetransaction.setSignatureImage(rs.getBytes(index++));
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

         // The last two columns carry the audit user and timestamp, which are read after all
         // business fields.
         routetransaction.setSystemUserID(rs.getLong(index++));
         routetransaction.setTimestamp(rs.getTimestamp(index++));

         routeTransactions.add(routetransaction);
      } // while (rs.next())

      return routeTransactions;
   } // getLinesFromRS(...)


   @Override
   
   /**
    * Get collection of the Route Order Transactions available for processing.
    */
   public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc) throws ServerArchipelException {
      // The connection comes from the current Transaction and is not closed here.
      final Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String sqlStatement = getSQLSelectAll();
         // The type filter is joined with AND, so the base select must already end in a WHERE
         // clause. The outer parentheses keep the OR from escaping into the criteria appended
         // below.
         sqlStatement = sqlStatement.concat(" and ((RT.ROUTETRANSACTIONTYPE_ID between ? and ?) \n" +
					                         "       or (RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?))) \n");
         // The criteria clause goes after the type filter, so its placeholders come after the five
         // fixed ones.
         String sqlWhere = getSQLWhere(sc);

         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
         } // if

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;
         // The five fixed parameters must be bound first and in this order, because the type
         // filter is appended to the SQL before the optional WHERE text. After these five calls
         // idx is 6, so the selection-criteria parameters start at position 6.
         stmt.setInt(idx++, 300);
         stmt.setInt(idx++, 311);
         stmt.setInt(idx++, 805);
         stmt.setInt(idx++, 807);
         stmt.setInt(idx++, 752);

         // do the binding of the variables
         if (sqlWhere != null) {
            // This overload takes the starting index so the criteria values follow the fixed type
            // parameters. Calling the one-argument form would start binding at 1 and overwrite the
            // type bounds.
            doBindVariables(idx, stmt, sc);
         }; // if

         rs = stmt.executeQuery();

         // The rows are mapped by the same reader as getCollection, so both rely on the same
         // select-all column order.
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

      // As in getCollection, null is returned only when the exception handler does not throw.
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

      int index = 1;
      RouteTransaction routetransaction = transaction;

      ResultSet rs = null;

      try {
         // get the id for this row and set it as 1st In parameter to the statement
         stmt.setLong(1, routetransaction.getID());

         // Exactly one row is expected. Any rows after the first are ignored.
         rs = stmt.executeQuery();

         // No row for the ID is reported as a NO_DATA_FOUND SQLException, not as a null result.
         if (!rs.next()) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         };

         // Column 1 is the ID already held by the transaction, so reading starts at column 2. The
         // order below must match the LOAD select column for column. It reads no signature image
         // column, unlike getLinesFromRS, so the two selects have different column lists.
         index = 2;

         routetransaction.setDeviceTransaction_ID(rs.getLong(index++));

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

         // No signature column is read between the old product list and the processed-by user. The
         // LOAD query must therefore list PROCESSEDBYSYSTEMUSER_ID straight after the old product
         // list column, or every later field shifts by one.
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

         routetransaction.setSystemUserID(rs.getLong(index++));
         routetransaction.setTimestamp(rs.getTimestamp(index++));

      }
      finally {

         // Only the result set is closed here. The statement belongs to the caller that prepared
         // it.
         DbUtils.close(rs);
      }
   }
}
