package obvatia.bl.customer;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.Stop;
import obvatia.bl.erp.ErpObject;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.garment.mua.MUACustomerSettings;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUserGroup;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTargetUsagePerBudgetUnit;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.erp.IPDErp_I_General;
import obvatia.dal.garment.mua.IPDMUACustomerSettings;
import obvatia.dal.garment.mua.IPDMUASettings;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CustomerService extends GenericService {

	private IPDCustomer pdCustomer;

	private IPDDistributionPoint pdDistributionPoint;

	private IPDDepartment pdDepartment;

	private IPDCustomerActivities pdCustomerActivities;

	private IPDStandardDelivery pdStandardDelivery;

	private IPDCluster pdCluster;

	private IPDEmailSetting pdEmailSetting;

	private IPDPlant pdPlant;

	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;

	private IPDNonBusinessDay pdNonBusinessDay;

	private IPDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;

	private IPDWEBUser pdWebUser;

	private IPDCountry pdCountry;

	private IPDProductListPerCustomer pdProductListPerCustomer;

	IPDCustomerBudgetProtection pdCustomerBudgetProtection;	
	
	private IPDMUASettings pdMUASettings;
	
	private IPDMUACustomerSettings pdMUACustomerSettings;

	private IPDUserGroup pdUserGroup;
	
	private IPDSysUserProfile pdSysUserProfile;
	
	private IPDCustomerBillingComment pdCustomerBillingComment;

/**
 * This method will send an email containing the password, using the Email Settings valid for the plant of the web user.
 * <p>
 * It can return one of the following values:<br>
 * 0 : ALL OK<br>
 * 2 : FAILED TO SEND - maybe email address is not valid.
 * 
 */
public int sendEmail(String emailAddress, String password, WEBUser wu) throws ServerArchipelException {
	MailSender mailSender = new MailSender();
	try {
		// The mail API version check must pass before anything is sent. A failure is reported with
		// both the mail API version and the server version.
		AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
	} catch (Exception e) {
		throw new ServerArchipelException(getResourceBundle().getString("msgEmail3") + " " + AppServer.getInstance().getMailApiVersion() + " " + getResourceBundle().getString("msgEmail4") + " "
				+ AppServer.getInstance().getServerVersion());
	}
	mailSender.setDebug(AppServer.getInstance().getIntSettingValue(wu.getPlant(), "DEBUG_LEVEL") == 0 ? false : true);
	
	SelectionCriteria sc = new SelectionCriteria();
	// Exactly one email setting of document type 4 must exist for the web user's plant; none or
	// several is an error. The plant is loaded first only so its code can appear in the message.
	sc.addCondition("PLANT_ID", 1, wu.getPlant().getID(), 9);
	sc.addCondition("documentType", 1, 4L, 9);
	
	ArrayList alEmailSettings=pdEmailSetting.getCollection(sc);
	if (alEmailSettings==null || alEmailSettings.size()!=1)
	{
		pdPlant.loadInfo(wu.getPlant());
		throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " " + wu.getPlant().getCode() + " " + getResourceBundle().getString("msgEmail2"));
	}
	try {
		String smtpServerName = "";
		String mailUserName = "";
		String mailUserPass = "";

		// Each SMTP setting is read separately, and a failure is only logged. A missing setting
		// leaves an empty string, or port 0, instead of aborting the send.
		try {
			smtpServerName = AppServer.getInstance().getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
		}
		try {
			mailUserName = AppServer.getInstance().getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
		}
		try {
			mailUserPass = AppServer.getInstance().getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
		}
		int mailPort = 0;

		try {
			mailPort = AppServer.getInstance().getIntSettingValue(wu.getPlant(), "MAILPORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
		}
			
		boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(wu.getPlant(), "EMAILVIASECURESMTPS");
			
		EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
	
		// build the message body containing the password
		String bodyMessage = emailSetting.getBodyForPassword(password);

		// send email
		mailSender.sendEmail(emailAddress, emailSetting.getFromAccount(), emailSetting.getSubject(), bodyMessage);
	} catch (SendEmailException see) {
		ExceptionHandlerServer.handleWithLogOnly(see, new StringBuilder().append("Error sending mail to ").append(emailAddress).toString());
		return 2;
	} 

	return 0;
}

/**
 * This method will update a customer invoice frequency in all Customer Activities.
 * 
 * @param customer
 * @throws ServerArchipelException
 */
public void updateInvoiceFrequencyInCustomerActivities(Customer customer) throws ServerArchipelException {
	long invFreqID = customer.getInvoiceFrequency().getID();
	// An invoice frequency ID of 0 or 200 is replaced by the smallest invoice frequency defined
	// for the current plant. If the plant has none, invFreqID stays -1 and the activities are left
	// untouched.
	if (invFreqID == 0 || invFreqID == 200) { 
		invFreqID = -1;
		
		InvoiceFrequency invFreq = pdPlantInvoiceFrequency.getSmallestInvoiceFrequencyForPlant(getSession().getCurrentBusinessUnit().getPlant().getID());

		if (invFreq != null && invFreq.getID() > 0)
			invFreqID = invFreq.getID();
	} 
	
	if (invFreqID != -1)
		pdCustomerActivities.updateInvoiceFrequencyForCustomer(customer.getID(), invFreqID);
}

/**
 * This method tests whether delivery at customerID can be done at date
 *@param customerID long
 *@param ldate long date
 *@return boolean
 *@throws ServerArchipelException exception
 */
public boolean isCustomerDeliveredOnDate(long customerID, long ldate)
	throws ServerArchipelException 
{
	Date date=ABSUtil.fromLongToDate(ldate);
	return pdCustomer.isCustomerDeliveredOnDate(customerID, date);
}

/**
 * This method will call the method from IPDCustomerActivities and return the
 * cut off date for the next activity inmediately returned by the method. If no
 * activities are found and invoicing per activity is used, the default cut off
 * date for the invoice frequency is returned.
 * 
 * @param customerID
 *            long
 * @param invBusinessUnitID
 *            long
 * @param separateInvoice
 *            Boolean
 * @param frequency
 *            InvoiceFrequency
 * @param hasInvoicePerActivity
 * @param orderByCutOffDate
 *            orders by cutoff date
 * @return long
 * @throws ServerArchipelException
 *             exception
 */
public long getCutOffDate(long customerID, long invBusinessUnitID,
		Boolean separateInvoice, InvoiceFrequency frequency,
		boolean hasInvoicePerActivity, boolean orderByCutOffDate) throws ServerArchipelException {
	// The customer's default frequency is looked up only when no frequency is passed in. A missing
	// default gives frequencyID -1, which turns off the per-activity fallback.
	InvoiceFrequency frequencyCust = frequency == null ? pdCustomer.getCustomerDefaultFrequency(customerID) : null;
	long frequencyID = frequency == null ? (frequencyCust == null ? -1 : frequencyCust.getID()) :frequency.getID();
	
	/* The cutoff date is the end date of the first activity invoiced */
	ArrayList al = pdCustomerActivities.getAllActivitiesInvoicedByBU(
			customerID, invBusinessUnitID, separateInvoice, -1, frequencyID, orderByCutOffDate);
	// When no activities are found, the cutoff date comes from the default for invoice per
	// activity. That default applies only when the module is on and both a frequency and a
	// customer are known; otherwise the result is the long form of a null date.
	if (al == null || al.size() == 0) {
		// if there is not else it will be the next invoice date
		try {
			// If frequency is null here, frequencyCust cannot be null, because frequencyID != -1.
			// Either branch of the ternary below therefore has an object to read.
			if (hasInvoicePerActivity && frequencyID != -1 && customerID != -1 ) {
				// if ther is no financial year start for this cluster, it will 
				//use the default financial year start which is 1 for January and 
				// it will get the date for the last month before that (December is
				// financial Year start = 1
				int clusterFinacialYearStart = pdCluster.getClusterFinancialYearStart(customerID, frequencyID);
				// A financial year start of 1 is treated as the default (January), so
				// cluster-specific handling applies only to other start months. The computed
				// default cutoff date is moved back one day.
				boolean clusterFinancial =  ! (clusterFinacialYearStart==1);
				return ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(InvoiceFrequency
						.getDefaultCutOffDateForInvoicePerActivity(new Date(System.currentTimeMillis()),
								frequency != null ? frequency.getInvoiceFrequencyNumber() : frequencyCust.getInvoiceFrequencyNumber(),
										clusterFinancial, clusterFinacialYearStart) , -1));
			} else {
				return ABSUtil.fromDateToLong(null);
			}
		} catch (Exception e) {
			// handle() is expected to report or rethrow. If it returns normally, execution falls
			// through to the iterator below while al may be null.
			ExceptionHandlerServer.handle(e);
		}
	}
	// Only the first activity matters. Its position depends on orderByCutOffDate, as passed to the
	// query above.
	Iterator<CustomerActivities> it = al.iterator();
	if (it.hasNext()) {
		CustomerActivities ca = it.next();
		return ABSUtil.fromDateToLong(ca.getCutOffDate());
	} else
		return ABSUtil.fromDateToLong(null);
}

