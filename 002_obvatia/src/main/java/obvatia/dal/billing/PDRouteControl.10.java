package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	/**
	 * Sets the not-assigned indicator on every route control in rclist, in place, with a single
	 * query for the whole plant instead of one per route, and returns the same list. If the query
	 * fails, the handler is called and the list is returned with whatever values were already set.
	 */
	private ArrayList<RouteControl> calculateAssignNotLinkedForRouteControls(ArrayList<RouteControl> rclist)
		throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		HashMap<Long, Integer> dnNotAssignedMap = new HashMap<Long, Integer>();
		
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
			// Query results are limited to the plant of the current business unit; route controls
			// in rclist from other plants find no row and end up as 0.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				// One row per route control thanks to the group by, so each put sets a key only
				// once.
				dnNotAssignedMap.put(rs.getLong(index++), rs.getInt(index++));
			}
			Iterator<RouteControl> it = rclist.iterator();
			while (it.hasNext()) {
				RouteControl rc = it.next();
				// 0: no unassigned notes, 2: unassigned notes not after the driving date, 1: only later ones
				int dnNotAssigned = 0;
				if ( dnNotAssignedMap.containsKey(rc.getID()) ) {
					// A positive max means every matching note is delivered before the driving
					// date; 0 means one falls on the driving date itself. Either way the result is
					// 2, so 1 is left only when all notes are dated after the driving date (max of
					// -1).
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
	 * Single-route counterpart of the bulk method: 0 when no row is found, otherwise 2 or 1 by the
	 * same sign rule. The query runs per call, so use the bulk method for lists.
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
				// A null max is read as 0 by getInt, which gives 2; the group by returns no row
				// rather than a null when nothing matches.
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
		// The IN condition holds one placeholder per element of rclist, but only distinct IDs are
		// bound below. If rclist holds the same ID twice, there are fewer binds than placeholders.
		String sqlStatement = new StringBuilder()
			.append("SELECT rc.routecontrol_id, F_assignedDN(rc.routecontrol_id)\n")
			.append("  FROM ROUTECONTROL rc\n").append("WHERE ")
			.append(ABSUtil.prepareConditionsForSqlInSplitted("rc.routecontrol_id", rclist.size())).toString();
    
		Iterator<RouteControl> it = rclist.iterator(); 
    while (it.hasNext()) {
    	long id = it.next().getID();
    	// -1 marks route controls that the query returns no row for, so the later "> 0" check
    	// reads them as linked instead of failing on a null unboxing.
    	hmap.put(id, -1);
	  }
    try {
    	stmt = con.prepareStatement(sqlStatement);
			
			Iterator<Long> keySetIterator = hmap.keySet().iterator();
			// Bind order follows the HashMap key order, not the list order; this is fine only
			// because every placeholder belongs to the same IN condition.
			while(keySetIterator.hasNext()) {
			  stmt.setLong(idx++,  keySetIterator.next());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				hmap.put(rs.getLong(1), rs.getInt(2));
				// notLinked becomes true when at least one route control has a positive
				// F_assignedDN result.
				if (rs.getInt(2) > 0)  {
					notLinked = true;
				}
			}
			it = rclist.iterator(); 
	        while (it.hasNext()) {
	        	RouteControl rc = it.next();
	        	// Every ID in rclist was put into hmap beforehand, so get never returns null here.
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
	 * Maps a grid column index to the SQL expression used for sorting or filtering on it. Indexes
	 * not handled here, such as 58, 61, 64 and 78, return an empty string. A few indexes share a
	 * column: 30 and 31, 69 and 70, 28 and 77.
	 */
	@Override
	public String getDBColumnNameByIndex(int index) 
	{
		// The language ID is read before the switch even though only cases 46, 86 and 87 use it,
		// so getCurrentLanguage must be available for every index.
		long languageID = getSession().getCurrentLanguage().getID();
		
		switch (index) {
		  case 0: return "A.DRIVINGDATE";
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
			  return PersistenceDelegate.getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID",
				"DELIVERYSCHEME", String.valueOf(languageID));
		  case 47: return "A.DELIVERYNOTESPRINTED";
		  case 48: return "A.OPTIMIZINGSTATUS";
		  case 49: return "ROUTE.SPAREROUTE";
		  // Counts the route's stops in status 0, 3 or 4, skipping those whose route stop has stop
		  // type 1. Stops without a route stop are still counted through the nvl check.
		  case 50:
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
	  // Percentage of the stops counted in case 50 that have a soil count or inscan start; when
	  // that count is zero the result is 0, which avoids a division by zero. With 3 of 4 stops
	  // started, 100 * 3 / 4 gives 75.
	  case 52:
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
	  // 1 when every stop of the route has unloading status 1, 3 when every stop has 3, otherwise
	  // 2. A route without stops matches the first test and yields 1.
	  case 54:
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
		  return " (select count(bt.bagtag_id)\n" +
				"  from bagtag bt, packingnote pn\n" +
				" where bt.packingnote_id = pn.packingnote_id\n" +
				"   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') ";
		// bag tags of the route's packing notes with status code 30
		case 57:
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
		// languageID is a long taken from the session and is concatenated straight into the SQL
		// text.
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
	 * Returns the first route control found for that driving date that has a stop for the customer
	 * whose status is neither 1 nor 2. There is no order by, so with several matches which one
	 * comes back is not defined. Returns null when nothing matches or when the query fails.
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
	 * Returns the end mileage of the most recent earlier route control for the truck, with the
	 * driving date strictly before the given date. Returns 0 when none exists; a null end mileage
	 * also reads as 0.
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

	
	public String getRouteControlPackingNoteMinStatus(long routeControlID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// "-1" when the route control has no packing notes in status 10, 20 or 30
		String statusCode = "-1";
		try {
	    // min compares the codes as strings, which gives the right order for the two-digit codes
	    // 10, 20 and 30.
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
	 * movedIN is not used; moving a stop in, out or cancelling it all trigger the same
	 * recalculation.
	 */
	@Override
	public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(RouteControl routeControl,
			boolean movedIN) throws ServerArchipelException {
		updateRouteControlPackingStatus(routeControl);
	}

}
