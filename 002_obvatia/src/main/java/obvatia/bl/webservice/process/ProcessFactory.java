/*
 * Resolves a web service function code to a fresh handler object. The private constructor, run
 * once when the class initializes, fills a map from each code to a constructor reference and then
 * freezes it. createProcess upper-cases and trims the incoming code, looks up its supplier and
 * invokes it. The map is the only shared state, and no code writes to it after the constructor
 * finishes, so lookups only ever read it.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.webservice.IFunctions;
import obvatia.bl.webservice.ProcessProductGroupPerCustomer;
import obvatia.bl.webservice.process.contact.ProcessContact;
import obvatia.bl.webservice.process.contact.ProcessContactCategoryList;
import obvatia.bl.webservice.process.contact.ProcessContactPersonFunctionList;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPCustDate;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPDepartment;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPLogin;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPLogout;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPOrder;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPProduct;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantContainerScan;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantCount;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantDeliveredQuantity;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantEmployee;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNote;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNoteContainer;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNoteLine;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNoteList;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPoolScan;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPrint;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantProcess;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantRoute;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantSettings;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantCountLine;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantMoveStock;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantPickLineAndQuantity;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantPickList;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantSettings;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantStockCorrection;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantStockCount;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantStockedItems;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantStockroomLocation;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantUniqueStockItem;
import obvatia.bl.webservice.process.survey.ProcessSurveyScore;
import obvatia.bl.webservice.process.survey.ProcessSurveyTypeList;
import obvatia.bl.webservice.process.survey.ProcessSurveyTypeQuestionList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Creates the handler ({@link WebServiceProcess}) for a function code of {@link IFunctions}.
 * Every call returns a new handler, since handlers keep per-request state in fields. A function
 * without a handler gives null, which the caller reports as an unknown function.
 */
public class ProcessFactory {

	/**
	 * Used only to warn when a non-null code has no registered supplier.
	 */
	private static final Logger logger = Logger.getLogger(ProcessFactory.class);

	/**
	 * Created eagerly as part of class initialization, so the map is built once and every caller
	 * of getInstance sees the same fully built table.
	 */
	private static final ProcessFactory instance = new ProcessFactory();

	/**
	 * Keys are the IFunctions constants exactly as given to put. A key can only be found if its
	 * text is already upper-case with no surrounding blanks, because createProcess normalizes the
	 * lookup text that way and does nothing to the keys.
	 */
	private final Map<String, Supplier<WebServiceProcess>> processes;

