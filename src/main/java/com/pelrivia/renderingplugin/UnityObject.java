package com.pelrivia.renderingplugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object handed to Unity with an event: its C# type name and its fields, from which the Unity
 * side rebuilds it.
 */
public class UnityObject
{
    private final String typeName;
    private final JSONObject fields = new JSONObject();

    private UnityObject(String typeName) {
        this.typeName = typeName;
    }

    public static UnityObject create(String typeName) {
        return new UnityObject(typeName);
    }

    public void setString(String field, String value)
    {
        try {
            fields.put(field, value);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    JSONObject toJson() throws JSONException
    {
        return new JSONObject().put("type", typeName).put("fields", fields);
    }
}
