/*
 * Holds fixed identifiers, grouped into one nested enum per ad or service SDK, plus a table from
 * integer keys to Long ad slot IDs. None of it has state or behaviour beyond handing out these
 * values. Callers either read an enum entry's id or fetch the whole table through getIdMap. Enums
 * typed Long carry numeric slot IDs and enums typed String carry text IDs, so the caller must
 * match the id type its SDK expects.
 */
package com.pridador.video.config

object Constant {

    /**
     * 键到广告位ID的映射
     */
    private val idMap =
        mapOf(
            10000 to 5318000013,
            11114 to 5318000025,
            11111 to 5318000011,
            11113 to 5318000189,
            14860 to 5318000167,
            14859 to 5318000160,
            14858 to 5318000153,
            14857 to 5318000146,
            14856 to 5318000139,
            14855 to 5318000125,
            14854 to 5318000132,
            14853 to 5318000118,
            14852 to 5318000111,
            14851 to 5318000104,
            14850 to 5318000097,
            14849 to 5318000090,
        )

    /**
     * Returns the same read-only map on every call; looking up a key that is not listed yields
     * null, so callers must handle a missing slot themselves.
     */
    fun getIdMap(): Map<Int, Long> {
        return idMap
    }

    /**
     * Numeric slot IDs kept outside the keyed table, so they are reached by entry name rather than
     * by an integer key.
     */
    enum class KSdkID(val id: Long) {
        KSTHEATRES(id = 5318000201),
        HOTRANK(id = 5318000181),//热剧榜广告位ID
        ;
    }

    /**
     * Xiaomi-小米
     */
    enum class MimoSDKID(val id: String) {
        INTERSTITIALADID(id = "YOUR_MIMO_INTERSTITIAL_AD_ID"),//插屏
        STIMULATEADID(id = "YOUR_MIMO_REWARD_AD_ID"),//激励视频广告
        BANNERADID(id = "YOUR_MIMO_BANNER_AD_ID"),//BANNER广告
        IMAGETEXTADID(id = "YOUR_MIMO_FEED_AD_ID"),//信息流广告（图文）
        ;
    }

    /**
     * Huawei-华为
     */
    enum class HuaWeiSDKID(val id: String) {
        INTERSTITIALADID(id = "YOUR_HUAWEI_INTERSTITIAL_AD_ID"),//插屏广告
        STIMULATEADID(id = "YOUR_HUAWEI_REWARD_AD_ID"),//奖励VIDEO激励广告
        BANNERADID(id = "YOUR_HUAWEI_BANNER_AD_ID"),//BANNER广告
        IMAGETEXTADID(id = "YOUR_HUAWEI_FEED_AD_ID"),//信息流广告（图文）
        SPLASHADID(id = "YOUR_HUAWEI_SPLASH_AD_ID"),//开屏
        ;
    }



    /**
     * KuaiShou-快手
     */
    enum class KuaiShouSDKID(val id: Long) {
        /**
         * APPID sits among the slot IDs but, per its comment, names the app as a whole rather than
         * one placement.
         */
        APPID(id = 531800001),//应用（媒体）
        INTERSTITIALADID(id = 5318000200),//插屏广告位ID
        STIMULATEADID(id = 5318000188),//激励视频广告位ID
        SPLASHADID(id = 5318000196),//开屏广告位ID
        SIGNSTIMULATEADID(id = 5318000199),//签到广告位ID
        IMAGETEXTADID(id = 5318000197),//图文广告位ID
        IMMERSEADID(id = 5318000350),//沉浸式广告ID
        ;
    }

    //穿山甲
    enum class PangleSDKID(val id: String) {
        /**
         * Besides slot IDs, this enum also carries app-level settings (app, log and partner names
         * and a key), so not every entry is an ad placement.
         */
        APPID(id = "YOUR_PANGLE_APP_ID"),
        APPLOGID(id = "YOUR_APPLOG_ID"),
        APPLOGNAME(id = "YOUR_APPLOG_NAME"),
        APPPARTNERNAME(id = "YOUR_APPLOG_PARTNER_NAME"),
        SECUREKEY(id = "YOUR_PANGLE_SECURE_KEY"),
        INTERSTITIALADID(id = "YOUR_PANGLE_INTERSTITIAL_AD_ID"),//插屏广告位ID
        STIMULATEADID(id = "YOUR_PANGLE_REWARD_AD_ID"),//激励视频广告位ID
        SIGNSTIMULATEADID(id = "YOUR_PANGLE_SIGN_REWARD_AD_ID"),//签到广告位ID
        H5STIMULATEADID(id = "YOUR_PANGLE_SIGN_REWARD_AD_ID"),//H5签到广告位ID
        SPLASHADID(id = "YOUR_PANGLE_SPLASH_AD_ID"),//开屏广告位ID
        BANNERADID(id = "YOUR_PANGLE_BANNER_AD_ID"),//横幅广告位ID
        IMAGETEXTADID(id = "YOUR_PANGLE_FEED_AD_ID"),//图文广告位ID
        IMMERSEADID(id = "YOUR_PANGLE_IMMERSE_AD_ID"),//沉浸式广告位ID
        ;
    }

    //百度
    enum class BaiduSDKID(val id: String) {
        /**
         * Only the app, reward and splash IDs exist in this enum; it has no interstitial, banner
         * or feed entries.
         */
        APPID(id = "YOUR_BAIDU_APP_ID"),
        STIMULATEADID(id = "YOUR_BAIDU_REWARD_AD_ID"),
        SPLASHADID(id = "YOUR_BAIDU_SPLASH_AD_ID"),
        ;
    }

    //优量汇
    enum class GDTSDKID(val id: String) {
        APPID(id = "YOUR_GDT_APP_ID"),
        INTERSTITIALADID(id = "YOUR_GDT_INTERSTITIAL_AD_ID"),//插屏广告位ID
        STIMULATEADID(id = "YOUR_GDT_REWARD_AD_ID"), //激励视频广告位ID
        BANNERADID(id = "YOUR_GDT_BANNER_AD_ID"),//横幅广告位ID
        SPLASHADID(id = "YOUR_GDT_SPLASH_AD_ID"),//开屏广告位ID
        IMAGETEXTADID(id = "YOUR_GDT_FEED_AD_ID"),//图文广告位ID
        IMMERSEADID(id = "YOUR_GDT_IMMERSE_AD_ID"),//沉浸式广告位ID

        ;
    }

    enum class XLXSDKID(val id: String) {
        APPID(id = "YOUR_XLX_APP_ID"),//sdk_Appid
        STIMULATEVOICEADID(id = "YOUR_XLX_APP_ID"),// 广告入口ID
        SECRETID(id = "YOUR_XLX_SECRET")//广告入口密钥
        ;
    }


    /**
     * These non-ad service enums hold one or two configuration strings each, read by entry name,
     * e.g. UMengSDK.APPID.id.
     */
    enum class UMengSDK(val id: String) {
        APPID(id = "YOUR_UMENG_APP_KEY")
    }

    enum class ShuMeiSDK(val id: String) {
        APPID(id = "YOUR_SHUMEI_APP_ID"),
        ORGANIZATIONID(id = "YOUR_SHUMEI_ORGANIZATION_ID"),
    }
}
