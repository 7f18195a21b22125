/*
 * Maps cost price list headers to table COSTPRICELIST and keeps their detail lines in step through
 * a detail delegate. create and store share bindAndRun, since CREATE puts COSTPRICELIST_ID last,
 * in the same place as STORE's where clause. The after-create and after-store hooks write the
 * details, and remove deletes the details before the header. read fills the columns after the id,
 * both for loadInfo and for getCollection. loadCostPriceListDetails loads the lines and can also
 * fill the code and description of each line's size and finishing method.
 */
package obvatia.dal.plant;

import static obvatia.dal.SqlRows.*;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of cost price lists (table COSTPRICELIST; the prices per product, size and
 * finishing method are its COSTPRICELISTDETAIL children).
 */
@Repository
public class PDCostPriceList extends PersistenceDelegate<CostPriceList> implements IPDCostPriceList {

    /**
     * Column 1 is the id; read takes columns 2 to 7 in this order.
     */
    private static final String COLUMNS = "COSTPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ";

    private IPDCostPriceListDetail pdCostPriceListDetail;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;

    public PDCostPriceList() {
        // The id is the last of the seven columns, so one binding order serves both CREATE and
        // STORE.
        CREATE = "insert into COSTPRICELIST (CODE, DESCRIPTION, PRICETYPE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, COSTPRICELIST_ID) values (" + getParams(7) + ")";
        STORE = "update COSTPRICELIST set CODE = ?, DESCRIPTION = ?, PRICETYPE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTPRICELIST_ID = ?";
        REMOVE = "delete from COSTPRICELIST where COSTPRICELIST_ID = ?";
        LOAD = "select " + COLUMNS + "from COSTPRICELIST where COSTPRICELIST_ID = ?";
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELIST where COSTPRICELIST_ID = ? for update";
    }

    @Override
    public long create(PreparedStatement stmt, CostPriceList list, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "COSTPRICELIST");
        list.setID(id);
        // The id is set on the list before binding, because bindAndRun binds getID() as the last
        // value.
        bindAndRun(stmt, list, sysUserID);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CostPriceList list, long sysUserID) throws Exception {
        if (bindAndRun(stmt, list, sysUserID) == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static int bindAndRun(PreparedStatement stmt, CostPriceList list, long sysUserID) throws SQLException {
        // active is written through yn; read treats "Y" as true and any other value as false.
        DbUtils.bind(stmt, list.getCode(), list.getDescription(), list.getPriceType(), yn(list.isActive()), sysUserID, now(), list.getID());
        // The row count is returned so that store can detect an update that matched nothing.
        return stmt.executeUpdate();
    }

    /** The detail lines are stored with the list. */
    @Override
    protected void actionsAfterCreatePO(CostPriceList list) throws ServerArchipelException {
        // The lines are stored under the list's id, which create has already set. When the details
        // are null, nothing is written.
        if (list.getAllDetails() != null) {
            pdCostPriceListDetail.storeAll(list.getID(), list.getAllDetails());
        }
    }

    @Override
    protected void actionsAfterStorePO(CostPriceList list) throws ServerArchipelException {
        // A stored list writes its lines the same way a new one does.
        actionsAfterCreatePO(list);
    }

    @Override
    public void remove(long id) throws ServerArchipelException {
        // The detail lines are removed before the header they belong to.
        pdCostPriceListDetail.removeAll(id, false);
        super.remove(id);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CostPriceList list) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, list.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            read(rs, list);
        } finally {
            DbUtils.close(rs);
        }
    }

    private static void read(ResultSet rs, CostPriceList list) throws SQLException {
        list.setCode(rs.getString(2));
        list.setDescription(rs.getString(3));
        list.setPriceType(rs.getInt(4));
        // A NULL column also reads as inactive.
        list.setActive("Y".equals(rs.getString(5)));
        list.setSystemUserID(rs.getLong(6));
        list.setTimestamp(rs.getTimestamp(7));
    }

    @Override
    public void loadDetails(CostPriceList list) throws ServerArchipelException {
        // Only the lines are loaded, without the code and description of their sizes and finishing
        // methods.
        loadCostPriceListDetails(list, false);
    }

    @Override
    public ArrayList<CostPriceList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CostPriceList> result = new ArrayList<CostPriceList>();
        try {
            String where = getSQLWhere(sc);
            // Without a where clause every list is read. Results are ordered by CODE.
            stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + "from COSTPRICELIST" + (where != null ? " where " + where : "") + " order by CODE");
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CostPriceList list = new CostPriceList(rs.getLong(1));
                read(rs, list);
                result.add(list);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("id")) return "COSTPRICELIST_ID";
        if (property.equals("code")) return "CODE";
        if (property.equals("description")) return "DESCRIPTION";
        // priceType is matched in any case, while the other properties must match exactly.
        if (property.equalsIgnoreCase("priceType")) return "PRICETYPE";
        if (property.equals("active")) return "ACTIVE";
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Loads the detail lines of the list; includeDetails also fills the code and description of
     * each line's size and finishing method in the session language.
     */
    @Override
    public void loadCostPriceListDetails(PersistentObject priceList, boolean includeDetails) throws ServerArchipelException {
        CostPriceList list = (CostPriceList) priceList;
        ArrayList<CostPriceListDetail> details = pdCostPriceListDetail.loadAll(list.getID());
        // Lines without a size or finishing method are skipped for that part. When loadAll gives
        // null, no lookups are made.
        if (includeDetails && details != null) {
            for (CostPriceListDetail detail : details) {
                if (detail.getSizeDefinition() != null) {
                    pdSizeDefinition.loadSizeDefinitionCodeAndDescription(detail.getSizeDefinition());
                }
                if (detail.getFinishingMethod() != null) {
                    pdFinishingMethod.loadFinishingMethodCodeAndDesc(detail.getFinishingMethod());
                }
            }
        }
        // The details are set even when they are null.
        list.setAllDetails(details);
    }
}
