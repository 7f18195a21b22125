/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and finishing code in
 * table sortaddressperfinishingcode, storing it in the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on finishing codes
 */
@Repository
public class PDSortAddressFinishingCode<T extends PersistentObject> extends PDSortAddress<T> {

    public PDSortAddressFinishingCode() {
        super(1);

        // The getParams count of 5 matches the five listed columns, bound as plant, finishing
        // code, sort address, user id, timestamp; adding a column means raising that count too.
        this.CREATE = new StringBuilder("insert into sortaddressperfinishingcode (plant_id, finishingcode_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // Bind order differs from CREATE: the new sort address, user id and timestamp come first,
        // then the plant and finishing code key that selects the row.
        this.STORE = "update sortaddressperfinishingcode set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and finishingcode_id=? ";
        // The result columns come back as sort address, user id, timestamp.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperfinishingcode where plant_id=? and finishingcode_id=? ";

    }

    @Override
    @Deprecated
    public void store(PreparedStatement stmt, T entity, long sysUID) throws Exception {
    }

    @Override
    public long create(PreparedStatement stmt, T entity, long sysUID) throws Exception {
        return -1L;
    }

    @Override
    @Deprecated
    public void loadInfo(PreparedStatement stmt, T entity) throws Exception {
    }

}
