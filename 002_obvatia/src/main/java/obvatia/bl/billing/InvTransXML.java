/*
 * Serializable carrier for one inventory change of a wearer. It holds the ids of the wearer,
 * department, function and lock, names and remarks, a reason code, and the list of InvProdXML
 * product entries. It holds state only: every member is a plain getter or setter over its own
 * field, with no checks and no derived values.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wearer inventory change registered on the route assistant device.
 */
public class InvTransXML implements Serializable {

    /**
     * Fixed stream version for Java serialization, so streams written before and after a
     * compatible field change still read back.
     */
    private static final long serialVersionUID = 1L;

    private String admin;
    private String bank;
    /**
     * The primitive numbers and ids below default to 0 until their setter is called, so 0 cannot
     * be told apart from a value that was never filled.
     */
    private int code;
    private long deptID;
    private String emblemName;
    private String firstName;
    private String fullName;
    private long funcID;
    /**
     * Starts as an empty list, so a fresh object returns an empty list rather than null. The
     * getter hands out this same list, so adding to it changes the object.
     */
    private ArrayList<InvProdXML> inventories = new ArrayList<>();
    private String lock;
    private long lockID;
    private String reasonCode;
    private String ref;
    private String rem;
    private long wearerID;
    private long wearerNr;
    private String wearerRem;

    public InvTransXML() {
        super();
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getDeptID() {
        return deptID;
    }

    public void setDeptID(long deptID) {
        this.deptID = deptID;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public long getFuncID() {
        return funcID;
    }

    public void setFuncID(long funcID) {
        this.funcID = funcID;
    }

    public ArrayList<InvProdXML> getInventories() {
        return inventories;
    }

    @SuppressWarnings("unchecked")
    public void setInventories(ArrayList inventories) {
        // Stores the raw list as given, without checks. Its elements are not verified, and one
        // that is not an InvProdXML only fails with a ClassCastException when read as one. Passing
        // null makes getInventories return null.
        this.inventories = inventories;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public long getLockID() {
        return lockID;
    }

    public void setLockID(long lockID) {
        this.lockID = lockID;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRem() {
        return rem;
    }

    public void setRem(String rem) {
        this.rem = rem;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public long getWearerNr() {
        return wearerNr;
    }

    public void setWearerNr(long wearerNr) {
        this.wearerNr = wearerNr;
    }

    public String getWearerRem() {
        return wearerRem;
    }

    public void setWearerRem(String wearerRem) {
        this.wearerRem = wearerRem;
    }

}
