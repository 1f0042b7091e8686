/*
 * Personal titles used by addresses and accounts.
 */
package uk.co.cydenex.mobile.model;

public enum Title {
	Mr, Mrs, Miss, Ms, Dr, Prof, Master, Lord, Lady, Sir, Major, JP;
	
	public static Title getByTextValue( String text ){
		// Needs the exact, case-sensitive constant name: unknown text throws
		// IllegalArgumentException and null throws NullPointerException.
		return Title.valueOf(text);			
	}
}
