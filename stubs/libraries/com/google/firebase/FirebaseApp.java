/*
 * Stand-in for Firebase's FirebaseApp (Firebase is not served here): the one default app instance
 * that the analytics options hold. It connects to nothing.
 */
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp defaultApp = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return defaultApp;
    }
}
