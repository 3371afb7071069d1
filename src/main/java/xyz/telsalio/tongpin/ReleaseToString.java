/*
 * Builds a record-style string such as "Release[code=60, version=1.4.0, ...]" by pairing
 * semicolon-separated names with values by position. values must have at least as many entries as
 * there are names.
 */
package xyz.telsalio.tongpin;

public final class ReleaseToString {
    public static String format(Object[] values, Class type, String fieldNames) {
        // An empty name list gives "Release[]" instead of one empty name, because "".split would
        // return one empty element.
        String[] names = fieldNames.length() == 0 ? new String[0] : fieldNames.split(";");
        StringBuilder result = new StringBuilder();
        result.append(type.getSimpleName()).append("[");
        for (int index = 0; index < names.length; index++) {
            result.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) result.append(", ");
        }
        return result.append("]").toString();
    }
}