/**
 * This method is used when creating a distribution point.
 * 
 * @param obj
 *            PersistentObject
 * @param correctShortages
 *            boolean
 * @param correctOverDeliveries
 *            boolean
 * @param plantDepartment
 *            PlantDepartment
 * @param transportArticle
 *            TransportArticle
 * @param linenReduction
 *            int
 * @throws ServerArchipelException
 *             exception
 * @return long
 */
public long addDistributionPoint(PersistentObject obj,
		boolean correctShortages, boolean correctOverDeliveries,
		PlantDepartment plantDepartment, TransportArticle transportArticle,
		int linenReduction) throws ServerArchipelException 
{
	DistributionPoint dip = (DistributionPoint) obj;
	
	// With the BUDGETPROTECTION module on, a distribution point without its own budget protection
	// inherits one derived from its customer before it is persisted.
	if (AppServer.getInstance().hasModule("BUDGETPROTECTION")&& dip.getDistribPointBgProtection() == null )
		dip.setDistributionPointBgProtection(
				Main.getBean(BudgetProtectionHelper.class).
				getDistribPointBGProtectionFromCustomer(dip));
	
	long id = pdDistributionPoint.create(dip);
	//create Standard Delivery lines for the new distribution point created
	StandardDelivery sd = new StandardDelivery();
	sd.setDistributionPoint(dip);
	sd.setPlantDepartment(null);
	sd.setTransportArticle(transportArticle);
	sd.setSequenceNumber((byte) 1);
	sd.setDeliverSterile(AppServer.getBooleanSettingValue("DEFAULTDELIVERSTERILE"));
	sd.setCleanReturn(AppServer.getBooleanSettingValue("DEFAULTCLEANRETURN"));
	sd.setGeneratingZeroLines(false);
	sd.setNumberOfTransportArticles((byte) 1);
	// the last packing date is left empty
	sd.setLastPackingDate(null);
	sd.setCorrectShortages(correctShortages);
	sd.setCorrectOverDeliveries(correctOverDeliveries);
	sd.setTruckLoadPosition("");
	sd.setLinenReduction(linenReduction);
	pdStandardDelivery.create(sd);
	
	// A point that came from an ERP transfer is marked as successfully transferred, with value 1,
	// only after both creates succeed.
	if (dip.getTransferId() > 0) {
		ErpUtils erpUtils = Main.getBean(ErpUtils.class);
		erpUtils.updateSuccessfullyTransferredObject(dip.getTransferId(), 1);
	}
	
	return id;
}

