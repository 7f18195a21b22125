/*
 * Consolidates each selected debtor's open child invoices into one final invoice header, with
 * generated tax lines and accounts-receivable postings. After the PostConstruct initializer,
 * initializeInvoiceLineTypes fills shared tables and flags that the later steps read: turnover
 * group and tax type per line type, final status, tax line type and module flags. generateInvoices
 * picks debtors by cluster or frequency. For each one, the private processCustomer locks the
 * invoice sequence and session, selects and locks the child invoices, and passes them to the
 * public processCustomer, which validates them, stores the header, its tax lines and AR
 * transactions, and updates the children. Work is committed per debtor; a failing debtor is rolled
 * back and yields nothing.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.scan.IPDRagReason;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceConsolidatedGenerator extends AbstractInvoiceGenerator_OldMechanism {
    /**
     * Invoice frequency IDs below this value get week and week-year period fields in
     * createConsolidatedInvoiceHeader. IDs at or above it get month fields, or the BNL week rule
     * when that rule's conditions hold.
     */
    private static final int MONTHLY_START = 100;

    /**
     * Separators used to build the progress messages sent to proxyPL, for example debtor number,
     * then POINTS, then the message text.
     */
    static final private String SPACE = " ";
    static final private String POINTS = ":";
    static final private String COMMA = ",";

    /**
     * Base name of the processing log for normal finalization; revenue finalization runs log under
     * a different name chosen in generateInvoices.
     */
    final private String PROCESSING_CONSOLIDATED_INVOICES_FILE_NAME="FinalizeConsolidatedInvoices";

    /**
     * True when the inherited taxDefinition is "US". It switches tax lines from per-tax-group
     * totals to per state, city and county totals, and makes checkPricesAndTurnoverGroups load tax
     * authorities before assigning turnover groups.
     */
    private boolean taxDefinitionUS;
    private IPDCluster pdCluster;
    private IPDRagReason pdRagReason;
    private IPDReasonCode pdReasonCode;

    /**
     * Line type 18, loaded in initializeInvoiceLineTypes and only assigned there; every tax line
     * built by createTaxInvoiceLine gets this type, so tax lines built before that call carry a
     * null type.
     */
    private InvoiceLineType taxInvoiceLineType;
    /**
     * Tax groups handed to updateTurnoverGroupForInvoiceLine. They start as the groups of all
     * countries and are replaced with one country's groups in processCustomer; the replacement
     * stays in place for later debtors of the same run.
     */
    private ArrayList taxes;
    /**
     * Both module flags are only set in initializeInvoiceLineTypes and fall back to false when the
     * module lookup throws. hasRAS adds route numbers to headers and routes to AR transactions.
     */
    private boolean hasEXTINVOICESTRALFORS=false;
    private boolean hasRAS=false;
    /**
     * Read again in every generateInvoices run. When true, each child AR transaction gets a date
     * computed from its own invoice instead of the consolidated one, and the flag is passed on to
     * updateChildInvoices.
     */
    private boolean bAllowManualInvDate = false;
    /**
     * Value 1 marks every returned header as shown on the web; any other value hides them and
     * stamps the hiding user and time.
     */
    private int showInvoicesOnWeb;
    /**
     * When true, customer activities are fetched per child invoice ID rather than for all
     * children, and the activities also get the child's in-advance period dates.
     */
    private boolean hasInvoicesPerActivity;

    /**
     * Supplies the messages for the exceptions thrown when lost-item processing finds no reason
     * code or no rag reason.
     */
    protected ABSResourceBundle resSettlement;

  /**
   * Runs once after Spring builds this prototype bean. It loads the invoice messages in the
   * session language, sets taxDefinitionUS and resets the two 35-slot tables. A failing module
   * lookup is only logged, leaving hasInvoicesPerActivity false.
   */
  @PostConstruct
  private void initialize() throws ServerArchipelException{
        res = ABSResourceBundle.getBundle( "InvoiceGenerator_Res" , ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        resSettlement=ABSResourceBundle.getBundle("CompleteSettlement_Res");
        taxDefinitionUS="US".equals(taxDefinition);
        try{
            hasInvoicesPerActivity=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,"Fail to check INVOICEPERACTIVITY module!");
        }
        // Both tables are indexed directly by invoice line type ID, so valid IDs are 0 to 34.
        // Every slot starts as null or 0 until initializeInvoiceLineTypes fills the slots of the
        // types that exist.
        turnoverGroups=new TurnoverGroup[35];
        taxTypes=new int[35];
       for(int i=0;i<turnoverGroups.length;i++){
           turnoverGroups[i]=null;
           taxTypes[i]=0;
       }
  }

    /**
     * Fills the shared state the generation methods read: turnover group and tax type per line
     * type, the credit squeeze and rounding turnover groups, the debit AR type, tax groups, final
     * status, tax line type and two module flags. It throws when a required turnover group is
     * missing, so a plant lacking one fails here rather than halfway through a debtor.
     */
    public void initializeInvoiceLineTypes() throws ServerArchipelException{
        //fill in array with turnovergroups for type of invoicelines
        ArrayList invoiceLineTypes=pdInvoiceLineType.getCollection(null);
        if(invoiceLineTypes!=null){
          Iterator it=invoiceLineTypes.iterator();
          while(it.hasNext()){
            InvoiceLineType invoiceLineType=(InvoiceLineType)it.next();
            // A line type ID of 35 or more throws ArrayIndexOutOfBoundsException here, because the
            // tables hold 35 slots.
            turnoverGroups[(int)invoiceLineType.getID()]=invoiceLineType.getTurnoverGroup();
            taxTypes[(int)invoiceLineType.getID()]=invoiceLineType.getTaxType();
          }
        }

      // The squeeze and rounding turnover groups are only resolved when turnover groups are in use
      // and either the credit squeeze goes to AR with type 1 or invoice totals are rounded.
      if(useTurnoverGroup&&((creditSqueezeToAR&&creditSqueezeType==1)||roundTotalAmntInvoice>0)){
          if(creditSqueezeToAR && creditSqueezeType==1){
              // With US tax the squeeze has no turnover group, so createHashMapTurnoverGroups adds
              // no squeeze entry to the AR details; other tax definitions require one and throw
              // without it.
              if(taxDefinitionUS){
                  tgCreditSqueeze=null;
              }else{
                  tgCreditSqueeze=(TurnoverGroup)pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
                  if(tgCreditSqueeze==null){
                      throw new ServerArchipelException(res.getString("Turnover_Group_for"),res.getString("Turnover_Group_for"));
                  }
              }
          }
          if(roundTotalAmntInvoice>0){
              // The plant's rounding turnover group may not be loaded on the session's plant
              // object yet, so the plant info is loaded once before the null check.
              if(session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup()==null){
                  pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
              }
              tgRoundInvoiceAmnt=session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
              if(tgRoundInvoiceAmnt==null){
                  throw new ServerArchipelException(res.getString("Turnover_Group_for_Rounding"),res.getString("Turnover_Group_for_Rounding"));
              }
          }
      }

      if(useTurnoverGroup){
          // The debit AR transaction type used by every createARTransaction call. The tax groups
          // of all countries are the starting set until processCustomer narrows them to one
          // country.
          invARTransactionType=(ARTransactionType)pdARTransactionType.getARTransactionType("D",1);
          taxes=pdTaxGroup.loadTaxGroupsForAllCountries();
      }

      // Status stamped on every consolidated header and handed to updateChildInvoices for the
      // children of that header.
      statusFinalInvoice=new Status( AppServer.getInstance().getStatusID("IN","2" , session.getLocale()));

      // Line type 18 is the type that checkPricesAndTurnoverGroups rejects on child invoices.
      // Loading its full info here lets each generated tax line share this one object.
      taxInvoiceLineType=new InvoiceLineType(18L);
      pdInvoiceLineType.loadInfo(taxInvoiceLineType);

      // A failing module lookup is logged and leaves the flag false, so these optional steps are
      // skipped instead of stopping initialization.
      try{
        hasEXTINVOICESTRALFORS=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXTINVOICESTRALFORS");
      }catch(Exception ex){
          hasEXTINVOICESTRALFORS=false;
          ExceptionHandlerServer.handleWithLogOnly(ex,"Fail to check EXTINVOICESTRALFORS module");
      }

      try{
          hasRAS=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RAS");
        }catch(Exception ex){
            hasRAS=false;
            ExceptionHandlerServer.handleWithLogOnly(ex,"Fail to check RAS module");
        }
    }

    /**
     * Only reports the run's selection to the progress listener and selects no debtors. A cluster
     * ID other than -1 wins; otherwise a frequency ID other than -1 is reported with the customer
     * number range; with both -1 the invoice number and date range are reported.
     */
    public void writeSelections(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, Date fromInvoiceDate, Date toInvoiceDate) throws ServerArchipelException{
        Cluster cluster=null;
        InvoiceFrequency invoiceFrequency=null;

         if(clusterID!=-1){
             cluster=new Cluster(clusterID);
             pdCluster.loadInfo(cluster);
             proxyPL.setMessage(res.getString( " proxyPL_Message1" ) +SPACE+ cluster.getCode()+SPACE+ cluster.getDescription());
             invoiceFrequency=cluster.getInvoiceFrequency();
         }else if(frequencyID!=-1){
             invoiceFrequency= new InvoiceFrequency(frequencyID);
             pdInvoiceFrequency.loadInfo(invoiceFrequency);
             proxyPL.setMessage(res.getString( " proxyPL_Message4" ) +SPACE+ invoiceFrequency.getInvoiceFrequencyNumber()+SPACE+ invoiceFrequency.getDescription(session.getCurrentLanguage()));
             proxyPL.setMessage(res.getString( " proxyPL_Message5" ) +SPACE+ minCustomerNumber+SPACE+ res.getString( " proxyPL_Message6" )+SPACE+maxCustomerNumber);
         }else{  //from and to invoice number given
             proxyPL.setMessage(res.getString( "From_Invoice_Number" ) +SPACE+ fromInvoiceNumber+SPACE+ res.getString( " proxyPL_Message10" )+SPACE+toInvoiceNumber);
             proxyPL.setMessage(res.getString( " proxyPL_Message11" ) +SPACE+ ABSUtil.getDefaultDateFormat().format(fromInvoiceDate)+SPACE+res.getString( " proxyPL_Message10" )+SPACE+ABSUtil.getDefaultDateFormat().format(toInvoiceDate));
         }

        // The invoice date line is optional here, unlike in generateInvoices, which always formats
        // it.
        if(invoiceDate!=null){
                proxyPL.setMessage(res.getString( " proxyPL_Message7" ) +SPACE+ ABSUtil.getDefaultDateFormat().format(invoiceDate));
        }

    }

    /**
     * Runs a full consolidation pass and returns the headers, consolidated and child, whose
     * allowableFor set is not empty. It returns null when no debtor matches. On cancellation, a
     * sequence failure or any other exception it returns the headers collected so far instead of
     * throwing, so debtors finished before the failure stay committed and reported.
     */
    public ArrayList generateInvoices(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID,
                                    long minCustomerNumber, long maxCustomerNumber,boolean excludeCustomersInCluster, Date testInvoicesDate,
                                    boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,  boolean fillWeekStatistics, boolean downPaymentInvoices) throws ServerArchipelException {
        Cluster cluster=null;
        InvoiceFrequency invoiceFrequency=null;
        ArrayList debtors=null;
        ArrayList generatedInvoices=new ArrayList();
        FileWriter logProcessing=null;
        // A failing lookup is reported through the full handler but leaves the flag false, so the
        // resend posting export below is skipped.
        boolean hasAxaptaDK=false;
        try{
         hasAxaptaDK=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"AXAPTADK");
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        try{
            // An already started process is reused, so the messages and bar of an outer run
            // continue instead of restarting.
            if(!proxyPL.isProcessStarted())
                proxyPL.startProcess();

            // Revenue finalization logs under its own name. The listener writes its messages into
            // this file until the finally block detaches and closes it.
            logProcessing=new FileEncodingWriter(createLogFile(finalizeRevenueInvoices?"FinalizeConsolidatedInvoicesForRevenue":PROCESSING_CONSOLIDATED_INVOICES_FILE_NAME));
            proxyPL.setFileWriter(logProcessing);

            // A cluster takes priority and brings its own invoice frequency. With clusterID -1,
            // the frequency ID together with the customer number range selects the debtors.
            if(clusterID!=-1){
                cluster=new Cluster(clusterID);
                pdCluster.loadInfo(cluster);
                proxyPL.setMessage(res.getString( " proxyPL_Message1" ) +SPACE+ cluster.getCode()+SPACE+ cluster.getDescription());
                invoiceFrequency=cluster.getInvoiceFrequency();
            }else{
                invoiceFrequency= new InvoiceFrequency(frequencyID);
                pdInvoiceFrequency.loadInfo(invoiceFrequency);
                proxyPL.setMessage(res.getString( " proxyPL_Message4" ) +SPACE+ invoiceFrequency.getInvoiceFrequencyNumber()+SPACE+ invoiceFrequency.getDescription(session.getCurrentLanguage()));
                proxyPL.setMessage(res.getString( " proxyPL_Message5" ) +SPACE+ minCustomerNumber+SPACE+ res.getString( " proxyPL_Message6" )+SPACE+maxCustomerNumber);
            }

            proxyPL.setMessage(res.getString( " proxyPL_Message7" ) +SPACE+ ABSUtil.getDefaultDateFormat().format(invoiceDate));

            // getCustomersToInvoice is called by cluster or by frequency. In the frequency call
            // one flag becomes false only when a customer number bound is given during revenue
            // finalization. For example, min 100, max 0 and finalizeRevenueInvoices true pass
            // false; min 0, max 0 pass true.
            if(cluster!=null)
                debtors = pdCustomer.getCustomersToInvoice(cluster.getID(),true,null, session.getCurrentBusinessUnit(), false,true,false,false,true, finalizeRevenueInvoices);
            else
                debtors = pdCustomer.getCustomersToInvoice(invoiceFrequency.getID(), minCustomerNumber,maxCustomerNumber,true,excludeCustomersInCluster, null, session.getCurrentBusinessUnit(), false,
                ((minCustomerNumber>0||maxCustomerNumber>0)&&finalizeRevenueInvoices)?false:true, false, false, true, finalizeRevenueInvoices);

            // An empty selection reports an error and returns null rather than an empty list; the
            // finally block still ends the process and closes the log.
            if(debtors==null||debtors.size()==0){
                proxyPL.setErrorMessage(res.getString( "tproxyPL_ErrorMessage2" ));
                return null;
            }

            // One bar unit per debtor, advanced once at the end of each loop pass whether the
            // debtor produced invoices or not.
            proxyPL.setNoOfUnitsBar(debtors.size());

            // Settings are read once per run. A failing read posts a message and falls back to 0
            // or false instead of aborting. A nonzero acceptGiroFormat makes processCustomer fill
            // accept giro fields for headers with a positive amount to pay.
            acceptGiroFormat=0;
            try{
                  acceptGiroFormat=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"ACCEPTGIROFORMAT");
           }catch(Exception e1){
                    acceptGiroFormat=0;
                    proxyPL.setMessage(res.getString("msgError_getting_ACCEPTGIROFORMAT"));
            }
            // When true, headers whose lines all have zero amounts are still finalized, and the
            // invoice number rule for zero totals in processCustomer applies.
            bFinalizeZeroAmount=false;
            try{
               bFinalizeZeroAmount= AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"FINALIZEZEROAMTINVOICES");
            }catch(Exception ex){
               bFinalizeZeroAmount=false;
               proxyPL.setMessage(res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"));
            }

            // Stays false when the setting cannot be read; it affects the child AR transaction
            // dates and is passed to updateChildInvoices.
            bAllowManualInvDate = false;
            try{
               bAllowManualInvDate= AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"ALLOWMANUALINVOICEDATE");
            }catch(Exception e){
                proxyPL.setMessage(res.getString("Error getting system setting ALLOWMANUALINVOICEDATE"));
            }

            // Decides PDF export per debtor below: 0 allows sendInvoiceBy 1 or 2, 1 allows every
            // debtor, 2 allows sendInvoiceBy 1, 2 or 3. Any other value leaves export off.
            int createPDFInvoice=0;
            try{
               createPDFInvoice=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CREATEPDFINVOICE");
            }catch(Exception e1){
               createPDFInvoice=0;
               proxyPL.setMessage(res.getString("msgError_getting_CREATEPDFINVOICE"));
            }

            // When 1, PDF export is switched off for a debtor's remaining headers as soon as the
            // first returned header has been handled.
            int createInvoicePDFToEmail=0;
            try{
               createInvoicePDFToEmail=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CREATEINVOICEPDFEMAIL");
           }catch(Exception e1){
               createInvoicePDFToEmail=0;
               proxyPL.setMessage(res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"));
            }

            // A failing read is logged and treated as 0, which hides the generated headers from
            // the web.
            showInvoicesOnWeb=0;
            try{
                showInvoicesOnWeb=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SHOWINVOICESONWEB");
            }catch(Exception e){
                ExceptionHandlerServer.handleWithLogOnly(e,"");
                showInvoicesOnWeb=0;
            }

            // Each debtor is consolidated, flagged and committed on its own, so one debtor's
            // rollback does not touch those already committed.
            Iterator it=debtors.iterator();
            while(it.hasNext()){
                Customer debtor=(Customer)it.next();

                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"EXTINVOICESTRALFORS");
                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"EXPORTINVOICESITELLA");
                AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"EXPORTINVOICESSMG");
                boolean allowDebtorPrintInvoices =false;
                boolean doNotPrint=false;

                    // A debtor is not printed when its print setting is 0; when it is 2 and
                    // external invoices are excluded; or when it has a pay-by customer and either
                    // pay-by invoices are excluded or that customer's pay-by type is 1. Example:
                    // print setting 1 and no pay-by customer give allowDebtorPrintInvoices true.
                    doNotPrint = ((debtor.getDebtor().getCustomerBillingInfo().getPrintInvoice()==0)||((debtor.getDebtor().getCustomerBillingInfo().getPrintInvoice()==2)&&(!includeExternalInvoices)))
                        ||((debtor.getDebtor().getCustomerBillingInfo().getPayByCustomer()!=null)&&(!includePayByInvoices||debtor.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==1));
                    allowDebtorPrintInvoices = (!doNotPrint);

                boolean allowDebtorExportToPdf=false;
                // Resets per debtor because the decision depends on the debtor's sendInvoiceBy
                // setting.
                switch (createPDFInvoice) {
                case 0:
                    allowDebtorExportToPdf = debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy()==1 || debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy()==2;
                    break;
                case 1:
                    allowDebtorExportToPdf = true;
                    break;
                case 2:
                    allowDebtorExportToPdf = (debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy()==1 || debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy()==2 || debtor.getDebtor().getCustomerBillingInfo().getSendInvoiceBy()==3);
                    break;
                }
                // printInvoices false overrides the debtor's own print permission. The list
                // returned holds the consolidated header first and then its children, or is null
                // when the debtor had nothing to consolidate or failed.
                ArrayList al=processCustomer(proxyPL,debtor,invoiceDate,cluster,invoiceFrequency,testInvoicesDate,(!printInvoices?false:allowDebtorPrintInvoices), finalizeRevenueInvoices, postRevenueToLedger,fillWeekStatistics, includePayByInvoices, downPaymentInvoices);
                // Week statistics are filled on a copy of the list, only in normal finalization.
                // Line lists are only still attached when deleteZeroLines and fillWeekStatistics
                // are both set, so the cleanup below runs exactly then. It removes zero-amount
                // lines from the database and from the list, except line type 15 and document
                // types 4 and 5.
                if(fillWeekStatistics&&!finalizeRevenueInvoices&&al!=null&&al.size()>0){
                    ArrayList result=new ArrayList();
                    result.addAll(al);
                    pdWeekStatistics.fillWeekStatistics(result,false);
                    if(deleteZeroLines){
                        Iterator itInvoice =result.iterator();
                        while(itInvoice.hasNext()){
                            InvoiceHeader invoiceHeader=(InvoiceHeader)itInvoice.next();
                            ArrayList invoiceLines=invoiceHeader.getInvoiceLines();
                            // Headers without lines are skipped instead of failing the whole
                            // debtor.
                            if(invoiceLines==null){
                                continue;
                            }
                            Iterator itInvoiceLine=invoiceLines.iterator();
                            while(itInvoiceLine.hasNext()){
                                InvoiceLine invLine=(InvoiceLine)itInvoiceLine.next();
                                if(invLine.getAmount()==0&&invLine.getInvoiceLineType().getID()!=15L && invoiceHeader.getDocumentType()!= 4&& invoiceHeader.getDocumentType()!= 5 ){
                                    pdInvoiceLine.remove(invLine.getID());
                                    itInvoiceLine.remove();
                                }
                            }
                        }
                    }
                }
                // Collects every returned header so their web visibility is stored in one update.
                ArrayList<InvoiceHeader> invWeb = new ArrayList<InvoiceHeader>();
                if(al != null) {
                    for (Object iho : al) {
                        InvoiceHeader ih = (InvoiceHeader)iho;
                        // Email status 3 is only set when the debtor may export to PDF and the
                        // header has a nonzero amount to pay.
                        if(allowDebtorExportToPdf && ih.getPayThisAmount()!=0d ){
                           ih.setEmailStatus(3);
                        }

                        // Because this runs after the first header is handled, with the setting at
                        // 1 only the consolidated header, which comes first, can get email status
                        // 3. The cleared flag also reaches setAllowableFor for all headers of the
                        // debtor.
                        if(createInvoicePDFToEmail == 1)
                            allowDebtorExportToPdf = false;
                        // Hidden headers record who hid them, when a user profile exists, and
                        // when.
                        if(showInvoicesOnWeb == 1){
                            ih.setShowOnWeb(1);
                        } else {
                            ih.setShowOnWeb(0);
                            if(session.getSysUserProfile()!=null){
                                ih.setShowOnWebSystemUserId(session.getSysUserProfile().getID());
                            }
                            ih.setShowOnWebTimestamp(new Timestamp(System.currentTimeMillis()));
                        }
                        invWeb.add(ih);
                    }
                    pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(invWeb);
                }
                // Commits the debtor's consolidation and web flags together. The resend export
                // below runs after the commit, so its failure cannot undo the invoices.
                Transaction.commit();
                if(al!=null){
                    Iterator ith=al.iterator();
                     while(ith.hasNext()){
                        InvoiceHeader ih=(InvoiceHeader)ith.next();
                        // Each header decides from the four flags which actions it is allowed for;
                        // only headers with at least one allowed action are returned to the
                        // caller.
                        ih.setAllowableFor(allowDebtorPrintInvoices,allowDebtorExportToPdf, fillWeekStatistics, finalizeRevenueInvoices);
                        if (!ih.allowableFor().isEmpty())
                            generatedInvoices.add(ih);
                     }
                }
                //resend the AR posting export to Axapta for the generated invoices
                try{
                    // For every returned header only the first resend record is exported. Any
                    // failure posts an error and is logged, and the loop goes on with the next
                    // debtor.
                    if(hasAxaptaDK&&al!=null&&al.size()>0){
                        Iterator ith=al.iterator();
                        while(ith.hasNext()){
                            InvoiceHeader ih=(InvoiceHeader)ith.next();
                            ArrayList ihList =pdInvoiceHeader.getExportResendPostingToAxapta(ih.getID());
                            if(ihList!=null&&ihList.size()>0){
                                InvoiceHeader ihexp=(InvoiceHeader)ihList.get(0);
                                pdInvoiceHeader.export_AxaptaDK(ihexp);
                            }
                        }
                    }
                }catch(Exception e){
                    proxyPL.setErrorMessage("ExportResendPostingToAxapta failed");
                    ExceptionHandlerServer.handleWithLogOnly(e,res.getString("msgError1"));
                }
                proxyPL.incrementBar();
            }
            return generatedInvoices;
        }catch (ProcessCancelledException pce){
            return generatedInvoices;
        }catch (SeqNextValFailure snvfe){
             proxyPL.setErrorMessage(snvfe.getMessage());
            return generatedInvoices;
        }catch(Exception ex){
             proxyPL.setErrorMessage(res.getString( "tproxyPL_ErrorMessage3" )+ex.getMessage());
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("tproxyPL_ErrorMessage3"));
             return generatedInvoices;
        }finally{
            // In revenue finalization runs the listener's process is left open.
            if (!finalizeRevenueInvoices) {
                proxyPL.endProcess(session);
            }
            // The log is closed and detached even after an error; a failing close is only logged.
            try{
                if(logProcessing!=null)
                    logProcessing.close();
                proxyPL.setFileWriter(null);
            }catch(Exception ex){
                ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
            }

        }
   }

    /**
     * Selects the debtor's child invoices of status type IN, code 1, flagged for consolidation,
     * narrowed by business unit, test date, revenue flag, pay-by customer and invoice type. It
     * locks them and hands them to the public processCustomer. The invoice sequence and the
     * session stay locked for the whole consolidation and are released in finally even when it
     * throws.
     */
    private ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,Customer debtor,Date invoiceDate,Cluster cluster,InvoiceFrequency invoiceFrequency,Date testInvoicesDate, boolean printInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics, boolean includePayByInvoices, boolean downPaymentInvoices)  throws ServerArchipelException {
        try{
            // Defaults to true when the setting cannot be read, which keeps only children invoiced
            // by the current business unit.
            boolean checkInvoicedBU=true;
            try{
                checkInvoicedBU= AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHECKINVOICEBUSINESSUNIT");
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
                checkInvoicedBU=true;
            }

            // The sequence lock is taken before the session lock; both are released in the finally
            // block in the same order.
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(),"SEQ_INVOICE");
            session.lock();

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("debtor", 1, debtor.getID(), 9);
            sc.addCondition("status_type", 1, "IN", 9);
            sc.addCondition("status_code", 1, "1", 9);
            if (checkInvoicedBU) {
                sc.addCondition("invoiceBusinessUnit", 1, session.getCurrentBusinessUnit().getID(), 9);
            }
             // With a test date only children carrying exactly that invoice date are consolidated.
             if(testInvoicesDate!=null)
                sc.addCondition("invoiceDate", 1, testInvoicesDate, 9);
            sc.addCondition("addToConsolidatedInv",1,true,9);

            // Revenue finalization restricts to revenue children. Including pay-by invoices adds a
            // condition matching the debtor as either debtor or pay-by customer.
            if (finalizeRevenueInvoices)
                sc.addCondition("revenueInvoices",1,true,9);
            if (includePayByInvoices)
                sc.addCondition("debtorOrPayByCust", 1, debtor.getID(), 9);

            //down payment invoices are finalized separately from the other invoices
            sc.addCondition("invoiceType", downPaymentInvoices?1:2, 8, 9);

            // A failing read falls back to 0, which orders the children by delivery customer
            // number only.
            int childInvoicesNumber=0;
            try{
                childInvoicesNumber= AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHILDINVOICESNUMBER");
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
                childInvoicesNumber=0;
            }

            //ordered by delivery customer number, or first by absolute pre-billed amount when CHILDINVOICESNUMBER is set
            ArrayList childInvoices=(childInvoicesNumber==0)?pdInvoiceHeader.getCollection(sc,"deltocustomernumber",true,true)
                :pdInvoiceHeader.getCollection(sc,"preBilledAmountAbs",false,"deltocustomernumber",true, 3, true, null, Boolean.TRUE);

            // The selected header rows are locked before processing. A null or empty list skips
            // the lock, and the public processCustomer then reports that there is nothing to
            // consolidate.
            if (childInvoices != null) {
                if (childInvoices.size() > 0) {
                    //lock in order to prevent a second process to use the same invoices
                    ArrayList childInvoicesIDs = new ArrayList();
                    Iterator it = childInvoices.iterator();
                    while (it.hasNext()) {
                        childInvoicesIDs.add((Long) (((InvoiceHeader) it.next()).getID()));
                    }
                    pdInvoiceHeader.lockInvoiceHeaders(childInvoicesIDs);
                }
            }
            // Any rollback for this debtor happens inside that call; the locks are released
            // afterwards in finally.
            ArrayList invoices= processCustomer(proxyPL,debtor, invoiceDate,cluster,invoiceFrequency,printInvoices,childInvoices, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);
            return invoices;
        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");
            session.unlock();
        }
    }

    /**
     * Passes -1 as the job schedule ID, so no invoice job schedule is attached to the header.
     */
    public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,Customer debtor, Date invoiceDate,Cluster cluster,InvoiceFrequency invoiceFrequency,boolean printInvoices,ArrayList childInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics) throws ServerArchipelException {
        return processCustomer(proxyPL, debtor, invoiceDate, cluster, invoiceFrequency, printInvoices, childInvoices, finalizeRevenueInvoices, postRevenueToLedger, -1, fillWeekStatistics);
    }

    /**
     * Builds and stores one consolidated invoice from the given children. It returns that header
     * followed by all children, without committing, so the caller commits. It returns null when
     * there are no children, a child fails validation, or an error occurs after rollback. A
     * cancellation is rolled back and rethrown.
     */
    public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL,Customer debtor, Date invoiceDate,Cluster cluster,InvoiceFrequency invoiceFrequency,boolean printInvoices,ArrayList childInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, long invoiceJobScheduleID, boolean fillWeekStatistics) throws ServerArchipelException {

        boolean hasEDIFaktOIO=false;
        try{
            hasEDIFaktOIO=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKTOIO");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,"");
        }
        // Product lines of children in this cancelled status are skipped by the lost-item
        // processing below.
        long statusCancelledInvoiceID =AppServer.getInstance().getStatusID("IN", "3", session.getLocale());

        int weeksWarnLossCharge=0;
        int processLossInSettlement=0;
        int weeksLossGracePeriod=0;

        // These reads sit outside the try below, so any exception they raise reaches the caller
        // without the rollback and progress message. Lost-item dates are backdated by
        // weeksWarnLossCharge times 7 days; for example 2 weeks move them 14 days before the child
        // invoice date.
        weeksWarnLossCharge=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEEKSWARNLOSSCHARGE");
        processLossInSettlement=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PROCESSLOSSINSETTLEMENT");
        weeksLossGracePeriod=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEEKSLOSSGRACEPERIOD");

        // These lists are cleared at the start of each child, so they only ever hold the current
        // child's wearer inventory lines.
        ArrayList wiLinesForRagInBatchOrMakeCOG=new ArrayList();
        ArrayList wiLinesForMakeCOGGracePeriod=new ArrayList();
        ArrayList wiLinesForMakeCOGGracePeriodInactivateWearerInventory=new ArrayList();
        ReasonCode reasonCodeProcessLostItems=null;

        // The first reason code flagged for processing lost items is used. When none exists, an
        // error is only raised once a line of subtype 36 or 39 needs it and
        // PROCESSLOSSINSETTLEMENT is above 0.
        SelectionCriteria sc=new SelectionCriteria();
        sc.addCondition("processlostitems", 1, "Y", 9);
        ArrayList list=pdReasonCode.getCollection(sc);
        if(list!=null&&list.size()>0)
            reasonCodeProcessLostItems =(ReasonCode)list.get(0);

        RagReason ragReasonProcessLostItems = null;
        // The same criteria object is reset and reused to find the first rag reason flagged for
        // processing lost items; it is only required when PROCESSLOSSINSETTLEMENT is 1.
        sc.resetConditions();
        sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
        list=pdRagReason.getCollection(sc);
        if(list!=null&&list.size()>0)
            ragReasonProcessLostItems =(RagReason)list.get(0);


        try{
            ArrayList invoices=new ArrayList();
            // Without children nothing is created: a message is posted and null is returned.
            if(childInvoices==null||childInvoices.size()==0){
                if(proxyPL!=null)
                    proxyPL.setMessage(res.getString( " proxyPL_Message8" )+SPACE+debtor.getNumber()+POINTS+SPACE+res.getString( " proxyPL_Message9" ));
                return null;
            }

            // The consolidated period spans the earliest child start and the latest child end. The
            // next period does the same, using only children that have a next period start.
            Date startDate=null, endDate=null;
            Date nextStartDate=null, nextEndDate=null;
            Iterator it= childInvoices.iterator();
            InvoiceHeader childInvoice;
            double totalAmountExclVAT=0;
            //one customer can have more than one country
            long countryID=-1,previousCountryID=-1;

            int discountDays=0, netPaymentDays=0;
            double paymentDiscount=0.0;
            String paymentTermsDescription="";

            boolean firstChildInvoiceDownPayment=false;

            while(it.hasNext()){
                childInvoice=(InvoiceHeader)it.next();

                // Tax groups are reloaded only when a child's customer country differs from the
                // previous child's. The loaded list stays in the shared taxes field for later
                // debtors.
                if(useTurnoverGroup){
                    countryID=childInvoice.getCustomer().getCountry().getID();
                    if(countryID!=previousCountryID){
                        taxes=pdTaxGroup.loadTaxGroupsForCountry(countryID);
                    }
                    previousCountryID=countryID;
                }

                //check if invoicelines are correctly defined
                if(!checkPricesAndTurnoverGroups(proxyPL,childInvoice,false, fillWeekStatistics, finalizeRevenueInvoices))
                    return null;

                // Any child failing the validation above returns null before anything is written
                // for this debtor. Example: children for days 1 to 7 and 8 to 14 of a month give a
                // header period from day 1 to day 14.
                if(startDate==null||ABSUtil.compareSQLDates(startDate,childInvoice.getStartDate())>0){
                    startDate=childInvoice.getStartDate();
                }

                if(endDate==null||ABSUtil.compareSQLDates(endDate,childInvoice.getEndDate())<0){
                    endDate=childInvoice.getEndDate();
                }

                // The next period end is only compared for children with a next period start, so a
                // child with only an end date does not widen it.
                if(childInvoice.getNextPeriodStartDate()!=null){
                    if(nextStartDate==null||ABSUtil.compareSQLDates(nextStartDate,childInvoice.getNextPeriodStartDate())>0){
                         nextStartDate=childInvoice.getNextPeriodStartDate();
                    }
                    if(nextEndDate==null||ABSUtil.compareSQLDates(nextEndDate,childInvoice.getNextPeriodEndDate())<0){
                        nextEndDate=childInvoice.getNextPeriodEndDate();
                    }
                }
                // The header's net total is the plain sum of the children's net totals; tax is
                // computed afresh from their lines below.
                totalAmountExclVAT+=childInvoice.getTotalAmountExclVAT();

                // The payment terms of the first down payment child, type 8, are copied once;
                // later type 8 children do not change them.
                if(!firstChildInvoiceDownPayment && childInvoice.getInvoiceType()==8){
                    discountDays=childInvoice.getPaymentDiscountDays();
                    netPaymentDays=childInvoice.getNetPaymentDays();
                    paymentDiscount=childInvoice.getCreditLimitPerc();
                    paymentTermsDescription=childInvoice.getPaymentTermsDescription();
                    firstChildInvoiceDownPayment=true;
                }
            }

            // With invoice currencies the debtor's currency rounding method replaces the shared
            // roundTotalAmntInvoice. The new value stays in force for the next debtors of the same
            // run.
            if(hasInvoiceCurrency){
                pdCurrency.load(debtor.getCurrency());
                roundTotalAmntInvoice=debtor.getCurrency().getRoundingMethod();
            }
            // The header is only built in memory here; it is stored after the tax lines, totals
            // and invoice number rules are settled.
            InvoiceHeader invoiceHeader=createConsolidatedInvoiceHeader( debtor, invoiceFrequency, session.getCurrentBusinessUnit(), startDate, endDate,invoiceDate, cluster, totalAmountExclVAT,printInvoices, nextStartDate, nextEndDate, finalizeRevenueInvoices);
            // A header with a down payment child becomes type 8 and takes that child's terms. The
            // discount percentage is only copied when the debtor has no credit squeeze percentage.
            if(firstChildInvoiceDownPayment){
                if(debtor.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()<=0.0){
                    invoiceHeader.setCreditLimitPerc(paymentDiscount);
                }
                invoiceHeader.setPaymentDiscountDays(discountDays);
                invoiceHeader.setNetPaymentDays(netPaymentDays);
                invoiceHeader.setInvoiceType(8);
                invoiceHeader.setPaymentTermsDescription(paymentTermsDescription);
            }

            double taxAmount=0;
            // Non-taxable debtors get no tax lines, so the pre-billed amount equals the net total.
            if(debtor.isTaxable()){
                if(taxDefinitionUS)
                    taxAmount = createTaxGroupLinesUS(invoiceHeader,childInvoices);
                else
                    taxAmount = createTaxGroupLinesEU(invoiceHeader,childInvoices);
            }

            // Pre-billed amount is the net total plus tax, rounded to the currency's invoice
            // decimals; for example 100.00 plus 21.00 gives 121.00. The amount to pay starts equal
            // to it.
            invoiceHeader.setPreBilledAmount(ABSUtil.round(invoiceHeader.getTotalAmountExclVAT()+taxAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            invoiceHeader.setPayThisAmount(invoiceHeader.getPreBilledAmount());

            // Rounding applies after the pay amount is set, so roundEUAmounts sees the unrounded
            // totals.
            if(roundTotalAmntInvoice> 0)
                invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);

            // For Belgian debtors the credit limit amount is taken from the net total, otherwise
            // from the pre-billed amount. With net 100.00, tax 21.00 and 2 percent, that is 2.00
            // or 2.42.
            if(invoiceHeader.getDebtor()!=null&&invoiceHeader.getDebtor().getCountry()!=null&&"BE".equals(invoiceHeader.getDebtor().getCountry().getCode()))
                invoiceHeader.setCreditLimitAmount(ABSUtil.round(((invoiceHeader.getTotalAmountExclVAT()*invoiceHeader.getCreditLimitPerc())/100),invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            else
                invoiceHeader.setCreditLimitAmount(ABSUtil.round(((invoiceHeader.getPreBilledAmount()*invoiceHeader.getCreditLimitPerc())/100),invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            // With squeeze type 2 the amount is stored negative, for example -2.42.
            if(creditSqueezeType==2){
                invoiceHeader.setCreditLimitAmount(-invoiceHeader.getCreditLimitAmount());
            }

            // nrInvZero stays null when zero finalization does not apply. It is TRUE when the
            // total and every child are zero, and FALSE when the total is zero but some child is
            // not, as with children of +50 and -50. Only TRUE stops the real invoice number from
            // being assigned below.
            Boolean nrInvZero = null;

            if (bFinalizeZeroAmount && invoiceHeader.getPreBilledAmount() == 0.0) {
                    nrInvZero = Boolean.TRUE;

                    //a zero total can come from positive and negative child invoices; then a number is still needed
                    Iterator itIH = childInvoices.iterator();
                    // One nonzero child is enough to decide, so the loop stops at the first.
                    while (itIH.hasNext()) {
                        InvoiceHeader ih = (InvoiceHeader) itIH.next();
                        if (ih.getPreBilledAmount() != 0.0) {
                            nrInvZero = Boolean.FALSE;
                            break;
                        }
                    }
                    // The header already carries the preliminary number -999 from
                    // createConsolidatedInvoiceHeader, so these branches set it again to the same
                    // value.
                    if (nrInvZero || finalizeRevenueInvoices) {
                        invoiceHeader.setInvoiceNumber(-999L);
                    }
            } else if (finalizeRevenueInvoices) {
                invoiceHeader.setInvoiceNumber(-999L);
            }

            // Only a positive schedule ID is attached; the overload that omits it passes -1.
            if(invoiceJobScheduleID>0)
                invoiceHeader.setInvoiceJobSchedule(new InvoiceJobSchedule(invoiceJobScheduleID));

            // The down payment flag is passed to create. The header gets its ID here, which the
            // lines, currency rows and children need later.
            pdInvoiceHeader.create(firstChildInvoiceDownPayment,invoiceHeader);
            if(hasEDIFaktOIO){
               pdInvoiceHeader.createEDIInfo(invoiceHeader);
            }

            // The real number is assigned unless every amount was zero. A header left at -999 gets
            // no AR transactions below, because those require a number above 0.
            if (nrInvZero == null || !nrInvZero.booleanValue())
                pdInvoiceHeader.updateInvoiceNumber(invoiceHeader);
            // Runs even when the number stayed at -999, so the payment terms description always
            // reflects the current number.
            pdInvoiceHeader.updateInvHeaderPaymentTermsDescWithInvoiceNo(invoiceHeader.getID(), invoiceHeader.getInvoiceNumber());

            //copying reference for Russia
            if("RUS".equalsIgnoreCase(AppServer.getInstance().getDatabaseCode())){
              // For the RUS database the reference is read back by invoice number and stored on
              // the header.
              invoiceHeader.setReference(pdInvoiceHeader.getInvoiceHeaderReference(invoiceHeader.getInvoiceNumber()));
              pdInvoiceHeader.updateReferenceForRUS(invoiceHeader);
            }

            // At this point the header's lines are the tax lines added by createTaxInvoiceLine;
            // each is stored now that the header has an ID.
            if(invoiceHeader.getInvoiceLines()!=null){
                Iterator itLines=invoiceHeader.getInvoiceLines().iterator();
                while(itLines.hasNext()){
                    InvoiceLine invoiceLine=(InvoiceLine)itLines.next();
                    pdInvoiceLine.create(invoiceLine);
                }
            }

            // A consolidated header is its own parent; before create it carried -999.
            invoiceHeader.setParentInvoiceHeaderID(invoiceHeader.getID());

            // Currency rows are written for the header and its lines before storeInfo saves the
            // header.
            if(hasInvoiceCurrency){
                createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader,true);
            }

            // The stored layout is then read back, so the in-memory header carries the same layout
            // code as the database.
            pdInvoiceHeader.storeInfo(invoiceHeader);
            //the same form layout as the parent must be used for consolidated invoices
            pdInvoiceHeader.updateConsInvoiceLayout(invoiceHeader);
            invoiceHeader.setFormLayoutCode(pdInvoiceHeader.getConsolidatedInvoiceLayout(invoiceHeader.getID()));

            // Only with the RAS module is the header's route number updated.
            if (hasRAS) {
                pdInvoiceHeader.updateInvoiceRouteNumber(invoiceHeader);
            }

            // Moves the children to the final status and links them to this header, passing the
            // zero-amount, manual-date and revenue flags.
            pdInvoiceHeader.updateChildInvoices(childInvoices,statusFinalInvoice,invoiceHeader, bFinalizeZeroAmount, bAllowManualInvDate, finalizeRevenueInvoices);

            //update paybyCustomer for final invoices
            if(hasEXTINVOICESTRALFORS&&invoiceHeader.getPayByCustomer()==null&&invoiceHeader.getDebtor()!=null){
                // The pay-by customer comes from the debtor's billing info, or is the debtor
                // itself when no pay-by customer is set but the pay-by type is above 0. A failing
                // load is swallowed and leaves the header as it was.
                CustomerBillingInfo cbi=new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
                try{
                    pdCustomerBillingInfo.loadInfo(cbi);
                    if(cbi.getPayByCustomer()!=null)
                        invoiceHeader.setPayByCustomer(cbi.getPayByCustomer());
                    else if(cbi.getPayByCustomerType()>0)
                        invoiceHeader.setPayByCustomer(invoiceHeader.getDebtor());
                }catch(Exception e){
                }
                // Nothing is stored when no pay-by customer could be determined.
                if(invoiceHeader.getPayByCustomer()!=null)
                    pdInvoiceHeader.updateInvoiceExtraPayCustForFinalizeInvoices(invoiceHeader);
            }

            // Accept giro fields are only filled for a positive amount to pay, so credit notes and
            // zero invoices are left alone.
            if(acceptGiroFormat!=0&&invoiceHeader.getPayThisAmount()>0){ //if credit then do nothing
                updateInvoiceForAcceptGiro(proxyPL,invoiceHeader);
            }

           // AR transactions need turnover groups and a real invoice number; a number still at
           // -999 means no AR posting.
           if(useTurnoverGroup&&invoiceHeader.getInvoiceNumber()>0){
                createARTransactions(invoiceHeader, childInvoices);
            }

            if(proxyPL!=null)
                proxyPL.setMessage(res.getString( " proxyPL_Message8" )+SPACE+debtor.getNumber()+POINTS+SPACE+res.getString( "Consolidated_invoice" )+SPACE+invoiceHeader.getInvoiceNumber());

            // Lines are kept only when both deleteZeroLines and fillWeekStatistics are set, since
            // generateInvoices only uses them in that case.
            if (!deleteZeroLines||!fillWeekStatistics) {
                invoiceHeader.setInvoiceLines(null);
            }
            invoices.add(invoiceHeader);

            // Second pass over the children, now that the consolidated header exists and has a
            // number.
            it= childInvoices.iterator();
            long creditedInvoiceHeaderID=0;
            while(it.hasNext()){
                childInvoice=(InvoiceHeader)it.next();
                if(hasEDIFaktOIO){
                    pdInvoiceHeader.createEDIInfo(childInvoice);
                }
                // Cleared per child, so the lists only ever hold the current child's lines.
                wiLinesForRagInBatchOrMakeCOG.clear();
                wiLinesForMakeCOGGracePeriod.clear();
                wiLinesForMakeCOGGracePeriodInactivateWearerInventory.clear();
                // Lost-item processing is skipped in revenue finalization.
                if (!finalizeRevenueInvoices) {
                    //process the loss in settlement for each product line
                    if (childInvoice.getInvoiceLines() != null) {
                        Iterator itLines = childInvoice.getInvoiceLines().iterator();
                        while (itLines.hasNext()) {
                            InvoiceLine il = (InvoiceLine) itLines.next();
                            if(il instanceof InvoiceLineProduct) {
                                InvoiceLineProduct invoiceline=(InvoiceLineProduct)il;
                                // Only product lines of non-cancelled children are processed, with
                                // line type 9, subtype other than 16, and extend set.
                                if (childInvoice.getStatus().getID() != statusCancelledInvoiceID
                                        && invoiceline.getInvoiceLineType().getID() == 9L && invoiceline.getInvoiceLineSubType() != 16L && invoiceline.isExtend()) {
                                    // Without a wearer employment no reference number is passed.
                                    String referenceNumber = null;
                                    if (invoiceline.getWearerEmployment() != null)
                                        referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
                                    // The quantity is billed plus adjusted quantity; 3 billed and
                                    // -1 adjusted give 2. Missing product, size or finishing
                                    // method pass -1 and a missing wearer employment passes 0. The
                                    // last flags tell whether a grace period is configured and
                                    // whether the consolidated header is of type 2.
                                    ArrayList al = pdInvoiceLine.processLossInvoiceLine(childInvoice.getCustomer().getID() ,invoiceline.getProduct()!=null?invoiceline.getProduct().getID():-1
                                            , invoiceline.getSizeDefinition()!=null?invoiceline.getSizeDefinition().getID():-1, invoiceline.getFinishingMethod()!=null?invoiceline.getFinishingMethod().getID():-1, invoiceline.getWearerEmployment()!=null?invoiceline.getWearerEmployment().getID():0
                                            ,childInvoice.getInvoiceDate(),invoiceline.getBilledQty()+invoiceline.getAdjustmentBilledQty(), invoiceline.getInvoiceLineSubType(), invoiceline.getRelatedProduct(), referenceNumber ,processLossInSettlement,weeksLossGracePeriod!=0, invoiceHeader.getInvoiceType()==2, invoiceline.getID());

                                    if (al != null && al.size() > 0) {
                                        pdWearerInventory.fillInfoForWearerInv(al);
                                        // Lines of subtypes other than 36 and 39 are only
                                        // collected. For 36 and 39 the items are processed at once
                                        // according to PROCESSLOSSINSETTLEMENT.
                                        if(invoiceline.getInvoiceLineSubType() != 36L
                                                &&invoiceline.getInvoiceLineSubType() != 39L){
                                            wiLinesForRagInBatchOrMakeCOG.addAll(al);
                                        }else{
                                            // Any mode above 0 needs the reason code. The thrown
                                            // exception is caught below, which rolls back this
                                            // debtor and returns null.
                                            if(processLossInSettlement>0&&reasonCodeProcessLostItems==null){
                                                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                                            }
                                            // Mode 1 rags both unique and non-unique items in
                                            // batch; mode 2 only turns unique items into COG;
                                            // other values do nothing.
                                            if(processLossInSettlement==1) {
                                                if(ragReasonProcessLostItems==null){
                                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                                }
                                                // The date passed is the child invoice date minus
                                                // weeksWarnLossCharge weeks; with 2 weeks it is 14
                                                // days before.
                                                pdUniqueItem.ragInBatch(al, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSUtil.getDatePlusDays(childInvoice.getInvoiceDate(),-1*weeksWarnLossCharge*7 ));
                                                pdNonUniqueItem.ragInBatch(al, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSUtil.getDatePlusDays(childInvoice.getInvoiceDate(),-1*weeksWarnLossCharge*7));
                                            }else if (processLossInSettlement==2){
                                                pdUniqueItem.makeCOGFromCompleteSettlement(al, reasonCodeProcessLostItems, true, ABSUtil.getDatePlusDays(childInvoice.getInvoiceDate(),-1*weeksWarnLossCharge*7));
                                            }
                                        }
                                        // With a grace period every returned line is collected,
                                        // and lines of subtypes 33, 34 and 35 are also collected
                                        // for wearer inventory inactivation.
                                        if(weeksLossGracePeriod!=0){
                                            wiLinesForMakeCOGGracePeriod.addAll(al);
                                            if(invoiceline.getInvoiceLineSubType() == 33L
                                                    || invoiceline.getInvoiceLineSubType() == 35L
                                                    || invoiceline.getInvoiceLineSubType() == 34L)
                                                wiLinesForMakeCOGGracePeriodInactivateWearerInventory.addAll(al);
                                        }
                                    }
                                }
                            }
                        }
                   }
                }
                // Same rule as for the consolidated header: lines stay only when deleteZeroLines
                // and fillWeekStatistics are both set.
                if (!deleteZeroLines||!fillWeekStatistics) {
                    childInvoice.setInvoiceLines(null);
                }

                // Both values reset per child. A failed CREDITED lookup leaves the flag 0, which
                // makes the child eligible for the activity update below when it is of type 1.
                creditedInvoiceHeaderID=0;
                int creditedFlag = 0;
                if(childInvoice.getCreditedInvoiceHeader()!=null){
                    try{
                        creditedInvoiceHeaderID=childInvoice.getCreditedInvoiceHeader().getID();
                        creditedFlag = (int)HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "CREDITED", creditedInvoiceHeaderID);
                    }catch(Exception e){ }
                }

                // Only type 1 children with CREDITED flag 0, outside revenue finalization, update
                // the customer activities invoiced by the child's business unit. Per-activity
                // invoicing narrows the lookup to this child; otherwise -1 is passed.
                if(childInvoice.getInvoiceType()==1&&creditedFlag==0&& finalizeRevenueInvoices==false){
                    //only the activities invoiced by the BU which is creating the final invoice
                    ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(childInvoice.getCustomer().getID(), childInvoice.getInvoiceBusinessUnit().getID(), null, (hasInvoicesPerActivity?childInvoice.getID():-1));
                    if(custActivities!=null && custActivities.size()>0){
                        Iterator itca= custActivities.iterator();
                        CustomerActivities ca=null;
                        while(itca.hasNext()){
                            ca=(CustomerActivities)itca.next();
                            // Every activity is cut off at the child's end date and marked as
                            // finally invoiced.
                            ca.setCutOffDate(childInvoice.getEndDate());
                            ca.setFinalInvoiceCreated(true);
                            // A child without a next period clears the in-advance dates instead of
                            // keeping older ones.
                            if(hasInvoicesPerActivity){
                                if(childInvoice.getNextPeriodStartDate()!=null){
                                    ca.setFromDateInAdvance(childInvoice.getNextPeriodStartDate());
                                    ca.setToDateInAdvance(childInvoice.getNextPeriodEndDate());
                                }else{
                                    ca.setFromDateInAdvance(null);
                                    ca.setToDateInAdvance(null);
                                }
                            }
                            pdCustomerActivities.store(ca);
                        }
                    }
                }

                //restore cutoffdate for the credited invoice
                if(childInvoice.getCreditedInvoiceHeader()!=null&&creditedFlag==2){
                    // When the credited header's CREDITED flag is 2, its cut-off date is restored
                    // and its additional info cleaned.
                    pdInvoiceHeader.restoreCutOffDate(childInvoice.getCreditedInvoiceHeader().getID());
                    ArrayList addInvoices = new ArrayList();
                    addInvoices.add(childInvoice.getCreditedInvoiceHeader());
                    pdInvoiceHeader.cleanAdditionalInfo(addInvoices,true);
                }

                // Each child is linked to its consolidated parent as the last step of its pass.
                pdInvoiceHeader.updateParentForConsolidatedInvoice(childInvoice.getID());
            }

            // The consolidated header always comes first in the result, which generateInvoices
            // depends on for the PDF email rule.
            invoices.addAll(childInvoices);
            return invoices;
        }catch (ProcessCancelledException pce){
            // Cancellation undoes the debtor's uncommitted work and is passed on so
            // generateInvoices stops.
            Transaction.rollback();
            throw pce;
        }catch (ServerArchipelException ex){
            // Known errors are rolled back and shown with their original message. Returning null
            // lets the caller move on to the next debtor.
            Transaction.rollback();
             if(proxyPL!=null){
                  proxyPL.setErrorMessage(res.getString( " proxyPL_Message8" )+SPACE+debtor.getNumber()+POINTS+SPACE+ex.getOriginalMessage());
             }
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Consolidated_Invoice"));
            return null;
        }catch(Exception ex){
            Transaction.rollback();
             if(proxyPL!=null){
                 proxyPL.setErrorMessage(res.getString( " proxyPL_Message8" )+SPACE+debtor.getNumber()+POINTS+SPACE+ex.getMessage());
             }
             ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Consolidated_Invoice"));
            return null;
        }
    }

  /**
   * The helper bean is fetched from the context on each call and fills the accept giro fields on
   * the header.
   */
  private void updateInvoiceForAcceptGiro(ProxyCallbackProgressListener proxyPL,InvoiceHeader ih) throws ServerArchipelException{
      AcceptGiroReferenceProcedures acceptGiroReferenceProcedures=Main.getBean(AcceptGiroReferenceProcedures.class);
      acceptGiroReferenceProcedures.fillAcceptGiroFields(res,proxyPL,ih);
  }


    /**
     * Loads the header's lines from the database into it, replacing any list it held, and decides
     * whether the header may be consolidated. A child without lines only gets a message and still
     * returns true. Missing currency rows, a tax line, a line without price or, unless zero
     * finalization is on, no line with an amount all return false.
     */
    private boolean checkPricesAndTurnoverGroups(ProxyCallbackProgressListener proxyPL,InvoiceHeader invoiceHeader, boolean parent, boolean fillWeekStatistics, boolean finalizeRevenueInvoices) throws ServerArchipelException{
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, invoiceHeader.getID(), 9);
        invoiceHeader.setInvoiceLines(pdInvoiceLine.getCollection(sc, true, false, false, false, true));
        // The parent flag lets a parent header pass without lines; processCustomer always passes
        // false, so the no-lines message applies to every child.
        if(!parent && (invoiceHeader.getInvoiceLines()==null || invoiceHeader.getInvoiceLines().size()==0)){
           if(proxyPL!=null)
               proxyPL.setErrorMessage( res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+res.getString( "Invoice_has_no_lines_" ));
           return true;
        }
        //do not finalize this invoiceheader if no currency is defined
        if(hasInvoiceCurrency){
           // With invoice currencies a header without currency rows is not finalized.
           SelectionCriteria sc2 = new SelectionCriteria();
           sc2.addCondition("invoiceheader_id", 1, invoiceHeader.getID(), 9);
           ArrayList listInvoiceHeaderCurrency = pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc2);
           if (listInvoiceHeaderCurrency == null || listInvoiceHeaderCurrency.isEmpty()) {
                if(proxyPL!=null){
                  proxyPL.setErrorMessage(res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+res.getString("msgInvoice_not_finalized_currency"));
                }
                return false;
           }
        }
        boolean found=false;
        Iterator it=invoiceHeader.getInvoiceLines().iterator();
        while(it.hasNext()){
            InvoiceLine invLine=(InvoiceLine)it.next();
            // Children must not already contain tax lines, type 18, because the consolidated
            // header generates its own.
            if(!parent && invLine.getInvoiceLineType().getID() ==18L){ //tax
                if(proxyPL!=null)
                    proxyPL.setErrorMessage( res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+res.getString( "Taxlinefound" ));
                return false;
            }

            // A price of exactly -999.0 is reported as a missing price, except for document types
            // 4 and 5.
            if(invLine.getPrice()==-999.0&&invoiceHeader.getDocumentType() != 4&&invoiceHeader.getDocumentType() != 5){
                if(proxyPL!=null)
                    proxyPL.setErrorMessage(res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+res.getString("Invoiceline")+SPACE+invLine.getLineNumber()+SPACE+res.getString( "has_no_price_" ));
                return false;
            }

            //remove zero amount lines
            if (deleteZeroLines) {
                // Lines with an adjustment reason and zero adjustment amount are always deleted.
                // Other zero-amount lines are deleted only outside week statistics and revenue
                // finalization, and never for line type 15 or document types 4 and 5. Deleted
                // lines leave both the database and the list.
                if (invLine.getAdjustmentReason() != null && invLine.getAdjustmentAmount() == 0) {
                    pdInvoiceLine.remove(invLine.getID());
                    it.remove();
                } else if (!fillWeekStatistics&&!finalizeRevenueInvoices &&
                        invLine.getAmount() == 0 && invLine.getInvoiceLineType().getID() != 15L
                        && invoiceHeader.getDocumentType() != 4 && invoiceHeader.getDocumentType() != 5) {
                    pdInvoiceLine.remove(invLine.getID());
                    it.remove();
                }
            }

            //the invoice is only finalized if at least one line has an amount
            if (!found) {
                // For adjusted lines the adjustment amount counts instead of the amount, so a line
                // of 10.00 adjusted to 0.00 does not count.
                if (invLine.getAdjustmentReason() != null) {
                    found = invLine.getAdjustmentAmount() != 0;
                } else {
                    found = invLine.getAmount() != 0;
                }
            }
        }

        // With zero finalization on, headers whose lines are all zero still pass.
        if (!found&&bFinalizeZeroAmount) {
            found=true;
        }

        // A parent without lines also passes.
        if (!found&&parent&&(invoiceHeader.getInvoiceLines()==null || invoiceHeader.getInvoiceLines().size()==0)) {
            found=true;
        }

        if(!found){
            if(proxyPL!=null)
                proxyPL.setErrorMessage( res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+res.getString( "Invoice_has_no" ));
            return false;
        }

        // With turnover groups each line gets its turnover group from the current taxes list. For
        // US tax the header's US info and tax authorities are loaded first.
        if(useTurnoverGroup){
            ArrayList taxAuthoritiesUS=null;
            if(taxDefinitionUS){
                pdInvoiceHeader.loadUSInfo(invoiceHeader);
                taxAuthoritiesUS=pdInvoiceHeader.getTaxAuthorities(invoiceHeader);
            }
            try{
                it = invoiceHeader.getInvoiceLines().iterator();
                while(it.hasNext()){
                  InvoiceLine invLine=(InvoiceLine)it.next();
                  if(!parent && invLine.getInvoiceLineType().getID() ==18L){
                    if(proxyPL!=null)
                        proxyPL.setErrorMessage( res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+res.getString( "Tax_line_found" ));
                    return false;
                  }
                  // Any exception raised here is caught below, turned into a progress message, and
                  // the header is rejected.
                  pdInvoiceLine.updateTurnoverGroupForInvoiceLine(invLine, taxes, taxDefinitionUS,turnoverGroups, invoiceHeader.getCustomer(),invoiceHeader.getCurrency(), true, true, true, taxAuthoritiesUS);
                }
            }catch(ServerArchipelException sae){
                // Rejected as above; processCustomer then returns null for the whole debtor.
                if(proxyPL!=null)
                    proxyPL.setErrorMessage( res.getString( " proxyPL_Message8" )+SPACE+invoiceHeader.getDebtor().getNumber()+COMMA+res.getString( "Customer1" )+SPACE+invoiceHeader.getCustomer().getNumber()+POINTS+SPACE+sae.getMessage());
                return false;
            }
        }
        return true;
    }


    /**
     * Shorter forms fill defaults: printing on, no next period and normal finalization.
     */
    protected InvoiceHeader createConsolidatedInvoiceHeader(Customer customer, InvoiceFrequency invoiceFrequency, BusinessUnit invoiceBU, Date startDate, Date endDate,Date invoiceDate, Cluster cluster, double totalAmountExclVAT) throws ServerArchipelException {
        return createConsolidatedInvoiceHeader(customer, invoiceFrequency, invoiceBU, startDate, endDate, invoiceDate, cluster, totalAmountExclVAT, true);
    }

    protected InvoiceHeader createConsolidatedInvoiceHeader(Customer customer, InvoiceFrequency invoiceFrequency, BusinessUnit invoiceBU, Date startDate, Date endDate, Date invoiceDate, Cluster cluster, double totalAmountExclVAT, boolean printInvoices) throws ServerArchipelException{
        return createConsolidatedInvoiceHeader(customer, invoiceFrequency, invoiceBU, startDate, endDate, invoiceDate, cluster, totalAmountExclVAT, printInvoices, null, null, false);
    }

    /**
     * Builds an unsaved header for the debtor from the customer's billing info, contracts, billing
     * comment and the given period. The number is preliminary and the parent ID is -999. The
     * customer objects passed in are changed when legal names are not used.
     */
    protected InvoiceHeader createConsolidatedInvoiceHeader(Customer customer, InvoiceFrequency invoiceFrequency, BusinessUnit invoiceBU, Date startDate, Date endDate, Date invoiceDate, Cluster cluster, double totalAmountExclVAT, boolean printInvoices, Date nextStartDate, Date nextEndDate, boolean finalizeRevenueInvoices) throws ServerArchipelException{

        // When legal names are not used the name is written into the legal name field of the
        // customer objects themselves.
        if(!useLegalNameBillTo)
            customer.getDebtor().setLegalName(customer.getDebtor().getName());
        if(!useLegalNameDelTo)
            customer.setLegalName(customer.getName());


        // Both contract lookups use the invoice date to pick the active contract.
        CustomerBillingComment custBillingComment=pdCustomerBillingComment.loadInvoiceComment(customer.getID());
        ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(customer.getID(),invoiceDate);
        ContractCustomer custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(customer.getID(),invoiceDate);

        InvoiceHeader invoiceHeader= new InvoiceHeader();

        // Revenue finalization produces document type 4, otherwise 1; the -999 number is replaced
        // in processCustomer unless all amounts are zero.
        invoiceHeader.setDocumentType(finalizeRevenueInvoices?4:1);
        //preliminary invoice number
        invoiceHeader.setInvoiceNumber(-999L);

        invoiceHeader.setInvoiceDate( invoiceDate);
        invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        invoiceHeader.setDebtor(customer.getDebtor());
        invoiceHeader.setCustomer(customer);
        invoiceHeader.setExtraName1(customer.getExtraname1());
        invoiceHeader.setExtraName2(customer.getExtraname2());

        invoiceHeader.setAddress(customer.getDebtor().getInvoiceAddress());
        invoiceHeader.setInvoiceFrequency(invoiceFrequency);

        // Frequency 0 leaves every period field 0. IDs below 100 get week and week-year fields.
        // The BNL branch needs customer frequency 110 to 170 except 115, a frequency that is not
        // monthly priced, and rent period 1 or 2. Everything else gets month fields.
        if(invoiceFrequency.getID()!=0){
            if(customer.getInvoiceFrequency().getID()<MONTHLY_START) {
                invoiceHeader.setStartMonth(0);
                invoiceHeader.setEndMonth(0);
                invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
                invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
                invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
                invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
            }else if(isCustomerBNL &&
                                          customer.getInvoiceFrequency().getID()>=110&&customer.getInvoiceFrequency().getID()<=170&&customer.getInvoiceFrequency().getID()!=115
                                          &&!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
                                        && ( customer.getRentPeriod()==1|| customer.getRentPeriod()==2 )
                                )
            {
                // A start date on day 7 keeps its week; otherwise the date moves forward to day 7,
                // for example day 3 plus 4 days.
                int dayOfWeekStartDate=ABSUtil.getABSDayOfWeek(startDate);
                if(dayOfWeekStartDate==7){
                    invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
                }else{
                    invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(startDate,7-dayOfWeekStartDate)));
                }
                int dayOfWeekEndDate=ABSUtil.getABSDayOfWeek(endDate);
                if(dayOfWeekEndDate==7){
                    invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
                }else{
                    // An end date not on day 7 moves back by its day number, to day 7 of the week
                    // before, so a partly covered last week is not counted. For example an end on
                    // day 3 of week 10 gives end week 9.
                    invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(endDate,-dayOfWeekEndDate)));
                }
                invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
                invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
                invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
                invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
            } else {
                //monthly or other
                invoiceHeader.setStartWeek(0);
                invoiceHeader.setEndWeek(0);
                invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
                invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
                invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
                invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
            }
        } else {
            //no frequency
            invoiceHeader.setStartYear(0);
            invoiceHeader.setEndYear(0);
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
        }

        invoiceHeader.setRouteControl(null);
        invoiceHeader.setRouteStop(null);

        invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(customer.getDebtor().getID()));

        invoiceHeader.setEmailStatus(0);

        // Type 1 by default; processCustomer switches it to 8 when a down payment child was found.
        invoiceHeader.setInvoiceType(1);
        // Both collection types start equal to the payment method; createARTransaction maps real
        // collection type 1 to payment type 0 and anything else to 1.
        invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
        invoiceHeader.setRealCollectionType(customer.getPaymentMethod());

        invoiceHeader.setStatus(statusFinalInvoice);
        invoiceHeader.setAdjustmentReason(null);

        invoiceHeader.setTotalMinusAdjustment(0);
        invoiceHeader.setTotalPlusAdjustment(0);

        // The billing comment applies only when the invoice date lies within its start and end
        // dates inclusive; otherwise the header has no comment.
        if(custBillingComment!=null && ABSUtil.compareSQLDates(custBillingComment.getStartDate(),invoiceHeader.getInvoiceDate())<=0 && ABSUtil.compareSQLDates(custBillingComment.getEndDate(),invoiceHeader.getInvoiceDate())>=0 ){
            invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
        }else{
            invoiceHeader.setInvoiceComments(null) ;
        }

        // Contract usage 1 takes code, order and start from the master account contract. The end
        // date is the earlier of that contract's end and the customer contract's inactive date.
        if(customer.getContractUsage()==1){
            if(custContractMasterAcc!=null){
                invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
                invoiceHeader.setContractCode(custContractMasterAcc.getCode());
                invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());

                // For example an end after the inactive date gives the inactive date.
                if(custContract!=null)
                    invoiceHeader.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(),custContract.getDateInactive())<=0?custContractMasterAcc.getEndDate():custContract.getDateInactive());
                else
                    invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
           }else{
              invoiceHeader.setPurchaseOrder(null);
              invoiceHeader.setContractCode(null);
              invoiceHeader.setContractStartDate(null);
              invoiceHeader.setContractEndDate(null);
           }
        }else{
            // Otherwise the contract code is only set when the customer contract is active on
            // today's system date, not the invoice date; the purchase order is copied either way.
            if(custContract!=null){
                if(custContract.isActive(new java.sql.Date(System.currentTimeMillis())))
                    invoiceHeader.setContractCode(custContract.getCode());
                else
                    invoiceHeader.setContractCode(null);
                invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
            }
        }

        invoiceHeader.setExported(false);

        invoiceHeader.setCurrency(customer.getCurrency());
        // A positive credit squeeze percentage takes precedence over the payment terms discount,
        // for example 3 percent squeeze over 2 percent discount.
        if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()>0.0)
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
        else
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
        invoiceHeader.setConvertedFromLegacy(false);
        invoiceHeader.setCluster(cluster);

        invoiceHeader.setStartDate(startDate);
        invoiceHeader.setEndDate(endDate);
        // Next period fields are only set when some child had a next period; its week numbers
        // follow the same BNL day-7 rule as the main period.
        if(nextStartDate!=null) {
            invoiceHeader.setNextPeriodStartDate(nextStartDate);
            invoiceHeader.setNextPeriodEndDate(nextEndDate);
            if(isCustomerBNL &&
                   customer.getInvoiceFrequency().getID()>=110&&customer.getInvoiceFrequency().getID()<=170&&customer.getInvoiceFrequency().getID()!=115
                                         &&!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
                           &&
                   (customer.getRentPeriod()==1|| customer.getRentPeriod()==2)
               )
            {
                int dayOfWeekStartDate=ABSUtil.getABSDayOfWeek(nextStartDate);
                if(dayOfWeekStartDate==7){
                    invoiceHeader.setNextPeriodStartWeek(ABSUtil.getWeekNumber(nextStartDate));
                }else{
                    invoiceHeader.setNextPeriodStartWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(nextStartDate,7-dayOfWeekStartDate)));
                }
                int dayOfWeekEndDate=ABSUtil.getABSDayOfWeek(nextEndDate);
                if(dayOfWeekEndDate==7){
                    invoiceHeader.setNextPeriodEndWeek(ABSUtil.getWeekNumber(nextEndDate));
                }else{
                    invoiceHeader.setNextPeriodEndWeek(ABSUtil.getWeekNumber(ABSUtil.getDatePlusDays(nextEndDate,-dayOfWeekEndDate)));
                }
            } else {
                invoiceHeader.setNextPeriodStartWeek(ABSUtil.getWeekNumber(nextStartDate));
                invoiceHeader.setNextPeriodEndWeek(ABSUtil.getWeekNumber(nextEndDate));
            }
            // The week count uses the last end of week before the next period end date, not that
            // date itself.
            int nextPeriodStartYear = ABSUtil.getYearNumberOfWeek(nextStartDate);
            int nextPeriodStartWeek = ABSUtil.getWeekNumber(nextStartDate);
            Date previousEndOfWeek=ABSUtil.getPrevEndOfWeekBeforeDate(nextEndDate);
            int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
            int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);

            //end of previous week can fall in the previous year
            if(nextPeriodStartYear>nextEndYear&&nextEndWeek>50){
                // If that end of week falls in the previous year with a week above 50 while the
                // period starts in the new year, the start year and week are used as the end too.
                nextEndYear = nextPeriodStartYear;
                nextEndWeek = nextPeriodStartWeek;
            }
            int noOfWeeksInBetween = ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextEndYear, nextEndWeek);
            invoiceHeader.setNextPeriodNoWeeks(noOfWeeksInBetween);
        }

        invoiceHeader.setCashCollected(0);

        invoiceHeader.setDeliveryAddress(customer.getVisitAddress());

        invoiceHeader.setTotalAmountExclVAT( totalAmountExclVAT );
        // Replaced by the header's own ID in processCustomer right after create.
        invoiceHeader.setParentInvoiceHeaderID(-999);

        // US tax keeps the customer's state, city and county tax authorities on the header.
        if(taxDefinitionUS){
            InvoiceHeaderUS invoiceHeaderUS=new InvoiceHeaderUS();
            invoiceHeaderUS.setTaxStates(customer.getStates());
            invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
            invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());
            invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
        }

        // Printing stamps today as print and external print date; without printing only the print
        // date is cleared.
        if(printInvoices){
            invoiceHeader.setPrintDate(new java.sql.Date(System.currentTimeMillis()));
            invoiceHeader.setExternalPrintDate(new java.sql.Date(System.currentTimeMillis()));
        }else{
            invoiceHeader.setPrintDate(null);
        }

        return invoiceHeader;
    }


    /**
     * Checks that every child's state, city and county has a turnover group and collects every gap
     * into one exception. It then sums the taxable amounts per tax type per state, city and county
     * and creates the tax lines. It returns the total tax added to the header.
     */
    private double createTaxGroupLinesUS(InvoiceHeader invoiceHeader, ArrayList childInvoices) throws ServerArchipelException{
        double taxAmount=0;
        String msgWrongTurnoverGroups="";
        Iterator it=childInvoices.iterator();
        InvoiceHeader childInvoice;

        //check that states, cities and counties have a turnover group
        while(it.hasNext()){
            childInvoice=(InvoiceHeader)it.next();
            // Only children with a tax state take part; the city and county checks are nested
            // inside it.
            if(childInvoice.getInvoiceHeaderUS()!=null&&childInvoice.getInvoiceHeaderUS().getTaxStates()!=null){
                pdStates.loadInfo(childInvoice.getInvoiceHeaderUS().getTaxStates());
                if(childInvoice.getInvoiceHeaderUS().getTaxStates().getTurnoverGroup()==null){
                    msgWrongTurnoverGroups=msgWrongTurnoverGroups.concat("\n "+res.getString("Turnover_Group_not")+" "+childInvoice.getInvoiceHeaderUS().getTaxStates().getCode());
                }
                if(childInvoice.getInvoiceHeaderUS().getTaxCity()!=null) {
                    pdCityCounty.loadInfo(childInvoice.getInvoiceHeaderUS().getTaxCity());
                    if(childInvoice.getInvoiceHeaderUS().getTaxCity().getTurnoverGroup()==null)
                        msgWrongTurnoverGroups=msgWrongTurnoverGroups.concat("\n "+res.getString("Turnover_Group_not")+" "+childInvoice.getInvoiceHeaderUS().getTaxStates().getCode()+", "+res.getString("msgCity")+" "+childInvoice.getInvoiceHeaderUS().getTaxCity().getName());
                }
                if(childInvoice.getInvoiceHeaderUS().getTaxCounty()!=null) {
                    pdCityCounty.loadInfo(childInvoice.getInvoiceHeaderUS().getTaxCounty());
                   if(childInvoice.getInvoiceHeaderUS().getTaxCounty().getTurnoverGroup()==null)
                        msgWrongTurnoverGroups=msgWrongTurnoverGroups.concat("\n "+res.getString("Turnover_Group_not")+" "+childInvoice.getInvoiceHeaderUS().getTaxStates().getCode()+", "+res.getString("msgCounty")+" "+childInvoice.getInvoiceHeaderUS().getTaxCounty().getName());
                }
            }
        }
        // One exception lists every missing turnover group, so all gaps show at once.
        if(!msgWrongTurnoverGroups.equals("")){
            throw new ServerArchipelException(msgWrongTurnoverGroups,msgWrongTurnoverGroups);
        }

        // Tax lines are numbered from 9500 upwards.
        int lastLineNumber = 9500;
        //group taxes per state and then for all cities and counties of the state

        Hashtable amountsPerState =new Hashtable();
        Hashtable amountsPerCityOfState =new Hashtable();
        Hashtable amountsPerCountyOfState =new Hashtable();
        InvoiceLine invoiceLine;
        it=childInvoices.iterator();
        //collect all amounts per tax type for the state, its cities and its counties
        while(it.hasNext()){
            childInvoice=(InvoiceHeader)it.next();
            if(childInvoice.getInvoiceLines()!=null&&childInvoice.getInvoiceHeaderUS()!=null&&childInvoice.getInvoiceHeaderUS().getTaxStates()!=null){

                //amounts per tax type of this child invoice
                double[] amountsPerIH=new double[4];
                // Four slots indexed by the tax type of each line's type, so tax types must be 0
                // to 3. Type 0 amounts are summed but only types 1 to 3 produce lines.
                for(int i=0;i<4;i++)
                    amountsPerIH[i]=0;

                Iterator itLines=childInvoice.getInvoiceLines().iterator();
                while(itLines.hasNext()){
                    invoiceLine=(InvoiceLine)itLines.next();
                    // Only lines with a tax group and extend set are taxed; adjusted lines
                    // contribute their adjustment amount.
                    if(invoiceLine.getTaxGroup()!=null&&invoiceLine.isExtend()){
                        double amountToTax=(invoiceLine.getAdjustmentReason()==null)?invoiceLine.getAmount():invoiceLine.getAdjustmentAmount();
                        int taxType=taxTypes[(int)invoiceLine.getInvoiceLineType().getID()];
                        amountsPerIH[taxType]=amountsPerIH[taxType]+amountToTax;
                    }
                }

                States states=childInvoice.getInvoiceHeaderUS().getTaxStates();
                // Existing totals are replaced by a new list of sums; for example [0, 50, 0, 0]
                // plus [0, 20, 5, 0] gives [0, 70, 5, 0].
                if(amountsPerState.containsKey(states)){
                    ArrayList amounts=(ArrayList)amountsPerState.get(states);
                    ArrayList totalAmounts =new ArrayList();
                    for(int i=0;i<4;i++){
                        totalAmounts.add(i,(Double)amounts.get(i)+amountsPerIH[i]);
                    }
                    amountsPerState.put(states, totalAmounts);
                }else{
                    ArrayList amounts =new ArrayList();
                    for(int i=0;i<4;i++){
                        amounts.add(i,amountsPerIH[i]);
                    }
                    amountsPerState.put(states, amounts);
                }

                // City and county totals are kept per state, so the same city can only add to
                // totals under its own state.
                if(childInvoice.getInvoiceHeaderUS().getTaxCity()!=null){
                    Hashtable amountsPerCity=(Hashtable)amountsPerCityOfState.get(states);
                    if(amountsPerCity==null)
                        amountsPerCity=new Hashtable();
                    if(amountsPerCity.containsKey(childInvoice.getInvoiceHeaderUS().getTaxCity())){
                        ArrayList amounts=(ArrayList)amountsPerCity.get(childInvoice.getInvoiceHeaderUS().getTaxCity());
                        ArrayList totalAmounts =new ArrayList();
                        for(int i=0;i<4;i++){
                            totalAmounts.add(i,(Double)amounts.get(i)+amountsPerIH[i]);
                        }
                        amountsPerCity.put(childInvoice.getInvoiceHeaderUS().getTaxCity(),totalAmounts);
                    }else{
                        ArrayList amounts =new ArrayList();
                        for(int i=0;i<4;i++){
                            amounts.add(i,amountsPerIH[i]);
                        }
                        amountsPerCity.put(childInvoice.getInvoiceHeaderUS().getTaxCity(),amounts);
                    }
                    amountsPerCityOfState.put(states,amountsPerCity);
                }

                if(childInvoice.getInvoiceHeaderUS().getTaxCounty()!=null){
                    Hashtable amountsPerCounty=(Hashtable)amountsPerCountyOfState.get(states);
                    if(amountsPerCounty==null)
                        amountsPerCounty=new Hashtable();
                    if(amountsPerCounty.containsKey(childInvoice.getInvoiceHeaderUS().getTaxCounty())){
                        ArrayList amounts=(ArrayList)amountsPerCounty.get(childInvoice.getInvoiceHeaderUS().getTaxCounty());
                        ArrayList totalAmounts =new ArrayList();
                        for(int i=0;i<4;i++){
                            totalAmounts.add(i,(Double)amounts.get(i)+amountsPerIH[i]);
                        }
                        amountsPerCounty.put(childInvoice.getInvoiceHeaderUS().getTaxCounty(),totalAmounts);
                    }else{
                        ArrayList amounts =new ArrayList();
                        for(int i=0;i<4;i++){
                            amounts.add(i,amountsPerIH[i]);
                        }
                        amountsPerCounty.put(childInvoice.getInvoiceHeaderUS().getTaxCounty(),amounts);
                    }
                    amountsPerCountyOfState.put(states,amountsPerCounty);
                }
            }
        }

        // Hashtable key order is unspecified, so the order of states and the line numbers they get
        // depend on hashing.
        Enumeration allStates=amountsPerState.keys();
        //for each state create the tax lines of the state, its cities and its counties
        while(allStates.hasMoreElements()){
            States states=(States)allStates.nextElement();
            String taxText;
            // Without split tax, all lines of one tax type within a state share a number. With
            // lastLineNumber 9500 that is 9500 for type 1, 9501 for type 2 and 9502 for type 3.
            // Split tax gives each line the running number instead.
            int[] lineNumberPerTaxType=new int[4];
            for(int i=0;i<4;i++)
                lineNumberPerTaxType[i]=lastLineNumber+i-1;
            ArrayList amountsPerStates=(ArrayList)amountsPerState.get(states);
            Hashtable amountsPerCity=(Hashtable)amountsPerCityOfState.get(states);
            Hashtable amountsPerCounty=(Hashtable)amountsPerCountyOfState.get(states);

            //first state taxes
            for(int taxType=1;taxType<=3;taxType++){
                // The summed amount is rounded to the invoice decimals before the state's rate for
                // that tax type on the invoice date is applied.
                double amountPerTaxType= ((Double)amountsPerStates.get(taxType)).doubleValue();
                if(amountPerTaxType!=0){
                    amountPerTaxType=ABSUtil.round(amountPerTaxType, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                    taxText = res.getString("Tax");
                    // lastLineNumber advances for every line made, so the next state's shared
                    // numbers start after this state's lines.
                    taxAmount+=createTaxInvoiceLine(taxType,invoiceHeader,states.getCode(),states.getCode()+' '+taxText,states.getActiveTaxRateValue(taxType,invoiceHeader.getInvoiceDate()),amountPerTaxType,states.getTurnoverGroup(),(states.isSplitTaxOnInvoice()?lastLineNumber:lineNumberPerTaxType[taxType]));
                    lastLineNumber++;
                }
            }

            if(amountsPerCity!=null){
                Enumeration allCities=amountsPerCity.keys();
                while(allCities.hasMoreElements()){
                    CityCounty city=(CityCounty)allCities.nextElement();

                    ArrayList amounts=(ArrayList)amountsPerCity.get(city);
                    for(int taxType=1;taxType<=3;taxType++){
                        double amountPerTaxType=((Double)amounts.get(taxType)).doubleValue();
                        if(amountPerTaxType!=0){
                            amountPerTaxType=ABSUtil.round(amountPerTaxType, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                            taxText = res.getString("Tax");
                            //no tax line if the local percentage is 0
                            double localPerc=city.getActiveTaxRateValue(taxType,invoiceHeader.getInvoiceDate());
                            // City and county rates of 0 produce no line and do not advance the
                            // numbering.
                            if(localPerc!=0){
                                taxAmount+=createTaxInvoiceLine(taxType,invoiceHeader,city.getTaxAuthorityCode(),city.getName()+' '+taxText,localPerc,amountPerTaxType,city.getTurnoverGroup(),(states.isSplitTaxOnInvoice()?lastLineNumber:lineNumberPerTaxType[taxType]));
                                lastLineNumber++;
                            }
                        }
                    }
                }
            }

            if(amountsPerCounty!=null){
                Enumeration allCounties=amountsPerCounty.keys();
                while(allCounties.hasMoreElements()){
                    CityCounty county=(CityCounty)allCounties.nextElement();
                    ArrayList amounts=(ArrayList)amountsPerCounty.get(county);
                    for(int taxType=1;taxType<=3;taxType++){
                        double amountPerTaxType=((Double)amounts.get(taxType)).doubleValue();
                        if(amountPerTaxType!=0){
                            amountPerTaxType=ABSUtil.round(amountPerTaxType, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
                            taxText = res.getString("Tax");
                            //no tax line if the local percentage is 0
                            double localPerc=county.getActiveTaxRateValue(taxType,invoiceHeader.getInvoiceDate());
                            if(localPerc!=0){
                                taxAmount+=createTaxInvoiceLine(taxType,invoiceHeader,county.getTaxAuthorityCode(),county.getName()+' '+taxText,localPerc,amountPerTaxType,county.getTurnoverGroup(),(states.isSplitTaxOnInvoice()?lastLineNumber:lineNumberPerTaxType[taxType]));
                                lastLineNumber++;
                            }
                        }
                    }
                }
            }
        }
        amountsPerState =null;
        amountsPerCityOfState =null;
        amountsPerCountyOfState =null;

        return taxAmount;
    }

    /**
     * Sums the taxable amounts over all children per tax group code, then creates one tax line per
     * code in alphabetical order, numbered from 9500. Each code is resolved for the customer's
     * country, and the method returns the total tax.
     */
    private double createTaxGroupLinesEU(InvoiceHeader invoiceHeader, ArrayList childInvoices) throws ServerArchipelException{
        double taxAmount=0;
        int lastLineNumber = 9500;
        //calculate tax amounts per taxgroup over all childInvoices
        Hashtable hTable = new Hashtable();
        String taxGroupCode;
        Iterator it=childInvoices.iterator();
        // Children without lines add nothing; the amount of adjusted lines is their adjustment
        // amount.
        while(it.hasNext()){
            InvoiceHeader ih=(InvoiceHeader)it.next();
            if(ih.getInvoiceLines()!=null){
                Iterator itLines=ih.getInvoiceLines().iterator();
                while(itLines.hasNext()){
                    InvoiceLine invoiceLine=(InvoiceLine)itLines.next();
                    if(invoiceLine.getTaxGroup()!=null&&invoiceLine.isExtend()){
                        Double amount=(Double)hTable.get(invoiceLine.getTaxGroup().getCode());
                        double amountToTax=(invoiceLine.getAdjustmentReason()==null)?invoiceLine.getAmount():invoiceLine.getAdjustmentAmount();
                        if(amount==null)
                            amount=amountToTax;
                        else
                            amount +=amountToTax;
                        hTable.put(invoiceLine.getTaxGroup().getCode(),amount);
                    }
                }
            }
        }

        //sort alphabetically
        ArrayList al = new ArrayList(hTable.keySet());
        // Sorting gives stable line numbers; for example codes H and L get 9500 and 9501.
        Collections.sort(al);
        it=al.iterator();

        while(it.hasNext()){
            taxGroupCode=(String)it.next();
            //tax groups belong to a country
            TaxGroup foundTaxGroup=pdTaxGroup.getTaxGroupForCode(taxGroupCode,invoiceHeader.getCustomer().getCountry().getID());
            // An unknown code for the customer's country stops the debtor with an exception.
            if(foundTaxGroup==null)
              throw new ServerArchipelException(res.getString("Tax_group")+" "+taxGroupCode+" "+res.getString("not_defined"),res.getString("Tax_group")+" "+taxGroupCode+" "+res.getString("not_defined"));
            // The sum is rounded before the tax is computed from it, as in the US variant.
            double amount=ABSUtil.round(((Double)hTable.get(taxGroupCode)).doubleValue(),invoiceHeader.getCurrency().getInvoiceAmountDecimals());
            // The not-allocatable turnover group is the fallback; with turnover groups in use,
            // having neither is an error.
            TurnoverGroup tGroup=foundTaxGroup.getTurnoverGroup();
            if(tGroup==null){
                tGroup=foundTaxGroup.getNotAllocatableTurnoverGroup();
            }
            if(tGroup==null&&useTurnoverGroup){
                throw new ServerArchipelException(res.getString("Turnover_Group_not1")+" "+taxGroupCode,res.getString("Turnover_Group_not1")+" "+taxGroupCode);
            }
            // EU tax lines carry tax type 0 and the tax group's rate on the invoice date.
            taxAmount+=createTaxInvoiceLine(0,invoiceHeader,foundTaxGroup.getCode(),foundTaxGroup.getDescription(),foundTaxGroup.getActiveTaxRate(invoiceHeader.getInvoiceDate()),amount,tGroup, lastLineNumber);
            lastLineNumber++;
        }

        return taxAmount;
    }


    /**
     * Adds one generated tax line to the header's in-memory list and returns its amount. For
     * Belgian debtors with a credit percentage the base is reduced first. For example base 100.00
     * and 2 percent give 98.00, and at 21 percent the line amount is 20.58.
     */
    private double createTaxInvoiceLine(int taxType, InvoiceHeader invoiceHeader,String code, String description, double percentage, double overAmount ,TurnoverGroup turnoverGroup, int lineNumber)throws ServerArchipelException {
        if(invoiceHeader.getDebtor()!=null&&invoiceHeader.getDebtor().getCountry()!=null&&"BE".equals(invoiceHeader.getDebtor().getCountry().getCode())&&invoiceHeader.getCreditLimitPerc()!=0.0)
            overAmount -=((overAmount*invoiceHeader.getCreditLimitPerc())/100);
        InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
        invoiceLineVarious.setInvoiceHeader(invoiceHeader);
        invoiceLineVarious.setLineNumber(lineNumber);
        invoiceLineVarious.setRemark(null);
        invoiceLineVarious.setInvoiceLineType(taxInvoiceLineType);

        invoiceLineVarious.setCode(code);
        invoiceLineVarious.setDescription(description);

        invoiceLineVarious.setAdjustmentAmount(0);
        invoiceLineVarious.setAdjustmentPrice(0);
        invoiceLineVarious.setAdjustmentBilledQty(0);
        invoiceLineVarious.setExtend(true);

        // The tax amount is rounded to the currency's invoice decimals, and that rounded value is
        // what the caller adds to the tax total.
        invoiceLineVarious.setAmount(ABSUtil.round((overAmount*percentage)/100,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
        invoiceLineVarious.setDiscountPercentage(0);
        invoiceLineVarious.setPrice(0);
        invoiceLineVarious.setBilledQty(0);
        invoiceLineVarious.setAdjustmentReason( null);

        invoiceLineVarious.setTaxType(taxType);

        invoiceLineVarious.setTaxGroup(null);
        invoiceLineVarious.setSubjectToMinimum(false);


        if(turnoverGroup!=null){
            invoiceLineVarious.setTurnoverGroup(turnoverGroup);
        }

        // The customer-specific turnover group is filled after the given one is set.
        pdInvoiceLine.fillCustomerTurnoverGroupForInvoiceLine(invoiceLineVarious, invoiceHeader.getCustomer(), invoiceHeader.getCurrency(), taxDefinitionUS, true);

        invoiceLineVarious.setGenerated(true);

        invoiceLineVarious.setTransactionType(0);
        invoiceLineVarious.setTransactionDate(null);
        invoiceLineVarious.setRemark(null);
        invoiceLineVarious.setPercentage(percentage);
        // The stored base is the reduced, rounded amount, so it can differ from the sum that was
        // passed in.
        invoiceLineVarious.setOverAmount(ABSUtil.round(overAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

        invoiceLineVarious.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());

        // The header may not have a line list yet, as on a fresh header; one is created on demand.
        if(invoiceHeader.getInvoiceLines()==null)
            invoiceHeader.setInvoiceLines(new ArrayList());
        invoiceHeader.getInvoiceLines().add(invoiceLineVarious);

        //without code the first characters of the description are used
        if(invoiceLineVarious.getCode()==null)
            invoiceLineVarious.setCode(invoiceLineVarious.getDescription().substring(0,Math.min(11,invoiceLineVarious.getDescription().length())));

        // The returned amount is the rounded one, so the header's total tax is the sum of rounded
        // line amounts.
        return invoiceLineVarious.getAmount();
    }

    /**
     * Creates the AR transaction of the consolidated header, then one per child linked to it as
     * parent. Each gets a route with RAS and exchange rate data with invoice currencies.
     */
    private void createARTransactions(InvoiceHeader invoiceHeader,ArrayList childInvoices) throws ServerArchipelException {
        Date arTransactionDate=computeArTransactionDate(invoiceHeader);

        ARTransaction parentARTransaction=createARTransaction(invoiceHeader,true, arTransactionDate);
        // With RAS the customer's first route up to the header's end date is set.
        if (hasRAS) {
            //fill in the first route of the customer
            Route r=pdRouteStop.getMinRouteForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
            parentARTransaction.setRoute(r);
        }
        //filling of exchange rate and plant currency
        if (hasInvoiceCurrency) {
            // The rate date is the invoice date, or the day before when
            // exchangeRateDateDetermination is nonzero. A lookup only happens when
            // exchangeRateDetermination is nonzero and the currencies differ; an empty lookup
            // keeps rate 1 and the computed date. Otherwise the plant currency's own rate is used.
            Date exchangeRateDate = (exchangeRateDateDetermination==0) ? invoiceHeader.getInvoiceDate() : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(),-1);
            Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(parentARTransaction.getBusinessUnit().getID());
            double exchangeRate = 1;
            if (exchangeRateDetermination != 0 && plantCountryCurrency.getID() != parentARTransaction.getCurrency().getID()) {
                ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(parentARTransaction.getCurrency().getID(),plantCountryCurrency.getID(),exchangeRateDate);
                if (!exchangeRateValues.isEmpty()) {
                    exchangeRate = ((Double) exchangeRateValues.get(0)).doubleValue();
                    exchangeRateDate = (Date) exchangeRateValues.get(1);
                }
            } else {
                exchangeRate = plantCountryCurrency.getExchangeRate();
            }
            parentARTransaction.setExchangeRate(exchangeRate);
            parentARTransaction.setExchangeRateDate(exchangeRateDate);
            parentARTransaction.setPlantCountryCurrency(plantCountryCurrency);

        }
        // The parent row must exist before it can refer to itself, so it is created, linked to
        // itself and stored again.
        pdARTransaction.create(parentARTransaction);

        parentARTransaction.setParentARTransaction(parentARTransaction);

        pdARTransaction.storeInfo(parentARTransaction);
        Iterator it=childInvoices.iterator();
        while(it.hasNext()){
            InvoiceHeader ci=(InvoiceHeader) it.next();

            // Children share the consolidated date unless manual invoice dates are allowed, in
            // which case each child's date is computed from its own invoice.
            ARTransaction arTransaction=createARTransaction(ci,false,
                    !bAllowManualInvDate ? arTransactionDate : computeArTransactionDate(ci));
            arTransaction.setParentARTransaction(parentARTransaction);

            if (hasRAS) {
                //fill in the first route of the customer
                Route r=pdRouteStop.getMinRouteForCustomer(ci.getCustomer().getID(), ci.getEndDate());
                arTransaction.setRoute(r);
            }

            //filling of exchange rate and plant currency
            if (hasInvoiceCurrency) {
                // Same exchange rate rules as for the parent, based on the child's own invoice
                // date and AR currency.
                Date exchangeRateDate = (exchangeRateDateDetermination==0) ? ci.getInvoiceDate() : ABSUtil.getDatePlusDays(ci.getInvoiceDate(),-1);
                Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(arTransaction.getBusinessUnit().getID());
                double exchangeRate = 1;
                if (exchangeRateDetermination != 0 && plantCountryCurrency.getID() != arTransaction.getCurrency().getID()) {
                    ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(arTransaction.getCurrency().getID(),plantCountryCurrency.getID(),exchangeRateDate);
                    if (!exchangeRateValues.isEmpty()) {
                        exchangeRate = ((Double) exchangeRateValues.get(0)).doubleValue();
                        exchangeRateDate = (Date) exchangeRateValues.get(1);
                    }
                } else {
                    exchangeRate = plantCountryCurrency.getExchangeRate();
                }
                arTransaction.setExchangeRate(exchangeRate);
                arTransaction.setExchangeRateDate(exchangeRateDate);
                arTransaction.setPlantCountryCurrency(plantCountryCurrency);

            }
            pdARTransaction.create(arTransaction);
        }
    }


    /**
     * Sums line amounts into a map keyed by "turnoverGroupID||businessUnitID", then adds the
     * credit squeeze and rounding entries. Lines of type 15 with no turnover group and zero amount
     * are skipped, as are lines without extend. Every other line must carry a turnover group.
     */
    protected HashMap createHashMapTurnoverGroups(InvoiceHeader invoiceHeader) {
      HashMap htable = new HashMap();
      if(invoiceHeader.getInvoiceLines()==null)
          return htable;
      Iterator it=invoiceHeader.getInvoiceLines().iterator();
      while(it.hasNext()){
          InvoiceLine invoiceLine=(InvoiceLine)it.next();
          // Precedence makes this (type 15 and no turnover group and zero amount) or not extend.
          if(invoiceLine.getInvoiceLineType().getID()==15L && invoiceLine.getTurnoverGroup()==null && invoiceLine.getAmount()==0  || !invoiceLine.isExtend() )
              continue;
          updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU(), invoiceLine.getAllInvoiceLineActivities(), invoiceLine.getTurnoverGroup().getID());
      }

      //keys are turnover group id and business unit id
      if(tgCreditSqueeze!=null&&creditSqueezeToAR&&invoiceHeader.getCreditLimitAmount()!=0){
        // The squeeze amount goes to the squeeze turnover group under the session's business unit;
        // for example 40.00 already there plus 2.42 gives 42.42.
        Double amount=(Double)htable.get(tgCreditSqueeze.getID()+"||"+session.getCurrentBusinessUnit().getID());
        if(amount==null){
            amount=invoiceHeader.getCreditLimitAmount();
        }else {
            amount +=invoiceHeader.getCreditLimitAmount();
        }
        htable.put(tgCreditSqueeze.getID()+"||"+session.getCurrentBusinessUnit().getID(),amount);
      }


      // The rounding entry is written under the rounding turnover group and the session's business
      // unit.
      if(tgRoundInvoiceAmnt!=null&&roundTotalAmntInvoice> 0&&invoiceHeader.getRoundingAmount()!=0){
        Double amount=(Double)htable.get(tgRoundInvoiceAmnt);
        if(amount==null){
            amount=invoiceHeader.getRoundingAmount();
        }else{
            amount +=invoiceHeader.getRoundingAmount();
        }
        htable.put(tgRoundInvoiceAmnt.getID()+"||"+session.getCurrentBusinessUnit().getID(),amount);
      }

      // Whenever a rounding amount exists, the rounding key is set to 0.0 here.
      // createARTransaction then adds the header's rounding amount to it through updateTGAmounts,
      // so that key ends equal to the rounding amount alone.
      if(roundTotalAmntInvoice> 0&&invoiceHeader.getRoundingAmount()!=0){
          htable.put(tgRoundInvoiceAmnt.getID()+"||"+session.getCurrentBusinessUnit().getID(),0.0);
      }

      return htable;
    }

    /**
     * Builds an unsaved debit AR transaction for one header. Per turnover group and business unit
     * details are only built when the header has lines, a rounding amount or, with AR squeeze type
     * 1, a credit limit amount.
     */
    private ARTransaction createARTransaction(InvoiceHeader invoiceHeader,boolean consolidatedInvoice, Date arTransactionDate) throws ServerArchipelException{
        ARTransaction arTransaction = new ARTransaction();
        arTransaction.setBusinessUnit(session.getCurrentBusinessUnit());
        arTransaction.setBillToCustomerLinK(new CustomerLink(invoiceHeader.getDebtor().getID()));
        arTransaction.setDelToCustomerLink(new CustomerLink(invoiceHeader.getCustomer().getID()));

        arTransaction.setArtransactionDate( arTransactionDate);
        arTransaction.setDebitCredit("D");
        arTransaction.setARTransactionType(invARTransactionType);

        arTransaction.setCurrency(invoiceHeader.getCurrency());

        // With the squeeze posted to AR as type 1 the credit limit amount is added, for example
        // 121.00 plus 2.42 gives 123.42, rounded to 6 decimals.
        double arAmount = invoiceHeader.getPreBilledAmount();
        if(creditSqueezeToAR&&creditSqueezeType==1)
            arAmount +=invoiceHeader.getCreditLimitAmount();
        arTransaction.setAmount(ABSUtil.round(arAmount,6));
        arTransaction.setRoute(null);
        // Real collection type 1 maps to payment type 0, anything else to 1.
        if(invoiceHeader.getRealCollectionType()==1)
            arTransaction.setPaymenttype(0);
        else
            arTransaction.setPaymenttype(1);

        arTransaction.setRemitIdentification(null);
        arTransaction.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
        arTransaction.setRemark(null);
        arTransaction.setRemitBatch(null);

        arTransaction.setInvoiceHeader(invoiceHeader);
        arTransaction.setExportStatus(0);
        arTransaction.setParentARTransaction(null);
        arTransaction.setOrigin(2);
        arTransaction.setIsOpen_YN(true);

        //the arTransaction is set in the bu of the process; without one the default bu of the delivery customer
        BusinessUnit processBU =pdInvoiceHeader.getProcessBUForARTransaction(invoiceHeader.getID(), consolidatedInvoice, invoiceHeader.getCustomer().getDefaultBU().getID());
        // Without a process business unit the delivery customer's default business unit is used.
        if(processBU == null){
            processBU = invoiceHeader.getCustomer().getDefaultBU();
        }

        arTransaction.setProcessBusinessUnitID(processBU);

        if(invoiceHeader.getInvoiceLines()!=null&&invoiceHeader.getInvoiceLines().size()!=0
           ||roundTotalAmntInvoice> 0&&invoiceHeader.getRoundingAmount()!=0
           ||creditSqueezeToAR&&(creditSqueezeType==1&&invoiceHeader.getCreditLimitAmount()!=0)){

            // The rounding turnover group is read again from the plant for each transaction, and a
            // missing one stops the debtor.
            if(useTurnoverGroup&&roundTotalAmntInvoice>0){
                tgRoundInvoiceAmnt=session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
                if(tgRoundInvoiceAmnt==null){
                    throw new ServerArchipelException(res.getString("Turnover_Group_for_round"),res.getString("Turnover_Group_for_round"));
                }
            }

            // The map is built after the rounding group is refreshed, because
            // createHashMapTurnoverGroups keys its rounding entry by that group.
            HashMap htable=createHashMapTurnoverGroups(invoiceHeader);

            // The header's rounding amount is added to the rounding key, which
            // createHashMapTurnoverGroups left at 0.0.
            if(tgRoundInvoiceAmnt!=null&&roundTotalAmntInvoice> 0&&invoiceHeader.getRoundingAmount()!=0){
                HashMap hm=new HashMap();
                hm.put(tgRoundInvoiceAmnt.getID()+"||"+session.getCurrentBusinessUnit().getID(),invoiceHeader.getRoundingAmount());
                updateTGAmounts(htable, hm, null, tgRoundInvoiceAmnt.getID());
            }

            arTransaction.setAllARTransactionDetails(new ArrayList());
            ARTransactionDetail  arTransactionDetail;
            // Each map key becomes one detail; for example key "12||3" with 50.00 gives turnover
            // group 12 in business unit 3 with 50.00.
            Iterator it=htable.keySet().iterator();
            while(it.hasNext()){
                String key=(String)it.next();
                double amount=((Double)htable.get(key)).doubleValue();
                arTransactionDetail  =  new ARTransactionDetail  ();
                arTransactionDetail.setArtransaction(arTransaction);
                arTransactionDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));
                arTransactionDetail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||")+2))));
                arTransactionDetail.setAmount(ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                // The plant currency amount multiplies by the invoice currency's rate and rounds
                // to invoice decimals; 50.00 at rate 1.1 gives 55.00.
                arTransactionDetail.setAmountInPlantCurrency(ABSUtil.round(amount*invoiceHeader.getCurrency().getExchangeRate(), invoiceHeader.getCurrency().getInvoiceAmountDecimals( )));

                arTransactionDetail.setDbFlag('I');
                arTransaction.getAllARTransactionDetails().add(arTransactionDetail);
            }
        }
        return arTransaction;
    }


    /**
     * Orders tax groups by code with null codes first; for example null, "A", "B".
     */
    private static class MyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            TaxGroup taxGroup1 =(TaxGroup)o1;
            TaxGroup taxGroup2 =(TaxGroup)o2;
            return compareStrings(taxGroup1.getCode(),taxGroup2.getCode());
        }
        private int compareStrings(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            return s1.compareTo(s2);
        }
    }

    /**
     * Adds line amounts into the running totals map. When the line has activities, each activity
     * amount is added under the given turnover group and the activity's business unit, and
     * tgLineAmounts is only checked for null. Otherwise each key of tgLineAmounts is added into
     * the totals. A null tgLineAmounts adds nothing, even when activities exist.
     */
    protected void updateTGAmounts(HashMap tgTotalAmounts, HashMap tgLineAmounts, ArrayList invoiceLineActivities, long turnoverGroupID) {
        if(tgLineAmounts==null)
            return;
        Iterator it=tgLineAmounts.keySet().iterator();
        long buID = session.getCurrentBusinessUnit().getID();
        //take in consideration the invoice line activities
        if(invoiceLineActivities!=null&&invoiceLineActivities.size()>0){
            // For example two activities of 30.00 and 20.00 in business unit 3 under turnover
            // group 12 add 50.00 to "12||3".
            Iterator itILA=invoiceLineActivities.iterator();
            while(itILA.hasNext()){
                InvoiceLineActivity ilA=(InvoiceLineActivity)itILA.next();
                //a line activity without bu is allocated to the bu of the session
                buID = ilA.getProcessingBusinessUnit().getID();
                // An activity without business unit, -1 or 0, is logged with its line details and
                // booked on the session's business unit.
                if(buID==-1||buID==0){
                    ExceptionHandlerServer.addToLogOnly("ILA with no bu attached !!!!"+ilA.getInvoiceLine()+",linetype:"+ilA.getInvoiceLine().getInvoiceLineType());
                    if(ilA.getInvoiceLine() instanceof InvoiceLineProduct)
                      ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is a product invoiceline!!!! ProductCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getProduct().getCode()+", SizeCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getSizeDefinition().getCode()+" ,FinishingMethod "+((InvoiceLineProduct)ilA.getInvoiceLine()).getFinishingMethod().getCode());
                    else
                      ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is not a product invoiceline!!!! InvoicelineNumber "+ilA.getInvoiceLine().getLineNumber());
                    buID = session.getCurrentBusinessUnit().getID();
                }

                // The key is built from the turnover group passed in, not from the activity's own
                // line, so all activities of one line land in that group.
                if(tgTotalAmounts.get(turnoverGroupID+"||"+buID)!=null){
                    tgTotalAmounts.put(turnoverGroupID+"||"+buID,ilA.getAmount()+ ((Double)tgTotalAmounts.get(turnoverGroupID+"||"+buID)).doubleValue());
                }else{
                    tgTotalAmounts.put(turnoverGroupID+"||"+buID,ilA.getAmount());
                }
            }
            return;
        }

        // Without activities the amounts are merged key by key; 10.00 under "12||3" plus 5.00
        // already there gives 15.00.
        while(it.hasNext()){
            String key=(String)it.next();
            Double amount=(Double)tgLineAmounts.get(key);
            Double totalAmount=(Double)tgTotalAmounts.get(key);
            if(totalAmount==null){
                totalAmount=amount;
            }else {
                totalAmount +=amount;
            }
            tgTotalAmounts.put(key,totalAmount);
        }
    }

}
