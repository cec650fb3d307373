// Stand-in for Facebook's link share content: a quote and a link, built with f.a_2.
package com.facebook.share.b;

import android.net.Uri;

public class f {
    private final String quote;
    private final Uri link;

    private f(String quote, Uri link) {
        this.quote = quote;
        this.link = link;
    }

    public String getQuote() {
        return quote;
    }

    public Uri getLink() {
        return link;
    }

    public static class a_2 {
        private String quote;
        private Uri link;

        public a_2 e(String quote) {
            this.quote = quote;
            return this;
        }

        public a_2 a(Uri link) {
            this.link = link;
            return this;
        }

        public f a() {
            return new f(quote, link);
        }
    }
}
