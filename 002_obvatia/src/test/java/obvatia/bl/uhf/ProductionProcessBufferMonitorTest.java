/*
 * Builds one plant with two active buffers and one inactive buffer, then stores four item stays,
 * all in the washing buffer, with entry times set relative to one instant taken at setup. The
 * first test reads the monitor view with an empty filter. The second reads it with a product
 * filter, then fetches the buffer details under a nested session of the plant. The details call
 * goes through InTransaction, which is registered as a bean on first use so that its transaction
 * annotation is applied. The expected counts follow from the four stays: three are still in the
 * buffer and one has left.
 */
package obvatia.bl.uhf;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dto.uhf.BufferSizeTrendGraphValueDTO;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;
import obvatia.dto.uhf.InfluxOutfluxGraphValueDTO;
import obvatia.dto.uhf.ProductionProcessBufferDTO;
import obvatia.dto.uhf.ProductionProcessBufferDetailsDTO;
import obvatia.dto.uhf.TimeInBufferGraphDTO;

import org.junit.BeforeClass;
import org.springframework.context.support.GenericApplicationContext;
import org.junit.Test;

/**
 * G26: the UHF monitor (on the server, through the UHF manager that opens a session of the plant) shows the active buffers of
 * the plant's production process by sequence number, each with the items in it now and the trend
 * of the last hours; the monitor's filter narrows the items; the details of a buffer give its
 * top products, the time the items are in it and the items that came and went.
 */
public class ProductionProcessBufferMonitorTest {

    /**
     * PLANT, WASH and SHIRT share one number, as do DRY and TROUSERS; each is a key of a different
     * table.
     */
    private static final long PLANT = 4600801L;
    private static final long WASH = 4600801L;
    private static final long DRY = 4600802L;
    private static final long SHIRT = 4600801L;
    private static final long TROUSERS = 4600802L;
    /**
     * One hour in milliseconds, the unit of the entry and exit times.
     */
    private static final long HOUR = 3600000L;

    private static UhfMgr uhfMgr;

