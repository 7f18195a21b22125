/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and reason code in
 * table sortaddressperreasoncode, filling the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on reason codes
 */
@Repository
public class PDSortAddressReasonCode<T extends PersistentObject>  extends PDSortAddress<T>{

    public PDSortAddressReasonCode() {
        super(10);
        
        // The getParams count of 5 equals the listed columns, bound as plant, reason code, sort
        // address, user id, timestamp.
        this.CREATE = new StringBuilder("insert into sortaddressperreasoncode (plant_id, reasoncode_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // The order here is values first and key last, so plant is parameter 4 and reason code
        // parameter 5, unlike the insert where they are 1 and 2.
        this.STORE = "update sortaddressperreasoncode set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and reasoncode_id=? ";
        // Result columns are sort address, user id, timestamp.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperreasoncode where plant_id=? and reasoncode_id=? ";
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
