/*
 * A QuickBuild step that runs the bundled cleanup console tool for one product and environment.
 * run() extracts the plugin jar into a temporary folder and builds a ManifestAPI from that
 * folder's audience. It then checks the tool and the dotnet runtime with Configuration.configCheck
 * and calls runCleanup, and finally deletes the folder. runCleanup makes the tool executable on
 * non-Windows hosts, writes a credentials file and starts the tool, passing the source location
 * that getSrcLocation fetches from the manifest service once per instance.
 */
package com.dalmelix.qbplugin.cleanup;

import com.pmease.quickbuild.Context;
import com.pmease.quickbuild.QuickbuildException;
import com.pmease.quickbuild.annotation.Editable;
import com.pmease.quickbuild.annotation.Password;
import com.pmease.quickbuild.annotation.Scriptable;
import com.pmease.quickbuild.stepsupport.Step;
import com.pmease.quickbuild.stepsupport.StepRuntime.Status;
import com.dalmelix.qbplugin.common.Configuration;
import com.dalmelix.qbplugin.common.Configuration.Platform;
import com.dalmelix.qbplugin.common.Configuration.SSNTool;
import com.dalmelix.qbplugin.common.ManifestAPI;
import com.dalmelix.qbplugin.common.MiniJSON.JSONObject;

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

/**
 * The step that is contributed to QuickBuild.
 */
@Editable(category = "Publish", name = "Solsta Cleanup", description = "Clean-up a Solsta Release.")
public class CleanupStep extends Step {
	private static final long serialVersionUID = -1269725381237650294L;

	private String clientID = "";

	private String clientSecret = "";

	private String product = "";

	private String environment = "";

	/**
	 * Null means not fetched yet. getSrcLocation fills it once per step instance and sets "unk"
	 * after a failed lookup, so later calls on the same instance return "unk" without asking the
	 * service again.
	 */
	private String srcLocation = null;

