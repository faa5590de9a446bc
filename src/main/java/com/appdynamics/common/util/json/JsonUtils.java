package com.appdynamics.common.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

public final class JsonUtils
{
    /**
     * Merges the objectNode field with name {@literal String} from the existing configuration
     * if it is not found in the updated configuration. Copy the entire object if it is not found
     * in the updated configuration
     *
     * @param existing   The configuration set currently configured
     * @param updated    The configuration set after the changes
     * @param fieldName  The field name of the object node to merge
     */
    public static void mergeOrCopyObjectIfNotPresent(JsonNode existing, ObjectNode updated, String fieldName)
    {
        // A field that is missing or JSON null in updated is replaced by the whole existing value.
        // That value is set as is, with no deep copy, so both trees share it.
        Optional<ObjectNode> objectNode = getObjectNode(updated, fieldName);
        if (!objectNode.isPresent()) {
            // copy the object node present in existing, no matter information
            // even if empty node is set it will be fine.
            updated.set(fieldName, existing.get(fieldName));
        } else {
            // If existing has no object for the field, updated keeps its own object unchanged.
            Optional<ObjectNode> existingObjectNode = getObjectNode(existing, fieldName);
            if (existingObjectNode.isPresent()) {
                Iterator<Map.Entry<String, JsonNode>> iter = existingObjectNode.get().fields();
                while (iter.hasNext()) {
                    Map.Entry<String, JsonNode> node = iter.next();
                    // Keys already in updated win, even when their value is JSON null, because get
                    // then returns a NullNode rather than null.
                    if (objectNode.get().get(node.getKey()) == null) {
                        objectNode.get().set(node.getKey(), node.getValue().deepCopy());
                    }
                }
            }
        }
    }

    private static Optional<ObjectNode> getObjectNode(JsonNode node, String fieldName)
    {
        JsonNode nodeToFetch = node.get(fieldName);
        if (nodeToFetch == null || nodeToFetch.isNull()) {
            return Optional.absent();
        }
        // A non-null value that is not an object fails with IllegalStateException, in either tree.
        Preconditions.checkState(nodeToFetch.isObject(), "Expected node [%s] to be an ObjectNode", fieldName);
        return Optional.of((ObjectNode) nodeToFetch);
    }

    public static void copyField(String fieldName, ObjectNode from, ObjectNode to)
    {
        JsonNode fromNode = from.get(fieldName);
        // Fails with IllegalArgumentException when the field is missing or JSON null.
        Preconditions.checkArgument(fromNode != null && !fromNode.isNull(),
                "Expected to find field [%s] in from node", fieldName);
        // Replaces any value already in to. The deep copy keeps later changes to to from reaching
        // from.
        to.setAll(ImmutableMap.of(fieldName, fromNode.deepCopy()));
    }

    private JsonUtils()
    {
        // not called
    }
}
