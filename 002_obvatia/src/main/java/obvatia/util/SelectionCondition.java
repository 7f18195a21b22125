package obvatia.util;

import obvatia.bl.PersistentObject;

/**
 * One saved condition of a saved selection criteria (table SELECTIONCONDITION): the field, the
 * relational operator and the value as text.
 */
public class SelectionCondition extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * ID of the owning SELECTIONCRITERIA row
     */
    private long selectionCriteria;
    private String field;
    /**
     * Operator code as a number; the value is kept as text, whatever its type in the query.
     */
    private int operator;
    private String value;

    public SelectionCondition() {
        super();
    }

    public long getSelectionCriteria() {
        return selectionCriteria;
    }

    /**
     * This is the ID of the owning row, not the object.
     */
    public void setSelectionCriteria(long selectionCriteria) {
        this.selectionCriteria = selectionCriteria;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
