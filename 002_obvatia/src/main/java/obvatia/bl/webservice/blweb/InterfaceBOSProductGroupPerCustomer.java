package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.ProcessProductGroupPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.product.IPDProductGroup;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerrequest.ProductGroupPerCustomerRequest;
import obvatia.webservice.generated.xmlbindings.productgrouppercustomerrequest.ProductGroupPerCustomerType;

import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSProductGroupPerCustomer extends InterfaceBOSBasicWebSrv {

	/**
	 * Taken once at bean creation; the prototype scope gives each request a new instance, so it
	 * stands for the request's date.
	 */
	private Date curentDate = null;

	/**
	 * These four objects are renewed for every element of a request; the links set in initialize
	 * and resetElementObjects tie customer and product group to prodGroupPerCust and custActivity.
	 */
	private Customer customer = null;
	private ProductGroup prodGroup = null;
	private ProductGroupPerCustomer prodGroupPerCust = null;
	private CustomerActivities custActivity;
	
	private boolean settingSplitSoilTicket;

	private BigInteger value1;
	private BigInteger value999;

	private boolean useDefaultForInvoiceGroupingCode;
	private boolean useDefaultForActive;
	private boolean useDefaultForCustomCode;
	private boolean useDefaultForCustomDesc;
	private boolean useDefaultForNoSoilTickets;

	/**
	 * Set by validateAndLoadProductGroup for the current element and read afterwards to choose
	 * between store and create.
	 */
	private boolean recordAlreadyExists;

	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDProductGroup pdProductGroup;



	/**
	 * Perform internal initializations
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		curentDate = new Date(System.currentTimeMillis());
		resetElementObjects();

		// Read once per instance; when false, any NumberSoilTickets value sent is rejected in
		// validateNoSoilTickets.
		settingSplitSoilTicket = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SPLITSOILTICKETS"); 
		
		value1 = new BigInteger("1");
		value999 = new BigInteger("999");
		
	}


	/**
	 * Creates new linked objects for the next element of a request.
	 */
	private void resetElementObjects() {
		customer = new Customer();
		prodGroup = new ProductGroup();
		prodGroupPerCust = new ProductGroupPerCustomer();
		custActivity = new CustomerActivities();
		custActivity.setCustomer(customer);
		prodGroupPerCust.setProductGroup(prodGroup);
		prodGroupPerCust.setCustomer(customer);
	}

	/**
	 * Process the product group list per customer request
	 * 
	 * @param progGroupsPercustWB
	 * @param header
	 * @return the XML response, or the reissued response
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processProductGroupsPerCustomer(ProductGroupPerCustomerRequest progGroupsPercustWB, ABSServiceHeader header) throws ServerArchipelException {
		///////////////////////////////////////////////////
		//Initializations
		///////////////////////////////////////////////////

		String returnCode = "";
		String codeError = "";
		String response = "";
		String codeAdittion = "";

		ArrayList<Object> responseArray = new ArrayList<Object>();

		///////////////////////////////////////////////////
		//Operation
		///////////////////////////////////////////////////

		try {
			//Initially we define the return code as OK. It can be changed anytime. 
			returnCode = "OK";

			initializeWebServiceForUsage( hasWS_CUSTOMER,  "WS_CUSTOMER");

			String reissue = null;

			if((reissue = reIssue(header)) !=null){
				return reissue;
			}

			List prodGroupsPerCust = progGroupsPercustWB.getProductGroupPerCustomer();

			for (Iterator pgcIt = prodGroupsPerCust.iterator(); pgcIt.hasNext();) {
				ProductGroupPerCustomerType pgcType = (ProductGroupPerCustomerType) pgcIt.next();
				resetElementObjects();
				// Deletion is refused for every element before any validation, so a delete request
				// fails with ABS006 even when the list holds entries.
				if (isDeleteMode(header, -1L)) {
					throw new ABSWebServiceException("ABS006");
				}

				checkDefaultValues(pgcType);
				validateAndLoadCustomer(pgcType.getCustomerNumber());
				validateAndLoadProductGroup(pgcType.getProductGroupCode(), header);
				checkActivityOfProductGroup();
				validateNoSoilTickets(pgcType.getNumberSoilTickets());

				// Add and update together mean upsert: recordAlreadyExists, set while loading the
				// product group, picks store or create.
				if (isAddMode(header, -1L) && (isUpdateMode(header, prodGroupPerCust.getProductGroup().getID()))) {
					if (recordAlreadyExists) {
						storeRecord(pgcType);
					} else {
						createRecord(pgcType);
					}
				} else if (!isAddMode(header, -1L) && isUpdateMode(header, prodGroupPerCust.getProductGroup().getID())) {
					storeRecord(pgcType);
				} else if (isAddMode(header, -1L) && !isUpdateMode(header, prodGroupPerCust.getProductGroup().getID())) {
					createRecord(pgcType);
				} else if (!isRetrieveMode(header, -1L)) {
					throw new ABSWebServiceException("ABS999");
				}

				// Each element adds its own prodGroupPerCust instance to responseArray.
				responseArray.add(prodGroupPerCust);
			}			

			response = ProcessProductGroupPerCustomer.convertToXML(responseArray, isRetrieveMode(header,-1L));			

		} catch (ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
		} finally {
			// Builds the response from what was gathered so far when the try block failed or never
			// reached conversion, so an error reply still carries XML.
			if (response == null || response.equals(""))
			{
				try {
					response = ProcessProductGroupPerCustomer.convertToXML(responseArray, isRetrieveMode(header,-1L));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}	
			// Logging and the response message run in their own try so that a failure here cannot
			// replace the already built response.
			try {
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}

	/**
	 * This function will verify that the primary information customer number is filed up. 
	 * If filed-up we will check for its ID and load the details. 
	 * 
	 * @param customerNumber
	 * @throws ABSWebServiceException
	 */
	private void validateAndLoadCustomer(long customerNumber) throws ABSWebServiceException {

		long customerID = -1;
		try {
			customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber);
			customer.setID(customerID);
			pdCustomer.loadInfo(customer);
		} catch (Exception ex) {
			if(levelLog != 2)
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			throw new ABSWebServiceException("CUS001");
		}
		// A customer whose inactive date is before today is rejected with CUS002.
		if(ABSUtil.compareSQLDates(customer.getDateInactive(), curentDate) < 0)
			throw new ABSWebServiceException("CUS002");
	}


	/**
	 * This function will verify that the primary information product group is filed up. 
	 * If filed-up we will check for its ID and load the details. 
	 * 
	 * @param prodGroupCode
	 * @param header
	 * @throws ABSWebServiceException
	 * @throws Exception
	 */
	private void validateAndLoadProductGroup(String prodGroupCode, ABSServiceHeader header) throws ABSWebServiceException, Exception {

		long prodGroupID = -1;
		try {			
			prodGroupID = HelperService.getIDByCode("PRODUCTGROUP", "CODE", "PRODUCTGROUP_ID", prodGroupCode);
			prodGroup.setID(prodGroupID);
			pdProductGroup.loadInfo(prodGroup);
		}
		catch(Exception ex) {
			if(levelLog != 2)
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			throw new ABSWebServiceException("PRD015");
		}
		// The code from the request is written back after loading so the response carries it as
		// sent.
		prodGroup.setCode(prodGroupCode);

		// The active check applies only to writes; retrieve and delete may still reach an inactive
		// product group.
		if (!isRetrieveMode(header, -1L) && !isDeleteMode(header, -1L)) {
			if (!prodGroup.isActive()) {
				throw new ABSWebServiceException("PRD037");
			}
		}

		try {
			// Loads through the customer and product group already set on the shared objects, so
			// customer and product group must be loaded first.
			pdProductGroupPerCustomer.loadInfo(prodGroupPerCust, false);
			// Pure add of a row that already exists fails with ABS001; add combined with update
			// falls through to store.
			if (isAddMode(header, -1L) && !isUpdateMode(header, prodGroupPerCust.getProductGroup().getID()))
				throw new ABSWebServiceException("ABS001");
			recordAlreadyExists = true;
		} catch (Exception e) {
			if (e instanceof NoDataFoundException) {
				recordAlreadyExists = false;
				if (isUpdateMode(header, -1L) || isRetrieveMode(header, -1L) || isDeleteMode(header, -1L)) {
					throw new ABSWebServiceException("ABS002");
				}
			} else {
				// Only a missing row is expected here; other failures propagate to the caller's
				// general error handler.
				throw e;
			}
		}
	}

	/**
	 * This function verifies if a customer activity exists for the product group and customer
	 * If the required customer activity does not exist we will create this.
	 * 
	 * @throws ABSWebServiceException
	 * @throws Exception
	 */
	private void checkActivityOfProductGroup() throws ABSWebServiceException, Exception {

		String[] fieldNames = { "ACTIVITY_ID", "BUSINESSUNIT_ID" };
		// The product group's activity must be registered for the customer's default business
		// unit, otherwise PLC004.
		Object[] values = { prodGroup.getActivity().getID(), customer.getDefaultBU().getID() };

		try {
			HelperService.getIDByCode("BUSINESSUNITACTIVITIES", "1", 2, fieldNames, values);
		} catch (Exception ex) {
			if(levelLog != 2)
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			throw new ABSWebServiceException("PLC004");
		}


		custActivity.setProcessBusinessUnit(customer.getDefaultBU());
		custActivity.setActivity(prodGroup.getActivity());

		try {
			pdCustomerActivities.loadInfo(custActivity, false);
		} catch (Exception ex) {
			// Any load failure is taken as a missing customer activity, which is then created with
			// defaults for the default business unit and no invoice frequency.
			custActivity.fillDefaultValues();
			custActivity.setCustomer(customer);
			custActivity.setProcessBusinessUnit(customer.getDefaultBU());
			custActivity.setInvoiceBusinessUnit(customer.getDefaultBU());
			custActivity.setActivity(prodGroup.getActivity());
			custActivity.setInvoiceFrequency(null);
			pdCustomerActivities.create(custActivity);
		}

	}

	/**
	 * Verifies that a given number of soil tickets lies between 1 and 999 and that splitting soil tickets is enabled.
	 * 
	 * @throws ABSWebServiceException
	 */
	private void validateNoSoilTickets(BigInteger no) throws ABSWebServiceException {
		if (no !=null) {
			// Allowed range is 1 to 999 inclusive, e.g. 0 and 1000 fail, and any value fails when
			// splitting is disabled; null skips the check.
			if (no.compareTo(value1) < 0 || no.compareTo(value999) > 0 || !settingSplitSoilTicket) {
				throw new ABSWebServiceException("ABS005", "NumberSoilTickets", "NumberSoilTickets");
			}
		}
	}



	/**
	 * This function determines for each optional field of the ProductGroupPerCustomerType whether 
	 * a default value should be used because the field was not set. 
	 * 
	 * @param pgcType
	 * @throws Exception
	 */
	private void checkDefaultValues(ProductGroupPerCustomerType pgcType) throws Exception {

		ProductGroupPerCustomerType.class.getPackage().getName();

		useDefaultForInvoiceGroupingCode = (!pgcType.isSetInvoiceGroupingCode());
		useDefaultForActive = (!pgcType.isSetActive());
		useDefaultForCustomCode = (!pgcType.isSetCustomCode());
		useDefaultForCustomDesc = (!pgcType.isSetCustomDescription());
		useDefaultForNoSoilTickets = (pgcType.getNumberSoilTickets()==null);
		
	}

	/**
	 * This function will insert a new ProductGroupPerCustomer record.
	 * 
	 * @param pgcType
	 * @throws ServerArchipelException 
	 */
	private void createRecord(ProductGroupPerCustomerType pgcType) throws ServerArchipelException {

		// A customer with split invoices set to 1 always gets an empty grouping code, whatever the
		// request sends.
		prodGroupPerCust.setInvoiceGroupingCode((useDefaultForInvoiceGroupingCode || (prodGroupPerCust.getCustomer().getSplitInvoices() == 1)) ? "" : pgcType.getInvoiceGroupingCode());

		prodGroupPerCust.setActive((useDefaultForActive) ? true : pgcType.isActive());
		prodGroupPerCust.setCustomCode((useDefaultForCustomCode) ? "" : pgcType.getCustomCode());
		prodGroupPerCust.setCustomDescription((useDefaultForCustomDesc) ? "" : pgcType.getCustomDescription());
		// An absent ticket count defaults to 1; a sent value already lies in 1..999, so intValue
		// cannot overflow.
		prodGroupPerCust.setNumberSoilTickets((useDefaultForNoSoilTickets) ? 1 : pgcType.getNumberSoilTickets().intValue());

		pdProductGroupPerCustomer.create(prodGroupPerCust);

	}

	/**
	 * This function will update an existing ProductGroupPerCustomer record.
	 * 
	 * @param pgcType
	 * @throws ServerArchipelException 
	 */
	private void storeRecord(ProductGroupPerCustomerType pgcType) throws ServerArchipelException {

		// On update, absent fields keep their stored values instead of taking defaults.
		if (!useDefaultForInvoiceGroupingCode) {
			prodGroupPerCust.setInvoiceGroupingCode((prodGroupPerCust.getCustomer().getSplitInvoices() == 1) ? "" : pgcType.getInvoiceGroupingCode());
		}

		if (!useDefaultForActive)
			prodGroupPerCust.setActive(pgcType.isActive());
		if (!useDefaultForCustomCode)
			prodGroupPerCust.setCustomCode(pgcType.getCustomCode());
		if (!useDefaultForCustomDesc)
			prodGroupPerCust.setCustomDescription(pgcType.getCustomDescription());
		if (!useDefaultForNoSoilTickets)
			prodGroupPerCust.setNumberSoilTickets(pgcType.getNumberSoilTickets().intValue());

		pdProductGroupPerCustomer.store(prodGroupPerCust);

	}


}
