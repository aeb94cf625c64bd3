/*
 * Defines a QuickBuild build step that extracts bundled console tools from the plugin's own
 * classpath into a temporary directory, checks them, and runs the release_deploy tool to upload a
 * folder from the build workspace. Settings entered in the step editor are held in string fields
 * behind getter/setter pairs and are read only when the step runs. run drives the sequence:
 * extract, config check, audience lookup, then runDeploy, which writes a credentials file,
 * launches the tool as a child process and streams its merged output into the build log. Once
 * extraction has produced a path, the temporary directory is removed whether the step succeeds or
 * fails.
 */
package com.dalmelix.qbplugin.deploy;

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

@Editable(category = "Publish", name = "Solsta Deploy", description = "Create and deploy Solsta downloadable assets to a CDN.")
@SuppressWarnings("serial")
public class DeployStep extends Step {

    private static final long serialVersionUID = -1269725301237650294L;

    private String	clientID = "";
    private String	clientSecret = "";
    private String	product = "";
    private String	environment = "";
    private String	repository = "";
    /**
     * Resolved against the build workspace directory; left empty, the tool's source becomes the
     * workspace directory itself.
     */
    private String 	artifactsPath = "";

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

    @Editable(order=102, name="Product", description="Target product for deployment (case-sensitive)")
    @NotEmpty
    @Scriptable
    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    @Editable(order=103, name="Environment", description="Target environment for deployment (case-sensitive)")
    @NotEmpty
    @Scriptable
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * With order 100 this field is listed before Client Secret (101), even though it is declared
     * after it; the order values, not source position, set the editor layout.
     */
    @Editable(order=100, name="Client ID", description="Client ID to authenticate usage of Solid State Networks console tools")
    @NotEmpty
    @Scriptable
    public String getClientID()
    {
        return clientID;
    }

    @Script
    public String getScript() { return "";}

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    @Editable(order=104, name="Repository", description="Target repository for deployment (case-sensitive)")
    @NotEmpty
    @Scriptable
    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    @Editable(order=105, name="Working Directory", description="Path to folder containing deployable artifacts (optional)")
    @Scriptable
    public String getArtifactPath() {
        return artifactsPath;
    }

    public void setArtifactPath(String artifactsPath) {
        this.artifactsPath = artifactsPath;
    }

    /**
     * Sends each message both to the build's QuickBuild logger and to the process's standard
     * output.
     */
    public static void infoLog(String s)
    {
        Context.getLogger().info(s);
        System.out.println(s);
    }

