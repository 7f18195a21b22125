/*
 * Reads and writes WEBMENUDIALOG rows, each tying a web menu group to a dialog with a sequence
 * number, yes/no flags and BI settings, plus per-language descriptions through the description
 * helper. getCollection and loadInfo map the same 13-column order into WebMenuDialog objects. Both
 * fetch the dialog's description in the session language and compare the dialog against the
 * licensed dialogs of all plants. create and store both go through createOrStore, which binds that
 * column order for either statement and then saves descriptions. Resequencing runs in two passes
 * with an offset, and removing a row clears the pay-invoices flag of web users left without
 * invoice or statement dialogs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDWebMenuDialog extends PDPOSequence<WebMenuDialog> implements IPDWebMenuDialog{
   /**
    * Bound to the WEBMENUDIALOG_DESC table in initialize; loads and stores the descriptions keyed
    * by the web menu dialog id.
    */
   private final DescriptionObjectPDHelper pdDescriptionObject;
   /**
    * Supplies dialog descriptions in the session's current language when rows are mapped.
    */
   private PDDialogs pdDialogs;

   @Autowired
    public PDWebMenuDialog(DescriptionObjectPDHelper pdDescriptionObject) {
       // The SQL builders are static because instance methods cannot be called before super
       // returns.
       super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
       this.pdDescriptionObject = pdDescriptionObject;
       CREATE = getSQLInsert();
       STORE = getSQLUpdate();
       REMOVE = getSQLDelete();
       // Single-row select whose only bind variable, the id, is set by loadInfo at position 1.
       LOAD = getSQLSelectOneRecord();
       // Locks the row and returns its audit pair, SYSTEMUSER_ID and TIMESTAMP.
       LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
   }

   @PostConstruct
   public void initialize(){
      // Runs after injection, so the helper knows its table before any load or store uses it.
      pdDescriptionObject.initialize("WEBMENUDIALOG_DESC");
   }

   @Override
   public ArrayList<WebMenuDialog> getCollection(SelectionCriteria sc) throws ServerArchipelException
   {

      // The connection belongs to Transaction; the finally block closes only the result set and
      // statement.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<WebMenuDialog> al = null;
      // Fetched once per call and reused for every row's license check.
      ArrayList<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsForAllPlants();
    
      try {
         String sqlStatement = getSQLSelectAll();
         String sqlWhere = getSQLWhere(sc);
         // The base query ends in "where 0=0", so any criteria clause can be appended with AND; a
         // null clause means no filter and no binds.
         if (sqlWhere != null) {   sqlStatement =  sqlStatement.concat(" AND " + sqlWhere); }
         sqlStatement = sqlStatement.concat(" ORDER BY SEQUENCENUMBER ASC");
         stmt = con.prepareStatement(sqlStatement);
         if (sqlWhere != null) { doBindVariables(stmt, sc); }
         rs = stmt.executeQuery();
         // The fetch size only sets the initial capacity; the list grows as rows are added.
         al = new ArrayList<>(rs.getFetchSize());
         while (rs.next())
         {
            long id = rs.getLong(1);
            // Column 1 was read as the id, so index moves to 2 before the first field read.
            int index = 1;
            index++;

            WebMenuDialog webmenudialog = new WebMenuDialog(id);

            long webMenuGroupId = rs.getLong(index++);
            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing group from id 0.
            if ( rs.wasNull() ) {
               webmenudialog.setWebMenuGroup(null);
            } else {
               webmenudialog.setWebMenuGroup(new WebMenuGroup(webMenuGroupId));
            }

            long dialogId = rs.getLong(index++);
            if ( rs.wasNull() ) {
               webmenudialog.setDialog(null);
            } else {
               webmenudialog.setDialog(new Dialogs(dialogId));
               // Each row costs a separate description query on the transaction connection.
               webmenudialog.getDialog().setDescription(pdDialogs.getDialogDescription(Transaction.getConnection(), getSession().getCurrentLanguage().getCode(),
                                                                                          webmenudialog.getDialog().getID()));
            }
            // Reads follow the select list, SEQUENCENUMBER at column 4 through TIMESTAMP at 13;
            // reordering the select means reordering these reads.
            webmenudialog.setSequenceNumber(rs.getShort(index++));
            // Only an exact "Y" reads as true; "N", null or any other value gives false.
            webmenudialog.setActive( "Y".equals(rs.getString(index++)) );
            webmenudialog.setBiAnalysis(rs.getString(index++));
            webmenudialog.setBiFilter(rs.getInt(index++));
            webmenudialog.setBiWebPortalContent(rs.getInt(index++));
            webmenudialog.setShowForResidentialCustOnly( "Y".equals(rs.getString(index++)) );
            webmenudialog.setShowForGarmentCustOnly( "Y".equals(rs.getString(index++)) );
            webmenudialog.setOptionsPrintExport(rs.getByte(index++));
            webmenudialog.setSystemUserID(rs.getLong(index++));
            webmenudialog.setTimestamp(rs.getTimestamp(index++));
            webmenudialog.setAllDescriptions(pdDescriptionObject.loadDescriptions(webmenudialog.getID()));
            boolean found = false;
            for (Dialogs dLic:licensedDialogs){
               if (dLic.getID() == webmenudialog.getDialog().getID()){
                  found =true;
                  break;
               }
            }
            // Only rows active in the table get flagged here. Example: licensed ids 3 and 5, an
            // active row on dialog 7 becomes inactive and not in the license, while the same row
            // stored with ACTIVE 'N' stays unflagged. setInactiveWebMenuDialogs acts only on this
            // flag.
            if (!found && webmenudialog.isActive()){
               webmenudialog.setNotInTheLicense(true);
               webmenudialog.setActive(false);
            }
            al.add(webmenudialog);
         } // end while
      } catch (SQLException  | ServerArchipelException e) {    
          // If the handler returns instead of throwing, the method returns whatever al holds at
          // that point.
          ExceptionHandlerServer.handle(e);   
      } finally {
         DbUtils.close(rs, stmt);
      } // end try-catch-finally block
      return  al;
   }

   @Override
   public void loadInfo(PreparedStatement stmt, WebMenuDialog po) throws Exception
   {
      int index = 1;
       ArrayList<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsForAllPlants();
      WebMenuDialog webmenudialog = po;
      // stmt is expected to be the LOAD statement, whose only parameter is the id.
      stmt.setLong(1, webmenudialog.getID());
      ResultSet rs = null;
      try {
         rs = stmt.executeQuery();
         if (!rs.next()) {
            // A missing row surfaces as an SQLException carrying the NO_DATA_FOUND code.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
         // Column 1 holds the id the caller already set, so reading starts at column 2.
         index = 2;

         long webMenuGroupId = rs.getLong(index++);
         if ( rs.wasNull() ) {
            webmenudialog.setWebMenuGroup(null);
         } else {
            webmenudialog.setWebMenuGroup(new WebMenuGroup(webMenuGroupId));
         }

         long dialogId = rs.getLong(index++);
         if ( rs.wasNull() ) {
            webmenudialog.setDialog(null);
         } else {
            webmenudialog.setDialog(new Dialogs(dialogId));
            // Unlike getCollection, the full Dialogs object is loaded before its description is
            // set.
            genericLoad(webmenudialog.getDialog());
            webmenudialog.getDialog().setDescription(pdDialogs.getDialogDescription(Transaction.getConnection(), getSession().getCurrentLanguage().getCode(), webmenudialog.getDialog().getID()));
         }
         webmenudialog.setSequenceNumber(rs.getShort(index++));
         webmenudialog.setActive( "Y".equals(rs.getString(index++)) );
         webmenudialog.setBiAnalysis(rs.getString(index++));
         webmenudialog.setBiFilter(rs.getInt(index++));
         webmenudialog.setBiWebPortalContent(rs.getInt(index++));
         webmenudialog.setShowForResidentialCustOnly( "Y".equals(rs.getString(index++)) );
         webmenudialog.setShowForGarmentCustOnly( "Y".equals(rs.getString(index++)) );
         webmenudialog.setOptionsPrintExport(rs.getByte(index++));
         webmenudialog.setSystemUserID(rs.getLong(index++));
         webmenudialog.setTimestamp(rs.getTimestamp(index++));
         webmenudialog.setAllDescriptions(pdDescriptionObject.loadDescriptions(webmenudialog.getID()));
         boolean found = false;
         for (Dialogs dLic:licensedDialogs){
            if (dLic.getID() == webmenudialog.getDialog().getID()){
               found =true;
               break;
            }
         }
         // Unlike getCollection, the flag is set whether or not the row was active.
         if (!found){
           webmenudialog.setActive(false);
           webmenudialog.setNotInTheLicense(true);
         }
      } finally {
         DbUtils.close(rs);
      }
   }

   @Override
   public void load(WebMenuDialog obj) throws ServerArchipelException {
      loadInfo(obj, true);
   }

   @Override
   public ArrayList loadAll(long parentID) throws ServerArchipelException
   {
     return null;
   }

   /**
    * Insert binds 13 parameters with the id first; update binds 12 values and then the id as
    * parameter 13. The first-parameter offset means ACTIVE lands at 5 on insert and 4 on update.
    */
   public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
      throws Exception
   {
      long id = 0;
      int index = 1;
      WebMenuDialog webmenudialog = (WebMenuDialog) po;
      if (createOperation) {
         try {
            // Any failure getting the next table id is rethrown as an SQLException with a
            // localized message.
            id = getTableNextID(Transaction.getConnection(), "WEBMENUDIALOG");
         } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
         }
         //set the new id to the instance object
         webmenudialog.setID(id);
         stmt.setLong(1,webmenudialog.getID());
         index += 1;
      }

      if (webmenudialog.getWebMenuGroup() == null)
      {
         // A missing group or dialog is written as a numeric SQL NULL.
         stmt.setNull(index, java.sql.Types.NUMERIC);
      } else {
         stmt.setLong(index, webmenudialog.getWebMenuGroup().getID());
      }
      index += 1;

      if (webmenudialog.getDialog() == null)
      {
         stmt.setNull(index, java.sql.Types.NUMERIC);
      } else {
         stmt.setLong(index, webmenudialog.getDialog().getID());
      }
      index += 1;

      if (createOperation) {
         // New rows take their sequence from SEQ_WEBMENUDIALOG, ignoring the object's own number,
         // and the cast to short wraps values above 32767; updates keep the object's number.
         stmt.setShort( index++, (short) getSequenceNextVal(Transaction.getConnection(), "SEQ_WEBMENUDIALOG"));
      } else {
         stmt.setShort( index++, webmenudialog.getSequenceNumber());
      }

      stmt.setString(index++, webmenudialog.isActive() ? "Y" : "N");
      stmt.setString(index++, webmenudialog.getBiAnalysis());
      stmt.setInt(index++, webmenudialog.getBiFilter());
      stmt.setInt(index++, webmenudialog.getBiWebPortalContent());
      stmt.setString(index++, webmenudialog.isShowForResidentialCustOnly() ? "Y" : "N");
      stmt.setString(index++, webmenudialog.isShowForGarmentCustOnly() ? "Y" : "N");
      stmt.setByte(index++, webmenudialog.getOptionsPrintExport());
      // Audit columns take the caller's user id and the current time, not the values held on the
      // object.
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()) );

      if (!createOperation) {
         stmt.setLong(index++,po.getID());
      }

      int rows = stmt.executeUpdate();
      // Only updates are checked; zero rows means the id no longer exists.
      if (!createOperation && rows == 0) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      //--DESCRIPTION: DescriptionStrings
      //---------------------------------------------------------------------------------------------------------

      pdDescriptionObject.storeDescriptions(webmenudialog.getID(),sysUserID,webmenudialog.getAllDescriptions());

      // Returns the new id on create and 0 on store.
      return id;

   }

   /**
    * Pass one writes each listed dialog's sequence plus 27767; pass two subtracts 27767. Example:
    * new sequence 3 becomes 27770, then 3. The sum is cast to short, so sequences above 5000 wrap
    * past 32767.
    */
   @Override
   public void updateAllWebMenuDialogsSequences(ArrayList webMenuDialogs) throws Exception {
      PreparedStatement stmt = null;
      PreparedStatement stmt2 = null;
      try {
         stmt = Transaction.getConnection().prepareStatement("update WEBMENUDIALOG set SEQUENCENUMBER = ? where WEBMENUDIALOG_ID = ? ");
         // This statement has no WHERE clause, so pass two updates every row in WEBMENUDIALOG,
         // including rows not in the list.
         stmt2 = Transaction.getConnection().prepareStatement("update WEBMENUDIALOG set SEQUENCENUMBER = SEQUENCENUMBER - ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ");

         for (Object aWebMenuDialogs : webMenuDialogs) {
            WebMenuDialog webMenuDialog = (WebMenuDialog) aWebMenuDialogs;
            stmt.setShort(1, (short) (webMenuDialog.getSequenceNumber() + 27767));
            stmt.setLong(2, webMenuDialog.getID());

            int rows = stmt.executeUpdate();
            // A listed id with no matching row aborts with NO_DATA_FOUND.
            if (rows == 0) {
               throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
         }

         stmt2.setShort(1, (short) 27767);
         stmt2.setLong(2, getSysUserID());
         stmt2.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

         int rowsUpdated = stmt2.executeUpdate();
         // Zero rows here means the table is empty.
         if (rowsUpdated == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         // The first statement is closed through DbUtils and the second directly; errors while
         // closing go to the handler.
         try {
            DbUtils.close(stmt);
            if (stmt2 != null) {
               stmt2.close();
            }

         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }

   }

   @Override
   public int setInactiveWebMenuDialogs() throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      boolean found = false;
      int dialogsFound = 0;

      try {
         // Prepared once and rebound for each flagged row.
         stmt = con.prepareStatement("update webmenudialog wmd set wmd.active = 'N' where wmd.webmenudialog_id = ?");
         // Loads all rows through getCollection with no criteria, so only rows active at load time
         // and outside the license carry the flag.
         ArrayList allWebMenuDialogs = getCollection(null);

         for (Iterator it = allWebMenuDialogs.iterator() ; it.hasNext();){
            WebMenuDialog wmd = (WebMenuDialog) it.next();
            if (wmd.isNotInTheLicense()){
               stmt.setLong(1,wmd.getID());
               stmt.executeUpdate();
               // Counts executed updates; the row count of each update is not checked.
               dialogsFound++;

            }
         }

      } catch (Exception e) {
         // Any failure resets the count to 0 and is passed to handleWithLogOnly; updates that
         // already ran stay in the transaction.
         dialogsFound = 0;
         ExceptionHandlerServer.handleWithLogOnly(e, null);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
      return dialogsFound;

   }


  @Override
  public String getDBColumnByProperty(String property) {
    // Only webMenuGroup maps to a column; any other name throws, and a null name fails on the
    // equals call.
    if (property.equals("webMenuGroup")){
      return "WEBMENUGROUP_ID";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  @Override
   protected String getErrorMessage(PersistentObject po) {
      WebMenuDialog webMenuDialog = (WebMenuDialog) po;
      // Combines the localized label with the row id.
      return getResourceBundle().getString("WebMenuDialog") + " " + webMenuDialog.getID();
   }

   @Override
   protected long getParentID(PersistentObject po) {
      WebMenuDialog webMenuDialog = (WebMenuDialog) po;
      // The group is the parent, so a row without a group fails here with a NullPointerException.
      return webMenuDialog.getWebMenuGroup().getID();
   }

   @Override
   public long create(PreparedStatement stmt, WebMenuDialog po, long sysUserID) throws Exception {
      return createOrStore(stmt, po, sysUserID, true);
   }

   @Override
   @Deprecated
   protected long create(PreparedStatement stmt, long parentID, WebMenuDialog po, long sysUserID) throws Exception
   {
      // parentID is not used; the group already on the object decides the parent.
      return create(stmt, po, sysUserID);
   }

   @Override
   protected void store(PreparedStatement stmt, long parentID, WebMenuDialog po, long sysUserID) throws Exception {
     // parentID is not used here either.
     store(stmt, po, sysUserID);
   }

   @Override
   public void store(PreparedStatement stmt, WebMenuDialog po, long sysUserID) throws Exception {
      createOrStore(stmt, po, sysUserID, false);
   }

   private static String getSQLSelectAll()
   {
      // Column order here is the order the mapping code reads by index.
      return "select WEBMENUDIALOG_ID, WEBMENUGROUP_ID, DIALOG_ID, SEQUENCENUMBER, ACTIVE, BIANALYSIS, BIFILTER, BISHOWWEBPORTALCONTENT, SHOWFORRESIDENTIALCUSTONLY, SHOWFORGARMENTCUSTONLY, OPTIONSPRINTEXPORT, SYSTEMUSER_ID, TIMESTAMP from WEBMENUDIALOG where 0=0";
   }

   private static String getSQLSelectOneRecord()
   {
      return "select WEBMENUDIALOG_ID, WEBMENUGROUP_ID, DIALOG_ID, SEQUENCENUMBER, ACTIVE, BIANALYSIS, BIFILTER, BISHOWWEBPORTALCONTENT, SHOWFORRESIDENTIALCUSTONLY, SHOWFORGARMENTCUSTONLY, OPTIONSPRINTEXPORT, SYSTEMUSER_ID, TIMESTAMP from WEBMENUDIALOG where WEBMENUDIALOG_ID = ?";
   }

   private static String getSQLInsert()
   {
      return "insert into WEBMENUDIALOG (WEBMENUDIALOG_ID, WEBMENUGROUP_ID, DIALOG_ID, SEQUENCENUMBER, ACTIVE, BIANALYSIS, BIFILTER, BISHOWWEBPORTALCONTENT, SHOWFORRESIDENTIALCUSTONLY, SHOWFORGARMENTCUSTONLY, OPTIONSPRINTEXPORT, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(13) + " )";
   }

   private static String getSQLUpdate()
   {
      // Column order matches createOrStore's update binding, with the id last at parameter 13.
      return "update WEBMENUDIALOG set WEBMENUGROUP_ID = ?, DIALOG_ID = ?, SEQUENCENUMBER = ?, ACTIVE = ?, BIANALYSIS = ?, BIFILTER = ?, BISHOWWEBPORTALCONTENT = ?, SHOWFORRESIDENTIALCUSTONLY = ?, SHOWFORGARMENTCUSTONLY = ?, OPTIONSPRINTEXPORT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBMENUDIALOG_ID = ? ";
   }

   private static String getSQLDelete()
   {
      return "delete from WEBMENUDIALOG where WEBMENUDIALOG_ID = ? ";
   }

   private static String getLockAndGetUpdateInfo()
   {
      return "select SYSTEMUSER_ID, TIMESTAMP from WEBMENUDIALOG where WEBMENUDIALOG_ID = ? for update ";
   }

    //================================= DESCRIPTION_STRINGS STATEMENTS ===========================================

   private static String getSQLInsertDesc()
   {
      return "insert into WEBMENUDIALOG_DESC (WEBMENUDIALOG_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(5) + " )";
   }

   private static String getSQLUpdateDesc()
   {
      return "update WEBMENUDIALOG_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBMENUDIALOG_ID = ? ";
   }

   private static String getSQLDeleteDesc()
   {
      return "delete from WEBMENUDIALOG_DESC where WEBMENUDIALOG_ID = ? ";
   }

   private static String getSQLSelectOneRecordDesc()
   {
      return "select WEBMENUDIALOG_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from WEBMENUDIALOG_DESC where WEBMENUDIALOG_ID = ?";
   }

	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {

		// Base-class removal actions run before the web user flag is checked.
		super.actionsAfterRemovePO(id);
		// when webmenudialog removed, check that the webuser has
		// at least one dialog remaining for invoices/statements.
		// If not set the pay invoices flag off

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			 // Sets PAYINVOICES from 1 to 0 for every web user with no WEBUSERDIALOG entry whose
			 // dialog code is WebInvoices or WebStatements, and stamps the audit columns.
			 String sqlStatement = "update WEBUSER WU\n" +
					 "   set WU.PAYINVOICES = ?,\n" +
					 "       WU.SYSTEMUSER_ID = ?,\n" +
					 "       WU.TIMESTAMP = ?\n" +
					 " where WU.PAYINVOICES = ?\n" +
					 "   and not exists\n" +
					 " (select 1\n" +
					 "          from WEBUSERDIALOG WD, WEBMENUDIALOG WM, DIALOGS D\n" +
					 "         where WD.WEBMENUDIALOG_ID = WM.WEBMENUDIALOG_ID\n" +
					 "           and WM.DIALOG_ID = D.DIALOG_ID\n" +
					 "           and WD.WEBUSER_ID = WU.WEBUSER_ID\n" +
					 "           and D.CODE in (?, ?))";

			 int index = 1;
			 stmt = con.prepareStatement(sqlStatement);

			 // Bind order is new flag 0, user id, time, then the old flag 1 and the two dialog
			 // codes.
			 stmt.setInt(index++, 0);
			 stmt.setLong(index++, getSysUserID());
			 stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			 stmt.setInt(index++, 1);
			 stmt.setString(index++, "WebInvoices");
			 stmt.setString(index++, "WebStatements");

			 // The row count is ignored because updating no users is a normal result.
			 stmt.executeUpdate();


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
