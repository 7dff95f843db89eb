package app.observe;

import java.util.Map;

/** Looks up tags for a trace id. */
public interface TagLookup {
    /** Returns the tags for {@code traceId}. */
    Map<String, String> lookupTags(String traceId);
}
