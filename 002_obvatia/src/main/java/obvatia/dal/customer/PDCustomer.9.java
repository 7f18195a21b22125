package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.EDIInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.product.MISTurnoverSegment;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Maps one customer row onto a Customer object; the column order here must match the SELECT that
 * builds the result set exactly, since every field is read by position.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Reads the customer columns in order, starting at the given index, and
	 * returns the index of the next unread column.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Customer po, int index, boolean loadAll) throws SQLException {
		// The index moves forward once per column read; a row with loadAll false consumes nine
		// fewer columns than one with loadAll true (four master account columns plus five sales
		// columns).
		Customer cust = po;
		cust.setNumber(rs.getLong(index++));
		cust.setName(rs.getString(index++));
		cust.setPhoneNo(rs.getString(index++));
		cust.setLegalName(rs.getString(index++));
		cust.setFaxNo(rs.getString(index++));
		cust.setEMail(rs.getString(index++));
		cust.setDateActive(rs.getDate(index++));
		cust.setDateInactive(rs.getDate(index++));
		// Y/N columns become true only for an exact "Y"; NULL, "N" or lowercase "y" all give
		// false.
		cust.setActive(("Y".equals(rs.getString(index++))));
		cust.setRemark(rs.getString(index++));
		cust.setSicCode(rs.getString(index++));
		cust.setSearchName(rs.getString(index++));
		cust.setLegacyCustomerNumber(rs.getString(index++));
		cust.setOccupancyFromStockCount(("Y".equals(rs.getString(index++))));
		// Links read without a NULL check become objects with id 0 when the column is NULL.
		cust.setDebtor(new Debtor(rs.getLong(index++)));
		cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
		cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
		cust.setUseMasterAccount(rs.getInt(index++));
		cust.setMarketSegment(new MarketSegment(rs.getLong(index++)));
		cust.setSalesArea(new SalesArea(rs.getLong(index++)));
		// we need to read the currency symbol aswell:
		Currency currency = new Currency(rs.getLong(index++));
		// A failure to load the currency is logged and swallowed, so the customer still loads,
		// carrying a currency that holds only its id.
		try {
			genericLoad(currency);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder("Could not load currency, error is ").append(
					ex.getMessage()).toString());
		}
		cust.setCurrency(currency);

		cust.setCountry(new Country(rs.getLong(index++)));
		cust.setLanguage(new Language(rs.getLong(index++)));
		cust.setVisitAddress(new Address(rs.getLong(index++)));
		cust.setMailAddress(new Address(rs.getLong(index++)));
		cust.setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
		cust.setSoilCount(("Y".equals(rs.getString(index++))));
		cust.setDeliveryNoteLayout(new FormLayout(rs.getLong(index++)));
		long consigID = rs.getLong(index++);
		// wasNull must be checked right after the getLong it belongs to; getLong returns 0 for
		// NULL, so the id alone cannot show a missing link.
		if (rs.wasNull()) {
			cust.setConsignmentNoteLayout(null);
		} else {
			cust.setConsignmentNoteLayout(new FormLayout(consigID));
		}

		cust.setConsignmentNoteLevel(rs.getInt(index++));
		cust.setInternetOrdering(("Y".equals(rs.getString(index++))));
		cust.setImportOccupancyHHT(("Y".equals(rs.getString(index++))));
		cust.setReturnLinen(rs.getInt(index++));
		cust.setReturnGarments(rs.getInt(index++));
		cust.setCodeGarmentsUniquely(("Y".equals(rs.getString(index++))));
		cust.setDaysNoPrepCharge(rs.getShort(index++));
		cust.setChargeRepairs(rs.getInt(index++));
		cust.setGarmentRentSpecification(rs.getInt(index++));
		cust.setSwingSuitDelivery(("Y".equals(rs.getString(index++))));
		cust.setUsesGarmentDispenser(("Y".equals(rs.getString(index++))));
		cust.setLockerManagement(("Y".equals(rs.getString(index++))));
		long firstDaysGradeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setFirstDaysGrade(null);
		} else {
			QualityGrade grade = new QualityGrade(firstDaysGradeId);
			cust.setFirstDaysGrade(grade);
		}

		cust.setDaysSpecialGrade(rs.getShort(index++));
		long firstIssueGradeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setFirstIssueGrade(null);
		} else {
			QualityGrade grade = new QualityGrade(firstIssueGradeId);
			cust.setFirstIssueGrade(grade);
		}
		long qualityGradeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setQualityGrade(null);
		} else {
			QualityGrade grade = new QualityGrade(qualityGradeId);
			cust.setQualityGrade(grade);
		}
		long serviceTeamId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setServiceTeam(null);
		} else {
			ServiceTeam team = new ServiceTeam(serviceTeamId);
			cust.setServiceTeam(team);
		}
		cust.setStandardQtyDefinition(rs.getInt(index++));
		cust.setCorrectShortages(("Y".equals(rs.getString(index++))));
		cust.setCorrectOverDeliveries(("Y".equals(rs.getString(index++))));
		cust.setInvoiceLayout(new FormLayout(rs.getLong(index++)));
		cust.setInvoiceCopies(rs.getInt(index++));
		cust.setMinimumInvoiceAmount(rs.getDouble(index++));
		cust.setTaxable(("Y".equals(rs.getString(index++))));
		cust.setPaymentMethod(rs.getInt(index++));
		cust.setPaymentType(rs.getInt(index++));
		long idStates = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setStates(null);
		} else {
			cust.setStates(new States(idStates));
		}
		long idCountyTax = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCountyTaxAuthority(null);
		} else {
			cust.setCountyTaxAuthority(new CityCounty(idCountyTax));
		}
		long idCityTax = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCityTaxAuthority(null);
		} else {
			cust.setCityTaxAuthority(new CityCounty(idCityTax));
		}
		cust.setMarkingGarment(rs.getString(index++));
		cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));

		long codeLabelLayoutId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCodeLabelLayout(null);
		} else {
			LabelLayout layout = new LabelLayout(codeLabelLayoutId);
			cust.setCodeLabelLayout(layout);
		}

		long nameLabelLayoutId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setNameLabelLayout(null);
		} else {
			LabelLayout layout = new LabelLayout(nameLabelLayoutId);
			cust.setNameLabelLayout(layout);
		}
		cust.setAllowPrepChargePerTemplate(("Y".equals(rs.getString(index++))));
		cust.setEmblemSpecification(rs.getInt(index++));
		cust.setAllowNegativeStockCount(("Y".equals(rs.getString(index++))));
		cust.setOutScanSort(rs.getInt(index++));
		cust.setChargeWashFirstIssue(("Y".equals(rs.getString(index++))));
		cust.setAllowAutomaticSales(("Y".equals(rs.getString(index++))));
		cust.setCustomerRelated(rs.getInt(index++));
		cust.setChargeResidualValue(("Y".equals(rs.getString(index++))));
		cust.setRentPeriod(rs.getInt(index++));
		cust.setSplitInvoices(rs.getInt(index++));
		cust.setVatNumber(rs.getString(index++));
		long chainId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setChain(null);
		} else {
			cust.setChain(new Chain(chainId));
		}
		cust.setSystemUserID(rs.getLong(index++));
		cust.setTimestamp(rs.getTimestamp(index++));
		cust.setGarmentInsurance(rs.getInt(index++));

		long invoiceAddressId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setInvoiceAddress(null);
		} else {
			cust.setInvoiceAddress(new Address(invoiceAddressId));
		}
		cust.setIlnNumber(rs.getLong(index++));
		cust.setUsesBundles(("Y".equals(rs.getString(index++))));
		// The previous value keeps the loaded state so a later change to the bundle setting can be
		// detected.
		cust.setPreviousUsesBundles(cust.isUsesBundles());
		cust.setExtraname1(rs.getString(index++));
		cust.setExtraname2(rs.getString(index++));
		cust.setScansOnDeliveryNote(rs.getInt(index++));
		cust.setAssociationType(rs.getInt(index++));
		cust.setDirectInvDeliveries(("Y".equals(rs.getString(index++))));
		cust.setDirectInvCleanWeights(("Y".equals(rs.getString(index++))));
		cust.setDirectInvSoilWeights(("Y".equals(rs.getString(index++))));
		cust.setDirectInvMinimumAmount(rs.getDouble(index++));
		cust.setUseCoverPage(("Y".equals(rs.getString(index++))));
		cust.setBulkDelivery(("Y".equals(rs.getString(index++))));
		cust.setOwnedContainer(rs.getInt(index++));
		cust.setEdiMethod(rs.getInt(index++));
		cust.setDelnoteForBulkputupItems(rs.getInt(index++));
		cust.setInsurancePriceType(rs.getInt(index++));
		cust.setPasserByCustomer(("Y".equals(rs.getString(index++))));
		long misTurnoverSegmentId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setMISTurnoverSegment(null);
		} else {
			cust.setMISTurnoverSegment(new MISTurnoverSegment(misTurnoverSegmentId));
		}
		cust.setDepositStockAllowed(("Y".equals(rs.getString(index++))));
		cust.setSeasonAutoflagAllowed(("Y".equals(rs.getString(index++))));
		cust.setSignatureRequired(("Y".equals(rs.getString(index++))));
		cust.setWeeklyMinInvAmount(("Y".equals(rs.getString(index++))));
		cust.setOutscanconfirmwearerchng(("Y".equals(rs.getString(index++))));
		cust.setFlatRatedTypeCharge(("Y".equals(rs.getString(index++))));
		cust.setInscanBasedForecast(("Y".equals(rs.getString(index++))));
		cust.setLoadingProgram(rs.getString(index++));
		cust.setDirectInvSalesNotes(("Y".equals(rs.getString(index++))));
		cust.setDeliveryNoteWithPrices(("Y".equals(rs.getString(index++))));
		cust.setAutoLoadPacking(("Y".equals(rs.getString(index++))));
		cust.setChargePreCharge(("Y".equals(rs.getString(index++))));
		cust.setChargeRestockingFee(("Y".equals(rs.getString(index++))));
		cust.setChargeStockCharge(("Y".equals(rs.getString(index++))));
		long plantDepartmentId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setPlantDepartment(null);
		} else {
			cust.setPlantDepartment(new PlantDepartment(plantDepartmentId));
		}
		cust.setChargeLossCharge(("Y".equals(rs.getString(index++))));
		long nationalAccountId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setNationalAccount(null);
		} else {
			cust.setNationalAccount(new NationalAccount(nationalAccountId));
		}
		cust.setAlternateSorting(("Y".equals(rs.getString(index++))));
		cust.setInheritMaPriceList(("Y".equals(rs.getString(index++))));
		cust.setRestrictOnMAProducts(("Y".equals(rs.getString(index++))));
		Date lostDate = rs.getDate(index++);
		// getDate already returns null for SQL NULL; the wasNull check makes that explicit.
		cust.setLostDate(rs.wasNull() ? null : lostDate);
		cust.setContractWeeksLeft(rs.getLong(index++));
		cust.setLostRevenueAmount(rs.getDouble(index++));
		cust.setChargeRepairCog(rs.getInt(index++));
		cust.setCompletnessCheckContainer(("Y".equals(rs.getString(index++))));
		cust.setAllocationMethod(rs.getInt(index++));
		cust.setCOGAllowedOnlyPLPC(("Y".equals(rs.getString(index++))));
		cust.setStandardsBasedOn(rs.getInt(index++));
		// for business logic purpose fill the boolean field 'own MA'
		cust.setOwnMasterAccount(cust.getUseMasterAccount() == 2 && cust.getID() == cust.getMasterAccount().getID());
		// for business logic purpose fill the boolean field 'own debtor'
		cust.setOwnDebtor(cust.getID() == cust.getDebtor().getID());
		cust.setCocNumber(rs.getString(index++));
		cust.setPnNumber(rs.getString(index++));
		long serviceEmployeeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setServiceEmployee(null);
		} else {
			cust.setServiceEmployee(new Employee(serviceEmployeeId));
		}

		long commonCustomerId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCommonCustomer(null);
		} else {
			cust.setCommonCustomer(new Customer(commonCustomerId));
		}
		cust.setBonusAgreement(("Y".equals(rs.getString(index++))));
		long acquisitionCodeId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setAcquisitionCode(null);
		} else {
			cust.setAcquisitionCode(new AcquisitionCode(acquisitionCodeId));
		}
		long customerRankingId = rs.getLong(index++);
		if (rs.wasNull()) {
			cust.setCustomerRanking(null);
		} else {
			cust.setCustomerRanking(new CustomerRanking(customerRankingId));
		}
		cust.setTdcCode(rs.getLong(index++));
		cust.setSendInvoiceTo(rs.getInt(index++));
		cust.setWearerGarmentsBudget(("Y".equals(rs.getString(index++))));
		cust.setExportDateFin(rs.getTimestamp(index++));
		cust.setAllowOtherContracts(("Y".equals(rs.getString(index++))));
		cust.setAllowOtherPriceLists(("Y".equals(rs.getString(index++))));
		cust.setMasterAccountRelation(rs.getInt(index++));
		cust.setCrmCustomerNumber(rs.getString(index++));
		cust.setPrintTaxOnAppendix(("Y".equals(rs.getString(index++))));
		// InternalBU
		long internalBUId = rs.getLong(index++);
		if (!rs.wasNull()) {
			cust.setInternalBU(new BusinessUnit(internalBUId));
		} else {
			cust.setInternalBU(null);
		}

		// ContactPerson Consignmentnote
		long consignmentContactPersonID = rs.getLong(index++);
		// When the column is NULL the consignment contact person is left as it was, not set to
		// null.
		if (!rs.wasNull()) {
			cust.setConsignmentContactPerson(new ContactPerson(consignmentContactPersonID));
		}
		// Consignmentnote To Email
		cust.setConsignmentnoteToEmail(("Y".equals(rs.getString(index++))));

		// LinenOrderingMethodID
		cust.setLinenOrderingMethod(rs.getInt(index++));

		// ChargeLossForPoolItems
		cust.setChargeLossForPoolItems(rs.getInt(index++));

		// InternalCalcPercentageLog
		double intCalc = rs.getDouble(index++);
		// A NULL percentage is stored as -999.0 so it can be told apart from a real 0 percent.
		if (rs.wasNull()) {
			cust.setInternalCalcPercentageLog(-999.0);
		} else {
			cust.setInternalCalcPercentageLog(intCalc);
		}

		// InternalCalcPercentageCog
		intCalc = rs.getDouble(index++);
		// Same NULL sentinel, -999.0, as the logistics percentage above.
		if (rs.wasNull()) {
			cust.setInternalCalcPercentageCog(-999.0);
		} else {
			cust.setInternalCalcPercentageCog(intCalc);
		}

		// PrintLoadOptimizerDocument
		cust.setPrintLoadOptimizerDocument(rs.getByte(index++));

		// DeliveryTerm
		long deliveryTermID = rs.getLong(index++);
		// A NULL delivery term leaves the existing value unchanged.
		if (!rs.wasNull()) {
			cust.setDeliveryTerm(new DeliveryTerm(deliveryTermID));
		}

		// setInformPriceUpdate
		cust.setInformPriceUpdate(("Y".equals(rs.getString(index++))));

		// setAllowPartialInvoicing
		cust.setAllowPartialInvoicing(("Y".equals(rs.getString(index++))));

		// CleanReturnFreeOfCharge
		cust.setCleanReturnFreeOfCharge(("Y".equals(rs.getString(index++))));

		// ScrutinyExcludeCheckBags
		cust.setScrutinyExcludeCheckBags(rs.getInt(index++));

		// ScrutinyExcludeCheckDV
		cust.setScrutinyExcludeCheckDV(rs.getInt(index++));

		// NotChargeOutstandingLoans
		cust.setNotChargeOutstandingLoans(("Y".equals(rs.getString(index++))));

		// InsuranceStartDate
		cust.setInsuranceStartDate(rs.getDate(index++));

		// InvWearerBreakdown
		cust.setInvWearerBreakdown(rs.getInt(index++));

		// SalesOrderDisc
		cust.setSalesOrderDisc(rs.getDouble(index++));
		// CNTUsageReportToEmail
		cust.setcNTUsageReportToEmail(("Y".equals(rs.getString(index++))));

		// CntUsageReportContactPerson
		long contactPerson_id = rs.getLong(index++);
		// A zero or NULL id (getLong returns 0 for NULL) leaves the usage report contact person
		// unchanged rather than clearing it.
		if (contactPerson_id > 0) {
			ContactPerson contactperson = new ContactPerson(contactPerson_id);
			cust.setcNTUsageReportContactPerson(contactperson);
		}
		// load other master account properties now (redundant data)
		if (loadAll) {
			// AllowOtherContracts
			cust.getMasterAccount().setAllowOtherContracts(("Y".equals(rs.getString(index++))));

			// AllowOtherPriceLists
			cust.getMasterAccount().setAllowOtherPriceLists(("Y".equals(rs.getString(index++))));

			// MasterAccountRelation
			cust.getMasterAccount().setMasterAccountRelation(rs.getInt(index++));
			cust.getMasterAccount().setAssociationType(rs.getInt(index++));
		}
		// PriceConcernCode
		cust.setPriceConcernCode(rs.getString(index++));

		// InvoiceCouplingCode
		cust.setInvoiceCouplingCode(rs.getString(index++));

		// SuppressPrintDelNote
		cust.setSuppressPrintDelNote(("Y".equals(rs.getString(index++))));

		// SuppressPrintDelNoteBatch
		cust.setSuppressPrintDelNoteBatch(("Y".equals(rs.getString(index++))));

		// CustomerType
		cust.setCustomerType(rs.getInt(index++));

		// OrderingStockRoom
		long orderingStockRoom_id = rs.getLong(index++);
		if (!rs.wasNull()) {
			cust.setOrderingStockRoom(new StockRoom(orderingStockRoom_id));
		} else {
			cust.setOrderingStockRoom(null);
		}

		// SoldToCustomer and BillToCustomer are read only when the company short name matches the
		// MAL code, compared ignoring case; any other company leaves both fields unset.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
			// SoldToCustomer
			cust.setSoldToCustomer(rs.getString(index++));

			// BillToCustomer
			cust.setBillToCustomer(rs.getString(index++));
		} else {
			// Skips the SoldToCustomer and BillToCustomer columns without reading them, so the
			// index stays aligned with the SELECT, which always carries these two columns.
			index = index + 2;
		}

		// MinInvoiceAmountToBeReached
		cust.setMinInvoiceAmountToBeReached(rs.getDouble(index++));

		// SplitInvoicesPerActivity
		cust.setSplitInvoicesPerActivity(rs.getString(index++).equalsIgnoreCase("Y") ? true : false);

		// ContractPeriod
		cust.setContractPeriod(rs.getInt(index++));

		// ProlongationPeriod
		cust.setProlongationPeriod(rs.getInt(index++));

		// CancellationAdvancePeriod
		cust.setCancelAdvancePeriod(rs.getInt(index++));

		// These five extra columns are only present when loadAll is true; reading them in any
		// other case would shift every later column by five.
		if (loadAll) {
			// TaxExemptCode
			cust.setTaxExemptCode(rs.getString(index++));

			// ContractUsage
			cust.setContractUsage(rs.getInt(index++));

			// SalesEmployee1
			long id = rs.getLong(index++);
			if (!rs.wasNull()) {
				cust.setSalesEmployee1(new Employee(id));
			} else {
				cust.setSalesEmployee1(null);
			}

			// SalesEmployee2
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				cust.setSalesEmployee2(new Employee(id));
			} else {
				cust.setSalesEmployee2(null);
			}

			cust.setVariableServices(rs.getInt(index++));
		}

		// ExportDelNoteInfo
		cust.setExportDelNoteInfo("Y".equalsIgnoreCase(rs.getString(index++)));

		// CSVFileSeparator
		cust.setCsvFileSeparator(rs.getString(index++));

		// ChargeServiceCosts
		cust.setChargeServiceCosts("Y".equalsIgnoreCase(rs.getString(index++)));

		// LabelColor
		cust.setLabelColor(rs.getString(index++));

		// MinInvoicePerSplitGroup
		cust.setMinInvoicePerSplitGroup("Y".equalsIgnoreCase(rs.getString(index++)));

		// PhasedDeliveryWO
		cust.setPhasedDeliveryWO(rs.getInt(index++));

		// PhasedDeliverySalesNotes
		cust.setPhasedDeliverySalesNotes(rs.getInt(index++));

		// DefaultInvoiceBU
		cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(index++)));

		// InOutscanConfirmDept
		cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));

		// DirectInvAllServices
		cust.setDirectInvAllServices("Y".equalsIgnoreCase(rs.getString(index++)));

		// MainOrderCutOffDate
		cust.setMainOrderCutOffDate(rs.getDate(index++));

		// MainOrderExpectedDeliveryDate
		cust.setMainOrderExpectedDeliveryDate(rs.getDate(index++));

		// RouteAssistantOnSiteSoilScan
		cust.setRouteAssistantOnSiteSoilScan("Y".equals(rs.getString(index++)));

		// TargetAccount
		cust.setTargetAccount("Y".equals(rs.getString(index++)));

		// MainCustomerType
		cust.setMainCustomerType(rs.getInt(index++));

		// SortCustomer_id
		long sortCustomerId = rs.getLong(index++);
		if (!rs.wasNull()) {
			Customer customer = new Customer(sortCustomerId);
			cust.setSortCustomer(customer);
		} else {
			cust.setSortCustomer(null);
		}

		// Certificate
		cust.setCertificate(rs.getString(index++));

		// CertifRecDate
		cust.setCertifRecDate(rs.getDate(index++));

		// EncryptedId
		cust.setEncryptedId(rs.getString(index++));

		// GarmentBatchSorting
		cust.setGarmentBatchSorting(rs.getInt(index++));

		// BoxDeliveryDocument
		cust.setBoxDeliveryDocument("Y".equals(rs.getString(index++)));

		// AllowChargeReturnRent
		cust.setAllowChargeReturnRent(rs.getByte(index++));

		// ReturnRentWeeks
		cust.setReturnRentWeeks(rs.getInt(index++));

		// AllowChargeMinRent
		cust.setAllowChargeMinRent(rs.getByte(index++));

		// MinRentWeeks
		cust.setMinRentWeeks(rs.getInt(index++));

		// ChargeLossUniquePoolDays
		cust.setChargeLossUniquePoolDays(rs.getInt(index++));

		// LossGraceScheme_id
		long lossGraceSchemeId = rs.getLong(index++);
		if (!rs.wasNull()) {
			LossGraceScheme lossGraceScheme = new LossGraceScheme(lossGraceSchemeId);
			cust.setLossGraceScheme(lossGraceScheme);
		} else {
			cust.setLossGraceScheme(null);
		}

		// Loss Charge Trigger
		int lossChargeTrigger = rs.getInt(index++);
		cust.setLossChargeTrigger(lossChargeTrigger);

		// CGPSortDefinition
		cust.setCgpSortDefinition(rs.getInt(index++));

		// CGPSeal
		cust.setCgpSeal(rs.getByte(index++));

		// CGPContainer
		cust.setCgpContainer(rs.getByte(index++));

		// PreWashForGarments
		cust.setPreWashForGarments(rs.getInt(index++));

		// BonusPaidTo
		cust.setBonusPaidTo(rs.getInt(index++));

		// BonusCustomer
		cust.setBonusCustomer(new Customer(rs.getLong(index++)));

		// BonusPayable
		cust.setBonusPayable("Y".equals(rs.getString(index++)));

		// Bonus
		cust.setBonus(rs.getDouble(index++));

		// BonusInterval
		cust.setBonusInterval(rs.getInt(index++));

		// BonusRemark
		cust.setBonusRemark(rs.getString(index++));

		// OtherCustomer_id
		cust.setOtherCustomer(new Customer(rs.getLong(index++)));

		// SecondLanguage_id
		long idLang = rs.getLong(index++);
		// A NULL second language leaves the field unchanged.
		if (!rs.wasNull()) {
			cust.setSecondLanguage(new Language(idLang));
		}
		// EdiInfo
		long ediInfoID = rs.getLong(index++);
		// The EDI info is set only when an EDI feature is on and the id is positive; the column is
		// still read in every case, so the index stays aligned.
		if ((hasEDIFaktUS() || hasINTERTRADE()) && ediInfoID > 0) {
			cust.setEdiInfo(new EDIInfo(ediInfoID));
		} else {
			cust.setEdiInfo(null);
		}
		// EDIValue1
		cust.setEdiValue1(rs.getString(index++));
		// EDIValue2
		cust.setEdiValue2(rs.getString(index++));
		// EDIValue3
		cust.setEdiValue3(rs.getString(index++));
		// EDIValue4
		cust.setEdiValue4(rs.getString(index++));
		// DepreciationLossCharge
		cust.setDepreciationLossCharge("Y".equalsIgnoreCase(rs.getString(index++)));
		// ReceiveFromLaundryScan
		cust.setReceiveFromLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		// SendToLaundryScan
		cust.setSendToLaundryScan("Y".equalsIgnoreCase(rs.getString(index++)));
		// RepairSpecifOnInvoice
		cust.setRepairSpecifOnInvoice(rs.getInt(index++));
		// POReq
		cust.setPoRequired(rs.getInt(index++));
		// ShowReasonCodeOutscan
		cust.setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(index++)));
		// SuppressColDelNoteLinen
		cust.setSuppressColDelNoteLinen("Y".equalsIgnoreCase(rs.getString(index++)));
		// AllowRecalcPlannedData
		cust.setAllowRecalcPlannedData(rs.getInt(index++));
		// ChargeAmortizedUniqueItems
		cust.setChargeAmortizedUniqueItems(rs.getInt(index++));
		// Subcontractor
		cust.setSubcontractor(rs.getInt(index++));
		// Contract Competitor
		long competitorID = rs.getLong(index++);
		// The subcontract partner is set only with the contract feature on and a positive id;
		// otherwise it is null, though the column is always consumed.
		if (hasContractPO() && competitorID > 0) {
			cust.setSubcontractPartner(new Competitor(competitorID));
		} else {
			cust.setSubcontractPartner(null);
		}
		// Linen Reduce Factor
		cust.setLinenReduceFactor(rs.getInt(index++));
		// ContractCoefficient
		cust.setContractCoefficient(rs.getDouble(index++));
		// UseContractCoefficient
		cust.setUseContractCoefficient("Y".equals(rs.getString(index++)));
		// ReturnSameContainer
		cust.setReturnSameContainer("Y".equalsIgnoreCase(rs.getString(index++)));
		// OwnBatch
		cust.setOwnBatch("Y".equalsIgnoreCase(rs.getString(index++)));

		// UseSpecificInvoiceCurrency
		cust.setUseSpecificInvoiceCurrency(rs.getInt(index++));

		// InvoiceCurrency
		long invoiceCurrencyID = rs.getLong(index++);
		// A NULL invoice currency leaves the field unchanged.
		if (!rs.wasNull()) {
			cust.setInvoiceCurrency(new Currency(invoiceCurrencyID));
		}

		// CustomGarmentCharge
		cust.setCustomGarmentCharge("Y".equalsIgnoreCase(rs.getString(index++)));

		// UseProdSizeSurchargePricing
		cust.setUseProdSizeSurchargePricing("Y".equalsIgnoreCase(rs.getString(index++)));

		// ChargeLossReferenceDate
		cust.setChargeLossReferenceDate(rs.getDate(index++));

		// StackCheckMixedProducts
		cust.setStackCheckMixedProducts(rs.getInt(index++));

		// AutoSoilPercentage
		cust.setAutoSoilPercentage(rs.getDouble(index++));

		// GalaxieIncInLossPoolWS
		cust.setGalaxieIncInLossPoolWS("Y".equalsIgnoreCase(rs.getString(index++)));
		// The returned index points at the first column after this customer's, so a caller can
		// keep reading joined data from it.
		return index;
	}

}
