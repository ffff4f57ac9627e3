// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.security;

public enum Role {
    InstanceAdministrator, Administrator
}
