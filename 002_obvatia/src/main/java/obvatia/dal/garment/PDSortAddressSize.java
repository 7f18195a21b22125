/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and size definition
 * in table sortaddresspersize, storing it in the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on size definitions
 */
@Repository
public class PDSortAddressSize<T extends PersistentObject>  extends PDSortAddress<T> {

    public PDSortAddressSize() {
        super(8);
        
        // Five placeholders for the five columns, with plant and size definition bound first and
        // then sort address, user id and timestamp.
        this.CREATE = new StringBuilder("insert into sortaddresspersize (plant_id, sizedefinition_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // Here the key pair is bound after the three set values, at parameters 4 and 5.
        this.STORE = "update sortaddresspersize set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and sizedefinition_id=? ";
        // Returns sort address, user id and timestamp for one plant and size definition.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddresspersize where plant_id=? and sizedefinition_id =? ";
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
