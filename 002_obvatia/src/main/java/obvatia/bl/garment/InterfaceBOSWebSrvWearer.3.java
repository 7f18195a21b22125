package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessModifyWearer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Web Service Interface Class for wearers.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
    /**
     * Used only to format the request timestamp in the replay message. It is an instance field,
     * and the bean is prototype scoped.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * Modify a wearer and its employments.
     * <p>
     * Record already processed: messageID already exists in the web service log
     * table with the same function, the status-code is OK and the request is at
     * most one day old. The stored data is returned in that case.
     * <p>
     * 1a. Retrieve internal ID of received Customer
     * 1b. invalid customer
     * 2a. retrieve the wearer
     * 2b. wearer does not exist
     * 3. update wearer
     * 4. add, update or delete the wearer employments
     */
	@AbsTransactional(doCommit = true)
	public String modifyWearer(Wearer wearer, String messageID, String function, String application,
			String strCustomer, String webUser, boolean doModifyWearer,
			Boolean changedDummyForPool) throws JAXBException,
			ServerArchipelException {
		boolean isGDUnimat = false;
		Wearer wearerToUpdate = new Wearer();

		String response = "";

		Date curentDate = new Date(System.currentTimeMillis());
		String codeError = "";
		String returnCode = "";
		boolean aGarmentDispenserLinkedToWearer = false;
		CustomerGarmentDispenser customerGarmentDispenser = null;

		String errorMsg = "";
		int crtWearerEmplSequence = 0; // Contains the current employment sequence
		boolean createWebServiceLog = true; // Used to initialize the logging process
		String codeAdditional = "";

		try // outer try for logging
		{
			returnCode = "OK";
			initializeWebServiceForUsage(hasWS_WEARERS, "WS_WEARERS");

			WebServiceLog wsLog =
				pdWebServiceLog.getWebSrvLog(messageID, application);
			Date today = new Date(System.currentTimeMillis());

			// A replay is recognised only when the same messageID and application were logged with
			// return code OK, the same function (case ignored) and a request timestamp at most one
			// day before today. The stored data is then returned unchanged.
			if (wsLog != null
				&& wsLog.getReturnCode().equals("OK")
				&& wsLog.getFunction().equalsIgnoreCase(function)
				&& ABSUtil.getDaysBetween(
					today,
					new Date(wsLog.getRequestTimestamp().getTime()))
					<= 1) {
				returnCode = "OK";
				msgResponse.setMessageID(messageID);
				// This text must keep containing "OK - Record already processed". The finally
				// block searches for it to skip writing a second log record for the replay.
				returnCode = wsLog.getReturnCode() + " - " + "Record already processed";
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(wsLog.getCode());
				msgResponse.setMessage("Record already processed by " 
						+ wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
				response = (wsLog.getData() != null) ? wsLog.getData().toString() : "";
				// The finally block still runs after this return, but reassigning response there
				// does not change the value already being returned.
				return response;
			}

			try {
				// The customer number is parsed as a long. A non-numeric number or an unknown
				// customer makes the lookup throw, giving CUS001.
				long customerID =
					HelperService.getIDByCode(
						"CUSTOMER",
						"CUSTOMERNUMBER",
						"CUSTOMER_ID",
						Long.valueOf(wearer.getCustomer().getNumber()));
				wearer.getCustomer().setID(customerID);
			} catch (Exception e) {
				// Logging is skipped when levelLog is 2.
				if (levelLog != 2)
					ExceptionHandlerServer.handleWithLogOnly(e, "");

				codeError = "CUS001";
			}

			if (codeError.equals("")) {
				// 1b. If the customer is inactive set codeError to CUS002
				pdCustomer.loadInfo(wearer.getCustomer());

				// When the locker management record does not exist, the customer simply gets none
				// attached.
				if (wearer.getCustomer().isLockerManagement()) {
					try {
						CustomerLockerManagement clm =
							new CustomerLockerManagement(wearer.getCustomer().getID());
						pdCustomerLockerManagement.loadInfo(clm, false);
						wearer.getCustomer().setCustomerLockerManagement(clm);
					} catch (NoDataFoundException e) {
					}
				}

				customerGarmentDispenser =
					new CustomerGarmentDispenser(wearer.getCustomer().getID());
				try {
					pdCustomerGarmentDispenser.loadInfo(
						customerGarmentDispenser,
						false);
					// interfaces 3 and 4 are the Unimat ones
					isGDUnimat =
						customerGarmentDispenser.getInterfaceI()
							== 3
							|| customerGarmentDispenser.getInterfaceI()
								== 4;
				} catch (Exception e) {
					// A missing dispenser record leaves this null, and isGDUnimat stays false.
					customerGarmentDispenser = null;
				}// customer does not have a dispenser

				// The customer counts as inactive when its inactive date is today or earlier,
				// unless that date equals the system maximum date.
				if ((ABSUtil.compareSQLDates(
					wearer.getCustomer().getDateInactive(),
					curentDate)
					<= 0)
					&& ABSUtil.compareSQLDates(
						wearer.getCustomer().getDateInactive(),
						ABSUtil.getABSMaxDate())
						!= 0)
					codeError = "CUS002";
			}

			long wearerID = 0;
			long saveCustomerID = 0;
			long saveWearerNumber = 0;

			if (codeError.equals("")) // no error time to try to get the wearer
			{
				try {
					wearerID =
						HelperService.getIDByCode(
							"WEARER",
							"WEARER_ID",
							2,
							new String[] { "CUSTOMER_ID", "WEARERNUMBER" },
							new Object[] {
								Long.valueOf(wearer.getCustomer().getID()),
								Long.valueOf(wearer.getWearerNumber())});

					// The customer ID and wearer number are kept so they can be put back onto
					// wearerToUpdate just before storing, after loadInfo has filled it.
					saveCustomerID = wearer.getCustomer().getID();
					saveWearerNumber = wearer.getWearerNumber();
					wearerToUpdate.setID(wearerID);
					pdWearer.loadInfo(wearerToUpdate);
					// The customer comes from the request, so the customer ID used for the store
					// is the one resolved from the customer number.
					wearerToUpdate.setCustomer(wearer.getCustomer()); // the Customer comes from the request
					
					// check valid active and inactive dates
					if (ABSUtil.compareSQLDates(curentDate, wearer.getDateInactive()) > 0)
						codeError = "WRR019";	

					// WRR020: the requested active date precedes the customer's active date. It is
					// only checked when an active date is given.
					if (wearer.getDateActive() != null &&
						ABSUtil.compareSQLDates(wearer.getCustomer().getDateActive(), wearer.getDateActive()) > 0)
						codeError = "WRR020";	
					
				} catch (Exception e) {
					if (levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					codeError = "WRR018";
				}//end try
			}//end if

			//Now update wearer table
			if (codeError.equals("") && doModifyWearer) {
				// Null or empty text fields keep the stored value, so a field cannot be cleared
				// through this call.
				if (wearer.getFullName() != null
					&& !wearer.getFullName().equals(""))
					wearerToUpdate.setFullName(wearer.getFullName());
				if (wearer.getSearchName() != null
					&& !wearer.getSearchName().equals(""))
					wearerToUpdate.setSearchName(wearer.getSearchName());
				if (wearer.getEmblemName() != null
					&& !wearer.getEmblemName().equals(""))
					wearerToUpdate.setEmblemName(wearer.getEmblemName());
				if (wearer.getFirstName() != null
					&& !wearer.getFirstName().equals(""))
					wearerToUpdate.setFirstName(wearer.getFirstName());
				if (wearer.getCustomerEmployeeNumber() != null
					&& !wearer.getCustomerEmployeeNumber().equals(""))
					wearerToUpdate.setCustomerEmployeeNumber(
						wearer.getCustomerEmployeeNumber());

				// The exception goes to the outer catch, which rolls back the whole transaction
				// and replaces WRR049 with ABS008. The detailed message given here becomes the
				// error message.
				if (codeError.equals("")
					&& wearer.getCustomer().isUsesGarmentDispenser()
					&& isGDUnimat
					&& wearer.getCustomerEmployeeNumber() == null) {
					codeError = "WRR049";
					throw new ABSWebServiceException(
						"WRR049",
						"Wearer administration number must be provided.",
						"The wearer administration number is mandatory when the customer is setup for using a garment dispenser and the garment dispenser has a \u2018Unimat\u2019 interface.");
				}

				// A blank character means no sex was sent, and the stored value stays.
				if (wearer.getSex() != ' ')
					wearerToUpdate.setSex(wearer.getSex());

				// Null leaves the dummy-for-pool flag unchanged.
				if (changedDummyForPool != null)
					wearerToUpdate.setDummyForPool(changedDummyForPool);

				if (wearer.getDateActive() != null)
					wearerToUpdate.setDateActive(wearer.getDateActive());

				if (wearer.getRemark() != null && !wearer.getRemark().equals(""))
					wearerToUpdate.setRemark(wearer.getRemark());

				ExceptionHandlerServer.addToLogOnly(
					"WEARER ID: "
						+ wearerToUpdate.getID()
						+ " CID: "
						+ wearerToUpdate.getCustomer().getID()
						+ " WN: "
						+ wearerToUpdate.getWearerNumber());
				wearerToUpdate.getCustomer().setID(saveCustomerID);
				wearerToUpdate.setWearerNumber(saveWearerNumber);
				ExceptionHandlerServer.addToLogOnly(
					"WEARER ID: "
						+ wearerToUpdate.getID()
						+ " CID: "
						+ wearerToUpdate.getCustomer().getID()
						+ " WN: "
						+ wearerToUpdate.getWearerNumber());
				pdWearer.storeInfo(wearerToUpdate);
			}//end if
			//5. If codeError is empty consider each employment available in the list below
			if (wearer.getWearerEmployments() != null) {
				// The loop stops at the first employment that sets codeError. Later employments
				// are not processed, and the whole request is rolled back.
				for (Iterator it = wearer.getWearerEmployments().iterator();
					codeError.equals("") && it.hasNext();
					) { //check if the wearer has employments
					WearerEmployment wEmpl = (WearerEmployment) it.next();
					long wearerEmploymentID = -1;
					wEmpl.setWearer(wearerToUpdate);

					//5a. If the operation mode of the employment is set to 'Add' then execute the following:
					if (wEmpl.getDbFlag() == 'I') {

						//a1. If the value of the Sequenceno field is 0 then
						if (wEmpl.getSequenceNumber() == 0) {
							//use the first available sequence
							crtWearerEmplSequence =
									pdWearerEmployment.getFirstAvailableSequence(
										wearerToUpdate.getID());
						} else {
							//If it was provided AND the SEQUENCE_NUMBER is already used then set 
							//codeError to WRR022 and do not perform any processing for this employment
							if (wEmpl.getSequenceNumber()
								== crtWearerEmplSequence) {
								codeError = "WRR022";
								continue;
							}

							//If the specified number is out of range (1 to 5) set codeError to WRR024 and
							//do not perform any processing for this employment
							if ((wEmpl.getSequenceNumber() > 5)
								|| (wEmpl.getSequenceNumber() < 1)) {
								codeError = "WRR024";
								continue;
							}

							//If the specified number does not match to next available sequence number 
							//then set codeError to WRR023 and do not perform any processing for this employment
							crtWearerEmplSequence = wEmpl.getSequenceNumber();
							// A given sequence must equal the next free one. For example, if
							// sequences 1 and 2 exist, only 3 is accepted.
							if (crtWearerEmplSequence
								!= pdWearerEmployment.getFirstAvailableSequence(
									wearerToUpdate.getID())) {
								codeError = "WRR023";
								continue;
							}
						}//end else

						wEmpl.setSequenceNumber((short) crtWearerEmplSequence);

						//Check if another employment with the same sequenceNumber exists
						try {
							// The lookup throwing is taken to mean no employment uses this
							// sequence yet, so creation proceeds. A positive ID means it is taken.
							wearerEmploymentID =
								HelperService.getIDByCode(
									"WEAREREMPLOYMENT",
									"WEAREREMPLOYMENT_ID",
									2,
									new String[] {
										"WEARER_ID",
										"SEQUENCENUMBER" },
									new Object[] {
										Long.valueOf(wearerID),
										Long.valueOf(wEmpl.getSequenceNumber())});
							if (wearerEmploymentID > 0) {
								codeError = "WRR022";
								continue;
							}
						} catch (Exception e) {
							//Continue with creating the new wearer employment
						}

						// The result replaces codeError, which is empty at this point because the
						// loop only continues while it is empty.
						codeError =
							fillWearerEmployment(
								wEmpl,
								wearerToUpdate, //the wearer being updated
								aGarmentDispenserLinkedToWearer,
								customerGarmentDispenser,
								true);

						// WRR004: a delivery point, locker or garment dispenser must be specified
						if (codeError.equals(""))
							if (wEmpl.getDeliveryPoint() == null
								&& wEmpl.getLocker() == null
								&& wEmpl.getGarmentDispenser() == null)
								codeError = "WRR004";

						// This flag is passed to fillWearerEmployment for the following
						// employments in the same request.
						if (codeError.equals("")
							&& wEmpl.getGarmentDispenser() != null)
							aGarmentDispenserLinkedToWearer = true;

						// Inventories are not created along with a new employment.
						wEmpl.setWearerInventories(null);

							if (codeError.equals("")) {
								pdWearerEmployment.create(wEmpl);
							}

					}
					//5b. If the operation mode of the employment is set to 'Update' then execute the following:
					else if (wEmpl.getDbFlag() == 'U') {
						WearerEmployment wearerEmploymentToUpdate = null;
						try {
							wearerEmploymentID =
								HelperService.getIDByCode(
									"WEAREREMPLOYMENT",
									"WEAREREMPLOYMENT_ID",
									2,
									new String[] {
										"WEARER_ID",
										"SEQUENCENUMBER" },
									new Object[] {
										Long.valueOf(wearerID),
										Long.valueOf(wEmpl.getSequenceNumber())});
							wearerEmploymentToUpdate =
								new WearerEmployment(wearerEmploymentID);
							pdWearerEmployment.load(wearerEmploymentToUpdate);
							wearerEmploymentToUpdate.setWearer(wearerToUpdate);
						} catch (Exception e) {
							if (levelLog != 2)
								ExceptionHandlerServer.handleWithLogOnly(e, "");

							//If wearer employment could not be found then set codeError to WRR024 and 
							//do not perform any processing for this employment
							codeError = "WRR024";
							continue;
						}

						// Keep the requested department when no distribution point ID was given
						Department saveDept = null;
						// A distribution point ID of -1 means none was supplied. In that case the
						// requested department, if it has a nonzero number, is put back onto the
						// existing distribution point below.
						if (wEmpl.getDistributionPoint() != null && wEmpl.getDistributionPoint().getID() == -1 && 
							wEmpl.getDistributionPoint().getDepartment() != null && wEmpl.getDistributionPoint().getDepartment().getNumber() != 0)
							saveDept = wEmpl.getDistributionPoint().getDepartment();
						
						// If no distribution point is provided then the existing value of the employment is maintained.
						if (wEmpl.getDistributionPoint() == null ||
							wEmpl.getDistributionPoint().getID() == -1)
						{
							wEmpl.setDistributionPoint(wearerEmploymentToUpdate.getDistributionPoint());
							if (saveDept != null)
								wEmpl.getDistributionPoint().setDepartment(saveDept);
						}
						
						codeError =
							fillWearerEmployment(
								wEmpl,
								wearerEmploymentToUpdate,
								wearerToUpdate, //the wearer being updated
								aGarmentDispenserLinkedToWearer,
								customerGarmentDispenser,
								false);

						if (!codeError.equals("")) //check codeError after fillWearerEmployment method
							continue;

						//If DeliveryPointID is set to a value different than -1
						//then the respective update shall take place for that employment
						if (wEmpl.getDeliveryPoint() != null
							&& wEmpl.getDeliveryPoint().getID() != -1) {
							wearerEmploymentToUpdate.setDeliveryPoint(
								wEmpl.getDeliveryPoint());
							//if delivery point present then we must be sure that locker and machine are not used
							disconnectLocker(wearerEmploymentToUpdate.getLocker());
							wearerEmploymentToUpdate.setLocker(null);
							wearerEmploymentToUpdate.setGarmentDispenser(null);
						}//end if

						//If DispenseCredit is set to a value different than 0
						//the respective update shall take place for that employment
						if (wEmpl.getDispenseCredit() != 0) {
							wearerEmploymentToUpdate.setDispenseCredit(
								wEmpl.getDispenseCredit());
						}//end if

						//If either the DispenseCredit is set to a value different than 0
						//or a department is given then the distribution point is updated
						if (wEmpl.getDispenseCredit() != 0
							|| (wEmpl.getDistributionPoint() != null
								&& wEmpl.getDistributionPoint().getDepartment()
									!= null)) {
							wearerEmploymentToUpdate.setDistributionPoint(
								wEmpl.getDistributionPoint());
						}//end if

						/////// GARMENT DISPENSER & locker linkage ///////////////
						if (wEmpl.getLocker() != null) {
							wearerEmploymentToUpdate.setLocker(
								wEmpl.getLocker());
							// if locker then no delivery point
							wearerEmploymentToUpdate.setDeliveryPoint(null);

						}
						// A dispenser excludes a delivery point. A previously used locker is
						// released only when the request itself gives no locker.
						if (wEmpl.getGarmentDispenser() != null) {
							wearerEmploymentToUpdate.setGarmentDispenser(
								wEmpl.getGarmentDispenser());
							// if machine dispenser then no delivery point
							wearerEmploymentToUpdate.setDeliveryPoint(null);
							if (wEmpl.getLocker() == null //no locker is used
								&& wearerEmploymentToUpdate.getLocker() != null) // locker was previously used
								{
								disconnectLocker(
									wearerEmploymentToUpdate.getLocker()); // release the currently used locker
								wearerEmploymentToUpdate.setLocker(null); //disconnect the used locker from the wearer employment
							}
						}
						if (wEmpl.getLocker() != null
							&& wEmpl.getGarmentDispenser() == null) {
							//if the locker is with no machine then delete machine location
							wearerEmploymentToUpdate.setGarmentDispenser(null);
						}

						//check if the request has cardnumber
						if (wEmpl.getCardNumber() != null)
							{
							wearerEmploymentToUpdate.setCardNumber(
								wEmpl.getCardNumber());
						}

						if (wEmpl.getWearerFunction() != null) // wearer function is updated
						{
							wearerEmploymentToUpdate.setWearerFunction(
								wEmpl.getWearerFunction());
						}

						if (wearerEmploymentToUpdate.getDistributionPoint()
							!= null
							&& wEmpl.getDistributionPoint() != null
							&& wEmpl.getDistributionPoint().getDepartment() != null)
							{
							// Department id set, it must be set again
							wearerEmploymentToUpdate
								.getDistributionPoint()
								.getDepartment()
								.setID(
								wEmpl.getDistributionPoint().getDepartment().getID());
						}

						//if the garment dispenser is not null then mark it as linked
						if (codeError.equals("")
							&& wearerEmploymentToUpdate.getGarmentDispenser()
								!= null) {
							aGarmentDispenserLinkedToWearer = true;
						}

						if (codeError.equals("")) {
							pdWearerEmployment.store(wearerEmploymentToUpdate);
						}//end if
					}//end if - update wearer employment

					//5c. If the operation mode of the employment is set to 'Delete' then execute the following:
					else {
						// Any dbFlag other than 'I' or 'U' is handled as a delete.
						WearerEmployment wearerEmploymentToDelete =
							new WearerEmployment();

						wearerEmploymentID = -1;

						try {
							wearerEmploymentID =
								HelperService.getIDByCode(
									"WEAREREMPLOYMENT",
									"WEAREREMPLOYMENT_ID",
									2,
									new String[] {
										"WEARER_ID",
										"SEQUENCENUMBER" },
									new Object[] {
										Long.valueOf(wearerID),
										Long.valueOf(wEmpl.getSequenceNumber())});
							wearerEmploymentToDelete =
								new WearerEmployment(wearerEmploymentID);
							pdWearerEmployment.load(wearerEmploymentToDelete);
							wearerEmploymentToDelete.setWearer(wearerToUpdate);
						} catch (Exception e) {
							if (levelLog != 2)
								ExceptionHandlerServer.handleWithLogOnly(e, "");
							//If wearer employment could not be found then set codeError to WRR024
							// and do not perform any processing for this employment
							codeError = "WRR024";
							continue;
						}//end catch

						//Check for outstanding work orders and/or inventory available
						ArrayList workOrders =
							pdWorkOrder.getOutstandingWOPerWearerEmployment(
								wearerEmploymentID);
						// An employment is only deleted when it has no outstanding work orders and
						// no inventory. Either one gives WRR025.
						if (workOrders != null && workOrders.size() > 0) {
							codeError = "WRR025";
							continue;
						}

						long invQty =
							pdWearerInventory.getInventoryQtyPerWearerEmployment(
								wearerEmploymentID);
						if (invQty > 0) {
							codeError = "WRR025";
							continue;
						}

						//Otherwise delete wearer employment
						garmentService.deleteWearerEmployment(wearerEmploymentID);
					}// end if
					
					// The resolved ID is written back onto the request object, so it appears in
					// the XML stored in the log.
					if (wearerEmploymentID > 0) {
						wEmpl.setID(wearerEmploymentID);
					}
				} //for every employment
			} //if employments are present

			// The message is looked up even when codeError is empty.
			errorMsg = ErrorMessages.getInstance().getMessage(codeError);

			if (!codeError.equals(""))
				returnCode = "ERROR";

			// Wearer and employment changes are committed only when no employment failed.
			if (codeError.equals("")) {
				Transaction.commit();
			} else
				Transaction.rollback();

			// The employment names are refreshed after the main commit and committed separately,
			// so the main changes are kept even if this step throws.
			if (codeError.equals("") && wearerToUpdate.getCustomer() != null) {
				pdWearer.updateWearerEmploymentNames(wearerToUpdate.getCustomer().getID(), wearerToUpdate.getWearerNumber());
				Transaction.commit();
			}

		} catch (Exception ex) {
			// Any unexpected exception undoes the work. The error message is cut to 1000
			// characters.
			Transaction.rollback();

			errorMsg = ABSUtil.substr(ex.getMessage(),1000);
			returnCode = "ERROR";

			if (ex instanceof ABSWebServiceException) {
				codeError = "ABS008";
				errorMsg =
					((ABSWebServiceException) ex).getDetailedErrorMessage()
						+ ((ABSWebServiceException) ex).getAditionalErrorMessage();
			} else if (levelLog != 2)
				ExceptionHandlerServer.handleWithLogOnly(
					ex,
					"Error importing wearer!");
		} finally {
			// createWebServiceLog is always true here, so every call reaches this logging step.
			if (createWebServiceLog) {
				try {
					// The logged and returned data is the request wearer serialized as XML,
					// including the IDs set during processing.
					response = ProcessModifyWearer.convertWearerToXML(wearer);
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(
						e,
						"Error when creating data field for WebServiceLog!");
				}

				try {
					msgResponse.setMessageID(messageID);
					msgResponse.setResponseCode(returnCode);
					msgResponse.setCode(codeError);
					msgResponse.setMessage(errorMsg);

					// if record already processed, don't store log
					if (returnCode.indexOf("OK - Record already processed")
						>= 0) {
						msgResponse.setMessage("Record already processed");
						logger.debug(
						"InterfaceBOSWebSrvWearer.modifWearer "
								+ messageID
								+ msgResponse.getResponseCode());
					} else
						isProcessedWebServiceLog(
							messageID,
							"Update",
							function,
							application,
							strCustomer,
							webUser,
							returnCode,
							codeError,
							errorMsg,
							response,
							null,
							codeAdditional);
				} catch (Exception ex) {
					if (levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(
							ex,
							"Error when store/create web service log record!");
				}
			}//end if
		}// end try
		// Returns the XML of the request wearer, or an empty string if the conversion failed.
		return response;
	} //endfunction

}//end class
