package jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary;

import java.util.Arrays;

/**
 * A plug-in parameter as the service registers it: its name and its roles, tried in order.
 */
public class ParamInfo {

    private final String name;

    private final RoleInfo[] roles;

    public ParamInfo(String name, RoleInfo[] roles) {
        this.name = name;
        // Cloning the array keeps later changes to the caller's array out. The RoleInfo objects
        // themselves are shared.
        this.roles = roles.clone();
    }

    public String getName() {
        return name;
    }

    public int getRoleSize() {
        return roles.length;
    }

    public RoleInfo getRole(int index) {
        // An index outside 0 to getRoleSize() - 1 throws ArrayIndexOutOfBoundsException.
        return roles[index];
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[ParamInfo] name: " + name + ", roles: " + Arrays.toString(roles);
    }
}
