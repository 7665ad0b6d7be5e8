// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), whose server commands
// other machines and cannot be reached from here: only the members the app calls. The token is the
// one the messaging server last handed out (the start command and the tests play that server with
// setToken); without one, getToken fails as the real client does when it cannot register.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        String current = token;
        return current != null ? Tasks.forResult(current) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    /** The messaging server registered this app under a new token. */
    public void setToken(String token) {
        // The library has no setToken; its token comes from registration, here only from this
        // call.
        this.token = token;
    }
}
