/*
 * Works out the next delivery date for an exchange cart (container) and fills each of the cart's
 * products with a par amount due on that date. getProductsForExchangeCartCleanReturn first calls
 * getDeliveryDate. That method reads the cart's schedules, gets the pickup day from
 * ValidateExchangeCart and takes the next scheduled day with getDeliveryDay. It then moves forward
 * week by week until the customer's delivery scheme marks the week as a delivery week.
 * calculatePar then sums, per product, the standard delivery amounts falling on that date. The
 * three data-access fields must be set before any public method runs.
 */
package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartSchedule;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class ExchangeCartCleanCountProcedures implements MethodObject {
	private IPDExchangeCartSchedule pdExchangeCartSchedule;
	private IPDExchangeCart pdExchangeCart;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	
	// First scheduled day after the pickup day, wrapping around to the earliest day of the week
	private long getDeliveryDay(long pickUpDay, List<ExchangeCartSchedule> list) {
		// Example: scheduled days 2, 4, 6 give 6 for pickup 4, and give 2 (the minimum) for pickup
		// 6 or 7. An empty schedule list fails here on get(size - 1).
		List<Long> daylist = list.stream().map(x -> x.getDay().getID()).sorted().collect(Collectors.toList());
		long max = daylist.get(daylist.size()-1);
		long min = daylist.get(0);
		if(pickUpDay >= max)
			return min;
		for(long day : daylist) {
			if(pickUpDay < day) {
				return day;
			}
		}
		return -1;
	}
	
	public Date getDeliveryDate(long containerID, long customerID) throws ServerArchipelException {
		List<ExchangeCartSchedule> list = pdExchangeCartSchedule.getSchedulesForExchangeCart(containerID);
		ValidateExchangeCart validateExchangeCart = Main.getBean(ValidateExchangeCart.class);
		long pickUpDay = validateExchangeCart.getPickupDay(list);
		long deliveryDay = getDeliveryDay(pickUpDay, list);
		LocalDate currentDate = LocalDate.now();
		// The day ID is cast to an ISO DayOfWeek (1 = Monday … 7 = Sunday), and values outside 1–7
		// throw. next() is strictly after today, so if today is Monday and the delivery day is 1,
		// the result is seven days ahead.
		LocalDate date = currentDate.with(TemporalAdjusters.next(DayOfWeek.of((int)deliveryDay)));
		// Week numbers follow the server's default locale, so the first day of the week and week 1
		// depend on that locale.
		TemporalField woy = WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear();
		DeliveryScheme delScheme = pdExchangeCartSchedule.getDeliveryScheme(containerID, customerID, deliveryDay, 1L);
		// Without a scheme there is no date, and the caller then returns the products with par
		// left unset.
		if(delScheme == null)
			return null;
		boolean isDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(date.getYear(), date.get(woy), delScheme.getFrequency(), delScheme.getOffsetWeek());
		// Each step keeps the weekday and adds one week. The loop ends only once the scheme's
		// frequency and offset accept some week.
		while(!isDeliveryWeek) {
			date = date.plusWeeks(1);
			isDeliveryWeek = DeliverySchemeProcedures.isWeekDeliveryWeek(date.getYear(), date.get(woy), delScheme.getFrequency(), delScheme.getOffsetWeek());
		}
		return Date.valueOf(date);
	}
	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerId, long customerID) throws ServerArchipelException {
		Date deliveryDate = getDeliveryDate(containerId, customerID);
		List<MultiReadExchangeCartCleanReturn> products = pdExchangeCart.getProductsForExchangeCartCleanReturn(containerId);
		if(deliveryDate == null)
			return products;
		products.forEach(p -> p.setPar(calculatePar(p.getProductListPerDistributionPoint(), deliveryDate)));
		return products;
	}
	/**
	 * Adds the amounts of every standard delivery line whose scheme delivers in the delivery
	 * date's week, keeping only amounts whose day number matches the delivery weekday. If a
	 * ServerArchipelException is raised, it is handled and the sum built so far is returned.
	 */
	private int calculatePar(long plpdId, Date deliveryDate) {
		int sumOfAmount = 0;
		try {
			LocalDate date = deliveryDate.toLocalDate();
			TemporalField woy = WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear();
			List<StandardDeliveryLine> sdlList = pdStandardDeliveryLine.getStandardDeliveryLineForPLPD(plpdId, deliveryDate, true);
			for(StandardDeliveryLine sdl : sdlList) {
				if(DeliverySchemeProcedures.isWeekDeliveryWeek(date.getYear(), date.get(woy), sdl.getDeliveryScheme().getFrequency(), sdl.getDeliveryScheme().getOffsetWeek())) {
					int amount = sdl.getAllAmounts()
							.stream().filter(a -> a.getDayNumber() == ABSUtil.getABSDayOfWeek(deliveryDate))
							.mapToInt(a -> a.getAmount())
							.sum();
					sumOfAmount += amount;
					
				}
			}
			return sumOfAmount;
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		return sumOfAmount;
	}
}
