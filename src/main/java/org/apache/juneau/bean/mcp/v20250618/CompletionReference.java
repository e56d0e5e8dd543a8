package org.apache.juneau.bean.mcp.v20250618;

import org.apache.juneau.marshall.Marshalled;

/**
 * Completion reference subtypes.
 */
@Marshalled(typePropertyName="type", dictionary={PromptReference.class, ResourceTemplateReference.class})
public interface CompletionReference {
}
