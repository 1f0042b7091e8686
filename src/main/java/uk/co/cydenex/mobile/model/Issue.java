/*
 * Serializable magazine issue record. Alongside its id, text and on-sale time, it carries flags
 * and a dispatch date as extra state.
 */
package uk.co.cydenex.mobile.model;

import java.io.Serializable;

public class Issue implements Serializable {

	public int _id;
	public int mag_id;
	public String issue_text;
	public long on_sale;
	public long img_time;

	public boolean could_be_stale = false; 
	public boolean image_def_available = false;

	public boolean just_promoted = false;
	
	public boolean available4Purchase = false;
	
	public long dispatchDate = -1;
	
	public Issue(){}
	
	public Issue( int  issueId, String issue_text, long on_sale, long img_time, int mag_id ){
		this._id = issueId;
		this.issue_text =issue_text ;
		this.on_sale = on_sale;
		this.mag_id = mag_id;
		this.img_time = img_time;
	}	
	
	@Override
	public boolean equals( Object o ){
		boolean res = false;
		if( o != null && o instanceof Issue ){
			Issue issue2 = (Issue)o;
			res = this._id == issue2._id && this.on_sale == issue2.on_sale;
		}
		return res;
	}

	@Override
	public String toString(){
		return this._id + ":" + this.issue_text + ":" + this.on_sale;
	}

	/**
	 * Returns a default issue with id 0, on-sale time 0 and no text.
	 */
	public static Issue next(){
		Issue issue = new Issue();
		issue._id = 0;
		return issue;		
	}
}
