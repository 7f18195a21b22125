/*
 * Persists production process buffers. The constructor builds the SQL, and create and store bind
 * one shared value array. read fills a buffer from result columns 2 to 8 after the caller has set
 * the key from column 1. getCollection applies selection criteria, whose property names
 * getDBColumnByProperty turns into columns.
 */
package obvatia.dal.scan;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the buffers of the production process of a plant (table
 * PRODUCTIONPROCESSBUFFER): the places in which items wait, in the order of their sequence number,
 * as the UHF monitor shows them.
 */
@Repository
public class PDProductionProcessBuffer extends PersistenceDelegate<ProductionProcessBuffer> implements IPDProductionProcessBuffer {

	/**
	 * Shared by LOAD and getCollection; the trailing space lets a where clause follow directly.
	 */
	private static final String SELECT = "select PRODUCTIONPROCESSBUFFER_ID, PLANT_ID, CODE, DESCRIPTION, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP "
			+ "from PRODUCTIONPROCESSBUFFER ";

	public PDProductionProcessBuffer() {
		CREATE = "insert into PRODUCTIONPROCESSBUFFER (PLANT_ID, CODE, DESCRIPTION, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PRODUCTIONPROCESSBUFFER_ID) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PRODUCTIONPROCESSBUFFER set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, SEQUENCENUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PRODUCTIONPROCESSBUFFER_ID = ?";
		REMOVE = "delete from PRODUCTIONPROCESSBUFFER where PRODUCTIONPROCESSBUFFER_ID = ?";
		LOAD = SELECT + "where PRODUCTIONPROCESSBUFFER_ID = ?";
		// FOR UPDATE locks the row for the rest of the transaction while its last user and
		// timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTIONPROCESSBUFFER where PRODUCTIONPROCESSBUFFER_ID = ? for update";
	}

	/**
	 * CREATE and STORE list the same seven columns and then the ID as the last parameter, so one
	 * array in this order serves both; a change to either column list must be made in the other
	 * and here.
	 */
	private static Object[] values(ProductionProcessBuffer buffer, long sysUserID, long id) {
		return new Object[] {buffer.getPlant() != null ? fk(buffer.getPlant().getID()) : null, buffer.getCode(), buffer.getDescription(),
				buffer.getSequenceNumber(), yn(buffer.isActive()), sysUserID, now(), id};
	}

	@Override
	public long create(PreparedStatement stmt, ProductionProcessBuffer buffer, long sysUserID) throws Exception {
		// The ID comes from getTableNextID for this table rather than from a sequence, and is set
		// on the buffer before binding.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTIONPROCESSBUFFER");
		buffer.setID(id);
		DbUtils.bind(stmt, values(buffer, sysUserID, id));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductionProcessBuffer buffer, long sysUserID) throws Exception {
		// The buffer's own ID fills the last parameter, the where clause.
		DbUtils.bind(stmt, values(buffer, sysUserID, buffer.getID()));
		// Zero rows updated means the ID is not in the table and ends in NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductionProcessBuffer buffer) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, buffer.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, buffer);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, ProductionProcessBuffer buffer) throws SQLException {
		// Here only SQL NULL, detected by wasNull, leaves the plant empty; a stored 0 gives a
		// Plant with ID 0.
		long plantID = rs.getLong(2);
		buffer.setPlant(rs.wasNull() ? null : new Plant(plantID));
		buffer.setCode(rs.getString(3));
		buffer.setDescription(rs.getString(4));
		buffer.setSequenceNumber(rs.getInt(5));
		buffer.setActive(isYes(rs.getString(6)));
		buffer.setSystemUserID(rs.getLong(7));
		buffer.setTimestamp(rs.getTimestamp(8));
	}

	/** The buffers the criteria select, in the order of their sequence number. */
	@Override
	public ArrayList<ProductionProcessBuffer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductionProcessBuffer> list = new ArrayList<ProductionProcessBuffer>();
		try {
			String where = getSQLWhere(sc);
			// Buffers with the same sequence number are ordered by code.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by SEQUENCENUMBER, CODE");
			// Variables are bound only when the criteria produced a clause, since otherwise the
			// statement has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductionProcessBuffer buffer = new ProductionProcessBuffer(rs.getLong(1));
				read(rs, buffer);
				list.add(buffer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these names can be used in criteria; matching is case sensitive, and any other name
		// throws.
		if (property.equals("id")) return "PRODUCTIONPROCESSBUFFER_ID";
		if (property.equals("plant_id") || property.equals("plant")) return "PLANT_ID";
		if (property.equals("active")) return "ACTIVE";
		if (property.equals("code")) return "CODE";
		if (property.equals("sequenceNumber")) return "SEQUENCENUMBER";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
