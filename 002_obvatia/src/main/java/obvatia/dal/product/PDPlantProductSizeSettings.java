/*
 * Maps rows of the PLANTPRODUCTSIZESETTINGS table, keyed by plant, size definition and product, to
 * PlantProductSizeSettings objects and back. Reads build objects from fixed column positions.
 * Inserts and updates share createOrStore, which binds parameters in the exact order of the insert
 * and update strings built near the end of the class. Bulk saving and plant-to-plant copying first
 * try an update and insert when the update reports NO_DATA_FOUND, and saving then purges rows left
 * without values. Each method takes its connection from Transaction.getConnection and does not
 * commit, so the caller's transaction decides what becomes permanent.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPlantProductSizeSettings extends PDPOChild<PlantProductSizeSettings> implements IPDPlantProductSizeSettings
{
	/**
	 * Both select strings are built once when the class loads; loadAll filters on the plant only,
	 * LOAD on the full three-part key.
	 */
	private static final String loadAll = getSQLSelectAll();
	private static final String LOAD = getSQLSelectOneRecord();
	
	/**
	 * Hands the insert, update and delete strings to the PDPOChild constructor; createOrStore
	 * binds parameters in the order the insert and update strings expect.
	 */
	public PDPlantProductSizeSettings()
	{
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Returns the settings rows of one plant, one object per row, read by position in the column
	 * order of getSQLSelectAll. Only the key columns, packing amount, max cart qty, system user
	 * and timestamp are read, because the stock room columns are not in that select. A plant
	 * without rows gives an empty list, and a failure is passed to ExceptionHandlerServer.handle.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{		
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			int index = 1;
			long id = -1;
			long amt = 0L;
			while(rs.next())
			{
				PlantProductSizeSettings plantproductsizesettings = new PlantProductSizeSettings();
				// The index is reset for each row because every row is read again from column 1.
				index = 1;
				id = rs.getLong(index++);
				if (rs.wasNull()) 
					plantproductsizesettings.setPlant(null);
				else
					plantproductsizesettings.setPlant(new Plant(id));
				id = rs.getLong(index++);
				if (rs.wasNull()) 
					plantproductsizesettings.setProductSize(null);
				else
					plantproductsizesettings.setProductSize(new ProductSize(id));
				// The product is attached to the ProductSize built from the previous column, so
				// the key columns must be read in this order.
				id = rs.getLong(index++);
				if (rs.wasNull()) 
					plantproductsizesettings.getProductSize().setProduct(null);
				else
					plantproductsizesettings.getProductSize().setProduct(new Product(id));
				// getLong returns 0 for a SQL null, so wasNull is checked to keep a null packing
				// amount distinct from 0.
				amt = rs.getLong(index++);
				if (rs.wasNull()) 
					plantproductsizesettings.setPackingAmount(null);
				else
					plantproductsizesettings.setPackingAmount(amt);
				plantproductsizesettings.setMaxCartQty(rs.getLong(index++));
				plantproductsizesettings.setSystemUserID(rs.getLong(index++));
				plantproductsizesettings.setTimestamp(rs.getTimestamp(index++));
				al.add(plantproductsizesettings);
			}
		}
		catch(Exception e)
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
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 * Reloads one row by plant, size definition and product. The product size's ID is used as the
	 * size definition key.
	 */
	@Override
	public void load(PlantProductSizeSettings po) throws ServerArchipelException 
	{
		int index = 1;
		PlantProductSizeSettings plantproductsizesettings = po;
		Connection con = Transaction.getConnection();
		getSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The three key values are read from po before any field is replaced, since the same
			// object receives the result.
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(index++, plantproductsizesettings.getPlant().getID());
			stmt.setLong(index++, plantproductsizesettings.getProductSize().getID());
			stmt.setLong(index++, plantproductsizesettings.getProductSize().getProduct().getID());
			rs = stmt.executeQuery();
			// A missing row raises a SQLException carrying NO_DATA_FOUND as its vendor code, which
			// the catch below hands to ExceptionHandlerServer.handle.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			index =1;
			// The plant and product size are replaced with new objects holding only their IDs, so
			// any codes or descriptions po carried on them are dropped.
			long id = rs.getLong(index++);
			if (rs.wasNull()) 
				plantproductsizesettings.setPlant(null);
			else
				plantproductsizesettings.setPlant(new Plant(id));
			id = rs.getLong(index++);
			if (rs.wasNull()) 
				plantproductsizesettings.setProductSize(null);
			else
				plantproductsizesettings.setProductSize(new ProductSize(id));
			id = rs.getLong(index++);
			if (rs.wasNull()) 
				plantproductsizesettings.getProductSize().setProduct(null);
			else
				plantproductsizesettings.getProductSize().setProduct(new Product(id));
			long amt = rs.getLong(index++);
			if (rs.wasNull()) 
				plantproductsizesettings.setPackingAmount(null);
			else
				plantproductsizesettings.setPackingAmount(amt);
			plantproductsizesettings.setMaxCartQty(rs.getLong(index++));
			plantproductsizesettings.setSystemUserID(rs.getLong(index++));
			plantproductsizesettings.setTimestamp(rs.getTimestamp(index++));
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
    
	/**
	 * Binds one row into either the insert or the update statement and executes it. For an insert
	 * the three key columns come first; for an update they come last, matching the where clause.
	 * Example for an update: packing amount is parameter 1, system user 2, timestamp 3, stock room
	 * 4, fixed flag 5 and max cart qty 6, then plant 7, size 8 and product 9. The returned value
	 * is 0.
	 */
	public long createOrStore(
	        PreparedStatement stmt,
			long parentID,
			PersistentObject po,
			long sysUserID,
			boolean createOperation)
			throws SQLException
	{
		long id = 0L;
		PlantProductSizeSettings plantproductsizesettings = (PlantProductSizeSettings)po;
		int index = 1;
		if (createOperation)
		{
			// On insert a null plant or size is written as SQL null, but the product is reached
			// through the size, so the size object must be present.
			if (plantproductsizesettings.getPlant() == null)
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++, plantproductsizesettings.getPlant().getID());
			if (plantproductsizesettings.getProductSize() == null)
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++, plantproductsizesettings.getProductSize().getID());
			if (plantproductsizesettings.getProductSize().getProduct() == null)
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++, plantproductsizesettings.getProductSize().getProduct().getID());
		}
		if (plantproductsizesettings.getPackingAmount() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, plantproductsizesettings.getPackingAmount());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the time of binding, not the object's own timestamp, so each write
		// restamps the row; the system user likewise comes from the caller.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // A stock room is bound only when it is set with a real ID. Otherwise the column is
        // written as null.
        if (plantproductsizesettings.getDefaultStockRoom() != null && plantproductsizesettings.getDefaultStockRoom().getID() > 0)
            stmt.setLong(index++, plantproductsizesettings.getDefaultStockRoom().getID());
        else
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        // The boolean is stored as the single character Y or N.
        stmt.setString(index++, plantproductsizesettings.isFixedStockRoom() ? "Y" : "N");
		stmt.setLong(index++, plantproductsizesettings.getMaxCartQty());
		
		// The update's where clause needs the full key, so plant, size and product must all be
		// non-null here.
		if (!createOperation)
		{
			stmt.setLong(index++, plantproductsizesettings.getPlant().getID());
			stmt.setLong(index++, plantproductsizesettings.getProductSize().getID());
			stmt.setLong(index++, plantproductsizesettings.getProductSize().getProduct().getID());
		}
		int rows = stmt.executeUpdate();
		// Only updates check the row count. Zero rows means no row has this key and is reported as
		// NO_DATA_FOUND, which saveAllPlantProductSizeSettings and copyPlantSizeSettings catch in
		// order to insert instead.
		if (!createOperation)
			if (rows == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}
	
	/**
	 * Insert path: the statement must be prepared from getSQLInsert.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, PlantProductSizeSettings po, long sysUserID ) throws SQLException
	{
		return this.createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	/**
	 * Update path: the statement must be prepared from getSQLUpdate, and a missing row raises a
	 * SQLException with NO_DATA_FOUND.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, PlantProductSizeSettings po, long sysUserID ) throws SQLException
	{
		this.createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * The plant is the parent of a settings row; -1 is returned when no plant is set.
	 */
	@Override
	public long getParentID(PersistentObject po)
	{
		PlantProductSizeSettings plantproductsizesettings = (PlantProductSizeSettings)po;
		if (plantproductsizesettings.getPlant() == null)
			return -1L;
		else
			return plantproductsizesettings.getPlant().getID();
	}

	/**
	 * The message is built from the object's toString.
	 */
	@Override
	public String getErrorMessage(PersistentObject po)
	{
		PlantProductSizeSettings plantproductsizesettings = (PlantProductSizeSettings)po;
		return "PlantProductSizeSettings: "+plantproductsizesettings;
	}

	private static String getSQLSelectAll()
	{
		return "select PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT, MAXCARTQTY, SYSTEMUSER_ID,"
		+ " TIMESTAMP from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? ";
	}

	private static String getSQLSelectOneRecord()
	{
		return "select PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT, MAXCARTQTY, SYSTEMUSER_ID,"
		+ " TIMESTAMP from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? ";
	}

	/**
	 * The nine placeholders from getParams follow the order in which createOrStore binds for an
	 * insert.
	 */
	private static String getSQLInsert() 
	{
		return "insert into PLANTPRODUCTSIZESETTINGS (PLANT_ID, SIZEDEFINITION_ID, PRODUCT_ID, PACKINGAMOUNT,"
		+ " SYSTEMUSER_ID, TIMESTAMP, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, MAXCARTQTY) values ( "+ getParams(9) + " )";
	}
	
	/**
	 * The six set columns come first and the key last, which is the order createOrStore follows
	 * when createOperation is false.
	 */
	private static String getSQLUpdate()
	{
		return "update PLANTPRODUCTSIZESETTINGS set PACKINGAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, MAXCARTQTY = ? "
		+ " where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? ";
	}

	/**
	 * Deletes by the full key, in the same plant, size definition, product order as the other
	 * statements.
	 */
	private static String getSQLDelete()
	{
		return "delete from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo()
	{
		return "select SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and SIZEDEFINITION_ID = ? and PRODUCT_ID = ? for update ";
	}

	/**
	 * Lists the product sizes of products with type of merchandise 1, 2, 3 or 4, each paired with
	 * this plant's settings where they exist, ordered by product code and size code. Product,
	 * product group and size descriptions come in the session's current language. Product sizes
	 * without a settings row still appear, because the settings table is left outer joined on
	 * product, size definition and plant.
	 */
	@Override
	public ArrayList getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = new ArrayList();
		try
		{

			sqlStatement = 
	            "select sz.sizedefinition_id, p.product_id, p.code, p.typeofmerchandise, " +
		        "        (select pd.description from product_desc pd " +
		        "              where pd.product_id = p.product_id and pd.language_id = ?), " + 	// languageID
		        "        p.productgroup_id, pg.code, " +
		        "        (select pgd.description from productgroup_desc pgd " +
		        "              where pgd.productgroup_id = p.productgroup_id and pgd.language_id = ?), " +	// languageID
		        "        sz.code," + 
		        "        (select szd.description from sizedefinition_desc szd " +
		        "              where szd.sizedefinition_id = sz.sizedefinition_id and szd.language_id = ?), " +	// languageID
		        "        ps.packingamount, defsr.stockroom_id, defsr.code, defsr.name, ps.fixedstockroom, " +
		        "       pps.plant_id, pps.product_id, pps.sizedefinition_id, pps.packingamount, " + 
		        "        pps.systemuser_id, pps.timestamp, " +
		        "       ssr.stockroom_id, ssr.code, ssr.name, pps.fixedstockroom, pps.maxcartqty, ps.maxcartqty " +
		        "from product p, productgroup pg, " +
                "      productsize ps left outer join (plantproductsizesettings pps " +
                " left outer join stockroom ssr on pps.defaultstockroom_id = ssr.stockroom_id) on ps.product_id = pps.product_id " + 
                " and ps.sizedefinition_id = pps.sizedefinition_id and pps.plant_id = ? " +	// plantID
			    " left outer join stockroom defsr on ps.defaultstockroom_id = defsr.stockroom_id, " +
			    "    sizedefinition sz " +
				"where ps.product_id = p.product_id and " +
				"      ps.sizedefinition_id = sz.sizedefinition_id and " +
				"      p.productgroup_id = pg.productgroup_id "+
                "      and p.typeofmerchandise in ( 1,  2,  3,  4 ) ";
			// Optional criteria are appended as extra and-conditions. Their bind values follow the
			// four fixed parameters, so doBindVariables starts at index 5.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " AND "+sqlWhere;
			sqlStatement += " ORDER BY p.code, sz.code ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Three language parameters feed the three description subqueries in select-list
			// order, and the plant then feeds the outer join condition.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());	// language ID
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());	// language ID
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());	// language ID
			stmt.setLong(index++, plantID);
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			PlantProductSizeSettings pps = null;
			long id = -1;
			long amt = 0L;
			rs = stmt.executeQuery();
			while (rs.next())
			{
				pps = new PlantProductSizeSettings();
				index = 1;
				// ProductSize
				pps.setProductSize(new ProductSize(rs.getLong(index++)));
				pps.getProductSize().setProduct(new Product(rs.getLong(index++)));
                pps.getProductSize().getProduct().setCode(rs.getString(index++));
                pps.getProductSize().getProduct().setTypeOfMerchandise(rs.getInt(index++));
                pps.getProductSize().getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                pps.getProductSize().getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
                pps.getProductSize().getProduct().getProductGroup().setCode(rs.getString(index++));
                pps.getProductSize().getProduct().getProductGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                pps.getProductSize().setCode(rs.getString(index++));
                pps.getProductSize().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                pps.getProductSize().setPackingAmount(rs.getLong(index++));
                // When the product size has no default stock room, the outer join yields nulls, so
                // this stock room gets ID 0 and a null code and name.
                StockRoom defaultStockRoom = new StockRoom(rs.getLong(index++));
                defaultStockRoom.setCode(rs.getString(index++));
                defaultStockRoom.setName(rs.getString(index++));
                pps.getProductSize().setDefaultStockRoom(defaultStockRoom);
                String fixedStockroom = rs.getString(index++);
                if (fixedStockroom.equals("Y"))
                {
                    pps.getProductSize().setFixedStockRoom(true);
                }
                else
                {
                    pps.getProductSize().setFixedStockRoom(false);
                }
                
				// Plantproductsizesettings next
				id = rs.getLong(index++);
				// The plant comes from the parameter, so it is set even on rows without stored
				// settings.
				pps.setPlant(new Plant(plantID));
				pps.setDbFlag('X');
				if (rs.wasNull())
				{
                    // No settings row: nine increments move the index from 17 to 26, skipping
                    // columns 17 to 25 and leaving both max cart qty columns for the shared reads
                    // after the branch.
                    index++;
                    index++;
					pps.setPackingAmount(null);
                    index++;
                    index++;
                    index++;
                    index++;
                    index++;
                    index++;
                    index++;
				}
				else
				{
                    // Columns 17 and 18 repeat the product and size that are already known, so
                    // reading continues at the packing amount in column 19.
                    index++;
                    index++;
					amt = rs.getLong(index++);
					if (rs.wasNull()) 
						pps.setPackingAmount(null);
					else
						pps.setPackingAmount(amt);
                    pps.setSystemUserID(rs.getLong(index++));
                    pps.setTimestamp(rs.getTimestamp(index++));
                    id = rs.getLong(index++);
                    // With no stock room on the settings row, the settings stock room is left
                    // null. The product size keeps its own default stock room object built above.
                    if (rs.wasNull())
                    {
                        defaultStockRoom = null;
                        // The two skipped columns are the stock room code and name, so in both
                        // cases the fixed stock room flag is read from column 25.
                        index++;
                        index++;
                    }
                    else 
                    {
                        defaultStockRoom = new StockRoom(id);
                        defaultStockRoom.setCode(rs.getString(index++));
                        defaultStockRoom.setName(rs.getString(index++));
                    }
                    pps.setDefaultStockRoom(defaultStockRoom);
                    pps.setFixedStockRoom("Y".equals(rs.getString(index++)));
    				
				}
                // Column 26 is the plant's max cart qty and column 27 the product size's. Without
                // a settings row the first is SQL null, which getLong turns into 0.
                pps.setMaxCartQty((rs.getLong(index++)));
                pps.getProductSize().setMaxCartQty(rs.getLong(index++));
				al.add(pps);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;		
	}

    /**
     * Translates a criteria property name to a column qualified with the alias p used in
     * getAllProductSizesForPlant. Only product and product.productGroup are known; any other name
     * throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property)
    {
    	if (property.equals("product") )
            return "p.product_id";
    	else if(property.equals("product.productGroup"))
    		return "p.productgroup_id";
        else
            throw new IllegalArgumentException("Wrong property : "+property);
    }

	/**
	 * Writes each line as an update by key, and inserts it when the update matches no row. Both
	 * statements are prepared once and reused for every line. Any other SQL error stops the loop
	 * and goes to the handler, while lines already written stay in the transaction. Example: a
	 * line with no packing amount, no stock room and max cart qty 0 is written first and then
	 * removed by deleteObsoleteData.
	 */
	@Override
	public void saveAllPlantProductSizeSettings(ArrayList lines) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtStore = null;
		PreparedStatement stmtCreate = null;
		try
		{
			long sysUserID = getSysUserID();

			stmtStore = con.prepareStatement(getSQLUpdate());
			stmtCreate = con.prepareStatement(getSQLInsert());

			Iterator it = lines.iterator();
			PlantProductSizeSettings pps = null;
			while (it.hasNext())
			{
				pps = (PlantProductSizeSettings) it.next();
				try
				{
					createOrStore(stmtStore, pps.getPlant().getID(), pps, sysUserID, false);
				} catch(SQLException sqle) {
					// Only the NO_DATA_FOUND vendor code set by createOrStore leads to the insert;
					// other codes are rethrown to the outer catch.
					if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
						createOrStore(stmtCreate, pps.getPlant().getID(), pps, sysUserID, true);
					} else {
						throw sqle;
					}
				}
			}
			// now delete what has been cleared out
			deleteObsoleteData();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				if (stmtStore != null)
					stmtStore.close();
				if (stmtCreate != null)
					stmtCreate.close();
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
    
    /**
     * Deletes settings rows of any plant whose packing amount, default stock room ID and max cart
     * qty are each null or 0; nvl maps null to 0, so both count as empty. The fixed stock room
     * flag is not part of the condition, so a row whose only set value is FIXEDSTOCKROOM = Y is
     * still deleted. Failures go to the handler.
     */
    public void deleteObsoleteData() throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try
        {
            // delete PlantProductSizeSettings whose fields have all been cleared,
            // since we don't want them to be there
            
            sqlStatement = 
                "delete plantproductsizesettings pps " +
                "where nvl(pps.packingamount, 0) = 0 " + 
                "and nvl(pps.defaultstockroom_id, 0) = 0 " +
                "and nvl(pps.maxcartqty, 0) = 0";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.executeUpdate();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Copies settings rows of fromPlantID to toPlantID with the same product, size, packing
     * amount, stock room, fixed flag and max cart qty, while createOrStore sets system user and
     * timestamp anew. With copyType 1 only keys the target lacks are selected, and each is
     * inserted. Any other copyType updates existing target rows and inserts missing ones. Example:
     * the source has keys A and B and the target has A; type 1 inserts only B, while another type
     * overwrites A and inserts B.
     */
    @Override
    public void copyPlantSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try
        {
            sqlStatement = 
                "select pps.sizedefinition_id, pps.product_id, pps.packingamount, " +
                "pps.defaultstockroom_id, pps.fixedstockroom, pps.maxcartqty " +
                " from plantproductsizesettings pps " +
                "where pps.plant_id = ? ";
            // copy type 1: only copy settings not yet present for the target plant
            if ( copyType == 1)
                sqlStatement += "and not exists (select * from plantproductsizesettings pps1 where pps1.plant_id = ? "+
                                        "      and pps1.product_id = pps.product_id "+
                                        "      and pps1.sizedefinition_id = pps.sizedefinition_id)";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, fromPlantID);
            // The second parameter exists only in the not-exists subquery, so it is bound only for
            // copyType 1.
            if ( copyType == 1)
                stmt.setLong(index++, toPlantID);
            PlantProductSizeSettings pps = null;
            long amt = 0L;
            ArrayList lines = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next())
            {
                pps = new PlantProductSizeSettings();
                index = 1;
                // Each copied object is keyed to the target plant, so the writes below address
                // target rows.
                pps.setPlant(new Plant(toPlantID));
                pps.setProductSize(new ProductSize(rs.getLong(index++)));
                pps.getProductSize().setProduct(new Product(rs.getLong(index++)));
                amt = rs.getLong(index++);
                if (rs.wasNull()) 
                    pps.setPackingAmount(null);
                else
                    pps.setPackingAmount(amt);
                long id = rs.getLong(index++);
                if (rs.wasNull())
                    pps.setDefaultStockRoom(null);
                else
                    pps.setDefaultStockRoom(new StockRoom(id));
                pps.setFixedStockRoom(rs.getString(index++).equals("Y"));
                // Max cart qty is taken over for every copy type.
                pps.setMaxCartQty(rs.getLong(index++));

                lines.add(pps);
            }
            // All results are already in lines, so the select statement and result set are closed
            // before the write statements are prepared; with no rows nothing is written.
            if (lines != null && lines.size() > 0)
            {
                DbUtils.close(stmt);
                DbUtils.close(rs);
                long sysUserID = getSysUserID();
    
                stmtStore = con.prepareStatement(getSQLUpdate());
                stmtCreate = con.prepareStatement(getSQLInsert());
    
                Iterator it = lines.iterator();
                while (it.hasNext())
                {
                    pps = (PlantProductSizeSettings) it.next();
                    if ( copyType == 1)
                    {
                        createOrStore(stmtCreate, pps.getPlant().getID(), pps, sysUserID, true);
                    }
                    else
                    {
                        try
                        {
                            createOrStore(stmtStore, pps.getPlant().getID(), pps, sysUserID, false);
                        } catch(SQLException sqle) {
                            if (sqle.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                                createOrStore(stmtCreate, pps.getPlant().getID(), pps, sysUserID, true);
                            } else {
                                throw sqle;
                            }
                        }
                    }
                }
                if (stmtStore != null)
                    stmtStore.close();
                if (stmtCreate != null)
                    stmtCreate.close();
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try
            {
                DbUtils.close(rs, stmt);
                if (stmtStore != null)
                    stmtStore.close();
                if (stmtCreate != null)
                    stmtCreate.close();
            } catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
	
    /**
     * Returns the settings row for one plant, product and size definition, or null if none exists.
     * Only the packing amount is read from the row; the keys come from the parameters, and fields
     * such as max cart qty and stock room are not set here.
     */
    @Override
    public PlantProductSizeSettings getUnique(long plantID, long productID, long sizeID) throws ServerArchipelException
    {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        PlantProductSizeSettings pss = null;
		try
		{
			String sqlStatement = "select pss.packingamount \n" +
								  "from plantproductsizesettings pss \n" +
								  "where pss.plant_id = ? and pss.product_id = ? and pss.sizedefinition_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			rs = stmt.executeQuery();
			long nr = 0;
			if (rs.next())
			{
                pss = new PlantProductSizeSettings();
                pss.setPlant(new Plant(plantID));
                pss.setProductSize(new ProductSize(sizeID));
                pss.getProductSize().setProduct(new Product(productID));
                pss.setDbFlag('X');
				idx = 1;
				nr = rs.getLong(idx++);
                // A SQL null packing amount stays null instead of becoming 0.
                if (!rs.wasNull())
                {
					pss.setPackingAmount(nr);
	            }
	            else
                    pss.setPackingAmount(null);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return pss;
    }
}
