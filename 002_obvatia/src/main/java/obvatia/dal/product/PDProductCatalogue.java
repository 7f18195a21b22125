/*
 * Reads and writes PRODUCTCATALOGUE rows, each tying a product to a catalogue with start and end
 * dates, a user ID and a timestamp, keyed by the product ID and catalogue ID pair. The insert,
 * update and delete statements go to the PDPOChild parent, which runs them through create, store
 * and remove, with the product as parent via getParentID. LOAD reloads one row and REMOVE_ALL
 * clears all of a product's rows. loadAll builds every link of one product together with catalogue
 * and catalogue type data and their descriptions in the session's current language.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Catalogue;
import obvatia.bl.product.CatalogueType;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductCatalogue extends PDPOChild<ProductCatalogue> implements IPDProductCatalogue
{
	/**
	 * Static helpers supply the SQL because instance members cannot be used inside the super
	 * call's arguments.
	 */
	public PDProductCatalogue()
	{
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		LOAD = getSQLSelectOneRecord();
		REMOVE_ALL = "delete from PRODUCTCatalogue where product_id = ?  ";
	}
	/**
	 * Rows are children of their product, so the parent ID is the product's ID, and comp must be a
	 * ProductCatalogue with a product set.
	 */
	protected long getParentID(PersistentObject comp)
	{
		ProductCatalogue pc = (ProductCatalogue) comp;
		return pc.getProduct().getID();
	}
	/**
	 * Builds new Catalogue, Product and CatalogueType objects for each row, so the result shares
	 * no objects with callers. No matching rows give an empty list.
	 */
	public ArrayList<ProductCatalogue> loadAll(long productID)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductCatalogue> al = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try
		{
			// The outer joins keep catalogues and types that have no description in the current
			// language. Their description comes back null and is still added as a description
			// object.
			String sqlStatement =	"select PC.CATALOGUE_ID,  " + 
						"	PC.PRODUCT_ID,  " +  
						"	C.CODE, " + 
						"	CD.DESCRIPTION,  " + 
						"	PC.STARTDATE,  " + 
						"	PC.ENDDATE, " + 
						"	PC.SYSTEMUSER_ID,  " +
						"	PC.TIMESTAMP,  " + 
						"	CT.CATALOGUETYPE_ID,  " + 
						"	CT.CODE,  " + 
						"	CTD.DESCRIPTION,  " + 
						"	CT.ACTIVE " +
						"from PRODUCTCATALOGUE PC, CATALOGUE C  " + 
						"	LEFT OUTER JOIN CATALOGUE_DESC CD ON CD.CATALOGUE_ID = C.CATALOGUE_ID AND CD.LANGUAGE_ID = ?, " + 
						"	CATALOGUETYPE CT  " +
						"	LEFT OUTER JOIN CATALOGUETYPE_DESC CTD ON CTD.CATALOGUETYPE_ID = CT.CATALOGUETYPE_ID AND CTD.LANGUAGE_ID = ? " + 
						" where PC.CATALOGUE_ID = C.CATALOGUE_ID AND  " + 
						"	CT.CATALOGUETYPE_ID = C.CATALOGUETYPE_ID AND " + 
						"	PC.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders bind in text order: the language for CATALOGUE_DESC, the language for
			// CATALOGUETYPE_DESC, then the product.
			stmt.setLong(index ++, languageID);
			stmt.setLong(index ++, languageID);
			stmt.setLong(index++, productID);
			rs = stmt.executeQuery();
			al = new ArrayList<ProductCatalogue>(rs.getFetchSize());
			ProductCatalogue prodCatalogue = null;
			while(rs.next())
			{
				long id = rs.getLong(1);
				// The index restarts at 1 for each row, and the reads below must follow the select
				// list order exactly.
				index = 1;
				prodCatalogue  = new ProductCatalogue(id);
				prodCatalogue.setCatalogue(new Catalogue(rs.getLong(index++)));
				prodCatalogue.setProduct(new Product(rs.getLong(index++)));
				prodCatalogue.getCatalogue().setCode(rs.getString(index++));
				prodCatalogue.getCatalogue().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), 
					rs.getString(index++)));
				prodCatalogue.setStartDate(rs.getDate(index++));
				prodCatalogue.setEndDate(rs.getDate(index++));
				prodCatalogue.setSystemUserID(rs.getLong(index++));
				prodCatalogue.setTimestamp(rs.getTimestamp(index++));
				prodCatalogue.getCatalogue().setCatalogueType(new CatalogueType(rs.getLong(index++)));
				prodCatalogue.getCatalogue().getCatalogueType().setCode(rs.getString(index++));
				prodCatalogue.getCatalogue().getCatalogueType().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), 
					rs.getString(index++)));
				// Only "Y", in either case, marks the type active.
				prodCatalogue.getCatalogue().getCatalogueType().setActive(rs.getString(index++).equalsIgnoreCase("Y"));
				al.add(prodCatalogue);
			}
			return al;
		}
		catch (Exception e)
		{
			// The list returned holds the rows read before the failure, or is null if the failure
			// came before the list was created.
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * With resource text T and catalogue code WEB, the message is "T WEB".
	 */
	protected String getErrorMessage(PersistentObject comp)
	{
		ProductCatalogue pc = (ProductCatalogue) comp;
		return new StringBuilder(getResourceBundle().getString("Product_Catalogue"))	.append(" ")
												.append(pc.getCatalogue().getCode()).toString();
	}

	/**
	 * Names must match exactly, case included, and map to columns under the PC alias. Any other
	 * name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) 
	{
		if(property.equals("startDate"))
		{
			return "PC.STARTDATE";
		}
		if(property.equals("endDate"))
		{
			return "PC.ENDDATE";
		}    
		if(property.equals("systemUser"))
		{
			return "PC.USERNAME";
		}  
		if(property.equals("timeStamp"))
		{
			return "PC.TIMESTAMP";
		}  
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	/**
	 * Refreshes obj in place. Product and catalogue must already be set because they form the key.
	 */
	public void load(ProductCatalogue obj)
		throws ServerArchipelException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			ProductCatalogue prodCatalogue = obj;
			stmt.setLong(1, prodCatalogue.getProduct().getID());
			stmt.setLong(2, prodCatalogue.getCatalogue().getID());
			rs = stmt.executeQuery();
			// A key with no row is reported as an SQLException carrying NO_DATA_FOUND, and the
			// catch passes it to the handler.
			if(!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Starts at column 3 to skip PRODUCT_ID and CATALOGUE_ID, which the key already gives.
			int index = 3;
			prodCatalogue.setStartDate(rs.getDate(index++));
			prodCatalogue.setEndDate(rs.getDate(index++));
			prodCatalogue.setSystemUserID(rs.getLong(index++));
			prodCatalogue.setTimestamp(rs.getTimestamp(index++));
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Binds in the update statement's order: dates, user and a fresh timestamp, then the two key
	 * columns of the WHERE clause. Zero rows updated is reported as NO_DATA_FOUND.
	 */
	protected void store (PreparedStatement stmt, long productID, ProductCatalogue obj, long sysUserID)
			throws SQLException
	{
		ProductCatalogue prodCatalogue = obj;
		stmt.setDate(1, prodCatalogue.getStartDate());
		stmt.setDate(2, prodCatalogue.getEndDate());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, productID);
		stmt.setLong(6, prodCatalogue.getCatalogue().getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}
	/**
	 * Binds in the insert's column order. No key is generated, so the returned ID is the one the
	 * object already carries.
	 */
	protected long create(PreparedStatement stmt, long productID, ProductCatalogue obj, long sysUserID)
			throws SQLException
	{
		ProductCatalogue prodCatalogue = obj;
		stmt.setLong(1, productID);
		stmt.setLong(2, prodCatalogue.getCatalogue().getID());
		stmt.setDate(3, prodCatalogue.getStartDate());
		stmt.setDate(4, prodCatalogue.getEndDate());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));	
		stmt.execute();
		return prodCatalogue.getID();
	}
	protected void actionsAfterCreate(ProductCatalogue prodCatalogue)
		throws ServerArchipelException
	{
		actionsAfterStore(prodCatalogue);
	}
	/**
	 * Deletes by the product and catalogue key, and reports NO_DATA_FOUND when no row goes.
	 */
	protected void remove(PreparedStatement stmt, long productID, ProductCatalogue po)
		throws SQLException
	{
		stmt.setLong(1, productID);
		stmt.setLong(2, po.getCatalogue().getID());
		int result = stmt.executeUpdate();
		if(result < 1)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
	private static String getSQLSelectOneRecord ()
    {
        return  "select PRODUCT_ID, CATALOGUE_ID,  STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP " +
                "from PRODUCTCATALOGUE " +
                "where " +
                " PRODUCT_ID = ? AND CATALOGUE_ID = ? " ;
    }
	private static String getSQLInsert()
	{
		return "insert into PRODUCTCATALOGUE (PRODUCT_ID, CATALOGUE_ID,  STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP ) " +
				"values ( " + getParams(6) + " )" ;
	}
	private static String getSQLUpdate()
	{
		return "update PRODUCTCATALOGUE set " +
				" STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where PRODUCT_ID = ? AND CATALOGUE_ID = ?";

	}
	private static String getSQLDelete()
	{
		return "delete from PRODUCTCATALOGUE " +
				"where " +
				" PRODUCT_ID = ? AND CATALOGUE_ID = ? " ;
	}
}
