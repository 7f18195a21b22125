package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;

@Deprecated
public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator_OldMechanism{
	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException{
		
		// Delegates with repair minutes 0 and repair price per minute 0.
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, 
				product, sizeDefinition, finMethod, customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, 
				notRoundAmount, processBU_ID, soilQty, budgetCode, plpc,0,0d);
	}
	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc, int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException{
		
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		// Frequency 112 takes the customer's contract coefficient, and 115 uses a fixed 4.33.
		// Other frequencies leave the line's default. fillInvoiceLine then resets this to -999.0.
		if (invoiceHeader.getInvoiceFrequency().getID()==112L){
			invoiceLine.setContractCoefficient(invoiceHeader.getCustomer().getContractCoefficient());
		} else if (invoiceHeader.getInvoiceFrequency().getID()==115L){
			invoiceLine.setContractCoefficient(4.33d);
		}
		int priceFactor=1;
		// A price factor of zero or less, or a missing finishing method, falls back to 1, so the
		// divisor in the amount formula is never zero.
		if (finMethod != null && finMethod.getPriceFactor()>0){
			priceFactor = finMethod.getPriceFactor();
		} 
		showDebugMessage(proxyPL, logProcessing, 5 , "notRoundAmount="+notRoundAmount);
		// An empty or null custom code or description falls back to the product's values, and to
		// "-" when there is no product either.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, 
				customCode!=null && !customCode.equals("")?customCode:(product!=null?product.getCode():"-"), 
						customDescription!=null &&!customDescription.equals("")?customDescription:(product!=null?product.getStrDescription():"-"), 
								
			billedQty, 
			ABSUtil.round(price,invoiceHeader.getCustomer().getCurrency().getDecimals()), 
			discount, ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), priceFactor,budgetCode);
		// Type 26 needs a finishing method: wash type 0 gives subtype 29, any other gives 30.
		// finMethod is not null-checked here.
		if (invoiceLineType.getType()==26 ){
			if (finMethod.getWashType()==0){
				invoiceLine.setInvoiceLineSubType(29L);
			} else {
				invoiceLine.setInvoiceLineSubType(30L);
			}
		} else {
			invoiceLine.setInvoiceLineSubType(0L);
		}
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
		if (product!=null){
			invoiceLine.setProductGroup(product.getProductGroup());
		}
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		// A list entry with an ID of 0 or less is not linked to the line, but its remark may still
		// be copied below.
		if (plpc!=null && plpc.getID()>0){
			invoiceLine.setProductListPerCustomer(plpc);
		}
		//copy the remark of the product list per customer to the invoice line
		copyInvoiceLineRemarkFromPLPCRemark(invoiceLineType, invoiceHeader, plpc, invoiceLine);
		
		// set 2 repair Fields
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	/**
	 * Set invoiceLine.remark from ProductListPerCustomer.remark when it is to be printed on the invoice,
	 * only for invoice line types 1 and 2 and not for invoice frequencies 0 and 200
	 * @param invoiceHeader
	 * @param plpc
	 * @param invoiceLine
	 */
	private void copyInvoiceLineRemarkFromPLPCRemark(InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			InvoiceLineProduct invoiceLine) {
		// The remark is copied only when the entry asks for it, the frequency is not 0 or 200, and
		// the line type is 1 or 2.
		if (plpc == null) return;
		if (invoiceHeader.getInvoiceFrequency().getID() == 0L || 
			invoiceHeader.getInvoiceFrequency().getID() == 200L) {
			// no remark copied for these frequencies
			
		} else if (invoiceLineType.getType()==1||
				invoiceLineType.getType()==2) {
			if (plpc.isPrintRemarkOnInvoice()) {
				invoiceLine.setRemark(plpc.getRemark());
			}
		}
		
	}

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID) throws ServerArchipelException{
		
		// Delegates with soil quantity 0.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0);
	}

	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException{
		
		// Delegates with soil quantity 0 and an empty budget code.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, 0,"",plpc);
	}
	
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty) throws ServerArchipelException{
		
		// Delegates with an empty budget code.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "");
	}
	

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty,ProductListPerCustomer plpc) throws ServerArchipelException{
		
		// Delegates with an empty budget code.
		return createProductInvoiceLine(proxyPL, logProcessing, 
				invoiceLineType, invoiceHeader, product, sizeDefinition, finMethod, 
				customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, processBU_ID, soilQty, "",plpc);
	}
	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode) throws ServerArchipelException{
		int priceFactor=1;
		if (finMethod != null && finMethod.getPriceFactor()>0){
			priceFactor = finMethod.getPriceFactor();
		} 
		double notRoundAmount = 0;
		// A price of -999.0 marks an unpriced line; its amount stays 0 and the marker is passed on
		// unchanged as the price.
		if (price != -999.0)  {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			// Example: quantity 10, price 5, coefficient 4.33, price factor 2 and discount 10 give
			// 10 * (5 * 4.33 / 2) * 90 / 100 = 97.425, which is rounded later.
			notRoundAmount = billedQty * ((price*coeff) / priceFactor)*(100-discount)/100;
			
		}
		
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, 
				product, sizeDefinition, finMethod, customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, 
				notRoundAmount, processBU_ID, soilQty, budgetCode);
	}

	/**
	 * Create Product Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param inventoryQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product,
			SizeDefinition sizeDefinition, FinishingMethod finMethod, 
			String customCode, String customDescription, 
			int billingMethod, int soilCountMethod,
			double price, double discount, double billedQty, int deliveredQty, int inventoryQty, long processBU_ID, int soilQty, String budgetCode, ProductListPerCustomer plpc) throws ServerArchipelException{
		int priceFactor=1;
		if (finMethod != null && finMethod.getPriceFactor()>0){
			priceFactor = finMethod.getPriceFactor();
		} 
		double notRoundAmount = 0;
		// A price of -999.0 is an unpriced marker, so the amount is left at 0, as in the overload
		// above.
		if (price != -999.0)  {
			double coeff = 1;
			coeff = getCoefficientCalculation(invoiceHeader, invoiceLineType.getType());
			// This is the same formula as the overload without plpc: quantity times coefficient
			// adjusted price divided by the price factor, minus the discount percentage.
			notRoundAmount = billedQty * ((price*coeff) / priceFactor)*(100-discount)/100;
			
		}
		
		return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, 
				product, sizeDefinition, finMethod, customCode, customDescription, 
				billingMethod, soilCountMethod, price, discount, billedQty, deliveredQty, inventoryQty, 
				notRoundAmount, processBU_ID, soilQty, budgetCode, plpc);
	}

	/**
	 * Coefficient applied to the price of invoice lines of type 1, depending on the invoice frequency
	 * @param invoiceHeader
	 * @param invoiceLineType
	 * @return
	 */
	public double getCoefficientCalculation(InvoiceHeader invoiceHeader,
			int invoiceLineType) {
		
		// Only line type 1 on a non-null header gets a coefficient other than 1, and only when
		// coefficientCalculationSS is 1.
		double coeff = 1;
		if (invoiceHeader != null && invoiceLineType == 1){
			if (invoiceHeader.getInvoiceFrequency().getID()==112L){
				coeff = invoiceHeader.getCustomer().getContractCoefficient();
			} else if (invoiceHeader.getInvoiceFrequency().getID()==115L){
				coeff = 4.33d;
			}
			// When coefficientCalculationSS is not 1, the frequency based value is discarded and 1
			// is used.
			coeff = coefficientCalculationSS ==1 ?coeff:1;
			
		} 
		return coeff;

	}

	/**
	 * Create Weighing Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param weighingCategory
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createWeighingInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
			WeighingCategory weighingCategory,
			double price, double discount, double billedQty, long processBU_ID, String budget) throws ServerArchipelException{
		
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		double notRoundAmount = 0;
		if (price != -999.0)  {
			// Weighing lines use neither a coefficient nor a price factor. Example: 20 kg at price
			// 1.5 with a 10% discount gives 20 * 1.5 * 90 / 100 = 27.
			notRoundAmount = billedQty * price*(100-discount)/100;
						
		}
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader, 
				weighingCategory.getCode(), weighingCategory.getStrDescription(), 
				billedQty, price,discount, ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1, budget);
		// A business unit ID below 1 is replaced by the session's current unit before the line's
		// unit is set.
		if (processBU_ID<1){
			processBU_ID=session.getCurrentBusinessUnit().getID();
		}
		// Weighing use 1 gives subtype 42; all others give 0.
		if (weighingCategory.getWeightingUse()==1){
			invoiceLine.setInvoiceLineSubType(42L);
		} else {
			invoiceLine.setInvoiceLineSubType(0L);
		}
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWeighingCategory(weighingCategory);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0);
		invoiceLine.setInventoryQty(0);
		// The delivered quantity mirrors the billed quantity only for line type 4.
		invoiceLine.setDeliveredQty(invoiceLineType.getType()==4?billedQty:0);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		return invoiceLine;
	}
	
	/**
	 * Create Various Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param percentage
	 * @param amount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode){
		// Delegates with minimum and maximum amounts of 0.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, price, processBU_ID, budgetCode, 0, 0);
	}
	
	/**
	 * create Various Invoice Line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param billQuantity
	 * @param overAmount
	 * @param percentage
	 * @param amount
	 * @param price
	 * @param processBU_ID
	 * @param budgetCode
	 * @param minimumAmount
	 * @param maximumAmount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode, double minimumAmount,double maximumAmount){
		// Delegates with repair minutes 0 and repair price per minute 0.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, price, processBU_ID, budgetCode, minimumAmount, maximumAmount, 0,0);
	}
	
	/**
	 * create Various Invoice line for a repair
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param billQuantity
	 * @param overAmount
	 * @param percentage
	 * @param amount
	 * @param price
	 * @param processBU_ID
	 * @param budgetCode
	 * @param minimumAmount
	 * @param maximumAmount
	 * @param repairPricePerMinute 
	 * @param repairNumberOfMinutes 
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, double price, long processBU_ID, String budgetCode, double minimumAmount,double maximumAmount,int repairNumberOfMinutes, double repairPricePerMinute){
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		
		// The discount is always 0 here, and the amount comes in precomputed; only rounding is
		// applied.
		fillInvoiceLine(proxyPL, logProcessing, invoiceLine, invoiceLineType, invoiceHeader,
				code, description, 
				billQuantity,
				price, 
				0,//discount
				ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()), 1,budgetCode);
		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		// -999 is the same unset marker used for prices elsewhere in this class.
		invoiceLine.setTransactionType(-999);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);
		// set repair fields
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	/**
	 * Create Various Invoice line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param percentage
	 * @param amount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, long processBU_ID){
		// Delegates with price 0.0 and an empty budget code; with price 0.0 and amount 0, the line
		// is dropped unless one of the zero line exceptions applies.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, 0.0, processBU_ID,"");
	}
	
	/**
	 * create Various Invoice Line
	 * @param logProcessing
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param code
	 * @param description
	 * @param billQuantity
	 * @param overAmount
	 * @param percentage
	 * @param amount
	 * @param processBU_ID
	 * @param minimumAmount
	 * @param maximumAmount
	 * @return
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity,
			double overAmount, double percentage, double amount, long processBU_ID, double minimumAmount,double maximumAmount){
		// Delegates with price 0.0 and an empty budget code.
		return createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineType, invoiceHeader, code, description, billQuantity, overAmount, percentage, amount, 0.0, processBU_ID,"", minimumAmount, maximumAmount);
	}
	

	/**
	 * Fill in the invoiceLine attributes
	 * @param invoiceLine
	 * @param invoiceLineType
	 * @param invoiceHeader
	 * @param customCode
	 * @param customDescription
	 * @param billedQuantity
	 * @param price
	 * @param discount
	 * @param amount
	 */
	protected void fillInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceLine invoiceLine, InvoiceLineType invoiceLineType,
			InvoiceHeader invoiceHeader, String customCode, String customDescription, 
			double billedQuantity, double price, double discount, double amount, int priceFactor, String budgetCode){
		// Stays true unless the zero amount rule below keeps the line out of the header's line
		// list.
		boolean addedToHeader= true;
		// Creates the line list on first use, so the add calls below never hit a null list.
		if (invoiceHeader.getInvoiceLines()==null){
			invoiceHeader.setInvoiceLines(new ArrayList());
		}
		//Validation of Invoice Line value versus system setting, not for revenue and internal vouchers.
		//Add the invoice line also when the price is -999
		//the invoiceLineType may be null
		boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType()==4 || invoiceHeader.getDocumentType()==5;
		// True only when the first subtype of the line type is 45; later subtypes are ignored.
		boolean subTypeRentFreeOfCharge = false;
		if (invoiceLineType != null) {
			if (invoiceLineType.getSubType() != null && invoiceLineType.getSubType().size() > 0) 
				subTypeRentFreeOfCharge =  ((InvoiceLineSubType)invoiceLineType.getSubType().get(0)).getSubtype() == 45L;
		}
		// A zero amount line is dropped unless zero lines are enabled, the document type is 4 or
		// 5, the price is the -999 marker, the line type ID is 26 or 27, the type is 9, or the
		// first subtype is 45. This test reads invoiceLine.getInvoiceLineType(), which is still
		// whatever the line held before setInvoiceLineType runs below, and it calls
		// invoiceLineType.getType() although invoiceLineType may be null.
		if (!zeroLinesOrRevenue && amount==0 && price !=-999.0
				&& invoiceLine.getInvoiceLineType().getID()!=26L
				&& invoiceLine.getInvoiceLineType().getID()!=27L 
				&& invoiceLineType.getType()!=9 
				&& !subTypeRentFreeOfCharge){
			// Type ID 15 is the one exception: a zero amount line of this type is still added to
			// the header.
			if (invoiceLine.getInvoiceLineType().getID()==15L ){
				invoiceHeader.getInvoiceLines().add(invoiceLine);
			} else {
				addedToHeader= false;
			}
		} else {
			invoiceHeader.getInvoiceLines().add(invoiceLine);
		}
		
		// Frequency 115, or any frequency isMonthlyPrice1 accepts, only changes the debug wording
		// to price/month for types 1, 19 and 20.
		boolean isMonthlyPaymentPrice = invoiceHeader.getInvoiceFrequency().getID()==115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID());		
		if (isMonthlyPaymentPrice && (invoiceLineType.getType()==1||invoiceLineType.getType()==19 || invoiceLineType.getType()==20) ) {
			showDebugMessage(proxyPL, logProcessing, 5 , "Invoice Line: price/month="+price+", discount="+discount+", qty="+billedQuantity+", amount="+amount+", priceFactor="+priceFactor+(addedToHeader?"":", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ")+(hasTextileControlling?", budget code="+budgetCode:""));
		} else {
			showDebugMessage(proxyPL, logProcessing, 5 , "Invoice Line: price="+price+", discount="+discount+", qty="+billedQuantity+", amount="+amount+", priceFactor="+priceFactor+(addedToHeader?"":", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ")+(hasTextileControlling?", budget code="+budgetCode:""));
		}
	
		// All fields below are set even when the line was not added to the header, so callers
		// always get a fully filled line back; addedToHeader only affects the list and the debug
		// text.
		invoiceLine.setInvoiceHeader(invoiceHeader);
		
		invoiceLine.setLineNumber(0);
		
		invoiceLine.setInvoiceLineType(invoiceLineType);
		
		invoiceLine.setRemark(null);
		
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		
		invoiceLine.setAdjustmentAmount(0.0);
		invoiceLine.setAdjustmentPrice(0.0);
		invoiceLine.setAdjustmentBilledQty(0.0);
		invoiceLine.setExtend(true);
		
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQuantity);	
		
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setTaxType(0);
		invoiceLine.setTaxGroup(null);
		// A null line type is treated as not subject to the minimum calculation.
		invoiceLine.setSubjectToMinimum(invoiceLineType==null?false:invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		
		invoiceLine.setGenerated(true);
		
		invoiceLine.setOriginalAmount(0);
		invoiceLine.setBudgetCode(budgetCode);
		// Resets the coefficient to -999.0. createProductInvoiceLine sets its coefficient before
		// calling this method, so for frequencies 112 and 115 that value is overwritten here.
		invoiceLine.setContractCoefficient(-999.0);
		
	}

}
