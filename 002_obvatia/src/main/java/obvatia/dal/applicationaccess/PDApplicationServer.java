/*
 * Maps application-server registrations to the APPLICATIONSERVER table. It also runs the other
 * lookups and updates the server needs against the same database at start-up and login: settings,
 * versions, languages, plants, licence-driven deactivation, and generic ID lookups by column
 * values. Create and store go through the inherited delegate flow: getPrepareStatement picks the
 * SQL and createOrStore binds it, so both must agree on whether the optional ACTIVE column exists,
 * which existsActiveAttribute probes each time it is asked. The database methods take the current
 * transaction's connection from Transaction.getConnection() and leave it open. Most failures go to
 * ExceptionHandlerServer; some are only logged.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean. The SQL for insert, update, single-row load
 * and delete is fixed in the constructor, while the list and helper methods build their own
 * statements.
 */
@Repository
public final class PDApplicationServer extends PersistenceDelegate<ApplicationServer> implements IPDApplicationServer {

  /**
   * Fills the inherited CREATE, STORE, LOAD and REMOVE strings. Their column order is the
   * positional contract that createOrStore binds to and loadInfo reads from.
   */
  public PDApplicationServer()
  {
    // The insert column order is ID, name, port, key, ACTIVE, timestamp, with getParams( 6 )
    // supplying the value list. This is why createOrStore binds the new ID first.
    CREATE = new StringBuilder( "insert into APPLICATIONSERVER\n" + "  (APPLICATIONSERVER_ID,\n" + "   SERVERNAME,\n"
        + "   SERVERPORT,\n" + "   SERVERKEY,\n" + "   ACTIVE,\n" + "   TIMESTAMP)\n" + "values\n" + "  (" )
    .append( getParams( 6 ) ).append( ")" ).toString();

    // The ID sits in the where clause after the five set columns. createOrStore therefore binds it
    // last on update: parameter 6 here, or parameter 5 in the variant without ACTIVE.
    STORE = "update APPLICATIONSERVER\n" + "   set SERVERNAME = ?,\n"
        + "       SERVERPORT = ?,\n" + "       SERVERKEY  = ?,\n"
        + "       ACTIVE     = ?,\n" + "       TIMESTAMP  = ?\n"
        + " where APPLICATIONSERVER_ID = ?";

    // The ID comes back as result column 1. loadInfo already knows it and starts reading at column
    // 2.
    LOAD = "select APPLICATIONSERVER_ID,\n" + "       SERVERNAME,\n"
        + "       SERVERPORT,\n" + "       SERVERKEY,\n" + "       ACTIVE,\n"
        + "       TIMESTAMP\n" + "  from APPLICATIONSERVER\n"
        + " where APPLICATIONSERVER_ID = ?";

    REMOVE = "delete from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?";
  }

  /**
   * Lists the application servers matching the selection criteria, ordered by SERVERKEY. The
   * select order here (name, key, port, active, ID) differs from LOAD, and the positional reads
   * below follow this order. The list stays null if a failure happens before it is created.
   */
  @Override
  @SuppressWarnings( "unchecked" )
  public ArrayList getCollection( SelectionCriteria sc ) throws ServerArchipelException
  {
    Connection con       = Transaction.getConnection();
    PreparedStatement stmt        = null;
    ResultSet         rs          = null;
    ArrayList         al          = null;

    try
    {
      // The condition "0=0" is always true. It lets optional criteria be appended with a leading
      // "and" without checking whether a where clause already exists.
      String sqlStatement = "select SERVERNAME, SERVERKEY,SERVERPORT, ACTIVE, APPLICATIONSERVER_ID "
          + " from APPLICATIONSERVER where 0=0 ";

      String sqlWhere     = getSQLWhere( sc );
  
      if ( sqlWhere != null )
        sqlStatement      = sqlStatement.concat( " and ".concat( sqlWhere ) );
      
      // The order by clause is appended after any criteria, so it always ends the statement.
      sqlStatement        = sqlStatement + " order by SERVERKEY";

      stmt = con.prepareStatement( sqlStatement );
  
      // Variables are bound only when getSQLWhere returned a clause, which keeps the bound
      // placeholders in step with the SQL text built from the same criteria.
      if ( sqlWhere != null )
        doBindVariables ( stmt, sc );
      
      rs = stmt.executeQuery();
  
      // The fetch size only sets the initial capacity; the list still grows past it as rows are
      // added.
      al = new ArrayList(rs.getFetchSize());

      while ( rs.next() )
      {
        int index = 1;

        ApplicationServer applicationserver = new ApplicationServer();
        applicationserver.setServerName( rs.getString( index++ ) );

        applicationserver.setServerKey( rs.getString( index++ ) );
        applicationserver.setServerPort( rs.getInt (  index++ ) );
        // Only the exact string "Y" means active. "N", any other value and SQL NULL all give
        // false.
        applicationserver.setActive( "Y".equals( rs.getString( index++ ) ) );
        // The ID is read last because this select lists it last.
        applicationserver.setID( rs.getLong( index++ ) );

        al.add( applicationserver );
      }
    }
    catch ( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }

    return al;
  }

  /**
   * Gets all servers that are not linked to a cluster of the specified type.
   * @param  type Cluster type. See AppServerCluster
   * @return ArrayList of applicationServers
   * @exception ServerArchipelException
   */
  @Override
  public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster( int type ) throws ServerArchipelException
  {
    Connection con        = Transaction.getConnection();
    PreparedStatement stmt        = null;
    ResultSet         rs          = null;
    ArrayList<ApplicationServer> al          = null;

    try
    {
      // NOT EXISTS drops any server that appears in a cluster of the given type, while servers
      // that belong only to clusters of other types are still offered. Example: server A is in a
      // type 0 cluster and server B is in a type 1 cluster. For type 0, the result holds B plus
      // every server that is in no cluster.
      String sqlStatement = "SELECT a.applicationserver_id, a.servername, a.serverport, a.serverkey, a.active, a.timestamp \n" +
                            "FROM applicationserver a \n" +
                            "WHERE NOT EXISTS (SELECT 1 FROM appserverclustercontent ascc, appservercluster apsc " +
                            "WHERE ascc.applicationserver_id = a.applicationserver_id" +
                            "        and apsc.clustertype = ? \n" +
                            "          and ascc.appservercluster_id = apsc.appservercluster_id) \n" +
                            "order by a.servername \n";

      stmt          = con.prepareStatement( sqlStatement );

      // The cluster type is the statement's only parameter.
      stmt.setInt( 1, type );

      rs            = stmt.executeQuery();

      // The fetch size is only the initial capacity of the list.
      al            = new ArrayList<ApplicationServer>( rs.getFetchSize() );

      ApplicationServer applicationServer = null;
      while ( rs.next() )
      {
        int index = 1;

        // Unlike getCollection, this method passes the ID to the constructor and also reads the
        // timestamp.
        applicationServer  = new ApplicationServer( rs.getLong( index++ ) );

        applicationServer.setServerName( rs.getString( index++ ) );
        applicationServer.setServerPort( rs.getInt( index++ ) );
        applicationServer.setServerKey( rs.getString( index++ ) );
        applicationServer.setActive( "Y".equals( rs.getString( index++ ) ) );
        applicationServer.setTimestamp( rs.getTimestamp( index++ ) );

        al.add( applicationServer );
      }
    }
    catch ( Exception e )
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close ( rs, stmt );
    }

