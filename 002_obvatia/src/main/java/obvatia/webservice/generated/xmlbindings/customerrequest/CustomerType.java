// XML binding for the CustomerType element.

package obvatia.webservice.generated.xmlbindings.customerrequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the CustomerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "accountingString", "allocationMethod", "allowAutomaticSales", "aquisitionCode", "associationType", "attachInvoiceCopies", "bankAccount", "bankInstitutionIDCode", "bulkPacking", "cocNumber", "cogAllowedOnlyPLPC", "chainCode", "chargeLossCharge", "chargePrepCharge", "chargeRepairs", "chargeRepairsCOG", "chargeResidualValue", "chargeRestockingFee", "chargeStockCharge", "chargeWashFirstIssue", "cityTaxAuthorityName", "clusterCode", "codeGarmentsUniquely", "codeLabelLayoutCode", "collectionResponsibleEmployeeNumber", "commonCustomerNumber", "communicationMethodCode", "completenessCheckContainer", "consigmentNoteLayoutCode", "consignmentNoteLevel", "consolidatedInvoice", "consolidatedInvoiceLayoutCode", "consolidatedReportInv", "correctOverDeliveries", "correctionShortages", "countryCode", "countyTaxAuthorityName", "creditLimit", "creditSqueeze", "currencyCode", "customerDelivery", "customerLabelPriceType", "customerLockerPriceType", "customerMarkingGarment", "customerNumber", "customerRanking", "customerRelated", "customerType", "dateActive", "daysNoPrepCharge", "daysSpecialGrade", "debtorNumber", "defaultBusinessUnit", "delNoteForBulkPutUpItems", "delinquentMarkAfter", "deliveryNoteLayoutCode", "deliveryNoteWithPrices", "depositStockAllowed", "directInvCleanWeights", "directInvDeliveries", "directInvMinimumAmount", "directInvSalesNotes", "directInvSoilWeights", "ediContactPersonName", "ediContactPersonNumber", "ediMethod", "emailAddress", "emblemSpecification", "extraName1", "extraName2", "faxNumber", "financeChargeDays", "financeChargePutOn", "firstDayGradeCode", "firstIssueGradeCode", "flatRatedTypeCharge", "garmentRentSpecification", "garmentsDeliveryFriday", "garmentsDeliveryMonday", "garmentsDeliverySaturday", "garmentsDeliverySunday", "garmentsDeliveryThursday", "garmentsDeliveryTuesday", "garmentsDeliveryWedneday", "garmentsUseFunctions", "ibanNr", "ilnNumber", "importOccupancyHHT", "inheritMAPriceList", "inscanBasedForecast", "insurance", "insurancePrice", "insurancePriceType", "internetOrdering", "invoiceAddress", "invoiceCopies", "invoiceCouplingCode", "invoiceFrequencyNumber", "invoiceLayoutCode", "languageCode", "laundryBankIDCode", "legacyCustomerNumber", "legalName", "lockerChargeRent", "lockerChargeService", "lockerFixedNumberBank", "lockerManagement", "mailAddress", "maintainStdDelLevels", "maintainStockLevels", "marketSegmentCode", "masterAccount", "masterAccountNumber", "minInvAmountToBeReached", "minimumInvoiceAmount", "name", "nameLabelLayoutCode", "nationalAccountCode", "orderGarments", "orderLinen", "orderSalesItems", "orderingStockroomCode", "outscanSort", "ownedContainer", "pnNumber", "passerByCustomer", "payByCustomer", "payByCustomerNumber", "paymentTermsCode", "paymentType", "phoneNumber", "prepChargePriceType", "priceConcernCode", "printInvoice", "qualityGradeCode", "remark", "rentPeriod", "requisitionNumber", "restockingFeePrice", "restrictOnMAProduct", "returnGarmentsOn", "returnLinen", "sicCode", "salesAreaCode", "scansOnDeliveryNote", "searchName", "seasonAutoFlagAllowed", "sendInvoiceBy", "sendInvoiceTo", "sendStatement", "serviceEmployeeNumber", "serviceTeamCode", "signatureRequired", "soilCount", "splitInvoices", "splitInvoicesPerActivity", "standardQuantityDefinition", "standardsBasedOn", "stateCode", "statementCopies", "statementFrequencyNumber", "statementLayoutCode", "statementPerCustomer", "stockChargePrice", "suppressPrintDelNote", "suppressPrintDelNoteBatch", "swingSuitDelivery", "taxExemptCode", "taxable", "useBundles", "useCoverPage", "useLockerObligated", "usesGarmentDispenser", "vatNumber", "visitAddress", "weeklyMinInvAmount" })
public class CustomerType {

