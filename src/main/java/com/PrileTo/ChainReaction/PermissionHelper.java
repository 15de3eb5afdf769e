/*
 * Passes permission checks and requests straight to the activity's checkSelfPermission and
 * requestPermissions, whose results return to that activity.
 */
package com.PrileTo.ChainReaction;

// Runtime permission calls used by the Nearby lobby.
public final class PermissionHelper {
    public static int checkPermission(NearbyLobbyActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }
    
    public static void requestPermissions(NearbyLobbyActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