    return al;

  }

  /**
   * Reads one server by its ID into the given object. stmt must be the LOAD query: one ID
   * parameter, with the ID as result column 1. A missing row raises an SQLException carrying
   * ExceptionHandlerServer.NO_DATA_FOUND, the same marker createOrStore uses when an update hits
   * no row. ACTIVE is read without checking whether the column exists, because LOAD always selects
   * it.
   */
  @Override
  public void loadInfo( PreparedStatement	stmt,
			                  ApplicationServer        po   )
                            throws Exception 
  {
    int           index            = 1;
    ApplicationServer appliationserver = po;
    
    stmt.setLong( index++, appliationserver.getID() );

    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery();
  
      if ( !rs.next() )
        throw new SQLException( "","", ExceptionHandlerServer.NO_DATA_FOUND );
  
      // Index 2 skips result column 1, the ID already held by the object.
      index = 2;
      appliationserver.setServerName( rs.getString( index++ ) );
      appliationserver.setServerPort( rs.getInt( index++ ) );
      appliationserver.setServerKey( rs.getString( index++ ) );
      appliationserver.setActive( "Y".equals( rs.getString( index++ ) ) );
      appliationserver.setTimestamp(rs.getTimestamp(index++));
    }
    finally
    {
      DbUtils.close(rs);
    }
  }

  /**
   * Nothing beyond the columns read by loadInfo is loaded for an application server, so this hook
   * has no body.
   */
  @Override
  public void loadDetails( ApplicationServer sv ) throws ServerArchipelException
  {
  }

  /**
   * Binds and runs the statement from getPrepareStatement for both insert and update. On create, a
   * new ID comes from getTableNextID for APPLICATIONSERVER; it is bound first, written back to po
   * and returned. On store, the ID is bound last and 0 is returned. Example with ACTIVE present:
   * the insert binds ID 1, name 2, port 3, key 4, ACTIVE 5, timestamp 6, and the update binds name
   * 1 through timestamp 5 with ID 6. Without ACTIVE, every slot after the key moves down by one.
   */
  public long createOrStore( PreparedStatement	stmt,
			                       PersistentObject     po,
			                       long                 sysUserID,
			                       boolean              createOperation )
                             throws Exception
  {
    long id = 0;
    int index           = 1;

    ApplicationServer applicationserver = (ApplicationServer)po;
    // This probe must give the same answer as the one getPrepareStatement ran when it built stmt.
    // Otherwise the number of bound values no longer matches the placeholders.
    boolean existsActiveAttribute = existsActiveAttribute();

    if ( createOperation )
    {
      id = getTableNextID( Transaction.getConnection(), "APPLICATIONSERVER" );
      stmt.setLong( index++, id );
      // The ID is set on the object before the insert runs, so po already carries it even if
      // executeUpdate then fails.
      po.setID( id );
    }
    stmt.setString( index++, applicationserver.getServerName() );
    stmt.setInt( index++, applicationserver.getServerPort() );
    stmt.setString( index++, applicationserver.getServerKey() );
    if ( existsActiveAttribute )
      stmt.setString( index++, applicationserver.isActive()?"Y":"N" );

    // The stored timestamp is always the current server time at binding; any timestamp the object
    // already holds is ignored.
    stmt.setTimestamp(index++, new java.sql.Timestamp( System.currentTimeMillis() ));

    if ( createOperation == false )
      stmt.setLong( index++, po.getID() );

    int rows = stmt.executeUpdate();

    // An update that touches zero rows means no server has that ID, and it is reported with the
    // NO_DATA_FOUND code. Inserts are not checked this way.
    if ( createOperation == false &&
         rows == 0                   )
    {
      throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
    }
    
    return id;  
  }

  /**
   * This is the insert path; the returned value is the newly allocated ID.
   */
  @Override
  public long create( PreparedStatement	 stmt,
                      ApplicationServer	 po,
                      long               sysUserID )
                      throws Exception
  {
    return createOrStore( stmt, po, sysUserID, true );
  }

  /**
   * This is the update path; createOrStore returns 0 for updates, and that value is discarded.
   */
  @Override
  public void store( PreparedStatement stmt,
                     ApplicationServer po,
                     long               sysUserID )
                     throws Exception
  {
      createOrStore( stmt, po, sysUserID, false );
  }

  /**
   * Finds the registered server by name and port and copies its ID, key and, when the column
   * exists, ACTIVE into the given object. Without a match the object is left as it was, so an
   * unset ID stays unset.
   */
  @Override
  public void getRegisteredServer( PersistentObject po )
                                   throws ServerArchipelException
  {
    ApplicationServer as = (ApplicationServer)po;
    Connection con  = Transaction.getConnection();
    PreparedStatement        stmt = null;
    ResultSet                rs   = null;
    boolean existsActiveAttribute = existsActiveAttribute();

    try
    {
      // ACTIVE is selected only when the column exists. The read below checks the same flag, so
      // the column indexes stay in step.
      String sqlStatement = new StringBuilder( "select APPLICATIONSERVER_ID, SERVERKEY" )
                         .append( existsActiveAttribute?", ACTIVE " : "" )
                         .append( "\n" )
                         .append( "     from APPLICATIONSERVER\n" )
                         .append( "    where SERVERNAME = ?\n" )
                         .append( "      and SERVERPORT = ?" ).toString();

      stmt      = con.prepareStatement( sqlStatement );

      // Only the parameter is upper-cased, not the column, so only rows whose SERVERNAME is stored
      // in upper case can match. Example: "appsrv1" is searched as "APPSRV1", so a row stored as
      // "AppSrv1" is not found.
      stmt.setString( 1, as.getServerName().toUpperCase() );
      stmt.setInt( 2, as.getServerPort() );
      rs        = stmt.executeQuery();

      // Only the first matching row is used.
      if ( rs.next() )
      {
        int index       = 1;

        as.setID( rs.getLong( index++ ) );
        as.setServerKey( rs.getString( index++ ) );

        if ( existsActiveAttribute )
          as.setActive( "Y".equals( rs.getString( index++ ) ) );
      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
  }

  /**
   * Gets registered server or server, that is linked to specified server by<br>
   * cluster link <br>
   * @param  serverName ServerName<br>
   * @param  port Server's communication port<br>
   * @return Application server with defined Server ID and Key<br>
   * @exception ServerArchipelException
   */
  @Override
  public ApplicationServer getRegisteredServer( String serverName, int port )
                                                throws ServerArchipelException
  {
    // as stays null, and null is returned, when no row matches the name and port.
    ApplicationServer as                      = null;
    Connection          con                   = Transaction.getConnection();
    PreparedStatement   stmt                  = null;
    ResultSet           rs                    = null;
    boolean             existsActiveAttribute = existsActiveAttribute();

    try
    {
      // The outer join keeps the server row even when the server belongs to no cluster. The inner
      // join limits the joined content rows to clusters of the type bound as parameter 1. Each
      // server therefore yields one row per matching cluster, or a single row whose cluster ID is
      // null.
      String sqlStatement = new StringBuilder( "select ASCC.APPSERVERCLUSTER_ID,\n" )
                            .append( "       A.APPLICATIONSERVER_ID,\n" )
                            .append( "       A.SERVERKEY\n" )
                            .append( existsActiveAttribute ? ",        A.ACTIVE\n" : "" )
                            .append( "  from APPLICATIONSERVER A\n" )
                            .append( "  left outer join(APPSERVERCLUSTERCONTENT ASCC\n" )
                            .append( "  join APPSERVERCLUSTER ASCL\n" )
                            .append( "    on ASCL.APPSERVERCLUSTER_ID = ASCC.APPSERVERCLUSTER_ID\n" )
                            .append( "   and ASCL.CLUSTERTYPE = ?) on A.APPLICATIONSERVER_ID = ASCC.APPLICATIONSERVER_ID\n" )
                            .append( " where A.SERVERNAME = ?\n" )
                            .append( "   and A.SERVERPORT = ?" ).toString();

      stmt  = con.prepareStatement( sqlStatement );
      
      // Cluster type 0 is bound, so only links to type 0 clusters are joined.
      stmt.setInt( 1, 0 );
      stmt.setString( 2, serverName.toUpperCase() );
      stmt.setInt( 3, port );
      rs    = stmt.executeQuery();

      // Rows are processed until a cluster link whose loaded type is 0 is found, and that object
      // is returned at once. Otherwise the object built from the last row is returned.
      while ( rs.next() )
      {
        int index   = 1;
        long id     = rs.getLong( index++ );
        
        // getLong returns 0 for SQL NULL, so wasNull() is what separates "no linked cluster" from
        // a real cluster ID.
        if ( ! rs.wasNull() ) // server have linked AppServerCluster
        {
          as = new AppServerClusterContent();
          AppServerCluster appServerCluster = new AppServerCluster( id );
          // The cluster is loaded with a separate query while this result set is still open, so
          // that its type can be tested against 0.
          genericLoadInfo( appServerCluster );
          ((AppServerClusterContent) as).setAppServerCluster( appServerCluster );
          
          // In both branches the column index continues from 2, because column 1 held the cluster
          // ID.
          as.setID( rs.getLong( index++ ) );
          as.setServerKey( rs.getString( index++ ) );

          if ( existsActiveAttribute )
            as.setActive( "Y".equals( rs.getString( index++ ) ) );
          //We need just default cluster
          if ( appServerCluster.getType() == 0 )
            return as;
        }
        else
        {
          as = new ApplicationServer();

          // Without a cluster, a plain ApplicationServer replaces any object built from an earlier
          // row.
          as.setID( rs.getLong( index++ ) );
          as.setServerKey( rs.getString( index++ ) );

          if ( existsActiveAttribute )
            as.setActive( "Y".equals( rs.getString( index++ ) ) );
        }

      }
    }
    catch( Exception e )
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }

    return as;
  }


  /**
   * Runs the given SQL text unchanged and returns column 1 of the first row as a long, as for a
   * count query. The text is not parameterised, so the caller builds it completely.
   */
  @Override
  public long getResult( String sqlCount ) throws ServerArchipelException
  {
    Connection con        = Transaction.getConnection();
    Statement  stmt       = null;
    ResultSet  rs         = null;
    long       amount     = 0;

    try
    { 
      stmt 	      = con.createStatement();
      rs 	  	    = stmt.executeQuery( sqlCount );
      
      rs.next();
      amount     = rs.getLong( 1 );
  
    }
    catch ( Exception e )
    {
     ExceptionHandlerServer.handle( e );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
  
    return amount;
  }

/**
* Updates timestamp for the application server
* @param  server_id of application server
*/
  @Override
  public void updateServerTimestamp(long server_id) throws ServerArchipelException{
     Connection conn         = Transaction.getConnection();
     PreparedStatement stmt  = null;
     // Stamps the current server time on one server. An ID that matches no row updates nothing and
     // raises no error.
     String sqlStatement = " update  applicationserver set timestamp = ? WHERE ApplicationServer_ID = ?";
     
    try {
            stmt  = conn.prepareStatement( sqlStatement );
            stmt.setTimestamp( 1, new java.sql.Timestamp( System.currentTimeMillis() ));
            stmt.setLong( 2, server_id);
            stmt.executeUpdate();
    }catch ( Exception e ){
        ExceptionHandlerServer.handle( e );
    } finally{
        DbUtils.close( stmt );
    }   
  } 


  /**
   * Gets the DB consistency checks.
   *
   * @throws ServerArchipelException
   * @return list of DB consistency checks
   */
  @Override
  public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException
  {
    PreparedStatement     stmt   = null;
    ResultSet             rs     = null;
    ArrayList<DTODBDatabaseConsistencyCheck> dbConsistency = null;

    try
    {
      Connection conn = Transaction.getConnection();
      // Only active checks are read, in ID order. Although more columns are selected, only the ID
      // and description go into each DTO.
      stmt = conn.prepareStatement( "select db.dbconsistencycheck_id, db.description, db.sqlstatement, "
                                  + "       db.errormessage, db.exactlyonerow, db.additionalerrormessage, "
                                  + "       (select count(*) from dbcheckonsystemsetting dbss where dbss.dbconsistencycheck_id = db.dbconsistencycheck_id) "
                                  + " from dbconsistencycheck db "
                                  + " where db.active = 'Y' " 
                                  + " order by db.dbconsistencycheck_id " );

      rs = stmt.executeQuery();
      
      dbConsistency = new ArrayList<>();
      
       // The list always starts with a synthetic entry, ID 0 with the description "All checks",
       // placed before the database rows.
       DTODBDatabaseConsistencyCheck dbConsistencyStr = new DTODBDatabaseConsistencyCheck(0,"All checks");
       dbConsistency.add(dbConsistencyStr);
      while( rs.next() )
      {
        dbConsistencyStr = new DTODBDatabaseConsistencyCheck( rs.getLong(1), rs.getString( 2 ) );
        dbConsistency.add(dbConsistencyStr);
      }
      // Returning inside try still runs finally, so the statement is closed before the list
      // reaches the caller.
      return dbConsistency;
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle( e );
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    // This is reached only when the handler returns instead of throwing after a failure.
    return null;
  }

/**
 * Reads the version from the column names of the ABSSOLUTEDBVERSION table.
 *
 * @return the version dto
 */
  @Override
  public VersionDto fillDatabaseVersion() throws SQLException, ServerArchipelException
  {
    // Reads the database version from the column names of ABSSOLUTEDBVERSION, not from its rows,
    // so the metadata is available even when the table is empty. The names of columns 1 and 2 are
    // always passed; the name of column 3 is passed only when the table has exactly three columns,
    // and null otherwise. Exceptions are not caught and reach the caller.
    Connection      conn      = null;
    Statement       stmt      = null;
    ResultSet       rset      = null;
    VersionDto      dbVersion = new VersionDto();
    ResultSetMetaData rsmd = null;
  
    try
    {
      conn = Transaction.getConnection();
      stmt = conn.createStatement();
      rset = stmt.executeQuery( "select * from ABSSOLUTEDBVERSION" );
      
      rsmd = rset.getMetaData();
      // Version.getInstance() fills dbVersion in place; the object returned is the one created at
      // the top.
      Version.getInstance().setDBVersion( dbVersion,
                                          rsmd.getColumnName( 1 ), 
                                          rsmd.getColumnName( 2 ),
                                          rsmd.getColumnCount() == 3 ? rsmd.getColumnName( 3 ) : null );
    }
    finally
    {
      if ( rset != null )
        rset.close();
      
      DbUtils.close( stmt );
    }
    return dbVersion;
  }
  
/**
 * Reads the Oracle Database version from the PRODUCT_COMPONENT_VERSION table.
 *
 * @return the version dto
 */
 @Override
 public VersionDto fillOracleVersion() throws ServerArchipelException, SQLException
  {
    // The version string of the first row whose lower-cased product starts with "oracle database "
    // is handed to Version. Without such a row, an unfilled VersionDto is returned.
    VersionDto      oracleVersion      = new VersionDto();
    Connection      conn               = null;
    Statement       stmt               = null;
    ResultSet       rset               = null;
    try
    {
      conn = Transaction.getConnection();
      stmt = conn.createStatement();
      rset = stmt.executeQuery( "select pc.version from product_component_version pc where lower(pc.product) like 'oracle database %'" );
      
      if ( rset.next() )
        Version.getInstance().setOracleVersion( oracleVersion, rset.getString( 1 ) );
    }
    finally
    {
      DbUtils.close( rset, stmt );
    }
    return oracleVersion;
  }

/**
 * Looks for the language with given code in hidden table LANGUAGES.
 * If none is found, returns the language with the lowest id.
 * @param  lanCode Language Code
 * @return Language object
 * @exception  ServerArchipelException
 */
  @Override
  public Language getLanguageFromHiddenTable (String lanCode) throws ServerArchipelException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs      = null;
    Language lan      = null;

    try
    {
      conn = Transaction.getConnection();
      // Languages are scanned in ascending ID order, and the first whose code starts with lanCode
      // wins. Example: with codes "EN-US" (lower ID) and "EN-GB", lanCode "EN" picks "EN-US".
      stmt = conn.prepareStatement( "select l.language_id, l.code from  languages l order by l.language_id" );
      rs   = stmt.executeQuery();

      // An empty table throws here. The catch then runs the fallback query, which also finds
      // nothing, so the caller gets a ServerArchipelException.
      if (!rs.next())
        throw new ServerArchipelException( "No languages defined!", "" );
      
      do
      {
        if (rs.getString(2).startsWith( lanCode ))
        {
          lan = new Language(rs.getLong( 1 ));
          lan.setCode( rs.getString(2) );
          return lan;
        }
      } 
      while ( rs.next() ); 

      // No prefix match also throws, and the catch turns that into the fallback to the lowest
      // language ID. Any other exception during the scan takes the same fallback, for example a
      // NullPointerException from a null lanCode or a null code in a row.
      throw new ServerArchipelException( "No languages defined!", "" );
    }
    catch (Exception e)
    {
      try
      {
        // The scan's result set and statement are closed before the variables are reused, because
        // finally only closes the objects assigned last.
        DbUtils.close(rs, stmt);
        // The subquery selects the language with the smallest ID, whatever its code.
        stmt = conn.prepareStatement( "select language_id, code from languages where language_id = (select min(language_id) from languages)" );
        rs = stmt.executeQuery();
        if ( rs.next() )
        {
          lan = new Language(rs.getLong( 1 ));
          lan.setCode( rs.getString(2) );
          return lan;
        }
        throw new ExhaustedResultSetException( "No data found !" );
      }
      catch (Exception ex)
      {
        // Any failure of the fallback, including its empty result, is reported as the same "No
        // languages defined!" exception, and the original cause is not passed on.
        throw new ServerArchipelException( "No languages defined!", "" );
      }
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

/**
 * Gets the Language with the specified code from table languages.<br>
 * If code is null returns first Language from table languages
 * @param  code Language code that has to be found in table languages
 * @return Language, not fully positioned
 * @exception  ServerArchipelException
 */
  @Override
  public Language getLanguage(String code) throws ServerArchipelException
  {
    // The returned language carries only its ID on top of the default values; the code and other
    // fields are not read.
    Language lang = new Language();
    lang.fillDefaultValues();

    Connection conn = null;
    PreparedStatement stmt  = null;
    ResultSet  rs           = null;

    try
    {
      conn      = Transaction.getConnection();

      String sqlStatement = null;
      
      // A null code selects the lowest ID. min() without GROUP BY returns one row even on an empty
      // table, so that case yields ID 0 from the SQL NULL instead of the not-found exception.
      if ( code == null )      
        sqlStatement = "select min(language_id) from languages";
      else
        sqlStatement = "select language_id from languages where code=?";

      stmt = conn.prepareStatement( sqlStatement );

      if ( code != null )
        stmt.setString( 1, code );

      rs = stmt.executeQuery();

      // For a given code with no matching row, the not-found exception goes to the handler.
      if(!rs.next())
      {
        throw new ExhaustedResultSetException( "No language found !" );
      }

      lang.setID( rs.getLong(1) );
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e, " " );
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle( e, " " );
      }  
    }
    return lang;
  }

/**
 * Gets the Plant with the specified code from table Plant.
 * @param  code Plant code that has to be found in table Plant
 * @return Plant
 * @exception  ServerArchipelException
 */
  @Override
  public Plant getPlant(String code) throws ServerArchipelException
  {
    Plant plant = new Plant();
    plant.fillDefaultValues();
    // The code is set before the query, so the returned plant carries the requested code even when
    // no row is found.
    plant.setCode( code );

    Connection conn = null;
    PreparedStatement stmt    = null;
    ResultSet         rs      = null;

    try
    {
      conn        = Transaction.getConnection();

      String sqlStatement = null;

      sqlStatement = "select PLANT_ID from PLANT where CODE=?";

      stmt = conn.prepareStatement( sqlStatement );

      stmt.setString( 1, code );

      rs = stmt.executeQuery();

      if(!rs.next()){
        throw new ExhaustedResultSetException( "No plant " + code + " found !" );
      }
      plant.setID( rs.getLong(1) );
    }
    catch (Exception e)
    {
      // An ExhaustedResultSetException raised by the handler is swallowed here. In that case the
      // caller gets the plant with its code and default values rather than an error. Other
      // exceptions from the handler still propagate.
      try
      {
        ExceptionHandlerServer.handle( e, " " );
      }
      catch (ExhaustedResultSetException ne)
      {}
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle( e, " " );
      }
    }

    return plant;
  }

/**
 * Gets first Address from table address
 * @return Address, not fully positioned
 * @exception  ServerArchipelException
 */
  @Override
  public Address getFirstAddress() throws ServerArchipelException
  {
    Address firstAddress = new Address(0L);
    firstAddress.fillDefaultValues();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet  rs = null;

    try
    {
      conn = Transaction.getConnection();
      // min(address_id) returns one row even for an empty table, and getLong reads its SQL NULL as
      // 0. An empty table therefore yields ID 0, the same value the constructor set, rather than
      // the not-found exception.
      stmt = conn.prepareStatement( "select min(address_id) from address" );
      rs   = stmt.executeQuery();

      if (!rs.next())
        throw new ExhaustedResultSetException( "No address found !" );
      firstAddress.setID( rs.getLong(1) );
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e, " " );
    }
    finally {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle( e, " " );
      }
    }
    
    return firstAddress;
  }