public ArrayList<DistributionPoint> getAllDistributionPointsPerCustomer(
		long customerID, boolean onlyActive, long deliveryDateLong)
		throws ServerArchipelException {
	Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateLong) ;
	ArrayList<DistributionPoint> dPoints=new ArrayList<DistributionPoint>();
	// A delivery date given turns on day filtering, so only active departments delivered on that
	// weekday are kept. Without a date, every department is included regardless of delivery day.
	boolean onlyActiveDep = deliveryDate != null;
	ArrayList<Department> departments=pdDepartment.getInfoCollection(customerID, onlyActiveDep);
	Iterator<Department> it = departments.iterator();
	ArrayList<Stop> movedInStops = new ArrayList<Stop>();
	if (onlyActiveDep)
		movedInStops = deliveryService.getMovedInStopsForCustomerAndDate(customerID, deliveryDate);
			
	while (it.hasNext()) {
		Department dep = it.next();
		// A department also qualifies when a stop moved onto this date was originally on one of
		// its delivery weekdays.
		if (!onlyActiveDep ||
				dep.isDeliveredOn(ABSUtil.getABSDayOfWeek(deliveryDate)) || 
				(!movedInStops.isEmpty() && isDepartmentDeliveredOnAnyStop(dep, movedInStops))) {
			ArrayList<DistributionPoint> dPointsPerDep=pdDistributionPoint.loadAll(dep.getID(),onlyActive);
			if (dPointsPerDep!=null) {
				Iterator<DistributionPoint> it1=dPointsPerDep.iterator();
				while (it1.hasNext()) {
					DistributionPoint dp =it1.next();
					// Each loaded distribution point gets its parent department attached before it
					// is added to the result.
					dp.setDepartment(dep);
				}
				dPoints.addAll(dPointsPerDep);
			}
		}
	}
	//order the list in ascending order
	Collections.sort(dPoints, new MyDistributionPointComparator());
	return dPoints;
}

