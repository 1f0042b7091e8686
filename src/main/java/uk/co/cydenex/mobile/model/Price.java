/*
 * Price for a number of issues.
 */
package uk.co.cydenex.mobile.model;

public class Price {

	public double price ;
	public int numIssues;

	public static String getPriceString( Price p ){
		// A pound sign plus two decimals in the default locale, so 3.5 gives "£3.50".
		StringBuilder sb = new StringBuilder( "\u00A3" );
		sb.append( String.format( "%.2f", p.price ) );
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return getPriceString( this );		
	}
	
}
