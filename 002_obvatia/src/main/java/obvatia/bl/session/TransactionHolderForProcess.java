/*
 * Runs a plant process inside a committing transaction and remembers that transaction so a later
 * call can abort it. runProcessWithinTrans must run first, or abortTransaction has nothing to
 * abort. The prototype scope gives each bean lookup a fresh holder, so one stored transaction is
 * not shared between processes.
 */
package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.AbsServerTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/*
 * Runs a plant process within its own transaction and keeps that transaction,
 * so that it can be aborted later through abortTransaction().
 */
@Service
@Scope("prototype")
public class TransactionHolderForProcess {

	private ApplicationAccessService applicationAccessService;
	private Transaction transOfTheProcess;
	
	@AbsServerTransactional(doCommit = true)
	public long runProcessWithinTrans(PlantProcess plantprocess, boolean rescheduleProcess, String reference, String comment) throws Exception
	{
		// Captured before delegating, so the transaction stays reachable after this call returns.
		transOfTheProcess = AppServer.getCurrentTransaction();
		return applicationAccessService.runProcessWithinTrans(plantprocess, rescheduleProcess, reference, comment);
	}

	public void abortTransaction(){
		// Does nothing when no process has been run through this holder yet.
		if (transOfTheProcess != null) {
			TransactionHelper transactionHelper = Main.getBean(TransactionHelper.class);
			transactionHelper.abortTransaction(transOfTheProcess);
		}
	}
}
