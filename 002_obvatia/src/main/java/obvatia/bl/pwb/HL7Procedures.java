package obvatia.bl.pwb;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.exceptions.HL7Exception;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class contains the methods used in the HL7Interface application.
 * 
 * It handles messages with events A01, A04, A23, A02, A08, A03, A21 and A22.
 */
@Service
@Scope("prototype")
public class HL7Procedures implements MethodObject {
	
	private static final String SPACE = " ";
	/**
	 * The bundle is static but is reset by every constructor call. All instances therefore share
	 * the locale of whichever instance was built last.
	 */
	protected static ABSResourceBundle res;
	/**
	 * The session is captured when the bean is created; prototype scope gives each injection point
	 * its own instance.
	 */
	private Session session = AppServer.getCurrentSession();
	
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDClient pdClient;
	private IPDDepartmentRoom pdDepartmentRoom;
	
	/**
	 * Caches the last customer found by name, so that a run of messages for the same customer
	 * skips the lookup. The cached object is not reloaded, so later changes to that customer in
	 * storage are not seen through this cache.
	 */
	private Customer lastProcessedCustomer;
	
	public HL7Procedures() {
		res = ABSResourceBundle.getBundle("HL7Interface_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
	}
	
	/**
	 * Processes a HL7Message.
	 * 
	 * @param eventID
	 * @param customerName: null is not valid
	 * @param clientNumber : must be positive
	 * @param legacyDepartmentNumber : null when applicable
	 * @param roomNumber : null when applicable
	 * @param remark - : null when applicable
	 * @param clientName : null is not valid
	 * @param clientFirstName : null when applicable
	 * @param clientSearchName : null is not valid
	 * @param gender : Gender.UNKNOWN when applicable
	 * @param clientPhoneNumber 
	 * @param dateActive 
	 * @param dateInactive : null when applicable
	 * @param clientBirthDate: null when applicable
	 * @param clientAdminNumber: null when applicable
	 */
	public void processHL7Message(String eventID, String customerName, long clientNumber, String legacyDepartmentNumber, String roomNumber,
				java.sql.Date deceasedDate,
				String remark, String clientName, String clientFirstName, String clientSearchName, byte gender, String clientPhoneNumber,
				java.sql.Date dateActive, java.sql.Date dateInactive, int presortNumber, Date clientBirthDate, String clientAdminNumber) throws HL7Exception, ServerArchipelException {
		
		String errMsg = "";
		
		// An empty or blank event ID is an error. A known but unsupported event is silently
		// ignored by the return below.
		if (eventID == null || eventID.trim().equalsIgnoreCase("")) {
			throw new HL7Exception(res.getString("msgEmptyEventID"));
		}
		else if (!eventID.equals("A01") && !eventID.equals("A04")
				&& !eventID.equals("A23") && !eventID.equals("A02")
				&& !eventID.equals("A08") && !eventID.equals("A03")
				&& !eventID.equals("A21") 
				&& !eventID.equals("A22")) {
			return;
		}
		
		if (customerName == null || customerName.trim().equalsIgnoreCase("")) {
			throw new HL7Exception(res.getString("msgEmptyCustomerName"));
		}
		if (clientNumber <= 0) {
			throw new HL7Exception(res.getString("msgClientNumberNotPositive"));
		}
		
		Customer cust = null;
		// The cache matches names without regard to case, the same way the empty checks use
		// equalsIgnoreCase.
		if (lastProcessedCustomer != null && customerName.equalsIgnoreCase(lastProcessedCustomer.getName())) {
			cust = lastProcessedCustomer;
		}
		else {
			cust = pdCustomer.getFirstCustomerByName(customerName);
			// A null lookup result is cached as well. The next message compares its name against a
			// null customer, so a null check on the cached object must stay.
			lastProcessedCustomer = cust;
		}
		if (cust == null) {
			errMsg = res.getString("msgCustomer") + SPACE + customerName + SPACE + res.getString("msgNotFound") + " " + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}
		
		//check residential settings:
		if (cust.getCustomerResidentialSettings() == null) {
			errMsg = res.getString("msgCustomer") + SPACE + customerName + SPACE + "has no residential settings." + " " + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}

		Client client = pdClient.getClientByNumber(cust.getID(), clientNumber);

		// A01 and A04 create a client, A23 removes one, and A02, A08, A03, A21 and A22 update one.
		// Each event ID falls into exactly one of these groups.
		boolean addClient = (eventID.equals("A01") || eventID.equals("A04"));
		boolean removeClient = (eventID.equals("A23"));
		boolean updateClient = (eventID.equals("A02") || eventID.equals("A08")
					|| eventID.equals("A03") || eventID.equals("A21") 
					|| eventID.equals("A22"));

		//error messages to give:
		if (client != null && addClient) {
			errMsg = res.getString("msgClient") + SPACE + clientNumber + SPACE + res.getString("msgOfCustomer") + SPACE + customerName
					+ SPACE + res.getString("msgAlreadyExists") + SPACE + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}
		if (client == null && (removeClient || updateClient)) {
			errMsg = res.getString("msgClient") + SPACE + clientNumber + SPACE + res.getString("msgOfCustomer") + SPACE + customerName
					+ SPACE + res.getString("msgDoesNotExists") + SPACE + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}
		
		if (addClient) {
			// customer clients 0: residents
			if (cust.getCustomerResidentialSettings().getCustomerClients() == 0) {
				client = new ClientResident();
				((ClientResident)client).setDeceseadDate(deceasedDate);
			}
			else {
				client = new ClientPrivatePerson();
			}
			client.setClientNumber(clientNumber);
			client.setCustomer(cust);
			client.setName(clientName);
			client.setFirstName(clientFirstName);
			client.setSearchName(clientSearchName);
			client.setGender(gender);
			client.setPhoneNumber(clientPhoneNumber);
			client.setDateActive(dateActive);
			client.setDateInactive(dateInactive);
			client.setPresortNumber(presortNumber);
			client.setRemark(remark);
			if (client instanceof ClientResident) {
				((ClientResident)client).setBirthDate(clientBirthDate);
				// Administrative numbers longer than 20 characters are cut to their first 20, not
				// rejected. A null number is stored as null.
				if (clientAdminNumber != null && clientAdminNumber.length() > 20) {
					client.setAdminNumber(clientAdminNumber.substring(0, 20));
				}
				else {
					client.setAdminNumber(clientAdminNumber);
				}
			}
			// The client fields are filled in before addClient, which adds the department, room or
			// distribution point and then creates the record.
			addClient(cust, client, legacyDepartmentNumber, roomNumber);
		}
		else if (removeClient) {
			removeClient(cust, client);
		}
		else {
			updateClient(eventID, cust, client, legacyDepartmentNumber, roomNumber, dateInactive, deceasedDate, remark);
		}
	}
	
	/**
	 * When it comes to an A01 or an A04 message
	 * 
	 * @param client : this is of type ClientResident or ClientPrivatePerson 
	 * @param legacyDepartmentNumber
	 * @param roomNumber
	 */
	private void addClient(Customer cust, Client client, String legacyDepartmentNumber, String roomNumber) throws HL7Exception, ServerArchipelException {
		
		String errMsg = "";
		
		//check if valid department number:
		Department department = pdDepartment.getDepartmentByNumber(cust.getID(), legacyDepartmentNumber);
		if (department == null) {
			errMsg = res.getString("msgDepartment") + SPACE + legacyDepartmentNumber + SPACE + res.getString("msgOfCustomer") + SPACE + cust.getName() 
					+ SPACE + res.getString("msgDoesNotExists") + SPACE + res.getString("msgFileNotImported");
			throw new HL7Exception(errMsg);
		}
		
		//determine Client in function of customerclients
		Client c = null;
		if (cust.getCustomerResidentialSettings().getCustomerClients() == 0) {
			// This cast holds only because processHL7Message used the same CustomerClients value
			// to create a ClientResident.
			ClientResident cr = (ClientResident)client;
			
			//check if valid room number:
			DepartmentRoom dr = null;
			if (roomNumber == null || roomNumber.trim().equalsIgnoreCase("")) {
				throw new HL7Exception(res.getString("msgEmptyDepartmentRoom"));
			}
			// The length is checked on the trimmed value, but the untrimmed roomNumber is what
			// gets looked up and stored.
			if (roomNumber.trim().length() > 12) {
				throw new HL7Exception(res.getString("msgDepartmentRoomLength12"));
			}
			//room number has been filled in, check if already present, else add:
			dr = pdDepartmentRoom.getDepartmentByNumber(department.getID(), roomNumber);
			// An unknown room is created automatically on the department's first active
			// distribution point. The message fails only if the department has no such point.
			if (dr == null) {
				//get first dipoint on this ward! (allowInactive == false)
				long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(department.getID(), false);
				if (dipID <= 0) {
					errMsg = res.getString("msgDistributionPointFor") + SPACE + res.getString("msgDepartment") + SPACE + legacyDepartmentNumber + SPACE
						+ res.getString("msgOfCustomer") + SPACE + cust.getName() + SPACE + res.getString("msgCouldNotBeFound") + SPACE + res.getString("msgFileNotImported");
					throw new HL7Exception(errMsg);
				}
				DistributionPoint dip = new DistributionPoint(dipID);
				dr = new DepartmentRoom();
				dr.setDepartment(department);
				dr.setDistributionPoint(dip);
				dr.setRoomNumber(roomNumber);
				dr.setActive(true);
				dr.setID(pdDepartmentRoom.create(dr));
			}
			cr.setLabelName(client.getName());
			//do nothing here when it comes to dateActive and dateInactive
			cr.setClientCategory(null);
			cr.setDepartmentRoom(dr);
			cr.setLaundryServicesParticipant(true);
			c = cr;
		}
		else {
			ClientPrivatePerson cp = (ClientPrivatePerson)client;
			
			//get first dipoint of department! (allowInactive == false)
			long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(department.getID(), false);
			if (dipID <= 0) {
				errMsg = res.getString("msgDistributionPointFor") + SPACE + res.getString("msgDepartment") + SPACE + legacyDepartmentNumber + SPACE
					+ res.getString("msgOfCustomer") + SPACE + cust.getName() + SPACE + res.getString("msgCouldNotBeFound") + SPACE + res.getString("msgFileNotImported");
				throw new HL7Exception(errMsg);
			}
			DistributionPoint dip = new DistributionPoint(dipID);
			cp.setDistributionPoint(dip);
			cp.setDeliveryPoint(null);
			c = cp;
		}
		//create dummy ClientBillingInfo object to satisfy create method:
		c.setBillingInfo(createDummyBillingInfo());

		pdClient.create(c);
	}
	
	/**
	 * creates a dummy ClientBillingInfo object, used to call the create method of the pdClient.
	 * @return an empty ClientBillingInfo
	 */
	private ClientBillingInfo createDummyBillingInfo() {
		ClientBillingInfo cbi = new ClientBillingInfo();
		return cbi;
	}
	
	/**
	 * removes the Client
	 *
	 * @param client : this is of type ClientResident or ClientPrivatePerson
	 */
	private void removeClient(Customer cust, Client client) throws HL7Exception, ServerArchipelException {
		pdClient.remove(client.getID());
	}
	
	/**
	 * updates the Client. This can be on event id A02, A08, A03, A21 or A22.
	 * 
	 * @param client : this is of type ClientResident or ClientPrivatePerson
	 *
	 */
	private void updateClient(String eventID, Customer cust, Client client, String legacyDepartmentNumber, String roomNumber, 
				Date dateInactive, java.sql.Date deceseadDate, String remark
				) throws HL7Exception, ServerArchipelException {
		
		String errMsg = "";
		
		// A02 and A08 move the client to a new department. For residents this is done through a
		// room, which is created if needed; for private persons it is done through the
		// department's first active distribution point.
		if (eventID.equals("A02") || eventID.equals("A08")) {
			
			//check if valid ward number:
			Department department = pdDepartment.getDepartmentByNumber(cust.getID(), legacyDepartmentNumber);
			if (department == null) {
				errMsg = res.getString("msgDepartment") + SPACE + legacyDepartmentNumber + SPACE + res.getString("msgOfCustomer") + SPACE + cust.getName() 
						+ SPACE + res.getString("msgDoesNotExists") + SPACE + res.getString("msgFileNotImported");
				throw new HL7Exception(errMsg);
			}
			
			//update with new ward
			if (cust.getCustomerResidentialSettings().getCustomerClients() == 0) {
				//check if valid room number:
				DepartmentRoom dr = null;
				if (roomNumber == null || roomNumber.trim().equalsIgnoreCase("")) {
					throw new HL7Exception(res.getString("msgEmptyDepartmentRoom"));
				}
				if (roomNumber.trim().length() > 12) {
					throw new HL7Exception(res.getString("msgDepartmentRoomLength12"));
				}
				//room number has been filled in, check if already present, else add:
				dr = pdDepartmentRoom.getDepartmentByNumber(department.getID(), roomNumber);
				if (dr == null) {
					//get first dipoint on this ward:
					long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(department.getID(), false);
					if (dipID <= 0) {
						errMsg = res.getString("msgDistributionPointFor") + SPACE + res.getString("msgDepartment") + SPACE + legacyDepartmentNumber + SPACE
							+ res.getString("msgOfCustomer") + SPACE + cust.getName() + SPACE + res.getString("msgCouldNotBeFound") + SPACE + res.getString("msgFileNotImported");
						throw new HL7Exception(errMsg);
					}
					DistributionPoint dip = new DistributionPoint(dipID);
					dr = new DepartmentRoom();
					dr.setDepartment(department);
					dr.setDistributionPoint(dip);
					dr.setRoomNumber(roomNumber);
					dr.setActive(true);
					dr.setID(pdDepartmentRoom.create(dr));
				}
				pdClient.updateForHL7DepartmentRoom(client.getID(), dr.getID());
			}
			else {
				//get first dipoint of department! (allowInactive == false)
				long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(department.getID(), false);
				if (dipID <= 0) {
					errMsg = res.getString("msgDistributionPointFor") + SPACE + res.getString("msgDepartment") + SPACE + legacyDepartmentNumber + SPACE
						+ res.getString("msgOfCustomer") + SPACE + cust.getName() + SPACE + res.getString("msgCouldNotBeFound") + SPACE + res.getString("msgFileNotImported");
					throw new HL7Exception(errMsg);
				}
				// The -1 fills the third argument of updateForHL7DistributionPoint.
				pdClient.updateForHL7DistributionPoint(client.getID(), dipID, -1L);
			}
		}
		if (eventID.equals("A03")) {
			pdClient.updateForHL7ClientEndDate(client.getID(), dateInactive, deceseadDate);
		}
		if (eventID.equals("A21")) {
			pdClient.updateForHL7EndDateAndRemark(client.getID(), dateInactive, remark);
		}
		if (eventID.equals("A22")) {
			// A22 resets the end date to the application's maximum date and passes null as the
			// remark.
			pdClient.updateForHL7EndDateAndRemark(client.getID(), ABSUtil.getABSMaxDate(), null);
		}
	}
}
