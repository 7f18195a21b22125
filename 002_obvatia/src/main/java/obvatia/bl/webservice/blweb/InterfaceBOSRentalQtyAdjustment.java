/*
 * Handles a web service request that creates, updates or retrieves rental quantity adjustments for
 * product list per distribution point records. processRentalQtyAdjustment reads the mode flags
 * from the header, passes each adjustment in the request through processOneRQA, and turns the
 * collected results into the XML response. processOneRQA validates the distribution point, the
 * reason code, the date and the quantity, then loads the matching adjustment and creates or stores
 * it. Any failure stops the whole batch, rolls back the transaction and still writes a response
 * and a log entry.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.webservice.process.ProcessRentalQtyAdjustment;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.garment.IPDStatusQuoHeader;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.rentalqtyadjustmentrequest.RentalQtyAdjustmentRequest;
import obvatia.webservice.generated.xmlbindings.rentalqtyadjustmentrequest.RentalQtyAdjustmentType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for receiving incoming Web Service calls, process
 * them and return a response back to the caller
 */
@SuppressWarnings("unchecked")
@Service
@Scope("prototype")
public class InterfaceBOSRentalQtyAdjustment extends InterfaceBOSGenericPLPD {

	/**
	 * Used by loadRQA, validateQty, createRQA and storeRQA to look up, load and persist
	 * adjustments.
	 */
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	/**
	 * Read only by validateAdjustmentDate to find a status quo that blocks the adjustment date.
	 */
	private IPDStatusQuoHeader pdStatusQuoHeader;
	
	/**
	 * Marks in validateQty that no adjustment dated after the new one has been reached yet.
	 */
	private static final int maxint = Integer.MAX_VALUE;
	
