/*
 * Maps budget-protection settings for each contract product to and from one row of the
 * CONTRACTPRODUCTBGPROTECTION table, keyed by CONTRACTPRODUCT_ID. The constructor gives the
 * inherited persistence delegate its insert, update, delete, load and lock statements; create,
 * store and loadInfo then bind and read those statements in a fixed column order. Flags are stored
 * as "Y"/"N" strings and turned into booleans on read. A NULL COMPLIANCYRULE becomes 999 in
 * memory, and 999 is written back as NULL. Other methods run their own SQL on the connection from
 * Transaction, one product or a whole contract at a time.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.dal.DbUtils;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProductBgProtection extends PersistenceDelegate<ContractProductBgProtection> implements IPDContractProductBgProtection
{
    public PDContractProductBgProtection()
    {
        // Each SQL string is built once here and kept in the inherited fields. The base class can
        // then run load, create, store, remove and locking with the statement text and parameter
        // order this class expects.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<ContractProductBgProtection> getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractProductBgProtection> al = null;
        try
        {
            // The base query ends in "where 0=0", so any criteria clause can be joined with " AND
            // " and the SQL stays valid.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a WHERE fragment was added; otherwise the statement
            // has no placeholders.
            if (sqlWhere != null)
            {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list; the list still grows to
            // hold every row.
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1);
                // Column 1 was already read as the ID, so reading starts at column 2
                // (MMPSPECIFICPERCENTAGE). The select-all query has nine columns and ends at
                // TIMESTAMP.
                int index = 1;
                index++;
                ContractProductBgProtection contractproductbgprotection = new ContractProductBgProtection(id);
                contractproductbgprotection.setMmpSpecificPercentage(rs.getDouble(index++));
                contractproductbgprotection.setGarmentSetup("Y".equals(rs.getString(index++)));
                contractproductbgprotection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
                contractproductbgprotection.setGarmentLoss("Y".equals(rs.getString(index++)));
                contractproductbgprotection.setGarmentRepair("Y".equals(rs.getString(index++)));
                int compliancyRule = rs.getInt(index++);
                // wasNull must be checked right after getInt, because getInt returns 0 for a NULL
                // column. A NULL rule becomes 999 so it can be told apart from a real rule of 0.
                if (rs.wasNull())
                {
                    compliancyRule = 999;
                }
                contractproductbgprotection.setCompliancyRule(compliancyRule);
                contractproductbgprotection.setSystemUserID(rs.getLong(index++));
                contractproductbgprotection.setTimestamp(rs.getTimestamp(index++));
                al.add(contractproductbgprotection);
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
    public void loadInfo(PreparedStatement stmt, ContractProductBgProtection contractproductbgprotection) throws SQLException
    {
        // The same counter binds the ID to parameter 1 and then reads columns. After the bind it
        // holds 2, which skips the CONTRACTPRODUCT_ID that LOAD selects first, so the reads start
        // at MMPSPECIFICPERCENTAGE.
        int index = 1;
        ResultSet rs = null;
        try
        {
            stmt.setLong(index++, contractproductbgprotection.getID());
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException that carries
            // ExceptionHandlerServer.NO_DATA_FOUND as its vendor code, so callers can tell "not
            // found" from other SQL errors.
            if (!rs.next())
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            contractproductbgprotection.setMmpSpecificPercentage(rs.getDouble(index++));
            contractproductbgprotection.setGarmentSetup("Y".equals(rs.getString(index++)));
            contractproductbgprotection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
            contractproductbgprotection.setGarmentLoss("Y".equals(rs.getString(index++)));
            contractproductbgprotection.setGarmentRepair("Y".equals(rs.getString(index++)));
            int compliancyRule = rs.getInt(index++);
            // NULL maps to 999, as in getCollection; createOrStore turns 999 back into NULL.
            if (rs.wasNull())
            {
                compliancyRule = 999;
            }
            contractproductbgprotection.setCompliancyRule(compliancyRule);
            contractproductbgprotection.setSystemUserID(rs.getLong(index++));
            contractproductbgprotection.setTimestamp(rs.getTimestamp(index++));
            // Column 10 exists only in the single-record query, which is why loadInfo can read
            // MBYOPPERCENTAGE.
            contractproductbgprotection.setMBYOPercentage(rs.getDouble(index++));
        }
        finally
        {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(ContractProductBgProtection contractproductbgprotection) throws ServerArchipelException
    {
    }

    /**
     * One binder serves both statements, because they list the same value columns in the same
     * order. On insert the ID is parameter 1 of 10; on update it is parameter 10, in the WHERE
     * clause. Example for an update: the values go to 1..9 and the ID to 10. The returned value is
     * the local id, which starts at 0 and is never reassigned.
     */
    public long createOrStore(PreparedStatement stmt, ContractProductBgProtection contractproductbgprotection, long sysUserID, boolean createOperation) throws SQLException
    {
        long id = 0;
        int index = 1;
        if (createOperation)
        {
            stmt.setLong(index++, contractproductbgprotection.getID());
        }
        stmt.setDouble(index++, contractproductbgprotection.getMmpSpecificPercentage());
        stmt.setString(index++, contractproductbgprotection.isGarmentSetup() ? "Y" : "N");
        stmt.setString(index++, contractproductbgprotection.isGarmentMaintenance() ? "Y" : "N");
        stmt.setString(index++, contractproductbgprotection.isGarmentLoss() ? "Y" : "N");
        stmt.setString(index++, contractproductbgprotection.isGarmentRepair() ? "Y" : "N");
        // 999 stands for "no compliancy rule" and is stored as SQL NULL, the reverse of the
        // read-side mapping.
        if (contractproductbgprotection.getCompliancyRule() == 999)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setInt(index++, contractproductbgprotection.getCompliancyRule());
        }
        stmt.setLong(index++, sysUserID);
        // The row timestamp is always the current time when the statement runs; any timestamp held
        // by the object is not written.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setDouble(index++, contractproductbgprotection.getMBYOPercentage());
        if (!createOperation)
        {
            stmt.setLong(index++, contractproductbgprotection.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no rows means the record no longer exists, so it fails with the
        // same NO_DATA_FOUND code as a failed load. Inserts are not checked this way.
        if (!createOperation && rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public int getBgProtectionCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The result is -1 when the product has no row, 999 when the row exists but COMPLIANCYRULE
        // is NULL, and otherwise the stored rule.
        int compliancyRule = -1;
        try
        {
            String sqlStatement = "\tselect CPBP.COMPLIANCYRULE from CONTRACTPRODUCTBGPROTECTION CPBP where CPBP.CONTRACTPRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                compliancyRule = rs.getInt(1);
                if (rs.wasNull())
                {
                    compliancyRule = 999;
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
        return compliancyRule;
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductBgProtection contractproductbgprotection, long sysUserID) throws SQLException
    {
        return createOrStore(stmt, contractproductbgprotection, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductBgProtection contractproductbgprotection, long sysUserID) throws SQLException
    {
        createOrStore(stmt, contractproductbgprotection, sysUserID, false);
    }

    private static String getSQLSelectAll()
    {
        return " select CONTRACTPRODUCT_ID, MMPSPECIFICPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTPRODUCTBGPROTECTION  where 0=0";
    }

    private static String getSQLSelectOneRecord()
    {
        return " select CONTRACTPRODUCT_ID, MMPSPECIFICPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP, MBYOPPERCENTAGE  from CONTRACTPRODUCTBGPROTECTION  where CONTRACTPRODUCT_ID = ? ";
    }

    private static String getSQLInsert()
    {
        return new StringBuilder(" insert into CONTRACTPRODUCTBGPROTECTION  (CONTRACTPRODUCT_ID, MMPSPECIFICPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP, MBYOPPERCENTAGE )  values ( ").append(getParams(10)).append(" )").toString();
    }

    private static String getSQLUpdate()
    {
        return " update CONTRACTPRODUCTBGPROTECTION  set  MMPSPECIFICPERCENTAGE = ?, GARMENTSETUP = ?, GARMENTMAINTENANCE = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
                +"\t\t\tMBYOPPERCENTAGE = ?  where CONTRACTPRODUCT_ID = ? ";
    }

    private static String getSQLBgProtectionUpdate()
    {
        return "update CONTRACTPRODUCTBGPROTECTION CPBP  set CPBP.SYSTEMUSER_ID         = ?, CPBP.TIMESTAMP             = ?, CPBP.GARMENTSETUP          = ?, CPBP.GARMENTMAINTENANCE    = ?,  CPBP.GARMENTLOSS           = ?, CPBP.GARMENTREPAIR         = ?, CPBP.MMPSPECIFICPERCENTAGE = ?, CPBP.MBYOPPERCENTAGE       = ?  where CPBP.CONTRACTPRODUCT_ID "
                +"in (select CP.CONTRACTPRODUCT_ID from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ?) ";
    }

    private static String getSQLDelete()
    {
        return " delete from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo()
    {
        // "for update" locks the row until the current transaction ends and returns the audit user
        // and timestamp for the caller to check.
        return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? for update ";
    }

    @Override
    public boolean getGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The result is false when the product has no row or when the stored flag is anything
        // other than "Y".
        boolean garmentLoss = false;
        try
        {
            String sqlStatement = "\tselect CPBP.GARMENTLOSS from CONTRACTPRODUCTBGPROTECTION CPBP where CPBP.CONTRACTPRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                garmentLoss = "Y".equals(rs.getString(1));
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
        return garmentLoss;
    }

    @Override
    public boolean getGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The result is false when no row exists; otherwise it is true only when
        // GARMENTMAINTENANCE is exactly "Y".
        boolean garmentLoss = false;
        try
        {
            String sqlStatement = "\tselect CPBP.GARMENTMAINTENANCE from CONTRACTPRODUCTBGPROTECTION CPBP where CPBP.CONTRACTPRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                garmentLoss = "Y".equals(rs.getString(1));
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
        return garmentLoss;
    }

    @Override
    public boolean getMBYOForContractProduct(long contractProductID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean garmentLoss = false;
        try
        {
            String sqlStatement = "\tselect CPBP.MBYOPPERCENTAGE from CONTRACTPRODUCTBGPROTECTION CPBP where CPBP.CONTRACTPRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // A NULL percentage reads as 0.0 through getDouble, so NULL, zero and negative
                // values all give false.
                garmentLoss = rs.getDouble(1) > 0;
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
        return garmentLoss;
    }

    @Override
    public void clearMBYOForContractProduct(long contractProductID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // The "MBYOPPERCENTAGE > ?" condition, bound to 0, limits the update to rows that
            // actually have a positive percentage. Rows already at zero keep their user ID and
            // timestamp.
            String sqlStatement = "\tupdate CONTRACTPRODUCTBGPROTECTION CPBP "
                    +"\t\t set CPBP.MBYOPPERCENTAGE = ?, "
                    +"\t\t \t\t CPBP.SYSTEMUSER_ID = ?, "
                    +"\t\t \t\t CPBP.TIMESTAMP = ? "
                    +"  where CPBP.CONTRACTPRODUCT_ID = ? "
                    +"\t\t and CPBP.MBYOPPERCENTAGE > ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 0);
            // The audit user comes from the session of the current delegate, not from a parameter.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, contractProductID);
            stmt.setLong(index++, 0);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void storeAllProductBudgetProtectionForContractProduct(ContractComponentBgProtection contractBGP) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Do not run the query unless at least one parameter requires an update
            if(!contractBGP.isGarmentSetup() || !contractBGP.isGarmentMaintenance()
                    || !contractBGP.isGarmentLoss() || !contractBGP.isGarmentRepair()
                    || !(contractBGP.getMaterialMaintenancePercentage() > 0)
                    || !(contractBGP.getMBYOPercentage() > 0)) {
                // The SET list holds only the columns whose setting is off. TIMESTAMP always comes
                // last, with no trailing comma, so the clause stays valid whichever columns are
                // included. The material maintenance percentage is written to the
                // MMPSPECIFICPERCENTAGE column.
                String sqlStatement =
                        new StringBuilder("update CONTRACTPRODUCTBGPROTECTION CPBP ")
                                .append(" set CPBP.SYSTEMUSER_ID         = ?, ")
                                .append(!contractBGP.isGarmentSetup() ?
                                        " CPBP.GARMENTSETUP  = ?, " : "")
                                .append(!contractBGP.isGarmentMaintenance() ?
                                        " CPBP.GARMENTMAINTENANCE  = ?, " : "")
                                .append(!contractBGP.isGarmentLoss() ?
                                        " CPBP.GARMENTLOSS           = ?, " : "")
                                .append(!contractBGP.isGarmentRepair() ?
                                        " CPBP.GARMENTREPAIR  = ?, " : "")
                                .append(contractBGP.getMaterialMaintenancePercentage() <= 0 ?
                                        " CPBP.MMPSPECIFICPERCENTAGE = ?, " : "")
                                .append(contractBGP.getMBYOPercentage() <= 0 ?
                                        " CPBP.MBYOPPERCENTAGE           = ?, " : "")
                                .append(" CPBP.TIMESTAMP             = ? ")
                                .append(" where CPBP.CONTRACTPRODUCT_ID in ")
                                .append("(select CP.CONTRACTPRODUCT_ID ")
                                .append("  from CONTRACTPRODUCT CP ")
                                .append(" where CP.CONTRACT_ID = ?) ").toString();
                stmt = con.prepareStatement(sqlStatement);
                // Parameters must be bound in the same order and under the same conditions as the
                // columns were appended above. Example: with only garment setup off and MBYO at 0,
                // the binds are user, "N", 0, timestamp, contract ID, five in all.
                int idx = 1;
                stmt.setLong(idx++, getSysUserID());

                if (!contractBGP.isGarmentSetup()) {
                    stmt.setString(idx++, "N");
                }
                if (!contractBGP.isGarmentMaintenance()) {
                    stmt.setString(idx++, "N");
                }
                if (!contractBGP.isGarmentLoss()) {
                    stmt.setString(idx++, "N");
                }
                if (!contractBGP.isGarmentRepair()) {
                    stmt.setString(idx++, "N");
                }
                if (contractBGP.getMaterialMaintenancePercentage() <= 0) {
                    stmt.setDouble(idx++, 0);
                }
                if (contractBGP.getMBYOPercentage() <= 0) {
                    stmt.setDouble(idx++, 0);
                }
                // LocalDateTime.now() is converted in the JVM's default time zone, unlike
                // createOrStore, which builds the timestamp from epoch milliseconds.
                stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
                // The ID of the contract component is used as a CONTRACT_ID. The subquery widens
                // the update to every product row of that contract.
                stmt.setLong(idx++, contractBGP.getID());
                stmt.executeUpdate();
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void removeAllProductBudgetProtectionForContractProduct(ContractComponentBgProtection contractBGP) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Every product row of the contract gets all four flags set to "N" and both
            // percentages set to 0. COMPLIANCYRULE is left as it is.
            String sqlStatement = "update CONTRACTPRODUCTBGPROTECTION CPBP "
                        +" set CPBP.SYSTEMUSER_ID     = ?, "
                        +" CPBP.TIMESTAMP             = ?, "
                        +" CPBP.GARMENTSETUP          = ?, "
                        +" CPBP.GARMENTMAINTENANCE    = ?, "
                        +" CPBP.GARMENTLOSS           = ?, "
                        +" CPBP.GARMENTREPAIR         = ?, "
                        +" CPBP.MMPSPECIFICPERCENTAGE = ?, "
                        +" CPBP.MBYOPPERCENTAGE       = ? "
                        +" where CPBP.CONTRACTPRODUCT_ID in "
                        +"(select CP.CONTRACTPRODUCT_ID "
                        +"  from CONTRACTPRODUCT CP "
                        +" where CP.CONTRACT_ID = ?) ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The bind order follows the SET list exactly: user, timestamp, four flags, two
            // percentages, then the contract ID for the subquery.
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(idx++, "N");
            stmt.setString(idx++, "N");
            stmt.setString(idx++, "N");
            stmt.setString(idx++, "N");
            stmt.setDouble(idx++, 0);
            stmt.setDouble(idx++, 0);
            stmt.setLong(idx++, contractBGP.getID());

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
}
