/*
 * Persists soil tickets in the SOILTICKET table and runs the ticket-level queries and bulk updates
 * keyed by invoice number, route control or stop. The base PersistenceDelegate uses the SQL
 * strings set in the constructor; create and store bind their parameters through createOrStore,
 * loadInfo maps a LOAD row onto an existing ticket, and the after-create and after-store hook
 * numbers the ticket's lines and saves them through genericStoreAll. The query and update methods
 * take their connection from Transaction.getConnection, pass any exception to
 * ExceptionHandlerServer.handle, and close only their statements and result sets, never the
 * connection.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Repository bean for SoilTicket, registered with Spring, holding the SOILTICKET SQL and the
 * ticket-specific lookups that the generic delegate does not cover.
 */
@Repository
public final class PDSoilTicket extends PersistenceDelegate<SoilTicket>
        implements IPDSoilTicket {

    /**
     * Line delegate that updateSoilReasonability calls for each line flagged for insert or update.
     */
    private IPDSoilTicketLine pdSoilTicketLine;

    /**
     * The placeholder order in these strings is fixed by createOrStore and loadInfo: CREATE takes
     * soilticket_id first and then fifteen columns, STORE takes the same fifteen columns and
     * soilticket_id last, and LOAD returns stop_id in column 16 after processed in 15.
     */
    public PDSoilTicket() {

        CREATE = "insert into SOILTICKET "
            + "(soilticket_id, soilticketnumber, customer_id, routecontrol_id, "
            + "processbusinessunit_id, routestopnumber "
            + "\t, invoicenumber, invoicedate, countdate, importdate, "
            + "exportdate, employee_id "
            + "\t, systemuser_id, timestamp, processed, stop_id) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        STORE = "update SOILTICKET set soilticketnumber = ?, " +
                "customer_id = ?, routecontrol_id = ?, "
            + "processbusinessunit_id = ?,  "
            + "\troutestopnumber = ?, invoicenumber = ?, "
            + "invoicedate = ?, countdate = ?, importdate = ?, exportdate = ?,  "
            + "\temployee_id = ?, systemuser_id = ?, timestamp = ?, processed = ?, stop_id = ? "
            + "  where soilticket_id = ?";

        LOAD = "select soilticket_id, soilticketnumber, customer_id, "
            + "routecontrol_id, processbusinessunit_id, routestopnumber "
            + "\t, invoicenumber, invoicedate, countdate, importdate, "
            + "exportdate, employee_id "
            + "\t, systemuser_id, timestamp, processed, stop_id from SOILTICKET "
            + "where soilticket_id = ? ";
        REMOVE = "delete from SOILTICKET where soilticket_id = ?";

        // Locks the ticket row and reads back the last writer and timestamp, the two audit values
        // that createOrStore sets on every create and store.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from SOILTICKET "
            + "where soilticket_id = ? for update";

    }

    /**
     * Runs after the ticket row is written, so the ticket already has its ID when the lines are
     * linked and saved.
     */
    @Override
    protected void actionsAfterCreatePO(SoilTicket obj) 
    throws ServerArchipelException {
        SoilTicket soilticket = obj;
        if (soilticket.getAllSoilTicketsLines() != null) {

            // Lines that still have invoice line number 0 are numbered from 800 up, in list order.
            // For example, with lines numbered 0, 5 and 0, the two zeros become 800 and 801. The
            // counter starts at 800, or just above the highest number already on a line, and only
            // moves when a number is assigned.
            int ln = 800;

            // First pass only looks for the highest existing line number; the second pass assigns
            // numbers, so a late line holding 805 still pushes the new numbers to 806 and up.
            ArrayList lines = soilticket.getAllSoilTicketsLines();
            for (Object o : lines) {
                int n = ((SoilTicketLine) o).getInvoiceLineNumber();
                if (n >= ln) {
                    ln = n + 1;
                }
            }
 
            Iterator it = lines.iterator();

            while (it.hasNext()) {

                SoilTicketLine stl = (SoilTicketLine) it.next();

                if (stl.getInvoiceLineNumber() == 0) {
                    stl.setInvoiceLineNumber(ln++);
                }
                // Every line, numbered or not, is pointed back at this ticket so genericStoreAll
                // saves it under the right parent.
                stl.setSoilTicket(soilticket);
            }
        }
        
        // Saves the lines under the ticket's ID after numbering and back-links are set; the list
        // passed is the same one that was numbered above.
        genericStoreAll(soilticket.getID(), soilticket.getAllSoilTicketsLines());
        
    }

    /**
     * Updates the table SoilReasonabilty. It either inserts or updates products
     * scanned on the soiltickets lines.<br>
     * <b>Note: if </b><code>soilticket</code><b> has a composition</b> (
     * i.e. SoilTicketLine) for each component it will also perform and update
     * to the SoilReasonabilty table.
     * 
     * @param obj the <code>SoilTicket</code>.
     */
    @Override
    public void updateSoilReasonability(PersistentObject obj) 
    throws ServerArchipelException {

        // Needs a ticket whose process business unit, customer and invoice date are set, since all
        // three are read for the final updateMissedProducts call.
        SoilTicket soilticket = (SoilTicket) obj;

        if (soilticket.getAllSoilTicketsLines() != null) {

            ArrayList lines = soilticket.getAllSoilTicketsLines();
 
            Iterator it = lines.iterator();

            while (it.hasNext()) {

                SoilTicketLine stl = (SoilTicketLine) it.next();

                stl.setSoilTicket(soilticket);

                // Only lines flagged 'I' or 'U' reach the line delegate; lines with any other flag
                // are linked to the ticket but left out of the reasonability update.
                if (stl.getDbFlag() == 'I' || stl.getDbFlag() == 'U') {
                    pdSoilTicketLine.updateSoilReasonability(stl);
                }
            }
        }

        // After the scanned products are written, the same customer, unit and weekday rows with a
        // different pickup date get their current quantity cleared, so only products counted on
        // this invoice date keep a current quantity.
        updateMissedProducts(soilticket.getProcessBusinessUnit().getID(), soilticket
            .getCustomer().getID(), ABSUtil.getABSDayOfWeek(soilticket
            .getInvoiceDate()), soilticket.getInvoiceDate());

    }
    
    /**
     * Method updateMissedProducts.
     * @param processBusinessUnitID
     * @param customerID
     * @param daynumber
     * @param invoiceDate
     * @throws ServerArchipelException
     */
    public void updateMissedProducts(long processBusinessUnitID,
        long customerID, int daynumber, Date invoiceDate)
    throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {

            con = Transaction.getConnection();
            
            // Clears currentqty on every reasonability row for this unit, customer and day number
            // whose pickup date is not the given date; rows with the same pickup date are left as
            // they are.
            String sqlStatement = "update soilreasonability set currentqty = null where "
                + " processbusinessunit_id = ? and customer_link_id = ? and daynumber = ? and pickupdate <> ?";
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, processBusinessUnitID);
            stmt.setLong(2, customerID);
            stmt.setInt(3, daynumber);
            stmt.setDate(4, invoiceDate);

            stmt.executeUpdate();

        } catch (Exception ex) {

            // Errors go to the shared handler; only the statement is closed because the connection
            // comes from the current transaction.
            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(stmt);
            }
        }

    /**
     * Reuses the create hook so lines added while editing also get numbers from 800 up; lines that
     * already carry a number keep it.
     */
    @Override
    protected void actionsAfterStorePO(SoilTicket obj) 
    throws ServerArchipelException {
        actionsAfterCreatePO(obj);
    }

    /**
     * Lists tickets joined to their customer, filtered by the selection criteria and sorted by
     * route stop number; each row becomes a ticket with shell references, except the route
     * control, which is loaded in full.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc)
    throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            String sqlStatement = "SELECT A.SOILTICKET_ID,A.SOILTICKETNUMBER,"
            + "A.CUSTOMER_ID,A.ROUTECONTROL_ID,A.PROCESSBUSINESSUNIT_ID,"
            + "A.ROUTESTOPNUMBER,A.INVOICENUMBER,A.INVOICEDATE,"
            + "A.COUNTDATE,A.IMPORTDATE,A.EXPORTDATE,A.EMPLOYEE_ID,"
            + "A.SYSTEMUSER_ID,A.TIMESTAMP,"
            + "CUSTOMER.CUSTOMERNUMBER,CUSTOMER.NAME, A.PROCESSED "
            + "FROM SOILTICKET A,CUSTOMER WHERE "
            + " A.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

            // Filter columns come from getDBColumnByProperty, which returns names under the A
            // alias used in this select.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null)
                sqlStatement = sqlStatement + " AND " + sqlWhere ;

            // The ordering is appended after the optional filter, so it always ends the statement.
            stmt = con.prepareStatement(sqlStatement + " order by a.routestopnumber");

            // Bind variables exist only when a filter was added; binding without one would set
            // parameters the statement does not have.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);

            rs = stmt.executeQuery();

            // The fetch size is only a driver hint and serves here as an initial capacity; the
            // list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                final long id = rs.getLong(1);

                SoilTicket soilticket = new SoilTicket(id);

                soilticket.setSoilTicketNumber( rs.getLong(2) );

                final long customerID = rs.getLong(3);

                // wasNull is checked right after each getLong because a NULL key reads as 0 and
                // would otherwise become a shell with ID 0.
                if (rs.wasNull()) {
                    soilticket.setCustomer(null);
                } else {

                    // Create a shell customer
                    soilticket.setCustomer( new Customer(customerID) );
                }

                final long routeControlID = rs.getLong(4);

                if (rs.wasNull()) {
                    soilticket.setRouteControl(null);
                } else {
                    soilticket.setRouteControl( new RouteControl(routeControlID) );
                    // Unlike loadInfo, this query fills the route control's own fields through a
                    // further load for every row that has one.
                    genericLoadInfo(soilticket.getRouteControl());
                }

                final long processBusinessUnitID = rs.getLong(5);

                if (rs.wasNull()) {
                    soilticket.setProcessBusinessUnit(null);
                } else {
                    soilticket.setProcessBusinessUnit( new BusinessUnit(processBusinessUnitID) );
                }

                soilticket.setRouteStopNumber( rs.getInt(6) );
                soilticket.setInvoiceNumber( rs.getLong(7) );
                soilticket.setInvoiceDate( rs.getDate(8) );
                soilticket.setCountDate( rs.getDate(9) );
                soilticket.setImportDate( rs.getDate(10) );
                soilticket.setExportDate( rs.getDate(11) );

                final long employeeID = rs.getLong(12);

                if (rs.wasNull()) {
                    soilticket.setEmployee(null);
                } else {
                    soilticket.setEmployee( new Employee(employeeID) );
                }

                soilticket.setSystemUserID( rs.getLong(13) );
                soilticket.setTimestamp( rs.getTimestamp(14) );
                // The inner join only returns tickets whose customer_id matches a customer row, so
                // the customer set above is never null at this point.
                soilticket.getCustomer().setNumber( rs.getLong(15) );
                soilticket.getCustomer().setName( rs.getString(16) );
                // Processed is column 17 here, not 15 as in LOAD, because the customer number and
                // name are selected before it; stop_id is not selected, so the stop stays unset.
                soilticket.setProcessed(rs.getString(17).equals("Y") );

                al.add(soilticket);

            }

            return al;

        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the rows mapped so far,
            // or null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The statement is the LOAD query; column positions read below follow its select list, so the
     * two must change together.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, SoilTicket po)
        throws Exception {

        ResultSet rs = null;

        try{
            SoilTicket soilticket = po;

            stmt.setLong(1, soilticket.getID());

            rs = stmt.executeQuery();

            if ( !rs.next() ) {
                // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND,
                // which the shared handler can recognise.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            soilticket.setSoilTicketNumber( rs.getLong(2) );
            final long customerID = rs.getLong(3);

            if (rs.wasNull()) {
                soilticket.setCustomer(null);
            } else {
                // Create a shell customer
                soilticket.setCustomer( new Customer(customerID) );
            }

            final long routeControlID = rs.getLong(4);

            if (rs.wasNull()) {
                soilticket.setRouteControl(null);
            } else {
                // Only a shell route control carrying the ID is set; its own fields are not loaded
                // here.
                soilticket.setRouteControl( new RouteControl(routeControlID) );
            }

            final long processBusinessUnitID = rs.getLong(5);

            if (rs.wasNull()) {
                soilticket.setProcessBusinessUnit(null);
            } else {
                soilticket.setProcessBusinessUnit( new BusinessUnit(processBusinessUnitID) );
            }

            soilticket.setRouteStopNumber( rs.getInt(6) );
            soilticket.setInvoiceNumber( rs.getLong(7) );
            soilticket.setInvoiceDate( rs.getDate(8) );
            soilticket.setCountDate( rs.getDate(9) );
            soilticket.setImportDate( rs.getDate(10) );
            soilticket.setExportDate( rs.getDate(11) );

            final long employeeID = rs.getLong(12);
            if (rs.wasNull()) {
                soilticket.setEmployee(null);
            } else {
                soilticket.setEmployee( new Employee(employeeID) );
            }

            soilticket.setSystemUserID( rs.getLong(13) );
            soilticket.setTimestamp( rs.getTimestamp(14) );
            // Only the string "Y" maps to processed; any other value maps to not processed.
            soilticket.setProcessed(rs.getString(15).equals("Y") );

            // The stop is read last because stop_id is the final column of LOAD.
            final long stopID = rs.getLong(16);
            if (rs.wasNull()) {
                soilticket.setStop(null);
            } else {
                soilticket.setStop(new Stop(stopID));
            }

        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Replaces the ticket's line list with the lines stored under its ID.
     */
    @Override
    public void loadDetails(SoilTicket po) throws ServerArchipelException {

        SoilTicket soilticket = po;

        soilticket.setAllSoilTicketsLines( genericLoadAll(soilticket.getID(),
            SoilTicketLine.class) );

    }

    /**
     * Shared binder for CREATE and STORE: index moves one step per bound value, so a create fills
     * positions 1 to 16 with the ID first, while a store fills 1 to 15 and puts the ID at 16 for
     * the where clause.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po,
        long sysUserID, boolean createOperation)
    throws Exception {

        long id=0;
        int index = 1; // used to set the prepared statement
        SoilTicket soilticket = (SoilTicket) po;

        if (createOperation) {

            // A new ID is taken from the table's next value and set on the object before binding,
            // so the after-create hook sees it.
            id = getTableNextID(Transaction.getConnection(),
                "SOILTICKET");
            stmt.setLong(index++, id);
            po.setID(id);

            // The ticket number comes from a sequence named per business unit; for a current unit
            // with code X the sequence is SEQ_SOILTICKET_X. A store keeps the number already on
            // the ticket.
            final long ticketNumber = getSequenceNextVal
                (Transaction.getConnection(),
                    "SEQ_SOILTICKET_"+ getSession().getCurrentBusinessUnit().getCode());
            soilticket.setSoilTicketNumber( ticketNumber );

        }

        // Nullable references are bound as NUMERIC NULL so the columns stay empty instead of
        // holding 0.
        stmt.setLong(index++, soilticket.getSoilTicketNumber());

        if (soilticket.getCustomer() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, soilticket.getCustomer().getID());
        }

        if (soilticket.getRouteControl() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, soilticket.getRouteControl().getID());
        }

        if (soilticket.getProcessBusinessUnit() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, soilticket.getProcessBusinessUnit().getID());
        }

        stmt.setInt(index++, soilticket.getRouteStopNumber());
        stmt.setLong(index++, soilticket.getInvoiceNumber());
        stmt.setDate(index++, soilticket.getInvoiceDate());
        stmt.setDate(index++, soilticket.getCountDate());
        stmt.setDate(index++, soilticket.getImportDate());
        stmt.setDate(index++, soilticket.getExportDate());

        if (soilticket.getEmployee() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, soilticket.getEmployee().getID());
        }

        // The caller's user ID and the current time are written on every create and store as the
        // row's audit values.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp
            (System.currentTimeMillis()));
        // Processed is stored as the single characters Y or N, matching what loadInfo and
        // getCollection read back.
        stmt.setString(index++, (soilticket.isProcessed() ? "Y" : "N"));
        
        if (soilticket.getStop() != null) {
            stmt.setLong(index++, soilticket.getStop().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }

        // Only STORE has the sixteenth placeholder, in its where clause.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        final int rows = stmt.executeUpdate();

        // An update that touched no row means the ticket is gone, reported with the same
        // NO_DATA_FOUND code as loadInfo; a create does not check the count.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Returns the new ID on create and 0 on store, since id is only assigned in the create
        // branch.
        return id;

    }


    @Override
    public long create(PreparedStatement stmt, SoilTicket po, long sysUserID)
        throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }


    @Override
    public void store(PreparedStatement stmt, SoilTicket po, long sysUserID)
        throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }
    
    /**
     * @param routeControls
     * @param soilTicketID boolean. Returns if <code>true</code> the SoilTicketID, 
     * else returns SoilTicketNumber
     * @return the SoilTicketNumbers for a list of <code>RouteControls</code>
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getSoilTicketNumbersForRouteControls(ArrayList routeControls, 
        boolean soilTicketID)
        throws ServerArchipelException {

        // A null or empty list returns null rather than an empty list, so callers have to check
        // for null.
        if (routeControls == null || routeControls.size() == 0) {
            return null;
        }

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The flag picks the selected column: soilticket_id when true, soilticketnumber when
            // false; either way the results are Long values.
            String sqlStatement = "select";

            if (soilTicketID) {
                sqlStatement = sqlStatement + " SOILTICKET_ID ";
            } else {
                sqlStatement = sqlStatement + " SOILTICKETNUMBER ";
            }

            sqlStatement = sqlStatement + 
                "from SOILTICKET where ROUTECONTROL_ID = ? ";

            // One prepared statement is reused for every route control; only the parameter changes
            // between runs.
            stmt = con.prepareStatement(sqlStatement);

            ArrayList al = new ArrayList();

            Iterator it = routeControls.iterator();

            while (it.hasNext()) {

                RouteControl rc = (RouteControl) it.next();

                // The result set from the previous route control is closed before the statement
                // runs again.
                DbUtils.close(rs);

                stmt.setLong(1, rc.getID());

                rs = stmt.executeQuery();

                // Values from all route controls go into one list in input order; a route control
                // listed twice contributes its tickets twice.
                while (rs.next()) {
                    al.add( Long.valueOf(rs.getLong(1)) );
                }

            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
    /**
     * Maps the four filterable properties to aliased columns for getCollection's filter; any other
     * name throws IllegalArgumentException, and a null property throws NullPointerException from
     * equals.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("routeControl")) {
            return "A.ROUTECONTROL_ID";
        } else if (property.equals("soilTicketNumber")) {
            return "A.SOILTICKETNUMBER";
        } else if (property.equals("invoiceNumber")) {
            return "A.INVOICENUMBER";
        } else if (property.equals("processed")) {
            return "A.PROCESSED";
        } else {
            throw new IllegalArgumentException("Wrong property : "+ property);
        }
    }
    
    /**
     * Updates the route information for a specific <code>SoilTicket</code>
     * based on the invoice number.
     * @param invoiceNumber long, the <code>SoilTicket</code> Invoice Number reference.
     * @param routeControl 
     * @param stop
     * @throws ServerArchipelException
     */
    @Override
    public void updateRouteControl(long invoiceNumber,
        RouteControl routeControl, Stop stop)
            throws ServerArchipelException {
        
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            
            con = Transaction.getConnection();

            // Audit fields, stop number and stop are set in both variants; the route control part
            // and the where clause are appended below.
            String sqlStatement = " UPDATE SOILTICKET set "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, ROUTESTOPNUMBER = ?, STOP_ID = ?, ";
            
            // Without a route control, only tickets for the invoice that currently have one are
            // cleared, so tickets already off a route keep their stored values.
            if (routeControl == null) {
                // It will be a disconnect from route
                sqlStatement = sqlStatement + " ROUTECONTROL_ID = null " +
                    " WHERE ROUTECONTROL_ID is not null AND INVOICENUMBER = ? ";   

            } else {
               // With a route control, a ticket is updated only when its route control differs or
               // is empty (null or 0 through nvl); a ticket already on this route control keeps
               // its old stop and stop number.
               sqlStatement = sqlStatement + " ROUTECONTROL_ID = ? " +
               " WHERE (ROUTECONTROL_ID <> ? OR nvl(ROUTECONTROL_ID, 0) = 0) " +
                        "AND INVOICENUMBER = ? "; 
            }
            
            // A missing stop gives stop number 0 and a NULL stop_id.
            int stopNo = 0;
            
            if (stop != null) {
                stopNo = stop.getStopNumber();
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            
            stmt.setInt(3, stopNo);
            
            if (stop != null) {
                stmt.setLong(4, stop.getID());
            } else {
                stmt.setNull(4,java.sql.Types.NUMERIC);
            }
            
            // The parameter count differs by variant: five when clearing, where 5 is the invoice
            // number, and seven when setting, where 5 and 6 are both the route control ID, for the
            // set and the comparison, and 7 is the invoice number.
            if (routeControl == null) {
                stmt.setLong(5, invoiceNumber);
            } else {
                stmt.setLong(5, routeControl.getID());
                stmt.setLong(6, routeControl.getID());
                stmt.setLong(7, invoiceNumber);
            }

            stmt.executeUpdate();

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(stmt);
       }
        
    }

    /**
     * Deletes soil tickets based on their Invoice Number
     * @param invoiceNr
     * @throws ServerArchipelException
     */
    @Override
    public void deleteSoilTickets(long invoiceNr) 
    throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {

            con = Transaction.getConnection();

            // Removes every ticket row with this invoice number, however many there are.
            String sqlStatement = "delete from soilticket " +
                "where invoicenumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, invoiceNr);

            stmt.executeUpdate();

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Locks both <code>SoilTicket</code>s and <code>SoilTicketLine</code>s.
     * @param routeControlID long route control ID reference
     * @throws ServerArchipelException
     */
    @Override
    public void lockSoilTicketsAndLines(long routeControlID)
            throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            // FOR UPDATE locks the matching ticket and line rows until the transaction ends;
            // because of the inner join, a ticket with no lines is not locked.
            stmt = con.prepareStatement("select st.soilticket_id, stl.soilticketline_id " +
               "\tfrom soilticket st, soilticketline stl " +
               "\twhere st.soilticket_id = stl.soilticket_id and " +
                        "\t\t\t\tst.routecontrol_id = ? for update");

            stmt.setLong(1, routeControlID);
            // The rows are never read; running the query is enough to take the locks.
            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    @Override
    public ArrayList getOutstandingTickets(long customerID, long buID)
            throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            AppServer.getInstance().getStatusID("WN", "20", getSession().getLocale());

            // Outstanding means not processed, in the given business unit, and still assigned to a
            // route control.
            String sqlStatement = "select SOILTICKET_ID, SOILTICKETNUMBER, COUNTDATE from SOILTICKET "
                    + "where CUSTOMER_ID = ? and PROCESSED = 'N' and PROCESSBUSINESSUNIT_ID = ? and ROUTECONTROL_ID is not NULL";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {

                // Returns light tickets holding only ID, ticket number and count date.
                SoilTicket st = new SoilTicket(rs.getLong(1));

                st.setSoilTicketNumber(rs.getLong(2));
                st.setCountDate(rs.getDate(3));

                al.add(st);

            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler returns after an error, so callers see null on failure and
        // an empty list when nothing matches.
        return null;

    }

    /**
     * Gets the number of copies to be printed for a soilticket  based on the
     * product groups that are involved for the particular soil ticket.
     * <br>
     * If no configuation was made regarding a soil ticket number of copies the
     * <code>method</code> will return <code>0</code>
     * @param ticketID long <code>SoilTicket</code> reference ID
     * @return int the number of copies to be printed for a soil ticket based
     * on the products that of it.
     * @throws ServerArchipelException
     */
    @Override
    public int getNoOfCopiesToPrint(long ticketID)
        throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Distinct keeps one row per product group and its configured copy count, so several
            // lines from one group count once; groups with no per-customer setting for the
            // ticket's customer add nothing.
            String sqlStatement = "select distinct P.PRODUCTGROUP_ID, PGPC.NUMBERSOILTICKETS from SOILTICKETLINE STL, "
                + "SOILTICKET ST, PRODUCT P, PRODUCTGROUPPERCUSTOMER PGPC " + 
                "where STL.SOILTICKET_ID = ST.SOILTICKET_ID and " +
                "ST.SOILTICKET_ID = ? and STL.PRODUCT_ID = P.PRODUCT_ID and " +
                "P.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID and PGPC.CUSTOMER_ID = "
                    + "ST.CUSTOMER_ID ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, ticketID);

            int result = 0;

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Copies add up over groups: a ticket with three lines in a group set to 2 copies
                // and one line in a group set to 1 yields 3.
                result += rs.getInt(2);
            }
            
            return result;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only after a handled error, giving 0 as when nothing is configured.
        return 0;

    }   

    @Override
    public void disconnectSoilTicketFromRouteControl(long invoiceNumber, long customerID) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = Transaction.getConnection();

            // Clears the route control for every ticket with this invoice number and customer, but
            // unlike updateRouteControl keeps the stop and stop number.
            stmt = con.prepareStatement( "update soilticket set routecontrol_id = null, " +
            "systemuser_id = ?, timestamp = ? " +
            "where invoicenumber = ? and customer_id = ?" );


                // The audit user comes from the session's user profile.
                stmt.setLong(1, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, invoiceNumber);
            stmt.setLong(4, customerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }
    
    @Override
    public void moveSoilTicketToNewRoute(long invoiceNumber, long customerID,
        long routeControlID, long stopID, long routeStopNumber) 
        throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = Transaction.getConnection();

            // Moves every ticket with this invoice number and customer to the new route control,
            // stop and stop number in one statement, and sets the audit values.
            stmt = con.prepareStatement( "update soilticket set routecontrol_id = ?, " +
                "stop_id = ?, routeStopNumber = ?, systemuser_id = ?, timestamp = ? " +
                "where invoicenumber = ? and customer_id = ?" );

            stmt.setLong(1, routeControlID);
            stmt.setLong(2, stopID);
            // The stop number arrives as a long, so it is bound with setLong.
            stmt.setLong(3, routeStopNumber);
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(6, invoiceNumber);
            stmt.setLong(7, customerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }
    
    /**
     * Method getSoilTicketsForStop.
     * @param stopID
     * @return ArrayList
     * @throws ServerArchipelException
     * 
     */
    @Override
    public ArrayList getSoilTicketsForStop(long stopID)
    throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Returns shells holding only the ticket ID for each ticket on the stop; an empty list
            // when none match.
            String sqlStatement = "select st.soilticket_id from soilticket st "
                + "where st.stop_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, stopID);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {

                al.add(new SoilTicket(rs.getLong(1)));

            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler returns after an error, so null means the query failed.
        return null;

    }

}
