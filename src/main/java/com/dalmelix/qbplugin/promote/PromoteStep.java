/*
 * Defines a QuickBuild build step that promotes a release from one product, environment and
 * repository to another by running the bundled manifest_promote console tool. run extracts the
 * tools from the plugin classpath into a temporary directory, verifies them, looks up the
 * audience, and hands off to runPromote, which writes the credentials file, launches the tool and
 * copies its output into the build log. Source and target coordinates come from six required
 * editor fields, read through their getters only when the command line is built. Once extraction
 * has produced a path, the temporary directory is deleted in every outcome.
 */
package com.dalmelix.qbplugin.promote;

import com.pmease.quickbuild.Context;
import com.pmease.quickbuild.QuickbuildException;
import com.pmease.quickbuild.annotation.Editable;
import com.pmease.quickbuild.annotation.Password;
import com.pmease.quickbuild.annotation.Script;
import com.pmease.quickbuild.annotation.Scriptable;
import com.pmease.quickbuild.stepsupport.Step;
import com.pmease.quickbuild.stepsupport.StepRuntime;
import com.dalmelix.qbplugin.common.Configuration;
import com.dalmelix.qbplugin.common.ManifestAPI;
import com.dalmelix.qbplugin.common.MiniJSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

@Editable(category = "Publish", name = "Solsta Promote", description = "Promote a Solsta Release.")
@SuppressWarnings("serial")
public class PromoteStep extends Step {

    private static final long serialVersionUID = -1269725381237650294L;


    private String	clientID = "";
    private String	clientSecret = "";
    private String	product = "";
    private String	environment = "";
    private String	repository = "";
    /**
     * Target fields map to the tool's unprefixed --product_name, --env_name and --repository_name
     * options, while the source fields get the source_ prefix.
     */
    private String	targetProduct = "";
    private String	targetEnvironment = "";
    private String	targetRepository = "";

    @Editable(order=100, name="Client ID", description="Client ID to authenticate usage of Solid State Networks console tools")
    @NotEmpty
    @Scriptable
    public String getClientID()
    {
        return clientID;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }


    @Editable(order=101, name="Client Secret", description="Secret Key to authenticate usage of Solid State Networks console tools")
    @NotEmpty
    @Password
    @Scriptable
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Editable(order=102, name="Source Product", description="Product to promote from")
    @NotEmpty
    @Scriptable
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    @Editable(order=103, name="Source Environment", description="Environment to promote from")
    @NotEmpty
    @Scriptable
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Script
    public String getScript() { return "";}

    @Editable(order=104, name="Source Repository", description="Repository to promote from")
    @NotEmpty
    @Scriptable
    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    @Editable(order=105, name="Target Product", description="Target product for promotion")
    @NotEmpty
    @Scriptable
    public String getTargetProduct() {
        return targetProduct;
    }

    public void setTargetProduct(String targetProduct) {
        this.targetProduct = targetProduct;
    }

    @Editable(order=106, name="Target Environment", description="Target environment for promotion")
    @NotEmpty
    @Scriptable
    public String getTargetEnvironment() {
        return targetEnvironment;
    }

    public void setTargetEnvironment(String targetEnvironment) {
        this.targetEnvironment = targetEnvironment;
    }

    @Editable(order=107, name="Target Repository", description="Target repository for promotion")
    @NotEmpty
    @Scriptable
    public String getTargetRepository() {
        return targetRepository;
    }

    public void setTargetRepository(String targetRepository) {
        this.targetRepository = targetRepository;
    }

    /**
     * Logs to the QuickBuild build logger and echoes to standard output; runPromote also uses it
     * for every line of tool output.
     */
    public static void infoLog(String s)
    {
        Context.getLogger().info(s);
        System.out.println(s);
    }

