/*
 * Spring service that maintains customer product lists and their per-distribution-point lists,
 * standard delivery lines, garment dispenser transactions, delivery date and route lookups,
 * special-size prices, contract pricing and compliancy checks, contract creation, termination and
 * extension, purchase orders and finishing-method changes. Reads and writes go through the
 * persistence delegate fields, while settings, licensed modules and the current business unit come
 * from AppServer and the session. Many public methods run several delegate calls in a fixed order,
 * because later steps need IDs or rows written by earlier ones. Contracts of category 3 act as
 * primaries whose components, prices and terminations are copied to their linked category 1
 * secondaries. Long jobs report through a ProxyCallbackProgressListener and
 * ScheduledProcessLogFile, and several of them log errors instead of rethrowing them.
 */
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
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Activity;
import obvatia.callback.CallbackObject;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.util.SelectionCriteria;
import obvatia.bl.HelperService;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.stream.Collectors;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.util.ABSResourceBundle;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import java.util.Collections;
import java.util.Map;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.util.ExceptionHandler;
import java.util.HashMap;
import java.util.Hashtable;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;
import java.util.Calendar;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;

/**
 * Registered as a Spring service. Helper beans such as DeliverySchemeProcedures, PricesPDHelper
 * and LogProcessJob are fetched with Main.getBean inside each call rather than kept in fields.
 */
@Service
public class ContractService extends GenericService {

	/**
	 * Persistence delegates for each kind of record the methods below touch. Apart from these and
	 * productService the class keeps no fields, so calls share state only through what the
	 * delegates, the session and AppServer hold.
	 */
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

