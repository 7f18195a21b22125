/*
 * Holds one supply chain rule. It records what the rule is attached to (a stockroom, a stockroom
 * product and a per-item stock definition) and carries a definition level, grade category and
 * specific rule level. It also names preferred internal and external suppliers and has int fields
 * for purchasing and fixed suppliers. It implements IPOChild through a char flag so it can be
 * tracked as a child record. No method checks that the attachment fields agree with the level
 * values.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * Supply chain rules of the garment module, with the values its persistence delegate loads and stores.
 */
public class SupplyChainRules extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private StockRoom stockroom;
	private StockRoomProduct stockroomProduct;
	private StockDefinitionPerItem stockDefinitionPerItem;
	/**
	 * definitionLevel and specificRuleLevel are plain ints; which of stockroom, stockroomProduct
	 * and stockDefinitionPerItem should be filled for a given level is not checked here.
	 */
	private int definitionLevel;
	private int gradeCategory;
	/**
	 * An int, not a StockRoom reference; its values are interpreted outside this class.
	 */
	private int purchasingStockroom;
	private Supplier preferredInternalSupplier;
	private Supplier preferredExternalSupplier;
	/**
	 * These ints sit next to the Supplier references, default to 0, and are not changed by setting
	 * a preferred supplier.
	 */
	private int fixedInternalSupplier;
	private int fixedExternalSupplier;
	private int specificRuleLevel;
	private char dbFlag = ' ';

	public SupplyChainRules() {
		super();
	}

	public SupplyChainRules(long id) {
		super(id);
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public StockRoomProduct getStockroomProduct() {
		return stockroomProduct;
	}

	public void setStockroomProduct(StockRoomProduct stockroomProduct) {
		this.stockroomProduct = stockroomProduct;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}

	public int getDefinitionLevel() {
		return definitionLevel;
	}

	public void setDefinitionLevel(int definitionLevel) {
		this.definitionLevel = definitionLevel;
	}

	public int getGradeCategory() {
		return gradeCategory;
	}

	public void setGradeCategory(int gradeCategory) {
		this.gradeCategory = gradeCategory;
	}

	public int getPurchasingStockroom() {
		return purchasingStockroom;
	}

	public void setPurchasingStockroom(int purchasingStockroom) {
		this.purchasingStockroom = purchasingStockroom;
	}

	public Supplier getPreferredInternalSupplier() {
		return preferredInternalSupplier;
	}

	public void setPreferredInternalSupplier(Supplier preferredInternalSupplier) {
		this.preferredInternalSupplier = preferredInternalSupplier;
	}

	public Supplier getPreferredExternalSupplier() {
		return preferredExternalSupplier;
	}

	public void setPreferredExternalSupplier(Supplier preferredExternalSupplier) {
		this.preferredExternalSupplier = preferredExternalSupplier;
	}

	public int getFixedInternalSupplier() {
		return fixedInternalSupplier;
	}

	public void setFixedInternalSupplier(int fixedInternalSupplier) {
		this.fixedInternalSupplier = fixedInternalSupplier;
	}

	public int getFixedExternalSupplier() {
		return fixedExternalSupplier;
	}

	public void setFixedExternalSupplier(int fixedExternalSupplier) {
		this.fixedExternalSupplier = fixedExternalSupplier;
	}

	public int getSpecificRuleLevel() {
		return specificRuleLevel;
	}

	public void setSpecificRuleLevel(int specificRuleLevel) {
		this.specificRuleLevel = specificRuleLevel;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
