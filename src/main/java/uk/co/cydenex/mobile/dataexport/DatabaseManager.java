/*
 * Builds a new SQLite file holding a catalogue snapshot. The constructor refuses to touch an
 * existing file, creates every table, writes two catalogue-time metadata rows and prepares three
 * reusable insert statements. Callers then feed in categories and magazines, and finally call
 * cleanUp to close the connection. The prepared statements and the category sequence counter are
 * shared by all inserts, so one instance serves one export run on one thread.
 */
package uk.co.cydenex.mobile.dataexport;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.util.DatabaseCommon;

public class DatabaseManager {

	String filename;
	Connection connection;
	PreparedStatement insertCategory;
	PreparedStatement insertMagazine;
	PreparedStatement insertMagazineCategory;
	/**
	 * Running order number written with each category row; it keeps growing across all calls on
	 * this instance rather than restarting per tree.
	 */
	private int categoryFeedSequence = 0;
	
	/**
	 * Throws a plain Exception if the SQLite driver class cannot be loaded or the target file
	 * already exists, before any connection is opened.
	 */
	public DatabaseManager( String filename ) throws Exception {
		try{
			Class.forName( "org.sqlite.JDBC" );
		}catch( ClassNotFoundException cnfe ){
			throw new Exception( "No database Driver" );
		}
		
		File f = new File( filename );
		if( f.exists() ){
			throw new Exception( "File exists: " + filename + " - Will not overwrite!" );		
		}
	
		String jdbcUrl = "jdbc:sqlite:" + filename;
		this.connection = DriverManager.getConnection( jdbcUrl );
		// With auto-commit on, every insert commits on its own, so rows written before a later
		// failure stay in the file.
		this.connection.setAutoCommit( true );
		
		// The tables are created before any statement is prepared, since SQLite checks table names
		// when a statement is prepared.
		this.connection.createStatement().execute( DatabaseCommon.CREATE_TABLE_CATEGORY );
		this.connection.createStatement().execute( DatabaseCommon.CREATE_TABLE_MAGAZINE );
		this.connection.createStatement().execute( DatabaseCommon.CREATE_CATALOGUE_METADATA_TABLE );
		this.connection.createStatement().execute( DatabaseCommon.CREATE_TABLE_MAG_CAT_LINK );
		this.connection.createStatement().execute( DatabaseCommon.CREATE_ISSUE_TABLE );
    this.connection.createStatement().execute( DatabaseCommon.CREATE_PRICES_TABLE );

		PreparedStatement catalogue_update_time_insert = this.connection.prepareStatement( DatabaseCommon.CATALOGUE_TIME_INSERT );
		catalogue_update_time_insert.setString( 1, DatabaseCommon.CATALOG_TIME_SERVER_KEY );
		// The server key gets the current time in milliseconds and the local key gets "0", both
		// stored as text.
		catalogue_update_time_insert.setString( 2,  new Long(System.currentTimeMillis()).toString() ); 
		catalogue_update_time_insert.execute();
		catalogue_update_time_insert.setString( 1, DatabaseCommon.CATALOG_TIME_LOCAL_KEY );
		catalogue_update_time_insert.setString( 2,  "0" ); 
		catalogue_update_time_insert.execute();
		
		this.insertCategory = this.connection.prepareStatement( DatabaseCommon.INSERT_CATEGORY );
		this.insertMagazine = this.connection.prepareStatement( DatabaseCommon.INSERT_MAGAZINE );
		this.insertMagazineCategory = this.connection.prepareStatement( DatabaseCommon.INSERT_MAG_CAT_LINK );
		
	}
	
  public void insertCategoryObject( Category category )	{
		try {
			// Clearing first stops a parent id from the previous row carrying over into a root
			// category, whose parameter 3 is not set below.
			this.insertCategory.clearParameters();
			this.insertCategory.setInt( 1, category.getId() );
			this.insertCategory.setString( 2, category.getName() );
			if( category.getParentCategory() != null )
				this.insertCategory.setInt( 3, category.getParentCategory().getId() );
			// Sequence numbers follow a pre-order walk: roots A (with children B and C) then D get
			// 0, 1, 2 and 3.
			this.insertCategory.setInt( 4, categoryFeedSequence++ );

			this.insertCategory.execute();
			// Each child is inserted after its parent row, so the parent id is already stored when
			// the child refers to it.
			if( category.getChildren() != null ){
				for( Category c : category.getChildren() )
					insertCategoryObject( c );
			}
		} catch (SQLException e) {
			// A failed row is printed and skipped, and its children are not visited. The sequence
			// value it took is not reused.
			e.printStackTrace();
		}
	}
  
  public void cleanUp(){
   try {
    // Any SQLException raised while closing is ignored.
    this.connection.close();
   } catch (SQLException e) {
   }
  }

  public void insertMagazineObject( Magazine m ) {
   try {
    this.insertMagazine.clearParameters();
    this.insertMagazine.setInt( 1, m.getId() );
    this.insertMagazine.setString( 2, m.getTitle() );
    this.insertMagazine.setString( 3, m.getDescription() );
    this.insertMagazine.setString( 4, m.getImageWebPath() );
    this.insertMagazine.setInt( 5, m.getFrequency() );
    // The magazine row goes in before its category links, and a failed insert skips the links as
    // well.
    this.insertMagazine.execute();

    for( Category c : m.getCategories() )
     insertMagazinesCategoryAssoc( m, c);

   } catch (SQLException sqle) {
    sqle.printStackTrace();
   }

  }

  /**
   * SQL errors for a link row are dropped with no output, while a null magazine or category shows
   * up as a printed NullPointerException.
   */
  public void insertMagazinesCategoryAssoc( Magazine m, Category c ) {
   try {
    this.insertMagazineCategory.clearParameters();
    this.insertMagazineCategory.setInt( 1, m.getId() );
    this.insertMagazineCategory.setInt( 2, c.getId() );
    this.insertMagazineCategory.execute();
   } catch (SQLException sqle) {
   } catch (NullPointerException npe) {
    npe.printStackTrace();
   }
  }
	
}
