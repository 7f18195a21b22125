/*
 * Builds the insert, update and select SQL for this class in table foldingprogramdefinition, where
 * the stored value is the foldingprogram column keyed by plant, finishing method and product.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

/**
 * Data access class for folding programs depending on product and finishing method
 */
@Repository
public class PDSortAddressProductFinishingMethod<T extends PersistentObject> extends PDSortAddress<T> {

    public PDSortAddressProductFinishingMethod() {
        super(5);
        
        // Seven placeholders match seven columns; unlike the sibling classes, the insert also
        // carries foldingprogramdefinition_id as its last parameter.
        this.CREATE = new StringBuilder("insert into foldingprogramdefinition (plant_id, finishingmethod_id, product_id, foldingprogram, systemuser_id, timestamp, foldingprogramdefinition_id) values (")
                .append(getParams(7))
                .append(")")
                .toString();
        // The three key columns follow the three set values, so plant, finishing method and
        // product are parameters 4, 5 and 6, and the id column is not part of the match.
        this.STORE = "update foldingprogramdefinition set foldingprogram=?, systemuser_id=?, timestamp=? where plant_id=? and finishingmethod_id=? and product_id=? ";
        // Returns folding program, user id and timestamp, in that order.
        this.LOAD = "select foldingprogram, systemuser_id, timestamp from foldingprogramdefinition where plant_id=? and finishingmethod_id=? and product_id = ? ";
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
