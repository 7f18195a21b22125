package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport {

	/**
	 * Update email or fax status for a collection of invoiceHeaders.
	 * 
	 * @param invoiceHeaders
	 *            Collection of InvoiceHeader ids to update
	 * @param email
	 *            true to set the email status, false to set the fax status
	 */
	@Override
	public void updateInvoiceHeaderEmailFaxStatus(ArrayList invoiceHeaders, boolean email) throws ServerArchipelException {
		// A null or empty list returns early; otherwise the IN clause would be empty and the
		// statement invalid.
		if (invoiceHeaders == null || invoiceHeaders.size() == 0)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder("UPDATE INVOICEHEADER ")
				.append(email ? "SET emailstatus     =  ? , " : "set faxstatus = ?, ")
				.append("SYSTEMUSER_ID   = ?, ").append("TIMESTAMP       = ? ")
				.append("WHERE invoiceheader_id   in (").append(getParams(invoiceHeaders.size())).append(")").toString();
			stmt = con.prepareStatement(sqlStatement);
			// The chosen status column is always set to 1, whichever of email or fax is being
			// updated.
			stmt.setInt(1, 1);
			stmt.setLong(2,         getSession().getSysUserProfile() .getID()      );
			stmt.setTimestamp(3,   new Timestamp(System.currentTimeMillis()) );	

			for (int i=0; i<invoiceHeaders.size(); i++)
				stmt.setLong(i+4, (Long)invoiceHeaders.get(i));

			stmt.executeUpdate();
			// This method commits on its own, so everything pending on the shared transaction
			// connection is committed along with this update.
			Transaction.commit();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, Plant plant) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceHeader> invoicesToBeExported = new ArrayList<InvoiceHeader>();
		try {
			String sqlStatement = "select ih.invoiceheader_id,\n" + 
					"       ih.invoicenumber,\n" + 
					"       bu.code,\n" + 
					"       pih.invoiceheader_id,\n" + 
					"       pih.invoicenumber,\n" + 
					"       delt.customernumber,\n" + 
					"       l.language_id,\n" + 
					"       l.code,\n" + 
					"       debt.customer_id,\n" + 
					"       debt.customernumber,\n" + 
					"       debt.name,\n" + 
					"       ih.invoicedate,\n" + 
					"       ih.splitupcode,\n" + 
					"       ih.invoicefrequency_id,\n" + 
					"       ifq.invoicefrequencynumber,\n" + 
					"       ih.extraname1,\n" + 
					"       ih.zipcode, \n" + 
					"       ih.city, \n" + 
					"       ih.endyear, \n" + 
					"       bu.legalentity_id, \n" + 
					"       (select le.code \n" + 
					"          from legalentity le \n" + 
					"         where le.legalentity_id = bu.legalentity_id), \n" + 
					"       ih.splitlevel, ih.splitupdescription, ih.contactpersonname " + 
					"  from invoiceheader ih\n" + 
					"  left outer join invoiceheader pih\n" + 
					"    on ih.parentinvoiceheader_id = pih.invoiceheader_id, businessunit bu,\n" + 
					" customer debt, customer delt, languages l, invoicefrequency ifq\n" + 
					" where ih.invoicebusinessunit_id = bu.businessunit_id\n" + 
					"   and ih.deltocustomer_link_id = delt.customer_id\n" + 
					"   and delt.language_id = l.language_id\n" + 
					"   and ih.billtocustomer_link_id = debt.customer_id\n" + 
					"   and ih.invoicefrequency_id = ifq.invoicefrequency_id\n" + 
					"   and bu.plant_id = ?\n" + 
					"   and ih.documenttype = ?\n" + 
					"   and ih.status_id = (select s.status_id\n" + 
					"                         from status s\n" + 
					"                        where s.statustype = ?\n" + 
					"                          and s.code = ?)\n" + 
					"   and ih.pdfarchived = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			// Bind order follows the placeholders: plant, document type, status type, status code,
			// then the archived flag.
			int idx = 1;
			stmt.setLong(idx++, plant.getID());
			stmt.setInt(idx++, 1);
			stmt.setString(idx++, "IN");
			stmt.setString(idx++, "2");
			// Only headers whose pdfarchived flag is still "N" are selected, so a header drops out
			// of later runs once that flag changes.
			stmt.setString(idx++, "N");

			rs = stmt.executeQuery();
			InvoiceHeader ih = null;
			// Columns are read strictly by position, so the order of the get calls must match the
			// select list exactly; adding a column means updating both.
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);

				ih = new InvoiceHeader(id);
				ih.setInvoiceNumber(rs.getLong(idx++));

				BusinessUnit invoiceBU = new BusinessUnit();
				invoiceBU.setCode(rs.getString(idx++));
				ih.setInvoiceBusinessUnit(invoiceBU);

				// Parent columns are optional because of the left outer join; wasNull must be read
				// right after getLong on the same column, before any other get call.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.setParentInvoiceHeaderID(id);
					ih.setParentInvoiceHeaderNumber(rs.getLong(idx++));
				} else {
					// -999 marks a header with no parent invoice, so callers can tell it apart
					// from a real parent id.
					ih.setParentInvoiceHeaderID(-999L);
					ih.setParentInvoiceHeaderNumber(-999L);
					// The parent number column is skipped so idx stays aligned with the select
					// list for every later column.
					idx++;
				}

				Customer delToCust = new Customer();
				delToCust.setNumber(rs.getLong(idx++));
				Language language = new Language(rs.getLong(idx++));
				language.setCode(rs.getString(idx++));
				delToCust.setLanguage(language);
				ih.setCustomer(delToCust);

				Customer billToCust = new Customer(rs.getLong(idx++));
				billToCust.setNumber(rs.getLong(idx++));
				billToCust.setName(rs.getString(idx++));

				ih.setBillToCustomer(billToCust);
				// The debtor is built from the bill-to customer, sharing its id and number rather
				// than being read from a separate column.
				ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
				ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());
				ih.setInvoiceDate(rs.getDate(idx++));
				ih.setSplitUpCode(rs.getString(idx++));
				InvoiceFrequency frequency = new InvoiceFrequency(rs.getLong(idx++));
				frequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
				ih.setInvoiceFrequency(frequency);
				ih.setExtraName1(rs.getString(idx++));
				ih.setZipCode(rs.getString(idx++));
				ih.setCity(rs.getString(idx++));
				ih.setEndYear(rs.getInt(idx++));
				// bu.legalentity_id can be null; in that case the legal entity code subquery
				// column is skipped, keeping idx aligned.
				long legalEntityId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ih.getInvoiceBusinessUnit().setLegalEntity(
							new LegalEntity(legalEntityId));
					ih.getInvoiceBusinessUnit().getLegalEntity().setCode(rs.getString(idx++));
				} else {
					ih.getInvoiceBusinessUnit().setLegalEntity(null);
					// Skipping the code column here keeps the following splitlevel, description
					// and contact person reads on their own columns.
					idx++;
				}
				ih.setSplitLevel(rs.getInt(idx++));
				ih.setSplitUpDesc(rs.getString(idx++));
				ih.setContactPerson(new ContactPerson());
				ih.getContactPerson().setName(rs.getString(idx++));
				invoicesToBeExported.add(ih);
			}
			return invoicesToBeExported;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return invoicesToBeExported;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	@Override
	public void updateInvoiceHeaderEdiInfoForResendOIOUBL (ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		// Setting edidate to null for each header lets the OIOUBL export pick these invoices up
		// again.
		String sqlUpdate = "UPDATE invoiceheaderediinfo ihei SET ihei.edidate = null WHERE ihei.invoiceheader_id = ? ";
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlUpdate);
			// One execute per header on the same prepared statement; nothing is committed here, so
			// the caller's transaction decides.
			for (InvoiceHeader ih : invoiceHeaders) {
				stmt.setLong(1, ih.getID());
				stmt.executeUpdate();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void exportToPocWin4(long systemUser_ID, String exportCustomers, String exportInvoices) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try 
		{ 
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call PACK_POCWIN.Export2PocWin4 (?, ?, ?, ?)}");										
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++,	systemUser_ID);		
			stmt.setString(idx++, exportCustomers);
			stmt.setString(idx++, exportInvoices);		
			stmt.execute();	
		} 
		finally { DbUtils.close(stmt); }
	}



	/**	
	 * This calls database procedure to export OIOUBL invoices
	 */
	@Override
	public void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws SQLException
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try 
		{ 
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call EXPORTINVOICESOIOUBL(?, ?, ?, ?, ?)}");										
			int idx = 1;

			// Parameters 1 and 4 are always passed as numeric nulls; only the job part id,
			// business unit and file prefix carry values.
			stmt.setNull(idx++, java.sql.Types.NUMERIC);

			stmt.setLong(idx++, absLogProcessJobPartID);

			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

			stmt.setNull(idx++, java.sql.Types.NUMERIC);

			// The last argument is "ABS1_OIOUBL_" followed by the current business unit code, for
			// example "ABS1_OIOUBL_" plus "XY" gives "ABS1_OIOUBL_XY".
			stmt.setString(idx++, new StringBuilder("ABS1_OIOUBL_").append(getSession().getCurrentBusinessUnit().getCode()).toString());
			
			stmt.execute();
		} 
		finally { DbUtils.close(stmt); }
	}


	/**
	 * @return map<Integer, Object> holding the out parameters 4 and 5, keyed by their index
	 */
	@Override
	public Map<Integer, Object> exportToFinanceSun (long systemUser_ID, int period) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		try 
		{ 
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call EXPORT2FINANCESUN(?, ?, ?, ?, ?)}");							
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++,	systemUser_ID);
			// The period is passed as text here, while exportToBGG binds it as an int.
			stmt.setString(idx++, new StringBuilder(String.valueOf(period)).toString());
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			// Out parameters are read by their position in the call, and the map keys use those
			// same positions.
			map.put(4, stmt.getInt(4));
			map.put(5, stmt.getString(5));
			return map;
		} 
		finally { DbUtils.close(stmt); }						
	}



	/**
	 * @return map<Integer, Object> holding the out parameters 4 and 5, keyed by their index
	 */
	@Override
	public Map<Integer, Object> exportToBGG (long systemUser_ID, int period) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		try 
		{ 
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call EXPORT2BGG(?, ?, ?, ?, ?)}");							
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++,	systemUser_ID);
			stmt.setInt(idx++, period);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			map.put(4, stmt.getInt(4));
			map.put(5, stmt.getString(5));
			return map;
		} 
		finally { DbUtils.close(stmt); }						
	}



	/**
	 * @return map<Integer, Object> holding the out parameters 5, 6 and 7, keyed by their index
	 */
	@Override
	public Map<Integer, Object> exportARExchecker (long reportRunID, String divisionCode, long systemUser_ID) throws SQLException 
	{
		Connection conn = null;
		CallableStatement stmt = null;
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		try 
		{ 
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call EXPORTAREXCHECKER(?, ?, ?, ?, ?, ?, ?)}");							
			int idx = 1;
			stmt.setLong(idx++, reportRunID);
			stmt.setString(idx++, divisionCode);
			stmt.setLong(idx++,	systemUser_ID);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			// Out parameter 5 is text, 6 an integer and 7 text, matching the order of the
			// registerOutParameter calls above.
			map.put(6, stmt.getInt(6));
			map.put(5, stmt.getString(5));
			map.put(7, stmt.getString(7));
			return map;
		} 
		finally { DbUtils.close(stmt); }						
	}




