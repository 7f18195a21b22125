package obvatia.dal.pwb;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements
		IPDClient
{

	private IPDDistributionPoint pdDistributionPoint;

	private IPDDepartmentRoom pdDepartmentRoom;

	private IPDClientCategory pdClientCategory;

	@Override
	public void loadClientExtraInfoForMaintainScreen(
			final Client client)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		// A null client is ignored with no query and no error.
		if (client == null)
		{
			return;
		}

		try
		{
			if (client instanceof ClientResident)
			{
				sqlStatement = "select "
						+ "c.customernumber, "
						+ "c.name, "
						+ "       dr.roomnumber, "
						+ "       d.department_id, "
						+ "d.departmentnumber, "
						+ "d.description , "
						+ "      c.customernumber, "
						+ "c.name, "
						+ "       crr.currency_id, "
						+ "crr.code, "
						+ "crr.description, "
						+ "crr.decimals, "
						+ "crr.invoiceamountdecimals "
						+ "       , cl.FLAG_ID "
						+ "from client cl, "
						+ "clientresident cr, "
						+ "customer c, "
						+ "department d, "
						+ "departmentroom dr, "
						+ "currency crr "
						+ "where cl.client_id = ? and "
						+
						"      cl.client_id = cr.client_id "
						+ "      and cl.customer_id = c.customer_id "
						+
						"      and cr.departmentroom_id = dr.departmentroom_id "
						+ "      and dr.department_id = d.department_id "
						+
						"      and c.currency_id = crr.currency_id";
			}
			else
			{
				// Private persons have no room, so column 3 is a literal null to keep the column
				// positions identical to the resident query; the department is reached through the
				// distribution point instead.
				sqlStatement = "select "
						+ "c.customernumber, "
						+ "c.name, "
						+ "       null, "
						+ "       d.department_id, "
						+ "d.departmentnumber, "
						+ "d.description, "
						+ "       c.customernumber, "
						+ "c.name, "
						+ "       crr.currency_id, "
						+ "crr.code, "
						+ "crr.description, "
						+ "crr.decimals, "
						+ "crr.invoiceamountdecimals "
						+ "       , cl.FLAG_ID "
						+ "from client cl, "
						+
						"clientprivateperson cpp, "
						+ "customer c, "
						+ "department d, "
						+ "distributionpoint dp, "
						+ "currency crr "
						+ "where cl.client_id = ? and "
						+
						"      cl.client_id = cpp.client_id "
						+ "      and cl.customer_id = c.customer_id "
						+
						"      and cpp.distributionpoint_id = dp.distributionpoint_id "
						+ "      and dp.department_id = d.department_id "
						+
						"      and c.currency_id = crr.currency_id";

			}

			// The client ID is the only parameter in both query variants.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				client.getCustomer().
						setNumber(rs.getLong(1));
				client.getCustomer().
						setName(rs.getString(2));

				// The select above is chosen only by "instanceof ClientResident", so any other
				// client type runs the private person query but fills only the customer, currency
				// and flag fields here.
				if (client instanceof ClientResident)
				{
					((ClientResident) client).getDepartmentRoom().
							setRoomNumber(rs.getString(3));
					((ClientResident) client).getDepartmentRoom().
							setDepartment(new Department(rs.getLong(4)));
					((ClientResident) client).getDepartmentRoom().getDepartment().
							setNumber(rs.getLong(5));
					((ClientResident) client).getDepartmentRoom().getDepartment().
							setDescription(rs.getString(6));
				}
				else if (client instanceof ClientPrivatePerson)
				{
					((ClientPrivatePerson) client).getDistributionPoint().
							setDepartment(new Department(rs.getLong(4)));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().
							setNumber(rs.getLong(5));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().
							setDescription(rs.getString(6));
				}

				// Columns 7 and 8 repeat customernumber and name from columns 1 and 2, so these
				// setters write the same values a second time.
				client.getCustomer().
						setNumber(rs.getLong(7));
				client.getCustomer().
						setName(rs.getString(8));
				client.getCustomer().
						setCurrency(new Currency(rs.getLong(9)));
				client.getCustomer().getCurrency().
						setCode(rs.getString(10));
				client.getCustomer().getCurrency().
						setDescription(rs.getString(11));
				client.getCustomer().getCurrency().
						setDecimals(rs.getInt(12));
				client.getCustomer().getCurrency().
						setInvoiceAmountDecimals(rs.getInt(13));

				// FLAG_ID is nullable, so wasNull() decides between clearing the flag and loading
				// it; getLong alone returns 0 for SQL NULL and would create a Flag with ID 0.
				long id14 = rs.getLong(14);
				if (rs.wasNull())
				{
					client.setFlag(null);
				}
				else
				{
					client.setFlag(new Flag(id14));

					this.genericLoadInfo(client.getFlag());
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadClientExtraInfoForPrintQueue(
			final Client client)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		if (client == null)
		{
			return;
		}

		try
		{
			if (client instanceof ClientResident)
			{
				sqlStatement = "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
						+
						"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
						+
						"       dip.deliverypoint_id, delp.code, delp.description "
						+
						"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
						+
						"where cr.client_id = ? " +
						"      and cr.departmentroom_id = dr.departmentroom_id "
						+ "      and dr.department_id = d.department_id "
						+
						"      and dr.distributionpoint_id = dip.distributionpoint_id "
						+ "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			}
			else
			{
				sqlStatement = "select dip.distributionpointnumber, dip.description, "
						+
						"       cpp.deliverypoint_id, delp.code, delp.description, "
						+
						"       dip.deliverypoint_id, delPointLinkedToDIP.code, delPointLinkedToDIP.description "
						+
						"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
						+
						"     distributionpoint dip, DELIVERYPOINT delPointLinkedToDIP where cpp.client_id = ? " +
						"      and cpp.distributionpoint_id = dip.distributionpoint_id and delPointLinkedToDIP.deliverypoint_id = "
						+ "dip.deliverypoint_id ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				if (client instanceof ClientResident)
				{
					ClientResident cr = (ClientResident) client;
					cr.getDepartmentRoom().
							setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().
							setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().
							setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().
							setDescription(rs.getString(4));
					cr.getDepartmentRoom().
							setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().
							setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().
							setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().
							setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setDescription(rs.getString(10));
				}
				else if (client instanceof ClientPrivatePerson)
				{
					ClientPrivatePerson cpp = (ClientPrivatePerson) client;
					cpp.getDistributionPoint().
							setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().
							setDescription(rs.getString(2));

					// read the client's own delivery point so wasNull() reports on it
					rs.getLong(3);
					// A null CPP.DELIVERYPOINT_ID means the client has no delivery point of its
					// own, so the one linked to its distribution point (columns 6 to 8) is loaded
					// instead; the outer join keeps the row in that case.
					if (!rs.wasNull())
					{
						cpp.getDeliveryPoint().setCode(rs.getString(4));
						cpp.getDeliveryPoint().setDescription(rs.getString(5));
					}
					else
					{
						cpp.getDistributionPoint().
								setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
						cpp.getDistributionPoint().getDeliveryPoint().
								setCode(rs.getString(7));
						cpp.getDistributionPoint().getDeliveryPoint().
								setDescription(rs.getString(8));
					}
				}
			}
			else
			{
				// An unknown client ID raises NO_DATA_FOUND, which the catch block passes to
				// ExceptionHandlerServer like any other failure.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadClientExtraInfoForInvoicing(
			final Client client)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		if (client == null)
		{
			return;
		}

		try
		{
			if (client instanceof ClientResident)
			{
				sqlStatement = "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
						+
						"       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
						+
						"       dip.deliverypoint_id, delp.code, delp.description "
						+
						"from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
						+
						"where cr.client_id = ? " +
						"      and cr.departmentroom_id = dr.departmentroom_id "
						+ "      and dr.department_id = d.department_id "
						+
						"      and dr.distributionpoint_id = dip.distributionpoint_id "
						+ "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			}
			else
			{
				sqlStatement = "select dip.distributionpointnumber, dip.description, "
						+
						"       dip.department_id, dep.departmentnumber, "
						+
						"       delp.code, delp.description "
						+
						"from clientprivateperson cpp left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
						+ "distributionpoint dip, department dep where cpp.client_id = ? " +
						"      and cpp.distributionpoint_id = dip.distributionpoint_id "
						+ "      and dip.department_id = dep.department_id ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());

			rs = stmt.executeQuery();

			if (rs.next())
			{
				if (client instanceof ClientResident)
				{
					ClientResident cr = (ClientResident) client;
					cr.getDepartmentRoom().
							setRoomNumber(rs.getString(1));
					cr.getDepartmentRoom().
							setDepartment(new Department(rs.getLong(2)));
					cr.getDepartmentRoom().getDepartment().
							setNumber(rs.getLong(3));
					cr.getDepartmentRoom().getDepartment().
							setDescription(rs.getString(4));
					cr.getDepartmentRoom().
							setDistributionPoint(new DistributionPoint(rs.getLong(5)));
					cr.getDepartmentRoom().getDistributionPoint().
							setDistributionPointNumber(rs.getLong(6));
					cr.getDepartmentRoom().getDistributionPoint().
							setDescription(rs.getString(7));
					cr.getDepartmentRoom().getDistributionPoint().
							setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setCode(rs.getString(9));
					cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().
							setDescription(rs.getString(10));
				}
				else if (client instanceof ClientPrivatePerson)
				{
					ClientPrivatePerson cpp = (ClientPrivatePerson) client;
					cpp.getDistributionPoint().
							setDistributionPointNumber(rs.getLong(1));
					cpp.getDistributionPoint().
							setDescription(rs.getString(2));
					cpp.getDistributionPoint().
							setDepartment(new Department(rs.getLong(3)));
					cpp.getDistributionPoint().getDepartment().
							setNumber(rs.getLong(4));

					// Only a delivery point object already on the client is filled; if it is null,
					// columns 5 and 6 are ignored even when the outer join returned values.
					if (cpp.getDeliveryPoint() != null)
					{
						cpp.getDeliveryPoint().setCode(rs.getString(5));
						cpp.getDeliveryPoint().setDescription(rs.getString(6));
					}
				}
			}
			else
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getPresortSize(
			final int presortNumber,
			final long customerID,
			final long excludeClientID)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		try
		{
			// The client given by excludeClientID is left out of the count, so a client that
			// already uses this presort number does not count against itself.
			sqlStatement = "select count(*) from client c where " +
					"c.presortnumber = ? and c.customer_id = ? and c.client_id != ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, presortNumber);
			stmt.setLong(2, customerID);
			stmt.setLong(3, excludeClientID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				return rs.getInt(1);
			}

			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Reached only when ExceptionHandlerServer.handle returns without throwing.
		return 0;
	}

	@Override
	public int getDefaultPresortNumber(
			final long customerID,
			final int limit)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		String sqlStatement = "";

		try
		{
			// see if there is a presort with a count < limit
			sqlStatement = "select c.presortnumber, count(*) from client c where " +
					"c.customer_id = ? and c.presortnumber > 0 group by c.presortnumber " +
					"having count(*) < ? " +
					"order by c.presortnumber";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setInt(2, limit);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				// return the presort number
				return rs.getInt(1);
			}
			else
			{
				// no presort is under the limit

				rs.close();
				// The first statement is closed before the variables are reused, because the
				// finally block closes only the last statement and result set.
				stmt.close();

				// return a new presort number
				sqlStatement = "select max(c.presortnumber) from client c where " +
						"c.customer_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);

				rs = stmt.executeQuery();

				// max() over an empty set still returns one row holding NULL. getInt reads that as
				// 0, so a customer without clients gets presort 1; with a highest presort of 5 the
				// result is 6.
				rs.next();

				return rs.getInt(1) + 1;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Reached only when ExceptionHandlerServer.handle returns without throwing; 0 then stands
		// for no presort.
		return 0;
	}

	@Override
	public DistributionPoint getDipAndCC(
			final long clientID)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		try
		{
			// Four selects are joined by union and each takes the same client ID, so the four
			// parameters below must stay in step with the four "?" marks. The first two select by
			// client ID and the last two by client_link_id. Only the first row is read, and union
			// gives no ordering, so if several branches match, which one wins is not fixed.
			String sqlStatement = "select dr.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id "
					+ "from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc "
					+ "where cr.client_id = ? and cr.departmentroom_id = dr.departmentroom_id and dr.distributionpoint_id = dip.distributionpoint_id "
					+ "and dip.costcenter_id = cc.costcenter_id "
					+ "union "
					+ " select cpp.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id "
					+ "from clientprivateperson cpp, distributionpoint dip, costcenter cc "
					+ "where cpp.client_id = ? and cpp.distributionpoint_id = dip.distributionpoint_id and dip.costcenter_id = cc.costcenter_id "
					+ "union "
					+ " SELECT dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id "
					+ "from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc "
					+ "where cr.client_link_id = ? and cr.departmentroom_id = dr.departmentroom_id and dr.distributionpoint_id = dip.distributionpoint_id "
					+
					"and dip.costcenter_id = cc.costcenter_id  "
					+

					"union " +
					"SELECT  dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id  "
					+
					" from client_link    cpp,  distributionpoint dip,  costcenter        cc,   deliverypoint     dp\n"
					+
					" where cpp.client_link_id = ? \n" +
					"   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n" +
					"   and dip.deliverypoint_id = dp.deliverypoint_id\n" +
					"   and dip.costcenter_id = cc.costcenter_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			stmt.setLong(3, clientID);
			stmt.setLong(4, clientID);

			rs = stmt.executeQuery();

			// With no matching row in any branch the method returns null rather than throwing.
			if (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setCostCenter(new CostCenter(rs.getLong(2)));
				dip.getCostCenter().setCode(rs.getString(3));
				dip.setDepartment(new Department(rs.getLong(4)));
				return dip;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public ArrayList getClientsToInvoice(
			final long customerID,
			final long minClientNo,
			final long maxClientNo,
			final boolean cappedClientInvoice)
					throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		ArrayList al = null;

		try
		{
			// The left outer joins keep clients of either subtype. Column 2 or 3 is non-null
			// depending on whether a resident or private person row exists, and getClientFromRS
			// depends on this exact column order. Only clients whose invoice category has
			// CLIENTINVOICETYPE 0 are selected.
			String sqlStatement = "select " +
					"C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, " +
					"C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ALLOWREPAIR, C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER, "
					+
					"CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP,  CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, "
					+ "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP "
					+ "from CLIENT C left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID "
					+ "left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID, "
					+ "CLIENTBILLINGINFO CBI, CLIENTINVOICECATEGORY CIG "
					+ "where C.CUSTOMER_ID = ? AND CBI.CLIENT_ID = C.CLIENT_ID "
					+ "AND CBI.CLIENTINVOICECATEGORY_ID = CIG.CLIENTINVOICECATEGORY_ID "
					+ "AND CIG.CLIENTINVOICETYPE = 0 ";

			// The client number range applies only when both bounds are given; -1 in either one
			// disables it, and the bind below must use the same condition so the parameter indexes
			// match.
			if (minClientNo > -1 && maxClientNo > -1)
			{
				sqlStatement += " AND C.CLIENTNUMBER >= ? and C.CLIENTNUMBER <= ? ";
			}

			sqlStatement += " ORDER BY C.CLIENTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);

			if (minClientNo > -1 && maxClientNo > -1)
			{
				stmt.setLong(i++, minClientNo);
				stmt.setLong(i++, maxClientNo);
			}

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint and can be 0; it sets the list's starting
			// capacity, not its length.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next())
			{
				Client client = this.getClientFromRS(rs);

				if (client instanceof ClientResident)
				{
					this.pdDepartmentRoom.loadInfo(
							((ClientResident) client).getDepartmentRoom());
					this.pdDistributionPoint.loadInfo(
							((ClientResident) client).getDepartmentRoom().getDistributionPoint());

					// Category details and usedForOptionSelected are loaded only for capped
					// invoicing and only when the resident has a category; otherwise they are left
					// as getClientFromRS set them.
					if (cappedClientInvoice &&
							((ClientResident) client).getClientCategory() != null)
					{
						this.genericLoad(((ClientResident) client).getClientCategory());

						((ClientResident) client).usedForOptionSelected =
								this.pdClientCategory.getAllUsedForOptionSelectedPerClientCategory(customerID,
										((ClientResident) client).getClientCategory().getID(), false);
					}
				}
				al.add(client);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// This is null if the query fails before the list is created and handle does not throw.
		return al;
	}

}
