/*
 * Handles the back key for SDK screens kept as framework fragments on an activity's back stack,
 * where each entry's name serves as the tag used to look up its fragment. onBackPressed and
 * dispatchKeyEvent both inspect only the top entry and let a BaseLoginFragment with a view decide
 * through close(); with an empty stack they may show the game finish dialog instead. instantiate
 * reuses a fragment already tagged with the class name or builds a new one, and OnSdkUICallback
 * turns back stack changes into onShow and onHide calls as SDK screens appear or all disappear.
 */
package com.dranoto.sdk.fragment;

import app.fragment.BaseLoginFragment;
import app.initial.loading.FinishDialogHost;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dranoto.sdk.PangSdk;

import java.lang.ref.WeakReference;

public final class FragmentHelper {

	/**
	 * Only the top entry is checked. The result is true only when a BaseLoginFragment with a view
	 * reports that close() handled it, or when the stack is empty and the activity's host is
	 * finishable (the finish dialog is then shown). Otherwise an empty stack, an unnamed entry,
	 * another fragment type or a fragment with no view all return false, so the activity handles
	 * back itself.
	 */
	public static synchronized boolean onBackPressed(Activity activity) {
		FragmentManager mgr = activity.getFragmentManager();
		int count = mgr.getBackStackEntryCount();
		if (count > 0) {
			FragmentManager.BackStackEntry back = mgr.getBackStackEntryAt(count - 1);
			if (back == null) {
				return false;
			} else {
				String tag = back.getName();
				if (TextUtils.isEmpty(tag)) {
					return false;
				} else {
					Fragment fragment = mgr.findFragmentByTag(tag);
					if (!(fragment instanceof BaseLoginFragment)) {
						return false;
					} else {
						// A matching fragment whose view is gone falls through to the final false.
						if (fragment.getView() != null) {
							return ((BaseLoginFragment) fragment).close();
						}
					}
				}
			}
		} else if (FinishDialogHost.findHost(activity).finishable) {
			// With no SDK screen open, back asks to finish the game once setAppFinishOnBackPressed
			// opted in, as dispatchKeyEvent does for its callGameFinishDialog.
			PangSdk.getInstance().showGameFinishDialog(activity, null);
			return true;
		}
		return false;
	}

	/**
	 * Looks up the class's full name as a tag, so it finds only a fragment added under that tag;
	 * otherwise Fragment.instantiate builds a new, not yet added one through its public
	 * no-argument constructor, and clazz.cast throws ClassCastException if the tag belongs to a
	 * fragment of another class.
	 */
	public static <T extends BaseLoginFragment> T instantiate(Activity activity, Class<T> clazz) {
		String name = clazz.getName();
		FragmentManager fm = activity.getFragmentManager();
		Fragment f = fm.findFragmentByTag(name);
		if (f == null) {
			f = Fragment.instantiate(activity, name);
		}
		return clazz.cast(f);
	}

	public static boolean dispatchKeyEvent(Activity activity, KeyEvent event, boolean callGameFinishDialog) {
		int keyCode = event.getKeyCode();

		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		final FragmentManager fm = activity.getFragmentManager();

		// The down event is consumed and tracked on the top fragment's view so that only a
		// matching, uncancelled up event closes it; with an empty stack the down is not consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN && fm.getBackStackEntryCount() > 0) {
			Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
			BaseLoginFragment f = top instanceof BaseLoginFragment ? (BaseLoginFragment) top : null;
			if (f != null && f.getView() != null) {
				f.getView().getKeyDispatcherState().startTracking(event, f);
				return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
			if (fm.getBackStackEntryCount() > 0) {
				Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
				BaseLoginFragment f = top instanceof BaseLoginFragment ? (BaseLoginFragment) top : null;
				if (f != null) {
					if (f.getView() != null && f.getView().getKeyDispatcherState() != null) {
						// An up whose down was never tracked, for example because the fragment had
						// no view at that moment, is not handled and returns false.
						if (f.getView().getKeyDispatcherState().isTracking(event)) {
							return f.close();
						}
					}
				}
			} else {
				if (callGameFinishDialog) {
					PangSdk.getInstance().showGameFinishDialog(activity, null);
					return true;
				}
			}
		}
		return false;
	}

	public static abstract class OnSdkUICallback implements FragmentManager.OnBackStackChangedListener {

		public boolean shown;
		/**
		 * Held weakly so the listener does not keep the activity's FragmentManager reachable; once
		 * it is cleared, back stack changes are ignored.
		 */
		public WeakReference<FragmentManager> fragmentManagerRef;

		public OnSdkUICallback(Activity activity) {
			fragmentManagerRef = new WeakReference<FragmentManager>(activity.getFragmentManager());
		}

		public boolean isShowing() {
			return shown;
		}

		public abstract void onShow();

		public abstract void onHide();

		@Override
		public void onBackStackChanged() {
			if (fragmentManagerRef == null || fragmentManagerRef.get() == null) {
				return;
			}
			FragmentManager fm = fragmentManagerRef.get();
			int count = fm.getBackStackEntryCount();
			boolean isShow = false;
			// Scans from bottom to top and stops at the first BaseLoginFragment with a view, so an
			// open SDK screen anywhere in the stack counts as showing.
			for (int j = 0; j < count; j++) {
				FragmentManager.BackStackEntry back = fm.getBackStackEntryAt(j);
				if (back == null) {
					continue;
				}
				String tag = back.getName();
				if (TextUtils.isEmpty(tag)) {
					continue;
				}
				Fragment fragment = fm.findFragmentByTag(tag);
				if (!(fragment instanceof BaseLoginFragment)) {
					continue;
				}
				if (fragment.getView() != null) {
					isShow = true;
					break;
				}
			}
			// Only transitions are reported: two changes in a row that both leave a screen open
			// call onShow once.
			if (isShow) {
				if (!this.shown) {
					this.shown = true;
					onShow();
				}
			} else if (this.shown) {
				this.shown = false;
				onHide();
			}
		}

	}

}
