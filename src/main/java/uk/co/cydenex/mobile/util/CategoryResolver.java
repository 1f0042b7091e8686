/*
 * Maps integer ids to Category objects. The mapped resolver walks a category tree depth-first at
 * construction and stores every node, children included, in a TreeMap keyed by id. The refreshing
 * subclass handles a miss by fetching a new category list from the JSON connector once, rebuilding
 * the map from it, and retrying the lookup. After that, it reports any miss as a
 * NullPointerException rather than returning null.
 */
package uk.co.cydenex.mobile.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;

public abstract class CategoryResolver{
	/* ****************** CategoryResolver Abstract Class ****************** */

	public abstract Category getCategory(int id);

	/* ****************** MappedSetCategoryResolver Class ****************** */
	
	public static class MappedSetCategoryResolver extends CategoryResolver{
		TreeMap<Integer, Category> map;
		
		public MappedSetCategoryResolver(Collection<Category> cats) {
			map = new TreeMap<Integer, Category>();
			indexCategories(cats);
		}
		public MappedSetCategoryResolver() {}
		
		protected void indexCategories(Collection<Category> cats) {
			for(Category c : cats) {
				// A later category with the same id replaces the earlier one, and recursion only
				// follows non-null child collections.
				map.put(c.getId(), c);
				if(c.getChildren() != null)
					indexCategories(c.getChildren());
			}
		}
		
		@Override
		public Category getCategory(int id) {
			return map.get(id);
		}
	}
	
	/* ****************** RidiculousMappedSetCategoryResolver Class ****************** */
	
	public static class RidiculousMappedSetCategoryResolver extends MappedSetCategoryResolver {
		boolean has_updated = false;
		JSONDataConnector connector;
		ArrayList<Category> new_categories;
		
		public RidiculousMappedSetCategoryResolver(Collection<Category> cats, JSONDataConnector connector) {
			super(cats);
			this.connector = connector;
		}
		
		@Override
		public Category getCategory(int id) throws NullPointerException {
			Category out = map.get(id);
			if(out == null) {
				// has_updated is set only after a successful fetch and reindex, so a failed fetch
				// leaves it false and a later miss tries again.
				if(!has_updated) { //the result is not in the map and we can update the map
					try {
						///we need to update the map
						new_categories = connector.getCategories();
						// The new map replaces the old one, so categories found only in the
						// constructor's collection can no longer be resolved after a refresh.
						map = new TreeMap<Integer, Category>();
						indexCategories(new_categories);
						has_updated = true;
						
						//now try again with the refreshed map
						out = map.get(id);
						if(out == null)
							throw new NullPointerException("No Category Found with ID=" + id);
						else
							return out;
					} catch (JSONDataException e) {
						// A fetch failure is reported the same way as an unknown id.
						throw new NullPointerException("No Category Found with ID=" + id);
					} catch (JSONRequestException e) {
						throw new NullPointerException("No Category Found with ID=" + id);
					}
				}
				else {
					throw new NullPointerException("No Category Found with ID=" + id);
				}
			}
			else
				return out;
		}
		
		public boolean wasUpdated() {
			return has_updated;
		}
		
		/**
		 * Returns null until a refresh has fetched categories.
		 */
		public ArrayList<Category> getCategories() {
			return new_categories;
		}
	}

}
