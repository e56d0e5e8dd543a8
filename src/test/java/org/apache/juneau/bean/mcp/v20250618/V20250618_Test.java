/*
 * Exercises the beans in this package: chaining setters, and adders that build a list or map on
 * first use. It also checks that getters hand back read-only views, and reads the Marshalled
 * annotation's type names, type property name and dictionaries, which tie each abstract type to
 * its concrete subclasses.
 */
package org.apache.juneau.bean.mcp.v20250618;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.apache.juneau.marshall.Marshalled;
import org.junit.jupiter.api.Test;

class V20250618_Test {

	@Test
	void promptReadResultCapabilities() {
		// Arguments added one at a time and as a list are appended in call order, so the names
		// come back as who, then tone.
		var p = new Prompt().setName("greet")
			.addArguments(new PromptArgument().setName("who").setRequired(true))
			.addArguments(List.of(new PromptArgument().setName("tone")));
		assertEquals(List.of("who", "tone"), p.getArguments().stream().map(PromptArgument::getName).toList());
		var m = new PromptMessage().setRole(Role.user).setContent(new TextContent().setText("Hi"));
		assertEquals("Hi", ((TextContent)m.getContent()).getText());

		var r = new ReadResourceResult()
			.addContents(new TextResourceContents().setUri("a:1").setText("t"))
			.addContents(new BlobResourceContents().setUri("a:2").setMimeType("image/png").setBlob("AAE="));
		assertEquals("t", ((TextResourceContents)r.getContents().get(0)).getText());
		assertEquals("AAE=", ((BlobResourceContents)r.getContents().get(1)).getBlob());

		// putExperimental under an existing key replaces the value, so the second put of 2 wins
		// and the map keeps one entry.
		var c = new ServerCapabilities().setLogging(new LoggingCapability()).putExperimental("x", 1).putExperimental("x", 2);
		assertEquals(2, c.getExperimental().get("x"));
		assertEquals(1, c.getExperimental().size());
	}

	@Test
	void listsMadeOnFirstAddAndReadOnly() {
		// Before any add, these getters give null rather than an empty collection; after an add,
		// any change made through the getter throws UnsupportedOperationException.
		var p = new Prompt();
		assertNull(p.getArguments());
		assertNull(new ReadResourceResult().getContents());
		assertNull(new ServerCapabilities().getExperimental());
		p.addArguments(new PromptArgument());
		assertThrows(UnsupportedOperationException.class, () -> p.getArguments().add(new PromptArgument()));
		var r = new ReadResourceResult().addContents(List.of(new TextResourceContents()));
		assertThrows(UnsupportedOperationException.class, () -> r.getContents().clear());
		var c = new ServerCapabilities().putExperimental("x", 1);
		assertThrows(UnsupportedOperationException.class, () -> c.getExperimental().put("y", 2));
	}

	@Test
	void marshalledTypeNamesAndDictionaries() {
		assertEquals("text", m(TextContent.class).typeName());
		assertEquals("resourceText", m(TextResourceContents.class).typeName());
		assertEquals("resourceBlob", m(BlobResourceContents.class).typeName());
		assertEquals("ref/prompt", m(PromptReference.class).typeName());
		assertEquals("ref/resource", m(ResourceTemplateReference.class).typeName());
		assertEquals("type", m(Content.class).typePropertyName());
		// Each dictionary names its concrete subclasses in a fixed order, so the arrays must match
		// element by element.
		assertArrayEquals(new Class<?>[]{TextContent.class}, m(Content.class).dictionary());
		assertArrayEquals(new Class<?>[]{TextResourceContents.class, BlobResourceContents.class}, m(ResourceContents.class).dictionary());
		assertArrayEquals(new Class<?>[]{PromptReference.class, ResourceTemplateReference.class}, m(CompletionReference.class).dictionary());
		// Every dictionary entry of CompletionReference must be a subtype of it.
		for (var t : m(CompletionReference.class).dictionary())
			assertTrue(CompletionReference.class.isAssignableFrom(t));
	}

	/**
	 * Reads the annotation straight from the class, so an unannotated class gives null and the
	 * caller fails with a NullPointerException.
	 */
	private static Marshalled m(Class<?> c) {
		return c.getAnnotation(Marshalled.class);
	}
}
