package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer{
	private IPDContactPerson pdContactPerson;
	private IPDCustomerBillingComment pdCustomerBillingComment;

	@Override
	public PersistentObject getCustomerForStatement(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			String sqlStatement =
					"select C.CUSTOMERNUMBER,\r\n" +
					"       C.NAME,\r\n" +
					"       C.PAYMENTMETHOD,\r\n" +
					"       D.CUSTOMER_ID,\r\n" +
					"       D.CUSTOMERNUMBER,\r\n" +
					"       D.NAME,\r\n" +
					"       D.CURRENCY_ID,\r\n" +
					"       D.PAYMENTMETHOD,\r\n" +
					"       D.PAYMENTTYPE,\r\n" +
					"       A.ADDRESS_ID,\r\n" +
					"       A.COUNTY,\r\n" +
					"       A.CITY,\r\n" +
					"       A.STATE,\r\n" +
					"       A.ZIPCODE,\r\n" +
					"       A.STREET,\r\n" +
					"       A.STREET2,\r\n" +
					"       B.STATEMENTFREQUENCY_ID,\r\n" +
					"       B.FINANCECHARGEPUTON,\r\n" +
					"       B.FINANCECHARGEDAYS,\r\n" +
					"       B.GENERATEPAYMENT,\r\n" +
					"       B.PROFILENUMBER,\r\n" +
					"       B.STATEMENTPERCUSTOMER,\r\n" +
					"       B.STATEMENTCUTOFFDATE,\r\n" +
					"       B.SENDSTATEMENTBYEMAIL,\r\n" +
					"       R.INVOICEAMOUNTDECIMALS,\r\n" +
					"       C.LEGALNAME,\r\n" +
					"       D.LEGALNAME,\r\n" +
					"       C.VISITADDRESS_ID,\r\n" +
					"       C.ACTIVE\r\n" +
					"  from CUSTOMER C, CUSTOMER D\r\n" +
					"  left outer join ADDRESS A\r\n" +
					"    on D.INVOICEADDRESS_ID = A.ADDRESS_ID, CUSTOMERBILLINGINFO B, CURRENCY R\r\n" +
					" where C.CUSTOMER_ID = ?\r\n" +
					"   and C.DEBTOR_ID = D.CUSTOMER_ID\r\n" +
					"   and B.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
					"   and D.CURRENCY_ID = R.CURRENCY_ID\r\n ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// At most one row is read; if the customer id, its debtor, billing info or currency
			// row is missing, the inner joins yield no row and null is returned.
			if (rs.next())
			{
				cust = new Customer(customerID);
				// Column positions follow the select list exactly; adding, removing or reordering
				// a selected column requires moving the matching getter here, since idx only
				// counts upward.
				int idx = 1;
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				cust.setPaymentMethod(rs.getInt(idx++));

				Debtor debtor = new Debtor(rs.getLong(idx++));
				debtor.setNumber(rs.getLong(idx++));
				debtor.setName(rs.getString(idx++));

				Currency c = new Currency(rs.getLong(idx++));
				debtor.setCurrency(c);

				debtor.setPaymentMethod(rs.getInt(idx++));
				debtor.setPaymentType(rs.getInt(idx++));

				// The invoice address is left-joined, so a debtor without one still yields a row;
				// getLong then returns 0 and the address fields come back null.
				Address ad = new Address(rs.getLong(idx++));
				ad.setCounty(rs.getString(idx++));
				ad.setCity(rs.getString(idx++));
				ad.setState(rs.getString(idx++));
				ad.setZipCodeNotNull(rs.getString(idx++));
				ad.setStreet(rs.getString(idx++));
				ad.setStreet2(rs.getString(idx++));
				cust.setMailAddress(ad);

				// Billing info is keyed by the debtor's id, not the customer's, because
				// CUSTOMERBILLINGINFO is joined on D.CUSTOMER_ID.
				CustomerBillingInfo cb = new CustomerBillingInfo(debtor.getID());
				// The contact person lookup runs on the same connection between column reads; it
				// must not consume columns, so idx is untouched here.
				cb.setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				cb.setContactPerson(pdContactPerson.getInvoiceContactPerson(debtor.getID()));
				cb.setFinanceChargePutOn(rs.getInt(idx++));
				cb.setFinanceChargeDays(rs.getInt(idx++));
				cb.setGeneratePayment(rs.getInt(idx++));
				cb.setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
				cb.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
				cb.setStatementCutOffDate(rs.getDate(idx++));
				cb.setSendStatementByEMail("Y".equals(rs.getString(idx++)));
				// Decimal places are stored on the shared Currency object already attached to the
				// debtor, so the debtor sees the value too.
				c.setInvoiceAmountDecimals(rs.getInt(idx++));
				cust.setLegalName(rs.getString(idx++));
				debtor.setLegalName(rs.getString(idx++));
				// Only the visit address id comes from this query; genericLoadInfo then fills the
				// rest of that address in a separate load.
				cust.setVisitAddress(new Address(rs.getLong(idx++)));
				genericLoadInfo(cust.getVisitAddress());
				debtor.setCustomerBillingInfo(cb);
				debtor.setStatementComment(pdCustomerBillingComment.loadStatementComment(debtor.getID()));
				cust.setDebtor(debtor);
				// ACTIVE is the last selected column, so this read must stay last.
				cust.setActive("Y".equals(rs.getString(idx++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cust;
	}

	@Override
	public PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException
	{
		// The min and max lookups differ only in the first flag and the seventh argument; all
		// other arguments are identical.
		return getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, true, false, true, -1, false, false, null);
	}

	@Override
	public PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id) throws ServerArchipelException
	{
		return getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, true, false, false, -1, false, false, null);
	}

	@Override
	public void setCustomerInactive(Customer customer, java.sql.Date inactiveDate) throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID;
		// The session user and the current time are recorded with the change so the row shows who
		// deactivated it and when.
		sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		try {
			// No check of the update count: an unknown customer id changes nothing and raises no
			// error.
			String sqlStatement = "UPDATE CUSTOMER  SET DATEINACTIVE = ? , SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timeStamp);
			stmt.setLong(4, customer.getID());
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
}
