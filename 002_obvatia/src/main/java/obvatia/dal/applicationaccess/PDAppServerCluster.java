/*
 * Stores application server clusters together with their member rows. create and store share
 * createOrStore. That method writes the cluster row, then passes the member list and the cluster
 * id to the injected pdAppServerClusterContent. loadDetails reads that member list back and loads
 * the master server. Every query here aliases the cluster table as c, so getDBColumnByProperty
 * returns c-qualified columns.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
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
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the application server clusters (table APPSERVERCLUSTER); the servers of
 * a cluster (APPSERVERCLUSTERCONTENT) are loaded and stored with it.
 */
@Repository
public class PDAppServerCluster extends PersistenceDelegate<AppServerCluster> implements IPDAppServerCluster
{
  /**
   * Column order read by fill, used by both LOAD and getCollection.
   */
  private static final String FIELDS = "c.APPSERVERCLUSTER_ID, c.CLUSTERTYPE, c.MASTERAPPLICATIONSERVER_ID, c.SYSTEMUSER_ID, c.TIMESTAMP ";

  /**
   * Reads and writes the APPSERVERCLUSTERCONTENT rows for loadDetails and createOrStore.
   */
  @Autowired
  private IPDAppServerClusterContent pdAppServerClusterContent;

  public PDAppServerCluster()
  {
    CREATE = "insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CLUSTERTYPE, MASTERAPPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
    STORE = "update APPSERVERCLUSTER set CLUSTERTYPE = ?, MASTERAPPLICATIONSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPSERVERCLUSTER_ID = ?";
    LOAD = "select " + FIELDS + " from APPSERVERCLUSTER c where c.APPSERVERCLUSTER_ID = ?";
    REMOVE = "delete from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?";
  }

  @Override
  public String getDBColumnByProperty(String property)
  {
    // Accepts the column name in any case or the property name; "id" and "masterApplicationServer"
    // must match exactly, "type" in any case.
    if (property.equalsIgnoreCase("APPSERVERCLUSTER_ID") || property.equals("id"))
      return "c.APPSERVERCLUSTER_ID";
    if (property.equalsIgnoreCase("type") || property.equalsIgnoreCase("CLUSTERTYPE"))
      return "c.CLUSTERTYPE";
    if (property.equalsIgnoreCase("MASTERAPPLICATIONSERVER_ID") || property.equals("masterApplicationServer"))
      return "c.MASTERAPPLICATIONSERVER_ID";
    throw new IllegalArgumentException("Wrong property : " + property + " in PDAppServerCluster");
  }

  /**
   * index is the first column to read and moves on per column; both callers start at 1.
   */
  private static void fill(ResultSet rs, AppServerCluster cluster, int index) throws SQLException
  {
    cluster.setID(rs.getLong(index++));
    cluster.setType(rs.getInt(index++));
    long masterID = rs.getLong(index++);
    // getLong returns 0 for SQL NULL, so a missing master and any id of 0 or less both become null
    // rather than a server object.
    cluster.setMasterApplicationServer(masterID > 0 ? new ApplicationServer(masterID) : null);
    cluster.setSystemUserID(rs.getLong(index++));
    cluster.setTimestamp(rs.getTimestamp(index++));
  }

