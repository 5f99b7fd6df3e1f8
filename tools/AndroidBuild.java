// Build helper run by Maven (exec-maven-plugin, generate-sources): it does what the Android Gradle plugin
// would. It unpacks the AARs that Maven resolved (their classes onto the class path), compiles the app's and
// the AARs' resources with Debian's aapt into R classes and a resource apk, and writes Robolectric's
// test_config.properties. Usage: java tools/AndroidBuild.java <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Fills three lists in one pass: the R.txt ids, the manifest packages and the AAR resource
 * folders. aapt then turns all of them into R sources and a resource apk, and the last step points
 * Robolectric at that apk. Every path is relative to the working directory, so it must run from
 * the project root, as Maven's exec step does.
 */
public class AndroidBuild {
    static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        // With no argument this throws before any file is touched.
        String frameworkRes = args[0];
        List<String> runtime = readList(TARGET.resolve("aar-runtime.txt"));
        List<String> test = new ArrayList<>(readList(TARGET.resolve("aar-test.txt")));
        // An AAR that is on both lists is unpacked only into target/classes, which the test class
        // path already includes.
        test.removeAll(runtime);
        Path work = TARGET.resolve("aars");
        // Clears the numbered folders of the last run, so the resources of an AAR that has since
        // been dropped never reach aapt.
        deleteTree(work);
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // A TreeSet drops ids that several AARs declare and writes them to ids.xml in sorted
        // order.
        Set<String> ids = new TreeSet<>();
        unpackClasses(runtime, TARGET.resolve("classes"), TARGET.resolve("unpacked-main.txt"));
        unpackClasses(test, TARGET.resolve("test-classes"), TARGET.resolve("unpacked-test.txt"));
        int n = 0;
        for (String aar : runtime) {
            // Numbering by list position keeps AARs with the same entry names apart.
            Path dir = work.resolve(String.valueOf(n++));
            unzip(Paths.get(aar), dir, name -> name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml"));
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add a package or ids, and such an AAR must hold
            // AndroidManifest.xml or the read throws.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
                for (String line : Files.readAllLines(rtxt)) {
                    String[] p = line.split(" ");
                    // An R.txt line such as "int id toolbar 0x7f0a0001" adds "toolbar".
                    if (p.length >= 3 && p[0].equals("int") && p[1].equals("id")) ids.add(p[2]);
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixValues(res);
                resDirs.add(res);
            }
        }
        // aapt compiles the AARs' ids from their R.txt, declared in one extra values folder, so
        // their R classes keep every id, even one that no layout defines.
        Path idsRes = work.resolve("ids/res/values");
        Files.createDirectories(idsRes);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsRes.resolve("ids.xml"), sb.append("</resources>\n").toString());
        // aapt takes the res folder, not its values subfolder.
        resDirs.add(idsRes.getParent());

        Path gen = TARGET.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
        for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        cmd.addAll(List.of("-J", gen.toString(), "-F", TARGET.resolve("resources.ap_").toString()));
        // Each listed package gets its own R class with the same ids, for the AAR code that reads
        // its own package's R.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads this file from the test class path, and target/test-classes is on it.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.ixtedex.rumani.news\n");
    }

    static List<String> readList(Path file) throws IOException {
        // A missing or blank file gives an empty list that can be changed.
        String s = Files.exists(file) ? Files.readString(file).trim() : "";
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    /** Unpacks classes.jar and libs/*.jar of each AAR into dest, first deleting what the last run unpacked. */
    static void unpackClasses(List<String> aars, Path dest, Path record) throws IOException {
        // Removes only the files that the record lists, relative to dest, so classes from an AAR
        // that has since been dropped go away and the folders stay.
        if (Files.exists(record)) {
            for (String f : Files.readAllLines(record)) Files.deleteIfExists(dest.resolve(f));
        }
        List<String> written = new ArrayList<>();
        for (String aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        // The inner jar is read as a stream straight from the AAR, without writing
                        // it out first.
                        try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                                if (c.isDirectory() || !c.getName().endsWith(".class")) continue;
                                Path out = dest.resolve(c.getName());
                                Files.createDirectories(out.getParent());
                                // When two AARs hold the same class, the later one in the list
                                // wins.
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                                written.add(c.getName());
                            }
                        }
                    }
                }
            }
        }
        Files.createDirectories(record.getParent());
        Files.write(record, written);
    }

    static void unzip(Path zipFile, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites the aapt2-era idioms that aapt 1 rejects, keeping their meaning. */
    static void fixValues(Path res) throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path dir : dirs) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                    for (Path f : files) {
                        String s = Files.readString(f, StandardCharsets.UTF_8);
                        // For example, <id name="a"/> becomes <item type="id" name="a"/>, and
                        // <attr format="string" name="android:text"/> loses its format in either
                        // attribute order.
                        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                        // Files that match none of the patterns are left untouched.
                        if (!t.equals(s)) Files.writeString(f, t, StandardCharsets.UTF_8);
                    }
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts each entry before its parent folder, so every folder is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
