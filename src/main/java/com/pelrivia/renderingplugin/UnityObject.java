/*
 * Collects a C# type name and string fields and renders them as {"type": name, "fields": {...}},
 * which Messanger adds to a message.
 */
package com.pelrivia.renderingplugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object handed to Unity with an event: its C# type name and its fields, from which the Unity
 * side rebuilds it.
 */
public class UnityObject
{
    private final String typeName;
    /**
     * A LinkedHashMap keeps fields in the order first set; setting the same field again replaces
     * its value and keeps its place.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private UnityObject(String typeName) {
        this.typeName = typeName;
    }

    public static UnityObject create(String typeName) {
        return new UnityObject(typeName);
    }

    public void setString(String field, String value) {
        fields.put(field, value);
    }

    /**
     * Package-private, so only classes in this package, such as Messanger, can serialize an
     * object.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", typeName).put("fields", new JSONObject(fields));
    }
}
