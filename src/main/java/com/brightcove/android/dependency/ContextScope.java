/*
 * A Guice Scope whose instances live in one map that enter() creates and exit() discards. Every
 * scoped provider locks the scope, looks up its key, and creates and stores the instance on first
 * use.
 */
package com.brightcove.android.dependency;

import com.google.inject.Key;
import com.google.inject.OutOfScopeException;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * The application context's lifetime: between enter() and exit() each scoped binding has one
 * instance; exit() drops them, and outside the scope they can not be had.
 */
public class ContextScope implements Scope {

    private Map<Key<?>, Object> mInstances;

    public synchronized void enter() {
        // Calling enter() again replaces the map, so instances created earlier are forgotten.
        mInstances = new HashMap<Key<?>, Object>();
    }

    public synchronized void exit() {
        mInstances = null;
    }

    @Override
    public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
        return new Provider<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T get() {
                synchronized (ContextScope.this) {
                    if (mInstances == null) {
                        throw new OutOfScopeException("Outside the application context: " + key);
                    }
                    T instance = (T) mInstances.get(key);
                    // A null from the unscoped provider is stored but reads back as missing, so
                    // the provider is asked again on the next get.
                    if (instance == null) {
                        instance = unscoped.get();
                        mInstances.put(key, instance);
                    }
                    return instance;
                }
            }
        };
    }

    @Override
    public String toString() {
        return "ContextScope";
    }
}
