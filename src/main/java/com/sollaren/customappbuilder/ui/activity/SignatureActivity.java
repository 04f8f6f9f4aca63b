/*
 * Shows a signature pad with save, clear and cancel buttons. Save writes the drawn bitmap through
 * Utilities.saveSignature into the folder given by the "formFolder" extra and returns the saved
 * path in the "id" extra with RESULT_OK. Cancel, or save with nothing drawn, finishes without
 * setting a result.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.view.SignatureView;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureActivity extends BaseFragmentActivity implements ISaveWork {

    private static final Logger Log = LoggerFactory.getLogger(SignatureActivity.class);

    @Override
    public boolean canSaveWork() {
        // Reports that this screen has no work that can be saved.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires window features to be set before
        // the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);

        Intent oldIntent = getIntent();
        final String formFolder = oldIntent.getStringExtra("formFolder");
        final BinaryTag it = (BinaryTag) oldIntent.getSerializableExtra("it");

        final SignatureView signatureView = (SignatureView) findViewById(R.id.signature_container);

        TextView saveBt = (TextView) findViewById(R.id.signature_button_save);
        TextView clearBt = (TextView) findViewById(R.id.signature_button_clear);
        TextView cancelBt = (TextView) findViewById(R.id.signature_button_cancel);

        saveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing drawn, save simply finishes. A null path from saveSignature also
                // finishes without a result, while an exception shows a toast and returns, keeping
                // the screen open so the user can retry.
                if (signatureView.hasSignature()) {
                    Log.debug("Saving signature");
                    Bitmap bitmap = signatureView.getImage();

                    try {
                        String signatureFilePath = Utilities.saveSignature(SignatureActivity.this, bitmap, formFolder);
                        if (signatureFilePath != null) {
                            // The launching intent is reused as the result data, so its original
                            // extras go back to the caller together with the new "id" path.
                            Intent i = getIntent();
                            i.putExtra("id", signatureFilePath);
                            setResult(Activity.RESULT_OK, i);
                        }
                    } catch (IllegalStateException | IllegalArgumentException | GeneralSecurityException | IOException e) {
                        Log.error("Error saving signature", e);
                        Toast.makeText(SignatureActivity.this, R.string.signature_save_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                finish();
            }
        });

        clearBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the pad; the screen stays open and no result is set.
                signatureView.clearSignature();
            }
        });

        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
