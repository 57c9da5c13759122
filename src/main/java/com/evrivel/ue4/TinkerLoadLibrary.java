/*
 * Puts a directory at the front of a ClassLoader's native library search path by rewriting the
 * loader's internal fields through reflection, so libraries there are found before those in the
 * existing directories. installNativeLibraryPath validates the directory and picks one of four
 * nested installers by SDK level. If the V25 or V23 installer throws, it retries once with the
 * next older one. Each installer first drops any existing entry equal to the directory, so
 * repeated calls move it to the front rather than duplicating it. TinkerShareReflectUtil supplies
 * the reflective field and method lookups.
 */
package com.evrivel.ue4;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Java dlopen replace
 */
public class TinkerLoadLibrary {
    private static final String TAG = "Tinker.LoadLibrary";


    /**
     * Installer for loaders that hold the search path both as a colon-separated String and as a
     * List of path Strings; both are updated so they stay consistent.
     */
    private static final class V4 {

        private static void install(ClassLoader loader, File nativeLibraryDirectory) throws Throwable {
            final String path = nativeLibraryDirectory.getPath();

            final Field pathField = TinkerShareReflectUtil.findField(loader, "libPath");
            // Example: path "/a" and libPath "/b:/a" gives the pieces ["/b", "/a"], and the loop
            // below builds "/a:/b".
            final String[] origLibPaths = ((String) pathField.get(loader)).split(":");

            final StringBuilder libPathBuilder = new StringBuilder(path);
            for (String libPath : origLibPaths) {
                // Skipping entries equal to path keeps it from appearing twice once it has been
                // placed first.
                if (libPath != null && !path.equals(libPath)) {
                    libPathBuilder.append(':').append(libPath);
                }
            }

            pathField.set(loader, libPathBuilder.toString());

            final Field pathListField = TinkerShareReflectUtil.findField(loader, "libraryPathElements");

            final List<String> libPathElements = ((List<String>) pathListField.get(loader));

            final Iterator<String> i = libPathElements.iterator();
            while (i.hasNext()) {
                // Only the first match is removed, so if the list already held path more than
                // once, later copies remain.
                if (path.equals(i.next())) {
                    i.remove();
                    break;  // will only be one
                }
            }

            // Index 0 makes this directory the first one searched; this needs the list read from
            // the field to be mutable.
            libPathElements.add(0, path);

            pathListField.set(loader, libPathElements);
        }
    }

    /**
     * Installer for loaders whose pathList keeps the native directories as a File array.
     */
    private static final class V14 {

        private static void install(ClassLoader loader, File folder) throws Throwable {
            // Find the pathList field of the class loader
            final Object pathList = TinkerShareReflectUtil.findField(loader, "pathList").get(loader);
            final Field pathField = TinkerShareReflectUtil.findField(pathList, "nativeLibraryDirectories");
            final File[] elements = (File[]) pathField.get(pathList);
            // Capacity is one more than the old array so the folder fits even when it was not
            // already present.
            final List<File> libPathElements = new ArrayList<>(elements.length + 1);
            libPathElements.add(folder);

            for (File element : elements) {
                if (!folder.equals(element)) {
                    libPathElements.add(element);
                }
            }

            // A new array is stored because arrays cannot grow; the folder is at index 0, followed
            // by the old entries in their original order minus any equal to it.
            pathField.set(pathList, libPathElements.toArray(new File[libPathElements.size()]));
        }
    }

    /**
     * Installer that edits the directory List and then rebuilds nativeLibraryPathElements, because
     * changing the directory list alone does not update the element array.
     */
    private static final class V23 {

        private static void install(ClassLoader loader, File folder) throws Throwable {
            final Object pathList = TinkerShareReflectUtil.findField(loader, "pathList").get(loader);

            List<File> nativeLibraryDirectories = (List<File>)
                    TinkerShareReflectUtil.findField(pathList, "nativeLibraryDirectories").get(pathList);
            // A null field is treated as empty; the new list is used only to build the elements
            // below and is not stored back.
            if (nativeLibraryDirectories == null) {
                nativeLibraryDirectories = new ArrayList<>(2);
            }

            Iterator<File> libPathIt = nativeLibraryDirectories.iterator();
            while (libPathIt.hasNext()) {
                if (folder.equals(libPathIt.next())) {
                    libPathIt.remove();
                    break;
                }
            }
            nativeLibraryDirectories.add(0, folder);

            List<File> systemNativeLibraryDirectories = (List<File>)
                    TinkerShareReflectUtil.findField(pathList, "systemNativeLibraryDirectories").get(pathList);
            if (systemNativeLibraryDirectories == null) {
                systemNativeLibraryDirectories = new ArrayList<>(2);
            }

            // Application directories come before system ones, so the folder placed at index 0
            // above is also first in the rebuilt elements.
            List<File> allLibraryDirectories = new ArrayList<>(
                    nativeLibraryDirectories.size() + systemNativeLibraryDirectories.size() + 1);
            allLibraryDirectories.addAll(nativeLibraryDirectories);
            allLibraryDirectories.addAll(systemNativeLibraryDirectories);

            final Method makePathElements = TinkerShareReflectUtil.findMethod(pathList, "makePathElements",
                    List.class, File.class, List.class);

            // Calls the three-argument makePathElements with null for the File parameter and a
            // fresh empty list for the last parameter; the returned array replaces
            // nativeLibraryPathElements.
            final Object[] elements = (Object[]) makePathElements.invoke(pathList, allLibraryDirectories, null,
                    new ArrayList<>());

            final Field nativeLibraryPathElements = TinkerShareReflectUtil.findField(pathList, "nativeLibraryPathElements");
            nativeLibraryPathElements.set(pathList, elements);
        }
    }

