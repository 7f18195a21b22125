/*
 * Checks workflow storage through the plant manager as a remote client would use it. Setup starts
 * the server on a port, seeds a user with a hashed password, a workstation, two business units and
 * a user group, then logs in over the remote bridge and binds a plant manager proxy to the
 * returned session id. Tests create workflows whose unit and group children carry a db flag: 'I'
 * to insert and 'D' to delete. Each test reloads the workflow after saving and compares the units'
 * codes.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: a workflow is offered to business units and user groups: a client (remote bridge, logged-in
 * session) stores the workflow with its units and groups through the generic calls of the plant
 * manager, reads it back with them and takes a business unit off it.
 */
public class WorkflowTest {

    /**
     * USER, BU and GROUP share one number in different tables; the workstation row reuses USER as
     * its id.
     */
    private static final long USER = 4600101L;
    private static final long BU = 4600101L;
    private static final long BU2 = 4600102L;
    private static final long GROUP = 4600101L;

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the SHA-256 hash of the user id with "pw-a4", the password
            // the login below supplies.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, 'A4WFUSER', 'A4WFUSER', 'A4 workflows', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", USER, ABSEncryptionSHA256.hash(USER, "pw-a4"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'A4WF-WS', 'A4 station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) values (?, 'A4BU1', 'A4 unit one')", BU);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) values (?, 'A4BU2', 'A4 unit two')", BU2);
            TestServer.update(con, "insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, SINGLETASK, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'A4GROUP', 'A4 drivers', 'Y', 'N', 1, CURRENT_TIMESTAMP)", GROUP);
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy carries no session id; the session it returns is what later calls are
        // bound to.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("A4WFUSER", "pw-a4", false, "A4WF-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IPlantMgr.class, session.getSessionUUID());
    }

    @Test
    public void workflowIsStoredWithItsUnitsAndGroupsAndAUnitIsTakenOff() throws Exception {
        Workflow workflow = new Workflow();
        workflow.setCode("A4WF1");
        workflow.setDisplaySequence(7);
        workflow.setActive(true);
        // BU2 is added before BU, yet the read-back lists A4BU1 first, so stored units do not come
        // back in insertion order.
        workflow.getBusinessUnitsPerWorkflow().add(unit(BU2));
        workflow.getBusinessUnitsPerWorkflow().add(unit(BU));
        UserGroupPerWorkflow group = new UserGroupPerWorkflow();
        group.setUserGroup(new UserGroup(GROUP));
        group.setDbFlag('I');
        workflow.getUserGroupsPerWorkflow().add(group);
        long id = mgr.genericCreate(workflow);

        Workflow read = mgr.genericLoad(id, Workflow.class);
        assertEquals("A4WF1", read.getCode());
        assertEquals("A4BU1,A4BU2", codes(read.getBusinessUnitsPerWorkflow()));
        assertEquals(1, read.getUserGroupsPerWorkflow().size());
        assertEquals("A4GROUP", read.getUserGroupsPerWorkflow().get(0).getUserGroup().getGroupName());

        // Takes the unit off by workflow id and unit id, without a full update of the workflow.
        mgr.removeBusinessUnitPerWorkflow(id, BU2);
        assertEquals("A4BU1", codes(mgr.genericLoad(id, Workflow.class).getBusinessUnitsPerWorkflow()));
    }

    @Test
    public void storingTheWorkflowAddsAndDeletesOnlyTheMarkedUnitsAndGroups() throws Exception {
        Workflow workflow = new Workflow();
        workflow.setCode("A4WF2");
        workflow.setActive(true);
        workflow.getBusinessUnitsPerWorkflow().add(unit(BU));
        long id = mgr.genericCreate(workflow);

        Workflow read = mgr.genericLoad(id, Workflow.class);
        // unchanged units stay, a marked one is added, a unit that is not on the workflow is taken off without error
        read.getBusinessUnitsPerWorkflow().add(unit(BU2));
        UserGroupPerWorkflow group = new UserGroupPerWorkflow();
        group.setUserGroup(new UserGroup(GROUP));
        group.setDbFlag('I');
        read.getUserGroupsPerWorkflow().add(group);
        mgr.genericUpdate(read);
        // Business unit 1 is not on this workflow, and removing it must neither fail nor touch the
        // stored units.
        mgr.removeBusinessUnitPerWorkflow(id, 1L);
        read = mgr.genericLoad(id, Workflow.class);
        assertEquals("A4BU1,A4BU2", codes(read.getBusinessUnitsPerWorkflow()));
        assertEquals(1, read.getUserGroupsPerWorkflow().size());

        // a unit marked deleted goes, the other one stays
        BusinessUnitPerWorkflow first = read.getBusinessUnitsPerWorkflow().get(0);
        first.setDbFlag('D');
        read.getUserGroupsPerWorkflow().get(0).setDbFlag('D');
        mgr.genericUpdate(read);
        read = mgr.genericLoad(id, Workflow.class);
        assertEquals("A4BU2", codes(read.getBusinessUnitsPerWorkflow()));
        assertTrue(read.getUserGroupsPerWorkflow().isEmpty());
    }

    /**
     * Builds a child that holds only a unit reference by id, flagged 'I' so that saving the
     * workflow inserts it.
     */
    private static BusinessUnitPerWorkflow unit(long id) {
        BusinessUnitPerWorkflow unit = new BusinessUnitPerWorkflow();
        unit.setBusinessUnit(new BusinessUnit(id));
        unit.setDbFlag('I');
        return unit;
    }

    private static String codes(ArrayList<BusinessUnitPerWorkflow> units) {
        StringBuilder sb = new StringBuilder();
        for (BusinessUnitPerWorkflow unit : units) {
            // A comma is added before every code except the first, so two units give
            // "A4BU1,A4BU2".
            sb.append(sb.length() > 0 ? "," : "").append(unit.getBusinessUnit().getCode());
        }
        return sb.toString();
    }

    /**
     * Wraps the bridge in a dynamic proxy of the requested interface; each call goes through
     * RemoteBridgeProxy to bridge::invoke and carries sessionUUID, which is null only for the
     * login proxy.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
