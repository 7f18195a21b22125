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

@Service
public class BillingService extends GenericService {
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

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	
	public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
		try {
			InvoiceHeader invoiceHeader = new InvoiceHeader(id);
			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
			// Refreshes the manual-maintenance state before the header is loaded. The header's
			// customer, debtor and tax data are filled in after that refresh.
			invoiceManualMaintenance.refreshDBInfoForManualIH();
			pdInvoiceHeader.load(invoiceHeader);
			pdCustomer.loadCustomerInfoForInvoice(invoiceHeader.getCustomer());
			// Payment terms are loaded only when the customer has a debtor with billing info;
			// otherwise they stay unloaded.
			if (invoiceHeader.getCustomer().getDebtor() != null && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null)
				pdPaymentTerms.loadInfo(invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
			pdCustomer.loadDebtorInfoForInvoice(invoiceHeader.getDebtor());
			invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID(), false, false, false, true));
			invoiceHeader.getCustomer().setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(invoiceHeader.getCustomer().getID()));
			if(invoiceHeader.getCustomer().getStates() != null){				
				pdStates.load(invoiceHeader.getCustomer().getStates());
			}
			if (invoiceHeader.getCustomer().getCityTaxAuthority() != null){				
				pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());
			}
			if(invoiceHeader.getCustomer().getCountyTaxAuthority() != null){				
				pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());
			}
			// For a client invoice, the client is reloaded by ID, but the name and number are
			// copied from the header. This keeps the values recorded on the invoice over the
			// current ones. Billing info is rebuilt from scratch, and the invoice date is copied
			// onto the client.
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
			// Contract purchase order data is read only when the CONTRACTPO module is enabled. The
			// purchase order is attached only for types 0 and 3.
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
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc) throws ServerArchipelException{
		return getStopForRouteControlAndCustomer(customer, rc, null);
	}
	
	/**
	 * Overload that keeps the route stop and invoice date null but passes the special-order flag
	 * through.
	 */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, boolean isSpecialOrder) throws ServerArchipelException {
		return getStopForRouteControlAndCustomer(customer, rc, null, null, isSpecialOrder);
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs) throws ServerArchipelException{
		return getStopForRouteControlAndCustomer(customer, rc, rs, null);
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop rs, Date invoiceDate) throws ServerArchipelException{
		return getStopForRouteControlAndCustomer(customer, rc, rs, invoiceDate, false);
	}
	
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, 
			RouteStop rs, Date invoiceDate, boolean isSpecialOrder) throws ServerArchipelException{
	   // Both the route control and the customer are required; if either is null the result is
	   // null and nothing is created.
	   if(rc == null || customer == null)
		   return null;
	   Stop stop = null;
	   SelectionCriteria sc = new SelectionCriteria();
	   sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
	   sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
	   if(rs != null)
		   sc.addCondition("routeStop", 1, Long.valueOf(rs.getID()), 9);
	   ArrayList allStops = pdStop.getCollection(sc);
	   // If nothing matches the specific route stop, the search is repeated with only route
	   // control and customer, so a stop on a different route stop can still be reused before a
	   // new one is created.
	   if(allStops == null || allStops.size() <= 0){
		   sc = new SelectionCriteria();
		   sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
		   sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
		   allStops = pdStop.getCollection(sc);
	   }
	   if(allStops != null && allStops.size() > 0){
		   // Sorting makes the pick deterministic; only the first stop after sorting is used and
		   // the rest are ignored.
		   Collections.sort(allStops, new Stop.MyStopComparator());
		   stop = (Stop)allStops.get(0);
		   // When an invoice date is given, the best stop is rejected if its route stop becomes
		   // active after that date or goes inactive on or before it. For example, active on the
		   // 1st and inactive on the 10th accepts an invoice dated from the 1st through the 9th.
		   // This returns null rather than trying the next stop or creating a new one.
		   if (stop != null && stop.getRouteStop() != null && invoiceDate != null
		        && (ABSUtil.compareSQLDates(stop.getRouteStop().getActiveDate(), invoiceDate) > 0
		             || ABSUtil.compareSQLDates(stop.getRouteStop().getInactiveDate(), invoiceDate) <= 0))
		       return null;
		   // A stop with status 2 must point to a move-to stop; without one the lookup aborts with
		   // a message naming the stop number, route number, driving date and customer number.
		   // With one, the original stop is still returned, but its move-to stop, route control
		   // and route are loaded so callers can follow it.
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
	   // No existing stop was found, so a new one is built. The route stop is looked up from the
	   // route control's route when the caller gave none.
	   if(rs == null)
		   rs = pdRouteStop.getRouteStopForCustomerForRoute(customer.getID(), rc.getRoute().getID(), null, invoiceDate);
	   stop = new Stop();
	   stop.setRouteControl(rc);
	   stop.setRouteStop(rs);
	   stop.setCustomer(customer);
	   if (rs != null){
		   stop.setStopNumber(rs.getStopNumber());
		   stop.setDeliveryPoint(rs.getDeliveryPoint());
		   stop.setContactPerson(rs.getContactPerson());
		   stop.setStopType(rs.getStopType());
		   stop.setDeliveryFee(rs.getDeliveryFee());
	   }
	   else
		   stop.setStopType(4);
	   // Services are set only for special orders and only while settlement is active for the
	   // current session.
	   if (isSpecialOrder && AppServer.getInstance().isSettlementActive(getSession()))
		   stop.setServices(1);
	   stop.setID(pdStop.create(stop, false));
	   stop.setHasContact(true);
	   // The new stop is committed here, inside a lookup method, so callers get a persisted ID
	   // even if they do not commit themselves.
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
	 * Orders soil count lines by product code, then finishing-method code, then by which count
	 * fields are set, and finally by size-definition code. Product, finishing method and size
	 * definition must be non-null, as must their codes.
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
            // next, put first the line whose total count is set (neither 0 nor -999)
            int qty1 = o1.getCounted();
            int qty2 = o2.getCounted();
            // A line whose total count is anything other than 0 or -999 sorts ahead; the check on
            // the first line wins, so when both lines carry a count the first is still placed
            // ahead.
            if (qty1 != 0 && qty1 != -999)
                return -1;
            if (qty2 != 0 && qty2 != -999)
                return 1;
            // next, the same for the keypad count
            qty1 = o1.getCountKeyPad();
            qty2 = o2.getCountKeyPad();
            if (qty1 != 0 && qty1 != -999)
                return -1;
            if (qty2 != 0 && qty2 != -999)
                return 1;
            // next, the same for the heavy soil count
            qty1 = o1.getCountHeavySoil();
            qty2 = o2.getCountHeavySoil();
            if (qty1 != 0 && qty1 != -999)
                return -1;
            if (qty2 != 0 && qty2 != -999)
                return 1;
            // next, the same for the clean return count
            qty1 = o1.getCountCleanReturn();
            qty2 = o2.getCountCleanReturn();
            if (qty1 != 0 && qty1 != -999)
                return -1;
            if (qty2 != 0 && qty2 != -999)
                return 1;
            // Finally, compare size defs
            SizeDefinition sz1 = o1.getSizeDefinition();
            SizeDefinition sz2 = o2.getSizeDefinition();
            return sz1.getCode().compareTo(sz2.getCode());
        }

        @SuppressWarnings("unused")
        private int compareNumbers(long n1, long n2) {
            if (n1 == n2)
                return 0;
            return (n1 < n2) ? -1 : 1;
        }
	    
	}
	
	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList data = null;
		Date refferenceDate = null;
		try {
			// The reference date travels inside the criteria as a long. It is taken out before the
			// AR query so the query does not filter on it. If it is absent, the reference date
			// stays null for aging.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
			if (co != null) {
				refferenceDate = ABSUtil.fromLongToDate((Long)co.value);
				sc.removeCondition(co);
			}
			data = getARTransForAragingControl(sc);
			// Empty or missing AR data yields an empty DTO rather than null; null is returned only
			// after a handled exception.
			if (data == null || data.size() == 0)
				return new ARAgingControlDTO();
			return populateAgeAmounts(data, refferenceDate );
		} catch (ServerArchipelException e) {			
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
}
