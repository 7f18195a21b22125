package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.GLExport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

	@Override
	public void setLockAndGetUpdateInfo(boolean lockAndGetUpdateInfo) {
		if (!lockAndGetUpdateInfo)
			LOCK_AND_GET_UPD_INFO = null;
		else {
			LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from artransaction where artransaction_id  = ? for update ";
		}

	}

	private IPDCustomer pdCustomer;
	private IPDBusinessUnit pdBusinessUnit;

	@Override
	public void loadInfo(PreparedStatement ps, ARTransaction arTransaction) throws Exception {
		ResultSet rs = null;

		try {

			ARTransaction obj = arTransaction;
			ps.setLong(1, obj.getID());
			rs = ps.executeQuery();

			int i = 1;
			// A missing row is reported as an SQLException carrying NO_DATA_FOUND rather than
			// leaving the object half-filled.
			if (rs.next()) {
				obj.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(i++)));
				obj.setBillToCustomerLinK(new CustomerLink(rs.getLong(i++)));
				// getLong returns 0 for SQL NULL, so wasNull() right after the read is what tells
				// an absent link from id 0. It must come before the next get call.
				long id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setDelToCustomerLink(null);
				else
					obj.setDelToCustomerLink(new CustomerLink(id));
				obj.setArtransactionDate(rs.getDate(i++));
				obj.setDebitCredit(rs.getString(i++));
				obj.setARTransactionType(new ARTransactionType(rs.getLong(i++)));
				obj.setCurrency(new Currency(rs.getLong(i++)));
				obj.setAmount(rs.getDouble(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setRoute(null);
				else
					obj.setRoute(new Route(id));
				obj.setPaymenttype(rs.getInt(i++));
				obj.setRemitIdentification(rs.getString(i++));
				obj.setInvoiceNumber(rs.getLong(i++));
				obj.setRemark(rs.getString(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setRemitBatch(null);
				else
					obj.setRemitBatch(new RemitBatch(id));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setInvoiceHeader(null);
				else
					obj.setInvoiceHeader(new InvoiceHeader(id));

				obj.setSystemUserID(rs.getLong(i++));
				obj.setTimestamp(rs.getTimestamp(i++));
				obj.setExportStatus(rs.getInt(i++));

				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setARBalance(null);
				else
					obj.setARBalance(new ARBalance(id));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setParentARTransaction(null);
				else {
					obj.setParentARTransaction(new ARTransaction(id));
					obj.setAmountChildRecords(getAmountChildRecords(Transaction.getConnection(), obj.getID()));
				}
				String commCalculated = rs.getString(i++);
				// Any value other than exactly "Y", including NULL, reads as false. The open flag
				// below compares case-insensitively.
				obj.setCommissionCalculated("Y".equals(commCalculated));
				obj.setProcessBusinessUnitID(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(i++)));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setClientLink(null);
				else
					obj.setClientLink(new ClientLink(id));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setGlexport(null);
				else
					obj.setGlexport(new GLExport(id));
				obj.setOriginalArtransaction(rs.getLong(i++));
				obj.setOrigin(rs.getInt(i++));
				obj.setTotalAppliedAmount(rs.getDouble(i++));

				obj.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(i++)));
				obj.setExchangeRateDate(rs.getDate(i++));
				obj.setExchangeRate(rs.getDouble(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
					obj.setPlantCountryCurrency(null);
				else
					obj.setPlantCountryCurrency(new Currency(id));
			} else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		} finally {
			// A failure while closing the result set is only logged, so it never hides an
			// exception thrown by the read itself.
			try {
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}

	@Override
	public void loadDetails(ARTransaction arTransaction) throws ServerArchipelException {
		ARTransaction artrans = arTransaction;
		genericLoadInfo(artrans.getCurrency());
		// One customer lookup covers bill-to. Deliver-to reuses that result when both links share
		// an id, saving a second query.
		Customer cust = pdCustomer.getCustomerMinimalInfo(artrans.getBillToCustomerLinK().getID());
		artrans.getBillToCustomerLinK().setCustomerNumber(cust.getNumber());
		artrans.getBillToCustomerLinK().setName(cust.getName());

		if (artrans.getDelToCustomerLink() != null) {
			if (artrans.getBillToCustomerLinK().getID() != artrans.getDelToCustomerLink().getID()) {
				cust = pdCustomer.getCustomerMinimalInfo(artrans.getDelToCustomerLink().getID());
			}
			artrans.getDelToCustomerLink().setCustomerNumber(cust.getNumber());
			artrans.getDelToCustomerLink().setName(cust.getName());
		}

		if (artrans.getClientLink() != null)
			loadAdditionalPwbMinimalInfo(artrans);
		genericLoadInfo(artrans.getARTransactionType());
		artrans.setAllARTransactionDetails(genericLoadAll(artrans.getID(), ARTransactionDetail.class));
	}

	/**
	 * Parameter order must match the insert or update statement. On create the new id is bound
	 * first. On store it is bound last, for the where clause. Returns the new id on create and 0
	 * on store.
	 */
	public long createOrStore(PreparedStatement ps, PersistentObject arTransaction, long systemUserID, boolean create) throws Exception {
		java.sql.Connection con = null;
		long idReceived = 0;
		ARTransaction obj = (ARTransaction) arTransaction;
		int i = 1;

		if (create) {

			con = Transaction.getConnection();
			// The id is fetched and set on the object before any binding, so the -1 rule for the
			// original transaction below can already use it on create.
			idReceived = getTableNextID(con, "ARTRANSACTION");
			ps.setLong(i++, idReceived);
			arTransaction.setID(idReceived);

		}

		ps.setLong(i++, obj.getBusinessUnit().getID());
		ps.setLong(i++, obj.getBillToCustomerLinK().getID());

		if (obj.getDelToCustomerLink() != null)
			ps.setLong(i++, obj.getDelToCustomerLink().getID());
		else
			ps.setNull(i++, Types.NUMERIC);

		ps.setDate(i++, obj.getArtransactionDate());
		ps.setString(i++, obj.getDebitCredit());
		ps.setLong(i++, obj.getARTransactionType().getID());
		ps.setLong(i++, obj.getCurrency().getID());
		ps.setDouble(i++, obj.getAmount());
		if (obj.getRoute() != null)
			ps.setLong(i++, obj.getRoute().getID());
		else
			ps.setNull(i++, Types.NUMERIC);
		ps.setInt(i++, obj.getPaymenttype());
		ps.setString(i++, obj.getRemitIdentification());
		ps.setLong(i++, obj.getInvoiceNumber());
		ps.setString(i++, obj.getRemark());
		if (obj.getRemitBatch() != null)
			ps.setLong(i++, obj.getRemitBatch().getID());
		else
			ps.setNull(i++, Types.NUMERIC);

		if (obj.getInvoiceHeader() != null)
			ps.setLong(i++, obj.getInvoiceHeader().getID());
		else
			ps.setNull(i++, Types.NUMERIC);

		ps.setLong(i++, systemUserID);
		// The timestamp is always the current server time, whatever the object holds. The user is
		// always the caller's systemUserID.
		ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		ps.setLong(i++, obj.getExportStatus());
		if (obj.getARBalance() == null)
			ps.setNull(i++, Types.NUMERIC);
		else
			ps.setLong(i++, obj.getARBalance().getID());
		if (obj.getParentARTransaction() == null)
			ps.setNull(i++, Types.NUMERIC);
		else
			ps.setLong(i++, obj.getParentARTransaction().getID());
		ps.setString(i++, obj.isCommissionCalculated() ? "Y" : "N");
		ps.setLong(i++, obj.getProcessBusinessUnit().getID());

		if (obj.getClientLink() == null)
			ps.setNull(i++, Types.NUMERIC);
		else
			ps.setLong(i++, obj.getClientLink().getID());
		
		// 0 stores NULL, and -1 makes the transaction its own original. Any other value is stored
		// as is. For example, a new row given id 500 with -1 is stored with original 500. The
		// invoices query relies on that self-reference.
		if (obj.getOriginalArtransaction() == 0)
			ps.setNull(i++, Types.NUMERIC);
		else if (obj.getOriginalArtransaction() == -1)
			ps.setLong(i++, arTransaction.getID());
		else
			ps.setLong(i++, obj.getOriginalArtransaction());

		ps.setInt(i++, obj.getOrigin());

		ps.setDouble(i++, obj.getTotalAppliedAmount());

		ps.setString(i++, obj.isIsOpen_YN() ? "Y" : "N");
		ps.setDate(i++, obj.getExchangeRateDate());
		ps.setDouble(i++, obj.getExchangeRate());
		if (obj.getPlantCountryCurrency() != null)
			ps.setLong(i++, obj.getPlantCountryCurrency().getID());
		else
			ps.setNull(i++, Types.NUMERIC);
		
		if (!create)
			ps.setLong(i++, arTransaction.getID());

		int ret = ps.executeUpdate();
		// An update that touches no row means the id no longer exists and is reported as
		// NO_DATA_FOUND. Inserts are not checked this way.
		if (!create && ret == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return idReceived;
	}

	@Override
	public long create(PreparedStatement ps, ARTransaction arTransaction, long systemUserID) throws Exception {

		return createOrStore(ps, arTransaction, systemUserID, true);
	}

	@Override
	public void store(PreparedStatement ps, ARTransaction arTransaction, long systemUserID) throws Exception {

		createOrStore(ps, arTransaction, systemUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(ARTransaction arTransaction) throws ServerArchipelException {
		// Create and store both persist the detail lines the same way, keyed by this transaction's
		// id.
		actionsAfterStorePO(arTransaction);

	}

	@Override
	protected void actionsAfterStorePO(ARTransaction arTransaction) throws ServerArchipelException {
		ARTransaction artrans = arTransaction;
		genericStoreAll(artrans.getID(), artrans.getAllARTransactionDetails());
	}

	@Override
	protected void actionsBeforeCreatePO(ARTransaction arTransaction) throws ServerArchipelException {
		// Create never compares against a stored amount, since no stored row exists yet.
		actionsBeforeStorePO(arTransaction, false);
	}

	@Override
	protected void actionsBeforeStorePO(ARTransaction obj) throws ServerArchipelException {
		actionsBeforeStorePO(obj, false);
	}

	protected void actionsBeforeStorePO(PersistentObject arTransaction, boolean verifyExistingAr) throws ServerArchipelException {
		ARTransaction artrans = (ARTransaction) arTransaction;
		try {
			if (verifyExistingAr) {
				ARTransaction oldArTransaction = new ARTransaction();
				oldArTransaction.setID(arTransaction.getID());
				load(oldArTransaction);
				// Only debit transactions whose amount differs from the stored row are recorded.
				// The old amount and today's date go into the remark, cut to at most 29
				// characters. For example, a 40-character text keeps its first 29.
				if ("D".equals(oldArTransaction.getDebitCredit()) && oldArTransaction.getAmount() != artrans.getAmount()) {
					// keep the old amount and the change date in the remark, then log the change
					try {
						String remarkMessagePre = new StringBuilder("OldAmount:").append(oldArTransaction.getAmount()).append("/D:")
								.append(new Date(System.currentTimeMillis())).toString();
						artrans.setRemark(remarkMessagePre.substring(0, remarkMessagePre.length() < 30 ? remarkMessagePre.length() : 29));
						// The exception is thrown and caught at once so the change goes to the log
						// with a stack trace without stopping the save.
						throw new ServerArchipelException(new StringBuilder("Amount changed for arTransaction id:").append(artrans.getID()).append("oldAmount:")
								.append(oldArTransaction.getAmount()).toString());
					} catch (Exception e) {
						ExceptionHandlerServer
								.addToLogOnly(new StringBuilder(String.valueOf(e.getMessage())).append((Object) ABSUtil.formatStackTrace(e)).toString());
					}

				}
			}
		} catch (Exception e) {

		}
		// When no processing business unit is set, it defaults to the transaction's own business
		// unit.
		if (artrans.getProcessBusinessUnit()==null) {
			artrans.setProcessBusinessUnitID(new BusinessUnit(artrans.getBusinessUnit().getID()));
		}
	}

	private String getSqlForInvoicesTabFromCustFinDetail(Date dateFrom, long businessUnitID, boolean selectOnlyInvoiceTransactions) {

		return getSqlForInvoicesTabFromCustFinDetail(dateFrom, businessUnitID, selectOnlyInvoiceTransactions, true, true);

	}

	private String getSqlForInvoicesTabFromCustFinDetail(Date dateFrom, long businessUnitID, boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions,
			boolean isCustomerDebtor) {

		// The sort keys are columns 1, 21 and 26: invoice number, invoice header id and
		// transaction type number. Reordering the select list changes the sort.
		return getSqlForInvoicesTabFromCustFinDetail(dateFrom, businessUnitID, true, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor)
				+ " order by 1, 21, 26 ";

	}

	private String getSqlForInvoicesTabFromCustFinDetail(Date dateFrom, long businessUnitID, boolean withInvoiceHeaderExtraInfo, boolean selectOnlyInvoiceTransactions,
			boolean includePwbTransactions, boolean isCustomerDebtor) {

		// The bill-to/deliver-to part and the pay-by part are concatenated as they are, so the
		// second part supplies its own joining text.
		String sql = getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(dateFrom, businessUnitID, withInvoiceHeaderExtraInfo, selectOnlyInvoiceTransactions,
				includePwbTransactions, isCustomerDebtor)
				+ getSqlForInvoicesTabFromCustFinDetailForPayByCust(dateFrom, businessUnitID, withInvoiceHeaderExtraInfo, selectOnlyInvoiceTransactions,
						includePwbTransactions, isCustomerDebtor);

		return sql;
	}

	private String getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(Date dateFrom, long businessUnitID, boolean withInvoiceHeaderExtraInfo,
			boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions, boolean isCustomerDebtor) {
		String sql = "select a.invoicenumber, a.totalappliedamount, a.amount, a.artransaction_id, a.businessunit_id, a.billtocustomer_link_id,  a.deltocustomer_link_id, a.artransactiondate, a.debitcredit,  a.artransactiontype_id, a.currency_id,  a.route_id, a.paymenttype, a.remitidentification, null, a.remark, null, a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, ih.splitupcode, ih.splitupdescription, ih.deltocity, a1.typenumber, "
				+ getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR, "
				+ "cl.customernumber, cl.name " + ", (select c.invoiceamountdecimals from currency c where a.currency_id = c.currency_id) invoiceamountdecimals"
				+ ", (select c.debtor_id from customer c where c.customer_id = a.deltocustomer_link_id) newDebtorID, ifq.invoicefrequencynumber "
				+ ", ihe.paymenttermsduedate " + ",(select r.Routenumber||'*'||r.drivingday_id||'*'||r.description from route r where r.route_id = a.route_id) routeinfo,"
				+ " (select billTo.Customernumber from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToCustomernumber,\n"
				+ " (select billTo.Name from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToName, \n"
				+ " (select p.code from  businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
				+ "                                                            and  processedBU.Plant_Id = p.plant_id) plantCode,\n "
				+ " (select p.name from businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"
				+ "                                                            and processedBU.Plant_Id = p.plant_id) plantName \n"
				+ "       ,(select sum(ac.amount) \n"
				+ "         from cashapplication c, artransaction ac, artransactiontype art \n"
				+ "         where art.artransactiontype_id = ac.artransactiontype_id \n"
				+ "         and ac.artransaction_id = c.creditartransaction_id\n"
				+ "         and  art.typenumber = 4 and art.debitcredit = 'C'\n"
				+ "         and c.debitartransaction_id = a.artransaction_id "
				+ "         and c.unapplied_yn = 'N' ) discount, "
				+ "          a.isopen_yn," + " case (select count(ca.cashapplication_id)\n"
				+ "              from cashapplication ca\n"
				+ "             where ca.debitartransaction_id = a.artransaction_id\n"
				+ "               and ca.unapplied_yn = 'N') when 0 then 'N'\n"
				+ "               else 'Y' end, "
				+ "ih.documenttype "
				+ "from artransaction a  "
				+ "   left outer join (route join day on day.day_id = route.drivingday_id) on a.route_id = route.route_id "
				+ "   left outer join customer_link cl on a.deltocustomer_link_id = cl.customer_link_id "
				+ "   left outer join (invoiceheader ih join invoiceheaderextrainfo ihe on ihe.invoiceheader_id = ih.invoiceheader_id \n"
				+ "   join invoicefrequency ifq on ifq.invoicefrequency_id = ih.invoicefrequency_id) on ih.invoiceheader_id = a.invoiceheader_id "
				+ ", artransactiontype a1 ";

		// Each optional filter ends with "and", so the fixed conditions that follow always close
		// the clause. Parameters bind in this order: the date when given, then the customer link,
		// then the business unit unless it is -1.
		sql += " where ";
		// Without a start date, only open transactions are selected.
		if (dateFrom != null)
			sql += " a.artransactiondate >= ? and  ";
		else
			sql += " a.isopen_yn = 'Y' and ";
		// The customer parameter matches the bill-to link for debtors and the deliver-to link
		// otherwise.
		if (isCustomerDebtor)
			sql += "  a.billtocustomer_link_id = ? and";
		else
			sql += "  a.Deltocustomer_Link_Id = ? and";
		if (businessUnitID != -1)
			sql += " a.businessunit_id = ? and  ";
		// Only debits are kept. The typenumber filter selects type 1 only, or excludes types 2 and
		// 4, depending on selectOnlyInvoiceTransactions.
		sql += " a.artransactiontype_id = a1.artransactiontype_id and " + " a.debitcredit = 'D' and "
				+ (selectOnlyInvoiceTransactions ? " a1.typenumber = 1 and " : " a1.typenumber <> 4 and a1.typenumber <> 2 and ")
				+ " (a.parentartransaction_id is null or a.parentartransaction_id = a.artransaction_id)  ";
		// Only rows that are their own original transaction qualify. This is the self-reference
		// written when originalArtransaction is -1.
		sql += " and  a.originaltransaction_id = a.artransaction_id ";
		if (!includePwbTransactions)
			sql += " and a.client_link_id IS NULL ";
		return sql;
	}
}
