/*
 * Iterates the names in a DataLoader's loaded data; the nested listener reports how a load ended.
 */
package com.alnovio;

import com.alnovio.loaders.DataLoader;

import java.util.Iterator;

public class AlnoVio implements Iterable<String> {

	private DataLoader loader;

	public AlnoVio(DataLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public Iterator<String> iterator() {
		// data stays null until a load succeeds, so iterate only after onSuccess.
		return loader.data.keys();
	}
	
	public interface OnCompleteListener {
		void onSuccess();
		void onFailure();
	}
	
}
