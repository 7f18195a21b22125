package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop
    extends PersistenceDelegate<Stop> implements IPDStop {

  /**
   * Loads the stops matching the criteria. When a route control is given, the stops are
   * filtered on whether they are to be delivered on that route control's driving date.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive)
    throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null; ResultSet rs = null; ArrayList al = null;
    Date drivingDate = null; long yearNo = 0, weekNo = 0, dayNo = 0, pnStatusID = -1, woStatusID = -1, inStatusID = -1;

    boolean filterToBeDelivered = (deliveredForRcID > -1) && (isToBeDeliveredStop == true);
    boolean filterNotToBeDelivered = (deliveredForRcID > -1) && (isToBeDeliveredStop == false);
    boolean settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
    boolean hasKNT = AppServer.getInstance().hasModule("KNT");
    boolean hasROUTESORTING = AppServer.getInstance().hasModule("ROUTESORTING");
    int ssRouteCodeCheck = AppServer.getIntSettingValue("ROUTECODECHECK");



    try {

      int deleteNotVisitedStops = AppServer.getInstance().getIntSettingValue(
              getSession().getCurrentBusinessUnit().getPlant(),
              "DELETENOTVISITEDSTOPS");

      if (deliveredForRcID > -1) {
        SelectionCriteria mySc = new SelectionCriteria();
        mySc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(deliveredForRcID), 9);

        String sqlStatement =
          " SELECT DRIVINGDATE " +
          "   FROM ROUTECONTROL RC " +
          "  WHERE RC.ROUTECONTROL_ID = ? ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, deliveredForRcID);
        rs = stmt.executeQuery();

        if (rs.next()) {
          drivingDate = rs.getDate(1);
          dayNo = ABSUtil.getABSDayOfWeek(drivingDate);
          weekNo = ABSUtil.getWeekNumber(drivingDate);
          yearNo = ABSUtil.getYearNumber(drivingDate);
        }
        else {
          // If the route control id is unknown, the method throws SQLException with NO_DATA_FOUND
          // instead of running the main query without a driving date.
          throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        DbUtils.close(rs, stmt);

        // The status ids are resolved only when a route control is given, because only the filter
        // clauses use them. Otherwise they keep the value -1.
        pnStatusID = AppServer.getInstance().getStatusID("PN", "40", super.getSession().getLocale()); 
        woStatusID = AppServer.getInstance().getStatusID("WO", "40", super.getSession().getLocale());
        inStatusID = AppServer.getInstance().getStatusID("IN", "3", super.getSession().getLocale());
      }

      String sqlStatement = null; 
      if ( minimalInfo) 
        sqlStatement = "SELECT  A.STOP_ID, A.STOPNUMBER, B.CUSTOMERNUMBER, B.NAME ";
      else
      {
        sqlStatement =
          "SELECT  A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, " +
          "A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS," +
          "A.SYSTEMUSER_ID, A.TIMESTAMP, " +
          "B.CUSTOMERNUMBER, B.NAME, B.DATEINACTIVE, B.routeassistantonsitesoilscan, B.visitaddress_id, " +
          "C.STREET, C.CITY, C.ZIPCODE, C.COUNTY, C.STREET2, " +
          "A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, " +
          "RS.DATEACTIVE, RS.DATEINACTIVE, RS.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, A.DELIVERYPOINT_ID, " +
          " DP.CODE ,DP.DESCRIPTION, D.ADDRESS_ID,D.STREET, D.CITY, D.ZIPCODE, D.COUNTY, D.STREET2 , A.REASONCODE_ID , RC.CODE ," +
          " B.COMMUNICATIONMETHOD_ID, CM.CODE, A.CONTAINERNO, A.SOILCOUNTSTARTDATE, A.INSCANSTARTDATE, CR.RANKING, A.SERVICES , A.UNLOADINGSTATUS, A.SORTINGSTATUS," +
          " (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID  AND BT.EXTRABAG = 'N' AND BT.PRIMARYID LIKE '%00' )," +
          " (SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') AND BT.EXTRABAG = 'N' )," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID)," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1)," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID)," +
          " (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)," +
          " NVL(RS.STOPTYPE, A.STOPTYPE), A.SCRUTINYSTATUS, A.CONTACTPERSON_ID, "+
          "CP.CONTACTPERSONNUMBER, CP.NAME, (select count(1) from packingnote pn where pn.stop_id = A.stop_id) ";
      }

      // Count the invoice headers of the route control and customer of each stop.
      if (isSettlementActive) {
        sqlStatement = sqlStatement +
          ", (SELECT COUNT(*) " +
          "          FROM INVOICEHEADER IH " +
          "         WHERE IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID " +
          "           AND IH.DELTOCUSTOMER_LINK_ID = A.CUSTOMER_LINK_ID) ";
      }

      if (deliveredForRcID > -1) {
      sqlStatement = sqlStatement +
          ", CASE WHEN EXISTS(" +
          "     SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?" +
          "  ) THEN 'Y' ELSE 'N' END ";
      }

      // KNT
      if (hasKNT) {
        sqlStatement = sqlStatement +
            ", A.EMAILSTATUSCNTUSAGERPT ";
      }

      // ROUTESORTING
      if ( hasROUTESORTING && ssRouteCodeCheck == 2 ) {
        sqlStatement = sqlStatement + ", GETROUTESTOPCODE(A.ROUTESTOP_ID) ";
      }

      
      // Coordinates come first from the delivery point's GPS, then from the delivery address, then
      // from the customer visit address. They are always the last two columns, so they are read
      // last.
      sqlStatement = sqlStatement +
        "       , COALESCE(dp.gpslatitude, d.latitude, c.latitude)  " +
        "       , COALESCE(dp.gpslongitude, d.longitude, c.longitude)  ";
      
      sqlStatement = sqlStatement +
        "FROM STOP A " +
        "  left outer join  " +
        "    ( ROUTESTOP RS join route r on rs.route_id = r.route_id ) " +
        "        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID " +
        " left outer join (DELIVERYPOINT DP left outer join ADDRESS D on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID)" +
        " on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
        " left outer join CONTACTPERSON CP on A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID " +
        "  left outer join reasoncode RC on rc.reasoncode_id = a.reasoncode_id  " +        
        " , CUSTOMER B LEFT OUTER JOIN CUSTOMERRANKING CR ON B.CUSTOMERRANKING_ID=CR.CUSTOMERRANKING_ID, COMMUNICATIONMETHOD CM , ADDRESS C " +
       "WHERE A.CUSTOMER_LINK_ID = B.CUSTOMER_ID AND B.visitaddress_id  = C.ADDRESS_ID " +
        " AND B.COMMUNICATIONMETHOD_ID = CM.COMMUNICATIONMETHOD_ID ";

      // This is the condition for a stop that does not need to be visited on the driving date.
      // Either the customer has a non-business day with CLOSESTATUS other than 3 (bound below), or
      // the stop comes from a route stop and has none of the following: open packing notes, open
      // work orders, open invoices, straight even returns, active standard deliveries, or
      // circulating inventory or soil-count lists. The outer parentheses here stay open until the
      // last fragment closes them, so every fragment appended below must keep the brackets
      // balanced.
      String sqlStatementNotToBeVisitedStops =
        "(      EXISTS(SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?) "+
        ") "+
        "OR( "+
        "    ( "+
        "      A.ROUTESTOP_ID IS NOT NULL "+
        "    ) "+
        "     AND( "+
        "      NOT EXISTS( SELECT 1 "+
        "                    FROM PACKINGNOTE PN "+
        "                    WHERE PN.STOP_ID = A.STOP_ID "+
        "                      AND PN.STATUS_ID <> ?) " +
        "    AND( "+
        "      NOT EXISTS( SELECT 1 "+
        "                    FROM WORKORDER WO "+
        "                   WHERE WO.STOP_ID = A.STOP_ID "+
        "                     AND WO.STATUS_ID <> ?) " +
        "          ) "+
        "    ) ";

      if (settlementActive) {
        sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND( "+
        "      NOT EXISTS( SELECT 1 "+
        "                    FROM INVOICEHEADER IH "+
        "                   WHERE IH.STOP_ID = A.STOP_ID "+
        "                     AND IH.STATUS_ID <> ?) "+
        "    ) ";
      }

      // Filter out the stops that have straight even return
      sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND( " +
        "         NOT EXISTS( SELECT 1 FROM STRAIGHTEVENRETURN SER WHERE SER.STOP_ID = A.STOP_ID) " +
        "    )  ";

      // When the setting is 3, the rule counts active standard delivery lines on the route stop's
      // delivery point and checks season weeks. Otherwise it uses the stop's delivery point and
      // excludes lines that are suspended by a temporary delivery stop covering the driving date's
      // week, year-week or date range.
      if (deleteNotVisitedStops != 3) {
        sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND("+
        "      NOT EXISTS( " +
        "       SELECT 1 " +
        "         FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DPO"+
        "        WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID"+
        "          AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"+
        "          AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID"+
        "          AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID"+
        "          AND(nvl(A.DELIVERYPOINT_ID, 0) = 0 OR A.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)"+
        "          AND(SDL.DATEACTIVE <= ?)"+
        "          AND(SDL.DATEINACTIVE > ?)"+
        "          AND NOT EXISTS("+
        "                  SELECT 1"+
        "                  FROM TEMPORARYDELIVERYSTOP TDS"+
        "                  WHERE TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID"+
        "                  AND("+
        "                     ("+
        "                       (" +
        "                         TDS.TemporaryStopStartWeek <= TDS.TemporaryStopEndWeek AND ? >= TDS.TemporaryStopStartWeek" +
        "                         AND ? <= TDS.TemporaryStopEndWeek" +
        "                       ) OR (" +
        "                         TDS.TemporaryStopStartWeek > TDS.TemporaryStopEndWeek" +
        "                         AND(? >= TDS.TemporaryStopStartWeek OR ? <= TDS.TemporaryStopEndWeek)" +
        "                       )" +
        "                     )"+
        "                     OR"+
        "                     ("+
        "                       (" +
        "                          (? = TDS.TemporaryStopStartYear AND ? >= TDS.TempStopStartWeekForYear)" +
        "                         OR ? > TDS.TemporaryStopStartYear" +
        "                       )"+
        "                       AND "+
        "                        ("+
        "                         (? = TDS.TemporaryStopEndYear AND ? <= TDS.TempStopEndWeekForYear)"+
        "                         OR ? < TDS.TemporaryStopEndYear"+
        "                       )"+
        "                     )"+
        "                     OR"+
        "                     ("+
        "                        (TDS.STARTDATE <= ? AND TDS.ENDDATE >= ?)"+
        "                     )"+
        "                  )"+
        "                )"+
        "            )"+
        "    ) ";
      }
      else {
        sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "   AND   ((SELECT count(1)\n" +
        "             FROM STANDARDDELIVERYLINE       SDL,\n" +
        "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
        "                  DISTRIBUTIONPOINT          DIP,\n" +
        "                  DELIVERYPOINT              DPO\n" +
        "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
        "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
        "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
        "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
        "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
        "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n " +
        "\t\t\t\t\t\t\t\t\tRS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
        "              AND (SDL.DATEACTIVE <= ? )\n" +
        "              AND (SDL.DATEINACTIVE > ?)) = 0) AND \n" +
        "        ((SELECT count(1)\n" +
        "             FROM STANDARDDELIVERYLINE       SDL,\n" +
        "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n" +
        "                  DISTRIBUTIONPOINT          DIP,\n" +
        "                  DELIVERYPOINT              DPO\n" +
        "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
        "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
        "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
        "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n" +
        "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n" +
        "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n" +
        "                  RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n" +
        "              AND (SDL.DATEACTIVE <= ? ) AND (SDL.DATEINACTIVE > ?) AND\n" +
        "                  ((SDL.Season_ID is Null) OR ((EXISTS (SELECT 1 from SEASONWEEK SK\n" +
        "                              WHERE SK.SEASON_ID = SDL.SEASON_ID\n" +
        "                                AND SK.WEEKNUMBER = ? )) AND\n" +
        "                  ((Select sum(SDA.Amount)\n" +
        "                       from StandardDeliveryAmount SDA\n" +
        "                      Where SDA.StandardDeliveryLine_ID =\n" +
        "                            SDL.StandardDeliveryLine_ID) > 0))))  = 0) ";
      }

      sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops +
        "    AND( "+
        "       NOT EXISTS( " +
        "             SELECT 1 " +
        "               FROM CUSTOMERDELIVERYDAY CDD " +
        "              WHERE CDD.CUSTOMER_ID = A.CUSTOMER_LINK_ID " +
        "                AND CDD.TYPEOFMERCHADISE = 2 " +
        "                AND CDD.DAY_ID = ? " +
        "           )" +
        "       OR NOT EXISTS( " +
        "             SELECT 1 " +
        "               FROM WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE " +
        "                    left join LOCKER L on WE.LOCKER_ID = L.LOCKER_ID " +
        "                    left join GARMENTDISPENSER GD on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID" +
        "              WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
        "                AND WE.WEARER_ID = W.WEARER_ID " +
        "                AND W.CUSTOMER_ID = A.CUSTOMER_LINK_ID" +
        "                AND (" +
        "                    nvl(A.DELIVERYPOINT_ID, 0) = 0" +
        "                    OR" +
        "                    A.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID" +
        "                    OR" +
        "                    A.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID" +
        "                    OR" +
        "                    A.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID" +
        "                    )" +
        "               AND WI.CIRCINVENTORY > 0" +
        "                AND WI.DATEACTIVE <= ?" +
        "                AND WI.DATEINACTIVE > ?" +
        "       )" +
        "     )" +
        "     AND( "+
        "       NOT EXISTS( SELECT 1 " +
        "                     FROM PRODUCTLISTPERCUSTOMER PLPC " +
        "                    WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_LINK_ID " +
        "                     AND PLPC.DATEACTIVE <= ? " +
        "                     AND PLPC.DATEINACTIVE > ? " +
        "                     AND PLPC.SOILCOUNTMETHOD <> 0" +
        "                ) " +
        "     ) ) ";

      // The to-be-delivered filter keeps only stops that do not match the not-to-be-visited
      // condition. The opposite filter keeps matching stops, but only those whose status is 4.
      if (filterToBeDelivered) {
        sqlStatement = sqlStatement.concat (
          " AND NOT( " +
          sqlStatementNotToBeVisitedStops + " ) ");
      }

      if (filterNotToBeDelivered) {
        sqlStatement = sqlStatement.concat (" AND ( " +
          sqlStatementNotToBeVisitedStops + " ) "+
          " AND  A.status = " + 4 + " ");
      }

      // The criteria clause is appended last, so its bind variables start at whatever index
      // follows the route-control parameters.
      String sqlWhere = getSQLWhere( sc );
      if (sqlWhere != null)
        sqlStatement = sqlStatement.concat (" AND " + sqlWhere );

      stmt = con.prepareStatement(sqlStatement);

      // The bind order must match the order of the ? placeholders as they appear in the final SQL:
      // first the two in the non-business-day CASE column, then the filter block, then the
      // criteria from getSQLWhere. Adding or moving a placeholder in any fragment means changing
      // this sequence too.
      int idx = 1;
      if (deliveredForRcID > -1) {
        // These two pairs feed the NONBUSINESSDAY checks. The first pair is for the CASE column in
        // the select list. The second pair is for the EXISTS at the start of the filter. The
        // filter block is appended only when a route control is given, so the second pair is bound
        // even when neither filter flag is set. If deliveredForRcID > -1 and isToBeDeliveredStop
        // is neither true nor false, that cannot happen with a boolean, so one of the two filters
        // always applies.
        stmt.setDate(idx++, drivingDate);
        stmt.setLong(idx++, 3L);
        stmt.setDate(idx++, drivingDate);
        stmt.setLong(idx++, 3L);

        stmt.setLong(idx++, pnStatusID);
        stmt.setLong(idx++, woStatusID);
        // This uses the setting read at the start (settlementActive), not the isSettlementActive
        // parameter, because the invoice-header clause in the filter is also guarded by that
        // setting. The parameter only controls the invoice count column in the select list.
        if (settlementActive) {
          stmt.setLong(idx++, inStatusID);
        }

        // There are 16 placeholders when deleteNotVisitedStops != 3: two dates for
        // DATEACTIVE/DATEINACTIVE, four week numbers for the week range that may wrap, then year,
        // week, year, year, week, year for the year-qualified range, then two dates for
        // STARTDATE/ENDDATE.
        if (deleteNotVisitedStops != 3) {
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, yearNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, yearNo);
          stmt.setLong(idx++, yearNo);
          stmt.setLong(idx++, weekNo);
          stmt.setLong(idx++, yearNo);
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
        }
        else
        {
          // There are 5 placeholders when the setting is 3: two date pairs for the two count
          // subqueries, then the week number for SEASONWEEK in the second subquery.
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setDate(idx++, drivingDate);
          stmt.setLong(idx++, weekNo);
        }

        // These cover the trailing common block: the CUSTOMERDELIVERYDAY day, the WEARERINVENTORY
        // date pair, then the PRODUCTLISTPERCUSTOMER date pair.
        stmt.setLong(idx++, dayNo);
        stmt.setDate(idx++, drivingDate);
        stmt.setDate(idx++, drivingDate);
        stmt.setDate(idx++, drivingDate);
        stmt.setDate(idx++, drivingDate);
      }
      if (sqlWhere != null)
        doBindVariables(idx,stmt,sc);

      rs = stmt.executeQuery();

      // getFetchSize is used only as an initial capacity hint. A fetch size of 0 still gives a
      // valid empty list.
      al = new ArrayList<Stop>( rs.getFetchSize() );

      while(rs.next()) {
        long id = rs.getLong(1);
        // Column 1 has already been read as the stop id, so reading starts at column 2.
        int index = 1;
        index++;
        if (minimalInfo) {
          StopVO stopVO = new StopVO(id);
          stopVO.setStopNo(rs.getInt(index++));
          stopVO.setCustomerNo(rs.getLong(index++));
          stopVO.setCustomerName(rs.getString(index++));
          if (deliveredForRcID > -1) {
            // When a route control is given, the Y/N column comes right after the four minimal
            // columns in this mode, because the settlement count is only selected when
            // isSettlementActive is true. If isSettlementActive is true in minimal mode, the count
            // column comes first and this read would land on it.
            stopVO.setOnNonBusinessDay (rs.getString (index++).equalsIgnoreCase("Y"));
          }
         al.add(stopVO);
        }
        else {
          Stop stop = new Stop(id);
          long id1 = rs.getLong(index++);
          if(rs.wasNull()) {
            stop.setRouteControl(null);
          }
          else {
            stop.setRouteControl(new RouteControl(id1));
          }
          long id2 = rs.getLong(index++);
          if(rs.wasNull()) {
          stop.setRouteStop(null);
          }
          else {
          stop.setRouteStop(new RouteStop(id2));
          }
          long id3 = rs.getLong(index++);
          if(rs.wasNull()) {
          stop.setCustomer( null );
          }
          else {
          stop.setCustomer(new Customer(id3));
          }
          stop.setStopNumber(rs.getInt(index++));
          stop.setArrivalTime(rs.getTime(index++));
          stop.setDepartureTime(rs.getTime(index++));
          stop.setTravelMinutes(rs.getInt(index++));
          stop.setVisitMinutes(rs.getInt(index++));
          stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
          stop.setSystemUserID(rs.getLong(index++));
          stop.setTimestamp(rs.getTimestamp(index++));
          // The customer is taken from CUSTOMER_LINK_ID. The inner join on CUSTOMER means the
          // column is non-null in every returned row, so getCustomer() is set here.
          stop.getCustomer().setNumber(rs.getLong(index++));
          stop.getCustomer().setName( rs.getString(index++) );
          stop.getCustomer().setDateInactive( rs.getDate( index++ ) );
          // getString returns null for a null column, so this call assumes the flag is never null
          // for a customer.
          stop.getCustomer().setRouteAssistantOnSiteSoilScan( rs.getString(index++).equalsIgnoreCase("Y") );
          stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));          
          stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setCounty(rs.getString(index++));
          stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));

          long id4 = rs.getLong(index++);
          if (rs.wasNull()) {
            stop.setMoveToStop(null);
          }
          else {
            stop.setMoveToStop(new Stop(id4));
            // This loads extra data for the stop being moved to. It issues further queries while
            // the outer result set is still open on the same connection.
            loadInfo(stop.getMoveToStop());
            getRouteControlInfo(stop.getMoveToStop().getRouteControl());
          }

          // The move-out stop is looked up with a separate query for each row, so a large result
          // means one extra round trip per stop.
          stop.setMoveOutStop(getMoveOutStop( stop.getID() ));
          if (stop.getMoveOutStop() != null)
            getRouteControlInfo(stop.getMoveOutStop().getRouteControl());

          stop.setStatus(rs.getInt(index++));
          stop.setDeliveryFee(rs.getInt(index++));

          if (stop.getRouteStop() != null) {
            stop.getRouteStop().setActiveDate(rs.getDate( index++ ));
            stop.getRouteStop().setInactiveDate(rs.getDate( index++ ));
            stop.getRouteStop().setRoute(new Route( rs.getLong( index++ ) ));
            stop.getRouteStop().getRoute().setRouteNumber( rs.getInt( index++ ) );
            stop.getRouteStop().getRoute().setDescription( rs.getString( index++ ) );
          }
          else {
            // The five route-stop columns are still in the row, so the index must advance past
            // them. Otherwise every later column would be read from the wrong position.
            index++; index++; index++; index++; index++; // balance to avoid errors
          }

          long id5 = rs.getLong(index++);
            
          if (rs.wasNull()) {
            stop.setDeliveryPoint(null);
            // This skips the eight columns that follow: delivery-point code and description, the
            // address id and five address fields.
            index++;index++;index++;index++;index++;index++;index++;index++;
          }
          else {
            stop.setDeliveryPoint(new DeliveryPoint(id5));
            stop.getDeliveryPoint().setCode(rs.getString(index++));
            stop.getDeliveryPoint().setDescription(rs.getString(index++));
            stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
            stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(index++));
            stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(index++));
          }

          long idReason = rs.getLong( index++ );
          
          if (rs.wasNull()){
              stop.setReasonCode(null);
              // This skips the reason-code CODE column.
              index++;
          }
          else {
        	  stop.setReasonCode(new ReasonCode( idReason ) ); 
        	  stop.getReasonCode().setCode(rs.getString(index++));
          }
          
          stop.getCustomer().setCommunicationMethod(new CommunicationMethod(rs.getLong( index++ )));
          stop.getCustomer().getCommunicationMethod().setCode(rs.getString(index++));
          stop.setContainerNumber( rs.getString( index++ ));
          
          stop.setSoilCountStartDate(rs.getTimestamp( index++ ));
          stop.setInscanStartDate(rs.getTimestamp( index++ ));
          
          String ranking = rs.getString( index++ );
          if(!rs.wasNull()) {
            // Only the ranking text is selected, so the ranking object gets the placeholder id -1.
            stop.getCustomer().setCustomerRanking( new CustomerRanking (-1L) );
            stop.getCustomer().getCustomerRanking().setRanking( ranking );
          }          
          stop.setServices( rs.getInt(index++) );
          stop.setUnloadingStatus(rs.getInt(index++));
          stop.setSortingStatusBag(rs.getInt(index++));
          stop.setNoOfBagsGenerated(rs.getInt(index++));
          stop.setNoOfBagsProcessed(rs.getInt(index++));
          // The number not processed is derived as generated minus processed. For example, 10
          // generated with 7 at status 1 gives 3.
          stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
          stop.setNoOfBagsReceived(rs.getInt(index++));
          stop.setNoOfBagsSorted(rs.getInt(index++));
          stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
          stop.setNoOfBagsToBeReturned(rs.getInt(index++));
          stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
          stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
          stop.setStopType(rs.getInt(index++));
          stop.setScrutinyStatus(rs.getInt(index++));

          long idCP = rs.getLong(index++);
          if (rs.wasNull()) {
            stop.setContactPerson(null);
            // These skip the contact person's number and name columns.
            index++;
            index++;
          }
          else {
            stop.setContactPerson (new ContactPerson(idCP));
            stop.getContactPerson().setContactPersonNumber (rs.getInt(index++));
            stop.getContactPerson().setName (rs.getString(index++));
          }

          stop.setPackingNoteGenerated (rs.getInt(index++) > 0);

          // The invoice count column exists only when isSettlementActive is true. This must follow
          // the same condition that appended it to the select list.
          if (isSettlementActive) {
            stop.setNoOfInvoices(rs.getInt(index++));
            // The full invoice header is loaded only when there is exactly one invoice for this
            // route control and customer.
            if (stop.getNoOfInvoices() == 1 && stop != null && stop.getRouteControl() != null && stop.getCustomer() != null) {
              InvoiceHeader ih = getInvoiceHeaderForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
              if (ih != null) {
                stop.setInvoiceHeaders(new ArrayList<InvoiceHeader>());
                stop.getInvoiceHeaders().add(ih);
              }
            }
          }

          // The Y/N non-business-day column exists only when a route control is given. It must be
          // read in the same order the columns were appended: settlement count, then this flag,
          // then KNT, then route sorting code, then coordinates.
          if (deliveredForRcID > -1) {
            stop.setOnNonBusinessDay(rs.getString(index++).equalsIgnoreCase("Y"));
          }

          // KNT 
          if (hasKNT) {
            stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
          }

          // ROUTESORTING
          if ( hasROUTESORTING && ssRouteCodeCheck == 2 ) {
              stop.setRouteStopCode( rs.getString(index++) );
          }
          
            // latitude is selected before longitude
            stop.setGpsLatitude( rs.getString(index++));
            stop.setGpsLongitude( rs.getString(index++));

          al.add(stop);
            
        }
          

      }

    }

    catch (SQLException e) {
       // After a handled SQL error the method returns whatever has been collected so far, or null
       // if the failure came before the list was created.
       ExceptionHandlerServer.handle(e);

    }
    finally {
      DbUtils.close(rs, stmt);
    }
      return al;

  }

}
