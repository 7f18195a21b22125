package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.ra.SoilTicketLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the lines of a soil ticket (table SOILTICKETLINE): per product, size and
 * finishing method the soiled pieces picked up at a stop, as counted (light frame, key pad,
 * abused, ...). The counted pieces feed the soil reasonability (table SOILREASONABILITY) of the
 * customer's product per business unit and weekday: the last count and the average of the counts.
 */
@Repository
public class PDSoilTicketLine extends PDPOChild<SoilTicketLine> implements IPDSoilTicketLine
{
	/** Line columns after SOILTICKETLINE_ID, in read order. */
	private static final String COLUMNS = "SOILTICKET_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, INVENTORY, AUTOSOILQUANTITY, "
			+ "COUNTLOSS, INVOICELINENUMBER, DELAYEDEVENEXCHANGE, UNRELATEDLOAN, COUNTLIGHTFRAME, COUNTKEYPAD, COUNTABUSED, COUNTCONVERTED, "
			+ "COUNTHEAVYSOIL, COUNTCLEANRETURN, COUNTED, ABUSED, HEAVYSOIL, CLEANRETURN, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Ends with a space so that callers can append a where clause or an alias.
	 */
	private static final String SELECT = "select SOILTICKETLINE_ID, " + COLUMNS + " from SOILTICKETLINE ";

	public PDSoilTicketLine()
	{
		// There are 23 placeholders: the ID plus the 22 COLUMNS. The update turns every ", " into
		// " = ?, ", so "A, B" becomes "A = ?, B = ?". This needs COLUMNS to be separated by
		// exactly ", ".
		super("insert into SOILTICKETLINE (SOILTICKETLINE_ID, " + COLUMNS + ") values (" + getParams(23) + ")",
				"update SOILTICKETLINE set " + COLUMNS.replace(", ", " = ?, ") + " = ? where SOILTICKETLINE_ID = ?",
				"delete from SOILTICKETLINE where SOILTICKETLINE_ID = ?");
		LOAD = SELECT + "where SOILTICKETLINE_ID = ?";
		REMOVE_ALL = "delete from SOILTICKETLINE where SOILTICKET_ID = ?";
	}

	/** Binds the COLUMNS from the index: the ticket, then the line's values and the audit pair. */
	private static int bindValues(PreparedStatement stmt, int col, long soilTicketID, SoilTicketLine l, long sysUserID) throws SQLException
	{
		// The values must stay in COLUMNS order, which is 22 entries. A null value is bound as
		// NUMERIC NULL, which is how missing references are stored.
		Object[] values = { soilTicketID, idOf(l.getProduct()), idOf(l.getSizeDefinition()), idOf(l.getFinishingMethod()), l.getInventory(),
				l.getAutoSoilQuantity(), l.getCountLoss(), l.getInvoiceLineNumber(), l.getDelayedEvenExchange(), l.isUnrelatedLoan() ? "Y" : "N",
				l.getCountLightFrame(), l.getCountKeyPad(), l.getCountAbused(), l.getCountConverted(), l.getCountHeavySoil(),
				l.getCountCleanReturn(), l.getCounted(), l.getAbused(), l.getHeavySoil(), l.getCleanReturn(), sysUserID,
				new Timestamp(System.currentTimeMillis()) };
		for (Object v : values)
		{
			if (v == null)
				stmt.setNull(col++, java.sql.Types.NUMERIC);
			else
				stmt.setObject(col++, v);
		}
		return col;
	}

