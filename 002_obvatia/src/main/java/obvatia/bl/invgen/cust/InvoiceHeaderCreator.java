/*
 * Builds unsaved invoice headers for a customer or for one of its clients, then saves finished
 * invoices with their lines. createInvoiceHeaderObject and createClientInvoiceHeader read
 * settings, invoice entities and global parameters from the calling generator and fill address,
 * billing period, contract, credit limit and payment terms from customer, debtor and client
 * billing data; fillClientInvoiceHeaderInfo later settles the client header's addresses. The
 * saving methods first check for lines, then saveHeaderAndLines sorts, renumbers and rounds the
 * lines through updateLineNumbers, puts the totals on the header and writes the header before each
 * line and its dependent rows. The invoiceDate field, set through setInvoiceDate, is shared by
 * both header builders.
 */
package obvatia.bl.invgen.cust;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceHeaderUS;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.comparator.ComparatorInvoiceLineSpecialCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.customer.IPDOveruseHistory;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDSQLease;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Creates the invoice header objects of the customer and client invoices (address, period,
 * payment terms, contract, ...) and saves invoice headers with their lines: the lines are sorted
 * by the sequence of their invoice line type, numbered and rounded, and the header totals are set.
 * Invoices are saved with the placeholder invoice number -999 until they are finalized.
 */
@Service
@Scope("prototype")
public class InvoiceHeaderCreator {

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Read once when the instance is built (prototype scope means one instance per lookup), so the
	 * default business unit and language below come from the session current at that moment.
	 */
	protected Session session = AppServer.getCurrentSession();
	/**
	 * Texts in the session language; its keys build the missing-address error in
	 * createInvoiceHeaderObject.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
			ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

	/**
	 * Data access used here to load billing comments, contracts, contact persons, client delivery
	 * notes and delivery points, and to create invoice headers, lines and their dependent rows.
	 */
	protected IPDCustomerBillingComment pdCustomerBillingComment;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	protected IPDContractCustomer pdContractCustomer;
	protected IPDContactPerson pdContactPerson;
	protected IPDClientDeliveryNote pdClientDeliveryNote;
	protected IPDDeliveryPoint pdDeliveryPoint;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;

	/* persistence of the records that are marked as invoiced with a saved invoice */
	protected IPDPackingNote pdPackingNote;
	protected IPDWeighingTicket pdWeighingTicket;
	protected IPDGarmentSalesHistory pdGarmentSalesHistory;
	protected IPDRepairHistory pdRepairHistory;
	protected IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected IPDIssueHistory pdIssueHistory;
	protected IPDEmblemHistory pdEmblemHistory;
	protected IPDMiscellaneousCharge pdMiscellaneousCharge;
	protected IPDOveruseHistory pdOveruseHistory;
	protected IPDSQLease pdSQLease;
	protected IPDSQStockCharge pdSQStockCharge;
	protected IPDWearerInventory pdWearerInventory;

	/** invoice date of the invoices created */
	private Date invoiceDate;

