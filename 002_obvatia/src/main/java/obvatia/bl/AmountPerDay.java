package obvatia.bl;

import obvatia.bl.customer.Day;

import java.util.ArrayList;

/**
 * Amount planned for one day of the week, for example the standard delivery or norm stock
 * amount of a product on Mondays. It is the day itself (same ID and day number) with the amount
 * and the amount before the last change.
 */
public class AmountPerDay extends Day {

    private static final long serialVersionUID = 1L;

    private int amount;

    private int previousAmount;

    /**
     * Amount for the given day; the ID, day number and descriptions are taken from the day.
     */
    public AmountPerDay(Day day, int amount) {
        // Takes the day's ID and day number. The descriptions go into a new list, so adding or
        // removing entries here leaves the day's list unchanged; the entries themselves are
        // shared.
        super(day.getID());
        setDayNumber(day.getDayNumber());
        if (day.getAllDescriptions() != null) {
            setAllDescriptions(new ArrayList<DescriptionObject>(day.getAllDescriptions()));
        }
        // previousAmount stays 0 until it is set.
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getPreviousAmount() {
        return previousAmount;
    }

    public void setPreviousAmount(int previousAmount) {
        this.previousAmount = previousAmount;
    }
}
