package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: returns booked on the outstanding unrelated loans of a customer and saved at once through
 * the delivery manager, as the unrelated loans screen does. Ids 8500501...
 */
public class UnrelatedLoansTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500501, 8500501, 'Loans')");
        for (long id = 8500501; id <= 8500502; id++) {
            // Both loans start with 10 delivered and nothing returned, so both are outstanding.
            TestServer.update("insert into UNRELATEDLOAN (UNRELATEDLOAN_ID, CUSTOMER_ID, REFERENCENUMBER, STARTDATE, DELIVEREDQTY, RETURNEDQTY, "
                    + "CORRECTEDRETURNEDQTY, BILLEDFORLOSSQTY, SYSTEMUSER_ID, TIMESTAMP) values (?, 8500501, 'EVENT', DATE '2026-03-02', 10, 0, 0, 0, "
                    + "1, CURRENT_TIMESTAMP)", id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static ArrayList outstanding() throws Exception {
        // The loans start on 2 March, after the 1 March date passed here.
        return mgr.getAllUnrelatedLoans(8500501, true, Date.valueOf("2026-03-01").getTime(), null);
    }

    /**
     * The job: the returned quantities entered on both loans are stored; the loan returned in
     * full is no longer outstanding, the partly returned one still is.
     */
    @Test
    public void returnsAreSavedAndFullyReturnedLoanIsSettled() throws Exception {
        ArrayList loans = outstanding();
        assertEquals(2, loans.size());
        for (Object o : loans) {
            UnrelatedLoan loan = (UnrelatedLoan) o;
            // Loan 8500501 gets all 10 back. Loan 8500502 gets 4 of 10, leaving 6 out.
            loan.setReturnedQty(loan.getID() == 8500501 ? 10 : 4);
            loan.setReturnDate(Date.valueOf("2026-03-09"));
        }
        // Both loans are saved in one call, as the screen does.
        mgr.saveAllUnrelatedLoans(loans);

        // The column comes back as a Number whose exact type depends on the database, so it is
        // compared as an int.
        assertEquals(4, ((Number) TestServer.query("select RETURNEDQTY from UNRELATEDLOAN where UNRELATEDLOAN_ID = ?", 8500502)).intValue());
        assertEquals(Date.valueOf("2026-03-09"), TestServer.query("select RETURNDATE from UNRELATEDLOAN where UNRELATEDLOAN_ID = ?", 8500501));
        ArrayList left = outstanding();
        // Only the partly returned loan is still outstanding.
        assertEquals(1, left.size());
        assertEquals(8500502L, ((UnrelatedLoan) left.get(0)).getID());
    }
}
