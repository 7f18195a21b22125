/*
 * Persists ragged items and answers lookups about them by secondary ID, ragged item key or fabric
 * charge. COLUMNS drives the insert, the single-row load and every select, and read maps result
 * columns 2 to 30 in that order. A new column must therefore be added to COLUMNS, the parameter
 * count, the bind list in create and read together. Lists come from select, which takes a
 * free-text SQL tail plus values to bind, or from getCollection for SelectionCriteria. Single
 * numbers come from firstLong, which passes -1 to the shared helper.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Ragged items (table RAGGEDITEM): what is kept of a unique item after it was taken out of
 * circulation for good; UNIQUEITEM_LINK_ID keeps the ID the item had.
 */
@Repository
public class PDRaggedItem extends PersistenceDelegate<RaggedItem> implements IPDRaggedItem {

	/** Columns in read order; the first is the key. */
	private static final String COLUMNS = " ri.raggeditem_id, ri.uniqueitem_link_id, ri.ragreason_id, ri.businessunit_id, ri.secondaryid, ri.customerowned,"
			+ " ri.relatedcustomer_id, ri.residualvalue, ri.residualvaluepercentage, ri.resvaluecharged, ri.product_link_id, ri.sizedefinition_link_id,"
			+ " ri.weareremployment_link_id, ri.distributionpoint_link_id, ri.lastweareremployment_link_id, ri.lastdistributionpoint_link_id, ri.firstissuedate,"
			+ " ri.lastissuedate, ri.enddatefullrent, ri.histreplpricefirstuse, ri.histreplpricelastuse, ri.reasoncode_id, ri.replacementworkorder_id,"
			+ " ri.losschargeinvoiceline_id, ri.wearerinventorycredit_id, ri.garmsequencenumber, ri.daysincirculation, ri.daysinstock, ri.systemuser_id, ri.timestamp ";
	/**
	 * The spaces let it sit between COLUMNS and a where or order by tail.
	 */
	private static final String FROM = " from RAGGEDITEM ri ";

