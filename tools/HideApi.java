import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Compile-time aid: android-all (Robolectric's framework jar) holds the framework's hidden
 * methods, which the public SDK that Android apps compile against does not show. Where an app
 * class declares a method of the same name with another return type (XApplication.getUser(),
 * beside the hidden Context.getUser()), javac refuses it.
 * This copies the named classes out of the jar with those method names changed (same length, so
 * the class file stays valid), for javac only; the build removes them before the tests run.
 * Usage: java HideApi.java <android-all.jar> <output dir> <class>... -- <method>...
 */
public class HideApi {
    public static void main(String[] args) throws Exception {
        int split = java.util.Arrays.asList(args).indexOf("--");
        try (ZipFile jar = new ZipFile(args[0])) {
            // Class names sit between the output directory and "--". Without "--", split is -1 and
            // no class is copied.
            for (int i = 2; i < split; i++) {
                String entry = args[i].replace('.', '/') + ".class";
                byte[] bytes;
                try (InputStream in = jar.getInputStream(jar.getEntry(entry))) {
                    bytes = in.readAllBytes();
                }
                for (int m = split + 1; m < args.length; m++) {
                    // The new name keeps the old length ("getUser" becomes "_etUser"), so the
                    // entry's length field and every later constant-pool offset stay valid.
                    bytes = renameUtf8(bytes, args[m], "_" + args[m].substring(1));
                }
                Path out = Path.of(args[1], entry);
                Files.createDirectories(out.getParent());
                Files.write(out, bytes);
            }
        }
    }

    /** Replaces the constant-pool UTF-8 entry equal to from (tag 1, length, bytes). */
    static byte[] renameUtf8(byte[] data, String from, String to) {
        // The pattern includes the tag and the length, so a longer name containing the text, like
        // "getUserId", does not match.
        byte[] pattern = entry(from);
        byte[] replacement = entry(to);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int i = 0;
        while (i < data.length) {
            if (matches(data, i, pattern)) {
                out.write(replacement, 0, replacement.length);
                // Skipping the whole match keeps the replacement from being scanned again.
                i += pattern.length;
            } else {
                out.write(data[i++]);
            }
        }
        return out.toByteArray();
    }

    static byte[] entry(String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[utf8.length + 3];
        result[0] = 1;
        // The length is two bytes, high byte first: a 7-byte name gives 01 00 07.
        result[1] = (byte) (utf8.length >> 8);
        result[2] = (byte) utf8.length;
        System.arraycopy(utf8, 0, result, 3, utf8.length);
        return result;
    }

    static boolean matches(byte[] data, int at, byte[] pattern) {
        if (at + pattern.length > data.length) {
            return false;
        }
        for (int j = 0; j < pattern.length; j++) {
            if (data[at + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }
}
