/*
 * A tappable text field that acts as a drop-down. Tapping it opens DropDownSearchActivity with two
 * extras, each turned into a Base64 string by EncryptDecrypt: the field's caption and its
 * key/value lookup pairs. Right after starting that screen, the view registers a local broadcast
 * receiver for the drop-down action. When a matching broadcast arrives and the search was not
 * closed, the receiver shows the chosen value as the text and passes the chosen key to the
 * MapItemSelectedListener. It then unregisters itself, so each tap handles at most one reply.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomDropDown extends TextView
{
    private static final Logger Log = LoggerFactory.getLogger(CustomDropDown.class);

    /**
     * Gets the selected key. If it is null, the receiver neither changes the text nor notifies
     * anyone, but it still unregisters.
     */
    private MapItemSelectedListener mapItemSelectedListener;

    /**
     * One receiver instance serves every tap of this view. showDropDownSearchScreen registers it
     * and onReceive removes it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with the drop-down action are handled. Any other intent leaves the
            // receiver registered.
            if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.DROP_DOWN_BROADCAST", null)) {
                // A closed search means nothing was picked, so the text and the listener are left
                // alone.
                if (!DropDownSearchActivity.isSearchClosed(intent)) {
                    if (mapItemSelectedListener != null) {
                        // The text is set before the listener runs, so getText() inside the
                        // listener already returns the new value.
                        setText(DropDownSearchActivity.getSelectedValue(intent));
                        mapItemSelectedListener.onMapItemSelected(
                                CustomDropDown.this,
                                DropDownSearchActivity.getSelectedKey(intent)
                        );
                    }
                }

                // Runs after any drop-down broadcast, whether an item was chosen or the search was
                // closed. A later tap must therefore register again.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            }
        }
    };

    /**
     * The bare constructor applies no styling, sets no click handler and no tag.
     */
    public CustomDropDown(Context context)
    {
        super(context);
    }

    /**
     * Styles the view as an edit box with a trailing arrow. The field must be non-null, since its
     * index and lookup values are read here.
     */
    public CustomDropDown(Context context, FormField field)
    {
        super(context);
        setBackgroundResource(R.drawable.edit_text_box);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edittext_arrow, 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(layoutParams);

        // Ten dp is converted to pixels once and used both as padding on all four sides and as the
        // gap before the arrow drawable.
        int paddingInDp = Utilities.convertDpToPixels(10.0F, context);
        setCompoundDrawablePadding(paddingInDp);
        setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);

        // getDimensionPixelSize already returns pixels, so the size is applied in COMPLEX_UNIT_PX
        // to avoid scaling it a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.form_text_size_fields));
        setTextColor(context.getResources().getColor(R.color.black_90));

        // Without touch input, the view must be focusable and clickable to be reached by keys. The
        // selector border then replaces the edit_text_box background set above.
        if (!Utilities.isTouchAvailable(context)) {
            setFocusable(true);
            setClickable(true);
            setBackgroundResource(R.drawable.selector_feature_phone_button_border);
        } else {
            setBackgroundResource(R.drawable.edit_text_box);
        }

        // The tap handler is attached only for an activity context whose field has lookup values.
        // Otherwise the view shows text but does nothing when tapped.
        if (context != null && context instanceof AppCompatActivity && field.getLookupValues() != null) {
            setOnClickListener(view -> showDropDownSearchScreen(context, field));
        }

        // The field index becomes the tag, as in the other form views of this package.
        setTag(field.getIndex());
    }

    /**
     * Returns the Base64 ciphertext of the input, or an empty string when the result is empty or
     * any listed exception is thrown. Failures are logged, not rethrown, so the search screen is
     * still launched, just with an empty extra.
     */
    private String encryptString(String input, EncryptDecrypt encryptDecrypt)
    {
        try {
            String encrypted = encryptDecrypt.encryptToBase64String(input);
            if (!TextUtils.isEmpty(encrypted)) {
                return encrypted;
            } else {
                Log.error("encryptString(): Encrypted data is empty");
            }
        } catch (IllegalArgumentException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidAlgorithmParameterException
                | InvalidKeyException
                | KeyStoreException
                | CertificateException
                | IOException
                | NoSuchProviderException
                | UnrecoverableEntryException
                | BadPaddingException
                | IllegalBlockSizeException e) {
            Log.error("encryptString(): ", e);
        }

        return "";
    }

    /**
     * Lookup pairs are written as key=value, each followed by a comma, in the map's iteration
     * order. Values are Uri-encoded so a comma or equals sign inside them cannot break the list,
     * but keys are not encoded. Example: {A → "x,y", B → "z"} becomes "A=x%2Cy,B=z," before
     * encryption.
     */
    private void showDropDownSearchScreen(Context context, FormField field)
    {
        Intent intent = new Intent(context, DropDownSearchActivity.class);
        // One EncryptDecrypt instance encrypts both extras.
        EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();

        intent.putExtra("title", encryptString(field.getCaption(), encryptDecrypt));

        StringBuilder sb = new StringBuilder();
        Map<String, String> lookupValues = field.getLookupValues();
        for (Map.Entry<String, String> entry : lookupValues.entrySet()) {
            sb.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append(',');
        }

        intent.putExtra("data", encryptString(sb.toString(), encryptDecrypt));
        context.startActivity(intent);

        // Registration happens right after startActivity, still within this click on the main
        // thread.
        IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.DROP_DOWN_BROADCAST");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Replaces any earlier listener; only the current one hears about later selections.
     */
    public void setMapItemSelectedListener(MapItemSelectedListener mapItemSelectedListener) {
        this.mapItemSelectedListener = mapItemSelectedListener;
    }
}
