/*
 * Holds the data of one emblem on a work order line. This covers the requested and issued
 * quantities, the product and size, the sales price, and the template line it comes from. It also
 * covers up to three lines of embroidery lettering with their flag, the placement and attachment
 * values, and a list of garment sales history IDs. Every accessor reads or writes its field
 * directly with no checks, so callers keep any ranges or links between values. The emblem points
 * back to its WorkOrderLine and carries a one-character dbFlag.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Work order line emblem of the garment module, with the values its persistence delegate loads and stores.
 */
public class WorkOrderLineEmblem extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * The requested and issued quantities are independent ints, and nothing here keeps qtyIssued
	 * at or below qtyRequested.
	 */
	private int qtyRequested;
	private Product product;
	private SizeDefinition sizeDefinition;
	private double salesPrice;
	private int qtyIssued;
	private EmblemTemplateLine emblemTemplateLine;
	private WorkOrderLine workOrderLine;
	/**
	 * The three lettering lines are separate from the embroideryLettering flag. Setting text does
	 * not set the flag, and clearing the flag leaves the text in place.
	 */
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private int attachmentBy;
	private Placement placement;
	private boolean embroideryLettering;
	/**
	 * A raw list that is empty at construction. The getter hands out this same list, so adding to
	 * it changes the emblem, and the setter may replace it with any list, null included.
	 */
	private ArrayList garmentSalesHistoryIDs = new ArrayList();
	/**
	 * A blank character until a caller sets another value.
	 */
	private char dbFlag = ' ';

	public WorkOrderLineEmblem() {
		super();
	}

	public WorkOrderLineEmblem(long id) {
		super(id);
	}

	public int getQtyRequested() {
		return qtyRequested;
	}

	public void setQtyRequested(int qtyRequested) {
		this.qtyRequested = qtyRequested;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public int getQtyIssued() {
		return qtyIssued;
	}

	public void setQtyIssued(int qtyIssued) {
		this.qtyIssued = qtyIssued;
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public int getAttachmentBy() {
		return attachmentBy;
	}

	public void setAttachmentBy(int attachmentBy) {
		this.attachmentBy = attachmentBy;
	}

	public Placement getPlacement() {
		return placement;
	}

	public void setPlacement(Placement placement) {
		this.placement = placement;
	}

	public boolean isEmbroideryLettering() {
		return embroideryLettering;
	}

	public void setEmbroideryLettering(boolean embroideryLettering) {
		this.embroideryLettering = embroideryLettering;
	}

	public ArrayList getGarmentSalesHistoryIDs() {
		return garmentSalesHistoryIDs;
	}

	public void setGarmentSalesHistoryIDs(ArrayList garmentSalesHistoryIDs) {
		this.garmentSalesHistoryIDs = garmentSalesHistoryIDs;
	}

	/**
	 * Overrides a supertype declaration and returns only the flag held on this object.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
