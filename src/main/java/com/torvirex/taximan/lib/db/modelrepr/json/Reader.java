package com.torvirex.taximan.lib.db.modelrepr.json;

import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.lib.db.modelrepr.ModelRepresentation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Reads a model from its JSON form: a flat object whose KEY_MODEL names the model class
 * (simple name, in MODELS_PACKAGE) and whose other keys are attributes, e.g.
 * {"Model":"Order","remote_id":42,"status":3}. A reply carries its models in the array KEY_MODELS.
 * The model is the stored row with the same KEY_REMOTE_ID (the server's id), or a new one.
 */
public class Reader {
    public static final String KEY_MODEL = "Model";
    public static final String KEY_MODELS = "Models";
    public static final String KEY_REMOTE_ID = "remote_id";
    public static final String MODELS_PACKAGE = "com.torvirex.taximan.db.data.models";

    private final Database mDatabase;

    public Reader(Database database) {
        mDatabase = database;
    }

    public Model readModel(JSONObject json) {
        return readModel(json, false);
    }

    /**
     * The model with the JSON's attributes set (not saved), or null when the JSON names no known
     * model or no remote_id. With skipUnknown, keys the model lacks are skipped; otherwise they
     * throw Model.NoSuchAttributeException.
     */
    public Model readModel(JSONObject json, boolean skipUnknown) {
        Class<? extends Model> cls;
        Model m;

        try {
            cls = Class.forName(MODELS_PACKAGE + "." + json.getString(KEY_MODEL)).asSubclass(Model.class);
            m = mDatabase.findOrInstantiate(cls, new QueryCriteria().add(KEY_REMOTE_ID, json.getString(KEY_REMOTE_ID)));
        } catch (ClassNotFoundException | JSONException e) {
            return null;
        }
        List<String> fields = ModelRepresentation.getRepresentationFor(cls).getFieldNames();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (!k.equals(KEY_MODEL) && (!skipUnknown || fields.contains(k)))
                m.set(k, json.isNull(k) ? null : json.opt(k));
        }
        return m;
    }
}
