/*
 * Finds plugin jars on disk, can check their code signatures against pinned SHA-256 certificate
 * fingerprints, loads each jar's Plugin class and merges its functions, modules and structures
 * into shared static registries. traverseDirectory and ensurePluginLoaded guard each jar with a
 * per-path lock and skip jars whose absolute path is already in loadedPlugins, whether the scan
 * runs on the caller's thread or on the single daemon executor started by
 * startBackgroundPluginLoad. getLibrary drives each load: it refuses when the instance is locked
 * down, asks isTrustedPluginJar for a trust verdict, then loadPlugin picks a plain class loader or
 * the prefix-blocking PluginClassLoader from the sandbox setting and that verdict. Transpiler jars
 * live in their own directory and are instantiated afresh on every listing or lookup.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.core.exceptions.PluginSecurityException;
import solnotra.zpe.core.interfaces.ZPECustomFunction;
import solnotra.zpe.core.interfaces.ZPELibrary;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class that manages loading of plugins.
 */
class ZPEPluginManager {
    /**
     * These four registries are filled by getLibrary and keyed by names the libraries supply;
     * putAll lets a later library overwrite an earlier entry with the same key, and concurrent
     * maps are used because the background scan thread writes to them.
     */
    static Map<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = new ConcurrentHashMap<>();
    static Map<String, Class<? extends ZPEStructure>> IMPORTED_STRUCTURES = new ConcurrentHashMap<>();
    static Map<String, ZPELibrary> IMPORTED_PLUGINS = new ConcurrentHashMap<>();
    static Map<String, ZPEModule> IMPORTED_MODULES = new ConcurrentHashMap<>();

    /**
     * Absolute paths of jars already passed to getLibrary; a path is recorded even when loading
     * returned 0, so a failed jar is not attempted again by either scan method.
     */
    private static final List<String> loadedPlugins = new CopyOnWriteArrayList<>();

    /**
     * Holds the getName values of libraries that passed the signer check; getTrustedPlugins
     * returns them as a snapshot array.
     */
    private static final List<String> trustedPlugins = new CopyOnWriteArrayList<>();

    private static final boolean LOAD_PLUGINS_ASYNC = true;

    static void traverseDirectory(final String directory) {
        File dir = new File(directory);
        // A missing directory is not an error; the scan just loads nothing.
        if (!dir.exists()) {
            return;
        }

        // listFiles() can be null (I/O error).
        File[] directoryListing = dir.listFiles();
        if (directoryListing == null) {
            return;
        }

        for (File child : directoryListing) {
            // Only files named zpe.lib.*.jar count as libraries; every other file in the directory
            // is ignored.
            if (child.getName().startsWith("zpe.lib.") && child.getName().endsWith(".jar")) {
                // Locking on a per-path monitor stops the background scan and a foreground call
                // from loading the same jar twice, while different jars do not block each other.
                synchronized (lockFor(child)) {
                    final String path = child.getAbsolutePath();
                    if (!loadedPlugins.contains(path)) {
                        getLibrary(child);
                        // Added after getLibrary returns, whatever its status, so the check and
                        // the load stay together inside the lock.
                        loadedPlugins.add(path);
                    }
                }
            }
        }
    }

    static String[] getTrustedPlugins() {
        return trustedPlugins.toArray(new String[0]);
    }

    private static final AtomicBoolean backgroundScanStarted = new AtomicBoolean(false);

