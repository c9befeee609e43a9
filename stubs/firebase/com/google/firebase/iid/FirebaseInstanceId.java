/*
 * Stand-in for Firebase's instance id (Google's push servers can't be had here): makes a token
 * for this app instance once and hands out the same one for as long as the process runs.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = "standin-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.completed(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
