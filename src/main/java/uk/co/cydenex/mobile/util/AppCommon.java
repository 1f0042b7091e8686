package uk.co.cydenex.mobile.util;

public class AppCommon{
	
	public static enum Currency {
		GBP, USD, Euro;
		
		/**
		 * val must equal a constant name exactly, case included; anything else gives GBP.
		 */
		public static Currency getByValue(String val) {
			// Only "GBP", "USD" or "Euro" resolve to a constant.
			Currency c;
			try {
				c = Currency.valueOf(val);
			} catch (IllegalArgumentException e) {
				c = null;
			}
			
			return (c == null) ? Currency.GBP : c;
		}
	}
}
