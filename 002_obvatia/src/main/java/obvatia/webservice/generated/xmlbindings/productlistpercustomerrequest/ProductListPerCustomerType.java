// XML binding for the ProductListPerCustomerType element.

package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the ProductListPerCustomerType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "autoReplAfterLifeTime", "autoReplacementDifference", "automaticSales", "billingMethod", "budgetRelevant", "changesPerWeek", "chargeOveruse", "chargeRentInActiveSeason", "chargeResValueNewOnly", "chargeWashOnlyForCOG", "chargeWashesPack", "cleanCount", "codeUniquely", "customBundleQuantity", "customCode", "customDescription", "customerNumber", "customerRelated", "deeDeliverySchemeCode", "dateActive", "dateInactive", "delayedEvenExchange", "deliverReplacementQty", "depositStockAllowed", "depositStockChargePercentage", "depositStockLocation", "eanNumber", "emblemTemplateCode", "finishingCode", "finishingMethodCode", "freeQtyFrequency", "gainCompetitorCode", "gainReasonCode", "invWashOnSoilCount", "inventoryBillingType", "invoiceFrequencyRelatedRentPrice", "location", "lossCompetitorCode", "lossReasonCode", "matActualLength", "matActualWidth", "matBacking", "matBorderMaterial", "matBorderWidth", "matColorPaletteBackground", "matColorPaletteLogo", "matColorType", "matCustomizationReason", "matDirection", "matGradeCode", "matLogoFilePathOriginal", "matLogoFilePathProduction", "matOrderingInfoType", "matShape", "matSupplierNumber", "matThickness", "maxWashes", "minTurnAround", "minimumFrequency", "minimumQuantity", "numberWashesSpecialTreatment", "onSiteInventoryCount", "percAfterDepreciation", "priceUsage", "productCode", "productDeliveryDayType", "qtyFreeOfCharge", "remark", "rentDiscountType", "rentPricePerFrequency", "rentPriceType", "replacementPriceType", "residualValueSchemeCode", "returnStockAllowed", "srcChargeRent", "srcFrequency", "srcMethod", "srcPercInventory", "srcPercSoilCount", "srcQuantity", "salesEmployeeNumber", "salesPriceType", "seasonTypeCode", "seasonalRent", "sizeDefinitionCode", "soilCountMethod", "soilWeight", "specificPutUpType", "straightEvenExchange", "washDiscountType", "washPriceType", "washingProcessCode", "wearerGarmentsBudgetValue" })
public class ProductListPerCustomerType {

