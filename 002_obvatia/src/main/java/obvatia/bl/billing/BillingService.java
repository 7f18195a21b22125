package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactWav;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDInvoiceLineCurrency;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDInvoiceLineVariousCurrency;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.springframework.stereotype.Service;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.ReasonCode;
import java.util.Iterator;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.util.ProxyCallbackProgressListener;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.exceptions.NoDataFoundException;
import java.util.Calendar;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerBillingInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.sql.SQLException;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CGPCountButtonDTO;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.util.ABSResourceBundle;
import java.util.Locale;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ProcessCancelledException;
import java.io.File;
import java.io.IOException;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.Session;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.io.FileWriter;

/**
 * Spring registers this class as a service bean; collaborators such as InvoiceManualMaintenance,
 * InvoiceGenerator, SettlementAndSoilCountProcessing and PricesPDHelper are fetched per call
 * through Main.getBean rather than held in fields.
 */
@Service
public class BillingService extends GenericService {
	/**
	 * Each pd* field is a data-access helper for one kind of record; the methods below call load,
	 * loadInfo, store, create and getCollection on them without null checks.
	 */
	private IPDStates pdStates;
	private IPDCityCounty pdCityCounty;
	private IPDTaxGroup pdTaxGroup;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDCustomerBillingComment pdCustomerBillingComment;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDRouteControl pdRouteControl;
	private IPDRouteStop pdRouteStop;
	private IPDStatus pdStatus;

