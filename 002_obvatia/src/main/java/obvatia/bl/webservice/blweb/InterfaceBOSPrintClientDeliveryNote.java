/*
 * Handles a web service request that can close a client delivery note and then always prints it on
 * a workstation's printer. The request carries the note ID, the workstation ID and an optional
 * closing date; the note is closed only when a date is given. Printing fills in the report server
 * settings from the server manager, stores the report parameters to get a run ID, and sends a
 * ClientDeliveryNote report with the run ID, language and workstation. Any error is logged, the
 * transaction is rolled back, and the outcome is sent through the shared log-and-response call.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.printclientdeliverynoterequest.PrintClientDeliveryNoteRequest;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPrintClientDeliveryNote
		extends InterfaceBOSGenericWebSrv {
	
	//PD
	private IPDClientDeliveryNote pdClientDeliveryNote;
	
	@AbsTransactional(doCommit = true)
	public String processPrintClientDeliveryNote(PrintClientDeliveryNoteRequest printClientDeliveryNoteRequest, ABSServiceHeader header)
			throws ServerArchipelException {

	    String returnCode = "";
	    String codeError = "";
	    String codeAdittion = "";
	    String response = "";
		
		try {
			returnCode = "OK";
			
			// Only update mode is accepted, because the request changes the note by closing it;
			// any other mode returns ABS006.
			if (!isUpdateMode(header, -1))
				throw new ABSWebServiceException("ABS006");
			
			long cdnID = printClientDeliveryNoteRequest.getClientDeliveryNoteID().longValue();
			long wsID = printClientDeliveryNoteRequest.getWorkstationID().longValue();
			
			Date closingDate = null;
			if (printClientDeliveryNoteRequest.isSetClosingDate()) {
				int year = printClientDeliveryNoteRequest.getClosingDate().getYear().intValue();
				int month = printClientDeliveryNoteRequest.getClosingDate().getMonth().intValue();
				int day = printClientDeliveryNoteRequest.getClosingDate().getDay().intValue();
				// Missing time parts default to 0, so a date with only year, month and day means
				// midnight.
				int minutes = (printClientDeliveryNoteRequest.getClosingDate().getMinutes() != null ? 
												printClientDeliveryNoteRequest.getClosingDate().getMinutes().intValue() : 0);
				int hour = (printClientDeliveryNoteRequest.getClosingDate().getHours() != null ? 
												printClientDeliveryNoteRequest.getClosingDate().getHours().intValue() : 0);
				int seconds = (printClientDeliveryNoteRequest.getClosingDate().getSeconds() != null ? 
												printClientDeliveryNoteRequest.getClosingDate().getSeconds().intValue() : 0);
				int miliseconds = (printClientDeliveryNoteRequest.getClosingDate().getMilliseconds() != null ? 
												printClientDeliveryNoteRequest.getClosingDate().getMilliseconds().intValue() : 0);

				// The parts are validated before ABSUtil.getDate builds the date, so a bad date
				// fails with a web service error before the note is loaded.
				this.validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
				closingDate = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
			}
			
			/* the close part */
			ClientDeliveryNote cdn = new  ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.load(cdn);
			
			if (cdn != null && closingDate != null) {
				// The note is closed with the session user's employee and the note's own batch.
				Main.getBean(ClientDeliveryNoteProcessing.class).closeClientDeliveryNote(cdn, session.getSysUserProfile().getEmployee(), cdn.getBatch(), closingDate, null, false, false);
			}
			/* the print part */
			ArrayList parameters = new ArrayList();
			
			String reportName = "ClientDeliveryNote.rpt";
			ReportEngineNew ren = new ReportEngineNew(reportName);
			Workstation workstation = new Workstation(wsID);
			pdWorkstation.load(workstation);
			
			String printerName = null;
			
			// The last configuration whose report file is ClientDeliveryNote wins. It uses the
			// shared printer's description if set, otherwise the local printer name. If no
			// configuration matches, printerName stays null.
			if (workstation.getFormPrintConfigurations() != null && workstation.getFormPrintConfigurations().size() > 0) {
				Iterator it = workstation.getFormPrintConfigurations().iterator();
				FormPrintConfiguration fpc = null;
				String str = null;
				while (it.hasNext()) {
					fpc = (FormPrintConfiguration) it.next();
					str = null;
					if (fpc.getPrinter() != null)
						str = fpc.getPrinter().getDescription();
					else if (fpc.getLocalPrinter() != null)
						str = fpc.getLocalPrinter().getPrinterName();
					
					// The configured report name is compared without its .rpt extension and
					// ignoring case.
					if (fpc.getPredefinedReportSettings().getRptFileName().equalsIgnoreCase("ClientDeliveryNote"))
						printerName = str;
				}
			}
			String reportServerHost = ServerMgr.getInstance().getReportServerHost();
			int reportServerRMIPort = ServerMgr.getInstance().getReportServerRMIPort();
			int reportServerHttpPort = ServerMgr.getInstance().getReportServerHttpPort();
			// These settings go into the shared PrintingEngineManager instance, so each print call
			// sets them again from the current server settings.
			PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
			PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
			PrintingEngineManager.getInstance().setReportServerPort(reportServerHttpPort);
			parameters.add(new ReportParam(cdnID));
	
			// The parameter rows are saved and their run ID is passed to the report, which reads
			// the delivery note ID through that ID.
			long reportRunID = pdReportParam.createReportParams(parameters);
			ServerMgr.getInstance().getTimeoutForReporting();
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(session.getCurrentLanguage().getCode()));
			ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(workstation.getID()));
			
			ren.setPrinterName(printerName);
			
			PrintingEngineManager.getInstance().print(ren);
				
		} 
	    catch (ABSWebServiceException webEx) {
		      codeError = webEx.getMessage();
		      codeAdittion = webEx.getAditionalErrorMessage();
		      returnCode = "ERROR";
		      Transaction.rollback();
	    }
	    catch (Exception ex) {
		      codeError = "Error";
		      // Unlike the ABS error path, the exception message is added to the text returned to
		      // the caller.
		      codeAdittion = new StringBuilder(" Error in processing ").append(ex.getMessage()).toString();
		      returnCode = "ERROR";
		      ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : "+ ex.getMessage());
		      // The rollback undoes this call's transactional work, including the close done
		      // before a failed print.
		      Transaction.rollback();
		 }
		 finally {
		       try {
			       // No response body is passed, because this service only returns a status
			       // through the header fields.
			       setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, null);
		      } catch (Exception ex) {
		    	  ExceptionHandlerServer.handleWithLogOnly(ex, "");
		      }
		}
		
		// response is never assigned after its declaration, so an empty string is returned in
		// every case.
		return response;
	}
}
