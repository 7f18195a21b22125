/*
 * Persists the link rows that join a contract to its compliancy contract attributes in
 * COMPLIANCYGROUPATTRIBUTES. The constructor hands insert, update and delete SQL to the PDPOChild
 * superclass. create and remove receive an already prepared statement and only bind its parameters
 * and execute it. The read methods run on the connection from Transaction and join
 * CONTRACTATTRIBUTE to fetch factory names or internal names. Each loaded object gets a Contract
 * built from the requested parent ID, and getParentID later reads that ID back.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.CompliancyGroupAttributes;
import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCompliancyGroupAttributes extends PDPOChild<CompliancyGroupAttributes> implements
    IPDCompliancyGroupAttributes {

  public PDCompliancyGroupAttributes() {
    // The SQL strings come from static methods because Java allows no instance method calls in the
    // super(...) argument list.
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
  }

  @Override
  public ArrayList<CompliancyGroupAttributes> loadAll(final long parentID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<CompliancyGroupAttributes> al = null;
    try {
      String loadAll = getSQLSelectAll();
      stmtLoadAll = con.prepareStatement(loadAll);
      // The single placeholder is the CONTRACT_ID filter at the end of getSQLSelectAll.
      stmtLoadAll.setLong(1, parentID);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<CompliancyGroupAttributes>();
      while (rs.next()) {
        // Columns are read by position in getSQLSelectAll's order: attribute ID, factory name,
        // system user, timestamp; index restarts at 1 for every row.
        int index = 1;
        CompliancyGroupAttributes compliancygroupattributes = new CompliancyGroupAttributes(rs.getLong((index++)));
        compliancygroupattributes.setFactoryName(rs.getString((index++)));
        // The contract is not read from the row; it is rebuilt from parentID so getParentID works
        // on each result.
        compliancygroupattributes.setContract(new Contract(parentID));
        compliancygroupattributes.setSystemUserID(rs.getLong((index++)));
        compliancygroupattributes.setTimestamp(rs.getTimestamp((index++)));

        al.add(compliancygroupattributes);
      }

    } catch (Exception e) {
      // If the handler returns instead of throwing, al is still null when the failure came before
      // the list was created.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  @Override
  public ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(final long parentID, final int groupNumber)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<CompliancyGroupAttributes> al = null;
    try {
      // The group filter is appended after the contract filter, so the contract ID binds to
      // placeholder 1 and the group number to placeholder 2.
      String loadAll = getSQLSelectAll() + " and CA.GROUPNUMBER = ?";
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, parentID);
      stmtLoadAll.setInt(2, groupNumber);
      rs = stmtLoadAll.executeQuery();
      al = new ArrayList<CompliancyGroupAttributes>();
      while (rs.next()) {
        // Only the first two columns, ID and factory name, are copied into each object here.
        CompliancyGroupAttributes compliancygroupattributes = new CompliancyGroupAttributes(rs.getLong(1));
        compliancygroupattributes.setFactoryName(rs.getString(2));
        compliancygroupattributes.setContract(new Contract(parentID));
        al.add(compliancygroupattributes);
      }
      

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  /**
   * Returns the ';'-separated internal attribute names of the contract, keyed by attribute group number.
   */
  @Override
  public HashMap<Integer, DTOCompliancyProductAttributes> loadCompliancyAttributesForContract(final long contractID)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    // The map starts empty, so a contract with no linked attributes yields an empty map rather
    // than null.
    HashMap<Integer, DTOCompliancyProductAttributes> al = new HashMap<Integer, DTOCompliancyProductAttributes>();
    try {
      // One row per group number; for example, group 2 with internal names A (sequence 1) and B
      // (sequence 2) gives "A;B", which the split turns into {"A","B"} stored under key 2.
      String loadAll = " select LISTAGG(CA.INTERNALNAME, ';') WITHIN group(order by CA.SEQUENCENUMBER) CALIST,\n"
          + "       CA.GROUPNUMBER\n" + "  from CONTRACTATTRIBUTE CA, COMPLIANCYGROUPATTRIBUTES CGA\n"
          + " where CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID \n"
          + "   and CGA.CONTRACT_ID = ?\n" + " group by CA.GROUPNUMBER";
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, contractID);
      rs = stmtLoadAll.executeQuery();
      while (rs.next()) {
        DTOCompliancyProductAttributes compliancygroupattributes =
            new DTOCompliancyProductAttributes();
        compliancygroupattributes.setCompliancyAttributes(rs.getString(1).split(";"));
        al.put(rs.getInt(2), compliancygroupattributes);
      }
      
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return al;
  }

  @Override
  public void load(final CompliancyGroupAttributes compliancygroupattributes) throws ServerArchipelException {
  }

  @Override
  public long create(final PreparedStatement stmt, final long parentID,
      final CompliancyGroupAttributes compliancygroupattributes, final long sysUserID) throws SQLException {
    // Bind order follows the insert's column list: contract, contract attribute, user, then the
    // current server time.
    int index = 1;
    stmt.setLong((index++), parentID);
    stmt.setLong((index++), compliancygroupattributes.getID());
    stmt.setLong((index++), sysUserID);
    stmt.setTimestamp((index++), new Timestamp(System.currentTimeMillis()));
    stmt.executeUpdate();

    // No new key is generated: the row is identified by the contract and attribute pair, so the
    // attribute's existing ID is returned.
    return compliancygroupattributes.getID();
  }

  @Override
  public void store(final PreparedStatement stmt, final long parentID,
      final CompliancyGroupAttributes compliancygroupattributes, final long sysUserID) throws SQLException {
  }

  @Override
  protected void remove(final PreparedStatement stmt, final long parentID,
      final CompliancyGroupAttributes compliancygroupattributes) throws SQLException {
    // Matches the delete's two placeholders: contract first, then contract attribute.
    stmt.setLong(1, parentID);
    stmt.setLong(2, compliancygroupattributes.getID());
    int result = stmt.executeUpdate();
    // Zero deleted rows means the link did not exist; this is reported as an SQLException carrying
    // NO_DATA_FOUND as its vendor code.
    if (result < 1) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
  }

  @Override
  public long getParentID(final PersistentObject po) {
    // The cast throws ClassCastException for any other PersistentObject type, and the contract
    // must be set, as the load methods do.
    CompliancyGroupAttributes compliancygroupattributes = (CompliancyGroupAttributes) po;
    return compliancygroupattributes.getContract().getID();
  }

  @Override
  public String getErrorMessage(final PersistentObject po) {
    CompliancyGroupAttributes compliancygroupattributes = (CompliancyGroupAttributes) po;
    return compliancygroupattributes.toString();
  }

  private static String getSQLSelectAll() {
    return " select CGA.CONTRACTATTRIBUTE_ID, CA.FACTORYNAME, CGA.SYSTEMUSER_ID, CGA.TIMESTAMP "
        + " from COMPLIANCYGROUPATTRIBUTES CGA, CONTRACTATTRIBUTE CA "
        + " where  CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID " + " and CONTRACT_ID = ? ";
  }

  private static String getSQLInsert() {
    // The count passed to getParams matches the four listed columns.
    return new StringBuilder().append(
        " insert into COMPLIANCYGROUPATTRIBUTES " + " (CONTRACT_ID, CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP ) "
            + " values ( ").append(getParams(4)).append(" )").toString();
  }

  private static String getSQLUpdate() {
    return "update COMPLIANCYGROUPATTRIBUTES set CONTRACT_ID = ?";
  }

  private static String getSQLDelete() {
    return " delete from COMPLIANCYGROUPATTRIBUTES where CONTRACT_ID = ? and CONTRACTATTRIBUTE_ID = ? ";
  }
}
