package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StandardLocationPerSize;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for standard locations per size.
 */
@Repository
public final class PDStandardLocationPerSize extends PDPOChild<StandardLocationPerSize> implements IPDStandardLocationPerSize
{

	/**
	 * Creates a new PDStandardLocationPerSize object.
	 */
	public PDStandardLocationPerSize()
	{
		// The insert, update and delete statements go to the parent class; each child row is keyed
		// by its parent and size definition together, with no id of its own.
		super(
			"insert into STANDARDLOCATIONPERSIZE (" +
			"standardlocationperproduct_id, sizedefinition_id, systemuser_id, timestamp, standardtruckload)" +
			" values (?, ?, ?, ?, ?)",
			"update STANDARDLOCATIONPERSIZE " +
			"   set systemuser_id = ?, timestamp = ?, standardtruckload = ? " +
			" where standardlocationperproduct_id = ? and sizedefinition_id = ?",
			"delete from STANDARDLOCATIONPERSIZE where standardlocationperproduct_id = ? and sizedefinition_id = ?");
		// LOAD selects by parent only, so one query returns every size row of a standard location
		// per product.
		LOAD = "select standardlocationperproduct_id, sizedefinition_id, systemuser_id, timestamp, standardtruckload " +
		" from standardlocationpersize where standardlocationperproduct_id = ?";
	}

	/**
	 * Does nothing; the children are loaded through loadAll.
	 * @param obj -
	 * @throws ServerArchipelException -
	 */
	@Override
	public void load(StandardLocationPerSize obj)
		throws ServerArchipelException
	{
	}

	/**
	 * Method create.
	 *
	 * @param stmtCreateChild 	child statement
	 * @param parentID 			parent ID
	 * @param po 				the child object
	 * @param sysUserID 		the logged user id
	 *
	 * @exception SQLException
	 *
	 * @return long child id
	 */
	@Override
	protected long create(PreparedStatement stmtCreateChild, long parentID, StandardLocationPerSize po, long sysUserID)
		throws SQLException
	{
		// Binding order follows the insert column list: parent, size definition, user, timestamp,
		// truck load.
		StandardLocationPerSize sls = po;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());

		stmtCreateChild.setLong(1, parentID);
		stmtCreateChild.setLong(2, sls.getSizeDefinition().getID());
		stmtCreateChild.setLong(3, sysUserID);
		stmtCreateChild.setTimestamp(4, sysDate);
		stmtCreateChild.setInt(5, sls.getStandardTruckLoad());

		stmtCreateChild.execute();

		// The insert writes no id column, so the returned value is whatever id the object already
		// holds, not one made here.
		return sls.getID();
	}// create

	/**
	 * Method store.
	 *
	 * @param stmtStoreChild PreparedStatement
	 * @param parentID long
	 * @param po PersistentObject
	 * @param sysUserID long
	 */
	@Override
	protected void store(PreparedStatement stmtStoreChild, long parentID, StandardLocationPerSize po, long sysUserID)
		throws SQLException
	{
		StandardLocationPerSize sls = po;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		int index = 1;

		// The update binds the set columns first and the two key columns last, matching the where
		// clause of the statement.
		stmtStoreChild.setLong(index++, sysUserID);
		stmtStoreChild.setTimestamp(index++, sysDate);
		stmtStoreChild.setInt(index++, sls.getStandardTruckLoad());

		stmtStoreChild.setLong(index++, parentID);
		stmtStoreChild.setLong(index++, sls.getSizeDefinition().getID());

		int rows = stmtStoreChild.executeUpdate();

		// No row matched the parent and size pair, so this is raised as a no-data-found error
		// instead of passing silently.
		if (rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Method getErrorMessage.
	 *
	 * @param po PersistentObject
	 *
	 * @return String
	 */
	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		StandardLocationPerSize sls = (StandardLocationPerSize) po;

		return
			new StringBuilder("StandardLocationPerSize ")
				.append(sls.toString())
				.toString()
			;
	}

	/**
	 * Method getParentID.
	 *
	 * @param po PersistentObject
	 *
	 * @return long
	 */
	@Override
	protected long getParentID(PersistentObject po)
	{
		StandardLocationPerSize sls = (StandardLocationPerSize) po;

		// The parent key is the id of the owning standard location per product; a child without
		// that reference fails here.
		return sls.getStandardLocationPerProduct().getID();
	}

	/**
	 * remove the standard location per size
	 *
	 * @param standardLocationPerProductId -     the standard location per product id
	 * @param sizeDefinitionId -              the size definition id
	 * @throws ServerArchipelException - exception occurs
	 */
	@Override
	public void removeStandardLocationPerSize(long standardLocationPerProductId, long sizeDefinitionId)
		throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try
		{
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, standardLocationPerProductId);
			stmt.setLong(2, sizeDefinitionId);
			int rows = stmt.executeUpdate();
			// Removing a pair that does not exist is reported as no data found; the error goes to
			// the exception handler below.
			if (rows == 0)
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Method remove.
	 *
	 * @param StmtRemoveChild PreparedStatement
	 * @param parentID long
	 * @param po PersistentObject
	 *
	 * @exception SQLException
	 */
	@Override
	protected void remove(PreparedStatement StmtRemoveChild, long parentID, StandardLocationPerSize po)
		throws SQLException
	{
		//StandardLocationPerProductID
		StmtRemoveChild.setLong(1, parentID);
		//SizeDefinitionID
		StmtRemoveChild.setLong(2, po.getSizeDefinition().getID());
		StmtRemoveChild.execute();
	}

	/**
	 * Method loadAll.
	 *
	 * @param parentID 	the parent id
	 *
	 * @throws ServerArchipelException
	 *
	 * @return ArrayList
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList objectList;

		try
		{
			stmtLoadAll = con.prepareStatement(LOAD);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			objectList = new ArrayList();

			while (rs.next())
			{
				StandardLocationPerSize sls = new StandardLocationPerSize();
				// The parent is rebuilt from the id argument rather than read from column 1, which
				// holds the same value.
				sls.setStandardLocationPerProduct(new StandardLocationPerProduct(parentID));
				sls.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
				sls.setSystemUserID(rs.getLong(3));
				sls.setTimestamp(rs.getTimestamp(4));
				sls.setStandardTruckLoad(rs.getInt(5));
				// Fills in the size definition from its own table, since the row holds only its
				// id.
				genericLoadInfo(sls.getSizeDefinition());
				objectList.add(sls);
			}

			return objectList;
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null)
				{
					stmtLoadAll.close();
				}
			}
			catch (SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}
		}

		// Reached only when the handler returns after an error instead of throwing; callers then
		// get null, not an empty list.
		return null;
	}
}
