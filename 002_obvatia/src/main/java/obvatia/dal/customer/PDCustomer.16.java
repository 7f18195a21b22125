package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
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
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	
	// Sql Statement constants --------------------------------------------------------------
	private static final String ADD_DELIVERYDAY        = new StringBuilder("insert into CUSTOMERDELIVERYDAY(")
		.append("  CUSTOMER_ID,DAY_ID,TYPEOFMERCHADISE,DELIVERYTYPE,SYSTEMUSER_ID,TIMESTAMP")
		.append(")  values (")
		.append(getParams(6)).append(") ")
		.toString();

	/**
	 * Returns one DeliveryDay per stored row for this customer and merchandise type. If the error
	 * handler returns instead of throwing, the result is null.
	 */
	@Override
	public ArrayList loadDeliveryDays(long customerID, int typeOfMerchandise)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		
		try {
			
			stmtLoadAll = 
				con.prepareStatement("select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ");
			
			stmtLoadAll.setLong(1,customerID);
			stmtLoadAll.setInt(2,typeOfMerchandise);

			rs = stmtLoadAll.executeQuery();

			ArrayList deliveryDays = new ArrayList();

			while (rs.next()) {
				
				// Columns are read by position, so this depends on the select list order.
				// SYSTEMUSER_ID and TIMESTAMP are selected but not read.
				int idx = 1;
				Day day = new Day(rs.getLong(idx++));

				genericLoadInfo(day);

				DeliveryDay deliveryDay = new DeliveryDay(day);
				// An empty DELIVERYTYPE makes charAt(0) throw. That exception reaches the handler
				// and the method then returns null.
				deliveryDay.setDeliveryType(rs.getString(idx++).charAt(0));
	
				deliveryDays.add(deliveryDay);
			}

			return deliveryDays;
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				if(stmtLoadAll != null) stmtLoadAll.close();
				DbUtils.close(rs);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
		
		return null;
	}
	
	@Override
	public ArrayList getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException{		
		Connection  con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			
			String sqlStatement = "select distinct d.day_id , d.customer_id  from customerdeliveryscheme d where d.customer_id = ? order by d.day_id asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			// Fetch size is only a capacity hint for the list; the list still grows to fit all
			// rows.
			ArrayList days = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				Day day = new Day(rs.getLong(1));
				genericLoadInfo(day);
				days.add(day);
			}

			return days;
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}		
		return null;
	}
	
	/**
	 * Replaces all delivery days for the customer and merchandise type. The old rows are deleted
	 * first, so a null or empty list leaves none stored.
	 */
	@Override
	public void storeDeliveryDays(long customerID, int typeOfMerchandise,
			ArrayList deliveryDays) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// Every row written in one call gets the same timestamp.
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		
		try 
		{
			// delete
			stmt = con.prepareStatement("delete from CUSTOMERDELIVERYDAY  where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ");
			
			stmt.setLong(1,customerID);
			stmt.setLong(2,typeOfMerchandise);

			stmt.execute();

			// The delete statement is closed before stmt is reused for the insert, so only one
			// statement is held at a time.
			DbUtils.close(stmt);

			// add
			if(deliveryDays == null || deliveryDays.size() == 0)
				return;
			
			stmt = con.prepareStatement(ADD_DELIVERYDAY);

			
			Iterator it = deliveryDays.iterator();
			DeliveryDay deliveryDay;
			
			while(it.hasNext())
			{
				deliveryDay = (DeliveryDay)it.next();
				
				int idx = 1;

				stmt.setLong(idx++,customerID);			
				stmt.setLong(idx++,deliveryDay.getID());
				stmt.setInt(idx++,typeOfMerchandise);
				stmt.setString(idx++,String.valueOf(deliveryDay.getDeliveryType()));

				stmt.setLong(idx++,getSysUserID());
				stmt.setTimestamp(idx++,sysDate);
				
				// The delete already ran, so a constraint violation here can only come from a
				// repeated day in the list. The first occurrence wins and the rest of the list is
				// still inserted.
				try
				{
					stmt.execute();
				}
				catch(SQLIntegrityConstraintViolationException e)
				{
					// duplicate delivery days are skipped
				}
			}
		} 
		catch (SQLException sqle) 
		{
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList getAllDeliveryDays(long customerID,
			int typeOfMerchandise) throws ServerArchipelException {
		return loadDeliveryDays(customerID,typeOfMerchandise);
	}
	
	/**
	 * Returns active customers in the inclusive customer number range that are processed by the
	 * business unit. They must also either have a delivery day on the weekday of deliveryDate or a
	 * stop on that date at the plant. In that stop test, statuses 1 and 2 do not count.
	 */
	@Override
	public ArrayList<Customer> getAllActiveCustomersProcessedByBU(Date deliveryDate, long businessUnitID, long minCustomerNumber, 
																  long maxCustomerNumber, long plantID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> al = null;

		try {

			int idx = 1;
			Connection con = Transaction.getConnection();

			String sqlStatement = new StringBuilder("select c.customer_id, ")
				.append(getTableFields(true))
				.append(" from CUSTOMER C ")
				.append(" ,CUSTOMER ma ")
				.append(" where C.CUSTOMERNUMBER >= ? and ")
				.append(" C.CUSTOMERNUMBER <= ? and ")
				.append(" C.ACTIVE = 'Y' and ")
				.append("   c.masteraccount_id = ma.customer_id ")
				.append(" and exists (select 1 from CUSTOMERACTIVITIES ")
				.append("where CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID and ")
				.append("CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ")

				.append(" and (exists (select 1 from CUSTOMERDELIVERYDAY, DAY ")
				.append("where CUSTOMERDELIVERYDAY.CUSTOMER_ID = C.CUSTOMER_ID and ")
				.append("CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and ")
				.append("DAY.DAYNUMBER = ?) ")

				.append(" or exists (select 1 from ROUTECONTROL RC, STOP S ")
				 .append(" where RC.DRIVINGDATE = ?  ")
				 .append(" and RC.PLANT_ID = ? ")
				 .append(" and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID ")
				 .append(" and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ")
				 .append(" and S.STATUS NOT IN (?, ?)))")
				 .toString();

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;

				stmt.setLong(index++,minCustomerNumber);
				stmt.setLong(index++,maxCustomerNumber);
				stmt.setLong(index++,businessUnitID);
				// The weekday is converted with ABSUtil.getABSDayOfWeek so it matches
				// DAY.DAYNUMBER rather than a Calendar constant.
				stmt.setInt(index++,ABSUtil.getABSDayOfWeek(deliveryDate));
				stmt.setDate(index++,deliveryDate);
				stmt.setLong(index++,plantID);
				stmt.setInt(index++,1);
				stmt.setInt(index++,2);

				rs = stmt.executeQuery();
			
				al = new ArrayList<Customer>(rs.getFetchSize());

				while (rs.next()) {
					idx = 1;
					Customer cust = new Customer(rs.getLong(idx++));
	
					// Fields after customer_id are read from position 2 onward, matching
					// getTableFields(true) in the select list.
					idx = readDataIntoObject(rs, cust, idx, true);
	
					al.add(cust);
				}
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			
			return al;
	}

	@Override
	public ArrayList getAllCustomersProcessedAndInvoicedByBU(long processBUID,long invoiceBUID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			int idx = 1;
			Connection con = Transaction.getConnection();

			// GROUP BY returns each customer once even with several activity rows. An invoiceBUID
			// of 0 or less drops the invoice filter, and then the bindings must skip it too.
			String sqlStatement = new StringBuilder("\tselect g.customer_id")
				.append("\n        from   customeractivities g")
				.append("\n        where  g.processbusinessunit_id = ?")
				.append(invoiceBUID > 0 ? "\n        and    g.invoicebusinessunit_id = ?" : "")
				.append("\n        group by g.customer_id")
				.toString();

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++,processBUID);
			if (invoiceBUID > 0)
			{
				stmt.setLong(index++,invoiceBUID);
			}

			rs = stmt.executeQuery();
		
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				idx = 1;
				// Only the ID is set; the rest of each Customer is not loaded here.
				Customer cust = new Customer(rs.getLong(idx++));
				al.add(cust);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * Builds four UNION ALL branches. The first two select customers who are their own debtor,
	 * either without or with a route stop. The last two select customers billed through another
	 * debtor whose billing info has statementpercustomer = 'Y', again without and with a route
	 * stop. Route branches fill stop, route and driving day; the others put -1 in those three
	 * columns.
	 */
	@Override
	public ArrayList getSelectedCustomersForStatement(int sortOn,long minCustNo,long maxCustNo, long frequencyID, String minChainCode, String maxChainCode, long formLayoutID, long defaultBUId) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try{

			// the chain codes are bound as statement parameters
			String maxChain = String.valueOf(maxChainCode);

			// When sortOn is 5, ch.code becomes column 8; every branch must add it so the UNION
			// ALL branches keep the same column count.
			String sqlStatement = new StringBuilder("select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1 ")
				.append(sortOn == 5 ? ", ch.code " : "")
				.append(" from customer c")
				.append(minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
				.append(", invoicefrequency i, customerbillinginfo b, address a ")
				.append("where ")
				.append(" c.customernumber >= ? and ")
				.append(" c.customernumber <= ? and ")
				.append(defaultBUId == -1 ? "" : " c.defaultbusinessunit_id = ? and ")
				.append(" c.mailaddress_id = a.address_id and ")
				.append(" c.debtor_id = c.customer_id and ")
				.append(" c.customer_id = b.customer_id  ")
				.append(formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
				.append(minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "")
				.append(" and ((b.statementfrequency_id = i.invoicefrequency_id ").toString();

			// The extra placeholder exists only when frequencyID is above -1, so the bindings
			// below branch on the same test.
			if (frequencyID > -1)
			{
				sqlStatement += "   and i.invoicefrequency_id = ?  ";
			}

			sqlStatement += "  )"
					+ "or( "
					+ "   b.sendstatement = 2  "
					+ " )) "
					+ "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) "				
					
					+ "union all   "					
					
					+ "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id "
					+ (sortOn == 5 ? ", ch.code " : "")
					+ " from customer c "
					+ (minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
					+ ", invoicefrequency i, customerbillinginfo b, address a, routestop rs, route r "
					+ "where "
					+ " c.customernumber >= ? and "
					+ " c.customernumber <= ? and "
					+ (defaultBUId == -1 ? "" : " c.defaultbusinessunit_id = ? and ")
					+ " c.mailaddress_id = a.address_id and "
					+ " c.debtor_id = c.customer_id and "
					+ " c.customer_id = b.customer_id  "
					+ (formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
					+ " and ((b.statementfrequency_id = i.invoicefrequency_id ";

			if (frequencyID > -1)
			{
				sqlStatement += "   and i.invoicefrequency_id = ?  ";
			}

			sqlStatement += "  )"
					+ "or( "
					+ "   b.sendstatement = 2  "
					+ " )) "
					+ "and c.customer_id = rs.customer_id "
					+ "and rs.route_id = r.route_id "
					+ (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "")

					+ "union all   "

					+ "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1"
					+ (sortOn == 5 ? ", ch.code " : "")
					+ " from customer c "
					+ (minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
					+ ", address a "
					+ "where   "
					+ "  c.mailaddress_id = a.address_id  "
					+ "  and c.customer_id in ( "
					+ "    select c.customer_id "
					+ "    from customer c, customer c1, customerbillinginfo b "
					+ "    where c.customer_id != c.debtor_id and "
					+ "    c.debtor_id = c1.customer_id and "
					+ "    c1.customer_id = b.customer_id and "
					+ (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "")
					+ "    c1.customernumber >= ? and "
					+ "    c1.customernumber <= ?  and "
					+ (defaultBUId == -1 ? "" : " c1.defaultbusinessunit_id = ? and ")
					+ "    b.statementpercustomer = 'Y' "
					+ "  )  "
				
					+ "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) "
					+ (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "")

					+ "union all   "

					+ "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id "
					+ (sortOn == 5 ? ", ch.code " : "")
					+ " from customer c"
					+ (minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ")
					+ ", address a, routestop rs, route r "
					+ "where   "
					+ "  c.mailaddress_id = a.address_id and "
					+ "  c.customer_id in ( "
					+ "    select c.customer_id "
					+ "    from customer c, customer c1, customerbillinginfo b "
					+ "    where c.customer_id != c.debtor_id and "
					+ "    c.debtor_id = c1.customer_id and "
					+ "    c1.customer_id = b.customer_id and "
					+ (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "")
					+ "    b.statementpercustomer = 'Y' and "
					+ "    c1.customernumber >= ? and "
					+ "    c1.customernumber <= ? "
					+ (defaultBUId == -1 ? "" : " and c1.defaultbusinessunit_id = ? ")
					+ "  )  "
					+ "and c.customer_id = rs.customer_id "
					+ "and rs.route_id = r.route_id "
					+ (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "");
			
			// Sorting uses column positions: 2 is customernumber, 3 is name, 4 is zipcode, 8 is
			// chain code. Any other value sorts by route number, driving day, stop number, then
			// customer number.
			if (sortOn == 1){
				sqlStatement += " order by 2 ";
			}else if (sortOn == 2){
				sqlStatement += " order by 3 ";
			}else if (sortOn == 3){
				sqlStatement += " order by 4 ";
			}else if (sortOn == 5){
				sqlStatement += " order by 8, 2 ";
			}else{
				sqlStatement += " order by 6,7,5,2 ";
			}
				
			
			stmt = con.prepareStatement(sqlStatement);

			// Bindings must follow the order of the "?" marks in the final SQL text. Any change to
			// which fragments add a placeholder must be mirrored here.
			int index = 1;

			stmt.setLong(index++,minCustNo);
			stmt.setLong(index++,maxCustNo);
			if (defaultBUId != -1)
			{
				stmt.setLong(index++,defaultBUId);
			}
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
			
			if (frequencyID > -1)
			{						
				stmt.setLong(index++,frequencyID);
				stmt.setLong(index++,minCustNo);
				stmt.setLong(index++,maxCustNo);
				if (defaultBUId != -1)
				{
					stmt.setLong(index++,defaultBUId);
				}				
				stmt.setLong(index++,frequencyID);
			}
			else
			{
				stmt.setLong(index++,minCustNo);
				stmt.setLong(index++,maxCustNo);
				if (defaultBUId != -1)
				{
					stmt.setLong(index++,defaultBUId);
				}				
			}
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
			
			
			stmt.setLong(index++,minCustNo);
			stmt.setLong(index++,maxCustNo);
			if (defaultBUId != -1)
			{
				stmt.setLong(index++,defaultBUId);
			}				
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
			
			stmt.setLong(index++,minCustNo);
			stmt.setLong(index++,maxCustNo);
			if (defaultBUId != -1)
			{
				stmt.setLong(index++,defaultBUId);
			}			
			if (minChainCode != null)
			{
				stmt.setString(index++,minChainCode);
				stmt.setString(index++,maxChain);
			}
				
			rs = stmt.executeQuery();
		
			result = new ArrayList(rs.getFetchSize());
			
			// One customer can come from several branches or route stops. Only the first
			// occurrence is kept, so the result holds customer IDs as Long in query sort order.
			// contains is linear, so this is quadratic in the row count.
			while (rs.next()) {
				
				Long customerId = rs.getLong(1);
				if (!result.contains(customerId)){
					result.add(customerId);
				}
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
}