/**
 * Gets first Country from table country
 * @return Country, not fully positioned
 * @exception  ServerArchipelException
 */
  @Override
  public Country getFirstCountry() throws ServerArchipelException
  {
    Country firstCountry = new Country(0L);
    firstCountry.fillDefaultValues();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      conn = Transaction.getConnection();
      // Aggregates behave as for addresses: an empty country table yields ID 0.
      stmt = conn.prepareStatement( "select min(country_id) from country" );
      rs   = stmt.executeQuery();

      if (!rs.next())
        throw new ExhaustedResultSetException( "No country found !" );

      firstCountry.setID( rs.getLong(1) );
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e, " " );
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle( e, " " );
      }
    }
    return firstCountry;
  }

/**
 * Sets inactive Plants that are not in the License Plants
 * @param  licInfo LicInfo object that defines License Plants
 * @exception  Exception
 */
  @Override
  public void setInactivePlants( LicInfo licInfo ) throws Exception
  {
    // Deactivates every plant whose CODE is not among the licensed plant codes, recording the
    // current system user and time. One placeholder is generated per licensed plant. Three plants
    // give "?,?,?", bound as parameters 3 to 5 after the user ID and timestamp.
    List<PlantInfo> plants = licInfo.getPlants();

    // With no licensed plants the method returns without touching the table.
    if( plants.size() <= 0 )
      return;

    StringBuilder strCodes = new StringBuilder();

    // The first "?" is written here, and the loop adds ",?" for each further plant, so the
    // placeholder count equals plants.size().
    ABSUtil.concatenateStringsToStringBuilder( strCodes, new String[]{"?"} );

    for(int i=1;i<plants.size();i++)
      ABSUtil.concatenateStringsToStringBuilder( strCodes, new String[]{",?"} );
      
    Connection conn           = null;
    PreparedStatement stmt    = null;
    try
    {
      conn                = Transaction.getConnection();
      
      // Plants with a NULL CODE are not updated, because in SQL "not in" evaluates to unknown for
      // NULL.
      String sqlStatement = "update Plant set Active='N', "+
                            "systemuser_id=?, "+
                            "timestamp=? "+
                            "where CODE not in (" + strCodes.toString()+ ")";

      stmt                = conn.prepareStatement( sqlStatement );

      // getSysUserID() comes from the inherited delegate. setObject leaves the SQL type to the
      // driver, based on the Java value.
      stmt.setObject( 1, this.getSysUserID() );
      stmt.setObject( 2, new java.sql.Timestamp( System.currentTimeMillis() ) );

      // Plant codes start at parameter 3 and follow the list order of licInfo.getPlants().
      int index = 3;
      for ( PlantInfo plant : plants )
        stmt.setObject( index++, plant.getCode() );

      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e, " " );
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle( e, " " );
      }
    }
  }


