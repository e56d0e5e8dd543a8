package org.apache.juneau.commons.settings;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.jar.Manifest;

import org.apache.juneau.commons.runtime.ManifestFile;
import org.apache.juneau.commons.utils.ThrowableUtils;

/**
 * A {@link PropertySource} over the main attributes of a {@link ManifestFile}, read from a supplier on each lookup.
 */
public class ManifestFilePropertySource implements PropertySource {

	private final Supplier<ManifestFile> supplier;

	/**
	 * Constructor.
	 *
	 * @param supplier The source of the manifest.
	 */
	public ManifestFilePropertySource(Supplier<ManifestFile> supplier) {
		this.supplier = supplier;
	}

	/**
	 * Creates a source over the running application's own manifest: the first <c>META-INF/MANIFEST.MF</c> on the
	 * system class path (the jar's own under <c>java -jar</c>), read once; none gives an empty manifest.
	 *
	 * @return A new source.
	 */
	public static ManifestFilePropertySource createDefault() {
		var url = ClassLoader.getSystemResource("META-INF/MANIFEST.MF");
		var manifest = new Manifest();
		if (url != null) {
			try (var in = url.openStream()) {
				manifest.read(in);
			} catch (IOException e) {
				throw ThrowableUtils.toRex(e);
			}
		}
		var mf = new ManifestFile(manifest);
		return new ManifestFilePropertySource(() -> mf);
	}

	@Override /* PropertySource */
	public PropertyValue get(String key) {
		var v = supplier.get().get(key);
		return v == null ? PropertyValue.ABSENT : PropertyValue.of(v);
	}
}