//comparator class to order the list 
protected static class MyDistributionPointComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		DistributionPoint dp1 = (DistributionPoint) o1;
		DistributionPoint dp2 = (DistributionPoint) o2;
		return compare(dp1.getCombinedTransportationNr(),dp2.getCombinedTransportationNr());

	}

	public int compare(int v1, int v2) {

		if (v1 == v2) {
			return 0;
		}
		if (v1 < v2) {
			return -1;
		} else if (v1 > v2) {
			return 1;
		}
		return 0;
	}
}

/* get next delivery date for customers */
public Date getNextDeliveryDateForCustomer(long customerID, Date startingDate) throws ServerArchipelException{
	Date deliveryDate = null;
	Customer customer = genericLoad(customerID, Customer.class);
	
	//see if the customer gets garments delivered within the next week
	for (int i = 0; i < 7; i++) 	{ 
		deliveryDate = ABSUtil.getDatePlusDays(startingDate,i + 1);   
		if(customer.isDeliveredGarmOnDate(deliveryDate))
			return deliveryDate;
	}
	
	//otherwise see if the customer gets linen delivered within the next week
	for (int i = 0; i < 7; i++) 	{ 
		deliveryDate = ABSUtil.getDatePlusDays(startingDate,i + 1);   
		if(customer.isDeliveredLinenOnDate(deliveryDate))
			return deliveryDate;
	}
	
	//if it is not a delivery date for customer then see if the plant is open
	for (int i = 0; i < 30; i++) 	{ 
		deliveryDate = ABSUtil.getDatePlusDays(startingDate,i + 1);       
		int status = pdNonBusinessDay.getCloseStatusForCustomer(customerID, deliveryDate);
		if(status==0|| status==3)
			return deliveryDate;
	}
	// If nothing matches, the date 30 days after startingDate is returned rather than null.
	return deliveryDate;
}

/**
 * This method will return the target usage foreseen to be used at a specific department|budgetUnit
 * on a certain delivery date.
 * 
 * @param startDate
 * @param validAtDate
 * @param departmentID
 * @param budgetUnitID
 * @param webUserLanguageId
 * @param plantLanguageId
 * @param productID
 * @param sizeDefID
 * @param finishingMethodID
 * @param webUser
 * @param customer
 */
