package obvatia.dal.billing;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction>
		implements  IPDRouteTransaction{


	private IPDDeliveryScheme pdDeliveryScheme;


	@Override
	public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction routetransaction) throws ServerArchipelException {



		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The session user is looked up before the try, so a failure here propagates directly
		// instead of going through the exception handler.
		final long sysUserID = getSession().getSysUserProfile().getID();


		try {


			String sqlStatement =
						" update ROUTETRANSACTION  \n" +
						"\t\t        set  DATEVALUE1 = ?, DATEVALUE2 = ?, DATEVALUE3 = ?, DATEVALUE4 = ?, DATEVALUE5 = ?, \n" +
						"                 STRINGVALUE1 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, STRINGVALUE10 = ?,\n" +
						"                 NUMBERVALUE1 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE7 = ?, NUMBERVALUE8 = ?, NUMBERVALUE9 = ?, NUMBERVALUE10 = ?,\n" +
						"                 NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE13 = ?, NUMBERVALUE14 = ?, NUMBERVALUE15 = ?, NUMBERVALUE16 = ?, \n" +
						"                 DOUBLEVALUE1 = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, DOUBLEVALUE4 = ?, DOUBLEVALUE5 = ?, DOUBLEVALUE6 = ?, DOUBLEVALUE7 = ?, DOUBLEVALUE8 = ?, DOUBLEVALUE9 = ?, DOUBLEVALUE10 = ?, \n" +
						"                 DOUBLEVALUE11 = ?, DOUBLEVALUE12 = ?, DOUBLEVALUE13 = ?, DOUBLEVALUE14 = ?, DOUBLEVALUE15 = ?, DOUBLEVALUE16 = ?, DOUBLEVALUE17 = ?, DOUBLEVALUE18 = ?, DOUBLEVALUE19 = ?, DOUBLEVALUE20 = ?, \n" +
						"                 APPROVALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  \n" +
						"            where ROUTETRANSACTION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);


			int index = 0;

			// Parameter binding from here on must follow the column order of the SET list exactly,
			// because every value is placed by the running index rather than by name.
			index++;
			stmt.setDate(index ++, routetransaction.getDateValue1());
			stmt.setDate(index ++, routetransaction.getDateValue2());
			stmt.setDate(index ++, routetransaction.getDateValue3());
			stmt.setTime(index ++, routetransaction.getDateValue4());
			stmt.setTime(index ++, routetransaction.getDateValue5());

			stmt.setString(index ++, routetransaction.getStringValue1());
			stmt.setString(index ++, routetransaction.getStringValue2());
			stmt.setString(index ++, routetransaction.getStringValue3());
			stmt.setString(index ++, routetransaction.getStringValue4());
			stmt.setString(index ++, routetransaction.getStringValue5());
			stmt.setString(index ++, routetransaction.getStringValue6());
			stmt.setString(index ++, routetransaction.getStringValue7());
			stmt.setString(index ++, routetransaction.getStringValue8());
			stmt.setString(index ++, routetransaction.getStringValue9());
			stmt.setString(index ++, routetransaction.getStringValue10());

			stmt.setLong(index ++, routetransaction.getNumberValue1());
			stmt.setLong(index ++, routetransaction.getNumberValue2());
			stmt.setLong(index ++, routetransaction.getNumberValue3());
			stmt.setLong(index ++, routetransaction.getNumberValue4());
			stmt.setLong(index ++, routetransaction.getNumberValue5());
			stmt.setLong(index ++, routetransaction.getNumberValue6());
			stmt.setLong(index ++, routetransaction.getNumberValue7());
			stmt.setLong(index ++, routetransaction.getNumberValue8());
			stmt.setLong(index ++, routetransaction.getNumberValue9());
			stmt.setLong(index ++, routetransaction.getNumberValue10());
			stmt.setLong(index ++, routetransaction.getNumberValue11());
			stmt.setLong(index ++, routetransaction.getNumberValue12());
			stmt.setLong(index ++, routetransaction.getNumberValue13());
			stmt.setLong(index ++, routetransaction.getNumberValue14());
			stmt.setLong(index ++, routetransaction.getNumberValue15());
			stmt.setLong(index ++, routetransaction.getNumberValue16());

			stmt.setDouble(index ++, routetransaction.getDoubleValue1());
			stmt.setDouble(index ++, routetransaction.getDoubleValue2());
			stmt.setDouble(index ++, routetransaction.getDoubleValue3());
			stmt.setDouble(index ++, routetransaction.getDoubleValue4());
			stmt.setDouble(index ++, routetransaction.getDoubleValue5());
			stmt.setDouble(index ++, routetransaction.getDoubleValue6());
			stmt.setDouble(index ++, routetransaction.getDoubleValue7());
			stmt.setDouble(index ++, routetransaction.getDoubleValue8());
			stmt.setDouble(index ++, routetransaction.getDoubleValue9());
			stmt.setDouble(index ++, routetransaction.getDoubleValue10());
			stmt.setDouble(index ++, routetransaction.getDoubleValue11());
			stmt.setDouble(index ++, routetransaction.getDoubleValue12());
			stmt.setDouble(index ++, routetransaction.getDoubleValue13());
			stmt.setDouble(index ++, routetransaction.getDoubleValue14());
			stmt.setDouble(index ++, routetransaction.getDoubleValue15());
			stmt.setDouble(index ++, routetransaction.getDoubleValue16());
			stmt.setDouble(index ++, routetransaction.getDoubleValue17());
			stmt.setDouble(index ++, routetransaction.getDoubleValue18());
			stmt.setDouble(index ++, routetransaction.getDoubleValue19());
			stmt.setDouble(index ++, routetransaction.getDoubleValue20());

			stmt.setInt(index ++, routetransaction.getApprovalStatus());


			stmt.setLong(index ++, sysUserID);
			// TIMESTAMP records the time of this update, not a value carried on the transaction.
			stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));

			// The id goes last to match the WHERE placeholder after the audit columns.
			stmt.setLong(index ++, routetransaction.getID());



			stmt.executeUpdate();



		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	@Override
	public int countRouteTransPerCategory(long routeControl_id, long routeTransCategory_id, boolean approveManually) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(distinct rt.routetransaction_id)\n" +
								  "  from routetransaction rt, routetransactiontype rtt\n" +
								  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
								  "   and rtt.routetransactioncategory_id = ? \n" +
								  "   and rt.routecontrol_id = ? " +
								  " and rtt.approvemanually_yn = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransCategory_id);
			stmt.setLong(2, routeControl_id);
			// The boolean is stored as the flag character 'Y' or 'N' in approvemanually_yn.
			stmt.setString(3, approveManually? "Y":"N");

			rs = stmt.executeQuery();

			// A count query yields one row even when nothing matches, so the else branch is only a
			// fallback.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
	    } catch (Exception e) {
	        // Any failure is passed to the handler and the method reports 0, so callers cannot
	        // tell an error from "none found".
	        ExceptionHandlerServer.handle(e);
			return 0;
	    } finally {
			DbUtils.close(rs, stmt);
	    }
	}


	@Override
	public void updateRouteTransaction(RouteTransaction rt) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// A null transaction is silently ignored, so nothing is written and no error is raised.
		if (rt != null) {
			// The user id and timestamp are read once here, so the approval and audit columns of
			// this row carry the same moment.
			long sysUserID = getSession().getSysUserProfile().getID();
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			try {
				/*****************************************************
				 *
				 * Update the database
				 *
				 *****************************************************/

				String sqlStatement = new StringBuilder("UPDATE routetransaction rt\n")
						.append("   SET rt.approvalstatus = ?,\n")
						.append(" rt.approvedbysystemuser_id = ?,\n")
						.append(" rt.approvaltimestamp = ?,\n")
						.append(" rt.processedstatus = ?,\n")
						.append( (rt.getReasonCode() != null && rt.getReasonCode().getID()>0) ?
								" rt.reasoncode_id  = ?,\n" : " ")
						.append(" rt.numbervalue1   = ?,\n")
						.append(" rt.numbervalue2   = ?,\n")
						.append(" rt.systemuser_id = ?, \n")
						.append(" rt.timestamp = ? ")
						.append(" where rt.routetransaction_id = ?\n")
						.toString();

				stmt = conn.prepareStatement(sqlStatement);
				int index = 1;

				stmt.setInt(index++, rt.getApprovalStatus());
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, timestamp);
				stmt.setInt(index++, rt.getProcessStatus());
				// This test must stay identical to the one that decides whether the reasoncode_id
				// placeholder is in the SQL. If they ever disagree, every later parameter shifts
				// by one and the update fails or writes values into the wrong columns.
				if (rt.getReasonCode() != null && rt.getReasonCode().getID()>0) {
					stmt.setLong(index++, rt.getReasonCode().getID());
				}
				// When no reason code is given, numbervalue1 takes parameter 5 instead of 6,
				// because the reason code placeholder was left out of the statement.
				stmt.setLong(index++, rt.getNumberValue1());
				stmt.setLong(index++, rt.getNumberValue2());
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, timestamp);

				// The transaction id binds last because it fills the WHERE placeholder at the end
				// of the statement.
				stmt.setLong(index++, rt.getID());
				stmt.executeUpdate();

			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs,stmt);
			}
		}



	}


	/**
	 *
	 * @param rt
	 * @return the computed frequency
	 * @throws ServerArchipelException
	 */
	private int determineFrequency(RouteTransaction rt) throws ServerArchipelException {
		DeliveryScheme ds = null;
		try {
			ProductListPerCustomer newPLPC = rt.getPlpc();
			if (newPLPC  == null ||
				 rt.getWearerInventory() == null ||
				 rt.getWearerInventory().getProduct() == null ||
				 rt.getWearerInventory().getSizeDefinition() == null) 	{
				// Missing customer product data, wearer inventory, product or size falls back to a
				// frequency of 1.
				return 1;
			}

			Product prod = rt.getWearerInventory().getProduct();
			SizeDefinition sizeDef = rt.getWearerInventory().getSizeDefinition();
			FinishingMethod fm = rt.getWearerInventory().getFinishingMethod();



			// Only merchandise of type 1 gets a computed frequency; every other type uses 1.
			if (prod.getTypeOfMerchandise() != 1) {
				return 1;
			}




			int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
			// The delayed even exchange code picks the rule: 0 uses the customer's
			// highest-frequency scheme for this product, size and finishing method; 5 gives 2; 6
			// gives 4; 7 uses the customer's own DEE scheme; any other value uses the spread
			// across the customer's schemes.
			if (delayedEvenExchange == 0) {
				//get the highest frequency delivery scheme for this customer, product, size and finishing method
				DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
				// A null finishing method, stop or lookup result throws here, and the catch below
				// turns that into a frequency of 1.
				return highestDS.getFrequency();
			} else if (delayedEvenExchange == 5) {
				return 2;
			} else if (delayedEvenExchange == 6) {
				return 4;
			} else if (delayedEvenExchange == 7) {
				ds = newPLPC.getDeeDeliveryScheme();
				// The scheme is loaded before its frequency is read, because the scheme reference
				// alone may not carry the frequency.
				this.genericLoadInfo(ds);
				return ds.getFrequency();
			} else {
				//use the frequency spread of the delivery schemes assigned to this customer
				return this.getFrequencyForOtherDeliverySchemes(rt.getStop().getCustomer().getID());
			}



		} catch (Exception e) {
			// Any error during the computation yields the default frequency of 1.
			ExceptionHandlerServer.handle(e);
			return 1;
		}

	}


	@Override
	public String getDBColumnByProperty(String property) {
		// Matching is exact and case-sensitive, so "approvalStatus" maps but "APPROVALSTATUS" does
		// not. A null property throws a NullPointerException.
		if (property.equals("ROUTECONTROL_ID")) return "RT.ROUTECONTROL_ID";
		if (property.equals("approvalStatus")) return "RT.APPROVALSTATUS";
		if (property.equals("processedStatus")) return "RT.PROCESSEDSTATUS";
		if (property.equals("routeTransactionType")) return "RT.ROUTETRANSACTIONTYPE_ID";
		if (property.equals("customer_link_id")) return "RT.customer_link_id";
		if (property.equals("route_transaction_ID")) return "RT.routetransaction_id";
		if (property.equals("numberValue1")) return "RT.numbervalue1";


		// Unknown properties are rejected rather than passed through, so only these fixed column
		// names can reach generated SQL.
		throw new IllegalArgumentException("Wrong property : " +property);


	}

	/**
	 *
	 * Method to return the difference between the highest and the lowest
	 * delivery frequency used by a customer
	 *
	 * @param customerID
	 * @return the frequency difference
	 * @throws ServerArchipelException
	 */
	private int getFrequencyForOtherDeliverySchemes(
			long customerID)
	throws ServerArchipelException {
		/******************************************************************
		 *
		 *  Fetch the rows using the PreparedStatement
		 *
		 ******************************************************************/
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {



			// The result is a spread, not a frequency. For example, schemes with frequencies 1, 2
			// and 4 give 4 - 1 = 3, and a single scheme gives 0.
			sqlStatement = "select max(d.frequency) - min(d.frequency)\n" +
			               "      from customerdeliveryscheme cd, deliveryscheme d    \n" +
			               "      where cd.customer_id = ?\n" +
			               "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";


			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();

			//There will always be one row in the result set.
				if (rs.next()) {
					// If the customer has no schemes, max and min are both NULL. getInt then
					// returns 0, not the fallback 1.
					return rs.getInt(1);
				} else {
					return 1;
				}

		} catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			// On any error the caller gets 1, the same default that determineFrequency uses.
			return 1;
	    } finally {
			DbUtils.close(rs, stmt);
	    }

	}



	@Override
	public void processRejectedTransForRouteControl(long routeControlID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement =
						"update routetransaction rt\n" +
						"   set rt.processedstatus    = ?,\n" +
						"       rt.systemuser_id      = ?,\n" +
						"       rt.processedbyuser_id = ?,\n" +
						"       rt.processedtimestamp = ?,\n" +
						"       rt.timestamp          = ?\n" +
						" where rt.approvalstatus = ?\n" +
						"   and rt.routecontrol_id = ?\n ";


			stmt = con.prepareStatement(sqlStatement);


			int idx = 1;
			// Rows with approval status 2 are given processed status 2. Running this again only
			// refreshes the user and time columns.
			stmt.setInt(idx++, 2);
			// The same session user is recorded both as the last modifier and as the processor.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			// The two timestamps come from separate clock reads, so they can differ by a
			// millisecond.
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, routeControlID);

			stmt.executeUpdate();


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			// No result set is opened here, so only the statement needs closing.
			DbUtils.close(stmt);
		}


	}




	@Override
	public void UpdateTransactionsForNewlyAddedPerson(long routeControlID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		try {

			//fill NUMBERVALUE3 from the matching reference transaction where it is still unset
			String sqlStatement =
						"update Routetransaction RTa\n" +
						"   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n" +
						"                             from RouteTransaction RTb\n" +
						"                            where RTb.Routetransactiontype_Id = ?\n" +
						"                              and RTa.NumberValue2 = RTb.Numbervalue2)\n" +
						" where RTa.Routetransactiontype_Id = ?\n" +
						"   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n" +
						"   and RTa.routecontrol_id = ?";


			// The subquery must return at most one row per target. Two matches make the database
			// reject the whole update, and no match writes NULL.
			stmt = con.prepareStatement(sqlStatement);


			int idx = 1;
			// Parameter 1 is the reference type inside the subquery; parameter 2 is the type of
			// the rows being filled.
			stmt.setInt(idx++, 214);
			stmt.setInt(idx++, 216);
			stmt.setLong(idx++, routeControlID);
			// The first update runs to completion before the second is prepared. Both use the same
			// connection, so they share its transaction.
			stmt.executeUpdate();



			//fill NUMBERVALUE8 from the matching reference transaction where it is still unset
			sqlStatement =
				"update Routetransaction RTa   set RTa.NumberValue8 = (select Rtb.Numbervalue1                        from RouteTransaction RTb                       where RTb.Routetransactiontype_Id = ?                           and RTa.NumberValue1 = RTb. NumberValue2)  where RTa.Routetransactiontype_Id = ?     and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))      and RTa.NumberValue1 is not null    and RTa.routecontrol_id = ?";


			// This statement differs from the first: it matches the reference row on NUMBERVALUE1
			// instead of NUMBERVALUE2, and it skips rows whose NUMBERVALUE1 is null.
			stmt1 = con.prepareStatement(sqlStatement);


			idx = 1;
			stmt1.setInt(idx++, 214);
			stmt1.setInt(idx++, 204);
			stmt1.setLong(idx++, routeControlID);

			stmt1.executeUpdate();


		} catch (Exception e) {
			// If the first update fails, the second is never run. The error goes to the handler
			// instead of propagating directly.
			ExceptionHandlerServer.handle(e);

		} finally {
			// Each statement is closed separately; stmt1 is still null if the failure happened
			// before it was prepared.
			DbUtils.close(stmt);
			DbUtils.close(stmt1);
		}


	}






	@Override
	public int hasOrdersPending(long routeControl_id, long routeTransCategory_id) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(distinct rt.routetransaction_id)\n" +
								  "  from routetransaction rt, routetransactiontype rtt\n" +
								  " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
								  "   and rtt.routetransactioncategory_id = ?\n" +
								  "   and rt.routecontrol_id = ?\n" +
								  "   and rt.approvalstatus = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransCategory_id);
			stmt.setLong(2, routeControl_id);
			// Only transactions with approval status 0 are counted, and the method returns that
			// count rather than a yes or no.
			stmt.setInt(3, 0);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			return 0;
	    } finally {
			DbUtils.close(rs, stmt);
	    }

	}


	/**
	 * If transAddWearer is true, it looks for the other transactions
	 * with the same master route transaction; otherwise for the other
	 * transactions of the same wearer with type 302 or 307.
	 * 
	 * @param routeTransaction The RouteTransaction we need to check.
	 * @param transAddWearer Whether to match on the master route transaction.
	 * @return The Array List of the matching route transactions.
	 * @throws ServerArchipelException 
	 */
	@Override
	public ArrayList<RouteTransaction> getRouteTransactionsWithSameMaster(
			RouteTransaction routeTransaction, boolean transAddWearer) throws ServerArchipelException{

		ArrayList<RouteTransaction> transactionList = null;
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The number of placeholders depends on transAddWearer: two when matching on the
			// master, four when matching on wearer and type. The bindings below must follow the
			// same branch.
			String sqlStatement = 
					new StringBuilder("select rt.routetransaction_id\n")
					.append("  from routetransaction rt\n")
					.append(" where rt.routetransaction_id != ?\n")
					.append(transAddWearer? 
							 " and rt.masterroutetransaction_id = ?\n"
							: " and rt.wearer_id = ?\n" +
							  " and rt.routetransactiontype_id in (?,?)\n")
					.toString();
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransaction.getID());
			
			if(transAddWearer){
				// A transaction without a master throws here. The catch then returns null, because
				// the list has not been created yet.
				stmt.setLong(2, routeTransaction.getMasterRouteTransaction().getID());				
			}else {
				stmt.setLong(2, routeTransaction.getWearer().getID());				
				// Only transactions of type 302 or 307 are matched in the wearer branch.
				stmt.setLong(3, 302L);
				stmt.setLong(4, 307L);
			}

			rs = stmt.executeQuery();
			
			// The list is created only after the query succeeds, so an empty list means no matches
			// and null means an error.
			transactionList = new ArrayList<>();

			while (rs.next()) {
				// Only the id is filled in; callers must load any other fields themselves.
				RouteTransaction rt = new RouteTransaction();
				rt.setID(rs.getLong(1));
				transactionList.add(rt);
			}
			return transactionList;
			
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
			return transactionList;
	    } finally {
			DbUtils.close(rs, stmt);
	    }

	}



}