/**
 * Gets first SysUserProfile from table SYSTEMUSER.
 * @return SysUserProfile not fully positioned
 * @exception  ServerArchipelException
 */
  @Override
  public SysUserProfile getFirstSysUserID() throws ServerArchipelException
  {
    Connection conn       = null;
    Statement  stmt       = null;
    ResultSet         rs          = null;
    // The -1 starting ID is replaced by the query result. An empty match gives SQL NULL, which
    // getLong reads as 0.
    SysUserProfile sysUserProfile = new SysUserProfile(-1);

    try
    {
      conn = Transaction.getConnection();
      stmt = conn.createStatement();
      // min(systemuser_id) and min(usergroup_id) are computed independently over all users except
      // ABSADM. The group is therefore the smallest group ID among those users and need not be the
      // returned user's own group. Rows with a NULL username are excluded as well, because "!=" is
      // not true for NULL.
      rs   = stmt.executeQuery("select min(systemuser_id), min(usergroup_id) from systemuser where username != 'ABSADM' ");

      if (!rs.next())
      {
        throw new ExhaustedResultSetException("No sysuser found !");
      }

      sysUserProfile.setID( rs.getLong(1) );
      sysUserProfile.setUserGroup( new UserGroup(rs.getLong(2)) );
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e, " " );
    }
    finally
    {
      try
      {
        DbUtils.close(rs,stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle( e, " " );
      }
    }
    return sysUserProfile;
  }

  /**
   * Compares the session's NLS_TERRITORY with the value stored in DATABASESETTINGS and stores the
   * session value when the stored one is empty. Every error is only logged, so a failure never
   * interrupts the caller.
   */
  @Override
  public void checkDatabaseSettingsNlsTerritory()
  {
    Connection conn      = null;
    PreparedStatement stmt    = null;
    ResultSet         rs      = null;
    String            nlsTerritory = null;
    String            nlsTerritoryDS = null;

    try
    {
      conn = Transaction.getConnection();

      // One row returns the session value and the stored value together. The third selected column
      // is not read.
      stmt = conn.prepareStatement( "select (select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_TERRITORY'), " +
            " (select NLS_TERRITORY from DATABASESETTINGS), " +
            "sys_context('USERENV', 'SID') from dual" );

      rs = stmt.executeQuery();

      if ( rs.next() )
      {
        nlsTerritory = rs.getString( 1 );
        nlsTerritoryDS = rs.getString( 2 );
      }

      // although we know the column exists, it may be null
      if (nlsTerritoryDS == null || nlsTerritoryDS.equals( "" ))
      {
        // The query's result set and statement are closed before stmt is reused for the update,
        // because finally only closes what stmt refers to last.
        DbUtils.close( rs, stmt );

        // Without a where clause every DATABASESETTINGS row is updated, so the table is handled as
        // a single settings row.
        stmt = conn.prepareStatement( " UPDATE DATABASESETTINGS SET NLS_TERRITORY = ? " );
        stmt.setString( 1, nlsTerritory );
        stmt.executeUpdate();

        // After the session value is stored, both sides are equal, so the first fill never
        // produces a warning.
        nlsTerritoryDS = nlsTerritory;
      }

      // On a mismatch the warning goes both to the ServerMgr message list and to the log, and
      // nothing is thrown. Example: session "AMERICA" with stored "GERMANY" produces one warning
      // naming both values.
      if( !nlsTerritory.equals( nlsTerritoryDS ))
      {
        String str = "WARNING! Incompatible Databasesetting.NLS_TERRITORY value = " + nlsTerritoryDS  + ". Session is using NLS_TERRITORY = " + nlsTerritory;
        ServerMgr.getInstance().addMessage(str);
        ExceptionHandlerServer.addToLogOnly(str , 1 );
      }

    }
    catch( Exception ex )
    {
      ExceptionHandlerServer.handleWithLogOnly( ex, "Error checking DatabaseSettings!" );
    }
    finally
    {
      DbUtils.close( rs, stmt );
    }
  }

  @Override
  public ArrayList<String> getNLSTerritory()
  {
    Connection conn      = null;
    PreparedStatement stmt    = null;
    ResultSet         rs      = null;
    ArrayList<String> nlsTerritories = new ArrayList<String>();

    try
    {
      conn = Transaction.getConnection();

      stmt = conn.prepareStatement( "select (select VALUE from NLS_SESSION_PARAMETERS where PARAMETER = 'NLS_TERRITORY'), " +
                                    " (select NLS_TERRITORY from DATABASESETTINGS) from dual" );

      rs = stmt.executeQuery();

      // The session value comes first and the stored value second. When no row is returned or the
      // query fails, the list is empty; errors are only logged.
      if ( rs.next() )
      {
        nlsTerritories.add( rs.getString( 1 ) );
        nlsTerritories.add( rs.getString( 2 ) );
      }
    }
    catch( Exception ex )
    {
      ExceptionHandlerServer.handleWithLogOnly( ex, " " );
    }
    finally
    {
      try
      {
        DbUtils.close( rs, stmt );
      }
      catch ( Exception ex )
      {
        ExceptionHandlerServer.handleWithLogOnly( ex, " " );
      }
    }

    return nlsTerritories;
  }

  /**
   * Reads the Databasesettings.messageatlogin field.
   *
   * @return String messageatlogin
   */
  @Override
  public String getMessageAtLogin() throws ServerArchipelException, SQLException
  {
    Connection        conn      = null;
    PreparedStatement stmt      = null;
    ResultSet         rs        = null;
    String            s         = null;

    try
    {
      conn = Transaction.getConnection();
      stmt = conn.prepareStatement( " SELECT messageatlogin FROM DATABASESETTINGS ");
      rs = stmt.executeQuery();

      // s stays null when there is no row or the column is NULL. There is no catch, so an
      // SQLException reaches the caller.
      if ( rs.next() )
        s= rs.getString(1);
    }
    finally
    {
      DbUtils.close(stmt);
      DbUtils.close(rs);
    }



    return s;
  }

  /**
   * Looks for an existing workstation that has the defined pc name.
   * In case that such a workstation is found, returns it in order to be used
   *
   * @param description   The String that defines the pc name
   *
   * @return  Workstation corresponding to the pc name (description) or null if no such object is found
   *
   * @throws ServerArchipelException
   */
  @Override
  public Workstation getExistingWorkstation( String description ) throws ServerArchipelException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Workstation workstation = null;

    try
    {
      conn = Transaction.getConnection();
      // Of all workstations with this description, the most recently used one is taken, and only
      // its ID is set on the returned object.
      String sqlStatement = " SELECT w.workstation_id FROM workstation w WHERE w.description = ? ORDER BY w.datelastused DESC ";
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setString(1, description);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        workstation = new Workstation( rs.getLong( 1 ) );
      }
    }
    catch(Exception e)
    {
      // null is set before the handler runs, so a handler that returns makes a failure look the
      // same as no match.
      workstation = null;
      ExceptionHandlerServer.handle( e, "" );
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
        DbUtils.close(rs);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle( e, "" );
      }
    }
    return workstation;
  }

  /**
   * At login time, looks for all BusinessUnits that have a plant which is included in given License.

   * @param plantIDsInLicense   The List of Longs that defines plants in License.
   *
   * @return  List of Objects DTOBusinessUnit with filled fields ID, Code, Description, PlantID, StatusBarColor
   *
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin( List<Long> plantIDsInLicense ) throws ServerArchipelException
  {
    // Returns the business units whose plant is one of the licensed plant IDs, ordered by
    // description. data is null when the query fails.
    Connection                   conn      = null;
    PreparedStatement            stmt      = null;
    ResultSet                    rs        = null;
    ArrayList<DTOBusinessUnit>   data      = null;

    try
    {
      conn = Transaction.getConnection();

      String sql = "select BU.BUSINESSUNIT_ID,\n" + 
          "       BU.CODE,\n" + 
          "       BU.DESCRIPTION,\n" + 
          "       BU.PLANT_ID,\n" + 
          "       BU.STATUSBARCOLOR\n" + 
          "  from BUSINESSUNIT BU\n" + 
          " where BU.PLANT_ID in "; 
      // The builder starts as "(", so length() > 1 means a placeholder is already present, and a
      // comma goes before every placeholder except the first. Three IDs give "(?, ?, ?)", bound as
      // parameters 1 to 3 in list order.
      StringBuilder bindVariables = new StringBuilder( "(" );
      
      int bindVariable = 0;
      for ( ; bindVariable < plantIDsInLicense.size(); bindVariable++ )
      {
        if ( bindVariables.length() > 1 )
          bindVariables.append( ", " );
        
        bindVariables.append( "?" );
      }
      
      bindVariables.append( ")\n" );
      sql = sql + bindVariables.toString();
      sql = sql + " order by BU.DESCRIPTION";

      stmt = conn.prepareStatement( sql );

      // setLong unboxes each Long, so a null element throws NullPointerException before the query
      // runs.
      int index = 1;
      for ( Long plantIDInLicense : plantIDsInLicense )
        stmt.setLong( index++, plantIDInLicense );

      rs = stmt.executeQuery();

      DTOBusinessUnit bu = null;
      data = new ArrayList<DTOBusinessUnit>();

      while (rs.next())
      {
        int idx = 1;
        bu = new DTOBusinessUnit( rs.getLong(idx++), 
                               rs.getString( idx++ ),
                               rs.getString( idx++ ),
                               rs.getLong(idx++), 
                               rs.getString( idx++ ) );
        data.add(bu);
      }
    }
    catch(Exception e)
    {
      // data is cleared on any failure so that a returning handler leaves the caller with null,
      // not a partial list.
      data = null;
      ExceptionHandlerServer.handle( e, "" );
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
        DbUtils.close(rs);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle( e, "" );
      }
    }
    return data;
  }    


  /**
   * At login time, it returns a list with all registered workstations
   * 
   * @return List of DTOCode with filled fields ID, Code, Description
   * 
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException
  {
    Connection             conn      = null;
    PreparedStatement      stmt      = null;
    ResultSet              rs        = null;
    ArrayList<DTOCode>     data      = new ArrayList<DTOCode>();

    try
    {
      conn = Transaction.getConnection();
      String sqlStatement = "SELECT ws.workstation_id, ws.code, ws.description FROM workstation ws ORDER BY ws.code";

      stmt = conn.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();

      DTOCode ws = null;
      // The list is created a second time here. If the connection or prepare step fails before
      // this line, the empty list from the declaration is what gets returned once the handler
      // returns.
      data = new ArrayList<DTOCode>();

      while (rs.next())
      {
        int idx = 1;
        ws = new DTOCode( rs.getLong(idx++),
                          rs.getString(idx++),
                          rs.getString(idx++) );
        data.add(ws);
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle( e, "" );
    }
    finally
    {
      try
      {
        DbUtils.close( rs, stmt );
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle( e, "" );
      }
    }
    return data;
  }
  
  /**
   * updates environment on DatabaseSettings table
   *
   * @param environment - the name of the environment
   */
  @Override
  public void updateDatabaseEnvironmentSetting( String environment )
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try
    {
      conn = Transaction.getConnection();
      // Without a where clause every DATABASESETTINGS row receives the environment. Errors are
      // only logged.
      stmt = conn.prepareStatement( " UPDATE DATABASESETTINGS " +
                                    " SET ENVIRONMENT = ? " );
      int idx = 1;
      stmt.setString( idx++, environment);
      stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handleWithLogOnly(e,"Error updating DatabaseSettings!");
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handleWithLogOnly(e, " ");
      }
    }
  }

  /**
   * Test the database connection.
   */
  @Override
  public void testDatabaseConnection()
      throws SQLException
  {
    Connection           conn  = null;
    PreparedStatement    stmt  = null;
    ResultSet            rs    = null;
    
    
    try
    {
      conn = Transaction.getConnection();
      // Only the round trip matters: the value read is discarded, and any SQLException reaches the
      // caller as the failure signal.
      stmt = conn.prepareStatement( " SELECT CODE FROM DATABASESETTINGS " );

      rs = stmt.executeQuery();

      if ( rs.next() )
        rs.getString( 1 );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

 /**
  * updates database logging settings
  *
  * @param dsli - the database logging settings
  */
  @Override
  public void updateDatabaseLoggingSettings( DatabaseSettingsLoggingInfo dsli )
  {
    Connection conn = null;
    PreparedStatement stmt = null;

    try
    {
      conn = Transaction.getConnection();
      // The four flags are written as "Y" or "N" into every settings row. The column order matches
      // retrieveDatabaseLoggingSettings, which reads them back. Errors are only logged.
      stmt = conn.prepareStatement( " UPDATE DATABASESETTINGS " +
                                    " SET LOGDBSESSIONAPPSERV = ?, LOGDBSESSIONREPSERV = ?, " +
                                    "     LOGSTACKTRACEAPPSERV = ?, LOGSTACKTRACEREPSERV = ? " );
      int idx = 1;
      stmt.setString( idx++, dsli.isLogDBSessionAppServer() ? "Y" : "N");
      stmt.setString( idx++, dsli.isLogDBSessionRepServer() ? "Y" : "N");
      stmt.setString( idx++, dsli.isLogStackTraceAppServer() ? "Y" : "N");
      stmt.setString( idx++, dsli.isLogStackTraceRepServer() ? "Y" : "N");
      stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handleWithLogOnly(e,"Error updating Database(Logging)Settings!");
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handleWithLogOnly(e, " ");
      }
    }
  }

/**
 * Fills timezone in plant hidden table for all plants without a timezone.
 * @param  timezone timezone
 * @exception  ServerArchipelException
 */
  @Override
  public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException
  {
    Connection             conn      = null;
    PreparedStatement      stmt      = null;
 
    try
    {
      conn = Transaction.getConnection();
      // nvl turns NULL into a single space, so the update hits plants whose timezone is NULL or a
      // single space, and any plant with a real timezone keeps it.
      stmt = conn.prepareStatement("update plant set timezone = ? where nvl(timezone, ' ') = ' '");
      stmt.setString(1, timezone);
      stmt.executeUpdate();
    }
    catch(SQLException sqle)
    {  
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle( e, " ");
      }    
    }   
  }

  /**
   * In case that License does not contain all possible dialogs, owerwrites dialog.active.<br>
   * Dialog is inactivated if it's dialog code is not in License Dialog bottom ( strCodes )<br>
   * @param  isDeliveryNote If false, logs that DeliveryNote is turned to INACTIVE
   * @param  strCodes List of available dialogs, retrived from license info
   * @exception  ServerArchipelException
   */
  @Override
  public void updateWithInactiveDialogsThatDoNotHaveLicense( boolean isDeliveryNote, StringBuilder strCodes )
                                                             throws ServerArchipelException, SQLException
  {
    Connection conn       = null;
    PreparedStatement stmt      = null;

    try
    {
      conn                = Transaction.getConnection();
      // strCodes is pasted into the SQL as it stands, so the caller must pass a complete
      // comma-separated SQL list of code literals; only the user ID and timestamp are bound. Every
      // dialog whose code is outside that list is set inactive.
      String sqlStatement = "update Dialogs set Active='N', " +
                            "systemuser_id=?, " +
                            "timestamp=? "  +
                            "where CODE not in (" + strCodes.toString()+ ")";
      // When isDeliveryNote is false, the full statement is logged, wrapped in a new Exception.
      // The update runs in either case.
      if( !isDeliveryNote )
        ExceptionHandlerServer.handleWithLogOnly( new Exception("AppServer.setInactiveDialogs() DeliveryNote is turned to INACTIVE sqlStatement="+sqlStatement), "sqlStatement="+sqlStatement);

      stmt                = conn.prepareStatement( sqlStatement );
      stmt.setObject( 1, this.getSysUserID() );
      stmt.setObject( 2, new java.sql.Timestamp( System.currentTimeMillis() ) );

      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle( e, " " );
    }
    finally
    {
      DbUtils.close(stmt);
    }

  }


