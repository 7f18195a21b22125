package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {

	ABSResourceBundle res;
	
	/** log file */
	private ScheduledProcessLogFile logProcessing = null;

	/** progress listener */
	ProxyCallbackProgressListener proxyPL;

	/** Parameters used for price update */
	long businessUnitID;
	boolean updateGeneralPriceList;
	int priceUpdateListType;

	boolean allPriceIndexCodes;
	String fromPriceIndexCode;
	String toPriceIndexCode;

	boolean allPriceList;
	String fromPriceCode;
	String toPriceCode;

	boolean allMarketSegments;
	String fromMarketSegmentCode;
	String toMarketSegmentCode;

	boolean allCustomers;
	long minCustomerNumber;
	long maxCustomerNumber;

	boolean allChains;
	String fromChainCode;
	String toChainCode;

	boolean allProductGroups;
	boolean allProducts;
	boolean allSizes;
	boolean allFinishingMethods;
	boolean allBudgetProtectionComponents;
	boolean allWeighingCategories;
	boolean allRepairTypes;
	boolean allChanges;
	boolean allSpecialCharges;
	boolean allWearerFunction;
	boolean setPricePerChange = false;

	String fromProductGroupCode;
	String toProductGroupCode;
	String fromProductCode;
	String toProductCode;
	String fromSizeCode;
	String toSizeCode;
	String fromFinishingMethodCode;
	String toFinishingMethodCode;

	int fromBudgetProtectionComponent;
	int toBudgetProtectionComponent;
	
	String fromWeighingCategoryCode;
	String toWeighingCategoryCode;
	long fromChanges;
	long toChanges;
	long fromFrequency;
	long toFrequency;
	String fromRepairTypeCode;
	String toRepairTypeCode;
	String fromSpecialChargeCode;
	String toSpecialChargeCode;
	String fromWearerFunctionCode;
	String toWearerFunctionCode;

	boolean updateFixedRepairPrice;
	boolean updatePerMinutePrice;

	boolean applyPercentage;
	double percentage;
	boolean applyFixedAmount;
	double fixedAmount;
	boolean applyCurrency;
	long currencyID;
	Date startDate;
	boolean skipProduct;
	boolean excludeAniversary;
	boolean includeInactive;
	boolean canCommit;

	int priceType = 0;
	int totalRecords = 0;
	int totalRecordsUpdated = 0;
	int totalRecordsGPLUpdated = 0;
	int totalRecordsCSPLUpdated = 0;

	String msg = null;

	IPricesPDHelper pdPrices;
	Currency currency = null;
	int currencyDecimals = 0;

	private boolean hasEasyCare;
	private boolean hasBudgetProtection;

	/**
	 * SimpleDateFormat is not thread safe, so each thread gets its own instance through
	 * ThreadLocal.
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf2 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm");
		}
	};

	private static final ThreadLocal<SimpleDateFormat> sdf3 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM/dd/yyyy");
		}
	};

	public void updatePrices(ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID,
			long businessUnitID, boolean updateGeneralPriceList, int priceUpdateListType, boolean allPriceIndexCodes, String fromPriceIndexCode, String toPriceIndexCode, boolean allPriceList, String fromPriceCode, String toPriceCode, boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode, boolean allCustomers,
			long minCustomerNumber, long maxCustomerNumber, boolean allProductGroups, boolean allProducts, boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges, boolean allWearerFunction, String fromProductGroupCode, String toProductGroupCode, String fromProductCode,
			String toProductCode, String fromSizeCode, String toSizeCode, String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges, long fromFrequency, long toFrequency, String fromRepairTypeCode, String toRepairTypeCode, String fromSpecialChargeCode,
			String toSpecialChargeCode, String fromWearerFunctionCode, String toWearerFunctionCode, boolean updateFixedRepairPrice, boolean updatePerMinutePrice, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount, boolean applyCurrency, long currencyID, java.sql.Date startDate, boolean skipProduct, boolean excludeAniversary,
			boolean includeInactive, boolean canCommit, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent, int toBudgetProtectionComponent) throws Exception {

		// save given parameters in fields for further use ...
		this.proxyPL = proxyPL;
		this.businessUnitID = businessUnitID;
		this.updateGeneralPriceList = updateGeneralPriceList;
		this.priceUpdateListType = priceUpdateListType;
		this.allPriceIndexCodes = allPriceIndexCodes;

		this.fromPriceIndexCode = fromPriceIndexCode;
		this.toPriceIndexCode = toPriceIndexCode;
		this.allPriceList = allPriceList;
		this.fromPriceCode = fromPriceCode;
		this.toPriceCode = toPriceCode;
		this.allMarketSegments = allMarketSegments;
		this.fromMarketSegmentCode = fromMarketSegmentCode;
		this.toMarketSegmentCode = toMarketSegmentCode;
		this.allChains = allChains;
		this.fromChainCode = fromChainCode;
		this.toChainCode = toChainCode;
		this.allCustomers = allCustomers;
		this.minCustomerNumber = minCustomerNumber;
		this.maxCustomerNumber = maxCustomerNumber;
		this.allProductGroups = allProductGroups;

		this.allProducts = allProducts;
		this.allSizes = allSizes;
		this.allFinishingMethods = allFinishingMethods;
		// the wearer employment price update is not filtered by product
		if (this.priceUpdateListType == 11) {
			// Type 11 overrides the caller's product filters after they are copied. Because the
			// header code below reads the unforced arguments, it would still show any product
			// range the caller sent; type 11 is left out of those header conditions, so nothing is
			// shown.
			this.allProductGroups = true;
			this.allProducts = true;
			this.allSizes = true;
			this.allFinishingMethods = true;
		}
		this.allWeighingCategories = allWeighingCategories;
		this.allRepairTypes = allRepairTypes;
		this.allChanges = allChanges;
		this.fromProductGroupCode = fromProductGroupCode;
		this.toProductGroupCode = toProductGroupCode;
		this.fromProductCode = fromProductCode;
		this.toProductCode = toProductCode;
		this.fromSizeCode = fromSizeCode;
		this.toSizeCode = toSizeCode;
		this.fromFinishingMethodCode = fromFinishingMethodCode;
		this.toFinishingMethodCode = toFinishingMethodCode;
		this.fromWeighingCategoryCode = fromWeighingCategoryCode;
		this.toWeighingCategoryCode = toWeighingCategoryCode;
		this.fromChanges = fromChanges;
		this.toChanges = toChanges;
		this.fromFrequency = fromFrequency;
		this.toFrequency = toFrequency;

		this.fromRepairTypeCode = fromRepairTypeCode;
		this.toRepairTypeCode = toRepairTypeCode;

		this.updateFixedRepairPrice = updateFixedRepairPrice;
		this.updatePerMinutePrice = updatePerMinutePrice;

		this.applyPercentage = applyPercentage;
		this.percentage = percentage;
		this.applyFixedAmount = applyFixedAmount;
		this.fixedAmount = fixedAmount;
		this.applyCurrency = applyCurrency;
		this.currencyID = currencyID;
		this.startDate = startDate;
		this.skipProduct = skipProduct;
		this.excludeAniversary = excludeAniversary;
		this.includeInactive = includeInactive;
		this.canCommit = canCommit;
		this.allSpecialCharges = allSpecialCharges;
		this.fromSpecialChargeCode = fromSpecialChargeCode;
		this.toSpecialChargeCode = toSpecialChargeCode;
		this.allWearerFunction = allWearerFunction;
		this.fromWearerFunctionCode = fromWearerFunctionCode;
		this.toWearerFunctionCode = toWearerFunctionCode;
		this.allBudgetProtectionComponents = allBudgetProtectionComponents;
		this.fromBudgetProtectionComponent = fromBudgetProtectionComponent;
		this.toBudgetProtectionComponent = toBudgetProtectionComponent;

		String name = "";
		String logname = "";
		// Each list type maps to a display name, a log file name and a priceType. Several list
		// types share one priceType; for example types 2, 3, 4, 11 and 12 all set priceType 2. An
		// unknown type leaves name, logname and priceType unchanged, so name and logname stay
		// empty strings.
		switch (priceUpdateListType) // set the name of the price being updated
		{
		case 1:
			name = res.getString("msgWashPrice");
			logname = "WashPrice";
			priceType = 1;
			break;
		case 2:
			name = res.getString("msgRentPerPiecePrice");
			logname = "RentPerPiecePrice";
			priceType = 2;
			break;
		case 3:
			name = res.getString("msgRentOnChangesPerWeekPrice");
			logname = "RentOnChangesPerWeekPrice";
			priceType = 2;
			break;
		case 4:
			name = res.getString("msgRentPerFrequencyPrice");
			logname = "RentPerFrequencyPrice";
			priceType = 2;
			break;
		case 5:
			name = res.getString("msgSoilWeighingPrice");
			logname = "SoilWeighingPrice";
			priceType = 5;
			break;
		case 6:
			name = res.getString("msgCleanWeighingPrice");
			logname = "CleanWeighingPrice";
			priceType = 5;
			break;
		case 7:
			name = res.getString("msgSalesPrice");
			logname = "SalesPrice";
			priceType = 4;
			break;
		case 8:
			name = res.getString("msgReplacementPrice");
			logname = "ReplacementPrice";
			priceType = 3;
			break;
		case 9:
			name = res.getString("msgRepairPrice");
			logname = "RepairPrice";
			priceType = 6;
			break;
		case 10:
			name = res.getString("msgEmblemPrice");
			logname = "EmblemPrice";
			priceType = 7;
			break;
		case 11:
			name = res.getString("msgWearerEmploymentPrice");
			logname = "WearerEmploymentPrice";
			priceType = 2;
			break;
		case 12:
			name = res.getString("msgWearerInventoryPrice");
			logname = "WearerInventoryPrice";
			priceType = 2;
			break;
		case 13:
			name = res.getString("msgWashCogOnlyPrice");
			logname = "WashCogOnlyPrice";
			priceType = 1;
			break;
		case 14:
			name = res.getString("msgLeasePrice");
			logname = "LeasePrice";
			priceType = 2;
			break;
		case 15:
			name = res.getString("msgWashSplitPrice");
			logname = "WashSplitPrice";
			priceType = 1;
			break;
		case 16:
			name = res.getString("msgRentSplitPrice");
			logname = "RentSplitPrice";
			priceType = 2;
			break;
		case 17:
			name = res.getString("msgRentUnderUsePrice");
			logname = "RentUnderUsePrice";
			priceType = 2;
			break;
		case 18:
			name = res.getString("msgImageCarePrice");
			logname = "ImageCarePrice";
			priceType = 9;
			break;
		case 19:
			// hasEasyCare is a field that this method never sets. It must already hold the
			// intended value before this call, or type 19 gets the garment insurance label.
			if (hasEasyCare) {
				name = res.getString("msgEasyCarePrice");
			} else {
				name = res.getString("msgGarmentInsurancePrice");
			}
			logname = "GarmentInsurancePrice";
			priceType = 9;
			break;
		case 20:
			name = res.getString("msgSpecialChargePrice");
			logname = "SpecialChargePrice";
			priceType = 10;
			break;
		case 21:
			name = res.getString("msgRentPerInvoiceFrequencyPrice");
			logname = "RentPerInvoiceFrequencyPrice";
			priceType = 2;
			break;
		case 22:
			name = res.getString("msgRentResidential");
			logname = "ResidentialRent";
			priceType = 2;
			break;
		case 23:
			name = res.getString("msgLoan");
			logname = "Loan";
			priceType = 2;
			break;
		case 24:
			name = res.getString("msgWashHeavySoil");
			logname = "WashHeavySoil";
			priceType = 1;
			break;
		case 25:
			name = res.getString("msgWearerFunctionSpecial");
			logname = "WearerFunctionSpecial";
			priceType = 11;
			break;
		case 26:
			name = res.getString("msgEasyCarePrice");
			logname = "EasyCarePrice";
			priceType = 9;
			break;
		case 27:
			name = res.getString("msgGarmentInsurancePrice");
			logname = "GarmentInsurancePrice";
			priceType = 9;
			break;
		case 28:
			name = res.getString("msgGarmentInsurancePrice");

			// Type 28 shows the garment insurance label but logs under its own name,
			// BudgetProtectionType.
			logname = "BudgetProtectionType";
			priceType = 9;
			break;
		default:
			break;
		}
		String priceUpdateMode = (canCommit) ? res.getString("Definitive_Run") : res.getString("Test_Run");
		String priceUpdateModeName = (canCommit) ? "Definitive" : "TestRun";

		// open the log file

		logProcessing = createLogFile("Priceupdate", logname, priceUpdateModeName, absLogProcessJobID, settingLogDestination);

		// Reset on each call because the bean is prototype scoped but could still be called twice.
		// Without a currency, amounts are formatted with 0 decimals.
		this.currency = null;
		currencyDecimals = 0;
		try {
			this.msg = res.getString("Price_update_done_at") + "    " + ":" + " " + sdf2.get().format(Calendar.getInstance().getTime());
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			this.msg = res.getString("Price_update_mode") + "    " + ":" + " " + priceUpdateMode;
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			this.msg = res.getString("Price_update_for") + "    " + ":" + " " + name;
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			this.msg = res.getString("Price_update") + "    " + ":" + " " + (updateGeneralPriceList ? res.getString("General_Pricelist") : res.getString("Customer_Related"));
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			addNewLineToLog(logProcessing);

			// show selection criteria
			if (updateGeneralPriceList) {
				showUserSelection(res.getString("Price_Index_Code"), allPriceIndexCodes, fromPriceIndexCode, toPriceIndexCode);
				showUserSelection(res.getString("Price_List_t"), allPriceList, fromPriceCode, toPriceCode);
			} else {
				showUserSelection(res.getString("Market_Segment_t"), allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode);
				showUserSelection(res.getString("Customers_t"), allCustomers, "" + minCustomerNumber, "" + maxCustomerNumber);
	
				showUserSelection(res.getString("Chain_t"), allChains, "" + fromChainCode, "" + toChainCode);
			}

			/*
			 * show user selection by product subgroup, product, size, finishing method
			 */
			if (priceUpdateListType == 1 || priceUpdateListType == 2 || priceUpdateListType == 3 || priceUpdateListType == 4
					|| priceUpdateListType == 7 || priceUpdateListType == 8 || priceUpdateListType == 12 || priceUpdateListType == 13
					|| priceUpdateListType == 14 || priceUpdateListType == 17 || priceUpdateListType == 15 || priceUpdateListType == 16 || priceUpdateListType == 26
					|| priceUpdateListType == 18 || priceUpdateListType == 19 || priceUpdateListType == 28
					|| priceUpdateListType == 22 || priceUpdateListType == 23 || priceUpdateListType == 24) {
				showUserSelection(res.getString("Product_Groups_t"), allProductGroups, fromProductGroupCode, toProductGroupCode);
			}
			if (priceUpdateListType == 1 || priceUpdateListType == 2 || priceUpdateListType == 3 || priceUpdateListType == 4
					|| priceUpdateListType == 7 || priceUpdateListType == 8 || priceUpdateListType == 10 || priceUpdateListType == 12
					|| priceUpdateListType == 13 || priceUpdateListType == 14 || priceUpdateListType == 17 || priceUpdateListType == 15
					|| priceUpdateListType == 16 || priceUpdateListType == 26 || priceUpdateListType == 18 || priceUpdateListType == 19
					|| priceUpdateListType == 28
					|| priceUpdateListType == 22 || priceUpdateListType == 23 || priceUpdateListType == 24) {
				showUserSelection(res.getString("Products_t"), allProducts, fromProductCode, toProductCode);
				showUserSelection(res.getString("Size_Definitions"), allSizes, fromSizeCode, toSizeCode);
				if (hasBudgetProtection) {
					showUserSelection(res.getString("Budget_Protections"), allBudgetProtectionComponents, getBudgetProtectionComponentDescription(fromBudgetProtectionComponent), getBudgetProtectionComponentDescription(toBudgetProtectionComponent));
				}
			}
			if (priceUpdateListType == 1 || priceUpdateListType == 2 || priceUpdateListType == 3 || priceUpdateListType == 4
					|| priceUpdateListType == 12 || priceUpdateListType == 13 || priceUpdateListType == 14 || priceUpdateListType == 17
					|| priceUpdateListType == 15 || priceUpdateListType == 16 || priceUpdateListType == 22 || priceUpdateListType == 23
					|| priceUpdateListType == 24) {
				showUserSelection(res.getString("Finishing_Methods"), allFinishingMethods, fromFinishingMethodCode, toFinishingMethodCode);
			}

			// show user selection for changes per week
			if (priceUpdateListType == 3) {
				this.msg = res.getString("Changes_Per_Week") + "    " + ":" + " ";
				// setPricePerChange always holds its field default of false, so this "All
				// including" branch only runs if that field is changed elsewhere.
				if (allChanges && setPricePerChange) {
					this.msg += res.getString("All_including_star");
				} else if (fromChanges >= 1 && toChanges <= 9999) {
					this.msg += res.getString("From") + " " + fromChanges + " " + res.getString("To") + " " + toChanges;
				} else {
					this.msg += res.getString("All");
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for frequency
			if (priceUpdateListType == 4) {
				this.msg = res.getString("Frequencies") + "    " + ":" + " ";
				// The frequency range is shown only within 1 to 53; anything else is shown as
				// "All".
				if (fromFrequency >= 1 && toFrequency <= 53) {
					this.msg += res.getString("From") + " " + fromFrequency + " " + res.getString("To") + " " + toFrequency;
				} else {
					this.msg += res.getString("All");
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for weighing categories
			if (priceUpdateListType == 6 || priceUpdateListType == 5) {
				this.msg = res.getString("Weighing_Categories") + "    " + ":" + " ";
				String msg3 = res.getString("Type_") + " " + ((priceUpdateListType == 6) ? res.getString("CLEAN") : res.getString("SOIL"));
				if (allWeighingCategories) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromWeighingCategoryCode + " " + res.getString("To") + " " + toWeighingCategoryCode + "." + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for repair types
			if (priceUpdateListType == 9) {
				this.msg = res.getString("Repair_Types") + "    " + ":" + " ";
				String msg3 = res.getString("Update_Fixed_Repair") + (updateFixedRepairPrice ? res.getString("YES") : res.getString("NO")) + " " + res.getString("Update_Price_Per") + (updatePerMinutePrice ? res.getString("YES") : res.getString("NO"));
				if (allRepairTypes) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromRepairTypeCode + " " + res.getString("To") + " " + toRepairTypeCode + res.getString("KEY1") + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for special charges types
			if (priceUpdateListType == 20) {
				this.msg = res.getString("SpecialCharges") + "    " + ":" + " ";

				String msg3 = res.getString("Type_") + " " + res.getString("SPECIALCHARGE");

				if (allSpecialCharges) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromSpecialChargeCode + " " + res.getString("To") + " " + toSpecialChargeCode + "." + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header

			}

			// show user selection for wearer function type
			if (priceUpdateListType == 25) {
				this.msg = res.getString("WearerFunctionSpecial") + "    " + ":" + " ";

				String msg3 = res.getString("Type_") + " " + res.getString("WearerFunction");

				if (allWearerFunction) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromWearerFunctionCode + " " + res.getString("To") + " " + toWearerFunctionCode + "." + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header

			}

			addNewLineToLog(logProcessing);
			// show user selection for new values
			if (applyPercentage) {
				this.msg = res.getString("Price_update_percentage") + "    " + ":" + " " + percentage + res.getString("KEY2");

				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			if (applyCurrency) {
				// The currency is loaded before the fixed amount is printed, so the amount is
				// shown with that currency's decimals. If this load moves below the next block,
				// the amount prints with 0 decimals.
				currency = getCurrency(currencyID);
				currencyDecimals = currency.getDecimals();
			}

			if (applyFixedAmount) {
				this.msg = res.getString("Price_update_fixed") + "    " + ":" + " " + formatPrice(fixedAmount, currencyDecimals);

				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}
			if (applyCurrency) {
				addNewLineToLog(logProcessing);
				this.msg = res.getString("Price_update_currency") + "    " + ":" + " " + currency.getCode();

				showMessage(proxyPL, logProcessing, this.msg, false); // show header
				addNewLineToLog(logProcessing);

			}

			java.util.Date sd;
			// startDate is copied to a java.util.Date before formatting. A null startDate throws
			// here, which is caught as a general Exception and ends the run.
			sd = new java.util.Date(startDate.getTime());
			this.msg = res.getString("Price_update_start") + "    " + ":" + " " + sdf3.get().format(sd);

			showMessage(proxyPL, logProcessing, this.msg, false); // show header

			this.msg = res.getString("Miscelaneous_") + " ";

			if (!skipProduct && !excludeAniversary && !(includeInactive)) {
				this.msg += res.getString("None_selected");
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			} else {
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
				if (skipProduct) {
					this.msg = res.getString("Skip_products_that");
					showMessage(proxyPL, logProcessing, this.msg, false); // show header
				}
				// The anniversary and inactive options apply only to customer related updates, so
				// they are not listed for the general price list.
				if (excludeAniversary && (!updateGeneralPriceList)) {
					this.msg = res.getString("Exclude_Customers");
					showMessage(proxyPL, logProcessing, this.msg, false); // show header
				}
				if (includeInactive && (!updateGeneralPriceList)) {
					this.msg = res.getString("Include_Inactive");
					showMessage(proxyPL, logProcessing, this.msg, false); // show header
				}
			}

			// Section counters and headers
			addNewLineToLog(logProcessing);
			// The list types in this condition share the product column layout in the else branch.
			// Every other type gets its own header. A list type added to one condition must be
			// checked against the header conditions above and the data writers.
			if (priceUpdateListType != 1 && priceUpdateListType != 2 && priceUpdateListType != 7 && priceUpdateListType != 8
					&& priceUpdateListType != 13 && priceUpdateListType != 14 && priceUpdateListType != 17
					&& priceUpdateListType != 15 && priceUpdateListType != 16 && priceUpdateListType != 26 && priceUpdateListType != 18
					&& priceUpdateListType != 19 && priceUpdateListType != 28
					&& priceUpdateListType != 22 && priceUpdateListType != 23 && priceUpdateListType != 24) {
				if (priceUpdateListType == 3) {
					this.msg = res.getString("Product_Code") + "    " + res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    " + res.getString("Finishing_Method_Code") + "    " + res.getString("Changes_Per_Week") + "    " + res.getString("Old_Price") + "    "
							+ res.getString("New_Price");
				} else if (priceUpdateListType == 4) {
					this.msg = res.getString("Product_Code") + "    " + res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    " + res.getString("Finishing_Method_Code") + "    " + res.getString("Frequency") + "    " + res.getString("Old_Price")
							+ "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 10) {
					// Debug working mode adds one extra 4-space column. The header is padded the
					// same way so the columns stay aligned with the printed rows.
					this.msg = res.getString("Emblem_Code") + "    " + "    " + "    " + "    " + "    ";
					// extra column spacing in debug working mode
					if (ExceptionHandlerBase.isDebugWorkingMode()) {
						this.msg += "    ";
					}
					this.msg += res.getString("Size_Code") + "    " + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 6 || priceUpdateListType == 5) // we don't use here size and fin method code
				{
					this.msg = res.getString("Weighing_Category") + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 9) {
					this.msg = res.getString("Repair_Type_Code") + "    " + "    " 
							+ res.getString("Old_Price") + "    " + res.getString("New_Price") + "    " + "    " 
							+ res.getString("Old_Price_Per_Minute") + " " + res.getString("New_Price_Per_Minute");
				} else if (priceUpdateListType == 11) {
					// The fixed pad widths 9, 35 and 11 line up the header with the wearer rows.
					this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') + ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') + ABSUtil.rightPad(res.getString("Employment"), 11, ' ') + res.getString("Old_Price") + "    " + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 12) {
					this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') + ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') + ABSUtil.rightPad(res.getString("Product"), 13, ' ') + ABSUtil.rightPad("", 31, ' ') + ABSUtil.rightPad(res.getString("Size1"), 13, ' ')
							+ ABSUtil.rightPad(res.getString("Finishing_Method"), 17, ' ') + res.getString("Old_Price") + "    " + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 20) {
					this.msg = res.getString("SpecialCharges") + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 25) {
					this.msg = res.getString("WearerFunctionSpecial") + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				}
			} else {
				this.msg = res.getString("Product_Code") + "    ";
				// extra column spacing in debug working mode
				if (ExceptionHandlerBase.isDebugWorkingMode()) {
					this.msg += "    ";
				}
				this.msg += res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    ";
				if ((priceUpdateListType == 7) || (priceUpdateListType == 8)) {
					this.msg += "    " + "    " + "    ";
				} else {
					// Normal mode adds 4 spaces here, while debug mode adds them after the product
					// code. Both layouts end up the same total width.
					this.msg += res.getString("Finishing_Method_Code") + "    ";
					// keep the columns aligned outside debug working mode
					if (!ExceptionHandlerBase.isDebugWorkingMode()) {
						this.msg += "    ";
					}
				}
				this.msg += res.getString("Old_Price") + "    " + res.getString("New_Price");
			}

			showMessage(proxyPL, logProcessing, this.msg, false); // show header

			// These counters are reset before the update runs, so a reused instance does not carry
			// over earlier totals. The GPL and CSPL counters are not reset here.
			totalRecords = 0; // from the number of products/records processing started
			totalRecordsUpdated = 0; // from the number of products/records which were updated

			addNewLineToLog(logProcessing);
			if (updateGeneralPriceList) {
				// Only one of the two lists is updated per run, as chosen by
				// updateGeneralPriceList.
				updatePricesGPL();
			} else {
				updatePricesPLPC();
			}

			// Updated is the sum of the customer and general list counters. The update helpers
			// must only add to them.
			totalRecordsUpdated = totalRecordsCSPLUpdated + totalRecordsGPLUpdated;

			addNewLineToLog(logProcessing);
			this.msg = res.getString("Total_products") + " " + totalRecords + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false); // show at the end of report

			String msg2 = canCommit ? "" : res.getString("_Test_Run_");

			// In a test run the committed count is shown as 0, followed by the number of records
			// that would have been updated. For example, "0 from 37" means 37 records would have
			// been updated.
			this.msg = res.getString("Total_products1") + " " + (canCommit ? totalRecordsUpdated : 0) + " " + res.getString("from2") + " " + totalRecordsUpdated + " " + msg2 + " " + ".";

			showMessage(proxyPL, logProcessing, this.msg, false); // show at the end of report
			// These references are cleared after a successful run. The error paths keep them, but
			// the finally block still closes the log.
			proxyPL = null;
			currency = null;
			pdPrices = null;
		} catch (ProcessCancelledException pce) {

			// Cancelling is not an error. The message goes to the listener and the log is closed
			// in finally; proxyPL here is the parameter, so it is never cleared at this point.
			if (proxyPL != null) {
				proxyPL.setCancelledMessage(pce.getMessage());
			}

			return;
		} catch (Exception ex) {
			// Other failures are passed to the server exception handler and not rethrown, so the
			// caller sees a normal return.
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {

			closeLog(logProcessing);

			logProcessing = null;
		}
	}

}
