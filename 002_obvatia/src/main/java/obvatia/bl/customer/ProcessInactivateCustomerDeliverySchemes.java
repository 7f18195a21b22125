/*
 * Scheduled per-plant job that writes a log of customer delivery days. It opens a
 * ScheduledProcessLogFile for the plant process and reads the DELIVERYDAYS_US setting. It then
 * writes a header, fetches the customer rows for the plant, writes a block for each customer and
 * finishes with a trailer showing the counted lines. logHeader resets the counter, so it has to
 * run before the loop and logTrailer after it. On failure an error line is logged, the transaction
 * is rolled back and the exception is rethrown, and the log is ended in every case.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessInactivateCustomerDeliverySchemes implements MethodObject {

	/**
	 * Field initializers run when the prototype bean is created, so session is whatever session is
	 * current at that moment.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessInactivateCDS_Res");
	private Session session = AppServer.getCurrentSession();

	//Settings
	private boolean settingDeliveryDays_US;

	//NUMBER OF LINES
	private long linesOk;
	
	//DATE FORMAT
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

	// LOG variable
	private static final String TAB = "\t" ;
	private static final String COLON = ":" ;
	/**
	 * Printed just before the totals in the trailer.
	 */
	private static final String SEPARATOR = "-------------------------------------------------------------------------------------------------------------------";

	//APPSERVER ATTRIBUTES
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	public void run(PlantProcess plantProcess) throws Exception {
		
		ScheduledProcessLogFile log = null;

		try{
			//Create new Log file
			long absLogProcessJobID = -1;
			AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
			// -1 when the plant process has no log job attached.
			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();
			log = new ScheduledProcessLogFile(
					plantProcess.getProcess().getLogFileName(),
					ABSUtil.getTimestampToString(plantProcess.getLastRun()),
					"",
					0,
					absLogProcessJobID,
					ScheduledProcessLogFile.getSettingLogDestination(
							plantProcess.getPlant()),
					null);
			
			//get system settings
			readSystemSettings(plantProcess.getPlant());
			
			//Write in plantLog header
			log.addMessageLinePlusNewLine("");
			logHeader(log);

			//GET THE LIST OF CUSTOMERS
			ArrayList<Customer> allCustomers = pdCustomerDeliveryScheme.getCustomerDeliveryDaysForLogForProcessInactivateCustDS(plantProcess.getPlant().getID(),settingDeliveryDays_US);

			//Loop on the customers
			if (allCustomers != null && allCustomers.size() > 0){
				Iterator<Customer> it = allCustomers.iterator();
				Customer cust = null;
				// Both start at -1, so the first row always opens a new customer block.
				long prevCustID = -1;
				long prevDeliverySchemeID = -1;

				// Example with rows (A, scheme 1), (A, scheme 1), (A, scheme 2), (B, scheme 2):
				// A's first row counts 1, the repeat counts 0, scheme 2 counts 1, and B counts 1.
				// That gives linesOk 3, with four detail lines written.
				while (it.hasNext()){
					cust = it.next();
					// put the customer number and name at first, then count a line when the delivery scheme differs from the previous one
					if (prevCustID != cust.getID()){
						log.addMessageLinePlusNewLine(res.getString("msgCustomerNumber") + COLON + TAB + cust.getNumber() + TAB + res.getString("msgCustomerName") + COLON + TAB + cust.getName());
						log.addMessageLinePlusNewLine(res.getString("msgInactivateCDS") + COLON);
						linesOk++;

					} else if (cust.getContractWeeksLeft() != prevDeliverySchemeID)
						linesOk++;
					
					//now write the line
					log.addMessageLinePlusNewLine(cust.getExtraname1() + TAB + ABSUtil.getDayOfTheWeek((int)cust.getCustInterfaceID()));

					// The getContractWeeksLeft value serves as the scheme key in the comparison
					// against the next row.
					prevCustID = cust.getID();
					prevDeliverySchemeID = cust.getContractWeeksLeft();
				}
			}
			logTrailer(log);
			
		}catch(Exception ex) {
			if (log != null)
				log.addMessageLinePlusNewLine(res.getString("msgError"));
			// Rollback comes before the rethrow, so the scheduler sees the original exception.
			Transaction.rollback();
			throw ex;
		}finally {
			try {
				// A failure while ending the log is only logged, so it cannot replace an exception
				// already being thrown.
				if (log != null)
					log.end();
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
	}

	public void logHeader(ScheduledProcessLogFile log) throws Exception {
		// Both header and trailer stamp the time of their own call, so the pair brackets the run.
		Date currentDate = new Date(Calendar.getInstance().getTime().getTime());

		log.addMessageLinePlusNewLine(res.getString("msgProcess"));
		log.addMessageLinePlusNewLine(res.getString("msgStartDateTime") + COLON + TAB + sdf.format(currentDate));
		log.addMessageLinePlusNewLine(res.getString("msgUser") + COLON + TAB + session.getSysUserProfile().getName());
		log.addMessageLinePlusNewLine("");
		// Resets the count for this run, since the instance field would otherwise keep its earlier
		// value.
		linesOk = 0;
	}
	
	public void logTrailer(ScheduledProcessLogFile log) throws Exception {
		Date currentDate = new Date(Calendar.getInstance().getTime().getTime());

		log.addMessageLinePlusNewLine(SEPARATOR);
		// The count line has no colon, unlike the other labelled lines.
		log.addMessageLinePlusNewLine(res.getString("msgOkLines") + TAB + linesOk);
		log.addMessageLinePlusNewLine(res.getString("msgEndDateTime") + COLON +TAB + sdf.format(currentDate));
		log.addMessageLinePlusNewLine("");
	}
	
	public void readSystemSettings(Plant plant) throws Exception {
		try {
			// If reading the setting fails, the error is logged and the setting is treated as
			// false.
			settingDeliveryDays_US = AppServer.getInstance().getBooleanSettingValue(plant, "DELIVERYDAYS_US");
		}catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError_getting_systemSetting") + " " + "DELIVERYDAYS_US");
			settingDeliveryDays_US = false;
		}
	}
}
