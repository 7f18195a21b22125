/*
 * Maps the WEBUSERDIALOG table, which links web users to web menu dialogs, onto WebUserDialog
 * objects and a set of menu and license queries. Basic create, store, load, delete and lock go
 * through the inherited PersistenceDelegate machinery: the constructor registers this table's SQL
 * strings, and createOrStore and loadInfo bind parameters in the column order those strings fix.
 * The other methods run their own SQL on the connection from Transaction and build WebUserDialog
 * objects, DTOs, or WebMenuGroup trees whose dialogs are grouped by menu group. Several of them
 * check dialog codes against the per-plant licensed dialogs from ServerMgr. A per-user delete is
 * followed by a possible reset of the web user's pay invoices right. Each method closes its own
 * statements and result sets and passes caught exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dto.customer.DTOWebUserDialog;
import obvatia.dto.customer.DTOWebUserPerDialog;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistency delegate object for class WebUserDialog
 * @see WebUserDialog
 */

@Repository
final public class PDWebUserDialog extends PersistenceDelegate<WebUserDialog> implements IPDWebUserDialog {
    private IPDWEBUser pdWebUser;

    /**
     * Fills the inherited statement fields with this table's SQL. The parameter order in these
     * strings must match the binding order in createOrStore and loadInfo.
     */
    public PDWebUserDialog() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

	/** Returns the Collection of WebUserDialog based on selection criteria. Returns Collection of WebUserDialog if found, else
	 * a empty Collection */
    @Override
     public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the current Transaction, so only the statement and result set
        // are closed in finally, never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            // Return DTOs instead of persistent objects when requested
            boolean onlyDTO = false;
            // The onlyDTO flag is not a table column: it is read as a Boolean and removed from the
            // criteria before getSQLWhere runs, so it does not become a SQL condition. The
            // caller's SelectionCriteria object is changed by this removal.
            if(sc != null){
            	SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyDTO");
            	if(co != null){
            		onlyDTO = (Boolean)co.value;
                	sc.removeCondition(co);
            	}
            }
        	
