package com.torvirex.taximan.lib.db.modelrepr.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The model JSON objects of a reply: the elements of an array, or of a reply object's
 * Reader.KEY_MODELS array (none when it has none).
 */
public class Extractor {
    private final JSONArray mModels;

    public Extractor(JSONObject reply) {
        this(reply.has(Reader.KEY_MODELS) ? reply.optJSONArray(Reader.KEY_MODELS) : new JSONArray());
    }

    public Extractor(JSONArray models) {
        mModels = models;
    }

    public List<JSONObject> getModelsJSON() {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < mModels.length(); i++)
            out.add(mModels.optJSONObject(i));
        return out;
    }
}
