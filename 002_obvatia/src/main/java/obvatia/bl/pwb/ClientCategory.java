/*
 * Holds a client category: a code, a description and its list of per-inventory-category entries.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Category of clients of a residential customer, with capped amounts per inventory category.
 */
public class ClientCategory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String categoryCode;
	private String description;
	/**
	 * Created with the object, so it is never null from construction. There is no setter, so
	 * entries are added or removed through the list the getter returns, which is this field
	 * itself.
	 */
	private ArrayList<ClientCategoryInventory> allInventories = new ArrayList<>();

	public ClientCategory() {
		super();
	}

	public ClientCategory(long id) {
		super(id);
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<ClientCategoryInventory> getAllInventories() {
		return allInventories;
	}
}
