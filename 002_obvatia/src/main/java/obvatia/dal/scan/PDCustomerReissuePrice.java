/*
 * Reads and writes customer reissue prices through the base delegate, which runs the CREATE, LOAD,
 * STORE and REMOVE statements set in the constructor and hands them to create, loadInfo and store
 * to bind and execute. getCollection and getActualPrice first query only IDs and then call load
 * for each one, so every returned price costs one more query.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reissue prices of a product list line of a customer (table CUSTOMERREISSUEPRICE): the price
 * charged when a garment is issued again, valid from STARTDATE to ENDDATE.
 */
@Repository
public class PDCustomerReissuePrice extends PersistenceDelegate<CustomerReissuePrice> implements IPDCustomerReissuePrice {

	public PDCustomerReissuePrice() {
		TABLENAME = "CUSTOMERREISSUEPRICE";
		TABLENAME_ID = "CUSTOMERREISSUEPRICE_ID";
		// CREATE has five placeholders; the start date is filled by the database with
		// current_date, so a new price counts from the day it is inserted, and the end date is not
		// written.
		CREATE = "insert into CUSTOMERREISSUEPRICE (customerreissueprice_id, productlistpercustomer_id, price, startdate, systemuser_id, timestamp) values (?, ?, ?, current_date, ?, ?)";
		LOAD = "select crp.customerreissueprice_id, crp.price, crp.systemuser_id, crp.timestamp, crp.productlistpercustomer_id from CUSTOMERREISSUEPRICE crp where crp.customerreissueprice_id = ? ";
		// STORE changes only the price and the audit columns; the product list line and the dates
		// keep their values from the insert.
		STORE = "update CUSTOMERREISSUEPRICE set price = ?, systemuser_id = ?, timestamp = ? where customerreissueprice_id = ? ";
		REMOVE = "delete from CUSTOMERREISSUEPRICE where customerreissueprice_id = ? ";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerReissuePrice p, long sysUserID) throws Exception {
		// The ID is taken from the sequence first because it fills the first placeholder; it is
		// put on the object only after executeUpdate returns without an exception.
		long id = getSequenceNextVal(Transaction.getConnection(), "SEQ_CUSTOMERREISSUEPRICE");
		DbUtils.bind(stmt, id, p.getProductListPerCustomerID(), p.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		p.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerReissuePrice p, long sysUserID) throws Exception {
		DbUtils.bind(stmt, p.getPrice(), sysUserID, new Timestamp(System.currentTimeMillis()), p.getID());
		// Zero updated rows means no row has this ID; this is reported as an SQLException carrying
		// the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerReissuePrice p) throws Exception {
		stmt.setLong(1, p.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns are read by position in LOAD's select order; column 1, the ID, is skipped
			// because the object already holds it, and the start and end dates are not read.
			p.setPrice(rs.getDouble(2));
			p.setSystemUserID(rs.getLong(3));
			p.setTimestamp(rs.getTimestamp(4));
			p.setProductListPerCustomerID(rs.getLong(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The prices of one product list line: condition "productListPerCustomer" (its ID); all without it. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("productListPerCustomer");
		// plpcID stays null when there are no criteria, no such condition, or a null value; a
		// non-null value must be a Number.
		Long plpcID = co == null || co.value == null ? null : Long.valueOf(((Number) co.value).longValue());
		ArrayList list = new ArrayList();
		try {
			// plpcID is bound twice, so when it is null "? is null" holds and every price is
			// returned; the results come in start date order.
			for (Long id : UniqueItemPDHelper.longs("select crp.customerreissueprice_id from CUSTOMERREISSUEPRICE crp where (? is null or crp.productlistpercustomer_id = ?)"
					+ " order by crp.startdate", plpcID, plpcID)) {
				CustomerReissuePrice p = new CustomerReissuePrice(id.longValue());
				load(p);
				list.add(p);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		return list;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The price of the product list line valid on the date (the latest started); null without one. */
	@Override
	public CustomerReissuePrice getActualPrice(long productListPerCustomerID, Date date) throws ServerArchipelException {
		long id = -1;
		try {
			id = UniqueItemPDHelper.firstLong("select crp.customerreissueprice_id from CUSTOMERREISSUEPRICE crp where crp.productlistpercustomer_id = ?"
					+ " and (crp.startdate is null or crp.startdate <= ?) and (crp.enddate is null or crp.enddate >= ?) order by crp.startdate desc", -1,
					productListPerCustomerID, date, date);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// id stays -1 when the query throws and the handler returns; no matching row or an ID of
		// zero or less also gives null.
		if (id <= 0) {
			return null;
		}
		CustomerReissuePrice p = new CustomerReissuePrice(id);
		load(p);
		return p;
	}
}
