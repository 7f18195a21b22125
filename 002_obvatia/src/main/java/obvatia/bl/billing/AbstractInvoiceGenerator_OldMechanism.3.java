package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

// Members used here but declared elsewhere in this class:
//   protected boolean isInvoiceLineTypeDefined(int invoiceLineType)
//   protected void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage)
//   protected void getProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException
//   protected void loadProductFromList(Product product) throws ServerArchipelException
//   protected void loadSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException
//   protected void loadFinishingMethodFromList(FinishingMethod finishingMethod) throws ServerArchipelException
//   public String changePaymentTermsDescValues(String paymentTermsDescription, InvoiceHeader ih)
//   public boolean isMonthlyPrice1(long invoiceFrequencyNumber)
public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {

   //BL objects
   protected       ABSResourceBundle      res;
   protected Session session 		     =        AppServer.getCurrentSession();

   protected IPDCustomerActivities 		 pdCustomerActivities;
   protected IPDCustomerBillingComment pdCustomerBillingComment;
   protected IPDContactPerson 			 pdContactPerson;
   protected IPDContractsPerCustomer pdContractsPerCustomer;
   protected IPDContractCustomer       pdContractCustomer;
   protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
   protected IPDProductListPerCustomer pdProductListPerCustomer;
   protected IPricesPDHelper 				pdPrices;

   protected Status                   statusInvoice;
   protected String                   taxDefinition;

   protected boolean							useLegalNameBillTo   = true;
   protected boolean							useLegalNameDelTo    = true;
   protected boolean                   hasUnderUse;
   protected boolean                   isCustomerBNL;

   protected boolean                   forCompanyLLG;
   protected boolean                   ssCogEnabled         = false;
   protected boolean                   ssChargeWashChangesWeek = false;
   protected boolean                   hasModuleMasterAccountManagement;

   private   boolean                   fillCluster = false;
   protected int                       clusterSelection;
   protected boolean                   hasModuleCUSTOMERAUDITREPORTS;
   protected boolean                   directInvoiceAllServices;

   private boolean hasExportInvoicesSMG;

   protected ProductListPerCustomer getDummyPLPC(ArrayList deliveryNotes, Customer customer, Date date, ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, boolean directInvoiceAllServices, ArrayList plpclistdummy) throws ServerArchipelException{

       if (deliveryNotes == null)
           return null;

       PackingNote packingNote;

       for (Iterator it = deliveryNotes.iterator() ; it.hasNext() ;) {

           packingNote = (PackingNote)it.next();

           if (packingNote.getAllPackingNoteLines() != null && packingNote.getFreeOfChargeReason() == null) {

               for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator() ; itLines.hasNext() ;) {

                   PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                   ProductListPerCustomer plpc = new ProductListPerCustomer();
                   plpc.setCustomerID(customer.getID());
                   plpc.setBillingMethod(4);
                   plpc.setProduct(pnLine.getProduct());
                   plpc.setSizeDefinition(pnLine.getSizeDefinition());
                   plpc.setFinishingMethod(pnLine.getFinishingMethod());
                   int isPLPC = 0;
                   if(directInvoiceAllServices)
                	   isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(plpc, true, true);
                   else
                	   isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(plpc);

                    loadProductFromList(plpc.getProduct());
                    loadSizeDefinitionFromList(plpc.getSizeDefinition());
                    loadFinishingMethodFromList(plpc.getFinishingMethod());
                   if (plpc.getProduct().getTypeOfMerchandise() == 3) {
                       if(!isInvoiceLineTypeDefined(5)) {

                           packingNote.getPackingNoteLinesIds().remove(new Long(pnLine.getID()));
                           itLines.remove();
                           continue;
                       }
                       plpc.setCurrentPrice(4, pdPrices.findPrice(4, sPriceLists, plpc, date));
                   } else {
                       if(!isInvoiceLineTypeDefined(2)) {

                           packingNote.getPackingNoteLinesIds().remove(new Long(pnLine.getID()));
                           itLines.remove();
                           continue;
                       }
                      if ((isPLPC == 2 || isPLPC == 1)  && (!plpc.shouldInvoice(2, 0, this.hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek)
                               || plpc.shouldInvoice(5, 0))
                           ) {
                           itLines.remove();
                           continue;
                      }

                       if (isPLPC==0 && forCompanyLLG) {
                           plpc.setChargeWashesOnlyForCOG(0);
                       }
                       plpc.setCurrentPrice(1, pdPrices.findPrice(1, wPriceLists, plpc, date));
                       plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, wDiscountLists, plpc, date));
                   }
                   plpc.setBillingMethod(0);
                   updateStrDescription(plpc.getProduct(), customer.getLanguage());
                   updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
                   updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

                   boolean found=false;
                   try{
                       ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                       pgpc.setCustomer(customer);
                       pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                       pdProductGroupPerCustomer.loadInfo(pgpc, false);

                       plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));

                       if(pgpc.getCustomCode() != null){
                           plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                           plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                           found=true;
                       }
                   }catch(NoDataFoundException e){
                   }
                   if(!found) {
                       getProductGroupFromList(plpc.getProduct().getProductGroup());
                       updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
                   }

               	if (plpclistdummy!=null){

               		for(Iterator itDummy = plpclistdummy.iterator();itDummy.hasNext();){
               			ProductListPerCustomer plpcDumy = (ProductListPerCustomer)itDummy.next();
               			if(plpcDumy.getProduct()!=null && plpc.getProduct()!=null && plpcDumy.getProduct().getID()==plpc.getProduct().getID() && plpcDumy.getSizeDefinition()!=null && plpc.getSizeDefinition()!=null && plpcDumy.getSizeDefinition().getID()==plpc.getSizeDefinition().getID() && plpcDumy.getFinishingMethod()!=null && plpc.getFinishingMethod()!=null && plpcDumy.getFinishingMethod().getID()==plpc.getFinishingMethod().getID()){
            			}
            		}
            	}
            	return plpc;
               }
           }
       }
       return null;
   }
   protected InvoiceHeader createInvoiceHeader(Customer customer,
                                               Address address,
                                               InvoiceFrequency invoiceFrequency,
                                               RouteControl routeControl,
                                               RouteStop routeStop,
                                               Stop stop,
                                               BusinessUnit invoiceBU,
                                               int invoiceType,
                                               Date startDate,
                                               Date endDate,
                                               java.sql.Date invoiceDate,
                                               Cluster cluster,
                                               String extraName1,
                                               String extraName2
                                               ) throws ServerArchipelException {
       return createInvoiceHeader(customer, address, invoiceFrequency, routeControl, routeStop, stop, invoiceBU, invoiceType, startDate, endDate, invoiceDate, cluster, extraName1, extraName2, false);
   }

   protected InvoiceHeader createInvoiceHeader(Customer customer,
                                               Address address,
                                               InvoiceFrequency invoiceFrequency,
                                               RouteControl routeControl,
                                               RouteStop routeStop,
                                               Stop stop,
                                               BusinessUnit invoiceBU,
                                               int invoiceType,
                                               Date startDate,
                                               Date endDate,
                                               java.sql.Date invoiceDate,
                                               Cluster cluster,
                                               String extraName1,
                                               String extraName2,
                                               boolean generateRevenueInvoices
                                               ) throws ServerArchipelException{

       // move the start date back to the previous garment delivery day
       if(hasModuleCUSTOMERAUDITREPORTS){
           ArrayList deliveryDaysG = customer.getGarmentDeliveryDays();
           int day = ABSUtil.getABSDayOfWeek(startDate);

           if(deliveryDaysG!=null && deliveryDaysG.size()>0){
               Iterator it =deliveryDaysG.iterator();
               DeliveryDay dd;
               byte previousday = -1;
               boolean startdateShouldBeChanged = false;
               while(it.hasNext()){
                   dd = (DeliveryDay)it.next();
                   if(dd.getDeliveryType()!='B') continue;
                       if(dd.getDayNumber()==day){
                           startdateShouldBeChanged = true;
                       if(previousday!=-1){
                           startDate = ABSUtil.getDatePlusDays(startDate, -(day-previousday));
                           startdateShouldBeChanged = false;
                       }
                       continue;
                   }
                   previousday = dd.getDayNumber();
               }
               if(startdateShouldBeChanged){
                   Date startDateForSetting = null;
                   if(previousday==-1)
                       startDateForSetting = ABSUtil.getDatePlusDays(startDate, -7);
                   else
                       startDateForSetting = ABSUtil.getDatePlusDays(startDate, -(7-previousday+day));

                   if(ABSUtil.compareSQLDates(customer.getDateInactive(), startDateForSetting)>=0)
                       startDate = startDateForSetting;
               }
           }
       }

       if(address==null)
           throw new ServerArchipelException(res.getString("Customer1")+" "+customer.getDebtor().getNumber()+" "+res.getString("has_no_invoice_address"));
       if(!useLegalNameBillTo)
           customer.getDebtor().setLegalName(customer.getDebtor().getName());
       if(!this.useLegalNameDelTo)
           customer.setLegalName(customer.getName());

       CustomerBillingComment  custBillingComment     = this.pdCustomerBillingComment.loadInvoiceComment(customer.getID());
       ContractsPerCustomer    custContract           = this.pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceDate);
       ContractCustomer        custContractMasterAcc  = null;
       if(hasModuleMasterAccountManagement)
           custContractMasterAcc     = pdContractCustomer.getActiveContractCustomer(customer.getID(), invoiceDate);

       InvoiceHeader invoiceHeader = new InvoiceHeader();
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
       if (invoiceFrequency.getID() == 0L && !directInvoiceAllServices) {
           invoiceHeader.setStartYear(0);
           invoiceHeader.setEndYear(0);
           invoiceHeader.setStartMonth(0);
           invoiceHeader.setEndMonth(0);
           invoiceHeader.setStartWeek(0);
           invoiceHeader.setEndWeek(0);
       } else if (customer.getInvoiceFrequency().getID() < 100L) {
           invoiceHeader.setStartMonth(0);
           invoiceHeader.setEndMonth(0);
           invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
           invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
           invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
           invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
        }else if (isCustomerBNL
        		   && customer.getInvoiceFrequency().getID() >= 110L
        		   && customer.getInvoiceFrequency().getID() <= 170L
                   && customer.getInvoiceFrequency().getID() != 115L
                   && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
                   && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
               invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
               invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
               invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
               invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
               invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
               invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }else{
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

       invoiceHeader.setContactPerson(this.pdContactPerson.getInvoiceContactPerson(customer.getSendInvoiceTo()==1?customer.getDebtor().getID():customer.getID()));
       invoiceHeader.setEmailStatus(0);
       invoiceHeader.setInvoiceType(invoiceType);
       invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
       invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
       invoiceHeader.setStatus(statusInvoice);
       invoiceHeader.setAdjustmentReason(null);

       invoiceHeader.setTotalMinusAdjustment(0);
       invoiceHeader.setTotalPlusAdjustment(0);
       invoiceHeader.setExported(false);

       invoiceHeader.setCurrency(customer.getCurrency());

       if(custBillingComment!=null
          && ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0
          && ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
       	   invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
       else
           invoiceHeader.setInvoiceComments(null);

       if (hasExportInvoicesSMG && invoiceFrequency != null && (invoiceFrequency.getID() == 0L || invoiceFrequency.getID() == 5L)) {
           invoiceHeader.setExternalPrintDate(new java.sql.Date(System.currentTimeMillis()));
       } else {
           invoiceHeader.setExternalPrintDate(null);
       }

       if(hasModuleMasterAccountManagement && customer.getContractUsage() == 1){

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
       if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0)
           invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
       else
           invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       invoiceHeader.setConvertedFromLegacy(false);

       if(fillCluster && cluster == null)
           invoiceHeader.setCluster(clusterSelection == 1?customer.getInvoiceCluster():customer.getDebtor().getInvoiceCluster());
       else
           invoiceHeader.setCluster(cluster);

       invoiceHeader.setStartDate(startDate);

       invoiceHeader.setEndDate(endDate);

       invoiceHeader.setExtraName1(extraName1);
       invoiceHeader.setExtraName2(extraName2);

       invoiceHeader.setParentInvoiceHeaderID(-999L);

       invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
       invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
       if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null)
           invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(),invoiceHeader));
           else
           invoiceHeader.setPaymentTermsDescription("");


       invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
       invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

       invoiceHeader.setDeliveryAddress(customer.getVisitAddress());

       if("US".equals(taxDefinition)){
           InvoiceHeaderUS invoiceHeaderUS = new InvoiceHeaderUS();
           invoiceHeaderUS.setTaxStates(customer.getStates());
           invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
           invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());
           invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
       }


   //setting payment due date for invoice header
       Date referenceDate = invoiceHeader.getInvoiceDate();
       int netPaymentMonths = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentMonths();
       int paymentTermsType = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType();
       if (invoiceHeader.getDocumentType() == 2 && invoiceHeader.getPreBilledAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
       } else if (paymentTermsType == 0 || invoiceHeader.getPayThisAmount() < 0) {
        invoiceHeader.setPaymentTermsDueDate(referenceDate);
       }else {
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
               invoiceHeader.setPaymentTermsDueDate(paymentTermsDueDate);

           } else {
               // Last day of the month that is number of months after the invoice month + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusMonths(ABSUtil.getDateLastDayOfMonth(referenceDate), netPaymentMonths)), invoiceHeader.getNetPaymentDays()));
           }
       }

       if(invoiceType==7) invoiceHeader.setContainResidentialService(1);

       invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

       return invoiceHeader;
   }


}