	private static Long idOf(PersistentObject po)
	{
		// Gives null rather than 0 so that a missing reference, or an ID of 0 or less, is stored
		// as NULL.
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	private static void read(ResultSet rs, SoilTicketLine l) throws SQLException
	{
		int col = 2;
		// The ticket is always set, even when its ID is 0.
		l.setSoilTicket(new SoilTicket(rs.getLong(col++)));
		long id = rs.getLong(col++);
		l.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(col++);
		l.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(col++);
		l.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		l.setInventory(rs.getInt(col++));
		l.setAutoSoilQuantity(rs.getInt(col++));
		l.setCountLoss(rs.getInt(col++));
		l.setInvoiceLineNumber(rs.getInt(col++));
		l.setDelayedEvenExchange(rs.getInt(col++));
		l.setUnrelatedLoan("Y".equals(rs.getString(col++)));
		l.setCountLightFrame(rs.getInt(col++));
		l.setCountKeyPad(rs.getInt(col++));
		l.setCountAbused(rs.getInt(col++));
		l.setCountConverted(rs.getInt(col++));
		l.setCountHeavySoil(rs.getInt(col++));
		l.setCountCleanReturn(rs.getInt(col++));
		l.setCounted(rs.getInt(col++));
		l.setAbused(rs.getInt(col++));
		l.setHeavySoil(rs.getInt(col++));
		l.setCleanReturn(rs.getInt(col++));
		l.setSystemUserID(rs.getLong(col++));
		l.setTimestamp(rs.getTimestamp(col++));
	}

	private ArrayList<SoilTicketLine> query(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SoilTicketLine> list = new ArrayList<SoilTicketLine>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SoilTicketLine l = new SoilTicketLine(rs.getLong(1));
				read(rs, l);
				list.add(l);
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
		return list;
	}

	private int execute(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The lines of the soil ticket, in line number order. */
	@Override
	public ArrayList<SoilTicketLine> loadAll(long soilTicketID) throws ServerArchipelException
	{
		return query(SELECT + "where SOILTICKET_ID = ? order by INVOICELINENUMBER, SOILTICKETLINE_ID", soilTicketID);
	}

	@Override
	public void load(SoilTicketLine po) throws ServerArchipelException
	{
		// Loads through query and copies the values into the caller's object. When no row matches,
		// the handler is given NO_DATA_FOUND.
		ArrayList<SoilTicketLine> found = query(LOAD, po.getID());
		if (found.isEmpty())
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
		SoilTicketLine l = found.get(0);
		po.setSoilTicket(l.getSoilTicket());
		po.setProduct(l.getProduct());
		po.setSizeDefinition(l.getSizeDefinition());
		po.setFinishingMethod(l.getFinishingMethod());
		po.setInventory(l.getInventory());
		po.setAutoSoilQuantity(l.getAutoSoilQuantity());
		po.setCountLoss(l.getCountLoss());
		po.setInvoiceLineNumber(l.getInvoiceLineNumber());
		po.setDelayedEvenExchange(l.getDelayedEvenExchange());
		po.setUnrelatedLoan(l.isUnrelatedLoan());
		po.setCountLightFrame(l.getCountLightFrame());
		po.setCountKeyPad(l.getCountKeyPad());
		po.setCountAbused(l.getCountAbused());
		po.setCountConverted(l.getCountConverted());
		po.setCountHeavySoil(l.getCountHeavySoil());
		po.setCountCleanReturn(l.getCountCleanReturn());
		po.setCounted(l.getCounted());
		po.setAbused(l.getAbused());
		po.setHeavySoil(l.getHeavySoil());
		po.setCleanReturn(l.getCleanReturn());
		po.setSystemUserID(l.getSystemUserID());
		po.setTimestamp(l.getTimestamp());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilTicketLine po) throws Exception
	{
		// The prepared statement is not used, because load prepares its own.
		load(po);
	}

	@Override
	protected long create(PreparedStatement stmt, long soilTicketID, SoilTicketLine po, long sysUserID) throws Exception
	{
		// The ID is taken before the insert and bound first, so the values start at 2.
		long id = getTableNextID(Transaction.getConnection(), "SOILTICKETLINE");
		stmt.setLong(1, id);
		bindValues(stmt, 2, soilTicketID, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long soilTicketID, SoilTicketLine po, long sysUserID) throws Exception
	{
		// The 22 values are bound from 1 and the ID goes at 23.
		int col = bindValues(stmt, 1, soilTicketID, po, sysUserID);
		stmt.setLong(col, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		SoilTicketLine l = (SoilTicketLine) po;
		// The parent is 0 when the line has no ticket.
		return l.getSoilTicket() != null ? l.getSoilTicket().getID() : 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return "Soil ticket line " + po.getID() + " of soil ticket " + getParentID(po);
	}

	/** The pieces counted on the line: the light frame count when there is one, else the key pad count. */
	private static int countedPieces(SoilTicketLine l)
	{
		// A light frame count above 0 wins. Otherwise the key pad count is used, with negatives
		// treated as 0. For example, light frame 5 and key pad 8 give 5, and light frame 0 and key
		// pad -3 give 0.
		return l.getCountLightFrame() > 0 ? l.getCountLightFrame() : Math.max(l.getCountKeyPad(), 0);
	}

	/**
	 * Adds the count of the soil ticket line to the soil reasonability of its customer's product
	 * in the ticket's business unit on the weekday of the count: the count becomes the last pick-up
	 * quantity and the average takes it in (the count number is kept in CURRENTQTY).
	 */
	@Override
	public void updateSoilReasonability(PersistentObject soilTicketLine) throws ServerArchipelException
	{
		SoilTicketLine l = (SoilTicketLine) soilTicketLine;
		Object[] ticket = ticketInfo(l.getSoilTicket() != null ? l.getSoilTicket().getID() : 0);
		// Nothing is recorded when the ticket is not found or the line has no product.
		if (ticket == null || l.getProduct() == null)
			return;
		long customerID = (Long) ticket[0];
		long buID = (Long) ticket[1];
		Date date = (Date) ticket[2];
		// Weekday 0 is used when the ticket has neither a count date nor an invoice date.
		int weekDay = date != null ? ABSUtil.getABSDayOfWeek(date) : 0;
		// A missing size or finishing method becomes 0, not NULL. The lookup compares with "=", so
		// later counts find the same row.
		long sizeID = idOf(l.getSizeDefinition()) != null ? l.getSizeDefinition().getID() : 0;
		long fmID = idOf(l.getFinishingMethod()) != null ? l.getFinishingMethod().getID() : 0;
		int qty = countedPieces(l);
		SoilReasonability current = getSoilReasonability(buID, customerID, l.getProduct().getID(), sizeID, fmID, weekDay);
		if (current == null)
		{
			// For the first count, the count number is 1 and both the last pick-up and the average
			// equal the counted pieces.
			execute("insert into SOILREASONABILITY (SOILREASONABILITY_ID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID, WEEKDAY, CURRENTQTY, PICKUPQTY1, SOILAVERAGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")",
					getSequenceNextVal("SEQ_SOILREASONABILITY"), buID, customerID, l.getProduct().getID(), sizeID, fmID, weekDay, 1, qty,
					(double) qty, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		}
		else
		{
			int counts = current.getCurrentQty() + 1;
			// This is a running average over all counts. For example, an average of 10.0 over 3
			// counts plus a new count of 14 gives (30 + 14) / 4 = 11.0. The result is stored
			// rounded to 4 decimals.
			double average = (current.getSoilAverage() * current.getCurrentQty() + qty) / counts;
			execute("update SOILREASONABILITY set CURRENTQTY = ?, PICKUPQTY1 = ?, SOILAVERAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where SOILREASONABILITY_ID = ?", counts, qty, ABSUtil.round(average, 4), getSysUserID(),
					new Timestamp(System.currentTimeMillis()), current.getID());
		}
	}

	/** Customer, business unit and count date of the soil ticket; null when there is no such ticket. */
	private Object[] ticketInfo(long soilTicketID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The count date is used, or the invoice date when the ticket has none.
			stmt = Transaction.getConnection().prepareStatement("select CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, nvl(COUNTDATE, INVOICEDATE) "
					+ "from SOILTICKET where SOILTICKET_ID = ?");
			DbUtils.bind(stmt, soilTicketID);
			rs = stmt.executeQuery();
			// getLong reads NULL as 0, so a ticket without a customer or business unit gives 0 for
			// those.
			return rs.next() ? new Object[] { rs.getLong(1), rs.getLong(2), rs.getDate(3) } : null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The soil reasonability of the customer's product in size and finishing method, in the
	 * business unit on the weekday (ABS day number); null when nothing was counted yet.
	 */
	@Override
	public SoilReasonability getSoilReasonability(long businessUnitID, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, int weekDayNo) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select SOILREASONABILITY_ID, CURRENTQTY, PICKUPQTY1, SOILAVERAGE, SYSTEMUSER_ID, "
					+ "TIMESTAMP from SOILREASONABILITY where BUSINESSUNIT_ID = ? and CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
					+ "and FINISHINGMETHOD_ID = ? and WEEKDAY = ?");
			DbUtils.bind(stmt, businessUnitID, customerID, productID, sizeDefinitionID, finishingMethodID, weekDayNo);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			SoilReasonability sr = new SoilReasonability(rs.getLong(1));
			sr.setCurrentQty(rs.getInt(2));
			sr.setPickupQty1(rs.getInt(3));
			sr.setSoilAverage(rs.getDouble(4));
			sr.setSystemUserID(rs.getLong(5));
			sr.setTimestamp(rs.getTimestamp(6));
			return sr;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Moves the lines of the customer's product in the size (any size for the size star) from the
	 * old to the new finishing method, on the soil tickets not processed yet. A line whose ticket has
	 * a line with the new finishing method already is left as it is. Answers [updated, not updated].
	 */
	@Override
	public ArrayList changeFinishingMethod(long customerID, long productID, long sizeDefinitionID, long oldFinishingMethodID,
			long newFinishingMethodID, long sizeStarID) throws ServerArchipelException
	{
		// A size matches when it equals the given one, or when the given size is the size star,
		// which matches every size. Only tickets whose PROCESSED is 'N' or NULL are touched.
		String lines = "from SOILTICKETLINE L where L.PRODUCT_ID = ? and (L.SIZEDEFINITION_ID = ? or ? = ?) and L.FINISHINGMETHOD_ID = ? "
				+ "and exists (select 1 from SOILTICKET T where T.SOILTICKET_ID = L.SOILTICKET_ID and T.CUSTOMER_ID = ? and nvl(T.PROCESSED, 'N') = 'N') ";
		// This is true when the same ticket already has a line with the same product and size in
		// the new finishing method.
		String taken = "exists (select 1 from SOILTICKETLINE N where N.SOILTICKET_ID = L.SOILTICKET_ID and N.PRODUCT_ID = L.PRODUCT_ID "
				+ "and N.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID and N.FINISHINGMETHOD_ID = ?)";
		// The order follows the placeholders: first those of "lines", then the new finishing
		// method for "taken".
		Object[] params = { productID, sizeDefinitionID, sizeDefinitionID, sizeStarID, oldFinishingMethodID, customerID, newFinishingMethodID };
		// Lines left unchanged are counted first, with the same conditions and "taken".
		int blocked = count("select count(*) " + lines + "and " + taken, params);
		Object[] update = new Object[params.length + 1];
		// The update has the new finishing method as its first placeholder, followed by the same
		// seven values, which makes eight.
		update[0] = newFinishingMethodID;
		System.arraycopy(params, 0, update, 1, params.length);
		int updated = execute("update SOILTICKETLINE L set FINISHINGMETHOD_ID = ? where L.SOILTICKETLINE_ID in (select L.SOILTICKETLINE_ID "
				+ lines + "and not " + taken + ")", update);
		// The result holds two Integers: the lines updated, then the lines not updated.
		ArrayList result = new ArrayList();
		result.add(Integer.valueOf(updated));
		result.add(Integer.valueOf(blocked));
		return result;
	}

	private int count(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Stores the counts the route assistant sent for existing lines; false when a line was not found. */
	@Override
	public boolean updateSoilTicketLine(ArrayList<SoilTicketLine> soilTicketLines) throws ServerArchipelException
	{
		boolean all = true;
		// An absent list counts as all lines found.
		if (soilTicketLines == null)
			return all;
		for (SoilTicketLine l : soilTicketLines)
		{
			int rows = execute("update SOILTICKETLINE set COUNTLIGHTFRAME = ?, COUNTKEYPAD = ?, COUNTABUSED = ?, COUNTED = ?, SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? where SOILTICKETLINE_ID = ?", l.getCountLightFrame(), l.getCountKeyPad(), l.getCountAbused(), l.getCounted(),
					getSysUserID(), new Timestamp(System.currentTimeMillis()), l.getID());
			// A line without a row makes the result false, but the remaining lines are still
			// updated.
			all &= rows > 0;
		}
		return all;
	}

	/**
	 * Sets the automatic soil quantity (inventory times the person factor, rounded) of the lines in
	 * the finishing method on the tickets not processed yet that were counted on the weekday from the
	 * date on. The brand, discount group, ritin and price level of the price agreement have no table
	 * in this schema, so they do not narrow the selection.
	 */
	@Override
	public void recalculateAutoSoilQtyForSoilTicketLine(long brandID, long discountGroupID, long ritinID, long priceLevelID, long finMethodID,
			Date validFrom, int weekDay, double personFactor) throws ServerArchipelException
	{
		// "L" aliases the table for the subquery. The date limits the tickets here, and the
		// weekday is checked per line below.
		ArrayList<SoilTicketLine> lines = query(SELECT + "L where L.FINISHINGMETHOD_ID = ? and exists (select 1 from SOILTICKET T "
				+ "where T.SOILTICKET_ID = L.SOILTICKET_ID and nvl(T.PROCESSED, 'N') = 'N' and nvl(T.COUNTDATE, T.INVOICEDATE) >= ?)",
				finMethodID, validFrom);
		for (SoilTicketLine l : lines)
		{
			Object[] ticket = ticketInfo(l.getSoilTicket().getID());
			// Lines whose ticket has no date, or whose date falls on another weekday, are skipped.
			if (ticket == null || ticket[2] == null || ABSUtil.getABSDayOfWeek((Date) ticket[2]) != weekDay)
				continue;
			execute("update SOILTICKETLINE set AUTOSOILQUANTITY = ? where SOILTICKETLINE_ID = ?",
					(int) Math.round(l.getInventory() * personFactor), l.getID());
		}
	}

	/** The soil ticket lines of the stop, for the route assistant: product and counted quantity. */
	@Override
	public List<SoilTicketLineDTO> getSoilTicketListForRA(Stop stop) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SoilTicketLineDTO> list = new ArrayList<SoilTicketLineDTO>();
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select L.SOILTICKETLINE_ID, T.STOP_ID, L.PRODUCT_ID, P.CODE, "
					+ getCFsDescriptionSubSelect("L.PRODUCT_ID", "PRODUCT") + ", nvl(L.COUNTED, 0) from SOILTICKETLINE L "
					+ "join SOILTICKET T on T.SOILTICKET_ID = L.SOILTICKET_ID left join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID "
					+ "where T.STOP_ID = ? order by P.CODE, L.SOILTICKETLINE_ID");
			// The language ID is bound first because the description sub-select comes before the
			// stop filter. It is 1 when the session has no language.
			DbUtils.bind(stmt, getSession().getCurrentLanguage() != null ? getSession().getCurrentLanguage().getID() : 1L, stop.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SoilTicketLineDTO dto = new SoilTicketLineDTO();
				dto.setID(rs.getLong(1));
				dto.setStopID(rs.getLong(2));
				dto.setProductID(rs.getLong(3));
				dto.setProductCode(rs.getString(4));
				dto.setProductDescription(rs.getString(5));
				dto.setQuantity(rs.getInt(6));
				list.add(dto);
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
		return list;
	}
}
