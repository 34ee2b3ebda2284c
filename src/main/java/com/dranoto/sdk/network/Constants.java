package com.dranoto.sdk.network;

import app.billing.onestore.BillingUtils;

import android.text.TextUtils;

import com.dranoto.sdk.PangApplication;

public class Constants {
	public static final boolean API_SUCCESS_LOG = true;
	/** API Request Property 디버그 로그 */
	public static final boolean API_REQUEST_PROPERTY_LOG = true;

	public static final int sReTryCount = 0;
	/**
	 * Both timeouts are in milliseconds: 1000 * 30 = 30000 ms, which is 30 s.
	 */
	public static final int TIME_OUT = 1000 * 30;
	public static final int READ_TIME_OUT = 1000 * 30;

	public static class URL {

		private static final String RELEASE_HOST = "https://api.example";
		private static final String TEST_HOST = "https://test-api.example";
		/**
		 * Evaluated once when Constants.URL is first used, so the app id must be set before then.
		 */
		private static final String BASE_PATH = "/api/11/" + PangApplication.getPangAppId();
		private static final String TRACKING_BASE = "/Tracking/";

		/**
		 * Tracking paths are prefixed with TRACKING_BASE, for example USER_DATA =
		 * "/Tracking/UserData".
		 */
		public static final String USER_DATA = TRACKING_BASE + "UserData";

		public static final String ADID = TRACKING_BASE + "ADID";

		public static final String INSTALL_REFERRER = TRACKING_BASE + "InstallReferrer";

		public static final String UPDATE_PUSH_FLAG = "/UpdatePushFlag";

		public static final String PUSH_CLICKED = TRACKING_BASE + "PushClicked";

		public static final String WITHDRAW = "/withdraw";

		public static final String REQUEST_LOGIN = "/Login";

		public static final String REQUEST_RECOVER = "/Recover";

		public static final String SDK_LOG = "/SDKLog";

		public static final String IN_THE_CHANNEL = TRACKING_BASE + "InTheChannel";

		public static final String LEAVE_CHANNEL = TRACKING_BASE + "LeaveChannel";

		/**
		 * IamPort 이용 결제
		 */
		public static final String ONE_EX_BILLING = "/IamPort/Billing";

		/**
		 * IamPort 이용 컨슘
		 */
		public static final String ONE_EX_CONSUME = "/IamPort/Consume";

		/**
		 * IamPort 이용 컨슘 확인
		 */
		public static final String ONE_EX_QUERY_CONSUME = "/IamPort/QueryConsume";

		/**
		 * 결제 정보 확인
		 */
		public static final String BILLING_PAYLOAD = "/BillingPayload";

		/**
		 * IP위치 확인
		 */
		public static final String NETWORK_COUNTRY = "https://location.example";

		/**
		 * The game's string resource of that name (read like pang_app_id), or the given address
		 * when the game has none. pang_api_host replaces the host, for example
		 * "http://10.0.2.2:8321"; pang_geoip_url replaces NETWORK_COUNTRY.
		 */
		public static String getSetting(String name, String given) {
			String value = BillingUtils.getStringResource(PangApplication.getApplication(), name);
			return TextUtils.isEmpty(value) ? given : value;
		}

		/**
		 * The host is chosen on every call from pang_api_host, else the release flag. Relative
		 * paths above are appended to this result. NETWORK_COUNTRY is already a full address and
		 * is not.
		 */
		public static String getBaseUrl() {
			StringBuilder sb = new StringBuilder();
			sb.append(getSetting("pang_api_host", PangApplication.isReleaseMode() ? RELEASE_HOST : TEST_HOST));
			sb.append(BASE_PATH);
			return sb.toString();
		}
	}

}
