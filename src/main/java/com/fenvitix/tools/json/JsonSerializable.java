/*
 * Uses reflection to map public fields annotated with JsonProp to and from JSON. The JSONObject
 * constructor walks getClass().getFields(), which returns public fields only, inherited ones
 * included. It converts each present value through read. Nested JsonSerializable values go through
 * their own JSONObject constructor. Lists are read item by item, using the class named by
 * JsonList. toJSONObject reverses this through write, recursing into nested objects and lists.
 */
package com.fenvitix.tools.json;

import com.fenvitix.foundation.INTLLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object whose public @JsonProp fields are read from (where their form allows) and written to JSON. Lists name their item class with @JsonList;
 * items and fields that are JsonSerializable themselves are read through their (JSONObject) constructor.
 */
public abstract class JsonSerializable {

    public JsonSerializable() {
    }

    /**
     * Runs before a subclass's field initializers, so a subclass field that has an initializer
     * ends up with the initializer's value, not the one set here.
     */
    public JsonSerializable(JSONObject json) throws JSONException {
        for (Field field : getClass().getFields()) {
            JsonProp prop = field.getAnnotation(JsonProp.class);
            // Absent keys and JSON null leave the field at its current value.
            if (prop == null || !json.has(prop.value()) || json.isNull(prop.value())) continue;
            try {
                Object value = json.get(prop.value());
                if (List.class.isAssignableFrom(field.getType())) {
                    JsonList list = field.getAnnotation(JsonList.class);
                    // JsonList must hold a fully qualified class name; without JsonList the items
                    // are read as strings. A ClassNotFoundException lands in the catch below.
                    Class<?> itemClass = list == null ? String.class : Class.forName(list.value());
                    // Throws if the value is not an array; the catch logs the failure and leaves
                    // the field unset.
                    JSONArray array = json.getJSONArray(prop.value());
                    List<Object> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) items.add(read(itemClass, array.get(i)));
                    field.set(this, items);
                } else {
                    // If the converted value does not fit the field type, set throws
                    // IllegalArgumentException, which is logged the same way.
                    field.set(this, read(field.getType(), value));
                }
            } catch (Exception e) {
                // a value of another form is left to the subclass, which reads its fields again
                INTLLog.w(getClass().getSimpleName() + " field " + prop.value() + " not read: " + e);
            }
        }
    }

    /**
     * Converts a JSON value to the target type. For example, "42" for an int field becomes 42. The
     * number 42.9 for an int field becomes 42, because intValue truncates. For a String field,
     * String.valueOf turns the number 7 into "7".
     */
    private static Object read(Class<?> type, Object value) throws Exception {
        if (JsonSerializable.class.isAssignableFrom(type)) {
            // Requires a public JSONObject constructor on the type; a value that is not an object
            // fails the cast with ClassCastException.
            return type.getConstructor(JSONObject.class).newInstance((JSONObject) value);
        }
        if (type == String.class) return String.valueOf(value);
        // numbers may come as JSON strings, as org.json's own getters allow
        if (type == int.class || type == Integer.class) return value instanceof String ? Integer.valueOf((String) value) : ((Number) value).intValue();
        if (type == long.class || type == Long.class) return value instanceof String ? Long.valueOf((String) value) : ((Number) value).longValue();
        if (type == double.class || type == Double.class) return value instanceof String ? Double.valueOf((String) value) : ((Number) value).doubleValue();
        // Other types, such as Boolean, pass through in the form org.json produced them.
        return value;
    }

    /**
     * Every annotated field is written, so a null field keeps its key with JSONObject.NULL as the
     * value.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        for (Field field : getClass().getFields()) {
            JsonProp prop = field.getAnnotation(JsonProp.class);
            if (prop == null) continue;
            try {
                json.put(prop.value(), write(field.get(this)));
            } catch (IllegalAccessException e) {
                throw new JSONException("field " + prop.value() + ": " + e);
            }
        }
        return json;
    }

    private static Object write(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof JsonSerializable) return ((JsonSerializable) value).toJSONObject();
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) array.put(write(item));
            return array;
        }
        // Other values are handed to JSONObject.put unchanged.
        return value;
    }

    public String toJSONString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            // Callers cannot tell a failed serialization from an empty object.
            return "{}";
        }
    }
}
