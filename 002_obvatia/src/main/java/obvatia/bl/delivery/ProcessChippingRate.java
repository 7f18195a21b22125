package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.delivery.IPDChippingRate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;

import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessChippingRate implements MethodObject {

	private ABSResourceBundle res;
	
	private IPDChippingRate pdChippingRate;

	public ProcessChippingRate() {
	}

	
	public void calculateChippingPercentage(PlantProcess plantprocess, int formulaType)
			throws ServerArchipelException {
		
		try{
		// The bundle is loaded on each call in the session locale, so it must be set before any
		// log header or message is written.
		res = ABSResourceBundle.getBundle("ServerMessages_Res" ,AppServer.getCurrentSession().getLocale());
		ScheduledProcessLogFile logOk = null;

		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		// Same rule as the other scheduled processes: only destinations other than -1 and 1 link
		// the log to the process job.
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantprocess.getLastRun()), 
												null, 0, absLogProcessJobID,
												settingLogDestination);
		logOk.addMessageLinePlusNewLine("");
		
		List<ChippingRate> list = null;		
		list = pdChippingRate.collectDataForChippingPercentageFormula(plantprocess.getPlant().getID(), formulaType);
		
		
		// Insert the collected chipping rates into the db
		try {
			// Rows are inserted before the header is written, so a unique constraint hit on the
			// first row skips the whole table and logs only that the process already ran.
			insertChippingRateInDB(list);  
			
			// write into log file the records that have been inserted into the
			// db
			createLogHeader(logOk);
			// The log shows per business unit totals, recomputed from the raw counts rather than
			// averaging the stored per row rates.
			groupingChippingRateByBUForLogging(logOk, list);
			
		} catch (UniqueConstrainedException uce) {
			// chipping rates have been already created, so no need to execute it again.
			logOk.addMessageLinePlusNewLine(res.getString("msgProcessChippingRates_was_run"));
		}

		logOk.addMessageLinePlusNewLine("");
		// The log is ended only on success; after an exception the handler runs without ending it.
		logOk.end();
		}catch(ProcessCancelledException pce){
			throw (pce);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		
	}

	/**
	 * Create the header of the log file
	 * @param logOk 
	 * @throws ServerArchipelException 
	 * */
	private void createLogHeader(ScheduledProcessLogFile logOk) throws ServerArchipelException {
		logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgBusinessUnit"), 32,' ') + 
					ABSUtil.rightPad(res.getString("msgDelivered"), 16,' ') + 
					ABSUtil.rightPad(res.getString("msgScanned"), 16,' ') +
					ABSUtil.rightPad(res.getString("msgAvg"), 16,' '));
			
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("", 80, '-'));
	}
	
	/**
	 * Insert in DB the data that have been collected.
	 * @param list
	 * @throws ServerArchipelException
	 * */
	public void insertChippingRateInDB(List<ChippingRate> list) throws ServerArchipelException {
		// Rows are inserted one by one; if a later row hits the unique constraint, earlier rows in
		// the loop stay inserted.
		for(ChippingRate chippingRate : list) {
			double chippingRateDouble = calculateChippingRate(chippingRate.getTotalDelivered(), chippingRate.getTotalScanned());
			chippingRate.setChippingRate(chippingRateDouble);
			// Year and week come from the run date, so running twice in one week repeats the same
			// year and week.
			chippingRate.setYear(ABSUtil.getYearNumber(new Date(System.currentTimeMillis())));
			chippingRate.setWeek(ABSUtil.getWeekNumber(new Date(System.currentTimeMillis())));
			pdChippingRate.create(chippingRate);
		}
	}

	
	/**
	 * Group data by BusinessUnit and write in a log file the {@link BusinessUnit}, the total delivered rfids, the total scanned rfids and the percentage of 
	 * rfids per BUs
	 * @param log
	 * @param list
	 * @throws ServerArchipelException
	 * */
	private void groupingChippingRateByBUForLogging(ScheduledProcessLogFile log ,List<ChippingRate> list) throws ServerArchipelException {
			
		// groupingBy builds a HashMap, so business units appear in the log in no fixed order.
		Map<BusinessUnit, List<ChippingRate>> mapGroupByBU = list.stream().collect(Collectors.groupingBy(ChippingRate::getBusinessUnit));
		mapGroupByBU.forEach((buinessUnit, chippingRatesPerBU) -> doForEachBusinessUnit(log, buinessUnit, chippingRatesPerBU));
	}
	
	
	/**
	 * Performs the calculation of the chipping rate for every business unit and write in the log file.
	 * Write the {@link BusinessUnit}, the total delivered rfids, the total scanned rfids and the percentage of 
	 * rfids per BUs.
	 * 
	 * @param {@link ScheduledProcessLogFile} log, {@link BusinessUnit} businessUnit, 
	 * 			{@link List<ChippingRate>} chippingRates
	 */
	private void doForEachBusinessUnit(ScheduledProcessLogFile log, BusinessUnit businessUnit, List<ChippingRate> chippingRates){
		
		int totalDeliveredPerBU = chippingRates.stream().mapToInt(ChippingRate::getTotalDelivered).sum();
		int totalScannedPerBU = chippingRates.stream().mapToInt(ChippingRate::getTotalScanned).sum();

		// no deliveries means no rate
		double avg = totalDeliveredPerBU == 0 ? 0 : ABSUtil.round(((double)totalScannedPerBU / (double)totalDeliveredPerBU) * 100, 2);

		writeToLog(log, businessUnit,totalDeliveredPerBU,totalScannedPerBU,avg);
	}
	
	
	/**
	 * Write to the log file the {@link BusinessUnit}, the total delivered rfids, the total scanned rfids and the average percentage of 
	 * rfids per BUs
	 * @param  {@link BusinessUnit} bu, int totalDelivered, int totalScanned, double average, ScheduledProcessLogFile log
	 */
	private void writeToLog(ScheduledProcessLogFile log, BusinessUnit bu, int delivered,int scanned, double average) {

		try {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(bu.getCode()+" "+bu.getDescription(), 32,' ') + 
						ABSUtil.rightPad(String.valueOf(delivered), 16,' ') + 
						ABSUtil.rightPad(String.valueOf(scanned), 16,' ') +
						ABSUtil.rightPad(String.valueOf(average), 16,' '));
			
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
	}

	/**
	 * This method calculates the Chipping rate
	 * 
	 * chipping percentage = number of chips that have been scanned / number of
	 * RFID tags delivered
	 * 
	 * The percentage will not be more than 100 %
	 * 
	 * @param totalDelivered
	 * @param totalScanned
	 * @return the chipping rate as a percentage, 0 if either total is 0
	 */
	private double calculateChippingRate(int totalDelivered, int totalScanned) {

		// Either count being 0 gives 0, avoiding division by zero; no deliveries with some scans
		// also counts as 0.
		if (totalScanned==0 || totalDelivered==0) {
			return 0;
		}
		
		// count the chipping rate as a percentage value
		double chipRate = ((double) totalScanned / (double) totalDelivered) * 100;
		
		// Scans above deliveries are capped, e.g. 120 scanned of 100 delivered returns 100 rather
		// than 120.
		if (chipRate >= 100) {
			return 100;
		}
		
		return ABSUtil.round(chipRate, 2);
	}
}
