/*
 * Callback that the Task classes invoke from onPostExecute, on the UI thread, with an untyped
 * result that may be null.
 */
package com.obtetia.android.interfaces;

public interface OnLoadTask {
	void Loaded(Object result);
}
