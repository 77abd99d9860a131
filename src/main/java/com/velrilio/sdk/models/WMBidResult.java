/*
 * Holds the outcome of one ad auction and provides the lookup tables that turn it into
 * channel-specific codes. A static nested map pairs an `adn` code with a target code to give a
 * name string, and `getBidType` turns a `BidType` into a per-channel code string. The nested enums
 * each carry a wire value and map unknown input back to a fallback constant. The instance fields
 * are public and are filled in directly by callers; `toString` prints each enum as its numeric or
 * string value instead of its constant name.
 */
package com.velrilio.sdk.models;

import java.util.HashMap;

public class WMBidResult {
    /**
     * The outer key is the `adn` passed to `getAdnName` and the inner key is its target code.
     * Codes 9, 998 and 999 share one inner map object, so a change to it affects all three. Code
     * 16 maps to an empty map, so every lookup under it reaches the fallback. The map is filled
     * once in the static block below and is only read after that.
     */
    private static HashMap<Integer, HashMap<Integer,String>> AdnNameMap=new HashMap<>();
    static{
        HashMap<Integer,String> baidu=new HashMap<>();
        baidu.put(21, "9");
        baidu.put(13, "1");
        baidu.put(16, "2");
        baidu.put(19, "3");
        baidu.put(9, "4");
        AdnNameMap.put(21,baidu);
        HashMap<Integer,String> chsj=new HashMap<>();
        chsj.put(21, "bqt");
        chsj.put(11, "admob");
        chsj.put(16, "ylh");
        chsj.put(19, "kuai");
        chsj.put(5, "applovin");
        chsj.put(7, "is");
        AdnNameMap.put(13,chsj);
        HashMap<Integer,String> admob=new HashMap<>();
        admob.put(21, "bqt");
        admob.put(11, "admob");
        admob.put(16, "ylh");
        admob.put(19, "kuai");
        admob.put(5, "applovin");
        admob.put(7, "is");
        AdnNameMap.put(22,admob);
        AdnNameMap.put(16,new HashMap<>());
        HashMap<Integer,String> kuaishou=new HashMap<>();
        kuaishou.put(21, "baidu");
        kuaishou.put(13, "chuanshanjia");
        kuaishou.put(16, "guangdiantong");
        AdnNameMap.put(19,kuaishou);
        HashMap<Integer,String> oms= new HashMap<>();
        oms.put(9, "1");
        oms.put(13, "2");
        oms.put(16, "3");
        oms.put(19, "4");
        oms.put(21, "5");
        oms.put(1, "6");
        oms.put(4, "7");
        oms.put(15, "8");
        AdnNameMap.put(9,oms);
        AdnNameMap.put(999,oms);
        AdnNameMap.put(998,oms);
    }

    /**
     * Looks up the outer map for `adn`, then the inner map for `targetAdn`, and falls back to a
     * per-`adn` default when the pair is missing. For example, (21, 13) gives "1" and (21, 5)
     * gives "10". Also, (19, 5) gives "other", (16, 9) gives "2" and (999, 7) gives "10001".
     */
    public static String getAdnName(int adn ,int targetAdn){
        HashMap<Integer,String> adnNameHashMap= AdnNameMap.get(adn);
        // This value is returned only when `adn` has no inner map at all, for example
        // `getAdnName(50, 13)`.
        String adnName="0";
        if(adnNameHashMap!=null){
            adnName =  adnNameHashMap.get(targetAdn);
            // A name found in the inner map is returned as it is. Only a null lookup falls through
            // to the defaults below.
            if(adnName!=null){

            }
            else if (adn == 21){
                adnName =  "10";
            }
            else if (adn == 19){
                adnName =  "other";
            }
            else if (adn == 16){
                adnName =  "2";
            }
            else if(adn==9||adn==998||adn==999){
                adnName =  "10001";
            }
            else {
                // Codes 13 and 22 end up here, for example `getAdnName(13, 9)` gives "0". Every
                // branch assigns a non-null string, so the method never returns null.
                adnName="0";
            }
        }
        return adnName;
    }


    public enum LoseReason {
        NONE(0), // 无
        TIMEOUT(100), // 超时
        NO_FILL(201), // 无填充
        LOW_FLOOR_PRICE(202), // 低于底价
        BID_FAIL(203), // 竞价失败
        CACHE_EXPIRED(204), // 缓存过期
        FILTER_FREQUENCY(301), // 频控过滤
        FILTER_MATERIAL(302), // 自审过滤
        FILTER_PRODUCT(303), // 产品过滤
        OTHER(900), // 其他
        CUSTOM(999); // 自定义

