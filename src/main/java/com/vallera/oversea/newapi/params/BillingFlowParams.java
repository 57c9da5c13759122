package com.vallera.oversea.newapi.params;

/** One billing request of the pay hub: the buy type ("save", "bg", ...), the product and the channel's extras. */
public class BillingFlowParams {
    private final String type;
    private final String productID;
    private final BillingFlowParamsExtra extra;

    public BillingFlowParams(String type, String productID, String channelExtras) {
        this.type = type;
        this.productID = productID;
        this.extra = new BillingFlowParamsExtra(channelExtras);
    }

    public String getType() {
        return type;
    }

    public String getProductID() {
        return productID;
    }

    public BillingFlowParamsExtra getExtra() {
        return extra;
    }

    /** Extra data of a request; channelExtras is query-style text such as serverId=1&roleId=2&local=en_US. */
    public static class BillingFlowParamsExtra {
        private final String channelExtras;

        BillingFlowParamsExtra(String channelExtras) {
            this.channelExtras = channelExtras;
        }

        public String getChannelExtras() {
            return channelExtras;
        }
    }
}
