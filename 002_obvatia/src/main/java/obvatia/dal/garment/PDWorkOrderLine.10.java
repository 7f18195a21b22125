package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * @see obvatia.dal.PDPOChild
 */

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
	/**
     * This method selects all workorderlines for a given selection,
     * and fills the WorkOrder and Status collections for each workorderline.
     * @param sc Points to the table WORKORDERLINE.
     * @return ArrayList Returns a collection of objects WORKORDERLINE each holding a WORKORDER.
     * @exception ServerArchipelException Thrown by ExceptionHandlerServer.
     */
	public ArrayList<WorkOrderLine> getCollectionWithWOInfo(SelectionCriteria sc) throws ServerArchipelException {

		Connection     con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet      rs   = null;
		ArrayList<WorkOrderLine>  al = null;

		try {

			boolean includeEmblems=false;
			long requestID = -1;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("includeEmblems");
				if (co != null) {
					// The condition value must be a Long, or this cast throws ClassCastException.
					requestID = (Long)co.value;
					// remove the includeEmblems selection criterion!
					sc.removeCondition(co);
					includeEmblems=true;
				}
			}
	        String sqlWhere = getSQLWhere(sc);
			String sqlStatement="SELECT WORKORDERLINE.WORKORDERLINE_ID, WORKORDERLINE.QUANTITYORDERED qty, " +
					"        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " +
					"        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " +
					"        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " +
					"        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED, " +
					"        ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
					"       ORDERPRIORITY.SEQUENCENUMBER,\n" +
					"       ORDERPRIORITY.PRIORITYCODE,\n" +
					"       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
					"       ORDERPRIORITY.PRIORITYCOLOR,\n" +
					"       WO.EXECUTEDBY,\n" +
					"       WO.ALLOWPHASEDELIVERY,\n" +
					"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
					"       WO.BUSINESSUNIT_ID,\n" +
					"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)" +
					" FROM WORKORDERLINE   " +
					(includeEmblems ? " left outer join workorderlinepurchreq wolpr on wolpr.workorderline_id = WORKORDERLINE.WORKORDERLINE_ID " : "") +
					"     , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +
					"                                   on WE.WEARER_ID = W.WEARER_ID)  " +
					"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +
					"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", getSession().getCurrentLanguage().getID())+
					"   , ORDERPRIORITY " + getCFsDescription("ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", getSession().getCurrentLanguage().getID()) +
					(includeEmblems ? "   , PURCHASEREQUEST PR " : "") +
					"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
					"      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
					"      WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
					"      ORDERPRIORITY.ORDERTYPE = ? AND " +
					"      (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) ";
			if (includeEmblems) {
				sqlStatement += "      AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
						"      AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
						"      AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = PR.SIZEDEFINITION_ID " +
						"      AND NVL(WORKORDERLINE.PURCHASEREQUEST_ID, WOLPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID " +
						"      AND PR.PURCHASEREQUEST_ID = ? ";
			}
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}
			if (includeEmblems) {
				// The second branch adds emblem lines of the same work order lines, matched to the
				// purchase request through the emblem template line, or through the emblem itself
				// when it has no template line. Its columns must stay in the same order and number
				// as the first SELECT, because one reading loop maps both.
				sqlStatement += "UNION ALL " +
						"SELECT WORKORDERLINE.WORKORDERLINE_ID, WOLE.QTYREQUESTED qty,  " +
						"       WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM,  " +
						"       WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID,  " +
						"       C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME,  " +
						"       STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED,\n" +
						"       ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
						"       ORDERPRIORITY.SEQUENCENUMBER,\n" +
						"       ORDERPRIORITY.PRIORITYCODE,\n" +
						"       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
						"       ORDERPRIORITY.PRIORITYCOLOR,\n" +
						"       WO.EXECUTEDBY,\n" +
						"       WO.ALLOWPHASEDELIVERY,\n" +
						"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
						"       WO.BUSINESSUNIT_ID,\n" +
						"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)  " +
						"FROM WORKORDERLINE  " +
						"   LEFT OUTER JOIN EMBLEMTEMPLATE ET ON WORKORDERLINE.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
						"   JOIN EMBLEMTEMPLATELINE ETL ON ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID " +
						"    , WORKORDERLINEEMBLEM WOLE left outer join workorderlineembpurchreq wolepr on wolepr.workorderlineemblem_id = WOLE.WORKORDERLINEEMBLEM_ID " +
						"    , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
						"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +
						"                                   on WE.WEARER_ID = W.WEARER_ID)  " +
						"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,  " +
						"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", getSession().getCurrentLanguage().getID())+
						"   , ORDERPRIORITY " + getCFsDescription("ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", getSession().getCurrentLanguage().getID()) +
						"   , PURCHASEREQUEST PR " +
						"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
						"      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
						"      WORKORDERLINE.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
						"      NVL(WOLE.PURCHASEREQUEST_ID, WOLEPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID AND " +
						"\t\t\t WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
						"      ORDERPRIORITY.ORDERTYPE = ? " +
						"   AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
						"   AND (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) " +
						"   AND NVL(ETL.PRODUCT_ID, WOLE.PRODUCT_ID) = PR.PRODUCT_ID " +
						"   AND NVL(ETL.SIZEDEFINITION_ID, WOLE.SIZEDEFINITION_ID) = PR.SIZEDEFINITION_ID " +
						"   AND (WOLE.EMBLEMTEMPLATELINE_ID IS NULL OR WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID) " +
						"   AND (ET.CUSTOMER_ID = C.CUSTOMER_ID OR WORKORDERLINE.EMBLEMTEMPLATE_ID IS NULL) " +
						"   AND PR.PURCHASEREQUEST_ID = ? " ;
				if (sqlWhere != null) {
					sqlStatement += " AND " + sqlWhere;
				}
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			// Placeholder order must follow the SQL text. With emblems: order type, request ID,
			// then criteria for the first SELECT, and the same sequence again for the second.
			// Example with two criteria: 1 = type, 2 = request, 3-4 = criteria, 5 = type, 6 =
			// request, 7-8 = criteria.
			if (includeEmblems) {
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				stmt.setLong(idx++, requestID);
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
				}
				// Skip past the placeholders the first SELECT's criteria used, so the UNION ALL
				// branch binds its own order type, request ID and repeated criteria at the right
				// positions. This runs even without a WHERE clause; sc is never null here, because
				// includeEmblems is only set when sc held the condition.
				idx += sc.getNoOfConditionsUsedToBindVariables();
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				stmt.setLong(idx++, requestID);
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
				}
			} else {
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
				}
			}
		    
			rs = stmt.executeQuery();
			// The fetch size only serves as a starting capacity. The list still grows to hold
			// every row.
			al = new ArrayList<WorkOrderLine>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read strictly by position. Any change to the SELECT list must be
				// mirrored here and in the skip counts below.
				idx=1;
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setQuantityOrdered(rs.getInt(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
				wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
				wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
				wol.getWorkOrder().setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				// wasNull refers to the last column read, so this check must directly follow the
				// read of WEAREREMPLOYMENT_LINK_ID.
				if (rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(null);
				}
				wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
				if (rs.wasNull()) {
					wol.getWorkOrder().setCustomer(null);
				}
				wol.getWorkOrder().setStatus(new Status(rs.getLong(idx++)));
				if (wol.getWorkOrder().getCustomer() != null) {
					wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));
					wol.getWorkOrder().getCustomer().setName(rs.getString(idx++));
				} else {
					// With no customer, the customer number and name columns are skipped, keeping
					// idx aligned with the SELECT list.
					idx++;idx++;
				}
				if (wol.getWorkOrder().getWearerEmployment() != null) {
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
				    wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
					wol.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
				} else {
					// With no wearer employment, the three wearer columns are skipped for the same
					// reason.
					idx++;idx++;idx++;
				}
				wol.getWorkOrder().getStatus().setCode(rs.getString(idx++));
				// Only the description for the current session language is loaded, as joined by
				// getCFsDescription.
				wol.getWorkOrder().getStatus().addDescription(new DescriptionObject((char)' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wol.getWorkOrder().setOrigin(rs.getInt(idx++));
				wol.setQuantityCancelled(rs.getInt(idx++));
				wol.getWorkOrder().setOrderPriority(new OrderPriority(rs.getLong(idx++)));
				wol.getWorkOrder().getOrderPriority().setSequenceNumber(rs.getShort(idx++));
				wol.getWorkOrder().getOrderPriority().setPriorityCode(rs.getString(idx++));
				wol.getWorkOrder().getOrderPriority().addDescription(new DescriptionObject((char)'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wol.getWorkOrder().getOrderPriority().setPriorityColor(rs.getString(idx++));
				wol.getWorkOrder().setExecutedBy(rs.getInt(idx++));
				// Phased delivery is true only for the exact value "Y".
				wol.getWorkOrder().setAllowPhasedDelivery(rs.getString(idx++).equals("Y"));
				int supplier_id = rs.getInt(idx++);
				// A default supplier is loaded only when the column is not NULL.
				if (!rs.wasNull()) {
					Supplier supplier = new Supplier(supplier_id);
					try {
						genericLoadInfo(supplier);
						wol.setDefaultSupplier(supplier);
					} catch (NoDataFoundException e) {
						// not a problem, because it only means that the default supplier no longer exists
					}
				}
				// Java evaluates arguments left to right, so the ID is read before the code from
				// the business unit subquery.
				wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++), rs.getString(idx++)));

				al.add(wol);
			}
		} catch (SQLException e) {
			// After a handled SQLException the method returns whatever list was built so far, or
			// null if the query never ran.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed in every case. The connection belongs to the
			// Transaction and is left open.
			DbUtils.close(rs,stmt);
		}

		return al;
	}

}
