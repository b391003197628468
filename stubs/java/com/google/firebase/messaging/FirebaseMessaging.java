// Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging), which no reachable
// registry serves. It hands out a push token generated on the device instead of one from FCM.
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The token of this app process; FCM would return it through a Task.
     */
    public String getToken() {
        return token;
    }
}
