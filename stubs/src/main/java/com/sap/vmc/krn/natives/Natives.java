// Stand-in for the host's binder of native methods: loads the stand-in kernel's JNI library once and binds a class's natives to it.
package com.sap.vmc.krn.natives;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The library (built from stubs/src/main/c by the stubs build) lies in this jar or classes folder
 * under standin/kernel/&lt;os.arch&gt;/. It is copied to a temporary file and loaded from there.
 * Binding registers the C functions of the given class through JNI RegisterNatives, so it works
 * whatever class loader loaded the class; each function forwards the call to a static method of
 * the stand-in kernel (package standin.kernel).
 */
public class Natives {

  private static boolean loaded;

  private Natives() {
  }

  /** Binds the native methods of clazz; throws UnsatisfiedLinkError when the kernel has none for it. */
  public static synchronized void registerNatives(Class<?> clazz) throws IOException {
    if (!loaded) {
      String name = "/standin/kernel/" + System.getProperty("os.arch") + "/libstandinkernel.so";
      Path file = Files.createTempFile("standinkernel", ".so");
      try (InputStream in = Natives.class.getResourceAsStream(name)) {
        if (in == null) {
          throw new UnsatisfiedLinkError("stand-in kernel library " + name + " not found");
        }
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        System.load(file.toString());
        loaded = true;
      } finally {
        Files.delete(file); // the loaded library stays mapped
      }
    }
    bind(clazz, clazz.getName());
  }

  private static native void bind(Class<?> clazz, String name);
}
