package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 standard deliveries: the contract manager gives the transport article marked as default (the
 * one a standard delivery without its own article is packed in), with its volume factor, fill
 * percentage and the description in the session's language (the first by code when several are
 * marked). Ids 93100...
 */
public class DefaultTransportArticleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Only 93101 is marked 'Y'. 93100 is a non-default row that must not be returned.
            st.executeUpdate("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, VOLUMEFACTOR, MAXFILLPERCENTAGE, DEFAULTTRANSPORTARTICLE) "
                    + "values (93100, 'CONCART', 1.5, 90, 'N')");
            st.executeUpdate("insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, VOLUMEFACTOR, MAXFILLPERCENTAGE, DEFAULTTRANSPORTARTICLE) "
                    + "values (93101, '0CONBAG', 0.25, 80, 'Y')");
            // One description for every language, so the session's language finds "Laundry bag"
            // whichever it is.
            st.executeUpdate("insert into TRANSPORTARTICLE_DESC (TRANSPORTARTICLE_ID, LANGUAGE_ID, DESCRIPTION) "
                    + "select 93101, LANGUAGE_ID, 'Laundry bag' from LANGUAGES");
        }
    }

    @AfterClass
    public static void endSession() {
        // Leaves the nested session opened in startServer.
        AppServer.endNestedSession();
    }

    @Test
    public void defaultTransportArticleIsFound() throws Exception {
        TransportArticle ta = (TransportArticle) Main.getBean(IContractMgr.class).getDefaultTransportArticle();
        assertEquals(93101L, ta.getID());
        assertEquals("0CONBAG", ta.getCode());
        assertEquals(0.25, ta.getVolumeFactor(), 0.0001);
        assertEquals(80, ta.getMaxFillPercentage());
        assertEquals("Laundry bag", ta.getDescriptionUserLang());
    }
}
