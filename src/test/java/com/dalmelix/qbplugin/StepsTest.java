/*
 * End-to-end tests of the plugin's steps: each builds the plugin jar with PluginFixture.jar, loads
 * a step by its display name through StubHost.load with its properties, runs it with
 * PluginFixture.run to capture what it printed, and then checks the step status, the printed tool
 * command and the files the tools left under the CDN directory. The jar's audience reaches the
 * deploy tool, which prints it beside the client ID.
 */
package com.dalmelix.qbplugin;

import com.dalmelix.qbplugin.cleanup.CleanupStep;
import com.dalmelix.qbplugin.common.Configuration;
import com.dalmelix.qbplugin.deploy.DeployStep;
import com.dalmelix.qbplugin.promote.PromoteStep;
import com.dalmelix.stubs.StubHost;
import com.pmease.quickbuild.QuickbuildException;
import com.pmease.quickbuild.extensionpoint.StepProvider;
import com.pmease.quickbuild.stepsupport.Step;
import com.pmease.quickbuild.stepsupport.StepRuntime.Status;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StepsTest {
    private static final String AUDIENCE = "http://localhost:8089/";

    @TempDir
    File workspace;

    /**
     * The cast fails if any extension is not a StepProvider, and the list comparison also fixes
     * their order.
     */
    @Test
    void offersTheThreeStepTypes() {
        Object[] classes = Arrays.stream(new Activator().getExtensions())
                .map(extension -> ((StepProvider) extension).getStepClass()).toArray();
        assertEquals(Arrays.asList(DeployStep.class, PromoteStep.class, CleanupStep.class), Arrays.asList(classes));
    }

    @Test
    void deployHandsItsToolTheNamesSourceAndCredentials() throws Exception {
        Files.createDirectories(workspace.toPath().resolve("build/data"));
        Files.writeString(workspace.toPath().resolve("build/data/game.pak"), "game");
        Step step = deploy(PluginFixture.jar(workspace, AUDIENCE), "build");

        String printed = PluginFixture.run(step);

        assertEquals(Status.SUCCESSFUL, step.getStatus());
        // The source handed to the tool is the working directory's absolute path with a trailing
        // slash.
        assertTrue(printed.contains("--source=" + new File(workspace, "build").getAbsolutePath() + "/ "), printed);
        assertTrue(printed.contains("credentials of deployer for " + AUDIENCE), printed);
        // The file under build/data lands at product/environment/repository under the CDN, keeping
        // its path relative to the working directory.
        assertEquals("game", Files.readString(PluginFixture.CDN.toPath().resolve("deployed/live/windows/data/game.pak")));
        // Takes the directory printed before /python/ in the Running line, where the jar was
        // unpacked, and expects it gone once the step ends.
        assertFalse(new File(printed.replaceAll("(?s).*Running: (\\S*)/python/.*", "$1")).exists(), printed);
    }

    @Test
    void aRunThatEndsLeavesTheToolsOfAnotherRun() throws Exception {
        String jar = PluginFixture.jar(workspace, AUDIENCE).getPath();
        // Each extraction must use its own directory, so deleting the second leaves the first's
        // release_deploy in place.
        String first = Configuration.extractJar(jar);

        Configuration.deleteDirectory(new File(Configuration.extractJar(jar)));

        assertTrue(new File(first, "python/lin-x64/release_deploy").isFile());
        Configuration.deleteDirectory(new File(first));
    }

    @Test
    void deployFailsWhenItsToolFails() throws Exception {
        // An empty working directory makes the tool exit with 1, which the step reports both in
        // the exception and in its status.
        Files.createDirectories(workspace.toPath().resolve("empty"));
        Step step = deploy(PluginFixture.jar(workspace, AUDIENCE), "empty");

        QuickbuildException e = assertThrows(QuickbuildException.class, () -> PluginFixture.run(step));

        assertEquals("Script failure 1", e.getMessage());
        assertEquals(Status.FAILED, step.getStatus());
    }

    @Test
    void deployFailsWithoutItsTool() throws Exception {
        // A jar built without release_deploy fails before any tool runs.
        Step step = deploy(PluginFixture.jar(workspace, AUDIENCE, "release_deploy"), "");

        QuickbuildException e = assertThrows(QuickbuildException.class, () -> PluginFixture.run(step));

        assertTrue(e.getMessage().startsWith("Unable to find executable"), e.getMessage());
        assertEquals(Status.FAILED, step.getStatus());
    }

    @Test
    void promoteHandsItsToolTheSourceAndTargetNames() throws Exception {
        Path source = PluginFixture.CDN.toPath().resolve("promoted/live/windows");
        Files.createDirectories(source);
        Files.writeString(source.resolve("game.pak"), "release");
        Step step = StubHost.load(PluginFixture.jar(workspace, AUDIENCE), "Solsta Promote", workspace, Map.of(
                "clientID", "promoter", "clientSecret", "secret",
                "product", "promoted", "environment", "live", "repository", "windows",
                "targetProduct", "promoted", "targetEnvironment", "beta", "targetRepository", "mac"));

        PluginFixture.run(step);

        assertEquals(Status.SUCCESSFUL, step.getStatus());
        // Promotion copies the source repository's files to the target product, environment and
        // repository.
        assertEquals("release", Files.readString(PluginFixture.CDN.toPath().resolve("promoted/beta/mac/game.pak")));
    }

    /**
     * StubHost turns each key into a setter name, so artifactPath calls setArtifactPath; the
     * working directory is given relative to the workspace.
     */
    private Step deploy(File jar, String workingDirectory) throws Exception {
        return StubHost.load(jar, "Solsta Deploy", workspace, Map.of(
                "clientID", "deployer", "clientSecret", "secret",
                "product", "deployed", "environment", "live", "repository", "windows",
                "artifactPath", workingDirectory));
    }
}
