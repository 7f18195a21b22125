/*
 * Maps customer weight discounts to CUSTOMERWEIGHTDISCOUNT for the PersistenceDelegate base, which
 * takes CREATE, STORE, REMOVE and LOAD from the constructor and calls create, store and loadInfo.
 * The values array, shared by the insert and the update, and the read method both follow
 * VALUE_COLUMNS. The key is bound last and read first. Loading by selection criteria and
 * flag-driven batch saving complete the class.
 */
package obvatia.dal.customer;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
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
 * Persistence delegate of CUSTOMERWEIGHTDISCOUNT: the discounts on the weight price of a weighing
 * category of a customer from a start date on, for soil weight (SOIL 'Y') or clean weight, with the
 * creation and ratification columns that PricesPDHelper reads.
 */
@Repository
public class PDCustomerWeightDiscount extends PersistenceDelegate<CustomerWeightDiscount> implements IPDCustomerWeightDiscount {

	/**
	 * This order is shared by the insert, update, SELECT, values and read, so all of them must
	 * change together.
	 */
	private static final String VALUE_COLUMNS = "WEIGHINGCATEGPERCUSTOMER_ID, DISCOUNT, STARTDATE, SOIL, CREATIONUSER_ID, CREATIONTIMESTAMP, "
			+ "RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";

	private static final String SELECT = "select CUSTOMERWEIGHTDISCOUNT_ID, " + VALUE_COLUMNS + " from CUSTOMERWEIGHTDISCOUNT ";

	public PDCustomerWeightDiscount() {
		// Eleven value columns plus the key give 12 placeholders.
		CREATE = "insert into CUSTOMERWEIGHTDISCOUNT (" + VALUE_COLUMNS + ", CUSTOMERWEIGHTDISCOUNT_ID) values (" + getParams(12) + ")";
		// The comma replace gives each column its own placeholder, with the key last, matching the
		// order in values.
		STORE = "update CUSTOMERWEIGHTDISCOUNT set " + VALUE_COLUMNS.replace(",", " = ?,") + " = ? where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		LOAD = SELECT + "where CUSTOMERWEIGHTDISCOUNT_ID = ?";
	}

	private static Object[] values(CustomerWeightDiscount d, long sysUserID, Timestamp now, long id) {
		// Values are in VALUE_COLUMNS order with the key at the end. A missing weighing category
		// is written as NULL.
		return new Object[] { d.getWeighingCategPercustomer() == null ? null : fk(d.getWeighingCategPercustomer().getID()), d.getDiscount(),
				d.getStartDate(), yn(d.isSoil()), fk(d.getCreationUserID()), d.getCreationTimestamp(), d.getRatificationStartDate(),
				fk(d.getRatificationUserID()), d.getRatificationTimestamp(), sysUserID, now, id };
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWeightDiscount d, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWEIGHTDISCOUNT");
		Timestamp now = now();
		// A discount without a creation user gets the current user, and the same time as the row
		// timestamp, as its creator.
		if (d.getCreationUserID() <= 0) {
			d.setCreationUserID(sysUserID);
			d.setCreationTimestamp(now);
		}
		DbUtils.bind(stmt, values(d, sysUserID, now, id));
		stmt.executeUpdate();
		// Returns the key that was taken before the insert.
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWeightDiscount d, long sysUserID) throws Exception {
		DbUtils.bind(stmt, values(d, sysUserID, now(), d.getID()));
		// No updated row is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/** Reads the columns after the key into the discount. */
	private static void read(ResultSet rs, CustomerWeightDiscount d) throws SQLException {
		// Column 1 is the key, so reading starts after it.
		int col = 2;
		d.setWeighingCategPercustomer(new WeighingCategoryPerCustomer(rs.getLong(col++)));
		d.setDiscount(rs.getDouble(col++));
		d.setStartDate(rs.getDate(col++));
		// Only the text Y reads as soil weight; any other value, including NULL, reads as clean
		// weight.
		d.setSoil("Y".equals(rs.getString(col++)));
		d.setCreationUserID(rs.getLong(col++));
		d.setCreationTimestamp(rs.getTimestamp(col++));
		d.setRatificationStartDate(rs.getDate(col++));
		d.setRatificationUserID(rs.getLong(col++));
		d.setRatificationTimestamp(rs.getTimestamp(col++));
		d.setSystemUserID(rs.getLong(col++));
		d.setTimestamp(rs.getTimestamp(col++));
		// A blank flag means the discount counts as unchanged, so storeAllCustomerWeightDiscounts
		// skips it.
		d.setDbFlag(' ');
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWeightDiscount d) throws Exception {
		stmt.setLong(1, d.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, d);
		} finally {
			// Only the result set is closed here, because the statement comes from the caller.
			DbUtils.close(rs);
		}
	}

	/** The weight discounts selected by the criteria (weighingCategPercustomer, soil, startDate), newest first. */
	@Override
	public ArrayList<CustomerWeightDiscount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// No criteria, or criteria with no conditions, select every discount, ordered by category
		// and then by newest start date.
		String where = sc == null || sc.getNoConditions() == 0 ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerWeightDiscount> list = new ArrayList<CustomerWeightDiscount>();
		try {
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "")
					+ " order by WEIGHINGCATEGPERCUSTOMER_ID, STARTDATE desc");
			// Values are bound only when the criteria produced a where clause.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerWeightDiscount d = new CustomerWeightDiscount(rs.getLong(1));
				read(rs, d);
				list.add(d);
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
		// Criteria property names are mapped to columns, and unknown names give null. A null name
		// throws NullPointerException in the String switch.
		switch (property) {
		case "weighingCategPercustomer":
			return "WEIGHINGCATEGPERCUSTOMER_ID";
		case "soil":
			return "SOIL";
		case "startDate":
			return "STARTDATE";
		case "discount":
			return "DISCOUNT";
		default:
			return null;
		}
	}

	/** Creates, stores or removes each discount by its flag ('I', 'U', 'D'); others are left alone. */
	@Override
	public void storeAllCustomerWeightDiscounts(ArrayList customerWeightDiscounts) throws ServerArchipelException {
		if (customerWeightDiscounts == null) {
			return;
		}
		for (Object o : customerWeightDiscounts) {
			// Elements that are not a CustomerWeightDiscount fail this cast.
			CustomerWeightDiscount d = (CustomerWeightDiscount) o;
			switch (d.getDbFlag()) {
			case 'I':
				create(d);
				break;
			case 'U':
				store(d);
				break;
			case 'D':
				remove(d.getID());
				break;
			default:
				break;
			}
		}
	}
}
