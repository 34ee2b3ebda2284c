// Stand-in for the Naver login SDK's com.nhn.android.naverlogin.data.OAuthLoginState: where the
// Naver login stands (OK = a token is held).
package com.nhn.android.naverlogin.data;

/**
 * Lacks the SDK's NEED_REFRESH_TOKEN state.
 */
public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
