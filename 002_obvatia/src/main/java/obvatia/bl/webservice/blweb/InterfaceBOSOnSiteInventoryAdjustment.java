/*
 * Handles a web service request that creates, updates or reads on-site inventory adjustments for
 * product-list-per-distribution-point records. The public entry point reads the mode flags from
 * the header once and passes them to processOneOSIA for each adjustment in the request.
 * processOneOSIA loads or creates the PLPDP, looks the adjustment up by its key through loadOSIA,
 * and then stores, creates or sums it. Before a create or store, validateQty checks the quantity
 * against the running inventory of that PLPDP. All processed adjustments are turned into one XML
 * response, and any failure rolls back the whole batch.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.webservice.process.ProcessOnSiteInventoryAdjustment;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.OnSiteInventoryAdjustmentRequest;
import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.OnSiteInventoryAdjustmentType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSOnSiteInventoryAdjustment
		extends InterfaceBOSGenericPLPD {

	// PD
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	
	/**
	 * Marks that no later adjustment has been found in validateQty; minimum holds this value until
	 * the insert point is reached.
	 */
	private static final int maxint = Integer.MAX_VALUE;

	@AbsTransactional(doCommit = true)
	public String processOnSiteInventoryAdjustment(OnSiteInventoryAdjustmentRequest osiaReq, ABSServiceHeader header)
			throws ServerArchipelException {
		String returnCode = "";
        String codeError = "";
        ArrayList responseArray = new ArrayList();
        String codeAdittion = "";
        String response = "";
		try {
			returnCode = "OK";
			initializeWebServiceForUsage(hasWS_CPL, "WS_CPL");
			// A non-null result is returned at once, but the finally block still runs: it builds
			// XML from the empty list and logs it with code OK.
			String reissueResult = reIssue(header);
            if (reissueResult != null) 
            	return reissueResult;
            boolean isJustCreate = isAddMode(header, 1L);
            boolean isJustUpdate = isUpdateMode(header, -1L);
            boolean isAnyFormOfCreateOrUpdate = isJustCreate || isJustUpdate || isCreateOrUpdateMode(header);
            boolean isRetrieve = isRetrieveMode(header, 1L);
            // Delete is refused for the whole request before any adjustment is touched.
            if (isDeleteMode(header, -1L))
                throw new ABSWebServiceException("ABS006");
            List allAdjustments = osiaReq.getOnSiteInventoryAdjustment();
            OnSiteInventoryAdjustmentType osiaType;
            UniquePLPDPType uniquePlpdp;
            // Adjustments are processed in request order, and the first exception stops the loop,
            // so none of the later ones are handled.
            for (Iterator osiaIt = allAdjustments.iterator(); osiaIt.hasNext(); ) {
            	osiaType = (OnSiteInventoryAdjustmentType) osiaIt.next();
            	uniquePlpdp = osiaType.getProductListPerDistributionPoint();
            	OnSiteInventoryAdjustment osia =
            			processOneOSIA(uniquePlpdp, osiaType, header,
            					isJustCreate, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);
                responseArray.add(osia);
            }
            // The mode is read from the header again here instead of using isRetrieve, because the
            // call passes -1 rather than 1.
            response = ProcessOnSiteInventoryAdjustment.convertToXML(
                    responseArray,
                    isRetrieveMode(header, -1));
        }
        catch (ABSWebServiceException webEx)
        {
            codeError = webEx.getMessage();
            codeAdittion = webEx.getAditionalErrorMessage();
            returnCode = "ERROR";
            Transaction.rollback();
        }
        catch (Exception ex)
        {
            codeError = "Error";
            codeAdittion = " Error in processing" ;
            returnCode = "ERROR";
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : "+ ex.getMessage());
            Transaction.rollback();
        } finally {
        	// Runs when the try block failed before or inside the conversion, so the response is
        	// rebuilt from the adjustments finished before the error.
        	if (response == null || response.equals("")) {
        		  try {
        		    response = ProcessOnSiteInventoryAdjustment.convertToXML(
        		        responseArray,
        		        isRetrieveMode(header, -1));
        		    } catch (Exception ex) {
        		      ExceptionHandlerServer.handleWithLogOnly(ex, "");
        		    }
        		  }
        		  try {
        		    setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
        		  } catch (Exception ex) {
        		    ExceptionHandlerServer.handleWithLogOnly(ex, "");
        		  }

        }
        return response;
	}
	
	private OnSiteInventoryAdjustment processOneOSIA(UniquePLPDPType plpdType, OnSiteInventoryAdjustmentType osiaType,
			ABSServiceHeader header, boolean isJustCreate, boolean isJustUpdate,
			boolean isAnyFormOfCreateOrUpdate, boolean isRetrieve) throws Exception {
		ProductListPerDistributionPoint prodListPerDistribPoint 
			= validateAndLoadPLPDP(plpdType, false, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);
		Date inventoryDate = validateInventoryDate(osiaType.getInventoryDate(), isRetrieve);
		int origin = osiaType.getOrigin().intValue();
		// A PLPDP that was not found has a negative ID and is created first, so that the
		// adjustment stored below can refer to it.
		if ((isCreateOrUpdateMode(header) || isJustCreate) && prodListPerDistribPoint.getID() < 0)
			createPLPD(null, prodListPerDistribPoint);
		if (isAnyFormOfCreateOrUpdate && !osiaType.isSetQuantity()) {
			throw new ABSWebServiceException("ABS007", "", "Quantity");
		}

		// Update and retrieve need an existing row (ABS002 otherwise), and pure create needs none
		// (ABS001 otherwise); create-or-update accepts either.
		OnSiteInventoryAdjustment osia = loadOSIA(prodListPerDistribPoint, origin, inventoryDate, osiaType.getReference(),
				isJustUpdate || isRetrieve, isJustCreate);
		
		// In create-or-update mode, the ID found by loadOSIA chooses between store and create. For
		// example, ID 42 leads to store and ID -1 leads to create.
		if (isCreateOrUpdateMode(header))
			if (osia.getID() > 0)
				//if update & create
				storeOSIA(osiaType, osia);
			else
				createOSIA(osiaType, osia);
		else if (isJustUpdate)		
		    storeOSIA(osiaType, osia);
		else if (isJustCreate)			
		    createOSIA(osiaType, osia);
		else if (isRetrieveMode(header, -1))
			retrieveOSIA(osia);
		else if (!isRetrieveMode(header, -1))
			throw new ABSWebServiceException("ABS999"); //this shouldn't happen
		
		return osia;
	}

	protected OnSiteInventoryAdjustment loadOSIA(ProductListPerDistributionPoint plpd, int origin, Date inventoryDate, String reference, boolean shouldExist, boolean shouldNotExist)
			throws ABSWebServiceException {

		OnSiteInventoryAdjustment osia = null;
		// The four fields form the lookup key, so two adjustments with the same PLPDP, origin,
		// date and reference are treated as the same row.
		String[] fieldNames = { "PRODUCTLISTPERDISTRIBPOINT_ID", "ORIGIN", "INVENTORYDATE", "REFERENCE" };
		Object[] values = { plpd.getID(), origin, inventoryDate, reference };

		try {
			long osiaID = -1;
			try { 
				osiaID =
						HelperService.getIDByCode("ONSITEINVENTORYADJUSTMENT", 
								"ONSITEINVENTORYADJUSTMENT_ID", 
								Types.INTEGER, 
								fieldNames, 
								values);
			} catch(ExhaustedResultSetException erse) {
				osiaID = -1;
			}
			
			// The key fields are set on the object even when no row exists, so a later create uses
			// the values from the request.
			osia = new OnSiteInventoryAdjustment(osiaID);
			osia.setProductListPerDistribPoint(plpd);
			osia.setOrigin(origin);
			osia.setInventoryDate(inventoryDate);
			osia.setReference(reference);
			
			if (osiaID <= 0 && shouldExist)
				throw new ABSWebServiceException("ABS002");
			else  if (osiaID > 0) {
				if (shouldNotExist)
					throw new ABSWebServiceException("ABS001");
			
				// After loadInfo, the PLPDP passed in is set again, so the caller's loaded
				// instance stays attached to the adjustment.
				pdOnSiteInventoryAdjustment.loadInfo(osia);
				osia.setProductListPerDistribPoint(plpd);
			}
		}
		catch (Exception ex) {
			// Non-web exceptions are turned into ABS999, and logged unless levelLog is 2, so a
			// half loaded adjustment is never stored.
			if (ex instanceof ABSWebServiceException)
				throw (ABSWebServiceException) ex;
			if (levelLog != NEVER_LOG)
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			throw new ABSWebServiceException("ABS999");
		}
		return osia;
	}

	private Date validateInventoryDate(DateTimeStamp dateType, boolean isRetrieve) throws Exception{		 
		// The isRetrieve flag plays no part in the conversion.
		Date adjustmentDate = convertFromDateTimaStampToDate(dateType);
				   
		return adjustmentDate;        
	}
	
	// null-safe string equality
	private boolean equalStr(String first, String second) {
		if ((first != null && second != null && first.equals(second)) ||
				(first == null && second == null)) 
			return true;
		return false;
	}
	
	//checks the quantity range and that the running inventory sum of the PLPDP
	//does not drop below zero because of this adjustment
	private void validateQty(OnSiteInventoryAdjustment onSiteAdj, long plpdpID)
			throws Exception {
		// Quantities from -9999 to 9999 inclusive are accepted; anything outside raises ABS005.
		int maxQty = 9999;
		if (onSiteAdj.getQuantity() < -maxQty || onSiteAdj.getQuantity() > maxQty)
			throw new ABSWebServiceException("ABS005", "", "Quantity");
		
		//get the overall sum of OSIAs for that PLPDP and keep counting the sum
		//until the adjustment date is reached or surpassed
		//if there are some transactions set on the inventory date with the same reference
		//and the same origin as the current adjustment they are not taken into account
		//in the sum
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistribPoint", 1, Long.valueOf(plpdpID), 9);
		sc.addCondition("addOrderByQtyDesc", 1, "", 9);
		ArrayList all = pdOnSiteInventoryAdjustment.getCollection(sc);
		Iterator it = all.iterator();
		
		// partialSum adds up quantities in the order the collection returns them, and minimum
		// becomes the lowest running total from the insert point onward.
		int partialSum = 0;
		
		int minimum = maxint;
		OnSiteInventoryAdjustment osia = null;
		while (it.hasNext()) {
			osia = (OnSiteInventoryAdjustment) it.next();
			if ((ABSUtil.compareSQLDates(osia.getInventoryDate(), onSiteAdj.getInventoryDate()) == 0 
					&& osia.getOrigin() == onSiteAdj.getOrigin() && equalStr(osia.getReference(), onSiteAdj.getReference()))
					)
				continue; //the same OSIA
			// The insert point is reached at the first stored adjustment dated strictly after the
			// new one; entries on the same date count as earlier.
			boolean reachedPointOfInsert = ABSUtil.compareSQLDates(onSiteAdj.getInventoryDate(), osia.getInventoryDate()) < 0;
			// The total before the first later entry is the starting value for minimum, because
			// the new quantity also lowers that total.
			if (reachedPointOfInsert && minimum == maxint) {
				minimum = partialSum;
			}
			partialSum += osia.getQuantity();
			if (reachedPointOfInsert && minimum > partialSum) {
				minimum = partialSum;
			}
		}
		// The && parts bind before the ||. Example: stored d1 +10, d3 -4, d4 -5 and a new -3 on d2
		// give a minimum of 1 (10, 6, 1), and -3 < -1 raises CPL019.
		if (minimum != maxint && (onSiteAdj.getQuantity() < -minimum)
				||  
				minimum == maxint && (onSiteAdj.getQuantity() < -partialSum)) //the insert point at the end of list and part sum is really the minimum
				throw new ABSWebServiceException("CPL019");
		
	}

	private void setValuesFromRequest(OnSiteInventoryAdjustmentType osiaType,
			OnSiteInventoryAdjustment osia) throws Exception {
		
		if (osiaType.isSetQuantity()) {
			// The quantity must be set on the object before validateQty, which reads it from
			// there.
			osia.setQuantity(osiaType.getQuantity().intValue());
			validateQty(osia, osia.getProductListPerDistribPoint().getID());
		}
		// Origin is taken from the request, the same origin the lookup used.
		osia.setOrigin(osiaType.getOrigin().intValue());
	}
	
	private void createOSIA(OnSiteInventoryAdjustmentType osiaType,
			OnSiteInventoryAdjustment osia) throws Exception {
		
		//created OSIAs are taken into account for validateQty() method
		setValuesFromRequest(osiaType, osia);
		// The adjustment created here is already visible to validateQty for the next adjustment in
		// the same request.
		pdOnSiteInventoryAdjustment.create(osia);
		
	}
	
	private void storeOSIA(OnSiteInventoryAdjustmentType osiaType,
			OnSiteInventoryAdjustment osia) throws Exception {
		
		//updated OSIAs are taken into account for validateQty() method, see comments there
		setValuesFromRequest(osiaType, osia);
		pdOnSiteInventoryAdjustment.store(osia);
	}
	
	private void retrieveOSIA(OnSiteInventoryAdjustment osia) throws Exception {
		
		// The total returned by the data layer for this PLPDP and inventory date is put into
		// inventoryCount; nothing is written.
		int sum = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(osia.getProductListPerDistribPoint().getID(), 
				osia.getInventoryDate());
		osia.setInventoryCount(sum);
	}

}
