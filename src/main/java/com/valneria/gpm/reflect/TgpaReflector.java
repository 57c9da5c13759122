/*
 * Calls getDataFromTGPA("XID", "") by reflection on a new instance of a class looked up by name
 * and returns the result as a string. Any missing class, missing method, failed construction,
 * failed call or null result gives "NA" instead, after logging. The Class and Method objects are
 * cached in static fields once found, while a new instance is created on every call.
 */
package com.valneria.gpm.reflect;

import com.valneria.gpm.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TgpaReflector {
    private static Class<?> targetClass;
    private static Method getDataMethod;
    private static Object instance;

    public static String getTgpaData() {
        //reflect target class
        if (targetClass == null) {
            try {
                // A failed lookup leaves targetClass null, so the next call tries the lookup
                // again.
                targetClass = Class.forName("com.belmeno.mgpa.PerformanceAdjuster");
            } catch (ClassNotFoundException e) {
                Logger.error("Cannot reflect PerformanceAdjuster: " + e.getMessage());
            }
        }
        if (targetClass == null) {
            Logger.error("cannot find: com.belmeno.mgpa.PerformanceAdjuster");
            return "NA";
        }
        //reflect method
        if (getDataMethod == null) {
            try {
                // getDeclaredMethod also finds non-public methods, but the method must take
                // exactly two String parameters.
                getDataMethod = targetClass.getDeclaredMethod("getDataFromTGPA", String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Logger.error("cannot reflect getDataFromTGPA");
                return "NA";
            }
        }
        if (getDataMethod == null) {
            return "NA";
        }
        //reflect instance
        instance = Reflection.newInstance("com.belmeno.mgpa.PerformanceAdjuster", new Object[0], new Class[0]);
        if (instance == null) {
            Logger.error("TGPAInstance is NULL");
            return "NA";
        }

        //invoke
        try {
            // An exception thrown inside the target method arrives here wrapped in
            // InvocationTargetException and gives "NA".
            Object tgpaData = getDataMethod.invoke(instance, "XID", "");
            if (tgpaData != null) {
                // String.valueOf turns any non-null return value into its toString form.
                return String.valueOf(tgpaData);
            }
            return "NA";
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            Logger.error("cannot invoke GetDataFromTGPAMethod");
            return "NA";
        }
    }

    private static class Reflection {
        /**
         * A null params array uses Class.newInstance; otherwise getConstructor finds only a public
         * constructor matching paramTypes.
         */
        private static Object newInstance(String className, Object[] params, Class<?>[] paramTypes) {
            try {
                Class<?> clazz = Class.forName(className);
                if (clazz == null) {
                    return null;
                }
                if (params == null) {
                    return clazz.newInstance();
                }
                Constructor<?> constructor = clazz.getConstructor(paramTypes);
                if (constructor == null) {
                    return null;
                }
                return constructor.newInstance(params);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Logger.error("Ref ClassNotFoundException");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Logger.error("Ref NoSuchMethodException");
            } catch (InstantiationException e) {
                e.printStackTrace();
                Logger.error("Ref InstantiationException");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Logger.error("Ref IllegalAccessException");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Logger.error("Ref InvocationTargetException");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("Ref other exception");
            }
            // Every failure above ends here, so callers only see null and never an exception.
            return null;
        }
    }
}
