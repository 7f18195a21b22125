package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDCustomerMinResValueAmount;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.contract.IPDContractEmbTempLinePrice;
import obvatia.dal.contract.IPDContractEmbTempPrice;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.dal.garment.IPDEmblemTemplatePrice;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper 
implements IPricesPDHelper, MethodObject {
	
	private boolean hasUnderUse;
	private boolean hasChargeSpecialSize;
	
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDGeneralDiscountList pdGeneralDiscountList;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	private IPDCustomerSalesPrice pdCustomerSalesPrice;
	private IPDCustomerWeightPrice pdCustomerWeightPrice;
	private IPDCustomerWashDiscount pdCustomerWashDiscount;
	private IPDCustomerRentDiscount pdCustomerRentDiscount;
	private IPDCustomerWeightDiscount pdCustomerWeightDiscount;
	private IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
	private IPDEmblemTemplatePrice pdEmblemTemplatePrice;
	private IPDCustomerImageCarePrice pdCustomerImageCarePrice;    
	private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice; 
	private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
	private IPDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
	private IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
	private IPDCustomerResidentialRentPrice pdCustomerResidentialRentPrice;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomerMinResValueAmount pdCustomerMinResValueAmount; 
	private IPDCustomer pdCustomer;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDProductGroup pdProductGroup;
	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
	private IPDContractEmbTempPrice pdContractEmbTempPrice;
	private IPDContractEmbTempLinePrice pdContractEmbTempLinePrice;
	private IPDGeneralEmblemPrice pdGeneralEmblemPrice;
	
	
	@Override
	public void createSpecialCustomerSalesPrices(ProductListPerCustomer plpc, CustomerSalesPrice customerSalesPrice) throws ServerArchipelException
	{
			
		boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());	
		
		// Extra per-size-group prices are only made for the wildcard "*" size definition, when the
		// special-size charge option is on, the customer uses size surcharge pricing and the
		// configured option covers sales prices. Otherwise nothing is created.
		if(hasChargeSpecialSize() && "*".equals(plpc.getSizeDefinition().getCode())
			&&  customerUsesSPecialPrices 
			&& PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions()))
		{
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList)
			{
				// Each size billing group gets its own copy, so the price passed in is never
				// changed and is not created by this method.
				CustomerSalesPrice customerSalesPriceCopy = (CustomerSalesPrice)customerSalesPrice.makeCopy();
				customerSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = customerSalesPriceCopy.getPrice();
				// Applies the size billing group's surcharge percentage to the base price. For
				// example, a base of 20.0 with a 15 percent surcharge gives 20.0 * 115 / 100.0 =
				// 23.0. A negative percentage lowers the price.
				customerSalesPriceCopy.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100.0);
				pdCustomerSalesPrice.create(customerSalesPriceCopy);
			}
		}
	}
		
	@Override
	public void createSpecialCustomerReplacementPrices(ProductListPerCustomer plpc, CustomerReplacementPrice customerReplacementPrice) throws ServerArchipelException
	{
		
		boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());				
		// Same conditions as for sales prices, but checked against the replacement-price option.
		if(hasChargeSpecialSize() && "*".equals(plpc.getSizeDefinition().getCode())
			&&  customerUsesSPecialPrices 
			&& PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()))
		{			
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList)
			{
				// Each size billing group gets its own copy, so the replacement price passed in
				// keeps its original price and size group.
				CustomerReplacementPrice customerReplacementPriceCopy = (CustomerReplacementPrice)customerReplacementPrice.makeCopy();
				customerReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = customerReplacementPriceCopy.getPrice();
				customerReplacementPriceCopy.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100.0);
				pdCustomerReplacementPrice.create(customerReplacementPriceCopy);
			}
		}
	}
	
	/**
	 * Each discount carries a DB flag. 'I' creates it, 'D' removes it by ID and 'U' stores it; any
	 * other flag is skipped. A null or empty list returns before the delegate is looked up.
	 */
	@Override
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parent, ArrayList discounts) throws ServerArchipelException {
		if (discounts == null || discounts.isEmpty())
			return;
			
		IPersistenceDelegate pd = getDiscountPDForType(priceType);

		for(Iterator it = discounts.iterator(); it.hasNext();) {
			GenericDiscount gp = (GenericDiscount)it.next();
			
			// Rent and wash discounts are re-linked to the parent first. For these types the
			// parent must be a ProductListPerCustomer, or the cast fails.
			if(gp instanceof CustomerRentDiscount)
				((CustomerRentDiscount)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			if(gp instanceof CustomerWashDiscount)
				((CustomerWashDiscount)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
						
			switch(gp.getDbFlag()) {
				case 'I' :
					pd.create(gp);
					break;
				case 'D' :
					pd.remove(gp.getID());
					break;
				case 'U' :
					pd.store(gp);
					break;
			}
		}
			
	}
	
	/**
	 * Returns null when the price type does not apply to the parent, and also for any type not
	 * listed in the switch. Callers must handle a null list.
	 */
	@Override
	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parent) throws ServerArchipelException {
		if (!isPriceApplicable(priceType, parent))
			return null;
		switch(priceType) {
		 case 1: 
	        return getAllCustomerWashPriceDiscounts((ProductListPerCustomer) parent, true);
		   
		 case 2: 
			ProductListPerCustomer plpc = (ProductListPerCustomer)parent;
			// Rent types 2 and 4 use changes-per-week prices and type 8 uses invoice-frequency
			// prices. Any other rent type uses the plain rent prices with their discounts.
			if(plpc.getRentType(hasUnderUse()) == 2 || 
			   plpc.getRentType(hasUnderUse()) == 4)
				return getAllCustomerChangesPerWeekPrices((ProductListPerCustomer)parent);
			else
				if (plpc.getRentType(hasUnderUse()) == 8)
					return getAllCustomerInvoiceFrequencyPrices((ProductListPerCustomer)parent);
				else
					return getAllCustomerRentPriceDiscounts((ProductListPerCustomer)parent, true);
		 case 3:
			return getAllCustomerReplacementSalesPrice((ProductListPerCustomer)parent, true);
		 case 4:
			// For a contract emblem line, the first general price list found for the contract
			// (type 4) wins. If there is none, the code drops through to the template and PLPC
			// lookups below.
			if(parent instanceof ContractEmbTempLine) {
				long contractID = ((ContractEmbTempLine)parent).getContractEmbTemp().getContractID();
				ArrayList<GeneralPriceList> generalpriceLists = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 4);
				if(generalpriceLists != null && generalpriceLists.size() > 0) {
					return getAllGeneralEmblemSalesPrices(generalpriceLists.get(0), (ContractEmbTempLine)parent, null);
				}								
			}   
			if(parent instanceof EmblemTemplateLine) { 
				return getAllCustomerSalesPrice((EmblemTemplateLine)parent);
		    }
		    // Reached for any parent that is not an EmblemTemplateLine, so a ContractEmbTempLine
		    // with no general list ends up in this ProductListPerCustomer cast.
		    return getAllCustomerReplacementSalesPrice((ProductListPerCustomer)parent, false);
		 case 5:
			 return getAllCustomerWeighPriceDiscounts((WeighingCategoryPerCustomer)parent, true);
		 case 7: 
			if(parent instanceof ContractEmbTempLine) {
				//if product is not null get the general price,
				//otherwise get the contractEmbTempLinePrice
                if(((ContractEmbTempLine)parent).getProduct() != null) {
                	long contractID = ((ContractEmbTempLine)parent).getContractEmbTemp().getContractID();
    				ArrayList<GeneralPriceList> generalpriceLists = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 7);
    				if(generalpriceLists != null && generalpriceLists.size() > 0) {
    					return getAllGeneralEmblemPrices(generalpriceLists.get(0), (ContractEmbTempLine)parent, null);
    				}
    				else {
    					// A contract line with a product but no general list of type 7 gets no
    					// prices. It does not fall back to the contract line's own prices.
    					return null;
    				}
                }
			    return getAllContractEmbTempLinePrices((ContractEmbTempLine)parent);
			}
			else 
			   return getAllCustomerEmblemPrices((EmblemTemplateLine)parent);
			
		 case 8:
			 if(parent instanceof ContractEmbTemp) //Price from the Contract - not from template. 
				 return getAllContractEmbTempPrices((ContractEmbTemp)parent);
			 else
				 return getAllCustomerEmblemTemplatePrices((EmblemTemplate)parent);
		 case 9:
			 return getAllInsurancePrices(parent);
		 case 10: 
			 return getAllCustomerSpecialChargePrices((CustomerSpecialCharge)parent);
		 case 105: 
			 return getAllCustomerWashPricesType((ProductListPerCustomer)parent, 5);
		 case 104:
			 return getAllCustomerLoanPrices((ProductListPerCustomer)parent);
		 case 106:
			 return getAllCustomerResidentialRentPrices((ResidentialRent)parent);
		 case 108:
			 return getAllCustomerMinResValueAmounts((ProductListPerCustomer)parent);
		 case 1000:
			 return getAllCustomerWashPricesType((ProductListPerCustomer)parent, 3);
		}
		return null;
	}
	
	
	@Override
	public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parent, int priceComponent) throws ServerArchipelException{
		return pdCustomerBgProtectionPrice.getAllCustomerBgProtectionPrices((ProductListPerCustomer)parent, priceComponent);
	}
	
	/**
	 * Only the first enabled insurance option is used, checked in the order image care, easy care,
	 * then PLPC insurance. If none is enabled the result is null.
	 */
	private ArrayList getAllInsurancePrices(PersistentObject parent) throws ServerArchipelException {
		if(hasImageCare())
			return pdCustomerImageCarePrice.getAllCustomerImageCarePrices((ProductListPerCustomer)parent);
		else
			if(hasEasyCare())
				return pdCustomerEasyCarePrice.getAllCustomerEasyCarePrices((ProductListPerCustomer)parent);
			else
				if(hasCustomerInsurancePriceProduct())
					return pdPLPCInsurancePrice.getAllPLPCInsurancePrices((ProductListPerCustomer)parent);
		return null;
	}
	
	
	@Override
	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parent) throws ServerArchipelException {
		if (!isPriceApplicable(priceType, parent))
			return null;
		switch(priceType) {
		case 1: 
	        return getAllCustomerWashPriceDiscounts((ProductListPerCustomer)parent, false);
		case 2:
			return getAllCustomerRentPriceDiscounts((ProductListPerCustomer)parent, false);
		case 5:
			 return getAllCustomerWeighPriceDiscounts((WeighingCategoryPerCustomer)parent, false);
		}	
		
		return null;
	}
	
	@Override
	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException {
		// The delegate chosen by price type is overridden by the runtime class of the price, so
		// general, contract and contract-line prices are removed through their own delegates. If
		// no delegate is found, nothing is deleted.
		IPersistenceDelegate<? extends GenericPrice> pd = getPricePDForType(priceType);
		if(price instanceof GeneralEmblemPrice)
			pd = pdGeneralEmblemPrice;
		if(price instanceof GeneralSalesPrice) {
			pd = pdGeneralSalesPrice;
		}
		if(price instanceof ContractEmbTempPrice) {
			pd = pdContractEmbTempPrice;
		}
		if(price instanceof ContractEmbTempLinePrice) {
			pd = pdContractEmbTempLinePrice;
		}
		if(pd !=null)
			pd.remove(price.getID());
	}
	
	@Override
	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException {
		// Only types 1, 2 and 5 have a discount delegate. Any other type gives null here.
		IPersistenceDelegate pd = getDiscountPDForType(priceType);
		pd.remove(discount.getID());
	}
	
	@Override
	public Hashtable getSpecificPriceListPriorities(long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities(customerID, date, true);
	}
	@Override
	public Hashtable getSpecificDiscountListPriorities(long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities(customerID, date, false);
	}
	
	@Override
	public double findCustomerProductPrice (long customerID, long productID, Date date) throws ServerArchipelException {	
		
      	// Looks up the product with a fixed "*" size definition, the first finishing method found,
      	// billing method 1 and no changes per week, then resolves the price as rent type 2.
      	long finishingMethodID = pdProductListPerCustomer.getFirstFinishingMethodForProduct(customerID, productID, date, 3, true);
    		   
    		
    	// -999 is the marker for "no price" and is returned both here and when no price is found.
    	// Callers must test for it instead of treating it as a price.
    	if(finishingMethodID == -1) //No finishing method is defined for product in PLPC
    		return -999;
    	   
    	ProductListPerCustomer plpc = new ProductListPerCustomer();
    	plpc.setCustomer(new Customer(customerID));
    	plpc.setProduct(new Product(productID));
    	plpc.setSizeDefinition(new SizeDefinition(getSpecialSizeStarID()));
    	plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
    	plpc.setBillingMethod(1);
    	plpc.setChangesPerWeek(false);
    	
    	
	  	 GenericPrice gp = findPrice(2, plpc, date);
	  	 if (gp == null)  			
	  		return -999;
	  	 else 
	  		return gp.getPrice();
	  	 
    	
	}
	
	
	private Hashtable getSpecificListPriorities(long customerID, Date date, boolean price) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable hashtable = null;
		
		// The table and column names are built from PRICE or DISCOUNT, e.g. PRICELISTPERCUSTOMER
		// and GENERALPRICELIST_ID. Only customer-specific lists count, meaning those whose general
		// list ID is null or 0 and that are active on the given date (bounds included).
		String text = price ? "PRICE" : "DISCOUNT";
		
		try {
			String sqlStatement = (new StringBuilder("select distinct PRICETYPE, PRIORITY from "))
				.append(text)
				.append("LISTPERCUSTOMER ")	
				.append( "where CUSTOMER_ID = ? and ")
				.append("nvl(GENERAL").append(text).append("LIST_ID, 0) = 0 and ")
				.append("DATEACTIVE <= ? and ")
				.append("DATEINACTIVE >= ? ").toString();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			
			hashtable = new Hashtable();
			
			// The map is keyed by price type. If the same type appears with more than one
			// priority, the last row read wins.
			while(rs.next())
				hashtable.put(rs.getInt(1), rs.getInt(2));
			
		return hashtable;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return hashtable;
		}
		
		finally {
			DbUtils.close(rs, stmt);
		}	
	}
	
	private IPersistenceDelegate<? extends GenericPrice> getPricePDForType (int priceType) {
		switch(priceType) {
		case 1: 
			return pdCustomerWashPrice;
		case 2:
		case 104:
			return pdCustomerRentPrice;
		case 3:
			return pdCustomerReplacementPrice;
		case 4:
			return pdCustomerSalesPrice;
		case 5:
			return pdCustomerWeightPrice;
		case 7:
			return pdEmblemTemplateLinePrice;
		case 8:
			return pdEmblemTemplatePrice;
		case 9:
		    if(hasImageCare())
		       return pdCustomerImageCarePrice;
		    else
		    	if(hasEasyCare())
		    		return pdCustomerEasyCarePrice;
		    	else
		    	  if(hasCustomerInsurancePriceProduct())
		    		  return pdPLPCInsurancePrice;
		    	  else
		    		  if(hasBudgetProtection())
		    			 return pdCustomerBgProtectionPrice;
		    // otherwise falls through to the special charge prices
		case 10:
			return pdCustomerSpecialChargePrice;
		case 106:
			return pdCustomerResidentialRentPrice;
		case 108:
			return pdCustomerMinResValueAmount;
			
		case 100:
		case 105:
			return pdCustomerWashPrice;
		}
		
		return null;
	}
	
	private IPersistenceDelegate getDiscountPDForType (int priceType) {
		
		switch(priceType) {
		case 1: 
			return pdCustomerWashDiscount;
		case 2:
			return pdCustomerRentDiscount;
		case 5:
			return pdCustomerWeightDiscount;
		}
		
		return null;
	}
	
	@Override
	public ArrayList getAllActivePriceLists(Customer customer, int priceType, Date date, boolean price) throws ServerArchipelException {
		if(customer == null)
			return null;
		
		// Type 100 prices are stored under wash price lists (type 1), so the lookup is remapped
		// before it is bound to PRICETYPE.
		if(priceType == 100)
			priceType = 1;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		String text = price ? "PRICE" : "DISCOUNT";
		long generalListID;

		try{
			// Lists active on the date come back ordered by ascending priority, so the first entry
			// is the one to use first.
			sqlStatement = (new StringBuilder("select "))
			.append(text).append("LISTPERCUSTOMER_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERAL")
			.append(text).append("LIST_ID ")
			.append("from ").append(text).append("LISTPERCUSTOMER ")
			.append("where CUSTOMER_ID = ? and ")
			.append("PRICETYPE = ? and ")
			.append("DATEACTIVE <= ? and ")
			.append("DATEINACTIVE >= ? ")
			.append("order by PRIORITY asc")
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());		
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
													
			// The fetch size is only a sizing hint for the list. The result can hold more or fewer
			// rows than it.
			resultArrayList = new ArrayList(rs.getFetchSize());
			PriceListPerCustomer priceList;
			DiscountListPerCustomer discountList;
			
			while(rs.next()) {
				if(price) {
					priceList = new PriceListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
					generalListID = rs.getLong(5);
					// wasNull must be checked right after getLong, because getLong returns 0 for a
					// NULL column. A row with no general list, or with ID 0, is taken as
					// customer-specific and always kept. A row linked to a general list is kept
					// only while that general list is active.
					if(!rs.wasNull() && generalListID>0) {
						priceList.setGeneralPriceList(new GeneralPriceList(generalListID));
						pdGeneralPriceList.loadInfo(priceList.getGeneralPriceList());
						if(priceList.getGeneralPriceList().isActive())
							resultArrayList.add(priceList);
					}
					else
					  resultArrayList.add(priceList);
				}
				else {
					discountList = new DiscountListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
					generalListID = rs.getLong(5);
					// Unlike the price branch above, a general discount list ID of zero still
					// counts here. Only a NULL column skips the general list lookup.
					if(!rs.wasNull()) {
					  discountList.setGeneralDiscountList(new GeneralDiscountList(generalListID));
					  pdGeneralDiscountList.loadInfo(discountList.getGeneralDiscountList());
					  if(discountList.getGeneralDiscountList().isActive())
						  resultArrayList.add(discountList);
					}
					else
						resultArrayList.add(discountList);
				}	
			}
			return resultArrayList;	
		}
		catch(Exception e) {
			// Returns null, or the rows read so far, after the handler deals with the error.
			ExceptionHandlerServer.handle(e);
			return resultArrayList;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	private ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, Date endDate) throws ServerArchipelException {
		return findCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, true, endDate);
    }
	
}
