/*
 * Reads and writes PRODUCTRANKING rows (priority, ranking text, user ID, timestamp) through the
 * PersistenceDelegate statements set in the constructor. getCollection turns three custom criteria
 * into conditions on a joined PRODUCT table. It removes them from the criteria so the generic
 * where clause and its binding see only the rest. create and store both go through createOrStore,
 * which draws a fresh ID from getTableNextID on create and binds values in the order of CREATE or
 * STORE.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductRanking;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductRanking extends PersistenceDelegate<ProductRanking> implements IPDProductRanking 
{
	public PDProductRanking() 
	{
		CREATE =
			"insert into PRODUCTRANKING " +
			"(productranking_id, priority, ranking, systemuser_id, timestamp) " +
			"values (" + getParams(5) + ")";

		STORE = 
			"update PRODUCTRANKING " + 
			"set priority = ?, ranking = ?,  " +
			" systemuser_id = ?,  " +
			"	timestamp = ?  " + 
			"where productranking_id = ? ";

		LOAD = 
			"select productranking_id, priority, ranking,  systemuser_id, timestamp " +
			"from PRODUCTRANKING " +
			"where productranking_id = ? ";

		REMOVE = 
			"delete from PRODUCTRANKING " +
			"where productranking_id = ? ";
	}
	
	public ArrayList<ProductRanking> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductRanking> al = null;
		
		// custom filter properties are taken out of the criteria and turned into explicit conditions on PRODUCT
		long supplierID = -1; 
		String productGroups = null; 
		long stockRoomID = -1; 
		long defaultSupplierID = -1; 
		if(sc != null)
		{
			// These conditions are read and removed before the try, so a value of the wrong type
			// throws straight to the caller. The caller's criteria object is left without them.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("filterOnProductSupplier");
			if(co != null)
			{
				sc.removeCondition(co); 
				supplierID = (Long) co.value; 
			}
			// filter on product group(s)
			co = sc.getConditionForField("filterOnProductGroups");
			if(co != null)
			{
				sc.removeCondition(co); 
				// A comma-separated list of product group IDs, such as "3, 7".
				productGroups = (String) co.value; 
			}
			// filter on stock definition per item
			co = sc.getConditionForField("filterSDISupplier");
			if(co != null)
			{
				sc.removeCondition(co); 
				// stockroom_id, and defaultsupplier_id
				ArrayList al2 = (ArrayList) co.value;
				if(al2 != null && al2.size() == 2)
				{
					stockRoomID = (Long) al2.get(0); 
					defaultSupplierID = (Long) al2.get(1); 
				}
			}
		}
		boolean addProductTable = false; 
		// IDs of zero or below count as no filter, and PRODUCT is joined only when a product
		// filter is active.
		if((stockRoomID > 0 && defaultSupplierID > 0) || supplierID > 0 || productGroups != null)
		{
			addProductTable = true; 
		}
		try 
		{
			// Joining PRODUCT yields a row per product, so distinct stops a ranking shared by
			// several products from repeating.
			String sqlStatement = "SELECT distinct(PRODUCTRANKING.productranking_id), PRODUCTRANKING.priority, PRODUCTRANKING.ranking, " +
							"PRODUCTRANKING.systemuser_id, PRODUCTRANKING.timestamp " +
							"FROM PRODUCTRANKING " + (addProductTable? " ,PRODUCT " : " " ) + // only join with table PRODUCT if a product filter is used
							"WHERE 0=0 " + 
							(addProductTable? " and productranking.productranking_id = product.productranking_id " : " "); 
			// condition on product groups
			if(productGroups != null)
			{
				// Adds one placeholder per entry, so "3, 7" gives "in (?,?)".
				sqlStatement = new StringBuilder(sqlStatement).append(" and product.productgroup_id in (")
																.append(getParams(productGroups.split(",").length))
																.append(")").toString(); 
			}
			// add supplier condition when there is a stockroom and defaultsupplier in sdi
			if(stockRoomID > 0 && defaultSupplierID > 0)
			{
				if(supplierID > 0)
				{
					// A product matches if its own supplier is the one given, or if it has a stock
					// definition in that stock room with that default supplier.
					sqlStatement = sqlStatement.concat(" and (product.supplier_id = ? or (product.product_id in (select distinct(sdi.product_id)  from stockdefinitionperitem sdi where sdi.stockroom_id = ? and sdi.defaultsupplier_id = ?) ))"); 
				}
				else
				{
					sqlStatement = sqlStatement.concat(" and (product.product_id in (select distinct(sdi.product_id)  from stockdefinitionperitem sdi where sdi.stockroom_id = ? and sdi.defaultsupplier_id = ?) )");
				}
			}
			else
			{
				if(supplierID > 0)
				{
					sqlStatement = sqlStatement.concat(" and product.supplier_id = ? "); 
				}
			}
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Binding must follow the order in which the conditions were appended: groups,
			// supplier, stock room, default supplier, then criteria. Groups "3, 7", supplier 5,
			// stock room 2 and default supplier 9 fill positions 1 to 5 with 3, 7, 5, 2, 9, and
			// the criteria start at 6.
			int index = 1; 
			if(productGroups != null)
			{
				for(String groupID : productGroups.split(","))
				{
					// Entries are trimmed before parsing, and a non-numeric entry throws
					// NumberFormatException into the catch.
					stmt.setLong(index++, Long.parseLong(groupID.trim())); 
				}
			}
			if(stockRoomID > 0 && defaultSupplierID > 0)
			{
				if(supplierID > 0)
				{
					stmt.setLong(index++, supplierID); 
					stmt.setLong(index++, stockRoomID); 
					stmt.setLong(index++, defaultSupplierID); 
				}
				else
				{
					stmt.setLong(index++, stockRoomID); 
					stmt.setLong(index++, defaultSupplierID); 
				}
			}
			else
			{
				if(supplierID > 0)
				{
					stmt.setLong(index++, supplierID); 
				}
			}
			// doBindVariables starts at index, so the criteria values follow the filter values.
			if(sqlWhere != null)
			{
				// binding variables
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<ProductRanking>(rs.getFetchSize());
			while(rs.next())
			{
				long id = rs.getLong(1);  
				ProductRanking productRanking = new ProductRanking(id); 
				productRanking.setPriority(rs.getShort(2)); 
				productRanking.setRanking(rs.getString(3)); 
				productRanking.setSystemUserID(rs.getLong(4)); 
				productRanking.setTimestamp(rs.getTimestamp(5)); 
				al.add(productRanking); 
			}
			return al;
		} 
		catch (Exception e) 
		{
			// The list returned holds the rows read so far, or is null if the failure came first.
			ExceptionHandlerServer.handle(e);
			return al;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		} 
	}
	@Override
	public void loadInfo(PreparedStatement stmt, ProductRanking po)
	throws Exception 
	{
		ProductRanking productRanking = po;
		stmt.setLong(1, productRanking.getID()); 
		ResultSet rs = null; 
		try 
		{
			rs = stmt.executeQuery(); 
			// A missing ranking is reported as an SQLException with NO_DATA_FOUND.
			if (!rs.next()) 
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			productRanking.setID(rs.getLong(1));
			productRanking.setPriority(rs.getShort(2));
			productRanking.setRanking(rs.getString(3));
			productRanking.setSystemUserID(rs.getLong(4)); 
			productRanking.setTimestamp(rs.getTimestamp(5)); 
		} 
		finally 
		{
			DbUtils.close(rs);
		} 
	}
	/**
	   Creates or updates the ProductRanking supplied in the parameter list.
	   @return the new ID when creating, otherwise 0.
	 */
	public long createOrStore (PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0; 
		int index = 1; 
		ProductRanking productRanking = (ProductRanking) po;
		if(createOperation)
		{
			// The new ID is the first insert value and is set on po before the insert runs.
			id = getTableNextID(Transaction.getConnection(), "PRODUCTRANKING"); 
			stmt.setLong(index++, id); 
			po.setID(id);
		}
		stmt.setShort(index++, productRanking.getPriority());
		stmt.setString(index++, productRanking.getRanking());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// For an update the ID goes last, matching the WHERE placeholder that follows the four set
		// values.
		if(!createOperation)
		{
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that touches no row is an error, and the insert's row count is not
		// checked.
		if (! createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id; 
	}
	public long create(PreparedStatement stmt, ProductRanking po, long sysUserID) 
	throws Exception 
	{
		return createOrStore(stmt, po, sysUserID, true); 
	}
	public void store (PreparedStatement stmt, ProductRanking po, long sysUserID) 
	throws Exception 
	{
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * Names must match exactly in upper case and map to the same column names. Anything else
	 * throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) 
	{
		if(property.equals("PRIORITY"))
		{
			return "PRIORITY";
		}
		if(property.equals("RANKING"))
		{
			return "RANKING";
		}    
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
