/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and washing process
 * in table sortaddressperwashprocess, assigned to the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortAddressWashProcess<T extends PersistentObject> extends PDSortAddress<T> {
    public PDSortAddressWashProcess() {
        super(9);
        
        // The column count and the getParams argument are both 5, bound as plant, washing process,
        // sort address, user id, timestamp.
        this.CREATE = new StringBuilder("insert into sortaddressperwashprocess (plant_id, washingprocess_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // The update puts the set values first, so plant and washing process become parameters 4
        // and 5.
        this.STORE = "update sortaddressperwashprocess set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and washingprocess_id=? ";
        // The row comes back as sort address, user id, timestamp.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperwashprocess where plant_id=? and washingprocess_id =? ";
    }

    @Override
    @Deprecated
    public long create(PreparedStatement stmt, T entity, long sysUID) throws Exception {
        return -1L;
    }

    @Override
    @Deprecated
    public void loadInfo(PreparedStatement stmt, T entity) throws Exception {
    }

    @Override
    @Deprecated
    public void store(PreparedStatement stmt, T entity, long sysUID) throws Exception {
    }
}
