/*
 * Works out a cancellation fee for each of a customer's standard delivery lines that fall within
 * the given department, distribution point, product, size and finishing method code ranges, and
 * returns one report row per line. The constructor reads two plant settings: the free-of-charge
 * source flag and the cancellation percentage. calculateCancellationFee then sets the invoice
 * decimals from the plant's country currency. For each line it counts serviced days, extends the
 * contract by prolongation periods to get the remaining cancellation period, and prices the rental
 * part and the washing part of the fee from the customer's current prices and discounts.
 * Department, distribution point and customer running totals are kept alongside the rows.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDFreeOfChargeAdjustment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTemporaryRentStop;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class serves for calculation cancellation fee for
 * PLPDIP
 */
@Service
@Scope("prototype")
public class CalculateCancellationFee implements MethodObject {

	/**
	 * Taken once when the instance is built; prototype scope gives each bean request its own
	 * instance and so its own session and settings.
	 */
	Session session = AppServer.getCurrentSession();

	IPDStandardDeliveryLine pdStandardDeliveryLine;
	IPDTemporaryRentStop pdTemporaryRentStop;
	IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	IPDProductListPerCustomer pdProductListPerCustomer;
	IPDInvoiceFrequency pdInvoiceFrequency;
	IPDCustomer pdCustomer;
	IPDDeliveryHistory pdDeliveryHistory;
	IPricesPDHelper pdPrices;
	IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	IPDCountry pdCountry;
	IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	IPDDeliveryScheme pdDeliveryScheme;

	/**
	 * When true, the free-of-charge quantity comes from the free-of-charge adjustment per line
	 * instead of the customer product list or the delivery line.
	 */
	boolean isFreeOfChargeInCplPerDate = false;

	/**
	 * Set at the start of each calculation and used for every rounding in it.
	 */
	int invDecimals;

	/**
	 * Applied as a percentage to both the rental and the washing amount, so 50 halves the fee. It
	 * stays 0 if reading the settings fails, which makes every amount 0.
	 */
	int cancellationPercentage;

