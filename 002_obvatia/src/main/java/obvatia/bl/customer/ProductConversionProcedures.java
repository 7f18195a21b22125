package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDPhaseOutCPL;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class centralize procedures for Processing Product Conversions on various
 * levels, including customer specific price lists.
 */
@Service
@Scope("prototype")
public class ProductConversionProcedures implements MethodObject {

	// logic
	private final static String SPACE = " ";
	private final static String TAB = "\t";
	private final static String TAB2 = "\t\t";
	private final static String TAB3 = "\t\t\t";
	private final static String TAB4 = "\t\t\t\t";

	private static final String PROCESSING_LOG_FILE_NAME = "ProductConversion";

	// Tables name
	private static final String PRICE_AND_DISCOUNT_CUSTOMERWASHPRICETABLE = "CUSTOMERWASHPRICE";
	private static final String PRICE_AND_DISCOUNT_CUSTOMERRENTPRICETABLE = "CUSTOMERRENTPRICE";
	private static final String PRICE_AND_DISCOUNT_CUSTOMERREPLACEMNTPRICETABLE = "CUSTOMERREPLACEMENTPRICE";
	private static final String PRICE_AND_DISCOUNT_CUSTOMERSALESPRICETABLE = "CUSTOMERSALESPRICE";

	// General
	private ABSResourceBundle res = null;
	private boolean hasMamModule; // check for MAM
	/**
	 * The session is taken when this prototype-scoped bean is created. The bean must be created
	 * and used on the same request thread.
	 */
	private Session session = AppServer.getCurrentSession();
	// Log File
	private ProxyCallbackProgressListenerWithLogger proxyPl = null;
	// PD's needed
	private IPDProductConversion pdProductConversion;
	private IPDProductConversionLine pdProductConversionLine;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDProductSize pdProductSize;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDWearerInventory pdWearerInventory;
	private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
	private IPDProductConvWrInventory pdProductConvWrInventory;
	//logistic
	private IPDProductConversionCPL pdProductConversionCPL;
	private IPDPhaseOutCPL pdPhaseOutCPL;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDPackingNote pdPackingNote;
	private IPDDeliveryVariations pdDeliveryVariations;
	//SMG
	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private IPDCustomerActivities pdCustomerActivities;

