/*
 * Declares the login platform names, numeric type codes and error codes, the callback types for
 * login state and withdrawal, and default methods that do nothing or return null, 0 or false.
 * getInstance hands out one shared instance, built the first time LazyHolder is loaded.
 */
package com.dranoto.sdk.login;

import app.login.LoginHelper;
import app.login.PangLoginManager;

import android.app.Activity;

import com.dranoto.sdk.util.DranoToSdkCommon;

/**
 * getInstance returns a PangLoginManager, so calls run through that subclass's overrides of these
 * methods.
 */
public class LoginManager extends DranoToSdkCommon {
	
	/**
	 * 구글 로그인을 의미한다.
	 */
	public static final String GOOGLE_NAME = "google";

	/**
	 * 페이스북 로그인을 의미한다.
	 */
	public static final String FACE_BOOK_NAME = "facebook";

	/**
	 * 게스트 로그인을 의미한다.
	 */
	public static final String GUEST_NAME = "guest";

	/**
	 * 네이버 로그인을 의미한다.
	 */
	public static final String NAVER_NAME = "naver";

	/**
	 * Type codes count up from NONE, so GOOGLE is 1 and FACE_BOOK is 2, while NAVER is set to 4
	 * directly, so no code here takes 3.
	 */
	public static final int NONE = 0;
	
	public static final int GOOGLE = NONE + 1;
	
	public static final int FACE_BOOK = GOOGLE + 1;
	
	@Deprecated
	public static final int NAVER = 4;

	/**
	 * 회원 탈퇴 에러 코드
	 */
	public static final int ERROR_WITHDRAW = 400;

	/**
	 * 계정 정지 에러 코드
	 */
	public static final int ERROR_BLOCK = 500;

	/**
	 * The JVM initializes LazyHolder once, on the first call here, so every caller gets the same
	 * object without any locking.
	 */
	public static LoginManager getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Returns null in this class, as the other defaults below return 0, false or nothing; only an
	 * overriding subclass gives them behaviour.
	 */
	public LoginHelper createLoginTask(int loginType, LoginHelper.LoginCallback callback) {
		return null;
	}

	public void setLoginStateCallback(LoginStateCallback callback) {
	}

	public void notifyLogin(int type, String uuid, String accessToken) {
	}

	public void sendLoginEvent(String platform, int result, String message) {
	}

	public Activity getActivity() {
		return null;
	}

	public void logout(final Activity activity) {
	}

	public void clearSession() {
	}

	public void login(final Activity activity, final int requestedType) {
	}

	public int getLoginType() {
		return 0;
	}

	public void showLogoutDialog(Activity activity) {
	}

	public void showWithdrawDialog(final Activity activity, final LoginManager.OnWithdrawCallback callback) {
	}

	public void withdraw(final Activity activity, final LoginManager.OnWithdrawCallback callback) {
	}

	public boolean isLogin() {
		return false;
	}

	public void refreshSession() {
	}

	public abstract static class LoginStateCallback {

		/**
		 * Has an empty default, so a subclass must implement only the three abstract methods.
		 */
		public void onClosed() {
			
		}

		public abstract void onLogin(String token);

		public abstract void onLogout();

		public abstract void onError(int errorCode, String message);
	}

	public interface OnWithdrawCallback {

		void onError(int errCode, String errMessage);

		boolean onWithdraw();

	}

	/**
	 * Lazy Holder Pattern (thread safe)
	 */
	public static class LazyHolder {
		private static final LoginManager INSTANCE = new PangLoginManager();

		private LazyHolder() {
		}
	}

}