    // Binding for one customer record. The field order has no effect on the XML; propOrder above
    // sets the element order. Its entries follow the ASCII order of the XML element names, so
    // "COCNumber" ('O' = 79) comes before "ChainCode" ('h' = 104). A new or renamed field needs
    // its propOrder entry at the matching place, or JAXB refuses to build the context.
    @XmlElement(name = "AccountingString")
    protected String accountingString;
    // BigInteger elements such as this one have no default and no isSet method. The getter returns
    // null when the element is absent. intValue() keeps only the low 32 bits, so 4294967301 turns
    // into 5.
    @XmlElement(name = "AllocationMethod")
    protected BigInteger allocationMethod;
    // Boolean flags are boxed so that an absent element stays null after unmarshalling. The getter
    // folds null into false, and only isSetAllowAutomaticSales tells "absent" apart from "false".
    @XmlElement(name = "AllowAutomaticSales")
    protected Boolean allowAutomaticSales;
    @XmlElement(name = "AquisitionCode")
    protected String aquisitionCode;
    @XmlElement(name = "AssociationType")
    protected BigInteger associationType;
    @XmlElement(name = "AttachInvoiceCopies")
    protected Boolean attachInvoiceCopies;
    @XmlElement(name = "BankAccount")
    protected String bankAccount;
    @XmlElement(name = "BankInstitutionIDCode")
    protected String bankInstitutionIDCode;
    @XmlElement(name = "BulkPacking")
    protected Boolean bulkPacking;
    // The XML name COCNumber and the Java name cocNumber differ. propOrder uses the Java name and
    // @XmlElement the XML name, so both must change together when either is renamed.
    @XmlElement(name = "COCNumber")
    protected String cocNumber;
    // The field cogAllowedOnlyPLPC binds the element COGAllowedOnlyPLPC. Its accessors keep the
    // upper-case form, as in isCOGAllowedOnlyPLPC.
    @XmlElement(name = "COGAllowedOnlyPLPC")
    protected Boolean cogAllowedOnlyPLPC;
    @XmlElement(name = "ChainCode")
    protected String chainCode;
    @XmlElement(name = "ChargeLossCharge")
    protected Boolean chargeLossCharge;
    @XmlElement(name = "ChargePrepCharge")
    protected Boolean chargePrepCharge;
    // ChargeRepairs and ChargeRepairsCOG are integers, unlike the Boolean Charge* flags around
    // them. So they have no false default and read as null when absent.
    @XmlElement(name = "ChargeRepairs")
    protected BigInteger chargeRepairs;
    @XmlElement(name = "ChargeRepairsCOG")
    protected BigInteger chargeRepairsCOG;
    @XmlElement(name = "ChargeResidualValue")
    protected Boolean chargeResidualValue;
    @XmlElement(name = "ChargeRestockingFee")
    protected Boolean chargeRestockingFee;
    @XmlElement(name = "ChargeStockCharge")
    protected Boolean chargeStockCharge;
    @XmlElement(name = "ChargeWashFirstIssue")
    protected Boolean chargeWashFirstIssue;
    @XmlElement(name = "CityTaxAuthorityName")
    protected String cityTaxAuthorityName;
    @XmlElement(name = "ClusterCode")
    protected String clusterCode;
    @XmlElement(name = "CodeGarmentsUniquely")
    protected Boolean codeGarmentsUniquely;
    @XmlElement(name = "CodeLabelLayoutCode")
    protected String codeLabelLayoutCode;
    // Long elements with a primitive getter read as 0 when absent.
    // isSetCollectionResponsibleEmployeeNumber is the way to tell absent from an explicit 0.
    @XmlElement(name = "CollectionResponsibleEmployeeNumber")
    protected Long collectionResponsibleEmployeeNumber;
    // CommonCustomerNumber follows the same rule: 0 when absent, and isSetCommonCustomerNumber
    // tells the cases apart.
    @XmlElement(name = "CommonCustomerNumber")
    protected Long commonCustomerNumber;
    @XmlElement(name = "CommunicationMethodCode")
    protected String communicationMethodCode;
    @XmlElement(name = "CompletenessCheckContainer")
    protected Boolean completenessCheckContainer;
    @XmlElement(name = "ConsigmentNoteLayoutCode")
    protected String consigmentNoteLayoutCode;
    @XmlElement(name = "ConsignmentNoteLevel")
    protected BigInteger consignmentNoteLevel;
    @XmlElement(name = "ConsolidatedInvoice")
    protected Boolean consolidatedInvoice;
    @XmlElement(name = "ConsolidatedInvoiceLayoutCode")
    protected String consolidatedInvoiceLayoutCode;
    @XmlElement(name = "ConsolidatedReportInv")
    protected Boolean consolidatedReportInv;
    @XmlElement(name = "CorrectOverDeliveries")
    protected Boolean correctOverDeliveries;
    @XmlElement(name = "CorrectionShortages")
    protected Boolean correctionShortages;
    @XmlElement(name = "CountryCode")
    protected String countryCode;
    @XmlElement(name = "CountyTaxAuthorityName")
    protected String countyTaxAuthorityName;
    // CreditLimit is a BigInteger built fresh by each unmarshal, so compare it with compareTo or
    // equals, not ==.
    @XmlElement(name = "CreditLimit")
    protected BigInteger creditLimit;
    // Top-level Float elements keep the boxed type in both getter and setter, so
    // setCreditSqueeze(null) makes the element absent again. A float holds about 7 significant
    // digits: 12345.67 is stored as 12345.669921875.
    @XmlElement(name = "CreditSqueeze")
    protected Float creditSqueeze;
    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    // Repeated element with no setter. Changes go through the list returned by
    // getCustomerDelivery, and isSetCustomerDelivery counts an empty list as absent.
    @XmlElement(name = "CustomerDelivery")
    protected List<CustomerType.CustomerDelivery> customerDelivery;
    // CustomerLabelPriceType has no isSet method, so callers check
    // getCustomerLabelPriceType().isEmpty() instead.
    @XmlElement(name = "CustomerLabelPriceType")
    protected List<CustomerType.CustomerLabelPriceType> customerLabelPriceType;
    @XmlElement(name = "CustomerLockerPriceType")
    protected List<CustomerType.CustomerLockerPriceType> customerLockerPriceType;
    @XmlElement(name = "CustomerMarkingGarment")
    protected String customerMarkingGarment;
    // There is no isSetCustomerNumber in this class, so an absent CustomerNumber and an explicit 0
    // read the same through its API.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "CustomerRanking")
    protected String customerRanking;
    @XmlElement(name = "CustomerRelated")
    protected BigInteger customerRelated;
    @XmlElement(name = "CustomerType")
    protected BigInteger customerType;
    // Stored and returned as the same DateTimeStamp reference. It is null when DateActive is
    // absent.
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DaysNoPrepCharge")
    protected BigInteger daysNoPrepCharge;
    @XmlElement(name = "DaysSpecialGrade")
    protected BigInteger daysSpecialGrade;
    // Unlike CustomerNumber, DebtorNumber has a getter that returns the boxed Long. Absence shows
    // as null, and assigning the result to a long throws NullPointerException.
    @XmlElement(name = "DebtorNumber")
    protected Long debtorNumber;
    @XmlElement(name = "DefaultBusinessUnit")
    protected String defaultBusinessUnit;
    @XmlElement(name = "DelNoteForBulkPutUpItems")
    protected BigInteger delNoteForBulkPutUpItems;
    @XmlElement(name = "DelinquentMarkAfter")
    protected BigInteger delinquentMarkAfter;
    @XmlElement(name = "DeliveryNoteLayoutCode")
    protected String deliveryNoteLayoutCode;
    @XmlElement(name = "DeliveryNoteWithPrices")
    protected Boolean deliveryNoteWithPrices;
    @XmlElement(name = "DepositStockAllowed")
    protected Boolean depositStockAllowed;
    @XmlElement(name = "DirectInvCleanWeights")
    protected Boolean directInvCleanWeights;
    @XmlElement(name = "DirectInvDeliveries")
    protected Boolean directInvDeliveries;
    // Nullable Float. isSetDirectInvMinimumAmount and a null check of the getter give the same
    // answer.
    @XmlElement(name = "DirectInvMinimumAmount")
    protected Float directInvMinimumAmount;
    @XmlElement(name = "DirectInvSalesNotes")
    protected Boolean directInvSalesNotes;
    @XmlElement(name = "DirectInvSoilWeights")
    protected Boolean directInvSoilWeights;
    // EDIContactPersonName has a getter but no setter. The field gets a value through
    // unmarshalling, which writes fields directly under FIELD access.
    @XmlElement(name = "EDIContactPersonName")
    protected String ediContactPersonName;
    // The getter is boxed and the setter primitive, so the value reads as null only until the
    // setter is first called.
    @XmlElement(name = "EDIContactPersonNumber")
    protected Long ediContactPersonNumber;
    @XmlElement(name = "EDIMethod")
    protected BigInteger ediMethod;
    @XmlElement(name = "EmailAddress")
    protected String emailAddress;
    @XmlElement(name = "EmblemSpecification")
    protected BigInteger emblemSpecification;
    @XmlElement(name = "ExtraName1")
    protected String extraName1;
    @XmlElement(name = "ExtraName2")
    protected String extraName2;
    @XmlElement(name = "FaxNumber")
    protected String faxNumber;
    @XmlElement(name = "FinanceChargeDays")
    protected BigInteger financeChargeDays;
    @XmlElement(name = "FinanceChargePutOn")
    protected BigInteger financeChargePutOn;
    @XmlElement(name = "FirstDayGradeCode")
    protected String firstDayGradeCode;
    @XmlElement(name = "FirstIssueGradeCode")
    protected String firstIssueGradeCode;
    @XmlElement(name = "FlatRatedTypeCharge")
    protected Boolean flatRatedTypeCharge;
    @XmlElement(name = "GarmentRentSpecification")
    protected BigInteger garmentRentSpecification;
    // The seven GarmentsDelivery* flags are independent elements. Each reads false when absent, so
    // seven false getters can still mean no day was sent; the isSet methods tell the cases apart.
    @XmlElement(name = "GarmentsDeliveryFriday")
    protected Boolean garmentsDeliveryFriday;
    @XmlElement(name = "GarmentsDeliveryMonday")
    protected Boolean garmentsDeliveryMonday;
    @XmlElement(name = "GarmentsDeliverySaturday")
    protected Boolean garmentsDeliverySaturday;
    @XmlElement(name = "GarmentsDeliverySunday")
    protected Boolean garmentsDeliverySunday;
    @XmlElement(name = "GarmentsDeliveryThursday")
    protected Boolean garmentsDeliveryThursday;
    @XmlElement(name = "GarmentsDeliveryTuesday")
    protected Boolean garmentsDeliveryTuesday;
    // The name in @XmlElement must match the incoming element exactly. An element spelled any
    // other way is not bound to this field, and the field stays null.
    @XmlElement(name = "GarmentsDeliveryWedneday")
    protected Boolean garmentsDeliveryWedneday;
    @XmlElement(name = "GarmentsUseFunctions")
    protected Boolean garmentsUseFunctions;
    @XmlElement(name = "IBANNr")
    protected String ibanNr;
    @XmlElement(name = "ILNNumber")
    protected String ilnNumber;
    @XmlElement(name = "ImportOccupancyHHT")
    protected Boolean importOccupancyHHT;
    @XmlElement(name = "InheritMAPriceList")
    protected Boolean inheritMAPriceList;
    @XmlElement(name = "InscanBasedForecast")
    protected Boolean inscanBasedForecast;
    @XmlElement(name = "Insurance")
    protected BigInteger insurance;
    // InsurancePrice is a nullable Float with its own isSet method. Insurance and
    // InsurancePriceType are separate BigInteger elements with none.
    @XmlElement(name = "InsurancePrice")
    protected Float insurancePrice;
    @XmlElement(name = "InsurancePriceType")
    protected BigInteger insurancePriceType;
    @XmlElement(name = "InternetOrdering")
    protected Boolean internetOrdering;
    // InvoiceAddress, MailAddress and VisitAddress hold AddressType objects by reference. Setting
    // one instance on two of them makes both elements share it, so a change shows in both.
    @XmlElement(name = "InvoiceAddress")
    protected AddressType invoiceAddress;
    @XmlElement(name = "InvoiceCopies")
    protected BigInteger invoiceCopies;
    @XmlElement(name = "InvoiceCouplingCode")
    protected String invoiceCouplingCode;
    @XmlElement(name = "InvoiceFrequencyNumber")
    protected BigInteger invoiceFrequencyNumber;
    @XmlElement(name = "InvoiceLayoutCode")
    protected String invoiceLayoutCode;
    @XmlElement(name = "LanguageCode")
    protected String languageCode;
    @XmlElement(name = "LaundryBankIDCode")
    protected String laundryBankIDCode;
    @XmlElement(name = "LegacyCustomerNumber")
    protected String legacyCustomerNumber;
    @XmlElement(name = "LegalName")
    protected String legalName;
    @XmlElement(name = "LockerChargeRent")
    protected BigInteger lockerChargeRent;
    @XmlElement(name = "LockerChargeService")
    protected BigInteger lockerChargeService;
    @XmlElement(name = "LockerFixedNumberBank")
    protected BigInteger lockerFixedNumberBank;
    @XmlElement(name = "LockerManagement")
    protected Boolean lockerManagement;
    @XmlElement(name = "MailAddress")
    protected AddressType mailAddress;
    @XmlElement(name = "MaintainStdDelLevels")
    protected Boolean maintainStdDelLevels;
    @XmlElement(name = "MaintainStockLevels")
    protected Boolean maintainStockLevels;
    @XmlElement(name = "MarketSegmentCode")
    protected String marketSegmentCode;
    @XmlElement(name = "MasterAccount")
    protected BigInteger masterAccount;
    // MasterAccountNumber reads as 0 when absent. MasterAccount next to it is a separate
    // BigInteger element that reads as null.
    @XmlElement(name = "MasterAccountNumber")
    protected Long masterAccountNumber;
    // MinInvAmountToBeReached and MinimumInvoiceAmount are separate elements. Neither is derived
    // from the other in this class.
    @XmlElement(name = "MinInvAmountToBeReached")
    protected Float minInvAmountToBeReached;
    @XmlElement(name = "MinimumInvoiceAmount")
    protected Float minimumInvoiceAmount;
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "NameLabelLayoutCode")
    protected String nameLabelLayoutCode;
    @XmlElement(name = "NationalAccountCode")
    protected String nationalAccountCode;
    @XmlElement(name = "OrderGarments")
    protected Boolean orderGarments;
    // OrderLinen has a getter and a presence check but no setter. The field is filled through
    // unmarshalling.
    @XmlElement(name = "OrderLinen")
    protected Boolean orderLinen;
    @XmlElement(name = "OrderSalesItems")
    protected Boolean orderSalesItems;
    @XmlElement(name = "OrderingStockroomCode")
    protected String orderingStockroomCode;
    @XmlElement(name = "OutscanSort")
    protected BigInteger outscanSort;
    @XmlElement(name = "OwnedContainer")
    protected BigInteger ownedContainer;
    // PNNumber and COCNumber are the string elements with their own isSet method. For other
    // strings, compare the getter with null.
    @XmlElement(name = "PNNumber")
    protected String pnNumber;
    @XmlElement(name = "PasserByCustomer")
    protected Boolean passerByCustomer;
    @XmlElement(name = "PayByCustomer")
    protected BigInteger payByCustomer;
    // PayByCustomer (BigInteger) and PayByCustomerNumber (Long) are separate elements. Setting one
    // leaves the other unchanged.
    @XmlElement(name = "PayByCustomerNumber")
    protected Long payByCustomerNumber;
    @XmlElement(name = "PaymentTermsCode")
    protected String paymentTermsCode;
    @XmlElement(name = "PaymentType")
    protected BigInteger paymentType;
    @XmlElement(name = "PhoneNumber")
    protected String phoneNumber;
    // Repeated element without an isSet method. Presence is checked with isEmpty on the list the
    // getter returns.
    @XmlElement(name = "PrepChargePriceType")
    protected List<CustomerType.PrepChargePriceType> prepChargePriceType;
    @XmlElement(name = "PriceConcernCode")
    protected String priceConcernCode;
    @XmlElement(name = "PrintInvoice")
    protected BigInteger printInvoice;
    @XmlElement(name = "QualityGradeCode")
    protected String qualityGradeCode;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "RentPeriod")
    protected BigInteger rentPeriod;
    @XmlElement(name = "RequisitionNumber")
    protected String requisitionNumber;
    // RestockingFeePrice is separate from the ChargeRestockingFee flag. Either can be present
    // without the other.
    @XmlElement(name = "RestockingFeePrice")
    protected Float restockingFeePrice;
    @XmlElement(name = "RestrictOnMAProduct")
    protected Boolean restrictOnMAProduct;
    @XmlElement(name = "ReturnGarmentsOn")
    protected BigInteger returnGarmentsOn;
    @XmlElement(name = "ReturnLinen")
    protected BigInteger returnLinen;
    @XmlElement(name = "SICCode")
    protected String sicCode;
    @XmlElement(name = "SalesAreaCode")
    protected String salesAreaCode;
    @XmlElement(name = "ScansOnDeliveryNote")
    protected BigInteger scansOnDeliveryNote;
    @XmlElement(name = "SearchName")
    protected String searchName;
    @XmlElement(name = "SeasonAutoFlagAllowed")
    protected Boolean seasonAutoFlagAllowed;
    @XmlElement(name = "SendInvoiceBy")
    protected BigInteger sendInvoiceBy;
    @XmlElement(name = "SendInvoiceTo")
    protected BigInteger sendInvoiceTo;
    @XmlElement(name = "SendStatement")
    protected BigInteger sendStatement;
    // ServiceEmployeeNumber has a boxed Long getter, so it reads as null when absent rather than
    // 0.
    @XmlElement(name = "ServiceEmployeeNumber")
    protected Long serviceEmployeeNumber;
    @XmlElement(name = "ServiceTeamCode")
    protected String serviceTeamCode;
    @XmlElement(name = "SignatureRequired")
    protected Boolean signatureRequired;
    @XmlElement(name = "SoilCount")
    protected Boolean soilCount;
    @XmlElement(name = "SplitInvoices")
    protected BigInteger splitInvoices;
    @XmlElement(name = "SplitInvoicesPerActivity")
    protected Boolean splitInvoicesPerActivity;
    @XmlElement(name = "StandardQuantityDefinition")
    protected BigInteger standardQuantityDefinition;
    @XmlElement(name = "StandardsBasedOn")
    protected BigInteger standardsBasedOn;
    @XmlElement(name = "StateCode")
    protected String stateCode;
    @XmlElement(name = "StatementCopies")
    protected BigInteger statementCopies;
    @XmlElement(name = "StatementFrequencyNumber")
    protected BigInteger statementFrequencyNumber;
    @XmlElement(name = "StatementLayoutCode")
    protected String statementLayoutCode;
    @XmlElement(name = "StatementPerCustomer")
    protected Boolean statementPerCustomer;
    @XmlElement(name = "StockChargePrice")
    protected Float stockChargePrice;
    @XmlElement(name = "SuppressPrintDelNote")
    protected Boolean suppressPrintDelNote;
    @XmlElement(name = "SuppressPrintDelNoteBatch")
    protected Boolean suppressPrintDelNoteBatch;
    @XmlElement(name = "SwingSuitDelivery")
    protected Boolean swingSuitDelivery;
    @XmlElement(name = "TaxExemptCode")
    protected String taxExemptCode;
    @XmlElement(name = "Taxable")
    protected Boolean taxable;
    @XmlElement(name = "UseBundles")
    protected Boolean useBundles;
    @XmlElement(name = "UseCoverPage")
    protected Boolean useCoverPage;
    @XmlElement(name = "UseLockerObligated")
    protected Boolean useLockerObligated;
    @XmlElement(name = "UsesGarmentDispenser")
    protected Boolean usesGarmentDispenser;
    @XmlElement(name = "VATNumber")
    protected String vatNumber;
    @XmlElement(name = "VisitAddress")
    protected AddressType visitAddress;
    // This is the last propOrder entry, so WeeklyMinInvAmount is written as the final element of a
    // Customer.
    @XmlElement(name = "WeeklyMinInvAmount")
    protected Boolean weeklyMinInvAmount;

    /**
     * @return the AccountingString element
     */
    public String getAccountingString() {
        return accountingString;
    }

    /**
     * @param value the AccountingString element
     */
    public void setAccountingString(String value) {
        this.accountingString = value;
    }

    /**
     * @return the AllocationMethod element
     */
    public BigInteger getAllocationMethod() {
        return allocationMethod;
    }

    /**
     * @param value the AllocationMethod element
     */
    public void setAllocationMethod(BigInteger value) {
        this.allocationMethod = value;
    }

    /**
     * @return the AllowAutomaticSales element, or false when it is absent
     */
    public boolean isAllowAutomaticSales() {
        // Without this check, returning the null Boolean as a boolean would throw
        // NullPointerException during auto-unboxing.
        if (allowAutomaticSales == null) {
            return false;
        }
        return allowAutomaticSales;
    }

    /**
     * @param value the AllowAutomaticSales element
     */
    public void setAllowAutomaticSales(boolean value) {
        // Autoboxing always stores a non-null value. After any call isSetAllowAutomaticSales is
        // true, even for false, and this setter cannot make the element absent again.
        this.allowAutomaticSales = value;
    }

    /**
     * @return the AquisitionCode element
     */
    public String getAquisitionCode() {
        return aquisitionCode;
    }

    /**
     * @param value the AquisitionCode element
     */
    public void setAquisitionCode(String value) {
        this.aquisitionCode = value;
    }

    /**
     * @return the AssociationType element
     */
    public BigInteger getAssociationType() {
        return associationType;
    }

    /**
     * @param value the AssociationType element
     */
    public void setAssociationType(BigInteger value) {
        this.associationType = value;
    }

    /**
     * @return the AttachInvoiceCopies element, or false when it is absent
     */
    public boolean isAttachInvoiceCopies() {
        if (attachInvoiceCopies == null) {
            return false;
        }
        return attachInvoiceCopies;
    }

    /**
     * @param value the AttachInvoiceCopies element
     */
    public void setAttachInvoiceCopies(boolean value) {
        this.attachInvoiceCopies = value;
    }

    /**
     * @return the BankAccount element
     */
    public String getBankAccount() {
        return bankAccount;
    }

    /**
     * @param value the BankAccount element
     */
    public void setBankAccount(String value) {
        this.bankAccount = value;
    }

    /**
     * @return the BankInstitutionIDCode element
     */
    public String getBankInstitutionIDCode() {
        return bankInstitutionIDCode;
    }

    /**
     * @param value the BankInstitutionIDCode element
     */
    public void setBankInstitutionIDCode(String value) {
        this.bankInstitutionIDCode = value;
    }

    /**
     * @return the BulkPacking element, or false when it is absent
     */
    public boolean isBulkPacking() {
        if (bulkPacking == null) {
            return false;
        }
        return bulkPacking;
    }

    /**
     * @param value the BulkPacking element
     */
    public void setBulkPacking(boolean value) {
        this.bulkPacking = value;
    }

    /**
     * @return the COCNumber element
     */
    public String getCOCNumber() {
        // Returns null when COCNumber is absent, which is the same test isSetCOCNumber makes.
        return cocNumber;
    }

    /**
     * @param value the COCNumber element
     */
    public void setCOCNumber(String value) {
        this.cocNumber = value;
    }

    /**
     * @return the COGAllowedOnlyPLPC element, or false when it is absent
     */
    public boolean isCOGAllowedOnlyPLPC() {
        if (cogAllowedOnlyPLPC == null) {
            return false;
        }
        return cogAllowedOnlyPLPC;
    }

    /**
     * @param value the COGAllowedOnlyPLPC element
     */
    public void setCOGAllowedOnlyPLPC(boolean value) {
        this.cogAllowedOnlyPLPC = value;
    }

    /**
     * @return the ChainCode element
     */
    public String getChainCode() {
        return chainCode;
    }

    /**
     * @param value the ChainCode element
     */
    public void setChainCode(String value) {
        this.chainCode = value;
    }

    /**
     * @return the ChargeLossCharge element, or false when it is absent
     */
    public boolean isChargeLossCharge() {
        if (chargeLossCharge == null) {
            return false;
        }
        return chargeLossCharge;
    }

    /**
     * @param value the ChargeLossCharge element
     */
    public void setChargeLossCharge(boolean value) {
        this.chargeLossCharge = value;
    }

    /**
     * @return the ChargePrepCharge element, or false when it is absent
     */
    public boolean isChargePrepCharge() {
        if (chargePrepCharge == null) {
            return false;
        }
        return chargePrepCharge;
    }

    /**
     * @param value the ChargePrepCharge element
     */
    public void setChargePrepCharge(boolean value) {
        this.chargePrepCharge = value;
    }

    /**
     * @return the ChargeRepairs element
     */
    public BigInteger getChargeRepairs() {
        // Returns null when absent. There is no false or 0 default for integer elements.
        return chargeRepairs;
    }

    /**
     * @param value the ChargeRepairs element
     */
    public void setChargeRepairs(BigInteger value) {
        this.chargeRepairs = value;
    }

    /**
     * @return the ChargeRepairsCOG element
     */
    public BigInteger getChargeRepairsCOG() {
        return chargeRepairsCOG;
    }

    /**
     * @param value the ChargeRepairsCOG element
     */
    public void setChargeRepairsCOG(BigInteger value) {
        this.chargeRepairsCOG = value;
    }

    /**
     * @return the ChargeResidualValue element, or false when it is absent
     */
    public boolean isChargeResidualValue() {
        if (chargeResidualValue == null) {
            return false;
        }
        return chargeResidualValue;
    }

    /**
     * @param value the ChargeResidualValue element
     */
    public void setChargeResidualValue(boolean value) {
        this.chargeResidualValue = value;
    }

    /**
     * @return the ChargeRestockingFee element, or false when it is absent
     */
    public boolean isChargeRestockingFee() {
        if (chargeRestockingFee == null) {
            return false;
        }
        return chargeRestockingFee;
    }

    /**
     * @param value the ChargeRestockingFee element
     */
    public void setChargeRestockingFee(boolean value) {
        this.chargeRestockingFee = value;
    }

    /**
     * @return the ChargeStockCharge element, or false when it is absent
     */
    public boolean isChargeStockCharge() {
        if (chargeStockCharge == null) {
            return false;
        }
        return chargeStockCharge;
    }

    /**
     * @param value the ChargeStockCharge element
     */
    public void setChargeStockCharge(boolean value) {
        this.chargeStockCharge = value;
    }

    /**
     * @return the ChargeWashFirstIssue element, or false when it is absent
     */
    public boolean isChargeWashFirstIssue() {
        if (chargeWashFirstIssue == null) {
            return false;
        }
        return chargeWashFirstIssue;
    }

    /**
     * @param value the ChargeWashFirstIssue element
     */
    public void setChargeWashFirstIssue(boolean value) {
        this.chargeWashFirstIssue = value;
    }

    /**
     * @return the CityTaxAuthorityName element
     */
    public String getCityTaxAuthorityName() {
        return cityTaxAuthorityName;
    }

    /**
     * @param value the CityTaxAuthorityName element
     */
    public void setCityTaxAuthorityName(String value) {
        this.cityTaxAuthorityName = value;
    }

    /**
     * @return the ClusterCode element
     */
    public String getClusterCode() {
        return clusterCode;
    }

    /**
     * @param value the ClusterCode element
     */
    public void setClusterCode(String value) {
        this.clusterCode = value;
    }

    /**
     * @return the CodeGarmentsUniquely element, or false when it is absent
     */
    public boolean isCodeGarmentsUniquely() {
        if (codeGarmentsUniquely == null) {
            return false;
        }
        return codeGarmentsUniquely;
    }

    /**
     * @param value the CodeGarmentsUniquely element
     */
    public void setCodeGarmentsUniquely(boolean value) {
        this.codeGarmentsUniquely = value;
    }

    /**
     * @return the CodeLabelLayoutCode element
     */
    public String getCodeLabelLayoutCode() {
        return codeLabelLayoutCode;
    }

    /**
     * @param value the CodeLabelLayoutCode element
     */
    public void setCodeLabelLayoutCode(String value) {
        this.codeLabelLayoutCode = value;
    }

    /**
     * @return the CollectionResponsibleEmployeeNumber element, or 0 when it is absent
     */
    public long getCollectionResponsibleEmployeeNumber() {
        // Absent reads as 0. Call isSetCollectionResponsibleEmployeeNumber before treating 0 as a
        // real employee number.
        if (collectionResponsibleEmployeeNumber == null) {
            return 0;
        }
        return collectionResponsibleEmployeeNumber;
    }

    /**
     * @param value the CollectionResponsibleEmployeeNumber element
     */
    public void setCollectionResponsibleEmployeeNumber(long value) {
        // The primitive parameter means the element becomes present on any call. There is no way
        // to clear it through this setter.
        this.collectionResponsibleEmployeeNumber = value;
    }

    /**
     * @return the CommonCustomerNumber element, or 0 when it is absent
     */
    public long getCommonCustomerNumber() {
        if (commonCustomerNumber == null) {
            return 0;
        }
        return commonCustomerNumber;
    }

    /**
     * @param value the CommonCustomerNumber element
     */
    public void setCommonCustomerNumber(long value) {
        this.commonCustomerNumber = value;
    }

    /**
     * @return the CommunicationMethodCode element
     */
    public String getCommunicationMethodCode() {
        return communicationMethodCode;
    }

    /**
     * @param value the CommunicationMethodCode element
     */
    public void setCommunicationMethodCode(String value) {
        this.communicationMethodCode = value;
    }

    /**
     * @return the CompletenessCheckContainer element, or false when it is absent
     */
    public boolean isCompletenessCheckContainer() {
        if (completenessCheckContainer == null) {
            return false;
        }
        return completenessCheckContainer;
    }

    /**
     * @param value the CompletenessCheckContainer element
     */
    public void setCompletenessCheckContainer(boolean value) {
        this.completenessCheckContainer = value;
    }

    /**
     * @return the ConsigmentNoteLayoutCode element
     */
    public String getConsigmentNoteLayoutCode() {
        return consigmentNoteLayoutCode;
    }

    /**
     * @param value the ConsigmentNoteLayoutCode element
     */
    public void setConsigmentNoteLayoutCode(String value) {
        this.consigmentNoteLayoutCode = value;
    }

    /**
     * @return the ConsignmentNoteLevel element
     */
    public BigInteger getConsignmentNoteLevel() {
        return consignmentNoteLevel;
    }

    /**
     * @param value the ConsignmentNoteLevel element
     */
    public void setConsignmentNoteLevel(BigInteger value) {
        this.consignmentNoteLevel = value;
    }

    /**
     * @return the ConsolidatedInvoice element, or false when it is absent
     */
    public boolean isConsolidatedInvoice() {
        if (consolidatedInvoice == null) {
            return false;
        }
        return consolidatedInvoice;
    }

    /**
     * @param value the ConsolidatedInvoice element
     */
    public void setConsolidatedInvoice(boolean value) {
        this.consolidatedInvoice = value;
    }

    /**
     * @return the ConsolidatedInvoiceLayoutCode element
     */
    public String getConsolidatedInvoiceLayoutCode() {
        return consolidatedInvoiceLayoutCode;
    }

    /**
     * @param value the ConsolidatedInvoiceLayoutCode element
     */
    public void setConsolidatedInvoiceLayoutCode(String value) {
        this.consolidatedInvoiceLayoutCode = value;
    }

    /**
     * @return the ConsolidatedReportInv element, or false when it is absent
     */
    public boolean isConsolidatedReportInv() {
        if (consolidatedReportInv == null) {
            return false;
        }
        return consolidatedReportInv;
    }

    /**
     * @param value the ConsolidatedReportInv element
     */
    public void setConsolidatedReportInv(boolean value) {
        this.consolidatedReportInv = value;
    }

    /**
     * @return the CorrectOverDeliveries element, or false when it is absent
     */
    public boolean isCorrectOverDeliveries() {
        if (correctOverDeliveries == null) {
            return false;
        }
        return correctOverDeliveries;
    }

    /**
     * @param value the CorrectOverDeliveries element
     */
    public void setCorrectOverDeliveries(boolean value) {
        this.correctOverDeliveries = value;
    }

    /**
     * @return the CorrectionShortages element, or false when it is absent
     */
    public boolean isCorrectionShortages() {
        if (correctionShortages == null) {
            return false;
        }
        return correctionShortages;
    }

    /**
     * @param value the CorrectionShortages element
     */
    public void setCorrectionShortages(boolean value) {
        this.correctionShortages = value;
    }

    /**
     * @return the CountryCode element
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @param value the CountryCode element
     */
    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    /**
     * @return the CountyTaxAuthorityName element
     */
    public String getCountyTaxAuthorityName() {
        return countyTaxAuthorityName;
    }

    /**
     * @param value the CountyTaxAuthorityName element
     */
    public void setCountyTaxAuthorityName(String value) {
        this.countyTaxAuthorityName = value;
    }

    /**
     * @return the CreditLimit element
     */
    public BigInteger getCreditLimit() {
        // Null when absent. Check before calling methods on the result.
        return creditLimit;
    }

    /**
     * @param value the CreditLimit element
     */
    public void setCreditLimit(BigInteger value) {
        this.creditLimit = value;
    }

    /**
     * @return the CreditSqueeze element, or null when it is absent
     */
    public Float getCreditSqueeze() {
        // Returns the boxed value unchanged, with null meaning the element is absent.
        return creditSqueeze;
    }

    /**
     * @param value the CreditSqueeze element
     */
    public void setCreditSqueeze(Float value) {
        // Accepts null, which makes the element absent again and leaves it out on marshalling.
        this.creditSqueeze = value;
    }

    /**
     * @return the CurrencyCode element
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @param value the CurrencyCode element
     */
    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    /**
     * Gets the live list of the CustomerDelivery elements; changes to the list are changes of this object.
     *
     * @return the CustomerDelivery elements, never null
     */
    public List<CustomerType.CustomerDelivery> getCustomerDelivery() {
        // Created on first call because unmarshalling input without CustomerDelivery leaves the
        // field null. The new empty list does not make isSetCustomerDelivery true.
        if (customerDelivery == null) {
            customerDelivery = new ArrayList<>();
        }
        return this.customerDelivery;
    }

    /**
     * Gets the live list of the CustomerLabelPriceType elements; changes to the list are changes of this object.
     *
     * @return the CustomerLabelPriceType elements, never null
     */
    public List<CustomerType.CustomerLabelPriceType> getCustomerLabelPriceType() {
        // Lazy creation as above. Entries are added through this list, since there is no setter.
        if (customerLabelPriceType == null) {
            customerLabelPriceType = new ArrayList<>();
        }
        return this.customerLabelPriceType;
    }

    /**
     * Gets the live list of the CustomerLockerPriceType elements; changes to the list are changes of this object.
     *
     * @return the CustomerLockerPriceType elements, never null
     */
    public List<CustomerType.CustomerLockerPriceType> getCustomerLockerPriceType() {
        if (customerLockerPriceType == null) {
            customerLockerPriceType = new ArrayList<>();
        }
        return this.customerLockerPriceType;
    }

    /**
     * @return the CustomerMarkingGarment element
     */
    public String getCustomerMarkingGarment() {
        return customerMarkingGarment;
    }

    /**
     * @param value the CustomerMarkingGarment element
     */
    public void setCustomerMarkingGarment(String value) {
        this.customerMarkingGarment = value;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Unboxing guard: the Long field is null when the element is absent, and 0 is returned
        // instead.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        // After setCustomerNumber(0) the output has a CustomerNumber element holding 0, while an
        // absent number writes nothing. Both read back as 0.
        this.customerNumber = value;
    }

    /**
     * @return the CustomerRanking element
     */
    public String getCustomerRanking() {
        return customerRanking;
    }

    /**
     * @param value the CustomerRanking element
     */
    public void setCustomerRanking(String value) {
        this.customerRanking = value;
    }

    /**
     * @return the CustomerRelated element
     */
    public BigInteger getCustomerRelated() {
        return customerRelated;
    }

    /**
     * @param value the CustomerRelated element
     */
    public void setCustomerRelated(BigInteger value) {
        this.customerRelated = value;
    }

    /**
     * @return the CustomerType element
     */
    public BigInteger getCustomerType() {
        return customerType;
    }

    /**
     * @param value the CustomerType element
     */
    public void setCustomerType(BigInteger value) {
        this.customerType = value;
    }

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @param value the DateActive element
     */
    public void setDateActive(DateTimeStamp value) {
        this.dateActive = value;
    }

    /**
     * @return the DaysNoPrepCharge element
     */
    public BigInteger getDaysNoPrepCharge() {
        return daysNoPrepCharge;
    }

    /**
     * @param value the DaysNoPrepCharge element
     */
    public void setDaysNoPrepCharge(BigInteger value) {
        this.daysNoPrepCharge = value;
    }

    /**
     * @return the DaysSpecialGrade element
     */
    public BigInteger getDaysSpecialGrade() {
        return daysSpecialGrade;
    }

    /**
     * @param value the DaysSpecialGrade element
     */
    public void setDaysSpecialGrade(BigInteger value) {
        this.daysSpecialGrade = value;
    }

    /**
     * @return the DebtorNumber element
     */
    public Long getDebtorNumber() {
        // Returns null when absent. "long n = getDebtorNumber();" then throws
        // NullPointerException, so check isSetDebtorNumber first.
        return debtorNumber;
    }

    /**
     * @param value the DebtorNumber element
     */
    public void setDebtorNumber(long value) {
        // Takes a primitive, so the element cannot be made absent again once set.
        this.debtorNumber = value;
    }

    /**
     * @return the DefaultBusinessUnit element
     */
    public String getDefaultBusinessUnit() {
        return defaultBusinessUnit;
    }

    /**
     * @param value the DefaultBusinessUnit element
     */
    public void setDefaultBusinessUnit(String value) {
        this.defaultBusinessUnit = value;
    }

    /**
     * @return the DelNoteForBulkPutUpItems element
     */
    public BigInteger getDelNoteForBulkPutUpItems() {
        return delNoteForBulkPutUpItems;
    }

    /**
     * @param value the DelNoteForBulkPutUpItems element
     */
    public void setDelNoteForBulkPutUpItems(BigInteger value) {
        this.delNoteForBulkPutUpItems = value;
    }

    /**
     * @return the DelinquentMarkAfter element
     */
    public BigInteger getDelinquentMarkAfter() {
        return delinquentMarkAfter;
    }

    /**
     * @param value the DelinquentMarkAfter element
     */
    public void setDelinquentMarkAfter(BigInteger value) {
        this.delinquentMarkAfter = value;
    }

    /**
     * @return the DeliveryNoteLayoutCode element
     */
    public String getDeliveryNoteLayoutCode() {
        return deliveryNoteLayoutCode;
    }

    /**
     * @param value the DeliveryNoteLayoutCode element
     */
    public void setDeliveryNoteLayoutCode(String value) {
        this.deliveryNoteLayoutCode = value;
    }

    /**
     * @return the DeliveryNoteWithPrices element, or false when it is absent
     */
    public boolean isDeliveryNoteWithPrices() {
        if (deliveryNoteWithPrices == null) {
            return false;
        }
        return deliveryNoteWithPrices;
    }

    /**
     * @param value the DeliveryNoteWithPrices element
     */
    public void setDeliveryNoteWithPrices(boolean value) {
        this.deliveryNoteWithPrices = value;
    }

    /**
     * @return the DepositStockAllowed element, or false when it is absent
     */
    public boolean isDepositStockAllowed() {
        if (depositStockAllowed == null) {
            return false;
        }
        return depositStockAllowed;
    }

    /**
     * @param value the DepositStockAllowed element
     */
    public void setDepositStockAllowed(boolean value) {
        this.depositStockAllowed = value;
    }

    /**
     * @return the DirectInvCleanWeights element, or false when it is absent
     */
    public boolean isDirectInvCleanWeights() {
        if (directInvCleanWeights == null) {
            return false;
        }
        return directInvCleanWeights;
    }

    /**
     * @param value the DirectInvCleanWeights element
     */
    public void setDirectInvCleanWeights(boolean value) {
        this.directInvCleanWeights = value;
    }

    /**
     * @return the DirectInvDeliveries element, or false when it is absent
     */
    public boolean isDirectInvDeliveries() {
        if (directInvDeliveries == null) {
            return false;
        }
        return directInvDeliveries;
    }

    /**
     * @param value the DirectInvDeliveries element
     */
    public void setDirectInvDeliveries(boolean value) {
        this.directInvDeliveries = value;
    }

    /**
     * @return the DirectInvMinimumAmount element, or null when it is absent
     */
    public Float getDirectInvMinimumAmount() {
        return directInvMinimumAmount;
    }

    /**
     * @param value the DirectInvMinimumAmount element
     */
    public void setDirectInvMinimumAmount(Float value) {
        this.directInvMinimumAmount = value;
    }

    /**
     * @return the DirectInvSalesNotes element, or false when it is absent
     */
    public boolean isDirectInvSalesNotes() {
        if (directInvSalesNotes == null) {
            return false;
        }
        return directInvSalesNotes;
    }

    /**
     * @param value the DirectInvSalesNotes element
     */
    public void setDirectInvSalesNotes(boolean value) {
        this.directInvSalesNotes = value;
    }

    /**
     * @return the DirectInvSoilWeights element, or false when it is absent
     */
    public boolean isDirectInvSoilWeights() {
        if (directInvSoilWeights == null) {
            return false;
        }
        return directInvSoilWeights;
    }

    /**
     * @param value the DirectInvSoilWeights element
     */
    public void setDirectInvSoilWeights(boolean value) {
        this.directInvSoilWeights = value;
    }

    /**
     * @return the EDIContactPersonName element
     */
    public String getEDIContactPersonName() {
        // Read-only accessor. No setter exists for EDIContactPersonName in this class.
        return ediContactPersonName;
    }

    /**
     * @return the EDIContactPersonNumber element
     */
    public Long getEDIContactPersonNumber() {
        // Boxed return, unlike the Long getters that default to 0. Null means the element is
        // absent.
        return ediContactPersonNumber;
    }

    /**
     * @param value the EDIContactPersonNumber element
     */
    public void setEDIContactPersonNumber(long value) {
        this.ediContactPersonNumber = value;
    }

    /**
     * @return the EDIMethod element
     */
    public BigInteger getEDIMethod() {
        return ediMethod;
    }

    /**
     * @param value the EDIMethod element
     */
    public void setEDIMethod(BigInteger value) {
        this.ediMethod = value;
    }

    /**
     * @return the EmailAddress element
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @param value the EmailAddress element
     */
    public void setEmailAddress(String value) {
        this.emailAddress = value;
    }

    /**
     * @return the EmblemSpecification element
     */
    public BigInteger getEmblemSpecification() {
        return emblemSpecification;
    }

    /**
     * @param value the EmblemSpecification element
     */
    public void setEmblemSpecification(BigInteger value) {
        this.emblemSpecification = value;
    }

    /**
     * @return the ExtraName1 element
     */
    public String getExtraName1() {
        return extraName1;
    }

    /**
     * @param value the ExtraName1 element
     */
    public void setExtraName1(String value) {
        this.extraName1 = value;
    }

    /**
     * @return the ExtraName2 element
     */
    public String getExtraName2() {
        return extraName2;
    }

    /**
     * @param value the ExtraName2 element
     */
    public void setExtraName2(String value) {
        this.extraName2 = value;
    }

    /**
     * @return the FaxNumber element
     */
    public String getFaxNumber() {
        return faxNumber;
    }

    /**
     * @param value the FaxNumber element
     */
    public void setFaxNumber(String value) {
        this.faxNumber = value;
    }

    /**
     * @return the FinanceChargeDays element
     */
    public BigInteger getFinanceChargeDays() {
        return financeChargeDays;
    }

    /**
     * @param value the FinanceChargeDays element
     */
    public void setFinanceChargeDays(BigInteger value) {
        this.financeChargeDays = value;
    }

    /**
     * @return the FinanceChargePutOn element
     */
    public BigInteger getFinanceChargePutOn() {
        return financeChargePutOn;
    }

    /**
     * @param value the FinanceChargePutOn element
     */
    public void setFinanceChargePutOn(BigInteger value) {
        this.financeChargePutOn = value;
    }

    /**
     * @return the FirstDayGradeCode element
     */
    public String getFirstDayGradeCode() {
        return firstDayGradeCode;
    }

    /**
     * @param value the FirstDayGradeCode element
     */
    public void setFirstDayGradeCode(String value) {
        this.firstDayGradeCode = value;
    }

    /**
     * @return the FirstIssueGradeCode element
     */
    public String getFirstIssueGradeCode() {
        return firstIssueGradeCode;
    }

    /**
     * @param value the FirstIssueGradeCode element
     */
    public void setFirstIssueGradeCode(String value) {
        this.firstIssueGradeCode = value;
    }

    /**
     * @return the FlatRatedTypeCharge element, or false when it is absent
     */
    public boolean isFlatRatedTypeCharge() {
        if (flatRatedTypeCharge == null) {
            return false;
        }
        return flatRatedTypeCharge;
    }

    /**
     * @param value the FlatRatedTypeCharge element
     */
    public void setFlatRatedTypeCharge(boolean value) {
        this.flatRatedTypeCharge = value;
    }

    /**
     * @return the GarmentRentSpecification element
     */
    public BigInteger getGarmentRentSpecification() {
        return garmentRentSpecification;
    }

    /**
     * @param value the GarmentRentSpecification element
     */
    public void setGarmentRentSpecification(BigInteger value) {
        this.garmentRentSpecification = value;
    }

    /**
     * @return the GarmentsDeliveryFriday element, or false when it is absent
     */
    public boolean isGarmentsDeliveryFriday() {
        // Absent reads as false, the same as an explicit false. isSetGarmentsDeliveryFriday tells
        // them apart.
        if (garmentsDeliveryFriday == null) {
            return false;
        }
        return garmentsDeliveryFriday;
    }

    /**
     * @param value the GarmentsDeliveryFriday element
     */
    public void setGarmentsDeliveryFriday(boolean value) {
        this.garmentsDeliveryFriday = value;
    }

    /**
     * @return the GarmentsDeliveryMonday element, or false when it is absent
     */
    public boolean isGarmentsDeliveryMonday() {
        if (garmentsDeliveryMonday == null) {
            return false;
        }
        return garmentsDeliveryMonday;
    }

    /**
     * @param value the GarmentsDeliveryMonday element
     */
    public void setGarmentsDeliveryMonday(boolean value) {
        this.garmentsDeliveryMonday = value;
    }

    /**
     * @return the GarmentsDeliverySaturday element, or false when it is absent
     */
    public boolean isGarmentsDeliverySaturday() {
        if (garmentsDeliverySaturday == null) {
            return false;
        }
        return garmentsDeliverySaturday;
    }

    /**
     * @param value the GarmentsDeliverySaturday element
     */
    public void setGarmentsDeliverySaturday(boolean value) {
        this.garmentsDeliverySaturday = value;
    }

    /**
     * @return the GarmentsDeliverySunday element, or false when it is absent
     */
    public boolean isGarmentsDeliverySunday() {
        if (garmentsDeliverySunday == null) {
            return false;
        }
        return garmentsDeliverySunday;
    }

    /**
     * @param value the GarmentsDeliverySunday element
     */
    public void setGarmentsDeliverySunday(boolean value) {
        this.garmentsDeliverySunday = value;
    }

    /**
     * @return the GarmentsDeliveryThursday element, or false when it is absent
     */
    public boolean isGarmentsDeliveryThursday() {
        if (garmentsDeliveryThursday == null) {
            return false;
        }
        return garmentsDeliveryThursday;
    }

    /**
     * @param value the GarmentsDeliveryThursday element
     */
    public void setGarmentsDeliveryThursday(boolean value) {
        this.garmentsDeliveryThursday = value;
    }

    /**
     * @return the GarmentsDeliveryTuesday element, or false when it is absent
     */
    public boolean isGarmentsDeliveryTuesday() {
        if (garmentsDeliveryTuesday == null) {
            return false;
        }
        return garmentsDeliveryTuesday;
    }

    /**
     * @param value the GarmentsDeliveryTuesday element
     */
    public void setGarmentsDeliveryTuesday(boolean value) {
        this.garmentsDeliveryTuesday = value;
    }

    /**
     * @return the GarmentsDeliveryWedneday element, or false when it is absent
     */
    public boolean isGarmentsDeliveryWedneday() {
        if (garmentsDeliveryWedneday == null) {
            return false;
        }
        return garmentsDeliveryWedneday;
    }

    /**
     * @param value the GarmentsDeliveryWedneday element
     */
    public void setGarmentsDeliveryWedneday(boolean value) {
        this.garmentsDeliveryWedneday = value;
    }

    /**
     * @return the GarmentsUseFunctions element, or false when it is absent
     */
    public boolean isGarmentsUseFunctions() {
        if (garmentsUseFunctions == null) {
            return false;
        }
        return garmentsUseFunctions;
    }

    /**
     * @param value the GarmentsUseFunctions element
     */
    public void setGarmentsUseFunctions(boolean value) {
        this.garmentsUseFunctions = value;
    }

    /**
     * @return the IBANNr element
     */
    public String getIBANNr() {
        return ibanNr;
    }

    /**
     * @param value the IBANNr element
     */
    public void setIBANNr(String value) {
        this.ibanNr = value;
    }

    /**
     * @return the ILNNumber element
     */
    public String getILNNumber() {
        return ilnNumber;
    }

    /**
     * @param value the ILNNumber element
     */
    public void setILNNumber(String value) {
        this.ilnNumber = value;
    }

    /**
     * @return the ImportOccupancyHHT element, or false when it is absent
     */
    public boolean isImportOccupancyHHT() {
        if (importOccupancyHHT == null) {
            return false;
        }
        return importOccupancyHHT;
    }

    /**
     * @param value the ImportOccupancyHHT element
     */
    public void setImportOccupancyHHT(boolean value) {
        this.importOccupancyHHT = value;
    }

    /**
     * @return the InheritMAPriceList element, or false when it is absent
     */
    public boolean isInheritMAPriceList() {
        if (inheritMAPriceList == null) {
            return false;
        }
        return inheritMAPriceList;
    }

    /**
     * @param value the InheritMAPriceList element
     */
    public void setInheritMAPriceList(boolean value) {
        this.inheritMAPriceList = value;
    }

    /**
     * @return the InscanBasedForecast element, or false when it is absent
     */
    public boolean isInscanBasedForecast() {
        if (inscanBasedForecast == null) {
            return false;
        }
        return inscanBasedForecast;
    }

    /**
     * @param value the InscanBasedForecast element
     */
    public void setInscanBasedForecast(boolean value) {
        this.inscanBasedForecast = value;
    }

    /**
     * @return the Insurance element
     */
    public BigInteger getInsurance() {
        return insurance;
    }

    /**
     * @param value the Insurance element
     */
    public void setInsurance(BigInteger value) {
        this.insurance = value;
    }

    /**
     * @return the InsurancePrice element, or null when it is absent
     */
    public Float getInsurancePrice() {
        return insurancePrice;
    }

    /**
     * @param value the InsurancePrice element
     */
    public void setInsurancePrice(Float value) {
        this.insurancePrice = value;
    }

    /**
     * @return the InsurancePriceType element
     */
    public BigInteger getInsurancePriceType() {
        return insurancePriceType;
    }

    /**
     * @param value the InsurancePriceType element
     */
    public void setInsurancePriceType(BigInteger value) {
        this.insurancePriceType = value;
    }

    /**
     * @return the InternetOrdering element, or false when it is absent
     */
    public boolean isInternetOrdering() {
        if (internetOrdering == null) {
            return false;
        }
        return internetOrdering;
    }

    /**
     * @param value the InternetOrdering element
     */
    public void setInternetOrdering(boolean value) {
        this.internetOrdering = value;
    }

    /**
     * @return the InvoiceAddress element
     */
    public AddressType getInvoiceAddress() {
        // Returns the stored reference, so changes made to the result change this customer's
        // invoice address.
        return invoiceAddress;
    }

    /**
     * @param value the InvoiceAddress element
     */
    public void setInvoiceAddress(AddressType value) {
        // Stores the given reference without copying it. Passing null leaves the element out on
        // marshalling.
        this.invoiceAddress = value;
    }

    /**
     * @return the InvoiceCopies element
     */
    public BigInteger getInvoiceCopies() {
        return invoiceCopies;
    }

    /**
     * @param value the InvoiceCopies element
     */
    public void setInvoiceCopies(BigInteger value) {
        this.invoiceCopies = value;
    }

    /**
     * @return the InvoiceCouplingCode element
     */
    public String getInvoiceCouplingCode() {
        return invoiceCouplingCode;
    }

    /**
     * @param value the InvoiceCouplingCode element
     */
    public void setInvoiceCouplingCode(String value) {
        this.invoiceCouplingCode = value;
    }

    /**
     * @return the InvoiceFrequencyNumber element
     */
    public BigInteger getInvoiceFrequencyNumber() {
        return invoiceFrequencyNumber;
    }

    /**
     * @param value the InvoiceFrequencyNumber element
     */
    public void setInvoiceFrequencyNumber(BigInteger value) {
        this.invoiceFrequencyNumber = value;
    }

    /**
     * @return the InvoiceLayoutCode element
     */
    public String getInvoiceLayoutCode() {
        return invoiceLayoutCode;
    }

    /**
     * @param value the InvoiceLayoutCode element
     */
    public void setInvoiceLayoutCode(String value) {
        this.invoiceLayoutCode = value;
    }

    /**
     * @return the LanguageCode element
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @param value the LanguageCode element
     */
    public void setLanguageCode(String value) {
        this.languageCode = value;
    }

    /**
     * @return the LaundryBankIDCode element
     */
    public String getLaundryBankIDCode() {
        return laundryBankIDCode;
    }

    /**
     * @param value the LaundryBankIDCode element
     */
    public void setLaundryBankIDCode(String value) {
        this.laundryBankIDCode = value;
    }

    /**
     * @return the LegacyCustomerNumber element
     */
    public String getLegacyCustomerNumber() {
        return legacyCustomerNumber;
    }

    /**
     * @param value the LegacyCustomerNumber element
     */
    public void setLegacyCustomerNumber(String value) {
        this.legacyCustomerNumber = value;
    }

    /**
     * @return the LegalName element
     */
    public String getLegalName() {
        return legalName;
    }

    /**
     * @param value the LegalName element
     */
    public void setLegalName(String value) {
        this.legalName = value;
    }

    /**
     * @return the LockerChargeRent element
     */
    public BigInteger getLockerChargeRent() {
        return lockerChargeRent;
    }

    /**
     * @param value the LockerChargeRent element
     */
    public void setLockerChargeRent(BigInteger value) {
        this.lockerChargeRent = value;
    }

    /**
     * @return the LockerChargeService element
     */
    public BigInteger getLockerChargeService() {
        return lockerChargeService;
    }

    /**
     * @param value the LockerChargeService element
     */
    public void setLockerChargeService(BigInteger value) {
        this.lockerChargeService = value;
    }

    /**
     * @return the LockerFixedNumberBank element
     */
    public BigInteger getLockerFixedNumberBank() {
        return lockerFixedNumberBank;
    }

    /**
     * @param value the LockerFixedNumberBank element
     */
    public void setLockerFixedNumberBank(BigInteger value) {
        this.lockerFixedNumberBank = value;
    }

    /**
     * @return the LockerManagement element, or false when it is absent
     */
    public boolean isLockerManagement() {
        if (lockerManagement == null) {
            return false;
        }
        return lockerManagement;
    }

    /**
     * @param value the LockerManagement element
     */
    public void setLockerManagement(boolean value) {
        this.lockerManagement = value;
    }

    /**
     * @return the MailAddress element
     */
    public AddressType getMailAddress() {
        return mailAddress;
    }

    /**
     * @param value the MailAddress element
     */
    public void setMailAddress(AddressType value) {
        this.mailAddress = value;
    }

    /**
     * @return the MaintainStdDelLevels element, or false when it is absent
     */
    public boolean isMaintainStdDelLevels() {
        if (maintainStdDelLevels == null) {
            return false;
        }
        return maintainStdDelLevels;
    }

    /**
     * @param value the MaintainStdDelLevels element
     */
    public void setMaintainStdDelLevels(boolean value) {
        this.maintainStdDelLevels = value;
    }

    /**
     * @return the MaintainStockLevels element, or false when it is absent
     */
    public boolean isMaintainStockLevels() {
        if (maintainStockLevels == null) {
            return false;
        }
        return maintainStockLevels;
    }

    /**
     * @param value the MaintainStockLevels element
     */
    public void setMaintainStockLevels(boolean value) {
        this.maintainStockLevels = value;
    }

    /**
     * @return the MarketSegmentCode element
     */
    public String getMarketSegmentCode() {
        return marketSegmentCode;
    }

    /**
     * @param value the MarketSegmentCode element
     */
    public void setMarketSegmentCode(String value) {
        this.marketSegmentCode = value;
    }

    /**
     * @return the MasterAccount element
     */
    public BigInteger getMasterAccount() {
        return masterAccount;
    }

    /**
     * @param value the MasterAccount element
     */
    public void setMasterAccount(BigInteger value) {
        this.masterAccount = value;
    }

    /**
     * @return the MasterAccountNumber element, or 0 when it is absent
     */
    public long getMasterAccountNumber() {
        // Absent reads as 0. isSetMasterAccountNumber tells that apart from an explicit 0.
        if (masterAccountNumber == null) {
            return 0;
        }
        return masterAccountNumber;
    }

    /**
     * @param value the MasterAccountNumber element
     */
    public void setMasterAccountNumber(long value) {
        this.masterAccountNumber = value;
    }

    /**
     * @return the MinInvAmountToBeReached element, or null when it is absent
     */
    public Float getMinInvAmountToBeReached() {
        // Null when absent, with no 0 default, unlike the Float getters of the nested price
        // classes.
        return minInvAmountToBeReached;
    }

    /**
     * @param value the MinInvAmountToBeReached element
     */
    public void setMinInvAmountToBeReached(Float value) {
        this.minInvAmountToBeReached = value;
    }

    /**
     * @return the MinimumInvoiceAmount element, or null when it is absent
     */
    public Float getMinimumInvoiceAmount() {
        return minimumInvoiceAmount;
    }

    /**
     * @param value the MinimumInvoiceAmount element
     */
    public void setMinimumInvoiceAmount(Float value) {
        this.minimumInvoiceAmount = value;
    }

    /**
     * @return the Name element
     */
    public String getName() {
        return name;
    }

    /**
     * @param value the Name element
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * @return the NameLabelLayoutCode element
     */
    public String getNameLabelLayoutCode() {
        return nameLabelLayoutCode;
    }

    /**
     * @param value the NameLabelLayoutCode element
     */
    public void setNameLabelLayoutCode(String value) {
        this.nameLabelLayoutCode = value;
    }

    /**
     * @return the NationalAccountCode element
     */
    public String getNationalAccountCode() {
        return nationalAccountCode;
    }

    /**
     * @param value the NationalAccountCode element
     */
    public void setNationalAccountCode(String value) {
        this.nationalAccountCode = value;
    }

    /**
     * @return the OrderGarments element, or false when it is absent
     */
    public boolean isOrderGarments() {
        if (orderGarments == null) {
            return false;
        }
        return orderGarments;
    }

    /**
     * @param value the OrderGarments element
     */
    public void setOrderGarments(boolean value) {
        this.orderGarments = value;
    }

    /**
     * @return the OrderLinen element, or false when it is absent
     */
    public boolean isOrderLinen() {
        // Null guard for unboxing. OrderLinen has no setter here, so the value comes from the
        // field as unmarshalled.
        if (orderLinen == null) {
            return false;
        }
        return orderLinen;
    }

    /**
     * @return the OrderSalesItems element, or false when it is absent
     */
    public boolean isOrderSalesItems() {
        if (orderSalesItems == null) {
            return false;
        }
        return orderSalesItems;
    }

    /**
     * @param value the OrderSalesItems element
     */
    public void setOrderSalesItems(boolean value) {
        this.orderSalesItems = value;
    }

    /**
     * @return the OrderingStockroomCode element
     */
    public String getOrderingStockroomCode() {
        return orderingStockroomCode;
    }

    /**
     * @param value the OrderingStockroomCode element
     */
    public void setOrderingStockroomCode(String value) {
        this.orderingStockroomCode = value;
    }

    /**
     * @return the OutscanSort element
     */
    public BigInteger getOutscanSort() {
        return outscanSort;
    }

    /**
     * @param value the OutscanSort element
     */
    public void setOutscanSort(BigInteger value) {
        this.outscanSort = value;
    }

    /**
     * @return the OwnedContainer element
     */
    public BigInteger getOwnedContainer() {
        return ownedContainer;
    }

    /**
     * @param value the OwnedContainer element
     */
    public void setOwnedContainer(BigInteger value) {
        this.ownedContainer = value;
    }

    /**
     * @return the PNNumber element
     */
    public String getPNNumber() {
        return pnNumber;
    }

    /**
     * @param value the PNNumber element
     */
    public void setPNNumber(String value) {
        this.pnNumber = value;
    }

    /**
     * @return the PasserByCustomer element, or false when it is absent
     */
    public boolean isPasserByCustomer() {
        if (passerByCustomer == null) {
            return false;
        }
        return passerByCustomer;
    }

    /**
     * @param value the PasserByCustomer element
     */
    public void setPasserByCustomer(boolean value) {
        this.passerByCustomer = value;
    }

    /**
     * @return the PayByCustomer element
     */
    public BigInteger getPayByCustomer() {
        return payByCustomer;
    }

    /**
     * @param value the PayByCustomer element
     */
    public void setPayByCustomer(BigInteger value) {
        this.payByCustomer = value;
    }

    /**
     * @return the PayByCustomerNumber element, or 0 when it is absent
     */
    public long getPayByCustomerNumber() {
        // Absent reads as 0, the same as an explicit 0. isSetPayByCustomerNumber distinguishes
        // them.
        if (payByCustomerNumber == null) {
            return 0;
        }
        return payByCustomerNumber;
    }

    /**
     * @param value the PayByCustomerNumber element
     */
    public void setPayByCustomerNumber(long value) {
        this.payByCustomerNumber = value;
    }

    /**
     * @return the PaymentTermsCode element
     */
    public String getPaymentTermsCode() {
        return paymentTermsCode;
    }

    /**
     * @param value the PaymentTermsCode element
     */
    public void setPaymentTermsCode(String value) {
        this.paymentTermsCode = value;
    }

    /**
     * @return the PaymentType element
     */
    public BigInteger getPaymentType() {
        return paymentType;
    }

    /**
     * @param value the PaymentType element
     */
    public void setPaymentType(BigInteger value) {
        this.paymentType = value;
    }

    /**
     * @return the PhoneNumber element
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @param value the PhoneNumber element
     */
    public void setPhoneNumber(String value) {
        this.phoneNumber = value;
    }

    /**
     * Gets the live list of the PrepChargePriceType elements; changes to the list are changes of this object.
     *
     * @return the PrepChargePriceType elements, never null
     */
    public List<CustomerType.PrepChargePriceType> getPrepChargePriceType() {
        // Lazy creation avoids null for callers. Unlike CustomerDelivery, this list has no isSet
        // method.
        if (prepChargePriceType == null) {
            prepChargePriceType = new ArrayList<>();
        }
        return this.prepChargePriceType;
    }

    /**
     * @return the PriceConcernCode element
     */
    public String getPriceConcernCode() {
        return priceConcernCode;
    }

    /**
     * @param value the PriceConcernCode element
     */
    public void setPriceConcernCode(String value) {
        this.priceConcernCode = value;
    }

    /**
     * @return the PrintInvoice element
     */
    public BigInteger getPrintInvoice() {
        return printInvoice;
    }

    /**
     * @param value the PrintInvoice element
     */
    public void setPrintInvoice(BigInteger value) {
        this.printInvoice = value;
    }

    /**
     * @return the QualityGradeCode element
     */
    public String getQualityGradeCode() {
        return qualityGradeCode;
    }

    /**
     * @param value the QualityGradeCode element
     */
    public void setQualityGradeCode(String value) {
        this.qualityGradeCode = value;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @param value the Remark element
     */
    public void setRemark(String value) {
        this.remark = value;
    }

    /**
     * @return the RentPeriod element
     */
    public BigInteger getRentPeriod() {
        return rentPeriod;
    }

    /**
     * @param value the RentPeriod element
     */
    public void setRentPeriod(BigInteger value) {
        this.rentPeriod = value;
    }

    /**
     * @return the RequisitionNumber element
     */
    public String getRequisitionNumber() {
        return requisitionNumber;
    }

    /**
     * @param value the RequisitionNumber element
     */
    public void setRequisitionNumber(String value) {
        this.requisitionNumber = value;
    }

    /**
     * @return the RestockingFeePrice element, or null when it is absent
     */
    public Float getRestockingFeePrice() {
        // Returns null when absent. isSetRestockingFeePrice makes the same test.
        return restockingFeePrice;
    }

    /**
     * @param value the RestockingFeePrice element
     */
    public void setRestockingFeePrice(Float value) {
        this.restockingFeePrice = value;
    }

    /**
     * @return the RestrictOnMAProduct element, or false when it is absent
     */
    public boolean isRestrictOnMAProduct() {
        if (restrictOnMAProduct == null) {
            return false;
        }
        return restrictOnMAProduct;
    }

    /**
     * @param value the RestrictOnMAProduct element
     */
    public void setRestrictOnMAProduct(boolean value) {
        this.restrictOnMAProduct = value;
    }

    /**
     * @return the ReturnGarmentsOn element
     */
    public BigInteger getReturnGarmentsOn() {
        return returnGarmentsOn;
    }

    /**
     * @param value the ReturnGarmentsOn element
     */
    public void setReturnGarmentsOn(BigInteger value) {
        this.returnGarmentsOn = value;
    }

    /**
     * @return the ReturnLinen element
     */
    public BigInteger getReturnLinen() {
        return returnLinen;
    }

    /**
     * @param value the ReturnLinen element
     */
    public void setReturnLinen(BigInteger value) {
        this.returnLinen = value;
    }

    /**
     * @return the SICCode element
     */
    public String getSICCode() {
        return sicCode;
    }

    /**
     * @param value the SICCode element
     */
    public void setSICCode(String value) {
        this.sicCode = value;
    }

    /**
     * @return the SalesAreaCode element
     */
    public String getSalesAreaCode() {
        return salesAreaCode;
    }

    /**
     * @param value the SalesAreaCode element
     */
    public void setSalesAreaCode(String value) {
        this.salesAreaCode = value;
    }

    /**
     * @return the ScansOnDeliveryNote element
     */
    public BigInteger getScansOnDeliveryNote() {
        return scansOnDeliveryNote;
    }

    /**
     * @param value the ScansOnDeliveryNote element
     */
    public void setScansOnDeliveryNote(BigInteger value) {
        this.scansOnDeliveryNote = value;
    }

    /**
     * @return the SearchName element
     */
    public String getSearchName() {
        return searchName;
    }

    /**
     * @param value the SearchName element
     */
    public void setSearchName(String value) {
        this.searchName = value;
    }

    /**
     * @return the SeasonAutoFlagAllowed element, or false when it is absent
     */
    public boolean isSeasonAutoFlagAllowed() {
        if (seasonAutoFlagAllowed == null) {
            return false;
        }
        return seasonAutoFlagAllowed;
    }

    /**
     * @param value the SeasonAutoFlagAllowed element
     */
    public void setSeasonAutoFlagAllowed(boolean value) {
        this.seasonAutoFlagAllowed = value;
    }

    /**
     * @return the SendInvoiceBy element
     */
    public BigInteger getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    /**
     * @param value the SendInvoiceBy element
     */
    public void setSendInvoiceBy(BigInteger value) {
        this.sendInvoiceBy = value;
    }

    /**
     * @return the SendInvoiceTo element
     */
    public BigInteger getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    /**
     * @param value the SendInvoiceTo element
     */
    public void setSendInvoiceTo(BigInteger value) {
        this.sendInvoiceTo = value;
    }

    /**
     * @return the SendStatement element
     */
    public BigInteger getSendStatement() {
        return sendStatement;
    }

    /**
     * @param value the SendStatement element
     */
    public void setSendStatement(BigInteger value) {
        this.sendStatement = value;
    }

    /**
     * @return the ServiceEmployeeNumber element
     */
    public Long getServiceEmployeeNumber() {
        // Boxed return, so null when absent and a NullPointerException if unboxed without a check.
        return serviceEmployeeNumber;
    }

    /**
     * @param value the ServiceEmployeeNumber element
     */
    public void setServiceEmployeeNumber(long value) {
        // Autoboxes the primitive, so after any call the element is present.
        this.serviceEmployeeNumber = value;
    }

    /**
     * @return the ServiceTeamCode element
     */
    public String getServiceTeamCode() {
        return serviceTeamCode;
    }

    /**
     * @param value the ServiceTeamCode element
     */
    public void setServiceTeamCode(String value) {
        this.serviceTeamCode = value;
    }

    /**
     * @return the SignatureRequired element, or false when it is absent
     */
    public boolean isSignatureRequired() {
        if (signatureRequired == null) {
            return false;
        }
        return signatureRequired;
    }

    /**
     * @param value the SignatureRequired element
     */
    public void setSignatureRequired(boolean value) {
        this.signatureRequired = value;
    }

    /**
     * @return the SoilCount element, or false when it is absent
     */
    public boolean isSoilCount() {
        if (soilCount == null) {
            return false;
        }
        return soilCount;
    }

    /**
     * @param value the SoilCount element
     */
    public void setSoilCount(boolean value) {
        this.soilCount = value;
    }

    /**
     * @return the SplitInvoices element
     */
    public BigInteger getSplitInvoices() {
        return splitInvoices;
    }

    /**
     * @param value the SplitInvoices element
     */
    public void setSplitInvoices(BigInteger value) {
        this.splitInvoices = value;
    }

    /**
     * @return the SplitInvoicesPerActivity element, or false when it is absent
     */
    public boolean isSplitInvoicesPerActivity() {
        if (splitInvoicesPerActivity == null) {
            return false;
        }
        return splitInvoicesPerActivity;
    }

    /**
     * @param value the SplitInvoicesPerActivity element
     */
    public void setSplitInvoicesPerActivity(boolean value) {
        this.splitInvoicesPerActivity = value;
    }

    /**
     * @return the StandardQuantityDefinition element
     */
    public BigInteger getStandardQuantityDefinition() {
        return standardQuantityDefinition;
    }

    /**
     * @param value the StandardQuantityDefinition element
     */
    public void setStandardQuantityDefinition(BigInteger value) {
        this.standardQuantityDefinition = value;
    }

    /**
     * @return the StandardsBasedOn element
     */
    public BigInteger getStandardsBasedOn() {
        return standardsBasedOn;
    }

    /**
     * @param value the StandardsBasedOn element
     */
    public void setStandardsBasedOn(BigInteger value) {
        this.standardsBasedOn = value;
    }

    /**
     * @return the StateCode element
     */
    public String getStateCode() {
        return stateCode;
    }

    /**
     * @param value the StateCode element
     */
    public void setStateCode(String value) {
        this.stateCode = value;
    }

    /**
     * @return the StatementCopies element
     */
    public BigInteger getStatementCopies() {
        return statementCopies;
    }

    /**
     * @param value the StatementCopies element
     */
    public void setStatementCopies(BigInteger value) {
        this.statementCopies = value;
    }

    /**
     * @return the StatementFrequencyNumber element
     */
    public BigInteger getStatementFrequencyNumber() {
        return statementFrequencyNumber;
    }

    /**
     * @param value the StatementFrequencyNumber element
     */
    public void setStatementFrequencyNumber(BigInteger value) {
        this.statementFrequencyNumber = value;
    }

    /**
     * @return the StatementLayoutCode element
     */
    public String getStatementLayoutCode() {
        return statementLayoutCode;
    }

    /**
     * @param value the StatementLayoutCode element
     */
    public void setStatementLayoutCode(String value) {
        this.statementLayoutCode = value;
    }

    /**
     * @return the StatementPerCustomer element, or false when it is absent
     */
    public boolean isStatementPerCustomer() {
        if (statementPerCustomer == null) {
            return false;
        }
        return statementPerCustomer;
    }

    /**
     * @param value the StatementPerCustomer element
     */
    public void setStatementPerCustomer(boolean value) {
        this.statementPerCustomer = value;
    }

    /**
     * @return the StockChargePrice element, or null when it is absent
     */
    public Float getStockChargePrice() {
        return stockChargePrice;
    }

    /**
     * @param value the StockChargePrice element
     */
    public void setStockChargePrice(Float value) {
        this.stockChargePrice = value;
    }

    /**
     * @return the SuppressPrintDelNote element, or false when it is absent
     */
    public boolean isSuppressPrintDelNote() {
        if (suppressPrintDelNote == null) {
            return false;
        }
        return suppressPrintDelNote;
    }

    /**
     * @param value the SuppressPrintDelNote element
     */
    public void setSuppressPrintDelNote(boolean value) {
        this.suppressPrintDelNote = value;
    }

    /**
     * @return the SuppressPrintDelNoteBatch element, or false when it is absent
     */
    public boolean isSuppressPrintDelNoteBatch() {
        if (suppressPrintDelNoteBatch == null) {
            return false;
        }
        return suppressPrintDelNoteBatch;
    }

    /**
     * @param value the SuppressPrintDelNoteBatch element
     */
    public void setSuppressPrintDelNoteBatch(boolean value) {
        this.suppressPrintDelNoteBatch = value;
    }

    /**
     * @return the SwingSuitDelivery element, or false when it is absent
     */
    public boolean isSwingSuitDelivery() {
        if (swingSuitDelivery == null) {
            return false;
        }
        return swingSuitDelivery;
    }

    /**
     * @param value the SwingSuitDelivery element
     */
    public void setSwingSuitDelivery(boolean value) {
        this.swingSuitDelivery = value;
    }

    /**
     * @return the TaxExemptCode element
     */
    public String getTaxExemptCode() {
        return taxExemptCode;
    }

    /**
     * @param value the TaxExemptCode element
     */
    public void setTaxExemptCode(String value) {
        this.taxExemptCode = value;
    }

    /**
     * @return the Taxable element, or false when it is absent
     */
    public boolean isTaxable() {
        if (taxable == null) {
            return false;
        }
        return taxable;
    }

    /**
     * @param value the Taxable element
     */
    public void setTaxable(boolean value) {
        this.taxable = value;
    }

    /**
     * @return the UseBundles element, or false when it is absent
     */
    public boolean isUseBundles() {
        if (useBundles == null) {
            return false;
        }
        return useBundles;
    }

    /**
     * @param value the UseBundles element
     */
    public void setUseBundles(boolean value) {
        this.useBundles = value;
    }

    /**
     * @return the UseCoverPage element, or false when it is absent
     */
    public boolean isUseCoverPage() {
        if (useCoverPage == null) {
            return false;
        }
        return useCoverPage;
    }

    /**
     * @param value the UseCoverPage element
     */
    public void setUseCoverPage(boolean value) {
        this.useCoverPage = value;
    }

    /**
     * @return the UseLockerObligated element, or false when it is absent
     */
    public boolean isUseLockerObligated() {
        if (useLockerObligated == null) {
            return false;
        }
        return useLockerObligated;
    }

    /**
     * @param value the UseLockerObligated element
     */
    public void setUseLockerObligated(boolean value) {
        this.useLockerObligated = value;
    }

    /**
     * @return the UsesGarmentDispenser element, or false when it is absent
     */
    public boolean isUsesGarmentDispenser() {
        if (usesGarmentDispenser == null) {
            return false;
        }
        return usesGarmentDispenser;
    }

    /**
     * @param value the UsesGarmentDispenser element
     */
    public void setUsesGarmentDispenser(boolean value) {
        this.usesGarmentDispenser = value;
    }

    /**
     * @return the VATNumber element
     */
    public String getVATNumber() {
        return vatNumber;
    }

    /**
     * @param value the VATNumber element
     */
    public void setVATNumber(String value) {
        this.vatNumber = value;
    }

    /**
     * @return the VisitAddress element
     */
    public AddressType getVisitAddress() {
        return visitAddress;
    }

    /**
     * @param value the VisitAddress element
     */
    public void setVisitAddress(AddressType value) {
        this.visitAddress = value;
    }

    /**
     * @return the WeeklyMinInvAmount element, or false when it is absent
     */
    public boolean isWeeklyMinInvAmount() {
        if (weeklyMinInvAmount == null) {
            return false;
        }
        return weeklyMinInvAmount;
    }

    /**
     * @param value the WeeklyMinInvAmount element
     */
    public void setWeeklyMinInvAmount(boolean value) {
        this.weeklyMinInvAmount = value;
    }

    /**
     * @return true if the AllowAutomaticSales element is present
     */
    public boolean isSetAllowAutomaticSales() {
        // Presence is only the field being non-null, whatever its value, so it is true after
        // setAllowAutomaticSales(false).
        return (this.allowAutomaticSales != null);
    }

    /**
     * @return true if the AttachInvoiceCopies element is present
     */
    public boolean isSetAttachInvoiceCopies() {
        return (this.attachInvoiceCopies != null);
    }

    /**
     * @return true if the BulkPacking element is present
     */
    public boolean isSetBulkPacking() {
        return (this.bulkPacking != null);
    }

    /**
     * @return true if the COCNumber element is present
     */
    public boolean isSetCOCNumber() {
        // Any non-null string counts as present.
        return (this.cocNumber != null);
    }

    /**
     * @return true if the COGAllowedOnlyPLPC element is present
     */
    public boolean isSetCOGAllowedOnlyPLPC() {
        return (this.cogAllowedOnlyPLPC != null);
    }

    /**
     * @return true if the ChargeLossCharge element is present
     */
    public boolean isSetChargeLossCharge() {
        return (this.chargeLossCharge != null);
    }

    /**
     * @return true if the ChargePrepCharge element is present
     */
    public boolean isSetChargePrepCharge() {
        return (this.chargePrepCharge != null);
    }

    /**
     * @return true if the ChargeResidualValue element is present
     */
    public boolean isSetChargeResidualValue() {
        return (this.chargeResidualValue != null);
    }

    /**
     * @return true if the ChargeRestockingFee element is present
     */
    public boolean isSetChargeRestockingFee() {
        return (this.chargeRestockingFee != null);
    }

    /**
     * @return true if the ChargeStockCharge element is present
     */
    public boolean isSetChargeStockCharge() {
        return (this.chargeStockCharge != null);
    }

    /**
     * @return true if the ChargeWashFirstIssue element is present
     */
    public boolean isSetChargeWashFirstIssue() {
        return (this.chargeWashFirstIssue != null);
    }

    /**
     * @return true if the CodeGarmentsUniquely element is present
     */
    public boolean isSetCodeGarmentsUniquely() {
        return (this.codeGarmentsUniquely != null);
    }

    /**
     * @return true if the CollectionResponsibleEmployeeNumber element is present
     */
    public boolean isSetCollectionResponsibleEmployeeNumber() {
        // Needed because getCollectionResponsibleEmployeeNumber returns 0 both when absent and for
        // an explicit 0.
        return (this.collectionResponsibleEmployeeNumber != null);
    }

    /**
     * @return true if the CommonCustomerNumber element is present
     */
    public boolean isSetCommonCustomerNumber() {
        return (this.commonCustomerNumber != null);
    }

    /**
     * @return true if the CompletenessCheckContainer element is present
     */
    public boolean isSetCompletenessCheckContainer() {
        return (this.completenessCheckContainer != null);
    }

    /**
     * @return true if the ConsolidatedInvoice element is present
     */
    public boolean isSetConsolidatedInvoice() {
        return (this.consolidatedInvoice != null);
    }

    /**
     * @return true if the ConsolidatedReportInv element is present
     */
    public boolean isSetConsolidatedReportInv() {
        return (this.consolidatedReportInv != null);
    }

    /**
     * @return true if the CorrectOverDeliveries element is present
     */
    public boolean isSetCorrectOverDeliveries() {
        return (this.correctOverDeliveries != null);
    }

    /**
     * @return true if the CorrectionShortages element is present
     */
    public boolean isSetCorrectionShortages() {
        return (this.correctionShortages != null);
    }

    /**
     * @return true if the CreditSqueeze element is present
     */
    public boolean isSetCreditSqueeze() {
        // Same as comparing getCreditSqueeze() with null, since that getter returns the boxed
        // field.
        return (this.creditSqueeze != null);
    }

    /**
     * @return true if the CustomerDelivery element is present
     */
    public boolean isSetCustomerDelivery() {
        // An empty list counts as absent. After only calling getCustomerDelivery this stays false;
        // it becomes true once one entry is added.
        return ((this.customerDelivery != null) && (!this.customerDelivery.isEmpty()));
    }

    /**
     * @return true if the DebtorNumber element is present
     */
    public boolean isSetDebtorNumber() {
        // Check this before unboxing getDebtorNumber(), which returns null when absent.
        return (this.debtorNumber != null);
    }

    /**
     * @return true if the DeliveryNoteWithPrices element is present
     */
    public boolean isSetDeliveryNoteWithPrices() {
        return (this.deliveryNoteWithPrices != null);
    }

    /**
     * @return true if the DepositStockAllowed element is present
     */
    public boolean isSetDepositStockAllowed() {
        return (this.depositStockAllowed != null);
    }

    /**
     * @return true if the DirectInvCleanWeights element is present
     */
    public boolean isSetDirectInvCleanWeights() {
        return (this.directInvCleanWeights != null);
    }

    /**
     * @return true if the DirectInvDeliveries element is present
     */
    public boolean isSetDirectInvDeliveries() {
        return (this.directInvDeliveries != null);
    }

    /**
     * @return true if the DirectInvMinimumAmount element is present
     */
    public boolean isSetDirectInvMinimumAmount() {
        return (this.directInvMinimumAmount != null);
    }

    /**
     * @return true if the DirectInvSalesNotes element is present
     */
    public boolean isSetDirectInvSalesNotes() {
        return (this.directInvSalesNotes != null);
    }

    /**
     * @return true if the DirectInvSoilWeights element is present
     */
    public boolean isSetDirectInvSoilWeights() {
        return (this.directInvSoilWeights != null);
    }

    /**
     * @return true if the EDIContactPersonNumber element is present
     */
    public boolean isSetEDIContactPersonNumber() {
        // Check this before unboxing getEDIContactPersonNumber().
        return (this.ediContactPersonNumber != null);
    }

    /**
     * @return true if the FlatRatedTypeCharge element is present
     */
    public boolean isSetFlatRatedTypeCharge() {
        return (this.flatRatedTypeCharge != null);
    }

    /**
     * @return true if the GarmentsDeliveryFriday element is present
     */
    public boolean isSetGarmentsDeliveryFriday() {
        return (this.garmentsDeliveryFriday != null);
    }

    /**
     * @return true if the GarmentsDeliveryMonday element is present
     */
    public boolean isSetGarmentsDeliveryMonday() {
        return (this.garmentsDeliveryMonday != null);
    }

    /**
     * @return true if the GarmentsDeliverySaturday element is present
     */
    public boolean isSetGarmentsDeliverySaturday() {
        return (this.garmentsDeliverySaturday != null);
    }

    /**
     * @return true if the GarmentsDeliverySunday element is present
     */
    public boolean isSetGarmentsDeliverySunday() {
        return (this.garmentsDeliverySunday != null);
    }

    /**
     * @return true if the GarmentsDeliveryThursday element is present
     */
    public boolean isSetGarmentsDeliveryThursday() {
        return (this.garmentsDeliveryThursday != null);
    }

    /**
     * @return true if the GarmentsDeliveryTuesday element is present
     */
    public boolean isSetGarmentsDeliveryTuesday() {
        return (this.garmentsDeliveryTuesday != null);
    }

    /**
     * @return true if the GarmentsDeliveryWedneday element is present
     */
    public boolean isSetGarmentsDeliveryWedneday() {
        return (this.garmentsDeliveryWedneday != null);
    }

    /**
     * @return true if the GarmentsUseFunctions element is present
     */
    public boolean isSetGarmentsUseFunctions() {
        return (this.garmentsUseFunctions != null);
    }

    /**
     * @return true if the ImportOccupancyHHT element is present
     */
    public boolean isSetImportOccupancyHHT() {
        return (this.importOccupancyHHT != null);
    }

    /**
     * @return true if the InheritMAPriceList element is present
     */
    public boolean isSetInheritMAPriceList() {
        return (this.inheritMAPriceList != null);
    }

    /**
     * @return true if the InscanBasedForecast element is present
     */
    public boolean isSetInscanBasedForecast() {
        return (this.inscanBasedForecast != null);
    }

    /**
     * @return true if the InsurancePrice element is present
     */
    public boolean isSetInsurancePrice() {
        return (this.insurancePrice != null);
    }

    /**
     * @return true if the InternetOrdering element is present
     */
    public boolean isSetInternetOrdering() {
        return (this.internetOrdering != null);
    }

    /**
     * @return true if the LockerManagement element is present
     */
    public boolean isSetLockerManagement() {
        return (this.lockerManagement != null);
    }

    /**
     * @return true if the MaintainStdDelLevels element is present
     */
    public boolean isSetMaintainStdDelLevels() {
        return (this.maintainStdDelLevels != null);
    }

    /**
     * @return true if the MaintainStockLevels element is present
     */
    public boolean isSetMaintainStockLevels() {
        return (this.maintainStockLevels != null);
    }

    /**
     * @return true if the MasterAccountNumber element is present
     */
    public boolean isSetMasterAccountNumber() {
        // Tells an absent MasterAccountNumber apart from an explicit 0, which the getter returns
        // for both.
        return (this.masterAccountNumber != null);
    }

    /**
     * @return true if the MinInvAmountToBeReached element is present
     */
    public boolean isSetMinInvAmountToBeReached() {
        return (this.minInvAmountToBeReached != null);
    }

    /**
     * @return true if the MinimumInvoiceAmount element is present
     */
    public boolean isSetMinimumInvoiceAmount() {
        return (this.minimumInvoiceAmount != null);
    }

    /**
     * @return true if the OrderGarments element is present
     */
    public boolean isSetOrderGarments() {
        return (this.orderGarments != null);
    }

    /**
     * @return true if the OrderLinen element is present
     */
    public boolean isSetOrderLinen() {
        return (this.orderLinen != null);
    }

    /**
     * @return true if the OrderSalesItems element is present
     */
    public boolean isSetOrderSalesItems() {
        return (this.orderSalesItems != null);
    }

    /**
     * @return true if the PNNumber element is present
     */
    public boolean isSetPNNumber() {
        // Like isSetCOCNumber, this tests only for a non-null string.
        return (this.pnNumber != null);
    }

    /**
     * @return true if the PasserByCustomer element is present
     */
    public boolean isSetPasserByCustomer() {
        return (this.passerByCustomer != null);
    }

    /**
     * @return true if the PayByCustomerNumber element is present
     */
    public boolean isSetPayByCustomerNumber() {
        // Tells an absent PayByCustomerNumber apart from 0, which the getter returns for both.
        return (this.payByCustomerNumber != null);
    }

    /**
     * @return true if the RestockingFeePrice element is present
     */
    public boolean isSetRestockingFeePrice() {
        return (this.restockingFeePrice != null);
    }

    /**
     * @return true if the RestrictOnMAProduct element is present
     */
    public boolean isSetRestrictOnMAProduct() {
        return (this.restrictOnMAProduct != null);
    }

    /**
     * @return true if the SeasonAutoFlagAllowed element is present
     */
    public boolean isSetSeasonAutoFlagAllowed() {
        return (this.seasonAutoFlagAllowed != null);
    }

    /**
     * @return true if the ServiceEmployeeNumber element is present
     */
    public boolean isSetServiceEmployeeNumber() {
        // Check this before unboxing getServiceEmployeeNumber().
        return (this.serviceEmployeeNumber != null);
    }

    /**
     * @return true if the SignatureRequired element is present
     */
    public boolean isSetSignatureRequired() {
        return (this.signatureRequired != null);
    }

    /**
     * @return true if the SoilCount element is present
     */
    public boolean isSetSoilCount() {
        return (this.soilCount != null);
    }

    /**
     * @return true if the SplitInvoicesPerActivity element is present
     */
    public boolean isSetSplitInvoicesPerActivity() {
        return (this.splitInvoicesPerActivity != null);
    }

    /**
     * @return true if the StatementPerCustomer element is present
     */
    public boolean isSetStatementPerCustomer() {
        return (this.statementPerCustomer != null);
    }

    /**
     * @return true if the StockChargePrice element is present
     */
    public boolean isSetStockChargePrice() {
        return (this.stockChargePrice != null);
    }

    /**
     * @return true if the SuppressPrintDelNote element is present
     */
    public boolean isSetSuppressPrintDelNote() {
        return (this.suppressPrintDelNote != null);
    }

    /**
     * @return true if the SuppressPrintDelNoteBatch element is present
     */
    public boolean isSetSuppressPrintDelNoteBatch() {
        return (this.suppressPrintDelNoteBatch != null);
    }

    /**
     * @return true if the SwingSuitDelivery element is present
     */
    public boolean isSetSwingSuitDelivery() {
        return (this.swingSuitDelivery != null);
    }

    /**
     * @return true if the Taxable element is present
     */
    public boolean isSetTaxable() {
        return (this.taxable != null);
    }

    /**
     * @return true if the UseBundles element is present
     */
    public boolean isSetUseBundles() {
        return (this.useBundles != null);
    }

    /**
     * @return true if the UseCoverPage element is present
     */
    public boolean isSetUseCoverPage() {
        return (this.useCoverPage != null);
    }

    /**
     * @return true if the UseLockerObligated element is present
     */
    public boolean isSetUseLockerObligated() {
        return (this.useLockerObligated != null);
    }

    /**
     * @return true if the UsesGarmentDispenser element is present
     */
    public boolean isSetUsesGarmentDispenser() {
        return (this.usesGarmentDispenser != null);
    }

    /**
     * @return true if the WeeklyMinInvAmount element is present
     */
    public boolean isSetWeeklyMinInvAmount() {
        // Presence check for the last flag. The isSet methods cover the Boolean, Float and Long
        // elements, plus COCNumber, PNNumber and the CustomerDelivery list.
        return (this.weeklyMinInvAmount != null);
    }


    /**
     * The CustomerDelivery element inside CustomerType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "deliveryDay", "deliveryOn", "deliverySchemeCode", "deliveryType" })
    public static class CustomerDelivery {

        // One entry of the repeated CustomerDelivery list. This nested class has no isSet methods,
        // so an absent DeliveryOn reads as false and an absent DeliveryDay as null.
        @XmlElement(name = "DeliveryDay")
        protected BigInteger deliveryDay;
        @XmlElement(name = "DeliveryOn")
        protected Boolean deliveryOn;
        @XmlElement(name = "DeliverySchemeCode")
        protected String deliverySchemeCode;
        @XmlElement(name = "DeliveryType")
        protected String deliveryType;

        /**
         * @return the DeliveryDay element
         */
        public BigInteger getDeliveryDay() {
            return deliveryDay;
        }

        /**
         * @param value the DeliveryDay element
         */
        public void setDeliveryDay(BigInteger value) {
            this.deliveryDay = value;
        }

        /**
         * @return the DeliveryOn element, or false when it is absent
         */
        public boolean isDeliveryOn() {
            // Unboxing guard. Absent and explicit false cannot be told apart through this class.
            if (deliveryOn == null) {
                return false;
            }
            return deliveryOn;
        }

        /**
         * @param value the DeliveryOn element
         */
        public void setDeliveryOn(boolean value) {
            // Primitive parameter, so DeliveryOn cannot be made absent again once set.
            this.deliveryOn = value;
        }

        /**
         * @return the DeliverySchemeCode element
         */
        public String getDeliverySchemeCode() {
            return deliverySchemeCode;
        }

        /**
         * @param value the DeliverySchemeCode element
         */
        public void setDeliverySchemeCode(String value) {
            this.deliverySchemeCode = value;
        }

        /**
         * @return the DeliveryType element
         */
        public String getDeliveryType() {
            return deliveryType;
        }

        /**
         * @param value the DeliveryType element
         */
        public void setDeliveryType(String value) {
            this.deliveryType = value;
        }
    }


    /**
     * The CustomerLabelPriceType element inside CustomerType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "customerLabelPrice", "customerLabelPriceDate", "customerLabelType" })
    public static class CustomerLabelPriceType {

        // The Float field has a primitive getter and setter here, unlike the top-level Float
        // elements. Absent reads as 0.0f, and the element cannot be cleared once set.
        @XmlElement(name = "CustomerLabelPrice")
        protected Float customerLabelPrice;
        // Returned as the stored reference. It is null when the element is absent.
        @XmlElement(name = "CustomerLabelPriceDate")
        protected DateTimeStamp customerLabelPriceDate;
        @XmlElement(name = "CustomerLabelType")
        protected BigInteger customerLabelType;

        /**
         * @return the CustomerLabelPrice element, or 0.0f when it is absent
         */
        public float getCustomerLabelPrice() {
            // Without this check, unboxing the null Float would throw NullPointerException. Absent
            // and 0.0f read the same.
            if (customerLabelPrice == null) {
                return 0.0f;
            }
            return customerLabelPrice;
        }

        /**
         * @param value the CustomerLabelPrice element
         */
        public void setCustomerLabelPrice(float value) {
            // Autoboxes, so the element is present after any call, including with 0.0f.
            this.customerLabelPrice = value;
        }

        /**
         * @return the CustomerLabelPriceDate element
         */
        public DateTimeStamp getCustomerLabelPriceDate() {
            return customerLabelPriceDate;
        }

        /**
         * @param value the CustomerLabelPriceDate element
         */
        public void setCustomerLabelPriceDate(DateTimeStamp value) {
            this.customerLabelPriceDate = value;
        }

        /**
         * @return the CustomerLabelType element
         */
        public BigInteger getCustomerLabelType() {
            return customerLabelType;
        }

        /**
         * @param value the CustomerLabelType element
         */
        public void setCustomerLabelType(BigInteger value) {
            this.customerLabelType = value;
        }
    }


    /**
     * The CustomerLockerPriceType element inside CustomerType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "lockerRentPrice", "lockerRentPriceDate", "lockerRentPriceType" })
    public static class CustomerLockerPriceType {

        // Same pattern as CustomerLabelPriceType: the price reads as 0.0f when absent, and the
        // type reads as null.
        @XmlElement(name = "LockerRentPrice")
        protected Float lockerRentPrice;
        @XmlElement(name = "LockerRentPriceDate")
        protected DateTimeStamp lockerRentPriceDate;
        @XmlElement(name = "LockerRentPriceType")
        protected BigInteger lockerRentPriceType;

        /**
         * @return the LockerRentPrice element, or 0.0f when it is absent
         */
        public float getLockerRentPrice() {
            // Null guard for unboxing. An absent LockerRentPrice is indistinguishable from 0.0f.
            if (lockerRentPrice == null) {
                return 0.0f;
            }
            return lockerRentPrice;
        }

        /**
         * @param value the LockerRentPrice element
         */
        public void setLockerRentPrice(float value) {
            this.lockerRentPrice = value;
        }

        /**
         * @return the LockerRentPriceDate element
         */
        public DateTimeStamp getLockerRentPriceDate() {
            return lockerRentPriceDate;
        }

        /**
         * @param value the LockerRentPriceDate element
         */
        public void setLockerRentPriceDate(DateTimeStamp value) {
            this.lockerRentPriceDate = value;
        }

        /**
         * @return the LockerRentPriceType element
         */
        public BigInteger getLockerRentPriceType() {
            return lockerRentPriceType;
        }

        /**
         * @param value the LockerRentPriceType element
         */
        public void setLockerRentPriceType(BigInteger value) {
            this.lockerRentPriceType = value;
        }
    }


    /**
     * The PrepChargePriceType element inside CustomerType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "prepChargePrice", "prepChargePriceDate", "prepChargeReasonCode" })
    public static class PrepChargePriceType {

        // One entry of the PrepChargePriceType list. The price reads as 0.0f when absent, and the
        // reason code as null.
        @XmlElement(name = "PrepChargePrice")
        protected Float prepChargePrice;
        @XmlElement(name = "PrepChargePriceDate")
        protected DateTimeStamp prepChargePriceDate;
        @XmlElement(name = "PrepChargeReasonCode")
        protected String prepChargeReasonCode;

        /**
         * @return the PrepChargePrice element, or 0.0f when it is absent
         */
        public float getPrepChargePrice() {
            // Unboxing guard. Absent and 0.0f read the same, and there is no presence check in
            // this class.
            if (prepChargePrice == null) {
                return 0.0f;
            }
            return prepChargePrice;
        }

        /**
         * @param value the PrepChargePrice element
         */
        public void setPrepChargePrice(float value) {
            // Primitive parameter, so once set the PrepChargePrice element cannot be made absent
            // again.
            this.prepChargePrice = value;
        }

        /**
         * @return the PrepChargePriceDate element
         */
        public DateTimeStamp getPrepChargePriceDate() {
            return prepChargePriceDate;
        }

        /**
         * @param value the PrepChargePriceDate element
         */
        public void setPrepChargePriceDate(DateTimeStamp value) {
            this.prepChargePriceDate = value;
        }

        /**
         * @return the PrepChargeReasonCode element
         */
        public String getPrepChargeReasonCode() {
            return prepChargeReasonCode;
        }

        /**
         * @param value the PrepChargeReasonCode element
         */
        public void setPrepChargeReasonCode(String value) {
            this.prepChargeReasonCode = value;
        }
    }
}
