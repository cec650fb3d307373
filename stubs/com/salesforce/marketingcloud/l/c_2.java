// Stand-in for the Marketing Cloud registration manager: keeps the contact key and attributes in memory.
package com.salesforce.marketingcloud.l;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public Editor d() {
        return new Editor();
    }

    public String b() {
        return contactKey;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public class Editor {
        private String newContactKey;
        private final Map<String, String> newAttributes = new HashMap<>();

        public Editor a(String contactKey) {
            newContactKey = contactKey;
            return this;
        }

        public Editor a(String name, String value) {
            newAttributes.put(name, value);
            return this;
        }

        public void a() {
            if (newContactKey != null) {
                contactKey = newContactKey;
            }
            attributes.putAll(newAttributes);
        }
    }
}
