package obvatia.dal;

import obvatia.util.SelectionCondition;

/**
 * Persistence delegate of the saved selection conditions (table SELECTIONCONDITION).
 */
public interface IPDSelectionCondition extends IPersistenceDelegate<SelectionCondition> {
}
