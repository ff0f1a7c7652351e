// Part of the RongCloud IMKit/IMLib replacement: the kit's cache of user and group info, filled by
// RongIM.refreshUserInfoCache/refreshGroupInfoCache and by user info attached to received messages.
package io.rong.imkit.userInfoCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

public class RongUserInfoManager {
    private static final RongUserInfoManager instance = new RongUserInfoManager();
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    public static RongUserInfoManager getInstance() {
        return instance;
    }

    public UserInfo getUserInfo(String userId) {
        return users.get(userId);
    }

    public Group getGroupInfo(String groupId) {
        return groups.get(groupId);
    }

    public void setUserInfo(UserInfo userInfo) {
        users.put(userInfo.getUserId(), userInfo);
    }

    public void setGroupInfo(Group group) {
        groups.put(group.getId(), group);
    }
}
