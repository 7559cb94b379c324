// Stand-in: a KTPlay error.
package com.ktplay.open;

public class KTError {
    public String failureReason;
    public String description;
    public String recoverySuggestion;

    KTError(String failureReason, String description, String recoverySuggestion) {
        this.failureReason = failureReason;
        this.description = description;
        this.recoverySuggestion = recoverySuggestion;
    }
}
