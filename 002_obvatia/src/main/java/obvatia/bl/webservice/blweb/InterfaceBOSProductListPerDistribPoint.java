/*
 * Handles a product-list-per-distribution-point web service request. After setting up the service
 * and checking for a reissue, it works out the request modes once and rejects delete mode. Each
 * standard delivery element then goes through processOnePLPD, which loads or validates the element
 * through the inherited validateAndLoadPLPDP and creates or stores it. The results are collected
 * and turned into XML. On any error it sets error codes and rolls back, and the finally block
 * still builds a response from what was collected and writes the log.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.webservice.process.ProcessProductListPerDistribPoint;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribRequest;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ProductListPerDistribType;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * implementation of webservice ProductListPerDistribPoint
 */
@Service
@Scope("prototype")
public class InterfaceBOSProductListPerDistribPoint extends InterfaceBOSGenericPLPD{
	
	/**
	 * Process the product list request received through web service.
	 */
	@AbsTransactional(doCommit = true)
	public String processProductListPerDistribPoint(ProductListPerDistribRequest prodListPerDistribPointReq, ABSServiceHeader header) throws ServerArchipelException {

		String returnCode = "";
		String codeError = "";
		String response = "";
		String codeAdittion = "";

		ArrayList<Object> responseArray = new ArrayList<Object>();

		try {
			//Initially we define the return code as OK. It can be changed anytime. 
			returnCode = "OK";

			initializeWebServiceForUsage( hasWS_CPL, "WS_CPL");

			String reissue = null;

			// A reissued response is returned as is, but the finally block still runs and logs the
			// call; its change to response does not alter the value already returned.
			if ((reissue = reIssue(header)) != null) {
				return reissue;
			}

			// These flags come from the header once and are passed to every element, so all
			// elements of one request share the same mode decision.
			boolean isJustCreate = isAddMode(header, 1L);
			boolean isJustUpdate = isUpdateMode(header, -1L);
			boolean isAnyFormOfCreateOrUpdate = isJustCreate || isJustUpdate || isCreateOrUpdateMode(header);
			boolean isRetrieve = isRetrieveMode(header, 1L);

			// Delete is refused before any element is touched, so nothing is written for such a
			// request.
			if (isDeleteMode(header, -1L)) {
				throw new ABSWebServiceException("ABS006");
			}

			List allStdDeliv = prodListPerDistribPointReq.getStandardDelivery();
			for (Iterator stdDelivIt = allStdDeliv.iterator(); stdDelivIt.hasNext();) {
				ProductListPerDistribType completePlpd = (ProductListPerDistribType) stdDelivIt.next();
				UniquePLPDPType uniquePlpdp = completePlpd.getPLDPD();
				// Elements are processed in request order; an exception stops the loop, leaving
				// only the earlier elements in responseArray.
				ProductListPerDistributionPoint prodListPerDistribPoint = processOnePLPD(uniquePlpdp, completePlpd, header, isJustCreate, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);
				responseArray.add(prodListPerDistribPoint);
			}			

			response = ProcessProductListPerDistribPoint.convertToXML(responseArray, isRetrieveMode(header, -1L));			

		} catch (ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			// Rolling back undoes the database writes of earlier elements, even though the finally
			// block still lists those elements in the XML response.
			Transaction.rollback();
		} catch (Exception ex) {
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			Transaction.rollback();
		} finally {
			if (response == null || response.equals("")) {
				try {
					response = ProcessProductListPerDistribPoint.convertToXML(responseArray, isRetrieveMode(header, -1L));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			// Failures while logging or setting the message are only logged, so they cannot
			// replace the response being returned.
			try {
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}


	private ProductListPerDistributionPoint processOnePLPD(UniquePLPDPType plpdType, ProductListPerDistribType completePlpd, ABSServiceHeader header, boolean isJustCreate, boolean isJustUpdate,
			boolean isAnyFormOfCreateOrUpdate, boolean isRetrieve) throws Exception {

		ProductListPerDistributionPoint prodListPerDistribPoint = validateAndLoadPLPDP(plpdType, isJustCreate, isJustUpdate, isAnyFormOfCreateOrUpdate, isRetrieve);

		// In create-or-update mode the loaded ID decides the action: an ID above zero (for example
		// 42) means the record exists and is stored, while 0 or a negative ID leads to a create.
		if (isCreateOrUpdateMode(header)) {
			if (prodListPerDistribPoint.getID() > 0) {
				storePLPD(completePlpd, prodListPerDistribPoint);
			} else {
				createPLPD(completePlpd, prodListPerDistribPoint);
			}
		} else if (isJustUpdate) {
			storePLPD(completePlpd, prodListPerDistribPoint);
		} else if (isJustCreate) {
			createPLPD(completePlpd, prodListPerDistribPoint);
		} else if (!isRetrieveMode(header, -1L)) {
			throw new ABSWebServiceException("ABS999");
		}
		return prodListPerDistribPoint;
	}

}
