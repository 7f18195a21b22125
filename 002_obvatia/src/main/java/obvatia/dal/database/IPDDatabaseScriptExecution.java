/*
 * Persistence delegate contract for DatabaseScriptExecution objects, adding no methods.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScriptExecution;

public interface IPDDatabaseScriptExecution
    extends obvatia
    .dal.
    IPersistenceDelegate  <DatabaseScriptExecution> {
}
