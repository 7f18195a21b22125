package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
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
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl{

	/**
	 * Mutates sc: visible columns are removed and added, and the checkInvoiceBU condition is taken
	 * out, so the caller's criteria differ after the call. A count select returns a one-element
	 * list holding the Long count.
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
			// Every column read below must be consumed in exactly the order the dynamic SQL emits
			// it, so these edits to the visible set decide which getX(i++) calls line up with
			// which result columns.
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
				// Column 58 is computed as 56 minus 57, so both source columns must be selected
				// whenever 58 is visible.
				if (!sc.getVisibleColumns().contains(56))
					sc.getVisibleColumns().add(Integer.valueOf(56));
				if (!sc.getVisibleColumns().contains(57))
					sc.getVisibleColumns().add(Integer.valueOf(57));
			}
			// Column 61 is computed as 59 minus 60.
			if (sc.getVisibleColumns().contains(61)) {
				if (!sc.getVisibleColumns().contains(59))
					sc.getVisibleColumns().add(Integer.valueOf(59));
				if (!sc.getVisibleColumns().contains(60))
					sc.getVisibleColumns().add(Integer.valueOf(60));
			}
			// Column 64 is computed from 62 and 63, but the columns forced in here are 62 and 60;
			// 63 is only read if it is already visible.
			if (sc.getVisibleColumns().contains(64)) {
				if (!sc.getVisibleColumns().contains(62))
					sc.getVisibleColumns().add(Integer.valueOf(62));
				if (!sc.getVisibleColumns().contains(60))
					sc.getVisibleColumns().add(Integer.valueOf(60));
			}
			// Columns 69 to 79 are always added to the visible set, whatever the caller asked for.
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

			// Column 81 is not a selected column; it only switches on the post-processing of the
			// result list, so it is removed before the SQL is built.
			if (sc.getVisibleColumns().contains(81)) {
				dnNotAssign = true;  
				sc.getVisibleColumns().remove(Integer.valueOf(81));
			}
			
			int index = 1;
			sqlStatement = " FROM ROUTECONTROL A  " +
			"left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID  " +
			"left outer join EMPLOYEE on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND (A.PLANT_ID = EMPLOYEE.PLANT_ID OR EMPLOYEE.WORKSPOT = 1) " +
			",\tROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID  " +        
			"        left outer join EMPLOYEE MNG on ROUTE.ROUTEMANAGER_ID = MNG.EMPLOYEE_ID " +
			"        left outer join EMPLOYEE REMP on ROUTE.DRIVER_ID = REMP.EMPLOYEE_ID , DELIVERYSCHEME DS " +
			" where A.ROUTE_ID = ROUTE.ROUTE_ID " +
			"\tand DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID and A.plant_id = ROUTE.plant_id ";
			String sqlFiltersBU = null;
			// The business-unit filter keeps route controls that have an invoice for the given
			// unit or no invoice at all; its ? is bound along with the other criteria.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("checkInvoiceBU");
			if (co != null) {
				sqlFiltersBU = "(exists (select INVOICEHEADER_ID from INVOICEHEADER "+
				"\twhere INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id and "+
				"\tINVOICEHEADER.Invoicebusinessunit_Id = ?) or "+
				"\tnot exists (select INVOICEHEADER_ID from INVOICEHEADER "+
				"\twhere INVOICEHEADER.Routecontrol_Id = A.Routecontrol_Id))";
				// Removing the condition keeps getSQLWhere from emitting it a second time.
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

			// Fixed select list: its 21 columns are read first and in this order on every row,
			// ahead of all optional columns.
			sqlStatement1 = " A.ROUTECONTROL_ID, A.ROUTE_ID,ROUTE.ROUTENUMBER, " +
			"ROUTE.DESCRIPTION, ROUTE.SPAREROUTE, ROUTE.PRINTORDERFORM, ROUTE.DELIVERYSCHEME_ID, " +
			"ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID, REMP.MOBILEDEVICE_ID,  \n " +
			"A.ROUTELISTPRINTED,A.SOILTICKETSPRINTED,A.INVOICESGENERATED,A.SOILCOUNTSTATUS,  " +
			"A.SETTLEMENTSTATUS,A.PACKINGSTATUS," +
			"A.PACKINGDAY_ID, A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED  ";
			boolean[] columns = getVisibleColumns(sc, 91);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// Optimizer hint passed to the dynamic SQL builder; it only affects the plan, not the
			// rows returned.
			String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";
			String myStatement = this.persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "ROUTECONTROL_ID", this, null, sqlHint);
			stmtRCCollection = con.prepareStatement(myStatement);
			// Bind variables are only bound when a where clause exists; the index starts at 1.
			if (sqlWhere != null)
				this.doBindVariables(index, stmtRCCollection, sc);
			this.doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ArrayList();
			// For a count select the first column of the single row is the count. If there is no
			// row, control falls through to the row loop, which then finds no rows.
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
				// The depot is created only when column 3 is visible and the id is not NULL; the
				// column 3 branch further down relies on this.
				if (columns[3] && (!rs.wasNull()))
					routecontrol.getDTORoute().setDepot(new Depot(idDepot));
				routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));//Relief Driver
				long idRouteDriver = rs.getLong(i++); //sets the driver of the route
				// When the route has no driver, the mobile device column is skipped so that the
				// index stays aligned.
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
					routecontrol.setDrivingDate(rs.getDate(i++));
				}
				if (extraColumns[1]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				// if any of the informations about the employee is required, take it
				if (extraColumns[2] || extraColumns[3] || extraColumns[4]) {
					empID = rs.getLong(i++);
					if (!rs.wasNull()) {
						// The driver is built with employee id 0L and the name taken from the next
						// column.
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
				// The truck id is followed by one description column, which is skipped when the id
				// is NULL.
				if (extraColumns[5] || extraColumns[6]) {
					long truckID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
					} else i++;
				}
				if (extraColumns[7]) {
					long managerID = rs.getLong(i++);
					if (!(rs.wasNull() || routecontrol.getDTORoute() == null))
					{
						routecontrol.getDTORoute().setRouteManager(new Employee(managerID));

					}
				}
                                // Optional columns are read in ascending column number; the
                                // dynamic SQL is expected to emit them in the same order.
                                if (columns[0]) {
					routecontrol.setDrivingDate(rs.getDate(i++));
				}
				if (columns[1]) {
						// Column 1 is selected but its value is discarded.
						i++;
				}
				// The depot code is only stored when the depot was created above; otherwise the
				// column is still consumed.
				if (columns[3]) {
		
					
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getDepot() != null)
						routecontrol.getDTORoute().getDepot().setCode(rs.getString(i++));
					else i++;
				}
				if (columns[5]) { //Packaging Deadline
					routecontrol.setPackingDeadline(rs.getTime(i++));				
				}
				if (columns[11]) {
					// Column 11 needs the driver built by the extra-column block; without it the
					// value is skipped.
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
					if (routecontrol.getDTOTruck() != null)
						routecontrol.getDTOTruck().setCode(rs.getString(i++));
					else
						i++;
				}
				if (columns[45]) {					
					// getDTORoute() is assumed non-null here, as setDTORoute is always called
					// first for every row.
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
				// Derived value, for example 10 bags generated minus 7 processed gives 3 not
				// processed; this reads no column, so i does not advance.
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
				// For example 12 received minus 12 sorted gives 0 bags to sort.
				routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
				}
				if (columns[62]) {
					routecontrol.setNoOfBagsToBeReturned(rs.getInt(i++));
				}
				if (columns[63]) {
					routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
				}
				if (columns[64]) {
				// For example 5 to be returned minus 2 returned sorted gives 3 still to sort.
				routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
				}
				if (columns[65]) {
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
				
				// Without the CGPWORKSPOTS feature exactly two positions are skipped, whether or
				// not 69 and 70 are visible.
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
					// Column 70 also sets the collect workstation, so when both 69 and 70 are
					// present the value from 70 wins.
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
					// Column 77 writes to the same voucher amount as column 28 and overrides it
					// when both are selected. Column 78 is always added to the visible set but is
					// never read here.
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
				// getPackingDay() is null when PACKINGDAY_ID was NULL; a non-null code or
				// description with a null packing day would throw.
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

				// ArrayList.add always returns true, so this break never triggers.
				if (!al.add(routecontrol)) 
					break;
			}
			// Column 81 was requested, so the result list is post-processed before it is returned.
			if(dnNotAssign)
					al = calculateAssignNotLinkedForRouteControls(al);
			return al;
		} catch (Exception e) {
			// The handler decides whether the exception propagates. If it does not, execution
			// continues past the finally block with al possibly null or only partly filled.
			ExceptionHandlerServer.handle(e);
		}  finally {
			// The result set and statement are always closed; the connection belongs to the
			// Transaction and is left open.
			DbUtils.close(rs, stmtRCCollection);
		}
		// Only reached after a handled exception; the post-processing still runs on whatever al
		// holds, including null.
		if(dnNotAssign)
			al = calculateAssignNotLinkedForRouteControls(al);
		return al;
	}

}
