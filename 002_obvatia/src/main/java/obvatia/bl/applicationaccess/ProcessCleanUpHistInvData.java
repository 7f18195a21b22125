/*
 * Runs a scheduled clean-up that removes cost-center history data for invoice headers selected by
 * the data layer, and sets a status value of 2 on each such invoice. A temporary table is cleared
 * before and after the run. Progress and counts go to a scheduled process log, and each invoice is
 * committed or rolled back on its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCostCenterHistInvData;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessCleanUpHistInvData implements MethodObject
{
   /**
    * Static, so each initialize call replaces the bundle for all instances.
    */
   protected static ABSResourceBundle res;
   private PlantProcess plantProcess;
   private IPDInvoiceHeader pdInvoiceHeader;
   private ScheduledProcessLogFile log = null;
   protected IPDCostCenterHistInvData pdCostCenterHistInvData;

   public void initialize(PlantProcess plantProcess) throws ServerArchipelException
   {
      this.plantProcess = plantProcess;
      res = ABSResourceBundle.getBundle("ProcessCleanUpHistInvData_Res");
   }


   public void run() throws Exception
   {
      long absLogProcessJobID = -1;
      try
      {
         // Clears the temp table before selection. Errors that are SQLExceptions, or whose message
         // contains "Database", are ignored; any other error is rethrown.
         pdInvoiceHeader.deleteTempTableInvoiceHeadersForCleanUpHistInvData();
      }
      catch (Exception ex)
      {
         if (!(ex.getMessage().contains("Database") || ex instanceof SQLException))
         {
            throw ex;
         }
      }
      try
      {
         AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
         if (absLogProcessJob != null)
         {
            absLogProcessJobID = absLogProcessJob.getID();
         }
         // The job ID stays -1 when the plant process has no job. The last run time and the
         // plant's log destination setting are also passed to the log file.
         log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, absLogProcessJobID, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()), null);

         log.addMessageLinePlusNewLine(res.getString("msgCleanUpHistInvDataStarted"));

         ArrayList invoices = pdInvoiceHeader.getInvoiceHeadersForCleanUpHistInvData(log);
         InvoiceHeader ih;
         int noOfCleanedUpInvoices = 0;
         if (invoices != null && invoices.size() > 0)
         {
            for (Iterator it = invoices.iterator(); it.hasNext(); )
            {
               ih = (InvoiceHeader) it.next();
               // The commit for each invoice means one failing invoice is logged at priority 3 and
               // rolled back alone, while the loop goes on with the rest.
               try
               {
                  pdCostCenterHistInvData.remove(ih.getID());
                  pdInvoiceHeader.updateCostCenterHistInvDataStatus(ih.getID(), 2L);
                  noOfCleanedUpInvoices++;
                  Transaction.commit();
               }
               catch (Exception ex)
               {
                  log.addMessageLinePlusNewLine(res.getString("msgDeleteError1") + " " + ih.getInvoiceNumber() + " " + res.getString("msgDeleteError2"), 3);
                  Transaction.rollback();
               }
            }
         }
         log.addMessageLinePlusNewLine(res.getString("msgInitially1") + " " + ((invoices != null) ?  invoices.size() : 0) + " " + res.getString("msgInitially2"));
         log.addMessageLinePlusNewLine(res.getString("msgCleanedUp1") + " " + noOfCleanedUpInvoices + " " + res.getString("msgCleanedUp2"));
         log.addMessageLinePlusNewLine(res.getString("msgEnded"));
      }
      catch (Exception ex)
      {
         // Errors after the first temp-table clear are logged only, so run does not throw for
         // them.
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      finally
      {
         try
         {
            // The temp table is cleared again and the log ended whether or not the clean-up
            // succeeded.
            pdInvoiceHeader.deleteTempTableInvoiceHeadersForCleanUpHistInvData();
            if (log != null)
            {
               log.end();
            }
         }
         catch (Exception ex)
         {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
         }
      }

      // Drops the log reference so a later run on this instance starts without it.
      log = null;
   }
}
