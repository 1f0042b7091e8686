/*
 * Payment card details, with fields for an address check.
 */
package uk.co.cydenex.mobile.model;

public class PaymentCard {

	public int id;
	public String nameOnCard;
	public String cardNumber;
	public String startDate   ;  
	public String expiryDate  ;
	public String issueNum    ;   
	
	public String AVSAdd1 ;
	public String AVSPC ;
	
	public PaymentCard(){
		id = -1;
	}
	
	/**
	 * Here the id stays 0 rather than the -1 set by the no-arg constructor, and cardNumber holds
	 * the last4 value.
	 */
	public PaymentCard( String name, String last4, String address1, String postcode, String expiry ){
		AVSAdd1 = address1;
		nameOnCard = name;
		cardNumber = last4;
		expiryDate = expiry;
		AVSPC = postcode;
	}
	
}
