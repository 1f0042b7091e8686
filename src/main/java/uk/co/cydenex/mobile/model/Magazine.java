/*
 * Holds one catalogue title as public fields that can be read and written directly or through the
 * getters and setters. Those accessors only get or assign, with no checks and no copies, so
 * setCategories keeps the caller's list itself. The issue, price and update fields have no
 * accessors, so other code sets them directly, and they stay null or zero until it does.
 */
package uk.co.cydenex.mobile.model;

import java.io.Serializable;
import java.util.List;

/**
 * A catalogue title with its current and next issue, single-issue price and the
 * IssueListManager UPDATE_ flags that say what still needs fetching.
 */
public class Magazine implements Serializable {

	public int id;
	public String title;
	public String description;
	public int frequency;
	public String imageWebPath;
	public List<Category> categories;

	public Issue currentIssue;
	public Issue nextIssue;
	public double issueprice;
	public int update_issues;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getImageWebPath() {
		return imageWebPath;
	}

	public void setImageWebPath(String imageWebPath) {
		this.imageWebPath = imageWebPath;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
}