public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnit(Date startDate, Date validAtDate, 
		long departmentID, long budgetUnitID, long webUserLanguageId, 
		long plantLanguageId, long productID, long sizeDefID, long finishingMethodID, 
		long webUser, long customer) throws ServerArchipelException {
	SelectionCriteria sc = new SelectionCriteria();
	List<TargetUsagePerBudgetUnit> list = null;
	List<Department> depList = null;
	List<Long> depIDs = new ArrayList<Long>();
	
	// When both a web user and a customer are given, results are limited to the departments that
	// web user may see for the customer. An empty department list adds no restriction.
	if (webUser > 0 && customer > 0) {
		depList = pdWebUser.getAllDepartmentsForWEBUserAndCustomer(webUser, customer);
		depIDs = depList.stream().map(dep -> dep.getID()).collect(Collectors.toList());
		
		if(!depIDs.isEmpty())
			sc.addCondition("tubu.department_link_id", 17, depIDs, 9);
	}
	// A specific department replaces the product, size and finishing method filters. Without one,
	// all three IDs are matched exactly, including values such as -1.
	if (departmentID > 0) {
		sc.addCondition("tubu.department_link_id", 1, departmentID, 9);
	} else {
		sc.addCondition("tubu.product_id", 1, productID, 9);
		sc.addCondition("tubu.sizedefinition_id", 1, sizeDefID, 9);
		sc.addCondition("tubu.finishongmethod_id", 1, finishingMethodID, 9);
	}
	if (validAtDate != null) {
		// Keeps only rows whose start and end dates bracket validAtDate, judging by the condition
		// operators 5 and 4.
		sc.addCondition("tubu.startdate", 5, validAtDate, 9);
		sc.addCondition("tubu.enddate", 4, validAtDate, 9);
	}
	sc.addCondition("tubu.budgetunit_id", 1, budgetUnitID, 9);
	
	list = pdTargetUsagePerBudgetUnit.getCollectionInfo(sc, webUserLanguageId, plantLanguageId);
	
	if (validAtDate != null) {
		//old dates
		ArrayList<TargetUsagePerBudgetUnit> list2 =
				pdTargetUsagePerBudgetUnit.getActiveStandardDeliveryLinesForInsert(
						startDate, validAtDate, departmentID, budgetUnitID, webUserLanguageId, 
						plantLanguageId, productID, sizeDefID, finishingMethodID, customer);
		
		if (list2 != null)
		{
			// When the web user's departments are known, only active standard delivery lines for
			// those departments are added, and the method returns right away. Otherwise all of
			// list2 is appended.
			if(!depIDs.isEmpty())
			{
				for(TargetUsagePerBudgetUnit iter : list2)
				{
					if (depIDs.contains(iter.getDepartment().getID()))
						list.add(iter);
				}
				return list;
			}
			list.addAll(list2);
		}
	}
	return list;
}

public void updateTargetUsagesPerBudgetUnit(List<TargetUsagePerBudgetUnit> list) throws ServerArchipelException {
	
	// Existing rows (ID > 0) are stored, or removed when their target usage is null. New rows are
	// created only if they have a target usage, so a new row without one is silently skipped.
	for (TargetUsagePerBudgetUnit tubu : list) {
		if (tubu.getID() > 0) {
			if (tubu.getTargetUsage() != null) {
				pdTargetUsagePerBudgetUnit.store(tubu);
			} else {
				pdTargetUsagePerBudgetUnit.remove(tubu.getID());
			}
		} else {
			if (tubu.getTargetUsage() != null) {
				pdTargetUsagePerBudgetUnit.create(tubu);
			}
		}
	}
}

/**
 * Get web users and store their converted password for the users of the current plant
 * @throws ServerArchipelException
 */
public ArrayList<WEBUser> getWebUsersAndUpdateConvertedPassword(SelectionCriteria sc) throws ServerArchipelException {
	ArrayList<WEBUser> webUsersList = pdWebUser.getCollection(sc);
	for (WEBUser w : webUsersList) {
		// The converted password is persisted only for web users of the current business unit's
		// plant. All users are still returned.
		if (w.getConvertedPassword() != null && getSession().getCurrentBusinessUnit().getPlant().getID() == w.getPlant().getID()) {
			pdWebUser.updatePasswordForConvertedWebUser(w.getID(), w.getConvertedPassword());
		}
	}
	return webUsersList;
}

public Country getTaxableCountry(long countryID) throws ServerArchipelException {
	return pdCountry.getTaxableCountry(countryID);
}

/**
 * Returns true when the BUDGETCONTROL module is used and its value is not REALLOCATE.
 */
