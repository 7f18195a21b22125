/*
 * Reads and writes WORKFLOW rows as Workflow objects, with their descriptions handled by a
 * DescriptionObjectPDHelper bound to WORKFLOW_DESC. createOrStore writes the row and then the
 * descriptions. The actionsAfterCreatePO and actionsAfterStorePO overrides save steps,
 * business-unit links and user-group links through genericStoreAll. getCollection and
 * getAllWorkflowsForToolbar build ordered lists that include a step count, while loadInfo fills a
 * single workflow. loadDetails adds the link lists, and getWorkflowForWizardMenu combines these
 * with the steps and their dialogs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkflow extends PersistenceDelegate<Workflow> implements IPDWorkflow {

    /**
     * Helper that loads and stores descriptions by workflow ID. It is usable only after initialize
     * has set its table.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;
    private IPDWorkflowStep pdWorkflowStep;
    private IPDBusinessUnitPerWorkflow pdBusinessUnitPerWorkflow;
    private IPDUserGroupPerWorkflow pdUserGroupPerWorkflow;
    private IPDDialogs pdDialogs;


    /**
     * Only the description helper arrives through the constructor, and the SQL texts go into the
     * inherited fields.
     */
    @Autowired
    public PDWorkflow(DescriptionObjectPDHelper pdDescriptionObject){
        this.pdDescriptionObject = pdDescriptionObject;
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Runs after construction and injection, so the helper knows its table before any description
     * is loaded or stored.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("WORKFLOW_DESC");
    }

    /**
     * The sort order is appended after the criteria fragment because ORDER BY must end the
     * statement. Each row triggers its own loadDescriptions call.
     */
    @Override
    public ArrayList<Workflow> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Workflow> al = null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }
            sqlStatement = sqlStatement.concat(" order by DISPLAYSEQUENCE, CODE asc");
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                // skip the ID column, it has already been read
                index++;
                Workflow workflow= new Workflow(id);
                workflow.setCode(rs.getString(index++));
                workflow.setDisplaySequence(rs.getInt(index++));
                // Anything other than "Y", including null, reads as inactive.
                workflow.setActive("Y".equals(rs.getString(index++)));
                workflow.setSystemUserID(rs.getLong(index++));
                workflow.setTimestamp(rs.getTimestamp(index++));
                // Column 7 is the step count from the correlated subquery.
                workflow.setNumberOfSteps(rs.getShort(index++));
                workflow.setAllDescriptions(pdDescriptionObject.loadDescriptions(workflow.getID()));

                al.add(workflow);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {

            DbUtils.close(rs, stmt);

        }

        return al;
    }

    /**
     * The LOAD text has no step-count column, so numberOfSteps is not set here. Reading starts at
     * column 2 because the ID is already known. A missing row throws NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Workflow workflow) throws Exception {
        int index = 1;
        ResultSet rs = null;

        try {

            stmt.setLong(1, workflow.getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 2;

                workflow.setCode(rs.getString(index++));
                workflow.setDisplaySequence(rs.getInt(index++));
                workflow.setActive("Y".equals(rs.getString(index++)));
                workflow.setSystemUserID(rs.getLong(index++));
                workflow.setTimestamp(rs.getTimestamp(index++));
                workflow.setAllDescriptions(pdDescriptionObject.loadDescriptions(workflow.getID()));

            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } finally {

            DbUtils.close(rs);

        }
    }

    /**
     * Uses only the workflow ID and fills the business-unit and user-group lists. Steps are not
     * loaded here.
     */
    @Override
    public void loadDetails(Workflow workflow) throws ServerArchipelException {
        workflow.setBusinessUnitsPerWorkflow(pdBusinessUnitPerWorkflow.getBusinessUnitPerWorkflow(workflow.getID()));
        workflow.setUserGroupsPerWorkflow(pdUserGroupPerWorkflow.getUserGroupsPerWorkflow(workflow.getID()));
    }

    /**
     * On create, the ID comes from getTableNextID for "WORKFLOW" and is written back into the
     * workflow before binding, so the descriptions and later child saves use it. If that fails, it
     * is rethrown as an SQLException with a resource-bundle message. Insert binds ID, code,
     * sequence, active, user and now at 1–6. Update binds code through now at 1–5 and the ID at 6.
     * The method returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, Workflow workflow, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "WORKFLOW");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            workflow.setID(id);
            stmt.setLong(1, workflow.getID());
            // Moves index to 2 so that the code binds right after the ID.
            index += 1;
        }

        stmt.setString(index++, workflow.getCode());
        stmt.setInt(index++, workflow.getDisplaySequence());
        stmt.setString(index++, workflow.isActive()?"Y":"N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if (!createOperation) {
            stmt.setLong(index++, workflow.getID());
        }

        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // Descriptions are written only after the main row succeeds, so a failed update leaves
        // them untouched.
        pdDescriptionObject.storeDescriptions(workflow.getID(), sysUserID, workflow.getAllDescriptions());

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, Workflow workflow, long sysUserID) throws Exception {
        return createOrStore(stmt, workflow, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Workflow workflow, long sysUserID) throws Exception {
        createOrStore(stmt, workflow, sysUserID, false);
    }

    /**
     * Null or empty lists are skipped. Each step is given this workflow before saving so that it
     * refers to the new ID assigned in createOrStore.
     */
    @Override
    protected void actionsAfterCreatePO(Workflow workflow) throws ServerArchipelException {
        if(workflow.getWorkflowSteps()!=null && workflow.getWorkflowSteps().size()>0) {
            for (WorkflowStep workflowStep : workflow.getWorkflowSteps()) {
                workflowStep.setWorkflow(workflow);
            }

            genericStoreAll(workflow.getID(), workflow.getWorkflowSteps().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
        if(workflow.getBusinessUnitsPerWorkflow()!=null && workflow.getBusinessUnitsPerWorkflow().size()>0) {
            genericStoreAll(workflow.getID(), workflow.getBusinessUnitsPerWorkflow().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
        if(workflow.getUserGroupsPerWorkflow()!=null && workflow.getUserGroupsPerWorkflow().size()>0) {
            genericStoreAll(workflow.getID(), workflow.getUserGroupsPerWorkflow().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
    }

    /**
     * Same steps as after a create, so a store saves child lists of the same kinds.
     */
    @Override
    protected void actionsAfterStorePO(Workflow workflow) throws ServerArchipelException {
        if(workflow.getWorkflowSteps()!=null && workflow.getWorkflowSteps().size()>0) {
            for (WorkflowStep workflowStep : workflow.getWorkflowSteps()) {
                workflowStep.setWorkflow(workflow);
            }

            genericStoreAll(workflow.getID(), workflow.getWorkflowSteps().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
        if(workflow.getBusinessUnitsPerWorkflow()!=null && workflow.getBusinessUnitsPerWorkflow().size()>0) {
            genericStoreAll(workflow.getID(), workflow.getBusinessUnitsPerWorkflow().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
        if(workflow.getUserGroupsPerWorkflow()!=null && workflow.getUserGroupsPerWorkflow().size()>0) {
            genericStoreAll(workflow.getID(), workflow.getUserGroupsPerWorkflow().stream().collect(Collectors.toCollection(ArrayList::new)));
        }
    }
    // - - - - - - - - SQL Scripts - - - - - - - -

    private static String getSQLSelectAll() {

        // The subquery counts the steps for each workflow through the alias W. "where 0 = 0" lets
        // getCollection append conditions with AND.
        return " select WORKFLOW_ID, " +
                "       CODE, " +
                "       DISPLAYSEQUENCE, " +
                "       ACTIVE, " +
                "       SYSTEMUSER_ID, " +
                "       timestamp, " +
                "       (select count(1) " +
                "          from WORKFLOWSTEP WS " +
                "         where WS.WORKFLOW_ID = W.WORKFLOW_ID) " +
                "  from WORKFLOW W " +
                " where 0 = 0 ";
    }

    private static String getSQLSelectOneRecord() {
        return " select WORKFLOW_ID, CODE, DISPLAYSEQUENCE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP " +
                " from WORKFLOW " +
                " where WORKFLOW_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into WORKFLOW " +
                " (WORKFLOW_ID, CODE, DISPLAYSEQUENCE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( " + getParams(6) +  " )";
    }

    private static String getSQLUpdate() {
        return " update WORKFLOW " +
                " set " +
                " CODE = ?, DISPLAYSEQUENCE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where WORKFLOW_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from WORKFLOW" +
                " where WORKFLOW_ID = ? ";
    }

    /**
     * Only "active" has a mapping. Any other name throws IllegalArgumentException, and a null name
     * throws NullPointerException from equals.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if(property.equals("active")) {
            return "ACTIVE";
        }

        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * On an empty table max returns SQL NULL, which getInt reads as 0, so the result is 0 both
     * then and when the highest sequence is 0.
     */
    @Override
    public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int sequence = 0;
        try{
            Connection con = Transaction.getConnection();
            String sqlStatement = " select max(WF.DISPLAYSEQUENCE) from WORKFLOW WF";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()){
                sequence = rs.getInt(1);
            }
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }
        finally{
            DbUtils.close(rs, stmt);
        }

        return sequence;
    }

    /**
     * Loads in a fixed order: the row, then the link lists, then the steps. The steps must be
     * present before the loop can look up their dialogs.
     */
    @Override
    public Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException {
        Workflow workflow = new Workflow(workflowID);

        loadInfo(workflow);

        loadDetails(workflow);

        workflow.setWorkflowSteps(pdWorkflowStep.loadAll(workflowID, true));

        for(WorkflowStep step : workflow.getWorkflowSteps()){
            Dialogs dialog = null;

            // step type 1 is a dialog step, 4 a report step
            if(step.getStepType() == 1){
                dialog = step.getDialog().getDialog();
            }else if(step.getStepType() == 4){
                dialog = step.getReport().getDialog();
            }

            // Steps of any other type have no dialog, so nothing more is loaded for them.
            if(dialog != null) {
                genericLoadInfo(dialog);
                pdDialogs.loadInfoFromLicense(dialog);
            }
        }

        return workflow;
    }

    /**
     * A workflow is listed only if it is active and linked both to the given business unit and to
     * the given user group. Rows are mapped exactly as in getCollection, including the step count
     * and the per-row description load.
     */
    @Override
    public ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Workflow> al = null;

        try {
            String sqlStatement =
                    "select WF.WORKFLOW_ID,\n" +
                    "       WF.CODE,\n" +
                    "       WF.DISPLAYSEQUENCE,\n" +
                    "       WF.ACTIVE,\n" +
                    "       WF.SYSTEMUSER_ID,\n" +
                    "       WF.TIMESTAMP,\n" +
                    "       (select count(1)\n" +
                    "          from WORKFLOWSTEP WS\n" +
                    "         where WS.WORKFLOW_ID = WF.WORKFLOW_ID)\n" +
                    "  from WORKFLOW WF, BUSINESSUNITPERWORKFLOW BUWF, USERGROUPPERWORKFLOW UGWF\n" +
                    " where WF.WORKFLOW_ID = BUWF.WORKFLOW_ID\n" +
                    "   and WF.WORKFLOW_ID = UGWF.WORKFLOW_ID\n" +
                    "   and BUWF.BUSINESSUNIT_ID = ?\n" +
                    "   and UGWF.USERGROUP_ID = ?\n" +
                    "   and WF.ACTIVE = ?\n" +
                    " order by WF.DISPLAYSEQUENCE, WF.CODE asc\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            stmt.setLong(2, userGroupID);
            // Binds "Y" so that only active workflows are returned.
            stmt.setString(3, "Y");

            rs = stmt.executeQuery();
            al = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                // skip the ID column, it has already been read
                index++;
                Workflow workflow= new Workflow(id);
                workflow.setCode(rs.getString(index++));
                workflow.setDisplaySequence(rs.getInt(index++));
                workflow.setActive("Y".equals(rs.getString(index++)));
                workflow.setSystemUserID(rs.getLong(index++));
                workflow.setTimestamp(rs.getTimestamp(index++));
                workflow.setNumberOfSteps(rs.getShort(index++));
                workflow.setAllDescriptions(pdDescriptionObject.loadDescriptions(workflow.getID()));

                al.add(workflow);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {

            DbUtils.close(rs, stmt);

        }

        return al;
    }
}
