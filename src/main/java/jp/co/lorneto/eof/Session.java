/*
 * Keeps the player's account and login session as three strings in one Storage: user id, password
 * and session id. storeSession writes the user id and password together. The session id is set and
 * cleared on its own, and clearing it writes null under its key.
 */
package jp.co.lorneto.eof;

import jp.co.lorneto.crossborder.lib.Storage;

/**
 * The player's account and login session, kept in the app's storage.
 */
public class Session {
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SESS_ID = "sess_id";

    private final Storage storage;

    public Session(Storage storage) {
        this.storage = storage;
    }

    /**
     * A stored session id alone does not count. Both the user id and the password must read
     * non-null.
     */
    public boolean registeredUser() {
        return getUserId() != null && getPassword() != null;
    }

    public String getUserId() {
        return storage.getLocalStorageString(KEY_USER_ID);
    }

    public String getPassword() {
        return storage.getLocalStorageString(KEY_PASSWORD);
    }

    public String getSessId() {
        return storage.getLocalStorageString(KEY_SESS_ID);
    }

    public void storeSession(String userId, String password) {
        storage.setLocalStorageString(KEY_USER_ID, userId);
        storage.setLocalStorageString(KEY_PASSWORD, password);
    }

    public void storeSessionId(String sessId) {
        storage.setLocalStorageString(KEY_SESS_ID, sessId);
    }

    public void resetSessionId() {
        storage.setLocalStorageString(KEY_SESS_ID, null);
    }
}
