/*
 * Checks the server discovery result: its builder chain, its version list, and server info that is
 * read only through the result metadata and is ignored as a bean property of its own.
 */
package org.apache.juneau.bean.mcp.v20260728;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.apache.juneau.commons.bean.BeanIgnore;
import org.junit.jupiter.api.Test;

class V20260728_Test {

	@Test
	void serverDiscover() {
		var r = new ServerDiscoverResult()
			.setMeta(new ResultMeta().setServerInfo(new Implementation().setName("srv").setVersion("1.0")))
			.setSupportedVersions("2025-06-18").addSupportedVersions("2026-07-28")
			.setCapabilities(new ServerCapabilities().setTools(new ToolCapability().setListChanged(true)))
			.setInstructions("Use tools.");
		assertEquals("srv", r.getServerInfo().getName());
		assertEquals("1.0", r.getServerInfo().getVersion());
		assertEquals(List.of("2025-06-18", "2026-07-28"), r.getSupportedVersions());
		assertTrue(r.getCapabilities().getTools().getListChanged());
	}

	@Test
	void serverInfoOnlyFromMeta() throws Exception {
		assertNull(new ServerDiscoverResult().getServerInfo());
		// Server info is null both with no metadata and with metadata that holds no server info.
		assertNull(new ServerDiscoverResult().setMeta(new ResultMeta()).getServerInfo());
		assertNotNull(ServerDiscoverResult.class.getMethod("getServerInfo").getAnnotation(BeanIgnore.class));
	}

	@Test
	void supportedVersionsMadeOnFirstAdd() {
		var r = new ServerDiscoverResult();
		// The version list stays null until the first add.
		assertNull(r.getSupportedVersions());
		r.addSupportedVersions(List.of("v"));
		assertEquals(List.of("v"), r.getSupportedVersions());
	}
}
