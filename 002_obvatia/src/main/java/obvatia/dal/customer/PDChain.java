/*
 * Maps Chain objects to rows of the CHAIN table and back, on the connection returned by
 * Transaction.getConnection(). The constructor fills the inherited CREATE, LOAD, STORE and REMOVE
 * SQL strings. create, store and loadInfo bind parameters into a PreparedStatement they are given,
 * in the column order of those strings. Two percentage fields use -999 in the object to stand for
 * a NULL column. create, store and loadInfo turn -999 into NULL and NULL back into -999, and
 * getCollection reads NULL as -999 too.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Chain;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDChain extends PersistenceDelegate<Chain> implements IPDChain {

    public PDChain() {
        // The seven columns here are bound by create at indices 1 to 7 in exactly this order, so
        // adding or moving a column means changing both places and the getParams count.
        CREATE = new StringBuilder ("insert into CHAIN (chain_id, code, name, systemuser_id, " +
                "timestamp, internalcalcpercentagelog, " +
                "internalcalcpercentagecog) " +
                "values (").append(getParams(7)).append(")").toString();

        LOAD = "select chain_id, code, name, systemuser_id, timestamp, " +
                "internalcalcpercentagelog, internalcalcpercentagecog from CHAIN where chain_id = ? " ;

        // The six SET placeholders come first and chain_id comes last, so store must bind the key
        // at index 7, after both percentages.
        STORE = "update CHAIN set code = ?, name = ?, systemuser_id = ?, timestamp = ?, " +
                "internalcalcpercentagelog = ?, internalcalcpercentagecog = ? " +
                "  where chain_id = ?";
        REMOVE = "delete from CHAIN where chain_id = ?";
    }

    /**
     * Binds fields in STORE order with a running index, which ends on 7 for chain_id. The system
     * user and time come from the arguments and the clock, not from the object. An update that
     * touches no row means no CHAIN row has this ID, and it is raised as an SQLException carrying
     * the NO_DATA_FOUND code.
     */
    public void store(PreparedStatement stmt, Chain obj, long sysUserID) throws Exception {
        Chain chain=obj;
        double intCalc;
        int index = 1;

        stmt.setString(index++, chain.getCode());
        stmt.setString(index++, chain.getName());
        stmt.setLong(index++, sysUserID);
        // The timestamp is taken when the statement is bound, so every update stamps the row with
        // the current server time.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        //empty values = -999
        if (chain.getInternalCalcPercentageLog() == -999)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else {
            intCalc = chain.getInternalCalcPercentageLog();
            stmt.setDouble(index++, intCalc);
        }

        if (chain.getInternalCalcPercentageCog()== -999)
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        else {
            intCalc = chain.getInternalCalcPercentageCog();
            stmt.setDouble(index++, intCalc);
        }

        // After the two percentage branches index is always 7, whichever branch ran. For example,
        // 1 code, 2 name, 3 user, 4 time, 5 log, 6 cog, 7 id.
        stmt.setLong(index++, (obj).getID());

        int rows = stmt.executeUpdate();
        if(rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }


    /**
     * Runs its own query instead of LOAD so that optional criteria can narrow the result. Every
     * exception is passed to ExceptionHandlerServer.handle, and the result set and statement are
     * closed in the finally block either way.
     */
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlWhere;
        String sqlStatement;

        double intCalc;

        try {
            // WHERE 0=0 is always true, so extra criteria can always be appended with AND without
            // checking whether a WHERE clause already exists.
            sqlStatement = " select CHAIN_ID, CODE, NAME, SYSTEMUSER_ID, TIMESTAMP, " +
                    "INTERNALCALCPERCENTAGELOG, INTERNALCALCPERCENTAGECOG from CHAIN " +
                    "WHERE 0=0 ";
            //get a sql string representing another criterias
            sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);

            //assign the binded variable values with real values only for
            //other criterias
            if(sqlWhere != null) {
                // Only the criteria add placeholders to this query, so binding starts at the first
                // position and is skipped when there are no criteria.
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list, which still grows with
            // each row. A fetch size of 0 simply gives an empty starting list.
            al = new ArrayList<Chain>(rs.getFetchSize());
            while(rs.next()) {
                Chain chain = new Chain(rs.getLong(1));

                chain.setCode(rs.getString(2));
                chain.setName(rs.getString(3));
                chain.setSystemUserID(rs.getLong(4));
                chain.setTimestamp(rs.getTimestamp(5));

                // getDouble returns 0 for SQL NULL, so wasNull must be checked right after the
                // read to tell a stored 0 from a missing value.
                intCalc = rs.getDouble(6);
                if(rs.wasNull()) {
                    // should be -999
                    chain.setInternalCalcPercentageLog(-999 );
                } else {
                    chain.setInternalCalcPercentageLog(intCalc);
                }

                intCalc = rs.getDouble(7);
                if(rs.wasNull()) {
                    // should be -999
                    chain.setInternalCalcPercentageCog(-999 );
                } else {
                    chain.setInternalCalcPercentageCog(intCalc);
                }

                al.add(chain);
            }

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Binds the ID to LOAD's single placeholder. Column 1 is that same ID, so reading starts at
     * column 2. Only the result set is closed here, because the statement is passed in by the
     * caller.
     */
    public void loadInfo(PreparedStatement stmt, Chain obj) throws Exception {
        ResultSet rs = null;
        double intCalc;

        try {
            Chain chain = obj;
            stmt.setLong(1, chain.getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                chain.setCode(rs.getString(2));
                chain.setName(rs.getString(3));
                chain.setSystemUserID(rs.getLong(4));
                chain.setTimestamp(rs.getTimestamp(5));

                intCalc = rs.getDouble(6);
                if(rs.wasNull()) {
                    chain.setInternalCalcPercentageLog(-999 );
                } else {
                    chain.setInternalCalcPercentageLog(intCalc);
                }

                intCalc = rs.getDouble(7);
                if(rs.wasNull()) {
                    chain.setInternalCalcPercentageCog(-999 );
                } else {
                    chain.setInternalCalcPercentageCog(intCalc);
                }
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        finally { DbUtils.close(rs); }
    }


    public void loadDetails(Chain obj) throws ServerArchipelException {
        Chain c = obj;
        //left empty
    }


    /**
     * Takes the next key for CHAIN from getTableNextID on the transaction connection. It binds the
     * key at position 1 and sets it on obj before the insert runs, then returns it.
     */
    public long create(PreparedStatement stmt, Chain obj, long sysUserID) throws Exception {
        Chain chain = obj;
        long id = 0;
        id = getTableNextID(Transaction.getConnection(), "CHAIN");
        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setString(2, chain.getCode());
        stmt.setString(3, chain.getName());
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

        //empty values = -999
        if (chain.getInternalCalcPercentageLog() == -999)
            stmt.setNull(6, java.sql.Types.NUMERIC);
        else
            stmt.setDouble(6, chain.getInternalCalcPercentageLog());

        if (chain.getInternalCalcPercentageCog()== -999)
            stmt.setNull(7, java.sql.Types.NUMERIC);
        else
            stmt.setDouble(7, chain.getInternalCalcPercentageCog());

        stmt.execute();
        return id;
    }

    /**
     * @see IPDChain#getChainsForDebtorsForBusinessUnit(long)
     */
    public List<Chain> getChainsForDebtorsForBusinessUnit(long businessUnitID) throws ServerArchipelException{
        // Collects the distinct chains of active customers that are their own debtor (DEBTOR_ID
        // equals CUSTOMER_ID) and whose default invoice business unit is the given one. DISTINCT
        // is needed because the join yields one row per matching customer. Its column order
        // differs from LOAD: the percentages are at 4 and 5, and user and timestamp at 6 and 7.
        // The running index follows that order. No wasNull check is made here, so a NULL
        // percentage arrives as 0, not -999.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The list is created before the query, so a business unit with no matching customers
        // yields an empty list.
        List<Chain> chains = new ArrayList<Chain>();
        String sqlStatement;

        Chain chain;
        int index;

        try {
            sqlStatement = "select distinct C.CHAIN_ID, \n" +
                    "                C.CODE, \n" +
                    "                C.NAME, \n" +
                    "                C.INTERNALCALCPERCENTAGELOG, \n" +
                    "                C.INTERNALCALCPERCENTAGECOG, \n" +
                    "                C.SYSTEMUSER_ID, \n" +
                    "                C.TIMESTAMP \n" +
                    "  from CHAIN C, CUSTOMER CU \n" +
                    " where C.CHAIN_ID = CU.CHAIN_ID \n" +
                    "   and CU.ACTIVE = ? \n" +
                    "   and CU.DEBTOR_ID = CU.CUSTOMER_ID \n" +
                    "   and CU.DEFAULTINVOICEBUSINESSUNIT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // ACTIVE is bound as the string Y, so only customers flagged exactly Y are counted.
            stmt.setString(index++, "Y");
            stmt.setLong(index++, businessUnitID);

            rs = stmt.executeQuery();

            while(rs.next()) {
                index = 1;
                chain = new Chain(rs.getLong(index++));

                chain.setCode(rs.getString(index++));
                chain.setName(rs.getString(index++));
                chain.setInternalCalcPercentageLog(rs.getDouble(index++));
                chain.setInternalCalcPercentageCog(rs.getDouble(index++));
                chain.setSystemUserID(rs.getLong(index++));
                chain.setTimestamp(rs.getTimestamp(index++));

                chains.add(chain);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return chains;
    }

}
