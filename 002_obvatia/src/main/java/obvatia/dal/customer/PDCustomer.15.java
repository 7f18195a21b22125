package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID,
			boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU,
			SelectionCriteria sc, boolean filterInvBUOrNotCA, ArrayList allowedGarmentInsurances)
			throws ServerArchipelException {
		java.sql.Connection con = Transaction.getConnection();
		SelectionCriteria.ConditionObject co = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// When both defaultBU and processedbusinessunit are set, one OR clause over the default
		// and process business unit is used instead of the two separate filters, so each separate
		// filter checks this flag before adding itself.
		boolean defaultOrProcessedBU = (defaultBU && processedbusinessunit);

		try {
			// The outer query picks the customer whose CUSTOMERNUMBER equals the min or max found
			// by the inner query built below. The second column is null when the customer has no
			// residential settings row.
			String sqlStatement = "select CUSTOMER.CUSTOMER_ID, "
					+ " (select CRS.CUSTOMER_ID from CustomerResidentialSettings CRS where   CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) "
					+ "from CUSTOMER " + "where CUSTOMERNUMBER = ";
			String sqlAddit = "";
			if (min) {
				sqlAddit = "select min(CUSTOMER.CUSTOMERNUMBER) ";
			} else {
				sqlAddit = "select max(CUSTOMER.CUSTOMERNUMBER) ";
			}
			String sqlTables = "from CUSTOMER ";
			String sqlWhere = null;
			if (onlyDebtors)
				sqlWhere = " where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
			if (onlyActive) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere += " CUSTOMER.ACTIVE = 'Y' and ? between CUSTOMER.DATEACTIVE and CUSTOMER.DATEINACTIVE ";
			}
			if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere += " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? ";
			}
			if (invoicedbusinessunit && !defaultOrInvoicedBU) {
				// Both the invoiced and the processed filters join CUSTOMERACTIVITIES. This check
				// keeps the table from being listed twice in the FROM clause.
				if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1)
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? ");
			}
			if (defaultOrInvoicedBU) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or (CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or "
								+ " exists ( "
								+ "   select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where "
								+ "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
			}
			if (processedbusinessunit && !defaultOrProcessedBU) {
				if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1)
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ");
			}
			if (defaultOrProcessedBU) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or "
								+ " exists ( "
								+ "   select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where "
								+ "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.PROCESSBUSINESSUNIT_ID = ?)) ");
			}
			if (onlyConsolidatedInvoice) {
				sqlTables = sqlTables.concat(", CUSTOMERBILLINGINFO ");
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" CUSTOMERBILLINGINFO.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERBILLINGINFO.CONSOLIDATEDINVOICE = 'Y' ");
			}
			// -1 means no invoice frequency filter. The id is written into the SQL text rather
			// than bound, so it takes no bind position.
			if (invoiceFrequencyID != -1) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";

				// With the INVOICEPERACTIVITY module, customers that split invoices per activity
				// match on the frequency of any of their activities instead of their own.
				boolean hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
				if (hasInvoicePerActivity) {
					sqlWhere = sqlWhere.concat("  ( "
							+ "(CUSTOMER.SPLITINVOICESPERACTIVITY = 'N' AND CUSTOMER.INVOICEFREQUENCY_ID = "
							+ invoiceFrequencyID + ") \n " + "  OR \n" + "   "
							+ "(CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES \n"
							+ "                                         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n"
							+ "                                         AND CUSTOMERACTIVITIES.INVOICEFREQUENCY_ID = "
							+ invoiceFrequencyID + ")) " + " ) ");
				} else {
					sqlWhere = sqlWhere.concat(" CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + " ");
				}
			}
			if (filterForNullCluster) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" not exists ( select 1 from CUSTOMERSPERCLUSTER CC3 where CC3.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ");
			}
			if (filterInvBUOrNotCA) {
				if (sqlWhere == null)
					sqlWhere = "where ";
				else
					sqlWhere += " and ";
				sqlWhere = sqlWhere
						.concat(" (((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) and not exists( select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where \n"
								+ "    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) "
								+ " or exists (select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where "
								+ "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
			}

			// Lists of eight or more add no garment insurance filter at all, and neither do null
			// or empty lists. The bind block below uses the same test so the placeholder count
			// stays in step.
			if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()
					&& allowedGarmentInsurances.size() < 8) {
				// one garment insurance
				if (allowedGarmentInsurances.size() == 1) {
					sqlWhere += " and CUSTOMER.GARMENTINSURANCE = ? ";
				}
				// all garment insurance except one
				else if (allowedGarmentInsurances.size() == 7) {
					sqlWhere += " and CUSTOMER.GARMENTINSURANCE <> ? ";
				}
				// more garment insurances
				else {
					sqlWhere += " and CUSTOMER.GARMENTINSURANCE IN (";
					StringBuilder result = new StringBuilder(sqlWhere);
					// Size minus one "?, " entries plus the closing "?)" give one placeholder per
					// element. For example, size 3 gives "IN (?, ?, ?)".
					for (int i = 0; i < allowedGarmentInsurances.size() - 1; i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[] { "?, " });
					}
					sqlWhere = result.toString();
					sqlWhere += "?) ";
				}
			}

			String sqlAdditionalWhere = this.getSQLWhere(sc);
			// The selection criteria may give back null or the text "null", and both mean no extra
			// condition. Its variables are bound after all the others, starting at the current
			// index i.
			if (sqlAdditionalWhere != null && !sqlAdditionalWhere.equals("null")) {

				sqlWhere = sqlWhere.concat(" " + "AND " + sqlAdditionalWhere);

			}

			if (sqlWhere != null)
				sqlStatement += "(" + sqlAddit + sqlTables + sqlWhere + ")";
			else
				sqlStatement += "(" + sqlAddit + sqlTables + ")";
			// Parameters are bound positionally, so the binds below must follow exactly the order
			// and count in which the clauses above were appended. Adding, removing or reordering a
			// clause means changing the matching bind block too.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			// The current date is bound for the DATEACTIVE/DATEINACTIVE range check.
			if (onlyActive)
				stmt.setDate(i++, new Date(System.currentTimeMillis()));
			if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU)
				stmt.setLong(i++, businessunit_id);
			if (invoicedbusinessunit && !defaultOrInvoicedBU)
				stmt.setLong(i++, businessunit_id);
			if (defaultOrInvoicedBU) {
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
			}
			if (processedbusinessunit && !defaultOrProcessedBU)
				stmt.setLong(i++, businessunit_id);
			if (defaultOrProcessedBU) {
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
			}
			if (filterInvBUOrNotCA) {
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
				stmt.setLong(i++, businessunit_id);
			}

			if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty()
					&& allowedGarmentInsurances.size() < 8) {
				// one of the garment insurances
				if (allowedGarmentInsurances.size() != 7) {
					// Each element must be an Integer, or the cast fails. One value per element
					// fills the placeholders made for the "=" or "IN" clause.
					Iterator it = allowedGarmentInsurances.iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						stmt.setInt(i++, ((Integer) obj).intValue());
					}
				} else { // all of the garment insurances, except one
					// With seven of the values 0 to 7 allowed, the query uses "GARMENTINSURANCE <>
					// ?" and binds the single missing value. For example, {0,1,2,3,5,6,7} binds 4.
					// Duplicates in the list can leave more than one value missing, and then the
					// lowest one is bound.
					if (!allowedGarmentInsurances.contains(0))
						stmt.setInt(i++, 0);
					else if (!allowedGarmentInsurances.contains(1))
						stmt.setInt(i++, 1);
					else if (!allowedGarmentInsurances.contains(2))
						stmt.setInt(i++, 2);
					else if (!allowedGarmentInsurances.contains(3))
						stmt.setInt(i++, 3);
					else if (!allowedGarmentInsurances.contains(4))
						stmt.setInt(i++, 4);
					else if (!allowedGarmentInsurances.contains(5))
						stmt.setInt(i++, 5);
					else if (!allowedGarmentInsurances.contains(6))
						stmt.setInt(i++, 6);
					else if (!allowedGarmentInsurances.contains(7))
						stmt.setInt(i++, 7);
				}
			}
			this.doBindVariables(i, stmt, sc);
			rs = stmt.executeQuery();
			// Only the first row is read. Having no row, for example because no customer passes
			// the filters, is reported as ExhaustedResultSetException.
			if (rs.next()) {
				long id = rs.getLong(1);
				Customer cust = new Customer(id);
				long crsID = rs.getLong(2);
				// A null settings id is mapped to -1 so that the check below skips creating the
				// settings object.
				if (rs.wasNull()) {
					crsID = -1;
				}

				this.loadInfo(cust);
				if (crsID > 0) {
					cust.setCustomerResidentialSettings(new CustomerResidentialSettings(crsID));
				}
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (java.sql.SQLException | ServerArchipelException e) {
			// SQL errors and the no-data case go to the server handler. This method returns null
			// only if the handler returns normally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
		return this.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances)
			throws ServerArchipelException {
		// Fixed defaults: no debtor, active, frequency, consolidated, cluster or combined business
		// unit filters apply.
		return this.getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
		return this.getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, onlyActive, -1, false, false, null);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
		return this.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances)
			throws ServerArchipelException {
		// Same defaults as getMinCustomer, but it asks for the highest customer number.
		return this.getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
		return this.getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false,
				defaultBU, onlyActive, -1, false, false, null);
	}

	@Override
	public Customer findByInternetLoginInfo(String userName, String password) throws ServerArchipelException {
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CUSTOMER_ID from CUSTOMERINTERNETOPTIONS where LOGINNAME = ? "
					+ "and PASSWORD = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, userName);
			// The password is encrypted before the comparison, so the column is matched against
			// the encrypted form.
			stmt.setString(2, ABSCripto.encryptPassword(password));
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				this.loadInfo(cust);
				// The internet options share the customer's id and are loaded after being attached
				// to the customer.
				CustomerInternetOptions cio = new CustomerInternetOptions();
				cio.setID(cust.getID());
				cust.setCustomerInternetOptions(cio);
				genericLoad(cust.getCustomerInternetOptions());
				return cust;
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/*
	 * This method checks if in a certain date, the customer can be delivered an
	 * order
	 *
	 * @param customerID ID of the customer
	 * @param date Date to be checked
	 * @return TRUE if the customer can receive orders in that date<br>
	 * FALSE if the customer can't receive orders in that date
	 */
	@Override
	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date) throws ServerArchipelException {
		// 0 stands for any close status other than 4, so closing days with status 1 or 2 are
		// checked.
		return this.isCustomerDeliveredOnDate(customerID, date, 0); // treated as a closestatus other than 4
	}

	/**
	 * This method checks if in a certain date, the customer can be delivered an
	 * order
	 *
	 * @param customerID  ID of the customer
	 * @param date        Date to be checked
	 * @param closeStatus closestatus of the checked order <br>
	 *                    4 checks only non business days with closestatus 4,
	 *                    any other value checks closestatus 1 or 2
	 * @return TRUE if the customer can receive orders in that date<br>
	 *         FALSE if the customer can't receive orders in that date<br>
	 */
	@Override
	public boolean isCustomerDeliveredOnDate(long customerID, java.sql.Date date, int closeStatus)
			throws ServerArchipelException {
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;

		try {
			// Only customer-wide non-business days count, meaning those with no department or
			// department 0. A row comes back only when the customer exists and has no matching
			// closing day, so an unknown customer id gives false.
			sqlStatement = new StringBuilder(
					"select c.customer_id  from customer c where c.customer_id = ? and not exists (select 1 from  nonbusinessday "
							+ " where nonbusinessday = ? and nonbusinessday.customer_id = c.customer_id and nvl(nonbusinessday.department_id, 0) = 0"
							+ " and ")
					.append(closeStatus == 4 ? "nonbusinessday.closestatus = 4) "
							: "(nonbusinessday.closestatus = 1 or nonbusinessday.closestatus = 2)) ")
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/** checks if there are other customers with the same login name and password */
	@Override
	public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID)
			throws ServerArchipelException {
		long nr = 0;
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;

		try {
			// The password is bound exactly as it is given, with no encryption here. The
			// customer's own row is left out by CUSTOMER_ID.
			sqlStatement = "SELECT COUNT(*) FROM CUSTOMERINTERNETOPTIONS WHERE LOGINNAME = ? AND PASSWORD = ? AND CUSTOMER_ID != ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, loginName);
			stmt.setString(2, password);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				nr = rs.getLong(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Any count above zero means the login name and password pair is already in use.
		if (nr > 0)
			return true;
		else
			return false;
	}

	/**
	 * Method which returns the number of customers that use the Garment Dispenser,
	 * and belong to the current BU or have the current BU in the List of Process BU
	 * 
	 * @return long value
	 */
	@Override
	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
		long nr = 0;
		java.sql.Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;
		try {
			// A customer is counted once, whether it matches through the default business unit, a
			// process business unit activity, or both.
			sqlStatement = "select count(*) from customer a where a.usesgarmentdispenser = 'Y' and (a.defaultbusinessunit_id = ? or exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = a.customer_id and PROCESSBUSINESSUNIT_ID = ?))";
			stmt = con.prepareStatement(sqlStatement);
			// The current business unit id fills both placeholders.
			stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				nr = rs.getLong(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return nr;
	}

}
