package com.obtafen.taximeter;

import android.database.MatrixCursor;

public class BlobSupport {
	/**Cached result of the getBlob() support detection*/
	private static Boolean supported;

	/**
	 * Checks whether MatrixCursor supports getBlob().
	 */
	static boolean isBlobSupported(){
		// The probe runs on the first call and its result is kept in the static field. The method
		// is not synchronized, so concurrent first calls may each probe.
		if(supported == null){
			MatrixCursor mc = new MatrixCursor( new String[]{"DummyColumn"}, 0);
			try {
				mc.addRow(new Object[]{new byte[1]});
				mc.moveToFirst();
				mc.getBlob(0);
				supported = true;
				mc.close();
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
				supported = false;
				mc.close();
			}
		}
		return supported;
	}
}
