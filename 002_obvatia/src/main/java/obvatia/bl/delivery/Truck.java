/*
 * Persistent truck record with a code, a description, its plant and the stock room and location
 * tied to it, plus the same one-character database flag the child rows of this package use. Stock
 * room and location are separate references, and nothing here keeps them consistent with each
 * other.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;

/**
 * Truck of a plant, with the stock room (location) holding the goods loaded on it.
 */
public class Truck extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private Plant plant;
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;
	/**
	 * The flag starts as a single space, as in StockCountDevice, and is stored unchecked.
	 */
	private char dbFlag = ' ';

	public Truck() {
		super();
	}

	public Truck(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Builds a truck with only its ID and code. Plant, stock room and location stay null and the
	 * flag keeps its default.
	 */
	public Truck(long id, String code) {
		super(id);
		this.code = code;
	}
}
