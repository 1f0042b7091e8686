/*
 * Console check of the magazine feed. It reads a date, converts it to epoch milliseconds, asks the
 * web service for magazines using that value, and prints one tab-separated line per magazine
 * followed by a total. Categories are not fetched; a stub resolver makes a placeholder for each
 * id.
 */
package uk.co.cydenex.mobile.dataexport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.util.CategoryResolver;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataConnector;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataException;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONRequestException;

public class DatasetExportTest {

	public static void main(String[] args) throws JSONDataException, JSONRequestException, ParseException {
		System.out.print( "Enter Date [yyyy/MM/dd-hh:mm:ss]: " );
		String input = new Scanner( System.in ).nextLine();
		// The pattern uses 24-hour HH and the default time zone. Input that does not match throws
		// a ParseException out of main.
		String millis = String.valueOf( new SimpleDateFormat( "yyyy/MM/dd-HH:mm:ss").parse( input ).getTime() );		

		
		System.out.println( "Your Date: " + input + " = " + millis );
		JSONDataConnector connector = new JSONDataConnector();
		
		// Each category id becomes a new Category named "Category-" plus the id, with no service
		// lookup.
		List<Magazine> magazines = connector.getMagazines( new CategoryResolver(){@Override public Category getCategory(int id) { return new Category( id, "Category-" + id);}}, millis );
		// No changes come back as null, which counts as an empty list.
		if( magazines == null ) magazines = new ArrayList<Magazine>();
		for( Magazine m : magazines ){
			String cats = "[";
			if( m.getCategories() != null )
				for ( Category c : m.getCategories() )
					cats += c.getId() + ","; 
			// Ids keep a trailing comma, so categories 3 and 7 print as "[3,7,]" and a magazine
			// with none prints as "[]".
			cats += "]";
			
			System.out.println( m.getTitle() + "\t"  + m.getFrequency() + "\t" + cats + "\t" + m.getDescription() );
		}
		System.out.println( "Total magazines: " + magazines.size() );
		
	}

}
