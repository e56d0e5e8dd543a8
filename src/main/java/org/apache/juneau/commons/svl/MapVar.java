package org.apache.juneau.commons.svl;

import java.util.Map;

import org.apache.juneau.commons.utils.Shorts;

/**
 * Subclass for simple vars backed by a map.
 */
public abstract class MapVar extends DefaultingVar {

	private final Map m;

	/**
	 * Constructor.
	 *
	 * @param name The name of the var.
	 * @param m The map used to look up values.
	 */
	protected MapVar(String name, Map m) {
		super(name);
		Shorts.reqnn("m", m);
		this.m = m;
	}

	@Override /* Var */
	public String resolve(VarResolverSession session, String varVal) {
		// The var body is used as the map key exactly as given, without trimming.
		return Shorts.s(m.get(varVal));
	}
}
