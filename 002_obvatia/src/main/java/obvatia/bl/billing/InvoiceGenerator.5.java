package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TooManySqitemincirculationLinesToProcessException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent {

	protected InvoiceHeader firstInvoiceCreated;

	/**
	 * Checks a customer's invoicing data and, when the customer can be invoiced,
	 * prepares its activity groups, periods and corrections before handing each
	 * group over to processCustomer.
	 */
	protected ArrayList checkInfoAndProcessCustomer(ProxyCallbackProgressListener proxyPL, Customer customer,
			BusinessUnit invoiceBU, java.sql.Date cutOffDate, java.sql.Date fromDate, java.sql.Date toDate,
			java.sql.Date invoiceDate, Cluster cluster, InvoiceFrequency invoiceFrequency,
			java.sql.Date fromDateInAdvance, java.sql.Date toDateInAdvanceGeneral, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, boolean onlySales,
			boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo,
			boolean allClients, boolean simulationJob, ArrayList customerActivities, Boolean isEndOfYearInvoicing,
			boolean usePrevSQ, boolean settingStoreTestInvoiceJob, boolean generateRevenueInvoices,
			boolean isCalledFromCreateCorrectionInvoice, boolean closeActivitiesForPeriod,
			ScheduledProcessLogFile logNotInvoicedActivities, ScheduledProcessLogFile logNotClosedBatches,
			RouteControl rc, RouteStop routeStop, Stop stop, ScheduledProcessLogFile logFinalization,
			InvoiceFinalization invoiceFinalization, boolean formInAdvanceToInArrear, boolean customerChanged,
			ScheduledProcessLogFile logNotInvoicedCustomers) throws ServerArchipelException, ProcessCancelledException {
		ArrayList invoices = new ArrayList();
		try {
			PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

			session.lock();

			doNotProcessInArrearPeriod = false;

			pdCustomer.lockAndGetUpdateInfo(customer);

			if (customer.getStates() != null) {
				pdStates.loadInfo(customer.getStates());
			}

			if (customer.getCityTaxAuthority() != null) {
				pdCityCounty.load(customer.getCityTaxAuthority());
			}

			if (customer.getCountyTaxAuthority() != null) {
				pdCityCounty.load(customer.getCountyTaxAuthority());
			}

			Date toDateInAdvance = toDateInAdvanceGeneral;

			final boolean onlyGenerateCorectionInv = false;

			final int invoiceType = onlyGenerateCorectionInv ? 6 : (cutOffDate != null) ? 1 : 4;

			java.sql.Date startDate = null;
			java.sql.Date endDate = null;

			int endYearCorrections = 0;
			int endWeekCorrections = 0;
			int startYearCorrections = 0;
			int startWeekCorrections = 0;
			java.sql.Date startDateCorrections = null;
			java.sql.Date endDateCorrections = null;

			boolean isInvoicedPerActivity = hasInvoicePerActivity && customer.isSplitInvoicesPerActivity();

			showMessage(proxyPL, logProcessing, new StringBuilder("Process customer: ").append(customer.getNumber())
					.toString());

			if ((customer.getSplitInvoices() == 2) && pwbCustomers) {
				showMessage(proxyPL, logProcessing, ", invoice will be splitted on cost center");
			} else if ((customer.getSplitInvoices() == 4) && pwbCustomers) {
				showMessage(proxyPL, logProcessing, ", invoice will be splitted on cost center group");
			}

			if (customer.isSplitInvoicesPerActivity()) {
				showMessage(proxyPL, logProcessing, ", invoice will be splitted on activity");
			}

			if (hasInvoiceCurrency) {
				pdCurrency.load(customer.getCurrency());
				roundTotalAmntInvoice = customer.getCurrency().getRoundingMethod();
			}

			try {
				if (runGarbageCollector) {
					ABSUtil.runGC();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}

			boolean invoiceCustomer = true;

			ArrayList helperDates = new ArrayList();
			int noOfDeliveries = 0;
			ArrayList visitDates = null;

			ArrayList custActivitiesWithoutInvoicePerActivity = null;
			if ((customerActivities != null) && (customerActivities.size() > 1)
					&& (customerActivities.get(1) instanceof ArrayList)) {
				custActivitiesWithoutInvoicePerActivity = (ArrayList) customerActivities.get(1);
			} else {
				custActivitiesWithoutInvoicePerActivity = customerActivities;
			}

			ArrayList activityGroups = new ArrayList();
			if (custActivitiesWithoutInvoicePerActivity != null) {
				activityGroups.add(custActivitiesWithoutInvoicePerActivity);
				if (isInvoicedPerActivity) {
					startDate = null;
					activityGroups = createActivityGroups(proxyPL, logProcessing, custActivitiesWithoutInvoicePerActivity);
				}
			} else {
				if (invoiceType == 4) {
					activityGroups.add(new ArrayList());
				}
			}

			if (activityGroups.size() == 0) {
				showMessage(proxyPL, logProcessing,
						new StringBuilder("No Activity groups for customer : ").append(customer.getNumber()).toString());
				addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(";")
						.append(customer.getName()).append(";")
						.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
						.append("No Activity groups for customer").toString(), 3);

				noOfNotInvoicedCustomers++;
				return null;
			}

			if (hasInvoiceCurrency) {
				Currency plantCountryCurrency = pdCurrency
						.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
				if (!plantCountryCurrency.equals(customer.getCurrency())) {
					ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer
							.getCurrency().getID(), plantCountryCurrency.getID(), invoiceDate);
					if (exchangeRateValues.isEmpty()) {
						showErrorMessage(proxyPL, logProcessing, "No exchangeRate for plantCountryCurrency");
						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append("No exchangeRate for currency").toString(), 3);

						noOfNotInvoicedCustomers++;
						return null;
					}
				}

				if ((customer.getInvoiceCurrency() != null) && !customer.getInvoiceCurrency().equals(customer.getCurrency())) {
					ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(customer
							.getCurrency().getID(), customer.getInvoiceCurrency().getID(), invoiceDate);
					if (exchangeRateValues.isEmpty()) {
						showErrorMessage(proxyPL, logProcessing,
								new StringBuilder("No exchangeRate for currency : ").append(
										customer.getInvoiceCurrency().getCode()).toString());
						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append("No exchangeRate for currency").toString(), 3);

						noOfNotInvoicedCustomers++;
						return null;
					}

				}
			}

			for (Iterator itGroup = activityGroups.iterator(); itGroup.hasNext();) {
				ArrayList custActivities = (ArrayList) itGroup.next();

				if (invoiceType == 1) {

					showMessage(proxyPL, logProcessing,
							new StringBuilder("Process Activities for customer : ").append(customer.getNumber())
									.toString());

					if ((customerActivities != null) && (customerActivities.size() > 1)) {
						customerActivities.add(1, custActivities);
					}

					if (custActivities == null) {
						custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer.getID(),
								invoiceBU.getID(), null, -1, -1);
					}

					previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(customer.getID(), -1, null, false,
							checkInvoicedBU ? invoiceBU.getID() : -1, isInvoicedPerActivity ? custActivities : null, true);

					allProcessingBUPerActivity = new Hashtable();
					defaultBUisProcessBU = false;
					if (custActivities != null) {
						Iterator it = custActivities.iterator();
						String activitiesCode = "";
						java.sql.Date activityCutOffDate = null;
						while (it.hasNext()) {
							CustomerActivities custActivity = (CustomerActivities) it.next();

							showMessage(
									proxyPL,
									logProcessing,
									new StringBuilder("Activitiea are separated on invoices : ").append(
											custActivity.isSeparateInvoice()).toString());

							if (custActivity.getCutOffDate() != null
									&& (isCalledFromCreateCorrectionInvoice
											? ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) > 0
											: ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0)) {
								if ((((previousIH != null) && (previousIH.getNextPeriodStartDate() == null))
										|| (previousIH == null)) && (fromDateInAdvance != null)) {
									cutOffDate = ABSUtil.getDatePlusDays(custActivity.getCutOffDate(), 1);
									startDate = cutOffDate;
									doNotProcessInArrearPeriod = true;
								} else if (!generateRevenueInvoices && isInvoicedPerActivity
										&& (fromDateInAdvance == null)) {
									if ((custActivity.getCutOffDate() != null)
											&& (ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) >= 0)) {
										activitiesCode = new StringBuilder(String.valueOf(activitiesCode))
												.append(activitiesCode.equals("") ? "" : ", ").append(
														custActivity.getActivity().getCode()).toString();
										if (activityCutOffDate == null) {
											activityCutOffDate = custActivity.getCutOffDate();
										}
									}
								} else if ((!hasInvoicePerActivity
										|| (ABSUtil.compareSQLDates(custActivity.getCutOffDate(), cutOffDate) != 0)
										|| (fromDateInAdvance == null)) && !formInAdvanceToInArrear) {
									showErrorMessage(proxyPL, logProcessing,
											new StringBuilder(String.valueOf(res.getString("msgCustomerInvTill")))
													.append(" ").append(custActivity.getCutOffDate()).append("; ")
													.append(res.getString("msgNoInvGen")).toString());
									addToLog(
											logNotInvoicedCustomers,
											new StringBuilder(String.valueOf(customer.getNumber())).append(";")
													.append(customer.getName()).append(";")
													.append(pdCustomer.getLastInvoiceDate(customer.getID()))
													.append(";")
													.append(res.getString("msgCustomerInvTill")).append(" ")
													.append(custActivity.getCutOffDate()).toString(),
											3);

									noOfNotInvoicedCustomers++;
									return null;
								}
							}
							ArrayList allProcessingBU = null;
							if (!allProcessingBUPerActivity.containsKey(custActivity.getActivity())) {
								allProcessingBU = new ArrayList();
							} else {
								allProcessingBU = (ArrayList) allProcessingBUPerActivity.get(custActivity
										.getActivity());
							}
							allProcessingBU.add(custActivity.getProcessBusinessUnit());
							if (!defaultBUisProcessBU
									&& (custActivity.getProcessBusinessUnit().getID() == customer.getDefaultBU().getID())) {
								defaultBUisProcessBU = true;
							}

							allProcessingBUPerActivity.put(custActivity.getActivity(), allProcessingBU);
						}
						if (!activitiesCode.equals("")) {
							showErrorMessage(proxyPL, logProcessing,
									new StringBuilder(String.valueOf(res.getString("msgActivitiesInvoicedTill1")))
											.append(" ").append(activitiesCode).append(" ").append(
													res.getString("msgActivitiesInvoicedTill2")).append(" ").append(
													customer.getNumber()).append(" ").append(
													res.getString("msgActivitiesInvoicedTill3")).append(" ").append(
													activityCutOffDate).append(" ").append(
													res.getString("msgActivitiesInvoicedTill4")).toString());

							if (hasInvoicePerActivity) {
								return invoices;
							}

							return null;
						}
					}

					if (startDate == null) {
						java.sql.Date minDate = calculateMinInvoicedTillDate(custActivities);
						if (minDate == null) {
							startDate = customer.getDateActive();
							ABSUtil.getDatePlusDays(startDate, -1);

							if (custActivities != null) {
								// only the first activity without a cut off date is reported
								for (Iterator it3 = custActivities.iterator(); it3.hasNext();) {
									CustomerActivities custActivity = (CustomerActivities) it3.next();
									if (custActivity.getCutOffDate() == null) {
										showErrorMessage(proxyPL, logProcessing,
												new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
														.append(customer.getNumber()).append(":").append(" ").append(
																res.getString("msgActivity")).append(" ").append(
																custActivity.getActivity().getCode()).append(" ")
														.append(res.getString("msgNoCutOffDate")).toString());

										if (!hasInvoicePerActivity) {
											addToLog(logNotInvoicedCustomers,
													new StringBuilder(String.valueOf(customer.getNumber())).append(";")
															.append(customer.getName()).append(";")
															.append(pdCustomer.getLastInvoiceDate(customer.getID()))
															.append(";").append("No cut off date defined")
															.toString(), 3);

											noOfNotInvoicedCustomers++;
											return null;
										}
										break;
									}
								}
							}
						} else {
							showDebugMessage(
									proxyPL,
									logProcessing,
									1,
									new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
											customer.getNumber()).append(":").append(" ").append(
											"Min Invoiced Till Date from Customer Activities").append(minDate)
											.toString());

							if (isCalledFromCreateCorrectionInvoice) {
								if (ABSUtil.compareSQLDates(cutOffDate, minDate) == 0) {
									startDate = minDate;
								} else {
									startDate = ABSUtil.getDatePlusDays(minDate, 1);
								}
							} else {
								startDate = ABSUtil.getDatePlusDays(minDate, 1);
							}
						}
					}

					if (((invoiceInactiveCustomer != 2) && (invoiceInactiveCustomer != 1))
							|| (invoiceType == 4)
							|| (ABSUtil.compareSQLDates(customer.getDateInactive(), cutOffDate) >= 0)) {
						if (doNotProcessInArrearPeriod) {
							endDate = ABSUtil.getDatePlusDays(cutOffDate, -1);
						} else {
							if ((fromDateInAdvance != null) && !hasInvoicePerActivity) {
								java.sql.Date cutOffDateInadvance = ABSUtil.getDatePlusDays(fromDateInAdvance, -1);
								endDate = ABSUtil.compareSQLDates(cutOffDateInadvance, startDate) < 0
										? startDate
										: cutOffDateInadvance;
							} else {
								endDate = ABSUtil.compareSQLDates(cutOffDate, startDate) < 0
										? startDate
										: cutOffDate;
							}
						}
					} else {
						endDate = customer.getDateInactive();
					}

					showMessage(
							proxyPL,
							logProcessing,
							new StringBuilder(String.valueOf(res.getString("Invoice_Period_"))).append(startDate)
									.append(" / ").append(endDate).toString());

					if (isInvoicedPerActivity && ABSUtil.compareSQLDates(startDate, endDate) > 0) {
						showErrorMessage(
								proxyPL,
								logProcessing,
								new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
										customer.getNumber()).append(":").append(" ").append(" is invoiced till ").append(
										ABSUtil.getDatePlusDays(startDate, -1)).append(
										", but selected cut off date is ").append(endDate).append(": No invoice created! ").toString());
						if (hasInvoicePerActivity) {
							return invoices;
						}
						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append("Wrong cut off date").toString(), 3);

						noOfNotInvoicedCustomers++;
						return null;
					}

					if (hasTextileControlling
							&& isInvoiceLineTypeDefined(31)) {
						if (pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(customer.getID(), startDate,
								endDate)) {
							customer.setCustomerBudgetDef(true);
						}
					}

					if ((customer.getSplitInvoices() != 0) && pwbCustomers
							&& customer.isCustomerBudgetDef()) {
						showErrorMessage(
								proxyPL,
								logProcessing,
								new StringBuilder("Customer is splitted on cost center and it has at least 1 active customer budget defined. ").append(
										res.getString("msgNoInvGen")).toString());
						return null;
					}

					if (!isCalledFromCreateCorrectionInvoice) {
						long existingInvoiceHeaderNr = 0;
						if (isInvoicedPerActivity) {
							existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
									checkInvoicedBU ? invoiceBU.getID() : -1, startDate, doNotProcessInArrearPeriod
											? startDate
											: endDate, custActivities);
						} else {
							existingInvoiceHeaderNr = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(),
									checkInvoicedBU ? invoiceBU.getID() : -1, startDate, doNotProcessInArrearPeriod
											? startDate
											: endDate, null);
						}

						if (existingInvoiceHeaderNr > -1) {
							showWarningMessage(
									proxyPL,
									logProcessing,
									new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
											.append(customer.getNumber()).append(", ")
											.append(res.getString("no_invoice_created")).append(", ").append(
													res.getString("invoice_already")).append(": ").append(
													existingInvoiceHeaderNr).toString());
							invoiceCustomer = false;
							if (!pwbClients) {
								if (hasInvoicePerActivity) {
									return invoices;
								}
								addToLog(logNotInvoicedCustomers, new StringBuilder(String
										.valueOf(customer.getNumber())).append(";").append(customer.getName())
										.append(";").append(pdCustomer.getLastInvoiceDate(customer.getID()))
										.append(";").append(res.getString("invoice_already")).toString(),
										3);

								noOfNotInvoicedCustomers++;
								return null;
							}
						}
					}

					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
					sc.addCondition("status", 1, Long.valueOf(statusInvoice.getID()), 9);
					sc.addCondition("invoiceType", 2, Long.valueOf(2L), 9);
					sc.addCondition("invoiceBusinessUnit", 1, Long.valueOf(invoiceBU.getID()), 9);

					if (isInvoicedPerActivity) {
						sc.addCondition("invoiceFrequency", 1, Long.valueOf(invoiceFrequency.getID()), 9);
					}
					boolean existNotFinalizedInvoice = pdInvoiceHeader.existsInvoice(sc);

					if (existNotFinalizedInvoice && (firstInvoiceCreated == null)) {
						showErrorMessage(proxyPL, logProcessing, new StringBuilder(String
								.valueOf(res.getString("msgNotFinalizedInvoices"))).append(" ").append(
								res.getString("msgNoInvGenPerCust")).toString());

						if (hasInvoicePerActivity) {
							return invoices;
						}

						addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber()))
								.append(";").append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";")
								.append(res.getString("msgNotFinalizedInvoices")).toString(),
								3);

						noOfNotInvoicedCustomers++;
						return null;
					}

					if (invoiceCustomer
							&& pdInvoiceHeader.existsCreditedRestoreInvWithUnsettledCredit(customer.getID(),
									checkInvoicedBU ? invoiceBU.getID() : -1)) {
						showMessage(
								proxyPL,
								logProcessing,
								new StringBuilder(String.valueOf(res.getString("msgNoInvForCust"))).append(" ")
										.append(customer.getNumber()).append(" ! ").append("\n").append(
												res.getString("msgTheCreditInv")).toString());
						invoiceCustomer = false;
						if (!pwbClients) {
							if (hasInvoicePerActivity) {
								return invoices;
							}
							addToLog(
									logNotInvoicedCustomers,
									new StringBuilder(String.valueOf(customer.getNumber())).append(";").append(
											customer.getName()).append(";").append(
											pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
											res.getString("msgTheCreditInv")).toString(), 3);

							noOfNotInvoicedCustomers++;
							return null;
						}

					}

					if (forCompanyLLG) {
						helperDates = ABSUtil.getWeekDayOccurrencesInInterval(startDate, endDate, 7);
					} else {
						helperDates = ABSUtil.calculateAllEndOfWeekDates(startDate, endDate);
					}

					visitDates = calculateDeliveries(proxyPL, logProcessing, customer, startDate, endDate);
					noOfDeliveries = (visitDates == null) ? 0 : visitDates.size();

					showDebugMessage(proxyPL, logProcessing, 1,
							new StringBuilder("Number Of Weeks=").append(helperDates.size()).toString());
					showDebugMessage(
							proxyPL,
							logProcessing,
							1,
							new StringBuilder("Number Of Deliveries=").append(noOfDeliveries).toString());
				} else {
					startDate = fromDate;
					endDate = toDate;
				}

				boolean generateInAdvanceLines = (fromDateInAdvance != null);

				if ((invoiceCustomer) && (fromDateInAdvance != null)) {
					if (ABSUtil.compareSQLDates(customer.getDateInactive(), fromDateInAdvance) <= 0) {
						showWarningMessage(
								proxyPL,
								logProcessing,
								new StringBuilder(String.valueOf(res.getString("msgDageInactiveOfCust"))).append(" (")
										.append(customer.getDateInactive()).append(") ").append(
												res.getString("msgDateInactive2")).append(". ").append(
												res.getString("msgDateInactive3")).toString());
						generateInAdvanceLines = false;
					} else {
						if (ABSUtil.compareSQLDates(customer.getDateInactive(), toDateInAdvance) < 0) {
							showWarningMessage(
									proxyPL,
									logProcessing,
									new StringBuilder(String.valueOf(res.getString("msgDageInactiveOfCust"))).append(
											" (").append(customer.getDateInactive())
											.append(") ").append(res.getString("msgInTheInv")).append(". ").append(
													res.getString("msgNoRentInAdv")).toString());
							toDateInAdvance = customer.getDateInactive();
						}
					}

					if (hasModuleCorrectionsInvoicesInAdvance) {
						InvoiceHeader invoiceHeaderInAdvance = pdInvoiceHeader.getGeneratedInvoiceInAdvance(customer
								.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, fromDateInAdvance,
								toDateInAdvanceGeneral, isInvoicedPerActivity ? custActivities : null);
						if (invoiceHeaderInAdvance != null) {
							showErrorMessage(
									proxyPL,
									logProcessing,
									new StringBuilder(String.valueOf(res.getString("msgSelectedAdvPer"))).append(" ")
											.append(fromDateInAdvance).append(" - ").append(toDateInAdvanceGeneral).append(
													" ").append(res.getString("msgOverlapsWithAdvPer")).append(" ")
											.append(invoiceHeaderInAdvance.getNextPeriodStartDate()).append(" - ").append(
													invoiceHeaderInAdvance.getNextPeriodEndDate())
											.append(" ").append(res.getString("msgOfTheInvNr")).append(
													invoiceHeaderInAdvance.getInvoiceNumber()).append(" / ").append(
													invoiceHeaderInAdvance.getInvoiceDate()).append(".").toString());
							generateInAdvanceLines = false;
						}
					}
					final java.sql.Date lastDateFromWeekBeforeEndDate = doNotProcessInArrearPeriod
							? endDate
							: ABSUtil.getPrevEndOfWeekBeforeDate(endDate);
					int endYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
					int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
					int startYear = ABSUtil.getYearNumberOfWeek(startDate);
					int startWeek = ABSUtil.getWeekNumber(startDate);
					if ((startYear > endYear) && (endWeek > 50)) {
						endYear = startYear;
						endWeek = startWeek;
					}

					if (!pdSQSetInCirculation.existInfoOnWearerLevel(customer.getID(), startYear, startWeek, endYear,
							endWeek)) {
						showErrorMessage(proxyPL, logProcessing,
								new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
										customer.getNumber()).append(", ").append(
										res.getString("no_invoice_created")).append(", ").append(
										res.getString("noSQSetRunOnWearerLevel")).toString());
						invoiceCustomer = false;
						if (!pwbClients) {
							if (hasInvoicePerActivity) {
								return invoices;
							}
							addToLog(logNotInvoicedCustomers, new StringBuilder(String
									.valueOf(customer.getNumber())).append(";").append(customer.getName())
									.append(";").append(pdCustomer.getLastInvoiceDate(customer.getID()))
									.append(";").append(res.getString("noSQSetRunOnWearerLevel")).toString(),
									3);

							noOfNotInvoicedCustomers++;
							return null;
						}
					}

					if (invoiceCustomer
							&& !pdSQItemInCirculation.existInfoOnWearerLevel(customer.getID(), startYear,
									startWeek, endYear, endWeek)) {
						showErrorMessage(proxyPL, logProcessing,
								new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ").append(
										customer.getNumber()).append(", ").append(
										res.getString("no_invoice_created")).append(", ").append(
										res.getString("noSQItemRunOnWearerLevel")).toString());
						invoiceCustomer = false;
						if (!pwbClients) {
							if (hasInvoicePerActivity) {
								return invoices;
							}
							addToLog(logNotInvoicedCustomers, new StringBuilder(String
									.valueOf(customer.getNumber())).append(";").append(customer.getName())
									.append(";").append(pdCustomer.getLastInvoiceDate(customer.getID()))
									.append(";").append(res.getString("noSQItemRunOnWearerLevel")).toString(),
									3);

							noOfNotInvoicedCustomers++;
							return null;
						}
					}

					if ((previousIH != null)
							&& (ABSUtil.compareSQLDates(previousIH.getNextPeriodEndDate(), startDate) < 0)) {
						previousIH = null;
					}

					if (invoiceCustomer) {
						if ((previousIH != null) && (previousIH.getNextPeriodEndDate() == null)) {
							showDebugMessage(proxyPL, logProcessing, 3,
									new StringBuilder("Previous invoice found : ID = ").append(previousIH.getID())
											.append(" and it is an InArrear invoice.").toString());
						} else {
							if ((previousIH != null) && (previousIH.getNextPeriodEndDate() != null)) {

								previousIHsInAdvanceToCorrect = pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer
										.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, previousIH
										.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(),
										isInvoicedPerActivity ? custActivities : null);
								if ((previousIHsInAdvanceToCorrect != null) && (previousIHsInAdvanceToCorrect.size() >= 0)) {
									String msg = "Invoices in advance that will be corrected: ";
									StringBuilder builder = new StringBuilder();

									ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { msg });
									for (Iterator itm = previousIHsInAdvanceToCorrect.iterator(); itm.hasNext();) {
										InvoiceHeader ih = (InvoiceHeader) itm.next();
										ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {
												new StringBuilder().append(ih.getInvoiceNumber()).toString(), "/",
												new StringBuilder().append(ih.getInvoiceDate()).toString(), ", " });
									}

									msg = builder.toString();
									showDebugMessage(proxyPL, logProcessing, 6, msg);
								}
							} else {
								showDebugMessage(proxyPL, logProcessing, 3, "NO Previous invoice found!");
							}
						}

						if ((previousIH != null) && (previousIH.getNextPeriodEndDate() != null)) {
							if (!hasModuleCorrectionsInvoicesInAdvance

							&& (ABSUtil.compareSQLDates(fromDateInAdvance, previousIH.getNextPeriodEndDate()) <= 0)) {
								showErrorMessage(proxyPL, logProcessing, new StringBuilder(String
										.valueOf(res.getString("msgNoInvGen"))).append(" ").append(
										customer.getNumber()).append(", ").append(
										res.getString("msgRentInAdvStillB")).append(" ").append(
										previousIH.getNextPeriodEndDate()).toString());
								invoiceCustomer = false;
								if (!pwbClients) {
									if (hasInvoicePerActivity) {
										return invoices;
									}
									addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(
											";").append(customer.getName()).append(";").append(
											pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
											res.getString("msgRentInAdvStillB")).append(" ").append(
											previousIH.getNextPeriodEndDate()).toString(), 3);

									noOfNotInvoicedCustomers++;
									return null;
								}
							}

							if (hasBM2Excess
									&& ((ABSUtil.compareSQLDates(previousIH.getNextPeriodStartDate(), startDate) != 0) || (ABSUtil
											.compareSQLDates(previousIH.getNextPeriodEndDate(), endDate) != 0))) {
								showErrorMessage(
										proxyPL,
										logProcessing,
										new StringBuilder(String.valueOf(res.getString("msgNoInvGen"))).append(" ").append(
												customer.getNumber()).append(
												", ").append(
												"There is a gap between the in-advance period of the previous invoice and ").append(
												"the standard correction period of the current invoice").toString());
								invoiceCustomer = false;
								if (hasInvoicePerActivity) {
									return invoices;
								}
								addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(
										";").append(customer.getName()).append(";").append(
										pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
										"There is a gap between the in-advance period of the previous invoice and ").append(
										"the standard correction period of the current invoice").toString(), 3);

								noOfNotInvoicedCustomers++;
								return null;
							}

							if (hasModuleCorrectionsInvoicesInAdvance) {
								startYearCorrections = startYear;
								startWeekCorrections = startWeek;
								startDateCorrections = startDate;

								if (generateInAdvanceLines) {
									endYearCorrections = endYear;
									endWeekCorrections = endWeek;
									endDateCorrections = lastDateFromWeekBeforeEndDate;
								} else {
									endDateCorrections = toDateInAdvanceGeneral;
									endYearCorrections = ABSUtil.getYearNumberOfWeek(toDateInAdvanceGeneral);
									endWeekCorrections = ABSUtil.getWeekNumber(toDateInAdvanceGeneral);
								}

							} else {
								if (invoiceCustomer) {
									startDateCorrections = previousIH.getNextPeriodStartDate();
									endDateCorrections = previousIH.getNextPeriodEndDate();
									Date lastDateFromWeekBeforeNextPeriodEndDate = ABSUtil
											.getPrevEndOfWeekBeforeDate(previousIH.getNextPeriodEndDate());
									startYearCorrections = ABSUtil.getYearNumberOfWeek(previousIH
											.getNextPeriodStartDate());
									startWeekCorrections = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
									endYearCorrections = ABSUtil
											.getYearNumberOfWeek(lastDateFromWeekBeforeNextPeriodEndDate);
									endWeekCorrections = ABSUtil.getWeekNumber(lastDateFromWeekBeforeNextPeriodEndDate);

									if ((startYearCorrections > endYearCorrections) && (endWeekCorrections > 50)) {
										endYearCorrections = startYearCorrections;
										endWeekCorrections = startWeekCorrections;
									}
								}
							}
						} else {
							startYearCorrections = startYear;
							startWeekCorrections = startWeek;
							endYearCorrections = endYear;
							endWeekCorrections = doNotProcessInArrearPeriod ? endWeek - 1 : endWeek;
							startDateCorrections = startDate;
							endDateCorrections = lastDateFromWeekBeforeEndDate;
						}

						if ((cutOffDate != null) && (ABSUtil.compareSQLDates(fromDateInAdvance, cutOffDate) <= 0)) {

							fromDateInAdvance = doNotProcessInArrearPeriod ? cutOffDate : ABSUtil.getDatePlusDays(
									endDate, 1);
							showWarningMessage(
									proxyPL,
									logProcessing,
									new StringBuilder("In advance period changed : ").append(fromDateInAdvance).append(
											" / ").append(toDateInAdvance).toString());
						}

					}
				}

				if ((!invoiceCustomer) && (!pwbClients)) {
					return null;
				}

				pwbCustomers = (invoiceCustomer && pwbCustomers) ? true : false;

				invoices = processCustomer(proxyPL, customer, invoiceBU, invoiceDate, cluster, fromDateInAdvance,
						toDateInAdvance, generateInAdvanceLines, startDate, endDate, invoiceType, helperDates,
						visitDates, noOfDeliveries, customerActivities, logProcessing, logMissingPrices,
						logNotProcessedNotes, false, onlySales, startYearCorrections, startWeekCorrections,
						endYearCorrections, endWeekCorrections, startDateCorrections, endDateCorrections, pwbCustomers,
						pwbSelection, pwbClients, minClientNo, maxClientNo, allClients, simulationJob,
						invoiceFrequency, isEndOfYearInvoicing, usePrevSQ, settingStoreTestInvoiceJob,
						generateRevenueInvoices, null, closeActivitiesForPeriod, logNotInvoicedActivities, rc, routeStop,
						stop, logFinalization, invoiceFinalization);

				if ((invoices == null) || (invoices.size() == 0)) {
					addToLog(logNotInvoicedCustomers, new StringBuilder(String.valueOf(customer.getNumber())).append(
							";").append(customer.getName()).append(";").append(
							pdCustomer.getLastInvoiceDate(customer.getID())).toString(), 3);
					noOfNotInvoicedCustomers++;
				}

				checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBU, startDate,
						endDate, pwbCustomers, pwbClients, false, customerChanged);
			}

			return invoices;
		} catch (ProcessCancelledException pce) {
			Transaction.rollback();
			throw pce;
		} catch (TooManySqitemincirculationLinesToProcessException tmsltpEx) {
			Transaction.rollback();
			showErrorMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(tmsltpEx
					.getOriginalMessage())).append("; ").append(res.getString("msgNoInvGen")).toString());
			try {
				addToLog(
						logNotInvoicedCustomers,
						new StringBuilder(String.valueOf(customer.getNumber())).append(";")
								.append(customer.getName()).append(";")
								.append(pdCustomer.getLastInvoiceDate(customer.getID())).append(";").append(
										tmsltpEx.getOriginalMessage()).toString(), 3);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
			noOfNotInvoicedCustomers++;
			return invoices;
		} catch (ServerArchipelException ex) {
			Transaction.rollback();
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
					.append(customer.getNumber()).append(", ").append(res.getString("ERROR_")).append(
							ex.getOriginalMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
			return invoices;
		} catch (Exception ex) {
			Transaction.rollback();
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(res.getString("Customer"))).append(" ")
					.append(customer.getNumber()).append(", ").append(res.getString("ERROR_")).append(
							ex.getMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error"));
			return invoices;
		} finally {
			PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

			session.unlock();

		}
	}

}
