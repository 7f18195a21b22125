/*
 * Reads and updates invoice headers and related rows through JDBC on the connection taken from
 * Transaction, for bank collection export, Hungarian tax export, numbering, web display and
 * stored-procedure runs. Most methods follow one shape: prepare a statement, bind values in the
 * order their placeholders appear, map rows onto a DTO or return value, pass exceptions to
 * ExceptionHandlerServer.handle, and close the result set and statement (never the connection) in
 * finally. The Clieop03 export streams one query's rows to an exporter, writing a header only when
 * a first row exists. The Hungarian tax export methods share one base SELECT, narrowed by a
 * type-specific condition, and one row mapper that loads the credited invoice for credit exports.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.DTOExportClieop03;
import obvatia.bl.billing.ExportAutomaticCollectionFileClieop03;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dto.ws.taxhu.DTOCreditedInvoiceInfo;
import obvatia.dto.ws.taxhu.DTOCustomerInfo;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Extends PDGenericInvoiceHeader, from which it takes getSession() and the other unqualified
 * helpers. The only state it adds is the pdStatus reference, so calls share nothing but the
 * transaction connection.
 */
@Repository
public final class PDInvoiceHeader extends PDGenericInvoiceHeader implements IPDInvoiceHeader {

	/**
	 * Values for the invoiceType argument of the HU tax export methods.
	 * getSQLStringInvoicesForHUTaxExport switches on the literals 1, 2 and 3, which match these,
	 * and the row mapper compares against the credit constant.
	 */
	public static final int EXPORT_REGULAR_INVOICES_TO_HUTAX = 1;
	public static final int EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX = 2;
	public static final int EXPORT_CREDIT_INVOICES_TO_HUTAX = 3;

	/**
	 * Consolidated invoices here are headers whose parent id points at themselves, so child
	 * invoices of a consolidation do not match.
	 */
	private static final String CONDITION_FOR_CONSOLIDATED_INVOICES_TO_EXPORT_TO_HUTAX = "   and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID \n";
	/**
	 * NVL turns null into 0, so a null and a 0 parent or credited id both count as absent.
	 */
	private static final String CONDITION_FOR_REGULAR_INVOICES_TO_EXPORT_TO_HUTAX = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n   and nvl(CREDITEDINVOICEHEADER_ID, 0) = 0\n";
	/**
	 * No parent, but a positive credited-invoice id, i.e. a header that credits another one.
	 */
	private static final String CONDITION_FOR_CREDITED_INVOICES_TO_EXPORT_TO_HUTAX = "   and nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0\n   and nvl(IH.CREDITEDINVOICEHEADER_ID, 0) > 0\n";

	/**
	 * Its two placeholders are the invoice status, then the document type, and every caller binds
	 * them first. Column order is the order mapResultSetInvoicesForExportHU reads by index, so
	 * CREDITEDINVOICEHEADER_ID must stay last (column 22). The tax fulfilment date comes from a
	 * scalar subquery that yields null when the view has no row. Appended conditions start with
	 * 'and' because this text ends after a WHERE clause.
	 */
	private static final String SELECT_FIELDS_FOR_EXPORT_INVOICES_HU = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.ZIPCODE, IH.COUNTY, IH.CITY, IH.STREET,"
			+ "IH.HOUSENUMBER, IH.INVOICEDATE, IH.STARTDATE, IH.ENDDATE, IH.FINALIZATIONTIMESTAMP, IH.PAYTHISAMOUNT, IH.TOTALAMOUNTEXCLVAT, IH.ROUNDINGAMOUNT, \n"
			+ "\t\t\t\t\t\t\t\t(select V.TAXFULLFIMENTDATE from V_INVOICEHEADER_SMG V where V.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), CU.VATNUMBER, "
			+ "CU.LEGALNAME, (select C.CODE from COUNTRY C where C.COUNTRY_ID = CU.COUNTRY_ID) CONTRYCODE,\n"
			+ "\t\t\t\t\t\t\t\tCR.CODE CURRENCYCODE, CR.DECIMALS, CR.INVOICEAMOUNTDECIMALS, IH.CREDITEDINVOICEHEADER_ID\n" 
			+ "  from INVOICEHEADER IH, BUSINESSUNIT BU, CUSTOMER CU, CURRENCY CR\n" + " where BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n"
			+ "   and IH.CURRENCY_ID = CR.CURRENCY_ID\n" + "   and IH.STATUS_ID = ?\n" 
			+ "   and IH.DOCUMENTTYPE = ? \n" + "   and IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n";

	/**
	 * Used only by collectDataAndCallExportClieop03 to turn a status type and code into a status
	 * ID.
	 */
	private IPDStatus pdStatus;

	public PDInvoiceHeader() {
		super("SEQ_INVOICE_", 1);
	}