            // The base select ends in "where 0=0", so any generated filter can always be appended
            // with a leading AND.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // With no filter the query is the full join, ordered by menu group sequence and
                // then by dialog sequence within each group.
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            sqlStatement = sqlStatement.concat(" order by wmg.sequencenumber, wmd.sequencenumber");
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a filter was appended; the base select has no
            // placeholders of its own.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only the driver's row hint, used here as the starting capacity;
            // the list still grows past it.
            al = new ArrayList(rs.getFetchSize());
            // Fill the collection
            while (rs.next()) {
                // load Primary Key
                long id = rs.getLong(1);
                // Column 1 (the id) has already been read directly, so the index is moved to 2
                // before reading the other columns in select order.
                int index=1;
                index++;
                WebUserDialog webuserdialog = new WebUserDialog(id);
                // load remaining fields
                long webUserIDValue = rs.getLong(index++);
                if (rs.wasNull()) {
                    webuserdialog.setWebUser((WEBUser) null);
                } else {
                    webuserdialog.setWebUser(new WEBUser(webUserIDValue));
                }
                // Load important info for web user
                genericLoadInfo(webuserdialog.getWebUser());
                // Column 3 is WEBMENUDIALOG_ID. The dialog is loaded next, and then its menu
                // group, so the group is available to DTOs and callers.
                long webMenuDialogIDValue = rs.getLong(index++);
                if (rs.wasNull()) {
                    webuserdialog.setWebMenuDialog(null);
                } else {
                    webuserdialog.setWebMenuDialog(new WebMenuDialog(webMenuDialogIDValue));
                }
                genericLoadInfo(webuserdialog.getWebMenuDialog());
                //load WebMenuGroup
                genericLoadInfo(webuserdialog.getWebMenuDialog().getWebMenuGroup());
                
                // Columns 4 to 6 are REPORTLAYOUTPARAMETER, SYSTEMUSER_ID and TIMESTAMP. The two
                // sequence number columns that follow are selected only for the ORDER BY and are
                // not read.
                webuserdialog.setReportLayoutParameter(rs.getString(index++));
                webuserdialog.setSystemUserID(rs.getLong(index++));
                webuserdialog.setTimestamp(rs.getTimestamp(index++));
                // In DTO mode each fully loaded WebUserDialog is converted, so the list holds only
                // DTOWebUserDialog objects; otherwise it holds only WebUserDialog objects.
                if(onlyDTO){
                	al.add(DTOWebUserDialog.createDTOWebUserDialog(webuserdialog));
                }else{
                	// add to the collection
                	al.add(webuserdialog);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // When ExceptionHandlerServer.handle returns instead of throwing, the result may be null,
        // if the failure came before the list was created, or a partial list.
        return al;
    }
    
    /**
     * Returns one DTOWebUserDialog per dialog assigned to the web user, with menu group and dialog
     * texts already resolved for the user's language and the plant's language. The web user is
     * loaded first because both language ids come from it and its plant.
     */
    @Override
    public ArrayList getAllWebDialogs(long webUserID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Load WebUser (needed for language)
        WEBUser webUser = new WEBUser(webUserID);
        genericLoad(webUser);
        try {
            String sqlStatement = "select wud.WEBUSERDIALOG_ID,\n" +
            					  "       (select wmgd.description\n"+
                                  "          from webmenugroup_desc wmgd\n"+
                                  "         where wmgd.webmenugroup_id = wmg.webmenugroup_id\n"+
                                  "           and wmgd.language_id = ?),\n"+
                                  "       (select wmgd.description\n"+
                                  "          from webmenugroup_desc wmgd\n"+
                                  "         where wmgd.webmenugroup_id = wmg.webmenugroup_id\n"+
                                  "           and wmgd.language_id = ?),\n"+
                                  "       wmg.factorydescription,\n"+
            					  "       (select wmdd.description\n"+
            					  "          from webmenudialog_desc wmdd\n"+
            					  "         where wmdd.webmenudialog_id = wmd.webmenudialog_id\n"+
            					  "           and wmdd.language_id = ?),\n"+
            					  "       d.code,\n"+
            					  "       d.endescription,\n"+
            					  "       wmd.active,\n"+
            					  "       wud.WEBMENUDIALOG_ID,\n"+
                                  "       wud.SYSTEMUSER_ID,\n"+
                                  "       wud.TIMESTAMP\n"+
                                  "  from WEBUSERDIALOG wud\n" +
            					  "  join(webmenudialog wmd\n" +
            					  "  join webmenugroup wmg\n"+
                                  "    on wmd.webmenugroup_id = wmg.webmenugroup_id) on wud.webmenudialog_id = wmd.webmenudialog_id\n"+
            					  "  join dialogs d on wmd.dialog_id = d.dialog_id  \n"+
            					  "  join(webuser wu\n" +
            					  "  join plant p\n"+
            					  "    on wu.plant_id = p.plant_id) on wud.webuser_id = wu.webuser_id\n"+
            					  " where wu.webuser_id = ?\n"+
            					  " order by wmg.sequencenumber, wmd.sequencenumber";
            stmt = con.prepareStatement(sqlStatement);
            // Bind web user and plant languages
            stmt.setLong(1, webUser.getLanguage().getID());
            stmt.setLong(2, webUser.getPlant().getLanguage().getID());
            stmt.setLong(3, webUser.getLanguage().getID());
            stmt.setLong(4, webUserID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // Fill the collection
            while (rs.next()) {
                // load fields
                int index = 1;
                // Columns, in order: 1 WEBUSERDIALOG_ID, 2 group text in the user's language, 3
                // group text in the plant's language, 4 group factory description, 5 dialog text,
                // 6 dialog code, 7 dialog English description, 8 active flag, 9 WEBMENUDIALOG_ID,
                // 10 SYSTEMUSER_ID, 11 TIMESTAMP.
                DTOWebUserDialog dtoWebUserDialog = new DTOWebUserDialog(rs.getLong(index++));

                String desc1 = rs.getString(index++);
                // The correlated subselects give NULL when no translation row exists, and in that
                // case the DTO field is left unset.
                if(!rs.wasNull()) dtoWebUserDialog.setMenuGroup(desc1);
                String desc2 = rs.getString(index++);
                if(!rs.wasNull()) dtoWebUserDialog.setMenuGroup2(desc2);
                String webMenuGroupFactDesc = rs.getString(index++);
                if(!rs.wasNull()) dtoWebUserDialog.setFactoryDescription(webMenuGroupFactDesc);

                String wmdDesc = rs.getString(index++);
                // Unlike the group texts, the dialog text is set even when it is NULL.
                dtoWebUserDialog.setDialog(wmdDesc);
                
                dtoWebUserDialog.setDialogCode(rs.getString(index++));
                dtoWebUserDialog.setDialogFactoryDescription(rs.getString(index++));                
                // Only the value "Y" means active; any other non-null value gives false.
                dtoWebUserDialog.setActive(rs.getString(index++).equals("Y") ? true : false);
                
                dtoWebUserDialog.setWebMenuDialogID(rs.getLong(index++));
                
                // Add web user and plant languages
                dtoWebUserDialog.setWebUserLanguage(webUser.getLanguage());
                dtoWebUserDialog.setWebUserPlantLanguage(webUser.getPlant().getLanguage());

                dtoWebUserDialog.setSystemUserID(rs.getLong(index++));                
                dtoWebUserDialog.setTimestamp(rs.getTimestamp(index++));               
                // add to the collection  
                al.add(dtoWebUserDialog);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Reads one row through the LOAD statement, which has the single placeholder WEBUSERDIALOG_ID.
     * Related objects are attached as id-only instances, and loadDetails fills in the menu dialog
     * and its group afterwards.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WebUserDialog po) throws Exception {
        // declare index
        int index = 1;
        // reference object
        WebUserDialog webuserdialog = po;
        // bind parameters
        stmt.setLong(1, webuserdialog.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // Index 2 skips the id column, because the object already carries that id.
            if (rs.next()) {
                // load fields
                index = 2;
                long webUserIDValue = rs.getLong(index++);
                if (rs.wasNull()) {
                    webuserdialog.setWebUser((WEBUser) null);
                } else {
                    webuserdialog.setWebUser(new WEBUser(webUserIDValue));
                }
                long webMenuDialogIDValue = rs.getLong(index++);
                if (rs.wasNull()) {
                    webuserdialog.setWebMenuDialog(null);
                } else {
                    webuserdialog.setWebMenuDialog(new WebMenuDialog(webMenuDialogIDValue));
                }
                webuserdialog.setReportLayoutParameter(rs.getString(index++));
                webuserdialog.setSystemUserID(rs.getLong(index++));
                webuserdialog.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row is signalled as a SQLException carrying the NO_DATA_FOUND code,
                // the same code that createOrStore uses when an update touches no row.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Expects the menu dialog to be set, for example by loadInfo, because its menu group can only
     * be reached through the loaded dialog.
     */
    @Override
    public void loadDetails(WebUserDialog po) throws ServerArchipelException {
    	// Load properties WebMenuDialog and its WebMenuGroup
        WebUserDialog webuserdialog = po;
        
        // Load WebMenuDialog
        genericLoadInfo(webuserdialog.getWebMenuDialog());
        
        // Load WebMenuGroup
        genericLoadInfo(webuserdialog.getWebMenuDialog().getWebMenuGroup());
    }

    /** Update the LayoutParameters for a webuserdialog identified by webuser_id + webmenudialog_id. */
    @Override
    public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        /* get connection */
        java.sql.Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // The row is found by the pair (web user, menu dialog) instead of WEBUSERDIALOG_ID, so
            // a caller needs only those two ids. Only the layout parameter changes; SYSTEMUSER_ID
            // and TIMESTAMP are not updated. If no row matches, nothing is updated and no error is
            // raised.
            String sqlStatement = "update webuserdialog "
                    + " set reportlayoutparameter = ? "
                    + "where webuser_id = ? and webmenudialog_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, wud.getReportLayoutParameter());
            stmt.setLong(2, wud.getWebUser().getID());
            stmt.setLong(3, wud.getWebMenuDialog().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }    
    
    /** Add the web menu dialog to the web users that do not have it yet. Unless allWebUsers is set, only web users
     *  that already have another dialog of the same web menu group get it. */
    @Override
    public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers) throws ServerArchipelException {
        /* get connection */
        java.sql.Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Selects every web user that does not yet have this menu dialog, so users who already
            // have it never receive a duplicate row.
            String sqlStatement = "select wu.webuser_id\n"
                    + "  from webuser wu\n" 
                    + "   where not exists (select 1\n"
                    + "                     from webuserdialog wud\n" 
                    + "                    where wud.webuser_id = wu.webuser_id\n"
                    + "                      and wud.webmenudialog_id = ?)";
            // The extra EXISTS condition keeps only users who already hold some other dialog of
            // the same menu group. For example, with group 5, dialog 12 and allWebUsers false, a
            // user who has dialog 11 of group 5 but not dialog 12 is selected, while a user with
            // no group 5 dialog is not.
            if(!allWebUsers) {
                sqlStatement += " and exists (select 1\n"
                    + "                 from webuserdialog wud, webmenudialog wmd\n"
                    + "                where wmd.webmenudialog_id = wud.webmenudialog_id\n"
                    + "                  and wud.webuser_id = wu.webuser_id\n"
                    + "                  and wmd.webmenudialog_id != ?\n"
                    + "                  and wmd.webmenugroup_id = ?)\n";
            }
            stmt = con.prepareStatement(sqlStatement);
            // Placeholder 1 is always the new dialog. Placeholders 2 and 3 exist only in the
            // narrowed query, so they are bound only when allWebUsers is false.
            stmt.setLong(1, webMenuDialogID);
            if(!allWebUsers) {
                stmt.setLong(2, webMenuDialogID);
                stmt.setLong(3, webMenuGroupID);
            }
            rs = stmt.executeQuery();
            
            /* Create a web user dialog for each web user found */
            while (rs.next()) {
                /* Insert data */
                create(new WebUserDialog(rs.getLong(1), webMenuDialogID));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            /* Close result set and statement */
            DbUtils.close(rs, stmt);
        }
    }    

    /**
     * Shared binder for the insert and update statements. Create order: 1 id, 2 web user, 3 menu
     * dialog, 4 layout, 5 system user, 6 timestamp. Update order: 1 web user, 2 menu dialog, 3
     * layout, 4 system user, 5 timestamp, 6 id in the WHERE clause. Returns the new id on create
     * and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        // declare index
        int index = 1;
        // reference object
        WebUserDialog webuserdialog = (WebUserDialog) po;
        // bind variables
        if (createOperation) {
            // get next id
            try {
                // Any failure while getting the next id is replaced by a SQLException with the
                // localized message, so the original cause is not passed on.
                id = getTableNextID(Transaction.getConnection(), "WEBUSERDIALOG");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            webuserdialog.setID(id);
            stmt.setLong(1, webuserdialog.getID());
            // After the id is bound at position 1, the remaining columns start at position 2; on
            // update they start at 1.
            index++;
        }
        // bind remaining fields
        if (webuserdialog.getWebUser() == null) {
            // Missing references are written as NULL with an explicit SQL type, because setLong
            // cannot express NULL.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, webuserdialog.getWebUser().getID());
        }
        index++;
        if (webuserdialog.getWebMenuDialog() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, webuserdialog.getWebMenuDialog().getID());
        }
        index++;
        stmt.setString(index++, webuserdialog.getReportLayoutParameter());
        stmt.setLong(index++, sysUserID);
        // The audit timestamp is always the server's current time, whatever value the object
        // carries.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // bind where parameters
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // check data found
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }
    
    /** Get all web menu dialogs, only returns those whose dialog is licensed for the plant of the WebUser */
    @Override
    public ArrayList getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException {
        // Lists every menu dialog in the system as WebMenuDialog objects with their group and
        // descriptions attached, keeping only dialogs whose code appears in the plant's licensed
        // dialogs. The web user is not used as a filter here; it only supplies the languages and
        // the plant.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select wmd.webmenudialog_id,\n" +
            					  "       wmg.webmenugroup_id,\n" + 
            					  "       wmg.remark, \n" +
            					  "       (select wmgd.description\n"+
                                  "          from webmenugroup_desc wmgd\n"+
                                  "         where wmgd.webmenugroup_id = wmg.webmenugroup_id\n"+
                                  "           and wmgd.language_id = ?),\n"+
                                  "       (select wmgd.description\n"+
                                  "          from webmenugroup_desc wmgd\n"+
                                  "         where wmgd.webmenugroup_id = wmg.webmenugroup_id\n"+
                                  "           and wmgd.language_id = ?),\n"+
                                  "       wmg.factorydescription,\n"+
            					  "       (select wmdd.description\n"+
            					  "          from webmenudialog_desc wmdd\n"+
            					  "         where wmdd.webmenudialog_id = wmd.webmenudialog_id\n"+
            					  "           and wmdd.language_id = ?),\n"+
            					  "       d.endescription,\n"+
            					  "       d.code\n"+
            					  "  from webmenudialog wmd\n" +
            					  "  join webmenugroup wmg on wmd.webmenugroup_id = wmg.webmenugroup_id\n"+
					              "  join dialogs d on wmd.dialog_id = d.dialog_id\n" +          					  
                                  " order by wmg.sequencenumber, wmd.sequencenumber";
            // The licensed list is fetched by plant id before the plant is loaded. The load is
            // needed because the plant's language id is bound to placeholder 2 below.
            List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(webUser.getPlant().getID());
            genericLoad(webUser.getPlant());
            boolean bIsLicensed = false;
    		
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUser.getLanguage().getID());  			
            stmt.setLong(2, webUser.getPlant().getLanguage().getID());
            stmt.setLong(3, webUser.getLanguage().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            WebMenuDialog webmenudialog = null;
            Iterator it;
            Dialogs dLic = null;
            
            // Fill the collection
            while (rs.next()) {
                // load fields
                int index = 1;
                bIsLicensed = false;
                // Columns, in order: 1 menu dialog id, 2 group id, 3 group remark, 4 group text in
                // the user's language, 5 group text in the plant's language, 6 group factory
                // description, 7 dialog text, 8 dialog English description, 9 dialog code.
                webmenudialog = new WebMenuDialog(rs.getLong(index++));
                webmenudialog.setWebMenuGroup(new WebMenuGroup(rs.getLong(index++) ) );
                webmenudialog.getWebMenuGroup().setRemark(rs.getString(index++));
                
                String desc1 = rs.getString(index++);
                if(!rs.wasNull()) {
                	// Each translation that exists is added as a separate DescriptionObject tagged
                	// with its language, so a group can carry up to two descriptions.
                	webmenudialog.getWebMenuGroup().addDescription(new DescriptionObject('X', webUser.getLanguage(), desc1));
                }
                String desc2 = rs.getString(index++);
                if(!rs.wasNull()) {
                	webmenudialog.getWebMenuGroup().addDescription(new DescriptionObject('X', webUser.getPlant().getLanguage(), desc2));                	
                }
                String webMenuGroupFactDesc = rs.getString(index++);
                if(!rs.wasNull()) {
                	webmenudialog.getWebMenuGroup().setFactoryDescription(webMenuGroupFactDesc);
                }
                String desc3 = rs.getString(index++);
                if(!rs.wasNull()) {
                	webmenudialog.addDescription(new DescriptionObject('X', webUser.getLanguage(), desc3));                	
                }
                // A new, id-less Dialogs object holds just the description and code, which is all
                // the license check below needs.
                webmenudialog.setDialog(new Dialogs());
                webmenudialog.getDialog().setDescription(rs.getString(index++));
                webmenudialog.getDialog().setCode(rs.getString(index++));

                // Check if the current dialog is a licensed dialogs for the plant
                it = licensedDialogs.iterator();
                while (it.hasNext()){
                	dLic = (Dialogs)it.next();
                	if(dLic.getCode().equals(webmenudialog.getDialog().getCode())){
                		bIsLicensed = true;
                		break;
                	}
                }
                if(bIsLicensed == true){
                    // add to the collection
					al.add(webmenudialog);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Returns the DTO objects of the web users that have the given WebMenuDialog, optionally only the active web users */
    @Override
    public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive) throws ServerArchipelException {
        // Lists the web users holding a given menu dialog, one DTO per assignment row. The SQL
        // relies on Oracle's ROWNUM to pick one customer name.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOWebUserPerDialog> al = null;
        DTOWebUserPerDialog dtoWebUserDlg = null;

        try {
            // Per user, the subselects return the number of linked customers and one customer
            // name, taken from whichever row ROWNUM = 1 yields. The system user joined in is the
            // one recorded on the web user, and the timestamp is the web user's timestamp.
            String sqlStatement = "SELECT wu.loginname,\n"
            		+ "       wu.active,\n"
            		+ "       (SELECT COUNT(c.customer_id)\n"
            		+ "          FROM WEBUSERCUSTOMER WC, CUSTOMER C\n"
            		+ "         WHERE WC.WEBUSER_ID = wud.webuser_id\n"
            		+ "           AND WC.CUSTOMER_ID = C.CUSTOMER_ID) AS nrCustomers,\n"
            		+ "       (SELECT C.NAME\n"
            		+ "          FROM WEBUSERCUSTOMER WC, CUSTOMER C\n"
            		+ "         WHERE WC.WEBUSER_ID = wud.webuser_id\n"
            		+ "           AND WC.CUSTOMER_ID = C.CUSTOMER_ID\n"
            		+ "           AND ROWNUM = 1) AS CustName,\n"
            		+ "       su.username,\n"
            		+ "       wu.timestamp\n"
            		+ "  FROM webuserdialog wud, webuser wu, systemuser su\n"
            		+ " WHERE wud.webmenudialog_id = ?\n"
            		+ "   AND wud.webuser_id = wu.webuser_id\n"
            		+ "   and wu.systemuser_id = su.systemuser_id";
            // Consider only the active web users
            if(onlyActive == true) sqlStatement += " AND wu.active = 'Y'";
            // Query
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webMenuDialogID);
            rs = stmt.executeQuery();
            al = new ArrayList<DTOWebUserPerDialog>(rs.getFetchSize());

            // Fill the collection
            while (rs.next()) {
                dtoWebUserDlg = new DTOWebUserPerDialog();
                dtoWebUserDlg.setWebUserLoginName(rs.getString(1));
                // Active is true only for "Y".
                dtoWebUserDlg.setActive(rs.getString(2).equals("Y"));
                int nrOfCustomers = rs.getInt(3);
                // With one customer its name is shown; with several a fixed marker string is
                // stored instead; with zero the customer name stays unset.
                if(nrOfCustomers == 1) dtoWebUserDlg.setCustomerName(rs.getString(4));
                else if(nrOfCustomers > 1) dtoWebUserDlg.setCustomerName("ABSMultipleCustomers");
                dtoWebUserDlg.setSysUserName(rs.getString(5));
                dtoWebUserDlg.setTimestamp(rs.getTimestamp(6));
                
                al.add(dtoWebUserDlg);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }    
    
    /** Returns all the existing dialogs of dialog types 3 and 4 as list of WebMenuGroups */
    @Override
    public List<WebMenuGroup> getAllWebDialogsForDevelopemnt() throws ServerArchipelException {
        // Builds a synthetic menu of all dialogs of types 3 and 4, without reading the menu
        // tables. Dialogs are put into groups of at most ten, and a new group starts at every
        // change of dialog type.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // If ExceptionHandlerServer.handle returns after a failure that happens before the list is
        // created again below, this empty list is what gets returned.
        List<WebMenuGroup> al = new ArrayList<WebMenuGroup>();
        try {
            WebMenuGroup wmg = null, currentWebMenuGroup = null;
            /*
             * Groups:
             * One group can have
             * A max of 10 dialogs
             * -> # of groups depend on total dialogs
             * 
             * Groups are created based on dialog type
             * */
            int groupCounter = 1;
            int maxElementsPerGroup = 10;
            int prevDialogType = -1;
            // The menu dialog ids come from a running counter that starts at 1 and runs across all
            // groups, so they are unique within one result and are not database keys.
            long webMenuDialogCounter = 1;
            int itemsPerGroup = 0;
            
            // Ordering by type first keeps all type 3 rows ahead of type 4 rows, which the
            // grouping logic below depends on, since it tracks only the previous type.
            String sqlStatement = "SELECT d.dialog_id, d.code, d.endescription, d.dialogtype \nFROM dialogs d \nWHERE d.dialogtype IN (?, ?) \nORDER BY d.dialogtype, d.code \n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 3);
            stmt.setInt(2, 4);
            rs = stmt.executeQuery();
            al = new ArrayList<WebMenuGroup>(rs.getFetchSize());

            // Fill the list
            while (rs.next()) {
                int idx = 1;
                Dialogs dialog = new Dialogs(rs.getLong(idx++));
                dialog.setCode(rs.getString(idx++));
                dialog.setDescription(rs.getString(idx++));
                dialog.setDialogType(rs.getInt(idx++));
            
                WebMenuDialog webMenuDialog = new WebMenuDialog(webMenuDialogCounter++);
                webMenuDialog.setBiAnalysis(null);
                webMenuDialog.setBiFilter(0);
                webMenuDialog.setBiWebPortalContent(0);
                webMenuDialog.setShowForResidentialCustOnly(false);
                webMenuDialog.setShowForGarmentCustOnly(false);
                webMenuDialog.setDialog(dialog);
                
                // A new group starts on the first row, when the current group already holds ten
                // dialogs, or when the type changes. For example, 23 type 3 dialogs followed by 4
                // type 4 dialogs give AllWebDialogs-1 (10), AllWebDialogs-2 (10), AllWebDialogs-3
                // (3) and AllWebReports-1 (4).
                if(currentWebMenuGroup == null || itemsPerGroup == maxElementsPerGroup || prevDialogType != dialog.getDialogType()){
                	// New group
                	if(prevDialogType == dialog.getDialogType()){
                		groupCounter++;
                	}else{
                		// reset group counter
                		groupCounter = 1;
                		prevDialogType = dialog.getDialogType();
                	}
                	
                	itemsPerGroup = 1;
                	// Create a new WebMenuGroup
               		wmg = new WebMenuGroup();
                	// Type 3 is labelled as dialogs and every other type, here only 4, as reports.
                	// The same label serves as both the factory description and the single
                	// description.
                	wmg.setFactoryDescription((dialog.getDialogType() == 3 ? "AllWebDialogs-" : "AllWebReports-") + groupCounter);
                	wmg.addDescription(new DescriptionObject('X', null, (dialog.getDialogType() == 3 ? "AllWebDialogs-" : "AllWebReports-") + groupCounter));
                	wmg.setAllMenuDialogs(new ArrayList<WebMenuDialog>());
                	wmg.getAllMenuDialogs().add(webMenuDialog);
                	// current web menu group to check in the next iteration
                	currentWebMenuGroup = wmg;             	
                	al.add(wmg);
                }else{
                	// Item counter
                	itemsPerGroup += 1;
                	// Current Web Menu group
                	currentWebMenuGroup.getAllMenuDialogs().add(webMenuDialog);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Returns the active dialogs of a web user as a list of WebMenuGroups */
    @Override
    public ArrayList<WebMenuGroup> getWebMenuDialogs(long webUserID) throws ServerArchipelException {
        // Builds the web user's menu from active dialogs in active groups, grouped by resolved
        // group name and kept in group and dialog sequence order.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebMenuGroup> al = null;
        WebMenuGroup wmg = null, currentWebMenuGroup = null;
        Iterator<WebMenuGroup> it = null;
        boolean found       = false;
        
        try {
            // NVL falls back from the translation in the user's language to the factory or English
            // description. Rows where either resolved text is still NULL are excluded by the WHERE
            // clause.
            String sqlStatement = "select d.dialog_id, d.code dialogcode,\n" + 
            					  "       wmg.factorydescription,\n" +
		            			  "       nvl((select wmgd.description\n"+
						          "             from webmenugroup_desc wmgd\n"+
						          "            where wmgd.webmenugroup_id = wmg.webmenugroup_id\n"+
						          "              and wmgd.language_id = wu.language_id),\n"+
						          "           wmg.factorydescription) menu_group,\n"+
						          "       nvl((select wmdd.description\n"+
						          "             from webmenudialog_desc wmdd\n"+
						          "            where wmdd.webmenudialog_id = wmd.webmenudialog_id\n"+
						          "              and wmdd.language_id = wu.language_id),\n"+
						          "           d.endescription) menu_item\n"+
						          "       , wmd.webmenudialog_id, wmd.bianalysis, \n" +
            					  " \t\t  wmd.bifilter, wmd.bishowwebportalcontent, wmd.showforresidentialcustonly, " +
          						  "\t\t\t\twmd.showforgarmentcustonly, wmd.optionsprintexport \n"+
            					  "  from webuserdialog wud,\n"+
						          "       webmenudialog wmd,\n"+
						          "       webmenugroup  wmg,\n"+
						          "       dialogs       d,\n"+
						          "       webuser       wu\n"+
						          " where wud.webuser_id = wu.webuser_id\n"+
						          "   and wu.webuser_id = ?\n"+
						          "   and wmd.webmenudialog_id = wud.webmenudialog_id\n"+
						          "   and wmg.webmenugroup_id = wmd.webmenugroup_id\n"+
						          "   and d.dialog_id = wmd.dialog_id\n"+
						          "   and wmd.active = 'Y'\n"+
						          "   and wmg.active = 'Y'\n"+
						          /* It is possible that a menu group exists with no translations at all and not used; so these are excluded */                                                          
						          "   and nvl((select wmgd.description\n"+
						          "             from webmenugroup_desc wmgd\n"+
						          "            where wmgd.webmenugroup_id = wmg.webmenugroup_id\n"+
						          "              and wmgd.language_id = wu.language_id),\n"+
						          "           wmg.factorydescription) is not null\n"+
						          "   and nvl((select wmdd.description\n"+
						          "             from webmenudialog_desc wmdd\n"+
						          "            where wmdd.webmenudialog_id = wmd.webmenudialog_id\n"+
						          "              and wmdd.language_id = wu.language_id),\n"+
						          "           d.endescription) is not null\n"+
						          " order by wmg.sequencenumber, wmd.sequencenumber";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            al = new ArrayList<WebMenuGroup>(rs.getFetchSize());

            // Fill the collection
            while (rs.next()) {
                // Columns, in order: 1 dialog id, 2 dialog code, 3 group factory description, 4
                // resolved group name, 5 resolved dialog name, then 6 menu dialog id, 7 BI
                // analysis, 8 BI filter, 9 BI portal content, 10 residential-only flag, 11
                // garment-only flag, 12 print/export options.
                int idx = 1;
                WebMenuDialog webMenuDialog = null;
                Dialogs d = new Dialogs(rs.getLong(idx++));
                d.setCode(rs.getString(idx++));
                String desc2 = rs.getString(idx++); 
                String desc3 = rs.getString(idx++);
                d.setDescription(rs.getString(idx++));
                
                // groups are matched on the description of the web menu group
                String wmgFactoryDescription = (desc3 == null? (desc2 == null? "-" : desc2) : desc3 );

                // Check if there exists a WebMenuGroup for the description
                found = false;
                // Each existing group is searched by its description, which was set to this same
                // key when the group was created. Because the search covers all groups, two menu
                // groups that resolve to the same name are merged into one.
                it = al.iterator();
                while (it.hasNext()){
                	currentWebMenuGroup = it.next();
                	if(currentWebMenuGroup.getStrDescription().equals(wmgFactoryDescription)){
                		found = true;
                		break;
                	}
                }
                webMenuDialog = new WebMenuDialog(rs.getLong(idx++));
                webMenuDialog.setBiAnalysis(rs.getString(idx++));
                webMenuDialog.setBiFilter(rs.getInt(idx++));
                webMenuDialog.setBiWebPortalContent(rs.getInt(idx++));
                // Flags stored as "Y" become true; NULL or any other value becomes false. The
                // literal is on the left, so a NULL column does not throw.
                webMenuDialog.setShowForResidentialCustOnly("Y".equals(rs.getString(idx++))? true : false );
                webMenuDialog.setShowForGarmentCustOnly("Y".equals(rs.getString(idx++))? true : false );
                webMenuDialog.setOptionsPrintExport(rs.getByte(idx++));
                webMenuDialog.setDialog(d);
                // Check if the Menu group already exists
                if(found == true){
                	currentWebMenuGroup.getAllMenuDialogs().add(webMenuDialog);
                }else{
                	// Create a new WebMenuGroup
                	wmg  = new WebMenuGroup();
                	// The factory description keeps the raw group factory text (or "-"), while the
                	// description holds the grouping key, so later rows match on the key and not
                	// on the factory text.
                	if(desc2 != null) 
                		wmg.setFactoryDescription(desc2);
                	else
                		wmg.setFactoryDescription("-");
                	wmg.addDescription(new DescriptionObject('X', null, (desc3 != null? desc3 : (desc2 == null? "-" : desc2))));
                	// The dialog list is created only if the new group does not already have one.
                	if(wmg.getAllMenuDialogs()==null)wmg.setAllMenuDialogs(new ArrayList<WebMenuDialog>());
                	wmg.getAllMenuDialogs().add(webMenuDialog);
                	al.add(wmg);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /** Load a WebUserDialog together with the related objects */
    @Override
    public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException {        /* get connection */
        // Finds the row id for the (web user, menu dialog) pair given in wud, then loads the menu
        // dialog, its group and the web user into the same object. If no row matches, wud comes
        // back unchanged, without an id. If several rows match, the last one's id is kept.
        java.sql.Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        pdWebUser = new PDWEBUser();
        try {
            String sqlStatement = "select WEBUSERDIALOG_ID from WEBUSERDIALOG where WEBUSER_ID = ? AND WEBMENUDIALOG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wud.getWebUser().getID());
            stmt.setLong(2, wud.getWebMenuDialog().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
            	wud.setID(rs.getLong(1));
            	genericLoad(wud.getWebMenuDialog());
                genericLoad(wud.getWebMenuDialog().getWebMenuGroup());
            	genericLoad(wud.getWebUser());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wud;
    }
    
    /** Delete a dialog for a web user */
    @Override
    public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException {
        /* get connection */
        java.sql.Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Removes the assignment by user and menu dialog. The pay invoices check must come
            // after this delete so that its NOT EXISTS no longer sees the removed row.
            String sqlStatement = "delete from webuserdialog wud where wud.webuser_id = ? and wud.webmenudialog_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            stmt.setLong(2, webMenuDialogID);
            stmt.executeUpdate();
            
            actionsAfterDeleteWebUserDialog(webUserID);
        } catch (Exception e) {
            // Failures here go to handleWithLogOnly, unlike the handle call used in the other
            // methods.
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }    
    
    /**
     * Inserts go through createOrStore in create mode, which fetches a new id and writes it back
     * onto the object.
     */
    @Override    
    public long create(PreparedStatement stmt, WebUserDialog po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }
    
    /**
     * Updates use createOrStore in update mode, with the id placed last to match the WHERE clause.
     */
    @Override
    public void store(PreparedStatement stmt, WebUserDialog po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /** select sql statement */
    private static String getSQLSelectAll() {
    	// The 0=0 condition gives getCollection a WHERE clause to extend. Columns 1 to 6 are read
    	// by position, and the two sequence numbers are selected for ordering.
    	return "select wud.WEBUSERDIALOG_ID,\n" +
                "       wud.WEBUSER_ID,\n" +
                "       wud.WEBMENUDIALOG_ID,\n" +
                "       wud.REPORTLAYOUTPARAMETER,\n" +
                "       wud.SYSTEMUSER_ID,\n" +
                "       wud.TIMESTAMP,\n" +
                "       wmg.sequencenumber,\n" +
                "       wmd.sequencenumber\n" +
                "  from WEBUSERDIALOG wud\n" +
                "  join(webmenudialog wmd\n" +
                "  join webmenugroup wmg\n" +
                "    on wmd.webmenugroup_id = wmg.webmenugroup_id) on wud.webmenudialog_id = wmd.webmenudialog_id where 0=0 \n";
    }
    
    

    /** select one record sql statement */
    private static String getSQLSelectOneRecord() {
        // Column order matches loadInfo, which reads from position 2 onward.
        return "select WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, REPORTLAYOUTPARAMETER, SYSTEMUSER_ID, TIMESTAMP from WEBUSERDIALOG where WEBUSERDIALOG_ID = ?";
    }

    /** Insert sql statement */
    private static String getSQLInsert() {
        // The six columns, in this order, are what createOrStore binds on create, with the id
        // first.
        return "insert into WEBUSERDIALOG (WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, REPORTLAYOUTPARAMETER, SYSTEMUSER_ID, TIMESTAMP )" + " values ( " + getParams(6) + " )";
    }

    /** Update sql statement */
    private static String getSQLUpdate() {
        // The id placeholder comes last, after the five set columns, matching createOrStore on
        // update.
        return "update WEBUSERDIALOG set " + "WEBUSER_ID = ?, WEBMENUDIALOG_ID = ?, REPORTLAYOUTPARAMETER = ?, SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + " where WEBUSERDIALOG_ID = ? ";
    }

    /** Delete sql statement */
    private static String getSQLDelete() {
        return "delete from WEBUSERDIALOG where WEBUSERDIALOG_ID = ? ";
    }

    /** Get select and lock, and returns update info sql statement */
    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row while its audit columns (system user and timestamp) are read.
        return "select SYSTEMUSER_ID, TIMESTAMP from WEBUSERDIALOG where WEBUSERDIALOG_ID = ? for update ";
    }

    /** Returns the name of the DB column of the persistency delegate class */
    @Override    public String getDBColumnByProperty(String property) {
        // Only the property "webUser" maps to a column; any other property name throws
        // IllegalArgumentException.
        if (property.equals("webUser")) {
            return "webuser_id";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    /** Check if a web user contains dialogs that are not licensed for the current plant anymore */
    @Override
    public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
        // Answers whether any dialog assigned to the web user has a code missing from the plant's
        // licensed list, stopping at the first such dialog.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select wmd.dialog_id,(select d.code from dialogs d where d.dialog_id = wmd.dialog_id)\n" +
            					  "from webuserdialog wud, webmenudialog wmd\n" +
            					  "where wud.webuser_id = ?\n" +
            					  "and wud.webmenudialog_id = wmd.webmenudialog_id";
    			
            // The licensed list comes from ServerMgr and is independent of the query below. An
            // empty list makes any assigned dialog count as unlicensed.
            List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(webUser.getPlant().getID());
            genericLoad(webUser.getPlant());
            String code = null;
            boolean bIsLicensed = false;
    		
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUser.getID());
            rs = stmt.executeQuery();
            Iterator it;
            Dialogs dLic = null;
            
            // Check each dialog of the web user
            while (rs.next()) {
                // load fields
                int index = 1;
                bIsLicensed = false;
                // Only the code is needed for the check. If the dialog row is missing, the code is
                // NULL, equals never matches it, and the dialog counts as unlicensed.
                code = rs.getString(2); // 2'cause D.CODE is the second column in the query
                // Check if the current dialog is a licensed dialogs for the plant
                it = licensedDialogs.iterator();
                while (it.hasNext()){
                	dLic = (Dialogs)it.next();
                	if(dLic.getCode().equals(code)){
                		bIsLicensed = true;
                		break;
                	}
                }
                // Returning from inside the try still runs the finally block, so the result set
                // and statement are closed on this early exit too.
                if(bIsLicensed == false){
                	// There exists one dialog not licensed for the plant
                	return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Also reached when the user has no dialogs at all, and when an exception is handled
        // without being rethrown.
        return false;
    }
    
    /** Delete all dialogs of a web user that are not licensed for the plant anymore */
    @Override
    public void deleteNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
        // Collects the DIALOG_ID of every assigned dialog whose code is not licensed for the
        // plant, then deletes all of the user's assignments to menu dialogs built on those dialogs
        // in a single statement.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder dialogs = new StringBuilder("");
        try {
            String sqlStatement = "select wmd.dialog_id,(select d.code from dialogs d where d.dialog_id = wmd.dialog_id)\n" +
            					  "from webuserdialog wud, webmenudialog wmd\n" +
            					  "where wud.webuser_id = ?\n" +
            					  "and wud.webmenudialog_id = wmd.webmenudialog_id";
    			
            List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant(webUser.getPlant().getID());
            genericLoad(webUser.getPlant());
            String code = null;
            boolean bIsLicensed = false;
    		
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUser.getID());
            rs = stmt.executeQuery();
            Iterator<Dialogs> it;
            Dialogs dLic = null;
            long id = 0;
            // Collect the dialogs that are not licensed
            while (rs.next()) {
                // load fields
                int index = 1;
                bIsLicensed = false;
                // Column 1 is the dialog id used for the delete; column 2 is the code used for the
                // license check.
                id = rs.getLong(index++);
                code = rs.getString(index++); 
                // Check if the current dialog is a licensed dialogs for the plant
                it = licensedDialogs.iterator();
                while (it.hasNext()){
                	dLic = (Dialogs)it.next();
                	if(dLic.getCode().equals(code)){
                		bIsLicensed = true;
                		break;
                	}
                }
                if(bIsLicensed == false){
                	// There exists one dialog not licensed for the plant
                	dialogs.append(id+",");
                }
            }
            // Close the select statement
            stmt.close();
            // Delete the dialogs that are not licensed
    		if (dialogs.length() > 0) {
	            sqlStatement = "delete from webuserdialog wud \n" + 
	            			   "where wud.webmenudialog_id in \n" + 
	            			   "(select wmd.webmenudialog_id from webmenudialog wmd where wmd.dialog_id in ( \n" +
	            			   dialogs.delete(dialogs.length()-1, dialogs.length()) +
	            			   "))\n" + 
	            			   "and wud.webuser_id = ?";
	    		
	            // This delete removes the rows without calling actionsAfterDeleteWebUserDialog, so
	            // the pay invoices right is not reset here.
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, webUser.getID());
	            stmt.executeUpdate();
    		}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /** Revert the pay invoices right of the web user when it no longer has the web invoices or web statements dialog.
     * To be called after a delete! */
    protected void actionsAfterDeleteWebUserDialog(long webUserID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
			// Check if the web user has still some of the following dialogs, and if not, revert
			// the payinvoices rights
			String sqlStatement = "update WEBUSER WU\n" +
					"   set WU.PAYINVOICES = ?,\n" +
					"       WU.SYSTEMUSER_ID = ?,\n" +
					"       WU.TIMESTAMP = ?\n" +
					"   where WU.WEBUSER_ID = ?\n" +
					"   and WU.PAYINVOICES = ?\n" +					
					"   and not exists\n" +
					"   (select 1\n" +
					"          	from WEBUSERDIALOG WD, WEBMENUDIALOG WM, DIALOGS D\n" +
					"          where WD.WEBMENUDIALOG_ID = WM.WEBMENUDIALOG_ID\n" +
					"           and WM.DIALOG_ID = D.DIALOG_ID\n" +
					"           and WD.WEBUSER_ID = ?\n" +
					"           and D.CODE in (?, ?))";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Bind order: 1 new flag value 0, 2 system user, 3 timestamp, 4 web user id, 5 current
			// flag value 1, 6 web user id in the subselect, 7 and 8 the two dialog codes.
			stmt.setInt(index++, 0);
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, webUserID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, webUserID);			
			stmt.setString(index++, "WebInvoices");
			stmt.setString(index++, "WebStatements");
			// The update count is not checked, so affecting zero rows (the user still has one of
			// those dialogs, or the flag was not 1) is a normal outcome.
			stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        } 
    }
}
