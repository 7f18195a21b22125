/*
 * Builds the insert, update and select SQL for sort addresses kept per plant and product in table
 * sortaddressperproduct, storing it in the inherited CREATE, STORE and LOAD fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on products
 */
@Repository
public class PDSortAddressProduct<T extends PersistentObject> extends PDSortAddress<T> {

    public PDSortAddressProduct() {
        super(6);
        
        // Five columns with five placeholders, bound as plant, product, sort address, user id,
        // timestamp; the column list and the getParams count must change together.
        this.CREATE = new StringBuilder("insert into sortaddressperproduct (plant_id, product_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(5))
                .append(")")
                .toString();
        // The set values take parameters 1 to 3, so the plant and product key is bound as
        // parameters 4 and 5, the reverse of the insert.
        this.STORE = "update sortaddressperproduct set sortaddress=?, systemuser_id=?, timestamp=? where plant_id=? and product_id=? ";
        // Returns sort address, user id and timestamp for one plant and product.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperproduct where plant_id=? and product_id=? ";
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
