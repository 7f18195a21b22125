package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.IPDWebUserGridSettings;
import obvatia.dal.applicationaccess.IPDWebUserSearchSettings;
import obvatia.dal.billing.IPDInvoiceJob;
import obvatia.dal.billing.IPDInvoiceJobBusinessUnit;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

	private IPDInvoiceJob pdInvoiceJob;

	private IPDPlantProcess pdPlantProcess;

	private IPDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;

	private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;

	private IPDLabelPrinter pdLabelPrinter;

	private IPDPrintQueue pdPrintQueue;

	private IPDWeighingTicket pdWeighingTicket;

	private IPDWebUserGridSettings pdWebUserGridSettings;

	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

	private IPDWebUserSearchSettings pdWebUserSearchSettings;

	private IPDInvoiceJobSchedule pdInvoiceJobSchedule;

	private IPDDeliveryHistory pdDeliveryHistory;

	private IPDRemitBatch pdRemitBatch;

	/**
	 * El servidor ejecuta la generación de las facturas programadas.
	 */
	private void invoiceJob(PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
		if (logger.isInfoEnabled())
			logger.info("Process InvoiceJob ");

		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceJob_Res", getSession().getLocale());
		Date startDate = new Date(System.currentTimeMillis());
		boolean isCreateInvoice = false;

		String invoiceJobLogDir = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),
				"INVOICEJOBLOGDIR");
		if (logger.isInfoEnabled())
			logger.info("invoiceJobLogDir = " + invoiceJobLogDir);

		boolean settingStoreTestInvoiceJob = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),
				"STORETESTINVINVOICEJOB");

		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		long absLogProcessJobID = -1;

		// The process log job ID is used only for log destinations other than 1. A negative value
		// means no destination, and the ID then stays at -1.
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			AbsLogProcessJob absLogProcessJob = (plantprocess.getAbsLogProcessJob());
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(
				plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()),
				null, 3, absLogProcessJobID, settingLogDestination);

		try {

			ArrayList<InvoiceJobSchedule> invoicejobSchedules = pdInvoiceJob.getInvoiceJobScheduleForProcess(startDate);
			ArrayList<InvoiceJobSchedule> invoicejobSchedules_copy = new ArrayList<InvoiceJobSchedule>();

			Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<String, ArrayList<ScheduledProcessLogFile>>();
			String folder = "";

			Iterator iterInvoiceJobSched;
			boolean existSQProcess = false;
			boolean useOldSQ = false;
			int i = 0;
			logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
			logProcessInvoiceJob.addMessageLinePlusNewLine(
					res.getString("msgStartDateTime") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));
			// Each pass looks only at index i. A schedule that is processed is removed from the
			// list and i goes back to 0. A schedule that is waiting only moves i forward. The loop
			// ends only when the list is empty, so a schedule that keeps waiting keeps this thread
			// here without limit.
			while (true) {
				if (invoicejobSchedules.size() <= 0) {
					break;
				}
				InvoiceJobSchedule invoiceJobSchedule = invoicejobSchedules.get(i);

				InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());
				pdInvoiceJobSchedule.load(invoiceJobSchedule);
				pdInvoiceJob.loadInfo(ij);
				// The older path is used only for invoice type 3 with typeRun 0. In that case an
				// existing process does not make the schedule wait; it is passed to
				// generateInvoice as true.
				useOldSQ = ((ij.getInvoiceType() == 3 && invoiceJobSchedule.getTypeRun() == 0));

				existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(invoiceJobSchedule.getInvoiceJob(),
						useOldSQ);

				// A conflicting process exists and the older path does not apply. The schedule is
				// marked with status 6 and left in the list so it is retried later.
				if (existSQProcess && !useOldSQ) {
					updateStatusInvoiceJobSchedule(6L, invoiceJobSchedule.getID());
					i++;

					// todas las programaciones esperan: se reintenta tras 5 minutos
					if (invoicejobSchedules.size() == i) {
						Thread.sleep(300000);
						i = 0;
					}
				} else {

					// Status 2 is committed in its own transaction before generation starts, so
					// the status is visible while the invoices are being built.
					updateStatusInvoiceJobSchedule(2L, invoiceJobSchedule.getID());

					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceJob", 1,
							Long.valueOf(invoiceJobSchedule.getInvoiceJob().getID()), 9);
					ArrayList<InvoiceJobBusinessUnit> invoiceJobBusinessUnits = pdInvoiceJobBusinessUnit
							.getCollection(sc);

					if (invoiceJobBusinessUnits != null && invoiceJobBusinessUnits.size() > 0) {

						pdInvoiceJob.loadDetails(ij);

						logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " "
								+ ij.getCode() + " "
								+ ((invoiceJobSchedule.getTypeRun() != 0)
										? res.getString("msgStep1")
										: res.getString("msgGenerate"))
								+ " " + res.getString("msgStartAt") + " "
								+ DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

						invoiceJobSchedule.setInvoiceJob(ij);

						Iterator<InvoiceJobBusinessUnit> it = invoiceJobBusinessUnits.iterator();
						while (it.hasNext()) {
							InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) it.next();

							// -999 from getInvoiceFrequencyID means the business unit has no
							// invoice frequency of its own. In that case the cluster frequency is
							// used, and 0 there means the unit is skipped.
							boolean processForBU = pdInvoiceJob
									.getInvoiceFrequencyID(ijbu.getBusinessUnit().getID()) != -999;
							if (!processForBU && (invoiceJobSchedule.getInvoiceJob().getCluster() != null)) {
								processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(
										invoiceJobSchedule.getInvoiceJob().getCluster().getID()) != 0;
							}
							if (processForBU) {

								// Each business unit is generated inside a nested dummy session
								// for its own plant and unit. The finally block always ends that
								// session, even when generation throws.
								Session ds = AppServer.getInstance()
										.createDummySession(ijbu.getBusinessUnit().getPlant());
								try {
									AppServer.startNestedSession(ds);

									ds.setBusinessUnit(ijbu.getBusinessUnit());

									// A new generator bean is fetched for each unit. Its files are
									// merged into filesPerBU under the key "email||id", so files
									// from several schedules for the same unit are combined and
									// not overwritten.
									InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
									invoiceJobGenerator.setStartTimestamp(startTimestamp);
									isCreateInvoice = invoiceJobGenerator.generateInvoice(invoiceJobSchedule, ijbu,
											invoiceJobLogDir, absLogProcessJobID,
											(existSQProcess && useOldSQ ? true : false), settingStoreTestInvoiceJob);
									Hashtable<String, ArrayList<ScheduledProcessLogFile>> fbu = invoiceJobGenerator
											.getFilesPerBU();
									ArrayList<ScheduledProcessLogFile> files = null;

									if (filesPerBU
											.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
										files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());
									} else {
										files = new ArrayList<ScheduledProcessLogFile>();
									}
									if (fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()) != null) {
										files.addAll(fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()));
									}
									filesPerBU.put(ijbu.getEmailAddress() + "||" + ijbu.getID(), files);
									// Only the folder of the last generator that ran is kept. It
									// is the folder later passed to the summary generator.
									folder = invoiceJobGenerator.getFolder();
								} finally {
									AppServer.endNestedSession();
								}
							}
						}
					}

					// isCreateInvoice is declared outside the loop and is never reset. If an
					// earlier schedule set it to true and this schedule had no business units, or
					// none that passed the check, this schedule is still marked with status 3.
					if (isCreateInvoice) {
						updateStatusInvoiceJobSchedule(3L, invoiceJobSchedule.getID());
					}

					invoicejobSchedules_copy.add(invoiceJobSchedule);
					// The object is removed by identity, not by the index i. The copy keeps the
					// processed schedules for the summary step and the close step.
					invoicejobSchedules.remove(invoiceJobSchedule);
					i = 0;
				}

				// The commit depends on typeRun: it happens only when typeRun is not 0. Work from
				// schedules with typeRun 0 is not committed here.
				if (invoiceJobSchedule.getTypeRun() != 0) {
					Transaction.commit();
				}
			}
			Hashtable<InvoiceJob, List<InvoiceJobSchedule>> allInvoiceJobSchedForInvJob = new Hashtable<InvoiceJob, List<InvoiceJobSchedule>>();
			iterInvoiceJobSched = invoicejobSchedules_copy.iterator();
			while (iterInvoiceJobSched.hasNext()) {
				InvoiceJobSchedule invoiceJobSched = (InvoiceJobSchedule) iterInvoiceJobSched.next();

				// In this pass only schedules whose typeRun is neither 0 nor 2 are moved to status
				// 4.
				if (invoiceJobSched.getTypeRun() != 0
						&& invoiceJobSched.getTypeRun() != 2) {
					updateStatusInvoiceJobSchedule(4L, invoiceJobSched.getID());
				}

				List<InvoiceJobSchedule> invJobSchedForInvJob = new ArrayList<InvoiceJobSchedule>();
				logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " "
						+ invoiceJobSched.getInvoiceJob().getCode() + " " + res.getString("msgStep3") + " "
						+ res.getString("msgStartAt") + " "
						+ DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

				long invjobID = invoiceJobSched.getInvoiceJob().getID();
				// The table is keyed by InvoiceJob objects. The scan compares IDs, but the get
				// uses the schedule's own InvoiceJob instance. Which list is returned therefore
				// depends on how InvoiceJob implements equals and hashCode.
				Enumeration<InvoiceJob> allInvJob = allInvoiceJobSchedForInvJob.keys();
				while (allInvJob.hasMoreElements()) {
					InvoiceJob invoiceJob = allInvJob.nextElement();
					if (invjobID == invoiceJob.getID()) {
						invJobSchedForInvJob = allInvoiceJobSchedForInvJob.get(invoiceJobSched.getInvoiceJob());
					}
				}
				invJobSchedForInvJob.add(invoiceJobSched);
				allInvoiceJobSchedForInvJob.put(invoiceJobSched.getInvoiceJob(), invJobSchedForInvJob);
				pdInvoiceJobSchedule.updateAfterGeneratingProcess(invoiceJobSched);

			}

			// Escribe en el log el sumario de las facturas procesadas
			Session ds = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(ds);
				ds.setBusinessUnit(firstBU);
				InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);

				invoiceJobGenerator.writeSummary(startTimestamp, allInvoiceJobSchedForInvJob, invoiceJobLogDir,
						absLogProcessJobID);
				if (filesPerBU != null) {
					invoiceJobGenerator.setFilesPerBU(filesPerBU);
				}
				invoiceJobGenerator.setFolder(folder);

				// Cierra las invoicejob procesadas
				invoiceJobGenerator.closeInvoiceJob(invoicejobSchedules_copy, plantprocess, logProcessInvoiceJob,
						settingStoreTestInvoiceJob);
			} finally {
				AppServer.endNestedSession();
			}
		} catch (Exception e) {
			// Exceptions are passed to the handler and are not rethrown from here. The finally
			// block still ends the log file, and a failure while ending it is handled separately.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (logProcessInvoiceJob != null)
					logProcessInvoiceJob.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * Actualiza el estado de la programación en su propia transacción.
	 * 
	 * @param status
	 * @param invoiceJobScheduleID
	 */
	private void updateStatusInvoiceJobSchedule(long status, long invoiceJobScheduleID) throws ServerArchipelException {
		// The status is committed on its own, separate from the invoice work. On failure it is
		// rolled back before the handler is called.
		try {
			pdInvoiceJobSchedule.updateStatus(status, invoiceJobScheduleID);
			Transaction.commit();
		} catch (Exception e) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		}
	}

	private void processImportContractPurchaseOrder() throws SQLException {
		pdPurchaseOrderHeader.processImportContractPurchaseOrder();
	}

	/**
	 * @throws ServerArchipelException
	 */
	private void processCloseRemitBatchPortal() throws RemoteException, ServerArchipelException {
		pdRemitBatch.closeAllRemitBatchPortal();
	}

	private void processDeliveredQuantitiesPlannedData(long plantId, long plantProcessId, long systemUserId)
			throws SQLException {
		pdDeliveryHistory.processDeliveredQuantitiesPlannedData(plantId, plantProcessId, systemUserId);
	}

	/**
	 * @param plantprocess
	 * @throws ServerArchipelException
	 */
	private void processRecalculateNormStockLevels(PlantProcess plantprocess)
			throws SQLException, ServerArchipelException {
		pdDeliveryHistory.processRecalculateNormStockLevels(plantprocess);
	}

	/**
	 * @param plantprocess
	 * @throws ServerArchipelException
	 */
	private void processRecalculateStandardDeliveries(PlantProcess plantprocess)
			throws SQLException, ServerArchipelException {
		pdDeliveryHistory.processRecalculateStandardDeliveries(plantprocess);
	}

	/**
	 * @param plantId
	 * @param plantProcessId
	 * @throws SQLException
	 */
	private void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
		pdPlantProcess.processFillSizeRatio(plantId, plantProcessId);
	}

	/**
	 * Fill in delivery dates for delivery variation screen
	 * 
	 * @param plantProcessId
	 */
	private void processUpdateDeliveryVariationsLLG(long plantProcessId) throws SQLException {
		pdPlantProcess.processUpdateDeliveryDate(plantProcessId);
	}

	/**
	 * @param plantId
	 * @param plantProcessId
	 * @throws SQLException
	 */
	private void processScrutiny(long plantId, long plantProcessId) throws SQLException {
		pdPlantProcess.processScrutiny(plantId, plantProcessId);
	}

	/*
	 * Add ORDV in existing PN's
	 */
	private void processAddORDVToExistingPN(long plantId) throws SQLException {
		pdPlantProcess.processAddORDVToExistingPN(plantId);
	}

	/**
	 * @throws ServerArchipelException
	 */
	private void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
		pdPlantProcess.processAutoCompleteCleanroomCharges(plantProcess);
	}
	
	/**
	 * Create a PrintQueueResidentialItem record associated with the given object
	 * 
	 * @param quantity
	 * @throws ServerArchipelException
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(PersistentObject po,
			long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, String stationNumber)
			throws ServerArchipelException {

		// For web calls the three boolean flags are false and the last flag is true.
		return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity,
				false, false, false, stationNumber, true);
	}

	private void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
		pdPlantProcess.processDetermineSlowFastMovers(plantProcessId);

	}

	// Completa todos los weighing tickets pendientes
	public void processCompleteWeighingTickets(Plant plant) throws ServerArchipelException {
		try {
			// Plant departments are loaded only when they are missing from the plant. This happens
			// before the pending tickets are processed.
			if (ABSUtil.isEmpty(plant.getAllPlantDepartments())) {
				plant.setAllPlantDepartments(this.genericLoadAll(plant.getID(), PlantDepartment.class));
			}

			ArrayList<WeighingTicket> weighingTicketsNotProcessed = pdWeighingTicket.getCollectionForCleanUp(false,
					false, false, true, false, new Date(System.currentTimeMillis()));

			if (weighingTicketsNotProcessed != null && weighingTicketsNotProcessed.size() > 0) {
				Iterator<WeighingTicket> it = weighingTicketsNotProcessed.iterator();
				while (it.hasNext()) {
					WeighingTicket wt = it.next();
					// Each ticket is processed in its own transaction through the delivery
					// service. An exception stops the remaining tickets, and it is then passed to
					// the handler.
					deliveryService.processWeighingTicketWithinTrans(wt);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

	}

	/**
	 * Save web users grid settings.
	 * 
	 * @param webUserID
	 * @param page
	 * @param value
	 * @throws ServerArchipelException
	 */
	public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
		try {
			// The setting is found by user and page, then updated or created. Each user has at
			// most one row per page here.
			WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
			if (wugs != null) {
				wugs.setValue(value);
				pdWebUserGridSettings.store(wugs);
			} else {
				wugs = new WebUserGridSettings();
				wugs.setWebUser(new WEBUser(webUserID));
				wugs.setPage(page);
				wugs.setValue(value);
				pdWebUserGridSettings.create(wugs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Save web users search settings.
	 * 
	 * @param webUserID
	 * @param page
	 * @param property
	 * @param value
	 * @throws ServerArchipelException
	 */
	public void saveWebUserSearchSettings(long webUserID, String page, String property, String value)
			throws ServerArchipelException {
		try {
			// The same find-then-update-or-create pattern applies, with the property as part of
			// the key.
			WebUserSearchSettings wugs = pdWebUserSearchSettings.getByWebUserIDPageAndProperty(webUserID, page,
					property);
			if (wugs != null) {
				wugs.setValue(value);
				pdWebUserSearchSettings.store(wugs);
			} else {
				wugs = new WebUserSearchSettings();
				wugs.setWebUser(new WEBUser(webUserID));
				wugs.setPage(page);
				wugs.setProperty(property);
				wugs.setValue(value);
				pdWebUserSearchSettings.create(wugs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * @param plantId
	 * @param systemUserID
	 * @param plantProcessId
	 * @throws SQLException
	 */
	private void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId)
			throws SQLException {
		pdPlantProcess.processFillWeightBasedDeliveryHistory(plantId, systemUserID, plantProcessId);
	}

	protected StringBuffer getLineToPrintLabel(IPrintQueue printQueue) throws ServerArchipelException {

		// según la clase de la IPrintQueue se ejecuta el método
		// getLineToPrintLabelX correspondiente
		if (printQueue instanceof PrintQueue) {

			pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());

			// Label types 6, 7, 9 and 10 use the ORS line builder without reloading the queue. All
			// other types load the print queue first.
			if (((PrintQueue) printQueue).getLabelType() == 6
					|| ((PrintQueue) printQueue).getLabelType() == 7
					|| ((PrintQueue) printQueue).getLabelType() == 10
					|| ((PrintQueue) printQueue).getLabelType() == 9) {
				return Main.getBean(LabelPrintersManager.class).getLineToPrintLabelORS((PrintQueue) printQueue,
						printQueue.getLabelPrinter());
			} else {
				pdPrintQueue.load((PrintQueue) printQueue);
				return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueue) printQueue,
						printQueue.getLabelPrinter());
			}

		} else {

			// Any queue that is not a PrintQueue is cast to PrintQueueResidentialItem. Any other
			// implementation fails with a ClassCastException.
			pdPrintQueueResidentialItem.loadAdditionalPrintInformation((PrintQueueResidentialItem) printQueue);
			pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());
			return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueueResidentialItem) printQueue,
					printQueue.getLabelPrinter());
		}

	}

	public void writeReferenceAndCommentToDB(AbsLogProcessJob absLogProcessJob, String reference, String comment)
			throws ServerArchipelException {

		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		long absLogProcessJobId = absLogProcessJob.getID();
		// Nothing is written unless the job ID is positive and reference is not null. A null
		// comment writes only the reference line.
		if (absLogProcessJobId <= 0 || reference == null) {
			return;
		}

		try {
			AbsLogProcessJobPart p = new AbsLogProcessJobPart();
			p.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobId));
			p = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(p);
			logProcessJob.writeAbsProcessLogLineToDB(p.getID(), reference, 1);
			String msg = comment;
			// A comment without line breaks is written as one line. Otherwise each piece split at
			// "\n" becomes its own line. Example: "a\nb" gives "a" and then "b". A trailing "\n"
			// leaves an empty last line.
			if (msg != null && !msg.contains("\n")) {
				logProcessJob.writeAbsProcessLogLineToDB(p.getID(), comment, 1);
			} else {
				// el comentario se escribe línea a línea
				while (msg != null && msg.contains("\n")) {
					int pos = msg.indexOf("\n");
					logProcessJob.writeAbsProcessLogLineToDB(p.getID(), msg.substring(0, pos), 1);
					msg = msg.substring(pos + 1);
				}
				if (msg != null) {
					logProcessJob.writeAbsProcessLogLineToDB(p.getID(), msg, 1);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

}
