package obvatia.dal.billing;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

  @Override
  public ArrayList getStopDeliveryNotesForExportPDS(RouteControl routeControl) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList allStops = null;

    // Status ids are looked up by type and code in the session locale and bound as the two
    // excluded packing note statuses below.
    long pnCancelledID = AppServer.getInstance().getStatusID("PN","40", getSession().getLocale());
    long pnCompletedID = AppServer.getInstance().getStatusID("PN","30", getSession().getLocale());

    //Retrieve the route object:
    Route route = new Route(routeControl.getRoute().getID());
    // The route is loaded only to obtain its plant for the signature lookup.
    genericLoad(route);

    try
    {
      // Rows with stop status 1 or 2 and packing notes in the cancelled ("40") or completed ("30")
      // PN status are left out; one row is returned per packing note, ordered by packing note id.
      String sqlStatement =
        "select pn.packingnote_id," +
        " \t\t\t\tpn.notenumber," +
        "         s.routecontrol_id," +
        "        s.stopnumber," +
        "        c.customernumber," +
        "        dp.code," +
        "        c.name," +
        "        c.extraname1," +
        "        (select dip2.description" +
        "            from distributionpoint dip2" +
        "          where dip2.distributionpoint_id = pn.distributionpoint_id)," +
        "  \t\t\t\tcoalesce(a.street, va.street)," +   //in case address is not filed fall back to customer visit address. (e.g. special customers)
        "        coalesce(a.zipcode, va.zipcode)," + //in case address is not filed fall back to customer visit address. (e.g. special customers)
        "        coalesce(a.city, va.city)," +       //in case address is not filed fall back to customer visit address. (e.g. special customers)
        "        c.phoneno," +
        "        (          select ds.personidentification" +
        "           from deliverysignature ds" +
        "           where ds.stop_id = coalesce(( select max(s2.stop_id)" +
        "                                           from stop s2, deliverysignature ds2" +
        "                                          where ds2.stop_id = s2.stop_id" +
        "                                            and s2.routestop_id = s.routestop_id)," +
        "                                       ( select max(s2.stop_id)" +
        "                                           from stop s2, deliverysignature ds2," +
        "                                                 routestop rs2, route r2" +
        "                                          where ds2.stop_id = s2.stop_id \n" +
        "                                           and s2.routestop_id = rs2.routestop_id" +
        "                                            and rs2.route_id = r2.route_id" +
        "                                            and s2.deliverypoint_id = dp.deliverypoint_id" +
        "                                            and r2.drivingday_id = ?" +
        "                                            and r2.plant_id = ?)," +
        " \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t-1)" +
        "        )," +
        "        (" +
        "        select d.customernumber" +
        "           from customer d" +
        "          where d.customer_id = c.debtor_id" +
        "        )," +
        "        dpoh.starttime," +
        "        dp.breakstarttime," +
        "        dp.breakendtime," +
        "        dpoh.endtime," +
        "        s.routelistinstructions," +
        "         (select dip2.driverinstruction" +
        "            from distributionpoint dip2" +
        "           where dip2.distributionpoint_id = pn.distributionpoint_id)," +
        "        (select bu.code" +
        "           from businessunit bu" +
        "          where bu.businessunit_id = pn.processbusinessunit_id" +
        "        )," +
        "        case when exists(" +
        "             select 1" +
        "               from productlistpercustomer plpc, product p" +
        "              where plpc.customer_id = c.customer_id" +
        "                and plpc.product_id = p.product_id" +
        "                and p.mountingproduct = 'Y'" +
        "        ) then 'Y' else 'N' end," +
        "        rs.stoptype," +
        "        c.signaturerequired" +
        "   from stop                          s" +
        "        left outer join routestop rs on rs.routestop_id = s.routestop_id," +
        "        packingnote                   pn," +
        "        customer                      c," +
        "        deliverypoint                 dp" +
        "        left outer join deliverypointopeninghour dpoh on dpoh.deliverypoint_id = dp.deliverypoint_id" +
        "                                                     and dpoh.day_id = ?" +
        "        left outer join address a on a.address_id = dp.deliveryaddress_id," +
        " \t\t\t\taddress                       va" +
        "  where s.routecontrol_id = ?" +
        "    and s.status <> 1" +
        "    and s.status <> 2" +
        "    and pn.stop_id = s.stop_id" +
        "    and s.customer_link_id = c.customer_id" +
        "    and dp.deliverypoint_id =" +
        "        coalesce(s.deliverypoint_id," +
        "                 (select min(dp2.deliverypoint_id)" +
        "                    from deliverypoint dp2" +
        "                   where dp2.active = 'Y'" +
        "                     and dp2.customer_id = s.customer_link_id" +
        "                     and dp2.code =" +
        "                           (select min(dp3.code)" +
        "                              from deliverypoint dp3" +
        "                             where dp3.active = 'Y'" +
        "                               and dp3.customer_id = s.customer_link_id)" +
        "                     ))" +
        "    and va.address_id = c.visitaddress_id" +
        "    and pn.status_id <> ?" +
        "    and pn.status_id <> ?" +
        "  order by pn.packingnote_id ";

      stmt = con.prepareStatement(sqlStatement);
      int param = 1;
      // Parameters bind in textual order of the "?" marks: driving day and plant for the signature
      // subquery, driving day again for the opening hour join, then the route control, then the
      // two excluded packing note statuses.
      stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
      stmt.setLong(param++, route.getPlant().getID());
      stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
      stmt.setLong(param++, routeControl.getID());

      stmt.setLong(param++, pnCancelledID);
      stmt.setLong(param++, pnCompletedID);
      rs = stmt.executeQuery();

      allStops = new ArrayList();

      while(rs.next())
      {
        Stop stop = new Stop();
        RouteStop routeStop = new RouteStop();
        DeliveryPoint dp = new DeliveryPoint();
        stop.setRouteStop(routeStop);
        stop.setCustomer(new Customer());
        stop.getCustomer().setVisitAddress(new Address());
        routeStop.setDeliveryPoint(dp);

        int idx=1;
        // The query's first column is pn.packingnote_id and the second s.routecontrol_id is
        // preceded by pn.notenumber, so each setter here takes the column at its select position:
        // packing note id goes into the route stop ID, note number into the stop ID, route control
        // id into the system user ID, and so on; keep this list and the select list in the same
        // order.
        stop.getRouteStop().setID(rs.getLong(idx++));
        stop.setID(rs.getLong(idx++));
        stop.setSystemUserID(rs.getLong(idx++));
        stop.setStopNumber(rs.getInt(idx++));
        stop.getCustomer().setNumber(rs.getLong(idx++));
        dp.setCode(rs.getString(idx++));
        stop.getCustomer().setName(rs.getString(idx++));
        stop.getCustomer().setExtraname1(rs.getString(idx++));
        stop.getCustomer().setExtraname2(rs.getString(idx++));
        stop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
        stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
        stop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
        stop.getCustomer().setPhoneNo(rs.getString(idx++));
        stop.getCustomer().setEMail(rs.getString(idx++));

        stop.getCustomer().setBillToCustomer(rs.getString(idx++));
        stop.setArrivalTime(rs.getTime(idx++));
        dp.setBreakStartTime(rs.getTime(idx++));
        dp.setBreakEndTime(rs.getTime(idx++));
        stop.setDepartureTime(rs.getTime(idx++));
        String text = rs.getString(idx++);
        // Line breaks are flattened to spaces so each text stays on one line in the export; null
        // becomes an empty string.
        stop.setRouteListInstructions(text != null ? text.replaceAll ("\n", " ") : "");

        text = rs.getString(idx++);
        stop.getCustomer().setSoldToCustomer(text != null ? text.replaceAll ("\n", " ") : "");
        stop.setContainerNumber(rs.getString(idx++));
        // The CASE in the query always yields 'Y' or 'N', so this column is never null here.
        stop.setHasContact(rs.getString(idx++).equalsIgnoreCase("Y"));

        stop.getRouteStop().setStopType(rs.getInt(idx++));
        // signaturerequired is read without a null check; a null value throws and the whole list
        // is lost through the catch below.
        stop.getCustomer().setSignatureRequired(rs.getString(idx++).equalsIgnoreCase("Y"));

        allStops.add(stop);
      }

    }
    catch(Exception e)
    {
      // On any failure the exception is handed to the handler and, if it returns, the method
      // returns null or the rows read so far.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return allStops;
  }

  @Override
  public void updateStopForMovedRouteStop(long fromRouteStopID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      String sqlStatement =
        " update stop" +
        "    set routestop_id = null, systemuser_id = ?, timestamp = ?" +   //change systemuser and timestamp of stop, so stop-records are set to be re-synced.
        "  where routestop_id = ? ";


      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(idx++, fromRouteStopID);

      stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateEmailStatusForStops(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      // Stops linked to a delivery point take that point's flag, stops without one take the
      // customer's flag: 'N' gives 0, 'Y' gives 1. A stop matching no case, for example a flag
      // that is neither 'Y' nor 'N', is set to null by the CASE.
      String sqlStatement =
        "UPDATE stop s" +
				"\n" +
        "   SET s.emailstatuscntusagerpt = CASE\n" +
        //1° case: in case dp.cntusagereporttoemail = N, ==>0: reset email status
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = N*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND dp.cntusagereporttoemail = 'N') THEN\n" +
        "                                     ?\n" +
        //2° case: in case dp.cntusagereporttoemail = Y ==>1: status = needs to create PDF
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = Y*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND dp.cntusagereporttoemail = 'Y') THEN\n" +
        "                                     ?\n" +
        //3° case: in case cust.cntusagereporttoemail = N ==> 0: reset email status
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = N*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                            LEFT OUTER JOIN customer c\n" +
        "                                              ON c.customer_id =\n" +
        "                                                 st.customer_link_id\n" +
        "                                           WHERE st.deliverypoint_id IS NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND c.cntusagereporttoemail = 'N') THEN\n" +
        "                                     ?\n" +
        //4° case: in case cust.cntusagereporttoemail = Y ==>1: status = needs to create PDF
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = Y*/\n" +
        "                                              ON dp.deliverypoint_id =\n" +
        "                                                 st.deliverypoint_id\n" +
        "                                            LEFT OUTER JOIN customer c\n" +
        "                                              ON c.customer_id =\n" +
        "                                                 st.customer_link_id\n" +
        "                                           WHERE st.deliverypoint_id IS NULL\n" +
        "                                             AND s.stop_id = st.stop_id\n" +
        "                                             AND c.cntusagereporttoemail = 'Y') THEN\n" +
        "                                     ?\n" +
        "                                  END" +
				"\n" +
        " WHERE s.routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
			// The four values bind to the four WHEN branches in order: 0, 1, 0, 1.
			stmt.setLong(idx++, 0L);              //= 0
			stmt.setLong(idx++, 1L);              //= 1
			stmt.setLong(idx++, 0L);              //= 0
			stmt.setLong(idx++, 1L);              //= 1
			stmt.setLong(idx++, routeControlID);

      stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public void updateAllStopsWithReasonCode(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      // Every stop of the route control is overwritten: 1 when it has a reason code, otherwise 0,
      // so the earlier email status of those stops is replaced.
      String sqlStatement =
        "UPDATE stop s" +
				"\n" +
        "   SET s.emailstatuscntusagerpt = CASE\n" +
        //1° case: stop with a reason code ==>1
        "                                    WHEN EXISTS\n" +
        "                                     (SELECT st.stop_id\n" +
        "                                            FROM stop st\n" +
        "                                           WHERE s.stop_id = st.stop_id\n" +
        "                                             AND st.reasoncode_id IS NOT NULL) THEN\n" +
        "                                     ?\n" +
        //2° case: indien geen stop met een exceptie gevonden, stop reset naar 0:
				"                                    ELSE\n" +
				"                                     ?\n" +
				"                                  END\n" +
				"\n" +
				" WHERE s.routecontrol_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
			stmt.setLong(idx++, 1L);    //= 1
			stmt.setLong(idx++, 0L);    //= 0
			stmt.setLong(idx++, routeControlID);

      stmt.executeUpdate();
		}
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }


  @Override
  public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
		ResultSet rs = null;

    try
    {
      // Status 1 is the value the updates above use to mark a stop as needing a PDF.
      String sqlStatement =
        "SELECT count(*)" +
        "\n" +
        "  FROM stop s" +
        "\n" +
        " WHERE s.routecontrol_id = ?" +
        "\n" +
				"   AND s.emailstatuscntusagerpt = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
			stmt.setLong(2, 1L);

			rs = stmt.executeQuery();

			if (rs.next())
				return rs.getInt(1) > 0;
			else
				return false;
    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      // A failed count is reported as false, the same as no such stops.
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number) throws ServerArchipelException
  {
    // Defaults: route controls that already have a stop for the route stop are not skipped, and
    // the new customer message is logged.
    createStopForCustomer(pl, customerID, serviceStartDate, number, false, true);
  }

	/**
	 * Creates new stops for an existing or new Customer on the route controls of its route stops,
	 * from the service start date on, when the customer is visited on the driving date.
	 *
   * @param pl Current Callback object
   * @param customerID Customer for which stop(s) must be created.
   * @param serviceStartDate first driving date to create stops for.
   * @param number number shown in the log messages.
	 * @param forExistingCustomer skip route controls that already have a stop for the route stop.
   * @param forNewCustomer selects the starting log message.
   * @throws ServerArchipelException
   */
  @Override
  public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number, boolean forExistingCustomer, final boolean forNewCustomer)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ScheduledProcessLogFile logProcessing = null; //name + dir + file
    long absLogProcessJobID = -1;
    ProxyCallbackProgressListener proxyPL = (pl != null) ? new ProxyCallbackProgressListener(pl) : null;
    ABSResourceBundle resCustomer = ABSResourceBundle.getBundle("Customer_Res");
    ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");
    DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

    //collect the route stops of the customer on the route controls from the service start date on.
    String sqlStatement =
      "select rc.packingstatus, rc.invoicesgenerated," +
      "       rc.routecontrol_id," +
      "       rs.routestop_id," +
      "       rs.deliverypoint_id, " +
      "        rs.stopnumber," +
      "       case" +
      "         when rc.drivingdate >= rs.instructionsstartdate and" +
      "              rc.drivingdate <= rs.instructionsenddate then" +  //only add the instructions when the rc falls within their period
      "          rs.routelistinstructions" +
      "         else" +
      "          null" +
      "       end case," +
      "       rs.chargedeliveryfee," +
      "       rs.containerno," +
      "       r.routenumber," +
      "       rc.drivingdate" +
      "  from routestop rs, routecontrol rc, route r" +
      " where rc.route_id = rs.route_id" +
      "   and r.route_id = rc.route_id" +
      "   and (rs.dateactive <= rc.drivingdate and rc.drivingdate < rs.dateinactive)" +
      "   and rs.customer_id = ?" +
      "   and rc.drivingdate >= ?";

		if (forExistingCustomer)
		{
			// Without this filter a second call would create duplicate stops on route controls
			// that already have one for the route stop.
			sqlStatement += " and not exists (select s2.stop_id from stop s2 where s2.routestop_id = rs.routestop_id and s2.routecontrol_id = rc.routecontrol_id)";
		}

    try
    {
			//scrollable, so the rows can be counted for the progress bar
      stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      stmt.setLong(1, customerID);
      stmt.setDate(2, serviceStartDate);
      rs = stmt.executeQuery();
      int idx = 0;

      String msg = null;
      Stop stop = null;

      if (proxyPL != null)
      {
        // Counting needs the scrollable result set; the cursor is reset before the loop so no row
        // is skipped.
        rs.last();
        int unitsBar = rs.getRow();
        if (unitsBar > 0)
          proxyPL.setNoOfUnitsBar(rs.getRow());
        rs.beforeFirst();

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

        // A job record is created only for destinations other than 1 and not negative; otherwise
        // the id stays -1 and no end timestamp is written.
        if (settingLogDestination > -1 && settingLogDestination != 1)
        {
          //init logging:
          LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
          ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("Customer");

          AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
          if (absLogProcessJob != null)
          {
            absLogProcessJobID = absLogProcessJob.getID();
          }
        }

        String name  = "AddCustomerToExistingRoutes";

        logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);

				if (forNewCustomer)
					msg = resCustomer.getString("msgAddCustomer") + " " + number;
				else
					msg = resCustomer.getString("msgAddRoutesToCustomer") + " " + number;

        addToLog(proxyPL, logProcessing, msg, 1);
      }

      while(rs.next())
      {
        idx = 1;
        int packingStatus = rs.getInt(idx++);
        int invoicesgenerated = rs.getInt(idx++);
        long routeControlID = rs.getLong(idx++);
        long routeStopID = rs.getLong(idx++);
        long deliveryPointId = rs.getLong(idx++);
        // A null delivery point is held as -1 so the check further down leaves the stop without
        // one.
        if (rs.wasNull())
          deliveryPointId = -1;
        int stopNumber = rs.getInt(idx++);
        String routeListInstructions = rs.getString(idx++);
        int deliveryFee = rs.getInt(idx++);
        String containerNr = rs.getString(idx++);
        int routeNumber = rs.getInt(idx++);
        Date drivingDate = rs.getDate(idx++);

				boolean isCustomerVisited = false;

        try
				{
					isCustomerVisited = deliverySchemeProcedures.isCustomerVisited(drivingDate, customerID, true);
				}
				catch (ServerArchipelException exception)
				{
					String noDeliverySchemeForCustomerMessage = resDeliveryScheme.getString("msgNoDeliverySchemeForDate");

					String exceptionMessage = exception.getMessage();

					// Only the missing delivery scheme error is logged; any other failure of this
					// check is silently dropped and the row treated as not visited.
					if (noDeliverySchemeForCustomerMessage != null && noDeliverySchemeForCustomerMessage.equals(exceptionMessage))
					{
						//no delivery scheme for the driving date: log it for this route
						String pattern = resCustomer.getString("msgNoDeliverySchemeForRouteNumberOnDrivingDate");
						MessageFormat messageForm = new MessageFormat("");
						messageForm.applyPattern(pattern);

						String message = messageForm.format(new String[] { String.valueOf(routeNumber), String.valueOf(drivingDate) });

						if (proxyPL != null)
	            addToLog(proxyPL, logProcessing, message, 1);
					}
				}


        if (isCustomerVisited)
        {
          //create only stop when route is packaged and invoices are generated
          if( packingStatus == 1 && invoicesgenerated == 1 )
          {
            stop = new Stop();
            stop.setRouteControl(new RouteControl(routeControlID));
            stop.setRouteStop(new RouteStop(routeStopID));
            if( deliveryPointId > 0 )
              stop.setDeliveryPoint(new DeliveryPoint(deliveryPointId));
            stop.setCustomer(new Customer(customerID));
            stop.setStopNumber(stopNumber);
            stop.setTravelMinutes(0);
            stop.setVisitMinutes(0);
            stop.setRouteListInstructions(routeListInstructions);
            stop.setSystemUserID(getSysUserID());
            stop.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
            // The move-to stop, reason code and start dates are set to null so no foreign keys are
            // written.
            stop.setMoveToStop(null); //nullify to ensure FK Key is not set.
            stop.setStatus(0);
            stop.setDeliveryFee(deliveryFee);
            stop.setReasonCode(null);
            stop.setContainerNumber(containerNr);
						stop.setSoilCountStartDate(null);
						stop.setInscanStartDate(null);

            create(stop);

            if (proxyPL != null)
            {
              msg = resCustomer.getString("msgCustomerAddedToRoute") + " " + routeNumber + " " + resCustomer.getString("msgStop") + " " + stop.getStopNumber() + " " + resCustomer.getString("msgDate") + " " + drivingDate;
              addToLog(proxyPL, logProcessing, msg, 1);
            }
          }
          else  //if rc packaged != ok
          {
            if (proxyPL != null)
            {
              msg = resCustomer.getString("msgRoutecontrol") + " " + routeNumber + " " + resCustomer.getString("msgDate") + " " + drivingDate + " " + resCustomer.getString("msgRoutecontrolInProgress");
              addToLog(proxyPL, logProcessing, msg, 2);
            }
          }
        }

        if (proxyPL != null)
          proxyPL.incrementBar();
      }

    }
    catch(IOException | ServerArchipelException | SQLException ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      // Closing and ending progress are handled together; a failure in one still lets the log file
      // and the job end below.
      try
      {
        DbUtils.close(rs, stmt);
        if (proxyPL != null)
          proxyPL.endProcess(getSession());
      }
      catch(Exception sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }

      if (logProcessing != null)
        logProcessing.end();

      // The job end timestamp is written only when a job id was obtained, which needs a callback
      // object and a matching log destination.
      if (absLogProcessJobID > 0)
        Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
    }
  }

}
