package obvatia.dal.customer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	
	@Override
	public void exportOracleAccountReceivableCustomerInfo(ABSResourceBundle res, PlantProcess plantprocess, String TAB) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;

		File exportFile = null;   
		BufferedWriter buf=null;
		
		try {
			conn = Transaction.getConnection();
			
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3);
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3);

			logOk.addMessageLine("");
			
			String exportDirName = null;
			String exportFileName = null;
			try {
				exportDirName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
			} catch (Exception ex) {
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system")+" "+"FINEXPORTDIRECTORY");
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}
			
			try {
				exportFileName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "FINEXPACCFILENAME");
			} catch (Exception ex) {
				logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system")+" "+"FINEXPACCFILENAME");
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}

			File dir = new File(exportDirName);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			exportFile = new File(dir.getPath()+File.separatorChar+exportFileName);
			try {
				buf=new BufferedWriter(new FileEncodingWriter(exportFile));
			} catch (Exception ex) {
				logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file")+" "+
						exportFile.getPath());
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}
				
					
			// Three row sets are joined with union all, so a customer can appear more than once:
			// 'S' with the visit address, 'B' with the invoice address, and, for customers whose
			// debtor is another customer, a second 'S' row using the debtor's billing info and
			// contact person. Only customers invoiced by a business unit of the given plant are
			// included. The three placeholders all take the plant ID. "order by 1" sorts by
			// customer number, so a customer's rows stay together.
			stmt = conn.prepareStatement(
				"select distinct c.customernumber, c.name, \n" +
				"				(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" +
				"				'S', a.street, a.street2, '', '',  \n" +
				"				a.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"				'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"				'', '', c.phoneno , '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber, m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end ), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n"+
				"        c.states_id \n"+
				"	from  customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"	      left outer join chain ch on c.chain_id = ch.chain_id, \n" + 
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"				customerbillinginfo cbi, address a, country, paymentterms pt,  \n" +
				"       marketsegment m \n" +
				"	where c.customer_id = ca.customer_id and \n" +
				"				ca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"				c.defaultbusinessunit_id = def.businessunit_id and \n" +
				"				c.customer_id = cbi.customer_id and \n" +
				"				c.visitaddress_id = a.address_id and \n" +
				"				c.country_id = country.country_id and \n" +
				"				cbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and " +
				"				b.plant_id = ? \n"+
				"union all \n"+
				"select distinct c.customernumber, c.name, \n" +
				"				(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" +
				"				'B', a.street, a.street2, '', '',  \n" +
				"				a.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"				'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" +
				"				'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n"+
				"        c.states_id \n"+				
				"	from customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"	      left outer join chain ch on c.chain_id = ch.chain_id, \n" +				
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"				customerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"	where c.customer_id = ca.customer_id and \n" +
				"				ca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"				c.defaultbusinessunit_id = def.businessunit_id and \n" +
				"				c.customer_id = cbi.customer_id and \n" +
				"				c.invoiceaddress_id = a.address_id and \n" +
				"				c.country_id = country.country_id and \n" +
				"				cbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and " +
				"				b.plant_id = ? \n"+
				"union all \n"+
				"select distinct c.customernumber, c.name, \n" +
				"				(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" +
				"				'S', a.street, a.street2, '', '',  \n" +
				"				a.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" +
				"				'', (select cp.name from contactperson cp where cp.customer_id = c.debtor_id and cp.invoicecontactperson = 'Y'), \n" +
				"				'', '', c.phoneno, '', \n" +
				"       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" +
				"       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" +
				"       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" +
				"       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" +
				"          from invoicefrequency x, customerbillinginfo y \n" +
				"          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" +
				"       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" +
				"       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" +
				"        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " +
				"        and d.customer_id = c.customer_id  ), \n"+
				"        c.states_id \n"+				
				"	from customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" +
				"	      left outer join chain ch on c.chain_id = ch.chain_id, \n" +				
				"       customeractivities ca, businessunit b, businessunit def,  \n" +
				"				customerbillinginfo cbi, address a, country, paymentterms pt, \n" +
				"       marketsegment m \n" +
				"	where c.customer_id = ca.customer_id and \n" +
				"				ca.invoicebusinessunit_id = b.businessunit_id and \n" +
				"				c.defaultbusinessunit_id = def.businessunit_id and \n" +
				"				c.customer_id != c.debtor_id and \n" +
				"				c.debtor_id = cbi.customer_id and \n" +
				"				c.visitaddress_id = a.address_id and \n" +
				"				c.country_id = country.country_id and \n" +
				"				cbi.paymentterms_id = pt.paymentterms_id and \n" +
				"       c.marketsegment_id = m.marketsegment_id and " +
				"				b.plant_id = ? \n"+
				"	order by 1");

			// All three bound values must be the same plant ID, one for each union branch. Adding
			// a branch needs another setLong.
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setLong(2, plantprocess.getPlant().getID());
			stmt.setLong(3, plantprocess.getPlant().getID());
			rs = stmt.executeQuery();
			
			int countColumns = rs.getMetaData().getColumnCount();
			
			double perc = 0;

			//--- exported fields
			Object o = null;
			StringBuilder line = null;
			long custNr;
			
			while (rs.next()) {
				line=new StringBuilder("");
				//----columns
				for (int i=1; i < countColumns; i++) {
					o = rs.getObject(i);
					// wasNull must be checked after getObject on the same column; a SQL null
					// becomes an empty field, so every line keeps the same number of TAB-separated
					// fields.
					if (!rs.wasNull()) {
						// The first column gets no leading TAB, so each line starts with the
						// customer number and has exactly countColumns fields.
						ABSUtil.concatenateStringsToStringBuilder(line,
								new String[]{((i == 1) ? "" : TAB), o.toString() });
					} else {
						ABSUtil.concatenateStringsToStringBuilder(line,
								new String[]{ ((i == 1) ? "" : TAB), ""});
					}
				}
				// last column (states_id) decides whether a tax percentage is exported
				rs.getLong(countColumns);
				if (rs.wasNull()) {
					// A customer without a state gets 0 as its tax percentage instead of a
					// looked-up rate.
					ABSUtil.concatenateStringsToStringBuilder(line,
							new String[]{((countColumns == 1) ? "" : TAB), "0"});
				} else {
					// Column 1 is c.customernumber, so the percentage lookup is keyed by customer
					// number, not customer_id.
					custNr = rs.getLong(1);
					perc = getPercentageForExport(custNr);
					ABSUtil.concatenateStringsToStringBuilder(line,
							new String[]{((countColumns == 1) ? "" : TAB), String.valueOf(perc)});
				}

				buf.write(line.toString());
				buf.newLine();
			}
			// Everything written so far is flushed even if some rows were skipped. On an SQL or IO
			// error partway through, the file keeps the lines written before the error.
			buf.flush();
		} catch (IOException | ServerArchipelException | SQLException ex) {
			ExceptionHandlerServer.handle(ex, " ");
		} finally {
			// The writer is closed before the statement and the logs are ended. Any exception here
			// is only handled, so later cleanup steps after a failing one are skipped.
			try {
				if (buf!=null)
					buf.close();
				DbUtils.close(rs, stmt);
				
				if (logFailed != null) {
					logFailed.end();
				}
				if (logOk != null) {
					logOk.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	
	
	
	private double getPercentageForExport(long custNr) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The sum is a float and is widened to double on return, so the exported value can show
		// float rounding, for example 7.2 exported as 7.199999809265137.
		float perc = 0;
		
		try {
			Connection con = Transaction.getConnection();
			// States, cities and counties each contribute one rate of taxtype 1. Cities must have
			// type 1 and counties type 2. With the nested left joins, a missing rate row leaves
			// that authority's columns null instead of dropping the customer.
			String sqlStatement = "	select c.states_id, s.startdatetaxrate, s.oldtaxrate, s.newtaxrate, "+
			" c.citytaxauthority_id, t.startdatetaxrate, t.oldtaxrate, t.newtaxrate, "+ 
			" c.countytaxauthority_id, t1.startdatetaxrate, t1.oldtaxrate, t1.newtaxrate "+
			" FROM customer c "+
			" left outer join statestaxrate s on c.states_id = s.states_id and s.taxtype = 1 "+
	    " left outer join (citycounty cc "+
      "            left join citycountytaxrate t "+ 
      "               on  cc.citycounty_id = t.citycounty_id and  t.taxtype = 1 )"+
      "              on  c.citytaxauthority_id = cc.citycounty_id and cc.type = 1 "+
			" left outer join (citycounty cc1 "+
      "                left join citycountytaxrate t1 "+
      "                 on  cc1.citycounty_id = t1.citycounty_id and  t1.taxtype = 1 )"+
      "               on  c.countytaxauthority_id = cc1.citycounty_id and cc1.type = 2 "+
			" where c.customernumber = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custNr);
			rs = stmt.executeQuery();
			Date d;
	    Date today = new Date(System.currentTimeMillis());
			// customernumber may match several rows, or one join may return several rate rows.
			// Every returned row is added to the sum. For example, state 6.0 plus county 1.5 gives
			// 7.5.
			while (rs.next()) {
				//state
				rs.getLong(1);
				if (!rs.wasNull()) {
					d = rs.getDate(2);
					// Until startdatetaxrate is reached the old rate applies, and from that day on
					// the new rate. The result depends on how compareSQLDates handles a null start
					// date.
					if (ABSUtil.compareSQLDates(d, today) > 0) {
						perc += rs.getDouble(3);
					} else {
						perc += rs.getDouble(4);
					}
				}
				//city
				rs.getLong(5);
				if (!rs.wasNull()) {
					d = rs.getDate(6);
					if (ABSUtil.compareSQLDates(d, today) > 0) {
						perc += rs.getDouble(7);
					} else {
						perc += rs.getDouble(8);
					}
				}
				//county
				rs.getLong(9);
				if (!rs.wasNull()) {
					d = rs.getDate(10);
					if (ABSUtil.compareSQLDates(d, today) > 0) {
						perc += rs.getDouble(11);
					} else {
						perc += rs.getDouble(12);
					}
				}
			}
			return perc;
		} catch (Exception e) {
			// On any error the partial sum is returned after handling, not an exception.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return perc;
	}
	
	

	@Override
	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException {
		return importPaymentConditionsFromFromAxapta(updateInfo, logFailed, res, null);
	}
	
	@Override
	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res, PlantProcess plantprocess) throws ServerArchipelException {
		Connection conn = null;                                                                                            
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			long customerNumber;
			try {
				// The customer number goes through intValue, so values beyond the int range wrap
				// before being used as a long parameter.
				customerNumber = Long.valueOf((String)updateInfo.get(0)).intValue();
			} catch (NumberFormatException nfe) {
				// A non-numeric account number is turned into a message exception. The outer catch
				// logs it against ACCOUNTNR and returns false.
				throw new Exception(getResourceBundle().getString("msgImportFromAxapta_5"));
			}
			
			String paymentCode = (String)updateInfo.get(1);
			int defaultPaymentType = 1;
			try {
				// Without a plant process the global setting is used. If the setting can't be
				// read, the payment type stays 1 and the import goes on.
				if (plantprocess == null) {
					defaultPaymentType = AppServer.getIntSettingValue("DEFAULTPAYMENTTYPE");
				} else {
					defaultPaymentType = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEFAULTPAYMENTTYPE"); 
				}
			} catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting DEFAULTPAYMENTTYPE");
			}
			// Payment method INCC always maps to payment type 6, and every other code maps to the
			// default. A null in element 2 throws, which the outer catch reports.
			int paymentType = ((String)updateInfo.get(2)).equals("INCC") ? 6 : defaultPaymentType;
			String bankAccount = (String)updateInfo.get(3);
			
			conn = Transaction.getConnection();
			
			//get the customer_id
			stmt = conn.prepareStatement("select customer_id, debtor_id from customer where customernumber = ?");
			stmt.setLong(1, customerNumber);
			rs = stmt.executeQuery();
			
			// An unknown customer is logged as failed and skipped, not treated as an error.
			if (!rs.next()) {
				logFailed.addMessageLine(
						getResourceBundle().getString("Customer")+" "
						+customerNumber+" "
						+getResourceBundle().getString("msgImportFromAxapta_6"));
				return false;
			}
			long customerID = rs.getLong(1);
			long debtorID = rs.getLong(2);
			
			// Only customers that are their own debtor are updated; customers billed through
			// another debtor are refused.
			if (customerID != debtorID) {
				logFailed.addMessageLine(
						getResourceBundle().getString("Customer")+" "
						+customerNumber+" "
						+getResourceBundle().getString("msgImportFromAxapta_7"));
				return false;
			}
			
			// The first statement must be closed here, because the variable is reassigned. The
			// finally block only closes the last statement.
			stmt.close();
			long sysUserID = getSession().getSysUserProfile().getID();
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			
			// Both updates share one timestamp and user so the two rows stay consistent. Commit or
			// rollback is left to the surrounding transaction.
			stmt = conn.prepareStatement("update customer set paymenttype = ?, systemuser_id = ?, timestamp = ? where customer_id = ?");
			stmt.setInt(1, paymentType);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
			stmt.close();
			
			stmt = conn.prepareStatement(
				"update customerbillinginfo \t" +
				"set paymentterms_id = (select paymentterms_id from paymentterms where code = ?), \t" +
				"		bankaccount = ?, systemuser_id = ?, timestamp = ? \t" +
				"where customer_id = ?");
			stmt.setString(1, paymentCode);
			stmt.setString(2, bankAccount);
			stmt.setLong(3, sysUserID);
			stmt.setTimestamp(4, timestamp);
			stmt.setLong(5, customerID);
			stmt.executeUpdate();
			
			return true;
			
		} catch (Exception ex) {
			logFailed.addMessageLine(
					"ACCOUNTNR "+(String)updateInfo.get(0)+": "+ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	

	@Override
	public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select splitinvoices from customer where customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A missing customer returns 0, the same as a customer with no split invoices. An
			// error also yields 0 after handling.
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}


}