/**
   * Deletes all flags, that are linked to inactive dialogs, from hidden table FlagOptions.
   * @exception  SQLException
   */
    @Override
    public void deleteFromFlagOptions() throws SQLException
    {
      Connection conn = null;
      PreparedStatement stmt    = null;

      try
      {
        conn       = Transaction.getConnection();
        // This only affects dialogs whose Active is already 'N', so it has an effect only after
        // updateWithInactiveDialogsThatDoNotHaveLicense has run. SQLException reaches the caller.
        stmt = conn.prepareStatement("delete from flagoptions where dialog_id in (select Dialog_id from Dialogs where Active='N')");
        stmt.executeUpdate();
      }
      finally
      {
        if ( stmt != null )
          stmt.close();
      }

    }

    /**
     * Reads the DatabaseSettings.
     *
     * @return DatabaseSettings object
     * @throws ServerArchipelException
     */
    @Override
    public DatabaseSettings getDatabaseSettings() throws ServerArchipelException
    {
      // Reads the single DATABASESETTINGS row. The full query is tried first. If it fails with
      // error code 904, which the note below takes as a missing column, the older ten columns are
      // read and each newer column is then queried on its own, so a missing column only leaves its
      // own setting null. Other SQL errors are rethrown to the outer catch and go to the handler.
      DatabaseSettings databaseSettings = new DatabaseSettings();
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try
      {
        conn = Transaction.getConnection();

        try
        {
          stmt = conn.prepareStatement( "select code, lancode, menubaselanguage, referenceyear, referenceweek, " +
              "       abshomepage, overalluniquegarmentid, locale, timezone, PRINTLABELSDIRECTLY," +
              "       environmentname, tablespacename, datatblspacename, nls_territory, environmentstage" +
              " \tfrom databasesettings " );

          rs = stmt.executeQuery();

          // A missing settings row is treated as an error, not as an empty result.
          if (!rs.next())
            throw new ExhaustedResultSetException( "No databasesettings found!" );

          int i = 1;
          databaseSettings.setDatabaseSettingsCode( rs.getString( i++ ));
          databaseSettings.setDatabaseSettingsServerLanCode( rs.getString( i++ ));
          databaseSettings.setDatabaseSettingsMenuLanCode( rs.getString( i++ ));
          databaseSettings.setDatabaseSettingsReferenceYear( rs.getInt( i++ ));
          databaseSettings.setDatabaseSettingsReferenceWeek( rs.getInt( i++ ));
          databaseSettings.setDatabaseSettingsABSHomePage( rs.getString( i++ ));
          // For this flag, SQL NULL means false and only an exact "Y" means true. wasNull is
          // checked first because str is null in that case.
          String str  = rs.getString( i++ );

          if (rs.wasNull())
            databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID( false );
          else
            databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID( str.equals("Y"));

          databaseSettings.setDatabaseSettingsLocale( rs.getString( i++ ));
          databaseSettings.setDatabaseSettingsTimeZone( rs.getString( i++ ) );

          str = rs.getString( i++ );
          if(rs.wasNull())
            databaseSettings.setDatabaseSettingsPrintLabelsDirectly( false );
          else
            databaseSettings.setDatabaseSettingsPrintLabelsDirectly( str.equals("Y") );

          databaseSettings.setDatabaseSettingsEnvironmentName( rs.getString( i++ ) );
          databaseSettings.setDatabaseSettingsTablespaceName( rs.getString( i++ ) );
          databaseSettings.setDatabaseSettingsDataTblspaceName( rs.getString( i++ ) );
          databaseSettings.setDatabaseSettingsNlsTerritory( rs.getString( i++ ) );
          databaseSettings.setDatabaseSettingsEnvironmentStage( rs.getString( i++ ) );
        }
        catch(SQLException sqle)
        {
          if (sqle.getErrorCode() == 904 )
          {
            // we assume that some of the newer columns do not exist
            // first execute the original SQL statement, without the new columns
            DbUtils.close(stmt);
            DbUtils.close(rs);

            boolean environmentMissing = false;

            // The fallback query lists the same ten columns in the same order, so the positional
            // reads repeat indexes 1 to 10.
            stmt = conn.prepareStatement( "select code, lancode, menubaselanguage, referenceyear, referenceweek, " +
              "       abshomepage, overalluniquegarmentid, locale, timezone, PRINTLABELSDIRECTLY from databasesettings " );

            rs = stmt.executeQuery();

            if (!rs.next())
              throw new ExhaustedResultSetException( "No databasesettings found!" );

            int i = 1;
            databaseSettings.setDatabaseSettingsCode( rs.getString( i++ ));
            databaseSettings.setDatabaseSettingsServerLanCode( rs.getString( i++ ));
            databaseSettings.setDatabaseSettingsMenuLanCode( rs.getString( i++ ));
            databaseSettings.setDatabaseSettingsReferenceYear( rs.getInt( i++ ));
            databaseSettings.setDatabaseSettingsReferenceWeek( rs.getInt( i++ ));
            databaseSettings.setDatabaseSettingsABSHomePage( rs.getString( i++ ));
            String str  = rs.getString( i++ );

            if (rs.wasNull())
              databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID( false );
            else
              databaseSettings.setDatabaseSettingsOverAllUniqueGarmentID( str.equals("Y"));

            databaseSettings.setDatabaseSettingsLocale( rs.getString( i++ ));
            databaseSettings.setDatabaseSettingsTimeZone( rs.getString( i++ ) );

            str = rs.getString( i++ );
            if(rs.wasNull())
              databaseSettings.setDatabaseSettingsPrintLabelsDirectly( false );
            else
              databaseSettings.setDatabaseSettingsPrintLabelsDirectly( str.equals("Y") );

            // Execute an SQL statement to read the Environment column from Databasesettings
            try
            {
              // Each column read has its own try, so one missing column does not stop the ones
              // after it. Only the statement is closed before the next one is prepared.
              DbUtils.close(stmt);
              // In this path the environment name is read from a column named ENVIRONMENT, not
              // from ENVIRONMENTNAME as in the full query.
              stmt = conn.prepareStatement( "select environment from databasesettings " );
              rs = stmt.executeQuery();
              rs.next();
              databaseSettings.setDatabaseSettingsEnvironmentName( rs.getString(1));
            }
            catch(SQLException sqle1)
            {
              if (sqle.getErrorCode() == 904 )
                databaseSettings.setDatabaseSettingsEnvironmentName( null );
            }

            // Execute an SQL statement to read the TABLESPACENAME column from Databasesettings
            try
            {
              DbUtils.close(stmt);
              stmt = conn.prepareStatement( "select tablespacename from databasesettings " );
              rs = stmt.executeQuery();
              rs.next();
              databaseSettings.setDatabaseSettingsTablespaceName( rs.getString(1));
            }
            catch(SQLException sqle1)
            {
              if (sqle.getErrorCode() == 904 )
                databaseSettings.setDatabaseSettingsTablespaceName( null );
            }

            // Execute an SQL statement to read the datatblspacename column from Databasesettings
            try
            {
              DbUtils.close(stmt);
              stmt = conn.prepareStatement( "select datatblspacename from databasesettings " );
              rs = stmt.executeQuery();
              rs.next();
              databaseSettings.setDatabaseSettingsDataTblspaceName( rs.getString(1));
            }
            catch(SQLException sqle1)
            {
              if (sqle.getErrorCode() == 904 )
                databaseSettings.setDatabaseSettingsDataTblspaceName( null );
            }

             // Execute an SQL statement to read the NLS_TERRITORY column from Databasesettings
            try
            {
              DbUtils.close(stmt);
              stmt = conn.prepareStatement( "select nls_territory from databasesettings " );
              rs = stmt.executeQuery();
              rs.next();
              databaseSettings.setDatabaseSettingsNlsTerritory( rs.getString(1));
            }
            catch(SQLException sqle1)
            {
              if (sqle.getErrorCode() == 904 )
                databaseSettings.setDatabaseSettingsNlsTerritory( null );
              
            // The ALTER runs whenever the NLS_TERRITORY read fails. If the column already exists,
            // the ALTER itself fails and is only logged.
            try
            {
              // Create the missing NLS_TERRITORY column
              stmt.close();
              // The column is added as nullable, so the existing settings row stays valid.
              // checkDatabaseSettingsNlsTerritory later fills an empty value from the session.
              stmt = conn.prepareStatement( "ALTER TABLE DATABASESETTINGS ADD (NLS_TERRITORY VARCHAR2(160) NULL)" );
              stmt.execute();
            }
            catch(Exception ex)
            {
              ExceptionHandlerServer.handleWithLogOnly( ex, "Error creating DatabaseSettings.nls_territory!" );
            }
          }
        }
          else
            throw sqle;
      }
      }
      catch(SQLException | ServerArchipelException ex)
      {
        // SQL errors and ServerArchipelException both go to the handler. If the handler returns,
        // the partly filled settings object is returned.
        ExceptionHandlerServer.handle( ex, " " );
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }

      return databaseSettings;
    }

     /**
     * retrieves database logging settings
     *
     * @return DatabaseSettingsLoggingInfo the database logging settings
     */
     @Override
     public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() throws SQLException
     {
       Connection conn = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;

       // This object is returned unfilled when the table has no row, and also after the logging
       // columns had to be created.
       DatabaseSettingsLoggingInfo dsli = new DatabaseSettingsLoggingInfo();

       try
       {
         conn = Transaction.getConnection();
         stmt = conn.prepareStatement( " SELECT LOGDBSESSIONAPPSERV, LOGDBSESSIONREPSERV, LOGSTACKTRACEAPPSERV, LOGSTACKTRACEREPSERV " +
                                       " FROM DATABASESETTINGS " );

         rs = stmt.executeQuery();

         if (!rs.next())
           return dsli;

         int idx = 1;
         // equalsIgnoreCase makes "y" count as set as well, while SQL NULL counts as not set.
         dsli.setLogDBSessionAppServer("Y".equalsIgnoreCase(rs.getString( idx++ )));
         dsli.setLogDBSessionRepServer("Y".equalsIgnoreCase(rs.getString( idx++ )));
         dsli.setLogStackTraceAppServer("Y".equalsIgnoreCase(rs.getString( idx++ )));
         dsli.setLogStackTraceRepServer("Y".equalsIgnoreCase(rs.getString( idx++ )));
       }
       catch (Exception ex)
       {
         // Error code 904 is treated as the four logging columns being absent, and they are added.
         // The current call still returns dsli unfilled; the stored values are read on a later
         // call. Any other failure is only logged.
         if (ex instanceof SQLException && ((SQLException)ex).getErrorCode() == 904 )
         {
           try
           {
             stmt.close();
             // DEFAULT together with NOT NULL lets the ALTER fill the existing settings row: Y, Y,
             // N, N for the four columns, each limited to Y or N by its check constraint.
             stmt = conn.prepareStatement( "ALTER TABLE DATABASESETTINGS ADD (LOGDBSESSIONAPPSERV  VARCHAR2(1) DEFAULT 'Y' NOT NULL\n" +
                                           "                                   CONSTRAINT YN_ValidationNew188 CHECK (LOGDBSESSIONAPPSERV IN ('Y', 'N')),\n" +
                                           "LOGDBSESSIONREPSERV  VARCHAR2(1) DEFAULT 'Y' NOT NULL\n" +
                                           "                                   CONSTRAINT YN_ValidationNew189 CHECK (LOGDBSESSIONREPSERV IN ('Y', 'N')),\n" +
                                           "LOGSTACKTRACEAPPSERV VARCHAR2(1) DEFAULT 'N' NOT NULL\n" +
                                           "                                   CONSTRAINT YN_ValidationNew190 CHECK (LOGSTACKTRACEAPPSERV IN ('Y', 'N')),\n" +
                                           "LOGSTACKTRACEREPSERV VARCHAR2(1) DEFAULT 'N' NOT NULL\n" +
                                           "                                   CONSTRAINT YN_ValidationNew191 CHECK (LOGSTACKTRACEREPSERV IN ('Y', 'N')))" );
             stmt.execute();
           }
           catch(Exception ex1)
           {
             ExceptionHandlerServer.handleWithLogOnly( ex1, "Error reading Database(Logging)Settings!" );
           }
         }
         else
         {
          ExceptionHandlerServer.handleWithLogOnly(ex,"Error reading Database(Logging)Settings!");
         }
       }
       finally
       {
         DbUtils.close(rs, stmt);
       }

       return dsli;
     }

  /**
   * Returns the amount of rows of a table
   * @param  tableName table
   * @param  fieldName table field name
   * @param  value corresponding value of the search field
   * @return long amount
   * @exception ServerArchipelException, IllegalArgumentException
  */
  @Override
  public long getNumberOfLines(String tableName, String fieldName, Object value)  throws ServerArchipelException{
    long id 					= 0;
    Connection con 				= null;
    PreparedStatement stmt 		= null;
    ResultSet  rs 				= null;

    try
    {
      con = Transaction.getConnection();
      // tableName and fieldName are concatenated into the SQL unchanged; only the value is bound.
      // A null value drops the where clause and counts the whole table.
      String sqlStatement = "select count(1) from " + tableName;
      if (value != null)
        sqlStatement += " where " + fieldName + " = ?";
      
      stmt= con.prepareStatement(sqlStatement);
		
      // The accepted value types are String, Long, Integer, Timestamp and java.sql.Date. Anything
      // else throws IllegalArgumentException, which the catch below passes to the handler like any
      // SQL error.
      if (value != null)
      {
        if(value instanceof String)
            stmt.setString(1, (String)value);
        else if(value instanceof Long)
            stmt.setLong(1, (Long)value);
        else if(value instanceof Integer)
            stmt.setInt(1, (Integer)value);
        else if (value instanceof Timestamp)
            stmt.setTimestamp(1, (Timestamp)value);
        else if (value instanceof Date)
            stmt.setDate(1, (Date)value);
        else
            throw new IllegalArgumentException("Wrong argument type: value ");
      }

      rs = stmt.executeQuery();

      // count() always returns one row, so the result is 0 when nothing matches.
      if ( !rs.next() )
        throw new ExhaustedResultSetException( "No data found !" );
	  
      id	= rs.getLong(1);
    }
    catch ( Exception sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally 
    {
      DbUtils.close(rs, stmt);
    }
  
    return id;  
  }

  /**
   * Gets an id from the database via a given key.
   * 
   * @param table          The name of the table from which to import the values.
   * @param columnID       The name of the column with the id to import.
   * @param pairs          The number of values(fieldNames and values) that make up the key.
   * @param fieldNames     The names of the columns in the table that make up the key.
   * @param values         The values (obj or string) that make up the key.
   * @param operators      The relational operators.
   *
   * @return The id from the database.
   */
  @Override
  public long getIDByCode( String table, String columnID, int pairs, String[] fieldNames, Object[] values, Object[] operators )
      throws ServerArchipelException
  {
    long             id       = 0;
    Connection       con      = Transaction.getConnection();
    PreparedStatement       stmt     = null;
    ResultSet        rs       = null;

    try
    {
      // Build sql.
      String strSQL = "select " + columnID + " from " + table + " where ";
      
      // Builds "select columnID from table where" followed by one condition per pair, joined by
      // "and". Example: pairs 2, fieldNames {CODE, DELETED}, operators {1, 13} and values {"A",
      // null} give "where CODE = ? and DELETED IS NULL" with one bound parameter.
      for (int i=0; i < pairs; i++)
      {
        String operator = "";
        
        if( fieldNames[i] == null)
          throw new IllegalArgumentException("Wrong argument type: fieldNames["+ i +"] contains an illegal null while calling getIDByCode().");

        // Each operators element must be an Integer. Any other type makes this cast throw
        // ClassCastException, which the SQLException catch does not handle.
        int op = (Integer) operators[i];

        // map the relational operator code to its SQL operator
        switch(op)
        {
        // Codes 7, 8, 11, 12 and 16 all map to LIKE, so any wildcard must already be in the bound
        // value.
        case 1:   operator = "=";           break;
        case 2:   operator = "<>";          break;
        case 3:   operator = ">";           break;
        case 4:   operator = ">=";          break;
        case 5:   operator = "<=";          break;
        case 6:   operator = "<";           break;
        case 7:   operator = "LIKE";        break;
        case 8:   operator = "LIKE";        break;
        case 11:  operator = "LIKE";        break;
        case 12:  operator = "LIKE";        break;
        case 13:  operator = "IS NULL";     break;
        case 14:  operator = "IS NOT NULL"; break;
        case 16:  operator = "LIKE";        break;
        default:
          throw new IllegalArgumentException("Wrong relational operator " + ((Integer) operators[i]).intValue());
        }

        // Codes 11 and 12 compare UPPER(column) with the value bound unchanged, so a matching row
        // needs the value already in upper case. Codes 13 and 14 add no placeholder. Because
        // setStmtParametersForGetObjectByCode skips only null values, the values for those codes
        // must be null to keep the placeholder numbering aligned.
        if( op == 11 || op == 12 )
          strSQL += "UPPER(" + fieldNames[i]+ ") " + operator + " ?";
        else if( op == 14 || op == 13 )
          strSQL += fieldNames[i]+ " " + operator;
        else
          strSQL += fieldNames[i] + " "+operator + " ?";
        
        if(i != pairs-1)
          strSQL += " and ";
      }

        /* Load the sql in the statement */
      stmt  = con.prepareStatement( strSQL );

        //Bind the parameters
      setStmtParametersForGetObjectByCode( pairs, values, stmt );
        // Execute statement.
      rs      = stmt.executeQuery();

      // When several rows match, only the first row's ID is returned. There is no ORDER BY, so the
      // database decides which row that is.
      if ( !rs.next() )
        throw new ExhaustedResultSetException( "No data found !" );

      id  = rs.getLong(1);
    }
    catch ( SQLException sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return id;
  }

  @Override
  public long getFirstID(String tableName,String _idfieldName, String fieldName, Object value) throws ServerArchipelException
  {
    long id               = 0;
    Connection con        = Transaction.getConnection();
    PreparedStatement stmt        = null;
    ResultSet  rs         = null;

    try
    {
      // Returns the ID of the first row the database yields. With no ORDER BY, the row chosen
      // among several matches is not fixed by the query. Value types and null handling follow
      // getNumberOfLines.
      String sqlStatement = "select " + _idfieldName + " from " + tableName;
      if(value != null)
        sqlStatement += " where " + fieldName + " = ?";

      stmt=con.prepareStatement(sqlStatement);

      if(value != null)
      {
        if(value instanceof String)
          stmt.setString(1, (String)value);
        else if(value instanceof Long)
          stmt.setLong(1, (Long)value);
        else if(value instanceof Integer)
          stmt.setInt(1, (Integer)value);
        else if(value instanceof Timestamp)
          stmt.setTimestamp(1, (Timestamp)value);
        else if(value instanceof Date)
          stmt.setDate(1, (Date)value);
        else
          throw new IllegalArgumentException("Wrong argument type: value ");
      }
      rs = stmt.executeQuery();

      if(!rs.next())
        throw new ExhaustedResultSetException( "No data found !" );
      
      id=rs.getLong(1);
    }
    catch ( Exception sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return id;
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public int updateColumns ( String tableName, String idFieldName, long id, HashMap updatableFieldsHM )
      throws ServerArchipelException
  {
    // An empty map returns 0 without touching the database.
    if(updatableFieldsHM.isEmpty())
      return 0;

    final String COMMA         = " , ";

    int		      rows                   = 0;
    Connection                con    = Transaction.getConnection();
    PreparedStatement         stmt   = null;
    String                    colName;
    Object                    colValue;
    Iterator<String>          itr;
    Collection                c;

    try
    {
      StringBuilder strSQL = new StringBuilder();

      // Builds "update table set col = ? , col = NULL ..." and then appends "where idField = id",
      // with the numeric ID written into the text.
      ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{" update " + tableName + " set "} );

      c                 = updatableFieldsHM.keySet();
      itr               = c.iterator();

      while(itr.hasNext())
      {
        colName         = itr.next();
        colValue        = updatableFieldsHM.get( colName );

        // A null value becomes a NULL literal and gets no placeholder; the binding loop mirrors
        // this by skipping it.
        if( colValue == null )
          ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{colName+" = NULL "} );    
        else
          ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{colName+" = ?"} );

        ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{COMMA} );
      }

      String stringSQL = "";
      // Cuts off the trailing " , " that follows the last column.
      if(strSQL.lastIndexOf( COMMA ) > 0)
        stringSQL = strSQL.substring(0, strSQL.lastIndexOf(COMMA));

      stringSQL += " where " + idFieldName + " = " + id;


      stmt              = con.prepareStatement( stringSQL );
      int j             = 1;

      // The same key set is iterated a second time without the map changing in between, so the
      // order repeats and placeholders pair with values. Example: {NAME: "X", NOTE: null, QTY: 5}
      // yields NAME = ? , NOTE = NULL , QTY = ? in map order, binding "X" as 1 and 5 as 2.
      itr               = c.iterator();
      
      while(itr.hasNext())
      {
        colName         = itr.next();
        colValue        = updatableFieldsHM.get( colName );

        if(colValue == null)
          continue;

        // A Boolean is stored as "Y" or "N". A BigInteger is bound through intValue(), which keeps
        // only its low 32 bits. Any other type throws IllegalArgumentException, which the catch
        // passes to the handler.
        if(colValue instanceof String)
          stmt.setString(j, (String)colValue);
        else if(colValue instanceof Long)
          stmt.setLong(j, (Long)colValue);
        else if(colValue instanceof Integer)
          stmt.setInt(j, (Integer)colValue);
        else if(colValue instanceof Timestamp)
          stmt.setTimestamp(j, (Timestamp)colValue);
        else if(colValue instanceof Date)
          stmt.setDate(j, (Date)colValue);
        else if(colValue instanceof Double)
          stmt.setDouble(j, (Double)colValue);
        else if(colValue instanceof Integer)
          stmt.setInt(j, (Integer)colValue);
        else if(colValue instanceof BigInteger)
          stmt.setInt(j, ((BigInteger)colValue).intValue());
        else if(colValue instanceof Boolean)
          stmt.setString(j, ((Boolean)colValue).booleanValue()?"Y":"N");
        else
          throw new IllegalArgumentException("Wrong argument type: " +
                                             "names["+colName+"], " +
                                             "values["+colValue+"]" +
                                             " while calling getIDbyCode()");



        j++;
      }
      // The update count is returned to the caller.
      rows = stmt.executeUpdate();
    }
    catch ( Exception sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception sqle)
      {
        ExceptionHandlerServer.handleWithLogOnly( sqle, "Error on HelperMgr.updateColumns(), closing stmt: " + sqle.getMessage() );
      }
    }
    return rows;
  }
  
  /**
   * Works like createSQLStatementGetObjectByCode, except that with servweb true a null value drops
   * its condition, writing " 1=1 " instead of IS NULL. Example: fields {CODE, PLANT_ID} with
   * values {"A", null}. With servweb false the where clause is "CODE = ? and PLANT_ID IS NULL ";
   * with true it is "CODE = ? and  1=1 ". Either way one parameter is bound.
   */
  @Override
  public long getIDByCode( String table, String columnID, int pairs, String[] fieldNames, Object[] values, boolean servweb )
      throws ServerArchipelException
  {
    long             id          = 0;
    Connection       con         = Transaction.getConnection();
    PreparedStatement stmt     = null;
    ResultSet         rs        = null;
    
    StringBuilder    strSQL      = new StringBuilder();
    
    try
    {
      
      ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{"select "+columnID+" from " + table + " where "} );

      for(int i=0; i < pairs; i++)
      {
        if( fieldNames[i] == null)
          throw new IllegalArgumentException("Wrong argument type: fieldNames["+ i +"] contains an illegal null while calling getIDByCode().");

         if(values[i] == null)
          if(!servweb)
            ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{fieldNames[i]+" IS NULL "} );
          else
            ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{" 1=1 "} );   
         else
           ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{fieldNames[i]+" = ?"} );   
         
         if(i != pairs-1)
           ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{" and "} );
      }

        /* Load the sql in the statement */
      stmt  = con.prepareStatement( strSQL.toString() );

        //Bind the parameters
      setStmtParametersForGetObjectByCode( pairs, values, stmt );

        // Execute statement.
      rs      = stmt.executeQuery();

      if ( !rs.next() )
        throw new ExhaustedResultSetException( "No data found !" );

      id  = rs.getLong(1);
    }
    catch ( SQLException sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return id;
  }

  /**
   * Gets an id from the database via a given key.
   * 
   * @param tableName      The name of the table from which to import the values.
   * @param columnID       The name of the column with the id to import.
   * @param pairs          The number of values(fieldNames and values) that make up the key.
   * @param fieldNames     The names of the columns in the table that make up the key.
   * @param values         The values (obj or string) that make up the key.
   *
   * @return The id from the database.
   */
  @Override
  public long getIdByCode( String tableName, String columnID, int pairs, String[] fieldNames, Object[] values )
      throws ServerArchipelException
  {
    long             id          = 0;
    Connection       con         = Transaction.getConnection();
    PreparedStatement stmt     = null;
    ResultSet         rs        = null;
        
    try
    {
      // An exact-match lookup: each pair becomes "= ?" or "IS NULL", only the first row's ID is
      // returned, and the cache is not used.
      StringBuilder strSQL = createSQLStatementGetObjectByCode(tableName, columnID, pairs, fieldNames, values);

      /* Load the sql in the statement */
      stmt  = con.prepareStatement( strSQL.toString() );

      //Bind the parameters
      setStmtParametersForGetObjectByCode( pairs, values, stmt );

      // Execute statement.
      rs      = stmt.executeQuery();

      if ( !rs.next() )
        throw new ExhaustedResultSetException( "No data found !" );

      id  = rs.getLong(1);
    }
    catch ( SQLException sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return id;
  }


  /**
   * Gets an object from the database via a given key.
   * 
   * @param tableName      The name of the table from which to import the values.
   * @param columnID       The name of the column with the id to import.
   * @param pairs          The number of values(fieldNames and values) that make up the key.
   * @param fieldNames     The names of the columns in the table that make up the key.
   * @param values         The values (obj or string) that make up the key.
   *
   * @return The specific object from the database.
   */
  @Override
  public Object getObjectByCode(String tableName, String columnID, int pairs, String fieldNames[], Object[] values) throws ServerArchipelException
  {
    // A null classType makes the value come back with the driver's default Java type.
    return getObjectByCode( tableName, columnID, pairs, fieldNames, values, null );
  }

  /**
   * Gets an object from the database via a given key.
   * 
   * @param tableName      The name of the table from which to import the values.
   * @param columnID       The name of the column with the id to import.
   * @param pairs          The number of values(fieldNames and values) that make up the key.
   * @param fieldNames     The names of the columns in the table that make up the key.
   * @param values         The values (obj or string) that make up the key.
   * @param classType      The column value type. The value returned by this getter method will be of this java type.
   *                       If null, the value is read with its default java type.
   *
   * @return The specific object from the database.
   */
  @Override
  public <T> T getObjectByCode(String tableName, String columnID, int pairs, String fieldNames[], Object[] values, Class<T> classType) throws ServerArchipelException
  {
    Connection con  = null;
    T obj = null;
    StringBuilder strSQL = null;
    String cacheKey = null;
    
    // The SQL text is built before any cache lookup so that its hash code can be part of the key.
    // Example key: "PLANT#PLANT_ID#" followed by the hash of the statement text.
    strSQL = createSQLStatementGetObjectByCode(tableName, columnID, pairs, fieldNames, values);
    //composition: TableName#ResultColumn#HashCodeString
    cacheKey = new StringBuilder().append( tableName ).append( "#" ).append(columnID).append( "#" ).append( strSQL.hashCode() ).toString();
    // On a cache hit the method returns without getting a connection or preparing a statement.
    obj = getCachedInfo( cacheKey );
    
    if( obj != null )
      return obj;
    
    con = Transaction.getConnection();
    
    PreparedStatement stmt     = null;
    ResultSet         rs        = null;

    try
    {
      stmt  = con.prepareStatement( strSQL.toString() );

      //Bind the parameters
      setStmtParametersForGetObjectByCode( pairs, values, stmt );

      // Execute statement.
      rs      = stmt.executeQuery();

      if ( !rs.next() )
        throw new ExhaustedResultSetException( "No data found !" );

      // Without classType, the driver's default object is cast unchecked to T. With it,
      // ResultSet.getObject(int, Class) converts the value to that type.
      if( classType == null )
        obj  = (T) rs.getObject(1);
      else
        obj = rs.getObject( 1, classType );
    }
    catch ( SQLException sqle )
    {
      ExceptionHandlerServer.handle( sqle );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    // Caching happens after the statement is closed, and is skipped when the result is null or
    // caching is off.
    addSearchedInfoToCache( obj );
    
    return obj;
  }
  
  /**
   * Add to cache searched info
   * 
   * @param objectToCache
   */
  private <T> void addSearchedInfoToCache( T objectToCache )
  {
    try
    {
      // Cache number 2 of the current transaction's cache manager holds these lookups. Any failure
      // while caching is only logged, so the lookup result is still returned.
      if( Transaction.isCaching() && objectToCache != null) 
      {
        AppServer.getCurrentTransaction().getCacheManager().getCache( 2 ).addToCache( objectToCache );
      }
    }
    catch( Exception ex )
    {
      ExceptionHandlerServer.addToLogOnly( ex.toString() );
    }
  }
  
  /**
   * verifies if the object was cached and get it
   * 
   * @param cacheKey
   * @return object if it was found, else null if it was not
   */
  private <T> T getCachedInfo( String cacheKey )
  {
    T object = null;
    
    try 
    {
      // Returns null when caching is off, the key is not cached, or the lookup throws; the caller
      // then queries the database.
      if( Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager().getCache( 2 ).isCached( cacheKey ) )
      {
          object = (T) AppServer.getCurrentTransaction().getCacheManager().getCache( 2 ).get( cacheKey );
      }
    }
    catch( Exception ex )
    {
      ExceptionHandlerServer.addToLogOnly( ex.toString() );
    }
    
    return object;
  }


  /**
   * Binds non-null values to consecutive placeholders. j counts the placeholders bound so far, so
   * a null value, written as IS NULL or 1=1 in the SQL, uses none. Example values {"A", null, 5L}:
   * "A" goes to placeholder 1, the null is skipped and 5L goes to placeholder 2.
   */
  private void setStmtParametersForGetObjectByCode(int pairs, Object[] values, PreparedStatement stmt) throws SQLException {
    Object code;
    int j = 0;
    for (int i = 1; i <= pairs; i++)
    {
      code = values[i-1];

      j++;

      // The accepted types are String, Long, Byte, Integer, Timestamp, java.sql.Date, Double and
      // BigInteger, the last bound through intValue(). The error message numbers values from 1.
      if(code == null)
        // null values are written as IS NULL and have no parameter
        j--;
      else if(code instanceof String)
        stmt.setString(j, (String)code);
      else if(code instanceof Long)
        stmt.setLong(j, (Long)code);
      else if(code instanceof Byte)
        stmt.setByte(j, (Byte)code);
      else if(code instanceof Integer)
        stmt.setInt(j, (Integer)code);
      else if(code instanceof Timestamp)
        stmt.setTimestamp(j, (Timestamp)code);
      else if(code instanceof Date)
        stmt.setDate(j, (Date)code);
      else if(code instanceof Double)
        stmt.setDouble(j, (Double)code);
      else if(code instanceof BigInteger)
        stmt.setInt(j, ((BigInteger)code).intValue());
      else
        throw new IllegalArgumentException("Wrong argument type: values[" + i  + "] while calling getIDbyCode()");
    }
  }

  /**
   * Produces SQL such as "select columId from table where f1 = ? and f2 IS NULL". fieldNames must
   * have no null among its first pairs entries, and both arrays need at least pairs entries.
   */
  private StringBuilder createSQLStatementGetObjectByCode(String table, String columId, int pairs, String[] fieldNames, Object[] values) {
    StringBuilder strSQL          = new StringBuilder();
    ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{"select "+columId+" from " + table + " where "} );

    for(int i=0; i < pairs; i++)
    {
      if( fieldNames[i] == null)
        throw new IllegalArgumentException("Wrong argument type: fieldNames["+ i +"] contains an illegal null while calling getIDByCode().");

      if(values[i] == null)
        ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{fieldNames[i]+" IS NULL"} );
      else
        ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{fieldNames[i]+ " = ?"} );

      if(i != pairs-1)
        ABSUtil.concatenateStringsToStringBuilder( strSQL, new String[]{" and "} );
    }
    return strSQL;
  }

