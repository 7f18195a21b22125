/*
 * Declares persistence for WearerBudgetTransaction records: budget updates on issue, saving
 * through a caller-supplied statement, batch handling for a plant process, moving records between
 * wearer employments, and counting them.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;

/**
 * Persistence delegate for WearerBudgetTransaction, implemented by PDWearerBudgetTransaction.
 */
public interface IPDWearerBudgetTransaction extends IPersistenceDelegate<WearerBudgetTransaction> {

	public void updateBudgetForIssue(long wearerEmploymentID, long productID, long workOrderNumber, int wearerGarmentBudgetValue, int actualBudget, int actualReserved, int quantity, boolean unique) throws ServerArchipelException;

	/**
	 * Unlike the other methods here, this declares plain Exception, so callers need a broad catch.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	public void processWearerBudget(PlantProcess plantprocess) throws ServerArchipelException;

	/**
	 * Both employment IDs are long, so swapping source and target still compiles.
	 */
	public void moveWearerBudget(long oldWearerEmploymentID, long newWearerEmploymentID) throws ServerArchipelException;

	public int getNumberWearerBudgetTransRecords(long weID) throws ServerArchipelException;
}
