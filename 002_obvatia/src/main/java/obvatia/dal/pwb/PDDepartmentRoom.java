/*
 * Maps records of the DEPARTMENTROOM table to DepartmentRoom objects, acting as a child persister
 * whose parent key is the department ID. The constructor hands fixed insert, update and delete SQL
 * to the PDPOChild base. Create and store then fill those statements through createOrStore, which
 * binds values in the column order the SQL strings list. Before any create or store, the
 * base-class hooks may renumber the room's sequence number from the department's current maximum.
 * Every method takes its connection from Transaction.getConnection() and passes any exception to
 * ExceptionHandlerServer.handle, so callers see whatever that handler does rather than a raw
 * SQLException.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.DepartmentRoomWeb;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Marked as a Spring repository so it can be injected wherever IPDDepartmentRoom is needed.
 */
@Repository
public final class PDDepartmentRoom extends PDPOChild<DepartmentRoom> implements IPDDepartmentRoom {

  // Constructor
  public PDDepartmentRoom () {
    // The three SQL strings must keep their placeholder order in step with createOrStore, which
    // binds parameters by position.
    super(getSQLInsert(),
          getSQLUpdate(),
          getSQLDelete());
  }

  @Override
public ArrayList<DepartmentRoom> loadAll (long parentID)
    throws ServerArchipelException
  {
    // Loads every room of one department, joined to its distribution point, in ascending
    // sequence-number order; parentID is the department ID bound to the single placeholder.
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null ;
    ArrayList<DepartmentRoom> al = null;
    try {
      String loadAll = getSQLSelectAll();

      stmtLoadAll = con.prepareStatement(loadAll);

      stmtLoadAll.setLong(1,parentID);

      rs = stmtLoadAll.executeQuery();
      // The list is created only after the query runs, so if an exception is raised earlier and
      // the handler returns, the method returns null rather than an empty list.
      for (al = new ArrayList<DepartmentRoom>(); rs.next(); ) {
        int value = 1;
        // Columns are read by a running index, so the reads must follow the select list of
        // getSQLSelectAll exactly: ID, department, distribution point, room number, active,
        // sequence, user, timestamp, point number, point description, sort order.
        long id = rs.getLong(value++); //<<<< DEPARTMENTROOM_ID>>>>

        DepartmentRoom departmentroom = new DepartmentRoom(id);
        long departmentid = rs.getLong(value++); //<<<< DEPARTMENT_ID>>>>
        // wasNull is checked because getLong returns 0 for SQL NULL, which would otherwise become
        // a Department with ID 0.
        if (rs.wasNull()) {
          departmentroom.setDepartment(null);
        }
        else {
          departmentroom.setDepartment(new Department(departmentid));
        }
        long distributionpointid = rs.getLong(value++); //<<<< DISTRIBUTIONPOINT_ID>>>>
        if (rs.wasNull()) {
          departmentroom.setDistributionPoint(null);
        }
        else {
          departmentroom.setDistributionPoint(new DistributionPoint(distributionpointid));
        }
        departmentroom.setRoomNumber(rs.getString(value++)); //<<<< ROOMNUMBER>>>>

        // Only the exact string "Y" counts as active; "N", NULL or any other value yields false.
        departmentroom.setActive("Y".equals(rs.getString(value++))); //<<<< ACTIVE>>>>

        departmentroom.setSequenceNumber(rs.getShort(value++)); //<<<< SEQUENCENUMBER>>>>
        
        departmentroom.setSystemUserID(rs.getLong(value++)); //<<<< SYSTEMUSER_ID>>>>
        departmentroom.setTimestamp(rs.getTimestamp(value++)); //<<<< TIMESTAMP>>>>

        // The inner join on DISTRIBUTIONPOINT_ID drops rooms whose point is NULL, so every row
        // that reaches this line has had a DistributionPoint set above.
        departmentroom.getDistributionPoint().setDistributionPointNumber(rs.getLong(value++));
        departmentroom.getDistributionPoint().setDescription(rs.getString(value++));
        departmentroom.setSortOrder(rs.getString(value++)); //<<<< SORTORDER>>>>
  
        al.add(departmentroom);
      }

    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(rs);
        if(stmtLoadAll != null) {
          stmtLoadAll.close();
        }
      } catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }

