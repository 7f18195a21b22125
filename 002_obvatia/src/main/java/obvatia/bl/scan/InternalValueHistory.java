/*
 * Holds a value snapshot keyed by year and week, with references to both a unique and a non-unique
 * item; nothing here requires exactly one of the two to be set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Internal (book) value of an item or a non-unique item stock in a week: percentage left and number of washes.
 */
public class InternalValueHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private NonUniqueItem nonUniqueItem;
	private int numberOfWashes;
	/**
	 * Percentage left is a double with no range check; whether 50 or 0.5 stands for half is not
	 * fixed by this class.
	 */
	private double percentage;
	private UniqueItem uniqueItem;
	/**
	 * Week and year are separate ints with no range check; ordering records by time needs year
	 * first, then week.
	 */
	private int week;
	private int year;

	public InternalValueHistory() {
		super();
	}

	public InternalValueHistory(long id) {
		super(id);
	}

	public NonUniqueItem getNonUniqueItem() {
		return nonUniqueItem;
	}

	public void setNonUniqueItem(NonUniqueItem nonUniqueItem) {
		this.nonUniqueItem = nonUniqueItem;
	}

	public int getNumberOfWashes() {
		return numberOfWashes;
	}

	public void setNumberOfWashes(int numberOfWashes) {
		this.numberOfWashes = numberOfWashes;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
}
