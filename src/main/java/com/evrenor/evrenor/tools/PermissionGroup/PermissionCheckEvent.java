/*
 * PermissionHelper calls exactly one of these for each request it answers.
 */
package com.evrenor.evrenor.tools.PermissionGroup;

/** Outcome of PermissionHelper.checkPermission. */
public interface PermissionCheckEvent {

    void permissionSuccess();

    void permissionFailed();
}
