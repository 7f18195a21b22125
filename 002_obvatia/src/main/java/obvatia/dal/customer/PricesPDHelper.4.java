package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractEmbTempLinePrice;
import obvatia.dal.contract.IPDContractEmbTempPrice;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
    
    private IPDGeneralPriceList pdGeneralPriceList;
    
    private IPDCustomerRentPrice pdCustomerRentPrice;

    private IPDContract pdContract;

    private IPDCustomer pdCustomer;

    private IPDSizeBillingGroup pdSizeBillingGroup;    

    private boolean washCOGPriceSeparate = false;

    private boolean washCOGPrice = false;
    
    private IPDProductGroup pdProductGroup; 
    
    private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
    
    private IPDContractEmbTempPrice pdContractEmbTempPrice;
    
    private IPDContractEmbTempLinePrice pdContractEmbTempLinePrice;

    private boolean hasChargeSpecialSize;
    
    protected ProductService productService;
    
    private IPDContractPriceList pdContractPriceList;

    @Override
    public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date,
            boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        switch (priceType) {
        case 2:
            long custId = ((ProductListPerCustomer) po).getCustomer().getID();
            // -1 is passed when no standard size billing group exists.
            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            if (hasChargeSpecialSize()) {
                // A customer ID of zero or less, or a customer who should be charged the special
                // rent price, uses the lookup without a fixed size billing group. Every other case
                // is pinned to the standard group, or -1 when there is none.
                if (custId <= 0 || shouldChargeSpecialRentPrice(custId)) {
                    return findGeneralRentPriceBySizeBillingGroup(priceList, (ProductListPerCustomer) po,
                            date, orderStartDateDesc, exactMatchStartDate);
                } else {
                    return findGeneralRentPriceBySizeBillingGroup(priceList, (ProductListPerCustomer) po,
                            date, orderStartDateDesc, exactMatchStartDate,  standardSizeBillingGroupID);
                }
            } else{
                return findGeneralRentPriceBySizeBillingGroup(priceList, (ProductListPerCustomer) po, date,
                        orderStartDateDesc, exactMatchStartDate,  standardSizeBillingGroupID);
            }

        case 3:
            if (hasChargeSpecialSize() && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
                return findGeneralReplacementSalesPriceBySizeBillingGroup(priceList,
                        (ProductListPerCustomer) po, date, true);
            }
            return findGeneralReplacementSalesPrice(priceList, (ProductListPerCustomer) po, date, true);

        case 4:
            if (po instanceof ProductListPerCustomer) {
                if (hasChargeSpecialSize() && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
                    return findGeneralReplacementSalesPriceBySizeBillingGroup(priceList,
                            (ProductListPerCustomer) po, date, false);
                }
                return findGeneralReplacementSalesPrice(priceList, (ProductListPerCustomer) po, date, false);
            } else {
                // An emblem template line without both a product and a size gets no sales price.
                // Control then breaks out of the switch, and the method returns null.
                if (((EmblemTemplateLine) po).getProduct() != null && ((EmblemTemplateLine) po).getSizeDefinition() != null) {
                    return findGeneralEmblemSalesPrice(priceList, (EmblemTemplateLine) po, date);
                }
                break;
            }

        case 7:
            return findGeneralEmblemPrice(priceList, (EmblemTemplateLine) po, date);

        case 10:
            return findGeneralSpecialChargePrice(priceList, (CustomerSpecialCharge) po, date);

        case 104:
            return findGeneralLoanRentPrice(priceList, (ProductListPerCustomer) po, date);

        case 5:
            return (GenericPrice) findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, 
                    date, true);

        case 9:
            if (po instanceof ProductListPerCustomer) {
                CustomerProdSizeFM custProdFM = new CustomerProdSizeFM(((ProductListPerCustomer)po).getCustomer(),
                        ((ProductListPerCustomer)po).getProduct(), ((ProductListPerCustomer)po).getSizeDefinition(),
                        ((ProductListPerCustomer)po).getFinishingMethod(), 0);
                return findGeneralInsurancePriceForGPL(priceList,  custProdFM, date);
            } else if (po instanceof CustomerProdSizeFM) {
                //if called from contract prices
                return findGeneralInsurancePriceForGPL(priceList ,  (CustomerProdSizeFM) po, date);
            }
            // any other object is handled as a special charge
            return findGeneralSpecialChargePrice(priceList, (CustomerSpecialCharge) po, date);
            
        case 106:
            return findGeneralResidentialRentPrice(priceList, (ResidentialRent) po, date);
           
        case 12:
        	return findGeneralSpecialSizeChargeRentPrice(priceList, (IssueHistory) po, date);
        	
        case 100:
            // washCOGPrice is instance state, read while the wash price is looked up. It is set
            // only around this call and then cleared, so later lookups on the same helper are not
            // affected. If the lookup throws, the flag stays true. The prototype scope gives each
            // user its own helper holding this state.
            if (washCOGPriceSeparate) {
                washCOGPrice = true;
            }
            GenericPrice washPrice = (GenericPrice) findGeneralWashPriceDiscount(priceList,
                    (ProductListPerCustomer) po, date, true);
            if (washCOGPriceSeparate) {
                washCOGPrice = false;
            }
            return washPrice;

        case 105:
            return (GenericPrice) findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, true,
                    5);
        
    case 1:
    	int washPriceType = 1;
        // The same condition is checked before and after the lookup, so the flag is only cleared
        // when this branch set it. The product must have COG enabled and LOG disabled, and the
        // system must price COG separately.
        if (((ProductListPerCustomer) po).isCOGEnabled(hasSsCogEnabled()) && !(((ProductListPerCustomer) po).isLOGEnabled()) && washCOGPriceSeparate)
            {
        	washCOGPrice = true;
            }
        GenericPrice washPrice2 = (GenericPrice) findGeneralWashPriceDiscount(priceList,
                (ProductListPerCustomer) po, date, true);
        if (((ProductListPerCustomer) po).isCOGEnabled(hasSsCogEnabled()) && !(((ProductListPerCustomer) po).isLOGEnabled()) && washCOGPriceSeparate)
            {
            washCOGPrice = false;
            }
    	return washPrice2;
    	
        }
        // Reached for price types with no case, and for an emblem line that has no product or
        // size.
        return null;
    }

    private GenericPrice findGeneralSpecialSizeChargeRentPrice(GeneralPriceList generalPriceList, IssueHistory ih,
			Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			// Rows are ordered by STARTDATE descending and only the first is read. This gives the
			// price that was in effect on the date: the latest one starting on or before it.
			String sqlStatement = " select "
		            + "GENERALSPECSIZECHARGEPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
		            + " from GENERALSPECSIZECHARGEPRICE "
		            + " where GENERALPRICELIST_ID = ? "
		            + " and PRODUCT_ID = ? and SIZEDEFINITION_ID =? "
		            + " and STARTDATE <= ?"
		            + " order by STARTDATE desc";
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
		    stmt.setLong(idx++, generalPriceList.getID());
		    stmt.setLong(idx++, ih.getProduct().getID());
		    stmt.setLong(idx++, ih.getSizeDefinition().getID());
		    stmt.setDate(idx++, date);
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	GeneralSpecSizeChargePrice grp = new GeneralSpecSizeChargePrice(rs.getLong(1));
		        grp.setGeneralPriceList(generalPriceList);
		        grp.setProduct(ih.getProduct());
		        grp.setSizeDefinition(ih.getSizeDefinition());
		        grp.setTimestamp(rs.getTimestamp(3));
		        grp.setSystemUserID(rs.getLong(4));
		        grp.setPrice(rs.getDouble(5));
		        grp.setStartDate(rs.getDate(6));
		        return grp;
		        
		    } else {
		        return null;
		    }
		} catch (Exception e) {
			// Errors are passed to the server exception handler and the method returns null. To a
			// caller, a failed query then looks the same as having no price.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// The connection belongs to the transaction and is left open. Only the result set and
			// statement are closed here.
			DbUtils.close(rs, stmt);
		}
	}

	@Override
    public GenericDiscount findGeneralDiscount(int discountType, GeneralDiscountList discountList, PersistentObject po,
            Date date) throws ServerArchipelException {
        switch (discountType) {
        case 1:
            return (GenericDiscount) findGeneralWashPriceDiscount(discountList,
                    (ProductListPerCustomer) po, date, false);

        case 2:
            return (GenericDiscount) findGeneralRentPriceDiscount(discountList, (ProductListPerCustomer) po, date,
                    false, true, false);

        case 5:
            return (GenericDiscount) findGeneralWeightPriceDiscount(discountList,
                    (WeighingCategoryPerCustomer) po, date, false);

        default:
            return null;
        }
    }

    @Override
    public GenericDiscount findDiscount(int discountType, PersistentObject po, Date date)
            throws ServerArchipelException {
        if (!isPriceApplicable(discountType, po)) {
            return null;
        }

        Customer customer = null;
        if (discountType == 5) {
            customer = ((WeighingCategoryPerCustomer) po).getCustomer();
        } else {
            // A Customer is built from the ID alone, so this branch never gives null. The null
            // check below only matters for the weighing category case.
            customer = new Customer(((ProductListPerCustomer) po).getCustomerID());
        }
        if (customer == null) {
            return null;
        }

        // The active lists are queried with false, which here asks for discount lists rather than
        // price lists.
        ArrayList discountLists = getAllActivePriceLists(customer, discountType, date, false);

        return findDiscount(discountType, discountLists, po, date);
    }

    @Override
    public GenericDiscount findDiscount(int discountType, ArrayList discountLists, PersistentObject po, Date date)
            throws ServerArchipelException {
        return findDiscount(discountType, discountLists, po, date, true);
    }

    @Override
    public GenericDiscount findDiscount(int discountType, ArrayList discountLists, PersistentObject po, Date date,
            boolean checkPriceApplicable) throws ServerArchipelException {

        // Callers that have already checked applicability can pass false to skip the repeated
        // check.
        if (checkPriceApplicable && !isPriceApplicable(discountType, po)) {
            return null;
        }

        if (discountLists == null || discountLists.size() == 0) {
            return null;
        }
    
        // Lists are tried in the order given, and the first one that gives a discount wins. Its
        // list priority is copied onto the discount. If no list matches, the result is null.
        Iterator it = discountLists.iterator();
        while (it.hasNext()) {
            DiscountListPerCustomer discountListPerCustomer = (DiscountListPerCustomer) it.next();
            
            GenericDiscount discount = null;
            if (discountListPerCustomer.getGeneralDiscountList() == null) {
                //if generalDiscountListID is null, it means that the discount is customer
                discount = findCustomerDiscount(discountType, po, date);
            } else {
                discount = findGeneralDiscount(discountType, discountListPerCustomer.getGeneralDiscountList(), po, date);
            }
            
            if (discount != null) {
                discount.setPriority(discountListPerCustomer.getPriority());
                return discount;
            }
        }
        
        return null;
    }

    @Override
    public void saveAllCustomerPrices(int priceType, PersistentObject parent, ArrayList prices) throws ServerArchipelException {
        saveAllCustomerPrices(priceType, parent, prices, false);
    }

    @Override
    public void saveAllCustomerPrices(int priceType, PersistentObject parent, ArrayList prices,
            boolean contractPrices) throws ServerArchipelException {
        
        // A null or empty list saves nothing. For contract prices this also means no contract
        // price list is created.
        if (prices == null || prices.isEmpty()) {
            return;
        }
        
        //choose the persistent delegate of prices
        IPersistenceDelegate pd = getPricePDForType(priceType);
        if (contractPrices) {
            if (parent instanceof ContractEmbTemp) {
                pd = pdContractEmbTempPrice;
            }
            if (parent instanceof ContractEmbTempLine) {
                // Type 7 line prices without a product are saved directly as contract emblem line
                // prices. All other contract line prices are saved through the contract's general
                // price list. The whole list is handed over there, and the per-price loop is
                // skipped.
                if (priceType == 7 
                        && ((ContractEmbTempLine)parent).getProduct() == null) {
                    pd = pdContractEmbTempLinePrice;
                } else {
                    //a contract pricelist will be associated with the contract
                    //then line prices will be saved for this pricelist
                    long contractID = ((ContractEmbTempLine)parent).getContractEmbTemp().getContractID();
                    Contract contract = new Contract(contractID);
                    pdContract.loadInfo(contract);
                    saveAllGeneralContractPrices(priceType, contract, prices);
                    return;
                }
            }
        }
        
        // The parent is set on each price before it is saved. A parent of the wrong type throws
        // ClassCastException.
        Iterator it = prices.iterator();
        GenericPrice gp = null;
        while (it.hasNext()) {
            gp = (GenericPrice) it.next();
            
            // set parent
            if (gp instanceof CustomerRentPrice) {
            	((CustomerRentPrice) gp).setProductListPerCustomer((ProductListPerCustomer)parent);
            }
            if (gp instanceof CustomerWashPrice) {
            	((CustomerWashPrice) gp).setProductListPerCustomer((ProductListPerCustomer)parent);
            }
            if (gp instanceof EmblemTemplateLinePrice) {
            	((EmblemTemplateLinePrice) gp).setEmblemTemplateLine((EmblemTemplateLine)parent);
            }
            if (gp instanceof EmblemTemplatePrice) {
            	((EmblemTemplatePrice) gp).setEmblemTemplate((EmblemTemplate)parent);
            }
            if (gp instanceof CustomerMinResValueAmount) {
            	((CustomerMinResValueAmount) gp).setProductListPerCustomer((ProductListPerCustomer)parent);
            }
            if (gp instanceof ContractEmbTempPrice) {
                ((ContractEmbTempPrice) gp).setContractEmbTemp((ContractEmbTemp)parent);
            }
            if (gp instanceof ContractEmbTempLinePrice) {
                ((ContractEmbTempLinePrice) gp).setContractEmbTempLine((ContractEmbTempLine)parent);
            }
            
            // save according to the db flag
            if (pd != null) {
                switch (gp.getDbFlag()) {
                case 'I':
                    if (parent instanceof ProductListPerCustomer) {
                        // The size billing group must be set before create, so it is saved with
                        // the row. The special copies are created after create, so each one copies
                        // the finished base price.
                        setSizeBillingGroup(parent, gp); 
                        pd.create(gp);
                        if (gp instanceof CustomerRentPrice) {
                            createSpecialCustomerRentPrices((ProductListPerCustomer)parent, (CustomerRentPrice)gp);
                        } else if (gp instanceof CustomerSalesPrice) {
                            createSpecialCustomerSalesPrices((ProductListPerCustomer)parent, (CustomerSalesPrice)gp);
                        } else if (gp instanceof CustomerReplacementPrice) {
                            createSpecialCustomerReplacementPrices((ProductListPerCustomer)parent, (CustomerReplacementPrice)gp);
                        }
                    } else {
                        pd.create(gp);
                    }
                    break;
                case 'U':
                    pd.store(gp);
                    break;
                case 'D':
                    pd.remove(gp.getID());
                    break;
                }
            }
        }
    }

    @Override
    public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices)
            throws ServerArchipelException {
        // An existing contract price list has its lines replaced and stored. Otherwise a new
        // active, default general list is built from the contract's code, currency and user group.
        // A contract price list is then created covering the contract's start and end dates.
        ContractPriceList cpl = pdContractPriceList.getGeneralPriceListForContract(priceType, contract, true);
        if (cpl != null) {
            cpl.getGeneralPriceList().setPriceLines(prices);
            pdGeneralPriceList.actionsAfterStorePO(cpl.getGeneralPriceList());
            
        } else {
            GeneralPriceList generalpricelist = new GeneralPriceList();
            generalpricelist.setPriceType(priceType);
            generalpricelist.setCode(contract.getCode());
            generalpricelist.setDescription(contract.getDescription());
            generalpricelist.setActive(true);
            generalpricelist.setAutoPriceUpdate(true);
            generalpricelist.setPriceIndexCode(null);
            generalpricelist.setCurrency(contract.getCurrency());
            generalpricelist.setSystemUserID(getSession().getSysUserProfile().getID());
            generalpricelist.setTimestamp(new Timestamp(System.currentTimeMillis()));
            generalpricelist.setUsage(1);
            generalpricelist.setUserGroup(contract.getUserGroup());
            generalpricelist.setDefaultPriceList(true);
            generalpricelist.setPriceLines(prices);
            // The general list is created first, because the new contract price list refers to it.
            pdGeneralPriceList.create(generalpricelist);
            
            cpl = new ContractPriceList();
            cpl.setContract(contract);
            cpl.setGeneralPriceList(generalpricelist);
            cpl.setStartDate(contract.getStartDate());
            cpl.setEndDate(contract.getEndDate());
            cpl.setAgreed(true);
            cpl.setSystemUserID(getSession().getSysUserProfile().getID());
            cpl.setTimestamp(new Timestamp(System.currentTimeMillis()));
            cpl.setPriceType((short)priceType);
            pdContractPriceList.create(cpl);
        }
        
        return cpl;
    }
    
    
    
	/**
	 * Check if we should charge size surcharge. If yes, set it by size billing group.
	 * @param parent
	 * @param gp
	 * @throws ServerArchipelException 
	 */
	@Override
	public void setSizeBillingGroup(PersistentObject parent, GenericPrice gp) throws ServerArchipelException {
	    
	    // Only rent, sales and replacement prices carry a size billing group. Other price types
	    // are left unchanged.
	    if (!( gp instanceof CustomerRentPrice 
	            || gp instanceof CustomerSalesPrice || gp instanceof CustomerReplacementPrice)) {
	        return;
	    }
        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(((ProductListPerCustomer) parent)
                .getCustomer().getID());
	    if (hasChargeSpecialSize() && customerUsesSPecialPrices) {
	        // The "*" size maps to the standard size billing group. Every other size uses the
	        // default group for that product and size. Nothing is set unless the system charges
	        // special sizes and the customer uses size surcharge pricing.
	        if ("*".equals(((ProductListPerCustomer) parent).getSizeDefinition().getCode())) {
	            SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
	            setBillingGroupsForSpecialPrices(gp, standardSizeBillingGroup);
	        } else {
	            setBillingGroupsForSpecialPrices(gp, productService.getDefaultSizeBillingGroupForProductSize(
	                    ((ProductListPerCustomer) parent).getProduct().getID(), ((ProductListPerCustomer) parent)
	                            .getSizeDefinition().getID()));
	        }
	    }
	}
	
    private void setBillingGroupsForSpecialPrices(GenericPrice gp, SizeBillingGroup standardSizeBillingGroup) {
        
        if (gp instanceof CustomerRentPrice) {
        	((CustomerRentPrice) gp).setSizeBillingGroup(standardSizeBillingGroup);
        }
        if (gp instanceof CustomerSalesPrice) {
        	((CustomerSalesPrice) gp).setSizeBillingGroup(standardSizeBillingGroup);
        }
        if (gp instanceof CustomerReplacementPrice) {
        	((CustomerReplacementPrice) gp).setSizeBillingGroup(standardSizeBillingGroup);
        }
    }    

    /**
     * For a "*" size, when the customer uses special size based surcharges, creates a copy of the rent price
     * for each size billing group of the product group with its surcharge percentage applied.
     */
    @Override
    public void createSpecialCustomerRentPrices(ProductListPerCustomer plpc, CustomerRentPrice customerRentPrice) throws ServerArchipelException {
        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer()
                .getID());
        // All four conditions must hold: the system charges special sizes, the size code is "*",
        // the customer uses size surcharge pricing, and the options include rent prices. Otherwise
        // no copies are made.
        if (!(hasChargeSpecialSize() && "*".equals(plpc.getSizeDefinition().getCode()) && customerUsesSPecialPrices && PriceTypeBySSChargeSpecialSize
                .isForRentPrice(getSSSizeSpecialChargeOptions()))) {
            return;
        }
        
        // If the product has no product group, this result is null and the next line fails. An
        // empty list of groups creates no extra prices.
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
        ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
            // Each size billing group gets its own copy, so the price object passed in keeps its
            // base price and its own size billing group. One rent price row is created per group
            // of the product group, besides the row the caller already created.
            CustomerRentPrice customerRentPriceCopy = (CustomerRentPrice) customerRentPrice.makeCopy();
            customerRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
            double price = customerRentPriceCopy.getPrice();
            // Worked example: a rent price of 10.00 with a 15% surcharge becomes 10.00 * 115 /
            // 100.0 = 11.50. A zero surcharge keeps the price, and a negative one lowers it. The
            // price is read from the copy, so each group is based on the original price and
            // surcharges never add up.
            customerRentPriceCopy.setPrice((price * (100+ sizeBillGroupPerPG.getSurchargePercentage()) / 100.0));        
            pdCustomerRentPrice.create(customerRentPriceCopy);
        }
    }
    
}
