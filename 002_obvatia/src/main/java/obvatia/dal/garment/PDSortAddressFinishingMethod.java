/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and finishing method
 * in table sortaddressperfinishingmeth, assigned to the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on finishing methods
 */
@Repository
public class PDSortAddressFinishingMethod<T extends PersistentObject>  extends PDSortAddress<T>{

    public PDSortAddressFinishingMethod() {
        super(4);
        
        // Five placeholders for five columns, bound in the order plant, finishing method, sort
        // address, user id, timestamp.
        this.CREATE = new StringBuilder("insert into sortaddressperfinishingmeth (plant_id, finishingmethod_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // Unlike the insert, the values to change are bound first and the two key columns last, so
        // parameters 4 and 5 are plant and finishing method.
        this.STORE = "update sortaddressperfinishingmeth set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and finishingmethod_id=? ";
        // Reads one row by the same plant and finishing method key, giving sort address, user id
        // and timestamp in that order.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperfinishingmeth where plant_id=? and finishingmethod_id=? ";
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
