/*
 * Reads and writes CustomerRanking rows for the persistence layer. The constructor fills the
 * CREATE, LOAD, STORE and REMOVE strings inherited from PersistenceDelegate, and create, store and
 * loadInfo bind values to prepared statements whose placeholders follow those strings' column
 * order. getCollection builds its own query instead, adds criteria from getSQLWhere, binds them
 * with doBindVariables and returns rankings sorted by priority.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRanking;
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
public class PDCustomerRanking extends PersistenceDelegate<CustomerRanking> implements IPDCustomerRanking
{
	public PDCustomerRanking() {

		// getParams(5) supplies the five value slots that create fills at positions 1 to 5, so
		// adding a column means changing both places.
		CREATE = new StringBuilder(
                "insert into CustomerRanking (CustomerRanking_id, priority, ranking, " +
                "systemuser_id, timestamp) " +
                "values (").append(getParams(5)).append(")").toString();
        LOAD = "select CustomerRanking_id, priority, ranking, " +
                "systemuser_id, timestamp from CustomerRanking " +
                "where CustomerRanking_id = ? ";
        // The id is the last placeholder, so store binds it fifth, after the four updated values.
        STORE = "update CustomerRanking set priority = ?, " +
                "ranking = ?, systemuser_id = ?, timestamp = ?   where CustomerRanking_id = ?";
        REMOVE = "delete from CustomerRanking where CustomerRanking_id = ?";

	}

	/* This method is used by the store method to update an existing row */
	@Override
	public void store (PreparedStatement stmt, CustomerRanking obj, long sysUserID) throws Exception {

		CustomerRanking customerRanking = obj;
		int index = 1;
		stmt.setInt(index++, customerRanking.getPriority());
		stmt.setString(index++, customerRanking.getRanking());
		stmt.setLong(index++, sysUserID);
		// The timestamp is taken from the server clock at store time, not from the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, obj.getID());


		/* We execute the prepared statement */
		int rows = stmt.executeUpdate();

		// Zero updated rows means no row has this id; this becomes a SQLException carrying the
		// NO_DATA_FOUND code instead of passing silently.
		if(rows == 0){
			throw(new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND));
		}

	}
	/* This method gets all the CustomerRanking entries, filtered by where clause. */
	@Override
	public ArrayList getCollection(SelectionCriteria sc)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{
			// WHERE 0=0 lets criteria be appended with a leading AND without checking whether a
			// WHERE clause already exists.
			String sqlStatement = " select CustomerRanking_id, priority, ranking, SYSTEMUSER_ID, TIMESTAMP  from CustomerRanking WHERE 0=0 ";

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " +sqlWhere);


			// The ORDER BY is added after the optional criteria so the clause order stays valid
			// SQL.
			sqlStatement = sqlStatement + " ORDER BY priority ";

			stmt = con.prepareStatement(sqlStatement);

			/* Set the bind vars and execute the SQL statement */
			if(sqlWhere!=null)doBindVariables(stmt, sc);


			/* Execute the prepared statement */
			rs = stmt.executeQuery();

			// getFetchSize is only the driver's fetch hint and serves here as a starting capacity;
			// the list still grows with every row read.
			al = new ArrayList(rs.getFetchSize());

			while(rs.next()) {

				CustomerRanking customerRanking = new CustomerRanking(rs.getLong(1));
				customerRanking.setPriority(rs.getInt(2));
				customerRanking.setRanking(rs.getString(3));

				customerRanking.setSystemUserID(rs.getLong(4));
				customerRanking.setTimestamp(rs.getTimestamp(5));

				al.add(customerRanking);

			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			/* Close the database resources */
			DbUtils.close(rs,stmt);
		}
		return al;

	}

	/* This method is used by the load method. */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRanking obj)
	throws Exception{

		ResultSet rs = null;

		try	{

			CustomerRanking customerRanking = obj;
			int index = 1;
			stmt.setLong(index++, customerRanking.getID());
			rs = stmt.executeQuery();

			if(rs.next()){
				// Column 1 is the id that was bound as the key, so reading starts at column 2.
				index = 2;

				customerRanking.setPriority(rs.getInt(index++));
				customerRanking.setRanking(rs.getString(index++));


				customerRanking.setSystemUserID(rs.getLong(index++));
				customerRanking.setTimestamp(rs.getTimestamp(index++));


			}
			else {
				throw(new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND));
			}
		}
		finally	{
			/* Close the database resources */
			DbUtils.close(rs);
		}
	}

	/* There are no detail options for this table */
	@Override
	public void loadDetails(CustomerRanking obj)
	throws ServerArchipelException
	{
		CustomerRanking customerRanking = obj;

		/* There are no details for this object */
	}

	/* This method is used by the create method */
	@Override
	public long create (PreparedStatement stmt, CustomerRanking obj, long sysUserID)
	throws Exception
	{
		CustomerRanking customerRanking = obj;
		long id = 0;

		/* Create the ID */

	    id = getTableNextID(Transaction.getConnection(), "CustomerRanking");


		// Bind order must follow the CREATE column list: id, priority, ranking, systemuser_id,
		// timestamp.
		stmt.setLong(1,id);
		obj.setID(id);
		stmt.setInt(2, customerRanking.getPriority());
		stmt.setString(3, customerRanking.getRanking());


		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

		stmt.execute();


		return id;
	}

}
