/*
 * Makes an ACTION_VIEW intent that lets another app open a file. The MIME type comes from the file
 * name's extension, and the file is shared as a content uri through the FileProvider authority.
 * The receiving app gets temporary read permission on that uri.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Builds the intent that opens a downloaded file in another app.
 */
public class FileIntentHelper {

    public static Intent createOpenIntent(File file, Context context) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        if (type == null) {
            type = "*/*";
        }
        Uri uri = FileProvider.getUriForFile(context, "com.welberex.directsearch.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // The content uri cannot be read outside the app unless this grant is present.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
