/*
 * Stores a grid view filter keyed by a component name rather than by a grid column, with its value
 * as text, kept as a child object of the view.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * View misc filter as loaded and stored by its persistence delegate.
 */
public class ViewMiscFilter extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * The component is identified only by its name; this class never checks that a component with
	 * that name exists.
	 */
	private String componentName;
	private GridView gridView;
	private String value;

	public ViewMiscFilter() {
		super();
	}

	public ViewMiscFilter(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Setting the value does not change this flag, so callers must mark their edits themselves.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
