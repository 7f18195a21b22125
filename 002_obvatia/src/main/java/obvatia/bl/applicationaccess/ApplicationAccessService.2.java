package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.AccountReceivableOracle;
import obvatia.bl.billing.AxaptaInterface;
import obvatia.bl.billing.EDIFaktSystem;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.ExportInvoicesToStralfors;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.HungarianTaxExport;
import obvatia.bl.billing.ImportSoilCount;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.ProcessCreditCardTransactionOrbital;
import obvatia.bl.billing.ProcessCreditCardTransactionUSAEPay;
import obvatia.bl.billing.ProcessExportInvoicesSMG;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.billing.TurnoverForecastGenerator;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.ExportToCobra;
import obvatia.bl.customer.HTSFinancialStockTransactionProcessing;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProcessInactivateCustomerDeliverySchemes;
import obvatia.bl.customer.SettleSubcontractorRoutesProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ImportOrdersTVNO;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.delivery.PDSImportScheduledProcess;
import obvatia.bl.garment.ExportStockTransactionsInterface;
import obvatia.bl.garment.GarmentDispenserInterface;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.ProcessImportLctTransactions;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.HL7Interface;
import obvatia.bl.scan.InterfaceSoilScan;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.database.IPDDatabaseScript;
import obvatia.dal.database.IPDDatabaseScriptExecution;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.stereotype.Service;

/**
 * Spring service that runs scheduled plant processes. It dispatches on the process id and wraps
 * each run in status updates, log-job creation and optional pre-, scheduled and post-database
 * scripts.
 */
@Service
public class ApplicationAccessService  extends GenericService {

  private IPDPlantProcess                pdPlantProcess;

  private IPDDatabaseScriptExecution     pdDatabaseScriptExecution;

  private IPDBusinessUnit                pdBusinessUnit;

  private IPDUniqueItem                  pdUniqueItem;

  private IPDScan                        pdScan;

  private IPDProductListPerCustomer      pdProductListPerCustomer;

  private IPDUniqueItemNonPool           pdUniqueItemNonPool;

  private IPDWearerBudgetTransaction     pdWearerBudgetTransaction;

  private IPDContract                    pdContract;

  private IPDDeliveryScan                pdDeliveryScan;

  private IPDPurchaseOrderHeader         pdPurchaseOrderHeader;

  private IPDDatabaseScript              pdDatabaseScript;
  
  private IPDWearer                  pdWearer;

  
  private IPDLanguage                pdLanguage;
  
  private IPDWorkOrder                pdWorkOrder;
  