public boolean hasBudgetControlModuleNoReallocate() {
	try {
		boolean useBudgetControl = AppServer.getInstance().hasModule("BUDGETCONTROL");
		if (!useBudgetControl)
			return false;
		String moduleValue = AppServer.getInstance().getModuleValue("BUDGETCONTROL");
		return !"REALLOCATE".equalsIgnoreCase(moduleValue);
	} catch (Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, "");
		return false;
	}
}

public boolean hasInvoicePerActivity() {
	boolean hasInvoicePerActivity = false;
	try {
		hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
	} catch (Exception e) {
		ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
	}
	return hasInvoicePerActivity;
}

/**
 * It will return if the CUSTOMER RELATED info should be used from garment list per customer, or for the customer.
 * 
 * @throws ServerArchipelException
 */
public long getWOCustomerRelatedID(Customer cust, long productID, long sizeDefinitionID, long finishingMethodID)
	throws ServerArchipelException
{
	boolean custRelated = false;
	long relatedCustomerID = -1;
	ProductListPerCustomer plpc;
	plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(
			cust.getID(), productID, -1, sizeDefinitionID, finishingMethodID);

	if (plpc != null)
		custRelated = plpc.isCustomerRelated();
	// if is customer related
	if (custRelated) {
		// get data from Customer table
		Customer cc = pdCustomer.getCustomerRelatedInfo(cust.getID(), false);
		if (cc != null) {
			cust.setCustomerRelated(cc.getCustomerRelated());
      relatedCustomerID = cust.getID();
  		if (cust.getCustomerRelated() == 2 &&  cc.getID() != cust.getID())
  			relatedCustomerID = cc.getID();
  		if (cust.getCustomerRelated() == 3)
  			relatedCustomerID = cc.getID();
  		
  		if (cust.getCustomerRelated() == 4) {
  			// Mode 4 uses the common customer only when BDE or BUSINESSINTELLIGENCE is licensed or
  			// the database code matches AMM.
  			boolean allowCommonCustomer = AppServer.getInstance().hasModule("BDE")
  					|| AppServer.getInstance().hasModule("BUSINESSINTELLIGENCE")  					
  					|| CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode());
  			if (allowCommonCustomer && cust.getCommonCustomer() != null)
  				relatedCustomerID = cust.getCommonCustomer().getID();
  		}
  		if (cust.getCustomerRelated() == 5
  				&& cust.getOtherCustomer() != null)
  			relatedCustomerID = cust.getOtherCustomer().getID();
    }
  }
	
	return relatedCustomerID;
}

public boolean isDepartmentDeliveredOnAnyStop(Department dep, ArrayList<Stop> movedInStops)
		throws ServerArchipelException {
	// A null stop list is treated as no stops. Each stop is checked against the weekday of its
	// original route date.
	if (movedInStops == null)
		return false;
	
	for (Stop s : movedInStops) {
		java.util.Date originalStopDeliveryDate = deliveryService.getRouteControlDateFromMovedStop(s);
		if (dep.isDeliveredOn(ABSUtil.getABSDayOfWeek(originalStopDeliveryDate)))
			return true;
	}
	
	return false;
}

