package com.pelvatix.vcast.apps;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LicenceNetworkErrorTest extends LicenseServiceTest {
	@Test
	public void withTheServerDownTheAnswerIsTheError() throws Exception {
		server.stop();
		assertArrayEquals(new byte[] { 3 }, service.getLicense(KEYWORD));
	}
}
