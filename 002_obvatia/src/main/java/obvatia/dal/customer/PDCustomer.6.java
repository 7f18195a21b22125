package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	@Override
	public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
		final Customer customer = obj;
		// The running index means inserting, removing or reordering any bind shifts every later
		// parameter, so the SQL text and this method must always change together.
		int index = 1;
		stmt.setLong(index++, customer.getNumber());
		stmt.setString(index++, customer.getName());
		stmt.setString(index++, customer.getPhoneNo());
		stmt.setString(index++, customer.getLegalName());
		stmt.setString(index++, customer.getFaxNo());
		stmt.setString(index++, customer.getEMail());
		stmt.setDate(index++, customer.getDateActive());
		stmt.setDate(index++, customer.getDateInactive());
		// Flags are stored as the characters "Y" and "N" rather than as booleans; every boolean
		// column below follows the same convention.
		stmt.setString(index++, customer.isActive() ? "Y" : "N");
		stmt.setString(index++, customer.getRemark());
		stmt.setString(index++, customer.getSicCode());
		stmt.setString(index++, customer.getSearchName());
		stmt.setString(index++, customer.getLegacyCustomerNumber());
		stmt.setString(index++, customer.isOccupancyFromStockCount() ? "Y" : "N");
		// Debtor, default BU, market segment, sales area, currency, country, language, both
		// addresses, communication method and delivery note layout are dereferenced without a null
		// check, so a missing one fails with a NullPointerException before the update runs.
		stmt.setLong(index++, customer.getDebtor().getID());
		stmt.setLong(index++, customer.getDefaultBU().getID());
		// A customer without a master account is given one built from its own ID, so it acts as
		// its own master account; this also mutates the passed object, and the assignment must
		// precede the master-account bind and the customerRelated case 3 further down.
		if ( customer.getMasterAccount() == null ) {
			customer.setMasterAccount( new  MasterAccount( customer.getID() ) );
		}
		stmt.setLong(index++, customer.getMasterAccount().getID());
		stmt.setInt(index++, customer.getUseMasterAccount());
		stmt.setLong(index++, customer.getMarketSegment().getID());
		stmt.setLong(index++, customer.getSalesArea().getID());
		stmt.setLong(index++, customer.getCurrency().getID());
		stmt.setLong(index++, customer.getCountry().getID());
		stmt.setLong(index++, customer.getLanguage().getID());
		stmt.setLong(index++, customer.getVisitAddress().getID());
		stmt.setLong(index++, customer.getMailAddress().getID());
		stmt.setLong(index++, customer.getCommunicationMethod().getID());
		stmt.setString(index++, customer.isSoilCount() ? "Y" : "N");
		stmt.setLong(index++, customer.getDeliveryNoteLayout().getID());
		// Optional references are written as NUMERIC nulls so the parameter count stays constant
		// whether or not the reference is set.
		if (customer.getConsignmentNoteLayout() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, customer.getConsignmentNoteLayout().getID());
		stmt.setInt(index++, customer.getConsignmentNoteLevel());
		stmt.setString(index++, customer.isInternetOrdering() ? "Y" : "N");
		stmt.setString(index++, customer.isImportOccupancyHHT() ? "Y" : "N");
		stmt.setInt(index++, customer.getReturnLinen());
		stmt.setInt(index++, customer.getReturnGarments());
		stmt.setString(index++, customer.isCodeGarmentsUniquely() ? "Y" : "N");
		stmt.setShort(index++, customer.getDaysNoPrepCharge());
		stmt.setInt(index++, customer.getChargeRepairs());
		stmt.setInt(index++, customer.getGarmentRentSpecification());
		stmt.setString(index++, customer.isSwingSuitDelivery() ? "Y" : "N");
		stmt.setString(index++, customer.isUsesGarmentDispenser() ? "Y" : "N");
		stmt.setString(index++, customer.isLockerManagement() ? "Y" : "N");
		if ( customer.getFirstDaysGrade() != null ) 
			stmt.setLong(index++, customer.getFirstDaysGrade().getID());
		else 
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setShort(index++, customer.getDaysSpecialGrade());
		if ( customer.getFirstIssueGrade() != null ) 
			stmt.setLong(index++, customer.getFirstIssueGrade().getID() );
		else 
			stmt.setNull(index++, Types.NUMERIC);
		if (customer.getQualityGrade() != null)
			stmt.setLong(index++, customer.getQualityGrade().getID() );
		else 
			stmt.setNull(index++, Types.NUMERIC);
		if (customer.getServiceTeam() != null)
			stmt.setLong(index++, customer.getServiceTeam().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);        
		stmt.setLong(index++, customer.getStandardQtyDefinition());
		stmt.setString(index++, customer.isCorrectShortages() ? "Y" : "N");
		stmt.setString(index++, customer.isCorrectOverDeliveries() ? "Y" : "N");
		stmt.setLong(index++, customer.getInvoiceLayout().getID());
		stmt.setInt(index++, customer.getInvoiceCopies());
		stmt.setDouble(index++, customer.getMinimumInvoiceAmount());
		stmt.setString(index++, customer.isTaxable() ? "Y" : "N");
		stmt.setInt(index++, customer.getPaymentMethod());
		stmt.setInt(index++, customer.getPaymentType());
		if (customer.getStates() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getStates().getID());
		}
		if (customer.getCountyTaxAuthority() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getCountyTaxAuthority().getID());
		}
		if (customer.getCityTaxAuthority() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getCityTaxAuthority().getID());
		}
		stmt.setString(index++, customer.getMarkingGarment());
		stmt.setLong(index++, customer.getInvoiceFrequency().getID());
		if (customer.getCodeLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getCodeLabelLayout().getID());
		}
		if (customer.getNameLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getNameLabelLayout().getID());
		}
		stmt.setString(index++, customer.isAllowPrepChargePerTemplate() ? "Y" : "N");
		stmt.setInt(index++, customer.getEmblemSpecification());
		stmt.setString(index++, customer.isAllowNegativeStockCount() ? "Y" : "N");
		stmt.setInt(index++, customer.getOutScanSort());
		stmt.setString(index++, customer. isChargeWashFirstIssue() ? "Y" : "N");
		stmt.setString(index++, customer. isAllowAutomaticSales() ? "Y" : "N");
		stmt.setInt(index++, customer.getCustomerRelated());
		stmt.setString(index++, customer. isChargeResidualValue() ? "Y" : "N");
		stmt.setInt(index++, customer.getRentPeriod());
		stmt.setInt(index++, customer.getSplitInvoices());
		stmt.setString(index++, customer.getVatNumber());
		if (customer.getChain() != null )
			stmt.setLong(index++, customer.getChain().getID() );
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// The change timestamp is taken from the application server clock at bind time, not from
		// the database.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, customer.getGarmentInsurance());
		if (customer.getInvoiceAddress() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customer.getInvoiceAddress().getID());
		}
		stmt.setLong(index++, customer.getIlnNumber());
		stmt.setString(index++, customer.isUsesBundles() ? "Y" : "N");
		stmt.setString(index++, customer.getExtraname1());
		stmt.setString(index++, customer.getExtraname2());
		stmt.setInt(index++, customer.getScansOnDeliveryNote());
		stmt.setInt(index++, customer.getAssociationType());
		stmt.setString(index++, customer.isDirectInvDeliveries() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvCleanWeights() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvSoilWeights() ? "Y" : "N");
		stmt.setDouble(index++, customer.getDirectInvMinimumAmount());
		stmt.setString(index++, customer.isUseCoverPage() ? "Y" : "N");
		stmt.setString(index++, customer.isBulkDelivery() ? "Y" : "N");
		stmt.setInt(index++, customer.getOwnedContainer());
		stmt.setInt(index++, customer.getEdiMethod());
		stmt.setInt(index++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(index++, customer.getInsurancePriceType());
		stmt.setString(index++, customer.isPasserByCustomer() ? "Y" : "N");
		if (customer.getMISTurnoverSegment() == null) stmt.setNull(index++, java.sql.Types.NUMERIC); else stmt.setLong(index++, customer.getMISTurnoverSegment().getID());
		stmt.setString(index++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSignatureRequired() ? "Y" : "N");
		stmt.setString(index++, customer.isWeeklyMinInvAmount() ? "Y" : "N");
		stmt.setString(index++, customer.isOutscanconfirmwearerchng() ? "Y" : "N");
		stmt.setString(index++, customer.isFlatRatedTypeCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isInscanBasedForecast() ? "Y" : "N");
		stmt.setString(index++, customer.getLoadingProgram());
		stmt.setString(index++, customer.isDirectInvSalesNotes() ? "Y" : "N");
		stmt.setString(index++, customer.isDeliveryNoteWithPrices()? "Y" : "N");
		stmt.setString(index++, customer.isAutoLoadPacking() ? "Y" : "N");
		stmt.setString(index++, customer.isChargePreCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeRestockingFee() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeStockCharge() ? "Y" : "N");
		if (customer.getPlantDepartment() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getPlantDepartment().getID());
		stmt.setString(index++, customer.isChargeLossCharge() ? "Y" : "N");
		if (customer.getNationalAccount() == null )
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getNationalAccount().getID() );
		stmt.setString(index++, customer.isAlternateSorting() ?  "Y" : "N" );
		stmt.setString(index++, customer.isInheritMAPriceList() ?  "Y" : "N" );
		stmt.setString(index++, customer.isRestrictOnMAProducts() ?  "Y" : "N" );
		if ( customer.getLostDate() != null )
			stmt.setDate(index++, customer.getLostDate());
		else
			stmt.setNull(index++, java.sql.Types.DATE);
		stmt.setLong(index++, customer.getContractWeeksLeft());
		stmt.setDouble(index++, customer.getLostRevenueAmount());
		stmt.setInt(index++, customer.getChargeRepairCog());
		stmt.setString(index++, customer.isCompletnessCheckContainer() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getAllocationMethod());
		stmt.setString(index++, customer.isCOGAllowedOnlyPLPC() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getStandardsBasedOn());
		stmt.setString(index++, customer.getCocNumber());
		stmt.setString(index++, customer.getPnNumber());
		if (customer.getServiceEmployee() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getServiceEmployee().getID() );
		if (customer.getCommonCustomer() == null) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getCommonCustomer().getID());
		stmt.setString(index++, customer.isBonusAgreement() ?  "Y" : "N" );
		if (customer.getAcquisitionCode() == null) stmt.setNull(index++, java.sql.Types.NUMERIC); else stmt.setLong(index++, customer.getAcquisitionCode().getID() );
		if (customer.getCustomerRanking() == null) stmt.setNull(index++, java.sql.Types.NUMERIC); else stmt.setLong(index++, customer.getCustomerRanking().getID() );
		stmt.setLong(index++, customer.getTdcCode());
		stmt.setInt(index++, customer.getSendInvoiceTo());
		stmt.setString(index++, customer.isWearerGarmentsBudget() ?  "Y" : "N" );
		stmt.setTimestamp(index++, customer.getExportDateFin() );
		stmt.setString(index++, customer.isAllowOtherContracts() ?  "Y" : "N" );
		stmt.setString(index++, customer.isAllowOtherPriceLists() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getMasterAccountRelation());
		stmt.setString(index++, customer.getPriceConcernCode());
		stmt.setString(index++, customer.getInvoiceCouplingCode());
		stmt.setString(index++, customer.isSuppressPrintDelNote() ?  "Y" : "N");
		stmt.setString(index++, customer.isSuppressPrintDelNoteBatch() ?  "Y" : "N");
		stmt.setInt(index++, customer.getCustomerType() );
		if (customer.getOrderingStockRoom() != null ) 
			stmt.setLong(index++, customer.getOrderingStockRoom().getID()); 
		else 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		// Sold-to and bill-to customer codes are only kept for the company whose short name
		// matches the MAL code, compared case-insensitively; for every other company both columns
		// are cleared to null even if the object carries values.
		if ( CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()) ) {
			stmt.setString(index++, customer.getSoldToCustomer() );
			stmt.setString(index++, customer.getBillToCustomer() );
		} else {
			stmt.setNull(index++, java.sql.Types.CHAR);
			stmt.setNull(index++, java.sql.Types.CHAR);			
		}
		stmt.setDouble(index++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(index++, customer.isSplitInvoicesPerActivity() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getContractPeriod() );
		stmt.setInt(index++, customer.getProlongationPeriod());
		stmt.setInt(index++, customer.getCancelAdvancePeriod()); 
		stmt.setString(index++, customer.getTaxExemptCode());
		stmt.setInt(index++, customer.getContractUsage());
		if ( customer.getSalesEmployee1() == null ) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else 
			stmt.setLong(index++, customer.getSalesEmployee1().getID() );
		if ( customer.getSalesEmployee2() == null )
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSalesEmployee2().getID() );
		stmt.setInt(index++, customer.getVariableServices());
		stmt.setString(index++, customer.isExportDelNoteInfo() ?  "Y" : "N");
		stmt.setString(index++, customer.getCsvFileSeparator());
		stmt.setString(index++, customer.isChargeServiceCosts() ?  "Y" : "N");
		stmt.setString(index++, customer.getLabelColor());
		stmt.setString(index++, customer.getCrmCustomerNumber());
		stmt.setString(index++, customer.isPrintTaxOnAppendix() ?  "Y" : "N");
		stmt.setString(index++, customer.isMinInvoicePerSplitGroup() ?  "Y" : "N");
		if (customer.getInternalBU() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getInternalBU().getID());
		stmt.setInt(index++, customer.getPhasedDeliveryWO());
		stmt.setInt(index++, customer.getPhasedDeliverySalesNotes());
		stmt.setLong(index++, customer.getDefaultInvoiceBU().getID() );
		if (customer.getConsignmentContactPerson() != null ) stmt.setLong(index++, customer.getConsignmentContactPerson().getID() ); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(index++, customer.getLinenOrderingMethod());
		stmt.setInt(index++, customer.getChargeLossForPoolItems());
		stmt.setString(index++, customer.isInOutscanConfirmDept() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvAllServices() ? "Y" : "N");
		// -999 marks a percentage that is not set
		if (customer.getInternalCalcPercentageLog() == -999)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageLog());
		if (customer.getInternalCalcPercentageCog()  == -999)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageCog());
		stmt.setByte(index++, customer.getPrintLoadOptimizerDocument());
		if ( customer.getDeliveryTerm() != null ) 
			stmt.setLong(index++, customer.getDeliveryTerm().getID() );
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.isInformPriceUpdate() ?  "Y" : "N");
		stmt.setString(index++, customer.isAllowPartialInvoicing() ?  "Y" : "N");
		stmt.setString(index++, customer.isCleanReturnFreeOfCharge() ?  "Y" : "N");
		// As with the percentages above, -999 is the unset marker for the SIC code ID and becomes
		// a database null.
		if ( customer.getSicCodeId() == -999 ) 
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSicCodeId());
		if ( customer.getMainOrderCutOffDate() == null ) 
			stmt.setNull(index++, java.sql.Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderCutOffDate());
		if ( customer.getMainOrderExpectedDeliveryDate() == null )
			stmt.setNull(index++, java.sql.Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderExpectedDeliveryDate());
		stmt.setString(index++, customer.isRouteAssistantOnSiteSoilScan() ?  "Y" : "N");
		stmt.setString(index++, customer.isTargetAccount() ?  "Y" : "N");
		stmt.setInt(index++, customer.getMainCustomerType());
		if ( customer.getSortCustomer() != null ) 
			stmt.setLong(index++, customer.getSortCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setInt(index++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(index++, customer.getScrutinyExcludeCheckDV());
		stmt.setString(index++, customer.getCertificate());
		stmt.setDate(index++,customer.getCertifRecDate());
		stmt.setString(index++, customer.getEncryptedId());
		stmt.setString(index++, customer.isNotChargeOutstandingLoans() ?  "Y" : "N");
		stmt.setInt(index++, customer.getGarmentBatchSorting());
		stmt.setString(index++, customer.isBoxDeliveryDocument() ?  "Y" : "N");
		stmt.setByte(index++, customer.getAllowChargeReturnRent());
		stmt.setInt(index++, customer.getReturnRentWeeks() );
		stmt.setByte(index++, customer.getAllowChargeMinRent());
		stmt.setInt(index++, customer.getMinRentWeeks());
		stmt.setInt(index++, customer.getChargeLossUniquePoolDays());
		if (customer.getLossGraceScheme() != null)
			stmt.setLong(index++, customer.getLossGraceScheme().getID());  
		else
			stmt.setNull( index ++, java.sql.Types.NUMERIC);
		stmt.setInt(index++, customer.getLossChargeTrigger());
		stmt.setInt(index++, customer.getCgpSortDefinition() );
		stmt.setByte(index++, customer.getCgpSeal() );
		stmt.setByte(index++, customer.getCgpContainer() );
		stmt.setInt(index++, customer.getPreWashForGarments());
		stmt.setInt(index++, customer.getBonusPaidTo() );
		// The bonus customer column is only filled when bonus is paid to option 4; in that case
		// the bonus customer must be set, otherwise the dereference throws.
		if (customer.getBonusPaidTo() == 4) 
			stmt.setLong(index++, customer.getBonusCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.isBonusPayable() ? "Y" : "N" );
		stmt.setDouble(index++, customer.getBonus() );
		stmt.setInt(index++, customer.getBonusInterval() );
		stmt.setString(index++, customer.getBonusRemark() );
		// This bind happens only for customerRelated 4 or 5 with another customer present; in that
		// branch no parameter is bound by the switch below, so the position is consumed exactly
		// once. For 4 or 5 without another customer, or for any value above 5, no parameter is
		// bound here, the index runs one short and every later column lands one position early.
		if ( customer.getOtherCustomer() != null && ( customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5 ) ) {
			stmt.setLong(index++, customer.getOtherCustomer().getID() );
		}
		// For customerRelated 0 to 3 the related-customer column is derived: 0 gives null, 1 the
		// customer itself, 2 its debtor, 3 its master account.
		switch ( customer.getCustomerRelated() )  {
			case 0:
				stmt.setNull(index++, java.sql.Types.NUMERIC);
				break;
			case 1:
				stmt.setLong(index++, customer.getID());
				break;
			case 2:
				stmt.setLong(index++, customer.getDebtor().getID());
				break;
			case 3:
				// The master account is never null here because a missing one was filled in before
				// the first master account bind.
				stmt.setLong(index++, customer.getMasterAccount().getID());
				break;
		}
		if (customer.getSecondLanguage() != null) stmt.setLong(index++, customer.getSecondLanguage().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, customer.getInsuranceStartDate());
		stmt.setInt(index++, customer.getInvWearerBreakdown() );
		if ( customer.getEdiInfo() != null )
			stmt.setLong(index++, customer.getEdiInfo().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.getEdiValue1());
		stmt.setString(index++, customer.getEdiValue2());
		stmt.setString(index++, customer.getEdiValue3());
		stmt.setString(index++, customer.getEdiValue4());
		stmt.setString(index++, customer.isDepreciationLossCharge() ?  "Y" : "N");
		stmt.setString(index++, customer.isReceiveFromLaundryScan() ?  "Y" : "N");
		stmt.setString(index++, customer.isSendToLaundryScan() ?  "Y" : "N");
		stmt.setInt(index++,  customer.getRepairSpecifOnInvoice() );
		stmt.setInt(index++, customer.getPoRequired());
		stmt.setString(index++, customer.isShowReasonCodeOutscan() ?  "Y" : "N");
		stmt.setString(index++, customer.isSuppressColDelNoteLinen() ?  "Y" : "N");
		stmt.setInt(index++, customer.getAllowRecalcPlannedData() );
		stmt.setDouble(index++, customer.getSalesOrderDisc());
		stmt.setInt(index++, customer.getChargeAmortizedUniqueItems());
		stmt.setInt(index++, customer.getSubcontractor());
		if( customer.getSubcontractPartner() != null )
			stmt.setLong(index++, customer.getSubcontractPartner().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, customer.iscNTUsageReportToEmail() ?  "Y" : "N");
		// A contact person with an ID of zero or less is treated as unset and stored as null.
		if(customer.getcNTUsageReportContactPerson()!= null && customer.getcNTUsageReportContactPerson().getID()> 0)
			stmt.setLong(index++, customer.getcNTUsageReportContactPerson().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, customer.getLinenReduceFactor());
		stmt.setDouble(index++, customer.getContractCoefficient());
		stmt.setString(index++, customer.isUseContractCoefficient() ? "Y" : "N");
		stmt.setString(index++, customer.isReturnSameContainer() ?  "Y" : "N" );
		stmt.setString(index++, customer.isOwnBatch() ?  "Y" : "N" );
		stmt.setInt(index++, customer.getUseSpecificInvoiceCurrency() );
		if (customer.getInvoiceCurrency() != null )
			stmt.setLong(index++, customer.getInvoiceCurrency().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++, customer.isCustomGarmentCharge() ?  "Y" : "N" );
		stmt.setString(index++, customer.isUseProdSizeSurchargePricing() ?  "Y" : "N" );	
		// A missing charge-loss reference date is stored as the application's maximum date instead
		// of null, so the column always holds a date.
		stmt.setDate(index++, customer.getChargeLossReferenceDate() != null ? customer.getChargeLossReferenceDate() : ABSUtil.getABSMaxDate() );
		stmt.setInt(index++, customer.getStackCheckMixedProducts() );
		stmt.setDouble(index++, customer.getAutoSoilPercentage() );
		stmt.setString(index++, customer.isGalaxieIncInLossPoolWS() ? "Y" : "N");
		// The WHERE-clause key comes last; it is the same object as customer, since obj was only
		// aliased.
		stmt.setLong(index++, obj.getID());
		// executeUpdate returns the number of rows changed, and zero means no customer row has
		// this ID.
		int rows = stmt.executeUpdate();
		if ( rows == 0 ) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} else {
			// The linked customer_link row is kept in step only after the main update succeeded,
			// so a failed customer update never touches it.
			PreparedStatement stmtLink = null;
			try {
				// The language code is read back with a subquery on the customer table rather than
				// taken from the object, so it reflects the language just written by the update
				// above on the same connection.
				stmtLink = stmt.getConnection().prepareStatement( "update customer_link set customernumber = ? , name = ? , " + 
				"		languagecode = (select l.code from customer c, languages l " + 
				"                   where c.language_id = l.language_id and " + 
		        "                          c.customer_id = ?), " +
				"		legacycustomernumber = ?," +
				"    systemuser_id = ?, timestamp = ? where customer_id = ? ");
				// storeLink must bind in the order of this SQL: customer number, name, customer ID
				// for the subquery, legacy number, system user, timestamp and finally the customer
				// ID of the link row.
				storeLink(stmtLink, customer, sysUserID);
			} finally {
				// The link statement is closed even when binding or executing it throws; the outer
				// statement is owned and closed by the caller.
				if ( stmtLink != null ) { 
					stmtLink.close();
				}
			}
		}
	}
}