    /**
     * Same steps as V23, but it looks up and calls the one-argument makePathElements.
     */
    private static final class V25 {

        private static void install(ClassLoader loader, File folder) throws Throwable {
            final Object pathList = TinkerShareReflectUtil.findField(loader, "pathList").get(loader);

            List<File> nativeLibraryDirectories = (List<File>)
                    TinkerShareReflectUtil.findField(pathList, "nativeLibraryDirectories").get(pathList);
            if (nativeLibraryDirectories == null) {
                nativeLibraryDirectories = new ArrayList<>(2);
            }

            Iterator<File> libPathIt = nativeLibraryDirectories.iterator();
            while (libPathIt.hasNext()) {
                if (folder.equals(libPathIt.next())) {
                    libPathIt.remove();
                    break;
                }
            }
            nativeLibraryDirectories.add(0, folder);

            List<File> systemNativeLibraryDirectories = (List<File>)
                    TinkerShareReflectUtil.findField(pathList, "systemNativeLibraryDirectories").get(pathList);
            if (systemNativeLibraryDirectories == null) {
                systemNativeLibraryDirectories = new ArrayList<>(2);
            }

            List<File> allLibraryDirectories = new ArrayList<>(
                    nativeLibraryDirectories.size() + systemNativeLibraryDirectories.size() + 1);
            allLibraryDirectories.addAll(nativeLibraryDirectories);
            allLibraryDirectories.addAll(systemNativeLibraryDirectories);

            final Method makePathElements = TinkerShareReflectUtil.findMethod(pathList, "makePathElements", List.class);

            final Object[] elements = (Object[]) makePathElements.invoke(pathList, allLibraryDirectories);

            final Field nativeLibraryPathElements = TinkerShareReflectUtil.findField(pathList, "nativeLibraryPathElements");
            nativeLibraryPathElements.set(pathList, elements);
        }
    }


    /**
     * Installing native library directory to given ClassLoader.
     *
     * @param classLoader                ClassLoader to insert the native library directory into.
     * @param nativeLibDirectory         Native library directory, the directory must exist.
     * @throws Throwable   If an error occurs during installation.
     */
    public static void installNativeLibraryPath(ClassLoader classLoader,
                                                File nativeLibDirectory) throws Throwable {
        // A null or missing directory is logged and ignored, so the caller gets no exception in
        // that case.
        if (nativeLibDirectory == null || !nativeLibDirectory.exists()) {
            Log.e(TAG, "installNativeLibraryPath, folder " + nativeLibDirectory + " is illegal");
            return;
        }

        // SDK 25 goes to V25 only when it is a preview build, as is every level above 25. For
        // example, SDK 25 with PREVIEW_SDK_INT 0 falls through to the V23 branch.
        if ((Build.VERSION.SDK_INT == 25 && Build.VERSION.PREVIEW_SDK_INT != 0) || Build.VERSION.SDK_INT > 25) {
            try {
                V25.install(classLoader, nativeLibDirectory);
            } catch (Throwable thr) {
                Log.e(TAG, "installNativeLibraryPath, v25 fail, sdk: " + Build.VERSION.SDK_INT
                        + ", error: " + thr.getMessage() + ", try to fallback to V23");
                // The fallback is not wrapped, so an exception from V23 reaches the caller.
                V23.install(classLoader, nativeLibDirectory);
            }

        } else if (Build.VERSION.SDK_INT >= 23) {
            try {
                V23.install(classLoader, nativeLibDirectory);
            } catch (Throwable thr) {
                Log.e(TAG, "installNativeLibraryPath, v23 fail, sdk: " + Build.VERSION.SDK_INT
                        + ", error: " + thr.getMessage() + ", try to fallback to V14");
                // An exception from V14 here also reaches the caller.
                V14.install(classLoader, nativeLibDirectory);
            }
        } else if (Build.VERSION.SDK_INT >= 14) {
            // SDK 14 through 22 use V14 directly, with no fallback.
            V14.install(classLoader, nativeLibDirectory);
        } else {
            // Levels below 14 use the String-based V4 installer.
            V4.install(classLoader, nativeLibDirectory);
        }
    }
}
