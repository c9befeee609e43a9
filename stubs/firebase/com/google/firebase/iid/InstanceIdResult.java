/*
 * Stand-in for Firebase's instance id result: the push token of this app instance.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
