/*
 * Reads and writes ROUTECONTROL rows and answers route-control questions that join stops, packing
 * notes, invoices, bag tags and route-assistant transactions. The constructor fills the inherited
 * CREATE, STORE, LOAD and REMOVE texts. createOrStore binds those statements and loadInfo reads
 * them strictly by column position, while the actionsBefore/After hooks add driver defaults, stop
 * creation, packing-status recalculation and bag-tag updates around inserts and stores. List
 * queries turn criteria into SQL through getSQLWhere and getDBColumnByProperty, and
 * getSQLStatementRC first sets session flags that its callers read back while mapping rows. Every
 * method works on the shared connection from Transaction.getConnection, and most pass errors to
 * ExceptionHandlerServer instead of throwing them.
 */
package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import obvatia.bl.billing.ARBalance;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServer;
import java.sql.Time;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import java.util.Iterator;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.plant.DistrictPlant;
import java.util.HashMap;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.dto.billing.DTOStopDetailsCGP;
import java.util.Collections;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.RouteStop;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.pa.PARouteControlDTO;

/**
 * Spring repository for RouteControl rows, declared final. The four delegate fields below are not
 * assigned anywhere in this class, so the methods that use them expect them to be set before they
 * run.
 */
@Repository
@SuppressWarnings("unchecked")
public final class PDRouteControl
	extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	/**
	 * Employee delegate used when a driver has to be written. createOrStore asks it for the stored
	 * driver of a route control whose driver object is incomplete, and actionsBeforeCreatePO asks
	 * it for the route's driver when a new route control has none.
	 */
	private IPDEmployee pdEmployee;
	/**
	 * Invoice header delegate. getRoutesForCheckInScreen calls it once per row to total the
	 * invoice amounts, and those totals then replace ten of the route control's own adjustment,
	 * pay-this, collection, undelivered and delayed totals.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	/**
	 * Stop delegate. It creates the stops of a newly inserted route control, removes stops in
	 * deleteStop, and tells getCollectionForSampleInvoices whether a route control has only
	 * pick-up stops.
	 */
	private IPDStop pdStop;
	/**
	 * Bag tag delegate, called from actionsAfterStorePO after each store, and only when the
	 * BAGTAGS module is present.
	 */
	private IPDBagTag pdBagTag;

	/**
	 * Fills the SQL texts and column tables used by the inherited persistence code. The
	 * placeholder order of CREATE and STORE and the column order of TABLE_FIELDS are fixed
	 * contracts, because createOrStore binds and loadInfo reads strictly by position. A column
	 * added here must be added at the same place in those methods as well.
	 */
	@SuppressWarnings("rawtypes")
	public PDRouteControl() {
		// Lists 66 columns with 66 placeholders. createOrStore binds them in exactly this order,
		// starting with the new id and ending with lock workstation, lock timestamp, relief driver
		// and return status.
		CREATE = 
			"insert into ROUTECONTROL " +
			"(routecontrol_id, route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus " +
			"\t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id " +
			"\t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered " +
			"\t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered " +
			"\t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime " +
			"\t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp " +
			"\t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted " +
			"\t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated, sortingStatus" +
			", deliverynotesprinted " +
			" , scrutinystatus, packingnotegeneration, noofconnectedusers, collectworkstation_id " +
			" , expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt" +
			", LOCKWORKSTATION_ID, LOCKTIMESTAMP, RELIEFDRIVER, returnstatus) " +
			"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
			", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
			", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
			", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
			", ?, ?, ?, ?, ?, ?, ? " +
			", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
		;

		// Uses the same columns as CREATE minus the id and the two lock columns: 63 SET
		// placeholders plus the id in the WHERE clause as the 64th. A store therefore never
		// touches the lock columns; in this class they are changed by
		// updateRouteControlWorkstationLock.
		STORE = 
			"update ROUTECONTROL set " +
		    "route_id = ?, routelistprinted = ?, soilticketsprinted = ?, invoicesgenerated = ?,  " +
		    "\tsoilcountstatus = ?, settlementstatus = ?, packingstatus = ?, originaldrivingdate = ?, drivingdate = ?, drivernumber = ?,  " +
		    "\tpackingday_id = ?, overageamount = ?, voucheramount = ?, totalcashcollected = ?, totalcoddelayed = ?, totalcodpaythisamnt = ?,  " +
		    "\ttotalcodundelivered = ?, totalcodplusadj = ?, totalcodminusadj = ?, totalcodprebilled = ?, totalchargecollections = ?, totalchargepaythisamnt = ?,  " +
		    "\ttotalchargeundelivered = ?, totalchargeplusadj = ?, totalchargeminusadj = ?, totalchargeprebilled = ?, returntime = ?, returndate = ?,  " +
		    "\tstarttime = ?, loadingdock = ?, packingdeadline = ?, truckcode = ?, plant_id = ?, systemuser_id = ?,  " +
		    "\ttimestamp = ?, arbalance_id = ?, pocketpcstatus = ?, startmileage = ?, endmileage = ?, straightevenreturnstatus = ?,  " +
		    "\troutesettlementprinted = ?, activestockcompleted = ?, bulkputuproutecompleted = ?, safetyremarks = ?, optimizingStatus = ?,  exportdate = ?, truckreloadcalculated = ?, sortingStatus = ?" +
		    ", deliverynotesprinted = ?" +
		    ", scrutinystatus = ?, packingnotegeneration = ?, noofconnectedusers = ?, collectworkstation_id = ?,  " +
		    "expenseparking = ?, expensetolls = ?, expensefuel = ?, expenserepair = ?, expensefood = ?, expenselodging = ?, raandroidversion = ?, emailstatuscntusagerpt = ?" +
		    ", reliefdriver = ?, returnstatus = ? " +
		    " where routecontrol_id = ? ";

		// Column list shared by LOAD and by the longer bag-tag statement built in loadInfo. It
		// follows CREATE's order without the id. One computed value,
		// f_assignedDN(routecontrol_id), sits between locktimestamp and reliefdriver, and loadInfo
		// reads it as a boolean into setDnNotAssigned.
		TABLE_FIELDS =
				" route_id, routelistprinted, soilticketsprinted, invoicesgenerated, soilcountstatus " +
				"\t, settlementstatus, packingstatus, originaldrivingdate, drivingdate, drivernumber, packingday_id " +
				"\t, overageamount, voucheramount, totalcashcollected, totalcoddelayed, totalcodpaythisamnt, totalcodundelivered " +
				"\t, totalcodplusadj, totalcodminusadj, totalcodprebilled, totalchargecollections, totalchargepaythisamnt, totalchargeundelivered " +
				"\t, totalchargeplusadj, totalchargeminusadj, totalchargeprebilled, returntime, returndate, starttime " +
				"\t, loadingdock, packingdeadline, truckcode, plant_id, systemuser_id, timestamp " +
				"\t, arbalance_id, pocketpcstatus, startmileage, endmileage, straightevenreturnstatus, routesettlementprinted " +
				"\t, activestockcompleted, bulkputuproutecompleted, safetyremarks, optimizingStatus, exportdate, truckreloadcalculated  " +
				", sortingStatus" +
				", deliverynotesprinted" +
				", scrutinystatus, packingnotegeneration, noofconnectedusers, collectworkstation_id  " +
				", expenseparking, expensetolls, expensefuel, expenserepair, expensefood, expenselodging, raandroidversion, emailstatuscntusagerpt  " +
				", LOCKWORKSTATION_ID, locktimestamp, f_assignedDN(routecontrol_id), reliefdriver, returnstatus ";

		// Single-row read by id. loadInfo uses it when the BAGTAGS module is missing; otherwise it
		// builds a statement that appends eight computed bag columns to the same field list.
		LOAD = "select " + TABLE_FIELDS +
				"from ROUTECONTROL where routecontrol_id = ? ";

		// Deletes only the ROUTECONTROL row. Stops, packing notes and other rows that point at it
		// are not touched by this statement.
		REMOVE = "delete from ROUTECONTROL where routecontrol_id = ?";

		// Locks the row with FOR UPDATE and reads the user id and timestamp that createOrStore
		// writes on every insert and update. The row lock lasts until the surrounding transaction
		// ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL where routecontrol_id = ? for update";

		// Pairs of column indexes from getDBColumnNameByIndex that read the same stored column.
		// Index 0 is A.DRIVINGDATE and index 1 its weekday; 30 and 31 are both
		// A.ORIGINALDRIVINGDATE.
		duplicateColumnsByRowNum = new int[][]{
					{0, 1},
					{30, 31}
		};

		// Extra select expressions for the dynamic list, each after the visible column index or
		// indexes it serves (1 weekday, 31 original driving date, 11 and 37 driver number and PDA
		// status, 43 truck code, 65 and 66 route manager number and name). dynamicGetCollection
		// reads them through extraColumns in this row order: position 0 is the driving date, 1 the
		// original driving date, 2 to 4 the employee, 5 and 6 the truck, and 7 the route manager
		// id.
		additionalColumnsByRowNum = new Object[][]{
				{1,	"A.DRIVINGDATE"},
				{31,	"A.ORIGINALDRIVINGDATE"},
				{11, 37,  "EMPLOYEE.EMPLOYEE_ID"},
				{11, 37,  "EMPLOYEE.NAME"},
				{11, 37,  "EMPLOYEE.Mobiledevice_Id"},
				{43,  "TRUCK.TRUCK_ID"},
				{43,  "TRUCK.DESCRIPTION"},
				{65, 66 , "ROUTE.ROUTEMANAGER_ID"}
		};
	}

	/**
	 * Hook that runs right after a new route control row has been inserted.
	 */
	@Override
	protected void actionsAfterCreatePO(RouteControl obj)
		throws ServerArchipelException {
		// Runs after the insert, when createOrStore has already put the new id on the object, so
		// the stop rows created here can refer to it.
		pdStop.createStopsForRouteControl(obj);
		// Recomputes the packing status from the packing notes now linked to this route control
		// and writes it straight to the row.
		updateRouteControlPackingStatus(obj);

	}
	
	/**
	 * Sets the SHOW* session flags that getSQLStatementRC reads to decide which joined columns it
	 * really selects. getCollectionPerformance reads the same flags again while mapping rows, so
	 * both must run in the same session, in that order.
	 */
	private void setShowColumns(String visibleColsFields, int indRoute, int indNoStops, int indNoStopsInProgress, int indexPercentS) {
		// A null or empty list means every column is visible. getCollection gets this by passing
		// an empty string.
		if (visibleColsFields != null && !visibleColsFields.equals("")){
			// Wraps the list in commas, so "2,43" becomes ",2,43,". A lone comma is left
			// unchanged.
			if (!visibleColsFields.equals(",")){
				visibleColsFields = "," + visibleColsFields+ ",";
			}
			setSessionVariable("SHOWCOLUMNROUTE",  (isVisibleCol(visibleColsFields,2) || isVisibleCol(visibleColsFields,3) || isVisibleCol(visibleColsFields,44) || isVisibleCol(visibleColsFields,45) || isVisibleCol(visibleColsFields,46) || isVisibleCol(visibleColsFields,indRoute)));
			// The driver columns are always selected, whatever the list says.
			setSessionVariable("SHOWCOLUMNDRIVER",  true);
			// The truck columns depend only on column 43, which is the truck code in
			// getDBColumnNameByIndex.
			setSessionVariable("SHOWCOLUMNTRUCK",  isVisibleCol(visibleColsFields,43));
			// The stop counts are selected when any of the three stop columns the caller named
			// (count, in progress, percentage) is visible.
			setSessionVariable("SHOWCOLUMNNOSTOPS",  (isVisibleCol(visibleColsFields,indNoStops) || isVisibleCol(visibleColsFields, indNoStopsInProgress) || isVisibleCol(visibleColsFields, indexPercentS)));
			setSessionVariable("SHOWCOLUMNROUTE",  (isVisibleCol(visibleColsFields,45) || isVisibleCol(visibleColsFields,46)));
			// The depot code needs both the route columns and column 3, which is DEPOT.CODE in
			// getDBColumnNameByIndex.
			setSessionVariable("SHOWDEPOT",  ((Boolean)getSessionVariable("SHOWCOLUMNROUTE") && isVisibleCol(visibleColsFields,3)));
		}
		else {
			// Full list: every optional part of getSQLStatementRC is selected.
			setSessionVariable("SHOWCOLUMNROUTE",  true);
			setSessionVariable("SHOWCOLUMNDRIVER",  true);
			setSessionVariable("SHOWCOLUMNTRUCK",  true);
			setSessionVariable("SHOWCOLUMNNOSTOPS",  true);
			setSessionVariable("SHOWDELIVERYSCHEME",  true);
			setSessionVariable("SHOWDEPOT",  true);
		}
	}
	/**
	 * Returns two select items and a trailing comma: the joined employee id and name, or a 0 and
	 * an empty literal. The column positions after it are the same in both cases, which the
	 * positional readers rely on.
	 */
	private String getDriverStr(){
		if(!((Boolean)getSessionVariable("SHOWCOLUMNDRIVER")).booleanValue()){
			return " 0, '', ";
		}
		else{
			return " EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.NAME, ";
		}

	}
	/**
	 * Same pattern for the truck: id and description from the TRUCK join, or two constants when
	 * truck columns are hidden. When the constants are used, the TRUCK join is also left out.
	 */
	private String getTruckStr(){
		if (!((Boolean)getSessionVariable("SHOWCOLUMNTRUCK")).booleanValue()){
			return " 0, '', ";
		}
		else{
			return " TRUCK.TRUCK_ID, TRUCK.DESCRIPTION, ";
		}

	}

	/**
	 * Builds the list query used by getCollection and getCollectionPerformance and returns it as a
	 * list. Position 0 holds the SQL and position 1 the WHERE text from the criteria, or an empty
	 * string. Position 2 holds the business-unit filter, only when the criteria held a
	 * checkInvoiceBU condition. Callers use the list size to decide whether to bind the business
	 * unit id first.
	 */
	private ArrayList getSQLStatementRC(SelectionCriteria sc, String visibleColsFields, int indRoute, int indNoStops, int indNoStopsInProgress, int indexPercentS)
		throws ServerArchipelException {
		ArrayList rsList = new ArrayList();

		try {
			// Must run first, because every optional select part below reads the session flags it
			// sets.
			setShowColumns(visibleColsFields, indRoute, indNoStops, indNoStopsInProgress, indexPercentS);

			// Columns 1 to 35 come straight from ROUTECONTROL and are always selected. Every
			// optional part that follows keeps its slot by selecting a constant when hidden,
			// because the callers read the result by fixed position (route number at 36, plant at
			// 43, export date at 63, lock timestamp at 81).
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,A.ROUTE_ID,A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS, " +
					"A.SETTLEMENTSTATUS,A.PACKINGSTATUS,A.ORIGINALDRIVINGDATE,A.DRIVINGDATE,A.DRIVERNUMBER,A.PACKINGDAY_ID,A.OVERAGEAMOUNT," +
					"A.VOUCHERAMOUNT,A.TOTALCASHCOLLECTED,A.TOTALCODDELAYED,A.TOTALCODPAYTHISAMNT,A.TOTALCODUNDELIVERED,A.TOTALCODPLUSADJ," +
					"A.TOTALCODMINUSADJ,A.TOTALCODPREBILLED,A.TOTALCHARGECOLLECTIONS,A.TOTALCHARGEPAYTHISAMNT,A.TOTALCHARGEUNDELIVERED," +
					"A.TOTALCHARGEPLUSADJ,A.TOTALCHARGEMINUSADJ,A.TOTALCHARGEPREBILLED,A.RETURNTIME,A.RETURNDATE,A.STARTTIME," +
					"A.LOADINGDOCK,A.PACKINGDEADLINE,A.TRUCKCODE,A.SYSTEMUSER_ID,A.TIMESTAMP, " ;

			// Slots 36 and 37: route number and depot id, or two zeros.
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? "ROUTE.ROUTENUMBER, ROUTE.DEPOT_ID," : "0, 0, ";
			// Slot 38, the depot code or an empty literal.
			sqlStatement += ((Boolean)getSessionVariable("SHOWDEPOT")).booleanValue() ? "DEPOT.CODE, " : "'',";
			// Slots 39 and 40 hold driver id and name; the next call adds 41 and 42 for truck id
			// and description.
			sqlStatement += getDriverStr();
			sqlStatement += getTruckStr();
			// Slot 43 always holds the plant id, so readers can rely on it without checking a
			// flag.
			sqlStatement += "A.PLANT_ID," ;
			// Slot 44, the route description.
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? " ROUTE.DESCRIPTION, " :"'',";
			// Slots 45 to 48 come from ROUTECONTROL and are always present.
			sqlStatement += "A.POCKETPCSTATUS, A.STARTMILEAGE, A.ENDMILEAGE, A.STRAIGHTEVENRETURNSTATUS, " ;
			// With a column list, the eight print-setting slots 49 to 56 are constants except the
			// print-order-form flag at 54. Without a list, all eight real route print settings are
			// read.
			if(visibleColsFields != null && !visibleColsFields.equals("")){
				// placeholders for the route print columns that are not shown
				sqlStatement += " 0, '', '',  0, " +
						"''," +
						(((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? "ROUTE.PRINTORDERFORM, " :"0, ");
				sqlStatement += "0, 0, ";
			}
			else{
				sqlStatement += "ROUTE.PUTUPREPORTPERCUSTOMER, ROUTE.PUTUPREPORTPERROUTE, ROUTE.PUTUPREPORTPERDEPOT, ROUTE.PUTUPREPORTROUTESTOP, " +
				"ROUTE.PRINTSOILTICKET,ROUTE.PRINTORDERFORM, " +
				"ROUTE.bundletagsflatw, ROUTE.bundletagsgarm, ";
			}

			// Slots 57 to 60 always come from ROUTECONTROL. Slot 61 is the spare-route flag, or an
			// empty literal.
			sqlStatement += "A.ROUTESETTLEMENTPRINTED, A.ACTIVESTOCKCOMPLETED, A.BULKPUTUPROUTECOMPLETED, A.SAFETYREMARKS, " ;
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? " ROUTE.SPAREROUTE, " :"'',";
			// Slots 62 and 63, optimizing status and export date.
			sqlStatement += " A.OPTIMIZINGSTATUS, A.EXPORTDATE ";
			// Slots 64 and 65 hold the stop counts only for the BDE database and only when stop
			// columns are shown. A stop counts when its status is 0, 3 or 4 and it has either no
			// route stop or a route stop whose type is not 1. It is in progress when, in addition,
			// its soil count or inscan has started.
			if (this.hasBDE() && ((Boolean)getSessionVariable("SHOWCOLUMNNOSTOPS")).booleanValue()) {
				sqlStatement += ", (select count(*) from stop st " +
						"left outer join routestop rs on st.routestop_id = rs.routestop_id " +
						"where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) " +
						"and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) NumberOfStops, " +
						"(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id "+
						"where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) " +
						"and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
						"and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) StopsInProgress ";
			}
			else {
				// Two zeros keep slots 64 and 65 in place for the readers.
				sqlStatement += ", 0, 0 " ;
			}

			// Slot 66 is the split-per-packing-department flag; the next line adds slot 67, the
			// delivery scheme id.
			sqlStatement += (!((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()) ? ",''" : ", ROUTE.SPLITPERPACKINGDEPT";
			sqlStatement += !((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()? ",0," : " ,ROUTE.DELIVERYSCHEME_ID, ";
			// Slots 68 and 69: the delivery scheme code and its description in the session
			// language, or two empty literals.
			sqlStatement += ((Boolean)getSessionVariable("SHOWDELIVERYSCHEME")).booleanValue() ?
									"'',''" :
									"  DS.CODE,  (select DES.DESCRIPTION from DELIVERYSCHEME_DESC DES where " +
									"  DES.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and DES.LANGUAGE_ID = "+getSession().getCurrentLanguage().getID() + " ) " ;
			// Slot 70 is the driving day id; the next line adds slot 71, the driver's mobile
			// device id.
			sqlStatement +=  (!((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()) ? ",0," : ", ROUTE.DRIVINGDAY_ID, ";
			sqlStatement += !((Boolean)getSessionVariable("SHOWCOLUMNDRIVER")).booleanValue()? "0," : "EMPLOYEE.Mobiledevice_Id," ;
			// Slots 72 to 75: truck reload flag, sorting status, truck code and pick-list print
			// flag. They are followed by 76 to 81 from ROUTECONTROL: delivery notes printed,
			// scrutiny status, packing note generation, collect workstation and the two lock
			// columns.
			sqlStatement += "A.TRUCKRELOADCALCULATED, ";
			sqlStatement += "A.SORTINGSTATUS, " ;
			sqlStatement += " A.TRUCKCODE,";
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()? "ROUTE.PRINTPICKLISTRSC " : "''";
			sqlStatement += ", A.DELIVERYNOTESPRINTED";
			sqlStatement += ", A.SCRUTINYSTATUS, A.PACKINGNOTEGENERATION, A.COLLECTWORKSTATION_ID ";
			sqlStatement += ", A.LOCKWORKSTATION_ID, A.LOCKTIMESTAMP ";
			// ROUTE, DEPOT and EMPLOYEE are always joined. TRUCK is joined only when truck columns
			// are shown, which is exactly when getTruckStr refers to TRUCK, so the statement never
			// names a table it has not joined.
			sqlStatement += "  FROM ROUTECONTROL A ";
			sqlStatement += !((Boolean)getSessionVariable("SHOWCOLUMNTRUCK")).booleanValue()? "": "  left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID ";
			// The driver is matched by employee number within the route control's plant. No match
			// leaves the driver columns NULL rather than dropping the row.
			sqlStatement += "  left outer join EMPLOYEE  " +
	        "        on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND A.PLANT_ID = EMPLOYEE.PLANT_ID ";
			sqlStatement += " , ROUTE ";
			sqlStatement += "  left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID ";
			sqlStatement += " , DELIVERYSCHEME DS ";

			// These are inner conditions, so route controls whose route or delivery scheme row is
			// missing drop out of the result.
			sqlStatement += " WHERE A.ROUTE_ID = ROUTE.ROUTE_ID ";
			sqlStatement += " AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";

			// keep route controls with an invoice of the selected business unit or without any invoice
			String sqlFiltersBU = null;
			// The checkInvoiceBU condition becomes custom SQL and is removed from the criteria, so
			// getSQLWhere does not render it a second time.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
			if (co != null) {
				// A route control invoiced only by another business unit drops out.
				// canInvoiceForBU applies the same test to a single route control.
				sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and INVOICEHEADER.Invoicebusinessunit_Id = ?) or not exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
				sc.removeCondition(co);
			}
			if (sqlFiltersBU != null) {
				// Appended before the criteria text, so its placeholder comes first. Callers bind
				// the business unit id at index 1 and start the criteria at 2.
				sqlStatement += " AND " + sqlFiltersBU;
			}

			// getSQLWhere returns null when the criteria add nothing; the filter is then left out.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Results come back in driving-date order.
			sqlStatement = sqlStatement.concat(" ORDER BY A.DRIVINGDATE");

			// The WHERE text and the filter are returned only so the callers know what to bind;
			// the SQL already contains both.
			rsList.add(sqlStatement);
			if (sqlWhere != null)
				rsList.add(sqlWhere);
			else
				rsList.add("");
			if (sqlFiltersBU != null) {
				rsList.add(sqlFiltersBU);
			}
		}
		catch(Exception ex){
			// On any error the handler is called and null is returned instead of the list.
			ExceptionHandlerServer.handle(ex);
			return null;
		}

		return rsList;
	}

    /**
     * Loads route controls for the criteria with every optional column selected, since the empty
     * column list turns all session flags on. Each row is mapped by fixed position into a
     * RouteControl with its route, driver, truck, depot, delivery scheme and collect workstation.
     */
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
            // The zero indexes do not matter here, because the empty list makes setShowColumns
            // ignore them.
            ArrayList rsList = getSQLStatementRC(sc, "", 0, 0, 0, 0);  
            sqlStatement = (String) rsList.get(0);
            // Index 1 may be an empty string. Index 2 is present only when a business-unit filter
            // was added.
            if (rsList.size() > 1)
                sqlWhere = (String) rsList.get(1);
            if (rsList.size() > 2)
                sqlFiltersBU = (String) rsList.get(2);

            stmtRCCollection = con.prepareStatement(sqlStatement);
            // Next free placeholder. It moves to 2 when the business unit id takes the first one.
            int index = 1;
            
            if (sqlFiltersBU != null)
            {
                // The business-unit filter uses the session's current unit, not a value from the
                // criteria.
                stmtRCCollection.setLong(1, getSession().getCurrentBusinessUnit().getID());               
                index++;
            }
            if (sqlWhere != null)
                doBindVariables(index, stmtRCCollection, sc);
            
            rs = stmtRCCollection.executeQuery();  

            // The fetch size is only a capacity hint for the list, not the number of rows.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                long id = rs.getLong(1); // ROUTECONTROL_ID
                RouteControl routecontrol = new RouteControl(id);

                long routeID = rs.getLong(2); // ROUTE_ID 
                routecontrol.setRoute(new Route(routeID));

                // Flags are stored as Y or N. Anything else, including NULL, reads as false.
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
                // Only the employee number is known at this point. The id and name come from slots
                // 39 and 40 further down.
                driver = new Employee();
                driver.setEmployeeNumber(rs.getLong(11)); //DRIVERNUMBER
                routecontrol.setDriver(driver);            

                long packingDayID = rs.getLong(12); //PACKINGDAY_ID
                // getLong returns 0 for NULL, so wasNull is what tells a missing packing day apart
                // from an id of 0.
                if (rs.wasNull())
                    routecontrol.setPackingDay(null);
                else
                    routecontrol.setPackingDay(new obvatia.bl.customer.Day(packingDayID));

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
                if (!rs.wasNull())
                {
                    routecontrol.getRoute().setDepot(new Depot(depot_id));
                    routecontrol.getRoute().getDepot().setCode(rs.getString(38)); //DEPOTCODE
                }
                else
                    routecontrol.getRoute().setDepot(null);
                // Fills the driver built above with id and name from slots 39 and 40.
                if (routecontrol.getDriver() != null)
                {
                    routecontrol.getDriver().setID(rs.getLong(39)); //EMPLOYEE_ID
                    routecontrol.getDriver().setName(rs.getString(40)); //NAME
                }
                routecontrol.getTruck().setID(rs.getLong(41)); //TRUCK_ID
                routecontrol.getTruck().setDescription(rs.getString(42)); //TRUCKDESCRIPTION
                
                // Plant id from slot 43.
                routecontrol.setPlant(new Plant(rs.getLong(43))); //PLANT_ID

                routecontrol.getRoute().setDescription(rs.getString(44)); //ROUTEDESCRIPTION
                
                routecontrol.setPocketPCStatus(rs.getInt(45)); //POCKETPC

                routecontrol.setStartMileage(rs.getDouble(46)); //STARTMILEAGE
                routecontrol.setEndMileage(rs.getDouble(47)); //ENDMILEAGE
                routecontrol.setStraightEvenReturnStatus(rs.getInt(48)); //STRAIGHTEVENRETURNST

                // Slots 49 to 56 carry the route print settings. With the empty column list passed
                // here, they are the real ROUTE columns.
                routecontrol.getRoute().setPutUpReportPerCustomer(rs.getInt(49)); //PUTUPREPORTPERCUSTOMER
                routecontrol.getRoute().setPutUpReportPerRoute(rs.getString(50).equals("Y")); //PUTUPREPORTPERROUTE
                routecontrol.getRoute().setPutUpReportPerDepot(rs.getString(51).equals("Y")); //PUTUPREPORTPERDEPOT
                routecontrol.getRoute().setPutUpReportPerRouteStop(rs.getInt(52)); //PUTUPREPORTPERROUTESTOP
                routecontrol.getRoute().setPrintSoilTicket(rs.getString(53).equals("Y")); //PRINTSOILTICKET
                routecontrol.getRoute().setPrintOrderForm(rs.getInt(54)); //PRINTORDERFORM
                routecontrol.getRoute().setBundleTagsFlatw(rs.getInt(55)); //BUNDLEINFOFLATW
                routecontrol.getRoute().setBundleTagsGarm(rs.getInt(56)); //BUNDLEINFOGARM
                // Slots 57 to 61: settlement printed, active stock, bulk put-up, safety remarks
                // and spare route.
                routecontrol.setRouteSettlementPrinted(rs.getString(57).equals("Y")); //ROUTESETTLEMENTPRINTED

                routecontrol.setActiveStockCompleted(rs.getString(58).equals("Y")); //ACTIVESTOCKCOMPLETE
                routecontrol.setBulkPutUpRouteCompleted(rs.getString(59).equals("Y")); //BULKPUT
                routecontrol.setSafetyRemarks(rs.getString(60)); //SAFETYREMARKS
                routecontrol.getRoute().setSpareRoute(rs.getString(61).equals("Y")); //SPAREROUTE
                routecontrol.setOptimizingStatus(rs.getInt(62)); //OPTIMIZING        
                Date exportDate = rs.getDate(63); // export date
                routecontrol.setExportDate(rs.wasNull() ? null : exportDate); 
                
                // Only the BDE database selects real counts in slots 64 and 65. The percentage
                // uses integer division: 8 stops with 3 in progress gives 300 / 8 = 37. Zero stops
                // or zero in progress gives 0 without dividing.
                if (hasBDE())
                {
                    // number of stops
                    routecontrol.setNumberOfStops(rs.getInt(64)); //NUMBEROFSTOPS
                    // Slot 65 is read as text and converted, with 0 as the default when it is not
                    // a number.
                    int stops = ABSUtil.toInt(rs.getString(65), 0); //STOPSINPROGRESS_2
                    routecontrol.setStopsInProgress(stops);
                    
                    if (rs.getInt(64) == 0 || stops == 0)                    
                        routecontrol.setPercentage(0);
                    else
                        routecontrol.setPercentage((100 * stops) / rs.getInt(64));                        
                    
                }
                
                routecontrol.getRoute().setSplitPerPackingDept(rs.getString(66).equals("Y")); //SPLITPERPACKINGDEPT
                // Delivery scheme from slots 67 to 69, with the description tagged with the
                // session language.
                routecontrol.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(67))); //DELIVERYSCHEME_ID
                routecontrol.getRoute().getDeliveryScheme().setCode(rs.getString(68)); //schemecode
                routecontrol.getRoute().getDeliveryScheme().addDescription(
                    new DescriptionObject(' ', getSession().getCurrentLanguage(), 
                    rs.getString(69))); //description

                // Driving day from slot 70.
                routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(70))); //drivingday_id
                // mobile device
                if (routecontrol.getDriver() != null)
                {
                    // Slot 71. A NULL means the driver has no mobile device.
                    long deviceID = rs.getLong(71); // mobiledevice_id
                    if (!rs.wasNull())
                        routecontrol.getDriver().setMobileDevice(new MobileDevice(deviceID));
                    else
                        routecontrol.getDriver().setMobileDevice(null);
                }
                
                // Slots 72 to 75: truck reload flag, sorting status, truck code and the route's
                // pick-list print flag.
                routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(72)));  //  truckReloadCalculated
                routecontrol.setSortingStatus(rs.getInt(73));                
                routecontrol.setTruckcode(rs.getString(74));
                routecontrol.getRoute().setPrintPickListRSC("Y".equals(rs.getString(75))); //printpickliststatus from route
                
                // Slots 77 to 79: scrutiny status, packing note generation and collect
                // workstation.
                routecontrol.setScrutinyStatus(rs.getInt(77)); // scrutinystatus
                
                routecontrol.setPackingNoteGeneration(rs.getInt(78)); //packingnotegeneration
                long collectWorkstationID = rs.getLong(79); //collectworkstation_id
                if (rs.wasNull())
                {
                    routecontrol.setCollectWorkstation(null);
                }
                else 
                { 
                    // Each route control with a collect workstation costs one extra load to fill
                    // in the workstation's details.
                    Workstation collectWorkstation = new Workstation(collectWorkstationID);
                    this.genericLoad(collectWorkstation);
                    routecontrol.setCollectWorkstation(collectWorkstation); 
                }
                // Slots 80 and 81, the workstation lock.
                routecontrol.setLockWorkstationID(rs.getLong(80)); //LOCKWORKSTATION_ID
                routecontrol.setLockTimestamp(rs.getTimestamp(81)); //LOCKSTIMESTAMP

                al.add(routecontrol);
            }
        }
        catch(SQLException e)
        {
            // Only SQL errors are caught here. The list built so far is returned, or null when the
            // query never ran.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Closing has its own try, so a failure while closing also goes to the handler instead
            // of escaping.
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
    
    /**
     * List-screen variant of getCollection. The caller's visible columns decide which joins are
     * real, and each row becomes a RouteControl built through its wide constructor. Driver, truck,
     * route and depot are attached as light DTOs only when their session flags are on.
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
            // The four indexes tell setShowColumns which visible columns need the route,
            // stop-count, in-progress and percentage parts.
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
                // Same binding order as getCollection: the business unit first, then the criteria.
                stmtRCCollection.setLong(1, getSession().getCurrentBusinessUnit().getID());               
                index++;
            }
            if (sqlWhere != null)
                doBindVariables(index, stmtRCCollection, sc);
            
            rs = stmtRCCollection.executeQuery();  

            al = new ArrayList();
            while (rs.next())
            {
                long id = rs.getLong(1); // ROUTECONTROL_ID
                
                // The constructor takes only columns that getSQLStatementRC always selects from
                // ROUTECONTROL (1 to 35, 45 to 48, 57 to 60, 62 and 72 to 78), so it does not
                // depend on any session flag.
                RouteControl routecontrol = new RouteControl(
                    id, "Y".equals(rs.getString(3)), "Y".equals(rs.getString(4)), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), 
                    rs.getDate(9), rs.getDate(10), rs.getDouble(13), rs.getDouble(14), rs.getDouble(15), rs.getDouble(16), rs.getDouble(17), 
                    rs.getDouble(18), rs.getDouble(19), rs.getDouble(20), rs.getDouble(21), rs.getDouble(22), rs.getDouble(23), rs.getDouble(24), 
                    rs.getDouble(25), rs.getDouble(26), rs.getDouble(27), rs.getTime(28), rs.getDate(29), rs.getTime(30), rs.getString(31), rs.getTime(32), 
                    "Y".equals(rs.getString(72)), rs.getInt(73), rs.getString(74), rs.getInt(45), rs.getDouble(46), rs.getDouble(47), rs.getInt(48), 
                    rs.getString(57).equals("Y"), rs.getString(58).equals("Y"), rs.getString(59).equals("Y"), rs.getString(60), rs.getInt(62), 
                    rs.getLong(34), rs.getTimestamp(35), "Y".equals(rs.getString(76)), 
                    rs.getInt(77), rs.getInt(78));
                                
                // Driver DTO only when the driver columns were selected and the employee join
                // matched. Its number comes from slot 11, its id and name from 39 and 40.
                if ((Boolean) getSessionVariable("SHOWCOLUMNDRIVER"))
                {
                    long empID = rs.getLong(39); //EMPLOYEE_ID
                    if (!rs.wasNull())
                    {
                        DTOEmployee driver = new DTOEmployee(empID, rs.getLong(11), rs.getString(40));                        
                        routecontrol.setDTODriver(driver);
                        // Slot 71, the driver's mobile device id.
                        long deviceID = rs.getLong(71); // mobiledevice_id
                        if (!rs.wasNull())
                            routecontrol.getDTODriver().setDTOMobile(new DTONumber(deviceID));
                        else
                            routecontrol.getDTODriver().setDTOMobile(null);
                    }
                }
                // A NULL packing day leaves the field as the constructor set it.
                long packingDayID = rs.getLong(12); //PACKINGDAY_ID
                if (!rs.wasNull())
                    routecontrol.setPackingDay(new obvatia.bl.customer.Day(packingDayID));
                
                // Truck DTO from id 41, code 33 and description 42, built only when the join found
                // a truck.
                if ((Boolean) getSessionVariable("SHOWCOLUMNTRUCK"))
                {
                    long truckID = rs.getLong(41);
                    if (!rs.wasNull()) // TRUCK_ID
                        routecontrol.setDTOTruck(new DTOCodeDesc(truckID, rs.getString(33), rs.getString(42)));
                }
                
                // Route DTO from id 2, number 36, description 44, spare flag 61, print order form
                // 54 and the delivery scheme in slots 67 to 69.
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
                        // Depot from slots 37 and 38, only when the route has one.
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
    
    /**
     * Light lookup of route controls for the criteria: id, route, driving date, plant, route
     * description, driver number and return status. For each row the driver id is then looked up
     * by employee number within the plant and the driver is loaded, so every row costs two extra
     * database reads.
     */
    @Override
    public List<RouteControl> getAvailableRouteControl(SelectionCriteria sc) throws ServerArchipelException
    {       
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;        
        List<RouteControl> al = null;
        try
        {
            // ROUTECONTROL is aliased A and ROUTE is unaliased. Only criteria properties that map
            // onto those names work here, for example PLANTID, DEPOTID, pocketpcstatus and
            // drivingDate.
            String sqlStatement = "SELECT A.ROUTECONTROL_ID, A.ROUTE_ID, A.DRIVINGDATE, ROUTE.ROUTENUMBER, A.PLANT_ID, ROUTE.DESCRIPTION, A.DRIVERNUMBER, A.RETURNSTATUS " +
                    " FROM ROUTECONTROL A, ROUTE " + 
                    "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID ";
         
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND "+sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            // Criteria placeholders start at index 1, since the fixed part of the statement has
            // none.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);  
            rs = stmt.executeQuery();      
      
            al = new ArrayList<RouteControl>();
            RouteControl routecontrol;
            while (rs.next())
            {
                long id = rs.getLong(1); //ROUTECONTROL_ID
                routecontrol = new RouteControl(id);
                
                long routeID = rs.getLong(2); // ROUTE_ID 
                routecontrol.setRoute(new Route(routeID));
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
                genericLoadInfo(routecontrol.getDriver());
                
                al.add(routecontrol);
            }
        }
        catch(Exception e)
        {
            // Any exception, including a missing employee, goes to the handler and ends the loop;
            // the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {        
            DbUtils.close(rs, stmt);      
        }
        return al;
    }

	/**
	 * Lists the route controls a driver can depart with in the current plant, with route, depot,
	 * driving day and truck.
	 */
	@Override
	public ArrayList getCollectionForDriverDeparture(long employeeNumber, boolean onlyExported) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Selects route controls of one driver in the current plant whose settlement status is
            // 1 and that are either invoiced (INVOICESGENERATED 3) on a normal route, or on a
            // spare route with an invoice line on a stop whose status is neither 1 nor 2. The
            // driving-day description sub-select sits before the WHERE clause and takes the
            // language id as its own placeholder.
            String sqlStatement = new StringBuilder("select distinct RC.ROUTECONTROL_ID, ").append("RC.DRIVINGDATE, ").append("RC.ROUTE_ID, ").append("RT.ROUTENUMBER, ").append("RT.DEPOT_ID, ").append("DEP.CODE, ").append("RT.DESCRIPTION, ").append("RT.DRIVINGDAY_ID, ").append("DAY.DAYNUMBER, ").append(getCFsDescriptionSubSelect("RT.DRIVINGDAY_ID", "DAY")).append(", ").append("TR.TRUCK_ID, ").append("TR.CODE, ").append("TR.DESCRIPTION, ").append("RC.POCKETPCSTATUS ").append("  ").append("from ROUTECONTROL RC ").append("        left outer join TRUCK TR on RC.TRUCKCODE = TR.CODE and rc.plant_id =  TR.PLANT_ID ").append(", ROUTE RT ").append("        left outer join DEPOT DEP on RT.DEPOT_ID = DEP.DEPOT_ID ").append(", DAY ").append("where RC.DRIVERNUMBER = ? and ").append("RC.PLANT_ID = ? and ").append("RC.SETTLEMENTSTATUS = ").append(1).append(" and ").append(" ((RC.INVOICESGENERATED = ").append(3).append(" and RT.SPAREROUTE = 'N' )").append(" OR (  RT.SPAREROUTE = 'Y'  and ")
		.append("\n    exists (select il.invoiceline_id from stop s , invoiceheader h , invoiceline il where").append(	"\n                   s.routecontrol_id  = rc.routecontrol_id and ")
		.append("\n                   s.routecontrol_id = h.routecontrol_id and").append(	"\n                   s.stopnumber = h.stopnumber and ")
		.append("\n                   h.INVOICEHEADER_ID =il.invoiceheader_id and").append("\n                   s.status != ").append(1).append("                   and s.status !=  ").append(2).append(" ) \n")
		.append("           )  )    and ").append(" RC.ROUTE_ID = RT.ROUTE_ID and ").append(" RT.DRIVINGDAY_ID = DAY.DAY_ID ")
		.toString();
            // With onlyExported only POCKETPCSTATUS 0 is accepted; otherwise any value below 2 is.
            if (onlyExported) {
            	sqlStatement += " and RC.POCKETPCSTATUS = " + 0;
            } else {
            	sqlStatement += " and RC.POCKETPCSTATUS < " + 2;
            }
            stmt = con.prepareStatement(sqlStatement);
            // Placeholder 1 belongs to the description sub-select, 2 to the driver number and 3 to
            // the plant.
            stmt.setLong(1,  super.getSession().getCurrentLanguage().getID());
            stmt.setLong(2,  employeeNumber);
            stmt.setLong(3,  super.getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // Running column index, reset to 1 after each row.
            int i = 1;
            while (rs.next()) {
            	RouteControl rc = new RouteControl(rs.getLong(i++));
                rc.setDrivingDate(rs.getDate(i++));
                rc.setRoute(new Route(rs.getLong(i++)));
                rc.getRoute().setRouteNumber(rs.getInt(i++));
                long id = rs.getLong(i++);
                // The depot id is column 5. When it is NULL, i jumps past the code at 6, so the
                // description is still read from 7.
                if (rs.wasNull()) {
                	rc.getRoute().setDepot(null);
                	i++;
                } else {
                	rc.getRoute().setDepot(new Depot(id));
                	rc.getRoute().getDepot().setCode(rs.getString(i++));
                }
                rc.getRoute().setDescription(rs.getString(i++));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(i++)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(i++));
                rc.getRoute().getDrivingDay().addDescription(new DescriptionObject('X', super.getSession().getCurrentLanguage(), rs.getString(i++)));
                id = rs.getLong(i++);
                // No truck: the code and description columns are skipped together.
                if (rs.wasNull()) {
                	rc.getRoute().setTruck(null);
                	i += 2;
                } else {
                	rc.setTruck(new Truck(id));
                	rc.getTruck().setCode(rs.getString(i++));
                	rc.getTruck().setDescription(rs.getString(i++));
                }
                rc.setPocketPCStatus(rs.getInt(i++));
                al.add(rc);
                // Reset for the next row.
                i = 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return al;
	}

	/**
	 * Fills an existing RouteControl from its row. With the BAGTAGS module, the longer statement
	 * built here adds eight computed bag columns; without it, the inherited LOAD is used. After
	 * the row is read, a separate query sets the integer delivery-note state through
	 * getDnNotAssignedForRouteControl.
	 */
	@Override
	public void loadInfo(PreparedStatement stmtPD, RouteControl routecontrol) throws Exception {
        ResultSet rs = null;
        PreparedStatement  stmt=null;
        // Checked once, so the choice of statement and the extra reads at the end always agree.
        boolean hasBagTag = hasBagTag();
        try {
            if (hasBagTag){
            
                // Appends, in this order: unloading status, bag sorting status, bags generated,
                // bags processed, pickup bags, pickup bags with status 1, delivery bags and
                // delivery bags with status 1. Each status column gives 1 when every stop of the
                // route control has status 1 (so also when there are no stops), 3 when every stop
                // has status 3, and 2 otherwise. Extra bags are left out of both packing-note
                // counts.
                String LOAD_BAGTAG = new StringBuilder("select ").append(TABLE_FIELDS)
                                                                  .append(",(select case\n" + 
                                                                          "         when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.unloadingstatus <> 1\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          1\n" + 
                                                                          "          when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.unloadingstatus <> 3\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          3\n" + 
                                                                          "          else\n" + 
                                                                          "          2\n" + 
                                                                          "       end from dual) ")
                                                                          
                                                                          .append(" ,(select case\n" + 
                                                                          "         when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.sortingstatus <> 1\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          1\n" + 
                                                                          "          when (select count(*)\n" + 
                                                                          "                  from stop s\n" + 
                                                                          "                 where s.sortingstatus <> 3\n" + 
                                                                          "                   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) = 0 then\n" + 
                                                                          "          3\n" + 
                                                                          "          else\n" + 
                                                                          "          2\n" + 
                                                                          "       end from dual) ")
                                                                          
                                                                          .append(" ,(select count(bt.bagtag_id)\n" + 
                                                                                  "  from bagtag bt, packingnote pn\n" + 
                                                                                  " where bt.packingnote_id = pn.packingnote_id\n" + 
                                                                                  "   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id and bt.extrabag = 'N') ")
                                                                          
                                                                          .append(" ,(select count(bt.bagtag_id)\n" + 
                                                                                  "  from bagtag bt, packingnote pn\n" + 
                                                                                  " where bt.packingnote_id = pn.packingnote_id\n" + 
                                                                                  "   and pn.routecontrol_id = ROUTECONTROL.routecontrol_id\n" + 
                                                                                  "   and pn.status_id = (select status_id\n" + 
                                                                                  "                         from status\n" + 
                                                                                  "                        where statustype = 'PN'\n" + 
                                                                                  "                          and code = '30') and bt.extrabag = 'N') ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.pickupstop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.pickupstop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n" + 
                                                                                  "   and bt.status = 1) ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.stop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id) ")
                                                                          
                                                                          .append(" ,(select count(*)\n" + 
                                                                                  "  from bagtag bt, stop s\n" + 
                                                                                  " where bt.stop_id = s.stop_id\n" + 
                                                                                  "   and s.routecontrol_id = ROUTECONTROL.routecontrol_id\n" + 
                                                                                  "   and bt.status = 1) ")
                                                   .append("from ROUTECONTROL where routecontrol_id = ? ")
                                                   .toString();
                stmt = Transaction.getConnection().prepareStatement(LOAD_BAGTAG);
            }
            else
            {
                stmt = Transaction.getConnection().prepareStatement(LOAD);
            }
            stmt.setLong(1,  routecontrol.getID());
            rs = stmt.executeQuery();
            // No row on the first try: the inherited reload is asked for a result set from the
            // same statement, and the code below reads from that one.
            if (!rs.next()) {
                rs.close();
                rs = reload(stmt, routecontrol);
            }
            // Reads strictly in TABLE_FIELDS order, with the bag columns last.
            int idx = 1;
            long l = rs.getLong(idx++);
            routecontrol.setRoute(new Route(l));
            routecontrol.setRouteListPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setInvoicesGenStatus(rs.getInt(idx++));
            routecontrol.setSoilcountstatus(rs.getInt(idx++));
            routecontrol.setSettlementstatus(rs.getInt(idx++));
            routecontrol.setPackingstatus(rs.getInt(idx++));
            routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
            routecontrol.setDrivingDate(rs.getDate(idx++));
            Employee driver = new Employee();
            driver.setEmployeeNumber(rs.getLong(idx++));
            routecontrol.setDriver(driver);
            l = rs.getLong(idx++);
            // A NULL packing day becomes null rather than a Day with id 0.
            if (rs.wasNull()) {
                routecontrol.setPackingDay(null);
            } else {
                routecontrol.setPackingDay(new Day(l));
            }
            routecontrol.setOverageAmount(rs.getDouble(idx++));
            routecontrol.setVoucherAmount(rs.getDouble(idx++));
            routecontrol.setTotalCashCollected(rs.getDouble(idx++));
            routecontrol.setTotalCodDelayed(rs.getDouble(idx++));
            routecontrol.setTotalCodPayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalCodUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalCodPlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalCodPreBilled(rs.getDouble(idx++));
            routecontrol.setTotalChargeCollections(rs.getDouble(idx++));
            routecontrol.setTotalChargePayThisAmnt(rs.getDouble(idx++));
            routecontrol.setTotalChargeUndelivered(rs.getDouble(idx++));
            routecontrol.setTotalChargePlusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargeMinusAdj(rs.getDouble(idx++));
            routecontrol.setTotalChargePreBilled(rs.getDouble(idx++));
            routecontrol.setReturnTime(rs.getTime(idx++));
            routecontrol.setReturnDate(rs.getDate(idx++));
            routecontrol.setStartTime(rs.getTime(idx++));
            routecontrol.setLoadingDock(rs.getString(idx++));
            routecontrol.setPackingDeadline(rs.getTime(idx++));
            Truck truck = new Truck();
            truck.setCode(rs.getString(idx++));
            routecontrol.setTruck(truck);
            routecontrol.setPlant(new Plant(rs.getLong(idx++)));
            routecontrol.setSystemUserID(rs.getLong(idx++));
            routecontrol.setTimestamp(rs.getTimestamp(idx++));
            l = rs.getLong(idx++);
            // Same NULL check for the AR balance reference.
            if (rs.wasNull()) {
                routecontrol.setARBalance(null);
            } else {
                routecontrol.setARBalance(new ARBalance(l));
            }
            routecontrol.setPocketPCStatus(rs.getInt(idx++));
            routecontrol.setStartMileage(rs.getDouble(idx++));
            routecontrol.setEndMileage(rs.getDouble(idx++));
            routecontrol.setStraightEvenReturnStatus(rs.getInt(idx++));
            routecontrol.setRouteSettlementPrinted(rs.getString(idx++).equals("Y"));
            routecontrol.setActiveStockCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setBulkPutUpRouteCompleted(rs.getString(idx++).equals("Y"));
            routecontrol.setSafetyRemarks(rs.getString(idx++));
            routecontrol.setOptimizingStatus(rs.getInt(idx++));
            Date d = rs.getDate(idx++);
            routecontrol.setExportDate(rs.wasNull() ? null : d);
            routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(idx++)));
            routecontrol.setSortingStatus(rs.getInt(idx++));
            routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(idx++)));
            routecontrol.setScrutinyStatus(rs.getInt(idx++));
            routecontrol.setPackingNoteGeneration(rs.getInt(idx++));
            routecontrol.setNoOfConnectedUsers(rs.getInt(idx++));
            l = rs.getLong(idx++);
            if (rs.wasNull()) {
                routecontrol.setCollectWorkstation(null);
            } else {
                routecontrol.setCollectWorkstation(new Workstation(l));
            }
            routecontrol.setExpenseparking(rs.getDouble(idx++));
            routecontrol.setExpensetolls(rs.getDouble(idx++));
            routecontrol.setExpensefuel(rs.getDouble(idx++));
            routecontrol.setExpenserepair(rs.getDouble(idx++));
            routecontrol.setExpensefood(rs.getDouble(idx++));
            routecontrol.setExpenselodging(rs.getDouble(idx++));
            routecontrol.setRaandroidversion(rs.getInt(idx++));
            routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(idx++));
            routecontrol.setLockWorkstationID(rs.getLong(idx++));
            routecontrol.setLockTimestamp(rs.getTimestamp(idx++));
            // The f_assignedDN value, read as a boolean.
            routecontrol.setDnNotAssigned(rs.getBoolean(idx++));
            routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
            routecontrol.setReturnStatus(rs.getInt(idx++));
            // Bag counts follow the main columns in the order they were appended. The three "not
            // yet" counts are derived here: 12 bags generated and 9 processed give 3 not
            // processed.
            if (hasBagTag){
                routecontrol.setUnloadingStatus(rs.getInt(idx++));
                routecontrol.setSortingStatusBag(rs.getInt(idx++));
                routecontrol.setNoOfBagsGenerated(rs.getInt(idx++));
                routecontrol.setNoOfBagsProcessed(rs.getInt(idx++));
                routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
                routecontrol.setNoOfBagsReceived(rs.getInt(idx++));
                routecontrol.setNoOfBagsSorted(rs.getInt(idx++));
                routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
                routecontrol.setNoOfBagsToBeReturned(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(idx++));
                routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
            }
            
            // A separate query sets the integer state: 0, 1 or 2, as computed by
            // getDnNotAssignedForRouteControl.
            routecontrol.setDnNotAssignedInteger(getDnNotAssignedForRouteControl(routecontrol.getID()));
            
        } finally {
            // Only the statement created in this method is closed here.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Completes a loaded RouteControl with its route, its driver (found by employee number within
     * the plant) and the driver's mobile device. It also sets the truck id (found by code within
     * the plant), loads the packing day and, on BDE, reads the stop counts.
     */
    @Override
    public void loadDetails(RouteControl routecontrol) throws ServerArchipelException {
        genericLoad(routecontrol.getRoute());
        long idDriver=0L;
        try {
            try {
                // A missing employee raises ExhaustedResultSetException. It is only logged, so the
                // rest of the details still load.
                idDriver = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "EMPLOYEENUMBER", routecontrol.getDriver().getEmployeeNumber(), "PLANT_ID", routecontrol.getPlant().getID());
                routecontrol.getDriver().setID(idDriver);
                this.genericLoadInfo(routecontrol.getDriver());
                if(routecontrol.getDriver().getMobileDevice() != null)
                { 
                    this.genericLoadInfo(routecontrol.getDriver().getMobileDevice());
                }    
                        
            } catch (ExhaustedResultSetException erse) {
                ExceptionHandlerServer.handleWithLogOnly(erse, "");
            }
            long idTruck = 0L;
            try {
                if (routecontrol.getTruck() != null && routecontrol.getTruck().getCode() != null) {
                	// Truck id looked up by code within the route control's plant.
                	idTruck= HelperService.getIDByCode("TRUCK", "TRUCK_ID", "CODE", routecontrol.getTruck().getCode(), "PLANT_ID", routecontrol.getPlant().getID());
                    routecontrol.getTruck().setID(idTruck);
                }
                routecontrol.getTruck().setID(idTruck);
            } catch (ExhaustedResultSetException erse) {
                // A missing truck is only logged, like a missing driver.
                ExceptionHandlerServer.handleWithLogOnly(erse, "");
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // The packing day description is loaded only when the route control has a packing day.
        if  (routecontrol.getPackingDay() != null){
            this.genericLoadInfo(routecontrol.getPackingDay());
        }
        // The stop counts exist only for the BDE database.
        if (hasBDE()){
          loadStopsInfoForBDE(routecontrol);
        }
    }
    
    /**
     * Reads the two BDE stop counters for one route control in a single statement and stores them
     * with the derived percentage; 20 stops with 5 in progress give 25.
     */
    private void loadStopsInfoForBDE(RouteControl rc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0L;
		try {
			// Same stop rules as the list query: status 0, 3 or 4 with no route stop or a route
			// stop of a type other than 1. In progress also requires a started soil count or
			// inscan.
			String sqlStatement = 	
				    "SELECT " +
			        " (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id " +
					"  where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4) " + 
			        "        and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1)" + 
					" ) NumberOfStops," +  
					" (select count(1) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
					" where st.RouteControl_ID = ROUTECONTROL.routecontrol_id and st.status in (0, 3, 4)" + 
					" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null)" +  
					" ) StopsInProgress " + 
					" FROM ROUTECONTROL WHERE ROUTECONTROL.ROUTECONTROL_ID = ? ";  
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rc.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				int numberOfStops =  rs.getInt(1);
				// NULL counts are taken as 0.
				if (rs.wasNull()) numberOfStops = 0;
				int stopsInProgress = rs.getInt(2);
				if (rs.wasNull()) stopsInProgress = 0; 
				rc.setNumberOfStops(numberOfStops);
				rc.setStopsInProgress(stopsInProgress);
				
				// The zero check keeps the division from running when there are no stops or none
				// in progress.
				if ((numberOfStops == 0) || (stopsInProgress == 0)) {
					rc.setPercentage(0);
				} else {
					rc.setPercentage(100 * stopsInProgress / numberOfStops);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Creates (createOperation) or stores the RouteControl given in po in the
	 * database and returns the new id on create, 0 otherwise.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		// Stays 0 on store, which is what the method returns in that case.
		long id = 0;
		RouteControl routecontrol = (RouteControl) po;
		int idx = 1;
		if (createOperation) {
			// New ids come from getTableNextID and are put on the object at once, so the
			// after-create hook and the stops it creates can use them.
			id = getTableNextID(Transaction.getConnection(), "ROUTECONTROL");
			stmt.setLong(idx++, id);
			po.setID(id);
		}
		// The route control always takes the plant of its route
		if (routecontrol.getPlant() == null || routecontrol.getRoute().getPlant() != null
				&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
			routecontrol.setPlant(routecontrol.getRoute().getPlant());
			if (routecontrol.getRoute().getPlant() != null
					&& routecontrol.getPlant().getID() != routecontrol.getRoute().getPlant().getID()) {
				Exception exception = new Exception("Attempt to create/update route control with a different plant than the plant of the corresponding route!");
				ExceptionHandlerServer.handle(exception,
						getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getName() : "null",
						" ", false, true);
			}
		}
		// Binding starts at index 2 on create, since index 1 holds the id, and at index 1 on
		// store. Everything after follows the column order of CREATE and STORE.
		stmt.setLong(idx++, routecontrol.getRoute().getID());
		stmt.setString(idx++, routecontrol.isRouteListPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isSoilTicketPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getInvoicesGenStatus());
		stmt.setInt(idx++, routecontrol.getSoilcountstatus());
		stmt.setInt(idx++, routecontrol.getSettlementstatus());
		stmt.setInt(idx++, routecontrol.getPackingstatus());
		stmt.setDate(idx++, routecontrol.getOriginalDrivingDate());
		stmt.setDate(idx++, routecontrol.getDrivingDate());
		// The route supplies defaults for driver, packing day, loading dock, packing deadline and
		// truck when the route control has none.
		Route route = routecontrol.getRoute();
		if (routecontrol.getDriver() != null) {
			// Incomplete driver: reload it from the stored route control
			if (routecontrol.getDriver().getID() < 0L || routecontrol.getDriver().getEmployeeNumber() <= 0L) {
				// Asks the employee delegate for the driver stored for this route control id.
				// Nothing changes when none is found, and the employee number in the object is
				// written as it is.
				Employee driver = pdEmployee.getRCDriver(Transaction.getConnection(), routecontrol.getID());
				if (driver != null) {
					routecontrol.getDriver().setID(driver.getID());
					routecontrol.getDriver().setEmployeeNumber(driver.getEmployeeNumber());
				}
			}
			stmt.setLong(idx++, routecontrol.getDriver().getEmployeeNumber());
		} else if (route != null && route.getDriver() != null) {
			// Driver number taken from the route. A stack trace is logged each time a route
			// default is used, which records the calling path in the log.
			stmt.setLong(idx++, route.getDriver().getEmployeeNumber());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
		} else {
			// No driver anywhere: DRIVERNUMBER is written as NULL.
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The packing day falls back to the route's, without a log entry; with neither, it is
		// NULL.
		if (routecontrol.getPackingDay() == null) {
			if (route != null && route.getPackingDay() != null) {
				stmt.setLong(idx++, route.getPackingDay().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
		} else {
			stmt.setLong(idx++, routecontrol.getPackingDay().getID());
		}
		stmt.setDouble(idx++, routecontrol.getOverageAmount());
		stmt.setDouble(idx++, routecontrol.getVoucherAmount());
		stmt.setDouble(idx++, routecontrol.getTotalCashCollected());
		stmt.setDouble(idx++, routecontrol.getTotalCodDelayed());
		stmt.setDouble(idx++, routecontrol.getTotalCodPayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalCodUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalCodPlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalCodPreBilled());
		stmt.setDouble(idx++, routecontrol.getTotalChargeCollections());
		stmt.setDouble(idx++, routecontrol.getTotalChargePayThisAmnt());
		stmt.setDouble(idx++, routecontrol.getTotalChargeUndelivered());
		stmt.setDouble(idx++, routecontrol.getTotalChargePlusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargeMinusAdj());
		stmt.setDouble(idx++, routecontrol.getTotalChargePreBilled());
		// Times are written as NULL when missing.
		if (routecontrol.getReturnTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getReturnTime());
		}
		stmt.setDate(idx++, routecontrol.getReturnDate());
		if (routecontrol.getStartTime() == null) {
			stmt.setNull(idx++, Types.TIME);
		} else {
			stmt.setTime(idx++, routecontrol.getStartTime());
		}
		// The route control's own dock wins when it is non-empty or when the route has none.
		// Otherwise the route's dock is used, with a log entry only when that dock is non-empty.
		// For example, an empty dock on the route control and "D4" on the route writes "D4" and
		// logs.
		if (routecontrol.getLoadingDock() != null && !routecontrol.getLoadingDock().isEmpty() || route == null
				|| route.getLoadingDock() == null) {
			stmt.setString(idx++, routecontrol.getLoadingDock());
		} else {
			stmt.setString(idx++, route.getLoadingDock());
			if (!route.getLoadingDock().isEmpty()) {
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
			}
		}
		// The packing deadline falls back to the route's, with a log entry, or to NULL.
		if (routecontrol.getPackingDeadline() == null) {
			if (route != null && route.getPackingDeadLine() != null) {
				stmt.setTime(idx++, route.getPackingDeadLine());
				ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
			} else {
				stmt.setNull(idx++, Types.TIME);
			}
		} else {
			stmt.setTime(idx++, routecontrol.getPackingDeadline());
		}
		// The truck code falls back to the route's truck, with a log entry. With neither, an empty
		// code is written, not NULL.
		if (routecontrol.getTruck() != null) {
			stmt.setString(idx++, routecontrol.getTruck().getCode());
		} else if (route != null && route.getTruck() != null) {
			stmt.setString(idx++, route.getTruck().getCode());
			ExceptionHandlerServer.addToLog(ABSUtil.getPrintStackTrace(0, -1));
		} else {
			stmt.setString(idx++, "");
		}
		// Writes the plant chosen at the top of the method.
		stmt.setLong(idx++, routecontrol.getPlant().getID());
		// Every write records the calling user and the current time, the values
		// LOCK_AND_GET_UPD_INFO reads back.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The AR balance, export date and collect workstation below are the other nullable
		// references, each written as NULL when absent.
		if (routecontrol.getARBalance() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, routecontrol.getARBalance().getID());
		}
		stmt.setInt(idx++, routecontrol.getPocketPCStatus());
		stmt.setDouble(idx++, routecontrol.getStartMileage());
		stmt.setDouble(idx++, routecontrol.getEndMileage());
		stmt.setInt(idx++, routecontrol.getStraightEvenReturnStatus());
		stmt.setString(idx++, routecontrol.isRouteSettlementPrinted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isActiveStockCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.isBulkPutUpRouteCompleted() ? "Y" : "N");
		stmt.setString(idx++, routecontrol.getSafetyRemarks());
		stmt.setInt(idx++, routecontrol.getOptimizingStatus());
		if (routecontrol.getExportDate() != null) {
			stmt.setDate(idx++, routecontrol.getExportDate());
		} else {
			stmt.setNull(idx++, Types.DATE);
		}
		stmt.setString(idx++, routecontrol.isTruckReloadCalculated() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getSortingStatus());
		stmt.setString(idx++, routecontrol.isDeliveryNotesPrinted() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getScrutinyStatus());
		stmt.setInt(idx++, routecontrol.getPackingNoteGeneration());
		stmt.setInt(idx++, routecontrol.getNoOfConnectedUsers());
		if (routecontrol.getCollectWorkstation() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, routecontrol.getCollectWorkstation().getID());
		}
		stmt.setDouble(idx++, routecontrol.getExpenseparking());
		stmt.setDouble(idx++, routecontrol.getExpensetolls());
		stmt.setDouble(idx++, routecontrol.getExpensefuel());
		stmt.setDouble(idx++, routecontrol.getExpenserepair());
		stmt.setDouble(idx++, routecontrol.getExpensefood());
		stmt.setDouble(idx++, routecontrol.getExpenselodging());
		stmt.setInt(idx++, routecontrol.getRaandroidversion());
		stmt.setInt(idx++, routecontrol.getEmailStatusCNTUsageRPT());
		// Lock columns are only written on create
		if (createOperation) {
			// Inside the create branch, a lock id of 0 or less is stored as NULL.
			if (routecontrol.getLockWorkstationID() > 0L) {
				stmt.setLong(idx++, routecontrol.getLockWorkstationID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			if (routecontrol.getLockTimestamp() != null) {
				stmt.setTimestamp(idx++, routecontrol.getLockTimestamp());
			} else {
				stmt.setNull(idx++, Types.TIMESTAMP);
			}
		}
		// Relief driver and return status close both statements; on store, the id follows as the
		// last placeholder.
		stmt.setString(idx++, routecontrol.isReliefDriver() ? "Y" : "N");
		stmt.setInt(idx++, routecontrol.getReturnStatus());
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// A store that matches no row is reported as an SQLException with the NO_DATA_FOUND
			// code, so a deleted row is not silently passed over.
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, RouteControl po, long sysUserID)
			throws Exception {
		// Insert path; returns the new id.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControl po, long sysUserID)
			throws Exception {
		// Update path; the id returned by createOrStore is 0 and is dropped.
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Hook that runs after every store.
	 */
	@Override
	protected void actionsAfterStorePO(RouteControl obj)
			throws ServerArchipelException {
		// Only with the BAGTAGS module, the bag tag delegate updates the driving date for this
		// route control.
		if (this.hasBagTag())
			pdBagTag.updateDrivingDate(obj.getID());
	}

	/**
	 * Maps a criteria property name to the SQL expression getSQLWhere puts in the WHERE clause.
	 * The expressions use the aliases of particular queries: A for ROUTECONTROL in most lists, R,
	 * rc, d and dd in others, and MNG, DI, E and RM for joined employees and districts. A property
	 * therefore only works in a query that declares its alias, and an unknown name throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Session language id, pasted as text into the day code and description sub-selects.
		String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
		if (property.equals("routenr"))
			return "ROUTE.ROUTENUMBER";
		// R.ROUTENUMBER serves queries that alias ROUTE as R, such as
		// getAllRouteControlsForSpecialOrders. routenr serves queries where ROUTE is unaliased.
		if (property.equals("route"))
			return "R.ROUTENUMBER";
		if (property.equals("depot"))
			return "DEPOT.CODE";
		// Driver properties point at the joined EMPLOYEE row, so they only work in a query that
		// joins it.
		if (property.equals("driver"))
			return "EMPLOYEE.NAME";
		if (property.equals("drivernumber"))
			return "EMPLOYEE.EMPLOYEENUMBER";
		if (property.equals("truck"))
			return "TRUCK.DESCRIPTION";
		if (property.equals("drivingDate"))
			return "A.DRIVINGDATE";
		if (property.equals("originalDrivingDate"))
			return "A.ORIGINALDRIVINGDATE";
		if (property.equals("packingstatus"))
			return "A.PACKINGSTATUS";
		if (property.equals("settlementstatus"))
			return "A.SETTLEMENTSTATUS";
		if (property.equals("soilcountstatus"))
			return "A.SOILCOUNTSTATUS";
		if (property.equals("invoicesGenerated"))
			return "A.INVOICESGENERATED";
		if (property.equals("soilTicketPrinted"))
			return "A.SOILTICKETSPRINTED";
		if (property.equals("routeListPrinted"))
			return "A.ROUTELISTPRINTED";
		if (property.equals("packingDeadline"))
			return "A.PACKINGDEADLINE";
		if (property.equals("loadingDock"))
			return "A.LOADINGDOCK";
		if (property.equals("startTime"))
			return "A.STARTTIME";
		if (property.equals("returnDate"))
			return "A.RETURNDATE";
		if (property.equals("returnTime"))
			return "A.RETURNTIME";
		if (property.equals("totalChargePreBilled"))
			return "A.TOTALCHARGEPREBILLED";
		if (property.equals("totalChargeMinusAdj"))
			return "A.TOTALCHARGEMINUSADJ";
		if (property.equals("totalChargePlusAdj"))
			return "A.TOTALCHARGEPLUSADJ";
		if (property.equals("totalChargeUndelivered"))
			return "A.TOTALCHARGEUNDELIVERED";
		if (property.equals("totalChargePayThisAmnt"))
			return "A.TOTALCHARGEPAYTHISAMNT";
		if (property.equals("totalChargeCollections"))
			return "A.TOTALCHARGECOLLECTIONS";
		if (property.equals("totalCodPreBilled"))
			return "A.TOTALCODPREBILLED";
		if (property.equals("totalCodMinusAdj"))
			return "A.TOTALCODMINUSADJ";
		if (property.equals("totalCodPlusAdj"))
			return "A.TOTALCODPLUSADJ";
		if (property.equals("totalCodUndelivered"))
			return "A.TOTALCODUNDELIVERED";
		if (property.equals("totalCodPayThisAmnt"))
			return "A.TOTALCODPAYTHISAMNT";
		if (property.equals("totalCodDelayed"))
			return "A.TOTALCODDELAYED";
		if (property.equals("totalCashCollected"))
			return "A.TOTALCASHCOLLECTED";
		if (property.equals("voucherAmount"))
			return "A.VOUCHERAMOUNT";
		if (property.equals("overageAmount"))
			return "A.OVERAGEAMOUNT";
		if (property.equals("plant"))
			return "A.PLANT_ID";
		if (property.equals("routeControlID"))
			return "A.ROUTECONTROL_ID";

		if (property.equals("route_id"))
			return "A.ROUTE_ID";
		if (property.equals("startmileage"))
			return "A.STARTMILEAGE";
		if (property.equals("endmileage"))
			return "A.ENDMILEAGE";
		if (property.equals("straightevenreturnstatus"))
			return "A.STRAIGHTEVENRETURNSTATUS";
		if (property.equals("pocketpcstatus"))
			return "A.POCKETPCSTATUS";

		if (property.equals("routesettlementprinted"))
			return "A.ROUTESETTLEMENTPRINTED";
		if (property.equals("activestockcompleted"))
			return "A.ACTIVESTOCKCOMPLETED";
		if (property.equals("bulkputuproutecompleted"))
			return "A.BULKPUTUPROUTECOMPLETED";
		if (property.equals("OPTIMIZINGSTATUS"))
			return "A.OPTIMIZINGSTATUS";
		if (property.equals("exportdate"))
			return "A.EXPORTDATE";
		// Delivery scheme
		if (property.equals("DELIVERYSCHEMECODE"))
			return "DS.CODE";
		if (property.equals("DELIVERYSCHEMEDESCRIPTION"))
			return "DES.DESCRIPTION";
		if (property.equals("truckReloadCalculated"))
			return "A.TRUCKRELOADCALCULATED";
		if (property.equals("sortingStatus"))
			return "A.SORTINGSTATUS";

		// MNG is the route manager join of dynamicGetCollection.
		if (property.equals("ROUTEMANAGER_NUMBER"))
			return "MNG.EMPLOYEENUMBER";

		if (property.equals("ROUTEMANAGER_NAME"))
			return "MNG.NAME";

		if (property.equals("RELIEFDRIVER"))
			return "A.RELIEFDRIVER";
		// Stop count for BDE lists, with the same rules as getNumberOfStops, correlated on alias
		// a.
		if (property.equals("bdeScNoStops"))
			return " (select count(*) "
					+ "from stop st "
					+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
					+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )"
					+ " ";
		if (property.equals("bdeScStopsInProgress"))
			return "(select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = a.routecontrol_id "
					+ "and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )"
					+ " ";
		// Percentage as 100 times the in-progress stops divided by all counted stops. The CASE
		// gives 0 when there are no stops, so the division never sees zero.
		if (property.equals("bdeScPercentage"))
			return " ( case when "
					+ " (select count(*) "
					+ "from stop st "
					+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
					+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) "
					+ " = 0 then 0 "
					+ " else ( "
					+ " 100 * (select count(*) "
					+ "from stop st "
					+ "left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "where st.RouteControl_ID = a.routecontrol_id "
					+ "and st.status in (0, 3, 4) "
					+ "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
					+ "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) "
					+ " / "
					+ " (select count(*) "
					+ "from stop st "
					+ "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
					+ "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
					+ "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) "
					+ " ) " + " end) ";

		if (property.equals("deliveryNotesPrinted"))
			return "A.DELIVERYNOTESPRINTED";
		// DI is the district alias of getImportedRouteControls.
		if (property.equals("district"))
			return "DI.CODE";
		// Used by getRouteControlWithPAStatusImported, whose query leaves ROUTE unaliased.
		if (property.equals("DEPOTID"))
			return "route.depot_id ";

		// BTSC
		if (property.equals("BTSC_DRIVINGDATE"))
			return "rc.drivingdate";
		// These BTSC names belong to getRouteControlForBagTransferStatusControl, whose aliases are
		// rc, r, d and dd.
		if (property.equals("BTSC_ROUTENUMBER"))
			return "r.routenumber";
		if (property.equals("BTSC_ROUTEDESCRIPTION"))
			return "r.description";

		if (property.equals("BTSC_PACKINGSTATUS"))
			return "rc.packingstatus";
		if (property.equals("BTSC_ORIGINALDRIVINGDATE"))
			return "rc.originaldrivingdate";
		if (property.equals("BTSC_PACKINGDEADLINE"))
			return "rc.packingdeadline";
		if (property.equals("BTSC_DAYNUMBER"))
			return "d.daynumber";
		if (property.equals("BTSC_DAYCODE"))
			return "dd.code";
		if (property.equals("BTSC_DAYDESCRIPTION"))
			return "dd.description";
		if (property.equals("BTSC_TIMESTAMP"))
			return "rc.timestamp";

		if (property.equals("ScrutinyStatus"))
			return "A.SCRUTINYSTATUS";
		if (property.equals("PackingNoteGeneration"))
			return "A.PACKINGNOTEGENERATION";
		if (property.equals("route.DISTRICT_ID"))
			return "ROUTE.DISTRICT_ID";
		if (property.equals("CollectWorkstationID"))
			return "A.COLLECTWORKSTATION_ID";
			
		if (property.equals("deliveryNotesPrinted"))
			return "A.DELIVERYNOTESPRINTED";
		
		// E and RM are the district manager and route manager joins of getRoutesForCheckInScreen.
		if (property.equals("plantDistrictManager"))
			return "E.EMPLOYEE_ID";
		
		if (property.equals("routeManager"))
			return "RM.EMPLOYEE_ID";
		if (property.equals("expenseparking"))
			return "A.expenseparking";
		if (property.equals("expensetolls"))
			return "A.expensetolls";
		if (property.equals("expensefuel"))
			return "A.expensefuel";
		if (property.equals("expenserepair"))
			return "A.expenserepair";
		if (property.equals("expensefood"))
			return "A.expensefood";
		if (property.equals("expenselodging"))
			return "A.expenselodging";
		if (property.equals("raandroidversion"))
			return "A.raandroidversion";
		if (property.equals("emailstatuscntusagerpt"))
			return "A.EMAILSTATUSCNTUSAGERPT";
		if (property.equals("SCHEDULEDSTARTTIME"))
			return "ROUTE.STARTTIME";
		if (property.equals("SCHEDULEDENDTIME"))
			return "ROUTE.ENDTIME";
		// Packing day code in the session language, as a scalar sub-select.
		if (property.equals("packingDay"))
			return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = "
					+ languageID + ")";
		if (property.equals("packingDayDesc"))
			return getCFsDescriptionSubSelect("A.PACKINGDAY_ID",
					"DAY", languageID);
		if (property.equals("routeCode"))
			return "ROUTE.ROUTECODE";
		
		if (property.equals("RETURNSTATUS"))
			return "A.RETURNSTATUS";
		
		// PLANTID and plant map to the same column.
		if (property.equals("PLANTID"))
			return "A.PLANT_ID";
		
		// An unknown property stops the query with an exception instead of being left out of the
		// filter.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Shortcut that keeps both completed and invoiced route controls.
	 */
	@Override
	public RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate) throws ServerArchipelException {
		return getRouteControlForRouteAndDate(moID, actualDate, false);
	}


	/**
	 * Shortcut that keeps invoiced route controls.
	 */
	@Override
	public RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		return getRouteControlForRouteAndDate(moID, actualDate, excludeCompletedRouteControl, false);
	}

	/**
	 * Finds the route control of a route on one driving date and fills its amounts, times, route
	 * and depot, plus a plant whose country's default currency carries only the decimal settings.
	 * Completed (SETTLEMENTSTATUS 3) or invoiced (INVOICESGENERATED 3) rows can be excluded. When
	 * several rows match, only the first one read is returned; null when none match.
	 */
	@Override
	public RouteControl getRouteControlForRouteAndDate(long moID, Date actualDate, boolean excludeCompletedRouteControl, boolean excludeInvoicedRouteControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routecontrolID = 0;
		RouteControl prp = null;
		Plant plant = null;
		try {
			// The route id is moID. PLANT, COUNTRY and CURRENCY are joined only for the currency
			// decimals in columns 36 and 42.
			String sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID, RC.ROUTELISTPRINTED, RC.SOILTICKETSPRINTED, " + 
					"RC.INVOICESGENERATED, RC.SOILCOUNTSTATUS, RC.SETTLEMENTSTATUS, " + 
					"RC.PACKINGSTATUS, RC.ORIGINALDRIVINGDATE, RC.DRIVINGDATE, RC.PACKINGDAY_ID, " + 
					"1, RC.OVERAGEAMOUNT, RC.VOUCHERAMOUNT, RC.TOTALCASHCOLLECTED, " + 
			        "RC.TOTALCODDELAYED, RC.TOTALCODPAYTHISAMNT,RC.TOTALCODUNDELIVERED,RC.TOTALCODPLUSADJ, RC.TOTALCODMINUSADJ," + 
			        "RC.TOTALCODPREBILLED,RC.TOTALCHARGECOLLECTIONS,RC.TOTALCHARGEPAYTHISAMNT,RC.TOTALCHARGEUNDELIVERED," + 
			        "RC.TOTALCHARGEPLUSADJ,RC.TOTALCHARGEMINUSADJ,RC.TOTALCHARGEPREBILLED," + 
			        "RC.RETURNTIME,RC.RETURNDATE, RC.STARTTIME,RC.LOADINGDOCK," + 
			        "RC.PACKINGDEADLINE, RC.SYSTEMUSER_ID, RC.TIMESTAMP, RC.PLANT_ID, CURRENCY.DECIMALS, " + 
			        "ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, DEPOT.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, " + 
			        "CURRENCY.INVOICEAMOUNTDECIMALS, RC.STRAIGHTEVENRETURNSTATUS, RC.POCKETPCSTATUS " +
			        ", EMPLOYEE.EMPLOYEENUMBER " +
			        " FROM ROUTECONTROL RC, PLANT, COUNTRY, CURRENCY     , ROUTE left outer join DEPOT on DEPOT.DEPOT_ID = ROUTE.DEPOT_ID \t           " +
			        "left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " +
			        "   where RC.ROUTE_ID = ? " +
			        "and ROUTE.ROUTE_ID = RC.ROUTE_ID and " +
			        " RC.DRIVINGDATE = ? and " +
			        "RC.PLANT_ID = PLANT.PLANT_ID AND " +
			        (excludeInvoicedRouteControl ? " RC.INVOICESGENERATED != 3 AND " : "") +
			        (excludeCompletedRouteControl ? " RC.SETTLEMENTSTATUS != 3 AND " : "") + 			        
			        " PLANT.COUNTRY_ID = COUNTRY.COUNTRY_ID AND COUNTRY.DEFAULTCURRENCY_ID = CURRENCY.CURRENCY_ID ";

			//Execute Query
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, moID);
			stmt.setDate(2, actualDate);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
			
				routecontrolID = rs.getLong(1);
				prp = new RouteControl(routecontrolID);
				prp.setRoute(new Route(rs.getLong(2))); 
				prp.setRouteListPrinted("Y".equals(rs.getString(3)));
				prp.setSoilTicketPrinted("Y".equals(rs.getString(4)));
				prp.setInvoicesGenStatus(rs.getInt(5));
				prp.setSoilcountstatus(rs.getInt(6));
				prp.setSettlementstatus(rs.getInt(7));
				prp.setPackingstatus(rs.getInt(8));
				prp.setOriginalDrivingDate(rs.getDate(9)); 			
				prp.setDrivingDate(rs.getDate(10));
				
				long ud = rs.getLong(11);
				if (rs.wasNull()) {
					prp.setPackingDay(null);
				} else {
					prp.setPackingDay(new Day(ud));
				}
				// column 12 is the constant 1 selected by the query
				long dayID = rs.getLong(12);
				if (rs.wasNull()) {
					prp.setPackingDay(null);
				} else {
					prp.setPackingDay(new Day(dayID));
				}
				prp.setOverageAmount(rs.getDouble(13));
				prp.setVoucherAmount(rs.getDouble(14));
				prp.setTotalCashCollected(rs.getDouble(15));
				prp.setTotalCodDelayed(rs.getDouble(16));
				prp.setTotalCodPayThisAmnt(rs.getDouble(17));
				prp.setTotalCodUndelivered(rs.getDouble(18));
				prp.setTotalCodPlusAdj(rs.getDouble(19));
				prp.setTotalCodMinusAdj(rs.getDouble(20));
				prp.setTotalCodPreBilled(rs.getDouble(21));
				prp.setTotalChargeCollections(rs.getDouble(22));
				prp.setTotalChargePayThisAmnt(rs.getDouble(23));
				prp.setTotalChargeUndelivered(rs.getDouble(24));
				prp.setTotalChargePlusAdj(rs.getDouble(25));
				prp.setTotalChargeMinusAdj(rs.getDouble(26));
				prp.setTotalChargePreBilled(rs.getDouble(27));
				
				// Times are checked with wasNull before being stored.
				Time timex = rs.getTime(28);
				if(rs.wasNull()){
					prp.setReturnTime(null);
				}else{
					prp.setReturnTime(timex);
				}

				prp.setReturnDate(rs.getDate(29));		
				
				timex = rs.getTime(30);
				if(rs.wasNull()){
					prp.setStartTime(null);
				}else{
					prp.setStartTime(timex);
				}

				prp.setLoadingDock(rs.getString(31));
				
				Time packingDate = rs.getTime(32);
				if(rs.wasNull()){
					prp.setPackingDeadline(null);
				}else{
					prp.setPackingDeadline(packingDate);
				}
		
				prp.setSystemUserID(rs.getLong(33));
				prp.setTimestamp(rs.getTimestamp(34));	
				
				// Plant id from column 35, with amount decimals from 36 and invoice decimals from
				// 42.
				plant = new Plant(rs.getLong(35));
				Country country = new Country();
				Currency currency = new Currency();
				currency.setDecimals(rs.getInt(36));
				currency.setInvoiceAmountDecimals(rs.getInt(42));
				country.setDefaultCurrency(currency);
				plant.setCountry(country);
				prp.setPlant(plant); 
				
				prp.getRoute().setRouteNumber(rs.getInt(37));
				prp.getRoute().setDescription(rs.getString(38));
				// Depot id, code and description are set only when the route has a depot.
				long depotID = rs.getLong(39);
				if(!rs.wasNull()) {
					prp.getRoute().setDepot(new Depot(depotID));
					prp.getRoute().getDepot().setCode(rs.getString(40));
					prp.getRoute().getDepot().setDescription(rs.getString(41));
				}
				prp.setStraightEvenReturnStatus(rs.getInt(43));
				prp.setPocketPCStatus(rs.getInt(44));
			}	

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return prp;

	}
	
	/**
	 * Takes a row lock with SELECT ... FOR UPDATE. Nothing is read: the lock is the result, and it
	 * is held until the surrounding transaction commits or rolls back, so other writers of this
	 * row wait until then.
	 */
	@Override
	public void lockRouteControl(long routecontrolID)  throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try{
			String sqlStatement = "select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routecontrolID);
			rs = stmt.executeQuery();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Tells whether the route control has a packing note other than packingnote_id in a chosen
	 * status group: code 30 when packingnote_delivery is set, code 10 when
	 * packingnote_newInProgress is set, otherwise code 10 or 20. With notes 5 and 7 in code 10 and
	 * note 5 excluded, the answer is true; with only note 5 it is false.
	 */
	@Override
	public boolean hasRouteControlPackingNotes(long routecontrol_id, long packingnote_id, boolean packingnote_delivery, boolean packingnote_newInProgress) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long pn_id = 0;

		try {
			String sqlStatement =   "select distinct p.packingnote_id from packingnote p, routecontrol r, status s ";
			if(packingnote_delivery) {
				sqlStatement = sqlStatement + "where s.statustype = 'PN' and s.code='30' and ";
			} else if(packingnote_newInProgress){
				sqlStatement = sqlStatement + "where s.statustype = 'PN' and s.code='10' and ";
			} else {
				sqlStatement = sqlStatement + "where s.statustype = 'PN' and (s.code='10' or s.code = '20') and ";				
			}
			sqlStatement = sqlStatement +   "p.status_id = s.status_id and ";
			sqlStatement = sqlStatement +   "p.routecontrol_id = r.routecontrol_id and ";
			sqlStatement = sqlStatement +   "r.routecontrol_id = ?";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routecontrol_id); 
			rs = stmt.executeQuery();
			// Returns on the first note whose id differs. Errors end in false.
			while(rs.next()){
				pn_id = rs.getLong(1);
				if(pn_id != packingnote_id){
					return true;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;		
	}	

	/**
	 * Called after a packing note is processed: reloads its route control, decides a new packing
	 * status and stores the whole row.
	 */
	@Override
	public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn)  throws ServerArchipelException {
		if(pn.getRouteControl() != null){
			RouteControl rc = pn.getRouteControl();
			// rc is the same object as pn.getRouteControl(), so the checks below see the freshly
			// loaded values.
			load(rc);
			
			//check if packing status needs updating
			if(!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), true, false) ){
				// No other note in code 30 yet: packing status 3.
				rc.setPackingstatus(3);
			}
			
			//check if packing status can be set to invoiced
			int updatePackingStatusSS = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEPACKINGSTATUS");
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// Status 4 needs both an allowed invoice state (invoices status above 1, the setting
			// at 0, or the AMM company with status 3) and no other note in code 10 or 20. This
			// check runs after the first one, so 4 replaces 3 when both apply.
			if((pn.getRouteControl().getInvoicesGenStatus() > 1 || 
				updatePackingStatusSS == 0 || isAMM && pn.getRouteControl().getInvoicesGenStatus() == 3) &&				
				 (!hasRouteControlPackingNotes(pn.getRouteControl().getID(), pn.getID(), false, false))){
				rc.setPackingstatus(4);
			}	
			// Stores through the full STORE statement, so every other column is written back as
			// loaded.
			store(rc);
		}
	}	
	
	/**
	 * After an invoice is cancelled, the route list and soil tickets are marked as not printed and
	 * the invoices status goes back to 1, stamped with the current user and time.
	 */
	@Override
	public void updateRouteControlAfterCancelInvoice(long rcKey) throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			
			sqlStatement = "UPDATE ROUTECONTROL SET  " 
			    + "ROUTELISTPRINTED =  ?, " 
			    + "SOILTICKETSPRINTED = ?, "
				+ "INVOICESGENERATED = ?,  "
				+ "SYSTEMUSER_ID = ?, "
			    + "TIMESTAMP = ?  WHERE ROUTECONTROL_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
					
			stmt.setString(1, "N");	
			stmt.setString(2, "N");
			stmt.setInt(3, 1);					
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(6, rcKey);
			// The row count is not checked, so an unknown id changes nothing and raises no error.
			stmt.execute();
			
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	
	
	/**
	 * Writes a packing status as given, without looking at the notes.
	 * updateRouteControlPackingStatus(RouteControl) is the variant that derives it.
	 */
	@Override
	public void updateRouteControlPackingStatus(long routecontrolID, int packingStatus)  throws ServerArchipelException {
		String sqlStatement = null;
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
		    sqlStatement =  
		      "UPDATE ROUTECONTROL SET PACKINGSTATUS = ?, "
     		+ " SYSTEMUSER_ID = ?, "
     		+ "TIMESTAMP = ?  WHERE ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);		
			stmt.setInt(1, packingStatus);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routecontrolID);
			stmt.executeUpdate(); 

		}  catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}	

	/**
	 * Lists route controls of a plant that still have open packing work for one customer: a stop
	 * for the customer, a packing status other than 4, and a packing note in code 10 or 20
	 * processed by the given business unit.
	 */
	@Override
	public ArrayList getOutstandingRecords(long customerID, long plantID, long buID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			// Status ids are looked up from their codes for the session locale before binding.
			long statusPNNew = AppServer.getInstance().getStatusID(
					"PN",
					"10",
					getSession().getLocale());
			long statusPNInProgress = AppServer.getInstance().getStatusID(
					"PN",
					"20",
					getSession().getLocale());
			
				// DISTINCT is needed because the joins with stops and packing notes repeat a route
				// control once per stop and note pair.
				sqlStatement = 
					"SELECT DISTINCT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE " +
					"FROM ROUTE, STOP, ROUTECONTROL, PACKINGNOTE PN " +
					"WHERE STOP.CUSTOMER_LINK_ID = ? AND " +
					"STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND " +
					"ROUTECONTROL.PACKINGSTATUS <> ? AND " +
					"PN.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND " +
					"PN.STATUS_ID in (?, ?) AND " +
					"PN.PROCESSBUSINESSUNIT_ID = ? AND " +
					"ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND " +
					"ROUTE.PLANT_ID = ? " +
					"ORDER BY  ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(1, customerID);
			stmt.setInt(2, 4);						
			stmt.setLong(3, statusPNNew);
			stmt.setLong(4, statusPNInProgress);			
			stmt.setLong(5, buID);
			stmt.setLong(6, plantID);			
			rs = stmt.executeQuery();
			
			while (rs.next()) {			
					RouteControl rc = new RouteControl(rs.getLong(1));
					rc.setRoute(new Route());
					rc.getRoute().setRouteNumber(rs.getInt(2));
					rc.setDrivingDate(rs.getDate(3));
					al.add(rc);
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return al;
	}

	/**
	 * Lists route controls with a started packing status (above 0) that hold a packing note of the
	 * customer with at least one line. The note must be invoiced by the given unit, not yet linked
	 * to an invoice (INVOICEHEADER_ID NULL or 0) and in code 10, 20 or 30. The customer is reached
	 * through distribution point and department.
	 */
	@Override
	public ArrayList getOutstandingNotInvoicedRecords(long customerID, long buID)
			throws ServerArchipelException {
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			long statusPNNew = AppServer.getInstance().getStatusID(
					"PN",
					"10",
					getSession().getLocale());
			long statusPNInProgress = AppServer.getInstance().getStatusID(
					"PN",
					"20",
					getSession().getLocale());
			long statusPNProcessed = AppServer.getInstance().getStatusID(
					"PN",
					"30",
					getSession().getLocale());
			
				sqlStatement = 
					"SELECT ROUTECONTROL.ROUTECONTROL_ID, ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE, ROUTE.DESCRIPTION " +
					"FROM ROUTE, ROUTECONTROL " +
					"WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND " +
					"ROUTECONTROL.PACKINGSTATUS > 0 AND " +
					"ROUTECONTROL.ROUTECONTROL_ID in (select PACKINGNOTE.ROUTECONTROL_ID " +
					"FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE " +
					"WHERE INVOICEBUSINESSUNIT_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0 AND " + 
					" PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID AND " +
					" DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID AND " +
					" DEPARTMENT.CUSTOMER_ID = ? and PACKINGNOTE.STATUS_ID in (?, ?, ?) AND " +
					"PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID) "+
					"  order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

			stmt = con.prepareStatement(sqlStatement);
			// Binding order: business unit, customer, then the processed, new and in-progress
			// status ids.
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, statusPNProcessed);						
			stmt.setLong(4, statusPNNew);
			stmt.setLong(5, statusPNInProgress);			
			rs = stmt.executeQuery();
			
			while (rs.next()) {			
				RouteControl rc = new RouteControl(rs.getLong(1));
				rc.setRoute(new Route());
				rc.getRoute().setRouteNumber(rs.getInt(2));
				rc.setDrivingDate(rs.getDate(3));
				rc.getRoute().setDescription(rs.getString(4));
				al.add(rc);
			}
			
		} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return al;
	}

	/**
	 * Counts the route control's packing notes per status code 10, 20, 30 and 40 in one round trip
	 * and hands the four counts to the DTO. The query is skipped when the DTO already has its
	 * counters.
	 */
	private void loadRouteControlPackingNoteStatus(long routeControlID, DTORouteControlPackingStatus dtoRouteControlPackingStatus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try	{
			if(!dtoRouteControlPackingStatus.isCounterUpdated()) {
				String sqlStatement = "select " +
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 10),"+
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 20)," +
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 30)," +
						"(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 40) " +
						"from dual";
				stmt = con.prepareStatement(sqlStatement);
				// The same id is bound for each of the four sub-selects.
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, routeControlID);
				stmt.setLong(3, routeControlID);
				stmt.setLong(4, routeControlID);
				rs = stmt.executeQuery();
				if(rs.next()) {
					dtoRouteControlPackingStatus.updateCounters(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4) );
				}
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * Decides whether a business unit may invoice a route control, using the same rule as the
	 * checkInvoiceBU filter of the list queries.
	 */
	@Override
	public boolean canInvoiceForBU(long routeControlID, long buID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;

		try	{
		
			String sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? and Invoicebusinessunit_Id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			// First check: an invoice header of this unit already exists.
			if (rs.next() && rs.getInt(1) > 0 ) {
				return true;
			}
			rs.close();
			stmt.close();
			
			sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			// Second check: no invoice header at all. A route control invoiced only by unit 7
			// gives false for unit 9 and true for unit 7.
			if(rs.next() && rs.getInt(1) == 0 ) {
				return true;
			}
	        return false;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs,stmt);
		}

	}


	/**
	 * True when the row matches: POCKETPCSTATUS 1 or 3, or 0 while the driver (matched by employee
	 * number) has a PDA number or a mobile device. The count query always returns one row, so it
	 * is read without checking next; the count is 1 or 0.
	 */
	@Override
	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try	{

			stmt = con.prepareStatement("select count(rc.routecontrol_id) " +
			"\tfrom routecontrol rc " +
			"\twhere ((exists (select e.employee_id from employee e                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and " +
			"\t\t\t\t  rc.pocketpcstatus = 0) or " +
			"\t\t\t\trc.pocketpcstatus = 1 or       rc.pocketpcstatus = 3) and " +
			"\t\t\t\trc.routecontrol_id = ?");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
	        result = rs.getInt(1) == 1;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
        return result;
	}

	
	/**
	 * Moves the settlement status from 1 to 2. The WHERE on the current status makes the update do
	 * nothing when the row is already past 1, so repeated calls change nothing.
	 */
	@Override
	public void updateRouteControlSettlementStatusInProgress(long routeControlID) throws ServerArchipelException {
		
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
										
		try
		{		 
			sqlStatement = "UPDATE ROUTECONTROL SET SETTLEMENTSTATUS = ?, " +
						   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						   " WHERE ROUTECONTROL_ID = ? AND SETTLEMENTSTATUS = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 2);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			stmt.setInt(5, 1);

			stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Lists route controls of a driver in a plant with POCKETPCSTATUS 3, ordered by driving date.
	 * Each row is fully loaded with loadInfo and its route, then the driver name and truck
	 * description from this query are put on the objects.
	 */
	@Override
	public ArrayList getRouteControlforPDA(long employeeNr, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		ArrayList routeControls = null;
		RouteControl rc = null;

		try	{

			stmt = con.prepareStatement("select rc.routecontrol_id, e.name, t.description " + 
										" from routecontrol rc   \n" +  
										" left outer join truck t on rc.truckcode = t.code and t.plant_id = ? " + 
										" , employee e  " +
										" where rc.drivernumber = ? and rc.pocketpcstatus = 3 " +  
										"  and e.employeenumber = rc.drivernumber " + 
										" and  e.plant_id = ? " + 
										" and rc.plant_id = ? " + 
										" order by rc.drivingdate ");
			// The plant id is bound three times: for the truck join, the employee and the route
			// control.
			stmt.setLong(1, plantID);
			stmt.setLong(2, employeeNr);
			stmt.setLong(3, plantID);
			stmt.setLong(4, plantID);
			rs = stmt.executeQuery();
			routeControls = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				// loadInfo creates the driver and truck objects, so the name and description set
				// below land on them.
				loadInfo(rc);
				genericLoadInfo(rc.getRoute());
				if(rc.getDriver() != null) {
					rc.getDriver().setName(rs.getString(2));
				}
				if(rc.getTruck() != null) {
					rc.getTruck().setDescription(rs.getString(3));
				}

			   routeControls.add(rc);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
        return routeControls;
		
	}


	/**
	 * Changes the transfer status (POCKETPCSTATUS) of one route control in one of three ways
	 * chosen by option.
	 */
	@Override
	public void updateMarkTransfer(long routeControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Option 1 marks a route control for transfer: on BDE the not-visited stops are pruned
			// first, then POCKETPCSTATUS goes from 0 to 3. The pruning must run before the update,
			// because it only acts on rows still at status 0 with packing status 2 or higher.
			if(option == 1) {
				if (hasBDE()) {
					updateMarkTransferForBDE(routeControlID);
				}
				// When packing notes are obligatory and the route has more than pick-up stops, the
				// packing status must also be at least 2.
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3, " +
							   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
							   " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 " + (!hasOnlyPickStops && packingNoteObligated ?
								                     ("and PACKINGSTATUS" + " >=2 ") : "" );
			}
			else if (option == 2){ // STATUS BEFORE MARK AS TRANSFER == 3
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 0, " +
						       " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						       " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3";
			}
			else { // STATUS BEFORE MARK AS TRANSFER == 1
				sqlStatement = "UPDATE ROUTECONTROL SET POCKETPCSTATUS = 3, " +
				   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				   " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1";

			}
			// Each variant changes only rows in the expected current status, so a second call
			// finds nothing to update.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, routeControlID);
			stmt.executeUpdate();
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}

	}
	
	/**
	 * Deletes stops that will not be visited before a route control is transferred, and only when
	 * the DELETENOTVISITEDSTOPS setting is not 0. A stop is a candidate when it belongs to a route
	 * stop, has a status other than 1, and has no packing note on this route control, no
	 * straight-even-return and no invoice.
	 */
	public void updateMarkTransferForBDE(long routeControlID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmtRC = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSDL = null;
		PreparedStatement stmtPLPC = null;

		ResultSet rsRC = null;
		ResultSet rs = null;
		ResultSet rsSDL = null;
		ResultSet rsPLPC = null;

		try
		{
			//get Route date
			int deleteNotVisitedStops = AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
            // -1 means there is no wildcard size, and the size-definition clause below is built
            // without it.
            long sizestar_id = -1;
			try {
                sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            }
			catch (Exception e) {
    			sizestar_id = -1;
			}
			Date drivingDate = null;
			// No driving date is found when the route control is no longer at POCKETPCSTATUS 0 or
			// its packing status is below 2; then nothing is done.
			String sqlStatementRC = "SELECT  DRIVINGDATE " + 
								  " FROM ROUTECONTROL " + 
								  " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 and PACKINGSTATUS >=2 ";

			stmtRC = con.prepareStatement(sqlStatementRC);
			stmtRC.setLong(1, routeControlID);
			rsRC = stmtRC.executeQuery();
			if (rsRC.next()) {
				drivingDate = rsRC.getDate(1);
			}
			
			if (drivingDate != null) { 
				//get all stops for which we have to look
				String sqlStatement =  " select stop_id from stop s  where s.routestop_id is not null and s.status <> 1 and s.routecontrol_id = ? and \n"+
									   " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n"+
									   " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id ) " +
									   " and not exists (select ih.stop_id\n" +
									   " from invoiceheader ih\n" +
									   " where ih.stop_id = s.stop_id)";
					

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, routeControlID);
				rs = stmt.executeQuery();
			
				// Active contract lines of the stop's customer on the driving date that have a
				// delayed even exchange and a soil count method.
				String sqlStatementPLPC = "select plpc.productlistpercustomer_id  from  \n" + 
									   "                 productlistpercustomer plpc, stop s  where \n" +
									   "                 s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n" +
									   "                  plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n" +
				                       "                  plpc.dateactive <= ? and plpc.dateinactive > ?   ";

				stmtPLPC = con.prepareStatement(sqlStatementPLPC);

			    // Standard delivery lines of those contract lines whose product, finishing method
			    // and size match the distribution point's list, active on the driving date. With a
			    // wildcard size id, a contract line with that size matches any size.
			    String sqlStatementSDL =
									"select sdl.standarddeliveryline_id  from     productlistpercustomer plpc, productlistperdistribpoint plpd, \n" +
									"    standarddeliveryline sdl, stop s  where \n" +
						            "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n" +
						            "    plpc.dateactive <= ? and plpc.dateinactive > ? and     plpc.soilcountmethod <> 0  and  plpc.product_id = plpd.product_id and \n" +
									"    plpc.finishingmethod_id = plpd.finishingmethod_id and \n" +
									(sizestar_id != -1 ? " (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n" :
										                 "    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n") +
									"    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
									"    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
						            "    sdl.dateactive <= ? and sdl.dateinactive > ? ";
				stmtSDL = con.prepareStatement(sqlStatementSDL);


				while (rs.next()) {
			    	//1. stops with a Straightevenreturn are not selected -> do nothing
			    	//2. look in productlistpercustomer if an active contract is found for the customer
			    	//   selected by the stopid
			    	//3. if DELETENOTVISITEDSTOPS is set, delete the stop when no contract is found
			    	//   or when no standard delivery line is delivered on the drivingdate
			    	long stopid = rs.getLong(1);
					stmtPLPC.setLong(1, stopid);
					stmtPLPC.setDate(2, drivingDate);
					stmtPLPC.setDate(3, drivingDate);
					// Each stop reuses the prepared statements, so the previous result set is
					// closed first.
					if (rsPLPC != null) {
						rsPLPC.close();
					}
					rsPLPC = stmtPLPC.executeQuery();
					// No active contract: the stop is deleted when the setting allows it.
					if (!rsPLPC.next() && (deleteNotVisitedStops != 0)) {
						deleteStop(stopid);
					}
					else {
						boolean plpcValid;
						boolean deleteStop;
                        int idx = 1;
						// Five or six placeholders, depending on the wildcard size.
						stmtSDL.setLong(idx++, stopid);
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (sizestar_id != -1) {
						  stmtSDL.setLong(idx++, sizestar_id);
						}
						stmtSDL.setDate(idx++, drivingDate);
						stmtSDL.setDate(idx++, drivingDate);
						if (rsSDL != null) {
						   rsSDL.close();
						}
						rsSDL = stmtSDL.executeQuery();
						plpcValid = true;
						deleteStop = true;
						// plpcValid is never set back to true, so the first line read decides. If
						// it has a year-week, week or date stop on the driving date, the loop runs
						// on and the stop ends up deleted. If not, the loop stops and the stop is
						// kept. No lines at all also leave deleteStop true.
						while (rsSDL.next() && deleteStop) {
							StandardDeliveryLine sdl = new StandardDeliveryLine(rsSDL.getLong(1));
							// Temporary delivery stops are loaded per line for the date checks.
							sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
						    if (sdl.hasYearWeekStop(drivingDate) || sdl.hasWeekStop(drivingDate) || sdl.hasDateStop(drivingDate)) {
						    	plpcValid = false;
						    }
							if (plpcValid) {
								deleteStop = false;
							}
						}
						// With the setting at 0 nothing is deleted, although both queries still
						// run.
						if (deleteStop && (deleteNotVisitedStops !=0)) {
							deleteStop(stopid);
						}
					}
				}
					
			}
				
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally {
   			// Closed in reverse order of opening.
   			DbUtils.close(rsSDL,stmtSDL);
   			DbUtils.close(rsPLPC,stmtPLPC);
   			DbUtils.close(rs,stmt);
			DbUtils.close(rsRC, stmtRC);
		}
	}
    
	/**
	 * Removes one stop through the stop delegate; errors go to the handler.
	 */
	public void deleteStop(long stopId) throws ServerArchipelException
	{
		try
		{
			pdStop.remove(stopId);
		}
		catch (Exception ex)
		{
				ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Lists route controls of a route whose packing status is not 4. The list is created with the
	 * first row, so null, not an empty list, comes back when there is none.
	 */
	@Override
	public ArrayList getNotCompletePackingRouteControls(long routeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		RouteControl rc = null;
		try	{
			String sqlStmt = "select rc.routecontrol_id, rc.drivingdate from routecontrol rc where rc.route_id = ? and " +
					         "rc.packingstatus <> 4 " ;
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				rc.setDrivingDate(rs.getDate(2));
				if(result == null){
					result = new ArrayList();
				}
				result.add(rc);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}

	/**
	 * Returns the earliest route control of the route on or after minDrivingDate, fully loaded;
	 * null when there is none.
	 */
	@Override
	public RouteControl getRCForOptimizingStatus(long routeID, Date minDrivingDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;
		try	{

			String sqlStmt = "select rc.routecontrol_id \n" +
							 " from routecontrol rc, route r \n" + 
					         " where rc.route_id = r.route_id \n" + 
							 "       and rc.drivingdate >= ? \n" +
					         "       and r.route_id = ? \n" +
							 " order by rc.drivingdate asc ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setDate(1, minDrivingDate);
			stmt.setLong(2, routeID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
				loadInfo(rc);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return rc;
	}

	/**
	 * Stamps today's date as the export date, with user and time.
	 */
	@Override
	public void updateExportDate(long routeControlID) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			sqlStatement = "UPDATE ROUTECONTROL SET EXPORTDATE = ?, " +
						   " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						   " WHERE ROUTECONTROL_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
			// Commits at once through Transaction.commit instead of waiting for the caller; on
			// error Transaction.rollback is called instead.
			Transaction.commit();
		}
		catch(Exception ex)
		{
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Counts the stops of a route control that count for BDE progress: status 0, 3 or 4, with no
	 * route stop or a route stop of a type other than 1. Errors leave 0.
	 */
	public int getNumberOfStops(long routeControlID) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try
		{
			sqlStatement = "select count(*) from stop st " +
			"     left outer join routestop rs on st.routestop_id = rs.routestop_id" +
					    " where st.RouteControl_ID = ?" +
						" and st.status in (0, 3, 4) " +
					    "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}

	/**
	 * Counts the same stops as getNumberOfStops, limited to those with a soil count or inscan
	 * start date.
	 */
	public int getStopsInProgress(long routeControlID) throws ServerArchipelException
	{
		String sqlStatement = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try
		{
			// only stops whose soil count or inscan has started
			sqlStatement = "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = ?" +
						" and st.status in (0, 3, 4)" +
						" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null)" +
        	            " ) ";
 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return result;
	}

  /**
   * This method returns the status of a Route at a certain moment
   * expressed as a percentage value.
   *
   * @param routeControlID routeControlID
   * @return the percentage value
   * @throws ServerArchipelException in case of any problem
   */
  public int getPercentage(long routeControlID) throws ServerArchipelException {
    // Runs the two counts as separate queries. If the first one fails, nos stays 0 and the result
    // is 0.
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int nos = 0;
    int sip = 0;
    int result = 0;

    try {
      sqlStatement =
          "select count(*)" +
          "from stop st " +
          "     left outer join routestop rs on st.routestop_id = rs.routestop_id " +
          "where st.RouteControl_ID = ? " +
          "and st.status in (0, 3, 4) " +
          "      and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();
      rs.next();
      nos = rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    try {
      sqlStatement =
          "(select count(*) " +
          "from stop st " +
          "left outer join routestop rs on st.routestop_id = rs.routestop_id " +
          "where st.RouteControl_ID = ? " +
          "and st.status in (0, 3, 4) " +
          "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) " +
          "and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) " +
          ") ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();
      rs.next();
      sip = rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    if (nos == 0) {
      result = 0;
    } else {
      // Integer division: 12 stops with 5 in progress give 500 / 12 = 41.
      result = (100 * sip) / nos;
    }
    return result;
  }

  /**
   * This method returns the routecontrol transferred to the given mobile device
  * of the given Plant.
   *
   * @param plantCode plantCode
   * @param mobileCode mobileCode
   * @return routecontrol routecontrol
   * @throws ServerArchipelException in case of any problem.
   */
  @Override
  public RouteControl getRouteControlforPDA(
      String plantCode,
      String mobileCode) throws ServerArchipelException {
    // -1 means no soil-count-line filter.
    return getRouteControlforPDA(plantCode, mobileCode, -1);
  }

  /**
   * This method returns the routecontrol transferred to the given mobile device
  * of the given Plant (the last one by driving date). It also loads its Route.
   *
   * @param plantCode plantCode
   * @param mobileCode mobileCode
   * @param soilCountLineID soilCountLineID, -1 for none
   * @return routecontrol routecontrol
   * @throws ServerArchipelException in case of any error
   */
  @Override
  public RouteControl getRouteControlforPDA(
      String plantCode,
      String mobileCode,
      long soilCountLineID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;

    try {
      // Finds the route controls at POCKETPCSTATUS 1 of the employee who holds the mobile device
      // with this code in the plant with this code. With a soil count line, the route control's
      // driving date must equal the count date of that line's soil count.
      stmt = con.prepareStatement(
          "  select rc.routecontrol_id \n" +
              "                 from routecontrol rc, plant p,\n" +
              "                      mobiledevice md, employee e \n" +
              (soilCountLineID != -1 ? " , soilcount sc, soilcountline scl " : "") +
              "                 where \n" +
              "                      md.plant_id = p.plant_id and\n" +
              "                      e.plant_id = p.plant_id and\n" +
              "                      e.mobiledevice_id = md.mobiledevice_id and\n" +
              "                      p.code = ? and \n" +
              "                      md.code = ? and\n" +
              "                      rc.pocketpcstatus = " + 1 + " and\n" +
              "                      e.employeenumber = rc.drivernumber  \n" +

              (soilCountLineID != -1 ?
                  " and rc.drivingdate = sc.countdate and \n" +
                  "                sc.soilcount_id = scl.soilcount_id and \n" +
                  "                scl.soilcountline_id = ?  " : "") +
              "                 order by rc.drivingdate ");
      stmt.setString(1, plantCode);
      stmt.setString(2, mobileCode);
      if (soilCountLineID != -1) {
        stmt.setLong(3, soilCountLineID);
      }
      rs = stmt.executeQuery();
      // Rows come in driving-date order and each one overwrites rc, so the latest is returned.
      // Every earlier row is still loaded in full along the way.
      while (rs.next()) {
        rc = new RouteControl(rs.getLong(1));
        loadInfo(rc);
        this.genericLoadInfo(rc.getRoute());
      }
    } catch (Exception e) {
      // Any error returns null, even when a route control was loaded before it.
      rc = null;
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return rc;

  }

  /**
   * This method gets the stock room per route of the given RouteControls.
  *
   * @param routeControlIds routeControlIds
   * @return collection of VStockRoomPerRoute
   * @throws ServerArchipelException in case of any error
   */
  @Override
  public ArrayList getCollectionFromVStockRoomPerRoute(ArrayList routeControlIds) throws ServerArchipelException {
    // Reads the stock-room-per-route view for a set of route controls, one VStockRoomPerRoute with
    // route, truck and optional stock room per row.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlString = " SELECT ROUTECONTROL_ID, ROUTE_ID, ROUTENUMBER,  " +
        "PRINTPICKLISTRSC, TRUCKCODE, TRUCK_ID,   STOCKROOM_ID, " +
        "STOCKROOMLOCATION_ID, MANAGEDBYBU_ID, STOCKROOM_CODE, STOCKROOM_NAME  FROM V_STOCKROOMPERROUTE  ";

      // An empty id list adds no WHERE, so every row of the view is returned.
      if ( routeControlIds.size() > 0 ) {
        // Nothing is bound after this, so the IN condition built by the helper carries the ids in
        // its text.
        sqlString += " WHERE " + ABSUtil.prepareConditionsForOptimizedSqlIn("ROUTECONTROL_ID", routeControlIds);
      }

      stmt = con.prepareStatement(sqlString);

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int idx = 1;
        VStockRoomPerRoute vStockRoomPerRoute = new VStockRoomPerRoute();
        vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
        vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
        vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
        vStockRoomPerRoute.getRoute().setPrintPickListRSC("Y".equals(rs.getString(idx++)));
        vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
        vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

        // The stock room and its location are optional; NULL leaves them null.
        long idStockRoom = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoom(null);
        }

        long idStockRoomLocation = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
        }
        // The managing unit, code and name are read only when a stock room exists; otherwise the
        // three columns are skipped to keep idx in step.
        if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
          vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
          vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
          vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
        } else {
          idx++;
          idx++;
          idx++;
        }
        al.add(vStockRoomPerRoute);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * This method updates the sorting status of RouteControl.
   *
   * @param routes collection of RouteControl ids
   * @param action action
   * @throws ServerArchipelException in case of any problem
   */
  @Override
  public void updateRouteControlSortingStatus(ArrayList routes, int action) throws ServerArchipelException {
    // Moves the sorting status of several route controls in one update.
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // Nothing to do for a null or empty list.
    if ((routes == null) || (routes.size() == 0)) {
      return;
    }
    Iterator it = routes.iterator();
    StringBuilder result = new StringBuilder("");
    // Ids 5 and 9 build "5, 9, ", and the substring below removes the trailing comma and space.
    // The list must hold Long values.
    while (it.hasNext()) {
      ABSUtil.concatenateStringsToStringBuilder(result,
          new String[] {String.valueOf(((Long) it.next()).longValue()) + ", "});
    }
    String routeControlIDs = result.toString();
    routeControlIDs = routeControlIDs.substring(0, routeControlIDs.length() - 2);

    try {
      sqlStatement = "UPDATE ROUTECONTROL " +
          "SET SORTINGSTATUS = ?, " +
          " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
          " WHERE SORTINGSTATUS = ? AND  ROUTECONTROL_ID in (" + routeControlIDs + ")";

      stmt = con.prepareStatement(sqlStatement);

      // Each action moves the sorting status from one value to another: action 0 from 0 to 1,
      // action 1 from 1 to 0, action 2 from 2 to 1. Rows not at the from-value are left alone.
      switch (action) {
      case 0:
        stmt.setLong(1, 1);
        stmt.setLong(4, 0);
        break;
      case 1:
        stmt.setLong(1, 0);
        stmt.setLong(4, 1);
        break;
      case 2:
        stmt.setLong(1, 1);
        stmt.setLong(4, 2);
        break;
      default:
          // do nothing
      }

      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.executeUpdate();
    } catch (Exception ex) {
      // Errors roll back the shared transaction before the handler is called.
      Transaction.rollback();
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * This method returns the RouteControl(first record) to which a move invoice
   * can be assigned to by using plantID, drivingDate and routeNumber.
   *
   * It will only return routeControl objects with SETTLEMENTSTATUS 1,
   * POCKETPCSTATUS 0 or 3 and a driving date after the given one.
   *
   * @param plantID plantID
   * @param drivingDate drivingDate
   * @param routeNumber routeNumber
   * @return route control
   * @throws ServerArchipelException in case of any problem
   */
  @Override
  public RouteControl getRouteForMoveInvoice(long plantID, Date drivingDate, long routeNumber) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;

    try {
      sqlStatement = "select rc.ROUTECONTROL_ID " +
          "from ROUTECONTROL rc, ROUTE r " +
          "where r.ROUTE_ID=rc.ROUTE_ID " +
          "and rc.SETTLEMENTSTATUS = 1 " +
          "and rc.PLANT_ID = ? " +
          "and rc.DRIVINGDATE > ? " +
          "and r.ROUTENUMBER = ? " +
          "and (rc.POCKETPCSTATUS = 0 or rc.POCKETPCSTATUS = 3) " +
          "order by rc.DRIVINGDATE asc";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      stmt.setDate(2, drivingDate);
      stmt.setLong(3, routeNumber);
      rs = stmt.executeQuery();
      // Takes the earliest match after the date and loads it fully.
      if (rs.next()) {
        rc = new RouteControl(rs.getLong(1));
        this.loadInfo(rc);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return rc;
  }

  /**
   * Returns the RouteControl ids that match the given selection criteria.
   *
   * @param sc sc
   * @return collection of RouteControl ids
   * @throws ServerArchipelException in case of any error
   */
  @Override
  public ArrayList getCollectionForSettleWebCatalogRoutes(SelectionCriteria sc) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement =
          " SELECT A.ROUTECONTROL_ID  FROM ROUTECONTROL A, ROUTE " +
          " WHERE ROUTE.ROUTE_ID = A.ROUTE_ID ";

      // Criteria only: ROUTE is unaliased and ROUTECONTROL is A.
      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      Long id = null;
      while (rs.next()) {
        // Ids are returned as Long objects, not as RouteControl objects.
        id = Long.valueOf(rs.getLong(1));
        al.add(id);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
       * Gets all the route controls without a stop of the given customer in status 1, 2 or 4
       * that belong to the same plant as the current businessunit.
   * Several route controls can be found
   *
   * @param sc the selection criteria
       * @param cust_id the customer
       * @param route_id route_id
       * @return ArrayList with the route controls, can be empty
   * @throws ServerArchipelException in case of an error
   */
  @Override
  public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc,
      long cust_id, long route_id) throws ServerArchipelException {
    // Keeps the exclusion of route controls that have a stop of the customer and adds no
    // manual-invoice filter.
    return getAllRouteControlsForSpecialOrders(sc, cust_id, route_id, false, false);
  }

  /**
   * Gets all the Route controls that belong to the same plant as the current businessunit.
   * Unless assignRoute is set, route controls with a stop of the customer in status 1, 2 or 4
   * are left out; with manualInvoice only route controls with a stop of the customer
   * in status 0, 3 or 4 are returned.
   * Several route controls can be found
   *
   * @param sc the selection criteria
   * @param cust_id the customer
   * @param route_id route_id
   * @param assignRoute assignRoute
   * @param manualInvoice manualInvoice
   * @return ArrayList with the route controls, can be empty
   * @throws ServerArchipelException in case of an error
   */
  @Override
  public ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc,
      long cust_id, long route_id, boolean assignRoute, boolean manualInvoice)
    throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteControl> al = null;
    try {
      con = Transaction.getConnection();
      // Placeholders appear in text order and are bound in the same order below: the not-exists
      // block (4), the exists block (4), the plant, settlement status 1, POCKETPCSTATUS other than
      // 1, the optional route id, then the criteria.
      String sqlStatement =
        " SELECT DISTINCT R.ROUTE_ID,\n                R.ROUTENUMBER,\n                R.DESCRIPTION,\n                A.Routecontrol_Id,\n                A.Drivingdate\n  FROM ROUTE R, ROUTECONTROL A \n" +
        " WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
        (!assignRoute?
         "   AND NOT EXISTS (SELECT 1\n" +
         "          FROM STOP S\n" +
         "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
         "           AND S.Customer_Link_Id = ?\n" +
         "           AND S.Status in (?, ?, ?)) " : "") +
        (manualInvoice?
         " AND EXISTS (SELECT 1\n" +
         "          FROM STOP S\n" +
         "         WHERE S.ROUTECONTROL_ID = A.ROUTECONTROL_ID\n" +
         "           AND S.Customer_Link_Id = ?\n" +
         "           AND S.Status in (?, ?, ?)) " : "") +
        "   AND A.PLANT_ID = ? \n" +
        "   AND A.SETTLEMENTSTATUS = ? \n" +
        "   AND A.POCKETPCSTATUS <> ? \n ";

     // A route_id of -1 turns the route filter off; 0 and higher are applied.
     if (route_id > -1) {
       sqlStatement += " AND R.ROUTE_ID = ? ";
     }
     String sqlWhere = getSQLWhere(sc);

     if (sqlWhere != null) {
       sqlStatement += " AND " + sqlWhere;
     }

      stmt = con.prepareStatement(sqlStatement);

      // Example: assignRoute false, manualInvoice true and route 12 bind 1 to 4 and 5 to 8 for the
      // two blocks, 9 for the plant, 10 and 11 for the statuses, 12 for the route, and the
      // criteria from 13.
      int index = 1;
      if (!assignRoute) {
        stmt.setLong(index++, cust_id);
        stmt.setInt(index++, 1);
        stmt.setInt(index++, 2);
        stmt.setInt(index++, 4);
      }
      if (manualInvoice) {
        stmt.setLong(index++, cust_id);
        stmt.setInt(index++, 0);
        stmt.setInt(index++, 3);
        stmt.setInt(index++, 4);
      }

      // The plant always comes from the session, whatever the criteria say.
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 1);

      if (route_id > -1) {
        stmt.setLong(index++, route_id);
      }
      if (sqlWhere != null) {
        doBindVariables(index, stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList<RouteControl>(rs.getFetchSize());
      while (rs.next()) {
        index = 1;
        Route r = new Route(rs.getLong(index++));
        r.setRouteNumber(rs.getInt(index++));
        r.setDescription(rs.getString(index++));
        RouteControl rc = new RouteControl(rs.getLong(index++));
        rc.setDrivingDate(rs.getDate(index++));
        rc.setRoute(r);
        al.add(rc);
      }
    } catch (SQLException e) {
      // Only SQL errors are handled here; al may be null when the query failed.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Gets the route control and stock room of the given route on the given delivery date.
  * @param routeID routeID
  * @param deliveryDate deliveryDate
  * @return routecontrol and stockroom
  * @throws ServerArchipelException in case of any problem
  */
  @Override
  public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(
      long routeID,
      Date deliveryDate) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    VStockRoomPerRoute vStockRoomPerRoute = null;
    try {
      String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID,   " +
        "V.STOCKROOM_ID, V.STOCKROOMLOCATION_ID, V.MANAGEDBYBU_ID, V.STOCKROOM_CODE, V.STOCKROOM_NAME  " +
          "FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " +
          "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " +
          " AND RC.ROUTE_ID = ? " +
          " AND RC.DRIVINGDATE = ? ";
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, routeID);
      stmt.setDate(2, deliveryDate);
      rs = stmt.executeQuery();
      // Only the first matching row is used; null when the route has no route control on that
      // date.
      if (rs.next()) {
        int idx = 1;
        vStockRoomPerRoute = new VStockRoomPerRoute();
        vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
        vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
        vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
        vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
        vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

        long idStockRoom = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoom(null);
        }

        long idStockRoomLocation = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(new StockRoomLocation(idStockRoomLocation));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoomLocation(null);
        }
        // Stock room details are read only when a stock room id was found.
        if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
          vStockRoomPerRoute.getTruck().getStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
          vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
          vStockRoomPerRoute.getTruck().getStockRoom().setName(rs.getString(idx++));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return vStockRoomPerRoute;
  }

  /**
   * Looks up the stock room code of the given RouteControl.
   *
   * @param routeControlId routeControlId
   * @return the VStockRoomPerRoute, or null if none is found
   * @throws ServerArchipelException in case of any problem
   */
  @Override
  public VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(long routeControlId) throws ServerArchipelException {
    // Reads only the stock room id and code, not the location or managing unit.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    VStockRoomPerRoute vStockRoomPerRoute = null;
    try {
      String sqlString = " SELECT V.ROUTECONTROL_ID, V.ROUTE_ID, V.ROUTENUMBER,  V.TRUCKCODE, V.TRUCK_ID,   " +
        "V.STOCKROOM_ID, V.STOCKROOM_CODE  " +
          "FROM V_STOCKROOMPERROUTE V, ROUTECONTROL RC " +
          "  WHERE V.ROUTECONTROL_ID =  RC.ROUTECONTROL_ID " +
          " AND RC.ROUTECONTROL_ID = ? ";
      stmt = con.prepareStatement(sqlString);
      stmt.setLong(1, routeControlId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int idx = 1;
        vStockRoomPerRoute = new VStockRoomPerRoute();
        vStockRoomPerRoute.setRouteControl(new RouteControl(rs.getLong(idx++)));
        vStockRoomPerRoute.setRoute(new Route(rs.getLong(idx++)));
        vStockRoomPerRoute.getRoute().setRouteNumber(rs.getInt(idx++));
        vStockRoomPerRoute.getRouteControl().setTruckcode(rs.getString(idx++));
        vStockRoomPerRoute.setTruck(new Truck(rs.getLong(idx++)));

        long idStockRoom = rs.getLong(idx++);
        if (!rs.wasNull()) {
          vStockRoomPerRoute.getTruck().setStockRoom(new StockRoom(idStockRoom));
        } else {
          vStockRoomPerRoute.getTruck().setStockRoom(null);
        }

        if (vStockRoomPerRoute.getTruck().getStockRoom() != null) {
          vStockRoomPerRoute.getTruck().getStockRoom().setCode(rs.getString(idx++));
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return vStockRoomPerRoute;
  }

	/**
	 * Lists route controls of the current plant at POCKETPCSTATUS 2 with route, driving day text,
	 * depot, district and route driver. Each row also carries the number of pending
	 * route-assistant transactions per transaction type 1 to 5, plus the total; a transaction is
	 * pending unless its status is 2 or 4.
	 */
	@Override
	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> al = null;
		boolean showPendingOnly = false;
		// Without a business unit or plant, -1 is pasted into the query as the plant id.
		final long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit()
						.getPlant().getID() : -1;
		try {
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n" +
					"       A.ROUTE_ID,\n" +
					"       A.DRIVINGDATE,\n" +
					"       R.ROUTENUMBER,\n" +
					"       R.DESCRIPTION,\n" +
					"       DAY.DAYNUMBER, DAY_DESC.Description,\n" +
					"       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n" +
					"       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n" +
					"       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n" +
					"      \n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)) totalPending                  \n" +
					"       \n" +
					"  FROM ROUTECONTROL A, \n" +
					"  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n" +
					"          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
					"          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n" +
					" ,DAY, DISTRICT DI, DISTRICTPLANT DP\n" +
					" WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
					"   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n" +
					"   AND DP.Plant_Id = R.Plant_Id\n" +
					"   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plant_id;

			if (sc != null) {
				// showPendingOnly is not a column. It is read, removed from the criteria so
				// getSQLWhere does not render it, and turned into the pending-count filter.
				final SelectionCriteria.ConditionObject co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					showPendingOnly = (Boolean) co.value;
					sc.removeCondition(co);
				}
			}
			if (showPendingOnly) {
				sqlStatement += " AND (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
						"          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";
			}

			int idx = 1;
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}

			stmt = con.prepareStatement(sqlStatement);

			// The language placeholder sits in the DAY_DESC join, before any criteria placeholder,
			// so it is bound first and the criteria start at 2.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>();
			RouteControl routecontrol = null;
			while (rs.next()) {
				idx = 1;

				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));

				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				// No depot: its code and description are skipped.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}

				// District id, code and description are required by the inner joins, so they are
				// read without a NULL check.
				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				// The route driver is optional; its number and name are skipped when missing.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				// Pending counts, in the order of the sub-selects.
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));

				if (!al.add(routecontrol)) {
					break;
				}

			}
			return al;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads id, route (id, number, description), driving date and plant of one route control plus
	 * all its route-assistant transactions; null when the id is not found.
	 */
	@Override
	public RouteControl loadRouteControlMinInfo(long routecontrol_id)
	throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;

		try {
			final String sqlStatement = "SELECT A.ROUTECONTROL_ID, " +
					"A.ROUTE_ID, " +
					"A.DRIVINGDATE, " +
					"ROUTE.ROUTENUMBER, " +
					"A.PLANT_ID, " +
					"ROUTE.DESCRIPTION " +
					" FROM ROUTECONTROL A, ROUTE WHERE A.ROUTE_ID = ROUTE.ROUTE_ID  AND" +
					" A.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routecontrol_id);

			rs = stmt.executeQuery();

			if (rs.next()) {
				long id = rs.getLong(1);
				routecontrol = new RouteControl(id);

				final long routeID = rs.getLong(2);
				routecontrol.setRoute(new Route(routeID));

				routecontrol.setDrivingDate(rs.getDate(3));

				routecontrol.getRoute().setRouteNumber(rs.getInt(4));

				id = rs.getLong(5);
				routecontrol.setPlant(new Plant(id));

				routecontrol.getRoute().setDescription(rs.getString(6));

				// One extra read fetches the transactions of this route control.
				routecontrol.setRouteAssistantTransaction(genericLoadAll(routecontrol.getID(),
						RouteAssistantTransaction.class));
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Single-row form of getImportedRouteControls for one id, without criteria; null when the id
	 * is not imported in the current plant.
	 */
	@Override
	public RouteControl getImportedRouteControlInfo(final long routecontrol_id) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		final long plant_id = getSession().getCurrentBusinessUnit() != null
				&& getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit()
						.getPlant().getID() : -1;
		try {
			// The route control id and the plant are pasted into the text; only the language id is
			// bound.
			final String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n" +
					"       A.ROUTE_ID,\n" +
					"       A.DRIVINGDATE,\n" +
					"       R.ROUTENUMBER,\n" +
					"       R.DESCRIPTION,\n" +
					"       DAY.DAYNUMBER, DAY_DESC.Description,\n" +
					"       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n" +
					"       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n" +
					"       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n" +
					"      \n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n" +
					"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" +
					"          where rat.routecontrol_id = A.Routecontrol_Id\n" +
					"            and rat.status not in (2, 4)) totalPending                  \n" +
					"       \n" +
					"  FROM ROUTECONTROL A, \n" +
					"  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n" +
					"          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
					"          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n" +
					" ,DAY, DISTRICT DI, DISTRICTPLANT DP\n" +
					" WHERE A.ROUTE_ID = R.ROUTE_ID\n" +
					"   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n" +
					"   AND DP.Plant_Id = R.Plant_Id\n" +
					"   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plant_id + "" +
					"   AND A.Routecontrol_Id = " + routecontrol_id;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;

				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);

				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));

				routecontrol.setDrivingDate(rs.getDate(idx++));

				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));

				routecontrol.getRoute().setDescription(rs.getString(idx++));

				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}

				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
			return routecontrol;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return routecontrol;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Back end of the configurable list. It trims and completes the criteria's visible column
	 * indexes, then lets the persistence helper assemble a statement from a fixed FROM/WHERE part,
	 * a fixed select list and the selected expressions of getDBColumnNameByIndex. Rows are read in
	 * the same order: fixed items, additional columns, then visible columns by increasing index.
	 * In count mode it returns a single Long instead.
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc)
	throws ServerArchipelException  {
		ResultSet rs = null;
		ArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = Transaction.getConnection();
		String sqlStatement  = null;
		String sqlWhere = null;
		boolean dnNotAssign = false;
		try {
			//
			//Remove the columns that are always read by the fixed part of the select
			//
			sc.getVisibleColumns().remove(Integer.valueOf(2));
			sc.getVisibleColumns().remove(Integer.valueOf(49));
			sc.getVisibleColumns().remove(Integer.valueOf(9));
			sc.getVisibleColumns().remove(Integer.valueOf(10));
			sc.getVisibleColumns().remove(Integer.valueOf(8));
			sc.getVisibleColumns().remove(Integer.valueOf(7));
			sc.getVisibleColumns().remove(Integer.valueOf(6));
			sc.getVisibleColumns().remove(Integer.valueOf(4));
			sc.getVisibleColumns().remove(Integer.valueOf(44));
			sc.getVisibleColumns().remove(Integer.valueOf(31));
			sc.getVisibleColumns().remove(Integer.valueOf(82));
			
			//
			//Add the columns that the values read below depend on
			//
			if (sc.getVisibleColumns().contains(58)) {
				if (!sc.getVisibleColumns().contains(56))
					sc.getVisibleColumns().add(Integer.valueOf(56));
				if (!sc.getVisibleColumns().contains(57))
					sc.getVisibleColumns().add(Integer.valueOf(57));
			}
			if (sc.getVisibleColumns().contains(61)) {
				if (!sc.getVisibleColumns().contains(59))
					sc.getVisibleColumns().add(Integer.valueOf(59));
				if (!sc.getVisibleColumns().contains(60))
					sc.getVisibleColumns().add(Integer.valueOf(60));
			}
			if (sc.getVisibleColumns().contains(64)) {
				if (!sc.getVisibleColumns().contains(62))
					sc.getVisibleColumns().add(Integer.valueOf(62));
				if (!sc.getVisibleColumns().contains(60))
					sc.getVisibleColumns().add(Integer.valueOf(60));
			}
			// Indexes 69 to 79 are always requested. Because 69 and 70 are always on, the reader
			// can skip exactly two positions when the CGPWORKSPOTS module is missing.
			if (!sc.getVisibleColumns().contains(69))
				sc.getVisibleColumns().add(Integer.valueOf(69));
			if (!sc.getVisibleColumns().contains(70))
				sc.getVisibleColumns().add(Integer.valueOf(70));
			if (!sc.getVisibleColumns().contains(71))
				sc.getVisibleColumns().add(Integer.valueOf(71));
			if (!sc.getVisibleColumns().contains(72))
				sc.getVisibleColumns().add(Integer.valueOf(72));
			if (!sc.getVisibleColumns().contains(73))
				sc.getVisibleColumns().add(Integer.valueOf(73));

			if (!sc.getVisibleColumns().contains(74))
				sc.getVisibleColumns().add(Integer.valueOf(74));
			if (!sc.getVisibleColumns().contains(75))
				sc.getVisibleColumns().add(Integer.valueOf(75));
			if (!sc.getVisibleColumns().contains(76))
				sc.getVisibleColumns().add(Integer.valueOf(76));
			if (!sc.getVisibleColumns().contains(77))
				sc.getVisibleColumns().add(Integer.valueOf(77));
			if (!sc.getVisibleColumns().contains(78))
				sc.getVisibleColumns().add(Integer.valueOf(78));
			if (!sc.getVisibleColumns().contains(79))
				sc.getVisibleColumns().add(Integer.valueOf(79));

			// 81 is a flag, not a column. It is removed so no select item is made for it, and
			// after the rows are read the delivery-note state is computed for the whole list.
			if (sc.getVisibleColumns().contains(81)) {
				dnNotAssign = true;  
				sc.getVisibleColumns().remove(Integer.valueOf(81));
			}
			
			int index = 1;
			// Fixed FROM/WHERE part. The driver is matched by number within the plant, or in any
			// plant when EMPLOYEE.WORKSPOT is 1. MNG is the route manager and REMP the route's own
			// driver, and the route must belong to the route control's plant.
			sqlStatement = " FROM ROUTECONTROL A  " +
			"left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID  " +
			"left outer join EMPLOYEE on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND (A.PLANT_ID = EMPLOYEE.PLANT_ID OR EMPLOYEE.WORKSPOT = 1) " +
			",\tROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID  " +        
			"        left outer join EMPLOYEE MNG on ROUTE.ROUTEMANAGER_ID = MNG.EMPLOYEE_ID " +
			"        left outer join EMPLOYEE REMP on ROUTE.DRIVER_ID = REMP.EMPLOYEE_ID , DELIVERYSCHEME DS " +
			" where A.ROUTE_ID = ROUTE.ROUTE_ID " +
			"\tand DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID and A.plant_id = ROUTE.plant_id ";
			String sqlFiltersBU = null;
			// Handled as in getSQLStatementRC: removed from the criteria and added as custom SQL.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
			if (co != null) {
				sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER "+
				"\twhere INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and "+
				"\tINVOICEHEADER.Invoicebusinessunit_Id = ?) or "+
				"\tnot exists (select INVOICEHEADER_ID from INVOICEHEADER "+
				"\twhere INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
				sc.removeCondition(co);
			}
			if (sqlFiltersBU != null) {
				sqlStatement += " AND " + sqlFiltersBU;				
			}

			sqlWhere = getSQLWhere(sc);
			String sqlStatement1 = null;

			if (sqlWhere != null) {
				sqlStatement += (" AND " + sqlWhere);
			}

			// Fixed select list of 21 items, read first for every row in this order.
			sqlStatement1 = " A.ROUTECONTROL_ID, A.ROUTE_ID,ROUTE.ROUTENUMBER, " +
			"ROUTE.DESCRIPTION, ROUTE.SPAREROUTE, ROUTE.PRINTORDERFORM, ROUTE.DELIVERYSCHEME_ID, " +
			"ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID, REMP.MOBILEDEVICE_ID,  \n " +
			"A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS,  " +
			"A.SETTLEMENTSTATUS,A.PACKINGSTATUS," +
			"A.PACKINGDAY_ID, A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED  ";
			// One flag per column index, 0 to 90.
			boolean[] columns = getVisibleColumns(sc, 91);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// Optimizer hint handed to the helper: a low index cost setting plus fast full index
			// scans of DEPOT and ROUTE.
			String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";
			String myStatement = this.persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "ROUTECONTROL_ID", this, null, sqlHint);
			stmtRCCollection = con.prepareStatement(myStatement);
			if (sqlWhere != null)
				this.doBindVariables(index, stmtRCCollection, sc);
			this.doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ArrayList();
			// Count mode: one row holding the number of matches.
			if (isCountSelect(sc)){
				if (rs.next()){
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}
			}
			RouteControl routecontrol ;
			long empID = -1;
			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++); //RC.ROUTECONTROL_ID
				routecontrol = new RouteControl(id);
				//
				//ROUTECONTROL.route
				//

				routecontrol.setDTORoute(rs.getLong(i++), rs.getInt(i++),
						rs.getString(i++), rs.getString(i++).equals("Y"), rs.getInt(i++),
						new DeliveryScheme(rs.getLong(i++)));
				long idDepot = rs.getLong(i++);
				// Depot id from item 8, kept only when the depot column (3) is visible.
				if (columns[3] && (!rs.wasNull()))
					routecontrol.getDTORoute().setDepot(new Depot(idDepot));
				routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));//Relief Driver
				// Items 10 and 11: the route's driver and the driver's mobile device. The device
				// slot is skipped along with a missing driver.
				long idRouteDriver = rs.getLong(i++); //sets the driver of the route
				if (!rs.wasNull()) {
					routecontrol.getDTORoute().setDriver(new DTOEmployee(idRouteDriver));
					long deviceID = rs.getLong(i++);//this is for the mobile device
					if (!rs.wasNull())
						routecontrol.getDTORoute().getDriver().setDTOMobile(new DTONumber(deviceID));
					else
						routecontrol.getDTORoute().getDriver().setDTOMobile(null);
				} else i++;
				//
				//ROUTECONTROL.
				//
				routecontrol.setRouteListPrinted("Y".equals(rs.getString(i++)));
				routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(i++)));
				routecontrol.setInvoicesGenStatus(rs.getInt(i++));
				routecontrol.setSoilcountstatus(rs.getInt(i++));
				routecontrol.setSettlementstatus(rs.getInt(i++));
				routecontrol.setPackingstatus(rs.getInt(i++));
				// Item 18: a NULL packing day id becomes null, which later decides whether the
				// packing day texts of columns 86 and 87 are stored.
				long packingDayID = rs.getLong(i++);
				if (rs.wasNull())
					routecontrol.setPackingDay(null);
				else
					routecontrol.setPackingDay(new Day(packingDayID));
				routecontrol.setPlant(new Plant(rs.getLong(i++)));
				routecontrol.setLoadingDock(rs.getString(i++));
				routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(i++)));
				//
				// additional columns
				//
				if (extraColumns[0]) {
					// Additional columns come next, in the order of additionalColumnsByRowNum:
					// driving date, original driving date, driver id, name and device, truck id
					// and description, and route manager id.
					routecontrol.setDrivingDate(rs.getDate(i++));
				}
				if (extraColumns[1]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				// if any of the informations about the employee is required, take it
				if (extraColumns[2] || extraColumns[3] || extraColumns[4]) {
					empID = rs.getLong(i++);
					if (!rs.wasNull()) {
						DTOEmployee driver = new DTOEmployee(empID, 0L, rs.getString(i++));
						routecontrol.setDTODriver(driver);
						long deviceID = rs.getLong(i++);//this is for the mobile device
						if (!rs.wasNull())
							routecontrol.getDTODriver().setDTOMobile(new DTONumber(deviceID));
						else
							routecontrol.getDTODriver().setDTOMobile(null);
					} else {
						i++;
						i++;
					}
				}
				if (extraColumns[5] || extraColumns[6]) {
					// Truck DTO with a blank code; visible column 43 fills in the code later. A
					// missing truck skips its description.
					long truckID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
					} else i++;
				}
				if (extraColumns[7]) {
					// Route manager id; the manager's number and name follow in visible columns 65
					// and 66.
					long managerID = rs.getLong(i++);
					if (!(rs.wasNull() || routecontrol.getDTORoute() == null))
					{
						routecontrol.getDTORoute().setRouteManager(new Employee(managerID));

					}
				}
                                // Visible columns from here on, by increasing index.
                                if (columns[0]) {
					routecontrol.setDrivingDate(rs.getDate(i++));
				}
				// Column 1, the weekday of the driving date, is selected but not stored.
				if (columns[1]) {
						i++;
				}
				// The depot code is stored only when item 8 produced a depot; otherwise its slot
				// is skipped.
				if (columns[3]) {
		
					
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getDepot() != null)
						routecontrol.getDTORoute().getDepot().setCode(rs.getString(i++));
					else i++;
				}
				if (columns[5]) { //Packaging Deadline
					routecontrol.setPackingDeadline(rs.getTime(i++));				
				}
				// The driver number goes onto the DTO built from the additional columns, or is
				// skipped when there is no driver.
				if (columns[11]) {
					if (routecontrol.getDTODriver() != null)
						routecontrol.getDTODriver().setNumber(rs.getLong(i++));
					else i++;
				}
				if (columns[12]) {
					routecontrol.setStartTime(rs.getTime(i++));
				}
				if (columns[13]) {
					routecontrol.setReturnDate(rs.getDate(i++));
				}
				if (columns[14]) {
					routecontrol.setReturnTime(rs.getTime(i++));
				}
				if (columns[15]) {
					routecontrol.setTotalChargePreBilled(rs.getDouble(i++));
				}
				if (columns[16]) {
					routecontrol.setTotalChargeMinusAdj(rs.getDouble(i++));
				}
				if (columns[17]) {
					routecontrol.setTotalChargePlusAdj(rs.getDouble(i++));
				}
				if (columns[18]) {
					routecontrol.setTotalChargeUndelivered(rs.getDouble(i++));
				}
				if (columns[19]) {
					routecontrol.setTotalChargePayThisAmnt(rs.getDouble(i++));
				}
				if (columns[20]) {
					routecontrol.setTotalChargeCollections(rs.getDouble(i++));
				}
				if (columns[21]) {
					routecontrol.setTotalCodPreBilled(rs.getDouble(i++));
				}
				if (columns[22]) {
					routecontrol.setTotalCodMinusAdj(rs.getDouble(i++));
				}
				if (columns[23]) {
					routecontrol.setTotalCodPlusAdj(rs.getDouble(i++));
				}
				if (columns[24]) {
					routecontrol.setTotalCodUndelivered(rs.getDouble(i++));
				}
				if (columns[25]) {
					routecontrol.setTotalCodPayThisAmnt(rs.getDouble(i++));
				}
				if (columns[26]) {
					routecontrol.setTotalCodDelayed(rs.getDouble(i++));
				}
				if (columns[27]) {
					routecontrol.setTotalCashCollected(rs.getDouble(i++));
				}
				if (columns[28]) {
					routecontrol.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[29]) {
					routecontrol.setOverageAmount(rs.getDouble(i++));
				}
				if (columns[30]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				if (columns[32]) {
					routecontrol.setSystemUserID(rs.getLong(i++));
				}				
				if (columns[33]) {
					routecontrol.setTimestamp(rs.getTimestamp(i++));
				}
				if (columns[34]) {
					routecontrol.setStartMileage(rs.getDouble(i++));
				}
				if (columns[35]) {
					routecontrol.setEndMileage(rs.getDouble(i++));
				}
				if (columns[36]) {
					routecontrol.setStraightEvenReturnStatus(rs.getInt(i++));
				}				
				if (columns[37]) {
					routecontrol.setPocketPCStatus(rs.getInt(i++));
				}				
				if (columns[38]) {
					routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[39]) {
					routecontrol.setActiveStockCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[40]) {
					routecontrol.setExportDate(rs.getDate(i++));
				}
				if (columns[41]) {
					routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[42]) {
					routecontrol.setSafetyRemarks(rs.getString(i++));
				}
				if (columns[43]) {
					// The truck code goes onto the truck DTO, or is skipped.
					if (routecontrol.getDTOTruck() != null)
						routecontrol.getDTOTruck().setCode(rs.getString(i++));
					else
						i++;
				}
				if (columns[45]) {					
					// The delivery scheme code and description go onto the scheme built from item
					// 7.
					if (routecontrol.getDTORoute().getDeliveryScheme() != null)
						routecontrol.getDTORoute().getDeliveryScheme().setCode(rs.getString(i++));
					else i++;
				}
				if (columns[46]) {
					if (routecontrol.getDTORoute().getDeliveryScheme() != null)
						routecontrol.getDTORoute().getDeliveryScheme().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(), rs.getString(i++)));
					else i++;
				}
				if (columns[47]) {
					routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[48]) {
					routecontrol.setOptimizingStatus(rs.getInt(i++));
				}
				if (columns[50]) {
					// Stop counts and percentage as computed by the sub-selects of columns 50 to
					// 52.
					routecontrol.setNumberOfStops(rs.getInt(i++));
				}
				if (columns[51]) {
					routecontrol.setStopsInProgress(rs.getInt(i++));
				}
				if (columns[52]) {
					routecontrol.setPercentage(rs.getInt(i++));
				}
				if (columns[53]) {
					routecontrol.setSortingStatus(rs.getInt(i++));
				}
				if (columns[54]) {
					routecontrol.setUnloadingStatus(rs.getInt(i++));
				}
				if (columns[55]) {
					routecontrol.setSortingStatusBag(rs.getInt(i++));
				}
				if (columns[56]) {
					routecontrol.setNoOfBagsGenerated(rs.getInt(i++));
				}
				if (columns[57]) {
					routecontrol.setNoOfBagsProcessed(rs.getInt(i++));
				}
				// Derived, not read, so no column position is used: 20 generated and 14 processed
				// give 6.
				if (columns[58]) {
				routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
				}
				if (columns[59]) {
					routecontrol.setNoOfBagsReceived(rs.getInt(i++));
				}
				if (columns[60]) {
					routecontrol.setNoOfBagsSorted(rs.getInt(i++));
				}
				if (columns[61]) {
				// Bags to sort are received minus sorted, both read above.
				routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
				}
				if (columns[62]) {
					routecontrol.setNoOfBagsToBeReturned(rs.getInt(i++));
				}
				if (columns[63]) {
					routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
				}
				if (columns[64]) {
				routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
				}
				if (columns[65]) {
					// The manager's number and name are stored only when the manager id was read
					// and was not NULL.
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null)				
						routecontrol.getDTORoute().getRouteManager().setEmployeeNumber(rs.getLong(i++));
					else i++;
				}
				if (columns[66]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null)				
						routecontrol.getDTORoute().getRouteManager().setName(rs.getString(i++));
					else i++;
				}
				if (columns[67]) {
					routecontrol.setScrutinyStatus(rs.getInt(i++));
				}
				if (columns[68]) {
					routecontrol.setPackingNoteGeneration(rs.getInt(i++));
				}
				
				// Both 69 and 70 read the same collect workstation id; each non-NULL id costs one
				// genericLoad.
				if (hasCGPWORKSPOTS()) {
					if (columns[69]) {						
						long collectWorkstationID = rs.getLong(i++);
						if (rs.wasNull())					
							routecontrol.setCollectWorkstation(null);
						else {
							Workstation collectWorkstation = new Workstation(collectWorkstationID);
							genericLoad(collectWorkstation);
							routecontrol.setCollectWorkstation(collectWorkstation);
						}						
					}
					if (columns[70]) {						
						long collectWorkstationID = rs.getLong(i++);
						if (rs.wasNull())					
							routecontrol.setCollectWorkstation(null);
						else {
							Workstation collectWorkstation = new Workstation(collectWorkstationID);
							genericLoad(collectWorkstation);
							routecontrol.setCollectWorkstation(collectWorkstation);
						}						
					}
				} else {
					// Without the module, the two always-requested positions are skipped.
					i++;
					i++;
				}
				
				if (columns[71]) {
					routecontrol.setExpenseparking(rs.getDouble(i++));
				}
				if (columns[72]) {
					routecontrol.setExpensetolls(rs.getDouble(i++));
				}
				if (columns[73]) {
					routecontrol.setExpensefuel(rs.getDouble(i++));
				}
				if (columns[74]) {
					routecontrol.setExpenserepair(rs.getDouble(i++));
				}
				if (columns[75]) {
					routecontrol.setExpensefood(rs.getDouble(i++));
				}
				if (columns[76]) {
					routecontrol.setExpenselodging(rs.getDouble(i++));
				}
				if (columns[77]) {
					routecontrol.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[79]) {
					routecontrol.setRaandroidversion(rs.getInt(i++));
				}
				if (columns[80]) {
					routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(i++));
				}
				if (columns[83]) {
					routecontrol.getDTORoute().setStartTime(rs.getTime(i++));
				}
				if (columns[84]) {
					routecontrol.getDTORoute().setEndTime(rs.getTime(i++));
				}				
				// A NULL packing day gives a NULL code, so getPackingDay() is only used when the
				// day exists.
				if (columns[86]) {
					String packingDayCode = rs.getString(i++);
					if (!rs.wasNull())
						routecontrol.getPackingDay().addCode(new DescriptionObject('X',getSession().getCurrentLanguage(),packingDayCode));
				}
				if (columns[87]) {
					String packingDayDesc = rs.getString(i++);
					if (!rs.wasNull())
						routecontrol.getPackingDay().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),packingDayDesc));
				}
				if (columns[89]) {
					routecontrol.getDTORoute().setRouteCode(rs.getString(i++));
				}
				if (columns[90]) {
					routecontrol.setReturnStatus(rs.getInt(i++));
				}

				if (!al.add(routecontrol)) 
					break;
			}
			// The delivery-note state is added in one extra query for the whole list.
			if(dnNotAssign)
					al = calculateAssignNotLinkedForRouteControls(al);
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}  finally {
			DbUtils.close(rs, stmtRCCollection);
		}
		// After an error, the partial list still gets the delivery-note state when it was
		// requested.
		if(dnNotAssign)
			al = calculateAssignNotLinkedForRouteControls(al);
		return al;
	}

	/**
	 * Sets the 0, 1 or 2 delivery-note state on each route control of the list with one query over
	 * the current plant. For every route control with a stop in status 0 or 3, it looks at packing
	 * notes of the stop's customer and delivery point that are not linked to any route control or
	 * stop, not invoiced, in code 10, 20 or 30 and processed by a unit of the same plant. It keeps
	 * the largest sign of driving date minus delivery date.
	 */
	private ArrayList<RouteControl> calculateAssignNotLinkedForRouteControls(ArrayList<RouteControl> rclist)
		throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		HashMap<Long, Integer> dnNotAssignedMap = new HashMap<Long, Integer>();
		
		// (STATUS - 0) * (STATUS - 3) = 0 holds only for status 0 or 3. For route controls dated
		// before today, notes delivered after the driving date are ignored; for today and later,
		// every note counts.
		String sqlStatement = 
				"select /*+index(PN XIE15PACKINGNOTE)*/\n" +
  			"  \t\t  rc.ROUTECONTROL_ID,\n" +
		    "       max(sign(rc.DRIVINGDATE - pn.DELIVERYDATE))\n" +
		    "  from PACKINGNOTE pn,\n" +
		    "       STOP s,\n" +
		    "       STATUS st,\n" +
		    "       DELIVERYPOINT dp,\n" +
		    "       BUSINESSUNIT bu,\n" +
		    "       ROUTECONTROL rc\n" +
		    " where s.CUSTOMER_LINK_ID = dp.customer_id\n" +
		    "   and pn.DELIVERYPOINT_ID = dp.DELIVERYPOINT_ID\n" +
		    "   and nvl(pn.DELIVERYPOINT_ID, 0) = nvl(s.DELIVERYPOINT_ID, 0)\n" +
		    "   and pn.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID\n" +
		    "   and bu.PLANT_ID = rc.PLANT_ID\n" +
		    "   and s.ROUTECONTROL_ID = rc.ROUTECONTROL_ID\n" +
		    "   and NVL(pn.ROUTECONTROL_ID,0) = 0\n" +
		    "   and NVL(pn.stop_id,0) = 0\n" +
		    "   and pn.INVOICESTATUS = 0\n" +
		    "   and pn.STATUS_ID = st.STATUS_ID\n" +
		    "   and st.STATUSTYPE = ?\n" +
		    "   and st.CODE in (?, ?, ?)\n" +
		    "   and ((s.STATUS - 0) * (s.STATUS - 3) = 0)\n" +
		    "   and (case when (rc.DRIVINGDATE < trunc(sysdate)) then (rc.DRIVINGDATE - pn.DELIVERYDATE) else 1 end) >= 0\n" +
		    "   and rc.PLANT_ID = ?\n" +   		    
		    "   group by rc.ROUTECONTROL_ID";	
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "PN");
			stmt.setString(index++, "10");
			stmt.setString(index++, "20");
			stmt.setString(index++, "30");
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				// Keys are route control ids; values are -1, 0 or 1.
				dnNotAssignedMap.put(rs.getLong(index++), rs.getInt(index++));
			}
			Iterator<RouteControl> it = rclist.iterator();
			while (it.hasNext()) {
				RouteControl rc = it.next();
				// 0: no unassigned notes, 2: unassigned notes not after the driving date, 1: only later ones
				int dnNotAssigned = 0;
				if ( dnNotAssignedMap.containsKey(rc.getID()) ) {
					// Example: a driving date two days before the only note's delivery date gives
					// -1, so state 1. A note delivered on or before the driving date gives 0 or 1,
					// so state 2.
					dnNotAssigned = (dnNotAssignedMap.get(rc.getID()) >= 0) ? 2 : 1;  
				}
				rc.setDnNotAssignedInteger(dnNotAssigned);
			}
			return rclist;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return rclist;
	}

	/**
	 * Applies the same rules as calculateAssignNotLinkedForRouteControls to one route control: 0
	 * when no note qualifies, 2 when the largest sign is 0 or 1, and 1 when every qualifying note
	 * is delivered after the driving date.
	 */
	private int getDnNotAssignedForRouteControl(long routeControlID)
			throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		
		String sqlStatement = 
				"select /*index(PN XIE15PACKINGNOTE)*/\r\n" + 
			    " max(SIGN(RC.DRIVINGDATE - PN.DELIVERYDATE))\r\n" + 
			    "  from PACKINGNOTE   PN,\r\n" + 
			    "       STOP          S,\r\n" + 
			    "       STATUS        ST,\r\n" + 
			    "       DELIVERYPOINT DP,\r\n" + 
			    "       BUSINESSUNIT  BU,\r\n" + 
			    "       ROUTECONTROL  RC\r\n" + 
			    " where S.CUSTOMER_LINK_ID = DP.CUSTOMER_ID\r\n" + 
			    "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" + 
			    "   and NVL(PN.DELIVERYPOINT_ID, 0) = NVL(S.DELIVERYPOINT_ID, 0)\r\n" + 
			    "   and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
			    "   and BU.PLANT_ID = RC.PLANT_ID\r\n" + 
			    "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
			    "   and NVL(PN.ROUTECONTROL_ID, 0) = 0\r\n" + 
			    "   and NVL(PN.STOP_ID, 0) = 0\r\n" + 
			    "   and PN.INVOICESTATUS = 0\r\n" + 
			    "   and PN.STATUS_ID = ST.STATUS_ID\r\n" + 
			    "   and st.STATUSTYPE = ?\n" + 
			    "   and st.CODE in (?, ?, ?)\n" + 
			    "   and ((S.STATUS - 0) * (S.STATUS - 3) = 0)\r\n" + 
			    "   and (case\r\n" + 
			    "         when (RC.DRIVINGDATE < TRUNC(sysdate)) then\r\n" + 
			    "          (RC.DRIVINGDATE - PN.DELIVERYDATE)\r\n" + 
			    "         else\r\n" + 
			    "          1\r\n" + 
			    "       end) >= 0\r\n" + 
			    "   and RC.PLANT_ID = ?\r\n" + 
			    "   and RC.ROUTECONTROL_ID = ?\r\n" + 
			    " group by RC.ROUTECONTROL_ID";	
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "PN");
			stmt.setString(index++, "10");
			stmt.setString(index++, "20");
			stmt.setString(index++, "30");
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, routeControlID);
			rs = stmt.executeQuery();

			if ( rs.next() ) {
				int dnNotAssigned = rs.getInt(1);
				return (dnNotAssigned >= 0) ? 2 : 1;  
			} 
			return 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return 0;
	}

	/**
	 * Sets the boolean delivery-note flag of each route control from f_assignedDN and returns true
	 * when any value is above 0. Every id starts at -1 in the map, so a route control the query
	 * does not return ends up false.
	 */
	@Override
	public boolean calculateDnNotLinked(ArrayList<RouteControl> rclist)
	    throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		boolean notLinked = false;
		
		HashMap<Long, Integer> hmap = new HashMap<Long, Integer>();
		// One IN placeholder per list entry; the ids are bound from the map's keys.
		String sqlStatement = new StringBuilder()
			.append("SELECT rc.routecontrol_id, F_assignedDN(rc.routecontrol_id)\n")
			.append("  FROM ROUTECONTROL rc\n").append("WHERE ")
			.append(ABSUtil.prepareConditionsForSqlInSplitted("rc.routecontrol_id", rclist.size())).toString();
    
		Iterator<RouteControl> it = rclist.iterator(); 
    while (it.hasNext()) {
    	long id = it.next().getID();
    	hmap.put(id, -1);
	  }
    try {
    	stmt = con.prepareStatement(sqlStatement);
			
			Iterator<Long> keySetIterator = hmap.keySet().iterator();
			while(keySetIterator.hasNext()) {
			  stmt.setLong(idx++,  keySetIterator.next());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				hmap.put(rs.getLong(1), rs.getInt(2));
				if (rs.getInt(2) > 0)  {
					notLinked = true;
				}
			}
			it = rclist.iterator(); 
	        while (it.hasNext()) {
	        	RouteControl rc = it.next();
	        	rc.setDnNotAssigned(hmap.get(rc.getID()) > 0);
		    }
			
			return notLinked;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return notLinked;
	}

	/**
	 * Maps a visible column index of the dynamic list to its select expression, using the aliases
	 * of dynamicGetCollection (A, ROUTE, DEPOT, DS, MNG). Indexes without a case, among them 58,
	 * 61 and 64 whose values are computed in Java, return an empty string.
	 */
	@Override
	public String getDBColumnNameByIndex(int index) 
	{
		long languageID = getSession().getCurrentLanguage().getID();
		
		switch (index) {
		  case 0: return "A.DRIVINGDATE";
		  // Weekday number of the driving date as Oracle's TO_CHAR with 'D' gives it, which
		  // depends on the session's territory setting.
		  case 1: return "TO_CHAR(A.DRIVINGDATE, 'D')";
		  case 2: return "ROUTE.ROUTENUMBER";
		  case 3: return "DEPOT.CODE";
		  case 4: return "A.PACKINGSTATUS";
		  case 5: return "A.PACKINGDEADLINE";
		  case 6: return "A.SETTLEMENTSTATUS";
		  case 7: return "A.SOILCOUNTSTATUS";
		  case 8: return "A.INVOICESGENERATED";
		  case 9: return "A.ROUTELISTPRINTED";
		  case 10: return "A.SOILTICKETSPRINTED";
		  case 11: return "A.DRIVERNUMBER";
		  case 12: return "A.STARTTIME";
		  case 13: return "A.RETURNDATE";
		  case 14: return "A.RETURNTIME";
		  case 15: return "A.TOTALCHARGEPREBILLED";
		  case 16: return "A.TOTALCHARGEMINUSADJ";
		  case 17: return "A.TOTALCHARGEPLUSADJ";
		  case 18: return "A.TOTALCHARGEUNDELIVERED";
		  case 19: return "A.TOTALCHARGEPAYTHISAMNT";
		  case 20: return "A.TOTALCHARGECOLLECTIONS";
		  case 21: return "A.TOTALCODPREBILLED";
		  case 22: return "A.TOTALCODMINUSADJ";
		  case 23: return "A.TOTALCODPLUSADJ";
		  case 24: return "A.TOTALCODUNDELIVERED";
		  case 25: return "A.TOTALCODPAYTHISAMNT";
		  case 26: return "A.TOTALCODDELAYED";
		  case 27: return "A.TOTALCASHCOLLECTED";
		  case 28: return "A.VOUCHERAMOUNT";
		  case 29: return "A.OVERAGEAMOUNT";
		  // Indexes 30 and 31 both give the original driving date, matching
		  // duplicateColumnsByRowNum.
		  case 30: return "A.ORIGINALDRIVINGDATE";						   
		  case 31: return "A.ORIGINALDRIVINGDATE";
		  case 32: return "A.SYSTEMUSER_ID";
		  case 33: return "A.TIMESTAMP";
		  case 34: return "A.STARTMILEAGE";
		  case 35: return "A.ENDMILEAGE";
		  case 36: return "A.STRAIGHTEVENRETURNSTATUS";
		  case 37: return "A.POCKETPCSTATUS";
		  case 38: return "A.ROUTESETTLEMENTPRINTED";
		  case 39: return "A.ACTIVESTOCKCOMPLETED";
		  case 40: return "A.EXPORTDATE";
		  case 41: return "A.BULKPUTUPROUTECOMPLETED";
		  case 42: return "A.SAFETYREMARKS";
		  case 43: return "A.TRUCKCODE";
		  case 44: return "ROUTE.DESCRIPTION";
		  case 45: return "DS.CODE";
		  case 46:
			  // Delivery scheme description in the session language.
			  return PersistenceDelegate.getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID",
				"DELIVERYSCHEME", String.valueOf(languageID));
		  case 47: return "A.DELIVERYNOTESPRINTED";
		  case 48: return "A.OPTIMIZINGSTATUS";
		  case 49: return "ROUTE.SPAREROUTE";
		  case 50:
			  // Counts as in getNumberOfStops, correlated on alias a.
			  return  "(select count(*)" +
					" from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
					" where st.RouteControl_ID = a.routecontrol_id" +
					" and st.status in (0, 3, 4)" +
					" and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) ";
		  case 51:
			  return  "(select count(*)" +
					" from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
					" where st.RouteControl_ID = a.routecontrol_id" +
					" and st.status in (0, 3, 4)" +
					" and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )" +
					" and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
	  case 52:
		  // Percentage with a zero guard, as in getDBColumnByProperty.
		  return  " ( select case when " +
				" (select count(*) from stop st" +
				"    left outer join routestop rs on st.routestop_id = rs.routestop_id" +
				"    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)" +
				"    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) " +
				" = 0 then 0 " +
				" else ( " +
				" 100 * (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id" +
    " where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)" +
    " and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 )" +
    " and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) " +
    " / " +
    " (select count(*) from stop st" +
    "    left outer join routestop rs on st.routestop_id = rs.routestop_id" +
    "    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)" +
    "    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) " +
    " ) " +
    " end from dual) ";
	  case 53: return "A.SORTINGSTATUS";   
	  case 54:
		  // Same unloading and sorting status rules as the bag-tag load in loadInfo: 1 when all
		  // stops are at 1, 3 when all are at 3, 2 otherwise.
		  return " (select case\n" +
				"         when (select count(*)\n" +
				"                  from stop s\n" +
				"                 where s.unloadingstatus <> 1\n" +
				"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
				"          1\n" +
				"          when (select count(*)\n" +
				"                  from stop s\n" +
				"                 where s.unloadingstatus <> 3\n" +
				"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
				"          3\n" +
				"          else\n" +
				"          2\n" +
				"       end from dual) ";
	  case 55:
		  return " (select case\n" +
				"         when (select count(*)\n" +
				"                  from stop s\n" +
				"                 where s.sortingstatus <> 1\n" +
				"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
				"          1\n" +
				"          when (select count(*)\n" +
				"                  from stop s\n" +
				"                 where s.sortingstatus <> 3\n" +
				"                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
				"          3\n" +
				"          else\n" +
				"          2\n" +
				"       end from dual) ";
	  // bag tags of the route's packing notes
	  case 56:
		  // Extra bags (EXTRABAG other than N) are left out of both packing-note counts.
		  return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') ";
		// bag tags of the route's packing notes with status code 30
		case 57:
			// Status code 30 of type PN is found by a nested select.
			return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id\n" +
				"   and pn.status_id = (select status_id\n" +
				"                         from status\n" +
				"                        where statustype = 'PN'\n" +
				"                          and code = '30') and bt.extrabag = 'N') ";
		// pickup bag tags of the route's stops
		case 59:
			return " (select count(*)\n" +
				"  from bagtag bt, stop s\n" +
				" where bt.pickupstop_id = s.stop_id\n" +
				"   and s.routecontrol_id = A.routecontrol_id) ";
		// pickup bag tags with status 1
		case 60:
			return " (select count(*)\n" +
				"  from bagtag bt, stop s\n" +
				" where bt.pickupstop_id = s.stop_id\n" +
				"   and s.routecontrol_id = A.routecontrol_id\n" +
				"   and bt.status = 1) ";		
						
		// delivery bag tags of the route's stops
		case 62:
			return " (select count(*)\n" +
				"  from bagtag bt, stop s\n" +
				" where bt.stop_id = s.stop_id\n" +
				"   and s.routecontrol_id = A.routecontrol_id) ";
		// delivery bag tags with status 1
		case 63:
			return " (select count(*)\n" +
				"  from bagtag bt, stop s\n" +
				" where bt.stop_id = s.stop_id\n" +
				"   and s.routecontrol_id = A.routecontrol_id\n" +
				"   and bt.status = 1) ";	
		case 65: return "MNG.EMPLOYEENUMBER";
		case 66: return "MNG.NAME";
		case 67: return "A.SCRUTINYSTATUS";
		case 68: return "A.PACKINGNOTEGENERATION";
		case 69: return "A.COLLECTWORKSTATION_ID";
		case 70: return "A.COLLECTWORKSTATION_ID";
		case 71: return "A.EXPENSEPARKING";
		case 72: return "A.EXPENSETOLLS";		
		case 73: return "A.EXPENSEFUEL";		
		case 74: return "A.EXPENSEREPAIR";		
		case 75: return "A.EXPENSEFOOD";		
		case 76: return "A.EXPENSELODGING";	
		case 77: return "A.VOUCHERAMOUNT";
		case 79: return "A.RAANDROIDVERSION";
		case 80: return "A.EMAILSTATUSCNTUSAGERPT";
		case 82: return "A.RELIEFDRIVER";
		case 83: return "ROUTE.STARTTIME";
		case 84: return "ROUTE.ENDTIME";
		// Day code in the session language.
		case 86: return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = " +
		languageID + ")";
		case 87:
			  return PersistenceDelegate.getCFsDescriptionSubSelect("A.PACKINGDAY_ID",
				  "DAY", String.valueOf(languageID));
		case 89: return "ROUTE.ROUTECODE";
		case 90: return "A.RETURNSTATUS";
		}
		return "";
	}

	/**
	 * Returns a route control, id only, on the planned date that has a stop of the customer with a
	 * status other than 1 and 2. There is no ORDER BY, so with several matches the database
	 * decides which one comes first.
	 */
	@Override
	public RouteControl getRouteControlForOutscanSortBatch(Date plannedDate, long custID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl rc = null;
		try{
			String sql = "select rc.routecontrol_id" +
					"\n  from routecontrol rc" +
					"\n where rc.drivingdate = ?" +
					"\n   and exists (select 1" +
					"\n          from stop s" +
					"\n         where s.customer_link_id = ?" +
					"\n           and s.status <> ?" +
					"\n           and s.status <> ?" +
					"\n           and s.routecontrol_id = rc.routecontrol_id)";
			stmt = con.prepareStatement(sql);
			stmt.setDate(1, plannedDate);
			stmt.setLong(2, custID);
			stmt.setInt(3, 1);
			stmt.setInt(4, 2);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rc = new RouteControl(rs.getLong(1));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rc;
	}

	/**
	 * Returns the end mileage of the truck's latest route control before the given date. It is 0
	 * when there is none, and getDouble also gives 0 for a NULL end mileage.
	 */
	@Override
	public double getMileagePrevDay(String truckCode, Date routeControlDate)
	    throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double endMileage = 0;
		try {
			String sqlString = 
			  " SELECT RC.Endmileage " + 
			    " FROM  ROUTECONTROL RC " +
			    " WHERE RC.TRUCKCODE =  ? " + 
			    "  AND RC.DRIVINGDATE  < ? "  
			  + " ORDER BY RC.DRIVINGDATE DESC";

			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, truckCode);
			stmt.setDate(2, routeControlDate);
			rs = stmt.executeQuery();

			if (rs.next()) {
				endMileage = rs.getDouble(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return endMileage;
	}

	
	/**
	 * Returns the lowest status code among the route control's packing notes in code 10, 20 or 30.
	 * The codes are compared as text, which orders them correctly because all three have two
	 * digits.
	 */
	public String getRouteControlPackingNoteMinStatus(long routeControlID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// "-1" when the route control has no packing notes in status 10, 20 or 30
		String statusCode = "-1";
		try {
	    // COALESCE turns the NULL of an empty MIN into '-1'.
	    String sqlStatement = "select coalesce(" +
			"( select min (s.code) " +
			"from packingnote p, routecontrol r, status s " +
			"where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') " +
			"and p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ?), " +
	    "'-1' ) from dual";
	    stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {				
				statusCode = rs.getString(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statusCode;
	}

	
	/**
	 * Recalculates the packing status from the notes, whichever way the stop moved.
	 */
	@Override
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl,
			boolean movedIN) throws ServerArchipelException {
		updateRouteControlPackingStatus(routeControl);
	}

    /**
     * Lists route controls of a plant with packing status 2 or 3 on a reference day, with counts
     * of their packing notes in code 10, 20 and 30. A note counts when it has no plant department
     * or the given one. dateType 0 compares the driving date; any other value compares the
     * truncated packing deadline.
     */
    @Override
    public ArrayList getAllRouteControlForPackingAssistant(long plantID, long plantDepartmentID, Date referenceDate, short dateType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList rcList = new ArrayList();

        try {
            final String sqlStatement = "SELECT RC.ROUTECONTROL_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION,"
                    + "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                    + "  AND PN.STATUS_ID = S.STATUS_ID "
                    + "  AND S.STATUSTYPE = 'PN' AND S.CODE='10' "
                    + "  AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR "
                    + "      (PN.PLANTDEPARTMENT_ID = ?))) QTYNEW,"
                    + "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                    + "  AND PN.STATUS_ID = S.STATUS_ID "
                    + "  AND S.STATUSTYPE = 'PN' AND S.CODE='20' "
                    + "  AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR "
                    + "      (PN.PLANTDEPARTMENT_ID = ?))) QTYINPROGRESS,"
                    + "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                    + "  AND PN.STATUS_ID = S.STATUS_ID "
                    + "  AND S.STATUSTYPE = 'PN' AND S.CODE='30' "
                    + "  AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR "
                    + "      (PN.PLANTDEPARTMENT_ID = ?))) QTYCOMPLETED "
                    + " FROM ROUTECONTROL RC, ROUTE R WHERE RC.PLANT_ID = ?"
                    + (dateType == 0 ? " AND RC.DRIVINGDATE = ?" : " AND trunc(RC.PACKINGDEADLINE) = ?")
                    + "   AND (RC.PACKINGSTATUS = 2 OR RC.PACKINGSTATUS = 3)"
                    + "   AND RC.ROUTE_ID = R.ROUTE_ID"
                    + " ORDER BY R.ROUTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            // The department id is bound once for each of the three counts.
            stmt.setLong(1, plantDepartmentID);
            stmt.setLong(2, plantDepartmentID);
            stmt.setLong(3, plantDepartmentID);
            stmt.setLong(4, plantID);
            stmt.setDate(5, referenceDate);
            RouteControl rc = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setDTORoute(rs.getLong(2), rs.getInt(3), rs.getString(4), false, 0, null);
                rc.setQtyNew(rs.getInt(5));
                rc.setQtyInProgress(rs.getInt(6));
                rc.setQtyCompleted(rs.getInt(7));
                rcList.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }

    /**
     * Returns the latest driving date, up to today, of a route control with a stop of this route
     * stop whose status is neither 1 nor 2; null when there is none.
     */
    @Override
    public Date getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement = "select rc.drivingdate\n"
                    + "  from stop s, routecontrol rc\n"
                    + " where s.routestop_id = ?\n"
                    + "   and s.routecontrol_id = rc.routecontrol_id\n"
                    + "   and rc.drivingdate <= ? \n"
                    + "   and s.status <> ?\n"
                    + "   and s.status <> ?\n"
                    + "   order by rc.drivingdate desc";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();

            return rs.next() ? rs.getDate(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * True when the server reports the BAGTAGS module; any error counts as not present. The server
     * is asked on every call, for example once per loadInfo.
     */
    public boolean hasBagTag() {
        boolean hasBagTag = false;
        try {
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        } catch (Exception e) {
            hasBagTag = false;
        }
        return hasBagTag;
    }

    /**
     * Same check for the CGPWORKSPOTS module, which decides in dynamicGetCollection whether the
     * collect workstation columns are read.
     */
    public boolean hasCGPWORKSPOTS() {
        boolean hasCGPWORKSPOTS = false;
        try {
            hasCGPWORKSPOTS = AppServer.getInstance().hasModule("CGPWORKSPOTS");
        } catch (Exception e) {
            hasCGPWORKSPOTS = false;
        }
        return hasCGPWORKSPOTS;
    }

    /**
     * No note is excluded.
     */
    @Override
    public void updatePackingStatusAfterPNProcessing(ArrayList routeControls) throws ServerArchipelException {
        updatePackingStatusAfterPNProcessing(routeControls, -1L);
    }

    /**
     * Sets packing status 4, in one statement, for each listed route control that has at least one
     * packing note, none outside codes 30 and 40, and is not already at 4. pnIDToExclude, when
     * above 0, is ignored in that test. Notes in 30, 40 and an excluded note in 20 give 4; an
     * extra note in 10 keeps the old status.
     */
    @Override
    public void updatePackingStatusAfterPNProcessing(ArrayList routeControls, long pnIDToExclude) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update routecontrol a\n"
                    + " set a.packingstatus=\n"
                    + "4 where \n"
                    + " not exists\n"
                    + "(\n"
                    + " select 1 from packingnote pn, status s\n"
                    + " where \n"
                    + " pn.status_id=s.status_id\n"
                    + " and s.statustype='PN' and s.code not in (30, 40 ) \n"
                    + " and pn.routecontrol_id=a.routecontrol_id\n"
                    + (pnIDToExclude > 0 ? " and pn.packingnote_id <> " + " " + pnIDToExclude : " ")
                    + " )\n"
                    + " and exists (select 1 from packingnote pn where  pn.routecontrol_id = a.routecontrol_id)\n"
                    + "\n"
                    + " and a.packingstatus <> " + " " + 4
                    + " and " + ABSUtil.prepareConditionsForSqlInSplitted("a.routecontrol_id", routeControls.size());

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The list must hold Long ids; they fill the IN placeholders from 1 on.
            for (int i = 0; i < routeControls.size(); i++) {
                stmt.setLong(i + 1, (Long) routeControls.get(i));
            }
            long rows = stmt.executeUpdate();

            logger.debug(new StringBuilder("updatePackingStatusAfterPNProcessing, rows updated=").append(rows).toString());
        } catch (Exception e) {
            // Failures are only logged, so the caller carries on.
            ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Bag transfer overview for the current plant. Per route control it counts the packing notes
     * that are not cancelled, those in code 30, and the bag tags whose stay has type 6 and number
     * 20 or 30. Route, packing data and driving day texts are added to each row.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(
            SelectionCriteria sc,
            int daysBefore,
            int daysAfter)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<RouteControl> al = new ArrayList<RouteControl>();

        long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());

        try {
            String sqlStatement = "select rc.routecontrol_id, rc.drivingdate, r.route_id,"
                    + "        r.routenumber,"
                    + "        r.description,"
                    + "        (select count(1)"
                    + "           from packingnote pn"
                    + "          where pn.routecontrol_id = rc.routecontrol_id and pn.status_id <> " + statusPNCancelled + ") totalBags, "
                    + "       (select count(1) "
                    + "          from packingnote pn "
                    + "         where pn.routecontrol_id = rc.routecontrol_id "
                    + "           and pn.status_id = (select s.status_id "
                    + "                                 from status s "
                    + "                                where s.statustype = '" + "PN" + "'"
                    + "                                  and s.code = " + "30" + ")) bagsProcessed, "
                    + "       (select /* index (BT XIF3BAGTAG) */ count(1) "
                    + "          from packingnote pn, bagtag bt "
                    + "         where pn.packingnote_id = bt.packingnote_id "
                    + "           and pn.routecontrol_id = rc.routecontrol_id "
                    + "           and bt.stay_id in (select st.stay_id "
                    + "                               from stay st "
                    + "                              where st.staytype = " + 6
                    + "                                and st.staynr in (" + 20 + ", " + 30 + "))) bagsTransferred, "
                    + "       rc.packingstatus, "
                    + "       rc.originaldrivingdate, "
                    + "       rc.packingdeadline, "
                    + "       d.day_id, d.daynumber, "
                    + "       dd.code, "
                    + "       dd.description, rc.systemuser_id, rc.timestamp "
                    + "  from routecontrol rc, route r, day d, day_desc dd "
                    + " where rc.route_id = r.route_id "
                    + "   and r.drivingday_id = d.day_id "
                    + "   and dd.day_id = d.day_id "
                    + "   and dd.language_id = " + getSession().getCurrentLanguage().getID()
                    + "   and rc.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID();

            // -1 disables either bound. Otherwise the window runs from today minus daysBefore to
            // today plus daysAfter, both ends included, so 2 and 3 cover six days.
            if (daysBefore != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
            }
            if (daysAfter != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // change displayed packing status to stored values
            SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
            if (co != null) {
                String packingStatus = (String) co.value;
                if (packingStatus.equals("Not Put Up Printed")) {
                    co.value = Integer.valueOf(1);
                } else if (packingStatus.equals("Put Up Printed")) {
                    co.value = Integer.valueOf(2);
                } else if (packingStatus.equals("In Progress")) {
                    co.value = Integer.valueOf(3);
                } else if (packingStatus.equals("Completed")) {
                    co.value = Integer.valueOf(4);
                }
            }

            if (daysBefore != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), - daysBefore)); // today - daysBefore
            }
            if (daysAfter != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), daysAfter)); // today + daysAfter
            }
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
            }

            RouteControl rc = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                rc = new RouteControl(rs.getLong(index++));
                rc.setDrivingDate(rs.getDate(index++));
                rc.setRoute(new Route(rs.getLong(index++)));
                rc.getRoute().setRouteNumber(rs.getInt(index++));
                rc.getRoute().setDescription(rs.getString(index++));
                // The three counts land in generated, processed and received.
                rc.setNoOfBagsGenerated(rs.getInt(index++));
                rc.setNoOfBagsProcessed(rs.getInt(index++));
                rc.setNoOfBagsReceived(rs.getInt(index++));
                rc.setPackingstatus(rs.getInt(index++));
                rc.setOriginalDrivingDate(rs.getDate(index++));
                rc.setPackingDeadline(rs.getTime(index++));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
                rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.setSystemUserID(rs.getLong(index++));
                rc.setTimestamp(rs.getTimestamp(index++));
                al.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Derives the packing status of a route control from how many of its packing notes are in each
     * status and writes it with updateRouteControlPackingStatusCode. It returns the DTO holding
     * the counts and the written status. A later rule runs only when the earlier ones did not
     * return.
     */
    @Override
    public DTORouteControlPackingStatus updateRouteControlPackingStatus(RouteControl rc) throws ServerArchipelException {
        // A null route control gets this empty DTO back, and nothing is written.
        DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus(-1L); // empty DTO
        if (rc == null) {
            return dtoRouteControlPackingStatus;
        }
        boolean hasScrutinyModule = false;
        try {
            hasScrutinyModule = AppServer.getInstance().hasModule("SCRUTINY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            hasScrutinyModule = false;
        }
        // Unlike updateStatusOfRouteControlAfterProcessingNote, this reads UPDATEPACKINGSTATUS
        // without a plant; errors count as 0.
        int ssUpdatePackingStatus = 0;
        try {
            AppServer.getInstance();
            ssUpdatePackingStatus = AppServer.getIntSettingValue("UPDATEPACKINGSTATUS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            ssUpdatePackingStatus = 0;
        }

        // load information regarding the current routecontrol's status
        loadRouteControlPackingNoteStatus(rc.getID(), dtoRouteControlPackingStatus);

        // evaluate the new routecontrol status
        if (!dtoRouteControlPackingStatus.hasCounters(true, true, true, false)) {
            // if no PNs with statuses NEW, IN PROCESS or PROCESSED exist --> NOT PUT UP PRINTED
            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 1);
            return dtoRouteControlPackingStatus;
        }

        if (dtoRouteControlPackingStatus.hasCounters(false, true, true, false)) {
            // if list contains bags with IN PROCESS or PROCESSED status-->INPROGRESS
            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 3);
            return dtoRouteControlPackingStatus;
        }

        if (dtoRouteControlPackingStatus.hasCounters(true, false, false, false)) {
            // if all PN statuses are NEW --> PUT UP PRINTED
            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 2);
            return dtoRouteControlPackingStatus;
        }

        if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true)) {
            // if all PN statuses are PROCESSED/CANCELLED --> COMPLETED
            if (ssUpdatePackingStatus == 1) {
                if (rc.getInvoicesGenStatus() == 3) {
                    updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 4);
                }
            } else {
                updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, 4);
            }
        }

        // With the SCRUTINY module, a second write follows the status chosen above.
        if (hasScrutinyModule) {
            // status 1 while route stops are still to be scrutinized, otherwise status 2
            boolean skipedStops = hasSkipedStops(rc.getID());

            int packingNoteGen = 1;
            if (!skipedStops) {
                packingNoteGen = 2;
            }

            updateRouteControlPackingStatusCode(rc, dtoRouteControlPackingStatus, packingNoteGen);
        }

        return dtoRouteControlPackingStatus;
    }

    /**
     * Writes one column through the inherited updateColumn and remembers the value in the DTO for
     * the caller.
     */
    public void updateRouteControlPackingStatusCode(RouteControl rc, DTORouteControlPackingStatus dtoRouteControlPackingStatus, int status) throws ServerArchipelException {
        updateColumn("ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(status), 2);
        dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(status);
    }

    /**
     * True when the route control has packing notes and at least one stop whose scrutiny status is
     * neither 10 nor 30. Notes and stops are joined only on the route control, so the count is
     * notes times such stops; only whether it is above 0 matters.
     */
    public boolean hasSkipedStops(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) FROM PACKINGNOTE PN, STOP S "
                    + "WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID AND S.SCRUTINYSTATUS NOT IN (?, ?) "
                    + "AND S.ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 30);
            stmt.setLong(idx++, routeControlID);
            rs = stmt.executeQuery();

            rs.next();
            result = rs.getInt(1) > 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Lists route controls on one driving date whose route number lies in the range, both ends
     * included.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(
            long minRouteNo,
            long maxRouteNo,
            Date ddeliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<RouteControl>();

        try {
            final String sqlStatement
                    = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID, "
                    + " RC.ORIGINALDRIVINGDATE "
                    + " FROM ROUTECONTROL RC, ROUTE R "
                    + "where  r.routenumber >= ? "
                    + " and r.routenumber <= ? "
                    + " and R.ROUTE_ID = RC.ROUTE_ID "
                    + "and  RC.DRIVINGDATE = ? " + " ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            stmt.setDate(3, ddeliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }

    /**
     * One user leaves the bulk put-up of this route control: the connected-user count goes down by
     * one and the route is marked as bulk put-up completed. It undoes one increase made by
     * updateAllRouteControlsForOutscanBulk.
     */
    @Override
    public void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update routecontrol rc\n"
                    + "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,"
                    + "   rc.bulkputuproutecompleted = 'Y', "
                    + "rc.timestamp=?, rc.systemuser_id = ? \n"
                    + " where rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Adds or removes one connected user for the route control of every view in one statement. The
     * ids are joined with commas into the IN list.
     */
    @Override
    public void updateAllRouteControlsForOutscanBulk(ArrayList routeList, boolean increase) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;

        StringBuilder routeIDs = new StringBuilder("");
        try {
            con = Transaction.getConnection();

            for (int i = 0; i < routeList.size(); i++) {
                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));
                if (i < routeList.size() - 1) {
                    routeIDs.append(",");
                }
            }

            String sqlStatement = "update routecontrol rc\n"
                    + (increase ? "   set rc.noofconnectedusers = rc.noofconnectedusers + 1,\n" : "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,\n")
                    + "   rc.timestamp=?, rc.systemuser_id = ? \n"
                    + " where rc.routecontrol_id in (" + routeIDs.toString() + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Updates the not connected notes of a route control, for fixed and for
     * non-fixed delivery points.
     *
     * @param routeControlId the route control to update
     * @throws ServerArchipelException
     */
    @Override
    public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
        updateNotConnectedNotes(routeControlId, true);
        updateNotConnectedNotes(routeControlId, false);
    }

    // links packing notes without a stop to the matching stops of the given route control
    private void updateNotConnectedNotes(long routeControlId, boolean fixedDeliveryPoint) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            // Selects the route control's stops other than status 1 and 2, either with or without
            // a delivery point. The route control's dates, route and plant are repeated on each
            // row.
            String sqlStatement = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id \n" +
                    "       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id \n" +
                    "FROM stop s, routecontrol rc \n" +
                    "WHERE s.routecontrol_id = rc.routecontrol_id \n" +
                    "      AND s.Status <> ? \n" +
                    "      AND s.Status <> ? \n" +
                    "      AND rc.routecontrol_id = ? \n" +
                    (fixedDeliveryPoint ? "      AND s.deliverypoint_id is NOT NULL " : "      AND s.deliverypoint_id is NULL ");
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlId);

            // Links each matching packing note that has no stop to the stop. The note must have
            // the same route, a delivery date equal to the driving date or the original driving
            // date, the same customer through distribution point and department, and a processing
            // unit in the route control's plant. In the fixed variant the delivery point must
            // match too; without one, any delivery point of the customer matches.
            String sqlStatementUpdate = "UPDATE packingnote a \n" +
                    "SET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? \n" +
                    "WHERE a.packingnote_id IN \n" +
                    "      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b \n" +
                    "       WHERE pn.stop_id IS NULL \n" +
                    "             AND pn.distributionpoint_id = dp.distributionpoint_id \n" +
                    "             AND dp.department_id = d.department_id \n" +
                    "             AND pn.processbusinessunit_id = b.businessunit_id \n" +
                    "             AND pn.route_id = ? \n" +
                    "             AND (pn.deliverydate = ? OR pn.deliverydate = ?) \n" +
                    "             AND d.customer_id = ? \n" +
                    "             AND b.plant_id = ? \n" +
                    (fixedDeliveryPoint ? "             AND pn.deliverypoint_id = ? \n" : "") +
                    "       ) ";
            stmtUpdate = con.prepareStatement(sqlStatementUpdate);

            Stop s = null;
            RouteControl rc = null;
            Timestamp sysDateTime = new Timestamp(System.currentTimeMillis());
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                // The route control part is taken from the first row only.
                if (rc == null) {
                    rc = new RouteControl(routeControlId);
                    rc.setDrivingDate(rs.getDate(idx++));
                    rc.setOriginalDrivingDate(rs.getDate(idx++));
                    rc.setRoute(new Route(rs.getLong(idx++)));
                    rc.setPlant(new Plant(rs.getLong(idx++)));
                } else {
                    idx += 4; // route control columns were already read
                }

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                long dipId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    s.setDeliveryPoint(null);
                } else {
                    s.setDeliveryPoint(new DeliveryPoint(dipId));
                }
                s.setRouteControl(rc);

                // Once a note is linked its stop_id is set, so a later stop of the same customer
                // does not take it again; the first stop read wins.
                stmtUpdate.clearParameters();
                idx = 1;
                stmtUpdate.setLong(idx++, s.getID());
                stmtUpdate.setInt(idx++, s.getStopNumber());
                stmtUpdate.setLong(idx++, s.getRouteControl().getID());
                stmtUpdate.setLong(idx++, getSysUserID());
                stmtUpdate.setTimestamp(idx++, sysDateTime);
                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID());
                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());
                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());
                stmtUpdate.setLong(idx++, s.getCustomer().getID());
                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID());
                // Only the fixed variant has the delivery point placeholder.
                if (fixedDeliveryPoint) {
                    stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());
                }
                stmtUpdate.executeUpdate();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Builds the CGP route collection view of one route control in up to three queries: batch and
     * storage totals, one row per stop and packing note with a status code, and, for stops with a
     * note, the item count still to pack.
     */
    @Override
    public DTORouteInfoCGP getRouteInfoCGPRouteCollection(long routeControlID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteInfoCGP dto = null;
        try {
            con = Transaction.getConnection();
            // Sub-selects count the batches of the route and driving date not in status 3, all
            // such batches, and the packing notes flagged for storage.
            String sqlStatement = "SELECT rc.route_id, rc.drivingdate \n" +
                    "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n" +
                    "          WHERE b.cgpbatch_id = c.cgpbatch_id \n" +
                    "                AND b.status <> ? \n" +
                    "                AND c.route_id = rc.route_id \n" +
                    "                AND c.deliverydate = rc.drivingdate) notPackedBaches \n" +
                    "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n" +
                    "          WHERE b.cgpbatch_id = c.cgpbatch_id \n" +
                    "                AND c.route_id = rc.route_id \n" +
                    "                AND c.deliverydate = rc.drivingdate) totalBatches \n" +
                    "       , (SELECT COUNT(pn.packingnote_id) FROM packingnote pn \n" +
                    "          WHERE pn.routecontrol_id = rc.routecontrol_id AND pn.store = 'Y') storagePackingNotes \n" +
                    "FROM routecontrol rc \n" +
                    "WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setInt(idx++, 3);

            stmt.setLong(idx++, routeControlID);

            rs = stmt.executeQuery();

            int notPackedBatches = 0;
            int toalBatches = 0;
            int packedBatches = 0;
            double percentageComplete = 0.0d;

            if (rs.next()) {
                dto = new DTORouteInfoCGP(routeControlID);
                idx = 1;
                // build balance
                notPackedBatches = rs.getInt(idx++);
                toalBatches = rs.getInt(idx++);
                packedBatches = toalBatches - notPackedBatches;
                // Packed share, rounded to two decimals; 0 when there are no batches, so no
                // division by zero happens. 8 batches with 3 not packed give 5 packed and 62.5.
                percentageComplete = 0 == toalBatches ? 0 : ABSUtil.round(100.0 * packedBatches / toalBatches, 2);
                dto.setNoOfBatchesNotPacked(notPackedBatches);
                dto.setPercentageComplete(percentageComplete);
                // store packing notes
                dto.setNoOfPackingNotesFromStorage(rs.getInt(idx++));
            } else {
                // Unknown route control: null and no stop list.
                return null;
            }
            rs.close();
            stmt.close();

            boolean shouldCaclulcateCounts = false;

            // One row per stop and packing note (a stop without a note still gives one row),
            // ordered by stop number descending, then customer number.
            sqlStatement = "SELECT s.stop_id, s.stopnumber \n" +
                    "       , s.customer_link_id, c.customernumber, c.name, c.cgpseal, c.cgpcontainer, a.city \n" +
                    "       , pn.packingnote_id, pn.notenumber, pn.origin, pn.store, pn.cgpworkstation_id, w.description \n" +
                    "       , (SELECT COUNT(ui.uniqueitem_id) \n" +
                    "          FROM uniqueitem ui, stay sy, uniqueitemnonpool uinp, weareremployment we, wearer w \n" +
                    "          WHERE ui.uniqueitem_id = uinp.uniqueitem_id \n" +
                    "                AND uinp.weareremployment_id = we.weareremployment_id \n" +
                    "                AND we.wearer_id = w.wearer_id \n" +
                    "                AND w.customer_id = s.customer_link_id \n" +
                    "                AND ui.stay_id = sy.stay_id \n" +
                    "                AND sy.staynr IN (?, ?, ?, ?) \n" +
                    "         ) noOfMancos \n" +
                    "       , (SELECT SUM(pnl.deliveredamount) FROM packingnoteline pnl \n" +
                    "          WHERE pnl.packingnote_id = pn.packingnote_id \n" +
                    "       ) noOfItems \n" +
                    "       , (SELECT COUNT(bac.customer_link_id) FROM cgpbatch ba, cgpbatchcontents bac \n" +
                    "          WHERE ba.cgpbatch_id = bac.cgpbatch_id \n" +
                    "                AND ba.status <> ? \n" +
                    "                AND bac.route_id = rc.route_id \n" +
                    "                AND bac.deliverydate = rc.drivingdate \n" +
                    "                AND bac.customer_link_id = s.customer_link_id) \n" +
                    "FROM stop s \n" +
                    "     LEFT OUTER JOIN packingnote pn ON pn.stop_id = s.stop_id \n" +
                    "     LEFT OUTER JOIN workstation w ON w.workstation_id = pn.cgpworkstation_id \n" +
                    "     , customer c, address a \n" +
                    "     , routecontrol rc \n" +
                    "WHERE s.routecontrol_id = rc.routecontrol_id \n" +
                    "      AND rc.routecontrol_id = ? \n" +
                    "      AND c.customer_id = s.customer_link_id \n" +
                    "      AND a.address_id = c.visitaddress_id \n" +
                    "ORDER BY s.stopnumber DESC, c.customernumber ";

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;

            // stay numbers used to count the mancos
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 31);
            stmt.setInt(idx++, 32);
            stmt.setInt(idx++, 33);
            // Batch status bound for the batch-contents count.
            stmt.setInt(idx++, 3);

            stmt.setLong(idx++, routeControlID);

            ArrayList<DTOStopDetailsCGP> stops = new ArrayList<>();
            DTOStopDetailsCGP s = null;
            boolean fromStorage = false;
            byte cgpSeal = 0, cgpContainer = 0;
            int status; // 1 FROM STORAGE, 2 SEALED, 3 CONTAINER, 4 OTHERWISE, 5 assigned to batches, but no packing note exists, 6 PACKING NOTE NOT FROM STORAGE
            int noOfBatchContents = 0;
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                s = new DTOStopDetailsCGP(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomerId(rs.getLong(idx++));
                s.setCustomerNumber(rs.getLong(idx++));
                s.setCustomerName(rs.getString(idx++));
                cgpSeal = rs.getByte(idx++);
                cgpContainer = rs.getByte(idx++);
                s.setCity(rs.getString(idx++));

                fromStorage = false;
                s.setPnId(rs.getLong(idx++));

                // A note exists: its details are read here and its item count is computed later.
                if (!rs.wasNull()) {
                    shouldCaclulcateCounts = true;   // will make the second call to calculate counts
                    s.setPnNumber(rs.getLong(idx++));
                    s.setPnOrigin(rs.getInt(idx++));
                    fromStorage = "Y".equalsIgnoreCase(rs.getString(idx++));
                    s.setPnCgpWorkstationId(rs.getLong(idx++));
                    s.setPnCgpWorkstationDescription(rs.getString(idx++));

                } else {
                    s.setPnId(0L);
                    idx += 5; // skip the remaining packing note columns
                }

                s.setCgpManco(rs.getInt(idx++));
                s.setPnTotalDeliveredAmount(rs.getInt(idx++));
                noOfBatchContents = rs.getInt(idx++);
                if (rs.wasNull()) {
                    noOfBatchContents = 0;
                }

                status = -1;
                // The first match wins: from storage 1, sealed 2, container 3, batched but without
                // a note 5, note not from storage 6, otherwise 4. A sealed customer whose note
                // comes from storage gets 1.
                if (fromStorage) status = 1;
                if (-1 == status && 1 == cgpSeal) status = 2;
                if (-1 == status && 1 == cgpContainer) status = 3;
                if (-1 == status && 0 >= s.getPnId() && 0<noOfBatchContents) status = 5;
                if (-1 == status && 0 < s.getPnId() && !fromStorage) status = 6;
                if (-1 == status) status = 4;

                s.setCgpStatus(status);
                stops.add(s);

            }

            // The third query runs only when at least one stop has a packing note.
            if (shouldCaclulcateCounts) {
                rs.close();
                stmt.close();

                // Groups the note's lines by product, size and finishing method, keeping lines
                // whose variation amount exceeds the delivered amount. Each group also gets the
                // delivered amount of correction notes of origin 3 for the same product.
                sqlStatement = "SELECT SUM(PNL.VARIATIONAMOUNT), \n" +
                        "       SUM(PNL.DELIVEREDAMOUNT), \n" +
                        "       (SELECT SUM(CNL.DELIVEREDAMOUNT) \n" +
                        "        FROM PACKINGNOTE CN, PACKINGNOTELINE CNL \n" +
                        "        WHERE CN.ORIGIN = ? \n" +
                        "              AND CN.CORRECTIONFORNOTE_ID = PNL.PACKINGNOTE_ID \n" +
                        "              AND CN.PACKINGNOTE_ID = CNL.PACKINGNOTE_ID \n" +
                        "              AND CNL.PRODUCT_ID = PNL.PRODUCT_ID \n" +
                        "              AND CNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID \n" +
                        "              AND CNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) \n" +
                        "FROM PACKINGNOTELINE PNL \n" +
                        "WHERE PNL.PACKINGNOTE_ID = ? \n" +
                        "      AND PNL.VARIATIONAMOUNT > PNL.DELIVEREDAMOUNT \n" +
                        "GROUP BY PNL.PACKINGNOTE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID \n";

                stmt = con.prepareStatement(sqlStatement);

                int cgpCount;
                for (DTOStopDetailsCGP stop : stops) {
                    // Stops without a note keep their count unset.
                    if (0 >= stop.getPnId()) {
                        continue;
                    }
                    stmt.clearParameters();
                    idx = 1;

                    stmt.setInt(idx++, 3);

                    stmt.setLong(idx++, stop.getPnId());

                    cgpCount = 0;
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // Example: variation 10, delivered 6 and 1 corrected leave 3 for that
                        // group, and the groups are added up. A NULL correction sum reads as 0.
                        cgpCount = cgpCount + rs.getInt(1) - rs.getInt(2) - rs.getInt(3); // NO OF ITEMS = SUM(PNL.VARIATIONAMOUNT) - SUM(PNL.DELIVEREDAMOUNT) - subquery
                    }

                    stop.setCgpCount(cgpCount);
                    rs.close();
                }
            }

            dto.setStops(stops);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return dto;

    }

    /**
     * Lists route controls matching the criteria that have a collect workstation (inner join),
     * with route, district and workstation, ordered by route number.
     */
    @Override
    public ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Criteria are mandatory; the IllegalArgumentException is rethrown below instead of
            // going to the handler.
            if (sc == null || sc.getConditions() == null || sc.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = Transaction.getConnection();

            String sqlStatement = "SELECT A.ROUTECONTROL_ID, A.DRIVINGDATE \n" +
                    "       , ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION \n" +
                    "       , ROUTE.DISTRICT_ID, D.CODE, D.DESCRIPTION \n" +
                    "       , A.COLLECTWORKSTATION_ID, W.CODE, W.DESCRIPTION \n" +
                    "FROM ROUTECONTROL A JOIN WORKSTATION W ON W.WORKSTATION_ID = A.COLLECTWORKSTATION_ID \n" +
                    "     , ROUTE, DISTRICT D \n" +
                    "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID \n" +
                    "      AND ROUTE.DISTRICT_ID = D.DISTRICT_ID \n";

            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(getSQLWhere(sc)).toString());
            sqlStatement = sqlStatement.concat(" ORDER BY ROUTE.ROUTENUMBER ");

            stmt = con.prepareStatement(sqlStatement);

            doBindVariables(stmt, sc);

            rs = stmt.executeQuery();

            int idx = 1;

            RouteControl rc = null;

            ret = new ArrayList<>();
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.setCollectWorkstation(new Workstation(rs.getLong(idx++)));
                rc.getCollectWorkstation().setCode(rs.getString(idx++));
                rc.getCollectWorkstation().setDescription(rs.getString(idx++));
                ret.add(rc);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions propagate to the caller; checked ones go to the handler.
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    /**
     * Assigns a collect workstation to the listed route controls and stamps the current user and
     * time.
     */
    @Override
    public void updateRoutesControlCollectWorkstation(long districtID, long workstationID, ArrayList routeControls) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement;

            // one placeholder per route control id, followed by a trailing 0
            StringBuilder rcIDS = new StringBuilder("");
            for (int i = 0; i < routeControls.size(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(rcIDS, new String[]{"?", ","});
            }
            // The trailing 0 keeps the IN list valid even when there are no ids.
            rcIDS.append("0");

            sqlStatement = "update routecontrol rc \n" +
                    "set rc.collectworkstation_id = ?, rc.timestamp = ?, rc.systemuser_id = ? \n" +
                    "where rc.routecontrol_id in (" + rcIDS.toString() + ")";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workstationID);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, this.getSession().getSysUserProfile().getID());
            for (int i = 0; i < routeControls.size(); i++) {
                // Ids are bound as strings from placeholder 4 on.
                stmt.setString(4 + i, String.valueOf(routeControls.get(i)));
            }

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the code of the collect workstation of the sort box's route on its delivery date, or
     * an empty string when none is set.
     */
    @Override
    public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try {
            String sqlString = " select ws.code\n" +
                    "  from routecontrol rc, workstation ws\n" +
                    " where rc.route_id = ?\n" +
                    "   and rc.drivingdate = ?\n" +
                    "   and rc.collectworkstation_id = ws.workstation_id";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, cgpSortBox.getRoute().getID());
            stmt.setDate(2, cgpSortBox.getDeliveryDate());
            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

  @Override
  public boolean isStoreSortBox(final CGPSortBox cgpSortBox) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // Earliest driving date of any route control of the sort box's route.
      String sqlStatement = "select min(rc.drivingdate) from routecontrol rc where rc.route_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, cgpSortBox.getRoute().getID());

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return false;
      }

      // if the CGPSortBox is not after minDrivingDate for the Route than the CGPSortBox must not
      // be stored (return false).
      if (ABSUtil.compareSQLDates(rs.getDate(1), cgpSortBox.getDeliveryDate()) >= 0) {
        // the delivery date is not after the route driving date
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }



  /**
   * List for the check-in screen: route controls matching the criteria with driver, amounts,
   * expenses, depot, district and its manager, truck, route manager, and counts of undelivered
   * stops and route transactions. Per row, ten totals are then replaced by sums taken from the
   * invoice headers.
   */
  @Override
  public ArrayList<RouteControl> getRoutesForCheckInScreen(final SelectionCriteria conditions) throws ServerArchipelException {
    ArrayList<RouteControl> ret = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // Criteria are mandatory, as in getAllRoutesForCgpRouteCollection.
      if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0) {
        throw new IllegalArgumentException("Method should be called with at least on selection!!!");
      }

      con = Transaction.getConnection();

      // The driver comes from a nested COALESCE: the employee with the driver number in the route
      // control's plant, else the lowest employee id with that number in any plant, else the
      // route's driver.
      String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n" +
          "       A.drivingdate,\n" +
          "       A.originaldrivingdate,\n" +
          "       r.ROUTE_ID,\n" +
          "       r.routenumber,\n" +
          "       r.DESCRIPTION,\n" +
          "       emp.employee_id,\n" +
          "       emp.employeenumber driverNumber,\n" +
          "       emp.name driverName,\n" +
          "       A.pocketpcstatus,\n" +
          "       A.settlementstatus,\n" +
          "       A.starttime,\n" +
          "       A.returntime,\n" +
          "       A.endmileage,\n" +
          "       A.startmileage,\n" +
          "       A.totalcodprebilled,\n" +
          "       A.totalchargeprebilled,\n" +
          "       A.totalcodplusadj,\n" +
          "       A.totalcodminusadj,\n" +
          "       A.totalchargeplusadj,\n" +
          "       A.totalchargeminusadj,\n" +
          "       A.totalcodpaythisamnt,\n" +
          "       A.totalchargepaythisamnt,\n" +
          "(select sum(CASE\n" +
          "             WHEN il.adjustmentreason_id IS NULL THEN\n" +
          "              nvl(il.amount, 0)\n" +
          "             ELSE\n" +
          "              nvl(il.adjustedamount, 0)\n" +
          "           END) loss_ruin_amt\n" +
          "  from invoiceline il, invoiceheader ih\n" +
          " where il.invoiceheader_id = ih.invoiceheader_id\n" +
          "   and il.extend = 'Y'\n" +
          "   and il.invoicelinetype_id in (7, 9, 10)\n" +
          "   and ih.routecontrol_id =  A.ROUTECONTROL_ID) loss_ruin_amt, \n" +
          "       A.totalcashcollected,\n" +
          "       A.totalchargecollections,\n" +
          "       A.totalcodundelivered,\n" +
          "       A.totalchargeundelivered,\n" +
          "       A.totalcoddelayed,\n" +
          "       A.voucheramount,\n" +
          "       A.safetyremarks,\n" +
          "       r.depot_id,\n" +
          "       DEPOT.Code,\n" +
          "       DEPOT.DESCRIPTION,\n" +
          "       r.DISTRICT_ID,\n" +
          "       DI.CODE,\n" +
          "       DI.DESCRIPTION,\n" +
          "       DP.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME,\n" +
          "       r.Truck_Id,\n" +
          "       TRUCK.Code,\n" +
          "       TRUCK.Description,\n" +
          "       r.routemanager_id, rm.employeenumber, rm.name,\n" +
          "       (select count (s.stop_id) from stop s where s.routecontrol_id = A.routecontrol_id and s.reasoncode_id is not null) undeliveredStops,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt, routetransactiontype rtt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
          "           and rtt.routetransactioncategory_id <> 0) totalTransactions,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.approvalstatus = 0 ) transactionsForApproval,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.approvalstatus = 2) rejectedTransactions,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt, routetransactiontype rtt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
          "           and rtt.routetransactioncategory_id = 1) invoiceLineAdjTransactions,\n" +
          "       (select count(rt.routetransaction_id)\n" +
          "          from routetransaction rt, routetransactiontype rtt\n" +
          "         where rt.routecontrol_id = A.routecontrol_id\n" +
          "           and rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
          "           and rtt.routetransactioncategory_id = 2) ordersTransactions,\n" +
          "     A.expenseparking , A.expensetolls, A.expensefuel, A.expenserepair, A.expensefood, A.expenselodging, A.SOILCOUNTSTATUS,\n" +
          "     A.systemuser_id, A.timestamp\n" +
          "  FROM ROUTECONTROL A\n" +
          "       left outer join (select A2.routecontrol_ID,\n" +
          "              coalesce((select e.employee_id from employee e where e.plant_id = A2.plant_id and e.employeenumber=A2.drivernumber),\n" +
          "                       (select min(e.employee_id) from employee e where e.employeenumber=A2.drivernumber),\n" +
          "                       (select r.driver_id from route r where r.route_id=A2.route_id)) emp_id\n" +
          "                      from routecontrol A2 ) x left outer join employee emp on x.emp_id = emp.employee_id \n" +
          "           on A.routecontrol_id = x.routecontrol_ID\n" +
          "     left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID, \n" +
          "    DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, \n" +
          "    ROUTE r\n" +
          "      left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID\n" +
          "      left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" +
          "      left outer join EMPLOYEE RM on r.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n" +
          " WHERE A.ROUTE_ID = r.ROUTE_ID\n" +
          "   AND r.DISTRICT_ID = DI.DISTRICT_ID\n" +
          "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
          "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
          "   and DP.Plant_Id = A.Plant_Id  \n";

      //
      // First we try to get the condition for drivingDate
      //
      SelectionCriteria.ConditionObject co = conditions.getConditionForField("drivingDate");
      // drivingDate is taken out of the criteria and compared as TRUNC(?), which drops any time
      // part of the bound value. It takes placeholder 1, and the remaining criteria start at 2.
      Date drivingDate = null;
      if (co != null) {
        // if we have condition on drivingDate
        drivingDate = (Date) co.value; // get the condition value
        sqlStatement += " and A.DRIVINGDATE = TRUNC( ? ) ";
        // remove this condition from all conditions of the SelectionCriteria object
        conditions.removeCondition(co);
      }

      sqlStatement = sqlStatement.concat(" and " + getSQLWhere(conditions));

      sqlStatement = sqlStatement.concat(" ORDER BY r.ROUTENUMBER ");

      stmt = con.prepareStatement(sqlStatement);
      int startIndex = 1;
      if (co != null) {
        stmt.setDate(startIndex++, drivingDate);
      }

      doBindVariables(startIndex, stmt, conditions);

      rs = stmt.executeQuery();
      int idx = 1;
      RouteControl rc = null;
      ret = new ArrayList<RouteControl>();
      long id = -1l;
      while (rs.next()) {
        idx = 1;
        rc = new RouteControl(rs.getLong(idx++)); // ROUTECONTROL_ID
        rc.setDrivingDate(rs.getDate(idx++));
        rc.setOriginalDrivingDate(rs.getDate(idx++));
        rc.setRoute(new Route(rs.getLong(idx++)));  // ROUTE_ID
        rc.getRoute().setRouteNumber(rs.getInt(idx++));
        rc.getRoute().setDescription(rs.getString(idx++));

        // No driver found: the driver is set to null and its number and name are skipped.
        id = rs.getLong(idx++); // employee_id
        if (!rs.wasNull()){
          rc.setDriver(new Employee(id));
          rc.getDriver().setEmployeeNumber(rs.getLong(idx++)); // driverNumber
          rc.getDriver().setName(rs.getString(idx++));
        }else{
          rc.setDriver(null);
          idx++;
          idx++;
        }
        rc.setPocketPCStatus(rs.getInt(idx++));
        rc.setSettlementstatus(rs.getInt(idx++));

        rc.setStartTime(rs.getTime(idx++));
        rc.setReturnTime(rs.getTime(idx++));
        rc.setEndMileage(rs.getDouble(idx++));
        rc.setStartMileage(rs.getDouble(idx++));

        rc.setTotalCodPreBilled(rs.getDouble(idx++));
        rc.setTotalChargePreBilled(rs.getDouble(idx++));
        rc.setTotalCodPlusAdj(rs.getDouble(idx++));
        rc.setTotalCodMinusAdj(rs.getDouble(idx++));

        rc.setTotalChargePlusAdj(rs.getDouble(idx++));
        rc.setTotalChargeMinusAdj(rs.getDouble(idx++));
        rc.setTotalCodPayThisAmnt(rs.getDouble(idx++));
        rc.setTotalChargePayThisAmnt(rs.getDouble(idx++));

        //loss and ruin amnt
        rc.setLossAndRuinAmnt(rs.getDouble(idx++));
        // The loss-and-ruin column before this sums extended invoice lines of types 7, 9 and 10 on
        // the route control's invoices. It takes the adjusted amount when the line has an
        // adjustment reason.
        rc.setTotalCashCollected(rs.getDouble(idx++));
        rc.setTotalChargeCollections(rs.getDouble(idx++));

        rc.setTotalCodUndelivered(rs.getDouble(idx++));
        rc.setTotalChargeUndelivered(rs.getDouble(idx++));
        rc.setTotalCodDelayed(rs.getDouble(idx++));
        rc.setVoucherAmount(rs.getDouble(idx++));

        rc.setSafetyRemarks(rs.getString(idx++));
        // The depot is optional.
        id = rs.getLong(idx++);
        if (!rs.wasNull()){
          rc.getRoute().setDepot(new Depot(id));
          rc.getRoute().getDepot().setCode(rs.getString(idx++));
          rc.getRoute().getDepot().setDescription(rs.getString(idx++));
        }else{
          rc.getRoute().setDepot(null);
          idx++;
          idx++;          
        }

        rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
        rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
        rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));

        // District manager, required by the inner joins.
        rc.getRoute().getDistrictPlant().setEmployee(new Employee(rs.getLong(idx++)));
        rc.getRoute().getDistrictPlant().getEmployee().setEmployeeNumber(rs.getLong(idx++));
        rc.getRoute().getDistrictPlant().getEmployee().setName(rs.getString(idx++));
        
        // Truck DTO from the join on the route control's truck code.
        id = rs.getLong(idx++);
        if(!rs.wasNull()){
          rc.setDTOTruck(new DTOCodeDesc(id, rs.getString(idx++), rs.getString(idx++)));
        }else{
          rc.setDTOTruck(null);
          idx++;
          idx++;
        }
        
        // The route manager is optional.
        id = rs.getLong(idx++);
        if(!rs.wasNull()){
          rc.getRoute().setRouteManager(new Employee(id));
          rc.getRoute().getRouteManager().setEmployeeNumber(rs.getLong(idx++));
          rc.getRoute().getRouteManager().setName(rs.getString(idx++));
        }else{
          rc.getRoute().setRouteManager(null);
          idx++;
          idx++;
        }
        

        rc.setNoOfUndeliveredStops(rs.getInt(idx++));
        rc.setNoOfTotalTransactions(rs.getInt(idx++));
        rc.setNoOfTransactionsForApproval(rs.getInt(idx++));
        rc.setNoOfRejectedTransactions(rs.getInt(idx++));
        rc.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
        rc.setNoOfOrderTransactions(rs.getInt(idx++));
        
        rc.setExpenseparking(rs.getDouble(idx++));
        rc.setExpensetolls(rs.getDouble(idx++));
        rc.setExpensefuel(rs.getDouble(idx++));
        rc.setExpenserepair(rs.getDouble(idx++));
        rc.setExpensefood(rs.getDouble(idx++));
        rc.setExpenselodging(rs.getDouble(idx++));

        rc.setSoilcountstatus(rs.getInt(idx++));

        rc.setSystemUserID(rs.getLong(idx++));
        rc.setTimestamp(rs.getTimestamp(idx++));

        // fill route control amounts
        pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(rc);
        rc.setTotalCodPlusAdj(rc.getSumInvoicesTotalCODPlusAdj());
        rc.setTotalCodMinusAdj(rc.getSumInvoicesTotalCODMinusAdj());
        rc.setTotalChargePlusAdj(rc.getSumInvoicesTotalChargePlusAdj());
        rc.setTotalChargeMinusAdj(rc.getSumInvoicesTotalChargeMinusAdj());
        rc.setTotalCodPayThisAmnt(rc.getSumInvoicesCODPayThisAmnt());
        rc.setTotalChargePayThisAmnt(rc.getSumInvoicesChargePayThisAmnt());
        rc.setTotalChargeCollections(rc.getSumInvoicesTotalChargeCollections());
        rc.setTotalCodUndelivered(rc.getSumInvoicesTotalCODUndelivered());
        rc.setTotalChargeUndelivered(rc.getSumInvoicesTotalChargeUndelivered());
        rc.setTotalCodDelayed(rc.getSumInvoicesTotalCODDelayed());

        ret.add(rc);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return ret;
  }



  /**
   * Employees for a filter combo: route managers of route controls when routeCheckInFilter is 1,
   * district managers of the route control's plant when it is 2. The filter value is removed from
   * the criteria before the WHERE text is built, and DISTINCT applies to the whole row, not only
   * to the id in parentheses.
   */
  @SuppressWarnings("unchecked")
  @Override
  public ArrayList getCollectionForRouteDistrictManagerCombo(final SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    String sqlStatement = "";

    try {

      // get the condition object for field routeCheckInFilter
      SelectionCriteria.ConditionObject co = null;
      int routeCheckInFilter = 0;

      co = sc.getConditionForField("routeCheckInFilter");
      if (co != null) {
        // if we have condition on routeCheckInFilter
        routeCheckInFilter = ((Integer) co.value).intValue(); // get the condition value
        // remove this condition from all conditions of the SelectionCriteria object
        sc.removeCondition(co);
      }

      if (routeCheckInFilter == 1) {
        // route managers
        sqlStatement =
            "select distinct(RM.Employee_Id), RM.Employeenumber, RM.Name\n" +
            "  from ROUTECONTROL A, ROUTE R, EMPLOYEE RM \n" +
            " where A.ROUTE_ID = R.ROUTE_ID\n" +
            "  and  R.ROUTEMANAGER_ID = RM.EMPLOYEE_ID\n";
      
      } else if (routeCheckInFilter == 2) {
        // district managers
        sqlStatement =
            "select distinct(E.employee_id),  E.employeenumber, E.name\n" +
            "  from ROUTECONTROL A, DISTRICT DI, DISTRICTPLANT DP, EMPLOYEE E, ROUTE R\n" +
            " where A.ROUTE_ID = R.ROUTE_ID \n" +
            "   and R.DISTRICT_ID = DI.DISTRICT_ID\n" +
            "   and DI.DISTRICT_ID = DP.DISTRICT_ID\n" +
            "   and DP.EMPLOYEE_ID = E.EMPLOYEE_ID\n" +
            "   and DP.Plant_Id = A.Plant_Id\n" ;
      }

      String sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);

      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();

      al = new ArrayList();
      int idx = 1;
      Employee emp = null;
      while (rs.next()) {
        idx = 1;

        emp = new Employee(rs.getLong(idx++));
        emp.setEmployeeNumber(rs.getLong(idx++));
        emp.setName(rs.getString(idx++));
        al.add(emp);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }



  /**
   * Keeps duplicates.
   */
  @Override
  public ArrayList<Customer> getAllCustomerForRC(final List<RouteControl> routeControlList) throws ServerArchipelException {
    return getAllCustomerForRC(routeControlList, false);
  }



  /**
   * Returns the customer ids of the stops (status other than 2) of the given route controls, as
   * Customer objects holding only the id. Without distinct, a customer appears once per stop.
   * Returns null for a null or empty list and on SQL error.
   */
  @Override
  public ArrayList<Customer> getAllCustomerForRC(final List<RouteControl> routeControlList, final boolean distinct) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> list = null;
    String sqlStatement = null;

    try {
      if (routeControlList == null || routeControlList.size() < 1) {
        return null;
      }

      if (distinct) {
        sqlStatement = "select distinct s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";        
      } else {
        sqlStatement = "select s.customer_link_id from stop s where s.status <> ? and s.routecontrol_id in \n";
        
      }

      StringBuilder rcIDs = new StringBuilder("(");
      Iterator<RouteControl> it = routeControlList.iterator();
      RouteControl rc;
      int index = 1;
      while (it.hasNext()) {
        rc = it.next();
        // Ids 5 and 9 give "(5, 9)": each id is followed by ", " except the last, which gets the
        // closing parenthesis.
        ABSUtil.concatenateStringsToStringBuilder(rcIDs, new String[]{rc.getID() + (index == routeControlList.size() ? ")" : ", ")});
        index++;
      }
      sqlStatement += rcIDs.toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, 2);

      rs = stmt.executeQuery();
      list = new ArrayList<Customer>(rs.getFetchSize());
      while (rs.next()) {
        Customer cust = new Customer();
        cust.setID(rs.getLong(1));
        list.add(cust);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }



  /**
   * Get All Customer for NON MOVED out or cancelled Stops 
   * for the RouteControl passed
   */
  @Override
  public List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(final RouteControl routeControl)
      throws ServerArchipelException {
    // Returns the customer ids of the route control's stops in status 0 or 3, each once. An error
    // returns an immutable empty list.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> list = null;
    String sqlStatement = null;

    try {
      
      sqlStatement =
        "SELECT DISTINCT S.CUSTOMER_LINK_ID FROM STOP S WHERE S.ROUTECONTROL_ID = ? AND S.STATUS IN (0,3) ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,routeControl.getID());
      
      rs = stmt.executeQuery();
      list = new ArrayList<Customer>();
      while (rs.next()) {
        Customer cust = new Customer();
        cust.setID(rs.getLong(1));
        list.add(cust);
      }

      return list;
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return Collections.emptyList();
  }



  /**
   * Sets or clears the workstation lock of a route control: unlock writes NULLs, lock writes the
   * session's workstation and the current time. It does not check who holds the lock now, so a
   * lock call replaces any existing one.
   */
  @Override
  public void updateRouteControlWorkstationLock(final long routeControlID, final boolean unlock) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;

    try {
      con = Transaction.getConnection();

      String sqlStatement = "update routecontrol set    LOCKWORKSTATION_ID = ?, locktimestamp = ? where routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);

      if (unlock) {
        stmt.setNull(1, Types.NUMERIC);
        stmt.setNull(2, Types.TIMESTAMP);
      } else {
        stmt.setLong(1, this.getSession().getWorkstation().getID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      }

      stmt.setLong(3, routeControlID);

      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Attaches unassigned manual invoices of a route stop's customer to a route control and adds
   * their amounts to the route control's totals. An invoice qualifies when it is for that
   * customer, has document type 1, invoice type 2 and status code 1, belongs to the route, has no
   * stop yet and is dated on or before the driving date.
   */
  @Override
  public void assignManualInvoicesToRouteControl(RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean found = false;
    // route control amounts
    double totalCodPreBilled = 0;
    double totalCodPayThisAmnt = 0;
    double totalCodPlusAdj = 0;
    double totalCodMinusAdj = 0;
    double totalChargePreBilled = 0;
    double totalChargePayThisAmnt = 0;
    double totalChargePlusAdj = 0;
    double totalChargeMinusAdj = 0;
    try {
      String sqlStatement =
              "SELECT IH.INVOICEHEADER_ID\n"
              + "  FROM INVOICEHEADER IH\n"
              + " WHERE IH.DELTOCUSTOMER_LINK_ID = ?\n"
              + "   AND IH.DOCUMENTTYPE = ?\n"
              + "   AND IH.INVOICETYPE = ?\n"
              + "   AND IH.INVOICEDATE <= ?\n"
              + "   AND IH.ROUTE_ID = ?\n"
              + "   AND IH.STOP_ID IS NULL\n"
              + "   AND IH.STATUS_ID IN (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE = ?)";
      con = Transaction.getConnection();
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, routeStop.getCustomer().getID());
      stmt.setInt(idx++, 1);
      stmt.setInt(idx++, 2);
      stmt.setDate(idx++, routeControl.getDrivingDate());
      stmt.setLong(idx++, routeControl.getRoute().getID());
      stmt.setString(idx++, "1");
      rs = stmt.executeQuery();

      while (rs.next()) {
        found = true;
        InvoiceHeader ih = new InvoiceHeader(rs.getLong(1));
        genericLoad(ih);
        // attach the stop to the unassigned invoice
        Stop stop = new Stop(routeStop.getSystemUserID());
        genericLoad(stop);
        ih.setStop(stop);
        // assign routeControl
        ih.setRouteControl(routeControl);
        // Each invoice is stored on its own as soon as it is found.
        genericStore(ih);
        // Payment method 1 adds to the COD totals and 2 to the charge totals. The pre-billed
        // amount counts both as pre-billed and as pay-this amount.
        if (routeStop.getCustomer().getPaymentMethod() == 1) {
          totalCodPreBilled += ih.getPreBilledAmount();
          totalCodPayThisAmnt += ih.getPreBilledAmount();
          totalCodPlusAdj += ih.getTotalPlusAdjustment();
          totalCodMinusAdj += ih.getTotalMinusAdjustment();
        }
        if (routeStop.getCustomer().getPaymentMethod() == 2) {
          totalChargePreBilled += ih.getPreBilledAmount();
          totalChargePayThisAmnt += ih.getPreBilledAmount();
          totalChargePlusAdj += ih.getTotalPlusAdjustment();
          totalChargeMinusAdj += ih.getTotalMinusAdjustment();
        }
      }
      if (found) {
        // add amounts to the one of the routeControl
        load(routeControl);
        routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + totalCodPreBilled);
        routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + totalCodPayThisAmnt);
        routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + totalCodPlusAdj);
        routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + totalCodMinusAdj);
        routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + totalChargePreBilled);
        routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + totalChargePayThisAmnt);
        routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + totalChargePlusAdj);
        routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + totalChargeMinusAdj);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void updateRouteControlPocketPcStatus(String routeControlIDs, int pocketPCStatus) throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // bind each comma separated id instead of pasting the list into the SQL
      String[] ids = routeControlIDs.split(",");
      StringBuilder placeholders = new StringBuilder();
      // "12, 15" gives two placeholders, bound at 4 and 5 after status, user and time. A
      // non-numeric id raises NumberFormatException, which goes to the handler.
      for (int i = 0; i < ids.length; i++) {
        placeholders.append(i == 0 ? "?" : ", ?");
      }
      sqlStatement = new StringBuilder()
              .append("UPDATE ROUTECONTROL ")
              .append("SET POCKETPCSTATUS = ?, ")
              .append(" SYSTEMUSER_ID = ?, ")
              .append("TIMESTAMP = ? ")
              .append(" WHERE ROUTECONTROL_ID in (").append(placeholders).append(")").toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, pocketPCStatus);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      for (int i = 0; i < ids.length; i++) {
        stmt.setLong(i + 4, Long.parseLong(ids[i].trim()));
      }
      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /*
   * drivingDate is optional; when it is null, any driving date of the route matches.
   */
  @Override
  public long getBusinessUnitIDForRouteControl(long routeID, long customerID, Date drivingDate) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    try {

      // CUSTOMER is filtered only by its id, so the customer just has to exist. The result is a
      // business unit of the route control's plant, the first one returned when there are several;
      // -1 when nothing matches.
      sqlStatement = new StringBuilder().append("select distinct bu.businessunit_id \n")
              .append("from routecontrol rc, customer c, businessunit bu, plant p \n")
              .append("where rc.route_id = ? \n")
              .append("and rc.plant_id = p.plant_id \n")
              .append("and bu.plant_id = p.plant_id \n")
              .append("and c.customer_id = ? \n")
              .append(drivingDate != null ? "and rc.drivingdate = ? \n" : "")
              .toString();

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      stmt.setLong(2, customerID);
      if (drivingDate != null) {
        stmt.setDate(3, drivingDate);
      }
      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getLong(1);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return -1L;
  }

  /**
   * Sets the e-mail status directly, with user and time.
   */
  @Override
  public void updateRouteControlEmailCNTUsageRpt(long routeControlID, int value) throws ServerArchipelException {
    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      sqlStatement = "UPDATE routecontrol rc\n"
              + "   set rc.emailstatuscntusagerpt = ?, \n"
              + "       rc.systemuser_id = ?, \n"
              + "       rc.timestamp =?  \n"
              + " WHERE rc.routecontrol_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, value);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, routeControlID);
      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * True when the server's database code is BDE. It switches on the stop counters and the pruning
   * of not-visited stops.
   */
  private boolean hasBDE() {
    return "BDE".equals(AppServer.getInstance().getDatabaseCode());
  }

  /**
   * Sets the route control's e-mail status to the smallest stop value above 0. With
   * checkForStatusNotApplicable, 0 is written when the stop values add up to 0. Stops at 0, 2 and
   * 3 give 2; all stops at 0 give 0 with the check and NULL without it, since MIN over no rows is
   * NULL.
   */
  @Override
  public void updateEmailCNTUsageRpt(long routeControlID, boolean checkForStatusNotApplicable) throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      sqlStatement =
              new StringBuilder()
              .append("UPDATE routecontrol rc\r\n")
              .append("   SET rc.emailstatuscntusagerpt =\r\n")
              .append(checkForStatusNotApplicable
                      ? "       (case when\r\n"
                      + "        ? = (select sum(s.emailstatuscntusagerpt)\r\n"
                      + "               from stop s\r\n"
                      + "              where s.routecontrol_id = rc.routecontrol_id) then ? \r\n"
                      + "        else\r\n"
                      : "")
              .append("        (select min(s.emailstatuscntusagerpt)\r\n")
              .append("           from stop s\r\n")
              .append("          where s.routecontrol_id = rc.routecontrol_id\r\n")
              .append("            and s.emailstatuscntusagerpt > ?) ")
              .append(checkForStatusNotApplicable
                      ? " end ), "
                      : ", ")
              .append("       rc.systemuser_id = ?,\r\n")
              .append("       rc.timestamp =? \r\n")
              .append(" WHERE rc.routecontrol_id = ?")
              .toString();

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The two zeros of the CASE are bound first, then the threshold of the MIN sub-select.
      if (checkForStatusNotApplicable) {
        stmt.setInt(idx++, 0);
        stmt.setInt(idx++, 0);
      }
      stmt.setInt(idx++, 0);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, routeControlID);
      stmt.executeUpdate();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Hook that runs before a new route control is inserted.
   */
  @Override
  protected void actionsBeforeCreatePO(RouteControl obj) throws ServerArchipelException {
    Employee driver = obj.getDriver();
    if (driver == null) {
      // fall back to the driver of the route
      Employee routeDriver = pdEmployee.getDriverForRoute(obj.getRoute().getID());
      if (routeDriver != null) {
        obj.setDriver(routeDriver);
      }
    }
  }

  /**
   * True when at least one picked-up container of the distribution point is on a stop of a route
   * control with that driving date.
   */
  @Override
  public boolean existsPickUpContainersForThisDateAndCustomer(Date collectionDate, long distrPointID) throws ServerArchipelException {

    String sqlStatement = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    try {
      sqlStatement = "SELECT COUNT(1)\r\n"
              + "  FROM PICKEDUPCONTAINERS PC\r\n"
              + "  JOIN STOP S\r\n"
              + "    ON PC.STOP_ID = S.STOP_ID\r\n"
              + "  JOIN ROUTECONTROL RC\r\n"
              + "    ON RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
              + " WHERE PC.DISTRIBUTIONPOINT_LINK_ID = ?\r\n"
              + "   AND RC.DRIVINGDATE = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distrPointID);
      stmt.setDate(2, collectionDate);

      rs = stmt.executeQuery();

      if (rs.next()) {
        return rs.getLong(1) > 0L;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Sets packing status 2 for every route control that holds one of the given packing notes,
   * whatever status it had; failures are only logged.
   */
  @Override
  public void updatePackingStatusAfterPNReduce(ArrayList pnIDs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {

      String sqlStatement = new StringBuilder()
              .append("update routecontrol a ")
              .append("set a.packingstatus= ?, a.systemuser_id = ?, a.timestamp = ?  ")
              .append("where a.routecontrol_id in (select distinct pn.routecontrol_id from packingnote pn where ")
              .append(ABSUtil.prepareConditionsForSqlInSplitted("pn.packingnote_id", pnIDs.size())).append(")")
              .toString();
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, 2L);
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      for (int i = 0; i < pnIDs.size(); i++) {
        // Ids fill the IN placeholders from 4 on and must be Long.
        stmt.setLong(i + 4, ((Long) pnIDs.get(i)).longValue());
      }

      long rows = stmt.executeUpdate();
      logger.debug("updatePackingStatusAfterPNReduce, rows updated=" + rows);
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNReduce: " + e.getMessage());
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Picks one route control per customer for sample invoices: route controls with invoices status
   * 1 and a stop of a matching customer whose status is neither 1 nor 2. Each one is loaded in
   * full and gets its pick-up-only flag.
   */
  @Override
  public ArrayList<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID,
          long masterAccountID, Date deliveryDateDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Set<RouteControl> al = new HashSet<>();
    long customerID = -1, previousCustomerID = -1;

    try {
      // Passing the ABS maximum date means no specific delivery date, and route controls from
      // today on are taken instead of those of a single day.
      boolean selectionByDeliveryDate = ABSUtil.compareSQLDates(deliveryDateDate, ABSUtil.getABSMaxDate()) != 0;
      String sqlStatement = " select C.CUSTOMER_ID, RC.ROUTECONTROL_ID \n"
              + "  from ROUTECONTROL RC, STOP S, ROUTE R, CUSTOMER C \n"
              + " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID \n"
              + "   and RC.ROUTE_ID = R.ROUTE_ID \n"
              + "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n";
      // The customer number range applies only when both ends are above 0. Max is bound before min
      // to follow the <= then >= order of the text.
      if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
        sqlStatement += "   and C.CUSTOMERNUMBER <= ? \n"
                + "   and C.CUSTOMERNUMBER >= ? \n";
      }
      if (chainID > 0) {
        sqlStatement += "   and C.CHAIN_ID = ? \n";
      }
      if (masterAccountID > 0) {
        sqlStatement += "   and C.MASTERACCOUNT_ID = ? \n";
      }

      sqlStatement += "   and S.STATUS not in (?, ?) \n"
              + "   and RC.ORIGINALDRIVINGDATE  " + (selectionByDeliveryDate ? "= ?" : ">= ?") + " \n"
              + "   and RC.INVOICESGENERATED = ? \n"
              + " order by C.CUSTOMER_ID, RC.ORIGINALDRIVINGDATE ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      if (minCustomerNumber > 0 && maxCustomerNumber > 0) {
        stmt.setLong(index++, maxCustomerNumber);
        stmt.setLong(index++, minCustomerNumber);
      }
      if (chainID > 0) {
        stmt.setLong(index++, chainID);
      }
      if (masterAccountID > 0) {
        stmt.setLong(index++, masterAccountID);
      }
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 2);
      if (selectionByDeliveryDate) {
        stmt.setDate(index++, deliveryDateDate);
      } else {
        stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
      }
      stmt.setInt(index++, 1);
      rs = stmt.executeQuery();

      RouteControl rc;
      while (rs.next()) {
        index = 1;
        customerID = rs.getLong(index++);
        // Will generate only one runsheet per customer in one execution
        if (previousCustomerID != -1 && customerID == previousCustomerID) {
          continue;
        }
        rc = new RouteControl(rs.getLong(index++));
        load(rc);
        rc.setHasOnlyPickStops(pdStop.routeControlHasOnlyPickUpStops(rc.getID()));

        // The HashSet drops a route control already taken for another customer, using
        // RouteControl's equals. The returned order is the set's, not the query's.
        al.add(rc);
        previousCustomerID = customerID;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return (ArrayList<RouteControl>) al.stream().collect(Collectors.toList());
  }

  /**
   * Returns the POCKETPCSTATUS of the stop's route control; 0 when the stop is not found.
   */
  @Override
  public int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int result = 0;

    try {
      stmt = con.prepareStatement("select RC.POCKETPCSTATUS "
              + "  from ROUTECONTROL RC, STOP S "
              + " where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
              + "   and S.STOP_ID = ? ");

      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Returns the driving date of the route control holding the stop that was moved to stopID; null
   * when no stop has it as its move target.
   */
  @Override
  public Date getRouteControlDateFromMovedStop(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "select rc.drivingdate\r\n"
            + "  from routecontrol rc\r\n"
            + " where rc.routecontrol_id =\r\n"
            + "       (select st.routecontrol_id from stop st where st.movedtostop_id = ?)";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getDate(1);
      } else {
        return null;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * True when the route control's settlement status is 3.
   */
  @Override
  public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "select count(*)\r\n"
            + "  from ROUTECONTROL RC\r\n"
            + " where RC.ROUTECONTROL_ID = ?\r\n"
            + "   and RC.SETTLEMENTSTATUS = ?\r\n";
    try {
      stmt = con.prepareStatement(sql);
      stmt.setLong(1, routeControlID);
      stmt.setInt(2, 3);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1) > 0;
      } else {
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

	/**
	 * Packing assistant overview for one department and day. For each route control with at least
	 * one non-cancelled note, it gives the share of processed notes and of parked notes (in
	 * progress with a parking employee) out of all non-cancelled notes.
	 */
	@Override
	public List<PARouteControlDTO> getRouteControlListForPA(final long plantDepartmentID, final long deliveryDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<PARouteControlDTO> routeControlList = new ArrayList<PARouteControlDTO>();
		final long statusProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
		final long statusinProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
		final long statusCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());

		try {
        final String sqlStatement = " select RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE, "
                + "sum(case     when PN.STATUS_ID = ? then      1     else      0   end) PROCESSED, "
                + "sum(case       when PN.STATUS_ID = ? and PN.PARKEDBYEMPLOYEE_ID is not null then       1     "
                + " else       0    end) PARKED, sum(case      when PN.STATUS_ID != ? then       1     "
                + " else       0    end) TOTAL\t"
                + "from PACKINGNOTE PN inner join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID inner join ROUTE R "
                + " on R.ROUTE_ID = RC.ROUTE_ID where RC.DRIVINGDATE = TRUNC(?) and PN.PLANTDEPARTMENT_ID = ? and PN.STATUS_ID != ? "
                + " group by RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE "
                + "order by PACKINGDEADLINE, ROUTENUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, statusinProgress);
			stmt.setLong(index++, statusCancelled);
			// deliveryDate arrives as a long, is converted here, and is truncated in SQL.
			stmt.setDate(index++, ABSUtil.fromLongToDate(deliveryDate));
			stmt.setLong(index++, plantDepartmentID);
			stmt.setLong(index++, statusCancelled);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				final PARouteControlDTO paRouteControlDTO = new PARouteControlDTO();
				paRouteControlDTO.setRouteControlId(rs.getLong(index++));
				paRouteControlDTO.setRouteNumber(rs.getLong(index++));
				paRouteControlDTO.setRouteDescription(rs.getString(index++));
				// Only the hour of the packing deadline is kept.
				paRouteControlDTO.setPackingDeadline(ABSUtil.getHourOfDay(ABSUtil.fromTimestampToDate(rs.getTimestamp(index++))));
				final float processedPackingNote = rs.getFloat(index++);
				final float parkedPackingNotes = rs.getFloat(index++);
				final float totalPnNumber = rs.getFloat(index++);

				// The total is at least 1, because a group only exists when one of its notes is
				// not cancelled.
				final float packedPercent = (processedPackingNote * 100) / totalPnNumber;
				final float parkedPercent = (parkedPackingNotes * 100) / totalPnNumber;
				// A share above 0 but below 1 percent shows as 1 instead of rounding to 0: 1 of
				// 150 (0.67) gives 1, and 75 of 150 gives 50.
				paRouteControlDTO.setPackedPercent(packedPercent > 0 && packedPercent < 1 ? 1 : Math.round(packedPercent));
				paRouteControlDTO.setParkedPercent(parkedPercent > 0 && parkedPercent < 1 ? 1 : Math.round(parkedPercent));

				routeControlList.add(paRouteControlDTO);
			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlList;
	}

	/**
	 * Returns the route id, or 0 when the route control is not found.
	 */
	@Override
	public long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeId = 0;

		try {
			sqlStatement = "select rc.ROUTE_ID from ROUTECONTROL rc where rc.ROUTECONTROL_ID =?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				routeId = rs.getLong(1);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;
	}

	/**
	 * Returns route number, description and driving date; null when not found.
	 */
	@Override
	public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteDeliveryDateInfo result = null;

		try {
        sqlStatement = "select R.ROUTENUMBER,        R.DESCRIPTION,        RC.DRIVINGDATE   "
                + "from ROUTECONTROL RC   join ROUTE R     on R.ROUTE_ID = RC.ROUTE_ID  "
                + "where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new DTORouteDeliveryDateInfo();
				result.setRouteNumber(rs.getLong(1));
				result.setRouteDescription(rs.getString(2));
				result.setDeliveryDate(rs.getDate(3));
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Writes the return status directly, with user and time.
	 */
	@Override
	public void updateRouteControlReturnStatus(long routeControlID, int newReturnStatus) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
        final String sqlStatement = "update ROUTECONTROL    set RETURNSTATUS = ?,         SYSTEMUSER_ID = ?,         "
                + "TIMESTAMP = ?  where ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, newReturnStatus);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds criteria for POCKETPCSTATUS 2 on a driving date, optionally for a plant and a depot,
	 * and runs getAvailableRouteControl. That query leaves ROUTE unaliased and aliases
	 * ROUTECONTROL as A, which is what the DEPOTID, PLANTID, pocketpcstatus and drivingDate
	 * properties expect.
	 */
	@Override
	public List<RouteControl> getRouteControlWithPAStatusImported(Date drivingDate, long plantID, long depotID)
			throws ServerArchipelException {
		final SelectionCriteria sc = new SelectionCriteria();
        // A plant or depot id of 0 or less leaves its equality filter out. For the depot, a
        // different DEPOTID condition with a null value is added instead.
        if (plantID > 0) {
            sc.addEqualCondition("PLANTID", plantID);
        }
        if (depotID > 0) {
            sc.addEqualCondition("DEPOTID", depotID);
        } else {
            sc.addCondition("DEPOTID", 13, null, 9);
        }
        sc.addEqualCondition("pocketpcstatus", 2);
        sc.addCondition("drivingDate", 1, drivingDate, 9);
        return getAvailableRouteControl(sc);
	}
}
