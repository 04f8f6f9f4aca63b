/*
 * Builds and parses string paths that locate a form value, shaped like "[P:1;F:2;I:0;SF:3;SI:1]".
 * The five-argument buildPath writes each part whose value is not -1, and the shorter overloads
 * pass -1 for the parts they leave out. Parsing goes the other way: the private getPathValue finds
 * a key such as "F:" and reads the digits after it, or returns -1 if the key is absent. parsePath
 * collects all five parts into a PathValues.
 */
package com.sollaren.customappbuilder.models;

public class FieldPathUtils {

    /**
     * The page index that extractSectionPath puts in front of a section field index.
     */
    public static final int DEFAULT_PAGE_INDEX = 1;

    /**
     * Selectors for getPathValue(String, int). Each one maps to one key, and any other number
     * yields -1.
     */
    public static int PATH_PAGE_INDEX = 0;
    public static int PATH_FIELD_INDEX = 1;
    public static int PATH_INSTANCE_NUM = 2;
    public static int PATH_SECTION_FIELD_INDEX = 3;
    public static int PATH_SECTION_FIELD_INSTANCE_NUM = 4;

    private FieldPathUtils() {
    }

    public static String buildPath(int pageIndex) {

        return FieldPathUtils.buildPath(pageIndex, -1, -1, -1, -1);
    }

    public static String buildPath(FormField field) {

        return FieldPathUtils.buildPath(field.getPageIndex(), field.getIndex(), -1, -1, -1);
    }

    public static String buildPath(int pageIndex, int fieldIndex) {

        return FieldPathUtils.buildPath(pageIndex, fieldIndex, -1, -1, -1);
    }

    public static String buildPath(int pageIndex, int fieldIndex, int sectionFieldIndex) {

        return FieldPathUtils.buildPath(pageIndex, fieldIndex, -1, sectionFieldIndex, -1);
    }

    /**
     * Reads the SF value of the given path, rebuilds a page-and-field path from it and strips the
     * brackets. Example: pageIndex 2 with "[P:1;F:4;I:0;SF:7]" gives "P:2;F:7". With no SF part
     * the field is -1 and is dropped, giving "P:2".
     */
    public static String buildPath(int pageIndex, String path) {

        return FieldPathUtils.buildPath(pageIndex, FieldPathUtils.getPathValue(path, PATH_SECTION_FIELD_INDEX)).replace("[", "").replace("]", "");
    }

    /**
     * A value of -1 marks a part as absent and leaves it out; any other value is written as it
     * stands.
     */
    public static String buildPath(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex, int sectionFieldInstanceNum) {

        StringBuilder path = new StringBuilder("[");

        if (pageIndex != -1) {
            path.append("P:");
            path.append(pageIndex);
            path.append(';');
        }

        if (fieldIndex != -1) {
            path.append("F:");
            path.append(fieldIndex);
            path.append(';');
        }

        if (instanceNum != -1) {
            path.append("I:");
            path.append(instanceNum);
            path.append(';');
        }

        if (sectionFieldIndex != -1) {
            path.append("SF:");
            path.append(sectionFieldIndex);
            path.append(';');
        }

        // SI gets no trailing separator because it is always the last part.
        if (sectionFieldInstanceNum != -1) {
            path.append("SI:");
            path.append(sectionFieldInstanceNum);
        }

        // Drops the separator left after the last part written, so "[P:1;F:2;" ends as
        // "[P:1;F:2]". When every argument is -1 the result is "[]".
        int length = path.length();
        if (length > 0 && path.charAt(length - 1) == ';') {
            path.setLength(length - 1);
        }

        path.append(']');

        return path.toString();
    }

    /**
     * Turns a section field reference into a plain field path on the default page. For example,
     * "[P:3;F:1;I:0;SF:5]" gives "[P:1;F:5]".
     */
    public static String extractSectionPath(String path) {
        int sectionIndex = FieldPathUtils.parsePath(path).getSectionFieldIndex();
        return FieldPathUtils.buildPath(DEFAULT_PAGE_INDEX, sectionIndex);
    }

    private static int getPathValue(String path, String key) {
        int keyLength = key.length();
        int startIndex = path.indexOf(key);
        if (startIndex != -1
                && (startIndex == 0
                || path.charAt(startIndex - 1) == ';'
                || path.charAt(startIndex - 1) == ':'
                || path.charAt(startIndex - 1) == '[')) {
            startIndex += keyLength;
            int endIndex = nextNonDigit(path, startIndex);
            // The digits run up to the next non-digit, such as ';' or ']', or to the end of the
            // string if there is no closing bracket, as with the output of buildPath(int, String).
            return (endIndex != -1 ? Integer.parseInt(path.substring(startIndex, endIndex)) : Integer.parseInt(path.substring(startIndex)));
        }

        return -1;
    }

    public static int getPathValue(String path, int pathValue) {

        if (pathValue == PATH_PAGE_INDEX) {
            return FieldPathUtils.getPathValue(path, "P:");
        } else if (pathValue == PATH_FIELD_INDEX) {
            return FieldPathUtils.getPathValue(path, "F:");
        } else if (pathValue == PATH_INSTANCE_NUM) {
            return FieldPathUtils.getPathValue(path, "I:");
        } else if (pathValue == PATH_SECTION_FIELD_INDEX) {
            return FieldPathUtils.getPathValue(path, "SF:");
        } else if (pathValue == PATH_SECTION_FIELD_INSTANCE_NUM) {
            return FieldPathUtils.getPathValue(path, "SI:");
        }
        return -1;
    }

    public static boolean isFieldPath(String path) {

        return getPathValue(path, FieldPathUtils.PATH_FIELD_INDEX) != -1;
    }

    public static boolean isSectionFieldPath(String path) {

        return getPathValue(path, FieldPathUtils.PATH_SECTION_FIELD_INDEX) != -1;
    }

    /**
     * Returns the position of the first non-digit at or after from, or -1 if everything from there
     * to the end is digits.
     */
    private static int nextNonDigit(String path, int from) {
        int length = path.length();
        for (int i = from; i < length; i++) {
            if (!Character.isDigit(path.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each part is searched for on its own, so any mix of parts may be missing; missing parts stay
     * -1.
     */
    public static PathValues parsePath(String path) {
        PathValues values = new PathValues();
        values.pageIndex = FieldPathUtils.getPathValue(path, "P:");
        values.fieldIndex = FieldPathUtils.getPathValue(path, "F:");
        values.instanceNum = FieldPathUtils.getPathValue(path, "I:");
        values.sectionFieldIndex = FieldPathUtils.getPathValue(path, "SF:");
        values.sectionFieldInstanceNum = FieldPathUtils.getPathValue(path, "SI:");

        return values;
    }

    /**
     * Holds the parsed parts of a path, where -1 marks a part the path does not contain.
     */
    public static class PathValues {

        private int pageIndex = -1;
        private int fieldIndex = -1;
        private int instanceNum = -1;
        private int sectionFieldIndex = -1;
        private int sectionFieldInstanceNum = -1;

        public int getFieldIndex() {
            return fieldIndex;
        }

        public int getInstanceNum() {
            return instanceNum;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getSectionFieldIndex() {
            return sectionFieldIndex;
        }

        public int getSectionFieldInstanceNum() {
            return sectionFieldInstanceNum;
        }

        public boolean isSectionFieldPath() {
            return sectionFieldIndex != -1;
        }
    }
}
