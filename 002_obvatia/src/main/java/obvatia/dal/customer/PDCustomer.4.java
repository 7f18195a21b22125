package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("restriction")
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /**
     * Inserts a new row into the CUSTOMER table.
     * 
     * @param stmt Reference to the PreparedStatement object that is used in the insert statement to the database.
     * @param obj Reference to the customer object that needs to be saved.
     * @return ID of the customer object that is saved in the database.
     */
	@Override
    public long create(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
        Customer customer = (Customer)obj;
        long id = 0;
        // The new ID is fetched and stored on the object before any parameter is bound. The
        // self-references for debtor, master account and related customer below read it back
        // through getID().
        id = getTableNextID(Transaction.getConnection(), "CUSTOMER");
        stmt.setLong(1, id);
            obj.setID(id);
    	
        // Parameter 1 is set again with the same value. Both bindings hold the ID fetched above.
        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getNumber());
        stmt.setString(3, customer.getName());
        stmt.setString(4, customer.getPhoneNo());
        stmt.setString(5, customer.getLegalName());
        stmt.setString(6, customer.getFaxNo());
        stmt.setString(7, customer.getEMail());
        stmt.setDate(8, customer.getDateActive());
        stmt.setDate(9, customer.getDateInactive());
        // Booleans are stored as the single characters "Y" and "N" throughout this insert.
        stmt.setString(10, customer.isActive() ? "Y" : "N");
        stmt.setString(11, customer.getRemark());
        stmt.setString(12, customer.getSicCode());
        stmt.setString(13, customer.getSearchName());
        stmt.setString(14, customer.getLegacyCustomerNumber());
        stmt.setString(15, customer.isOccupancyFromStockCount() ? "Y" : "N");

        // The field 'Debtor' has a reference to the same table. A NULL value is not allowed.
        // In case of an own debtor (or no valid debtor), the field 'Debtor' refers to the customer itself.
        long debtorID = -1;
        // An own debtor first gets a placeholder of 1. The check after this if/else replaces it
        // with the customer's own ID, so the column is never NULL.
        if ( customer.isOwnDebtor() == true )
        {
            debtorID = 1;
        }
        else
        {
        	debtorID = customer.getDebtor().getID();
        	// A debtor whose ID is 0 or -1 counts as no debtor. The flag is switched on the
        	// customer object itself, so the caller sees it as its own debtor after the insert.
        	if (customer.getDebtor().getID() == 0 || customer.getDebtor().getID() == -1) {
        		customer.setOwnDebtor(true);
        	}
		}
        if (customer.isOwnDebtor())
        {
        	debtorID = customer.getID();
        }
        stmt.setLong(16, debtorID);

        // The default business unit, market segment, sales area, country, language, addresses,
        // communication method, delivery note layout and invoice layout are bound without null
        // checks. They must be set before create is called.
        stmt.setLong(17, customer.getDefaultBU().getID());


        // The field 'Master Account' has a reference to the same table. A NULL value is not allowed.
        // In case of an own master account (or none), the field 'Master Account' refers to the customer itself.
        long masterAccountID = -1;
        // A missing master account is treated like an own master account. The flag is written back
        // to the object and resolved to the customer's own ID below, because the column must not
        // be NULL.
        if (customer.isOwnMasterAccount()==false && customer.getMasterAccount()!=null)
        {
        	masterAccountID = customer.getMasterAccount().getID();
        }
        else
        {
        	masterAccountID = 1;
        	customer.setOwnMasterAccount(true);
        }
        if (customer.isOwnMasterAccount())
        {
        	masterAccountID = customer.getID();
        }
        stmt.setLong(18, masterAccountID);
        stmt.setInt(19, customer.getUseMasterAccount());

        stmt.setLong(20, customer.getMarketSegment().getID());
        stmt.setLong(21, customer.getSalesArea().getID());
        // Without a currency, the country's default currency is stored on the object before
        // binding. This requires a country even when a currency is set, since the country is bound
        // later as well.
        if (customer.getCurrency() == null) {
			customer.setCurrency(customer.getCountry().getDefaultCurrency());
		}
        stmt.setLong(22, customer.getCurrency().getID());
        stmt.setLong(23, customer.getCountry().getID());
        stmt.setLong(24, customer.getLanguage().getID());
        stmt.setLong(25, customer.getVisitAddress().getID());
        stmt.setLong(26, customer.getMailAddress().getID());

        stmt.setLong(27, customer.getCommunicationMethod().getID());
        stmt.setString(28, customer.isSoilCount()?"Y":"N");
        stmt.setLong(29, customer.getDeliveryNoteLayout().getID());
		// Optional references such as this one are written as NUMERIC NULL when absent, so the
		// foreign key column stays empty rather than pointing to ID 0.
		if (customer.getConsignmentNoteLayout() == null) {
			stmt.setNull(30, Types.NUMERIC);
		} else {
			stmt.setLong(30, customer.getConsignmentNoteLayout().getID());
		}
		stmt.setInt(31, customer.getConsignmentNoteLevel());

        stmt.setString(32, customer.isInternetOrdering()?"Y":"N");
        stmt.setString(33, customer.isImportOccupancyHHT() ? "Y" : "N");
        stmt.setInt(34, customer.getReturnLinen());
        stmt.setInt(35, customer.getReturnGarments());
        stmt.setString(36, customer.isCodeGarmentsUniquely()?"Y":"N");
        stmt.setShort(37, customer.getDaysNoPrepCharge());
        stmt.setInt(38, customer.getChargeRepairs());
        stmt.setInt(39, customer.getGarmentRentSpecification());
        stmt.setString(40, customer.isSwingSuitDelivery()?"Y":"N");
        stmt.setString(41, customer.isUsesGarmentDispenser()?"Y":"N");
        stmt.setString(42, customer.isLockerManagement()?"Y":"N");
        
        if(customer.getFirstDaysGrade() != null)
        	stmt.setLong(43, customer.getFirstDaysGrade().getID());
        else
        	stmt.setNull(43, Types.NUMERIC);
        
        stmt.setShort(44, customer.getDaysSpecialGrade());
        
        if (customer.getFirstIssueGrade() != null) 
        	stmt.setLong(45, customer.getFirstIssueGrade().getID());
        else
        	stmt.setNull(45, Types.NUMERIC);
        
        if(customer.getQualityGrade() != null)
        	stmt.setLong(46, customer.getQualityGrade().getID());
        else
        	stmt.setNull(46, Types.NUMERIC);
        
        if(customer.getServiceTeam() != null)
        	stmt.setLong(47, customer.getServiceTeam().getID());
        else
        	stmt.setNull(47, Types.NUMERIC);
        
        stmt.setInt(48, customer.getStandardQtyDefinition());
        stmt.setString(49, customer.isCorrectShortages()?"Y":"N");
        stmt.setString(50, customer.isCorrectOverDeliveries()?"Y":"N");
        stmt.setLong(51, customer.getInvoiceLayout().getID());
        stmt.setInt(52, customer.getInvoiceCopies());
        stmt.setDouble(53, customer.getMinimumInvoiceAmount());
        stmt.setString(54, customer.isTaxable()?"Y":"N");
        // Parameters 1 to 54 use fixed positions. From here a running index is used, so each field
        // must advance it exactly once, including the NULL branches. The order must match the
        // column order of the INSERT statement.
        int i=55;
        stmt.setInt(i++, customer.getPaymentMethod());
        stmt.setInt(i++, customer.getPaymentType());
        if (customer.getStates() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getStates().getID());
        if (customer.getCountyTaxAuthority() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getCountyTaxAuthority().getID());
        if (customer.getCityTaxAuthority() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getCityTaxAuthority().getID());
        stmt.setLong(i++, sysUserID);
        // The creation timestamp comes from this JVM's clock, not from the database server.
        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(i++, customer.getMarkingGarment());
        if(customer.getInvoiceFrequency() == null)
        	customer.setInvoiceFrequency(new InvoiceFrequency(100L));
        stmt.setLong(i++, customer.getInvoiceFrequency().getID());
        // Here the index is advanced after the if/else instead of inside it. The effect is the
        // same: one position per field.
        if (customer.getCodeLabelLayout() == null)
        	stmt.setNull(i, Types.NUMERIC);
        else
        	stmt.setLong(i, customer.getCodeLabelLayout().getID());
        i++;
        if (customer.getNameLabelLayout() == null)
        	stmt.setNull(i, Types.NUMERIC);
        else
        	stmt.setLong(i, customer.getNameLabelLayout().getID());
        i++;
		stmt.setString(i++, customer.isAllowPrepChargePerTemplate()?"Y":"N");
		stmt.setInt(i++, customer.getEmblemSpecification());
		stmt.setString(i++, customer.isAllowNegativeStockCount()?"Y":"N");
		stmt.setInt(i++, customer.getOutScanSort());
		stmt.setString(i++, customer.isChargeWashFirstIssue()?"Y":"N");
		stmt.setString(i++, customer.isAllowAutomaticSales()?"Y":"N");
		stmt.setInt(i++, customer.getCustomerRelated());
        stmt.setString(i++, customer.isChargeResidualValue()?"Y":"N");
        stmt.setInt(i++, customer.getRentPeriod());
		stmt.setInt(i++, customer.getSplitInvoices());
		stmt.setString(i++, customer.getVatNumber());
		if (customer.getChain() != null)
			stmt.setLong(i, customer.getChain().getID());
		else
			stmt.setNull(i, Types.NUMERIC);
		i++;
		stmt.setLong(i++, customer.getGarmentInsurance());
		if (customer.getInvoiceAddress() == null)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, customer.getInvoiceAddress().getID());
		i++;
		stmt.setLong(i++, customer.getIlnNumber());
		stmt.setString(i++, customer.isUsesBundles()?"Y":"N");
		stmt.setString(i++, customer.getExtraname1());
		stmt.setString(i++, customer.getExtraname2());
		stmt.setInt(i++, customer.getScansOnDeliveryNote());
		stmt.setInt(i++, customer.getAssociationType());
		stmt.setString(i++, customer.isDirectInvDeliveries()?"Y":"N");
		stmt.setString(i++, customer.isDirectInvCleanWeights()?"Y":"N");
		stmt.setString(i++, customer.isDirectInvSoilWeights()?"Y":"N");
		stmt.setDouble(i++, customer.getDirectInvMinimumAmount());
		stmt.setString(i++, customer.isUseCoverPage()?"Y":"N");
		stmt.setString(i++, customer.isBulkDelivery()?"Y":"N");
		stmt.setInt(i++, customer.getOwnedContainer());
		stmt.setInt(i++, customer.getEdiMethod());
		stmt.setInt(i++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(i++, customer.getInsurancePriceType());
		stmt.setString(i++, customer.isPasserByCustomer() ? "Y" : "N");
		if (customer.getMISTurnoverSegment() == null)
        	stmt.setNull(i++, Types.NUMERIC);
        else
        	stmt.setLong(i++, customer.getMISTurnoverSegment().getID());
		stmt.setString(i++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(i++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(i++, customer.isSignatureRequired()?"Y":"N");
		stmt.setString(i++, customer.isWeeklyMinInvAmount()?"Y":"N");
		stmt.setString(i++, customer.isOutscanconfirmwearerchng()?"Y":"N");
		stmt.setString(i++, customer.isFlatRatedTypeCharge()?"Y":"N");
		stmt.setString(i++, customer.isInscanBasedForecast()?"Y":"N");
		stmt.setString(i++, customer.getLoadingProgram());
		stmt.setString(i++, customer.isDirectInvSalesNotes()?"Y":"N");
		stmt.setString(i++, customer.isDeliveryNoteWithPrices()?"Y":"N");
		stmt.setString(i++, customer.isAutoLoadPacking()?"Y":"N");
		stmt.setString(i++, customer.isChargePreCharge()?"Y":"N");
		stmt.setString(i++, customer.isChargeRestockingFee()?"Y":"N");
		stmt.setString(i++, customer.isChargeStockCharge()?"Y":"N");
		if (customer.getPlantDepartment() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, customer.getPlantDepartment().getID());
		stmt.setString(i++, customer.isChargeLossCharge()?"Y":"N");
		if((customer.getNationalAccount()!=null))
        	stmt.setLong(i++,customer.getNationalAccount().getID());
	    else
	    	stmt.setNull(i++, Types.NUMERIC);
		stmt.setString(i++, customer.isAlternateSorting()?"Y":"N");
		stmt.setString(i++, customer.isInheritMAPriceList()?"Y":"N");
		stmt.setString(i++, customer.isRestrictOnMAProducts()?"Y":"N");
		// A missing lost date is written as a DATE NULL. Other date fields, such as the
		// certificate receipt date and the insurance start date, are passed directly to setDate.
		if (customer.getLostDate() != null)
			stmt.setDate(i++, customer.getLostDate());
		else
			stmt.setNull(i++, Types.DATE);

		stmt.setLong(i++, customer.getContractWeeksLeft());
		stmt.setDouble(i++, customer.getLostRevenueAmount());
		
		stmt.setInt(i++, customer.getChargeRepairCog());
		stmt.setString(i++, customer.isCompletnessCheckContainer() ? "Y" : "N");
		stmt.setInt(i++, customer.getAllocationMethod());
		stmt.setString(i++, customer.isCOGAllowedOnlyPLPC() ? "Y" : "N");
		stmt.setInt(i++, customer.getStandardsBasedOn());
		stmt.setString(i++, customer.getCocNumber());
		stmt.setString(i++, customer.getPnNumber());
		
		if(customer.getServiceEmployee()==null)
            stmt.setNull(i++, Types.NUMERIC);
        else
            stmt.setLong(i++, customer.getServiceEmployee().getID());
		if (customer.getCommonCustomer() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, customer.getCommonCustomer().getID());
		}
		stmt.setString(i++, customer.isBonusAgreement() ? "Y" : "N");
		if (customer.getAcquisitionCode() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, customer.getAcquisitionCode().getID());
		if (customer.getCustomerRanking() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, customer.getCustomerRanking().getID());
		stmt.setLong(i++, customer.getTdcCode());
		stmt.setInt(i++, customer.getSendInvoiceTo());
		stmt.setString(i++, customer.isWearerGarmentsBudget() ? "Y" : "N");
		stmt.setTimestamp(i++, customer.getExportDateFin());
		stmt.setString(i++, customer.isAllowOtherContracts() ? "Y" : "N");
		stmt.setString(i++, customer.isAllowOtherPriceLists() ? "Y" : "N");
		stmt.setInt(i++, customer.getMasterAccountRelation());
		stmt.setString(i++, customer.getPriceConcernCode());
		stmt.setString(i++, customer.getInvoiceCouplingCode());
		stmt.setString(i++, customer.isSuppressPrintDelNote() ? "Y" : "N");
		stmt.setString(i++, customer.isSuppressPrintDelNoteBatch() ? "Y" : "N");
		
		stmt.setInt(i++, customer.getCustomerType());
		if (customer.getOrderingStockRoom() != null)
		{
			stmt.setLong(i++, customer.getOrderingStockRoom().getID());
		}
		else
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		// Sold-to and bill-to numbers are stored only when the company short name equals the MAL
		// code, compared case-insensitively. For all other companies both columns are NULL,
		// whatever the object holds.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
		{
			stmt.setString(i++, customer.getSoldToCustomer());
			stmt.setString(i++, customer.getBillToCustomer());
		}
		else
		{
			stmt.setNull(i++, Types.CHAR);
			stmt.setNull(i++, Types.CHAR);
		}
		
		stmt.setDouble(i++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(i++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");
		
		stmt.setInt(i++, customer.getContractPeriod());
		stmt.setInt(i++, customer.getProlongationPeriod());
		stmt.setInt(i++, customer.getCancelAdvancePeriod());
		stmt.setString(i++, customer.getTaxExemptCode());
		stmt.setInt(i++, customer.getContractUsage());

		if (customer.getSalesEmployee1() == null)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(i++, customer.getSalesEmployee1().getID());
		}
		if (customer.getSalesEmployee2() == null)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(i++, customer.getSalesEmployee2().getID());
		}
		stmt.setInt(i++, customer.getVariableServices());
		stmt.setString(i++, customer.isExportDelNoteInfo() ? "Y" : "N");
		stmt.setString(i++, customer.getCsvFileSeparator());
		stmt.setString(i++, customer.isChargeServiceCosts() ? "Y" : "N");
		stmt.setString(i++, customer.getLabelColor());
		stmt.setString(i++, customer.getCrmCustomerNumber());
		stmt.setString(i++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
		stmt.setString(i++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
		if (customer.getInternalBU() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, customer.getInternalBU().getID());
		}
		stmt.setInt(i++, customer.getPhasedDeliveryWO());
		stmt.setInt(i++, customer.getPhasedDeliverySalesNotes());
		// The default invoice business unit has no null check and must be present.
		stmt.setLong(i++, customer.getDefaultInvoiceBU().getID());
		if (customer.getConsignmentContactPerson() != null) {
			stmt.setLong(i++, customer.getConsignmentContactPerson().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(i++, customer.getLinenOrderingMethod());
		stmt.setInt(i++, customer.getChargeLossForPoolItems());
		stmt.setString(i++, customer.isInOutscanConfirmDept()?"Y":"N");
		stmt.setString(i++, customer.isDirectInvAllServices() ? "Y" : "N");
		// -999 marks an unset percentage
		if(customer.getInternalCalcPercentageLog() == -999)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setDouble(i++, customer.getInternalCalcPercentageLog());
		}
		
		if(customer.getInternalCalcPercentageCog() == -999)
		{
			stmt.setNull(i++, Types.NUMERIC);
		}
		else
		{
			stmt.setDouble(i++, customer.getInternalCalcPercentageCog());
		}

		stmt.setByte(i++, customer.getPrintLoadOptimizerDocument());
		if (customer.getDeliveryTerm() != null) {
			stmt.setLong(i++, customer.getDeliveryTerm().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isInformPriceUpdate()?"Y":"N");
		stmt.setString(i++, customer.isAllowPartialInvoicing() ? "Y" : "N");
		// Customer is granted free cleaned returns
		stmt.setString(i++, customer.isCleanReturnFreeOfCharge()?"Y":"N");
		// A SIC code ID of -999 means no SIC code and is written as NULL.
		if (customer.getSicCodeId() == -999) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, customer.getSicCodeId());
		}
		if(customer.getMainOrderCutOffDate() == null) {
			stmt.setNull(i++, Types.DATE);
		} else {
			stmt.setDate(i++, customer.getMainOrderCutOffDate());
		}
		if(customer.getMainOrderExpectedDeliveryDate() == null) {
			stmt.setNull(i++, Types.DATE);
		} else {
			stmt.setDate(i++, customer.getMainOrderExpectedDeliveryDate());
		}
		stmt.setString(i++, customer.isRouteAssistantOnSiteSoilScan()?"Y":"N");
		stmt.setString(i++, customer.isTargetAccount()?"Y":"N");
		stmt.setInt(i++, customer.getMainCustomerType());
		if(customer.getSortCustomer() != null)
			stmt.setLong(i++, customer.getSortCustomer().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(i++, customer.getScrutinyExcludeCheckDV());
		stmt.setString(i++, customer.getCertificate());
		stmt.setDate(i++, customer.getCertifRecDate());
		
		stmt.setString(i++, customer.getEncryptedId());
		stmt.setString(i++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setInt(i++, customer.getGarmentBatchSorting());
		stmt.setString(i++, customer.isBoxDeliveryDocument()?"Y":"N");
		stmt.setByte(i++, customer.getAllowChargeReturnRent());
		stmt.setInt(i++, customer.getReturnRentWeeks());
		stmt.setByte(i++, customer.getAllowChargeMinRent());
		stmt.setInt(i++, customer.getMinRentWeeks());
		
		stmt.setInt(i++, customer.getChargeLossUniquePoolDays());
		if(customer.getLossGraceScheme()!= null)
			stmt.setLong(i++, customer.getLossGraceScheme().getID());
		else
			stmt.setNull(i++, Types.NUMERIC);
		stmt.setInt(i++, customer.getLossChargeTrigger());
		
		stmt.setInt(i++, customer.getCgpSortDefinition());
		stmt.setByte(i++, customer.getCgpSeal());
		stmt.setByte(i++, customer.getCgpContainer());
		
		stmt.setInt(i++, customer.getPreWashForGarments());
		
		stmt.setInt(i++, customer.getBonusPaidTo());
		// Code 4 in bonus-paid-to requires a bonus customer, whose ID is bound here. Any other
		// code writes NULL.
		if (customer.getBonusPaidTo() == 4) {
			stmt.setLong(i++, customer.getBonusCustomer().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isBonusPayable() ? "Y" : "N");
		stmt.setDouble(i++, customer.getBonus());
		stmt.setInt(i++, customer.getBonusInterval());
		stmt.setString(i++, customer.getBonusRemark());
		
		// For relation codes 4 and 5 the other customer's ID fills the related-customer column.
		// The switch below has no case for these codes, so this is their only binding.
		if (customer.getOtherCustomer() != null
				&& (customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5)) {
			stmt.setLong(i++, customer.getOtherCustomer().getID());
		}
		// Relation codes 0 to 3 bind the related customer here: none, the customer itself, its
		// debtor or its master account. Codes 4 and 5 were bound by the preceding block. Together
		// they must bind exactly one parameter, or every later index shifts by one.
		switch (customer.getCustomerRelated()) {
		case 0:
			stmt.setNull(i++, Types.NUMERIC);
			break;
		case 1:
			stmt.setLong(i++, customer.getID());
			break;
		case 2:
			stmt.setLong(i++, customer.getDebtor().getID());
			break;
		case 3:
			stmt.setLong(i++, customer.getMasterAccount().getID());
			break;
		}
		if (customer.getSecondLanguage() != null) {
			stmt.setLong(i++, customer.getSecondLanguage().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setDate(i++, customer.getInsuranceStartDate());
		stmt.setInt(i++, customer.getInvWearerBreakdown());
		if (customer.getEdiInfo() != null) {
			stmt.setLong(i++, customer.getEdiInfo().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.getEdiValue1());
		stmt.setString(i++, customer.getEdiValue2());
		stmt.setString(i++, customer.getEdiValue3());
		stmt.setString(i++, customer.getEdiValue4());
		stmt.setString(i++, customer.isDepreciationLossCharge() ? "Y" : "N");
		stmt.setString(i++, customer.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(i++, customer.isSendToLaundryScan() ? "Y" : "N");
		stmt.setLong(i++, customer.getRepairSpecifOnInvoice());
		stmt.setInt(i++, customer.getPoRequired());
		stmt.setString(i++, customer.isShowReasonCodeOutscan() ? "Y" : "N");
		stmt.setString(i++, customer.isSuppressColDelNoteLinen() ? "Y" : "N");
		stmt.setInt(i++, customer.getAllowRecalcPlannedData());
		stmt.setDouble(i++, customer.getSalesOrderDisc());
		stmt.setInt(i++, customer.getChargeAmortizedUniqueItems());
		stmt.setInt(i++, customer.getSubcontractor());
		if (customer.getSubcontractPartner() != null) {
			stmt.setLong(i++, customer.getSubcontractPartner().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.iscNTUsageReportToEmail() ? "Y" : "N");
		if (customer.getcNTUsageReportContactPerson() != null) {
			stmt.setLong(i++, customer.getcNTUsageReportContactPerson().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setInt(i++, customer.getLinenReduceFactor());
		//direct coefficient
		stmt.setDouble(i++, customer.getContractCoefficient());
		//direct coefficient
		stmt.setString(i++, customer.isUseContractCoefficient() ? "Y" : "N");
		//Return with same container
		stmt.setString(i++, customer.isReturnSameContainer() ? "Y" : "N");
		stmt.setString(i++, customer.isOwnBatch() ? "Y" : "N");
		stmt.setInt(i++, customer.getUseSpecificInvoiceCurrency());
		if (customer.getInvoiceCurrency() != null) {
			stmt.setLong(i++, customer.getInvoiceCurrency().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setString(i++, customer.isCustomGarmentCharge() ? "Y" : "N");
		stmt.setString(i++, customer.isUseProdSizeSurchargePricing() ? "Y" : "N");
		// A missing charge-loss reference date is stored as the application's maximum date, never
		// as NULL.
		stmt.setDate(i++, customer.getChargeLossReferenceDate() != null ? customer.getChargeLossReferenceDate() : ABSUtil.getABSMaxDate());
		stmt.setInt(i++, customer.getStackCheckMixedProducts());
		stmt.setDouble(i++, customer.getAutoSoilPercentage());
		stmt.setString(i++, customer.isGalaxieIncInLossPoolWS() ? "Y" : "N");
        // The link rows are created only after the customer row exists, on the same transaction
        // connection, so they can refer to the new ID.
        stmt.execute();        
        
        createLink(Transaction.getConnection(), customer, sysUserID);

        // Returns the ID assigned above, which is also stored on the passed customer object.
        return customer.getID();
    }


}
