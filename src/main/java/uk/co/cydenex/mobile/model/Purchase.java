/*
 * Order being assembled for one magazine. A private constructor forces creation through three
 * factories, each filling fewer fields: a full order with account, address and card, then issue
 * and price only, then just the magazine id. newTX gives the purchase a fresh transaction id.
 */
package uk.co.cydenex.mobile.model;

import java.util.UUID;

public class Purchase {

  public CydenexAccount account;
  // Purchase details
  public int       mag_id;
  public Issue startIssue;
  public Price     price;        // price
  public Address   deliveryAddress;
  public PaymentCard paymentCard;
  public String cvv;

  // Transactional data
  public UUID guid;
  public int orderRef;
  public boolean valid;
  
  
  //Subscription properties
  public long subs_first_issue_dispatch = -1;
  
  private Purchase(){}
  public static Purchase create( CydenexAccount account, Issue startIssue, Price price, Address deliveryAddress, PaymentCard card, int mag_id ){
    Purchase purchase = new Purchase();
    purchase.account = account;
    purchase.mag_id = mag_id;
    purchase.startIssue = startIssue;
    purchase.price = price;
    purchase.deliveryAddress = deliveryAddress;
    purchase.paymentCard = card;
    return purchase;
  }

  /**
   * Leaves account, delivery address and card null.
   */
  public static Purchase create( Issue startIssue, Price price, int mag_id ){
    Purchase purchase = new Purchase();
    purchase.startIssue = startIssue; 
    purchase.mag_id = mag_id;
    purchase.price = price;
    return purchase;
  }

  public static Purchase create( int mag_Id ){
    Purchase purchase = new Purchase();
    purchase.mag_id = mag_Id;
    return purchase;
  }
  
  public void newTX(){
    // Each call replaces guid with a new random UUID.
    this.guid = UUID.randomUUID();
  }
  
}
