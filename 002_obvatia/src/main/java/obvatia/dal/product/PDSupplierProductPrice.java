/*
 * Reads and writes supplier product purchase prices, each a price with a start date stored as a
 * child row of a supplier product. loadAll returns a product's prices with the newest start date
 * first, optionally limited to those starting on or before a date. getActualPrice uses that query
 * with its first-row cut-off to find the price in effect on a date. create and store bind the
 * insert and update parameters through createOrStore. The four post-create and post-store hooks
 * then write the useforpricecopy column in a separate update, but only when the STDSUPPLIERFORMAT
 * module is present. getPurchasePriceForSQExtension reads a single purchase price through a join
 * over product, size and supplier tables.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.product.SupplierProductPrice;
import obvatia.bl.session.AppServer;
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
public final  class PDSupplierProductPrice  extends PDPOChild<SupplierProductPrice> implements IPDSupplierProductPrice 
{
	public PDSupplierProductPrice()
	{
		
		// The SQL comes from static methods because arguments to super(...) are evaluated before
		// the instance exists, so no instance method can supply them.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());

		// LOAD is an inherited field set after construction. It reads a single price by its ID.
		LOAD = "select supplierproductprice_id, supplierproduct_id, startdate, purchaseprice, systemuser_id, timestamp \t" +
				" from SUPPLIERPRODUCTPRICE where supplierproductprice_id = ? ";
	}

	private  static String getSQLInsert(){
		return "insert into SUPPLIERPRODUCTPRICE (supplierproductprice_id, supplierproduct_id, startdate, purchaseprice, systemuser_id, timestamp  ) values (?, ?, ?, ?, ?, ?)";
	}

	private static String getSQLUpdate(){
		return "update SUPPLIERPRODUCTPRICE set supplierproduct_id = ?, startdate = ?, purchaseprice = ?, systemuser_id = ?, " +
				"  timestamp = ? " + "  where supplierproductprice_id = ?";
	}

	private static String getSQLDelete(){
		return ("delete from SUPPLIERPRODUCTPRICE where supplierproductprice_id = ?");
	}
	
	@Override
	public ArrayList<SupplierProductPrice> loadAll(long parentID) throws ServerArchipelException
	{
		// Passing no date and no cut-off returns every price for the parent, whatever its start
		// date.
		return loadAll(parentID, null, false);
	}
	
	protected ArrayList<SupplierProductPrice> loadAll(long parentID, Date date, boolean retrieveFirst) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		String  sqlStatement = "";
		ResultSet rs = null;
		ArrayList<SupplierProductPrice> al = new ArrayList<>();
		
		try
		{
			// The column order here differs from LOAD: purchase price is column 3 and start date
			// is column 4, and the getters below follow this order.
			sqlStatement = "select SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, PURCHASEPRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
					"from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCT_ID = ? ";
			
			// The date clause and its bind at index 2 are added together, and ORDER BY must come
			// after the WHERE conditions.
			if (date != null )
				sqlStatement += " and STARTDATE <= ? ";
			
			sqlStatement += "ORDER BY STARTDATE DESC ";
			
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, parentID);
			
			if (date != null )
				stmtLoadAll.setDate(2, date);
			
			rs = stmtLoadAll.executeQuery();
			while (rs.next())
			{
				SupplierProductPrice supplierProductPrice = new SupplierProductPrice(rs.getLong(1));
				supplierProductPrice.setSupplierProduct(new SupplierProduct(parentID));
				supplierProductPrice.setPrice(rs.getDouble(3));
				supplierProductPrice.setStartDate(rs.getDate(4));
				supplierProductPrice.setSystemUserID(rs.getLong(5));
				supplierProductPrice.setTimestamp(rs.getTimestamp(6));
				al.add(supplierProductPrice);
				
				// Because rows are sorted by start date descending, retrieveFirst stops after the
				// latest price; getActualPrice depends on this.
				if (retrieveFirst) 
					break;
				
			}
		}
		catch (Exception e)
		{
			// If the handler returns, the rows read so far are returned, possibly none.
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
	public void load(SupplierProductPrice po) throws ServerArchipelException
	{
		
	}
	
  /**
   * For a create, the new ID goes at index 1 and parent, start date, price, user and timestamp at
   * 2–6. For a store, those five go at 1–5 and the ID at 6, matching getSQLUpdate. Returns the new
   * ID on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException
  {
		long id = 0;
		SupplierProductPrice supplierProductPrice = (SupplierProductPrice)po;
		int index = 1;
		
		if (createOperation)
		{
			try
			{
				id = getTableNextID(Transaction.getConnection(), "SUPPLIERPRODUCTPRICE");
			}
			catch (Exception ex)
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			stmt.setLong(index++, id);
			po.setID(id);
		}
		
		stmt.setLong(index++, parentID);
		stmt.setDate(index++, supplierProductPrice.getStartDate());
		stmt.setDouble(index++, supplierProductPrice.getPrice());
		stmt.setLong(index++, sysUserID);

		// The timestamp is always the current server time, not the value held on the price object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		
		if (!createOperation)
			stmt.setLong(index++, po.getID());
		
		int rows = stmt.executeUpdate();
		
		// An update that touches no row is reported as an SQLException carrying the NO_DATA_FOUND
		// code.
		if ((!createOperation) && (rows == 0)) 
			throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);
		
		return id;
  }

	@Override
	public long create(PreparedStatement stmt, long parentID, SupplierProductPrice po, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	@Override
	public void actionsAfterCreatePO(SupplierProductPrice po) throws ServerArchipelException
	{
		SupplierProductPrice supplierProductPrice = po;
		boolean hasSTDSUPPLIERFORMAT = false;
		try
		{
			hasSTDSUPPLIERFORMAT = AppServer.getInstance().hasModule("STDSUPPLIERFORMAT");
		}
		catch (Exception e)
		{
			hasSTDSUPPLIERFORMAT = false;
		}
		if (hasSTDSUPPLIERFORMAT) 
			updateUseForPriceCopy(po);
	}
	
	@Override
	public void actionsAfterCreate(SupplierProductPrice po) throws ServerArchipelException
	{
		SupplierProductPrice supplierProductPrice = po;
		boolean hasSTDSUPPLIERFORMAT = false;
		try
		{
			hasSTDSUPPLIERFORMAT = AppServer.getInstance().hasModule("STDSUPPLIERFORMAT");
		}
		catch (Exception e)
		{
			hasSTDSUPPLIERFORMAT = false;
		}
		if (hasSTDSUPPLIERFORMAT) 
		updateUseForPriceCopy(po);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, SupplierProductPrice po, long sysUserID) throws SQLException 
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	@Override 
	public void actionsAfterStorePO(SupplierProductPrice po) throws ServerArchipelException
	{
		SupplierProductPrice supplierProductPrice = po;
		boolean hasSTDSUPPLIERFORMAT = false;
		try
		{
			hasSTDSUPPLIERFORMAT = AppServer.getInstance().hasModule("STDSUPPLIERFORMAT");
		}
		catch (Exception e)
		{
			hasSTDSUPPLIERFORMAT = false;
		}
		if (hasSTDSUPPLIERFORMAT) 
		updateUseForPriceCopy(po);
	}
	
	@Override 
	public void actionsAfterStore(SupplierProductPrice po) throws ServerArchipelException
	{
		SupplierProductPrice supplierProductPrice = po;
		boolean hasSTDSUPPLIERFORMAT = false;
		try
		{
			hasSTDSUPPLIERFORMAT = AppServer.getInstance().hasModule("STDSUPPLIERFORMAT");
		}
		catch (Exception e)
		{
			hasSTDSUPPLIERFORMAT = false;
		}
		if (hasSTDSUPPLIERFORMAT) 
		updateUseForPriceCopy(po);
	}
	
	@Override
	public long getParentID(PersistentObject po)
	{
		SupplierProductPrice supplierProductPrice = ((SupplierProductPrice)po);
		return supplierProductPrice.getSupplierProduct().getID();
	}
	
	@Override
	public String getErrorMessage(PersistentObject po) 
	{
		SupplierProductPrice supplierProductPrice = ((SupplierProductPrice)po);
		return supplierProductPrice.toString();
	}

	@Override
	public IPOPrice getActualPrice(long parentID, Date date) throws ServerArchipelException
	{
		// The result is the price with the latest start date on or before date, or null when none
		// exists. With a null date it is the latest price overall, including a future-dated one.
		ArrayList prices = loadAll(parentID, date, true);
		if ((prices != null) && (prices.size() >= 1))
			return (IPOPrice)prices.get(0);
		else 
			return null;
	}
	
	/**
	 * The insert and update SQL leave out useforpricecopy, so this separate update writes it by ID
	 * after the row exists. The affected row count is not checked.
	 */
	public void updateUseForPriceCopy(PersistentObject po)	throws ServerArchipelException 
	{
		SupplierProductPrice supplierProductPrice = (SupplierProductPrice)po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String  sqlStatement = "";
		try
		{
			sqlStatement = "update SUPPLIERPRODUCTPRICE set useforpricecopy = ?   where supplierproductprice_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierProductPrice.getUseForPriceCopy());
			stmt.setLong(2, supplierProductPrice.getID());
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
	public double getPurchasePriceForSQExtension(long productID, long sizeDefID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String  sqlStatement = "";
		ResultSet rs = null;
		double purchasePrice = 0;
		
		try
		{
			// The query finds purchase prices for the given product and size through the supplier
			// product linked to that size. Only rows whose supplier matches the product's own
			// supplier are included.
			sqlStatement = "select spp.purchaseprice\n" +
										"  from productsizepersupproduct pssp,\n" +
										"       supplierproduct          sp,\n" +
										"       supplierproductprice     spp,\n" +
										"       product p" +
										"\n" +
										" where pssp.supplierproduct_id = sp.supplierproduct_id" +
										"\n   and sp.supplierproduct_id = spp.supplierproduct_id" +
										"\n   and pssp.product_id = ?" +
										"\n   and pssp.sizedefinition_id = ?" + 
										"\n   and p.product_id = pssp.product_id" + 
										"\n   and p.supplier_id = sp.supplier_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefID);
			
			rs = stmt.executeQuery();
			// There is no ORDER BY, so when several price rows match, the value comes from
			// whichever row the database returns first. The result stays 0 when no row matches or
			// when a handled error occurs.
			if (rs.next()) 
				purchasePrice = rs.getDouble(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return purchasePrice;
	}
}