  @Override
public void load (DepartmentRoom po)
    throws ServerArchipelException
  {
    // value starts at 1 and is bumped for the ID parameter, then reset to 2 below so that reading
    // skips column 1, the ID the caller already holds.
    int value = 1;
    DepartmentRoom departmentroom = po;
    // first, obtain a database connection
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    try {
      String sqlStatement = getSQLSelectOneRecord();
      stmt = con.prepareStatement(sqlStatement);
      // primary key is used to identify current record

      stmt.setLong(1,departmentroom.getID());
      value++;
      rs = stmt.executeQuery();
      // A missing row is reported as an SQLException carrying NO_DATA_FOUND, which then goes
      // through the same handler as any other failure.
      if(!rs.next()) {//no records returned by query
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      //fill in data members from database fields
      value =2;
      long departmentid = rs.getLong(value++); //<<<< DEPARTMENT_ID>>>>
      if (rs.wasNull()) {
        departmentroom.setDepartment(null);
      }
      else {
        departmentroom.setDepartment(new Department(departmentid));
      }
      long distributionpointid = rs.getLong(value++); //<<<< DISTRIBUTIONPOINT_ID>>>>
      if (rs.wasNull()) {
        departmentroom.setDistributionPoint(null);
      }
      else {
        departmentroom.setDistributionPoint(new DistributionPoint(distributionpointid));
      }
      departmentroom.setRoomNumber(rs.getString(value++)); //<<<< ROOMNUMBER>>>>

      departmentroom.setActive("Y".equals(rs.getString(value++))); //<<<< ACTIVE>>>>

      // getSQLSelectOneRecord lists SORTORDER before SEQUENCENUMBER, so the reads here follow that
      // order and not the order used by loadAll.
      departmentroom.setSortOrder(rs.getString(value++));
      departmentroom.setSequenceNumber(rs.getShort(value++)); //<<<< SEQUENCENUMBER>>>>

      departmentroom.setSystemUserID(rs.getLong(value++)); //<<<< SYSTEMUSER_ID>>>>
      departmentroom.setTimestamp(rs.getTimestamp(value++)); //<<<< TIMESTAMP>>>>

      // genericLoadInfo is given the DistributionPoint object built above; when
      // DISTRIBUTIONPOINT_ID was NULL it receives null.
      genericLoadInfo(departmentroom.getDistributionPoint());

    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Finally, release database resources
      DbUtils.close(rs, stmt );
    }
  }

  /**
   * Binds one DepartmentRoom to either the insert or the update statement and executes it. For
   * create, the positions run 1 ID, 2 department, 3 point, 4 room, 5 active, 6 sort order, 7
   * sequence, 8 user, 9 timestamp. For store, the ID moves to position 9 as the where-clause key
   * and every other value shifts down by one. Returns the new ID on create and 0 on store.
   */
  public long createOrStore (PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
    throws SQLException
  {
    long id = 0;
    DepartmentRoom departmentroom = (DepartmentRoom) po;

    // Populate appropriate fields physically bound with database structure
    int value = 1;
    if (createOperation) {
        try {
            // The new key comes from getTableNextID and is written back onto the object before
            // binding, so after create the caller's object holds its database ID.
            id = getTableNextID(Transaction.getConnection(),"DEPARTMENTROOM");
        } catch (Exception ex) {
            // Any failure while getting the next ID is rethrown as an SQLException with a
            // resource-bundle message, matching this method's declared exception.
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
      departmentroom.setID(id);
      stmt.setLong(1,departmentroom.getID());
      value++;
    }
    // The department column takes parentID, not the object's own Department reference.
    stmt.setLong(value++,parentID);
    if (departmentroom.getDistributionPoint() == null) {
      // A missing distribution point is stored as a NUMERIC NULL instead of dereferencing null.
      stmt.setNull(value++, java.sql.Types.NUMERIC);
    }
    else {
      stmt.setLong(value++,departmentroom.getDistributionPoint().getID());
    }
    stmt.setString(value++,departmentroom.getRoomNumber());
    stmt.setString(value++,departmentroom.isActive() ? "Y" : "N");
    stmt.setString(value++,departmentroom.getSortOrder());
    stmt.setShort(value++,departmentroom.getSequenceNumber());
    
    stmt.setLong(value++,sysUserID);
    // The timestamp written is the current time, not the timestamp held by the object.
    stmt.setTimestamp(value++,new java.sql.Timestamp(System.currentTimeMillis()));
    // tag on where clause
    if (!createOperation) {
      stmt.setLong(value++,po.getID());
    }

    int rows = stmt.executeUpdate();
    // An update that touches no rows means the ID no longer exists and is reported as
    // NO_DATA_FOUND; an insert is not checked this way.
    if (!createOperation && rows == 0) {
      // no records updated
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

  /**
   * All four before-create and before-store hooks apply the same sequence-number rule.
   */
  @Override
protected void actionsBeforeStorePO(DepartmentRoom obj) throws ServerArchipelException {
    setDepartmentRoomSequenceNumber(obj);
  }
  @Override
protected void actionsBeforeStore(DepartmentRoom obj) throws ServerArchipelException {
    setDepartmentRoomSequenceNumber(obj);
  }
  @Override
protected void actionsBeforeCreatePO(DepartmentRoom obj) throws ServerArchipelException {
    setDepartmentRoomSequenceNumber(obj);
  }
  @Override
protected void actionsBeforeCreate(DepartmentRoom obj) throws ServerArchipelException {
    setDepartmentRoomSequenceNumber(obj);
  }

  /**
   * Assigns the department's maximum sequence plus one when the number is negative, or when it is
   * positive on an object whose ID is still negative. Zero is left as it is, and nothing happens
   * without a department. For example, sequence -1 in a department whose highest sequence is 4
   * becomes 5.
   */
  private void setDepartmentRoomSequenceNumber(PersistentObject obj) throws ServerArchipelException {
    DepartmentRoom departmentroom = (DepartmentRoom) obj;
    if (((departmentroom.getSequenceNumber() < 0)
        || ((departmentroom.getSequenceNumber() > 0) && (departmentroom.getID() < 0)))
                && (departmentroom.getDepartment() != null)) {
      // When the department has no rooms the query yields NULL, which is read as 0, so the first
      // room gets sequence 0.
      departmentroom.setSequenceNumber(getMaxSequenceNumberForDepartment(departmentroom.getDepartment().getID()));
    }
  }
  @Override
public long create (PreparedStatement stmt, long parentID, DepartmentRoom po, long sysUserID)
    throws SQLException
  {
    return createOrStore(stmt, parentID, po, sysUserID, true);
  }
  @Override
public void store (PreparedStatement stmt, long parentID, DepartmentRoom po, long sysUserID)
    throws SQLException
  {
    createOrStore(stmt, parentID, po, sysUserID, false);
  }
  @Override
public long getParentID(PersistentObject po)
  {
    DepartmentRoom departmentroom = (DepartmentRoom) po;
    // Requires a non-null Department; its ID is the parent key used by the base class.
    return departmentroom.getDepartment().getID();
  }

  @Override
public String getErrorMessage(PersistentObject po)
  {
    DepartmentRoom departmentroom = (DepartmentRoom) po;
    return "formatted message here";
  }

  //-------------- Prepared Statement SQLs ------------------------
  // SQL to create prepared statement to load all child objects
  private static String  getSQLSelectAll() {
    return    "select A.DEPARTMENTROOM_ID, A.DEPARTMENT_ID, A.DISTRIBUTIONPOINT_ID, A.ROOMNUMBER, A.ACTIVE, "
             +"A.SEQUENCENUMBER, A.SYSTEMUSER_ID, A.TIMESTAMP, B.DISTRIBUTIONPOINTNUMBER, B.DESCRIPTION, A.SORTORDER from DEPARTMENTROOM A, DISTRIBUTIONPOINT B" 
             +" where A.DEPARTMENT_ID = ? and A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID ORDER BY A.SEQUENCENUMBER ASC ";
  }
  private static String  getSQLSelectOneRecord() {
    return
    "select DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE, SORTORDER, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP " +
    "from DEPARTMENTROOM " +
    "where DEPARTMENTROOM_ID = ?";
  }
  private static String  getSQLInsert() {
    return new StringBuilder("insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE, "
                  +"SORTORDER, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
                  .append (getParams(9)).append(" )").toString();
  }
  private static String  getSQLUpdate() {
    return    "update DEPARTMENTROOM set DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, ROOMNUMBER = ?, ACTIVE = ?, "
             +"SORTORDER = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where DEPARTMENTROOM_ID = ? ";
  }
  private static String  getSQLDelete() {
    return    "delete from DEPARTMENTROOM where DEPARTMENTROOM_ID = ? ";
  }
  private static String getLockAndGetUpdateInfo() {
    return    "select SYSTEMUSER_ID, TIMESTAMP from DEPARTMENTROOM where DEPARTMENTROOM_ID = ? for update ";
  }
//****** Implemented Methods ****************


  @Override
  public DepartmentRoom getDepartmentByNumber (long departmentID, String roomNumber) throws ServerArchipelException {
    // Finds a room by department and room number, filling in only the ID and the room number.
    // Returns null when nothing matches; if several rows match, the last one read wins because the
    // loop overwrites dep.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    String sqlStatement = null;
    DepartmentRoom dep = null;
    try {
      sqlStatement = " select d.DEPARTMENTROOM_ID from DEPARTMENTROOM d where d.DEPARTMENT_ID = ? and d.ROOMNUMBER = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,departmentID);
      stmt.setString(2, roomNumber);
      rs = stmt.executeQuery();

      while (rs.next()) {
        dep = new DepartmentRoom(rs.getLong(1));
        dep.setRoomNumber(roomNumber);
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt );
    }
    return dep;
  }


  @Override
  public boolean existsClientResident(long roomID) throws ServerArchipelException {
    // Returns true when at least one resident of the room belongs to a client whose dateinactive
    // is later than today. Returns false when none match, and also after a handled exception.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    String sqlStatement = null;
    java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());


    try {
      sqlStatement = "select 1 from clientresident clr,client cl where cl.client_id = clr.client_id and clr.departmentroom_id = ? and cl.dateinactive > ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, roomID);
      stmt.setDate(2, currentDate);
      rs = stmt.executeQuery();

      // Returning from inside try still runs the finally block, so the result set and statement
      // are closed on every path.
      if (rs.next() == false) {//no records returned by query
        return false;
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      // Finally, release database resources
      DbUtils.close(rs, stmt );
    }
    return true;
  }

  
  @Override
  public ArrayList<DepartmentRoomWeb> getDepartmentRoomsForWeb(long customerID, long departmentID, int status, boolean activeOnly)
    throws ServerArchipelException {
    // Builds the room listing for one customer's departments, with up to two resident client
    // numbers and names per room. The query yields one row per room and resident (dateinactive
    // after today), or a single row with null client columns for a room without one. Placeholders
    // hold the date at 1 and 2, the customer at 3, and the department at 4 only when departmentID
    // is above -1. Returns null when no row is read.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    String sqlStatement = null;
    ArrayList<DepartmentRoomWeb> al = null;
    java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

    try {
      sqlStatement =
    		  	"select dproom.departmentroom_id,dproom.roomnumber, clientNumbers.clientnumber, clientNames.name,dep.department_id,dp.distributionpoint_id,dp.distributionpointnumber,dp.description,dep.active,dep.description,dep.departmentnumber,dproom.active\n"+
		  			 "  from departmentroom dproom    \n"+
		  			 "       left outer join   (select cl.clientnumber, clr.departmentroom_id, cl.customer_id, CL.CLIENT_ID\n" +
		  			 "          from clientresident clr, client cl\n"+
		  			 "         where cl.client_id = clr.client_id\n"+
		  			 "           and cl.dateinactive > ?) clientNumbers on  clientNumbers.departmentroom_id = dproom.departmentroom_id\n"+
		  			 "      left outer join (select cl.name, clr.departmentroom_id, cl.customer_id, CL.CLIENT_ID\n" +
		  			 "          from clientresident clr, client cl\n"+
		  			 "         where cl.client_id = clr.client_id\n"+
		  			 "           and cl.dateinactive > ?) clientNames on  clientNames.departmentroom_id = dproom.departmentroom_id  and  CLIENTNAMES.CLIENT_ID = CLIENTNUMBERS.CLIENT_ID,\n" +
		  			 "           department dep,\n"+
		  			 "           distributionpoint dp\n"+
		  			 " where dep.department_id = dproom.department_id\n"+
		  			 "   and dproom.distributionpoint_id = dp.distributionpoint_id\n"+
		  			 "   and dep.customer_id = ?\n"+
		  			 "   and dp.department_id = dp.department_id\n";

    	
        // Optional filters are appended to the SQL text, so the placeholder count depends on
        // departmentID and must match the binds below.
        if (activeOnly){
             sqlStatement+=" and dproom.active ='Y'";
         }
    	
    	if (departmentID>-1) {
    		sqlStatement=sqlStatement+"and dep.department_id=? \n";
    	}
    	// Sorting by room number and then client number puts the client numbers of each room in
    	// ascending order.
    	sqlStatement=sqlStatement+ "order by dproom.roomnumber,  CLIENTNUMBERS.CLIENTNUMBER";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1,currentDate);
      stmt.setDate(2,currentDate);
      stmt.setLong(3,customerID);
      if (departmentID>-1) {
        stmt.setLong(4,departmentID);
      }

      rs = stmt.executeQuery();
      // status: 1 = room has clients, 0 = empty room, -1 = any
      while (rs.next()) {
        
        DepartmentRoomWeb dep = new DepartmentRoomWeb(rs.getLong(1));
        // A row for a room already in the list is a further resident. It raises the count and
        // marks the room occupied, and when only empty rooms are wanted (status 0) it removes the
        // room.
        if (al!=null && al.contains(dep)) {
            dep = al.get(al.indexOf(dep));
            String clientNum = rs.getString(3);
            String clientName = rs.getString(4);
            if(clientNum != null){
                dep.setNumberOfClients(dep.getNumberOfClients()+1);
                dep.setStatus(1);
                if(status == 0 && dep.getStatus() == 1) {
                    al.remove(dep);
                    continue;
                }
                // Only the second resident is appended, joined by " , "; a third or later resident
                // raises the count but adds no text. For example, residents C1, C2 and C3 give
                // clientId "C1 , C2" and a count of 3.
                if (dep.getNumberOfClients()==2){
                     dep.setClientId(dep.getClientId()+" , "+ clientNum);
                    dep.setClientName(dep.getClientName()+" , " + clientName);
                }
            }
            continue;
          
        }

        if(al == null)
          al = new ArrayList<DepartmentRoomWeb>();

        // A room reaches this point when it is new to the list, including a room that an earlier
        // row left out through the status filter; such a row is judged against status again.
        dep.setNumberOfClients(1);
        dep.setRoomNumber(rs.getString(2));
        String clientNum = rs.getString(3);
        String clientName = rs.getString(4);
        // A null client number means the outer joins found no resident, so status keeps the value
        // the constructor gave it.
        if(clientNum != null){
            dep.setClientId(clientNum);
            dep.setClientName(clientName);
            dep.setNumberOfClients(1);
            dep.setStatus(1);
        }
          long department = (rs.getLong(5));
          dep.setDepartment(new Department(department));
          long distribution = (rs.getLong(6));
           dep.setDistributionPoint(new DistributionPoint(distribution));
           dep.getDistributionPoint().setDistributionPointNumber(rs.getLong(7));
           dep.getDistributionPoint().setDescription(rs.getString(8));
           dep.getDepartment().setActive(rs.getString(9).equals("Y"));
           dep.getDepartment().setDescription(rs.getString(10));
           dep.getDepartment().setNumber(rs.getLong(11));
          dep.setActive(rs.getString(12).equals("Y"));
        // status -1 keeps every room; otherwise the room is kept only when its status, 1 if this
        // row had a resident, equals the requested value.
        if(status == -1 || status == dep.getStatus()){
            al.add(dep);
        }
      }

    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt );
    }
    return al;
  }

  
  @Override
  public ArrayList<DepartmentRoom> getDepartmentRoomsByDepartment(long departmentID)
    throws ServerArchipelException {
    // Lists only the active rooms of one department, ordered by room number, with ID, room number
    // and department ID set. Returns an empty list when none match.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    String sqlStatement = null;
    ArrayList<DepartmentRoom> al = null;

    try {
      sqlStatement =
          "select DPROOM.DEPARTMENTROOM_ID, DPROOM.ROOMNUMBER from DEPARTMENTROOM DPROOM where DPROOM.DEPARTMENT_ID = ? " +
          "and DPROOM.ACTIVE = 'Y' " +
          "order by DPROOM.ROOMNUMBER";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,departmentID);

      rs = stmt.executeQuery();
      al = new ArrayList<DepartmentRoom>();
      while (rs.next()) {
        DepartmentRoom dep = new DepartmentRoom(rs.getLong(1));
        dep.setDepartment(new Department(departmentID));
        dep.setRoomNumber(rs.getString(2));

        al.add(dep);
      }

    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt );
    }
    return al;
  }

  /**
     * Removes the link between a client and a room ( client_link)
 * @param id ID of the department room whose links are cleared
 * @exception ServerArchipelException
     */
    private void removeLink(long id) throws ServerArchipelException
    {
    // Clears DEPARTMENTROOM_ID on every client_link row that points at the room, stamping the
    // current user and time. remove calls this first, so no link still names the room when its row
    // is deleted.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement ;
    try
    {
      sqlStatement = "update client_link set DEPARTMENTROOM_ID = null, systemuser_id = ?, timestamp = ? where DEPARTMENTROOM_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSysUserID());
      stmt.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, id);

      stmt.executeUpdate();

    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    { // Finally, release database resources
      DbUtils.close(stmt );
    }

  }

  private short getMaxSequenceNumberForDepartment (long departmentID) throws ServerArchipelException {
        // Returns the department's highest sequence number plus one as a short. It returns 0 when
        // the department has no rooms, since the max of no rows is NULL and is read as 0, and also
        // after a handled exception.
        Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    short idNumber = 0;

    String sqlStatement ;
    try
    {
      sqlStatement = "select max(dr.sequencenumber) + 1 from departmentroom dr where dr.department_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,departmentID);

      rs = stmt.executeQuery();
      while(rs.next()) {
          idNumber = rs.getShort(1);
      }

    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    { // Finally, release database resources
       DbUtils.close(rs, stmt );
    }
    return idNumber;
  }

    @Override
  public void remove(long id) throws ServerArchipelException {
        // Client links are cleared before the base class deletes the room row.
        removeLink(id);
        super.remove(id);
    }

  @Override
  public DepartmentRoom getDepartmentRoomDetails(long departmentRoomID) throws ServerArchipelException {
    // Returns the room with its number and its department's ID, number and description filled in.
    // Returns null when the ID does not exist or after a handled exception.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null ;
    DepartmentRoom depRoom = null;
    String sqlStatement ;
    sqlStatement = " select DROOM.ROOMNUMBER, DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION   " +
                   "from DEPARTMENTROOM DROOM, DEPARTMENT DEP " +
                   " where DROOM.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                   "  and DROOM.DEPARTMENTROOM_ID = ?";
    try
    {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, departmentRoomID );

      rs = stmt.executeQuery();
      if(rs.next())
      {
          int idx = 1;
          depRoom = new DepartmentRoom(departmentRoomID);
          depRoom.setRoomNumber(rs.getString(idx++));
          depRoom.setDepartment(new Department(rs.getLong(idx++)));
          depRoom.getDepartment().setNumber(rs.getLong(idx++));
          depRoom.getDepartment().setDescription(rs.getString(idx++));
      }

    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    { // Finally, release database resources
      DbUtils.close(rs, stmt );
    }

    return depRoom;
  }

}