	/**
	 * The invoice, AR transaction and customer helpers below carry most of the invoice loading,
	 * crediting, cash application and route import work.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDInvoiceLineAdjust pdInvoiceLineAdjust;
	private IPDARTransaction pdARTransaction;
	private IPDCustomer pdCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDStatementLine pdStatementLine;
	private IPDSoilTicket pdSoilTicket;
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDSoilCount pdSoilCount;
	private IPDSoilCountLine pdSoilCountLine;
	private IPDLanguage pdLanguage;
	private IPDAddress pdAddress;
	private IPDCountry pdCountry;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDClient pdClient;
	private IPDClientBillingInfo pdClientBillingInfo;
	private IPDClientInvoiceCategory pdClientInvoiceCategory;
	private IPDInvoiceAppendix pdInvoiceAppendix;
	private IPDBankInstitution pdBankInstitution;
	private IPDStop pdStop;
	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDPaymentTerms pdPaymentTerms;
	private IPDPlant pdPlant;
	private IPDRoute pdRoute;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDPackingNote pdPackingNote;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	private IPDProduct pdProduct;
	private IPDContactWav pdContactWav;
	private IPDContact pdContact;
	private IPDSafetyCheckHistory pdSafetyCheckHistory;
	private IPDReasonCode pdReasonCode;
	private IPDContactPerson pdContactPerson;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDBatchJobContent pdBatchJobContent;
	private IPDBatchJob pdBatchJob;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDWorkOrder pdWorkOrder;
	private IPDStockQuantity pdStockQuantity;
	private IPDTruck pdTruck;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDCashApplication pdCashApplication;
	private IPDBagTag pdBagTag;
	private IPDWearerInventory pdWearerInventory;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDImage pdImage;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
	private IPDInvoiceLineCurrency pdInvoiceLineCurrency;
	private IPDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
	private IPDCurrency pdCurrency;
	private IPDClientInvoiceHeader pdClientInvoiceHeader;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDContract pdContract;

	/**
	 * Shared formatter for log file name suffixes, giving text such as 13h05 after the date part;
	 * logCustomerActivitiesNotInvoced uses it.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	
	/**
	 * Builds a fully populated invoice header for display or editing: the header, then customer
	 * and debtor billing data, payment terms, special charges, invoice comment and the customer's
	 * tax authorities. The manual maintenance cache is refreshed first and the taxable country for
	 * this customer last. Any failure goes to ExceptionHandlerServer and null is returned, so
	 * callers must test the result.
	 */
	public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
		try {
			InvoiceHeader invoiceHeader = new InvoiceHeader(id);
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			invoiceManualMaintenance.refreshDBInfoForManualIH();
			pdInvoiceHeader.load(invoiceHeader);
			pdCustomer.loadCustomerInfoForInvoice(invoiceHeader.getCustomer());
			// Payment terms are loaded only when the customer's debtor and that debtor's billing
			// info both exist; otherwise this load is skipped.
			if (invoiceHeader.getCustomer().getDebtor() != null && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null)
				pdPaymentTerms.loadInfo(invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
			pdCustomer.loadDebtorInfoForInvoice(invoiceHeader.getDebtor());
			invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID(), false, false, false, true));
			invoiceHeader.getCustomer().setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(invoiceHeader.getCustomer().getID()));
			// State, city and county tax authorities are each optional on the customer and are
			// loaded only when referenced.
			if(invoiceHeader.getCustomer().getStates() != null){				
				pdStates.load(invoiceHeader.getCustomer().getStates());
			}
			if (invoiceHeader.getCustomer().getCityTaxAuthority() != null){				
				pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());
			}
			if(invoiceHeader.getCustomer().getCountyTaxAuthority() != null){				
				pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());
			}
			// For an invoice made for a client, the client is reloaded by ID, then given the name
			// and number stored on the invoice, fresh billing info with its invoice category, and
			// the invoice date, so the header shows the client as it was invoiced.
			if (invoiceHeader.getInvoiceHeaderClient() != null) {
				pdCustomer.loadCustomerResidentialSettings(invoiceHeader.getCustomer());
				Client clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
				Client client = pdClient.getClientByID(clientFromIH.getID());
				client.setName(clientFromIH.getName());
				client.setClientNumber(clientFromIH.getClientNumber());
				client.setBillingInfo(new ClientBillingInfo(client.getID()));
				pdClientBillingInfo.loadInfo(client.getBillingInfo());
				if (client.getBillingInfo().getInvoiceCategory() != null)
					pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
				client.setInvDate(invoiceHeader.getInvoiceDate());
				invoiceHeader.getInvoiceHeaderClient().setClient(client);
			}
			// With the CONTRACTPO module the customer's purchase order type is recorded on the
			// customer, and for types 0 and 3 the purchase order linked to this invoice ID is
			// attached as the header's dummy purchase order.
			if (AppServer.getInstance().hasModule("CONTRACTPO")) {
				int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(invoiceHeader.getCustomer().getID());
				invoiceHeader.getCustomer().setContractPurchaseOrderType(contractPOType);
				if (contractPOType == 0 || contractPOType == 3)
					invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(id));
			}
			invoiceManualMaintenance.refreshTaxableCountry(invoiceHeader.getCustomer().getID());
			return invoiceHeader;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}
	
	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException{
		return pdInvoiceHeader.getInvoiceInfoForExport(obj);
	}
	
	/**
	 * The shorter overloads all end in the five-argument version; an omitted route stop or invoice
	 * date is passed as null and an omitted isSpecialOrder as false.
	 */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc) throws ServerArchipelException{
		return getStopForRouteControlAndCustomer(customer, rc, null);
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, boolean isSpecialOrder) throws ServerArchipelException {
		return getStopForRouteControlAndCustomer(customer, rc, null, null, isSpecialOrder);
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs) throws ServerArchipelException{
		return getStopForRouteControlAndCustomer(customer, rc, rs, null);
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate) throws ServerArchipelException{
		return getStopForRouteControlAndCustomer(customer, rc, rs, invoiceDate, false);
	}
	
	/**
	 * Finds the stop of a customer on a route control, creating one when none exists; a null route
	 * control or customer gives null. The lookup first also filters on the route stop and, if
	 * nothing matches, retries without it; matches are sorted with Stop.MyStopComparator and the
	 * first is taken. A new stop is persisted at once and Transaction.commit is called, so any
	 * work the caller did before in the same transaction is committed too.
	 */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, 
			RouteStop rs, Date invoiceDate, boolean isSpecialOrder) throws ServerArchipelException{
	   if(rc == null || customer == null)
		   return null;
	   Stop stop = null;
	   SelectionCriteria sc = new SelectionCriteria();
	   sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
	   sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
	   if(rs != null)
		   sc.addCondition("routeStop", 1, Long.valueOf(rs.getID()), 9);
	   ArrayList allStops = pdStop.getCollection(sc);
	   if(allStops == null || allStops.size() <= 0){
		   sc = new SelectionCriteria();
		   sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
		   sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
		   allStops = pdStop.getCollection(sc);
	   }
	   if(allStops != null && allStops.size() > 0){
		   Collections.sort(allStops, new Stop.MyStopComparator());
		   stop = (Stop)allStops.get(0);
		   // A found stop is rejected (null returned) when an invoice date is given and its route
		   // stop is not active then: active date after the invoice date, or inactive date on or
		   // before it. Example: active from day 10 and inactive from day 20; an invoice on day 20
		   // gives null, one on day 19 keeps the stop.
		   if (stop != null && stop.getRouteStop() != null && invoiceDate != null
		        && (ABSUtil.compareSQLDates(stop.getRouteStop().getActiveDate(), invoiceDate) > 0
		             || ABSUtil.compareSQLDates(stop.getRouteStop().getInactiveDate(), invoiceDate) <= 0))
		       return null;
		   // Status 2 is a stop moved to another stop. Without a target stop this throws a message
		   // naming the stop number, route, driving date and customer; with one, the target stop
		   // with its route control and route is loaded onto the object, and the original stop is
		   // still what is returned.
		   if(stop != null && stop.getStatus() == 2){
			   if(stop.getMoveToStop() == null){
				   pdRouteControl.loadInfo(stop.getRouteControl());
				   pdRoute.loadInfo(stop.getRouteControl().getRoute());
				   throw new ServerArchipelException(getResourceBundle().getString("msgBilling4") + " " + stop.getStopNumber() + " " + 
						   getResourceBundle().getString("msgBilling5") + " " + stop.getRouteControl().getRoute().getRouteNumber() + 
						   "/" + stop.getRouteControl().getDrivingDate() + " " + getResourceBundle().getString("msgBilling6") + " " + 
						   stop.getCustomer().getNumber() + " " + getResourceBundle().getString("msgBilling7"));
			   }
			   pdStop.loadInfo(stop.getMoveToStop());
			   pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
			   pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());
		   }
		   return stop;
	   }
	   // No stop exists yet. When no route stop was passed, the customer's route stop on this
	   // route, chosen with the invoice date, is looked up so stop number, delivery point, contact
	   // person, stop type and delivery fee can be copied from it.
	   if(rs == null)
		   rs = pdRouteStop.getRouteStopForCustomerForRoute(customer.getID(), rc.getRoute().getID(), null, invoiceDate);
	   stop = new Stop();
	   stop.setRouteControl(rc);
	   stop.setRouteStop(rs);
	   stop.setCustomer(customer);
	   // Without any route stop the new stop gets stop type 4 and no stop number, delivery point
	   // or fee.
	   if (rs != null){
		   stop.setStopNumber(rs.getStopNumber());
		   stop.setDeliveryPoint(rs.getDeliveryPoint());
		   stop.setContactPerson(rs.getContactPerson());
		   stop.setStopType(rs.getStopType());
		   stop.setDeliveryFee(rs.getDeliveryFee());
	   }
	   else
		   stop.setStopType(4);
	   // A special order placed while settlement is active for the session is flagged with
	   // services value 1.
	   if (isSpecialOrder && AppServer.getInstance().isSettlementActive(getSession()))
		   stop.setServices(1);
	   // pdStop.create returns the new ID; the stop is then marked as having contact and committed
	   // before it is returned.
	   stop.setID(pdStop.create(stop, false));
	   stop.setHasContact(true);
	   Transaction.commit();
	   return stop;
	}

	public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
		return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID);
	}

	public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
		return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID, languageCode);
	}
	
	/**
	 * Orders soil count lines by product code, then finishing method code, then whether each of
	 * four counts (total, keypad, heavy soil, clean return) is set, and finally size code.
	 * calculateSoilCountLines relies on it so lines of one product and finishing method sit
	 * together, with lines that carry counts first inside each group. Product, finishing method
	 * and size definition codes are read from both lines directly.
	 */
	private static class MySoilCountLinesComparator implements Comparator<SoilCountLine>{

        @Override
        public int compare(SoilCountLine o1, SoilCountLine o2) {
            // First compare product
            Product prod1 = o1.getProduct();
            Product prod2 = o2.getProduct();
            int val = prod1.getCode().compareTo(prod2.getCode());
            if (val != 0)
                return val;
            // Next, compare finishing method
            FinishingMethod fm1 = o1.getFinishingMethod();
            FinishingMethod fm2 = o2.getFinishingMethod();
            val = fm1.getCode().compareTo(fm2.getCode());
            if (val != 0)
                return val;
            // next, put first the line whose total count is set (neither 0 nor -999); when both
            // or neither carry a count, the next field decides.
            val = compareCountSet(o1.getCounted(), o2.getCounted());
            if (val != 0)
                return val;
            // next, the same for the keypad count
            val = compareCountSet(o1.getCountKeyPad(), o2.getCountKeyPad());
            if (val != 0)
                return val;
            // next, the same for the heavy soil count
            val = compareCountSet(o1.getCountHeavySoil(), o2.getCountHeavySoil());
            if (val != 0)
                return val;
            // next, the same for the clean return count
            val = compareCountSet(o1.getCountCleanReturn(), o2.getCountCleanReturn());
            if (val != 0)
                return val;
            // Finally, compare size defs
            SizeDefinition sz1 = o1.getSizeDefinition();
            SizeDefinition sz2 = o2.getSizeDefinition();
            return sz1.getCode().compareTo(sz2.getCode());
        }

        /** -1 when only the first count is set (neither 0 nor -999), 1 when only the second is, else 0. */
        private int compareCountSet(int qty1, int qty2) {
            // Example: counts 5 and -999 give Boolean.compare(false, true), which is -1, so the
            // line with 5 sorts before the one without a count; 0 against -999 gives 0 and the
            // next field decides.
            return Boolean.compare(qty2 != 0 && qty2 != -999, qty1 != 0 && qty1 != -999);
        }

        @SuppressWarnings("unused")
        private int compareNumbers(long n1, long n2) {
            if (n1 == n2)
                return 0;
            return (n1 < n2) ? -1 : 1;
        }
	    
	}
	
	/**
	 * Ages the open AR transactions matching sc. A condition named
	 * from_date_report_delinquency_letter, when present, is removed from the criteria and its long
	 * value becomes the reference date instead of now. No transactions gives a new
	 * ARAgingControlDTO; a ServerArchipelException is handled and null returned.
	 */
	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList data = null;
		Date refferenceDate = null;
		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
			if (co != null) {
				refferenceDate = ABSUtil.fromLongToDate((Long)co.value);
				sc.removeCondition(co);
			}
			data = getARTransForAragingControl(sc);
			if (data == null || data.size() == 0)
				return new ARAgingControlDTO();
			return populateAgeAmounts(data, refferenceDate );
		} catch (ServerArchipelException e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

    /**
     * Sums the unpaid part of each debit into current, 30, 60, 90 and 120 buckets and of each
     * credit into the unapplied total, with one of three methods chosen by the ARAGINGMETHOD
     * setting. Method 1 ages by days since the transaction date, method 2 by the transaction date
     * against month starts, and any other value by days past the invoice's payment-terms due date.
     * The reference date defaults to now. The earliest due date is returned only for the AMM
     * company, and only the due-date method collects it.
     */
    public ARAgingControlDTO populateAgeAmounts(ArrayList data, Date refferenceDate) throws ServerArchipelException {
        if(data == null || data.size() == 0)
            return new ARAgingControlDTO();

        Date currentDate = refferenceDate == null ? new Date(System.currentTimeMillis()) : refferenceDate;
        Date dueDateMin = null;
        boolean isAMM = isAMM();

        double am_current = 0.;
        double am_30days = 0.;
        double am_60days = 0.;
        double am_90days = 0.;
        double am_unapplied = 0.;
        double am_120days = 0.;
        Date startDate = null;
        Date startDate30 = null;
        Date startDate60 = null;
        Date startDate90 = null;
        int currentMonth = ABSUtil.getMonthNumber(currentDate);
        int currentYear = ABSUtil.getYearNumber(currentDate);
        
        // The initial 1 is replaced at once; getARAggingMethod itself falls back to 1 when the
        // setting cannot be read.
        int settingAragingMethod = 1;
        settingAragingMethod = getARAggingMethod();
        // Method 2 bucket limits are the dates getStartDate builds for one to four months back
        // from the reference month and year.
        if(settingAragingMethod == 2 ) {
        	startDate = getStartDate(1, currentMonth, currentYear);
            startDate30 = getStartDate(2, currentMonth, currentYear);
            startDate60 = getStartDate(3, currentMonth, currentYear);
            startDate90 = getStartDate(4, currentMonth, currentYear);
        }
        
        Iterator it = data.iterator();
        while (it.hasNext())    {
            ARTransaction at = (ARTransaction) it.next();
            // amount still to pay, ie amount not applied yet
            double amount = at.getAmount() - at.getTotalAppliedAmount();

            if(settingAragingMethod==1) {
            	// compute no. of days from transaction date
            	long age;
                // Method 1 age is whole days between the reference date and the transaction date,
                // truncated by integer division; a missing date counts as age 0 and so as current.
                if(currentDate != null && at.getArtransactionDate() != null)
                    age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / 86400000;
                else
                    age = 0;

                // see if any unpaid invoice amount ie debit amount &
                // aggregated them to their aging belt
                if (at.getDebitCredit().equals("D"))   {
                    // Example: age 45 adds to the 30-day bucket, age 119 to the 90-day bucket and
                    // age 120 or more to the 120-day bucket. Only debits are aged here.
                    am_current += age < 30 ? amount : 0;
                    am_30days += age >= 30 && age < 60 ? amount : 0;
                    am_60days += age >= 60 && age < 90 ? amount : 0;
                    am_90days += age>= 90  && age < 120 ? amount : 0;
                    am_120days += age >= 120 ? amount : 0;
                }
            } else if(settingAragingMethod==2 ) {
            	if( at.getDebitCredit().equals("D")) {
                       // With start dates S1 > S30 > S60 > S90, a debit dated after S1 is current,
                       // after S30 up to S1 goes to 30 days, and so on down to S90 or earlier for
                       // 120. A debit dated exactly on S1 is not after it and lands in the 30-day
                       // bucket.
                       if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate) > 0) {
                    	   am_current += amount;
                    	} else if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate30) > 0 && ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate) <= 0) {
                    		am_30days += amount;
                        } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate60) > 0 && ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate30) <= 0) {
                        	am_60days += amount;
                         } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate90) > 0 && ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate60) <= 0) {
                        	 am_90days += amount;
                         } else if( ABSUtil.compareSQLDates(at.getArtransactionDate(),startDate90) <= 0) {
                        	 am_120days += amount;
                         }
            	}
            } else {
            	// Due-date method: a transaction with an invoice header uses that header's
            	// payment-terms due date, one without uses its own transaction date.
            	Date dueDate = null;

    	        if (at.getInvoiceHeader() == null)
    	            dueDate = at.getArtransactionDate();
    	        else dueDate = (at.getInvoiceHeader() != null) ? at.getInvoiceHeader().getPaymentTermsDueDate() : null;

    	        // A transaction without a due date is skipped entirely, so even a credit in that
    	        // case adds nothing to the unapplied total.
    	        if (dueDate == null)
    	            continue;   //no date of reference found

    	        // For AMM only, the earliest due date over the processed transactions is tracked;
    	        // if the conversion fails the earliest date stays as it was.
    	        if(isAMM) {
                    try {
                        Date dueDateSql = new Date(dueDate.getTime());
                        dueDateMin = dueDateMin == null ? dueDateSql : ABSUtil.getMinDate(dueDateMin, dueDateSql);
                    } catch (Exception e)   {
                        // the minimum due date stays as it was
                    }
                }

    	        // compute no. of days from transaction due date
                long days = ABSUtil.getNoDaysInBetween(currentDate, dueDate);
                // currentDayMinor is true when the reference date is on or before the due date,
                // which makes the debit current whatever the day count. Otherwise the days from
                // ABSUtil.getNoDaysInBetween pick the bucket: up to 30 gives the 30 bucket, 31 to
                // 60 the 60 bucket, 61 to 90 the 90 bucket, more the 120 bucket. So 45 days past
                // due lands in the 60-day bucket here but 45 days of age in the 30-day bucket
                // under method 1.
                boolean currentDayMinor = ABSUtil.compareSQLDates(currentDate, dueDate) <= 0;

                // see if any unpaid invoice amount ie debit amount &
                // aggregated them to their aging belt
                if (at.getDebitCredit().equals("D"))   {
                    am_current += currentDayMinor ? amount : 0;
                    am_30days += !currentDayMinor && days <= 30 ? amount : 0;
                    am_60days += ! currentDayMinor && days > 30 && days <= 60 ? amount : 0;
                    am_90days += ! currentDayMinor && days > 60 && days <= 90 ? amount : 0;
                    am_120days += ! currentDayMinor && days > 90 ? amount : 0;
                }
            }

            // Credits, under every method, add their unapplied remainder to the unapplied total
            // and are never aged.
            if (at.getDebitCredit().equals("C"))   {
                am_unapplied += amount;
            }
        }

        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
        arAgingControlDTO.setAmountCurrent(am_current);
        arAgingControlDTO.setAmount30(am_30days);
        arAgingControlDTO.setAmount60(am_60days);
        arAgingControlDTO.setAmount90(am_90days);
        arAgingControlDTO.setAmount120(am_120days);
        arAgingControlDTO.setAmountUnapplied(am_unapplied);

        // Other companies leave the earliest due date field of the DTO unset.
        if(isAMM) {
            arAgingControlDTO.setDueDateMin(dueDateMin);
        }

        return arAgingControlDTO;
    }
    
   /**
    * Wraps the data-access query; a ServerArchipelException is handled and null returned, which
    * the callers treat like no data.
    */
   public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
    	ArrayList data = null;
    	try {
			data = pdARTransaction.getARTransForAragingControl(sc);
		} catch (ServerArchipelException pe) {
			data = null;
			ExceptionHandlerServer.handle(pe);
		}
   	return data;     
   }
   
   /**
    * True when the company short name matches the AMM customer code ignoring case; any error is
    * handled and gives false.
    */
   public boolean isAMM() throws ServerArchipelException {
	   boolean isAMM = false;

	   try {
	       isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
	   } catch (Exception ex) {
	       isAMM = false;
	       ExceptionHandlerServer.handle(ex);
	   }
	   
	   return isAMM;
    }
    
    /**
     * Reads the ARAGINGMETHOD setting; on any error the handler is told and method 1, days since
     * the transaction date, is used.
     */
    public int getARAggingMethod() throws ServerArchipelException{
    	try {
    		return AppServer.getIntSettingValue("ARAGINGMETHOD");
    	} catch (Exception ex) {
    		 ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting");
    		return 1;
    	}
    }
    
    /**
     * Subtracts minus months from currentMonth, moves into the previous year when the result is 0
     * or below, and asks ABSUtil for day 1 of that month, passing month minus 1. Example: month 2
     * and minus 3 give -1, wrapped to 11 of the previous year, so getDateFromYearMonthDay(year -
     * 1, 10, 1). One wrap keeps the month between 1 and 12 for currentMonth 1 to 12 and minus up
     * to 12.
     */
    public Date getStartDate(int minus, int currentMonth, int currentYear) {
    	int month = currentMonth - minus;
    	int year = currentYear;
    	
    	if (month <= 0) {
    		 month += 12;
   	      	 year = currentYear - 1;
   		 }
        
       return ABSUtil.getDateFromYearMonthDay(year, month-1, 1); 
    }
    
    /**
     * The adjustment reason of the first uploaded invoice of a stop becomes the stop's reason; an
     * empty list or a null first entry gives null.
     */
    public ReasonCode getAdjustmentReasonForStop(ArrayList invoiceList) throws Exception {
    	if(invoiceList == null || invoiceList.size() == 0)
    		return null;
    	InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML)invoiceList.get(0);
    	if(invoiceXML == null)
    		return null;
		return getAdjustmentReason(invoiceXML.getAdjustmentReasonCode());	
	}
    
   /**
    * Null or blank means no reason and gives null, but a non-blank code that matches no reason
    * code throws; during route import that exception is not caught locally and ends the whole
    * route.
    */
   public ReasonCode getAdjustmentReason(String reasonCode) throws Exception {
	   if(reasonCode == null || reasonCode.trim().equals(""))
		   return null;
	   
	   SelectionCriteria sc = new SelectionCriteria();
	   sc.addCondition("code",1,reasonCode,9);
	   ArrayList reasonCodes = pdReasonCode.getCollection(sc);
	   if(reasonCodes != null && reasonCodes.size() > 0) {
		   return (ReasonCode)reasonCodes.get(0);
	   }
	   else throw new Exception("Reason code "+reasonCode+" "+"not found !");
   }

	/**
	 * Applies one route uploaded from a handheld to the stored route control: times and mileage,
	 * optional garment ordering data, each stop's times, each invoice's payments and line
	 * adjustments, each stop's calls and the truck safety checks, then route totals. It refuses
	 * routes in or after settlement and routes already imported. configVersion gates features:
	 * from 4.0 product, size and finishing IDs are resolved, from 6.0 with BKLBASIS garment
	 * ordering is imported, from 7.0 straight even returns are updated. This method calls no
	 * commit itself; uploadRouteControlsFromPocketPC commits after each route.
	 */
	public RouteControl importRouteControl(ProxyCallbackProgressListener proxyPL, RouteControlXML routeControlXML, ArrayList safety, 
			String configVersion, ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust, 
			ArrayList invTransPerCust, ArrayList invTransContractPerCust, String directory, RALogFile log, 
			String plantCode, String pdaCode)  throws Exception 		
	{
		Timestamp today = new Timestamp(System.currentTimeMillis());
		// Log amounts are printed with two or three decimals, rounding half up: 12.3456 prints as
		// 12.346.
		DecimalFormat floatFormat = new DecimalFormat("###0.00#");
	    floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		String msgError = ""; 
		RouteControl routeControl = new RouteControl(routeControlXML.getID());		
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		pdRouteControl.load(routeControl);	
		
		int debugLevel = 0;
		// The import runs for the session's plant unless a plant code is passed; then that plant
		// is loaded and its DEBUG_LEVEL setting, default 0, decides how much detail is logged. A
		// plant code that finds no plant is only logged and the route control is returned
		// unchanged.
		Plant plant = super.getSession().getCurrentBusinessUnit().getPlant();
		if (plantCode != null && !plantCode.equals("")){
			SelectionCriteria sc = new SelectionCriteria();
			ArrayList plants = null;
			try {
				sc.resetConditions();
				sc.addCondition("code", 1, plantCode, 9);
				plants = pdPlant.getCollection(sc);
				plant = (Plant)plants.get(0);
				pdPlant.load(plant);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				return routeControl;
			}
		
			try{
				debugLevel = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
			} catch (Exception e){
				ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
			}
		}
		AppServer appServer = AppServer.getInstance(); 
		SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy");
		writeInLog(log, new StringBuilder("Start Import Route  ").append(routeControl.getRoute().getRouteNumber()).append(" ").append(sdftLog.format(today)).toString(), 1);
		// Status code 2 of type IN identifies settled invoices; invoices in that status are
		// skipped below.
		long statusSettledInvoiceID = appServer.getStatusID("IN", "2", super.getSession().getLocale()); 
		Status statusSettledInvoice = new Status(statusSettledInvoiceID);

		// A settlement status above 1 ends the import: 2 is reported as settlement in progress,
		// any higher value as completed.
		if (routeControl.getSettlementstatus() > 1){
			// test if route is still to be closed
			
			if (routeControl.getSettlementstatus() == 2){
				// the route is still under settlement
				writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported. Settlement is in progress!").toString(), 1);
				if (proxyPL != null) proxyPL.setWarningMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported. Settlement is in progress!").toString());
				return routeControl;
			}
			else{
				writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported.Settlement in complete!").toString(), 1);
				if (proxyPL != null) proxyPL.setWarningMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" not imported. Settlement is completed!").toString());
				return routeControl;
			}
		}
		if (routeControl.getSettlementstatus() == 3){
			if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already completed!").toString());
			writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already completed!").toString(), 1);
			return routeControl;
		}
		
		// PocketPC status 2 marks a route already imported; it is set before any data is applied,
		// and the route control is stored with it at the end.
		if(routeControl.getPocketPCStatus() == 2){ 
			if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already imported!").toString());
			writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" it is already imported!").toString(), 1);
			return routeControl;
		}
		//update the voucher amount!//update the start, end times from PDA 
		routeControl.setPocketPCStatus(2); 
		if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Import Route ").append(routeControl.getRoute().getRouteNumber()).toString()); 
		
		routeControl.setVoucherAmount(routeControlXML.getVoucherAmount());
		routeControl.setStartTime(routeControlXML.getStartTime());
		routeControl.setReturnTime(routeControlXML.getEndTime());
		
		routeControl.setStartMileage(routeControlXML.getStartMileage());
		routeControl.setEndMileage(routeControlXML.getEndMileage());
			
		if (routeControlXML.getSafetyRemarks() != null){
			routeControl.setSafetyRemarks(routeControlXML.getSafetyRemarks());
		}
	
		if (debugLevel >= 1) writeInLog(log, "Import separate garment ordering part!", 5);
		ImportPDAGarmentOrdering importPDAGarmentOrdering = null;
    	boolean BKLModuleActive = false;
    	try{
    		BKLModuleActive = AppServer.getInstance().hasModule(plant.getCode(), "BKLBASIS");
    	} catch(Exception ex){
    		BKLModuleActive = false;
    	}
		// configVersion must parse as a number, or NumberFormatException ends the import. Garment
		// ordering needs version 6.0 or later and the BKLBASIS module for the plant; a failed
		// module check counts as absent. Each of the four garment imports that returns false
		// aborts the whole route with an exception.
		double vers = Double.parseDouble(configVersion);		
		if (vers >= 6.0 && BKLModuleActive) {
			importPDAGarmentOrdering = Main.getBean(ImportPDAGarmentOrdering.class);
			importPDAGarmentOrdering.initialize(routeControl.getDrivingDate());
			importPDAGarmentOrdering.setPlantLogFile(plant, pdaCode, log, debugLevel);
			if (garmentFlagsPerCust != null && garmentFlagsPerCust.size() > 0)
				if (importPDAGarmentOrdering.importGarmFlags(proxyPL, garmentFlagsPerCust, directory) == false) {
					writeInLog(log, "Import Garment Flags aborted !", 3);
					throw new Exception("Import Garment Flags aborted!");
				}
			if (garmToReplacePerCust != null && garmToReplacePerCust.size() > 0)
				if (importPDAGarmentOrdering.importGarmToReplace(proxyPL, garmToReplacePerCust, routeControl.getDrivingDate(), directory) == false) {
					writeInLog(log, "Import Garments To Replace aborted!", 3);
					throw new Exception("Import Garments To Replace aborted!");
				}
			if (invTransPerCust != null && invTransPerCust.size() > 0)
				if (importPDAGarmentOrdering.importInvTrans(proxyPL, invTransPerCust, routeControl.getDrivingDate(), directory) == false) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!");
				}
			if (invTransContractPerCust != null && invTransContractPerCust.size() > 0)
				if (importPDAGarmentOrdering.importInvContractTrans(proxyPL, invTransContractPerCust, directory) == false) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!");
				}
		}
		
		boolean updateSTRAIGHTEVENRETURNSTATUS = false;
		Iterator itStop = routeControlXML.getAllStops().iterator();
		if (proxyPL != null) proxyPL.setNoOfSubunitsBar(routeControlXML.getAllStops().size());
		// Per stop: load it, maybe switch the session's business unit, copy arrival and departure
		// times and travel and visit minutes from the upload, take the reason of its first
		// invoice, store it, then process its invoices and calls.
		while (itStop.hasNext()){
			StopXML stopXML = (StopXML)itStop.next();			
			Stop stop = new Stop(stopXML.getID());
			pdStop.loadInfo(stop);	


			/* Load business unit for customer */
			if (proxyPL == null && stop.getCustomer() != null){
				try {
					Customer cust = pdCustomer.getCustomerMinimalInfo(stop.getCustomer().getID());
					if (cust != null && cust.getDefaultBU() != null && !super.getSession().getCurrentBusinessUnit().equals(cust.getDefaultBU())){
						pdBusinessUnit.loadInfo(cust.getDefaultBU());
						pdPlant.loadInfo(cust.getDefaultBU().getPlant());
						super.getSession().setBusinessUnit(cust.getDefaultBU());
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error BusinessUnit can not be set !");
				}
			}
			
			
			if (proxyPL != null) proxyPL.setMessage(new StringBuilder("\tImport Stop ").append(stop.getStopNumber()).toString());
			
			if (debugLevel >= 1) writeInLog(log, new StringBuilder("Start import stop ").append(stop.getStopNumber()).toString(), 5); 
			
			stop.setArrivalTime(stopXML.getArrivalTime());
			stop.setDepartureTime(stopXML.getDepartureTime());
			stop.setTravelMinutes(stopXML.getTravelMinutes());
			stop.setVisitMinutes(stopXML.getVisitMinutes());
			stop.setReasonCode(getAdjustmentReasonForStop(stopXML.getAllInvoices()));
			pdStop.storeInfo(stop);
			
			Iterator itInvoice = stopXML.getAllInvoices().iterator();
			while (itInvoice.hasNext()){
				InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML)itInvoice.next();
				
				InvoiceHeader invoice = new InvoiceHeader(invoiceXML.getID());
				try {
					// Load failures are only logged, and processing continues with this header
					// object.
					pdInvoiceHeader.loadInfo(invoice);
					pdInvoiceHeader.loadDetails(invoice);
				
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				}
				
				if (invoice.getStatus().equals(statusSettledInvoice)){
					// settled invoices are skipped
					if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Invoice header is already settled, import is not done for it !! ").append(invoice.getInvoiceNumber()).toString());
					writeInLog(log, new StringBuilder("Invoice header is already settled, import is not done for it !! ").append(invoice.getInvoiceNumber()).toString(), 1);
					
					continue;
				}
				
								
				// Header plus and minus adjustments are always copied from the upload; payment and
				// cash collected only when the invoice has no header reason, otherwise both are
				// set to 0.
				invoice.setTotalPlusAdjustment(invoiceXML.getTotalPlusAdjustment());
				invoice.setTotalMinusAdjustment(invoiceXML.getTotalMinusAdjustment());
				
				boolean notadjreasoncode = invoiceXML.getAdjustmentReasonCode() == null || "".equals(invoiceXML.getAdjustmentReasonCode());
				if (notadjreasoncode) {
					invoice.setPayThisAmount(invoiceXML.getPayThisAmount());
					invoice.setCashCollected(invoiceXML.getCashCollected());
				} else {
					invoice.setPayThisAmount(0.0);
					invoice.setCashCollected(0.0);
				}
	
				
				invoice.setAdjustmentReason(getAdjustmentReason(invoiceXML.getAdjustmentReasonCode()));
				invoice.setCheckNumber(invoiceXML.getCheckNumber());
				Iterator itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
				double sumPayThisAmount = 0.0;
				double sumTotalPlusAdjustments = 0.0;
				double sumTotalMinusAdjustments = 0.0;
				String invoicereasonCode="B"; // default when no invoice line has a reason code
				// The last line with a non-blank reason code wins and becomes the fallback reason
				// for adjusted lines that have none.
				while (itInvoiceLine.hasNext()){
					InvoiceLineXML invoiceLineXML = (InvoiceLineXML)itInvoiceLine.next();
					if (invoiceLineXML.getAdjustmentReasonCode()!=null && !"".equals(invoiceLineXML.getAdjustmentReasonCode().trim()))
                      invoicereasonCode=invoiceLineXML.getAdjustmentReasonCode();
				}
				itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
				while (itInvoiceLine.hasNext()){
					
					long prodID = -1;
		    		long finID = -1;
		    		long sizeID = -1;		
		    		
					InvoiceLineXML invoiceLineXML = (InvoiceLineXML)itInvoiceLine.next();
					
					// Each uploaded line must exist in the database; a missing line throws and
					// aborts the whole route import.
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceLine_id", 1, Long.valueOf(invoiceLineXML.getID()), 9);
					ArrayList result = pdInvoiceLine.getCollection(sc, false);
					if (result.size() == 0) {
						writeInLog(log, new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").append("not found. Import interrupted").toString(), 1);
						if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").append("not found. Import interrupted").toString());
						throw new Exception(new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").append("not found.").toString());
					}
					
					InvoiceLine invoiceLine = (InvoiceLine)result.get(0);
					invoiceLine.setAdjustmentBilledQty(invoiceLineXML.getAdjustmentBilledQty());	
					if (invoiceLine instanceof InvoiceLineProduct){
						((InvoiceLineProduct)invoiceLine).setAdjustmentDeliveredQty(invoiceLineXML.getAdjustmentDeliveredQty());
					}
					
					// A line keeps its own reason when it has no adjustment amount or names a
					// reason. An adjusted line without one borrows the invoice fallback, and the
					// XML is updated so the branch below treats it as adjusted. With no coded line
					// on the invoice the fallback is "B", which getAdjustmentReason must find or
					// the import fails.
					if(invoiceLineXML.getAdjustmentAmount()==0 || !(invoiceLineXML.getAdjustmentReasonCode()==null||"".equals(invoiceLineXML.getAdjustmentReasonCode().trim()))){
					  invoiceLine.setAdjustmentReason(getAdjustmentReason(invoiceLineXML.getAdjustmentReasonCode()));
					} else {
					  invoiceLine.setAdjustmentReason(getAdjustmentReason(invoicereasonCode));
					  invoiceLineXML.setAdjustmentReasonCode(invoicereasonCode);
					}
				    
					// With a reason code the device's delta is stored rounded, and the adjusted
					// amount becomes line amount plus delta, rounded to 2 decimals: amount 50.00
					// and delta -4.50 give 45.50. Without a reason code both adjustment fields are
					// set to 0.
					if (invoiceLineXML.getAdjustmentReasonCode() != null){
					  invoiceLine.setAdjustmentPDAAmount(ABSUtil.round(invoiceLineXML.getAdjustmentAmount(),2));
					  invoiceLine.setAdjustmentAmount(invoiceLine.getAmount() +invoiceLineXML.getAdjustmentAmount());//adjustment amount are calculated
					  invoiceLine.setAdjustmentAmount(ABSUtil.round(invoiceLine.getAdjustmentAmount(),2));
					} else {
						invoiceLine.setAdjustmentAmount(0.0);
						invoiceLine.setAdjustmentPDAAmount(0.0);
					}
					
					if (invoiceLine instanceof InvoiceLineVarious)
						((InvoiceLineVarious)invoiceLine).setOverAmount(invoiceLineXML.getOverAmount());
						
					//calculate the total amount to be payed 
					if (invoiceLine.isExtend() && notadjreasoncode){
						// Only extended lines of invoices without a header reason count toward the
						// amount to pay. Unadjusted lines add their amount, adjusted ones their
						// adjusted amount; the delta also goes to the plus total when positive or,
						// negated, to the minus total, so -4.50 adds 4.50 to the minus total.
						if (invoiceLineXML.getAdjustmentAmount() == 0)
							sumPayThisAmount += invoiceLine.getAmount();
						else{
							sumPayThisAmount += invoiceLine.getAdjustmentAmount();
						
							if (invoiceLineXML.getAdjustmentAmount() >= 0)
								sumTotalPlusAdjustments += invoiceLineXML.getAdjustmentAmount();
							else
								sumTotalMinusAdjustments -=  invoiceLineXML.getAdjustmentAmount();
						}
					}
					pdInvoiceLine.storeInfo(invoiceLine);
					
					// From configuration version 4.0, product lines resolve product, size and
					// finishing method IDs from their codes; each stays -1 when its code is blank
					// or unknown. Only the straight even return step uses them.
					vers = Double.parseDouble(configVersion);
					if (vers >= 4.0) {
						if (invoiceLine instanceof InvoiceLineProduct) {
							prodID = -1;
							if (invoiceLineXML.getCode() != null && !invoiceLineXML.getCode().equals("")){
								try{
									prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", invoiceLineXML.getCode());
								}
								catch(Exception e){
									if (debugLevel >= 6) writeInLog(log, new StringBuilder("Error when determine product ").append(invoiceLineXML.getCode()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);

								}
							}
							sizeID = -1;
							try{
								if (invoiceLineXML.getSizeCode() != null && !invoiceLineXML.getSizeCode().equals("")){
									sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", invoiceLineXML.getSizeCode());
								}
							}
							catch(Exception e){
								writeInLog(log, new StringBuilder("Error when determine sizedefinition ").append(invoiceLineXML.getSizeCode()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
							}
							finID = -1;
							try{
								if (invoiceLineXML.getFinCode() != null && !invoiceLineXML.getFinCode().equals("")){
									finID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", invoiceLineXML.getFinCode());
								}
							}
							catch(Exception e){
								writeInLog(log, new StringBuilder("Error when determine finishing method ").append(invoiceLineXML.getFinCode()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);

							}
						}				
					}
					
					// An ordering reason code with a nonzero order quantity creates an adjustment
					// record keyed by the invoice line ID, with the order quantity and that
					// reason. Its start date comes from getDefaultStartDateForInvoiceLineAdjust,
					// or is one week after the invoice date when that gives none; a reason whose
					// inventory trigger is 3 also gets an end date 7 days after the start.
					if (invoiceLineXML.getOrderingReasonCode() != null && !"".equals(invoiceLineXML.getOrderingReasonCode().trim()) && invoiceLineXML.getOrderQty() != 0){
						if (debugLevel >= 1){
							if (proxyPL != null) proxyPL.setMessage(new StringBuilder("Create invoiceline adjustment for ").append(invoiceLine.getInvoiceHeader().getInvoiceNumber()).append(" ").append(invoiceLine.getLineNumber()).toString());
							writeInLog(log, new StringBuilder("Create invoiceline adjustment for ").append(invoiceLine.getInvoiceHeader().getInvoiceNumber()).append(" ").append(invoiceLine.getLineNumber()).toString(), 5);
						}						
						InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invoiceLineXML.getID());
						invoiceLineAdjust.setID(invoiceLineXML.getID());
						invoiceLineAdjust.setQuantity(invoiceLineXML.getOrderQty());
						ReasonCode reasoncode = null;
						try {
							long id = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", invoiceLineXML.getOrderingReasonCode());
							reasoncode = new ReasonCode(id);
							pdReasonCode.loadInfo(reasoncode);
							invoiceLineAdjust.setReasonCode(reasoncode); 
							try {
								invoiceLineAdjust.setStartDate(this.getDefaultStartDateForInvoiceLineAdjust(invoiceLineAdjust.getID())); 
								if (reasoncode.getInventoryTrigger() == 3) invoiceLineAdjust.setEndDate(ABSUtil.getDatePlusDays(invoiceLineAdjust.getStartDate(), 7));
							} catch (ServerArchipelException ex) {
								if (log != null)
									writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1);
								else
									ExceptionHandlerServer.handleWithLogOnly(ex, "Error customer has no visit days or No delivery scheme found for customer!");
							}
							try {
								if (invoiceLineAdjust.getStartDate() == null){
									Date nextSQLWeek = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);
									invoiceLineAdjust.setStartDate(nextSQLWeek);
								}
								// If create fails the same record is stored as an update; if that
								// fails too the error is only logged and the import goes on.
								pdInvoiceLineAdjust.create(invoiceLineAdjust, false);
							} catch (Exception e1) {
								try {
									pdInvoiceLineAdjust.store(invoiceLineAdjust);
								} catch (Exception e2) {
									writeInLog(log, e2.getMessage(), 3);
									ExceptionHandlerServer.handleWithLogOnly(e2, e2.getMessage());
								}
							}
						} catch (Exception e) {
							writeInLog(log, e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
						
					}
					if (debugLevel >= 1){
						writeInLog(log, new StringBuilder(" import from PDA invoice line number ").append(invoiceLine.getLineNumber()).toString(), 5);
					}
					
					vers = Double.parseDouble(configVersion);
					// From version 7.0, a pickup quantity on a line whose SER value is 1 or 2
					// matches the deliveries and pickups of this customer, stop, product, size and
					// finishing method and updates them against this route. Any match sets the
					// route's straight even return status to 1 at the end; failures are only
					// logged.
					if (vers >= 7.0) {										
						try {
							if (invoiceLineXML.getPickUpQty() != 0 && (invoiceLineXML.getSER() == 1 || invoiceLineXML.getSER() == 2)){
								ArrayList aStraightEvenReturn = pdStraightEvenReturn.getAllDeliveriesAndPickUpsForRAImport(stop.getCustomer().getID(), stop.getID(), prodID, sizeID, finID, invoice.getInvoiceDate(), invoiceLineXML.getPickUpQty());								
								if(aStraightEvenReturn != null && aStraightEvenReturn.size() > 0){
									pdStraightEvenReturn.updateAllDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
									updateSTRAIGHTEVENRETURNSTATUS = true;
								}
							}
						} catch (Exception e1) {
							writeInLog(log, e1.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e1, e1.getMessage());
						}
					}
					
					// The header's own line list, loaded earlier with loadDetails, is brought in
					// line with the stored line so the minimum amount and tax steps below see the
					// adjusted values.
					Iterator it = invoice.getInvoiceLines().iterator();	
					while (it.hasNext()){
						InvoiceLine il = (InvoiceLine)it.next();
						if (il.getID() == invoiceLine.getID()){
							il.setAdjustmentPDAAmount(invoiceLine.getAdjustmentPDAAmount()); 
							il.setTaxType(invoiceLine.getTaxType());
							il.setTaxGroup(invoiceLine.getTaxGroup());
							il.setAmount(invoiceLine.getAmount()); 						
							il.setAdjustmentReason(invoiceLine.getAdjustmentReason());
							il.setExtend(invoiceLine.isExtend());
							il.setInvoiceLineType(invoiceLine.getInvoiceLineType());
							il.setAdjustmentAmount(invoiceLine.getAdjustmentAmount());
						}
					}		
				}
 
				pdCustomer.loadInfo(invoice.getCustomer());
				double minInvoiceAmountPerCustomer = invoice.getCustomer().getMinimumInvoiceAmount(invoice);
				boolean createMinInvAmount = invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
				// A minimum invoice amount line is built only when the plant defines that line
				// type and the amount to pay is positive but below the customer's minimum: minimum
				// 25.00 with a sum of 18.00 qualifies, a sum of 0 or 30.00 does not.
				if (sumPayThisAmount > 0 && minInvoiceAmountPerCustomer > 0 && sumPayThisAmount < minInvoiceAmountPerCustomer){
					//creating invoice line type 17 minimum invoice amount
				} else createMinInvAmount = false;
				// The minimum line and taxes are rebuilt with the customer's state, city and
				// county tax data loaded, then the amount to pay is recomputed from all lines.
				if (createMinInvAmount){ 
					invoiceManualMaintenance.refreshDBInfoForManualIH(invoice.getCustomer().getID());
					if (invoice.getCustomer().getStates() != null){
						pdStates.load(invoice.getCustomer().getStates());
						invoiceManualMaintenance.loadStatesTaxGroup(invoice.getCustomer().getStates());
					}
					if (invoice.getCustomer().getCityTaxAuthority() != null)
						pdCityCounty.load(invoice.getCustomer().getCityTaxAuthority());
					if (invoice.getCustomer().getCountyTaxAuthority() != null)
						pdCityCounty.load(invoice.getCustomer().getCountyTaxAuthority());
					invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoice, createMinInvAmount, true, true);
					RouteAssistantMergeWS ra = Main.getBean(RouteAssistantMergeWS.class);
					ra.initPD();
					ra.updateTaxes(invoice, invoiceManualMaintenance);
					double invoicePayThisAmount = 0.0; 
					double amounts = 0.0;
					double adjAmounts = 0.0;
					Iterator it = invoice.getInvoiceLines().iterator();	
					ReasonCode lastReasonCodeFromList = null;
					while (it.hasNext()){
						InvoiceLine il = (InvoiceLine)it.next();
						if (il.getAdjustmentReason() != null) lastReasonCodeFromList = il.getAdjustmentReason();
						// When a reason has been seen on this or an earlier line, the type 17
						// line's amount moves into its adjustment with that reason and its amount
						// becomes 0, so it counts among the adjustments in the total.
						if (il.getInvoiceLineType().getType() == 17 && lastReasonCodeFromList != null){
							// move the minimum invoice amount into the adjustment
							double minAmount = il.getAmount();
							il.setAdjustmentAmount(minAmount);
							il.setAdjustmentReason(lastReasonCodeFromList);
							il.setAmount(0.0);
							pdInvoiceLine.storeInfo(il);
						} 						
						// Pay amount is the plain amount of lines without a reason plus the
						// adjusted amount of lines with one; it replaces both the header's pay
						// amount and the line sum used in the checks below.
						if (il.getAdjustmentReason() != null) {
							adjAmounts += il.getAdjustmentAmount();
						}	else {
							amounts += il.getAmount();						
						} 
					}
					invoicePayThisAmount = amounts + adjAmounts;
					invoice.setPayThisAmount(invoicePayThisAmount);
					sumPayThisAmount = invoicePayThisAmount;
					pdInvoiceHeader.storeInfo(invoice);
				}
				
				//one more correction. Round all values to two decimal floats because we've compaired them with == operator even for Double fields.
				sumPayThisAmount = ABSUtil.round(sumPayThisAmount,2);
				sumTotalPlusAdjustments = ABSUtil.round(sumTotalPlusAdjustments,2);
				sumTotalMinusAdjustments = ABSUtil.round(sumTotalMinusAdjustments,2);
				if (debugLevel >= 6){ 
					
					writeInLog(log, new StringBuilder("invoice  ").append(invoice.getInvoiceNumber()).append(" payThisAmount = ").append(" ").append(invoice.getPayThisAmount()).toString(), 5);
					writeInLog(log, new StringBuilder("sumPAyThisAmount=").append(floatFormat.format(sumPayThisAmount)).toString(), 5);
				}
				/* value of sumPayThisAmount and invoice.getPayThisAmount() can be different at this point */
				
				if (notadjreasoncode){
					// Mismatches between uploaded header totals and line sums are only logged for
					// correction in settlement; nothing is changed. The last check expects
					// prebilled equal to pay minus plus adjustments plus minus adjustments: pay
					// 45.50, plus 0 and minus 4.50 require prebilled 50.00.
					if (invoice.getPayThisAmount() != sumPayThisAmount)
						writeInLog(log, new StringBuilder("Sum of invoicelines (=").append(sumPayThisAmount).append(") does not match payThisAmount invoice ").append(invoice.getPayThisAmount()).append(" for invoice ").append(invoice.getInvoiceNumber()).append(", please solve this problem in settlement form.").toString(), 3);
				    if (invoice.getTotalPlusAdjustment() != sumTotalPlusAdjustments) 
					    writeInLog(log, new StringBuilder("Sum of invoiceline plus adjustments (=").append(sumTotalPlusAdjustments).append(") does not match total invoice plus adjustment ").append(invoice.getTotalPlusAdjustment()).append("for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
				    if (invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments)
					    writeInLog(log, new StringBuilder("Sum of invoiceline minus adjustments (=").append(sumTotalMinusAdjustments).append(") does not match total invoice minus adjustment ").append(invoice.getTotalMinusAdjustment()).append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);				    
					if (ABSUtil.round(invoice.getPreBilledAmount(),2) != ABSUtil.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(),2)){					
						writeInLog(log, new StringBuilder("Invoice ").append(invoice.getInvoiceNumber()).append(" ").append("pay this amount != prebilled + plus - minus").append(" invoice.getPayThisAmount()=").append(invoice.getPayThisAmount()).append(" invoice.getTotalPlusAdjustment() =").append(invoice.getTotalPlusAdjustment()).append(" invoice.getTotalMinusAdjustment() =").append(invoice.getTotalMinusAdjustment()).append(" invoice.getPreBilledAmount() = ").append(invoice.getPreBilledAmount()).toString(), 3);
						writeInLog(log, "Please solve this problem in settlement form!", 3);				
					}
				}

				

				// Total excluding VAT is the helper's sum of amounts or adjustments of extended
				// lines of this header, with further conditions on line types 18 and 14; it is
				// rounded to 2 decimals and stored on the header.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
				sc.addCondition("invoiceLineType_id", 2, Long.valueOf(18L), 9);
				sc.addCondition("extend", 1, "Y", 9); 
				sc.addCondition("invoiceLineType_id", 2, Integer.valueOf(14), 9);
				double totalAmtExclVAT = pdInvoiceLine.getSumOfAmountsOrAdjustments(sc);
				
				
				totalAmtExclVAT = ABSUtil.round(totalAmtExclVAT, 2);
				invoice.setTotalAmountExclVAT(totalAmtExclVAT);
				
				pdInvoiceHeader.storeInfo(invoice);
				// The check number is written through a separate update call after storeInfo.
				pdInvoiceHeader.updateInvoiceCheckNumber(invoice.getID(), invoice.getCheckNumber());
				
				String oldValues = new StringBuilder("| old values plusAdj = ").append(invoice.getTotalPlusAdjustment()).append(", minAdj = ").append(invoice.getTotalMinusAdjustment()).toString();
				// updateTotalPlusTotalMinusAdj reports whether it recalculated the header's plus
				// and minus totals; the old values captured just before are logged next to the new
				// ones at debug level 1.
				boolean updated = pdInvoiceHeader.updateTotalPlusTotalMinusAdj(invoice);
				
				if (updated){ 		
					if (debugLevel >= 1){
						writeInLog(log, new StringBuilder("invoiceHeader totalMinusAdjustment/ totalPlusAdjustment has been recalculated ").append(invoice.getInvoiceNumber()).append(oldValues).append(" | new values plusAdj = ").append(invoice.getTotalPlusAdjustment()).append(", minAdj = ").append(invoice.getTotalMinusAdjustment()).toString(), 5);
					}
				}				
				
				if (debugLevel >= 1)
					writeInLog(log, new StringBuilder("import invoice number ").append(invoice.getInvoiceNumber()).toString(), 5);
				
				// A signature is saved with the signer's identification cut to its first 6
				// characters, so ABCDEFGH is stored as ABCDEF.
				if (invoiceXML.getSignature() != null){
					String personIdentification = invoiceXML.getPersonIdentification();
					if (personIdentification != null && personIdentification.length() > 6)
						personIdentification = invoiceXML.getPersonIdentification().substring(0, 6);
					pdInvoiceHeader.createInvoiceSignature(invoice.getID(), 
							personIdentification,
							invoiceXML.getSignature());
					if (debugLevel >= 1) writeInLog(log, new StringBuilder("create signature for invoice ").append(invoice.getInvoiceNumber()).toString(), 5);
				}
				
			}
			// A null entry in the call list ends call processing for this stop.
			if (stopXML.getAllCalls() != null){
				if (debugLevel >= 1) writeInLog(log, "start process cals", 5);
				
				Iterator itCall = stopXML.getAllCalls().iterator();
				while (itCall.hasNext()){
					CallXML callXML = (CallXML)itCall.next();
					if (callXML == null) break;
					
					int status = callXML.getStatus();
					String contactCategory = callXML.getContactCategory();
					int cp = callXML.getContactPerson();
					
					// Category and contact person lookups may fail; the call is then saved without
					// them and only a log line is written. msgError is set before each step so the
					// log names the step that failed.
					ContactCategory ccateg = null;
					try{
						long id = HelperService.getIDByCode("CONTACTCATEGORY", "CODE", "CONTACTCATEGORY_ID", contactCategory);
						ccateg = new ContactCategory(id);
					} catch (Exception e){
						writeInLog(log, new StringBuilder("Contact Category with code ").append(contactCategory).append(" ").append("not found !").toString(), 5);
			
					}
					
					ContactPerson cpers = null;
					try{
						msgError = new StringBuilder("Fail to find contact person number = ").append(cp).toString();
						long contactPersonID = HelperService.getIDByCode("CONTACTPERSON", "CONTACTPERSON_ID", "CUSTOMER_ID", Long.valueOf(stop.getCustomer().getID()), "CONTACTPERSONNUMBER", Integer.valueOf(cp));
						msgError = new StringBuilder("Fail to load contact personID = ").append(contactPersonID).toString();
						cpers = new ContactPerson(contactPersonID);
						pdContactPerson.loadInfo(cpers);
					}
					catch(Exception e){
						writeInLog(log, msgError, 5);
					}
					// a call number of 20 or more characters marks a call created on the PDA
					if (callXML.getCallNumber().length() >= 20) { 
						Contact call = new Contact();
						// New calls get their number from the business unit's SEQ_CONTACTMGR_
						// sequence. The in-progress date is the driving date for status 3 and the
						// close date for status 4, otherwise both are the ABS maximum date. Notes
						// and follow-up notes are cut to 500 characters.
						long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + super.getSession().getCurrentBusinessUnit().getCode());
						call.setCallNumber(callNumber);				
						call.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
						call.setNewDate(routeControl.getDrivingDate());
						call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
						call.setInprogressDate(status == 3 ? routeControl.getDrivingDate() : ABSUtil.getABSMaxDate());
						call.setCloseDate(status == 4 ? routeControl.getDrivingDate() : ABSUtil.getABSMaxDate());
						call.setStatus(status);
						call.setContactCategory(ccateg);
						if (cpers != null) {
							call.setContactPerson(cpers);
							call.setContactPersonName(cpers.getName());
						}
						call.setCreatedByUser(super.getSession().getSysUserProfile());
						call.setCreatedByUserName(routeControl.getDriver().getName());
						call.setBusinessUnit(super.getSession().getCurrentBusinessUnit());
						String notes = callXML.getNotes();
						if (notes != null && notes.length() > 500){
							notes = notes.substring(0, 500);
						}
						String followupNotes = callXML.getFollowUpNotes();
						if (followupNotes != null && followupNotes.length() > 500){
							followupNotes = followupNotes.substring(0, 500);
						}
						call.setContactNotes(notes);
						call.setFollowUpNotes(followupNotes);
						call.setShowOnRouteList(true);
						call.setStop(new Stop(stop.getID())); 
						long id = pdContact.create(call);
						
						// A voice message is stored as a wav record keyed by the new contact ID.
						if (callXML.getVoiceMessage() != null){
							ContactWav wav = new ContactWav(id);
							wav.setContactWav(callXML.getVoiceMessage());
							pdContactWav.create(wav);
							
							if (debugLevel >= 1) writeInLog(log, new StringBuilder("create wav contact for  contact wav ID ").append(id).toString(), 5);
						}
						
						
						if (debugLevel >= 1) writeInLog(log, new StringBuilder("create call ").append(callNumber).toString(), 5);
					}
					else {
						// Existing calls are found by their numeric call number; a number that
						// does not parse or does not match leaves id at 0, so a warning is logged
						// and nothing is stored.
						long id = 0;
						try {
							id = HelperService.getIDByCode("CONTACT", "CALLNUMBER", "CONTACT_ID",Long.valueOf(callXML.getCallNumber()));
						} catch (Exception e) {
							writeInLog(log, new StringBuilder("Contact with call number ").append(callXML.getCallNumber()).append(" ").append("not found !").toString(), 5);
							writeInLog(log, "Import Contact not finished!", 5);
							if (proxyPL != null) proxyPL.setWarningMessage(new StringBuilder("Contact with call number ").append(callXML.getCallNumber()).append(" ").append("not found, please check it can not be imported!").toString());
						}
						if (id > 0){
							Contact call = new Contact(id);					
							pdContact.load(call);							
							// Dates are stamped only when the status changes to that value: status
							// 2 sets the follow-up timestamp on the driving date with time value 0
							// and the session user, status 3 the in-progress date and status 4 the
							// close date.
							if (status == 2 && call.getStatus() != 2){
								call.setFollowUpdate(ABSUtil.getSQLTimestamp(routeControl.getDrivingDate(), ABSUtil.fromLongToTime(0L)));
								call.setFollowUpByUser(super.getSession().getSysUserProfile());
								call.setFollowUpByUserName(super.getSession().getSysUserProfile().getName());
							}
							if (status == 3 && call.getStatus() != 3){
								call.setInprogressDate(routeControl.getDrivingDate());
							}
							if (status == 4 && call.getStatus() != 4)
								call.setCloseDate(routeControl.getDrivingDate());
							call.setStatus(status);
							
							call.setContactCategory(ccateg);
							if (cpers != null) {
								call.setContactPerson(cpers);
								call.setContactPersonName(cpers.getName());
							}
							String notes = callXML.getNotes();
							if (notes != null && notes.length() > 500){
								notes = notes.substring(0, 500);
							}
							String followupNotes = callXML.getFollowUpNotes();
							if (followupNotes != null && followupNotes.length() > 500){
								followupNotes = followupNotes.substring(0, 500);
							}					
							call.setContactNotes(notes);
							call.setFollowUpNotes(followupNotes);
							if (call.getStop() == null) call.setStop(new Stop(stop.getID()));
							pdContact.store(call);
							// The voice message updates the existing wav record, or creates one
							// keyed by the contact ID when the call has none.
							if (callXML.getVoiceMessage() != null){
								ContactWav wav = call.getContactWav();
								if (wav == null) wav = new ContactWav(call.getID());
								wav.setContactWav(callXML.getVoiceMessage());
								if (call.getContactWav() == null)
									pdContactWav.create(wav);
								else pdContactWav.store(wav);
								if (debugLevel >= 1) writeInLog(log, new StringBuilder("create/store wav contact for  contact wav ID ").append(call.getID()).toString(), 5);
							}
							
						}
						if (debugLevel >= 1) writeInLog(log, new StringBuilder("store call ").append(callXML.getCallNumber()).toString(), 5);
					}
					
				}
				if (debugLevel >= 1) writeInLog(log, "end start process cals", 5);
			}
			if (proxyPL != null) proxyPL.incrementSubUnitsBar();	
			
		}
		// Safety checks apply only when the route has a truck with a code. Items neither OK nor
		// needing maintenance are skipped; every matching check of that truck gets the driving
		// date as last check date and a history row recording whether maintenance is needed.
		if (routeControl.getTruck() != null && routeControl.getTruck().getCode() != null && !routeControl.getTruck().getCode().equals("") && safety != null){
			if (debugLevel >= 1) writeInLog(log, "  import safety ", 5);
			Iterator it = safety.iterator();
			while (it.hasNext()){
				SafetyXML safetyXML = (SafetyXML)it.next();
				if (!safetyXML.isOk() && !safetyXML.isNeedsMaintenance()) continue;
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("safetycheck_code", 1, safetyXML.getCode(), 9);			
				sc.addCondition("plant", 1, Long.valueOf(routeControl.getPlant().getID()), 9);
				sc.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
				
				ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc);
				if (safetyChecks != null && safetyChecks.size() > 0){
					Iterator it2 = safetyChecks.iterator(); //actually this would be one safety check!
					while (it2.hasNext()){
						SafetyCheckPerTruck sct = (SafetyCheckPerTruck)it2.next();
						sct.setLastCheckDate(routeControl.getDrivingDate());
						pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);
						SafetyCheckHistory sch = new SafetyCheckHistory(); 
						sch.setCheckDate(routeControl.getDrivingDate());
						sch.setTruck(sct.getTruck());
						sch.setSafetyCheck(sct.getSafetyCheck());
						sch.setNeedsMaintenance(safetyXML.isNeedsMaintenance());
						pdSafetyCheckHistory.create(sch);
					}
				}
				
			}
		}
		if (updateSTRAIGHTEVENRETURNSTATUS){
			routeControl.setStraightEvenReturnStatus(1);
		}
		
		// Route totals are rebuilt from the invoice headers saved above before the route control,
		// with PocketPC status 2 and the device times, is stored.
		pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
		pdRouteControl.storeInfo(routeControl);
		
		today = new Timestamp(System.currentTimeMillis());
		writeInLog(log, new StringBuilder("Route ").append(routeControl.getRoute().getRouteNumber()).append(" for ").append(sdftLog.format(today)).append(" is successfully imported!").toString(), 1);
		
		return routeControl;
	}

  /**
   * Writes only when a log file is given; otherwise the message is dropped. Messages shown only at
   * a debug level use priority 5.
   */
  public void writeInLog(RALogFile log, String msg, int priority) {
    if (log != null) {
      log.write(msg, priority);
    }
  }
  
  /**
   * Works out when an ordering adjustment on a product invoice line starts, from the delayed even
   * exchange method of the customer's product list entry. Returns null when no product line to
   * adjust is found, when method 0 finds no delivery scheme, or after any handled exception. A
   * missing entry, a method without its own rule, or a rule that yields null falls back to the
   * driving date of the line's route control.
   */
  public Date getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
    try {
      Date nextDeliveryDate = null;
      InvoiceLineProduct ilp = pdInvoiceLine.getInvoiceLineProductForAdjustInSettlement(invoiceLineID);
      if (ilp == null) {
        return null; // there is no product line to adjust
      } else {
        long customerID = ilp.getInvoiceHeader().getCustomer().getID();
        long productID = ilp.getProduct().getID();
        long sideDefinitionID = ilp.getSizeDefinition().getID();
        long finishingMethodID = ilp.getFinishingMethod().getID();
        Date drivingDate = ilp.getInvoiceHeader().getRouteControl().getDrivingDate();
        Calendar cal = Calendar.getInstance();
        long delPointID = -1, departmentID = -1, dipID = -1;
        Date lastVisitDate = null;
        Route lastInRoute = null;
        // The product list entry valid on the invoice date for this customer, product, size and
        // finishing method supplies the method; -1 when there is no entry.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ilp.getInvoiceHeader().getInvoiceDate(), customerID, productID, sideDefinitionID, finishingMethodID);
        int delayedEvenExchange = plpc != null ? plpc.getDelayedEvenExchange() : -1;
        // The customer's last distribution point of the last department gives the department and
        // delivery point used by the route and delivery scheme lookups.
        dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
        DistributionPoint dp = new DistributionPoint(dipID);
        pdDistributionPoint.loadInfo(dp);
        departmentID = dp.getDepartment().getID();
        delPointID = dp.getDeliveryPoint().getID();
        ArrayList al = null;
        // The last route and visit date of this customer for the product's merchandise type and
        // delivery point; only methods 1 and 2 use the visit date.
        if (plpc != null && plpc.getProduct() != null) {
          al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, drivingDate, plpc.getProduct().getTypeOfMerchandise(), delPointID);
          lastInRoute = (Route) al.get(0);
          lastVisitDate = (Date) al.get(1);
        }
        //-- only for delayedEvenExchange == 3
        int maxDayNumber = -1;
        int actualDayNumber = -1;
        int dayNumber = ABSUtil.getABSDayOfWeek(drivingDate);
        if (plpc != null) {
          DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
          switch (delayedEvenExchange) {
            // Method 1: the department's next delivery date counted from the day after the last
            // visit; on error it is handled and the last visit date itself is used.
            case 1:
              try {
                plpc.setProduct(new Product(productID));
                pdProductListPerCustomer.loadInfo(plpc);
                pdProduct.loadInfo(plpc.getProduct());
                lastVisitDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(lastVisitDate, 1), customerID, departmentID, 0, true);
              } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
              }
              nextDeliveryDate = lastVisitDate;
              break;
            // Method 2: exactly seven days after the last visit date.
            case 2:
              nextDeliveryDate = ABSUtil.getDatePlusDays(lastVisitDate, 7);
              break;
            case 3:
              // find all customer delivery days and calculate as follows:
              // - find the maximum delivery day
              // - find the latest delivery day before the weekday of the driving date
              // - if there is one, delivery date is that weekday of the driving week plus 10 days
              // - otherwise delivery date is the maximal delivery day of the driving week plus 7 days
              plpc.setProduct(new Product(productID));
              pdProductListPerCustomer.loadInfo(plpc);
              pdProduct.loadInfo(plpc.getProduct());
              ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(customerID, plpc.getProduct().getTypeOfMerchandise());
              Iterator it = customerDeliveryDays.iterator();
              Day day;
              // Example with delivery day numbers 2 and 4: driving day 5 gives maximum 4 and
              // latest earlier day 4, so day 4 of the driving week plus 10 days; driving day 1 has
              // no earlier day, so day 4 of that week plus 7 days.
              while (it.hasNext()) {
                day = (Day) it.next();
                if(day.getID() > maxDayNumber) {
                  maxDayNumber = (int) day.getID();
                }
                if ((day.getID() < dayNumber) && (actualDayNumber <= day.getID())) {
                  actualDayNumber = (int) day.getID();
                }
              }
              if (actualDayNumber < dayNumber && actualDayNumber > -1) {
                // delivery is after 10 days
                cal.setTime(drivingDate);
                cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(actualDayNumber));
                nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 10);
              } else {
                // delivery is after one week
                cal.setTime(drivingDate);
                cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(maxDayNumber));
                nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 7);
              }
              break;
            // Method 4 needs a real route control; route control ID -999 throws a message with the
            // customer number and driving date.
            case 4:
              long routeID = ilp.getInvoiceHeader().getRouteControl().getID();
              if (routeID == -999L) {
                Customer customer = new Customer(customerID);
                pdCustomer.loadInfo(customer);
                throw new ServerArchipelException(getResourceBundle().getString("msgCompleteSoilTicket_16") + " " + customer.getNumber() + "/" + drivingDate);
              }
              nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, customerID, drivingDate, cal);
              break;
            // Methods 5 and 6 add 14 and 28 days to the driving date.
            case 5:
              nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 14);
              break;
            case 6:
              nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 28);
              break;
            // Method 7 uses the entry's Dee delivery scheme when it has one; without it the date
            // stays null and the driving date is returned.
            case 7:
              if (plpc.getDeeDeliveryScheme() != null) { // get delivery day from dee delivery scheme
                plpc.setProduct(new Product(productID));
                pdProductListPerCustomer.loadInfo(plpc);
                pdProduct.loadInfo(plpc.getProduct());
                nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(), getSession().getCurrentBusinessUnit().getPlant(), customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);
              }
              break;
            // Method 0: the standard delivery line with the minimum frequency picks the scheme.
            // With no such line the reference date moves a week later and the customer's first
            // distinct delivery scheme is used, or null is returned when the customer has none.
            // The entry's delivery days for that scheme are loaded before asking for the next
            // date.
            case 0:
              plpc.setProduct(new Product(productID));
              pdProductListPerCustomer.loadInfo(plpc);
              pdProduct.loadInfo(plpc.getProduct());

              StandardDeliveryLine sdl = pdProductListPerCustomer.getMinFrequencyPerPLPC(plpc.getID(), drivingDate);

              DeliveryScheme ds = sdl != null ? sdl.getDeliveryScheme() : null;
              if (sdl == null) {
                drivingDate = ABSUtil.getDatePlusDays(drivingDate, 7);
              }
              if (ds == null) {
                ArrayList deliverySchemesPerCust = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(customerID);
                if (deliverySchemesPerCust == null || deliverySchemesPerCust.size() == 0) {
                  return null;
                }
                ds = (DeliveryScheme) deliverySchemesPerCust.get(0);
              }
              plpc.setDeliveryDays(pdProductListPerCustomer.loadDeliveryDaysPerDeliveryScheme(plpc.getID(), ds.getID(), customerID));
              nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(ds, getSession().getCurrentBusinessUnit().getPlant(), customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);
              break;
          }
        }
        // for all other methods nextDeliveryDate = driving date
        if (nextDeliveryDate != null) {
          return nextDeliveryDate;
        }
        return drivingDate;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }
  
  /**
   * Returns the route control of a route on a date with its totals filled from the invoice
   * headers; null when none exists.
   */
  public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate) throws ServerArchipelException {
    RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
    if (routecontrol != null) {
      routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
    }
    return routecontrol;
  }
  
  public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
    InvoiceLine obj;
    
    InvoiceLineType invoiceLineType = pdInvoiceLine.getInvoiceLineTypeForInvoiceLine(id);
    if (invoiceLineType == null) {
      throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");
    }

    // type 29: excess amount line
    if (invoiceLineType.getType() == 29) {
      obj = new InvoiceLineExcessAmount(id);
    } else {
      // The line type chooses the subclass before loading; product types, as decided by
      // InvoiceLine.isInvoiceLineProduct, become InvoiceLineProduct and all others
      // InvoiceLineVarious.
      if (!InvoiceLine.isInvoiceLineProduct(invoiceLineType.getType())) {
        obj = new InvoiceLineVarious(id);
      } else {
        obj = new InvoiceLineProduct(id);
      }
    }
    pdInvoiceLine.load(obj);
    // A missing subtype description is filled by a separate query.
    if (obj.getInvoicelineSubTypeDescription() == null) {
      obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(obj.getID()));
    }
    
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    invoiceManualMaintenance.refreshDBInfoForManualIH();
    
    // Cost center data is loaded only when settlement is not active.
    if (!invoiceManualMaintenance.isSettlementActive()) {
      obj.setCostCenter(pdInvoiceLine.getCostCenter(obj.getID()));
    }

    // Outside a US tax definition, the line's tax group is swapped for the group with the same
    // code in the taxable country, when both the country and that group exist.
    boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
    if (obj.getTaxGroup() != null && !isTaxDefinitionUS) {
      Country country = pdCountry.getTaxableCountry();
      if (country != null) {
        TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(obj.getTaxGroup().getCode(), country.getID());
        if (taxGroup != null) {
          obj.setTaxGroup(taxGroup);
        }
      }
    }

    return obj;
  }
  
  public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
    return isInvoiceLineTypeDefinedForPlant(type, true);
  }
  
  /**
   * refresh false lets a caller that has just refreshed InvoiceManualMaintenance skip the reload;
   * any type other than the three handled throws.
   */
  public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    
    if (refresh) {
      invoiceManualMaintenance.refreshDBInfoForManualIH();
    }
    // 17: minimum invoice amount, 16: special charge, 18: tax
    if (type == 17) {
      return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
    } else {
      if (type == 16) {
        return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant();
      } else {
        if (type == 18) {
          return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
        }
      }
    }
    throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
  }

	/**
	 * Fills newInvoiceLine as a type 8 line derived from the product line invLine: code,
	 * description, price and quantities come from invLine's product list entry, tax from the
	 * customer and settings. Both lines must be InvoiceLineProduct instances. The customer is
	 * reloaded into the new line's header and attached to the entry.
	 */
	public void fillPSFMInfoForInvoiceLine(InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException
	{
		 newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
		 newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(8));
		 newInvoiceLine.setInvoiceLineSubType(0);
		 // A custom code and description on the entry take precedence over the product's; the
		 // product is loaded only when it has no description in the session language.
		 newInvoiceLine.setCode(((InvoiceLineProduct)invLine).getPLPC().getCustomCode() != null ? ((InvoiceLineProduct)invLine).getPLPC().getCustomCode() :
			 														((InvoiceLineProduct)invLine).getPLPC().getProduct().getCode());
		 if(((InvoiceLineProduct)invLine).getPLPC().getCustomDescription() != null)
			 newInvoiceLine.setDescription(((InvoiceLineProduct)invLine).getPLPC().getCustomDescription());
		 else 
		 {
			 if(((InvoiceLineProduct)invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null)
				 pdProduct.load(((InvoiceLineProduct)invLine).getPLPC().getProduct());
			 newInvoiceLine.setDescription(((InvoiceLineProduct)invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()).getDescription());
		 }
		 newInvoiceLine.setExtend(true);
		 newInvoiceLine.setDiscountPercentage(0);
		 
		 // Price comes from findPrice(3, …) for the entry at today's date; when no price is found
		 // the line keeps the price it already has.
		 PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		 GenericPrice genericPrice = pdPrices.findPrice(3,
					    									((InvoiceLineProduct)invLine).getPLPC(), new Date(System.currentTimeMillis()));
		 if(genericPrice != null)
			 newInvoiceLine.setPrice(genericPrice.getPrice());
		 
		 pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());
		 if(newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode()))
			 pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
		 if(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null &&
					"".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))
			 pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());
		 if(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null &&
					"".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))
			 pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());
		 
		 ((InvoiceLineProduct)invLine).getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());
		 
		 // Billed quantity is the source line's billed quantity times the entry's percentage,
		 // passed through ABSUtil.roundUpAutoReplQty: 12 billed at 25 percent passes 3.0. Amount
		 // is that quantity times price, rounded to the currency's invoice decimals.
		 newInvoiceLine.setBilledQty(ABSUtil.roundUpAutoReplQty(invLine.getBilledQty() * ((InvoiceLineProduct)invLine).getPLPC().getSrcPercentageBilledQty()/100.0));
		 newInvoiceLine.setAmount(ABSUtil.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
		 newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
		 // With an adjustment reason, the remaining source quantity (billed plus adjustment) is
		 // scaled the same way and its difference to the new billed quantity becomes the
		 // adjustment. Example: billed 12, adjustment -4, 25 percent: 8 remaining passes 2.0; if
		 // the rounding keeps whole values, billed 3 gives adjustment -1 and an adjusted amount
		 // for 2 items.
		 if(invLine.getAdjustmentReason() != null)
		 {
			  double noRemainingItems = ((InvoiceLineProduct)invLine).getBilledQty() + ((InvoiceLineProduct)invLine).getAdjustmentBilledQty();
			  long noSrcItems = ABSUtil.roundUpAutoReplQty(noRemainingItems * ((InvoiceLineProduct)invLine).getPLPC().getSrcPercentageBilledQty()/100.0);
			  newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());
			  newInvoiceLine.setAdjustmentAmount(ABSUtil.round((newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty()) * newInvoiceLine.getPrice(),
							newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
		 }else
		 {
			 newInvoiceLine.setAdjustmentBilledQty(0);
			 newInvoiceLine.setAdjustmentAmount(0);
		 }
		 newInvoiceLine.setTaxGroup(pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(newInvoiceLine.getInvoiceHeader().getCustomer().getID(),
				 															((InvoiceLineProduct)invLine).getPLPC().getProduct().getID(),
				 															newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(), 
				 															newInvoiceLine.getInvoiceLineType().getID()));
		 // TAXDEFINITION decides the tax type: EU gives 0, US gives the line type's tax type only
		 // for taxable customers, any other value always the line type's.
		 String taxDefinition="";
			taxDefinition=AppServer.getStringSettingValue("TAXDEFINITION");
		 if(!taxDefinition.equals("EU") && (!taxDefinition.equals("US") || newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable()))
				 newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());
			 else  
			 	 newInvoiceLine.setTaxType(0);
		 
		  newInvoiceLine.setSubjectToMinimum(invLine.getInvoiceLineType().isIncludeInMinimumCalc());
		  newInvoiceLine.setRemark(null);
		  newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());
		 
		  // The turnover group comes from the source product's replacement turnover group; special
		  // charges come from getSpecialChargeCollection, which refreshes the manual maintenance
		  // data.
		  newInvoiceLine.setTurnoverGroup(((InvoiceLineProduct)invLine).getProduct().getReplacementTurnoverGroup());
		  newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(newInvoiceLine));
		  
		  // The remaining product fields take product, size and finishing method from the entry,
		  // copy product group, price factor and billing method from the source line, and set the
		  // quantity, soil and usage figures to 0.
		  InvoiceLineProduct invLineProduct = (InvoiceLineProduct)invLine;
		  ((InvoiceLineProduct)newInvoiceLine).setPLPC(invLineProduct.getPLPC());
		  ((InvoiceLineProduct)newInvoiceLine).setProduct(invLineProduct.getPLPC().getProduct());
		  ((InvoiceLineProduct)newInvoiceLine).setFinishingMethod(invLineProduct.getPLPC().getFinishingMethod());
		  ((InvoiceLineProduct)newInvoiceLine).setSizeDefinition(invLineProduct.getPLPC().getSizeDefinition());
		  ((InvoiceLineProduct)newInvoiceLine).setProductListPerCustomer(new ProductListPerCustomer(invLineProduct.getPLPC().getID()));
		  ((InvoiceLineProduct)newInvoiceLine).setWeighingCategory(null);
		  ((InvoiceLineProduct)newInvoiceLine).setWearerEmployment(null);
		  ((InvoiceLineProduct)newInvoiceLine).setInventoryQty(0);
		  ((InvoiceLineProduct)newInvoiceLine).setInvoiceQtyColumn(0);
		  ((InvoiceLineProduct)newInvoiceLine).setDeliveredQty(0.0);
		  ((InvoiceLineProduct)newInvoiceLine).setProductGroup(invLineProduct.getProductGroup());
		  ((InvoiceLineProduct)newInvoiceLine).setAbusedQuantity(0);
		  ((InvoiceLineProduct)newInvoiceLine).setSoilQuantity(0);
		  ((InvoiceLineProduct)newInvoiceLine).setSoilCountMethod(0);
		  ((InvoiceLineProduct)newInvoiceLine).setDelayedEvenExchange(0);
		  ((InvoiceLineProduct)newInvoiceLine).setReplacementPrice(0.0);
		  ((InvoiceLineProduct)newInvoiceLine).setQtyOverUnderUse(0.0);
		  ((InvoiceLineProduct)newInvoiceLine).setPriceFactor(invLineProduct.getPriceFactor());
		  ((InvoiceLineProduct)newInvoiceLine).setBillingMethod(invLineProduct.getBillingMethod());
		  newInvoiceLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
		  newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
	}
	
	public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException
	{
		return getSpecialChargeCollection(invoiceLine, true);
	}
	
	/**
	 * With refresh false the InvoiceManualMaintenance data is used as last loaded.
	 */
	public ArrayList getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException
	{
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		
		if(refresh)
			invoiceManualMaintenance.refreshDBInfoForManualIH();
		
		return invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine);
			
	}
	
	/**
	 * Cancels an invoice together with the split-up invoices the helper returns for its customer,
	 * invoice date, frequency and invoicing business unit. In order: the packing notes of these
	 * invoices get their invoice status updated, unrelated loans of special orders are deleted,
	 * additional info is cleaned, the headers get the cancelled status (IN code 3), and route
	 * control amounts, finance charges and route invoice status are reset.
	 */
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException
	{
		ArrayList routeControls = new ArrayList();
		ArrayList addInvoices = null;
		if(invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null)
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderToCancel.getID(), invoiceHeaderToCancel.getCustomer().getID(), 
									   invoiceHeaderToCancel.getInvoiceDate(),
									   invoiceHeaderToCancel.getInvoiceFrequency().getID(), 
									   invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
		if(addInvoices == null)
			 addInvoices = new ArrayList();
		 
		 addInvoices.add(invoiceHeaderToCancel);
		 
		 
		 
		 ArrayList packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(addInvoices);
		 pdPackingNote.updateInvoiceStatus(packingNotesIDs, true);
	 
		 Iterator it = addInvoices.iterator();
		 while(it.hasNext())
		 {
			 InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();
			 if(invoiceHeader.getRouteControl() != null && !routeControls.contains(invoiceHeader.getRouteControl()))
				 routeControls.add(invoiceHeader.getRouteControl());
		 
		 //delete unrelated loan items (if any)
			 long packingNoteID = -1;
			 try
			 {
			 	// A packing note of origin 5 belongs to a special order; when none is found the
			 	// exhausted result set leaves -1 and no loans are deleted. Loans are matched by
			 	// that note's delivery date and reference number, or the invoice number when the
			 	// reference is blank.
			 	packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
			 }catch(ExhaustedResultSetException e)
			 {
				 
			 }
			 if(packingNoteID > 0)
			 {
				 PackingNote packingNote = new PackingNote(packingNoteID);
				 pdPackingNote.loadInfo(packingNote);
				 String referenceNumber = packingNote.getReferenceNumber();
				 if(referenceNumber == null || referenceNumber.trim().equals(""))
					 referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber()); 
				 if(invoiceHeader.getCustomer() != null)
					 pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(), referenceNumber, invoiceHeader.getCustomer().getID());
			}
		 }
		 
		 long cancelledStatusID = AppServer.getInstance().getStatusID("IN", "3",getSession().getLocale());
		 pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		 pdInvoiceHeader.cancelInvoiceHeader(addInvoices, cancelledStatusID);
		 // Credit line links, soil tickets, finance charges and wearer inventory are handled for
		 // the requested invoice only, not for its split-up siblings.
		 pdInvoiceLine.removeCreditInvoiceLineIDFromOriginalLines(invoiceHeaderToCancel.getID());
		 pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);
		 //delete soil tickets related to the invoice number
		 pdSoilTicket.deleteSoilTickets(invoiceHeaderToCancel.getInvoiceNumber());
		 if(pdInvoiceHeader.existsInvoiceLinesFinanceCharge(invoiceHeaderToCancel.getID()))
			 pdInvoiceHeader.updateFinanceChargeForCancel(invoiceHeaderToCancel);
		 
		 pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);
		 pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(invoiceHeaderToCancel.getID());
	}
	
	/**
	 * Credits an invoice and, when allowed, its split-up siblings, each through
	 * addManualCreditInvoiceHeader with the same flags. The original is placed first so its
	 * invoice number seeds the comment pattern. The ID of the last credit created is returned.
	 */
	protected long addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException
	{
		ArrayList addInvoices = new ArrayList();
		boolean addSplitUp = true;
		
		//no split-up invoices are added when crediting a header that has a parent or a credited header
		if(createCreditInvoice && (originalInvoiceHeader.getParentInvoiceHeaderID() >= 0
							|| originalInvoiceHeader.getCreditedInvoiceHeader() != null))
				addSplitUp = false;
		 if(originalInvoiceHeader.getSplitUpCode() != null && originalInvoiceHeader.getCustomer() != null  && addSplitUp)
			 addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(), originalInvoiceHeader.getCustomer().getID(), 
					   	 originalInvoiceHeader.getInvoiceDate(), originalInvoiceHeader.getInvoiceFrequency().getID(), 
					   	 originalInvoiceHeader.getInvoiceBusinessUnit().getID(), 
					   	 0, "2");
		 
		 if(addInvoices == null)
			 addInvoices = new ArrayList();
		 
		 addInvoices.add(0, originalInvoiceHeader);
		 
		 long idIH = -1;
		 Iterator it = addInvoices.iterator();
		 String commentPattern = null;
		 String comment = null;
		 while(it.hasNext())
		 {
			 InvoiceHeader ih = (InvoiceHeader)it.next();
			 pdInvoiceHeader.load(ih);
			 //update invoice number for the invoice key field in the comment
			 if(originalInvoiceHeader.getSplitUpCode() != null && addSplitUp && invoiceComments != null && invoiceComments.get(0) != null)
			 {
			 // The comment of the original becomes a pattern with XXX in place of its number, and
			 // each sibling gets the pattern with its own number: "Credit 1001" yields "Credit
			 // 1002" for sibling 1002. Entry 0 is overwritten in place, so the caller's list ends
			 // with the last sibling's comment.
			 if(originalInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber())
			 {
				 commentPattern = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), "XXX");
				 comment = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(ih.getInvoiceNumber()));
			 }else if(commentPattern != null)
				 comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
			 invoiceComments.set(0, comment);
			 }
			 idIH = addManualCreditInvoiceHeader(ih, restoreCutOff, createCreditInvoice, invoiceComments);
		 }
		 
		 return idIH;
	}
	
	protected long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException
	{
		return addManualCreditInvoiceHeader(originalInvoiceHeader, restoreCutOff, createCreditInvoice, invoiceComments, false);
	}

    /**
     * Creates a credit invoice for the given invoice and marks the original invoice as credited.
     * @param originalInvoiceHeader InvoiceHeader
     * @param restoreCutOff - boolean
     * @param createCreditInvoice boolean
     * @param invoiceComments ArrayList<String> contains invoice comment and internal remark
     * @param isPartlyCredited boolean
     * @return invoice header id
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, 
                                                boolean restoreCutOff, 
                                                boolean createCreditInvoice, 
                                                ArrayList invoiceComments, 
                                                boolean isPartlyCredited)throws ServerArchipelException{
        // Stays -1 when createCreditInvoice is false, in which case only the credited flag of the
        // original is updated.
        long creditInvoiceHeaderID = -1;
        if (createCreditInvoice){	
            InvoiceHeader  creditInvoiceHeader = null;	
            // The credit header takes the status with type IN and code 1.
            Status status = new Status();
            status.setStatusType("IN");
            status.setCode("1");
            pdStatus.loadByUniqueIndex(status);

            boolean hasInvoiceCurrency = AppServer.getInstance().hasModule("INVOICECURRENCY");
			
            //Load everything needed  for the InvoiceLine
            if (originalInvoiceHeader.getInvoiceLines() != null){
                // Cost center, report, extra info, addition and currency rows are loaded onto the
                // original lines before makeCreditCopy; later each credit line's collections are
                // written under its new line ID.
                Iterator itInvLines = originalInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()){
                    InvoiceLine invLine = (InvoiceLine) itInvLines.next();
                    invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                    invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                    invLine.setAllCostReportExtraInfoLines(pdInvoiceLine.getCostReportExtraInfoLines(invLine.getID()));
                    invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));
						
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceLine_id", 1, invLine.getID(), 9);
                    invLine.setAllInvoiceLineCurrency(pdInvoiceLineCurrency.getCollection(sc));

                    invLine.setAllInvoiceLineVariousCurrency(pdInvoiceLineVariousCurrency.loadAll(invLine.getID()));
                }   
            }
            if (hasInvoiceCurrency) {
                originalInvoiceHeader.setAllInvoiceLineHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(originalInvoiceHeader.getID()));
            }
			
            creditInvoiceHeader = originalInvoiceHeader.makeCreditCopy();
			
            // The credit is invoice type 2, hidden from the web, with invoice comment and internal
            // remark taken from entries 0 and 1 of invoiceComments.
            creditInvoiceHeader.setStatus(status);
            creditInvoiceHeader.setInvoiceType(2);
            creditInvoiceHeader.setShowOnWeb(0);
            creditInvoiceHeader.setShowOnWebSystemUserId(0);
            creditInvoiceHeader.setShowOnWebTimestamp(null);
			
            if (invoiceComments!= null){
                creditInvoiceHeader.setInvoiceComments((String)invoiceComments.get(0));
                creditInvoiceHeader.setInternalRemark((String)invoiceComments.get(1));
            }
			
            Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
            pdCustomer.loadInfo(customer);
            pdAddress.loadInfo(customer.getVisitAddress());
	  
            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            invoiceManualMaintenance.refreshDBInfoForManualIH(creditInvoiceHeader.getCustomer().getID());
			
            // Under settlement the credit goes to the customer's visit address; otherwise to the
            // customer's invoice address, falling back to the debtor's.
            if (invoiceManualMaintenance.isSettlementActive()){
                creditInvoiceHeader.setAddress(customer.getVisitAddress());
            }
            else{
                Address invAddress = customer.getInvoiceAddress();
                if (invAddress == null){
                    Customer debtor = new Customer(originalInvoiceHeader.getDebtor().getID());
                    pdCustomer.loadInfo(debtor);
                    invAddress = debtor.getInvoiceAddress();
		}
                if (invAddress != null)
                    pdAddress.loadInfo(invAddress);
                creditInvoiceHeader.setAddress(invAddress);
            }
	  
            creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
	  
            creditInvoiceHeader.setCashCollected(0);
            creditInvoiceHeader.setExternalPrintDate(null);

            if (creditInvoiceHeader.getDebtor().getCustomerBillingInfo() == null){
                creditInvoiceHeader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(creditInvoiceHeader.getDebtor().getID()));
            }
            pdCustomerBillingInfo.loadMinimalInfo(creditInvoiceHeader.getDebtor().getCustomerBillingInfo());

            // Any parent ID other than -999 marks the credit for adding to a consolidated invoice;
            // outside settlement the credit's invoice number is set to -999 here.
            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999){
                creditInvoiceHeader.setAddtoConsolidatedInv(true);
            }
	  
            if (!invoiceManualMaintenance.isSettlementActive()){
                creditInvoiceHeader.setInvoiceNumber(-999L);
            }
            // A credit with lines is saved through InvoiceGenerator.saveInvoiceHeader; if that
            // fails, which is only logged, or there are no lines, the ID stays -1 and the header
            // is created directly.
            if (creditInvoiceHeader.getInvoiceLines()!=null && creditInvoiceHeader.getInvoiceLines().size()!=0){
                try {
                    if (hasInvoiceCurrency) {
                        invoiceManualMaintenance.setRoundTotalAmntInvoice(customer);
                        if (customer.getInvoiceCurrency() != null)
                            pdCurrency.load(customer.getInvoiceCurrency());
                        creditInvoiceHeader.setCustomer(customer);
                    }
                    creditInvoiceHeaderID = Main.getBean(InvoiceGenerator.class).saveInvoiceHeader(null, null, null, creditInvoiceHeader, "", false, false , false, true);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
                }
            }
            
            if (creditInvoiceHeaderID == -1)
                creditInvoiceHeaderID = pdInvoiceHeader.create(creditInvoiceHeader);

            creditInvoiceHeader.setID(creditInvoiceHeaderID);

            ArrayList<Currency> currencies = null;
            // With INVOICECURRENCY the header currency rows are created under the new ID, and the
            // header, customer invoice and plant currencies are collected in that order for the
            // tax updates below.
            if (hasInvoiceCurrency && creditInvoiceHeader.getAllInvoiceHeaderCurrencies() != null) {
                Iterator itInvC = creditInvoiceHeader.getAllInvoiceHeaderCurrencies().iterator();
                while(itInvC.hasNext()) {
                    InvoiceHeaderCurrency ihc = (InvoiceHeaderCurrency) itInvC.next();
                    ihc.setID(creditInvoiceHeaderID);
                    pdInvoiceHeaderCurrency.create(ihc);
                }

                Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(creditInvoiceHeader.getInvoiceBusinessUnit().getID());
                invoiceManualMaintenance.setCustomerInvoiceCurrency(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
                invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
                currencies = new ArrayList<>();
                currencies.add(creditInvoiceHeader.getCurrency());
                currencies.add(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
                currencies.add(plantCountryCurrency);
            }
				
            // Database code HPL switches tax codes to their credit variants: the code prefixed
            // with "-" is used when such a tax group exists in the customer's country, looked up
            // once per code and cached in the two maps. Tax lines (type 18) take the new code and
            // description; other lines rename their tax group code.
            boolean isCustomerHPL = (AppServer.getInstance().getDatabaseCode() != null &&
                                    AppServer.getInstance().getDatabaseCode().equals("HPL"));
            
            HashMap<String,Boolean> taxCodesPerCustomer = new HashMap<String,Boolean>();
            HashMap<String,String> taxDescrPerTaxGroupCode = new HashMap<String,String>();
            HashMap<SpecialCharge,Double> overAmountPerSpecialCharge = new HashMap<SpecialCharge,Double>();
                
            //Save every invoice line except the special charges
            if (creditInvoiceHeader.getInvoiceLines()!=null){
                Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()){
                    InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                    if (isCustomerHPL) {
                        String newTaxGroupCode = null;
                        if (invLine.getInvoiceLineType().getType() == 18) {
                            newTaxGroupCode = "-" + invLine.getCode();
                        } else if (invLine.getTaxGroup() != null && invLine.getTaxGroup().getCode() != null && !invLine.getTaxGroup().getCode().trim().equals("")) {
                            newTaxGroupCode = "-" + invLine.getTaxGroup().getCode();
                        }
                        if (newTaxGroupCode != null) {
                            boolean changeTaxCode = false;
                            Boolean isDefinedPerCustomer = taxCodesPerCustomer.get(newTaxGroupCode);
                            if (isDefinedPerCustomer != null){
                                if (isDefinedPerCustomer){
                                    changeTaxCode = true;
                                }                                    
                            }
                            else {
                                TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(newTaxGroupCode,originalInvoiceHeader.getCustomer().getCountry().getID());
                                taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
                                if (newTaxGroup != null)
                                    taxDescrPerTaxGroupCode.put(newTaxGroupCode,newTaxGroup.getDescription());
                                if (newTaxGroup != null)
                                    changeTaxCode = true;
                            }
                            if (changeTaxCode){
                                String newTaxGroupDescr = taxDescrPerTaxGroupCode.get(newTaxGroupCode);
                                if (invLine.getInvoiceLineType().getType() == 18) {
                                    invLine.setCode(newTaxGroupCode);
                                    if (newTaxGroupDescr != null) {
                                        invLine.setDescription(newTaxGroupDescr);
                                    }
                                } else {
                                    invLine.getTaxGroup().setCode(newTaxGroupCode);
                                }
                            }                     
                        }
                    }

                    // The first pass creates every line except special charge lines (line type ID
                    // 16), links each original line to its credit line, and writes cost center,
                    // report, addition and currency rows for it.
                    if (invLine.getInvoiceLineType().getID() != 16L){
                        invLine.setInvoiceHeader(creditInvoiceHeader);
                        if (invLine.getProcessingBusinessUnit() == null) {
                            invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
                        }
                        long origInvoiceLineID = invLine.getID();
                        invLine.setID(pdInvoiceLine.create(invLine));
                        
                        pdInvoiceLine.updateCreditInvoiceLine(origInvoiceLineID, invLine.getID()); 
                        
                        pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(),invLine.getAllCostCenterInvoiceLines());
                        pdInvoiceLine.createCostCenterReport(invLine.getID(),invLine.getAllCostCenterReportLines());
                        pdInvoiceLine.createInvoiceLineAddition(invLine.getID(),invLine.getAllInvoiceLineAdditions());
                        pdInvoiceLine.createCostReportExtraInfo(invLine.getID(),invLine.getAllCostReportExtraInfoLines());

                        if (hasInvoiceCurrency) {
                            if (invLine.getAllInvoiceLineCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineCurrency(invLine.getID(), invLine.getAllInvoiceLineCurrency());
                            if (invLine.getAllInvoiceLineVariousCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineVariousCurrency(invLine.getID(),invLine.getAllInvoiceLineVariousCurrency());
                        }
                        // Partial credits outside HPL update the tax lines and store the header,
                        // but only for a standalone invoice or a consolidated parent whose parent
                        // ID is its own ID.
                        if (isPartlyCredited && !isCustomerHPL) {
                            // not for a child invoice of a consolidated invoice
                            if (originalInvoiceHeader.getParentInvoiceHeaderID() == -999L || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()) {
                                invoiceManualMaintenance.updateTaxGroupLines(invLine, true, true, null, currencies);
                                pdInvoiceHeader.storeUS(creditInvoiceHeader);
                            }
                        }
                        // Non-fixed special charges collect the amounts of the lines they apply
                        // to, keyed by charge; this total is the base for the special charge lines
                        // in the second pass.
                        if (invLine.getAllSpecialCharges() != null){
                            Iterator itSpecialCharge = invLine.getAllSpecialCharges().iterator();
                            while (itSpecialCharge.hasNext()){
                                SpecialCharge specialCharge = (SpecialCharge) itSpecialCharge.next();
                                if (specialCharge.isFixedAmount())
                                    continue;
                                overAmountPerSpecialCharge.put(specialCharge, (overAmountPerSpecialCharge.get(specialCharge) != null ? overAmountPerSpecialCharge.get(specialCharge) : 0) +invLine.getAmount());
                            }
                        }
                    }
                }

                PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
                // save the special charge lines with amounts recalculated from the accumulated line amounts
                Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                // The second pass creates special charge lines. A line whose code matches a
                // collected charge gets base times its percentage, rounded: base 200.00 at 5
                // percent gives 10.00, raised to a minimum of 15.00 when the base is nonzero, or
                // lowered to a maximum above the minimum. Without a match the line's own amount is
                // used. Only partial credits write the result into the line.
                while (itSCInvLines.hasNext()){
                    InvoiceLine invLine = (InvoiceLine) itSCInvLines.next();  
                    if (invLine.getInvoiceLineType().getID() == 16L){
                        long originalInvoiceLineID = invLine.getID();
                        invLine.setInvoiceHeader(creditInvoiceHeader);
                        invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
                        double amount = 0, overAmount =0;
                        SpecialCharge currentSpecialCharge = null;
                        Set<SpecialCharge> allSpecialCharges = overAmountPerSpecialCharge.keySet();
                        for (SpecialCharge sp : allSpecialCharges){
                            if (sp.getCode().equals(invLine.getCode())){
                                currentSpecialCharge = sp;
                                overAmount = overAmountPerSpecialCharge.get(sp);
                                amount = ABSUtil.round(overAmountPerSpecialCharge.get(sp)*((InvoiceLineVarious)invLine).getPercentage()/100, invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                                break;
                            }
                        }
                        if (currentSpecialCharge == null){
                            overAmount = amount;
                            amount = ABSUtil.round(invLine.getAmount(),invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                        }
                        double spcMinAmount =0.0, spcMaxAmount = 0.0;
                        if (currentSpecialCharge != null && currentSpecialCharge.isHasMinim()){
                            spcMinAmount = currentSpecialCharge.getMinimumAmount();
                            if (amount < spcMinAmount && overAmount != 0.0){
                                    amount = spcMinAmount;
                            }
                        }
                        if (currentSpecialCharge != null && currentSpecialCharge.isHasMaxim()){
                            spcMaxAmount = currentSpecialCharge.getMaximumAmount();
                            if (amount> spcMaxAmount && overAmount != 0.0 && spcMaxAmount > spcMinAmount){
                                    amount = spcMaxAmount;
                            }	
                        }	
                        if (isPartlyCredited ){
                            invLine.setAmount(amount);
                        }
                        invLine.setID(pdInvoiceLine.create(invLine));
                        pdInvoiceLine.updateCreditInvoiceLine(originalInvoiceLineID, invLine.getID());

                        if (hasInvoiceCurrency) {
                            if (invLine.getAllInvoiceLineCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineCurrency(invLine.getID(),invLine.getAllInvoiceLineCurrency());
                            if (invLine.getAllInvoiceLineVariousCurrency()!= null)
                                pdInvoiceLine.createInvoiceLineVariousCurrency(invLine.getID(),invLine.getAllInvoiceLineVariousCurrency());
                        }

                        // For partial credits outside HPL, except consolidated children, the
                        // customer's special charges and active price lists of kind 10 are
                        // reloaded and the applied special charges recomputed; then the tax lines
                        // are updated and the header stored.
                        if (isPartlyCredited && !isCustomerHPL ) {
                            // not for a child invoice of a consolidated invoice
                            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999L && originalInvoiceHeader.getID() != originalInvoiceHeader.getParentInvoiceHeaderID() )
                                continue;
                            creditInvoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(creditInvoiceHeader.getCustomer().getID()));
                            ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(creditInvoiceHeader.getCustomer(), 10, invLine.getInvoiceHeader().getEndDate(), true);
                            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(creditInvoiceHeader, true, true, specialChargePriceLists);
                            
                        }
                        
                        if (isPartlyCredited && !isCustomerHPL ) {
                            // not for a child invoice of a consolidated invoice
                            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999L && originalInvoiceHeader.getID() != originalInvoiceHeader.getParentInvoiceHeaderID() )
                                continue;
                            invoiceManualMaintenance.updateTaxGroupLines(invLine, true, true, null, currencies);
                            pdInvoiceHeader.storeUS(creditInvoiceHeader);
                        }
                    }
                }	
                // Partial credits outside HPL then recompute the header amounts and, with invoice
                // currency, reload the header and rebuild its currency rows with lines.
                if(isPartlyCredited && !isCustomerHPL){	
                    pdInvoiceHeader.updateInvoiceHeaderAmounts(creditInvoiceHeader,true,false,true,false);
                    if (hasInvoiceCurrency) {
                        pdInvoiceHeader.load(creditInvoiceHeader);
                        invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(creditInvoiceHeader,false);
                    }	
                }
            }
        }
		
        // Credited flag of the original: 2 when the cut-off is restored, else 1; partial credits
        // override both with 3. It is written even when no credit invoice is created.
        if (restoreCutOff){
            originalInvoiceHeader.setCredited(2);		
        }
        else{
            originalInvoiceHeader.setCredited(1);		
        }
        if (isPartlyCredited){
            originalInvoiceHeader.setCredited(3);
        }
        pdInvoiceHeader.updateCredited(originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());

        return creditInvoiceHeaderID;
    }
    
    /**
     * Applies cash to the given debits without an apply date.
     * @param debits contains the debits selected.
     * @param parentTransactionID parent transaction id
     * @param difference difference
     * @param discount boolean
     * @throws ServerArchipelException
     */
    public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount)throws ServerArchipelException{
        applyCash(debits, parentTransactionID, difference, discount, null);
    }

	/**
	 * Applies a payment or credit (parentTransactionID) to the given debits, creating or
	 * increasing a cash application per debit for the debit's applied amount. Per debit it may
	 * also post a write-off credit for an open remainder and a discount credit. With discount set,
	 * difference is posted as an overpayment debit applied to the payment. Applications carry the
	 * given date or today and the session user, or -1 without one.
	 */
	public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate) throws ServerArchipelException
	{
		Iterator<ARTransaction> it = debits.iterator();
		// A debit of type 2 is applied against its original transaction instead of itself; debit
		// type 4 is used for the overpayment below and credit type 4 for discounts.
		long typeDebit2_id = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 2);
		long typeDebit4_id = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 4);
		long typeCredit4_id = HelperService.getIDByCode("ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "C", "TYPENUMBER", 4);

		Timestamp applyTimestampToday = applyDate != null ? new Timestamp(applyDate.getTime()) : new Timestamp(System.currentTimeMillis());
		long currentSystemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
		Date applyDateToday = applyDate != null ? applyDate : new Date(System.currentTimeMillis());
		ARTransaction at, at1;
		double appliedAmount;
		double limit;
		at1 = null;

		ArrayList debitIDs = new ArrayList();
		at = new ARTransaction(parentTransactionID);
		pdARTransaction.load(at);
		int decimals = at.getCurrency().getInvoiceAmountDecimals();
		// Tolerance is one unit past the currency's invoice decimals, so 2 decimals give 0.001; an
		// open difference within that range needs no write-off.
		limit = Math.pow(10, -(decimals+1));
		if (at.getAmount() < 0){
			limit = -limit;
		}
		while (it.hasNext())
		{
		 //LOOP THROUGH ALL DEBITS OF THE PAYMENT A: CREATE A CASH APPLICATION LINE FOR EVERY INVOICE / OVERPAYMENT B: CREATE WRITEOFF TRANSACTION / C: CREATE A DISCOUNT TRANSACTION IF NECESSARY
			at1 = it.next();
			pdARTransaction.load(at1);
			debitIDs.add(at1.getID());
			CashApplication ca = null;
			// An existing application of this payment to the same debit is increased rather than
			// duplicated.
			ca = pdCashApplication.getExistingCashApplication(at1.getARTransactionType().getID() == typeDebit2_id ? at1.getOriginalArtransaction() : at1.getID(), at.getID());
			if (ca == null){
				ca = new CashApplication();
				ca.setCreditARTransaction(at);
				if (at1.getARTransactionType().getID() == typeDebit2_id){
					ca.setDebitARTransaction(new ARTransaction(at1.getOriginalArtransaction()));
				} else {
					ca.setDebitARTransaction(at1);
				}
				ca.setApplyDate(applyDateToday);
				ca.setApplyTimestamp(applyTimestampToday);
				ca.setApplySystemUserID(currentSystemUserID);
				ca.setAmount(at1.getAppliedAmount());
				ca.setUnapplyDate(null);
				ca.setUnapplyTimestamp(null);
				ca.setUnapplySystemUserID(-1);
				ca.setUnapplied_YN(false);
				ca.setOrigin((byte)1);
				pdCashApplication.create(ca);
			} else {
				ca.setAmount(ca.getAmount() + at1.getAppliedAmount());
				pdCashApplication.store(ca);
			}
			// The debit is reloaded after the application so its total applied amount includes it;
			// the payment's remit batch is then copied onto the debit.
			pdARTransaction.load(at1);
			at1.setRemitBatch(at.getRemitBatch());
			pdARTransaction.store(at1);
			pdARTransaction.loadInfo(at);
			appliedAmount = at1.getTotalAppliedAmount();

			if ((at1.getAmount() - (appliedAmount + at1.getDiscount())) > limit || (at1.getAmount() - (appliedAmount + at1.getDiscount())) < -limit)//BEGIN TRANSACTION WRITEOFF
			{
				// Open difference is the rounded debit amount minus applied amount and discount. A
				// positive remainder, or a negative one on a negative debit, is written off with
				// the debit's write-off type when it has one: amount 100.00, applied 95.00 and
				// discount 2.00 leave 3.00 to write off.
				double openDiff = (ABSUtil.round(at1.getAmount(), decimals) - (appliedAmount + at1.getDiscount()));
				if ((openDiff > 0 || (openDiff < 0 && at1.getAmount() < 0)) && at1.getWriteOff() != null) //BEGIN TRANSACTION WRITEOFF
				{
					ARTransaction arWriteOff = (ARTransaction) at1.makeCopy();
					arWriteOff.setDebitCredit("C");
					arWriteOff.setRemitIdentification(at.getRemitIdentification());
					arWriteOff.setARTransactionType(at1.getWriteOff());
					arWriteOff.setAmount(openDiff);
					arWriteOff.setOrigin(6);
					arWriteOff.setOriginalArtransaction(at1.getOriginalArtransaction());
					arWriteOff.setARBalance(null);
					arWriteOff.setParentARTransaction(null);
					arWriteOff.setTotalAppliedAmount(0);
					arWriteOff.setRemitBatch(at.getRemitBatch());
					arWriteOff.setArtransactionDate(at.getArtransactionDate());
					pdARTransaction.create(arWriteOff);

					CashApplication caWriteOff = new CashApplication();
					caWriteOff.setCreditARTransaction(arWriteOff);
					if (at1.getARTransactionType().getID() == typeDebit2_id){
						caWriteOff.setDebitARTransaction(new ARTransaction(at1.getOriginalArtransaction()));
					} else {
						caWriteOff.setDebitARTransaction(at1);
					}
					caWriteOff.setApplyDate(applyDateToday);
					caWriteOff.setApplyTimestamp(applyTimestampToday);
					caWriteOff.setApplySystemUserID(currentSystemUserID);
					caWriteOff.setAmount(openDiff);
					caWriteOff.setUnapplyDate(null);
					caWriteOff.setUnapplyTimestamp(null);
					caWriteOff.setUnapplySystemUserID(-1);
					caWriteOff.setUnapplied_YN(false);
					caWriteOff.setOrigin((byte)1);
					pdCashApplication.create(caWriteOff);
					pdARTransaction.loadInfo(at1);
					pdARTransaction.loadInfo(arWriteOff);

				}//END TRANSACTION WRITEOFF
			}

			// A discount is posted when its sign matches the payment's: positive with a payment of
			// 0 or more, negative with a negative one. It becomes a credit of type 4 for the
			// rounded discount, applied to the debit.
			if(((at.getAmount() >= 0) && (at1.getDiscount() > 0)) || ((at.getAmount() < 0) && (at1.getDiscount() < 0))) //BEGIN TRANSACTION DISCOUNT
			{
				ARTransaction arDiscount = (ARTransaction) at1.makeCopy();
				arDiscount.setDebitCredit("C");
				arDiscount.setARTransactionType(new ARTransactionType(typeCredit4_id));
				arDiscount.setAmount(ABSUtil.round(at1.getDiscount(), decimals));
				arDiscount.setRemitBatch(at.getRemitBatch());
				arDiscount.setARBalance(null);
				arDiscount.setParentARTransaction(null);
				arDiscount.setTotalAppliedAmount(0);
				arDiscount.setRemitIdentification(at.getRemitIdentification());
				pdARTransaction.create(arDiscount);

				CashApplication caDiscount = new CashApplication();
				caDiscount.setCreditARTransaction(arDiscount);
				if (at1.getARTransactionType().getID() == typeDebit2_id){
					caDiscount.setDebitARTransaction(new ARTransaction(at1.getOriginalArtransaction()));
				} else {
					caDiscount.setDebitARTransaction(at1);
				}
				caDiscount.setApplyDate(applyDateToday);
				caDiscount.setApplyTimestamp(applyTimestampToday);
				caDiscount.setApplySystemUserID(currentSystemUserID);
				caDiscount.setAmount(ABSUtil.round(at1.getDiscount(), decimals));
				caDiscount.setUnapplyDate(null);
				caDiscount.setUnapplyTimestamp(null);
				caDiscount.setUnapplySystemUserID(-1);
				caDiscount.setUnapplied_YN(false);
				caDiscount.setOrigin((byte)1);
				pdCashApplication.create(caDiscount);

				pdARTransaction.loadInfo(at1);
				pdARTransaction.loadInfo(arDiscount);
			}	//END TRANSACTION DISCOUNT
		}//END LOOP INVOICTRANSACTIONS

		// The overpayment debit copies the payment, takes the rounded difference and carries the
		// highest invoice number among the applied debits.
		if (discount) 	{	//BEGIN TRANSACTION OVERPAYMENT	clean overpayment

			ARTransaction arOverpayment = (ARTransaction) at.makeCopy();
			arOverpayment.setDebitCredit("D");
			arOverpayment.setAmount(ABSUtil.round(difference, decimals));
			arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4_id));
			arOverpayment.setARBalance(null);
			arOverpayment.setTotalAppliedAmount(0);
			arOverpayment.setParentARTransaction(null);
			if (debitIDs != null && debitIDs.size() > 0)
			{
				long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(debitIDs);
				arOverpayment.setInvoiceNumber(maxInvoiceNumber);
			}
			try{
				pdARTransaction.create(arOverpayment);
			} catch (Exception ex){
				// On a duplicate-key SQL error the remit identification gets a numbered suffix and
				// the create is tried once more: null becomes "__1", "R5" becomes "R5__1", "R5__1"
				// becomes "R5__2". Any other error rolls back the transaction and is handled.
				if (ex instanceof SQLException && ((SQLException)ex).getErrorCode() ==ExceptionHandlerServer.DUP_VAL_ON_INDEX)
				{
					String remitIdentif = null;
					int itemNo = 1;
					if (arOverpayment.getRemitIdentification() != null)
					{
						String ri = arOverpayment.getRemitIdentification();
						if (ri.lastIndexOf("__") != -1)
						{
							// the item number follows the last "__" separator
							int separatorEnd = ri.lastIndexOf("__") + 2;
							String i = ri.substring(separatorEnd, ri.length());
							itemNo = Integer.parseInt(i) + 1;
							remitIdentif = ri.substring(0, separatorEnd) + itemNo;
							arOverpayment.setRemitIdentification(remitIdentif);
						}
						else
						{
							ri = ri + "__" + itemNo;
							remitIdentif = ri + "";
							arOverpayment.setRemitIdentification(remitIdentif);
						}
					}
					else
					{
						remitIdentif = "__" + itemNo;
						arOverpayment.setRemitIdentification(remitIdentif);
					}
					pdARTransaction.create(arOverpayment);
				} else {
					Transaction.rollback();
					ExceptionHandlerServer.handle(ex);
				}
			}

			CashApplication caOverpayment = new CashApplication();
			caOverpayment.setCreditARTransaction(at);
			caOverpayment.setDebitARTransaction(arOverpayment);
			caOverpayment.setApplyDate(applyDateToday);
			caOverpayment.setApplyTimestamp(applyTimestampToday);
			caOverpayment.setApplySystemUserID(currentSystemUserID);
			caOverpayment.setAmount(ABSUtil.round(difference, decimals));
			caOverpayment.setUnapplyDate(null);
			caOverpayment.setUnapplyTimestamp(null);
			caOverpayment.setUnapplySystemUserID(-1);
			caOverpayment.setUnapplied_YN(false);
			caOverpayment.setOrigin((byte)1);
			pdCashApplication.create(caOverpayment);

			pdARTransaction.loadInfo(at);
			pdARTransaction.loadInfo(arOverpayment);
		} //END TRANSACTION OVERPAYMENT
	}

	/**
	 * Turns the invoice numbers returned for the statements and cut-off dates into invoice headers
	 * of document type 1; numbers that fail to load are skipped. Returns null, not an empty list,
	 * when no numbers come back.
	 */
	public java.util.ArrayList getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException
	{
	    ArrayList result = null;
	    result = pdStatementLine.getInvoicesToPrintForStatement(statements, printStatementCutOffDateList);
	    ArrayList invoices = null;
	    if (result != null && result.size() > 0){
	    	invoices = new ArrayList();
	    	Iterator it = result.iterator();
	    	while (it.hasNext())
	    	{
	    		Object obj = it.next();
	    		if (obj != null)
	    		{
	    			long invNr = (Long)obj;
	    			InvoiceHeader h = null;
	    			try{
	    				h = pdInvoiceHeader.getDocumentHeaderByNumber(invNr, 1);
	    			} catch (Exception ex){
	    				h = null;
	    			}
	    			if (h != null){
	    				invoices.add(h);
	    			}
	    		}
	    	}
	    	return invoices;
	    }
	    return invoices;
	}

	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode) throws ServerArchipelException
	{
		reloadSoilQuantities(soilHeader, countMode, false);
	}

	/**
	 * Reloads the stored soil header and, when the caller's header has lines, its stored lines,
	 * and merges their counts into the caller's edited lines. Afterwards the caller's header takes
	 * the stored timestamp and system user ID. Used after a RecordChangedException and for count
	 * mode 1.
	 */
	public void reloadSoilQuantities(SoilHeader soilHeader, int countMode, boolean forBagTags) throws ServerArchipelException
	{
		SoilHeader newSoilHeader = null;
		if (soilHeader instanceof SoilCount)
		{
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo((SoilCount)newSoilHeader);
		}else{
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo((SoilTicket)newSoilHeader);
		}
		if (soilHeader.getAllSoilLines() != null && soilHeader.getAllSoilLines().size() > 0)
		{
			if (newSoilHeader instanceof SoilCount)
			{
				newSoilHeader.setAllSoilLines(pdSoilCountLine.loadAll(newSoilHeader.getID()));
			}else{
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(newSoilHeader.getID()));
			}
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), newSoilHeader, countMode, forBagTags);
		}
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}

	/**
	 * Merges stored counts into edited lines flagged 'U', matching by ID; each matched stored line
	 * is removed from newSoilLines so it is not matched again. -999 counts as no value and 0 as
	 * nothing entered. For soil counts in mode 1 the stored abused and keypad counts replace the
	 * edited ones; otherwise entered amounts are added to the stored counts.
	 */
	public static void reloadSoilLines(ArrayList newSoilLines, ArrayList oldSoilLines, SoilHeader newSoilHeader, int countMode, boolean forBagTags)
	{
		if (newSoilLines != null && newSoilLines.size() > 0)
		{
			SoilLine scl = null;
			SoilLine newScl = null;
			Iterator it = oldSoilLines.iterator();
			while (it.hasNext())
			{
				scl = (SoilLine)it.next();
				if (scl.getDbFlag() == 'U')// only lines flagged for update are merged
				{
					boolean found = false;
					Iterator it2 = newSoilLines.iterator();
					while (it2.hasNext() && found == false)
					{
						newScl = (SoilLine)it2.next();
						found = (newScl.getID() == scl.getID()) ? true : false;
						if (found)
						{
							it2.remove();
						}
					}
					if (found)
					{
						scl.setSystemUserID(newScl.getSystemUserID());
						scl.setTimestamp(newScl.getTimestamp());
						if (newSoilHeader instanceof SoilCount)
						{
							if (countMode == 1)
							{
								scl.setCountAbused(newScl.getCountAbused());
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							else
							{
								// Example: stored keypad 5 and entered count 3 give keypad 8. With
								// count -999 or 0 the edited keypad stays unless bag tags are
								// involved, which take the stored keypad.
								if (scl.getAbused() != -999 && scl.getAbused() != 0){
									scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
								}
								if (scl.getCounted() != -999 && scl.getCounted() != 0){
									scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
								}else if(forBagTags){
									scl.setCountKeyPad(newScl.getCountKeyPad());								
								}
								if (scl.getCountLightFrame() != newScl.getCountLightFrame()){
									scl.setCountLightFrame(newScl.getCountLightFrame());
								}
								if (scl.getCountConverted() != newScl.getCountConverted()){
									scl.setCountConverted(newScl.getCountConverted());
								}
								// Heavy soil and clean return entries are added to the stored
								// counts whenever they are not 0.
								if (scl.getHeavySoil() != 0){
									scl.setCountHeavySoil(newScl.getCountHeavySoil() + scl.getHeavySoil());		
								}
								if (scl.getCleanReturn() != 0){
									scl.setCountCleanReturn(newScl.getCountCleanReturn() + scl.getCleanReturn());
								}
							}
						}
						else{
							// Soil tickets take the stored abused and keypad counts when nothing
							// is entered and stored plus entered otherwise; light frame and
							// converted counts always end up with the stored values.
							if (scl.getAbused() != -999 && scl.getAbused() != 0)
							{
								scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
							}
							else
							{
								scl.setCountAbused(newScl.getCountAbused());
							}

							if (scl.getCounted() != -999 && scl.getCounted() != 0)
							{
								scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
							}
							else
							{
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							if (scl.getCountLightFrame() != newScl.getCountLightFrame())
							{
								scl.setCountLightFrame(newScl.getCountLightFrame());
							}
							if (scl.getCountConverted() != newScl.getCountConverted())
							{
								scl.setCountConverted(newScl.getCountConverted());
							}
						}
					}
				}
			}
		}
	}

   /**
    * Stores a completed soil count (split per soil count when the internal calculation module is used),
    * runs the settlement and soil count processing and, if requested, registers the count in the
    * current batch job.
    * 
    * @param soilCount - the soil count to store into the database.
    * @param useBatchJob - if true the count is added to the current batch job.
    * @param fromClient - if true the count mode setting is used.
    * @param cleanroomBatchID - the cleanroom batch id passed to the processing.
    * @param customerContainer - the customer container passed to the processing.
    * @param sterilizationDate - the sterilization date in milliseconds.
    *  
    * @throws ServerArchipelException
    */
   public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) throws ServerArchipelException
   {
      // get date once to be sure not two different dates are used
      Date today = new Date(System.currentTimeMillis());
      
      try 
      {
         // COUNTMODE is read only for calls from the client; server calls use mode 0.
         int countMode = 0;
         
         if (fromClient)
         {
            countMode = AppServer.getIntSettingValue("COUNTMODE");
         }         
         
         // Without INTERNALCALC the count is stored whole; when the stored record changed
         // meanwhile, quantities are merged and the store repeated. In mode 1 nothing is stored
         // here, the quantities are only reloaded and merged.
         if (!hasInternalCalcModule())
         {
            if (countMode != 1)
            {
               try
               {
                  pdSoilCount.store( soilCount );
               }
               catch (RecordChangedException rce)
               {
                  reloadSoilQuantities(soilCount, countMode);
                  pdSoilCount.store( soilCount );   
               }
            }
            else
            {
               reloadSoilQuantities(soilCount, countMode);
            }
         }
         else
         {
            // With INTERNALCALC the lines can belong to several soil counts: consecutive lines
            // with the same soil count ID form one group, stored when the ID changes. Lines of one
            // count must therefore be adjacent to be stored together. The last group is stored
            // after the loop.
            ArrayList<SoilCountLine> allLines = soilCount.getAllSoilLines();

            if (allLines != null && allLines.size() > 0)
            {
               long soilCountID = -1;
               ArrayList<SoilCountLine> soilLinesTemp = new ArrayList<SoilCountLine>();
               SoilCount soilCountTemp = null;

               for (int j = 0; j < allLines.size(); j++)
               {
                  SoilCountLine sclTemp = allLines.get(j);
                  
                  if (sclTemp.getSoilCount().getID() != soilCountID)
                  {
                     soilCountID = sclTemp.getSoilCount().getID();
                     
                     if (soilCountTemp != null)
                     {
                        if (countMode != 1)
                        {
                           try
                           {
                              pdSoilCount.store(soilCountTemp);
                           }
                           catch (RecordChangedException rce)
                           {
                              reloadSoilQuantities(soilCountTemp, countMode);
                              pdSoilCount.store(soilCountTemp);
                           }
                        }
                        else
                        {
                           reloadSoilQuantities(soilCountTemp, countMode);
                        }
                     }
                     soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
                     pdSoilCount.loadInfo(soilCountTemp);
                     
                     soilLinesTemp = new ArrayList<SoilCountLine>();
                     soilCountTemp.setAllSoilLines(soilLinesTemp);
                     
                     soilLinesTemp.add(sclTemp);
                  }
                  else
                  {
                     soilLinesTemp.add(sclTemp);
                  }
               }
               
               if (countMode != 1)
               {
                  pdSoilCount.store(soilCountTemp);
               }
               else
               {
                  reloadSoilQuantities(soilCountTemp, countMode);
               }
            }
         }

         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing =
            Main.getBean(SettlementAndSoilCountProcessing.class);

         // Processing gets the batch job flag only for client calls; the date it returns may
         // become the planned delivery date below.
         Date date = settlementAndSoilCountProcessing.processCompleteSoilCount(soilCount, 
               useBatchJob && fromClient, cleanroomBatchID, customerContainer, false, ABSUtil.fromLongToDate(sterilizationDate));
         
         boolean useWsp = false;
         try 
         {
            useWsp = AppServer.getInstance().hasModule("WSP");
         }
         catch (Exception e)
         {
            ExceptionHandlerServer.handle(e);
         }
         
         // With WSP, a free batch job of the department without a workstation is taken first;
         // failing that, and when the session has none, one prepared for this workstation. No
         // batch job at all throws msgNoBatchFound; a job without a workstation is bound to this
         // one and stored.
         if (useBatchJob && useWsp)
         {
            // look for a free batch job that is not bound to a workstation
            BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), -1);
            if (bj != null)
            {
               getSession().setCurrentBatchJob( bj );
            }

            if (bj == null && getSession().getCurrentBatchJob() == null)
            {
               // look for a free batch job prepared for this workstation
               bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
               getSession().setCurrentBatchJob( bj );
            }
            
            if (getSession().getCurrentBatchJob() == null)
            {
               throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));
            }
            
            if (getSession().getCurrentBatchJob().getWorkstation() == null)
            {
               getSession().getCurrentBatchJob().setWorkstation( getSession().getWorkstation() );
               pdBatchJob.store( getSession().getCurrentBatchJob() );
            }
         }
         
         if (useBatchJob && getSession().getCurrentBatchJob() != null)
         {
            pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
            
            // a closed batch job (status 3) is only noted in the log file
            if (getSession().getCurrentBatchJob().getStatus() != 3)
            {
               long id = 0;
               try
               {
                  // look if an entry exists for this BatchJob and DistributionPoint.Department
                  id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID",
                        Long.valueOf(getSession().getCurrentBatchJob().getID()),
                        "DEPARTMENT_LINK_ID",
                        Long.valueOf(soilCount.getDistributionPoint().getDepartment().getID()));
               }
               catch (Exception e)
               {
                  ExceptionHandlerServer.handleWithLogOnly( e, "Error" );
               }
               BatchJobContent bjc = new BatchJobContent(id);
               
               if (id > 0)
               {
                  pdBatchJobContent.load(bjc);
                  
                  bjc.setBulk(true);
                  
                  pdBatchJobContent.store(bjc);
               }
               else
               {
                  bjc.setBatchJob(getSession().getCurrentBatchJob());
                  bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
                  bjc.setBulk(true);
                  // For client calls a processing date on or before today is dropped, and the
                  // planned date becomes the next delivery date with route stop from tomorrow for
                  // the count's customer, department and delivery point.
                  if (date != null && fromClient && ABSUtil.compareSQLDates(date, today) <= 0)
                  {
                     date = null;
                  }
                  
                  bjc.setPlannedDeliveryDate(date != null ? date : contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(today, 1),
                        soilCount.getDistributionPoint().getDepartment().getCustomer().getID(),
                        soilCount.getDistributionPoint().getDepartment().getID(),0,true,
                        soilCount.getDistributionPoint().getDeliveryPoint().getID()));
                  
                  bjc.setStatus(1);
                  
                  pdBatchJobContent.create(bjc);
               }
            }
            else
            {
               ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchnumber() + " has status closed, please check it ! ");
            }
         }
      }
      catch (ServerArchipelException ex)
      {
         // Rolls back the current transaction, including soil counts already stored above.
         Transaction.rollback();
         ExceptionHandlerServer.handle(ex);
      }
   }
   
   /**
    * Stores a soil count made by bag tag, updates the bag tag, the stop and the soil count status
    * of the related route control and runs the settlement processing for the bag tag.
    * 
    * @param soilCount - the soil count to store into the database.
    * @param customerID - customer id is required for performing soil counting by bag tags.
    * 
    * @throws ServerArchipelException 
    */
   public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException
   {
      try
      {
         try
         {
            pdSoilCount.store( soilCount );   
         }
         catch (RecordChangedException rce)
         {
            // A concurrent change leads to a reload in mode 0 with bag tag handling, then the
            // store is repeated.
            reloadSoilQuantities(soilCount, 0, true);
            pdSoilCount.store( soilCount );   
         }
         
         pdBagTag.updateSortedBagTag( soilCount.getBagTag().getID() );            
         
         pdStop.processScanBagTag( soilCount.getBagTag().getID() );
         
         // set the correct status for this route control
         RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
          
         // The bag tag's route control, when there is one, gets soil count status 2.
         if (rc != null)
         {
             pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), 2);
         }
         
          boolean recordOnSiteInventory = false;       
         
         try
         {
            // setting that determines if the processing also records the on-site inventory
            recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
         }
         catch (Exception ex)
         {
             ExceptionHandlerServer.handle(ex);
         }
         
         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing =
            Main.getBean(SettlementAndSoilCountProcessing.class);
         
         settlementAndSoilCountProcessing.processCompleteSoilHeaderBagTag(-999, soilCount, recordOnSiteInventory, customerID);
      }
      catch (Exception ex)
      {
         Transaction.rollback();
         ExceptionHandlerServer.handle(ex);
      }
   }

   /**
    * Checks the INTERNALCALC module for the session's plant, looking the plant code up by business
    * unit when the plant object has none; any error is handled and gives false.
    */
   public boolean hasInternalCalcModule() throws ServerArchipelException
   {
      boolean hasInternalCalcModule = false;
      
      try
      {
         String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
         if (plantCode == null)
         {
            plantCode = pdPlant.getPlantCodeForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
         }

         hasInternalCalcModule =  AppServer.getInstance().hasModule(plantCode, "INTERNALCALC");
      }
      catch (Exception e)
      {
         hasInternalCalcModule =  false;
         ExceptionHandlerServer.handle(e);
      }
      
      return hasInternalCalcModule;
   }
   
   /**
    * Deletes one invoice after cleaning its additional info according to the type of action
    * (one of the three); restore is passed on for action type 2.
    * 
    */
   public void deleteOneInvoice(int actionType, long invoiceID, boolean restore) throws ServerArchipelException
   {
      // Any other action type skips the cleaning step but still removes the invoice.
      switch (actionType)
      {
         case 1:
         {
            pdInvoiceHeader.cleanAdditionalInfo(invoiceID);            
            break;
         }
         case 2:
         {
            pdInvoiceHeader.cleanAdditionalInfoFinal(invoiceID, restore);
            break;
         }
         case 3:
         {
            pdInvoiceHeader.cleanAdditionalInfoOldFinal(invoiceID);
            break;
         }
      } 
      pdInvoiceHeader.remove(invoiceID);
   }
   
   
   /**
    * Cancels a stop. A stop with status 0 or 4 is set back to status 1 and its relations are removed.
    * For any other status the stop it was moved out from is looked up; the moved stop is then either
    * removed, or, if reactivateStop is true, the original stop is reactivated and the related records
    * (packing notes, work orders, delivery scans, unique items, delivery variations) are moved back to it
    * before the stop is removed.
    * Bag tags linked to the stop are afterwards assigned to the next available stop, if any.
    * 
    * @param stopID - the id of the stop that has to be canceled
    * @param reactivateStop - if true the moved out original stop is reactivated
    * 
    * @throws ServerArchipelException 
    */
   public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException
   {
      Stop stop = new Stop(stopID);
      pdStop.loadInfo(stop);
      
      // DELIVERYDETERMINATION 1 enables the unique item route updates; PWBBASIS together with
      // PWBSCANBYROUTE enables the client delivery note updates.
      int sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
      boolean hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
      boolean ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
      
      // -- moved stop: remove it or reactivate the stop it was moved out from
      if (stop.getStatus() != 0 && stop.getStatus() != 4)
      {
         stop.setMoveOutStop(pdStop.getMoveOutStop(stopID));
         
         Stop originalStop = stop.getMoveOutStop();
         
         // Without an original stop the moved stop is left unchanged, apart from the bag tag
         // handling at the end.
         if (originalStop != null)
         {
            // Not reactivating: the original stop returns to status 1 with no target, the
            // cancelled stop's related records are detached as for status 0 and 4, and the stop is
            // removed.
            if (!reactivateStop)
            {
               originalStop.setMoveToStop(null);
               originalStop.setStatus(1);
               pdStop.store(originalStop);
               
               pdStraightEvenReturn.updateRecordsForCancelStop(stopID);
               pdPackingNote.updatePackingNotesForCancelStop(stopID);
               pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
               
               if (hasPWBBasis && ssPWBScanByRoute)
               {
                  pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);
               }
  
               if (sysSettingDeliveryDateDetermination == 1)
               {
                  pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null ,false);
               }
               
               pdWorkOrder.updateWorkOrdersForCancelStop(stopID);

               pdStop.remove(stopID);
            }
            else
            {
               // do we still have an actively moved out relation for the original stop?
               Stop movedOutOriginal = pdStop.getMoveOutStop(originalStop.getID());
               
               // If the original stop was itself moved out from another stop, it returns to status
               // 3 keeping that relation; otherwise to status 0.
               if (movedOutOriginal != null)
               {
                  originalStop.setStatus(3);
                  originalStop.setMoveOutStop(movedOutOriginal);
               }
               else
               {
                  originalStop.setStatus(0);
               }
               
               originalStop.setMoveToStop(null);
               pdStop.store(originalStop);
               
               pdRouteControl.loadInfo(originalStop.getRouteControl());
               /*
                * Reactivate again Straight even returns.
                */
               pdStraightEvenReturn.updateRecordsForMoveStop(stopID, originalStop.getID());
               pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, originalStop.getRouteControl().getID());
               
               if (sysSettingDeliveryDateDetermination == 1)
               {
                  pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, true, originalStop.getRouteControl().getRoute().getID(), 
                                                                         originalStop.getID(), originalStop.getRouteControl().getDrivingDate(), true);

                  pdUniqueItemRoute.updateUniqueItemsForMoveStop(stopID, -1, originalStop.getRouteControl().getRoute().getID(), 
                                                                 originalStop.getID(), originalStop.getRouteControl().getDrivingDate());
               }   

               pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(stopID, originalStop.getRouteControl().getDrivingDate());

               pdPackingNote.updatePackingNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(),
                                                                originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());

               if (hasPWBBasis && ssPWBScanByRoute)
               {
                  pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(),
                        originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());                     
               }
               
               // With WASHROOM, work orders and packing notes are moved one by one between the two
               // trucks' stock room locations, committing after each; without it the work orders
               // are simply pointed back to the original stop.
               boolean hasWashRoom = false;
               try
               {
                  hasWashRoom = AppServer.getInstance().hasModule("WASHROOM");
               }
               catch (Exception e)
               {
                  ExceptionHandlerServer.handle(e);
               }
               
               if (hasWashRoom)
               {
                  // reload the details of the original route control
                  pdRouteControl.loadDetails(originalStop.getRouteControl());
                  
                  // reload the route control
                  pdRouteControl.load(stop.getRouteControl());                           
                  
                  ArrayList<?> pnIDs = pdPackingNote.getPackingNotesToMove(originalStop.getID());
                  
                  ArrayList<?> woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(
                        stop.getRouteControl().getID(), stop.getID(), 
                        originalStop.getRouteControl(), originalStop.getID());
                  
                  pdTruck.loadInfo(stop.getRouteControl().getTruck());
                  pdTruck.loadInfo(originalStop.getRouteControl().getTruck());
               
                  if (woIDs.size() > 0 || pnIDs.size() > 0)
                  {
                     // -- move the work orders (id and origin)
                     Iterator itWo = woIDs.iterator();
                     while (itWo.hasNext())
                     {
                        ArrayList woData = (ArrayList) itWo.next();
                        long woID = (Long) woData.get(0);
                        int origin = (Integer) woData.get(1);

                        processWorkOrderToMove(woID, origin,
                                               stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
                                               originalStop.getRouteControl().getTruck().getStockRoomLocation().getID() ,
                                               false, originalStop.getRouteControl().getDrivingDate());
                        
                        Transaction.commit();
                     }
                     
                     // -- move the packing notes
                     Iterator itPn = pnIDs.iterator();
                     while (itPn.hasNext())
                     {
                        long woID = (Long) itPn.next();
                        
                        processWorkOrderToMove(woID, 90,
                              stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
                              originalStop.getRouteControl().getTruck().getStockRoomLocation().getID() ,
                              true, originalStop.getRouteControl().getDrivingDate());                           
                        
                        // commit the transactions of each packing note separately
                        Transaction.commit();
                     }                        
                  }
               }
               else
               {
                  pdWorkOrder.updateWorkOrdersForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(),
                        originalStop.getStopNumber(), originalStop.getRouteStop() == null ? -1 : originalStop.getRouteStop().getID());
               }
               
               // The cancelled stop's driving date is read fresh from the database, where it may
               // come back as a Timestamp or a Date. Unprocessed delivery variations are shifted
               // only when the two driving dates differ.
               Object drivingDateObject =  pdRouteControl.selectOneColumnGeneric("select drivingDate from routeControl where routeControl_id = " + stop.getRouteControl().getID());
               stop.getRouteControl().setDrivingDate(drivingDateObject instanceof Timestamp ? ABSUtil.fromTimestampToDate((Timestamp)drivingDateObject) : (Date)drivingDateObject);

               if (ABSUtil.compareSQLDates(originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) != 0)
               {
                  pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stop.getID(), originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate());
               }
               
               // update the packing status of the original route control
               pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(originalStop.getRouteControl(), true);
               
               pdStop.remove(stopID);
            }
            
            // Packing status of the cancelled stop's route control is reset to 0 whenever an
            // original stop was found.
            stop.getRouteControl().setPackingstatus(0);
            // reset the packing status of the route
            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false);
         }
      }
      // -- stop with status 0 or 4: set status 1 and remove the relations of the stop
      else
      {
         stop.setStatus(1);
         pdStop.store(stop);
         
         pdStraightEvenReturn.updateRecordsForCancelStop(stopID);
         pdPackingNote.updatePackingNotesForCancelStop(stopID);
         pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
         
         if (hasPWBBasis && ssPWBScanByRoute)
         {
            pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);
         }
         
         if (sysSettingDeliveryDateDetermination == 1)
         {
            pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null ,false);
         }

         // update all work orders which are related with this stop
         pdWorkOrder.updateWorkOrdersForCancelStop(stopID);       
         
         stop.getRouteControl().setPackingstatus(0);
         // reset the packing status of the route
         pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false);
      }
      
      // With BAGTAGS, each bag tag on the cancelled stop moves to the customer's next available
      // stop for the driving date and its delivery point; a result with ID 0 clears route, stop
      // and planned delivery date instead.
      if (AppServer.getInstance().hasModule("BAGTAGS"))
      {
         SelectionCriteria sc = new SelectionCriteria();
         sc.addCondition("STOP", 1, Long.valueOf(stop.getID()), 9);
         
         ArrayList bagTags = pdBagTag.getCollection(sc);
         
         BagTag bt;
         Stop nextStop;
         
         Iterator it = bagTags.iterator();
         while (it.hasNext())
         {
            bt = (BagTag) it.next();
            pdDistributionPoint.loadRelatedInfo(bt.getDistributionPoint());
            
            pdRouteControl.loadInfo(stop.getRouteControl());
            
            nextStop = pdStop.getNextAvailableStopForCustomerForDate(stop.getCustomer().getID(), 
                                                                     stop.getRouteControl().getDrivingDate(),
                                                                     bt.getDistributionPoint().getDeliveryPoint().getID());
            
            if (nextStop.getID() == 0)
            {
               bt.setRoute(null);
               bt.setStop(null);
               bt.setPlannedDeliveryDate(null);
               pdBagTag.store(bt);
            }
            else
            {
               bt.setRoute(nextStop.getRouteControl().getRoute());
               bt.setStop(nextStop);
               bt.setPlannedDeliveryDate(nextStop.getRouteControl().getDrivingDate());
               pdBagTag.store(bt);
            }
         }
      }
   }

	/**
	 * Moves stock for one work order, or a packing note when packingNote is true, between two
	 * stock room locations; errors go to ExceptionHandlerServer.
	 */
	public void processWorkOrderToMove(long woID, int origin, long sourceStockroomLocID, long targetStockromLocID,
			boolean packingNote, Date destDate) throws ServerArchipelException {
		try {
			pdStockQuantity.processWorkOrderToMove(woID, origin, sourceStockroomLocID, targetStockromLocID,
					packingNote, destDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
	}

	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
		String companyShortName = AppServer.getInstance().getCompanyShortName();
		// The BNL company uses the language-aware check; every other company the check by invoice
		// header only.
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)) {
			return pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(invHeaderID, languageCode);
		} else {
			return pdInvoiceAppendix.checkAppendixInvoiceAdditions(invHeaderID);
		}
	}

	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
		return pdARTransaction.getLastCollectedARTransaction(customerID, isWMU);
	}

	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(invoiceID);
	}

	/**
	 * Opens a follow-up call with status 2 and priority 2 for a soil count problem.
	 * usedInDifferentForms 0 expects obj to be a DistributionPoint and links customer and
	 * department; 1 expects a Customer and links only the customer. The number comes from the
	 * SEQ_CONTACTMGR_ sequence of the business unit, and the notes are built in the plant language
	 * from ServerMessages_Res with the date as dd-MM-yyyy.
	 */
	public Contact createContactForSoilCount(BusinessUnit bu, PersistentObject obj, Date date, String productCode,
			String sizeCode, String finishingMethodCode, int quantity, int usedInDifferentForms)
			throws ServerArchipelException {

		Contact call = new Contact();
		long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode());
		call.setCallNumber(callNumber);

		if (usedInDifferentForms == 0) {
			DistributionPoint dip = (DistributionPoint) obj;
			call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
			call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer) obj;
			call.setCustomerLink(new CustomerLink(customer.getID()));
			call.setDepartmentLink(null);
		}

		call.setBusinessUnit(bu);
		call.setContactCategory(bu.getContactCategory());
		call.setCreatedByUser(getSession().getSysUserProfile());
		call.setFollowUpByUser(bu.getFollowUpUser());
		call.setNewDate(new Date(System.currentTimeMillis()));
		call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
		call.setInprogressDate(ABSUtil.getABSMaxDate());
		call.setCloseDate(ABSUtil.getABSMaxDate());
		call.setStatus(2);

		call.setContactPersonName(null);
		call.setContactPerson(null);
		call.setFollowUpByUserName(null);
		call.setCreatedByUserName(getSession().getSysUserProfile().getName());
		call.setFollowUpNotes(null);
		call.setAttachment(null);
		call.setShowOnRouteList(false);

		call.setInProgressByUser(null);
		call.setClosedByUser(null);
		call.setPriority(2);

		pdPlant.loadInfo(bu.getPlant());
		pdLanguage.loadInfo(bu.getPlant().getLanguage());
		// The plant language code is read as language in characters 0 to 1 and country in
		// characters 3 to 4, so a code like en_US gives locale en / US; shorter codes throw.
		String langCode = bu.getPlant().getLanguage().getCode().substring(0, 2).toLowerCase();
		String Country = bu.getPlant().getLanguage().getCode().substring(3, 5).toUpperCase();
		ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode,
				Country));

		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		String notes = myResources.getString("contactNotesDate") + " " + df.format(date) + "\n";
		if (usedInDifferentForms == 0) {
			DistributionPoint dip = (DistributionPoint) obj;
			notes = notes + myResources.getString("contactNotesCustomer") + " "
					+ dip.getDepartment().getCustomer().getNumber() + "\n"
					+ myResources.getString("contactNotesDepartment") + " " + dip.getDepartment().getNumber() + "\n"
					+ myResources.getString("contactNotesConsumptionPoint") + " " + dip.getDistributionPointNumber()
					+ "\n";
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer) obj;
			notes = notes + myResources.getString("contactNotesCustomer") + " " + customer.getNumber() + "\n";
		}
		notes = notes + myResources.getString("contactNotesProduct") + " " + productCode + "\n"
				+ myResources.getString("contactNotesSize") + " " + sizeCode + "\n"
				+ myResources.getString("contactNotesFinishingMethod") + " " + finishingMethodCode + "\n";

		if (usedInDifferentForms == 0) {
			// a quantity of -999 means no quantity is given
			notes = notes + ((quantity == -999) ? "" : myResources.getString("contactNotesQuantity") + " " + quantity + "\n")
					+ myResources.getString("contactNotesMessageForSoilCount");
		} else if (usedInDifferentForms == 1) {
			notes = notes + myResources.getString("contactNotesMessageForInscan");
		}

		call.setContactNotes(notes);

		call.setID(pdContact.create(call));
		return call;
	}

	public ArrayList getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdBankInstitution.getCollectionForCombo(sc);
	}

	public Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
		Date dueDate = null;
		try {
			dueDate = pdInvoiceHeader.getPaymentTermsDueDate(invoiceHeaderID);
		} catch (ServerArchipelException e) {
			dueDate = null;
			ExceptionHandlerServer.handle(e);
		}

		return dueDate;
	}

	/**
	 * Loads the debtor's billing info, or none when NoDataFoundException is thrown, and ages that
	 * debtor's open transactions.
	 */
	public ArrayList getFinancialAmounts(final long debtorID) throws ServerArchipelException {
		Customer cust = new Customer(debtorID);
		CustomerBillingInfo cbi = null;
		try {
			cbi = new CustomerBillingInfo();
			cbi.setID(debtorID);
			pdCustomerBillingInfo.loadInfo(cbi, false);
		} catch (NoDataFoundException e) {
			cbi = null;
		}

		cust.setCustomerBillingInfo(cbi);

		return getFinancialAmounts(cust);
	}

	/**
	 * Returns four amounts in order: current, 30 days, 60 days, and the 90 and 120 buckets added
	 * together, from populateAgeAmounts over the customer's transactions selected with the open
	 * and not_child_consolid conditions. A null customer is queried with ID -1. On error the list
	 * can hold fewer than four entries and the error is only logged.
	 */
	public ArrayList getFinancialAmounts(final Customer cust) {
		final ArrayList arr = new ArrayList(4);
		ARAgingControlDTO arAgingControlDTO = null;
		ArrayList data = new ArrayList();
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("open", 1, "null", 9);
			sc.addCondition("not_child_consolid", 1, "null", 9);

			long customerId = (cust == null) ? -1L : cust.getID();
			CustomerBillingInfo cbi = (cust == null) ? null : cust.getCustomerBillingInfo();

			// A billing info with a nonzero pay-by customer type selects transactions by debtor or
			// pay-by customer; otherwise by customer.
			if (cbi != null && cbi.getPayByCustomerType() != 0) {
				sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(customerId), 9);
			} else {
                sc.addCondition("customer", 1, Long.valueOf(customerId), 9);
			}

			Date refferenceDate = null;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
			if (sc != null && co != null) {
				refferenceDate = ABSUtil.fromLongToDate((Long) co.value);
				sc.removeCondition(co);
			}
			data = getARTransForAragingControl(sc);
			if (data == null || data.size() == 0) {
				arAgingControlDTO = new ARAgingControlDTO();
			} else {
				arAgingControlDTO = populateAgeAmounts(data, refferenceDate);
			}

			arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
			arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
			arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
			arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error Printing Direct Invoice");
		} finally {
			data = null;
		}
		return arr;
	}

	/**
	 * Prepares soil count lines for storage. Lines of size-breakdown products are expanded to
	 * every size of the product's size ratio and passed through getSoilLinesSizeRatio, the other
	 * lines are appended after them, then every line flagged 'I' is inserted. Errors are handled
	 * at the end.
	 */
	public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {

		try {
			Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());

			ArrayList allSoilCountLines = soilCount.getAllSoilLines();
			ArrayList allLinesSizeBreakDown = new ArrayList();
			Iterator itLines = allSoilCountLines.iterator();
			while (itLines.hasNext()) {
				SoilCountLine scl = (SoilCountLine) itLines.next();
				// Size-breakdown lines move from the main list into their own list, leaving only
				// plain lines in allSoilCountLines.
				if (scl.getProduct().isSizeBreakDown()) {
					allLinesSizeBreakDown.add(scl);
					itLines.remove();
				}
			}
			if (allLinesSizeBreakDown.size() > 0) {
				ArrayList newLines = new ArrayList();
				Iterator itLinesSZ = allLinesSizeBreakDown.iterator();
				long productID = -1L;
				long fmID = -1L;
				while (itLinesSZ.hasNext()) {
					SoilCountLine scl = (SoilCountLine) itLinesSZ.next();
					// In sorted order each product and finishing method forms a run, so only the
					// first line of each run, the one the comparator puts first for its set
					// counts, seeds the size expansion.
					if (productID == scl.getProduct().getID() && fmID == scl.getFinishingMethod().getID()) {
						continue;
					}
					productID = scl.getProduct().getID();
					fmID = scl.getFinishingMethod().getID();
					ArrayList allSizes = pdSoilCount.getSizeRatioLines(soilCount, scl.getProduct().getID());
					Iterator itSize = allSizes.iterator();
					while (itSize.hasNext()) {
						ProductSize ps = (ProductSize) itSize.next();
						Iterator itLinesSZ1 = allLinesSizeBreakDown.iterator();
						boolean sizeFound = false;
						while (itLinesSZ1.hasNext() && !sizeFound) {
							SoilCountLine lineSize = (SoilCountLine) itLinesSZ1.next();
							if (lineSize.getProduct().getID() == scl.getProduct().getID()
									&& lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()
									&& lineSize.getSizeDefinition() != null
									&& ps.getID() == lineSize.getSizeDefinition().getID()) {
								sizeFound = true;
								break;
							}
						}
						// Each size of the ratio that no line of this run has yet gets a copy with
						// that size, flagged 'I' with ID -1 and exchange method -1 to be resolved
						// on insert.
						if (!sizeFound) {
							SoilCountLine newLine = scl.makeCopy();
							// The counts move to the first copy; later copies start from 0, so
							// the size-ratio split sees the group's total once.
							scl.setCountKeyPad(0);
							scl.setProcessedSoilCount(0);
							scl.setCountCleanReturn(0);
							scl.setCleanReturn(0);
							scl.setProcessedCleanReturn(0);
							scl.setCountHeavySoil(0);
							scl.setCountHeavySoil(0);
							scl.setProcessedHeavySoil(0);

							newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
							newLine.getSizeDefinition().setCode(ps.getCode());
							newLine.setDelayedEvenExchange(-1);
							newLine.setDbFlag('I');
							newLine.setID(-1L);
							newLines.add(newLine);
						}
					}
					// A seed line without a size is dropped once its copies exist.
					if (scl.getSizeDefinition() == null) {
						itLinesSZ.remove();
					}
				}
				allLinesSizeBreakDown.addAll(newLines);

				Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());

				soilCount.setAllSoilLines(allLinesSizeBreakDown);
				if (allLinesSizeBreakDown.size() > 0) {
					// getSoilLinesSizeRatio returns the soil count used from here on; the plain
					// lines are added back to it.
					soilCount = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
				}
				soilCount.getAllSoilLines().addAll(allSoilCountLines);
			}
			int sumcountKeyPad = 0;
			SoilCountLine prevSCL = null;
			Iterator it = soilCount.getAllSoilLines().iterator();
			while (it.hasNext()) {
				SoilCountLine scl = (SoilCountLine) it.next();
				// Lines to insert with exchange method -1 take it from the customer's product
				// list, 0 when none is found. A failed insert falls back to finding the existing
				// line by its unique key and storing it. Handled lines are flagged 'X'.
				if (scl.getDbFlag() == 'I') {
					if (scl.getDelayedEvenExchange() == -1) {
						int delayedEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(customerID,
								scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod()
										.getID(), false);
						scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
					}
					try {
						scl.setID(pdSoilCountLine.create(scl));
					} catch (Exception e) {
						// the line already exists: update it instead
						int countKeyPad = scl.getCountKeyPad();
						int countHeavySoil = scl.getCountHeavySoil();
						int countCleanReturn = scl.getCountCleanReturn();
						long id = pdSoilCountLine.getUnique(scl);
						scl.setID(id);
						pdSoilCountLine.store(scl);
					}
					scl.setDbFlag('X');
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Builds count buttons from the customer's product list for the distribution point as of
	 * today, each product with its session-language description and image. Unrelated loans are
	 * added only when asked, using the product's first finishing method and skipping products that
	 * have none.
	 */
	public List<CGPCountButtonDTO> loadCGPCountButtonsBase(final long customerId, final long distributionPointId,
			final boolean includeUnrelatedLoans) throws ServerArchipelException {
		List<CGPCountButtonDTO> buttonDTOs = new ArrayList();

		Date date = new Date(System.currentTimeMillis());
		ArrayList allPLPC = pdProductListPerCustomer.getCollectionForSoilCount(distributionPointId, customerId, date,
				-1L, false, getSession().getCurrentBusinessUnit().getID(), false, -1L);
		if (allPLPC != null) {
			Iterator it = allPLPC.iterator();
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				Product product = plpc.getProduct();
                String desc = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                if(desc != null)
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                pdProduct.loadInfo(product);
                if(product.getImage() != null)
                    pdImage.loadDetails(product.getImage());

				CGPCountButtonDTO cb = new CGPCountButtonDTO(product, plpc.getSizeDefinition(), plpc.getFinishingMethod());
				cb.setUnrelatedLoan(false);
				cb.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
				buttonDTOs.add(cb);
			}
		}
		if (includeUnrelatedLoans == false)
			return buttonDTOs;
		ArrayList allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(customerId, date, false);

		if (allUnrelatedLoans != null) {
			Iterator it = allUnrelatedLoans.iterator();
			while (it.hasNext()) {
				UnrelatedLoan unrelatedLoan = (UnrelatedLoan) it.next();
				ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(unrelatedLoan.getProduct().getID(), true,
						false);
				if (prodFinMeths == null || prodFinMeths.size() == 0)
					continue;
				Product product = unrelatedLoan.getProduct();
                String desc = DescriptionObjectPDHelper.getDescription("PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                if(desc != null)
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));

				CGPCountButtonDTO cb = new CGPCountButtonDTO(product, unrelatedLoan.getSizeDefinition(),
						(FinishingMethod) prodFinMeths.get(0));
				cb.setUnrelatedLoan(true);
				buttonDTOs.add(cb);
			}
			return buttonDTOs;
		}

		return buttonDTOs;
	}

	/**
	 * Builds a mail sender from the plant's SMTPSERVERNAME, MAILUSERNAME, MAILUSERPASSWORD and
	 * MAILPORT settings, checked in that order; the first one missing throws a localized message
	 * naming the setting and the plant. EMAILVIASECURESMTPS switches STARTTLS on.
	 */
	public MailSender getMailSender(long plantID) throws Exception{
		Plant plant = new Plant(plantID);
		pdPlant.load(plant);
		MailSender mailSender = new MailSender();
		String smtpServerName = null;
		int mailPort = 0;
		String mailUserName = null;
		String mailUserPass = null;
		boolean emailViaSecureSMTPs = false; 
    	ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");
		String msg = bundle.getString("System_Setting") + " " + "SMTPSERVERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        
    	smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
        if (smtpServerName == null){
        	throw new Exception(msg);
        }
       
        msg = bundle.getString("System_Setting") + " " + "MAILUSERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
    	mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
        if (mailUserName == null){
        	throw new Exception(msg);
        }
        
        msg = bundle.getString("System_Setting") + " " + "MAILUSERPASSWORD" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
    	mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
        if (mailUserPass == null){
        	throw new Exception(msg);
        }
        
        msg = bundle.getString("System_Setting") + " " + "MAILPORT" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
    	mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
        // A missing setting reads as -1; it and a configured value of 0 are both rejected as "not
        // defined".
        if (mailPort <= 0){
        	throw new Exception(msg);
        }
        
        emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");
        
        mailSender.setSmtpServer(smtpServerName);
        mailSender.setMailPort(mailPort);
        mailSender.setUserName(mailUserName);
        mailSender.setPassword(mailUserPass);
        mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
        
        return mailSender;
	}
	
	/**
	 * Appendix CSV type 30 exports invoice data, 36 client data, and 37, with the
	 * WEARERINVOICECATEGORY module, costs per wearer; other types do nothing.
	 */
	public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int appendixCsvType) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
		if (appendixCsvType == 30)
			exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		else if (appendixCsvType == 36)
			exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		else if (AppServer.getInstance().hasModule("WEARERINVOICECATEGORY") && appendixCsvType == 37)
			exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
	}
	
	/**
	 * Finds the credit card transaction by AR transaction ID and loads it.
	 */
	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException{
		long id = HelperService.getIDByCode("CREDITCARDTRANSACTION", "ARTRANSACTION_ID", "CREDITCARDTRANSACTION_ID", Long.valueOf(arTransactionID));
		CreditCardTransaction obj = new CreditCardTransaction(id);
		pdCreditCardTransaction.loadInfo(obj);
		return obj;
	}
	
	/**
	 * Imports each uploaded route through importRouteControl and commits after each one, so routes
	 * already imported stay saved if a later one fails. From configuration version 12, with a
	 * progress listener and no log, a log file is created for the session's plant and that plant's
	 * code is used. Returns the imported routes, or null on cancellation or error; the log is
	 * always ended and closed.
	 */
	public ArrayList uploadRouteControlsFromPocketPC(CallbackObject pl, Employee employee, ArrayList  routeControls, ArrayList safety, String directory, String configVersion,
			ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust, ArrayList invTransPerCust, ArrayList invTransContractPerCust, RALogFile log, String plantCode, String pdaCode) throws ServerArchipelException{
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)
			proxyPL = new ProxyCallbackProgressListener(pl);
		try{
			if (proxyPL != null)
				proxyPL.startProcess();
				  
			if (proxyPL != null){
				proxyPL.setNoOfUnitsBar(routeControls.size());
				double vers = Double.parseDouble(configVersion);
				if ( vers >= 12d){
					if (log == null){
						RouteAssistantWebServices ra = Main.getBean(RouteAssistantWebServices.class);
						ra.initPD();
						log = ra.createLogFile(getSession().getCurrentBusinessUnit().getPlant(), ""+employee.getPDANumber(), "Create log files for active Aync", getSession(), "RouteAssistant", "Upload from PDA");
						plantCode =  getSession().getCurrentBusinessUnit().getPlant().getCode();
					}
				}
			}	
			RouteControl rcimported = null;
			Iterator it = routeControls.iterator();
			ArrayList<RouteControl> result = new ArrayList<RouteControl>();
			while (it.hasNext()){
			  RouteControlXML routeControl = (RouteControlXML) it.next();					  
			  rcimported = importRouteControl(proxyPL, routeControl, safety, configVersion, garmentFlagsPerCust, garmToReplacePerCust, invTransPerCust, invTransContractPerCust, directory, log, plantCode, pdaCode);					
			  if (rcimported != null)
				  result.add(rcimported);
			  Transaction.commit();
			  if (proxyPL != null){
				  proxyPL.incrementBar();					 
			  }				  
		    }					
		    return result;
		}catch(ProcessCancelledException pce){
			//do nothing				
		}catch(Exception ex){ 
			if (proxyPL != null)
		    	 proxyPL.setErrorMessage(ex.getMessage());	
			writeInLog(log, ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}finally{
			Timestamp today = new Timestamp(System.currentTimeMillis()); 
			SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy"); 
			writeInLog(log, "END import " + sdftLog.format(today), 1);
			if (proxyPL != null)
			  	proxyPL.endProcess(getSession());
			if (log != null){
				log.close();
			}
		}
		return null;
	}
	
	/**
	 * Add "Customer activities (number, name, activity type, cutoff date) not invoiced in this run" to the Application log
	 * for each customer activity not invoiced.
	 * 
	 * @param custActiv
	 *            - List of not invoiced Customer activities (within this run)
	 */
	public void logCustomerActivitiesNotInvoced(ArrayList<CustomerActivities> custActiv) {
		long absLogProcessJobID = -1L;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
		int settingLogDestination = 1;
		
		String folder = null;
		// Log files go to the INVOICE subfolder of the configured log folder, or to a relative
		// INVOICE folder when no log folder is configured.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";
		}

		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");			
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		try {
			// The file name carries the current time through sdf; each activity writes one line
			// with customer number and name, activity code and cut-off date, and a write error is
			// logged per line.
			ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities", sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination, folder);

			if (!custActiv.isEmpty()) {
				custActiv.forEach(x -> {
					try {
						String msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName()
								+ "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: "
								+ x.getCutOffDate().toString();

						addToLog(proxyPL, logProcessing, msg, 1);

					} catch (IOException e1) {
						ExceptionHandlerServer.addToLog(e1.getMessage());
					}
				});
			}

		} catch (ServerArchipelException e) {
			e.printStackTrace();
			ExceptionHandlerServer.addToLog(e.getMessage());
		}

	}
	/**
     * Report messages in appLog
     * 
     * @param proxyPL ProxyCallback ProgressListener to report into client
     * @param fw  scheduled log file
     * @param message
     * @param priority
     * @throws java.io.IOException
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority) throws IOException{
      try{
    	  if (proxyPL != null)
    	    proxyPL.setMessage(message);    	   
          fw.addMessageLine(message, priority, true);          
      }catch(ServerArchipelException ex){
    	  ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
    }	
    
    /**
     * This method updates the passed invoice headers with the passed RouteControl. Also, when the routecontrol is seleted
     * then the subsequent stop will also be set.
     */
    
    	protected ArrayList updateInvoiceHeaderRouteControl(ArrayList invoiceHeaders, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute)
    			throws ServerArchipelException {
    		// Assigns each invoice header to the route control and its customer's stop. The result
    		// always holds two entries: the collected messages and false. Settled headers, and
    		// headers whose stop has status 1 or 2, are skipped with a message; the others get
    		// route and stop, soil tickets and special-order packing notes updated.
    		ArrayList returnInfo = new ArrayList();
    		boolean END_PROCESS = false;
    		final String EMPTY = "";

    		if (invoiceHeaders == null) {
    			returnInfo.add(EMPTY);
    			returnInfo.add(Boolean.valueOf(END_PROCESS));
    			return returnInfo;
    		}

    		long statusIdSettled = AppServer.getInstance().getStatusID("IN", "2",
    				getSession().getLocale());

    		Iterator it = invoiceHeaders.iterator();
    		String errorMsgToShow = null;
    		boolean isFirstIH = true;

    		while (it.hasNext()) {
    			InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
    			pdInvoiceHeader.load(invoiceHeader);

				// Only the first header is checked for route controls available for special orders
				// on this driving date; an empty result returns msgErrorRoute2 before any header
				// is assigned.
				if (isFirstIH) {
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
					ArrayList ar = pdRouteControl.getAllRouteControlsForSpecialOrders(sc, invoiceHeader.getCustomer().getID(),
							rc.getRoute().getID(), assignRoute, assignRoute ? (invoiceHeader.getInvoiceType() == 2) : false);
					if (ar == null || ar.size() == 0) {
						String errorMsg = null;
						errorMsg = getResourceBundle().getString("msgErrorRoute2");
						returnInfo.add(errorMsg);
						returnInfo.add(Boolean.valueOf(END_PROCESS));
						return returnInfo;
					}
					isFirstIH = false;
				}

    			Stop stop = null;
    			long packingNoteID = 0;
    			boolean isSpecialOrder = false;
    			try {
					// A packing note of origin 5 marks a special order; a failed lookup is treated
					// as none.
					packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
					if (packingNoteID != 0)
						isSpecialOrder = true;
    			} catch (Exception e) {
    				// ignored: treated as no packing note for this invoice header
    			}
    			
				// With checkInvoiceDate the stop lookup also checks the invoice date against the
				// route stop's active period.
				if (checkInvoiceDate)
					stop = billingService.getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, null, invoiceHeader.getInvoiceDate(), isSpecialOrder);
				else
					stop = billingService.getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, isSpecialOrder);
				

    			String errorMsg = null;
    			if (invoiceHeader.getStatus().getID() == statusIdSettled) {
					errorMsg = getResourceBundle().getString("msgInvoice")
							+ " "
							+ invoiceHeader.getInvoiceNumber()
							+ " "
							+ "is already settled. "
							+ getResourceBundle().getString(
									"msgBilling10") + ". ";
    			}
    			if (stop != null) {
    				if (stop.getStatus() == 1) {
    					errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " "
    							+ getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling10")
    							+ ". " + getResourceBundle().getString("msgBilling1");
    				} else if (stop.getStatus() == 2) {
    					errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " "
    							+ getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling2") + " "
    							+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
    							+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
    							+ getResourceBundle().getString("msgBilling3") + " "
    							+ stop.getMoveToStop().getRouteControl().getDrivingDate() + " " + ". "
    							+ getResourceBundle().getString("msgBilling8");
    				}
    			}

    			// Messages are joined with newlines; the first one starts from the empty string,
    			// so the text has no leading newline.
    			if (errorMsg != null) {
    				if (errorMsgToShow == null)
    					errorMsgToShow = EMPTY;
    				else
    					errorMsgToShow += "\n";
    				errorMsgToShow += errorMsg;
    				continue;
    			}

    			pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
    			pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);

    			boolean soilTicketCompleted = false;

    			// When the route control's soil count status is 3, unprocessed soil tickets of
    			// this invoice are completed for it, and a note is added when any existed.
    			if (rc != null && rc.getSoilcountstatus() == 3) {
    				SelectionCriteria sc = new SelectionCriteria();
    				sc.addCondition("invoiceNumber", 1, Long.valueOf(invoiceHeader.getInvoiceNumber()),
    						9);
    				sc.addCondition("processed", 1, "N", 9);
    				ArrayList soilTickets = pdSoilTicket.getCollection(sc);

    				if (soilTickets != null && soilTickets.size() > 0) {
    					soilTicketCompleted = true;
    				}

    				SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
    				settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc, false);
    			}
    			if (soilTicketCompleted) {
    				if (errorMsgToShow == null)
						errorMsgToShow = EMPTY;
					else
						errorMsgToShow += "\n";
					errorMsgToShow += getResourceBundle().getString("msgSoil") + " " + invoiceHeader.getInvoiceNumber() + " "
							+ getResourceBundle().getString("msgIsCompleted");
    			}
				try {
					// Special-order packing notes get the new stop and route; failures are only
					// logged.
					if (packingNoteID > 0){
						stop.getRouteControl().setRoute(rc.getRoute()); //update routenumber
						pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);						
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
				}
    		}
    		returnInfo.add(errorMsgToShow);
    		returnInfo.add(Boolean.valueOf(END_PROCESS));
    		return returnInfo;
    	}
    
    /**
	 * retrieves all client invoice headers that satisfy the given selection criteria.
	 * 
	 * @param sc
	 *            the given selection criteria
	 * @param orderByColumn
	 *            optional expression to sort the output, can be null
	 * @param filterForRouteControlNotNull
	 *            if true only the client invoice headers with route control != null will be retrieved
	 * @return an ArrayList containing instances of the class ClientInvoiceHeader
	 */
	public ArrayList getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull)
			throws ServerArchipelException {
		
		return pdClientInvoiceHeader.getCollection(sc,orderByColumn,filterForRouteControlNotNull);
	}
	
	/**
	 * True when two different headers of the same customer both carry a non-empty split-up code,
	 * ih has no parent (ID 0 or below), and both cover the same start and end dates.
	 */
	protected boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1) {
		if (ih.getID() != ih1.getID() && ih.getCustomer().getID() == ih1.getCustomer().getID()
				&& ih.getParentInvoiceHeaderID() <= 0L && ih.getSplitUpCode() != null
				&& !ih.getSplitUpCode().isEmpty() && ih1.getSplitUpCode() != null && !ih1.getSplitUpCode().isEmpty()) {
			if (ABSUtil.compareSQLDates(ih.getStartDate(), ih1.getStartDate()) == 0
					&& ABSUtil.compareSQLDates(ih.getEndDate(), ih1.getEndDate()) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks AR transactions as not exported so they are exported again. With BOOKKEEPINGSYSTEM 1,
	 * credit hierarchies are expanded and the result lists IDs of parents whose children must all
	 * be exported again, plus 0 when selected child credits are not covered by such a parent.
	 * Other systems reset the selection directly and return null; an empty result also becomes
	 * null.
	 */
	protected ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		if (transactions == null) return null;
		int bookKeepingSystem = AppServer.getIntSettingValue("BOOKKEEPINGSYSTEM");
		if (bookKeepingSystem == 1) {
			// Select all A/R records to reset exported flag, that need to be reset, after being selected in allow re export window
			// If a credit record is selected, exclude the original invoice record, 
			// else reset the flag of the invoice record. 
			// If for one invoice there exist different credits we test if only 1 credit (= invoice) is selected. 
			// If not, the invoice needs to be reexported (marked as not exported) giving 
			// the credit records to synchronize with the accountancy system
			ArrayList all = new ArrayList();
			ArrayList childs = new ArrayList();
			ArrayList selectedChilds = new ArrayList();
			ArrayList allChilds = new ArrayList();
			Iterator it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction a = (ARTransaction)it.next();
				pdARTransaction.loadInfo(a);
				// A transaction whose parent is itself is an original: with child credits its ID
				// is reported and all its children noted, without them it and all its children are
				// reset directly. Any other transaction with a parent is a selected child credit.
				if (a.getParentARTransaction() != null) {
					if (a.getParentARTransaction().getID() == a.getID()) {
						// a is listed in the all transactions folder as a credit invoice, but a is an original transaction and is not a credit
						// the parent transaction can also be deleted in this artransaction folder
						childs = pdARTransaction.getAllChildTransactions(a.getID(), 0);
						if (childs != null && childs.size() > 0) {
							// the original transaction has child credit transactions that all need to be resetted later on
							result.add(Long.valueOf(a.getID()));
							// all childs need to be set as not exported
							// even if not all credits where selected, all childs have in the accountancy software to be set as not exported, 
							// included the childs that where not selected in the all window.
							childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
							if (childs == null) {
								childs = new ArrayList();
							}
							for(Iterator itC = childs.iterator();itC.hasNext();) {
								ARTransaction c = (ARTransaction)itC.next();
								allChilds.add(new ARTransaction(c.getID()));
							}
						} else {
							// no childs -> this is a child that is also parent and needs to be reset
							all.add(a);
							childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
							if (childs == null) {
								childs = new ArrayList();
							}
							for(Iterator itC = childs.iterator();itC.hasNext();) {
								ARTransaction c = (ARTransaction)itC.next();
								all.add(new ARTransaction(c.getID()));
								allChilds.add(new ARTransaction(c.getID()));
							}
						}
					} else {
						selectedChilds.add(Long.valueOf(a.getID())); 
					}
				} else {
					all.add(a);
				}
			}
			// Selected children already covered by a reported parent are dropped; any that remain
			// add the 0 marker.
			for(Iterator it1 = selectedChilds.iterator();it1.hasNext();) {
				long id = ((Long)it1.next()).longValue();
				ARTransaction a = new ARTransaction(id);
				if (allChilds.contains(a)) it1.remove();
			}
			if (selectedChilds != null && selectedChilds.size() > 0)
				result.add(Long.valueOf(0));
			pdARTransaction.resetExportedFlag(all, false);
		} else {
			pdARTransaction.resetExportedFlag(transactions, true);
			result = null;
		}

		if (result != null && result.size() == 0) {
			result = null;
		}
		return result;
	}


	// Add a message to the specified log file.
	public static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + "\r\n");		
	}
	
	// Show the message and add it to the log.
	// If proxyPL is null, the message is neither sent to the calling application nor added to the log.
	public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
		try {
			if (proxyPL == null) return;
			if (error) {
				proxyPL.setErrorMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
			addToLog(fw, message);
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
		}
	}
	
	public static void closeLog(FileWriter logProcessing) {
		try {
			if (logProcessing != null) logProcessing.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
		}
	}
	
	// Create a log file with the name of the calling date time added.
	// The name is defined in the following format "invoice_20050131_09h20.log"
	public static File createLogFile(String fileName) {
		// Format the log file name to append the current date and time.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		fileName += "_" + sdf.format(cal.getTime()) + ".log";
		// Append the path to the log file
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";	
		}
		// makeFolder creates the folder; the File returned is only a path, the log file itself is
		// not created here.
		HelperTools.makeFolder(folder);
	    // Open the log file
	    return new File(folder, fileName);
	}

	public void printAndExportStatement(CallbackObject pl
			, int sortOn
			, long minCustNo
			, long maxCustNo
			, long frequencyID
			, boolean includeZeroAmount
			, String minChainCode
			, String maxChainCode
			, long layoutID
			, long defaultBUId
			, Date cutOffDate
			, Date statementDate
			, Date printInvoiceDate
			, StatementGenerator sg
			, ProxyCallbackProgressListenerWithLogger proxyPL
			) throws ServerArchipelException {
		// Statement settings are read once and passed to the print and export process together
		// with the statement numbers held by pl.
		boolean exportToASCII = AppServer.getBooleanSettingValue("ASCIIPRINTSTATEMENT");
		int statementEmailAndPrint = AppServer.getIntSettingValue("STATEMENTEMAILANDPRINT");
		String pdfExportPath = AppServer.getStringSettingValue("PDFEXPORTPATH");
		int arAggingMethod = AppServer.getIntSettingValue("ARAGINGMETHOD");
		String reportPath = AppServer.getStringSettingValue("REPORT_PATH");
		StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
		// With a generator, the statements of the selection (customer, chain, frequency, layout
		// and business unit, at the cut-off and statement dates) are made first, as the
		// statements plant process does per business unit; the generator adds their numbers to
		// the callback object. Without one, the numbers pl holds already are printed.
		if (sg != null) {
			ProxyCallbackProgressListenerWithLogger generatorPL = proxyPL != null ? proxyPL
					: new ProxyCallbackProgressListenerWithLogger(pl, "GenerateStatements", "GenerateStatements", getSession(), true);
			sg.generateStatementsOnTrans(generatorPL, sortOn, cutOffDate, statementDate, minCustNo, maxCustNo, frequencyID, includeZeroAmount,
					minChainCode, maxChainCode, layoutID, defaultBUId, 0);
		}
		sgp.printAndExportStatements(proxyPL, statementEmailAndPrint, pdfExportPath, arAggingMethod, reportPath, pl.getProcessedObjects(), exportToASCII, printInvoiceDate, sortOn, true);
	}


	// The new header listing is a list of invoice lines that all have the same invoice header.
	// This method checks if all lines in the list have the same invoiceheaderID.
	public boolean checkInvoiceHeader(ArrayList pnlLines) {
		// An empty or missing list, or a first line without invoice header, is not valid
		if (pnlLines == null || pnlLines.size() == 0) return false;
		Iterator it = pnlLines.iterator();
		PackingNoteLine pnlLine = (PackingNoteLine)it.next();
		InvoiceHeader ih = pnlLine.getInvoiceHeader();
		if (ih == null) return false; 
		long prevLineInvoiceID = ih.getID();
		long lineInvoiceID = 0; 
		while (it.hasNext()) {
			pnlLine = (PackingNoteLine)it.next();
			lineInvoiceID = pnlLine.getInvoiceHeader().getID();
			// If all ID's are not the same then no valid list of lines
			if (prevLineInvoiceID != lineInvoiceID) return false;
		}
		return true;
	}


	//convert the \n in the string into actual new line
	public String formatStringWithNewLine(String s) {
		StringBuilder result = new StringBuilder("");
		// Splits on the two characters backslash and n and ends every piece with CRLF: the text
		// a\nb with a literal backslash becomes a, CRLF, b, CRLF.
		String[] ss = s.split("\\\\n");
		for (String line:ss) {
			ABSUtil.concatenateStringsToStringBuilder(result, new String[] { line, "\r\n" });
		}
		return result.toString();
	}
	


	public boolean isUNDERUSEPerWeek() throws ServerArchipelException {
		//Check if there is an UNDERUSE module
		//Check if the underuse method is 2
		//if both are true return true;
		int UNDERUSEmethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
		boolean hasUNDERUSEModule = AppServer.getInstance().hasModule("UNDERUSE");
		if (hasUNDERUSEModule) {
			if(UNDERUSEmethod == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a session for the business unit's plant and switches it to that business unit.
	 */
	public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
		Session ds = AppServer.getInstance().createDummySession(businessUnit.getPlant());
		ds.setBusinessUnit(businessUnit);
		return ds;
	}

	// Show the message and add it to the log.
	// If proxyPL is null, the message is not send to the calling application.
	// If fw is null, the message is not add to the log
	public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message, 3);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	// Show warning message and add it to the log.
	public void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message, 2);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}


	// Add a message to the specified log file. Also write it to the logger.
	public void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {
		// Without a priority, -1 is passed on.
		addToLog(fw, message, -1);
	}	

	// Add a message to the specified log file. Also write it to the logger.
	public void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
		// Each message also goes to the class logger at info level when enabled; file write errors
		// are only logged.
		if (logger.isInfoEnabled()) logger.info(message);
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
				
	}	

	// Show the message and add it to the log.
	// If proxyPL is null, the message is not send to the calling application.
	// If fw is null, the message is not add to the log
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message, 1);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}	
	}
	

	// Get a route control record for a route and date - for financial collection
	// Fill in the collections totals in the RouteControl parameter.
	// This is done by adding up all invoice lines that belong to this route control record.
	public RouteControl getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		long rcID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", Long.valueOf(routeID), "DRIVINGDATE", deliveryDate);
		RouteControl routecontrol = new RouteControl(rcID);
		pdRouteControl.load(routecontrol);
		pdPlant.load(routecontrol.getPlant());
		pdCurrency.load(routecontrol.getPlant().getCountry().getDefaultCurrency());

		// The computed invoice sums are copied into the route control's own total fields for plus
		// and minus adjustments, pay-this amounts, collections, undelivered and delayed COD.
		routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
		routecontrol.setTotalCodPlusAdj(routecontrol.getSumInvoicesTotalCODPlusAdj());
		routecontrol.setTotalCodMinusAdj(routecontrol.getSumInvoicesTotalCODMinusAdj());
		routecontrol.setTotalChargePlusAdj(routecontrol.getSumInvoicesTotalChargePlusAdj());
		routecontrol.setTotalChargeMinusAdj(routecontrol.getSumInvoicesTotalChargeMinusAdj());
		routecontrol.setTotalCodPayThisAmnt(routecontrol.getSumInvoicesCODPayThisAmnt());
		routecontrol.setTotalChargePayThisAmnt(routecontrol.getSumInvoicesChargePayThisAmnt());
		routecontrol.setTotalChargeCollections(routecontrol.getSumInvoicesTotalChargeCollections());
		routecontrol.setTotalCodUndelivered(routecontrol.getSumInvoicesTotalCODUndelivered());
		routecontrol.setTotalChargeUndelivered(routecontrol.getSumInvoicesTotalChargeUndelivered());
		routecontrol.setTotalCodDelayed(routecontrol.getSumInvoicesTotalCODDelayed());

		return routecontrol;
	}
}
