/*
 * Handles a standard delivery line instruction request. It reads two plant settings, works out
 * from the header which modes apply, and handles each requested line in order. It then returns the
 * processed lines as XML. For each line it resolves the distribution point product list, the
 * customer product list and the existing line ID, then creates or stores the line through the
 * inherited amount processing. Any failure rolls back the transaction, and the finally block
 * always writes the header log and the response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessStandardDeliveryLineInstructions;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.LifeSpanException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest.StandardDeliveryLineInstructionRequest;
import obvatia.webservice.generated.xmlbindings.standarddeliverylineinstructionrequest.StandardDeliveryLineType;

import java.sql.Date;
import java.util.List;

/**
 * @see InterfaceBOSStandardDeliveryLine
 */
@org.springframework.stereotype.Service
@org.springframework.context.annotation.Scope("prototype")
public class InterfaceBOSStandardDeliveryLineInstructions extends InterfaceBOSStandardDeliveryLine{

	/**
	 * Loaded per request from ALLOWDUPLICATECPL; when false, createSDL runs a lifespan check
	 * before inserting.
	 */
	private boolean allowDuplCPL;
	/**
	 * Loaded per request from DELIVERYSTDHISTORY; a value of 2 makes storeSDL use the dated,
	 * history-aware store, and any other value uses the plain store.
	 */
	private int settingDeliveryHistory;

