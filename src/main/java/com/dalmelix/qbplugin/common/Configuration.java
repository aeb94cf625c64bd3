/*
 * Shared helpers for the steps: platform detection, locating a bundled tool, checking
 * prerequisites, extracting the plugin jar and logging. detectPlatform maps system properties to a
 * Platform, whose extension names the folder under python/ that holds the tool binaries.
 * configCheck uses it to find the tool, then runs "dotnet --list-runtimes" through
 * findApplicationVersions and requires a Microsoft.NETCore runtime of at least 6.0.0. extractJar
 * and deleteDirectory bracket a step's run: the first creates the temp folder the other helpers
 * read, and the second removes it.
 */
package com.dalmelix.qbplugin.common;

import com.pmease.quickbuild.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class Configuration {
    public enum Platform {
        win64, win32, mac64, lin64, unsupported;
        public final String extension;

        /**
         * The extension is the first three letters plus "-x64" for names ending in 64, or "-x86"
         * for 32. So win64 gives "win-x64", win32 "win-x86", mac64 "mac-x64" and lin64 "lin-x64",
         * while unsupported keeps its own name.
         */
        Platform() {
            if (this.name().endsWith("64")) {
                extension = this.name().substring(0, 3) + "-x64";
            } else if (this.name().endsWith("32")) {
                extension = this.name().substring(0, 3) + "-x86";
            } else {
                extension = this.name();
            }
        }
    }

    public static final String pythonEnvName = "pyenv";

    /**
     * Constant names are used verbatim as executable and sub-folder names under
     * python/<extension>, so renaming one changes the path searched.
     */
    public enum SSNTool {
        release_deploy, manifest_promote, cleanup
    }

    public static void infoLog(String s) {
        Context.getLogger().info(s);
        System.out.println(s);
    }

    public static void errorLogOnly(String s) throws IOException {
        Context.getLogger().error(s);
        System.err.println(s);
    }

    /**
     * Never returns normally. Because configCheck and findApplicationVersions report failures
     * through it, configCheck either returns true or throws.
     */
    public static void errorLogWithException(String s) throws IOException {
        errorLogOnly(s);
        throw new IOException(s);
    }

    public static boolean configCheck(String path, SSNTool tool) throws IOException {
        var platform = detectPlatform();
        File basePluginDir = new File(path).getAbsoluteFile();
        File pythonPath = new File(basePluginDir, "python");
        var execDir = new File(pythonPath, platform.extension);
        File toolDir = new File(execDir, tool.name());
        if (toolDir.exists() && toolDir.isDirectory()) {
            execDir = toolDir;
        }
        boolean isWindows = (platform == Platform.win32 || platform == Platform.win64);
        var toolF = new File(execDir, tool.name() + (isWindows ? ".exe" : ""));
        String execPath = toolF.getAbsolutePath();

        if (!toolF.exists()) {
            errorLogWithException("Unable to find executable (" + execPath);
            return false;
        }

        // For a line such as "Microsoft.NETCore.App 6.0.25 […]", bits[0] must contain
        // Microsoft.NETCore and bits[1] must start with a digit and hold a dot. The highest such
        // version is kept. With no NETCore line the value stays "0", which fails the 6.0.0 check
        // below.
        String latestDotnetVersion = "0";
        String[] netVers = findApplicationVersions("dotnet", "--list-runtimes");
        if (netVers == null) return false;
        for (String line : netVers) {
            String[] bits = line.split("\\s+");
            if (bits.length > 1 && bits[0].trim().indexOf("Microsoft.NETCore") >= 0 &&
                    bits[1].length() > 0 && Character.isDigit(bits[1].charAt(0)) &&
                    bits[1].indexOf('.') > 0 &&
                    VersionComparison.isGreaterThanOrEqualTo(bits[1], latestDotnetVersion)) {
                latestDotnetVersion = bits[1];
            }
        }
        if (!VersionComparison.isGreaterThanOrEqualTo(latestDotnetVersion, "6.0.0")) {
            errorLogWithException("Unable to find required dotnet version (" +
                    latestDotnetVersion + ") != 6.0.0");
            return false;
        }
        infoLog("Latest dotnet version = " + latestDotnetVersion);
        return true;
    }

    /**
     * Runs the given command and returns the output lines that contain a version-like token.
     */
    private static String[] findApplicationVersions(String... cmds) throws IOException {
        try {
            ProcessBuilder procBuilder = new ProcessBuilder(cmds);
            procBuilder.redirectErrorStream(true);
            var proc = procBuilder.start();
            proc.waitFor();

            BufferedReader bri = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            List<String> versionLines = new ArrayList<>();
            String s = bri.readLine();
            while (s != null) {
                String[] bits = s.split("\\s+");
                for (var bit : bits) {
                    // A line is kept when any whitespace-separated token starts with a digit and
                    // has a dot after its first character, such as "6.0.25". If no line qualifies,
                    // IllegalArgumentException is thrown; the catch turns it, like a missing
                    // command, into an IOException naming cmds[0].
                    if (bit.length() > 0 && Character.isDigit(bit.charAt(0)) && bit.indexOf('.') > 0) {
                        versionLines.add(s);
                        break;
                    }
                }
                s = bri.readLine();
            }
            bri.close();
            if (versionLines.size() == 0) {
                throw new IllegalArgumentException();
            }
            return versionLines.toArray(new String[0]);
        } catch (Exception e) {
            errorLogWithException("Unable to find required tools (" + cmds[0] + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * Deletes depth first, and listFiles returns null for a plain file, which ends the recursion.
     * The boolean result reflects only the final delete, which fails if anything inside remained.
     */
    public static boolean deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        return directoryToBeDeleted.delete();
    }

    public static Platform detectPlatform() {
        String os = System.getProperty("os.name", "generic")
                .toLowerCase(Locale.ENGLISH);
        String arch = System.getProperty("os.arch");
        String prg86 = System.getenv("ProgramFiles(x86)");

        boolean is64bit = ((arch != null && arch.indexOf("64") >= 0) ||
                prg86 != null);

        // Mac is tested before Windows because "darwin" contains "win". A 32-bit Mac or Linux-like
        // system, or any other OS, gives unsupported; for example "Linux" with os.arch "x86" and
        // no ProgramFiles(x86) variable.
        if (((os.indexOf("mac") >= 0) || (os.indexOf("darwin") >= 0)) && is64bit) {
            return Platform.mac64;
        } else if (os.indexOf("win") >= 0) {
            return is64bit ? Platform.win64 : Platform.win32;
        } else if ((os.indexOf("nux") >= 0) || (os.indexOf("nix") >= 0)
                || (os.indexOf("aix") >= 0)) {
            if (is64bit) {
                return Platform.lin64;
            }
        }
        return Platform.unsupported;
    }


    /**
     * Every call extracts into a new "ssn.deploy" folder in the system temp directory, so runs at
     * the same time keep their own files; the caller deletes the folder when done.
     */
    public static String extractJar(String jarPath) throws IOException {
        // A path that does not end in .jar in any letter case, including null, ends in the
        // IOException at the bottom.
        if (jarPath != null && jarPath.toLowerCase().endsWith(".jar")) {
            File jarF = new File(jarPath);
            File targetDir = Files.createTempDirectory("ssn.deploy").toFile();

            try (ZipArchiveInputStream zip = new ZipArchiveInputStream(
                    new FileInputStream(jarF))) {
                ZipArchiveEntry entry = zip.getNextZipEntry();

                // Only entries whose names begin with python or bin, plus audience.txt, are
                // copied. File entries are opened without creating parent folders, so each
                // folder's directory entry must come before its files in the archive.
                while (entry != null) {
                    if (entry.getName().startsWith("python")
                            || entry.getName().startsWith("bin")
                            || entry.getName()
                            .equalsIgnoreCase("audience.txt")) {
                        if (entry.isDirectory()) {
                            File newDir = new File(targetDir, entry.getName());
                            newDir.mkdirs();
                        } else {
                            try (FileOutputStream fout = new FileOutputStream(
                                    new File(targetDir, entry.getName()))) {
                                System.out.println("Extracting "
                                        + new File(targetDir, entry.getName())
                                        .getAbsolutePath());
                                byte[] buf = new byte[4096];
                                for (int read = zip.read(buf); read > 0; read = zip
                                        .read(buf)) {
                                    fout.write(buf, 0, read);
                                }
                            }
                        }
                    }
                    entry = zip.getNextZipEntry();
                }
            } catch (Exception e) {
                // Any read or write error is rewrapped, so callers see one IOException type.
                throw new IOException("Failed to unzip jar: " + e.getMessage(), e);
            }
            return targetDir.getAbsolutePath();
        }
        throw new IOException(jarPath + " is not a jar file.");
    }
}
