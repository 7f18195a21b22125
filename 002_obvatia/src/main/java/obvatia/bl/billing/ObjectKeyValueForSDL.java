package obvatia.bl.billing;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.SizeDefinition;

import java.io.Serializable;

/**
 * Key of a size definition and distribution point pair, used to sum quantities per size and
 * distribution point. Two keys are equal when both parts are the same stored objects (or both
 * missing), so the key can be used in hash maps.
 */
public class ObjectKeyValueForSDL implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SizeDefinition sizeDefinition;
    private final DistributionPoint distributionPoint;

    public ObjectKeyValueForSDL(SizeDefinition sizeDefinition, DistributionPoint distributionPoint) {
        this.sizeDefinition = sizeDefinition;
        this.distributionPoint = distributionPoint;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectKeyValueForSDL)) {
            return false;
        }
        ObjectKeyValueForSDL other = (ObjectKeyValueForSDL) obj;
        // Keys compare by IDs, not by object identity. A missing part counts as -1, so it equals a
        // part whose ID is -1.
        return idOf(sizeDefinition) == idOf(other.sizeDefinition)
                && idOf(distributionPoint) == idOf(other.distributionPoint);
    }

    @Override
    public int hashCode() {
        // Built from the same IDs as equals, so equal keys hash alike. For example, IDs 5 and 7
        // give 31 * 5 + 7 = 162.
        return 31 * Long.hashCode(idOf(sizeDefinition)) + Long.hashCode(idOf(distributionPoint));
    }

    /** ID of the object, -1 when it is missing. */
    private static long idOf(obvatia.bl.PersistentObject po) {
        return po != null ? po.getID() : -1;
    }

    @Override
    public String toString() {
        return "SDL " + idOf(sizeDefinition) + "/" + idOf(distributionPoint);
    }
}