	/**
	 * A value set here wins over the global parameter's invoice date for customer headers, and is
	 * the fallback for client headers whose parameters carry no invoice date.
	 */
	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	/**
	 * Creates the invoice header of the customer from the invoice parameters (address, extra names,
	 * invoice business unit, type, period, route control, cluster) with the given invoice frequency.
	 */
	public InvoiceHeader createInvoiceHeaderObject(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, Customer customer,
			InvoiceParametersForCustomerDTO param, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		// Settings, entities and global parameters all come from the calling generator, so it must
		// be fully set up before a header is built.
		InvoiceSettingAndModulesReader settings = customerInvoiceGenerator.getSettingOrModule();
		InvoiceEntities invoiceEntities = customerInvoiceGenerator.getInvoiceEntities();
		Address address = param.getAddress();
		// Address fallback: parameter address, then the customer's invoice address, then the
		// debtor's; the null check further down stops the run when all three are missing.
		if (address == null)
			address = customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress();
		// Period dates come from the customer parameters, else from the invoice entities; a date
		// still missing after that becomes the invoice date, so a one-day period results when
		// neither source has dates.
		Date startDate = param.getStartDate() != null ? param.getStartDate() : invoiceEntities.getStartDate();
		Date endDate = param.getEndDate() != null ? param.getEndDate() : invoiceEntities.getEndDate();
		Date invoiceDate = this.invoiceDate != null ? this.invoiceDate : customerInvoiceGenerator.getGlobalParam().getInvoiceDate();
		if (startDate == null)
			startDate = invoiceDate;
		if (endDate == null)
			endDate = invoiceDate;
		// Only periodical invoice parameters can ask for revenue invoices; any other parameter
		// type gives document type 1 below.
		boolean generateRevenueInvoices = customerInvoiceGenerator.getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO
				&& ((InvoiceParametersForPeriodicalInvoiceDTO) customerInvoiceGenerator.getGlobalParam()).isGenerateRevenueInvoices();
		RouteControl routeControl = param.getRouteControl();
		RouteStop routeStop = param.getRouteStop();
		Stop stop = param.getStop();
		// No business unit in the parameters means the invoice is made by the current business
		// unit of the session.
		BusinessUnit invoiceBU = param.getInvoiceBU() != null ? param.getInvoiceBU() : session.getCurrentBusinessUnit();
		int invoiceType = param.getInvoiceType();
		Cluster cluster = param.getCluster();
		String extraName1 = param.getExtraName1();
		String extraName2 = param.getExtraName2();


       // move the start date back to the previous garment delivery day
       if(settings.isModuleCUSTOMERAUDITREPORTS()){
           // Only garment delivery days of type 'B' count, taken in their stored list order as the
           // order of the week, and their day numbers are compared directly with the number from
           // getABSDayOfWeek.
           ArrayList deliveryDaysG = customer.getGarmentDeliveryDays();
           int day = ABSUtil.getABSDayOfWeek(startDate);

           if(deliveryDaysG!=null && deliveryDaysG.size()>0){
               Iterator it =deliveryDaysG.iterator();
               DeliveryDay dd;
               byte previousday = -1;
               boolean startdateShouldBeChanged = false;
               // previousday holds the last type 'B' day seen before the matching day; the
               // continue keeps the matching day itself from ever becoming previousday.
               while(it.hasNext()){
                   dd = (DeliveryDay)it.next();
                   if(dd.getDeliveryType()!='B') continue;
                       if(dd.getDayNumber()==day){
                           startdateShouldBeChanged = true;
                       if(previousday!=-1){
                           // Earlier delivery day in the list: with delivery days 2 and 5 and a
                           // start on day 5, the start moves back 5 - 2 = 3 days and the flag is
                           // cleared so nothing moves it again.
                           startDate = ABSUtil.getDatePlusDays(startDate, -(day-previousday));
                           startdateShouldBeChanged = false;
                       }
                       continue;
                   }
                   previousday = dd.getDayNumber();
               }
               // The matching day came first in the list, so the previous delivery lies in the
               // week before: with days 2 and 5 and a start on day 2, previousday ends as 5 and
               // the start moves back 7 - 5 + 2 = 4 days; with no other delivery day it moves back
               // a full week.
               if(startdateShouldBeChanged){
                   Date startDateForSetting = null;
                   if(previousday==-1)
                       startDateForSetting = ABSUtil.getDatePlusDays(startDate, -7);
                   else
                       startDateForSetting = ABSUtil.getDatePlusDays(startDate, -(7-previousday+day));

                   // The moved start date is used only when compareSQLDates puts the customer's
                   // inactive date on or after it.
                   if(ABSUtil.compareSQLDates(customer.getDateInactive(), startDateForSetting)>=0)
                       startDate = startDateForSetting;
               }
           }
       }

       // Thrown before any header exists; the message names the debtor number between two resource
       // bundle texts.
       if(address==null)
           throw new ServerArchipelException(res.getString("Customer1")+" "+customer.getDebtor().getNumber()+" "+res.getString("has_no_invoice_address"));
       // These settings overwrite the legal names on the debtor and customer objects passed in, so
       // the caller sees the changed names after this method returns.
       if(!settings.isUseLegalNameBillTo())
           customer.getDebtor().setLegalName(customer.getDebtor().getName());
       if(!settings.isUseLegalNameDelTo())
           customer.setLegalName(customer.getName());

       // Billing comment and contracts are looked up for the invoice date, not for the period; the
       // master account contract is read only when that module is on.
       CustomerBillingComment  custBillingComment     = pdCustomerBillingComment.loadInvoiceComment(customer.getID());
       ContractsPerCustomer    custContract           = pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceDate);
       ContractCustomer        custContractMasterAcc  = null;
       if(settings.isModuleModuleMasterAccountManagement())
           custContractMasterAcc     = pdContractCustomer.getActiveContractCustomer(customer.getID(), invoiceDate);

       InvoiceHeader invoiceHeader = new InvoiceHeader();
       // Document type 4 marks a revenue invoice and 1 a normal customer invoice; the client
       // builder uses 5 and 3.
       invoiceHeader.setDocumentType(generateRevenueInvoices?4:1);
       invoiceHeader.setInvoiceNumber(-999L);
       invoiceHeader.setInvoiceDate(invoiceDate);
       invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
       invoiceHeader.setDebtor(customer.getDebtor());
       invoiceHeader.setCustomer(customer);
       invoiceHeader.setHouseNumber(address.getHouseNr());
       invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
       invoiceHeader.setAddress(address);

       invoiceHeader.setInvoiceFrequency(invoiceFrequency);
       // A direct run (passed frequency ID 0) that does not invoice all services gets no period at
       // all; the branches after it test the customer's own frequency, not the one passed in.
       if (invoiceFrequency.getID() == 0L && !invoiceEntities.isDirectInvoiceAllServices()) {
           invoiceHeader.setStartYear(0);
           invoiceHeader.setEndYear(0);
           invoiceHeader.setStartMonth(0);
           invoiceHeader.setEndMonth(0);
           invoiceHeader.setStartWeek(0);
           invoiceHeader.setEndWeek(0);
       } else if (customer.getInvoiceFrequency().getID() < 100L) {
           // Customer frequency IDs below 100 give a week period: week numbers with the years from
           // getYearNumberOfWeek, and month fields zero.
           invoiceHeader.setStartMonth(0);
           invoiceHeader.setEndMonth(0);
           invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
           invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
           invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
           invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
        }else if (settings.isCustomerBNL()
        		   && customer.getInvoiceFrequency().getID() >= 110L
        		   && customer.getInvoiceFrequency().getID() <= 170L
                   && customer.getInvoiceFrequency().getID() != 115L
                   && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
                   && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
               // BNL customers with a frequency ID from 110 to 170 other than 115, a passed
               // frequency for which isMonthlyPrice1 is false, and rent period 1 or 2 get both
               // weeks and months; e.g. customer and passed frequency 120 with rent period 1 fill
               // both, while 121 drops to the month-only branch below.
               invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
               invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
               invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
               invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
               invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
               invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }else{
            // All other frequencies give a month period with years from getYearNumberOfMonth and
            // week fields zero.
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
            invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }

