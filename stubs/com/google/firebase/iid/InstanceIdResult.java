/* Part of the FirebaseInstanceId stand-in (see FirebaseInstanceId.java): the token it issued. */
package com.google.firebase.iid;

/**
 * Lacks getId(), which the real interface declares beside getToken().
 */
public interface InstanceIdResult {
    String getToken();
}
