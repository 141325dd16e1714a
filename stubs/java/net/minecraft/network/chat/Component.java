// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text, resolved against every
// assets/*/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component empty() {
        return literal("");
    }

    static Component translatable(String key) {
        return new Translatable(key, new Object[0]);
    }

    static Component translatable(String key, Object... args) {
        return new Translatable(key, args);
    }

    record Translatable(String key, Object[] args) implements Component {
        @Override
        public String getString() {
            // Keys resolve against every en_us file on the classpath, with later files overriding
            // earlier ones, rather than against the game's selected language.
            String format = Language.get(key);
            if (format == null) return key;
            StringBuilder out = new StringBuilder();
            int next = 0;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (c != '%' || i + 1 >= format.length()) {
                    out.append(c);
                    continue;
                }
                int end = i + 1;
                int index = -1;
                while (end < format.length() && Character.isDigit(format.charAt(end))) end++;
                if (end > i + 1 && end < format.length() && format.charAt(end) == '$') {
                    index = Integer.parseInt(format.substring(i + 1, end)) - 1;
                    end++;
                } else {
                    end = i + 1;
                }
                char kind = end < format.length() ? format.charAt(end) : ' ';
                if (kind == '%') {
                    out.append('%');
                } else if (kind == 's' || kind == 'd') {
                    int argIndex = index >= 0 ? index : next++;
                    Object arg = argIndex < args.length ? args[argIndex] : "";
                    out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                } else {
                    out.append(c);
                    continue;
                }
                i = end;
            }
            return out.toString();
        }
    }

    /** The en_us texts of every namespace found under assets/ on the classpath. */
    final class Language {
        private static Map<String, String> texts;

        private Language() {}

        static synchronized String get(String key) {
            if (texts == null) {
                texts = new HashMap<>();
                try {
                    Enumeration<URL> roots = Component.class.getClassLoader().getResources("assets");
                    while (roots.hasMoreElements()) {
                        URL root = roots.nextElement();
                        if (root.getProtocol().equals("jar")) {
                            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                                JarEntry entry = e.nextElement();
                                if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                    read(jar.getInputStream(entry));
                                }
                            }
                        } else {
                            try (var dirs = Files.list(Paths.get(root.toURI()))) {
                                for (Path dir : dirs.toList()) {
                                    Path lang = dir.resolve("lang/en_us.json");
                                    if (Files.isRegularFile(lang)) read(Files.newInputStream(lang));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read the language files", e);
                }
            }
            return texts.get(key);
        }

        private static void read(InputStream in) throws java.io.IOException {
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> map = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                texts.putAll(map);
            }
        }
    }
}
