/*
 * Reads and writes the PLANTPRODUCTSETTINGS table, whose rows hold per-plant settings for a
 * product and are keyed by plant id and product id. The loaders map each column by position into a
 * PlantProductSettings object: SQL NULL becomes a null field and 'Y'/'N' columns become booleans.
 * Writes go through createOrStore, which binds the same fields in insert order or in update order.
 * Saving a list and copying between plants try an update first and insert when the update reports
 * no row. Applying one settings object to a product group updates existing rows and inserts the
 * rest. getAllProductsForPlant joins the product table so that products without stored settings
 * still appear with their product defaults.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access implementation for PlantProductSettings.
 * 
 */
@Repository
public final class PDPlantProductSettings extends PDPOChild<PlantProductSettings> implements IPDPlantProductSettings
{
    /**
     * Instance of IPDPlant object.
     */
    private IPDPlant pdPlant;
    
	/**
	 * Constructor.
	 * 
	 */
	public PDPlantProductSettings()
	{
		// PDPOChild receives the insert, update and delete text once. create binds the insert's 19
		// parameters and store binds the update's 19, in the column order written in these
		// methods, so adding a column means changing the SQL and createOrStore together.
		super(PDPlantProductSettings.getSQLInsert(), 
			  PDPlantProductSettings.getSQLUpdate(), 
			  PDPlantProductSettings.getSQLDelete());
	}

