/*
 * Prepares classes and resources before compilation. main reads target/aars.txt line by line and
 * unpacks an AAR into target/aar/group_artifact only when that folder is older than the archive.
 * It then collects every AAR's res folder and package, and runs aapt once over all of them into a
 * fresh r-tmp folder. Only output files whose bytes differ are copied into generated-sources/r, so
 * an unchanged R.java keeps its timestamp. Within one AAR, unzip must run before rewriteRes,
 * because it writes the files that rewriteRes edits.
 */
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
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that target/aars.txt lists, puts their
 * classes on the class path (target/classes, or target/test-classes for the test AARs), rewrites the
 * aapt2-only syntax in their resources, and runs Debian's aapt over the app's and the AARs' resources
 * into R.java (written only when it changed) and target/resources.ap_.
 */
public class Prep {
    /**
     * Groups are group id, artifact id, version, scope and archive path; for example
     * "a.b:lib:aar:1.0:compile:/m/lib-1.0.aar" gives folder a.b_lib and scope compile.
     */
    static final Pattern AAR = Pattern.compile("([\\w.-]+):([\\w.-]+):aar:([\\w.-]+):(\\w+):(.+\\.aar)");
    /**
     * Takes the first package attribute found in an AAR's manifest.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([\\w.]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        Path aarDir = target.resolve("aar");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Lines that do not match, such as headers or plain jar dependencies, are passed over.
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            Matcher m = AAR.matcher(line.trim());
            if (!m.matches()) continue;
            Path dir = aarDir.resolve(m.group(1) + "_" + m.group(2));
            Path aar = Path.of(m.group(5));
            // The folder is stamped with the archive's time at the end of unpacking, so an
            // unchanged AAR compares equal and is skipped; only a missing folder or a newer
            // archive unpacks again.
            if (!Files.exists(dir) || Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                unzip(Files.newInputStream(aar), dir);
                // Group 4 is the scope: "test" sends the jars to test-classes and any other scope
                // sends them to classes.
                Path classes = target.resolve(m.group(4).equals("test") ? "test-classes" : "classes");
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                // The jars' entries are extracted straight into the class output, overwriting
                // same-named files, so later jars win.
                for (Path jar : jars) unzip(Files.newInputStream(jar), classes);
                if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"));
                // Extracting files sets the folder's own time to now, so it is set back to the
                // archive's time to make the check above hold on the next run.
                Files.setLastModifiedTime(dir, Files.getLastModifiedTime(aar));
            }
            Path rTxt = dir.resolve("R.txt");
            // Res folders are collected on every run, not only when the AAR was unpacked, because
            // aapt always needs all of them.
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            // Only AARs with a non-empty R.txt add their package, so aapt writes an R class into
            // each package that declares resources.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher p = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (p.find()) packages.add(p.group(1));
            }
        }
        Path gen = target.resolve("r-tmp");
        // Clearing r-tmp ensures that files from an earlier run are never copied out below.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m makes package folders under -J, -f overwrites the package file, and
        // --auto-add-overlay lets the later -S folders add new resources instead of only
        // overriding existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        // aapt gives precedence to the first -S folder that holds a resource, so the app's own res
        // overrides the stubs and the AARs.
        cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("stubs/res"))) {
            cmd.addAll(List.of("-S", base.resolve("stubs/res").toString()));
            // The stubs' resources belong to a library package, so an R class is generated for
            // that package as well.
            packages.add("com.sangcomz.fishbun");
        }
        for (String res : resDirs) cmd.addAll(List.of("-S", res));
        // Packages are joined with colons, for example "a.b:c.d".
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // inheritIO lets aapt's messages appear in the build log, and a non-zero exit stops the
        // build.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path out = target.resolve("generated-sources/r");
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path dest = out.resolve(gen.relativize(p).toString());
                // A mismatch of -1 means the files are identical; skipping the copy keeps the old
                // timestamp, so an incremental compile does not redo R.java.
                if (Files.exists(dest) && Files.mismatch(p, dest) == -1) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt1 refuses some aapt2-only syntax of the AARs' resources. */
    static void rewriteRes(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(p, StandardCharsets.UTF_8);
                String fixed;
                // Folders named values, values-v21 and so on get the declaration rewrites; layout,
                // drawable and the other folders get the reference rewrite.
                if (p.getParent().getFileName().toString().startsWith("values")) {
                    // A bare <id name="x"/> becomes an item of type id, and an android: attr loses
                    // its format attribute whichever side of name it is written on.
                    fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                            .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                } else {
                    // Turning "@id/ into "@+id/ makes aapt create an id that a file references
                    // before any values file declares it.
                    fixed = text.replace("\"@id/", "\"@+id/");
                }
                // Unchanged files are not rewritten, so their timestamps stay as unpacked.
                if (!fixed.equals(text)) Files.writeString(p, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Reads the whole archive and closes the given stream when done, because closing
     * ZipInputStream closes the stream it wraps.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path dest = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path falls outside dir, for example "../x", is not
                // extracted.
                if (!dest.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    // Files.copy reads the zip stream only up to the end of the current entry.
                    Files.copy(zip, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Does nothing when dir is missing; otherwise deletes every file and folder under it,
     * including dir itself.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // A parent path sorts before its children, so the reversed order deletes contents
            // before their folder, leaving each folder empty when its turn comes.
            for (Path p : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(p);
        }
    }
}
