/*
 * Scans every .class entry of a jar with ASM, reading bytecode without defining or running it, and
 * records a finding for each reference to a JDK type that is disallowed outright (file streams,
 * Files, Runtime, ProcessBuilder) or only suspicious (file paths, reflection, networking,
 * archives, scripting, class loaders). vet hashes the whole file, walks the entries and feeds each
 * class to a visitor that sends class headers, field types, method signatures and the owners and
 * descriptors used by instructions to checkOwner. The report keeps findings in visit order, and
 * finaliseResult reduces them to one verdict, with FAIL taking precedence over WARN.
 */
package solnotra.zpe.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ZPEPluginVetter {

    public enum Severity {
        WARN,
        FAIL
    }

    /**
     * Overall verdict; PASS is what a report holds when it has no findings.
     */
    public enum VetResult {
        PASS,
        WARN,
        FAIL
    }

    /**
     * One flagged reference: owner is the flagged internal type name, className the class
     * containing it, and methodName either the method or a marker such as <class>, <super>,
     * <interface> or <field:name>.
     */
    public static final class VetFinding {
        private final Severity severity;
        private final String owner;
        private final String className;
        private final String methodName;
        private final String message;

        public VetFinding(Severity severity, String owner, String className, String methodName, String message) {
            this.severity = severity;
            this.owner = owner;
            this.className = className;
            this.methodName = methodName;
            this.message = message;
        }

        public Severity getSeverity() {
            return severity;
        }

        public String getOwner() {
            return owner;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The result stays PASS until finaliseResult runs, and findings added afterwards do not change
     * it until it is called again.
     */
    public static final class VetReport {
        private final Path jarPath;
        private final String sha256;
        private VetResult result;
        private final List<VetFinding> findings;

        public VetReport(Path jarPath, String sha256) {
            this.jarPath = jarPath;
            this.sha256 = sha256;
            this.result = VetResult.PASS;
            this.findings = new ArrayList<>();
        }

        public void addFinding(VetFinding finding) {
            // keep the warnings and fails for the report
            findings.add(finding);
        }

        public void finaliseResult() {
            boolean hasFail = false;
            boolean hasWarn = false;
            for (VetFinding finding : findings) {
                // a fail outranks everything, so quit early
                if (finding.getSeverity() == Severity.FAIL) {
                    hasFail = true;
                    break;
                }
                if (finding.getSeverity() == Severity.WARN) {
                    hasWarn = true;
                }
            }
            // Example: findings [WARN, WARN, FAIL] give FAIL, [WARN] gives WARN, and an empty list
            // gives PASS.
            if (hasFail) {
                result = VetResult.FAIL;
            } else if (hasWarn) {
                result = VetResult.WARN;
            } else {
                result = VetResult.PASS;
            }
        }

        public Path getJarPath() {
            return jarPath;
        }

        public String getSha256() {
            return sha256;
        }

        public VetResult getResult() {
            return result;
        }

        /**
         * Returns the list itself, not a copy.
         */
        public List<VetFinding> getFindings() {
            return findings;
        }
    }

    // Owner internal names (owner names use '/', not '.').
    private static final Set<String> FAIL_OWNERS = Set.of(
            "java/io/FileInputStream",
            "java/io/FileOutputStream",
            "java/io/RandomAccessFile",
            "java/nio/file/Files",
            "java/lang/Runtime",
            "java/lang/ProcessBuilder"
    );

    // Warnings: reachable but potentially used in a "surprising" way.
    private static final List<String> WARN_PREFIXES = List.of(
            "java/io/File",
            "java/nio/file/Path",
            "java/lang/reflect/",
            "java/net/",
            "java/util/zip/",
            "java/util/jar/",
            "javax/script/",
            "java/lang/ClassLoader"
    );

    /**
     * The hash is taken from the file first, then the jar is opened for scanning; an unreadable or
     * malformed jar throws IOException instead of producing a report.
     */
    public VetReport vet(Path jarPath) throws IOException {
        VetReport report = new VetReport(jarPath, sha256(jarPath));

        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only .class entries are inspected; native libraries and resources are not
                // examined.
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    byte[] bytes = in.readAllBytes();
                    inspectClass(bytes, entry.getName(), report);
                }
            }
        }

        report.finaliseResult();
        return report;
    }

    private void inspectClass(byte[] bytes, String entryName, VetReport report) {
        // A malformed class makes ClassReader throw an unchecked exception, which propagates out
        // of vet.
        ClassReader reader = new ClassReader(bytes);
        // accept runs the anonymous visitor over the class; SKIP_DEBUG and SKIP_FRAMES drop debug
        // info and stack map frames, which none of the checks use.
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            // Starts as the entry path and is replaced by the internal name in visit, which ASM
            // calls before any field or method.
            private String currentClass = entryName;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                this.currentClass = name;
                // The class's own name, its superclass and every interface are checked; for
                // example, a class extending java/io/File gets a WARN with method <super>.
                checkType(name, currentClass, "<class>", report);
                if (superName != null) {
                    checkType(superName, currentClass, "<super>", report);
                }
                if (interfaces != null) {
                    for (String iface : interfaces) {
                        checkType(iface, currentClass, "<interface>", report);
                    }
                }
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                // Only the field's type descriptor is checked; constant values are not inspected.
                checkDescriptor(descriptor, currentClass, "<field:" + name + ">", report);
                return super.visitField(access, name, descriptor, signature, value);
            }

            @Override
            public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                // Checks the parameter and return types; the MethodVisitor returned below then
                // checks the body's instructions under the same method name.
                checkDescriptor(descriptor, currentClass, methodName, report);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        // Receives the operand of NEW, ANEWARRAY, CHECKCAST and INSTANCEOF.
                        checkType(type, currentClass, methodName, report);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                        checkOwner(owner, currentClass, methodName, "field " + name, report);
                        checkDescriptor(descriptor, currentClass, methodName, report);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
                        // Example: a call to Files.readAllBytes has owner java/nio/file/Files,
                        // which gives a FAIL with context method
                        // readAllBytes(Ljava/nio/file/Path;)[B, and its descriptor then adds a
                        // WARN for java/nio/file/Path.
                        checkOwner(owner, currentClass, methodName, "method " + name + descriptor, report);
                        checkDescriptor(descriptor, currentClass, methodName, report);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
                        checkDescriptor(descriptor, currentClass, methodName, report);
                        // Bootstrap handles and any Handle or Type arguments are checked, so
                        // lambdas and method references to flagged types are reported like direct
                        // calls.
                        checkHandle(bootstrapMethodHandle, currentClass, methodName, report);
                        for (Object arg : bootstrapMethodArguments) {
                            if (arg instanceof Handle) {
                                checkHandle((Handle) arg, currentClass, methodName, report);
                            } else if (arg instanceof Type) {
                                collectType((Type) arg, currentClass, methodName, report);
                            }
                        }
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        // Class literals and method-handle constants are checked; string and
                        // numeric constants are not.
                        if (value instanceof Handle) {
                            checkHandle((Handle) value, currentClass, methodName, report);
                        }
                        if (value instanceof Type) {
                            Type t = (Type) value;
                            if (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY) {
                                collectType(t, currentClass, methodName, report);
                            }
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private void checkDescriptor(String descriptor, String className, String methodName, VetReport report) {
        // Type.getType accepts both field and method descriptors, and collectType then recurses by
        // sort.
        Type type = Type.getType(descriptor);
        collectType(type, className, methodName, report);
    }

    /**
     * Example: ([Ljava/net/URL;)V recurses as METHOD, so return type V is ignored and the ARRAY
     * argument leads to element java/net/URL, which matches java/net/ and adds a WARN.
     */
    private void collectType(Type type, String className, String methodName, VetReport report) {
        switch (type.getSort()) {
            case Type.ARRAY:
                collectType(type.getElementType(), className, methodName, report);
                break;
            case Type.OBJECT:
                checkOwner(type.getInternalName(), className, methodName, "descriptor", report);
                break;
            case Type.METHOD:
                collectType(type.getReturnType(), className, methodName, report);
                for (Type arg : type.getArgumentTypes()) {
                    collectType(arg, className, methodName, report);
                }
                break;
            default:
                break;
        }
    }

    private void checkType(String internalName, String className, String methodName, VetReport report) {
        checkOwner(internalName, className, methodName, "type", report);
    }

    private void checkHandle(Handle handle, String className, String methodName, VetReport report) {
        checkOwner(handle.getOwner(), className, methodName, "method handle " + handle.getName() + handle.getDesc(), report);
        checkDescriptor(handle.getDesc(), className, methodName, report);
    }

    private void checkOwner(String owner, String className, String methodName, String context, VetReport report) {
        if (owner == null) {
            return;
        }
        // FAIL needs an exact name match, and the method returns after its first finding, so each
        // reference adds at most one finding.
        if (FAIL_OWNERS.contains(owner)) {
            report.addFinding(new VetFinding(
                    Severity.FAIL,
                    owner,
                    className,
                    methodName,
                    "Disallowed API reference (" + context + ")"
            ));
            return;
        }
        // Prefixes match by startsWith, so java/io/File also covers java/io/FileReader and
        // java/io/FileDescriptor; the first matching prefix in list order decides.
        for (String prefix : WARN_PREFIXES) {
            if (owner.startsWith(prefix) || owner.equals(prefix)) {
                report.addFinding(new VetFinding(
                        Severity.WARN,
                        owner,
                        className,
                        methodName,
                        "Suspicious API reference (" + context + ")"
                ));
                return;
            }
        }
    }

    /**
     * Lower-case hex of the whole file, streamed in 8 KB chunks; it differs in case from the
     * upper-case certificate fingerprints in ZPEPluginManager.
     */
    private static String sha256(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
