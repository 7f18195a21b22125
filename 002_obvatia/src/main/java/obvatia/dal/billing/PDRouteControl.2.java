package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends obvatia.dal.PersistenceDelegate<RouteControl> implements obvatia.dal.billing.IPDRouteControl
{ 
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {    
        ResultSet rs = null;
        ArrayList al = null;        
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        String sqlFiltersBU = null;
        try
        {      
            // Slot 0 of the returned list is the full statement, slot 1 the where clause and slot
            // 2 the business unit filter; the later slots are optional, and a missing one means
            // nothing is bound for it.
            ArrayList rsList = getSQLStatementRC(sc, "", 0, 0, 0, 0);  
            sqlStatement = (String) rsList.get(0);
            if (rsList.size() > 1)
                sqlWhere = (String) rsList.get(1);
            if (rsList.size() > 2)
                sqlFiltersBU = (String) rsList.get(2);

            stmtRCCollection = con.prepareStatement(sqlStatement);
            int index = 1;
            
            if (sqlFiltersBU != null)
            {
                // The business unit parameter always takes position 1, so the selection criteria
                // variables are bound starting at 2 whenever this filter is present; binding them
                // in the other order would shift every parameter.
                stmtRCCollection.setLong(1, getSession().getCurrentBusinessUnit().getID());               
                index++;
            }
            if (sqlWhere != null)
                doBindVariables(index, stmtRCCollection, sc);
            
            rs = stmtRCCollection.executeQuery();  

            // The fetch size is only a sizing hint for the list; a driver may report 0, which
            // still gives a valid empty list that grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1); // ROUTECONTROL_ID
                RouteControl routecontrol = new RouteControl(id);

                long id2 = rs.getLong(2); // ROUTE_ID 
                routecontrol.setRoute(new Route(id2));

                routecontrol.setRouteListPrinted("Y".equals(rs.getString(3))); //ROUTELISTPRINTED
                routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(4))); //SOILTICKETPRINTED

                routecontrol.setInvoicesGenStatus(rs.getInt(5)); //INVOICESGENSTATUS
                routecontrol.setSoilcountstatus(rs.getInt(6)); //SOILCOUNTSTATUS
                routecontrol.setSettlementstatus(rs.getInt(7)); //SETTLEMENTSTATUS
                routecontrol.setPackingstatus(rs.getInt(8)); //PACKINGSTATUS

                routecontrol.setOriginalDrivingDate(rs.getDate(9)); // ORIGINALDRIVINGDATE
                routecontrol.setDrivingDate(rs.getDate(10)); //DRIVINGDATE

                // driver
                Employee driver = null;
                driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(11)); //DRIVERNUMBER
                routecontrol.setDriver(driver);            

                long id12 = rs.getLong(12); //PACKINGDAY_ID
                // wasNull must be called right after the getLong it checks, because getLong
                // returns 0 for SQL NULL; a null packing day stays null instead of becoming
                // Day(0).
                if (rs.wasNull())
                    routecontrol.setPackingDay(null);
                else
                    routecontrol.setPackingDay(new obvatia.bl.customer.Day(id12));

                routecontrol.setOverageAmount(rs.getDouble(13)); //OVERAGEAMOUNT        

                routecontrol.setVoucherAmount(rs.getDouble(14)); //VOUCHERAMOUNT        

                routecontrol.setTotalCashCollected(rs.getDouble(15)); //TOTALCASHCOLLECTED

                routecontrol.setTotalCodDelayed(rs.getDouble(16)); //TOTALCODDELAYED
                routecontrol.setTotalCodPayThisAmnt(rs.getDouble(17)); //TOTALCODPAYTHISAMNT
                routecontrol.setTotalCodUndelivered(rs.getDouble(18)); //TOTALCODUNDELIVERED

                routecontrol.setTotalCodPlusAdj(rs.getDouble(19)); //TOTALCODPLUSADJ
                routecontrol.setTotalCodMinusAdj(rs.getDouble(20)); //TOTALCODMINUSADJ

                routecontrol.setTotalCodPreBilled(rs.getDouble(21)); //TOTALCODPREBILLED

                routecontrol.setTotalChargeCollections(rs.getDouble(22)); //TOTALCHARGECOLLECTIONS

                routecontrol.setTotalChargePayThisAmnt(rs.getDouble(23)); //TOTALCHARGEPAYTHISAMNT
                routecontrol.setTotalChargeUndelivered(rs.getDouble(24)); //TOTALCHARGEUNDELIVERED
                routecontrol.setTotalChargePlusAdj(rs.getDouble(25)); //TOTALCHARGEPLUSADJ
                routecontrol.setTotalChargeMinusAdj(rs.getDouble(26)); //TOTALCHARGEMINUSADJ
                routecontrol.setTotalChargePreBilled(rs.getDouble(27)); //TOTALCHARGEPREBILLED
                routecontrol.setReturnTime(rs.getTime(28)); //RETURNTIME
                routecontrol.setReturnDate(rs.getDate(29)); //RETURNDATE
                routecontrol.setStartTime(rs.getTime(30)); //STARTTIME
                routecontrol.setLoadingDock(rs.getString(31)); //LOADINGDOCK
                routecontrol.setPackingDeadline(rs.getTime(32)); //PACKINGDEADLINE
                // truck
                Truck truck = new Truck();
                truck.setCode(rs.getString(33)); //TRUCKCODE
                routecontrol.setTruck(truck);

                routecontrol.setSystemUserID(rs.getLong(34)); //SYSTEMUSER_ID
                routecontrol.setTimestamp(rs.getTimestamp(35)); //TIMESTAMP
                // route
                routecontrol.getRoute().setRouteNumber(rs.getInt(36)); //ROUTENUMBER
                // depot
                long depot_id = rs.getLong(37); //DEPOT_ID
                // A null depot leaves the route without a depot, and the depot code in column 38
                // is read only when a depot exists.
                if (!rs.wasNull())
                {
                    routecontrol.getRoute().setDepot(new Depot(depot_id));
                    routecontrol.getRoute().getDepot().setCode(rs.getString(38)); //DEPOTCODE
                }
                else
                    routecontrol.getRoute().setDepot(null);
                // The driver was always set a few lines above, so this check always passes and the
                // employee id and name are always copied.
                if (routecontrol.getDriver() != null)
                {
                    routecontrol.getDriver().setID(rs.getLong(39)); //EMPLOYEE_ID
                    routecontrol.getDriver().setName(rs.getString(40)); //NAME
                }
                routecontrol.getTruck().setID(rs.getLong(41)); //TRUCK_ID
                routecontrol.getTruck().setDescription(rs.getString(42)); //TRUCKDESCRIPTION
                
                routecontrol.setPlant(new Plant(rs.getLong(43))); //PLANT_ID

                routecontrol.getRoute().setDescription(rs.getString(44)); //ROUTEDESCRIPTION
                
                routecontrol.setPocketPCStatus(rs.getInt(45)); //POCKETPC

                routecontrol.setStartMileage(rs.getDouble(46)); //STARTMILEAGE
                routecontrol.setEndMileage(rs.getDouble(47)); //ENDMILEAGE
                routecontrol.setStraightEvenReturnStatus(rs.getInt(48)); //STRAIGHTEVENRETURNST

                routecontrol.getRoute().setPutUpReportPerCustomer(rs.getInt(49)); //PUTUPREPORTPERCUSTOMER
                // These columns are compared by calling equals on the returned string, so a NULL
                // value throws a NullPointerException; the query must never return NULL for them,
                // unlike columns 3, 4, 72 and 75, which are compared the null-tolerant way.
                routecontrol.getRoute().setPutUpReportPerRoute(rs.getString(50).equals("Y")); //PUTUPREPORTPERROUTE
                routecontrol.getRoute().setPutUpReportPerDepot(rs.getString(51).equals("Y")); //PUTUPREPORTPERDEPOT
                routecontrol.getRoute().setPutUpReportPerRouteStop(rs.getInt(52)); //PUTUPREPORTPERROUTESTOP
                routecontrol.getRoute().setPrintSoilTicket(rs.getString(53).equals("Y")); //PRINTSOILTICKET
                routecontrol.getRoute().setPrintOrderForm(rs.getInt(54)); //PRINTORDERFORM
                routecontrol.getRoute().setBundleTagsFlatw(rs.getInt(55)); //BUNDLEINFOFLATW
                routecontrol.getRoute().setBundleTagsGarm(rs.getInt(56)); //BUNDLEINFOGARM
                routecontrol.setRouteSettlementPrinted(rs.getString(57).equals("Y")); //ROUTESETTLEMENTPRINTED

                routecontrol.setActiveStockCompleted(rs.getString(58).equals("Y")); //ACTIVESTOCKCOMPLETE
                routecontrol.setBulkPutUpRouteCompleted(rs.getString(59).equals("Y")); //BULKPUT
                routecontrol.setSafetyRemarks(rs.getString(60)); //SAFETYREMARKS
                routecontrol.getRoute().setSpareRoute(rs.getString(61).equals("Y")); //SPAREROUTE
                routecontrol.setOptimizingStatus(rs.getInt(62)); //OPTIMIZING        
                Date exportDate = rs.getDate(63); // export date
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate); 
                
                // Columns 64 and 65 are read only when hasBDE() is true, so the statement from
                // getSQLStatementRC must carry them in that case or these reads fail.
                if (hasBDE())
                {
                    // number of stops
                    routecontrol.setNumberOfStops(rs.getInt(64)); //NUMBEROFSTOPS
                    // The in-progress count arrives as a string and is parsed with a fallback of
                    // 0, so a null or non-numeric value yields no progress instead of an
                    // exception.
                    int stops = ABSUtil.toInt(rs.getString(65), 0); //STOPSINPROGRESS_2
                    routecontrol.setStopsInProgress(stops);
                    
                    // The percentage is integer division truncated toward zero, e.g. 7 of 9 stops
                    // gives 700 / 9 = 77; a zero stop count is checked first so the division can
                    // never throw on zero.
                    if (rs.getInt(64) == 0 || stops == 0)                    
                        routecontrol.setPercentage(0);
                    else
                        routecontrol.setPercentage((100 * stops) / rs.getInt(64));                        
                    
                }
                
                routecontrol.getRoute().setSplitPerPackingDept(rs.getString(66).equals("Y")); //SPLITPERPACKINGDEPT
                routecontrol.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(67))); //DELIVERYSCHEME_ID
                routecontrol.getRoute().getDeliveryScheme().setCode(rs.getString(68)); //schemecode
                routecontrol.getRoute().getDeliveryScheme().addDescription(
                    new DescriptionObject(' ', getSession().getCurrentLanguage(), 
                    rs.getString(69))); //description

                routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(70))); //drivingday_id
                // mobile device
                if (routecontrol.getDriver() != null)
                {
                    long deviceID = rs.getLong(71); // mobiledevice_id
                    if (!rs.wasNull())
                        routecontrol.getDriver().setMobileDevice(new MobileDevice(deviceID));
                    else
                        routecontrol.getDriver().setMobileDevice(null);
                }
                
                routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(72)));  //  truckReloadCalculated
                routecontrol.setSortingStatus(rs.getInt(73));                
                routecontrol.setTruckcode(rs.getString(74));
                routecontrol.getRoute().setPrintPickListRSC("Y".equals(rs.getString(75))); //printpickliststatus from route
                
                // Column 76 is skipped in this full load and used only by the performance loader.
                routecontrol.setScrutinyStatus(rs.getInt(77)); // scrutinystatus
                
                routecontrol.setPackingNoteGeneration(rs.getInt(78)); //packingnotegeneration
                long collectWorkstationID = rs.getLong(79); //collectworkstation_id
                if (rs.wasNull())
                {
                    routecontrol.setCollectWorkstation(null);
                }
                else 
                { 
                    Workstation collectWorkstation = new Workstation(collectWorkstationID);
                    // Each row with a collect workstation triggers a separate load while this
                    // result set is still open, so large results cost one extra lookup per such
                    // row.
                    this.genericLoad(collectWorkstation);
                    routecontrol.setCollectWorkstation(collectWorkstation); 
                }
                routecontrol.setLockWorkstationID(rs.getLong(80)); //LOCKWORKSTATION_ID
                routecontrol.setLockTimestamp(rs.getTimestamp(81)); //LOCKSTIMESTAMP

                al.add(routecontrol);
            }
        }
        catch(SQLException e)
        {
            // Errors go to the central handler; if it returns instead of throwing, the caller
            // receives the partly filled list or null.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                // The result set is closed before its statement, and a failure while closing is
                // passed to the same handler rather than hiding the result.
                DbUtils.close(rs);                
                if (stmtRCCollection != null)
                    stmtRCCollection.close();
            }            
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }        
        return al;
    }
    
    /**
     * The extra arguments give the positions of the visible columns and the computed columns so
     * the statement builder can arrange the select list; the row reading below still uses fixed
     * column numbers.
     */
    @Override
    public ArrayList getCollectionPerformance(SelectionCriteria sc, String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) throws ServerArchipelException
    {    
        ResultSet rs = null;
        ArrayList al = null;
        PreparedStatement stmtRCCollection = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        String sqlWhere = null;
        String sqlFiltersBU = null;
        try
        {            
            ArrayList rsList = getSQLStatementRC(sc, visibleColumns, idxRouteSpare, indexOfNoStops, indexOfStopsInProgress, indexOfPercentage);
            sqlStatement = (String) rsList.get(0);
            if (rsList.size() > 1)
                sqlWhere = (String) rsList.get(1);
            if (rsList.size() > 2)
                sqlFiltersBU = (String) rsList.get(2);

            stmtRCCollection = con.prepareStatement(sqlStatement);
            int index = 1;
            
            if (sqlFiltersBU != null)
            {
                stmtRCCollection.setLong(1, getSession().getCurrentBusinessUnit().getID());               
                index++;
            }
            if (sqlWhere != null)
                doBindVariables(index, stmtRCCollection, sc);
            
            rs = stmtRCCollection.executeQuery();  

            // No fetch size hint is used here; the list simply grows as rows are read.
            al = new ArrayList();
            while (rs.next())
            {
                long id = rs.getLong(1); // ROUTECONTROL_ID
                
                // This constructor takes the scalar columns in its own parameter order, which does
                // not follow the column order, e.g. column 72 comes right after column 32; any
                // change to either side must keep the two lined up.
                RouteControl routecontrol = new RouteControl(
                    id, "Y".equals(rs.getString(3)), "Y".equals(rs.getString(4)), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), 
                    rs.getDate(9), rs.getDate(10), rs.getDouble(13), rs.getDouble(14), rs.getDouble(15), rs.getDouble(16), rs.getDouble(17), 
                    rs.getDouble(18), rs.getDouble(19), rs.getDouble(20), rs.getDouble(21), rs.getDouble(22), rs.getDouble(23), rs.getDouble(24), 
                    rs.getDouble(25), rs.getDouble(26), rs.getDouble(27), rs.getTime(28), rs.getDate(29), rs.getTime(30), rs.getString(31), rs.getTime(32), 
                    "Y".equals(rs.getString(72)), rs.getInt(73), rs.getString(74), rs.getInt(45), rs.getDouble(46), rs.getDouble(47), rs.getInt(48), 
                    rs.getString(57).equals("Y"), rs.getString(58).equals("Y"), rs.getString(59).equals("Y"), rs.getString(60), rs.getInt(62), 
                    rs.getLong(34), rs.getTimestamp(35), "Y".equals(rs.getString(76)), 
                    rs.getInt(77), rs.getInt(78));
                                
                // The session flags are cast to Boolean and unboxed, so a missing flag throws a
                // NullPointerException; every SHOW flag used here must be set in the session
                // before this is called.
                if ((Boolean) getSessionVariable("SHOWCOLUMNDRIVER"))
                {
                    long empID = rs.getLong(39); //EMPLOYEE_ID
                    // A driver object is built only when an employee row was joined, so rows
                    // without a driver leave the driver field unset.
                    if (!rs.wasNull())
                    {
                        DTOEmployee driver = new DTOEmployee(empID, rs.getLong(11), rs.getString(40));                        
                        routecontrol.setDTODriver(driver);
                        long deviceID = rs.getLong(71); // mobiledevice_id
                        if (!rs.wasNull())
                            routecontrol.getDTODriver().setDTOMobile(new DTONumber(deviceID));
                        else
                            routecontrol.getDTODriver().setDTOMobile(null);
                    }
                }
                long id12 = rs.getLong(12); //PACKINGDAY_ID
                // Unlike the full load, a null packing day is simply not set, so the default from
                // the constructor stays in place.
                if (!rs.wasNull())
                    routecontrol.setPackingDay(new obvatia.bl.customer.Day(id12));
                
                if ((Boolean) getSessionVariable("SHOWCOLUMNTRUCK"))
                {
                    long truckID = rs.getLong(41);
                    if (!rs.wasNull()) // TRUCK_ID
                        routecontrol.setDTOTruck(new DTOCodeDesc(truckID, rs.getString(33), rs.getString(42)));
                }
                
                if ((Boolean) getSessionVariable("SHOWCOLUMNROUTE")) 
                {
                    routecontrol.setDTORoute(rs.getLong(2), rs.getInt(36), rs.getString(44),  
                        rs.getString(61).equals("Y"), rs.getInt(54), 
                        ((Boolean) getSessionVariable("SHOWDELIVERYSCHEME")) ?
                            new DeliveryScheme(rs.getLong(67), rs.getString(68), 
                            new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(69))) : 
                            null); 
                            //SPAREROUTE, PRINTORDERFORM, DELIVERYSCHEMECODE, DELIVERYSCHEMEDESCRIPTION
                    
                    if ((Boolean) getSessionVariable("SHOWDEPOT"))
                    {
                        long depot_id = rs.getLong(37); //DEPOT_ID
                        if (!rs.wasNull())
                            routecontrol.getDTORoute().setDepot(new Depot(depot_id, rs.getString(38))); // DEPOTCODE
                    }                    
                }
                Date exportDate = rs.getDate(63); // export date
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate);
                // number of stops
                if (hasBDE() && ((Boolean) getSessionVariable("SHOWCOLUMNNOSTOPS")))
                {                                
                    routecontrol.setNumberOfStops(rs.getInt(64)); //NUMBEROFSTOPS
                    int stops = ABSUtil.toInt(rs.getString(65), 0); //STOPSINPROGRESS_2
                    routecontrol.setStopsInProgress(stops);
                    
                    if (rs.getInt(64) == 0 || stops == 0)                    
                        routecontrol.setPercentage(0);
                    else
                         routecontrol.setPercentage((100 * stops) / rs.getInt(64));                        
                }
                
                al.add(routecontrol);
            }
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs);                
                if (stmtRCCollection != null)
                    stmtRCCollection.close();
            }            
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }        
        return al;
    }
    
    @Override
    public List<RouteControl> getAvailableRouteControl(SelectionCriteria sc) throws ServerArchipelException
    {       
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;        
        List<RouteControl> al = null;
        try
        {
            String sqlStatement = "SELECT A.ROUTECONTROL_ID, A.ROUTE_ID, A.DRIVINGDATE, ROUTE.ROUTENUMBER, A.PLANT_ID, ROUTE.DESCRIPTION, A.DRIVERNUMBER, A.RETURNSTATUS " +
                    " FROM ROUTECONTROL A, ROUTE " + 
                    "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID ";
         
            // Extra conditions are joined with AND onto the fixed join clause, and their variables
            // are bound from position 1 because this statement has no business unit parameter.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND "+sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);  
            rs = stmt.executeQuery();      
      
            al = new ArrayList<RouteControl>();
            RouteControl routecontrol;
            while (rs.next())
            {
                long id = rs.getLong(1); //ROUTECONTROL_ID
                routecontrol = new RouteControl(id);
                
                long id2 = rs.getLong(2); // ROUTE_ID 
                routecontrol.setRoute(new Route(id2));
                routecontrol.setDrivingDate(rs.getDate(3)); //DRIVINGDATE
                routecontrol.getRoute().setRouteNumber(rs.getInt(4)); //ROUTENUMBER       
                routecontrol.setPlant(new Plant(rs.getLong(5))); //PLANT_ID
                routecontrol.getRoute().setDescription(rs.getString(6)); //ROUTEDESCRIPTION
                // driver
                Employee driver = null;
                driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(7)); //DRIVERNUMBER
                routecontrol.setDriver(driver);
                routecontrol.setReturnStatus(rs.getInt(8)); //RETURNSTATUS
                long idDriver = 0;
                // used in the generic load
                idDriver = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER", routecontrol.getDriver().getEmployeeNumber(), "PLANT_ID", routecontrol.getPlant().getID());
                routecontrol.getDriver().setID(idDriver);
                // The driver details are loaded by the id found above, so the id must be set
                // first.
                genericLoadInfo(routecontrol.getDriver());
                
                al.add(routecontrol);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {        
            DbUtils.close(rs, stmt);      
        }
        return al;
    }
}
