/*
 * Prints documents for one packing note on behalf of a packing-assistant mobile device. After
 * validating the device, note and optional employee, the code chooses the report by the note's
 * status. It takes printer names and a copy count from the workstation's form print configurations
 * and sends each report through the shared PrintingEngineManager, using a report-run ID that links
 * to stored ReportParam rows. An order form and container stickers can follow. In update mode the
 * new colli are added to the note, and update transactions also release the workstation's
 * packing-note lock. Data access goes through the pd* fields, and hasPOINTOFSALE, set once after
 * construction, feeds a Y/N flag into the parameter rows.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPrint;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.exceptions.NoReportServerFoundException;
import obvatia.proxy.ProxyAppServer;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantprintrequest.PackingAssistantPrintRequest;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prints the packing note or delivery note of a packing note for the BOS
 * Packing Assistant, optionally together with an order form and container
 * stickers.
 */
@Service
@Scope("prototype")
public class InterfaceBOSPackingAssistantPrint extends
		InterfaceBOSGenericPackingAssistant {

	IPDPackingNoteContainer pdPackingNoteContainer;
	IPDSysUserProfile pdSysUserProfile;
	/**
	 * Stays false unless initialize finds the POINTOFSALE module for the plant. It becomes the
	 * "Y"/"N" in stringValue1 of delivery-note and sticker parameter rows.
	 */
	boolean hasPOINTOFSALE;

	public InterfaceBOSPackingAssistantPrint() throws ABSWebServiceException {
	}

	/**
	 * Runs once after the bean is built, using the plant of the session's current business unit. A
	 * failure is only logged and leaves hasPOINTOFSALE false.
	 */
	@PostConstruct
	private void initialize() {
		try {
			hasPOINTOFSALE = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"POINTOFSALE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,
					"Error retrieving module POSTALCODE");
		}
	}

	@AbsTransactional(doCommit = true)
	public String processPackingAssistantPackingNote(Session session,
			Object objType, ABSServiceHeader header)
			throws ServerArchipelException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		// The status 30 ID is fetched once, so the report choice, the copy loop and the engine
		// parameters all compare against the same value.
		long statusPackingNotePrinted = AppServer.getInstance().getStatusID(
				"PN", "30", session.getLocale());

		try {
			// Update and retrieve are both allowed. Only update also adds colli to the note and
			// releases the workstation lock.
			boolean availableModes = isUpdateMode(header, -1)
					|| isRetrieveMode(header, -1);
			if (!availableModes) {
				throw new ABSWebServiceException("ABS006", "Transaction "
						+ header.getTransactionType() + " "
						+ "not allowed!");
			}

			PackingAssistantPrintRequest printType = (PackingAssistantPrintRequest) objType;
			MobileDevice mobileDevice = validateMobileDevice(printType
					.getMobileDeviceID());
			validatePackingNote(printType.getPackingNoteID());
			Employee emp = null;
			if (printType.isSetEmployeeID()) {
				// Validate if employee exist
				emp = validateEmployee(printType.getEmployeeID(), -1);
			}

			// Retrieve the packing note
			PackingNote pn = new PackingNote(printType.getPackingNoteID());
			pdPackingNote.load(pn);

			// Customers that suppress delivery-note printing are refused with PAS023 before any
			// report is created.
			if (pn.getDistributionPoint().getDepartment().getCustomer()
					.isSuppressPrintDelNote()) {
				throw new ABSWebServiceException("PAS023");
			}

			int noOfCopies = 1;
			// A missing employee ID is passed as 0 to the language lookup.
			Language language = getEmployeeLanguage(printType.getEmployeeID() != null ? printType
					.getEmployeeID() : 0);
			ArrayList parameters = new ArrayList();
			// Notes already at status 30 print as DeliveryNote.rpt. Every other status prints
			// Packingnote.rpt.
			String reportName = pn.getStatus().getID() == statusPackingNotePrinted ? "DeliveryNote.rpt"
					: "Packingnote.rpt";
			// The device's own packing-assistant workstation takes precedence over the session's.
			// It is loaded so its form print configurations are available.
			Workstation workstation = mobileDevice.getPackingAssistantWorkstation() != null ? mobileDevice
					.getPackingAssistantWorkstation() : session
					.getWorkstation();
			pdWorkstation.load(workstation);

			String printerNameDeliveryNote = null;
			String printerNameContainerSticker = null;
			String printerNameOrderForm = null;

			if (workstation.getFormPrintConfigurations() != null
					&& workstation.getFormPrintConfigurations().size() > 0) {
				Iterator it = workstation.getFormPrintConfigurations()
						.iterator();
				FormPrintConfiguration fpc = null;
				String str = null;
				while (it.hasNext()) {
					fpc = (FormPrintConfiguration) it.next();
					// Only configurations whose dialog code is DeliveryNote and that have a
					// network or local printer are used. The network printer name wins when both
					// are set.
					if (fpc.getPredefinedReportSettings().getDialogs()
							.getCode().equalsIgnoreCase("DeliveryNote")) {
						if (fpc.getPrinter() != null
								|| fpc.getLocalPrinter() != null) {
							str = null;
							if (fpc.getPrinter() != null) {
								str = fpc.getPrinter().getName();
							} else if (fpc.getLocalPrinter() != null) {
								str = fpc.getLocalPrinter().getPrinterName();
							}

							// The rpt file name decides which of the three printer names this
							// configuration fills. A later match for the same name overwrites an
							// earlier one.
							if (fpc.getPredefinedReportSettings().getRptFileName()
									.equalsIgnoreCase("DeliveryNote")) {
								printerNameDeliveryNote = str;
							}
							if (fpc.getPredefinedReportSettings().getRptFileName()
									.equalsIgnoreCase("ContainerSticker")) {
								printerNameContainerSticker = str;
							}
							if (fpc.getPredefinedReportSettings().getRptFileName()
									.equalsIgnoreCase("OrderForm")) {
								printerNameOrderForm = str;
							}
							// The copy count comes from the last matching configuration, whatever
							// its report. For example, DeliveryNote with 2 copies followed by
							// ContainerSticker with 1 copy leaves noOfCopies at 1.
							noOfCopies = fpc.getNumberOfCopies();
						}
					}
				}
			}

			// configure the report server
			String reportServerHost = ServerMgr.getInstance()
					.getReportServerHost();
			int reportServerRMIPort = ServerMgr.getInstance()
					.getReportServerRMIPort();
			int reportServerHttpPort = ServerMgr.getInstance()
					.getReportServerHttpPort();
			// The report server host and ports are copied onto the shared engine singleton on
			// every call before anything is printed.
			PrintingEngineManager.getInstance().setReportServerName(
					reportServerHost);
			PrintingEngineManager.getInstance().setReportServerRMIport(
					reportServerRMIPort);
			PrintingEngineManager.getInstance().setReportServerPort(
					reportServerHttpPort);

			if (pn.getStatus().getID() == statusPackingNotePrinted) {
				// Create Reportparams
				ReportParam rp = null;
				// Each copy gets its own row numbered from 1. With noOfCopies 3 this stores rows
				// (noteNumber,1), (noteNumber,2) and (noteNumber,3). The packing-note branch
				// stores a single row with the note number only.
				for (int k = 1; k <= noOfCopies; k++) {
					rp = new ReportParam(pn.getNoteNumber(), k,
							language.getCode());
					rp.setStringValue1(hasPOINTOFSALE ? "Y" : "N");
					parameters.add(rp);
				}
			} else {
				ReportParam rp = null;
				rp = new ReportParam(pn.getNoteNumber());
				parameters.add(rp);
			}
			// Create Reportparams
			long reportRunID = pdReportParam.createReportParams(parameters);

			// The run ID returned by createReportParams is what lets the report find these rows,
			// through PARAM_REPORT_RUN_ID.
			ReportEngineNew ren = new ReportEngineNew(reportName);

			// The parameters differ by status: delivery notes set REPRINT and the
			// customer-language filter, while packing notes set REPRINT and the bulk put-up
			// exclusion.
			if (pn.getStatus().getID() == statusPackingNotePrinted) {
				ren.setParameter("{?REPRINT}", String.valueOf(false));
				ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}",
						String.valueOf(false));
			} else {
				ren.setParameter("{?REPRINT}", "true");
				ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "false");

			}

			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language
					.getCode()));

			// Tell the engine what report run ID to retrieve
			ren.setParameter("{?PARAM_REPORT_RUN_ID}",
					String.valueOf(reportRunID));

			// A printer name is set only when a configuration supplied one.
			if (printerNameDeliveryNote != null) {
				ren.setPrinterName(printerNameDeliveryNote);
			}

			PrintingEngineManager.getInstance().print(ren);

			// print the order form if requested
			if (printType.isPrintOrderForm()) {
				// The order form starts a fresh row list, holding one row with the customer ID,
				// noOfCopies and the delivery date, so it gets its own run ID.
				parameters = new ArrayList();
				ReportParam rp = new ReportParam(pn.getCustomer().getID(),
						noOfCopies);
				rp.setDateValue1(pn.getDeliveryDate());
				// A stop without a route stop is reloaded through the billing manager. A failed
				// reload is ignored and leaves the route stop unset, so Number1 stays empty.
				if (pn.getStop() != null && pn.getStop().getRouteStop() == null) {
					try {
						Stop s = ProxyAppServer.getInstance()
								.getBillingMgr()
								.genericLoad(pn.getStop().getID(), Stop.class);
						pn.setStop(s);
					} catch (Exception e) {
					}

				}

				if (pn.getStop() != null && pn.getStop().getRouteStop() != null) {
					rp.setNumber1Value(pn.getStop().getRouteStop().getID());
				}
				rp.setNumber5Value(session.getCurrentBusinessUnit().getID());

				// The route text is "routeNumber description", or null when the note has no route.
				rp.setStringValue2(pn.getRoute() != null ? pn.getRoute()
						.getRouteNumber()
						+ " "
						+ pn.getRoute().getDescription()
						: null);
				parameters.add(rp);
				reportRunID = pdReportParam.createReportParams(parameters);

				Plant plant = session.getCurrentBusinessUnit().getPlant();

				reportName = "OrderForm.rpt";
				ren = new ReportEngineNew(reportName);

				ren.setParameter("{?PARAM_REPORT_RUN_ID}",
						String.valueOf(reportRunID));
				// Minimum and maximum are both set to this note's department and distribution
				// point, which limits the form to just that one.
				ren.setParameter("{?PARAM_MIN_DEPARTMENT}",
						String.valueOf(pn.getDepartment().getNumber()));
				ren.setParameter("{?PARAM_MAX_DEPARTMENT}",
						String.valueOf(pn.getDepartment().getNumber()));
				ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String
						.valueOf(pn.getDistributionPoint()
								.getDistributionPointNumber()));
				ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String
						.valueOf(pn.getDistributionPoint()
								.getDistributionPointNumber()));
				ren.setParameter("{?PARAM_LANGUAGECODE}", String
						.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_DISTRIBUTIONPOINT_ID}", String
						.valueOf(String.valueOf(pn.getDistributionPoint()
								.getID())));

				ren.setParameter("{?PARAM_PLANT}", plant.getName());
				// Missing address, street, zip code, phone or fax become empty strings. The plant
				// name is passed as it is.
				ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress() == null ? ""
						: plant.getAddress().getCity());
				ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress() != null
						&& plant.getAddress().getZipCode() != null ? plant.getAddress()
						.getZipCode() : "");
				ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress() == null ? ""
						: plant.getAddress().getState());

				String hlpStr = "";
				if (plant.getAddress() != null
						&& plant.getAddress().getStreet() != null) {
					hlpStr = plant.getAddress().getStreet();
				}
				ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);

				hlpStr = "";
				if (plant.getPhoneNo() != null) {
					hlpStr = plant.getPhoneNo();
				}
				ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);

				hlpStr = "";
				if (plant.getFaxNo() != null) {
					hlpStr = plant.getFaxNo();
				}
				ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);

				ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}",
						String.valueOf(false));

				if (printerNameOrderForm != null) {
					ren.setPrinterName(printerNameOrderForm);
				}
				PrintingEngineManager.getInstance().print(ren);

			}

			// One sticker row per colli, numbered from 1. The stickers start a fresh parameter
			// list, so their run ID holds only the sticker rows.
			if (printType.getColli().shortValue() > 0) {
				// The colli value is read as a short. With colli 3 the rows are (pnID,1), (pnID,2)
				// and (pnID,3). Zero or negative values print no stickers and add nothing.
				parameters = new ArrayList();
				for (int k = 1; k <= printType.getColli().shortValue(); k++) {
					ReportParam r = new ReportParam(pn.getID(), k);
					r.setStringValue1(hasPOINTOFSALE ? "Y" : "N");

					parameters.add(r);
				}
				reportRunID = pdReportParam.createReportParams(parameters);

				reportName = "ContainerSticker.rpt";
				ren = new ReportEngineNew(reportName);

				// Tell the engine what report run ID to retrieve
				ren.setParameter("{?PARAM_REPORT_RUN_ID}",
						String.valueOf(reportRunID));
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language
						.getCode()));

				if (printerNameContainerSticker != null) {
					ren.setPrinterName(printerNameContainerSticker);
				}
				PrintingEngineManager.getInstance().print(ren);

				// Only update mode adds the printed colli to the note's count, for example 4
				// stored plus 3 printed gives 7.
				if (isUpdateMode(header, -1)) { // Add
					// collies
					// to
					// number of collies of packing note
					pn.setNumberOfColli(pn.getNumberOfColli()
							+ printType.getColli().shortValue());
					long sysUserID = -1;

					if (emp != null) {
						sysUserID = pdSysUserProfile.findSysUserForEmployee(emp
								.getID());
						sysUserID = sysUserID != -1 ? sysUserID : session
								.getSysUserProfile().getID();

					}
					// Only the colli count is stored here; the rest of the note is left as loaded.
					pdPackingNote.storeNumberOfColli(pn);
				}
			}

			// The lock check uses the mobile device ID, while removal uses the workstation ID. A
			// failure while loading or removing the lock is handled without aborting the print.
			if (header.getTransactionType().equals("Update")) {
				if (pdWorkStationPNLock
						.existsPackingNoteForWorkstation(mobileDevice.getID())) {
					WorkStationPNLock workStationPNLock = new WorkStationPNLock();
					workStationPNLock.setWorkstation(workstation);
					try {
						pdWorkStationPNLock.load(workStationPNLock);
						pdWorkStationPNLock.remove(workstation.getID());
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				}
			}
			// A successful response carries only the packing note ID.
			response = ProcessPackingAssistantPrint.convertToXML(pn.getID());
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (NoReportServerFoundException ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error! " + ex.getMessage());
			errorCode = "PAS041";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			// When logging is on and no XML was produced, the XML for ID -1 is used so the log
			// still has a body.
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPackingAssistantPrint
							.convertToXML(-1);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
			}
			try {
				setWebServiceLogAndMessageResponse(header, errorCode,
						errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}
}
