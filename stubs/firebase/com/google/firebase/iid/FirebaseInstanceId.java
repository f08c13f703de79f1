/*
 * Stand-in for Firebase's instance id, which can't be had here (see README): a token made afresh, handed over
 * in a completed task of play-services-tasks, whose listeners run on the main thread as the real one's do.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(UUID.randomUUID().toString()));
    }
}
