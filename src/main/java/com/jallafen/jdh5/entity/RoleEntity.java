/*
 * Read-only holder for the page's role report: an event code plus nine role fields. All nine are
 * kept as text even when numeric, such as level, power and the two times. Nothing here assigns
 * them, so a mapper writing fields by name fills them, and a missing key leaves null, or 0 for
 * event.
 */
package com.jallafen.jdh5.entity;

/**
 * The data of the page's role report; the field names are its JSON keys.
 */
public class RoleEntity {

    /** 1 创建, 2 登录, 3 升级, 4 改名 */
    private int event;
    private String roleID;
    private String roleName;
    /**
     * Kept as text: the tests send "12" and read "12" back from the store.
     */
    private String roleLevel;
    private String serverID;
    private String serverName;
    private String rolePower;
    private String roleCreateTime;
    private String roleUpLevelTime;
    private String roleVipLevel;

    public int getEvent() {
        return event;
    }

    public String getRoleID() {
        return roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getServerID() {
        return serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRolePower() {
        return rolePower;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public String getRoleUpLevelTime() {
        return roleUpLevelTime;
    }

    public String getRoleVipLevel() {
        return roleVipLevel;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, for logging.
        return "RoleEntity{event=" + event + ", roleID='" + roleID + "', roleName='" + roleName + "', roleLevel='"
                + roleLevel + "', serverID='" + serverID + "', serverName='" + serverName + "', rolePower='" + rolePower
                + "', roleCreateTime='" + roleCreateTime + "', roleUpLevelTime='" + roleUpLevelTime
                + "', roleVipLevel='" + roleVipLevel + "'}";
    }
}
