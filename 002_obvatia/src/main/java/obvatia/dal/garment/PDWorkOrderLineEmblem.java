/*
 * Reads and writes the emblems of work order lines in WORKORDERLINEEMBLEM. The constructor hands
 * the insert, update and delete SQL to PDPOChild and sets the load, lock and remove-all
 * statements. fill maps one row of the COLUMNS layout to an emblem and is shared by loadInfo and
 * loadList. bind writes the fifteen columns common to insert and update, so create and store
 * differ only in where the id goes. The extra queries open statements on
 * Transaction.getConnection() and pass any exception to ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the emblems of a work order line (WORKORDERLINEEMBLEM).
 */
@Repository
public final class PDWorkOrderLineEmblem extends PDPOChild<WorkOrderLineEmblem> implements IPDWorkOrderLineEmblem
{

	/** Emblems attached by direct embroidery on the garment. */
	private static final int ATTACHMENT_DIRECT_EMBROIDERY = 2;

	/**
	 * fill reads these sixteen columns by position, so their order must match it. The trailing
	 * space is needed because " from" is appended directly.
	 */
	private static final String COLUMNS = "WOLE.WORKORDERLINEEMBLEM_ID, WOLE.WORKORDERLINE_ID, WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, "
		+ "WOLE.QTYREQUESTED, WOLE.QTYISSUED, WOLE.SALESPRICE, WOLE.EMBLEMTEMPLATELINE_ID, WOLE.ATTACHMENTBY, "
		+ "WOLE.PLACEMENT_ID, WOLE.EMBROIDERYLETTERING, WOLE.EMBROIDERYLETTERINGLINE1, WOLE.EMBROIDERYLETTERINGLINE2, "
		+ "WOLE.EMBROIDERYLETTERINGLINE3, WOLE.SYSTEMUSER_ID, WOLE.TIMESTAMP ";

