/*
 * Configures Guice bindings for the application: the application itself as the Context, one
 * AppConfig, EventBus and C2DMessaging per ContextScope lifetime, and two named ManifestParser
 * implementations. AppConfig is built lazily, through reflection over string resources, the first
 * time it is requested inside the scope. The scope is also bound under the name "ContextScope", so
 * the code that controls the lifetime can inject it and enter or exit it.
 */
package com.brightcove.android.dependency;

import android.content.Context;
import android.content.res.Resources;

import com.brightcove.android.AppConfig;
import com.brightcove.android.KatamaApplication;
import com.brightcove.android.ManifestDOMParser;
import com.brightcove.android.ManifestFactory;
import com.brightcove.android.ManifestFactoryImpl;
import com.brightcove.android.ManifestJSONParser;
import com.brightcove.android.ManifestParser;
import com.brightcove.android.c2dm.C2DMessaging;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.name.Names;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Binds what the application context injects. AppConfig, the EventBus and C2DMessaging live as
 * long as the ContextScope.
 */
public class ContextModule extends AbstractModule {

    private final KatamaApplication mApplication;
    /**
     * One scope instance, shared by every scoped binding below.
     */
    private final ContextScope mScope = new ContextScope();

    public ContextModule(KatamaApplication pApplication) {
        mApplication = pApplication;
    }

    @Override
    protected void configure() {
        bind(ContextScope.class).annotatedWith(Names.named("ContextScope")).toInstance(mScope);
        bind(Context.class).toInstance(mApplication);
        // Going through a provider means createAppConfig runs on the first injection inside the
        // scope, not during configure.
        bind(AppConfig.class).toProvider(new Provider<AppConfig>() {
            @Override
            public AppConfig get() {
                return createAppConfig();
            }
        }).in(mScope);
        bind(EventBus.class).in(mScope);
        bind(C2DMessaging.class).in(mScope);
        // Unscoped, so each injection gets a new ManifestFactoryImpl.
        bind(ManifestFactory.class).to(ManifestFactoryImpl.class);
        // Both parsers share the ManifestParser type and are told apart only by the name JSON or
        // DOM.
        bind(ManifestParser.class).annotatedWith(Names.named("JSON")).to(ManifestJSONParser.class);
        bind(ManifestParser.class).annotatedWith(Names.named("DOM")).to(ManifestDOMParser.class);
    }

    /**
     * Each AppConfig key that the app's string resources name takes that string's value;
     * "true" and "false" become Booleans.
     */
    AppConfig createAppConfig() {
        AppConfig config = new AppConfig();
        Resources res = mApplication.getResources();
        for (Field field : AppConfig.class.getFields()) {
            // Only public static String fields count; each field's value is the key and also the
            // name of the string resource to look up.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    String key = (String) field.get(null);
                    int id = res.getIdentifier(key, "string", mApplication.getPackageName());
                    // getIdentifier returns 0 when no string resource has that name, and the key
                    // is then left unset.
                    if (id != 0) {
                        String value = res.getString(id);
                        // Only the exact text true or false becomes a Boolean; "True" or "1" stays
                        // a String.
                        config.setProperty(key, "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return config;
    }
}