/**
 * gets the value of the specified global setting defined in table GLOBALSETTING
 * 
 * @param globalSettingsName GLOBALSETTING.NAME
 * @return the value as String, Integer, Double or Boolean, or null if not found
 */
  
  @Override
  public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException{
      Connection conn  = null;
      PreparedStatement stmt = null;
      ResultSet  rs = null;
      Object globalSettingsValue = null;
      
      try
      {
        conn = Transaction.getConnection();
        int index = 1;
        // Runs two queries: the first reads the type marker TYPEOFVALUE, the second reads the
        // column that belongs to that type. index stays 1 throughout and serves as both the
        // parameter number and the column number.
        stmt = conn.prepareStatement(  "select GS.TYPEOFVALUE from GLOBALSETTING GS where GS.NAME = ?" );
        stmt.setString(index, globalSettingsName);
        
        rs = stmt.executeQuery();

        if ( !rs.next() )
          return null;
        
        // A missing name has already returned null above, so typeOfValue comes from an existing
        // row, though it can still be NULL.
        String typeOfValue = rs.getString( index );
        String sqlStatement = ""; 
        
        // "S" reads STRINGVALUE, "I" and "F" both read NUMBERVALUE, and "B" reads BOOLEANVALUE.
        // Any other marker, including NULL, leaves the SQL empty, and the method returns null
        // after closing.
        if("S".equals( typeOfValue ))
          sqlStatement = "select GS.STRINGVALUE from GLOBALSETTING GS where GS.NAME = ?";
        else if("I".equals(typeOfValue) || "F".equals(typeOfValue))
          sqlStatement = "select GS.NUMBERVALUE from GLOBALSETTING GS where GS.NAME = ?";
        else if("B".equals( typeOfValue ))
          sqlStatement = "select GS.BOOLEANVALUE from GLOBALSETTING GS where GS.NAME = ?";
        
        DbUtils.close(rs, stmt);
        
        if(sqlStatement.isEmpty())
          return null;
        
        stmt = conn.prepareStatement(  sqlStatement );
        stmt.setString(index, globalSettingsName);
        
        rs = stmt.executeQuery();

        if ( !rs.next() )
          return null;
        
        // "I" yields an Integer, "F" a Double, "B" a Boolean that is true only for "Y", and "S" a
        // String. A NULL NUMBERVALUE comes back as 0 or 0.0, because getInt and getDouble read
        // NULL as zero.
        if("S".equals( typeOfValue ))
          globalSettingsValue = rs.getString( index );
        else if("I".equals(typeOfValue))
          globalSettingsValue = rs.getInt( index );
        else if("F".equals(typeOfValue))
          globalSettingsValue = rs.getDouble( index );
        else if("B".equals(typeOfValue))
          globalSettingsValue = "Y".equals(rs.getString( index ));
          
      }
      catch( SQLException ex)
      {
        // SQL errors are only logged; the caller then gets null or whatever value had been set
        // before the failure.
        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
      
    return globalSettingsValue;
  }
  
  /**
   * Gets the server keys of all active application servers.
   * 
   * @return list of server keys
   */
  
  @Override
  public List<String> getActiveApplicationServers() throws ServerArchipelException{
      Connection conn  = null;
      PreparedStatement stmt = null;
      ResultSet  rs = null;
      List<String> activeAppServers = new ArrayList<>();
   
    try
    {
      conn = Transaction.getConnection();
      // distinct merges servers that share a key. Only rows whose ACTIVE is exactly 'Y' are
      // included.
      String sqlStatement = " select distinct (A.SERVERKEY) from APPLICATIONSERVER A where A.ACTIVE = 'Y'";
      stmt = conn.prepareStatement(  sqlStatement );

      rs = stmt.executeQuery();

      while( rs.next() )
        activeAppServers.add( rs.getString( 1 ) );
          
    }
    catch( SQLException sqe)
    {
      ExceptionHandlerServer.handle( sqe );
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
      
    return activeAppServers;
  }
  
  /**
   * Checks whether APPLICATIONSERVER has an ACTIVE column by running a query that selects it. Any
   * SQLException, not only a missing column, yields false. The query runs on every call, and its
   * result set is never read.
   */
  private boolean existsActiveAttribute() throws ServerArchipelException
  {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "select ASRV.ACTIVE from APPLICATIONSERVER ASRV";
      stmt = conn.prepareStatement(sqlStatement);
      stmt.executeQuery();
    } catch (SQLException sqe)
    {
      // Returning from the catch still runs finally, which closes the statement.
      return false;
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return true;
  }

  /**
   * Returns, depending on the value of createOperation, a prepare statement for either create or store.
   * 
   * @param conn                The current connection.
   * @param obj                 The object that hosts the information to be stored.
   * @param createOperation     Flag to indicate whether the prepared statement is for an insert statement or not.
   * 
   * @return                   A new prepared statement, either an insert statement or not.
   * @throws ServerArchipelException 
   */
  @Override
  protected PreparedStatement getPrepareStatement (Connection conn, PersistentObject obj, boolean createOperation) throws ServerArchipelException
  {
    // Picks one of four statements: insert or update, each with or without ACTIVE. The choice must
    // match the binding in createOrStore, which calls existsActiveAttribute again.
    boolean existsActiveAttribute = existsActiveAttribute();

    try
    {
      /* Define the sql statement depending of operation */
      if(createOperation)
      {
        // The five-column insert leaves out ACTIVE, so createOrStore binds ID, name, port, key and
        // timestamp.
        if (!existsActiveAttribute) {
          String createWithoutActive = new StringBuilder( "insert into APPLICATIONSERVER\n" + "  (APPLICATIONSERVER_ID,\n" + "   SERVERNAME,\n"
              + "   SERVERPORT,\n" + "   SERVERKEY,\n" + "   TIMESTAMP)\n" + "values\n" + "  (" )
              .append( getParams( 5 ) ).append( ")" ).toString();

          return conn.prepareStatement( createWithoutActive );
        }

        // Prepared statement with the default insert
        return conn.prepareStatement(CREATE);
      }
      else
      { 
        // The update without ACTIVE has four set columns, with the ID as parameter 5.
        if (!existsActiveAttribute) {
          String storeWithoutActive = "update APPLICATIONSERVER\n" +
              "   set SERVERNAME = ?,\n" +
              "       SERVERPORT = ?,\n" +
              "       SERVERKEY  = ?,\n" +
              "       TIMESTAMP  = ?\n" +
              " where APPLICATIONSERVER_ID = ?";
          return conn.prepareStatement(storeWithoutActive);
        }
        // Prepared statement with the default update
        return conn.prepareStatement(STORE);
      }
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }

    // This is reached only when the handler returns after a failure; the caller then receives null
    // as its statement.
    return null;
  }

  // Deletes the application servers that have the dummy hardware key
  @Override
  public void deleteAllApplicationServersWithDummyKey() throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
       conn = Transaction.getConnection();
       stmt = conn.prepareStatement("delete from APPLICATIONSERVER APP where APP.SERVERKEY = ? ");
       // Deletes every server row whose key equals this fixed value; no other column is checked.
       stmt.setString(1, "22222120DC0B");
       stmt.executeUpdate();

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e, " ");
    } finally {
      DbUtils.close(stmt);
    }
  }
  
  // Replaces the server key of the given application server with the given hardware key
  @Override
  public void updateApplicationServerHardwareKey(long applicationServerID, String hardwareKey) throws ServerArchipelException { 
    Connection conn = null;
    PreparedStatement stmt = null;
    
    try {
      conn = Transaction.getConnection();
      String sqlStatement = "update APPLICATIONSERVER ASRV\n" +
                            "   set ASRV.SERVERKEY = ?\n" +
                            " where ASRV.APPLICATIONSERVER_ID = ?";
      stmt = conn.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++,hardwareKey);
      stmt.setLong(index++,applicationServerID);
      // Replaces one server's key, found by ID. An ID that matches no row changes nothing and is
      // not reported.
      stmt.executeUpdate();
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Returns the name of the corresponding column of the specified property
   * <ul>
   * <li>APPLICATIONSERVER_ID: APPLICATIONSERVER_ID</li>
   * <li>SERVERNAME: SERVERNAME</li>
   * <li>SERVERPORT: SERVERPORT</li>
   * <li>SERVERKEY: SERVERKEY</li>
   * <li>TIMESTAMP: TIMESTAMP</li>
   * <li>ACTIVE -> ACTIVE</li>
   * </ul>
   *
   * @param  property Name of the property
   * @return String with the column's name
   * @throws IllegalArgumentException if the property is a invalid value.
   */
  @Override
  public String getDBColumnByProperty ( String property ) {
    // Maps each property name to the column of the same name, and also accepts "SERVERORT",
    // returning SERVERPORT for it. Matching is case-sensitive, and any other name throws
    // IllegalArgumentException.
    if ( property.equals( "APPLICATIONSERVER_ID" ) )
      return "APPLICATIONSERVER_ID";
    else if ( property.equals( "SERVERNAME" ) )
      return "SERVERNAME";
    else if ( property.equals( "SERVERPORT" ) || property.equals( "SERVERORT" ) )
      return "SERVERPORT";
    else if ( property.equals( "SERVERKEY" ) )
      return "SERVERKEY";
    else if ( property.equals( "TIMESTAMP" ) )
      return "TIMESTAMP";
    else if ( property.equals( "ACTIVE" ) )
      return "ACTIVE";
    throw new IllegalArgumentException( "Wrong column property " + property );
  }
  
}
