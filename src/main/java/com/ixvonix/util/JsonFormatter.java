/*
 * Re-indents JSON text by adding newlines and tab indents around braces, brackets and commas,
 * copying string contents unchanged. A single pass tracks depth in level, string state in inString
 * and escaped, and the previous character's index in startEnd. The input is not validated, and its
 * existing whitespace is kept.
 */
package com.ixvonix.util;

/**
 * Pretty-prints JSON text with tab indentation
 */
public class JsonFormatter {

    //formatting JSON
    public static String formatJson(String json) {
        StringBuilder result = new StringBuilder();

        int length = json.length();

        char key = 0;
        int level = 0;
        // ']' uses this to spot an empty array: for "[]" startEnd is 0 when ']' is reached at
        // index 1, so ']' follows '[' on the same line.
        int startEnd = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < length; i++) {
            key = json.charAt(i);
            // Characters inside string values are copied as they are; an escaped quote does not
            // end the string.
            if (inString || key == '"') {
                if (key == '"' && !escaped) {
                    inString = !inString;
                }
                // Only an unescaped backslash inside a string sets this, so in "a\\" the second
                // backslash clears it and the next quote ends the string.
                escaped = inString && key == '\\' && !escaped;
                result.append(key);
                startEnd = i;
                continue;
            }
            switch (key) {
                case '{':
                    level++;
                    result.append(key);
                    result.append("\n");
                    result.append(indent(level));
                    break;
                case '}':
                    // Unbalanced input can push level below zero; indent then returns an empty
                    // string.
                    level--;
                    result.append("\n");
                    result.append(indent(level));
                    result.append(key);
                    break;
                case ',':
                    result.append(key);
                    result.append("\n");
                    result.append(indent(level));
                    break;
                case '[':
                    level++;
                    // Only a ']' directly after '[' counts as empty; whitespace between them gives
                    // a newline and indent.
                    char end = json.charAt(i + 1);
                    if (end == ']') {
                        result.append(key);
                    } else {
                        result.append(key);
                        result.append("\n");
                        result.append(indent(level));
                    }
                    break;
                case ']':
                    level--;
                    char start = json.charAt(startEnd);
                    if (start == '[') {
                        result.append(key);
                    } else {
                        result.append("\n");
                        result.append(indent(level));
                        result.append(key);
                    }
                    break;
                default:
                    result.append(key);
                    break;
            }
            startEnd = i;
        }
        return result.toString();
    }

    /**
     * One tab per level; zero or a negative number gives an empty string.
     */
    private static String indent(int number) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number; i++) {
            result.append('\t');
        }
        return result.toString();
    }
}
