package com.valrelia.android.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/** JSON text of lists/maps (the report cache) and of the public fields of model objects. */
public class JsonUtils {

    /** A JSON array of objects as string maps; null when the text is empty or not such an array. */
    public static LinkedList<Map<String, String>> fromJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            LinkedList<Map<String, String>> list = new LinkedList<Map<String, String>>();
            for (int i = 0; i < array.length(); i++) {
                // A non-object element makes getJSONObject throw, so the whole result is null.
                JSONObject item = array.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // JSON null stays a null entry; numbers and booleans become their text.
                    map.put(key, item.isNull(key) ? null : item.getString(key));
                }
                list.add(map);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /** JSON text of a collection, map, array or plain value. */
    public static String toJson(Object value) {
        // Collections become JSON arrays and maps become JSON objects.
        return String.valueOf(JSONObject.wrap(value));
    }

    /** The public instance fields of bean; null fields are left out. */
    public static JSONObject fields(Object bean) {
        JSONObject json = new JSONObject();
        // getFields includes inherited public fields; a field that cannot be read is logged and
        // skipped.
        for (Field field : bean.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                json.put(field.getName(), field.get(bean));
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        return json;
    }

    /** Sets bean's public String/int/long fields from the JSON text; null when the text is empty or bad. */
    public static <T> T fill(String text, T bean) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            for (Field field : bean.getClass().getFields()) {
                String name = field.getName();
                // Absent or JSON-null keys leave the field as it was.
                if (Modifier.isStatic(field.getModifiers()) || json.isNull(name)) continue;
                Class<?> type = field.getType();
                if (type == long.class) {
                    // getLong and getInt also accept numeric strings such as "12".
                    field.setLong(bean, json.getLong(name));
                } else if (type == int.class) {
                    field.setInt(bean, json.getInt(name));
                } else {
                    // Any other field type must accept a String; if it does not, the exception is
                    // caught below and null is returned, with earlier fields already set.
                    field.set(bean, json.getString(name));
                }
            }
            return bean;
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }
}
