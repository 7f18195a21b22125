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

@Repository
@SuppressWarnings("unchecked")
public final class PDRouteControl
	extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private IPDEmployee pdEmployee;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDStop pdStop;
	private IPDBagTag pdBagTag;

	@SuppressWarnings("rawtypes")
	public PDRouteControl() {
		// The column list and the placeholder list must stay the same length and order as the
		// values bound for an insert. Adding a column means adding a '?' in the matching slot and
		// a bound value in the same position.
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

		// This update leaves out routecontrol_id and the lock columns (LOCKWORKSTATION_ID,
		// LOCKTIMESTAMP), so a normal store never changes the lock. The key is the last parameter,
		// bound after all the set values.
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

		// The order here is the read order for a load. f_assignedDN(routecontrol_id) is computed
		// by the database and has no matching column in CREATE or STORE. The trailing space is
		// needed because LOAD appends "from" directly.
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

		LOAD = "select " + TABLE_FIELDS +
				"from ROUTECONTROL where routecontrol_id = ? ";

		REMOVE = "delete from ROUTECONTROL where routecontrol_id = ?";

		// "for update" locks the row until the transaction ends, so a concurrent change check
		// against systemuser_id and timestamp is not raced by another writer.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from ROUTECONTROL where routecontrol_id = ? for update";

		// Each pair appears to link two positions in the result row that carry the same column.
		// Keep these positions in step with the SELECT list if columns are added or moved.
		duplicateColumnsByRowNum = new int[][]{
					{0, 1},
					{30, 31}
		};

		// Each row gives one or two positions in the result row, followed by the qualified column
		// read there. The indexes are positions, so reordering the SELECT list shifts what every
		// entry points to.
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
	 * Stops are created before the packing status is recalculated, so the status update sees the
	 * stops of the new route control.
	 */
	@Override
	protected void actionsAfterCreatePO(RouteControl obj)
		throws ServerArchipelException {
		pdStop.createStopsForRouteControl((RouteControl)obj);
		updateRouteControlPackingStatus((RouteControl)obj);

	}
	
	/**
	 * This fills the session flags that the SQL builders read. It must run before getDriverStr,
	 * getTruckStr and getSQLStatementRC, because they unbox those flags. A null or empty column
	 * list shows every column. Otherwise the list is wrapped in commas, for example "3,43" becomes
	 * ",3,43,", so that every entry has a delimiter on both sides. A list that is just "," is left
	 * unwrapped.
	 */
	private void setShowColumns(String visibleColsFields, int indRoute, int indNoStops, int indNoStopsInProgress, int indexPercentS) {
		if (visibleColsFields != null && !visibleColsFields.equals("")){
			if (!visibleColsFields.equals(",")){
				visibleColsFields = "," + visibleColsFields+ ",";
			}
			setSessionVariable("SHOWCOLUMNROUTE",  (isVisibleCol(visibleColsFields,2) || isVisibleCol(visibleColsFields,3) || isVisibleCol(visibleColsFields,44) || isVisibleCol(visibleColsFields,45) || isVisibleCol(visibleColsFields,46) || isVisibleCol(visibleColsFields,indRoute)));
			setSessionVariable("SHOWCOLUMNDRIVER",  true);
			setSessionVariable("SHOWCOLUMNTRUCK",  isVisibleCol(visibleColsFields,43));
			setSessionVariable("SHOWCOLUMNNOSTOPS",  (isVisibleCol(visibleColsFields,indNoStops) || isVisibleCol(visibleColsFields, indNoStopsInProgress) || isVisibleCol(visibleColsFields, indexPercentS)));
			setSessionVariable("SHOWCOLUMNROUTE",  (isVisibleCol(visibleColsFields,45) || isVisibleCol(visibleColsFields,46)));
			setSessionVariable("SHOWDEPOT",  ((Boolean)getSessionVariable("SHOWCOLUMNROUTE") && isVisibleCol(visibleColsFields,3)));
		}
		else {
			setSessionVariable("SHOWCOLUMNROUTE",  true);
			setSessionVariable("SHOWCOLUMNDRIVER",  true);
			setSessionVariable("SHOWCOLUMNTRUCK",  true);
			setSessionVariable("SHOWCOLUMNNOSTOPS",  true);
			setSessionVariable("SHOWDELIVERYSCHEME",  true);
			setSessionVariable("SHOWDEPOT",  true);
		}
	}
	/**
	 * This returns two select items ending in a comma. The hidden form keeps the same column count
	 * with a 0 and an empty string, so the positions of the columns that follow do not shift.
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
	 * This uses the same two-column placeholder rule as getDriverStr.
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
	 * The result list holds, in order: the full SQL, the generated WHERE fragment or "", and, only
	 * when checkInvoiceBU was given, the business unit filter. That filter carries one '?' that
	 * comes before the parameters of the generated WHERE. On an exception, the exception is passed
	 * to ExceptionHandlerServer and null is returned.
	 */
	private ArrayList getSQLStatementRC(SelectionCriteria sc, String visibleColsFields, int indRoute, int indNoStops, int indNoStopsInProgress, int indexPercentS)
		throws ServerArchipelException {
		ArrayList rsList = new ArrayList();

		try {
			setShowColumns(visibleColsFields, indRoute, indNoStops, indNoStopsInProgress, indexPercentS);

			String sqlStatement = "SELECT A.ROUTECONTROL_ID,A.ROUTE_ID,A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS, " +
					"A.SETTLEMENTSTATUS,A.PACKINGSTATUS,A.ORIGINALDRIVINGDATE,A.DRIVINGDATE,A.DRIVERNUMBER,A.PACKINGDAY_ID,A.OVERAGEAMOUNT," +
					"A.VOUCHERAMOUNT,A.TOTALCASHCOLLECTED,A.TOTALCODDELAYED,A.TOTALCODPAYTHISAMNT,A.TOTALCODUNDELIVERED,A.TOTALCODPLUSADJ," +
					"A.TOTALCODMINUSADJ,A.TOTALCODPREBILLED,A.TOTALCHARGECOLLECTIONS,A.TOTALCHARGEPAYTHISAMNT,A.TOTALCHARGEUNDELIVERED," +
					"A.TOTALCHARGEPLUSADJ,A.TOTALCHARGEMINUSADJ,A.TOTALCHARGEPREBILLED,A.RETURNTIME,A.RETURNDATE,A.STARTTIME," +
					"A.LOADINGDOCK,A.PACKINGDEADLINE,A.TRUCKCODE,A.SYSTEMUSER_ID,A.TIMESTAMP, " ;

			// Every conditional piece puts a literal in place of a hidden column, so each column
			// keeps a fixed position for whoever reads the rows by index.
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? "ROUTE.ROUTENUMBER, ROUTE.DEPOT_ID," : "0, 0, ";
			sqlStatement += ((Boolean)getSessionVariable("SHOWDEPOT")).booleanValue() ? "DEPOT.CODE, " : "'',";
			sqlStatement += getDriverStr();
			sqlStatement += getTruckStr();
			sqlStatement += "A.PLANT_ID," ;
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? " ROUTE.DESCRIPTION, " :"'',";
			sqlStatement += "A.POCKETPCSTATUS, A.STARTMILEAGE, A.ENDMILEAGE, A.STRAIGHTEVENRETURNSTATUS, " ;
			// When a column selection is given, the eight route print columns are replaced by
			// eight literals. This keeps the column count equal to the else branch.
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

			sqlStatement += "A.ROUTESETTLEMENTPRINTED, A.ACTIVESTOCKCOMPLETED, A.BULKPUTUPROUTECOMPLETED, A.SAFETYREMARKS, " ;
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue() ? " ROUTE.SPAREROUTE, " :"'',";
			sqlStatement += " A.OPTIMIZINGSTATUS, A.EXPORTDATE ";
			// Both counts skip stops whose route stop has stoptype 1. Stops without a route stop
			// (null or 0) are always counted. StopsInProgress additionally needs a soil count or
			// inscan start date.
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
				sqlStatement += ", 0, 0 " ;
			}

			sqlStatement += (!((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()) ? ",''" : ", ROUTE.SPLITPERPACKINGDEPT";
			sqlStatement += !((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()? ",0," : " ,ROUTE.DELIVERYSCHEME_ID, ";
			// The language id is concatenated into the SQL text instead of bound, so it adds no
			// '?' to the parameter order.
			sqlStatement += ((Boolean)getSessionVariable("SHOWDELIVERYSCHEME")).booleanValue() ?
									"'',''" :
									"  DS.CODE,  (select DES.DESCRIPTION from DELIVERYSCHEME_DESC DES where " +
									"  DES.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and DES.LANGUAGE_ID = "+getSession().getCurrentLanguage().getID() + " ) " ;
			sqlStatement +=  (!((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()) ? ",0," : ", ROUTE.DRIVINGDAY_ID, ";
			sqlStatement += !((Boolean)getSessionVariable("SHOWCOLUMNDRIVER")).booleanValue()? "0," : "EMPLOYEE.Mobiledevice_Id," ;
			sqlStatement += "A.TRUCKRELOADCALCULATED, ";
			sqlStatement += "A.SORTINGSTATUS, " ;
			sqlStatement += " A.TRUCKCODE,";
			sqlStatement += ((Boolean)getSessionVariable("SHOWCOLUMNROUTE")).booleanValue()? "ROUTE.PRINTPICKLISTRSC " : "''";
			sqlStatement += ", A.DELIVERYNOTESPRINTED";
			sqlStatement += ", A.SCRUTINYSTATUS, A.PACKINGNOTEGENERATION, A.COLLECTWORKSTATION_ID ";
			sqlStatement += ", A.LOCKWORKSTATION_ID, A.LOCKTIMESTAMP ";
			sqlStatement += "  FROM ROUTECONTROL A ";
			// The TRUCK join is left out when the truck column is hidden. getTruckStr then selects
			// no TRUCK column, so the query stays valid.
			sqlStatement += !((Boolean)getSessionVariable("SHOWCOLUMNTRUCK")).booleanValue()? "": "  left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID ";
			sqlStatement += "  left outer join EMPLOYEE  " +
	        "        on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND A.PLANT_ID = EMPLOYEE.PLANT_ID ";
			// The comma joins come after the outer joins, so the DEPOT outer join attaches to
			// ROUTE. ROUTE and DELIVERYSCHEME are inner-joined through the WHERE clause, which
			// drops route controls whose route or delivery scheme is missing.
			sqlStatement += " , ROUTE ";
			sqlStatement += "  left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID ";
			sqlStatement += " , DELIVERYSCHEME DS ";

			sqlStatement += " WHERE A.ROUTE_ID = ROUTE.ROUTE_ID ";
			sqlStatement += " AND DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";

			// keep route controls with an invoice of the selected business unit or without any invoice
			String sqlFiltersBU = null;
			// The condition is removed from the criteria so that getSQLWhere does not render it a
			// second time. Its value is bound separately to the '?' in sqlFiltersBU.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
			if (co != null) {
				sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and INVOICEHEADER.Invoicebusinessunit_Id = ?) or not exists (select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
				sc.removeCondition(co);
			}
			if (sqlFiltersBU != null) {
				sqlStatement += " AND " + sqlFiltersBU;
			}

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// Rows are ordered by driving date only, so rows with the same date come back in no
			// fixed order.
			sqlStatement = sqlStatement.concat(" ORDER BY A.DRIVINGDATE");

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
			ExceptionHandlerServer.handle(ex);
			return null;
		}

		return rsList;
	}

}
