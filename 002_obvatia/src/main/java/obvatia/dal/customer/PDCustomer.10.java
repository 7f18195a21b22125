package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.VisitingMonth;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDCustomerBillingComment pdCustomerBillingComment;
	private IPDClientBillingInfo pdClientBillingInfo;
	private IPDDialogFlexFields pdDialogFlexFields;

	public void loadInfo(PreparedStatement stmt, Customer obj) throws Exception {
		ResultSet rs = null;
		try {
			// These feature checks run before the query, and their results are not used here.
			hasCappedClientInvoices();
			hasResidentialFlatRate();
			Customer customer = obj;
			int index = 1;
			stmt.setLong(index, customer.getID());
			rs = stmt.executeQuery();
			// Only the first row is read; the statement binds a single customer ID at position 1.
			if (rs.next()) {
				readDataIntoObject(rs, customer, 1, true);
			} else {
				// An empty result is raised as an SQLException carrying the NO_DATA_FOUND code, so
				// callers can tell a missing customer apart from other SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	public void loadDetails(Customer obj) throws ServerArchipelException {
		loadCustomerDetails(obj, true);
	}

	/**
	 * Loads only the internet-ordering and locker-management parts needed by the web side. A
	 * missing row for either is logged and the customer is left without that part.
	 */
	public void loadDetailForWeb(Customer c) throws ServerArchipelException {
		if (c.isInternetOrdering()) {
			try {
				c.setCustomerInternetOptions(new CustomerInternetOptions(c.getID()));
				genericLoadInfo(c.getCustomerInternetOptions(), false);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			}
		}
		if (c.isLockerManagement()) {
			try {
				CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
				genericLoadInfo(clm, false);
				c.setCustomerLockerManagement(clm);
			} catch (NoDataFoundException ndfe) {
				ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
			}
		}
	}

	/**
	 * Fills in every related object of the customer. Order matters where later steps read earlier
	 * results: the debtor is settled before its ID is compared again below. Optional parts whose
	 * rows are missing are skipped or set to null, while a missing row for a mandatory part
	 * propagates as an exception.
	 */
	public void loadCustomerDetails(PersistentObject obj, boolean withDeliverySchemes) throws ServerArchipelException {
		Customer c = (Customer) obj;
		if (c.getDebtor() == null) {
			c.setDebtor(new Debtor(c.getID()));
		}
		// When the customer is its own debtor, the debtor fields are copied from the customer
		// itself instead of being read again; otherwise the debtor is fetched as a separate
		// minimal record.
		if (c.getID() == c.getDebtor().getID()) {
			c.getDebtor().setNumber(c.getNumber());
			c.getDebtor().setName(c.getName());
			c.getDebtor().setActive(c.isActive());
			c.getDebtor().setDateActive(c.getDateActive());
			c.getDebtor().setDateInactive(c.getDateInactive());
			c.getDebtor().setInformPriceUpdate(c.isInformPriceUpdate());
			c.getDebtor().setBonus(c.getBonus());
			c.getDebtor().setBonusInterval(c.getBonusInterval());
			c.getDebtor().setBonusPayable(c.isBonusPayable());
		} else {
			CustomerBillingInfo cbi;
			Customer debtor = getCustomerMinimalInfo(c.getDebtor().getID());
			c.getDebtor().setNumber(debtor.getNumber());
			c.getDebtor().setName(debtor.getName());
			c.getDebtor().setPaymentType(debtor.getPaymentType());
			c.getDebtor().setOwnedContainer(debtor.getOwnedContainer());
			c.getDebtor().setEdiMethod(debtor.getEdiMethod());
			c.getDebtor().setActive(debtor.isActive());
			c.getDebtor().setDateInactive(debtor.getDateInactive());
			c.getDebtor().setInformPriceUpdate(debtor.isInformPriceUpdate());
			// The billing info is keyed by the debtor's ID but linked back to this customer; if no
			// row exists it is still attached, just without the 'U' flag.
			cbi = new CustomerBillingInfo();
			cbi.setID(debtor.getID());
			cbi.setCustomer(c);
			try {
				genericLoad(cbi);
				// The 'U' flag is set only after a successful load, so a record that was never
				// found keeps its default flag.
				cbi.setDbFlag('U');
			} catch (NoDataFoundException e) {
			}
			c.getDebtor().setCustomerBillingInfo(cbi);
			c.getDebtor().setBonus(debtor.getBonus());
			c.getDebtor().setBonusInterval(debtor.getBonusInterval());
			c.getDebtor().setBonusPayable(debtor.isBonusPayable());
		}
		genericLoadInfo(c.getDefaultBU());
		// The master account follows the same rule as the debtor: copy from the customer when it
		// is its own master account, otherwise fetch it.
		if (c.getID() == c.getMasterAccount().getID()) {
			c.getMasterAccount().setNumber(c.getNumber());
			c.getMasterAccount().setName(c.getName());
			c.getMasterAccount().setBonus(c.getBonus());
			c.getMasterAccount().setBonusInterval(c.getBonusInterval());
			c.getMasterAccount().setBonusPayable(c.isBonusPayable());
		} else {
			Customer macc = getCustomerMinimalInfo(c.getMasterAccount().getID());
			c.getMasterAccount().setNumber(macc.getNumber());
			c.getMasterAccount().setName(macc.getName());
			c.getMasterAccount().setEdiMethod(macc.getEdiMethod());
			c.getMasterAccount().setOwnedContainer(macc.getOwnedContainer());
			c.getMasterAccount().setActive(macc.isActive());
			c.getMasterAccount().setDateInactive(macc.getDateInactive());
			c.getMasterAccount().setBonus(macc.getBonus());
			c.getMasterAccount().setBonusInterval(macc.getBonusInterval());
			c.getMasterAccount().setBonusPayable(macc.isBonusPayable());
		}
		genericLoadInfo(c.getMarketSegment());
		genericLoadInfo(c.getSalesArea());
		genericLoadInfo(c.getCurrency());
		if (c.getChain() != null) {
			genericLoadInfo(c.getChain());
		}
		genericLoadInfo(c.getCountry());
		genericLoadInfo(c.getLanguage());
		if (c.getInvoiceAddress() != null) {
			genericLoadInfo(c.getInvoiceAddress());
		}
		genericLoadInfo(c.getVisitAddress());
		genericLoadInfo(c.getMailAddress());
		genericLoadInfo(c.getCommunicationMethod());
		genericLoad(c.getDeliveryNoteLayout());
		if (c.getConsignmentNoteLayout() != null) {
			genericLoad(c.getConsignmentNoteLayout());
		}
		if (c.getInvoiceLayout() != null) {
			genericLoadInfo(c.getInvoiceLayout());
		}
		// The options object is attached before loading, so a customer flagged for internet
		// ordering keeps an empty options object when no row exists.
		if (c.isInternetOrdering()) {
			CustomerInternetOptions cio = new CustomerInternetOptions();
			cio.setID(c.getID());
			c.setCustomerInternetOptions(cio);
			try {
				genericLoadInfo(c.getCustomerInternetOptions(), false);
			} catch (NoDataFoundException e) {
			}
		}
		try {
			CustomerEnvInfo cei = new CustomerEnvInfo();
			cei.setID(c.getID());
			genericLoadInfo(cei, false);
			c.setCustomerEnvInfo(cei);
		} catch (NoDataFoundException nfe) {
			// A missing environment row clears any earlier value rather than keeping it.
			c.setCustomerEnvInfo(null);
		}
		// Delivery days are loaded per kind: 1, 2 and 5 select linen, garment and residential days
		// respectively.
		c.setLinenDeliveryDays(loadDeliveryDays(c.getID(), 1));
		c.setGarmentDeliveryDays(loadDeliveryDays(c.getID(), 2));
		c.setPwbDeliveryDays(loadDeliveryDays(c.getID(), 5));
		// Billing info is loaded for the customer itself only when it is its own debtor; for other
		// customers it lives on the debtor.
		if (c.getID() == c.getDebtor().getID()) {
			CustomerBillingInfo cbi = new CustomerBillingInfo();
			cbi.setID(c.getID());
			try {
				genericLoad(cbi);
				cbi.setDbFlag('U');
				c.setCustomerBillingInfo(cbi);
			} catch (NoDataFoundException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
		c.setStatementComment(this.pdCustomerBillingComment.loadStatementComment(c.getID()));
		c.setAllSpecialCharges(this.pdCustomerSpecialCharge.loadAll(c.getID(), false, false, false, true));
		c.setInvoiceComment(this.pdCustomerBillingComment.loadInvoiceComment(c.getID()));
		// Delivery schemes can be left out by callers that do not need them; loadDetails always
		// includes them.
		if (withDeliverySchemes) {
			c.setAllDeliverySchemes(genericLoadAll(c.getID(), CustomerDeliveryScheme.class));
		}
		c.setAllCustomersPerCluster(genericLoadAll(c.getID(), CustomersPerCluster.class));
		c.setTransportArticles(genericLoadAll(c.getID(), CustomerTransportArticle.class));
		c.setCustomerContainerTypes(genericLoadAll(c.getID(), CustomerContainerType.class));
		try {
			CustomerRouteInfo routeInfo = new CustomerRouteInfo(c.getID());
			genericLoadInfo(routeInfo, false);
			c.setCustomerRouteInfo(routeInfo);
		} catch (NoDataFoundException e) {
		}
		c.setNrActiveDepartments(getNrActiveDepartments(c.getID()));
		if (c.isLockerManagement()) {
			try {
				CustomerLockerManagement clm = new CustomerLockerManagement(c.getID());
				genericLoadInfo(clm, false);
				c.setCustomerLockerManagement(clm);
			} catch (NoDataFoundException e) {
			}
		}
		if (hasPWBBASSIS()) {
			loadCustomerResidentialSettings(c);
		}
		// The insurance-company flag is read only when one of these two features is active;
		// otherwise the field keeps whatever value it already had.
		if (hasCappedClientInvoices() || hasResidentialFlatRate()) {
			c.setInsuranceCompany(this.pdClientBillingInfo.isInsuranceCompany(c.getID()));
		}
		// The common customer is first refreshed from its minimal record under this feature, and
		// is later given its short info regardless of the feature.
		if (hasBDE() && c.getCommonCustomer() != null) {
			Customer commonCustomer = getCustomerMinimalInfo(c.getCommonCustomer().getID());
			c.getCommonCustomer().setNumber(commonCustomer.getNumber());
			c.getCommonCustomer().setName(commonCustomer.getName());
			c.getCommonCustomer().setActive(commonCustomer.isActive());
			c.getCommonCustomer().setDateInactive(commonCustomer.getDateInactive());
		}
		if (c.getCustomerRanking() != null) {
			genericLoadInfo(c.getCustomerRanking());
		}
		if (hasBDE()) {
			c.setAllVisitingMonths(genericLoadAll(c.getID(), VisitingMonth.class));
		}
		if (c.getServiceEmployee() != null) {
			genericLoad(c.getServiceEmployee());
		}
		if (c.getServiceTeam() != null) {
			genericLoad(c.getServiceTeam());
		}
		try {
			if (c.getOrderingStockRoom() != null) {
				genericLoadInfo(c.getOrderingStockRoom(), false);
			}
		} catch (NoDataFoundException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		if (c.getCommonCustomer() != null) {
			loadCustomerShortInfo(c.getCommonCustomer());
		}
		if (c.getSalesEmployee1() != null) {
			genericLoad(c.getSalesEmployee1());
		}
		if (c.getSalesEmployee2() != null) {
			genericLoad(c.getSalesEmployee2());
		}
		if (c.getNationalAccount() != null) {
			genericLoadInfo(c.getNationalAccount());
		}
		if (c.getCodeLabelLayout() != null) {
			genericLoadInfo(c.getCodeLabelLayout());
		}
		if (c.getPlantDepartment() != null) {
			genericLoadInfo(c.getPlantDepartment());
		}
		if (c.getInternalBU() != null) {
			genericLoadInfo(c.getInternalBU());
		}
		if (c.getAcquisitionCode() != null) {
			genericLoadInfo(c.getAcquisitionCode());
		}
		if (c.getDeliveryTerm() != null) {
			genericLoadInfo(c.getDeliveryTerm());
		}
		if (c.getInvoiceFrequency() != null) {
			genericLoadInfo(c.getInvoiceFrequency());
			// The description for the session language may be absent; in that case the frequency
			// gets null.
			c.getInvoiceFrequency().setCustLanguageDescription(c.getInvoiceFrequency().getDescription(getSession().getCurrentLanguage()) != null ? c.getInvoiceFrequency().getDescription(getSession().getCurrentLanguage()).getDescription() : null);
		}
		// An ID of zero or below means no scheme is set, so nothing is loaded.
		if (c.getLossGraceScheme() != null && c.getLossGraceScheme().getID() > 0) {
			genericLoadInfo(c.getLossGraceScheme());
			// Unlike the invoice frequency, a missing description here becomes an empty string,
			// not null.
			c.setLossGraceSchemeCurrentLanguageDesc(c.getLossGraceScheme().getDescription(getSession().getCurrentLanguage()) != null ? c.getLossGraceScheme().getDescription(getSession().getCurrentLanguage()).getDescription() : "");
		}
		if (c.getSortCustomer() != null) {
			loadInfo(c.getSortCustomer());
		}
		if (c.getBonusCustomer() != null) {
			// If the bonus customer cannot be loaded, the link is dropped instead of failing the
			// whole load.
			try {
				Customer bonusCustomer = getCustomerMinimalInfo(c.getBonusCustomer().getID());
				c.getBonusCustomer().setNumber(bonusCustomer.getNumber());
				c.getBonusCustomer().setName(bonusCustomer.getName());
				c.getBonusCustomer().setPaymentType(bonusCustomer.getPaymentType());
				c.getBonusCustomer().setOwnedContainer(bonusCustomer.getOwnedContainer());
				c.getBonusCustomer().setEdiMethod(bonusCustomer.getEdiMethod());
				c.getBonusCustomer().setActive(bonusCustomer.isActive());
				c.getBonusCustomer().setDateInactive(bonusCustomer.getDateInactive());
				loadInfo(c.getBonusCustomer());
			} catch (ServerArchipelException e) {
				c.setBonusCustomer(null);
			}
		}
		if (c.getOtherCustomer() != null) {
			// A failing load of the other customer also drops the link rather than aborting.
			try {
				Customer otherCustomer = getCustomerMinimalInfo(c.getOtherCustomer().getID());
				c.getOtherCustomer().setNumber(otherCustomer.getNumber());
				c.getOtherCustomer().setName(otherCustomer.getName());
				c.getOtherCustomer().setPaymentType(otherCustomer.getPaymentType());
				c.getOtherCustomer().setOwnedContainer(otherCustomer.getOwnedContainer());
				c.getOtherCustomer().setEdiMethod(otherCustomer.getEdiMethod());
				c.getOtherCustomer().setActive(otherCustomer.isActive());
				c.getOtherCustomer().setDateInactive(otherCustomer.getDateInactive());
			} catch (ServerArchipelException e) {
				c.setOtherCustomer(null);
			}
		}
		// The second language is loaded only when it is set and the ORS feature is on.
		if (!(c.getSecondLanguage() == null || !hasORS())) {
			genericLoadInfo(c.getSecondLanguage());
		}
		if (hasEDIFaktUS() && c.getEdiInfo() != null && c.getEdiInfo().getID() > 0) {
			genericLoadInfo(c.getEdiInfo());
		}
		if (hasContractPO() && c.getSubcontractPartner() != null && c.getSubcontractPartner().getID() > 0) {
			genericLoadInfo(c.getSubcontractPartner());
		}
		if (c.getcNTUsageReportContactPerson() != null) {
			genericLoadInfo(c.getcNTUsageReportContactPerson());
		}
		loadEncryptedIds(c);
		if (hasFlexFields()) {
			c.setAllDialogFlexFields(this.pdDialogFlexFields.loadAll(c.getID(), "Customer"));
		}
		if (hasDownPayments()) {
            c.setAllCustomerDownPayments(genericLoadAll(c.getID(), CustomerDownPayment.class));
        }
		if (c.getInvoiceCurrency() != null) {
			genericLoadInfo(c.getInvoiceCurrency());
		}
		// Extra info is needed by any of these features; when its row is missing it is set to
		// null.
		if (hasWEARERSERVICE() || (hasOneOffSpecialSizeCharge() && hasContractManagement())
				|| hasMerchandiseBuyOutCharge() || hasGuaranteedMinimumDelivery()) {
			c.setCustomerExtraInfo(new CustomerExtraInfo(c.getID()));
            try {
                genericLoadInfo(c.getCustomerExtraInfo(), false, CustomerExtraInfo.class);
            } catch (NoDataFoundException e) {
                c.setCustomerExtraInfo(null);
            }
		}
	}

	/**
	 * Residential settings are replaced with null when no row exists, so stale settings are not
	 * kept.
	 */
	public void loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(customer.getID());
		try {
			genericLoadInfo(crs, false);
			genericLoadDetails(crs);
			customer.setCustomerResidentialSettings(crs);
		} catch (NoDataFoundException nfe) {
			customer.setCustomerResidentialSettings(null);
		}
	}

	public void loadDeliveryNoteLayout(Customer customer) throws ServerArchipelException {
		genericLoad(customer.getDeliveryNoteLayout());
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionForSearchField(pl, sc, false, false);
	}

   public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean alsoNotExisting) throws ServerArchipelException {
		return getCollectionForSearchField(pl, sc, false, alsoNotExisting);
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting) throws ServerArchipelException {
		return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, "");
	}

	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns) throws ServerArchipelException{
		return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, null);
	}
	
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, String visibleColumns, ArrayList allowedGarmentInsurances) throws ServerArchipelException{
		return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, false, false, visibleColumns, allowedGarmentInsurances);
	}

	public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		super.doBindVariables(startBindingFrom, stmt, sc);
	}

	public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
		return super.getOneWhereClause(fieldName, propertyName, relOperator, value, buildValue);
	}

	/**
	 * The subcontractor condition is turned into a literal 1 or 0 here and removed from the
	 * criteria, so the parent does not build or bind it again. Any value other than "Y" counts as
	 * 0.
	 */
	public String getSQLWhere(SelectionCriteria sc) {
		String whereClause = "";
		if (!(sc == null || sc.getConditionForField("subcontractor") == null)) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("subcontractor");
			whereClause = whereClause + " AND CUSTOMER.subcontractor = " + ("Y".equals(co.value) ? 1 : 0);
			// Removal has to come before the super calls below; otherwise the condition would
			// appear twice.
			sc.removeCondition(co);
		}
		// Without a subcontractor condition, the parent's clause is returned unchanged.
		if (whereClause.equals("")) {
			return super.getSQLWhere(sc);
		}
		// With only the subcontractor condition, the clause starts with " AND", so callers must
		// already have a WHERE to append it to.
		if (super.getSQLWhere(sc) == null) {
			return whereClause;
		}
		// The extra condition is appended after the parent's conditions.
		return super.getSQLWhere(sc) + whereClause;
	}

	public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		super.doBindVariables(stmt, sc);
	}

	public Object getBinding(int index, SelectionCriteria sc) {
		return super.getBinding(index, sc);
	}

	public String getOneWhereClause(String fieldName, String propertyName, int relOperator) {
		return super.getOneWhereClause(fieldName, propertyName, relOperator);
	}

    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg)throws ServerArchipelException {
        return getCollectionForSearchField(pl, sc, onlyDebtors, alsoNotExisting, haveSoilWCateg, haveCleanWCateg, "", null);
    }
}
