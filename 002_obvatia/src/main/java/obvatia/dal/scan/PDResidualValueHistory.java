/*
 * Stores one row per residual value calculation in RESIDUALVALUEHISTORY through the
 * PersistenceDelegate base. The constructor fills the SQL templates, create writes all 35 columns
 * with an ID from SEQ_RESIDUALVALUEHISTORY, and store changes only the amount, percentage and
 * audit fields. read maps columns by name, so the order in COLUMNS matters only to create's binds.
 * getCollection builds one query whose where clause is optional, and getDBColumnByProperty lets
 * selection criteria on the item link resolve to the aliased column.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Residual value history (table RESIDUALVALUEHISTORY): how the residual value of a garment was
 * calculated when it left circulation (scheme, range, percentages, replacement price, weeks).
 */
@Repository
public class PDResidualValueHistory extends PersistenceDelegate<ResidualValueHistory> implements IPDResidualValueHistory {

	/**
	 * This order is both the insert column list, once the rvh. alias is stripped, and the bind
	 * order in create.
	 */
	private static final String COLUMNS = " rvh.residualvaluehistory_id, rvh.uniqueitem_link_id, rvh.customer_link_id, rvh.department_link_id,"
			+ " rvh.distributionpoint_link_id, rvh.weareremployment_link_id, rvh.product_link_id, rvh.sizedefinition_link_id, rvh.finishingmethod_id, rvh.currency_id,"
			+ " rvh.residualvaluescheme_id, rvh.residualvalueschemecode, rvh.resvalschemedefinition_id, rvh.definitiontype, rvh.calculationbasis, rvh.startrange,"
			+ " rvh.endrange, rvh.startpercentage, rvh.endpercentage, rvh.fixedpercentage, rvh.replacementprice, rvh.replacementpricetype, rvh.residualvalueamount,"
			+ " rvh.residualvaluepercentage, rvh.transactiontype, rvh.weeksincirc, rvh.weeksonstock, rvh.basecalculationweeks, rvh.calculationweeks, rvh.washes,"
			+ " rvh.year, rvh.week, rvh.calculationdate, rvh.systemuser_id, rvh.timestamp ";

	public PDResidualValueHistory() {
		TABLENAME = "RESIDUALVALUEHISTORY";
		TABLENAME_ID = "RESIDUALVALUEHISTORY_ID";
		// getParams(35) must match the 35 columns.
		CREATE = "insert into RESIDUALVALUEHISTORY (" + COLUMNS.replace("rvh.", "") + ") values (" + getParams(35) + ")";
		LOAD = "select" + COLUMNS + " from RESIDUALVALUEHISTORY rvh where rvh.residualvaluehistory_id = ? ";
		// Only the calculated amount and percentage can change after creation, along with the
		// audit fields.
		STORE = "update RESIDUALVALUEHISTORY set residualvalueamount = ?, residualvaluepercentage = ?, systemuser_id = ?, timestamp = ? where residualvaluehistory_id = ? ";
		REMOVE = "delete from RESIDUALVALUEHISTORY where residualvaluehistory_id = ? ";
	}

	/**
	 * Null or unsaved objects (ID 0 or below) become null so the link column is written as SQL
	 * NULL.
	 */
	private static Long idOf(PersistentObject po) {
		return po != null && po.getID() > 0 ? Long.valueOf(po.getID()) : null;
	}