	/**
	 * Loads all PlantProductSettings with the given parent id.
	 * 
	 * @param parentID parent identifier.
	 * @return ArrayList containing all PlantProductSettings.
	 * @exception ServerArchipelException if a data access exception occurs.
	 */
    @Override
    public ArrayList<PlantProductSettings> loadAll(long parentID) throws ServerArchipelException
    {
		// The connection comes from Transaction and is not closed here; only the result set and
		// the statement are released in the finally block.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<PlantProductSettings> al = null;
		try
		{
			// Selects every settings row of the plant passed as parentID; there is no ORDER BY, so
			// the list follows whatever order the database returns.
			String loadAll = PDPlantProductSettings.getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			// index walks the select list from left to right, and each read below must keep the
			// exact column order of getSQLSelectAll, otherwise every later field shifts by one.
			int index = 1;
			long id = -1;
			int amt = 0;
			al = new ArrayList<PlantProductSettings>();
			PlantProductSettings plantproductsettings = null;
			while (rs.next())
			{
				index = 1;
				plantproductsettings = new PlantProductSettings();
				// getLong returns 0 for SQL NULL, so wasNull is checked right after the read to
				// tell a real id from a missing one; a NULL key leaves the reference null instead
				// of pointing at id 0.
				id = rs.getLong(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setPlant(null);
				}
				else
				{
					plantproductsettings.setPlant(new Plant(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setProduct(null);
				}
				else
				{
					plantproductsettings.setProduct(new Product(id));
				}
				// amt is reused for every nullable integer column. For example, a NULL
				// PACKINGSEQUENCE gives a null packing sequence, while a stored 0 gives Integer 0.
				amt = rs.getInt(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setPackingSequence(null);
				}
                else
                {
                    plantproductsettings.setPackingSequence(amt);
                }
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setMaxCartQty(null);
                }
                else
                {
                    plantproductsettings.setMaxCartQty(amt);
                }
                // SYSTEMUSER_ID and TIMESTAMP hold who last wrote the row and when; createOrStore
                // refreshes both on every insert or update.
                plantproductsettings.setSystemUserID(rs.getLong(index++));
                plantproductsettings.setTimestamp(rs.getTimestamp(index++));
                amt = rs.getInt(index++);
                if (!rs.wasNull())
                {
                    plantproductsettings.setFulfillmentGroup(amt);
                }
                else
                {
                    plantproductsettings.setFulfillmentGroup(null);
                }
                //FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID, ACTIVE
                amt = rs.getInt(index++);
                if (!rs.wasNull())
                {
                    plantproductsettings.setFillPercentage(amt);
                }
                else
                {
                    plantproductsettings.setFillPercentage(null);
                }
                // PUTUPTYPE has no wasNull check, so a NULL column arrives as 0, the same as a
                // stored 0.
                plantproductsettings.setPutUpType(rs.getInt(index++));
                long treatmentCheckScheme_id = rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setTreatmentCheckScheme(null);
                }
                else
                {
                    plantproductsettings.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckScheme_id));
                }
                // Flag columns are compared against the "Y" literal, so NULL, "N" or any other
                // text gives false.
                plantproductsettings.setActive("Y".equals(rs.getString(index++)));
                //WASHINGPROCESS_ID
                long washId = rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setWashProcess(null);
                }
                else
                {
                    plantproductsettings.setWashProcess(new WashingProcess(washId));
                    // Only the washing process id is in this row; genericLoad then fills the rest
                    // of that object, which costs one extra load for each row that has a washing
                    // process.
                    this.genericLoad(plantproductsettings.getWashProcess());
                }
                // A NULL default stockroom id leaves the default stockroom null.
                long stockroomId = rs.getLong(index++);
                plantproductsettings.setDefaultStockroom(rs.wasNull() ? null : new StockRoom(stockroomId));
                plantproductsettings.setFixedStockroom("Y".equals(rs.getString(index++)));
                plantproductsettings.setAllowRouteAssistantAdd(rs.getString(index++).equals("Y"));
                // MINAPPROVALQTY is read without a NULL check, so NULL becomes 0.
                plantproductsettings.setMinApprovalQty(rs.getInt(index++));
                amt = rs.getInt(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setPackingGroup(null);
				}
                else
                {
                    plantproductsettings.setPackingGroup(amt);
                }
                // PACKINGPRODUCTTYPE is read as a plain int, so a NULL column yields 0 rather than
                // null; createOrStore writes any value below 1 back as NULL, so the two stay
                // consistent.
                plantproductsettings.setPackingProductType(rs.getInt(index++));
                plantproductsettings.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
				// The object is added only after all of its columns have been read, so a failure
				// partway through a row leaves that row out of the list.
				al.add(plantproductsettings);
			}
		}
		catch (Exception e)
		{
			// Any SQL or mapping error is passed to ExceptionHandlerServer.handle; loadAll adds no
			// other handling of its own.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				// The result set is closed before the statement that produced it.
				DbUtils.close(rs);
				if (stmtLoadAll != null)
				{
					stmtLoadAll.close();
				}
			}
			catch (Exception e) 
			{
			    ExceptionHandlerServer.handle(e);
			}
		}
        return al;
    }
    
	/**
	 * Loads the state of the given persistent object.
	 * 
	 * @param po persistent object, whose state must be retrieved (as well as, possibly, its children)
	 * @exception ServerArchipelException if a data access exception occurs.
	 */
    @Override
    public void load(PlantProductSettings po) throws ServerArchipelException
    {
		// po is filled in place. Its plant and product ids form the key and must be set, and every
		// other field is overwritten from the row.
		int index = 1;
		PlantProductSettings plantproductsettings = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = PDPlantProductSettings.getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
            index = 1;
			// Plant is bound before product, to match the where clause of getSQLSelectOneRecord; a
			// null plant or product makes the getID call fail before any query runs.
			stmt.setLong(index++, plantproductsettings.getPlant().getID());
			stmt.setLong(index++, plantproductsettings.getProduct().getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
		        index = 1;
				// The key columns are read back and reassigned, so after a successful load the
				// plant and product are new Plant and Product instances that hold only their ids.
				long id = rs.getLong(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setPlant(null);
				}
				else
				{
					plantproductsettings.setPlant(new Plant(id));
				}
				id = rs.getLong(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setProduct(null);
				}
				else
				{
					plantproductsettings.setProduct(new Product(id));
				}
				// The mapping from here on repeats loadAll field by field, because both selects
				// share one column list; a column added to one list must be read in both methods.
				int amt = rs.getInt(index++);
				if (rs.wasNull())
				{
					plantproductsettings.setPackingSequence(null);
				}
                else
                {
                    plantproductsettings.setPackingSequence(amt);
                }
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setMaxCartQty(null);
                }
                else
                {
                    plantproductsettings.setMaxCartQty(amt);
                }
				plantproductsettings.setSystemUserID(rs.getLong(index++));
				plantproductsettings.setTimestamp(rs.getTimestamp(index++));
				amt = rs.getInt(index++);
				// The null branch comes first here, the reverse of loadAll, but the result is the
				// same: a NULL column gives a null fulfillment group.
				if (rs.wasNull())
				{
                    plantproductsettings.setFulfillmentGroup(null);
				}
                else
                {
                    plantproductsettings.setFulfillmentGroup(amt);
                }
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setFillPercentage(null);
                }
                else
                {
                    plantproductsettings.setFillPercentage(amt);
                }
                plantproductsettings.setPutUpType(rs.getInt(index++));
                long treatmentCheckScheme_id = rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setTreatmentCheckScheme(null);
                }
                else
                {
                    plantproductsettings.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckScheme_id));
                }
                plantproductsettings.setActive("Y".equals(rs.getString(index++)));
                //WASHINGPROCESS_ID
                long washId = rs.getLong(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setWashProcess(null);
                }
                else
                {
                    plantproductsettings.setWashProcess(new WashingProcess(washId));
                    this.genericLoad(plantproductsettings.getWashProcess());
                }
                long stockroomId = rs.getLong(index++);
                plantproductsettings.setDefaultStockroom(rs.wasNull() ? null : new StockRoom(stockroomId));
                plantproductsettings.setFixedStockroom("Y".equals(rs.getString(index++)));
                plantproductsettings.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
                plantproductsettings.setMinApprovalQty(rs.getInt(index++));
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    plantproductsettings.setPackingGroup(null);
                }
                else
                {
                    plantproductsettings.setPackingGroup(amt);
                }
                plantproductsettings.setPackingProductType(rs.getInt(index++));
                plantproductsettings.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));

			}
			else
			{
				// A missing row is reported as an SQLException that carries
				// ExceptionHandlerServer.NO_DATA_FOUND as its vendor code; createOrStore uses the
				// same code when an update touches no row.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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
    }
     
    /**
     * Inserts or updates persistent object data into database.
     * 
     * @param stmt statement to execute.
     * @param parentID parent identifier.
     * @param po persistent object, whose state must be saved.
     * @param sysUserID system user identifier.
     * @param createOperation createOperation.
     * @return long id.
     * @exception SQLException if a data access exception occurs.
     */
    public long createOrStore(final PreparedStatement stmt, 
                              				final long  parentID, 
                              				final PersistentObject po, 
                              				final long  sysUserID, 
                              				final boolean createOperation) throws SQLException
    {
    	// id stays 0 and is returned unchanged. The row is identified by plant and product, so no
    	// key is read back.
    	long id = 0;
    	final PlantProductSettings plantproductsettings = (PlantProductSettings) po;
    	int index = 1;
    	// On insert the two key columns are bound first, as in getSQLInsert, and a null plant or
    	// product becomes a NULL key column. On update they are bound last, after all setting
    	// columns, to fill the where clause of getSQLUpdate.
    	if (createOperation)
        {
            if (plantproductsettings.getPlant() == null)
            {
                stmt.setNull(index++, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(index++, plantproductsettings.getPlant().getID());
            }
            if (plantproductsettings.getProduct() == null)
            {
                stmt.setNull(index++, Types.NUMERIC);
            }
            else
            {
                stmt.setLong(index++, plantproductsettings.getProduct().getID());
            }
        }
   		// From here on both statements share one binding order: the 17 setting columns appear in
   		// the same order in getSQLInsert after the keys and in the set list of getSQLUpdate.
   		if (plantproductsettings.getPackingSequence() == null)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, plantproductsettings.getPackingSequence());
        }
        if (plantproductsettings.getMaxCartQty() == null)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, plantproductsettings.getMaxCartQty());
        }
        // The caller's user id and the current server time are written on every insert and update,
        // so TIMESTAMP reflects the last write made through this method.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // A negative fulfillment group is stored as NULL. For example, -1 becomes NULL, while 0 is
        // written as 0.
        if (plantproductsettings.getFulfillmentGroup() == null
                || plantproductsettings.getFulfillmentGroup().intValue() < 0)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, plantproductsettings.getFulfillmentGroup());
        }
        //FILLPERCENTAGE
        if (plantproductsettings.getFillPercentage() == null)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, plantproductsettings.getFillPercentage());
        }
        // Put-up type is written as given, with no null or range mapping; updatePlantProduct
        // replaces its -1 "unset" marker with the product's value before an insert reaches this
        // point.
        stmt.setInt(index++, plantproductsettings.getPutUpType());
        //TreatmentCheckScheme_id
        if (plantproductsettings.getTreatmentCheckScheme() == null)
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(index++, plantproductsettings.getTreatmentCheckScheme().getID());
        }
        // Booleans are stored as 'Y' or 'N', and the readers map anything other than 'Y' back to
        // false.
        stmt.setString(index++, plantproductsettings.isActive() ? "Y" : "N");
        //WASHINGPROCESS_ID
        if (plantproductsettings.getWashProcess() != null)
        {
            stmt.setLong(index++, plantproductsettings.getWashProcess().getID());
        }
        else
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // The default stockroom is written by id only. FIXEDSTOCKROOM is written independently of
        // it, so a fixed flag can be stored without a stockroom.
        if (plantproductsettings.getDefaultStockroom() != null)
        {
            stmt.setLong(index++, plantproductsettings.getDefaultStockroom().getID());
        }
        else
        {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, plantproductsettings.isFixedStockroom() ? "Y" : "N");
        stmt.setString(index++, plantproductsettings.isAllowRouteAssistantAdd() ? "Y" : "N");
        // MINAPPROVALQTY is written as given; copyPlantProductSettings and updatePlantProduct set
        // it to 0 beforehand for plants without the BKLINTERNET module.
        stmt.setInt(index++, plantproductsettings.getMinApprovalQty());
        if (plantproductsettings.getPackingGroup() == null)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, plantproductsettings.getPackingGroup());
        }
		// A packing product type below 1 is stored as NULL, so null, 0 and -2 all become NULL,
		// while 3 is written as 3. This pairs with the readers, which turn a NULL column into 0.
		if (plantproductsettings.getPackingProductType() == null
				|| (plantproductsettings.getPackingProductType() != null && plantproductsettings.getPackingProductType()
						.intValue() < 1))
		{
			stmt.setNull(index++, Types.INTEGER);
		}
		else
		{
			stmt.setInt(index++, plantproductsettings.getPackingProductType());
		}
        stmt.setString(index++, plantproductsettings.isCleanRoomBatchPairScan() ? "Y" : "N");
        // On update only, plant then product fill the two where placeholders, so both must be
        // non-null.
        if (!createOperation)
        {
            stmt.setLong(index++, plantproductsettings.getPlant().getID());
            stmt.setLong(index++, plantproductsettings.getProduct().getID());
        }
    	// On insert the row count is not checked; a duplicate key or any other failure surfaces as
    	// the SQLException thrown by executeUpdate.
    	int rows = stmt.executeUpdate();
    	if (!createOperation)
        {
            // An update that matches no row is turned into an SQLException with code
            // NO_DATA_FOUND. saveAllPlantProductSettings and copyPlantProductSettings catch
            // exactly that code and retry the line as an insert.
            if (rows == 0)
	        {
	            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	        }
        }
    	return id;
    }
    
    
    /**
     * Inserts persistent object data into database.
     * 
     * @param stmt insert statement.
     * @param parentID parent identifier.
     * @param po persistent object, whose state must be saved.
     * @param sysUserID system user identifier.
     * @return long id.
     * @exception SQLException if a data access exception occurs.
     */
    @Override
	public long create(final PreparedStatement stmt, 
						           final long 				  parentID, 
						           final PlantProductSettings po, 
						           final long 				  sysUserID) throws SQLException
    {
    	// The statement must be prepared from getSQLInsert, because on create createOrStore binds
    	// the key columns first.
    	return createOrStore(stmt, parentID, po, sysUserID, true);
    }
    
    /**
     * Updates persistent object data into database.
     * 
     * @param stmt update statement.
     * @param parentID parent identifier.
     * @param po persistent object, whose state must be saved.
     * @param sysUserID system user identifier.
     * @exception SQLException if a data access exception occurs.
     */
    @Override
	public void store(final PreparedStatement stmt, 
                                  final long  parentID, 
                                  final PlantProductSettings po, 
                                  final long  sysUserID) throws SQLException
    {
        // The statement must be prepared from getSQLUpdate; a missing row raises the NO_DATA_FOUND
        // SQLException from createOrStore.
        createOrStore(stmt, parentID, po, sysUserID, false);
    }
    
    /**
     * Returns parent identifier.
     * 
     * @param po persistent object for which the parent is requested.
     * @return long parent identifier.
     */
    @Override
	public long getParentID(final PersistentObject po)
    {
        // The parent of a settings row is its plant: the plant id is returned, or -1 when no plant
        // is set.
        final PlantProductSettings plantproductsettings = (PlantProductSettings) po;
        if (plantproductsettings.getPlant() == null)
        {
            return -1;
        }
        return plantproductsettings.getPlant().getID();
    }
    
    /**
     * Returns the error message text.
     * 
     * @param po persistent object
     * @return String the error message text.
     */
    @Override
	public String getErrorMessage(final PersistentObject po)
    {
    	final PlantProductSettings plantproductsettings = (PlantProductSettings) po;
        // The message relies on the settings object's string form to identify the row.
        return "PlantProductSettings: " + plantproductsettings;
    }

    /**
     * Returns SQL statement to select all data.
     * 
     * @return String SQL statement to select all data.
     */
	private static String getSQLSelectAll()
	{
		  // The column order here is the read order of loadAll: 19 columns, with plant and product
		  // first and the clean room pair scan flag last. The single placeholder takes the plant
		  // id.
		  return "select PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, "
		        + "FULFILLMENTGROUP, "
		        + "      FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID, ACTIVE,WASHINGPROCESS_ID, "
                + "DEFAULTSTOCKROOM_ID, "
                + "       FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN "
                + "from     PLANTPRODUCTSETTINGS where PLANT_ID = ? ";
	}

   /**
	   * Returns SQL statement to select one record.
	   * 
	   * @return String SQL statement to select one record.
	   */
		private static String getSQLSelectOneRecord()
		{
			  // Selects the same 19 columns as getSQLSelectAll, narrowed to one row by the plant
			  // and product key; load relies on the two lists staying identical.
			  return "select PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP, "
			        + "FULFILLMENTGROUP, "
			        + "      FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE,WASHINGPROCESS_ID, "
	                + "DEFAULTSTOCKROOM_ID, "
	                + "       FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN  "
	                + "from       PLANTPRODUCTSETTINGS "
	                + "where PLANT_ID = ? and PRODUCT_ID = ? ";
		}


    /**
     * Returns SQL statement to insert data.
     * 
     * @return String SQL statement to insert data.
     */
	private static String getSQLInsert()
	{
		// Nineteen columns, matched by the count passed to getParams and by the 19 values
		// createOrStore binds when createOperation is true.
		return "insert into PLANTPRODUCTSETTINGS "
					+ "(PLANT_ID, PRODUCT_ID, PACKINGSEQUENCE, MAXCARTQTY, "
                    + "SYSTEMUSER_ID, TIMESTAMP, "
                    + "            FULFILLMENTGROUP, FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE,WASHINGPROCESS_ID,"
                    + "            DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, ALLOWROUTEASSISTANTADD, MINAPPROVALQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, CLEANROOMBATCHPAIRSCAN ) "
					+ " values ( " + PDPlantProductSettings.getParams(19) + " )";
	}

	/**
	 * Returns SQL statement to update data.
	 * 
	 * @return String SQL statement to update data.
	 */
	private static String getSQLUpdatePPS()
	{
		// Prepared in updatePlantProduct and bound by updatePPS. Unlike getSQLUpdate it sets
		// neither FILLPERCENTAGE nor WASHINGPROCESS_ID, so bulk group updates leave those columns
		// as stored. It has 15 set placeholders plus two key placeholders, and updatePPS binds
		// them in exactly this order.
		return "update PLANTPRODUCTSETTINGS set "
					+ "PACKINGSEQUENCE = ?, MAXCARTQTY = ?, "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, FULFILLMENTGROUP = ?, "
                    + "       PUTUPTYPE = ?, TREATMENTCHECKSCHEME_ID = ?, ACTIVE = ?, DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?"
                    + ", ALLOWROUTEASSISTANTADD = ?, MINAPPROVALQTY = ?, "
                    + "       PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?, CLEANROOMBATCHPAIRSCAN = ? "
					+ " where PLANT_ID = ? and PRODUCT_ID = ? ";
	}

	
	/**
	 * Returns SQL statement to update data.
	 * 
	 * @return String SQL statement to update data.
	 */
	private static String getSQLUpdate()
    {
        // Has 17 set placeholders followed by the plant and product key; createOrStore binds this
        // order when createOperation is false.
        return "update PLANTPRODUCTSETTINGS set "
					+ "PACKINGSEQUENCE = ?, MAXCARTQTY = ?, "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, FULFILLMENTGROUP = ?, "
                    + "       FILLPERCENTAGE = ?, PUTUPTYPE = ?, TREATMENTCHECKSCHEME_ID = ?, ACTIVE = ?,"
                    + "WASHINGPROCESS_ID = ?, "
                    + "       DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, ALLOWROUTEASSISTANTADD = ?, MINAPPROVALQTY = ?, PACKINGGROUP = ?, PACKINGPRODUCTTYPE = ?, CLEANROOMBATCHPAIRSCAN = ? "
					+ " where PLANT_ID = ? and PRODUCT_ID = ? ";
	}

	/**
     * Returns SQL statement to delete data.
     * 
     * @return String SQL statement to delete data.
     */
    private static String getSQLDelete()
    {
    	// Rows are deleted by their plant and product key; PDPOChild receives this text through
    	// the constructor.
    	return "delete from PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ? ";
    }
    
    /**
     * Returns SQL statement to lock record.
     * 
     * @return String SQL statement to lock record.
     */
    private static String getLockAndGetUpdateInfo()
    {
        // The for update clause makes the database lock the selected row until the transaction
        // ends, while returning the last writer and the time of that write.
        return "select SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSETTINGS "
        			+ "where PLANT_ID = ? and PRODUCT_ID = ? for update ";
    }
         
    /**
     * Returns all active products with their settings for the plant.
     * 
     * @param plantID plant identifier
     * @param sc SelectionCriteria object.
     * @return ArrayList with data
     * @exception ServerArchipelException Failed to load the data
     */
    @Override
    public ArrayList getAllProductsForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException
    {
    	// Builds one entry per active product of an allowed merchandise type. The left outer join
    	// to plantproductsettings keeps products that have no settings row for plantID.
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = new ArrayList();
        SelectionCriteria.ConditionObject co = null;
        // includeGarments defaults to true and the other two flags default to false. Each loop
        // takes the value of the last matching condition and removes every condition for that
        // field from sc, so the caller's SelectionCriteria is changed and these flags do not reach
        // getSQLWhere.
        boolean includeGarments = true;
        co = sc.getConditionForField("includeGarments");
	    while (co != null)
	    {
	    	// co.value is cast to Boolean and unboxed, so the condition value must be a non-null
	    	// Boolean.
	    	includeGarments = (Boolean)co.value;
	        sc.removeCondition(co);
	        co = sc.getConditionForField("includeGarments");
	    }
	    boolean includeSales = false;
	    co = sc.getConditionForField("includeSales");
	    while (co != null)
	    {
	    	includeSales = (Boolean)co.value;
	        sc.removeCondition(co);
	        co = sc.getConditionForField("includeSales");
	    }
	    boolean includeEmblems = false;
        co = sc.getConditionForField("includeEmblems");
        while (co != null)
        {
            includeEmblems = (Boolean)co.value;
            sc.removeCondition(co);
            co = sc.getConditionForField("includeEmblems");
        }

        try
        {
	        // The select list has 43 columns, read back by position below. Columns 1 to 10 are
	        // product and product group data. Columns 11 to 23, 27, 28, 33 to 38, 40, 41 and 43
	        // come from the settings row or from subselects on it. The rest are product defaults.
	        sqlStatement = "select p.product_id, p.code, p.typeofmerchandise, "
	    		      + "       pd.description, "
	    		      + "       p.packingsequence, p.maxcartqty, "
	    		      + "       p.productgroup_id, pg.code, "
	    		      + "       (select pgd.description from productgroup_desc pgd "
	    		      + "             where pgd.productgroup_id = p.productgroup_id and pgd.language_id = ?), p.fulfillmentgroup, "
	    		      + "       pp.plant_id, pp.product_id, pp.packingsequence, pp.maxcartqty, "
	    		      + "       pp.systemuser_id, pp.timestamp, pp.fulfillmentgroup, "
	                  + "\t\t\t\tpp.fillpercentage,pp.putuptype,pp.treatmentcheckscheme_id,"
	                  + "\t\t\t\t(select tcs.description from treatmentcheckscheme tcs where tcs.treatmentcheckscheme_id = nvl(pp.treatmentcheckscheme_id, -1)),"
	                  + "\t\t\t\tpp.active,pp.washingprocess_id, p.washingprocess_id, "
	                  + "      (select code FROM WASHINGPROCESS "
	                  + " where WASHINGPROCESS.washingprocess_id = p.washingprocess_id),"
	                  + PDPlantProductSettings.getCFsDescriptionSubSelect("p.WASHINGPROCESS_ID", "WASHINGPROCESS") + ","
	                  + "       (select code FROM WASHINGPROCESS "
	                  + " where WASHINGPROCESS.washingprocess_id = nvl(pp.washingprocess_id,-1)),"
	                  + PDPlantProductSettings.getCFsDescriptionSubSelect("nvl(pp.washingprocess_id,-1)", "WASHINGPROCESS")+ ","
	                  + "       (select sr.stockroom_id from stockroom sr where p.defaultstockroom_id = sr.stockroom_id),"
	                  + "\t\t\t\t(select sr.code from stockroom sr where p.defaultstockroom_id = sr.stockroom_id),"
	                  + "\t\t\t\t(select sr.name from stockroom sr where p.defaultstockroom_id = sr.stockroom_id),"
	                  + "\t\t\t\tp.fixedstockroom, "
	                  + "       (select ssr.stockroom_id from stockroom ssr where pp.defaultstockroom_id = ssr.stockroom_id),"
	                  + "\t\t\t\t(select ssr.code from stockroom ssr where pp.defaultstockroom_id = ssr.stockroom_id),"
	                  + "\t\t\t\t(select ssr.name from stockroom ssr where pp.defaultstockroom_id = ssr.stockroom_id), "
	                  + "\t\t\t\tpp.fixedstockroom, pp.allowrouteassistantadd, pp.minapprovalqty, p.minapprovalqty, "
	                  + "       pp.packinggroup, pp.packingproducttype, "
	                  + "       p.cleanroombatchpairscan, pp.cleanroombatchpairscan "
	                  + " from product p left outer join plantproductsettings pp on p.product_id = pp.product_id and pp.plant_id = ? "
	                  + " left outer join product_desc pd on pd.product_id = p.product_id and pd.language_id = ? "
	                  + " left outer join systemuser su on su.systemuser_id = pp.systemuser_id, "
	                  + "     productgroup pg "
	                  + "where p.active = 'Y' "
	                  + "      and p.productgroup_id = pg.productgroup_id "
	                  + "      and p.typeofmerchandise in ( 1";
	        // Merchandise type 1 is always included and each flag appends to the in list. The
	        // defaults give "in ( 1 , 2 )", and all three flags set to true give "in ( 1 , 2 , 3 ,
	        // 4 )".
	        if (includeGarments)
	        {
	        	sqlStatement += " , 2";
	        }
	        if (includeSales)
	        {
	            sqlStatement += " , 3";
	        }
            if (includeEmblems)
            {
                sqlStatement += " ,  4";
            }
	        sqlStatement += " ) ";
	        // Any remaining conditions become an extra AND clause; getDBColumnByProperty names its
	        // columns with the aliases p, pd, pp and su that this query uses.
	        String sqlWhere = getSQLWhere(sc);
	        if (sqlWhere != null)
	        {
	            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	        }
	        // Rows come back sorted by product code.
	        sqlStatement += " ORDER BY p.code ";
	        
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The five fixed binds follow the placeholder order. First comes the product group
            // description language, then two more language binds that line up with the two
            // getCFsDescriptionSubSelect subselects. After them come the plant of the settings
            // join and then the product description language.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());

            if (sqlWhere != null)
            {
            	// Criteria values are bound from index 6 onward, after the five fixed parameters.
            	this.doBindVariables (index, stmt, sc);
            }

            PlantProductSettings pps = null;
            long id = -1;
            int amt = 0;
            rs = stmt.executeQuery();
            while (rs.next())
            {
            	// Every entry gets a product built from columns 1 to 10 and the plant passed in,
            	// whether or not a settings row exists.
            	pps = new PlantProductSettings();
            	index = 1;
            	pps.setProduct(new Product(rs.getLong(index++)));
            	pps.getProduct().setCode(rs.getString(index++));
                pps.getProduct().setTypeOfMerchandise(rs.getInt(index++));
            	// Descriptions are attached under the session's current language, the same
            	// language bound into the query.
            	pps.getProduct().addDescription(new DescriptionObject('X',
                                                                    getSession().getCurrentLanguage(), 
                                                                    rs.getString(index++)));
            	pps.getProduct().setPackingSequence(rs.getInt(index++));
                pps.getProduct().setMaxCartQty(rs.getInt(index++));
                pps.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
                pps.getProduct().getProductGroup().setCode(rs.getString(index++));
                pps.getProduct().getProductGroup().addDescription(new DescriptionObject('X',
                                                                                        getSession().getCurrentLanguage(), 
                                                                                        rs.getString(index++)));
                pps.getProduct().setFulFillmentGroup(rs.getInt(index++));
            	pps.setPlant(new Plant(plantID));
            	pps.setDbFlag('X');
            	// Column 11 is pp.plant_id. NULL there means the outer join found no settings row
            	// for this product at plantID, which selects the branch below.
            	id = rs.getLong(index++);
            	if (rs.wasNull())
            	{
            		// With no settings row, columns 12 to 23 are skipped by advancing index, and
            		// the nullable settings fields are set to null so that only product values are
            		// filled.
            		index++; //pp.product_id
            	    index++; //pp.packingsequence
                    pps.setPackingSequence(null);
                    // pp.maxcartqty
                    index++;
                    pps.setMaxCartQty(null);
                    // pp.systemuser_id
                    index++;
                    // pp.timestamp
                    index++;
                    // pp.fulfillmentgroup
                    index++;
                    pps.setFulfillmentGroup(null);
                    // pp.fillpercentage
                    index++;
                    pps.setFillPercentage(null);
                    // pp.putuptype
                    index++;
                    // pp.treatmentcheckscheme_id
                    index++;
                    // treatmentcheckscheme description
                    index++;
                    // pp.active
                    index++;
                    // pp.WASHINGPROCESS_ID
                    index++;
                    pps.setWashProcess(null);
                    // WASHINGPROCESS_ID
                    WashingProcess wp = new WashingProcess(rs.getLong(index++));
                    wp.setCode(rs.getString(index++));
                    wp.addDescription(new DescriptionObject('X',
                                                            getSession().getCurrentLanguage(), 
                                                            rs.getString(index++)));
                    pps.getProduct().setWashingProcess(wp);
                    // pp WASHINGPROCESS CODE
                    index++;
                    // pp WASHINGPROCESS description
                    index++;
                    // Columns 29 to 32 are the product's default stockroom and its fixed flag; as
                    // with the washing process, a product without a stockroom still gets a
                    // StockRoom with id 0.
                    StockRoom stockRoom = new StockRoom(rs.getLong(index++));
                    stockRoom.setCode(rs.getString(index++));
                    stockRoom.setName(rs.getString(index++));
                    pps.getProduct().setDefaultStockroom(stockRoom);
                    String fixedStockroom = rs.getString(index++);
                    if (fixedStockroom.equals("Y"))
                    {
                    	pps.getProduct().setFixedStockRoom(true);
                    }
                    else
                    {
                    	pps.getProduct().setFixedStockRoom(false);
                    }
                    // pp.defaultstockroom_id
                    index++;
                    // pp stockroom code
                    index++;
                    // pp stockroom name
                    index++;
                    // pp.FIXEDSTOCKROOM,
                    index++;
                    // pp.ALLOWROUTEASSISTANTADD
                    index++;
                    // minapprovalqty
                    index++;
                    // p.minapprovalqty
                    index++;
                    // pp.packinggroup,
                    index++;
                    // pp.packingproducttype,
                    index++;
                    // Column 42 is the product's clean room pair scan flag; column 43, the
                    // settings flag, is skipped because no settings row exists.
                    pps.getProduct().setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
                    // pp.cleanroombatchpairscan
                    index++;
            	}
            	else
            	{
            		// pp.product_id
            		index++;
            		// Only products that have a stored settings row get ID 1; the branch above
            		// leaves the ID as the new object has it.
            		pps.setID(1);
            		// Columns 13 to 20 and column 22 map as in loadAll, starting after the skipped
            		// pp.product_id.
            		amt = rs.getInt(index++);
            		if (rs.wasNull())
                    {
            			pps.setPackingSequence(null);
                    }
                    else
                    {
                    	pps.setPackingSequence(amt);
                    }
                    amt = rs.getInt(index++);
                    if (rs.wasNull())
                    {
                        pps.setMaxCartQty(null);
                    }
                    else
                    {
                    	pps.setMaxCartQty(amt);
                    }
                    pps.setSystemUserID(rs.getLong(index++));
                    pps.setTimestamp(rs.getTimestamp(index++));
                    amt = rs.getInt(index++);
                    if (!rs.wasNull())
                    {
                    	pps.setFulfillmentGroup(amt);
                    }
                    else
                    {
                    	pps.setFulfillmentGroup(null);
                    }
                    //FILLPERCENTAGE,PUTUPTYPE, TREATMENTCHECKSCHEME_ID,ACTIVE
                    amt = rs.getInt(index++);
                    if (!rs.wasNull())
                    {
                    	pps.setFillPercentage(amt);
                    }
                    else
                    {
                    	pps.setFillPercentage(null);
                    }
                    pps.setPutUpType(rs.getInt(index++));
                    long tcsID = rs.getLong(index++);
                    if (rs.wasNull())
                    {
                        pps.setTreatmentCheckScheme(null);
                    }
                    else
                    {
                        pps.setTreatmentCheckScheme(new TreatmentCheckScheme(tcsID));
                    }
                    // Column 21 is the scheme description from the subselect. It is read even when
                    // there is no scheme, so that later columns keep their positions, and it is
                    // kept only when a scheme id was found.
                    String desc = rs.getString(index++);
                    if (pps.getTreatmentCheckScheme() != null)
                    {
                    	pps.getTreatmentCheckScheme().setDescription(desc);
                    }
                    pps.setActive("Y".equals(rs.getString(index++)));
                    //WASHINGPROCESS_ID
                    long washId = rs.getLong(index++);
                    if (rs.wasNull())
                    {
                    	pps.setWashProcess(null);
                    }
                    else
                    {
                    	pps.setWashProcess(new WashingProcess(washId));
                    }
                    // WASHINGPROCESS_ID
                    WashingProcess wp = new WashingProcess(rs.getLong(index++));
                    wp.setCode(rs.getString(index++));
                    wp.addDescription(new DescriptionObject('X',
                                                            getSession().getCurrentLanguage(), 
                                                            rs.getString(index++)));
                    pps.getProduct().setWashingProcess(wp);
                    
                    // Columns 27 and 28 hold the code and description of the settings' own washing
                    // process; when there is none they are skipped so the later columns stay
                    // aligned.
                    if (pps.getWashProcess() != null)
                    {
	                    pps.getWashProcess().setCode(rs.getString(index++));
	                    pps.getWashProcess().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), 
	                                                        rs.getString(index++)));
                    }
                    else
                    {
                    	index++;
                    	index++;
                    }
                    // Columns 29 to 32 give the product's default stockroom and its fixed flag.
                    StockRoom stockRoom = new StockRoom(rs.getLong(index++));
                    stockRoom.setCode(rs.getString(index++));
                    stockRoom.setName(rs.getString(index++));
                    pps.getProduct().setDefaultStockroom(stockRoom);
                    String fixedStockroom = rs.getString(index++);
                    if (fixedStockroom.equals("Y"))
                    {
                    	pps.getProduct().setFixedStockRoom(true);
                    }
                    else
                    {
                    	pps.getProduct().setFixedStockRoom(false);
                    }
                    // Column 33 is the settings stockroom. If it is NULL, its code and name
                    // columns are skipped and the settings get no stockroom, unlike the product
                    // stockroom, which is always built.
                    long stockRoomID = rs.getLong(index++);
                    stockRoom = null;
                    if (rs.wasNull())
                    {
                    	index++;
                    	index++;
                    }
                    else
                    {
                    	stockRoom = new StockRoom(stockRoomID);
                        stockRoom.setCode(rs.getString(index++));
                        stockRoom.setName(rs.getString(index++));
                    }
                    pps.setDefaultStockroom(stockRoom);
                    pps.setFixedStockroom("Y".equals(rs.getString(index++)));
                    pps.setAllowRouteAssistantAdd("Y".equals(rs.getString(index++)));
                    // Columns 38 and 39 give the settings and the product minimum approval
                    // quantities; both are plain ints, so NULL reads as 0.
                    pps.setMinApprovalQty(rs.getInt(index++));
                    pps.getProduct().setMinApprovalQty(rs.getInt(index++));
                    amt = rs.getInt(index++);
                    if (rs.wasNull())
                    {
                        pps.setPackingGroup(null);
                    }
                    else
                    {
                        pps.setPackingGroup(amt);
                    }
                    pps.setPackingProductType(rs.getInt(index++));
                    // Column 42 belongs to the product and column 43 to the settings row.
                    pps.getProduct().setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
                    pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
            	}
            	al.add(pps);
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
    
    /**
     * Returns DB column by property.
     * 
     * @param property property name.
     * @return String DB column.
     */
    @Override
    public String getDBColumnByProperty(String property)
    {
        // Maps criteria property names to columns of the getAllProductsForPlant query. Matching is
        // exact and case-sensitive, so "Product" does not match "product".
        if (property.equals("product"))
        {
            return "p.product_id";
        }
        if (property.equals("product.productGroup"))
        {
            return "p.productgroup_id";
        }
        if (property.equals("productcode"))
        {
            return "p.code";
        }
        if (property.equals("productdesc"))
        {
            return "pd.description";
        }
        if (property.equals("FILLPERCENTAGE"))
        {
            return "pp.fillpercentage";
        }
        // su is not in the select list of that query; the join there lets a SYSTEMUSER condition
        // filter on the username of the row's last writer.
        if (property.equals("SYSTEMUSER"))
        {
            return "su.username";
        }
        if (property.equals("TIMESTAMP"))
        {
            return "pp.timestamp";
        }
        if (property.equals("typeofmerchandise"))
        {
            return "p.typeofmerchandise";
        }
        if (property.equals("productsettings_active"))
		{
			return "pp.active";
		}
		if (property.equals("product_active"))
		{
			return "p.active";
		}
		if (property.equals("productFixedStockroom"))
		{
			return "p.fixedstockroom";
		}
        // Any other name throws IllegalArgumentException, and the message names it.
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    /**
     * Saves all given PlantProductSettings, updating existing records and inserting missing ones.
     * 
     * @param lines ArrayList with data.
     * @exception ServerArchipelException Failed to save the data.
     */
    @Override
    public void saveAllPlantProductSettings(ArrayList lines) throws ServerArchipelException
    {
        // Both statements are prepared once and reused for every line. Each item is updated first
        // and is inserted only when the update matched no row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
        try
        {
            // Every line is written under the current session's system user id.
            long sysUserID = this.getSysUserID();
            stmtStore = con.prepareStatement(PDPlantProductSettings.getSQLUpdate());
            stmtCreate = con.prepareStatement(PDPlantProductSettings.getSQLInsert());
            // Each element must be a PlantProductSettings with a plant and a product set, because
            // the cast and the getPlant().getID() calls depend on it.
            Iterator it = lines.iterator();
            PlantProductSettings pps = null;
            while (it.hasNext())
            {
                pps = (PlantProductSettings) it.next();
                try
                {
                    createOrStore(stmtStore,pps.getPlant().getID(), pps, sysUserID, false);
                }
                catch (SQLException sqle)
                {
    				// Only NO_DATA_FOUND leads to an insert; any other SQLException is rethrown
    				// and stops the loop at that line.
    				if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
                    {
                        throw sqle; 
                    }
                    // Example: plant 5 has a row for product 10 but not for product 11. Line
                    // (5,10) is updated. Line (5,11) updates nothing, raises NO_DATA_FOUND and is
                    // then inserted through stmtCreate.
                    this.createOrStore(stmtCreate, pps.getPlant().getID(), pps, sysUserID, true);
                }
            }
            // After all writes, rows whose settings are all empty are deleted, so a line saved
            // with every setting cleared ends up removed rather than stored.
            deleteObsoleteData();
        }
       catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
       finally
       {
           // Only the two statements are closed here; the connection is left open.
           try
           {
               if (stmtStore != null)
               {
                   stmtStore.close();
               }
               if (stmtCreate != null)
               {
                   stmtCreate.close();
               }
           }
           catch (Exception e) 
           {
               ExceptionHandlerServer.handle(e);
           }
       }
    }
    
    /**
     * Delete all empty records.
     * @exception ServerArchipelException Failed to delete the data
     */
    public void deleteObsoleteData() throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try
        {
            // A row counts as empty only when every numeric setting is NULL or 0, the active, clean
            // room pair scan and route-assistant flags are NULL or 'N', and putuptype is exactly
            // 0. A NULL putuptype does not match, so such a row is kept. The statement has no
            // plant filter and applies to all plants.
            sqlStatement = "delete plantproductsettings where nvl(packingsequence, 0) = 0 and nvl(maxcartqty, 0) = 0 and "
                        + "nvl(fulfillmentgroup, 0) = 0 "
                        + " and nvl(fillpercentage, 0) = 0 and nvl(defaultstockroom_id, 0) = 0 and "
                        + "nvl(washingprocess_id, 0) = 0 and nvl(minapprovalqty, 0) = 0 "
                        + " and nvl(treatmentcheckscheme_id, 0) = 0 and (nvl(active, 'N') = 'N' OR active = 'N') "
                        + " and putuptype = 0 "
                        + " and nvl(packinggroup, 0) = 0 and nvl(packingproducttype, 0) = 0 "
                        + " and nvl(cleanroombatchpairscan, 'N') = 'N' and nvl(allowrouteassistantadd, 'N') = 'N' ";
            stmt = con.prepareStatement(sqlStatement);
            // The number of deleted rows is not used, and deleting none is an ordinary result.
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

    /**
     * Copy all plant products settings from one plant to another.
     * 
     * @param fromPlantID source plant identifier.
     * @param toPlantID target plant identifier.
     * @param copyType 1 - copy only new settings, otherwise override existing settings, too.
     * @exception ServerArchipelException Failed to copy.
     */
    @Override
    public void copyPlantProductSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // The module check is made for the target plant before the query, and it decides whether
        // copied minimum approval quantities are kept or set to 0.
        boolean hasBKLINTERNET = hasModuleBKLINTERNET(toPlantID);
        try
        {
        	// Selects sixteen columns, which are read by position below; the source plant is the
        	// first bind.
        	sqlStatement = "select PPS.PRODUCT_ID, " //1
               	        		 + "       PPS.PACKINGSEQUENCE, "
                  		         + "       PPS.MAXCARTQTY, "
                  		         + "       PPS.FULFILLMENTGROUP, "
                  		         + "       PPS.DEFAULTSTOCKROOM_ID, "
                  		         + "       PPS.FIXEDSTOCKROOM, " //6
                  		         + "       PPS.ALLOWROUTEASSISTANTADD, " 
                  		         + "       PPS.FILLPERCENTAGE, "
                  		         + "       PPS.ACTIVE, " 
                  		         + "       PPS.PUTUPTYPE, " 
                  		         + "       PPS.TREATMENTCHECKSCHEME_ID, " //11
                  		         + "       PPS.MINAPPROVALQTY, "
                                 + "       PPS.PACKINGGROUP, "
                                 + "       PPS.PACKINGPRODUCTTYPE, "
                                 + "       PPS.CLEANROOMBATCHPAIRSCAN, "
                                 + "       PPS.WASHINGPROCESS_ID "
                  		         + "  from PLANTPRODUCTSETTINGS PPS "
                  		         + " where PPS.PLANT_ID = ? ";
            // copyType 1 limits the copy to products the target plant does not have yet, and the
            // extra placeholder takes the target plant id.
            if (copyType == 1)
            {
            	sqlStatement += "and not exists (select * "
                    		    + "          from PLANTPRODUCTSETTINGS PPS1 "
                    		    + "         where PPS1.PLANT_ID = ? "
                    		    + "           and PPS1.PRODUCT_ID = PPS.PRODUCT_ID)";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, fromPlantID);
            if (copyType == 1)
            {
            	stmt.setLong(index++, toPlantID);
            }
            PlantProductSettings pps = null;
            long id = -1;
            int amt = 0;
            int fillPercentage = 0;
            long tcsID = -1;
            // All source rows are read into memory first, and the select is closed before any
            // write, so its cursor is not open while rows of the same table are inserted or
            // updated.
            ArrayList lines = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next())
            {
                pps = new PlantProductSettings();
                index = 1;
                // Each copy keeps the source product but is keyed to the target plant.
                pps.setPlant(new Plant(toPlantID));
                pps.setProduct(new Product(rs.getLong(index++)));
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    pps.setPackingSequence(null);
                }
                else
                {
                    pps.setPackingSequence(amt);
                }
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    pps.setMaxCartQty(null);
                }
                else
                {
                    pps.setMaxCartQty(amt);
                }
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    pps.setFulfillmentGroup(null);
                }
                else
                {
                    pps.setFulfillmentGroup(amt);
                }
                // DEFAULTSTOCKROOM_ID is tested by value rather than with wasNull: NULL reads as
                // 0, and any id of 0 or less gives no stockroom.
                id = rs.getLong(index++);
                if (id > 0)
                {
                    pps.setDefaultStockroom(new StockRoom(id));
                }
                else
                {
                    pps.setDefaultStockroom(null);
                }
                pps.setFixedStockroom(rs.getString(index++).equals("Y"));
                pps.setAllowRouteAssistantAdd(rs.getString(index++).equals("Y"));
                fillPercentage = rs.getInt(index++);
                if (rs.wasNull())
                {
                    pps.setFillPercentage(null);
                }
                else
                {
                    pps.setFillPercentage(fillPercentage);
                }
                pps.setActive(rs.getString(index++).equals("Y"));
                // PUTUPTYPE is copied as a plain int, so a NULL source value becomes 0 at the
                // target.
                pps.setPutUpType(rs.getInt(index++));
                tcsID = rs.getLong(index++);
                if (!rs.wasNull())
                {
                    pps.setTreatmentCheckScheme(new TreatmentCheckScheme(tcsID));
                }
                else
                {
                    pps.setTreatmentCheckScheme(null);
                }
                // the column is always read so that the following columns stay aligned
                int minApprovalQty = rs.getInt(index++);
                // Example: a source value of 12 is copied as 12 when the target plant has
                // BKLINTERNET, and as 0 otherwise.
                pps.setMinApprovalQty(hasBKLINTERNET ? minApprovalQty : 0);
                amt = rs.getInt(index++);
                if (rs.wasNull())
                {
                    pps.setPackingGroup(null);
                }
                else
                {
                    pps.setPackingGroup(amt);
                }
                // A NULL packing product type reads as 0 here, and createOrStore writes a value
                // below 1 back as NULL, so NULL is preserved.
                pps.setPackingProductType(rs.getInt(index++));
                pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(index++)));
                long washId = rs.getLong(index++);
                if (rs.wasNull())
                {
                    pps.setWashProcess(null);
                }
                else
                {
                    pps.setWashProcess(new WashingProcess(washId));
                }
                lines.add(pps);
            }
            // Nothing is prepared or written when the source plant has no qualifying rows.
            if (lines != null
                && lines.size() > 0)
            {
            	DbUtils.close(stmt);
            	DbUtils.close(rs);
            	long sysUserID = this.getSysUserID();
            	stmtStore = con.prepareStatement(PDPlantProductSettings.getSQLUpdate());
                stmtCreate = con.prepareStatement(PDPlantProductSettings.getSQLInsert());
                Iterator it = lines.iterator();
                while (it.hasNext())
                {
                    pps = (PlantProductSettings) it.next();
                    // copyType 1 inserts directly, because the query already excluded products
                    // present at the target. Other types update first and insert on NO_DATA_FOUND,
                    // which overwrites existing target settings with the source values.
                    if (copyType == 1)
                    {
                    	createOrStore(stmtCreate,pps.getPlant().getID(), pps, sysUserID, true);
                    }
                    else
                    {
		                try
		                {
		                    createOrStore(stmtStore,pps.getPlant().getID(), pps, sysUserID, false);
		                }
		                catch (SQLException sqle)
		                {
		    				if (sqle.getErrorCode() != ExceptionHandlerServer.NO_DATA_FOUND)
		                    {
		                        throw sqle; 
		                    }
		                    // Example with copyType 2: the source has products A and B and the
		                    // target has B. B's row is overwritten by the update, while A's update
		                    // matches nothing and A is inserted.
		                    this.createOrStore(stmtCreate, pps.getPlant().getID(), pps, sysUserID, true);
		                }
                    }
                }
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
        	   DbUtils.close(rs, stmt);
              if (stmtStore != null)
              {
                  stmtStore.close();
              }
              if (stmtCreate != null)
              {
                  stmtCreate.close();
              }
           }
           catch (Exception e) 
           {
               ExceptionHandlerServer.handle(e);
           }
       }
    }
    
    /**
     * Retrieves unique PlantProductSettings by plant and product
     * @param plantID plant identifier
     * @param productID product identifier
     * @return PlantProductSettings object.
     * @exception ServerArchipelException Failed to load.
     */
    @Override
    public PlantProductSettings getUnique(long plantID, long productID) throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	PlantProductSettings ps = null;
    	
    	try
    	{
    		// Reads only the numeric settings, the put-up type and the scheme id. The active flag,
    		// stockroom, washing process and the boolean flags are left as a new object has them.
    		String sqlStatement = "SELECT PS.PACKINGSEQUENCE, PS.MAXCARTQTY, PS.FULFILLMENTGROUP, "
    		        + "       PS.FILLPERCENTAGE, PS.PUTUPTYPE, PS.TREATMENTCHECKSCHEME_ID, PS.PACKINGGROUP, PS.PACKINGPRODUCTTYPE, PS.CLEANROOMBATCHPAIRSCAN "
    		        + "FROM PLANTPRODUCTSETTINGS PS "
                    + "WHERE PS.PLANT_ID = ? AND PS.PRODUCT_ID = ? ";
    		stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
    		stmt.setLong(idx++, plantID);
    		stmt.setLong(idx++, productID);
    		rs = stmt.executeQuery();
    		int nr = 0;
    		// When there is no row, ps stays null, so callers get null rather than an empty
    		// object.
    		if (rs.next())
    		{
    		    ps = new PlantProductSettings();
    		    ps.setPlant(new Plant(plantID));
    		    ps.setProduct(new Product(productID));
    		    ps.setDbFlag('X');
    		    idx = 1;
    		    nr = rs.getInt(idx++);
    		    if (!rs.wasNull())
    		    {
    		    	ps.setPackingSequence(nr);
    		    }
    		    else
    		    {
    		    	ps.setPackingSequence(null);
    		    }
                nr = rs.getInt(idx++);
                if (!rs.wasNull())
                {
                    ps.setMaxCartQty(nr);
                }
                else
                {
                    ps.setMaxCartQty(null);
                }
                nr = rs.getInt(idx++);
                if (!rs.wasNull())
                {
                    ps.setFulfillmentGroup(nr);
                }
                else
                {
                	ps.setFulfillmentGroup(null);
                }
                nr = rs.getInt(idx++);
                if (!rs.wasNull())
                {
                    ps.setFillPercentage(nr);
                }
                else
                {
                    ps.setFillPercentage(null);
                }
                ps.setPutUpType(rs.getInt(idx++));
                long tcsID = rs.getLong(idx++);
                if (!rs.wasNull())
                {
                	ps.setTreatmentCheckScheme(new TreatmentCheckScheme(tcsID));
                }
                else
                {
                    ps.setTreatmentCheckScheme(null);
                }
                nr = rs.getInt(idx++);
                if (!rs.wasNull())
                {
                    ps.setPackingGroup(nr);
                }
                else
                {
                    ps.setPackingGroup(null);
                }
                // PACKINGPRODUCTTYPE is read without a NULL check, so NULL gives 0.
                ps.setPackingProductType(rs.getInt(idx++));
    		}
    		
    	}
    	catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    	finally
        {
            DbUtils.close(rs, stmt);
        }
    	return ps;
    }
    
    /**
     * Returns all products from product group, allowed for update from PlantProductSettings.
     * 
     * @param productGroupID product group identifier
     * @return ArrayList with all required data objects.
     * @throws ServerArchipelException
     */
    public ArrayList getAllProductsToUpdatePPS(long productGroupID) throws ServerArchipelException
    {
    	// Returns Product objects, not settings. They carry the product table's own defaults for
    	// every product of the group, active or not, and updatePlantProduct uses them for products
    	// without a settings row.
    	ArrayList prods = new ArrayList();
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	PlantProductSettings ps = null;
    	
    	try
    	{
    		//select the data
    		String sqlStatement = "select p.product_id, p.packingsequence, p.maxcartqty, p.fulfillmentgroup, p.putuptype, p.treatmentcheckscheme_id, "
    			+ "     p.defaultstockroom_id, p.fixedstockroom, p.typeofmerchandise, p.active, p.cleanroombatchpairscan \n"
    			+ "  from product p\n"
    			+ "  where p.productgroup_id = ? ";
                		  
    		stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The single placeholder is bound at index 1 without advancing idx.
            stmt.setLong(idx, productGroupID);
    		rs = stmt.executeQuery();
    		Product prod = null;
    		while (rs.next())
    		{
    		    idx = 1;
    		    prod = new Product(rs.getLong(idx++));
    		    // These integers are read without NULL checks, so a NULL product default becomes
    		    // 0. For example, a NULL packingsequence arrives as 0, and updatePlantProduct
    		    // would insert 0 for it.
    		    prod.setPackingSequence(rs.getInt(idx++));
    		    prod.setMaxCartQty(rs.getInt(idx++));
    		    prod.setFulFillmentGroup(rs.getInt(idx++));
                prod.setPutUpType(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                // Reference ids are tested by value: NULL reads as 0, and only ids above 0 create
                // objects.
                if (id > 0)
                {
                    prod.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
                }
                else
                {
                	prod.setTreatmentCheckScheme(null);
                }
                id = rs.getLong(idx++);
                if (id > 0)
                {
                	prod.setDefaultStockroom(new StockRoom(id));
                }
                else
                {
                	prod.setDefaultStockroom(null);
                }
                prod.setFixedStockRoom("Y".equals(rs.getString(idx++)));
                prod.setTypeOfMerchandise(rs.getInt(idx++));
                prod.setActive("Y".equals(rs.getString(idx++)));
                prod.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
                prods.add(prod);
    		}
    	}
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    	return prods;
    }
    
    /**
     * Retrieves unique PlantProductSettings by plant and product
     * @param productID product identifier
     * @param plantID plant identifier
     * @return PlantProductSettings object.
     * @exception ServerArchipelException Failed to load.
     */
    @Override
    public PlantProductSettings findPlantProductSettingsForProduct(long productID, long plantID) 
                                                                				throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns this new object filled from the row, or null when the plant has no settings for
        // the product; the result carries no plant or product reference.
        PlantProductSettings pps = new PlantProductSettings();
        
        try
        {
            String sqlStatement = "select pps.packingsequence, pps.maxcartqty, pps.fulfillmentgroup, " +
                                  "pps.putuptype, pps.treatmentcheckscheme_id, pps.active, " +
                                  "       pps.defaultstockroom_id, pps.fixedstockroom, pps.allowrouteassistantadd, pps.washingprocess_id, pps.cleanroombatchpairscan "+
                                  "  from plantproductsettings pps\n" +
    		                      "  where pps.product_id = ?    and pps.plant_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Product is bound before plant, matching this query's where clause and the method's
            // parameter order, which is the reverse of getUnique.
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, plantID);
            rs = stmt.executeQuery();
            idx = 1;
            if (rs.next())
            {
                int rez = rs.getInt(idx++);
                if (rs.wasNull())
                {
                    pps.setPackingSequence(null);
                }
                else
                {
                    pps.setPackingSequence(rez);
                }
                rez = rs.getInt(idx++);
                if (rs.wasNull())
                {
                    pps.setMaxCartQty(null);
                }
                else
                {
                    pps.setMaxCartQty(rez);
                }
                // FULFILLMENTGROUP has no NULL check here, so NULL becomes 0 instead of null. When
                // the new settings leave the fulfillment group unset, updatePPS then writes 0
                // rather than NULL.
                pps.setFulfillmentGroup(rs.getInt(idx++));
                pps.setPutUpType(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (id > 0)
                {
                    pps.setTreatmentCheckScheme(new TreatmentCheckScheme(id));
                }
                else
                {
                    pps.setTreatmentCheckScheme(null);
                }
                pps.setActive(rs.getString(idx++).equals("Y"));
                id = rs.getLong(idx++);
                if (id > 0)
                {
                    pps.setDefaultStockroom(new StockRoom(id));
                }
                else
                {
                    pps.setDefaultStockroom(null);
                }
                pps.setFixedStockroom(rs.getString(idx++).equals("Y"));
                pps.setAllowRouteAssistantAdd(rs.getString(idx++).equals("Y"));
                // The washing process id is tested by value, like the stockroom, so 0 or NULL
                // gives no washing process.
                id = rs.getLong(idx++);
                if (id > 0)
                {
                	pps.setWashProcess(new WashingProcess(id));
                }
                else
                {
                	pps.setWashProcess(null);
                }
                pps.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
            }
            else
            {
            	pps = null;
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return pps;
    }
    
    /**
     * Updates all product settings from given product group.
     * 
     * @param pps new settings.
     * @param productGroupID productGroupID.
     * @param plantID plant identifier
     * @param status true to apply the active flag of the new settings.
     * @param crbPairScan true to apply the clean room batch pair scan flag of the new settings.
     * @throws ServerArchipelException
     */
    @Override
    public void updatePlantProduct(PlantProductSettings pps, 
    		long productGroupID, 
    		long plantID,
    		boolean status,
            boolean crbPairScan)
    		throws ServerArchipelException
    {
    	// Applies one settings object to every product of a group at one plant. Products that have
    	// a settings row are updated through updatePPS, and the others get a new row whose unset
    	// fields take the product's defaults.
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmtStore = null;
        PreparedStatement stmtCreate = null;
    	ArrayList products = getAllProductsToUpdatePPS(productGroupID);
    	Iterator it = products.iterator();
    	PlantProductSettings oldpps = null;
    	long sysUserID = this.getSysUserID();
    	try
    	{
            // The update uses getSQLUpdatePPS, which leaves FILLPERCENTAGE and WASHINGPROCESS_ID
            // of existing rows unchanged; the insert uses the full column list.
            stmtStore = con.prepareStatement(PDPlantProductSettings.getSQLUpdatePPS());
            stmtCreate = con.prepareStatement(PDPlantProductSettings.getSQLInsert());
            Product prod = null;
            long productID = 0;
            int typeOfMerchandise = 0;
            boolean hasBKLINTERNET = hasModuleBKLINTERNET(plantID);
            // The caller's values are saved here so that they can be put back after each insert.
            Integer givenPackingSequence = pps.getPackingSequence();
            Integer givenMaxCartQty = pps.getMaxCartQty();
            Integer givenFulfillmentGroup = pps.getFulfillmentGroup();
            int givenPutUpType = pps.getPutUpType();
            TreatmentCheckScheme givenTreatmentCheckScheme = pps.getTreatmentCheckScheme();
            boolean givenActive = pps.isActive();
            boolean givenAllowRouteAssistantAdd = pps.isAllowRouteAssistantAdd();
            boolean givenCleanRoomBatchPairScan = pps.isCleanRoomBatchPairScan();
    		while (it.hasNext())
    		{
    			prod = (Product) it.next();
			    productID = prod.getID();
			    typeOfMerchandise = prod.getTypeOfMerchandise(); 
			    // One lookup query per product decides between an update and an insert.
			    oldpps = this.findPlantProductSettingsForProduct(productID, plantID);
			    if (oldpps != null)
			    {
			        updatePPS(stmtStore, (PersistentObject)oldpps, (PersistentObject)pps, sysUserID, productID, plantID, status, typeOfMerchandise, 
                            hasBKLINTERNET, crbPairScan);
			    }
			    else
			    {
			        // The same pps object is changed for each product without settings. Its given
			        // values are restored after the insert, so defaults do not carry over.
			        pps.setPlant(new Plant(plantID));
                    pps.setProduct(new Product(productID));
                    if (pps.getPackingSequence() == null)
                    {
                        pps.setPackingSequence(prod.getPackingSequence());
                    }
                    if (pps.getMaxCartQty() == null)
                    {
                    	pps.setMaxCartQty(prod.getMaxCartQty());
                    }
                    if (pps.getFulfillmentGroup() == null)
                    {
                        pps.setFulfillmentGroup(prod.getFulFillmentGroup());
                    }
                    // -1 marks an unset put-up type. updatePPS follows the same convention by
                    // keeping the stored value for any negative number.
                    if (pps.getPutUpType() == -1)
                    {
                        pps.setPutUpType(prod.getPutUpType());
                    }
                    if (pps.getTreatmentCheckScheme() == null)
                    {
                        pps.setTreatmentCheckScheme(prod.getTreatmentCheckScheme());
                    }
                    // When status is false the active flag is not applied, so a new row copies the
                    // product's active flag instead.
                    if (!status)
                    {
                        pps.setActive(prod.isActive());
                    }
                    // Only merchandise types 1 and 3 may keep the route assistant flag; other
                    // types always get false, as in updatePPS.
                    if (typeOfMerchandise != 1 && typeOfMerchandise != 3)
                    {
                        pps.setAllowRouteAssistantAdd(false);
                    }
                    pps.setMinApprovalQty(hasBKLINTERNET ? pps.getMinApprovalQty() : 0);
                    if (!crbPairScan)
                    {
                    	pps.setCleanRoomBatchPairScan(prod.isCleanRoomBatchPairScan());
                    }
			        // The insert writes the filled-in object. Fill percentage, washing process,
			        // stockroom, packing group and packing product type go in exactly as the
			        // caller set them in pps.
			        this.createOrStore(stmtCreate,-1, pps, sysUserID, true);
			        // Example: the given packing sequence is null and product A defaults to 5, so
			        // A's row gets 5. Putting null back here lets product B take its own default
			        // of 7 rather than 5.
			        pps.setPackingSequence(givenPackingSequence);
			        pps.setMaxCartQty(givenMaxCartQty);
			        pps.setFulfillmentGroup(givenFulfillmentGroup);
			        pps.setPutUpType(givenPutUpType);
			        pps.setTreatmentCheckScheme(givenTreatmentCheckScheme);
			        pps.setActive(givenActive);
			        pps.setAllowRouteAssistantAdd(givenAllowRouteAssistantAdd);
			        pps.setCleanRoomBatchPairScan(givenCleanRoomBatchPairScan);
			    }
    		}
    	}
    	catch(SQLException e)
    	{
    		// Only SQLException is caught here; a ServerArchipelException from the lookups and
    		// module checks propagates to the caller.
    		ExceptionHandlerServer.handle(e); 
    	}
    	finally
    	{
    		DbUtils.close(stmtCreate);
    		DbUtils.close(stmtStore);
    	}
    }
    
    /**
     * Updates the settings of one product, taking the old values where the new ones are not set.
     * 
     * @param stmt update statement.
     * @param oldPPS stored settings.
     * @param newPPS new settings.
     * @param sysUserID system user identifier.
     * @param productID product identifier.
     * @param plantID plant identifier.
     * @param status true to apply the active flag of the new settings.
     * @param typeOfMerchandise type of merchandise of the product.
     * @param hasBKLINTERNET true if the plant has the BKLINTERNET module.
     * @param crbPairScan true to apply the clean room batch pair scan flag of the new settings.
     * @return long id.
     * @exception SQLException if a data access exception occurs.
     */
    public long updatePPS(final PreparedStatement stmt, 
                                  final PersistentObject oldPPS, 
                                  final PersistentObject newPPS, 
                                  final long  sysUserID, 
                                  final long  productID, 
                                  final long  plantID, 
                                  final boolean status, 
                                  final int     typeOfMerchandise, 
                                  final boolean hasBKLINTERNET,
                                  final boolean crbPairScan) throws SQLException
    {
        // Builds the 17 parameters of getSQLUpdatePPS by merging two objects: for each nullable
        // field the new value wins when it is set, and otherwise the old stored value is kept.
        long id = 0;
        final PlantProductSettings ppsOld = (PlantProductSettings) oldPPS;
        final PlantProductSettings ppsNew = (PlantProductSettings) newPPS;
        int index = 1;
        // Example: with a null new packing sequence and an old value of 4, 4 is written. A new
        // value of 6 writes 6, and when both are null the column gets NULL.
        if (ppsNew.getPackingSequence() == null)
        {
        	if (ppsOld.getPackingSequence() != null)
			{
				stmt.setInt(index++, ppsOld.getPackingSequence());
			}
        	else
			{
        		stmt.setNull(index++, Types.INTEGER);
			}
        }
        else
        {
            stmt.setInt(index++, ppsNew.getPackingSequence());
        }
        if (ppsNew.getMaxCartQty() == null)
        {
            if (ppsOld.getMaxCartQty() != null)
            {
                stmt.setInt(index++, ppsOld.getMaxCartQty());
            }
            else
            {
                stmt.setNull(index++, Types.INTEGER);
            }
        }
        else
        {
            stmt.setInt(index++, ppsNew.getMaxCartQty());
        }
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (ppsNew.getFulfillmentGroup() == null)
        {
            if (ppsOld.getFulfillmentGroup() != null)
            {
                stmt.setInt(index++, ppsOld.getFulfillmentGroup());
            }
            else
            {
                stmt.setNull(index++, Types.INTEGER);
            }
        }
        else
        {
            stmt.setInt(index++, ppsNew.getFulfillmentGroup());
        }
        // Any put-up type of 0 or more from the new settings is written, while a negative one such
        // as -1 keeps the old value.
        if (ppsNew.getPutUpType() >= 0)
        {
            stmt.setInt(index++, ppsNew.getPutUpType());
        }
        else
        {
            stmt.setInt(index++, ppsOld.getPutUpType());
        }
        if (ppsNew.getTreatmentCheckScheme() == null)
        {
            if (ppsOld.getTreatmentCheckScheme() != null)
            {
                stmt.setLong(index++, ppsOld.getTreatmentCheckScheme().getID());
            }
            else
            {
                stmt.setNull(index++, Types.INTEGER);
            }
        }
        else
        {
            stmt.setLong(index++, ppsNew.getTreatmentCheckScheme().getID());
        }
        // status decides whether the active flag comes from the new settings or from the old ones.
        if (status)
        {
        	stmt.setString(index++, ppsNew.isActive() ? "Y" : "N");
        }
        else
        {
        	stmt.setString(index++, ppsOld.isActive() ? "Y" : "N");
        }
        // The stockroom and its fixed flag travel together. A new stockroom brings the new fixed
        // flag, otherwise the old pair is kept, and with neither the row gets NULL and 'N'.
        if (ppsNew.getDefaultStockroom() == null)
        {
            if (ppsOld.getDefaultStockroom() != null)
            {
                stmt.setLong(index++, ppsOld.getDefaultStockroom().getID());
                stmt.setString(index++, ppsOld.isFixedStockroom() ? "Y" : "N");
            }
            else
            {
                stmt.setNull(index++, Types.INTEGER);
                stmt.setString(index++, "N");
            }
        }
        else
        {
            stmt.setLong(index++, ppsNew.getDefaultStockroom().getID());
            stmt.setString(index++, ppsNew.isFixedStockroom() ? "Y" : "N");
        }
        // Types other than 1 and 3 always get 'N'. For those two types the new flag is written
        // even when it is false, with no fallback to the old value.
        if (typeOfMerchandise != 1 && typeOfMerchandise != 3)
        {
            stmt.setString(index++, "N");
        }
        else
        {
            stmt.setString(index++, ppsNew.isAllowRouteAssistantAdd() ? "Y" : "N");
        }
        // The minimum approval quantity never falls back to the old value: it is the new one with
        // BKLINTERNET and 0 without it.
        stmt.setInt(index++, hasBKLINTERNET ? ppsNew.getMinApprovalQty() : 0);
        // Packing group and packing product type are written from the new settings only, so a null
        // clears the stored value instead of keeping it.
        if (ppsNew.getPackingGroup() == null)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, ppsNew.getPackingGroup());
        }
        if (ppsNew.getPackingProductType() == null)
        {
            stmt.setNull(index++, Types.INTEGER);
        }
        else
        {
            stmt.setInt(index++, ppsNew.getPackingProductType());
        }
        // crbPairScan plays the same role as status, here for the clean room pair scan flag.
        if (crbPairScan)
        {
        	stmt.setString(index++, ppsNew.isCleanRoomBatchPairScan() ? "Y" : "N");
        }
        else
        {
            stmt.setString(index++, ppsOld.isCleanRoomBatchPairScan() ? "Y" : "N");
        }
        // Plant and product fill placeholders 16 and 17 of the where clause.
        stmt.setLong(index++, plantID);
        stmt.setLong(index++, productID);
        int rows = stmt.executeUpdate();
        // A missing row raises NO_DATA_FOUND; updatePlantProduct has no insert fallback for this
        // case and passes it to its SQLException handler.
        if (rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }
    
    /**
     * Checks if a product is allow by PDA to be added while unloading a garment process.
     * 
     * @param productID productID.
     * @param plantID plantID.
     * @return true if allow adding by PDA.
     * @throws ServerArchipelException
     **/
    @Override
    public boolean isAllowToBeAddedByPDA(long productID, long plantID)
    	   throws ServerArchipelException
    {
    	long id = 0;
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try
    	{
    		// Only the route assistant flag is read. A row with 'Y' gives true, and a row with any
    		// other value or no row at all gives false.
    		String sqlStatement = "select pps.allowrouteassistantadd " +  
		               "  from plantproductsettings pps\n" +
		        	   "  where pps.product_id = ?    and pps.plant_id = ? ";
    		stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, plantID);
    		rs = stmt.executeQuery();
    		idx = 1;
    		if (rs.next())
    		{
    			String addToPDA = rs.getString(1);
    			if (addToPDA.equals("Y"))
    			{
    				return true;
    			}
    		}
    		else
    		{
    			return false;
    		}
    	}
    	catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    	finally
        {
            DbUtils.close(rs, stmt);
        }
	    return false;
    }
    
    /**
     * Verifies if the plant has the BKLINTERNET module.
     * 
     * @param plantID plant identifier.
     * @return true if the BKLINTERNET module exists for the plant.
     * @throws ServerArchipelException
     */
    protected boolean hasModuleBKLINTERNET(long plantID) throws ServerArchipelException
    {
       boolean hasBKLINTERNET = false;
       try
       {
           // Modules are checked by plant code, so the plant id is first turned into its code
           // through pdPlant. An exception from either step goes to the handler, and false is
           // returned if control comes back here.
           hasBKLINTERNET = AppServer.getInstance().hasModule(pdPlant.getPlantCodeByID(plantID), "BKLINTERNET");
       }
       catch (Exception e)
       {
           ExceptionHandlerServer.handle(e);
       }
       return hasBKLINTERNET;
    }
    
    /**
     * Retrieves packing group.
     * 
     * @param plantID plant id.
     * @param productID product id.
     * @return packing group.
     * @throws ServerArchipelException
     */
    @Override
    public int getPlantProductPackingGroup(long plantID, long productID) 
		                                                throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // result stays 0 when no row exists, and getInt also gives 0 for a NULL packing group, so
        // a 0 result covers both cases as well as a stored 0.
        int result = 0;
    	try
    	{
    		String sql = "select PPS.Packinggroup from PLANTPRODUCTSETTINGS PPS\r\n" +
    		             "where PPS.PLANT_ID = ? and PPS.Product_Id = ?";
            stmt = con.prepareStatement(sql);
    		stmt.setLong(1, plantID);
    		stmt.setLong(2, productID);
    		rs = stmt.executeQuery();
    		if(rs.next())
    		{
    			result = rs.getInt(1);
    		}
    	}
    	catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    	finally
        {
            DbUtils.close(rs, stmt);
        }
    	return result;
    }
}
