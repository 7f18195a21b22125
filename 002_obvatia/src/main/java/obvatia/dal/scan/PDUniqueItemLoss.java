package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.rest.LostAndFoundDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Losses of pool garments (table UNIQUEITEMLOSS): a garment of a customer's pool taken as lost on
 * LOSSDATE is charged on an invoice (LOSSINVOICEHEADER_ID); when it turns up again (RETURNEDDATE)
 * the charge is credited on a later invoice (CREDITINVOICEHEADER_ID).
 */
@Repository
public class PDUniqueItemLoss extends PersistenceDelegate<UniqueItemLoss> implements IPDUniqueItemLoss {

	/** Keys of the map of lines to invoice: losses to charge, losses to credit. */
	private static final Integer KEY_LOSS = Integer.valueOf(37);
	/**
	 * The invoice map is keyed by these two values, and the description of
	 * getUniqueItemLossToInvoice names them by value.
	 */
	private static final Integer KEY_CREDIT = Integer.valueOf(38);

	private static final String COLUMNS = " uil.uniqueitemloss_id, uil.uniqueitem_id, uil.costcenter_id, uil.systemuser_id, uil.timestamp ";

	public PDUniqueItemLoss() {
		TABLENAME = "UNIQUEITEMLOSS";
		TABLENAME_ID = "UNIQUEITEMLOSS_ID";
		// The customer is copied from the item's own row by the subquery, so the item ID is bound
		// twice. Without an item the customer is null.
		CREATE = "insert into UNIQUEITEMLOSS (uniqueitemloss_id, uniqueitem_id, customer_id, costcenter_id, lossdate, systemuser_id, timestamp)"
				+ " values (?, ?, (select ui.customer_id from UNIQUEITEM ui where ui.uniqueitem_id = ?), ?, ?, ?, ?)";
		LOAD = "select" + COLUMNS + " from UNIQUEITEMLOSS uil where uil.uniqueitemloss_id = ? ";
		STORE = "update UNIQUEITEMLOSS set costcenter_id = ?, systemuser_id = ?, timestamp = ? where uniqueitemloss_id = ? ";
		REMOVE = "delete from UNIQUEITEMLOSS where uniqueitemloss_id = ? ";
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** A loss of the item (its customer) registered today. */
	@Override
	public long create(PreparedStatement stmt, UniqueItemLoss l, long sysUserID) throws Exception {
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_UNIQUEITEMLOSS");
		Long uiID = l.getUniqueItem() != null ? Long.valueOf(l.getUniqueItem().getID()) : null;
		// The item ID goes to both the item column and the customer subquery. A cost center of 0
		// or below is stored as null. The loss date is today and the timestamp is now.
		DbUtils.bind(stmt, id, uiID, uiID, l.getCostCenterID() > 0 ? Long.valueOf(l.getCostCenterID()) : null, new Date(System.currentTimeMillis()), sysUserID, now());
		stmt.executeUpdate();
		l.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemLoss l, long sysUserID) throws Exception {
		DbUtils.bind(stmt, l.getCostCenterID() > 0 ? Long.valueOf(l.getCostCenterID()) : null, sysUserID, now(), l.getID());
		// Updating no row means the loss no longer exists, so this raises NO_DATA_FOUND instead of
		// passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLoss l) throws Exception {
		stmt.setLong(1, l.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, l);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, UniqueItemLoss l) throws SQLException {
		// getLong reads a null item column as 0, which gives no item. The item is built as a pool
		// item that carries only its ID.
		long id = rs.getLong(2);
		l.setUniqueItem(id > 0 ? new UniqueItemPool(id) : null);
		l.setCostCenterID(rs.getLong(3));
		l.setSystemUserID(rs.getLong(4));
		l.setTimestamp(rs.getTimestamp(5));
	}

	private ArrayList<UniqueItemLoss> select(String where, Object... values) throws ServerArchipelException {
		ArrayList<UniqueItemLoss> list = new ArrayList<UniqueItemLoss>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from UNIQUEITEMLOSS uil " + where);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemLoss l = new UniqueItemLoss(rs.getLong(1));
				read(rs, l);
				list.add(l);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The losses of one item: condition "uniqueItem" (its ID); all losses without it. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("uniqueItem");
		// The condition value may be a UniqueItem or a Number. Any other type fails the cast.
		Long uiID = co == null || co.value == null ? null
				: Long.valueOf(co.value instanceof UniqueItem ? ((UniqueItem) co.value).getID() : ((Number) co.value).longValue());
		// The ID is bound twice; when it is null, "? is null" is true and every loss is returned.
		return select("where (? is null or uil.uniqueitem_id = ?) order by uil.uniqueitemloss_id", uiID, uiID);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	private void exec(String sql, Object... values) throws ServerArchipelException {
		try {
			UniqueItemPDHelper.exec(sql, values);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The item scanned in is found again: its open loss gets the returned date. */
	@Override
	public void updateReturnedDateForInscan(long uniqueItemID, Date returnedDate) throws ServerArchipelException {
		// Only a loss that is still open (no returned date) is updated, so a later inscan never
		// overwrites the first returned date.
		exec("update UNIQUEITEMLOSS set returneddate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? and returneddate is null", returnedDate,
				getSysUserID(), now(), uniqueItemID);
	}

	/** The item (the argument) is found again today. */
	@Override
	public void updateUniqueItemLossReturnedDate(long locationID) throws ServerArchipelException {
		// The argument is used as the unique item ID, despite its name.
		updateReturnedDateForInscan(locationID, new Date(System.currentTimeMillis()));
	}

	/**
	 * The losses of the customer (first argument) to put on the invoice of the period: under key 37
	 * the losses from the period not charged yet, under key 38 the charged losses found again up to
	 * the end of the period and not credited yet. With hasZeroCharge 0 only losses of items that are
	 * still out (not found) before the invoice are charged. Each loss carries its item with product,
	 * size and finishing method.
	 */
	@Override
	public HashMap getUniqueItemLossToInvoice(long businessUnitID, Date fromDate, Date toDate, int hasZeroCharge) throws ServerArchipelException {
		HashMap result = new HashMap();
		// A null fromDate means no lower bound; it is bound twice for that test. With
		// hasZeroCharge 0 a loss from the 10th whose item came back on the 12th is not charged.
		// With a nonzero value it is charged, and after it has been invoiced it comes back under
		// the credit key.
		result.put(KEY_LOSS, withItems(select("where uil.customer_id = ? and uil.lossinvoiceheader_id is null and (? is null or uil.lossdate >= ?) and uil.lossdate <= ?"
				+ " and (? <> 0 or uil.returneddate is null) order by uil.uniqueitemloss_id", businessUnitID, fromDate, fromDate, toDate, hasZeroCharge)));
		// A credit needs a loss that was already charged and has a returned date up to the period
		// end. It is offered once, until the credit invoice is set.
		result.put(KEY_CREDIT, withItems(select("where uil.customer_id = ? and uil.lossinvoiceheader_id is not null and uil.creditinvoiceheader_id is null"
				+ " and uil.returneddate is not null and uil.returneddate <= ? order by uil.uniqueitemloss_id", businessUnitID, toDate)));
		return result;
	}

	/** Loads the item of each loss; a loss whose item no longer exists keeps no item. */
	private ArrayList<UniqueItemLoss> withItems(ArrayList<UniqueItemLoss> losses) throws ServerArchipelException {
		for (UniqueItemLoss l : losses) {
			if (l.getUniqueItem() == null) {
				continue;
			}
			try {
				// The count is checked first so that a loss whose item row was deleted is kept
				// without an item, instead of the load failing.
				if (UniqueItemPDHelper.firstLong("select count(*) from UNIQUEITEM where uniqueitem_id = ?", 0, l.getUniqueItem().getID()) == 0) {
					l.setUniqueItem(null);
					continue;
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
			obvatia.bl.Main.getBean(IPDUniqueItem.class).load(l.getUniqueItem());
		}
		return losses;
	}

	/** The losses on the list are charged (active) or credited on the invoice. */
	@Override
	public void setLinesInvoiced(ArrayList lines, long invoiceID, boolean active) throws ServerArchipelException {
		// active writes the loss invoice column and otherwise the credit column. Each loss is
		// updated by its own statement.
		for (Long id : UniqueItemPDHelper.ids(lines)) {
			exec("update UNIQUEITEMLOSS set " + (active ? "lossinvoiceheader_id" : "creditinvoiceheader_id") + " = ?, systemuser_id = ?, timestamp = ?"
					+ " where uniqueitemloss_id = ?", invoiceID, getSysUserID(), now(), id);
		}
	}

	/** The garments taken as lost that were found again on the day, with their customer, product and wearer. */
	@Override
	public List<LostAndFoundDTO> getLostAndFoundInfo(Date date) throws ServerArchipelException {
		List<LostAndFoundDTO> result = new ArrayList<LostAndFoundDTO>();
		try {
			// The inner join to UNIQUEITEM leaves out losses whose item is gone. max() picks a
			// single description and wearer name when there are several rows.
			for (Object[] r : UniqueItemPDHelper.rows("select ui.uniqueitem_id, ui.primaryid, c.customer_id, c.customernumber, c.name, p.product_id, p.code,"
					+ " (select max(pd.description) from PRODUCT_DESC pd where pd.product_id = p.product_id), sd.code, uil.lossdate,"
					+ " (select max(w.fullname) from UNIQUEITEMNONPOOL uinp join WEAREREMPLOYMENT we on we.weareremployment_id = uinp.weareremployment_id"
					+ " join WEARER w on w.wearer_id = we.wearer_id where uinp.uniqueitem_id = ui.uniqueitem_id)"
					+ " from UNIQUEITEMLOSS uil join UNIQUEITEM ui on ui.uniqueitem_id = uil.uniqueitem_id left join CUSTOMER c on c.customer_id = uil.customer_id"
					+ " left join PRODUCT p on p.product_id = ui.product_id left join SIZEDEFINITION sd on sd.sizedefinition_id = ui.sizedefinition_id"
					+ " where uil.returneddate = ? order by c.customernumber, ui.primaryid", date)) {
				LostAndFoundDTO dto = new LostAndFoundDTO();
				dto.setUniqueItemID(num(r[0]));
				dto.setIdCode((String) r[1]);
				dto.setCustomerID(num(r[2]));
				dto.setCustomerNumber(num(r[3]));
				dto.setCustomerName((String) r[4]);
				dto.setProductID(num(r[5]));
				dto.setProductCode((String) r[6]);
				dto.setProductDescription((String) r[7]);
				dto.setSizeCode((String) r[8]);
				// The value is converted through java.util.Date, so a Timestamp from the driver is
				// accepted as well.
				dto.setLossDate(r[9] == null ? null : new Date(((java.util.Date) r[9]).getTime()));
				dto.setWearerName((String) r[10]);
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	private static long num(Object o) {
		// A null number becomes 0.
		return o == null ? 0 : ((Number) o).longValue();
	}
}
