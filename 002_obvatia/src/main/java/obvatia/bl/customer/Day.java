package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * A day of the week (1 = Monday ... 7 = Sunday) with its translated descriptions and codes.
 */
public class Day extends PersistentObjectDesc implements Comparable<Day> {

	private static final long serialVersionUID = 1L;

	private byte dayNumber;
	private boolean activeCustomerDeliveryDay;
	private boolean activeInFuture;
	/**
	 * Never null after construction, but setRouteStops accepts null.
	 */
	private ArrayList routeStops = new ArrayList();

	public Day() {
		super();
	}

	public Day(long id) {
		super(id);
	}

	/**
	 * Copy of the given day: ID, number, flags, descriptions and route stops (the lists are copied,
	 * their elements are shared).
	 */
	public Day(Day day) {
		super(day.getID());
		setSystemUserID(day.getSystemUserID());
		setTimestamp(day.getTimestamp());
		this.dayNumber = day.dayNumber;
		this.activeCustomerDeliveryDay = day.activeCustomerDeliveryDay;
		this.activeInFuture = day.activeInFuture;
		// A null list on the source becomes an empty list, so a copy always has route stops to
		// iterate.
		this.routeStops = day.routeStops == null ? new ArrayList() : new ArrayList(day.routeStops);
		// Without descriptions on the source, the copy keeps those the base constructor set up.
		if (day.getAllDescriptions() != null) {
			setAllDescriptions(new ArrayList<DescriptionObject>(day.getAllDescriptions()));
		}
	}

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public boolean isActiveCustomerDeliveryDay() {
		return activeCustomerDeliveryDay;
	}

	public void setActiveCustomerDeliveryDay(boolean activeCustomerDeliveryDay) {
		this.activeCustomerDeliveryDay = activeCustomerDeliveryDay;
	}

	public boolean isActiveInFuture() {
		return activeInFuture;
	}

	public void setActiveInFuture(boolean activeInFuture) {
		this.activeInFuture = activeInFuture;
	}

	public ArrayList getRouteStops() {
		return routeStops;
	}

	public void setRouteStops(ArrayList routeStops) {
		this.routeStops = routeStops;
	}

	/**
	 * Short code of the day in the given language (for example "Mo"). The code is the first extra
	 * text column of the day description; without it the description itself is returned.
	 */
	public DescriptionObject getCode(Language language) {
		DescriptionObject description = getDescription(language);
		if (description == null) {
			return null;
		}
		ArrayList<String> texts = description.getDescriptionList();
		// An empty list or a null first entry falls back to the whole description. The returned
		// code is a new object with the description's flag and language, so changing it leaves the
		// stored description alone.
		if (texts != null && !texts.isEmpty() && texts.get(0) != null) {
			return new DescriptionObject(description.getDbFlag(), description.getLanguage(), texts.get(0));
		}
		return description;
	}

	/**
	 * Days sort by their number in the week (1 = Monday ... 7 = Sunday), then by ID.
	 */
	@Override
	public int compareTo(Day other) {
		// Equal day numbers fall through to the ID, so two distinct days with the same number
		// never compare as equal, for example in a sorted set.
		if (dayNumber != other.dayNumber) {
			return dayNumber < other.dayNumber ? -1 : 1;
		}
		return Long.compare(getID(), other.getID());
	}

	/**
	 * Adds the short code of the day in the language of the given text (kept as first extra text
	 * column of that language's description).
	 */
	public void addCode(DescriptionObject code) {
		if (code == null) {
			return;
		}
		DescriptionObject description = getDescription(code.getLanguage());
		// The language is checked exactly so the code is never written into another language's
		// description. A missing one is created with no text.
		if (description == null || !sameLanguage(description.getLanguage(), code.getLanguage())) {
			description = new DescriptionObject(code.getDbFlag(), code.getLanguage(), null);
			addDescription(description);
		}
		// Position 0 holds the code, so adding a code again replaces the earlier one.
		description.setDescriptionListAtPos(code.getDescription(), 0);
	}

	private static boolean sameLanguage(Language first, Language second) {
		// Two null languages count as the same language.
		return first == null ? second == null : first.equals(second);
	}
}
