package obvatia.util;

import obvatia.bl.PersistentObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Filter sent by a grid or a service to a persistence delegate: an ordered list of conditions
 * (field, relational operator, value, boolean operator), the visible and ordered grid columns and
 * the row window to fetch. Stored per grid and user in SELECTIONCRITERIA / SELECTIONCONDITION.
 * <p>
 * Relational operators: 1 =, 2 &lt;&gt;, 3 &gt;, 4 &gt;=, 5 &lt;=, 6 &lt;, 7 LIKE %v%, 8 LIKE v%,
 * 11 upper LIKE v%, 12 upper LIKE %v%, 13 IS NULL, 14 IS NOT NULL, 15 LIKE %v, 16 upper LIKE v,
 * 17 IN (list), 18 NOT IN (list). Boolean operators: 9 AND, 10 OR.
 * <p>
 * Begin row: 0 asks for the row count only, -1 for all rows, a positive value for the rows
 * beginRow..endRow.
 */
public class SelectionCriteria extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * One condition of the criteria; the delegates read and write the fields directly.
     */
    public static class ConditionObject implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Property name as the delegate knows it, for example "customer.code"
         */
        public String field;
        /**
         * Relational operator (1 to 8, 11 to 18)
         */
        public int relOperator;
        /**
         * Compared value; a List for IN / NOT IN, null for IS NULL / IS NOT NULL
         */
        public Object value;
        /**
         * Boolean operator joining this condition to the previous one (9 AND, 10 OR)
         */
        public int boolOperator;

        public ConditionObject() {
        }

        public ConditionObject(String field, int relOperator, Object value, int boolOperator) {
            this.field = field;
            this.relOperator = relOperator;
            this.value = value;
            this.boolOperator = boolOperator;
        }

        /**
         * Copy of the condition; a list value is copied too, its elements are shared.
         */
        ConditionObject makeCopy() {
            // Only an ArrayList is copied; any other collection value stays shared between the
            // copy and the original.
            Object copiedValue = value instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) value) : value;
            return new ConditionObject(field, relOperator, copiedValue, boolOperator);
        }

        /**
         * The number of bind variables the delegates write for this condition: none for IS NULL
         * and IS NOT NULL, one per element for IN and NOT IN, one otherwise.
         */
        int getNoOfBindVariables() {
            // IS NULL and IS NOT NULL write no bind variable.
            if (relOperator == 13 || relOperator == 14) {
                return 0;
            }
            // An IN value that is not a Collection counts as one variable. For example, IN [a, b,
            // c] counts as 3.
            if ((relOperator == 17 || relOperator == 18) && value instanceof java.util.Collection) {
                return ((java.util.Collection<?>) value).size();
            }
            return 1;
        }

        @Override
        public String toString() {
            return field + " " + relOperator + " " + value + " " + boolOperator;
        }
    }

    /**
     * The order of this list is the order of the bind variables.
     */
    private ArrayList<ConditionObject> conditions = new ArrayList<ConditionObject>();

    /**
     * Indexes (0-based) of the grid columns to select
     */
    private ArrayList<Integer> visibleColumns = new ArrayList<Integer>();

    /**
     * Grid columns to order by, 1-based; a negative index orders descending
     */
    private ArrayList<Integer> orderedColumns = new ArrayList<Integer>();

    /**
     * By default all rows are fetched through the paging window (1 to Integer.MAX_VALUE), so the
     * row bounds the delegates bind always match the statement.
     */
    private int beginRow = 1;
    private int endRow = Integer.MAX_VALUE;

    /**
     * Name of the grid the criteria were saved for
     */
    private String grid;
    /**
     * Name under which the criteria were saved
     */
    private String name;
    /**
     * "Y" when the saved criteria are visible to all users
     */
    private String isGlobal;
    /**
     * Owner of the saved criteria
     */
    private long user;
    private boolean converted;

    public SelectionCriteria() {
        super();
    }

    // ------------------------------ conditions ------------------------------

    /**
     * Appends a condition.
     *
     * @param field        property name
     * @param relOperator  relational operator
     * @param value        compared value
     * @param boolOperator 9 AND / 10 OR
     */
    public void addCondition(String field, int relOperator, Object value, int boolOperator) {
        conditions.add(new ConditionObject(field, relOperator, value, boolOperator));
    }

    /**
     * Inserts a condition at the given position so that its bind variable takes that place;
     * a position outside the list appends it.
     */
    public void addCondition(String field, int relOperator, Object value, int boolOperator, int position) {
        ConditionObject co = new ConditionObject(field, relOperator, value, boolOperator);
        // position == size appends as well. A negative or too large position appends instead of
        // failing.
        if (position >= 0 && position <= conditions.size()) {
            conditions.add(position, co);
        } else {
            conditions.add(co);
        }
    }

    public void addCondition(ConditionObject co) {
        conditions.add(co);
    }

    /**
     * Appends "field = value" joined with AND.
     */
    public void addEqualCondition(String field, Object value) {
        addCondition(field, 1, value, 9);
    }

    /**
     * Removes the first condition equal in field, operators and value; nothing happens when
     * there is none.
     */
    public void removeCondition(String field, int relOperator, Object value, int boolOperator) {
        for (int i = 0; i < conditions.size(); i++) {
            ConditionObject co = conditions.get(i);
            // Objects.equals lets a null value or field match null, and list values compare by
            // content.
            if (Objects.equals(co.field, field) && co.relOperator == relOperator && co.boolOperator == boolOperator
                    && Objects.equals(co.value, value)) {
                // Only the first match goes; duplicates stay.
                conditions.remove(i);
                return;
            }
        }
    }

    /**
     * Removes this very condition object.
     */
    public void removeCondition(ConditionObject co) {
        for (int i = 0; i < conditions.size(); i++) {
            // This compares identity, so an equal copy of the condition is not removed.
            if (conditions.get(i) == co) {
                conditions.remove(i);
                return;
            }
        }
    }

    public void resetConditions() {
        conditions.clear();
    }

    /**
     * @return the first condition on the field, null when there is none
     */
    public ConditionObject getConditionForField(String field) {
        for (ConditionObject co : conditions) {
            if (Objects.equals(co.field, field)) {
                return co;
            }
        }
        return null;
    }

    /**
     * @return all conditions on the field, in their order; empty when there is none
     */
    public ArrayList<ConditionObject> getConditionsForField(String field) {
        ArrayList<ConditionObject> result = new ArrayList<ConditionObject>();
        for (ConditionObject co : conditions) {
            if (Objects.equals(co.field, field)) {
                result.add(co);
            }
        }
        return result;
    }

    /**
     * Removes the first condition on the field and returns it; null when there is none.
     * Used for pseudo conditions that steer a query instead of filtering a column.
     */
    public ConditionObject getAndRemoveCondition(String field) {
        ConditionObject co = getConditionForField(field);
        if (co != null) {
            removeCondition(co);
        }
        return co;
    }

    /**
     * @return position of the first condition on the field, -1 when there is none
     */
    public int getIndexForField(String field) {
        for (int i = 0; i < conditions.size(); i++) {
            if (Objects.equals(conditions.get(i).field, field)) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<ConditionObject> getConditions() {
        // This is the live list; changes to it change the criteria.
        return conditions;
    }

    public int getNoConditions() {
        return conditions.size();
    }

    /**
     * The number of bind variables the WHERE part built from these conditions holds, so a
     * following criteria of a group starts binding after them.
     */
    public int getNoOfConditionsUsedToBindVariables() {
        // For example, a = 1, b IN (x, y), c IS NULL gives 1 + 2 + 0 = 3.
        int count = 0;
        for (ConditionObject co : conditions) {
            count += co.getNoOfBindVariables();
        }
        return count;
    }

    public String getField(int index) {
        return conditions.get(index).field;
    }

    public int getRelOperator(int index) {
        return conditions.get(index).relOperator;
    }

    public Object getValue(int index) {
        return conditions.get(index).value;
    }

    /**
     * Replaces the compared value of the condition at the given index, for running the same
     * selection again with another value.
     */
    public void setValue(int index, Object value) {
        // Replacing an IN list with one of another size changes the bind variable count.
        conditions.get(index).value = value;
    }

    public int getBoolOperator(int index) {
        return conditions.get(index).boolOperator;
    }

    // ------------------------------ columns and rows ------------------------------

    public ArrayList<Integer> getVisibleColumns() {
        // This is the live list.
        return visibleColumns;
    }

    public void setVisibleColumns(ArrayList<Integer> visibleColumns) {
        // null is replaced by an empty list, so the getters never return null.
        this.visibleColumns = visibleColumns != null ? visibleColumns : new ArrayList<Integer>();
    }

    public ArrayList<Integer> getOrderedColumns() {
        return orderedColumns;
    }

    /**
     * null clears the ordering.
     */
    public void setOrderedColumns(ArrayList<Integer> orderedColumns) {
        this.orderedColumns = orderedColumns != null ? orderedColumns : new ArrayList<Integer>();
    }

    public int getBeginRow() {
        return beginRow;
    }

    public void setBeginRow(int beginRow) {
        // The end row is not changed here; the class comment gives the meaning of 0 and -1.
        this.beginRow = beginRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    // ------------------------------ saved criteria ------------------------------

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsGlobal() {
        return isGlobal;
    }

    public void setIsGlobal(String isGlobal) {
        this.isGlobal = isGlobal;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    /**
     * Copy with its own condition and column lists, so conditions can be added to or removed
     * from the copy without changing this criteria.
     */
    @Override
    public SelectionCriteria makeCopy() {
        // The lists are replaced after super.makeCopy, so the copy never shares them with this
        // criteria.
        SelectionCriteria copy = (SelectionCriteria) super.makeCopy();
        copy.conditions = new ArrayList<ConditionObject>(conditions.size());
        for (ConditionObject co : conditions) {
            copy.conditions.add(co.makeCopy());
        }
        // Integer elements are immutable, so copying the list is enough.
        copy.visibleColumns = new ArrayList<Integer>(visibleColumns);
        copy.orderedColumns = new ArrayList<Integer>(orderedColumns);
        return copy;
    }

    @Override
    public String toString() {
        return "SelectionCriteria" + conditions + " rows " + beginRow + ".." + endRow;
    }
}
