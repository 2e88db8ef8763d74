// Stand-in for the Facebook SDK's ShareDialog: Facebook's sharing service cannot be reached from
// this host, so the content is handed on as a plain share intent, where the share can be seen to
// leave the app.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;

public final class ShareDialog {

    private ShareDialog() {
    }

    /**
     * Sends the previewed object's "og:title" as the subject and its "og:description" and "og:url"
     * as the text, through the system chooser.
     */
    public static void show(Activity activity, ShareContent content) {
        ShareOpenGraphContent graphContent = (ShareOpenGraphContent) content;
        ShareOpenGraphObject object =
                graphContent.getAction().getObject(graphContent.getPreviewPropertyName());

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, object.getString("og:title"));
        send.putExtra(Intent.EXTRA_TEXT, object.getString("og:description") + "\n" + object.getString("og:url"));
        activity.startActivity(Intent.createChooser(send, "Share"));
    }
}