  @Override
  public ArrayList<AppServerCluster> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<AppServerCluster> al = new ArrayList<AppServerCluster>();
    try
    {
      // 0=0 lets the criteria always be appended with "and", whether or not there are any.
      String sql = "select " + FIELDS + " from APPSERVERCLUSTER c where 0=0 ";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
        sql = sql + " and " + sqlWhere;
      stmt = con.prepareStatement(sql + " order by c.APPSERVERCLUSTER_ID");
      // Binding happens only when criteria were added, because otherwise the statement has no
      // placeholders.
      if (sqlWhere != null)
        doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        AppServerCluster cluster = new AppServerCluster();
        fill(rs, cluster, 1);
        al.add(cluster);
      }
    }
    catch (Exception e)
    {
      // If the handler returns, the clusters read so far are returned.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public void loadInfo(PreparedStatement stmt, AppServerCluster cluster) throws Exception
  {
    // The id is bound before the try, so a failure here leaves no result set to close.
    stmt.setLong(1, cluster.getID());
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      fill(rs, cluster, 1);
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the servers of the cluster and the master server.
   */
  @Override
  public void loadDetails(AppServerCluster cluster) throws ServerArchipelException
  {
    // Replaces whatever server list the cluster held with the stored members.
    cluster.setAllApplicationServers(pdAppServerClusterContent.loadAll(cluster.getID()));
    // After fill the master holds only its id; genericLoadInfo fills in the rest.
    if (cluster.getMasterApplicationServer() != null)
      genericLoadInfo(cluster.getMasterApplicationServer());
  }

  @SuppressWarnings("unchecked")
  private long createOrStore(PreparedStatement stmt, AppServerCluster cluster, long sysUserID, boolean create) throws Exception
  {
    int index = 1;
    long id = 0;
    // Create puts the new id first and store puts the key last. Example: create binds id, type,
    // master, user and time to parameters 1 to 5; store binds type, master, user, time and id to 1
    // to 5.
    if (create)
    {
      id = getTableNextID(Transaction.getConnection(), "APPSERVERCLUSTER");
      cluster.setID(id);
      stmt.setLong(index++, id);
    }
    stmt.setInt(index++, cluster.getType());
    // A missing master, or one with an id of 0 or less, is written as SQL NULL, mirroring how fill
    // reads it.
    if (cluster.getMasterApplicationServer() == null || cluster.getMasterApplicationServer().getID() <= 0)
      stmt.setNull(index++, Types.NUMERIC);
    else
      stmt.setLong(index++, cluster.getMasterApplicationServer().getID());
    stmt.setLong(index++, sysUserID);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    stmt.setTimestamp(index++, now);
    if (!create)
      stmt.setLong(index++, cluster.getID());
    // An insert is not checked here; only an update of a vanished id raises NO_DATA_FOUND, and it
    // does so before the members are written.
    if (stmt.executeUpdate() == 0 && !create)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    // The object gets the same timestamp that was written, so it matches the row without a reload.
    cluster.setTimestamp(now);
    if (cluster.getAllApplicationServers() != null)
    {
      // Each member gets the cluster set on it before storeAll; the list must be an ArrayList of
      // AppServerClusterContent or the casts fail.
      for (Object server : cluster.getAllApplicationServers())
        ((AppServerClusterContent) server).setAppServerCluster(cluster);
      pdAppServerClusterContent.storeAll(cluster.getID(), (ArrayList<AppServerClusterContent>) cluster.getAllApplicationServers());
    }
    // Returns 0 for store, since only create draws a new id.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, AppServerCluster cluster, long sysUserID) throws Exception
  {
    return createOrStore(stmt, cluster, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, AppServerCluster cluster, long sysUserID) throws Exception
  {
    createOrStore(stmt, cluster, sysUserID, false);
  }

  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
  {
    // Deletes every member row of the cluster with this id.
    removeRecords("APPSERVERCLUSTERCONTENT", "APPSERVERCLUSTER_ID", Long.valueOf(id));
  }

  /**
   * The time the application server (the id of its cluster content) was shut down; null while it
   * runs.
   */
  @Override
  public Timestamp getClusterShutDownTimeForServer(long appServerClusterContentID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // The argument is matched against APPLICATIONSERVER_ID and the latest SHUTDOWNTIME of all
      // matching rows is taken. A max over no rows still returns one row holding NULL, so the
      // result is then null.
      stmt = con.prepareStatement("select max(SHUTDOWNTIME) from APPSERVERCLUSTERCONTENT where APPLICATIONSERVER_ID = ?");
      stmt.setLong(1, appServerClusterContentID);
      rs = stmt.executeQuery();
      if (rs.next())
        return rs.getTimestamp(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
}
