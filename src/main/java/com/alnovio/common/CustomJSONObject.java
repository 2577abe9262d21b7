package com.alnovio.common;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * JSON object that iterates its keys in insertion order
 */
public class CustomJSONObject extends JSONObject {

	/**
	 * Key order
	 */
	private ArrayList<String> keyOrder = new ArrayList<String>();

	/**
	 * Add key to dict
	 * 
	 * @param key
	 */
	public void addKey(String key) {
		// A key added again keeps its first place, as its value is replaced.
		if (!this.keyOrder.contains(key)) {
			this.keyOrder.add(key);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.json.JSONObject#keys()
	 */
	@Override
	public Iterator<String> keys() {
		// Yields keys in the order addKey was called, not the map's own order.
		return this.keyOrder.iterator();
	}

}
