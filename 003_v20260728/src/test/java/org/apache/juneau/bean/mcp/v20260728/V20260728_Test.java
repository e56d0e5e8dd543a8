package org.apache.juneau.bean.mcp.v20260728;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.juneau.commons.bean.BeanIgnore;
import org.apache.juneau.marshall.Marshalled;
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
	void subscription() {
		var f = new SubscriptionFilter().setToolsListChanged(true).setResourceSubscriptions(List.of("file:///a"));
		var req = new SubscriptionsListenRequest().setNotifications(f);
		var ack = new SubscriptionsAcknowledgedNotification().setNotifications(req.getNotifications());
		assertSame(f, ack.getNotifications());
		assertEquals(List.of("file:///a"), ack.getNotifications().getResourceSubscriptions());
	}

	@Test
	void serverInfoOnlyFromMeta() throws Exception {
		assertNull(new ServerDiscoverResult().getServerInfo());
		assertNull(new ServerDiscoverResult().setMeta(new ResultMeta()).getServerInfo());
		assertNotNull(ServerDiscoverResult.class.getMethod("getServerInfo").getAnnotation(BeanIgnore.class));
	}

	@Test
	void listsReadOnlyAndMarshalled() {
		var r = new ServerDiscoverResult();
		assertNull(r.getSupportedVersions());
		r.addSupportedVersions(List.of("v"));
		assertThrows(UnsupportedOperationException.class, () -> r.getSupportedVersions().add("w"));
		var f = new SubscriptionFilter().setResourceSubscriptions(new ArrayList<>(List.of("u")));
		assertThrows(UnsupportedOperationException.class, () -> f.getResourceSubscriptions().clear());

		assertEquals("text", TextContent.class.getAnnotation(Marshalled.class).typeName());
		assertEquals("resourceText", TextResourceContents.class.getAnnotation(Marshalled.class).typeName());
		assertArrayEquals(new Class<?>[]{TextContent.class}, Content.class.getAnnotation(Marshalled.class).dictionary());
		assertArrayEquals(new Class<?>[]{TextResourceContents.class}, ResourceContents.class.getAnnotation(Marshalled.class).dictionary());
	}
}
