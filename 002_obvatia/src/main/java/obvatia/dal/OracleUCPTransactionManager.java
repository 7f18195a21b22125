package obvatia.dal;

import obvatia.bl.Main;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OracleUCPTransactionManager extends TransactionManager
{

    private IAbsConnectionHelper helper = null;

    private DatabaseMetaData meta=null;

    /**
     * Static with one permit, so connection opening is serialized across every instance, NORMAL
     * and BATCH alike.
     */
    private static Semaphore lock = new Semaphore(1);

    /**
     * Static, so the last constructed manager's DBConnectionWaitTimeout applies to all instances.
     */
    private static int connectionWaitTimeout;

    /**
     * Setups a connection pool using the NORMAL transaction manager type
     *
     * @param dbServerName              Server name (for thin driver only)
     * @param dbDriverType              Driver type: OCI or thin
     * @param dbThinUrl                 Thin url (for thin driver only)
     * @param dbNetworkProtocol         Network protocol (for thin driver only)
     * @param dbPortNumber              Port number (for thin driver only)
     * @param dbSID                     Data Source, TNSNamesEntry
     * @param dbUserName                Database user name
     * @param dbPassword                Database password
     * @param prop                      PropertiesChecked object
     * @throws SingletonException
     * @throws SQLException
     */
    public OracleUCPTransactionManager(String dbServerName, String dbDriverType, String dbThinUrl, String dbNetworkProtocol, int dbPortNumber,
                                       String dbSID, String dbUserName, String dbPassword, PropertiesChecked prop) throws SingletonException, SQLException
    {
		this("NORMAL", dbServerName, dbDriverType, dbThinUrl, dbNetworkProtocol, dbPortNumber, dbSID, dbUserName, dbPassword, prop);
	}

    public OracleUCPTransactionManager(String transactionManagertype, String dbServerName, String dbDriverType, String dbThinUrl, String dbNetworkProtocol, int dbPortNumber,
            String dbSID, String dbUserName, String dbPassword, PropertiesChecked prop) throws SingletonException, SQLException
    {
        super(transactionManagertype);
        setTransactionManagertype(transactionManagertype);
        
        // Pool name combines type and data source, e.g. "BATCH-ORCL", so NORMAL and BATCH pools on
        // one SID get distinct names.
        String dbCacheName = transactionManagertype + "-" + dbSID;        
        
        try
        {

            helper = ConnectionPoolHelper.createConnectionPoolHelper(ExceptionHandlerServer.getErrorLog(), prop,
                    dbDriverType, dbThinUrl, dbCacheName, dbSID, dbUserName, dbPassword, dbServerName, dbPortNumber);
            maxConnectionDB = helper.getMaxNumberOfConnectionsInPool();
            
            // Seconds; defaults to 30 when the property is absent. A non-numeric value throws
            // NumberFormatException out of the constructor.
            connectionWaitTimeout = Integer.parseInt(prop.getProperty("DBConnectionWaitTimeout", "30"));
            
            
            // Opens and closes one connection up front so a bad URL or credentials fail at
            // construction rather than on first use.
            Connection con = helper.openTestConnection();
            ExceptionHandlerServer.addToLog("...Test connection successfull. DB version: " +  con.getMetaData().getDatabaseProductVersion() +
            		". Driver version: " + dbDriverType + " jdbc driver " + con.getMetaData().getDriverVersion());
            helper.closeConn(con, false);
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }
    }

    /**
     * For now we will not use this method
     */
    @Override
    public void reopenConnections() throws Exception
    {

    }

    @Override
    public void closeAllConnections() throws Exception
    {
        // The transaction pool is cleared before the pool is destroyed, then the shared manager
        // references are dropped.
        ConnectionPoolUtils.clearTransPool();
        if (helper != null)
            helper.destroyConnectionPool();
        transactionManager = null;
        transactionManagerBatch = null;
    }


    @Override
    public Transaction getTransaction(long sysUserID) throws ServerArchipelException
    {

        if (helper == null)
            throw new ServerArchipelException(res.getString("msgServer_not_connected"), "");

        try
        {
            // create a new transaction object
            Transaction trans = new Transaction(getTransactionManagertype());
            // set SYS_USER
            trans.setSysUserID(sysUserID);
            // set transaction status as IN_USE
            trans.setInUse(true);

            // add trans to transaction pool
            ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);

            if (ExceptionHandlerBase.isDebugWorkingMode())
                maintainOpenTransactions(trans, 0);

            trans.setTransactionManagerType(getTransactionManagertype());

            // The pool entry was added before this check, so a null connection leaves the
            // transaction in the pool when the exception is thrown.
            if (trans.getInternalConnection() == null)
                throw new SQLException();

            return trans;
        }
        catch (SQLException e)
        {
            // aruncam o exceptie
            throw new ServerArchipelException(res.getString(
                    "msgNo_database"), e.getMessage());
        }
    }

    @Override
    public boolean isValidConnection(Connection conn) throws SQLException
    {
        // Connections wrapped for transaction debugging check themselves; all others are checked
        // by the pool helper.
        if ( conn instanceof ABSConnection )
        {
            return ((ABSConnection)conn).isValid();
        }
        return helper.isValidConnection(conn);
    }

    @Override
    public void invalidateConnection(Connection con) throws SQLException
    {
        helper.invalidateConnection(con);    
    }

    @Override
    public void closeTransaction(Transaction trans, boolean abort)
    {

        if (trans != null)
        {
            // A transaction already marked not in use is skipped, so closing twice does nothing.
            if (trans.isInUse())
            {
                //se face rollback la trans in caz ca nu s-a facut pana acum

                try
                {
                		// Caching is stopped before the rollback so that the rollback runs against
                		// the connection itself.
                		if(trans.isCachingInternal())
                    	trans.internalStopCaching();
		                    trans.internalRollback();
                        DatabaseLogging databaseLogging = Main.getBean(DatabaseLogging.class);
                        // Session info is cleaned only when logging settings exist, app-server
                        // session logging is on, and the connection is still valid.
                        if ( ( databaseLogging.getDatabaseSettingsLoggingInfo() != null ) && (databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer()) && (isValidConnection(trans.getInternalConnection())) )
                        {
                            databaseLogging.cleanConnectionInfo(trans.getInternalConnection());
                        }
                }
                catch (Exception sae)
                {
                    ExceptionHandlerServer.handleWithLogOnly(sae,
                            res.getString("msgTransaction_cannot"));

                }
                finally
                {
                    try
                    {

                        // Connection release, status reset and removal from the pool always run in
                        // finally, even when rollback or logging failed.
                        if (trans.getInternalConnection() != null)
                        helper.closeConn(trans.getInternalConnection(), abort);

                        if (abort) trans.setAborted(true);

                        // set transaction status as not IN USE
                        trans.setInUse(false);

                        //se sterge trans din pool
                        ConnectionPoolUtils.removeFromTransPool(trans.getUniqueID());
                        if (ExceptionHandlerBase.isDebugWorkingMode())
                            maintainOpenTransactions(trans, 1);


                    }
                    catch (SQLException sae)
                    {
                        // Make sure that we have unique transactionID in message
                        ExceptionHandlerServer.handleWithLogOnly(
                            sae, "Error closing DB connection/removing from connection pool!       Transaction ID: " + trans.getUniqueID());
                    }
                }
            }
        }
    }

    @Override
    public String getDriverInfo() throws SQLException
    {
        // meta is set only after createConnection succeeds, so this returns null until a
        // connection has been opened.
        if (meta==null) return null;

        return meta.getDriverVersion();
    }

    @Override
    public Connection createConnection() throws SQLException
    {

        Connection c = null;
        boolean permit = false;
        try
        {
            // Waits at most connectionWaitTimeout seconds for the single permit, so only one
            // thread opens a pool connection at a time; on timeout an SQLException is thrown
            // instead of blocking.
            permit = lock.tryAcquire(connectionWaitTimeout, TimeUnit.SECONDS);
            if ( !permit )
            {
                throw new SQLException(res.getString("msgNo_database"));
            }

            c = helper.openCon();
            meta=c.getMetaData();
        }
        catch (InterruptedException e)
        {
            //ignore
        }
        finally
        {
            // only release a permit that was actually acquired
            if (permit)
                lock.release();
        }

        return c;

    }

    public int getNumberOfUsedConnections()
    {
        return (helper != null) ? helper.getNumberOfUsedConnections() : 0;
    }

    public int getMaxNumberOfConnectionsInPool()
    {
        return (helper != null) ? helper.getMaxNumberOfConnectionsInPool() : 0;
    }



    /**
     * Setups a connection pool with BATCH transaction manager when a batch data source is given,
     * otherwise a connection pool with NORMAL transaction manager
     *
     * @param dbServerName                  Server name (for thin driver)
     * @param dbDriverType                  Driver type
     * @param dbThinUrl                     Thin URL (for thin driver)
     * @param dbNetworkProtocol             Network protocol (for thin driver)
     * @param dbPortNumber                  Port number (for thin driver)
     * @param dbSID                         Data source
     * @param dbSID_BATCH                   Data Source for batch
     * @param dbUser                        Database user username
     * @param dbPassword                    Database password
     * @param prop                          PropertieChecked object
     * @throws SQLException
     * @throws SingletonException
     */
    public static void setUpTransactionManagers(String dbServerName, String dbDriverType, String dbThinUrl, String dbNetworkProtocol, int dbPortNumber,
           String dbSID,
           String dbSID_BATCH,
           String dbUser,
           String dbPassword,PropertiesChecked prop) throws SQLException, SingletonException
    {

        // A non-empty batch data source produces a BATCH manager on that source; null or "" falls
        // back to a NORMAL manager on dbSID.
        new OracleUCPTransactionManager((dbSID_BATCH != null) && !dbSID_BATCH.equals("")?"BATCH":"NORMAL",
                        dbServerName, dbDriverType,dbThinUrl, dbNetworkProtocol, dbPortNumber,
                        ((dbSID_BATCH != null) && !dbSID_BATCH.equals("") ? dbSID_BATCH : dbSID),
                        dbUser, dbPassword, prop);
    }

	@Override
	public void setServerShutDown(boolean serverShutDown_p)
	{
		TransactionManager.serverShutDown = serverShutDown_p;
	}
}
