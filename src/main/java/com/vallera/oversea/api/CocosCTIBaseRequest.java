package com.vallera.oversea.api;

/** Base of the Cocos request holders. */
public class CocosCTIBaseRequest {
}
