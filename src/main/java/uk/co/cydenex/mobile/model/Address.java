/*
 * Postal address record with display helpers that join the address lines, build a recipient name
 * and build a short name with an initial.
 */
package uk.co.cydenex.mobile.model;

public class Address {

	public int id;
	public Title title;
	public String firstname;
	public String lastname;
	public String addressLine1;
	public String addressLine2;
	public String addressLine3;
	public String addressLine4;
	public String postcode;
	public String country = "United Kingdom";
	
	public String desc;
	public transient String printName;
	
	/**
	 * New addresses get id -1. Because CydenexAccount.addAddress matches by id, two such addresses
	 * count as the same entry.
	 */
	public Address(){
		id = -1;
	}
	
	public Address( int id, Title title, String firstname, String lastname, String addressLine1, String addressLine2, String addressLine3, String addressLine4, String postcode, String country ){
		this.id = id;
		this.title = title;  
		this.firstname = firstname;  
		this.lastname = lastname;  
		this.addressLine1 = addressLine1;
		this.addressLine2 = addressLine2;  
		this.addressLine3 = addressLine3;  
		this.addressLine4 = addressLine4;  
		this.postcode = postcode;  
		this.country = country;  		
	}
	
	
	public String getAddress( boolean includePostcode ){
		return ((addressLine1 != null && !addressLine1.equals(""))?addressLine1+", ":"") +
				  ((addressLine2 != null && !addressLine2.equals(""))?addressLine2+", ":"")+
				  addressLine3+", "+
				  addressLine4+", "+
				  (includePostcode?postcode:"");
	}
	
	public String getRecipient(){
		// The name is built once and cached, so later changes to the title or names do not show
		// up.
		if( printName == null )
			printName = (title == null?"":title.name()+" ") + firstname + " " + lastname;
		return printName;
	}
	
	public String getCardName(){
		// Uses the first letter of firstname as an initial, so Dr, Alice, Smith gives "Dr A
		// Smith".
		return title.toString() + " " + firstname.substring( 0, 1 ) + " " + lastname;
	}
	
}
