/*
 * Handles the flag-garment and unflag-garment web service calls: for a list of unique items it
 * attaches one flag to them or removes it, records the call in the web service log and fills an
 * ABSServiceResponse. Both process methods first check the garment-flags module result read by the
 * constructor, then look up an earlier log entry by message ID and application, and a recent OK
 * entry for the same function makes them return that entry's stored data instead. Otherwise items
 * are checked one at a time (flag code, business unit, unique item ID, status) until the first
 * error code, and for flagging flagOneItem does the write for each item. Each finally block turns
 * the error code into the response and the log record, and getABSServerResponse returns the
 * response built by the most recent call.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessFlagGarments;
import obvatia.bl.webservice.process.ProcessUnflagGarments;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWebServiceLog;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives each lookup of this bean a new instance, so the session, charset
 * and module check captured at construction belong to that instance only.
 */
@Service
@Scope("prototype")
public class InterfaceBOSWebSrvFlag implements MethodObject {
	/**
	 * Taken once when the instance is built; the plant and locale used by every later call come
	 * from this session.
	 */
	protected Session session = AppServer.getCurrentSession();
	protected IPDWebServiceLog pdWebServiceLog;
	protected IPDFlag pdFlag;
	protected IPDUniqueItemFlag pdUniqueItemFlag;
	protected IPDUniqueItem pdUniqueItem;
	protected Logger logger = Logger.getLogger(this.getClass());

	static public final String TRANSACTIONTYPE_UPDATE = "Update";
	// Response
	static public final String CODE_OK = "OK";
	static public final String CODE_WARNING = "WARNING";
	static public final String CODE_ERROR = "ERROR";

	/**
	 * Logging levels compared against levelLog; only NEVER_LOG changes behaviour here, by
	 * suppressing some exception handling.
	 */
	static public final int ALWAYS_LOG = 0;
	static public final int ONLY_ERROR = 1;
	static public final int NEVER_LOG = 2;
	/**
	 * As an int field it starts at 0, which equals ALWAYS_LOG.
	 */
	protected int levelLog;

	protected String charsetName = "";
	protected static final String NEWLINE = "\r\n";

	/**
	 * Formats the timestamp of an earlier log entry in the "Record already processed" message,
	 * e.g. 05-03-2021 14:07:09 style day-month-year output.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	protected DecimalFormat integerFormat = new DecimalFormat("###0");

	/**
	 * Overwritten by each process call and read back through getABSServerResponse, so it only
	 * reflects the last call on this instance.
	 */
	protected ABSServiceResponse msgResponse;

	/**
	 * True only when the plant of the current business unit has the WS_GARMENTFLAGS module; when
	 * false both process methods answer with error ABS008.
	 */
	protected boolean hasWS_GARMENTFLAGS;

	public InterfaceBOSWebSrvFlag() {
		int chset = 0;
		try {
			// The setting value is cast to Integer; a missing setting, a wrong type or any other
			// failure falls back to 0 in the catch below.
			chset = (Integer) ProxyAppServer.getInstance()
					.getSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		try {
			// Any failure while asking for the module counts as the module being absent.
			hasWS_GARMENTFLAGS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"WS_GARMENTFLAGS");
		} catch (Exception e) {
			hasWS_GARMENTFLAGS = false;
		}
	}

