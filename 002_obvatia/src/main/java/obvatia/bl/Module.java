package obvatia.bl;

import obvatia.bl.applicationaccess.Dialogs;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

/**
 * A licensed module of a plant as read from the license: its code, the licensed value (for
 * example "Y" or a number of users), the English description, the expiry date (null when it
 * does not expire) and the dialogs the module enables.
 */
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String value;
    private String ENDescription;
    /**
     * This is a java.sql.Date. ServerMgr compares it with the start of today, so a module stays
     * valid through its expiry day.
     */
    private Date expireDate;
    /**
     * Starts as an empty list, so addDialog never meets null.
     */
    private ArrayList<Dialogs> dialogList = new ArrayList<Dialogs>();

    public Module() {
        super();
    }

    public Module(String code, String value, String ENDescription, Date expireDate) {
        this.code = code;
        this.value = value;
        this.ENDescription = ENDescription;
        this.expireDate = expireDate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getENDescription() {
        return ENDescription;
    }

    public void setENDescription(String ENDescription) {
        this.ENDescription = ENDescription;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public ArrayList<Dialogs> getDialogList() {
        // Returns the list itself, so changes made by the caller change this module.
        return dialogList;
    }

    public void setDialogList(ArrayList<Dialogs> dialogList) {
        // Null becomes an empty list, so getDialogList and addDialog never see null. Any other
        // list is kept as it is, without a copy.
        this.dialogList = dialogList != null ? dialogList : new ArrayList<Dialogs>();
    }

    public void addDialog(Dialogs dialog) {
        dialogList.add(dialog);
    }

    @Override
    public String toString() {
        // Used in log lines. For example code A with value Y gives "A=Y".
        return code + "=" + value;
    }
}
