package com.soldatra.clicksmartapp.dragdrop;

/**
 * The same arrays are reused for every drop; copy them to keep the values.
 */
public interface DropListener {
	// the parameter have the following format: {group, child) 
	public void onDrop(int[] from, int[] to);
}
