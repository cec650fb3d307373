package com.jalvonex.android.model;

import java.text.Collator;

/**
 * A code with its display name, ordered by the name as the default locale sorts text.
 */
public class CollatedName implements Comparable<CollatedName> {

    private static final Collator collator = Collator.getInstance();

    private final String code;
    private final String text;

    public CollatedName(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(CollatedName other) {
        return collator.compare(text, other.text);
    }
}
