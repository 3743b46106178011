/*
 * Lists SDK kinds as plain enum constants, carrying no fields or methods of their own.
 */
package com.obsatix.sdk;

public enum EnumSDKType {
    Google,
    VK,
    Twitter,
    Line,
    Sina,
    Wechat,
    JPush,
    XinGe,
    HuaWei,
    Vivo,
    Oppo,
    UC,
    Tencent,
    BaiDu,
    XiaoMi,
    TTYY,
    GoogleV3Pay

}