	@SuppressWarnings("unchecked")
	@AbsTransactional(doCommit = true)
	public String processRentalQtyAdjustment(
			RentalQtyAdjustmentRequest rqaReq, ABSServiceHeader header)
			throws ServerArchipelException {
		String returnCode = "";
		String codeError = "";
		ArrayList responseArray = new ArrayList();
		String codeAdittion = "";
		String response = "";
		try {
			returnCode = "OK";
			initializeWebServiceForUsage(hasWS_CPL,
					"WS_CPL");
			// A non-null value is returned as it is, but the finally block still runs, so the
			// empty result list is converted and logged along with this return.
			String reissue = reIssue(header);
			if (reissue != null) {
				return reissue;
			}
			boolean isJustCreate = isAddMode(header, 1L);
			boolean isJustUpdate = isUpdateMode(header, -1L);
			// Create-or-update mode counts as a write mode even when neither of the two stricter
			// checks matches.
			boolean isAnyFormOfCreateOrUpdate = isJustCreate
					|| isJustUpdate || isCreateOrUpdateMode(header);
			boolean isRetrieve = isRetrieveMode(header, 1L);
			// Delete is refused before any adjustment is touched.
			if (isDeleteMode(header, -1L))
				throw new ABSWebServiceException(
						"ABS006");
			List allAdjustments = rqaReq.getRentalQtyAdjustment();
			Iterator rqaIt = allAdjustments.iterator();
			while (rqaIt.hasNext()) {
				RentalQtyAdjustmentType rqaType = (RentalQtyAdjustmentType) rqaIt.next();
				UniquePLPDPType uniquePlpdp = rqaType.getProductListPerDistributionPoint();
				RentalQuantityAdjustment rqa = processOneRQA(uniquePlpdp, rqaType, header, isJustCreate,
						isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);
				// Results are collected in request order, so if a later item fails, the finally
				// block still converts the items done so far.
				responseArray.add(rqa);
			}
			// transform the result into xml
			response = ProcessRentalQtyAdjustment.convertToXML(responseArray,
					isRetrieveMode(header, -1L));
		} catch (ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			// Undoes everything written for earlier items, so the batch is all or nothing even
			// though responseArray keeps them.
			Transaction.rollback();
		} catch (Exception ex) {
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(
					ex,
					new StringBuilder("Error !error : ")
							.append(ex.getMessage()).toString());
			Transaction.rollback();
		} finally {
			// Runs when conversion was never reached because of an error or an early return, so
			// the caller always gets XML.
			if (response == null || response.equals(""))
				try {
					response = ProcessRentalQtyAdjustment.convertToXML(
							responseArray, isRetrieveMode(header,
									-1L));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			try {
				// Logging failures are swallowed so they cannot replace the response already
				// built.
				setWebServiceLogAndMessageResponse(header, codeError,
						codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		return response;

	}
	
	private RentalQuantityAdjustment processOneRQA(UniquePLPDPType plpdType, RentalQtyAdjustmentType rqaType,
			ABSServiceHeader header, boolean isJustCreate, boolean isJustUpdate, boolean isAnyFormOfCreateOrUpdate, 
			boolean isRetrieve) throws Exception
	{
		ProductListPerDistributionPoint prodListPerDistribPoint = validateAndLoadPLPDP(plpdType,
				false, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);
		ReasonCode rc = validateReasonCode(rqaType.getReasonCode());
		Date adjustmentDate = validateAdjustmentDate(rqaType.getAdjustmentDate(), isRetrieve);
		// create the PLPDP if it doesn't already exists
		if ((isCreateOrUpdateMode(header) || isJustCreate) &&
				prodListPerDistribPoint.getID() < 0)
		{
			// A distribution point that is not stored yet has a negative ID and is created first,
			// because the adjustment needs its real ID for the lookup and for validateQty.
			createPLPD(null, prodListPerDistribPoint);
		}
		// Update and retrieve need an existing row (ABS002 otherwise), and plain create needs none
		// (ABS001 otherwise), while create-or-update accepts either.
		RentalQuantityAdjustment rqa = loadRQA(prodListPerDistribPoint, rc.getID(), 
				adjustmentDate, isJustUpdate || isRetrieve, isJustCreate);
		if (!isRetrieve)
		{
			if (!rqaType.isSetQuantity())
			{
				throw new ABSWebServiceException("ABS007", "",
						" Quantity !");
			}
			// The quantity is set before validateQty because that check reads it from rqa;
			// setValuesFromRequest sets it again before saving.
			rqa.setQuantity(rqaType.getQuantity().intValue());
			// validate the quantity
			validateQty(rqa, prodListPerDistribPoint.getID());
		}
		//if it is createOrUpdate
		if (isCreateOrUpdateMode(header))
		{
			//if rqa exists then it just needs to be updated
			if (rqa.getID() > 0)
			{
				storeRQA(rqaType, rqa);
			}
			else
			{
				createRQA(rqaType, rqa);
			}
		}
		//if it is just update mode
		else if (isJustUpdate)
		{
			storeRQA(rqaType, rqa);
		}
		//if it is justCreate
		else if (isJustCreate)
		{
			createRQA(rqaType, rqa);
		}
		//if it is not retrieve mode it means there is some error
		else if (!isRetrieveMode(header, -1L))
		{
			throw new ABSWebServiceException("ABS999");
		}
		return rqa;
	}
	
	/**
	 * Loads & validates the RentalQuantityAdjustment
	 * 
	 * @param plpdp
	 * @param rcID
	 * @param adjustmentDate
	 * @param shouldExist if true and rqa does not exist, an <code>ABSWebServiceException</code> with code ABS002 is thrown
	 * @param shouldNotExist if true and rqa exists, an <code>ABSWebServiceException</code> with code ABS001 is thrown
	 * @return loaded RQA
	 * @throws ABSWebServiceException
	 */
	protected RentalQuantityAdjustment loadRQA(ProductListPerDistributionPoint plpdp,
			long rcID, Date adjustmentDate, boolean shouldExist,
			boolean shouldNotExist) throws ABSWebServiceException
	{
		RentalQuantityAdjustment rqa = null;
		// The three columns together identify one adjustment; values must stay in the same order
		// as the names.
		String fieldNames[] = {"PRODUCTLISTPERDISTRIBPOINT_ID", "REASONCODE_ID", "ADJUSTMENTDATE"};
		Object values[] = {new Long(plpdp.getID()), new Long(rcID), adjustmentDate};
		try
		{
			long rqaID = -1;
			try
			{
				// No matching row raises ExhaustedResultSetException, which is mapped to -1
				// meaning new.
				rqaID = HelperService.getIDByCode("RENTALQTYADJUSTMENT", "RENTALQTYADJUSTMENT_ID", 3, fieldNames, values);
			}
			catch(ExhaustedResultSetException erse )
			{
				rqaID = -1;
			}
			// The key fields are set even for a new adjustment so that createRQA can save it as it
			// is.
			rqa = new RentalQuantityAdjustment(rqaID);
			rqa.setProductListPerDistributionPoint(plpdp);
			rqa.setReasonCode(new ReasonCode(rcID));
			rqa.setAdjustmentDate(adjustmentDate);
			if (rqaID <= 0 && shouldExist)
			{
				throw new ABSWebServiceException("ABS002");
			}
			if (rqaID > 0)
			{
				if (shouldNotExist)
				{
					throw new ABSWebServiceException("ABS001");
				}
				pdRentalQuantityAdjustment.loadInfo(rqa);
				// loading messes up the plpdp
				// restore it
				rqa.setProductListPerDistributionPoint(plpdp);
			}
			// set the used linens quantity
			long sum = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting
							(rqa.getProductListPerDistributionPoint().getID(), rqa.getAdjustmentDate());
			rqa.setSystemUserID(sum);
		}
		catch (Exception ex)
		{
			// Unexpected errors are turned into ABS999, and logged unless levelLog is 2, so a
			// half loaded adjustment is never stored.
			if (!(ex instanceof ABSWebServiceException))
			{
				if (levelLog != NEVER_LOG)
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			else
			{
				// Always true here, so this branch always rethrows the original web service error
				// unchanged.
				if (ex instanceof ABSWebServiceException)
				{
					throw (ABSWebServiceException)ex;
				}
			}
		}
		return rqa;
	}
	
	private ReasonCode validateReasonCode (String rCode) throws ABSWebServiceException
	{
		ReasonCode rc = null; 
		try
		{
			long rcID = -1;
			try
			{
				// The reason code comes from the request as a code string and is turned into its
				// ID here.
				rcID = HelperService.getIDByCode("REASONCODE", "CODE",
						"REASONCODE_ID",
						rCode);
			}
			catch(ExhaustedResultSetException erse )
			{
				rcID = -1;
			}
			if (rcID <= 0)
			{
				throw new ABSWebServiceException("CPL015");
			}
			rc = new ReasonCode(rcID);
			// The full record must be loaded because the linen check below reads its fields.
			pdReasonCode.loadInfo(rc);
			if (!rc.isLinenReason())
			{
				throw new ABSWebServiceException("CPL016");
			}
		}
		catch (Exception ex)
		{
			// Unlike loadRQA, when levelLog is 2 an unexpected error is still mapped to ABS999,
			// just without logging.
			if (levelLog != 2 &&
					!(ex instanceof ABSWebServiceException))
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			else
			{
				if (ex instanceof ABSWebServiceException)
				{
					throw (ABSWebServiceException)ex;
				}
				throw new ABSWebServiceException("ABS999");
			}
		}
		return rc;
	}
	
	private Date validateAdjustmentDate(DateTimeStamp dateType, boolean isRetrieve) throws Exception
	{
		Date adjustmentDate = convertFromDateTimaStampToDate(dateType);
		//no adjustments can be made if a status quo exists from this date on
		StatusQuoHeader sqh = pdStatusQuoHeader.getLastSQForSQType(7, 
						-1L, adjustmentDate, ABSUtil.getABSMaxDate(), null);
		// The lookup runs in every mode, but only writes are refused; retrieve may read
		// adjustments inside a status quo period.
		if (sqh != null && !isRetrieve)
		{
			throw new ABSWebServiceException("CPL017");
		}
		return adjustmentDate;
	}
	
	private void validateQty(RentalQuantityAdjustment rentalQtyAdj, long plpdpID) throws Exception
	{
		// validating the quantity
		// 1. qty must be between -99999 and 99999
		if (rentalQtyAdj.getQuantity() < -99999 || rentalQtyAdj.getQuantity() > 99999)
		{
			throw new ABSWebServiceException("ABS005", "",
					"Quantity");
		}
		// 2. the difference in the rental quantity should be greater
		// than or equal to zero after the new rental quantity is applied, for every date
		// greater than adjustmentDate
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1, Long.valueOf(plpdpID),
				9);
		sc.addCondition("addOrderByQtyDesc", 1, "",
				9);
		ArrayList all = pdRentalQuantityAdjustment.getCollection(sc);
		Iterator it = all.iterator();
		int partialSum = 0;
		int minimum = maxint;
		RentalQuantityAdjustment rqa = null;
		while (it.hasNext())
		{
			rqa = (RentalQuantityAdjustment)it.next();
			if (ABSUtil.compareSQLDates(rqa.getAdjustmentDate(), rentalQtyAdj.getAdjustmentDate()) == 0 &&
					rqa.getReasonCode().getID() == rentalQtyAdj.getReasonCode().getID())
			{
				// The stored row for the same date and reason is the one being replaced, so its
				// old quantity is left out of the running sum.
				continue;
			}
			// True for every stored adjustment dated after the new one.
			boolean reachedPointOfInsert = (ABSUtil.compareSQLDates(rentalQtyAdj.getAdjustmentDate(), 
					rqa.getAdjustmentDate()) < 0);
			// At the first later adjustment, the sum of everything before it becomes the starting
			// minimum.
			if (reachedPointOfInsert && minimum == maxint)
				minimum = partialSum;
			partialSum = partialSum + rqa.getQuantity();
			// Tracks the lowest running total over the later adjustments. Example: if the rows are
			// read as +10 (earlier), then -4 and +2 (both later), minimum goes 10, 6, 6.
			if (reachedPointOfInsert && minimum > partialSum)
				minimum =  partialSum;
		}
		// The new quantity must keep that lowest total at zero or above; with minimum 6, -6 passes
		// and -7 gives CPL018.
		if (minimum != maxint && rentalQtyAdj.getQuantity() < -minimum)
		{
			throw new ABSWebServiceException("CPL018");
		}
		// With no later adjustments, only the total of all other adjustments limits a negative
		// quantity.
		if (minimum == maxint && rentalQtyAdj.getQuantity() < -partialSum)
		{
			throw new ABSWebServiceException("CPL018");
		}
	}
	
	private void setValuesFromRequest(RentalQtyAdjustmentType rqaType, RentalQuantityAdjustment rqa)
	{
		// Remark is optional and is left as loaded when absent, while quantity is always copied.
		if (rqaType.isSetRemark())
			rqa.setRemark(rqaType.getRemark());
		rqa.setQuantity(rqaType.getQuantity().intValue());
	}
	
	private void createRQA(RentalQtyAdjustmentType rqaType, RentalQuantityAdjustment rqa) throws Exception
	{
		setValuesFromRequest(rqaType, rqa);
		pdRentalQuantityAdjustment.create(rqa);
	}
	
	private void storeRQA(RentalQtyAdjustmentType rqaType, RentalQuantityAdjustment rqa) throws Exception
	{
		setValuesFromRequest(rqaType, rqa);
		pdRentalQuantityAdjustment.store(rqa);
	}
}