       invoiceHeader.setRouteControl(routeControl);
       invoiceHeader.setRouteStop(routeStop);
       invoiceHeader.setStop(stop);

       // Send-invoice-to 1 takes the debtor's invoice contact person; any other value takes the
       // customer's.
       invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(customer.getSendInvoiceTo()==1?customer.getDebtor().getID():customer.getID()));
       invoiceHeader.setEmailStatus(0);
       invoiceHeader.setInvoiceType(invoiceType);
       invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
       invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
       // The status comes from the status map under key "1"; client and credit headers use the
       // same key.
       invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("1"));
       invoiceHeader.setAdjustmentReason(null);

       invoiceHeader.setTotalMinusAdjustment(0);
       invoiceHeader.setTotalPlusAdjustment(0);
       invoiceHeader.setExported(false);

       invoiceHeader.setCurrency(customer.getCurrency());

       // The billing comment is printed only when the invoice date lies within its start and end
       // dates, both inclusive.
       if(custBillingComment!=null
          && ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0
          && ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
       	   invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
       else
           invoiceHeader.setInvoiceComments(null);

       // With the EXPORTINVOICESSMG module, invoices of frequency 0 or 5 get today's system date
       // as external print date.
       if (settings.hasModule("EXPORTINVOICESSMG") && invoiceFrequency != null && (invoiceFrequency.getID() == 0L || invoiceFrequency.getID() == 5L)) {
           invoiceHeader.setExternalPrintDate(new java.sql.Date(System.currentTimeMillis()));
       } else {
           invoiceHeader.setExternalPrintDate(null);
       }

       // Master account customers with contract usage 1 take order number, code and dates from the
       // master account contract; the end date is the earlier of its end date and the customer
       // contract's inactive date, or its own end date when the customer has no active contract.
       if(settings.isModuleModuleMasterAccountManagement() && customer.getContractUsage() == 1){

           if(custContractMasterAcc !=null){
               invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
               invoiceHeader.setContractCode(custContractMasterAcc.getCode());
               invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
               if(custContract != null){
                   invoiceHeader.setContractEndDate((ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive())<=0) ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());
               }else{
                   invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
               }
           }else{
               invoiceHeader.setPurchaseOrder(null);
               invoiceHeader.setContractCode(null);
               invoiceHeader.setContractStartDate(null);
               invoiceHeader.setContractEndDate(null);
           }
       }else{
           // Otherwise the customer's contract active on the invoice date fills the contract
           // fields; without one they are all null.
           if(custContract != null){
               invoiceHeader.setContractCode(custContract.getCode());
               invoiceHeader.setContractStartDate(custContract.getDateActive());
               invoiceHeader.setContractEndDate(custContract.getDateInactive());
               invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());
           }else{
               invoiceHeader.setPurchaseOrder(null);
               invoiceHeader.setContractCode(null);
               invoiceHeader.setContractStartDate(null);
               invoiceHeader.setContractEndDate(null);
           }
       }
       // A positive credit squeeze percentage of the debtor wins; zero or less falls back to the
       // payment discount of the debtor's payment terms.
       if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0)
           invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
       else
           invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       invoiceHeader.setConvertedFromLegacy(false);

       // With FILLCLUSTER and no cluster in the parameters, CLUSTERSELECTION 1 takes the
       // customer's invoice cluster and any other value the debtor's; a cluster given in the
       // parameters is always kept.
       if(settings.getBooleanSystemSetting("FILLCLUSTER") && cluster == null)
           invoiceHeader.setCluster(settings.getIntSystemSetting("CLUSTERSELECTION") == 1?customer.getInvoiceCluster():customer.getDebtor().getInvoiceCluster());
       else
           invoiceHeader.setCluster(cluster);

       invoiceHeader.setStartDate(startDate);

       invoiceHeader.setEndDate(endDate);

       invoiceHeader.setExtraName1(extraName1);
       invoiceHeader.setExtraName2(extraName2);

       // The parent header ID gets -999 like the invoice number; the client builder sets the same.
       invoiceHeader.setParentInvoiceHeaderID(-999L);

       invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
       invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
       // This runs before the due date is set below, so [DUEDATE] takes the header's due date as
       // it stands at this point, and [INVOICENR] becomes [INV-NO] because the number is still
       // -999.
       if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null)
           invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(),invoiceHeader));
           else
           invoiceHeader.setPaymentTermsDescription("");


       invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
       invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

       invoiceHeader.setDeliveryAddress(customer.getVisitAddress());

       // Only with the US tax definition does the header get a US part carrying the customer's tax
       // states and its city and county tax authorities.
       if("US".equals(settings.getTaxDefinition())){
           InvoiceHeaderUS invoiceHeaderUS = new InvoiceHeaderUS();
           invoiceHeaderUS.setTaxStates(customer.getStates());
           invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
           invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());
           invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
       }


   //setting payment due date for invoice header
       Date referenceDate = invoiceHeader.getInvoiceDate();
       // The payment terms type picks the due date rule below; netPaymentMonths is used only by
       // type 3 and by the final else branch.
       int netPaymentMonths = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentMonths();
       int paymentTermsType = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType();
       // Document type 2 with a negative prebilled amount, type 0 terms or a negative pay-this
       // amount all make the invoice date the due date; in this method the document type is 1 or
       // 4, so the first test does not apply here.
       if (invoiceHeader.getDocumentType() == 2 && invoiceHeader.getPreBilledAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
       } else if (paymentTermsType == 0 || invoiceHeader.getPayThisAmount() < 0) {
        invoiceHeader.setPaymentTermsDueDate(referenceDate);
       }else {
           // Types 1, 2, 3 and 5 have their own rules; every other non-zero type falls to the last
           // branch, which starts from the last day of the invoice month.
           if (paymentTermsType == 1) {
               // invoice + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(referenceDate, invoiceHeader.getNetPaymentDays()));

           } else if (paymentTermsType == 2 ) {
               // Last day of the invoice month + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(referenceDate), invoiceHeader.getNetPaymentDays()));

           }else if (paymentTermsType == 3) {
               // invoice + number of months + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDatePlusMonths(referenceDate, netPaymentMonths), invoiceHeader.getNetPaymentDays()));

           } else if (paymentTermsType == 5) {
               // Last day of the month of (invoice + number of days) = due date
               Date paymentTermsDueDate = ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusDays(referenceDate, invoiceHeader.getNetPaymentDays()));
               // Example for type 5 with 14 net days and an invoice on the 20th of a 30-day month:
               // 20 + 14 reaches the 4th of the next month, so the due date is the last day of
               // that next month.
               invoiceHeader.setPaymentTermsDueDate(paymentTermsDueDate);

           } else {
               // Last day of the month that is number of months after the invoice month + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusMonths(ABSUtil.getDateLastDayOfMonth(referenceDate), netPaymentMonths)), invoiceHeader.getNetPaymentDays()));
           }
       }

       // Invoice type 7 marks the header as containing residential service; client headers set
       // this in every case.
       if(invoiceType==7) invoiceHeader.setContainResidentialService(1);

       invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());


		return invoiceHeader;
	}

	/**
	 * Creates the invoice header of a client (resident or private person) of the customer.
	 */
	public InvoiceHeader createClientInvoiceHeader(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, Customer customer,
			InvoiceParametersForClientDTO param, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		// As for customer headers, settings, entities and global parameters come from the
		// generator passed in.
		InvoiceSettingAndModulesReader settings = customerInvoiceGenerator.getSettingOrModule();
		InvoiceEntities invoiceEntities = customerInvoiceGenerator.getInvoiceEntities();
		Client client = param.getClient();
		ClientContactPerson clientContactPerson = param.getClientContactPerson();
		// Address and extra names come as a pair from the customer when it has its own invoice
		// address, else from the debtor; fillClientInvoiceHeaderInfo may replace the address
		// later.
		Address address = customer.getInvoiceAddress() != null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress();
		String extraName1 = customer.getInvoiceAddress() != null ? customer.getExtraname1() : customer.getDebtor().getExtraname1();
		String extraName2 = customer.getInvoiceAddress() != null ? customer.getExtraname2() : customer.getDebtor().getExtraname2();
		BusinessUnit invoiceBU = param.getInvoiceBU() != null ? param.getInvoiceBU() : session.getCurrentBusinessUnit();
		int invoiceType = param.getInvoiceType();
		// Client parameters come first, then the invoiceDate field; start and end dates default to
		// the result, so with neither set all three stay null.
		Date invoiceDate = param.getInvoiceDate() != null ? param.getInvoiceDate() : this.invoiceDate;
		Date startDate = param.getStartDate() != null ? param.getStartDate() : invoiceDate;
		Date endDate = param.getEndDate() != null ? param.getEndDate() : invoiceDate;
		boolean generateRevenueInvoices = customerInvoiceGenerator.getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO
				&& ((InvoiceParametersForPeriodicalInvoiceDTO) customerInvoiceGenerator.getGlobalParam()).isGenerateRevenueInvoices();
		// A cluster is taken only from periodical invoice parameters; any other run leaves it
		// null.
		Cluster cluster = customerInvoiceGenerator.getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO
				? ((InvoiceParametersForPeriodicalInvoiceDTO) customerInvoiceGenerator.getGlobalParam()).getCluster() : null;
		// a client invoice of a direct batch run is a client invoice of type 1
		int clientInvoiceType = invoiceFrequency != null && invoiceFrequency.getID() == 0L ? 1 : 0;

		if (!settings.isUseLegalNameDelTo())
			customer.setLegalName(customer.getName());

		CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(customer.getID()); 

		ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceDate);

		InvoiceHeader invoiceHeader = new InvoiceHeader();

		// 5 marks a client revenue invoice, 3 a normal client invoice.
		invoiceHeader.setDocumentType(generateRevenueInvoices ? 5 : 3);
		invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setInvoiceDate(invoiceDate);
		invoiceHeader.setInvoiceBusinessUnit(invoiceBU);

		invoiceHeader.setDebtor(customer.getDebtor());
		invoiceHeader.setCustomer(customer);

		// The house number is 0 here; fillClientInvoiceHeaderInfo also clears the house number of
		// the address it finally chooses.
		invoiceHeader.setHouseNumber(0);
		invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
		invoiceHeader.setAddress(address);

		invoiceHeader.setInvoiceFrequency(invoiceFrequency);

		// Same period rules as for customer headers: a direct run without all services gets no
		// period, customer frequency below 100 weeks, the BNL case weeks and months, all others
		// months.
		if (invoiceFrequency.getID() == 0 && !invoiceEntities.isDirectInvoiceAllServices()) {
			invoiceHeader.setStartYear(0);
			invoiceHeader.setEndYear(0);

			invoiceHeader.setStartMonth(0);
			invoiceHeader.setEndMonth(0);

			invoiceHeader.setStartWeek(0);
			invoiceHeader.setEndWeek(0);
		} else if (customer.getInvoiceFrequency().getID() < 100) {
			invoiceHeader.setStartMonth(0);
			invoiceHeader.setEndMonth(0);

			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));

			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));

		} else if (settings.isCustomerBNL() && customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170 && customer.getInvoiceFrequency().getID() != 115 &&
				!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
			
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
			
			invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
			invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
			
			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
			
		} else {
			invoiceHeader.setStartWeek(0);
			invoiceHeader.setEndWeek(0);

			invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
			invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));

			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
		}

		// Client invoices carry no route control, route stop or stop.
		invoiceHeader.setRouteControl(null);
		invoiceHeader.setRouteStop(null);
		invoiceHeader.setStop(null);

		// The contact person is a new, unsaved object copying name, e-mail and phone of the client
		// contact person; without one the header has no contact person.
		ContactPerson dummyContactPerson = null;
		if (clientContactPerson != null)
		{
			dummyContactPerson = new ContactPerson();	
			dummyContactPerson.setName(clientContactPerson.getName());
			dummyContactPerson.setEMail(clientContactPerson.getEmail());
			dummyContactPerson.setPhone((clientContactPerson.getPhone()));
		}
		invoiceHeader.setContactPerson(dummyContactPerson);

		invoiceHeader.setEmailStatus(0);

		invoiceHeader.setInvoiceType(invoiceType);

		// The collection type comes from the client's billing info, not from the customer's
		// payment method as on customer headers.
		invoiceHeader.setOriginalCollectionType(client.getBillingInfo().getPaymentType());
		invoiceHeader.setRealCollectionType(client.getBillingInfo().getPaymentType());

		invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("1"));
		invoiceHeader.setAdjustmentReason(null);
		invoiceHeader.setTotalMinusAdjustment(0);
		invoiceHeader.setTotalPlusAdjustment(0);

		invoiceHeader.setExported(false);
		invoiceHeader.setCurrency(customer.getCurrency());
		
		if (custBillingComment != null && 
				ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && 
				ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
			invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
		else invoiceHeader.setInvoiceComments(null);

		// Contract code and dates are set only when the contract found for the invoice date is
		// also active on today's system date; otherwise only the code is cleared. The purchase
		// order is never taken over on client headers.
		if (custContract != null)
		{
			if (custContract.isActive(new Date(System.currentTimeMillis())))
			{
				invoiceHeader.setContractCode(custContract.getCode());
				invoiceHeader.setContractStartDate(custContract.getDateActive());
				invoiceHeader.setContractEndDate(custContract.getDateInactive());
			}
			else
				invoiceHeader.setContractCode(null);

			invoiceHeader.setPurchaseOrder(null);
		}
		else
		{
			invoiceHeader.setPurchaseOrder(null);
			invoiceHeader.setContractCode(null);
		}

		// Order of the credit limit: squeeze percentage of the client's invoice category, then
		// that of the debtor, then the payment discount of the category's payment terms, then that
		// of the debtor's payment terms.
		if(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()>0 )
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
		else  if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()>0)
			invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
		else if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
		else invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
		
		invoiceHeader.setConvertedFromLegacy(false);
		// FILLCLUSTER here always takes the debtor's invoice cluster; CLUSTERSELECTION is not read
		// for client headers.
		if(settings.getBooleanSystemSetting("FILLCLUSTER") && cluster==null)
			invoiceHeader.setCluster(customer.getDebtor().getInvoiceCluster());
		else invoiceHeader.setCluster(cluster);
		invoiceHeader.setStartDate(startDate);
		invoiceHeader.setEndDate(endDate);

		invoiceHeader.setExtraName1(extraName1);
		invoiceHeader.setExtraName2(extraName2);
		invoiceHeader.setParentInvoiceHeaderID(-999);

		// Discount days follow the category's payment terms when present; net payment days always
		// come from the debtor's payment terms.
		if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
		else invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());

		// Visit address is the default delivery address
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());


		// Every client header is marked residential, whatever its invoice type.
		invoiceHeader.setContainResidentialService(1);

		// Terms type, description and discounts all come from one source: the client's invoice
		// category terms when they exist, else the debtor's. No due date is computed in this
		// method.
		if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
		{
			invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());

			if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()) !=null)			
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else invoiceHeader.setPaymentTermsDescription("");

			invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
		}
		else {
			invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());

			if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null)
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else invoiceHeader.setPaymentTermsDescription("");

			invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		}

		invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());


		// The client part of the header; client invoice type 1 for a direct batch run is written
		// only then, other runs leave the field at its default.
		InvoiceHeaderClient invoiceHeaderClient = new InvoiceHeaderClient();
		invoiceHeaderClient.setClient(client);
		invoiceHeaderClient.setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
		if (clientInvoiceType == 1)
			invoiceHeaderClient.setClientInvoiceType(clientInvoiceType);

		// Client type 0 for residents, 1 for private persons with a delivery point, 2 for those
		// without; other client classes leave it unset.
		if (client instanceof ClientResident)
			invoiceHeaderClient.setClientType(0);
		else if (client instanceof ClientPrivatePerson)
		{
			if (((ClientPrivatePerson)client).getDeliveryPoint() != null)
				invoiceHeaderClient.setClientType(1);
			else
				invoiceHeaderClient.setClientType(2);
		}

		invoiceHeader.setInvoiceHeaderClient(invoiceHeaderClient);

		invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

		return invoiceHeader;
	}

	/**
	 * Completes the client invoice header before it is saved: the invoice and delivery address
	 * follow where the client wants the invoice sent to, the client name is taken from the latest
	 * client delivery note.
	 */
	public void fillClientInvoiceHeaderInfo(InvoiceHeader invoiceHeader, ClientDeliveryNote latestClientDeliveryNote, Client client,
			Customer customer, ClientContactPerson clientContactPerson) throws ServerArchipelException {
		// loadInfo reloads the delivery note; its invoice line is kept aside and put back so the
		// link set during generation survives the reload.
		if (latestClientDeliveryNote != null){
			InvoiceLine invLine = latestClientDeliveryNote.getInvoiceLine();
			pdClientDeliveryNote.loadInfo(latestClientDeliveryNote);
			latestClientDeliveryNote.setInvoiceLine(invLine);
		}
		Address address = null;
		Address deliveryAddress = null;
		// Private person without a delivery point at a customer with customerClients 1 and a
		// latest delivery note: the invoice address is built from that note with "-" for an empty
		// zip code or city, and the delivery address is a placeholder of dashes.
		if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() == null && latestClientDeliveryNote != null)
		{
			address = new Address();
			address.setStreet(latestClientDeliveryNote.getStreet());
			address.setStreet2(null);
			address.setZipCode(latestClientDeliveryNote.getZipCode()!=null ? latestClientDeliveryNote.getZipCode() : "");
			if (address.getZipCode()  == null || address.getZipCode().trim().equals(""))
				address.setZipCode("-");
			address.setCity(latestClientDeliveryNote.getCity());
			if (address.getCity()  == null || address.getCity().trim().equals(""))
				address.setCity("-");
			address.setState(latestClientDeliveryNote.getState());
			address.setCounty(null);
			
			// No real delivery address: placeholder values
			deliveryAddress = new Address();
			deliveryAddress.setStreet(null);
			deliveryAddress.setStreet2(null);
			deliveryAddress.setZipCode("-");
			deliveryAddress.setCity("-");
			deliveryAddress.setState(null);
			deliveryAddress.setCounty(null);
			invoiceHeader.setDeliveryAddress(deliveryAddress);
		}
		else if (client.getBillingInfo().getSendInvoiceTo() == 0)
		{
			// Send-invoice-to 0 keeps the address set when the header was created.
			address = invoiceHeader.getAddress();
		}
		else if (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null && clientContactPerson.getAddress() != null)
		{
			// Send-invoice-to 1 with an addressed contact person: the invoice goes to the contact
			// person's address. A delivery point is only found for residents when customerClients
			// is 0, and its address replaces the delivery address only when it is not null.
			address = clientContactPerson.getAddress();
			// Delivery address
			DeliveryPoint deliveryPoint = null;
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
				deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint(); 
			pdDeliveryPoint.load(deliveryPoint);
			deliveryAddress = deliveryPoint.getDeliveryAddress();
			if (deliveryAddress != null) {
				invoiceHeader.setDeliveryAddress(deliveryAddress);
			}
		}                     
		else if (client.getBillingInfo().getSendInvoiceTo() == 2 || 
				client.getBillingInfo().getSendInvoiceTo() == 1 && (clientContactPerson == null || clientContactPerson.getAddress() == null)) 
		{

			// Send-invoice-to 2, or 1 without a contact address: the delivery point of the
			// resident's room or of the private person gives both invoice and delivery address, so
			// one must be found for getDeliveryAddress to be called.
			DeliveryPoint deliveryPoint = null;
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
				deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson) 
				deliveryPoint = ((ClientPrivatePerson) client).getDeliveryPoint();

			pdDeliveryPoint.load(deliveryPoint);

			address = deliveryPoint.getDeliveryAddress();

			deliveryAddress = deliveryPoint.getDeliveryAddress();
			if (deliveryAddress != null)
				invoiceHeader.setDeliveryAddress(deliveryAddress);
		} 
		// House number and extension are cleared on the chosen address object itself, which may be
		// the header's existing address or the contact person's address. When no branch above
		// matches, the header address becomes null.
		if (address != null)
		{
			address.setHouseNr(0);
			address.setHouseNrExt(null);
		}
		invoiceHeader.setAddress(address);

		// The client's name is overwritten on the client object with the name on the latest
		// delivery note.
		if (latestClientDeliveryNote != null)
			invoiceHeader.getInvoiceHeaderClient().getClient().setName(latestClientDeliveryNote.getName());
		// Residents also get the room number of their department room on the header.
		if (client instanceof ClientResident)
			invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());

	}

	/**
	 * Saves an EU invoice: sorts, numbers and rounds the lines (the special charge line with code
	 * codeSP after the other special charge lines), sets the totals and saves header and lines.
	 * Returns null for an invoice without lines.
	 */
	public InvoiceHeader createInvoiceHeaderAndLinesEU(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, String codeSP) throws ServerArchipelException {
		// No lines means nothing is saved and the caller gets null.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty())
			return null;
		saveHeaderAndLines(invoiceHeader, invoiceEntities, customerInvoiceGenerator.getSettingOrModule(), codeSP);
		return invoiceHeader;
	}

	/**
	 * Saves a US (direct) invoice: as createInvoiceHeaderAndLinesEU, without a special charge code.
	 */
	public InvoiceHeader createInvoiceUS(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty())
			return null;
		// The generator is read from the session cache under "CustomerInvoiceGenerator", so one
		// must be stored there before this call; only its settings are used.
		AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator = (AbstractCustomerInvoiceGenerator<?>) obvatia.util.SessionCache
				.getSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
		saveHeaderAndLines(invoiceHeader, invoiceEntities, customerInvoiceGenerator.getSettingOrModule(), null);
		return invoiceHeader;
	}

	/**
	 * Saves the credit invoice of the loss credits of a route control (US): the loss credit lines
	 * made on the copy of the invoice header. Returns null when there are none.
	 */
	public InvoiceHeader createCreditInvoiceRouteControlUS(InvoiceEntities invoiceEntities, InvoiceHeader creditInvoiceHeader,
			InvoiceParametersForCustomerDTO param, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
		// A null credit header or one without loss credit lines saves nothing and returns null.
		if (creditInvoiceHeader == null || creditInvoiceHeader.getInvoiceLines() == null || creditInvoiceHeader.getInvoiceLines().isEmpty())
			return null;
		creditInvoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("1"));
		// Invoice type 4 and the route data of the parameters are put on the credit header before
		// it is saved like a direct US invoice.
		creditInvoiceHeader.setInvoiceType(4);
		creditInvoiceHeader.setStop(param.getStop());
		creditInvoiceHeader.setRouteStop(param.getRouteStop());
		creditInvoiceHeader.setRouteControl(param.getRouteControl());
		return createInvoiceUS(creditInvoiceHeader, invoiceEntities);
	}

	private void saveHeaderAndLines(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, InvoiceSettingAndModulesReader settings,
			String codeSP) throws ServerArchipelException {
		// The decimals of the invoice currency set the rounding of every line and of the totals.
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		// updateLineNumbers sorts the header's own line list in place, renumbers and rounds the
		// lines and returns the sum of the extended lines other than type ID 14; that sum is
		// rounded again.
		double amount = updateLineNumbers(invoiceHeader.getInvoiceLines(), decimals, codeSP, invoiceEntities.getInvoiceLineSequences(), settings);
		amount = ABSUtil.round(amount, decimals);

		// Example: extended lines of 10.00 (ordinary type), 2.10 (type ID 14) and 1.50 (type ID
		// 18) give a total of 11.50 and an amount without VAT of 10.00.
		double amountNoVat = 0;
		for (Iterator<?> itLine = invoiceHeader.getInvoiceLines().iterator(); itLine.hasNext();) {
			InvoiceLine invoiceLine = (InvoiceLine) itLine.next();
			// Lines not extended and the tax types 14 and 18 are left out of the amount without VAT.
			if (invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14L
					&& invoiceLine.getInvoiceLineType().getID() != 18L) {
				amountNoVat += invoiceLine.getAmount();
			}
		}
		invoiceHeader.setTotalAmountExclVAT(ABSUtil.round(amountNoVat, decimals));

		invoiceHeader.setInvoiceNumber(-999);
		// Prebilled and pay-this amounts both start at the rounded total; payment method 1 also
		// books it as cash collected.
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		if (invoiceHeader.getCustomer().getPaymentMethod() == 1)
			invoiceHeader.setCashCollected(amount);
		// A positive rounding setting lets the header round its EU amounts after the totals are
		// set.
		if (settings.getRoundTotalAmntInvoice() > 0)
			invoiceHeader.roundEUAmounts(settings.getRoundTotalAmntInvoice());

		// The header is created before its lines; the cost center, report and addition rows of
		// each line use the line's ID, read after the line is created.
		pdInvoiceHeader.create(invoiceHeader);
		for (Iterator<?> itInvLines = invoiceHeader.getInvoiceLines().iterator(); itInvLines.hasNext();) {
			InvoiceLine invoiceLine = (InvoiceLine) itInvLines.next();
			pdInvoiceLine.create(invoiceLine);
			// the rows per cost center and week of the line, as BillingService writes them for a
			// credit invoice: the corrections of in-advance periods read the billed weeks back
			pdInvoiceLine.createCostCenterInvoiceLines(invoiceLine.getID(), invoiceLine.getAllCostCenterInvoiceLines());
			pdInvoiceLine.createCostCenterReport(invoiceLine.getID(), invoiceLine.getAllCostCenterReportLines());
			pdInvoiceLine.createInvoiceLineAddition(invoiceLine.getID(), invoiceLine.getAllInvoiceLineAdditions());
		}
	}

	/**
	 * A type without a sequence counts as 0, as in ComparatorInvoiceLineSpecialCode.
	 */
	private static int sequenceOf(Map<Integer, Integer> invoiceLineSequences, int type) {
		Integer sequence = invoiceLineSequences == null ? null : invoiceLineSequences.get(type);
		return sequence == null ? 0 : sequence;
	}

	/**
	 * Sorts the lines and numbers them: lines of type 18 from 9500, special charge (16) and
	 * minimum (17) lines in the 8000 and 9000 ranges (the type with the lower sequence first), the
	 * others from 1. Rounds the line amounts and returns the total of the extended lines.
	 */
	@SuppressWarnings("unchecked")
	private double updateLineNumbers(ArrayList invoiceLines, int decimals, String spChargeAppliedToSpecialCharge,
			Map<Integer, Integer> invoiceLineSequences, InvoiceSettingAndModulesReader settings) {
		// The sort follows sequences keyed by type number, while the numbering below tests the
		// line type ID for 14, 16, 17 and 18.
		Collections.sort(invoiceLines, new ComparatorInvoiceLineSpecialCode(invoiceLineSequences, spChargeAppliedToSpecialCharge));
    int newLineNumber = 0;
    int lastLineNumber = 0;
    int lastType = 0;
    // lines of types 16, 17 and 18 are numbered in their own ranges; all other lines use this counter
    int normal_sequence = 0;
    double amount = 0;
    Iterator it = invoiceLines.iterator();
    while ( it.hasNext() ) {
      InvoiceLine invoiceLine = (InvoiceLine) it.next();

      // A new number is handed out when the original line number or the type number differs from
      // the previous line's; lastLineNumber and lastType start at 0, so a first line with number 0
      // and type 0 takes the branches below instead.
      if ( ( lastLineNumber != invoiceLine.getLineNumber() ) || ( lastType != invoiceLine.getInvoiceLineType().getType() ) ) {
        // Ordinary lines take the next normal_sequence value; lines of type ID 16, 17 or 18 take
        // one more than the last number given, which the range floors below may then raise.
        if ( ( invoiceLine.getInvoiceLineType().getID() != 18 ) && ( invoiceLine.getInvoiceLineType().getID() != 16 ) && ( invoiceLine.getInvoiceLineType().getID() !=
                                                                                                                          17 ) ) {
          normal_sequence++; // increment 1 step
          newLineNumber = normal_sequence;
        }
        else {
          newLineNumber = newLineNumber + 1;
        }

        // lines of type 18 start at 9500
        if ( invoiceLine.getInvoiceLineType().getID() == 18 && newLineNumber < 9500 ) {
          newLineNumber = 9500;
        }
        int startMin = 0;
        int startSpecial = 0;

        // The type with the lower sequence gets the 8000 range; on equal sequences special charges
        // (16) get 8000 and minimum lines (17) 9000.
        if ( sequenceOf(invoiceLineSequences, 17) < sequenceOf(invoiceLineSequences, 16) ) {
          startMin = 8000;
          startSpecial = 9000;
        }
        else {
          startMin = 9000;
          startSpecial = 8000;
        }

        if ( invoiceLine.getInvoiceLineType().getID() == 17 && newLineNumber < startMin ) {
          newLineNumber = startMin;
        }

        // Example: ordinary lines numbered 1 and 2, then two special charge lines with different
        // original numbers: the first gets 2 + 1 = 3, raised to its range start (8000 or 9000),
        // the second one more.
        if ( invoiceLine.getInvoiceLineType().getID() == 16 && newLineNumber < startSpecial ) {
          newLineNumber = startSpecial;
        }

        // The original number is kept, read before setLineNumber overwrites it below, so the next
        // line is compared with the original number, not the new one.
        lastLineNumber = invoiceLine.getLineNumber();
      }
      else if ( ( invoiceLine.getInvoiceLineSubType() == 2 ) || ( invoiceLine.getInvoiceLineType().getID() == 18 ) ) {
        // nothing to change...
      }
      else if ( ( invoiceLine.getInvoiceLineType().getID() == 18 ) || ( invoiceLine.getInvoiceLineType().getID() == 16 ) || ( invoiceLine.getInvoiceLineType()
          .getID() == 17 ) ) {
        // just in case the line number is the same, we increment this line by one only
        newLineNumber++;
      }
      else {
        // increment...
        normal_sequence++; // increment 1 step
        // Same original number and type as the previous line and an ordinary type: the line still
        // gets its own next normal number; only subtype 2 and type ID 18 lines share the previous
        // number, while 16 and 17 lines take one more.
        newLineNumber = normal_sequence;

      }
      lastType = invoiceLine.getInvoiceLineType().getType();
      invoiceLine.setLineNumber(newLineNumber);
      // Each line amount is rounded before it is added, so the total is a sum of rounded amounts;
      // type ID 14 lines are left out of it.
      invoiceLine.setAmount(ABSUtil.round(invoiceLine.getAmount(), decimals));
      if ( invoiceLine.isExtend() && invoiceLine.getInvoiceLineType().getID() != 14 ) {
        amount += invoiceLine.getAmount();
      }
    }
    return amount;
  }

  /**
	}

	/**
	 * Fills the place holders of a payment terms text ([CUSTOMERNR], [DEBTORNR], [INVOICEDATE],
	 * [INVOICEDATE+n], [DUEDATE], [INVOICENR]).
	 */
	public String changePaymentTermsDescValues (String paymentTermsDescription, InvoiceHeader ih){
		
		// Replacements run in order: [INVOICEDATE] goes first and leaves [INVOICEDATE+n] untouched
		// for the step after it. Dates print in the yyyy-mm-dd form of java.sql.Date.
		paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));
		String noOfDays = "";
		int differenceOfDays = 0;
		if(paymentTermsDescription.contains("INVOICEDATE+")){
			
			// The day count is the text between the first '+' in the whole description and the
			// next ']', so no other '+' may come before the placeholder; a non-numeric count makes
			// parseInt throw NumberFormatException.
			noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("+") + 1); //noOfDays is the number of days after the invoice date, e.g. "20" of "[INVOICEDATE+20]"
			noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));
			differenceOfDays = Integer.parseInt(noOfDays);
			
			// Only this exact [INVOICEDATE+n] text is replaced; with 30 it becomes the date 30
			// days after the invoice date followed by the invoice date and "+ 30" in parentheses.
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays) + " " + "(" + ih.getInvoiceDate() + " + " + noOfDays + ")"));
		}
		paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));
		// Every remaining ']' is removed, so [INVOICENR] is searched as "[INVOICENR" next and any
		// other bracketed text loses its closing bracket.
		paymentTermsDescription = paymentTermsDescription.replace("]", "");
		// A positive invoice number is put back in brackets, e.g. [INVOICENR] gives [1234]; the
		// placeholder number -999 gives [INV-NO].
		if(ih.getInvoiceNumber() > 0){
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));	
		}else{paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));}
		// Any "null" text, from a null value above or written in the description itself, becomes
		// "-".
		paymentTermsDescription = paymentTermsDescription.replace("null", "-");
		
		return paymentTermsDescription;
	}

	/**
	 * True for the six listed frequency IDs; both header builders then give a BNL customer a
	 * month-only period.
	 */
	private static boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
		return invoiceFrequencyNumber == 111 || invoiceFrequencyNumber == 121 || invoiceFrequencyNumber == 131
				|| invoiceFrequencyNumber == 141 || invoiceFrequencyNumber == 161 || invoiceFrequencyNumber == 171;
	}
}