	public CalculateCancellationFee() {
		// Any failure here goes to the handler and construction still completes, keeping the
		// defaults (flag false, percentage 0).
		try {
			pdPrices = Main.getBean(PricesPDHelper.class);
			isFreeOfChargeInCplPerDate = AppServer.getInstance()
					.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
							"FREEOFCHARGEINCPLPERDATE");
			cancellationPercentage = AppServer.getInstance()
					.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
							"CANCELLATIONPERCENTAGE");

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * The cancellation date is a long converted with ABSUtil.fromLongToDate. The list is empty
	 * when no delivery line matches.
	 */
	public ArrayList calculateCancellationFee(long dateCancellation,
											  long custID,
											  long minDepartmentCode,
											  long maxDepartmentCode,
											  long minDistPoinCode,
											  long maxDistPoinCode,
											  String minProdCode,
											  String maxProdCode,
											  String minSizeCode,
											  String maxSizeCode,
											  String minFMCode,
											  String maxFMCode) throws Exception{

		// Today is used for price lookups and for the washing days, while the cancellation date
		// bounds the rental days and the delivered quantities.
		Date currentDate = new Date(System.currentTimeMillis());

		ArrayList parameters = new ArrayList();

		// Fall back to two invoice decimals if the country currency cannot be loaded
		try {
			Country country = session.getCurrentBusinessUnit().getPlant().
					getCountry();
			pdCountry.load(country);
			invDecimals = country.getDefaultCurrency().getInvoiceAmountDecimals();
		} catch (Exception e) {
			invDecimals = 2;
		}

		try {
			ReportParam rp = null;
			StandardDeliveryLine sdl = null;
			Customer customer = new Customer(custID);
			pdCustomer.loadInfo(customer);
			boolean recordExists = false;
			Date cancellationDate = ABSUtil.fromLongToDate(dateCancellation);

			ArrayList sdlList = pdStandardDeliveryLine.
					getStandardDeliveriesLinesForCancellation(custID,
							minDepartmentCode,maxDepartmentCode,
							minDistPoinCode,maxDistPoinCode,
							minProdCode,maxProdCode,
							minSizeCode,maxSizeCode,
							minFMCode,maxFMCode);

			Iterator itSdl = sdlList.iterator();

			// This list is cleared for each line, so only that line's stop dates are counted.
			ArrayList tempRentStop = new ArrayList();

			long prevDepID = -1;
			long prevDipID = -1;

			double totalDep = 0;
			double totalDip = 0;
			double totalCust = 0;

			while (itSdl.hasNext()){
				recordExists = true;
				sdl = (StandardDeliveryLine) itSdl.next();

				// Init total by Department and Dist. Point
				if (prevDepID != sdl.getProductListPerDistrPoint().getDistributionPoint().
					getDepartment().getID() ||
				    prevDipID != sdl.getProductListPerDistrPoint().getDistributionPoint().
					    getID() ){
					if (prevDipID != sdl.getProductListPerDistrPoint().getID() &&
							prevDipID != -1)
						totalDip = 0;
					if (prevDepID != sdl.getProductListPerDistrPoint().getDistributionPoint().
					       getDepartment().getID() && prevDepID != -1)
						   totalDep = 0;

					prevDepID = sdl.getProductListPerDistrPoint().getDistributionPoint().
					       getDepartment().getID();
					prevDipID = sdl.getProductListPerDistrPoint().getDistributionPoint().
						    getID();
				}

				// Days run from the line's activation to the cancellation date for the fee, and to
				// today for the washing average.
				int callendarDays = ABSUtil.getDaysBetween(sdl.getDateActive(),cancellationDate);
				int callendarWashDays = ABSUtil.getDaysBetween(sdl.getDateActive(),currentDate);

				ArrayList allDatesTemporaryDeliveryStops =
						pdTemporaryDeliveryStop.
						allDatesForTemporaryDeliveryStopForRent(custID,
								sdl.getProductListPerDistrPoint().getProduct().getID(),
								sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
								sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
								sdl.getProductListPerDistrPoint().getDistributionPoint().getID(),
								sdl.getDateActive(),
								cancellationDate);

				ArrayList allDatesTemporaryDeliveryStopsToday =
						pdTemporaryDeliveryStop.
						allDatesForTemporaryDeliveryStopForRent(custID,
								sdl.getProductListPerDistrPoint().getProduct().getID(),
								sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
								sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
								sdl.getProductListPerDistrPoint().getDistributionPoint().getID(),
								sdl.getDateActive(),
								currentDate);

				ArrayList allDatesTemporaryRentStops =
						pdTemporaryRentStop.
						allDatesFortemporaryRentStopForRent(custID,
								sdl.getProductListPerDistrPoint().getProduct().getID(),
		                        sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
								sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
								sdl.getProductListPerDistrPoint().getDistributionPoint().getID(),
								sdl.getDateActive(),
								cancellationDate);

				// Delivery stop and rent stop dates are merged, sorted and de-duplicated, so a day
				// stopped both ways counts once. Example: 120 calendar days, 10 delivery stops and
				// 10 rent stops sharing 5 dates give 15 distinct dates and 105 serviced days.
				tempRentStop.clear();
				tempRentStop.addAll(allDatesTemporaryDeliveryStops);
				tempRentStop.addAll(allDatesTemporaryRentStops);

				Collections.sort(tempRentStop);

				if (tempRentStop.size() > 0)
					tempRentStop = ABSUtil.removeDuplicates(tempRentStop);

				int servicedDays = callendarDays - tempRentStop.size();
		        // Only delivery stops up to today are subtracted here, without de-duplication.
		        int servicedWashDays = callendarWashDays - allDatesTemporaryDeliveryStopsToday.size();

				int contractDays = sdl.getProductListPerDistrPoint().getContractPeriod();

				// Serviced days past the contract period add whole prolongation periods, rounding
				// a partial period up. Example: contract 90, prolongation 30, serviced 100 gives a
				// difference of 10 and one period, so contract days become 120. A prolongation
				// period of 0 adds nothing.
				if (servicedDays > sdl.getProductListPerDistrPoint().getContractPeriod()){
					int diffDays = servicedDays - sdl.getProductListPerDistrPoint().getContractPeriod();
					int prolongationPeriods = 0;
					if (sdl.getProductListPerDistrPoint().getProlongationPeriod() > 0)
						prolongationPeriods = diffDays/sdl.getProductListPerDistrPoint().
						getProlongationPeriod() + 
						((diffDays % sdl.getProductListPerDistrPoint().getProlongationPeriod() > 0)?1:0);

					contractDays += prolongationPeriods*sdl.getProductListPerDistrPoint().getProlongationPeriod();
				}

				int cancellationPeriod = contractDays - servicedDays;

				// If the remaining period is shorter than the cancel-advance period, one more
				// prolongation period is added. Example: 20 days left with a 30-day advance period
				// becomes 50.
				if (cancellationPeriod < sdl.getProductListPerDistrPoint().getCancelAdvancePeriod()){
					contractDays += sdl.getProductListPerDistrPoint().getProlongationPeriod();
					cancellationPeriod += sdl.getProductListPerDistrPoint().getProlongationPeriod();
				}

				ProductListPerCustomer plpc = pdProductListPerCustomer.
				getProductListPerCustomer(currentDate,custID,
						sdl.getProductListPerDistrPoint().getProduct().getID(),
						sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
						sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
						-1,true,true);

				// Passes the delivery scheme frequency, or -1 when the line has no scheme.
				plpc = pdProductListPerCustomer.getAllPricesForPlpc(plpc,currentDate,
						(sdl.getDeliveryScheme() == null ? -1 : sdl.getDeliveryScheme().getFrequency()));

				// Price type 2 is rental, 1 is washing
				double priceRent = 	ABSUtil.round(plpc.
								getCurrentPriceValue(2),invDecimals);

				int freq = pdInvoiceFrequency.
					getInvoiceFrequencyForPLPC(custID,
							sdl.getProductListPerDistrPoint().getProduct().getID());

				// -999 marks a missing price. For rent tied to invoice frequency, the first
				// frequency-related price from the customer's active rental price lists is used.
				// Otherwise, or if none is found, the price becomes 0.
				if (priceRent == -999 && plpc.isInvoiceFreqRelatedRentPrice() ){
					ArrayList priceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(),2, currentDate, true);
					ArrayList rentPrices = pdPrices.findInvFreqRelatedPrice(priceLists, plpc, currentDate,currentDate, freq, true,true,false,true, null);
					if (rentPrices != null && rentPrices.size() > 0){
						priceRent = ((GenericRentPrice)rentPrices.get(0)).getPrice();
					}
				}
				if (priceRent == -999)
					priceRent = 0.0;

				double discountRent = 	ABSUtil.round(plpc.
				getCurrentDiscountValue(2),invDecimals);

				double priceWash = 	ABSUtil.round(plpc.
				getCurrentPriceValue(1),invDecimals);
				if (priceWash == -999)
					priceWash = 0.0;

				double discountWash = 	ABSUtil.round(plpc.
				getCurrentDiscountValue(1),invDecimals);

				double daysFreq = 7;
				double noPayments = 0;

				// Frequencies other than the three codes keep 7 days, and rent not tied to invoice
				// frequency always uses 7. Example: a 50-day period at 7 days gives about 7.14
				// payments.
				if (plpc.isInvoiceFreqRelatedRentPrice()){
					// Invoice frequency codes: 10 weekly, 40 four-weekly, 110 monthly
					switch (freq){
				   		case 10: daysFreq = 7; break;
				   		case 40: daysFreq = 28; break;
				   		case 110: daysFreq = 30; break;
				    }
					noPayments = (double)cancellationPeriod/daysFreq;
				}else noPayments = (double)cancellationPeriod/daysFreq;

				// For billing method 3 the rental quantity comes from the rental quantity
				// adjustment at the cancellation date instead of the line's fixed quantity.
				int quantity = sdl.getFixedRentQuantity();
				if (plpc.getBillingMethod() == 3){
					quantity = pdRentalQuantityAdjustment.
					getRentAmountForCancellationFee(sdl.getProductListPerDistrPoint().getID(),
	                                               dateCancellation);
				}
				// The rental fee is quantity × payments × rent price, less the discount percent,
				// times the cancellation percentage. Example: 10 × 7.14 × 2.00 × 0.9 at 100% gives
				// about 128.57.
				double amountCancellationRent =
					ABSUtil.round(quantity * noPayments * priceRent * (1.0-discountRent/100.0)*cancellationPercentage/100.0,invDecimals);

				double qtyWash = 0.0;

				// Washing quantity is either what was delivered between activation and
				// cancellation, or the soiled quantity from on-site inventory when washing is
				// invoiced on soil.
				if (!plpc.isInvWashBasedOnSoil()) {
					qtyWash = pdDeliveryHistory.findQtyDelivered(custID,
							sdl.getProductListPerDistrPoint().getDistributionPoint().
							getDepartment().getID(),
							sdl.getProductListPerDistrPoint().getDistributionPoint().
							getID(),
							sdl.getProductListPerDistrPoint().getProduct().
							getID(),
							sdl.getProductListPerDistrPoint().
							getSizeDefinition().
							getID(),
							sdl.getProductListPerDistrPoint().
							getFinishingMethod().
							getID(),
							sdl.getDateActive(),
							cancellationDate);
				}else{
					qtyWash = pdOnSiteInventoryAdjustment.findWashQtySoiled(sdl.getProductListPerDistrPoint().getID(),
						       sdl.getDateActive(),cancellationDate);
				}

				// Default wash frequency is 7
				int freqWash = 7;
				// The scheme is loaded before its frequency is read.
				if (sdl.getDeliveryScheme() != null) {
					pdDeliveryScheme.loadInfo(sdl.getDeliveryScheme());
					freqWash = sdl.getDeliveryScheme().getFrequency();
				}

				int qtyFree = 0;

				if (isFreeOfChargeInCplPerDate)
					qtyFree = pdFreeOfChargeAdjustment.
					getFreeOfChargeAmountPerPLPDip(sdl.
					getProductListPerDistrPoint().
					getID());
				else{
					// Without the setting, customers with split invoices take the free quantity
					// from the delivery line, others from the customer product list.
					if (customer.getSplitInvoices() == 0)
						qtyFree = plpc.getQtyFreeOfCharge();
					else qtyFree = sdl.getQtyFreeOfCharge();
				}

				// Integer arithmetic truncates the payment count and the result; a cancellation
				// period of 0 gives 0.
				int avgQtyFree = cancellationPeriod == 0 ? 0 :
					qtyFree * ((Double)noPayments).intValue()*7/cancellationPeriod;

				// Washes delivered per wash day, scaled to one week by the delivery frequency.
				// Example: 140 items over 70 days at frequency 7 gives 2.0. Zero wash days gives
				// an average of 0.
				double qtyWashAVG = servicedWashDays <= 0 ? 0.0 :
					ABSUtil.round(qtyWash/servicedWashDays/freqWash*7.0,invDecimals);

				// The charged washes are the weekly average less the free quantity, scaled to the
				// cancellation period in weeks and passed through ABSUtil.roundUp. They are then
				// priced at the discounted wash price and the cancellation percentage.
				double amountCancellationDelivery =
					ABSUtil.round(ABSUtil.roundUp((qtyWashAVG-avgQtyFree)*cancellationPeriod/7.0)*priceWash*(1.0-discountWash/100.0)*cancellationPercentage/100.0,invDecimals);

				// Each line's two amounts are added to all three running totals, with rounding
				// after each addition.
				totalDep =  ABSUtil.round(totalDep +
							amountCancellationRent +
							amountCancellationDelivery,invDecimals);

				totalDip = ABSUtil.round(totalDip +
							amountCancellationRent +
							amountCancellationDelivery,invDecimals);

				totalCust = ABSUtil.round(totalCust +
							amountCancellationRent +
							amountCancellationDelivery,invDecimals);

				rp = new ReportParam();
				rp.setNumberValue(sdl.getID());
				// Shown as weeks/days, so 100 serviced days gives "14/2".
				rp.setStringValue1(servicedDays/7+"/"+servicedDays%7);
				rp.setStringValue2(cancellationPeriod/7+"/"+cancellationPeriod%7);

			    // The other report fields hold the quantities and net prices behind the two
			    // amounts, so each row can be checked against its fee.
			    rp.setNumber1Value(quantity);
			    rp.setNumber3Value(avgQtyFree);
				rp.setNumber4Value(ABSUtil.roundUp((qtyWashAVG-avgQtyFree)*cancellationPeriod/7.0));
				rp.setNumber5Value(priceRent*(1.0-discountRent/100.0));
				rp.setNumber6Value(priceWash*(1.0-discountWash/100.0));
				rp.setNumber7Value(amountCancellationRent);
				rp.setNumber8Value(amountCancellationDelivery);
				rp.setNumber9Value(qtyWashAVG);

				parameters.add(rp);
			}

			// Reached only when every line was processed without an exception.
			Transaction.rollback();

		}
		catch (Exception ex) {
			// If the handler returns, the list holds the rows added before the failure.
			ExceptionHandlerServer.handle(ex);
		}

		return parameters;
	}


}
