/*
 * Drives GarenaFriend's share, sendMessage, queryFriends and isBackendSupported calls, and checks
 * each answer's return code and method id. Whether a share goes ahead depends on which packages
 * the shadow package manager reports as installed, so tests install packages before calling.
 * LoginHost then launches the proxy activity that carries out the request, and the test waits for
 * the asynchronous answer. The last test issues only requests that are refused straight away,
 * without starting the host.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.ixtefen.sdk.android.login.LoginHost;
import com.ixtefen.sdk.android.share.facebook.ui.FacebookFriendsProxyActivity;
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: GarenaFriend as the INTL core drives it, through ShareManager and its Facebook and LINE stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GarenaFriendTest extends INTLTestBase {

    /**
     * Builds the request fields shared by all tests. The type number and subChannel choose the
     * path, and fbObjectId is carried in the extra JSON. subChannel is spliced in unescaped.
     */
    private static INTLFriendReqInfo req(int type, String subChannel) {
        INTLFriendReqInfo info = new INTLFriendReqInfo();
        info.type_ = type;
        info.title_ = "Race";
        info.description_ = "Join me";
        info.link_ = "https://nfsm.example/invite";
        info.extra_json_ = "{\"subChannel\":\"" + subChannel + "\",\"fbObjectId\":\"obj-1\"}";
        return info;
    }

    /**
     * Every call passes method id 201. The answers still come back as 201 for share, 202 for
     * sendMessage and 203 for queryFriends.
     */
    private static INTLBaseParams params(String seq) {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = seq;
        params.method_id_ = 201;
        return params;
    }

    /** The game's host started, the SDK initialized and the friend module's answers observed. */
    private Object startedFriend() throws Throwable {
        // The host activity is started and handed to INTLSDK.initialize before the plugin is
        // created.
        activity = LoginHost.INSTANCE.start();
        INTLSDK.initialize(activity);
        observe(201, 202);
        return create("com.fenvitix.friend.GarenaFriend", "s0");
    }

    @Test
    public void lineShareAndFacebookGameRequests() throws Throwable {
        Object friend = startedFriend();

        call(friend, "share", params("s1"), req(10001, "Line"));
        // While the package jp.naver.line.android is missing, the share is refused at once with
        // 15.
        assertEquals(15, last().ret_code_);
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        call(friend, "share", params("s2"), req(10001, "Line"));
        // Once the package is installed, the share launches ShareProxyActivity, which starts an
        // ACTION_SEND intent and answers 0.
        ShareProxyActivity proxy = LoginHost.INSTANCE.launched(activity, ShareProxyActivity.class);
        LoginHost.INSTANCE.waitFor(() -> results.size() == 2);
        assertEquals(Intent.ACTION_SEND, shadowOf(proxy).getNextStartedActivity().getAction());
        assertEquals(0, last().ret_code_);
        assertEquals(201, last().method_id_);

        // game requests to Facebook friends: the Facebook app is not here, its dialog answers cancel (2)
        INTLFriendReqInfo request = req(10003, "Facebook");
        request.user_ = "friend-1";
        call(friend, "sendMessage", params("s3"), request);
        LoginHost.INSTANCE.launched(activity, FacebookFriendsProxyActivity.class);
        LoginHost.INSTANCE.waitFor(() -> results.size() == 3);
        assertEquals(2, last().ret_code_);
        // GameFriends with a comma-separated user list takes the same proxy path and gets the same
        // answer, 2 under method id 202.
        INTLFriendReqInfo gameFriends = req(10000, "GameFriends");
        gameFriends.user_ = "friend-1,friend-2";
        call(friend, "sendMessage", params("s4"), gameFriends);
        LoginHost.INSTANCE.launched(activity, FacebookFriendsProxyActivity.class);
        LoginHost.INSTANCE.waitFor(() -> results.size() == 4);
        assertEquals(2, last().ret_code_);
        assertEquals(202, last().method_id_);
    }

    @Test
    public void facebookSharesAndMessengerSendsAreAnsweredByTheirDialogs() throws Throwable {
        Object friend = startedFriend();
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        // createTempFile gives image_path_ a path that exists; the file itself stays empty.
        java.io.File picture = java.io.File.createTempFile("race", ".png");
        INTLFriendReqInfo image = req(10002, "Facebook");
        image.image_path_ = picture.getPath();
        // neither the Facebook app nor Messenger is here to show them: each dialog answers cancel (2)
        call(friend, "share", params("s1"), req(10001, "Facebook"));
        LoginHost.INSTANCE.launched(activity, ShareProxyActivity.class);
        call(friend, "sendMessage", params("s2"), image);
        // Both requests are launched before the wait. Both answers must be 2, and the last one
        // must come from sendMessage, method 202.
        LoginHost.INSTANCE.launched(activity, ShareProxyActivity.class);
        LoginHost.INSTANCE.waitFor(() -> results.size() == 2);
        assertEquals(2, results.get(0).ret_code_);
        assertEquals(2, results.get(1).ret_code_);
        assertEquals(202, last().method_id_);
    }

    @Test
    public void unsupportedAndInvalidRequests() throws Throwable {
        // No host activity is started and no proxy is launched, so every answer below must be
        // posted before its call returns.
        observe(201, 202);
        Object friend = create("com.fenvitix.friend.GarenaFriend", "s0");
        // An empty subChannel is refused with 11, and the subChannel Garena with 7.
        call(friend, "share", params("s1"), req(10001, ""));
        assertEquals(11, last().ret_code_);
        call(friend, "share", params("s2"), req(10001, "Garena"));
        assertEquals(7, last().ret_code_);
        // Messenger is not installed
        call(friend, "sendMessage", params("s3"), req(10001, "Facebook"));
        assertEquals(15, last().ret_code_);
        // Type 10002 sent to GameFriends is refused with 7.
        call(friend, "sendMessage", params("s4"), req(10002, "GameFriends"));
        assertEquals(7, last().ret_code_);
        // queryFriends takes the page arguments 0, 10 and false. Its answer carries method id 203
        // but is filed under observer id 202.
        call(friend, "queryFriends", params("s5"), 0, 10, false);
        assertEquals(202, (int) observerIds.get(observerIds.size() - 1));
        assertEquals(203, last().method_id_);
        assertEquals(7, last().ret_code_);
        // isBackendSupported returns a Boolean directly and posts no result.
        assertFalse((Boolean) call(friend, "isBackendSupported", params("s6"), 0));
    }
}
