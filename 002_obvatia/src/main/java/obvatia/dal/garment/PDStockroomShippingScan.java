/*
 * Persists StockroomShippingScan rows, which link a workstation, a unique item and a work order
 * line, as children handled by the PDPOChild base class. The constructor hands the insert, update
 * and delete SQL to that base. load and loadAll read rows back, and createOrStore binds the values
 * for both create and store. The remaining queries work directly on the table for a workstation or
 * work order: bulk deletes, a scan count per work order line, an existence check and a per-item
 * shipping listing. Every query runs on the current Transaction's connection, and failures go to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockroomShippingScan;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOStockroomShippingDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockroomShippingScan extends PDPOChild<StockroomShippingScan> 
	implements IPDStockroomShippingScan
{
	public PDStockroomShippingScan()
	{
		// The SQL builders are static because arguments to a superclass constructor cannot call
		// instance methods.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}
	
	@Override
	public ArrayList<StockroomShippingScan> loadAll(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<StockroomShippingScan> al = null;
		try
		{
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<StockroomShippingScan>();
			while (rs.next())
			{
				// Column 1 is WORKSTATION_ID, so each object's ID is the workstation ID.
				long id = rs.getLong(1);

				// Copy Values returned in the RS to the created item,
				// starting after the first column.
				int index = 1;
				index++;

				// Create a new item and add it to the Collection.
				StockroomShippingScan stockroomshippingscan = new StockroomShippingScan(id);
				// Each linked object is built from its ID alone, and no other fields of it are
				// loaded here.
				stockroomshippingscan.setUniqueItem(new UniqueItemLink(rs.getLong(index++)));
				stockroomshippingscan.setWorkOrderLine(new WorkOrderLine(rs.getLong(index++)));
				stockroomshippingscan.setSystemUserID(rs.getLong(index++));
				stockroomshippingscan.setTimestamp(rs.getTimestamp(index++));
				al.add(stockroomshippingscan);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	@Override
	public void load(StockroomShippingScan stockroomshippingscan) throws ServerArchipelException
	{
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			// Only the ID is bound, and the object passed in is filled in place rather than
			// replaced.
			stmt.setLong(1, stockroomshippingscan.getID());
			index++;
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

			// Reset to 2 so reading starts at UNIQUEITEM_ID, whatever the increment above left in
			// index.
			index = 2;
			stockroomshippingscan.setUniqueItem(new UniqueItemLink(rs.getLong(index++)));
			stockroomshippingscan.setWorkOrderLine(new WorkOrderLine(rs.getLong(index++)));
			stockroomshippingscan.setSystemUserID(rs.getLong(index++));
			stockroomshippingscan.setTimestamp(rs.getTimestamp(index++));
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

	public long createOrStore(PreparedStatement stmt, long parentID, StockroomShippingScan stockroomshippingscan, long sysUserID,
			boolean createOperation) throws SQLException
	{
		// id is never assigned, so both create and this method return 0 to the caller.
		long id = 0;
		int index = 1;
		// Values are bound in the insert's column order: workstation, unique item, work order
		// line, user and time. All three linked objects must be non-null.
		stmt.setLong(index++, stockroomshippingscan.getWorkstation().getID());
		stmt.setLong(index++, stockroomshippingscan.getUniqueItem().getID());
		stmt.setLong(index++, stockroomshippingscan.getWorkOrderLine().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		int rows = stmt.executeUpdate();
		// Zero affected rows counts as missing data only for a store; an insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, StockroomShippingScan stockroomshippingscan, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, stockroomshippingscan, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, StockroomShippingScan stockroomshippingscan, long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, stockroomshippingscan, sysUserID, false);
	}

	@Override
	public long getParentID(PersistentObject po)
	{
		return -1;
	}

	@Override
	public String getErrorMessage(PersistentObject po)
	{
		// The cast throws ClassCastException for any other PersistentObject type.
		StockroomShippingScan stockroomshippingscan = (StockroomShippingScan)po;
		return stockroomshippingscan.toString();
	}

	/** WARNING!!!
	 * THIS METHODS SHOULD BE STARTED WITH WHITESPACE!!!!! */
	private static String getSQLSelectAll()
	{
		return " select WORKSTATION_ID, UNIQUEITEM_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ " from STOCKROOMSHIPPINGSCAN "
			+ " where 0=0";
	}
	
	private static String getSQLSelectOneRecord()
	{
		return " select WORKSTATION_ID, UNIQUEITEM_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ " from STOCKROOMSHIPPINGSCAN "
			+ " where null ";
	}
	
	private static String getSQLInsert()
	{
		return " insert into STOCKROOMSHIPPINGSCAN "
			+ " (WORKSTATION_ID, UNIQUEITEM_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP ) "
			+ " values ( " + getParams(5) + " )";
	}
	
	private static String getSQLUpdate()
	{
		return " update STOCKROOMSHIPPINGSCAN "
			+ " set  SYSTEMUSER_ID = ?, TIMESTAMP = ? "
			+ " where null ";
	}
	
	private static String getSQLDelete()
	{
		return " delete from STOCKROOMSHIPPINGSCAN "
			+ "where null ";
	}
	
	private static String getLockAndGetUpdateInfo()
	{
		return " select SYSTEMUSER_ID, TIMESTAMP from STOCKROOMSHIPPINGSCAN where null for update ";
	}

	@Override
	public void removeStockroomShippingScansForWS(long workstationID) 
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Removes every scan of the workstation, and deleting no rows is not an error.
			String sqlStatement = 
					"delete from STOCKROOMSHIPPINGSCAN SSS where SSS.WORKSTATION_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void removeStockroomShippingScansForWorkOrder(long workOrderID) 
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// Scans are matched to the work order through their work order line, since the scan
			// table carries no work order ID of its own.
			String sqlStatement = 
					"delete from STOCKROOMSHIPPINGSCAN SSS\n" +
					" where exists (select 1\n" +
					"          from WORKORDERLINE WOL\n" +
					"         where WOL.WORKORDERLINE_ID = SSS.WORKORDERLINE_ID\n" +
					"           and WOL.WORKORDER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public int getScannedShippingQtyForWOL(long workOrderLineID, long workstationID) 
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int qty = 0;
		try
		{
			// Counting UNIQUEITEM_ID skips rows where that column is null. An aggregate always
			// yields one row, so the unchecked rs.next() still lands on a value, and 0 means no
			// scans.
			String sqlStatement = 
					" select count(SSS.UNIQUEITEM_ID)\n" +
					"  from STOCKROOMSHIPPINGSCAN SSS\n" +
					" where SSS.WORKSTATION_ID = ?\n" +
					"   and SSS.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workstationID);
			stmt.setLong(idx++, workOrderLineID);
			rs = stmt.executeQuery();
			rs.next();
			qty = rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return qty;
	}

	@Override
	public List<DTOStockroomShippingDetails> getAllShippingDetails(long workOrderID,
			long workstationID, long languageID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOStockroomShippingDetails> dtoList = new ArrayList<DTOStockroomShippingDetails>();
		try
		{
			// Lists each unique item issued by the work order outside the excluded stay, with
			// product code, product and size descriptions in the given language, and primary ID.
			// It also returns the item's secondary ID, which the scalar subquery requires to be at
			// most one row, and the count of this workstation's scans of the item on lines of the
			// same work order.
			String sqlStatement = 
					" select P.CODE,\n" +
					"       PD.DESCRIPTION,\n" +
					"       SDD.DESCRIPTION,\n" +
					"       UI.PRIMARYID,\n" +
					"       (select SUI.SECONDARYID\n" +
					"          from SECONDARYUNIQUEITEM SUI\n" +
					"         where SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID),\n" +
					"       (select count(1)\n" +
					"          from STOCKROOMSHIPPINGSCAN SSS, WORKORDERLINE WOL\n" +
					"         where SSS.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
					"           and SSS.WORKSTATION_ID = ?\n" +
					"           and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
					"           and WOL.WORKORDER_ID = UIFI.ISSUEDBYWORKORDER_ID)\n" +
					"  from UNIQUEITEMFIXEDINFO UIFI,\n" +
					"       UNIQUEITEM          UI,\n" +
					"       PRODUCT             P,\n" +
					"       PRODUCT_DESC        PD,\n" +
					"       SIZEDEFINITION      SD,\n" +
					"       SIZEDEFINITION_DESC SDD\n" +
					" where UIFI.ISSUEDBYWORKORDER_ID = ?\n" +
					"   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
					"   and UI.PRODUCT_ID = P.PRODUCT_ID\n" +
					"   and UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
					"   and P.PRODUCT_ID = PD.PRODUCT_ID\n" +
					"   and PD.LANGUAGE_ID = ?\n" +
					"   and SD.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\n" +
					"   and SDD.LANGUAGE_ID = ?\n" + 
					"   and UI.STAY_ID <> ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows placeholder order in the text: the workstation in the count
			// subquery comes first, then the work order, the language twice and the stay.
			stmt.setLong(index++, workstationID);
			stmt.setLong(index++, workOrderID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// The stay to exclude is looked up through AppServer using the current session's
			// locale.
			stmt.setLong(index, AppServer.getInstance().getStayID(1, 20, getSession().getLocale()));
			rs = stmt.executeQuery();
			while (rs.next()) 
			{
				int idx = 1;
				DTOStockroomShippingDetails dto = new DTOStockroomShippingDetails();
				dto.setProductCode(rs.getString(idx++));
				dto.setProductDescription(rs.getString(idx++));
				dto.setSizeDescription(rs.getString(idx++));
				dto.setPrimaryID(rs.getString(idx++));
				String secondaryID = rs.getString(idx++);
				// wasNull refers to the secondary ID just read, so an item without one leaves the
				// DTO's secondary ID unset.
				if (!rs.wasNull()) 
				{
					dto.setSecondaryID(secondaryID);
				}
				int countStockroomShippingScans = rs.getInt(idx++);
				// Any count above zero, such as 2, marks the item as already scanned at this
				// workstation, and 0 marks it unscanned.
				dto.setContainingStockroomShippingScans((countStockroomShippingScans > 0));
				dtoList.add(dto);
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
		return dtoList;
	}

	@Override
	public boolean existsStockroomShippingScan(long workstationID, long uniqueItemID) 
			throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try
		{
			String sqlStatement = 
					" select COUNT(1)\n" +
					"  from STOCKROOMSHIPPINGSCAN SSS\n" +
					" where SSS.WORKSTATION_ID = ?\n" +
					"   and SSS.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workstationID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			rs.next();
			// COUNT(1) returns one row even when nothing matches, so the result is false for 0 and
			// true for 1 or more.
			result = (rs.getInt(1) > 0);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
