/*
 * Stores BenchmarkCategory records, each a code and a description with the last user id and a
 * timestamp, in the BENCHMARKCATEGORY table. The constructor fills the inherited CREATE, LOAD,
 * STORE and REMOVE strings. create, store and loadInfo only bind parameters and execute on a
 * statement the caller supplies, so that statement must come from the matching string.
 * getCollection prepares its own select and adds a WHERE clause only when the selection criteria
 * produce one. getDBColumnByPropertyName maps the property names code and description to qualified
 * column names.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.BenchmarkCategory;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDBenchmarkCategory extends PersistenceDelegate<BenchmarkCategory> implements IPDBenchmarkCategory
{
    public PDBenchmarkCategory()
    {
        // The value list for the five columns comes from getParams(5), in the order create binds
        // them.
        CREATE = new StringBuilder("INSERT INTO BENCHMARKCATEGORY (BENCHMARKCATEGORY_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (")
                .append(getParams(5)).append(")").toString();

        LOAD = "SELECT BENCHMARKCATEGORY_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP FROM BENCHMARKCATEGORY WHERE BENCHMARKCATEGORY_ID = ? ";
        // The id is the last parameter, matching store, which binds it fifth.
        STORE = "UPDATE BENCHMARKCATEGORY SET  CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE BENCHMARKCATEGORY_ID = ? ";
        REMOVE = "DELETE FROM BENCHMARKCATEGORY WHERE BENCHMARKCATEGORY_ID = ? ";
    }

    /**
     * stores a benchmarkcategory in the database
     * @param stmt PreparedStatement
     * @param obj BenchmarkCategory
     * @throws Exception
     */
    @Override
    public void store(PreparedStatement stmt, BenchmarkCategory obj, long sysUserID) throws Exception
    {
        BenchmarkCategory benchmark  = obj;

        int index = 1;
        stmt.setString(index++, benchmark.getCode());
        stmt.setString(index++, benchmark.getDescription());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // The id goes last for the WHERE clause; an update that changes no row raises
        // NO_DATA_FOUND to the caller.
        stmt.setLong(index++, obj.getID());

        int rows = stmt.executeUpdate();

        if(rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }



    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws obvatia.exceptions.ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = "SELECT BENCHMARKCATEGORY_ID, CODE, DESCRIPTION ,SYSTEMUSER_ID, TIMESTAMP   FROM BENCHMARKCATEGORY ";
            String sqlWhere = getSQLWhere(sc);
            // The WHERE text is appended, and its variables bound, only when getSQLWhere returns
            // non-null; otherwise every category is selected.
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(new StringBuilder("WHERE ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            BenchmarkCategory benchmark;
            while (rs.next())
            {
                benchmark = new BenchmarkCategory(rs.getLong(1));
                benchmark.setCode(rs.getString(2));
                benchmark.setDescription(rs.getString(3));
                benchmark.setSystemUserID(rs.getLong(4));
                benchmark.setTimestamp(rs.getTimestamp(5));
                al.add(benchmark);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled failure this can be null if the failure came before the list was
        // created, or else a partly filled list.
        return al;
    }
    @Override
    public void loadInfo(PreparedStatement stmt, BenchmarkCategory obj) throws Exception
    {
        ResultSet rs=null;
        try
        {
            BenchmarkCategory benchmark = obj;
            // LOAD's only parameter is the id; reading starts at column 2 because column 1 is the
            // id already on the object.
            stmt.setLong(1, benchmark.getID());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                benchmark.setCode(rs.getString(2));
                benchmark.setDescription(rs.getString(3));
                benchmark.setSystemUserID(rs.getLong(4));
                benchmark.setTimestamp(rs.getTimestamp(5));
            }
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }finally{
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(BenchmarkCategory obj) throws ServerArchipelException
    {
    }

    @Override
    public long create(PreparedStatement stmt, BenchmarkCategory obj, long sysUserID) throws Exception
    {

        BenchmarkCategory benchmark  = obj;
        long id = 0;
        // The id is fetched and set on obj before execute, so obj keeps it even if the insert
        // fails.
        id = super.getTableNextID(Transaction.getConnection(),
                                  "BENCHMARKCATEGORY");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setString(2, benchmark.getCode());
        stmt.setString(3, benchmark.getDescription());
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
        stmt.execute();
        return id;
    }

    @Override
    protected void actionsBeforeCreatePO(BenchmarkCategory obj) throws ServerArchipelException
    {
    }

    @Override
    protected void actionsBeforeStorePO(BenchmarkCategory obj) throws ServerArchipelException
    {
    }

    public static String getDBColumnByPropertyName(String propertyName)
    {

        // Any other name throws IllegalArgumentException, and a null name throws
        // NullPointerException from equals.
        if (propertyName.equals("code"))
        {
            return "BENCHMARKCATEGORY.CODE";
        }
        else if (propertyName.equals("description"))
        {
            return "BENCHMARKCATEGORY.DESCRIPTION";
        }
        else
        {
            throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(propertyName).toString());
        }
    }

    @Override
    public String getDBColumnByProperty(String propertyName)
    {
        return getDBColumnByPropertyName(propertyName);
    }

}
