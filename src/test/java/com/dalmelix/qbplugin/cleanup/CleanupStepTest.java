package com.dalmelix.qbplugin.cleanup;

import com.dalmelix.qbplugin.PluginFixture;
import com.dalmelix.stubs.StubHost;
import com.dalmelix.stubs.VendorServices;
import com.pmease.quickbuild.QuickbuildException;
import com.pmease.quickbuild.stepsupport.Step;
import com.pmease.quickbuild.stepsupport.StepRuntime.Status;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanupStepTest {
	@TempDir
	File workspace;

	private VendorServices services;

	@BeforeEach
	void startServices() throws Exception {
		services = PluginFixture.services();
	}

	@AfterEach
	void stopServices() throws Exception {
		services.stop();
	}

	@Test
	void cleansTheSourceLocationThatTheManifestServiceHolds() throws Exception {
		Path location = PluginFixture.CDN.toPath().resolve("demo-game/beta");
		Files.createDirectories(location.resolve("windows"));
		Files.writeString(location.resolve("windows/game.pak"), "old");
		Step step = cleanup("beta");

		String printed = PluginFixture.run(step);

		assertEquals(Status.SUCCESSFUL, step.getStatus());
		// The location comes from the manifest data for demo-game and beta, and everything under
		// it, subfolders included, is removed while the folder itself stays.
		assertTrue(printed.contains("--source_location=demo-game/beta"), printed);
		assertEquals(0, location.toFile().list().length);
	}

	@Test
	void failsForAnEnvironmentThatTheServiceDoesNotKnow() throws Exception {
		Step step = cleanup("gone");

		QuickbuildException e = assertThrows(QuickbuildException.class, () -> PluginFixture.run(step));

		// An environment missing from the service's data fails the step with this message instead
		// of cleaning anything.
		assertEquals("Failed to query src loc for demo-game/gone", e.getMessage());
		assertEquals(Status.FAILED, step.getStatus());
	}

	private Step cleanup(String environment) throws Exception {
		// The audience must be rebuilt for each test, since the manifest server takes a new free
		// port at each start.
		File jar = PluginFixture.jar(workspace, services.manifest.url("/").toString());
		return StubHost.load(jar, "Solsta Cleanup", workspace, Map.of(
				"clientID", "demo-client", "clientSecret", "demo-secret",
				"product", "demo-game", "environment", environment));
	}
}
