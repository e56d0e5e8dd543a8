import java.util.List;
import java.util.Map;

import org.apache.juneau.commons.template.Destinations;
import org.apache.juneau.commons.template.TemplateResolver;

/** Renders a template with a caller's scope into HTML. */
public class Example {
	public static void main(String[] args) {
		var resolver = TemplateResolver.create().destination(Destinations.HTML).build();
		var template = resolver.parse("<p>Hello ${name}, #{size(items)} items:</p>#{ul(items)}");
		System.out.println(resolver.render(template, Map.of("name", "<Ann>", "items", List.of("tea", "milk & honey"))));
	}
}