	@Override
	public long create(PreparedStatement stmt, ResidualValueHistory h, long sysUserID) throws Exception {
		// The ID is taken from the sequence first, and h gets it only after the insert returns.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_RESIDUALVALUEHISTORY");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Values follow COLUMNS order; a missing calculation date falls back to the insert time,
		// which is also the audit timestamp.
		DbUtils.bind(stmt, id, idOf(h.getUniqueItemLink()), idOf(h.getCustomerLink()), idOf(h.getDepartmentLink()), idOf(h.getDistributionPointLink()),
				idOf(h.getWearerEmploymentLink()), idOf(h.getProductLink()), idOf(h.getSizeDefinitionLink()), idOf(h.getFinishingMethod()), idOf(h.getCurrency()),
				idOf(h.getResidualValueScheme()), h.getResidualValueSchemeCode(), idOf(h.getResValSchemeDefinition()), h.getDefinitionType(), h.getCalculationBasis(),
				h.getStartRange(), h.getEndRange(), h.getStartPercentage(), h.getEndPercentage(), h.getFixedPercentage(), h.getReplacementPrice(),
				h.getReplacementPriceType(), h.getResidualValueAmount(), h.getResidualValuePercentage(), h.getTransactionType(), h.getWeeksInCirc(),
				h.getWeeksOnStock(), h.getBaseCalculationWeeks(), h.getCalculationWeeks(), h.getWashes(), h.getYear(), h.getWeek(),
				h.getCalculationDate() != null ? h.getCalculationDate() : now, sysUserID, now);
		stmt.executeUpdate();
		h.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidualValueHistory h, long sysUserID) throws Exception {
		DbUtils.bind(stmt, h.getResidualValueAmount(), h.getResidualValuePercentage(), sysUserID, new Timestamp(System.currentTimeMillis()), h.getID());
		// Zero updated rows means an unknown ID, raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidualValueHistory h) throws Exception {
		stmt.setLong(1, h.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, h);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the item, customer, product and size links and the calculated values. */
	private static void read(ResultSet rs, ResidualValueHistory h) throws SQLException {
		// A link ID of 0 or NULL becomes a null link; any other value becomes an ID-only link
		// object.
		long id = rs.getLong("uniqueitem_link_id");
		h.setUniqueItemLink(id > 0 ? new UniqueItemLink(id) : null);
		id = rs.getLong("customer_link_id");
		h.setCustomerLink(id > 0 ? new CustomerLink(id) : null);
		id = rs.getLong("product_link_id");
		h.setProductLink(id > 0 ? new ProductLink(id) : null);
		id = rs.getLong("sizedefinition_link_id");
		h.setSizeDefinitionLink(id > 0 ? new SizeDefinitionLink(id) : null);
		h.setResidualValueSchemeCode(rs.getString("residualvalueschemecode"));
		h.setDefinitionType(rs.getByte("definitiontype"));
		h.setCalculationBasis(rs.getInt("calculationbasis"));
		h.setStartRange(rs.getInt("startrange"));
		h.setEndRange(rs.getInt("endrange"));
		h.setStartPercentage(rs.getDouble("startpercentage"));
		h.setEndPercentage(rs.getDouble("endpercentage"));
		h.setFixedPercentage(rs.getDouble("fixedpercentage"));
		h.setReplacementPrice(rs.getDouble("replacementprice"));
		h.setReplacementPriceType(rs.getByte("replacementpricetype"));
		h.setResidualValueAmount(rs.getDouble("residualvalueamount"));
		// getDouble returns 0 for NULL, so wasNull keeps an absent percentage (null) apart from a
		// real 0%.
		double pct = rs.getDouble("residualvaluepercentage");
		h.setResidualValuePercentage(rs.wasNull() ? null : Double.valueOf(pct));
		h.setTransactionType(rs.getInt("transactiontype"));
		h.setWeeksInCirc(rs.getInt("weeksincirc"));
		h.setWeeksOnStock(rs.getInt("weeksonstock"));
		h.setBaseCalculationWeeks(rs.getInt("basecalculationweeks"));
		h.setCalculationWeeks(rs.getInt("calculationweeks"));
		h.setWashes(rs.getInt("washes"));
		h.setYear(rs.getInt("year"));
		h.setWeek(rs.getInt("week"));
		h.setCalculationDate(rs.getTimestamp("calculationdate"));
		h.setSystemUserID(rs.getLong("systemuser_id"));
		h.setTimestamp(rs.getTimestamp("timestamp"));
	}

	/** The history rows matching the selection, oldest calculation first. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try {
			String where = getSQLWhere(sc);
			// A where of only spaces counts as none, so neither the clause nor its bind values are
			// added.
			boolean hasWhere = where != null && where.trim().length() > 0;
			stmt = Transaction.getConnection().prepareStatement("select" + COLUMNS + " from RESIDUALVALUEHISTORY rvh" + (hasWhere ? " where " + where : "")
					+ " order by rvh.calculationdate, rvh.residualvaluehistory_id");
			// Binding only when there is a clause keeps the bound values in step with the
			// placeholders in the SQL.
			if (hasWhere) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResidualValueHistory h = new ResidualValueHistory(rs.getLong(1));
				read(rs, h);
				list.add(h);
			}
		} catch (Exception e) {
			// On any exception the handler is called and, if it returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The column of a selection field: the item of the history (UNIQUEITEM_LINK_ID). */
	@Override
	public String getDBColumnByProperty(String property) {
		// The match ignores case, so uniqueitem_link_id also maps to rvh.uniqueitem_link_id; the
		// base class resolves any other property.
		if (property.equalsIgnoreCase("UNIQUEITEM_LINK_ID")) {
			return "rvh.uniqueitem_link_id";
		}
		return super.getDBColumnByProperty(property);
	}
}
