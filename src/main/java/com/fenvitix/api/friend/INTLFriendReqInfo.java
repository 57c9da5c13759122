package com.fenvitix.api.friend;

/** A share or message request: type 10000 text, 10001 link, 10002 image, 10003 game request. */
public class INTLFriendReqInfo {
    public int type_;
    public String user_ = "";
    public String title_ = "";
    public String description_ = "";
    public String image_path_ = "";
    public String link_ = "";
    public String extra_json_ = "";

    @Override
    public String toString() {
        return "INTLFriendReqInfo{type_=" + type_ + ", user_='" + user_ + "', title_='" + title_ + "', description_='"
                + description_ + "', image_path_='" + image_path_ + "', link_='" + link_ + "', extra_json_='" + extra_json_ + "'}";
    }
}
