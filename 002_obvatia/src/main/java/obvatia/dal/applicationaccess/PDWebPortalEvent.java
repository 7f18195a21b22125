/*
 * Reads and writes rows of the WEBPORTALEVENT table for WebPortalEvent objects, on top of the
 * generic PersistenceDelegate machinery. The constructor fills the inherited statement fields, and
 * loadInfo and createOrStore bind and read values in exactly the column order of those statements.
 * getCollection and dynamicGetCollection return event lists joined with customer, menu dialog and
 * event type; in both, the language ID is bound first because the localized dialog description is
 * a subquery in the select list. getActiveWebUserSessions returns the newest event of each open
 * web session. The two mobile-app methods first obtain or create a WebUserSession and then create
 * an event whose session number is that session's ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebPortalEvent;
import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository implementing IPDWebPortalEvent; the inherited CREATE, STORE, REMOVE, LOAD and
 * LOCK_AND_GET_UPD_INFO fields are filled in the constructor with the SQL built by the private
 * static helpers at the end of the class.
 */
@Repository
public final class PDWebPortalEvent extends PersistenceDelegate<WebPortalEvent>
    implements IPDWebPortalEvent {
    
    /**
     * Used only by the two mobile-app methods, to persist a newly built WebUserSession through
     * genericCreate.
     */
    private HelperService helperService;
    
    /**
     * Used only by createWebPortalEventForMobileApp, to call webUserCustomerSelected when an
     * existing session is found for the customer.
     */
    private IPDWEBUser pdWEBUser;
    
    /**
     * Used only by createWebPortalEventForMobileApp, to look up the first existing web user
     * session of a customer.
     */
    private IPDWebUserSession pdWebUserSession;

    /**
     * Each statement's positional placeholders fix the bind order that loadInfo and createOrStore
     * follow, so changing a column list here means changing those methods too.
     * additionalColumnsByRowNum declares DLG.DIALOGTYPE under the number 2; dynamicGetCollection
     * reads that dialog type right after the ID when the first additional column is visible.
     */
    public PDWebPortalEvent() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
        additionalColumnsByRowNum = new Object[][] { { 2, "DLG.DIALOGTYPE" } };

    }

    /**
     * Builds the full event list for the given criteria in one query, binding the language first
     * and the criteria's variables after it, then maps each row's eleven columns by position into
     * a WebPortalEvent with partly filled customer, event type and menu dialog objects.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            // Customer and menu dialog are left-joined, so events without them still appear with
            // NULLs. The dialogs join is nested inside the webmenudialog outer join, so a missing
            // dialog cannot drop the event row. The subquery's ? is the first placeholder of the
            // statement.
            String sqlStatement = " SELECT wpe.webportalevent_id, wpe.timestamp, wpe.webeventtype_id, we.description \n" +
                                  "       , wpe.customer_link_id, c.customernumber, c.name \n" +
                                  "       , WPE.WEBMENUDIALOG_ID, DLG.DIALOGTYPE \n" +
                                  "       , (SELECT nvl(wmdd.description, DLG.endescription) FROM webmenudialog_desc wmdd \n" +
                                  "          WHERE wmdd.webmenudialog_id = wmd.webmenudialog_id AND wmdd.language_id = ?) \n" +
                                  "       , wpe.details \n" +
                                  " FROM WEBPORTALEVENT wpe" +
                                  "         LEFT OUTER JOIN customer c ON wpe.customer_link_id = c.customer_id\n" +
                                  "        LEFT OUTER JOIN webmenudialog wmd \n" +
                                  "             JOIN dialogs dlg ON dlg.dialog_id = wmd.dialog_id \n" +
                                  "        ON wpe.webmenudialog_id = wmd.webmenudialog_id \n" +
                                  "      , webeventtype we \n" +
                                  " WHERE wpe.webeventtype_id = we.webeventtype_id ";

            // A null result means no extra conditions, so nothing is appended and doBindVariables
            // is skipped below.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            WebPortalEvent webportalevent = null;
            int index = 1;

            Language language = getSession().getCurrentLanguage();
            // The language goes to position 1 and index becomes 2, which is where the WHERE
            // clause's own placeholders begin.
            stmt.setLong(index++, language.getID());
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size only serves as the list's initial capacity; the list still grows to
            // hold every row.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                index = 1;

                webportalevent = new WebPortalEvent(rs.getLong(index++));

                webportalevent.setTimestamp(rs.getTimestamp(index++)); //_P__TIMESTAMP

                webportalevent.setWebEventType(new WebEventType(rs.getLong(index++))); //_WE_WEBEVENTTYPE_ID
                webportalevent.getWebEventType().setDescription(rs.getString(index++));

                long id = rs.getLong(index++); //_C_CUSTOMER_LINK_ID
                // wasNull must be checked right after getLong, because a NULL link reads as 0 and
                // would otherwise become a Customer with ID 0.
                if (!rs.wasNull()) {
                    webportalevent.setCustomer(new Customer(id));
                    webportalevent.getCustomer().setNumber(rs.getLong(index++)); //_C_CUSTOMERNUMBER
                    webportalevent.getCustomer().setName(rs.getString(index++)); //_C_NAME
                } else {
                    webportalevent.setCustomer(null);
                    // Skipping the number and name keeps the positions aligned: the link is read
                    // at column 5, index becomes 6, the two skips make it 8, and the menu dialog
                    // ID is then read from column 8 as in the select list.
                    index++; //C.CUSTOMERNUMBER
                    index++; //C.NAME
                }

                id = rs.getLong(index++); //_WMD_WEBMENUDIALOG_ID
                // Same pattern for the menu dialog: without it, index goes from 9 to 11 so that
                // details is still read from column 11.
                if (!rs.wasNull()) {
                    webportalevent.setWebMenuDialog(new WebMenuDialog(id));

                    webportalevent.getWebMenuDialog().setDialog(new Dialogs());
                    webportalevent.getWebMenuDialog().getDialog().setDialogType(rs.getInt(index++)); //_D_DIALOGTYPE

                    webportalevent.getWebMenuDialog()
                        .addDescription(new DescriptionObject('X', language, rs.getString(index++))); //_WMD_DESC
                } else {
                    index++; //_D_DIALOGTYPE
                    index++; //_WMD_DESC
                }

                webportalevent.setDetails(rs.getString(index++)); //_P__DETAILS

                al.add(webportalevent);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer.handle; if that returns instead of
            // throwing, al is returned as built so far, or null when the failure came before the
            // query ran.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                // Closing happens even after a failure, and errors while closing go to the same
                // handler.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String sqlWhere = null;

        try {
            // Unlike getCollection, this clause inner-joins webuser as wu, which the loginName
            // column and the loginName and plant properties refer to. prepareDynamicSql places the
            // chosen select list in front of this text.
            String fromAndWhereClause =
                " FROM WEBPORTALEVENT wpe" +
                "         LEFT OUTER JOIN customer c ON wpe.customer_link_id = c.customer_id\n" +
                "        LEFT OUTER JOIN webmenudialog wmd \n" +
                "             JOIN dialogs dlg ON dlg.dialog_id = wmd.dialog_id \n" +
                "        ON wpe.webmenudialog_id = wmd.webmenudialog_id \n" +
                "\t\t\t\t JOIN webuser wu on wpe.webuser_id = wu.webuser_id \n" +
                "      , webeventtype we \n" +
                " WHERE wpe.webeventtype_id = we.webeventtype_id ";

            // columns 8 and 9 also need column 1 to be selected
            if( (sc.getVisibleColumns().contains(8) ||
                 sc.getVisibleColumns().contains(9)) &&
                 !sc.getVisibleColumns().contains(1) ){
                // This changes the caller's SelectionCriteria, so column 1 stays visible for any
                // later use of the same sc.
                sc.getVisibleColumns().add(Integer.valueOf(1));
            }

            sqlWhere = getSQLWhere(sc);
            if( sqlWhere != null)
             { fromAndWhereClause = fromAndWhereClause.concat(" AND " + sqlWhere); }

            // Ten slots are requested, but only indices 0 to 7 have expressions in
            // getDBColumnNameByIndex.
            final boolean[] columns = getVisibleColumns(sc, 10);
            final boolean[] extraColumns = getVisibleAdditionalColumns(sc);

            // The row reading below assumes the result order ID, then visible additional columns,
            // then visible columns in rising index order; that order must match what
            // prepareDynamicSql emits.
            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromAndWhereClause, "wpe.webportalevent_id", "wpe.webportalevent_id", this);

            stmt = con.prepareStatement(sqlToExecute);
            int index = 1;

            Language language = this.getSession().getCurrentLanguage();
            // Column 2 is the only select expression with a placeholder, so the language is bound
            // only when it is visible. For a count query the reading code expects just one count
            // column, and the language is not bound.
            if( columns[2] && !isCountSelect(sc) )
                stmt.setLong(index++, language.getID());

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            // Row-load variables are bound last, after the language and the WHERE variables, and
            // this call receives no index of its own.
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            // A count query yields a list with a single Long; returning here still runs the
            // finally block that closes rs and stmt.
            if (isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }
            int counter = 0;
            WebPortalEvent wpe = null;
            while (rs.next()) {
                counter = 1;
                final long id = rs.getLong(counter++);
                wpe = new WebPortalEvent(id);
                // The extra dialog-type column comes straight after the ID, before every regular
                // column, so it must be read first.
                if( extraColumns[0] ){
                    wpe.setWebMenuDialog( new WebMenuDialog() );
                    wpe.getWebMenuDialog().setDialog( new Dialogs() );
                    int type = rs.getInt(counter++);
                    if( !rs.wasNull() )
                        wpe.getWebMenuDialog().getDialog().setDialogType(type);
                    else wpe.getWebMenuDialog().getDialog().setDialogType(-1);
                }
                if( columns[0] ) {
                    wpe.setSessionNumber(rs.getLong(counter++));
                }

                if( columns[1] ) {
                    wpe.setTimestamp(rs.getTimestamp(counter++));
                }
                // The web menu dialog is set when additional column 0 is visible. Otherwise it is
                // created here before the description is added.
                if( columns[2] ) {
                	// When the description is NULL, nothing is added, and the event keeps no menu
                	// dialog unless the extra column created one.
                	String desc = rs.getString(counter++);
                	if( !rs.wasNull() ) {
                		if( wpe.getWebMenuDialog() == null )
                			wpe.setWebMenuDialog( new WebMenuDialog() );
                		wpe.getWebMenuDialog().addDescription(new DescriptionObject('X', language, desc));
                	}
                }
                if( columns[3] ) {
                    // The event type is created without an ID; only its description comes from
                    // this query.
                    wpe.setWebEventType( new WebEventType() );
                    wpe.getWebEventType().setDescription(rs.getString(counter++));
                }

                if( columns[4] ) {
                    // Name and number share one lazily created Customer without an ID; if both are
                    // NULL or hidden, the customer stays null.
                    String name = rs.getString(counter++);
                    if( !rs.wasNull() ){
                        if( wpe.getCustomer() == null )
                            wpe.setCustomer( new Customer() );
                        wpe.getCustomer().setName(name);
                    }
                }
                if( columns[5] ) {
                    long number = rs.getLong(counter++);
                    if( !rs.wasNull() ){
                        if( wpe.getCustomer() == null )
                            wpe.setCustomer( new Customer() );
                        wpe.getCustomer().setNumber(number);
                    }
                }
                if( columns[6] ) {
                    wpe.setDetails(rs.getString(counter++));
                }
                if( columns[7] ) {
                    // Only the login name is filled; the web user's ID is not part of this query.
                    wpe.setWebUser( new WEBUser() );
                    wpe.getWebUser().setLoginName( rs.getString(counter++) );
                }

                al.add(wpe);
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
        return al;
    }

    @Override
    public String getDBColumnNameByIndex(int index) {
        switch (index) {
            case 0:
                return "wpe.sessionnumber";
            case 1:
                return "wpe.timestamp";
            case 2:
                return "(SELECT nvl(wmdd.description, DLG.endescription)\n"+
                       "          FROM webmenudialog_desc wmdd\n" +
                       "         WHERE wmdd.webmenudialog_id = wmd.webmenudialog_id\n" +
                       "           AND wmdd.language_id = ?)";
            case 3:
                return "we.description";
            case 4:
                return "c.name";
            case 5:
                return "c.customernumber";
            case 6:
                return "wpe.details";
            case 7:
            	return "wu.loginname";
            default:
                return "";
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("sessionNumber"))
            return "wpe.sessionnumber";
        if (property.equals("webEventType"))
            return "wpe.webeventtype_id";
        if (property.equals("webEventTypeDesc"))
            return "we.description";
        if (property.equals("webUser"))
            return "wpe.webuser_id";
        if (property.equals("eventDate"))
            return "wpe.eventDate";
        if (property.equals("customer"))
            return "wpe.customer_link_id";
        if (property.equals("customerNumber"))
            return "c.customernumber";
        if (property.equals("customerName"))
            return "c.name";
        if (property.equals("webMenuDialog"))
            return "wpe.webmenudialog_id";
        if (property.equals("details"))
            return "wpe.details";
        if (property.equals("loginName"))
            return "wu.loginname";
        if (property.equals("plant"))
            return "wu.plant_id";
        throw new IllegalArgumentException("Wrong column property " + property);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WebPortalEvent po) throws Exception {
        int index = 1;
        WebPortalEvent webportalevent = po;
        ResultSet rs = null;
        try {
            stmt.setLong(index, webportalevent.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                index = 2;
                webportalevent.setEventDate(rs.getDate(index++));
                webportalevent.setSessionNumber(rs.getLong(index++));
                webportalevent.setPlant(new Plant(rs.getLong(index++)));
                webportalevent.setWebUser(new WEBUser(rs.getLong(index++)));
                long customerId = rs.getLong(index++); //CUSTOMER_LINK_ID
                if (rs.wasNull()) {
                    webportalevent.setCustomer(null);
                } else {
                    webportalevent.setCustomer(new Customer(customerId));
                }
                webportalevent.setWebEventType(new WebEventType(rs.getLong(index++)));
                long webMenuDialogId = rs.getLong(index++); //WEBMENUDIALOG_ID
                if (rs.wasNull()) {
                    webportalevent.setWebMenuDialog(null);
                } else {
                    webportalevent.setWebMenuDialog(new WebMenuDialog(webMenuDialogId));
                }

                webportalevent.setDetails(rs.getString(index++));
                webportalevent.setSystemUserID(rs.getLong(index++));
                webportalevent.setTimestamp(rs.getTimestamp(index++));
            } else {
                // A missing row becomes an SQLException whose vendor code is
                // ExceptionHandlerServer.NO_DATA_FOUND, with empty reason and state.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(WebPortalEvent po) throws ServerArchipelException {
        WebPortalEvent webportalevent = po;

        if (webportalevent.getWebMenuDialog() != null) {
            genericLoadInfo(webportalevent.getWebMenuDialog());
        }
    }

    /**
     * Shared binder for insert and update. On create, position 1 is the new ID and the eleven
     * values end with TIMESTAMP at 11. On update, EVENTDATE starts at 1, TIMESTAMP is at 10 and
     * the row ID goes last at 11 for the WHERE clause. Plant, web user and event type are
     * dereferenced, so they must be set.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;

        WebPortalEvent webportalevent = (WebPortalEvent) po;
        if (createOperation) {
            try {
                // The next ID is fetched before anything is bound. A failure is replaced by an
                // SQLException with a localized message, and the original exception is not
                // attached.
                id = getTableNextID(Transaction.getConnection(), "WEBPORTALEVENT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The ID is set on the object before executeUpdate, so po carries it even if the
            // insert then fails.
            webportalevent.setID(id);
            stmt.setLong(index++, webportalevent.getID());
        }

        stmt.setDate(index++, webportalevent.getEventDate());
        stmt.setLong(index++, webportalevent.getSessionNumber());

        stmt.setLong(index++, webportalevent.getPlant().getID());
        stmt.setLong(index++, webportalevent.getWebUser().getID());
        if (webportalevent.getCustomer() == null) {
            // A null customer or menu dialog is written as a NUMERIC NULL so that the position
            // count stays the same.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, webportalevent.getCustomer().getID());
        }

        stmt.setLong(index++, webportalevent.getWebEventType().getID());
        if (webportalevent.getWebMenuDialog() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
             stmt.setLong(index++, webportalevent.getWebMenuDialog().getID());
        }

        // DETAILS is limited to 1000 characters
        String detailsText = webportalevent.getDetails();
        // For example, a 1200-character text is cut to its first 1000 characters, while null is
        // passed through unchanged.
        if( detailsText != null && detailsText.length() > 1000 )
            detailsText = detailsText.substring(0, 1000);
        stmt.setString(index++, detailsText);
        stmt.setLong(index++, sysUserID);

        // The row timestamp is always the current time, not po's timestamp.
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no row is reported with the same NO_DATA_FOUND vendor code that
        // loadInfo uses.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // The result is the new ID on create and 0 on store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WebPortalEvent po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, WebPortalEvent po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Selects the latest EVENTDATE among events that match the wearer condition added to the
     * criteria, casts the single value to Timestamp and converts it with
     * ABSUtil.fromTimestampToLong. The initial -1 is always overwritten by that conversion's
     * result.
     */
    @Override
    public long getLastWebActiveTimestamp(long wearerID) throws ServerArchipelException {
        long lastWebActiveTimestampLong = -1;
        String sqlString = "select MAX(wpe.EVENTDATE) from WEBPORTALEVENT wpe where 0=0";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("wpe.WEARER_ID", 1, Long.valueOf(wearerID),
                        9);
        lastWebActiveTimestampLong =
                ABSUtil.fromTimestampToLong((java.sql.Timestamp)selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc));
        return lastWebActiveTimestampLong;
    }


    /**
     * The column order here is the order loadInfo reads, from column 2 on.
     */
    private static String getSQLSelectOneRecord() {
        return " select WEBPORTALEVENT_ID, EVENTDATE, SESSIONNUMBER, PLANT_ID, WEBUSER_ID, CUSTOMER_LINK_ID, WEBEVENTTYPE_ID, WEBMENUDIALOG_ID, DETAILS, SYSTEMUSER_ID, TIMESTAMP  from WEBPORTALEVENT  where WEBPORTALEVENT_ID = ? ";
    }

    /**
     * getParams(11) supplies the eleven placeholders, bound by createOrStore in the listed column
     * order.
     */
    private static String getSQLInsert() {
        return " insert into WEBPORTALEVENT  (WEBPORTALEVENT_ID, EVENTDATE, SESSIONNUMBER, PLANT_ID, WEBUSER_ID, CUSTOMER_LINK_ID, WEBEVENTTYPE_ID, WEBMENUDIALOG_ID, DETAILS, SYSTEMUSER_ID, TIMESTAMP )  values ( " +
                               getParams(11) + " )";
    }

    /**
     * Ten SET placeholders followed by the ID in the WHERE clause, giving the update binding order
     * of createOrStore.
     */
    private static String getSQLUpdate() {
        return " update WEBPORTALEVENT  set  EVENTDATE = ?, SESSIONNUMBER = ?, PLANT_ID = ?, WEBUSER_ID = ?, CUSTOMER_LINK_ID = ?, WEBEVENTTYPE_ID = ?, WEBMENUDIALOG_ID = ?, DETAILS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBPORTALEVENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from WEBPORTALEVENT where WEBPORTALEVENT_ID = ? ";
    }

    /**
     * FOR UPDATE locks the row for the rest of the transaction and returns SYSTEMUSER_ID and
     * TIMESTAMP, the two values createOrStore rewrites on every write.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from WEBPORTALEVENT where WEBPORTALEVENT_ID = ? for update ";
    }

	@Override
	public ArrayList getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList ret = null;
	    try{
            // The lastevent subquery takes the highest event ID per session number, and joining on
            // it keeps one row per session. Sessions are sorted newest number first.
            String sqlStatement = 
            	" SELECT wpe.webportalevent_id, wpe.sessionnumber, wpe.webuser_id, wusr.Lastinlogtimestamp, wusr.loginname \n" +
                "       , we.webeventtype_id, we.description \n" +
                "       , wpe.timestamp \n" +
                "       , wpe.customer_link_id, c.customernumber, c.name \n" +
                "       , wusr.plant_id, plnt.name \n" +
                "       , WPE.WEBMENUDIALOG_ID, DLG.DIALOGTYPE \n" +
                "       , (SELECT nvl(wmdd.description, DLG.endescription) FROM webmenudialog_desc wmdd \n" +
                "          WHERE wmdd.webmenudialog_id = wmd.webmenudialog_id AND wmdd.language_id = ?) \n" +
                " FROM webportalevent wpe \n" +
                "        LEFT OUTER JOIN customer_link c ON wpe.customer_link_id = c.customer_link_id \n" +
                "        LEFT OUTER JOIN webmenudialog wmd \n" +
                "             JOIN dialogs dlg ON dlg.dialog_id = wmd.dialog_id \n" +
                "        ON wpe.webmenudialog_id = wmd.webmenudialog_id \n" +
                "     , webeventtype we, \n" + 
                "     webuser wusr, plant plnt, webusersession wses \n" +
                "     , (SELECT MAX(wpex.webportalevent_id) webportalevent_id, wpex.sessionnumber \n" +
                "        FROM webportalevent wpex, webusersession wsesx \n" +
                "        WHERE wpex.sessionnumber = wsesx.webusersession_id \n" +
                "        GROUP BY wpex.sessionnumber) lastevent \n" +
                " WHERE wpe.webeventtype_id = we.webeventtype_id \n" +
                "      AND wusr.webuser_id = wpe.webuser_id \n" +
                "      AND wusr.plant_id = plnt.plant_id \n" +
                (onlyCurrentPlant ? " and wusr.plant_id = ? " : " ") +
                "      AND wusr.LASTINLOGTIMESTAMP IS NOT NULL \n" +
                "      AND wusr.LASTLOGOUTTIMESTAMP IS NULL \n" +
                "      AND wpe.sessionnumber = wses.webusersession_id \n" +
                "      AND wpe.webportalevent_id = lastevent.webportalevent_id \n" +
                " ORDER BY wpe.sessionnumber DESC, wpe.webportalevent_id DESC ";  
            stmt = con.prepareStatement(sqlStatement);
	        WebPortalEvent wpe = null;
	        int idx = 1;
	        
            final Language language = getSession().getCurrentLanguage();
            // The language placeholder in the select list comes before the optional plant
            // placeholder in the WHERE clause, so they take positions 1 and 2.
            stmt.setLong(idx++, language.getID());
            
            if( onlyCurrentPlant )
            	stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            
            rs = stmt.executeQuery();
            
            ret = new ArrayList();
            
            while(rs.next()){
            	idx = 1;
            	wpe = new WebPortalEvent(rs.getLong(idx++));
            	wpe.setSessionNumber( rs.getLong(idx++) );
            	
            	wpe.setWebUser(new WEBUser(rs.getLong(idx++)));
            	wpe.getWebUser().setLastinLogTimestamp(rs.getTimestamp(idx++));
            	wpe.getWebUser().setLoginName( rs.getString(idx++) );
            	
            	wpe.setWebEventType( new WebEventType(rs.getLong(idx++)) );
            	wpe.getWebEventType().setDescription( rs.getString(idx++) );
            	
            	wpe.setTimestamp( rs.getTimestamp(idx++) );
            	
            	long id = rs.getLong(idx++);
            	if( !rs.wasNull() ){
            		wpe.setCustomer( new Customer(id) );
            		wpe.getCustomer().setNumber( rs.getLong(idx++) );
            		wpe.getCustomer().setName( rs.getString(idx++) );
            	} else {
            		// Trace: the customer link is read at column 9, leaving idx at 10; the two
            		// skips bring it to 12, where the plant ID is read.
            		idx++;
            		idx++;
            	}
            	
            	// The plant columns are read without a NULL check because wusr and plnt are
            	// inner-joined.
            	wpe.getWebUser().setPlant( new Plant(rs.getLong(idx++)) );
            	wpe.getWebUser().getPlant().setName( rs.getString(idx++) );
            	
            	id = rs.getLong(idx++);
            	if( !rs.wasNull() ){
            		wpe.setWebMenuDialog(new WebMenuDialog(id));
            		wpe.getWebMenuDialog().setDialog(new Dialogs());
            		wpe.getWebMenuDialog().getDialog().setDialogType( rs.getInt(idx++) );
            		wpe.getWebMenuDialog().addDescription( new DescriptionObject('X', language, rs.getString(idx++)) );
            	} else {
            		// Skipping dialog type and description keeps the reading order aligned with
            		// the select list.
            		idx++;
            		idx++;
            	}
            	
            	ret.add(wpe);
            }
	    } catch(Exception e){
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	    return ret;
	}
	
	   @Override
	    public long createWebPortalEventForMobileApp(long webUserID, long customerID,
                                                     WebEventType webEventType, String details) throws ServerArchipelException {
	        long wpeID = -1;
	        try {
	            WebUserSession webUserSession = pdWebUserSession.getFirstWebuserSessionForCustomer(customerID);
	            if (webUserSession != null) {
	                // not null value will be used in creation webPortalEvent bellow
	                this.pdWEBUser.webUserCustomerSelected(webUserSession.getID(), customerID);
	            } else {
	                logger.debug("could not find webUserSession for custID = " + customerID);
	            }
	            // if cant find - create new one
	            if (webUserSession == null) {
	               webUserSession = new WebUserSession();
	               // The new session's web session ID is the current time in milliseconds as a
	               // string.
	               webUserSession.setWebSessionID(String.valueOf(System.currentTimeMillis()));
	               webUserSession.setCustomer(new Customer(customerID));
	               this.helperService.genericCreate(webUserSession);
	            }

	            if (webUserSession != null) {
	                WEBUser webUser = new WEBUser(webUserID);
	                // The web user is loaded so that its plant can be copied into the event.
	                genericLoadInfo(webUser);
	                WebPortalEvent wpe = new WebPortalEvent();
	                // A customerID of 0 or less gives an event without a customer, even though the
	                // session above was created with that ID.
	                wpe.setCustomer(customerID > 0? new Customer(customerID) : null);
	                wpe.setDetails(details);
	                wpe.setEventDate(new Date(System.currentTimeMillis()));
	                wpe.setPlant(webUser.getPlant());
	                // The session number is the WebUserSession ID, which is the join
	                // getActiveWebUserSessions depends on.
	                wpe.setSessionNumber(webUserSession.getID());
	                wpe.setWebEventType(webEventType);
	                wpe.setWebMenuDialog(null);
	                wpe.setWebUser(webUser);
	                create(wpe);
	                // The ID is read back from wpe, relying on creation having assigned it.
	                wpeID = wpe.getID();
	            }
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	            // If the handler returns instead of throwing, wpeID stays -1 and the method
	            // returns it.
	            logger.debug("ERR:  Cannot create WebPortalEvent for customer " + customerID);
	        }
	        logger.debug("created WebPortalEvent, wpeID = " + wpeID);
	        return wpeID;
	    }

	   
	   @Override
	    public long createWebPortalEventForSITagMobileApp(long webUserID,
                                                          WebEventType webEventType, String details) throws ServerArchipelException {
	        long wpeID = -1;
	        try {
	            WebUserSession webUserSession = new WebUserSession();
	            // As in the other mobile-app method, the web session ID is the current time in
	            // milliseconds.
	            webUserSession.setWebSessionID(String.valueOf(System.currentTimeMillis()));
	            this.helperService.genericCreate(webUserSession);
	            
	            if (webUserSession != null) {
	                WEBUser webUser = new WEBUser(webUserID);
	                // The web user is loaded first so that its plant can be copied into the event.
	                genericLoadInfo(webUser);
	                WebPortalEvent wpe = new WebPortalEvent();
	                wpe.setDetails(details);
	                wpe.setEventDate(new Date(System.currentTimeMillis()));
	                wpe.setPlant(webUser.getPlant());
	                // The session number again holds the new session's ID, tying the event to that
	                // session.
	                wpe.setSessionNumber(webUserSession.getID());
	                wpe.setWebEventType(webEventType);
	                wpe.setWebMenuDialog(null);
	                wpe.setWebUser(webUser);
	                create(wpe);
	                wpeID = wpe.getID();
	            }
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        }
	        return wpeID;
	    }

}
