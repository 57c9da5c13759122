package com.zalsabex.sdk.networking.model;

/**
 * A request to the platform server.
 */
public class BaseReq {
}
