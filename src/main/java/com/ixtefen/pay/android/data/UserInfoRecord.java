/*
 * Holds the latest user identity (open ID, server ID, role ID) as one immutable snapshot. Each
 * update replaces the whole snapshot under the instance lock, and getRecord returns null until
 * update is first called.
 */
package com.ixtefen.pay.android.data;

public final class UserInfoRecord {

    private volatile UserInfo userInfo = null;

    public synchronized void update(String openId, int serverId, int roleId) {
        userInfo = new UserInfo(openId, serverId, roleId);
    }

    public synchronized UserInfo getRecord() {
        return userInfo;
    }


    public static final class UserInfo {

        public final String openId;

        public final int serverId;

        public final int roleId;

        public UserInfo(String openId, int serverId, int roleId) {
            this.openId = openId;
            this.serverId = serverId;
            this.roleId = roleId;
        }

    }

}
