package uk.co.cydenex.mobile.model;

import java.util.ArrayList;

/**
 * A catalogue category; top-level ones have no parent, and order is their place in the feed.
 */
public class Category {

	private int id;
	private String name;
	private Category parentCategory;
	private ArrayList<Category> children;
	public int order;

	public Category() {}

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Category getParentCategory() {
		return parentCategory;
	}

	public void setParentCategory(Category parentCategory) {
		this.parentCategory = parentCategory;
	}

	/**
	 * Null for a category without children.
	 */
	public ArrayList<Category> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<Category> children) {
		this.children = children;
	}

	/**
	 * Creates the list on first use, so this never returns null.
	 */
	public ArrayList<Category> getChildrenNotEmpty() {
		if (children == null)
			children = new ArrayList<Category>();
		return children;
	}

	@Override
	public String toString() {
		return id + " - " + name;
	}
}
