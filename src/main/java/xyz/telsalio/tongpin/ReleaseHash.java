/*
 * Combines seven fields with the multiply-by-31 scheme, starting from code, in the order
 * Release.equals compares them. Null objects contribute 0 through Objects.hashCode.
 */
package xyz.telsalio.tongpin;

import java.util.Objects;

public final class ReleaseHash {
    public static int combine(int code, int minSdk, int bytes, Object version, Object apk,
            Object sha256, Object notes) {
        int result = code;
        result = 31 * result + minSdk;
        result = 31 * result + bytes;
        result = 31 * result + Objects.hashCode(version);
        result = 31 * result + Objects.hashCode(apk);
        result = 31 * result + Objects.hashCode(sha256);
        return 31 * result + Objects.hashCode(notes);
    }
}
