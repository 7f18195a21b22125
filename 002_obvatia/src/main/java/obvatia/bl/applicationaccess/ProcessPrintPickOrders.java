/*
 * Runs a scheduled pick-order print for one plant and records when each work order was printed.
 * run() writes a log header, fetches the plant's work orders against a cutoff five minutes before
 * now, and returns early when there are none. Otherwise it points the shared PrintingEngineManager
 * at the report server and builds one ReportParam per work order. Three steps, each in its own
 * committed transaction, store the params, print one report for the run, and stamp the work
 * orders. The stored params are removed in a finally block, so cleanup happens even when printing
 * fails.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessPrintPickOrders implements MethodObject
{
	/**
	 * Server-side message bundle; its text is not tied to a user session locale.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	private PlantProcess plantProcess;
	private IPDWorkOrder pdWorkOrder;
	private IPDReportParam pdReportParam;
	private IPDLanguage pdLanguage;
	private IPDPlant pdPlant;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
	/**
	 * Set at the start of each run() and read by logHeader, so logHeader must only be called after
	 * it is assigned.
	 */
	private Timestamp maxCreationTimestamp;
	
	public void initialize(PlantProcess plantProcess)
	{
		this.plantProcess = plantProcess;
	}

	public void run() throws ServerArchipelException 
	{
		ScheduledProcessLogFile log = null;
		try
		{
			// Stays -1 when the plant process has no job record attached.
			long absLogProcessJobID = -1;
			AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();
			
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, 
					absLogProcessJobID, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()), null);
			log.addMessageLinePlusNewLine("");
			Calendar cal = Calendar.getInstance();
			// Subtracting five minutes and zeroing milliseconds gives a cutoff on a whole second,
			// for example 10:07:33.482 becomes 10:02:33.000.
			cal.add(Calendar.MINUTE, -5);
			cal.set(Calendar.MILLISECOND, 0);
			maxCreationTimestamp = new Timestamp(cal.getTimeInMillis());
			logHeader(log);		
			
			ArrayList<DTONumber> data = pdWorkOrder.getWorkOrdersForPrintPickOrdersProcess(plantProcess.getPlant().getID(), maxCreationTimestamp);
			if (data == null || data.size() == 0)
			{
				log.addMessageLinePlusNewLine(res.getString("msgProcessPrintPickOrders_NothingFound"));
				// The outer finally still runs here, so the log is ended even on this early
				// return.
				return;
			}
			
			String reportServerHost = ServerMgr.getInstance().getReportServerHost();
			int reportServerRMIPort = ServerMgr.getInstance().getReportServerRMIPort();
			int reportServerHttpPort = ServerMgr.getInstance().getReportServerHttpPort();
			
			// Writes to a singleton, so these settings apply to every later print through the
			// manager, not just this run.
			PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
			PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
			PrintingEngineManager.getInstance().setReportServerPort(reportServerHttpPort);
			
			pdPlant.loadInfo(plantProcess.getPlant());			
			pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
			
			ReportParam rp = null;
			ArrayList<ReportParam> rpList = new ArrayList<ReportParam>(data.size());
			// One moment is taken for the whole batch, so every param and every work order stamp
			// carries the same date and time.
			final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			final Date date = new Date(timestamp.getTime());
			final long time = ABSUtil.fromTimeToLong(new Time(timestamp.getTime()));
			List<Long> workOrderIds = new ArrayList<>();
			for (DTONumber dto : data)
			{
				rp = new ReportParam(dto.getID());
				rp.setDateValue1(date);
				rp.setNumber2Value(time);
				rpList.add(rp);
				workOrderIds.add(dto.getID());
				// This line is written while the params are being built, before the report is sent
				// to the printer.
				log.addMessageLinePlusNewLine(res.getString("msgProcessPrintPickOrders_printingOk") + " " + dto.getNumber());				
			}

			// A value of -1 means no params were stored, and clearReportParamData skips cleanup
			// for it.
			long reportRunId = -1;
			try
			{
				reportRunId = self(this).createUniqueReportParam(rpList);
				printReport(plantProcess.getPlant(), reportRunId, workOrderIds);
				self(this).updateWorkOrder(rpList, timestamp);
			}
			catch (Exception ex)
			{
				// Errors here are handled and not rethrown, so the outer catch does not add the
				// error line to the log for them.
				ExceptionHandlerServer.handle(ex);
			}
			finally
			{
				self(this).clearReportParamData(reportRunId);
			}
		}
		catch (Exception ex)
		{
			if (log != null)
				log.addMessageLinePlusNewLine(res.getString("msgProcessPrintPickOrders_ErrorPrinting") + ": " + ex.getMessage(), 3);
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				if (log != null)
					log.end();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}
	
	/**
	 * REQUIRES_NEW with doCommit commits the params on their own, so the report engine can read
	 * them while printing.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)	
	protected long createUniqueReportParam(ArrayList<ReportParam> rpList) throws ServerArchipelException
	{
		return pdReportParam.createReportParams(rpList);
	}
	
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	protected void updateWorkOrder(ArrayList<ReportParam> rpList, Timestamp ts) throws ServerArchipelException
	{
		for (ReportParam reportParam : rpList)
			pdWorkOrder.updateColumn("WORKORDER", "EXTERNALPRINTTIMESTAMP", reportParam.getNumberValue(), ts);
	}
	
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	protected void clearReportParamData(long reportRunId) throws ServerArchipelException
	{
		// Only a positive run id refers to stored params; -1 and 0 are ignored.
		if (reportRunId > 0)
			pdReportParam.cleanUpReportParam(reportRunId);
	}
	
	private void logHeader(ScheduledProcessLogFile log) throws Exception
	{
		log.addMessageLinePlusNewLine(res.getString("msgProcessPrintPickOrders"));
		// The time shown is the creation cutoff, which is five minutes before the actual start.
		log.addMessageLinePlusNewLine(res.getString("msgProcess_started_on") + ": " + sdf.format(maxCreationTimestamp));
		log.addMessageLinePlusNewLine("");
	}
	
	private void printReport(Plant plant, long reportParamId, List<Long> workOrderIds) throws Exception
	{
		// The report language comes from the plant, not from a user session.
		String languageCode = plant.getLanguage().getCode();
		ReportEngineNew ren = new ReportEngineNew("PickOrder.rpt");
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportParamId));
		for(int i = 0; i < workOrderIds.size(); i++)
			ren.setParameter("{?PARAM_WO_ID}", String.valueOf(workOrderIds.get(i)));
		PrintingEngineManager.getInstance().print(ren);		
	}
}
