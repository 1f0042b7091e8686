/*
 * Command-line tool that pulls the category tree and magazine list from the JSON web service and
 * writes them into a fresh SQLite file through DatabaseManager. run calls fetchDataset, then
 * insertData, then cleanUp, and the two lists are held in fields between those steps. Categories
 * are fetched before magazines because the magazine fetch resolves category ids against them.
 */
package uk.co.cydenex.mobile.dataexport;

import java.util.List;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.LogAdapter;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;

public final class DatabaseSnapshotExporter {

	private List<Category> categories;
	private List<Magazine> magazines;
	DatabaseManager database;
	JSONDataConnector connector;
	
	/**
	 * Opening the database here creates the file and its tables, so construction fails at once if
	 * the file already exists.
	 */
	public DatabaseSnapshotExporter( String filename ) throws Exception {
		this.connector = new JSONDataConnector();
		this.database = new DatabaseManager( filename );
	}
	
	public void run(){		
		try {
			fetchDataset();		
			insertData();
			cleanUp();
		} catch (JSONDataException e) {
			e.printStackTrace();
		} catch (JSONRequestException e) {
			e.printStackTrace();
		}
	}
	
	
	private void cleanUp(){
	 this.database.cleanUp();
	}
	
	private void fetchDataset() throws JSONDataException, JSONRequestException {
		this.categories = this.connector.getCategories();
		
		// The resolver maps category ids to the Category objects just fetched. The second argument
		// is a millisecond time in text form, the same form DatasetExportTest builds from a typed
		// date.
		this.magazines = this.connector.getMagazines( 
				new CategoryResolver.RidiculousMappedSetCategoryResolver( categories, this.connector ), "1266364800000" );
	}
	
	private void insertData(){
		// Magazines are written only when categories arrived, and always after them.
		if( this.categories != null ){
			// The logged count covers the whole category tree, while the magazine count below
			// covers the top-level list only.
			LogAdapter.log.d("insertData-Category ", "inserting " + sizeHelper( categories ) + " categories" );
			for( Category c : this.categories )
				database.insertCategoryObject( c );
			if( this.magazines != null ){
				LogAdapter.log.d("insertData-Magazine ", "inserting " + this.magazines.size() + " magazines" );
				for( Magazine m : magazines ){
					database.insertMagazineObject( m );
				}
			} else {
				LogAdapter.log.d("insertData-Magazines", "No magazines - null collection" );
			}
		} else { 
			LogAdapter.log.d("insertData-Categories ", "No categories - null collection - will now exit!" );
		}
	}
	
	private static int sizeHelper( List<Category> cats ){
		return sizeHelper( cats, 0);
	}
	/**
	 * Adds each list's size, then recurses into every child list; a null list adds nothing. Two
	 * roots where the first has three childless children give 2 + 3 = 5.
	 */
	private static int sizeHelper( List<Category> cats, int runningtotal ){
		if( cats != null ){
			runningtotal += cats.size();
			for( Category c : cats )  
				runningtotal = sizeHelper( c.getChildren(), runningtotal );
			return runningtotal;
			
		} else {
			return runningtotal;
		}		
	}
	
	public static void main( String[] args ) throws Exception {
		// Exactly one argument, the path of the new file, is accepted; anything else prints the
		// usage line.
		if( args.length == 1 )
			new DatabaseSnapshotExporter( args[0] ).run();
		else
			System.out.println( "Usage: DatabaseSnapshotExporter <New Filename>" );		
	}

}