    /**
     * Requires path to hold bin/ and python/<platform>/ as extracted by run; throws IOException on
     * a write or launch failure, a nonzero exit, or interruption.
     */
    public void runPromote(String path, String audience) throws IOException {

        // Where everything was unzipped for our use
        File		tempPath = new File(path);
        File		consolePath = new File(tempPath, "bin");
        File		pythonPath = new File(tempPath, "python");

        Configuration.Platform	platform = Configuration.detectPlatform();

        // Tool executables live under "python/<platform>/", optionally inside a folder named after the tool
        File		platformPath = new File(pythonPath, platform.extension);
        File		toolDir = new File(platformPath, Configuration.SSNTool.manifest_promote.name());

        // The tool-named subfolder is preferred only when it exists as a directory; a plain file
        // of that name leaves platformPath unchanged.
        if(toolDir.exists() && toolDir.isDirectory()) {
            platformPath = toolDir;
        }


        // If we get here we prepare to launch the tool

        boolean		isWindows = (platform == Configuration.Platform.win32 || platform == Configuration.Platform.win64);
        // For example, on win64 with a python/<ext>/manifest_promote/ folder the executable is
        // python/<ext>/manifest_promote/manifest_promote.exe; without that folder it is
        // python/<ext>/manifest_promote.exe.
        File		execPath = new File(platformPath, Configuration.SSNTool.manifest_promote.name() + (isWindows ? ".exe" : ""));

        if(!isWindows) {
            // Make sure the extracted tool has its exec bit set
            Set<PosixFilePermission> permissionSet = new HashSet<PosixFilePermission>();
            // Copying the existing permissions and then adding execute for owner, group and others
            // keeps every other bit unchanged; this runs before start, since launching a file
            // without execute permission fails on Unix-like systems.
            permissionSet.addAll(Files.getPosixFilePermissions(execPath.toPath()));
            permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
            permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
            permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(execPath.toPath(), permissionSet);
        }

        // The console credentials are handed to the tool through a config file
        MiniJSON.JSONObject configDoc = new MiniJSON.JSONObject();
        // Credentials use the client-credentials grant with the configured ID and secret plus the
        // audience computed by run.
        MiniJSON.JSONObject conConfDoc = new MiniJSON.JSONObject();
        conConfDoc.putString("audience", audience);
        conConfDoc.putString("clientId", getClientID());
        conConfDoc.putString("clientSecret", getClientSecret());
        conConfDoc.putString("grant", "clientCredentials");
        configDoc.put("consoleCredentials", conConfDoc);

        // Written as JSON inside the temporary directory and passed to the tool by absolute path
        // through --console_credentials; run's cleanup removes it.
        File ssnconfigF = new File(tempPath, "ssnconfig.ini");
        try(FileWriter fw = new FileWriter(ssnconfigF)) {
            fw.write(configDoc.toString());
            infoLog("[SSN deploy runner config file written to " + ssnconfigF.getAbsolutePath() + "]");
        }

        ArrayList<String>	cmds = new ArrayList<String>();
        // Unlike deploy, no --source or --debug_network flag is passed, and --process_default=API
        // is added; each argument is its own list entry, so no shell splitting applies.
        cmds.addAll(Arrays.asList(execPath.getAbsolutePath(),
                "--console_directory=" + consolePath.getAbsolutePath(),
                "--source_product_name=" + getProduct(),
                "--source_env_name=" + getEnvironment(),
                "--source_repository_name=" + getRepository(),
                "--product_name=" + getTargetProduct(),
                "--env_name=" + getTargetEnvironment(),
                "--repository_name=" + getTargetRepository(),
                "--process_default=API",
                "--debug",
                "--console_credentials=" + ssnconfigF.getAbsolutePath()));

        infoLog( "Running: " +  String.join(" ", cmds));

        ProcessBuilder  procBuilder = new ProcessBuilder(cmds);

        // Stderr is merged so that a single reader drains everything and the tool cannot stall on
        // an unread error pipe.
        procBuilder.redirectErrorStream(true);

        Process p = procBuilder.start();

        // Reads until the tool closes its output, logging each line as it arrives, and only then
        // waits for the exit code.
        try(BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = bri.readLine();
            while(line != null) {
                PromoteStep.infoLog(line);
                line = bri.readLine();
            }
        }

        try {
            int exitCode = p.waitFor();
            // Exit code 1, for instance, becomes IOException "Script failure 1", and run then
            // marks the step FAILED.
            if(exitCode != 0) {
                throw new  IOException("Script failure " + exitCode);
            }
        } catch (InterruptedException e) {
            throw new  IOException("Script interrupted");
        }
    }

    /**
     * Status here is set on the step object only, through RUNNING and then SUCCESSFUL or FAILED.
     */
    public void run() {

        setStatus(StepRuntime.Status.RUNNING);

        String tempPath = null;

        try {
            tempPath = Configuration.extractJar(super.getPlugin().getClasspath());
            // A failed check sets FAILED and returns without throwing, so no exception reaches the
            // caller; the finally block still deletes the extracted files.
            if(!Configuration.configCheck(tempPath, Configuration.SSNTool.manifest_promote)) {
                setStatus(StepRuntime.Status.FAILED);
                return;
            }
            String      audience = ManifestAPI.determineAudience(new File(tempPath));
            runPromote(tempPath, audience);
            setStatus(StepRuntime.Status.SUCCESSFUL);

        } catch (Exception e) {
            // The error message goes to both the build logger and standard error before the step
            // is marked FAILED and the exception is rethrown wrapped in a QuickbuildException.
            Context.getLogger().error(e.getMessage());
            System.err.println(e.getMessage());

            setStatus(StepRuntime.Status.FAILED);
            throw new QuickbuildException(e.getMessage(), e);
        } finally {
            // Skipped when extraction itself threw, since tempPath is then still null.
            if(tempPath != null) {
                File tempDir = new File(tempPath);
                Configuration.deleteDirectory(tempDir);
            }
        }
    }
}
