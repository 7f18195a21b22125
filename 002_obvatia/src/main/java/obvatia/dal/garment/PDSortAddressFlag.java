/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and flag in table
 * sortaddressperflag, filling the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on flags
 */
@Repository
public class PDSortAddressFlag<T extends PersistentObject> extends PDSortAddress<T> {

    public PDSortAddressFlag() {
        super(2);
        
        // The count passed to getParams equals the five named columns; the key pair plant and flag
        // is bound before sort address, user id and timestamp.
        this.CREATE = new StringBuilder("insert into sortaddressperflag (plant_id, flag_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // The key moves to the end here: parameters 1 to 3 set the row's values, and parameters 4
        // and 5 are plant and flag.
        this.STORE = "update sortaddressperflag set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and flag_id=? ";
        // Select result order is sort address, user id, timestamp.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperflag where plant_id=? and flag_id=? ";
    }

    @Override
    public void store(PreparedStatement stmt, T entity, long sysUID) throws Exception {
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

}
