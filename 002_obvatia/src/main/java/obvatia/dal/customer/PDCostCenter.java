/*
 * Persists cost centers in the COSTCENTER table over JDBC, using the connection from Transaction,
 * and keeps a matching COSTCENTER_LINK row in step: create inserts a link row carrying the new id,
 * and store updates it. The constructor passes insert, update and delete SQL to the base class.
 * The hooks named before create and store persist the invoice address first, and the after hooks
 * rewrite flex fields when the FLEXFIELDS module is present. Reads rebuild CostCenter objects
 * column by column, turning NULL foreign keys into null references and Y/N columns into booleans.
 * Further queries serve overviews across related customers, web-user filtering, history lookups
 * and bulk updates, and many route exceptions to ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access object for CostCenter rows. The statement passed to create and store is expected to
 * come from the SQL strings given to the super constructor, since their parameter positions are
 * bound by hand below.
 */
@Repository
public class PDCostCenter extends PDPOChild<CostCenter> implements IPDCostCenter {
   /**
    * Reads and removes the dialog flex fields stored for a cost center; it is used only when
    * hasFlexFields() reports the module as present.
    */
   private IPDDialogFlexFields pdDialogFlexFields;

   /**
    * The insert names 17 columns, and both create overloads bind positions 1 to 17 in exactly that
    * order. The update has 16 set columns followed by the id in the where clause, which is the
    * index order store walks through.
    */
   public PDCostCenter() {
      super(new StringBuilder().append("insert into COSTCENTER (costcenter_id, code, description,").append(" customer_id, systemuser_id, timestamp ").append("\t, invoiceaddress_id, contactperson_id, ")
            .append("benchmarkcategory_id, budgetRelevant " + " , exportedi, requisitionnumber, accountingstring, eannumber, ponumber, specificSpecialCharge, costcentergroup_id ").append(") values (").append(getParams(17))
            .append(")").toString(),
            "update COSTCENTER set code = ?, description = ?, customer_id = ?, systemuser_id = ?, " + "\ttimestamp = ?, invoiceaddress_id = ?, contactperson_id = ?, " + "benchmarkcategory_id = ? " + " , budgetRelevant = ? " +
                  " , exportedi = ?, requisitionnumber = ?, accountingstring = ?, eannumber = ?, ponumber = ?, specificSpecialCharge = ?, costcentergroup_id = ?" + " where costcenter_id = ? ",
            "delete from COSTCENTER where costcenter_id = ?");
      // Column positions in LOAD are fixed: load reads the result set by index 2 to 17, so adding
      // or reordering columns here requires changing load as well.
      LOAD = "select costcenter_id, code, description, customer_id, systemuser_id, timestamp " + "\t, invoiceaddress_id, contactperson_id, benchmarkcategory_id, budgetRelevant " + " " +
            ", exportedi, requisitionnumber, accountingstring, eannumber, ponumber, specificSpecialCharge, costcentergroup_id" + " from COSTCENTER where costcenter_id = ? ";
   }

   /**
    * Makes sure the invoice address exists in the database before the cost center row references
    * it. An ID above 0 means it was already persisted and is stored again; otherwise it is
    * created, which is expected to give it the id that create or store then binds.
    */
   @Override
   protected void actionsBeforeCreate(CostCenter po) throws ServerArchipelException {


      CostCenter cc = po;
      if (cc.getInvoiceAddress() != null) {
         if (cc.getInvoiceAddress().getID() > 0) {
            genericStore(cc.getInvoiceAddress());
         } else {
            genericCreate(cc.getInvoiceAddress());
         }

      }


   }

   /**
    * Store uses the same preparation as create, so a new or changed invoice address is saved
    * before the update binds its id.
    */
   @Override
   protected void actionsBeforeStore(CostCenter po) throws ServerArchipelException {
      actionsBeforeCreate(po);
   }

   /**
    * Takes the customer id from the object itself, so obj.getCustomer() must not be null here.
    */
   @Override
   public void store(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
      store(stmt, obj.getCustomer().getID(), obj, sysUserID);
   }

