/*
 * Formats of the identifiers that a NetEase grant request carries. A flow id, which also serves as
 * a request id, is 16 to 64 base64url characters; a nonce is 22 to 128 base64url characters, so it
 * holds at least 128 random bits. Neither allows padding, and null is never valid.
 */
package xyz.telsalio.tongpin;

import java.util.regex.Pattern;

final class NetEaseGrant {
    private static final Pattern FLOW_ID = Pattern.compile("[A-Za-z0-9_-]{16,64}");
    private static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{22,128}");

    private NetEaseGrant() {}

    static boolean isFlowId(String value) {
        return value != null && FLOW_ID.matcher(value).matches();
    }

    static boolean isNonce(String value) {
        return value != null && NONCE.matcher(value).matches();
    }
}
