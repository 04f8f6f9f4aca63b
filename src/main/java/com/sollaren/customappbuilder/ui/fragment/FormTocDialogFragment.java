/*
 * Shows a non-cancelable dialog that lists a form's pages so the user can jump to one. The adapter
 * and the current selection come from the target fragment, which must implement Listener and be
 * set as the target before onCreate runs. Choosing a row sends its page number back and closes the
 * dialog, while the close button only closes it. Without such a target no adapter is set, so no
 * page rows appear and only the close button responds.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.adapter.CustomPageViewListAdapter;
import com.sollaren.customappbuilder.ui.view.PageView;
import com.sollaren.federal.R;

public class FormTocDialogFragment extends BaseDialogFragment {

    public static final String FORM_TOC_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment";

    private ListView listView;
    private Listener listener;

    public static FormTocDialogFragment newInstance() {
        return new FormTocDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof Listener) {
            listener = (Listener) targetFragment;
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v =  inflater.inflate(R.layout.dialog_fragment_form_toc, null);

        IDataAccess da = DataAccess.getInstance();
        int accentColor = Color.parseColor(da.getAccentColor());

        TextView title = (TextView) v.findViewById(R.id.form_toc_title);
        title.setBackgroundColor(accentColor);
    	
    	listView = (ListView) v.findViewById(R.id.form_toc_pages_list);
    	
    	TextView footer = (TextView) inflater.inflate(R.layout.list_row_form_toc, null);
        
    	// The footer is added before setAdapter and is marked not selectable, so tapping it does
    	// not trigger the item click below.
    	listView.addFooterView(footer, null, false);
    	
    	if (listener != null) {
    	    CustomPageViewListAdapter adapter = listener.getPageViewListAdapter();
    		listView.setAdapter(adapter);
    		// Scrolls the list to the page the adapter reports as currently selected.
    		listView.setSelection(adapter.getSelectedPosition());
    	}
    	
    	// Back presses and outside taps do not close the dialog; only the close button or a page
    	// choice does.
    	this.setCancelable(false);

    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// getAdapter returns the adapter that wraps the footer, so position maps
					// directly to a page row, and that row's item must be a PageView.
					listener.onPageSelected(((PageView) listView.getAdapter().getItem(position)).getPageNumber());
					FormTocDialogFragment.this.dismiss();
				}
			}
    	});

    	Button closeButton = (Button) v.findViewById(R.id.form_toc_button_close);
    	closeButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			FormTocDialogFragment.this.dismiss();
    		}
    	});
    	
        return new AlertDialog.Builder(getActivity()).setView(v).create();
    }
    
    /**
     * Contract for the target fragment: it supplies the adapter whose items are PageView rows and
     * receives the page number the user picks.
     */
    public interface Listener {
        void onPageSelected(int pageId);

        CustomPageViewListAdapter getPageViewListAdapter();
    }
}
