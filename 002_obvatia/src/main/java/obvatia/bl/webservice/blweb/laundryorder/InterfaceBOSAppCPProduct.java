/*
 * Returns, as XML, the product lists a mobile-app user can order for a delivery date. It rejects
 * headers not in retrieve mode, loads the web user, and fetches the product lists for the
 * request's CP value, date and user. It then converts them using the user's language. Success
 * commits, while any exception rolls back and becomes an error code, and every outcome is passed
 * to the web service log along with the response.
 */
package obvatia.bl.webservice.blweb.laundryorder;

import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.laundryorder.ProcessAppCPProduct;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.appcpproductrequest.AppCPProductRequest;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSAppCPProduct extends InterfaceBOSAppCPGeneric 
{
    @AbsTransactional(doCommit=true)
	public String processAppCPProduct(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException
	{
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;

		AppCPProductRequest appCPProductType = (AppCPProductRequest) objType;
		try
		{
			boolean retrieveMode = isRetrieveMode(header, -1);
			//-- check transaction type
			if(!retrieveMode)
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
			Date deliveryDate = getDateFromDateTimeStamp(appCPProductType.getDL());
			WEBUser webUser = new WEBUser(appCPProductType.getWU());
			pdWEBUser.loadInfo(webUser);
			
			// The request's CP value, the delivery date and the user ID together select which
			// product lists are returned.
			ArrayList pldpList = pdProductListPerDistributionPoint.getAllProductForLaudryOrder(appCPProductType.getCP(), deliveryDate,  appCPProductType.getWU() );
			response = ProcessAppCPProduct.convertToXML(pldpList,  webUser.getLanguage().getID());
			Transaction.commit();
		}
		catch(ABSWebServiceException wex)
		{
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			// Unlike the order service, every service exception returns ERROR here, and the
			// specific code is kept only in errorCode.
			returnCode = "ERROR";
		}
		catch(Exception ex)
		{
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage()) ;
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode =  "ERROR";
		}
		finally
		{
			// No fallback XML is built, so a failed request logs and returns an empty response.
			try
			{
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}
			catch(Exception ex){ ExceptionHandlerServer.handleWithLogOnly(ex, ""); }
		}
		return response;
	}
}
