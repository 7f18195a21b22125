package obvatia.util;

import java.util.ArrayList;

/**
 * Several selection criteria joined by one boolean operator; each member becomes a parenthesized
 * part of the WHERE clause, for example "( a AND b ) OR ( c )". The group's own condition list
 * stays empty.
 */
public class SelectionCriteriaGroup extends SelectionCriteria {

    private static final long serialVersionUID = 1L;

    /**
     * Members may be null; counting skips them, and copying keeps them as null.
     */
    private ArrayList<SelectionCriteria> allSelectionCriteria = new ArrayList<SelectionCriteria>();

    /**
     * 9 AND / 10 OR
     */
    private int booleanOperator = 9;

    /**
     * @param booleanOperator 9 AND / 10 OR, joins the members
     */
    public SelectionCriteriaGroup(int booleanOperator) {
        super();
        // The operator is stored unchecked; only 9 and 10 have a meaning.
        this.booleanOperator = booleanOperator;
    }

    public SelectionCriteriaGroup(int booleanOperator, SelectionCriteria... members) {
        this(booleanOperator);
        for (SelectionCriteria sc : members) {
            addSelectionCriteria(sc);
        }
    }

    public void addSelectionCriteria(SelectionCriteria sc) {
        allSelectionCriteria.add(sc);
    }

    public SelectionCriteria[] getAllSelectionCriteria() {
        // The array is new, but the members are the same objects.
        return allSelectionCriteria.toArray(new SelectionCriteria[allSelectionCriteria.size()]);
    }

    public int getBooleanOperator() {
        return booleanOperator;
    }

    public void setBooleanOperator(int booleanOperator) {
        this.booleanOperator = booleanOperator;
    }

    /**
     * The bind variables of all members, in member order.
     */
    @Override
    public int getNoOfConditionsUsedToBindVariables() {
        // The group's own conditions are not counted, only those of its members.
        int count = 0;
        for (SelectionCriteria sc : allSelectionCriteria) {
            if (sc != null) {
                count += sc.getNoOfConditionsUsedToBindVariables();
            }
        }
        return count;
    }

    /**
     * Copies the members as well.
     */
    @Override
    public SelectionCriteriaGroup makeCopy() {
        SelectionCriteriaGroup copy = (SelectionCriteriaGroup) super.makeCopy();
        copy.allSelectionCriteria = new ArrayList<SelectionCriteria>(allSelectionCriteria.size());
        for (SelectionCriteria sc : allSelectionCriteria) {
            // Each member's own makeCopy runs, so a nested group is copied as a group with its
            // members.
            copy.allSelectionCriteria.add(sc != null ? sc.makeCopy() : null);
        }
        return copy;
    }
}