	/**
	 * Creates a new PDWorkOrderLineEmblem object.
	 */
	public PDWorkOrderLineEmblem()
	{
		// The insert has sixteen parameters: the id first, then the fifteen that bind fills from
		// index 2. The update has fifteen set parameters followed by the id in the where clause.
		super(
			"insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
				+ "QTYREQUESTED, QTYISSUED, SALESPRICE, EMBLEMTEMPLATELINE_ID, ATTACHMENTBY, PLACEMENT_ID, EMBROIDERYLETTERING, "
				+ "EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(16) + ")",
			"update WORKORDERLINEEMBLEM set WORKORDERLINE_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, QTYREQUESTED = ?, "
				+ "QTYISSUED = ?, SALESPRICE = ?, EMBLEMTEMPLATELINE_ID = ?, ATTACHMENTBY = ?, PLACEMENT_ID = ?, EMBROIDERYLETTERING = ?, "
				+ "EMBROIDERYLETTERINGLINE1 = ?, EMBROIDERYLETTERINGLINE2 = ?, EMBROIDERYLETTERINGLINE3 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WORKORDERLINEEMBLEM_ID = ?",
			"delete from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?");
		// Removes every emblem of one work order line, keyed by the parent line id.
		REMOVE_ALL = "delete from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKORDERLINEEMBLEM WOLE where WOLE.WORKORDERLINEEMBLEM_ID = ?";
		// Locks the row and reads its last writer and timestamp.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ? for update";
		TABLENAME = "WORKORDERLINEEMBLEM";
		TABLENAME_ID = "WORKORDERLINEEMBLEM_ID";
	}

	/** Reads one emblem row of the COLUMNS layout. */
	private WorkOrderLineEmblem fill(ResultSet rs) throws SQLException
	{
		// JDBC getLong yields 0 for SQL NULL, so a missing line id becomes a WorkOrderLine with id
		// 0, not null.
		WorkOrderLineEmblem wole = new WorkOrderLineEmblem(rs.getLong(1));
		wole.setWorkOrderLine(new WorkOrderLine(rs.getLong(2)));
		long id = rs.getLong(3);
		// wasNull must be checked right after the getLong of the same column, or a NULL id would
		// become an object with id 0.
		wole.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(4);
		wole.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		wole.setQtyRequested(rs.getInt(5));
		wole.setQtyIssued(rs.getInt(6));
		wole.setSalesPrice(rs.getDouble(7));
		id = rs.getLong(8);
		wole.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(id));
		wole.setAttachmentBy(rs.getInt(9));
		id = rs.getLong(10);
		wole.setPlacement(rs.wasNull() ? null : new Placement(id));
		// The flag is stored as "Y"/"N"; any other value, including NULL, reads as false.
		wole.setEmbroideryLettering("Y".equals(rs.getString(11)));
		wole.setEmbroideryLetteringLine1(rs.getString(12));
		wole.setEmbroideryLetteringLine2(rs.getString(13));
		wole.setEmbroideryLetteringLine3(rs.getString(14));
		wole.setSystemUserID(rs.getLong(15));
		wole.setTimestamp(rs.getTimestamp(16));
		return wole;
	}

	/** Binds the columns shared by insert and update, from the parent line on; returns the next index. */
	private int bind(PreparedStatement stmt, int index, long parentID, WorkOrderLineEmblem wole, long sysUserID) throws SQLException
	{
		// The binding order follows the insert and update column lists from WORKORDERLINE_ID
		// onwards. Starting at 1, the fifteen binds return 16.
		stmt.setLong(index++, parentID);
		setId(stmt, index++, wole.getProduct());
		setId(stmt, index++, wole.getSizeDefinition());
		stmt.setInt(index++, wole.getQtyRequested());
		stmt.setInt(index++, wole.getQtyIssued());
		stmt.setDouble(index++, wole.getSalesPrice());
		setId(stmt, index++, wole.getEmblemTemplateLine());
		stmt.setInt(index++, wole.getAttachmentBy());
		setId(stmt, index++, wole.getPlacement());
		stmt.setString(index++, wole.isEmbroideryLettering() ? "Y" : "N");
		stmt.setString(index++, wole.getEmbroideryLetteringLine1());
		stmt.setString(index++, wole.getEmbroideryLetteringLine2());
		stmt.setString(index++, wole.getEmbroideryLetteringLine3());
		stmt.setLong(index++, sysUserID);
		// Writes the server's current time, not the timestamp held by the emblem.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	private static void setId(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		// An id of 0 or less counts as absent and is written as NULL, matching how fill reads NULL
		// ids back.
		if (po == null || po.getID() <= 0)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineEmblem obj) throws Exception
	{
		// stmt must be a query with the emblem id as its only parameter and the COLUMNS layout, as
		// LOAD is.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The row is read into a fresh object and every field except the id is copied onto
			// obj, so the caller's instance is refreshed in place.
			WorkOrderLineEmblem read = fill(rs);
			obj.setWorkOrderLine(read.getWorkOrderLine());
			obj.setProduct(read.getProduct());
			obj.setSizeDefinition(read.getSizeDefinition());
			obj.setQtyRequested(read.getQtyRequested());
			obj.setQtyIssued(read.getQtyIssued());
			obj.setSalesPrice(read.getSalesPrice());
			obj.setEmblemTemplateLine(read.getEmblemTemplateLine());
			obj.setAttachmentBy(read.getAttachmentBy());
			obj.setPlacement(read.getPlacement());
			obj.setEmbroideryLettering(read.isEmbroideryLettering());
			obj.setEmbroideryLetteringLine1(read.getEmbroideryLetteringLine1());
			obj.setEmbroideryLetteringLine2(read.getEmbroideryLetteringLine2());
			obj.setEmbroideryLetteringLine3(read.getEmbroideryLetteringLine3());
			obj.setSystemUserID(read.getSystemUserID());
			obj.setTimestamp(read.getTimestamp());
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkOrderLineEmblem po, long sysUserID) throws Exception
	{
		// The id comes from the sequence before the insert and is returned; po's id is not set
		// here.
		long id = getSequenceNextVal("SEQ_WORKORDERLINEEMBLEM");
		stmt.setLong(1, id);
		bind(stmt, 2, parentID, po, sysUserID);
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkOrderLineEmblem po, long sysUserID) throws Exception
	{
		// For example, bind from index 1 returns 16, which is the position of the where-clause id
		// in STORE.
		int index = bind(stmt, 1, parentID, po, sysUserID);
		stmt.setLong(index, po.getID());
		// When no row matches the id, a NO_DATA_FOUND SQLException is raised instead of silently
		// updating nothing.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		WorkOrderLineEmblem wole = (WorkOrderLineEmblem) po;
		// A line-less emblem reports parent id 0.
		return wole.getWorkOrderLine() == null ? 0 : wole.getWorkOrderLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return new StringBuilder("WorkOrderLineEmblem ").append(po.getID()).toString();
	}

	/** Runs a select of the COLUMNS layout with one id bound and returns the emblems it finds. */
	private ArrayList<WorkOrderLineEmblem> loadList(String sql, long id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLineEmblem> list = new ArrayList<WorkOrderLineEmblem>();
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next())
				list.add(fill(rs));
		}
		catch (Exception e)
		{
			// If the handler returns without throwing, the emblems read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The emblems of one work order line, in id order.
	 */
	@Override
	public ArrayList<WorkOrderLineEmblem> loadAll(long parentID) throws ServerArchipelException
	{
		return loadList("select " + COLUMNS + " from WORKORDERLINEEMBLEM WOLE where WOLE.WORKORDERLINE_ID = ? order by WOLE.WORKORDERLINEEMBLEM_ID", parentID);
	}

	/**
	 * The emblems of every line of one work order.
	 */
	@Override
	public ArrayList loadAllWO(long workOrderID) throws ServerArchipelException
	{
		// Joins through WORKORDERLINE to select by work order. Rows are grouped by line and then
		// by emblem id.
		return loadList("select " + COLUMNS + " from WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL "
			+ "where WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? "
			+ "order by WOLE.WORKORDERLINE_ID, WOLE.WORKORDERLINEEMBLEM_ID", workOrderID);
	}

	/**
	 * Whether a work order line has an emblem attached by direct embroidery.
	 */
	@Override
	public boolean existsEmblemsDirectEmbroidery(long workOrderLineID) throws ServerArchipelException
	{
		// The attachment constant is concatenated into the SQL, so only the line id is bound.
		return selectLong("select count(*) from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ? and ATTACHMENTBY = "
			+ ATTACHMENT_DIRECT_EMBROIDERY, workOrderLineID) > 0;
	}

	/**
	 * Quantity of an emblem still in back order (back order quantity not yet filled).
	 */
	@Override
	public long getBackOrderQtyForWOLE(long workOrderLineEmblemID) throws ServerArchipelException
	{
		// coalesce turns "no back order rows" into 0. For example, rows of 5 filled 2 and 3 filled
		// 3 sum to 3.
		return selectLong("select coalesce(sum(QUANTITY - QUANTITYFILLED), 0) from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?",
			workOrderLineEmblemID);
	}

	/**
	 * Quantity requested of an emblem.
	 */
	@Override
	public int getOrderedQuantity(long workOrderLineEmblemID) throws ServerArchipelException
	{
		// A missing emblem yields 0 through selectLong.
		return (int) selectLong("select QTYREQUESTED from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?", workOrderLineEmblemID);
	}

	/**
	 * The work order of an emblem with its origin, processing stockroom and fixed-stockroom flag;
	 * null when the emblem does not exist.
	 */
	@Override
	public WorkOrder getWorkOrderOriginAndStockRoom(long workOrderLineEmblemID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement("select WO.WORKORDER_ID, WO.ORIGIN, WO.PROCESSINGSTOCKROOM_ID, WO.FIXEDSTOCKROOM "
				+ "from WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL, WORKORDER WO "
				+ "where WOLE.WORKORDERLINEEMBLEM_ID = ? and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID "
				+ "and WO.WORKORDER_ID = WOL.WORKORDER_ID");
			stmt.setLong(1, workOrderLineEmblemID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			WorkOrder wo = new WorkOrder(rs.getLong(1));
			wo.setOrigin(rs.getInt(2));
			long stockRoomID = rs.getLong(3);
			// The processing stockroom stays null when its column is NULL.
			wo.setProcessingStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
			wo.setFixedStockRoom("Y".equals(rs.getString(4)));
			return wo;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception.
		return null;
	}

	/** First column of the first row of a select with one id bound, 0 without a row. */
	private long selectLong(String sql, long id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// A missing row and a NULL first column both give 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
