package com.torvirex.taximan.lib.db;

import java.util.LinkedHashMap;

/**
 * Column values a model must have, e.g. new QueryCriteria().add("name", "session_id").
 */
public class QueryCriteria {
    final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public QueryCriteria add(String name, Object value) {
        mValues.put(name, value);
        return this;
    }
}
