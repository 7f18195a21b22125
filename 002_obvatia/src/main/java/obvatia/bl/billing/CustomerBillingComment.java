/*
 * Holds one billing comment of a customer as a persistent object: its text, the start and end
 * dates that bound when it applies, an int type and a one-character database flag. Because it
 * implements IPOChild, it is handled as a child of another persistent object.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Billing comment of a customer, printed on its invoices of a period.
 */
public class CustomerBillingComment extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * These java.sql.Date values are stored as given, and nothing here checks that startDate lies
     * before endDate.
     */
    private Date endDate;
    private Date startDate;
    private int type;
    /**
     * The one-character flag is read and written only through getDbFlag and setDbFlag, and the
     * class gives it no meaning of its own.
     */
    private char dbFlag;

    public CustomerBillingComment() {
        super();
    }

    public CustomerBillingComment(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
