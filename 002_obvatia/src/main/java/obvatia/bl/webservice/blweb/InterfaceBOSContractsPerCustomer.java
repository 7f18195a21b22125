/*
 * Handles a web service request that creates, updates or retrieves contracts for one or more
 * customers and returns them as XML. processContractsPerCustomer reads the mode from the header,
 * rejects delete, validates each customer and either handles each requested contract through
 * processOneContract or loads all of the customer's stored contracts. processOneContract uses
 * loadContract to find or build the contract, then createContract or storeContract, both of which
 * fill fields through setValuesFromRequest. anniversaryPriceAdj is read once after construction
 * and copied into every newly created contract. Any failure rolls back the transaction, and the
 * finally block still builds a response and logs it.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessContractsPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractType;
import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractsPerCustomerRequest;
import obvatia.webservice.generated.xmlbindings.contractspercustomerrequest.ContractsPerCustomerType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSContractsPerCustomer extends InterfaceBOSGenericWebSrv 
{
	/**
	 * Used twice in validateEmployee: as a value in the plant and dialog filter, and, wrapped in
	 * single quotes, as the search field argument.
	 */
	private static final String CUSTOMER_DLG_CODE = "Customer";
	
    /**
     * Persistence object that loads, creates and stores contracts; its assignment is inherited or
     * injected, not made here.
     */
    private IPDContractsPerCustomer pdContractsPerCustomer;
    
    /**
     * Stays 1 when the setting lookup in initialize fails; setValuesFromRequest copies it into
     * each new contract.
     */
    private int anniversaryPriceAdj = 1;

    /**
     * Post construct.
     */
    @PostConstruct
    private void initialize() {
    	// Runs once after this prototype bean is built and reads the setting for the plant of the
    	// session's current business unit. Any exception, such as a missing setting or a null
    	// unit, is only logged, so construction does not fail here.
    	try {
            anniversaryPriceAdj = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ANNIVERSARYPRICEADJ");
    	} catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting ANNIVERSARYPRICEADJ");
            anniversaryPriceAdj = 1;
    	}
    }
    
    /**
     * Processes the contracts per customer request and returns the XML response.
     * 
     * @param ccReq ContractsPerCustomerRequest
     * @param header ABSServiceHeader
     * @return String
     * @throws ServerArchipelException
     */
	@AbsTransactional(doCommit=true)
    public String processContractsPerCustomer(ContractsPerCustomerRequest ccReq, ABSServiceHeader header) throws ServerArchipelException
    {
    	// These values feed setWebServiceLogAndMessageResponse in the finally block; the catch
    	// blocks overwrite them with error values.
    	String returnCode = ""; 
    	String codeError = "";
		// Collects each customer once it is fully processed; on failure the finally block still
		// converts what was collected, so a partial list can be returned.
		ArrayList responseArray = new ArrayList();
		String codeAdittion = "";
		String response = "";
    	
		try {
			returnCode = "OK";
			
			// Initialize web service
			initializeWebServiceForUsage(hasWS_CUSTOMERCONTRACTS,"WS_CUSTOMERCONTRACTS");
			
			// Reissue
			String responseForReissue = reIssue(header);
			// On a reissue the stored answer is returned at once; the finally block still runs,
			// logging with returnCode OK.
			if (responseForReissue !=null) {
				return responseForReissue;
			}
			
			// isAnyFormOfCreateOrUpdate is passed to validateCustomer, and the single flags steer
			// loadContract and processOneContract.
			boolean isJustCreate = isAddMode(header, 1);
			boolean isJustUpdate = isUpdateMode(header, -1);
			boolean isAnyFormOfCreateOrUpdate = isJustCreate || isJustUpdate || isCreateOrUpdateMode(header);
			boolean isRetrieve = isRetrieveMode(header, 1);

			// delete is not allowed for this type of service
			if (isDeleteMode(header, -1)) {
				// Thrown before any customer is touched; the first catch turns it into an ERROR
				// response with code ABS006 and a rollback.
				throw new ABSWebServiceException("ABS006");
			}

			// Process each customer of the request
			List all = ccReq.getContractsPerCustomer();
			Iterator sdIt = all.iterator();
			while (sdIt.hasNext()) {
				// The generated binding returns a raw list, so each element is cast to the
				// request's customer type.
				ContractsPerCustomerType ccType = (ContractsPerCustomerType)sdIt.next();
				// Validate customer
				Customer cust = validateCustomer(ccType.getCustomerNumber(), null, false, isAnyFormOfCreateOrUpdate, false);

				// Load customer BU so that we have correct Plant loaded
				this.pdBusinessUnit.loadInfo(cust.getDefaultBU());

				// Process contracts per customer
				if(!isRetrieve || (ccType.getContract()!=null && ccType.getContract().size()!=0) ) {
					Iterator it = ccType.getContract().iterator();
					// The customer's delivery-scheme list is replaced, so the response carries
					// only the contracts handled in this request.
					cust.setAllDeliverySchemes(new ArrayList());
					while (it.hasNext()) {
						ContractType contractType = (ContractType) it.next();				
						ContractsPerCustomer cc = processOneContract(cust, contractType, header, isJustCreate, isJustUpdate,
								isAnyFormOfCreateOrUpdate, isRetrieve);
						cust.getAllDeliverySchemes().add(cc); 
					}
				} else {
					cust.setAllDeliverySchemes(pdContractsPerCustomer.loadAll(cust.getID(), true));
				}

				// Add active customer
				responseArray.add(cust);
			}
			// The flag passed here is computed with argument -1, not the isRetrieve value computed
			// with 1 above.
			response = ProcessContractsPerCustomer.convertToXML(responseArray, isRetrieveMode(header, -1));
		} catch (ABSWebServiceException webEx) {
			// The exception message carries the error code, such as ABS001 or ABS005, and the
			// additional message carries the detail text.
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			// Undoes writes already made for earlier contracts or customers of the same request.
			Transaction.rollback();
		}
		catch (Exception ex)
		{
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			// The detail goes to the log only; the caller sees the generic code "Error".
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error !error : "+ex.getMessage());
			Transaction.rollback();
		}
		finally
		{
			// The response is still empty when an exception skipped the conversion above, so the
			// customers collected so far are converted here. A failure here is only logged and
			// leaves the response empty.
			if (response == null || response.equals(""))
			{
				try
				{
					response = ProcessContractsPerCustomer.convertToXML(
							responseArray,
							this.isRetrieveMode(header, -1));
				}
				catch (Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}

			// A logging failure is swallowed so the built response is still returned.
			try
			{
				// set out log, response 
				this.setWebServiceLogAndMessageResponse (header, codeError, codeAdittion, returnCode,response);
			} 
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		return response;
    }
    
    
    /**
     * Process one contract
     * @throws Exception
     */
    private ContractsPerCustomer processOneContract(Customer cust, ContractType contractType, ABSServiceHeader header,
    		boolean isJustCreate, boolean isJustUpdate, boolean isAnyFormOfCreateOrUpdate, boolean isRetrieve) throws Exception 
    {
		// Update and retrieve require the contract to exist (ABS002 otherwise), and create
		// requires it to be absent (ABS001 otherwise). Create-or-update sets neither flag, so the
		// loaded ID decides below.
		ContractsPerCustomer cc = loadContract(cust, contractType.getCode(), isJustUpdate || isRetrieve, isJustCreate);

		if (isCreateOrUpdateMode(header)) 
		{
			// For example, code C1 already stored with ID 42 is stored again; an unknown code
			// leaves ID -1 and is created.
			if (cc.getID() > 0)
				storeContract(contractType, cc, cust);
			else
				createContract(contractType, cc, cust); 			
		} 
		else if (isJustUpdate) 
		{
			storeContract(contractType, cc, cust); 
		} 
		else if (isJustCreate) 
		{
			createContract(contractType, cc, cust);
		} 
		else if (!isRetrieveMode(header, -1)) 
		{
			// A retrieve falls through and returns the contract as loaded; any mode matched by
			// none of the branches is rejected.
			throw new ABSWebServiceException("ABS999");
		}    
		
		return cc; 
    }
    
    private boolean existsContract(long custID, Date dateActive) throws ABSWebServiceException 
    {
	   // Looks for a stored contract of the customer with exactly this active date; createContract
	   // uses it to enforce one contract per start date.
	   String[] fieldNames = {"CUSTOMER_ID","DATEACTIVE"};
	   Object[] values = new Object[] {custID, dateActive};	    

	   try {
		   long ccID = -1;
		   try {
			   ccID = HelperService.getIDByCode("CONTRACTSPERCUSTOMER", "CONTRACTSPERCUSTOMER_ID", 2, fieldNames, values);
		   } catch (ExhaustedResultSetException erse) {
			   // No matching row counts as not found, not as an error.
			   ccID = -1;
		   }

		   // a positive id means the combination already exists
		   if (ccID <= 0) {
			   return false;
		   }
		   else {
			   return true;
		   }
	   }
	   catch (Exception ex) {
		   // for prod level of log (2) only generic error message
		   if (super.levelLog != 2 && !(ex instanceof ABSWebServiceException)) {
			   ExceptionHandlerServer.handleWithLogOnly(ex, "");
			   throw new ABSWebServiceException("ABS999");
		   }
		   if (ex instanceof ABSWebServiceException) 
			   throw (ABSWebServiceException)ex;
		   throw new ABSWebServiceException("ABS999");
	   }      
    }

    /**
     * Load contract.
     * @param cust
     * @param contractCode
     * @param shouldExist
     * @param shouldNotExist
     * @return
     * @throws ABSWebServiceException
     */
    protected ContractsPerCustomer loadContract(Customer cust, String contractCode, boolean shouldExist, boolean shouldNotExist) throws ABSWebServiceException {
	    
	    ContractsPerCustomer contractsPerCustomer = null;
		   String[] fieldNames = {"CUSTOMER_ID","CODE"};
		   Object[] values = new Object[] {cust.getID(), contractCode};	    

		   try {
			   long ccID = -1;
			   try {
				   ccID = HelperService.getIDByCode("CONTRACTSPERCUSTOMER", "CONTRACTSPERCUSTOMER_ID", 2, fieldNames, values);
			   } catch (ExhaustedResultSetException erse) {
				   ccID = -1;
			   }

			   // The object is built with the looked-up ID even when it is -1. A new contract gets
			   // its code and customer here so createContract can persist it.
			   contractsPerCustomer = new ContractsPerCustomer(ccID);
			   if(ccID<=0)  {
				   if(shouldExist) throw new ABSWebServiceException("ABS002");
				   contractsPerCustomer.setCode(contractCode);
				   contractsPerCustomer.setCustomer(cust);
			   }
   
			   if(ccID>0) {
				   if(shouldNotExist) throw new ABSWebServiceException("ABS001");
					// An existing contract is filled from storage, so a later store keeps every
					// field the request leaves out.
					pdContractsPerCustomer.loadInfo(contractsPerCustomer);
			   }
		   }
		   catch (Exception ex) {
			   // for prod level of log (2) only generic error message
			   if (super.levelLog != 2 && !(ex instanceof ABSWebServiceException)) {
				   ExceptionHandlerServer.handleWithLogOnly(ex, "");
				   throw new ABSWebServiceException("ABS999");
			   }
			   // ABS001 and ABS002 thrown inside the try arrive here and are rethrown unchanged.
			   if (ex instanceof ABSWebServiceException) 
				   throw (ABSWebServiceException)ex;
			   throw new ABSWebServiceException("ABS999");
		   }      
		   return contractsPerCustomer; 
    }
    
    /**
     * Looks up the active employee with the given number for the customer's plant.
     * @throws Exception 
     */
    private Employee validateEmployee(long employeeNumber, Customer cust) throws Exception 
    {
    	Employee emp = null; 
    	
    	try 
    	{ 	
			// Filters on the customer's default plant, today's date, the customer dialog code and
			// the employee number, keeping only the first record.
			SelectionCriteria sc = new SelectionCriteria();
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			ArrayList values = new ArrayList();
			values.add(cust.getDefaultBU().getPlant().getID());
			values.add(ABSUtil.fromDateToLong(today));
			values.add(CUSTOMER_DLG_CODE);
			sc.addCondition("filterForActivePlantAndDialog", 1, values, 9);
			
			sc.addCondition("number", 1, employeeNumber, 9);
			sc.addCondition("justFirstRecord", 1, true, 9);
    		
    		ArrayList collection = pdEmployee.getCollectionForSearchField(sc, "'"+CUSTOMER_DLG_CODE+"'");
    		// Anything other than exactly one match leaves emp null, which setValuesFromRequest
    		// stores as the account manager.
    		if (collection != null && collection.size()==1)
    		{
    			emp = (Employee)collection.get(0);
    		}
    	}
    	catch (WarningException we) 
		{
			// Warning reasons 1 to 4 map to EMP001 to EMP004; any other reason is swallowed, and
			// the method returns null.
			if(we.getReasonForWarning() == 1) throw new ABSWebServiceException("EMP001");   		
			else if(we.getReasonForWarning() == 2) throw new ABSWebServiceException("EMP002");
			else if(we.getReasonForWarning() == 3) throw new ABSWebServiceException("EMP003");
			else if(we.getReasonForWarning() == 4) throw new ABSWebServiceException("EMP004");
		}
		catch (Exception ex) 
    	{
    		// for prod level of log (2) only generic error message
			if (super.levelLog != 2 && !(ex instanceof ABSWebServiceException)) 
			{   
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
				throw new ABSWebServiceException("ABS999");
			}	 
			// Any other failure becomes ABS999 and is logged only when levelLog is not 2.
			throw new ABSWebServiceException("ABS999");
    	}
    	return emp; 
    }
    
    
    
    /**
     * Validate anniversary date.
     * @param nextAnniversaryDate
     * @param dateActive
     * @return
     * @throws ABSWebServiceException
     */
	protected static Date validateAnniversaryDate(Date nextAnniversaryDate, Date dateActive) throws ABSWebServiceException {
    	// Equal dates pass; only an anniversary before the active date is rejected with ABS004.
    	if(ABSUtil.compareSQLDates(nextAnniversaryDate, dateActive)<0) {
    		throw new ABSWebServiceException("ABS004", null, "Anniversary Date is lower than Active Date");
    	} else {
    		return nextAnniversaryDate;
    	}
    }
    
    /**
     * Set values from request
     * @throws Exception
     * 
     */
	private void setValuesFromRequest(ContractType contractType, ContractsPerCustomer contractsPerCustomer, boolean forCreate, Customer cust) throws Exception 
    {
		// Fields are set only when present in the request. On create, absent fields get defaults;
		// on store, absent fields keep the values loaded by loadContract.
		if (contractType.isSetDateActive())
		{
			contractsPerCustomer.setDateActive(convertFromDateTimaStampToDate(contractType.getDateActive()));
		} 
		else if(forCreate)
		{
			// Defaults to the current moment, wrapped as an SQL date.
			contractsPerCustomer.setDateActive(new Date(System.currentTimeMillis()));
		}

		if (contractType.isSetDateInactive())
		{
			contractsPerCustomer.setDateInactive(convertFromDateTimaStampToDate(contractType.getDateInactive()));
		} 
		else if(forCreate)
		{
			// An absent inactive date on create becomes the maximum date, leaving the contract
			// open-ended.
			contractsPerCustomer.setDateInactive(ABSUtil.getABSMaxDate());
		}

		//set account manager
		if (contractType.isSetAccountManagerNumber())
		{
			// The employee lookup can return null, which clears the account manager.
			contractsPerCustomer.setAccountManager(validateEmployee(contractType.getAccountManagerNumber().longValue(), cust));
		} 

		//set next anniversary date
		if (contractType.isSetNextAnniversaryDate())
		{
			// The active date must already be set above; on an update without a new active date,
			// the check uses the loaded one.
			contractsPerCustomer.setNextAnniversaryDate(
					validateAnniversaryDate(convertFromDateTimaStampToDate(contractType.getNextAnniversaryDate()), 
							contractsPerCustomer.getDateActive()));
		}
		else if(forCreate)
		{
	    	// Defaults to one year after the active date, so active date D gives D plus one year.
	    	contractsPerCustomer.setNextAnniversaryDate(ABSUtil.getDatePlusYears(
					contractsPerCustomer.getDateActive(), 1));
	    }

		//set continue service
		if (contractType.isSetContinueService())
		{
			contractsPerCustomer.setContinueService(contractType.isContinueService());
		} 
		else if(forCreate)
		{
			contractsPerCustomer.setContinueService(true);
		}

		if (forCreate)
		{
			// On create, the fields the request cannot carry are reset to empty, false or zero
			// defaults.
			contractsPerCustomer.setContractDocument(null);
			
			// The sign date follows the active date, which is either from the request or today.
			contractsPerCustomer.setSignDate(contractsPerCustomer.getDateActive());
			
			contractsPerCustomer.setSalesPerson(null);
			
			contractsPerCustomer.setCommissionPayableSales(false);
			contractsPerCustomer.setCommissionPayableAccMngr(false);
			
			contractsPerCustomer.setGainReason(null);
			contractsPerCustomer.setGainCompetitor(null);
			contractsPerCustomer.setLostReason(null);
			contractsPerCustomer.setLostCompetitor(null);
			
			contractsPerCustomer.setContinueService(true);
			contractsPerCustomer.setSignalingWeeks(0);
			
			// Taken from the plant setting read in initialize, or 1 if that read failed.
			contractsPerCustomer.setAnniversaryPriceAdj(anniversaryPriceAdj);
			contractsPerCustomer.setCpiBased(true);
			contractsPerCustomer.setFixedRentPerc(0.0);
			contractsPerCustomer.setFixedWashPerc(0.0);
			contractsPerCustomer.setFixedSalesPerc(0.0);
			contractsPerCustomer.setFixedReplacePerc(0.0);
			contractsPerCustomer.setFixedWeightPerc(0.0);
			contractsPerCustomer.setFixedImageCarePerc(0.0);
			
			contractsPerCustomer.setPurchaseOrder(null);
			contractsPerCustomer.setPurchaseOrderValue(0);
			contractsPerCustomer.setPurchaseOrderExpirationDate(null);
			contractsPerCustomer.setEstimatedWeeklySales(0);
		}
    }

	/**
	 * Create contract.
	 * @param cType ContractType
	 * @param cc ContractsPerCustomer
	 * @param cust Customer
	 * @throws Exception
	 */
	private void createContract(
			ContractType cType, 
			ContractsPerCustomer cc,
			Customer cust) throws Exception 
	{
		// set values from request
		setValuesFromRequest(cType, cc, true, cust);
		// The check runs after the values are set because the active date may have just defaulted
		// to today. Example: creating a contract without an active date for a customer whose
		// stored contract starts today fails with ABS005.
		if(existsContract(cust.getID(), cc.getDateActive())){
			throw new ABSWebServiceException("ABS005", "", "Combination of customer and dateactive must be unique. No two contracts can start on the same date!");
		}
		
		// make persistence of contract
		pdContractsPerCustomer.create(cc);
	}


	/**
	 * Modify contract.
	 * @param cType ContractType
	 * @param cc ContractsPerCustomer
	 * @param cust Customer
	 * @throws Exception
	 */
	private void storeContract(
			ContractType cType, 
			ContractsPerCustomer cc,
			Customer cust) throws Exception 
	{
		// set values from request
		setValuesFromRequest(cType, cc, false, cust);
		// make persistence of contract
		pdContractsPerCustomer.store(cc);
	}
}
