// Stand-in: a KTPlay user.
package com.ktplay.open;

public class KTUser {
    private final String userId;

    KTUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