    // With FIELD access JAXB binds these fields directly, and each propOrder entry must match a
    // field name exactly. Renaming a field without its entry makes JAXBContext creation fail.
    // Marshalled element order follows propOrder, not field order.
    @XmlElement(name = "AutoReplAfterLifeTime")
    protected Boolean autoReplAfterLifeTime;
    @XmlElement(name = "AutoReplacementDifference")
    protected Boolean autoReplacementDifference;
    @XmlElement(name = "AutomaticSales")
    protected Boolean automaticSales;
    // Numeric codes such as BillingMethod bind to unbounded BigInteger. An absent element is null,
    // not 0. Compare values with equals or compareTo, never ==.
    @XmlElement(name = "BillingMethod")
    protected BigInteger billingMethod;
    @XmlElement(name = "BudgetRelevant")
    protected Boolean budgetRelevant;
    @XmlElement(name = "ChangesPerWeek")
    protected Boolean changesPerWeek;
    @XmlElement(name = "ChargeOveruse")
    protected Boolean chargeOveruse;
    @XmlElement(name = "ChargeRentInActiveSeason")
    protected Boolean chargeRentInActiveSeason;
    @XmlElement(name = "ChargeResValueNewOnly")
    protected Boolean chargeResValueNewOnly;
    @XmlElement(name = "ChargeWashOnlyForCOG")
    protected BigInteger chargeWashOnlyForCOG;
    @XmlElement(name = "ChargeWashesPack")
    protected BigInteger chargeWashesPack;
    @XmlElement(name = "CleanCount")
    protected Boolean cleanCount;
    @XmlElement(name = "CodeUniquely")
    protected Boolean codeUniquely;
    @XmlElement(name = "CustomBundleQuantity")
    protected BigInteger customBundleQuantity;
    @XmlElement(name = "CustomCode")
    protected String customCode;
    @XmlElement(name = "CustomDescription")
    protected String customDescription;
    // CustomerNumber is a Long. An absent element leaves it null, and getCustomerNumber turns that
    // into 0.
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "CustomerRelated")
    protected Boolean customerRelated;
    // The field name deeDeliverySchemeCode differs from its element name DEEDeliverySchemeCode.
    // propOrder must use the field name.
    @XmlElement(name = "DEEDeliverySchemeCode")
    protected String deeDeliverySchemeCode;
    // DateActive and DateInactive bind to the DateTimeStamp type of the abswebgenerictypes package
    // and are null when absent.
    @XmlElement(name = "DateActive")
    protected DateTimeStamp dateActive;
    @XmlElement(name = "DateInactive")
    protected DateTimeStamp dateInactive;
    @XmlElement(name = "DelayedEvenExchange")
    protected BigInteger delayedEvenExchange;
    @XmlElement(name = "DeliverReplacementQty")
    protected Boolean deliverReplacementQty;
    @XmlElement(name = "DepositStockAllowed")
    protected Boolean depositStockAllowed;
    // BigDecimal keeps the scale written in the text. 12.50 and 12.5 are not equal under equals,
    // but compareTo returns 0 for them.
    @XmlElement(name = "DepositStockChargePercentage")
    protected BigDecimal depositStockChargePercentage;
    @XmlElement(name = "DepositStockLocation")
    protected String depositStockLocation;
    // A numeric binding drops leading zeros from the element text: 00123 reads back as 123.
    @XmlElement(name = "EANNumber")
    protected BigInteger eanNumber;
    @XmlElement(name = "EmblemTemplateCode")
    protected String emblemTemplateCode;
    @XmlElement(name = "FinishingCode")
    protected String finishingCode;
    @XmlElement(name = "FinishingMethodCode")
    protected String finishingMethodCode;
    @XmlElement(name = "FreeQtyFrequency")
    protected BigInteger freeQtyFrequency;
    @XmlElement(name = "GainCompetitorCode")
    protected String gainCompetitorCode;
    @XmlElement(name = "GainReasonCode")
    protected String gainReasonCode;
    @XmlElement(name = "InvWashOnSoilCount")
    protected Boolean invWashOnSoilCount;
    @XmlElement(name = "InventoryBillingType")
    protected BigInteger inventoryBillingType;
    @XmlElement(name = "InvoiceFrequencyRelatedRentPrice")
    protected Boolean invoiceFrequencyRelatedRentPrice;
    @XmlElement(name = "Location")
    protected String location;
    @XmlElement(name = "LossCompetitorCode")
    protected String lossCompetitorCode;
    @XmlElement(name = "LossReasonCode")
    protected String lossReasonCode;
    // Compare lengths and widths with compareTo. equals also compares scale, so 1.0 and 1.00
    // differ.
    @XmlElement(name = "MatActualLength")
    protected BigDecimal matActualLength;
    @XmlElement(name = "MatActualWidth")
    protected BigDecimal matActualWidth;
    @XmlElement(name = "MatBacking")
    protected BigInteger matBacking;
    @XmlElement(name = "MatBorderMaterial")
    protected String matBorderMaterial;
    @XmlElement(name = "MatBorderWidth")
    protected BigInteger matBorderWidth;
    @XmlElement(name = "MatColorPaletteBackground")
    protected String matColorPaletteBackground;
    @XmlElement(name = "MatColorPaletteLogo")
    protected String matColorPaletteLogo;
    // Repeated elements bind to lists. Each occurrence becomes one entry in document order, and a
    // type with no occurrences leaves its field null.
    @XmlElement(name = "MatColorType")
    protected List<MatColorType> matColorType;
    @XmlElement(name = "MatCustomizationReason")
    protected BigInteger matCustomizationReason;
    @XmlElement(name = "MatDirection")
    protected BigInteger matDirection;
    @XmlElement(name = "MatGradeCode")
    protected String matGradeCode;
    @XmlElement(name = "MatLogoFilePathOriginal")
    protected String matLogoFilePathOriginal;
    @XmlElement(name = "MatLogoFilePathProduction")
    protected String matLogoFilePathProduction;
    @XmlElement(name = "MatOrderingInfoType")
    protected BigInteger matOrderingInfoType;
    @XmlElement(name = "MatShape")
    protected BigInteger matShape;
    @XmlElement(name = "MatSupplierNumber")
    protected BigInteger matSupplierNumber;
    @XmlElement(name = "MatThickness")
    protected BigInteger matThickness;
    @XmlElement(name = "MaxWashes")
    protected BigInteger maxWashes;
    @XmlElement(name = "MinTurnAround")
    protected BigInteger minTurnAround;
    @XmlElement(name = "MinimumFrequency")
    protected BigInteger minimumFrequency;
    @XmlElement(name = "MinimumQuantity")
    protected BigInteger minimumQuantity;
    @XmlElement(name = "NumberWashesSpecialTreatment")
    protected BigInteger numberWashesSpecialTreatment;
    @XmlElement(name = "OnSiteInventoryCount")
    protected Boolean onSiteInventoryCount;
    @XmlElement(name = "PercAfterDepreciation")
    protected BigInteger percAfterDepreciation;
    @XmlElement(name = "PriceUsage")
    protected BigInteger priceUsage;
    @XmlElement(name = "ProductCode")
    protected String productCode;
    @XmlElement(name = "ProductDeliveryDayType")
    protected List<ProductDeliveryDayType> productDeliveryDayType;
    @XmlElement(name = "QtyFreeOfCharge")
    protected BigInteger qtyFreeOfCharge;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "RentDiscountType")
    protected List<RentDiscountType> rentDiscountType;
    @XmlElement(name = "RentPricePerFrequency")
    protected Boolean rentPricePerFrequency;
    @XmlElement(name = "RentPriceType")
    protected List<RentPriceType> rentPriceType;
    @XmlElement(name = "ReplacementPriceType")
    protected List<ReplacementPriceType> replacementPriceType;
    @XmlElement(name = "ResidualValueSchemeCode")
    protected String residualValueSchemeCode;
    @XmlElement(name = "ReturnStockAllowed")
    protected Boolean returnStockAllowed;
    @XmlElement(name = "SRCChargeRent")
    protected BigInteger srcChargeRent;
    @XmlElement(name = "SRCFrequency")
    protected BigInteger srcFrequency;
    @XmlElement(name = "SRCMethod")
    protected BigInteger srcMethod;
    @XmlElement(name = "SRCPercInventory")
    protected BigDecimal srcPercInventory;
    @XmlElement(name = "SRCPercSoilCount")
    protected BigDecimal srcPercSoilCount;
    @XmlElement(name = "SRCQuantity")
    protected BigInteger srcQuantity;
    // SalesEmployeeNumber is a Long. An absent element stays null here, and the getter reports it
    // as 0.
    @XmlElement(name = "SalesEmployeeNumber")
    protected Long salesEmployeeNumber;
    @XmlElement(name = "SalesPriceType")
    protected List<SalesPriceType> salesPriceType;
    @XmlElement(name = "SeasonTypeCode")
    protected String seasonTypeCode;
    @XmlElement(name = "SeasonalRent")
    protected BigInteger seasonalRent;
    @XmlElement(name = "SizeDefinitionCode")
    protected String sizeDefinitionCode;
    @XmlElement(name = "SoilCountMethod")
    protected BigInteger soilCountMethod;
    @XmlElement(name = "SoilWeight")
    protected BigDecimal soilWeight;
    @XmlElement(name = "SpecificPutUpType")
    protected BigInteger specificPutUpType;
    @XmlElement(name = "StraightEvenExchange")
    protected Boolean straightEvenExchange;
    @XmlElement(name = "WashDiscountType")
    protected List<WashDiscountType> washDiscountType;
    @XmlElement(name = "WashPriceType")
    protected List<WashPriceType> washPriceType;
    @XmlElement(name = "WashingProcessCode")
    protected String washingProcessCode;
    @XmlElement(name = "WearerGarmentsBudgetValue")
    protected BigInteger wearerGarmentsBudgetValue;

    /**
     * @return the AutoReplAfterLifeTime element
     */
    public Boolean isAutoReplAfterLifeTime() {
        // This getter returns the Boolean itself. An absent element yields null, and unboxing it
        // in an if condition throws NullPointerException.
        return autoReplAfterLifeTime;
    }

    /**
     * @return the AutoReplacementDifference element, or false when it is absent
     */
    public boolean isAutoReplacementDifference() {
        // An absent element reads as false, the same as an explicit false.
        // isSetAutoReplacementDifference tells the two apart.
        if (autoReplacementDifference == null) {
            return false;
        }
        return autoReplacementDifference;
    }

    /**
     * @return the AutomaticSales element, or false when it is absent
     */
    public boolean isAutomaticSales() {
        // Absent and explicit false look the same here. Check isSetAutomaticSales when the
        // difference matters.
        if (automaticSales == null) {
            return false;
        }
        return automaticSales;
    }

    /**
     * @return the BillingMethod element
     */
    public BigInteger getBillingMethod() {
        return billingMethod;
    }

    /**
     * @return the BudgetRelevant element, or false when it is absent
     */
    public boolean isBudgetRelevant() {
        // As with the other defaulting flags, only isSetBudgetRelevant shows whether
        // BudgetRelevant was actually sent.
        if (budgetRelevant == null) {
            return false;
        }
        return budgetRelevant;
    }

    /**
     * @return the ChangesPerWeek element
     */
    public Boolean isChangesPerWeek() {
        // Returns null when ChangesPerWeek is absent. Check isSetChangesPerWeek before unboxing.
        return changesPerWeek;
    }

    /**
     * @return the ChargeOveruse element, or false when it is absent
     */
    public boolean isChargeOveruse() {
        if (chargeOveruse == null) {
            return false;
        }
        return chargeOveruse;
    }

    /**
     * @return the ChargeRentInActiveSeason element, or false when it is absent
     */
    public boolean isChargeRentInActiveSeason() {
        if (chargeRentInActiveSeason == null) {
            return false;
        }
        return chargeRentInActiveSeason;
    }

    /**
     * @return the ChargeResValueNewOnly element
     */
    public Boolean isChargeResValueNewOnly() {
        // Returns null when the element is absent, unlike isChargeOveruse, which defaults to
        // false.
        return chargeResValueNewOnly;
    }

    /**
     * @return the ChargeWashOnlyForCOG element
     */
    public BigInteger getChargeWashOnlyForCOG() {
        return chargeWashOnlyForCOG;
    }

    /**
     * @return the ChargeWashesPack element
     */
    public BigInteger getChargeWashesPack() {
        return chargeWashesPack;
    }

    /**
     * @return the CleanCount element, or false when it is absent
     */
    public boolean isCleanCount() {
        // Defaults to false when absent. isSetCleanCount separates absence from an explicit false.
        if (cleanCount == null) {
            return false;
        }
        return cleanCount;
    }

    /**
     * @return the CodeUniquely element, or false when it is absent
     */
    public boolean isCodeUniquely() {
        if (codeUniquely == null) {
            return false;
        }
        return codeUniquely;
    }

    /**
     * @return the CustomBundleQuantity element
     */
    public BigInteger getCustomBundleQuantity() {
        return customBundleQuantity;
    }

    /**
     * @return the CustomCode element
     */
    public String getCustomCode() {
        return customCode;
    }

    /**
     * @return the CustomDescription element
     */
    public String getCustomDescription() {
        return customDescription;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        // Absent and an explicit 0 both return 0 here.
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the CustomerRelated element, or false when it is absent
     */
    public boolean isCustomerRelated() {
        if (customerRelated == null) {
            return false;
        }
        return customerRelated;
    }

    /**
     * @return the DEEDeliverySchemeCode element
     */
    public String getDEEDeliverySchemeCode() {
        return deeDeliverySchemeCode;
    }

    /**
     * @return the DateActive element
     */
    public DateTimeStamp getDateActive() {
        return dateActive;
    }

    /**
     * @return the DateInactive element
     */
    public DateTimeStamp getDateInactive() {
        return dateInactive;
    }

    /**
     * @return the DelayedEvenExchange element
     */
    public BigInteger getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    /**
     * @return the DeliverReplacementQty element
     */
    public Boolean isDeliverReplacementQty() {
        // Returns null when DeliverReplacementQty is absent. Check isSetDeliverReplacementQty
        // before unboxing.
        return deliverReplacementQty;
    }

    /**
     * @return the DepositStockAllowed element, or false when it is absent
     */
    public boolean isDepositStockAllowed() {
        // An absent DepositStockAllowed reads as false, so a missing element behaves like a
        // denial.
        if (depositStockAllowed == null) {
            return false;
        }
        return depositStockAllowed;
    }

    /**
     * @return the DepositStockChargePercentage element
     */
    public BigDecimal getDepositStockChargePercentage() {
        return depositStockChargePercentage;
    }

    /**
     * @return the DepositStockLocation element
     */
    public String getDepositStockLocation() {
        return depositStockLocation;
    }

    /**
     * @return the EANNumber element
     */
    public BigInteger getEANNumber() {
        return eanNumber;
    }

    /**
     * @return the EmblemTemplateCode element
     */
    public String getEmblemTemplateCode() {
        return emblemTemplateCode;
    }

    /**
     * @return the FinishingCode element
     */
    public String getFinishingCode() {
        return finishingCode;
    }

    /**
     * @return the FinishingMethodCode element
     */
    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    /**
     * @return the FreeQtyFrequency element
     */
    public BigInteger getFreeQtyFrequency() {
        return freeQtyFrequency;
    }

    /**
     * @return the GainCompetitorCode element
     */
    public String getGainCompetitorCode() {
        return gainCompetitorCode;
    }

    /**
     * @return the GainReasonCode element
     */
    public String getGainReasonCode() {
        return gainReasonCode;
    }

    /**
     * @return the InvWashOnSoilCount element, or false when it is absent
     */
    public boolean isInvWashOnSoilCount() {
        if (invWashOnSoilCount == null) {
            return false;
        }
        return invWashOnSoilCount;
    }

    /**
     * @return the InventoryBillingType element
     */
    public BigInteger getInventoryBillingType() {
        return inventoryBillingType;
    }

    /**
     * @return the InvoiceFrequencyRelatedRentPrice element, or false when it is absent
     */
    public boolean isInvoiceFrequencyRelatedRentPrice() {
        // Defaults to false when absent, while isRentPricePerFrequency returns null. The two rent
        // frequency flags differ in how absence reads.
        if (invoiceFrequencyRelatedRentPrice == null) {
            return false;
        }
        return invoiceFrequencyRelatedRentPrice;
    }

    /**
     * @return the Location element
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return the LossCompetitorCode element
     */
    public String getLossCompetitorCode() {
        return lossCompetitorCode;
    }

    /**
     * @return the LossReasonCode element
     */
    public String getLossReasonCode() {
        return lossReasonCode;
    }

    /**
     * @return the MatActualLength element
     */
    public BigDecimal getMatActualLength() {
        return matActualLength;
    }

    /**
     * @return the MatActualWidth element
     */
    public BigDecimal getMatActualWidth() {
        return matActualWidth;
    }

    /**
     * @return the MatBacking element
     */
    public BigInteger getMatBacking() {
        return matBacking;
    }

    /**
     * @return the MatBorderMaterial element
     */
    public String getMatBorderMaterial() {
        return matBorderMaterial;
    }

    /**
     * @return the MatBorderWidth element
     */
    public BigInteger getMatBorderWidth() {
        return matBorderWidth;
    }

    /**
     * @return the MatColorPaletteBackground element
     */
    public String getMatColorPaletteBackground() {
        return matColorPaletteBackground;
    }

    /**
     * @return the MatColorPaletteLogo element
     */
    public String getMatColorPaletteLogo() {
        return matColorPaletteLogo;
    }

    /**
     * Gets the live list of the MatColorType elements; changes to the list are changes of this object.
     *
     * @return the MatColorType elements, never null
     */
    public List<MatColorType> getMatColorType() {
        // Returns the field's own list, creating it on the first call. Entries added to it are
        // marshalled as MatColorType elements in list order.
        if (matColorType == null) {
            matColorType = new ArrayList<>();
        }
        return this.matColorType;
    }

    /**
     * @return the MatCustomizationReason element
     */
    public BigInteger getMatCustomizationReason() {
        return matCustomizationReason;
    }

    /**
     * @return the MatDirection element
     */
    public BigInteger getMatDirection() {
        return matDirection;
    }

    /**
     * @return the MatGradeCode element
     */
    public String getMatGradeCode() {
        return matGradeCode;
    }

    /**
     * @return the MatLogoFilePathOriginal element
     */
    public String getMatLogoFilePathOriginal() {
        return matLogoFilePathOriginal;
    }

    /**
     * @return the MatLogoFilePathProduction element
     */
    public String getMatLogoFilePathProduction() {
        return matLogoFilePathProduction;
    }

    /**
     * @return the MatOrderingInfoType element
     */
    public BigInteger getMatOrderingInfoType() {
        return matOrderingInfoType;
    }

    /**
     * @return the MatShape element
     */
    public BigInteger getMatShape() {
        return matShape;
    }

    /**
     * @return the MatSupplierNumber element
     */
    public BigInteger getMatSupplierNumber() {
        return matSupplierNumber;
    }

    /**
     * @return the MatThickness element
     */
    public BigInteger getMatThickness() {
        return matThickness;
    }

    /**
     * @return the MaxWashes element
     */
    public BigInteger getMaxWashes() {
        return maxWashes;
    }

    /**
     * @return the MinTurnAround element
     */
    public BigInteger getMinTurnAround() {
        return minTurnAround;
    }

    /**
     * @return the MinimumFrequency element
     */
    public BigInteger getMinimumFrequency() {
        return minimumFrequency;
    }

    /**
     * @return the MinimumQuantity element
     */
    public BigInteger getMinimumQuantity() {
        return minimumQuantity;
    }

    /**
     * @return the NumberWashesSpecialTreatment element
     */
    public BigInteger getNumberWashesSpecialTreatment() {
        return numberWashesSpecialTreatment;
    }

    /**
     * @return the OnSiteInventoryCount element
     */
    public Boolean isOnSiteInventoryCount() {
        // Returns null when OnSiteInventoryCount is absent. Unboxing it directly throws
        // NullPointerException.
        return onSiteInventoryCount;
    }

    /**
     * @return the PercAfterDepreciation element
     */
    public BigInteger getPercAfterDepreciation() {
        return percAfterDepreciation;
    }

    /**
     * @return the PriceUsage element
     */
    public BigInteger getPriceUsage() {
        return priceUsage;
    }

    /**
     * @return the ProductCode element
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * Gets the live list of the ProductDeliveryDayType elements; changes to the list are changes of this object.
     *
     * @return the ProductDeliveryDayType elements, never null
     */
    public List<ProductDeliveryDayType> getProductDeliveryDayType() {
        // Creating the empty list here does not make isSetProductDeliveryDayType true. That check
        // also requires at least one entry.
        if (productDeliveryDayType == null) {
            productDeliveryDayType = new ArrayList<>();
        }
        return this.productDeliveryDayType;
    }

    /**
     * @return the QtyFreeOfCharge element
     */
    public BigInteger getQtyFreeOfCharge() {
        return qtyFreeOfCharge;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * Gets the live list of the RentDiscountType elements; changes to the list are changes of this object.
     *
     * @return the RentDiscountType elements, never null
     */
    public List<RentDiscountType> getRentDiscountType() {
        // Entries added to the returned list are written as RentDiscountType elements in list
        // order. A list left empty writes none.
        if (rentDiscountType == null) {
            rentDiscountType = new ArrayList<>();
        }
        return this.rentDiscountType;
    }

    /**
     * @return the RentPricePerFrequency element
     */
    public Boolean isRentPricePerFrequency() {
        // Returns null when absent. Check isSetRentPricePerFrequency before unboxing.
        return rentPricePerFrequency;
    }

    /**
     * Gets the live list of the RentPriceType elements; changes to the list are changes of this object.
     *
     * @return the RentPriceType elements, never null
     */
    public List<RentPriceType> getRentPriceType() {
        // The list is created on the first call and then shared with every later caller. Clearing
        // it removes all RentPriceType elements from the output.
        if (rentPriceType == null) {
            rentPriceType = new ArrayList<>();
        }
        return this.rentPriceType;
    }

    /**
     * Gets the live list of the ReplacementPriceType elements; changes to the list are changes of this object.
     *
     * @return the ReplacementPriceType elements, never null
     */
    public List<ReplacementPriceType> getReplacementPriceType() {
        // As with the other list getters, this returns the field itself rather than a copy.
        if (replacementPriceType == null) {
            replacementPriceType = new ArrayList<>();
        }
        return this.replacementPriceType;
    }

    /**
     * @return the ResidualValueSchemeCode element
     */
    public String getResidualValueSchemeCode() {
        return residualValueSchemeCode;
    }

    /**
     * @return the ReturnStockAllowed element, or false when it is absent
     */
    public boolean isReturnStockAllowed() {
        // An absent ReturnStockAllowed reads as false. isSetReturnStockAllowed separates that from
        // an explicit false.
        if (returnStockAllowed == null) {
            return false;
        }
        return returnStockAllowed;
    }

    /**
     * @return the SRCChargeRent element
     */
    public BigInteger getSRCChargeRent() {
        return srcChargeRent;
    }

    /**
     * @return the SRCFrequency element
     */
    public BigInteger getSRCFrequency() {
        return srcFrequency;
    }

    /**
     * @return the SRCMethod element
     */
    public BigInteger getSRCMethod() {
        return srcMethod;
    }

    /**
     * @return the SRCPercInventory element
     */
    public BigDecimal getSRCPercInventory() {
        return srcPercInventory;
    }

    /**
     * @return the SRCPercSoilCount element
     */
    public BigDecimal getSRCPercSoilCount() {
        return srcPercSoilCount;
    }

    /**
     * @return the SRCQuantity element
     */
    public BigInteger getSRCQuantity() {
        return srcQuantity;
    }

    /**
     * @return the SalesEmployeeNumber element, or 0 when it is absent
     */
    public long getSalesEmployeeNumber() {
        // 0 is returned both for an absent element and for an explicit 0. isSetSalesEmployeeNumber
        // tells them apart.
        if (salesEmployeeNumber == null) {
            return 0;
        }
        return salesEmployeeNumber;
    }

    /**
     * Gets the live list of the SalesPriceType elements; changes to the list are changes of this object.
     *
     * @return the SalesPriceType elements, never null
     */
    public List<SalesPriceType> getSalesPriceType() {
        // Callers add SalesPriceType entries through this list. Their order is the order in which
        // they are marshalled.
        if (salesPriceType == null) {
            salesPriceType = new ArrayList<>();
        }
        return this.salesPriceType;
    }

    /**
     * @return the SeasonTypeCode element
     */
    public String getSeasonTypeCode() {
        return seasonTypeCode;
    }

    /**
     * @return the SeasonalRent element
     */
    public BigInteger getSeasonalRent() {
        return seasonalRent;
    }

    /**
     * @return the SizeDefinitionCode element
     */
    public String getSizeDefinitionCode() {
        return sizeDefinitionCode;
    }

    /**
     * @return the SoilCountMethod element
     */
    public BigInteger getSoilCountMethod() {
        return soilCountMethod;
    }

    /**
     * @return the SoilWeight element
     */
    public BigDecimal getSoilWeight() {
        return soilWeight;
    }

    /**
     * @return the SpecificPutUpType element
     */
    public BigInteger getSpecificPutUpType() {
        return specificPutUpType;
    }

    /**
     * @return the StraightEvenExchange element
     */
    public Boolean isStraightEvenExchange() {
        // Returns null when StraightEvenExchange is absent. Check isSetStraightEvenExchange before
        // unboxing.
        return straightEvenExchange;
    }

    /**
     * Gets the live list of the WashDiscountType elements; changes to the list are changes of this object.
     *
     * @return the WashDiscountType elements, never null
     */
    public List<WashDiscountType> getWashDiscountType() {
        // The returned list is the field itself. Entries added to it are written as
        // WashDiscountType elements in list order.
        if (washDiscountType == null) {
            washDiscountType = new ArrayList<>();
        }
        return this.washDiscountType;
    }

    /**
     * Gets the live list of the WashPriceType elements; changes to the list are changes of this object.
     *
     * @return the WashPriceType elements, never null
     */
    public List<WashPriceType> getWashPriceType() {
        // The list is created on the first call. An empty list writes no WashPriceType elements.
        if (washPriceType == null) {
            washPriceType = new ArrayList<>();
        }
        return this.washPriceType;
    }

    /**
     * @return the WashingProcessCode element
     */
    public String getWashingProcessCode() {
        return washingProcessCode;
    }

    /**
     * @return the WearerGarmentsBudgetValue element
     */
    public BigInteger getWearerGarmentsBudgetValue() {
        return wearerGarmentsBudgetValue;
    }

    /**
     * @return true if the AutoReplAfterLifeTime element is present
     */
    public boolean isSetAutoReplAfterLifeTime() {
        // This tests the field, not the getter, so an explicit false counts as set.
        return (this.autoReplAfterLifeTime != null);
    }

    /**
     * @return true if the AutoReplacementDifference element is present
     */
    public boolean isSetAutoReplacementDifference() {
        // True even when the element holds false. This separates an explicit false from the false
        // that isAutoReplacementDifference returns for absence.
        return (this.autoReplacementDifference != null);
    }

    /**
     * @return true if the AutomaticSales element is present
     */
    public boolean isSetAutomaticSales() {
        return (this.automaticSales != null);
    }

    /**
     * @return true if the BudgetRelevant element is present
     */
    public boolean isSetBudgetRelevant() {
        return (this.budgetRelevant != null);
    }

    /**
     * @return true if the ChangesPerWeek element is present
     */
    public boolean isSetChangesPerWeek() {
        return (this.changesPerWeek != null);
    }

    /**
     * @return true if the ChargeOveruse element is present
     */
    public boolean isSetChargeOveruse() {
        return (this.chargeOveruse != null);
    }

    /**
     * @return true if the ChargeRentInActiveSeason element is present
     */
    public boolean isSetChargeRentInActiveSeason() {
        return (this.chargeRentInActiveSeason != null);
    }

    /**
     * @return true if the ChargeResValueNewOnly element is present
     */
    public boolean isSetChargeResValueNewOnly() {
        return (this.chargeResValueNewOnly != null);
    }

    /**
     * @return true if the CleanCount element is present
     */
    public boolean isSetCleanCount() {
        return (this.cleanCount != null);
    }

    /**
     * @return true if the CodeUniquely element is present
     */
    public boolean isSetCodeUniquely() {
        return (this.codeUniquely != null);
    }

    /**
     * @return true if the CustomCode element is present
     */
    public boolean isSetCustomCode() {
        return (this.customCode != null);
    }

    /**
     * @return true if the CustomDescription element is present
     */
    public boolean isSetCustomDescription() {
        return (this.customDescription != null);
    }

    /**
     * @return true if the CustomerRelated element is present
     */
    public boolean isSetCustomerRelated() {
        return (this.customerRelated != null);
    }

    /**
     * @return true if the DEEDeliverySchemeCode element is present
     */
    public boolean isSetDEEDeliverySchemeCode() {
        return (this.deeDeliverySchemeCode != null);
    }

    /**
     * @return true if the DeliverReplacementQty element is present
     */
    public boolean isSetDeliverReplacementQty() {
        return (this.deliverReplacementQty != null);
    }

    /**
     * @return true if the DepositStockAllowed element is present
     */
    public boolean isSetDepositStockAllowed() {
        return (this.depositStockAllowed != null);
    }

    /**
     * @return true if the DepositStockChargePercentage element is present
     */
    public boolean isSetDepositStockChargePercentage() {
        // A value of 0 still counts as set. Only an absent element leaves the field null.
        return (this.depositStockChargePercentage != null);
    }

    /**
     * @return true if the DepositStockLocation element is present
     */
    public boolean isSetDepositStockLocation() {
        return (this.depositStockLocation != null);
    }

    /**
     * @return true if the EANNumber element is present
     */
    public boolean isSetEANNumber() {
        // True for any numeric value, including 0.
        return (this.eanNumber != null);
    }

    /**
     * @return true if the EmblemTemplateCode element is present
     */
    public boolean isSetEmblemTemplateCode() {
        return (this.emblemTemplateCode != null);
    }

    /**
     * @return true if the FinishingCode element is present
     */
    public boolean isSetFinishingCode() {
        return (this.finishingCode != null);
    }

    /**
     * @return true if the GainCompetitorCode element is present
     */
    public boolean isSetGainCompetitorCode() {
        return (this.gainCompetitorCode != null);
    }

    /**
     * @return true if the GainReasonCode element is present
     */
    public boolean isSetGainReasonCode() {
        return (this.gainReasonCode != null);
    }

    /**
     * @return true if the InvWashOnSoilCount element is present
     */
    public boolean isSetInvWashOnSoilCount() {
        return (this.invWashOnSoilCount != null);
    }

    /**
     * @return true if the InvoiceFrequencyRelatedRentPrice element is present
     */
    public boolean isSetInvoiceFrequencyRelatedRentPrice() {
        return (this.invoiceFrequencyRelatedRentPrice != null);
    }

    /**
     * @return true if the Location element is present
     */
    public boolean isSetLocation() {
        // An empty Location element is an empty string and counts as set.
        return (this.location != null);
    }

    /**
     * @return true if the LossCompetitorCode element is present
     */
    public boolean isSetLossCompetitorCode() {
        return (this.lossCompetitorCode != null);
    }

    /**
     * @return true if the LossReasonCode element is present
     */
    public boolean isSetLossReasonCode() {
        return (this.lossReasonCode != null);
    }

    /**
     * @return true if the MatBorderMaterial element is present
     */
    public boolean isSetMatBorderMaterial() {
        return (this.matBorderMaterial != null);
    }

    /**
     * @return true if the MatColorPaletteBackground element is present
     */
    public boolean isSetMatColorPaletteBackground() {
        return (this.matColorPaletteBackground != null);
    }

    /**
     * @return true if the MatColorPaletteLogo element is present
     */
    public boolean isSetMatColorPaletteLogo() {
        return (this.matColorPaletteLogo != null);
    }

    /**
     * @return true if the MatGradeCode element is present
     */
    public boolean isSetMatGradeCode() {
        return (this.matGradeCode != null);
    }

    /**
     * @return true if the MatLogoFilePathOriginal element is present
     */
    public boolean isSetMatLogoFilePathOriginal() {
        return (this.matLogoFilePathOriginal != null);
    }

    /**
     * @return true if the MatLogoFilePathProduction element is present
     */
    public boolean isSetMatLogoFilePathProduction() {
        return (this.matLogoFilePathProduction != null);
    }

    /**
     * @return true if the MatSupplierNumber element is present
     */
    public boolean isSetMatSupplierNumber() {
        return (this.matSupplierNumber != null);
    }

    /**
     * @return true if the OnSiteInventoryCount element is present
     */
    public boolean isSetOnSiteInventoryCount() {
        return (this.onSiteInventoryCount != null);
    }

    /**
     * @return true if the ProductDeliveryDayType element is present
     */
    public boolean isSetProductDeliveryDayType() {
        // Requires a non-empty list as well as a non-null one. An empty list created by
        // getProductDeliveryDayType therefore counts as not set, while the other isSet methods
        // test only for null.
        return ((this.productDeliveryDayType != null) && (!this.productDeliveryDayType.isEmpty()));
    }

    /**
     * @return true if the Remark element is present
     */
    public boolean isSetRemark() {
        return (this.remark != null);
    }

    /**
     * @return true if the RentPricePerFrequency element is present
     */
    public boolean isSetRentPricePerFrequency() {
        return (this.rentPricePerFrequency != null);
    }

    /**
     * @return true if the ResidualValueSchemeCode element is present
     */
    public boolean isSetResidualValueSchemeCode() {
        return (this.residualValueSchemeCode != null);
    }

    /**
     * @return true if the ReturnStockAllowed element is present
     */
    public boolean isSetReturnStockAllowed() {
        return (this.returnStockAllowed != null);
    }

    /**
     * @return true if the SalesEmployeeNumber element is present
     */
    public boolean isSetSalesEmployeeNumber() {
        // This separates an absent SalesEmployeeNumber from an explicit 0, which
        // getSalesEmployeeNumber cannot do.
        return (this.salesEmployeeNumber != null);
    }

    /**
     * @return true if the SeasonTypeCode element is present
     */
    public boolean isSetSeasonTypeCode() {
        return (this.seasonTypeCode != null);
    }

    /**
     * @return true if the SoilWeight element is present
     */
    public boolean isSetSoilWeight() {
        return (this.soilWeight != null);
    }

    /**
     * @return true if the StraightEvenExchange element is present
     */
    public boolean isSetStraightEvenExchange() {
        return (this.straightEvenExchange != null);
    }

    /**
     * @return true if the WashingProcessCode element is present
     */
    public boolean isSetWashingProcessCode() {
        return (this.washingProcessCode != null);
    }
}
