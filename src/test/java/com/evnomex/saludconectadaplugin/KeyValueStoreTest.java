/*
 * Exercises the plug-in's key-value actions through the page: setting, reading and deleting a
 * single key, and deleteAllDataFromBBDD, which takes a list of keys to keep and removes every
 * other key.
 */
package com.evnomex.saludconectadaplugin;

import static org.junit.Assert.assertEquals;

import com.evnomex.misanitas.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    private Page page;

    private String call(String action, JSONArray args) throws Exception {
        String script = page.answer(page.cordova("SaludConectadaPlugin", action, args), 5000);
        // The page answers with a script; the slice from the first '[' to the last ']' is the JSON
        // array of results.
        return script.substring(script.indexOf('['), script.lastIndexOf(']') + 1);
    }

    private String get(String key) throws Exception {
        return call("getDataFromBBDD", new JSONArray().put(key));
    }

    @Test
    public void setGetDeleteAndDeleteAllKeys() throws Exception {
        Install.fresh();
        page = Page.start();
        // Setting a key answers with the value that was stored.
        assertEquals("[\"uno\"]", call("setDataFromBBDD", new JSONArray().put("a").put("uno")));
        call("setDataFromBBDD", new JSONArray().put("b").put("dos"));
        call("setDataFromBBDD", new JSONArray().put("c").put("tres"));
        // Setting an existing key overwrites it.
        call("setDataFromBBDD", new JSONArray().put("a").put("otro"));
        assertEquals("[\"otro\"]", get("a"));
        assertEquals("[\"\"]", get("nada"));

        call("deleteDataFromBBDD", new JSONArray().put("a"));
        assertEquals("[\"\"]", get("a"));
        assertEquals("[\"dos\"]", get("b"));

        // Only b is removed, because c is in the keep list.
        assertEquals("[\"OK\"]", call("deleteAllDataFromBBDD", new JSONArray().put(new JSONArray().put("c"))));
        assertEquals("[\"\"]", get("b"));
        assertEquals("[\"tres\"]", get("c"));

        // An empty keep list removes every key.
        call("deleteAllDataFromBBDD", new JSONArray().put(new JSONArray()));
        assertEquals("[\"\"]", get("c"));
    }
}
