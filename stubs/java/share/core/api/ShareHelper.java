// Stand-in for the share-intent builder library, which is not available here; written from its
// callers (BookMarkActivity and MainActivity share a text through the system chooser).
package share.core.api;

import android.app.Activity;
import android.content.Intent;

public class ShareHelper {
    private final Activity activity;
    private final String contentType;
    private final String textContent;
    private final String title;

    private ShareHelper(Builder builder) {
        activity = builder.activity;
        contentType = builder.contentType;
        textContent = builder.textContent;
        title = builder.title;
    }

    /** Opens the system chooser for an ACTION_SEND of the text. */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);
        intent.putExtra(Intent.EXTRA_TEXT, textContent);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static class Builder {
        private final Activity activity;
        private String contentType;
        private String textContent;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setTextContent(String textContent) {
            this.textContent = textContent;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ShareHelper build() {
            return new ShareHelper(this);
        }
    }
}
