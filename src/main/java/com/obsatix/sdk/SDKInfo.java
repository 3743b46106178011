/*
 * Pairs an SDK type with the loader that is initialized and receives lifecycle callbacks.
 */
package com.obsatix.sdk;

public class SDKInfo {
    public EnumSDKType sdkType;
    public ISdkLoader sdkLoader;

    public SDKInfo(EnumSDKType sdkType, ISdkLoader sdkLoader)
    {
        this.sdkType = sdkType;
        this.sdkLoader = sdkLoader;
    }
}
