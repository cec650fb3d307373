// Stand-in for the Marketing Cloud SDK entry point: one in-memory SDK, handed at once to whoever asks for it.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.l.c_2;

public class d_2 {
    private static final d_2 instance = new d_2();

    private final c_2 registrationManager = new c_2();

    public static void a(b_2 callback) {
        callback.a(instance);
    }

    public c_2 h() {
        return registrationManager;
    }

    public interface b_2 {
        void a(d_2 sdk);
    }
}
