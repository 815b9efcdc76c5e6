// STAND-IN for com.squareup.duktape.Duktape (duktape-android; its AAR holds Android native code
// only, which the JVM cannot load). Written from this app's callers (JSFunctions,
// JSFunctionsFinishOverview, JSFunctionsPrint); only the members they use. It hands the scripts
// on to Mozilla Rhino, run in interpreted mode.
package com.squareup.duktape;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A JavaScript engine with one global scope. Scripts are evaluated into that scope, and a global
 * object can be called from Java through an interface whose methods are named after the object's
 * functions. Arguments cross as Java values; results as String or double.
 */
public final class Duktape implements Closeable {
    private Scriptable scope;

    private Duktape() {
        Context context = enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static Duktape create() {
        return new Duktape();
    }

    /**
     * Runs the script in the global scope and returns its value as a String, Double or Boolean,
     * or null. Script errors are thrown as Rhino's RhinoException, a RuntimeException.
     */
    public synchronized Object evaluate(String script) {
        Context context = enter();
        try {
            return toJava(context.evaluateString(openScope(), script, "script", 1, null), Object.class);
        } finally {
            Context.exit();
        }
    }

    /**
     * Returns an implementation of the interface whose methods call the functions of the same
     * name on the global JavaScript object called name. Throws IllegalArgumentException when there
     * is no such object.
     */
    public synchronized <T> T get(String name, Class<T> type) {
        Object value = ScriptableObject.getProperty(openScope(), name);
        if (!(value instanceof Scriptable)) {
            throw new IllegalArgumentException("No global JavaScript object named " + name);
        }
        Scriptable object = (Scriptable) value;
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> call(object, method, args));
        return type.cast(proxy);
    }

    @Override
    public synchronized void close() {
        scope = null;
    }

    private synchronized Object call(Scriptable object, Method method, Object[] args) {
        Context context = enter();
        try {
            Object member = ScriptableObject.getProperty(object, method.getName());
            if (!(member instanceof Function)) {
                throw new IllegalArgumentException("The JavaScript object has no function " + method.getName());
            }
            Scriptable scope = openScope();
            Object[] jsArgs = new Object[args != null ? args.length : 0];
            for (int i = 0; i < jsArgs.length; i++) {
                jsArgs[i] = Context.javaToJS(args[i], scope);
            }
            return toJava(((Function) member).call(context, scope, object, jsArgs), method.getReturnType());
        } finally {
            Context.exit();
        }
    }

    private Scriptable openScope() {
        if (scope == null) {
            throw new IllegalStateException("This Duktape is closed");
        }
        return scope;
    }

    private static Context enter() {
        Context context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    /**
     * Converts a JavaScript value to the Java type asked for; undefined and null become null for
     * object types.
     */
    private static Object toJava(Object value, Class<?> type) {
        if (type == double.class) {
            return Context.toNumber(value);
        }
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (type == Object.class && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (type == Object.class && value instanceof Boolean) {
            return value;
        }
        return Context.toString(value);
    }
}
