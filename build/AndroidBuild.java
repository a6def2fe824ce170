import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by maven-antrun (Maven puts no AAR on a class path): unpacks each AAR of
 * target/aars (classes into target/classes, res/ into target/aar-res), runs aapt over the app's and
 * the AARs' resources (R sources and target/resources.ap_), and makes the self-signed key for the
 * loopback stand-in servers. Arguments: the target folder and the framework-res.apk to link against.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        Files.createDirectories(target.resolve("generated-sources/r"));
        // -f overwrites earlier output and -m puts R sources into package folders under -J.
        // --auto-add-overlay lets the later -S folders add resources that the app's folder lacks
        // instead of failing.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", target.resolve("generated-sources/r").toString(), "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", "-I", args[1], "-F", target.resolve("resources.ap_").toString()));
        // The app's package always comes first in the list. Two AARs with packages a.b and c.d
        // give "com.nordalia.targetact.client:a.b:c.d".
        StringBuilder packages = new StringBuilder("com.nordalia.targetact.client");
        // listFiles returns null when the aars folder is missing, and the next line turns that
        // into an empty loop. A build with no AARs still runs aapt on the app alone.
        File[] aars = target.resolve("aars").toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars == null ? new File[0] : aars) {
            // Only a trailing .aar is removed, and the rest names the AAR's aar-res subfolder.
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                // react-android's resources need appcompat; the app uses none of them
                boolean withRes = !name.startsWith("react-android");
                Path res = target.resolve("aar-res").resolve(name);
                boolean hasRes = false;
                // Jars from every AAR are expanded into the same classes folder, so a class found
                // in two jars keeps whichever copy is written last.
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        unzip(zip.getInputStream(entry), classes);
                    } else if (withRes && path.startsWith("res/") && !entry.isDirectory()) {
                        // The entry keeps its res/ prefix, so files land in aar-res/<name>/res/,
                        // the folder that the later -S points at.
                        Path out = res.resolve(path);
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
                        hasRes = true;
                    }
                }
                // A skipped AAR adds neither a package nor a -S folder, though its classes were
                // already unpacked above.
                if (!withRes) {
                    continue;
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // The manifest is read as UTF-8 text and the first package attribute wins. With no
                // match the AAR gets no R class, but its resources are still passed to aapt.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(
                        new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8));
                if (m.find()) {
                    packages.append(':').append(m.group(1));
                }
                // An AAR with a manifest but no res files adds only its package.
                if (hasRes) {
                    command.add("-S");
                    command.add(res.resolve("res").toString());
                }
            }
        }
        command.add("--extra-packages");
        command.add(packages.toString());
        run(command);
        // The check is only for existence, so the keystore is made once per target folder and kept
        // on later builds.
        if (!Files.exists(target.resolve("localhost.jks"))) {
            run(List.of("keytool", "-genkeypair", "-keystore", target.resolve("localhost.jks").toString(),
                    "-storepass", "changeit", "-keypass", "changeit", "-alias", "localhost", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650"));
        }
    }

    /**
     * Expands a jar straight from its stream without a temporary file. Files.copy from the
     * ZipInputStream copies just the current entry's bytes. Directory entries are skipped because
     * createDirectories makes every parent a file needs.
     */
    private static void unzip(InputStream jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                Path out = to.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void run(List<String> command) throws Exception {
        // inheritIO sends the tool's output to the build log. waitFor blocks until the process
        // exits, and the joined command in the message shows which step failed.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }
}
