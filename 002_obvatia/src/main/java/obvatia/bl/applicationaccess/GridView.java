/*
 * Describes a view of a Grid on top of what PersistentObjectDesc provides. It records the view's
 * owner, whether it is shared and whether all rows load automatically. It also keeps three lists:
 * columns, filters and miscellaneous filters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Grid view as loaded and stored by its persistence delegate.
 */
public class GridView extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private Grid grid;
	private SysUserProfile ownerUser;
	/**
	 * The three lists start empty, so their getters return null only after a setter has stored
	 * null. They are raw ArrayLists, so element types are not checked.
	 */
	private ArrayList viewColumns = new ArrayList();
	private ArrayList viewFilters = new ArrayList();
	private ArrayList viewMiscFilter = new ArrayList();
	private boolean autoLoadAllRows;
	private boolean shared;

	public GridView() {
		super();
	}

	public GridView(long id) {
		super(id);
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public SysUserProfile getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(SysUserProfile ownerUser) {
		this.ownerUser = ownerUser;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller alter this view directly.
	 */
	public ArrayList getViewColumns() {
		return viewColumns;
	}

	public void setViewColumns(ArrayList viewColumns) {
		this.viewColumns = viewColumns;
	}

	public ArrayList getViewFilters() {
		return viewFilters;
	}

	public void setViewFilters(ArrayList viewFilters) {
		this.viewFilters = viewFilters;
	}

	public ArrayList getViewMiscFilter() {
		return viewMiscFilter;
	}

	public void setViewMiscFilter(ArrayList viewMiscFilter) {
		this.viewMiscFilter = viewMiscFilter;
	}

	public boolean isAutoLoadAllRows() {
		return autoLoadAllRows;
	}

	public void setAutoLoadAllRows(boolean autoLoadAllRows) {
		this.autoLoadAllRows = autoLoadAllRows;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

}