	/**
	 * Supplies the size definitions of a product without the star size and the default size
	 * billing group for a product and size pair, which the pricing and size-list methods use.
	 */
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

	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException {
		// Passes true and -1: a unique-constraint clash when creating the line is caught and
		// ignored, and no route assistant transaction is updated.
		return addStandardDeliveryLine(obj, true, -1);
	}

	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException)
			throws ServerArchipelException {

		// Same as the full overload with -1 as route assistant transaction, so the transaction
		// step at the end is skipped.
		return addStandardDeliveryLine(obj, logUniqueConstrainedException, -1);
	}

	/**
	 * Ensures the line's distribution-point product list exists, creates the line and any related
	 * lines, adds the new product to each open internet order of that distribution point, and
	 * finally links the route assistant transaction. The returned value is the ID of the main
	 * line, read from the object after its create call.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException,
			long routeAssistantTransaction_ID) throws ServerArchipelException {

		// Looks up an existing distribution-point product list by the four keys: distribution
		// point, product, size definition and finishing method. A positive result means a row
		// already exists and is reused instead of creating a second one.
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
			// The stored count sequence is copied onto the caller's object before storing, so an
			// update never moves the entry to a different position in the count order.
			sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence());
			pdProductListPerDistributionPoint.store(sdl.getProductListPerDistrPoint());

		} else {
			// A new entry is placed after the last one of its distribution point. For example, if
			// the highest sequence there is 7, the new entry gets 8. The value is narrowed to
			// short when set.
			int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sdl
					.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
			sdl.getProductListPerDistrPoint().setCountSequence((short) seq);

			// The product list must be created first: the rental quantity adjustments and on-site
			// inventories below are stored under its ID, which is read from the object after
			// create.
			pdProductListPerDistributionPoint.create(sdl.getProductListPerDistrPoint());
			pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint()
					.getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
			pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint()
					.getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID());
		}

		// With the flag set, a UniqueConstrainedException from create is swallowed, so an existing
		// line with the same unique key leaves the method to continue with the related lines and
		// orders. With the flag cleared the exception propagates to the caller.
		if (logUniqueConstrainedException) {
			try {
				pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
			} catch (UniqueConstrainedException e) {
			}
		} else {
			pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
		}

		if (sdl.getAllRelatedLines() != null) {
			// Each related line takes the main line's product list, customer product list ID,
			// standard delivery and active window before it is created, so they share the same
			// keys and lifespan.
			for (Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator(); it.hasNext();) {
				StandardDeliveryLine sdl1 = it.next();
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

		sdl.setSeason(null);

		// Add a line to every not yet processed internet order of this distribution point
		ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint(sdl
				.getProductListPerDistrPoint().getDistributionPoint().getID());
		// The internet order step runs only when open orders exist for the distribution point.
		// Zero orders or a null result skip it entirely.
		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
			// languageID1 holds the customer's language and stays -1 until the first matching
			// order loads the customer. languageID2 is the language of the session plant and
			// serves as fallback for product descriptions.
			long languageID1 = -1;
			Plant plant = new Plant(getSession().getCurrentBusinessUnit().getPlant().getID());
			pdPlant.loadInfo(plant);
			long languageID2 = plant.getLanguage().getID();
			while (it.hasNext()) {
				InternetOrder io = it.next();

				// An order gets a line only when its date lies within the delivery line's active
				// window and the distribution-point list counts the product on that date.
				if (sdl.isActive(io.getDate())) {
					if (sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
						// The customer product list is loaded anew for every matching order, since
						// its custom code and description feed each order line.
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
						// The standard amount comes from the AmountPerDay whose day number equals
						// the order date's day as returned by ABSUtil.getABSDayOfWeek. With no
						// matching day it stays unset; if several match, the last one in the list
						// wins.
						if (sdl.getAllAmounts() != null) {
							Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
							while (itAmt.hasNext()) {
								AmountPerDay amount = itAmt.next();
								if (amount.getDayNumber() == ABSUtil.getABSDayOfWeek(io.getDate())) {
									iol.setStandardDeliveryAmount(amount.getAmount());
								}
							}
						}

						// A custom code on the customer product list replaces the product code on
						// the product object used for the order line.
						if (plpc.getCustomCode() != null) {
							iol.getProduct().setCode(plpc.getCustomCode());
						}

						// Description order: the custom description if present, otherwise the
						// product description in the customer's language, then in the plant
						// language when the first is null. It is added with type 'X' and no
						// language.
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

						// The department is loaded only when missing, because its ID is needed for
						// the standard amount lookup just below.
						if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
							pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint()
									.getDistributionPoint());
						}

						// returnStdAmount gets the day amount picked above, or 0 when none was
						// found, together with line, date, customer and department.
						int stdAmount = 0;
						if (iol.getStandardDeliveryAmount() != null) {
							stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer()
									.getID(), sdl.getProductListPerDistrPoint().getDistributionPoint()
									.getDepartment().getID(), iol.getStandardDeliveryAmount());
						} else {
							stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer()
									.getID(), sdl.getProductListPerDistrPoint().getDistributionPoint()
									.getDepartment().getID(), 0);
						}
						// When the returned amount is 0 it replaces the day amount on the order
						// line. Any other result leaves the day amount chosen from AmountPerDay in
						// place.
						if (stdAmount == 0) {
							iol.setStandardDeliveryAmount(stdAmount);
						}

						// A failure while adding the line to one order is swallowed so the
						// remaining orders still receive theirs.
						try {
							pdInternetOrder.createLine(io.getID(), iol);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// Only positive IDs link the transaction. The -1 passed by the shorter overloads skips
		// this step.
		if (routeAssistantTransaction_ID > 0) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, sdl);
		}

		return sdl.getID();
	}

	/**
	 * Creates a customer product list and its standard delivery lines, then, depending on the
	 * customer, sends garment dispenser transactions, stores mat ordering info and links the entry
	 * to a matching contract product. Returns the new product list ID, which the delivery lines
	 * and the contract link depend on.
	 */
	public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		
		// Checked before the create below, so it tells whether the customer already had this
		// product in any product list. The garment dispenser step uses it to send transaction type
		// 30 only for a product new to the customer.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID());
		
		pdCustomer.loadInfo(plpc.getCustomer());
		// Makes sure the product group and activity rows exist for this customer and product
		// before the list entry is written.
		pdProduct.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
		if (updateActualCostReportPrice) {
			pdCustomerReportPrice.getActualPrice(plpc.getID(), new Date(System.currentTimeMillis()));
		}
		
		if (loadContractCode) {
			plpc.setContractCode(pdProductListPerCustomer.getContractCodeForPLPC(plpc.getID()));
		}
		
		// The delivery lines and the contract link below need this new ID, so they can only run
		// after the create.
		long id = pdProductListPerCustomer.create(plpc);
		
		if (routeAssistantTransaction_ID > 0) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, plpc);
		}

		// Works on copies with related lines flattened into the same list, so each related line is
		// created once as an ordinary line.
		ArrayList sdlLinesNew = reorganiseSDL(sdlLines);
		
		if (sdlLinesNew != null && sdlLinesNew.size() != 0) {
			Iterator it = sdlLinesNew.iterator();
			
			while (it.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
				
				// Only unsaved lines (ID -1) are created. Each one gets the new product list ID
				// first.
				if (sdl.getID() == -1) {
					sdl.setProductListPerCustomerID(id);
					
					// A product list with a unique location forces that location on every line.
					// Otherwise a line keeps its own location, and only a null or blank one is
					// filled from the product list.
					if (plpc.isUniqueLocation() && plpc.getLocation() != null) {
						sdl.setLocation(plpc.getLocation());
					} else if (sdl.getLocation() == null || "".equalsIgnoreCase(sdl.getLocation().trim())) {
						if (plpc.getLocation() != null) {
							sdl.setLocation(plpc.getLocation());
						}
					}
					
					// Called with false, so a unique-constraint clash propagates instead of being
					// ignored. The copies have no related lines, so nothing nested is created
					// here.
					addStandardDeliveryLine(sdl, false);
				}
			}
		}

		// Garment dispenser customers get dispenser transactions. A missing dispenser record is
		// logged and the whole block is skipped rather than failing the add.
		if (plpc.getCustomer().isUsesGarmentDispenser()) {
			CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(plpc.getCustomer().getID());
			boolean existsCustomerGarmentDispenser = true;

			try {
				pdCustomerGarmentDispenser.loadInfo(cgd);
			} catch (NoDataFoundException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				existsCustomerGarmentDispenser = false;
			}

			if (existsCustomerGarmentDispenser) {				
				pdProduct.loadInfo(plpc.getProduct());
				
				// Only products whose type of merchandise is 2 produce dispenser transactions.
				if (plpc.getProduct().getTypeOfMerchandise() == 2) {
					pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
					// Type 30 goes out only when the product was new for the customer. Its size
					// argument is the size code for dispenser interface 2 with a non-star size,
					// otherwise the size type code, which is read only for interfaces 5 and 6 and
					// stays null for the rest.
					if (!bExists) {
						pdCustomerGarmentDispenser.loadInfo(cgd);
						String sizeType = null;
						if (cgd.getInterfaceI() == 6 || cgd.getInterfaceI()==5) {
							sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
						}
						createGDTransaction(30, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI() == 2 && (plpc.getSizeDefinition() != null && !"*".equals(plpc.getSizeDefinition().getCode())) ? plpc.getSizeDefinition().getCode() : sizeType, "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
					
					// A star size sends one type 33 transaction per real product size, skipping
					// the star entry. A specific size sends a single one. In both cases the legacy
					// size code is used when present, otherwise the size code.
					if (plpc.getSizeDefinition().getCode().equals("*")) { //$NON-NLS-1$
						ArrayList sizes = pdProductSize.loadAll(plpc.getProduct().getID());
						
						if (sizes != null) {
							Iterator it = sizes.iterator();
							
							while (it.hasNext()) {
								ProductSize productSize = (ProductSize)it.next();
								
								if (!productSize.getCode().equals("*")) { //$NON-NLS-1$
									pdCustomerGarmentDispenser.loadInfo(cgd);
									createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), (productSize.getLegacySizeCode() != null) ? productSize.getLegacySizeCode():productSize.getCode(), ""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
								}
							}
						}
					} else {
						createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), (plpc.getSizeDefinition().getLegacySizeCode() != null) ? plpc.getSizeDefinition().getLegacySizeCode():plpc.getSizeDefinition().getCode(), ""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
				}
			}
		}

		if (matInfo != null) {
			pdMatOrderingInfo.createInfo(matInfo);
		}

		// With contract management licensed and a contract usage of 1, the new entry is linked to
		// the contract product matching customer, product, size and finishing method. No link is
		// made when none is found (ID not positive).
		if(hasModuleContractManagement() && plpc.getCustomer().getContractUsage() == 1){
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC();
			
			contractProductPLPC.setID(pdContractProduct.getContractProductForPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			
			if (contractProductPLPC.getID() > 0) {
				contractProductPLPC.setPlpc(new ProductListPerCustomer(id));
				pdContractProductPLPC.create(contractProductPLPC);
			}
		}

		return id;
	}

	//-- copies the lines and adds their related lines that are not yet in the list
	private ArrayList<StandardDeliveryLine> reorganiseSDL(ArrayList sdlLines) {
		// Returns null for a null or empty input. Otherwise the result has a copy of each given
		// line, with its related lines cleared, followed by copies of related lines not already
		// present by unique index.
		if (sdlLines == null || sdlLines.size() == 0) {
			return null;
		}
		
		ArrayList<StandardDeliveryLine> sdlLinesNew = new ArrayList<StandardDeliveryLine>();
		
		Iterator it = sdlLines.iterator();

		while (it.hasNext()) {
			StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
			StandardDeliveryLine sdlNew = (StandardDeliveryLine)sdl.makeCopy();
			sdlNew.setAllRelatedLines(null);
			sdlLinesNew.add(sdlNew);
		}
		
		// The second pass compares each related line against the whole new list, including related
		// lines added earlier. For example, lines A and C that both list B as related give A, C, B
		// with B only once.
		it = sdlLines.iterator();
		
		while (it.hasNext()) {
			StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();

			if (sdl.getAllRelatedLines() != null) {
				Iterator it1 = sdl.getAllRelatedLines().iterator();
				
				while (it1.hasNext()) {
					StandardDeliveryLine sdl1 = (StandardDeliveryLine)it1.next();

					boolean notFound = true;
					Iterator itx = sdlLinesNew.iterator();
					
					while (itx.hasNext()) {
						StandardDeliveryLine sdlx = (StandardDeliveryLine)itx.next();
						
						if (sdl1.equalsOnUniqueIndex(sdlx)) {
							notFound = false;
							break;
						}
					}
					
					if (notFound) {
						StandardDeliveryLine sdlNew = (StandardDeliveryLine)sdl1.makeCopy();
						sdlNew.setAllRelatedLines(null);
						sdlLinesNew.add(sdlNew);
					}
				}
			}
		}
		
		return sdlLinesNew;
	}
	
	public GDTransaction createGDTransaction(int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {
		// Builds the transaction without saving it. Passing -1 as business unit makes the builder
		// use the session's current business unit.
		return createGDTransaction(-1L, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
	}

	/**
	 * Builds and saves a transaction. It fails before building when the customer has no garment
	 * dispenser. The business unit is the processing unit customer activities give for this
	 * customer and product.
	 */
	public void createGDTransaction(int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate, long productID) throws ServerArchipelException {
		String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), false);
		if (gdCode==null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser")); //$NON-NLS-1$
		}
		long buID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), productID);
		GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
		gdTransaction.setGarmentDispenserCode(gdCode);
		pdGDTransaction.create(gdTransaction);
	}

	/**
	 * Builds a dispenser transaction: the given business unit when positive, else the session one;
	 * creation time now; export and accept dates empty; status looked up for "GD" and "10" in the
	 * session locale; wearer, card and counter fields cleared or zeroed. It is not saved here.
	 */
	public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {              
		GDTransaction gdTransaction = new GDTransaction();

		gdTransaction.setBusinessUnit(buID > 0 ? new BusinessUnit(buID) : getSession().getCurrentBusinessUnit());
		gdTransaction.setCustomer(customer);
		gdTransaction.setGdTransactionType(type);
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdTransaction.setExportDate(null);
		gdTransaction.setAcceptDate(null);
		gdTransaction.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale()))); //$NON-NLS-1$ //$NON-NLS-2$
		gdTransaction.setWearerNumber(0);
		gdTransaction.setWearerName(null);
		gdTransaction.setWearerDateActive(null);
		gdTransaction.setWearerDateInactive(null);
		gdTransaction.setDepartmentNumber(0);
		gdTransaction.setCardNumber(null);
		gdTransaction.setSex(null);
		gdTransaction.setFunctionCode(null);
		gdTransaction.setPrimaryID(null);
		gdTransaction.setLastIssueDate(null);
		gdTransaction.setProductCode(productCode);
		gdTransaction.setSizeCode(sizeCode);
		gdTransaction.setGradeCode(null);
		gdTransaction.setNumberOfWashings(0);
		gdTransaction.setCredit(0);
		gdTransaction.setChangesPerWeek(0);
		gdTransaction.setPersonalizedItem(false);
		gdTransaction.setWearerFirstName(null);
		gdTransaction.setProductDescription(productDescription);
		gdTransaction.setProductTransactionDate(productTransactionDate);
		// The dispenser code is the customer's first garment dispenser; without one this throws.
		gdTransaction.setGarmentDispenserCode(pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), false));
		if (gdTransaction.getGarmentDispenserCode()==null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
		}
		return gdTransaction;
	}

	/**
	 * Saves changes to a customer product list and carries them over to related data. The stored
	 * version is loaded first so old and new values can be compared; checks that may throw run
	 * before the store.
	 */
	public void updateProductListPerCustomer(
			ProductListPerCustomer productListPerCustomer,
			boolean updateUnderlyingSDLEndDate, boolean quitMat,
			boolean updateActualCostReportPrice) throws ServerArchipelException {
		boolean hasBDE = false;
		try {
			// A failing licence check counts as the BDE module being absent.
			hasBDE = AppServer.getInstance().hasModule("BDE");
		} catch (Exception ex) {
			hasBDE = false;
		}
		// The number of distribution points of the customer decides below whether delivery line
		// dates follow both new dates or only the end date.
		int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(productListPerCustomer.getCustomerID());
		
		ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
				
		// The stored row is read into a separate object before anything is written, so every
		// comparison below sees the values as they were.
		pdProductListPerCustomer.loadInfo(oldPLPC);
		
		// Turning the standard finishing method flag from 0 to 1 demotes any existing standard
		// entry of this product, then removes the client finishing method filters for the old
		// finishing method.
		if (oldPLPC.getClientFilterStandardProductFm() == 0 && (productListPerCustomer.getClientFilterStandardProductFm() == 1)) { 
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID());
			
			if (standardPLPCID > 0) { 
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID); 
			}
			
			pdClientProdFinishingMethod.removeAllForPLPC(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID(), oldPLPC.getFinishingMethod().getID());
		}
		
		// This branch runs when the lifespan shrinks: the start moves later or the end moves
		// earlier. For example, an old start on the 1st and a new start on the 10th compares below
		// zero and enters the branch.
		if (ABSUtil.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive()) < 0 || ABSUtil.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0) {
			Date today = Date.valueOf(LocalDate.now());

			// If the changed entry is not active today (it starts in the future or has already
			// ended), the residential client filter handling for inactivating runs, which may
			// throw when several non-standard finishing methods exist.
			if (ABSUtil.compareSQLDates(today, productListPerCustomer.getDateActive()) < 0 || ABSUtil.compareSQLDates(productListPerCustomer.getDateInactive(), today) < 0) {
				processDeletingOrInactivatingResidentialPLPC(oldPLPC, false);
			}

			// Counts customer prices that fall outside the new lifespan: rent prices always, wash
			// prices except for merchandise type 3. For example, 2 rent and 1 wash price give
			// "There are 3 ..." and the store is refused, unless the billing method is 4.
			int noRent = getPricesPDHelper().getNoOfPricesOutsidePLPCLifespan(productListPerCustomer, true);
			
			int noWash = 0;
				
			if (productListPerCustomer.getProduct().getTypeOfMerchandise() != 3) {
				noWash = getPricesPDHelper().getNoOfPricesOutsidePLPCLifespan(productListPerCustomer, false);
			}

			if (noRent + noWash > 0 && productListPerCustomer.getBillingMethod() != 4) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + (noRent + noWash) + " " + getResourceBundle().getString("msgRWOutside")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
		}
		// The actual cost report price is looked up for today and attached before the store when
		// the caller asks for it.
		if (updateActualCostReportPrice)	 {
			productListPerCustomer.setActualCostReportPrice( (CustomerCostReportPrice) pdCustomerReportPrice.getActualPrice(productListPerCustomer.getID(), new Date(System.currentTimeMillis())));
		}
		
		pdProductListPerCustomer.store(productListPerCustomer); 
		
		// Runs right after the store, with the saved values.
		pdProductListPerCustomer.updatePLPCForChargeRentOnStock(productListPerCustomer);

		// With a single distribution point the delivery lines take both new dates. With several,
		// only the end date is pushed, and only when the caller asks for it.
		if (noCP == 1) {
			pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive());
		} else if (updateUnderlyingSDLEndDate) {
			pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), null, productListPerCustomer.getDateInactive());
		}
		
		pdCustomer.loadInfo(productListPerCustomer.getCustomer());
		
		// For garment dispenser customers and merchandise type 2, a type 31 transaction is sent
		// when the custom description was added, removed or changed. Both sides are checked for
		// null before equals.
		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {

			pdProduct.loadInfo(productListPerCustomer.getProduct());

			if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2) {
				if ( (oldPLPC.getCustomDescription() == null && productListPerCustomer.getCustomDescription() != null) 
					|| (oldPLPC.getCustomDescription() != null && productListPerCustomer.getCustomDescription() == null) 
					|| (oldPLPC.getCustomDescription() != null && !oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription())) 

					) {
					createGDTransaction(31, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), null, ""+productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()), productListPerCustomer.getDateActive(), productListPerCustomer.getProduct().getID());		
				}
			}
		}

		// Quitting mats flags the unique items of this customer, product, size and finishing
		// method from the new inactive date.
		if (quitMat) {
			pdUniqueItem.putFlagForQuitMat(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getDateInactive(),
											productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), 
											productListPerCustomer.getFinishingMethod().getID());
		}

		// On reactivation the wearer inventories' returned quantities are updated. A star size is
		// passed as -1 for the first size argument and as the real ID for the second.
		if (productListPerCustomer.isReactivate()) {
			long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
			
			pdWearerInventory.updateWearerInventoryReturnedQty(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), (productListPerCustomer.getSizeDefinition().getID() == sizeStarID) ? (-1) : productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());
		}
		
		if (hasBDE) {
			// The null-safe comparison fires when either side holds a location the other does not
			// equal, including a location removed or newly set, and then moves the delivery lines
			// from the old location to the new one.
			if (productListPerCustomer.getLocation() != null && !productListPerCustomer.getLocation().equals(oldPLPC.getLocation()) || oldPLPC.getLocation() != null && !oldPLPC.getLocation().equals(productListPerCustomer.getLocation())) {
				pdStandardDeliveryLine.updateStandardDeliveryLineLocation(productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
			}
		}
		
		//-- if VEN then recalc end date for rent procedures if the residual value scheme changed
		if (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {

		// A residual value scheme change in either direction, null included, triggers the
		// recalculation. A star size becomes a null size bound and a missing scheme becomes -1.
		// Customer and product are passed as both lower and upper bound, so only this pair is
		// recalculated.
		if (productListPerCustomer.getResidualValueScheme() != null && !productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme()) 
		|| oldPLPC.getResidualValueScheme() != null && !oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme()) ) {
					    	
		   String sizeDef =	"*".equals(productListPerCustomer.getSizeDefinition().getCode()) ? null : productListPerCustomer.getSizeDefinition().getCode();
		   long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? - 1 : productListPerCustomer.getResidualValueScheme().getID();	
		   RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
		   r.doRecalculate(null, productListPerCustomer.getCustomer().getNumber(), productListPerCustomer.getCustomer().getNumber(), 
			  productListPerCustomer.getProduct().getCode(), productListPerCustomer.getProduct().getCode(),
			  sizeDef, sizeDef, null, null,false, residualValueSchemeId);
						    	
		 }
						    	
	   }
		
	}

    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays) throws ServerArchipelException {
        // Delegates to DeliverySchemeProcedures, fetched as a bean on every call.
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays);
    }

    /**
     * Returns a two-element list: the delivery date first, then the route or null. Without route
     * stops for customer, delivery point and current plant, the first scheme date comes back with
     * null.
     */
    public ArrayList getNextDeliveryDateAndRouteWithRouteStop(Date date, long customerID, long departmentID,
            int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        ArrayList list = new ArrayList<>(2);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                typeOfMerchandise, checkNonBusinessDays);
        if (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID,
                getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }
        // If the first date already has a route stop, its route is returned with that date.
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            return list;
        }
        date = firstDeliveryDate;
        // look ahead day by day for the next delivery date that has a route stop
        for (int contor = 1; contor < 200; contor++) {
            // The search start moves forward one day per step from the previous start, not from
            // the found delivery date, so the same delivery date may be checked several times. At
            // most 199 steps are taken.
            date = ABSUtil.getDatePlusDays(date, 1);
            Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                    typeOfMerchandise, checkNonBusinessDays);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                list.add(deliveryDate);
                list.add(rs.getRoute());
                return list;
            }
        }
        // When no step finds a route stop, the first scheme date is returned with a null route.
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }

    /**
     * Same search as the list variant but returns only the date: the first scheme date when there
     * are no route stops or none is found within 199 steps, otherwise the first scheduled date
     * that has a route stop.
     */
    public Date getNextDeliveryDateWithRouteStop(Date date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                typeOfMerchandise, checkNonBusinessDays);
        if (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID,
                getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            return firstDeliveryDate;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            return firstDeliveryDate;
        }
        date = firstDeliveryDate;
        // look ahead day by day for the next delivery date that has a route stop
        for (int contor = 1; contor < 200; contor++) {
            date = ABSUtil.getDatePlusDays(date, 1);
            Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID,
                    typeOfMerchandise, checkNonBusinessDays);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                return deliveryDate;
            }
        }
        return firstDeliveryDate;
    }

    /**
     * Finds the next delivery date for a customer and delivery point and the route serving it,
     * taking stops moved in or out into account. Returns a DTO of route and date; the route is
     * null when the customer has no route stops or the stop is not visited. It returns null when
     * the 199-step search finds nothing.
     */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(Date startDate, long processingPlantID,
            long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)
            throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Plant processingPlant = new Plant(processingPlantID);
        // The first date always uses non-business-day checking, moved-in stops and a one-day
        // look-ahead, with no department (-1), whatever checkNonBusinessDays says.
        Date firstDeliveryDate = getNextDeliveryDateWithinTrans(startDate, customerID, -1L, typeOfMerchandise, true,
                true, 1L, deliveryPointID);
        // A moved stop of kind 3 between the start and the first date replaces that date with the
        // moved stop's driving date, and its route stop is used below.
        Stop s = pdRoute.getNextDateFromMovedStops(startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if (s != null) {
            firstDeliveryDate = s.getRouteControl().getDrivingDate();
        }
        DTORouteDeliveryDateInfo dto = null;
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, processingPlantID);
        if (noOfRouteStops <= 0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }
        RouteStop routeStop = null;
        if (s != null) {
            routeStop = s.getRouteStop();
        } else {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID,
                    deliveryPointID, processingPlant, 0L);
        }
        if (routeStop != null) {
            // Without a moved stop, a route stop whose route is missing or not visited on that
            // date yields the date with no route.
            if (s == null && (routeStop.getRoute() == null
                    || !pdRoute.isRouteStopVisited(firstDeliveryDate, customerID, routeStop.getRoute().getID()))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            // The route comes from the moved stop's route control when one was found, otherwise
            // from the route stop.
            dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(),
                    firstDeliveryDate);
            return dto;
        }
        Date deliveryDate = null;
        startDate = firstDeliveryDate;
        // look ahead day by day for the next delivery date that has a route stop or a moved stop
        for (int contor = 1; contor < 200; contor++) {
            // Each step checks the next scheduled date after a start one day later, first for a
            // moved stop, then for a regular route stop for the processing plant. The first hit is
            // returned.
            startDate = ABSUtil.getDatePlusDays(startDate, 1);
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, -1L, typeOfMerchandise,
                    checkNonBusinessDays, -1L);
            s = pdRoute.getNextDateFromMovedStops(startDate, deliveryDate, customerID, 3, deliveryPointID);
            if (s != null) {
                deliveryDate = s.getRouteControl().getDrivingDate();
                routeStop = s.getRouteStop();
            } else {
                routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID,
                        processingPlant, 0L);
            }
            if (routeStop != null) {
                dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(),
                        deliveryDate);
                return dto;
            }
        }
        return dto;
    }

    /**
     * With a wearer, the delivery point of the wearer's employment is looked up and the
     * route-stop-aware search is used. Without one, the given scheme procedures give the plain
     * next date and the delivery point stays -1.
     */
    public Date getNextDeliveryDate(DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, Date startDate,
            long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
            throws ServerArchipelException {
        long deliveryPointID = -1L;
        Date nextDeliveryDate = null;
        if (wearerID > 0L) {
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(startDate, customerID, departmentID, typeOfMerchandise,
                    checkNonBusinessDays, deliveryPointID);
        } else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, departmentID,
                    typeOfMerchandise, checkNonBusinessDays);
        }
        return nextDeliveryDate;
    }

    /**
     * Returns the next delivery date, or a moved-in stop's driving date when one applies. Any
     * failure is handled and null is returned instead of an exception.
     */
    public Date getNextDeliveryDateWithinTrans(Date date, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID)
            throws ServerArchipelException {
        Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise,
                    checkNonBusinessDays);
            if (lookForStopMovedin) {
                Stop s = null;
                Stop sMovedOutForDate = null;
                boolean existsMovedOutStopForDate = false;
                // The moved-out lookup (kind 2) runs only when addNrDays is positive. It only
                // tells whether a stop moved out from the start date exists.
                if (addNrDays > 0L) {
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = sMovedOutForDate != null;
                }
                // If the start date itself was the delivery date but its stop moved out, the
                // moved-in search spans to the delivery date after start plus addNrDays. For
                // example, start Monday, delivery Monday moved out, addNrDays 1: the search ends
                // at the delivery date found from Tuesday.
                if (addNrDays > 0L && existsMovedOutStopForDate && ABSUtil.getDaysBetween(date, nextDeliveryDate) == 0) {
                    Date nextDeliveryDatePlusNr = getNextDeliveryDate(ABSUtil.getDatePlusDays(date, (int) addNrDays),
                            customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                } else {
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDate, customerID, deliveryPointID);
                }
                if (s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }
        } catch (Exception ex) {
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }

    /**
     * Saves a rental quantity adjustment. Coming from the route assistant with an unsaved
     * distribution-point product list, that list is first found or created as in
     * addStandardDeliveryLine, and a newly created one also gets its missing standard delivery
     * lines.
     */
    public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID)
            throws ServerArchipelException {
        RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
        if (routeAssistantTransaction_ID > 0L && rqa.getProductListPerDistributionPoint() != null
                && rqa.getProductListPerDistributionPoint().getID() < 0L) {
            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(rqa.getProductListPerDistributionPoint()
                    .getDistributionPoint().getID(), rqa.getProductListPerDistributionPoint().getProduct().getID(),
                    rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
                    rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            // An existing list is reused with its stored count sequence, so the count order is
            // unchanged.
            if (plpdpID > 0L) {
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
                pdProductListPerDistributionPoint.loadInfo(plpdp);
                rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
                pdProductListPerDistributionPoint.store(rqa.getProductListPerDistributionPoint());
            } else {
                // A new list goes after the distribution point's highest sequence, for example 4
                // becomes 5, and missing standard delivery lines are created for the new ID.
                int seq = 1
                        + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(rqa.getProductListPerDistributionPoint()
                        .getDistributionPoint().getID());
                rqa.getProductListPerDistributionPoint().setCountSequence((short) seq);
                plpdpID = pdProductListPerDistributionPoint.create(rqa.getProductListPerDistributionPoint());
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                pdStandardDeliveryLine.createNotExistingSDL(plpdpID,
                        rqa.getProductListPerDistributionPoint().getProduct().getID(),
                        rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
                        rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            }
        }
        pdRentalQuantityAdjustment.create(rqa);
        // Only positive transaction IDs are linked to the adjustment.
        if (routeAssistantTransaction_ID > 0L) {
            pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, rqa);
        }
        return rqa.getID();
    }

    /**
     * Records lost business for a customer from the given inactive date: customer product lists,
     * product groups, wearers, delivery lines, and for a completely lost customer also the
     * customer, weighing categories, contracts, mat flags and stops. Errors are handled and
     * logged, not rethrown, and the progress end is reached only when every step succeeds.
     */
    public void recordLostBusiness(CallbackObject pl, Customer customer, boolean lostCompleteCustomer,
            Activity activity, long linactiveDate, GainLostReason lostReason, Competitor competitor,
            boolean markAllWearersAsInactive, long lflagStartDate) throws ServerArchipelException {
        Date inactiveDate = ABSUtil.fromLongToDate(linactiveDate);
        // A flag start date equal to the ABS maximum date means no flag; it becomes null and no
        // unique item flag is written below.
        Date flagStartDate = lflagStartDate == ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()) ? null
                : ABSUtil.fromLongToDate(lflagStartDate);
        try {
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            // The activity filter is its ID, or -1 when no activity is given.
            setProductListPerCustomerInactive(proxyPL, customer.getID(), activity != null ? activity.getID() : -1L,
                    inactiveDate, lostReason, competitor);
            // Product groups per customer are inactivated only for a real date, not for the ABS
            // maximum date.
            if (ABSUtil.compareSQLDates(inactiveDate, ABSUtil.getABSMaxDate()) != 0) {
                pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, customer, activity);
            }
            if (markAllWearersAsInactive) {
                pdWearer.setWearerInactive(customer, inactiveDate);
                pdWearerInventory.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(customer.getID());
            }
            // Delivery line end dates are set before lines starting after the inactive date are
            // deleted.
            pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(customer.getID(), inactiveDate, activity);
            pdStandardDeliveryLine.deleteFutureSDLofCustomer(customer.getID(), inactiveDate, activity);
            if (lostCompleteCustomer) {
                pdCustomer.setCustomerInactive(customer, inactiveDate);
                if (flagStartDate != null) {
                    pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customer.getID(), flagStartDate);
                }
                pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, customer, inactiveDate);
                // Contract usage 0 ends contracts per customer directly. Otherwise contract
                // customers are ended and the affected contracts are listed in a log file.
                if (customer.getContractUsage() == 0) {
                    pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate, lostReason,
                            competitor);
                } else {
                    ArrayList arrayCust = pdContractCustomer.setContractsCustomerMasterAcc(proxyPL, customer,
                            inactiveDate);
                    if (arrayCust != null && arrayCust.size() > 0) {
                        Iterator it = arrayCust.iterator();
                        ScheduledProcessLogFile logOk = null;
                        logOk = new ScheduledProcessLogFile("RecordLostBusiness",
                                ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), "_Ok", 3);
                        // The log has column widths 30, 15 and 15 for contract, sign date and
                        // start date, under a 70-dash rule. Each row shows code and description,
                        // then both dates in dd-MMM-yyyy.
                        logOk.addMessageLine(new StringBuilder(String.valueOf(ABSUtil.rightPad(getResourceBundle()
                                .getString("msgContract"), 30, ' ')))
                                .append(ABSUtil.rightPad(getResourceBundle().getString("msgSignDate"), 15, ' '))
                                .append(ABSUtil.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' '))
                                .toString());
                        logOk.addMessageLine(ABSUtil.rightPad("-", 70, '-'));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        while (it.hasNext()) {
                            Contract contract = (Contract) it.next();
                            logOk.addMessageLine(new StringBuilder(String.valueOf(ABSUtil.rightPad(new StringBuilder(String.valueOf(contract.getCode()))
                                    .append(" ").append(contract.getDescription()).toString(), 30, ' ')))
                                    .append(ABSUtil.rightPad(dateFormat.format(contract.getSignDate()), 15, ' '))
                                    .append(ABSUtil.rightPad(dateFormat.format(contract.getStartDate()), 15, ' '))
                                    .toString());
                            ABSUtil.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
                        }
                        if (logOk != null) {
                            logOk.end();
                        }
                    }
                }
                // Quit-mat flags are set only when the plant has the MATSTORAGE module and auto
                // flag 13 exists for the plant. The plant ID is -1 when session, business unit or
                // plant is missing.
                if (AppServer.getInstance()
                        .hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE")
                        && AppServer.getInstance()
                        .getAutoFlag(13,
                        getSession() != null && getSession().getCurrentBusinessUnit() != null
                        && getSession().getCurrentBusinessUnit().getPlant() != null
                        ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1L) != null) {
                    pdUniqueItem.putFlagForQuitMat(customer.getID(), inactiveDate);
                }
                pdStop.setStopsInactive(proxyPL, customer, inactiveDate);
            }
            proxyPL.endProcess(getSession());
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * With the buyout charge module licensed, each affected customer product list gets the new
     * inactive date in memory and is processed with its previous date first. Then all entries of
     * the customer and activity are inactivated in one call.
     */
    private void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID,
            long activityID, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws SQLException,
            ServerArchipelException {
        if (hasModuleMerchandiseBuyoutCharge()) {
            List<ProductListPerCustomer> plpcsWithMBYO = pdProductListPerCustomer.getPLPCsForInactivateCustomerWithMBYO(customerID,
                    activityID, inactiveDate);
            if (!ABSUtil.isEmpty(plpcsWithMBYO)) {
                MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                for (ProductListPerCustomer plpc : plpcsWithMBYO) {
                    Date oldDateInactive = plpc.getDateInactive();
                    plpc.setDateInactive(inactiveDate);
                    mbyoProcessing.processingForPLPC(plpc, oldDateInactive);
                }
            }
        }
        pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, customerID, activityID, inactiveDate,
                lostReason, competitor);
    }

	/**
	 * Replaces standard delivery amounts with averages of past packing note lines for each
	 * customer selected for this plant, over the number of weeks in setting WEEKSAVGCALCDELSTD.
	 * Results and problems go to an ok log and a failed log, both closed in the finally block.
	 * Failures are handled, not rethrown.
	 */
	public void averageCalculationStandardDeliveries(PlantProcess plantprocess) throws Exception
	{
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;		
		
		try
		{		
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
			// Only log destinations above -1 and other than 1 tie the ok log to the plant
			// process's job ID. The failed log always uses destination 1 with no job.
			if (settingLogDestination > -1 && settingLogDestination != 1)
			{				
				if (plantprocess.getAbsLogProcessJob() != null)
					absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID();
			}
			
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			logOk.addMessageLinePlusNewLine("");
			
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 0, -1L, 1);
											
			// check the module in the license
			boolean hasModule = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
			// Without the AVERAGEBASEDSTANDARDS licence for the plant the job writes the reason to
			// both logs and ends.
			if (!hasModule)
			{
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " " + "AVERAGEBASEDSTANDARDS" + " " + getResourceBundle().getString("msgNot_in_license"), 3);
				logFailed.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " " + "AVERAGEBASEDSTANDARDS" + " " + getResourceBundle().getString("msgNot_in_license"), 3);				
				return;
			}

			int noWeeks = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "WEEKSAVGCALCDELSTD");
			// AVERAGEBASEDCALC value 1 averages delivered amounts; any other value averages
			// to-be-delivered amounts.
			int settingAvgBasedCalc = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "AVERAGEBASEDCALC");
			// An average needs more than one week. A setting of 0 or 1 is reported in both logs
			// and nothing is updated.
			if (noWeeks > 1)
			{
				ArrayList customers = pdCustomer.getAllCustomersForAverageCalcDelStd(plantprocess.getPlant().getID());
				if (customers == null || customers.size() == 0)
				{
					logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
					return;
				}

				Customer cust = null;
				int noRec = 0;
				for (Iterator it = customers.iterator(); it.hasNext();)
				{
					cust = (Customer) it.next();
					noRec = 0;

					logOk.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber() + " " + cust.getName());

					// The window ends today and starts noWeeks weeks earlier; for 4 weeks a run
					// covers the last 28 days.
					java.sql.Date toDate = new java.sql.Date(System.currentTimeMillis());
					java.sql.Date fromDate = ABSUtil.getDatePlusWeeks(toDate, -noWeeks);
					
					ArrayList products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(cust.getID(), fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
					
					if (products == null || products.size() == 0)
					{
						logOk.addMessageLinePlusNewLine("\t" + getResourceBundle().getString("msgNo_products_found"));
					}
					else
					{
						// The prev values hold the key of the group being summed. -1 means no
						// group started yet.
						long prevDipID = -1l;
						long prevProdID = -1l;
						long prevSizeID = -1l;
						long prevFmID = -1l;
						int prevWeek = 0;
						int prevYear = 0;
						int prevDaynr = 0;
						
						int noDelDays = 0;
						int delAmnt = 0;
						
						int nrWeeks = 1;		
						int avg = 0;
						int weekAvg = 0;
						int totAvg = 0;
						PackingNoteLine pnl = null;
						for (Iterator itprod = products.iterator(); itprod.hasNext();)
						{
							pnl = (PackingNoteLine)itprod.next();

							// The loop expects lines grouped by distribution point, product, size
							// and finishing method. A change of any of them closes the previous
							// group and writes its average.
							if (prevDipID != pnl.getPackingNote().getDistributionPoint().getID() || prevProdID != pnl.getProduct().getID() || prevSizeID != pnl.getSizeDefinition().getID() || prevFmID != pnl.getFinishingMethod().getID())
							{
								if (prevDipID != -1)
								{
									// Standards based on 1 average per week: each week's mean is
									// an integer division, the weekly means are summed, and the
									// sum is divided by the number of weeks before
									// ABSUtil.roundUp. For example weeks of 10, 12 and 14 (mean
									// 12) and of 9 and 10 (mean 9) give 21 / 2 = 10.5 before
									// rounding.
									if (cust.getStandardsBasedOn() == 1)
									{
										//when its the end of a week calculate average delivery for this week and add it to totAvg (to gether with the nrOfWeeks)
										weekAvg = delAmnt / noDelDays;
										totAvg = totAvg + weekAvg;
										avg = (int) ABSUtil.roundUp(((double)totAvg / (double)nrWeeks));										
										logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);										
										nrWeeks = 1;
										weekAvg = 0;
										delAmnt = 0;
										totAvg = 0;									
									}
									else
									{
										//when it's the end of the days calculate the average
										avg = (int) ABSUtil.roundUp(((double)delAmnt / (double)noDelDays));										
										// Any other basis uses one average over all lines of the
										// group, for example 30 delivered over 4 days gives 7.5
										// before rounding.
										logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
									}
									// Basis 2 writes the average for the previous day number;
									// other bases pass -1, which applies it to the whole line. The
									// returned count adds to noRec.
									noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, (cust.getStandardsBasedOn() == 2 ? prevDaynr : -1), avg, toDate);
								}
								
								logOk.addMessageLinePlusNewLine("  " + getResourceBundle().getString("Product") + " " + pnl.getProduct().getCode() + " (dpID: " + pnl.getPackingNote().getDistributionPoint().getID() + ")");
							}
								
							// Basis 2 keeps one average per delivery day number, so a change of
							// day number writes the finished day and restarts the sums.
							if (cust.getStandardsBasedOn() == 2 && prevDipID != -1 && prevDaynr != pnl.getPackingNote().getDayNumber())
							{									
								//the day changed: store the average for the previous day
								avg = (int) ABSUtil.roundUp(((double)delAmnt / (double)noDelDays));																
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);								
								noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, prevDaynr, avg, toDate);
								delAmnt = 0;
								noDelDays = 0;
							}
							else if (cust.getStandardsBasedOn() == 1 && prevDipID != -1 && (prevYear != pnl.getPackingNote().getYear() || prevWeek != pnl.getPackingNote().getWeek()))
							{
								weekAvg = delAmnt / noDelDays;
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
								totAvg = totAvg + weekAvg;										
								nrWeeks = nrWeeks + 1;
								noDelDays = 0;
								delAmnt = 0;
							}
							
							// Each line adds one delivery day and its amount to the running sums
							// before the key is remembered.
							delAmnt = delAmnt + (settingAvgBasedCalc == 1 ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount());
							noDelDays = noDelDays + 1;								
							prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
							prevProdID = pnl.getProduct().getID();
							prevSizeID = pnl.getSizeDefinition().getID();
							prevFmID = pnl.getFinishingMethod().getID();
							prevYear = pnl.getPackingNote().getYear();
							prevWeek = pnl.getPackingNote().getWeek();
							prevDaynr = pnl.getPackingNote().getDayNumber();														
						}
						// The last group never meets a key change inside the loop, so it is
						// written here with the same formulas. A null pnl means there were no
						// lines.
						if (pnl != null)
						{
							if (cust.getStandardsBasedOn() == 1)
							{
								//calculate week avg and add to total avg
								weekAvg = delAmnt / noDelDays;
								totAvg = totAvg + weekAvg;
								//then divide the total average by the number of weeks to get the average value for the period
								avg = (int) ABSUtil.roundUp(((double)totAvg / (double)nrWeeks));
								logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);								
							}
							else
							{
								//calculate the average for the delAmnt
								avg = (int) ABSUtil.roundUp(((double)delAmnt / (double)noDelDays));
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);								
							}
							noRec = noRec + pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), (cust.getStandardsBasedOn() == 2 ? prevDaynr : -1), avg, toDate);									
						}
					}
					logOk.addMessageLinePlusNewLine("================== + ");
					logOk.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
				}
			}
			else
			{
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD =" + " " + noWeeks + " " + "." + " " + getResourceBundle().getString("msgNo_Average_can"), 3);
				logFailed.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD =" + " " + noWeeks + " " + "." + " " + getResourceBundle().getString("msgNo_Average_can"), 3);
			}
		}
		catch (Exception e)
		{		
			ExceptionHandlerServer.handle(e);					
		}
		finally
		{
			try
			{
				if (logOk != null)
					logOk.end();
				if (logFailed != null)
					logFailed.end();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	

	/** 
	 * returns the actual replacement price depending on the type as set on the residual value scheme in the plpc
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException
	{
		return calculateActualReplacementPrice(plpc, uif != null ? uif.getHistReplacementPriceFirstUse() : 0, uif != null ? uif.getHistReplacementPriceLastUse() : 0);		
	}	
	
	/**
	 * The scheme on the customer product list decides the source: type 1 the current replacement
	 * price (price type 3) for today, type 2 the historical price at first use, type 3 the one at
	 * last use. No list, no scheme or another type gives 0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, double histReplacementPriceFirstUse, double histReplacementPriceLastUse) throws ServerArchipelException
	{
		double replacementPrice = 0;
		if (plpc != null)
		{				
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			if (rvs != null)
			{
				if (rvs.getReplacementPriceType() == 1)
				{
					GenericPrice price = null;
					price = getPricesPDHelper().findPrice(3, plpc, new java.sql.Date(System.currentTimeMillis()));
					if (price != null)
						replacementPrice = price.getPrice();            								
				}
				else if (rvs.getReplacementPriceType() == 2)
				{	
					replacementPrice = histReplacementPriceFirstUse;            								
				}
				else if (rvs.getReplacementPriceType() == 3)
				{
					replacementPrice = histReplacementPriceLastUse;            								
				}
			}
		}	
		return replacementPrice;
	}	

	/**
	 * Ends an open temporary rent stop of a non-pool item's wearer inventory once the grace period
	 * in TEMPRENTSTOPGRACEPERIOD has passed. A missing setting is only logged and leaves the
	 * period at 0, so nothing is ended.
	 */
	public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, java.sql.Date currentDate) throws ServerArchipelException
	{
		int tempRentStopGracePeriod = 0;
		try
		{
			tempRentStopGracePeriod = AppServer.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
		}
		SelectionCriteria sc = new SelectionCriteria();
		// The item is read again from the store, and its stored pool flag decides the check below,
		// not the flag on the given object.
		sc.addCondition("UNIQUEITEM_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
		ArrayList<UniqueItem> list = pdUniqueItem.getCollection(sc);			
		if (list.size() > 0)
		{
			UniqueItem uiTemp = list.get(0);							
			// Only with a positive grace period, no lease weeks and a stored pool flag of 2.
			if (tempRentStopGracePeriod > 0 && uniqueItem.getLeaseWeeks() == null && uiTemp.getPoolItem() == 2)
			{
				WearerInventory wi = uniqueItem instanceof UniqueItemNonPool ? ((UniqueItemNonPool)uniqueItem).getWearerInventory() : null;
				if (uniqueItem instanceof UniqueItemNonPool && wi != null)
				{
					pdWearerInventory.loadInfo(wi);									
					// The rent stop must already have started (start not after the current date)
					// and still be open (end at the ABS maximum date).
					if (ABSUtil.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1 && ABSUtil.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSUtil.getABSMaxDate()) == 0)
					{	
						// compareSQLDates returns 1 when the first date is later. With a start on
						// the 1st and 14 grace days, a current date of the 16th is after the 15th,
						// so the end is set to the 16th and the item is recorded as the one that
						// ended it.
						if (ABSUtil.compareSQLDates(currentDate, ABSUtil.getDatePlusDays(wi.getTemporaryRentStopStartDate(), tempRentStopGracePeriod)) == 1)
						{
							wi.setTemporaryRentStopEndDate(currentDate);
							wi.setRentStopDeactivatedByItem_ID(uniqueItem.getID());
							pdWearerInventory.storeInfo(wi);											
						}
					}
				}
			}
		}
	}

	/**
	 * gets the product list per customer with its current prices; if no entry 
	 * is found and getDummy is set a dummy entry is created
	 */
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date, boolean getDummy) throws ServerArchipelException
	{
		// Finds the customer product list valid on the date and fills its current prices and
		// discounts. Without a list and with getDummy, an unsaved entry with billing method 3 is
		// priced instead. Without a list and without getDummy, null is returned.
		PricesPDHelper pdPrices = this.getPricesPDHelper();
		
		ProductListPerCustomer	productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		if (productListPerCustomer == null && getDummy)
		{
			productListPerCustomer = new ProductListPerCustomer();
			productListPerCustomer.setCustomerID(customerID);
			productListPerCustomer.setProduct(new Product(productID));
			productListPerCustomer.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			productListPerCustomer.setFinishingMethod(new FinishingMethod(finishingMethodID));
			productListPerCustomer.setBillingMethod(3);
		}
		if (productListPerCustomer != null)
		{
			//wash cost of goods price
			if (productListPerCustomer.getCurrentPrice(1) == null)
			{
				// The wash cost-of-goods flag on the helper is switched on only for the wash
				// lookups and off again afterwards.
				pdPrices.setWashCOGPriceSeparate(true);
				
				productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(1, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(1, productListPerCustomer, date));	
				
				pdPrices.setWashCOGPriceSeparate(false);				
			}
			
			//rent price
			// if special sizes are charged, look the price up for the requested size
			boolean shouldChargeSpecialRentPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customerID);
			// With special sizes charged for rent, the price is always looked up again on a copy
			// carrying the requested size, replacing any price already present; no discount is set
			// in this path.
			if (shouldChargeSpecialRentPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer)productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, plpcCopy, date));	
			}
			else if (productListPerCustomer.getCurrentPrice(2) == null) 
			{
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(2, pdPrices.findDiscount(2, productListPerCustomer, date));
			}

			//replacement price
			// if special sizes are charged, look the price up for the requested size
			boolean shouldChargeSpecialReplacementPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialReplacementPrice(customerID);
			if (shouldChargeSpecialReplacementPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer)productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, plpcCopy, date));	
			}
			else if (productListPerCustomer.getCurrentPrice(3) == null) 
			{
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(3, pdPrices.findDiscount(3, productListPerCustomer, date));
			}

			//sales price
			// if special sizes are charged, look the price up for the requested size
			boolean shouldChargeSpecialSalesPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialSalesPrice(customerID);
			if (shouldChargeSpecialSalesPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer)productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, plpcCopy, date));	
			}
			else if (productListPerCustomer.getCurrentPrice(4) == null) 
			{
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, productListPerCustomer, date));
				productListPerCustomer.setCurrentDiscount(4, pdPrices.findDiscount(4, productListPerCustomer, date));
			}

			// Price type 9 gets no discount and is looked up only when missing.
			if (productListPerCustomer.getCurrentPrice(9) == null)
				productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(9, productListPerCustomer, date));
		}	
		return productListPerCustomer;
	}

	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		// The wash cost-of-goods flag is switched on before the lookup and left on.
		PricesPDHelper pdPrices = getPricesPDHelper();
		pdPrices.setWashCOGPriceSeparate(true);
		return pdPrices.findPrice(priceType, po, date);
	}

	/**
	 * Retrieves the next delivery date and corresponding route stop information
	 * for a customer, using the delivery point of the wearer's employment. The
	 * delivery determination setting decides whether the delivery scheme or the
	 * unique item route determination is used.
	 *
	 * @param ldate               The start date as a long value.
	 * @param customerID          The ID of the customer.
	 * @param departmentID        The ID of the department.
	 * @param typeOfMerchandise   The type of merchandise being delivered.
	 * @param checkNonBusinessDays Whether to check for non-business days.
	 * @param wearerID            The ID of the wearer.
	 * @param plpcID              The PLPC ID used to determine the processing plant.
	 * @param useCustomerPlantWhenNoPlpc Whether to use the customer plant if no PLPC is provided.
	 * @return A DTO containing the next delivery date and route stop information.
	 * @throws ServerArchipelException If an error occurs during execution.
	 */
	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID,
			long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID,
			boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
		// The delivery determination of ScanProcedures decides the path: 0 uses the delivery
		// schemes and route stops, any other value asks the unique item route logic. The delivery
		// point comes from the wearer's employment.
		Date date = ABSUtil.fromLongToDate(ldate);
		long deliveryPointID = this.pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// initialize is called before reading the delivery determination.
		scanProcedures.initialize(null);
		int deliveryDetermination = scanProcedures.getDeliveryDetermination();
		DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = new DTODeliveryDateWithRouteStop();
		if (deliveryDetermination == 0) {
			dtoDeliveryDateWithRouteStop
					.setLplannedOutDate(ABSUtil.fromDateToLong(this.getNextDeliveryDateWithRouteStop(date, customerID,
							departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID)));
			DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// try for the given delivery point
			RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2, true,
					deliveryPointID);
			// When the wearer's delivery point has no next route stop, the lookup is repeated with
			// -2 as delivery point.
			if (rs == null) {
				rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2, true, -2L);
			}
			if (rs != null) {
				// The stop number starts as the route stop's own number and is replaced by the
				// STOPNUMBER of the STOP row when a stop ID is present. The route number is read
				// from the ROUTE row the same way.
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
				if (rs.getRoute() != null && rs.getRoute().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());
					long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
							Long.valueOf(rs.getRoute().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
				}
				if (rs.getStopID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
							Long.valueOf(rs.getStopID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}
			// -1 means no route stop was found.
			dtoDeliveryDateWithRouteStop.setRouteStopID((rs != null) ? rs.getID() : -1L);
		} else {
			// Use the processing plant of the customer or the PLPC; fall back to the
			// plant of the current business unit.
			long plantID = -1;
			// With no customer product list (-1) and the flag set, the customer's processing plant
			// is used; otherwise the plant is derived from the product list. -1 falls back to the
			// session plant.
			if (useCustomerPlantWhenNoPlpc && plpcID == -1) {
				plantID = this.pdCustomerActivities.getPlantIDForProcessingBUForCustomer(customerID);
			} else {
				plantID = this.pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpcID);
			}
			UniqueItemRoute uniqueitemroute = this.pdUniqueItemRoute.determineDeliveryDateRouteClean(
					(plantID != -1) ? plantID : this.getSession().getCurrentBusinessUnit().getPlant().getID(),
					customerID, deliveryPointID, departmentID, typeOfMerchandise, date, -1L, -1L, "N", false);
			if (uniqueitemroute.getPlannedOutDate() != null) {
				dtoDeliveryDateWithRouteStop
						.setLplannedOutDate(ABSUtil.fromDateToLong(uniqueitemroute.getPlannedOutDate()));
			}
			if (uniqueitemroute.getPlannedOutRoute() != null && uniqueitemroute.getPlannedOutRoute().getID() > 0) {
				dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(uniqueitemroute.getPlannedOutRoute().getID());
				long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
						Long.valueOf(uniqueitemroute.getPlannedOutRoute().getID()));
				dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
			}
			// Stop values come from the last out stop, while the route stop ID below comes from
			// the planned out route stop.
			if (uniqueitemroute.getLastOutStop() != null) {
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(uniqueitemroute.getLastOutStop().getStopNumber());
				if (uniqueitemroute.getLastOutStop().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(uniqueitemroute.getLastOutStop().getID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
							Long.valueOf(uniqueitemroute.getLastOutStop().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}
			dtoDeliveryDateWithRouteStop
					.setRouteStopID((uniqueitemroute.getPlannedOutRS() != null) ? uniqueitemroute.getPlannedOutRS().getID() : -1L);
		}
		return dtoDeliveryDateWithRouteStop;
	}

	/**
	 * Builds the path name_mask.log in directoryName, under the configured log folder when one is
	 * set, otherwise relative to the working directory. The folder is created if needed; the file
	 * itself is not. Static and synchronized, so calls are serialized across the class.
	 */
	public static synchronized File createLogFile(String fileName, String directoryName) {
		String logMask = ABSUtil.getUniqueMaskForLogFile();
		fileName = fileName + "_" + logMask + ".log";
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directoryName;
		} else {
			folder = directoryName;
		}
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	public ArrayList<ProductListPerCustomer> sortByProductCodes(ArrayList<ProductListPerCustomer> products) {
		// Returns a new list ordered by product code with String.compareTo, so ordering is
		// case-sensitive; the given list is not reordered.
		products = products.stream()
				.sorted((p1, p2) -> p1.getProduct().getCode().compareTo(p2.getProduct().getCode()))
				.collect(Collectors.toCollection(ArrayList::new));
		return products;
	}

	public void sortbyPlpdCountSequence(ArrayList<StandardDeliveryLine> standardDeliveryLines) {
		// Sorts the given list in place by the count sequence of each line's distribution-point
		// product list, lowest first.
		standardDeliveryLines
				.sort((p1, p2) -> ((Integer) p1.getProductListPerDistrPoint().getCountSequence()).compareTo((Integer) p2.getProductListPerDistrPoint().getCountSequence()));
	}

	/**
	 * Shows the message on the progress listener and appends it with CRLF to the writer when one
	 * is given. Write errors are only logged.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		proxyPL.setMessage(message);
		if (fw != null) {
			try {
				fw.write(message + "\r\n");
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Writes to the log at level 1; write errors are only logged. The listener must not be null
	 * here, unlike in showErrorMessage.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		proxyPL.setMessage(message);
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Both targets are optional: the listener gets an error message and the log a level 3 line.
	 */
	public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile,
			String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 3);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * For every size billing group of the product's group a copy of the price is saved with the
	 * group's surcharge: price × (100 + percentage) / 100. For example 20.00 with 15 percent
	 * becomes 23.00. The given price itself is not saved.
	 */
	public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
		ProductGroup productGroup = this.pdProductGroup.getProductGroupForProduct(generalRentPrice.getProduct().getID());
		ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = this.pdSizeBillGroupPerProdGroup
				.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
			GeneralRentPrice generalRentPriceSpecial = (GeneralRentPrice) generalRentPrice.makeCopy();
			generalRentPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			double price = generalRentPriceSpecial.getPrice();
			generalRentPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			this.pdGeneralRentPrice.create(generalRentPriceSpecial);
		}
	}

	/**
	 * Same derivation as for rent prices, saving one surcharged sales price per size billing
	 * group.
	 */
	public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
		ProductGroup productGroup = this.pdProductGroup.getProductGroupForProduct(generalSalesPrice.getProduct().getID());
		ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = this.pdSizeBillGroupPerProdGroup
				.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
			GeneralSalesPrice generalSalesPriceSpecial = (GeneralSalesPrice) generalSalesPrice.makeCopy();
			generalSalesPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			double price = generalSalesPriceSpecial.getPrice();
			generalSalesPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			this.pdGeneralSalesPrice.create(generalSalesPriceSpecial);
		}
	}

	/**
	 * Same derivation as for rent prices, saving one surcharged replacement price per size billing
	 * group.
	 */
	public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice)
			throws ServerArchipelException {
		ProductGroup productGroup = this.pdProductGroup
				.getProductGroupForProduct(generalReplacementPrice.getProduct().getID());
		ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = this.pdSizeBillGroupPerProdGroup
				.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
			GeneralReplacementPrice generalReplacementPriceSpecial = (GeneralReplacementPrice) generalReplacementPrice
					.makeCopy();
			generalReplacementPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			double price = generalReplacementPriceSpecial.getPrice();
			generalReplacementPriceSpecial
					.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			this.pdGeneralReplacementPrice.create(generalReplacementPriceSpecial);
		}
	}
	
	/**
	 * Creates special size prices for a GeneralPriceList, based on the
	 * SIZESPECIALCHARGEOPTIONS setting, the special size charge module and the
	 * contract's product size surcharge pricing flag.
	 */
	public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
		// A missing or unreadable SIZESPECIALCHARGEOPTIONS setting is logged and treated as 0.
		int ssSizeSpecialChargeOptions = 0;
		try {
			ssSizeSpecialChargeOptions = AppServer.getIntSettingValue("SIZESPECIALCHARGEOPTIONS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			ssSizeSpecialChargeOptions = 0;
		}

		// A price list without a contract price list never qualifies.
		boolean contractUsesProdSizeSurchargePricing = gpl.getContractPriceList() != null
				? gpl.getContractPriceList().getContract().isUseProdSizeSurchargePricing()
				: false;
		// for each price line with a '*' (asterisk) SizeDefinition, create surcharged
		// prices per size billing group of the product group
		if (hasModuleChargeSpecialSize() && contractUsesProdSizeSurchargePricing) {
			// Price types 2, 3 and 4 go to rent, replacement and sales handling; others create
			// nothing.
			switch (gpl.getPriceType()) {
			case 2:
				createSpecialSizeRentPrice(gpl, ssSizeSpecialChargeOptions);
				break;
			case 3:
				createSpecialSizeReplacementPrice(gpl, ssSizeSpecialChargeOptions);
				break;
			case 4:
				createSpecialSizeSalesPrice(gpl, ssSizeSpecialChargeOptions);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates surcharged rent prices from the rent price lines with a '*'
	 * (asterisk) SizeDefinition, when the options allow it for rent prices.
	 */
	private void createSpecialSizeRentPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions)
			throws ServerArchipelException {
		// Each star-size rent line is expanded into one surcharged rent price per size billing
		// group of its product group.
		if (PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions)) {
			ArrayList<GeneralRentPrice> priceStarRentList = getStarGeneralRentPrices(gpl, gpl.getPriceLines());
			if (priceStarRentList != null && !priceStarRentList.isEmpty()) {
				for (GeneralRentPrice priceStar : priceStarRentList) {
					createSpecialGeneralRentPrices(priceStar);
				}
			}
		}
	}

	/**
	 * Creates surcharged replacement prices from the replacement price lines with
	 * a '*' (asterisk) SizeDefinition, when the options allow it for replacement
	 * prices.
	 */
	private void createSpecialSizeReplacementPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions)
			throws ServerArchipelException {
		// Only when the options enable replacement prices; then every star-size replacement line
		// is expanded.
		if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions)) {
			ArrayList<GeneralReplacementPrice> priceStarReplList = getStarGeneralReplacementPrices(gpl,
					gpl.getPriceLines());
			if (priceStarReplList != null && !priceStarReplList.isEmpty()) {
				for (GeneralReplacementPrice priceStar : priceStarReplList) {
					createSpecialGeneralReplacementPrices(priceStar);
				}
			}
		}
	}

	/**
	 * Creates surcharged sales prices from the sales price lines with a '*'
	 * (asterisk) SizeDefinition, when the options allow it for sales prices.
	 */
	private void createSpecialSizeSalesPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions)
			throws ServerArchipelException {
		// Only when the options enable sales prices; then every star-size sales line is expanded.
		if (PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions)) {
			ArrayList<GeneralSalesPrice> priceStarSalesList = getStarGeneralSalesPrices(gpl, gpl.getPriceLines());
			if (priceStarSalesList != null && !priceStarSalesList.isEmpty()) {
				for (GeneralSalesPrice priceStar : priceStarSalesList) {
					createSpecialGeneralSalesPrices(priceStar);
				}
			}
		}
	}

	/**
	 * Collects the star-size lines and sets the price list on the given objects themselves, not on
	 * copies, so the copies made later carry that list.
	 */
	private ArrayList<GeneralRentPrice> getStarGeneralRentPrices(GeneralPriceList generalPriceList,
			ArrayList<GeneralRentPrice> generalRentPrices) {
		// find price lines with a '*' (asterisk) SizeDefinition
		ArrayList<GeneralRentPrice> priceStarList = new ArrayList<GeneralRentPrice>();
		for (GeneralRentPrice price : generalRentPrices) {
			if ("*".equals(price.getSizeDefinition().getCode())) {
				GeneralRentPrice grpStar = price;
				grpStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(grpStar);
			}
		}
		return priceStarList;
	}

	/**
	 * Same selection for sales prices: star-size lines are returned after their price list is set
	 * on the original objects.
	 */
	private ArrayList<GeneralSalesPrice> getStarGeneralSalesPrices(GeneralPriceList generalPriceList,
			ArrayList<GeneralSalesPrice> generalSalesPrices) {
		// find price lines with a '*' (asterisk) SizeDefinition
		ArrayList<GeneralSalesPrice> priceStarList = new ArrayList<GeneralSalesPrice>();
		for (GeneralSalesPrice price : generalSalesPrices) {
			if ("*".equals(price.getSizeDefinition().getCode())) {
				GeneralSalesPrice gspStar = price;
				gspStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(gspStar);
			}
		}
		return priceStarList;
	}

	/**
	 * Same selection for replacement prices, setting the price list on the original objects.
	 */
	private ArrayList<GeneralReplacementPrice> getStarGeneralReplacementPrices(GeneralPriceList generalPriceList,
			ArrayList<GeneralReplacementPrice> generalReplacementPrices) {
		// find price lines with a '*' (asterisk) SizeDefinition
		ArrayList<GeneralReplacementPrice> priceStarList = new ArrayList<GeneralReplacementPrice>();
		for (GeneralReplacementPrice price : generalReplacementPrices) {
			if ("*".equals(price.getSizeDefinition().getCode())) {
				GeneralReplacementPrice grpStar = price;
				grpStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(grpStar);
			}
		}
		return priceStarList;
	}

	/**
	 * Deletes a customer product list only when no product conversions, wearer inventories or
	 * delivery variations depend on it and at most one standard delivery record does. Residential
	 * filter handling may refuse the delete. After removal, garment dispenser transactions are
	 * sent.
	 */
	public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
		ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
		pdProductListPerCustomer.loadInfo(productListPerCustomer);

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
		// Unlike the other checks, a count of 1 still passes; only two or more standard delivery
		// records block the delete.
		if (noOfDependentRec > 1)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are")
					+ " " + noOfDependentRec
					+ " " + getResourceBundle().getString("msgstandard_delivery"),
					getResourceBundle().getString("msgCannot_delete_"));

		// Runs before removal and throws when the standard entry is being deleted while several
		// non-standard finishing methods exist.
		processDeletingOrInactivatingResidentialPLPC(productListPerCustomer, true);

		pdProductListPerCustomer.remove(id);

		// Checked after removal, so it tells whether the customer still has the product in another
		// list.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(),
				productListPerCustomer.getProduct().getID());

		boolean sizeStar = false;

		pdCustomer.loadInfo(productListPerCustomer.getCustomer());

		processRemovingPLPCForGarmentDispenser(productListPerCustomer, bExists, sizeStar);
	}

	/**
	 * For garment dispenser customers and merchandise type 2, sends type 34 for each size no
	 * longer listed for the customer, and type 32 when the product is no longer listed at all. The
	 * sizeStar argument is replaced by the value found here.
	 */
	protected void processRemovingPLPCForGarmentDispenser(ProductListPerCustomer productListPerCustomer, boolean bExists,
			boolean sizeStar) throws ServerArchipelException {
		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
			pdProduct.loadInfo(productListPerCustomer.getProduct());
			if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2)
			{
				boolean bExistsSize = false;
				pdSizeDefinition.loadInfo(productListPerCustomer.getSizeDefinition());
				// A star-size entry covers every real size of the product, so each one is checked
				// separately.
				if (productListPerCustomer.getSizeDefinition().getCode().equals("*")) {
					sizeStar = true;
					ArrayList sizes = pdProductSize.loadAll(productListPerCustomer.getProduct().getID());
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

	/**
	 * Applies only when the customer's client filter for product assignment is 2. Removing the
	 * standard finishing method entry promotes the single other finishing method to standard;
	 * removing a non-standard one only clears its client filters.
	 */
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
				// A result of 0 means several non-standard finishing methods exist, so the change
				// is refused with a delete or inactivate message. A positive ID is promoted. A
				// negative result changes nothing.
				long nonStandardFMID = pdProductListPerCustomer.getSingleNotStandardProductFinishingMethod(customerID, productID);
				//if there are non standard PLPC with multiple FM
				if (nonStandardFMID == 0L) {
					throw new ServerArchipelException(resPLPC.getString("msgThere_areMultipleNotStandardPLPC")
							+ "\r\n" + (delete ? resPLPC.getString("msgStandardFMDelete_NotAllowed") : resPLPC.getString("msgStandardFMInactive_NotAllowed")));
				} else if (nonStandardFMID > 0L) {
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

	/**
	 * Points every client filter row of the old finishing method to the customer's standard
	 * finishing method, then removes those rows. Reversing the order would leave nothing to
	 * repoint.
	 */
	protected void removeAllClientProductFMFilter(long customerID, long productID, long nonStandardFMID) throws ServerArchipelException {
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
	 * Maps rent type codes 1 to 8 to their labels in the given bundle; any other code gives an
	 * empty string.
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
	 * Only frequency numbers 10, 40 and 110 have labels; other numbers give an empty string.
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
	 * Codes 1, 2, 4 and 5 have labels; 3 and any other code give an empty string.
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

	/**
	 * With the special size charge module and a contract using product size surcharge pricing, the
	 * prices get size billing groups and the derived special-size prices are appended to the given
	 * list before everything is saved together.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices) throws ServerArchipelException {

		if (hasModuleChargeSpecialSize() && contract.isUseProdSizeSurchargePricing()) {
			setSizeBillingGroup(prices);
			List<GenericPrice> specialPrices = buildSpecialGeneralPrices(prices);

			prices.addAll(specialPrices);
		}

		IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		return pricesPDHelper.saveAllGeneralContractPrices(priceType, contract, prices);
	}

	/**
	 * Fills empty size billing groups: the star size gets the standard group, any other size the
	 * default group for its product and size. The first entry that is not a general rent, sales or
	 * replacement price ends the pass, leaving later entries untouched.
	 */
	private void setSizeBillingGroup(ArrayList prices) throws ServerArchipelException {
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (!(price instanceof GeneralRentPrice) && !(price instanceof GeneralSalesPrice) && !(price instanceof GeneralReplacementPrice)) {
				return;
			}
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
			if (price instanceof GeneralRentPrice) {
				GeneralRentPrice rentPrice = (GeneralRentPrice) price;
				if (rentPrice.getSizeBillingGroup() != null) {//Leave size billing group if filled
					continue;
				}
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

	/**
	 * Collects the special-size copies for every rent, sales and replacement price in the list;
	 * other price kinds add nothing.
	 */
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

	/**
	 * Only star-size prices with rent enabled in the plant's options are expanded; others give an
	 * empty list. The copies get each size billing group and the surcharge, for example 10.00 at
	 * 20 percent becomes 12.00, and are returned unsaved.
	 */
	public List<GenericPrice> buildSpecialGeneralRentPrices(long productID, String sizeCode, GeneralRentPrice generalRentPrice) throws ServerArchipelException {
		List<GenericPrice> specialRentPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
			//Load product group size billing groups
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralRentPrice generalRentPriceCopy = (GeneralRentPrice) generalRentPrice.makeCopy();
				generalRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				//Calculate price on the percentage 
				double price = generalRentPriceCopy.getPrice();
				generalRentPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);

				specialRentPrices.add(generalRentPriceCopy);
			}
			return specialRentPrices;
		}
		return specialRentPrices;
	}

	/**
	 * Same expansion as for rent, gated by the sales option; returns unsaved copies or an empty
	 * list.
	 */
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

	/**
	 * Same expansion as for rent, gated by the replacement option; returns unsaved copies or an
	 * empty list.
	 */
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
	 * Reads SIZESPECIALCHARGEOPTIONS for the session plant; a failure is logged and gives 0.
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
	 * Returns both kinds of price lists for the contract, or null after logging when the load
	 * fails.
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
		// Uses the first contract price list of type 9 and returns its prices valid from today up
		// to the ABS maximum date; null when the contract has no such list.
		ArrayList<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		GeneralPriceList gpl = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9).findFirst().orElse(null);
		Date date = new Date(System.currentTimeMillis());
		if (gpl == null) {
			return null;
		} else {
			return getPricesPDHelper().findGeneralPrice(9, gpl, plpc, date, ABSUtil.getABSMaxDate(), true, true);
		}
	}

    public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID)
            throws ServerArchipelException {
        // Returns the single type 9 price for the product list from today, or null when the
        // contract has no type 9 list.
        ArrayList<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
        // price type 9: insurance
        GeneralPriceList gpl = contractPriceLists.stream().filter(generalPriceList ->
                generalPriceList.getPriceType() == 9).findFirst().orElse(null);
        Date date = new Date(System.currentTimeMillis());

        if (gpl == null)
            return null;

        return getPricesPDHelper().findGeneralPrice(9, gpl, plpc, date, true, false);
    }

    /**
     * For each customer with products under the contract, decides whether the pricing group is
     * compliant: the customer must carry every price and discount list the contract's pricing
     * attributes call for, and then have prices or discounts on them for each type attached.
     */
    public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID)
            throws ServerArchipelException {
        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);

        List<DTOCustomerContractCompliancy> commonPricingCompliancy =
                pdContractProduct.getAllCustomersWithContractProducts(contractID);

        // Customers that fail the attachment check keep their non-compliant flag and are not
        // checked further.
        for (DTOCustomerContractCompliancy customer : commonPricingCompliancy) {
            checkIfCustomerHasContractPriceListsAttached(
                    contractID, customer, priceTypeContractAttributes, discountTypeContractAttributes);

            if (!customer.isPricingGroupCompliant())
                continue;

            List<Integer> priceTypeForCPL = new ArrayList<>();
            List<Integer> priceTypeForDPL = new ArrayList<>();

            if (!priceTypeContractAttributes.isEmpty())
                priceTypeForCPL = pdContractPriceList
                        .getPriceTypeForCustomerPriceListAttached(priceTypeContractAttributes, customer.getID());

            if (!discountTypeContractAttributes.isEmpty())
                priceTypeForDPL = pdContractPriceList
                        .getPriceTypeForCustomerDiscountListAttached(discountTypeContractAttributes, customer.getID());

            // A customer with no attached list of any required type keeps the result of the
            // attachment check.
            if (priceTypeForCPL.isEmpty() && priceTypeForDPL.isEmpty())
                continue;

            checkCustomerPriceLists(customer, priceTypeForCPL, contractID);
            checkDiscountPriceLists(customer, priceTypeForDPL, contractID);
        }
        return commonPricingCompliancy;
    }

    /**
     * Sets the pricing group flag from whether the customer has contract discounts for rent (type
     * 2) or wash (type 1), checked for each attached discount type in turn.
     */
    private void checkDiscountPriceLists(DTOCustomerContractCompliancy customer, List<Integer> priceTypeForDPL,
                                         long contractID) throws ServerArchipelException {
        for (Integer discountType : priceTypeForDPL) {
            if (discountType.equals(2)) {
                customer.setPricingGroup(
                        pdContractDiscountList.hasCustomerDiscountForRent(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (discountType.equals(1)) {
                customer.setPricingGroup(
                        pdContractDiscountList.hasCustomerDiscountForWash(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            }
        }
    }

    /**
     * Sets the pricing group flag from whether the customer has contract prices for each attached
     * price type in turn: 2 rent, 1 wash, 4 sales, 3 replacement.
     */
    private void checkCustomerPriceLists(DTOCustomerContractCompliancy customer, List<Integer> priceTypeForCPL,
                                         long contractID) throws ServerArchipelException {
        for (Integer priceType : priceTypeForCPL) {
            if (priceType.equals(2)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForRent(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(1)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForWash(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(4)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForSales(
                                contractID,customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(3)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForReplacement(
                                contractID, customer.getID()));
                if (!customer.isPricingGroupCompliant()) {
                }
            }
        }
    }

    /**
     * Discount lists are checked only when the price list check left the customer compliant, so
     * one failure is never cleared by the other check.
     */
    private void checkIfCustomerHasContractPriceListsAttached(
            long contractID,
            DTOCustomerContractCompliancy customer,
            List<Integer> priceTypeContractAttributes,
            List<Integer> discountTypeContractAttributes) throws ServerArchipelException {
        if (!priceTypeContractAttributes.isEmpty()) {
            customer.setPricingGroup(
                    pdContractPriceList
                            .hasCustomerAllPriceListsFromContract(priceTypeContractAttributes,
                                    contractID, customer.getID()));
        }
        if (!discountTypeContractAttributes.isEmpty() &&
                customer.isPricingGroupCompliant()) {
            customer.setPricingGroup(
                    pdContractPriceList
                            .hasCustomerAllDiscountListsFromContract(discountTypeContractAttributes,
                                    contractID, customer.getID()));
        }
    }

    // maps pricing attribute names to price types: 1 wash, 2 rent, 3 replacement, 4 sales
    private void getPriceTypesFromAttributes(
            List<String> priceAttributesForContract,
            List<Integer> priceTypeContractAttributes,
            List<Integer> discountTypeContractAttributes) {
        // Attribute names other than the six listed are ignored, so a contract with none of them
        // yields two empty lists.
        for (String priceAttribute : priceAttributesForContract) {
            if ("RentPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(2);
            } else if ("WashPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(1);
            } else if ("SalesPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(4);
            } else if ("ReplacementPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(3);
            } else if ("RentDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(2);
            } else if ("WashDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(1);
            }
        }
    }

    /**
     * Loads the additional billing data of a contract product; a load failure is ignored and the
     * object comes back with only its ID. The compliancy rule is the product's own billing rule,
     * or the contract's rule for the billing group field when the product has none (negative).
     */
    public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound)
            throws ServerArchipelException {
        long contractID = pdContractProduct.getContractIDForContractProduct(contractProductID);
        ContractProductAddBilling product = new ContractProductAddBilling(contractProductID);

        try {
            pdContractProductAddBilling.load(product, logNoDataFound);
        } catch (Exception e) {
            //contract product add billing info does not exist
        }
        int compliancyRule = pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID);
        if (compliancyRule < 0) {
            compliancyRule =
                    pdContractCompliancy.getContractCompliancyForContractAttributeName(
                            contractID, IContractFields.FIELDS.billingGroup.getName());
        }
        product.setCompliancyRule(compliancyRule);
        return product;
    }

    public void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling)
            throws ServerArchipelException {
        // A missing row makes store fail with NoDataFoundException, and the data is created
        // instead.
        try {
            pdContractProductAddBilling.storeInfo(contractProductAddBilling);
        } catch (NoDataFoundException e) {
            pdContractProductAddBilling.create(contractProductAddBilling);
        }
        // The rule is then pushed to the contract product billing rows of the whole contract the
        // product belongs to.
        pdContractProductBilling
                .updateCompliancyRuleFromAddBilling(pdContractProduct.getContractIDForContractProduct(contractProductAddBilling.getID()),
                        contractProductAddBilling.getCompliancyRule());
    }
    /**
     * Labels for price types 1 to 4; other types give an empty string.
     */
    private String getPriceDescriptionFromAttributes(int priceType) {
        switch (priceType) {
            case 1:
                return IContractPricingGroupFields.getFieldLabel("WashPrice");
            case 2:
                return IContractPricingGroupFields.getFieldLabel("RentPrice");
            case 3:
                return IContractPricingGroupFields.getFieldLabel("ReplacementPrice");
            case 4:
                return IContractPricingGroupFields.getFieldLabel("SalesPrice");
            default:
                return "";
        }
    }

    /**
     * Lists the contract products for the customer and, for each price type the contract's
     * attributes require, marks products whose pricing is not compliant and adds an attribute
     * entry with contract and customer price list codes. Discount attributes are not evaluated
     * here.
     */
    public List<DTOProductCompliancyStatus>
    getProductPricingCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {

        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);

        List<DTOProductCompliancyStatus> contractProductsStatusList =
            pdContractProduct.getAllContractProductsForCompliancyStatus(contractID, customerID);

        for (Integer priceType : priceTypeContractAttributes) {
            switch (priceType) {
                case 1:
                    Map<Long, Boolean> washStatuses = pdContractPriceList.getContractProductWashPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, washStatuses,
                            contractID, customerID, 1);
                    break;
                case 2:
                    Map<Long, Boolean> rentStatuses = pdContractPriceList.getContractProductRentPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, rentStatuses,
                            contractID, customerID, 2);
                    break;
                case 3:
                    Map<Long, Boolean> replacementStatuses =
                            pdContractPriceList.getContractProductReplacementPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, replacementStatuses,
                            contractID, customerID, 3);
                    break;
                case 4:
                    Map<Long, Boolean> salesStatuses = pdContractPriceList.getContractProductSalesPriceCompliancyStatus(
                            contractID, customerID);
                    processProductPricingCompliancyStatus(contractProductsStatusList, salesStatuses,
                            contractID, customerID, 4);
                    break;
                default:
                    break;
            }
        }
        return contractProductsStatusList;
    }

    private void processProductPricingCompliancyStatus(
            List<DTOProductCompliancyStatus> contractProductsStatusList,
            Map<Long, Boolean> statuses,
            long contractID,
            long customerID,
            int priceType) throws ServerArchipelException {
        // Every product gets an attribute entry per price type, but only those mapped to false in
        // the status map are marked non-compliant; products missing from the map stay as they are.
        String attributeDescription = getPriceDescriptionFromAttributes(priceType);
        for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {
            StringBuilder nonCompliantAttributes = new StringBuilder(dtoContractProduct.getNonCompliantAttributes());
            if (statuses.containsKey(dtoContractProduct.getContractProductID()) &&
                    !statuses.get(dtoContractProduct.getContractProductID())) {
                nonCompliantAttributes.append(new StringBuilder(",").append(attributeDescription));
                if (dtoContractProduct.isCompliant()) {
                    dtoContractProduct.setCompliant(false);
                }
            }
            // The leading comma is dropped: an empty list plus ",Rent price" becomes "Rent price",
            // while "Wash price,Rent price" stays as built.
            dtoContractProduct.setNonCompliantAttributes((nonCompliantAttributes.indexOf(",") == 0) ?
                    nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
            DTOProductAttributeCompliancyStatus attributeCompliancyStatus =
                    calculateProductAttributeCompliancyStatus(
                            contractID,customerID, priceType, attributeDescription, dtoContractProduct);
            dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
        }
    }

    /**
     * Builds one attribute entry; when price list codes are found, the first is taken as the
     * contract value and the second as the customer product list value.
     */
    private DTOProductAttributeCompliancyStatus
    calculateProductAttributeCompliancyStatus(long contractID, long customerID, int priceType,
                                              String attributeDescription,
                                              DTOProductCompliancyStatus dtoContractProduct)
            throws ServerArchipelException {
        DTOProductAttributeCompliancyStatus attributeCompliancyStatus =
                new DTOProductAttributeCompliancyStatus();
        attributeCompliancyStatus.setAttributeDescription(attributeDescription);

        List<String> priceListsCodes = Collections.emptyList();
        switch (priceType) {
                case 1:
                    priceListsCodes = pdContractPriceList.getContractProductWashPriceLists(contractID, customerID,
                            dtoContractProduct.getContractProductID());
                    break;
                case 2:
                    priceListsCodes = pdContractPriceList.getContractProductRentPriceLists(contractID, customerID,
                            dtoContractProduct.getContractProductID());
                    break;
                case 3:
                    priceListsCodes =
                            pdContractPriceList.getContractProductReplacementPriceLists(contractID, customerID,
                                    dtoContractProduct.getContractProductID());
                    break;
                case 4:
                    priceListsCodes = pdContractPriceList.getContractProductSalesPriceLists(contractID, customerID,
                            dtoContractProduct.getContractProductID());
                    break;
                default:
                    break;
        }
        if (!priceListsCodes.isEmpty()) {
            attributeCompliancyStatus.setContractValue(priceListsCodes.get(0));
            attributeCompliancyStatus.setPlpcValue(priceListsCodes.get(1));
        }
        return attributeCompliancyStatus;
    }

    /**
     * Like the contract-wide check but limited to customers using one contract product and to its
     * product and size. Discount lists are not checked, so priceTypeForDPL stays empty.
     */
    public List<DTOCustomerContractCompliancy>
    getContractProductPricingCompliancy(long contractID, long contractProductID)
            throws ServerArchipelException {

        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        ContractProduct contractProduct = new ContractProduct(contractProductID);
        pdContractProduct.loadInfo(contractProduct);
        getPriceTypesFromAttributes(
                priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);

        List<DTOCustomerContractCompliancy> commonPricingCompliancy =
                pdContractProduct.getCustomersUsingContractProduct(contractProductID);

        for (DTOCustomerContractCompliancy customer : commonPricingCompliancy) {
            checkIfCustomerHasContractPriceListsForProduct(contractID,
                    customer,
                    contractProduct.getProduct().getID(),
                    contractProduct.getSizeDefinition().getID(),
                    priceTypeContractAttributes);

            if (!customer.isPricingGroupCompliant())
                continue;

            List<Integer> priceTypeForCPL = new ArrayList<>();
            List<Integer> priceTypeForDPL = new ArrayList<>();

            if (!priceTypeContractAttributes.isEmpty())
                priceTypeForCPL = pdContractPriceList
                        .getPriceTypeForCustomerPriceListAttached(priceTypeContractAttributes, customer.getID());

            if (priceTypeForCPL.isEmpty() && priceTypeForDPL.isEmpty())
                continue;

            checkCustomerPriceListsForContractProduct(customer, priceTypeForCPL, contractID, contractProductID);
        }
        return commonPricingCompliancy;
    }

    /**
     * Sets the pricing group flag from the contract product prices for each attached price type in
     * turn: 2 rent, 1 wash, 4 sales, 3 replacement.
     */
    private void checkCustomerPriceListsForContractProduct(
            DTOCustomerContractCompliancy customer, List<Integer> priceTypeForCPL,
            long contractID, long contractProductID) throws ServerArchipelException {
        for (Integer priceType : priceTypeForCPL) {
            if (priceType.equals(2)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForRentForContractProduct(
                                contractID, customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(1)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForWashForContractProduct(
                                contractID, customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(4)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForSalesForContractProduct(
                                contractID,customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            } else if (priceType.equals(3)) {
                customer.setPricingGroup(
                        pdContractPriceList.hasCustomerPriceForReplacementForContractProduct(
                                contractID, customer.getID(), contractProductID));
                if (!customer.isPricingGroupCompliant()) {
                }
            }
        }
    }

    /**
     * Billing compliancy rows per customer receive the pricing group flag of the matching pricing
     * row. Matching uses indexOf and so the DTO's equals; customers missing from the pricing list
     * keep their own flag.
     */
    public List<DTOCustomerContractCompliancy>
    getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID)
            throws ServerArchipelException {
        List<DTOCustomerContractCompliancy> productBillingCompliancy =
                pdContractCustomer.getCustomerBillingCompliancyForContractProduct(contractProductID);

        List<DTOCustomerContractCompliancy> productPricingCompliancy =
                getContractProductPricingCompliancy(contractID, contractProductID);

        for (DTOCustomerContractCompliancy customer : productBillingCompliancy) {
            //setting pricing groups compliancy from previously gotten compliancies
            int index = productPricingCompliancy.indexOf(customer);
            if (index >= 0) {
                customer.setPricingGroup(productPricingCompliancy.get(index).isPricingGroupCompliant());
            }
        }
        return productBillingCompliancy;
    }

    /**
     * Only when the contract requires some price type; otherwise the flag stays as loaded.
     */
    private void checkIfCustomerHasContractPriceListsForProduct(
            long contractID, DTOCustomerContractCompliancy customer, long productID, long sizeDefinitionID,
            List<Integer> priceTypeContractAttributes) throws ServerArchipelException {
        if (!priceTypeContractAttributes.isEmpty()) {
            customer.setPricingGroup(
                    pdContractPriceList
                            .hasCustomerAllPriceListsFromContractForProduct(priceTypeContractAttributes,
                                    contractID, customer.getID(), productID, sizeDefinitionID));
        }
    }
    
     /**
      * Starts from each contract product's budget protection component status and, for products
      * still compliant, checks the pricing of every component whose contract value is "Y". A false
      * price check marks the product non-compliant and names the component.
      */
     public List<DTOProductCompliancyStatus>
    getProductBgProtectionCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        List<DTOProductCompliancyStatus> bgProtectionComponentCompliancy =
                pdContractProduct.getProductBgProtectionComponentCompliancyStatus(contractID, customerID);

        for (DTOProductCompliancyStatus dto : bgProtectionComponentCompliancy) {
            if (!dto.isCompliant())
                continue;

            List<Integer> priceComponents = dto.getAttributes().stream()
                    .filter(attribute -> "Y".equals(attribute.getContractValue()))
                    .map(attribute -> getPriceComponentForBgProtection(attribute.getAttribute())).collect(Collectors.toList());

            if (priceComponents.isEmpty())
                continue;

            Map<Long, Map<Integer, Boolean>> bgProtectionPricingCompliancy =
                    pdContractPriceList.getProductBgProtectionPricingCompliancyStatus(
                            contractID, customerID, priceComponents);

            if (!bgProtectionPricingCompliancy.containsKey(dto.getContractProductID()))
                continue;

            Map<Integer, Boolean> priceComponentCompliancy =
                    bgProtectionPricingCompliancy.get(dto.getContractProductID());

            StringBuilder nonCompliantAttributes = new StringBuilder(dto.getNonCompliantAttributes());

            for (Integer priceComponent : priceComponentCompliancy.keySet()) {
                String priceComponentDescription = getPriceComponentDescriptionForBgProtection(priceComponent);

                if (!priceComponentCompliancy.get(priceComponent)) {
                    dto.setCompliant(false);
                    nonCompliantAttributes.append(new StringBuilder(",").append(priceComponentDescription));
                }
            }
            dto.setNonCompliantAttributes(
                    nonCompliantAttributes.indexOf(",") == 0 ? 
                            nonCompliantAttributes.substring(1) : 
                            nonCompliantAttributes.toString());
        }
        return bgProtectionComponentCompliancy;
    }

    /**
     * Labels for components 1 to 4; other numbers give an empty string.
     */
    private String getPriceComponentDescriptionForBgProtection(int priceComponent) {
        switch (priceComponent) {
            case (1):
                return IContractBgProtectionGroupFields.getFieldLabel("GMP");
            case (2):
                return IContractBgProtectionGroupFields.getFieldLabel("GSP");
            case (3):
                return IContractBgProtectionGroupFields.getFieldLabel("GLP");
            case (4):
                return IContractBgProtectionGroupFields.getFieldLabel("GRP");
            default:
                return "";
        }
    }

    /**
     * Codes GMP, GSP, GLP and GRP map to 1 to 4; any other code gives -1.
     */
    private int getPriceComponentForBgProtection(String priceComponentDescription) {
        switch (priceComponentDescription) {
            case "GMP":
                return 1;
            case "GSP":
                return 2;
            case "GLP":
                return 3;
            case "GRP":
                return 4;
            default:
                return -1;
        }
    }

    // method gets a list of SizeDefinitions and returns true if a code * is found in the collection
    private boolean ifSizeStarExists(ArrayList pcSizeDefs) {
        // Stops at the first star size found.
        Iterator it = pcSizeDefs.iterator();
        while (it.hasNext()) {
            SizeDefinition sd = (SizeDefinition) it.next();
            if (sd.getCode().equals("*"))
                return true;
        }
        return false;
    }

    /**
     * Builds the size list for a customer and product. With sizes per product and a star entry
     * found, every real size of the product replaces the list, minus sizes already converted when
     * asked. A positive distribution point then keeps only sizes with a positive entry there.
     */
    public ArrayList getAllProductContractSizes(long custID, long prodID, boolean sizePerProduct, long dpID, boolean sizePerConvertedPlpc, long fmID, long deliveryDate, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
        ArrayList plpcSizeDefList;
        List<SizeDefinition> sizeToBeRemovedList;
        plpcSizeDefList = pdProductListPerCustomer.getProdContractSizeCollection(custID, prodID, sizePerConvertedPlpc, fmID, ABSUtil.fromLongToDate(deliveryDate), productSizesMap);
        boolean foundStar = false;
        if (sizePerProduct) foundStar = ifSizeStarExists(plpcSizeDefList);
        if (sizePerProduct && foundStar) {
            plpcSizeDefList = productService.getAllSizeDefinitionsForProductWithoutStar(prodID);
            if (sizePerConvertedPlpc) {
                sizeToBeRemovedList = pdProductListPerCustomer.getConvertedPlpcSizeList(custID, prodID, plpcSizeDefList);
                if (sizeToBeRemovedList.size() > 0) {
                    Iterator it = plpcSizeDefList.iterator();
                    while (it.hasNext()) {
                        if (sizeToBeRemovedList.indexOf((SizeDefinition) it.next()) >= 0) {
                            it.remove();
                        }
                    }
                }
            }
        }
        if (dpID > 0) {
            Map<Long, Long> sizeDefDistributionPointMap = pdProductListPerDistributionPoint.getProductAllSizesListPerDistributionPoint(prodID, dpID);
            // An empty map for the distribution point leaves the list unfiltered.
            if (sizeDefDistributionPointMap.size() > 0) {
                Iterator it = plpcSizeDefList.iterator();
                while (it.hasNext()) {
                    SizeDefinition sizeDefinition = (SizeDefinition) it.next();
                    // keep only the sizes that have a positive entry for the distribution point
                    if ((sizeDefDistributionPointMap.get(sizeDefinition.getID()) != null && sizeDefDistributionPointMap.get(sizeDefinition.getID()) > 0))
                        continue;
                    else
                        it.remove();
                }
            }
        }
        // Fills size details onto the list for this customer and product before it is returned.
        pdSizeDefinition.loadProductAllSizeDefined(plpcSizeDefList, custID, prodID);
        return plpcSizeDefList;
    }

    /**
     * Checks that the contract has the prices the product's billing setup needs, type by type:
     * rent, wash, sales, and replacement only for buyout products. Returns the first missing-price
     * message, or null when all pass.
     */
    public String pricesValidationForReleaseProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                    boolean isMBYO)
            throws ServerArchipelException {
        ContractProduct cp = new ContractProduct(contractProductBilling.getID());
        pdContractProduct.loadInfo(cp);
        pdContractProductBilling.loadInfo(contractProductBilling);
        contractProductBilling.setProduct(cp.getProduct());

        // The placeholder product list exists only so the price lookups have product, size,
        // finishing method, billing setup and dates to match.
        ProductListPerCustomer plpc = createDummyPLPC(cp, contractProductBilling);

        PricesPDHelper pricesPDHelper = getPricesPDHelper();
        Date date = new Date(System.currentTimeMillis());

        ArrayList<GeneralPriceList> priceLists = getContractPriceLists(new SelectionCriteria(), cp.getContract().getID());
        List<GeneralPriceList> rentList = priceLists.stream().filter(el -> el.getPriceType() == 2).collect(Collectors.toList());
        List<GeneralPriceList> washList = priceLists.stream().filter(el -> el.getPriceType() == 1).collect(Collectors.toList());
        List<GeneralPriceList> salesList = priceLists.stream().filter(el -> el.getPriceType() == 4).collect(Collectors.toList());
        List<GeneralPriceList> replaceList = priceLists.stream().filter(el -> el.getPriceType() == 3).collect(Collectors.toList());

        String errorMessage = null;

        // validate rent price
        if (rentList.isEmpty()) {
            errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, false);
        }
        // The loop stops at the first list that has the price. The message of the last list
        // checked is kept, so one list with the price is enough. For example, billing method 1
        // with two rent lists where only the second has a price ends with null.
        for (GeneralPriceList priceList : rentList) {
            boolean rentPrice = pricesPDHelper.existsGeneralRentPriceForReleaseProduct(priceList, plpc, date, true, false);
            errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, rentPrice);
            if (rentPrice && errorMessage == null) {
                break;
            }
        }
        if (errorMessage != null) {
            return errorMessage;
        }

        // validate wash price
        if (washList.isEmpty()) {
            errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, false);
        }
        for (GeneralPriceList priceList : washList) {
            boolean washPrice = pricesPDHelper.existsGeneralWashPriceForReleaseContractProduct(priceList, plpc, date);
            errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, washPrice);
            if (washPrice && errorMessage == null) {
                break;
            }
        }
        if (errorMessage != null) {
            return errorMessage;
        }

        // validate sales price
        if (salesList.isEmpty()) {
            errorMessage = validateSalesPriceForReleaseContractProduct(contractProductBilling, res, false);
        }
        for (GeneralPriceList priceList : salesList) {
            boolean salePrice = pricesPDHelper.existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(priceList, plpc, date);
            errorMessage = validateSalesPriceForReleaseContractProduct(contractProductBilling, res, salePrice);
            if (salePrice && errorMessage == null) {
                break;
            }
        }
        if (errorMessage != null) {
            return errorMessage;
        }

        if (isMBYO) {
            // validate replace price
            if (replaceList.isEmpty()) {
                errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, false);
            }
            for (GeneralPriceList priceList : replaceList) {
                boolean replacePrice = pricesPDHelper.existsGeneralReplacePriceForReleaseProduct(priceList, plpc, date, true, false);
                errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, replacePrice);
                if (replacePrice && errorMessage == null) {
                    break;
                }
            }
            if (errorMessage != null) {
                return errorMessage;
            }
        }
        return errorMessage;
    }

    /**
     * Fetched as a bean on each call.
     */
    public PricesPDHelper getPricesPDHelper() {
        return Main.getBean(PricesPDHelper.class);
    }

    /**
     * Only billing method 4 with merchandise type 3 needs a sales price; every other case passes.
     */
    public String validateSalesPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                              boolean salePrice) throws ServerArchipelException {
        // billing method 4 with merchandise type 3 needs a sales price
        if (contractProductBilling.getBillingMethod() == 4 &&
                contractProductBilling.getProduct().getTypeOfMerchandise() == 3
        ) {
            if (!salePrice) {
                return res.getString("msgMissingSalePrice");
            }
        }
        return null;
    }

    /**
     * A wash price is needed for billing method 4 with merchandise type below 3, and for billing
     * method 3 with price usage 1 or 3.
     */
    public String validateWashPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                             boolean washPrice) throws ServerArchipelException {
        // billing method 4 with merchandise type below 3 needs a wash price
        if (contractProductBilling.getBillingMethod() == 4 &&
                contractProductBilling.getProduct().getTypeOfMerchandise() < 3) {
            if (!washPrice) {
                return res.getString("msgMissingWashPrice");
            }
        }
        // billing method 3 with price usage 1 or 3 needs a wash price
        if (contractProductBilling.getBillingMethod() == 3 &&
                (contractProductBilling.getPriceUsage() == 1 ||
                        contractProductBilling.getPriceUsage() == 3)) {
            if (!washPrice) {
                return res.getString("msgMissingWashPrice");
            }
        }
        return null;
    }

    /**
     * A rent price is needed for billing method 1, and for billing method 3 with price usage 1 or
     * 2.
     */
    public String validateRentPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                             boolean rentPrice) throws ServerArchipelException {
        // billing method 1 needs a rent price
        if (contractProductBilling.getBillingMethod() == 1) {
            if (!rentPrice) {
                return res.getString("msgMissingRentPrice");
            }
        }
        // billing method 3 with price usage 1 or 2 needs a rent price
        if (contractProductBilling.getBillingMethod() == 3 &&
                (contractProductBilling.getPriceUsage() == 1 ||
                        contractProductBilling.getPriceUsage() == 2)
        ) {
            if (!rentPrice) {
                return res.getString("msgMissingRentPrice");
            }
        }
        return null;
    }

    /**
     * Called only for buyout products, where a replacement price is always required.
     */
    public String validateReplacePriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
                                                                boolean replacePrice) throws ServerArchipelException {
//        if there are no prices for replacement then there is an error
        if (!replacePrice) {
            return res.getString("msgMissingReplacementPrice");
        }
        return null;
    }

    /**
     * Without a product the entry stays empty apart from its defaults.
     */
    public ProductListPerCustomer createDummyPLPC(ContractProduct cp, ContractProductBilling cpb) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        if (cp.getProduct() != null)//create dummy plpc for price lookup purposes
        {
            plpc.setProduct(cp.getProduct());
            plpc.setSizeDefinition(cp.getSizeDefinition());
            plpc.setFinishingMethod(cp.getFinishingMethod());
            plpc.setBillingMethod(cpb.getBillingMethod());
            plpc.setDateActive(cp.getStartDate());
            plpc.setDateInactive(cp.getEndDate());
            plpc.setChangesPerWeek(cpb.isChangesPerWeek());
            plpc.setPriceUsage(cpb.getPriceUsage());
            plpc.setInventoryBillingType(cpb.getInventoryBillingType());
            plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
        }
        return plpc;
    }

    /**
     * Only product and the contract's start and end dates are set; without a product the entry
     * stays empty.
     */
    public ProductListPerCustomer createDummyPLPC(Contract c, Product p) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        if (p != null)//create dummy plpc for price lookup purposes
        {
            plpc.setProduct(p);
            plpc.setDateActive(c.getStartDate());
            plpc.setDateInactive(c.getEndDate());
        }
        return plpc;
    }

    /**
     * Adds every contract attribute of groups 10 to 13 that matches the sequence condition below
     * to the contract's compliancy group attributes, flagged for insert. A failed load is handled
     * and nothing is added.
     */
    public void addAllGroupAttributesToContract(long contractID) throws ServerArchipelException {
        List<Integer> groupNumbers = new ArrayList<Integer>();
        groupNumbers.add(Integer.valueOf(10));
        groupNumbers.add(Integer.valueOf(11));
        groupNumbers.add(Integer.valueOf(12));
        groupNumbers.add(Integer.valueOf(13));
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("groupNumber", 17, groupNumbers, 9);
        sc.addCondition("sequenceNumber", 3, Integer.valueOf(0), 9);
        ArrayList<ContractAttribute> contractAttributes = new ArrayList<>();
        try {
            contractAttributes = genericGetAll(sc, ContractAttribute.class);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
        if (contractAttributes == null || contractAttributes.isEmpty()) {
            return;
        }
        ArrayList<CompliancyGroupAttributes> groupAttributes = new ArrayList<>();
        for (ContractAttribute contractAttribute : contractAttributes) {
            CompliancyGroupAttributes compliancyAttribute = new CompliancyGroupAttributes(contractAttribute.getID());
            compliancyAttribute.setContract(new Contract(contractID));
            compliancyAttribute.setDbFlag('I');
            groupAttributes.add(compliancyAttribute);
        }

        pdCompliancyGroupAttributes.storeAll(contractID, groupAttributes);
    }

    /**
     * Checks release rules in order and returns the first message: no valid ID, no billing row, no
     * billing method (-1), method 2 without minimum turnaround, method below 5 without residual
     * value scheme, charge washes option 4 without automatic sales. Then the prices are validated.
     */
    public String validateContractProductForRelease(long contractProductID) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");

        if (contractProductID <= 0) return res.getString("msgInvalidContractProduct");
        ContractProductBilling contractProductBilling = pdContractProductBilling.getMinimalInfo(contractProductID);
        ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(contractProductID);
        pdContractProductOrderDelivery.loadInfo(cpod);

        if (contractProductBilling == null) {
            return res.getString("msgMissingContractProductBilling");
        }

// 	    billingMthd is -1 (not set)
        if (contractProductBilling.getBillingMethod() == -1) {
            return res.getString("msgMissingBillingMethod");
        }

// 	    if billingMthd is 2 and there is no min turnaround selected
        if ((contractProductBilling.getBillingMethod() == 2 &&
                contractProductBilling.getMinimumTurnAround() <= 0)) {
            return res.getString("msgMissingMinTurnaround");
        }

//	    billingMthd is < 5 and there is no residual value scheme
        if ((contractProductBilling.getBillingMethod() < 5 &&
                !pdContractProductAddBilling.existsResidualValueScheme(contractProductID))) {
            return res.getString("msgMissingResValueScheme");
        }
        if (contractProductBilling.getChargeWashesOnlyForCOG() == 4 &&
                !pdContractProductOrderDelivery.isContractProductAutomaticSales(contractProductID)) {
            return res.getString("msgInvalidSalesProduct");
        }
        // A return-to-stock value of 4 marks the product as buyout, which adds the replacement
        // price check.
        return pricesValidationForReleaseProduct(contractProductBilling, res, cpod.getAllowReturnToStock() == 4);
    }

    /**
     * Release is refused with the validation message; otherwise the product is marked released.
     */
    public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException {
        String msg = validateContractProductForRelease(contractproductID);
        if (msg != null)
            throw new ContractProductValidationException(msg);
        pdContractProduct.updateRelease(contractproductID);
    }

    /**
     * Stores and reloads each object through the delegate registered for its class. A released
     * contract product is validated again afterwards, and a failure throws after the stores have
     * already run.
     */
    public <T extends PersistentObject> ArrayList<T> genericStoreValidateContractProduct(ArrayList<T> l,
                                                                                         long contractProductID)
            throws ServerArchipelException, ContractProductValidationException {
        for (T d : l) {
            IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(d.getClass());
            pdTable.store(d);
            pdTable.load(d);
        }
        if (contractProductID > 0
                && pdContractProduct.isReleased(contractProductID)) {
            String msg = validateContractProductForRelease(contractProductID);
            if (msg != null)
                throw new ContractProductValidationException(msg);

        }
        return l;
    }

    /**
     * Starts from the contract's attribute groups and fills in the contract product's rule for
     * billing (10), pricing (11), logistics (12) and miscellaneous (13) where present. Budget
     * protection (14) and image care (15) entries are always added, each with one field name.
     */
    public HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
        HashMap<Integer, DTOCompliancyProductAttributes> map =
                pdCompliancyGroupAttributes.loadCompliancyAttributesForContract(contractID);
        DTOCompliancyProductAttributes dtoCompliancyProductAttributes = map.get(10);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = map.get(11);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getPricingCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = map.get(12);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductOrderDelivery.getLogisticCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = map.get(13);
        if (dtoCompliancyProductAttributes != null) {
            dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductMiscellaneous.getMiscellaneousCompliancyRuleForContractProduct(contractProductID));
        }

        dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBgProtection.getBgProtectionCompliancyRuleForContractProduct(contractProductID));
        String[] fieldName = new String[1];
        fieldName[0] = IContractFields.FIELDS.plpcBudgetProtectionField.getName();
        dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
        map.put(14, dtoCompliancyProductAttributes);


        dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductImageCare.getImageCareCompliancyRuleForContractProduct(contractProductID));
        fieldName = new String[1];
        fieldName[0] = IContractFields.FIELDS.plpcImageCareField.getName();
        dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
        map.put(15, dtoCompliancyProductAttributes);

        return map;
    }

