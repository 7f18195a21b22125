package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.Contract;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContract;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop{

	/**
	 * Loads every stop of one route control with its customer, visit address, reason code,
	 * delivery point, transaction counts and invoice totals, one row per stop and invoice
	 * currency, ordered by stop number. Returns null if any exception is passed to the handler.
	 */
	@Override
	public ArrayList<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long routeControl_ID = -1;
		try {
			
			// The route control is taken out of the criteria and bound as a parameter. If no such
			// condition exists, -1 is bound as is. Any other conditions in the criteria are never
			// applied to the query.
			if (conditions != null) {
				// exists for route control condition?
				SelectionCriteria.ConditionObject co = conditions.getConditionForField("routeControl");
				if (co != null) {
					routeControl_ID = ((Long)co.value).longValue();
					conditions.removeCondition(co);
				}
			}
			// The inner query counts route transactions per stop. The outer query then joins
			// invoice headers of document type 1 and sums their amounts. Doing both in one
			// grouping would multiply the counts by the number of headers. Because the outer query
			// groups on IH.CURRENCY_ID too, a stop whose headers use two currencies comes back as
			// two rows.
			String sqlStatement = "select stopsPerRC.stop_id,\n" +
                  "       stopsPerRC.stopnumber,\n" +
                  "       stopsPerRC.arrivaltime,\n" +
                  "       stopsPerRC.departuretime,\n" +
                  "       stopsPerRC.customer_id,\n" +
                  "       stopsPerRC.customernumber,\n" +
                  "       stopsPerRC.cName,\n" +
                  "       stopsPerRC.cPaymentmethod,\n" +
                  "       stopsPerRC.vId,\n" +
                  "       stopsPerRC.vStreet,\n" +
                  "       stopsPerRC.vStreet2,\n" +
                  "       stopsPerRC.vCity,\n" +
                  "       stopsPerRC.vZipcode,\n" +
                  "       stopsPerRC.vState,\n" +
                  "       stopsPerRC.reasoncode_id,\n" +
                  "       stopsPerRC.reasonDesc,\n" +
                  "       stopsPerRC.deliverypoint_id,\n" +
                  "       stopsPerRC.dpCode,\n" +
                  "       stopsPerRC.dpDescription,\n" +
                  "       stopsPerRC.dId,\n" +
                  "       stopsPerRC.dStreet,\n" +
                  "       stopsPerRC.dStreet2,\n" +
                  "       stopsPerRC.dCity,\n" +
                  "       stopsPerRC.dZipcode,\n" +
                  "       stopsPerRC.dState,\n" +
                  "       stopsPerRC.stoptype,\n" +
                  "       stopsPerRC.status,\n" +
                  "       stopsPerRC.chargedeliveryfee,\n" +
                  "       stopsPerRC.travelminutes,\n" +
                  "       stopsPerRC.visitminutes,\n" +
                  "       stopsPerRC.totalTransactions,\n" +
                  "       stopsPerRC.transactionsForApproval,\n" +
                  "       stopsPerRC.rejectedTransactions,\n" +
                  "       stopsPerRC.invoiceLineAdjTransactions,\n" +
                  "       stopsPerRC.ordersTransactions,\n" +
                  "       sum(ih.cashcollected) cashCollected,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.prebillamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) prebilledAmtCOD,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.prebillamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) prebilledAmtCharge,\n" +
                  "       sum(ih.totalplusadjustment) totalPlusAdj,\n" +
                  "       sum(ih.Totalminusadjustment) totalMinusAdj,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.paythisamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) totalAmtCOD,\n" +
                  "       sum(case\n" +
                  "             when (ih.realcollectiontype = ?) then\n" +
                  "              ih.paythisamount\n" +
                  "             else\n" +
                  "              0\n" +
                  "           end) totalAmtCharge,\n" +
                  "       stopsPerRC.loss_ruin_amt,\n" +
                  "        stopsPerRC.systemuser_id,\n" +
                  "       stopsPerRC.timestamp, \n" +
                  "  (select min(C.INVOICEAMOUNTDECIMALS) from " +
                  "CURRENCY" +
                  "  C where  C."+  "CURRENCY_ID" + " = IH.CURRENCY_ID)" +
                  "    from (select s.stop_id,\n" +
                  "               s.stopnumber,\n" +
                  "               s.arrivaltime,\n" +
                  "               s.departuretime,\n" +
                  "               c.customer_id,\n" +
                  "               c.customernumber,\n" +
                  "               c.name cName,\n" +
                  "               c.paymentmethod cPaymentMethod,\n" +
                  "               visitAddress.Address_Id vId,\n" +
                  "               visitAddress.Street vStreet,\n" +
                  "               visitAddress.Street2 vStreet2,\n" +
                  "               visitAddress.City vCity,\n" +
                  "               visitAddress.Zipcode vZipCode,\n" +
                  "               visitAddress.State vState,\n" +
                  "               s.reasoncode_id,\n" +
                  "               rcode_d.description reasonDesc,\n" +
                  "               dp.deliverypoint_id,\n" +
                  "               dp.code dpCode,\n" +
                  "               dp.description dpDescription,\n" +
                  "               delAddress.Address_Id dId,\n" +
                  "               delAddress.Street dStreet,\n" +
                  "               delAddress.Street2 dStreet2,\n" +
                  "               delAddress.City dCity,\n" +
                  "               delAddress.Zipcode dZipcode,\n" +
                  "               delAddress.State dState,\n" +
                  "               s.stoptype,\n" +
                  "               s.status,\n" +
                  "               s.chargedeliveryfee,\n" +
                  "               s.travelminutes,\n" +
                  "               s.visitminutes,\n" +
                  "               sum(case\n" +
                  "                     when (rtt.routetransactioncategory_id <> 0) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) totalTransactions,\n" +
                  "               sum(case\n" +
                  "                     when (rt.approvalstatus = ?) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) transactionsForApproval,\n" +
                  "               sum(case\n" +
                  "                     when (rt.approvalstatus = ?) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) rejectedTransactions,\n" +
                  "               sum(case\n" +
                  "                     when (rtt.routetransactioncategory_id = 1) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) invoiceLineAdjTransactions,\n" +
                  "               sum(case\n" +
                  "                     when (rtt.routetransactioncategory_id = 2) then\n" +
                  "                      1\n" +
                  "                     else\n" +
                  "                      0\n" +
                  "                   end) ordersTransactions,\n" +
                  "                (select sum(CASE\n" +
                  "                             WHEN il.adjustmentreason_id IS NULL THEN\n" +
                  "                              nvl(il.amount, 0)\n" +
                  "                             ELSE\n" +
                  "                              nvl(il.adjustedamount, 0)\n" +
                  "                           END)\n" +
                  "                  from invoiceline il, invoiceheader ih\n" +
                  "                 where il.invoiceheader_id = ih.invoiceheader_id\n" +
                  "                   and il.extend = 'Y'\n" +
                  "                   and il.invoicelinetype_id in (7, 9, 10)\n" +
                  "                   and ih.stop_id = s.stop_id) loss_ruin_amt,\n" +
                  "                s.systemuser_id,\n" +
                  "               s.timestamp \n" +
                  "          from stop s\n" +
                  "          left outer join routetransaction rt\n" +
                  "            on rt.stop_id = s.stop_id\n" +
                  "          left outer join routetransactiontype rtt\n" +
                  "            on rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                  "          left outer join deliverypoint dp\n" +
                  "            on s.deliverypoint_id = dp.deliverypoint_id\n" +
                  "          left outer join address delAddress\n" +
                  "            on dp.deliveryaddress_id = delAddress.Address_Id\n" +
                  "          left outer join reasoncode_desc rcode_d\n" +
                  "            on s.reasoncode_id = rcode_d.reasoncode_id\n" +
                  "           and rcode_d.language_id = ?, customer c\n" +
                  "          left outer join address visitAddress\n" +
                  "            on c.visitaddress_id = visitAddress.Address_Id\n" +
                  "         where s.routecontrol_id = ?\n" +
                  "           and s.customer_link_id = c.customer_id\n" +
                  "         group by s.stop_id,\n" +
                  "                  s.stopnumber,\n" +
                  "                  s.arrivaltime,\n" +
                  "                  s.departuretime,\n" +
                  "                  c.customer_id,\n" +
                  "                  c.customernumber,\n" +
                  "                  c.name,\n" +
                  "                  c.paymentmethod,\n" +
                  "                  visitAddress.Address_Id,\n" +
                  "                  visitAddress.Street,\n" +
                  "                  visitAddress.Street2,\n" +
                  "                  visitAddress.City,\n" +
                  "                  visitAddress.Zipcode,\n" +
                  "                  visitAddress.State,\n" +
                  "                  s.reasoncode_id,\n" +
                  "                  rcode_d.description,\n" +
                  "                  dp.deliverypoint_id,\n" +
                  "                  dp.code,\n" +
                  "                  dp.description,\n" +
                  "                  delAddress.Address_Id,\n" +
                  "                  delAddress.Street,\n" +
                  "                  delAddress.Street2,\n" +
                  "                  delAddress.City,\n" +
                  "                  delAddress.Zipcode,\n" +
                  "                  delAddress.State,\n" +
                  "                  s.stoptype,\n" +
                  "                  s.status,\n" +
                  "                  s.chargedeliveryfee,\n" +
                  "                  s.travelminutes,\n" +
                  "                  s.visitminutes,\n" +
                  "                  s.systemuser_id,\n" +
                  "                  s.timestamp) stopsPerRC\n" +
                  "  left outer join invoiceheader ih\n" +
                  "    on ih.stop_id = stopsPerRC.stop_id\n" +
                  "   and ih.documenttype = 1\n" +
                  " group by stopsPerRC.stop_id,\n" +
                  "          stopsPerRC.stopnumber,\n" +
                  "          stopsPerRC.arrivaltime,\n" +
                  "          stopsPerRC.departuretime,\n" +
                  "          stopsPerRC.customer_id,\n" +
                  "          stopsPerRC.customernumber,\n" +
                  "          stopsPerRC.cName,\n" +
                  "          stopsPerRC.cPaymentmethod,\n" +
                  "          stopsPerRC.vId,\n" +
                  "          stopsPerRC.vStreet,\n" +
                  "          stopsPerRC.vStreet2,\n" +
                  "          stopsPerRC.vCity,\n" +
                  "          stopsPerRC.vZipcode,\n" +
                  "          stopsPerRC.vState,\n" +
                  "          stopsPerRC.reasoncode_id,\n" +
                  "          stopsPerRC.reasonDesc,\n" +
                  "          stopsPerRC.deliverypoint_id,\n" +
                  "          stopsPerRC.dpCode,\n" +
                  "          stopsPerRC.dpDescription,\n" +
                  "          stopsPerRC.dId,\n" +
                  "          stopsPerRC.dStreet,\n" +
                  "          stopsPerRC.dStreet2,\n" +
                  "          stopsPerRC.dCity,\n" +
                  "          stopsPerRC.dZipcode,\n" +
                  "          stopsPerRC.dState,\n" +
                  "          stopsPerRC.stoptype,\n" +
                  "          stopsPerRC.status,\n" +
                  "          stopsPerRC.chargedeliveryfee,\n" +
                  "          stopsPerRC.travelminutes,\n" +
                  "          stopsPerRC.visitminutes,\n" +
                  "          stopsPerRC.totalTransactions,\n" +
                  "          stopsPerRC.transactionsForApproval,\n" +
                  "          stopsPerRC.rejectedTransactions,\n" +
                  "          stopsPerRC.invoiceLineAdjTransactions,\n" +
                  "          stopsPerRC.ordersTransactions,\n" +
                  "          stopsPerRC.loss_ruin_amt,\n" +
                  "          stopsPerRC.systemuser_id,\n" +
                  "          stopsPerRC.timestamp, IH.CURRENCY_ID\n" +
                  " order by stopsPerRC.stopnumber";
           
			// Bind positions follow the order of the placeholders in the text. 1 to 4 are the
			// collection type tests in the outer sums, 5 and 6 are the approval status tests in
			// the inner sums, 7 is the language of the reason code description, and 8 is the route
			// control. Adding a placeholder earlier in the text shifts every later index.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1,1);
			stmt.setInt(2,2);
			stmt.setInt(3,1);
			stmt.setInt(4,2);
			stmt.setInt(5,0);
			stmt.setInt(6,2);
			// The language only limits the reason code description join. If no description exists
			// in that language, reasonDesc is null but the stop is still returned, because the
			// join is outer.
			stmt.setLong(7,getSession().getCurrentLanguage().getID());
			stmt.setLong(8,routeControl_ID);
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint, so it serves as a starting capacity, not a row
			// count.
			ArrayList<Stop> allStops = new ArrayList<Stop>(rs.getFetchSize());
			Stop stop = null;
			// Columns are read by position with a running index. Every branch below must advance
			// idx by exactly the number of columns it covers, or every later field is read from
			// the wrong column.
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				stop = new Stop(rs.getLong(idx++));
				stop.setStopNumber(rs.getInt(idx++));
				stop.setArrivalTime(rs.getTime(idx++));
				stop.setDepartureTime(rs.getTime(idx++));
				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setPaymentMethod(rs.getInt(idx++));
				long id = rs.getLong(idx++);
				// A null visit address id means the left join found no address. The customer then
				// keeps no visit address.
				if (!rs.wasNull()) {
					customer.setVisitAddress(new Address(id));
					customer.getVisitAddress().setStreet(rs.getString(idx++));
					customer.getVisitAddress().setStreet2(rs.getString(idx++));
					customer.getVisitAddress().setCity(rs.getString(idx++));
					customer.getVisitAddress().setZipCode(rs.getString(idx++));
					customer.getVisitAddress().setState(rs.getString(idx++));
				}
				else {
					// Skips street, street2, city, zip code and state of the missing visit
					// address.
					idx++; idx++; idx++; idx++; idx++;
				}
				stop.setCustomer(customer);
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setReasonCode(new ReasonCode(id));
					stop.getReasonCode().setDescription(rs.getString(idx++));
				}
				else {
					// Skips the reason description when the stop has no reason code.
					idx++;
				}
				long deliveryPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					stop.getDeliveryPoint().setCode(rs.getString(idx++));
					stop.getDeliveryPoint().setDescription(rs.getString(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setZipCode(rs.getString(idx++));
						stop.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
					}
					else {
						// Skips the five delivery address fields when the delivery point has no
						// address.
						idx++; idx++; idx++; idx++; idx++;
					}	
				}
				else {
					// Skips the same eight columns the branch above reads: code, description,
					// address id and the five address fields.
					idx++; idx++; idx++; idx++; idx++; idx++; idx++; idx++;
				}
				stop.setStopType(rs.getInt(idx++));
				stop.setStatus(rs.getInt(idx++));
				stop.setDeliveryFee(rs.getInt(idx++));
				stop.setTravelMinutes(rs.getInt(idx++));
				stop.setVisitMinutes(rs.getInt(idx++));
				// Counts come from sums over outer-joined rows. A stop without route transactions
				// gets 0 for each, since getInt returns 0 for SQL null.
				stop.setNoOfTotalTransactions(rs.getInt(idx++));
				stop.setNoOfTransactionsForApproval(rs.getInt(idx++));
				stop.setNoOfRejectedTransactions(rs.getInt(idx++));
				stop.setNoOfInvoiceLineAdjTransactions(rs.getInt(idx++));
				stop.setNoOfOrderTransactions(rs.getInt(idx++));
				// A stop with no invoice header of document type 1 has null sums here, and
				// getDouble turns them into 0.
				stop.setCashCollected(rs.getDouble(idx++));
				stop.setPrebilledAmountCOD(rs.getDouble(idx++));
				stop.setPrebilledAmountCharge(rs.getDouble(idx++));
				stop.setTotalPlusAdjustments(rs.getDouble(idx++));
				stop.setTotalMinusAdjustments(rs.getDouble(idx++));
				stop.setTotalAmountCOD(rs.getDouble(idx++));
				stop.setTotalAmountCharge(rs.getDouble(idx++));
				stop.setLossAndRuinAmnt(rs.getDouble(idx++));
				stop.setSystemUserID(rs.getLong(idx++));
				// The reason code read above decides the two undelivered amounts below, so it must
				// be set before them.
				stop.setTimestamp(rs.getTimestamp(idx++));
				//the DB doesn't contain an undelivered prebill amount, so set the total prebill amounts instead (only when a reason code is set!)
				stop.setTotalAmountUndeliveredCOD(stop.getReasonCode() != null ? stop.getPrebilledAmountCOD() : 0);
				stop.setTotalAmountUndeliveredCharge(stop.getReasonCode() != null ? stop.getPrebilledAmountCharge(): 0);
				
				// The currency decimals column is the last one. It is read only with the module
				// enabled, and otherwise only skipped. Nothing is read after it, so either branch
				// keeps idx consistent.
				if (AppServer.getInstance().hasModule("CONTRACTPO")) {
					//CONTRACT--إضافة للرجوع إلى إجمالي أرقم أوامر الشراء (الـ التي تم إختيارها) للمستفيد لعرضها في شاشة ادخال التحصيل
					IPDContract pdContract = (IPDContract)getPersistenceDelegateByPO(Contract.class);
					int contractPOType=pdContract.getPurchaseOrderTypeForCustomer(customer.getID());
					stop.getCustomer().setContractPurchaseOrderType(contractPOType);
					
					// Runs one extra invoice header lookup per stop row while the result set stays
					// open. A customer with several stops, or several currency rows, on the route
					// gets the same headers each time.
					stop.setInvoiceHeaders(getInvoiceHeadersForChangePO(routeControl_ID,customer.getID()  ));
					stop.getCustomer().setCurrency(new Currency());
					stop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
				}else
					idx++;//for CURRENCY
				allStops.add(stop);
			}
			return allStops;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Returns the stop of the customer on the route control with the lowest stop_id, not the
	 * lowest stop number. Returns null when the customer has no stop there.
	 */
	@Override	
	public Stop getFirstStopForRouteControlAndCustomer(long customerID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		    String sqlStatement = "select st.stop_id, st.stopnumber\n" +
		    					  "  from stop st, routecontrol rc\n" +
		    					  " where st.routecontrol_id = rc.routecontrol_id\n" +
		    					  "   and st.customer_link_id = ?\n" +
		    					  "   and rc.routecontrol_id = ?\n" +
		    					  " order by st.stop_id\n";
		    stmt=con.prepareStatement(sqlStatement);
		    stmt.setLong(1, customerID);
		    stmt.setLong(2,routeControlID);
		    rs=stmt.executeQuery();
		    if (rs.next()) {
		    	Stop stop = new Stop(rs.getLong(1));
		    	stop.setStopNumber(rs.getInt(2));
		    	return stop;
		    }
		    return null;
		 }
		 catch (RuntimeException re) {
		 	throw re;
		 }
		 catch (Exception ex) {
			 ExceptionHandlerServer.handle(ex);
			 return null;
		 }
		 finally {
			DbUtils.close(rs, stmt);
		 }
	}
	/**
	 * Returns a stop holding only its number and a customer with id, number and name. It returns
	 * null for a non-positive id without querying, and null when no stop matches.
	 */
	@Override	
	public Stop getCustomerForStop(long stopID) throws ServerArchipelException {
		if (stopID <= 0)
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
		    // The customer id is taken from customer_link, while the check-in query above joins
		    // stops to the customer table on the same link column.
		    String sqlStatement = "select st.stopnumber, cl.customer_link_id, cl.customernumber, cl.name from stop st, customer_link cl\n" +
		    					  "where st.customer_link_id = cl.customer_link_id\n" +
		    					  "and st.customer_link_id = cl.customer_link_id\n" +
		    					  "and st.stop_id = ?";    
		    stmt=con.prepareStatement(sqlStatement);
		    stmt.setLong(1,stopID);
		    rs=stmt.executeQuery();
		    if (rs.next()) {
		    	Stop st = new Stop(stopID);
		    	st.setStopNumber(rs.getInt(1));
		    	st.setCustomer(new Customer(rs.getLong(2)));
		    	st.getCustomer().setNumber(rs.getLong(3));
		    	st.getCustomer().setName(rs.getString(4));
		    	return st;
		    }
		    else
		    	return null;
		 }
		 catch (Exception ex) {
			 ExceptionHandlerServer.handle(ex);
			 return null;
		 }
		 finally {
			DbUtils.close(rs, stmt);
		 }
	}
	
	/**
	 * A stop counts as visited once it has an arrival time. It must also belong to the given route
	 * control, otherwise the result is false. Errors also yield false after being handled.
	 */
	@Override
	public boolean isStopVisited(long routeControlID, long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT S.STOP_ID\n" +
					               "FROM STOP S\n" +
					               "WHERE S.ROUTECONTROL_ID = ?\n" +
					               "AND S.STOP_ID = ?\n" + 
					               "AND S.ARRIVALTIME IS NOT NULL";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, stopID);	
			rs = stmt.executeQuery();
			if (rs.next())
				return true;
			else 
				return false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Moves stops from one contact person to another, but only on route controls whose driving
	 * date is after today. Today's and past routes keep the old person.
	 */
	@Override	
	public void updateStopsForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
	  try {
			sqlStatement = "update stop r\n" +
					       "   set r.contactperson_id = ?\n" + 
					       " where r.contactperson_id = ?\n" + 
					       "   and r.routecontrol_id in\n" + 
					       "       (select routecontrol_id\n" + 
					       "          from routecontrol r\n" + 
					       "         where r.drivingdate > trunc(sysdate))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Returns the first invoice header for the route control and delivered-to customer, fully
	 * loaded through genericLoad. Returns null if there is none. The query has no ORDER BY, so
	 * with several headers the one returned is not fixed.
	 */
	public InvoiceHeader getInvoiceHeaderForStopAndCustomer(long routeControlID,long customerID)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceHeader	invoiceHeader	=	null;
		try {
		    String sqlStatement =
		    		 "SELECT IH.INVOICEHEADER_ID   "+ 
		    		 "FROM INVOICEHEADER IH  "+ 
		    		 "WHERE IH.ROUTECONTROL_ID = ?    "+
		    		 "AND IH.DELTOCUSTOMER_LINK_ID = ? ";
		    stmt=con.prepareStatement(sqlStatement);
		    stmt.setLong(1, routeControlID);
		    stmt.setLong(2, customerID);
		    rs=stmt.executeQuery();
		    if (rs.next()) {
		    	invoiceHeader	=	new InvoiceHeader(rs.getLong(1));
		    	genericLoad(invoiceHeader);
		    }
		    return invoiceHeader;
		 }
		 catch (Exception ex) {
			 ExceptionHandlerServer.handle(ex);
			 return null;
		 }
		 finally {
			DbUtils.close(rs, stmt);
		 }
	}
}
