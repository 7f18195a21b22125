/*
 * Reads and writes the USERINSTRUCTIONPERSCREEN rows that tie a dialog to either a
 * customer-specific or a general user instruction, and answers which instructions a dialog should
 * show. The constructor fills the inherited statement fields, and create, store and loadInfo bind
 * parameters in the column order those statements define. getCollection joins the rows with
 * DIALOGS and keeps only dialogs licensed for the session's plant. The remaining queries read the
 * session's language, plant and workstation department, and check today's date against the
 * instructions' active windows. For the six issue dialogs, the dialog code "Issue" is also
 * searched or used as a fallback.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.CustomerUserInstruction;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.UserInstructionPerScreen;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * @see UserInstructionPerScreen
 */
@Repository
public final class PDUserInstructionPerScreen
    extends PersistenceDelegate<UserInstructionPerScreen>
    implements IPDUserInstructionPerScreen {
    /**
     * Builds each SQL string once per instance and stores it in the inherited PersistenceDelegate
     * fields. The parameter order of each statement is what create, store and loadInfo rely on
     * when binding.
     */
    public PDUserInstructionPerScreen() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * @see IPersistenceDelegateCollections#getCollection(SelectionCriteria)
     */
    @SuppressWarnings("unchecked")
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Returns at most one object per joined row, and a row is kept only when its dialog code
        // is licensed for the current plant. If ExceptionHandlerServer.handle returns instead of
        // throwing, the method returns the rows gathered so far, or null if it failed before the
        // list was created.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        boolean foundLicence;
        boolean retrieveJustFirstRecord = false;

        try {
            String sqlStatement = getSQLSelectAll();
            // "justFirstRecord" is a control flag, not a column. It is removed from the caller's
            // SelectionCriteria before the WHERE text is built, so the caller's object is changed,
            // and its presence alone switches the loop below to stop after the first licensed row.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("justFirstRecord");
            if (co != null) {
                retrieveJustFirstRecord = true;
                sc.removeCondition(co);
            }
            String sqlWhere = getSQLWhere(sc);
            // getSQLSelectAll already ends with a WHERE clause, so extra criteria are appended
            // with AND rather than WHERE.
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when getSQLWhere produced text, so the placeholders and the
            // bindings stay in step.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            int index;
            al = new ArrayList(rs.getFetchSize());
            // The loop ends when rows run out, or when the flag is set and a licensed row has just
            // been added. Example with the flag set: for codes A (unlicensed), B (licensed) and C,
            // A is skipped, B is added and the loop stops, giving [B]. Without the flag, every row
            // is read.
            do {
                if (!rs.next())
                    break;

                long id = rs.getLong(1);
                // Column 1 was already read as the id, so reading resumes at column 2.
                index = 1;
                index++;
                UserInstructionPerScreen userinstructionperscreen = new UserInstructionPerScreen(id);
                // getLong returns 0 for SQL NULL, so wasNull decides whether a reference object is
                // created. The same check is used for the two instruction columns that follow.
                long dialogId = rs.getLong(index++);
                if (rs.wasNull())
                    userinstructionperscreen.setDialog(null);
                else
                    userinstructionperscreen.setDialog(new Dialogs(dialogId));
                long customerUserInstructionId = rs.getLong(index++);
                if (rs.wasNull())
                    userinstructionperscreen.setCustomerUserInstruction(null);
                else
                    userinstructionperscreen.setCustomerUserInstruction(new CustomerUserInstruction(customerUserInstructionId));
                long generalUserInstructionId = rs.getLong(index++);
                if (rs.wasNull())
                    userinstructionperscreen.setGeneralUserInstruction(null);
                else
                    userinstructionperscreen.setGeneralUserInstruction(new GeneralUserInstruction(generalUserInstructionId));
                userinstructionperscreen.setSystemUserID(rs.getLong(index++));
                userinstructionperscreen.setTimestamp(rs.getTimestamp(index++));
                // The join A.DIALOG_ID = B.DIALOG_ID only returns rows with a non-null dialog id,
                // so getDialog() is set here. The six description columns arrive in the select
                // order EN, NL, GE, FR, DK, SP and fill description through description6.
                userinstructionperscreen.getDialog().setCode(rs.getString(index++));
                userinstructionperscreen.getDialog().setDescription(rs.getString(index++));
                userinstructionperscreen.getDialog().setDescription2(rs.getString(index++));
                userinstructionperscreen.getDialog().setDescription3(rs.getString(index++));
                userinstructionperscreen.getDialog().setDescription4(rs.getString(index++));
                userinstructionperscreen.getDialog().setDescription5(rs.getString(index++));
                userinstructionperscreen.getDialog().setDescription6(rs.getString(index++));

                // The dialog is loaded through genericLoadInfo before its code is used for the
                // licence check.
                genericLoadInfo(userinstructionperscreen.getDialog());
                foundLicence = isDialogInLicence(userinstructionperscreen.getDialog().getCode());
                if (foundLicence)
                    al.add(userinstructionperscreen);

            } while (!foundLicence || !retrieveJustFirstRecord);

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
    @see IPersistenceDelegate#loadInfo(PreparedStatement, PersistentObject)
    */
    public void loadInfo(PreparedStatement stmt, UserInstructionPerScreen po) throws Exception {
        // Binds the id to the single placeholder of the LOAD statement. Only the link columns, the
        // system user and the timestamp are read; dialog details are filled in separately by
        // loadDetails.
        int index = 1;
        UserInstructionPerScreen userinstructionperscreen = po;
        stmt.setLong(1, userinstructionperscreen.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is the id the object already holds, so reading starts at column 2 in
                // the order of getSQLSelectOneRecord.
                index = 2;
                long dialogId = rs.getLong(index++);
                if (rs.wasNull())
                    userinstructionperscreen.setDialog(null);
                else
                    userinstructionperscreen.setDialog(new Dialogs(dialogId));
                long customerUserInstructionId = rs.getLong(index++);
                if (rs.wasNull())
                    userinstructionperscreen.setCustomerUserInstruction(null);
                else
                    userinstructionperscreen.setCustomerUserInstruction(new CustomerUserInstruction(customerUserInstructionId));
                long generalUserInstructionId = rs.getLong(index++);
                if (rs.wasNull())
                    userinstructionperscreen.setGeneralUserInstruction(null);
                else
                    userinstructionperscreen.setGeneralUserInstruction(new GeneralUserInstruction(generalUserInstructionId));
                userinstructionperscreen.setSystemUserID(rs.getLong(index++));
                userinstructionperscreen.setTimestamp(rs.getTimestamp(index++));
            } else
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
    @see IPersistenceDelegate#loadDetails(PersistentObject)
    */
    public void loadDetails(UserInstructionPerScreen po) throws ServerArchipelException {
        // Fills in the referenced dialog by passing it to genericLoadInfo; the instruction
        // references stay as id-only objects.
        UserInstructionPerScreen userinstructionperscreen = po;

        genericLoadInfo(userinstructionperscreen.getDialog());
    }

    /**
    *@param stmt representing the PreparedStatement object sql.
    *@param po representing the UserInstructionPerScreen object
    *@param sysUserID representing the Id of the current logged User
    *@param createOperation representing if the operation is for creation (insert new tuple) or for store (update existing tuple)
    *@return representing the newly created ID in DB
    *@throws Exception
    */
    @SuppressWarnings("resource")
    public long createOrStore(
        final PreparedStatement stmt,
        final PersistentObject po,
        final long sysUserID,
        final boolean createOperation) throws Exception {
        // Shares one binding routine between the insert and update statements, which order their
        // parameters differently. On insert the id is parameter 1 and the rest start at 2. On
        // update the rest start at 1 and the id is bound last, as parameter 6: dialog, customer
        // instruction, general instruction, system user, timestamp, id.
        long id = 0;
        int rows;
        int index = 1;
        UserInstructionPerScreen userinstructionperscreen = (UserInstructionPerScreen)po;


        if (createOperation) {
            try {
                // Any failure to get the next id is rethrown as an SQLException with a localized
                // message; the original exception is not attached.
                id = getTableNextID(Transaction.getConnection(), "USERINSTRUCTIONPERSCREEN");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new id is set on the object before the insert runs, so the object holds it even
            // if executeUpdate then fails.
            userinstructionperscreen.setID(id);
            stmt.setLong(1, userinstructionperscreen.getID());
            index++;
        }
        // Absent references are written as NULL NUMERIC values, which is what getCollection and
        // loadInfo read back as null through wasNull.
        if (userinstructionperscreen.getDialog() == null)
            stmt.setNull(index, Types.NUMERIC);
        else
            stmt.setLong(index, userinstructionperscreen.getDialog().getID());
        index++;
        if (userinstructionperscreen.getCustomerUserInstruction() == null)
            stmt.setNull(index, Types.NUMERIC);
        else
            stmt.setLong(index, userinstructionperscreen.getCustomerUserInstruction().getID());
        index++;
        if (userinstructionperscreen.getGeneralUserInstruction() == null)
            stmt.setNull(index, Types.NUMERIC);
        else
            stmt.setLong(index, userinstructionperscreen.getGeneralUserInstruction().getID());
        index++;
        // The audit columns come from the sysUserID argument and the server clock, not from the
        // object's own fields.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation)
            stmt.setLong(index++, po.getID());

        rows = stmt.executeUpdate();

        // Only updates are checked for a matched row; an update that touches zero rows raises
        // NO_DATA_FOUND, while the insert's row count is not examined.
        if (!createOperation && (rows == 0))
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        // Returns the generated id on create and 0 on store.
        return id;
    }

    /**
    *@see IPersistenceDelegate#create(PreparedStatement, PersistentObject, long)
    */
    public long create(final PreparedStatement stmt, final UserInstructionPerScreen po, final long sysUserID) throws Exception {
        // Creating always generates a new id through getTableNextID; any id already on the object
        // is overwritten.
        return createOrStore(stmt, po, sysUserID, true);
    }

    /**
    *@see IPersistenceDelegate#store(PreparedStatement, PersistentObject, long)
    */
    public void store(final PreparedStatement stmt, final UserInstructionPerScreen po, final long sysUserID) throws Exception {
        // The returned id is discarded because store keeps the object's existing id.
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Return the SQL for Select All Statement
     * @return Select All SQL Statement
     */
    private static String getSQLSelectAll() {
        // Only dialogs with DEFINEUSERINSTRUCTIONS = 1 are returned. The column order is what
        // getCollection reads by index, and the aliases A and B are the ones getDBColumnByProperty
        // hands out.
        return
            "select A.USERINSTRUCTIONPERSCREEN_ID, A.DIALOG_ID, A.CUSTOMERUSERINSTRUCTION_ID, A.GENERALUSERINSTRUCTION_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, B.CODE," +
            " B.ENDESCRIPTION, B.NLDESCRIPTION, B.GEDESCRIPTION, B.FRDESCRIPTION, B.DKDESCRIPTION, B.SPDESCRIPTION " +
            "from USERINSTRUCTIONPERSCREEN A, DIALOGS B " +
            "where A.DIALOG_ID = B.DIALOG_ID and B.DEFINEUSERINSTRUCTIONS = 1 ";
    }

    /**
     * Return the SQL for Select One Record Statement
     * @return Select SQL Statement
     */
    private static String getSQLSelectOneRecord() {
        // The column order must match the indexes used in loadInfo.
        return "select USERINSTRUCTIONPERSCREEN_ID, DIALOG_ID, CUSTOMERUSERINSTRUCTION_ID, GENERALUSERINSTRUCTION_ID, SYSTEMUSER_ID, TIMESTAMP " +
               "from USERINSTRUCTIONPERSCREEN " +
               "where USERINSTRUCTIONPERSCREEN_ID = ?";
    }

    /**
     * Return the SQL for Insert Statement
     * @return Insert SQL Statement
     */
    private static String getSQLInsert() {
        // getParams(6) must give one placeholder for each of the six listed columns, since
        // createOrStore binds six values on create.
        return "insert into USERINSTRUCTIONPERSCREEN (USERINSTRUCTIONPERSCREEN_ID, DIALOG_ID, CUSTOMERUSERINSTRUCTION_ID, GENERALUSERINSTRUCTION_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
               "values ( " + getParams(6) + " )";
    }

    /**
     * Return the SQL for Update Statement
     * @return Update SQL Statement
     */
    private static String getSQLUpdate() {
        // The id placeholder is last, which is why createOrStore binds the id after the timestamp
        // when storing.
        return "update USERINSTRUCTIONPERSCREEN set DIALOG_ID = ?, CUSTOMERUSERINSTRUCTION_ID = ?, GENERALUSERINSTRUCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
               " where USERINSTRUCTIONPERSCREEN_ID = ? ";
    }

    /**
     * Return the SQL for Delete Statement
     * @return Delete SQL Statement
     */
    private static String getSQLDelete() {
        return "delete from USERINSTRUCTIONPERSCREEN where USERINSTRUCTIONPERSCREEN_ID = ? ";
    }

    /**
     * Return the SQL for Get Update Information Statement
     * @return Select SQL Statement
     */
    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row while reading the system user and timestamp that createOrStore
        // writes on every create and store.
        return "select SYSTEMUSER_ID, TIMESTAMP from USERINSTRUCTIONPERSCREEN where USERINSTRUCTIONPERSCREEN_ID = ? for update ";
    }

    /**
     *See if this Dialog needs to be shown or not
     */
    protected boolean isDialogInLicence(
        String code) {
        // Gets the dialogs licensed for the plant of the session's current business unit. A null
        // list means no dialog counts as licensed.
        List<Dialogs> licensedDialogs =
            ServerMgr.getInstance().getDialogsPerPlant(
                getSession().getCurrentBusinessUnit().getPlant().getID());
        if (licensedDialogs == null)
            return false;
        // Linear scan with exact, case-sensitive code comparison; the first match ends the search.
        for (Iterator<Dialogs> it = licensedDialogs.iterator(); it.hasNext();) {
            Dialogs dLic = it.next();
            if (dLic.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps SelectionCriteria property names to the aliased columns of getSQLSelectAll (A is
     * USERINSTRUCTIONPERSCREEN, B is DIALOGS). Any other property raises IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("generalUserInstruction"))
            return "A.GENERALUSERINSTRUCTION_ID";
        if (property.equals("customerUserInstruction"))
            return "A.CUSTOMERUSERINSTRUCTION_ID";
        if (property.equals("code"))
            return "B.CODE";
        
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    /**
     * Return SQL statement for Instructions proper for specific screen and customer.
     * Select by Customer and general instructions.
     * Exclude instructions excluded for the workstation's plant department if it is set.
     * 
     * @param customerId
     * @return SQL for user instructions per screen
     */
    private String getSqlForUserInstructions(long customerId){
    	// Two UNION ALL branches return five columns: a source flag (1 for customer, 2 for
    	// general), a customer id, an instruction id, the instruction text and the active-from
    	// date. The text is taken in the first bound language and falls back to the second through
    	// COALESCE. JDBC numbers the placeholders by their position in the text, so the two
    	// language ids in the select list are bound before the dialog code in each branch.
    	String sqlStatement =
    			"SELECT 1 custVsGeneral, "+
    		    "CUI.Customer_Id, "+
    		    "CUI.CUSTOMERUSERINSTRUCTION_ID, "+
    			"COALESCE ( \n"+
    		    "         (select CUID_1.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_1 \n"+
    		    "          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_1.CUSTOMERUSERINSTRUCTION_ID AND CUID_1.LANGUAGE_ID = ?), \n"+
    		    "         (select CUID_2.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_2 \n"+
    		    "          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_2.CUSTOMERUSERINSTRUCTION_ID AND CUID_2.LANGUAGE_ID = ?) \n"+
    		    "       ) , "+
    			"CUI.DATEACTIVE dateactive "+    			
    			" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, CUSTOMERUSERINSTRUCTION CUI"+
    			" where D.CODE = ?"+ 
    			" and D.DIALOG_ID = UIPS.DIALOG_ID"+
    			" and UIPS.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID"+
    			" and UIPS.GENERALUSERINSTRUCTION_ID IS NULL";
    		// This adds one placeholder only when the workstation has a plant department.
    		// getInstructionsPerScreen repeats the same test so that its bindings line up.
    		if (getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null) {
    			sqlStatement += " and not exists " +
    					"(select 1                 "+
    					"from   CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD                 "+
    					"where	 CUIEPD.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID                 "+
    					"and    CUIEPD.PLANTDEPARTMENT_ID = ?)";
    		}
    		// A customerId of 0 or less adds no customer filter, so rows for every customer are
    		// returned.
    		if (customerId > 0) {
    			sqlStatement += " and CUI.CUSTOMER_ID = ?";
    		}
    			// The active window is inclusive at both ends and is checked against the single
    			// date bound twice.
    			sqlStatement +=" and CUI.DATEACTIVE <= ? and CUI.DATEINACTIVE >= ?";
    			
        // General instructions reach customers through GENERALUSERINSTRUCTIONPERCUST, so one
        // general instruction yields one row for each linked customer.
        sqlStatement +=" union all "+
        		" SELECT 2 custVsGeneral, "+ 
        		" GUIPC.CUSTOMER_ID,"+
        		" GUI.GENERALUSERINSTRUCTION_ID , "+
        		"COALESCE( \n"+
        		"         (select GUID_1.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_1 \n"+
        		"          where GUI.GENERALUSERINSTRUCTION_ID = GUID_1.GENERALUSERINSTRUCTION_ID AND GUID_1.LANGUAGE_ID = ?), \n"+
        		        		"         (select GUID_2.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_2\n"+
        		"          where GUI.GENERALUSERINSTRUCTION_ID = GUID_2.GENERALUSERINSTRUCTION_ID AND GUID_2.LANGUAGE_ID = ?) \n"+
        		"       ) , "+
        		"GUI.DATEACTIVE dateactive "+
        		" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, GENERALUSERINSTRUCTIONPERCUST GUIPC, GENERALUSERINSTRUCTION GUI "+
        		" where D.CODE = ?"+ 
        		" and D.DIALOG_ID = UIPS.DIALOG_ID"+
        		" and UIPS.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID"+
        		" and GUIPC.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID"+
        		" and UIPS.CUSTOMERUSERINSTRUCTION_ID IS NULL";
        	if (getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null) {
        		sqlStatement += " and not exists " +
        				"(select 1                 "+
        				"from 	 GENERALUSERINSTRUCTIONEXCLPD GUIEPD                 "+
        				"where  GUIEPD.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID                 "+
        				"and    GUIEPD.PLANTDEPARTMENT_ID = ?)";
        	}
        	if (customerId > 0) {
        		sqlStatement += " and GUIPC.CUSTOMER_ID = ?";
        	}
        		sqlStatement +=" and GUI.DATEACTIVE <= ? and GUI.DATEINACTIVE >= ? ";    	
        
        	
        // Sorting by customer id (column 2) keeps each customer's rows together, which the
        // grouping in getInstructionsPerScreen depends on. Within a customer, rows run from the
        // newest active date, and on equal dates customer rows (1) come before general rows (2).
        sqlStatement +=" order by 2, 5 desc, custVsGeneral  ";
    	return sqlStatement;
    }
    
    public HashMap getInstructionsPerScreen(Customer customer, String dialogName)
        throws
            ServerArchipelException {

        // A null customer becomes -1, so no customer filter is applied and the map may hold
        // entries for many customers.
        return getInstructionsPerScreen(customer == null ? -1 : customer.getID(), dialogName, false);
    }
    
    /**
     * Returns a map from customer id to that customer's compressed instruction texts, or to
     * Boolean true when checkIfExists is set. Example with a department and customer 7: the
     * customer branch binds language, plant language, dialog, department, 7, today, today as
     * parameters 1 to 7, and the general branch repeats this as 8 to 14. Without department and
     * customer, each branch has 5 parameters.
     */
    public HashMap getInstructionsPerScreen(long customerId, String dialogName,  boolean checkIfExists)
    throws
        ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        HashMap hashMap = null;
        Date today = new Date(System.currentTimeMillis());
        try {
        	
            String sqlStatement = getSqlForUserInstructions(customerId);

            
            stmt = con.prepareStatement(sqlStatement);
            
            int index =1;
            
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // The plant's language is the second COALESCE choice, used when no text exists in the
            // session language.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
            stmt.setString(index++, dialogName);
            if (getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null) {
            	stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
            }
            if (customerId > 0) {
            	stmt.setLong(index++, customerId);
            }
            stmt.setDate(index++, today);
            stmt.setDate(index++, today);
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());
            stmt.setString(index++, dialogName);
            if (getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null) {
            	stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
            }
            if (customerId > 0) {
            	stmt.setLong(index++, customerId);
            }
            stmt.setDate(index++, today);
           	stmt.setDate(index++, today);

            rs = stmt.executeQuery();
            al = new ArrayList();
            
            hashMap = new HashMap();
            
            // prevCust = -1 means no row has been grouped yet; a group is only flushed once a real
            // customer has been seen.
            long prevCust = -1, custId = -2;
            
            while (rs.next()) {
            	index = 1;
            	
            	int custVsGeneral = rs.getInt(index++);
            	
            	custId= rs.getLong(index++);
            	// The instruction id in column 3 is skipped without being read.
            	index++;
            	
            	
            	String instr = rs.getString(index++);
            	// Rows with null or blank text are skipped entirely, so they neither start nor
            	// close a customer group.
            	if (instr == null || instr.trim().equals("")) {
            		continue;
            	}
            	// The source flag is prefixed to the text, giving "1…" for customer and "2…" for
            	// general instructions, before it is compressed by ABSUtil.zipString.
            	instr = String.valueOf(custVsGeneral).concat(instr);
            	// A change of customer flushes the finished group and starts a new list. Example:
            	// the rows (1,5,"A"), (2,5,"B") and (1,9,"C") give 5 → [zip "1A", zip "2B"] at the
            	// third row. The final flush after the loop then adds 9 → [zip "1C"].
            	if (prevCust != custId && prevCust != -1) {
            		if(checkIfExists) {
            			// prevCust is only set when an item is added to al, so the list is
            			// non-empty here and the stored value is true.
            			Boolean b = al != null && al.size() > 0;
            			hashMap.put(prevCust, b);
            		}
            		else {
            			hashMap.put(prevCust, al);
            		}
            		
            		prevCust = custId;
	            	al = new ArrayList();
	            	al.add(ABSUtil.zipString(instr));
            	}
            	else {
            		al.add(ABSUtil.zipString(instr));
	            	prevCust = custId;
            	}
            }

            // With no usable rows, an issue dialog is queried again under the code "Issue" with
            // the same customer and flag. "Issue" is not itself an issue dialog name, so this
            // recursion goes at most one level deep.
            if (al == null || al.isEmpty()) {
            	if (isIssueDialog(dialogName)) {
            		return getInstructionsPerScreen(customerId, "Issue", checkIfExists);
            	}
            	else return hashMap;
            }
            // The last customer's group is stored here because the loop only stores a group when
            // the customer changes.
            if(checkIfExists) {
            	hashMap.put(prevCust, true);
            }
            else {
            	hashMap.put(prevCust, al);
            }
            
            return hashMap;
        } catch (SQLException | UnsupportedEncodingException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return hashMap;
    }
   
    
    /**
     * Return if there are user instructions for the given dialog for this customer.
     * Select by Customer and general instructions.
     * Exclude instructions excluded for the workstation's plant department if it is set.
     * 
     * @param customerId
     * @return boolean if there are user instructions for the given dialog for this customer
     */ 
	public boolean hasUserInstructionsDefinedForDialog(long customerId,
			String dialogName) throws ServerArchipelException {
		// Returns true as soon as one matching row exists. Unlike getInstructionsPerScreen, the
		// customer filter is always applied, both branches require DEFINEUSERINSTRUCTIONS = 1 and
		// non-null text, and an issue dialog matches its own code and "Issue" in the same query.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        Date today = new Date(System.currentTimeMillis());
        
        try {
        	/*
        	The plant language may not be set in the user session; in that case the plant is loaded
        	to obtain the language id used as fallback language for this session.
        	*/
        	long plantLanguageId = -1;
        	// If the session's plant has no language, a fresh Plant with the same id is loaded to
        	// obtain it. If there is no business unit or plant, the id stays -1 and the session
        	// language is used for both COALESCE choices.
        	if (getSession().getCurrentBusinessUnit() != null && getSession()
					.getCurrentBusinessUnit().getPlant() != null) {
				if (getSession().getCurrentBusinessUnit().getPlant()
						.getLanguage() == null) {
					Plant plant = new Plant(getSession()
							.getCurrentBusinessUnit().getPlant().getID());
					genericLoadInfo(plant);
					plantLanguageId = plant.getLanguage().getID();
				} else {
					plantLanguageId = getSession().getCurrentBusinessUnit()
							.getPlant().getLanguage().getID();
				}
        	}
        	
            long language1 = getSession().getCurrentLanguage().getID();
            long language2 = plantLanguageId == -1 ? language1 : plantLanguageId;

            boolean issueDialog = isIssueDialog(dialogName);
            long workstationPlantDepartmentId = -1;
            if (getSession().getWorkstation() != null
					&& getSession().getWorkstation().getPlantDepartment() != null) {
            	workstationPlantDepartmentId = getSession().getWorkstation().getPlantDepartment().getID();
            }
            
			// Here the COALESCE sits in the WHERE clause after the date checks, so the language
			// ids are bound last in each branch. This is the reverse of the order used by
			// getSqlForUserInstructions.
			String sqlStatement = "SELECT CUI.Customer_Id \n  FROM DIALOGS                  D, \n"
					+ "       USERINSTRUCTIONPERSCREEN UIPS, \n"
					+ "       CUSTOMERUSERINSTRUCTION  CUI \n"
					+ " where "
					+ (issueDialog ? "D.CODE in (?, ?) \n":"D.CODE = ? \n")
					+ "   and D.DIALOG_ID = UIPS.DIALOG_ID \n"
					+ "   AND UIPS.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID \n"
					+ "   and D.DEFINEUSERINSTRUCTIONS = 1 \n "
					+ "   and UIPS.Generaluserinstruction_Id is null \n";
			if (workstationPlantDepartmentId != -1) {
				sqlStatement = sqlStatement + "   and not exists (select 1\n"
						+ "                   from   CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD\n"
						+ "                   where	 CUIEPD.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID\n"
						+ "                   and    CUIEPD.PLANTDEPARTMENT_ID = ?)\n";
			}

			sqlStatement = sqlStatement
					+ "   and CUI.CUSTOMER_ID = ? \n"
					+ "   AND CUI.DATEACTIVE <= ? and CUI.DATEINACTIVE >= ? \n"
					+ "   and COALESCE ( \n"
					+ "         (select CUID_1.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_1 \n"
					+ "          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_1.CUSTOMERUSERINSTRUCTION_ID AND CUID_1.LANGUAGE_ID = ?), \n"
					+ "         (select CUID_2.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_2 \n"
					+ "          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_2.CUSTOMERUSERINSTRUCTION_ID AND CUID_2.LANGUAGE_ID = ?) \n"
					+ "       ) is not null \n"
					+ "UNION ALL \n"
					+ "SELECT GUIPC.CUSTOMER_ID \n"
					+ "  FROM DIALOGS                     D, \n"
					+ "       USERINSTRUCTIONPERSCREEN      UIPS, \n"
					+ "       GENERALUSERINSTRUCTIONPERCUST GUIPC, \n"
					+ "       GENERALUSERINSTRUCTION        GUI \n"
					+ " where "
					+ (issueDialog ? "D.CODE in (?, ?) \n":"D.CODE = ? \n")
					+ "   and D.DIALOG_ID = UIPS.DIALOG_ID \n"
					+ "   AND UIPS.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID \n"
					+ "   and D.DEFINEUSERINSTRUCTIONS = 1 \n "
					+ "   and UIPS.Customeruserinstruction_Id is null \n"
					+ "   AND GUIPC.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID \n";
			if (workstationPlantDepartmentId != -1) {
				sqlStatement = sqlStatement + "   and not exists (select 1\n"
						+ "                   from   GENERALUSERINSTRUCTIONEXCLPD GUIEPD\n"
						+ "                   where  GUIEPD.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID\n"
						+ "                   and    GUIEPD.PLANTDEPARTMENT_ID = ?)\n";
			}

			sqlStatement = sqlStatement
					+ "   and GUIPC.CUSTOMER_ID = ? \n"
					+ "   AND GUI.DATEACTIVE <= ? and GUI.DATEINACTIVE >= ? \n"
					+ "   and COALESCE( \n"
					+ "         (select GUID_1.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_1 \n"
					+ "          where GUI.GENERALUSERINSTRUCTION_ID = GUID_1.GENERALUSERINSTRUCTION_ID AND GUID_1.LANGUAGE_ID = ?), \n"
					+ "         (select GUID_2.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_2 \n"
					+ "          where GUI.GENERALUSERINSTRUCTION_ID = GUID_2.GENERALUSERINSTRUCTION_ID AND GUID_2.LANGUAGE_ID = ?) \n"
					+ "       ) is not null ";

            stmt = con.prepareStatement(sqlStatement);
            int index =1;
            // Binding order per branch is dialog, optional "Issue", optional department, customer,
            // today twice, then the two languages. Example for an issue dialog with a department:
            // parameters 1 to 8 are dialog, "Issue", department, customer, today, today, language1
            // and language2, and 9 to 16 repeat them.
            stmt.setString(index++, dialogName);
            if (issueDialog) {
            	stmt.setString(index++, "Issue");
            }
            if (workstationPlantDepartmentId != -1) {
            	stmt.setLong(index++, workstationPlantDepartmentId);
            }
            stmt.setLong(index++, customerId);
            stmt.setDate(index++, today);
           	stmt.setDate(index++, today);
            stmt.setLong(index++, language1);
            stmt.setLong(index++, language2);
            stmt.setString(index++, dialogName);
            if (issueDialog) {
            	stmt.setString(index++, "Issue");
            }
            if (workstationPlantDepartmentId != -1) {
            	stmt.setLong(index++, workstationPlantDepartmentId);
            }
            stmt.setLong(index++, customerId);
            stmt.setDate(index++, today);
           	stmt.setDate(index++, today);
            stmt.setLong(index++, language1);
            stmt.setLong(index++, language2);
            
            rs = stmt.executeQuery();
            // Both branches select a customer id that is joined to a bound non-null value, so any
            // returned row makes the result true. Errors are handled and leave it false.
            if (rs.next()) {
            	rs.getLong(1);
            	result = !rs.wasNull();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return result;
	}
	
	
	/**
     * Return if there is user instruction that is automatic display
     * Select by Customer and general instructions. 
     * 
     * @param customer
     * @return boolean if there is automatic user instruction
     */

	public boolean isAutomaticDisplay(Customer customer, String dialogName)
			throws ServerArchipelException {
		// Returns true when any active customer or general instruction for the dialog and customer
		// has an automatic-message end date from today up to ABSUtil.getABSMaxDate().
		// customer.getID() is read inside the try, so a null customer ends up in
		// ExceptionHandlerServer.handle and the result stays false.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = new Date(System.currentTimeMillis());
        boolean isAutomUserInfo = false;
        long workstationPlantDepartmentId = -1;
        if (getSession().getWorkstation() != null
				&& getSession().getWorkstation().getPlantDepartment() != null) {
        	workstationPlantDepartmentId = getSession().getWorkstation().getPlantDepartment().getID();
        }
        try {
            // isIssueDialog is evaluated separately when the SQL is built and when it is bound.
            // Each call gets the same dialogName, so the IN (?, ?) placeholders and the extra
            // "Issue" bindings stay in step.
            String sqlStatement = 
            		" select CUI.CUSTOMERUSERINSTRUCTION_ID "+ 
            		" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, CUSTOMERUSERINSTRUCTION CUI " +
            		" where " +
            		(isIssueDialog(dialogName) ? "D.CODE in (?, ?) ":"D.CODE = ? ") +
            		" and D.DIALOG_ID = UIPS.DIALOG_ID " +
            		" and D.DEFINEUSERINSTRUCTIONS = 1 " +
            		" and UIPS.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID ";
            		if (workstationPlantDepartmentId != -1) {
            			sqlStatement += " and not exists " +
            					"(select 1                 " +
            					"from CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD                 " +
            					"where	CUIEPD.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID                 "+
            					"and CUIEPD.PLANTDEPARTMENT_ID = ?)";
            		}
            				sqlStatement +=
            		" and CUI.CUSTOMER_ID = ?" +
            		" and CUI.DATEACTIVE <= ? and CUI.DATEINACTIVE >= ? " +
            		" and CUI.ENDDATEAUTOMSG >= ? and CUI.ENDDATEAUTOMSG <= ? "+
            
            		" union all " +
            		" select GUI.GENERALUSERINSTRUCTION_ID " +
            		" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, GENERALUSERINSTRUCTIONPERCUST GUIPC, GENERALUSERINSTRUCTION GUI " +
            		" where " +
            		 (isIssueDialog(dialogName) ? "D.CODE in (?, ?) ":"D.CODE = ? ") +
            		" and D.DIALOG_ID = UIPS.DIALOG_ID " +
            		" and D.DEFINEUSERINSTRUCTIONS = 1 " +
            		" and UIPS.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID " +
            		" and GUIPC.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID ";
            		if (workstationPlantDepartmentId != -1) {
            			sqlStatement += " and not exists " +
            				"(select 1                 " +
            				"from GENERALUSERINSTRUCTIONEXCLPD GUIEPD                 " +
            				"where	GUIEPD.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID                 " +
            				"and GUIEPD.PLANTDEPARTMENT_ID = ?)";
            		}
            		sqlStatement += " and GUIPC.CUSTOMER_ID = ?" +
            		" and GUI.DATEACTIVE <= ? and GUI.DATEINACTIVE >= ? " +
            		" and GUI.ENDDATEAUTOMSG >= ? and GUI.ENDDATEAUTOMSG <= ? ";
        		
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Per branch: dialog, optional "Issue", optional department, customer, today three
            // times, then the maximum date. Example for a non-issue dialog without a department: 1
            // dialog, 2 customer, 3 to 5 today, 6 maximum date, and 7 to 12 repeat.
            stmt.setString(index++, dialogName);
            if (isIssueDialog(dialogName)) {
            	stmt.setString(index++, "Issue");
            }
            if (workstationPlantDepartmentId != -1) {
            	stmt.setLong(index++, workstationPlantDepartmentId);
            }
            stmt.setLong(index++, customer.getID());
            stmt.setDate(index++, today);
           	stmt.setDate(index++, today);
           	stmt.setDate(index++, today);
           	stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setString(index++, dialogName);
            if (isIssueDialog(dialogName)) {
            	stmt.setString(index++, "Issue");
            }
            if (workstationPlantDepartmentId != -1) {
            	stmt.setLong(index++, workstationPlantDepartmentId);
            }
            stmt.setLong(index++, customer.getID());
            stmt.setDate(index++, today);
            stmt.setDate(index++, today);
            stmt.setDate(index++, today);
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
             
            rs = stmt.executeQuery();
            if (rs.next()) {
            	
            	isAutomUserInfo = true;
            }
            
            
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return isAutomUserInfo;
	}
	
	/**
	 * Exact, case-sensitive match against six issue dialog names. Callers use it to add "Issue" as
	 * a second dialog code or as a fallback; "Issue" itself returns false.
	 */
	private boolean isIssueDialog(String dialogName){
		if (dialogName.equals("IssueGarmentsDirect") ||
				dialogName.equals("IssueGarmentsWODirect") ||
				dialogName.equals("IssuePoolGarmentsDirect") ||
				dialogName.equals("IssueGarmentsFromStock") ||
				dialogName.equals("IssueGarmentsWOFromStock") ||
				dialogName.equals("IssuePoolGarmentsFromStock")) {
			return true;
		}
		return false;
	}
}
