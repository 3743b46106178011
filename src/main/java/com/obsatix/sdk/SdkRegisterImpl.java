/*
 * Registers the Google and GoogleV3Pay SDK loaders with the base registry, in that order.
 */
package com.obsatix.sdk;

public class SdkRegisterImpl extends SdkRegister{

    public void registSdks(){
        registSdk(new SDKInfo(EnumSDKType.Google, new GoogleSDKLoader()));
        registSdk(new SDKInfo(EnumSDKType.GoogleV3Pay, new PayGoogleV3()));
    }
}
