/*
 * Finds the preview file name for the given id: from a timekeeping event when timekeeping_form is
 * true, otherwise from the submission history. It then decrypts that file from the form HTML
 * directory and shows it in the WebView as UTF-8 HTML. A null read, an I/O failure or a decryption
 * failure is logged and reported with the same message. In that case the activity stays open and
 * nothing is loaded into the view.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Shows the HTML preview that HTMLGenerator wrote, encrypted, for a submission ("id" is a
 * submission history id) or, with "timekeeping_form", for a timekeeping event.
 */
public class FormPreviewActivity extends BaseActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_preview);

        Utilities.setTheme(this);

        Intent intent = getIntent();
        Utilities.setTitle(this, intent.getStringExtra("name"));

        IDataAccess dataAccess = DataAccess.getInstance();
        // Defaults to 0 when the extra is absent. The id must name an existing record, because the
        // lookup results below are used directly.
        long id = intent.getLongExtra("id", 0);
        String htmlFileName;
        if (intent.getBooleanExtra("timekeeping_form", false)) {
            htmlFileName = dataAccess.getTimekeepingEvent(id).getFormPreview();
        } else {
            htmlFileName = dataAccess.getSubmissionHistoryItemById(id).getPreviewData();
        }

        try {
            File htmlFile = new File(Utilities.getFormHtmlPath(this), htmlFileName);
            byte[] html = EncryptDecryptFactory.create().readEncryptedFileAsByteArray(htmlFile.getAbsolutePath());
            // A null result is treated as a missing preview rather than as an exception.
            if (html != null) {
                WebView webView = findViewById(R.id.form_webview);
                // With a null base URL, relative links in the preview have nothing to resolve
                // against.
                webView.loadDataWithBaseURL(null, new String(html, StandardCharsets.UTF_8), "text/html", "UTF-8", null);
            } else {
                Log.error("onCreate(): Form preview not found: {}", htmlFileName);
                Utilities.showMessage(this, getString(R.string.no_history_item));
            }
        } catch (IOException | GeneralSecurityException e) {
            Log.error("onCreate(): ", e);
            Utilities.showMessage(this, getString(R.string.no_history_item));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back and closes the preview.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
