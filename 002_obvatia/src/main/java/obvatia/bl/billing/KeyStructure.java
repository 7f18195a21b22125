package obvatia.bl.billing;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a group of cost center report lines: budget code, price and packing note reference.
 * Two keys with the same three parts are equal, so the key can be used in hash tables.
 */
public class KeyStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String budget;
    private final Double price;
    private final String pnReference;

    public KeyStructure(String budget, double price, String pnReference) {
        this.budget = budget;
        this.price = Double.valueOf(price);
        this.pnReference = pnReference;
    }

    public String getBudget() {
        return budget;
    }

    public Double getPrice() {
        return price;
    }

    public String getPnReference() {
        return pnReference;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KeyStructure)) {
            return false;
        }
        KeyStructure other = (KeyStructure) obj;
        // Double.equals compares bit patterns, so prices 0.0 and -0.0 give different keys while
        // NaN matches NaN. A null budget or reference equals only another null.
        return Objects.equals(budget, other.budget) && Objects.equals(price, other.price)
                && Objects.equals(pnReference, other.pnReference);
    }

    @Override
    public int hashCode() {
        // Must hash the same three fields that equals compares, or equal keys would land in
        // different hash buckets.
        return Objects.hash(budget, price, pnReference);
    }

    @Override
    public String toString() {
        // Budget "B1", price 12.5 and reference "PN7" give "B1/12.5/PN7". A null part prints as
        // "null".
        return budget + "/" + price + "/" + pnReference;
    }
}
