/*
 * Serves print requests: lists form print configurations and builds report URLs for delivery
 * notes. getListFormPrintConfiguration checks a local print server code before loading its
 * configuration. getPdfUrlForNoteNr resolves the business unit, packing note, container count and
 * language, then stores report parameters to get a run ID. It then configures a ReportEngineNew
 * and asks the PrintingEngineManager singleton for the URL. setReportURLForCDN does the same for
 * client delivery notes, with the workstation taken from the current session. Each URL path first
 * sets the workstation and cluster on the singleton, which is shared state, and only then calls
 * setReportURL.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.DeliveryMgr;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDFormPrintConfiguration;
import obvatia.dal.applicationaccess.IPDLocalPrintServer;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSUtil;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")

public class PrintingApiProcessing implements MethodObject {

	/**
	 * Data-access objects, used without null checks by the methods below.
	 */
	private IPDFormPrintConfiguration pdFormPrintConfiguration;
	private IPDLocalPrintServer pdLocalPrintServer;
	private IPDPackingNote pdPackingNote;
	private IPDPlant pdPlant;
	private IPDWorkstation pdWorkstation;
	
	/**
	 * Checks run in a fixed order: empty code, unknown code (both NOT_FOUND), then no linked
	 * workstations (NO_CONTENT). Only after all pass is the configuration loaded.
	 */
	public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException {

		if (localPrintServerCode == null || localPrintServerCode.length() == 0) {
			throw new RestValidationException(RestApiStatusCode.NOT_FOUND,"Local Print Server code cannot be empty!");
		}
		
		String plant = pdLocalPrintServer.getPlantFromLocalPrintServer(localPrintServerCode);
		if (plant == null) {
			throw new RestValidationException(RestApiStatusCode.NOT_FOUND,"Local Print Server code " + localPrintServerCode + " does not exist in database!");
		}
		
		if (!pdLocalPrintServer.isLocalPrintServerLinkedToWorkstations(localPrintServerCode)) {
			throw new RestValidationException(RestApiStatusCode.NO_CONTENT,"Local Print Server code " + localPrintServerCode + " does not have any workstations linked to it!");
		}
		
		DTOListFormPrintConfiguration list = pdFormPrintConfiguration.getListFormPrintConfiguration(localPrintServerCode);

		// The plant comes from the lookup above, not from the configuration query.
		list.setPlant(plant);
		return list;
	}

	/**
	 * Passes the workstation ID straight through, with none of the checks done for print server
	 * codes.
	 */
	public DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID) throws ServerArchipelException {
			return pdFormPrintConfiguration.getListFormPrintConfigurationForWorkStation(wsID);
	}
	
	public String getPdfUrlForNoteNr(long noteNr, String buCode, String sysUser, String wsCode, String printerName, boolean isParked, boolean reprint, boolean isSuppressed) throws ServerArchipelException {
		long plantID = -1;
		try {
			// Any lookup failure becomes INVALIDBUCODE, and the original exception is not
			// attached.
			plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
		} catch (Exception ex) {
			throw new ServerArchipelException("INVALIDBUCODE", "Invalid Business Unit code: " + buCode);
		}	
		Plant plant = new Plant(plantID);
		// The per-container setting is read for the resolved plant.
		boolean printDelNotePerContainer = AppServer.getInstance().getBooleanSettingValue(plant, "PRINTDELNOTEPERCONTAINER");

		long pnID = -1;
		int noOfContainers = 0;
		try {
			pnID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", Long.valueOf(noteNr));
		} catch (Exception ex) {
			throw new ServerArchipelException("INVALIPNNR", "Packing note was not found in database: " + noteNr);
		}

		try {
			DeliveryMgr deliveryMgr = Main.getBean(DeliveryMgr.class);
			// The count decides below whether one parameter row is made per container.
			noOfContainers =  deliveryMgr.getNumberOfContainersPerDeliveryNote(pnID);
		} catch (Exception ex) {
			throw new ServerArchipelException("FAILEDGETNRCONTAINERS", "Failed to get the number of containers for Packing Note number: " + noteNr);
		}

		Language language = pdPackingNote.getLanguageFromPackingNoteID(pnID);
		boolean filterOnCustLanguage = true;
		// Uses the packing note's language only when it translates descriptions; otherwise falls
		// back to the plant language and turns customer-language filtering off.
		if (language == null || !language.isTranslateDescription()){
			language = pdPlant.getLanguageFromPlantID(plantID);
			filterOnCustLanguage = false;
		}
		if (language == null) { //should we have a default language??
			throw new ServerArchipelException("NOLANGUAGE","Failed to get the language !");
		}
		
		// True when any module of the plant has code POINTOFSALE; passed to the report as "Y" or
		// "N".
		boolean usePointOfSale = ServerMgr.getInstance().getModulesPerPlant(plantID).stream()
															 .anyMatch(p -> "POINTOFSALE".equals(p.getCode()));
		
		int noCopies = 1;
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();        
		// With 3 containers and the setting on, rows (noteNr,1), (noteNr,2) and (noteNr,3) are
		// made; with 1 container or the setting off, only (noteNr,1). The copy count stays 1
		// either way.
		if (noOfContainers > 1 && printDelNotePerContainer) {
			for (int k = 1;k <= noOfContainers ; k++){
				ReportParam rp = new ReportParam(noteNr, k, language.getCode());
				rp.setStringValue1(usePointOfSale ? "Y" : "N");
				parameters.add(rp);
			}
		} else {
			ReportParam rp = new ReportParam(noteNr, 1, language.getCode());
			rp.setStringValue1(usePointOfSale ? "Y" : "N");
			parameters.add(rp);
		}            
		
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		// Parameters are stored first, because the report reads them back through this run ID.
		long reportRunID = applicationAccessMgr.createReportParams(parameters);

		// Parked notes use a different report and are the only ones given the bulk-putup exclusion
		// flag.
		ReportEngineNew ren = new ReportEngineNew(isParked ? "ParkedNote.rpt" : "DeliveryNote.rpt");
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?REPRINT}", String.valueOf(reprint));
		
		ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnCustLanguage));
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		if (isParked) 
			ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", String.valueOf(isSuppressed));
		
		if (printerName != null) {
			ren.setPrinterName(printerName);
		}
		ren.setNoOfCopies(noCopies);
		
		PrintingEngineManager.DbLoggingInfo dbLoggingInfo = new PrintingEngineManager.DbLoggingInfo(sysUser, wsCode, buCode);
		// Logging info, workstation code and cluster are set on the shared singleton before
		// setReportURL, which runs after them.
		PrintingEngineManager.getInstance().setDbLoggingInfo(dbLoggingInfo);
		
		Workstation workstation = new Workstation();
        workstation.setCode(wsCode);
		try {
			workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
		} catch (Exception ex) {
			throw new ServerArchipelException("FAILEDCLUSTER","Failed to get the report server cluster for workstation code: " + wsCode);
		}
        
		PrintingEngineManager.getInstance().setWorkstationCode(workstation);
		PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

		try {
			// The URL is read from ren afterwards, not from the return value of this call.
			PrintingEngineManager.getInstance().setReportURL(2, ren);
		} catch (Exception ex) {
			throw new ServerArchipelException("FAILEDREPORTSRV","Failed to get the url. Reason: " + ex.getMessage());
		}

		return ren.getReportURL();
	}
	
	/**
	 * Every failure, including FAILEDCLUSTER, is rethrown as FAILEDREPORTSRV, and only the inner
	 * message text is kept.
	 */
	public String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException{
		try{
			ReportEngineNew ren = createReportEngineForCDN(languageID, cdnID);
			Session session = AppServer.getCurrentSession();
			Workstation workstation = new Workstation(session.getWorkstationID());
			// loadInfo runs first, then the code is overwritten with the session's workstation
			// code.
			pdWorkstation.loadInfo(workstation);
			workstation.setCode(session.getWorkstationCode());
			
			try {
				workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(session.getWorkstationCode()));
			}catch(Exception e){
				throw new ServerArchipelException("FAILEDCLUSTER","Failed to get the report server cluster for workstation code: " + session.getWorkstationCode());
			}
			
			PrintingEngineManager.getInstance().setWorkstationCode(workstation);
			PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
			
			return PrintingEngineManager.getInstance().setReportURL(operation, ren);
		}catch(Exception e){
			throw new ServerArchipelException("FAILEDREPORTSRV","Failed to get the url. Reason: "+e.getMessage());
		}
	}
	
	/**
	 * The long cdnID from the caller is boxed into Long here.
	 */
	private ReportEngineNew createReportEngineForCDN(long languageID, Long cdnID) throws ServerArchipelException{
		
		long reportRunID = -1;
		Session session = AppServer.getCurrentSession();
		PWBMgr pwbMgr = Main.getBean(PWBMgr.class);
		ApplicationAccessMgr appAccMrg = Main.getBean(ApplicationAccessMgr.class);
		ReportEngineNew ren = new ReportEngineNew("ClientDeliveryNote.rpt");
		Language language = pwbMgr.genericLoad(languageID, Language.class);
		ReportParam rp = null;
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		
		// With the RESIDENTDELNOTE module, one parameter row is made per outscan workstation code,
		// or one row with the session workstation if none is found. Without the module, a single
		// row with only the note ID is made.
		boolean hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
		if(hasResidentDelNote){
			ArrayList<String> workstations = pwbMgr.getOutscanWorkstationsCodes(cdnID);
			if(workstations != null && workstations.size() > 0){
				for (int i=0; i< workstations.size(); i++){
					rp = new ReportParam(cdnID);
					rp.setStringValue(String.valueOf(workstations.get(i) ));
					parameters.add(rp);
				}
			}
			else{
				rp = new ReportParam(cdnID);
				rp.setStringValue(session.getWorkstationCode());
				parameters.add(rp);
			}
		}
		else{
			rp = new ReportParam(cdnID);
			parameters.add(rp);
		}
		reportRunID = appAccMrg.createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(session.getWorkstationID()));
		// Remaining report parameters get fixed values after the real ones are set.
		fillDummyParameters(ren);
		return ren;
	}
	
	/**
	 * Sets fixed values: customer -1, year and week 0, wide ranges from 0 up to 999999 (or
	 * 999999999999 for note numbers), and both delivery dates to ABSUtil.getABSMaxDate().
	 */
	private void fillDummyParameters(ReportEngineNew ren){
		
		ren.setParameter("{?PARAM_CUSTOMER_ID}", String.valueOf(-1));
		ren.setParameter("{?PARAM_FROM_DEPARTMENT}", String.valueOf(0));
		ren.setParameter("{?PARAM_TO_DEPARTMENT}", String.valueOf(999999));
		ren.setParameter("{?PARAM_FROM_CLIENT}", String.valueOf(0));
		ren.setParameter("{?PARAM_TO_CLIENT}", String.valueOf(999999));
		ren.setParameter("{?PARAM_YEAR}", String.valueOf(0));
		ren.setParameter("{?PARAM_WEEK}", String.valueOf(0));
		ren.setParameter("{?PARAM_FROM_BATCHNR}", String.valueOf(0));
		ren.setParameter("{?PARAM_TO_BATCHNR}", String.valueOf(999999));
		ren.setParameter("{?PARAM_FROM_NOTENR}", String.valueOf(0));
		ren.setParameter("{?PARAM_TO_NOTENR}", String.valueOf(999999999999L));
		ren.setParameter("{?PARAM_FROM_DELIVERYDATE}", String.valueOf(ABSUtil.getABSMaxDate()));
		ren.setParameter("{?PARAM_TO_DELIVERYDATE}", String.valueOf(ABSUtil.getABSMaxDate()));
	}
	

	public String getLPSUrl(long workstationID) throws ServerArchipelException{
		Workstation ws = new Workstation(workstationID);
		pdWorkstation.load(ws);
		
		if (ws.getLocalPrintServer() == null){
			throw new ServerArchipelException("Failed to get the Local Print Server URL for workstation.");
		}
		return "http://" + ws.getLocalPrintServer().getHostname() + ":" + ws.getLocalPrintServer().getWebsrvPort() + "/";
	}
	
}
