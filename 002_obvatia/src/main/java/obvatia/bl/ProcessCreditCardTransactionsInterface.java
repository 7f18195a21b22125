package obvatia.bl;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.RemitBatch;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Credit card operations grouped as a method object. Calls are routed through self() so that proxy
 * advice applies.
 */
public interface ProcessCreditCardTransactionsInterface extends MethodObject {

    /**
     * 	params[0] CallbackObject cbo<br>
     * 	params[1] CreditCardTransaction cct<br>
     * 	params[2] ARTransactionType typeToCompensate<br>
     * 	params[3] String username<br>
     * 	params[4] int comGroup<br>
     * 	params[5] boolean isROC<br>
     * 	params[6] long plantID<br>
     * 	params[7] String plant
     */
    void cancelTransaction(CallbackObject cbo,
                      CreditCardTransaction cct,
                      ARTransactionType typeToCompensate,
                      String username,
                      int comGroup,
                      boolean isROC,
                      long plantID,
                      String plant) throws ServerArchipelException, ProcessCancelledException;

    /**
     * 	params[0] CallbackObject cbo
     * 	params[1] ArrayList transIDs
     * 	params[2] long Amount
     *  params[3] ArrayList bunchOfTransactions
     *  params[4] boolean writeCreditTransaction
     *  params[5] double authAmount
     *  params[6] String creditCardNo
     *  params[7] PlantProcess plantProcess
     *  params[8] String accountCode
     */
    void refundTransactions(CallbackObject cbo,
                            ArrayList<Long> transIDs,
                            long Amount,
                            ArrayList<ARTransaction> bunchOfTransactions,
                            boolean writeCreditTransaction,
                            double authAmount,
                            String creditCardNo,
                            PlantProcess plantProcess,
                            String accountCode)  throws ServerArchipelException, ProcessCancelledException;

    /**
     * 	params[0] CallbackObject cbo;
     * 	params[1] ArrayList trans;
     * 	params[2] long plantID;
     * 	params[3] RemitBatch remitB
     *  params[4] PlantProcess plantProcess
     * 	params[5] String userIP
     */

    public void resendBatch(CallbackObject cbo,
                            ArrayList<Long> trans,
                            long plantID,
                            RemitBatch remitB,
                            PlantProcess pl,
                            String userIP)
            throws ServerArchipelException, ProcessCancelledException;

    /**
     *  params[0] CallbackObject cbo;
     *  params[1] HashMap Transactions
     *  params[2] long plantID
     *  params[3] PlantProcess
     *  params[4] userIP
     *  params[5] ScheduledProcessLogFile
     * @return int
     */

    int settleTransactions(CallbackObject cbo,
                                  HashMap transactions,
                                  long plantID,
                                  PlantProcess pl,
                                  String userIP,
                                  ScheduledProcessLogFile splf) throws ServerArchipelException ;

    <T extends PersistentObject> void resetPassword(T bobject) throws ServerArchipelException ;
    
	<T extends PersistentObject> String testCredentials(T bobject) throws ServerArchipelException;
}
