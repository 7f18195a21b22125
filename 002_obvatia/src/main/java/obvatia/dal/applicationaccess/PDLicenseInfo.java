/*
 * Reads and writes LICENSEINFO rows as LicenseInfo objects, and answers questions about which
 * license applies by joining the LICENSEINFOEVENT and APPLICATIONSERVER tables. The constructor
 * fills the SQL fields of PersistenceDelegate. The parameter positions bound in createOrStore and
 * read in loadInfo must follow the column order of those statements. getCollection calls
 * getLatestLicense first so that it can flag the current license in the list. Every query takes
 * its connection from Transaction.getConnection and closes only its own result set and statement.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLicenseInfo extends PersistenceDelegate<LicenseInfo> implements IPDLicenseInfo {

   public PDLicenseInfo() {

      // The statements are built once per instance. Reordering the columns in the insert or update
      // text also requires changing the bind order in createOrStore.
      CREATE = getSQLInsert();
      STORE = getSQLUpdate();
      REMOVE = getSQLDelete();
      LOAD = getSQLSelectOneRecord();
      // The FOR UPDATE clause locks the selected row until the surrounding transaction ends.
      LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
   }

   @Override
   public ArrayList<LicenseInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<LicenseInfo> al = null;
      try {
         // This is fetched before the main query. If no license has been activated yet, it is an
         // empty LicenseInfo rather than null.
         LicenseInfo latestLicenseInfo = getLatestLicense();
         String sqlStatement = getSQLSelectAll();
         String sqlWhere = getSQLWhere(sc);
         // getSQLWhere yields null when there are no criteria. The base query ends in "where 0=0",
         // so a condition can always be appended with AND, and variables are bound only in that
         // case.
         if (sqlWhere != null)
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
         stmt = con.prepareStatement(sqlStatement);
         if (sqlWhere != null)
            doBindVariables(stmt, sc);
         rs = stmt.executeQuery();
         // The fetch size is only a driver hint and serves here as the initial capacity; a value
         // of 0 is acceptable to ArrayList.
         al = new ArrayList<LicenseInfo>(rs.getFetchSize());
         while (rs.next()) {
            // The ID is read directly from column 1, and index is advanced past it so that the
            // reads below start at LICENSE in column 2.
            long id = rs.getLong(1);
            int index = 1;
            ++index;
            LicenseInfo licenseinfo = new LicenseInfo(id);
            Blob license = rs.getBlob(index++);
            // Blob byte positions start at 1. The length is cast to int, so the whole license is
            // copied into one array.
            licenseinfo.setLicense(license.getBytes(1, (int) license.length()));
            licenseinfo.setLicenseFilename(rs.getString(index++));
            licenseinfo.setCreationTimestamp(rs.getTimestamp(index++));
            licenseinfo.setRemark(rs.getString(index++));
            licenseinfo.setSystemUserID(rs.getLong(index++));
            licenseinfo.setTimestamp(rs.getTimestamp(index++));
            // The comparison relies on LicenseInfo.equals, so the flag is set on whichever row
            // that method treats as equal to the activated license.
            licenseinfo.setLatestLicense(licenseinfo.equals(latestLicenseInfo));
            al.add(licenseinfo);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      // If an exception occurs before the list is created and handle returns normally, the result
      // is null.
      return al;
   }

   /**
    * Load LicenseInfo from the database
    *
    * @param stmt a PreparedStatement.
    * @param licenseinfo a LicenseInfo.
    */
   @Override
   public void loadInfo(PreparedStatement stmt, LicenseInfo licenseinfo) throws SQLException {
      int index = 1;
      ResultSet rs = null;
      try {
         // LOAD has a single placeholder, LICENSEINFO_ID.
         stmt.setLong(1, licenseinfo.getID());
         rs = stmt.executeQuery();
         if (rs.next()) {
            // Reading starts at column 2 because column 1 is the ID, which the object already
            // holds.
            index = 2;
            Blob license = rs.getBlob(index++);
            licenseinfo.setLicense(license.getBytes(1, (int) license.length()));
            licenseinfo.setLicenseFilename(rs.getString(index++));
            licenseinfo.setCreationTimestamp(rs.getTimestamp(index++));
            licenseinfo.setRemark(rs.getString(index++));
            licenseinfo.setSystemUserID(rs.getLong(index++));
            licenseinfo.setTimestamp(rs.getTimestamp(index++));
         } else {
            // An empty result is reported as an SQLException carrying the NO_DATA_FOUND code.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
      } finally {
         DbUtils.close(rs);
      }
   }

   /**
    * Load details of a LicenseInfo.
    *
    * @param licenseinfo LicenseInfo.
    */
   @Override
   public void loadDetails(LicenseInfo licenseinfo) throws ServerArchipelException {
   }

   /**
    * Insert or update a LicenseInfo.
    *
    * @param stmt a PreparedStatement.
    * @param licenseinfo a LicenseInfo.
    * @param sysUserID system user id
    * @param createOperation the flag if the operation is the insert or update
    * @return id the LICENSEINFO_ID of the inserted record, 0 on update.
    */
   public long createOrStore(PreparedStatement stmt, LicenseInfo licenseinfo, long sysUserID,
         boolean createOperation) throws SQLException {
      long id = 0;
      int index = 1;
      if (createOperation) {
         try {
            // The new key comes from getTableNextID for LICENSEINFO. Any failure there becomes an
            // SQLException with the msgFail_to_get_nextID message.
            id = getTableNextID("LICENSEINFO");
         } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
         }
         // The ID is stored on the object before the insert runs, so the caller's object carries
         // its key.
         licenseinfo.setID(id);
         stmt.setLong(1, licenseinfo.getID());
         // For an insert, the ID takes position 1 and the remaining values fill positions 2 to 7.
         // For an update, index stays at 1 because the SET list starts with LICENSE, and the ID
         // goes last at position 7.
         ++index;
      }
      stmt.setBytes(index++, licenseinfo.getLicense());
      stmt.setString(index++, licenseinfo.getLicenseFilename());
      stmt.setTimestamp(index++, licenseinfo.getCreationTimestamp());
      stmt.setString(index++, licenseinfo.getRemark());
      // SYSTEMUSER_ID is written from the caller's sysUserID, not from the value held by the
      // object.
      stmt.setLong(index++, sysUserID);
      // TIMESTAMP is always set to the current time, whatever the object held.
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      // The WHERE statement resulting from an 'update' operation
      if (!createOperation) {
         stmt.setLong(index++, licenseinfo.getID());
      }
      int rows = stmt.executeUpdate();
      // Only an update is checked for a missing row; an update that matches nothing raises
      // NO_DATA_FOUND.
      if (!createOperation && rows == 0) {
         throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      // The result is the new ID for an insert and 0 for an update.
      return id;
   }

   /**
    * Same as createOrStore
    */
   @Override
   public long create(PreparedStatement stmt, LicenseInfo licenseinfo, long sysUserID) throws SQLException {
      return createOrStore(stmt, licenseinfo, sysUserID, true);
   }

   /**
    * Same as createOrStore
    */
   @Override
   public void store(PreparedStatement stmt, LicenseInfo licenseinfo, long sysUserID) throws SQLException {
      createOrStore(stmt, licenseinfo, sysUserID, false);
   }

   //----------------------------------------------------------
   // Private methods
   //----------------------------------------------------------

   /**
    * Constructs a SQL statement to select all rows.
    *
    * @return a SQL statement.
    */
   private static String getSQLSelectAll() {
      // The "where 0=0" lets getCollection append further conditions with AND.
      return " select LICENSEINFO_ID, LICENSE, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, TIMESTAMP  from LICENSEINFO  where 0=0";
   }

   /**
    * Constructs a SQL statement to select one row.
    *
    * @return a SQL statement.
    */
   private static String getSQLSelectOneRecord() {
      return " select LICENSEINFO_ID, LICENSE, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, TIMESTAMP  from LICENSEINFO  where LICENSEINFO_ID = ? ";
   }

   /**
    * Constructs a SQL statement to create a new row.
    *
    * @return a SQL statement.
    */
   private static String getSQLInsert() {
      // getParams(7) supplies the values list, and its count must equal the seven listed columns.
      return new StringBuilder(
            " insert into LICENSEINFO  (LICENSEINFO_ID, LICENSE, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, TIMESTAMP )  values ( ")
                  .append(getParams(7)).append(" )").toString();
   }

   /**
    * Constructs a SQL statement to update an existing row.
    *
    * @return a SQL statement.
    */
   private static String getSQLUpdate() {
      return " update LICENSEINFO  set  LICENSE = ?, LICENSEFILENAME = ?, CREATIONTIMESTAMP = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where LICENSEINFO_ID = ? ";
   }

   /**
    * Constructs a SQL statement to delete a row.
    *
    * @return a SQL statement.
    */
   private static String getSQLDelete() {
      return " delete from LICENSEINFO where LICENSEINFO_ID = ? ";
   }

   private static String getLockAndGetUpdateInfo() {
      return " select SYSTEMUSER_ID, TIMESTAMP from LICENSEINFO where LICENSEINFO_ID = ? for update ";
   }

   @Override
   public boolean isLicenseInfoStoredIntoDatabase() throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         // Only whether any row exists matters; the selected value is never read.
         String sql = "select 1 from LICENSEINFO";
         stmt = con.prepareStatement(sql);
         rs = stmt.executeQuery();
         return rs.next();
      } catch (SQLException sqe) {
         ExceptionHandlerServer.handle(sqe);
         // If handle returns normally after an SQL error, the answer is false.
         return false;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   @Override
   public LicenseInfo getLatestLicense() throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // The object is created in advance, so the caller gets it even when nothing matches; in that
      // case its ID and license keep their initial values.
      LicenseInfo licenseInfo = new LicenseInfo();
      try {
         // TRUNC compares whole days, so an event activated at any time today qualifies. For
         // example, given activations yesterday and tomorrow, only yesterday's event passes, and
         // the newest qualifying event is read as the first row.
         String sql = "select LI.LICENSEINFO_ID, LI.LICENSE, LI.LICENSEFILENAME\n"
               + "  from LICENSEINFO LI\n" + "  join LICENSEINFOEVENT LIE\n"
               + "    on LIE.LICENSEINFO_ID = LI.LICENSEINFO_ID\n"
               + " where TRUNC(LIE.ACTIVATIONTIMESTAMP) <= TRUNC(sysdate)\n"
               + " order by LIE.ACTIVATIONTIMESTAMP desc";
         stmt = con.prepareStatement(sql);
         rs = stmt.executeQuery();
         if (rs.next()) {
            int index = 1;
            licenseInfo.setID(rs.getLong(index++));
            Blob license = rs.getBlob(index++);
            licenseInfo.setLicense(license.getBytes(1, (int) license.length()));
            licenseInfo.setLicenseFilename(rs.getString(index++));
         }
      } catch (SQLException sqe) {
         ExceptionHandlerServer.handle(sqe);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return licenseInfo;
   }

   @Override
   public LicenseInfo getLatestLicenseOnOtherApplicationServers(long licenseInfoID, long sequenceNumber,
         long applicationServerID) throws ServerArchipelException {
      LicenseInfo latestInfoOnOtherApplicationServers = null;
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         // The inner subquery finds the event ID for the given license, sequence number and
         // server, and must return at most one row. The outer query keeps newer events from other
         // servers, orders them by activation time descending, and keeps the first row after that
         // ordering. The eighth column, LICENSEINFOEVENT_ID, is not read.
         String sql = "select *\n" + "  from (select distinct LI.LICENSEINFO_ID,\n"
               + "                        LI.LICENSE,\n" + "                        LI.LICENSEFILENAME,\n"
               + "                        LI.CREATIONTIMESTAMP,\n" + "                        LI.REMARK,\n"
               + "                        LI.SYSTEMUSER_ID,\n" + "                        LI.TIMESTAMP,\n"
               + "                        LIE.LICENSEINFOEVENT_ID\n" + "          from LICENSEINFO LI\n"
               + "          join LICENSEINFOEVENT LIE\n"
               + "            on LIE.LICENSEINFO_ID = LI.LICENSEINFO_ID\n"
               + "          join APPLICATIONSERVER ASRV\n"
               + "            on LIE.APPLICATIONSERVER_ID = ASRV.APPLICATIONSERVER_ID\n"
               + "         where LIE.LICENSEINFOEVENT_ID >\n"
               + "               (select LIE1.LICENSEINFOEVENT_ID\n" + "                  from LICENSEINFOEVENT LIE1\n"
               + "                 where LIE1.LICENSEINFO_ID = ?\n"
               + "                   and LIE1.SEQUENCENUMBER = ?\n"
               + "                   and LIE1.APPLICATIONSERVER_ID = ?)\n"
               + "           and LIE.APPLICATIONSERVER_ID <> ?\n" + "         order by LIE.ACTIVATIONTIMESTAMP desc)\n"
               + " where ROWNUM = 1";
         stmt = con.prepareStatement(sql);
         int index = 1;
         stmt.setLong(index++, licenseInfoID);
         stmt.setLong(index++, sequenceNumber);
         stmt.setLong(index++, applicationServerID);
         // applicationServerID is bound twice: once to find the reference event and once to
         // exclude that server's own events.
         stmt.setLong(index++, applicationServerID);
         rs = stmt.executeQuery();
         // No newer event on another server leaves the result null.
         if (rs.next()) {
            index = 1;
            latestInfoOnOtherApplicationServers = new LicenseInfo();
            latestInfoOnOtherApplicationServers.setID(rs.getLong(index++));
            Blob license = rs.getBlob(index++);
            latestInfoOnOtherApplicationServers.setLicense(license.getBytes(1, (int) license.length()));
            latestInfoOnOtherApplicationServers.setLicenseFilename(rs.getString(index++));
            latestInfoOnOtherApplicationServers.setCreationTimestamp(rs.getTimestamp(index++));
            latestInfoOnOtherApplicationServers.setRemark(rs.getString(index++));
            latestInfoOnOtherApplicationServers.setSystemUserID(rs.getLong(index++));
            latestInfoOnOtherApplicationServers.setTimestamp(rs.getTimestamp(index++));
         }
      } catch (SQLException sqe) {
         ExceptionHandlerServer.handle(sqe);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return latestInfoOnOtherApplicationServers;
   }

   @Override
   public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      LicenseInfo latestAddedLicense = null;
      try {
         // The row with the greatest TIMESTAMP is the one written most recently, because
         // createOrStore sets TIMESTAMP to the current time on both insert and update. An empty
         // table yields null.
         String sqlStatement = "select LICENSEINFO_ID, LICENSE, LICENSEFILENAME\n"
               + "  from (select LI.LICENSEINFO_ID, LI.LICENSE, LI.LICENSEFILENAME\n"
               + "          from LICENSEINFO LI\n" + "         order by timestamp desc)\n"
               + " where ROWNUM = 1\n";
         stmt = con.prepareStatement(sqlStatement);
         rs = stmt.executeQuery();
         if (rs.next()) {
            int index = 1;
            latestAddedLicense = new LicenseInfo(rs.getLong(index++));
            Blob license = rs.getBlob(index++);
            latestAddedLicense.setLicense(license.getBytes(1, (int) license.length()));
            latestAddedLicense.setLicenseFilename(rs.getString(index++));
         }
      } catch (SQLException e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return latestAddedLicense;
   }
}