    /** Runs a call in a transaction of its own, as the monitor's calls run. */
    @AbsTransactional(doCommit = true)
    public static class InTransaction {
        /**
         * Returns the callable's result unchanged, so the only effect of this bean is the
         * transaction around the call.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    /** The runner, registered once as a bean of the server context so that the transaction aspect applies. */
    private static synchronized InTransaction inTransaction() {
        // Cast needed for registerBean; the containsBean check lets the second test reuse the bean
        // registered by the first.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        return (InTransaction) context.getBean(InTransaction.class.getName());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Taken once, so all four stays are placed relative to the same moment.
        long now = System.currentTimeMillis();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'A4UHF', 'A4 UHF plant', 1, 'Y', 1,"
                    + " CURRENT_TIMESTAMP)", PLANT);
            buffer(con, WASH, "A4WASH", 1, "Y");
            buffer(con, DRY, "A4DRY", 2, "Y");
            // Sequence 3 but inactive, so the monitor must leave it out.
            buffer(con, 4600803L, "A4OLD", 3, "N");
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'A4SHIRT')", SHIRT);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'A4TROUSERS')", TROUSERS);
            TestServer.update(con, "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (?, 1, 'Shirt')", SHIRT);
            // 30 minutes in the buffer: counted in the 0-1h bucket.
            stay(con, 4600811L, SHIRT, now - HOUR / 2, null);
            // Two hours and one minute: counted in the 2-4h bucket.
            stay(con, 4600812L, SHIRT, now - 2 * HOUR - 60000, null);
            // Ten hours: counted in 8-24h and inside the day's trend, yet absent from its first
            // value.
            stay(con, 4600813L, TROUSERS, now - 10 * HOUR, null);
            // Entered one hour ago and left 20 minutes ago: counted as one influx and one outflux,
            // but no longer in the buffer.
            stay(con, 4600814L, TROUSERS, now - HOUR, now - HOUR / 3);
        }
        uhfMgr = Main.getBean(UhfMgr.class);
    }

    @Test
    public void activeBuffersAreShownBySequenceWithTheirItemsAndTrend() throws Exception {
        Map<Integer, List<ProductionProcessBufferDTO>> buffers = uhfMgr.findProductionProcessBuffersPerPlant(PLANT, new FilterOptionsMonitorSelectionDTO());
        // The key set is copied into a TreeSet so the printed order is fixed.
        assertEquals("the inactive buffer is left out", "[1, 2]", new java.util.TreeSet<Integer>(buffers.keySet()).toString());
        ProductionProcessBufferDTO wash = buffers.get(1).get(0);
        assertEquals("A4WASH", wash.getProductionProcessBuffer().getCode());
        // The three stays without an exit time; the one that exited is not counted.
        assertEquals(3, wash.getNumberOfItemsInBuffer());
        assertEquals(-1, wash.getReaderStatus());
        List<BufferSizeTrendGraphValueDTO> trend = wash.getBufferSizeTrendGraphValues();
        // No hours set in the filter gives 24 values, the last being now and the first a day ago,
        // before any of the entries.
        assertEquals("one value per hour of the last day", 24, trend.size());
        assertEquals("in the buffer now", 3, trend.get(23).getQuantity());
        assertEquals("nothing was in it a day ago", 0, trend.get(0).getQuantity());

        ProductionProcessBufferDTO dry = buffers.get(2).get(0);
        // No stay was stored in the drying buffer, yet its trend still has 24 values, all zero.
        assertEquals(0, dry.getNumberOfItemsInBuffer());
        assertEquals("a buffer without scans gets a flat trend", 24, dry.getBufferSizeTrendGraphValues().size());
        assertEquals(0, dry.getBufferSizeTrendGraphValues().stream().mapToInt(BufferSizeTrendGraphValueDTO::getQuantity).sum());
    }

    @Test
    public void filterNarrowsTheItemsAndTheDetailsCountProductsTimesAndFlow() throws Exception {
        FilterOptionsMonitorSelectionDTO trousers = new FilterOptionsMonitorSelectionDTO();
        trousers.setProductID(TROUSERS);
        trousers.setNumberOfHours(12);
        ProductionProcessBufferDTO wash = uhfMgr.findProductionProcessBuffersPerPlant(PLANT, trousers).get(1).get(0);
        // Of the two trousers stays only the one without an exit time is still in the buffer.
        assertEquals(1, wash.getNumberOfItemsInBuffer());
        assertEquals("one value per hour of the filter", 12, wash.getBufferSizeTrendGraphValues().size());

        // The details need a session of the plant; ending it in finally keeps a failed call from
        // leaving the session in place for other tests.
        AppServer.startNestedSession(AppServer.getInstance().createDummySession(new obvatia.bl.plant.Plant(PLANT)));
        ProductionProcessBufferDetailsDTO details;
        try {
            // An empty filter, so the details cover all four stays rather than only trousers.
            details = inTransaction().run(() -> Main.getBean(UhfService.class).getProductionProcessBufferDetails(PLANT, WASH,
                    new FilterOptionsMonitorSelectionDTO()));
        } finally {
            AppServer.endNestedSession();
        }
        assertEquals(2, details.getProductsPerProcessBuffer().size());
        // The shirt is the product with two items still in the buffer and has a description in
        // language 1.
        assertEquals("A4SHIRT|Shirt|2", details.getProductsPerProcessBuffer().get(0).getProductCode() + "|"
                + details.getProductsPerProcessBuffer().get(0).getProductDescription() + "|" + details.getProductsPerProcessBuffer().get(0).getQuantity());
        StringBuilder times = new StringBuilder();
        for (TimeInBufferGraphDTO time : details.getTimeInBufferGraphValues()) {
            times.append(time.getTimeInterval()).append('=').append(time.getQuantity()).append(' ');
        }
        // Only the three items still in the buffer are placed in buckets: 30 minutes, 2h01 and
        // 10h, giving 1, 1 and 1; each bucket is followed by a space.
        assertEquals("0-1h=1 1-2h=0 2-4h=1 4-8h=0 8-24h=1 >24h=0 ", times.toString());
        int influx = 0;
        int outflux = 0;
        for (InfluxOutfluxGraphValueDTO flow : details.getInfluxOutfluxGraphValues()) {
            influx += flow.getInflux();
            outflux += flow.getOutflux();
        }
        // All four stays entered within the window; only the one with an exit time left.
        assertEquals("4 came, 1 went", "4/1", influx + "/" + outflux);
    }

    /**
     * Each buffer belongs to PLANT and gets its code plus " buffer" as its description.
     */
    private static void buffer(Connection con, long id, String code, int sequence, String active) throws Exception {
        TestServer.update(con, "insert into PRODUCTIONPROCESSBUFFER (PRODUCTIONPROCESSBUFFER_ID, PLANT_ID, CODE, DESCRIPTION, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID,"
                + " TIMESTAMP) values (?, ?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)", id, PLANT, code, code + " buffer", sequence, active);
    }

    /**
     * Each stay is placed in the washing buffer; a null exit time means the item is still in it.
     */
    private static void stay(Connection con, long item, long product, long entry, Long exit) throws Exception {
        TestServer.update(con, "insert into UNIQUEITEMBUFFERINFO (UNIQUEITEMBUFFERINFO_ID, UNIQUEITEM_LINK_ID, PRODUCTIONPROCESSBUFFER_ID, PLANT_ID, PRODUCT_LINK_ID,"
                + " ENTRYTIMESTAMP, EXITTIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)", item, item, WASH, PLANT, product, new Timestamp(entry),
                exit == null ? null : new Timestamp(exit));
    }
}