   /**
    * Binds the update statement in column order and then refreshes the link row. The timestamp is
    * always the current time, not the object's own timestamp.
    */
   @Override
   public void store(PreparedStatement stmt, long customerID, CostCenter obj, long sysUserID) throws Exception {
      CostCenter cc = obj;
      int index = 1;
      stmt.setString(index++, cc.getCode());
      stmt.setString(index++, cc.getDescription());
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      // The three optional references become SQL NULL when absent; otherwise only their ids are
      // written.
      if (cc.getInvoiceAddress() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, cc.getInvoiceAddress().getID());
      }
      if (cc.getContactPerson() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, cc.getContactPerson().getID());
      }
      if (cc.getBenchmarkCategory() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, cc.getBenchmarkCategory().getID());
      }
      // Booleans are stored as the strings Y and N, which load and the list queries turn back into
      // booleans by comparing with Y.
      stmt.setString(index++, cc.isBudgetRelevant() ? "Y" : "N");
      stmt.setInt(index++, cc.getExportEdi());
      stmt.setString(index++, cc.getRequisitionNumber());
      stmt.setString(index++, cc.getAccountingString());
      stmt.setString(index++, cc.getEanNumber());
      stmt.setString(index++, cc.getPONumber());
      stmt.setString(index++, cc.isSpecificSpecialCharge() ? "Y" : "N");
      if (cc.getCostCenterGroup() == null) {
         stmt.setNull(index++, Types.NUMERIC);
      } else {
         stmt.setLong(index++, cc.getCostCenterGroup().getID());
      }
      //where costcenter_id = ?
      stmt.setLong(index++, obj.getID());
      // Zero affected rows means no COSTCENTER row has this id. That case is raised as
      // NO_DATA_FOUND so the caller does not treat a missing row as a successful save.
      int rows = stmt.executeUpdate();
      if (rows == 0) {
         throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      // The link row is updated on the same connection as the cost center, so both changes share
      // the current transaction. storeLink closes the statement it receives, and the finally block
      // closes it again on every path.
      PreparedStatement stmtLink = null;
      try {
         stmtLink = stmt.getConnection().prepareStatement(STORELINK);
         storeLink(stmtLink, cc, sysUserID);
      } finally {
         if (stmtLink != null) {
            stmtLink.close();
         }
      }

   }

   /**
    * Fills an existing CostCenter whose id is already set. Each reference column gets a new object
    * holding only its id, and genericLoadInfo then completes it. A missing row raises
    * NO_DATA_FOUND, which, like any other failure here, is passed to
    * ExceptionHandlerServer.handle.
    */
   @Override
   public void load(CostCenter obj) throws ServerArchipelException {
      Connection conn = null;
      PreparedStatement stmt = null;
      long sysUserID = 0;
      ResultSet rs = null;
      try {
         conn = Transaction.getConnection();
         stmt = conn.prepareStatement(LOAD);

         CostCenter cc = obj;
         //where costcenter_id = ?
         stmt.setLong(1, cc.getID());
         rs = stmt.executeQuery();
         if (!rs.next()) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
         cc.setCode(rs.getString(2));
         cc.setDescription(rs.getString(3));
         cc.setCustomer(new Customer(rs.getLong(4)));
         cc.setSystemUserID(rs.getLong(5));
         cc.setTimestamp(rs.getTimestamp(6));
         // getLong returns 0 for SQL NULL, so wasNull is what separates a missing invoice address
         // from one with id 0.
         long invoiceAddressID = rs.getLong(7);

         if (rs.wasNull()) {
            cc.setInvoiceAddress(null);
         } else {
            cc.setInvoiceAddress(new Address(invoiceAddressID));
            genericLoadInfo(cc.getInvoiceAddress());
         }
         long contactPersonID = rs.getLong(8);
         if (rs.wasNull()) {
            cc.setContactPerson(null);
         } else {
            cc.setContactPerson(new ContactPerson(contactPersonID));
            genericLoadInfo(cc.getContactPerson());
         }
         long benchmarkCategoryID = rs.getLong(9);
         if (rs.wasNull()) {
            cc.setBenchmarkCategory(null);
         } else {
            cc.setBenchmarkCategory(new BenchmarkCategory(benchmarkCategoryID));
            genericLoadInfo(cc.getBenchmarkCategory());
         }
         // Only the exact value Y gives true; N or any other text gives false.
         cc.setBudgetRelevant(rs.getString(10).equals("Y"));
         cc.setExportEdi(rs.getInt(11));
         cc.setRequisitionNumber(rs.getString(12));
         cc.setAccountingString(rs.getString(13));
         cc.setEanNumber(rs.getString(14));
         cc.setPONumber(rs.getString(15));
         cc.setSpecificSpecialCharge(rs.getString(16).equals("Y"));
         long costCenterGroupId = rs.getLong(17);
         if (rs.wasNull()) {
            cc.setCostCenterGroup(null);
         } else {
            cc.setCostCenterGroup(new CostCenterGroup(costCenterGroupId));
            genericLoadInfo(cc.getCostCenterGroup());
         }
         // Flex fields are read only when the FLEXFIELDS module is active, and they are keyed by
         // the cost center id and the dialog code CostCenter.
         if (hasFlexFields()) {
            cc.setAllDialogFlexFields(pdDialogFlexFields.loadAll(cc.getID(), "CostCenter"));
         }
      } catch (Exception ex) {
         ExceptionHandlerServer.handle(ex);
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   /**
    * Inserts a new cost center using the customer held by obj, then writes its link row.
    */
   @Override
   public long create(PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception {
      CostCenter cc = obj;
      /* Get the next ID  that will be used as costcenter_id */
      long ID = 0;
      // The id comes from getTableNextID for COSTCENTER and is set on obj before the link insert.
      // That order matters because createLink reads cc.getID() for both link columns.
      ID = getTableNextID(Transaction.getConnection(), "COSTCENTER");
      stmt.setLong(1, ID);

      /* Set the costcenter_id in the CostCenter Business Component */
      obj.setID(ID);

      stmt.setString(2, cc.getCode());
      stmt.setString(3, cc.getDescription());
      stmt.setLong(4, cc.getCustomer().getID());
      stmt.setLong(5, sysUserID);
      stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
      if (cc.getInvoiceAddress() == null) {
         stmt.setNull(7, Types.NUMERIC);
      } else {
         stmt.setLong(7, cc.getInvoiceAddress().getID());
      }
      if (cc.getContactPerson() == null) {
         stmt.setNull(8, Types.NUMERIC);
      } else {
         stmt.setLong(8, cc.getContactPerson().getID());
      }
      if (cc.getBenchmarkCategory() == null) {
         stmt.setNull(9, Types.NUMERIC);
      } else {
         stmt.setLong(9, cc.getBenchmarkCategory().getID());
      }
      stmt.setString(10, cc.isBudgetRelevant() ? "Y" : "N");
      stmt.setInt(11, cc.getExportEdi());
      stmt.setString(12, cc.getRequisitionNumber());
      stmt.setString(13, cc.getAccountingString());
      stmt.setString(14, cc.getEanNumber());
      stmt.setString(15, cc.getPONumber());
      stmt.setString(16, cc.isSpecificSpecialCharge() ? "Y" : "N");
      if (cc.getCostCenterGroup() == null) {
         stmt.setNull(17, Types.NUMERIC);
      } else {
         stmt.setLong(17, cc.getCostCenterGroup().getID());
      }
      stmt.execute();

      // This overload goes through createLink(Connection, ...), which prepares its own statement
      // and passes failures to ExceptionHandlerServer.handle, so a failed link insert does not
      // leave this method by its own throw.
      createLink(Transaction.getConnection(), cc, sysUserID);

      return ID;
   }

   /* Create a new CostCenter in the database */
   @Override
   public long create(PreparedStatement stmt, long customerID, CostCenter obj, long sysUserID) throws SQLException {
      CostCenter cc = obj;
      /* Get the next ID  that will be used as costcenter_id */
      long ID = 0;
      // Any failure to get the next id becomes an SQLException with the localized message
      // msgFail_to_get_nextID, which keeps this method's throws clause limited to SQLException.
      try {
         ID = getTableNextID(Transaction.getConnection(), "COSTCENTER");
      } catch (Exception ex) {
         throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      stmt.setLong(1, ID);

      /* Set the costcenter_id in the CostCenter Business Component */
      obj.setID(ID);

      stmt.setString(2, cc.getCode());
      stmt.setString(3, cc.getDescription());
      stmt.setLong(4, customerID);
      stmt.setLong(5, sysUserID);
      stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
      if (cc.getInvoiceAddress() == null) {
         stmt.setNull(7, Types.NUMERIC);
      } else {
         stmt.setLong(7, cc.getInvoiceAddress().getID());
      }
      if (cc.getContactPerson() == null) {
         stmt.setNull(8, Types.NUMERIC);
      } else {
         stmt.setLong(8, cc.getContactPerson().getID());
      }
      if (cc.getBenchmarkCategory() == null) {
         stmt.setNull(9, Types.NUMERIC);
      } else {
         stmt.setLong(9, cc.getBenchmarkCategory().getID());
      }
      stmt.setString(10, cc.isBudgetRelevant() ? "Y" : "N");
      stmt.setInt(11, cc.getExportEdi());
      stmt.setString(12, cc.getRequisitionNumber());
      stmt.setString(13, cc.getAccountingString());
      stmt.setString(14, cc.getEanNumber());
      stmt.setString(15, cc.getPONumber());
      stmt.setString(16, cc.isSpecificSpecialCharge() ? "Y" : "N");
      if (cc.getCostCenterGroup() == null) {
         stmt.setNull(17, Types.NUMERIC);
      } else {
         stmt.setLong(17, cc.getCostCenterGroup().getID());
      }
      stmt.execute();

      // Unlike the other create, the link insert runs on the statement's own connection through
      // the PreparedStatement overload, so an SQLException from it reaches the caller directly.
      PreparedStatement stmtLink = null;
      try {
         stmtLink = stmt.getConnection().prepareStatement(CREATELINK);
         createLink(stmtLink, cc, sysUserID);
      } finally {
         if (stmtLink != null) {
            stmtLink.close();
         }
      }

      return ID;

   }

   @Override
   public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
      return null;
   }

   /**
    * Short form for a customer's list: reference objects are fully loaded, and -1 turns off the
    * group filter.
    */
   @Override
   public ArrayList<CostCenter> getInfoCollection(long customerID) throws ServerArchipelException {
      return getInfoCollection(customerID, true, -1);
   }

   @Override
   public ArrayList<CostCenter> getInfoCollection(long customerID, boolean loadAddInfo, long costCenterGroupID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      CostCenter cc;
      ArrayList al = null;
      try {
         String sqlStatement = new StringBuilder().append("SELECT COSTCENTER_ID, CODE, DESCRIPTION, INVOICEADDRESS_ID, CONTACTPERSON_ID, BENCHMARKCATEGORY_ID, budgetRelevant, ").append(" EXPORTEDI, REQUISITIONNUMBER, ACCOUNTINGSTRING, EANNUMBER, ponumber, specificSpecialCharge, COSTCENTERGROUP_ID FROM COSTCENTER WHERE ").append(
                        (customerID > 0) ? "CUSTOMER_ID = ? " : ((costCenterGroupID > 0) ? " COSTCENTERGROUP_ID = ? " : "")).append("ORDER BY CODE DESC")
                  .toString();
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         if (customerID > 0) {
            stmt.setLong(index++, customerID);
         } else if (costCenterGroupID > 0) {
            stmt.setLong(index++, costCenterGroupID);
         }
         rs = stmt.executeQuery();
         // The fetch size only serves as the starting capacity, and the list still grows for every
         // row read.
         al = new ArrayList(rs.getFetchSize());
         while (rs.next()) {
            cc = new CostCenter(rs.getLong(1));
            cc.setCode(rs.getString(2));
            cc.setDescription(rs.getString(3));
            long invoiceAddressID = rs.getLong(4);

            // With loadAddInfo false, references keep only their ids, which avoids one
            // genericLoadInfo call per reference and row.
            if (rs.wasNull()) {
               cc.setInvoiceAddress(null);
            } else {
               cc.setInvoiceAddress(new Address(invoiceAddressID));
               if (loadAddInfo) {
                  genericLoadInfo(cc.getInvoiceAddress());
               }
            }
            long contactPersonID = rs.getLong(5);
            if (rs.wasNull()) {
               cc.setContactPerson(null);
            } else {
               cc.setContactPerson(new ContactPerson(contactPersonID));
               if (loadAddInfo) {
                  genericLoadInfo(cc.getContactPerson());
               }
            }
            long benchmarkCategoryID = rs.getLong(6);
            if (rs.wasNull()) {
               cc.setBenchmarkCategory(null);
            } else {
               cc.setBenchmarkCategory(new BenchmarkCategory(benchmarkCategoryID));
               if (loadAddInfo) {
                  genericLoadInfo(cc.getBenchmarkCategory());
               }
            }
            cc.setBudgetRelevant(rs.getString(7).equals("Y"));
            cc.setExportEdi(rs.getInt(8));
            cc.setRequisitionNumber(rs.getString(9));
            cc.setAccountingString(rs.getString(10));
            cc.setEanNumber(rs.getString(11));
            cc.setPONumber(rs.getString(12));
            cc.setSpecificSpecialCharge(rs.getString(13).equals("Y"));
            long groupID = rs.getLong(14);
            if (rs.wasNull()) {
               cc.setCostCenterGroup(null);
            } else {
               cc.setCostCenterGroup(new CostCenterGroup(groupID));
               if (loadAddInfo) {
                  genericLoadInfo(cc.getCostCenterGroup());
               }
            }
            al.add(cc);
         } //end of loop rs.next
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      // If the query fails after the list was created, the rows read so far are returned once the
      // exception handler has run. If it fails before that, null is returned.
      return al;
   }

   /**
    * Returns a collection of all costcenters belonging to a customer
    *
    * @param customerID the id of the customer for which the costcenters
    *                   must be loaded
    * @return a collection of CostCenter objects
    */

   @Override
   public ArrayList loadAll(long customerID) throws ServerArchipelException {
      return getInfoCollection(customerID);
   }

   /**
    * Builds the label used in messages about this object: the localized CostCenter text, a space,
    * then the cost center code.
    */
   @Override
   protected String getErrorMessage(PersistentObject po) {
      CostCenter cc = (CostCenter) po;
      return new
            StringBuilder().append(getResourceBundle().getString("CostCenter"))
            .append(" ").append(cc.getCode()).toString();
   }

   /**
    * A cost center belongs to its customer, so the customer id serves as the parent id. That
    * requires getCustomer() to be set.
    */
   @Override
   protected long getParentID(PersistentObject po) {
      CostCenter cc = (CostCenter) po;
      return cc.getCustomer().getID();
   }

   /**
    * The link row uses the cost center id for both COSTCENTER_LINK_ID and COSTCENTER_ID, as bound
    * in createLink.
    */
   private static final String CREATELINK = new StringBuilder().append("insert into COSTCENTER_LINK(COSTCENTER_LINK_ID, COSTCENTER_ID, CODE, DESCRIPTION, ").append("                            CUSTOMER_LINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ")
         .toString();

   /**
    * Link rows are found by COSTCENTER_ID rather than by their own id. Every link row still
    * pointing at the cost center gets the new code, description and customer.
    */
   private static final String STORELINK = new StringBuilder().append("update COSTCENTER_LINK set CODE = ?, ").append("    DESCRIPTION = ?, ").append("    CUSTOMER_LINK_ID = ?, ").append("    SYSTEMUSER_ID = ?, ")
         .append("    TIMESTAMP = ? ").append("where COSTCENTER_ID = ? ").toString();

   /**
    * Uses the transaction connection and the user from getSysUserID().
    */
   public void storeLink(CostCenter cc) throws ServerArchipelException {
      storeLink(Transaction.getConnection(), cc, getSysUserID());
   }

   /**
    * Wraps the statement lifecycle. Failures from preparing or executing go to
    * ExceptionHandlerServer.handle instead of being thrown as SQLException.
    */
   public void storeLink(Connection con, CostCenter cc, long sysUserID) throws ServerArchipelException {
      PreparedStatement stmt = null;
      try {
         stmt = con.prepareStatement(STORELINK);
         storeLink(stmt, cc, sysUserID);
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         /* Close all connections */
         try {
            DbUtils.close(stmt);
         } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }
   }

   /**
    * Binds STORELINK positions 1 to 6 and closes the statement itself, so callers must not reuse
    * stmt afterwards.
    */
   public void storeLink(PreparedStatement stmt, CostCenter cc, long sysUserID) throws SQLException {
      stmt.setString(1, cc.getCode());
      stmt.setString(2, cc.getDescription());
      stmt.setLong(3, cc.getCustomer().getID());
      stmt.setLong(4, sysUserID);
      stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(6, cc.getID());
      stmt.executeUpdate();
      stmt.close();
   }

   /**
    * Uses the transaction connection and the user from getSysUserID().
    */
   public void createLink(CostCenter cc) throws ServerArchipelException {
      createLink(Transaction.getConnection(), cc, getSysUserID());
   }

   /**
    * Prepares CREATELINK on the given connection. Errors, including a failed close, are passed to
    * ExceptionHandlerServer.handle.
    */
   public void createLink(Connection con, CostCenter cc, long sysUserID) throws ServerArchipelException {
      PreparedStatement stmt = null;
      try {
         stmt = con.prepareStatement(CREATELINK);
         createLink(stmt, cc, sysUserID);
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         /* Close all connections */
         try {
            DbUtils.close(stmt);
         } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }
   }

   /**
    * Binds the seven CREATELINK values: the cost center id twice, its code and description, the
    * customer id, the user and the current time. It closes the statement after executing.
    */
   public void createLink(PreparedStatement stmt, CostCenter cc, long sysUserID) throws SQLException {
      stmt.setLong(1, cc.getID());
      stmt.setLong(2, cc.getID());
      stmt.setString(3, cc.getCode());
      stmt.setString(4, cc.getDescription());
      stmt.setLong(5, cc.getCustomer().getID());
      stmt.setLong(6, sysUserID);
      stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));

      stmt.executeUpdate();
      stmt.close();
   }

   /**
    * Runs before a cost center is removed. Instead of deleting link rows, it clears their
    * COSTCENTER_ID and records who changed them and when, so they remain but no longer refer to
    * the removed id.
    */
   @Override
   protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
      // set the costcenter_id in table costcenter_link to NULL
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
         String sqlStatement = "update COSTCENTER_LINK " +
               "set COSTCENTER_ID = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? " +
               "where COSTCENTER_ID = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, getSysUserID());
         stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
         stmt.setLong(3, id);
         stmt.executeUpdate();

         stmt.close();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         /*Close all connections*/
         try {
            DbUtils.close(stmt);
         } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }
   }

   /**
    * Builds the overview query over customers related to customerNumber. custType 1 covers the
    * common customer, 2 covers customers with the same debtor and 3 covers customers with the same
    * master account. With selectOnly the query returns eight columns ordered by description and
    * customer number; without it, the query is wrapped in select 1 from dual where exists, so it
    * returns at most one row. The caller owns the returned statement and must close it.
    */
   private PreparedStatement prepCostCenterOverviewStmt(long customerNumber, int custType, boolean selectOnly) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
         String sqlStatement = " ";
         if (!selectOnly) {
            sqlStatement += "select 1 from dual where exists ( ";
         }

         // customers sharing the same debtor
         if (custType == 2) {
            // The caller is matched by customer number, and every customer c1 with the same debtor
            // contributes its cost centers. The business unit shown is c1's own default.
            sqlStatement += "select " +
                  ((selectOnly) ? " cc.code, cc.description, b.code, cc.costcenter_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") +
                  "  from costcenter cc, customer c, customer debt, customer c1 " +
                  ((selectOnly) ? ", businessunit b " : "") +
                  " where c.debtor_id = debt.customer_id " +
                  "   and c1.debtor_id = debt.customer_id " +
                  "   and c1.customer_id = cc.customer_id " +
                  "   and c.customernumber = ? " +
                  ((selectOnly) ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
         }

         // customers sharing the same master account
         if (custType == 3) {
            // Here the business unit comes from the master account's default, not from each
            // customer's, so every row in this type shows the same unit.
            sqlStatement += "select " +
                  ((selectOnly) ? " cc.code, cc.description, b.code, cc.costcenter_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") +
                  "  from costcenter cc, customer c, customer ma, customer c1" +
                  ((selectOnly) ? ", businessunit b " : "") +
                  " where c.masteraccount_id = ma.customer_id " +
                  "   and c1.masteraccount_id = ma.customer_id " +
                  "   and c1.customer_id = cc.customer_id " +
                  "   and c.customernumber = ? " +
                  ((selectOnly) ? "   and ma.defaultbusinessunit_id = b.businessunit_id " : "");
         }

         // the common customer itself plus all customers sharing it
         if (custType == 1) {
            // The union's first branch returns the common customer's own cost centers, and the
            // second returns those of every customer pointing to it. The first branch skips a
            // common customer that points to itself, because the second branch already lists it.
            // Without that condition its cost centers would appear twice.
            sqlStatement += " select " +
                  ((selectOnly) ? " cc.code, cc.description, b.code, cc.costcenter_id, coc.customer_id, b.businessunit_id, coc.customernumber, b.description " : " 1 ") +
                  "  from costcenter cc, customer c, customer coc " +
                  ((selectOnly) ? ", businessunit b " : "") +
                  " where c.customernumber = ? " +
                  " and c.commoncustomer_id = coc.customer_id " +
                  " and coc.customer_id = cc.customer_id " +
                  " and (nvl(coc.commoncustomer_id, 0) = 0 or coc.commoncustomer_id <> coc.customer_id) " +
                  ((selectOnly) ? "   and coc.defaultbusinessunit_id = b.businessunit_id " : "") +
                  "union all " +
                  "select " +
                  ((selectOnly) ? " cc.code, cc.description, b.code, cc.costcenter_id, c1.customer_id, b.businessunit_id, c1.customernumber, b.description " : " 1 ") +
                  "  from costcenter cc, customer c, customer coc, customer c1" +
                  ((selectOnly) ? ", businessunit b " : "") +
                  " where c.commoncustomer_id = coc.customer_id " +
                  "   and c1.commoncustomer_id = coc.customer_id " +
                  "   and c1.customer_id = cc.customer_id " +
                  "   and c.customernumber = ? " +
                  ((selectOnly) ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
         }
         // In the exists form this closes the parenthesis opened at the start. In the select form
         // it sorts by column 2, the cost center description, and then by column 7, the customer
         // number.
         sqlStatement +=
               ((selectOnly) ? " order by 2, 7  " : " ) ");
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         if (custType == 2) {
            stmt.setLong(index++, customerNumber);
         }

         if (custType == 3) {
            stmt.setLong(index++, customerNumber);
         }

         // The type 1 query has two placeholders, one in each union branch, and both take the same
         // customer number. Types 2 and 3 have one each.
         if (custType == 1) {
            stmt.setLong(index++, customerNumber);
            stmt.setLong(index++, customerNumber);
         }
         return stmt;
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         // On failure the handler runs and null is returned, which both callers check before
         // executing.
         return null;
      }
   }

   /**
    * Maps the overview columns by position: 4 gives the id, 1 and 2 the code and description, 5
    * and 7 the customer id and number, and 6, 3 and 8 the default business unit's id, code and
    * description.
    */
   @Override
   public ArrayList getCostCenterOverview(long customerNumber, int custType) throws ServerArchipelException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      try {
         stmt = prepCostCenterOverviewStmt(customerNumber, custType, true);
         if (stmt == null) {
            return null;
         }
         rs = stmt.executeQuery();
         while (rs.next()) {
            CostCenter cc = new CostCenter(rs.getLong(4));
            cc.setCode(rs.getString(1));
            cc.setDescription(rs.getString(2));
            cc.setCustomer(new Customer(rs.getLong(5)));
            cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
            cc.getCustomer().getDefaultBU().setCode(rs.getString(3));
            cc.getCustomer().getDefaultBU().setDescription(rs.getString(8));
            cc.getCustomer().setNumber(rs.getLong(7));
            // The list is created only on the first row, so no matching rows, or a missing
            // statement, gives null rather than an empty list.
            if (al == null) {
               al = new ArrayList();
            }
            al.add(cc);
         }
         return al;
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return al;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   /**
    * True only when the exists query returns its single row. No statement, no row or any exception
    * gives false.
    */
   @Override
   public boolean existsCostCenterOverview(long customerNumber, int custType) throws ServerArchipelException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         stmt = prepCostCenterOverviewStmt(customerNumber, custType, false);
         if (stmt == null) {
            return false;
         }
         rs = stmt.executeQuery();
         if (!rs.next()) {
            return false;
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return false;
      } finally {
         DbUtils.close(rs, stmt);
      }
      return true;
   }

   /**
    * Returns a list holding the cost center code at index 0 and description at index 1, or an
    * empty list. First it tries the distribution point link; if that has no cost center, it
    * searches the customer's cost centers instead.
    */
   @Override
   public ArrayList getHistoryCostCenter(long distPointLinkID, long customerLinkID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList result = new ArrayList(2);
      long customerID = -1;
      String sqlStatement = "";

      try {

         //1. Check if the distributionpoint exists in database
         customerID = customerLinkID;
         if (distPointLinkID > 0) {
            sqlStatement = "SELECT CC.CODE, CC.DESCRIPTION, CUST.CUSTOMER_ID " +
                  "FROM DISTRIBUTIONPOINT_LINK DPL " +
                  "LEFT OUTER JOIN (DISTRIBUTIONPOINT DP " +
                  "JOIN COSTCENTER CC " +
                  "ON DP.COSTCENTER_ID = CC.COSTCENTER_ID )" +
                  "ON DPL.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                  "LEFT OUTER JOIN (DEPARTMENT_LINK DEPL " +
                  "JOIN CUSTOMER_LINK CUST " +
                  "ON DEPL.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID )" +
                  "ON DPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_ID " +
                  "WHERE DPL.DISTRIBUTIONPOINT_LINK_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distPointLinkID);
            rs = stmt.executeQuery();
            // Because of the outer joins, a null code means the distribution point has no cost
            // center. In that case only a non-null customer from the department link replaces the
            // fallback customer, and the result stays empty so step 2 runs. For example, a link
            // whose department resolves to customer 42 makes step 2 search customer 42.
            if (rs.next()) {
               String ccCode = rs.getString(1);
               if (rs.wasNull()) {
                  long custID = rs.getLong(3);
                  if (!rs.wasNull()) {
                     customerID = custID;
                  }
               } else {
                  result.add(0, ccCode);
                  result.add(1, rs.getString(2));
               }
            }
            //CleanUp
            rs.close();
            stmt.close();
         }
         //2. If we have no corresponding distributionpoint, we search for the costcenter via the customer
         //   If we have found the costcenter, it is is still relevant
         if (result.isEmpty()) {
            sqlStatement = "SELECT CC.CODE, CC.DESCRIPTION " +
                  "FROM COSTCENTER CC " +
                  "WHERE CC.CUSTOMER_ID = ? " +
                  "AND CC.COSTCENTER_ID =  (SELECT CC1.COSTCENTER_ID " +
                  "FROM COSTCENTER CC1 " +
                  "  WHERE CC1.COSTCENTER_ID = CC.COSTCENTER_ID " +
                  "  AND CC1.CUSTOMER_ID = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
               result.add(0, rs.getString(1));
               result.add(1, rs.getString(2));
            }
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return result;
   }

   /**
    * Points every cost center of the customer at the same invoice address, whatever address each
    * had before.
    */
   @Override
   public void updateCostCenterInvoiceAddressForCustomer(long invoiceAddressID,
         long customerID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
         String sqlStatement = "update costcenter cc " +
               " set cc.invoiceaddress_id = ? " +
               " where cc.customer_id = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, invoiceAddressID);
         stmt.setLong(2, customerID);
         stmt.executeUpdate();
         stmt.close();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         /*Close all connections*/
         try {
            DbUtils.close(stmt);
         } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }
   }

   /**
    * Returns distinct cost centers of the customer that are used by at least one active
    * distribution point in an active department. If the web user has department assignments for
    * this customer, only cost centers whose distribution points lie in those departments count;
    * with no assignments, all count. For example, a user assigned to departments 10 and 12 sees
    * only cost centers used in 10 or 12.
    */
   @Override
   public ArrayList<CostCenter> getAllCostCentersForCustomerForWeb(long customerID,
         long webUserID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<CostCenter> al = null;
      try {
         String sqlStatement = new StringBuilder()
               .append("select distinct cc.costcenter_id,cc.code,cc.description\n")
               .append("from costcenter cc, distributionpoint dp, department dpt \n")
               .append("where cc.customer_id = ? \n ")
               .append("and dp.costcenter_id = cc.costcenter_id\n")
               .append("and dpt.department_id = dp.department_id\n")
               .append("and dpt.active = 'Y'\n")
               .append("and dp.active='Y'\n")
               .append("and ((dp.department_id in (select wd.department_id\n")
               .append("                             from webusercustomer wc, webuserdepartment wd\n")
               .append("                            where wd.webusercustomer_id = wc.webusercustomer_id\n")
               .append("                              and wc.customer_id = ?\n")
               .append("                              and wc.webuser_id = ?))\n ")
               .append("or  (not exists (select 1\n")
               .append("                    from webusercustomer wc, webuserdepartment wd\n")
               .append("                   where wd.webusercustomer_id = wc.webusercustomer_id\n")
               .append("                     and wc.customer_id = ?\n")
               .append("                     and wc.webuser_id = ?)))")
               .toString();
         stmt = con.prepareStatement(sqlStatement);
         // Placeholders 2 and 3 belong to the assigned-departments subquery, and 4 and 5 to the
         // not-exists subquery; both receive the same customer and web user.
         stmt.setLong(1, customerID);
         stmt.setLong(2, customerID);
         stmt.setLong(3, webUserID);
         stmt.setLong(4, customerID);
         stmt.setLong(5, webUserID);
         rs = stmt.executeQuery();
         al = new ArrayList(rs.getFetchSize());
         while (rs.next()) {
            CostCenter cc = new CostCenter(rs.getLong(1));
            cc.setCode(rs.getString(2));
            cc.setDescription(rs.getString(3));
            al.add(cc);
         }

         return al;
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }


   /**
    * True as soon as one cost center references the invoice address. No match or any exception
    * gives false.
    */
   @Override
   public boolean existsCostCenterWithAddress(long invoiceAddressID)
         throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         String sqlStatement = "select cc.costcenter_id" +
               " from costcenter cc " +
               " where cc.invoiceaddress_id = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, invoiceAddressID);
         rs = stmt.executeQuery();
         if (!rs.next()) { //no costcenter record found
            return false;
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return false;
      } finally {
         DbUtils.close(rs, stmt);
      }
      return true;
   }

   /**
    * Finds the cost center of the first distribution point, ordered by department number and then
    * distribution point number, that carries the list entry's product, size and finishing method
    * for the customer. It also needs a standard delivery line active today. The result holds only
    * the id, and is null when nothing matches.
    */
   @Override
   public CostCenter getFirstCostCenterForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      CostCenter cc = null;
      try {
         String sqlStatement = "select DIP.COSTCENTER_ID " +
               " from PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
               " where PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
               "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
               "and DEP.CUSTOMER_ID = ? " +
               "and PLPDP.PRODUCT_ID = ? " +
               "and PLPDP.SIZEDEFINITION_ID = ? " +
               "and PLPDP.FINISHINGMETHOD_ID = ? " +
               "and exists (select 1 from STANDARDDELIVERYLINE SDL " +
               "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID  " +
               "AND SDL.DATEACTIVE <= ? " +
               "AND  SDL.DATEINACTIVE >= ? ) " +
               "ORDER BY DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, plpc.getCustomerID());
         stmt.setLong(2, plpc.getProduct().getID());
         stmt.setLong(3, plpc.getSizeDefinition().getID());
         stmt.setLong(4, plpc.getFinishingMethod().getID());
         // Both bounds use today's date, so a delivery line counts only if dateActive <= today <=
         // dateInactive. For example, a line active from the 1st to the 31st matches on any day in
         // that range, including both ends.
         stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
         stmt.setDate(6, new java.sql.Date(System.currentTimeMillis()));
         rs = stmt.executeQuery();
         if (rs.next()) {
            cc = new CostCenter(rs.getLong(1));
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return cc;
   }

   /**
    * Moves every cost center from contactPersonID to replaceContactPersonID. Only SQLException is
    * caught here.
    */
   @Override
   public void updateCostCenterForReplacedPerson(long contactPersonID, long replaceContactPersonID)
         throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      String sqlStatement = null;
      try {
         sqlStatement =
               "update costcenter c\n" +
                     "   set c.contactperson_id = ?\n" +
                     " where c.contactperson_id = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, replaceContactPersonID);
         stmt.setLong(2, contactPersonID);
         stmt.executeUpdate();
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(stmt);
      }
   }

   /**
    * True when the customer has at least one cost center flagged Y for a specific special charge.
    * No such row or any exception gives false.
    */
   @Override
   public boolean customerHasCostCenterSpecificSpecialCharge(long customerID)
         throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         String sqlStatement =
               "select 1 from costcenter cc " +
                     "where cc.customer_id = ? and cc.specificspecialcharge = 'Y'";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, customerID);
         rs = stmt.executeQuery();
         if (!rs.next()) { //no costcenter record found
            return false;
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return false;
      } finally {
         DbUtils.close(rs, stmt);
      }
      return true;
   }

   /**
    * Returns the cost center without a specific special charge that has the highest code in
    * descending string order, holding only id, code and description, or null if none exists. For
    * example, with codes A10 and B20 it returns B20.
    */
   @Override
   public CostCenter getNoSpecificSpecialChargeCostCenter(long customerID)
         throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      CostCenter cc = null;
      try {
         String sqlStatement =
               "SELECT CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION\n" +
                     "  FROM COSTCENTER CC\n" +
                     " WHERE CUSTOMER_ID = ? \n" +
                     "   AND CC.SPECIFICSPECIALCHARGE = 'N'\n" +
                     " ORDER BY CODE DESC";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, customerID);
         rs = stmt.executeQuery();
         boolean firstRecord = false;
         // The flag ends the loop after the first row is read, so later rows never overwrite cc.
         while (rs.next() && !firstRecord) {
            firstRecord = true;
            cc = new CostCenter(rs.getLong(1));
            cc.setCode(rs.getString(2));
            cc.setDescription(rs.getString(3));
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return cc;
   }


   /**
    * Same bulk update as for cost centers, but applied to every cost center group of the customer.
    */
   @Override
   public void updateCostCenterGroupInvoiceAddressForCustomer(
         long invoiceAddressID, long customerID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
         String sqlStatement = "UPDATE COSTCENTERGROUP CCG " +
               " SET CCG.INVOICEADDRESS_ID = ? " +
               " WHERE CCG.CUSTOMER_ID = ?";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, invoiceAddressID);
         stmt.setLong(2, customerID);
         stmt.executeUpdate();
         stmt.close();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         /*Close all connections*/
         try {
            DbUtils.close(stmt);
         } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }
      }

   }


   /**
    * If the customer has any cost center without a group, they all get the customer's group with
    * code -, and that group is created first if missing. When every cost center already has a
    * group, nothing is read further and no group is created.
    */
   @Override
   public void connectUnlinkedCostCentersToCostCenterGroup(long customerID)
         throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         String sqlStatement = "SELECT 1 \n" +
               "  FROM COSTCENTER CC \n" +
               " WHERE CC.CUSTOMER_ID = ? \n" +
               "   AND CC.COSTCENTERGROUP_ID IS NULL";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, customerID);
         rs = stmt.executeQuery();
         if (rs.next()) {
            rs.close();
            stmt.close();
            //now search for Costcentergroup
            sqlStatement =
                  "SELECT CCG.COSTCENTERGROUP_ID \n" +
                        "  FROM COSTCENTERGROUP CCG \n" +
                        " WHERE CCG.CUSTOMER_ID = ? \n" +
                        "   AND CCG.CODE = '-'";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            CostCenterGroup ccg = new CostCenterGroup();
            // The new group gets - as code and description. Whatever id ccg holds after
            // genericCreate is the one written to the cost centers below.
            if (!rs.next()) {//CostCenterGroup not there! Create it...
               ccg.setCustomer(new Customer(customerID));
               ccg.setCode("-");
               ccg.setDescription("-");
               ccg.setSystemUserID(getSysUserID());
               ccg.setTimestamp(new Timestamp(System.currentTimeMillis()));
               genericCreate(ccg);
            } else {
               ccg.setID(rs.getLong(1));
            }
            rs.close();
            stmt.close();
            //Now update all costcenters

            sqlStatement = "UPDATE COSTCENTER CC \n" +
                  "   SET CC.COSTCENTERGROUP_ID = ? \n" +
                  " WHERE CC.CUSTOMER_ID = ? \n" +
                  "   AND CC.COSTCENTERGROUP_ID IS NULL";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, ccg.getID());
            stmt.setLong(2, customerID);
            stmt.executeUpdate();
            stmt.close();
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }

   }

   /**
    * Only the property COSTCENTERGROUP_ID is recognized and maps to the column of the same name.
    * Any other value throws IllegalArgumentException, and a null property fails on the equals
    * call.
    */
   @Override
   public String getDBColumnByProperty(String property) {
      if (property.equals("COSTCENTERGROUP_ID")) {
         return "COSTCENTERGROUP_ID";
      } else {
         throw new IllegalArgumentException("Wrong property : " + property);
      }
   }


   /**
    * Lists a customer's cost centers in one group, ordered by code ascending and holding only id,
    * code and description. On error, the list built so far, or null, is returned.
    */
   @Override
   public ArrayList<CostCenter> getAllCostCentersPerCustomerAndCostCenterGroup(long customerID, long costCenterGroupID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      CostCenter cc;
      ArrayList al = null;
      try {
         String sqlStatement = " SELECT COSTCENTER_ID, CODE, DESCRIPTION " +
               " FROM COSTCENTER " +
               " WHERE CUSTOMER_ID = ? " +
               "AND COSTCENTERGROUP_ID = ? " +
               " ORDER BY CODE ";
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         stmt.setLong(index++, customerID);
         stmt.setLong(index++, costCenterGroupID);
         rs = stmt.executeQuery();
         al = new ArrayList(rs.getFetchSize());
         while (rs.next()) {
            cc = new CostCenter(rs.getLong(1));
            cc.setCode(rs.getString(2));
            cc.setDescription(rs.getString(3));
            al.add(cc);
         } //end of loop rs.next
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   /**
    * Adds the FF to DB.
    */
   @Override
   protected void actionsAfterCreate(CostCenter cc) throws ServerArchipelException {
      // Rewrites the flex fields from the saved object, which by now carries the new id from
      // create.
      updateFlexFields(cc);
   }

   /**
    * Adds the FF to DB.
    */
   @Override
   protected void actionsAfterStore(CostCenter cc) throws ServerArchipelException {
      // Rewrites the flex fields after an update, so the stored set matches the object's list
      // exactly.
      updateFlexFields(cc);
   }

   /**
    * Removes all existing ff for the obj and add the ones from obj.
    *
    * @param obj  - CostCenter
    * @throws ServerArchipelException
    */
   protected void updateFlexFields(CostCenter obj) throws ServerArchipelException {
      if (hasFlexFields()) {
         // The dialog id comes from the DIALOGS row with code CostCenter and is attached to every
         // entry before saving.
         long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "CostCenter");
         pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
         if (obj.getAllDialogFlexFields() == null || obj.getAllDialogFlexFields().size() <= 0) {
            return;
         }
         Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
         while (it.hasNext()) {
            DialogFlexFields dff = it.next();
            dff.setDialog(new Dialogs(dialogID));
            dff.setEntityID(obj.getID());
            dff.setDbFlag('I');
         }
         genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
      }
   }

   /**
    * Any exception from the module check counts as the module being absent, which turns off flex
    * field loading and saving in this class.
    */
   private boolean hasFlexFields() {
      boolean hasFlexFields = false;
      try {
         hasFlexFields = (AppServer.getInstance().hasModule("FLEXFIELDS"));
      } catch (Exception ex) {
         hasFlexFields = false;
      }
      return hasFlexFields;
   }

}
