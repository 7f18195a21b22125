/*
 * Reads and writes SalesArea rows. Every select returns the same five columns, which fill reads in
 * order, turning a NULL employee into no responsible employee. create and store bind the employee
 * through employeeID, so an employee without a positive ID is stored as NULL.
 * getSalesAreaCodeForCustomer joins CUSTOMER to find the area a customer points to.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.Employee;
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
 * Persistence delegate of the sales areas of the customers (table SALESAREA); a sales area may
 * name the employee responsible for it.
 */
@Repository
public class PDSalesArea extends PersistenceDelegate<SalesArea> implements IPDSalesArea {

	/**
	 * "where 0=0" lets callers append " and …" conditions without checking whether a where clause
	 * already exists.
	 */
	private static final String SELECT = "select sa.SALESAREA_ID, sa.CODE, sa.EMPLOYEE_ID, sa.SYSTEMUSER_ID, sa.TIMESTAMP from SALESAREA sa where 0=0";

	public PDSalesArea() {
		TABLENAME = "SALESAREA";
		TABLENAME_ID = "SALESAREA_ID";
		// The ID is the first parameter here but the last in STORE; create and store bind in those
		// respective orders.
		CREATE = "insert into SALESAREA (SALESAREA_ID, CODE, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update SALESAREA set CODE = ?, EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SALESAREA_ID = ?";
		LOAD = SELECT + " and sa.SALESAREA_ID = ?";
		REMOVE = "delete from SALESAREA where SALESAREA_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names are matched ignoring case, and both "id" and "SALESAREA_ID" map to the
		// key.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("SALESAREA_ID")) {
			return "sa.SALESAREA_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "sa.CODE";
		}
		if (property.equalsIgnoreCase("responsibleEmployee")) {
			return "sa.EMPLOYEE_ID";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDSalesArea");
	}

	private static void fill(ResultSet rs, SalesArea sa) throws SQLException {
		sa.setID(rs.getLong(1));
		sa.setCode(rs.getString(2));
		// getLong returns 0 for NULL, so wasNull right after it tells a missing employee apart
		// from one with ID 0.
		long employeeID = rs.getLong(3);
		sa.setResponsibleEmployee(rs.wasNull() ? null : new Employee(employeeID));
		sa.setSystemUserID(rs.getLong(4));
		sa.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public ArrayList<SalesArea> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SalesArea> al = new ArrayList<SalesArea>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " and " + where) + " order by sa.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SalesArea sa = new SalesArea();
				fill(rs, sa);
				al.add(sa);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SalesArea sa) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, sa.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, sa);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, SalesArea sa, long sysUserID) throws Exception {
		// A positive ID already on the object is kept; otherwise the next value of SEQ_SALESAREA
		// is used.
		long id = sa.getID() > 0 ? sa.getID() : getSequenceNextVal(Transaction.getConnection(), "SEQ_SALESAREA");
		DbUtils.bind(stmt, id, sa.getCode(), employeeID(sa), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		sa.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SalesArea sa, long sysUserID) throws Exception {
		DbUtils.bind(stmt, sa.getCode(), employeeID(sa), sysUserID, new Timestamp(System.currentTimeMillis()), sa.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static Long employeeID(SalesArea sa) {
		// Gives null when there is no employee or its ID is 0 or less, so such an area is written
		// with EMPLOYEE_ID NULL.
		return sa.getResponsibleEmployee() != null && sa.getResponsibleEmployee().getID() > 0 ? Long.valueOf(sa.getResponsibleEmployee().getID()) : null;
	}

	/**
	 * The sales area of the customer, with its code; null when the customer has none.
	 */
	@Override
	public SalesArea getSalesAreaCodeForCustomer(long customerId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select sa.SALESAREA_ID, sa.CODE, sa.EMPLOYEE_ID, sa.SYSTEMUSER_ID, sa.TIMESTAMP "
					+ "from SALESAREA sa, CUSTOMER c where c.SALESAREA_ID = sa.SALESAREA_ID and c.CUSTOMER_ID = ?");
			DbUtils.bind(stmt, customerId);
			rs = stmt.executeQuery();
			// Only the first row is used. A customer without a sales area, or with SALESAREA_ID
			// NULL, yields no row through the join, and the method then returns null.
			if (rs.next()) {
				SalesArea sa = new SalesArea();
				fill(rs, sa);
				return sa;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