	/**
	 * When no row matches or REFERENCE is null, the header keeps its current reference, because
	 * wasNull is tested after getBigDecimal before anything is set.
	 */
	@Override
	public void loadInfoForExportFIBU(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BigDecimal ref;
		final String sqlString = "SELECT reference FROM InvoiceHeader WHERE invoiceHeader_id = ?";

		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeader.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				ref = rs.getBigDecimal(1);
				if (!rs.wasNull()) {
					invoiceHeader.setReference(ref);
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * A missing row leaves the date untouched, but a null column overwrites it with null.
	 */
	@Override
	public void loadInvoiceDateForExportFIBU(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final String sqlString = "SELECT j.invoicedate FROM invoiceheader j WHERE j.invoiceheader_id = ?";

		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeader.getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				invoiceHeader.setInvoiceDate(rs.getDate(1));
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The query has no ORDER BY, so when several headers match the route and delivery customer,
	 * the database order decides which date is returned. Null is returned when none match.
	 */
	@Override
	public Date getInvoiceDateForRouteControlAndCustomer(final long routeControlID, final long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date invoiceDate = null;
		final String sqlString = "SELECT ih.invoicedate FROM invoiceheader ih WHERE ih.routecontrol_id = ? and ih.deltocustomer_link_id = ?";

		try {
			try {
				con = Transaction.getConnection();
				stmt = con.prepareStatement(sqlString);
				stmt.setLong(1, routeControlID);
				stmt.setLong(2, customerID);

				rs = stmt.executeQuery();
				if (rs.next()) {
					invoiceDate = rs.getDate(1);
				}
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceDate;
	}

	/**
	 * Selects the invoices to collect and sets the progress bar to their count. When at least one
	 * row exists, it builds the batch header from four small lookups, writes it, and passes each
	 * row to exporter.exportInvoice through one reused DTO. It then writes the closing lines.
	 * Runtime exceptions are rethrown unchanged; checked ones go to the handler.
	 */
	@Override
	public void collectDataAndCallExportClieop03(final ExportAutomaticCollectionFileClieop03 exporter, final ArrayList selectedBUs,
			final java.util.Date fromInvoiceDate, java.util.Date toInvoiceDate, final long fromInvoiceNumber, final long toInvoiceNumber,
			final boolean reSend) throws ServerArchipelException {
		final DTOExportClieop03 dto = new DTOExportClieop03();
		Connection con = null;
		PreparedStatement stmtHeader = null;
		PreparedStatement stmtInvoices = null;
		ResultSet rsHeader = null;
		ResultSet rsInvoices = null;

		String sqlStringHeader = null;
		String sqlStringInvoices = null;
		int index = 0;
		int rsIdx = 0;
		int units = 0;

		try {
			con = Transaction.getConnection();

			// Column 1 is the laundry bank institution, used only for the header lookup. Row
			// mapping starts at column 2. Columns: 2 id, 3 amount, 4 document type, 5 bill-to
			// name, 6 contact person, 7 client name, 8 customer number, 9 invoice number, 10
			// account, 11 eleven-proof, 12 city, 13 unit code, 14-15 customer billing account and
			// institution, 16-17 client billing account and institution.
			sqlStringInvoices = "select ihe.laundrybankinstitution_id, ih.invoiceheader_id, ih.paythisamount,ih.documenttype, ih.billtocustomername, ih.contactpersonname, ihc.name, ih.billtocustomernumber, ih.invoicenumber,\n"
					+ "       ihe.bankaccount,\n"
					+ "       (select elevenproof\n"
					+ "          from bankinstitution\n"
					+ "         where bankinstitution_id = ihe.bankinstitution_id),\n"
					+ "       ih.city,\n"
					+ "       ibu.code, cb.bankaccount, cb.bankinstitution_id, cc.bankaccountnumber , cc.bankinstitution_id";

			// Client rows and client billing info are outer-joined, so non-client invoices still
			// appear, with nulls in columns 7, 16 and 17. Customer, billing info, bank
			// institution, business unit and extra info are inner-joined, so an invoice lacking
			// any of them is left out.
			sqlStringInvoices = sqlStringInvoices + "   from invoiceheader          ih left outer join invoiceheaderclient ihc on ihc.invoiceheader_id = ih.invoiceheader_id left outer join clientbillinginfo cc on cc.client_id = ihc.client_link_id " +
					" ,       customer               cu,\n"
					+ "       customerbillinginfo    cb,\n" + "       bankinstitution        cbi,\n"
					+ "       businessunit           ibu,\n" + "\t\t\t\tinvoiceheaderextrainfo ihe\n" + " where cu.customer_id = ih.billtocustomer_link_id\n"
					+ "   and cb.customer_id = ih.billtocustomer_link_id\n" + "   and cbi.bankinstitution_id = cb.bankinstitution_id\n"
					+ "   and ibu.businessunit_id = ih.invoicebusinessunit_id\n" + "\t\tand ih.invoiceheader_id = ihe.invoiceheader_id\n";

			// Optional filters are appended only when given. The binding block below must test the
			// same conditions in the same order to keep placeholder positions aligned: with two
			// units and only a from-date, the units take 1 and 2 and the date takes 3.
			if (selectedBUs != null && selectedBUs.size() > 0) {
				sqlStringInvoices = sqlStringInvoices + " and " + ABSUtil.prepareConditionsForSqlInSplitted("ih.invoicebusinessunit_id", selectedBUs.size());
			}

			if (fromInvoiceDate != null) {
				sqlStringInvoices = sqlStringInvoices + "   and ih.invoicedate >= ?\n";
			}

			if (toInvoiceDate != null) {
				sqlStringInvoices = sqlStringInvoices + "   and ih.invoicedate <= ?\n";
			}

			// A number of 0 or less means no bound on that side.
			if (fromInvoiceNumber > 0) {
				sqlStringInvoices = sqlStringInvoices + "   and ih.invoicenumber >= ?\n";
			}

			if (toInvoiceNumber > 0) {
				sqlStringInvoices = sqlStringInvoices + "   and ih.invoicenumber <= ?\n";
			}

			// reSend flips the exportclieop03 test: false picks invoices never stamped (null),
			// true picks those already stamped by updateExportClieop03. Ordering by invoice number
			// fixes the order in which rows reach the exporter.
			sqlStringInvoices = sqlStringInvoices + "   and ih.documenttype in (?, ?)\n" + "   and ih.creditedinvoiceheader_id is null\n"
					+ "   and ih.totalamountexclvat > ?\n" + "   and (ih.parentinvoiceheader_id = ih.invoiceheader_id or\n"
					+ "       ih.parentinvoiceheader_id is null)\n" + "   and ih.status_id = ?\n" + "   and ih.exportclieop03 is " + (reSend ? "not" : "") + " null\n"
					+ "   and ihe.paymenttype = ?\n" + "   and exists (select 1 from artransaction art where art.invoiceheader_id = ih.invoiceheader_id and art.exportstatus = ?)\n"
					+ "   order by ih.invoicenumber";

			// Scroll-insensitive and read-only, so the row count can be taken before the rows are
			// read with next().
			stmtInvoices = con.prepareStatement(sqlStringInvoices, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			index = 1;

			if (selectedBUs != null && selectedBUs.size() > 0) {
				final Iterator iterator = selectedBUs.iterator();
				while (iterator.hasNext()) {
					stmtInvoices.setLong(index++, ((BusinessUnit) iterator.next()).getID());
				}
			}

			if (fromInvoiceDate != null) {
				stmtInvoices.setDate(index++, new Date(fromInvoiceDate.getTime()));
			}

			if (toInvoiceDate != null) {
				stmtInvoices.setDate(index++, new Date(toInvoiceDate.getTime()));
			}

			if (fromInvoiceNumber > 0) {
				stmtInvoices.setLong(index++, fromInvoiceNumber);
			}

			if (toInvoiceNumber > 0) {
				stmtInvoices.setLong(index++, toInvoiceNumber);
			}

			// Binds 1 and 3 for the document-type IN list (3 marks a client invoice in the mapping
			// below), then 0 as the lower limit for the amount excluding VAT.
			stmtInvoices.setInt(index++, 1);
			stmtInvoices.setInt(index++, 3);
			stmtInvoices.setInt(index++, 0);

			// The status is looked up by type IN and code 2 through pdStatus, which fills in its
			// ID. That ID fills the status placeholder, followed by payment type 6 and AR export
			// status 2.
			Status settled = new Status();
			settled.setStatusType("IN");
			settled.setCode("2");

			pdStatus.loadByUniqueIndex(settled);

			stmtInvoices.setLong(index++, settled.getID());
			stmtInvoices.setInt(index++, 6);
			stmtInvoices.setInt(index++, 2);

			rsInvoices = stmtInvoices.executeQuery();

			try {
				units = ABSUtil.getRowCount(rsInvoices);
			} catch (final SQLException ex) {
				ExceptionHandlerServer.handle(ex);
			}

			// The bar is capped at 99999 units, so 120000 rows show as 99999.
			exporter.getProxyPL().setNoOfUnitsBar(Math.min(units, 99999));

			// The header is built and written only when a first row exists. With no rows, control
			// falls through to writeClosingLines with the DTO's default decimals.
			if (rsInvoices.next()) {
				// NVL turns an empty MAX into 0, so the day's first batch gets 1; with batches 1
				// and 2 already created today, this one gets 3.
				sqlStringHeader = "select nvl(max(cb.sequencenumber), 0) + 1\n" + "  from clieop03batch cb\n"
						+ " where trunc(cb.creationdate) = trunc(?)";

				stmtHeader = con.prepareStatement(sqlStringHeader);

				stmtHeader.setDate(1, new Date((new java.util.Date()).getTime()));

				rsHeader = stmtHeader.executeQuery();

				if (rsHeader.next()) {
					dto.setDaySequenceNo(rsHeader.getInt(1));
				}

				// Each header statement is closed before the variable is reused, because finally
				// only sees the last one.
				stmtHeader.close();

				// The institution ID comes from column 1 of the first invoice row, so the whole
				// batch uses the first invoice's laundry account.
				sqlStringHeader = "select bi.laundrybankaccount, elevenproof\n" + "  from bankinstitution bi\n" + " where bi.bankinstitution_id = ?";

				stmtHeader = con.prepareStatement(sqlStringHeader);
				stmtHeader.setLong(1, rsInvoices.getLong(1));
				rsHeader = stmtHeader.executeQuery();

				final boolean hasNext = rsHeader.next();

				if (hasNext) {
					dto.setLaundryBankAccount(rsHeader.getString(1));
					dto.setElevenProofBankInstitution("Y".equalsIgnoreCase(rsHeader.getString(2)));
				}

				stmtHeader.close();

				// Currency code and amount decimals come from the default currency of the country
				// of the plant of the session's current business unit, not from the invoices.
				sqlStringHeader = "select cu.code, cu.invoiceamountdecimals\n" + "  from businessunit bu, plant pl, country co, currency cu\n" + " where pl.plant_id = bu.plant_id\n"
						+
						"   and co.country_id = pl.country_id\n" + "   and cu.currency_id = co.defaultcurrency_id\n" + "   and bu.businessunit_id = ?";

				stmtHeader = con.prepareStatement(sqlStringHeader);
				stmtHeader.setLong(1, getSession().getCurrentBusinessUnit().getID());
				rsHeader = stmtHeader.executeQuery();

				if (rsHeader.next()) {
					dto.setCurrencyCode(rsHeader.getString(1));
					dto.setInvoiceAmountDecimals(rsHeader.getInt(2));
				}

				stmtHeader.close();

				// RPAD pads the description on the right to 35 characters and cuts longer
				// descriptions to 35.
				sqlStringHeader = "select rpad(bu.description, 35, ' ')\n" + "from businessunit bu \n" + "where bu.businessunit_id = ?";

				stmtHeader = con.prepareStatement(sqlStringHeader);
				stmtHeader.setLong(1, getSession().getCurrentBusinessUnit().getID());
				rsHeader = stmtHeader.executeQuery();

				if (rsHeader.next()) {
					dto.setOriginator(rsHeader.getString(1));
				}

				// When writing the header fails, no invoice is exported, and finally still closes
				// the statements.
				if (!exporter.createAndWriteHeaderFile(dto)) {
					return;
				}

				// This mapping is repeated in the loop below, so both copies must change together.
				// Columns 2 to 4 give id, amount and document type. For a client invoice, column 5
				// is skipped and the contact name in 6 is used, falling back to the client name in
				// 7 when it is null. Otherwise the bill-to name in 5 is used and 6 and 7 are
				// skipped. Either way rsIdx reaches 8.
				rsIdx = 2;
				dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
				dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));

				dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
				if (dto.isClientInvoice()) {
					rsIdx++;
					dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
					if (rsInvoices.wasNull()) {
						dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
					} else {
						rsIdx++;
					}
				} else {
					dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
					rsIdx++;
					rsIdx++;
				}

				// Reads columns 8 to 13. The eleven-proof flag is true only for 'Y' in either
				// case, so null gives false. rsIdx ends at 14.
				dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
				dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
				dto.setBankAccount(rsInvoices.getString(rsIdx++));
				dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)));
				dto.setCustomerCity(rsInvoices.getString(rsIdx++));
				dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));

				// Client invoices skip the customer billing columns 14 and 15 and read the client
				// billing account from 16 and 17; other invoices read 14 and 15. A null
				// institution ID reads as 0 through getLong.
				if (dto.isClientInvoice()) {
					rsIdx++;
					rsIdx++;
				}

				dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
				dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));

