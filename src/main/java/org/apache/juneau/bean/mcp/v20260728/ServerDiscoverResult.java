package org.apache.juneau.bean.mcp.v20260728;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.juneau.commons.bean.BeanIgnore;
import org.apache.juneau.commons.utils.CollectionUtils;
import org.apache.juneau.commons.utils.Shorts;
import org.apache.juneau.marshall.Marshalled;

/**
 * Response body of a {@code server/discover} request.
 *
 * <ul class='normal'>
 * 	<li>{@link #getSupportedVersions()} — the protocol versions the server speaks.
 * 	<li>{@link #getCapabilities()} — the server's advertised capability set (the shared
 * 		{@link ServerCapabilities}).
 * 	<li>{@link #getInstructions()} — optional human/LLM usage hints.
 * 	<li>{@link #getServerInfo()} — read from the result's {@code _meta}.
 * </ul>
 */
@Marshalled
public class ServerDiscoverResult extends CacheableResult<ServerDiscoverResult> {

	/**
	 * The getter hands out a read-only view, but the setter stores the caller's list without
	 * copying it, so later changes to that list show through.
	 */
	private List<String> supportedVersions;
	private ServerCapabilities capabilities;
	private String instructions;

	/**
	 * Returns {@link #supportedVersions} (read-only view).
	 *
	 * @return The protocol versions the server speaks, or <jk>null</jk>/empty.
	 */
	public List<String> getSupportedVersions() { return Shorts.u(supportedVersions); }

	/**
	 * Sets {@link #supportedVersions}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public ServerDiscoverResult setSupportedVersions(List<String> value) { supportedVersions = value; return this; }

	/**
	 * Sets {@link #supportedVersions} (varargs).
	 *
	 * @param value The new protocol version strings.
	 * @return This object.
	 */
	public ServerDiscoverResult setSupportedVersions(String...value) { supportedVersions = CollectionUtils.list(value); return this; }

	/**
	 * Appends to {@link #supportedVersions} (varargs).
	 *
	 * @param value Protocol version strings to append.
	 * @return This object.
	 */
	public ServerDiscoverResult addSupportedVersions(String...value) {
		// Creates a list only on the first append, so an unset field stays null rather than empty
		// until something is added.
		if (supportedVersions == null)
			supportedVersions = CollectionUtils.list();
		// Appends into whatever list is already held, including one passed to
		// setSupportedVersions(List). A null varargs array throws NullPointerException.
		Collections.addAll(supportedVersions, value);
		return this;
	}

	/**
	 * Appends to {@link #supportedVersions}.
	 *
	 * @param value Protocol versions to append.
	 * @return This object.
	 */
	public ServerDiscoverResult addSupportedVersions(Collection<String> value) {
		// Same lazy creation as the varargs overload, so both append paths behave alike on a null
		// field.
		if (supportedVersions == null)
			supportedVersions = CollectionUtils.list();
		// A null collection throws NullPointerException; an empty one leaves the list unchanged.
		supportedVersions.addAll(value);
		return this;
	}

	/**
	 * Returns {@link #capabilities}.
	 *
	 * @return The server's advertised capabilities, or <jk>null</jk>.
	 */
	public ServerCapabilities getCapabilities() { return capabilities; }

	/**
	 * Sets {@link #capabilities}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public ServerDiscoverResult setCapabilities(ServerCapabilities value) { capabilities = value; return this; }

	/**
	 * Returns {@link #instructions}.
	 *
	 * @return Optional human/LLM-readable usage hints, or <jk>null</jk>.
	 */
	public String getInstructions() { return instructions; }

	/**
	 * Sets {@link #instructions}.
	 *
	 * @param value The new value.
	 * @return This object.
	 */
	public ServerDiscoverResult setInstructions(String value) { instructions = value; return this; }

	/**
	 * Returns the server implementation metadata from the result's {@code _meta}.
	 *
	 * @return The server implementation metadata, or <jk>null</jk> if absent.
	 */
	@BeanIgnore
	public Implementation getServerInfo() {
		// Server info is not a field of its own: it is read from _meta, and @BeanIgnore keeps it
		// from being marshalled a second time at the top level.
		ResultMeta m = getMeta();
		// A result with no _meta yields null instead of throwing.
		return (m == null ? null : m.getServerInfo());
	}
}
