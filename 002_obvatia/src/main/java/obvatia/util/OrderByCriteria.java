package obvatia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Sort keys requested for a query: each entry names a column and its direction ("ASC" or
 * "DESC"). The delegate takes out the keys it knows and writes them into its ORDER BY.
 */
public class OrderByCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One sort key; the delegates read the fields directly.
     */
    public static class OrderByObject implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Column, for example "ASP.DELIVERYDAYS"
         */
        public String field;
        /**
         * Direction written after the column, "ASC" or "DESC"
         */
        public Object value;

        public OrderByObject() {
        }

        public OrderByObject(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    /**
     * Kept in insertion order. The same column may appear more than once.
     */
    private ArrayList<OrderByObject> conditions = new ArrayList<OrderByObject>();

    /**
     * Appends a sort key.
     *
     * @param field     column
     * @param direction "ASC" or "DESC"
     */
    public void addCondition(String field, Object direction) {
        // Neither the column nor the direction is checked here.
        conditions.add(new OrderByObject(field, direction));
    }

    /**
     * @return the first key on the column, null when there is none
     */
    public OrderByObject getConditionForField(String field) {
        for (OrderByObject o : conditions) {
            // Objects.equals lets a null field match a null column.
            if (Objects.equals(o.field, field)) {
                return o;
            }
        }
        return null;
    }

    public void removeCondition(OrderByObject condition) {
        for (int i = 0; i < conditions.size(); i++) {
            // Compares by identity, so only the very object returned by getConditionForField is
            // removed, and only its first occurrence.
            if (conditions.get(i) == condition) {
                conditions.remove(i);
                return;
            }
        }
    }
}
