/*
 * Builds the insert, update and select SQL for sort addresses kept per plant, size definition and
 * product in table sortaddressperproductsize, assigned to the inherited CREATE, STORE and LOAD
 * fields.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for sort addresses depending on product and size
 */
@Repository
public class PDSortAddressProductSize<T extends PersistentObject>  extends PDSortAddress<T>  {

    public PDSortAddressProductSize() {
        super(7); 
        
        // Six columns and six placeholders; the key is bound as plant, size definition, product,
        // and that same key order is used in the update and the select.
        this.CREATE = new StringBuilder("insert into sortaddressperproductsize (plant_id, SIZEDEFINITION_ID, product_id, sortaddress, systemuser_id, timestamp) values (")
                .append(getParams(6))
                .append(")")
                .toString();
        // Parameters 1 to 3 are the new sort address, user id and timestamp; parameters 4 to 6 are
        // the three-part key.
        this.STORE = "update sortaddressperproductsize set sortaddress=?, systemuser_id=?, timestamp=? where plant_id = ? and SIZEDEFINITION_ID = ? and product_id=? ";
        // Yields sort address, user id and timestamp for the matching row.
        this.LOAD = "select sortaddress, systemuser_id, timestamp from sortaddressperproductsize where plant_id=? AND SIZEDEFINITION_ID = ? and product_id=? ";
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
