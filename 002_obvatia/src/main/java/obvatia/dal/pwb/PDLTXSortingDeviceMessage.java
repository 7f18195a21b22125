/*
 * Reads and writes rows of the LTXSORTINGDEVICEMESSAGE table as LTXSortingDeviceMessage objects,
 * each owned by a sorting device whose ID is the parent key. The constructor hands the insert,
 * update and delete SQL to the PDPOChild base. create and store bind a caller-supplied statement
 * through createOrStore, so its binding order must stay in step with those SQL texts. The load
 * methods and the two command queries each take the current connection from Transaction and pass
 * any exception to ExceptionHandlerServer. The command queries join through ltxsortingstation to
 * find a workstation's device and fill in only the message, delay and action of each object.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.LTXSortingDevice;
import obvatia.bl.pwb.LTXSortingDeviceMessage;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLTXSortingDeviceMessage extends PDPOChild<LTXSortingDeviceMessage>
implements IPDLTXSortingDeviceMessage {
  
    public PDLTXSortingDeviceMessage() {
      // The SQL builders are static so they can be called inside the super call, before the
      // instance exists.
      super(PDLTXSortingDeviceMessage.getSQLInsert(), // sqlInsert
            PDLTXSortingDeviceMessage.getSQLUpdate(), // sqlUpdate
            PDLTXSortingDeviceMessage.getSQLDelete());// sqlDelete
    }
  
    @Override
    public ArrayList<LTXSortingDeviceMessage> loadAll(long parentID)
    throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmtLoadAll = null;
      ResultSet rs = null;
      ArrayList<LTXSortingDeviceMessage> al = null;
  
      try {
        // The query filters on LTXSORTINGDEVICE_ID, so parentID is the owning sorting device's ID,
        // not a message ID.
        String loadAll = PDLTXSortingDeviceMessage.getSQLSelectAll();
        stmtLoadAll = con.prepareStatement(loadAll);
        stmtLoadAll.setLong(1, parentID);
        rs = stmtLoadAll.executeQuery();
        LTXSortingDeviceMessage ltxsortingdevicemessage = null;
        al = new ArrayList<LTXSortingDeviceMessage>();
        while (rs.next()) {
          long id = rs.getLong(1);
          // index starts at the ID column and is pre-incremented, so the first read is column 2;
          // columns 2 to 9 follow the select list of getSQLSelectAll.
          int index = 1;
          ltxsortingdevicemessage = new LTXSortingDeviceMessage(id);
          
          // Only the device ID is known here, so the sorting device is a new object holding just
          // that ID.
          ltxsortingdevicemessage.setSortingDevice(new LTXSortingDevice(rs.getLong(++index)));
          ltxsortingdevicemessage.setMessageType(rs.getInt(++index));
          ltxsortingdevicemessage.setAction(rs.getInt(++index));
          ltxsortingdevicemessage.setSequenceNumber(rs.getInt(++index));
          ltxsortingdevicemessage.setMessage(rs.getString(++index));
          ltxsortingdevicemessage.setDelayTime(rs.getInt(++index));
          ltxsortingdevicemessage.setSystemUserID(rs.getLong(++index));
          ltxsortingdevicemessage.setTimestamp(rs.getTimestamp(++index));
  
  
          al.add(ltxsortingdevicemessage);
  
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        try {
          DbUtils.close(rs);
          if (stmtLoadAll != null) {
            stmtLoadAll.close();
          }
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
      }
      // If no row matches, the list is empty rather than null.
      return al;
    }
  
    @Override
    public void load(LTXSortingDeviceMessage po) throws ServerArchipelException {
      int index = 1;
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        String sqlStatement = getSQLSelectOneRecord();
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(index++, po.getID());
        rs = stmt.executeQuery();
        if (rs.next()) {
          // Column 1 is the ID the row was looked up by, so reading restarts at column 2 with
          // post-increment, giving columns 2 to 9 in select-list order.
          index = 2;
          po.setSortingDevice(new LTXSortingDevice((rs.getLong(index++))));
          po.setMessageType(rs.getInt(index++));
          po.setAction(rs.getInt(index++));
          po.setSequenceNumber(rs.getInt(index++));
          po.setMessage(rs.getString(index++));
          po.setDelayTime(rs.getInt(index++));
          po.setSystemUserID(rs.getLong(index++));
          po.setTimestamp(rs.getTimestamp(index++));
       
        } else {
          // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, which
          // the catch block below passes to the handler.
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        try {
          DbUtils.close(rs, stmt);
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
      }
    }
  
    /**
     * The create flag decides the statement layout. On create, parameters 1 to 9 follow the insert
     * column list, starting with the new ID. On update, parameters 1 to 8 fill the set clause and
     * the ID goes last into the where clause as parameter 9. Returns the new ID on create and 0 on
     * store.
     */
    public long createOrStore(PreparedStatement stmt, long parentID,
                              PersistentObject po, long sysUserID,
                              boolean createOperation)
    throws SQLException {
      long id = 0;
      LTXSortingDeviceMessage ltxsortingdevicemessage = (LTXSortingDeviceMessage) po;
      int index = 1;
      if (createOperation) {
        try {
          // The method may only throw SQLException, so any failure to get the next ID is rethrown
          // as one with a localized message.
          id = getTableNextID(Transaction.getConnection(), "LTXSORTINGDEVICEMESSAGE");
        } catch (Exception ex) { // parse ServerArchipelException to SQLException
          throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        // The ID is set on the object before the insert runs, so the caller's object already holds
        // it even if executeUpdate then fails.
        ltxsortingdevicemessage.setID(id);
        stmt.setLong(index++, ltxsortingdevicemessage.getID());
      }
  
      // The owning device comes from parentID, not from the object's sorting device, so the row is
      // linked to whatever parent the caller passes.
      stmt.setLong(index++, parentID);
      stmt.setInt(index++, ltxsortingdevicemessage.getMessageType());
      stmt.setInt(index++, ltxsortingdevicemessage.getAction());
      stmt.setInt(index++, ltxsortingdevicemessage.getSequenceNumber());
      stmt.setString(index++, ltxsortingdevicemessage.getMessage());
      stmt.setInt(index++, ltxsortingdevicemessage.getDelayTime());
      // The user and the time are stamped from the sysUserID argument and the server clock; the
      // object's own user ID and timestamp are not written.
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
  
      if (!createOperation) {
        // Fills the ninth placeholder, the where clause of the update.
        stmt.setLong(index++, po.getID());
      }
  
      int rows = stmt.executeUpdate();
      // An update that touches no rows means the ID does not exist and is reported as
      // NO_DATA_FOUND. An insert is not checked this way.
      if ( (createOperation == false) && (rows == 0)) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      return id;
    }
  
    @Override
    public long create(PreparedStatement stmt, long parentID,
                       LTXSortingDeviceMessage po, long sysUserID)
    throws SQLException {
      return createOrStore(stmt, parentID, po, sysUserID, true);
    }
  
    @Override
    public void store(PreparedStatement stmt, long parentID, LTXSortingDeviceMessage po, long sysUserID)
    throws SQLException {
      createOrStore(stmt, parentID, po, sysUserID, false);
    }
  
    @Override
    public long getParentID(PersistentObject po) {
      LTXSortingDeviceMessage ltxsortingdevicemessage = (LTXSortingDeviceMessage) po;
      // Throws NullPointerException if the message has no sorting device set.
      return ltxsortingdevicemessage.getSortingDevice().getID();
    }
  
    @Override
    public String getErrorMessage(PersistentObject po) {
      LTXSortingDeviceMessage ltxsortingdevicemessage = (LTXSortingDeviceMessage) po;
      return ltxsortingdevicemessage.toString();
    }
  
    private static String getSQLSelectAll() {
      // The column order here fixes the indices read in loadAll.
      String LTXSortingDeviceMessage_SELECT_ALL =
          " select LTXSORTINGDEVICEMESSAGE_ID, LTXSORTINGDEVICE_ID, MESSAGETYPE, ACTION, SEQUENCENUMBER, MESSAGE, DELAYTIME, " +
   "SYSTEMUSER_ID, TIMESTAMP " +
         " from LTXSORTINGDEVICEMESSAGE " +
         " where LTXSORTINGDEVICE_ID = ?"
         ;
      return LTXSortingDeviceMessage_SELECT_ALL;
    }
  
    private static String getSQLSelectOneRecord() {
      // Same columns as the select-all query, so load reads them at the same indices.
      String LTXSortingDeviceMessage_SELECT_ONE = 
          " select LTXSORTINGDEVICEMESSAGE_ID, LTXSORTINGDEVICE_ID, MESSAGETYPE, ACTION, SEQUENCENUMBER, MESSAGE, DELAYTIME, " +
   "SYSTEMUSER_ID, TIMESTAMP " +
     " from LTXSORTINGDEVICEMESSAGE " + 
     " where LTXSORTINGDEVICEMESSAGE_ID = ? ";
      return LTXSortingDeviceMessage_SELECT_ONE;
    }
  
    private static String getSQLInsert() {
      // getParams(9) supplies the nine placeholders, one for each listed column. createOrStore
      // binds them in that order.
      String LTXSortingDeviceMessage_INSERT = 
        " insert into LTXSORTINGDEVICEMESSAGE " +
        " (LTXSORTINGDEVICEMESSAGE_ID, " +
        "LTXSORTINGDEVICE_ID, " +
        "MESSAGETYPE, " +
        "ACTION, " +
        "SEQUENCENUMBER, " +
        "MESSAGE, " +
        "DELAYTIME, " +
        "SYSTEMUSER_ID, " +
        "TIMESTAMP ) " +
        " values ( " + getParams(9) + " )";
      return LTXSortingDeviceMessage_INSERT;
    }
  
    private static String getSQLUpdate() {
      // The parent column is also rewritten on update, so storing with a different parentID moves
      // the message to that device.
      String LTXSortingDeviceMessage_UPDATE =
        " update LTXSORTINGDEVICEMESSAGE " +
        " set " +
        " LTXSORTINGDEVICE_ID = ?, " +
   "MESSAGETYPE = ?, " +
   "ACTION = ?, " +
   "SEQUENCENUMBER = ?, " +
   "MESSAGE = ?, " +
   "DELAYTIME = ?, " +
   "SYSTEMUSER_ID = ?, " +
   "TIMESTAMP = ? " +
       " where LTXSORTINGDEVICEMESSAGE_ID = ? ";
      return LTXSortingDeviceMessage_UPDATE;
    }
  
    private static String getSQLDelete() {
      String LTXSortingDeviceMessage_DELETE =
        " delete from LTXSORTINGDEVICEMESSAGE " +
        "where LTXSORTINGDEVICEMESSAGE_ID = ? ";
      return LTXSortingDeviceMessage_DELETE;
    }

    private static String getLockAndGetUpdateInfo()
    {
      // FOR UPDATE locks the selected row until the current transaction ends.
      final String mQueryStatement = " select SYSTEMUSER_ID, TIMESTAMP " + 
          "from LTXSORTINGDEVICEMESSAGE " +
          "where LTXSORTINGDEVICEMESSAGE_ID = ? for update ";
        return mQueryStatement;
    }
    /**
     * getCommandForMovingDevice
     *
     * @param workstationID long
     * @return ArrayList
     */
    @Override
    public ArrayList<LTXSortingDeviceMessage> getCommandForMovingDevice(long workstationID)
        throws ServerArchipelException {
      Connection con               = null;
      // Every query in this method filters on message type 0 and one action value. The first one
      // takes all action-1 messages in sequence order.
      String sqlStatement  =
          "select m.message, m.delaytime, m.action\n" +
          "  from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
          " where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
          "   and m.action = ?\n order by m.sequencenumber asc";
      ;
      PreparedStatement    stmt            = null;
      ResultSet            rs              = null;
      ArrayList<LTXSortingDeviceMessage>    result          = new ArrayList<LTXSortingDeviceMessage>();

      try {
        //-----------execute the query on database's table-----------------------------

        con = Transaction.getConnection();
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setLong(index++, workstationID);
        // Message type 0 and action 1 are fixed values, bound in that order.
        stmt.setInt(index++, 0);
        stmt.setInt(index++, 1);
        rs = stmt.executeQuery();

        // get the result set.
        LTXSortingDeviceMessage msg = null;
        while (rs.next()) {
          // Each object holds only message, delay time and action. ID, sorting device, type and
          // sequence number stay unset.
          msg = new LTXSortingDeviceMessage();
          index = 1;
          msg.setMessage(rs.getString(index++));
          msg.setDelayTime(rs.getInt(index++));
          msg.setAction(rs.getInt(index++));
          result.add(msg);
        }
        
        
        // nothing found for action 1: take the first message of action 2 and of action 3
        if(msg == null){
            // The action-1 cursor and statement are closed before the variables are reused for the
            // next query.
            DbUtils.close(rs, stmt);
            sqlStatement =
              "select m.message, m.delaytime, m.action\n" +
              "from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
              "where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
              "and m.action = ?\n order by m.sequencenumber asc";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, workstationID);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 2);
            rs = stmt.executeQuery();
            // Only the first row is read, so just the action-2 message with the lowest sequence
            // number is kept.
            if(rs.next()) {
              msg = new LTXSortingDeviceMessage();
              index = 1;
              msg.setMessage(rs.getString(index++));
              msg.setDelayTime(rs.getInt(index++));
              msg.setAction(rs.getInt(index++));
              result.add(msg);
            }
            rs.close();
            DbUtils.close(stmt);
            
            sqlStatement =
                "select m.message, m.delaytime, m.action\n" +
                "from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
                "where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
                "and m.action = ?\n" +
                "order by m.sequencenumber asc, 3 asc";
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, workstationID);
                stmt.setInt(index++, 0);
                stmt.setInt(index++, 3);
                rs = stmt.executeQuery();
                // As with action 2, only the lowest-sequence action-3 message is taken. Example:
                // no action-1 rows, action-2 sequences 5 and 7, action 3 sequence 2, and action 4
                // sequences 1 and 3 give the order a2(5), a3(2), a4(1), a4(3).
                if (rs.next()) {
                  msg = new LTXSortingDeviceMessage();
                  index = 1;
                  msg.setMessage(rs.getString(index++));
                  msg.setDelayTime(rs.getInt(index++));
                  msg.setAction(rs.getInt(index++));
                  result.add(msg);
                }
        }
        // always append all messages of action 4
        DbUtils.close(rs, stmt);
        sqlStatement =
            "select m.message, m.delaytime, m.action\n" +
            "  from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
            " where m.ltxsortingdevice_id = lst.ltxsortingdevice_id and lst.workstation_id = ? and m.messagetype = ?\n" +
            "   and m.action = ?\n order by m.sequencenumber asc";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, workstationID);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 4);
            rs = stmt.executeQuery();
          // All action-4 rows are appended after the others in sequence order, whether or not
          // action-1 rows were found.
          while(rs.next()){
            msg = new LTXSortingDeviceMessage();
            index = 1;
            msg.setMessage(rs.getString(index++));
            msg.setDelayTime(rs.getInt(index++));
            msg.setAction(rs.getInt(index++));
            result.add(msg);
          }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        try {
          DbUtils.close(rs, stmt);
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
      }
      // Returns an empty list when nothing matches, and also when an exception occurs before any
      // row is read and the handler returns normally.
      return result;
    }
    
    @Override
    public String getDBColumnByProperty(String property) {
      // The match ignores case, and this is the only property mapped. Any other name, in any case,
      // gives null.
      if(property.equalsIgnoreCase("ltxsortingdevice_id")){
        return "LTXSORTINGDEVICE_ID";
      } else return null;
    }
    
    @Override
    public ArrayList<LTXSortingDeviceMessage> getCommandsForDevice(long workstationID, int messagetype, ArrayList actionList) throws ServerArchipelException{
      Connection con               = null;
      // The where clause is built to suit the arguments. A messagetype below 0 drops the type
      // filter, and a null or empty actionList drops the action filter. No order by is given, so
      // row order is left to the database.
      String sqlStatement  =
          "select m.message, m.delaytime, m.action\n" +
          " from ltxsortingdevicemessage m, ltxsortingstation lst\n" +
          " where m.ltxsortingdevice_id = lst.ltxsortingdevice_id " +
          " and lst.workstation_id = ? " +
          (messagetype > -1? " and m.messagetype = ?\n" : " ") +
          (actionList != null && actionList.size() > 0? "   and " + 
              ABSUtil.prepareConditionsForSqlInSplitted("m.action", actionList.size()) : "");
      PreparedStatement    stmt            = null;
      ResultSet            rs              = null;
      ArrayList<LTXSortingDeviceMessage>    result          = new ArrayList<LTXSortingDeviceMessage>();

      try {
        //-----------execute the query on database's table-----------------------------

        con = Transaction.getConnection();
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // Parameters go in the same order as the SQL pieces: workstation, then the type if used,
        // then the actions. For example, type 0 with actions 1 and 4 binds workstationID, 0, 1, 4
        // as parameters 1 to 4.
        stmt.setLong(index++, workstationID);
        if(messagetype > -1)stmt.setInt(index++, messagetype);
        if(actionList != null && actionList.size() > 0){
          Iterator iterator = actionList.iterator();
          while (iterator.hasNext()) {
            // Each element is cast to Integer and bound as a long. An element of any other type
            // throws ClassCastException, which the catch block passes to the handler.
            stmt.setLong(index++, (Integer)iterator.next());
          }
        }
        rs = stmt.executeQuery();

        // get the result set.
        LTXSortingDeviceMessage msg = null;
        while (rs.next()) {
          // As in getCommandForMovingDevice, only message, delay time and action are filled in.
          msg = new LTXSortingDeviceMessage();
          index = 1;
          msg.setMessage(rs.getString(index++));
          msg.setDelayTime(rs.getInt(index++));
          msg.setAction(rs.getInt(index++));
          result.add(msg);
        }
        
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        try {
          DbUtils.close(rs, stmt);
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
        }
      }
      return result;
    }
  }
