// Stand-in for DBFlow 4's FlowManager (not served by any registry): init(context) opens the app's
// database, base.AppDatabase (its NAME, VERSION and the ModelAdapters of its TABLES), and keeps one
// adapter per model class. A second init (a new Application, e.g. the next Robolectric test) closes
// the previous database and starts over.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.gartalin.smartcur.base.AppDatabase;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.HashMap;
import java.util.Map;

public class FlowManager {

    private static DatabaseDefinition database;
    private static volatile Map<Class<?>, ModelAdapter<?>> adapters = new HashMap<>();

    public static synchronized void init(Context context) {
        if (database != null) {
            database.close();
        }
        DatabaseDefinition definition = new DatabaseDefinition(context, AppDatabase.NAME, AppDatabase.VERSION);
        Map<Class<?>, ModelAdapter<?>> byModel = new HashMap<>();
        for (Class<?> table : AppDatabase.TABLES) {
            ModelAdapter<?> adapter;
            try {
                adapter = (ModelAdapter<?>) table.getConstructor(DatabaseDefinition.class).newInstance(definition);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the adapter " + table.getName(), e);
            }
            definition.addModelAdapter(adapter);
            byModel.put(adapter.getModelClass(), adapter);
        }
        database = definition;
        adapters = byModel;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        ModelAdapter<?> adapter = adapters.get(modelClass);
        if (adapter == null) {
            throw new IllegalArgumentException("No table is registered for " + modelClass.getName()
                    + "; call FlowManager.init(context) first");
        }
        return (ModelAdapter<T>) adapter;
    }

    public static String getTableName(Class<?> modelClass) {
        return getModelAdapter(modelClass).getTableName();
    }
}
