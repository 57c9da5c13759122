package com.vallera.oversea.api;

/**
 * 所有支付操作的通用请求参数基类
 */
public class CocosCTIBasePayRequest extends CocosCTIBaseRequest {
    /** 商品id */
    public String productId;

    public String resId;

    /** 支付渠道 */
    public String payChannel;

    /**
     * 本地货币代码
     * values: "USD", "JPY", "TWD", "EUR", "ZAR", etc.
     */
    public String currencyType;

    /** 国家 */
    public String country;

    /** 透传数据 */
    public String extras;

    /** DRM 信息 */
    public String drmInfo;
}
