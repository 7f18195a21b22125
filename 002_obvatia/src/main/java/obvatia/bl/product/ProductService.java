package obvatia.bl.product;

import obvatia.bl.GenericService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientFinishingMethod;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProductService extends GenericService{

    private IPDProductSize pdProductSize;
    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDSizeDefinition pdSizeDefinition;    
    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDClientFinishingMethod pdClientFinishingMethod;
    private IPDClientProdFinishingMethod pdClientProdFinishingMethod;
    
	/**
	 * Returns the product's sizes minus the wildcard size whose code is "*". Returns null, not an
	 * empty list, when the size table gives null for the product.
	 */
	public ArrayList getAllSizeDefinitionsForProductWithoutStar (long productID) throws ServerArchipelException {
	    
		ArrayList sizeDefinitions = null;
		ArrayList AllSizes = pdProductSize.loadAll(productID);
		if (AllSizes == null) {
			return sizeDefinitions;
		}
		Iterator i = AllSizes.iterator();
		sizeDefinitions = new ArrayList(AllSizes.size());
		while (i.hasNext()) {
			ProductSize ps = (ProductSize)i.next();
			// The constant is on the left so that a size with a null code is kept rather than
			// causing a NullPointerException.
			if (!("*".equals(ps.getCode()))) {
				sizeDefinitions.add(ps);
			}
		}
		return sizeDefinitions;
	}	
	
	/**
	 * returns all finishing methods for a product including special charge finishing methods
	 * @param productID
	 * @return ArrayList: collection
	 */
	public ArrayList getAllFinishingMethodsForProduct (long productID) throws ServerArchipelException{
		return pdProductFinishingMethod.loadAll(productID);
	}		
	
	/**
	 * returns all finishing methods for a product without special charge finishing methods
	 * @param productID
	 * @return ArrayList: collection
	 */
	public ArrayList getAllFinishingMethodsForProductWithoutSpecialCharge (long productID) throws ServerArchipelException {
	    // The two false flags ask the finishing-method table to leave out the special charge
	    // methods that the one-argument loadAll includes.
	    return pdProductFinishingMethod.loadAll(productID, false, false);
	}
	
    /**
     *
     * returns the code and description of the Business Unit used to rent for the Product List Per Customer.
     *
     * @param customerID the ID of the customer (not -1)
     * @param productID the ID of the product (-1 if unknown)
     * @param sizeID the ID of the size (-1 if unknown)
     * @param finishingmethodID the ID of the finishingmethod (-1 if unknown)
     * @param checkCustActivity boolean whether to check the customer activity of the association between the
     *        product and the customer (yes or no)
     *
     * @return String
     * @throws ServerArchipelException
     */
    public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID,
        boolean checkCustActivity) throws ServerArchipelException {

        // The caller gets an empty string, never null, when no rent business unit is found either
        // on the product list entry or through the customer activity.
        String result = "";
        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCRentBU(customerID, productID, sizeID, finishingmethodID, null);
        // The rent business unit set on the product list entry wins. The customer activity is only
        // checked when that is missing and checkCustActivity is true.
        if (plpc.getRentBusinessUnit() != null) {

          BusinessUnit bu = new BusinessUnit(plpc.getRentBusinessUnit().getID());
          pdBusinessUnit.load(bu);
          result = bu.getCode() + " | " + bu.getDescription();
        } else if (checkCustActivity) {
            long buID = pdCustomerActivities.getCustActivityBURentForCustomerAndProduct(customerID, productID);
            // An ID of zero or less means the customer activity gives no rent business unit.
            if (buID > 0) {
                BusinessUnit bu = new BusinessUnit(buID);
                pdBusinessUnit.load(bu);
                result = bu.getCode() + " | " + bu.getDescription();
            }
        }

        return result;
    }	
		
	/**
	 * Builds a comma-separated list of the tables where the product, size and finishing method
	 * combination was found. Each name starts with a space, so all four flags give "
	 * PRODUCTLISTPERCUSTOMER, PRODUCTLISTPERDISTRIBPOINT, DELIVERYVARIATIONS, WEARERINVENTORY". No
	 * flags give "".
	 */
	public String composePSFMErrorMessage(boolean foundInPRODUCTLISTPERCUSTOMER,
			boolean foundInPRODUCTLISTPERDISTRIBPOINT,
			boolean foundInDELIVERYVARIATIONS, boolean foundInWEARERINVENTORY) {
		String strWarningT = "";
		if (foundInPRODUCTLISTPERCUSTOMER) {
			strWarningT = strWarningT.concat(" PRODUCTLISTPERCUSTOMER");
		}
		if (foundInPRODUCTLISTPERDISTRIBPOINT) {
			// A comma goes in only after an earlier name, so the list never starts with a comma.
			if (!strWarningT.equals("")) {
				strWarningT = strWarningT.concat(",");
			}
			strWarningT = strWarningT.concat(" PRODUCTLISTPERDISTRIBPOINT");
		}
		if (foundInDELIVERYVARIATIONS) {
			if (!strWarningT.equals("")) {
				strWarningT = strWarningT.concat(",");
			}
			strWarningT = strWarningT.concat(" DELIVERYVARIATIONS");
		}
		if (foundInWEARERINVENTORY) {
			if (!strWarningT.equals("")) {
				strWarningT = strWarningT.concat(",");
			}
			strWarningT = strWarningT.concat(" WEARERINVENTORY");
		}
		return strWarningT;
	}

	/**
     * gets the default sizeBillingGroup for a particular productID+sizedefinitionID
     * level 0 : sizeID from PRODUCTSIZE where PRODUCTSIZE.productID = productID Level 1 : sizeID from SIZEDEFINITION
     * @param productID
     * @param sizedefinitionID
     * @return the size billing group, or null when none is found
     */
    public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productID, long sizedefinitionID)
        throws ServerArchipelException {

        SizeBillingGroup sizeBillingGroup =
            pdProductSize.loadSizeBillingGroupForProductSize(productID, sizedefinitionID);
        // The product-specific billing group wins. The size definition's own group is used only
        // when the product has none for that size.
        if (sizeBillingGroup == null) {
            sizeBillingGroup = pdSizeDefinition.loadSizeBillingGroupForSpecificSize(sizedefinitionID);
        }

        return sizeBillingGroup;
    }

	public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter(long customerID, long productID, long languageID, long clientID) throws ServerArchipelException {
		int clientFilter = pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer(customerID);
		// A negative languageID falls back to the language of the current session.
		if (languageID < 0) {//in case the language is not set!
			languageID = AppServer.getCurrentSession().getCurrentLanguage().getID();
		}
		// 0: no client filter, 1: finishing methods per client, 2: product and finishing methods per client
		if (clientFilter == 0) {
			return pdFinishingMethod.getFinishingMethodsPerProduct(customerID, productID, languageID);
		}
		if (clientFilter == 1) {
			return getFinishingMethodsForClientFilterOnFM(customerID, productID, languageID, clientID);
		}
		if (clientFilter == 2) {
			return getFinishingMethodsForClientFilterOnProductFM(customerID, productID, languageID, clientID);
		}
		// Any client filter value other than 0, 1 or 2 gives an empty list rather than an
		// exception.
		return Collections.emptyList();
	}

	/**
	 * When in prefs the client filter on standard product and finishing -> client filter is 2. (PRODUCTANDFMPERCLIENT)
	 * Checks if chosen product and chosen client has a FM entry for that client. If so that's the FM that are retrieved, else the standard list.
	 * 
	 * <p>
	 * If there is no FM found, throw exception.
	 * </p>
	 * @param customerID
	 * @param productID
	 * @param languageID
	 * @param clientID
	 * @return 'standard' list of Finishing methods.
	 */
	private List<FinishingMethod> getFinishingMethodsForClientFilterOnProductFM(long customerID, long productID, long languageID, long clientID) throws ServerArchipelException {
		// The standard product is looked up before the client list. It is only used when the
		// client has no finishing methods for this product.
		long plpcIDStandard = pdProductListPerCustomer.getExistingStandardProduct(customerID, productID);

		List<FinishingMethod> clientProductFinishingMethodList = pdClientProdFinishingMethod.getFinishingMethodsPerProductFMFilter(customerID, productID, languageID, clientID );
		
		// Finishing methods specific to the client take precedence over the standard product's
		// finishing methods.
		if ( !clientProductFinishingMethodList.isEmpty()) {
			return clientProductFinishingMethodList;
		}
		else if (plpcIDStandard > 0) {
			return pdFinishingMethod.getFinishingMethodsForPLPC(plpcIDStandard, languageID);
		}
		else {
			// Neither client-specific nor standard finishing methods exist, so the caller gets an
			// error instead of an empty list.
			ABSResourceBundle resPLPC = getResourceBundle("ProductListPerCustomer_Res");
			throw new ServerArchipelException(resPLPC.getString("msgNotExistsStandardFM"));
		}
	}
	
	/**
	 * When in prefs the client filter on standard product and finishing -> client filter is 1. (FMPERCLIENT)
	 * Checks if the client has FM entries for the product. If so, those finishing methods are returned, else all finishing methods for the chosen product.
	 * 
	 * @param customerID
	 * @param productID
	 * @param languageID
	 * @param clientID
	 * @return list of finishing methods
	 */
	public List<FinishingMethod> getFinishingMethodsForClientFilterOnFM(long customerID, long productID, long languageID, long clientID) throws ServerArchipelException {
		List<FinishingMethod> clientFinishingMethodList = pdClientFinishingMethod.getFinishingMethodsPerClient(customerID, productID, languageID, clientID);
		if (!clientFinishingMethodList.isEmpty()) {
			return clientFinishingMethodList;
		}
		// Falls back to the unfiltered per-product list, which is the same result as client filter
		// 0.
		return pdFinishingMethod.getFinishingMethodsPerProduct(customerID, productID, languageID);
	}

}
