package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring manager whose public methods run inside the transaction set up by AbsTransactional, and
 * are reached through a class-based scoped proxy.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
@SuppressWarnings("serial")
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	/**
	 * The data access collaborators are transient, so they are left out when the manager is
	 * serialized.
	 */
	transient private IPDStandardDelivery pdStandardDelivery;
	transient private IPDCustomer pdCustomer;
	transient private IPDProductListPerCustomer pdProductListPerCustomer;
	transient private IPDProductConversion pdProductConversion;
	
	/**
	 * Builds zero-amount delivery variations, one for each distinct product, size and finishing
	 * method combination active on the given date. The source is either the standard deliveries of
	 * the distribution point or the customer's active product lists. Returns null when the chosen
	 * source returns null, and also when nothing qualifies.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id,
			long ldate, String reference, boolean fixedAmount,
			long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, 
			boolean addRQA) throws ServerArchipelException {

		// The client sends the date as a long, and all date comparisons below use this SQL date.
		Date date = ABSUtil.fromLongToDate(ldate);
		ArrayList <DeliveryVariations> deliveryVariations = null;
		ArrayList <StandardDelivery> standardDeliveries = null;
		ArrayList <ProductListPerCustomer> plpc = null;
		// When the setting cannot be read, the error is only logged and average quantities are not
		// filled in.
		boolean calculateAvgQty = false;
		Customer customer = null;
		int billingMethod = -1;
    	// The setting is read before the progress process starts, so a failure here never leaves
    	// an open progress bar.
    	try {
    		calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
		try {
			proxyPL.startProcess();
			// A customer is loaded only for a positive id. When none is loaded, scrutiny exclusion
			// can come only from the reason code.
			if (customer_id > 0) {
				customer = new Customer(customer_id);
				pdCustomer.loadInfo(customer);
			}
			if (from_delivery_standard) {
				standardDeliveries = pdStandardDelivery.retrieveAllDeliveryStandards(
						distributionpoint_id, date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			} else
				plpc = pdProductListPerCustomer.getAllActiveProductListPerCustomerPerDate(customer_id, date, 
						businessunit_id, distributionpoint_id, excludeTM3, plpcToBeSkipped, addRQA);
			// Only the source chosen by from_delivery_standard is checked, because the other one
			// was never queried and is still null.
			if (from_delivery_standard && standardDeliveries == null) {
				return null;
			}
			if (!from_delivery_standard && plpc == null) {
				return null;
			}
			if (from_delivery_standard) {
				// There is one progress unit per standard delivery, not per line.
				proxyPL.setNoOfUnitsBar(standardDeliveries.size());
				for (Iterator it = standardDeliveries.iterator();it.hasNext();) {
					StandardDelivery sd = (StandardDelivery) it.next();
					ArrayList standardDeliveryLines = sd.getAllStandardDeliveryHistories();
					// A standard delivery without history lines still adds no variation.
					if (standardDeliveryLines == null) continue;
					for (Iterator itLines = standardDeliveryLines.iterator(); itLines.hasNext(); ) {
						StandardDeliveryLine sdh = (StandardDeliveryLine) itLines.next();
						// A line qualifies when the date falls inside its active range, with both
						// bounds inclusive, and it is linked to a product list per customer (id
						// other than -1).
						if (ABSUtil.compareSQLDates(sdh.getDateActive(),date) <= 0
								&& ABSUtil.compareSQLDates(sdh.getDateInactive(),date) >= 0
								&& sdh.getProductListPerCustomerID() != -1) {
							// A temporary delivery stop for this product, size and finishing
							// method on this date suppresses the line.
							boolean exists = deliveryService.existsTemporaryDeliveryStop(
									date, customer_id, distributionpoint_id,
									sdh.getProductListPerDistrPoint().getProduct().getID(), 
									sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
									sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
							if (exists) {
								continue;
							}
							DeliveryVariations dv = new DeliveryVariations();
							dv.setID(0);
							dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
							dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());
							ProductSize ps = new ProductSize(sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
							ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
							ps.setAllDescriptions(sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
							// The size sequence number is reused to carry the active week of the
							// line.
							ps.setSequenceNumber((short)sdh.getDateActiveWeek());
							dv.setSizeDefinition(ps);
							dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
							dv.setDeliveryDate(date);
							// Origin 3 marks variations generated here.
							dv.setOrigin(3);
							dv.setAmount(0);
							dv.setFixedAmount(fixedAmount);
							dv.setReference(reference);
							long deliveryDate = ABSUtil.fromDateToLong(date);
							// The billing method is recalculated only when product, size and
							// finishing method are all present. Otherwise the value assigned most
							// recently is kept.
							if (sdh.getProductListPerDistrPoint() != null && 
								sdh.getProductListPerDistrPoint().getProduct() != null && 
								sdh.getProductListPerDistrPoint().getSizeDefinition() != null && 
								sdh.getProductListPerDistrPoint().getFinishingMethod() != null) 
								billingMethod = deliveryService.calculateBillingMethodForDelVar(
										customer_id, 
									sdh.getProductListPerDistrPoint().getProduct(),
									sdh.getProductListPerDistrPoint().getSizeDefinition(),
									sdh.getProductListPerDistrPoint().getFinishingMethod(),
									deliveryDate);
							dv.setBillingMethod(billingMethod);
							if (deliveryVariations == null)
								deliveryVariations = new ArrayList<DeliveryVariations>();
							//check that there does not exist a line for the same product
							boolean found = false;
							for (Iterator it1 = deliveryVariations.iterator(); it1.hasNext();) {
								DeliveryVariations dv1 = (DeliveryVariations) it1.next();
								if (dv1.getProduct().getID() == dv.getProduct().getID() &&
									dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID() &&
									dv1.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
									found = true;
									break;
								}
							}
							if (!found) {
								// The user and the timestamp are set only on variations that are
								// actually added.
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
								if (calculateAvgQty) dv.setAvgDeliveredQty(sdh.getNoShifts());
								// Entry 0 and entry 1 of the result are compared against -1, which
								// this code treats as "no price". When both are -1, the price
								// stays null.
								ArrayList prices = pdProductListPerCustomer.getPrices(
										sdh.getProductListPerCustomerID(),
										dv.getProduct().getID(), 
										dv.getSizeDefinition().getID(), 
										dv.getFinishingMethod().getID(),
										date);
								// Charging mode 1 takes whichever single price exists, and takes
								// -1 when both exist. Mode 3 takes entry 0. Modes 2 and 0 take
								// entry 1. For any other mode the price is left untouched.
								int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(sdh.getProductListPerCustomerID());
								// choose the price according to the charging mode of the product list
								if (((Double) prices.get(0)).doubleValue() == -1 && 
									((Double) prices.get(1)).doubleValue() == -1)
									dv.setPrice(null);
								else if (chargeWashes == 1)
									if (((Double) prices.get(0)).doubleValue() != -1 && 
										((Double) prices.get(1)).doubleValue() != -1)
										dv.setPrice(new Double(-1));
									else if (((Double) prices.get(0)).doubleValue() != -1)
										dv.setPrice((Double) prices.get(0));
									else
										dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 3)
									dv.setPrice((Double) prices.get(0));
								else if (chargeWashes == 2)
									dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 0) {
									dv.setPrice((Double) prices.get(1));
								}
								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// scrutiny status: 0 no module, 10 excluded, 11 still to be checked
	    						if (!AppServer.getInstance().hasModule("SCRUTINY")) {
	    							dv.setScrutinyStatus(0);
	    						} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) ||
	    									(customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
	    							dv.setScrutinyStatus(10);
	    						} else {
	    							dv.setScrutinyStatus(11);
	    						}
	    						if (addRQA) dv.setRqaDTO(sdh.getRqaDTO());
	    						
								deliveryVariations.add(dv);
							}
						}
					}
					// The bar advances once per standard delivery, after all of its lines.
					// Deliveries skipped because they have no lines do not advance it.
					progressBar.incrementBar();
				}
				return deliveryVariations;
			} else {
				// There is one progress unit per product list entry.
				progressBar.setNoOfUnitsBar(plpc.size());
				for (Iterator it = plpc.iterator(); it.hasNext(); ) {
					ProductListPerCustomer pl = (ProductListPerCustomer) it.next();
					// The stop check uses -1 for the distribution point, unlike the
					// standard-delivery branch.
					boolean exists = deliveryService.existsTemporaryDeliveryStop(
							date, customer_id, -1,
							pl.getProduct().getID(), 
							pl.getSizeDefinition().getID(), 
							pl.getFinishingMethod().getID());
					if (exists) {
						continue;
					}
					// Products that have a conversion defined for this customer and distribution
					// point are skipped.
					DTOProductConversion dtopc = pdProductConversion.getProductConversionDTO(customer.getID(), pl.getProduct().getID(), false, distributionpoint_id);
					if (dtopc != null) {
						continue;
					}
					DeliveryVariations dv = new DeliveryVariations();
					dv.setID(0);
					dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
					dv.setProduct(pl.getProduct());
					ProductSize ps = new ProductSize(pl.getSizeDefinition().getID());
					ps.setCode(pl.getSizeDefinition().getCode());
					ps.setAllDescriptions(pl.getSizeDefinition().getAllDescriptions());
					// In this branch the size sequence number carries the custom bundle size.
					ps.setSequenceNumber((short)pl.getCustomBundleSize());
					dv.setSizeDefinition(ps);
					dv.setFinishingMethod(pl.getFinishingMethod());
					dv.setDeliveryDate(date);
					dv.setOrigin(3);
					dv.setAmount(0);
					dv.setFixedAmount(fixedAmount);
					dv.setReference(reference);
					long deliveryDate = ABSUtil.fromDateToLong(date);
					if (pl.getProduct() != null && 
						pl.getSizeDefinition() != null && 
						pl.getFinishingMethod() != null) 
						billingMethod = deliveryService.calculateBillingMethodForDelVar(
								customer_id, 
							pl.getProduct(),
							pl.getSizeDefinition(),
							pl.getFinishingMethod(),
							deliveryDate);
					dv.setBillingMethod(billingMethod);
					if (deliveryVariations == null)
						deliveryVariations = new ArrayList<DeliveryVariations>();
					boolean found = false;
					for (Iterator it1 = deliveryVariations.iterator(); it1.hasNext(); ) {
						DeliveryVariations dv1 = (DeliveryVariations) it1.next();
						if (dv1.getProduct().getID() == dv.getProduct().getID() &&
							dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID() &&
							dv1.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
							found = true;
							break;
						}
					}
					if (!found) {
						dv.setSystemUserID(getSession().getSysUserProfile().getID());
						dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
						// The average quantity comes from the wearer garments budget value in this
						// branch.
						if (calculateAvgQty) dv.setAvgDeliveredQty(pl.getWearerGarmentsBudgetValue());
						ArrayList prices = pdProductListPerCustomer.getPrices(
								pl.getID(),
								dv.getProduct().getID(),
								dv.getSizeDefinition().getID(),
								dv.getFinishingMethod().getID(),
								date);
						int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(pl.getID());
						// choose the price according to the charging mode of the product list
						if (((Double) prices.get(0)).doubleValue() == -1 && 
							((Double) prices.get(1)).doubleValue() == -1)
							dv.setPrice(null);
						else if (chargeWashes == 1)
							if (((Double) prices.get(0)).doubleValue() != -1 && 
								((Double) prices.get(1)).doubleValue() != -1)
								dv.setPrice(new Double(-1));
							else if (((Double) prices.get(0)).doubleValue() != -1)
								dv.setPrice((Double)prices.get(0));
							else
								dv.setPrice((Double)prices.get(1));
						else if (chargeWashes == 3)
							dv.setPrice((Double)prices.get(0));
						else if (chargeWashes == 2)
							dv.setPrice((Double)prices.get(1));
						else if (chargeWashes == 0) {
							dv.setPrice((Double)prices.get(1));
						}
						// The count sequence is taken from the last product list per distribution
						// point.
						dv.setCountSequence(pl.getLastPLPDP().getCountSequence());
						if (addRQA) dv.setRqaDTO(pl.getTotalInCirculation());
						deliveryVariations.add(dv);
					}
					progressBar.incrementBar();
				}
				return deliveryVariations;
			}
		} finally {
			// The progress process is always closed, including on the early null returns and on
			// exceptions.
			progressBar.endProcess();
		}
	}

	/**
	 * Copies the amounts of the standard deliveries for the given sequence and day number into
	 * delivery variations. Each amount is scaled by multiplier, read as a percentage. The method
	 * returns null when no standard deliveries are returned, or when none qualify.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, 
			long distributionpoint_id, 
			int sequence, 
			int day, int multiplier, long ldate, String reference, boolean fixedAmount, 
			long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, 
			boolean addRQA) throws ServerArchipelException {

		Date date = ABSUtil.fromLongToDate(ldate);
		ArrayList <DeliveryVariations> deliveryVariations = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
    	boolean calculateAvgQty = false;
		Customer customer = null;
    	try {
    		calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
    	} catch (Exception e) {
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    	}
		try {
			proxyPL.startProcess();
			if (customerID > 0) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);
			}
			// Each on-site inventory limit check is optional. A setting that cannot be read is
			// logged and treated as off.
			boolean checkOnSiteInv = false;
	    	try {
	    		checkOnSiteInv = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT");
	    	} catch (Exception e) {
	    		ExceptionHandlerServer.handleWithLogOnly(e, "");
	    	}
	    	boolean checkOnSiteInv3 = false;
	    	try {
	    		checkOnSiteInv3 = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT3");
	    	} catch (Exception e) {
	    		ExceptionHandlerServer.handleWithLogOnly(e, "");
	    	}
			ArrayList <StandardDelivery> standardDeliveries = pdStandardDelivery.getAllDeliveryStandardsFor(distributionpoint_id, 
					sequence, date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			// A null from the data layer is passed on to the caller as null.
			if (standardDeliveries == null) {
				return null;
			}
			progress.setNoOfUnitsBar(standardDeliveries.size());
			for (Iterator it = standardDeliveries.iterator(); it.hasNext();) {
				StandardDelivery sd = (StandardDelivery) it.next();
				ArrayList standardDeliveryLines = sd.getAllStandardDeliveryHistories();
				// A delivery without lines still advances the bar, so the bar can reach its total.
				if (standardDeliveryLines == null) {
					progress.incrementBar();
					continue;
				}
				for (Iterator itLines = standardDeliveryLines.iterator(); itLines.hasNext(); ) {
					StandardDeliveryLine sdh = (StandardDeliveryLine) itLines.next();
					// Besides the date range and the product list link, the line must have no
					// season, or a season that contains the week number of the date.
					if (ABSUtil.compareSQLDates(sdh.getDateActive(),date) <= 0
							&& ABSUtil.compareSQLDates(sdh.getDateInactive(),date) >= 0
							&& sdh.getProductListPerCustomerID() != -1
							&& (sdh.getSeason() == null || sdh.getSeason().containsWeek( ABSUtil.getWeekNumber(date)))) {
						ArrayList standardDeliveryAmounts = sdh.getAllAmounts();
						if (standardDeliveryAmounts == null) {
							progress.incrementBar();
							continue;
						}
						for (Iterator itAmounts = standardDeliveryAmounts.iterator(); itAmounts.hasNext(); ) {
							AmountPerDay sda = (AmountPerDay) itAmounts.next();
							// Only amounts for the requested day number are copied.
							if (sda.getDayNumber() == day) {
								// The amount is scaled by the percentage and rounded to a whole
								// number. For example, 7 at 150 gives 10.5, which rounds to 10 or
								// 11 depending on ABSUtil.round.
								int qty = (int) ABSUtil.round((sda.getAmount() * multiplier / 100.0d), 0);
								if (checkOnSiteInv) {
									try {
										// A quantity over the on-site inventory limit skips this
										// amount. The error is reported through the progress
										// listener instead of failing the whole copy.
										deliveryService.checkOnSiteInvLimit(customerID, 
												sdh.getProductListPerDistrPoint().getProduct().getID(), 
												sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
												sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), 
												qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " 
												+ sdh.getProductListPerDistrPoint().getProduct().getCode() + " " 
												+ getResourceBundle().getString("msgExceedOnSiteInv"));
										progress.incrementBar();
										continue;
									}
								}
								if (checkOnSiteInv3) {
									try {
										// This is the same handling for the limit that is based on
										// circulating inventory.
										deliveryService.checkOnSiteInvLimitCircInventory(customerID, 
												sdh.getProductListPerDistrPoint().getProduct().getID(), 
												sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
												sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), 
												qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " 
												+ sdh.getProductListPerDistrPoint().getProduct().getCode() + " " 
												+ getResourceBundle().getString("msgExceedOnSiteInvCircInv"));
										progress.incrementBar();
										continue;
									}
								}
								// The temporary stop check comes after the limit checks, so a
								// product over its limit is reported even if it is stopped.
								boolean exists = deliveryService.existsTemporaryDeliveryStop(
										date, customerID, distributionpoint_id,
										sdh.getProductListPerDistrPoint().getProduct().getID(), 
										sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), 
										sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
								if (exists) {
									continue;
								}
								// Unlike addZeroLines, this method does not remove duplicates and
								// does not set a billing method. Each matching amount becomes its
								// own variation.
								DeliveryVariations dv = new DeliveryVariations();
								dv.setID(0);
								dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
								dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());
								ProductSize ps = new ProductSize(sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
								ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
								ps.setAllDescriptions(sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
								ps.setSequenceNumber((short)sdh.getDateActiveWeek());
								dv.setSizeDefinition(ps);
								dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
								dv.setDeliveryDate(date);
								dv.setOrigin(3);
								dv.setAmount(qty);
								dv.setFixedAmount(fixedAmount);
								dv.setReference(reference);
								if (deliveryVariations == null)
									deliveryVariations = new ArrayList<DeliveryVariations>();
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
								if (calculateAvgQty) dv.setAvgDeliveredQty(sdh.getNoShifts());
								ArrayList prices = pdProductListPerCustomer.getPrices(
										sdh.getProductListPerCustomerID(),
										dv.getProduct().getID(), 
										dv.getSizeDefinition().getID(), 
										dv.getFinishingMethod().getID(),
										date);
								int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(sdh.getProductListPerCustomerID());
								// choose the price according to the charging mode of the product list
								if (((Double) prices.get(0)).doubleValue() == -1 && 
									((Double) prices.get(1)).doubleValue() == -1)
									dv.setPrice(null);
								else if (chargeWashes == 1)
									if (((Double) prices.get(0)).doubleValue() != -1 && 
										((Double) prices.get(1)).doubleValue() != -1)
										dv.setPrice(new Double(-1));
									else if (((Double) prices.get(0)).doubleValue() != -1)
										dv.setPrice((Double) prices.get(0));
									else
										dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 3)
									dv.setPrice((Double) prices.get(0));
								else if (chargeWashes == 2)
									dv.setPrice((Double) prices.get(1));
								else if (chargeWashes == 0) {
									dv.setPrice((Double) prices.get(1));
								}
								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// scrutiny status: 0 no module, 10 excluded, 11 still to be checked
								if (!AppServer.getInstance().hasModule("SCRUTINY")) {
									dv.setScrutinyStatus(0);
								} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) ||
											(customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
									dv.setScrutinyStatus(10);
								} else {
									dv.setScrutinyStatus(11);
								}
								// The RQA data is copied whether or not addRQA is set.
								dv.setRqaDTO(sdh.getRqaDTO());
								deliveryVariations.add(dv);
							}
						}
					}
				}
				progress.incrementBar();
			}
			return deliveryVariations;
		} finally {
			// The progress process is closed with the session, on every exit path.
			proxyPL.endProcess(getSession());
		}
	}

}
