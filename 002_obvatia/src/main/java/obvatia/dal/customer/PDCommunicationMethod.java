/*
 * Persists CommunicationMethod records in the COMMUNICATIONMETHOD table and their per-language
 * descriptions through a DescriptionObjectPDHelper bound to COMMUNICATIONMETHOD_DESC. The
 * constructor fills the inherited CREATE, LOAD, STORE and REMOVE templates, and the overridden
 * create, loadInfo and store bind values into statements built from them, in the same column
 * order. After a create or store, a hook keeps at most one method flagged as default by clearing
 * the flag on every other default method. Queries run on the connection from
 * Transaction.getConnection(), and SQL failures go to ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence <code>CommunicationMethod</code>.
 * 
 */
@Repository
public class PDCommunicationMethod extends PersistenceDelegate<CommunicationMethod> implements IPDCommunicationMethod
{
    /**
     * Description helper that reads and writes the per-language description rows for each
     * communication method ID; initialize points it at its table.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    /**
     * In STORE the ID comes last, after the four SET columns, so store must bind the ID as
     * parameter 5.
     */
    @Autowired
    public PDCommunicationMethod(DescriptionObjectPDHelper pdDescriptionObject)
	{
    	this.pdDescriptionObject = pdDescriptionObject;
        REMOVE = "delete from COMMUNICATIONMETHOD where communicationmethod_id = ? ";
        CREATE = new StringBuilder("insert into COMMUNICATIONMETHOD ").append("(communicationmethod_id, code, defaultcommunicationmethod, systemuser_id, timestamp) values (").append(getParams(5)).append(") ")
                .toString();
        LOAD = "select communicationmethod_id, code, defaultcommunicationmethod, systemuser_id, timestamp from COMMUNICATIONMETHOD where communicationmethod_id = ? ";
        STORE = "update COMMUNICATIONMETHOD set code = ?, defaultcommunicationmethod = ?, systemuser_id = ?, timestamp = ? where communicationmethod_id = ? ";
    }
    
    /**
     * Runs after constructor injection, so the helper is bound to COMMUNICATIONMETHOD_DESC before
     * any description is loaded or stored.
     */
    @PostConstruct
    public void initialize()
	{
		pdDescriptionObject.initialize("COMMUNICATIONMETHOD_DESC");
	}
    

    /**
     * A newly created method is handled like a stored one, so creating a default method also
     * clears the default flag on the others.
     */
    @Override
    protected void actionsAfterCreatePO(CommunicationMethod obj) throws ServerArchipelException
    {
        actionsAfterStorePO(obj);
    }

    /**
     * Keeps the default flag unique. For example, if A is default and C is saved with the flag
     * set, A is set to N and stored again, while a non-default B is left alone.
     */
    @Override
    protected void actionsAfterStorePO(CommunicationMethod obj) throws ServerArchipelException
    {
        CommunicationMethod comm = obj;

        // nothing to do if this communication method is not the default one
        if (!comm.isDefault())
        {
            return;
        }

        // retrieve list of all communication method except this one
        SelectionCriteria sc = new SelectionCriteria();
        // The numeric arguments are passed on to SelectionCriteria as they stand; the condition is
        // on the "id" property, which getDBColumnByProperty maps to COMMUNICATIONMETHOD_ID.
        sc.addCondition("id", 2, Long.valueOf(comm.getID()), 9);
        ArrayList restCM = getCollection(sc);
        if (restCM == null || restCM.size() == 0)
        {
            return;
        }

        // delete default from all other communication methods
        Iterator it = restCM.iterator();
        while (it.hasNext())
        {
            CommunicationMethod cm = (CommunicationMethod) it.next();
            if (cm.isDefault())
            {
                // If the inherited store runs this hook again for cm, it returns at once because
                // cm is no longer default, so the loop does not recurse further.
                cm.setDefault(false);
                store(cm);
            }
        }
    }

