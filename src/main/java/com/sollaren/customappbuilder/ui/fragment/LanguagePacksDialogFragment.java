/*
 * Lists the supported languages in a dialog with no title and shows the name of the culture passed
 * in. Tapping a row records that item and highlights it. Save dismisses the dialog and hands the
 * item to the host activity through MainActivityInterface; with no row tapped, it shows a toast
 * instead. Deep links are disabled while the fragment exists.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomSimpleListAdapter;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguagePacksDialogFragment extends BaseDialogFragment {

    private static final Logger Log = LoggerFactory.getLogger(LanguagePacksDialogFragment.class);

    public static final String LANGUAGE_PACKS_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment";

    private static final String SELECTED_CULTURE = "selected_culture";

    private Activity activity;
    /**
     * The host activity must implement MainActivityInterface, or the cast in onAttach fails.
     */
    private MainActivityInterface fragmentInterface;

    private ListView listView;

    /**
     * This is null until a row is tapped, and Save checks it before reporting.
     */
    private LanguageItem selectedLanguageItem;

    public LanguagePacksDialogFragment() {

    }

    public static LanguagePacksDialogFragment newInstance(String selectedCulture) {

        LanguagePacksDialogFragment frag = new LanguagePacksDialogFragment();
        Bundle args = new Bundle();
        args.putString(SELECTED_CULTURE, selectedCulture);
        frag.setArguments(args);
        return frag;
    }

    @Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		this.activity = activity;
        this.fragmentInterface = (MainActivityInterface) activity;
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_language_packs, null, false);

		listView = view.findViewById(R.id.language_packs_list);

        // requestFeature must run before the window content is set, and onCreateView runs before
        // the dialog gets its content, so the title bar is removed here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView pack = view.findViewById(R.id.language_packs_value);

        String selectedCulture = getArguments().getString(SELECTED_CULTURE);

        List<LanguageItem> languages = new ArrayList<>();
        String[] languageArray = getResources().getStringArray(R.array.supported_languages);

        // The two arrays pair up by index, with the display name at i and the culture at i; the
        // loop takes its length from the names, so the cultures array needs at least as many
        // entries.
        String[] languageValueArray = getResources().getStringArray(R.array.supported_cultures);

        LanguageItem item;

        for (int i = 0, length = languageArray.length; i < length; i++) {

            item = new LanguageItem(languageArray[i], languageValueArray[i]);

            languages.add(item);

            // If selectedCulture matches the culture at index 2, the label shows the name at index
            // 2; a null or empty culture leaves the label as the layout set it.
            if (!TextUtils.isEmpty(selectedCulture) && item.getCulture().equals(selectedCulture)) {
                pack.setText(item.getName());
            }
        }

        final CustomSimpleListAdapter adapter = new CustomSimpleListAdapter<>(getActivity(), languages);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                selectedLanguageItem = (LanguageItem) adapter.getItem(position);

                // The index is passed to the adapter so it can highlight the tapped row, and the
                // item itself is kept for Save.
                adapter.setSelectedIndex(position);
            }
        });

        ((Button) view.findViewById(R.id.language_packs_list_button_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
            }
        });

        ((Button) view.findViewById(R.id.language_packs_list_button_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedLanguageItem != null) {

                    // The dialog is dismissed before the activity is notified.
                    dismiss();

                    fragmentInterface.onLanguagePackSelected(selectedLanguageItem);
                } else {
                    // The dialog stays open, so the user can still pick a language or cancel.
                    Toast.makeText(getActivity(), R.string.no_language_selected, Toast.LENGTH_LONG).show();
                }
            }
        });

		return view;
	}

    @Override
    public void onDestroy() {

        super.onDestroy();

        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }
}
