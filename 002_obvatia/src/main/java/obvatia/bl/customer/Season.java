package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * A season: the weeks of the year in which season products are delivered.
 */
public class Season extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private SeasonType seasonType;
	/**
	 * Raw list that may hold SeasonWeek objects or plain Numbers. Elements of any other type are
	 * ignored by containsWeek. The setter may replace the list with null.
	 */
	private ArrayList allWeeks = new ArrayList();
	private String code;

	public Season() {
		super();
	}

	public Season(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public SeasonType getSeasonType() {
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType) {
		this.seasonType = seasonType;
	}

	public ArrayList getAllWeeks() {
		return allWeeks;
	}

	public void setAllWeeks(ArrayList allWeeks) {
		this.allWeeks = allWeeks;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Tells whether the week number is one of the weeks of the season. The weeks are SeasonWeek
	 * objects or plain week numbers (as IPDSeason.loadAll reads them).
	 */
	public boolean containsWeek(int week) {
		// The setter accepts null, so a season without a week list contains no week.
		if (allWeeks == null) {
			return false;
		}
		for (Object element : allWeeks) {
			if (element instanceof SeasonWeek && ((SeasonWeek) element).getWeekNumber() == week) {
				return true;
			}
			// Compared by intValue, so Integer and Long week numbers both match.
			if (element instanceof Number && ((Number) element).intValue() == week) {
				return true;
			}
		}
		return false;
	}
}
