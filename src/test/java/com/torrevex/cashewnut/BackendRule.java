package com.torrevex.cashewnut;

import backend.Backend;
import java.io.File;
import java.nio.file.Files;
import org.junit.rules.ExternalResource;

/** Starts the back-end replacement (stubs/server) on a fresh store around each test. */
public class BackendRule extends ExternalResource {
	public Backend backend;

	@Override
	protected void before() throws Throwable {
		backend = Backend.start(Files.createTempDirectory("backend").toFile());
	}

	@Override
	protected void after() {
		backend.stop();
	}

	public File outbox() {
		return new File(backend.dataDir, "outbox");
	}
}
