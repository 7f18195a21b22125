package obvatia.bl.contract;

import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractBillingComments;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentBgProtection;
import obvatia.dal.contract.IPDContractComponentBilling;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentGrmSettings;
import obvatia.dal.contract.IPDContractComponentMisc;
import obvatia.dal.contract.IPDContractComponentPayment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductImageCare;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDPlantsPerRSContract;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionFM;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	private IPDProductListPerCustomer pdProductListPerCustomer;

	private IPDInternetOrder pdInternetOrder;

	private IPDCustomer pdCustomer;

	private IPDProduct pdProduct;

	private IPDPlant pdPlant;

	private IPDSizeType pdSizeType;

	private IPDDistributionPoint pdDistributionPoint;

	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	private IPDStandardDeliveryLine pdStandardDeliveryLine;

	private IPDRouteAssistantTransaction pdRouteAssistantTransaction;

	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	private IPDGarmentDispenser pdGarmentDispenser;

	private IPDGDTransaction pdGDTransaction;

	private IPDMatOrderingInfo pdMatOrderingInfo;

	private IPDSizeDefinition pdSizeDefinition;

	private IPDProductSize pdProductSize;

	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;

	private IPDContractsPerCustomer pdContractsPerCustomer;

	private IPDWearer pdWearer;

	private IPDUniqueItem pdUniqueItem;

	private IPDWearerInventory pdWearerInventory;

	private IPDStop pdStop;

	private IPDRouteStop pdRouteStop;

	private IPDPackingNoteLine pdPackingNoteLine;

	private IPDRoute pdRoute;

	private IPDUniqueItemFlag pdUniqueItemFlag;

	private IPDUniqueItemRoute pdUniqueItemRoute;

	private IPDCustomerActivities pdCustomerActivities;

	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;

	private IPDProductGroup pdProductGroup;

	private IPDGeneralRentPrice pdGeneralRentPrice;

	private IPDGeneralSalesPrice pdGeneralSalesPrice;

	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;

	private IPDProductConversion pdProductConversion;

	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;

	private IPDClientProdFinishingMethod pdClientProdFinishingMethod;

	private IPDContractPriceList pdContractPriceList;

	private IPDGeneralPriceList pdGeneralPriceList;

	private IPDSizeBillingGroup pdSizeBillingGroup;

	private ProductService productService;

	private IPDContractAttribute pdContractAttribute;

	private IPDContractProduct pdContractProduct;

	private IPDContractDiscountList pdContractDiscountList;

	private IPDContractProductAddBilling pdContractProductAddBilling;

	private IPDContractProductBilling pdContractProductBilling;

	private IPDContractCompliancy pdContractCompliancy;

	private IPDContractCustomer pdContractCustomer;

	private IPDContractProductPLPC pdContractProductPLPC;

	private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;

	private IPDContractProductOrderDelivery pdContractProductOrderDelivery;

	private IPDContractProductMiscellaneous pdContractProductMiscellaneous;

	private IPDContractProductBgProtection pdContractProductBgProtection;

	private IPDContractProductImageCare pdContractProductImageCare;

	private IPDAddress pdAddress;

	private IPDStatus pdStatus;

	private IPDContract pdContract;

	private IPDContractAmendment pdContractAmendment;

	private IPDContractPurchaseOrder pdContractPurchaseOrder;

	private IPDPlantsPerRSContract pdPlantsPerRSContract;

	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;

	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;

	private IPDContractComponentPayment pdContractComponentPayment;

	private IPDContractComponentBilling pdContractComponentBilling;

	private IPDContractBillingComments pdContractBillingComments;

	private IPDContractComponentBgProtection pdContractComponentBgProtection;

	private IPDContractComponentMisc pdContractComponentMisc;

	private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;

	private IPDContractPrice pdContractPrice;

	private IPDContractPOCustomer pdContractPOCustomer;

	private IPDCustomerCostReportPrice pdCustomerReportPrice;

	private IPDProductConversionLine pdProductConversionLine;

	private IPDDeliveryVariations pdDeliveryVariations;

	private IPDProductConversionFM pdProductConversionFM;

	private IPDCustomerRentPrice pdCustomerRentPrice;

	private IPDCustomerWashPrice pdCustomerWashPrice;

	private IPDCustomerRentDiscount pdCustomerRentDiscount;

	private IPDCustomerWashDiscount pdCustomerWashDiscount;

	private IPDWorkOrderLine pdWorkOrderLine;

	private IPDSoilTicketLine pdSoilTicketLine;

	/**
	 * Adds a standard delivery line with unique-constraint clashes caught, and without a route
	 * assistant transaction.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException {
		return addStandardDeliveryLine(obj, true, -1);
	}

	/**
	 * Same as the full form with no route assistant transaction (-1).
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException)
			throws ServerArchipelException {

		return addStandardDeliveryLine(obj, logUniqueConstrainedException, -1);
	}

	/**
	 * Creates or reuses the product list per distribution point entry, then creates the delivery
	 * line and its related lines. It then adds a matching line to every unprocessed internet order
	 * of the distribution point and optionally updates a route assistant transaction. Returns the
	 * ID of the main delivery line.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException,
			long routeAssistantTransaction_ID) throws ServerArchipelException {

		// The product list per distribution point is keyed by distribution point, product, size
		// definition and finishing method; an ID above zero means a row for that combination
		// already exists and is reused instead of created.
		long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(sdl.getProductListPerDistrPoint()
				.getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl
				.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint()
				.getFinishingMethod().getID());
		if (plpdpID > 0) {
			sdl.getProductListPerDistrPoint().setID(plpdpID);
			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
			pdProductListPerDistributionPoint.loadInfo(plpdp);
			sdl.getProductListPerDistrPoint().setAdjustCircInventory(
					sdl.getProductListPerDistrPoint().getAdjustCircInventory());
			// An existing row keeps the count sequence already stored for it, so re-adding a line
			// does not reorder the distribution point's count list.
			sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence());
			pdProductListPerDistributionPoint.store(sdl.getProductListPerDistrPoint());

		} else {
			// A new row goes to the end of the distribution point's count order: one past the
			// highest sequence used there, so with a current maximum of 7 it gets 8. The value is
			// narrowed to short when stored.
			int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sdl
					.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
			sdl.getProductListPerDistrPoint().setCountSequence((short) seq);

			// The row must be created first so it has an ID; the rental quantity and on-site
			// inventory adjustments below are stored against that ID.
			pdProductListPerDistributionPoint.create(sdl.getProductListPerDistrPoint());
			pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint()
					.getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
			pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint()
					.getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID());
		}

		// When the flag is set, a unique-constraint clash on the delivery line is caught here and
		// the method carries on with related lines and internet orders. Without the flag the
		// exception reaches the caller and nothing after this point runs.
		if (logUniqueConstrainedException) {
			try {
				pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
			} catch (UniqueConstrainedException e) {
			}
		} else {
			pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
		}

		if (sdl.getAllRelatedLines() != null) {
			for (Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator(); it.hasNext();) {
				StandardDeliveryLine sdl1 = it.next();
				// Related lines are forced onto the main line's product list entry, customer list
				// entry, standard delivery and active period, so they are created with the same
				// keys and dates whatever they carried before.
				sdl1.setProductListPerDistrPoint(sdl.getProductListPerDistrPoint());
				sdl1.setProductListPerCustomerID(sdl.getProductListPerCustomerID());
				sdl1.setStandardDelivery(sdl.getStandardDelivery());
				sdl1.setDateActive(sdl.getDateActive());
				sdl1.setDateInactive(sdl.getDateInactive());

				if (logUniqueConstrainedException) {
					try {
						pdStandardDeliveryLine.create(sdl1, logUniqueConstrainedException);
					} catch (UniqueConstrainedException e) {
					}
				} else {
					pdStandardDeliveryLine.create(sdl1, logUniqueConstrainedException);
				}
			}
		}

		// The season is cleared on the passed-in line after all delivery lines are created, so
		// callers get the object back without it.
		sdl.setSeason(null);

		// Add a line to every not yet processed internet order of this distribution point
		ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint(sdl
				.getProductListPerDistrPoint().getDistributionPoint().getID());
		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
			// -1 means the customer's language has not been loaded yet. The customer is read once,
			// from the first order that needs a line, and its language is reused for every later
			// order.
			long languageID1 = -1;
			// The plant language of the current business unit is the fallback when the product has
			// no description in the customer's language.
			Plant plant = new Plant(getSession().getCurrentBusinessUnit().getPlant().getID());
			pdPlant.loadInfo(plant);
			long languageID2 = plant.getLanguage().getID();
			while (it.hasNext()) {
				InternetOrder io = it.next();

				// A line is added only to orders whose date falls in the standard delivery line's
				// active period and on which the distribution point counts this product.
				if (sdl.isActive(io.getDate())) {
					if (sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
						ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
						pdProductListPerCustomer.loadInfo(plpc);

						if (languageID1 == -1) {
							pdCustomer.loadInfo(plpc.getCustomer());
							languageID1 = plpc.getCustomer().getLanguage().getID();
						}
						InternetOrderLine iol = new InternetOrderLine();

						iol.setProduct(sdl.getProductListPerDistrPoint().getProduct());
						iol.setSizeDefinition(sdl.getProductListPerDistrPoint().getSizeDefinition());
						iol.setFinishingMethod(sdl.getProductListPerDistrPoint().getFinishingMethod());
						iol.setType(sdl.getProductListPerDistrPoint().getOrderingMethod());
						if (sdl.getAllAmounts() != null) {
							Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
							while (itAmt.hasNext()) {
								AmountPerDay amount = itAmt.next();
								// Only the amount whose day number matches the order date's
								// weekday is copied; if several match, the last one wins, and if
								// none match the amount stays unset.
								if (amount.getDayNumber() == ABSUtil.getABSDayOfWeek(io.getDate())) {
									iol.setStandardDeliveryAmount(amount.getAmount());
								}
							}
						}

						// Customer-specific code and description on the product list per customer
						// take precedence over the product's own. The description is added with
						// type 'X'.
						if (plpc.getCustomCode() != null) {
							iol.getProduct().setCode(plpc.getCustomCode());
						}

						if (plpc.getCustomDescription() != null) {
							iol.getProduct().addDescription(
									new DescriptionObject('X', null, plpc.getCustomDescription()));
						} else {
							String description = pdProduct.getDescription(iol.getProduct().getID(), languageID1);
							if (description == null) {
								description = pdProduct.getDescription(iol.getProduct().getID(), languageID2);
							}
							iol.getProduct().addDescription(new DescriptionObject('X', null, description));
						}

						// The department is loaded on demand because the standard amount lookup
						// below needs its ID.
						if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
							pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint()
									.getDistributionPoint());
						}

						int stdAmount = 0;
						// With no amount for the order's weekday, 0 is passed as the standard
						// amount.
						if (iol.getStandardDeliveryAmount() != null) {
							stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer()
									.getID(), sdl.getProductListPerDistrPoint().getDistributionPoint()
									.getDepartment().getID(), iol.getStandardDeliveryAmount());
						} else {
							stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer()
									.getID(), sdl.getProductListPerDistrPoint().getDistributionPoint()
									.getDepartment().getID(), 0);
						}
						if (stdAmount == 0) {
							iol.setStandardDeliveryAmount(stdAmount);
						}

						// An error while adding the line to one order is caught so the remaining
						// orders still get their lines.
						try {
							pdInternetOrder.createLine(io.getID(), iol);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// A route assistant transaction is updated only when a positive ID is given; the shorter
		// overloads pass -1, which skips this step.
		if (routeAssistantTransaction_ID > 0) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, sdl);
		}

		return sdl.getID();
	}
}
