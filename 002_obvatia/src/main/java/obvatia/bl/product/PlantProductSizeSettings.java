/*
 * Holds the settings of one product size for one plant: a default stock room, a fixed-stock-room
 * flag, a maximum cart quantity and a packing amount. It is the size-level counterpart of
 * PlantProductSettings, with plain accessors and no checks.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;

/**
 * Plant Product Size Settings business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class PlantProductSizeSettings extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private StockRoom defaultStockRoom;
	private boolean fixedStockRoom;
	/**
	 * A primitive long that starts at 0 and cannot be null, unlike the Integer maxCartQty of
	 * PlantProductSettings and the int on Product.
	 */
	private long maxCartQty;
	/**
	 * A Long, so it may be null; the matching Product.packingAmount is a short with a range up to
	 * 32767.
	 */
	private Long packingAmount;
	private Plant plant;
	/**
	 * The size is referenced through a ProductSize rather than a product and size pair.
	 */
	private ProductSize productSize;

	public PlantProductSizeSettings() {
		super();
	}

	public PlantProductSizeSettings(long id) {
		super(id);
	}

	public Long getPackingAmount() {
		return packingAmount;
	}

	public void setPackingAmount(Long packingAmount) {
		this.packingAmount = packingAmount;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public ProductSize getProductSize() {
		return productSize;
	}

	public void setProductSize(ProductSize productSize) {
		this.productSize = productSize;
	}

	public long getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(long maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public StockRoom getDefaultStockRoom() {
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
