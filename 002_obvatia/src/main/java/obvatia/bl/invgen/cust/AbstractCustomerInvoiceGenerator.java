/*
 * Generates one customer's invoice as a template whose fixed steps live in doGenerate and whose
 * header creation, line generation, saving and credit-loss handling come from subclasses. A run
 * registers the generator in the session cache, builds a header, may move its date to today,
 * generates and saves lines, then reports the saved header to the parent generator. Source data is
 * fetched once per CustomerCollection through collect and cached, and callers get copies or
 * replace the cached lists. Logging, progress, settings and modules are delegated to the parent
 * generator, which must be set before any of those methods or doGenerate run.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCostCenterGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.dal.garment.IPDSQLease;
import obvatia.dal.garment.IPDSQMatInCirculation;
import obvatia.dal.garment.IPDSQMaxItemInCirculation;
import obvatia.dal.garment.IPDSQSetInCirculation;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.dal.garment.IPDTemporaryGarmentRentStop;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDNonGarmentMBYO;
import obvatia.dal.scan.IPDNonUniqueItemMBYO;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDUniqueItemMBYO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SessionCache;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractCustomerInvoiceGenerator<T extends PersistentObject> implements MethodObject
{
   /**
    * Cache of the data read for each collection name. getInitialCollection fills it and
    * reduceDataToProcess replaces entries. It lives until resetDataToProcess is called.
    */
   private Map<CustomerCollection, Collection<?>> dataToProcess = new HashMap<CustomerCollection, Collection<?>>();
   /**
    * Marks the collections already fetched, so a collection whose collect call returned null is
    * not queried again until resetDataToProcess clears the map.
    */
   private Map<CustomerCollection, Boolean> readFromDatabase = new HashMap<CustomerCollection, Boolean>();
   protected AbstractInvoiceGenerator<? extends PersistentObject> parentInvoiceGenerator;

   /**
    * Captured once when the generator is constructed, so the business unit, plant, language and
    * locale used later come from the session that was current at that moment.
    */
   protected Session session = AppServer.getCurrentSession();
   /**
    * Holds the message texts for the current session language, such as the invoice-date warning
    * built in doGenerate.
    */
   public ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

   protected CustomerInvoice_UtillityBean utilityBean;
   protected InvoiceEntities invoiceEntities;
   /**
    * Map from special charge to the lines it charged. It is only read and replaced through the
    * accessor pair below.
    */
   Hashtable<SpecialCharge, ArrayList<?>> invLinesCharged;

   protected InvoiceParametersForCustomerDTO parameters;
   protected InvoiceParametersForGlobalUseDTO globalParam;

   protected IPDTemporaryGarmentRentStop pdTemporaryGarmentRentStop;
   protected IPDCustomer pdCustomer;
   protected IPDContractsPerCustomer pdContractsPerCustomer;
   protected IPDContractCustomer pdContractCustomer;
   protected IPDCustomerBillingComment pdCustomerBillingComment;
   protected IPDContactPerson pdContactPerson;
   protected IPDInvoiceHeader pdInvoiceHeader;
   protected IPDCustomerBillingInfo pdCustomerBillingInfo;
   protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
   protected IPDProductListPerCustomer pdProductListPerCustomer;
   protected IPDWearerInventory pdWearerInventory;
   protected IPDPackingNote pdPackingNote;
   protected IPDPackingNoteLine pdPackingNoteLine;
   protected IPDStatus pdStatus;
   protected IPDPlantInvoiceLineType pdPlantInvoiceLineType;
   protected IPDSpecialCharge pdSpecialCharge;
   protected IPDCountry pdCountry;
   protected IPDDeliveryScan pdDeliveryScan;
   protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
   protected IPDWeighingTicket pdWeighingTicket;
   protected IPDWeighingTicketLine pdWeighingTicketLine;
   protected IPDGarmentSalesHistory pdGarmentSalesHistory;
   protected IPDWorkOrderLine pdWorkOrderLine;
   protected IPDARTransaction pdARTransaction;

   protected IPDEmblemHistory pdEmblemHistory;
   protected IPDIssueHistory pdIssueHistory;
   protected IPDOutOfCirculationHistory pdOutOfCirculationHistory;
   protected IPDMiscellaneousCharge pdMiscellaneousCharge;
   protected IPDSQLease pdSQLease;
   protected IPDSQStockCharge pdSQStockCharge;
   protected IPDRepairHistory pdRepairHistory;
   protected IPDSQItemInCirculation pdSQItemInCirculation;
   protected IPDSQSetInCirculation pdSQSetInCirculation;
   protected IPDSQMaxItemInCirculation pdSQMaxItemInCirculation;
   protected IPDSQMatInCirculation pdSQMatInCirculation;
   protected IPDRouteStop pdRouteStop;

   /**
    * Header of the invoice being built. doGenerate replaces it with the saved header, or with a
    * pre-save copy when saving returns null, before the credit-loss step runs.
    */
   InvoiceHeader invoiceHeader;

   protected IPDClient pdClient;
   protected IPDCostCenter pdCostCenter;
   protected IPDCostCenterGroup pdCostCenterGroup;
   protected IPDWorkOrder pdWorkOrder;
   protected IPDCustomerActivities pdCustomerActivities;

   protected IPDClientDeliveryNote pdClientDeliveryNote;
   protected IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;

   protected IPDUniqueItemMBYO pdUniqueItemMBYO;
   protected IPDNonUniqueItemMBYO pdNonUniqueItemMBYO;
   protected IPDNonGarmentMBYO pdNonGarmentMBYO;

   protected static final String SPACE = " ";
   protected static final String TAB = "\t";
   protected static final String COMMA = ",";
   /**
    * Carriage return plus line feed, not the platform line separator.
    */
   protected static final String NEWLINE = "\r\n";
   protected static final String SLASH = "/";
   protected static final String POINTS = ":";
   /**
    * Separator used by the packing-note and client-delivery-note lines in the not-processed-notes
    * log.
    */
   protected static final String LOG_SEPARATOR = ";";

   public AbstractCustomerInvoiceGenerator()
   {
   }

   public Hashtable<SpecialCharge, ArrayList<?>> getInvLinesCharged()
   {
      return this.invLinesCharged;
   }

   public void setInvLinesCharged(Hashtable<SpecialCharge, ArrayList<?>> invLinesCharged)
   {
      this.invLinesCharged = invLinesCharged;
   }

   /**
    * Reads a boolean setting for the plant of the session's current business unit. Any exception
    * is passed to the server exception handler, and if the handler returns normally the result is
    * false.
    */
   protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException
   {
      try
      {
         return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      return false;
   }

   /**
    * Final template method, so the order of steps cannot be changed by subclasses. globalParam and
    * parentInvoiceGenerator must already be set. Only one generator per session cache key runs at
    * a time, because setThisOnSession blocks until the key is free and the finally block always
    * frees it again.
    */
   public final void doGenerate(T po, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException
   {
      Customer customer = parameters.getCustomer();
      try
      {
         this.parameters = parameters;

         // The invoice date comes from the global parameters and is handed both to the validation
         // hook and to the header creator.
         Date invoiceDate = globalParam.getInvoiceDate();

         setInvoiceEntities(invoiceEntities);

         setThisOnSession();

         // Called after the entities are set and the session slot is taken, so each customer
         // starts from the subclass's reset state.
         resetInvoiceEntities();

         // If the hook returns false, the method returns at once, and only the finally block still
         // runs to release the session slot.
         if (!validateCustomerAndLogInfo(po, customer, invoiceDate))
         {
            return;
         }

         // The header creator is obtained from Main.getBean and gets the invoice date before the
         // subclass builds the header with it.
         InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
         invoiceHeaderCreator.setInvoiceDate(invoiceDate);

         invoiceHeader = createInvoiceHeaderObject(parameters, customer, invoiceHeaderCreator);

         // A null header from the subclass means no invoice for this customer. No lines are
         // generated and no credit-loss header is created.
         if (invoiceHeader == null)
         {
            return;
         }

         // With RESTRICTINVOICEDATE on, a header whose invoice date compares as an earlier month
         // than today is logged as a warning and moved to the current date. Dates in the current
         // or a later month are left as they are.
         boolean isRestrictInvoiceDateSS = getBooleanSystemSetting("RESTRICTINVOICEDATE");
         if (isRestrictInvoiceDateSS && ABSUtil.compareSQLDateMonths(invoiceHeader.getInvoiceDate(), new Date(System.currentTimeMillis())) < 0)
         {
            Date currentDate = new Date(System.currentTimeMillis());
            String msg = res.getString("msgInvoiceDateChange1") + " " + ABSUtil.getABSDateFormatted(Locale.getDefault(), invoiceHeader.getInvoiceDate()) + " "
                  + res.getString("msgInvoiceDateChange2") + " " + ABSUtil.getABSDateFormatted(Locale.getDefault(), currentDate) + " "
                  + res.getString("msgInvoiceDateChange3");
            write_warningLOG(msg);
            invoiceHeader.setInvoiceDate(new java.sql.Date(System.currentTimeMillis()));
         }

         //Create copy of invoice header for CREDIT LOSS purposes
         InvoiceHeader creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();

         // Lines are generated into the subclass state for po before anything is saved. Saving
         // then returns the persisted header, or null.
         doGenerateInvoiceLines(po);

         invoiceHeader = saveInvoiceHeaderAndLines(invoiceEntities, parameters);

         if (invoiceHeader != null)
         {
            // Runs only for a saved header, so the processed collections are updated only when an
            // invoice really exists.
            updateProcessedCustomerCollection(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());

            // The process log entry is written only for a positive invoice number. The number is
            // still added to the proxy list and the header is still passed to the parent whatever
            // its value.
            if (invoiceHeader.getInvoiceNumber() > 0)
            {
               write_processLOG("\t\t" + "Create invoice with invoice number :" + invoiceHeader.getInvoiceNumber());
            }

            addObjectToProxyPL(invoiceHeader.getInvoiceNumber());

            parentInvoiceGenerator.addInvoiceGenerated(invoiceHeader);
         }

         // When saving gave no header, the copy taken before line generation is restored, so the
         // credit-loss step below always works on a non-null header.
         if (invoiceHeader == null)
         {
            invoiceHeader = creditLossInvoiceHeader;
         }
         //Invoice for CREDIT LOSS will be created
         createAnOtherInvoiceHeader_for_CREDIT_LOSS();
      }
      catch (InterruptedException e)
      {
         // An interrupt while waiting for the session slot is rethrown as
         // InvoiceGenerationException carrying only the message.
         throw new InvoiceGenerationException(e.getMessage());
      }
      finally
      {
         removeThisFromSession();
      }
   }

   /**
    * Clears the shared session key unconditionally. It is called from the finally block of
    * doGenerate, even when the run failed before registering.
    */
   private synchronized void removeThisFromSession()
   {
      SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
   }

   /**
    * Polls the session cache key and waits on this object's monitor for up to five seconds between
    * checks until the key is empty, then stores this generator under it. An interrupt during wait
    * ends the loop with InterruptedException.
    */
   private synchronized void setThisOnSession() throws InterruptedException
   {
      while (SessionCache.getSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null) != null)
      {
         wait(5000);
      }
      SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", this);
   }

   /**
    * Called only after a successful save, with the saved header and the processed-entity
    * collections from the invoice entities.
    */
   protected abstract void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections ii) throws ServerArchipelException;

   protected abstract void resetInvoiceEntities();

   /**
    * Called at the end of every doGenerate run that got past header creation, with invoiceHeader
    * guaranteed non-null.
    */
   protected abstract void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException;

   protected abstract InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
         throws ServerArchipelException;

   protected abstract void doGenerateInvoiceLines(T po) throws ServerArchipelException;

   protected abstract InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer,
         InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException;


   /**
    * Default hook accepts every customer. Subclasses override it to stop generation early by
    * returning false.
    */
   protected boolean validateCustomerAndLogInfo(T po, Customer customer, Date invoiceDate) throws ServerArchipelException
   {
      return true;
   }

   /**
    * Fetches a collection once through collect and caches it. For example, the first call for a
    * name runs collect, stores the list, marks it read and logs its size, and later calls skip the
    * query. A shallow clone is returned so that callers can add or remove items without changing
    * the cached list, although the elements themselves are shared. A cached null stays null.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public ArrayList getInitialCollection(CustomerCollection name) throws ServerArchipelException
   {
      ArrayList<?> data = (ArrayList) dataToProcess.get(name);
      if (data == null && (readFromDatabase.get(name) == null || readFromDatabase.get(name) == false))
      {
         data = (ArrayList) collect(name);
         dataToProcess.put(name, data);
         readFromDatabase.put(name, true);
         write_debugMessage(1, "Number of " + name + " : " + (data != null ? data.size() : "0"));
      }
      ArrayList<?> newCollectionForKeepingImutable = data == null ? null : (ArrayList<?>) data.clone();
      return newCollectionForKeepingImutable;
   }

   /**
    * Both maps must be cleared together. Otherwise a name left marked as read with no data would
    * never be collected again.
    */
   public void resetDataToProcess()
   {
      readFromDatabase.clear();
      dataToProcess.clear();
   }

   public InvoiceSettingAndModulesReader getSettingOrModule()
   {
      return parentInvoiceGenerator.getInvoiceSettingAndModulesReader();
   }

   public void setParentAbstractInvoiceGenerator(AbstractInvoiceGenerator<? extends PersistentObject> parent)
   {
      this.parentInvoiceGenerator = parent;
   }

   public AbstractInvoiceGenerator<? extends PersistentObject> getParentInvoiceGenerator()
   {
      return parentInvoiceGenerator;
   }

   public boolean hasModule(String moduleName)
   {
      return parentInvoiceGenerator.getInvoiceSettingAndModulesReader().hasModule(moduleName);
   }

   protected abstract Collection<?> collect(CustomerCollection name) throws ServerArchipelException;

   /**
    * Chooses the garment rule when the customer has garment delivery days and the garment
    * insurance bill-day setting equals 1, and the linen rule otherwise. If the garment branch is
    * chosen but the date is not its first billed day of the week, the result is false and the
    * linen rule is not tried. When routes are obligated, a route stop must also exist for the
    * customer on that date's weekday.
    */
   public boolean isBilledOnDay(Customer customer, Date date) throws ServerArchipelException
   {
      if (((customer.getGarmentDeliveryDays().size() > 0) && (getSettingOrModule().getGarmentInsuranceBillDay() == 1)))
      {
         if (utilityBean.isFirstOfWeekBilledGarmentOnDate(date, customer))
         {
            if (getSettingOrModule().isRouteObligated())
            {
               if (pdRouteStop.checkIfExistsRouteStop(-1, date, -1, customer.getID(), ABSUtil.getABSDayOfWeek(date)))
               {
                  return true;
               }
               return false;
            }
            return true;
         }
      }
      else
      {
         if (utilityBean.isFirstOfWeekBilledLinenOnDate(date, customer))
         {
            if (getSettingOrModule().isRouteObligated())
            {
               if (pdRouteStop.checkIfExistsRouteStop(-1, date, -1, customer.getID(), ABSUtil.getABSDayOfWeek(date)))
               {
                  return true;
               }
               return false;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Outside US delivery-day mode, it searches for a generated invoice for the customer and
    * business unit between the first and last day of the invoice date's week, and a result above
    * -1 counts as found. In US mode it searches by the route control of the current parameters
    * instead, so parameters must be set.
    */
   public boolean checkIfExistsAnOtherGenerateInvoiceForThisWeek(Customer customer, Date invoiceDate) throws ServerArchipelException
   {
      boolean existsAnotherInvoice = false;
      if (!getSettingOrModule().isDeliveryDaysUS())
      {
         existsAnotherInvoice = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(),
               ABSUtil.getDateFirstDayOfWeek(invoiceDate), ABSUtil.getDateLastDayOfWeek(invoiceDate)) > -1;
      }
      else
      {
         existsAnotherInvoice = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), parameters.getRouteControl()
               .getID());
      }
      if (existsAnotherInvoice)
      {
         parentInvoiceGenerator.writeDebugMessage(2, "Another invoice found ");
      }
      return existsAnotherInvoice;
   }

   public CustomerInvoice_UtillityBean getUtilityBean()
   {
      return utilityBean;
   }

   public void write_debugMessage(int level, String message)
   {
      parentInvoiceGenerator.writeDebugMessage(level, message);
   }

   public void write_Message(String message)
   {
      parentInvoiceGenerator.writeMessage(message);
   }

   /**
    * Writes at priority 3 to the parent's invoice log, and writes nothing when that log is null.
    */
   public void write_processLOG(String message)
   {
      addToLog(parentInvoiceGenerator.invoiceLog, message, 3);
   }

   public void write_warningLOG(String message)
   {
      parentInvoiceGenerator.writeWarningLOG(message);
   }

   /**
    * A null logger is ignored instead of being passed to the parent.
    */
   public void addToLog(InvoiceLogger il, String message, int priority)
   {
      if (il != null)
         parentInvoiceGenerator.addToLog(il, message, priority);
   }

   public void writeErrorLOG(String message)
   {
      parentInvoiceGenerator.writeErrorLOG(message);
   }

   public void addToLogWithoutProxyPL(InvoiceLogger il, String message, int priority)
   {
      if (il != null)
         parentInvoiceGenerator.addToLogWithoutProxyPL(il, message, priority);
   }

   /**
    * True when the invoice entities hold a line type for this number. Most checks in
    * checkNotProcessedNotes use this to decide which kinds of notes to inspect.
    */
   public boolean isInvoiceLineTypeDefined(int lineType) throws ServerArchipelException
   {
      if (getInvoiceEntities().getInvoiceLineTypes().get(lineType) != null)
      {
         return true;
      }
      return false;
   }

   public void incrementProgressBar()
   {
      parentInvoiceGenerator.incrementProgressBar();
   }

   public void addObjectToProxyPL(long no)
   {
      parentInvoiceGenerator.addObjectToProxyPL(no);
   }

   public void setNoOfSubunitsBar(int size)
   {
      parentInvoiceGenerator.setNoOfSubunitsBar(size);
   }

   /**
    * Replaces the cached list for a name with poList, and ignores a null poList. When both the old
    * and new lists are non-empty, only their first elements are compared. For example, a cached
    * list starting with a PackingNote and a new list starting with a WeighingTicket raises
    * ServerArchipelException, and the old list is kept.
    */
   public void reduceDataToProcess(CustomerCollection index, ArrayList<?> poList) throws ServerArchipelException
   {
      if (poList != null)
      {
         ArrayList<?> obj = (ArrayList<?>) dataToProcess.get(index);
         if (obj == null)
         {
            dataToProcess.put(index, poList);
         }
         else
         {
            if (obj.isEmpty() || poList.isEmpty())
            {
               dataToProcess.put(index, poList);
            }
            else
            {
               if (obj.get(0).getClass() != poList.get(0).getClass())
               {
                  throw new ServerArchipelException("mismatch of data types in dataToProcess collection for " + obj.get(0).getClass() + " can not be cast to "
                        + poList.get(0).getClass());
               }
               dataToProcess.put(index, poList);
            }
         }
      }
   }

   /**
    * Simple membership test against six fixed frequency numbers. Any other value, including 0,
    * gives false.
    */
   public boolean isMonthlyPrice1(long invoiceFrequencyNumber)
   {
      if (invoiceFrequencyNumber == 111L || invoiceFrequencyNumber == 121L || invoiceFrequencyNumber == 131L
            || invoiceFrequencyNumber == 141L || invoiceFrequencyNumber == 161L || invoiceFrequencyNumber == 171L)
      {
         return true;
      }
      return false;
   }

   /**
    * Looks up the inventory's product, size definition and finishing method in the invoice
    * entities and discards the results, so only the side effects of those lookups matter.
    */
   public void loadWearerInvntoryFromLists(WearerInventory wInv) throws ServerArchipelException
   {

      getInvoiceEntities().getProductFromList(wInv.getProduct());
      getInvoiceEntities().getSizeDefinitionFromList(wInv.getSizeDefinition());
      getInvoiceEntities().getFinishingMethodFromList(wInv.getFinishingMethod());
   }

   public InvoiceEntities getInvoiceEntities()
   {
      return invoiceEntities;
   }

   public void setInvoiceEntities(InvoiceEntities invoiceEntities)
   {
      this.invoiceEntities = invoiceEntities;
   }

   public InvoiceParametersForCustomerDTO getParam()
   {
      return parameters;
   }

   public InvoiceParametersForGlobalUseDTO getGlobalParam()
   {
      return globalParam;
   }

   public void setGlobalParam(InvoiceParametersForGlobalUseDTO globalParam)
   {
      this.globalParam = globalParam;
   }

   public void setParameters(InvoiceParametersForCustomerDTO parameters)
   {
      this.parameters = parameters;
   }

   /* Logs the packing notes, weighing tickets and client delivery notes of the customer
    * that are not yet processed in the given period.
    * */

   protected void checkNotProcessedNotes(Customer customer, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients,
         boolean directEU, boolean customerChanged) throws ServerArchipelException, IOException
   {
      // When the invoiced business unit is checked, each query below is restricted to invoiceBU's
      // id, and otherwise it is passed -1.
      boolean checkInvoicedBU = getSettingOrModule().isCheckInvoicedBU();

      // Looked up once and used as the status filter and the status text for both weighing-ticket
      // queries.
      Status statusWNoteInProgress = getInvoiceEntities().getStatusWeighingTicket().get("2" + "0");

      // Nothing is checked or logged unless customerChanged is true.
      if (customerChanged)
      {
         boolean isCDNAlreadyAdded = false;

         if (pwbCustomers)
         {
            // Packing notes are checked when either line type 2 or 4 is defined. The query takes
            // the two PN statuses resolved for the session locale.
            if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4))
            {
               ArrayList<Status> statuses = new ArrayList<Status>();
               statuses.add(new Status(AppServer.getInstance().getStatusID("PN", "1" + "0", session.getLocale())));
               statuses.add(new Status(AppServer.getInstance().getStatusID("PN", "2" + "0", session.getLocale())));

               ArrayList<?> notInvoicedNotes = pdPackingNote.getNotesInfo(customer.getID(), statuses, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,
                     directEU);

               if (notInvoicedNotes != null)
               {
                  for (Iterator<?> it = notInvoicedNotes.iterator(); it.hasNext();)
                  {
                     PackingNote packingNote = (PackingNote) it.next();
                     // Notes with origin 3 are logged as CORRECTION and all others as DELIVERY. A
                     // status with no description in the current language is logged as an empty
                     // text.
                     String noteType = packingNote.getOrigin() == 3 ? "CORRECTION" : "DELIVERY";
                     DescriptionObject dObj = packingNote.getStatus().getDescription(session.getCurrentLanguage());
                     String statusDescr = "";
                     if (dObj != null)
                     {
                        statusDescr = dObj.getDescription();
                     }
                     // Each note written to the not-processed log also increments the parent's
                     // counter, so the count and the log entries stay in step.
                     addToLogWithoutProxyPL(parentInvoiceGenerator.logNotProcessedNotes,
                           noteType + LOG_SEPARATOR + packingNote.getNoteNumber() + LOG_SEPARATOR + customer.getNumber() + LOG_SEPARATOR
                                 + ABSUtil.getDefaultDateFormat().format(packingNote.getDeliveryDate()) + LOG_SEPARATOR + statusDescr,
                           3);
                     parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
                  }
               }
            }

            // Tickets queried with the boolean true are checked when line type 3 is defined. Their
            // log lines use commas, not LOG_SEPARATOR.
            if (isInvoiceLineTypeDefined(3))
            {
               ArrayList<?> notInvoicedNotes = pdWeighingTicket
                     .getNotInvoicedTickets(customer.getID(), statusWNoteInProgress.getID(), true, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,
                           directEU);

               if (notInvoicedNotes != null)
               {
                  for (Iterator<?> it = notInvoicedNotes.iterator(); it.hasNext();)
                  {
                     WeighingTicket weighingTicket = (WeighingTicket) it.next();
                     // Origin 2 is logged as CORRECTION and any other origin as SOIL.
                     String noteType = weighingTicket.getOrigin() == 2 ? "CORRECTION" : "SOIL";
                     addToLogWithoutProxyPL(parentInvoiceGenerator.logNotProcessedNotes, noteType + "," + weighingTicket.getTicketNumber() + ","
                           + customer.getNumber() + "," + ABSUtil.getDefaultDateFormat().format(weighingTicket.getWeighingDate()) + ","
                           + statusWNoteInProgress.getDescription(session.getCurrentLanguage()), 3);
                     parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
                  }
               }
            }

            // Tickets queried with the boolean false are checked when line type 4 is defined, and
            // origins other than 2 are logged as CLEAN.
            if (isInvoiceLineTypeDefined(4))
            {
               ArrayList<?> notInvoicedNotes = pdWeighingTicket
                     .getNotInvoicedTickets(customer.getID(), statusWNoteInProgress.getID(), false, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate,
                           directEU);

               if (notInvoicedNotes != null)
               {
                  for (Iterator<?> it = notInvoicedNotes.iterator(); it.hasNext();)
                  {
                     WeighingTicket weighingTicket = (WeighingTicket) it.next();
                     String noteType = weighingTicket.getOrigin() == 2 ? "CORRECTION" : "CLEAN";
                     addToLogWithoutProxyPL(parentInvoiceGenerator.logNotProcessedNotes, noteType + "," + weighingTicket.getTicketNumber() + ","
                           + customer.getNumber() + "," + ABSUtil.getDefaultDateFormat().format(weighingTicket.getWeighingDate()) + ","
                           + statusWNoteInProgress.getDescription(session.getCurrentLanguage()), 3);
                     parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
                  }
               }
            }

            // Client delivery notes are checked here only for customers that have residential
            // settings and at least one of line types 3, 26, 5 or 27.
            if ((customer.getCustomerResidentialSettings() != null)
                  && (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(26) || isInvoiceLineTypeDefined(5) || isInvoiceLineTypeDefined(27)))
            {
               isCDNAlreadyAdded = checkCDN(customer, invoiceBU, startDate, endDate, checkInvoicedBU);
            }
         }

         if (pwbClients)
         {
            // Skips the second client-delivery-note check only when the first one actually logged
            // at least one note. If it found none, or never ran, checkCDN runs again.
            if (!isCDNAlreadyAdded)
            {
               checkCDN(customer, invoiceBU, startDate, endDate, checkInvoicedBU);
            }
         }
      }
   }

   /**
    * Logs every client delivery note returned and groups consecutive notes by batch. For example,
    * with batches A, A and B in that order, the not-closed-batch counter rises to 2, a batch line
    * for A with 2 notes is written when B appears, and a line for B with 1 note is written after
    * the loop. The parent must be an InvoiceGeneratorPeriodical, or the casts fail. The result is
    * true only when at least one note was logged.
    */
   private boolean checkCDN(Customer customer, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean checkInvoicedBU) throws ServerArchipelException
   {
      ArrayList<?> notClosedClientDeliveryNotes = pdClientDeliveryNote.getNotesInfo(checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), startDate, endDate);
      boolean isCDNAlreadyAdded = false;
      if (notClosedClientDeliveryNotes != null)
      {
         Iterator<?> it = notClosedClientDeliveryNotes.iterator();
         long batch_id = -1;
         int numberNotes = 0;
         boolean firstTime = true;
         ClientDeliveryNote prevClientDN = null;
         String msg = "";
         while (it.hasNext())
         {
            ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
            // A batch change after the first note closes the previous run. Its line is written
            // with the previous note's batch, and counting starts again at 1 for the new note.
            if ((batch_id != cdn.getBatch().getID()) && !firstTime)
            {
               writeMsgNotClosedBatch(customer, numberNotes, prevClientDN);
               numberNotes = 1;
               ((InvoiceGeneratorPeriodical) parentInvoiceGenerator).incrementNoOfNotClosedBatches();
            }
            else
            {
               numberNotes++;
            }
            // The first note opens the first batch, so it is counted here because no batch change
            // precedes it.
            if (firstTime)
            {
               ((InvoiceGeneratorPeriodical) parentInvoiceGenerator).incrementNoOfNotClosedBatches();
            }
            String noteType = "Client delivery note, " + utilityBean.getOriginForCDN(cdn.getOrigin());
            addToLogWithoutProxyPL(parentInvoiceGenerator.logNotProcessedNotes, noteType + LOG_SEPARATOR + cdn.getNoteNumber() + LOG_SEPARATOR + customer.getNumber()
                  + LOG_SEPARATOR + ABSUtil.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
            parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
            isCDNAlreadyAdded = true;
            firstTime = false;
            prevClientDN = cdn;
            batch_id = cdn.getBatch().getID();
         }
         // The last run has no following batch change to trigger its line, so it is written here.
         // prevClientDN is non-null only if the loop ran.
         if (prevClientDN != null)
         {
            writeMsgNotClosedBatch(customer, numberNotes, prevClientDN);
         }
         return isCDNAlreadyAdded;
      }
      return isCDNAlreadyAdded;
   }

   /**
    * Builds one fixed-width line for the not-closed-batches log, with columns right-padded to
    * widths 16, 6, 5, 10, 12, 30 and 10. These hold the batch's business unit code, year, week,
    * batch number, day name, customer number and note count, and the line is written at priority
    * 3.
    */
   private void writeMsgNotClosedBatch(Customer customer, int numberNotes, ClientDeliveryNote prevClientDN)
   {
      String msg;
      msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') + ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6,
            ' ') + ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ')
            + ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ')
            + ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int) prevClientDN.getBatch().getDay().getID())), 12, ' ')
            + ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') + ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
      addToLogWithoutProxyPL(parentInvoiceGenerator.logNotClosedBatches, msg, 3);
   }
}