    /**
     * One worker thread runs the two directory scans in order; it is a daemon so it does not keep
     * the JVM alive, and it runs at minimum priority.
     */
    private static final ExecutorService pluginExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "zpe-plugin-scan");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    private static final ConcurrentHashMap<String, Object> pluginLocks = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent gives every caller for the same absolute path the same monitor object;
     * entries are never removed from pluginLocks.
     */
    private static Object lockFor(File jar) {
        return pluginLocks.computeIfAbsent(jar.getAbsolutePath(), k -> new Object());
    }

    static void startBackgroundPluginLoad() {
        // Under a native image no background scan is queued at all.
        if (ZPEHelperFunctions.isNativeImage()) return;
        // compareAndSet lets only the first call queue the scan; later calls return at once, even
        // if that scan failed.
        if (backgroundScanStarted.compareAndSet(false, true)) {
            pluginExecutor.submit(() -> {
                // The library directory is scanned before the plugin directory, and any exception
                // ends the task silently, so a failure in the first scan also skips the second.
                try {
                    traverseDirectory(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
                    traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
                } catch (Exception ignored) {
                }
            });
        }
    }

    static void ensurePluginsLoaded() {
        // Foreground form of the background scan, in the same order; jars already loaded by either
        // route are skipped through loadedPlugins.
        traverseDirectory(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
        traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
    }

    /**
     * Ensure a specific plugin jar is loaded.
     * Safe to call concurrently; scanning/loading will happen at most once per jar.
     */
    static void ensurePluginLoaded(File jar) {
        // Uses the same lock and loadedPlugins check as traverseDirectory, but it does not require
        // the zpe.lib. file name.
        synchronized (lockFor(jar)) {
            if (!loadedPlugins.contains(jar.getAbsolutePath())) {
                getLibrary(jar);
                loadedPlugins.add(jar.getAbsolutePath());
            }
        }
    }

    /**
     * Gets a list of all registered transpilers that Zilch is currently aware of and can use.
     *
     * @return the list of transpilers.
     */
    public static ArrayList<String> listTranspilerNames() {
        ArrayList<String> output = new ArrayList<>();
        File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
        if (dir.exists()) {
            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {
                    if (child.toString().endsWith(".jar")) {
                        try {
                            // Each jar gets its own class loader and a new Transpiler instance
                            // just so its language name can be read.
                            URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()});
                            // The class must be called Transpiler and sit in the default package.
                            Class<?> plug = classLoader.loadClass("Transpiler");
                            ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();
                            output.add(lib.getLanguageName());
                        } catch (Exception e) {
                            // Any exception, such as a missing class, a class that is not a
                            // ZPESyntaxTranspiler or a failing constructor, is logged and that jar
                            // is left out of the list.
                            ZPECore.log("Plugin " + child.getName() + " could not be loaded.");
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * Get a specific transpiler from the transpiler directory.
     *
     * @param language_name the name of the language that the transpiler transpiles from.
     * @return the transpiler, or null if not found.
     */
    public static ZPESyntaxTranspiler getTranspiler(String language_name) {
        File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
        if (!dir.exists()) {
            return null;
        }
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (File child : directoryListing) {
                if (child.toString().endsWith(".jar")) {
                    try {
                        URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{child.toURI().toURL()});
                        Class<?> plug = classLoader.loadClass("Transpiler");
                        ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();
                        // The first jar in listing order whose language name equals the argument
                        // wins; listFiles gives no order guarantee, so when two jars share a name
                        // the pick is not fixed.
                        if (lib.getLanguageName().equals(language_name)) {
                            return lib;
                        }
                    } catch (Exception e) {
                        ZPECore.log("The transpiler found at " + child + " could not be added.");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Upper-case hex SHA-256 digests of a signer's DER-encoded certificate; lookups are exact
     * string matches, so entries need upper case and no separators.
     */
    private static final Set<String> TRUSTED_SIGNER_CERT_SHA256 = Set.of(
            "560E841FF2198421CC5DD4596A37D82AB68A4D44E461C5776CCAD503F33135FB"
    );

    /**
     * Prints a certificate file's SHA-256 fingerprint in the same upper-case hex form as
     * TRUSTED_SIGNER_CERT_SHA256, so the output can be compared directly with those entries.
     */
    public static void main(String[] args) throws Exception {
        // point to either the .pem or .cer file – they’re both X.509 certs
        byte[] pem = Files.readAllBytes(Path.of("/Users/example-user/Sync/ZPE_Secrets/zpe-plugin-signer.pem"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem));

        byte[] fp = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder();
        // %02X pads every byte to two digits, so byte 0x0A becomes 0A rather than A.
        for (byte b : fp) sb.append(String.format("%02X", b));
        System.out.println(sb); // 64 hex chars
    }

    /**
     * Any failure, such as an unsigned entry, a bad digest or an I/O error, yields false. True
     * requires every code entry to be signed by a signer whose own certificate is allow-listed.
     */
    static boolean isTrustedPluginJar(File jar) {
        try {
            // This throws when a code entry is unsigned or the jar has no signer certificates; the
            // catch below then turns that into false.
            List<X509Certificate> signerCerts = verifyJarAndGetSignerCerts(jar);
            // The collected certificates include whole chains, so a match here can be on an
            // intermediate or root; the second check then requires the leaf certificate of each
            // code entry to be allow-listed.
            for (X509Certificate cert : signerCerts) {
                final String fp = sha256CertFingerprint(cert);
                if (TRUSTED_SIGNER_CERT_SHA256.contains(fp)) {
                    return codeEntriesSignedByTrustedSigner(jar);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True only when every code entry has a signer whose own (leaf) certificate is allow-listed.
     */
    private static boolean codeEntriesSignedByTrustedSigner(File jarFile) throws IOException {
        // Opening with verify=true makes signature checks run as entries are read; a tampered
        // entry makes the read throw SecurityException, which isTrustedPluginJar catches.
        try (JarFile jar = new JarFile(jarFile, true)) {
            byte[] buffer = new byte[8192];
            boolean anyCode = false;
            Enumeration<JarEntry> en = jar.entries();
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                String name = entry.getName();
                // Only .class files and native libraries (.so, .dylib, .dll) are checked;
                // resources and directories need no signer.
                if (entry.isDirectory() || !(name.endsWith(".class") || name.endsWith(".so")
                        || name.endsWith(".dylib") || name.endsWith(".dll"))) continue;
                try (InputStream is = jar.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // reading to end triggers verification for that entry
                    }
                }
                boolean trustedEntry = false;
                // getCodeSigners is only filled in once the entry's bytes have been read to the
                // end, which is why the read loop comes first.
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers != null) {
                    for (CodeSigner cs : signers) {
                        List<? extends Certificate> chain = cs.getSignerCertPath().getCertificates();
                        // chain.get(0) is the signer's own certificate; one allow-listed signer is
                        // enough even when the entry has other signers too.
                        if (!chain.isEmpty() && chain.get(0) instanceof X509Certificate x && isTrustedSignerCert(x)) {
                            trustedEntry = true;
                        }
                    }
                }
                // A single code entry without an allow-listed leaf rejects the whole jar.
                if (!trustedEntry) return false;
                anyCode = true;
            }
            // A jar with no code entries at all is not trusted.
            return anyCode;
        }
    }

    // Hash allow-list (SHA-256 of DER cert)
    private static boolean isTrustedSignerCert(X509Certificate cert) {
        String fp = sha256Fingerprint(cert);
        return TRUSTED_SIGNER_CERT_SHA256.contains(fp);
    }

    /**
     * Hex is upper case to match the allow-list; a failure becomes RuntimeException, which
     * codeEntriesSignedByTrustedSigner does not catch, so it reaches isTrustedPluginJar's catch
     * and yields false.
     */
    private static String sha256Fingerprint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to compute cert fingerprint", e);
        }
    }

    /**
     * Load a plugin from file
     *
     * @param jar           the plugin as a jar file
     * @param trustedPlugin whether the plugin is trusted
     * @return the plugin as an object.
     * @throws Exception
     */
    static Object loadPlugin(File jar, boolean trustedPlugin) throws Exception {
        URLClassLoader classLoader;
        // The loader is chosen only from the sandbox flag and this signature check.
        if (ZPEInstance.useSandbox()) {
            boolean trusted = isTrustedPluginJar(jar);
            if (trusted) {
                classLoader = URLClassLoader.newInstance(new URL[]{jar.toURI().toURL()});
                trustedPlugin = true;
            } else {
                // Untrusted jars under the sandbox get PluginClassLoader with this class's loader
                // as parent and trusted=false, so its prefix block applies.
                classLoader = new PluginClassLoader(
                        new URL[]{jar.toURI().toURL()}, ZPEPluginManager.class.getClassLoader(),
                        jar.getName(), // pass a human-friendly plugin name
                        trusted
                );
            }
        } else {
            // Sandboxing is OFF: no vetting, no restrictions. Use a normal classloader.
            classLoader = URLClassLoader.newInstance(new URL[]{jar.toURI().toURL()});
        }

        // The entry class must be named Plugin and sit in the default package; the caller checks
        // the type of the returned object.
        Class<?> plug = classLoader.loadClass("Plugin");
        // Classes the plugin uses are resolved through its loader as they are first needed, so
        // blocked names are refused lazily rather than all at load time.
        return plug.getDeclaredConstructor().newInstance();
    }

    /**
     * Stricter variant of verifyJarAndGetSignerCerts in which every non-directory entry outside
     * META-INF must have a signer, data files included; it returns the distinct certificates from
     * all signers' chains in first-seen order.
     */
    private static List<X509Certificate> verifySignedJarAndGetSignerCerts(File jarFile) throws IOException {
        // Requires JarSigner-like semantics:
        //  - signature files exist
        //  - all signature files verify
        //  - every entry has a valid signature
        //  - manifest digests match content
        //  - no unsigned entries
        try (JarFile jar = new JarFile(jarFile, true)) {
            // Full read forces verification.
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> en = jar.entries();

            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream is = jar.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // Read to end to trigger per-entry verification
                    }
                }
            }

            // Now verify we can read certs for each entry; reject unsigned entries
            Set<X509Certificate> signerCerts = new LinkedHashSet<>();
            en = jar.entries();
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                // Skip meta files inside META-INF
                String name = entry.getName().toUpperCase(Locale.ROOT);
                if (name.startsWith("META-INF/")) {
                    continue;
                }

                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    // Unsigned entry → reject
                    throw new SecurityException("Unsigned entry found: " + entry.getName());
                }

                // Collect signer certs
                for (CodeSigner cs : signers) {
                    CertPath path = cs.getSignerCertPath();
                    for (Certificate c : path.getCertificates()) {
                        if (c instanceof X509Certificate x) {
                            signerCerts.add(x);
                        }
                    }
                }
            }

            if (signerCerts.isEmpty()) {
                throw new SecurityException("Jar is not signed.");
            }

            return new ArrayList<>(signerCerts);
        }
    }

    /**
     * Add a library to the ZPE Framework.
     *
     * @param child the plugin jar file
     * @return the status.
     */
    public static int getLibrary(File child) {

        // Lock-down refuses every jar with -1 before the file is opened.
        if (ZPEInstance.isLockedDown()) {
            return -1;
        }

        // Trust is computed here for the status code and the trustedPlugins list; loadPlugin runs
        // the same check again to choose its class loader.
        boolean trustedPlugin = isTrustedPluginJar(child);
        try {
            try {
                Object p = loadPlugin(child, trustedPlugin);

                // NB: loadPlugin returns Object
                if (!(p instanceof ZPELibrary lib)) {
                    // A Plugin class that does not implement ZPELibrary is logged and gives 0,
                    // with nothing registered.
                    ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library");
                    return 0;
                }

                // Only register for current OS
                if ((HelperFunctions.isMac() && lib.supportsMacOs())
                        || (HelperFunctions.isWindows() && lib.supportsWindows())
                        || (HelperFunctions.isUnix() && lib.supportsLinux())) {

                    // Reached only when the running OS's support flag is true; otherwise nothing
                    // is registered, yet the method still returns 1 or 2. Keyed by getName, so a
                    // library with the same name replaces an earlier one.
                    IMPORTED_PLUGINS.put(lib.getName(), lib);

                    if (trustedPlugin) {
                        trustedPlugins.add(lib.getName());
                    }

                    // Each of the three maps is optional; null means the library adds nothing of
                    // that kind.
                    if (lib.getFunctions() != null) {
                        IMPORTED_CUSTOM_COMMANDS.putAll(lib.getFunctions());
                    }

                    if (lib.getModules() != null) {
                        IMPORTED_MODULES.putAll(lib.getModules());
                    }

                    if (lib.getObjects() != null) {
                        IMPORTED_STRUCTURES.putAll(lib.getObjects());
                    }
                }
            } catch (NoClassDefFoundError e) {
                // Caught on its own because it is an Error, not an Exception; it comes up when
                // plugin code refers to a class that its loader cannot supply.
                ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library");
                return 0;
            }
        } catch (Exception e) {
            // Any other exception, including ClassNotFoundException for a missing Plugin class,
            // prints a stack trace and maps to 0.
            e.printStackTrace();
            e.getMessage();
            ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library");
            return 0;
        }

        // Status 2 marks a loaded, trusted-signer jar and 1 an untrusted one; -1 and 0 are
        // returned earlier.
        if (trustedPlugin) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Matched with startsWith on dotted class names, so java.lang.Process also covers
     * java.lang.ProcessHandle and java.io covers every class in java.io and its subpackages.
     */
    private static final Set<String> BLOCKED_PREFIXES = Set.of(
            "java.io",
            "java.nio.file",
            "java.net",
            "java.lang.reflect",
            "java.lang.invoke",
            "java.lang.ProcessBuilder",
            "java.lang.Process",
            "java.lang.Runtime",
            "java.lang.management",
            "sun.misc",
            "sun.reflect",
            "jdk.internal.reflect",
            "com.sun.jna",
            "solnotra.FileHelperFunctions"
    );

    /**
     * Class loader for untrusted sandboxed plugins; it checks each requested class name against
     * BLOCKED_PREFIXES before the usual parent-first lookup.
     */
    public static class PluginClassLoader extends URLClassLoader {
        /**
         * Jar file name passed to PluginSecurityException to name the plugin.
         */
        private final String n;
        private final boolean trusted;

        public PluginClassLoader(URL[] urls, ClassLoader parent, String name, boolean trusted) {
            super(urls, parent);
            this.n = name;
            this.trusted = trusted;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // The sandbox flag is read on every load, so its current value decides for each class
            // that is not yet loaded.
            if (ZPEInstance.useSandbox() && !this.trusted) {
                // Block classes with risky prefixes
                for (String blocked : BLOCKED_PREFIXES) {
                    if (name.startsWith(blocked)) {
                        throw new PluginSecurityException(n, name);
                    }
                }
            }
            // Names that pass go to URLClassLoader's normal lookup: parent first, then the jar.
            return super.loadClass(name, resolve);
        }
    }

     /**
      * Throws SecurityException when a code entry is unsigned, when an entry fails verification
      * while being read, or when no entry outside META-INF has a signer; otherwise it returns
      * every certificate from every signer's chain, without duplicates and in first-seen order.
      */
     static List<X509Certificate> verifyJarAndGetSignerCerts(File jarFile) throws IOException {
        // Read through all entries to force signature verification (like JarSigner)
        try (JarFile jar = new JarFile(jarFile, /*verify=*/true)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> en = jar.entries();

            // First pass: force entry verification
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream is = jar.getInputStream(entry)) {
                    while (is.read(buffer) != -1) {
                        // reading to end triggers verification for that entry
                    }
                }
            }

            // Second pass: enforce JarSigner-like rules + collect signer certs
            Set<X509Certificate> signerCerts = new LinkedHashSet<>();
            en = jar.entries();
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                if (entry.isDirectory()) continue;

                String name = entry.getName();
                String upper = name.toUpperCase(Locale.ROOT);

                // Skip META-INF internals (signature files, manifest, etc.)
                if (upper.startsWith("META-INF/")) continue;

                // Only require signatures on code/executables, not data assets
                boolean mustBeSigned =
                        name.endsWith(".class") ||
                                name.endsWith(".so") ||
                                name.endsWith(".dylib") ||
                                name.endsWith(".dll");

                // Pull signers only after content was read (above)
                CodeSigner[] signers = entry.getCodeSigners();

                // Resources without a signer are accepted but add no certificates.
                if (mustBeSigned && (signers == null || signers.length == 0)) {
                    throw new SecurityException("Unsigned code entry found: " + name);
                }

                if (signers != null) {
                    for (CodeSigner cs : signers) {
                        CertPath path = cs.getSignerCertPath();
                        for (Certificate c : path.getCertificates()) {
                            if (c instanceof X509Certificate x) signerCerts.add(x);
                        }
                    }
                }
            }

            if (signerCerts.isEmpty()) {
                throw new SecurityException("JAR is not signed.");
            }
            return new ArrayList<>(signerCerts);
        }
    }

    // Compute SHA-256 fingerprint of a signer cert (DER)
     static String sha256CertFingerprint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(cert.getEncoded()); // DER encoding
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to fingerprint cert", e);
        }
    }

}
