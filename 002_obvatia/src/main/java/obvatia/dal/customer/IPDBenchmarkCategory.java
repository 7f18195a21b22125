package obvatia.dal.customer;

import obvatia.bl.customer.BenchmarkCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of benchmark category rows, implemented by PDBenchmarkCategory.
 */
public interface IPDBenchmarkCategory extends IPersistenceDelegate<BenchmarkCategory> {
}
