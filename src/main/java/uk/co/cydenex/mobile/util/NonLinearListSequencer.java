package uk.co.cydenex.mobile.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks outward from a start index, alternating runs up and down, each item once. Size 5 from
 * index 2 with steps of 1 gives getFirst 2, then 3, 1, 4, 0, then null.
 */
public class NonLinearListSequencer<T> {
	/* ***** List Fields: ***** */
	
	//The list we're to sequence. We store it here:
	List<T> list;
	
	/* ***** Class Fields: ***** */
	
	//Starting point, though we probably won't touch it after initialisation:
	private int start; 
	
	//How much we should increment for each successive iteration when going up...
	private int up_increment; 
	
	//And when going down:
	private int down_decrement; 
	
	//The current highest and lowest we've reached.
	private int current_high;
	private int current_low;
	
	//Maxes and mins obvs:
	private int max;
	private int min;
	
	//Now the tricky one. The sequencer finishes when it can go neither up nor down, so it's very important
	//to manage the target magnitude:
	private int target;
	
	//And now we need to manage the fact we can go up or down.
	private boolean ascending; //Am I going up or down?
	
	public NonLinearListSequencer(List<T> items, int initial_selection) {
		this.list = items;
		this.start = initial_selection;
		this.up_increment = 1;
		this.down_decrement = 1;
		
		// An empty list gives max -1.
		this.max = items.size()-1; //ugly offset rears its head.
		this.min = 0;
		
		//Insanely, we're going to say that so long as the current (selected) index is less than the
		//target, we are not done, and likewise with min and max.
		//In the following we set the target such that whichever direction we go, we will be done before
		//going out of bounds, in order to avoid having to add checks for target validity all over the place:
		//these are computed properly in the loop, as a starting point we use target == high == low:
		
		this.current_high = this.current_low = this.start; //initially.
		// Starts ascending with target one above start, capped at the last index.
		this.target = Math.min(
				this.max, 
				this.current_high + this.up_increment
				); //because we check with MORE than (nb. not more EQUAL!) target.
		this.ascending = true;
		
	}
	
	public NonLinearListSequencer(List<T> items, NonLinearListSequencer.ProgressBundle bundle) {
		this.list = items;
		this.start = bundle.start;
		this.up_increment = bundle.up_increment;
		this.down_decrement = bundle.down_decrement;
		this.max = bundle.max;
		this.min = bundle.min;
		this.current_high = bundle.current_high;
		this.current_low = bundle.current_low;
		this.target = bundle.target;
		// Restores state exactly. items must be the same list, since max came from the original
		// size.
		this.ascending = bundle.ascending;
	}
	
	
	
	/**
	 * Returns null once both ends are exhausted. Recursion goes at most one level, since each
	 * recursive call follows a target set beyond the current edge.
	 */
	public T getNext() {
		
		T out;
		if(this.ascending) {
			//first check to see if we're going to do an up increment and hit the limit:
			//we're going up, check input against target and add to high or high on up
			if(current_high < target) {
				++(current_high);
				out = list.get(current_high);
			}
			else {//target hit, don't add and switch the direction. switch target first thing:
				//get a new target in the down direction:
				this.ascending = false; //switch direction
				this.computeNextTarget(); //gets a new target.
				// Down is blocked, so try up. Null only when both directions are spent.
				if(current_low <= min) { 	//ok, we can't go down!
					this.ascending = true; 		//lets go back up
					this.computeNextTarget();	//and get a new up target.
					if(current_high >= max) { //ok we can't go up no more either.
						out = null; //return null to signal list tail.
					}
					else { //good we can go up, do so:
						out = this.getNext();
					}
				}
				else { //we're clear, head down:
					out = this.getNext();
				}
			}
		}
		else { //we're going down.
			// Mirror of the ascending branch.
			if(current_low > target) {
				--(current_low);
				out = list.get(current_low);
			}
			else {
				//get a new target in the up direction:
				this.ascending = true; //switch direction
				this.computeNextTarget(); //gets a new target.
				if(current_high >= max) { 	//ok, we can't go up!
					this.ascending = false; 		//lets go back down
					this.computeNextTarget();	//and get a new down target.
					if(current_low <= min) { //ok we can't go down no more either.
						out = null; //return null to signal list start.
					}
					else { //good we can go down, do so:
						out = this.getNext();
					}
				}
				else { //we're clear, head up:
					out = this.getNext();
				}
			}
			
		}
		return out;
	}
	
	/**
	 * Moves the target one run beyond the current edge in the current direction, clamped to the
	 * list bounds.
	 */
	private void computeNextTarget() {
		if(this.ascending)
			this.target = Math.min(
					this.max, 
					this.current_high + this.up_increment
					);
		else
			this.target = Math.max(
					this.min, 
					this.current_low - this.down_decrement
					);
	}
	
	public T getFirst() {
		// start must be within the list bounds.
		return list.get(this.start);
	}
	
	//Weights the directions.
	public void goUp() {
		//increase the up magnitude:
		this.up_increment = Math.min(3, this.up_increment+1);
		this.down_decrement = 1;
	}
	
	public void goDown() {
		// Step is capped at 3. The opposite step resets to 1.
		this.down_decrement = Math.min(3, this.down_decrement+1);
		this.up_increment = 1;
	}
	
	public ProgressBundle getBundle() {
		return new ProgressBundle(
				this.start, 
				this.up_increment, 
				this.down_decrement, 
				this.max, 
				this.min,
				this.current_high,
				this.current_low,
				this.target,
				this.ascending
				);
	}
	
	//Test function to try and produce a sequence of numbers going up and down for a varying range.
	public static void main(String args[]) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int size = 1 + (int)(Math.random()*49);
		for(int i=0; i<size; i++) { list.add(i); }
		
		int start = (int)(Math.random() * (double)size);
		NonLinearListSequencer<Integer> b = new NonLinearListSequencer<Integer>(list, start);
		
		Integer i = b.getFirst();
		int j=0;
		while(i != null) {
			j++;
			if(j==3) {
				b.goUp();
			}
			else if(j==6) {
				b.goUp();
			}
			System.out.println("--> " + i);
			i = b.getNext();
		}
		System.out.println();
	}
	
	public static class ProgressBundle {
		public int start;
		public int up_increment;
		public int down_decrement;
		public int max;
		public int min;
		public int current_high;
		public int current_low;
		public int target;
		public boolean ascending;
		public ProgressBundle(int start, int upIncrement, int downDecrement,
				int max, int min, int currentHigh, int currentLow, int target,
				boolean ascending) {
			this.start = start;
			this.up_increment = upIncrement;
			this.down_decrement = downDecrement;
			this.max = max;
			this.min = min;
			this.current_high = currentHigh;
			this.current_low = currentLow;
			this.target = target;
			this.ascending = ascending;
		}
		
		
	}
}
