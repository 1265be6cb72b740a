package onyx.cli.util;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class SimpleClassScanner {
    private SimpleClassScanner() {}

    /**
     * Lists the classes under the given package that lie where the anchor class was loaded from,
     * a classes folder or a jar. Classes that cannot be loaded are left out.
     */
    public static List<Class<?>> getClasses(Class<?> anchor, String packagePrefix) throws Exception {
        URI location = anchor.getProtectionDomain().getCodeSource().getLocation().toURI();
        File root = new File(location);
        String prefix = packagePrefix.replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        if (root.isDirectory()) {
            names.addAll(FileUtil.getRelativeFilesRecursive(root));
        } else {
            try (JarFile jar = new JarFile(root)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements())
                    names.add(entries.nextElement().getName());
            }
        }
        Collections.sort(names);
        List<Class<?>> ret = new ArrayList<>();
        for (String cur : names) {
            if (!cur.startsWith(prefix) || !cur.endsWith(".class"))
                continue;
            String className = cur.substring(0, cur.length() - ".class".length()).replace('/', '.');
            try {
                ret.add(Class.forName(className, false, anchor.getClassLoader()));
            } catch (Throwable e) {
                // not loadable here, so it can be no action either
            }
        }
        return ret;
    }
}
