/*
 * Persists child rows that belong to a parent record, on top of PersistenceDelegate. Subclasses
 * supply the SQL text through the constructor and REMOVE_ALL, plus the parent-aware create, store,
 * getParentID and getErrorMessage implementations. create(T) and store(T) prepare one statement on
 * the transaction connection and wrap the write in before/after hooks that conversion sessions
 * skip. storeAll sorts a list by DB flag and sends each row to insert, update or delete through
 * three shared statements. Duplicate-key and primary-key SQL errors become
 * UniqueConstrainedException when the unique-constraint logging flag is off; other failures go to
 * ExceptionHandlerServer.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class PDPOChild<T extends PersistentObject & IPOChild> extends PersistenceDelegate<T> implements IPDPOChild<T>
{
    public static class ChildComparator<T extends IPOChild> implements Comparator<T>
    {
        @Override
        public int compare(T po1, T po2)
        {
            // Two flags that are neither 'D' nor 'U' also tie, through the final return 0, so
            // distinct unknown flags keep their relative order.
            if (po1.getDbFlag() == po2.getDbFlag())
                return 0;
            if (po1.getDbFlag() == 'D')
                return -1;
            if (po2.getDbFlag() == 'D')
                return 1;
            if (po1.getDbFlag() == 'U')
                return -1;
            if (po2.getDbFlag() == 'U')
                return 1;
            return 0;
        }
    }

    /**
     * Statement text for removeAll, taking the parent ID as its first bind parameter; it stays
     * null unless a subclass sets it, and removeAll refuses to run while it is null.
     */
    protected String REMOVE_ALL = null;

    /**
     * Stores the insert, update and delete statement texts in the inherited CREATE, STORE and
     * REMOVE fields, which every prepareStatement call in this class reads.
     */
    public PDPOChild (String create, String store, String remove)
    {
        this.CREATE = create;
        this.STORE = store;
        this.REMOVE = remove;
    }

    /**
     * Don't use this method, it is kept for compatibility with parent class.
     * @param stmtLoad
     * @param po
     * @throws Exception
     */
    @Override
    @Deprecated
    public void loadInfo(PreparedStatement stmtLoad,T po) throws Exception
    {
        // The supplied statement is ignored; loading goes through the cache-aware overload.
        loadInfo(po);
    }

    @Override
    public void loadInfo(T po) throws ServerArchipelException
    {
        try
        {
            // When caching is on and the object is present in the cache returned by getCache(3),
            // the cached values are copied into po by its ID and the database is skipped.
            if (Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager().getCache(3).isCached(po))
            {
                AppServer.getCurrentTransaction().getCacheManager().getCache(3).copyValues(po, po.getID());
                return ;
            }
        }
        catch (Exception ex)
        {
            // A failing cache lookup is only logged, so the method falls through to a normal
            // database load instead of failing.
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        // After the inherited load, the freshly loaded object is added to the same cache, so a
        // later loadInfo for it can be served from there.
        load(po);
        try
        {
            if (Transaction.isCaching())
                AppServer.getCurrentTransaction().getCacheManager().getCache(3).addToCache(po);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
    }

    /**
     * Only for subclasses that need to call super in their loadAll() methods
     * and it should never be called by other objects.
     * Loads through the parent delegate, bypassing the cache.
     * @param po
     * @throws ServerArchipelException
     */
    public void loadInfoFromPersistenceDelegate(T po) throws ServerArchipelException
    {
        super.loadInfo(po);
    }

    @Override
    public void storeInfo(T po) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        PreparedStatement stmt = null;

        // Writes the row with the parent ID resolved by getParentID; unlike store(T), it runs no
        // before/after hooks and no timestamp check.
        try
        {
            stmt = con.prepareStatement (STORE);
            store(stmt, this.getParentID(po), po, sysUserID);
        }
        catch (Exception sqle)
        {
            // Duplicate-value and primary-key violations are rethrown as
            // UniqueConstrainedException, with the vendor error code as text, only while the
            // logUniqueConstrainedException flag is false; every other case goes to
            // ExceptionHandlerServer.handle.
            if (!isLogUniqueConstrainedException() && sqle instanceof SQLException &&
                (((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                 ((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
               )
                throw new UniqueConstrainedException(String.valueOf(((SQLException)sqle).getErrorCode()), sqle.getMessage());
            ExceptionHandlerServer.handle (sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long createInfo (T po) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement (CREATE);
            // The subclass create returns the new key, which is set on po and returned; no hooks
            // run on this path.
            long id = create(stmt, this.getParentID(po), po, sysUserID);
            po.setID(id);
            return po.getID();
        }
        catch (Exception sqle)
        {
            if (!isLogUniqueConstrainedException() && sqle instanceof SQLException &&
                (((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                 ((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
                )
                throw new UniqueConstrainedException(String.valueOf(((SQLException)sqle).getErrorCode()), sqle.getMessage());
            ExceptionHandlerServer.handle (sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns without throwing, so -1 marks a
        // failed insert.
        return -1;
    }

    @Override
    public abstract ArrayList<T> loadAll(long parentID) throws ServerArchipelException;

    /**
     * Utility method that is to be used from the parent PersistentObject
     * STORE custom method if defined
     * example:
     *           ...
     *           super.store(stmt, po);
     *       }
     *       storeAll (po.getID(), po.getContacts());
     * @param parentID
     * @param alObj
     * @throws ServerArchipelException
     */
    @Override
    public void storeAll(long parentID, ArrayList<T> alObj) throws ServerArchipelException
    {
        // A null or empty list does nothing; otherwise onlyInfo is false, so the create and store
        // hooks run unless the session is a conversion.
        if (alObj == null || alObj.size() < 1)
            return ;
        this.storeAll(parentID, alObj, false);
    }

    /*
     * Watch out for deletion and creation of the same PersistentObject in the same
     * list of PersistentObject-s to store
     */
    @Override
    public void storeAll(long parentID, ArrayList<T> alObj, boolean onlyInfo) throws ServerArchipelException
    {
        if (alObj == null || alObj.size() < 1)
            return ;
        // Sorts the caller's list in place into delete, update, insert order, so rows deleted in
        // this call are gone before new rows are inserted; callers see their list reordered.
        Collections.sort(alObj, new ChildComparator());
        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        IPOChild poChild = null;
        // po lives outside the loop so the catch block can pass the failing row to
        // getErrorMessage; if preparing a statement fails, po is still null there.
        T po = null;

        try
        {
            // The three statements are prepared once and reused for every row of the list.
            stmtCreate = con.prepareStatement (CREATE);
            stmtStore = con.prepareStatement (STORE);
            stmtRemove = con.prepareStatement(REMOVE);

            for (Iterator<T> i = alObj.iterator(); i.hasNext();)
            {
                po = i.next();
                poChild = (IPOChild)po;
                // Rows whose flag is not 'I', 'U' or 'D' match no case and are left untouched.
                switch (poChild.getDbFlag())
                {
                    case 'I':
                      // The create hooks run only when the session is not a conversion and
                      // onlyInfo is false; the generated key is written to po between them, so
                      // actionsAfterCreate sees the new ID.
                      if (!this.getSession().isConversion() && !onlyInfo)
                          actionsBeforeCreate(po);
                      long id = create(stmtCreate, parentID, po, sysUserID);
                      po.setID(id);

                      if (!this.getSession().isConversion() && !onlyInfo)
                          actionsAfterCreate(po);
                    break;
                    case 'U':
                      if (!this.getSession().isConversion() && !onlyInfo)
                          actionsBeforeStore(po);
                      // The timestamp check runs whenever LOCK_AND_GET_UPD_INFO is set, regardless
                      // of conversion or onlyInfo.
                      if (LOCK_AND_GET_UPD_INFO != null)
                          checkTimestamp(po);
                      store(stmtStore, parentID, po, sysUserID);
                      if (!this.getSession().isConversion() && !onlyInfo)
                          actionsAfterStore(po);
                    break;
                    case 'D':
                      // Deletes ignore onlyInfo and the conversion flag: actionsBeforeRemove
                      // always runs before the row is removed.
                      actionsBeforeRemove(parentID, po);
                      remove(stmtRemove, parentID, po);
                    break;
                }
            }
        }
        catch (Exception sqle)
        {
            if (!isLogUniqueConstrainedException() && sqle instanceof SQLException &&
                (((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                 ((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
               )
                throw new UniqueConstrainedException(String.valueOf(((SQLException)sqle).getErrorCode()), sqle.getMessage());
            // Unlike the single-object methods, the handler also receives getErrorMessage for the
            // row being processed when the failure occurred.
            ExceptionHandlerServer.handle (sqle, getErrorMessage(po));
        }
        finally
        {
            // Close failures are only logged, so they never replace an exception raised in the try
            // block.
            try
            {
                if (stmtCreate != null)
                    stmtCreate.close ();
                if (stmtStore != null)
                    stmtStore.close ();
                if (stmtRemove != null)
                    stmtRemove.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly( ex, "");
            }
        }
    }

    /*
     *
     * Creates data in the database and sets the primary key ID
     * If logUniqueConstrainedException == false, a unique constraint violation is thrown as UniqueConstrainedException
     */
    @Override
    public long create(T po) throws ServerArchipelException
    {
        // Defaults to logging unique-constraint violations, so duplicates go to the general
        // handler instead of becoming UniqueConstrainedException.
        return this.create(po, true);
    }

    @Override
    public long create (T po, boolean logUniqueConstrainedException) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement (CREATE);
            // Only a conversion session suppresses the hooks here; there is no onlyInfo switch.
            if (!this.getSession().isConversion())
                actionsBeforeCreate(po);
            // The instance flag is set for the insert and reset to true once it succeeds, so later
            // calls on this delegate default to logging again.
            this.setLogUniqueConstrainedException(logUniqueConstrainedException);
            long id = create (stmt, this.getParentID(po), po, sysUserID);
            po.setID(id);
            this.setLogUniqueConstrainedException(true);
            if (!this.getSession().isConversion())
                actionsAfterCreate(po);
            return po.getID ();
        }
        catch (Exception ex)
        {
            // The decision uses the parameter rather than the instance flag, so it follows what
            // the caller asked for on this call.
            if (!logUniqueConstrainedException && ex instanceof SQLException &&
                (((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                 ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
                )
                throw new UniqueConstrainedException(String.valueOf(((SQLException)ex).getErrorCode()), ex.getMessage());
            ExceptionHandlerServer.handle (ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
        return -1;
    }

    @Override
    public void store (T po) throws ServerArchipelException
    {
        // The timestamp check sits outside the try, so whatever it throws bypasses the
        // unique-constraint conversion and the handler below.
        if (LOCK_AND_GET_UPD_INFO != null)
            checkTimestamp (po);

        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        PreparedStatement stmt = null;

        try
        {
            stmt = con.prepareStatement (STORE);
            if (!this.getSession().isConversion())
                actionsBeforeStore(po);
            store(stmt, this.getParentID(po), po, sysUserID);
            if (!this.getSession().isConversion())
                actionsAfterStore(po);
        }
        catch (Exception sqle)
        {
            if (!isLogUniqueConstrainedException() && sqle instanceof SQLException &&
                (((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                 ((SQLException)sqle).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
                )
                throw new UniqueConstrainedException(String.valueOf(((SQLException)sqle).getErrorCode()), sqle.getMessage());
            ExceptionHandlerServer.handle (sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /*
     * Not supported for child objects, always returns null
     */
    @Override
    public ArrayList<T> getCollection (SelectionCriteria selCriteria) throws ServerArchipelException
    {
        return null;
    }

    @Override
    public long create (PreparedStatement stmt, T po, long sysUserID) throws Exception
    {
        // Adapts the inherited three-argument signature by resolving the parent ID from the object
        // itself.
        return create(stmt, this.getParentID(po), po, sysUserID);
    }

    protected abstract long create (PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

    protected abstract void store (PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

    /**
     * Calls through the inherited signature write nothing; every update in this class goes through
     * the four-argument store.
     */
    @Override
    public void store(PreparedStatement stmt, T po, long sysUserID) throws Exception
    {
        // intentionally empty
    }

    /**
     * Empty hook that create(T) and storeAll call after the new ID is set; createInfo does not
     * call it.
     */
    protected void actionsAfterCreate (T po) throws ServerArchipelException
    {
    }

    /**
     * Empty hook called after a successful update by store(T) and storeAll, not by storeInfo.
     */
    protected void actionsAfterStore (T po) throws ServerArchipelException
    {
    }

    /**
     * This is NOT meant for checks like timestamps, use checkTimestamp methods for this.
     * @param po
     * @throws ServerArchipelException
     */
    protected void actionsBeforeCreate (T po) throws ServerArchipelException
    {
    }

    /**
     * This is NOT meant for checks like timestamps, use checkTimestamp methods for this.
     * @param po
     * @throws ServerArchipelException
     */
    protected void actionsBeforeStore (T po) throws ServerArchipelException
    {
    }

    /**
     * Empty hook that remove(T) and the 'D' branch of storeAll call with the parent ID before
     * deleting; throwing from it prevents the delete.
     */
    protected void actionsBeforeRemove (long parentID, T po) throws ServerArchipelException
    {
    }

    /**
     * Resolves the owning record's ID from a child; each write path without an explicit parentID
     * argument uses it.
     */
    protected abstract long getParentID (PersistentObject po);

    /**
     * Text passed to the handler along with a storeAll failure; it may receive null when no row
     * was reached.
     */
    protected abstract String getErrorMessage (PersistentObject po);

    protected void remove(PreparedStatement stmt, final long id, T po) throws SQLException
    {
        // Binds the child's own ID as the first parameter of REMOVE; the id argument is not bound
        // here.
        stmt.setLong(1, po.getID());
        int result = stmt.executeUpdate();
        // Zero affected rows becomes an SQLException with vendor code NO_DATA_FOUND, so deleting a
        // row that is already missing fails the call.
        if (result < 1)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    @Override
    public void remove(T po) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement (REMOVE);
            // Any failure, including NO_DATA_FOUND, goes to the handler without unique-constraint
            // conversion.
            actionsBeforeRemove(this.getParentID(po), po);
            remove(stmt, this.getParentID(po), po);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle (e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Removes all the records for the given parent id.
     * @param parentID
     */
    @Override
    public void removeAll(long parentID) throws ServerArchipelException
    {
        // Defaults to treating zero deleted rows as an error.
        removeAll(parentID, true);
    }
    /**
     * Watch out on this one. Use it only if it is sure that some record will be
     * deleted. For the cases when a 0 record deletion is normal, parameter throwNoDataFound
     * must be set to false
     * @param parentID
     * @param throwNoDataFound
     */
    @Override
    public void removeAll(long parentID, boolean throwNoDataFound) throws ServerArchipelException
    {
        // Thrown outside the try, so a missing REMOVE_ALL reaches the caller as an unchecked
        // exception instead of going through ExceptionHandlerServer.
        if (REMOVE_ALL == null)
            throw new UnsupportedOperationException("Procedure REMOVE_ALL not defined.");
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement(REMOVE_ALL);
            stmt.setLong(1, parentID);
            int result = stmt.executeUpdate();
            // With throwNoDataFound false, a parent with no children is a no-op; with true, zero
            // deleted rows raises NO_DATA_FOUND through the handler.
            if (result < 1 && throwNoDataFound)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle (ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
}
