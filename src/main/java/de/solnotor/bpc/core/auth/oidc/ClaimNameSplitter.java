package de.solnotor.bpc.core.auth.oidc;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a configured claim name into the path of a nested claim, e.g. "realm_access.roles"
 * into "realm_access" and "roles". A dot that is part of a claim name is written as "\.".
 */
public final class ClaimNameSplitter {

    private ClaimNameSplitter() {
    }

    public static List<String> splitClaimNameWithDots(String claimName) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        String trimmed = claimName.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Only "\." is an escape. A backslash before any other character, or at the end, is
            // kept as it is. For example, "a\.b.c" gives ["a.b", "c"].
            if (c == '\\' && i + 1 < trimmed.length() && trimmed.charAt(i + 1) == '.') {
                part.append('.');
                i++;
            } else if (c == '.') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added. An empty name gives [""] and "a." gives ["a", ""].
        parts.add(part.toString());
        return parts;
    }
}
