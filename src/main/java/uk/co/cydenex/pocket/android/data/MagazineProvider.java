/*
 * Declares a lookup that returns a catalog Magazine for an integer id.
 */
package uk.co.cydenex.pocket.android.data;

public interface MagazineProvider {
	uk.co.cydenex.pocket.android.catalog.Magazine getMagazine(int id);
}
