/*
 * Carries the deliver-to customer's master account, chain and common customer fields as a plain
 * holder, with a loaded flag that records whether those fields have been filled. No setter touches
 * loaded, so code that fills the fields must also call setLoaded(true) itself.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Master account, chain and common customer data of the deliver-to customer of an AR transaction.
 */
public class ARTransactionExtendedInfo extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String delToChainCode;
    private String delToChainName;
    private String delToCommonCustomerName;
    /**
     * Number fields default to 0 and name or code fields to null, so an unloaded object reads as
     * empty rather than failing.
     */
    private long delToCommonCustomerNumber;
    private String delToMasterAccountName;
    private long delToMasterAccountNumber;
    private boolean loaded;

    public ARTransactionExtendedInfo() {
        super();
    }

    /**
     * Leaves loaded at its default false, which is the same as calling the two-argument
     * constructor with false.
     */
    public ARTransactionExtendedInfo(long id) {
        super(id);
    }

    /**
     * Empty info object; with loaded false the data still has to be read from the database.
     */
    public ARTransactionExtendedInfo(long id, boolean loaded) {
        super(id);
        // Only the flag is set here; every data field keeps its default.
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Changing the flag does not clear or fill any data field.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getDelToChainCode() {
        return delToChainCode;
    }

    public void setDelToChainCode(String delToChainCode) {
        this.delToChainCode = delToChainCode;
    }

    public String getDelToChainName() {
        return delToChainName;
    }

    public void setDelToChainName(String delToChainName) {
        this.delToChainName = delToChainName;
    }

    public String getDelToCommonCustomerName() {
        return delToCommonCustomerName;
    }

    public void setDelToCommonCustomerName(String delToCommonCustomerName) {
        this.delToCommonCustomerName = delToCommonCustomerName;
    }

    public long getDelToCommonCustomerNumber() {
        return delToCommonCustomerNumber;
    }

    public void setDelToCommonCustomerNumber(long delToCommonCustomerNumber) {
        this.delToCommonCustomerNumber = delToCommonCustomerNumber;
    }

    public String getDelToMasterAccountName() {
        return delToMasterAccountName;
    }

    public void setDelToMasterAccountName(String delToMasterAccountName) {
        this.delToMasterAccountName = delToMasterAccountName;
    }

    public long getDelToMasterAccountNumber() {
        return delToMasterAccountNumber;
    }

    public void setDelToMasterAccountNumber(long delToMasterAccountNumber) {
        this.delToMasterAccountNumber = delToMasterAccountNumber;
    }

}
