package com.quavatro.ingkee.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Jsons {
    private static final Gson GSON = new Gson();

    /**
     * The JSON array as a list of clazz.
     */
    public static <T> List<T> parseJson2List(String json, Class<T> clazz) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
