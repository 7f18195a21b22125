package obvatia.dal.garment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscWoas;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
	/**
	 * Builds the item list, grouping consecutive rows with the same product, size,
	 * finishing method and unique coding into one entry.
	 */
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWoas(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Placeholder only. Every row replaces it before it is used.
		QuantityDTO quantityDTO = new QuantityDTO(-1L);

		try {
			String sqlString = " SELECT PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID,  CODEUNIQUELY, WORKORDERLINE_ID, SUM( QUANTITY ), "
					+ "  PRODUCT_CODE, SIZE_DEFINITION_CODE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  " + "FROM "
					+ "V_CREATEPICKLIST_RSC_WOAS" + "   WHERE ROUTECONTROL_ID = ?  "
					+ "GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, "
					+ "CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDERLINE_ID, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  "
					+ "ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, "
					+ "CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDER_ID, WORKORDERLINE_ID ";
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			// The fetch size serves only as an initial capacity hint. The list still grows with
			// the rows read.
			al = new ArrayList(rs.getFetchSize());
			VCreatePickListRscWoas vcplRscWoas = new VCreatePickListRscWoas();
			long crtProductID = -1;
			long crtSizeDefinitionID = -1;
			long crtFinishingMethodID = -1;
			boolean crtUniquelyCoded = false;
			long prevProductID = -1;
			long prevSizeDefinitionID = -1;
			long prevFinishingMethodID = -1;
			boolean prevUniquelyCoded = false;
			while (rs.next()) {
				crtProductID = rs.getLong(1);
				crtSizeDefinitionID = rs.getLong(2);
				crtFinishingMethodID = rs.getLong(3);
				crtUniquelyCoded = "Y".equals(rs.getString(4));
				// Merging relies on the ORDER BY, which keeps rows with the same product, size,
				// finishing method and unique-coding flag next to each other. Rows with an equal
				// key that are not adjacent would start a second entry.
				if (crtProductID == prevProductID && crtSizeDefinitionID == prevSizeDefinitionID
						&& crtFinishingMethodID == prevFinishingMethodID && crtUniquelyCoded == prevUniquelyCoded) {
					// Same key as the current entry, so add this work order line to it and add its
					// quantity to the running total. For example, rows of 3 and 5 give one entry
					// of quantity 8 with two work order lines.
					quantityDTO = new QuantityDTO(rs.getLong(5));
					quantityDTO.setQuantity(rs.getInt(6));
					quantityDTO.setOrigin(rs.getInt(11));
					vcplRscWoas.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWoas.setQuantity(vcplRscWoas.getQuantity() + rs.getInt(6));
				} else { // create a new entry and add it to the list
					// A new key starts a new entry. The work order, product code and size code
					// come from this first row only, and later merged rows do not overwrite them.
					vcplRscWoas = new VCreatePickListRscWoas();
					vcplRscWoas.setProduct(new Product(rs.getLong(1)));
					vcplRscWoas.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					vcplRscWoas.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
					vcplRscWoas.setCodeUniquely("Y".equals(rs.getString(4)));
					if (vcplRscWoas.getWorkOrderLineIDs() == null) {
						vcplRscWoas.setWorkOrderLineIDs(new ArrayList());
					}
					quantityDTO = new QuantityDTO(rs.getLong(5));
					quantityDTO.setQuantity(rs.getInt(6));
					quantityDTO.setOrigin(rs.getInt(11));
					vcplRscWoas.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWoas.setQuantity(rs.getInt(6));
					vcplRscWoas.getProduct().setCode(rs.getString(7));
					vcplRscWoas.getSizeDefinition().setCode(rs.getString(8));
					vcplRscWoas.setWorkOrder(new WorkOrder(rs.getLong(9)));
					vcplRscWoas.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
					vcplRscWoas.getWorkOrder().setOrigin(rs.getInt(11));

					// The previous key is updated only when an entry starts. Merged rows already
					// share it.
					prevProductID = crtProductID;
					prevSizeDefinitionID = crtSizeDefinitionID;
					prevFinishingMethodID = crtFinishingMethodID;
					prevUniquelyCoded = crtUniquelyCoded;

					al.add(vcplRscWoas);
				}
			}
		} catch (Exception e) {
			// On failure the handler takes over. al stays null if the failure happens before the
			// list is created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds the item list, grouping consecutive rows with the same stock
	 * reservation per grade and stock type into one entry.
	 */
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWops(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long crtSrpgID = -1;
		long crtStockType = -1;
		long prevSrpgID = -1;
		long prevStockType = -1;
		QuantityDTO quantityDTO = new QuantityDTO(-1L);

		try {
			String sqlString = " SELECT STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID,   SUM( QUANTITY ), "
					+ "PRODUCT_ID, SIZEDEFINITION_ID,  PRODUCT_CODE, SIZE_DEFINITION_CODE, QUALITYGRADE_ID, "
					+ " QUALITY_GRADE_CODE, WORKORDER_ID, WORKORDERNUMBER,  ORIGIN, MAX(DELFROMACTIVE),  STOCKROOM_ID, TRUCKSTOCKROOM_ID  FROM "
					+ "V_CREATEPICKLIST_RSC_WOPS" + "   WHERE ROUTECONTROL_ID = ?  " + "GROUP BY "
					+ "PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, SIZE_DEFINITION_CODE, STOCKTYPE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN, WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE, STOCKROOM_ID, TRUCKSTOCKROOM_ID   "
					+ "ORDER BY " + "PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, "
					+ "SIZE_DEFINITION_CODE, STOCKTYPE, WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE ";
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// Stays null until the first row. The first row can never take the merge branch,
			// because the previous ids start at -1.
			VCreatePickListRscWops vcplRscWops = null;
			while (rs.next()) {
				crtSrpgID = rs.getLong(1);
				crtStockType = rs.getLong(2);
				// The key is the reservation-per-grade id plus the stock type. The ORDER BY must
				// keep equal keys adjacent, because only consecutive rows merge.
				if (crtSrpgID == prevSrpgID && crtStockType == prevStockType) {
					quantityDTO = new QuantityDTO(rs.getLong(3));
					quantityDTO.setQuantity(rs.getInt(4));
					quantityDTO.setOrigin(rs.getInt(13));
					vcplRscWops.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWops.setQuantity(vcplRscWops.getQuantity() + rs.getInt(4));
					// DELFROMACTIVE is the per-row MAX from the query. Merged rows add it up, so
					// the entry holds a sum of maxima rather than one maximum.
					vcplRscWops.setDelFromActive(vcplRscWops.getDelFromActive() + rs.getInt(14));
				} else { // create a new entry and add it to the list
					vcplRscWops = new VCreatePickListRscWops();
					vcplRscWops.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
					vcplRscWops.setStockType(rs.getInt(2));
					if (vcplRscWops.getWorkOrderLineIDs() == null) {
						vcplRscWops.setWorkOrderLineIDs(new ArrayList());
					}
					quantityDTO = new QuantityDTO(rs.getLong(3));
					quantityDTO.setQuantity(rs.getInt(4));
					quantityDTO.setOrigin(rs.getInt(13));

					vcplRscWops.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWops.setQuantity(rs.getInt(4));
					vcplRscWops.setProduct(new Product(rs.getLong(5)));
					vcplRscWops.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					vcplRscWops.getProduct().setCode(rs.getString(7));
					vcplRscWops.getSizeDefinition().setCode(rs.getString(8));
					vcplRscWops.setQualityGrade(new QualityGrade(rs.getLong(9)));
					vcplRscWops.getQualityGrade().setCode(rs.getString(10));
					vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(11)));
					vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
					vcplRscWops.getWorkOrder().setOrigin(rs.getInt(13));
					vcplRscWops.setDelFromActive(rs.getInt(14));
					vcplRscWops.setStockroom_id(rs.getLong(15));
					vcplRscWops.setTruckstockroom_id(rs.getLong(16));
					// The previous key changes only when a new entry starts.
					prevSrpgID = crtSrpgID;
					prevStockType = crtStockType;

					al.add(vcplRscWops);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// Sets PICKLISTPRINTED to 'Y' on the work orders of the given work order lines.
	@Override
	public int updateWorkOrderForTruckLoadList(ArrayList workOrderLineForUpdateIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecs = 0;
		try {
			// The ids go into the statement as an IN condition built by ABSUtil rather than as
			// bind variables. Only the user id and the timestamp are bound.
			String sqlStatement = new StringBuilder("UPDATE WORKORDER ").append("   SET ")
					.append("WORKORDER.PICKLISTPRINTED").append(" = '")
					.append("Y").append("', ")
					.append("        WORKORDER.SYSTEMUSER_ID").append("   = ?, ")
					.append("        WORKORDER.TIMESTAMP").append("       = ?").append("   WHERE ")
					.append("WORKORDER.WORKORDER_ID").append(" IN ")
					.append("       ( SELECT DISTINCT WO.WORKORDER_ID ").append(" FROM WORKORDERLINE WOL, WORKORDER WO ")
					.append(" WHERE WO.")
					.append("WORKORDER_ID" + " = WOL."
							+ "WORKORDER_ID ")
					.append(" AND ").append(ABSUtil.prepareConditionsForOptimizedSqlIn("WOL."
							+ "WORKORDERLINE_ID", workOrderLineForUpdateIDs))
					.append(" ) ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order must follow the placeholders in the SET clause: first the system
			// user, then the timestamp.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			// Counts work orders, not lines. Several lines of one work order update a single row
			// because of the DISTINCT subquery.
			noOfRecs = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return noOfRecs;
	}

	/**
	 * Returns true if has route control lines
	 */
	@Override
	public boolean hasTruckLoadForRoute(long routeControlId) {
		int recs = 0;
		// Adds the row counts of the four pick list views for the route. Any row in any of them
		// makes the result positive, for example 0 + 2 + 0 + 1 = 3 gives true.
		String sql = new StringBuilder(
				"select ").append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_WOAS WHERE ROUTECONTROL_ID = ")
						.append(routeControlId).append(") + ")
				.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_WOPS WHERE ROUTECONTROL_ID = ")
				.append(routeControlId).append(") + ")
				.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNAS WHERE ROUTECONTROL_ID = ")
				.append(routeControlId).append(") + ")
				.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNPS WHERE ROUTECONTROL_ID = ")
				.append(routeControlId).append(")")
				.append(" from dual").toString();

		try {
			// The database returns the count as a BigDecimal, which is then narrowed to int.
			recs = ((BigDecimal) selectOneColumnGeneric(sql)).intValue();
		} catch (ServerArchipelException e) {
			// A query failure is read as "no truck load" rather than passed on.
			recs = 0;
		}

		if (recs > 0) {
			return true;
		}

		return false;
	}

	@Override
	public ArrayList<PickList> getPickListsForWorkOrder(long workOrderID, ArrayList<Long> pickListStatuses)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickList> res = new ArrayList<PickList>();
		String plStatuses = null;
		try {
			// A null or empty status list leaves out the status filter, so pick lists in every
			// status are returned.
			if (pickListStatuses != null && pickListStatuses.size() > 0) {
				// Turns the list text into an SQL IN list. For example, [3, 5] becomes (3, 5).
				plStatuses = pickListStatuses.toString().replace("[", "(").replaceFirst("]", ")");
			}

			// The two halves of the UNION cover regular pick list lines and the "as" pick list
			// lines. Each half has its own work order placeholder, and both get the same id. The
			// UNION also removes pick lists found by both halves.
			String sqlStatement = new StringBuilder("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
					.append("  FROM picklist           pl, \n")
					.append("       picklistline       pll, \n")
					.append("       picklistlineorigin plo, \n")
					.append("       workorderline      wol, \n")
					.append("\t\t\t\tworkorder \t\t\t\t wo \t\n")
					.append(" WHERE pl.picklist_id = pll.picklist_id \n")
					.append("   AND pll.picklistline_id = plo.picklistline_id \n")
					.append("   AND UPPER(plo.baselinetable) = 'WORKORDERLINE' \n")
					.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
					.append("   AND wol.workorder_id = wo.workorder_id \n")
					.append("   AND plo.baselinetype = wo.origin \n")
					.append("   AND wo.workorder_id = ? \n")
					.append((plStatuses != null ? " AND pl.status_id in " + plStatuses : ""))

					.append("union \n").append("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
					.append("  FROM picklist             pl, \n")
					.append("       picklistlineas       pll, \n")
					.append("       picklistlineoriginas plo, \n")
					.append("       workorderline        wol, \n")
					.append("       workorder            wo   \n")
					.append(" WHERE pl.picklist_id = pll.picklist_id \n")
					.append("   AND pll.picklistlineas_id = plo.picklistlineas_id \n")
					.append("   AND UPPER(plo.baselinetable) = '").append("WORKORDERLINE").append("' \n")
					.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
					.append("   AND wol.workorder_id = wo.workorder_id \n")
					.append("   AND plo.baselinetype = wo.origin \n")
					.append("   AND wo.workorder_id = ? \n")
					.append((plStatuses != null ? " AND pl.status_id in " + plStatuses : ""))
					.toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				PickList pl = new PickList(id);
				pl.setPicklistNumber(rs.getLong(2));
				long statusID = rs.getLong(3);
				// A NULL status gives 0 from getLong, so the status is set only when a value was
				// present.
				if (!rs.wasNull()) {
					pl.setStatus(new Status(statusID));
				}
				res.add(pl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return res;
	}

	@Override
	public boolean hasLocationsForCreatingPickList(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try {
			// Counts reservations of the work order that have no stock quantity in any picking
			// location.
			String sqlStatement = " SELECT COUNT(*) " + " FROM WORKORDER                WO, "
					+ "      WORKORDERLINE            WOL, "
					+ "      WORKORDERLINERESERVATION WOLR, "
					+ "      STOCKRESERVATIONPERGRADE SRG"
					+ " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "  AND WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
					+ "  AND SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID "
					+ "  AND WO.WORKORDER_ID = ? "
					+ " AND NOT EXISTS (" + "SELECT 1 "
					+ "         FROM STOCKROOMLOCATION SL, LOCATIONTYPE L, STOCKQUANTITY SQ "
					+ "        WHERE L.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID "
					+ "          AND L.PICKINGLOCATION = 'Y' "
					+ "          AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID "
					+ "          AND SQ.STOCKRESERVATIONPERGRADE_ID = "
					+ "              SRG.STOCKRESERVATIONPERGRADE_ID) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// True only when every reservation has stock in a picking location. A work order
				// without any reservation also gives a count of 0, so it returns true as well.
				if (rs.getLong(1) == 0) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;

	}

	@Override
	public WorkOrder getWorkOrderForApparelCenter(WorkOrder wo, int step) throws ServerArchipelException {
		// Fulfillment group from the plant-specific product settings, falling back to the product
		// itself when the plant has none. Only groups 1 and 3 qualify.
		String doPlantWithFulfillmentGroupWhere =
				" AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP "
				+ "                    FROM PLANTPRODUCTSETTINGS PPS "
				+ "                   WHERE PPS.PLANT_ID = BU.PLANT_ID "
				+ "                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID),"
				+ "                   (SELECT P.FULFILLMENTGROUP "
				+ "                     FROM PRODUCT P "
				+ "                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3)" + " ) ";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder()
					.append(" SELECT WO.WORKORDERNUMBER, WO.WEAREREMPLOYMENT_LINK_ID, RC.CODE  ")
					.append("FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU  ")
					.append("WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID   ")
					.append("AND WO.WORKORDER_ID = ?    ")
					.append("AND EXISTS (SELECT 1    ")
					.append("FROM WORKORDERLINE WOL   ")
					.append("WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID    ")
					.append(doPlantWithFulfillmentGroupWhere)
					.append(")").toString();
			String sqlStatement2 = new StringBuilder()
					.append("  AND EXISTS (SELECT 1    FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE   ")
					.append("WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID     ")
					.append("AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID     ")
					.append("AND WOLE.ATTACHMENTBY = 2)").toString();
			// Step 2 also requires at least one emblem with ATTACHMENTBY 2. Step 1 limits the
			// reason codes to '11' and '28'. Any other step applies only the base conditions.
			if (step == 2) {
				sqlStatement += sqlStatement2;
			}
			if (step == 1) {
				sqlStatement += " AND RC.CODE IN ('11', '28')";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wo.getID());
			rs = stmt.executeQuery();

			// No matching work order gives null, and so does a handled exception further down.
			if (!rs.next()) {
				return null;
			}
			// Only the reason code is filled in from the row. The caller's object is changed and
			// returned.
			wo.getReasonCode().setCode(rs.getString(3));
			return wo;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public int getQtyFirstServed(long workOrderID, long buID, long woNumber, Date dateNeeded, long productID,
			long sizeDefinitionID, long finMetID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sum = 0;
		try {
			// Sums the open quantity (ordered minus filled minus cancelled) of the same product,
			// size and finishing method on other work orders of the business unit that come first.
			// A work order comes first if its needed date is earlier, or, on the same date, if its
			// work order number is lower. For example, on an equal date, order number 100 counts
			// before 105.
			String sqlStatement = "SELECT SUM(B.QUANTITYORDERED - B.QUANTITYFILLED - B.QUANTITYCANCELLED) "
					+ "FROM WORKORDER A,WORKORDERLINE B " + "WHERE A.WORKORDER_ID <> ? "
					+ "AND A.BUSINESSUNIT_ID = ? " + "AND A.DELIVERFROM = ? " + "AND A.AVAILABILITY = ? "
					+ "AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND A.WORKORDERNUMBER < ?)) "
					+ "AND B.WORKORDER_ID = A.WORKORDER_ID " + "AND B.PRODUCT_LINK_ID = ? "
					+ "AND B.SIZEDEFINITION_LINK_ID = ? " + "AND B.FINISHINGMETHOD_ID =? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.setLong(2, buID);
			// Fixed filter values: DELIVERFROM 2 and AVAILABILITY 1.
			stmt.setLong(3, 2);
			stmt.setInt(4, 1);
			stmt.setDate(5, dateNeeded);
			stmt.setDate(6, dateNeeded);
			stmt.setLong(7, woNumber);
			stmt.setLong(8, productID);
			stmt.setLong(9, sizeDefinitionID);
			stmt.setLong(10, finMetID);
			rs = stmt.executeQuery();
			// SUM without a GROUP BY always returns one row. When nothing matches it is NULL, and
			// getInt reads that as 0.
			rs.next();
			sum = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sum;
	}
}