	public PDRaggedItem() {
		TABLENAME = "RAGGEDITEM";
		TABLENAME_ID = "RAGGEDITEM_ID";
		// 30 placeholders, one per column of COLUMNS.
		CREATE = "insert into RAGGEDITEM (" + COLUMNS.replace("ri.", "") + ") values (" + getParams(30) + ")";
		LOAD = "select" + COLUMNS + FROM + "where ri.raggeditem_id = ? ";
		// store changes only the rag reason, the residual value fields and the audit columns;
		// links, dates and prices keep the values written at insert.
		STORE = "update RAGGEDITEM set ragreason_id = ?, residualvalue = ?, residualvaluepercentage = ?, resvaluecharged = ?, systemuser_id = ?, timestamp = ?"
				+ " where raggeditem_id = ? ";
		REMOVE = "delete from RAGGEDITEM where raggeditem_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, RaggedItem r, long sysUserID) throws Exception {
		// The key comes from a sequence before the insert.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_RAGGEDITEM");
		// Values follow COLUMNS one by one. References go through idOf, and the loss-charge
		// invoice line and wearer inventory credit IDs are plain numbers, so 0 or less becomes
		// null here. The replacement work order ID is passed as the object holds it.
		DbUtils.bind(stmt, id, idOf(r.getUniqueItemLink()), idOf(r.getRagReason()), idOf(r.getBusinessUnit()), r.getSecondaryID(), r.isCustomerOwned() ? "Y" : "N",
				idOf(r.getRelatedCustomer()), r.getResidualValue(), r.getResidualValuePercentage(), r.getResValueCharged(), idOf(r.getProductLink()),
				idOf(r.getSizeDefinitionLink()), idOf(r.getWearerEmploymentLink()), idOf(r.getDistributionPointLink()), idOf(r.getLastWearerEmploymentLink()),
				idOf(r.getLastDistributionPointLink()), r.getFirstIssueDate(), r.getLastIssueDate(), r.getEndDateFullRent(), r.getHistReplacementPriceFirstUse(),
				r.getHistReplacementPriceLastUse(), idOf(r.getReasonCode()), r.getReplacementWorkOrderID(), r.getLossChargeInvoiceLineID() > 0 ? Long.valueOf(r.getLossChargeInvoiceLineID()) : null,
				r.getWearerInventoryCreditID() > 0 ? Long.valueOf(r.getWearerInventoryCreditID()) : null, r.getGarmSequenceNumber(), r.getDaysInCirculation(),
				r.getDaysInStock(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		r.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RaggedItem r, long sysUserID) throws Exception {
		DbUtils.bind(stmt, idOf(r.getRagReason()), r.getResidualValue(), r.getResidualValuePercentage(), r.getResValueCharged(), sysUserID,
				new Timestamp(System.currentTimeMillis()), r.getID());
		// No updated row means the ID is not in the table; NO_DATA_FOUND is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Null for a missing object or one whose ID is not positive, so an unsaved reference is not
	 * written as key 0.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RaggedItem r) throws Exception {
		stmt.setLong(1, r.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, r);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the COLUMNS after the key into the ragged item. */
	private static void read(ResultSet rs, RaggedItem r) throws SQLException {
		// Column 1 is the key, set by the caller, so reading starts at 2.
		int c = 2;
		// getLong gives 0 for SQL NULL, so id > 0 maps NULL and 0 alike to no reference.
		long id = rs.getLong(c++);
		r.setUniqueItemLink(id > 0 ? new UniqueItemLink(id) : null);
		id = rs.getLong(c++);
		r.setRagReason(id > 0 ? new RagReason(id) : null);
		id = rs.getLong(c++);
		r.setBusinessUnit(id > 0 ? new BusinessUnit(id) : null);
		r.setSecondaryID(rs.getString(c++));
		r.setCustomerOwned("Y".equals(rs.getString(c++)));
		id = rs.getLong(c++);
		r.setRelatedCustomer(id > 0 ? new Customer(id) : null);
		r.setResidualValue(rs.getDouble(c++));
		r.setResidualValuePercentage(rs.getDouble(c++));
		r.setResValueCharged(rs.getInt(c++));
		id = rs.getLong(c++);
		r.setProductLink(id > 0 ? new ProductLink(id) : null);
		id = rs.getLong(c++);
		r.setSizeDefinitionLink(id > 0 ? new SizeDefinitionLink(id) : null);
		id = rs.getLong(c++);
		r.setWearerEmploymentLink(id > 0 ? new WearerEmploymentLink(id) : null);
		id = rs.getLong(c++);
		r.setDistributionPointLink(id > 0 ? new DistributionPointLink(id) : null);
		id = rs.getLong(c++);
		r.setLastWearerEmploymentLink(id > 0 ? new WearerEmploymentLink(id) : null);
		id = rs.getLong(c++);
		r.setLastDistributionPointLink(id > 0 ? new DistributionPointLink(id) : null);
		r.setFirstIssueDate(rs.getDate(c++));
		r.setLastIssueDate(rs.getDate(c++));
		r.setEndDateFullRent(rs.getDate(c++));
		r.setHistReplacementPriceFirstUse(rs.getDouble(c++));
		r.setHistReplacementPriceLastUse(rs.getDouble(c++));
		id = rs.getLong(c++);
		r.setReasonCode(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(c++);
		// Kept as a nullable Long; the two IDs below stay plain numbers, with 0 for NULL.
		r.setReplacementWorkOrderID(id > 0 ? Long.valueOf(id) : null);
		r.setLossChargeInvoiceLineID(rs.getLong(c++));
		r.setWearerInventoryCreditID(rs.getLong(c++));
		r.setGarmSequenceNumber(rs.getInt(c++));
		r.setDaysInCirculation(rs.getInt(c++));
		r.setDaysInStock(rs.getInt(c++));
		r.setSystemUserID(rs.getLong(c++));
		r.setTimestamp(rs.getTimestamp(c++));
	}

	private ArrayList<RaggedItem> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<RaggedItem> list = new ArrayList<RaggedItem>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The tail is appended as given, so it must carry its own where and order by; values
			// are bound in the order passed.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RaggedItem r = new RaggedItem(rs.getLong(1));
				read(rs, r);
				list.add(r);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without a criteria clause the query falls back to select, with only the ordering and
		// nothing to bind.
		String where = getSQLWhere(sc);
		if (where == null || where.trim().length() == 0) {
			return select("order by ri.raggeditem_id");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			// Criteria results are ordered by key, as in the fallback, so both paths return the
			// same order.
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + FROM + "where " + where + " order by ri.raggeditem_id");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				RaggedItem r = new RaggedItem(rs.getLong(1));
				read(rs, r);
				list.add(r);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * A SQLException from the helper goes to the handler, and -1 is returned if the handler does
	 * not throw.
	 */
	private long firstLong(String sql, Object... values) throws ServerArchipelException {
		try {
			return UniqueItemPDHelper.firstLong(sql, -1, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		}
	}

	/** The ID the last ragged item with the secondary ID had as unique item; -1 without one. */
	@Override
	public long getUniqueItemID(String secondaryID) throws ServerArchipelException {
		// Descending key order puts the row with the highest key first.
		return firstLong("select ri.uniqueitem_link_id from RAGGEDITEM ri where ri.secondaryid = ? order by ri.raggeditem_id desc", secondaryID);
	}

	/** The last ragged item with the secondary ID in the business unit; null without one. */
	@Override
	public PersistentObject getRaggedItem(String secondaryID, long businessUnitID) throws ServerArchipelException {
		// Same ordering as getUniqueItemID, also limited to the business unit; only the first
		// entry of the list is used.
		ArrayList<RaggedItem> list = select("where ri.secondaryid = ? and ri.businessunit_id = ? order by ri.raggeditem_id desc", secondaryID, businessUnitID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Whether the last ragged item with the secondary ID was ragged in the session's business unit. */
	@Override
	public boolean isCurrentBusinessUnitForRaggedItem(String secondaryID) throws ServerArchipelException {
		long buID = firstLong("select ri.businessunit_id from RAGGEDITEM ri where ri.secondaryid = ? order by ri.raggeditem_id desc", secondaryID);
		// False when the lookup gave -1, or when there is no session or no current business unit.
		// Example: if the highest-key row for the secondary ID has business unit 12 and the
		// session's current unit is 12, the result is true; with unit 7 it is false.
		return buID > 0 && getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getID() == buID;
	}

	/** The finishing method of the item the ragged item was; -1 when unknown. */
	@Override
	public long getFinishingMethodForRagged(long raggedItemID) throws ServerArchipelException {
		// Joins on the unique item ID the ragged row kept, because the fixed info is stored per
		// unique item.
		return firstLong("select uifi.finishingmethod_id from RAGGEDITEM ri join UNIQUEITEMFIXEDINFO uifi on uifi.uniqueitem_id = ri.uniqueitem_link_id"
				+ " where ri.raggeditem_id = ?", raggedItemID);
	}

	/** The ragged items that were made from the fabric charge. */
	@Override
	public ArrayList<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		// The subquery collects the unique item IDs linked to the fabric charge, and the ragged
		// rows that kept one of them are returned in key order.
		return select("where ri.uniqueitem_link_id in (select uifc.uniqueitem_id from UNIQUEITEMFABRICCHARGE uifc where uifc.fabriccharge_id = ?) order by ri.raggeditem_id",
				fabricChargeID);
	}

	@Override
	public boolean isRaggedItem(long uniqueItemID) throws ServerArchipelException {
		// Any row whose kept unique item ID matches counts; -1 or 0 means not ragged.
		return firstLong("select ri.raggeditem_id from RAGGEDITEM ri where ri.uniqueitem_link_id = ?", uniqueItemID) > 0;
	}

	@Override
	public void loadRaggedItemMinInfo(RaggedItem raggedItem) throws ServerArchipelException {
		// A full load through the base class; no smaller column set is read.
		load(raggedItem);
	}

	@Override
	public long getRaggedItemIDbySecondaryIDIfExists(String secondaryID) throws ServerArchipelException {
		// Highest key first, as in getUniqueItemID.
		return firstLong("select ri.raggeditem_id from RAGGEDITEM ri where ri.secondaryid = ? order by ri.raggeditem_id desc", secondaryID);
	}

	@Override
	public long getProduct(long raggedItemID) throws ServerArchipelException {
		// Returns the stored product link ID, not a loaded product.
		return firstLong("select ri.product_link_id from RAGGEDITEM ri where ri.raggeditem_id = ?", raggedItemID);
	}

	@Override
	public long getSizeDefinition(long raggedItemID) throws ServerArchipelException {
		// Returns the stored size definition link ID, not a loaded definition.
		return firstLong("select ri.sizedefinition_link_id from RAGGEDITEM ri where ri.raggeditem_id = ?", raggedItemID);
	}
}
