/*
 * Reads and writes rows of CONTRACTPRODUCTQMGLIMIT, the per-product quantity limits a contract QM
 * group sets for products on a contract. Single-row operations use the fixed insert, update,
 * delete and select statements built by the static helpers; the parent class runs them and calls
 * create, store and remove with a prepared statement. The list queries start from the contract's
 * products and outer-join the limit rows of one QM group, so products with no limit row still
 * appear. createOrStore binds columns in exactly the order the insert and update strings list
 * them, so the SQL strings and the binding code must change together.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductQMGLimit;
import obvatia.bl.contract.ContractQM;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProductQMGLimit extends PDPOChild<ContractProductQMGLimit>
    implements IPDContractProductQMGLimit {

  @Override
  public ArrayList<ContractProductQMGLimit> getCollection(SelectionCriteria sc)
      throws ServerArchipelException {
    // Both keys are taken out of the criteria and passed on as plain numbers; a missing key leaves
    // that ID at 0, and a present one must hold a Long or the cast fails. No other condition in
    // the criteria is used by loadAll.
    SelectionCriteria.ConditionObject co = sc.getConditionForField("contractID");
    long contractID = 0, contractQMID = 0;

    if (co != null) {
      sc.removeCondition(co);
      contractID = (Long) co.value;
    }

    co = sc.getConditionForField("CONTRACTQMGROUP_ID");
    if (co != null) {
      sc.removeCondition(co);
      contractQMID = (Long) co.value;
    }

    return loadAll(contractQMID, contractID);
  }

  /**
   * Constructor
   */
  public PDContractProductQMGLimit() {
    // The insert, update and delete strings go to the parent, which prepares them and passes the
    // statements back to create, store and remove.
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    LOAD = getSQLSelectOneRecord();
    // The column order matters: getUnique selects these columns and reads the ID from column 1,
    // then hands the row from column 2 onward to readDataIntoObject.
    TABLE_FIELDS = " CONTRACTPRODUCTQMGLIMIT_ID, CONTRACTPRODUCT_ID, CONTRACTQMGROUP_ID, "
        + "MAXCIRCULATINGINVENTORY,  MAXBILLINGQUANTITY, MAXDELIVERYQUANTITY, SYSTEMUSER_ID, "
        + "TIMESTAMP ";
  }

  /**
   * Returns one element per contract product whose product has TYPEOFMERCHANDISE 1. Descriptions
   * are taken in the session's current language. A product with no limit row for the given group
   * still appears; its limit columns are SQL NULL, so the JDBC getters give an ID of 0, a
   * ContractQM of 0 and limits of 0.
   */
  @Override
  public ArrayList<ContractProductQMGLimit> loadAll(long qmID, long contractID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<ContractProductQMGLimit> al = null;
    try {
      String loadAll =
          new StringBuilder("select CPB.CONTRACTPRODUCTQMGLIMIT_ID, ")
              .append(" CPB.CONTRACTQMGROUP_ID, ")
              .append(" CP.CONTRACTPRODUCT_ID, ")
              .append(" CP.PRODUCT_ID, ").append(" (select P.CODE ")
              .append(" from PRODUCT P ")
              .append(" where P.PRODUCT_ID = CP.PRODUCT_ID) PRODUCT_CODE, ")
              .append(getCFsDescriptionSubSelect("CP.PRODUCT_ID", "PRODUCT")).append(", ")
              .append(" PG.CODE , ")
              .append(getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP"))
              .append(", ").append(" CP.SIZEDEFINITION_ID, ")
              .append(" (select SD.CODE ").append(" from SIZEDEFINITION SD ")
              .append(" where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID) SIZE_CODE, ")
              .append(getCFsDescriptionSubSelect("CP.SIZEDEFINITION_ID", "SIZEDEFINITION"))
              .append(", ").append(" CP.FINISHINGMETHOD_ID, ")
              .append(" (select FM.CODE ").append(" from FINISHINGMETHOD FM ")
              .append(" where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID) FM_CODE, ")
              .append(getCFsDescriptionSubSelect("CP.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
              .append(", ").append(" CP.RELEASED, ").append(" CP.STARTDATE, ")
              .append(" CPB.MAXCIRCULATINGINVENTORY, ")
              .append(" CPB.MAXBILLINGQUANTITY, ").append(" CPB.MAXDELIVERYQUANTITY, ")
              .append(" CPB.SYSTEMUSER_ID, ").append(" CPB.TIMESTAMP ")
              .append(" from CONTRACTPRODUCT CP ")
              .append("  left outer join CONTRACTPRODUCTQMGLIMIT CPB ")
              .append("    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID "
                  + "and CPB.CONTRACTQMGROUP_ID = ? ").append("  join PRODUCT PR ")
              .append("    on PR.PRODUCT_ID = CP.PRODUCT_ID ")
              .append("   and PR.TYPEOFMERCHANDISE = ").append(1)
              .append("  join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PR.PRODUCTGROUP_ID ")
              .append(" where CP.CONTRACT_ID = ? ").toString();
      // The four description sub-selects appear in the SQL text before the join and where
      // placeholders. So the language ID is bound four times first, then the group ID for the
      // outer join, then the contract ID.
      stmtLoadAll = con.prepareStatement(loadAll);
      long languageID = getSession().getCurrentLanguage().getID();
      int index = 1;
      stmtLoadAll.setLong(index++, languageID);
      stmtLoadAll.setLong(index++, languageID);
      stmtLoadAll.setLong(index++, languageID);
      stmtLoadAll.setLong(index++, languageID);
      stmtLoadAll.setLong(index++, qmID);
      stmtLoadAll.setLong(index++, contractID);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<ContractProductQMGLimit>();
      // Columns are read strictly by position, so this sequence must follow the select list column
      // for column.
      while (rs.next()) {
        index = 1;
        ContractProductQMGLimit contractproductQMGLimit =
            new ContractProductQMGLimit(rs.getLong(index++));
        contractproductQMGLimit.setContractQM(new ContractQM(rs.getLong(index++)));
        contractproductQMGLimit.setContractProduct(new ContractProduct(rs.getLong(index++)));
        contractproductQMGLimit.setProduct(new Product(rs.getLong(index++)));
        contractproductQMGLimit.getProduct().setCode(rs.getString(index++));
        contractproductQMGLimit.getProduct().setDescription(rs.getString(index++));
        // The product group is built without an ID; only its code and description come from the
        // query.
        contractproductQMGLimit.getProduct().setProductGroup(new ProductGroup());
        contractproductQMGLimit.getProduct().getProductGroup().setCode(rs.getString(index++));
        contractproductQMGLimit.getProduct().getProductGroup().setDescription(rs.getString(index++));
        contractproductQMGLimit.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        contractproductQMGLimit.getSizeDefinition().setCode(rs.getString(index++));
        contractproductQMGLimit.getSizeDefinition().setDescription(rs.getString(index++));
        contractproductQMGLimit.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        contractproductQMGLimit.getFinishingMethod().setCode(rs.getString(index++));
        contractproductQMGLimit.getFinishingMethod().setDescription(rs.getString(index++));
        // Only the exact string Y counts as released; any other value, including NULL, gives
        // false.
        contractproductQMGLimit.setReleased("Y".equals(rs.getString(index++)));
        contractproductQMGLimit.setStartDate(rs.getDate(index++));
        contractproductQMGLimit.setMaxCirculatingInventory(rs.getInt(index++));
        contractproductQMGLimit.setMaxBillingQuantity(rs.getInt(index++));
        contractproductQMGLimit.setMaxDeliveryQuantity(rs.getInt(index++));
        contractproductQMGLimit.setSystemUserID(rs.getLong(index++));
        contractproductQMGLimit.setTimestamp(rs.getTimestamp(index++));
        al.add(contractproductQMGLimit);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  @Override
  public void load(ContractProductQMGLimit contractproductQM) throws ServerArchipelException {
    int index = 1;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The single-row select omits the ID column, because the object already carries its ID. That
      // is why readDataIntoObject starts at column 1 with CONTRACTPRODUCT_ID.
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, contractproductQM.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        index = 1;
        index = readDataIntoObject(rs, contractproductQM, index);
      } else {
        // No matching row is turned into an SQLException with the NO_DATA_FOUND code, so the
        // handler treats it like a database error.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Binds both the insert and the update statement. For an insert, the ID goes in slot 1 and the
   * seven data values in slots 2 to 8. For an update, the data values take slots 1 to 7 and the ID
   * goes in slot 8 for the where clause. It returns the new ID on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, long parentID,
      ContractProductQMGLimit contractproductQM, long sysUserID, boolean createOperation)
      throws SQLException {
    long id = 0;
    int index = 1;
    if (createOperation) {
      try {
        // The new ID is written onto the object before the insert runs. Any failure to get it
        // becomes an SQLException with a localized message.
        id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTQMGLIMIT");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }
      contractproductQM.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setLong(index++, contractproductQM.getContractProduct().getID());
    stmt.setLong(index++, contractproductQM.getContractQM().getID());
    stmt.setInt(index++, contractproductQM.getMaxCirculatingInventory());
    stmt.setInt(index++, contractproductQM.getMaxBillingQuantity());
    stmt.setInt(index++, contractproductQM.getMaxDeliveryQuantity());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is always the server's current time, never the value held by the
    // object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation) {
      stmt.setLong(index++, contractproductQM.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matches no row means the record is gone and is reported as NO_DATA_FOUND. A
    // create never takes this branch.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, long parentID,
      ContractProductQMGLimit contractproductQM, long sysUserID) throws SQLException {
    // Returns the newly allocated ID, which is also already set on the object.
    return createOrStore(stmt, parentID, contractproductQM, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, long parentID,
      ContractProductQMGLimit contractproductQM, long sysUserID) throws SQLException {
    // The returned value is always 0 for a store and is dropped.
    createOrStore(stmt, parentID, contractproductQM, sysUserID, false);
  }

  @Override
  public long getParentID(PersistentObject po) {
    ContractProductQMGLimit contractproductbrand = (ContractProductQMGLimit) po;
    return contractproductbrand.getContractQM().getID();
  }

  @Override
  public String getErrorMessage(PersistentObject po) {
    ContractProductQMGLimit contractproductQM = (ContractProductQMGLimit) po;
    return contractproductQM.toString();
  }

  @Override
  protected void remove(PreparedStatement stmt, long parentID, ContractProductQMGLimit po)
      throws SQLException {
    // The delete matches on both the row ID and the group ID, so a row under another group is not
    // removed. If no row is removed, NO_DATA_FOUND is raised.
    stmt.setLong(1, po.getID());
    stmt.setLong(2, parentID);
    int result = stmt.executeUpdate();
    if (result < 1) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

  }

  /**
   * The selected columns are listed in the order readDataIntoObject reads them, starting at column
   * 1.
   */
  private static String getSQLSelectOneRecord() {
    return " select "
        + " CONTRACTPRODUCT_ID, CONTRACTQMGROUP_ID, MAXCIRCULATINGINVENTORY, "
        + " MAXBILLINGQUANTITY, MAXDELIVERYQUANTITY, SYSTEMUSER_ID, TIMESTAMP "
        + " from CONTRACTPRODUCTQMGLIMIT " + " where CONTRACTPRODUCTQMGLIMIT_ID = ? ";
  }

  private static String getSQLInsert() {
    // The eight placeholders from getParams follow the column order here, which createOrStore's
    // create branch binds slot by slot.
    return new StringBuilder(" insert into CONTRACTPRODUCTQMGLIMIT ")
        .append(" (CONTRACTPRODUCTQMGLIMIT_ID, CONTRACTPRODUCT_ID, CONTRACTQMGROUP_ID, ")
        .append("MAXCIRCULATINGINVENTORY,  MAXBILLINGQUANTITY, MAXDELIVERYQUANTITY, ")
        .append("SYSTEMUSER_ID, TIMESTAMP) ").append(" values ( ").append(getParams(8))
        .append(" )").toString();
  }

  /**
   * The ID placeholder is last, so createOrStore's store branch binds it after the seven data
   * values.
   */
  private static String getSQLUpdate() {
    return " update CONTRACTPRODUCTQMGLIMIT " + " set CONTRACTPRODUCT_ID = ?, "
        + " CONTRACTQMGROUP_ID = ?, MAXCIRCULATINGINVENTORY = ?, "
        + " MAXBILLINGQUANTITY = ?, MAXDELIVERYQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
        + " where CONTRACTPRODUCTQMGLIMIT_ID = ? ";
  }

  /**
   * Placeholder 1 is the row ID and placeholder 2 the parent group ID, matching remove.
   */
  private static String getSQLDelete() {
    return " delete from CONTRACTPRODUCTQMGLIMIT where CONTRACTPRODUCTQMGLIMIT_ID = ? "
        + " and CONTRACTQMGROUP_ID = ? ";
  }

  /**
   * Reads seven consecutive columns starting at the given index and returns the index just past
   * them. With index 1 it reads columns 1 to 7 and returns 8. The contract product and QM group
   * are set as objects holding only their IDs.
   */
  @Override
  public int readDataIntoObject(ResultSet rs, ContractProductQMGLimit po, int index)
      throws SQLException {
    ContractProductQMGLimit cpQMGLimit = po;
    cpQMGLimit.setContractProduct(new ContractProduct(rs.getLong(index++)));
    cpQMGLimit.setContractQM(new ContractQM(rs.getLong(index++)));
    cpQMGLimit.setMaxCirculatingInventory(rs.getInt(index++));
    cpQMGLimit.setMaxBillingQuantity(rs.getInt(index++));
    cpQMGLimit.setMaxDeliveryQuantity(rs.getInt(index++));
    cpQMGLimit.setSystemUserID(rs.getLong(index++));
    cpQMGLimit.setTimestamp(rs.getTimestamp(index++));
    return index;
  }

  /**
   * Looks up the limit row for one contract product within one QM group. It returns null when
   * there is none and reads only the first row if several match.
   */
  public ContractProductQMGLimit getUnique(final long prodID, final long qmgID)
      throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContractProductQMGLimit ccQMGlimit = null;
    try {
      Connection con = Transaction.getConnection();
      final String sqlStatement =
          new StringBuilder(" SELECT ").append(TABLE_FIELDS).append(" FROM "
              + "CONTRACTPRODUCTQMGLIMIT WHERE CONTRACTPRODUCT_ID = ? AND CONTRACTQMGROUP_ID "
              + "= ? ").toString();
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, prodID);
      stmt.setLong(idx++, qmgID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        idx = 1;
        ccQMGlimit = new ContractProductQMGLimit(rs.getLong(idx++));
        // The ID was already read from column 1, so the row is handed on from column 2 through the
        // four-argument readDataIntoObject overload.
        readDataIntoObject(rs, ccQMGlimit, idx, false);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return ccQMGlimit;
  }

  /**
   * The contract is resolved from the group with one extra query, then the two-ID loadAll does the
   * work.
   */
  @Override
  public ArrayList<ContractProductQMGLimit> loadAll(long parentID) throws ServerArchipelException {
    // The parent is the QM group, and the contract ID passed is that of the group.
    return loadAll(parentID, SqlRows.firstLong("select CONTRACT_ID from CONTRACTQMGROUP where CONTRACTQMGROUP_ID = ?", parentID));
  }

}
