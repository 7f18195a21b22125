package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Base class of every business object that is stored in the database.
 * Carries the primary key, the update info of the row (user and timestamp of the last change,
 * used for the optimistic lock check) and the flag telling whether the object sits in a
 * transaction cache.
 */
public abstract class PersistentObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(PersistentObject.class);

    /**
     * Primary key of the row; 0 or less while the object is not stored yet.
     */
    private long ID;

    /**
     * User that changed the row last.
     */
    private long systemUserID;

    /**
     * Timestamp of the last change, compared with the stored one before every update.
     */
    private Timestamp timestamp;

    /**
     * Set while the object is held by a transaction cache.
     */
    private transient boolean cached;

    /**
     * ID of the ERP transfer row the object was created from; 0 when it was not created by an ERP
     * transfer.
     */
    private long transferId;

    public PersistentObject() {
        super();
    }

    public PersistentObject(long ID) {
        this();
        this.ID = ID;
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Returns a shallow copy of this object: same ID and field values, the referenced objects
     * and lists are shared with the original. The copy is never marked as cached.
     */
    public PersistentObject makeCopy() {
        try {
            // Object.clone copies every field, the transient cached flag included, so the flag
            // must be reset on the copy.
            PersistentObject copy = (PersistentObject) super.clone();
            copy.cached = false;
            return copy;
        } catch (CloneNotSupportedException ex) {
            // cannot happen, the class is Cloneable
            logger.error("Unable to copy " + getClass().getName() + " id: " + ID, ex);
            // Wrapped in an unchecked exception so makeCopy declares no checked exception to its
            // callers.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Two persistent objects are equal when they carry the same stored ID and one is of the
     * class of the other (so a Day and an AmountPerDay of that day are equal). Objects that are
     * not stored yet (ID 0 or less) are only equal to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PersistentObject)) {
            return false;
        }
        PersistentObject other = (PersistentObject) obj;
        // The class test runs both ways, so a.equals(b) and b.equals(a) always give the same
        // answer.
        if (!getClass().isInstance(other) && !other.getClass().isInstance(this)) {
            return false;
        }
        // Unstored objects were only equal through the identity check above. Two new objects, both
        // with ID 0, are never equal.
        if (ID <= 0 || other.ID <= 0) {
            return false;
        }
        return ID == other.ID;
    }

    @Override
    public int hashCode() {
        // Must agree with equals. An unstored object is equal only to itself, so it hashes by
        // identity. Its hash changes once an ID is set, so it can no longer be found in a hash set
        // it was put into before.
        if (ID <= 0) {
            return System.identityHashCode(this);
        }
        // A class and its subclass with the same ID are equal, so the hash depends on the ID
        // alone.
        return Long.hashCode(ID);
    }

    /**
     * Class name and ID, for example "Customer#42".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + ID;
    }

    /**
     * Returns a new list with the elements of both lists; an element of the second list that is
     * already in the first one (same class and ID) is not added twice. Null lists count as empty.
     * For example union([A1, B2], [B2, C3]) gives [A1, B2, C3].
     */
    public static <T> ArrayList<T> union(Collection<? extends T> first, Collection<? extends T> second) {
        ArrayList<T> result = new ArrayList<T>();
        if (first != null) {
            for (T element : first) {
                // contains uses equals, so duplicates within the first list are dropped too.
                // Unstored elements are dropped only when the same instance appears twice. Cost
                // grows with the square of the list sizes.
                if (!result.contains(element)) {
                    result.add(element);
                }
            }
        }
        if (second != null) {
            for (T element : second) {
                if (!result.contains(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new list with the elements of the first list that are also in the second one
     * (same class and ID), in the order of the first list. Null lists count as empty.
     * For example intersect([A1, B2, C3], [C3, A1]) gives [A1, C3].
     */
    public static <T> ArrayList<T> intersect(Collection<? extends T> first, Collection<? extends T> second) {
        ArrayList<T> result = new ArrayList<T>();
        if (first == null || second == null) {
            return result;
        }
        for (T element : first) {
            // Duplicates in the first list also appear only once. intersect([A1, A1], [A1]) gives
            // [A1].
            if (second.contains(element) && !result.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
