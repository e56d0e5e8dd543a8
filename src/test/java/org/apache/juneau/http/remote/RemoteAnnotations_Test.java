/*
 * Checks that the remote-interface annotations keep their values at run time and supply their
 * defaults when left unset. It also checks that each per-method operation annotation is grouped
 * under RemoteOp through AnnotationGroup, while the interface-level Remote carries no group.
 */
package org.apache.juneau.http.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Annotation;
import java.util.List;

import org.apache.juneau.commons.AnnotationGroup;
import org.junit.jupiter.api.Test;

class RemoteAnnotations_Test {

	/**
	 * This interface only carries annotations for reflection; nothing implements or calls it.
	 */
	@Remote(path = "/pets", retries = 2)
	interface PetStore {
		@RemoteGet(path = "/{id}", returns = RemoteReturn.BEAN) Object get();
		@RemotePut("/{id}") void put();
		@RemotePost @Multipart void post();
		@RemotePatch void patch();
		@RemoteDelete(returns = RemoteReturn.STATUS) int delete();
		@RemoteOp(method = "HEAD") void head();
	}

	@Test
	void readByReflection() throws Exception {
		var r = PetStore.class.getAnnotation(Remote.class);
		assertEquals("/pets", r.path());
		assertEquals(2, r.retries());
		// allowPrivateUrls is not set above, so this reads its default.
		assertFalse(r.allowPrivateUrls());

		var get = PetStore.class.getMethod("get").getAnnotation(RemoteGet.class);
		assertEquals("/{id}", get.path());
		assertEquals(RemoteReturn.BEAN, get.returns());
		// RemotePut takes the path through value(), while RemoteGet takes it through path().
		assertEquals("/{id}", PetStore.class.getMethod("put").getAnnotation(RemotePut.class).value());
		assertNotNull(PetStore.class.getMethod("post").getAnnotation(Multipart.class));
		assertEquals(RemoteReturn.STATUS, PetStore.class.getMethod("delete").getAnnotation(RemoteDelete.class).returns());
		// patch declares no returns, so BODY is the default.
		assertEquals(RemoteReturn.BODY, PetStore.class.getMethod("patch").getAnnotation(RemotePatch.class).returns());
		assertEquals("HEAD", PetStore.class.getMethod("head").getAnnotation(RemoteOp.class).method());
	}

	@Test
	void opAnnotationsGrouped() {
		// All six operation annotations, RemoteOp included, must name RemoteOp as their group; the
		// simple name labels any failure.
		List<Class<? extends Annotation>> ops = List.of(RemoteGet.class, RemotePut.class, RemotePost.class, RemotePatch.class, RemoteDelete.class, RemoteOp.class);
		for (var op : ops)
			assertEquals(RemoteOp.class, op.getAnnotation(AnnotationGroup.class).value(), op.getSimpleName());
		// The interface-level annotation belongs to no group.
		assertNull(Remote.class.getAnnotation(AnnotationGroup.class));
	}
}