				rsIdx++;

				// The cursor already sits on the first row, so the loop below continues with the
				// second.
				exporter.exportInvoice(dto);
			}

			// The DTO is reused for every row. All row fields are set again on each pass, while
			// header fields such as day sequence, currency and originator keep their values.
			while (rsInvoices.next()) {
				rsIdx = 2;
				dto.setInvoiceHeaderID(rsInvoices.getLong(rsIdx++));
				dto.setPayThisAmount(rsInvoices.getDouble(rsIdx++));

				dto.setClientInvoice(3 == rsInvoices.getInt(rsIdx++));
				if (dto.isClientInvoice()) {
					rsIdx++;
					dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
					if (rsInvoices.wasNull()) {
						dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
					} else {
						rsIdx++;
					}
				} else {
					dto.setBillToCustomerName(rsInvoices.getString(rsIdx++));
					rsIdx++;
					rsIdx++;
				}

				dto.setBillToCustomerNumber(rsInvoices.getLong(rsIdx++));
				dto.setInvoiceNumber(rsInvoices.getLong(rsIdx++));
				dto.setBankAccount(rsInvoices.getString(rsIdx++));
				dto.setElevenProofCustomerBillInfo("Y".equalsIgnoreCase(rsInvoices.getString(rsIdx++)));
				dto.setCustomerCity(rsInvoices.getString(rsIdx++));
				dto.setInvoiceBUCode(rsInvoices.getString(rsIdx++));

				if (dto.isClientInvoice()) {
					rsIdx++;
					rsIdx++;
				}

				dto.setCustomerBillingInfoBankAccount(rsInvoices.getString(rsIdx++));
				dto.setCustomerBillingInfoBankInstitutionID(rsInvoices.getLong(rsIdx++));

				rsIdx++;

				// a failed export stops without writing the closing lines
				if (!exporter.exportInvoice(dto)) {
					return;
				}
			}

			// The closing lines receive the amount decimals loaded during the header step.
			exporter.writeClosingLines(dto.getInvoiceAmountDecimals());
		} catch (final RuntimeException re) {
			throw re;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rsHeader != null) {
					rsHeader.close();
				}
				if (stmtHeader != null) {
					stmtHeader.close();
				}
				if (rsInvoices != null) {
					rsInvoices.close();
				}
				if (stmtInvoices != null) {
					stmtInvoices.close();
				}
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Stamping today's date moves the invoice from the first-send set to the resend set of
	 * collectDataAndCallExportClieop03. An unknown ID updates no row and is not reported.
	 */
	@Override
	public void updateExportClieop03(final long invoiceHeaderID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;

		final String sqlString = "update invoiceheader set exportclieop03 = ? where invoiceheader_id = ?";

		try {
			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);
			stmt.setDate(1, new Date(new java.util.Date().getTime()));
			stmt.setLong(2, invoiceHeaderID);

			stmt.executeUpdate();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public int checkInvoiceNumber(final long invoiceNumber, final long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long billtoCustomer;
		long deltoCustomer;
		long statusID;
		final String sqlString = "select invh.invoiceheader_id,\n"
				+ "       invh.invoicedate ,\n" + "       invh.billtocustomer_link_id,\n"
				+ "       invh.deltocustomer_link_id,\n" + "       invh.status_id\n"
				+ "from invoiceheader invh \n" + "where (invh.documenttype = 1 or invh.documenttype = 3)\n"
				+ "and invh.invoicenumber = ?";

		// The settled status ID is resolved outside the try, so a failure here is not turned into
		// a result.
		final long statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale());

		// 1: number not used, 2: used for another customer, 0: used on a settled invoice (or error), 3: used otherwise
		try {
			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceNumber);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 1;
			}

			// Only the first matching row is judged. The customer matches as either bill-to or
			// delivery customer. For example, with bill-to 5 and delivery 8 checked against 8, the
			// customer matches, so the result is 0 if the status is settled and 3 otherwise.
			billtoCustomer = rs.getLong(3);
			deltoCustomer = rs.getLong(4);

			statusID = rs.getLong(5);

			if ((billtoCustomer != customerID) && (deltoCustomer != customerID)) {
				return 2;
			}

			if (statusID == statusSettledInvoiceID) {
				return 0;
			}

			return 3;

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when an exception was passed to the handler without being rethrown.
		return 0;
	}

	/**
	 * A missing row and a null column both give an empty string, so the returned value is never
	 * null.
	 */
	@Override
	public String loadInvoiceInfoForExportAspect4(final long invoiceHeaderID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmtIHE = null;
		ResultSet rsIHE = null;

		String sqlStringIHE = null;

		String ret = "";

		try {
			con = Transaction.getConnection();

			sqlStringIHE = "SELECT IHE.ACCEPTGIROCODELINE FROM INVOICEHEADEREXTRAINFO IHE WHERE IHE.INVOICEHEADER_ID = ? ";

			stmtIHE = con.prepareStatement(sqlStringIHE);

			stmtIHE.setLong(1, invoiceHeaderID);

			rsIHE = stmtIHE.executeQuery();

			if (rsIHE.next()) {
				ret = rsIHE.getString(1);

				if (ret == null) {
					ret = "";
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rsIHE != null) {
					rsIHE.close();
				}
				if (stmtIHE != null) {
					stmtIHE.close();
				}
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return ret;
	}

	/**
	 * Replaces each of the tokens [0], [-999] and [INV-NO] with the invoice number, then every
	 * literal "null" with "-". With number 1234, "Pay [INV-NO] within null days" becomes "Pay 1234
	 * within - days".
	 */
	@Override
	public void updateInvHeaderPaymentTermsDescWithInvoiceNo(final long invoiceHeaderID, final long invoiceNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = "select ihei.paymenttermsdescription\n" + "  from invoiceheaderextrainfo ihei\n" + " where ihei.invoiceheader_id = ?";

		try {
			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();

			String paymentTermsDesc = "";
			if (rs.next()) {
				paymentTermsDesc = rs.getString(1);
			}

			// A missing row leaves the text empty, and the update below is skipped. A null column
			// keeps it null, which differs from "", so null is written back.
			if (paymentTermsDesc != null) {
				paymentTermsDesc = paymentTermsDesc.replace("[0]", String.valueOf(invoiceNumber));
				paymentTermsDesc = paymentTermsDesc.replace("[-999]", String.valueOf(invoiceNumber));
				paymentTermsDesc = paymentTermsDesc.replace("[INV-NO]", String.valueOf(invoiceNumber));

				paymentTermsDesc = paymentTermsDesc.replace("null", String.valueOf("-"));
			}

			// The select's resources are closed here because stmt is reassigned to the update, and
			// finally only sees the last statement.
			DbUtils.close(rs, stmt);

			if (!"".equals(paymentTermsDesc)) {
				sqlString = "update invoiceheaderextrainfo ihei\n" + "    set ihei.paymenttermsdescription = ?\n"
						+ "  where ihei.invoiceheader_id = ?";

				stmt = con.prepareStatement(sqlString);
				stmt.setString(1, paymentTermsDesc);
				stmt.setLong(2, invoiceHeaderID);
				stmt.executeUpdate();
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * One statement is reused for all headers. A user ID of 0 or less is stored as NULL.
	 */
	@Override
	public void updateInvoiceHeadersForShowOnWeb(final ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		final String sqlUpdate = "UPDATE invoiceheader SET showonweb = ?, emailstatus = ? ,  showonwebsystemuser_id = ?, showonwebtimestamp = ? "
				+ "WHERE invoiceheader_id = ? ";
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlUpdate);

			for (final InvoiceHeader ih : invoiceHeaders) {
				stmt.setInt(1, ih.getShowOnWeb());
				stmt.setInt(2, ih.getEmailStatus());
				if (ih.getShowOnWebSystemUserId() > 0) {
					stmt.setLong(3, ih.getShowOnWebSystemUserId());
				} else {
					stmt.setNull(3, java.sql.Types.NUMERIC);
				}
				stmt.setTimestamp(4, ih.getShowOnWebTimestamp());
				stmt.setLong(5, ih.getID());

				final int r = stmt.executeUpdate();

				// A header that updates no row raises an SQLException, which goes to the handler,
				// and headers after it in the list are not processed.
				if (r == 0) {
					throw new SQLException();
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Unlike the list variant, this one leaves emailstatus untouched. It uses the same NULL rule
	 * for the user and raises the same error when no row is updated.
	 */
	@Override
	public void updateInvoiceHeadersForShowOnWeb(final InvoiceHeader ih) throws ServerArchipelException {
		final String sqlUpdate = "UPDATE invoiceheader SET showonweb = ?, showonwebsystemuser_id = ?, showonwebtimestamp = ? " +
				"WHERE invoiceheader_id = ? ";
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlUpdate);

			stmt.setInt(1, ih.getShowOnWeb());
			if (ih.getShowOnWebSystemUserId() > 0) {
				stmt.setLong(2, ih.getShowOnWebSystemUserId());
			} else {
				stmt.setNull(2, java.sql.Types.NUMERIC);
			}
			stmt.setTimestamp(3, ih.getShowOnWebTimestamp());
			stmt.setLong(4, ih.getID());

			final int r = stmt.executeUpdate();

			if (r == 0) {
				throw new SQLException();
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Latest invoice date of the delivery customer, over headers that have a line of type 7 with
	 * EXTEND 'Y', status ID other than 3, document and invoice type 1, and frequency 0. MAX over
	 * no rows yields one row holding null, so the result is then null.
	 */
	@Override
	public Date getLastCustomerInvoicedBillingDate(final long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date lastCustomerBillingDate = null;

		final String sqlString = "SELECT MAX(IH.INVOICEDATE)\n" + "  FROM INVOICEHEADER IH, INVOICELINE IL\n"
				+ " WHERE IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" + "   AND IH.STATUS_ID <> ?\n" + "   AND IH.DOCUMENTTYPE = 1\n" + "   AND IH.INVOICETYPE = 1\n"
				+ "   AND IH.INVOICEFREQUENCY_ID = ?\n"
				+ "   AND IL.INVOICELINETYPE_ID = 7\n"
				+ "   AND IL.EXTEND = ?\n"
				+ "   AND IH.DELTOCUSTOMER_LINK_ID = ?\n";

		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);

			int idx = 1;
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, 0L);
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				lastCustomerBillingDate = rs.getDate(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lastCustomerBillingDate;
	}

	/**
	 * The route control IDs become literals in the IN list instead of placeholders.
	 */
	@Override
	public int getNumberOfInvoicesForRoutes(final ArrayList routeControls) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = "select count(*) from invoiceheader ih\n" + "where ih.routecontrol_id in ";

		try {
			// Each ID is followed by a comma, except the last, which is followed by a space; the i
			// == size test picks that last one. IDs 4 and 9 give "(4,9 )".
			final StringBuilder routeControlsWhereSql = new StringBuilder("(");

			final Iterator<RouteControl> it = routeControls.iterator();
			int i = 1;
			while (it.hasNext()) {
				final RouteControl currentRC = it.next();
				ABSUtil.concatenateStringsToStringBuilder(routeControlsWhereSql,
						new String[] { currentRC.getID() + ((i == routeControls.size()) ? " " : ",") });
				i++;
			}
			sqlString = sqlString + routeControlsWhereSql.toString() + ")";

			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * True when the delivery customer has at least one header dated exactly invoiceDate with
	 * frequency 0 and a status other than statusCancelledInvoiceID. The connection is fetched
	 * before the try, and only SQLExceptions are handled, so other failures propagate.
	 */
	@Override
	public boolean hasDirectInvoicesForNonBusinessDay(final long customerID, final Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean result = false;

		try {

			final long statusCancelledInvoiceID = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());

			sqlStatement = "SELECT count(1) FROM INVOICEHEADER IH, CUSTOMER C WHERE IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID AND IH.INVOICEFREQUENCY_ID = ? AND IH.STATUS_ID <> ? AND C.CUSTOMER_ID = ? AND IH.INVOICEDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			stmt.setInt(i++, 0);
			stmt.setLong(i++, statusCancelledInvoiceID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, invoiceDate);

			rs = stmt.executeQuery();
			rs.next();
			result = (rs.getInt(1) > 0 ? true : false);

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Calls the pack_lossforpool function with the plant process ID and returns its numeric
	 * result. SQLExceptions reach the caller; only a failure while closing is logged.
	 */
	@Override
	public int processLossForPoolItems(final long plantProcessId) throws SQLException {
		final Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		int processingResult = 0;
		try {
			stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");

			stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
			stmt.setLong(2, plantProcessId);
			stmt.execute();
			processingResult = stmt.getInt(1);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return processingResult;
	}

	/**
	 * The function name is built only from the fixed strings "import" or "export", chosen by
	 * isImportProcess. Result and error handling match processLossForPoolItems.
	 */
	@Override
	public int processWmuWebSales(final boolean isImportProcess, final long plantProcessId) throws SQLException {
		final Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		int processingResult = 0;
		try {
			String procedure = "export";
			if (isImportProcess) {
				procedure = "import";
			}
			stmt = conn.prepareCall("{? = call pack_webinterface_wmu." + procedure + "(?)}");
			stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
			stmt.setLong(2, plantProcessId);
			stmt.execute();
			processingResult = stmt.getInt(1);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		return processingResult;
	}

	/**
	 * Unlike the two calls above, exceptions here go to the handler. If that returns, the result
	 * stays 0.
	 */
	@Override
	public int genericPurge(final long plantId, final long plantProcessId) throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		int processingResult = 0;
		try {
			stmt = conn.prepareCall("{? = call PACK_PURGE.GENERICPURGE(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
			stmt.setLong(idx++, plantId);
			// A plantProcessId of 0 or less is passed as SQL NULL.
			if (plantProcessId > 0) {
				stmt.setLong(idx++, plantProcessId);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			stmt.execute();
			processingResult = stmt.getInt(1);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return processingResult;
	}

	/**
	 * Lines of types 16, 17 and 18 are left out of the maximum. MAX over no lines is null, which
	 * getInt reads as 0, so an invoice without counted lines gets 1. Lines numbered 1 to 4 give 5.
	 */
	@Override
	public int getNextInvoiceLineNumber(final long invoiceHeaderID) throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int nextInvoiceLineNumber = 0;
		try {
			sqlStatement = "SELECT MAX(IL.LINENUMBER)\r\n" + "  FROM INVOICEHEADER IH, INVOICELINE IL\r\n"
					+ " WHERE IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\r\n" + "   AND IH.INVOICEHEADER_ID = ?\r\n"
					+ "   AND IL.INVOICELINETYPE_ID NOT IN (?, ?, ?)";
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, invoiceHeaderID);
			stmt.setInt(i++, 16);
			stmt.setInt(i++, 18);
			stmt.setInt(i++, 17);
			rs = stmt.executeQuery();
			if (rs.next()) {
				nextInvoiceLineNumber = rs.getInt(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ++nextInvoiceLineNumber;
	}

	/**
	 * Latest date among the bill-to customer's type-2 documents whose status is not
	 * statusInvCancelled and whose date is after the customer's statement handling start date. A
	 * null start date makes the comparison fail for every row, so the result is null, as it is
	 * when nothing matches.
	 */
	@Override
	public Date getLastCustomerStatementDate(final long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date lastCustomerStatementDate = null;

		final String sqlString = "select max(IH.INVOICEDATE)\n" + "  from INVOICEHEADER IH\n" + "  where IH.STATUS_ID <> ?\n"
				+ "   and IH.DOCUMENTTYPE = ?\n" + "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n"
				+ "   and IH.INVOICEDATE > (\n" + "     select CBI.STATEMENTHANDLINGSTARTDATE \n" + "     from CUSTOMERBILLINGINFO CBI \n"
				+ "     where CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID)";

		try {
			final long statusInvCancelled = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());

			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);

			int idx = 1;
			stmt.setLong(idx++, statusInvCancelled);
			stmt.setInt(idx++, 2);
			stmt.setLong(idx++, customerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				lastCustomerStatementDate = rs.getDate(1);
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lastCustomerStatementDate;
	}

	/**
	 * @param billToCustomerID
	 *            id of the bill-to customer
	 * @param dateFrom
	 *            start of the invoice date period
	 * @param dateTo
	 *            end of the invoice date period
	 * @param delToCustomerID
	 *            id of the delivery-to customer, ignored when not positive
	 * @return true if a non-credited invoice exists in the period that is not on any statement,
	 *         false otherwise
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsGeneratedInvoiceInPeriod(final long billToCustomerID, final Date dateFrom, final Date dateTo, final long delToCustomerID)
			throws ServerArchipelException {
		// BETWEEN includes both dates. The join can return one row per matching line, so only
		// whether a first row exists decides the result.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsInvoice = false;

		final String sqlString = "select 1\n"
				+ "  from INVOICEHEADER IH, INVOICELINE IL\n"
				+ " where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
				+ "   and IH.STATUS_ID <> ?\n"
				+ "   and IH.DOCUMENTTYPE = ?\n"
				+ "   and IH.INVOICEDATE between ? and ?\n"
				+ "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n"
				+ (delToCustomerID > 0 ? " and IH.DELTOCUSTOMER_LINK_ID = ?\n" : "")
				+ "   and IH.INVOICETYPE = ?\n"
				+ "   and IH.CREDITED = ?\n"
				+ "   and NVL(IH.CREDITEDINVOICEHEADER_ID, 0) = 0\n"
				+ "   and IL.INVOICELINETYPE_ID = ?\n"
				+ "   and not exists(select 1 from ARTRANSACTION ART,\n"
				+ "                  STATEMENTLINE SL where\n"
				+ "                  ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
				+ "              and SL.ARTRANSACTION_ID = ART.ARTRANSACTION_ID)";

		try {
			final long statusInvCancelled = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());

			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);

			// The optional delivery-customer placeholder uses the same delToCustomerID > 0 test as
			// the SQL text, so the later positions shift by one only when it is present. With it,
			// invoice type binds at 7; without it, at 6.
			int idx = 1;
			stmt.setLong(idx++, statusInvCancelled);
			stmt.setInt(idx++, 1);
			stmt.setDate(idx++, dateFrom);
			stmt.setDate(idx++, dateTo);
			stmt.setLong(idx++, billToCustomerID);
			if (delToCustomerID > 0) {
				stmt.setLong(idx++, delToCustomerID);
			}
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 0);
			stmt.setInt(idx++, 33);

			rs = stmt.executeQuery();
			existsInvoice = rs.next();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return existsInvoice;
	}

	/**
	 * @param routeControlID
	 *            the route control id
	 * @param processLogId
	 *            the process log id
	 * @return the result of the last procedure call, 1 if the procedure was not called
	 * @throws ServerArchipelException
	 */
	@Override
	public int generateDpCostSpecification(final long routeControlID, final long processLogId)
			throws ServerArchipelException {
		// The header query stays open while the procedure runs for each of its rows on the same
		// connection.
		Connection conn = null;
		CallableStatement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long abslogprocessjobId = 0L;
		int returnValue = 1;
		final long systemUser_ID = getSession().getSysUserProfile().getID();
		final String sqlString = "select ih.invoiceheader_id\r\n" + "  from invoiceheader ih\r\n"
				+ " where ih.routecontrol_id = ? \r\n" + "   and exists\r\n" + " (select 1\r\n"
				+ "          from invoiceappendixpercustomer iac, invoiceappendix ia\r\n"
				+ "         where iac.customer_id = ih.billtocustomer_link_id\r\n"
				+ "           and ia.invoiceappendix_id = iac.invoiceappendix_id\r\n"
				+ "           and ia.invoiceappendixtype in (?, ?))";

		try {
			conn = Transaction.getConnection();
			pstmt = conn.prepareStatement(sqlString);
			int idx = 1;
			pstmt.setLong(idx++, routeControlID);
			pstmt.setInt(idx++, 46);
			pstmt.setInt(idx++, 47);
			rs = pstmt.executeQuery();
			// Passes header, process log and session user to the procedure. The output is read
			// after every execute, so an SQLException stops the loop and leaves the value from the
			// last successful call.
			while (rs.next()) {
				stmt = conn.prepareCall("{call dpcostspecification(?, ?, ?, ?)}");
				stmt.registerOutParameter(4, java.sql.Types.NUMERIC);
				stmt.setLong(1, rs.getLong(1));
				stmt.setLong(2, processLogId);
				stmt.setLong(3, systemUser_ID);
				stmt.execute();
				returnValue = stmt.getInt(4);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
			DbUtils.close(pstmt);
		}

		return returnValue;
	}

	/**
	 * Builds the base SELECT plus the condition for the export type. The result has exactly two
	 * placeholders, status then document type.
	 */
	private String getSQLStringInvoicesForHUTaxExport(final int invoiceType) throws ServerArchipelException {
		String conditionForSelect = "";

		switch (invoiceType) {
		case 1:
			// regular invoices: neither consolidated nor credit invoices
			conditionForSelect = CONDITION_FOR_REGULAR_INVOICES_TO_EXPORT_TO_HUTAX;
			break;
		case 2:
			// only consolidated invoices
			conditionForSelect = CONDITION_FOR_CONSOLIDATED_INVOICES_TO_EXPORT_TO_HUTAX;
			break;
		case 3:
			// only credit invoices: invoices crediting another invoice
			conditionForSelect = CONDITION_FOR_CREDITED_INVOICES_TO_EXPORT_TO_HUTAX;
			break;

		// Any other invoiceType adds no condition, so regular, consolidated and credit invoices
		// are all selected together.
		default:
			break;
		}

		final String sqlString = SELECT_FIELDS_FOR_EXPORT_INVOICES_HU + conditionForSelect;
		return sqlString;
	}

	/**
	 * Returns the invoices of one export type for the process's plant that are not yet in the tax
	 * export table.
	 */
	@Override
	public List<DTOManageInvoiceRequest> getInvoicesForSchedulerHUTaxExport(final PlantProcess plantprocess, final int invoiceType)
			throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();

		try {

			String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType);

			// The customer's country must equal the plant's country, and invoice number 0 is
			// excluded.
			sqlString += " and BU.PLANT_ID = ? and CU.COUNTRY_ID = ?\n" + "\tand not exists\n"
					+ " (select 1 \n" + "          from INVOICEHEADERTAXEXPORT IHTE\n"
					+ "         where IHTE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)\n" + "  and IH.INVOICENUMBER <> 0 ";

			stmt = conn.prepareStatement(sqlString);

			int index = 1;

			// Bound in order: status IN/2 resolved with the JVM default locale, document type 1,
			// plant ID, then the plant's country ID.
			stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", Locale.getDefault()));
			stmt.setInt(index++, 1);
			stmt.setLong(index++, plantprocess.getPlant().getID());
			stmt.setLong(index++, plantprocess.getPlant().getCountry().getID());

			rs = stmt.executeQuery();

			invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoicesToBeExported;
	}

	/**
	 * Unlike the scheduler query, this one ignores plant, country and earlier exports, so already
	 * exported invoices are returned again.
	 */
	@Override
	public List<DTOManageInvoiceRequest> getInvoicesForResendHUTaxExport(final int invoiceType, final List<Long> invoiceIDsList)
			throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		String conditionForIds = "";

		// A null or empty list adds no ID filter, returning every invoice of the type with that
		// status and document type.
		if (invoiceIDsList != null && !invoiceIDsList.isEmpty()) {
			conditionForIds = " and IH.INVOICEHEADER_ID in (" + getParams(invoiceIDsList.size()) + ") ";
		}

		try {
			final String sqlString = getSQLStringInvoicesForHUTaxExport(invoiceType) + conditionForIds;

			stmt = conn.prepareStatement(sqlString);

			int index = 1;
			stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", Locale.getDefault()));
			stmt.setInt(index++, 1);

			if (!conditionForIds.isEmpty()) {
				for (final long id : invoiceIDsList) {
					stmt.setLong(index++, id);
				}
			}

			rs = stmt.executeQuery();

			invoicesToBeExported = mapResultSetInvoicesForExportHU(invoiceType, rs);
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoicesToBeExported;
	}

	/**
	 * Reads the base SELECT's columns in order, so index reaches 22, the credited invoice id,
	 * after the currency decimals.
	 */
	protected List<DTOManageInvoiceRequest> mapResultSetInvoicesForExportHU(final int invoiceType, final ResultSet rs) throws SQLException, ServerArchipelException {
		DTOManageInvoiceRequest ih;
		DTOCustomerInfo customerInfo;
		List<DTOManageInvoiceRequest> invoicesToBeExported = new ArrayList<DTOManageInvoiceRequest>();
		int index;

		while (rs.next()) {
			index = 1;
			ih = new DTOManageInvoiceRequest();

			ih.setInvoiceHeaderID(rs.getLong(index++));
			ih.setInvoiceNumber(rs.getLong(index++));
			ih.setZipCode(rs.getString(index++));
			ih.setCountry(rs.getString(index++));
			ih.setCity(rs.getString(index++));
			ih.setStreet(rs.getString(index++));
			ih.setHouseNumber(rs.getString(index++));
			ih.setInvoiceDate(rs.getDate(index++));
			ih.setStartDate(rs.getDate(index++));
			ih.setEndDate(rs.getDate(index++));
			ih.setFinalizationDate(rs.getTimestamp(index++));
			ih.setPayThisAmount(rs.getDouble(index++));
			ih.setTotalAmountExclVAT(rs.getDouble(index++));
			ih.setRoundingAmount(rs.getDouble(index++));
			ih.setTaxFulfilmentDate(rs.getDate(index++));

			customerInfo = new DTOCustomerInfo();
			customerInfo.setVatNumber(rs.getString(index++));
			customerInfo.setName(rs.getString(index++));
			customerInfo.setCountryCode(rs.getString(index++));
			ih.setCustomerInfo(customerInfo);

			ih.setCurrencyCode(rs.getString(index++));
			ih.setPriceCurrencyDecimals(rs.getInt(index++));
			ih.setInvoiceCurrencyDecimals(rs.getInt(index++));

			// Only credit exports read column 22, which costs one extra query per row. A null id
			// reads as 0, finds no header, and leaves the credited info null.
			if (invoiceType == EXPORT_CREDIT_INVOICES_TO_HUTAX) {
				ih.setCreditedInvoiceInfo(getCreditedInvoiceForHUTaxExport(rs.getLong(index)));
			}
			invoicesToBeExported.add(ih);
		}
		return invoicesToBeExported;
	}

	/**
	 * Returns null when the ID matches no header.
	 */
	public DTOCreditedInvoiceInfo getCreditedInvoiceForHUTaxExport(final long creditedInvoiceHeaderID) throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCreditedInvoiceInfo ih = null;
		int index;

		try {
			final String sqlString = "select IH_CREDITED.INVOICEHEADER_ID, IH_CREDITED.INVOICENUMBER,\n"
					+ "       IH_CREDITED.INVOICEDATE, IH_CREDITED.FINALIZATIONTIMESTAMP, IH_CREDITED.CREDITED\n" + "  from INVOICEHEADER IH_CREDITED\n"
					+ " where IH_CREDITED.INVOICEHEADER_ID = ?";

			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, creditedInvoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				ih = new DTOCreditedInvoiceInfo();
				ih.setInvoiceHeaderID(rs.getLong(index++));
				ih.setInvoiceNumber(rs.getLong(index++));
				ih.setInvoiceDate(rs.getDate(index++));
				ih.setFinalizationDate(rs.getTimestamp(index++));
				ih.setCredited(rs.getInt(index));
			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ih;
	}

	/**
	 * Follows invoice lines through the customer's product list to contract products, contracts
	 * and their contract customers. It keeps contract customers linked to the same bill-to
	 * customer that have no install date.
	 */
	@Override
	public Map<Long, Long> getContractCustomersForCustomerID(final long customerID) throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final Map<Long, Long> contractCustomers = new HashMap<Long, Long>();

		try {
			final String sqlString = "select distinct CC.CONTRACTCUSTOMER_ID, CO.CONTRACT_ID\n"
					+ "  from INVOICEHEADER IH\n" + "  join INVOICELINE IL\n" + "    on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
					+ "  join INVOICELINEPRODUCT ILP\n" + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
					+ "  join PRODUCTLISTPERCUSTOMER PLPC\n" + "    on ILP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  join CONTRACTPRODUCTPLPC CPPLPC\n" + "    on CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "  join CONTRACTPRODUCT CP\n" + "    on CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" + "  join CONTRACT CO\n"
					+ "    on CP.CONTRACT_ID = CO.CONTRACT_ID\n" + "  join CONTRACTCUSTOMER CC\n" + "    on CO.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ " where CC.CUSTOMER_LINK_ID = IH.BILLTOCUSTOMER_LINK_ID\n" + "   and CC.INSTALLDATE is null\n"
					+ "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n";

			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			// Keys are contract customer IDs and values are their contract IDs; DISTINCT removes
			// repeated pairs from the many joined lines.
			while (rs.next()) {
				contractCustomers.put(rs.getLong(1), rs.getLong(2));
			}

		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * Only number, email, purchase order, the three amounts and the currency code are filled; the
	 * header ID is not loaded.
	 */
	@Override
	public Map<Long, InvoiceHeader> loadInvoicesForEBiz(final List<Long> invoiceNumberList) throws ServerArchipelException {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceHeader ih;
		final Map<Long, InvoiceHeader> invoiceList = new HashMap<Long, InvoiceHeader>();

		try {
			final String sqlString = "select\n"
					+ "       IH.INVOICENUMBER,\n" + "       IH.EMAILADDRESS,\n" + "       IH.PURCHASEORDER,\n" + "       IH.PAYTHISAMOUNT,\n"
					+ "       IH.PAIDAMOUNT,\n" + "       IH.TOTALAMOUNTEXCLVAT,\n" + "   \t\t(select C.CODE from CURRENCY C where C.CURRENCY_ID = IH.CURRENCY_ID)\n"
					+ "  from INVOICEHEADER IH\n" + " where IH.INVOICENUMBER in ";

			// Each number is written with a trailing comma, then the last comma is replaced by
			// ")". Numbers 12 and 15 give "(12,15)".
			StringBuilder invoiceNumbers = new StringBuilder("(");
			for (final long invNumber : invoiceNumberList) {
				ABSUtil.concatenateStringsToStringBuilder(invoiceNumbers, new String[] { invNumber + "," });
			}
			invoiceNumbers = invoiceNumbers.replace(invoiceNumbers.lastIndexOf(","), invoiceNumbers.lastIndexOf(",") + 1, ")");

			stmt = conn.prepareStatement(sqlString + invoiceNumbers.toString());
			rs = stmt.executeQuery();
			int idx;
			// The map is keyed by invoice number, so when several headers share a number, the last
			// row read wins. The Currency object holds only the code from the scalar subquery.
			while (rs.next()) {
				idx = 1;
				ih = new InvoiceHeader();
				ih.setInvoiceNumber(rs.getLong(idx++));
				ih.setEmaiAddress(rs.getString(idx++));
				ih.setPurchaseOrder(rs.getString(idx++));
				ih.setPayThisAmount(rs.getDouble(idx++));
				ih.setPaidAmount(rs.getDouble(idx++));
				ih.setTotalAmountExclVAT(rs.getDouble(idx++));

				ih.setCurrency(new Currency());
				ih.getCurrency().setCode(rs.getString(idx));
				invoiceList.put(ih.getInvoiceNumber(), ih);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceList;
	}

}
