/*
 * Checks two Jackson ObjectNode helpers. mergeOrCopyObjectIfNotPresent fills the named object in
 * updated with those fields of existing's object that updated lacks. It keeps updated's own
 * values, including explicit nulls inside the object, and deep-copies what it adds. copyField
 * replaces a field in the target with a deep copy of the source's field.
 */
package com.appdynamics.common.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class JsonUtilsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static ObjectNode json(String text) throws Exception {
        // Single quotes become double quotes, so JSON literals need no escaping, and no string
        // value in these tests can contain an apostrophe.
        return (ObjectNode) MAPPER.readTree(text.replace('\'', '"'));
    }

    @Test
    public void mergeOrCopyObjectIfNotPresent() throws Exception {
        ObjectNode existing = json("{'db':{'host':'h','port':1,'opts':{'a':1}},'log':{'level':'INFO'},'n':5}");

        ObjectNode updated = json("{'db':{'port':2,'user':null},'log':null}");
        JsonUtils.mergeOrCopyObjectIfNotPresent(existing, updated, "db");
        JsonUtils.mergeOrCopyObjectIfNotPresent(existing, updated, "log");
        JsonUtils.mergeOrCopyObjectIfNotPresent(existing, updated, "cache");
        // In db, port 2 and user null come from updated and host and opts come from existing. log
        // is null at the top level of updated, so existing's whole object is copied in. cache is
        // in neither node, so updated gains an explicit null.
        assertEquals(json("{'db':{'port':2,'user':null,'host':'h','opts':{'a':1}},'log':{'level':'INFO'},'cache':null}"), updated);

        // merged members are copies, not shared with existing
        ((ObjectNode) updated.get("db").get("opts")).put("a", 9);
        assertEquals(1, existing.get("db").get("opts").get("a").asInt());

        // an object in updated stays as it is when existing has none
        ObjectNode onlyUpdated = json("{'x':{'k':1}}");
        JsonUtils.mergeOrCopyObjectIfNotPresent(existing, onlyUpdated, "x");
        assertEquals(json("{'x':{'k':1}}"), onlyUpdated);

        // A non-object on either side throws. In the first pair existing's n is the number 5, and
        // in the second updated's n is an array.
        for (ObjectNode[] pair : new ObjectNode[][]{{existing, json("{'n':{}}")}, {json("{'n':{}}"), json("{'n':[1]}")}}) {
            try {
                JsonUtils.mergeOrCopyObjectIfNotPresent(pair[0], pair[1], "n");
                fail();
            } catch (IllegalStateException expected) {
                assertEquals("Expected node [n] to be an ObjectNode", expected.getMessage());
            }
        }
    }

    @Test
    public void copyField() throws Exception {
        ObjectNode from = json("{'a':{'b':1},'nil':null}");
        ObjectNode to = json("{'a':2,'c':3}");
        JsonUtils.copyField("a", from, to);
        // The number in a is replaced by the object, and c, which is absent from the source, is
        // left alone.
        assertEquals(json("{'a':{'b':1},'c':3}"), to);
        ((ObjectNode) to.get("a")).put("b", 9);
        assertEquals(1, from.get("a").get("b").asInt());

        // An explicit JSON null in the source counts as missing, the same as an absent field.
        for (String missing : new String[]{"nil", "absent"}) {
            try {
                JsonUtils.copyField(missing, from, to);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("Expected to find field [" + missing + "] in from node", expected.getMessage());
            }
        }
    }
}
