/*
 * Holds the app's checked exceptions: a login failure, and a purchase failure whose getMessage
 * returns the stored reason and which carries issue and magazine ids plus a flag set fluently by
 * andCallCydenex.
 */
package uk.co.cydenex.mobile.util;

public class CydenexException{
	
	public static class LoginFailedException extends Exception {

		public LoginFailedException(String string) {
			super(string);
		}
		
		

	}
	
	public static class PurchasingException extends Exception {
		
		public String reason;
		public boolean shouldCallCydenex = false;
		public int issueId;
		public int magId;
		
		public PurchasingException(String message, int issueId, int magId) {
			super();
			this.reason = message;
			this.issueId = issueId;
			this.magId = magId;
		}
		
		public PurchasingException(String message, Throwable cause) {
			super(cause);
			this.reason = message;
		}

		public PurchasingException(String message) {
			// Ids of -1 mean none were given, while the cause constructor leaves both ids at 0.
			this(message, -1, -1);
		}
		
		public PurchasingException andCallCydenex() {
			this.shouldCallCydenex = true;
			return this;
		}

		@Override
		public String getMessage() {
			return reason;
		}
	}
}
