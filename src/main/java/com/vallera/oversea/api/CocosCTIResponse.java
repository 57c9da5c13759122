/*
 * Plain fields carrying a payment call's outcome: result codes, message, transaction number,
 * channel and extension data.
 */
package com.vallera.oversea.api;

public class CocosCTIResponse {

    public int resultCode;         //返回码
    public String resultInerCode;   //内部错误码
    public String resultMsg;        //对应错误码描述信息

    public String billno;           //交易号码
    public String payChannel;       //支付渠道
    public String appExtends;
}
