package obvatia.dal.pwb;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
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
public final class PDClient	extends PersistenceDelegate<Client>
						implements IPDClient
{
	/**
	 * Used only when hasFlexFields() is true, to load the dialog flex fields stored under the
	 * "Client" key.
	 */
	private IPDDialogFlexFields		pdDialogFlexFields;


	@Override
	public ArrayList getCollectionForSwitchBoard(SelectionCriteria sc)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;
		SelectionCriteria.ConditionObject co = null;

		Date currentDate = new Date(System.currentTimeMillis());

		ArrayList al = null;

		String sql1 = "";
		String sqlWhere = "";
		String sqlFrom = "";

		try
		{
			String sql = "select crs.customerclients from customerresidentialsettings crs\n"
						+ "where crs.customer_id = ? ";

			String sqlStatement = "select distinct cl.client_id, cr.client_id,\n"
								+ "\t\t\t cl.clientnumber,\n"
								+ "\t\t\t cl.searchname,\n"
								+ "      cl.firstname, \t\t\t cl.name,\n"
								+ "\t\t\t cust.customer_id,\n"
								+ "\t\t\t cust.customernumber,\n"
								+ "\t\t\t cust.name,\n"
								+ "\t\t\t bu.businessunit_id,\n"
								+ "\t\t\t bu.code,\n"
								+ "      bu.description,       cl.gender,\n"
								+ "      cl.dateactive,\n"
								+ "      cl.dateinactive,      cl.adminnumber,\n"
								+ "\t\t\t dr.departmentroom_id,\n"
								+ "\t\t\t dr.roomnumber,\n"
								+ "      dep.department_id, \n"
								+ "      dep.description, \t\t\t cat.clientcategory_id,\n"
								+ "\t\t\t cat.categorycode,\n"
								+ "\t\t\t cat.description,\n"
								+ "      ccp.clientcontactperson_id,      ccp.name,\n"
								+ "\t\t\t ccp.phone,\t\t\t a.address_id,\n"
								+ "\t\t\t a.street,\n"
								+ "\t\t\t a.zipcode,\n"
								+ "\t\t\t a.city \n";

			sqlFrom =
				"\tfrom customer cust, businessunit bu, client cl \n"
				+ "\tleft outer join(clientresident cr\n"
				+ "\tleft outer join clientcategory cat on cr.clientcategory_id = cat.clientcategory_id\n"
				+ "\tjoin (departmentroom dr join department dep on dep.department_id = dr.department_id )"
				+ " on cr.departmentroom_id = dr.departmentroom_id) on cl.client_id = cr.client_id\n"
				+ "\tleft outer join(clientcontactperson ccp\n"
				+ "\tjoin address a on a.address_id = ccp.address_id) on ccp.client_id = cl.client_id \n "
				+ "left outer join (invoiceheaderclient ihc "
				+ " left outer join invoiceheader ih"
				+ " on ihc.invoiceheader_id = ih.invoiceheader_id"
				+ " and ih.documenttype = ?) on cl.client_id = ihc.client_link_id ";

			sqlWhere = " where cust.customer_id = cl.customer_id\n"
					+ "\t and cust.defaultbusinessunit_id = bu.businessunit_id";

			long buID = -1;
			// A null criteria object is treated as "no conditions" and the switchboard then lists
			// all clients.
			if (sc == null)
			{
				sc = new SelectionCriteria();
			}
			// Each special SRCH_ condition is removed from sc once translated into SQL, so
			// getSQLWhere below only sees ordinary field conditions and does not generate them a
			// second time.
			co = sc.getConditionForField("SRCH_BUSINESSUNIT");
			if (co != null)
			{
				buID = ((Long)co.value).longValue();
				sc.removeCondition(co);
			}

			if (buID > 0)
				sql1 += " and ( bu.businessunit_id = " + buID + "      or exists ("
					+ "select 1 from customeractivities ca "
					+ "where ca.customer_id = cust.customer_id and ca.processbusinessunit_id = " + buID + ") )\n";

			long customerID = -1;
			int customerFunction = -1;

			co = sc.getConditionForField("SRCH_CUSTOMER");

			if (co != null) {
				customerID = ((Long)co.value).longValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("SRCH_CUSTOMER_FUNCTION");
				// SRCH_CUSTOMER_FUNCTION is read whenever SRCH_CUSTOMER is present. Values 0, 1
				// and 2 match the customer itself, its debtor or its master account; any other
				// value adds no customer condition.
				customerFunction = ((Integer)co.value).intValue();
				sc.removeCondition(co);
			}

			if (customerID > 0) {
				// A customer filter replaces the business-unit condition built above rather than
				// adding to it, so a business unit only restricts the result when no customer is
				// given.
				sql1 = "";
				switch (customerFunction) {
					case 0:
						sql1 += " and cust.customer_id = " + customerID +" \n";
						break;
					case 1:
						sql1 += " and cust.debtor_id = " + customerID +" \n";
						break;
					case 2:
						sql1 += " and cust.masteraccount_id = " + customerID +" \n";
						break;
				}
			}

			boolean filterDepartment = false;

			co = sc.getConditionForField("SRCH_DEPARTMENT");
			if (co != null) {
				long departmentID = ((Long)co.value).longValue();
				int customerClients = 0;
				if ((customerID > 0) && (departmentID > 0)) {
					stmt = con.prepareStatement(sql);
					stmt.setLong(1, customerID);
					rs = stmt.executeQuery();
					if (rs.next())
						customerClients = rs.getInt(1);
				}
				// customers with their own clients filter by distribution point department
				sql1 += (customerClients == 0 ? " and dr.department_id = "
					: "and dp.department_id = ") + departmentID +" \n";

				// This join is appended to sqlFrom after the invoice join, so its table is only
				// present when a department filter is set. The "dp" alias used in the condition
				// above exists only because of it.
				sqlFrom += "left outer join (clientprivateperson cpp \n"
						+ "\t                 join distributionpoint dp on dp.distributionpoint_id"
							     + " = cpp.distributionpoint_id"
				                 + ") on cl.client_id = "
				                  + "cpp.client_id ";

				filterDepartment = true;

				sc.removeCondition(co);
			}

			boolean filterForActiveClients = false;

			co = sc.getConditionForField("SRCH_ACTIVECLIENTS");
			if (co != null) {
				sql1 += " and cl.dateactive <= ? and "
						+ "cl.dateinactive > ? \n";
				filterForActiveClients = true;

				sc.removeCondition(co);
			}

			boolean filterForClientFlag = false;

			co = sc.getConditionForField("SRCH_CLIENTRFLAG");
			if (co != null) {
				long flagID = ((Long)co.value).longValue();
				sql1  += " and cl.flag_id = " + flagID + " \n";
				filterForClientFlag = true;

				sc.removeCondition(co);
			}

			sqlWhere += sql1;


			String sqlWhereSc = getSQLWhere(sc);

			if (sqlWhereSc != null)
				sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
			sqlStatement += sqlFrom + sqlWhere;
			
			// Closes the settings lookup from the department branch before the statement variable
			// is reused.
			DbUtils.close(rs, stmt);
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// document type of the joined invoice headers
			stmt.setLong(index++, 3L);

			if (filterForActiveClients)
			{
				stmt.setDate(index++, currentDate);
				stmt.setDate(index++, currentDate);
			}

			if (sqlWhereSc != null)
				doBindVariables(index, stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only used as an initial capacity hint; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			boolean bAddClient = true;
			ClientResident cr = null;
			int idx = 1;
			while (rs.next())
			{
				Client client = null;

				idx = 1;

				long id = rs.getLong(idx++);
				// The second column is clientresident.client_id from an outer join, so a non-null
				// value means the client is a resident and the room, category and contact columns
				// that follow belong to it.
				rs.getLong(idx++);
				if (!rs.wasNull())
					client = new ClientResident(id);
				else
					client = new Client(id);
				client.setClientNumber(rs.getLong(idx++));
				client.setSearchName(rs.getString(idx++));
				client.setFirstName(rs.getString(idx++));
				client.setName(rs.getString(idx++));
				client.setCustomer(new Customer(rs.getLong(idx++)));
				client.getCustomer().setNumber(rs.getLong(idx++));
				client.getCustomer().setName(rs.getString(idx++));
				BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
				bu.setCode(rs.getString(idx++));
				bu.setDescription(rs.getString(idx++));
				client.getCustomer().setDefaultBU(bu);
				client.setGender(rs.getByte(idx++));
				client.setDateActive(rs.getDate(idx++));
				client.setDateInactive(rs.getDate(idx++));
				client.setAdminNumber(rs.getString(idx++));
				// Resident data
				bAddClient = true;
				// For a plain client the resident and contact columns are never read; they are
				// null from the outer join.
				if (client instanceof ClientResident)
				{
					cr = (ClientResident)client;
					cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
					cr.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
					cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(idx++)));
					cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
					ClientCategory cat = new ClientCategory(rs.getLong(idx++));
					cat.setCategoryCode(rs.getString(idx++));
					cat.setDescription(rs.getString(idx++));
					cr.setClientCategory(cat);
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						ClientContactPerson ccp = new ClientContactPerson(id);
						ccp.setName(rs.getString(idx++));
						ccp.setPhone(rs.getString(idx++));
						Address a = new Address(rs.getLong(idx++));
						a.setStreet(rs.getString(idx++));
						a.setZipCodeNotNull(rs.getString(idx++));
						a.setCity(rs.getString(idx++));
						ccp.setAddress(a);
						ArrayList array = new ArrayList();
						array.add(ccp);
						cr.setAllContactPersons(array);
					}
					else
					{
						// skip the contact person and address columns
						idx++;idx++;idx++;idx++;idx++;idx++;
					}
				}
				al.add(client);
			}
			return al;

		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);

		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an SQLException; callers get null instead of
		// an empty list.
		return null;

	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getActiveClientNumberIfOnlyOne(long, java.sql.Date)
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, Date delDate)
		throws ServerArchipelException
	{
		// no residents with no stops
		return getActiveClientNumberIfOnlyOne(customerID, delDate, false);
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getActiveClientNumberIfOnlyOne(long, java.sql.Date, boolean)
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(long customerID, Date delDate, boolean onlyResidentsWithNoStops)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;

		long clientNumber = -1;

		try
		{
			String sqlStatement = "SELECT C.CLIENTNUMBER \n";
			if (onlyResidentsWithNoStops)
				sqlStatement += " , (select cr.deceaseddate from clientresident cr where cr.client_id"
							    + " = c.client_id) ";
			sqlStatement += "FROM CLIENT C \n"
						  + "WHERE C.CUSTOMER_ID = ? \n" ;

			// Without a date every client of the customer counts, active or not. The deceased
			// check then compares against a null date.
			if (delDate != null)
				sqlStatement += "      AND C.DATEACTIVE <= ? AND ? < C.DATEINACTIVE ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, customerID);


			if (delDate != null)
			{
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);

			}

			rs = stmt.executeQuery();

			boolean firstIteration = true;

			while (rs.next())
			{
				// A second valid row means more than one client qualifies, so -1 is returned. Rows
				// rejected as deceased do not count toward this.
				if (!firstIteration)
					return -1;

				boolean validClient = true;

				if (onlyResidentsWithNoStops)
				{
					Date deceasedDate = rs.getDate(2);
					// A resident who died on or before the delivery date is skipped. Example:
					// deceased on the 3rd, delivery on the 3rd, so the comparison gives 0 and the
					// row is rejected.
					if (deceasedDate != null && ABSUtil.compareSQLDates(deceasedDate, delDate) <= 0)
						validClient = false;
				}

				if (validClient)
				{
					clientNumber = rs.getLong(1);
					firstIteration = false;
				}
			}

			return clientNumber;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Returned after a handled exception, holding whatever number was found before the
		// failure, or -1.
		return clientNumber;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getCollectionPrivatePersons(obvatia.util.SelectionCriteria, boolean, java.sql.Date)
	 */
	@Override
	public ArrayList getCollectionPrivatePersons(SelectionCriteria sc, boolean onlyActive, Date deliveryDate)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;

		ArrayList al = null;
		try
		{
			String sqlStatement = getSQLSelectAllPrivatePersons();

			if (onlyActive)
				sqlStatement = sqlStatement
							.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE >= ?");

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Parameter 1 is the session language used inside the base select, so the active-date
			// placeholders start at 2 and the criteria placeholders start after them.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			if (onlyActive)
			{
				// Without a delivery date the check is made against today.
				if (deliveryDate == null)
				{
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
				}
				else
				{
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
				}
			}

			if (sqlWhere != null)
				doBindVariables(onlyActive ? 4 : 2, stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				ClientPrivatePerson cpp = new ClientPrivatePerson(rs.getLong(1));

				int index = loadClientFromRS(rs, cpp, 2);
				index = loadPrivatePersonFromRS(rs, cpp, index);
				index = loadClientFKFromRS(rs, cpp, index);
				index = loadPrivatePersonFKFromRS(rs, cpp, index);
				cpp.setBillingInfo(new ClientBillingInfo(cpp.getID()));
				try
				{
					// Billing info is optional. When no row exists it is set to null rather than
					// left as an empty object.
					genericLoadInfo(cpp.getBillingInfo());
				}
				catch (NoDataFoundException ndfe)
				{
					cpp.setBillingInfo(null);
				}
				// Invoice category columns follow the foreign-key columns, so the billing lookup
				// above does not shift the index.
				index = loadClientInvoiceCategoryInfoFromRS(rs, cpp, index);

				// Flex fields are loaded with one extra query per client.
				if (hasFlexFields())
					cpp.setAllDialogFlexFields(pdDialogFlexFields.loadAll(cpp.getID(), "Client"));

				al.add(cpp);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.pwb.IPDClient#getCollectionResidents(obvatia.util.SelectionCriteria, boolean, java.sql.Date)
	 */
	@Override
	public ArrayList getCollectionResidents(SelectionCriteria sc, boolean onlyActive, Date deliveryDate)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet	rs = null;

		ArrayList al = null;
		try
		{
			String sqlStatement = getSQLSelectAllResidents();

			if (onlyActive) {
			sqlStatement = sqlStatement
							.concat(" AND C.DATEACTIVE <= ? AND  (((CR.DECEASEDDATE IS NOT NULL) AND (CR.DECEASEDDATE > ?)) OR ((CR.DECEASEDDATE IS NULL) AND (C.DATEINACTIVE > ?))) ");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			if (onlyActive) {
				if (deliveryDate == null)
				{
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
					stmt.setDate(4, today);
				}
				else
				{
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
					stmt.setDate(4, deliveryDate);
				}
			}

			if (sqlWhere != null)
				doBindVariables(onlyActive ? 5 : 2, stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				ClientResident cr = new ClientResident(rs.getLong(1));

				int index = loadClientFromRS(rs, cr, 2);
				index = loadResidentFromRS(rs, cr, index);
				index = loadClientFKFromRS(rs, cr, index);
				index = loadResidentFKFromRS(rs, cr, index);
				cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
				try
				{
					genericLoadInfo(cr.getBillingInfo());
				}
				catch (NoDataFoundException ndfe)
				{
					cr.setBillingInfo(null);
				}
				index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);

				if (hasFlexFields())
					cr.setAllDialogFlexFields(pdDialogFlexFields.loadAll(cr.getID(), "Client"));

				al.add(cr);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