@Override
public void exportInvoicesToEDIFakt (Customer masterAccount, Date fromDate, Date toDate) throws SQLException 
{
	Connection conn = Transaction.getConnection();
	CallableStatement stmt = null;
	try {
		stmt = conn.prepareCall("{call sgs_export_v_eis(?, ?, ?)}");
		stmt.setLong(1, masterAccount.getNumber());
		stmt.setDate(2, fromDate);
		stmt.setDate(3, toDate);
		stmt.execute();
	} finally { DbUtils.close(stmt); }
}



@Override
public void exportInvoiceData (boolean notexported, String minbucode, String maxbucode, long mincustomer, long maxcustomer, java.sql.Date mindate, java.sql.Date maxdate, long abslogprocessjobid) throws ServerArchipelException
{	
	CallableStatement stmt = null;
	try
	{ 		 	  	
		Connection conn = Transaction.getConnection();
		stmt = conn.prepareCall("{call importpaymentsauj.exportinvoicedata(?, ?, ?, ?, ?, ?, ?, ?, ?)}");								
		// Without a user profile, -1 is sent as the user id.
		long systemUser_id = (getSession().getSysUserProfile()!=null)?getSession().getSysUserProfile().getID():-1;
		stmt.setLong(1, abslogprocessjobid);
		stmt.setLong(2, systemUser_id);
		// The boolean is passed as 1 or 0 because the procedure takes a number.
		stmt.setInt(3,(notexported?1:0));
		stmt.setString(4, minbucode);
		stmt.setString(5, maxbucode);
		stmt.setLong(6, mincustomer);
		stmt.setLong(7, maxcustomer);
		stmt.setDate(8, mindate);
		stmt.setDate(9, maxdate);
		stmt.execute();
	}
	catch (Exception e) { ExceptionHandlerServer.handle(e); }
	finally
	{
		// Closing errors are caught here too, so a failing close cannot hide or replace the
		// handled exception.
		try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
	}
}


	@Override
	@Deprecated
	public void store(PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception {}

	@Override
	@Deprecated
	public long create(PreparedStatement stmt, PersistentObject po,	long sysUserID) throws Exception {
		// The create method stores nothing and returns -1 in place of an id.
		return -1L;
	}

	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, PersistentObject obj)
			throws Exception {}

}
