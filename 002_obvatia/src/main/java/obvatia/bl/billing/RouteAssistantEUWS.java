package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.bl.scan.ScanService;
import obvatia.bl.webservice.LinenAssist.ByteBaseArray;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import obvatia.util.XMLHelper;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class RouteAssistantEUWS extends RouteAssistantBasicWebServices {
    /**
     * Transaction type IDs carried by each imported transaction. The import methods test ranges
     * over them, such as STOPTRANS_ARRIVED to STOPTRANS_UND (3 to 5) for storing the stop and
     * DELTRANS_VIZITPROOF (9) upward for reading the stop ID, so the numeric order is part of the
     * logic.
     */
    private static final int ROUTETRANS_START = 1;
    private static final int ROUTETRANS_END = 2;
    private static final int STOPTRANS_ARRIVED = 3;
    private static final int STOPTRANS_DEPART = 4;
    private static final int STOPTRANS_UND = 5;
    private static final int STOPTRANS_NEW = 6;
    private static final int STOPTRANS_CALLNEW = 7;
    private static final int STOPTRANS_CALLUPD = 8;
    private static final int DELTRANS_VIZITPROOF = 9;
    private static final int STOPTRANS_SIGN = 10;
    private static final int STOPTRANS_TMPNEW = 11;
    private static final int STOPTRANS_GPS = 12;
    private static final int STOPTRANS_SOILSCAN = 13;
	private static final int STOPTRANS_SOILCOUNT = 14;
	private static final int STOPTRANS_SIGNSCAN = 15;

	/**
	 * Debug dump of the call and stop arrays received with an import; it returns at once when
	 * debugLevel is 0 or below. It logs which arrays are null or empty, then a length-mismatch
	 * warning and the joined IDs for each pair; the byte arrays themselves are never written.
	 */
	protected void writeInLogCallStop(String[] callID, String[] stopID, byte[][] voice, byte[][] signature) throws Exception {
		if (debugLevel <= 0)
			return;

		if ((callID == null) || (callID.length <= 0))
			writeInLog("no imported callID array strings  ",
					5);

		if ((voice == null) || (voice.length <= 0))
			writeInLog("no imported voice array bytes  ",
					5);

		if ((stopID == null) || (stopID.length <= 0))
			writeInLog("no imported stopID array strings  ",
					5);

		if ((signature == null) || (signature.length <= 0))
			writeInLog("no imported signature array bytes  ",
					5);


		// Call IDs are listed only when both callID and voice are present; any other combination
		// logs only the empty-array lines above.
		if ((callID == null) || (voice == null))
		{
			//do nothing
		}
		else
		{

		ByteBaseArray voiceCurrent = null;
		String callStr = "";
		// A length mismatch is only logged and the IDs are still listed; nothing is rejected here.
		if (voice.length != callID.length)
		{
			writeInLog(
					"data imported : callID array strings does not have the same length with voice array bytes "
							,5);
		}
		// Each ID is passed with a comma separator to ABSUtil.concatenateStringsToStringBuilder,
		// which builds one log line holding all call IDs.
		StringBuilder result = new StringBuilder("");
		for (int d = 0; d < callID.length; d++)
		{
			ABSUtil.concatenateStringsToStringBuilder(result, callID[d], ",  " );
		}
		callStr = callStr + result.toString();
		writeInLog("data imported : callID array strings : " + callStr,
				5);
		}
		// Same dump for stop IDs, written only when both stopID and signature are present and
		// preceded by a blank log line.
		if ((stopID == null) || (signature == null))
		{
			//do nothing
		}
		else
		{
			log.write("");
			
			ByteBaseArray voiceCurrent = null;
			String stopStr = "";
		
			if (signature.length != stopID.length)
			{
				writeInLog(
						"data imported : stopID array strings does not have the same length with signature array bytes!! "
								,5);
			}
			StringBuilder result = new StringBuilder("");
			for (int d = 0; d < stopID.length; d++)
			{
				ABSUtil.concatenateStringsToStringBuilder(result, stopID[d], ",  " );
			}
			stopStr = stopStr + result.toString();
			writeInLog("data imported : stopID array strings : " + stopStr,
					5);
		}
	}

	/**
	 * returns String representation for xml stream. configuration xml
	 */
	
	public String getConfigXML(Plant plant)
			throws ServerArchipelException {
		// The result always starts with headerXML. The Config attributes come from the plant, its
		// address and the instance settings, with each boolean rendered as Y or N; if any getter
		// fails, the catch below leaves only the header.
		String result = headerXML;
		try {
			result = result + "<Config" 	
					+ this.getNameValue("Plant", plant.getCode())
					+ this.getNameValue("Name", plant.getName())
					+ this.getNameValue("Address",
							plant.getAddress().getStreet())
					+ this.getNameValue("Zip",
							plant.getAddress().getZipCode())
					+ this.getNameValue("City", plant.getAddress().getCity())
					+ this.getNameValue("Phone", plant.getPhoneNo())
					+ this.getNameValue("Fax", plant.getFaxNo())
					+ this.getNameValue("SyncTimer", this.syncTimer)
					+ this.getNameValue("AutoSyncStop", (autoSyncStop ? "Y" : "N"))
					+ this.getNameValue("AutoSyncRoute", (autoSyncRoute ? "Y" : "N"))
					+ this.getNameValue("Laundry", laundryCode)
					+ this.getNameValue("GarmentOrdering", (garmentOrdering ? "Y" : "N"))
					+ this.getNameValue("VoiceRecord", (voiceRecord ? "Y" : "N")) 
					+ this.getNameValue("DefaultWearerNr", defaultWearerNr) 
					+ this.getNameValue("EditDelQty", (editDelQty ? "Y" : "N")) //edit of delivered qty on RA side allowed
					+ ">";
		
			// One Len child for each distinct ID-code length returned for the plant; a null or
			// empty list still yields an empty IDCodeLengths element.
			result = result + "<IDCodeLengths>";
		    ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(),1);
		    
		    StringBuilder resultLen = new StringBuilder("");
		    if (lengthsID != null && lengthsID.size() != 0)
			{
				Iterator it = lengthsID.iterator();
				while (it.hasNext()) {
					Integer lengthID = (Integer) it.next();
					ABSUtil.concatenateStringsToStringBuilder(resultLen, "<Len>" + lengthID + "</Len>");
				}
			}
			result = result + resultLen.toString();
			result = result + "</IDCodeLengths>";
			
			result = result + "</Config>";
		
		} catch (Exception e) {
			// A failure is logged together with its exception, and the string built so far is
			// returned, which may lack the closing IDCodeLengths and Config tags.
			writeInLog("Error when build configXML String ! "
					+ e.getMessage(), 3,
					e);
		}
		return result;
	}

	/**
	 * returns reason codes String representation for xml stream.
	 */
	
	public String getAdjReasonXML(Plant plant) throws ServerArchipelException {
		// Same pattern as getConfigXML: the header, one wrapping element, one child per record,
		// and the partial string returned after a logged error.
		String result = headerXML;
		try {
			// Only reason codes that have both exportToHandHeld and exporttoRA equal to Y are
			// exported; both conditions go into one SelectionCriteria.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("exportToHandHeld", 1, "Y",
					9);
			sc.addCondition("exporttoRA", 1, "Y",
					9);
			ArrayList reasonCodeList = 
					pdReasoncode1.getCollection(sc);			
			result = result + "<AdjReasons>";
			Iterator it = reasonCodeList.iterator();
			
			StringBuilder resultAdj = new StringBuilder("");
			while (it.hasNext()) {
				ReasonCode reasonCode = (ReasonCode) it.next();
				// Desc is the description in the plant's language, or empty when there is none.
				// Undeliver reflects isCustomerUndelivered and Order reflects isGarmentReason,
				// each as Y or N.
				ABSUtil.concatenateStringsToStringBuilder(resultAdj, 
					"<AdjReason",
					this.getNameValue("ID", String.valueOf(reasonCode.getID())),
					this.getNameValue("Desc", (reasonCode
							.getDescription(plant.getLanguage()) != null) ? reasonCode
							.getDescription(plant.getLanguage())
							.getDescription()
							: ""),
					this.getNameValue("Undeliver", (reasonCode
							.isCustomerUndelivered() ? "Y" : "N")),
					this.getNameValue("Order", (reasonCode.isGarmentReason() ? "Y"
							: "N")) , "/>");
			}
			result = result + resultAdj.toString();
			result = result + "</AdjReasons>";
		} catch (Exception ex) {
			writeInLog("Error when build AdjReasonXML String ! "
					+ ex.getMessage(), 3,
					ex);
		}
		return result;
	}


	/**
	 * returns provision groups String representation for xml stream.
	 */
	
	public String getProvisionGroupsXML() throws ServerArchipelException {
		// getCollection is called with null criteria. The ID attribute carries the group code, not
		// a numeric ID, and unlike the neighbouring builders the error log here is written without
		// the exception object.
		String result = headerXML;
		try {
			ArrayList pgList = pdProvisionGroup
					.getCollection(null);
			result = result + "<ProvisionGroups>";
			Iterator it = pgList.iterator();
			
			StringBuilder resultProvisionGroup = new StringBuilder("");
			while (it.hasNext()) {
				ProvisionGroup provisionGroup = (ProvisionGroup) it.next();
				ABSUtil.concatenateStringsToStringBuilder(resultProvisionGroup,
						"<Grp",
						this.getNameValue("ID", provisionGroup
								.getCode()),
						this.getNameValue("Desc", provisionGroup
								.getDescription()) ,"/>");
			}
			result = result + resultProvisionGroup.toString();
			result = result + "</ProvisionGroups>";
		} catch (Exception ex) {
			writeInLog(
					"Error when build ProvisionGroupsXML String ! "
							+ ex.getMessage(),
					3);
		}
		return result;
	}

	/**
	 * returns contact categories String representation for xml stream.
	 */
	
	public String getContractCategoriesXML(Plant plant) throws ServerArchipelException {
		// A null collection gives an empty ContactCategories element after the header.
		String result = headerXML;
		try {
			result = result + "<ContactCategories>";
			ArrayList contactCategories = pdContactCategory
					.getCollection(null);
			StringBuilder resultCC = new StringBuilder("");
			if (contactCategories != null) {
				Iterator it = contactCategories.iterator();

				while (it.hasNext()) {
					ContactCategory cc = (ContactCategory) it.next();
					// A category with no description in the plant's language is skipped entirely,
					// so no entry with an empty label is sent.
					if (cc.getDescription(plant.getLanguage()) == null)
						continue;
					ABSUtil.concatenateStringsToStringBuilder(resultCC, "<ContactCategory");
					ABSUtil.concatenateStringsToStringBuilder(resultCC,
							this.getNameValue("Code", cc.getCode()),
							this.getNameValue("Description",
									(cc.getDescription(plant.getLanguage()) != null) ? cc
											.getDescription(
													plant.getLanguage())
											.getDescription()
											: ""), "/>");
				}
			}
			result = result + resultCC.toString();
			result = result + "</ContactCategories>";
		} catch (Exception ex) {
			writeInLog("Error when build ContractCategoriesXML String ! "
					+ ex.getMessage(), 3);
		}
		return result;
	}
	
	
	/**
	 * returns calls list String representation for xml stream.
	 */
	
	public String getCallXML(ArrayList callList) throws Exception {
		// Each call becomes its own CallData element wrapping one Call. For calls that passed
		// through getStopRouteIDXML, the ID has been replaced by the call number, so CallID
		// carries that number.
		String result = headerXML;
		try {
			result = result + "<ImportData>";
			// A null or empty list still yields an empty ImportData element after the header.
			if ((callList == null) || callList.size() == 0) {
			} else {
				Iterator it = callList.iterator();
				while (it.hasNext()) {
					Contact call = (Contact) it.next();
					// NewDate is formatted with sdf and must be non-null. Person is the contact
					// person number or empty, and Category is the category code or empty.
					result = result + "<CallData" 
							+ this.getNameValue("CallID", call.getID())
							+ "><Calls><Call"
							+ this.getNameValue("NewDate", sdf.format(call.getNewDate()))
							+ this.getNameValue("Person",
									(call.getContactPerson() == null) ? "" : call.getContactPerson().getContactPersonNumber()+"")
							+ this.getNameValue("Category", (call.getContactCategory() != null) ? call.getContactCategory().getCode() : "")
							+ this.getNameValue("Status", call.getStatus())
							+  this.getNameValue("Notes", call.getContactNotes())
							+ this.getNameValue("FollowupNotes", call.getFollowUpNotes())
							+ "/></Calls></CallData>";
				}
			}
		
			result = result + "</ImportData>";
		} catch (Exception ex) {
			writeInLog("Error when build CallXML String ! " + ex.getMessage(),
					3);
		}
		return result;
	}

	/**
	 * Counts the stops that carry a reason code, which is how an undelivered stop is marked here;
	 * null or empty input gives 0. Example: three stops of which one has a reason code give 1.
	 */
	protected int getUndeliveredStops(ArrayList stops) {
		int result = 0;

		if ((stops == null) || (stops.size() == 0))
			return result;

		Iterator it = stops.iterator();
		while (it.hasNext()) {
			Stop s = (Stop) it.next();
			if (s.getReasonCode() != null)
				result++;
		}
		return result;
	}

	/**
	 * retrieves from db business hours for every stop on the route control
	 * object and fills bussHrsList
	 * 
	 * @throws ServerArchipelException
	 */
	protected void fillBussHrs(ArrayList stops) throws ServerArchipelException {
		// Adds one delivery point to bussHrsList for each stop that has opening hours. This method
		// appends to the list without clearing it; getBussHrsXML reads it afterwards.
		if ((stops == null) || (stops.size() == 0))
			return;
		DeliveryPoint dp;

		try {
			Iterator itStops = stops.iterator();
			while (itStops.hasNext()) {
				Stop s = (Stop) itStops.next();
				 // A stop whose delivery point is null or has no opening hours adds nothing, so
				 // getBussHrsXML can iterate each entry's hours without checks.
				 dp = pdRouteStop.getBussHrsPerStop(s);
				if ((dp != null) && (dp.getOpeningHours() != null)
						&& (dp.getOpeningHours().size() != 0))
				{
					 // The delivery point's code is overwritten with the stop ID so that
					 // getBussHrsXML can emit it as the StopID attribute.
					 dp.setCode(String.valueOf(s.getID()));//set the stop id in deliverPoint's code
					 bussHrsList.add(dp);
				}
			}
		} catch (Exception e) {
			writeInLog("Error when build BussHrXML String ! " + e.getMessage(),
					3);
		}
	}

	/**
	 * build the string to export for business hours informations.
	 */
	protected String getBussHrsXML() {
		// Default variant that wraps the entries in an ImportData element.
		return getBussHrsXML(true);
	}

	/**
	 * build the string to export for business hours informations.
	 */
	protected String getBussHrsXML(boolean addHeaderStr) {
		// With addHeaderStr false only the BussHoursData fragments are returned, for a caller that
		// supplies its own wrapper.
		String result = "";
		if (addHeaderStr)
			result = "<ImportData>";

		Iterator itBHrs = bussHrsList.iterator();
		StringBuilder resultDelPoint = null;
		while (itBHrs.hasNext()) {
			DeliveryPoint dp = (DeliveryPoint) itBHrs.next();
			// A fresh builder for each delivery point. The Hrs element carries the break start and
			// end formatted with tf, or empty values when they are unset.
			resultDelPoint = new StringBuilder("");
			ABSUtil.concatenateStringsToStringBuilder(resultDelPoint,
						"<BussHoursData ", this.getNameValue("StopID", dp
							.getCode()), ">"  ,"<BussHrs> " ,      "<Hrs"
					+ this.getNameValue("BreakStart",
							(dp.getBreakStartTime() == null) ? "" : tf.format(dp.getBreakStartTime()))
					+ this.getNameValue("BreakEnd",
							(dp.getBreakEndTime() == null) ? "" : tf.format(dp.getBreakEndTime())) + ">" );
			
			// getOpeningHours() is not null-checked here; fillBussHrs only adds delivery points
			// whose hours list is non-empty.
			Iterator itDPH = dp.getOpeningHours().iterator();
			while (itDPH.hasNext()) {
				DeliveryPointOpeningHour dph = (DeliveryPointOpeningHour) itDPH
						.next();
				// Start is always formatted, while End may be empty. Day is the ID of the opening
				// hour's day.
				ABSUtil.concatenateStringsToStringBuilder(resultDelPoint,
				"<Day",
							this.getNameValue("Day", dph.getDay().getID()),
							this.getNameValue("Start", tf.format(dph.getStartTime())),
							this.getNameValue("End",
									(dph.getEndTime() == null) ? "" : tf.format(dph.getEndTime())),
			"/>" );
			}
			result = result + resultDelPoint.toString();
			result = result + "</Hrs>";
			result = result + "</BussHrs></BussHoursData> ";
		}

		if (addHeaderStr)
			result = result + "</ImportData>";
		return result;
	}

	/**
	 * returns route control String representation for xml stream.
	 */
	
	protected String getRouteControlXML(RouteControl rc, ArrayList stops) throws ServerArchipelException {
		// result is assigned only once the whole expression is built, so any exception leaves it
		// empty.
		String result = "";
		try {
			// Status is 0 until the route control has a start time and 1 after. Driver is 0 and
			// DriverName is empty when no driver is set. With five stops, of which two arrived
			// without a reason code and one has a reason code, TotalStops is 5, VisitedStops is 2
			// and UndeliverStops is 1.
			result = "<Route"
					+ getNameValue("ID", String.valueOf(rc.getID())) 
					+ this.getNameValue("Date",
							sdf.format(rc.getDrivingDate()))
					+ this.getNameValue("Number", rc.getRoute()
							.getRouteNumber())
					+ this.getNameValue("Desc", rc.getRoute().getDescription())
					+ this.getNameValue("Driver",
							(rc.getDriver() != null) ? Long.valueOf(
									rc.getDriver()
											.getEmployeeNumber()) : 0)
					+ this
							.getNameValue("DriverName",
									(rc.getDriver() != null) ? rc.getDriver()
											.getName() : "")
					+ this.getNameValue("Truck", (rc.getTruck() != null) ? rc
							.getTruck().getCode() : "")
					+ this.getNameValue("TruckDesc",
							(rc.getTruck() != null) ? rc.getTruck()
									.getDescription() : "")
					+ this.getNameValue("Mileage", (ABSUtil.roundUp(rc.getStartMileage())))
					+ this.getNameValue("Status",
							((rc.getStartTime() == null) ? "0" : "1"))
					+ this.getNameValue("TotalStops",
							stops == null ? 0 : stops.size())
					+ this.getNameValue("VisitedStops",
							getVisitedStops(stops))
					+ this.getNameValue("UndeliverStops",
							getUndeliveredStops(stops)) + "/>";
		} catch (Exception ex) {
			writeInLog(
					"Error when build RouteControlnXML String ! "
							+ ex.getMessage(),
					3);
		}
		return result;
	}

	/**
	 * generate stops xml string export in the case of route ID
	 * 
	 * @param rc
	 * @param s
	 * @param plant
	 * @return
	 */

	public String getStopRouteIDXML(RouteControl rc, Stop s, Plant plant)
			throws ServerArchipelException {
		// Builds one Stop element with customer, contact person, instruction and status
		// attributes, followed by ContactPersons and Calls children. As a side effect, each call's
		// ID is replaced by its call number and the call is collected in callsXML.
		String result = "";
		try {

			result = "<Stop" 
					+ this.getNameValue("ID", String.valueOf(s.getID()))
					+ this.getNameValue("Number", s.getStopNumber())
					+ this.getNameValue("CustID", s.getCustomer().getID())
					+ this.getNameValue("CustNr",
							s.getCustomer().getNumber())
					+ this.getNameValue("CustName",
							s.getCustomer().getName())
					+ this.getNameValue("Addr1",
							s.getCustomer().getVisitAddress().getStreet())
					+ this.getNameValue("Addr2",
							s.getCustomer().getVisitAddress().getStreet2())
					+ this.getNameValue("Zip",
							s.getCustomer().getVisitAddress().getZipCode())
					+ this.getNameValue("City",
							s.getCustomer().getVisitAddress().getCity());

			// The CP attributes come from the route stop's contact person; without a route stop or
			// a contact person they are sent empty.
			if (s.getRouteStop() != null) {
				result = result + this.getNameValue("CPName",
								(s.getRouteStop().getContactPerson() == null) ? "" : s.getRouteStop().getContactPerson().getName())			            
						+ this.getNameValue("CPPhone",
								(s.getRouteStop().getContactPerson() == null) ? "" : s.getRouteStop().getContactPerson().getPhone())
						+ this.getNameValue("CPMobile",
								(s.getRouteStop().getContactPerson() == null) ? "" : s.getRouteStop().getContactPerson().getMobilePhone());
			} //+cp person name, cp person phone, cp person mobile phone
			else {
				result = result + this.getNameValue("CPName", "")			            
						+ this.getNameValue("CPPhone","")
						+ this.getNameValue("CPMobile", "");
			}
			// Emergency is N only when the status is not 3 and a route stop exists. For example, a
			// stop with status 3, or a stop with no route stop, is sent as Y.
			result = result  
					+ this.getNameValue("DeliveryInstr", s.getRouteListInstructions())
					+ this.getNameValue("DrivingInstr",
							s.getCustomer().getCustomerRouteInfo().getRouteDescription())
					+ this.getNameValue("SatisfacSurvey", (s.isSatisfacSurvey() ? "Y" : "N"))
					+ this.getNameValue("SignatureReq", (s.getCustomer().isSignatureRequired() ? "Y" : "N"))
					+ this.getNameValue("LockerMgmnt", (s.getCustomer().isLockerManagement() ? "Y" : "N")) //locker management
					+ this.getNameValue("Emergency", ((s.getStatus()!=3 && s.getRouteStop()!=null)? "N" : "Y"))
					+ this.getNameValue("CustomerRanking", (s
									.getCustomer()
									.getCustomerRanking() == null ? ""
									: s.getCustomer().getCustomerRanking()
											.getRanking()));

			// A reason code takes precedence over an arrival time: an undelivered stop gets status
			// 2 even though it also has an arrival time, an arrived stop gets 1, and any other
			// stop gets 0.
			if (s.getReasonCode() != null) {
				result = result + this.getNameValue("Status", 2);
			} else if (s.getArrivalTime() != null) {
				result = result + this.getNameValue("Status", 1);
			} else {
				result = result + this.getNameValue("Status", 0);
			}

			// A stop without a route stop is sent with stop type 4; any other stop uses its route
			// stop's type.
			if (s.getRouteStop() == null) {
				result = result + this.getNameValue("StopType", 4);
			} else
				result = result + this.getNameValue("StopType", s.getRouteStop().getStopType()); //system constant for stop type

			// DelNote is the inverse of the customer's suppress-print flag.
			result = result + this.getNameValue("DelNote", (s.getCustomer().isSuppressPrintDelNote() ? "N" : "Y"));
			result = result + ">";

			//contactPersons of the stop
			result = result + "<ContactPersons>";
			// A contact person whose function has no description in the plant's language is sent
			// with an empty Function.
			ArrayList cpList = s.getContactPersons();		
			StringBuilder resultContactPerson = new StringBuilder("");
			if (cpList != null && cpList.size() > 0)
			{
				Iterator itCP = cpList.iterator();
				 while (itCP.hasNext()) {
					 ContactPerson cp = (ContactPerson) itCP.next();
					 ABSUtil.concatenateStringsToStringBuilder(resultContactPerson, 
						"<ContactPerson" ,this.getNameValue("Number", cp.getContactPersonNumber()),
						this.getNameValue("Name", cp.getName()),
						this.getNameValue("Function",
								cp.getContactPersonFunction()
								.getDescription(plant.getLanguage()) != null ? cp.getContactPersonFunction()
								.getDescription(plant.getLanguage()).getDescription() : "")
						, "/>");
				 }
			}
			result = result + resultContactPerson.toString();
			result = result + "</ContactPersons>";
		
			
			//calls that belongs to the stop
			result = result + "<Calls>";
			ArrayList callList = s.getCalls();		
			StringBuilder resultCall = new StringBuilder("");
			if (callList != null && callList.size() > 0)
			{
				Iterator itCall = callList.iterator();
				 while (itCall.hasNext()) {
					 Contact call = (Contact) itCall.next();
					 // The ID is replaced by the call number, so both the call's ID and the Call
					 // element below carry the call number.
					 call.setID(call.getCallNumber());//remember the callNumber in ID -- needed on export
					 // callsXML collects calls across all stops. A call that contains already
					 // reports is not added again, so it is listed once even when several stops
					 // refer to it.
					 if (! this.callsXML.contains(call))//if it is not in the list of calls 
					 //to be exported for all stops --> add it to the list!
					 {
						 this.callsXML.add(call);
					 }
					 ABSUtil.concatenateStringsToStringBuilder(resultCall, 
					 "<Call", this.getNameValue("ID", call.getCallNumber()),		
					 "/>"); 	
				 }
			}
			 result = result + resultCall.toString();
			result = result + "</Calls></Stop>";
		} catch (Exception ex) {
			// On any failure the partial element is discarded and an empty string is returned, so
			// the caller never gets a half-built Stop.
			result = "";
			writeInLog(
					"Error when build RouteControlnXML String ! "
							+ ex.getMessage(),
					3);
		}
		return result;
	}
	
	/**
	 * number of visited stops for the current route control
	 */
	protected int getVisitedStops(ArrayList stops) {
		// A stop counts as visited when it has an arrival time and no reason code. Undeliverable
		// stops also receive an arrival time on import, so the reason-code check keeps them out of
		// the count.
		int result = 0;
		if ((stops == null) || (stops.size() == 0))
			return result;
		Stop s;
		Iterator it = stops.iterator();
		while (it.hasNext()) {
			 s = (Stop) it.next();
			if ((s.getArrivalTime() != null)
					&& (s.getReasonCode() == null)) {
				result++;
			}
		}
		return result;
	}
	
	
	/**
	 * import data from pocketpc for all transactions to the server database
	 * 
	 * 
	 * @param args
	 * @return imported xml text
	 */

	protected String importSyncTrans(Plant plant, String mobileCode, String args)
			throws Exception {
		// The raw argument is replaced by whatever getImportText returns for the plant and mobile
		// code. At debugLevel 1 or more, a non-empty result is logged with the current time before
		// it is returned.
		args = getImportText(args, plant, mobileCode);
		if (debugLevel >= 1 && (!(args.equals(""))))
			{
				log.write("");
				Timestamp today = new Timestamp(System
						.currentTimeMillis());
				this.writeInLog("data imported at  "
						+ sdftLog.format(today)
						+ "  xml string :" + args,
						5);
			}

		return (args);
	}
	
	/**
	 * create call transaction for the current stop
	 * 
	 * 
	 * @param stop
	 * @param callID
	 * @param person
	 * @param category
	 * @param status
	 * @param notes
	 * @param callListID
	 * @param voice
	 * @param callsWav
	 * @return true
	 */

	protected boolean addCallTrans(Stop stop, String callID,
			String person, String category, String status,
			String notes, String[] callListID, byte[][] voice, ArrayList callsWav)
			throws Exception {
		// Creates a new Contact for a call opened at this stop. A failed lookup of the category,
		// contact person or follow-up user is logged and the call is still created without that
		// field; even a failed create is only logged, and the method returns true.
		log.write("add new call: stopID=" + stop.getID() + " callID="
				+ callID + " person=" + person
				+ " category=" + category + " status=" + status + " notes="
				+ notes);

		byte[] voiceCurrent = null;

		for (int d = 0; (callListID != null && d < callListID.length); d++)
			if (callListID[d].equals(callID))
				{
					voiceCurrent = voice[d];
					break;
				}
		
		// The voice actually stored is the one getCurrentVoice finds in callsWav by call number.
		// When callsWav is null this is null, and no ContactWav is written.
		voiceCurrent = getCurrentVoice(callsWav, callID);

		Contact contact = new Contact();
		String msgError = "load routecontrol:  routeControlID= "
				+ stop.getRouteControl().getID()
				+ " for transaction ID = 7";

		pdRouteControl
				.loadInfo(stop.getRouteControl());

		pdCustomer.loadInfo(stop.getCustomer());
		
		// The customer and its default business unit are loaded first, because the unit code names
		// the sequence used below.
		pdBusinessUnit.loadInfo(stop.getCustomer().getDefaultBU());

		BusinessUnit bu = stop.getCustomer().getDefaultBU();
		log.write("bu determined for call is : for customer number "+ stop.getCustomer() + " default BU "+ bu.getCode() );
		
		// Call numbers come from a per-unit sequence, SEQ_CONTACTMGR_ followed by the business
		// unit code, so each unit numbers its calls independently.
		long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_"+bu.getCode());
		contact.setCallNumber(callNumber);
		contact.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
		contact.setNewDate(stop.getRouteControl().getDrivingDate());

		// The follow-up date starts at ABSUtil's maximum timestamp, and the in-progress and close
		// dates below use the maximum date unless the status sets them.
		contact.setFollowUpdate(ABSUtil.getABSMaxTimestamp());

		// status must be numeric; parseInt sits outside any try, so a bad value throws out of the
		// method. Status 3 sets the in-progress date and status 4 sets the close date to the
		// route's driving date.
		contact.setStatus(Integer.parseInt(status));
		contact.setInprogressDate((contact.getStatus() == 3) ? stop
				.getRouteControl().getDrivingDate() : ABSUtil.getABSMaxDate());
		contact.setCloseDate((contact.getStatus() == 4) ? stop.getRouteControl()
				.getDrivingDate() : ABSUtil.getABSMaxDate());

		long ccID = -1;
		try {
			// The category is resolved from its code. If the lookup throws, the error is logged
			// and the contact is created without a category.
			ccID = HelperService.getIDByCode("CONTACTCATEGORY",
					"CODE", "CONTACTCATEGORY_ID", category);
			contact.setContactCategory(new ContactCategory(
					ccID));
		} catch (Exception ex) {
			writeInLog(
					"Fail to find contact category code : abort add call transaction ID = 7"
							+ category
							+ ": exception msg : "
							+ ex.getMessage(),
					3, ex);
		}

		long cpID = -1;
		// The person is looked up only when the value is all digits, by contact person number
		// within this stop's customer. Otherwise, or on failure, cpID stays -1 and no contact
		// person is set.
		if (ABSUtil.containsJustDigits(person)) {
			try {
				msgError = "Fail to find contact person number = " + person;
				cpID = HelperService.getIDByCode(
						"CONTACTPERSON", "CONTACTPERSON_ID", "CONTACTPERSONNUMBER",
						person, "CUSTOMER_ID", Long.valueOf(stop.getCustomer().getID()));
			} catch (Exception ex) {
				writeInLog(msgError
						+ "  exception msg : " + ex.getMessage(),
						3, ex);
			}
		}

		try {
			if (cpID != -1) {
				msgError = "Fail to load contact personID = " + cpID;
				contact.setContactPerson(new ContactPerson(cpID));

				pdContactPerson.loadInfo(contact
						.getContactPerson());
				contact.setContactPersonName(contact.getContactPerson()
						.getName());
			}

			contact.setCreatedByUser(session.getSysUserProfile());

			msgError = "Fail to set route driver name ";
			// The creator name is taken from the route control's driver, not from the session user
			// set just above.
			Employee employee = pdEmployee
					.getRCDriver(stop.getRouteControl()
							.getID());
			contact.setCreatedByUserName(employee.getName());

			contact.setFollowUpByUser(null);
			contact.setFollowUpByUserName(null);
			// A new call with status 2 gets the route manager's system user as follow-up user when
			// the route has a manager. Otherwise both follow-up fields stay null.
			if (String.valueOf(2)
					.equals(status)
					&& stop.getRouteControl() != null && stop.getRouteControl().getRoute() != null) {
				pdRoute.load(stop.getRouteControl().getRoute());
				if (stop.getRouteControl().getRoute().getRouteManager() != null) {
					SysUserProfile systemUser = pdSysUserProfile
							.getSystemUserByEmployee(stop.getRouteControl().getRoute().getRouteManager()
									.getEmployeeNumber(), false);
					contact.setFollowUpByUser(systemUser);
					contact.setFollowUpByUserName(
							(systemUser != null ? systemUser.getName() : null));
				}
			}
			contact.setBusinessUnit(bu);
		} catch (Exception ex) {
			writeInLog("  exception msg : " + ex.getMessage(),
					3, ex);
		}
		contact.setContactNotes(notes);
		contact.setShowOnRouteList(false);
		contact.setStop(stop);
		try {
			// The voice is stored under the new contact's ID only after the contact exists. A
			// failure in either create is logged, and the method still returns true.
			long idCall = pdContact.create(contact);
			if (voiceCurrent != null) {
				ContactWav wav = new ContactWav(idCall);
				wav.setContactWav(voiceCurrent);

				pdContactWav.create(wav);
			}
		} catch (Exception ex) {
			writeInLog("Fail to create contact call number "
					+ contact.getCallNumber() + " exception msg : "
					+ ex.getMessage(), 3, ex);
		}
		return true;
		
	}
	
	/**
	 * Returns the voice bytes of the first CallXML in callsWav whose call number equals callID, or
	 * null when the list is null or nothing matches.
	 */
	private byte[] getCurrentVoice(ArrayList callsWav, String callID)
	{
		if ( callsWav != null)
		{
			Iterator call = callsWav.iterator();
			while (call.hasNext())
			{
					CallXML callXML = (CallXML)call.next();
					if ( callXML.getCallNumber().equals(callID))
					{
						return callXML.getVoiceMessage();
					}
			}
		}
		
		return null;
	}

	/**
	 *update call transaction for the current stop
	 * 
	 * 
	 * @param date
	 * @param callID
	 * @param person
	 * @param category
	 * @param status
	 * @param notes
	 * @param callListID
	 * @param voice
	 * @param callsWav
	 * @return false if the call could not be loaded or stored
	 */

	protected boolean updateCallTrans(String date, 
			String callID, String person, String category,
			String status, String notes, String[] callListID, byte[][] voice, ArrayList callsWav)
			throws Exception {
		// Updates an existing call found by its call number. It returns false when the call cannot
		// be loaded or stored; category, contact person and voice failures are only logged.
		log.write("update call: callID=" + callID + " date=" + date + " person="
				+ person + " category=" + category + " status=" + status
				+ " followUpNotes=" + notes);
		byte[] voiceCurrent = null;
	
		for (int d = 0; (callListID != null && d < callListID.length); d++)
			if (callListID[d].equals(callID))
			{
				 voiceCurrent = voice[d];
				 break;
			}
		
		// As in addCallTrans, the voice comes from callsWav by call number; a null voice leaves
		// the stored voice untouched.
		voiceCurrent = getCurrentVoice(callsWav, callID);

		// date is the change date sent by the device. It becomes the follow-up, in-progress or
		// close date below, depending on the status transition.
		Date dateSql = getDateValueNode(date);

		String msgError = "fail to load call callNumber= " + callID
				+ " for transaction ID = 8";
		long id =0;
		Contact call = null;
		try {
		
			// Only ServerArchipelException is caught here. A non-numeric callID makes Long.valueOf
			// throw a NumberFormatException, which leaves the method.
			id = HelperService.getIDByCode("CONTACT",
					"CALLNUMBER", "CONTACT_ID", Long.valueOf(callID));
			call = new Contact(id);
			pdContact.load(call);
		} catch (ServerArchipelException e) {
			this.writeInLog(msgError, 3);
			return false;
		}
		// The session business unit switches to the unit of the customer's most recent stop when
		// one exists. stop may be null and is set on the call as it is.
		Stop stop = pdStop.getRecentStopForPDA(call
				.getCustomerLink().getID());
		if (stop != null) {
			session.setBusinessUnit(pdBusinessUnit
					.getBusinessUnitOfStop(stop.getID()));
			session.getCurrentBusinessUnit().setPlant(plant);
		}

		// The previous status is kept so that each date is set only on a transition. Re-sending
		// status 3 for a call already at 3 keeps its original in-progress date, while a change
		// from 1 to 3 sets that date to date.
		int prevStatus = call.getStatus();
		call.setStatus(Integer.parseInt(status));
		// Moving into status 2 sets the follow-up timestamp to date at time 0 and clears the
		// follow-up user. It then assigns the route manager's system user when the stop's route
		// has a manager.
		if (call.getStatus() == 2 && prevStatus != 2) {
			call.setFollowUpdate(ABSUtil.getSQLTimestamp(dateSql, ABSUtil
					.fromLongToTime(0L)));
			call.setFollowUpByUser(null);
			call.setFollowUpByUserName(null);
			if (String.valueOf(2)
					.equals(status)
					&& stop != null
					&& stop.getRouteControl() != null && stop.getRouteControl().getRoute() != null) {
				pdRoute.load(stop.getRouteControl().getRoute());
				if (stop.getRouteControl().getRoute().getRouteManager() != null) {
					SysUserProfile systemUser = pdSysUserProfile
							.getSystemUserByEmployee(
									stop.getRouteControl()
											.getRoute().getRouteManager()
											.getEmployeeNumber(), false);
					call.setFollowUpByUser(systemUser);
					call
							.setFollowUpByUserName(
							(systemUser != null ? systemUser
									.getName() : null));
				}
			}
		}
		if (call.getStatus() == 3 && prevStatus != 3)
			call.setInprogressDate(dateSql);
		if (call.getStatus() == 4 && prevStatus != 4)
			call.setCloseDate(dateSql);
		// An unknown category code is logged, and the call keeps its current category.
		long ccID = -1;
		try {
			ccID = HelperService.getIDByCode("CONTACTCATEGORY",
					"CODE", "CONTACTCATEGORY_ID", category);
			call.setContactCategory(new ContactCategory(
					ccID));
		} catch (Exception ex) {
			msgError = "Fail to find contact category code "
					+ category;
			writeInLog(msgError
					,3);
		}

		long cpID = -1;
		// Same digits-only rule as in addCallTrans, scoped to the call's customer. If the ID
		// lookup itself throws, the call keeps its previous contact person.
		if (ABSUtil.containsJustDigits(person)) {
			try {
				
				cpID = HelperService.getIDByCode(
						"CONTACTPERSON", "CONTACTPERSON_ID", "CONTACTPERSONNUMBER",
						person, "CUSTOMER_ID", Long.valueOf(call.getCustomerLink().getID()));
				call.setContactPerson(new ContactPerson(cpID));

				pdContactPerson.loadInfo(call
						.getContactPerson());
				call.setContactPersonName(call.getContactPerson()
						.getName());
			} catch (Exception ex) {
				msgError = "Fail to find contact person number "
						+ person;
				writeInLog(msgError
						,3);
			}
		}

		call.setFollowUpNotes(notes);

		call.setStop(stop);
		try {
			// The call is stored first. The voice is then written only into an existing ContactWav
			// loaded by the call's ID, and a failure there is logged without changing the true
			// result.
			pdContact.store(call);
			if (voiceCurrent != null)
			{
				ContactWav wav = new ContactWav(
						call.getID());
				try {
					msgError = "fail to load contact wav records on callNumber "
							+ call.getCallNumber();
					pdContactWav.load(wav);
					wav.setContactWav(voiceCurrent);
					msgError = "Fail to update contact call number "
							+ call.getCallNumber();
					pdContactWav.store(wav);
				} catch (Exception ex) {
					this.writeInLog(msgError,
							3);
				}
		
			}
		} catch (Exception ex) {
			msgError = "Fail to update contact call number "
					+ call.getCallNumber() + " exception msg : "
					+ ex.getMessage();
			this.writeInLog(msgError,
					3);
			// Only a failed store of the call itself returns false.
			return false;
		}
		return true;
	}

	/**
	 * create signature for deliveries for current stop
	 * 
	 * @param stopID
	 * @param personIdentification
	 * @param delSignatures
	 * @return false if the signature could not be stored
	 */

	protected boolean createSignature20(long stopID,
			String personIdentification, ArrayList delSignatures) throws Exception {
		// Signature path based on lists: finds this stop's SignXML in delSignatures and stores its
		// bitmap. delSignatures must not be null; processStop20Trans only calls this with a
		// non-empty list.
		log.write("create signature: stopID=" + stopID
				+ " personIdentification=" + personIdentification);
		
		byte[] signatureCurrent = null;
		
		// A linear search that stops at the first SignXML whose stop ID equals stopID. If nothing
		// matches, signFound stays false even though objXml holds the last element.
		Iterator it = delSignatures.iterator();
		
		SignXML objXml = null;
		boolean signFound = false;
		
			   while (it.hasNext())
			   {
				   objXml = (SignXML)it.next();
				   if(objXml.getStopID() == stopID)
				   {
					   signFound = true;
					   break;
				   }
			  }
		
		if(signFound && objXml != null)
		{
			signatureCurrent = objXml.getSignBmp();

			String msgError = "";
			try {
				
				InternalImage image = new InternalImage();
				// A null bitmap gives an image of size 0, and no signature is created for it.
				image.setInternalImageSize(signatureCurrent == null ? 0 : signatureCurrent.length);
				image.setInternalImageData(signatureCurrent);

				if (signatureCurrent != null)
					pdStop.createStopSignature(stopID, personIdentification, image);

			} catch (Exception ex) {
				msgError = "Fail to create/ update signature delivery for stopID "
						+ stopID;
				this.writeInLog(msgError,
						3);
				return false;
			}
			return true;
		}
		else
		{
			// A missing signature is logged as an error, but true is returned so the import does
			// not fail on it.
			this.writeInLog("create signature abort signature for stopID = " + stopID
			+ " is not filled! ", 3);
			return true;
		}

		
	}
	
	
	/**
	 * create signature for deliveries for current stop
	 * 
	 * @param stopID
	 * @param personIdentification
	 * @param stopListID
	 * @param signature
	 * @return false if the signature could not be stored
	 */

	protected boolean createSignature(long stopID,
			String personIdentification, String[] stopListID,
			byte[][] signature) throws Exception {
		// Signature path based on parallel arrays. The signature at the index of the first
		// stopListID entry equal to stopID is used, so stopListID and signature must line up.
		log.write("create signature: stopID=" + stopID
				+ " personIdentification=" + personIdentification);
		byte[] signatureCurrent = null;
		for (int d = 0; (stopListID != null && d < stopListID.length); d++)
			if (stopListID[d].equals(String.valueOf(stopID))) {
				signatureCurrent = signature[d];
				break;
			}

		String msgError = "";
		// At debugLevel 1 or more, a missing signature is logged and true is returned at once.
		// Below that level the code falls through, skips createStopSignature for the null bytes,
		// and also returns true.
		if (signatureCurrent == null && debugLevel >= 1) {
			this.writeInLog("create signature abort signature for stopID = " + stopID
					+ " is not filled! ", 3);
			return true;
		}
		try {
			
			InternalImage image = new InternalImage();
			image.setInternalImageSize(signatureCurrent == null ? 0 : signatureCurrent.length);
			image.setInternalImageData(signatureCurrent);

			if (signatureCurrent != null)
				pdStop.createStopSignature(stopID, personIdentification, image);

		} catch (Exception ex) {
			msgError = "Fail to create/ update signature delivery for stopID "
					+ stopID;
			// The failure is written both to the exception handler's log and to the route log, and
			// false is returned.
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
			this.writeInLog(msgError,
					3);
			return false;
		}
		return true;

		
	}
	
	
	

	/**
	 * create proof of visit history transaction
	 * 
	 * @param stopID
	 * @param deptCode
	 * @param consCode
	 * @param barcode
	 * @param scanYN
	 * @param dateTime
	 * @return true
	 */
	protected boolean createProffOfVisitHistory(long stopID,
			String deptCode, String consCode, String barcode,
			String scanYN, String dateTime) throws Exception {
		// Records a visit to a distribution point at this stop, identified by department and
		// consumption codes. It returns true on every path; failures are only logged.
		log.write("create proof of visit history : stopID ="+ stopID + " deptCode="+deptCode + " consPoint= "+consCode
				+ " barcode="+ barcode + " scanYN="+scanYN + " dateTime="+dateTime );
		// The department and consumption codes must be non-null and non-empty, and barcode,
		// dateTime and scanYN must be non-null; otherwise nothing is written.
		if ((deptCode != null) && (!deptCode.equals("")) && (consCode != null) && (!consCode.equals("")) && (barcode != null) && (dateTime != null) && (scanYN != null))
		{
			String strError = "";
			ProofOfVisitHistory pvh = null;
			
			long dplLink = -1;
			try {
				
				strError = "Fail to determine distribution point, it does not exist ";
				 // When no distribution point matches, -1 is logged, but the record is still built
				 // with link -1.
				 dplLink = pdDistributionPoint.getDistributionPointForPDA(stopID, getLongValueNode(deptCode), getLongValueNode(consCode));
				if (dplLink == -1) 
				{
					writeInLog(strError,
							3);
				}
			
			 strError = "Fail to create proofOfVisitHistory, check if already exits a record with the same distributionPointID = " + dplLink + " and dateTimeVisit =" + 
			 getTimestampValueNode(dateTime);
			 
			pvh = new ProofOfVisitHistory();
			// Barcodes are cut to at most 12 characters: a 15-character barcode keeps its first
			// 12, and a shorter one is kept whole.
			pvh.setBarcode(barcode.substring(0, Math.min(12, barcode.length())));
			pvh.setDistributionPointLink(new DistributionPointLink(dplLink));
			// Only the exact value Y counts as scanned; anything else, including a lowercase y, is
			// stored as not scanned.
			pvh.setScanned(scanYN.equals("Y"));
			pvh.setStop(new Stop(stopID));
			pvh.setVisitDateTime(getTimestampValueNode(dateTime));
			
			// A unique-constraint failure is treated as an existing record for the same
			// distribution point and visit time; the handler below looks up that record's ID and
			// updates it instead.
			pdProofOfVisitHistory.create(pvh);
			
			return true;
		} catch (UniqueConstrainedException uex)//record already exists
		{
			try {
				// The existing record is found by distribution point link and visit timestamp, the
				// same pair named in the error text above.
				long id = HelperService.getIDByCode("PROOFOFVISITHISTORY", "PROOFOFVISITHISTORY_ID",
						"DISTRIBUTIONPOINT_LINK_ID", String.valueOf(dplLink), "VISITDATETIME", pvh.getVisitDateTime());
				pvh.setID(id);
				pdProofOfVisitHistory.storeInfo(pvh);
				
				
			} catch (Exception upde)
			{
				strError = "Fail to update proofOfVisitHistory";
				
				ExceptionHandlerServer.handleWithLogOnly(upde, strError);
				writeInLog(strError + " " + upde.getMessage(),
						3);
			}
		} catch (Exception ex) {
			strError = "Fail to create or update proofOfVisitHistory ";
			ExceptionHandlerServer.handleWithLogOnly(ex, strError);
			writeInLog(strError + " " + ex.getMessage(),
					3);
		}
		return true;
		}
		else
		{
			log.write("no proof of visit history is created because data input is invalid : stopID = "+ stopID + "deptCode = "+deptCode +
					" ConsumptionCode ="+consCode + " barcode = "+barcode+"datetime = "+ dateTime+" scanYN = "+scanYN);
			return true;
		}
	}

	/**
	 * determine the route control of a delivery line; a negative id stands for
	 * a straight even return
	 * 
	 * @param packingNoteLineID
	 * @return loaded route control or null
	 */

	protected RouteControl getRouteControlForDel(long packingNoteLineID) throws Exception {

		// The sign of packingNoteLineID picks the source. A positive value is a packing note line.
		// A negative value is a straight even return whose ID is the absolute value, so -42 means
		// return 42. Zero is rejected with null.
		long pnlID = -1;
		long straightEvenReturnID = -1;
		String msgError = "";
		RouteControl rc = null;

		if (packingNoteLineID == 0) {
			msgError = " id of delivery transaction is empty, no import is done !";
			writeInLog(msgError, 3);
			return rc;
		}
		if (packingNoteLineID > 0)
			pnlID = packingNoteLineID;
		else
			straightEvenReturnID = Math.abs(packingNoteLineID);

		if (pnlID > 0) {// if NOT manual pickUps and deliveries

			// A null route control is logged as an error but not treated as fatal; the method then
			// returns null.
			rc = pdPackingNoteLine.getRouteControlPerPackingNoteLine(pnlID);
			if (rc != null)
			{
				writeInLog("determine route control ID = "+rc.getID()+" for packingNoteLineID = "+packingNoteLineID, 5);
			}
			else
				writeInLog("Error route control determined is null for packingNoteLineID = "+packingNoteLineID+" , processing delivery not abort, but please check the reason!!!",
						3);
				
		} else// manual deliveries for pickUps
		{
			rc = pdStraightEvenReturn.getRouteControlPerStraightEvenReturn(straightEvenReturnID);
			if (rc != null)
			{
				writeInLog(msgError, 5);
			}
            else
            	writeInLog("Error route control determined is null  for straightEvenReturnID = "+straightEvenReturnID+" , " +
						"processing delivery not abort but please check the reason!",
						5);
		}
		if (rc != null)
		{
			// A found route control is loaded before it is returned, so callers receive its
			// details.
			pdRouteControl.loadInfo(rc);
			return rc;
		}
		else
		 return null;
	}
	
	 
	/**
	 * Maps each child element of a Route node onto RouteControlXML by element name. Unknown
	 * elements are ignored, and a later element with the same name overwrites an earlier one.
	 */
	protected RouteControlXML getRouteControlXML(Node routeControlNode, String invoiceString, String callString, String signString, String plantCode, String pdaCode) throws Exception
	{
		RouteControlXML rc = new RouteControlXML();
		NodeList nodeList = routeControlNode.getChildNodes();
		for(int i=0; i<nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if ( node.getNodeName().equals("ID"))
				rc.setID(XMLHelper.getLongValue(node));
			else
			if ( node.getNodeName().equals("VoucherAmount"))
				rc.setVoucherAmount(XMLHelper.getDoubleValueNoLocalePDA(node));
			else
			if ( node.getNodeName().equals("StartTime"))
				rc.setStartTime(XMLHelper.getTimeValue(node));
			else
			if ( node.getNodeName().equals("EndTime"))
				rc.setEndTime(XMLHelper.getTimeValue(node));
			else
			if ( node.getNodeName().equals("StartMileage"))
				rc.setStartMileage(XMLHelper.getDoubleValueNoLocalePDA(node));
			else
			if ( node.getNodeName().equals("EndMileage"))
				rc.setEndMileage(XMLHelper.getDoubleValueNoLocalePDA(node));
			else
			 if ( node.getNodeName().equals("SafetyRemarks"))
				if (node.hasChildNodes())
				{
					// In this chain, the else after hasChildNodes belongs to that test and the
					// following else belongs to the SafetyRemarks test. An empty SafetyRemarks
					// therefore sets null, and the chain still continues with Date; adding braces
					// must keep that pairing.
					rc.setSafetyRemarks(node.getChildNodes().item(0).getNodeValue());
				}
				else
					rc.setSafetyRemarks(null);
			else
			if ( node.getNodeName().equals("Date"))
				rc.setDateRoute(XMLHelper.getDateValue(node));
			else
			if ( node.getNodeName().equals("Stops")){
				
				NodeList stopNodeList = node.getChildNodes();
				// Only Stop children are parsed, so other child nodes such as whitespace text are
				// skipped. The list is sized to the child count as a capacity only.
				rc.setAllStops(new ArrayList<StopXML>(stopNodeList.getLength()));
				for(int j=0; j<stopNodeList.getLength(); j++){
					Node stopNode = stopNodeList.item(j);
					if(stopNode != null && stopNode.getNodeName().equals("Stop"))
					{
						// isUsedZip selects the parser for the short element names; otherwise the
						// long names read by getStopXML apply.
						if(isUsedZip())
							rc.getAllStops().add(getStopZipXML(stopNode, invoiceString, callString, signString, plantCode, pdaCode));
						else
							rc.getAllStops().add(getStopXML(stopNode, invoiceString, callString, signString, plantCode, pdaCode));
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Stop parser for short names: AT, DT, TM, VM, SR, Invs with Inv, and Cs with C correspond to
	 * the long names in getStopXML and fill the same StopXML fields.
	 */
	protected StopXML getStopZipXML(Node stopNode, String invoiceString, String callString, String signString, String plantCode, String pdaCode) throws Exception
	{
		StopXML stop = new StopXML();
		NodeList nodeList = stopNode.getChildNodes();
		boolean bIsSignatureRequired = false;
		for(int i=0; i<nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if ( node.getNodeName().equals("ID"))
				stop.setID(XMLHelper.getLongValue(node));
			else
			if ( node.getNodeName().equals("CustID"))
				stop.setCustID(XMLHelper.getLongValue(node));
			else
			if ( node.getNodeName().equals("AT"))
				stop.setArrivalTime(XMLHelper.getTimeValue(node));
			else
			if ( node.getNodeName().equals("DT"))
				stop.setDepartureTime(XMLHelper.getTimeValue(node));
			else
			if ( node.getNodeName().equals("TM"))
				stop.setTravelMinutes(XMLHelper.getIntValue(node));
			else
			if ( node.getNodeName().equals("VM"))
				stop.setVisitMinutes(XMLHelper.getIntValue(node));
			else
			if ( node.getNodeName().equals("SR")){
				if (node.hasChildNodes())
				{
					// The SR flag is read as the loop proceeds, so it applies only to Invs
					// elements that come after it. With Invs before SR, the invoices are imported
					// without their signatures.
					bIsSignatureRequired = node.getChildNodes().item(0).getNodeValue().equals("Y");
				}
			}
			else
			if ( node.getNodeName().equals("Invs")){
				
				NodeList invNodeList = node.getChildNodes();
				stop.setAllInvoices( new ArrayList<InvoiceHeaderXML> (invNodeList.getLength()));
				for(int j=0; j<invNodeList.getLength(); j++){
					Node invNode = invNodeList.item(j);
					if ( invNode != null && invNode.getNodeName().equals("Inv")){
						// The text of the Inv element is the invoice number, looked up in
						// invoiceString. A null result from importInvoiceXML is still added to the
						// list.
						stop.getAllInvoices().add(importInvoiceXML(XMLHelper.getLongValue(invNode), bIsSignatureRequired, invoiceString, signString, plantCode, pdaCode));
					}
				}
			}else
				if ( node.getNodeName().equals("Cs")){
					
					NodeList invNodeList = node.getChildNodes();
					stop.setAllCalls( new ArrayList<CallXML> (invNodeList.getLength()));
					for(int j=0; j<invNodeList.getLength(); j++){
						Node callNode = invNodeList.item(j);
						if ( callNode != null && callNode.getNodeName().equals("C")){
							// The text of each C element is a call number, resolved against
							// callString by importCallXML.
							stop.getAllCalls().add(importCallXML(XMLHelper.getStringValue(callNode), callString,  plantCode, pdaCode));
						}
					}
				}
		}
		return stop ;
	}
	
	/**
	 * Long-name counterpart of getStopZipXML; here the stop ID element is named StopID rather than
	 * ID.
	 */
	protected StopXML getStopXML(Node stopNode, String invoiceString, String callString, String signString, String plantCode, String pdaCode) throws Exception
	{
		StopXML stop = new StopXML();
		NodeList nodeList = stopNode.getChildNodes();
		boolean bIsSignatureRequired = false;
		for(int i=0; i<nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if ( node.getNodeName().equals("StopID"))
				stop.setID(XMLHelper.getLongValue(node));
			else
			if ( node.getNodeName().equals("CustID"))
				stop.setCustID(XMLHelper.getLongValue(node));
			else
			if ( node.getNodeName().equals("ArrivalTime"))
				stop.setArrivalTime(XMLHelper.getTimeValue(node));
			else
			if ( node.getNodeName().equals("DepartureTime"))
				stop.setDepartureTime(XMLHelper.getTimeValue(node));
			else
			if ( node.getNodeName().equals("TravelMinutes"))
				stop.setTravelMinutes(XMLHelper.getIntValue(node));
			else
			if ( node.getNodeName().equals("VisitMinutes"))
				stop.setVisitMinutes(XMLHelper.getIntValue(node));
			else
			if ( node.getNodeName().equals("SignatureRequired")){
				if (node.hasChildNodes())
				{
					// As in the short parser, SignatureRequired affects only Invoices elements
					// that follow it.
					bIsSignatureRequired = node.getChildNodes().item(0).getNodeValue().equals("Y");
				}
			}
			else
			if ( node.getNodeName().equals("Invoices")){
				
				NodeList invNodeList = node.getChildNodes();
				stop.setAllInvoices( new ArrayList<InvoiceHeaderXML> (invNodeList.getLength()));
				for(int j=0; j<invNodeList.getLength(); j++){
					Node invNode = invNodeList.item(j);
					if ( invNode != null && invNode.getNodeName().equals("Invoice")){
						stop.getAllInvoices().add(importInvoiceXML(XMLHelper.getLongValue(invNode), bIsSignatureRequired, invoiceString, signString, plantCode, pdaCode));
					}
				}
			}else
				if ( node.getNodeName().equals("Calls")){
					
					NodeList invNodeList = node.getChildNodes();
					stop.setAllCalls( new ArrayList<CallXML> (invNodeList.getLength()));
					for(int j=0; j<invNodeList.getLength(); j++){
						Node callNode = invNodeList.item(j);
						if ( callNode != null && callNode.getNodeName().equals("Call")){
							stop.getAllCalls().add(importCallXML(XMLHelper.getStringValue(callNode), callString,  plantCode, pdaCode));
						}
					}
				}
		}
		return stop ;
	}
	
	/**
	 * Finds one invoice in invoiceString and returns it parsed, with its signature attached when
	 * one is required. invoiceString is parsed anew on every call, that is, once for each invoice
	 * of each stop.
	 */
	protected InvoiceHeaderXML importInvoiceXML(long invoiceNumber, boolean bIsSignatureRequired, String invoiceString, String invSignString, String plantCode, String pdaCode) throws Exception
	{
		if(invoiceString != null && !"".equals(invoiceString))
		{
			try
			{
				// Each AllInvData node is matched by its first attribute against the invoice
				// number, and the first match wins.
				NodeList nodeList = XMLHelper.parseArgs(invoiceString, "AllInvData", getCharsetName());
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Node invData = nodeList.item(i);
					//compare with invoice number
					if(invData.getAttributes().item(0).getNodeValue().equals(String.valueOf(invoiceNumber)))
					{
						InvoiceHeaderXML invoiceXML = null;
						// The first child of the matching node holds the invoice header, read by
						// the zip or the plain parser according to isUsedZip.
						if(isUsedZip())
							invoiceXML = XMLHelper.getInvoiceHeaderZipXML(invData.getChildNodes().item(0));
						else
							invoiceXML = XMLHelper.getInvoiceHeaderXML(invData.getChildNodes().item(0));
						
						// The signature is looked up by the same invoice number. When none is
						// found, the invoice is returned without it.
						if(bIsSignatureRequired)
						{
							String signFile = importSignXML(String.valueOf(invoiceNumber), invSignString,  plantCode, pdaCode);
						
							if(signFile != null && !signFile.equals(""))
							{
								invoiceXML.setSignatureStr(signFile);
								return invoiceXML;
							}
						}
						return invoiceXML;//return the first occurrence of invoice
					}	
				}
				// null covers three cases: an empty invoiceString, no matching invoice, and a
				// parse error, which is logged together with the full string.
				return null; //invoice not found
			}
			catch(Exception e)
			{
				this.writeInLog("Error when parse xml args \n "
						+ " :  " + invoiceString,
						3);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns the signature content for an invoice from invSignString, matched by the first
	 * attribute of each AllSignData node. It returns null when the string is empty, nothing
	 * matches or parsing fails.
	 */
	protected String importSignXML(String invNumber, String invSignString, String plantCode, String pdaCode) throws Exception
	{
		if(invSignString != null && !"".equals(invSignString))
		{
			try
			{
				NodeList nodeList = XMLHelper.parseArgs(invSignString, "AllSignData", getCharsetName());
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Node node = nodeList.item(i);
					//compare with invoice number
					if(node.getAttributes().item(0).getNodeValue() != null &&
					   node.getAttributes().item(0).getNodeValue().equals(String.valueOf(invNumber)))
					{
						
						String signFile = XMLHelper.getSignXML(node.getChildNodes().item(0));
						return signFile;
					}	
				}
				return null; //signature not found
			}
			catch(Exception e)
			{
				this.writeInLog("Error when parse invSignString xml args \n "
						+ " :  " + invSignString,
						3);
				return null;
			}
		}
		return null;
	}

	/**
	 * Finds a call by its call number in callString and returns it parsed with the zip or the
	 * plain parser. It returns null for empty input, no match or a parse error.
	 */
	protected CallXML importCallXML(String callNumber, String callString, String plantCode, String pdaCode) throws Exception
	{
		if(callString != null && !"".equals(callString))
		{
			try
			{
				NodeList nodeList = XMLHelper.parseArgs(callString, "AllCallData", getCharsetName());
				for(int i=0; i<nodeList.getLength(); i++)
				{
					Node node = nodeList.item(i);
					//compare with call number
					if(node.getAttributes().item(0).getNodeValue() != null &&
					   node.getAttributes().item(0).getNodeValue().equals(String.valueOf(callNumber)))
					{
						CallXML callXML = null;
						if(isUsedZip())
							callXML = XMLHelper.getCallZipXML(node.getChildNodes().item(0));
						else
							callXML = XMLHelper.getCallXML(node.getChildNodes().item(0));
						
						// The call number is written onto the parsed call because getCurrentVoice
						// later matches voice data by that number.
						callXML.setCallNumber(callNumber);
												
						return callXML;
					}	
				}
				return null; //call not found
			}
			catch(Exception e)
			{
				//strip the voice data before logging
				String calls = callString;
				// Before a failure is logged, each <Wav>…</Wav> block is cut out so that voice
				// data does not fill the log. For example, a<Wav>xx</Wav>b becomes ab, and an
				// unterminated <Wav> drops the rest of the string.
				while(calls.indexOf("<Wav>")>0)
				{
					int idxWavStart = calls.indexOf("<Wav>");
					int idxWavEnd = calls.indexOf("</Wav>", idxWavStart);
					if (idxWavEnd < 0)
					{
						calls = calls.substring(0, idxWavStart);
						break;
					}
					// 6 is the length of </Wav>, so the kept tail starts right after the closing
					// tag.
					calls = calls.substring(0, idxWavStart)+calls.substring(idxWavEnd+6, calls.length());
				}
				this.writeInLog("Error when parse callString xml args \n "
						+ " :  " + calls,
						3);
				return null;
			}
		}
		return null;
	}
	
/**
 * Parses an import string into one HeaderStopRouteTransXML per data node, each holding its
 * Transaction elements. It returns null for null or empty args, but an empty list when nothing
 * survives the filter below.
 */
private ArrayList getStopRouteTransactions(String args, boolean routeYN, boolean stopYN, boolean delivYN) 
	throws Exception
{
	ArrayList result = new ArrayList();
	if(args ==null || "".equals(args))
		return null;
	else
	{
	   try
	   { 	
			NodeList nodeList;
			String strHeader = "";
			// The root element name follows the flags. If several flags are true the last test
			// wins, so delivYN beats stopYN and stopYN beats routeYN.
			if (routeYN)
				strHeader = "AllRouteTransData";
			if (stopYN)
				strHeader =  "AllStopTransData";
			if (delivYN)
				strHeader = "AllDelivTransData";
		    NodeList stopHederData= XMLHelper.parseArgs(args, strHeader, getCharsetName());
			int j = 0;
			
		    while(j < stopHederData.getLength())
			{
		    	HeaderStopRouteTransXML stopHeaderCust = new HeaderStopRouteTransXML();
		    	NodeList stopDataChild;
		    	
		    	Node stopdata = stopHederData.item(j);//stop route trans data
			    stopDataChild = stopdata.getChildNodes();
			    // Transactions sit under the first child of each data node, and only children
			    // named Transaction are converted.
			    nodeList = stopDataChild.item(0).getChildNodes();
			
			for(int i=0; i<nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				if ( node.getNodeName().equals("Transaction"))
				{
					stopHeaderCust.addStop( XMLHelper.
						getStopTransactionXML(node, routeYN, stopYN, delivYN));
				}
			}
			// The first attribute of the data node is parsed by setStop_Route. The group is kept
			// only when two conditions hold. First, its route ID is 0 or less, or the route
			// control is not yet imported. Second, the stop ID is -1, the route ID is 0 or -1, or
			// the stop is not yet visited. For example, a group for route 17 that is already
			// imported is dropped.
			if (stopYN || delivYN || routeYN)
					stopHeaderCust.setStop_Route(stopdata.getAttributes().item(0).getNodeValue());//route control ID // transaction id
			
				// skip route controls already imported and stops already visited
				if ((stopHeaderCust.getRouteID() <= 0
						|| pdRouteControl.isRouteControlNotImportedFromPocketPC(stopHeaderCust.getRouteID()))
						&& (stopHeaderCust.getStopID() == -1 || stopHeaderCust.getRouteID() == 0
								|| stopHeaderCust.getRouteID() == -1
								|| !pdStop.isStopVisited(stopHeaderCust.getRouteID(), stopHeaderCust.getStopID())))
					result.add(stopHeaderCust);

				    j++;
	   			}
		   	}
		   catch(Exception e)
		   {
			   this.writeInLog("Error when parse flagString xml args \n "
						+ " :  " + args,
						3, e);
			   // A parse failure is logged and rethrown, wrapped with the input text, and
			   // processTrans20 turns it into an N result.
			   throw new Exception("Error when parse xml args \n  :  " + args, e);
		   }
	 }
	 return result;
} 
	
/**
 * Import entry point. The handler that runs is chosen by the flags, checked in the order stop,
 * route, delivery. It returns Y when everything was processed or there was nothing to process, and
 * N on the first failed transaction or on any exception.
 */
protected String processTrans20(String plantCode, String mobileCode, String args, boolean routeYN, boolean stopYN, boolean delivYN, ArrayList callWavs, ArrayList signBmp)
	throws Exception {
	String result = "Y";
	try {
				
		ArrayList stopRouteTrans;
		Timestamp today = new Timestamp(System.currentTimeMillis());
		if(routeYN)
		this.writeInLog("START IMPORT OF RouteXML "
				+ sdftLog.format(today));
		if(stopYN)
			this.writeInLog("START IMPORT OF StopXML "
					+ sdftLog.format(today));
		if(delivYN)
			this.writeInLog("START IMPORT OF DeliveryXML "
					+ sdftLog.format(today));
		

		// importSyncTrans receives a new, empty Plant object rather than one looked up from
		// plantCode.
		args = importSyncTrans(new Plant(), mobileCode, args);
			// An empty import, whether before or after filtering, is logged through
			// sendEmptyStrInLogs and counts as success.
			if (args == null || args.equals(""))
			{
				sendEmptyStrInLogs(routeYN, stopYN, false);
				return result;
			}
		 stopRouteTrans = getStopRouteTransactions(args, routeYN, stopYN, delivYN);//get stopData
		if (stopRouteTrans == null || stopRouteTrans.size()==0)
		{	
			sendEmptyStrInLogs(routeYN, stopYN, delivYN); 
			return result;
		}
		Iterator it = stopRouteTrans.iterator();
		// Each delivery transaction returns a result that replaces prevResult. That result carries
		// the current route control and the delivery and pickup list that later transactions keep
		// updating.
		DeliveryTransactionProcessed prevResult = new DeliveryTransactionProcessed();
		 while (it.hasNext())
		 {
			
			HeaderStopRouteTransXML headerTrans = (HeaderStopRouteTransXML)it.next();
			
			Iterator itStops = headerTrans.getTransStops().iterator();
			while (itStops.hasNext()){
			StopRouteTransactionXML transXML = (StopRouteTransactionXML)itStops.next();
			
			if (stopYN)
			{	
				result =  processStop20Trans(transXML.getID(), 
							    transXML, callWavs, signBmp,  mobileCode);
			}
			else
				if (routeYN)
				{
					result =  processRoute20Trans(transXML);
					
				}
				else
					if  (delivYN)
							prevResult = processDelivery20Trans(transXML, plantCode, mobileCode, prevResult);
			// The first N ends the import immediately, so the pending delivery list of the current
			// route control is not written back.
			if(result.equals("N") || (delivYN && prevResult.getResultProcessYN().equals("N")))
				return "N";
			}
			
		 }
		 if (result.equals("Y")) 
		 {
			 // After the loop, the list for the last route control is written back in one call; a
			 // failure here turns the whole result into N.
			 if(delivYN && prevResult.getRouteControl() != null && prevResult.getDelProcessedArray() != null && prevResult.getDelProcessedArray().size() > 0)
			 {
		   try {
			    writeInLog("update all delivery and pickUps ", 5);
					straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(prevResult.getRouteControl(), prevResult.getDelProcessedArray(), true, true);
				} catch (ServerArchipelException ex) {
					writeInLog("Error when process / update all delivery and pickUps \\n "
						+ "exception msg : " + ex.getOriginalMessage(),
							3, ex);
					result = "N";
				} catch (Exception e) {
					writeInLog("Error when process / update all delivery and pickUps \\n "
							+ "exception msg : " + e.getMessage(),
							3, e);
					result = "N";
				}
			 }
		 }	
		today = new Timestamp(
				System.currentTimeMillis());
		if(routeYN)
			this.writeInLog("END IMPORT OF RouteXML "
				+ sdftLog.format(today));
		if(stopYN)
			this.writeInLog("END IMPORT OF StopXML "
				+ sdftLog.format(today));
		if(delivYN)
			this.writeInLog("END IMPORT OF DeliveryXML "
					+ sdftLog.format(today));

		
	} catch (Exception e) {
		// Any exception that escapes the handlers, including one rethrown by
		// getStopRouteTransactions, results in N.
		this.writeInLog(e.getMessage(), 3, e);
		result = "N";
		return result;
	}
	return result;

}


/**
 * Applies one device delivery line to the in-memory delivery and pickup list of its route control
 * and returns that same list. Matching rows are changed in place and flagged;
 * updateAllDeliveriesAndPickUps writes the list back later.
 */
private ArrayList processDeliveryTrans(long packingNoteLineID, String freqCode, int delQty, String pickQty, String plantCode, String mobileCode,  RouteControl rc, ArrayList delAndPickUpsList, long scID) throws Exception {

	long pnlID = -1;
	long straightEvenReturnID = -1;
	String msgError = "";
	if (debugLevel >= 1)
		writeInLog("import delivery transaction : packingNoteLineID = "
			+packingNoteLineID+ " FreqCode="+freqCode+" delQty= "+delQty+" pickQty= "+pickQty+" soilcountID= "+scID, 5);
	
	// With neither a packing note line ID nor a soil count line ID, the list is returned
	// unchanged.
	if (packingNoteLineID == 0 && scID == 0) {
		msgError = " id of delivery transaction is empty, no import is done !";
		writeInLog(msgError, 3);
		ExceptionHandlerServer.addToLogOnly(msgError);//error in log!
		return delAndPickUpsList;
	}
	// A positive ID is a packing note line. A negative ID without a soil count ID is a straight
	// even return with the ID's absolute value. With a soil count ID, both stay -1 and only the
	// soil count branch below can match.
	if (packingNoteLineID > 0)
		pnlID = packingNoteLineID;
	else
	{
		if(scID == 0)
				straightEvenReturnID = Math.abs(packingNoteLineID);
	}

	long dsID = -1;

	int pickUpQty = 0;
	// An empty or null pickQty means 0 and also turns off the pickup branches. A non-numeric value
	// throws out of this method.
	if (pickQty != null && !pickQty.equals(""))
		pickUpQty = Integer.parseInt(pickQty);


	long sID = -1;
	long fmID = -1;
	long pID = -1;
	long distrPID = -1;
	long stopID = -1;
	
	
		if (pnlID > 0) {
			// The frequency code is the delivery scheme code. If it is not found, dsID stays -1
			// and no scheme-specific match can occur.
			if (freqCode != null && !freqCode.equals("")) //freq code is the delivery scheme code
				try {
					dsID = HelperService.getIDByCode("DELIVERYSCHEME",
							"CODE", "DELIVERYSCHEME_ID", freqCode);
					writeInLog("determine delivery schemeID = "+dsID+" for freq = "+freqCode, 5);
				} catch (Exception ex) {
					msgError = "Fail to find delivery scheme code " + freqCode +
							" : exception msg = "+ex.getMessage();
					ExceptionHandlerServer.handleWithLogOnly(ex, msgError);
					writeInLog(msgError,
							3);
				}

			// load info
			PackingNoteLine pnl = new PackingNoteLine(pnlID);
			// The packing note line and its note supply the product, size, finishing method,
			// distribution point and stop used to match pickup rows. stopID stays -1 when the note
			// has no stop.
			pdPackingNoteLine.load(pnl);
			pdPackingNote.load(pnl.getPackingNote());
			sID = pnl.getSizeDefinition().getID();
			pID = pnl.getProduct().getID();
			fmID = pnl.getFinishingMethod().getID();
			distrPID = pnl.getPackingNote().getDistributionPoint()
					.getID();
			if (pnl.getPackingNote().getStop() != null)
				stopID = pnl.getPackingNote().getStop().getID();
			
			
		} else if(straightEvenReturnID > 0){
			
			StraightEvenReturn ser = new StraightEvenReturn(straightEvenReturnID);
			pdStraightEvenReturn.loadInfo(ser);
			
		}

		writeInLog("import packingNoteID = "+pnlID+" with : pID ="+pID+" sID = "+sID+" fmID="+fmID+" distrPointID = "+distrPID+" stopID ="+stopID+
				" straightEvenReturnID="+straightEvenReturnID+" soilCountLineID = "+scID,5);

	try {
		msgError = "Error when import delivery/ pickup information ";
		boolean importQty = false;
		
		// The scan stops at the first row that takes a quantity, so each transaction sets at most
		// one row, apart from the soil count additions described below.
		Iterator itDelAndPickUp = delAndPickUpsList.iterator();
		//process deliveries and pickUps - find the corresponding packingNote line or
		//straightEvenReturnID, where to put the value for delivered quantity or returned quantity
		
		while(itDelAndPickUp.hasNext())
		{
			DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp)itDelAndPickUp.next();
			//determine quantities for delivery
			if (pnlID > 0 
					&& deliveryOrPickUp.getPackingNoteLine() != null
					&& deliveryOrPickUp.getPackingNoteLine().getID() == pnlID
					&& editDelQty)
			{
				// Both branches set the delivered quantity and flag the packing note line for
				// update; a matching delivery scheme only changes the log text. This happens only
				// when editDelQty allows edited delivered quantities.
				if (dsID > -1 && 
						deliveryOrPickUp.getDeliveryScheme() != null
						&& deliveryOrPickUp.getDeliveryScheme().getID() == dsID){
					writeInLog("set del qty = "+delQty+" for packingNoteLine ID = "+pnlID
							+" and deliveryschemeID = "+dsID, 5);
					deliveryOrPickUp.setQtyDelivered(delQty);
					deliveryOrPickUp.setDbFlagPNLPDS('U');
					importQty = true;
				}
				else
				{
					deliveryOrPickUp.setQtyDelivered(delQty);
					deliveryOrPickUp.setDbFlagPNLPDS('U');
					writeInLog("set del qty = "+delQty+" for packingNoteLine ID = "+pnlID, 5);
					importQty = true;
				}
					
			}
			//determine quantities for pickups
			
			if (pickQty != null && !pickQty.equals(""))// treat only if pickUp line exists
			{
				// Pickup rows for a packing note line are matched on product, size, finishing
				// method, distribution point and stop together.
				if (pnlID > 0 
						&& deliveryOrPickUp.getProduct().getID() == pID
						&& deliveryOrPickUp.getSizeDefinition().getID() == sID
						&& deliveryOrPickUp.getFinishingMethod().getID() == fmID
						&& deliveryOrPickUp.getDistributionPoint().getID() == distrPID
						&& deliveryOrPickUp.getStop().getID() == stopID)
				{
					// With the same delivery scheme, an existing row (ID above 0) is flagged for
					// update and a row with ID -1 is flagged for insert. In both cases the
					// returned quantity is replaced, not added to.
					if (dsID > -1 && 
							deliveryOrPickUp.getDeliveryScheme() != null
							&& deliveryOrPickUp.getDeliveryScheme().getID() == dsID) //already exists a record for this delivery scheme
					{
					  if (deliveryOrPickUp.getID()>0)
					  {
						importQty = true;
						writeInLog("set pickup qty = "+pickUpQty+" for straightEvenReturn ID = "+deliveryOrPickUp.getID() + " and deliveryschemeID = "+dsID, 5);
						deliveryOrPickUp.setQtyReturned(pickUpQty);//returned quantity
						deliveryOrPickUp.setDbFlag('U');
					  }
					  else if(deliveryOrPickUp.getID() == -1)//must be created in DB
					 {
						importQty = true;
						writeInLog("insert pick up qty "+pickQty+" for straightEvenReturnID = "+straightEvenReturnID, 5);
						deliveryOrPickUp.setDbFlag('I');
						deliveryOrPickUp.setQtyReturned(pickUpQty);
					 }
					}
					else 
					if (deliveryOrPickUp.getSoilCountLine() == null)//add the quantity to the soil count lines of the same product
					{
						
						// A matching row without its own soil count line spreads the pickup onto
						// every row with the same keys that has one, adding to its counted
						// quantity. importQty stays false in this case, so the scan continues.
						Iterator itDelAndPickUpSameProduct = delAndPickUpsList.iterator();//go again trough delivery and pick up lines
						while(itDelAndPickUpSameProduct.hasNext()){
							DeliveryOrPickUp deliveryOrPickUpSameProduct = (DeliveryOrPickUp)itDelAndPickUpSameProduct.next();
							if(deliveryOrPickUpSameProduct.getSoilCountLine() != null 
									&& deliveryOrPickUp.getProduct().getID() == deliveryOrPickUpSameProduct.getProduct().getID()
									&& deliveryOrPickUp.getSizeDefinition().getID() == deliveryOrPickUpSameProduct.getSizeDefinition().getID()
									&& deliveryOrPickUp.getFinishingMethod().getID() == deliveryOrPickUpSameProduct.getFinishingMethod().getID()
									&& deliveryOrPickUp.getDistributionPoint().getID() == deliveryOrPickUpSameProduct.getDistributionPoint().getID()
									&& deliveryOrPickUp.getStop().getID() == deliveryOrPickUpSameProduct.getStop().getID())
							{
								//add the quantity to the soilCountLine
								int prevCountedQty = deliveryOrPickUpSameProduct.getSoilCountLine().getCounted() != -999 ? deliveryOrPickUpSameProduct.getSoilCountLine().getCounted() : 0;
								// -999 counts as not counted yet: a counted value of -999 plus a
								// pickup of 4 gives 4, while a counted value of 3 gives 7.
								deliveryOrPickUpSameProduct.getSoilCountLine().setCounted(prevCountedQty + pickUpQty);
							}
						}
					}else
						if(pickUpQty == 0 || pickQty.equals("") || pickUpQty == -999)//nothing to import for the soil count line
							 {
								// A row with its own soil count line is skipped when the pickup is
								// 0 or -999.
								writeInLog("skip updating pickup qty for SoilCountLine  "+pickUpQty, 5);
							 }
						else
						{
							// Otherwise the pickup is added to that soil count line's counted
							// quantity, again treating -999 as 0.
							importQty = true;
							writeInLog("set pickup qty for SoilCountLine  "+pickUpQty, 5);
							deliveryOrPickUp.getSoilCountLine().setDbFlag('U');
							int prevCountedQty = deliveryOrPickUp.getSoilCountLine().getCounted() != -999 ? deliveryOrPickUp.getSoilCountLine().getCounted() : 0;
							deliveryOrPickUp.getSoilCountLine().setCounted(prevCountedQty + pickUpQty);
						}
				}
				// A straight even return pickup matches the row with that ID, or a row whose
				// linked return records include it. Both branches below apply the same quantity
				// rule.
				if(straightEvenReturnID > 0 && (deliveryOrPickUp.getID() == straightEvenReturnID
 
						|| (deliveryOrPickUp.getLinkedStrEvenReturnRecords() != null
						&& deliveryOrPickUp.isSERInLinkList(straightEvenReturnID)))) //straight return only
				{
					// in this case we have straight return for this product
					if(deliveryOrPickUp.getLinkedStrEvenReturnRecords() != null
							&& deliveryOrPickUp.isSERInLinkList(straightEvenReturnID)
							&& deliveryOrPickUp.getID() != straightEvenReturnID) //we have found the serLink corresponding to the straightReturn
					{
						importQty = true;
					writeInLog("set pick up qty "+pickQty+" for straightEvenReturnID = "+straightEvenReturnID+" in link with deliveryOrPickUp.getID() "+deliveryOrPickUp.getID(), 5);
					// A row already flagged U accumulates: a returned quantity of 5 with a pickup
					// of 3 becomes 8, so several transactions for one return add up. An unflagged
					// row takes the pickup as it is.
					if(deliveryOrPickUp.getDbFlag() == 'U'){//incremented quantity for update, not assigned
						deliveryOrPickUp.setQtyReturned(deliveryOrPickUp.getQtyReturned() + pickUpQty);
						writeInLog(" update - set pick up qty "+deliveryOrPickUp.getQtyReturned() +pickUpQty);
					}else
						deliveryOrPickUp.setQtyReturned(pickUpQty);
					deliveryOrPickUp.setDbFlag('U');
					}else{//determine the straightEvenReturn
						importQty = true;
						writeInLog("set pick up qty "+pickQty+" for straightEvenReturnID = "+straightEvenReturnID, 5);
						if(deliveryOrPickUp.getDbFlag() == 'U'){//incremented quantity for update, not assigned
							deliveryOrPickUp.setQtyReturned(deliveryOrPickUp.getQtyReturned() + pickUpQty);
							writeInLog(" update - set pick up qty "+deliveryOrPickUp.getQtyReturned() +pickUpQty);
						}else
							deliveryOrPickUp.setQtyReturned(pickUpQty);
						deliveryOrPickUp.setDbFlag('U');
					}
				}
			}
			
			//determine quantities for soilscounts
			if (scID!=0 && pickQty != null 
					&& pickUpQty != 0 && !pickQty.equals("") && pickUpQty != -999)
			if ((deliveryOrPickUp.getSoilCountLine() != null)
					&& deliveryOrPickUp.getSoilCountLine().getID() == scID)
					{
					// A soil count line is matched directly by scID when the pickup is neither 0
					// nor -999.
					writeInLog("set pickup qty only for SoilCountLine  "+pickUpQty, 5);
					importQty = true;
					deliveryOrPickUp.getSoilCountLine().setDbFlag('U');
					// The counted value is the pickup plus the keypad count, unless the keypad
					// count is -999. A pickup of 6 with a keypad count of 2 gives 8; with a keypad
					// count of -999 it gives 6.
					if (deliveryOrPickUp.getSoilCountLine().getCountKeyPad() == -999)
					{
						deliveryOrPickUp.getSoilCountLine().setCounted(pickUpQty);
					} 
					else
					{
						deliveryOrPickUp.getSoilCountLine().setCounted(pickUpQty + deliveryOrPickUp.getSoilCountLine().getCountKeyPad());
					}
					}
			if(importQty)//stop at the first imported line
				break;
		}
		// An unmatched line is only logged. The list is returned unchanged and the import
		// continues.
		if (!importQty)
		{
			writeInLog(" product is not imported, PLEASE CHECK the reason!!  " + " packingNoteID = "+pnlID+" with : pID ="+pID+" sID = "+sID+" fmID="+fmID+" distrPointID = "+distrPID+" stopID ="+stopID+
					" straightEvenReturnID="+straightEvenReturnID+" soilCountID = "+scID + " delQty= "+delQty+" pickQty= "+pickQty,5);
		}
		return delAndPickUpsList;
	} catch (Exception ex) {
		writeInLog(
				msgError + "error : " + ex.getMessage(),
				3, ex);
		return delAndPickUpsList;
	}
}

/**
 * Stop transaction handler that reads attributes directly from a DOM node and takes voice and
 * signature data as parallel arrays. It returns Y or N, and failures after the stop ID check are
 * caught, logged and returned as N.
 */
private String processStopTrans(int id, Node node2, 
		String plantCode, String mobileCode, String[] callListID, String[] stopListID, byte[][] voice, byte[][] signature)
		throws Exception {
	String msgError = "";
	String result = "Y";
	try {
		String stopID = "";
		Stop stop = null;
		RouteStop rs = null;
		String minutes = "";
		String newStopNr = "";//it is integer in database and no null values are admitted
		// for call
		String callID = "";
		String person = "";
		String category = "";
		String status = "";
		String notes = "";
		String date = "";
		// end for call
		String deptCode = "";
		String consCode = "";
		String barcode = "";
		String dateTime = "";
		String scanYN = "";
		String personIdentification = "";

		// The StopID attribute is read for types 3 to 7 and for types 9 and above. Types 1 and 2
		// and call updates (8) do not read it.
		if ((id >= STOPTRANS_ARRIVED
				&& id <= STOPTRANS_CALLNEW)
				|| id >= DELTRANS_VIZITPROOF) {
			stopID = node2.getAttributes().getNamedItem("StopID")
					.getNodeValue();
		}

		Time timeNode = null;
		if (debugLevel >= 1){
			writeInLog("");
			writeInLog("import stop transaction ID =  " + id, 5);
		}
		
		long stopIDLong = 0 ;
		// Call updates skip the stop ID entirely, because updateCallTrans finds the call by its
		// number. For other types, a zero stop ID is rejected only when debugLevel is 1 or more.
		if (id != STOPTRANS_CALLUPD ) //no imported stop, necessary for call update transaction
		{
			stopIDLong = getLongValueNode(stopID);
			if (debugLevel >= 1 && stopIDLong == 0)
			{
			writeInLog("stopID is invalid : stopID = " + stopID + " transaction ID = "+  id+" not imported",
						3);
				return "N";
			}
		}
			
		// The session business unit is switched to the stop's unit, with the plant attached,
		// before anything is loaded or stored.
		if (stopIDLong != 0) {
			session.setBusinessUnit(pdBusinessUnit.getBusinessUnitOfStop(
							stopIDLong));
			if (session.getCurrentBusinessUnit() != null)
				session.getCurrentBusinessUnit().setPlant(plant);
				
		}
			// The stop is loaded for types up to 7 and for type 11. For types 8 to 10 it stays
			// null, and those cases use stopIDLong instead.
			if (id <= STOPTRANS_CALLNEW || id == STOPTRANS_TMPNEW)
			{
				stop = new Stop(stopIDLong);
				msgError = "load stop:  stopID= " + stopID
						+ " for transaction ID = " + id;
				pdStop.loadInfo(stop);
				
			}		
			// A stop number change also loads the route stop, so it can be stored with the new
			// number below.
			if (id == STOPTRANS_NEW
					&& stop.getRouteStop() != null) {
				msgError = "load routestop:  routestopID= "
						+ stop.getRouteStop().getID()
						+ " for transaction ID = 6";
				pdRouteStop.loadInfo(stop.getRouteStop());
				
			}

			switch (id) {
			case STOPTRANS_ARRIVED:
				timeNode = getTimeValueNode(node2.getAttributes()
						.getNamedItem("ArrivalTime").getNodeValue());
				minutes = node2.getAttributes().getNamedItem("TMinutes")
						.getNodeValue();
			
				stop.setArrivalTime(timeNode);
				stop.setTravelMinutes(getIntValueNode(minutes));
				// An arrival clears any reason code, so a stop earlier marked undelivered counts
				// as visited again.
				stop.setReasonCode(null);
				this.writeInLog("store stop: stop ID =  " + stopID +" ArrivalTime = "
						+timeNode + " TravelMinutes = "+stop.getTravelMinutes(), 5);
				break;
			case STOPTRANS_DEPART:
				timeNode = getTimeValueNode(node2.getAttributes()
						.getNamedItem("DepartTime").getNodeValue());
				minutes = node2.getAttributes().getNamedItem("VisitMinutes")
						.getNodeValue();
				stop.setDepartureTime(timeNode);
				stop.setVisitMinutes(getIntValueNode(minutes));
				this.writeInLog("store stop: stop ID =  " + stopID +" DepartureTime = "
						+timeNode + " VisitMinutes = "+stop.getVisitMinutes(), 5);
				stop.setReasonCode(null);
				break;
			// Undeliverable: arrival and departure are both set to the reported time with zero
			// minutes. The reason comes from ReasonID, a database ID, when it is present, and
			// otherwise from ReasonCode through getAdjustmentReason.
			case STOPTRANS_UND:
				timeNode = getTimeValueNode(node2.getAttributes()
						.getNamedItem("ArrivalTime").getNodeValue());
				stop.setDepartureTime(timeNode);
				stop.setArrivalTime(timeNode);
				stop.setTravelMinutes(0);
				stop.setVisitMinutes(0);
				// reason id sent by the device is the id of the reason code from db
				if (node2.getAttributes().getNamedItem("ReasonID") != null)
				{
					stop
							.setReasonCode(new ReasonCode(
									getLongValueNode(node2.getAttributes()
											.getNamedItem("ReasonID")
											.getNodeValue())));
				} else
				if (node2.getAttributes().getNamedItem("ReasonCode") != null) {
					stop.setReasonCode(getAdjustmentReason(node2.getAttributes()
							.getNamedItem("ReasonCode").getNodeValue()));

				}

				this.writeInLog("store stop: stop ID =  " + stopID +" ArrivalTime = "
						+timeNode + " ReasonCodeID = "+stop.getReasonCode().getID(), 5);
				break;
			case STOPTRANS_NEW:
				newStopNr = node2.getAttributes().getNamedItem("NewStopNr")
						.getNodeValue();
				if (newStopNr != null && !newStopNr.equals(""))
				{
					stop.setStopNumber(getIntValueNode(newStopNr));
					rs = stop.getRouteStop();
					if(rs != null)
						rs.setStopNumber(getIntValueNode(newStopNr));
				}
				break;
			case STOPTRANS_CALLNEW:
				callID = node2.getAttributes().getNamedItem("CallID")
						.getNodeValue();
				person = node2.getAttributes().getNamedItem("Person")
						.getNodeValue();
				category = node2.getAttributes().getNamedItem("Category")
						.getNodeValue();
				status = node2.getAttributes().getNamedItem("Status")
						.getNodeValue();
				notes = node2.getAttributes().getNamedItem("Notes")
						.getNodeValue();
				// callsWav is passed as null, so getCurrentVoice in addCallTrans returns null and
				// no voice is stored even when callListID and voice are filled.
				if(addCallTrans(stop, callID, person,
						category, status, notes, callListID, voice, null))//voice is empty!!!
					result = "Y";
				else
					result = "N";
				break;
			case STOPTRANS_CALLUPD:
				callID = node2.getAttributes().getNamedItem("CallID")
						.getNodeValue();
				date = node2.getAttributes().getNamedItem("Date")
						.getNodeValue();
				person = node2.getAttributes().getNamedItem("Person")
						.getNodeValue();
				category = node2.getAttributes().getNamedItem("Category")
						.getNodeValue();
				status = node2.getAttributes().getNamedItem("Status")
						.getNodeValue();
				notes = node2.getAttributes().getNamedItem("FollowupNotes")
						.getNodeValue();
				// Same for updates: with a null callsWav, no voice is written.
				if(updateCallTrans(date, callID, person,
						category, status, notes, callListID, voice, null))//voice is empty!!!
					result = "Y";
				else
					result = "N";
				break;
			case DELTRANS_VIZITPROOF:
				deptCode = node2.getAttributes().getNamedItem("Dpt")
						.getNodeValue();
				consCode = node2.getAttributes().getNamedItem("Cons")
						.getNodeValue();
				barcode = node2.getAttributes().getNamedItem("Barcode")
						.getNodeValue();
				dateTime = node2.getAttributes().getNamedItem("Time")
						.getNodeValue();
				scanYN = node2.getAttributes().getNamedItem("Scan")
						.getNodeValue();
				// Visit proofs and signatures use stopIDLong directly, since no Stop was loaded
				// for types 9 and 10.
				result = createProffOfVisitHistory(stopIDLong, deptCode,
						consCode, barcode, scanYN, dateTime) ? "Y" : "N";
				break;
			case STOPTRANS_SIGN:
				personIdentification = node2.getAttributes().getNamedItem(
						"Initials").getNodeValue();
				result = createSignature(stopIDLong,
						personIdentification, stopListID, signature) ? "Y"
						: "N";
				break;
			case STOPTRANS_TMPNEW:
				newStopNr = node2.getAttributes().getNamedItem("NewStopNr")
						.getNodeValue();
				if (newStopNr != null && !newStopNr.equals(""))
					stop.setStopNumber(getIntValueNode(newStopNr));
				break;
			default:
				break;
			}
			// A failed call, visit or signature step ends the transaction before anything is
			// stored.
			if(result.equals("N"))
				return "N";

			// Types 3 to 5 store the changed stop.
			if (id >= STOPTRANS_ARRIVED
					&& id <= STOPTRANS_UND) {
				//update arrival, depart or remove stop
				msgError = "stop transaction id= " + id
							+ " store stop stopID = " + stopID;
					pdStop.store(stop);
				
			}
			// remove stop
			if (id == STOPTRANS_UND) {
				// After an undeliverable stop is stored, its packing notes are unlinked from it
				// and the method returns, skipping the stop number step.
				try { 
					msgError = "error when unlink the packingNotes to the stopID= "
							+ stopID;
					pdPackingNote.updatePackingNotesForCancelStop(stopIDLong);
					return "Y";
					
				} catch (Exception	e) {
					writeInLog(msgError + " exception msg : "
							+ e.getMessage(),
							3, e);
					return "N";
				}
			}
			// for new stopNr
			
			if (((id == STOPTRANS_NEW || id ==  STOPTRANS_TMPNEW) && newStopNr != null && !newStopNr.equals(""))) {
				msgError = "stop transaction id= "
						+ id
						+ " store stop : stopID = "
						+ stopID
						+ " with new stopNr = "
						+ newStopNr;

				pdStop.store(stop);
				
				if (rs != null && id == STOPTRANS_NEW)
				{
					rs.setRoutListInstructions(pdRouteStop.getRouteListInstructions(rs.getID()));
					msgError = "stop transaction id= 6"
							+ " store routestop : routeStopID = " + rs.getID() 
							+" new stopNr = " + newStopNr ;

					try
					{
					pdRouteStop.store(rs);
					}
					catch (UniqueConstrainedException e)
				   {
							// If another route stop already uses that number, the next free number
							// is taken and written to both the route stop and the reloaded stop,
							// so both keep the same number.
							writeInLog("stop number is already used by route stop, determine the first free stop number for routeID "+rs.getRoute().getID()+" custID = "+rs.getCustomer().getID()
							, 5);
							try {
								int newFreeStopNr = pdRouteStop.getNextFreeStopNumber(rs);
								writeInLog(" first free stop number = "+newFreeStopNr , 5);
								rs.setStopNumber(newFreeStopNr);
								pdRouteStop.store(rs);
								pdStop.loadInfo(stop);
								stop.setStopNumber(newFreeStopNr);
								pdStop.store(stop);
								
								
							} catch (Exception ex) {
								writeInLog(msgError + " exception msg : "
										+ e.getMessage(),
										3, ex);
								
							}
							

					}
					
				}
			}

			return "Y";

		} catch (Exception ex) {
			writeInLog(msgError + " exception msg : "
					+ ex.getMessage(), 3, ex);
			return "N";
		}

	}

    /**
     * Applies a route start (type 1) or, for any other type, a route end to the route control,
     * then stores it. An end also updates the truck mileage, sets the return date and processes
     * straight even returns for the route.
     */
    private String processRoute20Trans(StopRouteTransactionXML transXML) throws Exception
	{
    	String msgError = "";
    	String result = "Y";
    	try{
    	Date returnDate = null;
    	boolean hasReturnDate = false;
    	
    	long reliefDriverNumber = -1;
    	
    	Date drivingDate = null;

		long routeID = transXML.getRouteID();
		Time time ;
		double mileage ;
		// A start reads the start time, start mileage, relief driver number and a yyyyMMdd driving
		// date. An end reads the end time, end mileage and an optional yyyyMMdd end date.
		if (transXML.getID()==ROUTETRANS_START)
		{
			time = XMLHelper.getTimeValue(transXML.getStartTime());
			mileage = transXML.getStartMileage();
			reliefDriverNumber = transXML.getReliefDriverNumber();
			drivingDate = ABSUtil.getDate(transXML.getDrivingDate(), "yyyyMMdd");
		}
		else
		{
			time = XMLHelper.getTimeValue(transXML.getEndTime());
			if(!"".equals(transXML.getEndDate()))//if we have end delivering date
			{
				hasReturnDate = true;
				returnDate = ABSUtil.getDate(transXML.getEndDate(), "yyyyMMdd");
			}
			mileage = transXML.getEndMileage();
		}
		
		RouteControl rc = new RouteControl(routeID) ;
		
		// load info
		msgError += "load route:  routeID= "
				+ routeID+ "  transaction ID = "+ transXML.getID();
		// The route control must be loaded before the session unit is derived from its ID and
		// before its plant, truck and dates are used below.
		pdRouteControl.loadInfo(rc);
		
		session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(rc.getID()));
		session.getCurrentBusinessUnit().setPlant(plant);
		
		if(debugLevel >= 1){
			this.writeInLog("");
			this.writeInLog("import transaction ID = "+transXML.getID()+" start time/ end time = "+time + " Start Mileage/ End Mileage = "+mileage , 5);
			this.writeInLog("update route control ID "+routeID, 5);
		}
		
		double valueMileage = 0;
		try
		{
		// The mileage is normalised through ABSUtil.getFixLengthDouble, commas are replaced by
		// dots, and the string is parsed back. If that fails, the error is logged and 0 is stored.
		String strMileageMask = ABSUtil.getFixLengthDouble(mileage, 9, false, '.', 6);
		if(strMileageMask != null && !"".equals(strMileageMask))
			strMileageMask = strMileageMask.replaceAll(",", ".");
		valueMileage = getDoubleValueNode(strMileageMask);
		}
		catch(Exception ex)
		{
			writeInLog("Error msg: mileage "
					,3, ex);
		}
		if(transXML.getID()==ROUTETRANS_START)
		{	
				rc.setStartTime(time);
				rc.setStartMileage(valueMileage);
				if(drivingDate != null)
					rc.setDrivingDate(drivingDate);
				// A relief driver replaces the driver only when the reliefDriver setting is on and
				// the device sent a number above 0. The employee is looked up by that number
				// within the route control's plant.
				if(reliefDriver && reliefDriverNumber > 0)
				{
					rc.setReliefDriver(true);
					Employee reliefEmployee = pdEmployee.getEmployeeForReliefDriverAndPlant(reliefDriverNumber, rc.getPlant().getID());
					rc.setDriver(reliefEmployee);
				}
		}
		else
		{
			rc.setReturnTime(time);
			rc.setEndMileage(valueMileage);
			// An end sets the device status to 2 and takes over the voucher amount. With hasKNT,
			// the e-mail status becomes 1 or 0 from hasRCStopsWithEmailStatusNeedsToCreatePDF.
			rc.setPocketPCStatus(2);
			rc.setVoucherAmount(transXML.getVoucherAmount());
			if(hasKNT)
			{
				boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
				rc.setEmailStatusCNTUsageRPT(b?1:0);
			}
			// update truck mileage
			try {
				// A failed truck mileage update is logged and does not stop the import.
				pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), valueMileage);
			} catch (Exception e) {
				writeInLog("Truck Mileage was not updated on route import due an error !\n"
						+" exception msg : "+e.getMessage(), 3, e);
			}
			//next day
			if (rc.getReturnTime() != null
					&& ABSUtil.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0)
				rc.setReturnDate(rc.getDrivingDate());
			else
				rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
			
			// The return date defaults to the driving date when the start time is not after the
			// return time, and to the next day otherwise, including when the return time is null.
			// A start of 22:00 with a return of 02:00 gives the driving date plus one. An end date
			// sent by the device overrides both.
			if (hasReturnDate)
				rc.setReturnDate(returnDate);
		}
		msgError += "transaction id= "
			+ transXML.getID() + " store route control routecontrolID = "+routeID; 
		
		try {
			// A unique-constraint failure on store is logged, and the import carries on, including
			// the end-of-route processing below.
			pdRouteControl.store(rc);
			
		} catch (UniqueConstrainedException uce) {
			writeInLog(" Route control already exists for date "+rc.getDrivingDate()
					+" It is possible that the date was changed on PDA side. "+uce.getMessage(), 3, uce);
			
		}

			// At route end, all deliveries and pickups of the route control are fetched, written
			// back and then processed, in that order.
			if (transXML.getID()==ROUTETRANS_END) {
				//treat straight even returns
				msgError = msgError
						+ "process straight even exchage ";
				try { 
					
					ArrayList srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1, -1, true, true, false, null, true);
					straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true, true);
					straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, true);
					return "Y";

				} catch (ServerArchipelException e)
				{
					// A ServerArchipelException here is logged, but Y is returned, so the route
					// end still counts as imported; any other exception returns N.
					writeInLog(msgError + " "
							+ e.getOriginalMessage(),
							3, e);
					result = "N";
					return "Y";
				}
				catch (Exception e) {
					writeInLog(msgError + " exception msg : "
							+ e.getMessage(),
							3, e);
					return "N";
				}
			}

			return "Y";

		} catch (ServerArchipelException e) {
			// Only ServerArchipelException is caught at this level. Other exceptions leave the
			// method and make processTrans20 return N.
			writeInLog(msgError + "\n exception msg : "
					+ e.getMessage(), 3, e);
			return "N";
		}
		
	}
	
	/**
	 * Stop transaction handler working on a parsed StopRouteTransactionXML, with call voices and
	 * signature bitmaps passed as lists. It returns Y or N. A permanent stop number change is not
	 * applied directly; processNewStop records it as a RouteAssistantTransaction.
	 */
	private String processStop20Trans(long id, StopRouteTransactionXML transXML
			, ArrayList callsWavs, ArrayList signBmps, String mobileCode) throws Exception {
		String msgError = "";
		String result = "Y";
		Stop stop = null;
		String newStopNr = "";
		try {
			long stopID = transXML.getStopID() ;
			RouteStop rs = null;
			if ((id >= STOPTRANS_ARRIVED
					&& id <= STOPTRANS_CALLUPD)
					|| id >= DELTRANS_VIZITPROOF) {
				stopID = transXML.getStopID();
			}

			Time timeNode = null;
			if (debugLevel >= 1){
				writeInLog("");
				writeInLog("import stop "+transXML.getStopID() +" transaction ID =  " + id, 5);
			}
			// A zero stop ID is rejected only at debugLevel 1 or more, and never for call updates.
			if (id != STOPTRANS_CALLUPD //no imported stop, necessary for call update transaction
					&& debugLevel >= 1 && stopID == 0)
			{
				writeInLog("stopID is invalid : stopID = " + stopID + " transaction ID = "+  id+" not imported",
						3);
					return "N";
			}
			if (stopID != 0) {
				session.setBusinessUnit(pdBusinessUnit.getBusinessUnitOfStop(
								stopID));
				if (session.getCurrentBusinessUnit() != null)
					session.getCurrentBusinessUnit().setPlant(plant);
			}

			// Here the stop is loaded for types up to 8 and for type 11. A stop that no longer
			// exists ends the transaction with Y, so the transaction is skipped without failing
			// the import.
			if (id <= STOPTRANS_CALLUPD || id == STOPTRANS_TMPNEW)
			{
				stop = new Stop(stopID);
				msgError = "load stop:  stopID= " + stopID
						+ " for transaction ID = " + id;
				try
				{
				pdStop.loadInfo(stop);
				} catch (NoDataFoundException ndfe){
					msgError = "load stop: NoDataFoundException stopID= " + stopID
					+ " for transaction ID = " + id;
					//stop no longer exists in the database: skip the transaction
				return result;
				}
				
				
			}
			if (id == STOPTRANS_NEW && stop.getRouteStop() != null) {
				msgError = "load routestop:  routestopID= " + stop.getRouteStop().getID()
				+ " for transaction ID = 6";
				rs = new RouteStop(stop.getRouteStop().getID());
				pdRouteStop.loadInfo(rs);
				
			}

			switch ((int)id) {
			case STOPTRANS_ARRIVED:
				stop.setArrivalTime(XMLHelper.getTimeValue(transXML.getArrivalTime()));
				stop.setTravelMinutes(transXML.getTravelMinutes());
				stop.setReasonCode(null);
				writeInLog("store stop: stop ID =  " + stopID +" ArrivalTime = "
						+transXML.getArrivalTime() + " TravelMinutes = "+stop.getTravelMinutes(), 5);
				break;
			case STOPTRANS_DEPART:
				stop.setDepartureTime(XMLHelper.getTimeValue(transXML.getDepartureTime()));
				stop.setVisitMinutes(transXML.getVisitMinutes());
				writeInLog("store stop: stop ID =  " + stopID +" DepartureTime = "
						+transXML.getDepartureTime() + " VisitMinutes = "+stop.getVisitMinutes(), 5);
				stop.setReasonCode(null);
				break;
			// Undeliverable: the stop is stored at once. While settlement is not active, its
			// packing notes and straight even returns are then updated for the undeliverable stop,
			// and with hasKNT the e-mail status is first reset to 0.
			case STOPTRANS_UND:
				stop.setDepartureTime(XMLHelper.getTimeValue(transXML.getArrivalTime()));
				stop.setArrivalTime(XMLHelper.getTimeValue(transXML.getArrivalTime()));
				stop.setTravelMinutes(0);
				stop.setVisitMinutes(0);
				stop.setReasonCode(getAdjustmentReason(transXML.getReasonCode()));
				if(hasKNT)
							stop.setEmailStatusCNTUsageRpt(0);
				msgError = "stop transaction id= " + id
				+ " store stop stopID = " + stopID;
				try {
					pdStop.storeInfo(stop);
				} catch (Exception e) {
					
					throw e;
				}
				
				if (!getSettlementActive())
				{
					pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
					pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
				}
				writeInLog("store stop: stop ID =  " + stopID +" ArrivalTime = "
						+transXML.getArrivalTime() + " ReasonCodeID = "+(stop.getReasonCode() != null ?stop.getReasonCode().getID() : "-1"), 5);
				break;
			// The new number is only remembered here; it is handled after the switch through
			// processNewStop.
			case STOPTRANS_NEW:
				if (transXML.getNewStopNr() != null && !transXML.getNewStopNr().equals(""))
					newStopNr = transXML.getNewStopNr();
				break;
			// Call transactions pass callsWavs, so the voices imported with the calls are stored;
			// the parallel arrays are null.
			case STOPTRANS_CALLNEW:
				result = addCallTrans(stop, transXML.getCallNumber(), transXML.getPerson(),
						transXML.getCategory(), String.valueOf(transXML.getStatus()), transXML.getNotes(), null, null, callsWavs)?"Y":"N";
				break;
			case STOPTRANS_CALLUPD:
				result = updateCallTrans(transXML.getDate(), transXML.getCallNumber(), transXML.getPerson(),
						transXML.getCategory(), String.valueOf(transXML.getStatus()), transXML.getFollowNotes(), null, null, callsWavs)?"Y":"N";
				break;
			case DELTRANS_VIZITPROOF:
				result = createProffOfVisitHistory(stopID, transXML.getDptCode(),
						transXML.getConsCode(), transXML.getBarcode(), transXML.getScanYN(), transXML.getTimeScan()) ? "Y" : "N";
				break;
			// Signature: without any bitmaps this case does nothing and the result stays Y. Once
			// the signature is stored, the packing notes are marked signed: either each note in
			// the PN list, whose inner lists hold the note number first, or all of the stop's
			// notes.
			case STOPTRANS_SIGN:
				String personIdentification = transXML.getInitials();
				if(signBmps != null && signBmps.size()>0)
				{	
					try
					{
					if(this.createSignature20(stopID, personIdentification, signBmps))
					{
						try
						{
							if (transXML.getPNList()!= null)
							{
								ArrayList packingNotes = transXML.getPNList();
								Iterator it = packingNotes.iterator();
								while (it.hasNext())
								{
									ArrayList pnt = (ArrayList) it.next();
									String pnNumber = (String)pnt.get(0);
									pdPackingNote.updatePackingNoteSignature(stopID,Long.parseLong(pnNumber));
								}
							}else
							pdPackingNote.updatePackingNoteSignature(stopID);
							result = "Y";
						}
						catch(Exception ex){
							msgError =  "Failed to update packingnote signature delivery for stopID " + stopID;
							writeInLog(msgError, 3);
							result = "N";
						}
					}
					else
						result = "N";
					}catch(Exception ex)
					{
						result = "N";
					}
					
					
				}
				break;
			case STOPTRANS_TMPNEW:
				if (transXML.getNewStopNr() != null && !transXML.getNewStopNr().equals(""))
					stop.setStopNumber(Integer.parseInt(transXML.getNewStopNr()));
				break;
			// GPS: a DeliverySignature holding only the GPS time and coordinates is created for
			// the stop.
			case STOPTRANS_GPS:

				DeliverySignature delivSig = new DeliverySignature();//create signature filled with gps parameters
				delivSig.setStop(new Stop(stopID));
				delivSig.setGpsTime(transXML.getGpsTime());
				delivSig.setGpsLength(transXML.getGpsLength());
				delivSig.setGpsWidth(transXML.getGpsWidth());
				
				pdStop.createStopSignature(delivSig);
				
				break;
			
			case STOPTRANS_SOILSCAN:
				ArrayList soilScans = transXML.getSoilScans();
				if(soilScans != null)
				{
					// On-site soil scans get their own log file for the session's plant and this
					// mobile device. This local log hides the log field for the rest of the case.
					RALogFile log = new RALogFile(session.getCurrentBusinessUnit().getPlant(), String.valueOf(mobileCode), session, "RouteAssistant", "On Site Soil Scan");
					this.writeInLog(log, "On siteSoil Scan ", 1);
					this.writeInLog(log, "Mobile Device "+mobileCode, 1);
					try
					{
						// A ServerArchipelException from the scan service is logged and handled
						// but leaves the result at Y; the log file is closed afterwards.
						Main.getBean(ScanService.class).processOnSiteSoilScan(log, soilScans,stopID, mobileCode);
					}
					catch (ServerArchipelException sae)
					{
						this.writeInLog(log, "Error while processing on site soil scans.Please check ServerErrorLog file.", 3);
						ExceptionHandlerServer.handle(sae);
					}
					closeLogFile(log);
				}
				
				break;
			// The soil count lines carried by the transaction are updated in one call.
			case STOPTRANS_SOILCOUNT:
						pdSoilTicketLine.updateSoilTicketLine(transXML.getSoilCounts());
						break;
			// A barcode scanned on the signature screen. createDeliverySignatureForScanBarcode
			// returns true on every path, so this sets Y unless it throws.
			case STOPTRANS_SIGNSCAN:
				if (createDeliverySignatureForScanBarcode(stopID, transXML.getBarcode(),
						transXML.getTimeScan(), transXML.getScanYN()))
					result = "Y";
				else
					result = "N";
				break;
			
			default:
				break;
			}
			if (result.equals("N"))
				return "N";

			// Types 3 to 5 store the stop with storeInfo; for type 5 this is a second store after
			// the one inside the case.
			if (id >= STOPTRANS_ARRIVED && id <= STOPTRANS_UND) {
				//update arrival, depart or remove stop
				msgError = "stop transaction id= " + id
				+ " store stop stopID = " + stopID;
				pdStop.storeInfo(stop);
			}

			if (id == STOPTRANS_TMPNEW)
			{						
				msgError = "temporary stop transaction id= " + id
				+ " store stop : stopID = " + stopID + " with new stopNr = " + newStopNr ;
				// A temporary stop number change is stored directly on the stop.
				pdStop.store(stop);
			}
			else
				// for new stopNr
				if (id == STOPTRANS_NEW && newStopNr != null && !newStopNr.equals(""))
						processNewStop(stop, newStopNr, 0); 

			return "Y";

		} catch (Exception ex) {
			writeInLog(msgError + " exception msg : "
					+ ex.getMessage(), 3, ex);
			
			// If a permanent stop number change fails, a RouteAssistantTransaction is still
			// recorded, with status 3 instead of 0, as long as the stop object exists.
			if(id == STOPTRANS_NEW) // PermanentStopChange
			{	
				if(stop == null)
					writeInLog(" RouteAssistantTransaction for approving PermanentStopChange will not be created! ");
					else
				this.processNewStop(stop, newStopNr, 3);
			}

			return "N";
		}

	}
	
	/**
	 * Records a permanent stop number change as a RouteAssistantTransaction of type 5 with the
	 * given status, for the stop's customer, that customer's default business unit, the route
	 * control and the stop. Errors are logged and not rethrown.
	 */
	private void processNewStop(Stop stop, String newStopNr, int status) throws Exception
	{
			
				String msgError = "Stop transaction id = 6(PermanentStopChange), stopID = "
					+ stop.getID() +"routeStopID = "+(stop.getRouteStop() !=null ? stop.getRouteStop().getID() : -1)+ " new stopNr = " + newStopNr ;
				try { 
					RouteAssistantTransaction ra = new RouteAssistantTransaction();
					ra.setTransactionType(5);
					ra.setStatus(status);
					ra.setImportTimestamp(new Timestamp(System.currentTimeMillis()));
					
					ra.setProcessedByUser(new SysUserProfile(0));
					ra.setCancelledByUser(new SysUserProfile(0));
					CustomerLink cl = new CustomerLink(stop.getCustomer().getID());
					ra.setCustomerLink(cl);
					
					Customer customer = new Customer(stop.getCustomer().getID());
					pdCustomer.loadCustomerShortInfo(customer);
					ra.setBusinessUnit(customer.getDefaultBU());
					
					RouteControl rc = stop.getRouteControl();
					ra.setRouteControl(rc);
					// The transaction keeps the stop's own route control object; the reload with
					// minimal info only supplies the driving date.
					rc = pdRouteControl.loadRouteControlMinInfo(rc.getID());
					
					// The transaction becomes active seven days after the driving date: a driving
					// date of the 3rd gives the 10th.
					ra.setDateActive(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 7));
					ra.setStop(stop);
					ra.setSystemUserID(stop.getSystemUserID());
					ra.setTimestamp(new Timestamp(System.currentTimeMillis()));
					// An empty new number is stored as 0. A non-numeric one throws, and the catch
					// below logs it.
					ra.setNewStopNumber(newStopNr != null && !newStopNr.equals("") ? Integer.parseInt(newStopNr) : 0);
					pdRouteAssistantTransaction.create(ra);
	
				} catch (Exception ex) {
					writeInLog(msgError + " exception msg while creating RouteAssistantTransaction for approving PermanentStopChange : "
							+ ex.getMessage(), 3, ex);
					
				}

	}
	/**
	 * Applies one delivery line while keeping one route control's delivery and pickup list across
	 * calls. In processTrans20 the returned object becomes prevResult for the next call, so its
	 * route control and list drive the next step.
	 */
	private DeliveryTransactionProcessed processDelivery20Trans(StopRouteTransactionXML stopRouteTransactionXML, 
			String plantCode, String  mobileCode, DeliveryTransactionProcessed prevResult) throws Exception
	{
		String id = stopRouteTransactionXML.getLineID();
		RouteControl rc = null;
		DeliveryTransactionProcessed resultObj = new DeliveryTransactionProcessed();
		 
		long delID = -1;
		long scID = 0;
		
		if (id.indexOf("*")<0)
		{
			delID = getLongValueNode(id);
			 rc = getRouteControlForDel(delID);
		}
		else
		{
			//get soil count ID
			scID = getLongValueNode(id.substring(1, id.length()));
			
			// The route control for a soil count line is found from the plant code, the mobile
			// code and the soil count ID.
			rc= pdRouteControl.getRouteControlforPDA(plantCode, mobileCode, scID);
			try {
				
				if (rc != null)
				{
					pdRouteControl.loadInfo(rc);
					writeInLog("Route control determined for soil count id "+scID+"  routeID = "+rc.getID(), 5);
				}
				else
					writeInLog("Error route control determined is null for soil count id "+scID+" , processing delivery not abort, but please check the reason!!!",
							3);
					
			} catch (Exception e) {
				String msgError = "Error when load route control, processing delivery abort! ";
				writeInLog(msgError + e.getMessage(),
						3, e);
				return resultObj;
			}
		}
		// Without a route control nothing is applied, and prevResult is returned unchanged, so the
		// next line continues with the same list.
		if (rc == null)//no delivery is created!!!
			return prevResult;
		resultObj.setRouteControl(rc);
		// For the first route control, the session unit is set, the full list is fetched and
		// logged row by row, and the same list is given to both result objects.
		if (prevResult.getRouteControl() == null)
		{
			 writeInLog("determine all delivery and pickUps for route controlID "+rc.getID()+" : ", 5);
			 session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(rc.getID()));
			 straightEvenReturnProcessing.setActualBusinessUnit(session.getCurrentBusinessUnit());
			 writeInLog("determine all delivery and pickUps for route controlID "+rc.getID()+" and BUID = : "+(session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID() : -1), 5);
			 ArrayList delAndPickUpsList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1, -1, true, true, false, session.getCurrentBusinessUnit(), true);
			 Iterator itDelAndPickUp = delAndPickUpsList.iterator();
			 while(itDelAndPickUp.hasNext())
			 {
				 DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp)itDelAndPickUp.next();
				 
				 writeInLog("   deliveryOrPickUp record " +
						 "serID = "+deliveryOrPickUp.getID()+" packingNoteID = "+(deliveryOrPickUp.getPackingNoteLine() !=null ? deliveryOrPickUp.getPackingNoteLine().getID() : -1)+" pID ="+deliveryOrPickUp.getProduct().getID()+
				 		" sID = "+deliveryOrPickUp.getSizeDefinition().getID()+" fmID="+deliveryOrPickUp.getFinishingMethod().getID()+" distrPointID = "+
				 		deliveryOrPickUp.getDistributionPoint().getID()+" stopID ="+deliveryOrPickUp.getStop().getID() + "deliveryOrPickUp.getSoilCount() = "+ deliveryOrPickUp.getSoilCountLine(),5);
			 }
			 
			 
			 resultObj.setDelProcessedArray(delAndPickUpsList);
			 prevResult.setDelProcessedArray(delAndPickUpsList);
			 
		}
		else 
		if (prevResult.getRouteControl().getID() != rc.getID())
		{
			 
		// When the route control changes, the previous route control's list is written back first.
		// If that fails, the method returns with this line not applied.
		try {
			writeInLog("update all delivery and pickUps ", 5);
				straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(prevResult.getRouteControl(), prevResult.getDelProcessedArray(), true, true);
			} catch (ServerArchipelException ex) {
				writeInLog("Error when process / update all delivery and pickUps  "
					+ ex.getOriginalMessage(),
						3, ex);
				return resultObj;
			} catch (Exception e) {
				writeInLog("Error when process / update all delivery and pickUps  "
						+ e.getMessage(),
						3, e);
				return resultObj;
			}
			//select the other list of delivery and pickUps
			session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(rc.getID()));
			straightEvenReturnProcessing.setActualBusinessUnit(session.getCurrentBusinessUnit());
			// The new route control's list replaces the old one in prevResult, and this line is
			// applied to it below.
			prevResult.setDelProcessedArray(straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1, -1, true, true, false, session.getCurrentBusinessUnit(), true));
		}
		String freqCode = "";//delivery scheme code
		int qtyDel = 0;
		String qtyPick = "";
		freqCode = stopRouteTransactionXML.getFreqCode();
		qtyDel = stopRouteTransactionXML.getDelQty();
		qtyPick = stopRouteTransactionXML.getPickQty();
		// processDeliveryTrans changes the list in place and returns it, so the result carries the
		// same list that the following lines will update.
		resultObj.setDelProcessedArray(processDeliveryTrans(delID, freqCode, qtyDel, qtyPick,
				plantCode, mobileCode,  rc, prevResult.getDelProcessedArray(), scID));
		resultObj.setResultProcessYN("Y");
		return resultObj;
	}

	/**
	 * Stores a barcode scanned on the signature screen as a DeliverySignature for the stop, then
	 * marks the stop's packing notes signed. It returns true on every path that does not throw.
	 */
	protected boolean createDeliverySignatureForScanBarcode(long stopID, String barcode,
		String dateTime, String scanYN) throws Exception {
		log.write("create deliverysignature record for sign barcode : stopID =" + stopID
		+ " barcode=" + barcode + " dateTime=" + dateTime +" scanYN="+scanYN);

		// barcode, dateTime and scanYN must be non-null; otherwise only a log line is written.
		if ((barcode != null) && (dateTime != null) && (scanYN != null)) {
			String personIdentification = null;
			String strError = "";
			DeliverySignature ds = null;

			try {
				ds = new DeliverySignature();
				ds.setStop(new Stop(stopID));
				ds.setPersonIdentification(personIdentification);
				// As in createProffOfVisitHistory, the barcode is cut to at most 12 characters and
				// only Y counts as scanned. The person, signature and GPS fields stay null.
				ds.setBarcode(barcode.substring(0, Math.min(12, barcode
				.length())));

				ds.setScannedYN(scanYN.equals("Y"));
				ds.setScanTimestamp(getTimestampValueNode(dateTime));
				ds.setSignature(null);
				ds.setGpsTime(null);
				ds.setGpsWidth(null);
				ds.setGpsLength(null);
				
				pdStop.createStopSignature(ds);
				
			} catch (Exception ex) {
				strError = "Fail to create or update deliverysignature ";

				ExceptionHandlerServer.handleWithLogOnly(ex, strError);
				writeInLog(strError + " " + ex.getMessage(),
						3);
			}
			
			//if scanning barcode on sign window is done
			//the packing note gets also signed
			try{
				// The packing notes are marked signed even if creating the delivery signature
				// failed above; each step logs its own failure.
				pdPackingNote.updatePackingNoteSignature(stopID);
				}
				catch(Exception ex)
				{
					strError = "Failed to update packingnote signature delivery for stopID " + stopID;
					writeInLog(strError, 3);
				}
				
			return true;
		} else {
			log
					.write("no delivery signature is created because data input is invalid : stopID = " + stopID
							+ " barcode = " + barcode + " scanYN = " + scanYN + "datetime = " + dateTime);
			return true;
		}
	}
	
}
