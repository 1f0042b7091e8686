/*
 * Customer account holding lists of payment cards and addresses. Adding an item whose id is
 * already present replaces that item instead of adding a duplicate.
 */
package uk.co.cydenex.mobile.model;

import java.util.ArrayList;

import uk.co.cydenex.mobile.util.AppCommon;

public class CydenexAccount {

	public int custID;
	public String username;
	public String password;
	public Title title;
	public String firstname;
	public String lastname;
	public AppCommon.Currency currency = AppCommon.Currency.GBP; 
	public ArrayList<PaymentCard> cards;
	public ArrayList<Address> addresses;
	
	public void setCards(ArrayList<PaymentCard> cards) {
		this.cards = cards;
	}
	public ArrayList<PaymentCard> getCards() {
		// The list is created on first use, so this getter never returns null.
		if( cards == null )
			cards = new ArrayList<PaymentCard>();
		
		return cards;
	}
	
	public void addCard( PaymentCard card ){
		int cards_size = getCards().size();		
		// Matching is by id alone: the first card with the same id is replaced in place, otherwise
		// the card is appended.
		for( int i=0; i < cards_size; i++ )
			if( getCards().get(i).id == card.id ){
				getCards().set(i, card);
				return;
			}

		getCards().add(card);
	}
	
	public void addAddress( Address address ){
		// Uses the same lazy list creation and id matching as addCard.
		if( addresses == null )
			addresses = new ArrayList<Address>();
		
		for( int i=0; i < addresses.size(); i++ ){
			if( addresses.get(i).id == address.id ){
				addresses.set(i, address);
				return;
			}
		}
		addresses.add( address );		
	}
	
}
