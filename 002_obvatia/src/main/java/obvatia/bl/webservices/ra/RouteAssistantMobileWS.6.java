package obvatia.bl.webservices.ra;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.ContainerTypeDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	/**
	 * Creates a ContactPerson for every unprocessed type-214 transaction. Each created person's ID
	 * is written back into NumberValue1, and the transaction is marked processed so it is not
	 * created twice. Then each route in the batch is relinked to the newly added persons.
	 */
	private void processNewContactPersonTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException{
		ArrayList approvedNewContactPersTransactions = null;
		try{
			// get unprocessed new contact person transactions
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeTransactionType", 1, Long.valueOf(214L), 9 );
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9 );
			approvedNewContactPersTransactions = pdRouteTransaction.getCollection(sc);
		}catch(Exception e){
			writeError("Error retrieving route transaction for new contact persons");
		}
		if (approvedNewContactPersTransactions != null && approvedNewContactPersTransactions.size() > 0 ){
			Iterator itr = approvedNewContactPersTransactions.iterator();
			RouteTransaction routeTrans = null;
			while(itr.hasNext()){
				routeTrans = (RouteTransaction)itr.next();
				Stop stop = null;
				Customer customer = null;
				ContactPersonFunction contactPersonFunction = null; 
				try{
					if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						// get customer
						customer = new Customer(routeTrans.getCustomerLink().getID());
					}else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						// get customer from stop
						stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
						customer = stop.getCustomer();
					}
					contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
					pdContactPersonFunction.loadInfo(contactPersonFunction);
				}catch(Exception e){
					writeError("Error retrieving info for new contactperson " + routeTrans.getStringValue1());
				}
				try{
					//create new Contact Person
					ContactPerson contactPerson = new ContactPerson();
					// If neither a customer link nor a stop resolved a customer, customer is null,
					// and the next line throws. It is caught below, the transaction stays
					// unprocessed, and it is retried on the next run.
					contactPerson.setCustomer(customer);
					// set new Contact number
					ContactPerson lastContactPerson = pdContactPerson.getLastContactPersonForCustomer(customer.getID());
					if (lastContactPerson != null)
						contactPerson.setContactPersonNumber(lastContactPerson.getContactPersonNumber()+1);
					else
						contactPerson.setContactPersonNumber(1);
					contactPerson.setContactPersonFunction(contactPersonFunction);
					contactPerson.setName(routeTrans.getStringValue1());
					contactPerson.setPhone(routeTrans.getStringValue2());
					contactPerson.setMobilePhone(routeTrans.getStringValue3());
					contactPerson.setEMail(routeTrans.getStringValue4());
					contactPerson.setInvoiceContactPerson(false);
					contactPerson.setActive(true);
					pdContactPerson.create(contactPerson);
					
					// Stores the new person's ID on the transaction so later steps can find the
					// replacement person.
					routeTrans.setNumberValue1(contactPerson.getID());
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);

				}catch(Exception e){
					writeError("Error creating new Contact Person for " + (stop != null? "stopID " + stop.getID() : "customerID" + (customer != null ? customer.getID() : -1L)), e);
				}
			}
		}
		//Finally update Transactions for the new created contact person
		try{
			if ( allStopTransDTO != null){
				ListIterator stopTransIt = allStopTransDTO.listIterator();
				TransactionDTO transDTO = null;
				while (stopTransIt.hasNext()){
					transDTO = (TransactionDTO) stopTransIt.next();
					// Called once per DTO, so a route repeated in the list is updated more than
					// once.
					pdRouteTransaction.UpdateTransactionsForNewlyAddedPerson(transDTO.getRouteID());
				}
			}
		}catch(Exception e ){
			writeError("Error finding replacement person id ", e);
		}
	}

	/**
	 * Runs in a fixed order. Transactions are stored first, new contact persons are created (214),
	 * then POV and signature transactions are handled, and finally the remaining 2xx stop
	 * transactions. The later steps can rely on contact persons created here.
	 */
	private void processStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException {
		storeStopTransactions( allStopTransDTO);
		processNewContactPersonTransactions(allStopTransDTO);
		//  1. POV transactions are process
		processStopPOVTransactions(allStopTransDTO);
		//  2. Delivery transactions (Store Signature picture)
		processStopDeliverySignatureTransaction(allStopTransDTO);

		ArrayList approvedRouteTransactions = null;
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<>();
		try{
			//  3. get remaining unprocessed stop transactions
			SelectionCriteria sc = new SelectionCriteria();
			// Selects unprocessed transactions with type IDs from 200 to 299, assuming operators 4
			// and 5 are lower and upper bounds as the code reads.
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9 );
			sc.addCondition("routeTransactionType", 4, Long.valueOf(200L), 9 );
			sc.addCondition("routeTransactionType", 5, Long.valueOf(200L + 99L), 9 );
			approvedRouteTransactions = pdRouteTransaction.getCollection(sc);
		}catch(Exception e){
			writeError("Error retrieving stop transaction", e );
		}

		if (approvedRouteTransactions != null && approvedRouteTransactions.size() > 0 ) {
			BusinessUnit mobileDeviceBU = session.getCurrentBusinessUnit();
			try{
				Iterator itr = approvedRouteTransactions.iterator();
				RouteTransaction routeTrans = null;
				// stop, customer and stopID carry over between iterations. A customer-linked
				// transaction that follows a stop-linked one still sees the previous stop's
				// values.
				Stop stop = new Stop();
				Customer customer = new Customer();
				long stopID = 0;
				while(itr.hasNext()){
					// 1 finding customer
					routeTrans = (RouteTransaction)itr.next();
					if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						// When customer was taken from a stop earlier in the loop, this overwrites
						// the ID on that stop's customer object, not on a fresh one.
						customer.setID(routeTrans.getCustomerLink().getID());
					}else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						stop = routeTrans.getStop();
						pdStop.loadInfo(stop);
						stopID = stop.getID();
						customer =  stop.getCustomer();
					}
					pdCustomer.loadInfo(customer);
					// switch to the BU of the stop
					BusinessUnit stopBU = pdBusinessUnit.getBusinessUnitOfStop(stop.getID());
					if(stopID != 0){
						session.setBusinessUnit(stopBU);
						if (session.getCurrentBusinessUnit() != null ) {
							session.getCurrentBusinessUnit().setPlant(plant);
						}
					}

					SysUserProfile sysUserProfile = null ;
					//finding System User
					try{
						if(routeTrans.getSystemUserID() > 0){
							sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
							pdSYSUser.loadInfo(sysUserProfile);
						}

					}catch( Exception e){
						writeError("Error loading System User: "+ routeTrans.getSystemUserID(), e );
					}

					//  2. depending on the transaction type proces the transaction one by one
					RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
					pdRouteTransactionType.load(routeTransactionType);
					switch ((int)routeTransactionType.getID()) {
					case 200 : {
						//finding Stop
						writeMessage("For stop nr "+stop.getStopNumber()+", stopID " + stop.getID() + "  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);

						stop.setArrivalTime(routeTrans.getDateValue4());
						stop.setTravelMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						writeMessage("Store stop: stop ID =  " + stopID + " ArrivalTime = " + stop.getArrivalTime() + " TravelMinutes = " + stop.getTravelMinutes() , 1);

						break;
					}//end case STOP_TRANSACTION_ARRIVE_AT_STOP
					case 201 : {
						writeMessage("For stop nr "+stop.getStopNumber()+" stopID "+stop.getID()+"  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!",1);

						stop.setDepartureTime(routeTrans.getDateValue4());
						stop.setVisitMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						writeMessage("Store stop: stopID =  " + stopID + " DepartureTime = "+stop.getDepartureTime() + " VisitMinutes = "+stop.getVisitMinutes(),1);
						break;

					}//end case STOP_TRANSACTION_DEPART_FROM_STOP
					case 202 : {

						//Undeliverable
						writeMessage("Process Undeliverable: stopID =  " + stopID + " ReasonCodeID = " + (stop.getReasonCode() != null? stop.getReasonCode().getID() :"-1"),1);

						// An undeliverable stop is recorded as a zero-length visit: departure
						// equals arrival, and travel and visit minutes are 0.
						stop.setArrivalTime(routeTrans.getDateValue4());
						stop.setDepartureTime(stop.getArrivalTime());
						stop.setTravelMinutes(0);
						// Unload and pickup transactions are not handled inside the loop. They are
						// collected here and processed after every other stop transaction, in
						// timestamp order.
						stop.setVisitMinutes(0);
						stop.setReasonCode(routeTrans.getReasonCode());
						if(hasKNTModuleActive)
							stop.setEmailStatusCNTUsageRpt(0); //reset the Email Status of the CNT Usage report
						
						pdStop.storeInfo(stop);

						// make the invoices linked to this stop undeliverable
						makeInvoicesLinkedToStopUndeliverable(stop);
						// update packing notes and straight even returns for the cancelled stop
						if (!getSettlementActive()) {
							pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
							pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
						}

						writeMessage("Store stopID =  " + stopID + " ArrivalTime=DepartureTime = "+stop.getArrivalTime() + " ReasonCodeID = " + (stop.getReasonCode() != null? stop.getReasonCode().getID() :"-1") ,1);

						break;
					}//end case undeliverable

					case 203 : {
						//MOVE Stops
						processMoveStopTransactions(routeTrans);
						break;
					}
					case 208 : {							
						//MOVE Stops
						processMoveStopTransactions(routeTrans);
						break;
					}

					case 217 : {
						//MOVE Stops
						processMoveStopTransactions(routeTrans);					
						break;
					}

					case 204: {
						//add New Contact
						processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile);
					
						break;
					}//end case add new contact message

					case 205: {
						//update contact
						processUpdateExistingContactMessageTransaction(routeTrans, stopID, sysUserProfile);
					
						break;
					}//end case update contact message
					case 209 : {
						writeMessage("For stop nr "+stop.getStopNumber() + " stopID " + stop.getID() + "  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!",1);	
						processStopChangeGPSCoordinatesTrans(routeTrans, stop, customer);
						break;
					}//end case STOP_CHANGE_GPS_COORDINATES

					case 212:
					case 213: {
						unloadAndPickupCartTransactions.add(routeTrans);
						break;
					}
					
					case 215 : {
						try{
							ContactPerson contactPerson;
							try{
								contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
							}catch (Exception e) {
								writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
								// The break leaves the switch, so the transaction is still marked
								// processed without being updated.
								break;
							}
							ContactPersonFunction contactPersonFunction = null;
							try{
								contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
								pdContactPersonFunction.load(contactPersonFunction);
							}catch (Exception e) {
								writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
								break;
							}
							// set the changed value to the existing object
							contactPerson.setName(routeTrans.getStringValue1());
							contactPerson.setPhone(routeTrans.getStringValue2());
							contactPerson.setMobilePhone(routeTrans.getStringValue3());
							contactPerson.setEMail(routeTrans.getStringValue4());
							contactPerson.setContactPersonFunction(contactPersonFunction);

							//store the contactPerson
							pdContactPerson.store(contactPerson);
						}catch(Exception e){
							writeError("Error updating contact Person for stopID " + stopID ,e );
						}
						break;
					}//end case update contact person
					case 216 : {
						try{
							// NumberValue1 is the person being replaced and NumberValue3 the
							// replacement. Every reference is moved across before the old person
							// is deactivated.
							if ( routeTrans.getNumberValue1() > 0){
								ContactPerson contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
								//assign the new contact person to existing all  objects which points to this contact person
								pdContact.updateContactForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContract.updateContractForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCostCenter.updateCostCenterForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCustomer.updateCustomerForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDeliveryPoint.updateDeliveryPointForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDepartment.updateDepartmentsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdRouteStop.updateRouteStopForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdStop.updateStopsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());

								//set the old contact person inactive
								contactPerson.setActive(false);
								pdContactPerson.store(contactPerson);
							}
						}catch(Exception e){
							writeError("Error updating contact for stopID " + stopID  ,e);
						}
						break;
					}//end case replace contact person
					default:
						break;
					}
					// Every transaction in the selection is marked processed (2), including
					// default, unhandled types and ones whose handler only logged an error. A
					// failure is therefore never retried on the next run.
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);
				}
				
				// Process Unload / Pickup Cart  Transactions				
				Collections.sort(unloadAndPickupCartTransactions, new Comparator<RouteTransaction>() {							
					@Override
					public int compare(RouteTransaction o1, RouteTransaction o2) {
						if(o1 == null || o2 == null) return 0;								
						// Orders by transaction timestamp so unloads and pickups for the same stop
						// are replayed in the order they happened on the device. Equal timestamps
						// return -1 rather than 0, so a tie never compares as equal.
						return (o1.getTimestamp().getTime() > o2.getTimestamp().getTime()) ? 1 : -1;
					}
				});								
				for(RouteTransaction rt: unloadAndPickupCartTransactions) {
					if(212L == rt.getRouteTransactionType().getID()) {
						processContainerTransactionUnload(rt,rt.getStop().getID() );
					}else{
						processContainerTransactionPickUp(rt, rt.getStop().getID());
					}
				}
				
				// The device's own business unit is restored only on success. If an exception
				// escapes the loop, the session stays on the last stop's business unit.
				session.setBusinessUnit(mobileDeviceBU);
			}catch( RuntimeException re ){
				writeError("Error while processing Stop Transactions", re);
				throw new WebServicesException("999");
			}catch( Exception e ){
				writeError("Error while processing Stop Transactions", e);
				throw new WebServicesException("999");
			} finally {
				writeMessage("END processing Stop Transactions ");
			} 
		}else{
			writeMessage("No Stop Transactions found to import!");
		}
	}


	private void processUpdateExistingContactMessageTransaction(RouteTransaction routeTrans, long stopID, SysUserProfile sysUserProfile) {
		try{
			Contact contact = new Contact(routeTrans.getNumberValue5());
			pdContact.loadInfo(contact);
			contact.setFollowUpByUser(null);
			contact.setFollowUpByUserName(null);
			// Status code 2 assigns the follow-up to the system user of the transaction's mobile
			// device. Any other code clears the follow-up user.
			if (routeTrans.getNumberValue6() == 2) {
				if (routeTrans.getMobileDevice() != null) {
					SysUserProfile systemUser = pdSysUserProfile.getSystemUserByEmployee(routeTrans.getMobileDevice().getID(), true);
					contact.setFollowUpByUser(systemUser);
					contact.setFollowUpByUserName(systemUser != null? systemUser.getName() : null);
				}
			}
			contact.setStop(routeTrans.getStop());

			// Set Follow up action = NO ACTION
			contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
			contact.setFollowUpNotes(routeTrans.getStringValue2());
			contact.setSystemUserID(routeTrans.getSystemUserID());
			// 0 and -1 both mean no resolution.
			contact.setContactResolution( (routeTrans.getNumberValue4() == 0 ||  routeTrans.getNumberValue4() == -1) ? null : new ContactResolution(routeTrans.getNumberValue4()) );
			
			// Codes 4 (closed) and 2 are applied as given. Any other value sets the contact to
			// in-progress (3) with the transaction time as the in-progress date.
			if (routeTrans.getNumberValue6() == 4 || routeTrans.getNumberValue6() == 2){
				if (routeTrans.getNumberValue6() == 4) {
					// closed: set close info
					contact.setStatus(4);
					contact.setCloseDate( ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
					contact.setClosedByUser(sysUserProfile);
					// sysUserProfile is null when the transaction has no system user or loading it
					// failed. That throws here, and the contact is then not stored.
					contact.setClosedByUserName(sysUserProfile.getFullName());
					contact.setInprogressDate( ABSUtil.getABSMaxDate());
					contact.setInProgressByUser(null);
					contact.setInProgressByUserName(null);
				} else if (routeTrans.getNumberValue6() == 2) {
					contact.setStatus(2);
				}

			}else
			{
				// Status is in progress
				contact.setStatus(3);

				// Set Follow up action = In progress
				contact.setCloseDate( ABSUtil.getABSMaxDate());
				contact.setClosedByUser(null);
				contact.setClosedByUserName(null);
				contact.setInprogressDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
				contact.setInProgressByUser(sysUserProfile);
				contact.setInProgressByUserName(sysUserProfile.getFullName());
			}

			pdContact.store(contact);
		}catch(Exception e ){
			writeError("Error updating contact for stopID " + stopID, e);
		}
	}

	/**
	 * Zeroes the payable and adjustment amounts of each invoice on the stop and sets the stop's
	 * reason code on them, skipping invoices already settled. Errors are logged and rethrown,
	 * which aborts the whole stop batch.
	 */
	private void makeInvoicesLinkedToStopUndeliverable(Stop stop) throws Exception  {
		try {
			long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
			long statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);
			ArrayList invoices= pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);

			if(invoices != null && invoices.size() > 0){
				Iterator itInvoices = invoices.iterator();
				InvoiceHeader ih = null;
				while(itInvoices.hasNext()){
					ih = (InvoiceHeader)itInvoices.next();
					pdInvoiceHeader.loadInfo(ih);
					if (ih.getStatus().equals(statusSettledInvoice))
						writeMessage("Invoice header is already settled, import is not done for it !! "+ih.getInvoiceNumber());
					else{
						// Requires the stop to carry a reason code; it is set from the transaction
						// just before this call.
						ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));
						ih.setPayThisAmount(0);
						ih.setCashCollected(0);
						ih.setTotalPlusAdjustment( 0 );
						ih.setTotalMinusAdjustment( 0 );
						pdInvoiceHeader.storeInfo(ih);
					}
				}
			}
		}
		catch (Exception ex) {
			writeError("Error while making Invoice Undelivered for Invoice for stopID=" + stop.getID(), ex);
			throw ex;
		}
	}

	/**
	 * A null version is stored as an empty string. With no mobile device nothing is written.
	 * Otherwise the initial-load flag is cleared and the load start time is stamped on every call.
	 */
	protected void updateMobileDevice(String versionPDA) throws ServerArchipelException {
		if (versionPDA == null) {
			versionPDA = "";
		}
		if(mobileDevice == null){
			return;
		}
		if(mobileDevice.getRouteAssistantVersion() == null ||
				!mobileDevice.getRouteAssistantVersion().equals(versionPDA)){
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}

		// Set the Initial load flag to false
		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(new Timestamp(System.currentTimeMillis()));
		pdMobileDevice.storeInfo(mobileDevice);
	}

	/**
	 * A failed lookup yields only the trailing entry. That entry, with ID 0 and the "unknown"
	 * description, is always appended last.
	 */
	public ArrayList<ContainerTypeDTO> exportAllContainerTypesData(){
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();
		ArrayList containerTypes = new ArrayList();
		try {
			containerTypes = pdContainerType.getCollection(null);
		} catch (Exception e) {
			// Do nothing
		} 
		ContainerTypeDTO containerDTO = null;
		for(ContainerType ct: (ArrayList<ContainerType>)containerTypes){
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct, session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}
		containerDTO = new ContainerTypeDTO();
		containerDTO.setID(0L);
		containerDTO.setDescription( res.getString("descriptionUnknown") );
		containerTypeDTOList.add(containerDTO);
		return containerTypeDTOList;
	}
}