public void saveMUACustomerSettingsOnCustomer(long customerID) throws ServerArchipelException {
	long muaSettingsID = pdMUASettings.getSysUserNameMUASettingID();
	CustomerExtraInfo customerExtraInfo = new CustomerExtraInfo(customerID);
	customerExtraInfo.setMyUniformAssistAllow(true);
	SysUserProfile user = null;
	
	// The first time a customer is set up, this creates, as needed, the WEARERSERVICES user group
	// and a system user named MUA plus the customer number. That user's ID is then linked as the
	// customer's MUA setting. On later calls only the allow flag is set.
	if (!pdMUACustomerSettings.existsMUACustomerSettingsForCustomer(muaSettingsID, customerID)) {
		
		//Check if unique user group WEARERSERVICES exists
		long userGroupID = pdUserGroup.getUserGroupIDForWearerServices();
		
		UserGroup userGroup = new UserGroup(userGroupID);
		
		// A user group ID of 0 means the group does not exist yet, so it is created with the ID
		// that create returns.
		if (userGroupID == 0) {
			userGroup.setActive(true);
			userGroup.setGroupName("WEARERSERVICES");
			userGroup.setDescription("WEARERSERVICES");
			userGroup.setID(pdUserGroup.create(userGroup));
		}
		
		Customer cust = new Customer(customerID);
		pdCustomer.loadCustomerMUAInfo(cust);
		
		String userName = "MUA" + cust.getNumber();
		
		try {
			user = pdSysUserProfile.findSysUser(userName);
		} catch (InvalidSysUserException ex){//if it doesnt exist a new one will be created for that customer and linked to the customer settings
			user = new SysUserProfile();
			user.setUserGroup(userGroup);
			user.setName(userName);
			user.setFullName("MUA" + cust.getName());
			user.setLanguage(cust.getLanguage());
			user.setActive(true);
			user.setEmployee(null);
			user.setID(pdSysUserProfile.create(user));
		}
		
		MUACustomerSettings muaCustomerSettings = new MUACustomerSettings();
		muaCustomerSettings.setCustomerId(customerID);
		muaCustomerSettings.setMuaSettingsId(muaSettingsID);
		muaCustomerSettings.setSettingValue(String.valueOf(user.getID()));
		
		pdMUACustomerSettings.create(muaCustomerSettings);
		
		try {
			// If the extra info row already exists, the unique constraint violation is handled by
			// loading that row and storing it with the flag set.
			genericCreate(customerExtraInfo);
		} catch (UniqueConstrainedException ex){
			customerExtraInfo = (CustomerExtraInfo) genericLoad(customerExtraInfo.getID(), customerExtraInfo.getClass());
			customerExtraInfo.setMyUniformAssistAllow(true);
			genericStore(customerExtraInfo);
		}
	} else {
		customerExtraInfo = genericLoadInfo(customerID, CustomerExtraInfo.class);
		customerExtraInfo.setMyUniformAssistAllow(true);
		genericStore(customerExtraInfo);
	}

}

public void autoCreateCustChildObjects(Customer customer) throws ServerArchipelException {
	// Every ERP object type is processed. Types that have no ERP class are skipped in
	// autocreateChild.
	for(ErpObject.ERPOBJECTTOUPD o : ErpObject.ERPOBJECTTOUPD.values()) {
		autocreateChild(ErpObject.ERPOBJECTTOUPD.getClassForObject(o), o.getValue(), customer);	
	}
}

private <T extends PersistentObject,U extends PersistentObject> void autocreateChild(Class<? extends ErpObject> erpClass, int val, Customer customer) throws ServerArchipelException {
	if (erpClass == null)
		return;
	ErpUtils erpUtils = Main.getBean(ErpUtils.class);
	IPDErp_I_General<? extends ErpObject> pdErpTable = (IPDErp_I_General<? extends ErpObject>) PersistenceDelegate.getPersistenceDelegateByPO(erpClass);
	ArrayList<U> objects = pdErpTable.getAbsObjectsForErpObjects(customer);
	if (objects != null && !objects.isEmpty()) {
		objects.forEach(d -> {
			if (d != null) {
				try {
					// DialogFlexFields objects are not created here, but they are still marked as
					// transferred. A failure on one object is logged and the loop continues with
					// the rest.
					if (!(d instanceof DialogFlexFields))
						genericCreate(d);
					if (d.getTransferId() > 0) {
						erpUtils.updateSuccessfullyTransferredObject(d.getTransferId(), val, pdErpTable.getInfo(d));
					}
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		});
	}
}


/**
 * Stores the billing comment if it already exists, otherwise creates it.
 * 
 * @param cbc
 * @throws ServerArchipelException
 */
public void enforceCustomerBillingComment(CustomerBillingComment cbc) throws ServerArchipelException {
	// Existence is checked by ID together with type, so the same ID under another type leads to
	// create.
	boolean existsCustomerBillingComment = pdCustomerBillingComment.checkIfCustomerBillingCommentExists(
			cbc.getID(), cbc.getType());
	if (existsCustomerBillingComment) {
		pdCustomerBillingComment.store(cbc);
	} else {
		pdCustomerBillingComment.create(cbc);
	}
}

}
