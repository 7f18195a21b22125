/*
 * Handles a web service request that carries a list of general price lists, where the header
 * selects retrieve, update or add. A delete request is refused, and a re-issued request returns
 * its earlier result. Each item is validated and looked up by price type and code, then loaded,
 * stored or created. The loaded objects or the resulting IDs are collected in responseArray,
 * turned into XML and committed once at the end. Any error rolls the whole transaction back and
 * sets an ERROR code, and the finally block always builds a response and writes the web service
 * log.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.process.ProcessGeneralPriceList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.generalpricelistrequest.GeneralPriceListRequest;
import obvatia.webservice.generated.xmlbindings.generalpricelistrequest.GeneralPriceListType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSGeneralPriceList extends InterfaceBOSGenericWebSrv {

	/**===========================
	 * GENERAL PRICELIST
	 *===========================
	 */
	@AbsTransactional(doCommit=true)
	public String processGeneralPriceList(GeneralPriceListRequest generalPriceListRequest, ABSServiceHeader header)
	throws ServerArchipelException
	{
		// A value of -1 means no existing list was found. The lookup overwrites it for each item,
		// and the retrieve check on the final XML conversion sees the last item's value.
		long generalPriceListID = -1;
		String response = "";
		String codeError ="";
		String codeAdittion = "";
		// Holds loaded GeneralPriceList objects for retrieved items and the stored or created IDs
		// for the others, in request order.
		ArrayList responseArray = new ArrayList();
		String returnCode = "";

		try {
			returnCode = "OK";
			// Called inside the try, so anything it throws becomes an ERROR response through the
			// catches below.
			initializeWebServiceForUsage(hasWS_PRICELISTS, "WS_PRICELISTS");
			
			// check if a delete command is asked
			if (isDeleteMode(header, generalPriceListID))
				throw new ABSWebServiceException("ABS006","","Delete/Remove transaction is not allowed : deleting a general price list can be done from the application but requires a lot of checks !");
			else {
				// check if re-issue, if so, do nothing and return its result
				String reIssue = reIssue(header);
				// The re-issue result is what the method returns, but the finally block still runs
				// first: it builds XML from the empty responseArray and logs it with return code
				// OK.
				if (reIssue != null)
					return reIssue;
			}
			
			GeneralPriceListType.class.getPackage().getName();

			// Nothing is committed inside the loop, so an exception on the third item also rolls
			// back the first two.
			List generalPriceListRequests = generalPriceListRequest.getGeneralPriceList();
			for (Iterator generalPriceListIt = generalPriceListRequests.iterator(); generalPriceListIt.hasNext();)
			{
				GeneralPriceListType generalPriceListType = (GeneralPriceListType) generalPriceListIt.next();
				GeneralPriceList generalPriceList = new GeneralPriceList();

				// price type is obligated
				if (generalPriceListType.getPriceType().intValue() < 1 || generalPriceListType.getPriceType().intValue() > 9)
					throw new ABSWebServiceException("ABS005","" ," <PriceType> !");
				if (generalPriceListType.getPriceType().intValue() == 8)
					throw new ABSWebServiceException("ABS006","","PriceListType should not be 8");
				
				// search the price list in the DB by its price type and code
				try
				{
					// The key has two columns, so the same code under another price type is looked
					// up as a different list.
					generalPriceListID = HelperService.getIDByCode(
							"GENERALPRICELIST",
							"GENERALPRICELIST_ID",
							2,
							new String[]{"PRICETYPE", "CODE"},
							new Object[]{generalPriceListType.getPriceType(), generalPriceListType.getPriceListCode() });
				}
				catch(Exception ex)
				{
					// The ID lookup failing is not an error here: the ID is reset to -1
					// and the mode checks below decide whether a missing list is allowed.
					generalPriceListID = -1;
					if(levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}

				if(isUpdateMode(header, generalPriceListID) || isRetrieveMode(header, generalPriceListID))
				{
					// Update and retrieve need an existing list (ABS002), while add refuses one
					// that already exists (ABS001).
					if(generalPriceListID < 0)
						throw new ABSWebServiceException("ABS002","","");
					generalPriceList = new GeneralPriceList(generalPriceListID);
					// Loading first means that on update, any field the request leaves unset keeps
					// its stored value.
					pdGeneralPriceList.load(generalPriceList);
					if(isRetrieveMode(header, generalPriceListID))
					{
						responseArray.add(generalPriceList);
						// Retrieved items skip validation and storing, and their loaded object is
						// added instead of an ID.
						continue;	// go to next item in generalPriceListRequest
					}
				}
				else if (isAddMode(header, generalPriceListID) )
				{
					if (generalPriceListID > 0)
						throw new ABSWebServiceException("ABS001","","");
				}

				// Stays -1 when the request has no currency code, so no currency is set and the
				// linked-line check below is skipped.
				long currencyID = -1;
				// for creation, description & currency are mandatory
				if(isAddMode(header, generalPriceListID))
				{
					if(generalPriceListType.getDescription() == null)
						throw new ABSWebServiceException("ABS007", "", " <Description> !");
					if(generalPriceListType.getCurrencyCode() == null)
						throw new ABSWebServiceException("ABS007", "", " <CurrencyCode> !");
				}

				// see if currencyID exists. throw exception when not existing
				if(generalPriceListType.getCurrencyCode() != null)
				{
					try
					{
						// A failed lookup and a non-positive ID both end in GPL001.
						currencyID = HelperService.getIDByCode("CURRENCY", "CODE", "CURRENCY_ID", generalPriceListType.getCurrencyCode());
					}
					catch (Exception e)
					{
						currencyID = -1;
					}
					if(currencyID <= 0)
						throw new ABSWebServiceException("GPL001","","");
				}
				// On update, a currency is rejected with GPL002 when
				// isLineLinkedToGeneralPriceList reports true for this list and currency.
				if(isUpdateMode(header, generalPriceListID) && currencyID > 0 && pdGeneralPriceList.isLineLinkedToGeneralPriceList(generalPriceListID, currencyID))
					throw new ABSWebServiceException("GPL002","","");

				// fill the CSGeneralPriceList
				generalPriceList.setPriceType(generalPriceListType.getPriceType().intValue());
				generalPriceList.setCode(generalPriceListType.getPriceListCode());
				if(generalPriceListType.isSetDescription())
					generalPriceList.setDescription(generalPriceListType.getDescription());

				// set default required values
				if (isAddMode(header, generalPriceListID) )
				{
					// Defaults are written onto the request object so the isSet checks below copy
					// them. On update, unset flags keep the loaded values.
					if (! generalPriceListType.isSetActive())
						generalPriceListType.setActive(true);
					if (! generalPriceListType.isSetAutoPriceUpdate())
						generalPriceListType.setAutoPriceUpdate(true);
				}
				
				// now update values
				if(generalPriceListType.isSetActive())
					generalPriceList.setActive(generalPriceListType.isActive());
				if(generalPriceListType.isSetAutoPriceUpdate())
					generalPriceList.setAutoPriceUpdate(generalPriceListType.isAutoPriceUpdate());
				if(generalPriceListType.isSetPriceIndexCode())
					generalPriceList.setPriceIndexCode(generalPriceListType.getPriceIndexCode());

				if(currencyID > 0)
					generalPriceList.setCurrency(new Currency(currencyID));
				// Usage is set to 0 for both add and update.
				generalPriceList.setUsage(0);

				try {
					// store the generalPriceList in the DB
					if(isUpdateMode(header, generalPriceListID))
						pdGeneralPriceList.store(generalPriceList);
					// create returns the new ID, which replaces -1 so the new list's ID goes into
					// responseArray.
					if(isAddMode(header, generalPriceListID))
						generalPriceListID = pdGeneralPriceList.create(generalPriceList);
				} catch (Exception e) {
					// The storage error is logged and rethrown as an ABSWebServiceException, whose
					// catch rolls back a second time.
					Transaction.rollback();
					if(levelLog != 2)
						ExceptionHandlerServer.handleWithLogOnly(e, "");
					throw new ABSWebServiceException("Error", "","Error while storing.");
				}

				responseArray.add(generalPriceListID);
			}

			response = ProcessGeneralPriceList.convertToXML(responseArray, isRetrieveMode(header, generalPriceListID));
			// The commit comes only after the XML is built, so a conversion failure also rolls
			// back.
			Transaction.commit();

		}catch(ABSWebServiceException webEx)
		{
			Transaction.rollback();
			// The exception message is used as the error code, and its additional message as the
			// detail.
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch(Exception ex)
		{
			Transaction.rollback();
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error !error : "+ex.getMessage());
		}
		finally
		{
			// Response is still empty after an error or a re-issue. The XML is then built from
			// whatever was collected, with the retrieve check made on ID -1.
			if (response == null || response.equals(""))
			{
				try{
					response = ProcessGeneralPriceList.convertToXML(responseArray, isRetrieveMode(header, -1));
				}catch(Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e,"");
				}
			}
			try {
				setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
		return response;
	}

	/**
	 * Returns true for any non-null, non-empty string, so "  " counts as not empty.
	 */
	@Override
	protected boolean isNotEmpty(String obj)
	{
		if (obj != null && ! obj.isEmpty())
			return true;
		return false;
	}

}
