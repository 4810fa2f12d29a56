// Stand-in for Facebook Share com.facebook.share.widget.ShareDialog: with no Facebook app here, show() hands the
// quote and link on to the system share (ACTION_SEND, text/plain).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getQuote() != null) {
            text.append(content.getQuote()).append('\n');
        }
        if (content.getContentUrl() != null) {
            text.append(content.getContentUrl());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