    /**
     * Expects path to be the directory that run extracted, holding bin/ and python/<platform>/;
     * throws IOException when a file cannot be written, the tool cannot start, it exits nonzero,
     * or the wait is interrupted.
     */
    public void runDeploy(String path, String audience) throws IOException {

        // Where everything was unzipped for our use
        File		tempPath = new File(path);
        File		consolePath = new File(tempPath, "bin");
        File		pythonPath = new File(tempPath, "python");

        Configuration.Platform	platform = Configuration.detectPlatform();

        // Tool executables live under "python/<platform>/", optionally inside a folder named after the tool
        File		platformPath = new File(pythonPath, platform.extension);
        File		toolDir = new File(platformPath, Configuration.SSNTool.release_deploy.name());

        // Either layout works, python/<ext>/release_deploy/release_deploy or
        // python/<ext>/release_deploy directly; the subfolder wins only when it exists as a
        // directory.
        if(toolDir.exists() && toolDir.isDirectory()) {
            platformPath = toolDir;
        }

        // If we get here we prepare to launch the tool

        boolean		isWindows = (platform == Configuration.Platform.win32 || platform == Configuration.Platform.win64);
        // On win32 or win64 this resolves to release_deploy.exe; on every other platform the bare
        // name is used.
        File		execPath = new File(platformPath, Configuration.SSNTool.release_deploy.name() + (isWindows ? ".exe" : ""));


        if(!isWindows) {
            // Make sure the extracted tool has its exec bit set
            Set<PosixFilePermission> permissionSet = new HashSet<PosixFilePermission>();
            // Starting from the current permissions means only the three execute bits are added
            // and the read/write bits stay as extracted; the block is skipped on Windows because
            // POSIX permission calls are unsupported there.
            permissionSet.addAll(Files.getPosixFilePermissions(execPath.toPath()));
            permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
            permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
            permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(execPath.toPath(), permissionSet);
        }

        // Optional custom .pem passed to the tool
        String		certPath = null;

        // The console credentials are handed to the tool through a config file
        MiniJSON.JSONObject configDoc = new MiniJSON.JSONObject();
        MiniJSON.JSONObject conConfDoc = new MiniJSON.JSONObject();
        conConfDoc.putString("audience", audience);
        conConfDoc.putString("clientId", getClientID());
        conConfDoc.putString("clientSecret", getClientSecret());
        conConfDoc.putString("grant", "clientCredentials");
        configDoc.put("consoleCredentials", conConfDoc);

        // The file holds JSON text despite its .ini name; it sits inside the temporary directory,
        // so run's cleanup deletes it along with everything else.
        File ssnconfigF = new File(tempPath, "ssnconfig.ini");
        try(FileWriter fw = new FileWriter(ssnconfigF)) {
            fw.write(configDoc.toString());
            infoLog("[SSN deploy runner config file written to " + ssnconfigF.getAbsolutePath() + "]");
        }

        ArrayList<String>	cmds = new ArrayList<String>();
        // Each argument is a separate list entry, so values containing spaces reach the tool
        // intact without shell quoting. The source is the workspace directory joined with the
        // artifacts path plus a trailing separator: workspace /ws and path out give /ws/out/.
        cmds.addAll(Arrays.asList(execPath.getAbsolutePath(),
                "--console_directory=" + consolePath.getAbsolutePath(),
                "--product_name=" + getProduct(),
                "--env_name=" + getEnvironment(),
                "--repository_name=" + getRepository(),
                "--debug",
                "--debug_network",
                "--source=" + (new File(Context.getConfiguration().getWorkspaceDir(), artifactsPath)).getAbsolutePath() + File.separator,
                "--console_credentials=" + ssnconfigF.getAbsolutePath()));

        if(certPath != null) { cmds.add("--pem_path=" + certPath); }

        // Arguments are joined with plain spaces for readability only; the line shows the
        // credentials file path, not its contents.
        infoLog( "Running: " +  String.join(" ", cmds));

        ProcessBuilder  procBuilder = new ProcessBuilder(cmds);

        // Merging stderr into stdout lets one reader drain all output, so the child cannot block
        // on a full, unread error pipe.
        procBuilder.redirectErrorStream(true);

        Process p = procBuilder.start();

        // Reading to end of stream before waitFor keeps the pipe emptied; the loop ends only when
        // the tool closes its output, normally at exit.
        try(BufferedReader bri = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line = bri.readLine();
            while(line != null) {
                DeployStep.infoLog(line);
                line = bri.readLine();
            }
        }

        try {
            int exitCode = p.waitFor();
            // Any nonzero code, for example 2, becomes IOException "Script failure 2", which run
            // turns into a failed step.
            if(exitCode != 0) {
                throw new  IOException("Script failure " + exitCode);
            }
        } catch (InterruptedException e) {
            throw new  IOException("Script interrupted");
        }
    }

    /**
     * Entry point QuickBuild calls to execute the step; each status transition is set on both the
     * step and its runtime.
     */
    public void run() {

        setStatus(StepRuntime.Status.RUNNING);
        getRuntime().setStatus(StepRuntime.Status.RUNNING);

        String tempPath = null;

        try {
            tempPath = Configuration.extractJar(super.getPlugin().getClasspath());

            // The QuickbuildException thrown here is caught by the catch below, which logs its
            // message and rethrows it wrapped.
            if(!Configuration.configCheck(tempPath, Configuration.SSNTool.release_deploy)) {
                setStatus(StepRuntime.Status.FAILED);
                getRuntime().setStatus(StepRuntime.Status.FAILED);
                throw new QuickbuildException("Config check failed.");
            }

            // The audience found among the extracted files becomes the audience value in the
            // credentials file that runDeploy writes.
            String      audience = ManifestAPI.determineAudience(new File(tempPath));
            runDeploy(tempPath, audience);
            setStatus(StepRuntime.Status.SUCCESSFUL);
            getRuntime().setStatus(StepRuntime.Status.SUCCESSFUL);

        } catch (Exception e) {
            setStatus(StepRuntime.Status.FAILED);
            getRuntime().setStatus(StepRuntime.Status.FAILED);

            Context.getLogger().error(e.getMessage());
            // Rethrowing after marking FAILED lets the exception propagate to the caller instead
            // of only recording a status.
            throw new QuickbuildException(e.getMessage(), e);
        } finally {
            // tempPath stays null if extraction threw, leaving nothing to delete; otherwise the
            // whole extracted tree, credentials file included, is removed.
            if(tempPath != null) {
                File tempDir = new File(tempPath);
                Configuration.deleteDirectory(tempDir);
            }
        }

    }
}