        private final int value;

        LoseReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants in order and returns the first whose value matches. Any unmatched
         * code, such as 205, becomes `OTHER`, so it looks the same as a real 900.
         */
        public static LoseReason fromValue(int value) {
            for (LoseReason type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    public enum MaterialType {
        NONE(0), // 无
        HORIZONTAL_IMAGE(1), // 图片横板
        VERTICAL_IMAGE(2), // 图片竖版
        HORIZONTAL_VIDEO(3), // 视频横板
        VERTICAL_VIDEO(4), // 视频竖版
        GROUP_IMAGE(5), // 组图
        BANNER(6), // banner类
        OTHER(7); // 与素材类型相关的其他标识

        private final int value;

        MaterialType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched code, such as 8, becomes `OTHER`, which is the same result as the real
         * value 7.
         */
        public static MaterialType fromValue(int value) {
            for (MaterialType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    public enum BidType {
        NONE("0"), // 无
        LAYERED_PRICE_PROTECTION_OTHER_CHANNEL("1"), // 非同ADN渠道分层价格保护
        PRICE_TAG_OTHER_CHANNEL("2"), // 非同ADN渠道标价
        BIDDING_OTHER_CHANNEL("3"), // 非同ADN渠道竞价
        OTHER("4"),  // 其他
        SELF_SELLING_AD("5"),  // 自售广告
        LAYERED_PRICE_PROTECTION_SAME_CHANNEL_OTHER("101"), // 同ADN渠道非同广告位分层价格保护
        PRICE_TAG_SAME_CHANNEL_OTHER("201"), // 同ADN渠道非同广告位标价
        BIDDING_SAME_CHANNEL_OTHER("301"); // 同ADN渠道非同广告位竞价

        private final String value;

        BidType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching uses exact string equality, so "01" or " 1" does not match "1" and becomes
         * `OTHER`, just as null does.
         */
        public static BidType fromValue(String value) {
            if(value==null){
                return OTHER;
            }
            for (BidType type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /**
     * Translates a `BidType` into the code used by the losing channel. Only `lossAdn` 16 and 21
     * have tables, and any other `lossAdn` returns an empty string.
     */
    public static String getBidType(int lossAdn,BidType bidType) {
        String bidTypeValue = "";
        if(bidType==null){
            // A null is replaced first because a switch on a null enum throws
            // `NullPointerException`. This sends null through the default branch.
            bidType=BidType.OTHER;
        }
        //类型配置-GDT
        if(lossAdn==16){
            // Under 16, only three types get their own codes: `SELF_SELLING_AD` gives "3",
            // `BIDDING_SAME_CHANNEL_OTHER` gives "4" and
            // `LAYERED_PRICE_PROTECTION_SAME_CHANNEL_OTHER` gives "1". Everything else, for
            // example `PRICE_TAG_OTHER_CHANNEL`, gives "2".
            switch (bidType) {
                case SELF_SELLING_AD:
                    bidTypeValue = "3";
                    break;
                case BIDDING_SAME_CHANNEL_OTHER:
                    bidTypeValue = "4";
                    break;
                case LAYERED_PRICE_PROTECTION_SAME_CHANNEL_OTHER:
                    bidTypeValue = "1";
                    break;
                default:  // 包括OTHER及其他值
                    bidTypeValue = "2";  // 默认值
                    break;

            }
        }
        //类型配置-百青藤
        else if(lossAdn==21){
            // Under 21, the same-channel and other-channel variants of each kind share one code.
            // `NONE`, `OTHER` and `SELF_SELLING_AD` fall to "4".
            switch (bidType) {
                case PRICE_TAG_OTHER_CHANNEL:
                case PRICE_TAG_SAME_CHANNEL_OTHER:
                    bidTypeValue = "2";
                    break;
                case BIDDING_OTHER_CHANNEL:
                case BIDDING_SAME_CHANNEL_OTHER:
                    bidTypeValue = "3";
                    break;
                case LAYERED_PRICE_PROTECTION_OTHER_CHANNEL:
                case LAYERED_PRICE_PROTECTION_SAME_CHANNEL_OTHER:
                    bidTypeValue = "1";
                    break;
                default:  // 包括OTHER及其他值
                    bidTypeValue = "4";  // 默认值
                    break;
            }
        }
        // The result is "" for any `lossAdn` other than 16 and 21, for example 13.
        return bidTypeValue;
    }

    public enum ShowStatus {
        NOT_SHOWN(0), // 未展示
        SHOWN(1), // 已展示
        UNKNOWN(2); // 未知

        private final int value;

        ShowStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched value becomes `UNKNOWN`, which is the same result as a reported 2.
         */
        public static ShowStatus fromValue(int value) {
            for (ShowStatus type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public enum ClickStatus {
        NOT_CLICKED(0), // 未点击
        CLICKED(1), // 已点击
        UNKNOWN(2); // 未知

        private final int value;

        ClickStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unmatched value becomes `UNKNOWN`, which is the same result as a reported 2.
         */
        public static ClickStatus fromValue(int value) {
            for (ClickStatus type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public WMRecommendLoser loseRecommendResult;
    public WMRecommendWinner winnerRecommendResult;
    /**
     * 是否获胜
     */
    public boolean isWin;
    /**
     * 竞败的价格 （元）0表示无价格
     */
    public String lossEcpm;
    /**
     * 赢的价格 （元）0表示无价格
     */
    public String winEcpm;
    /**
     * 属于我们竞拍到的价格，并不是 losEcpm,也不等于winEcpm
     */
    public String ecpm;
    /**
     * 输方原因，取值见 LoseReason
     */
    public WMBidResult.LoseReason loseReason = LoseReason.NONE;

    /**
     * 输的广告Adn渠道枚举
     */

    public int adn;
    /**
     * 素材
     * 0=无，1=图片横板，2=图片竖版，3=视频横板，4=视频竖版，5=组图，6=banner类，7=与素材类型相关的其他标识
     */
    public MaterialType materialType = MaterialType.NONE;

    /**
     * 返回登录货币类型 USD：美元 CNY:人民币
     */
    public String currency;

    /**
     * 本次竞价时间，13位时间戳，精确到毫秒
     */
    public long adTime;

    /**
     * 素材，广告标题
     */
    public String adTitle;

    /**
     * 素材，广告用户名
     */
    public String adUserName;

    /**
     *  枚举值:
     *  0: 无
     *  1: 非同ADN渠道分层价格保护
     *  2: 非同ADN渠道标价
     *  3: 非同ADN渠道竞价
     *  4: 其他
     *  5: 自售广告
     *  101: 同ADN渠道非同广告位分层价格保护
     *  201: 同ADN渠道非同广告位标价
     *  301: 同ADN渠道非同广告位竞价
     */
    public BidType bidType = BidType.OTHER;

    /**
     * 是否展示
     * 0: 未展示
     * 1: 已展示
     * 2: 未知(对方未上报)
     */
    public ShowStatus isShow = ShowStatus.UNKNOWN;

    /**
     * 是否点击
     * 0: 未点击
     * 1: 已点击
     * 2: 未知(对方未上报)
     */
    public ClickStatus isClick = ClickStatus.UNKNOWN;


    @Override
    public String toString() {
        // Enums are printed as their `getValue()` codes, or as null when the field is null.
        // `bidType` is quoted because its value is a string.
        return "WMBidResult{" +
                "winnerRecommendResult=" + winnerRecommendResult +
                ", loseRecommendResult=" + loseRecommendResult +
                ", isWin=" + isWin +
                ", lossEcpm='" + lossEcpm + '\'' +
                ", winEcpm='" + winEcpm + '\'' +
                ", ecpm='" + ecpm + '\'' +
                ", loseReason=" + (loseReason != null ? loseReason.getValue() : null) +
                ", adn=" + adn +
                ", materialType=" + (materialType != null ? materialType.getValue() : null) +
                ", currency='" + currency + '\'' +
                ", adTime=" + adTime +
                ", adTitle='" + adTitle + '\'' +
                ", adUserName='" + adUserName + '\'' +
                ", bidType='" + (bidType != null ? bidType.getValue() : null) + '\'' +
                ", isShow=" + (isShow != null ? isShow.getValue() : null) +
                ", isClick=" + (isClick != null ? isClick.getValue() : null) +
                '}';
    }
}
