package com.dalmelix.qbplugin;

import com.dalmelix.stubs.VendorServices;
import com.pmease.quickbuild.stepsupport.Step;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** What the tests share: the plugin jar, a step's printed output, the vendor services' stand-in. */
public class PluginFixture {
    public static final File CDN = new File(System.getenv("SSN_CDN"));

    /** The plugin jar as the build packages it, less the tools left out, with the given audience. */
    public static File jar(File dir, String audience, String... toolsLeftOut) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-Activator", Activator.class.getName());
        File jar = new File(dir, "plugin.jar");
        List<String> leftOut = Arrays.asList(toolsLeftOut);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("python/"));
            out.putNextEntry(new JarEntry("python/lin-x64/"));
            for (File tool : new File("target/classes/python/lin-x64").listFiles()) {
                if (!leftOut.contains(tool.getName())) {
                    out.putNextEntry(new JarEntry("python/lin-x64/" + tool.getName()));
                    Files.copy(tool.toPath(), out);
                }
            }
            out.putNextEntry(new JarEntry("audience.txt"));
            out.write(audience.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /** Runs the step and returns what it printed. */
    public static String run(Step step) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            step.run();
        } finally {
            System.setOut(stdout);
            stdout.print(printed);
        }
        return printed.toString();
    }

    /** Starts the manifest and sign-in services on free ports and points this JVM at them. */
    public static VendorServices services() throws Exception {
        File trustStore = File.createTempFile("vendor-truststore", ".p12");
        trustStore.deleteOnExit();
        VendorServices services = new VendorServices(new File("stubs/vendor-data.json"), trustStore);
        services.start(0, 0);
        System.getProperties().putAll(services.jvmProperties());
        return services;
    }
}
