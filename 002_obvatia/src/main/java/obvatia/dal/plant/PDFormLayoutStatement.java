/*
 * Persists the statement settings of a form layout in FORMLAYOUTSTATEMENT, one row per layout
 * keyed by FORMLAYOUT_ID. The constructor installs the inherited SQL from static builders. create
 * and store both go through createOrStore, which binds placeholders in the order each statement
 * expects. loadInfo and getCollection map the five selected columns back onto objects. The
 * statement's own ID is the layout ID, which PDFormLayout copies in before saving.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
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
public final class PDFormLayoutStatement extends PersistenceDelegate<FormLayoutStatement> implements IPDFormLayoutStatement
{
    /**
     * The select-one statement filters by FORMLAYOUT_ID; select-all filters only by the selection criteria.
     */
    public PDFormLayoutStatement()
    {
            // Column order in each SQL string must match the index order used in createOrStore and
            // loadInfo.
            CREATE = getSQLInsert();
            STORE = getSQLUpdate();
            REMOVE = getSQLDelete();
            LOAD = getSQLSelectOneRecord();
    }

    @Override
    public ArrayList<FormLayoutStatement> getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = getSQLSelectAll();
            // A null WHERE clause means no conditions, so every statement row is returned.
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null)
                sqlStatement = sqlStatement.concat(" where " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // doBindVariables fills the placeholders of the selection criteria.
            if(sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only the list's starting capacity.
            al = new ArrayList(rs.getFetchSize());
            while(rs.next()){
            	long id = rs.getLong(1);
            	// The index starts at 0 and is pre-incremented, so reading begins at column 1;
            	// column 1 (FORMLAYOUT_ID) serves as both the statement ID and its form layout ID.
            	int index = 0;
            	FormLayoutStatement formLayoutStatement = new FormLayoutStatement(id);
            formLayoutStatement.setFormLayout(new FormLayout(rs.getLong(++index)));
            formLayoutStatement.setUsage(rs.getInt(++index));
            formLayoutStatement.setChargeStatementHandling("Y".equals(rs.getString(++index)));
            formLayoutStatement.setSystemUserID(rs.getLong(++index));
            formLayoutStatement.setTimestamp(rs.getTimestamp(++index));
            al.add(formLayoutStatement);
            }
            return al;
        }
        catch(final Exception e)
        {
            // If the handler returns instead of throwing, the list returned may be null or only
            // partly filled.
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long create(PreparedStatement stmt, FormLayoutStatement formLayoutStatement, long sysUserID) throws Exception
    {
        // Create binds the ID first for the insert, while store binds it last for the WHERE
        // clause.
        return createOrStore(stmt, formLayoutStatement, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, FormLayoutStatement formLayoutStatement, long sysUserID) throws Exception
    {
        createOrStore(stmt, formLayoutStatement, sysUserID, false);
    }

    public long createOrStore(PreparedStatement stmt, PersistentObject persistentObject, long sysUserID, boolean createOperation) throws Exception
    {
        // On create, the ID is 1, usage 2, handling 3, user 4 and timestamp 5. On store, usage is
        // 1 through timestamp 4, with the ID at 5.
        int index = 1;
        FormLayoutStatement formLayoutStatement = (FormLayoutStatement)persistentObject;
        if (createOperation)
        	stmt.setLong(index++, formLayoutStatement.getID());
        stmt.setLong(index++, formLayoutStatement.getUsage());
        stmt.setString(index++, formLayoutStatement.isChargeStatementHandling() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the server clock at save time.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if(!createOperation)
        	stmt.setLong(index++, formLayoutStatement.getID());
        int rows = stmt.executeUpdate();
        // Zero rows on an update means no row exists for that layout ID, which is reported as
        // NO_DATA_FOUND; inserts are not checked.
        if(!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        // No new ID is generated; the layout ID already on the object is returned.
        return formLayoutStatement.getID();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, FormLayoutStatement statement) throws Exception
    {
        ResultSet rs = null;
        try
        {
        	int index = 1;
            FormLayoutStatement formLayoutStatement = statement;
            // The placeholder takes the statement ID, which equals the layout ID.
            stmt.setLong(1, formLayoutStatement.getID());
            rs = stmt.executeQuery();
            if(!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 becomes the form layout and the columns after it line up with the select.
            formLayoutStatement.setFormLayout(new FormLayout(rs.getLong(index++)));
            formLayoutStatement.setUsage(rs.getInt(index++));
            formLayoutStatement.setChargeStatementHandling("Y".equals(rs.getString(index++)));
            formLayoutStatement.setSystemUserID(rs.getLong(index++));
            formLayoutStatement.setTimestamp(rs.getTimestamp(index++));
            
        }
        finally
        {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    private static String getSQLSelectAll()
    {
            // Same columns as the select-one query, so getCollection and loadInfo read identical
            // positions.
            return " select FORMLAYOUT_ID, USAGE, CHARGESTATEMENTHANDLING, SYSTEMUSER_ID, TIMESTAMP  from FORMLAYOUTSTATEMENT ";
    }

    private static String getSQLSelectOneRecord()
    {
            return " select FORMLAYOUT_ID, USAGE, CHARGESTATEMENTHANDLING, SYSTEMUSER_ID, TIMESTAMP  from FORMLAYOUTSTATEMENT  where FORMLAYOUT_ID = ?";
    }

    private static String getSQLInsert()
    {
            // The parameter list from getParams(5) must match the five listed columns and the
            // create binding order.
            return " insert into FORMLAYOUTSTATEMENT (FORMLAYOUT_ID, USAGE, CHARGESTATEMENTHANDLING, SYSTEMUSER_ID, TIMESTAMP) "
            + " values ( " + getParams(5) + " )";
    }

    private static String getSQLUpdate()
    {
            // The key comes last, matching createOrStore's update binding.
            return " update FORMLAYOUTSTATEMENT "
            + " set USAGE = ?, CHARGESTATEMENTHANDLING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where FORMLAYOUT_ID = ?";
    }

    private static String getSQLDelete()
    {
            // Deletes by layout ID, so it removes the one statement row of that layout.
            return "delete from FORMLAYOUTSTATEMENT where FORMLAYOUT_ID = ?";
    }
}
