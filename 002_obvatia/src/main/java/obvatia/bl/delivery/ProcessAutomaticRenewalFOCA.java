/*
 * Runs a scheduled renewal pass over free-of-charge adjustments for one plant. renewContract opens
 * a log, asks the data layer for the plant's adjustments up to a cutoff date, and handles each one
 * by its adjustment type. The handlers create or update follow-up adjustments for the next period.
 * Each adjustment the loop reaches without error is marked auto-processed and stored, even if it
 * did not ask for renewal. Results go as fixed-width rows into the log held in logOk, so
 * createLogFile must run before any writeToLog call.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessAutomaticRenewalFOCA implements MethodObject {
	
	private ABSResourceBundle res;
	
	private IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;

	/**
	 * Set by createLogFile and read by every writeToLog call; it stays null if creating the log
	 * throws, which is why the finally block checks it before ending it.
	 */
	ScheduledProcessLogFile logOk=null;
	
	public ProcessAutomaticRenewalFOCA(){
		// The bundle supplies both the log header labels and the result texts written per row.
		res = ABSResourceBundle.getBundle("ProcessAutomaticRenewalFOCA_Res");
	}
	
	/**
	 * overuseContractRenewal is a day count added to today, e.g. 14 gives a cutoff of today plus
	 * 14 days. Cancellation is rethrown so it reaches the caller, while any other exception is
	 * passed to ExceptionHandlerServer.handle.
	 */
	public void renewContract(PlantProcess plantprocess, int overuseContractRenewal) throws ServerArchipelException{
		
		try{
			//Create the log file
			createLogFile(plantprocess);
			
			Date renewalDate = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()),overuseContractRenewal);
			
			List<FreeOfChargeAdjustment> list = pdFreeOfChargeAdjustment.collectDataForProcess(plantprocess.getPlant().getID(), renewalDate);
			
			for (FreeOfChargeAdjustment foca : list) {
				
				// Only a flag value of 1 requests renewal; any other value is just marked
				// processed and gets no follow-up adjustment.
				if (foca.getRenewOnExpirationDate()!=1){
					setProcessed(foca);
					continue;
				}
				
				switch (foca.getAdjustmentType()) {				
					case 3: // choice 3 Period/FOC let open
						processType3(foca);
						break;
					case 2:
						processType2(foca);  //choice 2 Quantity from prevention, for the next prevention of the next period
						break;
					case 1:
					case 4: //choice 1 Period of prevention/ choice 4 Period of prevention (auto generated) 
						processType1or4(foca);
						break;
					// Unknown adjustment types create nothing but still fall through to
					// setProcessed below.
					default:
						break;
				}
				
				// Marking comes after the handler, so an exception thrown by a handler leaves this
				// adjustment unmarked and ends the loop.
				setProcessed(foca);
			}
			
		}catch(ProcessCancelledException pce){
			throw (pce);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				// Runs whether or not the loop failed; a failure while ending the log is handled
				// here on its own.
				if(logOk!=null)	logOk.end();			
			}catch(Exception ex){
				ExceptionHandlerServer.handle(ex);			
			}
		}

	}
	
	private void setProcessed(FreeOfChargeAdjustment foca) throws ServerArchipelException{
		// Stores the whole object, so any in-memory change made by a handler, such as the shifted
		// expiration date in processType3, is saved here too.
		foca.setAutoProcessed(1);
		pdFreeOfChargeAdjustment.store(foca);
	}
	
	private void createLogFile(PlantProcess plantprocess) throws ServerArchipelException{		
		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		// Only a destination of 0 or above other than 1 attaches the job ID; in every other case
		// -1 is passed.
		if (settingLogDestination>-1 && settingLogDestination!=1 )  {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob!=null){
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}		
		logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
												ABSUtil.getTimestampToString(plantprocess.getLastRun()),
												null,
												0, absLogProcessJobID, settingLogDestination);		
		logOk.addMessageLinePlusNewLine("");
		//Create header
		createLogHeader(logOk);
	}
	
	private void processType3(FreeOfChargeAdjustment foca) throws ServerArchipelException{
		
		// This changes foca itself, and setProcessed later stores it, so the source adjustment
		// keeps the date one year on. The lookup below uses the shifted date.
		foca.setExpirationDate(ABSUtil.getDatePlusYears(foca.getExpirationDate(), 1));  //move the expiration date one year on
		
		FreeOfChargeAdjustment focaType3 = pdFreeOfChargeAdjustment.getFOCA(foca.getExpirationDate(), 3, foca.getProductListPerDistributionPoint().getID(), false);
		
		// An existing type 3 for the new year is logged as a failure and no new one is
		// created.
		if (focaType3 != null){    //given for the year
			// An existing type 3 for the new year blocks creation and is reported with the failure
			// text.
			writeToLog(foca, res.getString("ContractEndRenewalFailed"));
			return;
		}
		
		focaType3 = pdFreeOfChargeAdjustment.createType3(foca);
		
		if (focaType3==null){
			writeToLog(foca, res.getString("ContractEndRenewalFailed"));
		}else{
			writeToLog(focaType3, res.getString("ContractEndRenewalCreated"));
		}
		
		
	}
	
	private void processType2(FreeOfChargeAdjustment foca) throws ServerArchipelException{
		
		// Looks for the type 4 adjustment starting the day after this one expires, i.e. the first
		// day of the next period.
		FreeOfChargeAdjustment focaToBeUpdated = pdFreeOfChargeAdjustment.getFOCA(ABSUtil.getDatePlusDays(foca.getExpirationDate(),1),4, foca.getProductListPerDistributionPoint().getID(), true);
		
		if (focaToBeUpdated!=null){
			pdFreeOfChargeAdjustment.updateQuantity(focaToBeUpdated, foca.getQuantity());
			
			writeToLog(foca, res.getString("ContractRenewalUpdate"));
		}else{
			writeToLog(foca, res.getString("ContractRenewalUpdateFailed"));
		}
		
		//Also update the type 3 adjustment of the next period
			
		focaToBeUpdated = pdFreeOfChargeAdjustment.getFOCA(ABSUtil.getDatePlusDays(foca.getExpirationDate(),1), 3, foca.getProductListPerDistributionPoint().getID(), true);
		
		if (focaToBeUpdated!=null){
			// The same quantity goes to both rows with opposite signs, e.g. 5 is passed for the
			// type 4 row and -5 for the type 3 row.
			int quantity = -foca.getQuantity();  // To subtract the same quantity				
			pdFreeOfChargeAdjustment.updateQuantity(focaToBeUpdated, quantity);
		}
		
	}
	
	private void processType1or4(FreeOfChargeAdjustment foca) throws ServerArchipelException{
		
		// If any type 1 or 4 adjustment already starts the day after expiration, no new period is
		// created and the renewal is logged as failed.
		boolean exists = pdFreeOfChargeAdjustment.existsFreeOfChargeAdjustmentType1or4(ABSUtil.getDatePlusDays(foca.getExpirationDate(),1), foca.getProductListPerDistributionPoint().getID());
		
		if (!exists){
			FreeOfChargeAdjustment focanew = pdFreeOfChargeAdjustment.createType4(foca);
			
			if (focanew==null){				
				writeToLog(foca, res.getString("ContractRenewalFailed"));
				return;
			}
								
			writeToLog(foca, res.getString("ContractRenewal"));
			
			//Create row for following year if not exists
			FreeOfChargeAdjustment focaType3Next = pdFreeOfChargeAdjustment.getFOCA(focanew.getExpirationDate(), 3, foca.getProductListPerDistributionPoint().getID(), true);
			
			// The type 3 row for the new period is built from focanew, so it is keyed on the new
			// adjustment's expiration date.
			if(focaType3Next==null){

				focaType3Next = pdFreeOfChargeAdjustment.createType3(focanew);
				
				if (focaType3Next!=null){					
					writeToLog(focaType3Next, res.getString("ContractEndCreated"));
				}
			}
			
			//Create row for the current year (at the current expiration date) only if not exists
			
			FreeOfChargeAdjustment focaType3Previous = pdFreeOfChargeAdjustment.getFOCA(foca.getExpirationDate(), 3, foca.getProductListPerDistributionPoint().getID(), true);
			
			if (focaType3Previous==null){
				
				// foca is flagged before createType3 receives it; renewContract sets and stores
				// the same flag again after this method returns.
				foca.setAutoProcessed(1);
				
				focaType3Previous = pdFreeOfChargeAdjustment.createType3(foca);
				
				if (focaType3Previous!=null){					
					writeToLog(focaType3Previous, res.getString("ContractEndCreated"));
				}
			}			
					
		}else{
			//There is already a type 1 or 4 adjustment for the next period
			writeToLog(foca, res.getString("ContractRenewalFailed"));
		}
		
	}
	
	/**
	 * Create the header of log file.
	 * @param logOk
	 * @throws ServerArchipelException
	 */
	private void createLogHeader(ScheduledProcessLogFile logOk) throws ServerArchipelException {
		// Column widths 10, 10, 10, 16, 16, 16, 10 and 16 add up to 104, the length of the dashed
		// line below; data rows in writeToLog use the same widths.
		logOk.addMessageLinePlusNewLine(	
											ABSUtil.rightPad(res.getString("Customer"), 10,' ') +
											ABSUtil.rightPad(res.getString("Department"), 10,' ') +
											ABSUtil.rightPad(res.getString("ConsPoint"), 10,' ') +
											ABSUtil.rightPad(res.getString("Product"), 16,' ') +
											ABSUtil.rightPad(res.getString("Size"), 16,' ') +
											ABSUtil.rightPad(res.getString("AdjustmentDate"), 16,' ') +
											ABSUtil.rightPad(res.getString("Qty"), 10,' ') +
											ABSUtil.rightPad(res.getString("Result"), 16,' ')
											);
		logOk.addMessageLinePlusNewLine(ABSUtil.rightPad("", 104, '-'));
	}
	
	/**
	 * A ServerArchipelException while building a row is only logged, so one unreadable adjustment
	 * does not stop the run; other exceptions still propagate.
	 */
	private void writeToLog(FreeOfChargeAdjustment foca, String result){
		
		try {
			long customerNumber  = foca.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getCustomer().getNumber();
			long departmentNumber = foca.getProductListPerDistributionPoint().getDistributionPoint().getDepartment().getNumber();
			long dipNumber = foca.getProductListPerDistributionPoint().getDistributionPoint().getDistributionPointNumber();
			String productCode = foca.getProductListPerDistributionPoint().getProduct().getCode();
			String sizeCode = foca.getProductListPerDistributionPoint().getSizeDefinition().getCode();
			
			logOk.addMessageLinePlusNewLine(ABSUtil.rightPad(String.valueOf(customerNumber), 10,' ')+
											ABSUtil.rightPad(String.valueOf(departmentNumber), 10,' ') +
											ABSUtil.rightPad(String.valueOf(dipNumber), 10,' ') +
											ABSUtil.rightPad(String.valueOf(productCode), 16,' ') +
											ABSUtil.rightPad(String.valueOf(sizeCode), 16,' ') +
											ABSUtil.rightPad(String.valueOf(foca.getAdjustmentDate()), 16,' ') +
											ABSUtil.rightPad(String.valueOf(foca.getQuantity()), 10,' ') +
											ABSUtil.rightPad(result, 16,' ')
											);
			
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		
		
	}	
}
