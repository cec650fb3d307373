package com.jalvonex.android.model;

/**
 * A share option: its title and icon resources, and the listener told when it is chosen.
 */
public class ShareOption {

    public interface Listener {
        void onEvent(String subject, String text, String url);
    }

    private final int titleRes;
    private final int iconRes;
    private final Listener listener;

    public ShareOption(int titleRes, int iconRes, Listener listener) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.listener = listener;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void trigger(String subject, String text, String url) {
        listener.onEvent(subject, text, url);
    }
}
