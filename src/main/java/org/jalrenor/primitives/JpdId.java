package org.jalrenor.primitives;

import lombok.Value;

/**
 * The id of a JPD: its numeric key in mc_jpd, shown to callers as text.
 */
@Value(staticConstructor = "of")
public class JpdId {
    long key;

    /**
     * The decimal text of the key: 42 gives "42".
     */
    public String getValue() {
        return String.valueOf(key);
    }
}
