/*
 * Extends the child delegate for rows with a short sequence number that can clash on a unique key.
 * It adds a storeAll that survives such clashes and a helper that computes the next number for a
 * parent. storeAll sorts rows like the base class and remembers one past the highest number in the
 * list. On a duplicate-key error it writes the row with that spare number, restores the real
 * number in memory and queues the row. After every other row is written, queued rows are updated
 * again with their real numbers, so swaps and shifts of numbers within one list can succeed.
 */
package obvatia.dal;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class PDPOSequence<T extends PersistentObject & IPOSequence> extends PDPOChild<T>
{
    /**
     * Orders by ascending sequence number, for example 3 before 5; equal numbers tie.
     */
    public static class SequenceComparator implements Comparator<IPOSequence>
    {
        @Override
        public int compare (IPOSequence po1, IPOSequence po2)
        {
            if (po1.getSequenceNumber() == po2.getSequenceNumber())
                return 0;
            if (po1.getSequenceNumber() < po2.getSequenceNumber())
                return -1;
            return 1;
        }
    }

    public PDPOSequence (String create, String store, String remove)
    {
        super(create, store, remove);
    }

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
        // Same defaults as the parent: a null or empty list does nothing, and hooks stay enabled
        // unless the session is a conversion.
        if (alObj == null || alObj.size() < 1)
            return ;
        this.storeAll(parentID, alObj, false );
    }

    /*
     * Watch out for deletion and creation of the same PersistentObject in the same
     * list of PersistentObject-s to store.
     * Rows clashing on their sequence number are first saved with a free temporary
     * number and stored again with their own number after all the other rows.
     */
    @Override
    public void storeAll (long parentID, ArrayList<T> alObj, boolean onlyInfo) throws ServerArchipelException
    {
        if (alObj == null || alObj.size() < 1)
            return ;
        Collections.sort(alObj, new ChildComparator());
        Connection con = Transaction.getConnection();
        long sysUserID = this.getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        T poSeq = null;

        try
        {
            stmtCreate = con.prepareStatement (CREATE);
            stmtStore = con.prepareStatement (STORE);
            stmtRemove = con.prepareStatement(REMOVE);
            ArrayList<T> alConfl = new ArrayList<T>();
            short maxSeq = 0;

            for (Iterator<T> i = alObj.iterator(); i.hasNext();)
            {
                poSeq = i.next();
                if (maxSeq < ((IPOSequence)poSeq).getSequenceNumber())
                    maxSeq = ((IPOSequence)poSeq).getSequenceNumber();
            }
            // maxSeq becomes one past the largest sequence number in the list; for example,
            // numbers 1, 2 and 4 give 5. It is a short, so a maximum of 32767 wraps to -32768.
            maxSeq++;

            for (Iterator<T> i = alObj.iterator(); i.hasNext();)
            {
                poSeq = i.next();
                switch (((IPOSequence)poSeq).getDbFlag())
                {
                    case 'I':
                      try
                      {
                          create (stmtCreate, parentID, poSeq, sysUserID);
                          if (!this.getSession().isConversion() && !onlyInfo)
                              actionsAfterCreate(poSeq);
                      }
                      catch (SQLException sqle)
                      {
                          // On a duplicate or primary-key error, the insert is retried once with
                          // the spare number, which is then advanced so the next clash gets a
                          // different one. For example, a clashing row numbered 2 with maxSeq 5 is
                          // inserted as 5 and then restored to 2 in memory.
                          if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
                          {
                              short saveseqn = ((IPOSequence)poSeq).getSequenceNumber();
                              ((IPOSequence)poSeq).setSequenceNumber(maxSeq);
                              maxSeq++;
                              // A second failure of the retry is not caught here and aborts the
                              // whole list through the outer handler.
                              create(stmtCreate, parentID, poSeq, sysUserID);
                              ((IPOSequence)poSeq).setSequenceNumber(saveseqn);
                              // The after-create hook is skipped for a queued row;
                              // actionsAfterStore runs for it in the final pass instead.
                              alConfl.add (poSeq);
                          }
                          else
                              throw sqle;
                      }
                    break;
                    case 'U':
                      try
                      {
                          if (!this.getSession().isConversion() && !onlyInfo)
                              actionsBeforeStore(poSeq);
                          store(stmtStore, parentID, poSeq, sysUserID);
                          if (!this.getSession().isConversion() && !onlyInfo)
                              actionsAfterStore(poSeq);
                      }
                      catch (SQLException sqle)
                      {
                          // Updates clash the same way. For example, when two rows swap numbers 1
                          // and 2, the first update hits the other row's number and is stored with
                          // the spare number. It is moved back to its real number after the second
                          // row has been updated.
                          if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
                          {
                              short saveseqn = ((IPOSequence)poSeq).getSequenceNumber();
                              ((IPOSequence)poSeq).setSequenceNumber(maxSeq);
                              maxSeq++;
                              store(stmtStore, parentID, poSeq, sysUserID);
                              ((IPOSequence)poSeq).setSequenceNumber(saveseqn);
                              alConfl.add (poSeq);
                          }
                          else
                              throw sqle;
                      }
                    break;
                    case 'D':
                      // Deletes have no clash handling; the sort puts them first, so they free
                      // their numbers before any insert or update.
                      actionsBeforeRemove(parentID, poSeq);
                      remove(stmtRemove, parentID, poSeq);
                    break;
                }
            }
            // Second pass over the queued rows, in the order they clashed, updating each with its
            // restored number; a clash here is not retried.
            for (Iterator<T> i = alConfl.iterator(); i.hasNext();)
            {
                poSeq = i.next();
                store (stmtStore, parentID, poSeq, sysUserID);
                if (!this.getSession().isConversion() && !onlyInfo)
                    actionsAfterStore(poSeq);
            }
        }
        catch (Exception ex)
        {
            // Unlike PDPOChild.storeAll, no UniqueConstrainedException is raised here: every
            // failure, including a clash that survives the retry, goes to the handler with the
            // message for the current row.
            ExceptionHandlerServer.handle (ex, getErrorMessage(poSeq));
        }
        finally
        {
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

    public long getNextSequenceColumnValue (String tableName, String parentIdColumn, String sequenceColumn, long parentRecordID) throws ServerArchipelException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long seq = 0;

        try
        {
            conn = Transaction.getConnection();
            // Table and column names are concatenated into the SQL because they are identifiers,
            // while the parent ID is bound. coalesce makes a parent with no rows yield 1, and a
            // current maximum of 7 yields 8.
            stmt = conn.prepareStatement("select coalesce(max(" + sequenceColumn + "), 0)+1 from " + tableName + " where " + parentIdColumn +" = ?");

            stmt.setLong(1, parentRecordID);
            rs = stmt.executeQuery();
            // An aggregate query without grouping returns exactly one row, so the result of next()
            // is not checked.
            rs.next();
            seq = rs.getLong(1);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        // 0 remains only when the handler returns without throwing.
        return seq;
    }
}
