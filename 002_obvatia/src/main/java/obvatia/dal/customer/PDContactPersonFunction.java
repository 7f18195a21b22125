/*
 * Persists ContactPersonFunction records in CONTACTPERSONFUNCTION, together with their
 * per-language descriptions, through a DescriptionObjectPDHelper bound to
 * CONTACTPERSONFUNCTION_DESC. The constructor sets the inherited SQL templates, and create,
 * loadInfo and store bind parameters in the order those templates declare. getCollection returns
 * criteria-filtered lists sorted by code with all descriptions attached.
 * getAllContactPersonFunctionsForLanguageCode either joins to a single language's description or
 * loads all descriptions for each row.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContactPersonFunction;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence <code>ContactPersonFunction</code>.
 * 
 */
@Repository
public class PDContactPersonFunction extends PersistenceDelegate<ContactPersonFunction> implements IPDContactPersonFunction
{
    /**
     * Reads and writes description rows keyed by contact person function ID; it is bound to its
     * table in initialize.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    
    /**
     * The STORE template ends with the ID in its WHERE clause, so store binds the ID as parameter
     * 4.
     */
    @Autowired
    public PDContactPersonFunction(DescriptionObjectPDHelper pdDescriptionObject)
	{
    	this.pdDescriptionObject = pdDescriptionObject;
        CREATE = new StringBuilder("insert into CONTACTPERSONFUNCTION ").append("(contactpersonfunction_id, code, systemuser_id, timestamp) values (").append(getParams(4)).append(")").toString();
        LOAD = "select contactpersonfunction_id, code, systemuser_id, timestamp from CONTACTPERSONFUNCTION where contactpersonfunction_id = ? ";
        STORE = "update CONTACTPERSONFUNCTION set code = ?, systemuser_id = ?, timestamp = ? " + "  where contactpersonfunction_id = ?";
        REMOVE = "delete from CONTACTPERSONFUNCTION where contactpersonfunction_id = ?";
    }
    
    /**
     * Binds the helper to CONTACTPERSONFUNCTION_DESC after injection and before any description
     * access.
     */
    @PostConstruct
    public void initialize()
	{
		pdDescriptionObject.initialize("CONTACTPERSONFUNCTION_DESC");
	}

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try
        {
            String sqlStatement = "SELECT CONTACTPERSONFUNCTION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP FROM CONTACTPERSONFUNCTION ";
            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                sqlStatement = sqlStatement.concat(new StringBuilder("WHERE ").append(sqlWhere).toString());
            }
            // The ORDER BY is appended after the optional WHERE clause, so results are always
            // sorted by code.
            sqlStatement = sqlStatement.concat(" ORDER BY CONTACTPERSONFUNCTION.CODE");
                    
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
            {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1);

                ContactPersonFunction contactPersonFunction = new ContactPersonFunction(id);
                contactPersonFunction.setCode(rs.getString(2));
                contactPersonFunction.setSystemUserID(rs.getLong(3));
                contactPersonFunction.setTimestamp(rs.getTimestamp(4));
                // Each row triggers a separate description load through the helper, keyed by the
                // row's ID.
                contactPersonFunction.setAllDescriptions(pdDescriptionObject.loadDescriptions(id));

                al.add(contactPersonFunction);
            }

        }
        catch (Exception e)
        {
            // Unlike the communication method version, this catch takes any Exception. If handle
            // returns, the list may be null or only partly filled.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * The ID comes from getTableNextID and is set on obj before the insert, so description rows
     * are stored under the same ID.
     */
    @Override
    public long create(PreparedStatement stmt, ContactPersonFunction obj, long sysUserID) throws Exception
    {
        ContactPersonFunction cpFunction = obj;
        long id = 0;

        // find out next free values of needed ID's
        id = getTableNextID(Transaction.getConnection(), "CONTACTPERSONFUNCTION");

        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setString(2, cpFunction.getCode());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));

        // The execute result is not checked before the descriptions are written.
        stmt.execute();

        pdDescriptionObject.storeDescriptions(id, sysUserID, cpFunction.getAllDescriptions());

        return id;
    }

    /**
     * Fills code, user and timestamp from columns 2 to 4 of the LOAD query for the object's ID. It
     * throws NO_DATA_FOUND when no row exists, and closes only the result set.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContactPersonFunction obj) throws Exception
    {
        ResultSet rs = null;
        try
        {
            ContactPersonFunction cpFunction = obj;
            stmt.setLong(1, cpFunction.getID());
            rs = stmt.executeQuery();

            if (!rs.next())
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            cpFunction.setCode(rs.getString(2));
            cpFunction.setSystemUserID(rs.getLong(3));
            cpFunction.setTimestamp(rs.getTimestamp(4));
            cpFunction.setAllDescriptions(pdDescriptionObject.loadDescriptions(cpFunction.getID()));
        }
        finally
        {
            DbUtils.close(rs);
        }
    }

    @Override
    public void store(PreparedStatement stmt, ContactPersonFunction obj, long sysUserID) throws Exception
    {
        ContactPersonFunction cpFunction = obj;
        stmt.setString(1, cpFunction.getCode());
        stmt.setLong(2, sysUserID);
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        // The ID is bound last to match the WHERE clause of STORE.
        stmt.setLong(4, obj.getID());

        // Zero updated rows means the ID is gone, so the method throws before any description is
        // written.
        int rows = stmt.executeUpdate(); 
        if (rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        pdDescriptionObject.storeDescriptions(cpFunction.getID(), sysUserID, cpFunction.getAllDescriptions());
    }

    /**
     * Given a language code such as "en", it returns only functions that have a description row in
     * that language, because the joins are inner joins, and each carries that single description
     * text. Given null, it returns every function with all of its descriptions.
     */
    @Override
    public ArrayList<ContactPersonFunction> getAllContactPersonFunctionsForLanguageCode(String languageCode) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContactPersonFunction> al = null;

        try
        {
            String sqlStatement = "";

            // The language code selects both the query text and whether parameter 1 exists, so the
            // same test guards the binding and the row mapping below.
            if (languageCode != null)
            {
                sqlStatement = "" + " select cpf.contactpersonfunction_id, cpf.code, lang.code, cpfd.description "
                        + " from contactpersonfunction cpf, contactpersonfunction_desc cpfd, languages lang "
                        + " where"
                        + " cpf.contactpersonfunction_id = cpfd.contactpersonfunction_id "
                        + " and cpfd.language_id = lang.language_id "
                        + " and lang.code = ? ";
            }
            else
            {
            	// This query has no placeholder, which is why the binding below is skipped when
            	// languageCode is null.
            	sqlStatement = ""
            			+ " select cpf.contactpersonfunction_id, cpf.code "
            			+ " from contactpersonfunction cpf ";

            }

            stmt = con.prepareStatement(sqlStatement);
            if (languageCode != null)
            {
                stmt.setString(1, languageCode);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<ContactPersonFunction>(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1);

                ContactPersonFunction contactPersonFunction = new ContactPersonFunction(id);
                contactPersonFunction.setCode(rs.getString(2));
                // Column 4 exists only in the language-filtered query; the other query returns
                // just two columns.
                if (languageCode != null)
                {
                    contactPersonFunction.setDescription(rs.getString(4));
                }
                else
                {
                    contactPersonFunction.setAllDescriptions(pdDescriptionObject.loadDescriptions(contactPersonFunction.getID()));
                }
                al.add(contactPersonFunction);
            }
        }
        catch (Exception e)
        {
            // If handle returns, the method yields null or the rows read before the failure.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

}
