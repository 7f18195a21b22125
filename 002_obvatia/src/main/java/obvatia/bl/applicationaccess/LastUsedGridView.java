package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Last used grid view as loaded and stored by its persistence delegate.
 */
public class LastUsedGridView extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Grid and view are set separately; nothing here checks that the view belongs to the grid.
	 */
	private Grid grid;
	private GridView view;

	public LastUsedGridView() {
		super();
	}

	public LastUsedGridView(long id) {
		super(id);
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public GridView getView() {
		return view;
	}

	public void setView(GridView view) {
		this.view = view;
	}

}
