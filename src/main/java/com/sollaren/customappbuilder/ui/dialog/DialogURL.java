/*
 * Shows the domains of the cab_api_domains array as a single-choice list, with the index stored in
 * DataAccess preselected. A tap stores the tapped index through IDataAccess and closes the dialog
 * at once; Cancel closes it without storing anything.
 */
package com.sollaren.customappbuilder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.federal.R;

/**
 * Server switcher: lists the configured API domains with the current one checked; picking one
 * makes it the domain for all later requests.
 */
public class DialogURL extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final IDataAccess da = DataAccess.getInstance();

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(R.array.cab_api_domains, da.getSelectedCabApiDomainIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the array position is stored, so reordering the array changes which
                        // domain a saved index selects.
                        da.setSelectedCabApiDomainIndex(which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
