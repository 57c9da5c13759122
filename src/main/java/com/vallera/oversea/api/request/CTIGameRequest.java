package com.vallera.oversea.api.request;

/** A game's request to the pay hub; extras is the channel's query-style text (serverId=1&roleId=2&...). */
public class CTIGameRequest {
    public String extras;
}