    /**
     * Binds the STORE template: code, the default flag as "Y" or "N", the acting user, the current
     * time, then the ID for the WHERE clause.
     */
    @Override
    public void store(PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception
    {
        CommunicationMethod communicationMethod = obj;
        int index = 1;
        stmt.setString(index++, communicationMethod.getCode());
        stmt.setString(index++, communicationMethod.isDefault() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, obj.getID());

        // execute
        int rows = stmt.executeUpdate(); 
        // An update that matched no row means the ID no longer exists, and this is reported as an
        // SQLException carrying the NO_DATA_FOUND code.
        if (rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Descriptions are written only after the main row update succeeded, under the same ID and
        // user.
        pdDescriptionObject.storeDescriptions(communicationMethod.getID(), sysUserID, communicationMethod.getAllDescriptions());
    }

    /**
     * Builds the SELECT from sc. A "loadOnlyCurrentDescription" condition set to true adds a
     * description subselect for the session language as column 6; otherwise all descriptions are
     * loaded through the helper for each row.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try
        {
            boolean loadOnlyCurrentDesc = false;

            if (sc != null)
            {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("loadOnlyCurrentDescription");
                if (co != null && co.value instanceof Boolean && ((Boolean) co.value).booleanValue())
                {
                    loadOnlyCurrentDesc = true;
                }
                // The flag condition is removed from the caller's criteria before the WHERE clause
                // is built from sc; the criteria object is changed in place.
                sc.removeCondition(co);
            }

            long languageID = getSession().getCurrentLanguage().getID();

            String sqlStatement = new StringBuilder("SELECT COMMUNICATIONMETHOD_ID, CODE, DEFAULTCOMMUNICATIONMETHOD, SYSTEMUSER_ID, TIMESTAMP ").append(
                    loadOnlyCurrentDesc ? new StringBuilder(", ").append(getCFsDescriptionSubSelect("COMMUNICATIONMETHOD.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", new StringBuilder()
                            .append(languageID).toString())).toString() : "").append("FROM COMMUNICATIONMETHOD ").toString();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(new StringBuilder("WHERE ").append(sqlWhere).toString());
            }

            // Bind variables are applied only when a WHERE clause was produced, because without
            // one the statement has no placeholders.
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
            {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity for the list; it does not limit how many
            // rows are read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1);
                String code = rs.getString(2);

                CommunicationMethod communicationMethod = new CommunicationMethod(id);
                communicationMethod.setCode(code);
                communicationMethod.setDefault(rs.getString(3).equals("Y"));
                communicationMethod.setSystemUserID(rs.getLong(4));
                communicationMethod.setTimestamp(rs.getTimestamp(5));
                // With the flag set, only the session language's description from column 6 is
                // attached; otherwise every stored description is loaded.
                if (loadOnlyCurrentDesc)
                {
                    communicationMethod.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
                }
                else
                {
                    communicationMethod.setAllDescriptions(pdDescriptionObject.loadDescriptions(id));
                }

                al.add(communicationMethod);
            }
        }
        catch (SQLException e)
        {
            // If handle returns instead of throwing, the result is null when the failure came
            // before the query ran, or holds only the rows read so far.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * Binds the object's ID into the LOAD template and copies columns 2 to 5 onto the same object.
     * Column 1 is the ID, which is already known. Only the result set is closed here, because the
     * statement belongs to the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CommunicationMethod obj) throws Exception
    {
        ResultSet rs = null;
        try
        {
            CommunicationMethod communicationMethod = obj;
            stmt.setLong(1, communicationMethod.getID());
            rs = stmt.executeQuery();

            // A missing row is reported with the same NO_DATA_FOUND SQLException that store uses.
            if (!rs.next())
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            communicationMethod.setCode(rs.getString(2));
            communicationMethod.setDefault(rs.getString(3).equals("Y"));
            communicationMethod.setSystemUserID(rs.getLong(4));
            communicationMethod.setTimestamp(rs.getTimestamp(5));
            communicationMethod.setAllDescriptions(pdDescriptionObject.loadDescriptions(communicationMethod.getID()));
        }
        finally
        {
            DbUtils.close(rs);
        }
    }

    /**
     * Takes the next ID from getTableNextID and writes it back to obj before the insert, so the
     * caller and the description rows both use the new ID.
     */
    @Override
    public long create(PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception
    {
        CommunicationMethod communicationMethod = obj;
        long id = 0;

        // find out next free values of needed ID's
        id = getTableNextID(Transaction.getConnection(), "COMMUNICATIONMETHOD");

        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setString(2, communicationMethod.getCode());
        stmt.setString(3, communicationMethod.isDefault() ? "Y" : "N");
        stmt.setLong(4, sysUserID);
        stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

        // The result of execute is not checked; descriptions are stored right after the insert
        // under the new ID.
        stmt.execute();

        pdDescriptionObject.storeDescriptions(id, sysUserID, communicationMethod.getAllDescriptions());

        return id;
    }

    /**
     * Only the "id" property is mapped to a column; any other name throws
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    @Override
    public String getDBColumnByProperty(String property)
    {
        if (property.equals("id"))
        {
            return "COMMUNICATIONMETHOD_ID";
        }
        else
        {
            throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
        }
    }

    /**
     * @param customerID
     * @return comunicationMethodCode
     * @throws ServerArchipelException
     */
    @Override
    public String getCommunicationMethodCodeForPrintingOrderForms(long customerID) throws ServerArchipelException
    {
        // Joins the customer to its communication method and returns that method's code. It
        // returns the empty string when the customer is not found, and also when handle returns
        // after an SQLException.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String comunicationMethodCode = "";

        try
        {
           
            String sqlStatement = " select cm.code "
            					+ " from communicationmethod cm,customer cu "
            					+ " where cm.communicationmethod_id=cu.communicationmethod_id "
            					+ " and cu.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            // Only the first row is read, because customer_id selects a single customer.
            if(rs.next()){
            	comunicationMethodCode = rs.getString(1);
            }
            
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return comunicationMethodCode;
    }
}
