/*
 * Creates a throwaway instance of a model class through its no-argument constructor and answers
 * that instance's column names. Reader uses these names to skip unknown JSON keys.
 */
package com.torvirex.taximan.lib.db.modelrepr;

import com.torvirex.taximan.lib.db.Model;

import java.util.List;

/**
 * The columns (attribute names) of a model class.
 */
public class ModelRepresentation {
    private final Model<?> mModel;

    private ModelRepresentation(Model<?> model) {
        mModel = model;
    }

    public static ModelRepresentation getRepresentationFor(Class<? extends Model> cls) {
        try {
            // Reflection failures become IllegalArgumentException naming the class.
            return new ModelRepresentation(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    public List<String> getFieldNames() {
        return mModel.getFieldNames();
    }
}
