/*
 * Identifies the store or region a build is published through. The interface fields are implicitly
 * public static final string identifiers, one for each channel. Implementers return one of them
 * from getPublishChannel.
 */
package com.obsatix.publish;

public interface IPublishChannel {

    /**
     * These are compile-time constants, so any code that uses one must be rebuilt after its value
     * changes.
     */
    public String PUBLISH_HUAWEI  ="lst_cn_huawei";
    public String PUBLISH_CN = "lst_cn";
    public String PUBLISH_IOS_CN = "lst_appstore_cn";
    public String PUBLISH_BAIDU = "lst_cn_baidu";
    public String PUBLISH_COOLPAD = "lst_cn_coolpad";
    public String PUBLISH_LENOVO = "lst_cn_lenovo";
    public String PUBLISH_OPPO = "lst_cn_oppo";
    public String PUBLISH_VIVO = "lst_cn_vivo";
    public String PUBLISH_XiaoMi = "lst_cn_mi";
    public String PUBLISH_360 = "lst_cn_360";
    public String PUBLISH_GIONEE = "lst_cn_gionee";
    public String PUBLISH_TENCENT = "lst_cn_tencent";
    public String PUBLISH_TT = "lst_cn_tt";
    public String PUBLISH_UC = "lst_cn_uc";
    public String PUBLISH_SAMSUNG = "hg_lst_samsung";
    public String PUBLISH_IOS = "lst_appstore";
    public String PUBLISH_IOS_JP = "lst_appstore_jp";
    public String PUBLISH_IOS_37GAME = "lst_appstore_37game";
    public String PUBLISH_DeveloperTest = "lst_test";
    public String PUBLISH_Android_CN = "lst_android_cn";
    public String PUBLISH_4399 = "lst_cn_4399";
    public String PUBLISH_37GAME_PLATFORM = "lst_37game_platform";
    public String PUBLISH_37GAME = "lst_37game";
    public String PUBLISH_GP = "hg_lst_gp";
    public String PUBLISH_GP_BETA = "hg_lst_beta";
    public String PUBLISH_GP_JP = "hg_lst_jp";
    public String PUBLISH_AMAZON = "amazon";

   /**
    * Implementations return one of the identifiers above.
    */
   public abstract String getPublishChannel();
}
