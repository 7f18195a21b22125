package obvatia.dal.customer;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers, centred on the customer search used by search fields. When a
 * search by customer number finds nothing, it runs a diagnostic pass that explains to the user
 * which conditions rejected the customer.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	private IPDBusinessUnit pdBusinessUnit;
	private IPDCurrency pdCurrency;
	private IPDDeliveryTerm pdDeliveryTerm;
	private IPDSizeDefinition pdSizeDefinition;
	
	
	/**
	 * Runs a customer search for the given criteria and returns the matching rows, or a
	 * single-element list holding the count for count selects. When nothing matches and the
	 * criteria filter on CUSTOMER.CUSTOMERNUMBER = ?, it re-reads that customer without the other
	 * filters. It then rechecks every condition and throws a WarningException listing each one
	 * that failed, or a "not found" message if the number itself does not exist. A
	 * ProcessCancelledException returns whatever was collected so far. Any other exception goes to
	 * ExceptionHandlerServer, and the method then falls through to return null.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc,
			boolean onlyDebtors, boolean alsoNotExisting,
			boolean haveSoilWCateg, boolean haveCleanWCateg,
			String visibleColumnsSpecification,
			ArrayList allowedGarmentInsurances)
						throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		long filterForBUID = 0;
		long filterForPlantID = 0;
		long filterForDefBUofPlantID = 0;
		String remitIdentification = null;
		String masterAgreement = null;
		String referenceNo = null;
		String filterForConsolidatedInvoice = null;
		long filterContract_ID = -1;
		UserGroup filterForBUPerUserGroup = null;
		UserGroup filterForDefaultBUOrInvoicedBUPerUserGroup = null;
		String sqlFiltersOnCustDelDays = "";
		String sqlFilterForNotDebtors = "";
		boolean selectBUSSINESSUNIT_ID_DorPorI = false;
		boolean selectBUSSINESSUNIT_ID_DorIorCAIorP = false;
		boolean selectBUSSINESSUNIT_ID_DorI = false;
		boolean selectBUSSINESSUNIT_ID_DorP = false;
		boolean selectBUSSINESSUNIT_ID_DorPandPD = false;
		boolean selectBUSSINESSUNIT_ID_DorP_SR = false;
		boolean selectBUSSINESSUNIT_ID_PorIorDandnotCA = false;
		boolean selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = false;
		boolean selectPLANT_ID_DorP = false;
		boolean selectPLANT_ID_Default = false;
		boolean selectBUSSINESSUNIT_ID_PorI = false;
		boolean selectFutureDate = false;
		boolean selectBUSSINESSUNIT_ID_AndNotCA = false;
		boolean selectExistsInSortBatchContents = false;
		boolean selectIsLinkedToWebUser = false;
		boolean filterHasSurveyType = false;
		Boolean filterForPWB = null;
		Integer filterForPWBScannedOut = null;
		boolean justFirstRecord = false;
		boolean isFilterForEDIFAKTOIO = false;
		boolean isFilterForInvoiceFrequencyPerAcitvity = false;
		boolean hasGarmentsWearersPortal = false;
		long invFreqNrForInvoiceFrequencyPerAcitvity = -1;
		String sqlWhere = "";
		Date futureDate = null;
		long filterForBUPerUserGroupID = -1;
		long filterForBU_orPBUPerUserGroupID = -1;
		long filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = -1;
		boolean filterForRegularOrInternalCustomersOnly = false;
		long filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = -1;
		boolean searchForQualityGrade = false;
		boolean customerRagReason = false;
		boolean onlyMainLockerCustomers = false;
		long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
		long filterForDefaultOrProcessingOrInvoicingBusinessUnitId = -1;
		long filterForDeliveryDayID = -1;
		long filterForPackingDayID = -1;
		// -999 disables the OR delivery check; -1 is a valid "any" value there.
		long filterForORDeliveryBU = -999;
		long filterForORProcessingBU = -1;
		String filterForNationalAccount = null;
		String filterForChain = null;
		long filterForBelongsToMA = -1;
		long filterForBelongsToDebtor = -1;
		long filterForRelatedPLPCProductID = -1;
		long filterForRelatedPLPCSizeID = -1;
		long filterForExistInvoiceHeaderForBusinessUnitID = -1;
		boolean filterForPLPCCustomerRelated = false;

		boolean filterForReferenceWeighingSoilOrClean = false;
		
		try {
			if (pl != null) {
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.setNoOfUnitsBar(100);
				proxyPL.startProcess();
				proxyPL.setMessage("");
			}
			// Module lookups that fail are treated as "module not installed". Only WEBPLANNEDDATA
			// and CUSTOMERRAGREASON report the failure to the handler.
			boolean hasBDE = hasBDE();
			boolean hasCUSTOMERBONUS = false;
			try {
				hasCUSTOMERBONUS = AppServer.getInstance().hasModule("CUSTOMERBONUS");
			} catch (Exception ex) {
				hasCUSTOMERBONUS = false;
			}
			boolean hasTrade = false;
			try {
				hasTrade = AppServer.getInstance().hasModule("TRADE");
			} catch (Exception ex) {
				hasTrade = false;
			}
			boolean hasMasterAccountManagement = false;
			try {
				hasMasterAccountManagement = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
			} catch (Exception ex) {
				hasMasterAccountManagement = false;
			}
			boolean hasInternalCalc = false;
			try {
				hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
			} catch (Exception ex) {
				hasInternalCalc = false;
			}
			boolean hasDirectInvoiceAllServices = false;
			try {
				hasDirectInvoiceAllServices = AppServer.getInstance().hasModule("DIRECTINVOICEALLSERVICES");
			} catch (Exception ex) {
				hasDirectInvoiceAllServices = false;
			}
			// A failed setting read counts as 0. Only the value 1 enables the feature.
			int chainPerGeneralPriceListSystemSetting = 0;
			try {
				chainPerGeneralPriceListSystemSetting = AppServer.getIntSettingValue("CHAINPERGENERALPRICELIST");
			} catch (Exception e) {
				chainPerGeneralPriceListSystemSetting = 0;
			}
			int ssALLOWCUSTLOCKERSHARING = 0;
			try {
				ssALLOWCUSTLOCKERSHARING = AppServer.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
			} catch (Exception e) {
				ssALLOWCUSTLOCKERSHARING = 0;
			}
			boolean loadInformPriceUpdate = chainPerGeneralPriceListSystemSetting == 1; //CHAINPERGENERALPRICELIST
			boolean bPayByCust = sc.getConditionForField("paybycustomer") != null;
			boolean hasWebPlannedData = false;
			try {
				hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			boolean hasCustomerRagReason = false;
			try {
				hasCustomerRagReason = AppServer.getInstance().hasModule("CUSTOMERRAGREASON");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			//obtinem informatiile speciale, necesare caracterizarii erorii
			SelectionCriteria.ConditionObject co = null;
			co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				// These special conditions are removed from sc so they never reach the SQL
				// builder. The other flag conditions stay in sc for the helper to handle.
				justFirstRecord = ((Boolean)co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForEDIFAKTOIO");
			if (co != null) isFilterForEDIFAKTOIO = true;
			co = sc.getConditionForField("INVOICEFREQUENCYPERACTIVITY");
			if (co != null) {
				isFilterForInvoiceFrequencyPerAcitvity = true;
				invFreqNrForInvoiceFrequencyPerAcitvity = co.value != null ? ((Long) co.value).longValue() : -1;
			}

			//RemitIdentification
			co = sc.getConditionForField("filterForRemitIdentification");
			if (co != null) {
				remitIdentification = (String) co.value;
			}

			//MasterAgreement
			co = sc.getConditionForField("filterForMasterAgreement");
			if (co != null) {
				masterAgreement = (String) co.value;
			}

			//ReferenceNo
			co = sc.getConditionForField("filterForReferenceNoPayByOrBillToCust");
			if (co != null) {
				referenceNo = (String) co.value;
			}

			// Several conditions share filterForBUID. When more than one is present, the last one
			// in this sequence sets the value used by every flag. Except for businessunit_id, a
			// flag is only enabled for ids greater than 0.
			co = sc.getConditionForField("businessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorPorI = true;
			}
			co = sc.getConditionForField("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorIorCAIorP = filterForBUID > 0;
			}
			co = sc.getConditionForField("PIbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_PorI = filterForBUID > 0;
			}
			co = sc.getConditionForField("DIbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorI = filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorP = filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_idAndPlantDepartment");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorPandPD = filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_id_sr");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_DorP_SR = filterForBUID > 0;
			}
			co = sc.getConditionForField("CPInotCAbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_PorIorDandnotCA = filterForBUID > 0;
			}
			co = sc.getConditionForField("CAPBUinORDBUforBUbusinessunit_id");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU = filterForBUID > 0;
			}
			co = sc.getConditionForField("ExistsInSortBatchContents");
			if (co != null) selectExistsInSortBatchContents = true;
			co = sc.getConditionForField("IsLinkedToWebUser");
			if (co != null) selectIsLinkedToWebUser = true;
			co = sc.getConditionForField("DPplant_id");
			if (co != null) {
				filterForPlantID = ((Long) co.value).longValue();
				selectPLANT_ID_DorP = filterForPlantID > 0;
			}
			co = sc.getConditionForField("DefaultPlant_id");
			if (co != null) {
				filterForDefBUofPlantID = ((Long) co.value).longValue();
				selectPLANT_ID_Default = filterForDefBUofPlantID > 0;
			}
			co = sc.getConditionForField("consolidatedinvoice");
			if (co != null) {
				filterForConsolidatedInvoice = (String) co.value;
			}
			co = sc.getConditionForField("ExistsContractCustomer");
			if (co != null) {
				filterContract_ID = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("userGroupForFilterBU");
			if (co != null) {
				filterForBUPerUserGroup = getSession().getSysUserProfile().getUserGroup();
			}
			co = sc.getConditionForField("userGroupForFilterBU_orPBU_orI");
			if (co != null) {
				filterForBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID();
			}
			co = sc.getConditionForField("userGroupForFilterBU_orPBU");
			if (co != null) {
				filterForBU_orPBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID();
			}
			co = sc.getConditionForField("userGroupForFilterBU_orIBU");
			if (co != null) {
				filterForDefaultBUOrInvoicedBUPerUserGroup = getSession().getSysUserProfile().getUserGroup();
			}
			co = sc.getConditionForField("selectgarmentcustomers");
			if (co != null) {
				sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))";
			}
			co = sc.getConditionForField("CUSTOMERFUTUREACTIVE");
			futureDate = null;
			if (co != null) {
				futureDate = (Date) co.value;
				selectFutureDate = true;
			}

			co = sc.getConditionForField("hassurveytype");
			if (co != null) {
				filterHasSurveyType = ((Boolean) co.value).booleanValue();
			}
			co = sc.getConditionForField("filterForPWB");
			if (co != null) {
				filterForPWB = (Boolean)co.value;
			}
			co = sc.getConditionForField("filterForPWBScannedOut");
			if (co != null) {
				filterForPWBScannedOut = (Integer)co.value;
			}
			co = sc.getConditionForField("filterForNotDebtors");
			if (co != null) {
				sqlFilterForNotDebtors = " AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID";
			}
			// searchForDebtor overrides filterForNotDebtors when both are present.
			co = sc.getConditionForField("searchForDebtor");
			if (co != null) {
				sqlFilterForNotDebtors = " AND (CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID)";
			}

			co = sc.getConditionForField("BUSSINESSUNIT_ID_AndNotCA");
			if (co != null) {
				filterForBUID = ((Long) co.value).longValue();
				selectBUSSINESSUNIT_ID_AndNotCA = filterForBUID > 0;
			}
			co = sc.getConditionForField("CAinternalprocesssingbu_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
			if (co != null) {
				filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
			if (co != null) {
				filterForDefaultOrProcessingOrInvoicingBusinessUnitId = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("CAinternalProcesssBU_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("CAinternalProcesssBU_id_StandAlone");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("CAinternalOrProcesssBU_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = ((Long) co.value).longValue();
			}
			co = sc.getConditionForField("filterForRegularOrInternalCustomersOnly");
			if (co != null) {
				filterForRegularOrInternalCustomersOnly = ((Boolean) co.value).booleanValue();
			}
			co = sc.getConditionForField("QUALITYGRADE");
			if (co != null) {
				searchForQualityGrade = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("customerRagReason");
			if (co != null) {
				customerRagReason = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForDeliveryDayID");
			if (co != null) {
				filterForDeliveryDayID = (Long)co.value;
			}
			co = sc.getConditionForField("filterForPackingDayID");
			if (co != null) {
				filterForPackingDayID = (Long)co.value;
			}
			co = sc.getConditionForField("filterForORDeliveryBU");
			if (co != null) {
				filterForORDeliveryBU = (Long)co.value;
			}
			co = sc.getConditionForField("filterForNationalAccount");
			if (co != null) {
				filterForNationalAccount = (String)co.value;
			}
			co = sc.getConditionForField("filterForChain");
			if (co != null) {
				filterForChain = (String)co.value;
			}
			co = sc.getConditionForField("filterForBelongsToMA");
			if (co != null) {
				filterForBelongsToMA = ((Long)co.value).longValue();
			}
			co = sc.getConditionForField("filterForBelongsToDebtor");
			if (co != null) {
				filterForBelongsToDebtor = ((Long)co.value).longValue();
			}
			co = sc.getConditionForField("filterForExistInvoiceHeaderForBusinessUnitID");
			if (co != null) {
				filterForExistInvoiceHeaderForBusinessUnitID = ((Long)co.value).longValue();
			}

			co = sc.getConditionForField("ALLOWWEBWEARERS");
			if (co != null) {
				hasGarmentsWearersPortal = co.value.equals("Y") ? true : false;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("filterForPLPCCustomerRelated");
			if (co != null) {
				filterForPLPCCustomerRelated = ((Boolean)co.value).booleanValue();
			}
			co = sc.getConditionForField("filterForRelatedPLPCProductID");
			if (co != null) {
				filterForRelatedPLPCProductID = ((Long)co.value).longValue();
			}
			co = sc.getConditionForField("filterForRelatedPLPCSizeID");
			if (co != null) {
				filterForRelatedPLPCSizeID = ((Long)co.value).longValue();
			}
			
			co = sc.getConditionForField("filterForReferenceWeighingSoilAndClean");
			if (co != null) {
				filterForReferenceWeighingSoilOrClean = ((Boolean)co.value).booleanValue();
			}

			CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
			// introduc o cerere initiala count
			if (visibleColumnsSpecification == null || visibleColumnsSpecification.equals("")) {
				visibleColumnsSpecification = getVisibleColumns(sc);
			}

			DbUtils.close(rs, stmt);
			// The first statement (the count) is built from sc, and the row query is built from
			// this copy. The second build therefore starts from the criteria exactly as they stood
			// before the first call, whatever the helper does to sc while building the count. The
			// removals of justFirstRecord, QUALITYGRADE, customerRagReason and ALLOWWEBWEARERS
			// happen before this point, so the copy lacks them too.
			SelectionCriteria originalSelectionCriteria = (SelectionCriteria)sc.makeCopy();
			stmt = pdCustomerHelper.createAndPrepareStatement(this, sc, getSession(),
					visibleColumnsSpecification, onlyDebtors,
					haveSoilWCateg, haveCleanWCateg, alsoNotExisting,
					hasBDE, hasMasterAccountManagement, hasInternalCalc, hasDirectInvoiceAllServices,
					loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
					hasGarmentsWearersPortal, hasWebPlannedData,
					allowedGarmentInsurances, true);
			// The count query yields one row with the number of matching customers. When
			// alsoNotExisting is set, a second row holds the number of not-existing customers, and
			// the two are added to size the progress bar. For example, 40 existing and 5
			// not-existing give 45 units. If the count query returns no row, unitsBar stays 1.
			rs = stmt.executeQuery();
			int unitsBar = 1;
			if (rs.next()) {
				unitsBar = rs.getInt(1);
			}
			// add noOfCustomers to noOfUnits in case of NotExisting
			if (alsoNotExisting) {
				if (rs.next()) {
					unitsBar += rs.getInt(1);
				}
			}

			if (rs != null) rs.close();
			DbUtils.close(stmt);
			stmt = pdCustomerHelper.createAndPrepareStatement(this, originalSelectionCriteria, getSession(),
					visibleColumnsSpecification, onlyDebtors,
					haveSoilWCateg, haveCleanWCateg, alsoNotExisting, hasBDE,
					hasMasterAccountManagement, hasInternalCalc, hasDirectInvoiceAllServices,
					loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS,
					hasGarmentsWearersPortal, hasWebPlannedData,
					allowedGarmentInsurances
					);
			rs = stmt.executeQuery();
			if (alsoNotExisting) {
				stmt1 = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
			}
			futureDate = pdCustomerHelper.getFutureDate();
			sqlWhere = pdCustomerHelper.getSqlWhere();
			// The fetch size is only used as the initial capacity; the list is replaced by the
			// helper's result below.
			dataArray = new ArrayList(rs.getFetchSize());
			// A count select short-circuits here: the returned list holds one Long, the count, and
			// no rows are mapped.
			if (sc.getVisibleColumns() != null && isCountSelect(sc) && rs.next()) {
				dataArray.add(rs.getLong(1));
				return dataArray;
			}
			boolean oneRecordFound = false;
			// A zero count keeps the bar size set at start-up instead of setting it to 0.
			if (unitsBar>0 && proxyPL != null) {
				proxyPL.setNoOfUnitsBar(unitsBar);
			}
			dataArray = pdCustomerHelper.getArrayCollection(rs, getSession(), proxyPL,
					alsoNotExisting, justFirstRecord, stmt1,
					!visibleColumnsSpecification.equals(""), pdBusinessUnit,
					pdCurrency, pdDeliveryTerm,
					bPayByCust, hasBDE, hasMasterAccountManagement, hasTrade,
					unitsBar, hasDirectInvoiceAllServices,
					loadInformPriceUpdate,
					searchForQualityGrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS, hasWebPlannedData, hasCustomerRagReason);
			oneRecordFound = (dataArray != null && dataArray.size()>0);

			//se incearca sa se dea o eroare adecvata, stabilind care informatie invalideaza conditiile.
			if (!oneRecordFound && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?")>=0) {
				String errorMsg = "";

				if (hasGarmentsWearersPortal)
					errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer61");

				long filterByCustActivitiesProcessBu = -1;
				// prepare error statement
				String newSql = "SELECT distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, BU.PLANT_ID, CUSTOMER.PAYMENTTYPE, CBI.sendinvoiceby, BU.CODE, BU.DESCRIPTION ";
				StringBuilder builder = new StringBuilder();
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{newSql});

				int noOfCond = sc.getNoConditions();
				// Stays 0 if no condition is named customernumber. The check on sqlWhere above is
				// what makes such a condition expected to be present.
				int saveIndexCustomerNumber = 0;
				// The skip of customernumber here must match the skip in the recheck loop below.
				// Otherwise posToTakeObject would read the wrong column for every later condition.
				for (int i = 0; i<noOfCond; i++) {
					if (sc.getField(i).equals("customernumber")) {
						saveIndexCustomerNumber = i;
					} else {
						ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ",
								getDBColumnByProperty(sc.getField(i))});
					}
				}

				if (filterForRegularOrInternalCustomersOnly) {
					ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ", "CUSTOMER.CUSTOMERTYPE"});
				}

				newSql = builder.toString();

				String newSqlTables = " FROM CUSTOMER ";
				newSqlTables += " left outer join CUSTOMERBILLINGINFO CBI" +
				"                   on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
				// ADDRESS and BU are joined in this WHERE clause. Their table names are appended
				// after the outer joins, so the FROM list reads CUSTOMER, the left joins, then
				// BUSINESSUNIT BU and ADDRESS.
				String newSqlWhere = " where ADDRESS.ADDRESS_ID = VISITADDRESS_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID and " + getDBColumnByProperty("customernumber") + " = ? ";
				// Each view or CUSTOMERACTIVITIES alias is joined only when a selected column
				// refers to it. The test is a case-sensitive search for the alias prefix in the
				// column list, so a column mapped with different casing would not trigger its
				// join.
				if (newSql.indexOf("V_CUSTOMERSPERBUSINESSUNIT.")!=-1) {
					newSqlTables = newSqlTables.concat(" left outer join V_CUSTOMERSPERBUSINESSUNIT " +
					" on CUSTOMER.CUSTOMER_ID = V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID ");
				}
				if (newSql.indexOf("v_customersperbusinessunitDI.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDI " +
					" on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDI.CUSTOMER_ID ");
				}
				if (newSql.indexOf("v_customersperbusinessunitDP.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDP " +
					" on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDP.CUSTOMER_ID ");
				}
				if (newSql.indexOf("CUSTOMERACTIVITIESI.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESI " +
					" on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESI.CUSTOMER_ID ");
				}
				if (newSql.indexOf("CUSTOMERACTIVITIESP.")!=-1) {
					newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESP " +
					" on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESP.CUSTOMER_ID ");
				}
				boolean isFilterForCommonCust = false;
				int filterOpForCommonCust = 0;
				Long filterValue = null;
				Long foundValue = null;
				newSql += newSqlTables +
				", BUSINESSUNIT BU, ADDRESS " +
				newSqlWhere;
				DbUtils.close(stmt);
				stmt = con.prepareStatement(newSql);
				// Binds the customer number from the original condition, so the customer is found
				// regardless of every other filter. Their mismatches are then explained one by
				// one.
				stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));

				rs = stmt.executeQuery();

				if (rs.next()) {
					// posToTakeObject advances over the eight fixed columns. After this, position
					// 9 is the first condition column.
					int posToTakeObject = 1;
					long customerID = rs.getLong(posToTakeObject++);
					long debtorID = rs.getLong(posToTakeObject++);
					long defaultBUID = rs.getLong(posToTakeObject++);
					long defaultBUPlantID = rs.getLong(posToTakeObject++);
					long payType = rs.getLong(posToTakeObject++);
					long sendInvoiceBy = rs.getLong(posToTakeObject++);
					String defaultBUCode = rs.getString(posToTakeObject++);
					String defaultBUDescription = rs.getString(posToTakeObject++);

					//check: customer = debtor
					if (onlyDebtors && customerID != debtorID) {
						errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_it_s_own");
					}
					if (!sqlFilterForNotDebtors.equals("") && customerID == debtorID) {
						errorMsg += "\n  - " + getResourceBundle().getString("msgis_it_s_own");
					}
					// recheck filters
					//foreach conditie in sc
					for (int i = 0; i<noOfCond; i++) {
						//skip customernumber
						if (sc.getField(i).equals("customernumber")) {
							// No increment here: the SELECT list also omitted customernumber.
							continue; // skip because it must match
						}
						Object dbObj = rs.getObject(posToTakeObject);
						Object wantedObg = sc.getValue(i);
						if (sc.getField(i).equals("businessunit_id") ||
								sc.getField(i).equals("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer1");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");
							}
						} else if (sc.getField(i).equals("defaultbu_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, defaultBUID)) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer36");
							}
						} else if (sc.getField(i).equals("processedbu_id")) {
							try {
								filterByCustActivitiesProcessBu = ((Long)wantedObg).longValue();
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							}

							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer3");
							}
						} else if (sc.getField(i).equals("invoicedbu_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer4");
							}
						} else if (sc.getField(i).equals("DIbusinessunit_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer5");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer6");
							}
						} else if (sc.getField(i).equals("DPbusinessunit_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer7");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer8");
							}
						} else if (sc.getField(i).equals("active_YN")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
								if (wantedObg.equals("Y"))
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
								else
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");
							}
						} else if (sc.getField(i).equals("dateactive")) {
							Date dbDate = rs.getDate(posToTakeObject);
							if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
							}
						} else if (sc.getField(i).equals("dateinactive")) {
							Date dbDate = rs.getDate(posToTakeObject);
							if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
								Date wantedDate = (Date)sc.getValue(i);
								Date today = new Date(System.currentTimeMillis());
								// Operator 5 with a stored inactive date after the wanted date,
								// which lies today or earlier, gets a dedicated message. Every
								// other mismatch reports the stored inactive date.
								if (sc.getRelOperator(i) == 5 && dbDate.after(wantedDate) && wantedDate.compareTo(today)<=0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate;
								}
							}
						} else if (sc.getField(i).equals("debtorID")) {
							// For debtorID and masteraccount a message is added on every pass: one
							// text when the stored value equals the wanted one and another when it
							// does not.
							if (wantedObg.equals(dbObj) && dbObj != null)
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer12");
							else
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer11");
						} else if (sc.getField(i).equals("masteraccount")) {
							if (wantedObg.equals(dbObj) && dbObj != null)
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer14");
							else
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer13");
						} else if (sc.getField(i).equals("customerRelated")) {
							int dbCustRelated = rs.getInt(posToTakeObject);
							int wantedCustRelated = ((Integer)wantedObg).intValue();
							// Operators 1, 2 and 5 are compared directly here. The message depends
							// only on the stored code, 0 to 5; any other stored code adds nothing.
							if ((sc.getRelOperator(i) == 1 && dbCustRelated != wantedCustRelated) ||
									(sc.getRelOperator(i) == 2 && dbCustRelated == wantedCustRelated) ||
									(sc.getRelOperator(i) == 5 && dbCustRelated > wantedCustRelated)
									) {
								if (dbCustRelated == 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer19");
								} else if (dbCustRelated == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer20");
								} else if (dbCustRelated == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer21");
								} else if (dbCustRelated == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer22");
								} else if (dbCustRelated == 4) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommonCustRelated");
								} else if (dbCustRelated == 5) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerOtherCustRelated");
								}
							}
						} else if (sc.getField(i).equals("usesgarmentdispenser")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
								if (wantedObg.equals("Y"))
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer23");
								else
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer24");
							}
						} else if (sc.getField(i).equals("invoicefrequency")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer27") + " " + rs.getLong(posToTakeObject);
							}
						} else if (sc.getField(i).equals("ownedcontainer")) {
							int dbOwnedCont = rs.getInt(posToTakeObject);
							int wantedOwnedCont = ((Integer)wantedObg).intValue();
							// Only operators 1 and 2 are checked. Stored codes outside 0 to 3 add
							// no message.
							if ((sc.getRelOperator(i) == 1 && dbOwnedCont != wantedOwnedCont) ||
									(sc.getRelOperator(i) == 2 && dbOwnedCont == wantedOwnedCont)) {
								if (dbOwnedCont == 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer29");
								} else if (dbOwnedCont == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer30");
								} else if (dbOwnedCont == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer31");
								} else if (dbOwnedCont == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer32");
								}
							}
						} else if (sc.getField(i).equals("cluster_id")) {
							long clusterID = rs.getLong(posToTakeObject);
							// Operator 13 expects no cluster and operator 14 expects one. Both are
							// tested through wasNull, because getLong returns 0 for NULL.
							if (sc.getRelOperator(i) == 13) {
								if (!rs.wasNull())
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer33");
							} else if (sc.getRelOperator(i) == 14) {
								if (rs.wasNull())
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer34");
							} else if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), clusterID)) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer35");
							}
						} else if (sc.getField(i).equals("COMMONCUSTOMER")) {
							// The common-customer value is only remembered here and reported after
							// the loop. filterValue stays null, so the generic message for other
							// operators prints null as the wanted value.
							isFilterForCommonCust = true;
							filterValue = null;
							filterOpForCommonCust = sc.getRelOperator(i);
							long ccustID = rs.getLong(posToTakeObject);
							foundValue = null;
							if (!rs.wasNull()) {
								foundValue = ccustID;
							}
						} //MAIN_LOCKER_CUSTOMER_TYPE
						else if (sc.getField(i).equals("MAIN_LOCKER_CUSTOMER_TYPE")) {
							int dbValue = rs.getInt(posToTakeObject);
							int wantedOwnedCont = ((Integer)wantedObg).intValue();
							// A wanted value of 2 with operator 1 always adds its message, without
							// looking at the stored value.
							if (wantedOwnedCont == 2 && sc.getRelOperator(i) == 1) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer31");
							} else
							if ((sc.getRelOperator(i) == 1 && dbValue != wantedOwnedCont) ||
									(sc.getRelOperator(i) == 2 && dbValue == wantedOwnedCont)) {
								if (dbValue == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer3");
								} else if (dbValue == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer1");
								} else if (dbValue == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer2");
								}
							}
						} else { // all the others
							if (wantedObg instanceof Long || wantedObg instanceof Integer) {
								long dbObjAsLong = rs.getLong(posToTakeObject);
								// NULL numeric columns are compared as 0. This is also why a value
								// of 0 or less falls into the existence message further down.
								if (rs.wasNull()) {
									dbObjAsLong = 0;
								}
								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, Long.valueOf(dbObjAsLong))) {
									if (sc.getField(i).equalsIgnoreCase("customertype")) {
										errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +" "+
										getDBColumnByPropertyName(sc.getField(i)) + " " +
										getResourceBundle().getString("msgPDCustomer38") + " " +
										getResourceBundle().getString("msgPDCustomer45");
									} else if (sc.getField(i).equalsIgnoreCase("VARIABLESERVICES")) { //VARIABLESERVICES
										// Codes other than 1 and 2 fall back to the default text.
										int val = (int)dbObjAsLong;
										String msg1 = getResourceBundle().getString("msgPDCustomer4911");
										switch (val) {
											case 1:
												msg1 = getResourceBundle().getString("msgPDCustomer4912");
												break;
											case 2:
												msg1 = getResourceBundle().getString("msgPDCustomer4913");
												break;
											default:
												msg1 = getResourceBundle().getString("msgPDCustomer4911");
										}
										errorMsg += "\n -  "+getResourceBundle().getString("msgPDCustomer491")+" "+msg1;
									} else if (sc.getField(i).equalsIgnoreCase("contractusage")) { //contractusage
										// Codes other than 0 and 1 are shown as "-".
										String msg1 = "-";
										switch ((int)dbObjAsLong) {
											case 0:
												msg1 = getResourceBundle().getString("msgPDCustomer4920") + getResourceBundle().getString("msgPDCustomer4920add");
												break;
											case 1:
												msg1 = getResourceBundle().getString("msgPDCustomer4921");
												break;
										}
										errorMsg += "\n -  "+getResourceBundle().getString("msgPDCustomer492")+" "+msg1;
									} else if (sc.getField(i).equalsIgnoreCase("currency_id")) { //Currency
										errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCurrency");
									} else if (dbObjAsLong<=0) { //Existance customer
										errorMsg += "\n - "+getResourceBundle().getString("msgCustomerExistance");
									} else if (getDBColumnByPropertyName(sc.getField(i)).equals("CUSTOMER.PLANTDEPARTMENT_ID")) {
										errorMsg += "\n - " +
										getResourceBundle().getString("msgItem") + " " + 
										getResourceBundle().getString("Plant_department") + ": " +
										getPlantDeparment(dbObjAsLong);
									}
								}
							} else if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +" "+
								getDBColumnByPropertyName(sc.getField(i)) + ". " +
								getResourceBundle().getString("msgPDCustomer37") + " " +
								dbObj + ", " +
								getResourceBundle().getString("msgPDCustomer38") + " " +
								getMsgShouldBe(sc.getRelOperator(i)) + " ";
								// Boolean criteria are shown as Y/N, matching the flags stored in
								// the database.
								if (wantedObg instanceof Boolean) {
									errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
								} else {
									errorMsg += wantedObg;
								}
							}
						}
						// Advances once per non-skipped condition, keeping reads in step with the
						// SELECT list.
						posToTakeObject++;
					}

					if (filterForRegularOrInternalCustomersOnly) {
						// Only customer types 0 and 1 pass this filter.
						int dbValue = rs.getInt(posToTakeObject++);
						if (dbValue != 0 && dbValue != 1) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer_CustomerTypeMismatch");
						}
					}

					if (filterForConsolidatedInvoice != null) {
						newSql = "SELECT CONSOLIDATEDINVOICE FROM CUSTOMERBILLINGINFO WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						// Consolidated invoicing is looked up on the debtor, not on the customer
						// itself.
						stmt2.setLong(1, debtorID);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							String consolidatedInvoiced = rs2.getString(1);
							if (!filterForConsolidatedInvoice.equals(consolidatedInvoiced)) {
								if (consolidatedInvoiced.equals("Y"))
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer25");
								else
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer26");
							}
						}
					}

					if (filterContract_ID != -1) {
						newSql = " select CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC \r\n" +
								" join CONTRACT CO on CO.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
								" where CO.CONTRACT_ID = " + filterContract_ID + " and CC.CUSTOMER_LINK_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer63");
						}
					}

					if (filterHasSurveyType) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERSURVEYTYPE WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer42");
						}
					}

					if (filterForBUPerUserGroup != null) {
						// Checks only the default business unit against the user group's business
						// units.
						newSql = "SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE BUUG.BUSINESSUNIT_ID = " +
								defaultBUID + " AND " +
								"BUUG.USERGROUP_ID = " + filterForBUPerUserGroup.getID();
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer28") +
									filterForBUPerUserGroup.getGroupName();
						}
					}

					if (filterForDefaultBUOrInvoicedBUPerUserGroup != null) {
						// Passes if either the default BU belongs to the user group (first branch)
						// or any activity of the customer is invoiced by one of its BUs (second
						// branch). Any row at all counts as a match.
						newSql = "SELECT 1\n" +
								"  FROM BUSINESSUNITSPERUSERGROUP BUUG\n" +
								" WHERE BUUG.USERGROUP_ID = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID() +
								"   AND BUUG.BUSINESSUNIT_ID = " + defaultBUID +
								" UNION ALL\n" +
								"SELECT 2\n" +
								"  FROM CUSTOMERACTIVITIES CA\n" +
								" WHERE CA.INVOICEBUSINESSUNIT_ID IN\n" +
								"       (SELECT BUPUG.BUSINESSUNIT_ID\n" +
								"          FROM BUSINESSUNITSPERUSERGROUP BUPUG\n" +
								"         WHERE BUPUG.Usergroup_Id = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID() +
								" )\n" +
								"   AND CA.CUSTOMER_ID = " + customerID;
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer57");
						}
					}

					if (selectFutureDate) {
						newSql = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							boolean isActive = "Y".equals(rs2.getString(2));
							if (isActive) {
								Date dbDate1 = rs2.getDate(3);
								Date dbDate2 = rs2.getDate(4);
								// Before the inactive date the activation date is reported,
								// otherwise the inactive date.
								if (futureDate.compareTo(dbDate2) < 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate1;
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate2;
								}
							} else {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
							}
						}
					}

					// The default BU is treated as a match. When the filter BU is the default one,
					// the message changes to say the customer does not process or invoice there,
					// instead of naming the default BU.
					if (selectBUSSINESSUNIT_ID_DorPorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							if (filterForBUID != defaultBUID) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
								errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") +
										defaultBUCode + " " + defaultBUDescription;
							} else {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer3");
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer6");
							}
						}
					}

					if (selectBUSSINESSUNIT_ID_DorIorCAIorP) {
						newSql = " SELECT CUSTOMER_ID FROM CUSTOMER CUSTOMER WHERE CUSTOMER_ID = ? AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? OR \n" +
								"            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE \n" +
								"                          CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?))";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						stmt2.setLong(4, filterForBUID);
						stmt2.setLong(5, filterForBUID);
						rs2 = stmt2.executeQuery();
						// A filter BU equal to the default BU never produces a message here.
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
							errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") +
									defaultBUCode + " " + defaultBUDescription;
						}
					}

					if (selectBUSSINESSUNIT_ID_CAPBUinORDBUforBU) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID in\n" +
								"       (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID\n" +
								"          FROM ORDELIVERBUSINESSUNIT ORBU\n" +
								"         WHERE ORBU.ORBUSINESSUNIT_ID = ?)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer50");
						}
					}

					if (selectExistsInSortBatchContents) {
						// This check is not tied to the current customer: it only fails when no
						// customer at all appears in SORTBATCHCONTENTS.
						newSql = "SELECT 1\n" +
								"          FROM CUSTOMER C\n" +
								"         WHERE C.CUSTOMER_ID IN\n" +
								"               (SELECT DISTINCT S.CUSTOMER_ID FROM SORTBATCHCONTENTS S)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer51");
						}
					}

					if (selectIsLinkedToWebUser) {
						// Requires both a web-user link and an activity invoiced or processed by
						// the filter BU.
						newSql = "SELECT 1\n" +
								"          FROM CUSTOMER C\n" +
								"         WHERE C.CUSTOMER_ID = ?" +
								"         AND C.CUSTOMER_ID IN\n" +
								"               (SELECT DISTINCT WUC.CUSTOMER_ID FROM WEBUSERCUSTOMER WUC)" +
								"\t\t\t\t\tAND (C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer52");
						}
					}

					if (selectBUSSINESSUNIT_ID_PorIorDandnotCA) {
						newSql = "SELECT 1 FROM CUSTOMERACTIVITIES CA \n" +
								"WHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						boolean existsCASpecific = rs2.next();
						newSql = "select 1 from customeractivities ca where ca.customer_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						// An error is reported when there is no activity for the filter BU and
						// either the filter BU is not the default BU or the customer has
						// activities elsewhere. A customer with no activities counts as served by
						// its default BU.
						if ((filterForBUID != defaultBUID || existsCA) && !existsCASpecific) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer46");
							errorMsg += "\n - " + getResourceBundle().getString("msgDefaultBUIs") +
									defaultBUCode + " " + defaultBUDescription;
						}
					}

					// Two checks: processing by the filter BU directly, and processing by a BU
					// serving a stockroom managed by the filter BU. Each one is skipped when the
					// filter BU is the default BU.
					if (selectBUSSINESSUNIT_ID_DorP_SR) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
						}
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, STOCKROOMSSERVICINGBU SRSBU, STOCKROOM SR WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = SRSBU.BUSINESSUNIT_ID and SRSBU.STOCKROOM_ID = SR.STOCKROOM_ID AND SR.MANAGEDBYBU_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer47");
						}
					}

					if (selectBUSSINESSUNIT_ID_PorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INVOICEBUSINESSUNIT_ID = ?) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer2");
						}
					}

					if (selectBUSSINESSUNIT_ID_DorP) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
						}
					}

					if (selectBUSSINESSUNIT_ID_DorPandPD) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer40");
						}
						newSql = "SELECT C.PLANTDEPARTMENT_ID FROM CUSTOMER C WHERE C.CUSTOMER_ID = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						rs2.next();
						// The customer's plant department must equal the session's current plant
						// department.
						if (rs2.getLong(1) != getSession().getCurrentPlantDepartmentID()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer401");
						}
					}

					if (selectPLANT_ID_DorP) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT bu WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForPlantID);
						rs2 = stmt2.executeQuery();
						// A plant equal to the default BU's plant counts as a match.
						if (!rs2.next() && filterForPlantID != defaultBUPlantID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer45");
						}
					}

					if (selectPLANT_ID_Default) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMER C, BUSINESSUNIT BU WHERE C.CUSTOMER_ID = ?   AND C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID AND BU.PLANT_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForDefBUofPlantID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForPlantID != defaultBUPlantID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer49");
						}
					}

					if (selectBUSSINESSUNIT_ID_DorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.INVOICEBUSINESSUNIT_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if (!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer41");
						}
					}

					if (filterForPWB != null) {
						newSql = "SELECT CUSTOMER_ID, CLIENTFILTERASSIGNPRODUCT FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasOneRecord = rs2.next();
						// Checks in both directions: requested PWB needs a residential-settings
						// row, and excluded PWB must not have one.
						if (filterForPWB && !hasOneRecord) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer43");
						} else if (!filterForPWB && hasOneRecord) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer44");
						}
					}

					if (filterForPWBScannedOut != null) {
						newSql = "SELECT OUTREGISTRATION FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasOneRecord = rs2.next();
						// A customer without a residential-settings row produces no message. Only
						// wanted values 1 and 0 have texts.
						if (hasOneRecord && filterForPWBScannedOut.intValue() != rs2.getInt(1)) {
							if (filterForPWBScannedOut.intValue() == 1) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer53");
							} else if (filterForPWBScannedOut.intValue() == 0) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer54");
							}
						}
					}

					if (haveSoilWCateg) {
						newSql = "SELECT count(1) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTSOILED = 'Y'";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						int count = 0;
						if (rs2.next()) {
							count = rs2.getInt(1);
						}
						if (count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerSWC");
						}
					}

					if (haveCleanWCateg) {
						newSql = "SELECT count(*) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTCLEAN = 'Y'";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						int count = 0;
						if (rs2.next()) {
							count = rs2.getInt(1);
						}
						if (count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCWC");
						}
					}

					// Runs only when both product and size are given. The size star definition is
					// also accepted as a match, and only price-list rows active today count.
					if (filterForRelatedPLPCProductID > 0 && filterForRelatedPLPCSizeID > 0) {
						newSql = "SELECT count(*) FROM PRODUCTLISTPERCUSTOMER PLPC" +
								"      WHERE PLPC.CUSTOMER_ID = ?" +
								"      AND PLPC.PRODUCT_ID = ?" +
								"      AND (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?)" +
								"      AND PLPC.DATEACTIVE <= SYSDATE" +
								"      AND PLPC.DATEINACTIVE > SYSDATE" +
								(filterForPLPCCustomerRelated ? " AND PLPC.CUSTOMERRELATED = 'Y'" : "");
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForRelatedPLPCProductID);
						stmt2.setLong(3, filterForRelatedPLPCSizeID);
						stmt2.setLong(4, pdSizeDefinition.getSizeStarID());
						if (rs2 != null)
							rs2.close();
						rs2 = stmt2.executeQuery();
						int count = 0;
						if (rs2.next()) {
							count = rs2.getInt(1);
						}
						if (count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRelatedPLPC");
						}
					}

					if (isFilterForCommonCust) {
						// Operator 13 reports the common customer's number when one is set.
						// Operator 14 reports when none is set. Other operators fall back to the
						// generic mismatch text.
						if (filterOpForCommonCust == 13) {
							if (foundValue != null) {
								// recuperez si afisam numarul de client al common-ului.
								newSql = "select c.customernumber from customer c where c.customer_id = ? ";
								// Stays -1 when the common customer id has no customer row.
								long ccNr = -1;
								if (stmt2 != null)
									stmt2.close();
								stmt2 = con.prepareStatement(newSql);
								stmt2.setLong(1, foundValue);
								rs2 = stmt2.executeQuery();
								if (rs2.next()) {
									ccNr = rs2.getLong(1);
								}
								errorMsg += "\n - " +
								getResourceBundle().getString("msgPDCustomerCommon42") + " " + ccNr;
							}
						} else
						if (filterOpForCommonCust == 14) {
							if (foundValue == null) {
								errorMsg += "\n - " +
								getResourceBundle().getString("msgPDCustomerCommon43");
							}
						} else {
							errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") +
							" COMMONCUSTOMER_ID. " +
							getResourceBundle().getString("msgPDCustomer37") + " " +
							foundValue + ", " +
							getResourceBundle().getString("msgPDCustomer38") + " " +
							filterValue;
						}
					}
				
					// Passes if the customer sends invoices by method 3 itself, or its pay-by
					// customer does.
					if (isFilterForEDIFAKTOIO) {
						newSql = "SELECT CUSTOMERBILLINGINFO.CUSTOMER_ID   FROM"+
						" CUSTOMERBILLINGINFO,"+
						" CUSTOMER payByCust,"+
						" CUSTOMERBILLINGINFO cbi "+
						" WHERE CUSTOMERBILLINGINFO.PAYBYCUSTOMER_LINK_ID = payByCust.CUSTOMER_id"+
						" AND cbi.CUSTOMER_id = payByCust.CUSTOMER_id "+
						" AND        cbi.sendinvoiceby = 3"+
						" and CUSTOMERBILLINGINFO.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean foundEDIForPayBy = false;
						if (rs2.next()) {
							if (rs2.getLong(1) == customerID && !rs.wasNull()) {
								foundEDIForPayBy = true;
							}
						}
						if (sendInvoiceBy != 3 && !foundEDIForPayBy) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerEDI");
						}
					}

					if (remitIdentification != null) { //RemitIdentification
						// Looks up the remit identification in the session's current business unit
						// only.
						long bu_ID = getSession().getCurrentBusinessUnit().getID();
						newSql = " select count(distinct(a.billtocustomer_link_id)) ";
						newSql += "  from artransaction a";
						newSql += " where a.businessunit_id = ?";
						newSql += " and a.remitidentification = ? ";

						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, bu_ID);
						stmt2.setString(2, remitIdentification);

						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							if (rs2.getLong(1) == 0 && !rs.wasNull()) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
							}
						}
					}
					if (referenceNo != null) { //ReferenceNo
						long systemUser_ID = getSession().getSysUserProfile().getID();
						// Counts distinct customers billed, or paid for, under this reference
						// number, restricted to BUs of the current user's group. A count of 0 adds
						// the same message as the remit check.
						newSql = " select count(distinct(nvl(VPAYBY.CUSTOMER_ID ,a.billtocustomer_link_id)))\n";
						newSql +=
								"  from artransaction a\n"+
								"  LEFT OUTER JOIN((INVOICEHEADER H\n"+
								"  LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID,\n"+
								"                          PB.CUSTOMER_ID,\n"+
								"                          PB.DEFAULTBUSINESSUNIT_ID\n"+
								"                     FROM INVOICEHEADEREXTRAINFO IEX, CUSTOMER PB\n"+
								"                    WHERE IEX.PAYBYCUSTOMER_LINK_ID = PB.CUSTOMER_ID\n"+
								"                      AND PB.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n"+
								"                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"+
								"                                         USERGROUP                 UG,\n"+
								"                                         SYSTEMUSER                SU\n"+
								"                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"+
								"                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"+
								"                                     AND SU.SYSTEMUSER_ID = "+systemUser_ID+" )) VPAYBY ON VPAYBY.INVOICEHEADER_ID =\n"+
								"                                                                     H.INVOICEHEADER_ID)) ON A.INVOICEHEADER_ID = H.INVOICEHEADER_ID\n"+
								" where (  (select billTo.Defaultbusinessunit_Id\n"+
								"            from customer billTo\n"+
								"            where billTo.Customer_Id = a.billtocustomer_link_id) IN (SELECT BUPUG.BUSINESSUNIT_ID\n"+
								"                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"+
								"                                         USERGROUP                 UG,\n"+
								"                                         SYSTEMUSER                SU\n"+
								"                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"+
								"                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"+
								"                                     AND SU.SYSTEMUSER_ID = "+systemUser_ID+" ) \n"+
								"        OR VPAYBY.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n"+
								"                                    FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n"+
								"                                         USERGROUP                 UG,\n"+
								"                                         SYSTEMUSER                SU\n"+
								"                                   WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n"+
								"                                     AND SU.USERGROUP_ID = UG.USERGROUP_ID\n"+
								"                                     AND SU.SYSTEMUSER_ID = "+systemUser_ID+" ) )\n"+
								"   and a.remitidentification = ? ";

						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						// the user id is already part of the statement; only the reference number is bound
						stmt2.setString(1, referenceNo);

						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							if (rs2.getLong(1) == 0 && !rs.wasNull()) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
							}
						}
					}
					//invoice frequency per activity
					if(isFilterForInvoiceFrequencyPerAcitvity) {
						newSql = "select C.CUSTOMER_ID, C.SPLITINVOICESPERACTIVITY, C.INVOICEFREQUENCY_ID, IFQ.INVOICEFREQUENCYNUMBER \n" +
								 "from CUSTOMER C, INVOICEFREQUENCY IFQ \n" +
								 "WHERE C.CUSTOMER_ID = ? \n" + 
								 "      AND IFQ.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID ";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);			
						rs2 = stmt2.executeQuery();
						if(rs2.next()) {	
							boolean isSplitInvoice = "Y".equalsIgnoreCase(rs2.getString(2));								
							String errSplit = "";		
							//split invoice per activity
							if(isSplitInvoice) {
								errSplit = getResourceBundle().getString("msgPDCustomerInvoiceFrequencyPerAcitvity2") +
											" " + invFreqNrForInvoiceFrequencyPerAcitvity;					
							}
							else {								
								errSplit = getResourceBundle().getString("msgPDCustomerInvoiceFrequencyPerAcitvity1") +
											" " + rs2.getLong(4); 						
							}	
							errorMsg += "\n - " + errSplit;
						}
					}			
				
					// Set only by the selectgarmentcustomers condition and checked for any
					// delivery day with merchandise type 2.
					if (!sqlFiltersOnCustDelDays.trim().equals("")) {
						newSql = " SELECT CUSTOMER_ID   FROM CUSTOMERDELIVERYDAY  WHERE CUSTOMER_ID = ? and TYPEOFMERCHADISE = 2";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean foundGarmentDeliveryDays = false;
						if (rs2.next()) {
							if (rs2.getLong(1) == customerID && !rs.wasNull()) {
								foundGarmentDeliveryDays = true;
							}
						}
						if (!foundGarmentDeliveryDays) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerGarmDelDays");
						}
					}
					// future active
					if (selectFutureDate) { // incerc sa gasesc si sa afisez motivul 
						newSql = " SELECT CUSTOMER_ID "+
						"  FROM CUSTOMER "+
						" WHERE CUSTOMER_ID = ? "+
						"AND "+
						" NOT (" +
						"(CUSTOMER.ACTIVE = 'Y' AND "+
						"CUSTOMER.DATEACTIVE <= ? AND "+
						"CUSTOMER.DATEINACTIVE >= ?)"+
						"    OR "+
						"   (CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE >= ? )"+
						")  ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setDate(2, futureDate);
						stmt2.setDate(3, futureDate);
						stmt2.setDate(4, futureDate);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerNotFutureActive")+ " "+futureDate+"!";
						}
					}
					if (selectBUSSINESSUNIT_ID_AndNotCA) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						// Without activities, only a filter BU different from the default BU
						// fails. With activities, one must be invoiced by the filter BU.
						if (!existsCA) {
							if (filterForBUID != defaultBUID) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer48");
							}
						} else {
							newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
									 " ca.invoicebusinessunit_id = ?";
							if (stmt2 != null)
								stmt2.close();
							stmt2 = con.prepareStatement(newSql);
							stmt2.setLong(1,customerID);
							stmt2.setLong(2,filterForBUID);
							rs2 = stmt2.executeQuery();
							existsCA = rs2.next();
							if (!existsCA) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer48");
							}
						}
					}
					//Internal business unity to Filter by : CAinternalprocesssingbu_id
					if (filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
								 " ca.internalprocessingbu_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2,filterCUST_ACTIVITIES_INTERNALL_PROCESS_CURRENT_BU);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer55");
						}
					}
					//internal/processing/invoicing

					if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ?"+
								" and (ca.INTERNALPROCESSINGBU_ID = ? "+
								"or ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
						stmt2.setLong(3, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
						stmt2.setLong(4, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer223");
						}
					}
				
					//processing/invoicing
					if (filterForDefaultOrProcessingOrInvoicingBusinessUnitId > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ?"+
						 " and (ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2,filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
						stmt2.setLong(3,filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer223");
						}
					}

					//Internal business unity to Filter by : CAinternalProcesssBU_id
					if (filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
								 " ca.internalprocessingbu_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer56");
						}

						// Also set when the criteria carry processedbu_id. Reports a customer
						// whose activities use the requested process BU and internal BU, but on
						// rows where the two do not appear together.
						if (filterByCustActivitiesProcessBu > 0) {
							newSql = "select 1 from customeractivities ca where ca.customer_id = ? and"+
							" (ca.processbusinessunit_id <> ? or ca.internalprocessingbu_id <> ?)";
							newSql += "\n and exists (select 2 from customeractivities ca2 where "+
							"ca2.customer_id = ca.customer_id and ca2.processbusinessunit_id = ?)";
							newSql += "\n and exists (select 2 from customeractivities ca2 where " +
							"ca2.customer_id = ca.customer_id and ca2.internalprocessingbu_id = ?)";
							if (stmt2 != null)
								stmt2.close();
							stmt2 = con.prepareStatement(newSql);
							stmt2.setLong(1,customerID);
							stmt2.setLong(2,filterByCustActivitiesProcessBu);
							stmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
							stmt2.setLong(4,filterByCustActivitiesProcessBu);
							stmt2.setLong(5, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
							rs2 = stmt2.executeQuery();
							existsCA = rs2.next();
							if (existsCA) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer58");
							}
						}
					}

					//Internal business unity to Filter by : CAinternalProcesssBU_id_StandAlone
					if (filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
								" ca.internalprocessingbu_id = ?";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer56");
						}
					}

					if (filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU > 0) {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and "+
											 " ( ca.internalprocessingbu_id = ? "+
											 " or ca.PROCESSBUSINESSUNIT_ID = ? ) ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1,customerID);
						stmt2.setLong(2,filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
						stmt2.setLong(3,filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						if (!existsCA) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer55");
						}
					}
					//driving- and packing day 
					if(filterForDeliveryDayID > 0) {
						newSql = "SELECT 1\n" +
								 "  FROM ROUTESTOP RS, ROUTE R\n" +
								 " WHERE RS.ROUTE_ID = R.ROUTE_ID\n" +
								 "   AND R.DRIVINGDAY_ID = ? \n" + 
								 "   AND RS.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, filterForDeliveryDayID);
						stmt2.setLong(2, customerID);
						rs2 = stmt2.executeQuery();
						boolean existRouteStop = rs2.next();
						if (!existRouteStop) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer59");
						}
					}
					if(filterForPackingDayID > 0) {
						newSql = "SELECT 1\n" +
								 "  FROM ROUTESTOP RS, ROUTE R\n" +
								 " WHERE RS.ROUTE_ID = R.ROUTE_ID\n" +
								 "   AND R.PACKINGDAY_ID = ? \n" + 
								 "   AND RS.CUSTOMER_ID = ? ";
						if (stmt2 != null)
							stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, filterForPackingDayID);
						stmt2.setLong(2, customerID);
						rs2 = stmt2.executeQuery();
						boolean existRouteStop = rs2.next();
						if (!existRouteStop) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer60");
						}
					}
					// OR-DeliveryBU
					if(filterForORDeliveryBU >= -1) {
						newSql = "SELECT 1\n" +
								 "  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
								 " WHERE CA.CUSTOMER_ID = ?\n" +
								 "   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
						if(hasInternalCalc) {
							newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
						} else {
							newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";
						}
						if(filterForORDeliveryBU > -1 && hasInternalCalc) {
							newSql += "  AND CA.Internalprocessingbu_Id = ? ";
						}		 
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						int index = 1;
						stmt2.setLong(index++, customerID);
						if(!hasInternalCalc) stmt2.setLong(index++, filterForORDeliveryBU);
						if(filterForORDeliveryBU > -1 && hasInternalCalc) stmt2.setLong(index++, filterForORDeliveryBU);
						rs2 = stmt2.executeQuery();
						boolean existCustomerORDelBU = rs2.next();
						if (!existCustomerORDelBU) {
							errorMsg += "\n - " + getResourceBundle().getString("msgExistCustomerORDelBU");
						}
					}
					// OR-ProcessingBU
					if(filterForORProcessingBU > -1) {
						newSql = "SELECT 1\n" +
								 "  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" +
								 " WHERE CA.CUSTOMER_ID = ?\n" +
								 "   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
						if(hasInternalCalc) {
							newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n";
						} else {
							newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";
						}
						if(filterForORProcessingBU > -1 && hasInternalCalc) {
							newSql += "  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
						}		 
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						int index = 1;
						stmt2.setLong(index++, customerID);
						if(!hasInternalCalc) stmt2.setLong(index++, filterForORProcessingBU);
						if(filterForORProcessingBU > -1 && hasInternalCalc) stmt2.setLong(index++, filterForORProcessingBU);
						rs2 = stmt2.executeQuery();
						boolean existCustomerORDelBU = rs2.next();
						if (!existCustomerORDelBU) {
							errorMsg += "\n - " + getResourceBundle().getString("msgExistCustomerORProcBU");
						}
					}
				
					// Either a clean category with reference weighing or a soiled category with
					// soil reference weighing is enough.
					if(filterForReferenceWeighingSoilOrClean) {
						newSql = "SELECT 1 " +
								 "  from WEIGHINGCATEGPERCUSTOMER WCPC" +
								 " where WCPC.CUSTOMER_ID = ? " +
								 "   and ((WCPC.WEIGHTCLEAN = 'Y' and " +
								 "WCPC.REFERENCEWEIGHING = 'Y') or "+
								 "       (WCPC.WEIGHTSOILED = 'Y' and " +
								 "WCPC.REFERENCEWEIGHINGSOIL = 'Y'))";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasWCPC = rs2.next();
						if (!hasWCPC) {
							errorMsg += "\n - " + getResourceBundle().getString("msgNoReferenceWeighing");
						}
					}
					// customers without garment insurance are rejected when 0 is not among the allowed values
					if(allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty() 
							&& !allowedGarmentInsurances.contains(0)) {
						newSql = "select 1\n" +
								 "  from CUSTOMER C\n" +
								 " where C.CUSTOMER_ID = ?\n" +
								 "   and C.GARMENTINSURANCE = 0";
						if (stmt2 != null) stmt2.close();
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if (rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer62");
						}
					}
				} else {
					errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
				}
				// Always thrown at the end of the diagnostic, including for an empty message.
				throw new WarningException(errorMsg, "");
			}

			return dataArray;
		} catch (ProcessCancelledException pce) {
			return dataArray;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// stmt1 exists only when alsoNotExisting was set.
				if (alsoNotExisting && stmt1 != null) stmt1.close();
				if (rs2 != null) rs2.close();
				if (stmt2 != null) stmt2.close();
				// Ends the progress display on every path, including errors and cancellation.
				if (proxyPL != null) proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Reached only after an exception was passed to the handler without being rethrown.
		return null;
	}

}
