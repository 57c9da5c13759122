/*
 * Subscription request: the shared pay request fields plus service name, service code and auto-pay
 * flag.
 */
package com.vallera.oversea.api;

/**
 * 订阅请求参数
 */
public class CocosCTISubscribeRequest extends CocosCTIBasePayRequest {

    /**
     * 名称自己指定，帮助记忆
     */
    public String serviceName;

    public String serviceCode;

    /**
     * 是否自动扣费
     */
    public boolean autoPay;

}
