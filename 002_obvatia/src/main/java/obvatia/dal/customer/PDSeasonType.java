package obvatia.dal.customer;

import obvatia.bl.customer.SeasonType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the season types of seasonal product list lines (table SEASONTYPE). The object carries only its id; the row keeps
 * who changed it last and when.
 */
@Repository
public class PDSeasonType extends PersistenceDelegate<SeasonType> implements IPDSeasonType {

	public PDSeasonType() {
		TABLENAME = "SEASONTYPE";
		TABLENAME_ID = "SEASONTYPE_ID";
		CREATE = "insert into SEASONTYPE (SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update SEASONTYPE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASONTYPE_ID = ?";
		LOAD = "select SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SEASONTYPE where SEASONTYPE_ID = ?";
		REMOVE = "delete from SEASONTYPE where SEASONTYPE_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("SEASONTYPE_ID")) {
			return "SEASONTYPE_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSeasonType");
	}

	@Override
	public ArrayList<SeasonType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SeasonType> al = new ArrayList<SeasonType>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select SEASONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from SEASONTYPE"
					+ (where == null ? "" : " where " + where) + " order by SEASONTYPE_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SeasonType po = new SeasonType(rs.getLong(1));
				po.setSystemUserID(rs.getLong(2));
				po.setTimestamp(rs.getTimestamp(3));
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SeasonType po) throws Exception {
		ResultSet rs = null;
		try {
			DbUtils.bind(stmt, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, SeasonType po, long sysUserID) throws Exception {
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "SEASONTYPE");
		DbUtils.bind(stmt, id, sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SeasonType po, long sysUserID) throws Exception {
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** True when a product list line of a customer uses the season type. */
	@Override
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from PRODUCTLISTPERCUSTOMER where SEASONTYPE_ID = ?");
			DbUtils.bind(stmt, seasonTypeID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
