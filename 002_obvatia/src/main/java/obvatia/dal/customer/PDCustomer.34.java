package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that loads customer data from the database.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria.ConditionObject co = null;
		String filterSortGroup = null, filterShortName = null;
		long workstationId = -1;
		if (sc != null) {
			// Each consumed condition is removed from sc, so the caller's criteria object no
			// longer holds these fields after the call.
			co = sc.getConditionForField("filterSortGroup");
			if (co != null) {
				filterSortGroup = (String) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("filterShortName");
			if (co != null) {
				filterShortName = (String) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("workstation_id");
			if (co != null) {
				// The value is cast to Long, so a workstation_id condition with any other value
				// type fails here, before the try block.
				workstationId = (Long) co.value;
				sc.removeCondition(co);
			}
		}
		try {
			// Column order is fixed and read by position below: id, number, name, sort group, the
			// four sorting-method columns, client count, session count. Adding a column or a
			// filter means shifting every index after it.
			String sql = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER , " + " C.NAME, upper(CRS.SORTGROUP), " + " SM.LTXSORTINGMETHOD_ID, "
					+ " SM.CODE, " + " SM.DESCRIPTION, " + " SM.SORTTYPE, "
					+ "(SELECT COUNT (0) " + "FROM 		CLIENT CLI ,"
					+ " CLIENTRESIDENT CLIR " + "WHERE 	CLI.CUSTOMER_ID=C.CUSTOMER_ID " + "AND 	CLI.CLIENT_ID=CLIR.CLIENT_ID "
					+ "AND 	CLI.DATEACTIVE <= SYSDATE " + "AND	CLI.DATEINACTIVE > SYSDATE " + "AND	CLIR.CLIENT_ID=CLI.CLIENT_ID "
					+ "AND	CLIR.LAUNDRYSERVICESPARTICIPANT='Y'  ) AS NO_OF_CLIENTS 	 "
					+ ", 	(select count(0)" + "           from LTXSortSession LSS, Ltxsortingstation LSST"
					+ "          where LSS.Customer_ID = c.Customer_ID" + "            and LSS.LTXSORTINGSTATION_ID = lsst.ltxsortingstation_id"
					+ "            and lsst.workstation_id = ? ) "

					+ " FROM 	CUSTOMER C, 	CUSTOMERRESIDENTIALSETTINGS CRS, 	LTXSORTINGMETHOD SM "
					+ " WHERE 	C.CUSTOMER_ID=CRS.CUSTOMER_ID " + " AND 	CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID "
					+ (filterSortGroup != null ? " AND UPPER(CRS.SORTGROUP) LIKE UPPER(?)" : "")
					+ (filterShortName != null ? " AND UPPER(C.NAME) like UPPER(?)" : "")
					+ " AND CRS.CUSTOMERCLIENTS = 0 " + "	ORDER BY C.CUSTOMERNUMBER";
			stmt = con.prepareStatement(sql);
			// The workstation id is always bound as parameter 1 because its placeholder sits in
			// the select list, ahead of any WHERE filter. When no workstation_id condition is
			// given it stays -1.
			stmt.setLong(1, workstationId);
			// the optional prefix filters follow the workstation parameter
			int paramIdx = 2;
			if (filterSortGroup != null) {
				// A trailing % makes the filter a case-insensitive prefix match. For example, "ab"
				// matches "ABC" and "Abx".
				stmt.setString(paramIdx++, filterSortGroup + "%");
			}
			if (filterShortName != null) {
				stmt.setString(paramIdx++, filterShortName + "%");
			}

			rs = stmt.executeQuery();
			ArrayList customerList = new ArrayList();
			while (rs.next()) {
				int idx = 1;

				Customer customer = new Customer(rs.getLong(idx++));
				customer.setNumber(rs.getLong(idx++));
				customer.setName(rs.getString(idx++));
				customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
				customer.getCustomerResidentialSettings().setSortGroup(rs.getString(idx++));

				long idSortingMethod = rs.getLong(idx++);
				// When the sorting method id is NULL, its three detail columns are skipped so that
				// idx stays aligned with the two count columns.
				if (!rs.wasNull()) {
					customer.getCustomerResidentialSettings().setLtxSortingMethod(new LTXSortingMethod(idSortingMethod));
					customer.getCustomerResidentialSettings().getLtxSortingMethod().setCode(rs.getString(idx++));
					customer.getCustomerResidentialSettings().getLtxSortingMethod().setDescription(rs.getString(idx++));
					customer.getCustomerResidentialSettings().getLtxSortingMethod().setSortType(rs.getInt(idx++));
				} else {
					idx++;
					idx++;
					idx++;
				}

				customer.setOwnedContainer(rs.getInt(idx++));

				// The customer is marked active only when no sort session exists for it on this
				// workstation (a count of 0).
				customer.setActive(rs.getInt(idx++) == 0);

				customerList.add(customer);
			}
			return customerList;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure the exception goes to the handler and the caller receives null, not an
			// empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadCustomerInfoForInvoiceHeader(InvoiceHeader invoiceheader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The customer columns and their joins are added only when the sold-to customer is the
			// debtor. In that case one query fills both, and the column positions read below
			// depend on this same condition.
			String sqlStatement = "select "
					+ (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()
							? "CUSTOMER.ACTIVE, " + "CUSTOMER.SERVICETEAM_ID, " + "SERVICETEAM.CODE, " + "SERVICETEAM.DESCRIPTION, "
									+ "CUSTOMER.DEFAULTBUSINESSUNIT_ID, " + "defBU.CODE, " + "defBU.DESCRIPTION, " + "CUSTOMER.COUNTRY_ID, "
									+ "p.code, " + "p.name, "
							: "") + "cbi.consolidatedinvoice, CBI.PRINTINVOICE" + ", ( select FL.CODE" + "    from   FORMLAYOUT FL"
							+ "    where  FL.FORMLAYOUT_ID = cbi.CONSOLIDATEDINVOICELAYOUT_ID) " + "from CUSTOMER "
							+ (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()
									? "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID"
											+ " left outer join (BUSINESSUNIT defBU" + " join plant p on p.plant_id = defbu.plant_id)"
											+ " on     CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID "
									: "") + "left outer join CUSTOMERBILLINGINFO cbi on CUSTOMER.CUSTOMER_ID = cbi.CUSTOMER_ID "
							+ "where CUSTOMER.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The query is always keyed on the debtor. A null debtor throws before the query runs,
			// while the SQL string is being built.
			stmt.setLong(1, invoiceheader.getDebtor().getID());
			rs = stmt.executeQuery();
			int index = 1;
			long serviceTeamID;
			if (rs.next()) {
				// first evaluate if customer is soldTo otherwise evaluate for debtor info

				if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()) {
					// active og flag om kunden er aktiv eller ej
					String active = rs.getString(index++);
					// A NULL ACTIVE column leaves the customer's active flag unchanged.
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setActive(active.equals("Y"));
					}
					serviceTeamID = rs.getLong(index++);
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
						invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
					} else {
						index++;
						index++;
					}
					// The default business unit is always created, even when its id is NULL. In
					// that case getLong yields 0.
					invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
					invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
					invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
				}
				// debtor info
				invoiceheader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());

				String consolidatedInv = rs.getString(index++);
				// The consolidated flag is set only for a non-null value, so a customer without a
				// billing-info row keeps the default of a new CustomerBillingInfo.
				if (!rs.wasNull() && consolidatedInv != null)
					invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(consolidatedInv.equals("Y"));

				if (invoiceheader.getDebtor() != null && invoiceheader.getDebtor().getCustomerBillingInfo() != null) {
					invoiceheader.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(index++));
					invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoiceLayout(new FormLayout());
					invoiceheader.getDebtor().getCustomerBillingInfo().getConsolidatedInvoiceLayout().setCode(rs.getString(index++));
				} else {
					index++;
					index++;
				}
			}

			// When the sold-to customer differs from the debtor, a second query loads its details.
			// The first result set and statement are closed before the variables are reused,
			// because the finally block closes only the last pair.
			if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID()) {
				// soldTo info

				sqlStatement = "select " + "CUSTOMER.ACTIVE, " + "CUSTOMER.SERVICETEAM_ID, " + "SERVICETEAM.CODE, "
						+ "SERVICETEAM.DESCRIPTION, " + "CUSTOMER.DEFAULTBUSINESSUNIT_ID, " + "defBU.CODE, " + "defBU.DESCRIPTION, "
						+ "CUSTOMER.COUNTRY_ID, " + "p.code, " + "p.name "

						+ "from CUSTOMER " + "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID "
						+ "left outer join (BUSINESSUNIT defBU " + "join plant p on p.plant_id = defbu.plant_id) "
						+ "on     CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID "

						+ "    " + "where CUSTOMER.CUSTOMER_ID = ?";

				rs.close();
				stmt.close();
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, invoiceheader.getCustomer().getID());
				rs = stmt.executeQuery();
				index = 1;
				if (rs.next()) {
					// active og flag om kunden er aktiv eller ej
					String active = rs.getString(index++);
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setActive(active.equals("Y"));
					}
					serviceTeamID = rs.getLong(index++);
					if (!rs.wasNull()) {
						invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
						invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++));
						invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
					} else {
						index++;
						index++;
					}
					invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
					invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
					invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
					invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
					invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer cu) throws ServerArchipelException {
		// A null customer is returned unchanged without touching the connection.
		if (cu == null)
			return cu;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n"
					+ "       CLM.USELOCKEROBLIGATED,  C.USEWEARERGARMENTSBUDGET, C.SORTCUSTOMER_ID, C.MAINCUSTOMERTYPE \n" + " FROM CUSTOMER C\n"
					+ " LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ " LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n" + " WHERE \n"
					+ " C.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cu.getID());
			rs = stmt.executeQuery();
			int i = 1;
			if (rs.next()) {
				cu.setUseDispenserObligated("Y".equals(rs.getString(i++)));
				cu.setChargeRepairs(rs.getInt(i++));
				// A NULL in this column is stored as -1, which keeps it distinct from a real 0.
				if (rs.wasNull())
					cu.setChargeRepairs(-1);

				cu.setDaysNoPrepCharge(rs.getShort(i++));

				cu.setUseLockerObligated("Y".equals(rs.getString(i++)));
				cu.setWearerGarmentsBudget("Y".equals(rs.getString(i++)));

				long id = rs.getLong(i++);
				// A NULL sort customer explicitly clears any previously set sort customer.
				if (!rs.wasNull())
					cu.setSortCustomer(new Customer(id));
				else
					cu.setSortCustomer(null);
				cu.setMainCustomerType(rs.getInt(i++));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the customer is returned with whatever fields were filled before the
			// error.
			return cu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cu;
	}

	@Override
	public int getOutstandingWOTypePerCustomer(long customerId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Each branch counts open orders (status code not 30 or 40) for one group of origins
			// and tags the result with a check number 1 to 3. Ordering by checkNo makes the first
			// non-zero group win. For example, counts 0, 2, 5 return 2.
			String sqlStatement = "(select count(1), 1 checkNo\n" + "from workorder wo, status s\n" + "where s.status_id = wo.status_id\n"
					+ "and s.statustype = 'WO'\n" + "and s.code not in ('30','40')\n" + "and wo.customer_link_id = ?\n"
					+ "and wo.origin in (6,7)\n" + ")\n" + "UNION\n" + "(\n" + "select count(1), 2 checkNo\n" + "from workorder wo, status s\n"
					+ "where s.status_id = wo.status_id\n" + "and s.statustype = 'WO'\n" + "and s.code not in ('30','40')\n"
					+ "and wo.customer_link_id = ?\n" + "and wo.origin in (8,9)\n" + ")\n" + "UNION\n" + "(\n"
					+ "select count(1), 3 checkNo\n" + "from workorder wo, status s\n" + "where s.status_id = wo.status_id\n"
					+ "and s.statustype = 'MO'\n" + "and s.code not in ('30','40')\n" + "and wo.customer_link_id = ?\n"
					+ "and wo.origin in (10,11)\n" + ")\n" + "order by checkNo";
			stmt = con.prepareStatement(sqlStatement);
			// The same customer id fills all three placeholders, one for each UNION branch.
			stmt.setLong(1, customerId);
			stmt.setLong(2, customerId);
			stmt.setLong(3, customerId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (rs.getInt(1) > 0) {
					// some kind of outstanding wo exist
					return rs.getInt(2);
				}
			}
			// 0 means no outstanding order in any group. It is also returned when an error occurs.
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Retrieves only the invoice frequency and the direct inventory deliveries flag of the customer.
	 */
	@Override
	public void loadCustomerInfoForPackingNote(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select c.invoicefrequency_id, c.directinvdeliveries\n" + "from customer c\n" + "where c.customer_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());

			rs = stmt.executeQuery();

			// When no customer row matches, the object is left untouched.
			if (!rs.next())
				return;

			cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(1)));
			// A NULL directinvdeliveries value throws here, and the exception goes to the handler
			// after the invoice frequency has already been set.
			cust.setDirectInvDeliveries((rs.getString(2)).equals("Y"));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadCustomerNumberAndName(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select c.customernumber, c.name \n" + "from customer c\n" + "where c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());

			rs = stmt.executeQuery();

			// An unknown id leaves the number and name unchanged.
			if (!rs.next())
				return;

			cust.setNumber(rs.getLong(1));
			cust.setName((rs.getString(2)));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
