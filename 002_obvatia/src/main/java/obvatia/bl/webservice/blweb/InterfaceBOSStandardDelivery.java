package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.webservice.process.ProcessStandardDelivery;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.cplstandarddeliveryrequest.CPLStandardDeliveryRequest;
import obvatia.webservice.generated.xmlbindings.cplstandarddeliveryrequest.StandardDeliveryType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSStandardDelivery extends InterfaceBOSGenericWebSrv{

	
	/**
	 * Parses the request part and based on operation start processing the request.
	 * @param sdReq - the standard deliveries part.
	 * @param header - the service header.
	 * @return String - the return xml, or the re-issued response.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processStandardDelivery(CPLStandardDeliveryRequest sdReq, ABSServiceHeader header) throws ServerArchipelException {

		/*this parameter stores the return code from the operation
		 * can be OK or ERROR
		 */
		String returnCode = "";

		/*this parameter stores the errorcode of message in case is an error
		 * is set when an exception is caught
		 */
		String codeError = "";

		ArrayList responseArray = new ArrayList();
		//this is used as aditional code description
		String codeAdittion = "";
		// text message response
		String response = "";

		String reissue = null;

		try{
			returnCode = "OK";

			this.initializeWebServiceForUsage(hasWS_CPL, "WS_CPL");

			//first check if the element has to be re-issued
			reissue = reIssue(header);

			boolean isJustCreate = this.isAddMode(header,(long) 1);
			boolean isJustUpdate = this.isUpdateMode(header,(long) -1);
			boolean isAnyFormOfCreateOrUpdate = isJustCreate || isJustUpdate || this.isCreateOrUpdateMode(header);
			boolean isRetrieve = this.isRetrieveMode(header,(long) 1);

			// Only a first request (no reissue response) or a retrieve is processed here. Anything
			// else returns the stored reissue response unchanged.
			if ((reissue == null) || (isRetrieve)) {
				// Delete and pure create are rejected with ABS006 before any element is handled.
				// So the create branches in processOneSD are reached only through create-or-update
				// mode.
				if(this.isDeleteMode(header,(long) -1) || (isJustCreate)){
					throw new ABSWebServiceException("ABS006");
				}

				//only if is a valid operation we process for the standard deliveries in the xml
				List all = sdReq.getStandardDelivery();
				for (Iterator sdIt = all.iterator(); sdIt.hasNext();) {
					StandardDeliveryType sdType = (StandardDeliveryType) sdIt.next();

					StandardDelivery sd = processOneSD(sdType, header, isJustCreate, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);

					responseArray.add(sd);
				}

				response = ProcessStandardDelivery.convertToXML(responseArray, this.isRetrieveMode(header,(long) -1));
			}
			else
				return reissue;
		}
		catch (ABSWebServiceException webEx){
			// The exception message is used as the error code returned to the caller.
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";

			//this will roll back the current transaction
			Transaction.rollback();
		}
		catch (Exception ex){
			// Unexpected exceptions are logged and reported with a generic code. The transaction
			// is rolled back in both catch blocks, so no element of the request stays committed.
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";

			//log the error
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error !error : " + ex.getMessage());

			//this will roll back the current transaction
			Transaction.rollback();
		}
		finally{
			//if there was one exception set the response code to a message text
			if((response == null) || (response.equals(""))){
				// On error, the response is still built from the deliveries collected before the
				// failure, so the caller gets partial results alongside the error code.
				try{
					response = ProcessStandardDelivery.convertToXML(responseArray, this.isRetrieveMode(header,(long) -1));
				}
				catch (Exception e){
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			//a re-issue request is only written to the debug log, otherwise the web service log and response are set
			try{
				// For a reissued request the web service log and message response are not written
				// again.
				if(reissue != null)
					logger.debug("InterfaceBOSWebSrvWearer.addWearer "+msgResponse.getMessageID()+msgResponse.getResponseCode());
				else{
					this.setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
				}
			}
			catch (Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		return response;

	}

	/**
	 * Validates one request element and then creates, stores or only loads its standard delivery.
	 * Each validated parent is linked to its child. This lets setValuesFromRequest reach the
	 * customer ID through distribution point, department and customer.
	 */
	private StandardDelivery processOneSD(StandardDeliveryType sdType, ABSServiceHeader header, boolean isJustCreate, boolean isJustUpdate, boolean isAnyFormOfCreateOrUpdate,boolean isRetrieve) throws Exception{

		Customer cust = validateCustomer(sdType.getCustomerNumber(),new Date(System.currentTimeMillis()),isAnyFormOfCreateOrUpdate);
		Department dept = validateDepartment(sdType.getDepartmentNumber(),cust.getID(),isAnyFormOfCreateOrUpdate);
		dept.setCustomer(cust);
		DistributionPoint dip = validateDistribPoint(sdType.getDistributionPointNumber(),dept.getID(),isAnyFormOfCreateOrUpdate);
		dip.setDepartment(dept);

		// The delivery must already exist for update and retrieve (ABS002 otherwise) and must not
		// exist for a pure create (ABS001 otherwise). Create-or-update passes false for both so
		// either case goes through.
		StandardDelivery sd = this.loadSD(dip, isJustUpdate || isRetrieve, isJustCreate);

		// In create-or-update mode, an ID above zero means a row was found, so it is stored.
		// Otherwise a new one is created.
		if(isCreateOrUpdateMode(header))
			if(sd.getID()>0)
				storeSD(sdType,sd);
			else
				createSD(sdType,sd);
		else if (isJustUpdate)
			storeSD(sdType,sd);
		else
			if (isJustCreate)
				createSD(sdType,sd);
			else
				if(!isRetrieveMode(header,-1))
					throw new ABSWebServiceException("ABS999");

		return sd;

	}

	/**
	 * Looks up the delivery with sequence number 1 for the distribution point. An ID of zero or
	 * below, or an empty result, counts as not found. The returned object then carries that ID,
	 * and callers test it to decide between create and store.
	 */
	protected StandardDelivery loadSD( DistributionPoint dip,boolean shouldExist, boolean shouldNotExist) throws ABSWebServiceException{
		StandardDelivery sd = null;

		String[] fieldNames = new String[]{"DISTRIBUTIONPOINT_ID","SEQUENCENUMBER"};
		Object[] values = new Object[]{dip.getID(),new Integer(1)};

		try{
			long sdID = -1;
			try{
				sdID = HelperService.getIDByCode("STANDARDDELIVERY","STANDARDDELIVERY_ID",2,fieldNames,values);
			}
			catch (ExhaustedResultSetException erse){
				sdID = -1;
			}
			sd = new StandardDelivery(sdID);
			sd.setDistributionPoint(dip);

			if(sdID<=0){
				if(shouldExist)
					throw new ABSWebServiceException("ABS002");
			}
			else{
				if(shouldNotExist){
					throw new ABSWebServiceException("ABS001");
				}
				pdStandardDelivery.loadInfo(sd);

				if(sd.getPlantDepartment()!=null)
					pdPlantDepartment.loadInfo(sd.getPlantDepartment());
				if(sd.getTransportArticle()!=null)
					pdTransportArticle.loadInfo(sd.getTransportArticle());
				// Sets the validated distribution point again after loading, so the delivery keeps
				// the one with department and customer attached.
				sd.setDistributionPoint(dip);
			}

		}
		catch (Exception ex){
			//technical exceptions are reported as ABS999 and logged unless the log level is 2;
			//application exceptions are thrown further
			if(!(ex instanceof ABSWebServiceException)){
				if(levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			else
				throw (ABSWebServiceException) ex;
		}

		return sd;
	}

	/**
	 * Resolves a transport article by its code. An unknown code is reported as CPL001.
	 */
	protected TransportArticle validateTransportArticle(String code) throws ABSWebServiceException{
		TransportArticle ta = null;

		String[] fieldNames = new String[]{"CODE"};
		Object[] values = new Object[]{code};

		try{
			long taID = -1;
			try{
				taID = HelperService.getIDByCode("TRANSPORTARTICLE","TRANSPORTARTICLE_ID",1,fieldNames,values);
			}
			catch (ExhaustedResultSetException erse){
				taID = -1;
			}
			if(taID<=0){
				throw new ABSWebServiceException("CPL001");
			}
			else
				ta = new TransportArticle(taID);

		}
		catch (Exception ex){
			//technical exceptions are reported as ABS999 and logged unless the log level is 2;
			//application exceptions are thrown further
			if(!(ex instanceof ABSWebServiceException)){
				if(levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			else
				throw (ABSWebServiceException) ex;
		}

		return ta;
	}

	/**
	 * Resolves a plant department by code. The code must match at most one row, and the
	 * department's plant must have a customer activity defined for the customer.
	 */
	protected PlantDepartment validatePlantDepartment(String code, long customerID) throws ABSWebServiceException{
		PlantDepartment pd = null;

		String[] fieldNames = new String[]{"CODE"};
		Object[] values = new Object[]{code};

		try{
			//check if more than one plantdepartment with that code exists
			int noOfRec = pdPlantDepartment.getNoOfPlantDepartmentsForCode(code);
			// A duplicated code is ambiguous, so it is rejected with CPL003 before the lookup
			// picks one row.
			if(noOfRec>1)
				throw new ABSWebServiceException("CPL003");

			long pdID = -1;
			try{
				pdID = HelperService.getIDByCode("PLANTDEPARTMENT","PLANTDEPARTMENT_ID",1,fieldNames,values);
			}
			catch (ExhaustedResultSetException erse){
				pdID = -1;
			}
			if(pdID<=0){
				throw new ABSWebServiceException("CPL002");
			}
			else{
				pd = new PlantDepartment(pdID);
				pdPlantDepartment.loadInfo(pd);
				// A plant without an activity for this customer is reported as CPL002, the same
				// code as an unknown department code.
				if(!pdCustomerActivities.isDefinedCustomerActivityPerPlant(customerID, -1, -1, pd.getPlant().getID()))
					throw new ABSWebServiceException("CPL002");
			}

		}
		catch (Exception ex){
			//technical exceptions are reported as ABS999 and logged unless the log level is 2;
			//application exceptions are thrown further
			if(!(ex instanceof ABSWebServiceException)){
				if(levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			else
				throw (ABSWebServiceException) ex;
		}

		return pd;
	}

	/**
	 * The transport article code is mandatory; without it the request fails with ABS007. For a
	 * create, every optional field that is not sent gets a default. For an update, fields that are
	 * not sent keep their stored values. The one exception is the plant department, which is
	 * cleared to null whenever it is absent.
	 */
	private void setValuesFromRequest(StandardDeliveryType sdType, StandardDelivery sd, boolean forCreate) throws Exception{
		if(sdType.isSetTransportArticleCode()){
			TransportArticle ta = this.validateTransportArticle(sdType.getTransportArticleCode());
			sd.setTransportArticle(ta);

			if(sdType.isSetPlantDepartmentCode()){
				PlantDepartment pd = validatePlantDepartment(sdType.getPlantDepartmentCode(),sd.getDistributionPoint().getDepartment().getCustomer().getID());
				sd.setPlantDepartment(pd);
			}
			else
				sd.setPlantDepartment(null);

			if(sdType.isSetDeliverSterile())
				sd.setDeliverSterile(sdType.isDeliverSterile());
			else
				if(forCreate)
					sd.setDeliverSterile(false);

			if(sdType.isSetNumberOfTransportArticles()){
				int no = sdType.getNumberOfTransportArticles().intValue();
				// Only 1 to 99 is accepted, so the value always fits the byte cast below. For
				// example, 100 or 0 fails with ABS005.
				if((no<1)||(no>99))
					throw new ABSWebServiceException("ABS005","","NumberOfTransportArticles");
				sd.setNumberOfTransportArticles((byte)no);
			}
			else
				if(forCreate)
					sd.setNumberOfTransportArticles((byte)1);

			if(sdType.isSetTruckLoadPosition())
				sd.setTruckLoadPosition(sdType.getTruckLoadPosition());
			else
				if (forCreate)
					sd.setTruckLoadPosition("");

			if(sdType.isSetCleanReturn())
				sd.setCleanReturn(sdType.isCleanReturn());
			else
				if(forCreate)
					sd.setCleanReturn(false);

			// Generating zero lines and both corrections default to true on create, while sterile
			// delivery and clean return default to false.
			if(sdType.isSetGenerateZeroLines())
				sd.setGeneratingZeroLines(sdType.isGenerateZeroLines());
			else
				if(forCreate)
					sd.setGeneratingZeroLines(true);

			if(sdType.isSetCorrectShortages())
				sd.setCorrectShortages(sdType.isCorrectShortages());
			else
				if(forCreate)
					sd.setCorrectShortages(true);

			if(sdType.isSetCorrectOverdeliveries())
				sd.setCorrectOverDeliveries(sdType.isCorrectOverdeliveries());
			else
				if(forCreate)
					sd.setCorrectOverDeliveries(true);

		}
		else
			throw new ABSWebServiceException("ABS007","","TransportArticleCode");

	}

	/**
	 * Values are applied and validated before create, so a validation error leaves nothing
	 * persisted for this element.
	 */
	private void createSD(StandardDeliveryType sdType, StandardDelivery sd) throws Exception{
		setValuesFromRequest(sdType, sd, true);
		pdStandardDelivery.create(sd);
	}

	private void storeSD(StandardDeliveryType sdType, StandardDelivery sd) throws Exception{
		setValuesFromRequest(sdType, sd, false);
		pdStandardDelivery.store(sd);
	}
}