	/**
	 * Private, so getInstance is the only way to reach the table.
	 */
	private ProcessFactory() {
		// HashMap.put replaces an existing entry, so registering the same code twice keeps the
		// later supplier with no error. Each new function code needs its own put below, or
		// createProcess returns null for it.
		Map<String, Supplier<WebServiceProcess>> map = new HashMap<String, Supplier<WebServiceProcess>>();
		// wearers and garments
		map.put(IFunctions.ADDWEARER, ProcessAddWearer::new);
		// Each ProcessX::new reference compiles only if that class has a no-argument constructor
		// and is a WebServiceProcess. Nothing is constructed here; construction waits until
		// createProcess calls get.
		map.put(IFunctions.ADDWEARERINVENTORY, ProcessAddWearerInventory::new);
		map.put(IFunctions.DECREASEWEARERINVENTORY, ProcessDecreaseWearerInventory::new);
		map.put(IFunctions.PRODUCTSIZECHANGE, ProcessProducSizeChange::new);
		map.put(IFunctions.WEARERINVENTORYMODIFICATIONCHANGE, ProcessWearerInventoryModificationChange::new);
		map.put(IFunctions.WEARERINVENTORYENDDATECHANGE, ProcessWearerInventoryEndDateChange::new);
		map.put(IFunctions.FLAGGARMENTS, ProcessFlagGarments::new);
		map.put(IFunctions.UNFLAGGARMENTS, ProcessUnflagGarments::new);
		map.put(IFunctions.MODIFYWEARER, ProcessModifyWearer::new);
		map.put(IFunctions.QUITWEARER, ProcessQuitWearer::new);
		map.put(IFunctions.INCREASEWEARERINVENTORY, ProcessIncreaseWearerInventory::new);
		map.put(IFunctions.ADDLOCKER, ProcessAddLocker::new);
		map.put(IFunctions.INACTIVATELOCKER, ProcessInactivateLocker::new);
		// customers
		map.put(IFunctions.CUSTOMER, ProcessCustomer::new);
		// Customer-level functions, including service days, billing comments and full payment on
		// delivery, each map to their own handler class.
		map.put(IFunctions.CUSTOMERACTIVITY, ProcessCustomerActivity::new);
		map.put(IFunctions.CONTRACTSPERCUSTOMER, ProcessContractsPerCustomer::new);
		map.put(IFunctions.INACTIVATECUSTOMER, ProcessInactivateCustomer::new);
		map.put(IFunctions.CUSTOMERBILLINGCOMMENTS, ProcessCustomerBillingComments::new);
		map.put(IFunctions.CUSTOMERSERVICEDAYS, ProcessCustomerServiceDays::new);
		map.put(IFunctions.EXTSERVICEDAYS, ProcessExtServiceDays::new);
		map.put(IFunctions.FULLPAYMENTONDELIVERY, ProcessFullPaymentOnDelivery::new);
		map.put(IFunctions.DEPARTMENT, ProcessDepartment::new);
		map.put(IFunctions.DISTRIBUTIONPOINT, ProcessDistributionPoint::new);
		map.put(IFunctions.DELIVERYPOINT, ProcessDeliveryPoint::new);
		map.put(IFunctions.NONBUSINESSDAY, ProcessNonBusinessDay::new);
		map.put(IFunctions.ROUTESTOPTIME, ProcessRouteStopTime::new);
		// prices and products
		map.put(IFunctions.GENERALPRICELIST, ProcessGeneralPriceList::new);
		map.put(IFunctions.GENERALPRICELISTLINE, ProcessGeneralPriceListLine::new);
		map.put(IFunctions.PRICELISTPERCUSTOMER, ProcessPriceListPerCustomer::new);
		map.put(IFunctions.PRODUCTLISTPERCUSTOMER, ProcessProductListPerCustomer::new);
		// The only handler in this table imported from obvatia.bl.webservice rather than from this
		// package or one of its subpackages.
		map.put(IFunctions.PRODUCTGROUPPERCUSTOMER, ProcessProductGroupPerCustomer::new);
		map.put(IFunctions.PRODUCTGROUP, ProcessProductGroup::new);
		map.put(IFunctions.TURNOVERGROUP, ProcessTurnoverGroup::new);
		// deliveries
		map.put(IFunctions.PRODUCTLISTPERDISTRIBPOINT, ProcessProductListPerDistribPoint::new);
		map.put(IFunctions.STANDARDDELIVERYLINE, ProcessStandardDeliveryLine::new);
		// The handler class name ends in a plural although the function constant does not; both
		// are used as they stand.
		map.put(IFunctions.STANDARDDELIVERYLINEINSTRUCTION, ProcessStandardDeliveryLineInstructions::new);
		map.put(IFunctions.ONSITEINVENTORYADJUSTMENT, ProcessOnSiteInventoryAdjustment::new);
		map.put(IFunctions.STANDARDDELIVERY, ProcessStandardDelivery::new);
		map.put(IFunctions.STANDARDDELIVERYLINEDELIVERYSTOP, ProcessStandardDeliveryLineDeliveryStop::new);
		map.put(IFunctions.RENTALQTYADJUSTMENT, ProcessRentalQtyAdjustment::new);
		// Packing and sales notes added through these codes are separate from the packing
		// assistant codes further down, which use their own subpackage classes.
		map.put(IFunctions.ADDPACKINGNOTE, ProcessAddPackingNote::new);
		map.put(IFunctions.ADDSALESNOTE, ProcessAddSalesNote::new);
		map.put(IFunctions.PURCHASEORDERCONFIRMATION, ProcessPurchaseOrderConfirmation::new);
		map.put(IFunctions.PURCHASEORDER, ProcessPurchaseOrder::new);
		// soil count frame
		map.put(IFunctions.PRODUCTSSOILCOUNT, ProcessProductsSoilCount::new);
		// CHECKUSER sits in the soil count group and maps to a handler in this package.
		map.put(IFunctions.TRANSFERSOIL, ProcessTransferSoil::new);
		map.put(IFunctions.CHECKUSER, ProcessCheckUser::new);
		map.put(IFunctions.COMPLETESOILCOUNT, ProcessCompleteSoilCount::new);
		// route assistant PDA
		map.put(IFunctions.PDAROUTEDATAUSDOWNLOAD, ProcessPDARouteDataUSDownload::new);
		// Download and upload for the route assistant PDA are two separate codes with two separate
		// handler classes.
		map.put(IFunctions.PDAROUTEDATAUSUPLOAD, ProcessPDARouteDataUSUpload::new);
		// packing assistant
		map.put(IFunctions.PACKINGASSISTANTCONTAINERSCAN, ProcessPackingAssistantContainerScan::new);
		// All packing assistant handlers come from the packingassistant subpackage. SETTINGS here
		// and the picking assistant SETTINGS below are distinct codes mapped to different classes.
		map.put(IFunctions.PACKINGASSISTANTCOUNT, ProcessPackingAssistantCount::new);
		map.put(IFunctions.PACKINGASSISTANTPACKINGNOTE, ProcessPackingAssistantPackingNote::new);
		map.put(IFunctions.PACKINGASSISTANTPACKINGNOTELIST, ProcessPackingAssistantPackingNoteList::new);
		map.put(IFunctions.PACKINGASSISTANTDELIVEREDQUANTITY, ProcessPackingAssistantDeliveredQuantity::new);
		map.put(IFunctions.PACKINGASSISTANTEMPLOYEE, ProcessPackingAssistantEmployee::new);
		map.put(IFunctions.PACKINGASSISTANTPACKINGNOTECONTAINER, ProcessPackingAssistantPackingNoteContainer::new);
		map.put(IFunctions.PACKINGASSISTANTPACKINGNOTELINE, ProcessPackingAssistantPackingNoteLine::new);
		map.put(IFunctions.PACKINGASSISTANTPOOLSCAN, ProcessPackingAssistantPoolScan::new);
		map.put(IFunctions.PACKINGASSISTANTPRINT, ProcessPackingAssistantPrint::new);
		map.put(IFunctions.PACKINGASSISTANTPROCESS, ProcessPackingAssistantProcess::new);
		map.put(IFunctions.PACKINGASSISTANTROUTE, ProcessPackingAssistantRoute::new);
		map.put(IFunctions.PACKINGASSISTANTSETTINGS, ProcessPackingAssistantSettings::new);
		// picking assistant
		map.put(IFunctions.PICKINGASSISTANTSETTINGS, ProcessPickingAssistantSettings::new);
		// All picking assistant handlers come from the pickingassistant subpackage, covering stock
		// items, counts, pick lists, locations, moves and corrections.
		map.put(IFunctions.PICKINGASSISTANTSTOCKEDITEMS, ProcessPickingAssistantStockedItems::new);
		map.put(IFunctions.PICKINGASSISTANTUNIQUESTOCKITEM, ProcessPickingAssistantUniqueStockItem::new);
		map.put(IFunctions.PICKINGASSISTANTCOUNTLINE, ProcessPickingAssistantCountLine::new);
		map.put(IFunctions.PICKINGASSISTANTPICKLINEANDQUANTITY, ProcessPickingAssistantPickLineAndQuantity::new);
		map.put(IFunctions.PICKINGASSISTANTPICKLIST, ProcessPickingAssistantPickList::new);
		map.put(IFunctions.PICKINGASSISTANTSTOCKROOMLOCATION, ProcessPickingAssistantStockroomLocation::new);
		map.put(IFunctions.PICKINGASSISTANTMOVESTOCK, ProcessPickingAssistantMoveStock::new);
		map.put(IFunctions.PICKINGASSISTANTSTOCKCORRECTION, ProcessPickingAssistantStockCorrection::new);
		map.put(IFunctions.PICKINGASSISTANTSTOCKCOUNT, ProcessPickingAssistantStockCount::new);
		// customer portal laundry orders
		map.put(IFunctions.APPCPLOGIN, ProcessAppCPLogin::new);
		// Login, data, department, product, order and logout for the customer portal each map to a
		// laundryorder subpackage class. Any order between these calls is not enforced by this
		// table.
		map.put(IFunctions.APPCPCUSTDATE, ProcessAppCPCustDate::new);
		map.put(IFunctions.APPCPDEPARTMENT, ProcessAppCPDepartment::new);
		map.put(IFunctions.APPCPPRODUCT, ProcessAppCPProduct::new);
		map.put(IFunctions.APPCPORDER, ProcessAppCPOrder::new);
		map.put(IFunctions.APPCPLOGOUT, ProcessAppCPLogout::new);
		// contacts
		map.put(IFunctions.CONTACT, ProcessContact::new);
		map.put(IFunctions.CONTACTCATEGORYLIST, ProcessContactCategoryList::new);
		map.put(IFunctions.CONTACTPERSONFUNCTIONLIST, ProcessContactPersonFunctionList::new);
		// The survey codes are registered in the contacts group, but their handlers come from the
		// survey subpackage.
		map.put(IFunctions.SURVEYTYPELIST, ProcessSurveyTypeList::new);
		map.put(IFunctions.SURVEYTYPEQUESTIONLIST, ProcessSurveyTypeQuestionList::new);
		map.put(IFunctions.SURVEYSCORE, ProcessSurveyScore::new);
		// users and employees
		map.put(IFunctions.USERGROUP, ProcessUserGroup::new);
		map.put(IFunctions.EMPLOYEE, ProcessEmployee::new);
		map.put(IFunctions.SYSTEMUSERDETAIL, ProcessSystemUserDetail::new);
		map.put(IFunctions.EMPLOYEEFUNCTIONLIST, ProcessEmployeeFunctionList::new);
		// Creating or updating a flex field and creating or updating its data are two distinct
		// codes with separate handlers, apart from REMOVEFLEXFIELD.
		map.put(IFunctions.CREATEORUPDATEFLEXFIELD, ProcessCreateOrUpdateFlexField::new);
		map.put(IFunctions.REMOVEFLEXFIELD, ProcessRemoveFlexField::new);
		map.put(IFunctions.CREATEORUPDATEFLEXFIELDDATA, ProcessCreateOrUpdateFlexFieldData::new);
		map.put(IFunctions.PRINTREPORT, ProcessPrintReport::new);
		map.put(IFunctions.PRINTCLIENTDELIVERYNOTE, ProcessPrintClientDeliveryNote::new);
		map.put(IFunctions.CREDITCARDPORTAL, ProcessCreditCardPortal::new);
		// The local HashMap is referenced nowhere else, so wrapping it leaves the table fixed. Any
		// put or remove through processes throws UnsupportedOperationException.
		processes = Collections.unmodifiableMap(map);
	}

	/**
	 * @return the only instance of the factory
	 */
	public static ProcessFactory getInstance() {
		return instance;
	}

	/**
	 * Creates a new handler for the function code (case-insensitive, surrounding blanks ignored).
	 *
	 * @return the handler, or null when the function is null or has no handler
	 */
	public WebServiceProcess createProcess(String function) {
		// Checked before trim, which would otherwise throw a NullPointerException. A null code
		// returns null without the warning an unknown code gets.
		if (function == null) {
			return null;
		}
		// For example, " packingAssistantCount " becomes "PACKINGASSISTANTCOUNT" and matches only
		// if IFunctions.PACKINGASSISTANTCOUNT holds exactly that text. A blank or empty code
		// becomes "" and finds no supplier unless some constant is empty.
		Supplier<WebServiceProcess> supplier = processes.get(function.trim().toUpperCase());
		if (supplier == null) {
			// Logs the code as the caller sent it, before trimming and upper-casing, so
			// surrounding blanks or mixed case show in the log.
			logger.warn("No web service process for function " + function);
			return null;
		}
		// Calls the handler's constructor on every request, so two requests never share a handler
		// instance. An exception thrown by that constructor reaches the caller of createProcess
		// unchanged.
		return supplier.get();
	}
}
