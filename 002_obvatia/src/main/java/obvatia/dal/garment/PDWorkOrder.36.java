package obvatia.dal.garment;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
	
	private IPDBusinessUnit pdBusinessUnit;
	private IPDAddress pdAddress;
	private IPDPlant pdPlant;

	/**
	 * Looks up the delivery address of a work order; the query used depends on its origin. Returns
	 * null when the origin has no query, no row matches or an error occurs.
	 */
	@Override
	public Address getDeliveryAddressFormWorkOrder(WorkOrder workOrder)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		ResultSet rs = null;
		Address address = null;

		// The delivery address query depends on the origin of the work order
		switch (workOrder.getOrigin()) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, DELIVERYPOINT DP, WORKORDER WO\n"
					+ "  left outer join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = "
					+ "WO.WEAREREMPLOYMENT_LINK_ID\n"
					+ " where DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.WORKORDER_ID = ?\n"
					+ "   and DP.DELIVERYPOINT_ID = (case\n"
					+ "         when WO.ORIGIN = ? then\n"
					+ "          (select DIP.DELIVERYPOINT_ID\r\n"
					+ "             from DISTRIBUTIONPOINT DIP, "
					+ "DISTRIBUTIONPOINT_LINK DIPL\n"
					+ "            where DIP.DISTRIBUTIONPOINT_ID = "
					+ "DIPL.DISTRIBUTIONPOINT_ID\n"
					+ "              and DIPL.DISTRIBUTIONPOINT_LINK_ID =\n"
					+ "                  WO.DISTRIBUTIONPOINT_LINK_ID)\n"
					+ "         when WO.ORIGIN in (?, ?, ?, ?) then\n"
					+ "          COALESCE(WE.DELIVERYPOINT_ID,\n"
					+ "                   (select L.DELIVERYPOINT_ID\n"
					+ "                      from LOCKER L\n"
					+ "                     where L.LOCKER_ID = "
					+ "WE.LOCKER_ID),\n"
					+ "                   (select GD.DELIVERYPOINT_ID\n"
					+ "                      from GARMENTDISPENSER GD\n"
					+ "                     where GD.GARMENTDISPENSER_ID = "
					+ "WE.GARMENTDISPENSER_ID))\n"
					+ "         else\n"
					+ "          0\n" + "       end)";
			break;
		case 2:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS                A,\n"
					+ "       DISTRIBUTIONPOINT      DIP,\n"
					+ "       DISTRIBUTIONPOINT_LINK DIPL,\n"
					+ "       DELIVERYPOINT          DP,\n"
					+ "       WORKORDER              WO\n"
					+ " where WO.DISTRIBUTIONPOINT_LINK_ID = "
					+ "DIPL.DISTRIBUTIONPOINT_LINK_ID\n"
					+ "   and DIPL.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
					+ "   and DIP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID" + "\n"
					+ "   and DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.ORIGIN = ?\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and (select CL.CUSTOMER_ID\n"
					+ "          from CUSTOMER_LINK CL\n"
					+ "         where CL.CUSTOMER_LINK_ID = "
					+ "WO.CUSTOMER_LINK_ID) is not null";

			break;
		case 8:
		case 9:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, CUSTOMER C, "
					+ "CUSTOMER_LINK CL, WORKORDER WO\n"
					+ " where WO.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID"
					+ "\n"
					+ "   and CL.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "   and C.ORDERINGSTOCKROOM_ID = S.STOCKROOM_ID"
					+ "\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.WORKORDER_ID = ?\n"
					+ "   and WO.ORIGIN in (?, ?)";

			break;
		case 10:
		case 11:
			sqlStatement = "select \r\n"
					+ "                                         A1.ADDRESS_ID,\r\n"
					+ "                                         A1.CITY,\r\n"
					+ "                                         A1.STREET,\r\n"
					+ "                                         A1.STREET2,\r\n"
					+ "                                         A1.ZIPCODE\r\n"
					+ "                                    from ADDRESS                A1,\r\n"
					+ "                                         DISTRIBUTIONPOINT      DIP1,\r\n"
					+ "                                         DISTRIBUTIONPOINT_LINK DIPL1,\r\n"
					+ "                                         DELIVERYPOINT          DP1,\r\n"
					+ "                                         WORKORDER              WO1\r\n"
					+ "                                   where WO1.DISTRIBUTIONPOINT_LINK_ID =\r\n"
					+ "                                         DIPL1.DISTRIBUTIONPOINT_LINK_ID\r\n"
					+ "                                     and DIPL1.DISTRIBUTIONPOINT_ID =\r\n"
					+ "                                         DIP1.DISTRIBUTIONPOINT_ID\r\n"
					+ "                                     and DIP1.DELIVERYPOINT_ID =\r\n"
					+ "                                         DP1.DELIVERYPOINT_ID\r\n"
					+ "                                     and DP1.DELIVERYADDRESS_ID =\r\n"
					+ "                                         A1.ADDRESS_ID\r\n   \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
					+ "and WO1.WORKORDER_ID = ?                                     and WO1.ORIGIN =? \n";
			break;
		case 12:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, WORKORDER WO\n"
					+ " where WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID"
					+ "\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.WORKORDER_ID = ?\n" + "   and WO.ORIGIN = ?";
			break;
		default:
			break;
		}

		// Origins without a query, such as 7, return null without touching the database.
		if (sqlStatement.isEmpty())
			return null;

		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The binds below must match the placeholder order of the SQL chosen above; origins 1,
			// 3, 4, 5 and 6 share one query, so they bind the same fixed values whatever the
			// actual origin is.
			switch (workOrder.getOrigin()) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				stmt.setLong(index++, workOrder.getID());
				// The first ORIGIN placeholder is the CASE branch for origin 6, resolved through
				// the distribution point link; 1, 3, 4 and 5 fill the IN list of the second
				// branch.
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 5);
				break;
			case 2:
				// Unlike the other queries, this one checks ORIGIN before WORKORDER_ID, so the
				// bind order is reversed.
				stmt.setInt(index++, 2);
				stmt.setLong(index++, workOrder.getID());
				break;
			case 8:
			case 9:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				break;
			case 10:
			case 11:
				stmt.setLong(index++, workOrder.getID());
				// Origins 10 and 11 share SQL, so the work order's own origin is bound instead of
				// a constant.
				stmt.setInt(index++, workOrder.getOrigin());
				break;
			case 12:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 12);
				break;
			default:
				break;
			}

			rs = stmt.executeQuery();

			// Only the first row is read; more than one matching address is not detected.
			if (!rs.next())
				return null;

			index = 1;
			address = new Address(rs.getLong(index++));
			address.setCity(rs.getString(index++));
			address.setStreet(rs.getString(index++));
			address.setStreet2(rs.getString(index++));
			address.setZipCode(rs.getString(index++));
			return address;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when at least one line of the work order has an emblem template id above zero; a null
	 * template id counts as 0.
	 */
	@Override
	public boolean hasEmblemTemplate(WorkOrder workOrder)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "select 1\n"
				+ "  from WORKORDERLINE WOL\n"
				+ " where WOL.WORKORDER_ID = ?\n"
				+ "   and NVL(WOL.EMBLEMTEMPLATE_ID, 0) > 0\n"
				+ "   and ROWNUM = 1";
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrder.getID());
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the work order has a line with approval status 0 whose ordered quantity, less
	 * cancelled and filled, is still positive, e.g. 10 - 2 - 7 = 1 is open while 10 - 3 - 7 = 0 is
	 * not.
	 */
	@Override
	public boolean hasOpenWOL(long workOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 \n" +
					"  from WORKORDERLINE WOL \n" + " where WOL.WORKORDER_ID = ? \n" +
					"   and WOL.APPROVALSTATUS = ? \n" +
					"   and WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.setInt(2, 0);
			stmt.setInt(3, 0);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when any line of the work order has an approval status above zero.
	 */
	@Override
	public boolean hasApprovedWOL(long workOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 \n" +
					"  from WORKORDERLINE WOL \n" + " where WOL.WORKORDER_ID = ? \n" +
					"   and WOL.APPROVALSTATUS > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds the work order of a purchase order line and loads it with its business unit, that
	 * unit's plant and the plant's address. Returns null when no line references the purchase
	 * order line.
	 */
	@Override
	public WorkOrder getWOInfoForPOExportPOS(long purchaseOrderLineID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder workorder = null;

		try {
			String sqlStatement = "select wol.workorder_id from workorderline wol "
					+ "where wol.purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);

			rs = stmt.executeQuery();

			// The null check ends the loop after the first row, so only the first work order found
			// is loaded.
			while (rs.next() && workorder == null) {
				idx = 1;
				workorder = new WorkOrder(rs.getLong(idx++));
				if (workorder != null) {
					loadInfo(workorder);
					pdBusinessUnit.loadInfo(workorder.getBusinessUnit());
					pdPlant.loadInfo(workorder.getBusinessUnit().getPlant());
					pdAddress.loadInfo(workorder.getBusinessUnit().getPlant()
							.getAddress());
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return workorder;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workorder;
	}

	/**
	 * True only when the allowpartialinvoicing column holds exactly "Y"; null, any other value, a
	 * missing work order or an error yield false.
	 */
	public boolean isAllowPartiallyInvoiceing(long workOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select wo.allowpartialinvoicing from workorder wo "
					+ "where wo.workorder_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return ("Y".equals(rs.getString(1)));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
