package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance. This keeps hasChargeSpecialSize and
 * ssSizeSpecialChargeOptions per generator rather than shared between runs.
 */
@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
	
	/**
	 * This is read by useSpecialCharge and must be set before product lines are created.
	 */
	private boolean hasChargeSpecialSize;
	/**
	 * This is a bit set of options tested through PriceTypeBySSChargeSpecialSize for rent, sales
	 * and replacement prices.
	 */
	private int ssSizeSpecialChargeOptions;
	

	/**
	 * This builds a generated product line. Adjustments, soil and abuse quantities start at zero,
	 * and the amount is the rounded discounted price times the billed quantity scaled by the
	 * finishing method's price factor.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createProductInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
		Product product, SizeDefinition sizeDefinition,
		FinishingMethod finMethod, String customCode, String customDescription,
		int billingMethod, int soilCountMethod, double price, double discount,
		int deliveredQty, int billedQty, int inventoryQty, boolean extend,
		TaxGroup taxGroup, TurnoverGroup turnoverGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts,
		double replacePrice, boolean addSpecialChargesToLine, long processBU_ID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) 
		throws ServerArchipelException
	{
		// -999 marks an undetermined price
		if (price == -999)
			price = 0;

		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		// Custom code and description win over the product's. Without either, the line shows "-".
		invoiceLine.setCode(customCode != null ? customCode : (product != null ? product.getCode() : "-"));
		invoiceLine.setDescription(customDescription != null ? customDescription : (product != null ? product.getStrDescription() : "-"));
		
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
		invoiceLine.setSoilCountMethod(soilCountMethod);
			
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
			
		invoiceLine.setProductGroup(product != null ? product.getProductGroup(): null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		
		// price factor (augmentation of the decimals of the price)
		int pf = 1;
		// Factors of 1 or less are ignored, so pf is never below 1 and the division stays defined.
		if (finMethod != null && finMethod.getPriceFactor() > 1)
			pf = finMethod.getPriceFactor(); 
		invoiceLine.setPriceFactor(pf);
		
		double notRoundAmount = 0.0;
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty()/pf * invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100);
			
		// The amount is rounded to the invoice currency's decimals, so line sums match the printed
		// amounts.
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			
		invoiceLine.setGenerated(true);
		
	    // link to processing business unit
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));
		
		// label the possibly used plpc
		if (plpc != null && plpc.getID() > 0)
			invoiceLine.setProductListPerCustomer(plpc);

		// Only the flag is stored, as 1 or 0, not a count.
		invoiceLine.setSwingSuitBilledQty(hasInvoicedSwingSuit ? 1:0);
			
		if (addSpecialChargesToLine) 
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		if (useSpecialCharge(invoiceLineType, plpc)) {
			// This flags whether the price matches the special size group price for this plpc on
			// the invoice date.
			invoiceLine.setSpecialSizeGroupPrice(pdPrices.isSpecialPrice(plpc, invoiceHeader.getInvoiceDate(), price, invoiceLineType.getType()));
		}

		return invoiceLine;
	}


	/**
	 * This is true only when the customer has a special size surcharge, uses size surcharge
	 * pricing, and the surcharge options cover the price kind of this line type. The options are
	 * checked for type 1 with rent prices, type 5 with sales prices and type 7 with replacement
	 * prices.
	 */
	private boolean useSpecialCharge(InvoiceLineType invoiceLineType, ProductListPerCustomer plpc) {
		// The && short-circuits, so plpc and its customer are only read when hasChargeSpecialSize
		// is true.
		if (hasChargeSpecialSize &&							    // customer has surcharge
			plpc.getCustomer().isUseProdSizeSurchargePricing()  && // customer uses special size surcharge
				((invoiceLineType.getType() == 1 && PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions))
				 || 
				 (invoiceLineType.getType() == 5 && PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions)) 
				 ||
				 (invoiceLineType.getType() == 7 && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions))
				 )
		   ) 
				{
				return true;
				}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createProductInvoiceLine(
			ProxyCallbackProgressListener proxyPL,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
			WearerEmployment wearerEmployment,
			String customCode, String customDescription, 
			int billingMethod, double price, double discount,
			int deliveredQty, int billedQty, 
			int inventoryQty, boolean extend, 
			TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
			double replacePrice, long processBU_ID) 
			throws ServerArchipelException 
	{
		// These arguments match the wearer-employment overload below, not the product one. Special
		// charges are always added to the line.
		return createProductInvoiceLine(proxyPL, 
										invoiceLineType,
										invoiceHeader, 
										wearerEmployment, 
										customCode, customDescription, 
										billingMethod, price, discount, 
										deliveredQty,
										billedQty, 
										inventoryQty, 
										extend, taxGroup, 
										specialCharges, 
										custSpecChargeAmounts,
										replacePrice, 
										true, 
										processBU_ID);
	}
	
	/**
	 * This builds a line for a wearer employment with no product, size or finishing method. Unlike
	 * product lines, no price factor applies to the amount.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createProductInvoiceLine(
			ProxyCallbackProgressListener proxyPL,
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, 
			WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod,
			double price, double discount,
			int deliveredQty, int billedQty, 
			int inventoryQty, boolean extend, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
			double replacePrice, boolean addSpecialChargesToLine, long processBU_ID) 
			throws ServerArchipelException 
	{
		// -999 marks an undetermined price. It is billed as 0 so the amount becomes zero instead
		// of negative.
		if (price == -999)
			price = 0;

		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
			
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0);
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
		
		double notRoundAmount = 0.0;
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty() * invoiceLine.getPrice() *(100 - invoiceLine.getDiscountPercentage()) / 100);
		
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		
		invoiceLine.setGenerated(true);
	
	    // link to processing business unit
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		if (addSpecialChargesToLine)
			addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);
		
		return invoiceLine;
	}
	
	/**
	 * This builds a weight line from a customer's weighing category. Soiled weight uses line type
	 * index 3, and every other weight uses index 4.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createWeighingInvoiceLine(
		ProxyCallbackProgressListener proxyPL,boolean soil,
		InvoiceHeader invoiceHeader, WeighingCategoryPerCustomer wcpc, double billedQty,
		boolean extend, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, 
		Language language, long processBU_ID)
		throws ServerArchipelException
	{
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(soil ? invoiceLineTypes[3] : invoiceLineTypes[4]);
		// Subtype 42 is set only for non-soil weight whose category weighing use is 1. Everything
		// else gets subtype 0.
		if (!soil && wcpc.getWeighingCategory().getWeightingUse() == 1)
			invoiceLine.setInvoiceLineSubType(42);
		else
			invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(wcpc.getWeighingCategory());
		invoiceLine.setCode(wcpc.getWeighingCategory().getCode());
		DescriptionObject dObj = wcpc.getWeighingCategory().getDescription(language);
		// If no description exists in the requested language, the plant language of the current
		// business unit is used. The description stays null if neither exists.
		if (dObj == null)
			dObj = wcpc.getWeighingCategory().getDescription(session.getCurrentBusinessUnit().getPlant().getLanguage());
		invoiceLine.setDescription(dObj == null ? null : dObj.getDescription());
		// The weight is rounded to 5 decimals before the delivered quantity is copied from it, so
		// both values are equal for clean weight.
		invoiceLine.setBilledQty(ABSUtil.round(billedQty, 5));	

		// soiled weight has no delivered qty
		invoiceLine.setDeliveredQty(soil ? 0 : invoiceLine.getBilledQty());
		
		invoiceLine.setInventoryQty(0);
		
		invoiceLine.setInvoiceQtyColumn(0);
		
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);

		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());		

		invoiceLine.setBillingMethod(0);
		invoiceLine.setSoilCountMethod(0);
		
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		
		invoiceLine.setGenerated(true);
	
		// Price and discount are read for price type 5 from the customer's weighing category.
		double price = wcpc.getCurrentPriceValue(5);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(wcpc.getCurrentDiscountValue(5));
		
		double notRoundAmount = 0.0;
		// An undetermined price is stored as 0 before the amount is computed, so the stored line
		// never carries -999.
		if (invoiceLine.getPrice() == -999)
			invoiceLine.setPrice(0);
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty() * invoiceLine.getPrice() *(100 - invoiceLine.getDiscountPercentage() ) / 100);
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		
		// link to processing business unit
        invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID == -1 ? session.getCurrentBusinessUnit().getID() : processBU_ID));

        addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

        return invoiceLine;
	}
		
	/**
	 * This builds a line with no product or delivered quantity. Its tax group is always null and
	 * extend is always true, whatever values are passed.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineProduct createEmptyPInvoiceLine(
		ProxyCallbackProgressListener proxyPL,
		InvoiceLineType invoiceLineType, String code, String description,
		InvoiceHeader invoiceHeader, double billedQty, double price, double discount,
		boolean extend, TaxGroup taxGroup, ArrayList specialCharges, Hashtable custSpecChargeAmounts, long processBU_ID)
		throws ServerArchipelException
	{
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();

		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(code);
		invoiceLine.setDescription(description);
		// -999 marks the delivered quantity as not applicable on this line.
		invoiceLine.setDeliveredQty(-999);
		invoiceLine.setBilledQty(billedQty);
        invoiceLine.setInventoryQty(0);

		invoiceLine.setInvoiceQtyColumn(0);
		
		invoiceLine.setAdjustmentBilledQty(0);
		invoiceLine.setAdjustmentPrice(0);
		invoiceLine.setAdjustmentAmount(0);
		invoiceLine.setAdjustmentReason(null);

		invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());		

		invoiceLine.setBillingMethod(0);
		invoiceLine.setSoilCountMethod(0);
		
		invoiceLine.setSoilQuantity(0);
		invoiceLine.setAbusedQuantity(0);
		
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(null);
		invoiceLine.setExtend(true);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		
		invoiceLine.setGenerated(true);
		
		double notRoundAmount = 0.0;
		// A price of -999 leaves the amount at 0.
		if(invoiceLine.getPrice() != -999)	
			notRoundAmount = (invoiceLine.getBilledQty() * invoiceLine.getPrice() *(100 - invoiceLine.getDiscountPercentage() ) / 100);
		invoiceLine.setAmount(ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

	    // link to processing business unit
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

        addSpecialChargesToInvLine(invoiceLine, specialCharges, custSpecChargeAmounts);

        return invoiceLine;
	}
		
	/**
	 * This delegates with minimum and maximum amounts of 0.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineVarious createVariousInvoiceLine(
			InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code,
			String description, double amount, double percentage,
			boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price, ArrayList specialCharges, Hashtable custSpecChargeAmounts, long processBU_ID) 
			throws ServerArchipelException 
	{
		return createVariousInvoiceLine(	invoiceLineType, invoiceHeader, code, description, amount, percentage, 
											extend, taxGroup, transDate, turnoverGroup, price, specialCharges, custSpecChargeAmounts, processBU_ID, 0, 0);
	}
	
	/**
	 * This builds a miscellaneous line. The amount is stored exactly as given and is not derived
	 * from price or percentage, and the discount is always 0.
	 */
	@SuppressWarnings("unchecked")
	private InvoiceLineVarious createVariousInvoiceLine(
		InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code,
		String description, double amount, double percentage,
		boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price, ArrayList specialCharges, 
		Hashtable custSpecChargeAmounts, long processBU_ID, double minimumAmount, double maximumAmount) 
		throws ServerArchipelException 
	{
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
		// -999 marks the transaction type as unset for generated lines.
		invoiceLineVarious.setTransactionType(-999);

		invoiceLineVarious.setTurnoverGroup(turnoverGroup);
		
		invoiceLineVarious.setGenerated(true);

		invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBU_ID));

		invoiceLineVarious.setMinimumAmount(minimumAmount);
		invoiceLineVarious.setMaximumAmount(maximumAmount);
		

        // Special charges are always attached here, with no flag to skip them.
        addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts);

		return invoiceLineVarious;
	}
}