	@Editable(order = 100, name = "Client ID", description = "Client ID to authenticate usage of Example Software console tools")
	@NotEmpty
	@Scriptable
	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	@Editable(order = 101, name = "Client Secret", description = "Secret Key to authenticate usage of Example Software console tools")
	@NotEmpty
	@Password
	@Scriptable
	public String getClientSecret() {
		return this.clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	@Editable(order = 102, name = "Source Product", description = "Product to clean up")
	@NotEmpty
	@Scriptable
	public String getProduct() {
		return this.product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	@Editable(order = 103, name = "Source Environment", description = "Environment to clean-up")
	@NotEmpty
	@Scriptable
	public String getEnvironment() {
		return this.environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public static void infoLog(String s) {
		Context.getLogger().info(s);
		System.out.println(s);
	}

	/**
	 * path must be the folder returned by extractJar. For example, on lin64 the tool is
	 * python/lin-x64/cleanup/cleanup when that sub-folder exists, else python/lin-x64/cleanup, and
	 * on win64 the name gets ".exe".
	 */
	public void runCleanup(String path, ManifestAPI api) throws IOException {
		File tempPath = new File(path);
		File consolePath = new File(tempPath, "bin");
		File pythonPath = new File(tempPath, "python");
		Platform platform = Configuration.detectPlatform();
		File platformPath = new File(pythonPath, platform.extension);
		boolean isWindows = platform == Platform.win32
				|| platform == Platform.win64;
		// The tool may live in its own sub-directory of the platform folder
		File toolDir = new File(platformPath,
				SSNTool.cleanup.name());
		if (toolDir.exists() && toolDir.isDirectory()) {
			platformPath = toolDir;
		}
		File execPath = new File(platformPath,
				SSNTool.cleanup.name()
						+ (isWindows ? ".exe" : ""));
		// Execute bits are added to the existing permissions rather than replacing them. Files
		// written by extractJar through FileOutputStream do not carry the archive's permissions,
		// so without this step the tool could not start on a POSIX host.
		if (!isWindows) {
			Set<PosixFilePermission> permissionSet = new HashSet<PosixFilePermission>();
			permissionSet.addAll(Files.getPosixFilePermissions(execPath.toPath()));
			permissionSet.add(PosixFilePermission.OWNER_EXECUTE);
			permissionSet.add(PosixFilePermission.GROUP_EXECUTE);
			permissionSet.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(execPath.toPath(), permissionSet);
		}

		// Builds
		// {"consoleCredentials":{"audience":…,"clientId":…,"clientSecret":…,"grant":"clientCredentials"}}.
		// The tool gets only the file's path, and the file goes when run() deletes the temp
		// folder.
		JSONObject configDoc = new JSONObject();
		JSONObject conConfDoc = new JSONObject();
		conConfDoc.putString("audience", api.getAudienceUrl());
		conConfDoc.putString("clientId", getClientID());
		conConfDoc.putString("clientSecret", getClientSecret());
		conConfDoc.putString("grant", "clientCredentials");
		configDoc.put("consoleCredentials", conConfDoc);

		File ssnconfigF = new File(tempPath, "ssnconfig.ini");
		try (FileWriter fw = new FileWriter(ssnconfigF)) {
			fw.write(configDoc.toString());
			Configuration.infoLog("[SSN deploy runner config file written to "
					+ ssnconfigF.getAbsolutePath() + "]");
		}

		// getSrcLocation may call the manifest service here, so a failed lookup throws before any
		// process starts.
		ArrayList<String> cmds = new ArrayList<String>();
		cmds.addAll(Arrays.asList(
				execPath.getAbsolutePath(),
				"--console_directory=" + consolePath.getAbsolutePath(),
				"--product_name=" + getProduct(),
				"--debug",
				"--console_credentials=" + ssnconfigF.getAbsolutePath(),
				"--source_location=" + getSrcLocation(api)));

		Configuration.infoLog("Running: " + String.join(" ", cmds));

		ProcessBuilder procBuilder = new ProcessBuilder(cmds);
		// Merging stderr into stdout lets one reader drain all output to end of stream before
		// waitFor, so the child cannot stall on an unread error pipe.
		procBuilder.redirectErrorStream(true);
		Process proc = procBuilder.start();

		try (BufferedReader bri = new BufferedReader(new InputStreamReader(
				proc.getInputStream()))) {
			String s = bri.readLine();
			while (s != null) {
				Configuration.infoLog(s);
				s = bri.readLine();
			}
		}
		// A non-zero exit code or an interrupt becomes an IOException, which run() turns into
		// FAILED plus a QuickbuildException.
		try {
			int exitCode = proc.waitFor();
			if (exitCode != 0) {
				throw new IOException("Script failure " + exitCode);
			}
		} catch (InterruptedException e) {
			throw new IOException("Script interrupted");
		}

	}

	/**
	 * If requestEnvironment finds no matching environment it returns null, and the exception from
	 * reading that null is caught like any other, so the caller sees an IOException naming
	 * product/environment.
	 */
	public String getSrcLocation(ManifestAPI api) throws IOException {
		if (this.srcLocation == null) {
			try {
				JSONObject env = api.requestEnvironment(getClientID(), getClientSecret(), getProduct(),
						getEnvironment());
				this.srcLocation = env.getCheckedString("sourceLocation");
			} catch (Exception e) {
				this.srcLocation = "unk";
				throw new IOException("Failed to query src loc for "
						+ getProduct() + "/" + getEnvironment(), e);
			}
		}
		return this.srcLocation;
	}

	/**
	 * Extraction must come first because determineAudience, configCheck and runCleanup all read
	 * the extracted folder. Any exception marks the step FAILED and is rethrown as a
	 * QuickbuildException. If extractJar throws, tempPath stays null and there is nothing to
	 * delete.
	 */
	@Override
	public void run() {
		setStatus(Status.RUNNING);
		String tempPath = null;
		try {
			tempPath = Configuration.extractJar(super.getPlugin().getClasspath());
			ManifestAPI api = new ManifestAPI(
					ManifestAPI.determineAudience(new File(tempPath)));
			if (!Configuration.configCheck(tempPath, SSNTool.cleanup)) {
				setStatus(Status.FAILED);
				return;
			}
			runCleanup(tempPath, api);
			setStatus(Status.SUCCESSFUL);
		} catch (Exception e) {
			Context.getLogger().error(e.getMessage());
			System.err.println(e.getMessage());
			setStatus(Status.FAILED);
			throw new QuickbuildException(e.getMessage(), e);
		} finally {
			if (tempPath != null) {
				File tempDir = new File(tempPath);
				Configuration.deleteDirectory(tempDir);
			}
		}
	}
}
