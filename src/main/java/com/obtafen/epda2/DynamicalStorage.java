/*
 * Holds three values, the last successful payment time, the taximeter shift revenue and the last
 * driver id, and moves them to and from the private SharedPreferences file "dynamical_storage".
 * load replaces data with a fresh Data filled from stored values or defaults. save writes all
 * three fields back synchronously.
 */
package com.obtafen.epda2;

import android.content.Context;
import android.content.SharedPreferences;

public class DynamicalStorage {
	public static class Data implements Cloneable {
		public long lastSuccessfulPaymentTime = 0;
		public int	taximeterShiftRevenue = 0;
		/**
		 * -1 means no driver is recorded yet; hasDriverId tests for any value of 0 or more.
		 */
		public int	lastDriverId = -1;

		public boolean hasDriverId() { return lastDriverId >= 0; }

		@Override
		public Data clone() {
			try {
				return (Data)super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}

		public boolean equalsData(Data otherData)
		{
			return lastSuccessfulPaymentTime==otherData.lastSuccessfulPaymentTime
					&& taximeterShiftRevenue==otherData.taximeterShiftRevenue
					&& lastDriverId==otherData.lastDriverId;
		}
	}

    Data data = new Data();

	public void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences("dynamical_storage",Context.MODE_PRIVATE);
		// A fresh Data means missing keys fall back to the defaults rather than to earlier
		// in-memory values.
		data = new Data();
		data.lastSuccessfulPaymentTime = sp.getLong("LastSuccessfulPaymentTime",0);
		data.taximeterShiftRevenue = sp.getInt("TaximeterShiftRevenue",0);
		data.lastDriverId = sp.getInt("LastDriverId",-1);
	}

	public boolean save(Context context) {
		SharedPreferences.Editor ed = context.getSharedPreferences("dynamical_storage",Context.MODE_PRIVATE).edit();
		ed.putLong("LastSuccessfulPaymentTime",data.lastSuccessfulPaymentTime);
		ed.putInt("TaximeterShiftRevenue",data.taximeterShiftRevenue);
		ed.putInt("LastDriverId",data.lastDriverId);
		// commit writes synchronously and returns whether the write succeeded, which save passes
		// on to its caller.
		boolean res = ed.commit();
		return res;
	}
}
