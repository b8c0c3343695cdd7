/*
 * An IOException that adds a failure category and a separate detail string beside the user-facing
 * message, letting callers branch on code and show diagnostics apart from the main text.
 */
package com.zalrolio.launcher.dataupdate;

import java.io.IOException;

public final class DataUpdateFailure extends IOException {
    public final Code code;
    public final String detail;

    public DataUpdateFailure(Code code, String message, String detail) {
        this(code, message, detail, null);
    }

    public DataUpdateFailure(Code code, String message, String detail, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.detail = detail;
    }

    public enum Code {
        SOURCE,
        CONFIG,
        AUTH,
        HTTP,
        MANIFEST_VERSION,
        MANIFEST_INVALID,
        FILE,
        INTEGRITY
    }
}
