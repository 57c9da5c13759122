package com.fenvitix.core.friend;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.friend.INTLFriendReqInfo;

/** A friend channel plugin, created by the INTL core by class name. */
public interface FriendInterface {
    void share(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo);

    void sendMessage(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo);

    void queryFriends(INTLBaseParams baseParams, int startIndex, int count, boolean shouldGetInstallInfos);

    boolean isBackendSupported(INTLBaseParams baseParams, int subChannelFromBackend);

    boolean needChannelUid(INTLBaseParams baseParams, INTLFriendReqInfo reqInfo);
}
