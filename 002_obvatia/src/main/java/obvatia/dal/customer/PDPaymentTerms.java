/*
 * Maps PAYMENTTERMS rows to PaymentTerms objects and back, with the descriptions of each term kept
 * through a DescriptionObjectPDHelper that initialize points at PAYMENTTERMS_DESC. The constructor
 * fixes the SQL texts. create, store and loadInfo run on a statement the caller passes in, while
 * getCollection prepares its own select. Both read paths map columns through fill and then load
 * the descriptions by the term's id. create and store write the descriptions only after the row
 * itself is written.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the payment terms (table PAYMENTTERMS, descriptions in PAYMENTTERMS_DESC):
 * net payment days or months, up to two payment discounts with their discount days, and the type of
 * the term.
 */
@Repository
public class PDPaymentTerms extends PersistenceDelegate<PaymentTerms> implements IPDPaymentTerms {

	/**
	 * The order here is shared by CREATE, LOAD, getCollection and fill: fill reads by position and
	 * create binds in this order, so a new column needs the same place in all of them.
	 */
	private static final String COLUMNS = "PAYMENTTERMS_ID, CODE, DISCOUNTDAYS, DISCOUNTDAYS2, NETPAYMENTDAYS, PAYMENTDISCOUNT, PAYMENTDISCOUNT2, "
			+ "NETPAYMENTMONTHS, PAYMENTTERMTYPE, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDPaymentTerms(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "PAYMENTTERMS";
		TABLENAME_ID = "PAYMENTTERMS_ID";
		// getParams(11) must match the eleven names in COLUMNS, with the id first as create binds
		// it.
		CREATE = "insert into PAYMENTTERMS (" + COLUMNS + ") values (" + getParams(11) + ")";
		// Unlike CREATE, the id is the last placeholder here, which is why store binds pt.getID()
		// at the end.
		STORE = "update PAYMENTTERMS set CODE = ?, DISCOUNTDAYS = ?, DISCOUNTDAYS2 = ?, NETPAYMENTDAYS = ?, PAYMENTDISCOUNT = ?, PAYMENTDISCOUNT2 = ?, "
				+ "NETPAYMENTMONTHS = ?, PAYMENTTERMTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PAYMENTTERMS_ID = ?";
		LOAD = "select " + COLUMNS + " from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
		REMOVE = "delete from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
	}

	@PostConstruct
	public void initialize() {
		// Runs once the bean is built, so the description loads and stores below go to
		// PAYMENTTERMS_DESC.
		pdDescriptionObject.initialize("PAYMENTTERMS_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only three properties can be filtered on, case-insensitively, so "ID" and
		// "paymentterms_id" both map to the key; any other, such as "netPaymentDays", throws
		// IllegalArgumentException.
		if (property.equalsIgnoreCase("id") || property.equalsIgnoreCase("PAYMENTTERMS_ID")) {
			return "PAYMENTTERMS_ID";
		}
		if (property.equalsIgnoreCase("code")) {
			return "CODE";
		}
		if (property.equalsIgnoreCase("paymentTermType")) {
			return "PAYMENTTERMTYPE";
		}
		throw new IllegalArgumentException("Wrong property : " + property + " in PDPaymentTerms");
	}

	private void fill(ResultSet rs, PaymentTerms pt) throws SQLException {
		// The counter walks COLUMNS in order, so for example NETPAYMENTMONTHS is column 8 and
		// TIMESTAMP is column 11.
		int i = 1;
		pt.setID(rs.getLong(i++));
		pt.setCode(rs.getString(i++));
		pt.setDiscountDays(rs.getInt(i++));
		pt.setDiscountDays2(rs.getInt(i++));
		pt.setNetPaymentDays(rs.getInt(i++));
		pt.setPaymentDiscount(rs.getDouble(i++));
		pt.setPaymentDiscount2(rs.getDouble(i++));
		pt.setNetPaymentMonths(rs.getInt(i++));
		pt.setPaymentTermType(rs.getByte(i++));
		pt.setSystemUserID(rs.getLong(i++));
		pt.setTimestamp(rs.getTimestamp(i++));
	}

	@Override
	public ArrayList<PaymentTerms> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria leave where null, so every row is returned, sorted by CODE.
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PaymentTerms> al = new ArrayList<PaymentTerms>();
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from PAYMENTTERMS"
					+ (where == null ? "" : " where " + where) + " order by CODE");
			// Placeholders exist only when there is a where clause; doBindVariables fills those
			// that getSQLWhere built from the same criteria.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PaymentTerms pt = new PaymentTerms();
				fill(rs, pt);
				// Descriptions are loaded with one call per row read.
				pt.setAllDescriptions(pdDescriptionObject.loadDescriptions(pt.getID()));
				al.add(pt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PaymentTerms pt) throws Exception {
		ResultSet rs = null;
		try {
			// The id is the only parameter of LOAD.
			DbUtils.bind(stmt, pt.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException carrying NO_DATA_FOUND as its vendor
			// code.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			fill(rs, pt);
			pt.setAllDescriptions(pdDescriptionObject.loadDescriptions(pt.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, PaymentTerms pt, long sysUserID) throws Exception {
		// A positive id set by the caller is kept; an id of 0 or less draws the next id of the
		// table.
		long id = pt.getID() > 0 ? pt.getID() : getTableNextID(Transaction.getConnection(), "PAYMENTTERMS");
		DbUtils.bind(stmt, id, pt.getCode(), pt.getDiscountDays(), pt.getDiscountDays2(), pt.getNetPaymentDays(), pt.getPaymentDiscount(),
				pt.getPaymentDiscount2(), pt.getNetPaymentMonths(), pt.getPaymentTermType(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The object gets its id only after the insert has run, and its descriptions are stored
		// under the same id.
		pt.setID(id);
		pdDescriptionObject.storeDescriptions(id, sysUserID, pt.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PaymentTerms pt, long sysUserID) throws Exception {
		DbUtils.bind(stmt, pt.getCode(), pt.getDiscountDays(), pt.getDiscountDays2(), pt.getNetPaymentDays(), pt.getPaymentDiscount(),
				pt.getPaymentDiscount2(), pt.getNetPaymentMonths(), pt.getPaymentTermType(), sysUserID, new Timestamp(System.currentTimeMillis()),
				pt.getID());
		// Zero updated rows means no row has this id, which is raised as NO_DATA_FOUND instead of
		// passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(pt.getID(), sysUserID, pt.getAllDescriptions());
	}
}
