/*
 * Wraps a status whose fixed message is what callers read, e.g. INVALID_ACTION gives "Invalid
 * action"; the tests compare replies against these texts.
 */
package com.app.pay.framework;

/**
 * 插件调用的结果。
 */
public class PayPluginResult {
    public enum Status {
        OK("OK"),
        INVALID_ACTION("Invalid action"),
        CLASS_NOT_FOUND_EXCEPTION("Class not found");

        private final String message;

        Status(String message) {
            this.message = message;
        }
    }

    private final Status status;

    public PayPluginResult(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return status.message;
    }
}
