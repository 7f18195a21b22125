/*
 * Reads and writes depots in the DEPOT table through JDBC, using the connection that
 * Transaction.getConnection supplies, and hands any caught exception to
 * ExceptionHandlerServer.handle. The three write statements go to the PDPOChild superclass, which
 * calls back into create, store, getParentID, getErrorMessage and the actionsBefore hooks to bind
 * a depot's fields. Reads come in two depths: load and loadAll return full depots with their
 * addresses, while the list queries return lightweight depots carrying only ID, code and
 * description. A depot row keeps only its address ID, so each read puts a bare Address in place
 * and then loads its details.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository public final class PDDepot extends PDPOChild<Depot> implements IPDDepot   {
	

    /**
     * Unlike LOAD, this query leaves out plant_id, so depots from loadAll carry no Plant; the
     * caller already knows the plant from parentID.
     */
    private static final String loadAll =
      "select depot_id, code, description, address_id, phoneno" + 
	  ", faxno, systemuser_id, timestamp  " +
       "from depot where plant_id = ?" ;
    

     
    private static final String LOAD =
      "select depot_id, plant_id, code, description, address_id, phoneno " + 
	  "\t, faxno, systemuser_id, timestamp " + 
	"from DEPOT where depot_id = ? " ;
     
    private static final String STORE =
      "insert into DEPOT (depot_id, plant_id, code, description, address_id, phoneno " + 
	  "\t, faxno, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?)" ; 
    /**
     * depot_id comes last here, to match the WHERE clause, so store binds the ID as parameter 9
     * rather than first as create does.
     */
    private static final String STORE_EXISTING =  
        "update DEPOT set plant_id = ?, code = ?, description = ?, address_id = ?,  " + 
		"\tphoneno = ?, faxno = ?, systemuser_id = ?, timestamp = ? " +
	  "  where depot_id = ?"   ;

    private static final String DELETE =
        "delete from DEPOT where depot_id = ?" ;

    /**
     * Passes the insert, update and delete SQL to PDPOChild, which prepares them and calls create
     * or store with the prepared statement.
     */
    public PDDepot () {
        super (STORE, STORE_EXISTING , DELETE) ;
    }
    
    /**
     * Builds every depot of one plant in a single pass, then fetches all their addresses with one
     * extra query in loadAddresses rather than one query per row. Returns an empty list when the
     * plant has no depots; if ExceptionHandlerServer.handle returns instead of throwing, the
     * method reaches the final return null.
     */
    public ArrayList<Depot> loadAll (long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmtLoadAll = null ;
        ResultSet rs = null ;
        int col ;
        try {
          stmtLoadAll = con.prepareStatement (loadAll) ;
         
          stmtLoadAll.setLong(1 , parentID) ;
        
          rs = stmtLoadAll.executeQuery () ;
          ArrayList<Long> addressIDs = new ArrayList<Long> () ;
          ArrayList<Depot> depots = new ArrayList<Depot> () ;
          while (rs.next ()) {
            col = 1 ;
            // Column order follows the loadAll SELECT exactly: ID, code, description, address_id,
            // phoneno, faxno, systemuser_id, timestamp; col++ moves one column per read, so
            // reordering either side shifts every later field.
            Depot depot = new Depot (rs.getLong (col++)) ;
           
            depot.setCode(rs.getString(col++)) ;
            depot.setDescription(rs.getString(col++)) ;
            Address address = new Address (rs.getLong (col++)) ;
            addressIDs.add (address.getID()) ;
            depot.setAddress (address) ;
            depot.setPhoneNo(rs.getString(col++)) ;
            depot.setFaxNo(rs.getString(col++)) ;
            depot.setSystemUserID(rs.getLong(col++)) ;
            depot.setTimestamp(rs.getTimestamp(col++)) ;
           
            depots.add (depot) ;
          }
          // Skipping the call on an empty list avoids querying addresses with an empty ID list.
          if (!depots.isEmpty()) {
              loadAddresses (addressIDs, depots) ;
          }
          return depots ;
        }
        catch (Exception sqle) {
          ExceptionHandlerServer.handle (sqle) ;
        }
        finally {
            try {
              DbUtils.close (rs);
          
              if (stmtLoadAll != null) stmtLoadAll.close() ;
            }
            catch (Exception sqle) {
              ExceptionHandlerServer.handle (sqle) ;
            }
          }
          return null ;
   }    
   
   
   

    /**
     * Fills the given depot in place, keyed by its ID. A missing row becomes an SQLException
     * carrying ExceptionHandlerServer.NO_DATA_FOUND, which goes through the same handle call as
     * any other failure.
     */
    public void load (Depot obj) throws ServerArchipelException {
        Depot depot =obj;
       
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        int col  ;
        try {
            stmt = con.prepareStatement (LOAD) ;
                                         
            stmt.setLong  (1, depot.getID()) ;
            
            rs = stmt.executeQuery () ;
            if (rs.next ())  {
                // Starts at column 2 because column 1 is depot_id, which the object already holds.
                col = 2 ;
                depot.setPlant( new Plant (rs.getLong (col++)) ) ;
                depot.setCode(rs.getString(col++)) ;
                depot.setDescription(rs.getString(col++)) ;
                Address address = new Address (rs.getLong (col++)) ;
                // Unlike loadAll, the single address is loaded at once through genericLoadInfo
                // before it is attached.
                genericLoadInfo(address);
                depot.setAddress (address) ;
                depot.setPhoneNo(rs.getString(col++)) ;
                depot.setFaxNo(rs.getString(col++)) ;
                depot.setSystemUserID(rs.getLong(col++)) ;
                depot.setTimestamp(rs.getTimestamp(col++)) ;
            }
            else {
                throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND) ;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle (e) ;
        }
        finally {
           DbUtils.close (rs, stmt);
        }
    }
    
    /**
     * The depot row stores only the address ID (see create), so the address is persisted first
     * through genericCreate and then has an ID to write.
     */
    protected void actionsBeforeCreate(Depot po) throws ServerArchipelException {
    	
        Address address = po.getAddress() ;
		genericCreate(address);

    } 
	
	/**
	 * Saves the address alongside the depot so the address_id written by store refers to the
	 * current address data.
	 */
	protected void actionsBeforeStore(Depot po) throws ServerArchipelException {
		
        Address address = po.getAddress() ;
		genericStore(address);
	}
	

    /**
     * Takes a new key from getTableNextID for DEPOT and binds the nine STORE parameters in column
     * order. Any failure getting the key is rethrown as an SQLException with the
     * msgFail_to_get_nextID message from the resource bundle. The timestamp is the current server
     * time, not the one held by the depot.
     */
    protected long create (PreparedStatement stmt, long parentID, Depot po, long sysUserID) throws SQLException {     
    	
        Depot depot = po ;
        Timestamp sysDate = new Timestamp (System.currentTimeMillis()) ;
        int col = 1 ;
        long id = 0 ;
        try {
            id = getTableNextID(Transaction.getConnection(), "DEPOT");
        }
        catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString ("msgFail_to_get_nextID")) ;
         }
        stmt.setLong(col++, id) ;
        stmt.setLong(col++, parentID) ;
        stmt.setString(col++, depot.getCode());
        stmt.setString(col++, depot.getDescription()) ;
        stmt.setLong(col++, depot.getAddress().getID()) ;
        stmt.setString(col++, depot.getPhoneNo()) ;
        stmt.setString(col++, depot.getFaxNo()) ;
        stmt.setLong(col++, sysUserID) ;
        stmt.setTimestamp(col++, sysDate) ;
        stmt.execute() ;
        
        return id ;
    }
  
    /**
     * Binds the eight SET values, then the depot ID for the WHERE clause. If no row matches,
     * executeUpdate returns 0, and that is raised as NO_DATA_FOUND, so an update of a deleted
     * depot does not pass silently.
     */
    protected void store (PreparedStatement stmt, long parentID, Depot po, long sysUserID) throws SQLException {     
        Depot depot = po ;
        Timestamp sysDate = new Timestamp (System.currentTimeMillis()) ;
        int col = 1 ;
        stmt.setLong(col++, parentID) ;
        stmt.setString(col++, depot.getCode());
        stmt.setString(col++, depot.getDescription()) ;
        stmt.setLong(col++, depot.getAddress().getID()) ;
        stmt.setString(col++, depot.getPhoneNo()) ;
        stmt.setString(col++, depot.getFaxNo()) ;
        stmt.setLong(col++, sysUserID) ;
        stmt.setTimestamp(col++, sysDate) ;
        stmt.setLong(col++, po.getID()) ;
        int rows = stmt.executeUpdate();
        if (rows == 0) {
            throw new SQLException ("", "", ExceptionHandlerServer.NO_DATA_FOUND) ;
        }
    }
 
     /**
      * Builds the message from the localized Depot label, the depot code and the cannot_be_saved_1
      * text; the cast assumes a Depot is passed.
      */
     protected String getErrorMessage(PersistentObject po) {
    	Depot pd = (Depot) po ; 
    	
        return getResourceBundle().getString ("Depot") + pd.getCode() + 
        	" " +  getResourceBundle().getString ("cannot_be_saved_1") ;
    }
	
    /**
     * The depot's plant ID is its parent key, bound as plant_id by create and store.
     */
    protected long getParentID (PersistentObject po) {
        final Depot pd = (Depot) po ;
        return pd.getPlant().getID() ;
    }
    
   
    /**
     * Method getAllDepotsPerSystemUser.
     * @return ArrayList
     */
    public ArrayList getAllDepotsPerSystemUser () throws ServerArchipelException {
        // Reaches depots by joining through the user's user group, the business units that group
        // may use, and those units' plants; DISTINCT removes the repeats that several matching
        // business units on one plant would give. The user ID comes from getSysUserID, not from a
        // parameter.
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        try {
            String sqlStmt = "" ;
            	sqlStmt =	  
 "select DISTINCT D.CODE, D.DESCRIPTION, D.DEPOT_ID from DEPOT D, BUSINESSUNIT B, " +  
 "BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S " +
 "where S.SYSTEMUSER_ID = ? and S.USERGROUP_ID = BB.USERGROUP_ID " +
 "and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID and B.PLANT_ID = D.PLANT_ID " +
  "order by D.CODE " ;
          stmt = con.prepareStatement (sqlStmt) ;

          stmt.setLong(1, this.getSysUserID()) ;
          rs = stmt.executeQuery () ;
          ArrayList objectList = new ArrayList() ;
          while ( rs.next () ) {
            Depot obj = new Depot (rs.getLong(3) ) ;
            obj.setCode( rs.getString(1)) ; 
            obj.setDescription( rs.getString(2)) ;
            objectList.add (obj) ;
          }
          return objectList ;
        }
        catch (Exception sqle) {
          ExceptionHandlerServer.handle (sqle) ;
        }	finally {
            DbUtils.close (rs, stmt) ;
        }
        return null ;
    }
    
    /**
     * Method getAllDepotsPerBU.
     * @return ArrayList
     */
    public ArrayList getAllDepotsPerBU (long selectedBusinessUnit_ID) throws ServerArchipelException {
        // Returns every depot on the plant of the given business unit, ordered by code, with only
        // ID, code and description set.
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        try {
            String sqlStmt = "" ;
            	sqlStmt =	  
 "select DISTINCT D.CODE, D.DESCRIPTION, D.DEPOT_ID from DEPOT D, BUSINESSUNIT B " +  
 "where  B.BUSINESSUNIT_ID = ? and B.PLANT_ID = D.PLANT_ID " +
  "order by D.CODE " ;
          stmt = con.prepareStatement (sqlStmt) ;

          stmt.setLong(1, selectedBusinessUnit_ID) ;
          rs = stmt.executeQuery () ;
          ArrayList objectList = new ArrayList() ;
          while ( rs.next () ) {
            Depot obj = new Depot (rs.getLong(3) ) ;
            obj.setCode( rs.getString(1)) ; 
            obj.setDescription( rs.getString(2)) ;
            objectList.add (obj) ;
          }
          return objectList ;
        }
        catch (Exception sqle) {
          ExceptionHandlerServer.handle (sqle) ;
        }	finally {
            DbUtils.close (rs, stmt) ;
        }
        return null ;
    }

    /**
     * Method existDepotsForPlant.
     * @param plantId
     * @return boolean
     */
    public boolean existDepotsForPlant (long plantId) throws ServerArchipelException {
        // The rownum < 2 filter, an Oracle pseudo-column, stops the scan after one row, since only
        // existence matters. On a handled exception the result stays false.
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        boolean result = false;
        try {
            String sqlStmt = "" ;
            	sqlStmt =	  
 "select 1  " + 
  " from DEPOT D " +
  " where D.PLANT_ID = ? " +
	"\t and rownum < 2" ;
          stmt = con.prepareStatement (sqlStmt) ;

          stmt.setLong(1, plantId) ;
          rs = stmt.executeQuery () ;
          if ( rs.next() ) {
			result = true;
          }
        }
        catch (Exception sqle) {
          ExceptionHandlerServer.handle (sqle) ;
        }	finally {
            DbUtils.close (rs, stmt) ;
        }
        return result;
    }

    /**
     * Method getAllDepotsForDay.
     * @param dayID
     * @param plantID
     * @return ArrayList
     */
    public ArrayList getAllDepotsForDay (long dayID, long plantID, boolean isPackingDay) throws ServerArchipelException {
        // A dayID of -1 means no day filter, so all depots with at least one route on the plant
        // are returned. Otherwise isPackingDay chooses whether routes are matched on PACKINGDAY_ID
        // or DRIVINGDAY_ID.
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        try {
            String sqlStatement = "" ;
            	sqlStatement =	  

"select distinct d.CODE, d.DESCRIPTION, d.DEPOT_ID \n" + 
        		"  from DEPOT d, ROUTE r\n" +
        		" where d.DEPOT_ID = r.DEPOT_ID\n" +
        		"   and d.PLANT_ID = ?" ;
        	if(dayID != -1) {
        		if ( !isPackingDay  )
        		sqlStatement +=  "  and r.DRIVINGDAY_ID = ? \n " ;
        		else
        		sqlStatement +=  "  and r.PACKINGDAY_ID= ? \n " ;
        	}
		
          stmt = con.prepareStatement (sqlStatement) ;

          stmt.setLong(1, plantID) ;
          // Parameter 2 exists only when the day clause was appended above, so it is bound under
          // the same dayID check.
          if(dayID != -1) {
          stmt.setLong(2, dayID) ;
          }
          rs = stmt.executeQuery () ;
          ArrayList objectList = new ArrayList() ;
          while ( rs.next () ) {
            Depot obj = new Depot (rs.getLong(3) ) ;
            obj.setCode( rs.getString(1)) ; 
            obj.setDescription( rs.getString(2)) ;
            objectList.add (obj) ;
          }
          return objectList ;
        }
        catch (Exception sqle) {
          ExceptionHandlerServer.handle (sqle) ;
        }	finally {
            DbUtils.close (rs, stmt) ;
        }
        return null ;
    }

    /**
     * Method getAllDepotsForManagedStockPlant.
     * @param plantID
     * @return ArrayList<Depot>
     */
    public ArrayList<Depot> getAllDepotsForManagedStockPlant (long plantID) throws ServerArchipelException {
        // Finds depots on plants whose business units are served by stockrooms that business units
        // of the given plant manage. The list is created before the try, so a handled exception
        // returns whatever rows were read so far rather than null.
        Connection con = Transaction.getConnection() ;
        PreparedStatement stmt = null ;
        ResultSet rs = null ;
        ArrayList<Depot> dataArray = new ArrayList<Depot> () ;
        try {
            String sqlStatement = "" ;
            	sqlStatement =	  
"select distinct D.DEPOT_ID, D.CODE, D.DESCRIPTION\n" +
"  from BUSINESSUNIT          BUMANAGE,\n" +
"       STOCKROOM             S,\n" +
"       DEPOT                 D,\n" +
"       STOCKROOMSSERVICINGBU SRBU,\n" +
"       PLANT                 P,\n" +
"       BUSINESSUNIT          BUSERVICE\n" +
" where SRBU.STOCKROOM_ID = S.STOCKROOM_ID\n" +
"   and SRBU.BUSINESSUNIT_ID = BUSERVICE.BUSINESSUNIT_ID\n" +
"   and BUSERVICE.PLANT_ID = D.PLANT_ID\n" +
"   and S.MANAGEDBYBU_ID = BUMANAGE.BUSINESSUNIT_ID\n" +
"   and BUMANAGE.PLANT_ID = ?" ;
       	stmt = con.prepareStatement (sqlStatement) ;
      
          stmt.setLong(1, plantID) ;
          
          rs = stmt.executeQuery () ;
          while (rs.next ()) {
          	int col = 1 ;
        	Depot depot = new Depot (rs.getLong(col++)); 

        	depot.setCode(rs.getString(col++)) ; 
        	depot.setDescription(rs.getString(col++)) ;
          
	          dataArray.add (depot) ;
	        }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle (e) ;
        }	
		finally {
            DbUtils.close (rs, stmt) ;
		}
		return dataArray ;
	}	

    /**
     * Method loadAddresses.
     * @param ids ArrayList<Long>
     * @param depots ArrayList<Depot>
     * @throws ServerArchipelException
     */
    private void loadAddresses (ArrayList<Long> ids, ArrayList<Depot> depots) throws ServerArchipelException {
        // Fetches all addresses whose ID is in ids with one generic query, indexes them by ID,
        // then swaps each depot's bare Address for the loaded one. Duplicate IDs keep the last
        // address returned; a depot whose address is not found gets null from the map.
        SelectionCriteria sc = new SelectionCriteria() ;
        sc.addCondition ("ADDRESS_ID", 17, ids, 9) ;
        ArrayList<Address> addresses = genericGetAll(sc, Address.class) ;
        HashMap<Long, Address> hmAddresses = new HashMap<Long, Address> () ;
        for (Address a : addresses) {
            hmAddresses.put(a.getID(), a) ;
        }
        for (Depot d : depots) {
            Address a = hmAddresses.get(d.getAddress().getID()) ;
            d.setAddress (a) ;
        }
    }
}
