/*
 * Handles a web-service request that creates, updates, creates-or-updates, deletes or retrieves
 * non-business-day records for a customer and, optionally, one of its departments. doProcess reads
 * the mode from the service header and validates the customer, department, date range and close
 * status. It then passes control to one private helper per mode; for retrieval it queries the data
 * layer and converts the rows to XML. The helpers work over the inclusive day range from start to
 * end date through the shared data-access field. doProcess commits on success, rolls back on any
 * exception, and in its finally block attempts to record the outcome through the shared
 * log-and-response routine.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessNonBusinessDay;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.nonbusinessdayrequest.NonBusinessDayRequest;

import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup from the Spring context a fresh instance, so the per-request
 * logger and data-access field are not shared between requests.
 */
@Service
@Scope("prototype")
public class InterfaceBOSNonBusinessDay extends InterfaceBOSGenericWebSrv
{
	private Logger			logger				= Logger.getLogger(getClass());

	/**
	 * Data access used by every mode to read, create, store, update and delete non-business-day
	 * rows.
	 */
	private IPDNonBusinessDay	pdNonBusinessDay;
	
	@AbsTransactional(doCommit = true)
	public String doProcess(Session session, Object objType, ABSServiceHeader serviceHeader) throws ServerArchipelException,
	    ABSWebServiceException
	{
		logger.debug(objType);
		// Only the retrieve branch fills this, so the finally block can tell whether a response
		// body exists yet.
		String sXMLResponse = "";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		String responseCode = "OK";

		try
		{
			super.initializeWebServiceForUsage(hasWS_NONBUSINESSDAY, "WS_NONBUSINESSDAY");
			boolean createOrUpdateMode = isCreateOrUpdateModeOnly(serviceHeader);
			boolean updateMode = isUpdateModeOnly(serviceHeader);
			boolean retrieveMode = isRetrieveModeOnly(serviceHeader);
			boolean createMode = isAddModeOnly(serviceHeader);
			boolean deleteMode = isDeleteModeOnly(serviceHeader);
			// A header that matches none of the five modes is rejected with ABS006 before the
			// request body is read.
			if (!createOrUpdateMode && !updateMode && !retrieveMode && !createMode && !deleteMode)
				throw new ABSWebServiceException("ABS006");
			NonBusinessDayRequest nonBusinessDayRequest = (NonBusinessDayRequest) objType;

			// The customer is validated first because the department lookup below needs the
			// customer's ID.
			Customer customer = super.validateCustomer(nonBusinessDayRequest.getCustomerNumber(), null, false, false, false);

			Department department = null;
			if (nonBusinessDayRequest.isSetDepartmentNumber())
			{
				department = super.validateDepartment(BigInteger.valueOf(nonBusinessDayRequest.getDepartmentNumber()), customer
				    .getID(), false);
			}
			// The start date is checked against today, so a request made today for yesterday fails
			// with NBD001; a missing start date fails the same way.
			Date sysDate = new Date(System.currentTimeMillis());
			
			Date startDate = null;
			if (nonBusinessDayRequest.getStartDate()!=null)
				startDate = new Date(nonBusinessDayRequest.getStartDate().toGregorianCalendar().getTimeInMillis());
			
			if (startDate == null || (ABSUtil.compareSQLDates(startDate, sysDate)<0))
				throw new ABSWebServiceException("NBD001");
			Date endDate = null;
			if (nonBusinessDayRequest.getEndDate()!=null)
				endDate = new Date(nonBusinessDayRequest.getEndDate().toGregorianCalendar().getTimeInMillis());
			// An end date equal to the start date passes and gives a one-day range; an earlier end
			// date or a missing one fails with NBD002.
			if (endDate == null ||  (ABSUtil.compareSQLDates(endDate, startDate)<0))
				throw new ABSWebServiceException("NBD002");
			String status = nonBusinessDayRequest.getCloseStatus();
			boolean statusMatch = ("Closed".equals(status) || "Closed for Delivery".equals(status) || "Open".equals(status) || "Closed with Rent Stop".equals(status));   
			if (!statusMatch)
			{
				// A null status becomes "Closed" for create and update modes; in delete and
				// retrieve modes it stays null and later becomes -1. A non-null status outside the
				// four known values is kept unchanged.
				if (status==null && (!deleteMode && !retrieveMode))
					status = "Closed";
			}
			// "Open" is only accepted together with a department, so the helpers never see "Open"
			// without one.
			if ("Open".equals(status) && department==null) 
				throw new ABSWebServiceException("NBD003");
			if (createMode)
				createNonBusinessDays(customer, department, status, startDate, endDate);
			else if (updateMode)
				updateNonBusinessDays(customer, department, status, startDate, endDate);
			else if (createOrUpdateMode)
				createOrUpdateNonBusinessDays(customer, department, status, startDate, endDate);
			else if (deleteMode)
				deleteNonBusinessDays(customer, department, status, startDate, endDate);
			else 
			{
				// An absent department or status is passed to the query as -1.
				long departmentId = department==null?-1:department.getID();
				int closeStatus = status==null?-1:ProcessNonBusinessDay.transformFromCloseStatus(status);  
				ArrayList<NonBusinessDay> data = pdNonBusinessDay.getNonBusinessDaysForCustomer(customer.getID(), departmentId, closeStatus, startDate, endDate);
				sXMLResponse = ProcessNonBusinessDay.convertToXML(data);
			}
			// Retrieve mode also commits, because the method is marked to commit.
			Transaction.commit();
		} catch (ABSWebServiceException wex)
		{
			// The exception message becomes the error code, for example NBD002 for a bad end date.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			responseCode = "ERROR";
		} catch (Exception ex)
		{
			// Any other exception is logged and reported with the generic code "Error" and a
			// message built from the exception text.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder().append("Error! ").append(ex.getMessage()).toString());
			errorCode = "Error";
			errorMessageDetailed = new StringBuilder("Error in processing: ").append(ex.getMessage()).toString();
			responseCode = "ERROR";
		} finally
		{
			// logging
			if (createWebServiceLog&&(sXMLResponse==null || sXMLResponse.equals("")))
			{
				try
				{
					// When logging is on and no body exists yet, a body is built from a null list
					// for the log entry; this is also what the method returns in that case.
					sXMLResponse = ProcessNonBusinessDay.convertToXML(null);
				} catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			try
			{
				setWebServiceLogAndMessageResponse(serviceHeader, errorCode, errorMessageDetailed, responseCode, sXMLResponse);
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

			
		// Returns the retrieved XML, the body built in the finally block, or an empty string when
		// logging is off and no retrieval happened.
		return sXMLResponse;
	}


	private void deleteNonBusinessDays(Customer customer, Department department, String status, Date startDate, Date endDate) throws ServerArchipelException
	{
		// As in retrieval, -1 stands for an absent status or department.
		int closeStatus = status==null?-1:ProcessNonBusinessDay.transformFromCloseStatus(status);  
		long departmentId = department==null?-1:department.getID();;
		pdNonBusinessDay.deleteNonBusinessDaysForCustomer(customer.getID(), departmentId, closeStatus, startDate, endDate);
	}


	/**
	 * For "Open", a day gets a new row only if it appears in the customer's closed-day list and no
	 * department-level row exists for it yet. For any other status, each day is upserted: the row
	 * found by getUnique (customer-level when no department is given, department-level otherwise)
	 * gets its close status overwritten, and otherwise a new row is created with moveDays 0.
	 * Example: for the 1st to the 3rd with only the 2nd stored, rows are created for the 1st and
	 * 3rd and the 2nd is updated.
	 */
	private void createOrUpdateNonBusinessDays(Customer customer, Department department, String status, Date startDate, Date endDate)
            throws ServerArchipelException
	{
		ArrayList<Date> allNotOpenDatesPerCustomer = null;
		if ("Open".equals(status))
			allNotOpenDatesPerCustomer = pdNonBusinessDay.getAllClosedDaysForCustomer(customer.getID(), startDate, endDate);
		if (allNotOpenDatesPerCustomer==null)
			allNotOpenDatesPerCustomer = new ArrayList<Date>();
		// The end date is inclusive; when start equals end the loop runs once.
		for (Date date = startDate; ABSUtil.compareSQLDates(date, endDate) <=0; date = ABSUtil.getDatePlusDays(date, 1))
		{
			if ("Open".equals(status))
			{
				if (containsDate(allNotOpenDatesPerCustomer, date))
				{
					NonBusinessDay nbd = new NonBusinessDay();
					nbd.setNonBusinessDay(date);
					nbd.setCustomer(null);
					nbd.setDepartment(department);
					nbd.setPlant(null);
					long nbdId = pdNonBusinessDay.getUnique(nbd);
					if (nbdId<=0)
						createNBD(date, customer, department, status);
				}
			} else
			{
				if (department==null)
				{
					NonBusinessDay nbd = new NonBusinessDay();
					nbd.setNonBusinessDay(date);
					nbd.setCustomer(customer);
					nbd.setDepartment(null);
					nbd.setPlant(null);
					long nbdId = pdNonBusinessDay.getUnique(nbd);
					if (nbdId>0)
					{
						nbd= new NonBusinessDay(nbdId);
						pdNonBusinessDay.load(nbd);
						nbd.setCloseStatus(ProcessNonBusinessDay.transformFromCloseStatus(status));
						pdNonBusinessDay.store(nbd);
					}
					else
					{
						nbd.setCloseStatus(ProcessNonBusinessDay.transformFromCloseStatus(status));
						nbd.setMoveDays(0);
						pdNonBusinessDay.create(nbd);
					}
				} else
				{
					NonBusinessDay nbd = new NonBusinessDay();
					nbd.setNonBusinessDay(date);
					nbd.setCustomer(null);
					nbd.setDepartment(department);
					nbd.setPlant(null);
					long nbdId = pdNonBusinessDay.getUnique(nbd);
					if (nbdId>0)
					{
						nbd= new NonBusinessDay(nbdId);
						pdNonBusinessDay.load(nbd);
						nbd.setCloseStatus(ProcessNonBusinessDay.transformFromCloseStatus(status));
						pdNonBusinessDay.store(nbd);
					}
					else
					{
						nbd.setCloseStatus(ProcessNonBusinessDay.transformFromCloseStatus(status));
						nbd.setMoveDays(0);
						pdNonBusinessDay.create(nbd);
					}
				}
			}
		}

	
	}


	/**
	 * For a status other than "Open", customer-wide rows (department -1) in the range are updated,
	 * and department rows too if a department is given. For "Open", only the department's rows are
	 * updated.
	 */
	private void updateNonBusinessDays(Customer customer, Department department, String status, Date startDate, Date endDate)
            throws ServerArchipelException
	{
		if (!"Open".equals(status))
		{
			pdNonBusinessDay.updateNonBusinessDaysForCustomer(customer.getID(), -1, ProcessNonBusinessDay.transformFromCloseStatus(status), startDate, endDate);
		}
		if (department!=null)
		{
			pdNonBusinessDay.updateNonBusinessDaysForCustomer(customer.getID(), department.getID(), ProcessNonBusinessDay.transformFromCloseStatus(status), startDate, endDate);
		}
	
	}

	
	// the list is sorted ascending, so the search stops at the first later date
	private boolean containsDate(ArrayList<Date> all, Date date)
	{	
		// An empty list returns false at once, so when the data layer returns null (replaced by an
		// empty list) no "Open" rows are created.
		for (Date d : all)
		{
			if (ABSUtil.compareSQLDates(d, date)==0)
				return true;
			else if (ABSUtil.compareSQLDates(d, date)>0)
				return false;
		}
		return false;
	}


	/**
	 * For "Open", rows are created only on days found in the customer's closed-day list; for other
	 * statuses one row is created per day with no check for an existing row. Example: the 10th to
	 * the 12th as "Closed" gives three createNBD calls.
	 */
	private void createNonBusinessDays(Customer customer, Department department, String status, Date startDate, Date endDate) throws ServerArchipelException
	{
		if ("Open".equals(status))
		{
			ArrayList<Date> allNotOpenDatesPerCustomer = pdNonBusinessDay.getAllClosedDaysForCustomer(customer.getID(), startDate, endDate);
			if (allNotOpenDatesPerCustomer==null)
				allNotOpenDatesPerCustomer = new ArrayList<Date>();
			for (Date date = startDate; ABSUtil.compareSQLDates(date, endDate) <=0; date = ABSUtil.getDatePlusDays(date, 1))
			{
				if (containsDate(allNotOpenDatesPerCustomer, date))
					createNBD(date, customer, department, status);
			}
		}
		else 
		{
			for (Date date = startDate; ABSUtil.compareSQLDates(date, endDate) <=0; date = ABSUtil.getDatePlusDays(date, 1))
			{
				createNBD(date, customer, department, status);
			}
		}		
	}


	/**
	 * Sets both the customer and the department (the department may be null), leaves the plant
	 * null, marks the row with db flag 'I', and returns the value from create.
	 */
	private long createNBD(Date date, Customer customer, Department department, String status) throws ServerArchipelException
	{
		NonBusinessDay nbd = new NonBusinessDay();
		nbd.setPlant(null);
		nbd.setCustomer(customer);
		nbd.setDepartment(department);
		nbd.setNonBusinessDay(date);
		nbd.setCloseStatus(ProcessNonBusinessDay.transformFromCloseStatus(status));
		nbd.setDbFlag('I');
		return pdNonBusinessDay.create(nbd);
	}



}
