/*
 * Writes job-level process logging and general log entries to the database. A job header is
 * created first from a creation context, and session values fill in the plant and workstation when
 * the context has none. Parts are then created under a job, and lines are written under a part by
 * its ID. writeAbsProcessLogLineToDB and writeGeneralLogMessage split long text into
 * 1000-character pieces stored as consecutive rows. The annotated write methods each run in a new
 * committed transaction, and several of them catch failures, logging them or returning null
 * instead of throwing.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDAbsLog;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobPart;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@AbsTransactional
public class LogProcessJob implements MethodObject
{
   private final transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
   /**
    * Read once when the instance is built, so every method uses the session that was current at
    * construction; with prototype scope each new instance reads its own.
    */
   protected Session session = AppServer.getCurrentSession();
   private IPDAbsLogProcessJob pdAbsLogProcessJob;
   private IPDAbsLogProcessJobLine pdAbsLogProcessJobLine;
   private IPDAbsLogProcessJobPart pdAbsLogProcessJobPart;
   private IPDAbsLog pdAbsLog;

   /**
    * Runs in its own committed transaction. Dialog and mobile-device lookups swallow their own
    * failures, so an unknown code only leaves that reference unset. Any other exception, including
    * one from the plant fallback or the insert, makes the method return null instead of a job.
    */
   @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
   public AbsLogProcessJob createAbsLogProcessJobObject(ContextAbsLogProcessJobCreation contextAbsLogProcessJob)
   {
      AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob();
      try
      {
         setDialogForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
         setMobileDeviceForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
         setPlantForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
         setPlantProcessForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);
         setWorkstationForContextAbsLogProcessJob(contextAbsLogProcessJob, absLogProcessJob);

         // Start and end are both set to now here; the end can be updated later through
         // updateAbsLogProcessJobForEndTimestamp.
         absLogProcessJob.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
         absLogProcessJob.setEndTimestamp(new Timestamp(System.currentTimeMillis()));
         absLogProcessJob.setSystemUserID(session.getSysUserProfile().getSystemUserID());
         // The ID returned by create is copied onto the object so callers can use it to attach
         // parts and to update the job.
         long absLogProcessJobID = pdAbsLogProcessJob.create(absLogProcessJob);
         absLogProcessJob.setID(absLogProcessJobID);
      }
      catch (Exception ex)
      {
         absLogProcessJob = null;
      }
      return absLogProcessJob;
   }

   /**
    * Only a positive ID is used; otherwise the plant process stays unset, with no session fallback
    * as plant and workstation have.
    */
   public void setPlantProcessForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob, AbsLogProcessJob absLogProcessJob)
   {
      if (contextAbsLogProcessJob.getPlantProcessID() > 0)
      {
         absLogProcessJob.setPlantProcess(new PlantProcess(contextAbsLogProcessJob.getPlantProcessID()));
      }
   }
   /**
    * Chooses the workstation in this order: a positive context ID, then the session workstation if
    * its ID is positive, else an explicit null.
    */
   public void setWorkstationForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob, AbsLogProcessJob absLogProcessJob)
   {
      if (contextAbsLogProcessJob.getWorkstationID() > 0)
      {
         absLogProcessJob.setWorkstation(new Workstation(contextAbsLogProcessJob.getWorkstationID()));
      }
      else
      {
         if (session.getWorkstation() != null && session.getWorkstation().getID() > 0)
         {
            absLogProcessJob.setWorkstation(new Workstation(session.getWorkstation().getID()));
         }
         else
         {
            absLogProcessJob.setWorkstation(null);
         }
      }
   }
   /**
    * A positive context plant ID wins; otherwise the plant of the session's current business unit
    * is used. That fallback walks the session chain without null checks, so an exception there
    * propagates to the caller.
    */
   public void setPlantForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob, AbsLogProcessJob absLogProcessJob)
   {
      if (contextAbsLogProcessJob.getPlantID() > 0)
      {
         absLogProcessJob.setPlant(new Plant(contextAbsLogProcessJob.getPlantID()));
      }
      else
      {
         absLogProcessJob.setPlant(new Plant(session.getCurrentBusinessUnit().getPlant().getID()));
      }
   }
   /**
    * Resolves the device code to its ID in the MOBILEDEVICE table. A null code is skipped, and a
    * failed lookup is only logged, which leaves the device unset so job creation continues.
    */
   public void setMobileDeviceForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob, AbsLogProcessJob absLogProcessJob)
   {
      if (contextAbsLogProcessJob.getMobileDeviceCode() != null)
      {
         try
         {
            long mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "CODE", "MOBILEDEVICE_ID", contextAbsLogProcessJob.getMobileDeviceCode());
            absLogProcessJob.setMobileDevice(new MobileDevice(mobileDeviceID));
         }
         catch (Exception ex)
         {
            ExceptionHandlerServer.handleWithLogOnly(ex, "MOBILE DEVICE CODE not found "+contextAbsLogProcessJob.getMobileDeviceCode());
         }
      }
   }
   /**
    * Same pattern as the mobile device: the code is resolved in the DIALOGS table, and a failed
    * lookup is logged and the dialog is left unset.
    */
   public void setDialogForContextAbsLogProcessJob(ContextAbsLogProcessJobCreation contextAbsLogProcessJob, AbsLogProcessJob absLogProcessJob)
   {
      if (contextAbsLogProcessJob.getDialogCode() != null)
      {
         try
         {
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", contextAbsLogProcessJob.getDialogCode());
            Dialogs dialog = new Dialogs(dialogID);
            absLogProcessJob.setDialog(dialog);
         }
         catch (Exception ex)
         {
            ExceptionHandlerServer.handleWithLogOnly(ex, "DIALOG CODE not found "+contextAbsLogProcessJob.getDialogCode());
         }
      }
   }

   /**
    * Loads the parent job first; a failure there is only logged and the part is still inserted.
    * The object passed in is always returned, and if the insert fails this call does not set its
    * ID.
    */
   @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
   public AbsLogProcessJobPart createAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart)
   {
      long absLogProcessJobPartID = -1;
      try
      {
         try
         {
            pdAbsLogProcessJob.loadInfo(absLogProcessJobPart.getAbsLogProcessJob());
         }
         catch (Exception ex)
         {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorDialogID"));
         }
         absLogProcessJobPart.setSystemUserID(session.getSysUserProfile().getID());
         absLogProcessJobPartID = pdAbsLogProcessJobPart.create(absLogProcessJobPart);
         absLogProcessJobPart.setID(absLogProcessJobPartID);
      }
      catch (Exception ex)
      {
         absLogProcessJobPartID = -1;
      }
      return absLogProcessJobPart;
   }
   @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
   public void updateAbsLogProcessJobForEndTimestamp(long absLogProcessJobID)
   {
      try
      {
         // Errors are logged only, so callers get no signal that the end timestamp was not
         // updated.
         pdAbsLogProcessJob.updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
   }

   @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
   public void writeAbsProcessLogLineToDB(long absLogProcessJobPartID, String msg, int priority) throws ServerArchipelException
   {
      // Nothing is written unless the part ID is positive and the message is non-empty; a priority
      // of -1 is stored as 1.
      if (absLogProcessJobPartID > 0 && msg != null && !msg.equals(""))
      {
         if (priority == -1) priority = 1;
         // One line object is reused for every chunk, and only its message changes between
         // inserts.
         AbsLogProcessJobLine absLogProcessJobLine = new AbsLogProcessJobLine();
         absLogProcessJobLine.setPriority(priority);
         absLogProcessJobLine.setAbsLogProcessJobPart(new AbsLogProcessJobPart(absLogProcessJobPartID));
         absLogProcessJobLine.setSystemUserID(session.getSysUserProfile().getID());
         // Messages longer than maxLength are stored as several consecutive lines
         String remaining = msg;
         int remainingLength = remaining.length();
         int maxLength = 1000;
         String chunk;
         boolean prevSplit = true;
         // Each pass stores the first 1000 characters and keeps the rest. For example, 2500
         // characters give rows of 1000 and 1000 inside the loop and 500 after it, while a
         // 1000-character message skips the loop and is written once.
         while (remainingLength > maxLength)
         {
            if (remainingLength > maxLength)
            {
               chunk = remaining.substring(0, maxLength);
               remaining = remaining.substring(maxLength, remaining.length());
               absLogProcessJobLine.setMessage(chunk);
               prevSplit = true;
            }
            else
            {
               if (!prevSplit)
               {
                  absLogProcessJobLine.setMessage("");
               }
               prevSplit = false;
            }
            pdAbsLogProcessJobLine.create(absLogProcessJobLine);
            remainingLength = remaining.length();
         }
         // The tail is written only if it has non-whitespace text, so a 2000-character message
         // ends after its two full rows and a blank tail adds no row.
         if (remaining!=null && remaining.trim().length()>0)
         {
            absLogProcessJobLine.setMessage(remaining);
            pdAbsLogProcessJobLine.create(absLogProcessJobLine);
         }
      }
   }
   /**
    * Unlike the write methods, this does not catch, so a load failure reaches the caller.
    */
   public AbsLogProcessJob getAbsLogProcessJob(long absLogProcessJobID) throws ServerArchipelException
   {
      AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob(absLogProcessJobID);
      pdAbsLogProcessJob.loadInfo(absLogProcessJob);
      return absLogProcessJob;
   }

   /**
    * Unlike writeAbsProcessLogLineToDB, there is no ID or priority check. A null or empty message
    * writes nothing even when a throwable is given, because the empty tail is skipped.
    */
   @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
   public void writeGeneralLogMessage(int priority, String line, Throwable thr) throws ServerArchipelException
   {
      // The source identifies this server as name:port.
      String logSource = AppServer.getInstance().getApplicationServerName() + ":" + AppServer.getInstance().getApplicationServerPort();
      AbsLog absLog = new AbsLog();
      // The plant is attached only when the whole session chain is present and its plant ID is
      // positive; otherwise the entry has no plant.
      if (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null && session.getCurrentBusinessUnit().getPlant().getID() > 0)
      {
         absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
      }
      else
      {
         absLog.setPlant(null);
      }
      absLog.setLogType(1);
      absLog.setLogSource(logSource);
      absLog.setPriority(priority);
      absLog.setMessage(line);
      // The trace record points back at its log entry; every chunk below is inserted from this
      // same object, which still holds the trace.
      if (thr != null && thr != null)
      {
         absLog.setAbsLogStackTrace(new AbsLogStackTrace());
         absLog.getAbsLogStackTrace().setStackTrace(ABSUtil.formatStackTrace(thr));
         absLog.getAbsLogStackTrace().setAbsLog(absLog);
      }
      // The system user is taken from the session only when one exists; without a session no user
      // is set here.
      if (session != null)
      {
         absLog.setSystemUserID(session.getSysUserProfile().getID());
      }
      if (absLog.getMessage() == null)
      {
         absLog.setMessage("");
      }
      // Messages longer than maxLength are stored as several consecutive log entries
      String remaining = absLog.getMessage();
      int remainingLength = remaining.length();
      int maxLength = 1000;
      String chunk;
      boolean prevSplit = true;
      // Same 1000-character chunking as for process lines. Each chunk is inserted from the same
      // AbsLog object, with plant, priority, source and trace unchanged.
      while (remainingLength > maxLength)
      {
         if (remainingLength > maxLength)
         {
            chunk = remaining.substring(0, maxLength);
            remaining = remaining.substring(maxLength, remaining.length());
            absLog.setMessage(chunk);
            prevSplit = true;
         }
         else
         {
            if (!prevSplit)
            {
               absLog.setMessage("");
            }
            prevSplit = false;
         }
         pdAbsLog.create(absLog);
         remainingLength = remaining.length();
      }
      if (remaining!=null && remaining.trim().length()>0)
      {
         absLog.setMessage(remaining);
         pdAbsLog.create(absLog);
      }

   }

}
