package obvatia.bl.webservices.ra;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS 
{

	/**
	 * Works through every unprocessed POV scan transaction (type 206, status 0) loaded from the
	 * store; the DTO list passed in is not read.
	 */
	private void processStopPOVTransactions(List<TransactionDTO> allStopTransDTO)
	{
		ArrayList povScanTransactions = null;
		RouteTransaction povTrans = null;
		DeliverySignature ds = null;
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			// 206 = POV scan transaction, 0 = not yet processed
			sc.addCondition("routeTransactionType", 1, Long.valueOf(206L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			povScanTransactions = pdRouteTransaction.getCollection(sc);

			if (povScanTransactions != null && povScanTransactions.size() > 0)
			{

				Iterator itr = povScanTransactions.iterator();
				while (itr.hasNext())
				{
					povTrans = (RouteTransaction) itr.next();
					Stop stop = null;
					stop = povTrans.getStop();
					pdStop.loadInfo(stop);
					long stopID = stop.getID();
					writeMessage("For stop nr " + stop.getStopNumber() + " stopID " + stop.getID()
							+ "  process STOP_TRANSACTION_POV_SCAN transaction!", 1);

					// for POV scan transaction create/update delivery signature
					// record with bar code, datetime and scanYN populated,
					// other fields leave them with null/default values
					String barcode = povTrans.getStringValue1();
					java.sql.Timestamp dateTime = povTrans.getPdaCreationTimestamp();
					String scanYN = povTrans.getStringValue2();

					// A signature record is only written when barcode, timestamp and scan flag are
					// all present; otherwise the stop is skipped with an error and nothing is
					// written for it.
					if (barcode != null && dateTime != null && scanYN != null)
					{
						// create/edit delivery signature record
						try
						{
							ds = new DeliverySignature();
							ds.setStop(new Stop(stopID));
							ds.setPersonIdentification(null);
							ds.setBarcode(barcode);
							// Any flag value other than exactly "Y" counts as not scanned.
							ds.setScannedYN(scanYN.equals("Y") ? true : false);
							ds.setScanTimestamp(dateTime);
							pdStop.createStopSignature(ds);
							writeMessage("Create deliverysignature record for sign barcode :  barcode=" + barcode + " dateTime="
									+ dateAndTimeFormat.format(dateTime) + " scanYN=" + scanYN, 1);
						}
						catch (Exception ex)
						{
							writeError("Failed to create or update deliverysignature ", ex);
						}

						// update packingnote's delsignature
						try
						{
							pdPackingNote.updatePackingNoteSignature(stopID);
						}
						catch (Exception ex)
						{
							writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
						}
					}
					else
					{
						writeError("No delivery signature is created because data input is invalid : stopID = " + stopID + " barcode = "
								+ barcode + " scanYN = " + scanYN + "datetime = " + dateTime);
					}
				}
			}

		}
		catch (Exception e)
		{
			writeError("Error processing POV transaction", e);

		}
	}

	/**
	 * Same selection pattern as the POV pass, but for signature capture transactions (type 207);
	 * the DTO list passed in is not read either.
	 */
	private void processStopDeliverySignatureTransaction(List<TransactionDTO> allStopTransDTO)
	{
		ArrayList deliverySignTransactions = null;
		RouteTransaction delivSignTrans = null;
		DeliverySignature deliverySignature = null;
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			// 207 = signature capture transaction, 0 = not yet processed
			sc.addCondition("routeTransactionType", 1, Long.valueOf(207L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			deliverySignTransactions = pdRouteTransaction.getCollection(sc);

			if (deliverySignTransactions != null && deliverySignTransactions.size() > 0)
			{

				Iterator itr = deliverySignTransactions.iterator();
				while (itr.hasNext())
				{

					delivSignTrans = (RouteTransaction) itr.next();
					Stop stop = null;
					stop = delivSignTrans.getStop();
					pdStop.loadInfo(stop);
					long stopID = stop.getID();
					writeMessage(
							"For stop nr " + stop.getStopNumber() + " stopID " + stop.getID()
									+ "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!",
							1);
					
					
					//add an internalimage
					InternalImage signature = null;
					// Without an image the signature stays null, but the record is still written
					// with the person identification and timestamp.
					if(delivSignTrans.getSignatureImage() != null)
					{
						signature = new InternalImage();
						signature.setInternalImageSize(delivSignTrans.getSignatureImage().length);
						signature.setInternalImageData(delivSignTrans.getSignatureImage());
					}

					// for Delivery Signature transaction create/update
					// delivery signature record with person identification,
					// signature and datetime populated, other fields
					// leave them with null/default values
					 deliverySignature = null;
					try
					{
						deliverySignature = new DeliverySignature();
						deliverySignature.setStop(new Stop(stopID));
						deliverySignature.setPersonIdentification(delivSignTrans.getStringValue1());
						deliverySignature.setBarcode(null);
						deliverySignature.setScannedYN(false);
						deliverySignature.setScanTimestamp(delivSignTrans.getPdaCreationTimestamp());
						deliverySignature.setSignature(signature);
						pdStop.createStopSignature(deliverySignature);
					}
					catch (Exception ex)
					{
						writeError("Failed to create or update deliverysignature ", ex);
					}

					// update packingnote's delsignature
					updatePNDelSignature(delivSignTrans, stopID);

				}
			}

		}
		catch (Exception e)
		{
			writeError("Error processing Delivery Signature transaction", e);
		}
	}

	private void updatePNDelSignature(RouteTransaction delivSignTrans, long stopID)
	{
		try
		{
			// The delivery note list travels in getStringValue2; when it is null or empty, the
			// packing note is left untouched.
			if (delivSignTrans.getStringValue2() != null && !delivSignTrans.getStringValue2().isEmpty())
			{
				pdPackingNote.updatePackingNoteSignatureForDelNotes(stopID, delivSignTrans.getStringValue2());
			}

		}
		catch (Exception ex)
		{
			writeError("Failed to update packingnote signature delivery for stopID " + stopID, ex);
		}
	}

	private void processStopChangeGPSCoordinatesTrans(RouteTransaction gpsTrans, Stop stop, Customer cust)
	{
		DeliverySignature ds = null;

		try
		{

			// update latitude and longitude on delivery point
			DeliveryPoint dp = stop.getDeliveryPoint();
			// GPS coordinates go to the stop's delivery point when there is one; otherwise -1
			// marks the unused ID and the customer is updated instead.
			if (dp != null)
				pdDeliveryPoint.updateGPSCoordinates(dp.getID(), -1L, gpsTrans);
			else
				pdDeliveryPoint.updateGPSCoordinates(-1L, cust.getID(), gpsTrans);
		

			// update/create deliverysignature record with gps width, length and
			// time
			try
			{
				ds = new DeliverySignature();
				ds.setStop(new Stop(stop.getID()));
				ds.setGpsWidth(gpsTrans.getStringValue1());
				ds.setGpsLength(gpsTrans.getStringValue2());
				// getDateValue1 must be set; a null here is caught below and only the signature
				// write is lost, since the coordinates were already stored.
				ds.setGpsTime(gpsTrans.getDateValue1().toString());
				pdStop.createStopSignature(ds);
				writeMessage("Created/Updated deliverysignature stop update GPS for stopID=" + stop.getID(), 1);
			}
			catch (Exception ex)
			{
				writeError("Failed to create or update deliverysignature ", ex);
			}

		}
		catch (Exception e)
		{
			writeError("Error processing Change GPS coordinates transaction", e);
		}
	}

	private void updateRouteControlsStatus(List<RouteDTO> routeControlDTOList)
	{
		// A null or empty list is a no-op.
		if (routeControlDTOList == null || routeControlDTOList.size() < 1)
			return;
		ListIterator<RouteDTO> itRouteControl = routeControlDTOList.listIterator();
		RouteControl routeControl = null;
		RouteDTO routeDTO = null;

		while (itRouteControl.hasNext())
		{
			routeDTO = itRouteControl.next();
			routeControl = new RouteControl(routeDTO.getOriginalRouteID());
			try
			{
				pdRouteControl.loadInfo(routeControl);
				// Each route is marked downloaded (status 1) on its own, so one failing route does
				// not stop the others.
				routeControl.setPocketPCStatus(1);
				pdRouteControl.storeInfo(routeControl);
				writeMessage(" Route " + routeDTO.getRouteNumber() + (hasRouteSorting ? ("with code " + routeDTO.getRouteCode()) : "") + " for "
						+ sdftLogUS.format(ABSUtil.fromLongToDate(routeDTO.getDrivingDate())) + " successfully downloaded ");
			}
			catch (Exception e)
			{
				writeError("Error when update route control for routecontrolID ! " + routeDTO.getOriginalRouteID() + " error msg"
						+ e.getMessage(), e);
			}
		}
	}

	private void setStatusForContainerScanTransactions(RouteTransaction routeTrans, Timestamp scanDateTime, Container container,
			int containerAndroidStay) throws ServerArchipelException
	{
		try
		{
			pdContainer.loadInfo(container);
			// The stay is resolved from the scan kind and the device stay code in the session
			// locale, before any container field is changed.
			Stay stay = new Stay(AppServer.getInstance().getStayID(2, containerAndroidStay, session.getLocale()));
			ContainerScan nextContainerScan = pdContainerScan.getNextContainerScan(routeTrans.getPdaCreationTimestamp(), container.getPrimaryID());
			// When a later scan already exists for this container, this scan is being slotted in
			// before it: the container takes over that scan's previous stay, and the later scan is
			// re-pointed so its previous stay becomes this scan's stay.
			if (nextContainerScan != null)
			{
				container.setPrevStay(nextContainerScan.getPrevStay());
				pdContainerScan.updateNextContainerScan(nextContainerScan.getID(), stay.getID());
			}
			else
			{
				// With no later scan, this scan is the newest, so the current stay simply becomes
				// the previous stay.
				container.setPrevStay(container.getStay());
			}

			container.setStay(stay);
			container.setStayChangeDate(scanDateTime);

			// 213 = container scanned at customer
			if (routeTrans.getRouteTransactionType().getID() == 213L)
			{
				
				if (container.getDistributionPoint() != null)
				  pdDistributionPoint.load(container.getDistributionPoint());
				container.setLastDistributionPoint(container.getDistributionPoint() != null ? container.getDistributionPoint()
						.makeDistributionPointLink() : null);

				container.setDistributionPoint(null);

				// set mvt at customer days
				container
						.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev()
								+ ABSUtil.getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));

			}

		}
		catch (Exception e)
		{
			// Errors are logged and swallowed here, so the caller continues even though the
			// container was only partly updated in memory.
			writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + routeTrans.getStop().getID());
		}

	}

	private void createContainerScanTransaction(RouteTransaction routeTrans, long stopID, Long packingNoteContainerID, Container container,
			long transactionType) 
	{
		try
		{
			ContainerScan containerScan = container.makeScan(session.toUserSession(), transactionType);
			// The last business unit takes precedence over the container's own business unit; if
			// neither is set, the scan keeps whatever makeScan gave it.
			if (container.getLastBusinessUnit() != null)
			{
				containerScan.setBusinessUnit(new BusinessUnit(container.getLastBusinessUnit().getID()));
			}
			else if (container.getBusinessUnit() != null)
			{
				containerScan.setBusinessUnit(container.getBusinessUnit());
			}
			containerScan.setScanTimestamp(routeTrans.getPdaCreationTimestamp());

			pdContainerScan.create(containerScan);

			// get current and prev stay
			ContainerScan lastContainerScan = pdContainerScan.getCurrentAndPreviousStay(container.getPrimaryID());
			if (lastContainerScan.getPrevStay() != null)
			{
				container.setStay(lastContainerScan.getStay());
			}

			if (lastContainerScan.getPrevStay() != null)
			{
				container.setPrevStay(lastContainerScan.getPrevStay());
			}

			pdContainer.storeInfo(container);
		}
		catch (Exception e)
		{
			if (packingNoteContainerID != null)
			{
				writeError("Error creating container scan for packingNoteContainerID " + packingNoteContainerID + ", stopID " + stopID);
			}
			else
			{
				writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + stopID);
			}
		}
	}

	private void processAddNewContactMessageTransaction(RouteTransaction routeTrans, Customer customer, SysUserProfile sysUserProfile)
			throws ServerArchipelException
	{
		if (customer == null)
			return;
		Contact contact = null;
		CustomerLink customerLink = null;
		BusinessUnit defaultBU = null;
		ContactPerson contactPerson = null;

		try
		{
			// Every lookup must succeed before a contact is built; on failure nothing is created.
			customerLink = new CustomerLink(customer.getID());
			defaultBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultBU().getID());
			contactPerson = new ContactPerson(routeTrans.getNumberValue8());
			pdContactPerson.loadInfo(contactPerson);
		}
		catch (Exception e)
		{
			writeError("Error retrieving info for creating contact for customerID" + customer.getID(), e);
			return;
		}

		try
		{
			contact = new Contact();
			contact.setCustomerLink(customerLink);
			contact.setBusinessUnit(defaultBU);
			contact.setContactCategory(new ContactCategory(routeTrans.getNumberValue2()));
			contact.setSystemUserID(routeTrans.getSystemUserID());
			contact.setNewDate(ABSUtil.fromTimestampToDate(routeTrans.getTimestamp()));
			// Call numbers come from a sequence for each business unit, named after the unit code,
			// so the business unit code must be loaded first.
			contact.setCallNumber(pdSYSUser.getSequenceNextVal("SEQ_CONTACTMGR_" + defaultBU.getCode()));
			// The follow-up, in-progress and close dates start at the maximum date, meaning not
			// yet set.
			contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
			contact.setInprogressDate((ABSUtil.getABSMaxDate()));
			contact.setCloseDate((ABSUtil.getABSMaxDate()));
			contact.setStatus(2);

			if (contactPerson != null)
			{
				contact.setContactPersonName(contactPerson.getName());
				contact.setContactPerson(contactPerson);
			}
			
			if (sysUserProfile != null)
			{
				contact.setCreatedByUser(sysUserProfile);
				contact.setCreatedByUserName(sysUserProfile.getFullName());
			}
			contact.setContactNotes(routeTrans.getStringValue1());
			contact.setShowOnRouteList(true);
			contact.setPriority(1);
			contact.setStop(routeTrans.getStop());
			contact.setFollowUpByUser(null);			
			contact.setFollowUpByUserName(null);
			
			// The follow-up user is the route manager of the route control; it stays null when
			// there is no route control or no manager is found.
			if (routeTrans.getRouteControl() != null)
			{
				SysUserProfile systemUser = pdSysUserProfile.getRouteMangerSystemUserForRouteControl(routeTrans.getRouteControl().getID());
				contact.setFollowUpByUser(systemUser);				
				contact.setFollowUpByUserName(systemUser!=null?systemUser.getName():null);
			}
			
				
			// A cause is only attached for a positive ID; zero or a negative value means no cause.
			if (routeTrans.getNumberValue3() > 0)
				contact.setContactCause(new ContactCause(routeTrans.getNumberValue3()));

			pdContact.create(contact);
		}
		catch (Exception e)
		{
			writeError("Error creating contact for customerID" + customer.getID(), e);
		}
	}

	private void processMoveStopTransactions(RouteTransaction routeTrans) throws ServerArchipelException
	{
		Stop stop = new Stop(routeTrans.getStop().getID());
		pdStop.loadInfo(stop);

		// Type 203 renumbers only the route stop and type 208 renumbers only the stop; any other
		// type renumbers both with the same value from getNumberValue1.
		if (routeTrans.getRouteTransactionType().getID() != 203L)
			pdStop.updateColumn("STOP", "STOPNUMBER", stop.getID(), Long.valueOf(routeTrans.getNumberValue1()));
		if (routeTrans.getRouteTransactionType().getID() != 208L)
			pdRouteStop.updateColumn("ROUTESTOP", "STOPNUMBER", stop.getRouteStop().getID(), Long.valueOf(routeTrans.getNumberValue1()));
	}

   
}
