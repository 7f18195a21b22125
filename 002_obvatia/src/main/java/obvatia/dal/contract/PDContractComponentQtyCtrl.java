/*
 * Reads and writes per-contract quantity-control flags in CONTRACTCOMPONENTQTYCTRL, one row per
 * CONTRACT_ID, with the booleans stored as 'Y'/'N'. The constructor fills the base class's insert,
 * update, delete, load and lock statement texts; create and store both go through createOrStore,
 * and loadInfo fills an object from the load statement. The lookup methods answer whether a
 * customer's contract that is active today requires quantity control. getQtyControl tries the
 * exact size definition first and then the size-star definition. Each query runs on the connection
 * returned by Transaction.getConnection and closes its result set and statement in a finally
 * block.
 */
package obvatia.dal.contract;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractComponentQtyCtrl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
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
public final class PDContractComponentQtyCtrl extends PersistenceDelegate<ContractComponentQtyCtrl> implements IPDContractComponentQtyCtrl {

  /**
   * Builds the SQL texts once per instance. Their column order fixes the bind order that
   * createOrStore and loadInfo rely on, so a column change must be made in both places.
   */
  public PDContractComponentQtyCtrl() {

    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  @Override
  public ArrayList<ContractComponentQtyCtrl> getCollection(SelectionCriteria sc)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ContractComponentQtyCtrl> al = null;

    try {

      String sqlStatement = getSQLSelectAll();

      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        // The select-all text ends with "where 0 = 0", so criteria can always be joined with " AND
        // " without checking whether a WHERE clause already exists.
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }

      stmt = con.prepareStatement(sqlStatement);

      // Placeholders exist only when criteria produced a WHERE fragment, so binding is skipped
      // otherwise.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      // The fetch size is only an initial capacity hint; the list grows as rows are read.
      al = new ArrayList<>(rs.getFetchSize());
      int index;
      while (rs.next()) {
        index = 1;
        ContractComponentQtyCtrl contractcomponentqtyctrl = new ContractComponentQtyCtrl(rs.getLong(index++));
        // Only an exact "Y" gives true; "N", any other text or NULL gives false.
        contractcomponentqtyctrl.setWearerQtyControl("Y".equals(rs.getString(index++)));
        contractcomponentqtyctrl.setCplQtyControl("Y".equals(rs.getString(index++)));
        contractcomponentqtyctrl.setSystemUserID(rs.getLong(index++));
        contractcomponentqtyctrl.setTimestamp(rs.getTimestamp(index++));

        al.add(contractcomponentqtyctrl);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // If ExceptionHandlerServer.handle returns instead of throwing, this is null when the failure
    // came before the list was created.
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, ContractComponentQtyCtrl contractcomponentqtyctrl)
      throws SQLException {

    int index = 1;

    ResultSet rs = null;

    try {
      // The statement must come from the LOAD text, whose only placeholder is CONTRACT_ID.
      stmt.setLong(1, contractcomponentqtyctrl.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        // Reading starts at column 2 because column 1 is the CONTRACT_ID the object already holds.
        index = 2;
        contractcomponentqtyctrl.setWearerQtyControl("Y".equals(rs.getString(index++)));
        contractcomponentqtyctrl.setCplQtyControl("Y".equals(rs.getString(index++)));
        contractcomponentqtyctrl.setSystemUserID(rs.getLong(index++));
        contractcomponentqtyctrl.setTimestamp(rs.getTimestamp(index++));
      } else {
        // A missing row becomes an SQLException whose vendor code is NO_DATA_FOUND, not an empty
        // result.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } finally {
      DbUtils.close(rs);
    }
    return;
  }

  /**
   * Nothing beyond what loadInfo reads is loaded, so the body is empty.
   */
  @Override
  public void loadDetails(ContractComponentQtyCtrl contractcomponentqtyctrl)
      throws ServerArchipelException {

  }

  /**
   * Bind order differs by operation. Insert binds 1=ID, 2=wearer flag, 3=CPL flag, 4=user,
   * 5=timestamp. Update binds the same values at 1 to 4 and the ID at 5 for its WHERE clause.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
                            boolean createOperation) throws SQLException {

    int index = 1;
    ContractComponentQtyCtrl contractComponentQtyCtrl = (ContractComponentQtyCtrl) po;

    if (createOperation) {

      stmt.setLong(index++, contractComponentQtyCtrl.getID());

    }

    stmt.setString(index++, contractComponentQtyCtrl.isWearerQtyControl() ? "Y" : "N");
    stmt.setString(index++, contractComponentQtyCtrl.isCplQtyControl() ? "Y" : "N");
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current server time, not the object's timestamp.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      stmt.setLong(index++, contractComponentQtyCtrl.getID());
    }

    int rows = stmt.executeUpdate();
    // Only an update that matched no row is treated as missing data; an insert's row count is not
    // checked.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    // The ID is returned unchanged; this class does not generate keys.
    return contractComponentQtyCtrl.getID();
  }

  @Override
  public long create(PreparedStatement stmt, ContractComponentQtyCtrl contractcomponentqtyctrl,
                     long sysUserID) throws SQLException {
    return createOrStore(stmt, contractcomponentqtyctrl, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, ContractComponentQtyCtrl contractcomponentqtyctrl,
                    long sysUserID) throws SQLException {
    createOrStore(stmt, contractcomponentqtyctrl, sysUserID, false);
  }

  private static String getSQLSelectAll() {
    // The column order here matches the reading order in getCollection and
    // getContractComponentQtyControl.
    return " select CONTRACT_ID, "
      + "WEARERQTYCONTROL, "
      + "CPLQTYCONTROL, "
      + "SYSTEMUSER_ID, "
      + "TIMESTAMP "
      + " from CONTRACTCOMPONENTQTYCTRL "
      + " where 0 = 0 ";
  }

  private static String getSQLSelectOneRecord() {
    return " select CONTRACT_ID, "
      + "WEARERQTYCONTROL, "
      + "CPLQTYCONTROL, "
      + "SYSTEMUSER_ID, "
      + "TIMESTAMP "
      + " from CONTRACTCOMPONENTQTYCTRL "
      + " where CONTRACT_ID = ? ";
  }

  private static String getSQLInsert() {
    // The count passed to getParams matches the five columns listed.
    return new StringBuilder(""
      + " insert into CONTRACTCOMPONENTQTYCTRL "
      + " (CONTRACT_ID, "
      + "WEARERQTYCONTROL, "
      + "CPLQTYCONTROL, "
      + "SYSTEMUSER_ID, "
      + "TIMESTAMP ) "
      + " values")
      .append(" ( ").append(getParams(5)).append(" )")
      .toString();

  }

  private static String getSQLUpdate() {
    return " update CONTRACTCOMPONENTQTYCTRL "
      + " set "
      + " WEARERQTYCONTROL = ?, "
      + "CPLQTYCONTROL = ?, "
      + "SYSTEMUSER_ID = ?, "
      + "TIMESTAMP = ? "
      + " where CONTRACT_ID = ? ";
  }

  private static String getSQLDelete() {
    return " delete from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo() {
    // FOR UPDATE locks the row until the transaction ends while returning the last writer and
    // timestamp.
    return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ? for update ";
  }

  @Override
  public boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID,
      int requiredQtyControlInt) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String requiredQtyControl = null;
    int result = 0;
    IPDSizeDefinition pdSizeDefinition = Main.getBean(IPDSizeDefinition.class);
    // The size-star ID is the fallback size definition bound into the second subquery.
    long sizeStar = pdSizeDefinition.getSizeStarID();
    
    // 0: wearer quantity control, 1: consumption point quantity control
    switch (requiredQtyControlInt) {
    case 0:
      requiredQtyControl = "CC.WEARERQTYCONTROL";
      break;
    case 1:
      requiredQtyControl = "CC.CPLQTYCONTROL";
      break;
    default:
      requiredQtyControl = "Invalid QtyControl!";
      break;
    }

    try {

      // Looks up the exact size definition first, then falls back to the size star definition
      String sqlStatement = new StringBuilder("select  ")
    .append("nvl( (select case cpod.QuantityControl\n") 
    .append("     \t\t\t\t\t\t\t\t\t\t\t when ").append(0).append(" then \n") 
    .append(2).append("      \t\t\t\t\t\t\t\t\t\t\t else cpod.QuantityControl \n")
    .append("        \t\t\t\t\t\t\t\t\t\t end \n")
    .append("  from CONTRACTCUSTOMER CC\n")
    .append("  join CONTRACT C\n")
    .append("    on CC.CONTRACT_ID = C.CONTRACT_ID\n")
    .append("  join contractproduct cp\n") 
    .append("    on cp.contract_id = c.contract_id\n")
    .append("  join contractproductorderdelivery cpod\n")
    .append("    on cpod.contractproduct_id = cp.contractproduct_id\n")    
    .append(" where CC.CUSTOMER_LINK_ID = ?\n")
    .append("   and sysdate between CC.STARTDATE and CC.ENDDATE\n")
    .append("   and cp.product_id = ?\n")
    .append("   and cp.sizedefinition_id = ?\n")
    .append("   and cp.finishingmethod_id = ?\n")
    .append("   and (").append(requiredQtyControl).append(" = 'Y' or cpod.QuantityControl <> ")
    .append(0).append(")),  ")
    .append(" (select case cpod.QuantityControl\n") 
    .append("     \t\t\t\t\t\t\t\t\t\t\t when ").append(0).append(" then \n") 
    .append(2).append("      \t\t\t\t\t\t\t\t\t\t\t else cpod.QuantityControl \n")
    .append("        \t\t\t\t\t\t\t\t\t\t end \n")
    .append("  from CONTRACTCUSTOMER CC\n")
    .append("  join CONTRACT C\n")
    .append("    on CC.CONTRACT_ID = C.CONTRACT_ID\n")
    .append("  join contractproduct cp\n") 
    .append("    on cp.contract_id = c.contract_id\n")
    .append("  join contractproductorderdelivery cpod\n")
    .append("    on cpod.contractproduct_id = cp.contractproduct_id\n")    
    .append(" where CC.CUSTOMER_LINK_ID = ?\n")
    .append("   and sysdate between CC.STARTDATE and CC.ENDDATE\n")
    .append("   and cp.product_id = ?\n")
    .append("   and cp.sizedefinition_id = ?\n")
    .append("   and cp.finishingmethod_id = ?\n")
    .append("   and (").append(requiredQtyControl).append(" = 'Y' or cpod.QuantityControl <> ")
    .append(0).append(")) )")
    .append(" from dual")  
    .toString();
      
      // Selecting from dual returns exactly one row. If neither subquery finds a row, the value is
      // NULL and getInt reads 0.
      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      stmt.setLong(index++, finishigMethodID);
      // The second group of four binds repeats the first except that sizeStar replaces
      // sizeDefinitionID.
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeStar);
      stmt.setLong(index++, finishigMethodID);
      rs = stmt.executeQuery();

      if (rs.next()) {      	
    	  result = rs.getInt(1);  
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Only 2 means control is required. A result of 0, from no matching row or a handled error, or
    // any other value gives false.
    if (result == 2) { 
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean getConsumptionPointQtyControl(long customerID)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      // True if at least one contract of the customer that is active today has CPLQTYCONTROL 'Y'.
      String sqlStatement = "select 1 \n"
          + "  from CONTRACTCUSTOMER CC\n"
          + "  join CONTRACT C\n"
          + "    on CC.CONTRACT_ID = C.CONTRACT_ID\n"
          + "  where CC.CUSTOMER_LINK_ID = ?\n"
          + "   and sysdate between CC.STARTDATE and CC.ENDDATE\n"
          + "   and CC.CPLQTYCONTROL = 'Y'  ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, customerID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        // The early return still runs the finally block, so the resources are closed.
        return false;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // A handled exception is reported as false rather than true.
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }

  @Override
  public ContractComponentQtyCtrl getContractComponentQtyControl(long contractID)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ContractComponentQtyCtrl contractComponentQtyCtrl = null;
    
    try {

      String sqlStatement = getSQLSelectAll();
      // The contract filter is appended after the "where 0 = 0" of the select-all text.
      sqlStatement += "\n" + " and contract_id = ? ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, contractID);

      rs = stmt.executeQuery();
      int index;
      // Only the first row is used; CONTRACT_ID is the table's lookup key.
      if (rs.next()) {
        index = 1;
        contractComponentQtyCtrl = new ContractComponentQtyCtrl(rs.getLong(index++));
        contractComponentQtyCtrl.setWearerQtyControl("Y".equals(rs.getString(index++)));
        contractComponentQtyCtrl.setCplQtyControl("Y".equals(rs.getString(index++)));
        contractComponentQtyCtrl.setSystemUserID(rs.getLong(index++));
        contractComponentQtyCtrl.setTimestamp(rs.getTimestamp(index++));

        return contractComponentQtyCtrl;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // When no row matches, or an exception is handled without rethrowing, a new object built from
    // the contract ID and true is returned instead of null.
    return new ContractComponentQtyCtrl(contractID, true);
  }

}
