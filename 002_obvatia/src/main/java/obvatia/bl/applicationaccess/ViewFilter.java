/*
 * Stores one filter condition of a grid view: a grid column, an integer operator and the value to
 * compare with as text, kept as a child object of the view.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * View filter as loaded and stored by its persistence delegate.
 */
public class ViewFilter extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private GridColumn gridColumn;
	private GridView gridView;
	/**
	 * The operator is kept as a raw int and is not checked in this class.
	 */
	private int operator;
	/**
	 * Held as a String whatever type the column has; this class does no conversion.
	 */
	private String value;

	public ViewFilter() {
		super();
	}

	public ViewFilter(long id) {
		super(id);
	}

	/**
	 * The flag is only stored, and the setters do not update it.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GridColumn getGridColumn() {
		return gridColumn;
	}

	public void setGridColumn(GridColumn gridColumn) {
		this.gridColumn = gridColumn;
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
