package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import org.apache.log4j.Logger;

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject
{
    protected ABSResourceBundle res;

    protected String     PROCESSING_FILE_NAME = "GenerateTestInvoices";     //$NON-NLS-1$
    protected String     MISSING_PRICE_FILE_NAME = "MissingPrices";     //$NON-NLS-1$
    protected String     NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";     //$NON-NLS-1$

    protected final SimpleDateFormat sdf            = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm"); //$NON-NLS-1$
    protected static String lastLogMask = ""; //$NON-NLS-1$

    protected Session                             session = AppServer.getCurrentSession();
    protected Country                             taxableCountry;
    protected IPDCountry                          pdCountry;
    protected IPDInvoiceLineType                  pdInvoiceLineType;
    protected IPDPlantInvoiceLineType             pdPlantInvoiceLineType;
    protected IPDSpecialCharge                    pdSpecialCharge;
    protected IPDStatus                           pdStatus;
    protected IPricesPDHelper                     pdPrices;
    protected DeliverySchemeProcedures            deliverySchemeProcedures;
    protected SQProcessHelper                     sqProcessHelper;
    protected Status                              statusInvoice;
    protected Status                              statusFinalInvoice;
    protected Status                              statusPackingNote;
    protected Status                              statusDelNoteInProgress;
    protected Status                              statusDelNotePrinted;
    protected Status                              statusWNoteInProgress;
    protected Status                              statusWNotePrinted;
    protected InvoiceLineType[]                   invoiceLineTypes;
    protected int[]                               invoiceLineSequences;    
    protected int                                 DEBUG_LEVEL = 0;

    protected Language plantLanguage;
    protected Logger                                logger = Logger.getLogger(getClass());

    boolean hasInvoicePerActivity;
    boolean freeOfChargeInCplPerDate;
    boolean hasModuleOutScanNoDelivery;
    boolean isCustomerEUT;

    protected Hashtable invoiceLineSubtypeDescriptionHS = null;

    protected static int settingLogDestination;
    protected boolean hasLossForPool;

    protected boolean retrievePlantInvoiceLineTypes(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException
    {
        invoiceLineTypes = new InvoiceLineType[35];
        invoiceLineSequences = new int[35];

        for (int i = 0; i < invoiceLineTypes.length; i++)
        {
            invoiceLineTypes[i] = null;
            invoiceLineSequences[i] = 0;
        }

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant",1,Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()),9);
        ArrayList plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);

        if (plantInvoiceLineTypes != null && plantInvoiceLineTypes.size() != 0)
        {
        	PlantInvoiceLineType pInvLineType;
            Iterator itInvLineTypes = plantInvoiceLineTypes.iterator();

            while (itInvLineTypes.hasNext())
            {
                pInvLineType = (PlantInvoiceLineType) itInvLineTypes.next();
                if (pInvLineType.getInvoiceLineType().isDefineSpecialCharge())
                {
                    pInvLineType.getInvoiceLineType().setSpecialCharges(pdSpecialCharge.loadRelatedChildren("select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, " //$NON-NLS-1$
                        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP from INVOICELINETYPECHARGE, SPECIALCHARGE " //$NON-NLS-1$
                        + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? " //$NON-NLS-1$
                        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " //$NON-NLS-1$
                        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ",pInvLineType.getInvoiceLineType().getID(),"obvatia.bl.billing.SpecialCharge")); //$NON-NLS-1$ //$NON-NLS-2$
                }

                invoiceLineTypes[pInvLineType.getInvoiceLineType().getType()] = pInvLineType.getInvoiceLineType();
                invoiceLineSequences[pInvLineType.getInvoiceLineType().getType()] = pInvLineType.getSequenceNumber();
            }

            boolean found = isInvoiceLineTypeDefined(1) ||
                            isInvoiceLineTypeDefined(2) ||
                            isInvoiceLineTypeDefined(3) ||
                            isInvoiceLineTypeDefined(4);
            if (found == false && proxyPL != null)
            {
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage1") + " " + res.getString("invoice_line_types")); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }

            taxableCountry = pdCountry.getTaxableCountry();
            return true;
        }
        else
        {
            if (proxyPL != null)
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage")); //$NON-NLS-1$
            return false;
        }
    }

    protected boolean isInvoiceLineTypeDefined(int invoiceLineType)
    {
        if (invoiceLineTypes[invoiceLineType] != null)
            return true;

        return false;
    }

    protected void retrieveStatuses() throws ServerArchipelException
    {
        statusInvoice = new Status();
        statusInvoice.setStatusType("IN"); //$NON-NLS-1$
        statusInvoice.setCode("1"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusInvoice);

        statusFinalInvoice = new Status();
        statusFinalInvoice.setStatusType("IN"); //$NON-NLS-1$
        statusFinalInvoice.setCode("2"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusFinalInvoice);

        statusPackingNote = new Status();
        statusPackingNote.setStatusType("PN"); //$NON-NLS-1$
        statusPackingNote.setCode("10"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusPackingNote);

        statusDelNoteInProgress = new Status();
        statusDelNoteInProgress.setStatusType("PN"); //$NON-NLS-1$
        statusDelNoteInProgress.setCode("20"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusDelNoteInProgress);

        statusDelNotePrinted = new Status();
        statusDelNotePrinted.setStatusType("PN"); //$NON-NLS-1$
        statusDelNotePrinted.setCode("30"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusDelNotePrinted);

        statusWNoteInProgress = new Status();
        statusWNoteInProgress.setStatusType("WN"); //$NON-NLS-1$
        statusWNoteInProgress.setCode("20"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusWNoteInProgress);

        statusWNotePrinted = new Status();
        statusWNotePrinted.setStatusType("WN"); //$NON-NLS-1$
        statusWNotePrinted.setCode("30"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusWNotePrinted);
    }

    protected void showDebugMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, int level, String message)
    {
        if (level <= DEBUG_LEVEL)
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0 ; i < level ; ++ i)
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {"\t"}); //$NON-NLS-1$
            if (proxyPL != null)
                proxyPL.setMessage(builder.toString() + message);
            if (fw != null)
            {
                try
                {
                    addToLog(fw, builder.toString() + message, 5);
                }
                catch (IOException ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
                }
            }
        }
    }

    protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        if (proxyPL != null)
            proxyPL.setMessage(message);
        if (fw != null)
        {
            try
            {
                addToLog(fw, message, 1);
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
            }
        }
    }

    protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        if (proxyPL != null)
            proxyPL.setErrorMessage(message);
        if (fw != null)
        {
            try
            {
                addToLog(fw, message, 3);
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
            }
        }
    }

    protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        if (proxyPL != null)
            proxyPL.setWarningMessage(message);
        if (fw != null)
        {
            try
            {
                addToLog(fw, message, 2);
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
            }
        }
    }

    protected void addToLog(ScheduledProcessLogFile fw, String message) throws IOException
    {
        addToLog(fw, message, -1);
    }

    protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException
    {
        if (logger.isInfoEnabled())
            logger.info(message);
        if (fw != null )
        {
            try
            {
                fw.addMessageLinePlusNewLine(message, priority);
            }
            catch (ServerArchipelException e)
            {
            }
        }
    }

    protected void addToLogForInvoiceJob(IScheduledProcessLogFile fw, String message) throws IOException
    {
        if (logger.isInfoEnabled())
            logger.info(message);

        try
        {
            fw.addMessageLinePlusNewLine(message);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, ""); //$NON-NLS-1$
        }
    }

    protected void addToLogForInvoiceJob(FileWriter fw, String message) throws IOException
    {
        if (logger.isInfoEnabled())
            logger.info(message);

        fw.write(message + "\r\n"); //$NON-NLS-1$
    }

    protected void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage)
    {
        DescriptionObject dObj = poDesc.getDescription(customerLanguage);
        if (dObj == null)
            dObj = poDesc.getDescription(plantLanguage);
        if (dObj != null)
            dObj.setLanguage(null);
    }

    protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage)
    {
        DescriptionObject dObj = invLineType.getDescription(customerLanguage);
        if (dObj == null)
            dObj = invLineType.getDescription(plantLanguage);
        if (dObj != null)
            return dObj.getDescription();
        else
            return invLineType.getFactoryDescription();
    }

    protected String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType, Language customerLanguage)
    {
        DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);
        if (dObj == null)
            dObj = invLineSubType.getDescription(plantLanguage);
        if (dObj != null)
            return dObj.getDescription();
        else
            return ""; //$NON-NLS-1$
    }

    protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName, long absLogProcessJobID)
    {
        return createLogFileForInvoice("INVOICE",fileName,absLogProcessJobID); //$NON-NLS-1$
    }

    protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String directory, String fileName, long absLogProcessJobID)
    {
        Calendar cal  = Calendar.getInstance();
        String   logMask = sdf.format(cal.getTime());
        while (logMask.equals(lastLogMask))
        {
            cal.add(Calendar.MINUTE,1);
            logMask = sdf.format(cal.getTime());
        }
        lastLogMask = logMask;

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + directory;
        else
            folder = "INVOICE"; //$NON-NLS-1$
        String subFileName = null;
        if (fileName.equals(PROCESSING_FILE_NAME) || fileName.equals(MISSING_PRICE_FILE_NAME) || fileName.equals(NOT_PROCESSED_FILE_NAME))
        {
            subFileName = fileName;
            fileName += session.getObjectID();
        }
        try
        {
            return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination, folder, subFileName);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, ""); //$NON-NLS-1$
            return null;
        }
    }


    protected synchronized ScheduledProcessLogFile createNewLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode, String fileName, String buCode, Timestamp startTimestamp, long absLogProcessJob_ID)
    {
        String logMask = sdf.format(startTimestamp);
        if (fileName.equals("Summary")) //$NON-NLS-1$
            fileName = jobCode + "_" + logMask + "_" + fileName; //$NON-NLS-1$ //$NON-NLS-2$
        else
            fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask; //$NON-NLS-1$
        else
            folder = "INVOICE"; //$NON-NLS-1$

        try
        {
            return new ScheduledProcessLogFile(fileName, null, absLogProcessJob_ID, settingLogDestination, folder);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, ""); //$NON-NLS-1$
            return null;
        }
    }

    protected synchronized File createLogFile(String fileName)
    {
        return createLogFile("INVOICE",fileName); //$NON-NLS-1$
    }

    protected synchronized File createLogFile(String directory, String fileName)
    {
        Calendar cal     = Calendar.getInstance();
        String   logMask = sdf.format(cal.getTime());
        while (logMask.equals(lastLogMask))
        {
            cal.add(Calendar.MINUTE,1);
            logMask = sdf.format(cal.getTime());
        }
        lastLogMask = logMask;

        fileName = fileName + "_" + logMask + ".log"; //$NON-NLS-1$ //$NON-NLS-2$

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directory;
        else
            folder = "INVOICE"; //$NON-NLS-1$
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    protected synchronized File createLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode, String fileName, String buCode, Timestamp startTimestamp)
    {
        String logMask = sdf.format(startTimestamp);
        if (fileName.equals("Summary")) //$NON-NLS-1$
            fileName = jobCode + "_" + logMask + "_" + fileName + ".log"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        else
            fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName + ".log"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask; //$NON-NLS-1$
        else
            folder = "INVOICE"; //$NON-NLS-1$

        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    protected void initializeDelegates() throws ServerArchipelException
    {
        deliverySchemeProcedures = Main.getBean (DeliverySchemeProcedures.class);
        pdPrices = Main.getBean(PricesPDHelper.class);
        sqProcessHelper = Main.getBean (SQProcessHelper.class);

        try
        {
            hasInvoicePerActivity = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            hasInvoicePerActivity = false;
        }

        try
        {
            freeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGEINCPLPERDATE"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            freeOfChargeInCplPerDate = false;
        }

        try
        {
            hasModuleOutScanNoDelivery = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            hasModuleOutScanNoDelivery = false;
        }

        try
        {
            isCustomerEUT = AppServer.getInstance().getDatabaseCode().equals("EUT"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            isCustomerEUT = false;
        }

        try
        {
            hasLossForPool = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            hasLossForPool = false;
        }
    }

    private Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes()
    {
        if (invoiceLineSubtypeDescriptionHS != null)
            return invoiceLineSubtypeDescriptionHS;

        try
        {
            invoiceLineSubtypeDescriptionHS = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(11, 0, 30, null);
        }
        catch (Exception e)
        {
            invoiceLineSubtypeDescriptionHS = null;
        }

        return invoiceLineSubtypeDescriptionHS;
    }

    protected static class YearWeek {
        int year;
        int week;

        YearWeek(Date date) {
            this(ABSUtil.getYearWeekNumber(date)[0], ABSUtil.getYearWeekNumber(date)[1]);
        }

        YearWeek(int year, int week) {
            this.year = year;
            this.week = week;
        }

        @Override
		public boolean equals(Object obj) {
            if(obj instanceof YearWeek == false) return false;
            YearWeek yw = (YearWeek) obj;
            if (this.year ==  yw.year && this.week == yw.week) return true;
            else return false;
        }

        @Override
		public int hashCode() {
            return (year * 100 + week);
        }
    }

    protected static class MyPLPCComparator implements Comparator
    {
		@Override
		public int compare(Object o1, Object o2)
        {
            ProductListPerCustomer plpc1 = (ProductListPerCustomer)o1;
            ProductListPerCustomer plpc2 = (ProductListPerCustomer)o2;
            if (plpc1.getSizeDefinition().getCode().equals("*")==false && plpc2.getSizeDefinition().getCode().equals("*")==true) //$NON-NLS-1$ //$NON-NLS-2$
                return -1;              // first object is before de second one.
            if (plpc1.getSizeDefinition().getCode().equals("*")==true && plpc2.getSizeDefinition().getCode().equals("*")==false) //$NON-NLS-1$ //$NON-NLS-2$
                return +1;              // second object is before first one.
            int chargeExcess1 = plpc1.getChargeExcess();
            int chargeExcess2 = plpc2.getChargeExcess();
            return compare(chargeExcess1, chargeExcess2);
        }

        public int compare(int v1, int v2)
        {
          if (v1 == v2) {
            return 0;
          } else if (v1 < v2) {
            return -1;
          } else if (v1 > v2) {
            return 1;
          }
          return 0;
        }
    }

    public static class MySpecialChargeComparator implements Comparator
    {
        protected SpecialCharge spChargeAppliedToSpecialCharge;

        public MySpecialChargeComparator(SpecialCharge spChargeAppliedToSpecialCharge)
        {
            super();
            this.spChargeAppliedToSpecialCharge = spChargeAppliedToSpecialCharge;
        }

		@Override
		public int compare(Object o1, Object o2)
        {
            SpecialCharge specialCharge1 = (SpecialCharge)o1;
            SpecialCharge specialCharge2 = (SpecialCharge)o2;
            if (specialCharge1.dependsOnInvoiceAmount() == true && specialCharge2.dependsOnInvoiceAmount() == true)
                return specialCharge1.getCode().compareTo(specialCharge2.getCode());
            if (specialCharge1.dependsOnInvoiceAmount() == false && specialCharge2.dependsOnInvoiceAmount() == true)
                return -1;              // first object is before de second one.
            if (specialCharge1.dependsOnInvoiceAmount() == true && specialCharge2.dependsOnInvoiceAmount() == false)
                return +1;              // second object is before first one.

            if (spChargeAppliedToSpecialCharge != null)
            {
                if (specialCharge2.equals(spChargeAppliedToSpecialCharge))      // second special charge is the special charge attached
                    return -1;                                                  //  first object is before the second one
                else if (specialCharge1.equals(spChargeAppliedToSpecialCharge))
                    return +1;
            }

            return specialCharge1.getCode().compareTo(specialCharge2.getCode());
        }
    }

}
