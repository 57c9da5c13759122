/*
 * Base for Robolectric tests that start the SDK on a fresh activity before each test, reach
 * plugins by reflection and collect their callbacks. Each id passed to observe gets its own IT
 * observer, which appends the id and the result to the shared lists in arrival order. The @After
 * step removes every observer added this way, so later tests keep no listeners from earlier ones.
 * create builds a plugin through its single-String constructor, and call invokes the first public
 * method whose name and argument count match.
 */
package com.fenvitix;

import android.app.Activity;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.tools.IT;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Drives the plugins as the INTL core does (constructor by class name, then the call) and reads what comes back through IT. */
public abstract class INTLTestBase {
    protected Activity activity;
    protected final List<INTLResult> results = new ArrayList<>();
    protected final List<Integer> observerIds = new ArrayList<>();
    private final List<Object[]> observers = new ArrayList<>();

    @Before
    public void startSdk() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity);
    }

    @After
    public void stopObserving() {
        for (Object[] o : observers) IT.removeObserver((Integer) o[0], (IT.Observer) o[1]);
    }

    protected void observe(int... ids) {
        for (int id : ids) {
            IT.Observer observer = (result, seqId) -> {
                observerIds.add(id);
                results.add(result);
            };
            IT.addObserver(id, observer);
            observers.add(new Object[]{id, observer});
        }
    }

    protected INTLResult last() {
        // Throws when nothing has arrived yet, because the index is -1 on an empty list.
        return results.get(results.size() - 1);
    }

    protected static Object create(String className, String seqId) throws Exception {
        return Class.forName(className).getConstructor(String.class).newInstance(seqId);
    }

    protected static Object call(Object plugin, String name, Object... args) throws Throwable {
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so tests see the plugin's own exception.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
