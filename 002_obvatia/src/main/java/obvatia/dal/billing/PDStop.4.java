package obvatia.dal.billing;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.io.StringReader;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop{
    private IPDRouteStop pdRouteStop;
    private IPDStraightEvenReturn pdStraightEvenReturn;
    private IPDCustomer pdCustomer;
    private IPDPackingNote pdPackingNote;
    private IPDClientDeliveryNote pdClientDeliveryNote;

    @Override
    public void loadInfo(PreparedStatement stmt,Stop po) throws Exception { 
        ResultSet rs = null;
        
        final boolean hasBagTag =hasBagTag ();
        try {

            if (hasBagTag)
            {
                // The column order here must match the read order below. The last six subqueries
                // give generated, processed, received, sorted, to-be-returned and returned-sorted
                // bag counts.
                final String LOAD_BAGTAG =
                        "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime  "+
                         ", A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp  "+
                         ", A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate, A.inscanStartDate"+
                         ", A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt "+
			", A.UNLOADINGSTATUS, A.SORTINGSTATUS, " +
			"(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID ), "+ 
			"(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = " +
			"(SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') ), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), " +
			"(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1) "+
                         "from STOP A where stop_id = ? " ;
                // The caller's statement is replaced, so close it first to avoid leaving it open.
                if (stmt != null)
                    stmt.close();
                stmt=Transaction.getConnection().prepareStatement(LOAD_BAGTAG);
            }
            int index = 1;
            Stop stop = (Stop) po;
            // Set all attributes 
            stmt.setLong(index,stop.getID());
            index++;

            rs = stmt.executeQuery();

            if(rs.next()) {
                // Column 1 is stop_id, which is already known from the parameter, so reading
                // starts at column 2.
                index = 2;
                // All attributes must be mapped to corresponding entity
                long id1 = rs.getLong(index++);
                // wasNull is needed because getLong returns 0 for SQL NULL; a 0 id must not become
                // a reference.
                if(rs.wasNull())
                    stop.setRouteControl(null);
                else
                    stop.setRouteControl(new RouteControl(id1));		

                long id2 = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setRouteStop(null);
                else
                    stop.setRouteStop(new RouteStop(id2));		

                long id3 = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setCustomer(null);
                else
                    stop.setCustomer(new Customer(id3));		

                stop.setStopNumber(rs.getInt(index++));

                stop.setArrivalTime(rs.getTime(index++));

                stop.setDepartureTime(rs.getTime(index++));

                stop.setTravelMinutes(rs.getInt(index++));

                stop.setVisitMinutes(rs.getInt(index++));

                stop.setRouteListInstructions(getStrFromReader(
                rs.getCharacterStream(index++)));

                stop.setSystemUserID(rs.getLong(index++));

                stop.setTimestamp(rs.getTimestamp(index++));

                long id4 = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setMoveToStop(null);
                else
                    stop.setMoveToStop(new Stop(id4));		

                stop.setStatus(rs.getInt(index++));
                stop.setDeliveryFee(rs.getInt(index++));
                long id5 = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setReasonCode(null);
                else
                    stop.setReasonCode(new ReasonCode(id5));		

                stop.setContainerNumber(rs.getString(index++));

                stop.setSoilCountStartDate(rs.getTimestamp(index++));

                stop.setInscanStartDate(rs.getTimestamp(index++));

                stop.setServices(rs.getInt(index++));

                long id6 = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setDeliveryPoint(null);
                else
                    stop.setDeliveryPoint(new DeliveryPoint(id6));		

                long id7 = rs.getLong(index++);
                if(rs.wasNull())
                    stop.setContactPerson(null);
                else
                    stop.setContactPerson(new ContactPerson(id7));		

                stop.setStopType(rs.getInt(index++));

                stop.setScrutinyStatus(rs.getInt(index++)); 
                stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));

                // A NULL column leaves the stop's existing value in place instead of clearing it.
                String pdfDocCntRpt = rs.getString(index++);
                if (!rs.wasNull()) {
                    stop.setPdfDocCntRpt(pdfDocCntRpt);
                }
		
		                // The ten extra columns exist only in the bag-tag query; reading them from
		                // the caller's statement would run past its column list.
		                if (hasBagTag)
		                {
				
		                stop.setUnloadingStatus(rs.getInt(index++));
		                stop.setSortingStatusBag(rs.getInt(index++));
				
				stop.setNoOfBagsGenerated(rs.getInt(index++)); // OF generated by sender till now
                
				// Derived, never read: generated bag tags minus those on packing notes in status
				// code '30'. Example: 10 generated, 7 processed gives 3 not processed.
				stop.setNoOfBagsProcessed(rs.getInt(index++)); // OF bagtags printed by sender till now
				stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated()-stop.getNoOfBagsProcessed()); // sender has not generated bag yet
				
				stop.setNoOfBagsReceived(rs.getInt(index++)); // proccessed bagtags
				stop.setNoOfBagsSorted(rs.getInt(index++)); // OF sorted bagtags
				stop.setNoOfBagsToSort(stop.getNoOfBagsReceived()-stop.getNoOfBagsSorted()); // proccessed bagtags waiting to be sorted
				
				stop.setNoOfBagsToBeReturned(rs.getInt(index++)); // OF generated by receiver 
                
				stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
				// This overwrites the to-sort count set a few lines above, so only the return-bag
				// difference survives. Example: 6 to be returned, 2 sorted gives 4, whatever the
				// received and sorted counts were.
				stop.setNoOfBagsToSort(stop.getNoOfBagsToBeReturned()-stop.getNoOfBagsToBeReturnedSorted());
		                }

            } else {
                // No row for this id is reported as a NO_DATA_FOUND SQL error rather than leaving
                // the stop half loaded.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
            }

        } finally { 
            // Cleanup resources 
            try {
                // Closing runs even after a failed query; a failure to close is only logged so it
                // never hides the original exception.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }

    }

    /**
     *@see {@link IPDStop#loadDetails(Stop)}
     */
    public void loadDetails(Stop stop) throws ServerArchipelException {
        // The stop it was moved to is loaded in full, which needs the move-to reference read by
        // loadInfo.
        if (stop.getMoveToStop() != null) {
            loadInfo(stop.getMoveToStop());
        }

        stop.setMoveOutStop(getMoveOutStop(stop.getID()));

        //load customer short info
        pdCustomer.loadCustomerShortInfo(stop.getCustomer());
        
        //load stop address
        if (stop.getDeliveryPoint() != null) {
            genericLoadInfo(stop.getDeliveryPoint());
        } 
        
        //load stop contact information!!!
        if (stop.getContactPerson() != null) {
            genericLoadInfo(stop.getContactPerson());
        }
        
        if (stop.getRouteStop() != null) {
           
            // The route stop code is loaded only with the ROUTESORTING module and ROUTECODECHECK
            // equal to 2.
            boolean hasROUTESORTING = AppServer.getInstance().hasModule("ROUTESORTING");
            int ssRouteCodeCheck = AppServer.getIntSettingValue("ROUTECODECHECK");
            if ( hasROUTESORTING) {
                if (ssRouteCodeCheck == 2) // when the setting is 2, load the route stop code
                    stop.setRouteStopCode(getRouteStopCode(stop.getRouteStop().getID()));
            }
        }
    }

    
    /**
     * Binds every STOP column in one fixed order shared by the insert and update statements. When
     * creating, the new id is bound first; when storing, the id is bound last for the WHERE
     * clause. Returns the new id on create and 0 on store.
     */
    public long createOrStore(PreparedStatement pStmt,PersistentObject po,long sysUserID,boolean createOperation) throws Exception{ 
        
        long id = 0;
        int rows = 0;
        
            int index = 1;

            Stop stop = (Stop) po;
            //Set ID field for new record
            if(createOperation){
                // The id is taken before binding and written back to the object, so the caller
                // sees it even if the insert later fails.
                id = getTableNextID(Transaction.getConnection(), "STOP");
                pStmt.setLong(index++, id);
                po.setID(id);

                // A new stop always takes its container number from the route stop, overwriting
                // any value already on the stop.
                if (stop.getRouteStop() != null && stop.getRouteStop().getContainerNumber() != null) {
                    stop.setContainerNumber(stop.getRouteStop().getContainerNumber());
                } else {
                    stop.setContainerNumber(null);
                }
            }

            if (stop.getRouteControl() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getRouteControl().getID());
            index++;
            if (stop.getRouteStop() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getRouteStop().getID());
            index++;
            if (stop.getCustomer() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getCustomer().getID());
            index++;

            pStmt.setInt(index++, stop.getStopNumber());

            pStmt.setTime(index, stop.getArrivalTime());
            index++;
            pStmt.setTime(index, stop.getDepartureTime());
            index++;

            pStmt.setInt(index++, stop.getTravelMinutes());

            pStmt.setInt(index++, stop.getVisitMinutes());

            // The stream length is the string's character count, which the CLOB bind needs.
            if (stop.getRouteListInstructions() != null) {
                pStmt.setCharacterStream(
                        index++,
                        new StringReader(stop.getRouteListInstructions()),
                        stop.getRouteListInstructions().length());
            } else {
                pStmt.setNull(index++, Types.CLOB);
            }

            pStmt.setLong(index++, sysUserID);

            // The row timestamp is the server's current time, not the value held on the stop.
            pStmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

            if (stop.getMoveToStop() == null)
                pStmt.setNull(index++, Types.NUMERIC);
            else
                pStmt.setLong(index++, stop.getMoveToStop().getID());

            pStmt.setInt(index++, stop.getStatus());

            pStmt.setInt(index++, stop.getDeliveryFee());

            if (stop.getReasonCode() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getReasonCode().getID());
            index++;

            pStmt.setString(index++, stop.getContainerNumber());

            pStmt.setTimestamp(index++, stop.getSoilCountStartDate());

            pStmt.setTimestamp(index++, stop.getInscanStartDate());

            pStmt.setInt(index++, stop.getServices());

            if (stop.getDeliveryPoint() == null)
                pStmt.setNull(index, Types.NUMERIC);
            else
                pStmt.setLong(index, stop.getDeliveryPoint().getID());
            index++;

            // Contact person
            if (stop.getContactPerson() == null) {
                pStmt.setNull(index, Types.NUMERIC);
            } else {
                pStmt.setLong(index, stop.getContactPerson().getID());
            }
            index++;

            pStmt.setInt(index++, stop.getStopType());

            pStmt.setInt(index++, stop.getScrutinyStatus());

            pStmt.setInt(index++, stop.getEmailStatusCNTUsageRpt());

            if (stop.getPdfDocCntRpt() == null) {
                pStmt.setNull(index++, Types.VARCHAR);
            } else {
                pStmt.setString(index++, stop.getPdfDocCntRpt());
            }

            // Fields for WHERE Clause!!!
            if (!createOperation) {
                pStmt.setLong(index++, po.getID());
            }

            // A create always returns the new id; an update touching no rows means the stop no
            // longer exists.
            rows = pStmt.executeUpdate();

            //if no records where updated in store operation - throw exception
            if( !createOperation && rows == 0 ){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND); 
            }
        
        return id;
    }

    /**
     * @see IPDStop#create(PreparedStatement, Stop, long)
     */
    public long create(PreparedStatement pStmt,Stop po,long sysUserID) throws Exception{
        return createOrStore(pStmt, po, sysUserID, true);                   
    }

    /**
     * @see IPDStop#store(PreparedStatement, Stop, long)
     */
    public void store(PreparedStatement pStmt,Stop po,long sysUserID) throws Exception{
         createOrStore(pStmt,po, sysUserID, false);
    }

    /**
     * @see IPDStop#getDBColumnByProperty(String)
     */
    public String getDBColumnByProperty(String property) {
        // Maps a sort or filter property to a SQL column. Names with r., rc., povh., emp. and rs.
        // prefixes work only in queries that join those aliases. An unknown name throws.
        if(property.equals("routeControl"))
        {
            return "A.ROUTECONTROL_ID";
        }
        else if(property.equals("customer"))
        {
            return "A.CUSTOMER_LINK_ID";
        }
        else if(property.equals("status"))
        {
            return "A.STATUS";
        }
        else if(property.equals("routeStop"))
        {
            return "A.ROUTESTOP_ID";
        }
        
        else if(property.equals("departureTime")){
            return "A.DEPARTURETIME";
        }
        
        else if(property.equals("routeListInstructions")){
            return "A.ROUTELISTINSTRUCTIONS";
        }
        else if(property.equals("arrivalTime")){
            return "A.ARRIVALTIME";
        }
        else if(property.equals("departureTime")){
            return "A.DEPARTURETIME";
        }
        else if(property.equals("visitMinutes")){
            return "A.VISITMINUTES";
        }
        else if(property.equals("soilcountstartdate")){
            return "A.SOILCOUNTSTARTDATE";
        }
        else if (property.equals("inscanStartDate")) {
            return "A.INSCANSTARTDATE";
        }
        else if (property.equals("stopNumber")) {
            return "A.STOPNUMBER";
        }
        else if (property.equals("routeNumber")) {
            return "r.routenumber";
        }
        else if (property.equals("routeDescription")) {
            return "r.description";
        }
        else if (property.equals("drivingDayDescription")) {
            return "r.DRIVINGDAY_ID";
        }
        else if (property.equals("drivingDate")) {
            return "rc.drivingdate";
        }
        else if (property.equals("reasoncodeDesc")) {
            return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode", String.valueOf(getSession().getCurrentLanguage().getID()));
        }
        else if (property.equals("povhVisitDate")) {
            return "povh.visitdatetime";
        } else if (property.equals("povhBarcode")) {
            return "povh.barcode";
        } else if (property.equals("povhIsScanned")) {
            return  " povh.scanned";
        } else if (property.equals("driverName")) {
            return "emp.name";
        } else if (property.equals("routeStopType")) {
            return "rs.stoptype";
        }
        else{
            throw new IllegalArgumentException("Wrong property : "+property);
        }
    }
    
    
    /**
     * Caches the packing-note check per customer for one run, so each customer is queried once
     * even across many route stops.
     */
    private boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date drivingDate,
                                                             HashMap<Long, Boolean> hmCustPN) throws ServerArchipelException{
        if(hmCustPN.containsKey(customerID)){
            return hmCustPN.get(customerID);
        }else
        {
            final boolean result = pdPackingNote.arePackingNotesForCustomerRouteDate(customerID, routeID, drivingDate);
            hmCustPN.put(customerID, result);
            return result;
        }  
    }
    
    /**
     * @see IPDStop#createStopsForRouteControl(RouteControl)
     */
    public void createStopsForRouteControl(RouteControl rc) throws ServerArchipelException { 
        
        
        try {
            ArrayList<RouteStop> routestops = pdRouteStop.getRouteStopsForRouteControlCreation(rc.getRoute().getID());
            DeliverySchemeProcedures dsProcedures = Main.getBean(DeliverySchemeProcedures.class);
            final int intPICKUPSTREVENATTEMPSTOP = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
        
            final boolean hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");
            ArrayList<Stop> stops = new ArrayList<Stop>();
            HashMap<Long, Boolean> listCustomersVisited = new HashMap<Long, Boolean>();
            HashMap<Long, Boolean> customersHavePackingNotes = new HashMap<Long, Boolean>();
            if(routestops != null)
            {
                Iterator<RouteStop> it = routestops.iterator();

                RouteStop rs = null;
                boolean isCustomerVisited;
                long customerID;
                boolean isCustomerActive;
                boolean isCustomerActiveForDrivingDate;
                while(it.hasNext()){
                    rs = it.next();
                    isCustomerVisited = false;

                    isCustomerActive = rs.getCustomer().isActive();
                    
                    // Status 4 is set below when the driving date falls after the customer's
                    // inactive date; 0 otherwise.
                    isCustomerActiveForDrivingDate = ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getCustomer().getDateInactive()) <= 0;

                    customerID = rs.getCustomer().getID();

                    if(isCustomerActive){
                        // Visit checks are cached per customer. A failed check is logged and
                        // leaves the customer unvisited, and it is not cached, so it will be
                        // retried for that customer's next route stop.
                        if(listCustomersVisited.containsKey(customerID)){
                            isCustomerVisited = listCustomersVisited.get(customerID);
                        }else{
                            try {
                                isCustomerVisited = dsProcedures.isCustomerVisited(rc.getDrivingDate(), customerID, true);
                                listCustomersVisited.put(customerID, isCustomerVisited);

                            } catch (Exception ex) {
                                ExceptionHandlerServer.handleWithLogOnly(ex, "Failed to determine if customer is visited !!!");
                            }
                        }
                    }

                    // Active date is inclusive and inactive date exclusive, so a route stop ending
                    // on the driving date gets no stop.
                    if(isCustomerActive && isCustomerVisited &&
                            ABSUtil.compareSQLDates(rs.getActiveDate(), rc.getDrivingDate()) <= 0 &&
                            ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInactiveDate()) < 0 &&
                            dsProcedures.isDateInDelSchemeList(
                            rc.getDrivingDate(), pdRouteStop.getDeliverySchemePerStop(rs.getID()))) 
                    {
                        // Stop type 4 is skipped when the customer has no packing notes for this
                        // route and date.
                        if (rs.getStopType() == 4 &&
                                !arePackingNotesForCustomerRouteDate(customerID, rc.getRoute().getID(), rc.getDrivingDate(), customersHavePackingNotes)) {
                            continue;
                        }
                        
                        Stop stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(rs.getStopNumber());
                        stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4 );
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        // Instructions are copied only when the driving date lies within the
                        // instruction start and end dates, both inclusive.
                        if (ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsStartDate()) >= 0 &&
                            ABSUtil.compareSQLDates(rc.getDrivingDate(), rs.getInstructionsEndDate()) <= 0) {
                            stop.setRouteListInstructions(rs.getRoutListInstructions());
                        }
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());

                        // With SCRUTINY each stop is inserted at once and its notes are relinked
                        // one at a time. Otherwise stops are collected and written in one batch.
                        if (hasScrutiny) {
                            stop.setID(create(stop));
                            
                             // update Packingnotes - make them refer to the new stop 
                            pdPackingNote.updatePackingNotesForCustomerRouteDate(customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            pdClientDeliveryNote.updateClientDeliveryNotesForCustomerRouteDate(customerID, rs.getRoute().getID(), rc.getDrivingDate(), stop.getID(), rc.getID(), stop.getStopNumber(),rs.getDeliveryPoint() != null ? rs.getDeliveryPoint().getID() : -1);
                            
                        } else {
                            // Set HasContact for Non Scrutiny Case!!!!!
                            stop.setHasContact(true);
                            stops.add(stop);
                        }

                    }
                    else if( (intPICKUPSTREVENATTEMPSTOP == 2 || intPICKUPSTREVENATTEMPSTOP == 3)  &&
                            ( !isCustomerActive || !isCustomerVisited) &&
                            pdStraightEvenReturn.existsRecordsInYearlyStop(customerID, rc.getDrivingDate(), rs.getDeliveryPoint()))
                    {
                        // - table STOP: Records are inserted only if STR is present for that stop
                        Stop stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(rs.getStopNumber());
                        stop.setStatus(isCustomerActiveForDrivingDate ? 0 : 4 );
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());

                        if (hasScrutiny) {
                            stop.setID(create(stop));
                        } else {
                            stops.add(stop);
                        }
                    }
                }

                if(!hasScrutiny){
                    batchInsertStops(stops);
                    // Filtering comes after the batch insert, so every stop is saved but only
                    // contact stops relink notes.
                    stops.removeIf(p -> !p.isHasContact());
                    pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(stops);
                    pdClientDeliveryNote.batchUpdateClientDeliveryNotesForCustomerRouteDate(stops);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        }
    }
    /**
     * True when this route stop has any stop on today or a later driving date. A missing count row
     * or an error goes to the handler and yields false if it does not throw.
     */
    public boolean existsActiveStop(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            final String LOAD_PRESTOPS_FROM_PREVIOUS_STOP_STMT =
                    "select count(*) from STOP S, ROUTECONTROL RC where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.ROUTESTOP_ID = ? and RC.DRIVINGDATE >= ? ";

            String sqlStatement = LOAD_PRESTOPS_FROM_PREVIOUS_STOP_STMT;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, routeStopID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            if(rs.next()){
                return rs.getInt(1) == 0 ? false : true;
            }else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;

    }
}
