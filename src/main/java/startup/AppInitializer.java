/*
 * Creates the startup initializers declared in the app's own manifest. initialize reads the
 * metadata of the InitializationProvider component. discoverInitializers loads each class whose
 * metadata value equals a marker string resource. doInitialize builds each class after first
 * building its dependencies, depth first. Results are cached in initialized by class, so each
 * create runs once per AppInitializer and later lookups return the cached value.
 */
package startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.InitializationProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Discovers the initializers named in the provider's metadata and creates them
 * together with their dependencies.
 */
public final class AppInitializer {
    /**
     * Held by getInstance and getOrCreate; discoverInitializers and doInitialize take no lock of
     * their own.
     */
    public static final Object lock = new Object();

    /**
     * Volatile so a thread that sees it non-null in the unlocked check also sees the finished
     * constructor writes.
     */
    public static volatile AppInitializer instance;

    public final Context appContext;
    public final Set<Class<? extends Initializer<?>>> discovered;
    /**
     * A null result is stored too, so containsKey, not get, tells whether an initializer already
     * ran.
     */
    public final Map<Class<?>, Object> initialized;

    public AppInitializer(Context context) {
        this.appContext = context.getApplicationContext();
        discovered = new HashSet<>();
        initialized = new HashMap<>();
    }

    /**
     * @return An instance of {@link AppInitializer}.
     */
    public static AppInitializer getInstance(Context context) {
        // Only the first call uses its context; later calls return the existing instance whatever
        // is passed.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads the provider's metadata and creates every {@link Initializer} marked in it.
     *
     * @throws StartupException if the provider is not found, or if a {@link Initializer}
     *                          named in the metadata is not on the classpath.
     */
    public void initialize() {
        try {
            k1.b_2.a("Startup");
            ComponentName provider = new ComponentName(appContext.getPackageName(),
                    InitializationProvider.class.getName());
            // A missing provider throws NameNotFoundException, rethrown below as StartupException.
            ProviderInfo providerInfo = appContext.getPackageManager()
                    .getProviderInfo(provider, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            discoverInitializers(metadata);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            k1.b_2.b();
        }
    }

    public void discoverInitializers(Bundle metadata) {
        String startupValue = appContext.getString(StartupConstants.metadataKey);
        if (metadata != null) {
            try {
                // Here we check only for Initializers to eagerly initialize.
                Set<Class<?>> retrained = new HashSet<>();
                // A key counts only when its value is a string equal to the marker; non-string
                // values read as null and are skipped, and a marked class that is not an
                // Initializer is ignored.
                for (String key : metadata.keySet()) {
                    String value = metadata.getString(key, null);
                    if (startupValue.equals(value)) {
                        @SuppressWarnings("unchecked")
                        Class<? extends Initializer<?>> clazz = (Class<? extends Initializer<?>>) Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            discovered.add(clazz);
                        }
                    }
                }
                // All discovered classes share one path set, which is empty again between them
                // because doInitialize removes each class once its create succeeds.
                for (Class<? extends Initializer<?>> initializer : discovered) {
                    doInitialize(initializer, retrained);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    /**
     * Initializes a {@link Initializer} given it's type.
     *
     * @param component A class which implemented {@link Initializer}.
     * @param <T>       The return type for the given {@link Initializer}.
     * @return An instance of {@code T}.
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public <T> T getOrCreate(Class<? extends Initializer<?>> component) {
        synchronized (lock) {
            Object instance = initialized.get(component);
            // A cached null also lands here, but doInitialize then finds the key and returns null
            // without calling create again.
            if (instance == null) {
                instance = doInitialize(component, new HashSet<>());
            }
            return (T) instance;
        }
    }

    @SuppressWarnings("unchecked")
    public final Object doInitialize(Class<? extends Initializer<?>> component,
                                     Set<Class<?>> retrained) {

        boolean isTracingEnabled = k1.b_2.d();
        try {
            if (isTracingEnabled) {
                k1.b_2.a(component.getSimpleName());
            }
            // retrained holds the classes on the current dependency path. With A depending on B
            // and B on A, A is added, B is added while building A's dependencies, then B asks for
            // A, which is still in the set, so this throws, wrapped in StartupException by the
            // enclosing calls.
            if (retrained.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }
            Object result;
            if (!initialized.containsKey(component)) {
                retrained.add(component);

                try {
                    // A no-arg constructor is required because the instance must exist before its
                    // dependencies can be read; any failure here, in a dependency or in create,
                    // becomes StartupException.
                    Initializer<?> initializer = component.getDeclaredConstructor().newInstance();
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> clazz : dependencies) {
                            if (!initialized.containsKey(clazz)) {
                                doInitialize(clazz, retrained);
                            }
                        }
                    }
                    result = initializer.create(appContext);
                    // Removed only after create succeeds, so a sibling sharing this dependency
                    // later finds it cached rather than reporting a cycle.
                    retrained.remove(component);
                    initialized.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = initialized.get(component);
            }
            return result;
        } finally {
            k1.b_2.b();
        }
    }

    @SuppressWarnings("unchecked")
    public Object get(Class<?> component) {
        return getOrCreate((Class<? extends Initializer<?>>) component);
    }

    /**
     * True only for classes found in the metadata, not for ones created as dependencies or through
     * getOrCreate.
     */
    public boolean isDiscovered(Class<?> component) {
        return discovered.contains(component);
    }
}
