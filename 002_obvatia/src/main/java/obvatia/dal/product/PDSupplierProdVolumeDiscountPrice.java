/*
 * Reads and writes volume discount prices, where each row is a purchase price for a supplier
 * product that applies from a given quantity and start date. loadAll reads one product's rows,
 * newest start date first. Before that query, a second query (getAllActivePrices) finds which rows
 * are in effect on a date, and loadAll marks each loaded row active or inactive from that ID list.
 * create and store both go through createOrStore, which fills the statement it is given, binding
 * parameters in the order of the insert and update SQL passed to the superclass constructor.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSupplierProdVolumeDiscountPrice extends PDPOChild<SupplierProdVolumeDiscountPrice> implements IPDSupplierProdVolumeDiscountPrice
{
	public PDSupplierProdVolumeDiscountPrice()
	{
		// The insert takes seven parameters with the ID first. The update takes the six data
		// columns and then the ID last. createOrStore binds values in exactly these orders.
		super("insert into SUPPLIERPRODVOLUMEDISCOUNT (SUPPLIERPRODVOLUMEDISCOUNT_ID, supplierproduct_id, startdate, purchaseprice, fromquantity, systemuser_id, timestamp) values (" + getParams(7) + ")",
				
				"update SUPPLIERPRODVOLUMEDISCOUNT set supplierproduct_id=?, startdate=?, purchaseprice=?, fromquantity=?, systemuser_id=?, timestamp=?   where SUPPLIERPRODVOLUMEDISCOUNT_ID = ? ",
				"delete from SUPPLIERPRODVOLUMEDISCOUNT where SUPPLIERPRODVOLUMEDISCOUNT_ID = ? ");
		
		// LOAD is an inherited field rather than a constructor argument, so it is assigned after
		// super(...).
		LOAD = "select SUPPLIERPRODVOLUMEDISCOUNT_ID, supplierproduct_id, startdate, purchaseprice, fromquantity, systemuser_id, timestamp from SUPPLIERPRODVOLUMEDISCOUNT where SUPPLIERPRODVOLUMEDISCOUNT_ID = ? ";
	}
	
	@Override
	public ArrayList<SupplierProdVolumeDiscountPrice> loadAll(long parentID) throws ServerArchipelException
	{
		// With no date, rows with any start date are returned. Their active flags are still judged
		// against today, so rows starting in the future come back inactive.
		return loadAll(parentID, null, false, false);
	}
	
	@Override
	public ArrayList<SupplierProdVolumeDiscountPrice> loadAll(long parentID, Date date, boolean sortQuantity, boolean retrieveFirst) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		String  sqlStatement = "";
		ResultSet rs = null;
		ArrayList<SupplierProdVolumeDiscountPrice> al = new ArrayList<>();
		
		try
		{
			// The active IDs are worked out before the main query, using the given date, or today
			// when date is null.
			ArrayList allActivePrices = getAllActivePrices(parentID, (date == null ? new Date(System.currentTimeMillis()) : date));
			
			sqlStatement = "select SUPPLIERPRODVOLUMEDISCOUNT_ID, supplierproduct_id, startdate, purchaseprice, fromquantity, systemuser_id, timestamp "
					+ "from SUPPLIERPRODVOLUMEDISCOUNT where supplierproduct_id = ? ";

			// The date clause and its bind at index 2 must be added together, and ORDER BY must
			// come after every WHERE condition.
			if (date != null )
				sqlStatement += " and STARTDATE <= ? ";
			
			sqlStatement += "ORDER BY STARTDATE DESC ";
			
			// When sortQuantity is set, rows that share a start date come back with the highest
			// quantity tier first.
			if (sortQuantity)
				sqlStatement += ", fromquantity DESC ";
			
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, parentID);
			
			if (date != null )
				stmtLoadAll.setDate(2, date);
			
			rs = stmtLoadAll.executeQuery();
			
			while (rs.next())
			{
				SupplierProdVolumeDiscountPrice price = new SupplierProdVolumeDiscountPrice(rs.getLong(1));
				price.setSupplierProduct(new SupplierProduct(parentID));
				price.setStartDate(rs.getDate(3));
				price.setPrice(rs.getDouble(4));
				price.setQuantity(rs.getDouble(5));
				price.setSystemUserID(rs.getLong(6));
				price.setTimestamp(rs.getTimestamp(7));
				price.setActive((allActivePrices.contains(price.getID()) ? true : false));
				
				al.add(price);
				
				// Rows are ordered by start date descending, so retrieveFirst keeps only the
				// newest row on or before the date, or the newest row overall when date is null.
				if (retrieveFirst) 
					break;
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the caller gets the rows read so far, which may be an empty
			// list.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			}
			catch (Exception e2)
			{
				ExceptionHandlerServer.handle(e2);
			}
		}
		return al;
	}
	
	/**
	 * Returns the IDs of rows in effect on the date: for each fromquantity, the row with the
	 * latest start date on or before it. For example, if tier 10 has rows starting on day 1 and
	 * day 60, a query for day 30 keeps the day 1 row. The day 60 row fails STARTDATE <= date.
	 * Tiers are matched by equal fromquantity values, so each tier contributes at most one ID
	 * unless two of its rows share the same start date.
	 */
	private ArrayList getAllActivePrices(long parentID, Date date) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		String  sqlStatement = "";
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		
		try
		{
			
			sqlStatement = "select r1.SUPPLIERPRODVOLUMEDISCOUNT_ID from supplierprodvolumediscount r1 "
					+ "where r1.supplierproduct_id = ? and r1.STARTDATE <= ? "
					+ "and 0=(select count(*) from supplierprodvolumediscount r2 where r1.supplierproduct_id=r2.supplierproduct_id and r1.fromquantity=r2.fromquantity and r2.startdate<=? and r2.startdate > r1.startdate) ";
			
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, parentID);
			stmtLoadAll.setDate(2, date);
			stmtLoadAll.setDate(3, date);
			
			rs = stmtLoadAll.executeQuery();
			
			while (rs.next())
			{
				Long priceID = rs.getLong(1);
				al.add(priceID);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			}
			catch (Exception e2)
			{
				ExceptionHandlerServer.handle(e2);
			}
		}
		
		
		
		return al;
	}
	
	// Intentionally left empty.
	@Override
	public void load(SupplierProdVolumeDiscountPrice po) throws ServerArchipelException
	{
		
	}
	
  /**
   * For a create, a new ID is bound at index 1 and the data at 2–7. For a store, the data goes at
   * 1–6 and the existing ID at 7. Both follow the SQL order in the constructor. Returns the new ID
   * on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po,    long  sysUserID,    boolean  createOperation) throws SQLException
  {
		long id = 0;
		int index = 1;
		SupplierProdVolumeDiscountPrice price = (SupplierProdVolumeDiscountPrice)po;
		if (createOperation)
		{
			try
			{
				id = getTableNextID(Transaction.getConnection(), "SUPPLIERPRODVOLUMEDISCOUNT");
			}
			catch (Exception ex)
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new ID is set on po before the statement runs, so the caller sees it even if
			// executeUpdate then throws.
			po.setID(id);
			stmt.setLong(index++, price.getID());
		}

		stmt.setLong(index++, parentID);
		stmt.setDate(index++, price.getStartDate());
		stmt.setDouble(index++, price.getPrice());
		stmt.setDouble(index++, price.getQuantity());
		stmt.setLong(index++, sysUserID);
    // The stored timestamp is always the current server time, not po's own timestamp.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation)
			stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row fails with the NO_DATA_FOUND vendor code; an insert is not
		// checked this way.
		if ((!createOperation) && (rows == 0)) 
			throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
  }

	@Override
	public long create(PreparedStatement stmt, long parentID, SupplierProdVolumeDiscountPrice po, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, SupplierProdVolumeDiscountPrice po, long sysUserID) throws SQLException 
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	@Override
	public long getParentID(PersistentObject po)
	{
		SupplierProdVolumeDiscountPrice price = ((SupplierProdVolumeDiscountPrice)po);
		// This relies on po having a supplier product set. Rows built by loadAll carry one that
		// holds only the parent ID.
		return price.getSupplierProduct().getID();
	}
	
	@Override
	public String getErrorMessage(PersistentObject po) 
	{
		SupplierProdVolumeDiscountPrice price = ((SupplierProdVolumeDiscountPrice)po);
		return price.toString();
	}
}
