/*
 * Collects SDKInfo entries in insertion order, keeping at most one per SDK type; a later entry
 * whose type is already present is dropped, not substituted.
 */
package com.obsatix.sdk;

import java.util.ArrayList;
import java.util.List;

public class SdkRegister {
    private List<SDKInfo> mList = new ArrayList<>();

    protected void registSdk(SDKInfo sdkInfo) {
        // Skip SDK types that are already registered
        for (SDKInfo registered : mList) {
            if (registered.sdkType == sdkInfo.sdkType) {
                return;
            }
        }
        mList.add(sdkInfo);
    }

    public List<SDKInfo> getSdks() {
        return mList;
    }
}
