package obvatia.bl.invgen.line;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.SQMaxItemInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoice_UtillityBean;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDWCPCSpecialCharge;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDSQMatInCirculation;
import obvatia.dal.garment.IPDSQSetInCirculation;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SessionCache;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractInvoiceLineGenerator implements MethodObject {
	//local beans
	protected IPDStandardDeliveryLine pdStandardDeliveryLine;
	protected IPDSoilTicketLine pdSoilTicketLine;
	protected IPDTaxGroup pdTaxGroup;
	protected IPDProductFinishingMethod pdProductFinishingMethod;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	protected IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDResidualValueScheme pdResidualValueScheme;
	protected IPDDeliveryScan pdDeliveryScan;
	protected IPDWearerEmploymentLink pdWearerEmploymentLink;
	protected IPDCustomerActivities pdCustomerActivities;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	protected IPDProductGroup pdProductGroup;
	protected IPDPackingNoteLine pdPackingNoteLine;
	protected IPDDistributionPoint pdDistributionPoint;
	protected IPDSpecialCharge pdSpecialCharge;
	protected IPDWCPCSpecialCharge pdWCPCSpecialCharge;
	protected IPDPackingNote pdPackingNote;
	protected IPDCostCenter pdCostCenter;
	protected IPDStandardInventory pdStandardInventory;
	protected IPDInvoiceCorrectionType pdInvoiceCorrectionType;
	protected IPricesPDHelper pdPrices;
	protected IPDInvoiceFrequency pdInvoiceFrequency;
	protected GarmentService garmentService;
	protected SQProcessHelper sqProcessHelper;
	protected IPDSQMatInCirculation pdSQMatInCirculation;
	protected IPDSQSetInCirculation pdSQSetInCirculation;
	protected IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	protected IPDCustomer pdCustomer;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDCustomerInsurancePrice pdCustomerInsurancePrice;
	protected IPDInvoiceLineType pdInvoiceLineType;

	protected InvoiceLineUtilityBean iL_UtilityBean;
	protected AbstractCustomerInvoiceGenerator<?> custInvGen;
	protected InvoiceSettingAndModulesReader settingsAndModules;
	protected CostCenterReportProcess ccrp;
	protected CostCenterInvoiceLineProcess ccil;
	protected InvoiceLineActivityProcess ilap;
	protected CustomerInvoice_UtillityBean utilityBean; 
	protected InvoiceEntities invoiceEntities;
	
	protected static final String SPACE = " ";
	protected static final String TAB = "\t";
	protected static final String COMMA = ",";
	protected static final String NEWLINE = "\r\n";
	protected Session session;
	protected ABSResourceBundle res;
	protected InvoiceLineRentUtilityBean ilR_UtilityBean;
	protected final int invoiceLineType;
	protected final int invoiceLineSubType;
	
	protected AbstractInvoiceLineGenerator(int invoiceLineType, int invoiceLineSubType){
		super();
		// The customer invoice generator must already be stored in the session cache. The settings
		// and invoice entities below are read from it, so it is fetched first.
		custInvGen = (AbstractCustomerInvoiceGenerator<?>) SessionCache.getSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
		settingsAndModules = custInvGen.getSettingOrModule();
		ccrp = Main.getBean(CostCenterReportProcess.class);
		ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		ilap = Main.getBean(InvoiceLineActivityProcess.class);
		utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
		invoiceEntities = custInvGen.getInvoiceEntities();
		session = AppServer.getCurrentSession();
		// The resource bundle follows the language of the current session, not the customer's
		// language.
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		
		ilR_UtilityBean = Main.getBean(InvoiceLineRentUtilityBean.class);
		
		this.invoiceLineType = invoiceLineType;
		this.invoiceLineSubType = invoiceLineSubType;
		
		pdPrices = Main.getBean(IPricesPDHelper.class);
		iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		if (sqProcessHelper == null)
			sqProcessHelper = Main.getBean(SQProcessHelper.class);
	}
	
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
	}
	
	protected InvoiceLineProduct createProductInvoiceLineUS(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, 
		double price, double discount, double deliveredQty, double deliveredAmount, int inventoryQty, boolean extend, TaxGroup taxGroup, TurnoverGroup turnoverGroup,
		ArrayList<?> specialCharges, Map<SpecialCharge, Double> specialChargeAmounts, double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) throws ServerArchipelException {
		// create the invoice line
		InvoiceLineProduct invoiceLine;
		// Price = -999 means : there is NO price
		if (price == -999) {
			price = 0;
		}
		invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode((customCode != null) ? customCode : (product != null) ? product.getCode() : "-");
		invoiceLine.setDescription((customDescription != null) ? customDescription : (product != null) ? product.getStrDescription() : "-");
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(deliveredAmount);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup((product != null) ? product.getProductGroup() : null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		// Price factor
		int priceFactor = 1;
		// Here only factors above 1 are applied; 0 and 1 both leave the factor at 1.
		if (finMethod != null && finMethod.getPriceFactor() > 1) {
			priceFactor = finMethod.getPriceFactor();
		}
		invoiceLine.setPriceFactor(priceFactor);
		// amount
		double notRoundAmount = 0;
		// Price = -999 means : there is NO price
		if (invoiceLine.getPrice() != -999) {
			// amount = bil.qty * price * (1-discount%) / price factor
			notRoundAmount = invoiceLine.getBilledQty() / priceFactor * invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100;
		}
		// The amount is rounded to the invoice currency decimals. For example, billed 3, factor 2,
		// price 4.00 and discount 0 give 6.00.
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));		
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));	
		
		// Only a stored plpc, with an ID above 0, is linked to the line.
		if (plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		// A swing suit billing is recorded as a billed quantity of 1, otherwise 0.
		invoiceLine.setSwingSuitBilledQty((hasInvoicedSwingSuit) ? 1 : 0);
		
		//Special charges are added to ProductInvoiceLine
		if (addSpecialChargesToLine) {
			if (iL_UtilityBean == null) iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			iL_UtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, specialChargeAmounts);
		}
        
		custInvGen.write_debugMessage(6, "Invoice Line Product created : " + invoiceLine.getCode() + " , qty = " + invoiceLine.getBilledQty() + " , price = " + invoiceLine.getPrice() + " , amount = " + invoiceLine.getAmount());
		return invoiceLine;
	}

	
	/**
	 * Immutable class 
	 * This class will remain the same during the time it is loaded in memory.
	 * works better than a string
	 */
	protected static class YearWeek {
		int year;
		int week;
		YearWeek(Date date) {
			// The year and the week are taken from separate calls for the same date.
			this(ABSUtil.getYearWeekNumber(date)[0], ABSUtil.getYearWeekNumber(date)[1]);
		}
		YearWeek(int year, int week) {
			this.year = year;
			this.week = week;
		}
		public boolean equals(Object obj) {
			if(!(obj instanceof YearWeek)) {
				return false;
			}
			YearWeek yw = (YearWeek)obj;
			if(this.year == yw.year && this.week==yw.week) {
				return true;
			}
			return false;
		}
		public int hashCode() {
			// The year is shifted by 100 so that weeks below 100 give distinct hashes; year Y with
			// week 7 gives Y*100+7.
			return this.year * 100 + this.week;
		}
	}
	
	/**
	 * Debug output of the product list per customer details.
	 * @param invoiceHeader
	 * @param plpc
	 */
	protected void loggingPLPCDetails(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) {
		// The plpc must have product, size and finishing method set, since each code is read here.
		custInvGen.write_debugMessage(3, "Process " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " +
				plpc.getFinishingMethod().getCode() + ", " + "Billing method " + plpc.getBillingMethod() + ", charge wash charges for " +
				plpc.getDescriptionChargeWashesOnlyForCOG());
	}

	/**
	 * The distribution point (with its cost center) of the client; null when the client has none,
	 * which is reported so that the caller skips the client's item.
	 */
	protected DistributionPoint getClientDistributionPoint(long clientID) throws ServerArchipelException {
		DistributionPoint dp = Main.getBean(IPDClient.class).getDipAndCC(clientID);
		if (dp == null) {
			custInvGen.write_debugMessage(2, "Distribution point not defined for client " + clientID);
		}
		return dp;
	}

	/**
	 * @throws ServerArchipelException
	 */
	protected boolean isInvoiceLineTypeDefined (int type) throws ServerArchipelException{
		// A type counts as defined when the cached invoice entities hold a line type under that
		// number.
		if (custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(type) != null){
			return true;
		}
		return false;
	}
	
	/**
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param wearerEmployment
	 * @param customCode
	 * @param customDescription
	 * @param billingMethod
	 * @param price
	 * @param discount
	 * @param deliveredQty
	 * @param billedQty
	 * @param inventoryQty
	 * @param extend
	 * @param taxGroup
	 * @param specialCharges
	 * @param specialChargeE
	 * @param replacePrice
	 * @param processBU_ID
	 * @param addSpecialChargesToLine
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine_DummyPLPC(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment, String customCode, String customDescription, int billingMethod, double price, double discount, 
			int deliveredQty, int billedQty, int inventoryQty, boolean extend, TaxGroup taxGroup, ArrayList<?> specialCharges, Map<SpecialCharge, Double> specialChargeE, double replacePrice, long processBU_ID, boolean addSpecialChargesToLine) throws ServerArchipelException {
		// create the invoice line
		InvoiceLineProduct invoiceLine;
		if (price == -999) { // Price = -999 means : there is NO price
			price = 0;
		}

		invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(wearerEmployment);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);

		// amount
		double notRoundAmount = 0;
		// This amount ignores price factor and coefficient; for example, qty 4, price 2.50 and
		// discount 10 give 9.00.
		if (invoiceLine.getPrice() != -999) { // Price = -999 means : there is
			// NO price
			// amount = bil.qty * price * (1-discount%)
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100;
		}

		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));	
		
		//Special charges are added to ProductInvoiceLine
		if (addSpecialChargesToLine) {
			if (iL_UtilityBean == null) iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			iL_UtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, specialChargeE);
		}
		return invoiceLine;
	}

	
	
	/**
	 * 
	 * @param invLineType
	 * @param customerLanguage
	 * @param plantLanguage
	 * @return
	 */
	protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage, Language plantLanguage) {
		// The customer language description comes first, then the plant language description, then
		// the factory description.
		DescriptionObject dObj = invLineType.getDescription(customerLanguage);
		if (dObj == null){
			dObj = invLineType.getDescription(plantLanguage);	
		}
		if (dObj != null)
			return dObj.getDescription();
		return invLineType.getFactoryDescription();
	}

	/**
	 * 
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param amount
	 * @param percentage
	 * @param extend
	 * @param taxGroup
	 * @param transDate
	 * @param turnoverGroup
	 * @param price
	 * @param specialCharges
	 * @param custSpecChargeAmounts2
	 * @param processBU_ID
	 * @param minimumAmount
	 * @param maximumAmount
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, double amount,
			double percentage, boolean extend, TaxGroup taxGroup, Date transDate,
			TurnoverGroup turnoverGroup, double price, ArrayList<?> specialCharges, HashMap<SpecialCharge,Double> custSpecChargeAmounts2,  long processBU_ID, double minimumAmount, double maximumAmount) 
			throws ServerArchipelException {

		// Create invoiceline
		InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
		invoiceLineVarious.setInvoiceHeader(invoiceHeader);
		invoiceLineVarious.setLineNumber(0);
		invoiceLineVarious.setInvoiceLineType(invoiceLineType);
		invoiceLineVarious.setCode(code);
		invoiceLineVarious.setDescription(description);
		invoiceLineVarious.setPrice(price);
		invoiceLineVarious.setDiscountPercentage(0);
		invoiceLineVarious.setExtend(extend);
		invoiceLineVarious.setAmount(amount);
		invoiceLineVarious.setAdjustmentBilledQty(0);
		invoiceLineVarious.setAdjustmentPrice(0);
		invoiceLineVarious.setAdjustmentAmount(0);
		invoiceLineVarious.setAdjustmentReason(null);
		invoiceLineVarious.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLineVarious.setTaxGroup(taxGroup);
		invoiceLineVarious.setPercentage(percentage);
		invoiceLineVarious.setRemark(null);
		invoiceLineVarious.setTransactionDate(transDate);
		invoiceLineVarious.setTransactionType(-999);
		invoiceLineVarious.setTurnoverGroup(turnoverGroup);
		invoiceLineVarious.setGenerated(true);
		invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLineVarious.setMinimumAmount(minimumAmount);
		invoiceLineVarious.setMaximumAmount(maximumAmount);
		// This overrides the processing unit built from processBU_ID two lines above. The header's
		// invoice business unit always wins.
		invoiceLineVarious.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		// This variant always adds the line to the header, with no zero-amount check.
		invoiceHeader.getInvoiceLines().add(invoiceLineVarious);

		if (iL_UtilityBean == null) iL_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		// Special charges are always attached here, unlike the product line builders, which depend
		// on addSpecialChargesToLine.
		iL_UtilityBean.addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts2);
		return invoiceLineVarious;
	}

	/**
	 * @param po1
	 * @param po2
	 * @return
	 */
	protected boolean equals(PersistentObject po1, PersistentObject po2){
		// Two nulls are equal, and one null is not equal to an object. Otherwise only the IDs are
		// compared.
		if (po1 == null && po2 == null){
			return true;
		}else if (po1 == null && po2 != null){
			return false;
		}else if (po1 != null && po2 == null){
			return false;
		}
		if (po1.getID() != po2.getID()){
			return false;
		}
		return true;
	}
	
	/**
	 * @param invoiceLine
	 * @param plpc
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	protected void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLine, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int priceType) throws ServerArchipelException {
		// The special size group price is set only when the module, the customer flag and the
		// price type option all allow it. Otherwise the line keeps its previous value.
		if (useSpecialCharge(invoiceHeader.getCustomer(),priceType)) {
			invoiceLine.setSpecialSizeGroupPrice(pdPrices.isSpecialPrice(plpc, invoiceHeader.getInvoiceDate(), invoiceLine.getPrice(), priceType));
		}
	}
		
	/**
	 * Method to define if the special size surcharges should be used for the current invoice line depending on the module, the customer and the current price type. 
	 * @param customer
	 * @param priceType
	 * @return
	 */
	private boolean useSpecialCharge(Customer customer, int priceType) {
		if (custInvGen.getSettingOrModule().isModuleChargeSpecialSize() && customer.isUseProdSizeSurchargePricing() && getSSChargeSpecialSizeForPriceType(priceType)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Is SSChargeForSpecialSize enabled for the current price type?
	 * @param priceType
	 * @return
	 */
	private boolean getSSChargeSpecialSizeForPriceType(int priceType){
		// Price type 2 is rent, 3 is replacement and 4 is sales. Any other type never uses special
		// size charges.
		switch (priceType){
			case 2 :
				return PriceTypeBySSChargeSpecialSize.isForRentPrice(settingsAndModules.getSizeSpecialChargeOptions());
			case 3 :
				return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(settingsAndModules.getSizeSpecialChargeOptions());
			case 4 :
				return PriceTypeBySSChargeSpecialSize.isForSalesPrice(settingsAndModules.getSizeSpecialChargeOptions());
			}
		return false;
	}

	/**
	 * Creates an InvoiceLineProduct object based upon the given data.
	 * When price = -999 no amount will be calculated.
	 * 
	 * @param invoiceLineType type of the invoice Line to create
	 * @param invoiceHeader invoice header object
	 * @param product object
	 * @param sizeDefinition object
	 * @param finMethod finishing method of the object
	 * @param customCode code of the invoice line
	 * @param customDescription description of the invoice line
	 * @param billingMethod billing method of the employment
	 * @param soilCountMethod soil count method of the employment
	 * @param price price of the product
	 * @param discount discount percentage
	 * @param billedQty the billed quantity
	 * @param inventoryQty inventory quantity of the retail product line
	 * @param notRoundAmount the line amount, calculated when 0
	 * @param processBU_ID process business unit id
	 * @return the created InvoiceLineProduct object
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, 
		FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount, double billedQty, int deliveredQty, 
		long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc, int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		
		// create the invoice line
		InvoiceLineProduct invoiceLine;
		
		invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);

		int priceFactor = 1;
		// The contract coefficient is applied only when the coefficient calculation setting is 1;
		// otherwise coeff stays 1.0. In that case it is taken from the coefficient calculation for
		// the invoice header and line type.
		double coeff = (custInvGen.getSettingOrModule().getCoefficientCalculationSS() == 1) ? iL_UtilityBean.getCoefficientCalculation(invoiceHeader, invoiceLineType.getType(), custInvGen.getSettingOrModule().getCoefficientCalculationSS()) : 1.0;
		// Any price factor above 0 is used here. The price is divided by it, so a factor of 2
		// halves the unit price.
		if (finMethod != null && finMethod.getPriceFactor() > 0)
			priceFactor = finMethod.getPriceFactor();

		// A caller-supplied non-zero amount is kept as given. Only 0.0 makes the amount be
		// calculated here. With price -999 and amount 0 the line amount stays 0. Example:
		// billedQty 10, price 2.50, coeff 1, priceFactor 2, discount 20 gives 10 * (2.50 / 2) * 80
		// / 100 = 10.00.
		if (notRoundAmount == 0.0 && price != -999) {
			notRoundAmount = billedQty * (price * coeff / priceFactor) * (100 - discount) / 100;
		}
		custInvGen.write_debugMessage(5, "notRoundAmount="+notRoundAmount);

		// An empty or null custom code or description falls back to the product code or
		// description, or to "-" when there is no product. The price is rounded to the customer
		// currency decimals and the amount to the invoice amount decimals, so the two can use
		// different precisions.
		fillInvoiceLine(invoiceLine, invoiceLineType, invoiceHeader, (customCode != null && !customCode.equals("")) ? customCode : (product != null) ? product.getCode() : "-", (customDescription != null && !customDescription.equals("")) ? customDescription : (product != null) ? product.getStrDescription() : "-", billedQty, ABSUtil.round(price, invoiceHeader.getCustomer().getCurrency().getDecimals()), discount, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), priceFactor, budgetCode);

		// for line type 26 the sub type depends on the wash type of the finishing method
		if (invoiceLineType.getType() == 26) {
			if (finMethod.getWashType() == 0)
				invoiceLine.setInvoiceLineSubType(29L);
			else invoiceLine.setInvoiceLineSubType(30L);
		} else invoiceLine.setInvoiceLineSubType(0L);		
		
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setSoilQuantity(soilQty);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0);
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setPriceFactor(priceFactor);
		if(product != null) {
			invoiceLine.setProductGroup(product.getProductGroup());
		}
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);

		if (plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		// This is called after setProductListPerCustomer so that only the remark, not the link,
		// depends on the frequency and line type checks.
		copyInvoiceLineRemarkFromPLPCRemark(invoiceLineType, invoiceHeader, plpc, invoiceLine);
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}

	/**
	 * Creates an InvoiceLineVarious based upon the given data (without special charges).
	 * 
	 * @param invoiceLineType type of the invoice line to create
	 * @param invoiceHeader invoice header object
	 * @param code code of the invoice line
	 * @param description description of the invoice line
	 * @param billQuantity the billed quantity
	 * @param overAmount
	 * @param percentage
	 * @param amount the line amount
	 * @param price price of the product
	 * @param processBU_ID process business unit id
	 * @param budgetCode budget code of the invoice line
	 * @return the InvoiceLineVarious created
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description, double billQuantity, double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode, double minimumAmount, double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) {
		// create the invoice line
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		// A various line always gets discount 0 and price factor 1. Its amount is rounded to the
		// invoice amount decimals.
		fillInvoiceLine(invoiceLine, invoiceLineType, invoiceHeader, code, description, billQuantity, price, 0, ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1, budgetCode);

		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		invoiceLine.setTransactionType(-999);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		
		return invoiceLine;
	}

	/**
	 * Fills an empty invoice line with data.
	 * @param invoiceLine the invoice line to fill
	 * @param invoiceLineType the type of invoice line
	 * @param invoiceHeader invoice header
	 * @param customCode custom code
	 * @param customDescription custom description
	 * @param billedQuantity the billed quantity
	 * @param price the product price
	 * @param discount the discount
	 * @param amount the line amount
	 * @param priceFactor product's price factor
	 * @param budgetCode budget code of the invoice line
	 */
	protected void fillInvoiceLine(InvoiceLine invoiceLine, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String customCode, String customDescription, double billedQuantity, double price, double discount, double amount, int priceFactor, String budgetCode) {
		// add the invoiceline
		if (invoiceHeader.getInvoiceLines() == null){
			// The header list is created on first use, so callers may pass a header without lines.
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}
		// Zero-amount lines are always kept when the zero-lines setting is on or the document type
		// is 4 or 5.
		boolean zeroLinesOrRevenue = custInvGen.getSettingOrModule().isZeroLines() || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;
		boolean addedToHeader = true;

		boolean isSubTypeRentFreeOfCharge = false;
		// Only the first subtype of the line type is checked. Subtype 45 keeps zero-amount lines.
		if (invoiceLineType != null && invoiceLineType.getSubType() != null && invoiceLineType.getSubType().size() > 0){
			isSubTypeRentFreeOfCharge = ((InvoiceLineSubType) invoiceLineType.getSubType().get(0)).getSubtype() == 45L; 
		}

		// zero amount lines are only skipped when the setting allows it and the line type is not excluded
		if(	(!zeroLinesOrRevenue)
			&&(amount == 0)
			&&(price != -999)
			&&(!(invoiceLineType.getID() == 26L))
			&&(!(invoiceLineType.getID() == 27L))
			&&(invoiceLineType.getType() != 9)
			&& !isSubTypeRentFreeOfCharge) {
			// A line of type ID 15 is added to the header even with a zero amount. Other skipped
			// lines are filled but never placed in the header's list.
			if(	invoiceLineType.getID() == 15L){
				invoiceHeader.getInvoiceLines().add(invoiceLine);
			}else{
				addedToHeader = false;
			}
		}else{
			invoiceHeader.getInvoiceLines().add(invoiceLine);
		}
		
		// display price as monthly price when the invoice frequency = monthly
		if ((invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) && 
			   (invoiceLineType.getType() == 1 ||
				invoiceLineType.getType() == 19 ||
				invoiceLineType.getType() == 20)) {
						
			custInvGen.write_debugMessage(5, "Invoice Line: price/month=" + price + ", discount=" + discount + ", qty=" + billedQuantity + ", amount=" + amount + ", priceFactor=" + priceFactor + (addedToHeader ? "" :", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ") + (((budgetCode != null) && !budgetCode.isEmpty()) ? (", budget code=" + budgetCode) : ""));
		}
		else{
			custInvGen.write_debugMessage(5, "Invoice Line: price=" + price + ", discount=" + discount + ", qty=" + billedQuantity + ", amount=" + amount + ", priceFactor=" + priceFactor + (addedToHeader ? "" :", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ") + (((budgetCode != null) && !budgetCode.isEmpty()) ? (", budget code=" + budgetCode) : ""));
		}

		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setRemark(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setExtend(true);
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQuantity);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setTaxType(0);
		// The tax group is always reset to null here. Callers that need one must set it after this
		// call.
		invoiceLine.setTaxGroup(null);
		invoiceLine.setSubjectToMinimum((invoiceLineType == null) ? false : invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setGenerated(true);
		invoiceLine.setOriginalAmount(0);
		invoiceLine.setBudgetCode(budgetCode);
		// -999 marks that no contract coefficient has been set on the line.
		invoiceLine.setContractCoefficient(-999);
	}
	
	/**
	 * Get the price for a rent product list with the correct rent price factor calculation
	 * determines the rent price for an employment at the start of the next period
	 * 
	 * - first check if price type contains price at all
	 * NO: return -999
	 * YES: return the unit price
	 * 
	 * @param plpc the product list per customer
	 * @param invoiceHeader the invoice header
	 * @param priceLists list of rent prices
	 * @param frequency the frequency of rental
	 * @return the unit price for the ProductListPerCustomer object
	 * @throws ServerArchipelException Archipel Server error
	 */
	protected double getRentPriceAtDate(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException{
		if (priceLists == null){
			return -999;
		}
		//create the present local price
		double price = -999;		// no price
		// The billing method of the passed plpc is changed to 3 when it is 0. The caller's object
		// keeps that change after return.
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0) {
			plpc.setBillingMethod(3);		// billing method 0 is looked up as billing method 3
		}
		GenericPrice gPrice = null;
		// Changes-per-week pricing is used for rent-frequency lines and for merchandise type 2
		// with billing method 1 and changes per week. All other lines use the plain future price
		// at the next period start.
		if(	!plpc.isRentPriceFrequency() && 
			(!(plpc.getProduct().getTypeOfMerchandise() == 2 &&  
			   plpc.getBillingMethod() == 1 && 
			   plpc.isChangesPerWeek()))) {
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false, null); 
		}
		else {
			gPrice = pdPrices.findChangesPerWeekFuturePrice(	(plpc.isRentPriceFrequency() ? plpc.getRentType(settingsAndModules.hasModule("UNDERUSE")) : 2),
				 	 plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(),
				 	 invoiceHeader.getCustomer().getID(),
					 plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodStartDate(), priceLists,null);
		}				
		// A contract coefficient of 0 is treated as 1 so the price is never zeroed.
		double coef = (invoiceHeader.getCustomer().getContractCoefficient() == 0) ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			// Frequency 115 converts with a fixed 4.33 factor; for example, a weekly 10.00 becomes
			// 43.30. Frequency 112 uses the customer coefficient, or the coefficient of a customer
			// rent price when one is found.
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());
			}else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice){
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
			}
		}			
		return price;
	}
	
	public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
		
		// These frequency IDs are treated as monthly, along with 115, which is tested separately
		// by callers.
		if (invoiceFrequencyNumber == 111 ||
			invoiceFrequencyNumber == 121 ||
			invoiceFrequencyNumber == 131 ||
			invoiceFrequencyNumber == 141 ||
			invoiceFrequencyNumber == 161 ||
			invoiceFrequencyNumber == 171) {
			return true;
		}			
		return false;
	}
	
	/**
	 * Get the customer Product Remark and fill in the InvoiceLine Remark on condition.
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param plpc
	 * @param invoiceLine
	 */
	private void copyInvoiceLineRemarkFromPLPCRemark(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceLineProduct invoiceLine) {
		if (plpc == null) {
			return;
		}
		// Frequencies 0 and 200 never copy the remark.
		if (invoiceHeader.getInvoiceFrequency().getID() == 0L || invoiceHeader.getInvoiceFrequency().getID() == 200L) return; 
		
		// Only line types 1 and 2 copy the plpc remark.
		if (invoiceLineType.getType()!= 1 && invoiceLineType.getType() != 2)  return;
			
		if (plpc.isPrintRemarkOnInvoice()) {
			invoiceLine.setRemark(plpc.getRemark());
		}
	}
	/**
	 * @param invoiceHeader
	 * @param plpc
	 * @param cdnLines
	 * @param priceLists
	 * @return
	 * @throws ServerArchipelException 
	 */
	protected ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromCDNLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<?> cdnLines, ArrayList<?> priceLists, ArrayList<?> discountLists, InvoiceEntities invoiceEntities) throws ServerArchipelException{
		// Sizes are collected once each. Lines outside the plpc's active date, or for another
		// product or finishing method, are ignored.
		ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<>();					// sizedef container to prevent duplicates
		Iterator<?> it = cdnLines.iterator();
		while (it.hasNext()) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			if 	(	plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()) && 
					plpc.getProduct().getID() == cdnl.getProduct().getID() && 
					plpc.getFinishingMethod().getID() == cdnl.getFinishingMethod().getID() &&
					!sizeDefinitions.contains((cdnl).getSizeDefinition())
				) {	
				sizeDefinitions.add(cdnl.getSizeDefinition());							// container prevents duplicates
			}
		}
		// null, not an empty list, signals that no delivered size matched.
		if (sizeDefinitions.isEmpty())
			return null;
		return getDummyPLPCLinesFromSDef(invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 1, null);
	}
	
	/**
	 * creation of the temporary PLPC (!sorry!) PLPC has a wrong name: we have for required size def a wrong plpc
	 * the temporary plpc has the right size def
	 * a temporary plpc is used to prevent that reset the real plpc
	 * @param invoiceHeader
	 * @param plpc plpc
	 * @param  sizeDefinitions
	 * @param priceLists list of the price per required customer, product, finishing method and sizedefinition
	 * @return
	 * @throws ServerArchipelException
	 */
	protected ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromSDef(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList<SizeDefinition> sizeDefinitions, ArrayList<?> priceLists, ArrayList<?> discountLists, int priceType, ArrayList<?> allPlpcs) throws ServerArchipelException{
		ArrayList<ProductListPerCustomer> dummyPLPCs = new ArrayList<>();
		Iterator<SizeDefinition> it = sizeDefinitions.iterator();
		while (it.hasNext()) {
			SizeDefinition sDef = it.next();
			// Each size gets its own copy so that setting the size, price and discount never
			// changes the real plpc.
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findPrice(priceType, priceLists, dummyPLPC, invoiceHeader.getEndDate());	// finding the price for the required sizedef, product
			GenericDiscount gd = pdPrices.findDiscount(priceType, discountLists, dummyPLPC, invoiceHeader.getEndDate());	// finding the discount for the required sizedef, product
			boolean bDifferent = false;
			// The copy is kept only when the price or discount was resolved from a record other
			// than the plpc itself: another plpc, or another size. For customer rent prices the
			// other plpc must also be in allPlpcs, so a null allPlpcs never marks a rent price as
			// different.
			if (gp != null) {														// check if gp for a different size is found
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice)gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID() && allPlpcs != null && allPlpcs.contains(price.getProductListPerCustomer());
				}
				else if (gp instanceof CustomerWashPrice) {
					CustomerWashPrice price = (CustomerWashPrice)gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if (gp instanceof CustomerSalesPrice) {
					CustomerSalesPrice price = (CustomerSalesPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
				else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
				else if (gp instanceof GeneralWashPrice) {
					GeneralWashPrice price = (GeneralWashPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
				else if (gp instanceof GeneralSalesPrice) {
					GeneralSalesPrice price = (GeneralSalesPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			// The discount is checked only when the price did not already show a difference.
			if (!bDifferent && gd != null) {														// check if gd for a different size is found 
				if ((Object) gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount) (Object) gd;
					//no special rule for rent discount handling
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if ((Object) gd instanceof CustomerWashDiscount) {
					CustomerWashDiscount price = (CustomerWashDiscount) (Object) gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if ((Object) gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount) (Object) gd;
					// General discounts count as different only when the plpc's own size code is
					// "*".
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID() && "*".equals(plpc.getSizeDefinition().getCode());
				}
				else if ((Object) gd instanceof GeneralWashDiscount) {
					GeneralWashDiscount price = (GeneralWashDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID() && "*".equals(plpc.getSizeDefinition().getCode());
				}
			}
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(priceType, gp);							// set the found GP in the dummy plPC
				dummyPLPC.setCurrentDiscount(priceType, gd);							// set the found GD in the dummy plPC
				// Size details are loaded and described only for the copies that are returned.
				iL_UtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());	
				iL_UtilityBean.updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				dummyPLPCs.add(dummyPLPC);											// and add plpc to list 
			}
		}
		return dummyPLPCs;
	}

	/**
	 * Creates a dummy product list per customer based upon the first client delivery note line
	 * having the requested type of merchandise.
	 * @param cDeliveryNoteLines
	 * @param customer
	 * @param endDate
	 * @return
	 * @throws ServerArchipelException 
	 */
	protected ProductListPerCustomer getDummyPLPCfromCDN(ArrayList<?> cDeliveryNoteLines, Customer customer, Date endDate, ArrayList<?> priceLists, ArrayList<?> discountLists, int typeOfMDSE, ArrayList<?> customerActivites) throws ServerArchipelException {
		if (cDeliveryNoteLines == null) {
			return null;
		}
        //this method creates a dummy line based upon the first clientDeliveryNoteLine having the requested typeOfMerchandise
		Iterator<?> it = cDeliveryNoteLines.iterator();
		while (it.hasNext()) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			ProductListPerCustomer plpc = new ProductListPerCustomer();	
			plpc.setCustomerID(customer.getID());
			// Billing method 4 is used while the product details are loaded, and 0 is set once
			// prices are found.
			plpc.setBillingMethod(4);
			plpc.setProduct(cdnl.getProduct());
			plpc.setSizeDefinition(cdnl.getSizeDefinition());
			plpc.setFinishingMethod(cdnl.getFinishingMethod());
			plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
			plpc.setDateInactive(endDate);
			iL_UtilityBean.loadProductFromList(cdnl.getProduct());
			iL_UtilityBean.loadSizeDefinitionFromList(cdnl.getSizeDefinition());
			iL_UtilityBean.loadFinishingMethodFromList(cdnl.getFinishingMethod());
			// Lines of another merchandise type are skipped but stay in the caller's list.
			if (plpc.getProduct().getTypeOfMerchandise() != typeOfMDSE) {
				continue;
			}			
			if (plpc.getProduct().getTypeOfMerchandise() == 3) {
				// When the needed line type (5 for type 3, 26 otherwise) is not defined, the
				// delivery line is removed from the caller's list.
				if (!isInvoiceLineTypeDefined(5)) {
					it.remove();
					continue;
				}
				plpc.setCurrentPrice(4, pdPrices.findPrice(4, priceLists, plpc, endDate));
			}			
			else {
				if (!isInvoiceLineTypeDefined(26)) {
					it.remove();
					continue;
				}
				plpc.setCurrentPrice(1, pdPrices.findPrice(1, priceLists, plpc, endDate));
				plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, discountLists, plpc, endDate));
			}
			plpc.setBillingMethod(0);
			iL_UtilityBean.updateStrDescription(plpc.getProduct(), customer.getLanguage(), invoiceEntities);
			iL_UtilityBean.updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
			iL_UtilityBean.updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage(), invoiceEntities);
			boolean found = false;
			try {
				ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
				pgpc.setCustomer(customer);
				pgpc.setProductGroup(plpc.getProduct().getProductGroup());
				// The processing unit comes from the delivery note's invoice unit, or else from
				// the customer's activity for the product.
				if (cdnl.getClientDeliveryNote().getInvoiceBU() != null)
					plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
				else
					plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));  
				// A missing customer-specific product group ends in NoDataFoundException. That is
				// ignored so the general product group is used instead.
				pdProductGroupPerCustomer.loadInfo(pgpc,false);
				// A custom code makes the shared product group object carry the customer's code
				// and description.
				if(pgpc.getCustomCode() != null) {
					plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
					plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
					found = true;
				}
			} catch (NoDataFoundException e) {
			}
			if (!found) {
				invoiceEntities.getProductGroupFromList(plpc.getProduct().getProductGroup());
				iL_UtilityBean.updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage(), invoiceEntities);
			}
			if(custInvGen.hasModule("INVOICEPERACTIVITY") && customerActivites != null){
				pdProductGroup.loadInfo(plpc.getProduct().getProductGroup());
				long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
				Iterator<?> cua = customerActivites.iterator();
				boolean activityToBeInvoiced = false;
				while(cua.hasNext()){
					if (activityID == ((CustomerActivities) cua.next()).getActivity().getID()){
						activityToBeInvoiced = true;
						break;
					}
				}
				if (!activityToBeInvoiced){
					// Customer ID -1 marks the dummy as belonging to an activity that is not
					// invoiced. The line is also removed from the caller's list, but the dummy is
					// still returned.
					plpc.setCustomerID(-1);
					it.remove();
				}
				return plpc;								// create a dummy plpc for the first line with the right typeOfMDSE
			}
			// Only the first delivery line of the requested merchandise type that passes the
			// checks produces a dummy.
			return plpc;								// create a dummy plpc for the first line with the right typeOfMDSE
		}
		return null;
	}	
	
	/**
	 * This method returns the value if a module. If there is no module with a name searched, the method returns false.
	 *    
	 * @return true, if module exist, otherwise false.
	 */
	protected boolean hasModule(String moduleName) {
		   return custInvGen.getParentInvoiceGenerator().getInvoiceSettingAndModulesReader().hasModule(moduleName);
	}
	
	/**
	 *  This method helps to compare if there is more then one business unit associated to the current invoice headers lines
	 * 
	 * @param invoiceLineActivitiesPerProcBU
	 * @return
	 */
	protected boolean hasMoreBU(ArrayList<InvoiceLineActivity> invoiceLineActivitiesPerProcBU){
		if (invoiceLineActivitiesPerProcBU == null) return false;
		Iterator<InvoiceLineActivity> it = invoiceLineActivitiesPerProcBU.iterator();
		InvoiceLineActivity ilA = null;
		BusinessUnit procBU = null;
		boolean hasMore = false;
		while (it.hasNext()){
			ilA = it.next();
			// Activities without a processing unit get the session's current unit written into
			// them, so the list passed in is changed.
			if (ilA.getProcessingBusinessUnit() == null)
				ilA.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
			if (procBU == null){
				procBU = ilA.getProcessingBusinessUnit();
				continue;
			}else{
				// The comparison is against the first unit found. Any later unit with another ID
				// makes the result true.
				if (procBU.getID() != ilA.getProcessingBusinessUnit().getID()){
					hasMore = true;
				}
			}
		}
		return hasMore;
	}
	
	/**
	 * 
	 * @param price
	 * @param discount
	 * @param priceDecimals
	 * @return
	 */
	protected double getNETPrice(double price, double discount, int priceDecimals){
		// Example: price 12.00, discount 25 and 2 decimals give 9.00.
		return ABSUtil.round(price * (100-discount) / 100, priceDecimals);
	}
	
	/**
	 * Creates default cost center lines for the invoice line.  
	 * 
	 * @param invoiceLine part of general logic for generation process of invoice lines
	 * @param costCenter the costCenter that will be assigned
	 * @param year the current year number
	 * @param week the week number
	 */
	protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week){
		// Without a cost center the line keeps its existing cost center lists.
		if (costCenter == null)
			return;
		// One report line and one cost center invoice line are created, both with the whole billed
		// quantity and amount of the invoice line.
		ArrayList costCenterReportLines = new ArrayList<>();
		CostCenterReport costReportInfo = new CostCenterReport();
		costReportInfo.setCostCenter(costCenter);
		costReportInfo.setYear(year);
		costReportInfo.setWeek(week);
		costReportInfo.setQuantity(invoiceLine.getBilledQty());
		costReportInfo.setAmount(invoiceLine.getAmount());
		costCenterReportLines.add(costReportInfo);
		invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
		
		// create the costcenterinvoicelines
		ArrayList costCenterInvoiceLines = new ArrayList<>();
		CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
		costCenterInvoiceLine.setCostCenter(costCenter);
		costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
		costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
		costCenterInvoiceLines.add(costCenterInvoiceLine);
		invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
	}
	
	protected static class PriceListsComparator implements Comparator, Serializable{

		PriceListsComparator(){
			super();
		}
		public int compare(Object o1, Object o2) {
			PriceListPerCustomer plpc1 = (PriceListPerCustomer) o1;
			PriceListPerCustomer plpc2 = (PriceListPerCustomer) o2;
			// Lower priority values sort first, and equal priorities compare as equal.
			if (plpc1.getPriority() < plpc2.getPriority()){
				return -1;
			}else if (plpc1.getPriority() > plpc2.getPriority()){
				return 1;
			}
			return 0;
			
		}		
	}
	
	
	/** This method calculates a monthly price with the coefficient. If bm2 excess is present,
	 * the price is -999 or the coefficient calculation setting is 1, do not perform a monthly 
	 * price calculation
	 * @param weeklyPrice
	 * @param invoiceHeader
	 * @param coefficient
	 * @param hasBM2Excess
	 * @param coefficientCalculationSS
	 * @return
	 */
	protected double transformInMonthlyPrice(double weeklyPrice, InvoiceHeader invoiceHeader, double coefficient, boolean hasBM2Excess, int coefficientCalculationSS){
		// Prices marked -999, BM2 excess and coefficient setting 1 pass through unchanged.
		// Otherwise the result is weeklyPrice times coefficient, rounded to the currency decimals;
		// for example, 10.00 with 4.33 gives 43.30.
		if (weeklyPrice == -999 || hasBM2Excess || coefficientCalculationSS == 1){			
			return weeklyPrice;
		}		
		double monthlyPrice = weeklyPrice * (coefficient);
		return ABSUtil.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals());
	}	
	
	/**
	 * determines the future rent price for an employment
	 * - first check if price type contains price at all
	 * NO: return null
	 * YES: return the price found
	 * 
	 * @param priceLists  list of rent prices
	 * @return the future price for the ProductListPerCustomer object
	 * @throws ServerArchipelException
	 */

	protected GenericPrice getRentPriceFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException{
		if (priceLists == null) {
			return null;
		}
		//create the future local price
		double price = -999;		// no price
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0) {
			plpc.setBillingMethod(3);		// billing method 0 is looked up as billing method 3
		}
		GenericPrice gPrice = null;
		if(	!plpc.isRentPriceFrequency() && 
			(!(plpc.getProduct().getTypeOfMerchandise() == 2 &&  
			   plpc.getBillingMethod() == 1 && 
			   plpc.isChangesPerWeek()))) {
			// Unlike getRentPriceAtDate, this looks at the next period end date and stores the
			// found price as the plpc's current rent price (type 2).
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());  
			plpc.setCurrentPrice(2, gPrice);
		}
		else {
			boolean hasUnderUse = custInvGen.hasModule("UNDERUSE");

			gPrice = pdPrices.findChangesPerWeekFuturePrice(	(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 2),
				plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(), 
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		
		double coef = (invoiceHeader.getCustomer().getContractCoefficient() == 0) ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());								
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice){
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
			}
			// The monthly price is written back into the found GenericPrice object itself, so
			// later readers of the plpc's current price see the converted value.
			gPrice.setPrice(price);
		}	
		return gPrice;
	}
	
	/**
	 * (similar to getDummyPLPCLinesFromCDNLines but for stock qty's)
	 * this method projects the sets in circulation on the required plpc's
	 * @param invoiceHeader
	 * @param plpc required product list per customer
	 * @param sqLines list of sets in circulation
	 * @param priceLists all prices from customer and product?
	 * @return a list of dummy plpc's filtered for required plpc
	 * @throws ServerArchipelException
	 */
	protected ArrayList getDummyPLPCLinesFromSQSet(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek, ArrayList priceLists, ArrayList discountLists, int priceType) throws ServerArchipelException{
		ArrayList sizeDefinitions = new ArrayList();					// sizedef container to prevent duplicates
		Iterator it = sqLines.iterator();
		while (it.hasNext()) {
			SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
			if (plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() && 
				plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() &&
				!sizeDefinitions.contains((sqSetInCirculation).getSizeDefinition())) {	
				sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());							// container prevents duplicates
			}
		}
		if (sizeDefinitions.size()==0) return null;
		return getDummyPLPCLinesFromSDefCW(invoiceHeader, plpc, changesPerWeek, sizeDefinitions, priceLists, discountLists);
	}
	
	/**
	 * creation of the temporary PLPC (!sorry!) PLPC has a wrong name: we have for required size def a wrong plpc
	 * the temporary plpc has the right size def
	 * a temporary plpc is used to prevent that reset the real plpc
	 * @param invoiceHeader
	 * @param plpc plpc
	 * @param  sizeDefinitions
	 * @param priceLists list of the price per required customer, product, finishing method and sizedefinition
	 * @return
	 * @throws ServerArchipelException
	 */
	protected ArrayList getDummyPLPCLinesFromSDefCW(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int changesPerWeek, ArrayList sizeDefinitions, ArrayList priceLists, ArrayList discountLists) throws ServerArchipelException{
		ArrayList dummyPLPCs = new ArrayList();
		Iterator it = sizeDefinitions.iterator();
		
		while (it.hasNext()) {
			SizeDefinition sDef = (SizeDefinition)it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			// The price and the discount are both looked up for the size sDef of the copy.
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), dummyPLPC.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, false);
			GenericDiscount gd = pdPrices.findDiscount(2, discountLists, dummyPLPC, invoiceHeader.getEndDate());	// finding the discount for the required sizedef, product
			boolean bDifferent = false;
			if (gp != null) {														// check if gp for a different size is found
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice)gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			
			if (!bDifferent && gd != null) {														// check if gd for a different size is found 
				if ((Object) gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount) (Object) gd;
					//no special rule for rent discount handling
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				}
				else if ((Object) gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount) (Object) gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(2, gp);							// set the found GP in the dummy plPC
				dummyPLPC.setCurrentDiscount(2, gd);							// set the found GD in the dummy plPC
				iL_UtilityBean.loadProductFromList(dummyPLPC.getProduct());
				iL_UtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				iL_UtilityBean.loadFinishingMethodFromList(dummyPLPC.getFinishingMethod());
				dummyPLPCs.add(dummyPLPC);											// and add plpc to list 
			}
		}
		return dummyPLPCs;
	}

	
	/**
	 * 
	 * @param invoiceHeader
	 * @param plpc
	 * @param sqLines
	 * @param priceLists
	 * @param discountLists
	 * @param priceType
	 * @return
	 * @throws ServerArchipelException
	 */
	protected ArrayList getDummyPLPCLinesFromSQ(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList sqLines, ArrayList priceLists, ArrayList discountLists, int priceType, ArrayList allPlpcs) throws ServerArchipelException{
		if (sqLines == null) {
			return null;
		}
		ArrayList sizeDefinitions = new ArrayList();					// sizedef container to prevent duplicates
		Iterator it = sqLines.iterator();

		while (it.hasNext()) {
			Product product = null;
			SizeDefinition size = null; 
			FinishingMethod finMeth = null;
			Object elem = it.next();
			// if it is an item in circulation
			if (elem instanceof DTOSQItemsInCirculation){
				product = new Product(((DTOSQItemsInCirculation)elem).getProductID());
				size = new SizeDefinition(((DTOSQItemsInCirculation)elem).getSizeDefID());
				finMeth = new FinishingMethod(((DTOSQItemsInCirculation)elem).getFinishingMethodID());
			}
			// if it is a max sqlimits per issue
			if (elem instanceof SQMaxItemInCirculation){
				product = ((SQMaxItemInCirculation)elem).getProduct();
				size = ((SQMaxItemInCirculation)elem).getSizeDefinition();
				finMeth = ((SQMaxItemInCirculation)elem).getFinishingMethod();
			}
			// Entries of any other kind leave product, size or finishing method null and are
			// skipped.
			if (product != null && size != null && finMeth != null){
				if (plpc.getProduct().getID() == product.getID() && 
					plpc.getFinishingMethod().getID() == finMeth.getID() &&
					!sizeDefinitions.contains(size) &&
					!belongToPLPCCollection(allPlpcs, plpc.getCustomer(), product, size, finMeth)) {	
						sizeDefinitions.add(size);							// container prevents duplicates
				}
			}
		}
		if (sizeDefinitions.size()==0) return null;
		return getDummyPLPCLinesFromSDef(invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, priceType, allPlpcs);
	}

	


	/**
	 * 
	 * @param allPlpcs
	 * @return
	 */
	protected boolean belongToPLPCCollection(ArrayList allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth){
		// A null or empty collection never matches.
		if (allPlpcs != null && allPlpcs.size() > 0){
			Iterator itPLPCs = allPlpcs.iterator();
			ProductListPerCustomer plpc;
			while (itPLPCs.hasNext()){
				plpc = (ProductListPerCustomer) itPLPCs.next();
				// Matching relies on equals of customer, product, size and finishing method.
				if (plpc.getCustomer().equals(customer) &&
					plpc.getProduct().equals(product) &&
					plpc.getSizeDefinition().equals(size) &&
					plpc.getFinishingMethod().equals(finMeth)) 
						return true;
			}
		}
		return false;
	}
	
	/**
	 * Method deciding if the Cost Center with the given id exists in the list or not.
	 * 
	 * @param ar list of cost centers
	 * @param costCenterID id of the cost center currently searched for in the list
	 * @return
	 */
	protected boolean existsCostCenter(ArrayList ar, long costCenterID){
		// A null or empty list never contains the cost center.
		if (ar != null && ar.size() > 0){
			Iterator it = ar.iterator();
			boolean existsCC = false;
			CostCenter costCenter = null;
			while (it.hasNext()){
				costCenter = (CostCenter) it.next();
				if (costCenter.getID() == costCenterID){
					existsCC = true;
					break;
				}
			}
			return existsCC;
		}
		return false;
		
	}
	
	protected void setAllRelatedInfo(ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, InvoiceLine invLine){
		InvoiceLineActivityProcess ila = Main.getBean(InvoiceLineActivityProcess.class);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
		// Activity lines per processing unit are created only when more than one unit is involved.
		if (hasMoreBU)
			ila.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);

	}
	
    protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, 
    		int year, int week, double billedQty, double deliveredQty, boolean updateDelQty) {
    	CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
    	CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
 		// Zero billed quantities create no cost center records.
 		if (billedQty != 0){ 
		    ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty, updateDelQty);
		}
	}	 
	
	/**
	 * Method that processes the invoice line additions of the wearer employment.
	 * 
	 * @param wEmp search criterium
	 * @param year current year number
	 * @param week current week number
	 * @param qtysPerSEQ map containing the quantity per addition sequence
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp, int year, int week, HashMap qtysPerSEQ){
		// Each addition sequence is passed on with its quantity as a double. The values must be
		// Long and the keys Integer.
		Iterator it = qtysPerSEQ.keySet().iterator();
		while (it.hasNext()){
			Integer sequence = (Integer) it.next();
			Long quantity = (Long) qtysPerSEQ.get(sequence);
			ilR_UtilityBean.insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity.doubleValue(), sequence, false);
		}
	} 

	/**
	 * On the cost center report and cost center invoice line the delivered qty must not be billed.
	 * So, concerning the delivered qty that includes no charge qty, is will not be set.
	 * costReportInfo.setDeliveredQuantity(delAmtIncludingNoCHargePerPrice). 
	 * @param costCenterReportLines
	 * @param price
	 * @param discount
     * @param decimals the decimals for the price
	 * @param deliveredAmtIncludingNoChargePerPrice
     * @param priceFactor the price factor
     * @param invoiceHeader
     * @return 
	 */
	protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price, double discount, int decimals, HashMap deliveredAmtIncludingNoChargePerPrice, int priceFactor, InvoiceHeader invoiceHeader, int invoiceLineType){
		//a price factor of zero can cause division by zero runtime error
		if (priceFactor <= 0 )
			priceFactor = 1;
		Iterator it = costCenterReportLines.iterator();
		double amount = 0;
		while (it.hasNext()){
			// The list is read as cost center invoice lines, despite its parameter name.
			CostCenterInvoiceLine costReportInfo = (CostCenterInvoiceLine)it.next();
			int delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(), deliveredAmtIncludingNoChargePerPrice);
			costReportInfo.setQuantity(ABSUtil.round(costReportInfo.getQuantity(), decimals));
			// For price -999 the existing amount of each cost center line is kept and summed.
			if (price != -999){
				double coeff = iL_UtilityBean.getCoefficientCalculation(invoiceHeader, invoiceLineType, settingsAndModules.getCoefficientCalculationSS());
				// Each cost center amount is rounded on its own before summing, so the total can
				// differ from rounding the sum. Example: price 3.00, coeff 1, factor 1, qty 5,
				// discount 10 gives 13.50.
				costReportInfo.setAmount(ABSUtil.round(((price*coeff) / priceFactor * costReportInfo.getQuantity() ) * (100-discount)/100, decimals));
			}
			amount += costReportInfo.getAmount();
			costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
		}
		return amount;
	}
	
	/**
	 * get delivered amount including no charge quantity from HashTable HashTable 
	 * The keys of deiveredAmtIncludingNoChargePerPrice are the prices, the value is another HashTable
	 * having as keys the cost centers and as values the delveired qty amount 
	 * @param price key for deliveredAmtIncludingNoChargePerPrice
	 * @param costCenter key for the second HashTable
	 * @param deliveredAmtIncludingNoChargePerPrice
	 * @return the delivered quantity for the cost center, or 0
	 */
	protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, HashMap deliveredAmtIncludingNoChargePerPrice){
		// The price is boxed as a Double key, so only an exactly equal price finds its entry.
		Double dPrice = price;
		int deliveredAmtIncludingNoCharge = 0;		
		if (deliveredAmtIncludingNoChargePerPrice != null && deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null){
				Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
				if (ht.get(costCenter) != null){
					Integer valuePerCostCenter = (Integer)ht.get(costCenter);
					return valuePerCostCenter;
				}
			}
		// A price or cost center with no entry gives 0.
		return 0;
	}
	 
	/**
	 * 
	 * @param costCenter
	 * @param costCenterReportLinesPerPrice HashMap having as key a price, so across the activity/cost
	 * 				center combinations this will avoid having duplicates
	 * @param costCenterInvoiceLinesPerPrice
	 * @param year
	 * @param week
	 * @param billedQty
     * @param price
	 */
	protected void createCCLinesHTBudget(CostCenter costCenter, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price, String budget) {
		
 		// Zero billed quantities create no budget cost center records.
 		if (billedQty != 0){ 
 			ccrp.insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty,price, budget);
			ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price,0, false, false, 0.0, budget, "");
			
		}
	}	
	
	/**
	 * determines the future rent price for an employment - the change point is set to the next period end date
	 * - first check if price type contains price at all
	 * NO: return -999
	 * YES: return the unit price
	 * 
	 * @param priceLists  list of rent prices
	 * @return the future unit price for the ProductListPerCustomer object
	 * @throws ServerArchipelException
	 */
	protected double getRentPriceInFuture(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, ArrayList priceLists, int frequency) throws ServerArchipelException{
		if (priceLists == null){
			return -999;
		}
		//create the future local price
		double price = -999;		// no price
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0) {
			plpc.setBillingMethod(3);		// billing method 0 is looked up as billing method 3
		}
		GenericPrice gPrice = null;
		if(	!plpc.isRentPriceFrequency() && 
			(!(plpc.getProduct().getTypeOfMerchandise() == 2 &&  
			   plpc.getBillingMethod() == 1 && 
			   plpc.isChangesPerWeek()))) {
			// This stores the found price in the plpc as its current rent price. The monthly
			// conversion below only changes the returned number.
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc, invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());  
			plpc.setCurrentPrice(2, gPrice);
		}
		else {
			boolean hasUnderUse = settingsAndModules.hasModule("UNDERUSE");

			gPrice = pdPrices.findChangesPerWeekFuturePrice(	(plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 2),
				 plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(), invoiceHeader.getCustomer().getID(), 
				plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		
		double coef = (invoiceHeader.getCustomer().getContractCoefficient() == 0) ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false, settingsAndModules.getCoefficientCalculationSS());								
			}
			else if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				if (gPrice instanceof CustomerRentPrice){
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false, settingsAndModules.getCoefficientCalculationSS());
			}
		}			
		return price;
	}

}
