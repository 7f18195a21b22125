/*
 * Runs a scheduled clean-up that deletes old general log entries and old process-job logs for the
 * plant of the given plant process. Retention periods in days come from the plant's CLEANUPLOGDAYS
 * and CLEANUPPROCESSLOGDAYS settings, read before the log file is opened. Each deletion runs only
 * when its setting is positive. Both deletions share one transaction committed at the end, and any
 * failure after the settings are read writes an error line, rolls back and rethrows.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDAbsLog;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
class ProcessCleanUpLogs implements MethodObject
{
   /**
    * Static, so each initialize call replaces the bundle for all instances.
    */
   protected static ABSResourceBundle res;
   private PlantProcess plantProcess;
   private int settingCleanUpLogDays;
   private int settingCleanUpProcessLogDays;
   private int settingLogDestination;
   private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
   private static final String CRLF = "\r\n";
   private static final String SPACE = " ";
   private static final String DOT = ".";
   private static final String COLON = ":";
   private IPDAbsLog pdAbsLog;
   private IPDAbsLogProcessJob pdAbsLogProcessJob;
   /**
    * Counts returned by the data layer are kept in fields and written into the log lines.
    */
   private int noOfProcessJobsDeleted;
   private int noOfLogLinesDeleted;

   public void initialize(PlantProcess plantProcess) throws ServerArchipelException
   {
      this.plantProcess = plantProcess;
      res = ABSResourceBundle.getBundle("ProcessCleanUpLogs_Res");
   }

   public void run() throws Exception
   {
      ScheduledProcessLogFile log = null;
      long absLogProcessJobID = -1;
      // log is still null here, so a settings failure only propagates: no log file is written and
      // no rollback is done.
      readSystemSettings(log, plantProcess.getPlant());
      try
      {
         AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
         if (absLogProcessJob != null)
         {
            absLogProcessJobID = absLogProcessJob.getID();
         }
         log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID, settingLogDestination);

         log.addMessageLine("");

         Date currentDate = new Date(System.currentTimeMillis());
         // Each cut-off is today minus its setting; for example, a setting of 30 gives the date 30
         // days before today.
         Date cleanUpDateForAbsLog = ABSUtil.getDatePlusDays(currentDate, -this.settingCleanUpLogDays);
         Date cleanUpDateForAbsProcessLog = ABSUtil.getDatePlusDays(currentDate, -this.settingCleanUpProcessLogDays);
         this.logHeaderOnlyToACIIfile(log);

         // A zero or negative setting skips this deletion entirely, even though its cut-off date
         // was still computed.
         if (this.settingCleanUpLogDays > 0)
         {
            log.addMessageLinePlusNewLine(res.getString("msgAbsLog"));
            this.noOfLogLinesDeleted = deleteAbsLog(cleanUpDateForAbsLog);
            log.addMessageLinePlusNewLine(res.getString("msgCleanUp") + ":" + SPACE + this.sdf.format(cleanUpDateForAbsLog) + SPACE + res.getString("msgNoOfLogLinesDeleted") + ":" + SPACE + this.noOfLogLinesDeleted);
         }

         log.addMessageLine(CRLF);

         if (this.settingCleanUpProcessLogDays > 0)
         {
            log.addMessageLinePlusNewLine(res.getString("msgAbsProcessLog"));
            this.noOfProcessJobsDeleted = deleteAbsProcessLog(cleanUpDateForAbsProcessLog);

            log.addMessageLinePlusNewLine(res.getString("msgCleanUp") + ":" + SPACE + this.sdf.format(cleanUpDateForAbsProcessLog) + SPACE + res.getString("msgNoOfProcessLogsDeleted") + ":" + SPACE + this.noOfProcessJobsDeleted);
         }

         this.logTrailer(log);
         // One commit covers both deletions, so they are kept or undone together.
         Transaction.commit();

      }
      catch (Exception ex)
      {
         // log is null here if opening the log file itself failed, so only the rollback and
         // rethrow happen.
         if (log != null)
         {
            log.addMessageLine(res.getString("msgError"));
         }
         Transaction.rollback();
         throw ex;
      }
      finally
      {
         try
         {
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
   }

   /**
    * Passes the cut-off date and the plant process to the data layer and returns the number of
    * rows it reports as deleted.
    */
   private int deleteAbsLog(Date cleanUpDateForAbsLog) throws ServerArchipelException
   {
      return pdAbsLog.deleteAbsLog(cleanUpDateForAbsLog, plantProcess);
   }

   private int deleteAbsProcessLog(Date cleanUpDateForAbsProcessLog) throws ServerArchipelException
   {
      return pdAbsLogProcessJob.deleteAbsProcessLog(cleanUpDateForAbsProcessLog, plantProcess);
   }

   /**
    * Header lines go only to the ASCII log file: the process label, the plant code, the process's
    * system user name, then a blank line.
    */
   public void logHeaderOnlyToACIIfile(ScheduledProcessLogFile log) throws Exception
   {

      log.addMessageLineOnlyInASCIIfile(res.getString("msgProcess") + CRLF);
      log.addMessageLineOnlyInASCIIfile(res.getString("msgPlant") + ":" + SPACE + plantProcess.getPlant().getCode() + CRLF);
      log.addMessageLineOnlyInASCIIfile(res.getString("msgSystemUser") + ":" + SPACE + AppServer.getInstance().getSysUserName(plantProcess.getSystemUserID()) + CRLF);
      log.addMessageLineOnlyInASCIIfile(CRLF);
   }

   public void logTrailer(ScheduledProcessLogFile log) throws Exception
   {
      log.addMessageLine("");
   }

   /**
    * Reads both retention settings for the plant. On a failure an error line is added when a log
    * is given, and the exception is rethrown so the run stops. The log destination is read last
    * and is not caught here.
    */
   public void readSystemSettings(ScheduledProcessLogFile log, Plant plant) throws Exception
   {
      try
      {
         settingCleanUpLogDays = AppServer.getInstance().getIntSettingValue(plant, "CLEANUPLOGDAYS");
      }
      catch (Exception ex)
      {
         if (log != null)
         {
            log.addMessageLine(messExportStoppedForSystemSetting("msgErrSetting", "CLEANUPLOGDAYS"));
         }
         throw ex;
      }

      try
      {
         settingCleanUpProcessLogDays = AppServer.getInstance().getIntSettingValue(plant, "CLEANUPPROCESSLOGDAYS");
      }
      catch (Exception ex)
      {
         if (log != null)
         {
            log.addMessageLine(messExportStoppedForSystemSetting("msgErrSetting", "CLEANUPPROCESSLOGDAYS"));
         }
         throw ex;
      }

      settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
   }

   /**
    * Builds text such as the resource message followed by " CLEANUPLOGDAYS." from the resource key
    * and the setting name.
    */
   private String messExportStoppedForSystemSetting(String resMsg, String sysSetting)
   {
      return res.getString(resMsg) + " " + sysSetting + ".";
   }

}
