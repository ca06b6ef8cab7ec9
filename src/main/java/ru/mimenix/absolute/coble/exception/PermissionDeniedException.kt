/*
 * Unchecked exception whose message is the permission name followed by "denied".
 */
package ru.mimenix.absolute.coble.exception

class PermissionDeniedException(permissionName: String) : RuntimeException("$permissionName denied")