	/**
	 * Commits through the annotation on success, while both catch blocks roll back explicitly. On
	 * error the returned XML holds only the lines that finished before the failure.
	 */
	@obvatia.dal.AbsTransactional (doCommit = true)
	public String processStandardDeliveryLineInstructions(StandardDeliveryLineInstructionRequest sdlRequest, ABSServiceHeader header)
			throws ServerArchipelException {
		String returnCode = "OK";
		String codeError = "";
		java.util.ArrayList<StandardDeliveryLine> responseArray = new java.util.ArrayList<StandardDeliveryLine>();
		String codeAdittion = "";
		String response = "";
		boolean isJustCreate = false;
		boolean isJustUpdate = false;
		boolean isAnyFormOfCreateOrUpdate = false;
		boolean isRetrieve = false;

		try {

			initializeWebServiceForUsage(hasWS_CPL, "WS_CPL");
			allowDuplCPL = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDUPLICATECPL");
			settingDeliveryHistory = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYSTDHISTORY");

			// A non-null reIssue result is returned unchanged. The finally block still runs and
			// logs XML of the empty response list, but that does not alter the value already being
			// returned.
			String reIssueResult = reIssue(header);
			if (reIssueResult != null)
				return reIssueResult;

			// Create and update flags can both be set. The combined flag also covers
			// create-or-update mode, and delete mode is refused with ABS006 before any line is
			// read.
			if (isAddMode(header, 1)) {
				isJustCreate = true;
			}

			if (isUpdateMode(header, -1)) {
				isJustUpdate = true;
			}
			if (isJustCreate || isJustUpdate || isCreateOrUpdateMode(header))
				isAnyFormOfCreateOrUpdate = true;

			if (isRetrieveMode(header, 1)) {
				isRetrieve = true;
			}
			if (isDeleteMode(header, -1)) {
				throw new ABSWebServiceException("ABS006");
			}

			List<StandardDeliveryLineType> all = sdlRequest.getStandardDeliveryLine();
			// Lines run in request order, and the first exception ends the loop. Lines already
			// added stay in responseArray so the error response can still list them.
			for (StandardDeliveryLineType sdlType : all) {
				UniquePLPDPType uniquePlpdp = sdlType.getProductListPerDistributionPoint();
				StandardDeliveryLine sdl = this.processOneSDL(uniquePlpdp, sdlType, header, isJustCreate, isJustUpdate,
						isAnyFormOfCreateOrUpdate, isRetrieve);
				responseArray.add(sdl);

			}
			// On this path response is non-empty, so the finally block only logs it and does not
			// rebuild it.
			response = ProcessStandardDeliveryLineInstructions.convertToXML(responseArray, this.isRetrieveMode(header, -1));

			return response;

		} catch (ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAdittion = webEx.getAditionalErrorMessage();
			returnCode = "ERROR";
			Transaction.rollback();
		} catch (Exception ex) {
			codeError = "Error";
			codeAdittion = " Error in processing";
			returnCode = "ERROR";
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			Transaction.rollback();

		} finally {
			// An empty response means an exception, or a reIssue return, happened before XML was
			// built. The lines collected so far are converted here so the log and the caller still
			// get XML.
			if (response == null || response.equals("")) {
				try {
					response = ProcessStandardDeliveryLineInstructions.convertToXML(responseArray, this.isRetrieveMode(header, -1));
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			try {
				// A logging failure is swallowed so it cannot replace the response being returned.
				this.setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");

			}
		}
		return response;
	}

	/**
	 * Validation follows the data dependencies. The PLPDP supplies the customer ID, product, size
	 * and finishing method; these select the customer product list active on dateActive. That
	 * list's season type then governs the season check. A line with no matching existing ID fails
	 * with CPL024, so this path never inserts a line under a request ID it cannot find.
	 */
	private StandardDeliveryLine processOneSDL(UniquePLPDPType plpdType, StandardDeliveryLineType sdlType, ABSServiceHeader header,
			boolean isJustCreate, boolean isJustUpdate, boolean isAnyFormOfCreateOrUpdate, boolean isRetrieve) throws Exception {

		ProductListPerDistributionPoint plpdp = this.validateAndLoadPLPDP(plpdType, false, isJustUpdate,
				isAnyFormOfCreateOrUpdate, isRetrieve);

		long custID = plpdp.getDistributionPoint().getDepartment().getCustomer().getID();
		this.validateDeliveryScheme(sdlType.getDeliverySchemeCode(), custID);

		java.sql.Date dateActive = this.convertFromDateTimaStampToDate(sdlType.getDateActive());

		ProductListPerCustomer plpc = validatePLPC(custID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(),
				plpdp.getFinishingMethod().getID(), dateActive);

		this.validateSeason(sdlType.getSeasonCode(), plpc.getSeasonType(), isAnyFormOfCreateOrUpdate);

		long sdlID = -1;

		try {
			sdlID = HelperService.getIDByCode("STANDARDDELIVERYLINE",
					"STANDARDDELIVERYLINE_ID", "STANDARDDELIVERYLINE_ID",
					Long.valueOf(sdlType.getStandarddeliverylineID()));
		} catch (ExhaustedResultSetException erse) {

			sdlID = -1;
		}
		if (sdlID <= 0) {
			throw new ABSWebServiceException("CPL024", "STANDARDDELIVERYLINE_ID");
		}
		StandardDeliveryLine sdl = new StandardDeliveryLine(sdlID);

		// Loads the stored values first, then attaches the PLPDP from the request so later amount
		// processing uses it.
		this.pdStandardDeliveryLine.loadInfo(sdl);
		sdl.setProductListPerDistrPoint(plpdp);

		// A negative PLPDP ID marks a distribution point product list not yet stored. It is
		// created first, and only in modes that allow creation.
		if (
				(isCreateOrUpdateMode(header) || isJustCreate) && plpdp.getID()<0) {
			this.createPLPD(null, plpdp);
		}

		// In combined mode a positive loaded ID means store, otherwise create; pure update always
		// stores and pure create always creates.
		if (isCreateOrUpdateMode(header)) {
			if (sdl.getID() > 0) {
				storeSDL(sdlType, sdl, plpc);
			} else {
				createSDL(sdlType, sdl, plpc);
			}
		} else if (isJustUpdate) {
			storeSDL(sdlType, sdl, plpc);
		} else if (isJustCreate) {
			createSDL(sdlType, sdl, plpc);
		} else {
			// Retrieve mode returns the loaded line unchanged; any other mode mix ends with
			// ABS999.
			if (this.isRetrieveMode(header, -1)) {
			} else {
				throw new ABSWebServiceException("ABS999");
			}
		}
		return sdl;
	}

	/**
	 * Finds the standard delivery of the distribution point with sequence number 1, then the line
	 * matching all five key fields. When no line is found and shouldExist is false, it returns an
	 * unsaved line with a non-positive ID, prefilled from the arguments. An existing line fails
	 * with ABS001 when shouldNotExist is set.
	 */
	@Override
	protected StandardDeliveryLine loadSDL(ProductListPerDistributionPoint plpdp, java.sql.Date dateActive, Season season,
			long dSchemeID, ProductListPerCustomer plpc, boolean shouldExist, boolean shouldNotExist) throws ABSWebServiceException {

		StandardDeliveryLine sdl = null;

		String[] fieldNames1 = { "DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER" };
		String[] fieldNames2 = { "STANDARDDELIVERY_ID", "PRODUCTLISTPERDISTRIBPOINT_ID", "DATEACTIVE", "SEASON_ID", "DELIVERYSCHEME_ID" };
		Object[] values1 = { plpdp.getDistributionPoint().getID(), 1 };
		long sdID = -1;

		try {
			sdID = -1;
			try {
				sdID = HelperService.getIDByCode("STANDARDDELIVERY", "STANDARDDELIVERY_ID",
						2, fieldNames1, values1);
			} catch (ExhaustedResultSetException erse) {

				sdID = -1;
			}
			if (sdID <= 0) {
				throw new ABSWebServiceException("ABS002", "STANDARDDELIVERY");
			}
			// A null season is matched as a null SEASON_ID.
			Object[] values2 = { sdID, plpdp.getID(), dateActive, season != null ? season.getID() : null, dSchemeID };
			long sdlID = -1;
			try {
				sdlID = HelperService.getIDByCode("STANDARDDELIVERYLINE",
						"STANDARDDELIVERYLINE_ID", 5, fieldNames2,
						values2);
			} catch (ExhaustedResultSetException erse) {

				sdlID = -1;
			}
			sdl = new StandardDeliveryLine(sdlID);
			if (sdlID <= 0) {
				if (shouldExist) {
					throw new ABSWebServiceException("ABS002", "STANDARDDELIVERYLINE");
				}
				sdl.setStandardDelivery(new StandardDelivery(sdID));
				sdl.setDeliveryScheme(new obvatia.bl.customer.CustomerDeliverySchemePerWeek(dSchemeID));
				sdl.setDateActive(dateActive);
				sdl.setProductListPerCustomerID(plpc.getID());
				sdl.setSeason(season);
			}
			if (sdlID > 0) {
				if (shouldNotExist) {
					throw new ABSWebServiceException("ABS001");
				}
				this.pdStandardDeliveryLine.loadInfo(sdl);
			}
			// Set on both the found and the new line so callers always get the PLPDP instance
			// passed in.
			sdl.setProductListPerDistrPoint(plpdp);

		} catch (Exception ex) {
			// Unexpected exceptions become ABS999, and are logged unless levelLog is 2. Service
			// exceptions are always rethrown.
			if (this.levelLog != 2
					&& !(ex instanceof ABSWebServiceException)) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			if (ex instanceof ABSWebServiceException)
				throw (ABSWebServiceException) ex;
			throw new ABSWebServiceException("ABS999");

		}

		return sdl;
	}

	/**
	 * Without a code, null is returned unless a create or update needs a season because the
	 * customer product list has a season type; that case raises ABS007. A code without a season
	 * type raises CPL021. Otherwise the season is looked up by code and type, and a missing one
	 * raises CPL020.
	 */
	@Override
	protected Season validateSeason(String code, SeasonType seasonType, boolean isAnyFormOfCreateOrUpdate) throws ABSWebServiceException {

		if (code == null) {
			if (isAnyFormOfCreateOrUpdate) {
				if (seasonType == null) {
					return null;
				}
				throw new ABSWebServiceException("ABS007", "", "SeasonCode");
			}
			return null;
		} else if (seasonType == null) {
			throw new ABSWebServiceException("CPL021");
		}

		Season season = null;
		String[] fieldNames = { "CODE", "SEASONTYPE_ID" };
		Object[] values = { code, seasonType.getID() };
		try {
			long sID = -1;
			try {
				sID = HelperService.getIDByCode("SEASON", "SEASON_ID",
						2, fieldNames, values);

			} catch (ExhaustedResultSetException erse) {

				sID = -1;
			}
			// Built before the ID check, but only returned when the lookup found a positive ID.
			season = new Season(sID);
			if (sID <= 0) {
				throw new ABSWebServiceException("CPL020");
			}
		} catch (Exception ex) {
			if (this.levelLog != 2
					&& !(ex instanceof ABSWebServiceException)) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				throw new ABSWebServiceException("ABS999");
			}
			if (ex instanceof ABSWebServiceException)
				throw (ABSWebServiceException) ex;
			throw new ABSWebServiceException("ABS999");
		}

		return season;
	}

	private void setValuesFromRequest(StandardDeliveryLineType sdlType, StandardDeliveryLine sdl, ProductListPerCustomer plpc,
			boolean forCreate) throws Exception {
		// The request's instructions are applied to the line through the parent's amount
		// processing, with forCreate telling it whether the line is new.
		super.processAmounts(sdlType.getInstructions(), sdl, sdl.getProductListPerDistrPoint(), forCreate);
	}

	private void createSDL(StandardDeliveryLineType sdlType, StandardDeliveryLine sdl, ProductListPerCustomer plpc)
			throws Exception {
		setValuesFromRequest(sdlType, sdl, plpc, true);
		// Skipped when duplicates are allowed; otherwise a lifespan conflict is reported to the
		// caller as CPL010.
		if (!this.allowDuplCPL) {
			try {
				this.pdStandardDeliveryLine.checkLifespan(sdl);
			} catch (LifeSpanException ex) {
				throw new ABSWebServiceException("CPL010"/*
														 * Can not store
														 * LifeSpan Conflict
														 */);
			}
		}
		// The new ID is written back so the XML response carries it.
		sdl.setID(this.pdStandardDeliveryLine.create(sdl));
	}

	private void storeSDL(StandardDeliveryLineType sdlType, StandardDeliveryLine sdl, ProductListPerCustomer plpc)
			throws Exception {
		setValuesFromRequest(sdlType, sdl, plpc, false);

		if (this.settingDeliveryHistory != 2) {
			this.pdStandardDeliveryLine.store(sdl);
		} else {
			// The change is dated with the current server time and flagged with 2 before the
			// history-aware store; lifespan conflicts become CPL010.
			Date dateOfChange = new Date(System.currentTimeMillis());
			sdl.setChangeFlags(2);
			try {
				this.pdStandardDeliveryLine.storeStandardDeliveryLine(sdl, dateOfChange, true);
			} catch (LifeSpanException ex) {
				throw new ABSWebServiceException(
						"CPL010"/* Can not store LifeSpan Conflict */);
			}
		}
	}

}
