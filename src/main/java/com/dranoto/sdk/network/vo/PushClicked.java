/*
 * POST to "/Tracking/PushClicked" carrying only the int id; it makes no user-token check, since
 * checkBeforeRequest is not overridden.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public class PushClicked extends PSRequest<PushClicked> {

    @Param
    private int id;

    public PushClicked(int id) {
        this.id = id;
    }

    @Override
    public String getPath() {
        return "/Tracking/PushClicked";
    }
}
