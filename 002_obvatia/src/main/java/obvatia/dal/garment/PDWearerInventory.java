package obvatia.dal.garment;

/**
 * SQL of the wearer inventory that other persistence delegates build into their statements.
 */
public final class PDWearerInventory {

	private PDWearerInventory() {
	}

	/**
	 * Select expression giving 'Y' when the customer has an active product list line (price list
	 * per customer) for the product of the row of the given table, 'N' otherwise. The expression
	 * takes three bind parameters, in this order: the customer ID and the date twice (active from
	 * and active until). With matchSize the line must also be for the size of the row
	 * (SIZEDEFINITION_ID), with matchFinishingMethod for its finishing method
	 * (FINISHINGMETHOD_ID).
	 */
	public static String getExistPLPCForWearerInventory(String tableAlias, boolean matchSize,
			boolean matchFinishingMethod) {
		StringBuilder sql = new StringBuilder(" case when exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC")
				.append(" where PLPC.CUSTOMER_ID = ?")
				.append(" and PLPC.DATEACTIVE <= ?")
				.append(" and PLPC.DATEINACTIVE >= ?")
				.append(" and PLPC.PRODUCT_ID = ").append(tableAlias).append(".PRODUCT_ID");
		if (matchSize) {
			sql.append(" and PLPC.SIZEDEFINITION_ID = ").append(tableAlias).append(".SIZEDEFINITION_ID");
		}
		if (matchFinishingMethod) {
			sql.append(" and PLPC.FINISHINGMETHOD_ID = ").append(tableAlias).append(".FINISHINGMETHOD_ID");
		}
		return sql.append(") then 'Y' else 'N' end ").toString();
	}
}
