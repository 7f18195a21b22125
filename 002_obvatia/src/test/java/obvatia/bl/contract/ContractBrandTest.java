/*
 * Runs the contract manager against the test database inside a nested server session and checks
 * its results through the manager itself or through direct SQL. The setup inserts contract 4300001
 * with two active emblem templates, two wearer functions and three contract customers, the last of
 * which ended on 2021-12-31. The tests then create, offer, link and delete brands, wearer
 * functions and quality groups. The static manager and the rows from setup are shared by every
 * test. Tests that need a clean contract use their own contract ids, so counts on contract 4300001
 * stay the same whatever order the tests run in.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 brands of a contract: the brands, the emblem templates and wearer functions linked to a brand,
 * the wearer functions of the contract, and its quality-management groups with their contract
 * customers and product limits, through the contract manager in a server session. Ids 4300000...,
 * codes C4*.
 */
public class ContractBrandTest {

    /**
     * The contract inserted in setup, which most calls pass as the parent id.
     */
    private static final long CONTRACT = 4300001L;

    /**
     * Fetched once in setup after the session is started, then shared by all tests.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be running before a session can be nested on its server session, and the
        // business unit is given before any manager call.
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        inBusinessUnit();
        // Customer links 4300041 to 4300043 are only ids here; the quality group test relies on
        // 4300033 having ended before any date it checks.
        sql("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (4300001, 'C4BR', 'Brand contract')",
                "insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, CONTRACT_ID, CODE, DESCRIPTION, ACTIVE) values (4300011, 4300001, 'C4ET1', 'Logo', 'Y')",
                "insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, CONTRACT_ID, CODE, DESCRIPTION, ACTIVE) values (4300012, 4300001, 'C4ET2', 'Name', 'Y')",
                "insert into WEARERFUNCTION (WEARERFUNCTION_ID, CODE, DESCRIPTION) values (4300021, 'C4WF1', 'Cook')",
                "insert into WEARERFUNCTION (WEARERFUNCTION_ID, CODE, DESCRIPTION) values (4300022, 'C4WF2', 'Nurse')",
                "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                        + "values (4300031, 4300001, 4300041, DATE '2020-01-01', DATE '2099-12-31')",
                "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                        + "values (4300032, 4300001, 4300042, DATE '2020-01-01', DATE '2099-12-31')",
                "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                        + "values (4300033, 4300001, 4300043, DATE '2020-01-01', DATE '2021-12-31')");
    }

    @AfterClass
    public static void endSession() {
        // The business unit set by inBusinessUnit stays on the server session after this.
        AppServer.endNestedSession();
    }

    /**
     * Runs the statements one by one on a single connection; the first failing statement throws,
     * the rest are not run, and the exception fails the calling test.
     */
    static void sql(String... statements) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Reads the first column of the first row, so callers pass count(*) queries, which always
     * return exactly one row.
     */
    static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** A client session works in a business unit: the price helper reads the settings of its plant. */
    static void inBusinessUnit() throws Exception {
        // A unit that is already set is kept; only when none is set does the session get unit 1
        // with plant 1 coded P1.
        if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
            BusinessUnit bu = new BusinessUnit(1L);
            Plant plant = new Plant(1L);
            plant.setCode("P1");
            bu.setPlant(plant);
            AppServer.getInstance().getServerSession().setBusinessUnit(bu);
        }
    }

    /**
     * Unlike count, an empty result gives null instead of failing.
     */
    static Object value(String sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Builds a function for the shared contract with rule 999, which the second test shows is
     * stored as NULL.
     */
    private static ContractWearerFunction wearerFunction(long wearerFunctionID) {
        ContractWearerFunction cwf = new ContractWearerFunction();
        cwf.setContractID(CONTRACT);
        cwf.setWearerFunction(new WearerFunction(wearerFunctionID));
        cwf.setCompliancyRule(999);
        return cwf;
    }

    @Test
    public void brandGetsEmblemTemplatesAndWearerFunctionsOfItsContract() throws Exception {
        ContractBrand brand = new ContractBrand();
        brand.setContractID(CONTRACT);
        brand.setCode("C4B1");
        brand.setDescription("Kitchen");
        // The returned id is the new row's key and becomes the brand id for every later call.
        long brandID = mgr.genericCreate(brand);
        assertTrue(brandID > 0);
        ArrayList<ContractBrand> brands = mgr.getContractBrandsForContract(CONTRACT);
        assertEquals(1, brands.size());
        assertEquals("Kitchen", brands.get(0).getDescription());

        // both templates are offered; the first is linked and is offered no more
        ArrayList<ContractEmbTempBrand> templates = mgr.getAvailableContractEmblemTemplatesForBrand(CONTRACT, brandID);
        // The offer lists the templates by code, C4ET1 before C4ET2.
        assertEquals(Arrays.asList("C4ET1", "C4ET2"), Arrays.asList(templates.get(0).getContractEmbTemp().getCode(), templates.get(1).getContractEmbTemp().getCode()));
        // Creating an offered link entry is what takes its template out of the next offer.
        mgr.genericCreate(templates.get(0));
        templates = mgr.getAvailableContractEmblemTemplatesForBrand(CONTRACT, brandID);
        assertEquals(1, templates.size());
        // The entry still offered carries the template's own id 4300012, so offered entries take
        // the id of the template they would link.
        assertEquals(4300012L, templates.get(0).getID());
        assertEquals(1, mgr.genericLoadAll(brandID, ContractEmbTempBrand.class).size());
        // a contract customer of the brand is offered the brand's templates only
        sql("insert into CONTRACTCUSTOMERBRAND (CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID) values (4300031, " + brandID + ")");
        SelectionCriteria sc = new SelectionCriteria();
        // With contract customer 4300031 linked to the brand, this filter narrows the contract's
        // two templates to the one linked to the brand.
        sc.addCondition("CONTRACT", 1, CONTRACT, 9);
        sc.addCondition("FILTERFORCONTRACTCUSTOMERBRAND", 1, 4300031L, 9);
        ArrayList<ContractEmbTemp> ofBrand = mgr.genericGetAll(sc, ContractEmbTemp.class);
        assertEquals(1, ofBrand.size());
        assertEquals("C4ET1", ofBrand.get(0).getCode());

        // the contract's wearer functions, then the one linked to the brand
        long cookID = mgr.genericCreate(wearerFunction(4300021L));
        mgr.genericCreate(wearerFunction(4300022L));
        ArrayList<ContractWearerFunction> functions = mgr.getAvailableContractWearerFunctions(CONTRACT);
        assertEquals(2, functions.size());
        // Cook comes first in the list of the contract's functions.
        assertEquals("Cook", functions.get(0).getWearerFunction().getDescription());
        ArrayList<ContractWearerFuncBrand> offered = mgr.getAvailableContractWearerFunctionsForBrand(CONTRACT, brandID);
        assertEquals(2, offered.size());
        // Linking the first offered entry leaves only C4WF2 offered.
        mgr.genericCreate(offered.get(0));
        offered = mgr.getAvailableContractWearerFunctionsForBrand(CONTRACT, brandID);
        assertEquals(1, offered.size());
        assertEquals("C4WF2", offered.get(0).getContractWearerFunction().getWearerFunction().getCode());
        // The stored link reports the id of the contract wearer function it links, not an id of
        // its own.
        assertEquals(cookID, mgr.genericLoadAll(brandID, ContractWearerFuncBrand.class).get(0).getID());

        // a link is removed by itself, the brand takes its remaining links with it
        mgr.genericChildDelete(mgr.genericLoadAll(brandID, ContractWearerFuncBrand.class).get(0), ContractWearerFuncBrand.class);
        // With its only link removed, both functions are offered to the brand again.
        assertEquals(2, mgr.getAvailableContractWearerFunctionsForBrand(CONTRACT, brandID).size());
        mgr.genericDelete(brandID, ContractBrand.class);
        assertTrue(mgr.getContractBrandsForContract(CONTRACT).isEmpty());
        // Deleting the brand also removed its template link created above, so none is left in the
        // table.
        assertEquals(0L, count("select count(*) from CONTRACTEMBTEMPBRAND where CONTRACTBRAND_ID = " + brandID));
    }

    @Test
    public void wearerFunctionKeepsItsCompliancyRuleAndGoesWithItsLinks() throws Exception {
        ContractWearerFunction cwf = wearerFunction(4300022L);
        // A separate contract id keeps these functions out of the first test's count of two
        // functions on the shared contract.
        cwf.setContractID(4300002L);
        long id = mgr.genericCreate(cwf);
        // 999 stands for no rule: stored as NULL and read back as 999; a real rule is kept
        assertEquals(1L, count("select count(*) from CONTRACTWEARERFUNCTION where COMPLIANCYRULE is null and CONTRACTWEARERFUNCTION_ID = " + id));
        assertEquals(999, mgr.genericLoad(id, ContractWearerFunction.class).getCompliancyRule());
        // Sets rule 2 on the functions of contract 4300002, which turns the stored NULL into a
        // real rule.
        mgr.updateCompliancyRuleForWearerFunctions(4300002L, 2);
        assertEquals(2, mgr.genericLoad(id, ContractWearerFunction.class).getCompliancyRule());

        // a function without wearer function is not offered for copying to customers
        ContractWearerFunction empty = new ContractWearerFunction();
        empty.setContractID(4300002L);
        mgr.genericCreate(empty);
        // Two functions now exist on contract 4300002, but only the one with a wearer function is
        // offered.
        assertEquals(1, mgr.getAvailableContractWearerFunctions(4300002L).size());

        // A customer copy of the function is inserted directly, so the delete below has a
        // dependent row to remove.
        sql("insert into CONTRACTWEARERFUNCCUST (CONTRACTWEARERFUNCTION_ID, WEARERFUNCTION_ID) values (" + id + ", 4300022)");
        // Deleting the contract function also removed its customer copy, as the count of zero
        // shows.
        mgr.genericDelete(id, ContractWearerFunction.class);
        assertEquals(0L, count("select count(*) from CONTRACTWEARERFUNCCUST where CONTRACTWEARERFUNCTION_ID = " + id));
    }

    @Test
    public void customerAddedToContractGetsTheWearerFunctionsItLacks() throws Exception {
        // The customer already owns a function coded C4WF2 with its own description, which is the
        // same code as the contract's nurse.
        sql("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (4300003, 'C4WFC', 'Function contract', DATE '2026-01-01', DATE '2099-12-31')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (4300044, 4300044, 'C4 canteen', 4300044)",
                "insert into WEARERFUNCTION (WEARERFUNCTION_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (4300023, 4300044, 'C4WF2', 'Own nurse')");
        ContractWearerFunction cook = wearerFunction(4300021L);
        cook.setContractID(4300003L);
        ContractWearerFunction nurse = wearerFunction(4300022L);
        nurse.setContractID(4300003L);
        mgr.genericCreate(cook);
        mgr.genericCreate(nurse);

        Contract contract = new Contract(4300003L);
        contract.setStartDate(java.sql.Date.valueOf("2026-01-01"));
        contract.setEndDate(java.sql.Date.valueOf("2099-12-31"));
        ContractCustomer customer = new ContractCustomer();
        customer.setCustomer(new obvatia.bl.customer.Customer(4300044L));
        // Adds the one customer to contract 4300003 with COPY_ALL; a contract customer row for it
        // is checked next.
        mgr.processAddCustomersToContract(null, contract, Arrays.asList(customer), null, -1, -1, 0, null, 0, null, 0, null, 0, null,
                ProcessAddCustomerToContract.COPY_ALL, null);
        assertEquals(1L, count("select count(*) from CONTRACTCUSTOMER where CONTRACT_ID = 4300003 and CUSTOMER_LINK_ID = 4300044"));
        // the customer had a nurse already: only the cook is made, with the contract function's code and description
        assertEquals(1L, count("select count(*) from WEARERFUNCTION where CUSTOMER_ID = 4300044 and CODE = 'C4WF1' and DESCRIPTION = 'Cook'"));
        // The total is two, the customer's own nurse plus the new cook, so the code already
        // present is not copied again.
        assertEquals(2L, count("select count(*) from WEARERFUNCTION where CUSTOMER_ID = 4300044"));
    }

    @Test
    public void productLimitOfAQualityGroupIsDeleted() throws Exception {
        sql("insert into CONTRACTQMGROUP (CONTRACTQMGROUP_ID, CONTRACT_ID, CODE, DESCRIPTION) values (4300061, 4300001, 'C4QL', 'Limit group')",
                "insert into CONTRACTPRODUCTQMGLIMIT (CONTRACTPRODUCTQMGLIMIT_ID, CONTRACTQMGROUP_ID, CONTRACTPRODUCT_ID, MAXBILLINGQUANTITY) "
                        + "values (4300062, 4300061, 4300063, 5)");
        // The group is loaded so that its limit list can be replaced before the update.
        ContractQM qm = mgr.genericLoad(4300061L, ContractQM.class);
        ContractProductQMGLimit limit = new ContractProductQMGLimit(4300062L);
        limit.setContractQM(qm);
        limit.setContractProduct(new ContractProduct(4300063L));
        limit.setMaxBillingQuantity(5);
        // The 'D' flag on a limit in the group's list makes genericUpdate delete its row, as the
        // count of zero shows.
        limit.setDbFlag('D');
        qm.setContractProducts(new ArrayList<ContractProductQMGLimit>(Arrays.asList(limit)));
        mgr.genericUpdate(qm);
        assertEquals(0L, count("select count(*) from CONTRACTPRODUCTQMGLIMIT where CONTRACTPRODUCTQMGLIMIT_ID = 4300062"));
    }

    @Test
    public void productLimitsOfAQualityGroupAreLoadedByTheGroupAlone() throws Exception {
        // The limit here points at contract product 4300073, which points at product 4300075 and
        // product group 4300074; each of these rows is inserted here.
        sql("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (4300074, 'C4PG')",
                "insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE, PRODUCTGROUP_ID) values (4300075, 'C4PR', 1, 4300074)",
                "insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (4300073, 4300001, 4300075)",
                "insert into CONTRACTQMGROUP (CONTRACTQMGROUP_ID, CONTRACT_ID, CODE, DESCRIPTION) values (4300071, 4300001, 'C4QA', 'Load group')",
                "insert into CONTRACTPRODUCTQMGLIMIT (CONTRACTPRODUCTQMGLIMIT_ID, CONTRACTQMGROUP_ID, CONTRACTPRODUCT_ID, MAXBILLINGQUANTITY) "
                        + "values (4300072, 4300071, 4300073, 7)");
        // Limits are loaded with the group id as the parent id; only the limit with id 4300072 and
        // quantity 7 comes back.
        ArrayList<ContractProductQMGLimit> limits = mgr.genericLoadAll(4300071L, ContractProductQMGLimit.class);
        assertEquals(1, limits.size());
        assertEquals(4300072L, limits.get(0).getID());
        assertEquals(7, limits.get(0).getMaxBillingQuantity());
    }

    @Test
    public void qualityGroupTakesActiveContractCustomersWithoutGroup() throws Exception {
        ContractQM qm = new ContractQM();
        qm.setContractID(CONTRACT);
        qm.setCode("C4QM");
        qm.setDescription("Quality group");
        // customer 4300033's contract ended: only the two active customers are offered
        ArrayList<ContractCustomerQM> offered = mgr.getAvailableContractCustomersForQM(CONTRACT, 0);
        assertEquals(2, offered.size());
        ContractCustomerQM member = offered.get(0);
        // The 'I' flag makes genericCreate insert this member together with the new group.
        member.setDbFlag('I');
        qm.setContractCustomers(new ArrayList<ContractCustomerQM>(Arrays.asList(member)));
        long qmID = mgr.genericCreate(qm);

        assertTrue(mgr.existCustomersUsingQM(qmID));
        // The id after the new group has no customers using it.
        assertFalse(mgr.existCustomersUsingQM(qmID + 1));
        offered = mgr.getAvailableContractCustomersForQM(CONTRACT, qmID);
        assertEquals(1, offered.size());
        assertEquals(4300032L, offered.get(0).getID());
        // A customer offered for an existing group carries that group's id.
        assertEquals(qmID, offered.get(0).getContractQMID());
        ContractQM loaded = mgr.genericLoad(qmID, ContractQM.class);
        assertEquals(1, loaded.getContractCustomers().size());
        // Customer link 4300041 shows that the member taken from the offer was contract customer
        // 4300031.
        assertEquals(4300041L, loaded.getContractCustomers().get(0).getCustomer().getID());
    }
}