//    method used to load all current prices for the given plpc
//    returned is a Hashtable which has all gotten prices and their respective type
    public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
        // The table holds at most one price per type. The rent lookup and the wash lookup pass an
        // extra true argument, unlike the lookups for the other types.
        Hashtable<Integer, GenericPrice> allPrices = new Hashtable(4);
        GenericPrice gp;
        Date currDate = new Date(System.currentTimeMillis());
        IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        //get regular rentprice
        gp = pricesPDHelper.findPrice(2, plpc, currDate, true);
        if (gp != null)
            allPrices.put(2, gp);
        //get regular or COG wash price
        pricesPDHelper.setWashCOGPriceSeparate(true);
        // With COG charge option 3, price type 100 is looked up, but the result is kept under key
        // 1 like an ordinary wash price. The wash COG flag set before stays on.
        if (plpc.getChargeWashesOnlyForCOG() == 3) {
            gp = pricesPDHelper.findPrice(100, plpc, currDate, true);
        } else {
            gp = pricesPDHelper.findPrice(1, plpc, currDate, true);
        }
        if (gp != null)
            allPrices.put(1, gp);
        //get replace price
        gp = pricesPDHelper.findPrice(3, plpc, currDate);
        if (gp != null)
            allPrices.put(3, gp);
        //get sales price
        gp = pricesPDHelper.findPrice(4, plpc, currDate);
        if (gp != null)
            allPrices.put(4, gp);

        //get price types 9, 104 and 105
        gp = pricesPDHelper.findPrice(9, plpc, currDate);
        if (gp != null)
            allPrices.put(9, gp);

        gp = pricesPDHelper.findPrice(104, plpc, currDate);
        if (gp != null)
            allPrices.put(104, gp);

        gp = pricesPDHelper.findPrice(105, plpc, currDate);
        if (gp != null)
            allPrices.put(105, gp);

        return allPrices;
    }

	/**
	 * Copies every component of a primary contract to a secondary by loading each under the
	 * primary's ID and saving it under the secondary's ID. Components the primary lacks are
	 * skipped. The current general preparation charge price goes along only with GRM charges;
	 * billing comments are saved one by one with failures handled.
	 */
	protected void copyPrimaryContractAttributes(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmCharges grmCharges = buildSecondaryGrmCharges(secondaryContractID, primaryContractID);
		ContractComponentGrmSettings grmSettings = buildSecondaryGrmSettings(secondaryContractID, primaryContractID);
		ContractComponentBilling billing = buildSecondaryBilling(secondaryContractID, primaryContractID);
		ContractComponentPayment payment = buildSecondaryPayment(secondaryContractID, primaryContractID);
		ContractComponentMisc misc = buildSecondaryMisc(secondaryContractID, primaryContractID);
		ContractComponentBgProtection bgProtection = buildSecondaryBgProtection(secondaryContractID, primaryContractID);
		ArrayList<ContractBillingComments> billingComments = buildSecondaryBillingComments(secondaryContractID, primaryContractID);

		if (grmCharges != null) {
			pdContractComponentGrmCharges.create(grmCharges);
			ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(primaryContractID, new Date(System.currentTimeMillis()),
					ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
			if (grmChargePrice != null) {
				grmChargePrice.setContract(new Contract(secondaryContractID));
				pdContractPrice.create(grmChargePrice);
			}
		}
		if (grmSettings != null) {
			pdContractComponentGrmSettings.create(grmSettings);
		}
		if (billing != null) {
			pdContractComponentBilling.create(billing);
		}
		if (payment != null) {
			pdContractComponentPayment.create(payment);
		}
		if (misc != null) {
			pdContractComponentMisc.create(misc);
		}
		if (bgProtection != null) {
			pdContractComponentBgProtection.create(bgProtection);
		}
		if (billingComments != null) {
			for (ContractBillingComments b : billingComments) {
				try {
					pdContractBillingComments.create(b);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	/**
	 * The component's ID is the contract ID, so loading with the primary and resetting the ID
	 * re-keys it to the secondary. Any load failure gives null.
	 */
	protected ContractComponentBgProtection buildSecondaryBgProtection(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentBgProtection bgProtection = new ContractComponentBgProtection(primaryContractID);

		try {
			pdContractComponentBgProtection.loadInfo(bgProtection);
			bgProtection.setID(secondaryContractID);
		} catch (Exception ex) {
			bgProtection = null;
		}

		return bgProtection;
	}

	/**
	 * Loaded under the primary and re-keyed to the secondary; null when the primary has none.
	 */
	protected ContractComponentMisc buildSecondaryMisc(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentMisc misc = new ContractComponentMisc(primaryContractID);

		try {
			pdContractComponentMisc.loadInfo(misc);
			misc.setID(secondaryContractID);
		} catch (Exception ex) {
			misc = null;
		}

		return misc;
	}

	/**
	 * Loaded under the primary and re-keyed to the secondary; null when the primary has none.
	 */
	protected ContractComponentPayment buildSecondaryPayment(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentPayment payment = new ContractComponentPayment(primaryContractID);

		try {
			pdContractComponentPayment.loadInfo(payment);
			payment.setID(secondaryContractID);
		} catch (Exception ex) {
			payment = null;
		}

		return payment;
	}

	/**
	 * Loaded under the primary and re-keyed to the secondary; null when the primary has none.
	 */
	protected ContractComponentBilling buildSecondaryBilling(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentBilling billing = new ContractComponentBilling(primaryContractID);

		try {
			pdContractComponentBilling.loadInfo(billing);
			billing.setID(secondaryContractID);
		} catch (Exception ex) {
			billing = null;
		}

		return billing;
	}

	/**
	 * Loaded under the primary and re-keyed to the secondary; null when the primary has none.
	 */
	protected ContractComponentGrmSettings buildSecondaryGrmSettings(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmSettings grmSettings = new ContractComponentGrmSettings(primaryContractID);

		try {
			pdContractComponentGrmSettings.loadInfo(grmSettings);
			grmSettings.setID(secondaryContractID);
		} catch (Exception ex) {
			grmSettings = null;
		}

		return grmSettings;
	}

	/**
	 * The budget protection part is cleared, since it is copied as its own component.
	 */
	protected ContractComponentGrmCharges buildSecondaryGrmCharges(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmCharges grmCharges = new ContractComponentGrmCharges(primaryContractID);

		try {
			pdContractComponentGrmCharges.loadInfo(grmCharges, false);
			grmCharges.setBudgetProtectionComponent(null);
			grmCharges.setID(secondaryContractID);
		} catch (Exception ex) {
			grmCharges = null;
		}
		return grmCharges;
	}

	/**
	 * The primary's comments are pointed at the secondary; any failure gives null, and nothing is
	 * copied.
	 */
	protected ArrayList<ContractBillingComments> buildSecondaryBillingComments(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		ArrayList<ContractBillingComments> billingCommentsList = new ArrayList<ContractBillingComments>();
		try {
			billingCommentsList = pdContractBillingComments.getContractBillingCommentsForContractID(primaryContractID);
			billingCommentsList.stream().forEach(b -> b.setContract(new Contract(secondaryContractID)));
		} catch (Exception ex) {
			billingCommentsList = null;
		}
		return billingCommentsList;
	}

	/**
	 * Category 3 lists customers that can join a primary contract, category 1 those for a
	 * secondary; any other category gives null.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID,
			long chainID, String customerName, long customerNumber) throws ServerArchipelException {
		int contractCategory = pdContract.getContractCategory(contractID);
		if (contractCategory == 3) {
			return pdContractCustomer.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID, nationalAccountID, chainID, customerName,
					customerNumber);
		} else if (contractCategory == 1) {
			return pdContractCustomer.getAvailableCustomersForAddingToSecondaryContract(contractID, currencyID, nationalAccountID, chainID, customerName,
					customerNumber);
		}
		return null;
	}

	/**
	 * The link row is keyed by the secondary's ID and holds the primary's ID.
	 */
	protected void linkSecondaryToPrimary(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractPrimaryToSecLink link = new ContractPrimaryToSecLink(secondaryContractID);
		link.setPrimaryContractID(primaryContractID);
		pdContractPrimaryToSecLink.create(link);
	
	}

	/**
	 * Ends the contract's price lists, customers, amendments and list entries. For a primary
	 * (category 3) the same is done for each linked secondary, loaded freshly.
	 */
	public void terminateContractReferences(Contract contract) throws ServerArchipelException
	{
			terminateOneContractReferences(contract);

			if (contract.getCategory() == 3) {
				List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
				for (long secondaryContractId : secondaryContractIdList) {
					Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
					terminateOneContractReferences(secondaryContract);
				}
			}
	}
	
	/**
	 * Price lists end before the general price lists are adjusted, which reads the ended contract
	 * price lists.
	 */
	public void terminateOneContractReferences(Contract contract) throws ServerArchipelException
	{
		pdContract.endContractPriceList(contract);
		pdContract.updateGeneralPriceListWhenContractPriceListEnded(contract);
		pdContract.endContractCustomers(contract);
		pdContract.endContractAmendments(contract);
		pdContract.endPriceListPerCustomers(contract);
	}

	/**
	 * Saves a contract with its address and status, and follows up changes: a termination date
	 * ends all references, a category 4 contract stores its plants, and a secondary moved to
	 * another primary gets the new primary's components and link.
	 */
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException
	{
		if (contract.getAddress() != null) {
			// An address with ID -1 is new and created; any other is updated.
			if (contract.getAddress().getID() == -1l) {
				pdAddress.create(contract.getAddress());
			} else {
				pdAddress.store(contract.getAddress());
			}
		}
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}
		pdContract.store(contract);
	
		// Any termination date other than the ABS maximum means the contract is terminated.
		if(ABSUtil.compareSQLDates(contract.getTerminationDate(), ABSUtil.getABSMaxDate()) != 0){
			terminateContractReferences(contract);
		}
		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		}
	
		// Check if secondary contract is changed to another primary contract
		if (contract.getCategory() == 1) {
			Contract primaryContract = pdContractPrimaryToSecLink.getPrimaryContract(contract.getID());
			// The link's primary differs from the primary set on the contract: the secondary's
			// components and current preparation charge price are deleted, with missing rows
			// tolerated, then copied from the new primary and relinked.
			if(primaryContract != null && primaryContract.getID() != contract.getPrimaryContractID()) {
				try {
					pdContractComponentGrmCharges.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				
				ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(contract.getID(), new Date(System.currentTimeMillis()),
						ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
				if (grmChargePrice != null) {
					try {
						pdContractPrice.remove(grmChargePrice.getID());
					} catch (NoDataFoundException e) {
						// nothing to do
					}
				}
					
				try {
					pdContractComponentGrmSettings.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentBilling.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentPayment.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentMisc.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
				try {
					pdContractComponentBgProtection.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					// nothing to do
				}
						
				copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());		
				// remove link
				pdContractPrimaryToSecLink.remove(contract.getID());
				// create link with the new primary
				linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
			}
		}
	}


	/**
	 * Saves a component on the primary, then on each secondary by reusing the same object with the
	 * secondary's ID. On return the object holds the last secondary's ID and timestamp.
	 */
	public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
		genericStore(component);
		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePricePrimary = (ContractPrice) pdContractPrice.getActualPrice(component.getID(), Date.valueOf(LocalDate.now()),
						ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
				if (grmChargePricePrimary != null) {
					ContractPrice grmChargePriceSecondary = (ContractPrice) pdContractPrice.getActualPrice(secondaryContractID,
							grmChargePricePrimary.getStartDate(), ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE,
							ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
					// The secondary gets a new copy of the primary price when it has none at the
					// primary's start date or its start differs. Otherwise its price is
					// overwritten and the later of both start dates is kept.
					if (grmChargePriceSecondary == null
							|| ABSUtil.compareSQLDates(grmChargePricePrimary.getStartDate(), grmChargePriceSecondary.getStartDate()) != 0) {
						grmChargePricePrimary.setContract(new Contract(secondaryContractID));
						pdContractPrice.create(grmChargePricePrimary);
					} else {
						grmChargePriceSecondary.setPrice(grmChargePricePrimary.getPrice());
						Date priceStartDate = grmChargePricePrimary.getStartDate();
						try {
							priceStartDate = ABSUtil.getMaxDate(priceStartDate, grmChargePriceSecondary.getStartDate());
						} catch (Exception e) {
							// nothing to do
						}
						grmChargePriceSecondary.setStartDate(priceStartDate);
						pdContractPrice.store(grmChargePriceSecondary);
					}
				}
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);
					try {
						// The budget protection part takes the secondary's stored timestamp and
						// user. A missing row flags it for insert.
						POUpdateInfo poui = pdContractComponentBgProtection.lockAndGetUpdateInfo(cbg);
						if (poui != null) {
							cbg.setTimestamp(poui.getTimestamp());
							cbg.setSystemUserID(poui.getSystemUserID());
						}
					} catch (NoDataFoundException e) {
						cbg.setDbFlag('I');
					}
				}
			} else {
				component.setID(secondaryContractID);
			}

			// The secondary row's current timestamp is copied onto the component so the store runs
			// against that row rather than the primary's.
			PersistentObject tempComponent = genericLoadInfo(component.getID(), component.getClass());
			component.setTimestamp(tempComponent.getTimestamp());
			genericStore(component);
		}
	}

	/**
	 * Creates the component on the primary, then creates a copy for each secondary by switching
	 * the same object's ID. With GRM charges, the primary's current preparation charge price is
	 * also created for each secondary.
	 */
	public void createContractComponents(PersistentObject component) throws ServerArchipelException {
		genericCreate(component);

		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(component.getID(), new Date(System.currentTimeMillis()),
						ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE);
				if (grmChargePrice != null) {
					grmChargePrice.setContract(new Contract(secondaryContractID));
					pdContractPrice.create(grmChargePrice);
				}
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);
				}
			} else {
				component.setID(secondaryContractID);
			}
			genericCreate(component);
		}
	}

	/**
	 * Needs a "contract" condition holding the primary ID; the condition is removed from the given
	 * criteria. Other conditions are ignored. Without it the result is null.
	 */
	public ArrayList<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null && !sc.getConditions().isEmpty()) {
			SelectionCriteria.ConditionObject co = null;
			long id = -1l;
			co = sc.getConditionForField("contract");
			if (co != null) {
				id = (Long) co.value;
				sc.removeCondition(co);
			}
			if (id == -1l) {
				return null;
			}
			ArrayList<ContractDTO> c = new ArrayList<ContractDTO>();
			ArrayList<Long> ids = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
			for (Long secondaryContractID : ids) {
				c.add(pdContract.getContractMinimalInfo(secondaryContractID));
			}
			return c;
		}
		return null;
	}
	
	/**
	 * Terminates the contract and, for a primary (category 3), each linked secondary with the same
	 * dates and reasons.
	 */
	public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID,
			long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
		
		terminateOneContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
		
		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
			for (long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
				terminateOneContract(pl, secondaryContract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
			}
		}
	}
	/**
	 * Ends contract customers, price lists, products with their miscellaneous rows, discount lists
	 * and finally the contract itself, reporting each step to the listener when one is given.
	 * Errors are shown and handled, not rethrown, and the listener is always ended.
	 */
	public void terminateOneContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID,
			long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			// update the Contract Customers
			if (proxyPL != null) proxyPL.setNoOfUnitsBar(3);
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCC"));
			pdContractCustomer.updateContractCustomersForTerminatedContract(contract.getID(), newTerminationDateLong);
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCC"));
			if (proxyPL != null) proxyPL.incrementBar();

			// update the Contract Price Lists
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
			pdContractPriceList.updateContractPriceListsForTerminatedContract(contract, ABSUtil.fromDateToLong(contract.getEndDate()),
					newTerminationDateLong, shouldTerminateComponents);

			if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
			if (proxyPL != null) proxyPL.incrementBar();

			// update the Contract Products and Contract Products Misc
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCP"));
			pdContractProduct.updateContractProductsForTerminatedContract(contract, newTerminationDateLong);
			//update dates of contract products misc
			pdContractProductMiscellaneous.updateContractProductsMiscForTerminatedContract(contract, newTerminationDateLong, lostReasonCodeID,
					lostCompetitorID);
			
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCP"));
			if (proxyPL != null) proxyPL.incrementBar();
			
			//update the Contract Discount Lists
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
			pdContractDiscountList.updateContractDiscountListsForTerminatedContract(contract, newTerminationDateLong);
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
			if (proxyPL != null) proxyPL.incrementBar();

			// update the Contract
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateContract"));
			pdContract.updateTerminatedContract(contract.getID(), ABSUtil.fromDateToLong(contract.getStartDate()), lostReasonCodeID, lostCompetitorID,
					newTerminationDateLong);
			if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateContract"));
			if (proxyPL != null) proxyPL.incrementBar();
			
		} catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

	/**
	 * Extends contract customers, price lists, products, discount lists and the contract itself
	 * from the old end date to the new one, in that order. Errors are shown and handled, not
	 * rethrown, and the listener is always ended.
	 */
	public void extendContract(CallbackObject pl, Contract contract, long contractEndDate, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
        
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        
        try {
            if(proxyPL!=null){
                proxyPL.startProcess();
            }
            if (proxyPL != null) proxyPL.setNoOfUnitsBar(3);
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCC"));
            pdContractCustomer.updateContractCustomersForExtendedContract(contract.getID(), contractEndDate, newEndDateLong);
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCC"));
            if (proxyPL != null) proxyPL.incrementBar();
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
            pdContractPriceList.updateContractPriceListsForExtendedContract(contract, contractEndDate, newEndDateLong);
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
            if (proxyPL != null) proxyPL.incrementBar();
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCP"));
            pdContractProduct.updateContractProductsForExtendedContract(contract, contractEndDate, newEndDateLong);
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCP"));
            if (proxyPL != null) proxyPL.incrementBar();
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
            pdContractDiscountList.updateContractDiscountListsForExtendedContract(contract, contractEndDate, newEndDateLong);
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
            if (proxyPL != null) proxyPL.incrementBar();
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgStartUpdateContract"));
            pdContract.updateExtendedContract(contract.getID(),ABSUtil.fromDateToLong(contract.getStartDate()), newDuration, newEndDateLong, renegotiatedDateLong);
            if (proxyPL != null) proxyPL.setMessage(res.getString("msgEndUpdateContract"));
            if (proxyPL != null) proxyPL.incrementBar(); 
        } catch (Exception e) {
            if(proxyPL != null){proxyPL.setErrorMessage(e.getMessage());}
            ExceptionHandlerServer.handle(e);
        }finally{
        	if(proxyPL!=null){
        		proxyPL.endProcess(getSession());
        	}
        }
	}
	
	/**
	 * Saves the comment, then overwrites the comment of the same type on each secondary that
	 * already has one. Secondaries without one get nothing. The given object ends up holding the
	 * last secondary's contract, ID and timestamp.
	 */
	public void storeContractBillingComments(ContractBillingComments comp) throws ServerArchipelException 
	{
		genericStore(comp);
		long id = (comp.getContract() != null)? comp.getContract().getID() : -1;
		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
		ContractBillingComments billingComments;
		for (long secondaryContractID : secondaryIDList) {
			
			try {
				billingComments = pdContractBillingComments.getContractBillingCommentsForIDAndType(secondaryContractID, comp.getType());
			} catch (Exception ex) {
				billingComments = null;
			}
			if (billingComments != null) {
				comp.setContract(new Contract(secondaryContractID));
				comp.setID(billingComments.getID());
				comp.setTimestamp(billingComments.getTimestamp());
				genericStore(comp);
			}
		}
	}
	
	/**
	 * Creates a contract with its price lists, default special size charge lists, amendments and
	 * purchase orders, then its attributes or plants and, for a secondary, the primary's
	 * components and link. Returns lines telling which price list codes were changed to avoid
	 * duplicates.
	 */
	public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");
		long id = 0;
		boolean hasSpecialSizeChargePriceList = false;
		if(contract.getAddress()!=null && contract.getAddress().getID()==-1){
			pdAddress.create(contract.getAddress());
        }
		if(contract.getStatus()!=null && contract.getStatus().getID()<=0){
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}
		
		id=pdContract.create(contract);
		
		String message="";
		StringBuilder sb=new StringBuilder("");
		if(id>0){
			for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {
				boolean saved=false;
				ContractPriceList cpl=gpl.getContractPriceList();
		        // Contract price lists not flagged 'V' get a new general price list; flagged ones
		        // only have theirs updated.
		        if(cpl.getDbFlag()!='V'){
		        	String oldCode=gpl.getCode();
		        	// on a duplicate code, retry with the code given by getMaxNumericCodeForType
		        	while(!saved){
		        		try{
		        			id=pdGeneralPriceList.create(gpl);
		        			gpl.setID(id);
		        			createSpecialSizePrices(gpl);
		        			saved=true;
		        		}catch(UniqueConstrainedException ex){
		        			gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(gpl.getPriceType()));
		        		}
		        	}
		        	// A renamed list adds a line such as "oldCode saved as newCode" using the
		        	// bundle's text.
		        	if(!oldCode.equals(gpl.getCode())){
		        		sb=sb.append(oldCode+" "+resContract.getString("txtSavedAs")+" "+gpl.getCode()+"\n");
		        	}
		        }else{
		        	pdGeneralPriceList.store(gpl);
		        }
		        cpl.setGeneralPriceList(gpl);
		        cpl.setContract(contract);
		        pdContractPriceList.create(cpl);
				
		        if (gpl.getPriceType() == 12) {
		        	hasSpecialSizeChargePriceList = true;
		        }
			}
			
			// Default lists of type 12 are attached only when none came with the contract and the
			// one-off special size charge module is licensed.
			if (!hasSpecialSizeChargePriceList && hasModuleOneOffSpecialSizeCharge()) {
				ArrayList<GeneralPriceList> specialSizeChargePriceLists = loadDefaultSpecialSizeChargePriceLists(contract);
				if (specialSizeChargePriceLists.size() != 0) {
					for (GeneralPriceList specialSizeChargePriceList : specialSizeChargePriceLists) {
						createContractPriceList(contract, specialSizeChargePriceList);
					}
				}	
			}
			
			for (ContractAmendment ca : contract.getContractAmendments()) {
				ca.setContract(contract);
				pdContractAmendment.create(ca);
			}
			for (ContractPurchaseOrder cpo : contract.getContractPurchaseOrderList()) {
				cpo.setContract(contract);
				pdContractPurchaseOrder.create(cpo);
			}
		}
		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		} else {
			contractService.addAllGroupAttributesToContract(contract.getID());
		}
		
		// Secondary contract: copy the primary's attributes and link it to the primary
		if (contract.getCategory() == 1 
				&& hasModuleContractManagement() 
				&& contract.getPrimaryContractID() > 0) {
			
			contractService.copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
			contractService.linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
		}
		
		message=String.valueOf(sb);
		return message;
	}
	/**
	 * Creates the contract purchase order.
	 * If it is a single customer PO and customers are given, the first one is saved as its Contract PO Customer.
	 */
	public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
		long contractPurchaseOrderID = pdContractPurchaseOrder.create(cpo, false);		
		if (cpo.isSingleCustomerPO() && !ABSUtil.isEmpty(cpo.getContractPOCustomers())) {
			DTOContractPurchaseOrderCustomers dto = cpo.getContractPOCustomers().get(0);
			createContractPOCustomer(cpo, dto);
		}
		return contractPurchaseOrderID;
	}
	
	/**
	 * Updates the order and, for a single customer order, applies the customer rows: 'D' removes,
	 * 'I' creates, any other flag is ignored.
	 */
	public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
		pdContractPurchaseOrder.store(cpo);		
		if (cpo.isSingleCustomerPO() && !ABSUtil.isEmpty(cpo.getContractPOCustomers())) {
			for (DTOContractPurchaseOrderCustomers dto : cpo.getContractPOCustomers()) {
				if (dto.getDbFlag() == 'D') {
					pdContractPOCustomer.removeContractPOCustomer(cpo.getID(), dto.getID());
				} else if (dto.getDbFlag() == 'I') {
					createContractPOCustomer(cpo, dto);
				}				
			}
		}
	}
	
	/**
	 * The row takes the order's ID and links the contract customer with its own start and end
	 * dates.
	 */
	private void createContractPOCustomer(ContractPurchaseOrder cpo, DTOContractPurchaseOrderCustomers dto) throws ServerArchipelException {
		ContractPOCustomer cpoc = new ContractPOCustomer(cpo.getID());
		cpoc.setContractCustomer(new ContractCustomer(dto.getID()));
		cpoc.setStartDateContractPOCustomer(dto.getStartDate());
		cpoc.setEndDateContractPOCustomer(dto.getEndDate());
		pdContractPOCustomer.create(cpoc);
	}
	
	/**
	 * For order types 0 and 3, sets on each linked order the other orders it may be changed to,
	 * sorted by order number. Other types return the list unchanged.
	 */
	public ArrayList<DTOContractPONumber> filteredLinkedContractPOs(ArrayList<DTOContractPONumber> linkedContractPOs, long customerID, long lInvoiceDate) throws ServerArchipelException {
		 Date invoiceDate = ABSUtil.fromLongToDate(lInvoiceDate);
		 int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(customerID);		 
		 if (contractPOType == 0 || contractPOType == 3) {
						
			 linkedContractPOs.stream().forEach(
						linkedCPO -> {
							try {
								linkedCPO.setAvailablePONumbersList((ArrayList<DTOContractPONumber>) pdContractPurchaseOrder.getAllCPOsAvailableForChanging(customerID, invoiceDate, linkedCPO.getInvoicedValue()).stream().filter(
										  availableCPO -> availableCPO.getID() != linkedCPO.getID()).sorted(
										    (po1, po2) -> po1.getPoNumber().compareTo(po2.getPoNumber()))
										    .collect(Collectors.toList()));
								
								// Type 3 also matches invoice line types: an order whose linked
								// one has none qualifies only with none itself; otherwise it
								// qualifies with none or with all of the linked types. For
								// example, linked {A, B}: {} and {A, B, C} stay, {A} is dropped.
								if(contractPOType == 3) {					
									linkedCPO.setInvoiceLineTypes(pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(linkedCPO.getID()));
									linkedCPO.getAvailablePONumbersList().stream().forEach(
											availablePO -> {
												try {
													availablePO.setInvoiceLineTypes(pdContractPurchaseOrder.getAllCPOInvoiceLineTypes(availablePO.getID()));
												} catch (Exception ex) {
													ExceptionHandler.handle(ex);
												}
											}
											);
									
									 // keep only POs whose invoice line types fit those of the linked PO
									 linkedCPO.setAvailablePONumbersList((ArrayList<DTOContractPONumber>) linkedCPO.getAvailablePONumbersList().stream().filter(
											  availablePo -> (linkedCPO.getInvoiceLineTypes().size() == 0 ? availablePo.getInvoiceLineTypes().size() == 0 : (availablePo.getInvoiceLineTypes().size() == 0 ||availablePo.getInvoiceLineTypes().containsAll(linkedCPO.getInvoiceLineTypes())))).collect(Collectors.toList()));
								}
							} catch (Exception ex) {
								ExceptionHandler.handle(ex);
							}
						}
					);
		}	
		 return linkedContractPOs;
	}
	
	/**
	 * For each old-to-new pair, reads the invoice amount and lines of the old order, moves the
	 * invoice lines to the new order and logs it. Header -1 means each old order's own invoice
	 * header and number are used.
	 */
	public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber, String parentDialog) throws ServerArchipelException {
		String message;
		AbsLogProcessJob absLogProcessJob = null;
		IPDInvoiceLine pdInvoiceLine = Main.getBean(IPDInvoiceLine.class);		
		for (Map.Entry<DTOContractPONumber, DTOContractPONumber> entry: contractPoList.entrySet()) {
			 DTOContractPONumber oldPO = entry.getKey();
			 DTOContractPONumber newPO = entry.getValue();
			
			 message = "Invoice PurchaseOrder: "+ oldPO.getPoNumber() + " changed to "+newPO.getPoNumber();
			 // The local job stays null, so each pair gets a new log job.
			 ScheduledProcessLogFile logProcessing = createAbsLogProcessJob(parentDialog, message, absLogProcessJob);
			 double invoiceAmount = pdInvoiceLine.getInvoiceAmountForPO(oldPO.getID(), (invoiceHeaderID == -1 ? oldPO.getInvoiceHeaderID() : invoiceHeaderID));
			 String lineNumberAndDescription = pdInvoiceLine.getInvoiceLinesAndDescriptionConnectedToCPO(oldPO.getID(), (invoiceHeaderID == -1 ? oldPO.getInvoiceHeaderID() : invoiceHeaderID));			
			 pdInvoiceLine.changeContractPO(oldPO.getID(), newPO.getID(), (invoiceHeaderID == -1 ? oldPO.getInvoiceHeaderID() : invoiceHeaderID));	 	
			 try {
				 message = getResourceBundle().getString("msgChangedPO")+" "+oldPO.getID()+" "+getResourceBundle().getString("withPO")+" "+newPO.getID()+getResourceBundle().getString("msgAmount")+" "+invoiceAmount;
				 logProcessing.addMessageLinePlusNewLine(message, 1);
				 message = getResourceBundle().getString("msgInvoiceAmount")+ "  " +(invoiceHeaderID == -1 ? oldPO.getInvoiceNumber() : invoiceNumber) +getResourceBundle().getString("msgLines")+ " " +lineNumberAndDescription;					
				 logProcessing.addMessageLinePlusNewLine(message, 1);
			 } catch (ServerArchipelException ex) {
				 ExceptionHandlerServer.handleWithLogOnly(ex, "");
			 } finally {
			 	logProcessing.end();
			 }
		}
	}
	
	/**
	 * Creates a log job when none is given and adds one part named after the process; failure to
	 * save the part is only logged. The file name uses a yyyyMMdd_HHhmm time stamp and the session
	 * plant's log destination.
	 */
	public ScheduledProcessLogFile createAbsLogProcessJob(String name, String processNameForJobPart, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
		if (absLogProcessJob == null) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		}
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null){
			absLogProcessJobID = absLogProcessJob.getID();
		}

		AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();	
		absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);			
		absLogProcessJobPart.setProcessName(processNameForJobPart);
		try {											
			if(absLogProcessJobPart!=null){
				Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
			}
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");						
		}
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");		
		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
		return logProcessing;
	}	

	/**
	 * The contract price list starts today, ends with the contract and is marked agreed.
	 */
	private void createContractPriceList(Contract contract, GeneralPriceList specialSizeChargePriceList) throws ServerArchipelException {
		ContractPriceList contractPriceList = new ContractPriceList();
		contractPriceList.setContract(contract);
		contractPriceList.setGeneralPriceList(specialSizeChargePriceList);
		contractPriceList.setStartDate(new java.sql.Date(System.currentTimeMillis()));
		contractPriceList.setEndDate(contract.getEndDate());
		contractPriceList.setAgreed(true);
		contractPriceList.setPriceType((short) specialSizeChargePriceList.getPriceType());
		pdContractPriceList.create(contractPriceList);		
	}
	
	/**
	 * Selects active default price lists of type 12 in the contract's currency.
	 */
	private ArrayList<GeneralPriceList> loadDefaultSpecialSizeChargePriceLists(Contract contract)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1,
				Integer.valueOf(12), 9);
		sc.addCondition("defaultpricelist", 1, "Y",
				9);
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("currency", 1, Long.valueOf(contract.getCurrency().getID()),
				9);

		return pdGeneralPriceList.getCollection(sc);
	}
	
	/**
	 * Licence checks treat any failure as not licensed, after logging it.
	 */
	private boolean hasModuleOneOffSpecialSizeCharge() {
        try {
            return AppServer.getInstance().hasModule("ONEOFFSPECIALSIZECHARGE");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }
	
	private boolean hasModuleMerchandiseBuyoutCharge() {
        try {
            return AppServer.getInstance().hasModule("MERCHANDISEBUYOUTCHARGE");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }
	
	private boolean hasModuleChargeSpecialSize() {
        try{
            return AppServer.getInstance().hasModule("CHARGESPECIALSIZE");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            return false;
        }
    }
	
	public boolean hasModuleContactManager() {
		try {
			return AppServer.getInstance().hasModule("CONTACTMANAGER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}
	
	private boolean hasModuleContractManagement() {
		try {
			return AppServer.getInstance().hasModule("CONTRACTMANAGEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

	/**
	 * This method is used to change the finishing method to the items used by the same distribution point and product
	 * @param pl CallbackObject
	 * @param dialogCode String
	 * @param plpcOld ProductListPerCustomer
	 * @param plpcNew ProductListPerCustomer
	 * @param val int      
	 * @param minDepID long
	 * @param maxDepID long
	 * @param minDepCode long
	 * @param maxDepCode long
	 * @param minDipID long
	 * @param maxDipID long
	 * @param minDipCode long
	 * @param maxDipCode long
	 * @param minFunctionID long
	 * @param maxFunctionID long
	 * @param minFunctionCode String
	 * @param maxFunctionCode String
	 * @param reasonCodeID long
	 * @param reasonCode String
	 * @throws ServerArchipelException
	 */
	public void changeFinishingMethod(CallbackObject pl, String dialogCode, 
			ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew,					  
			int val, long minDepID, long maxDepID, long minDepCode, long maxDepCode, 
			long minDipID, long maxDipID, long minDipCode, long maxDipCode,
			long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, 
			long reasonCodeID, String reasonCode) throws ServerArchipelException {

		// The val 0 path creates a new customer product list from the old one; val 1 stores the
		// given one; without any range the old one ends today. Conversions, prices and then each
		// selected distribution point's data are moved to the new finishing method, with logs
		// closed in the finally block.
		String LOG_DIRECTORY = "ChangeFinishingMethod";
		ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
		ScheduledProcessLogFile processingLog = null;

		boolean showFunction = plpcOld.getProduct().getTypeOfMerchandise() == 2;
		ProxyCallbackProgressListener proxyPL = null;
		
		try {
			processingLog = getChangeFMProcessLog(dialogCode, LOG_DIRECTORY);

			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();

			// A finishing method without a code is loaded first, since the log and the
			// distribution-point update need its code.
			if (plpcNew.getFinishingMethod().getCode() == null || plpcNew.getFinishingMethod().getCode().equals(""))
				plpcNew.setFinishingMethod(genericLoadInfo(plpcNew.getFinishingMethod().getID(), FinishingMethod.class));

			changeFMShowMessageInitial(plpcOld, plpcNew, minDepCode, maxDepCode, minDipCode,
										maxDipCode, minFunctionCode, maxFunctionCode, reasonCode, 
										resPLPC, processingLog, showFunction, proxyPL);

			long sizeStarID = pdSizeDefinition.getSizeStarID();

			if (val == 0) {
				FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod();
				// The old entry is loaded into the new object, which then gets ID -1, today to the
				// ABS maximum date and the new finishing method, so create makes a separate entry.
				plpcNew.setID(plpcOld.getID());
				pdProductListPerCustomer.load(plpcNew);
				plpcNew.setID(-1);
				plpcNew.setDateActive(Date.valueOf(LocalDate.now()));
				plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
				plpcNew.setFinishingMethod(destinationFinMeth);
				// Chipping rates are reset when the new finishing method is not chipped.
				if (!plpcNew.getFinishingMethod().isChipped()) {
					plpcNew.setUseChippingRateDEE(0);
					plpcNew.setUseChippingRateExchangeCart(0);
				}
				// Budget exceptions per distribution point are copied only for budget usage 2 and
				// flagged for insert under the new entry.
				if (plpcOld.getBudgetUsage() == 2 && plpcOld.getAllPLPCDistribPointNoBudget() != null && plpcOld.getAllPLPCDistribPointNoBudget().size() > 0) {
					plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<PLPCDistribPointNoBudget>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
					Iterator noBudgetIt = plpcOld.getAllPLPCDistribPointNoBudget().iterator();
					while (noBudgetIt.hasNext()) {
						PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget) noBudgetIt.next();
						noBudget.setDbFlag('I');
						plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
					}
				}
				pdProductListPerCustomer.create(plpcNew);

				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
			}
			
			if (val == 1) {
				plpcNew.setDateActive(new java.sql.Date(System.currentTimeMillis()));
				plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
				pdProductListPerCustomer.storeInfo(plpcNew);

				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
			}
			// Only a run without any department, distribution point or function range ends the old
			// entry today, after the buyout check.
			if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
				plpcOld.setDateInactive(new java.sql.Date(System.currentTimeMillis()));
				pdProductListPerCustomer.checkAndProcessForMBYO(plpcOld);
				pdProductListPerCustomer.storeInfo(plpcOld);

				showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
			}

			if (val == 0) {
				List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(plpcOld.getID(), -1, -1, -1);
				// Conversion lines using the old entry as source are repointed; otherwise those
				// using it as destination. A whole-customer run updates them, a limited run saves
				// copies as new lines.
				if (!pclList.isEmpty()) {
					for (ProductConversionLine pcl : pclList) {
						pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
					}
				} else {
					pclList = pdProductConversionLine.getProductLineToConvertTo(-1, plpcOld.getID(), -1, -1);
					for (ProductConversionLine pcl : pclList) {
						pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
					}
				}
				if (!pclList.isEmpty()) {
					for (ProductConversionLine pcl : pclList) {
						if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
							pdProductConversionLine.store(pcl);
						} else {
							pcl.setID(-1);
							pdProductConversionLine.create(pcl);
						}
					}
				}
				int pcfmRecordCount = 0;
				// Finishing method rows of conversions are updated on both sides, and their count
				// decides whether the conversion message is shown.
				for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(),-1)) {
				    pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), plpcOld.getFinishingMethod().getID(), -1, plpcNew.getFinishingMethod().getID());
				}
				for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), -1, plpcOld.getProduct().getID())) {
				    pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), -1, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
				}
				
				if (!pclList.isEmpty() || pcfmRecordCount > 0) {
					showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
				}
			}
			// copy the customer prices to the new finishing method
			changeFMCopyCustomerPrices( plpcOld,  plpcNew,  resPLPC,  processingLog,  proxyPL);

			ArrayList<DistributionPoint> dips = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(plpcOld.getCustomer().getID(), 
					minDepID, maxDepID, minDepCode,	maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode);
			if (dips == null || dips.size() == 0) {
				throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " " + plpcOld.getCustomer().getNumber());
			}
			
			// Six of the seven steps per distribution point move the bar, so 3 points give 18
			// units.
			proxyPL.setNoOfUnitsBar(dips.size()*6);
			
			for (DistributionPoint dip : dips) {
				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " " + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " " + dip.getDepartment().getNumber());

				//change PackingListPerDistributionPoint Finishing Method
				changeFMPLPD(plpcOld, plpcNew, reasonCodeID, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				changeFMDeliveryVar(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				changeFMInternetOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				//change wearer inventory and unique items
				changeFMWearerInvUniqueItem(plpcOld, plpcNew, minFunctionID, maxFunctionID, minFunctionCode,
						maxFunctionCode, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				//Change Finishing Method in Work Orders.
				changeFMWorkOrder(plpcOld, plpcNew, resPLPC, processingLog,	proxyPL, sizeStarID, dip);
				changeFMPoolItems(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
				
				//change soil ticket line
				changeFMSoilTicket(plpcOld, plpcNew, minDepID, maxDepID, minDipID, maxDipID, resPLPC, processingLog, proxyPL, sizeStarID);
				
				// will change FinishingMethod on PackingNoteLine
				changeFMDeliveryNote(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
					
			}
		} finally {
			try {
				if (processingLog != null){
					processingLog.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}
			try {
				if (proxyPL != null)  {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	private void changeFMPoolItems(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		// The related customer is chosen by the related code: 1 itself, 2 the debtor, 3 the master
		// account, 4 the common customer, 5 another customer. Other codes keep the customer
		// itself.
		Customer cust = pdCustomer.getCustomerRelatedInfo(plpcOld.getCustomer().getID());
		if (cust != null) {
			long customerRelated_id = cust.getID();
			if (cust.getCustomerRelated() == 1) customerRelated_id = cust.getID();
			else if (cust.getCustomerRelated() == 2) customerRelated_id = cust.getDebtor().getID();
			else if (cust.getCustomerRelated() == 3) customerRelated_id = cust.getMasterAccount().getID();
			else if (cust.getCustomerRelated() == 4) customerRelated_id = cust.getCommonCustomer().getID();
			else if (cust.getCustomerRelated() == 5) customerRelated_id = cust.getOtherCustomer().getID();
			
			int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(),
					sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelated_id);
			// The progress bar is not moved here.
			if (countUpdatedUIPool > 0) {
				showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
			}
		}
	}
	
	private void changeFMDeliveryNote(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException{
		
			// A star size is passed as -1. The result holds the updated count first and the
			// not-updated count second.
			long sizeID = (sizeStarID == plpcOld.getSizeDefinition().getID())?-1:plpcOld.getSizeDefinition().getID();
			List<Integer> pnlCounted = pdPackingNoteLine.changePNLFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), sizeID 
					,plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
			
			int countUpdated = pnlCounted.get(0);
			int countNotUpdated =  pnlCounted.get(1);
		
			showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
			if (countNotUpdated> 0) {				
				showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") +
						" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
			}
			proxyPL.incrementBar();
}

	private void changeFMSoilTicket(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minDepID, long maxDepID, long minDipID, long maxDipID, 
			ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID) throws ServerArchipelException {
		
		// Runs only without department or distribution point ranges; the bar moves either way.
		if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1) {
			ArrayList result = pdSoilTicketLine.changeFinishingMethod(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID()
					, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
			int countUpdated = (Integer)result.get(0);
			int countNotUpdated = (Integer)result.get(1);
			
			showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
			
			if (countNotUpdated> 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + 
					" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
			}	
		}
		proxyPL.incrementBar();
	}
	
	private void changeFMWorkOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		
		// Result holds updated and not-updated counts of work order lines for this distribution
		// point.
		ArrayList result = pdWorkOrderLine.changeFinishingMethod(dip.getID(), plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID()
				, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
		int countUpdated = (Integer)result.get(0);
		int countNotUpdated = (Integer)result.get(1);
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated> 0) {
		showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + 
				" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}
	
	private void changeFMWearerInvUniqueItem(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minFunctionID, long maxFunctionID, 
			String minFunctionCode, String maxFunctionCode, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		
		// Result holds updated and not-updated wearer inventory counts, then the number of unique
		// items changed, limited by the function range.
		ArrayList result = pdUniqueItem.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID()
				, plpcOld.getFinishingMethod().getID(),	plpcNew.getFinishingMethod().getID(), sizeStarID, minFunctionID, maxFunctionID, 
					minFunctionCode, maxFunctionCode, plpcNew.getDateActive());
		int countUpdated = (Integer)result.get(0);
		int countNotUpdated = (Integer)result.get(1);
		int countUpdatedUI = (Integer)result.get(2);
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated> 0) {
		showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + 
				" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " " + resPLPC.getString("msgChangeFinishingMethod_29") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		proxyPL.incrementBar();
	}

	// PersistenceDelegates
    
    


	
	
	private void changeFMInternetOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		// Change FM on product lines of internet orders
		ArrayList counts = pdInternetOrder.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
		// The first count is lines updated, the second lines that were not.
		int countUpdated = (Integer)counts.get(0);
		int countNotUpdated = (Integer)counts.get(1);
		// Show result
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated > 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}


	private void changeFMDeliveryVar(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		// Change FM on products of delivery variations
		ArrayList counts = pdDeliveryVariations.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
		// The first count is variations updated, the second those that were not.
		int countUpdated = (Integer)counts.get(0);
		int countNotUpdated = (Integer)counts.get(1);
		// Show result
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated > 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}	
	
	
	private void changeFMPLPD(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long reasonCodeID, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		// Passes both product list IDs, the new finishing method code and the reason code; the
		// result holds updated and not-updated counts.
		ArrayList counts = pdProductListPerDistributionPoint.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getCode(), sizeStarID, plpcOld.getID(), plpcNew.getID(), reasonCodeID);
		// Show result
		int countUpdated = (Integer)counts.get(0);
		int countNotUpdated = (Integer)counts.get(1);
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated > 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}
		
	
	private void changeFMCopyCustomerPrices(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		// Customer rental prices
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
		// Prices and discounts are copied from the old entry's ID to the new one.
		pdCustomerRentPrice.copyCustomerRentPrice(plpcOld.getID(), plpcNew.getID());
		// Customer wash prices
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
		pdCustomerWashPrice.copyCustomerWashPrice(plpcOld.getID(), plpcNew.getID());
		// Customer rental discounts
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
		pdCustomerRentDiscount.copyCustomerRentDiscount(plpcOld.getID(), plpcNew.getID());
		// Customer wash discounts
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
		pdCustomerWashDiscount.copyCustomerWashDiscount(plpcOld.getID(), plpcNew.getID());
	}
	
	
	private ScheduledProcessLogFile getChangeFMProcessLog(String dialogCode, String LOG_DIRECTORY) throws ServerArchipelException {
		// Create a log process job unless the log goes to a file only
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		AbsLogProcessJob absLogProcessJob = null;
		long absLogProcessJobID = -1;
		// A log job is created only when the destination is above -1 and not 1.
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			absLogProcessJobID = ((absLogProcessJob != null) ? absLogProcessJob.getID() : -1);
		}
		// Create new process log for current process
		String logMask = ABSUtil.getUniqueMaskForLogFile();
		String folder = LOG_DIRECTORY;
		// The folder is under the log folder when one is configured, otherwise the bare directory
		// name.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
		}
		ScheduledProcessLogFile processingLog = new ScheduledProcessLogFile("ChangeFinishingMethod", logMask, absLogProcessJobID, settingLogDestination, folder);
		return processingLog;
	}
	
	
	private void changeFMShowMessageInitial(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minDepCode, long maxDepCode, long minDipCode, long maxDipCode, String minFunctionCode, String maxFunctionCode, String reasonCode, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, boolean showFunction, ProxyCallbackProgressListener proxyPL){
		// Display given settings for process
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ') + ": " + ABSUtil.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12, ' ') + " " + plpcOld.getCustomer().getName());
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getProduct().getCode(), 12, ' ') + " " + plpcOld.getProduct().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ') + " " + plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, "");
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_17") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ') + " " + plpcOld.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_18") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ') + " " + plpcNew.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, "");
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDepartment_Text"), 32, ' ') + ": " + minDepCode);
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDepartment_Text"), 32, ' ') + ": " + maxDepCode);
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ') + ": " + minDipCode);
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ') + ": " + maxDipCode);
		// Function ranges are shown only for merchandise type 2.
		if (showFunction) {
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ') + ": " + minFunctionCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToWearerFunction_Text"), 32, ' ') + ": " + maxFunctionCode);
		}
		showMessage(proxyPL, processingLog, "");
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblReasonCode_Text"), 32, ' ') + ": " + reasonCode);
		showMessage(proxyPL, processingLog, "");
	}
	
	public ArrayList<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProductAndTab(
			long contractProductID, int tabNo, long qmgID) throws ServerArchipelException {

		// For each linked customer product list, loads its delivery lines, keeps those active
		// today and sets the same total on each of them, depending on the tab.
		List<Long> idList = pdContractProductPLPC.getPLPCIDIfLinkedToContract(contractProductID, qmgID);
		ArrayList<StandardDeliveryLine> result = new ArrayList<StandardDeliveryLine>();
		for (Long plpcID : idList) {
			
			DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
			sdlLoadDTO.setId(plpcID);
			sdlLoadDTO.setLine(true);
			sdlLoadDTO.setLoadAditional(true);
			
			ArrayList<StandardDeliveryLine> sdlines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);
			
			Date currentDate = new Date(System.currentTimeMillis());
			// Active means started on or before today and ending on or after today.
			ArrayList<StandardDeliveryLine> activeSDLines = sdlines.stream()
				.filter(sdl -> (ABSUtil.compareSQLDates(sdl.getDateActive(), currentDate) <= 0)
						&& (ABSUtil.compareSQLDates(sdl.getDateInactive(), currentDate) >= 0))
				.collect(Collectors.toCollection(ArrayList::new));
			
			int total = 0;
			switch (tabNo) {
			// Tab 0 sums all day amounts, tab 1 the rental quantity once per distribution-point
			// list, tab 2 the fixed rent quantities. For example, lines with amounts 5 and 5 and
			// with 3 give 13 on tab 0.
			case 0:
				total = activeSDLines.stream()
					.mapToInt(sdl -> sdl.getAllAmounts().stream()
							.mapToInt(amount -> amount.getAmount())
							.sum())
					.sum();
				break;
			case 1:
				removeDuplicateProductListPerDistributionPoints(activeSDLines);
				total = activeSDLines.stream()
					.mapToInt(sdl -> sdl.getProductListPerDistrPoint().getRentalQuantity())
					.sum();
				break;
			case 2:
				total = activeSDLines.stream()
					.mapToInt(sdl -> sdl.getFixedRentQuantity())
					.sum();				

			}
				
				// Customer and default business unit are loaded fresh for each line; tab 1 also
				// loads the rental quantity adjustments.
				for (StandardDeliveryLine standardDeliveryLine : activeSDLines) {
					standardDeliveryLine.getProductListPerCustomer().setCustomer(
							genericLoadInfo(standardDeliveryLine.getProductListPerCustomer()
									.getCustomer().getID(), Customer.class));
					standardDeliveryLine.getProductListPerCustomer().getCustomer().setDefaultBU(
							genericLoadInfo(standardDeliveryLine.getProductListPerCustomer().getCustomer()
									.getDefaultBU().getID(), BusinessUnit.class));
					if (tabNo == 1) {
						standardDeliveryLine.getProductListPerDistrPoint().setAllRentalQuantitiesAdjustment(
								genericLoadAll(standardDeliveryLine.getProductListPerDistrPoint().getID(), RentalQuantityAdjustment.class));
					}
					standardDeliveryLine.setTotal(total);
				}
				
				result.addAll(activeSDLines);
		}
		
		return result;
	}
	

	private void removeDuplicateProductListPerDistributionPoints(ArrayList<StandardDeliveryLine> sdlines) {
		// Only neighbouring duplicates are dropped, so the order matters: IDs 7, 7, 8, 7 become 7,
		// 8, 7.
		if (sdlines == null || sdlines.size() == 0) {
			return;
		}
		
		// Drops lines whose distribution point list equals that of the preceding line
		Iterator<StandardDeliveryLine> it = sdlines.iterator();
		long prevPLDPid = -1;
		while (it.hasNext()) {

			StandardDeliveryLine sdl = it.next();
			ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
			if (plpd.getID() == prevPLDPid) {
				it.remove();
			} else {
				prevPLDPid = plpd.getID();
			}
		}
	}
}