	/**
	 * SimpleDateFormat is not thread-safe. This is acceptable only because every use of this
	 * prototype bean gets its own instance.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

	private boolean isSMG; // check for SMG
	private boolean testRun;

	private ReasonCode reasonCodeForPhaseInOut;
	private int ssDeliveryVarReasonCode;

	/**
	 * The Main public method for processing Product Conversions
	 * @param userClassAction
	 * @param dialogCode
	 * @param testRun
	 * @param customerSelection This in not used in at the loading but rather as where clouse
	 * @param customerId if 0 take all customers
	 * @throws ServerArchipelException
	 */
	public void convertProductsForCustomer(CallbackObject userClassAction, final String dialogCode, boolean testRun,
			int customerSelection,
			long customerId) throws ServerArchipelException {
		/*
		 * Read all product conversions that are not run yet.
		 * Find all PLPCs having start date less than or equal to the conversion start date
		 * 
		 */
		// Initialize
		this.testRun = testRun;
		res = ABSResourceBundle.getBundle("ProductConversionProcedures_Res", session.getLocale());
		// check for MAM
		hasMamModule = AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"MASTERACCOUNTMANAGEMENT");
		// check for smg
		try {
			// If the database code cannot be read, isSMG stays false and the run continues with
			// the non-SMG rules.
			isSMG = "SMG".equals(AppServer.getInstance().getDatabaseCode());
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1, "");
		}
		// get default reasoncode for phase in/out
		try {
			// If the setting cannot be read, ssDeliveryVarReasonCode stays 0. In that case the
			// phase-in delivery variations are created without a reason code.
			ssDeliveryVarReasonCode = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"DELIVERYVARREASONCODE");
		} catch (ServerArchipelException e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1, res.getString("msgErrSystemSetting") + SPACE
					+ "DELIVERYVARREASONCODE");
		}

		try {
			// ProxyCallbackProgressListener for logging message only
			proxyPl = new ProxyCallbackProgressListenerWithLogger(userClassAction, dialogCode, PROCESSING_LOG_FILE_NAME,
					session);
			// Start process and message
			proxyPl.startProcess();
			showMessage(testRun ? res.getString("TestRun") : res.getString("FinalRun"));
			// Find All product conversions
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STATUS", 1, Integer.valueOf(0), 9);
			// A customerId of 0 or less leaves out both the customer and the customer selection
			// condition, so every pending conversion of every customer is processed.
			if (customerId > 0) {
				sc.addCondition("CUSTOMERLINK", 1, Long.valueOf(customerId), 9);
				// set customerselection
				sc.addCondition("CUSTOMERSELECTION", 1, Integer.valueOf(customerSelection), 9);
			}

			// Only conversions with STATUS 0 are read. A conversion is set to status 1 after a
			// final run that converted at least one customer, so it is not picked up again by a
			// later run.
			ArrayList<ProductConversion> pcToConvert = pdProductConversion
					.getCollection(sc);
			// The bar gets one unit per conversion plus one for the closing summary step. For
			// example, 4 conversions give 5 units. With no conversions it still gets 1 unit, so
			// the bar can complete.
			proxyPl.setNoOfUnitsBar(pcToConvert != null ? pcToConvert.size() + 1 : 1);
			// If no data available, show message
			if (pcToConvert == null || pcToConvert.size() == 0) {
				showMessage(res.getString("msgNoData"));
				// Returning here still runs the finally block, so endProcess is called on the
				// listener.
				return; // The finally will be executed
			}
			// Else iterate and process all conversions
			int noOfCustomersConverted = 0;
			ProductConversion pc = null;
			Iterator<ProductConversion> it = pcToConvert.iterator();
			while (it.hasNext()) {
				pc = it.next();
				// convertProductConversion returns the number of customers converted for this
				// conversion, so the total counts customers and not conversions.
				noOfCustomersConverted += convertProductConversion(pc);
				// Each processed conversion is removed from the list, so the finished ones can be
				// garbage collected while the rest of the list is still being processed.
				it.remove(); // keep memoery request as low as possible
				// increment bar
				proxyPl.incrementBar();
			}
			// No more customers to process
			final String msgNoOfCustomers = res.getString("msgNoOfCustoemrs");
			showMessage(msgNoOfCustomers + SPACE + noOfCustomersConverted);
			// increment
			proxyPl.incrementBar();
		} catch (Exception ex) { // unexpected error
			// Any unexpected failure ends the whole run. Conversions already committed by
			// convertProductConversion stay committed.
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (proxyPl != null) {
				proxyPl.endProcess(session);
			}
		}
	}

	// Process conversion for selected customer(s)
	// return the number of customers converted
	private int convertProductConversion(ProductConversion pcToConvert) throws ServerArchipelException {

		// 1. Logging Details
		Customer selectionCustomer = pcToConvert.getCustomer();
		// load information of debtor customer for logging
		pdCustomer.loadCustomerShortInfo(selectionCustomer);

		pdProduct.loadInfo(pcToConvert.getDestinationProduct());

		String selectionTypeStr = "";
		// Customer selection 1 logs as debtor and 2 as master account. Any other value logs as a
		// plain customer.
		switch (pcToConvert.getCustomerSelection()) {
			case 1:
				selectionTypeStr = res.getString("debtor");
				break;
			case 2:
				selectionTypeStr = res.getString("masterAccount");
				break;
			default:
				selectionTypeStr = res.getString("customer");
				break;
		}

		showMessage(" ");

		showMessage(selectionTypeStr + SPACE + selectionCustomer.getNumber() + SPACE + selectionCustomer.getName());
		showMessage(res.getString("sourceProduct") + SPACE + pcToConvert.getSourceProduct().getCode());
		showMessage(res.getString("destinationProduct") + SPACE + pcToConvert.getDestinationProduct().getCode());
		showMessage(res.getString("StartDate") + SPACE + sdf.format(pcToConvert.getStartDate()));
		showMessage(" ");

		// 2. Get Customer Collection for processing
		ArrayList customers = pdCustomer.getCustomersForProductConversion(pcToConvert.getCustomer().getID(),
				pcToConvert.getCustomerSelection());

		if (customers == null || customers.size() == 0) {
			showMessage(res.getString("NoCustomersFound"));
			return 0;
		}

		// 3. Prepare conversion
		// Load all sizes and FMs for product conversion

		pdProductConversion.load(pcToConvert);

		// A conversion needs at least one size mapping and at least one finishing method mapping.
		// If either is missing, no customer is touched and the conversion stays pending.
		if (pcToConvert.getAllProductConversionSizes() == null
				|| pcToConvert.getAllProductConversionSizes().size() == 0) {
			showErrorMessage(res.getString("NoSizesFound"));
			return 0;
		}

		if (pcToConvert.getAllProductConversionFMs() == null || pcToConvert.getAllProductConversionFMs().size() == 0) {
			showErrorMessage(res.getString("NoFinishingMethodsFound"));
			return 0;
		}

		// If any wearer inventory override is flagged with multiple finishing methods, the whole
		// conversion is refused. This check runs before any customer is processed, so nothing is
		// written.
		if (pcToConvert.getAllProductConversionWearerInventories() != null
				&& pcToConvert.getAllProductConversionWearerInventories().size() > 0) {
			ProductConvWrInventory pcw;
			for (Iterator iterator = pcToConvert.getAllProductConversionWearerInventories().iterator(); iterator
					.hasNext();) {
				pcw = (ProductConvWrInventory) iterator.next();
				if (pcw.isFoundMultipleFM()) {
					showErrorMessage(res.getString("msgMultipleFM") + " for wearer "
							+ pcw.getDtoWearerInfo().getWearerNumber() + " .");
					return 0;
				}
			}
		}

		// check reason code for phase in/out products
		if (pcToConvert.getProductCategory() != 0) {
			reasonCodeForPhaseInOut = getReasonCodeForPhaseInOut();
			if (reasonCodeForPhaseInOut == null) {
				showErrorMessage(res.getString("msgReasonCodeForPhaseInOutNotFound"));
				return 0;
			}
		}
		// 4. Process all Customers
		int noOfCustomersConverted = 0;
		Customer cust = null;
		boolean b;
		for (Iterator itCust = customers.iterator(); itCust.hasNext();) {
			cust = (Customer) itCust.next();
			b = false;
			// Each customer is converted on its own. An exception is logged and reported for that
			// customer only, and the loop goes on with the next customer.
			try {
				b = convertProductsForOneCustomer(cust, pcToConvert);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				String str = ex.getMessage();
				// An exception without a message still produces a readable line in the log.
				if (str == null || str.trim().equals("")) {
					str = res.getString("msgError");
				}
				showErrorMessage(TAB + str);
				b = false;
			}
			if (b) {
				noOfCustomersConverted++;
			}
			// Processed customers are removed from the list to keep memory use low during large
			// runs.
			itCust.remove();
		}
		// mark Product conversion run if at least one customer has been
		// converted and it is not a test run.
		if (noOfCustomersConverted > 0 && !testRun) {
			// Status 1 marks the conversion as run, which keeps it out of the STATUS 0 selection
			// next time.
			pcToConvert.setStatus(1);
			pdProductConversion.storeInfo(pcToConvert);
			Transaction.commit();
		} else if (testRun) {
			Transaction.rollback();
		}
		// return the number of customers that have been processed
		return noOfCustomersConverted;
	}

	private boolean convertProductsForOneCustomer(Customer cust, ProductConversion pcToConvert)
			throws ServerArchipelException {

		showMessage(res.getString("ProcessingCustomer") + SPACE + cust.getNumber() + SPACE
				+ cust.getName());

		/*
		 * For each source PLPC, reuse or create the destination PLPC (same
		 * size or converted size, converted finishing method), register a
		 * product conversion line, copy the price list entries if the
		 * destination PLPC has none yet, and promote the wearer inventories or
		 * consumption point logistics to the destination PLPC.
		 */
		ArrayList sourcePlpcList = null;
		ProductListPerCustomer sourcePlpc = null;
		ProductListPerCustomer destPlpc = null;
		// fetch source PLPC
		sourcePlpcList = pdProductListPerCustomer.getCollectionForProductConversion(cust.getID(), pcToConvert
				.getSourceProduct().getID(), -1L, -1L, pcToConvert.getStartDate());
		// If source PLPC does not exist => log an exception to exception log
		if (sourcePlpcList == null || sourcePlpcList.size() == 0) {
			// show message that no data were found
			showErrorMessage(TAB + res.getString("msgNoActivePlpcFound"));
			return false;
		}

		// the date to set as datetime active for the destination PLPC (if
		// needed)
		Date referenceDate = pcToConvert.getStartDate();
		// For SMG databases, existing destination PLPCs are looked up and new records are dated by
		// today instead of the conversion start date.
		if (isSMG) {// if it is SMG reference date is current date
			referenceDate = new Date(System.currentTimeMillis());
		}

		// shoul dit create destination PLPC with size star and if
		// create with size star has it been done
		boolean existsSizeStarForDestProduct = pdProductSize.existsProductSize(pcToConvert.getDestinationProduct()
				.getID(), pdSizeDefinition.getSizeStarID());
		// These two values remember the destination size star PLPC once it has been found. Later
		// non-star source PLPCs that resolve to that same PLPC and finishing method then skip
		// wearer inventory processing, because processAllWearerInvetoryLines has already handled
		// every size for it.
		boolean existsSizeStarDestinationPLPC = false;
		long sizeStarFinishingMethodOfDestination = -1;

		// sort source PLPCs? pur size star in the end
		Collections.sort(sourcePlpcList, new Comparator() {

			public int compare(Object o1, Object o2) {
				try {
					ProductListPerCustomer sourcePlpc = (ProductListPerCustomer) o2;
					if (sourcePlpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID()) {
						return 1;
					}
				} catch (ServerArchipelException e) {
					// If the size definition cannot be read, the pair is treated as equal and
					// sorting goes on.
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
				return 0;
			}
		});
		Iterator sourcePlpcIt = sourcePlpcList.iterator();
		while (sourcePlpcIt.hasNext()) {
			sourcePlpc = (ProductListPerCustomer) sourcePlpcIt.next();
			// show source PLPC data
			showMessage(TAB + res.getString("SourcePLPC") + SPACE + res.getString("msgSize") + SPACE
					+ sourcePlpc.getSizeDefinition().getCode() + "," + SPACE + res.getString("FinishingMethod") + SPACE
					+ sourcePlpc.getFinishingMethod().getCode() + ","
					+ SPACE
					+ res.getString("DateActive") + SPACE
					+ sdf.format(sourcePlpc.getDateActive()));
			// check for finishing method conversion
			ProductConversionFM pcFm = findProductConversionFM(pcToConvert.getAllProductConversionFMs(),
					sourcePlpc.getFinishingMethod());
			// A source finishing method without a mapping keeps its own finishing method on the
			// destination.
			FinishingMethod destFm = pcFm != null ? pcFm.getDestinationFM() : sourcePlpc.getFinishingMethod();
			// if the source size is size star then create a size star
			// destination plpc
			if (sourcePlpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID()) {
				// Size star to size star is used only when the destination product has a size star
				// size. Otherwise the source size star PLPC is expanded into one destination PLPC
				// per size mapping.
				if (existsSizeStarForDestProduct) {
					// continue destination plpc creation
					showMessage(TAB2 + res.getString("SourceSize") + SPACE
							+ sourcePlpc.getSizeDefinition().getCode() + ","
							+ SPACE + res.getString("DestinationSize") + SPACE
							+ sourcePlpc.getSizeDefinition().getCode());
					showMessage(TAB2 + res.getString("SourceFinishingMethod") + SPACE
							+ sourcePlpc.getFinishingMethod().getCode() + ","
							+ SPACE + res.getString("DestinationFinishingMethod") + SPACE + destFm.getCode());
					// check if destination PLPC exists
					destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate,
							cust.getID(), pcToConvert.getDestinationProduct().getID(), pdSizeDefinition
									.getSizeStarID(), destFm.getID(),
							-1, true, false);

					if (destPlpc != null) {
						existsSizeStarDestinationPLPC = true;
						sizeStarFinishingMethodOfDestination = destPlpc.getFinishingMethod().getID();
						// destination PLPC exists
						showMessage(TAB3 + res.getString("msgReusePlpc"));
						// MAM customers with contract usage 1 never get price lists copied and
						// never get a new PLPC. For them, only existing destination PLPCs can be
						// used.
						if (hasMamModule && cust.getContractUsage() == 1) {
							createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
							processAllWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
									.getFinishingMethod(), destPlpc
									.getEmblemTemplate(), referenceDate);
						} else {
							createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
							// copy the price list entries of the source PLPC to the
							// destination PLPC if the destination PLPC has none yet
							if (!isSMG) {
								checkPriceList(cust, sourcePlpc, destPlpc, pcToConvert);
							}
							processAllWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
									.getFinishingMethod(), destPlpc
									.getEmblemTemplate(), referenceDate);
						}

						// The conversion's destination emblem template, when one is set, wins over
						// the template on a reused PLPC and is written back to it.
						if (pcToConvert.getDestinationEmblemTemplate() != null
								&& !pcToConvert.getDestinationEmblemTemplate().equals(
										destPlpc.getEmblemTemplate())) {
							destPlpc.setEmblemTemplate(pcToConvert.getDestinationEmblemTemplate());
							pdProductListPerCustomer.store(destPlpc);
						}
					} else {// if no found plpc for product create destination plpc
						// If no destination PLPC exists for a MAM contract customer or on SMG,
						// this customer fails as a whole. Earlier source PLPCs of the same
						// customer may already have been written in this transaction.
						if (hasMamModule && cust.getContractUsage() == 1) {
							showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest1"));
							return false;
						} else if (isSMG) {
							showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest2"));
							return false;
						} else {
							// This path runs only for non-MAM-contract, non-SMG customers. Those
							// always get a newly created destination PLPC with copied prices.
							destPlpc = createDestinationPlpc(sourcePlpc, // the source
									// PLPC for
									// which the
									// destination
									// PLPC need
									// to be
									// created
									pcToConvert, // the product conversion

									sourcePlpc.getSizeDefinition(),
									// the
									// destination
									// size
									// definition
									destFm,
									// the destination finishing method

									referenceDate);
							createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
							checkPriceList(cust, sourcePlpc, destPlpc, pcToConvert);
							processAllWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
									.getFinishingMethod(), destPlpc
									.getEmblemTemplate(), referenceDate);
						}
					}
				} else {// insert new plpc via 'normal' proses procuter conversions
					// for sizedefinition
					processAllProductConversionSizes(cust, pcToConvert, sourcePlpc, destFm, referenceDate);
				}
			} else {
				// search for product conversion size
				ProductConversionSize pcSize = findProductConversionSize(pcToConvert.getAllProductConversionSizes(),
						sourcePlpc.getSizeDefinition());
				// check if destination size is null then take source size
				SizeDefinition destSize = pcSize == null ? sourcePlpc.getSizeDefinition() : pcSize
						.getDestinationSizeDefinition();
				// continue destination plpc creation
				showMessage(TAB2 + res.getString("SourceSize") + SPACE + sourcePlpc.getSizeDefinition().getCode() + ","
						+ SPACE + res.getString("DestinationSize") + SPACE + destSize.getCode());
				showMessage(TAB2 + res.getString("SourceFinishingMethod") + SPACE
						+ sourcePlpc.getFinishingMethod().getCode() + ","
						+ SPACE + res.getString("DestinationFinishingMethod") + SPACE + destFm.getCode());
				// check if destination PLPC exists
				destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate,
						cust.getID(), pcToConvert.getDestinationProduct().getID(), destSize.getID(), destFm.getID(),
						-1, true, false);
				// check if a destination PLPC with the destination size was
				// found or use size star destination PLPC
				if (destPlpc == null && existsSizeStarForDestProduct) {
					destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate,
							cust.getID(), pcToConvert.getDestinationProduct().getID(), pdSizeDefinition
									.getSizeStarID(), destFm.getID(),
							-1, true, false);
				}

				if (destPlpc != null) {// found exist plpc
					// destination PLPC exists
					showMessage(TAB3 + res.getString("msgReusePlpc"));
					if (hasMamModule && cust.getContractUsage() == 1) {
						createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
						// process wearer inventories only if destination plpc
						// if the new destination PLPC is not the one that was
						// found when checking size Star destination PLPC or it is different
						// finishing method (that the one found when checking size Star destination PLPC)
						if (!existsSizeStarDestinationPLPC
								|| destPlpc.getFinishingMethod().getID() != sizeStarFinishingMethodOfDestination) {
							processWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
									.getFinishingMethod(), pcSize, destPlpc
									.getEmblemTemplate(), referenceDate);
						}
						// Consumption point logistics run for every matched source PLPC. The
						// method itself returns at once unless the conversion is a phase in/out
						// conversion.
						processConsumptionPointLogistics(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
								.getFinishingMethod(), pcSize, destPlpc);
					} else {
						createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
						// copy the price list entries of the source PLPC to the
						// destination PLPC if the destination PLPC has none yet
						if (!isSMG) {
							checkPriceList(cust, sourcePlpc, destPlpc, pcToConvert);
						}
						// if the new destination PLPC is not the one that was
						// found when checking size Star destination PLPC or it is different
						// finishing method (that the one found when checking size Star destination PLPC) 
						if (!existsSizeStarDestinationPLPC
								|| destPlpc.getFinishingMethod().getID() != sizeStarFinishingMethodOfDestination) {
							processWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
									.getFinishingMethod(), pcSize, destPlpc
									.getEmblemTemplate(), referenceDate);
						}
						processConsumptionPointLogistics(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
								.getFinishingMethod(), pcSize, destPlpc);
					}

					if (pcToConvert.getDestinationEmblemTemplate() != null
							&& !pcToConvert.getDestinationEmblemTemplate().equals(
									destPlpc.getEmblemTemplate())) {
						destPlpc.setEmblemTemplate(pcToConvert.getDestinationEmblemTemplate());
						pdProductListPerCustomer.store(destPlpc);
					}
				} else {// the destination PLPC does not exist
					// we try to create new plpc
					if (hasMamModule && cust.getContractUsage() == 1) {
						showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest1"));
						return false;
					} else if (isSMG) {
						showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest2"));
						return false;
					} else {

						destPlpc = createDestinationPlpc(sourcePlpc, // the source
								// PLPC for
								// which the
								// destination
								// PLPC need
								// to be
								// created
								pcToConvert, // the product conversion

								destSize,
								// the
								// destination
								// size
								// definition
								destFm,
								// the destination finishing method

								referenceDate);
						createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
						checkPriceList(cust, sourcePlpc, destPlpc, pcToConvert);
						if (!existsSizeStarDestinationPLPC
								|| destPlpc.getFinishingMethod().getID() != sizeStarFinishingMethodOfDestination) {
							processWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
									.getFinishingMethod(), pcSize, destPlpc
									.getEmblemTemplate(), referenceDate);
						}
						processConsumptionPointLogistics(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
								.getFinishingMethod(), pcSize, destPlpc);
					}
				}
			}
		}
		// This runs once per customer after all source PLPCs are done. It links an earlier
		// phase-out conversion of the same source product to this conversion.
		checkForPhaseOutProducts(cust.getID(), pcToConvert.getID(), pcToConvert.getSourceProduct().getID());
		return true;
	}

	/**
	 * This returns the first mapping whose source size ID matches, or null when there is none or
	 * the list is null or empty.
	 */
	private ProductConversionSize findProductConversionSize(ArrayList allSizes, SizeDefinition sourceSize) {
		ProductConversionSize size = null;
		if (allSizes != null && allSizes.size() > 0) {
			ProductConversionSize pcs = null;

			for (Iterator it = allSizes.iterator(); it.hasNext() && size == null;) {
				pcs = (ProductConversionSize) it.next();
				if (pcs.getSourceSizeDefinition().getID() == sourceSize.getID()) {
					size = pcs;
					break;
				}
			}
		}
		return size;
	}

	/**
	 * This returns the first mapping whose source finishing method ID matches, or null when there
	 * is none.
	 */
	private ProductConversionFM findProductConversionFM(ArrayList allFMs, FinishingMethod sourceFM) {
		if (allFMs != null && allFMs.size() > 0) {
			ProductConversionFM pcfm = null;
			for (Iterator it = allFMs.iterator(); it.hasNext();) {
				pcfm = (ProductConversionFM) it.next();
				if (pcfm.getSourceFM().getID() == sourceFM.getID()) {
					return pcfm;
				}
			}
		}
		return null;
	}

	/**
	 * This spreads one size star source PLPC over every size mapping of the conversion. Each
	 * destination size is reused or created with the given destination finishing method.
	 */
	private void processAllProductConversionSizes(Customer cust, ProductConversion pcToConvert,
			ProductListPerCustomer sourcePlpc, FinishingMethod destFm, Date referenceDate)
			throws ServerArchipelException {
		// process all sizes
		ProductConversionSize pcs = null;
		ProductListPerCustomer destPlpc = null;
		// These are the destination size IDs whose wearer inventories are already processed.
		// Several source sizes can map to the same destination size. Processing it again would
		// re-run the phase-out links for the same wearers.
		HashMap destSizes = new HashMap();
		for (Iterator itSize = pcToConvert.getAllProductConversionSizes().iterator(); itSize.hasNext();) {
			pcs = (ProductConversionSize) itSize.next();
			pdSizeDefinition.loadInfo(pcs.getSourceSizeDefinition());
			pdSizeDefinition.loadInfo(pcs.getDestinationSizeDefinition());
			// size logging
			showMessage(TAB2 + res.getString("SourceSize") + SPACE + pcs.getSourceSizeDefinition().getCode() + ","
					+ SPACE + res.getString("DestinationSize") + SPACE + pcs.getDestinationSizeDefinition().getCode());
			// finiashing method logging
			showMessage(TAB2 + res.getString("SourceFinishingMethod") + SPACE
					+ sourcePlpc.getFinishingMethod().getCode() + ","
					+ SPACE + res.getString("DestinationFinishingMethod") + SPACE + destFm.getCode());
			// check if destination PLPC exists
			destPlpc = pdProductListPerCustomer.getProductListPerCustomer(referenceDate,
					cust.getID(), pcToConvert.getDestinationProduct().getID(), pcs.getDestinationSizeDefinition()
							.getID(), destFm.getID(),
					-1, true, false);
			if (destPlpc != null) {
				// destination PLPC exists
				showMessage(TAB3 + res.getString("msgReusePlpc"));
				createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
				// if this is a size star source PLPC and not size star to size star
				if (sourcePlpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID()
						&& pcs.getSourceSizeDefinition().getID() != pdSizeDefinition.getSizeStarID()) {
					if (destSizes.containsKey(destPlpc.getSizeDefinition().getID())) {
						//to process this only once is enough per size, 
						//even if we have multiple sizes we will lose wearer inventory if we don't
						continue;
					}
					processWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
							.getFinishingMethod(), pcs, destPlpc
							.getEmblemTemplate(), referenceDate);
					destSizes.put(destPlpc.getSizeDefinition().getID(), true);
				}
			} else {
				// For MAM contract customers, a missing destination PLPC only skips this size.
				// Unlike the single-size path, it does not fail the customer.
				if (hasMamModule && cust.getContractUsage() == 1) {
					showErrorMessage(TAB3 + res.getString("msgNoActivePlpcFoundDest1"));
					continue;
				} else {
					destPlpc = createDestinationPlpc(sourcePlpc, // the source
							// PLPC for
							// which the
							// destination
							// PLPC need
							// to be
							// created
							pcToConvert, // the product conversion

							pcs.getDestinationSizeDefinition(),
							// the
							// destination
							// size
							// definition
							destFm,
							// the destination finishing method
							referenceDate);
					createProductConversionLine(pcToConvert, sourcePlpc, destPlpc);
					checkPriceList(cust, sourcePlpc, destPlpc, pcToConvert);
					processWearerInvetoryLines(cust, pcToConvert, sourcePlpc.getFinishingMethod(), destPlpc
							.getFinishingMethod(), pcs, destPlpc
							.getEmblemTemplate(), referenceDate);
				}
			}
		}
	}

	/*
	 * Copy the price list entries of the source PLPC to the destination PLPC
	 * for each price table that has no entries for the destination PLPC yet,
	 * and log the result.
	 */
	private void checkPriceList(Customer cust, ProductListPerCustomer sourcePlpc, ProductListPerCustomer destPlpc,
			ProductConversion pcToConvert) throws ServerArchipelException {
		// A MAM contract customer is returned early here as well, so the callers need not check
		// this.
		if (hasMamModule && cust.getContractUsage() == 1) {
			// price lists are not copied for MAM contract customers
			return;
		}
		// checkCustomerPriceForPlpc returns null when the destination PLPC has no entries in that
		// table. Prices are copied only in that case, so existing destination prices are never
		// overwritten or duplicated.
		String priceTable = pdProductConversion.checkCustomerPriceForPlpc(PRICE_AND_DISCOUNT_CUSTOMERWASHPRICETABLE,
				destPlpc.getID(), true);
		ArrayList prices = null;
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		// process table 'WASH PRICE'
		if (priceTable == null) {
			// Price type 1 is wash and 2 is rent. Both are keyed by PLPC, so they are read by the
			// source PLPC ID and saved against the destination PLPC.
			prices = pdProductConversion.getAllPrices(1,
					sourcePlpc.getID(), -1L, -1L, -1L);
			// If price list entries exist for source plpc in customer wash price
			// =>
			// then add them to destination PLPC customer wash price table.
			if (prices != null && prices.size() > 0) {
				pdPrices.saveAllCustomerPrices(1, destPlpc, prices);
				showMessage(TAB4 + prices.size() + SPACE + res.getString("WashPrices") + SPACE
						+ res.getString("converted"));
			} else {
				showMessage(TAB4 + res.getString("msgNoWashPrices"));
			}
		}
		// process table 'RENT PRICE'
		priceTable = pdProductConversion.checkCustomerPriceForPlpc(PRICE_AND_DISCOUNT_CUSTOMERRENTPRICETABLE,
				destPlpc.getID(), true);
		if (priceTable == null) {
			prices = pdProductConversion.getAllPrices(2, sourcePlpc.getID(), -1L,
					-1L, -1L);
			if (prices != null && prices.size() > 0) {

				pdPrices.saveAllCustomerPrices(2, destPlpc, prices);
				showMessage(TAB4 + prices.size() + SPACE + res.getString("RentPrices") + SPACE
						+ res.getString("converted"));
			} else {
				showMessage(TAB4 + res.getString("msgNoRentPrices"));
			}
		}

		// process table 'SALE'
		priceTable = pdProductConversion.checkCustomerPriceForProductSize(PRICE_AND_DISCOUNT_CUSTOMERSALESPRICETABLE,
				cust.getID(), destPlpc.getProduct().getID(), destPlpc
						.getSizeDefinition().getID(),
				true);
		if (priceTable == null) {

			prices = pdProductConversion.getAllPrices(4, -1L, cust.getID(),
					sourcePlpc.getProduct().getID(),
					sourcePlpc.getSizeDefinition().getID());
			if (prices != null && prices.size() > 0) {
				// the important part: we store the sale prices of the new plpc because
				// the product can be different (but the size is variable of course)
				CustomerSalesPrice gp = null;
				for (Iterator priceIt = prices.iterator(); priceIt.hasNext();) {
					gp = (CustomerSalesPrice) priceIt.next();
					// The rows are re-pointed to the destination product and size before saving,
					// so they become new entries for the destination rather than changing the
					// source entries.
					gp.setProduct(destPlpc.getProduct());
					gp.setSizeDefinition(destPlpc.getSizeDefinition());
				}
				// A null PLPC is passed because type 4 rows carry their own product and size.
				pdPrices.saveAllCustomerPrices(4, null, prices);
				showMessage(TAB4 + prices.size() + SPACE + res.getString("SalesPrices") + SPACE
						+ res.getString("converted"));
			} else {
				showMessage(TAB4 + res.getString("msgNoSalesPrices"));
			}
		}

		// process table 'REPLACEMENT'
		priceTable = pdProductConversion.checkCustomerPriceForProductSize(
				PRICE_AND_DISCOUNT_CUSTOMERREPLACEMNTPRICETABLE, cust.getID(), destPlpc.getProduct().getID(),
				destPlpc.getSizeDefinition().getID(), true);
		if (priceTable == null) {
			prices = pdProductConversion.getAllPrices(3, -1L, cust.getID(),
					sourcePlpc.getProduct().getID(), sourcePlpc.getSizeDefinition().getID());
			if (prices != null && prices.size() > 0) {
				// the important part: we store the replacement prices of the new plpc because
				// the product can be different (but the size is variable of course)
				CustomerReplacementPrice gp = null;
				for (Iterator priceIt = prices.iterator(); priceIt.hasNext();) {
					gp = (CustomerReplacementPrice) priceIt.next();
					gp.setProduct(destPlpc.getProduct());
					gp.setSizeDefinition(destPlpc.getSizeDefinition());
				}
				pdPrices.saveAllCustomerPrices(3, null, prices);
				showMessage(TAB4 + prices.size() + SPACE + res.getString("ReplacementPrices") + SPACE
						+ res.getString("converted"));
			} else {
				showMessage(TAB4 + res.getString("msgNoReplacementPrices"));
			}
		} else {
			showMessage(TAB4 + res.getString("msgPricesFoundForDestinationPLPC") + SPACE
					+ res.getString("msgNoPricesConverted"));
		}
	}

	// -----------------------------------------------------
	// WEARER INVENTORY PROCEDURES
	// -----------------------------------------------------

	/**
	 * Promote the wearer inventories of the source finishing method to the
	 * destination PLPC for every size of the product conversion. Only done for
	 * products for wearers.
	 */
	private void processAllWearerInvetoryLines(Customer cust, ProductConversion pcToConvert, FinishingMethod sourceFm,
			FinishingMethod destFm, EmblemTemplate plpcEmblemTemplate, Date referenceDate)
			throws ServerArchipelException {
		// Phase in/out conversions handle consumption points instead of wearers, so wearer
		// inventories are left untouched.
		if (pcToConvert.getProductCategory() != 0) {
			/* we do not process wearerinventories if it phaseout/in */
			return;
		}
		// Every size mapping is processed with the same destination finishing method and emblem
		// template.
		for (Iterator pcsIt = pcToConvert.getAllProductConversionSizes().iterator(); pcsIt.hasNext();) {
			ProductConversionSize pcs = (ProductConversionSize) pcsIt.next();
			processWearerInvetoryLines(cust, pcToConvert, sourceFm, destFm, pcs, plpcEmblemTemplate, referenceDate);
		}
	}

	/*
	 * Now copy all wearer inventories concerned to the new destination PLPC
	 * combination. If a destination wearer inventory exists only update its
	 * dates and emblem template where needed.
	 *
	 */
	private void processWearerInvetoryLines(Customer cust, ProductConversion pcToConvert, FinishingMethod sourceFm,
			FinishingMethod destFm, ProductConversionSize pcs,
			EmblemTemplate plpcEmblemTemplate, Date referenceDate) throws ServerArchipelException {
		// This guard is repeated because some callers reach this method directly.
		if (pcToConvert.getProductCategory() != 0) {
			/* we do not process wearerinventories if it phaseout/in */
			return;
		}
		// a source size without a size mapping has no wearer inventory conversion
		if (pcs == null) {
			return;
		}
		// get all source wearer inventory records according to source
		// size, source product, cutomer and source finishing method
		// only the matching finishing method is retrieved
		// finishing method that wont match the source FM are automatically
		// discarded

		ArrayList sourceWearerInventories = pdWearerInventory
				.getAllInventoriesForProductConversion(cust.getID(), pcToConvert.getSourceProduct().getID(), pcs
						.getSourceSizeDefinition().getID(), sourceFm.getID(), -1L);

		// No matching source wearer inventory means nothing to link, and no phase-out record is
		// written.
		if (sourceWearerInventories == null || sourceWearerInventories.size() <= 0) {
			return;
		}

		// process
		ArrayList hlpArray = null;
		WearerInventory sourceWi = null;
		WearerInventory destWi = null;
		for (Iterator itWi = sourceWearerInventories.iterator(); itWi.hasNext();) {
			sourceWi = (WearerInventory) itWi.next();
			// check if a conversion record exist for source wearer inventory
			ProductConvWrInventory pcwi = pdProductConvWrInventory
					.getUnique(pcToConvert.getID(), sourceWi.getID());
			// search for a destination wearer inventory
			// search for a wearer inventory that match destination wearer
			// inventory
			hlpArray = pdWearerInventory.getAllInventoriesForProductConversion(cust.getID(), pcToConvert
					.getDestinationProduct().getID(), pcwi != null && pcwi.getDestinationWiSizeDefinition() != null ? pcwi
					.getDestinationWiSizeDefinition().getID()
					: pcs.getDestinationSizeDefinition().getID(), destFm.getID(),
					sourceWi.getWearerEmployment().getID());
			destWi = null;
			if (hlpArray != null && hlpArray.size() > 0) {
				// get it
				destWi = (WearerInventory) hlpArray.get(0);
			}
			// start create update of wearerinventory
			boolean wiCreated = false;
			// The emblem template comes from the per-wearer override first, then from the
			// conversion's destination template. Either may be null.
			EmblemTemplate emblemTemplate = pcwi != null && pcwi.getDestinationWiEmblemTemplate() != null ? pcwi
					.getDestinationWiEmblemTemplate() : pcToConvert.getDestinationEmblemTemplate();

			// destWi is not null, a wearer inventory is found
			if (destWi != null) {
				boolean shouldUpdateWi = false;

				// UPDATE
				// check if any changes should be made to destination wearer inventory
				if (ABSUtil.compareSQLDates(destWi.getDateActive(), referenceDate) > 0
						|| ABSUtil.compareSQLDates(referenceDate, destWi.getDateInActive()) >= 0) {
					// destination wearer inventory is not active at the reference date
					destWi.setDateActive(referenceDate);
					destWi.setDateInActive(ABSUtil.getABSMaxDate());
					shouldUpdateWi = true;
				}

				// -1 stands for "no emblem template", so two missing templates compare as equal.
				long destPlpcEtId = plpcEmblemTemplate == null ? -1 : plpcEmblemTemplate.getID();
				long wearerInvEtId = destWi.getEmblemTemplate() == null ? -1 : destWi.getEmblemTemplate().getID();

				// The emblem template is replaced only when the wearer inventory still has the
				// PLPC's template. A wearer-specific template that differs from the PLPC's is
				// kept.
				if (destPlpcEtId == wearerInvEtId) {
					if (emblemTemplate != null) {
						destWi.setEmblemTemplate(emblemTemplate);
						shouldUpdateWi = true;
					}
				}

				if (shouldUpdateWi) {
					// shold update destWi
					pdWearerInventory.store(destWi);
				}
			} else {// CREATE
				// For a new inventory with no override and no conversion template, the PLPC's
				// emblem template is used.
				if (emblemTemplate == null) {
					emblemTemplate = plpcEmblemTemplate;
				}
				// create new and calculate all values
				// iNITIALIZE VALUES
				destWi = sourceWi.makeCopy();
				destWi.setProduct(pcToConvert.getDestinationProduct());
				destWi.setSizeDefinition(pcwi != null && pcwi.getDestinationWiSizeDefinition() != null ? pcwi
						.getDestinationWiSizeDefinition()
						: pcs.getDestinationSizeDefinition());// use for source if this is null
				destWi.setEmblemTemplate(emblemTemplate);
				destWi.setFinishingMethod(destFm);
				destWi.setMaxInventory(0);
				destWi.setMaxFreeOfCharge(0);
				destWi.setFreeOfChargerQty(0);
				destWi.setCircInventory(0);
				destWi.setChangesPerWeek(0);
				destWi.setDateActive(referenceDate);
				// The new inventory keeps the end date of the source inventory but starts on the
				// reference date.
				destWi.setDateInActive(sourceWi.getDateInActive());
				destWi.setReturnedQty(0);
				destWi.setQtyToBeReturnedReplacement(0);
				destWi.setQtyToBeReturnedDecreaseMax(0);
				try {
					destWi.setID(pdWearerInventory.create(destWi, false));
					wiCreated = true;
				} catch (UniqueConstrainedException e) {
					long id = pdWearerInventory.getUnique(destWi);
					destWi.setID(id);
					pdWearerInventory.loadInfo(destWi);
				}
			}
			// create or update record to phase out wearer inventory
			PhaseOutWearerInventory powi = new PhaseOutWearerInventory(sourceWi.getID());
			powi.setPhaseInWearerInventory(destWi);
			powi.setProductConversionSize(pcs);
			try {
				pdPhaseOutWearerInventory.create(powi);
			} catch (UniqueConstrainedException e) {
				pdPhaseOutWearerInventory.store(powi);
			}
			// wearer log
			String wearerMsg = res.getString("WearerEmployment") + SPACE
					+ sourceWi.getWearerEmployment().getWearer().getWearerNumber() + SPACE + "/" + SPACE
					+ sourceWi.getWearerEmployment().getSequenceNumber();

			showMessage(TAB3
					+ wearerMsg
					+ SPACE
					+ (wiCreated ? res.getString("msgCreatedNewWearerInventory") + SPACE : "")
					+ res.getString("DateActive") + SPACE
					+ sdf.format(destWi.getDateActive()));
			hlpArray = null;
			// Handled inventories are removed from the list to free memory during the loop.
			itWi.remove();

		}
	}

	/*
	 * If product is not for wearers we create phase in/out products.
	 * creates:
	 * 1. records for new products in PLDP and SDL tables
	 * 2. a record in the PHASEOUTCPL table, that links the products that
	 * are phased out to the products that are phased in
	 * 3. warns about PNs and copies the DVs existing for the products that are phased out
	 * 4. DVs for the new products assigned
	 * 
	 */
	private void processConsumptionPointLogistics(Customer cust, ProductConversion pcToConvert, FinishingMethod sourceFm,
			FinishingMethod destFm, ProductConversionSize pcs, ProductListPerCustomer destProdListPerCust) throws ServerArchipelException {
		// Only phase in/out conversions (nonzero category) have consumption point logistics.
		if (pcToConvert.getProductCategory() == 0) {
			return;
		}
		// a source size without a size mapping has no consumption point logistics
		if (pcs == null) {
			return;
		}
		
		// select all source products that needs to be phased in/out
		ArrayList<ProductListPerDistributionPoint> sourcePLDPs = pdProductListPerDistributionPoint.loadAllForProductConversion(pcToConvert.getID(), cust.getID(), pcToConvert
				.getSourceProduct().getID(), pcs.getSourceSizeDefinition().getID(), sourceFm.getID());

		if (sourcePLDPs == null || sourcePLDPs.size() <= 0) {
			return;
		}

		ProductListPerDistributionPoint destPLDP;
		StandardDeliveryLine destSDL;
		StandardDeliveryLine sourceSDL;
		for (ProductListPerDistributionPoint sourcePLDP : sourcePLDPs) {
			// check for existing Packing Notes
			checkExistingPackingNotesForPhaseOutProduct(pcToConvert, sourceFm, pcs, sourcePLDP);
			boolean destPLDPCreated = false;
			destPLDP = pdProductListPerDistributionPoint.getUnique(sourcePLDP.getDistributionPoint().getID(), pcToConvert.getDestinationProduct().getID(), pcs
					.getDestinationSizeDefinition().getID(), destFm.getID());
			if (destPLDP == null) {
				// create new products
				destPLDP = (ProductListPerDistributionPoint) sourcePLDP.makeCopy();
				// set new values
				destPLDP.setProduct(pcToConvert.getDestinationProduct());
				destPLDP.setSizeDefinition(pcs.getDestinationSizeDefinition());
				destPLDP.setFinishingMethod(destFm);
				// get a countsequence
				int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sourcePLDP.getDistributionPoint().getID()) + 1;
				destPLDP.setCountSequence((short) seq);
				// create
				try {
					destPLDP.setID(pdProductListPerDistributionPoint.create(destPLDP, false));
					destPLDPCreated = true;
				} catch (UniqueConstrainedException e) {
					long id = pdProductListPerDistributionPoint.getUnique(destPLDP);
					destPLDP.setID(id);
					pdProductListPerDistributionPoint.loadInfo(destPLDP);
				}

			}
			// Phase Out to Phase In
			PhaseOutCPL phaseOutCPL = new PhaseOutCPL(sourcePLDP.getID());
			phaseOutCPL.setPhaseInPLDP(destPLDP);
			// Each phase-out PLDP has at most one link. It is re-pointed to the current phase-in
			// PLDP if it already exists.
			if (pdPhaseOutCPL.existsPhaseOutCPL(sourcePLDP.getID())) {
				pdPhaseOutCPL.load(phaseOutCPL);
				phaseOutCPL.setPhaseInPLDP(destPLDP);
				pdPhaseOutCPL.store(phaseOutCPL);
			} else {
				pdPhaseOutCPL.create(phaseOutCPL);
			}
			// get source sdl
			sourceSDL = pdStandardDeliveryLine.getStandardDeliveryLine(sourcePLDP.getID(), pcToConvert.getStartDate(), false);
			boolean destSDLCreated = false;
			destSDL = null;
			if (sourceSDL != null) {
				Date conversionStartDateForSDL = null;
				try {
					// The new delivery line starts at the later of the conversion start and the
					// source line's start. For example, a start of 01-03 with a source line active
					// from 15-03 gives 15-03. If the comparison fails, the conversion start date
					// is used.
					conversionStartDateForSDL = ABSUtil.getMaxDate(pcToConvert.getStartDate(), sourceSDL.getDateActive());
				} catch (Exception e) {
					conversionStartDateForSDL = pcToConvert.getStartDate();
				}

				destSDL = pdStandardDeliveryLine.getStandardDeliveryLine(destPLDP.getID(), pcToConvert.getStartDate(), true);
				if (destSDL == null) {
					// create new sdl record
					destSDL = (StandardDeliveryLine) sourceSDL.makeCopy();
					destSDL.setProductListPerDistrPoint(destPLDP);
					// The new delivery line is tied to the destination PLPC passed in, not to the
					// source line's PLPC.
					destSDL.setProductListPerCustomer(destProdListPerCust);
					destSDL.setDateActive(conversionStartDateForSDL);
					destSDL.setDateInactive(sourceSDL.getDateInactive());
					destSDL.setAllAmounts(sourceSDL.getAllAmounts());
					destSDL.setTemporaryDeliveryStops(sourceSDL.getTemporaryDeliveryStops());
					// create
					try {
						destSDL.setID(pdStandardDeliveryLine.create(destSDL, false));
						destSDLCreated = true;
					} catch (UniqueConstrainedException e) {
						long id = pdStandardDeliveryLine.getUnique(destSDL);
						destSDL.setID(id);
						pdStandardDeliveryLine.loadInfo(destSDL);
					}

				}
				// set date inactive of the source SDLs to the conversion start date
				pdStandardDeliveryLine.updateDateInactiveOnStandardDeliveryLines(sourcePLDP.getID(), pcToConvert.getStartDate(), true,
						conversionStartDateForSDL);
			}

			// loggin pldp / pldp sdl
			String msgCpl = res.getString("DepartmentDistributionPoint")
					+ SPACE
					+ sourcePLDP.getDistributionPoint().getDepartment().getNumber()
					+ SPACE + "/" + SPACE + sourcePLDP.getDistributionPoint().getDistributionPointNumber();
			showMessage(TAB3 + msgCpl);
			// loggin
			if (destPLDPCreated) {
				showMessage(TAB4 + res.getString("msgCreatedNewPLDP"));
			}
			// there is no destination SDL when the source PLDP has no SDL
			if (destSDL != null) {
				String dateActiveAsString = sdf.format(destSDL.getDateActive());
				if (destSDLCreated) {
					showMessage(TAB4 + res.getString("msgCreatedNewSDL") + SPACE + res.getString("DateActive") + SPACE + dateActiveAsString);
				} else {
					showMessage(TAB4 + res.getString("DateActiveDestSDL") + SPACE + dateActiveAsString);
				}
			}

			// process Deliverie Variations
			int numberDVsForPhaseOutProduct = processDVsForPhaseOutProduct(pcToConvert, sourceFm, destFm, pcs, sourcePLDP);

			if (numberDVsForPhaseOutProduct > 0) {
				showMessage(TAB4 + res.getString("msgFound") + SPACE + numberDVsForPhaseOutProduct + SPACE + res.getString("msgDVsForPhaseOutProduct"));
			}

			// create DVs for Phase In Product for new rental quantity assigned
			boolean DVsForPhaseInProductCreated = false;

			ProductConversionCPL productConversionCPL = pdProductConversionCPL.getUnique(pcToConvert.getID(), sourcePLDP.getID());

			// If no ProductConversionCPL record exists yet for this PLDP, only the record is
			// created. No rental quantity variations are created in that case.
			if (productConversionCPL != null) {
				DVsForPhaseInProductCreated = createDVsForPhaseInProductForNewRQA(pcToConvert, destFm, pcs, sourcePLDP, productConversionCPL);
			} else { // create a record in ProductConversionCPL for this sourcePLDP
				addProductConversionCPL(pcToConvert, sourcePLDP);
			}

			if (DVsForPhaseInProductCreated) {
				showMessage(TAB4 + res.getString("msgCreatedDVsForPhaseInProduct"));
			} else {
				showMessage(TAB4 + res.getString("msgNotCreatedDVsForPhaseInProduct"));
			}
		}

	}

	/**
	 * Creates a DV for the RQA assigned for 
	 * phase in products records resulting after processing the phased out products in SDL table
	 */
	private boolean createDVsForPhaseInProductForNewRQA(ProductConversion pcToConvert, FinishingMethod destFm, ProductConversionSize pcs,
			ProductListPerDistributionPoint sourcePLDP, ProductConversionCPL productConversionCPL) throws ServerArchipelException {
		boolean DVsForPhaseInProductCreated = false;
		// Variations are created only for a positive new rental quantity. A value of 0 or less
		// leaves the flag false.
		if (productConversionCPL.getNewRentalQuantity() > 0) {
			// create source DV and update rental quantity and rental spoilage qty
			DeliveryVariations dvRqaForPhaseInProduct = new DeliveryVariations();
			dvRqaForPhaseInProduct.setDistributionPoint(sourcePLDP.getDistributionPoint());
			dvRqaForPhaseInProduct.setProduct(pcToConvert.getDestinationProduct());
			dvRqaForPhaseInProduct.setSizeDefinition(pcs.getDestinationSizeDefinition());
			dvRqaForPhaseInProduct.setFinishingMethod(destFm);
			dvRqaForPhaseInProduct.setOrigin(3);
			dvRqaForPhaseInProduct.setDeliveryDate(pcToConvert.getStartDate());
			dvRqaForPhaseInProduct.setAmount(productConversionCPL.getNewRentalQuantity());
			String reference = res.getString("Conversion");
			// The reference text is cut to at most 15 characters.
			dvRqaForPhaseInProduct.setReference(reference.length() <= 15 ? reference : reference.substring(0,
					15));
			dvRqaForPhaseInProduct.setUpdateRentQty(true);
			dvRqaForPhaseInProduct.setAdjustmentReason(reasonCodeForPhaseInOut);
			// The reason code is set only when the DELIVERYVARREASONCODE setting is nonzero. The
			// adjustment reason is always set.
			dvRqaForPhaseInProduct.setReasonCode(ssDeliveryVarReasonCode == 0 ? null : reasonCodeForPhaseInOut);
			dvRqaForPhaseInProduct.setProductConversionCPL(productConversionCPL);

			try {
				pdDeliveryVariations.create(dvRqaForPhaseInProduct);
			} catch (UniqueConstrainedException ex) {
				int amountR = dvRqaForPhaseInProduct.getAmount();
				long id = pdDeliveryVariations.getUnique(dvRqaForPhaseInProduct);
				dvRqaForPhaseInProduct.setID(id);
				pdDeliveryVariations.loadInfo(dvRqaForPhaseInProduct);
				dvRqaForPhaseInProduct.setAmount(dvRqaForPhaseInProduct.getAmount() + amountR);
				pdDeliveryVariations.store(dvRqaForPhaseInProduct);
			}

			// set amount to negative and update rental quantity to false
			dvRqaForPhaseInProduct.setAmount(-productConversionCPL.getNewRentalQuantity());
			dvRqaForPhaseInProduct.setUpdateRentQty(false);
			dvRqaForPhaseInProduct.setAdjustmentReason(null);
			dvRqaForPhaseInProduct.setReasonCode(null);
			try {
				pdDeliveryVariations.create(dvRqaForPhaseInProduct);
			} catch (UniqueConstrainedException ex) {
				int amountR = dvRqaForPhaseInProduct.getAmount();
				long id = pdDeliveryVariations.getUnique(dvRqaForPhaseInProduct);
				dvRqaForPhaseInProduct.setID(id);
				pdDeliveryVariations.loadInfo(dvRqaForPhaseInProduct);
				dvRqaForPhaseInProduct.setAmount(dvRqaForPhaseInProduct.getAmount() + amountR);
				pdDeliveryVariations.store(dvRqaForPhaseInProduct);
			}
			DVsForPhaseInProductCreated = true;
		}
		return DVsForPhaseInProductCreated;
	}

	/**
	 * Create a record in ProductConversionCPL for product -> phase out products / phase in products
	 * Note: If the product conversion is Phase In/Out then the product is phase out and the phase in product field should be
	 * set for the phase out product when the current product conversion is processed
	 * @param pcToConvert
	 * @param sourcePLDP
	 */
	public void addProductConversionCPL(ProductConversion pcToConvert, ProductListPerDistributionPoint sourcePLDP) {
		ProductConversionCPL newProductConversionCPL = new ProductConversionCPL();
		// 'I' flags the record for insertion.
		newProductConversionCPL.setDbFlag('I');
		newProductConversionCPL.setProductConversion(pcToConvert);
		newProductConversionCPL.setProductListPerDistributionPoint(sourcePLDP);
		try {
			pdProductConversionCPL.create(newProductConversionCPL);
		} catch (Exception e) {
			showErrorMessage(res.getString("msgCannotCreatePCCPL"));
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgCannotCreatePCCPL"));
		}
	}

	/**
	 * Find all delivery variations for phase out products and create a DV for the phase in product with the same amount as the found DV
	 */
	public int processDVsForPhaseOutProduct(ProductConversion pcToConvert, FinishingMethod sourceFm, FinishingMethod destFm, ProductConversionSize pcs,
			ProductListPerDistributionPoint sourcePLDP) throws ServerArchipelException {
		// find DvsForPhaseOutProduct
		ArrayList<DeliveryVariations> dvsForPhaseOutProduct = pdDeliveryVariations
				.getNotProcessedDeliveryVariationsForConversion(sourcePLDP.getDistributionPoint().getID(), pcToConvert.getSourceProduct().getID(), pcs
						.getSourceSizeDefinition().getID(), sourceFm.getID(), pcToConvert.getStartDate());

		if (dvsForPhaseOutProduct != null && dvsForPhaseOutProduct.size() != 0) {

			for (DeliveryVariations dv : dvsForPhaseOutProduct) {

				// Origin 1 variations are left unprocessed. All other origins are marked processed
				// because they are copied to the phase-in product below.
				if (dv.getOrigin() != 1) { // update processed = "Y" only if origin is not "fromWebOrder"
					pdDeliveryVariations.updateColumn("DELIVERYVARIATIONS", "PROCESSED", dv.getID(), "Y");

				}

				DeliveryVariations dvForPhaseInProduct = new DeliveryVariations();
				dvForPhaseInProduct.setDistributionPoint(sourcePLDP.getDistributionPoint());
				dvForPhaseInProduct.setProduct(pcToConvert.getDestinationProduct());
				dvForPhaseInProduct.setSizeDefinition(pcs.getDestinationSizeDefinition());
				dvForPhaseInProduct.setFinishingMethod(destFm);
				// The copy keeps every attribute of the original variation except distribution
				// point, product, size and finishing method, which now point to the phase-in
				// product.
				dvForPhaseInProduct.setOrigin(dv.getOrigin());
				dvForPhaseInProduct.setDeliveryDate(dv.getDeliveryDate());
				dvForPhaseInProduct.setAmount(dv.getAmount());
				dvForPhaseInProduct.setReference(dv.getReference());
				dvForPhaseInProduct.setUpdateRentQty(dv.isUpdateRentQty());
				dvForPhaseInProduct.setAdjustmentReason(dv.getAdjustmentReason());
				dvForPhaseInProduct.setReasonCode(dv.getReasonCode());
				dvForPhaseInProduct.setAddToExistingPN(dv.isAddToExistingPN());
				dvForPhaseInProduct.setProductConversionCPL(dv.getProductConversionCPL());
				dvForPhaseInProduct.setCauseNote(dv.getCauseNote());

				dvForPhaseInProduct.setChargeStartDate(dv.getChargeStartDate());
				dvForPhaseInProduct.setEndDate(dv.getEndDate());
				dvForPhaseInProduct.setFixedAmount(dv.isFixedAmount());

				dvForPhaseInProduct.setWebOrderLine(dv.getWebOrderLine());

				try {
					pdDeliveryVariations.create(dvForPhaseInProduct);
				} catch (UniqueConstrainedException ex) {
					int amountR = dvForPhaseInProduct.getAmount();
					long id = pdDeliveryVariations.getUnique(dvForPhaseInProduct);
					dvForPhaseInProduct.setID(id);
					pdDeliveryVariations.loadInfo(dvForPhaseInProduct);
					dvForPhaseInProduct.setAmount(dvForPhaseInProduct.getAmount() + amountR);
					pdDeliveryVariations.store(dvForPhaseInProduct);
				}

			}
			// The count returned includes variations that were merged into existing ones.
			return dvsForPhaseOutProduct.size();
		}
		return 0; // none records found

	}

	/*
	 * Check if there are Packing Notes in progress for phase out products
	 */
	private void checkExistingPackingNotesForPhaseOutProduct(ProductConversion pcToConvert, FinishingMethod sourceFm, ProductConversionSize pcs,
			ProductListPerDistributionPoint sourcePLDP) throws ServerArchipelException {
		ArrayList<PackingNote> packingNotesInProgress = pdPackingNote.getNotesInProgressAfterDate(sourcePLDP.getDistributionPoint().getID(), pcToConvert
				.getStartDate(), pcToConvert.getSourceProduct().getID(), pcs.getSourceSizeDefinition().getID(), sourceFm.getID());
		// In-progress packing notes only produce warnings. The conversion still goes ahead.
		if (packingNotesInProgress.size() > 0) {
			showWarningMessage(TAB3 + res.getString("msgPNExistsForPhaseOutProduct"));
			for (PackingNote pn : packingNotesInProgress) {
				showWarningMessage(TAB3 + res.getString("PackingNote") + SPACE + pn.getNoteNumber() + SPACE + res.getString("DeliveryDate") + SPACE
						+ sdf.format(pn.getDeliveryDate()));
			}
			return;
		}
	}

	/*
	 * Return reason code for reasonCodeForPhaseInOutProducts
	 */
	private ReasonCode getReasonCodeForPhaseInOut() throws ServerArchipelException {
		String sqlStatement = "select reasoncode_id from reasoncode where 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("phaseinoutproducts", 1, Boolean.valueOf(true), 9);
		// If no reason code is flagged for phase in/out products, the value is -1 and null is
		// returned. The caller then refuses the conversion.
		long reasonCodeId = ABSUtil.toLong(pdProductConversion.selectOneColumnGeneric(sqlStatement, sc), -1L);

		return reasonCodeId > 0 ? new ReasonCode(reasonCodeId) : null;
	}

	/**
	 * Check if there is a product conversion where newPhaseOutProductConversion could be phase out in
	 * and if so let it refer to the new phase out product conversion.
	 * @param customerId
	 * @param newPhaseOutProductConversionId
	 * @param newSourceProductId
	 */
	private void checkForPhaseOutProducts(long customerId, long newPhaseOutProductConversionId, long newSourceProductId) throws ServerArchipelException {
		// A positive ID means an earlier phase-out conversion for this customer and source product
		// exists and is pointed at the new conversion. 0 or less means there is none.
		long oldPhaseOutProductConversionId = pdProductConversion.getPhaseOutProductConversion(customerId, newSourceProductId);			
		if (oldPhaseOutProductConversionId > 0) {
			showMessage(TAB + res.getString("msgUpdatePhaseOutProducts"));
			pdProductConversion.updatePhaseOutProductConversion(oldPhaseOutProductConversionId, newPhaseOutProductConversionId);
		}
	}

	// -----------------------------------------------------
	// OTHER PROCEDURES
	// -----------------------------------------------------

	/**
	 * Method will create a new Product Conversion Line Record
	 * 
	 */
	private ProductConversionLine createProductConversionLine(ProductConversion productConversion,
			ProductListPerCustomer sourcePlpc, ProductListPerCustomer destPlpc) throws ServerArchipelException {
		// create product conversion line
		ProductConversionLine pcl = new ProductConversionLine();
		// 'I' flags the line for insertion. A line is written for every source/destination PLPC
		// pair, including reused destinations.
		pcl.setDbFlag('I');
		pcl.setProductConversion(productConversion);
		pcl.setSourcePLPC(sourcePlpc);
		pcl.setDestinationPLPC(destPlpc);
		long id = pdProductConversionLine.create(pcl);
		pcl.setID(id);
		return pcl;
	}

	/*
	 * Create a PLPC with the same properties of source plpc except product,size
	 * and finishing method that are taken from the destination.
	 * 
	 * @param sourcePlpc : the source plpc @param destinationSize : the
	 * destination size definition @param destFinishingMethod : the destination
	 * finishing method @param referenceDate : the start date of the new plpc.
	 * The end date is the maximum date, unless a next active plpc for the same
	 * product/size/finishing method exists, in that case we use the start date
	 * of this next plpc. Returns null if creating the product group and
	 * customer activities fails.
	 */
	private ProductListPerCustomer createDestinationPlpc(ProductListPerCustomer sourcePlpc,
			ProductConversion pcToConvert, SizeDefinition destinationSize, FinishingMethod destFinishingMethod,
			Date referenceDate)
			throws ServerArchipelException {
		showMessage(TAB3 + "Create new PLPC: Finishing Method: " + destFinishingMethod.getCode());
		// All other fields are taken from the source PLPC. The product-specific fields below are
		// replaced by those of the destination product.
		ProductListPerCustomer destPlpc = (ProductListPerCustomer) sourcePlpc.makeCopy();

		destPlpc.setProduct(pcToConvert.getDestinationProduct());
		destPlpc.setSizeDefinition(destinationSize);
		destPlpc.setFinishingMethod(destFinishingMethod);
		destPlpc.setSoilCountMethod(pcToConvert.getDestinationProduct().getSoilCountMethod());
		destPlpc.setWashProcess(pcToConvert.getDestinationProduct().getWashingProcess());
		destPlpc.setEANNumber(pcToConvert.getDestinationProduct().getEANNumber());
		destPlpc.setFinishingCode(pcToConvert.getDestinationProduct().getFinishingCode());
		destPlpc.setMaxWashes(pcToConvert.getDestinationProduct().getMaxWashes());
		//clear soil weight
		destPlpc.setQuantityReturned(0);
		destPlpc.setSoilWeight(0.00);
		destPlpc.setRemark(null);

		// calculate start and end date of plpc
		// start date is the reference date, end date is the maximum date
		// unless another plpc follows, then its start date
		Date startDate = referenceDate;
		Date endDate = ABSUtil.getABSMaxDate();
		// If a later PLPC for the same customer, product, size and finishing method starts after
		// the reference date, the new PLPC ends on that start date. This keeps the two periods
		// from overlapping.
		Date maxEndDate = pdProductListPerCustomer.getStartDateForNextActivePlpc(destPlpc.getCustomerID(), destPlpc
				.getProduct().getID(), destPlpc.getSizeDefinition().getID(), destPlpc.getFinishingMethod().getID(),
				referenceDate);
		if (maxEndDate != null) {
			endDate = maxEndDate;
		}
		// set dates for plpc
		destPlpc.setDateActive(startDate);
		destPlpc.setDateInactive(endDate);

		// create
		destPlpc.setID(pdProductListPerCustomer.create(destPlpc));
		try {
			createProductGroupAndCustomerActivitiesForPlpc(destPlpc);
		} catch (Exception ex) {
			// On failure, callers receive null. The exception is passed to the server exception
			// handler.
			destPlpc = null;
			ExceptionHandlerServer.handle(ex);
		}
		// return destination plpc
		return destPlpc;
	}

	public void createProductGroupAndCustomerActivitiesForPlpc(ProductListPerCustomer destPlpc) throws Exception {
		pdProductGroupPerCustomer.createProductGroupForDestinationPLPC(destPlpc, AppServer.getCurrentSysUserID());
		pdCustomerActivities.createCustomerActivitiesForDestinationPLPC(destPlpc, AppServer.getCurrentSysUserID());
		boolean buActivityExists = pdProductGroupPerCustomer.doesBusinessUnitActivityExists(destPlpc);
		// The product group and customer activities are created first. An exception is thrown only
		// if the business unit activity is still missing afterwards.
		if (!buActivityExists) {
			throw new ServerArchipelException(res.getString("msgNoInvBU"));
		}
	}
	
	/**
	 * Messages are dropped when no progress listener exists yet.
	 */
	private void showMessage(String msg) {
		if (proxyPl != null) {
			proxyPl.setMessage(msg);
		}
	}

	private void showErrorMessage(String msg) {
		if (proxyPl != null) {
			proxyPl.setErrorMessage(msg);
		}
	}
	private void showWarningMessage(String msg) {
		if (proxyPl != null) {
			proxyPl.setWarningMessage(msg);
		}
	}
}
