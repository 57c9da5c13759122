package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderTest {
	private final File libDir = RuntimeEnvironment.getApplication().getDir("ExternalLib", Context.MODE_PRIVATE);
	private final File sideLoaded = new File(libDir, "libUE4.so");

	@Test
	public void sideLoadedCopyIsFoundFirst() throws Throwable {
		sideLoaded.createNewFile();
		// An app's class loader on Android (Robolectric's own loader has no native library path).
		PathClassLoader loader = new PathClassLoader("", null, getClass().getClassLoader());
		TinkerLoadLibrary.installNativeLibraryPath(loader, libDir);
		assertEquals(sideLoaded.getPath(), loader.findLibrary("UE4"));
	}

	@Test
	public void failedLoadRemovesSideLoadedCopy() throws Exception {
		sideLoaded.createNewFile();
		try (FileWriter version = new FileWriter(new File(libDir, "version.txt"))) {
			version.write("1.1.x\n"); // not a number: no side-load, and no exception out of load
		}
		LibraryLoader.load("UE4");
		assertFalse(sideLoaded.exists());
	}
}
