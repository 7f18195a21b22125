/*
 * Maps ReportServerCluster objects to the REPORTSERVERCLUSTER table for the inherited
 * PersistenceDelegate. The constructor sets the SQL strings, and create, store and loadInfo bind
 * or read their parameters by position in the same column order. After a create or store, the
 * connected dialogs and report servers are written, and when the saved cluster is flagged default
 * the flag is cleared on the other clusters. Before a remove, the cluster's report servers are
 * deleted. getCollection builds a filtered query from SelectionCriteria, mapping property names to
 * rsc-aliased columns with getDBColumnByProperty, and canBeDisconected and countRSCDefault answer
 * checks about report servers and the default flag.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 *
 * This class implements loading and storing of ReportServerCluster objects in
 * DB. Note: an instance of PDReportServerCluster may be shared
 * among threads, as long it keeps no state.
 */
@Repository
public class PDReportServerCluster extends PersistenceDelegate<ReportServerCluster>
        implements IPDReportServerCluster {

    /**
     * Public constructor. Sets up the SQL statements used by the persistence delegate.
     */
    public PDReportServerCluster ()  {
        
        // The seven placeholders from getParams(7) take the id first, then six values in column
        // order; createOrStore binds them in exactly this order, so a column added here must also
        // be bound there.
        CREATE = "insert into REPORTSERVERCLUSTER (reportservercluster_id, description, reporttype,"
                + "    active, defaultservercluster, systemuser_id, timestamp)  values (" + getParams (7) + ")";

        // Here the id is the last placeholder (7), after the six values; createOrStore appends it
        // only when not creating.
        STORE = "update REPORTSERVERCLUSTER  set description = ?, reporttype = ?,   active = ?, defaultservercluster = ? , systemuser_id = ?, timestamp = ?  where reportservercluster_id = ? ";

        // Column 1 is the id, which loadInfo already has and skips; it reads columns 2 to 7 by
        // position.
        LOAD = "select reportservercluster_id,   description, reporttype,   active, defaultservercluster,  systemuser_id, timestamp  from REPORTSERVERCLUSTER where reportservercluster_id = ? ";

        REMOVE = "delete from REPORTSERVERCLUSTER where reportservercluster_id = ? ";
        
        // Reads who last changed the row and when, with FOR UPDATE locking the row until the
        // transaction ends.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ? for update ";

    }

    /**
     * Loads the collection of objects that satisfy the passed selection criteria.
     * Uses the connection of the current transaction.
     *
     * @param sc SelectionCriteria that contains the search key AND the value.
     * @return The Collection of objects (ArrayList) produced as result of the query.
     * @throws ServerArchipelException
     */
    public ArrayList<ReportServerCluster> getCollection (SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ReportServerCluster> al = null;
        try {
            // Starting with 0=0 lets the optional filter always be appended with AND, whether or
            // not criteria are given.
            String sqlStatement =  "SELECT rsc.reportservercluster_id ,  rsc.description, rsc.reporttype,  rsc.active, rsc.defaultservercluster, rsc.systemuser_id, rsc.timestamp  FROM  REPORTSERVERCLUSTER rsc where 0=0  ";
            String sqlWhere = getSQLWhere(sc);
            // A null from getSQLWhere is taken as no filter; binding is then skipped because the
            // statement has no placeholders.
            if (sqlWhere != null)
                sqlStatement += " AND " + sqlWhere;
            stmt = con.prepareStatement (sqlStatement);
            if (sqlWhere != null)
                doBindVariables (stmt, sc);
            rs = stmt.executeQuery ();
            // The fetch size is only a starting capacity; the list grows as rows are added.
            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong (1);
                ReportServerCluster reportservercluster = new ReportServerCluster (id);
                reportservercluster.setDescription (rs.getString(2));
                reportservercluster.setReportType (rs.getInt(3));
                // Only the exact string Y counts as true; N, null or any other value gives false.
                reportservercluster.setActive ("Y".equals (rs.getString(4)) ? true : false);
                reportservercluster.setDefaultServerCluster ("Y".equals (rs.getString(5))?true : false);
                reportservercluster.setSystemUserID (rs.getLong(6));
                reportservercluster.setTimestamp (rs.getTimestamp(7));
                al.add(reportservercluster);
            }
        }
        catch (Exception e) {
            // If the handler returns instead of throwing, the method returns the rows read so far,
            // or null when the failure came before the list was created.
            ExceptionHandlerServer.handle (e);
        }
        finally {
            DbUtils.close (rs, stmt);
        }
        return al;
    }

    public void loadInfo(PreparedStatement stmt, ReportServerCluster po) throws Exception {
        ReportServerCluster reportservercluster = po;
            
        // The id is the only parameter of the LOAD statement.
        stmt.setLong(1, reportservercluster.getID());
        
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // Exactly one row is expected; a missing row becomes an SQLException carrying the
            // NO_DATA_FOUND code.
            if (rs.next()) {
                reportservercluster.setDescription(rs.getString(2)); 
                reportservercluster.setReportType(rs.getInt(3));
                
                reportservercluster.setActive("Y".equals(rs.getString(4))); 
                reportservercluster.setDefaultServerCluster("Y".equals(rs.getString(5)));
                reportservercluster.setSystemUserID(rs.getLong(6));
                reportservercluster.setTimestamp(rs.getTimestamp(7));
            }
            else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        finally {
            DbUtils.close(rs);
        }
    }
    
  /**
   * Binds and runs either the CREATE or the STORE statement. For a create, a new id from
   * getTableNextID goes to position 1 and onto the object, so the values take positions 2 to 7.
   * For a store, the values take 1 to 6 and the id takes 7 for the WHERE clause. The returned id
   * is 0 for a store.
   */
  public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID,
                       boolean createOperation) throws Exception {
       
        long id = 0;
        int index = 1;
         ReportServerCluster reportServerCluster = (ReportServerCluster)po;
        
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "REPORTSERVERCLUSTER");
            stmt.setLong( index++, id );
            po.setID (id);
        }
        

           stmt.setString(index++, reportServerCluster.getDescription());
           stmt.setInt(index++, reportServerCluster.getReportType());
           stmt.setString(index++,  reportServerCluster.isActive() ? "Y" : "N");
           stmt.setString(index++,  reportServerCluster.isDefaultServerCluster()? "Y" : "N");
        
        // A sysUserID of 0 keeps the user id already on the object; otherwise the caller's id is
        // written.
        if (sysUserID == 0)
           stmt.setLong(index++, reportServerCluster.getSystemUserID());
        else
            stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current time; the object's own timestamp is not
        // changed here.
        stmt.setTimestamp(index++, new Timestamp (System.currentTimeMillis()));
        if (!createOperation)
            stmt.setLong(index++, po.getID()); 
        
        int rows = stmt.executeUpdate();
        // An update that matches no row means the cluster is gone and is reported as
        // NO_DATA_FOUND; the row count of an insert is not examined.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        
        return id;
    }

    public long create(PreparedStatement stmt, ReportServerCluster po, long sysUserID)
    throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }
    
    public void store(PreparedStatement stmt, ReportServerCluster po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Creation runs the same follow-up as storing, so a new cluster also writes its dialogs, its
     * report servers and the default flag.
     */
    @Override
    protected void actionsAfterCreatePO(ReportServerCluster obj) throws ServerArchipelException {
      actionsAfterStorePO(obj);  
    }
    
    /**
     * Clears the default flag on every other cluster that has it, stamping the current time and
     * the session user's id, so the cluster with rscID stays the only default when it carries the
     * flag itself.
     */
    public void updateDefaultServerCluster(long rscID) throws ServerArchipelException {

            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            try {
                    String sqlStatement = " update reportservercluster set defaultservercluster = ? ,  timestamp = ?, systemuser_id = ?  WHERE reportservercluster_id   <>   ? AND defaultservercluster = ?  ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setString(1,"N");
                    stmt.setTimestamp(2, timestamp);
                    stmt.setLong(3, getSession().getSysUserProfile().getID());
                    stmt.setLong(4, rscID);
                    stmt.setString(5, "Y");
                    stmt.executeUpdate();                 
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try{
                    DbUtils.close(stmt);
                }
                catch (Exception e){
                    ExceptionHandlerServer.handle(e);
                }
            }
    }
    /**
     * Runs after the cluster row is written. Each connected dialog is pointed at this cluster and
     * passed to genericStore. Each report server is pointed at it and passed to genericCreate. The
     * default flag is then made exclusive.
     */
    @Override
    protected void actionsAfterStorePO(ReportServerCluster obj)  throws ServerArchipelException {
        ReportServerCluster rsc = obj;
       if (rsc  != null &&  rsc.getDialogsConnected() != null) {
            Iterator it = rsc.getDialogsConnected().iterator();
            while (it.hasNext()) {
                Dialogs dlg = (Dialogs) it.next();
                dlg.setReportServerCluster(rsc);
                genericStore(dlg);                
            }
        }
        
       if (rsc  != null &&  rsc.getAllReportServers() != null) {
            Iterator it = rsc.getAllReportServers().iterator();
            while (it.hasNext()) {
                ReportServer rs = (ReportServer) it.next();
                rs.setReportServerCluster(rsc);
                genericCreate(rs);                
            }
        }      
       
       // A non-default cluster leaves the other clusters' flags untouched.
       if ((rsc  != null) && (!rsc.isDefaultServerCluster())) {
            return;
        }            
       updateDefaultServerCluster(rsc.getID());
       
    }
    
    @Override
    protected void actionsAfterRemovePO(long id)  throws ServerArchipelException {
        
    }
    
   /**
    * Translates a SelectionCriteria property name into a column qualified with the rsc alias used
    * by getCollection; any other name throws IllegalArgumentException.
    */
   public String getDBColumnByProperty (String property) 
   {
        if (property.equals("active")) 
            return "rsc.active";
        else if (property.equals("description"))
            return "rsc.description";
        else if (property.equals("reporttype"))
            return "rsc.reporttype";
        else if (property.equals("defaultservercluster"))
            return "rsc.defaultservercluster";
        else if (property.equals("reportservercluster_id"))
             return "rsc.reportservercluster_id";
        else
            throw new IllegalArgumentException ("Wrong property : " + property);
    }

    
    /**
     * Counts the cluster's report servers, also requiring the cluster to be default when isDefault
     * is true. A count of 1 with isDefault true gives false. A count of 1 with isDefault false
     * gives false if any dialog or user-defined report refers to the cluster. Every other case,
     * including counts of 0 or 2, gives true. Example: isDefault false, one report server and
     * three dialogs gives false.
     */
    public boolean  canBeDisconected (long repServerClusterID, boolean isDefault) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long countReportServer = 0;
        try {
            String sqlStatement = "SELECT count (reportserver_id) from reportserver r, reportservercluster rsc   where r.reportservercluster_id = ? " +
                        "and r.reportservercluster_id = rsc.reportservercluster_id  " ;
            
            if (isDefault)
                sqlStatement += " and rsc.defaultservercluster = 'Y'";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, repServerClusterID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                countReportServer = rs.getLong(1);
                
            }
         // The first statement and result set are closed before both variables are reused for the
         // second query; the finally block then closes the second pair.
         if (countReportServer == 1 && !isDefault) {
             DbUtils.close(stmt);
             if (rs != null) 
             rs.close();
              
            
           // UNION drops duplicate rows, so equal counts from both tables come back as a single
           // row; the loop only needs to find a count of at least 1.
           sqlStatement = " SELECT count (*) from dialogs d where d.reportservercluster_id = ? "
                    + " union "
                    + " SELECT count (*) from userdefinedrpt u where u.reportservercluster_id = ? ";
             stmt = con.prepareStatement(sqlStatement);
             stmt.setLong(1, repServerClusterID);
             stmt.setLong(2, repServerClusterID);
             rs = stmt.executeQuery();
             while(rs.next()) {
                 if ( rs.getLong(1) >= 1 ) 
                        return false;
           }
             
            
        }

            return (countReportServer == 1 && isDefault) ? false : true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns true if the handler returns instead of throwing.
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
    }
    
    /**
     * Returns 1 when at least one cluster is flagged default and -1 otherwise, not the number of
     * defaults; -1 is also returned if the handler returns after an error.
     */
    public long  countRSCDefault() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long countDefault = -1;
        try {
            String sqlStatement = "SELECT 1 from reportservercluster r where  r.defaultservercluster = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "Y");
            rs = stmt.executeQuery();
            if (rs.next()) {
                countDefault = 1;

            }
            return countDefault;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return countDefault;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
   
   
     /**
      * Runs before the cluster row is deleted, so its report servers are removed first.
      */
     @Override
    protected void actionsBeforeRemovePO(long id)  throws ServerArchipelException {
     removeConnectedReportServers(id);   
    }
    /**
     * Deletes every report server row whose cluster id is parentID; a cluster with none deletes
     * nothing.
     */
    private void removeConnectedReportServers(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
                String sqlStatement = " delete from reportserver rs where rs.reportservercluster_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, parentID);
                stmt.execute();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
               DbUtils.close(stmt); 
            }
    }
}