  private IPDSortBatch                pdSortBatch;

  
  /**
   * Runs the given plant process: marks it in progress, runs the pre-, scheduled and
   * post-scripts and dispatches on the process id to the matching handler.
   * Returns the id of the log process job where one is recorded, otherwise -1.
   */
  public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, String reference, String comment ) throws Exception {
    // Stays -1 for every process except 87, which is the only branch that stores the id of its log
    // process job here. Callers must therefore treat -1 as the normal result, not as an error.
    long absLogProcessJob_id = -1;
    // The process id selects the switch branch below. It is narrowed from long to int, so ids
    // outside the int range would map to a different value.
    int col = (int)plantProcess.getProcess().getID();
    Calendar now = Calendar.getInstance();
    // One timestamp taken at the start of the run. It is passed to putStatusINPROGRESS and stamped
    // on every script execution record, so all history rows of one run share the same time.
    Timestamp lastRun = new Timestamp(now.getTime().getTime());
    
    Timestamp plantprocessLastRun=null;
    
    // Process 69 reloads the plant process and keeps its last run before putStatusINPROGRESS is
    // called with the new time. ImportDW then receives the previous run moment rather than the
    // current one.
    if(col==69){
      pdPlantProcess.load(plantProcess);
      plantprocessLastRun=plantProcess.getLastRun();
    }
    
    /* ******************
     * status en dergelijke afhandelen
     * ****************** */
    int cleanUpdeliveryScans = -1;
    // Process 74 is only marked in progress when the plant setting CLEANUPDELIVERYSCANS is above
    // zero. With the setting missing, zero, negative, or failing to load (the exception is only
    // logged), the process status is never touched. The cleanup and the final success status are
    // skipped the same way.
    if (col == 74) {
      try {
        if (plantProcess != null && plantProcess.getPlant() != null) {
          cleanUpdeliveryScans = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "CLEANUPDELIVERYSCANS");
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
      if (cleanUpdeliveryScans > 0) {
        putStatusINPROGRESS(plantProcess, col, now, lastRun, rescheduleProcess);
      }
    } else {
      putStatusINPROGRESS(plantProcess, col, now, lastRun, rescheduleProcess);
    }
    // STaan we de logs uit lezen ?
    int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
    AbsLogProcessJob absLogProcessJob = null;
    // Below zero the log destination disables job logging altogether. The listed process ids never
    // get a log job from this block, which keeps their logs out of the database. A value of 2
    // additionally writes the log to a file.
    if (settingLogDestination > -1 && col!=90  && col!=83  && col!=92 && col!=93 && col!=104  && col!=91  && col!=120  && col!=126) {// prevent log being written to db for 90,93,...

      LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
      ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
      contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
      contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
      absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
      if (absLogProcessJob != null) {
        absLogProcessJob.setWriteAlsoInFile(settingLogDestination == 2);
      }else{
        ExceptionHandlerServer.addToLogOnly( "absLogProcessJob is null - could not be created, please check!!!");
      }
    }

    // A run that carries a reference still gets a log job, even for the excluded ids, so the
    // reference and comment can be stored. Such a job is never written to file and is tied to no
    // workstation (-1).
    if (absLogProcessJob == null && settingLogDestination > -1 && reference != null) {
      LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
      ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
      contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
      contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
      contextAbsLogprocess.setWorkstationID(-1);
      absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
      absLogProcessJob.setWriteAlsoInFile(false);
    }

    // The reference and comment are only stored when a log job exists. With logging disabled
    // (destination -1) they are dropped here; for process 90 they also go to the script execution
    // record.
    if (absLogProcessJob != null  && reference != null) {
      writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
    }
    // Handlers read the log job from the plant process, so it must be attached before any script
    // or branch runs. It may be null.
    plantProcess.setAbsLogProcessJob(absLogProcessJob);

    // The active flags of the three scripts are refreshed from the database before they are
    // checked. Deactivating a script therefore takes effect on the next run without reloading the
    // plant process.
    if (plantProcess.getPreScript() != null) {
      plantProcess.getPreScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPreScript().getID()));
    }
    if (plantProcess.getScheduledScript() != null) {
      plantProcess.getScheduledScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getScheduledScript().getID()));
    }
    if (plantProcess.getPostScript() != null) {
      plantProcess.getPostScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPostScript().getID()));
    }
    // Als scripts op niet actief staan gewoon waarschuwing loggen en
    // verdergaan, als process zelf wel actief is
    if (plantProcess.getPreScript() != null && !plantProcess.getPreScript().isActive()) {
      // An inactive script is only logged as a warning at level 2. The process itself still runs;
      // only that script is skipped.
      ExceptionHandlerServer.addToLogOnly(new StringBuilder("Plant process pre-script ").append(plantProcess.getPreScript().getCode()).append(" not active!").toString(), 2);
    }
    if (plantProcess.getScheduledScript() != null && !plantProcess.getScheduledScript().isActive()) {
      ExceptionHandlerServer.addToLogOnly(new StringBuilder("Plant process scheduled-script ").append(plantProcess.getScheduledScript().getCode()).append(" not active!").toString(), 2);
    }
    if (plantProcess.getPostScript() != null && !plantProcess.getPostScript().isActive()) {
      ExceptionHandlerServer.addToLogOnly(new StringBuilder("Plant process post-script ").append(plantProcess.getPostScript().getCode()).append(" not active!").toString(), 2);
    }
    // Eerst het pre-script uitvoeren
    if (plantProcess.getPreScript() != null && plantProcess.getPreScript().isActive()) {
      DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
      databaseScriptExecution.setResult(0);
      try {
        // Database script uitvoeren
        Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 1);
      } catch (Exception e) {
        databaseScriptExecution.setResult(1);
      }
      // Opslaan voor historiek
      databaseScriptExecution.setDatabaseScript(plantProcess.getPreScript());
      databaseScriptExecution.setTimestamp(lastRun);
      pdDatabaseScriptExecution.create(databaseScriptExecution);
      // Foutafhandeling
      if (databaseScriptExecution.getResult() == 1) {
        // A failed pre-script sets status 4, stores the status and commits. The method then
        // returns -1 at once, so neither the process branch nor the post-script runs.
        plantProcess.setStatus(4);
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          // Under the new scheduling mechanism the owning application server is cleared so another
          // server may pick the process up again. This same pattern precedes every early return
          // below.
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }
    }
    // Standaard routineprocessen
    AccountReceivableOracle accountReceivableOracle = Main.getBean(AccountReceivableOracle.class);
    // These two helpers are initialised for every process, even though only the Oracle (40 to 42)
    // and POS export (58 to 62) branches use them.
    accountReceivableOracle.initialize(plantProcess);
    PosFinancialInterface posFinancialInterface = Main.getBean(PosFinancialInterface.class);
    posFinancialInterface.initialize(plantProcess.getPlant());

   StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);

    switch (col) {
    // Cases 1 to 7, 23, 24, 36, 38, 39, 71, 72, 88 and 124 fall through to the same status-quo
    // run. Cases 30 and 51 call it separately as well.
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 23:
    case 24:
    case 36:
    case 38:
    case 39:

    case 71:
    case 72:
    case 88:
    case 124:
      sqProcess.runSQ(plantProcess);
      break;

    case 12:
      pdUniqueItem.putItemsInCirculation(plantProcess);
      break;

    case 13:
      pdUniqueItem.putAutoReplacementFlag(plantProcess);
      break;

    case 14:
      stockCountingService.importCountsFromHHt(plantProcess);
      break;

    case 15:

      Main.getBean(PricesPDHelper.class).priceUpdateAtAnniversaryDate(plantProcess);
      break;

    case 16:
      stockCountingService.importStockCountsFromEasyMobiDik(plantProcess);
      break;

    case 17:
    	pdWearer.exportForLineCards(plantProcess);
      break;

    case 18:
      Main.getBean(ImportSoilCount.class).importSoilCountFiles(plantProcess);
      break;

    case 19:
      // The current session is given the plant's first business unit only when it has none, or
      // when that unit has no plant. An existing valid unit is kept.
      if(getSession().getCurrentBusinessUnit()==null||getSession().getCurrentBusinessUnit().getPlant()==null){
        getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
      }
      GarmentDispenserInterface garmentDispenserInterface = Main.getBean(GarmentDispenserInterface.class);
      garmentDispenserInterface.exportToGarmentDispenser(plantProcess);
      // Alleen opnieuw scheduleren als er geen fouten waren
      if (plantProcess.getStatus() == 6) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }

      break;

    case 20:
      BusinessUnit businessUnit = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      // The import runs in a nested dummy session bound to the plant's first business unit. The
      // finally block always ends the nested session, even when the import throws.
      Session dummySessionImportGarmentDispenser = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
    	  AppServer.startNestedSession(dummySessionImportGarmentDispenser);
        dummySessionImportGarmentDispenser.setBusinessUnit(businessUnit);
        GarmentDispenserInterface garmentDispenserInterface2 = Main.getBean(GarmentDispenserInterface.class);
        garmentDispenserInterface2.importFromGarmentDispenser(plantProcess);
        // Alleen opnieuw scheduleren als er geen fouten waren
        if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
          if (AppServer.getInstance().isNewSchedulingMechanism()) {
            plantProcess.setProcessedByAppSrv(null);
          }
          pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
          Transaction.commit();
          return absLogProcessJob_id;
        }
      } finally {
    	  AppServer.endNestedSession();
      }
      break;

    // Cases 21, 22, 25 and 138 share the e-mail sender. The process id is passed along so the
    // sender can tell the variants apart.
    case 21:
    case 22:
    case 25:

    case 138: //Send invoices by mail
      Main.getBean(EmailInvoicesProcess.class).sendInvoicesByEmail(plantProcess, col);
      // Status 6 returns early and skips the post-script and the success status.
      if (plantProcess.getStatus() == 6) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }

      break;

    case 26:
    case 27:
    case 28:

      // Cases 26 to 28 share the fax sender, which is also told the process id.
      Main.getBean(EmailInvoicesProcess.class).sendInvoicesByFax(plantProcess, col);
      break;

    case 29:
      pdUniqueItem.putSeasonalFlag(plantProcess);
      break;

    case 30:
      sqProcess.runSQ(plantProcess);
      break;

    case 31:

      pdPlantProcess.load(plantProcess);
      // This overwrites the session's business unit unconditionally with the plant's first unit,
      // then replaces that unit's plant with a bare Plant holding only the id.
      getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
      getSession().getCurrentBusinessUnit().setPlant(new Plant(plantProcess.getPlant().getID()));
      ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
      scanProcedures.initialize(plantProcess);
      scanProcedures.ragAfterGracePeriod();
      
      break;

    case 32:
          pdPlantProcess.load(plantProcess);

       // The sort batch preparation only runs when the plant has the SORTINGSYSTEM module with
       // value DVT. Other values do nothing and the run still ends as successful.
       if(AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "SORTINGSYSTEM")){
          if(AppServer.getInstance().getModuleValue(plantProcess.getPlant().getCode(), "SORTINGSYSTEM").equals("DVT"))
          {
          pdSortBatch.runSortBatchPreparation(plantProcess.getPlant().getID());  
          } 
       }
         
          break;



    case 33:
      pdScan.cleanUpScans(plantProcess, true);
      break;

    case 34:
      pdScan.cleanUpScans(plantProcess, false);
      break;

    case 35:

      pdPlantProcess.load(plantProcess);
      Session ds = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(ds);
        // Year and week come from today. The year is taken per week, so for example 1 January may
        // belong to the last week of the previous year. The forecast covers that single week, from
        // week to week.
        Date forecastDate = new java.sql.Date(System.currentTimeMillis());
        int year = ABSUtil.getYearNumberOfWeek(forecastDate);
        int week = ABSUtil.getWeekNumber(forecastDate);
        String propertyRedesign="NO";
        try {
           // When REDESIGN is absent from the properties file the default is YES, so the new
           // generator is used. The older generator only runs if the property is set to something
           // else or if reading the file throws an IOException, which leaves the value at NO.
           propertyRedesign = ServerMgr.getRefreshedPropertiesFile().getProperty("REDESIGN", "YES");
        } catch (IOException e) {
          e.printStackTrace();
        }
        if("YES".equalsIgnoreCase(propertyRedesign))
        {
        	generateTurnoverForecast_New(plantProcess.getPlant(), year, week,
                    week, false, plantProcess.getAbsLogProcessJob());
        }else
        {
        TurnoverForecastGenerator invoiceDirectGenerator = Main.getBean(TurnoverForecastGenerator.class);

        invoiceDirectGenerator.generateTurnoverForecast(plantProcess.getPlant(), forecastDate, year, week, week, false, plantProcess.getAbsLogProcessJob());
        }
      } finally {
    	  AppServer.endNestedSession();
      }
      break;

    case 37: 
      // set the plant in the plant process object
      pdPlantProcess.load(plantProcess);
      // A dummy session is created here but no nested session is started, unlike most other
      // branches.
      AppServer.getInstance().createDummySession(plantProcess.getPlant());

      InternalValueCalculationProcess internalValueCalculationProcess = Main.getBean(InternalValueCalculationProcess.class);
      internalValueCalculationProcess.initialize(plantProcess);
      internalValueCalculationProcess.runProcess();
      break;

    case 40:
      accountReceivableOracle.importOracleAccountReceivableLateCharge();
      break;

    case 41:
      accountReceivableOracle.exportOracleAccountReceivableCustomerInfo();
      break;

    case 42:
      accountReceivableOracle.exportOracleAccountReceivableInvoiceInfo();
      break;

    case 43:
      pdUniqueItem.temporaryWearerInventoryRentStop(plantProcess);
      break;

    case 44:
      
      AppServer.getInstance().createDummySession(plantProcess.getPlant());
      Main.getBean(AxaptaInterface.class).importPaymentConditionsFromFromAxapta(plantProcess);
      break;

    case 45:
      AppServer.getInstance().createDummySession(plantProcess.getPlant());
      Main.getBean(AxaptaInterface.class).importWorkOrdersFromAxapta(plantProcess);
      break;

    case 46:
      AppServer.getInstance().createDummySession(plantProcess.getPlant());
      Main.getBean(AxaptaInterface.class).exportInvoicesToAxapta(plantProcess);
      break;

    // ***Export tables
    case 47:
      // Both dates are today, so the stock transaction export covers a single day.
      Main.getBean(ExportStockTransactionsInterface.class).exportStockTransactions(plantProcess, false, new Date(System.currentTimeMillis()),
            new Date(System.currentTimeMillis()), null);
      break;

    case 48:
      pdPlantProcess.load(plantProcess);
      pdProductListPerCustomer.disableSoilCountPerProduct(plantProcess);
      break;

    case 49:
      Main.getBean(AxaptaInterface.class).importProductsFromAxapta(plantProcess);
      break;

    case 50:
      pdUniqueItemNonPool.moveGarmentToOriginalCustomer(plantProcess, getResourceBundle());
      break;

    case 51:
      sqProcess.runSQ(plantProcess);
      break;

    case 52:
      ExportToDocuware exportToDocuware = Main.getBean(ExportToDocuware.class);
      exportToDocuware.initialize(plantProcess.getPlant(), true);
      exportToDocuware.createIndexAndPDFFilesForProcess();
      break;

    case 53:
      contractService.averageCalculationStandardDeliveries(plantProcess);
      break;

    case 54:
      Main.getBean(ExportToCobra.class).createExportFile(plantProcess.getPlant());
      break;

    case 55:
      Session dummySession = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try{
        AppServer.startNestedSession(dummySession);
        Main.getBean(ExportInvoicesToStralfors.class).exportInvoices(plantProcess.getPlant());
      }finally{
        AppServer.endNestedSession();
      }
      break;

    case 56:
      pdWearerBudgetTransaction.processWearerBudget(plantProcess);
      break;

    case 57:
      // Every optional filter is passed as null or -1, so the whole invoice export is driven by
      // the plant process alone.
      Main.getBean(EDIFaktSystem.class).exportInvoicesToEDIFaktOIO(null, plantProcess, 0, null, null, -1, -1, -1, -1, -1, -1, null, null, -1);
      break;
    case 58:
      // Cases 58 to 62 call the same POS export with a selector from 1 to 5.
      posFinancialInterface.export(1);
      break;
    case 59:
      posFinancialInterface.export(2);
      break;
    case 60:
      posFinancialInterface.export(3);
      break;
    case 61:
      posFinancialInterface.export(4);
      break;
    case 62:
      posFinancialInterface.export(5);
      break;
    case 64:
      pdContract.updateContractPrices(plantProcess);
      break;

    case 65:
      pdContract.automaticExtendContracts(plantProcess);
      break;

    case 66:
      Session dummySessionTvno = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySessionTvno);
        ImportOrdersTVNO importOrdersTVNO = Main.getBean(ImportOrdersTVNO.class);
        importOrdersTVNO.initialize(plantProcess.getPlant());
        importOrdersTVNO.doImport();
      } finally {
        AppServer.endNestedSession();
      }
      break;

    case 67:
      HL7Interface hL7Interface = Main.getBean(HL7Interface.class);
      hL7Interface.initialize(plantProcess.getPlant());
      hL7Interface.doImport();
      break;
    case 68:
      ExportDeliveryNotes exportDeliveryNotes = Main.getBean(ExportDeliveryNotes.class);
      exportDeliveryNotes.initialize(plantProcess.getPlant());
      exportDeliveryNotes.exportDeliveryNote();
      break;
    case 69:
    	BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
    	// Without a current session, the import runs in a nested dummy session. That session gets
    	// a workstation with id -1 that may add any delivery-note product.
    	if(getSession() == null){
    		Session dummySessionDW = AppServer.getInstance().createDummySession(plantProcess.getPlant());
    		try {
    			AppServer.startNestedSession(dummySessionDW);
    			dummySessionDW.setBusinessUnit(bu);
    			Workstation dummyWorkstationDW = new Workstation(-1);
    			dummyWorkstationDW.setDelNoteAllowAllProducts(true);
    			dummyWorkstationDW.setDelNoteAllowAddProducts(1);
    			dummySessionDW.setWorkstation(dummyWorkstationDW);
    			Main.getBean(ImportDWProcess.class).importDW(plantProcess,plantprocessLastRun);
    		} finally {
    			AppServer.endNestedSession();
    		}
    	}else{
    		if(getSession().getCurrentBusinessUnit()==null){
    			getSession().setBusinessUnit(bu);
    			getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
    			if(plantProcess.getPlant().getLanguage()!=null){
    				getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
    			}
    		}
    		// With an existing session, the business unit, plant and language are only filled in
    		// when missing. The workstation is replaced or patched only when it is absent or has
    		// an id of 0 or below.
    		if(getSession().getWorkstation() == null || getSession().getWorkstation().getID() <= 0){
    			Workstation workstationDW;

    			if(getSession().getWorkstation() == null)
    				workstationDW = new Workstation(-1);
    			else
    				workstationDW = getSession().getWorkstation();

    			workstationDW.setDelNoteAllowAllProducts(true);
    			workstationDW.setDelNoteAllowAddProducts(1);
    			getSession().setWorkstation(workstationDW);
    		}
    		Main.getBean(ImportDWProcess.class).importDW(plantProcess,plantprocessLastRun);
    	}

      break;
    
    case 70:
      InterfaceBOSWebSrv interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);  
      interfaceBOS.removeWebSrvLog(plantProcess);
      break;
    case 73:
      pdPurchaseOrderHeader.processStockDelivery(plantProcess);
      
      // Status 6 returns early and skips the post-script and the success status.
      if (plantProcess.getStatus() == 6) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }
      break;
    case 74:
      // This repeats the guard from the top, because the cleanup needs a positive day count.
      if (cleanUpdeliveryScans > 0) {
        pdDeliveryScan.cleanUpDeliveryScans(plantProcess, cleanUpdeliveryScans);
      }
      break;

    case 75:
      // Caching for the invoice job is switched on for the rest of the transaction.
      Transaction.startCaching(CacheManager.PROC_INVOICE_JOB);

      pdPlantProcess.load(plantProcess);
      BusinessUnit firstBU = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      // The unit's info is loaded first because it may be put into the session and used by
      // invoiceJob.
      pdBusinessUnit.loadInfo(firstBU);
      if(getSession().getCurrentBusinessUnit()==null){
        getSession().setBusinessUnit(firstBU);
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
        if(plantProcess.getPlant().getLanguage()!=null){
          pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
          getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
        }
      }
      invoiceJob(plantProcess, firstBU);
      break;
    case 76:
      pdPlantProcess.load(plantProcess);
      if(getSession().getCurrentBusinessUnit()==null){
        getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
      }
      pdWorkOrder.checkMountOrderAvailability(plantProcess);
      break;
    case 77:
      BusinessUnit firstBUForExport = pdBusinessUnit
          .getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

      // Cases 77, 78 and 81 follow the same session pattern. A missing session gets a nested dummy
      // session, while an existing session only gets a business unit when it has none.
      if (getSession() == null) {
        Session dummySessionExport = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySessionExport);
          dummySessionExport.setBusinessUnit(firstBUForExport);
      
          InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
          interfaceIndaut.initialize(plantProcess);
          interfaceIndaut.exportIndaut();
        } finally {
          AppServer.endNestedSession();
        }
      }else{
        if (getSession().getCurrentBusinessUnit() == null) {
          getSession().setBusinessUnit(firstBUForExport);
          getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
          if (plantProcess.getPlant().getLanguage() != null) {
            getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
          }
        }
        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
        interfaceIndaut.initialize(plantProcess);
        interfaceIndaut.exportIndaut();
      }
      
      break;

    case 78: //import
      BusinessUnit firstBUForImport = pdBusinessUnit
          .getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

      if (getSession() == null) {
        Session dummySessionImport = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySessionImport);
          dummySessionImport.setBusinessUnit(firstBUForImport);
      
          InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
          interfaceIndaut.initialize(plantProcess);
          interfaceIndaut.importIndaut();
        } finally {
          AppServer.endNestedSession();
        }
      }else{
        if (getSession().getCurrentBusinessUnit() == null) {
          getSession().setBusinessUnit(firstBUForImport);
          getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
          if (plantProcess.getPlant().getLanguage() != null) {
            getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
          }
        }
        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
        interfaceIndaut.initialize(plantProcess);
        interfaceIndaut.importIndaut();
      }
      
      break;
    case 79:
      Main.getBean(InterfaceSoilScan.class).importSoilScan(plantProcess);
      break;
    case 80:
      Main.getBean(InterfaceAutomaticBilling.class).runProcess(plantProcess.getPlant());
      break;
    case 81:
      pdPlantProcess.load(plantProcess);
      BusinessUnit  firstBusinessUnitOfPlant = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(firstBusinessUnitOfPlant);
      if (getSession() == null) {
        Session dummySessionImportPDS = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySessionImportPDS);
          dummySessionImportPDS.setBusinessUnit(firstBusinessUnitOfPlant);
          PDSImportScheduledProcess pdsImportScheduledProcess=Main.getBean(PDSImportScheduledProcess.class);
          pdsImportScheduledProcess.initialize(plantProcess,ServerMgr.isHowLogging());
          pdsImportScheduledProcess.importPDS();
          
        } finally {
          AppServer.endNestedSession();
        }
      }else{
        if (getSession().getCurrentBusinessUnit() == null) {
          getSession().setBusinessUnit(firstBusinessUnitOfPlant);
          getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
        }
        PDSImportScheduledProcess pdsImportScheduledProcess=Main.getBean(PDSImportScheduledProcess.class);
        pdsImportScheduledProcess.initialize(plantProcess,ServerMgr.isHowLogging());
        pdsImportScheduledProcess.importPDS();
      }
      break;
    case 82:
      ProcessCleanUpLogs processCleanUpLogs = Main.getBean(ProcessCleanUpLogs.class);
      processCleanUpLogs.initialize(plantProcess);
      processCleanUpLogs.run();
      break;
    case 83:
      Main.getBean(HTSFinancialStockTransactionProcessing.class).runCollectProcess(plantProcess);
      // Process 83 commits right after collecting. That work is kept even if a later step, such as
      // the post-script, fails.
      Transaction.commit();
    	break;
    case 84:
      Main.getBean(HTSFinancialStockTransactionProcessing.class).runExportProcess(plantProcess);
    	break;
    case 85:
      BusinessUnit  firstBUSettle = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(firstBUSettle);
      Session dummySessionSettle = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySessionSettle);
        dummySessionSettle.setBusinessUnit(firstBUSettle);
        dummySessionSettle.getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
        SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing = Main.getBean(SettleWebCatalogRoutesProcessing.class);
        settleWebCatalogRoutesProcessing.runProcess(plantProcess);
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 86:
        ProcessCleanUpWearers processCleanUpWearers = Main.getBean(ProcessCleanUpWearers.class);
        processCleanUpWearers.initialize(plantProcess);
        processCleanUpWearers.run();
        break;
    case 87:
      // Process 87 always needs a log job, because its id is read below even when logging was
      // skipped at the top. The new job's id becomes the return value.
      if (plantProcess.getAbsLogProcessJob() == null) {
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
        contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
        contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
        contextAbsLogprocess.setWorkstationID(-1);
        absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        plantProcess.setAbsLogProcessJob(absLogProcessJob);
      }
      Main.getBean(BusinessIntelligenceProcessing.class).runRevenueGrowthProcess(plantProcess);
      if (plantProcess != null)
        absLogProcessJob_id = plantProcess.getAbsLogProcessJob().getID();
      break;
    case 90:
      // Process 90 runs the scheduled script as phase 2, and only when it exists and is active.
      // The history record also stores the script text, reference and comment.
      if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isActive()) {
        DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
        databaseScriptExecution.setResult(0);
        String errMsg = "";
        try {
          // Database script uitvoeren
          Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 2);
        } catch (Exception e) {
          databaseScriptExecution.setResult(1);
          errMsg = e.getMessage();
        }
        // Opslaan voor historiek
        databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
        databaseScriptExecution.setTimestamp(lastRun);
        databaseScriptExecution.setScript(plantProcess.getScheduledScript().getScript());
        databaseScriptExecution.setReference(reference);
        databaseScriptExecution.setComment(comment);
        pdDatabaseScriptExecution.create(databaseScriptExecution);
        // Foutafhandeling
        if (databaseScriptExecution.getResult() == 1) {
          // A failed scheduled script first stores its execution record, then sets status 5 and
          // throws, so the caller handles the failure. Nothing after this point runs.
          plantProcess.setStatus(5);
          throw new ServerArchipelException(errMsg);
        }
      }
      break;
      
    case 91: // export invoices to etra
      sqProcess.runExportInvoicesToEtra(plantProcess);
      break;
    
    case 92: // import from WMU WEB SALES
      // For 92, 93 and 104 any non-zero return code is turned into an exception that carries the
      // code.
      int imResult = processWmuWebSales(true,plantProcess.getID());
      if(imResult!=0) {
        throw new ServerArchipelException("Returned value "+imResult);
      }
      break;
    case 104: // loss for pool items
      int lossResult = processLossForPoolItems(plantProcess.getID());
      if(lossResult!=0) {
        throw new ServerArchipelException("Returned value "+lossResult);
      }
      break;
    case 127:
      processRecalculateNormStockLevels(plantProcess);
      break;
    case 128:
      processRecalculateStandardDeliveries(plantProcess);
      break;
    case 129:
      processFillWeightBasedDeliveryHistory(plantProcess.getPlant().getID(), plantProcess.getSystemUserID(), plantProcess.getID());
      break;
    case 132:
      processDeliveryEfficiencyCheck(plantProcess.getPlant().getID());
      break;
      
    case 135:
      processCloseRemitBatchPortal();
      break;
    case 93:{
    	int exResult= processWmuWebSales(false,plantProcess.getID()); //export
    	if (exResult !=0) {
    		throw new ServerArchipelException("Returned value "+exResult);
    	}
    	break;
    }
    
    case 94: {
      ProcessExportToItella processExportToItella = Main.getBean(ProcessExportToItella.class);
      processExportToItella.initialize(plantProcess);
      processExportToItella.run();
      break;
    }
    
    case 95: {
      ProcessCleanUpHistInvData processCleanUpHistInvData = Main.getBean(ProcessCleanUpHistInvData.class);
      processCleanUpHistInvData.initialize(plantProcess);
      processCleanUpHistInvData.run();
      break;
    }
    case 96:
      Main.getBean(ProcessImportLctTransactions.class).run(plantProcess);
      break;

    case 97: 
      int purgeResult=genericPurge(plantProcess.getPlant().getID(), plantProcess.getID());
      if(purgeResult!=0) {
        throw new ServerArchipelException("Error running generic purge! Check logfile...");
      }
      break;
    case 98: // export to orbital
      pdPlantProcess.load(plantProcess);
      bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(bu);
      getSession().setBusinessUnit(bu);
      getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
      // When the credit card settings check fails, the method returns at once. The status is
      // neither stored nor committed and the post-script does not run. Cases 99 and 145 behave the
      // same way.
      if(!checkCreditCardSettings(plantProcess))
        return absLogProcessJob_id;

      Main.getBean(ProcessCreditCardTransactionOrbital.class).exportTransactions(plantProcess);
      break;
    case 99: // import from orbital
      pdPlantProcess.load(plantProcess);
      bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(bu);
      getSession().setBusinessUnit(bu);
      getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
      if(!checkCreditCardSettings(plantProcess))
        return absLogProcessJob_id;

      Main.getBean(ProcessCreditCardTransactionOrbital.class).importTransactions(plantProcess);
      break;
    case 100: //SEND DELIVERY NOTES BY EMAIL NEW
    case 101: //SEND CONSIGNMENTNOTES BY EMAIL 
      SendReportsByEmail sendReportsByEmail=null;
      // This inner switch picks the sender. Only 101 fills a missing business unit, and only 100
      // enables grouping.
      switch(col){
        case 100: //SEND DELIVERY NOTES BY EMAIL NEW
          sendReportsByEmail =Main.getBean(SendDeliveryNotesByEmail.class);
          sendReportsByEmail.setGrouppingUsed(true);
        break;
        case 101: //SEND CONSIGNMENTNOTES BY EMAIL 
          if(getSession().getCurrentBusinessUnit()==null){
            pdPlantProcess.load(plantProcess);
            bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
            pdBusinessUnit.loadInfo(bu);
            getSession().setBusinessUnit(bu);
            getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
          }
          sendReportsByEmail =Main.getBean(SendConsignmentNotesByEmail.class);
        break;
      }
      if(sendReportsByEmail !=null){
        sendReportsByEmail.sendReportsByEmail(plantProcess, plantProcess.getAbsLogProcessJob());
  
        // Status 6 or 3 returns early and skips the post-script and the success status.
        if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
          if (AppServer.getInstance().isNewSchedulingMechanism()) {
            plantProcess.setProcessedByAppSrv(null);
          }
          pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
          Transaction.commit();
          return absLogProcessJob_id;
        }
      }
      break;
    case 102:
    	Main.getBean(ProcessInactivateCustomerDeliverySchemes.class).run(plantProcess);
      break;
    case 103:
      Session dummySession103 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession103);
        ProcessPrintPickOrders pppo = Main.getBean(ProcessPrintPickOrders.class);
        pppo.initialize(plantProcess);
        pppo.run();
      } finally {
        AppServer.endNestedSession();
      }
      break;
      
    case 105:
      Session dummySession105 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession105);
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        statementGeneratorProcess.initialize(plantProcess);
        statementGeneratorProcess.generateFinanceCharges();
      } finally {
        AppServer.endNestedSession();
      }
      break;
      
    case 106:
      Session dummySession106 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession106);
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        statementGeneratorProcess.initialize(plantProcess);
        statementGeneratorProcess.generatePrintAndExportStatements(106);
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 107:
      Session dummySession107 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
    	  AppServer.startNestedSession(dummySession107);
        	pdPlantProcess.processExportInvoicesToGP(plantProcess);	
    	  
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 108:
      Session dummySession114 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession114);
        ProcessExportInvoicesToPDF processExportInvoicesToPDF = Main.getBean(ProcessExportInvoicesToPDF.class);
        processExportInvoicesToPDF.initialize(plantProcess);
        processExportInvoicesToPDF.run();
        
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 109:
      Session dummySession109 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession109);

    	  pdPlantProcess.processImportCustomersOnHoldFromGP(plantProcess);	
    	  
      } finally {
        AppServer.endNestedSession();
      }
      break;
      
    case 110:
        Session dummySession110 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession110);

      	  pdPlantProcess.processImportSalesItemCostFromGP(plantProcess);	
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
        
    case 111:
        Session dummySession111 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession111);

      	  pdPlantProcess.processImportDirectSalesItemFromGP(plantProcess);	
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
        
    case 112:
        Session dummySession112 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession112);

      	  pdPlantProcess.processExportDispatchedSalesItemToGP(plantProcess);	
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
    case 113:
        Session dummySession113 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession113);

          ProcessExportInvoicesSMG processExportInvoicesSMG = Main.getBean(ProcessExportInvoicesSMG.class);
          processExportInvoicesSMG.initialize(plantProcess);
          processExportInvoicesSMG.exportInvoices();  
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
     case 114:
        Session dummySession114b = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession114b);     	 
          StatementGeneratorProcess proc = Main.getBean(StatementGeneratorProcess.class);
          proc.initialize(plantProcess);
          proc.generateFinanceCharges();
          // Process 114 generates finance charges before the statements, so the statements include
          // them. Process 147 keeps the same order.
          proc.generatePrintAndExportStatements(114);
        } finally {
          AppServer.endNestedSession();
        }
        break; 
      case 115:
          Session dummySession115 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
          try {
            AppServer.startNestedSession(dummySession115);
            ProcessEmailPOD processEmailPOD = Main.getBean(ProcessEmailPOD.class);
            processEmailPOD.setPlantProcess(plantProcess);
            processEmailPOD.runScheduledProcess();
            
          } finally {
            AppServer.endNestedSession();
          }
          break;
      case 116:
        processFillSizeRatio(plantProcess.getPlant().getID(), plantProcess.getID());
        break;
      case 117:
          Session dummySession116 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
          try {
            AppServer.startNestedSession(dummySession116);
            ProcessSaperionPDFArchiving processSaperionPDFArchiving = Main.getBean(ProcessSaperionPDFArchiving.class);
            processSaperionPDFArchiving.doExport(plantProcess);
          } finally {
            AppServer.endNestedSession();
          }
          break;
      case 118:
          processUpdateDeliveryVariationsLLG(plantProcess.getID());
          break;
      case 119:
          processScrutiny(plantProcess.getPlant().getID(), plantProcess.getID());
          break;
      case 120:
          processDetermineSlowFastMovers(plantProcess.getID());
          break;
      case 121:
          Session dummySession119 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
          try {
            AppServer.startNestedSession(dummySession119);
            processCompleteWeighingTickets( plantProcess.getPlant() );
          } finally {
            AppServer.endNestedSession();
          }
          break;
      case 122:
          processAddORDVToExistingPN(plantProcess.getPlant().getID());
          break;
      case 123:
          processAutoCompleteCleanroomCharges(plantProcess);
          break;
      case 125:
          processImportContractPurchaseOrder();
          break;
      case 126:
          processDeliveredQuantitiesPlannedData(plantProcess.getPlant().getID(),plantProcess.getID(),plantProcess.getSystemUserID());
          break;

    case 130:
       processSendContainerUsageReportByEmail(plantProcess);
       // Status 6 or 3 returns early and skips the post-script and the success status.
       if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
            if (AppServer.getInstance().isNewSchedulingMechanism()) {
                plantProcess.setProcessedByAppSrv(null);
            }
            pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
            Transaction.commit();
            return absLogProcessJob_id;
        }
        break;
    case 131:
        processImportPERLStockCounts(plantProcess.getPlant().getID());
        break;
    case 133:
      processChargeToProductWeekly(plantProcess);
      break;
    case 134:
      processChargeToProductDaily(plantProcess);
      break;
    case 136:
    	pdPlantProcess.processFillProdProcBufferSnapshot(plantProcess);
    	break;
    case 137:
      Session dummySessionSettleSubcontractorRoutes = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      BusinessUnit  firstBUSettleSubcontractorRoutes = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      // Here the business unit is set before the nested session starts, while other branches set
      // it after.
      dummySessionSettleSubcontractorRoutes.setBusinessUnit(firstBUSettleSubcontractorRoutes);
      try {
        AppServer.startNestedSession(dummySessionSettleSubcontractorRoutes);
        SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing = Main.getBean(SettleSubcontractorRoutesProcessing.class);
        settleSubcontractorRoutesProcessing.runProcess(plantProcess);
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 139:
    	processFillDeliveryAverage(plantProcess);
    	break;
    case 140:
    	processCreateResidentialInscan(plantProcess);
    	break;
    case 141:
    	procesCalculateChippingRateStandardFormula(plantProcess);
    	break;
    case 142:
    	procesCalculateChippingRateDeviatingFormula(plantProcess);
    	break;
    case 143:
    	processAutomaticRenewalFOCA(plantProcess);
    	break;
	case 144:
 		Main.getBean(SendDocumentsByEmail.class).sendEmail(plantProcess);
 		break;
    case 145:
        pdPlantProcess.load(plantProcess);
        bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
        pdBusinessUnit.loadInfo(bu);
        getSession().setBusinessUnit(bu);
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());      
        if(!checkCreditCardSettings(plantProcess)) {
          return absLogProcessJob_id;
        }
        Main.getBean(ProcessCreditCardTransactionUSAEPay.class).processCreditCardTransactions(plantProcess);
    	break;	
    case 146:
      pdPlantProcess.load(plantProcess);
      Main.getBean(HungarianTaxExport.class).doProcessForScheduler(plantProcess);
      break;
    case 147:
      Session dummySession138 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession138);
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        statementGeneratorProcess.initialize(plantProcess);
        statementGeneratorProcess.generateFinanceCharges();
        statementGeneratorProcess.generateStatements(147);
      } finally {
        AppServer.endNestedSession();
      }
    	break;	

	case 148:
		pdPlantProcess.processGenerateDeliveryLot(plantProcess);
    	break;	
		
		
	case 998:
		Session dummySession148 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
		  BusinessUnit  firstBU148 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
		  dummySession148.setBusinessUnit(firstBU148);
		
		Main.getBean(ProcessUSPSImportExport.class).callImportContractPOProcedure(plantProcess,getSession().getSysUserProfile().getID());
		  
		break;			
		
	case 999:
		
		Session dummySession149 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
		  BusinessUnit  firstBU149 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
		  dummySession149.setBusinessUnit(firstBU149);
		
		Main.getBean(ProcessUSPSImportExport.class).callImportFedStripPOProcedure(plantProcess,getSession().getSysUserProfile().getID());
		
		break;
    }
    // Processes 127, 128 and 86 skip the post-script and the success status when their status ends
    // at 6 or 3. In that case only the status is stored and committed. Every other process, or
    // those three with any other status, takes the normal path below.
    if ((col != 127 &&
        col != 128 &&
        col != 86) || 
            (plantProcess.getStatus()!=6&&plantProcess.getStatus()!=3)) {
        // Na het uitvoeren van het process het post-script uitvoeren
        if (plantProcess.getPostScript() != null && plantProcess.getPostScript().isActive()) {
          // The post-script runs as phase 3 after the process work. A failure sets status 5,
          // stores and commits, and returns without marking success.
          DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
          databaseScriptExecution.setResult(0);
          try {
            // Database script uitvoeren
            Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 3);
          } catch (Exception e) {
            databaseScriptExecution.setResult(1);
          }
          // Opslaan voor historiek
          databaseScriptExecution.setDatabaseScript(plantProcess.getPostScript());
          databaseScriptExecution.setTimestamp(lastRun);
          pdDatabaseScriptExecution.create(databaseScriptExecution);
          // Foutafhandeling
          if (databaseScriptExecution.getResult() == 1) {
            plantProcess.setStatus(5);
            if (AppServer.getInstance().isNewSchedulingMechanism()) {
              plantProcess.setProcessedByAppSrv(null);
            }
            pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
            Transaction.commit();
            return absLogProcessJob_id;
          }
        }
    
        // Process 74 is only marked successful if it was marked in progress at the top, when the
        // setting is above zero.
        if (col == 74) {
          if (cleanUpdeliveryScans > 0) {
            putStatusRUN_SUCCESSFULLY(plantProcess);
          }
        } else // success run
        if(col == 98 || col == 99 || col == 137){
          // For 98, 99 and 137 a status of 3 rolls back the transaction's work instead of marking
          // success. The status info is still stored afterwards.
          if( plantProcess.getStatus()==3){
            Transaction.rollback();
          }else{      
            putStatusRUN_SUCCESSFULLY(plantProcess);
          }
        }else{
          putStatusRUN_SUCCESSFULLY(plantProcess);
        }
        // Ge slaagd, alleen nog de status gekend maken
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
    }
    else {
    	if (AppServer.getInstance().isNewSchedulingMechanism()) {
    		plantProcess.setProcessedByAppSrv(null);
    	}
    	pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
    	Transaction.commit();
    	return absLogProcessJob_id;
    }
    return absLogProcessJob_id;
  }

}
