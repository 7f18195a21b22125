package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * PackingNoteGenerator class is responsible for processing all PLPC for customers per delivery date
 */
@Service
@Scope(value = "prototype")
public class PackingNoteGenerator implements MethodObject {

	ABSResourceBundle res;
	private Session session = AppServer.getCurrentSession();
	private Status genPackingNoteStatus;

	private HelperService helperService;
	private BillingService billingService;
	
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPackingNote pdPackingNote;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDRoute pdRoute;
	private IPDRouteStop pdRouteStop;
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDLanguage pdLanguage;
	
	private boolean hasLoadOptimiser;
	private boolean hasAutoReplDiff;
	private boolean hasCustomerPackingNote;
	private boolean generatePrePackingNotes;
	private int srcNoDelivery;
	private PlantDepartment defPlantDepart;

	/**
	 * PackingNoteGenerator.HelperDay class.
	 */
	public static class HelperDay {
		public Date date;
		public int closeStatus;

		HelperDay(Date date, int closeStatus) {
			this.date = date;
			this.closeStatus = closeStatus;
		}
	}

	public static class MaxCartException extends RuntimeException {
		public MaxCartException(String msg) {
			super(msg);
		}
	}

	/**
	 * Process one customer for one delivery date.
	 * 
	 * @param proxyPL
	 *            - ProcessCallBackListener
	 * @param customer
	 *            - the customer.
	 * @param routeControl
	 *            - the route control of the customer.
	 * @param route
	 *            - the route of the customer.
	 * @param routeStop
	 *            - the route stop of the customer.
	 * @param stop
	 *            - the stop of the customer.
	 * @param processBU
	 *            - the process BU.
	 * @param deliveryDate
	 *            - the delivery date of the packing note
	 * @param packDeadlineDate
	 *            - the deadline date for the packing note
	 * @param productionDate
	 *            -production date of the packingnote
	 * @param stdDelOnly
	 *            -only standard deliveries or also incidental deliveries
	 * @param skipDepartments
	 *            - do not process non-counted departments
	 * @param truckPosSort
	 *            - the truck position sort.
	 * @param minPackingDepartmentCode
	 *            - minimum packing department code.
	 * @param maxPackingDepartmentCode
	 *            - maximum packing department code.
	 * @param minDepartmentCode
	 *            - minimum department code.
	 * @param maxDepartmentCode
	 *            - maximum department code.
	 * @param minDistributionPointNo
	 *            -minimum distribution point no.
	 * @param maxDistributionPointNo
	 *            - maximum distribution point no.
	 * @param checkDeliveryPoint
	 *            - check current delivery point
	 * @param bulkDeliveryDate
	 *            - the delivery date used for the bulk packing note of bulk
	 *            delivery customers.
	 * @param fromExchangeCart
	 *            - passed on to the processing of standard deliveries and PLPC
	 */
	private void processCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, RouteControl routeControl,
			Route route, RouteStop routeStop, Stop stop, BusinessUnit processBU, Date deliveryDate,
			Time packDeadlineDate, Date productionDate, boolean stdDelOnly, boolean skipDepartments,
			boolean truckPosSort, String minPackingDepartmentCode, String maxPackingDepartmentCode,
			long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
			boolean checkDeliveryPoint, Date bulkDeliveryDate, boolean includeHolidayUsageFactor,
			int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference) throws ServerArchipelException {

		// bulkPackingNote is created at most once per customer and handed to every standard
		// delivery and PLPC call below, so all bulk lines of this customer land on the same note.
		PackingNote bulkPackingNote = null;
		try {
			ArrayList<PackingNote> generatePackNotes = null;
			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// Processing goes ahead when the route stop is unsaved (ID 0 or below), when a saved
			// stop is passed in, or when the delivery scheme says the customer is visited on the
			// delivery date; otherwise a ServerArchipelException is thrown and handled by the
			// catch below like any other error.
			if ((routeStop != null && routeStop.getID() <= 0)
					|| (stop != null && stop.getID() > 0)
					|| deliverySchemeProcedures.isCustomerVisited(deliveryDate, customer.getID(), false)) {
				if (routeStop != null && routeStop.getID() > 0) {
					pdRouteStop.loadInfo(routeStop);
				}

				// Returns -1 when checkDeliveryPoint is false or neither the stop nor the route
				// stop carries a delivery point; -1 is passed on to the standard delivery query as
				// is.
				long deliveryPointID = this.getStopDeliveryPoint(routeStop, stop, checkDeliveryPoint);

				// The bulk note uses bulkDeliveryDate, not deliveryDate, so bulk customers can
				// share one note across several delivery dates.
				if (customer.isBulkDelivery()) {
					bulkPackingNote = createBulkPackingNote(proxyPL, customer, processBU, bulkDeliveryDate,
							packDeadlineDate, productionDate, routeControl, route, routeStop, stop);
				}

				boolean daysPriorToDeltoGenPacN = this.getDaysPriorToDeltoGenPacN();

				ArrayList<StandardDelivery> standardDeliveries = pdStandardDelivery.getStandardDeliveries(
						customer.getID(), deliveryDate, false, minPackingDepartmentCode, maxPackingDepartmentCode,
						minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
						truckPosSort, deliveryPointID);

				if (standardDeliveries != null && !standardDeliveries.isEmpty()) {
					Department lastDepartment = null;

					ArrayList<HelperDay> helperDates = null;
					boolean departmentOK = false;

					boolean firstDeliveryOfWeek = true;
					boolean lastDeliveryOfWeek = true;

					proxyPL.setNoOfSubunitsBar(standardDeliveries.size());

					for (Iterator<StandardDelivery> it = standardDeliveries.iterator(); it.hasNext();) {
						StandardDelivery stdDelivery = it.next();
						stdDelivery.getDistributionPoint().getDepartment().setCustomer(customer);

						// A count of zero or less is raised to 1 before the standard delivery is
						// processed further.
						if (stdDelivery.getNumberOfTransportArticles() <= 0) {
							stdDelivery.setNumberOfTransportArticles((byte) 1);
						}

						// The plant setting is read once per customer; when on, a delivery whose
						// generation window has not opened yet is skipped and counted on the
						// progress bar by the check itself.
						if (daysPriorToDeltoGenPacN) {
							if (this.isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery)) {
								continue;
							}
						}

						// The non-business-day checks, the helper dates and the first/last-of-week
						// flags are computed only when the department changes. The list is
						// expected to be ordered so that deliveries of one department follow each
						// other; otherwise these values are recomputed for each change back and
						// forth.
						if (lastDepartment == null
								|| lastDepartment.equals(stdDelivery.getDistributionPoint().getDepartment()) != true) {
							lastDepartment = stdDelivery.getDistributionPoint().getDepartment();
							NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery
									.getDistributionPoint().getDepartment(), deliveryDate);

							departmentOK = checkNonBusinessDays(stdDelivery, nbd);
							if (departmentOK) {
								if (skipDepartments) {
									// Element 0 tells whether a stock count is scheduled for the
									// department; element 1, when present, whether the department
									// is packed on the production day. A counted department with
									// no element 1 is skipped.
									ArrayList resultTwoElem = pdStockCountScheduleDist
											.isDepartmentPackedOnDay_IsStockCountFound(stdDelivery
													.getDistributionPoint().getID(),
													ABSUtil.getABSDayOfWeek(productionDate), productionDate);
									boolean depCounted = (Boolean) resultTwoElem.get(0);
									if (depCounted) {
										if (resultTwoElem.size() == 2) {
											departmentOK = (Boolean) resultTwoElem.get(1);
										} else {
											departmentOK = false;
										}
										if (!departmentOK) {
											proxyPL.setMessage("\t" + res.getString("Processing_Department") + " "
													+ stdDelivery.getDistributionPoint().getDepartment().getNumber()
													+ ": " + res.getString("Stock_Count_not"));
										}
									}
								}

								// Helper dates are only built for standard quantity definition 2;
								// for other definitions helperDates keeps its previous value, null
								// at first.
								if (customer.getStandardQtyDefinition() == 2) {
									helperDates = buildHelperDatesPerDepartment(deliveryDate, stdDelivery
											.getDistributionPoint().getDepartment(), nbd, pdNonBusinessDay);
								}

								firstDeliveryOfWeek = isFirstDeliveryOfWeek(deliveryDate, stdDelivery
										.getDistributionPoint().getDepartment());
								lastDeliveryOfWeek = isLastDeliveryOfWeek(deliveryDate, stdDelivery
										.getDistributionPoint().getDepartment());
							} else {
								proxyPL.setMessage("\t" + res.getString("Processing_Department") + " "
										+ stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": "
										+ getNonBusinessDayStatus(nbd));
							}
						}

						// This also applies to later deliveries of a rejected department, because
						// departmentOK keeps its value until the department changes.
						if (departmentOK == false) {
							proxyPL.incrementSubUnitsBar();
							continue;
						}

						// Only the result of the last processed standard delivery is kept in
						// generatePackNotes; the SRC no-delivery step below works on that list.
						generatePackNotes = processStandardDelivery(proxyPL, stdDelivery, routeControl, route,
								routeStop, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly,
								helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode,
								maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor,
								ssRestrictGeneratePN, fromExchangeCart, isSplitByReference);
						proxyPL.incrementSubUnitsBar();
					} // for
					// SRC no delivery: only without auto replacement difference and with a single distribution point
					if (srcNoDelivery == 1
							&& hasAutoReplDiff == false
							&& pdDistributionPoint.getNoDistrPointsPerCustomer(customer.getID(), true) == 1) {
						proxyPL.setMessage(res.getString("Processing_SRC_NO_Delivery"));
						ArrayList<ProductListPerCustomer> plpcList = pdProductListPerCustomer
								.getAllActiveProductListPerCustomerPerDate(customer.getID(), deliveryDate,
										processBU.getID());

						// PLPC entries already covered by the generated packing notes are removed
						// before the loop, so they are not processed a second time.
						if (plpcList != null && plpcList.size() > 0 && generatePackNotes != null && generatePackNotes.size() > 0) {
							deleteAlreadyProcessedPLPC(plpcList, generatePackNotes);
						}

						if (plpcList != null && plpcList.size() > 0) {
							boolean lineCreated = false;
							boolean invoiceWhenNoSoilCount;
							for (Iterator iterator = plpcList.iterator(); iterator.hasNext();) {
								ProductListPerCustomer plpc = (ProductListPerCustomer) iterator.next();
								plpc.setCustomer(customer);
								invoiceWhenNoSoilCount = true;
								// Only SRC methods 2 and 3 are made out here; the assignment in
								// this branch leaves the value it already had.
								if (plpc.getSrcMethod() == 3
										|| plpc.getSrcMethod() == 2) {
									invoiceWhenNoSoilCount = true;
								} else {
									// product not to be made out for this SRC method
									continue;
								}
								proxyPL.setMessage("\t" + res.getString("Product_Code") + " "
										+ plpc.getProduct().getCode() + ", " + res.getString("Size") + " "
										+ plpc.getSizeDefinition().getCode() + ", " + res.getString("Finishing_Method")
										+ " " + plpc.getFinishingMethod().getCode() + ", " + res.getString("SrcMethod")
										+ " " + plpc.getSrcMethod());
								if (generatePackNotes != null && generatePackNotes.size() > 0) {
									for (PackingNote pn : generatePackNotes) {
										ArrayList<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
										if (pnLines != null && pnLines.size() > 0) {
											for (Iterator<PackingNoteLine> pnLineIt = pnLines.iterator(); pnLineIt.hasNext();) {
												PackingNoteLine pnl = pnLineIt.next();
												// A line for this PLPC with a delivered or
												// auto-replacement quantity is dropped from the
												// in-memory list and the PLPC is not invoiced; lines
												// with both quantities at zero stay on the note.
												if (this.isPNLForPLPC(plpc, pnl)
														&& (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)) {
													pnLineIt.remove();
													invoiceWhenNoSoilCount = false;
													proxyPL.setMessage("\t"
															+ res.getString("product_skipped")
															+ res.getString("because_a_packing") + " : "
															+ pn.getNoteNumber());
												}
											}
										}
									}
								}
								if (invoiceWhenNoSoilCount) {
									// processPLPC gets no standard delivery; its result replaces
									// generatePackNotes, so later PLPC entries are only compared
									// against the notes from the latest call.
									generatePackNotes = processPLPC(proxyPL, null, routeControl, route, routeStop,
											stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly,
											helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek,
											minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote,
											includeHolidayUsageFactor, plpc, fromExchangeCart, isSplitByReference);
									if (generatePackNotes != null && generatePackNotes.size() > 0) {
										lineCreated = true;
									}
								}
							}
							if (lineCreated == false) {
								proxyPL.setMessage(res.getString("_No_products_to_be"));
							}
						} else {
							proxyPL.setMessage(res.getString("_No_products_to_be"));
						}
					}
				} else {
					proxyPL.setWarningMessage("\t" + res.getString("No_data_found_1"));
				}
			} else {
				throw new ServerArchipelException("Customer is not visited on this date !", "");
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation and sequence failures are rethrown without rollback so the caller ends
			// the whole run; all other errors roll back only this customer's work and processing
			// goes on with the next customer.
			throw pce;
		} catch (SeqNextValFailure snvfe) {// stop processing without
											// rollback
			throw snvfe;
		} catch (ServerArchipelException sae) {
			proxyPL.setErrorMessage("\t" + res.getString("Error_") + sae.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));
			Transaction.rollback();
		} catch (MaxCartException ex) {
			// A max cart error is shown and logged only when the load optimiser is enabled, but it
			// is always rolled back.
			if (hasLoadOptimiser) {
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " " + ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
			}
			Transaction.rollback();
		} catch (Exception ex) {
			proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
			Transaction.rollback();
		}
	}

	private boolean checkNonBusinessDays(StandardDelivery stdDelivery, NonBusinessDay nbd)
			throws ServerArchipelException {

		// A missing non-business day or close status 3 lets the department be processed; status 3
		// is the only closed status that does not block it.
		boolean departmentOK = (nbd == null || nbd.getCloseStatus() == 3);

		// Process of department may continue when the non business day is
		// moved and the moved date is not closed
		if (departmentOK == false
				&& stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2
				&& nbd.getMoveDays() != 0) {
			NonBusinessDay nonBusinessDaysForMovedDate = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery
					.getDistributionPoint().getDepartment(), nbd.getMovedDate());
			departmentOK = (nonBusinessDaysForMovedDate == null || nonBusinessDaysForMovedDate.getCloseStatus() == 3);
		}
		return departmentOK;
	}

	private String getNonBusinessDayStatus(NonBusinessDay nbd) {
		// Status 1 and 2 have their own texts; every other status, including 3, falls through to
		// the rent-stop text.
		return (nbd.getCloseStatus() == 1) ? res.getString("Closed")
				: (nbd.getCloseStatus() == 2) ? res
						.getString("Closed_for_delivery") : res.getString("Closed_including_rent_stop");
	}

	private long getStopDeliveryPoint(RouteStop routeStop, Stop stop, boolean checkDeliveryPoint) {
		long deliveryPointID = -1;
		// look for deliverypoint specified on stop
		if (checkDeliveryPoint == true && stop != null) {
			if (stop.getDeliveryPoint() != null) {
				deliveryPointID = stop.getDeliveryPoint().getID();
			}
		}
		// look for deliverypoint specified on routestop
		if (checkDeliveryPoint == true && deliveryPointID < 0 && routeStop != null) {
			if (routeStop.getDeliveryPoint() != null) {
				deliveryPointID = routeStop.getDeliveryPoint().getID();
			}
		}
		return deliveryPointID;
	}

	private boolean getDaysPriorToDeltoGenPacN() {
		boolean daysPriorToDeltoGenPacN = false;
		try {
			// Any failure reading the setting is only logged and yields false, so the days-prior
			// check is then off.
			daysPriorToDeltoGenPacN = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "DAYSPRIORTODELTOGENPACN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return daysPriorToDeltoGenPacN;
	}

	/**
	 * Check if deliveryDate minus stdDelivery.getMaxDaysBeforeToGenPackN is
	 * still later than the current date. If yes then it is not yet time to
	 * generate the packing note. We'll get back to it on a later date
	 * 
	 * @param deliveryDate
	 * @param stdDelivery
	 * @return true if deliveryDate minus stdDelivery.getMaxDaysBeforeToGenPackN
	 *         is later than the current date, otherwise false, also if the
	 *         standard delivery maxDaysBeforeToGenPackN is not greater than
	 *         ZERO.
	 */
	private boolean isStandardDeliveryDaysPriorDelayed(ProxyCallbackProgressListener proxyPL, Date deliveryDate,
			StandardDelivery stdDelivery) {
		// A value of 0 or less means no restriction. Example: delivery date the 10th with 3 days
		// gives the 7th; on the 6th the result is positive, so the delivery is delayed; from the
		// 7th it is generated.
		if (stdDelivery.getMaxDaysBeforeToGenPackN() > 0) {
			Date currentDate = new Date(System.currentTimeMillis());
			if (ABSUtil.compareSQLDates(
					ABSUtil.getDatePlusDays(deliveryDate, -1 * stdDelivery.getMaxDaysBeforeToGenPackN()), currentDate) > 0) {
				proxyPL.incrementSubUnitsBar();
				return true;
			}
		}
		return false;
	}

	/**
	 * Create bulk packing_note
	 * 
	 * @param customer
	 * @param processBU
	 * @param deliveryDate
	 */
	private PackingNote createBulkPackingNote(ProxyCallbackProgressListener proxyPL, Customer customer,
			BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate, Date productionDate, RouteControl rc,
			Route route, RouteStop rs, Stop stop) throws ServerArchipelException {

		// Without a bulk department the exception stops this customer, and the catch in
		// processCustomer rolls it back.
		long depID = pdDepartment.getBulkDepartmentOfCustomer(customer.getID());
		if (depID == -1) {
			throw new ServerArchipelException(res.getString("msgNoBulkDepartment"));
		}

		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(depID, false);
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(dip);
		pdDistributionPoint.loadRelatedInfo(dip);
		pdLanguage.loadInfo(dip.getDepartment().getCustomer().getLanguage());

		// Origin 6 is the bulk origin used for this note; an existing note of that origin that is
		// not yet invoiced is reused as is, without the route and stop refresh below.
		PackingNote packNote = pdPackingNote.getNotInvoicedPackingNote(dip.getID(), deliveryDate,
				6);

		if (packNote != null) {
			proxyPL.setMessage("\t" + res.getString("_Reuse_bulk_packing_note") + " " + packNote.getNoteNumber());
			return packNote;
		}

		// The default plant department is looked up once and cached for the lifetime of this
		// prototype-scoped instance.
		if (defPlantDepart == null) {
			defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit()
					.getPlant().getID());
		}

		PlantDepartment plantDepartment = defPlantDepart;
		// do not generate the packing note if one has already been
		// found for the delivery date/customer
		if (pdPackingNote.isPackingNoteFound(dip.getID(), deliveryDate, 6,
				plantDepartment.getID(), -1)) {
			return null;
		}

		packNote = setFieldsForPackingNote(processBU, deliveryDate, packDeadlineDate, productionDate, dip,
				plantDepartment);

		// pre-packing notes: compute status and reduce factor
		if (generatePrePackingNotes == true) {
			int standardDeliveryLinenReduction = pdStandardDelivery.getLinenReduction(dipID, 1);
			computeStatusAndReduceFactorForPrePackingNotes(packNote, customer.getLinenReduceFactor(),
					standardDeliveryLinenReduction);
		}

		// Check passed with stop
		if (stop == null) {
			// find packnote route, routecontrol
			rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(), deliveryDate, dip.getDeliveryPoint()
					.getID(), processBU.getID());
			if (rs == null) {
				// search other deliveryPoint
				rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(), deliveryDate, -2, processBU.getID());
			}
			route = (rs == null) ? null : rs.getRoute();
			rc = null;

			if (route != null) {
				rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
			}

			// Without a route control the stop is searched by customer and date directly, and its
			// route control and route are loaded for the note.
			if (rc != null) {
				stop = billingService.getStopForRouteControlAndCustomer(customer, rc, rs);
			} else {
				stop = pdStop.getStopForCustomerForDate(customer.getID(), deliveryDate);
				if (stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
				}
			}
		}
		// set route, routecontrol, stop
		if (stop != null) {
			pdStop.loadInfo(stop);
			pdRouteControl.loadInfo(stop.getRouteControl());
			pdRoute.loadInfo(stop.getRouteControl().getRoute());
			packNote.setRoute(stop.getRouteControl().getRoute());
			packNote.setRouteControl(stop.getRouteControl());
			packNote.setStop(stop);
			packNote.setStopNumber(stop.getStopNumber());
		}
		return packNote;
	}

	private PackingNote setFieldsForPackingNote(BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate,
			Date productionDate, DistributionPoint dip, PlantDepartment pd) throws ServerArchipelException {
		TransportArticle ta = new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",
				session.getLocale()));

		PackingNote packNote = new PackingNote();
		// Note number 0 means not numbered yet.
		packNote.setNoteNumber(0L);
		packNote.setProductionDate(productionDate);
		packNote.setDeliveryDate(deliveryDate);
		packNote.setEndDateForUse(deliveryDate);
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(genPackingNoteStatus);

		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());
		packNote.setPlantDepartment(pd);
		packNote.setTransportArticle(ta);
		packNote.setEmployee(null);
		packNote.setProcessBU(processBU);
		packNote.setInvoiceBU(processBU);
		packNote.setInternalProcessingBU(processBU);
		packNote.setDeadline(packDeadlineDate);
		packNote.setRemark(dip.getRemarkOnDeliveryNote(deliveryDate));
		packNote.setPnRemark(dip.getRemarkOnPackingNote(deliveryDate));
		packNote.setCleanReturn(false);
		// New notes start at 100 occupancy and sequence number 1.
		packNote.setOccupancy((short) 100);
		packNote.setSequenceNumber((byte) 1);
		// Origin 16 is used when customer packing notes are enabled, otherwise 6, the same value
		// the reuse lookup above searches for.
		packNote.setOrigin(hasCustomerPackingNote ? 16
				: 6);
		packNote.setConsignmentNoteID(-1L);
		packNote.setStraightEvenReturn(false);
		return packNote;
	}
}
