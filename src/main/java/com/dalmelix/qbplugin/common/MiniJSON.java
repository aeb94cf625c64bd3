/*
 * Parsing runs on the shared text and pos fields: parseObject resets them, readValue recurses
 * through nested values and hands strings to readString, and the helpers skipSpace, consume and
 * expect each move pos forward, with error reporting the pos at which it is called. Writing is
 * separate and static: JSONObject.toString calls write, which escapes strings so that readString
 * decodes them back to the same characters.
 */
package com.dalmelix.qbplugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer. Objects are JSONObjects, arrays are Object[], numbers are Long
 * or Double, and true, false and null are Boolean and null.
 */
public class MiniJSON {
    /**
     * Every read method works on these, so an instance parses one text at a time and each
     * parseObject call starts over from index 0.
     */
    private String text;
    private int pos;

    public static class MJSONException extends Exception {
        public MJSONException(String message) {
            super(message);
        }
    }

    public static class JSONObject {
        /**
         * Insertion order is kept, so toString writes keys in the order they were put; a key
         * parsed twice keeps its first position but takes the later value.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public void putString(String key, String value) {
            values.put(key, value);
        }

        public String getCheckedString(String key) throws MJSONException {
            return getChecked(key, String.class);
        }

        public Object[] getCheckedArray(String key) throws MJSONException {
            return getChecked(key, Object[].class);
        }

        /**
         * isInstance is false for null, so a missing key and a JSON null throw just as a value of
         * another type does, giving for example: "items" is not a String.
         */
        private <T> T getChecked(String key, Class<T> type) throws MJSONException {
            Object value = values.get(key);
            if (!type.isInstance(value)) {
                throw new MJSONException("\"" + key + "\" is not a " + type.getSimpleName());
            }
            return type.cast(value);
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            write(out, this);
            return out.toString();
        }
    }

    public JSONObject parseObject(String text) throws MJSONException {
        this.text = text;
        this.pos = 0;
        skipSpace();
        // readValue would accept any value, so the opening brace is checked here; otherwise text
        // such as [1] would reach the cast below and fail with a ClassCastException instead of an
        // MJSONException.
        if (pos >= text.length() || text.charAt(pos) != '{') {
            throw error("an object");
        }
        JSONObject result = (JSONObject) readValue();
        skipSpace();
        if (pos < text.length()) {
            throw error("the end of the text");
        }
        return result;
    }

    private Object readValue() throws MJSONException {
        skipSpace();
        if (pos >= text.length()) {
            throw error("a value");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            JSONObject object = new JSONObject();
            if (!consume('}')) {
                do {
                    skipSpace();
                    if (pos >= text.length() || text.charAt(pos) != '"') {
                        throw error("a key");
                    }
                    String key = readString();
                    expect(':');
                    object.put(key, readValue());
                } while (consume(','));
                expect('}');
            }
            return object;
        } else if (c == '[') {
            pos++;
            List<Object> items = new ArrayList<>();
            if (!consume(']')) {
                do {
                    items.add(readValue());
                } while (consume(','));
                expect(']');
            }
            return items.toArray();
        } else if (c == '"') {
            return readString();
        } else if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        } else if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        } else if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        try {
            // Only an optional minus followed by digits makes a Long, so 1 gives 1L and -2.5e1
            // gives the Double -25.0; a whole number outside long range throws in Long.valueOf
            // rather than becoming a Double.
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            // Moving back makes the error point at where the value began; an empty run, as from an
            // unrecognized character, also lands here, since Double.valueOf refuses an empty
            // string.
            pos = start;
            throw error("a value");
        }
    }

    private String readString() throws MJSONException {
        StringBuilder out = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            } else if (c != '\\') {
                out.append(c);
            } else if (pos < text.length()) {
                char e = text.charAt(pos++);
                // The index into the escape letters picks the character at the same index of the
                // decoded list, so n at index 5 gives a newline.
                int simple = "\"\\/bfnrt".indexOf(e);
                if (simple >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(simple));
                } else if (e == 'u' && pos + 4 <= text.length()) {
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("four hex digits");
                    }
                    pos += 4;
                } else {
                    throw error("an escape");
                }
            }
        }
        throw error("the end of the string");
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean consume(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws MJSONException {
        if (!consume(c)) {
            throw error("'" + c + "'");
        }
    }

    private MJSONException error(String expected) {
        return new MJSONException("Expected " + expected + " at " + pos);
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof JSONObject) {
            out.append('{');
            String separator = "";
            for (Map.Entry<String, Object> entry : ((JSONObject) value).values.entrySet()) {
                out.append(separator);
                write(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Object[]) {
            out.append('[');
            String separator = "";
            for (Object item : (Object[]) value) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                // Only quote, backslash and characters below 0x20 are escaped, the latter as u
                // escapes, so a newline is written with the digits 000a and readString turns it
                // back into a newline.
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }
}
