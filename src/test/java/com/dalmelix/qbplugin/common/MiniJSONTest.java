/*
 * Checks MiniJSON by round trips and by parsing literal text: output that parses back to the same
 * output, every kind of value with its Java type, the checked getters and the refusals of
 * parseObject.
 */
package com.dalmelix.qbplugin.common;

import com.dalmelix.qbplugin.common.MiniJSON.JSONObject;
import com.dalmelix.qbplugin.common.MiniJSON.MJSONException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MiniJSONTest {
    @Test
    void credentialsDocumentParsesBackToTheSameValues() throws Exception {
        JSONObject credentials = new JSONObject();
        credentials.putString("clientId", "demo-client");
        // A quote, a backslash and a newline exercise each escaping rule of write and the matching
        // decoding in readString.
        credentials.putString("clientSecret", "se\"cr\\et\n");
        JSONObject document = new JSONObject();
        document.put("consoleCredentials", credentials);

        JSONObject parsed = new MiniJSON().parseObject(document.toString());

        assertEquals(document.toString(), parsed.toString());
        // Embedding the document's text inside an array shows that a nested object parses the same
        // as a top-level one.
        JSONObject parsedCredentials = (JSONObject) new MiniJSON()
                .parseObject("{\"items\": [" + document + "]}").getCheckedArray("items")[0];
        assertEquals(parsed.toString(), parsedCredentials.toString());
    }

    @Test
    void readsAllOfJson() throws Exception {
        JSONObject parsed = new MiniJSON().parseObject(
                "{ \"items\" : [1, -2.5e1, true, false, null, \"a\\u0041\", {}, []] }");

        Object[] items = parsed.getCheckedArray("items");

        assertEquals(8, items.length);
        // The expected value is 1L rather than 1, because a whole number parses to a Long, which
        // does not equal an Integer.
        assertEquals(1L, items[0]);
        assertEquals(-25.0, items[1]);
        assertEquals(Boolean.TRUE, items[2]);
        assertEquals(null, items[4]);
        assertEquals("aA", items[5]);
        assertEquals("{}", items[6].toString());
        assertEquals(0, ((Object[]) items[7]).length);
    }

    @Test
    void checkedGettersRefuseMissingKeysAndOtherTypes() throws Exception {
        JSONObject parsed = new MiniJSON().parseObject("{\"name\": \"x\", \"items\": []}");

        assertThrows(MJSONException.class, () -> parsed.getCheckedString("missing"));
        assertThrows(MJSONException.class, () -> parsed.getCheckedString("items"));
        assertThrows(MJSONException.class, () -> parsed.getCheckedArray("missing"));
        assertThrows(MJSONException.class, () -> parsed.getCheckedArray("name"));
    }

    @Test
    void refusesTextThatIsNotAnObject() {
        // An array at the top, a missing closing brace and trailing text each fail.
        assertThrows(MJSONException.class, () -> new MiniJSON().parseObject("[1]"));
        assertThrows(MJSONException.class, () -> new MiniJSON().parseObject("{\"a\": 1"));
        assertThrows(MJSONException.class, () -> new MiniJSON().parseObject("{\"a\": 1} x"));
    }
}