	/**
	 * Remove web srv log older than process System setting date
	 */
	public void removeWebSrvLog() throws ServerArchipelException {
		// Stays 0 if the setting cannot be read, and that 0 is still passed to removeFromDate
		// below.
		int cleanDays = 0;
		try {
			cleanDays = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"REMOVEWEBSERVICELOG");
		} catch (Exception ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
		}
		try {
			// Failures are only logged, so the method never throws from either step.
			pdWebServiceLog.removeFromDate(cleanDays);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error when remove records from web service log");
		}
	}

	/**
	 * Returns null until one of the process methods has run on this instance.
	 */
	public ABSServiceResponse getABSServerResponse() throws ServerArchipelException {
		return this.msgResponse;
	}

	/*
	 * Add or update a record in the WebServiceLog tbl
	 */
	protected boolean isProcessedWebServiceLog(String messageID, String transactionType, String function,
			String application, String customer, String webUser, String returnCode, String code, String message,
			String data, WebServiceLog wsLog) throws ServerArchipelException {
		// Same as the overload below with an empty addition, which still leaves a trailing space
		// after the message.
		return isProcessedWebServiceLog(messageID, transactionType, function, application, customer, webUser,
				returnCode, code, message, data, wsLog, "");
	}

	protected boolean isProcessedWebServiceLog(String messageID, String transactionType, String function,
			String application, String customer, String webUser, String returnCode, String code, String message,
			String data, WebServiceLog wsLog, String addition) throws ServerArchipelException {
		// A null entry means a new row is written; a passed-in entry is updated in place.
		if (wsLog == null) {
			wsLog = new WebServiceLog();
		}
		try {
			wsLog.setRequestTimestamp(new Timestamp(System.currentTimeMillis()));
			wsLog.setCode(code);
			wsLog.setFunction(function);
			wsLog.setCustomer(customer);
			wsLog.setWebUser(webUser);
			wsLog.setReturnCode(returnCode);
			// The addition is appended after one space, e.g. message "Item not found" with
			// addition " code = P1" gives "Item not found  code = P1".
			wsLog.setMessage(message + " " + addition);
			wsLog.setMessageID(messageID);
			wsLog.setTransactionType(transactionType);
			wsLog.setApplication(application);
			// Null or empty data is stored as a single space rather than empty.
			if (data != null && !data.equals("")) {
				wsLog.setData(new StringBuffer(data));
			} else {
				wsLog.setData(new StringBuffer(" "));
			}
			// An entry that already has an ID is updated; one without is inserted.
			if (wsLog.getID() > 0) {
				pdWebServiceLog.store(wsLog);
			} else {
				pdWebServiceLog.create(wsLog);
			}

			return true;
		} catch (Exception e) {
			// Returns false on any failure; the exception is handled unless levelLog is NEVER_LOG.
			if (levelLog != NEVER_LOG) {
				ExceptionHandlerServer.handle(e);
			}
			return false;
		}
	}

	/**
	 * Process the flag garment service
	 * <p>
	 * Check that the garment flags module is available
	 * <p>
	 * Verify the single items and add or update their flag
	 * <p>
	 * 
	 * @throws JAXBException
	 * 
	 */

	@AbsTransactional(doCommit = true)
	public String processFlagGarments(ArrayList uniqueItems, String msgRequest, String messageID, String function,
			String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

		ObjectFactory objFactory = new ObjectFactory();
		String response = "";

		msgResponse = objFactory.createABSServiceResponse();
		String msgError = "";
		// Becomes CODE_ERROR in the finally block whenever any error code was set.
		String returnCode = CODE_OK;
		boolean createWebServiceLog = true;
		WebServiceLog wsLog;
		String codeError = "";
		String codeAddition = "";
		try {
			if (hasWS_GARMENTFLAGS) {
				// Looks for an earlier call with the same message ID from the same application to
				// detect a repeated request.
				wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
				Date today = new Date(System.currentTimeMillis());
				// The request is processed again unless the earlier entry returned OK, was for the
				// same function (case ignored) and is at most one day old by
				// ABSUtil.getDaysBetween.
				if ((wsLog == null) || (!(wsLog.getReturnCode().equals(CODE_OK)))
						|| (!(wsLog.getFunction().equalsIgnoreCase(function)))
						|| (ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) > 1)) {

					UniqueItem uniqueItem = null;
					UniqueItemFlag uniqueItemFlag = null;
					long flagID = 0;
					long uiID = 0;
					long buID;
					// Status IDs for UI status codes 20 and 30 are looked up once before the loop;
					// an item must be in one of these two statuses to be flagged.
					long statusInCirculationID = AppServer.getInstance().getStatusID("UI", "20",
							session.getLocale());
					long statusAssignedID = AppServer.getInstance().getStatusID("UI", "30",
							session.getLocale());

					if (uniqueItems != null) {
						Iterator it = uniqueItems.iterator();
						int i = 0;
						// Stops at the first error: with three items where the second has an
						// unknown business unit, the first is flagged, the loop ends with WRR046
						// and the third is never read.
						while (codeError.equals("") && it.hasNext()) {
							uniqueItem = (UniqueItem) it.next();
							i++;
							try {
								// The flag code and action are taken only from the first item's
								// first flag and then applied to every item in the list.
								if ((i == 1) && (uniqueItem.getAllUniqueItemFlags() != null)
										&& (uniqueItem.getAllUniqueItemFlags().size() > 0)) {
									uniqueItemFlag = uniqueItem.getAllUniqueItemFlags().get(0);
									flagID = pdFlag.getFlagForFlagGarments(uniqueItemFlag.getCode());
									if (flagID == 0) {
										// An unknown flag code ends the loop before any item is
										// touched.
										codeError = "WRR037";
									}
								}
							} catch (Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "");
								codeError = "WRR037";
							}
							buID = 0;
							uiID = 0;
							// A business unit whose code cannot be resolved gives WRR046.
							if (codeError.equals("") && uniqueItem.getBusinessUnit() != null) {
								try {
									buID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID",
											uniqueItem.getBusinessUnit().getCode());
								} catch (Exception ex) {
									if (levelLog != NEVER_LOG) {
										ExceptionHandlerServer.handleWithLogOnly(ex, "");
									}
									codeError = "WRR046";
								}
							}
							// When no business unit is given, buID stays 0 and the lookup is
							// skipped. uiID then stays 0, so the item is not flagged.
							if (buID > 0) {
								try {
									uiID = pdUniqueItem.getUniqueItemID(uniqueItem.getPrimaryID(), buID);
									// A negative ID means the primary ID is not known in that
									// business unit.
									if (uiID < 0) {
										codeError = "WRR038";
									} else {
										// Check if the status is: in circulation or assigned
										UniqueItemNonPool ui = new UniqueItemNonPool(uiID);
										pdUniqueItem.loadInfo(ui);
										// Items in any other status give WRR048 and end the loop.
										if (ui.getStatus().getID() != statusInCirculationID
												&& ui.getStatus().getID() != statusAssignedID) {
											codeError = "WRR048";
										}
									}
								} catch (Exception ex) {
									if (levelLog != NEVER_LOG) {
										ExceptionHandlerServer.handleWithLogOnly(ex, "");
									}
									codeError = "WRR038";
								}
							}

							// The write happens only when the first item carried a flag with an
							// action and both IDs were found; flagOneItem's own error code, such
							// as WRR039, ends the loop.
							if (uniqueItemFlag != null && uniqueItemFlag.getAction() != null && uiID > 0 && flagID > 0
									&& codeError.equals("")) {
								codeError = flagOneItem(uiID, flagID, uniqueItemFlag.getAction(),
										uniqueItemFlag.getStartDate(), uniqueItemFlag.getFreeText());
							}
						}

						// With no error the code is empty, and the message for an empty code
						// becomes the response message.
						msgError = ErrorMessages.getInstance().getMessage(codeError);

						// Commits even when the loop stopped on an error, so items written before
						// the failing one stay flagged.
						Transaction.commit();
					}

				} else {
					returnCode = CODE_OK;
					msgResponse.setMessageID(messageID);
					// The earlier entry's return code is always OK here, so this yields "OK -
					// Record already processed", which the finally block checks to skip writing a
					// second log entry.
					returnCode = wsLog.getReturnCode() + " - " + "Record already processed";
					msgResponse.setResponseCode(returnCode);
					msgResponse.setCode(wsLog.getCode());
					msgResponse.setMessage("Record already processed"
							+ " by " + wsLog.getFunction() + " request, at date: "
							+ dateTimeFormat.format(wsLog.getRequestTimestamp()));
					// The finally block still runs after this return and still overwrites the
					// msgResponse fields, but the value returned is the data stored with the
					// earlier call.
					response = wsLog.getData() != null ? wsLog.getData().toString() : "";
					return response;
				}
			} else {
				// The plant code and ID are passed as additional text and appended to the ABS008
				// message in the finally block.
				throw new ABSWebServiceException("ABS008", "", " code = "
						+ session.getCurrentBusinessUnit().getPlant().getCode() + ", id = "
						+ session.getCurrentBusinessUnit().getPlant().getID());
			}
		} catch (ABSWebServiceException webEx) {
			// The exception message carries the error code; this path does not roll back.
			codeError = webEx.getMessage();
			codeAddition = webEx.getAditionalErrorMessage();
		} catch (ServerArchipelException e) {
			// Any other server error rolls back the open work and is reported with its own text,
			// shortened by ABSUtil.substr to 1000.
			Transaction.rollback();
			returnCode = CODE_ERROR;
			ExceptionHandlerServer.handle(e);
			msgError = ABSUtil.substr(e.getMessage(), 1000);
		} finally {
			try {
				// Every error code, whether from item checks or ABSWebServiceException, is mapped
				// to its text here plus any additional text.
				if (!codeError.equals("")) {
					returnCode = CODE_ERROR;
					msgError = ErrorMessages.getInstance().getMessage(codeError) + codeAddition;

				}
				// The same XML string is returned to the caller and stored as the log entry's
				// data.
				response = ProcessFlagGarments.convertFlagToXML();
				msgResponse.setMessageID(messageID);
				msgResponse.setResponseCode(returnCode);
				msgResponse.setCode(codeError);
				msgResponse.setMessage(msgError);
				if (createWebServiceLog) {
					// Repeated requests are only written to the debug log; all other outcomes get
					// a new web service log row committed in its own step.
					if (returnCode.indexOf(CODE_OK + " - Record already processed") >= 0) {
						logger.debug(
								"InterfaceBOSWebSrvWearer.addWearer " + messageID + msgResponse.getResponseCode());
					} else {
						isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, customer,
								webUser, returnCode, codeError, msgError, response, null, codeAddition);
						Transaction.commit();
					}
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		return response;
	}

	/**
	 * Writes one flag for one unique item according to the action and returns an error code, empty
	 * on success; actions other than "U" and "A" do nothing and return empty.
	 */
	public String flagOneItem(long uniqueItemId, long flagID, String flagAction, Date startDate, String freeText)
			throws ServerArchipelException {
		UniqueItemFlag uiFlagForUpdate = null;
		long uniqueItemFlagID = -1;
		String codeError = "";
		// A missing start date means the flag starts today.
		Date date = (startDate == null) ? new Date(System.currentTimeMillis()) : startDate;

		// Do we have in UniqueItem this flag?
		try {
			// Finds the existing UNIQUEITEMFLAG row for this item and flag; if the lookup fails
			// the ID stays -1 and the flag is treated as absent.
			uniqueItemFlagID = HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", 2,
					new String[] { "UNIQUEITEM_ID", "FLAG_ID" }, new Object[] { new Long(uniqueItemId), new Long(flagID) });
		} catch (Exception ex) {
			if (levelLog != NEVER_LOG) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		Flag flag = new Flag(flagID);

		// A String switch compares with equals, so "u" or "a" match no case; the caller only
		// passes a non-null action.
		switch (flagAction) {
			case "U":
				// Update-flag: creates the flag if missing, otherwise updates its start date and free text
				if (uniqueItemFlagID <= 0) {
					// Create Flag
					uiFlagForUpdate = new UniqueItemFlag(flag, date, freeText);
					uiFlagForUpdate.setUniqueItemID(uniqueItemId);
					pdUniqueItemFlag.create(uiFlagForUpdate);
				} else {
					// Reads all flags of the item and updates the ones whose ID matches flagID.
					ArrayList uiFlagForUpdates = (ArrayList) pdUniqueItemFlag.loadAll(uniqueItemId, false);
					Iterator itUif = uiFlagForUpdates.iterator();
					while (itUif.hasNext()) {
						uiFlagForUpdate = (UniqueItemFlag) itUif.next();
						if (uiFlagForUpdate.getID() == flagID) {
							uiFlagForUpdate.setStartDate(date);
							uiFlagForUpdate.setFreeText(freeText);
							uiFlagForUpdate.setUniqueItemID(uniqueItemId);
							pdUniqueItemFlag.updateUniqueItemFlagForWS(uiFlagForUpdate);
						}
					}
				}
				break;
			case "A":
				// Add-flag: if the item already has this flag, error WRR039 is returned
				if (uniqueItemFlagID <= 0) {
					// Create Flag
					uiFlagForUpdate = new UniqueItemFlag(flag, date, freeText);
					uiFlagForUpdate.setUniqueItemID(uniqueItemId);
					pdUniqueItemFlag.create(uiFlagForUpdate);
				} else {
					// Nothing is written for a duplicate add; the caller stops the loop on this
					// code.
					codeError = "WRR039";
				}

				break;

		}
		return codeError;

	}

	/**
	 * Process the unflag garment service
	 * <p>
	 * Check that the garment flags module is available
	 * <p>
	 * Verify the single items and remove the given flag from them
	 * <p>
	 * 
	 * @throws JAXBException
	 * 
	 */

	@AbsTransactional(doCommit = true)
	public String processUnflagGarments(java.util.ArrayList uniqueItems, String msgRequest, String messageID,
			String function, String application, String customer, String webUser) throws JAXBException, ServerArchipelException {

		ObjectFactory objFactory = new ObjectFactory();
		String response = "";
		msgResponse = objFactory.createABSServiceResponse();
		boolean createWebServiceLog = true;
		String msgError = "";
		String returnCode = CODE_OK;
		WebServiceLog wsLog;
		String codeAddition = "";
		String codeError = "";
		try {
			// Follows the same module check and repeated-request test as processFlagGarments.
			if (hasWS_GARMENTFLAGS) {
				wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
				Date today = new Date(System.currentTimeMillis());
				if ((wsLog == null) || (!(wsLog.getReturnCode().equals(CODE_OK)))
						|| (!(wsLog.getFunction().equalsIgnoreCase(function)))
						|| (ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) > 1)) {

					msgResponse.setCode("");
					UniqueItem uniqueItem = null;
					UniqueItemFlag uniqueItemFlag = null;
					long flagID = 0;
					long uiID = 0;
					long buID;

					long uniqueItemFlagID = 0;
					long statusInCirculationID = 0;
					long statusAssignedID = 0;

					if (uniqueItems != null) {
						Iterator it = uniqueItems.iterator();
						int i = 0;
						// Also stops at the first error; items removed before that error stay
						// removed, because the commit after the loop still runs.
						while (codeError.equals("") && it.hasNext()) {
							uniqueItem = (UniqueItem) it.next();
							i++;
							try {
								// As with flagging, only the first item's first flag decides which
								// flag is removed from every item.
								if (codeError.equals("") && (i == 1) && (uniqueItem.getAllUniqueItemFlags() != null)
										&& (uniqueItem.getAllUniqueItemFlags().size() > 0)) {
									uniqueItemFlag = uniqueItem.getAllUniqueItemFlags().get(0);
									// get flagID
									flagID = pdFlag.getFlagForFlagGarments(uniqueItemFlag.getCode());
									if (flagID == 0) {
										codeError = "WRR037";
									}
								}
							} catch (Exception ex) {
								ExceptionHandlerServer.handle(ex);
								codeError = "WRR037";
							}

							// get ui
							buID = 0;
							// Business unit failures give WRR046, unknown items WRR038 and items
							// outside status codes 20 and 30 WRR048, as in processFlagGarments.
							if (codeError.equals("") && uniqueItem.getBusinessUnit() != null) {
								try {
									buID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID",
											uniqueItem.getBusinessUnit().getCode());
								} catch (Exception ex) {
									if (levelLog != NEVER_LOG) {
										ExceptionHandlerServer.handleWithLogOnly(ex, "");
									}
									codeError = "WRR046";
								}
							}
							if (buID > 0) {
								try {
									uiID = pdUniqueItem.getUniqueItemID(uniqueItem.getPrimaryID(), buID);
									if (uiID < 0) {
										codeError = "WRR038";
									} else {
										// Check if the status is: in circulation or assigned
										UniqueItemNonPool ui = new UniqueItemNonPool(uiID);
										pdUniqueItem.loadInfo(ui);
										// Here the two status IDs are looked up again for each
										// item rather than once before the loop.
										statusInCirculationID = AppServer.getInstance().getStatusID("UI",
												"20", session.getLocale());
										statusAssignedID = AppServer.getInstance().getStatusID("UI",
												"30", session.getLocale());
										if (ui.getStatus().getID() != statusInCirculationID
												&& ui.getStatus().getID() != statusAssignedID) {
											codeError = "WRR048";
										}
									}
								} catch (Exception ex) {
									if (levelLog != NEVER_LOG) {
										ExceptionHandlerServer.handleWithLogOnly(ex, "");
									}
									codeError = "WRR038";
								}
							}

							// does this unique Item have the flag
							if (codeError.equals("") && uiID > 0 && flagID > 0) {
								// Finds the UNIQUEITEMFLAG row linking this item to the flag; the
								// removal below runs only when this ID is non-zero.
								uniqueItemFlagID = HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", 2,
										new String[] { "UNIQUEITEM_ID", "FLAG_ID" },
										new Object[] { new Long(uiID), new Long(flagID) });
							}
							if (uniqueItemFlagID != 0) {
								// delete flag from the ui
								pdUniqueItemFlag.removeUniqueItemFlag(uniqueItemFlagID, flagID);
							}

						}
						// The response text comes from the error code, and an empty code stands
						// for success.
						msgError = ErrorMessages.getInstance().getMessage(codeError);
						Transaction.commit();
					}
				} else {
					returnCode = CODE_OK;
					msgResponse.setMessageID(messageID);
					msgResponse.setResponseCode(
							wsLog.getReturnCode() + " - " + "Record already processed");
					msgResponse.setCode(wsLog.getCode());
					msgResponse.setMessage("Record already processed"
							+ " by " + wsLog.getFunction() + " request, at date: "
							+ dateTimeFormat.format(wsLog.getRequestTimestamp()));
					response = wsLog.getData() != null ? wsLog.getData().toString() : "";
					return response;
				}
			} else {
				throw new ABSWebServiceException("ABS008", "", " code = "
						+ session.getCurrentBusinessUnit().getPlant().getCode() + ", id = "
						+ session.getCurrentBusinessUnit().getPlant().getID());
			}
		} catch (ABSWebServiceException webEx) {
			codeError = webEx.getMessage();
			codeAddition = webEx.getAditionalErrorMessage();
		} catch (ServerArchipelException e) {
			// Rolls back and reports the server error text, shortened to 1000 by ABSUtil.substr.
			Transaction.rollback();
			returnCode = CODE_ERROR;
			ExceptionHandlerServer.handle(e);
			msgError = ABSUtil.substr(e.getMessage(), 1000);
		} finally {
			try {
				if (!codeError.equals("")) {
					returnCode = CODE_ERROR;
					msgError = ErrorMessages.getInstance().getMessage(codeError) + codeAddition;
				}
				try {
					// An IOException while building the XML is only logged, so the log entry is
					// still written, and response keeps its value from before.
					response = ProcessUnflagGarments.convertFlagToXML();
				} catch (IOException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error when creating data filed for webserviceLog!");
				}
				// Unlike processFlagGarments there is no check for the repeated-request text
				// before the log entry is written.
				if (createWebServiceLog) {
					isProcessedWebServiceLog(messageID, TRANSACTIONTYPE_UPDATE, function, application, customer,
							webUser, returnCode, codeError, msgError, response, null, codeAddition);
					Transaction.commit();
				}

			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

			// Set after the logging try block, so the response fields are filled even when writing
			// the log fails.
			msgResponse.setMessageID(messageID);
			msgResponse.setResponseCode(returnCode);
			msgResponse.setCode(codeError);
			msgResponse.setMessage(msgError);
		}
		return response;
	}

}
