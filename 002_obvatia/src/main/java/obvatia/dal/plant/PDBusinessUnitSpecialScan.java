/*
 * Reads and writes the BUSINESSUNITSPECIALSCAN table, which links a business unit, a special scan
 * and a product, and answers related existence queries. The constructor hands the inherited
 * persistence machinery the insert, update, delete, single-row select and row-lock SQL, and
 * createOrStore binds values in the order those INSERT and UPDATE strings expect. The read methods
 * bind the current session language first, fill each link object from the result columns, then
 * swap its id-only SpecialScan for the one returned by pdWorkstationSpecialScans. Errors in the
 * read methods go to ExceptionHandlerServer.handle, while writes throw SQLException to the caller.
 */
package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitSpecialScan;
import obvatia.bl.product.Product;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDWorkstationSpecialScans;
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
public final class PDBusinessUnitSpecialScan  	extends PersistenceDelegate<BusinessUnitSpecialScan>
												implements IPDBusinessUnitSpecialScan
{
	/**
	 * Used after each row is read to replace the id-only SpecialScan with the one looked up by
	 * that id.
	 */
	private IPDWorkstationSpecialScans pdWorkstationSpecialScans;

	/**
	 * Each template below feeds the inherited create, store, remove, load and lock operations, so
	 * its column order must match createOrStore and loadInfo.
	 */
	public PDBusinessUnitSpecialScan()
	{
		this.CREATE = PDBusinessUnitSpecialScan.getSQLInsert();
		this.STORE = PDBusinessUnitSpecialScan.getSQLUpdate();
		this.REMOVE = PDBusinessUnitSpecialScan.getSQLDelete();
		this.LOAD = PDBusinessUnitSpecialScan.getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = PDBusinessUnitSpecialScan.getLockAndGetUpdateInfo();
	}

	public ArrayList<BusinessUnitSpecialScan> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<BusinessUnitSpecialScan> al = null;

		try
		{
			// Column order is 1 id, 2 business unit, 3 special scan, 4 product, 5 product code, 6
			// product description, 7 user, 8 timestamp; "0 = 0" lets the optional filter be
			// appended with AND.
			String loadAll =	" select BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID, PRODUCT_ID, (select PRODUCT.CODE from PRODUCT where PRODUCT.PRODUCT_ID = BUSINESSUNITSPECIALSCAN.PRODUCT_ID), "
							+	PersistenceDelegate.getCFsDescriptionSubSelect("BUSINESSUNITSPECIALSCAN.PRODUCT_ID", "PRODUCT", "?") + ", SYSTEMUSER_ID, TIMESTAMP "
							+	" from BUSINESSUNITSPECIALSCAN where 0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				loadAll = loadAll.concat(" AND " + sqlWhere);

			stmtLoadAll = con.prepareStatement(loadAll);

			// The description subselect's "?" comes before any filter placeholder, so it must be
			// parameter 1 and the filter binds start at 2.
			stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID()); // required subselect

			if (sqlWhere != null)
				doBindVariables(2, stmtLoadAll, sc);

			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<BusinessUnitSpecialScan>();

			while ( rs.next() )
			{
				// create the new object to fill with the data
				// retrieve the key
				long id = rs.getLong(1);
				// index starts past column 1 because the id was already read into the constructor.
				int index = 1;
				index++;			
				BusinessUnitSpecialScan businessunitspecialscan = new BusinessUnitSpecialScan(id);
				
				// retrieve the attributes
				businessunitspecialscan.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				// retrieve the attributes
				businessunitspecialscan.setSpecialScan(new SpecialScan(rs.getLong(index++)));
				// retrieve the attributes
				businessunitspecialscan.setProduct(new Product(rs.getLong(index++)));
				// retrieve the attributes
				businessunitspecialscan.getProduct().setCode(rs.getString(index++));
				String productDesc = rs.getString(index++);
				// A null description means none exists in the session language, so nothing is
				// added.
				if (productDesc != null)
					businessunitspecialscan.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), productDesc));
				// retrieve the attributes
				businessunitspecialscan.setSystemUserID(rs.getLong(index++));
				// retrieve the attributes
				businessunitspecialscan.setTimestamp(rs.getTimestamp(index++));

                businessunitspecialscan.setSpecialScan(pdWorkstationSpecialScans.getSpecialScan(businessunitspecialscan.getSpecialScan().getID()));

				al.add(businessunitspecialscan);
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

	// as soon as the object PK is filled, loads it's information
	public void loadInfo(PreparedStatement stmt, BusinessUnitSpecialScan businessunitspecialscan) throws ServerArchipelException
	{
		int index = 1;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;

		try
		{	
			String sqlStatement =	" select BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID, PRODUCT_ID, (select PRODUCT.CODE from PRODUCT where PRODUCT.PRODUCT_ID = BUSINESSUNITSPECIALSCAN.PRODUCT_ID), "
								+	PersistenceDelegate.getCFsDescriptionSubSelect("BUSINESSUNITSPECIALSCAN.PRODUCT_ID", "PRODUCT", "?") + ", SYSTEMUSER_ID, TIMESTAMP "
								+	" from BUSINESSUNITSPECIALSCAN where BUSINESSUNITSPECIALSCAN_ID = ?";
			stmt = con.prepareStatement( sqlStatement );
		
			stmt.setLong(1, getSession().getCurrentLanguage().getID()); // required subselect
			
			// assign the key to the query attribute
			stmt.setLong(2, businessunitspecialscan.getID());
			index++;

			rs = stmt.executeQuery();
		
			if ( rs.next() )
			{
				// Column 1 holds the key already known, so reading starts at column 2, as in
				// getCollection.
				index = 2;
				businessunitspecialscan.setBusinessUnit(new BusinessUnit(rs.getLong( index++)));
				// retrieve the attributes
				businessunitspecialscan.setSpecialScan(new SpecialScan(rs.getLong(index++)));
				// retrieve the attributes
				businessunitspecialscan.setProduct(new Product(rs.getLong(index++)));
				// retrieve the attributes
				businessunitspecialscan.getProduct().setCode(rs.getString(index++));
				businessunitspecialscan.getProduct().setDescription(rs.getString(index++));
				// retrieve the attributes
				businessunitspecialscan.setSystemUserID(rs.getLong(index++));
				// retrieve the attributes
				businessunitspecialscan.setTimestamp(rs.getTimestamp(index++));

                // An empty result reaches the else branch, which raises NO_DATA_FOUND through the
                // handler.
                businessunitspecialscan.setSpecialScan(pdWorkstationSpecialScans.getSpecialScan(businessunitspecialscan.getSpecialScan().getID()));
			}
			else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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

	/**
	 * For a create, the insert binds 1 id, 2 business unit, 3 special scan, 4 product, 5 user, 6
	 * timestamp; for a store, the update binds the same fields at 1 to 5 and the id at 6 for its
	 * WHERE clause.
	 */
	public long createOrStore(PreparedStatement stmt, BusinessUnitSpecialScan businessunitspecialscan, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		int index = 1;
		
		// The new key is fetched and written back to the object before binding, so the caller sees
		// the id after insert.
		if (createOperation)
		{
		    try
		    {
		        id = getTableNextID(stmt.getConnection(), "BUSINESSUNITSPECIALSCAN");
		    }
		    catch (Exception ex)
		    {
		        // Any failure to get the next id becomes an SQLException carrying a localized
		        // message.
		        throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
		    }
			
			businessunitspecialscan.setID(id);
			// assign the PK to the query attribute
			stmt.setLong(1, businessunitspecialscan.getID());
			index++;
		}

		stmt.setLong(index++, businessunitspecialscan.getBusinessUnit().getID());
		// assign the attribute to the query attribute
		stmt.setLong(index++, businessunitspecialscan.getSpecialScan().getID());
		// assign the attribute to the query attribute
		stmt.setLong(index++, businessunitspecialscan.getProduct().getID());
		// assign the attribute to the query attribute
		stmt.setLong(index++, sysUserID);
		// assign the attribute to the query attribute
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// Only the update has a WHERE placeholder, so the id is bound last and only when storing.
		if (!createOperation)
		{
			stmt.setLong(index++, businessunitspecialscan.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row means the record is gone, so NO_DATA_FOUND is thrown; a
		// create returns the new id, a store returns 0.
		if (!createOperation && (rows == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;                        
	}

	/**
	 * Inserts a new row; the assigned id is both returned and set on the object.
	 */
	public long create(PreparedStatement stmt, BusinessUnitSpecialScan businessunitspecialscan, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, businessunitspecialscan, sysUserID, true);
	}

	/**
	 * Updates the row whose id is already on the object.
	 */
	public void store(PreparedStatement stmt, BusinessUnitSpecialScan businessunitspecialscan, long sysUserID) throws SQLException
	{
		createOrStore(stmt, businessunitspecialscan, sysUserID, false);
	}

	public String getErrorMessage(PersistentObject po)
	{
		// Passing any other PersistentObject type raises ClassCastException.
		BusinessUnitSpecialScan businessunitspecialscan = (BusinessUnitSpecialScan)po;
		return businessunitspecialscan.toString();
	}

	/**
	 * Selects the link rows of one business unit, with its id as the only parameter.
	 */
	private static String getSQLSelectAll()
	{
		return " select BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP "
							+	" from BUSINESSUNITSPECIALSCAN "
							+	" where BUSINESSUNIT_ID = ? ";
	}

	private static String getSQLSelectOneRecord()
	{
		return " select BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP "
							+	" from BUSINESSUNITSPECIALSCAN "
							+	" where BUSINESSUNITSPECIALSCAN_ID = ? ";
	}

	private static String getSQLInsert()
	{
		return	" insert into BUSINESSUNITSPECIALSCAN "
					+	" (BUSINESSUNITSPECIALSCAN_ID, BUSINESSUNIT_ID, SPECIALSCANS_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP ) "
					+	" values ( " + getParams(6) + " )";
	}

	private static String getSQLUpdate()
	{
		return	" update BUSINESSUNITSPECIALSCAN "
							+	" set "
							+	" BUSINESSUNIT_ID = ?,"
							+	" SPECIALSCANS_ID = ?,"
							+	" PRODUCT_ID = ?,"
							+	" SYSTEMUSER_ID = ?,"
							+	" TIMESTAMP = ? "
							+	" where BUSINESSUNITSPECIALSCAN_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return	" delete from BUSINESSUNITSPECIALSCAN "
							+	"where BUSINESSUNITSPECIALSCAN_ID = ? ";
	}

	/**
	 * "for update" locks the row while returning its audit columns, user and timestamp.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		return	" select SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITSPECIALSCAN" 
						+	" where BUSINESSUNITSPECIALSCAN_ID = ? for update ";
	}

	/**
	 * Only "BUSINESSUNIT_ID" is accepted; every other property throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property)
	{
		if (property.equals("BUSINESSUNIT_ID"))
			return "BUSINESSUNIT_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property);			
	}

	/**
	 * Returns true when at least one special scan has no link row for the given business unit; one
	 * matching row is enough, so only the first is fetched.
	 */
	public boolean existSpecialScansNotDefinedInBU(long businessUnitID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try
		{	
			String sqlStatement = " select 1" +
							      " from SPECIALSCANS SSC" +
							      " where not exists (select 1 from BUSINESSUNITSPECIALSCAN BUSS where BUSS.SPECIALSCANS_ID = SSC.SPECIALSCANS_ID and BUSS.BUSINESSUNIT_ID = ?)";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			result = rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}		
		finally
		{
			// Closing failures are also passed to the handler, not left to escape the finally
			// block.
			try
			{
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;		
	}

	/**
	 * Returns true when some customer with the product in its product list also has an activity
	 * whose processing business unit is the given one.
	 */
	public boolean existPLPCForProductAndBU(long productID, long businessUnitID)	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;

		try
		{	
			String sqlStatement =
							      "select 1 from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERACTIVITIES CA " +
							      "where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and " +
							      "PLPC.PRODUCT_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, productID);
			stmt.setLong(2, businessUnitID);
			rs = stmt.executeQuery();
			ret = rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}		
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return ret;
	}

	/**
	 * Lists special scans not yet linked to the business unit, each with its transaction type and
	 * that type's description in the session language.
	 */
	public ArrayList<SpecialScan> getAvailableSpecialScansForBU(long businessUnitID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SpecialScan> al = null;

		try
		{
			String sqlStatement = " select SS.SPECIALSCANS_ID, SS.TRANSACTIONTYPE_ID, TT.FACTORYDESCRIPTION,\n" +
					PersistenceDelegate.getCFsDescriptionSubSelect("TT.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", "?") + "  from SPECIALSCANS SS, TRANSACTIONTYPE TT\n" +
					" where SS.TRANSACTIONTYPE_ID = TT.TRANSACTIONTYPE_ID\n" +
					"   and not exists (select 1\n" +
					"          from BUSINESSUNITSPECIALSCAN BUSS\n" +
					"         where BUSS.SPECIALSCANS_ID = SS.SPECIALSCANS_ID\n" +
					"           and BUSS.BUSINESSUNIT_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The language binds first because the description subselect's placeholder precedes
			// the business unit placeholder in the NOT EXISTS clause.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID()); // required subselect

			stmt.setLong(index, businessUnitID);

			rs = stmt.executeQuery();
			al = new ArrayList<SpecialScan>();
			
			while ( rs.next() )
			{
				// Columns are 1 special scan id, 2 transaction type id, 3 factory description, 4
				// localized description.
				index = 1;
				SpecialScan specialscan = new SpecialScan(rs.getLong(index++));
				specialscan.setTransactionType(new TransactionType(rs.getLong(index++)));
				specialscan.getTransactionType().setFactoryDescription(rs.getString(index++));
				String transactionTypeDesc = rs.getString(index++);
				// A missing translation leaves the transaction type with only its factory
				// description.
				if (transactionTypeDesc != null)
					specialscan.getTransactionType().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), transactionTypeDesc));
				al.add(specialscan);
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
		
		return al;		
	}
}
