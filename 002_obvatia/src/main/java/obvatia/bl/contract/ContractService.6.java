package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductSize pdProductSize;
	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
	private IPDProductGroup pdProductGroup;
	private IPDProductConversion pdProductConversion;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDClientProdFinishingMethod pdClientProdFinishingMethod;
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDSizeBillingGroup pdSizeBillingGroup;
	private ProductService productService;

	public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
		ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
		pdProductListPerCustomer.loadInfo(productListPerCustomer);

		// Each dependency check throws before any change is made, so a refused delete leaves
		// everything untouched. The message reports the count, for example three conversions.
		int noOfDependentRec = pdProductConversion.getNumberOfDependentRecords(productListPerCustomer);
		if (noOfDependentRec > 0)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are")
					+ " " + noOfDependentRec
					+ " " + getResourceBundle().getString("msgCancelProdConv"),
					getResourceBundle().getString("msgCannot_delete_"));

		noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 1);
		if (noOfDependentRec > 0)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are")
					+ " " + noOfDependentRec
					+ " " + getResourceBundle().getString("msgwearer_inventories"),
					getResourceBundle().getString("msgCannot_delete_"));

		noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 2);
		if (noOfDependentRec > 0)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are")
					+ " " + noOfDependentRec
					+ " " + getResourceBundle().getString("msgdelivery_variations"),
					getResourceBundle().getString("msgCannot_delete_"));

		noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 3);
		// Up to one standard delivery record is tolerated, so the threshold here is greater than
		// one, unlike the checks above.
		if (noOfDependentRec > 1)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are")
					+ " " + noOfDependentRec
					+ " " + getResourceBundle().getString("msgstandard_delivery"),
					getResourceBundle().getString("msgCannot_delete_"));

		// Runs before the remove so that the standard finishing method can be moved to another
		// entry, and client filters can be repointed, while this entry still exists. If it throws,
		// nothing has been deleted yet.
		processDeletingOrInactivatingResidentialPLPC(productListPerCustomer, true);

		pdProductListPerCustomer.remove(id);

		// Checked after the remove, so this is true only when another list entry for the same
		// customer and product still exists; false means the product is no longer listed for the
		// customer at all.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(),
				productListPerCustomer.getProduct().getID());

		// Always passed as false. The garment dispenser step sets its own copy when the deleted
		// size is the star size.
		boolean sizeStar = false;

		pdCustomer.loadInfo(productListPerCustomer.getCustomer());

		// Customer details are loaded just before this call because the step reads the garment
		// dispenser flag from the customer.
		processRemovingPLPCForGarmentDispenser(productListPerCustomer, bExists, sizeStar);
	}

	protected void processRemovingPLPCForGarmentDispenser(ProductListPerCustomer productListPerCustomer, boolean bExists,
			boolean sizeStar) throws ServerArchipelException {
		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
			pdProduct.loadInfo(productListPerCustomer.getProduct());
			if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2)
			{
				boolean bExistsSize = false;
				pdSizeDefinition.loadInfo(productListPerCustomer.getSizeDefinition());
				// A star size covers every concrete size of the product. A transaction is created
				// for each concrete size that no longer has its own list entry. Sizes coded "*"
				// are skipped so the star itself is not reported.
				if (productListPerCustomer.getSizeDefinition().getCode().equals("*")) {
					sizeStar = true;
					ArrayList sizes = pdProductSize.loadAll(productListPerCustomer.getProduct().getID());
					// A null size list means no per-size transactions are created; the
					// product-level check below still runs.
					if (sizes != null) {
						Iterator it = sizes.iterator();
						while (it.hasNext()) {
							ProductSize productSize = (ProductSize) it.next();
							if (!productSize.getCode().equals("*")) {
								bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(),
										productListPerCustomer.getProduct().getID(), productSize.getID());
								if (!bExistsSize) {
									createGDTransaction(
											34,
											productListPerCustomer.getCustomer(),
											productListPerCustomer.getProduct().getCode(),
											productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode(),
											null,
											null,
											productListPerCustomer.getProduct().getID());
								}
							}
						}
					}
				}
				// Only one specific size was removed, so only that size is checked for a remaining
				// entry.
				if (!sizeStar) {
					bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(),
							productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID());
					if (!bExistsSize) {
						createGDTransaction(34,
								productListPerCustomer.getCustomer(),
								productListPerCustomer.getProduct().getCode(),
								productListPerCustomer.getSizeDefinition().getLegacySizeCode() != null ? productListPerCustomer.getSizeDefinition().getLegacySizeCode()
										: productListPerCustomer.getSizeDefinition().getCode(),
								null,
								null,
								productListPerCustomer.getProduct().getID());
					}
				}
				// Product no longer listed for the customer
				if (!bExists) {
					createGDTransaction(32,
							productListPerCustomer.getCustomer(),
							productListPerCustomer.getProduct().getCode(),
							null,
							null,
							null,
							productListPerCustomer.getProduct().getID());
				}
			}
		}
	}

	protected void processDeletingOrInactivatingResidentialPLPC(ProductListPerCustomer productListPerCustomer, boolean delete) throws ServerArchipelException {
		Customer customer = productListPerCustomer.getCustomer();
		//Get the Client filter
		int clientFilter = pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer(customer.getID());
		if (clientFilter == 2) {
			long customerID = customer.getID();
			Product product = productListPerCustomer.getProduct();
			long productID = product.getID();
			//If Standard FM = Yes
			if (productListPerCustomer.getClientFilterStandardProductFm() == 1) {
				ABSResourceBundle resPLPC = getResourceBundle("ProductListPerCustomer_Res");
				long nonStandardFMID = pdProductListPerCustomer.getSingleNotStandardProductFinishingMethod(customerID, productID);
				//if there are non standard PLPC with multiple FM
				if (nonStandardFMID == 0L) {
					throw new ServerArchipelException(resPLPC.getString("msgThere_areMultipleNotStandardPLPC")
							+ "\r\n" + (delete ? resPLPC.getString("msgStandardFMDelete_NotAllowed") : resPLPC.getString("msgStandardFMInactive_NotAllowed")));
				} else if (nonStandardFMID > 0L) {
					// The only non-standard entry becomes the standard one, then client filters on
					// its finishing method are moved to the standard method and removed.
					pdProductListPerCustomer.updateStandardForProduct(nonStandardFMID);
					//Delete/Update all the item in Client filter
					removeAllClientProductFMFilter(customerID, productID, nonStandardFMID);
				}
			} else {
				//for FM in PLPC
				removeAllClientProductFMFilter(customerID, productID, productListPerCustomer.getFinishingMethod().getID());
			}
		}
	}

	protected void removeAllClientProductFMFilter(long customerID, long productID, long nonStandardFMID) throws ServerArchipelException {
		// The standard method is read after any reassignment above, so client records are
		// repointed to the current standard method.
		long finishingMethodID = pdProductListPerCustomer.getStandardFinishingMethodForCustomer(customerID, productID);
		ArrayList<Long> clientIDs = pdClientProdFinishingMethod.getALLClientProductFinishingMethodFilter(customerID, productID, nonStandardFMID);
		//Update all URI to standard FM
		for (long clinetID : clientIDs) {
			pdClientProdFinishingMethod.updateURIBeforeRemove(clinetID, productID, nonStandardFMID, finishingMethodID);
		}
		//delete All
		pdClientProdFinishingMethod.removeAllForPLPC(customerID, productID, nonStandardFMID);
	}

	/**
	 * Unknown types give an empty string, not an error.
	 */
	public String getTypeOfRentDesc(ABSResourceBundle res, int type) {
		switch (type) {
			case 1:
				return res.getString("Circulating_Inventory");
			case 2:
				return res.getString("Changes_per_week");
			case 3:
				return res.getString("Overuse");
			case 4:
				return res.getString("Frequency");
			case 5:
				return res.getString("Underuse");
			case 6:
				return res.getString("lblLease");
			case 7:
				return res.getString("lblCirculating_InventorySplit");
			case 8:
				return res.getString("Invoice_Frequency");
			default:
				return "";
		}
	}

	/**
	 * Only 10, 40 and 110 have descriptions; any other value gives an empty string.
	 */
	public String getInvoiceFrequencyDesc(ABSResourceBundle res, int frequencyNumber) {
		switch (frequencyNumber) {
			case 10:
				return res.getString("Weekly");
			case 40:
				return res.getString("4Weekly");
			case 110:
				return res.getString("Monthly");
			default:
				return "";
		}
	}

	/**
	 * Value 3 has no description and gives an empty string, as does any other unlisted value.
	 */
	public String getPriceTypeWashDesc(ABSResourceBundle res, int type) {
		switch (type) {
			case 1:
				return res.getString("lblAll");
			case 2:
				return res.getString("lblCOGonly");
			case 4:
				return res.getString("lblSplitPrice");
			case 5:
				return res.getString("lblHeavySoil");
			default:
				return "";
		}
	}

	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices) throws ServerArchipelException {

		// Surcharge rows are built only when both the module and the contract allow it. They are
		// appended to the same list, so the helper saves the originals and the surcharge rows
		// together.
		if (hasModuleChargeSpecialSize() && contract.isUseProdSizeSurchargePricing()) {
			// Billing groups are set before the surcharge rows are built, so each copy starts from
			// a price that already has its own group.
			setSizeBillingGroup(prices);
			List<GenericPrice> specialPrices = buildSpecialGeneralPrices(prices);

			prices.addAll(specialPrices);
		}

		IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		return pricesPDHelper.saveAllGeneralContractPrices(priceType, contract, prices);
	}

	private void setSizeBillingGroup(ArrayList prices) throws ServerArchipelException {
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (!(price instanceof GeneralRentPrice) && !(price instanceof GeneralSalesPrice) && !(price instanceof GeneralReplacementPrice)) {
				return;
			}
			// Read again on every pass through the loop.
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
			if (price instanceof GeneralRentPrice) {
				GeneralRentPrice rentPrice = (GeneralRentPrice) price;
				// A billing group already set by the caller is kept.
				if (rentPrice.getSizeBillingGroup() != null) {//Leave size billing group if filled
					continue;
				}
				// The star size always gets the standard billing group. Any other size gets the
				// product size's default group.
				if (rentPrice.getSizeDefinition().getID() == sizeStarID) {
					rentPrice.setSizeBillingGroup(standardSizeBillingGroup);

				} else {
					rentPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID()));
				}
			}
			if (price instanceof GeneralSalesPrice) {
				GeneralSalesPrice salesPrice = (GeneralSalesPrice) price;
				if (salesPrice.getSizeBillingGroup() != null) {//Leave size billing group if filled
					continue;
				}
				if (salesPrice.getSizeDefinition().getID() == sizeStarID) {
					salesPrice.setSizeBillingGroup(standardSizeBillingGroup);
				} else {
					salesPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID()));
				}
			}
			if (price instanceof GeneralReplacementPrice) {
				GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice) price;
				if (replacementPrice.getSizeBillingGroup() != null) {//Leave size billing group if filled
					continue;
				}
				if (replacementPrice.getSizeDefinition().getID() == sizeStarID) {
					replacementPrice.setSizeBillingGroup(standardSizeBillingGroup);
				} else {
					replacementPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(replacementPrice.getProduct().getID(), replacementPrice.getSizeDefinition().getID()));
				}
			}
		}
	}

	private List<GenericPrice> buildSpecialGeneralPrices(ArrayList prices) throws ServerArchipelException {
		List<GenericPrice> specialPrices = new ArrayList();
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (price instanceof GeneralRentPrice) {
				GeneralRentPrice rentPrice = (GeneralRentPrice) price;
				specialPrices.addAll(buildSpecialGeneralRentPrices(rentPrice.getProduct().getID(),
						rentPrice.getSizeDefinition().getCode(), rentPrice));
			} else if (price instanceof GeneralSalesPrice) {
				GeneralSalesPrice salesPrice = (GeneralSalesPrice) price;
				specialPrices.addAll(buildSpecialGeneralSalesPrices(salesPrice.getProduct().getID(),
						salesPrice.getSizeDefinition().getCode(), salesPrice));
			} else if (price instanceof GeneralReplacementPrice) {
				GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice) price;
				specialPrices.addAll(buildSpecialGeneralReplacementPrices(replacementPrice.getProduct().getID(),
						replacementPrice.getSizeDefinition().getCode(), replacementPrice));
			}
		}
		return specialPrices;
	}

	public List<GenericPrice> buildSpecialGeneralRentPrices(long productID, String sizeCode, GeneralRentPrice generalRentPrice) throws ServerArchipelException {
		List<GenericPrice> specialRentPrices = new ArrayList();
		// Only a star-size price produces surcharge rows, and only when the plant option includes
		// this price kind. In every other case the list is empty.
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
			//Load product group size billing groups
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				// Each billing group of the product group gets its own copy, so the original price
				// is not changed.
				GeneralRentPrice generalRentPriceCopy = (GeneralRentPrice) generalRentPrice.makeCopy();
				generalRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				//Calculate price on the percentage 
				double price = generalRentPriceCopy.getPrice();
				// The surcharge is a percentage on top of the base price. For example, 10.00 with
				// 15 gives 11.50, and 10.00 with -20 gives 8.00.
				generalRentPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);

				specialRentPrices.add(generalRentPriceCopy);
			}
			return specialRentPrices;
		}
		return specialRentPrices;
	}

	public List<GenericPrice> buildSpecialGeneralSalesPrices(long productID, String sizeCode, GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
		List<GenericPrice> specialSalesPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
			//Load product group size billing groups
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralSalesPrice generalSalesPriceCopy = (GeneralSalesPrice) generalSalesPrice.makeCopy();
				generalSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				//Calculate price on the percentage 
				double price = generalSalesPriceCopy.getPrice();
				generalSalesPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);

				specialSalesPrices.add(generalSalesPriceCopy);
			}
			return specialSalesPrices;
		}
		return specialSalesPrices;
	}

	public List<GenericPrice> buildSpecialGeneralReplacementPrices(long productID, String sizeCode, GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
		List<GenericPrice> specialReplacementPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
			//Load product group size billing groups
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralReplacementPrice generalReplacementPriceCopy = (GeneralReplacementPrice) generalReplacementPrice.makeCopy();
				generalReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				//Calculate price on the percentage 
				double price = generalReplacementPriceCopy.getPrice();
				generalReplacementPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);

				specialReplacementPrices.add(generalReplacementPriceCopy);
			}
			return specialReplacementPrices;
		}
		return specialReplacementPrices;
	}

	/**
	 * Any failure to read the plant setting is logged and treated as 0. The price type checks
	 * receive 0 in that case.
	 */
	private int getSSSizeSpecialChargeOptions() {
		Plant plant = getSession().getCurrentBusinessUnit().getPlant();
		try {
			return AppServer.getInstance().getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return 0;
	}

	/**
	 * Returns null when loading fails. The error is logged, not rethrown.
	 */
	public ArrayList getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		ArrayList priceLists = null;
		try {
			priceLists = pdGeneralPriceList.loadBothPricelists(sc, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return priceLists;
	}

	/**
	 * Find the prices for the image care product configured on the given contract.
	 */
	public ArrayList<GenericPrice> getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
		// This depends on the load succeeding. A null list from a failed load would fail at the
		// stream call.
		ArrayList<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		// Only the first price list of type 9 is used. Without one, the method returns null rather
		// than an empty list.
		GeneralPriceList gpl = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9).findFirst().orElse(null);
		// Prices are searched from today up to the application's maximum date.
		Date date = new Date(System.currentTimeMillis());
		if (gpl == null) {
			return null;
		} else {
			return getPricesPDHelper().findGeneralPrice(9, gpl, plpc, date, ABSUtil.getABSMaxDate(), true, true);
		}
	}

}
