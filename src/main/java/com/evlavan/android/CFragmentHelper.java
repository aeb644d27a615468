/*
 * Removes or replaces support-library fragments by building and committing one transaction on the
 * activity's fragment manager; replacement always targets the container with id
 * fragment_container.
 */
package com.evlavan.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.bravitra.jamssoft.jmusic.R;

public class CFragmentHelper {

	public static boolean removeFragment(FragmentActivity activity, Fragment fragment) {

		// A null fragment returns false without starting a transaction.
		if(fragment != null) {
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, since commit only schedules the transaction and reports nothing back.
	 */
	public static boolean replaceFragment(FragmentActivity activity, Fragment fragment, String fragmentTag) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, fragmentTag);
		transaction.commit();

		return true;
	}

}
