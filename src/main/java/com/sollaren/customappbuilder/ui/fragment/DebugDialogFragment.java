/*
 * Builds a dialog that shows a message passed in through the fragment arguments and offers three
 * buttons: toggle debug logging, send debug data, and copy the debug log zip from the internal log
 * folder to the external one. The message goes into the arguments in newInstance and is read back
 * in onCreateDialog. The logging toggle is shown only when BuildConfigUtils.isSecure() is true and
 * is hidden otherwise. Each button reports success or failure to the user through
 * Utilities.showMessage rather than by throwing.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.ids.logging.AppLog;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DebugDialogFragment extends BaseDialogFragment {
    public static final String DEBUG_DIALOG_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment";
    private static final String MESSAGE = "message";

    /**
     * Returns the path of the external copy, which the copy button puts into its success message.
     * If the internal zip is missing, it throws FileNotFoundException whose message is already
     * localized and names the missing path, so callers can show it as is.
     */
    private String copyDebugFileFromInternalToExternal() throws IOException {
        File debugZipFile = new File(LogFileLayout.getLogStorageDir(getContext()), LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME);
        if (!debugZipFile.exists()) {
            throw new FileNotFoundException(getString(R.string.debug_file_not_found, debugZipFile.getAbsolutePath()));
        }
        File newDebugLogStorageDir = new File(LogFileLayout.getExternalLogStorageDir(getContext()));
        // mkdir creates only the last directory level, not missing parents, and its boolean result
        // is not checked here.
        if (!newDebugLogStorageDir.exists()) {
            newDebugLogStorageDir.mkdir();
        }
        File newDebugZipFile = new File(newDebugLogStorageDir, LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME);
        // Without external storage both folders are the same, and a copy onto itself would empty it.
        if (!newDebugZipFile.equals(debugZipFile)) {
            Utilities.copyFile(debugZipFile, newDebugZipFile);
        }

        // The external path is returned even when no copy was made because both paths were equal.
        return newDebugZipFile.getAbsolutePath();
    }

    /**
     * The message is kept in the arguments Bundle so it is still there if the system recreates the
     * fragment through its no-argument constructor.
     */
    public static DebugDialogFragment newInstance(String message) {
        DebugDialogFragment fragment = new DebugDialogFragment();

        Bundle args = new Bundle();
        args.putString(MESSAGE, message);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null unless the fragment was built through newInstance, so this line
        // relies on that factory.
        String message = getArguments().getString(MESSAGE);

        // Inflated with a null parent because the AlertDialog, not a container view, hosts this
        // layout.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_debug, null);

        TextView messageTextView = (TextView) view.findViewById(R.id.message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        messageTextView.setText(message);

        Activity activity = getActivity();

        Button enableDebug = view.findViewById(R.id.debug_dialog_enable_debug);

        if (BuildConfigUtils.isSecure()) {
            boolean debugLogEnabled = DataAccess.getInstance().getDebugLoggingEnabled();
            // The label reflects the stored setting at the moment the dialog is built.
            enableDebug.setText(getString(debugLogEnabled ? R.string.disable_debug : R.string.enable_debug));
            enableDebug.setOnClickListener(v -> {

                // The current value is read again on every tap instead of reusing debugLogEnabled
                // captured above, so repeated taps keep alternating between on and off correctly.
                boolean newValue = !DataAccess.getInstance().getDebugLoggingEnabled();
                    DataAccess.getInstance().setDebugLoggingEnabled(newValue);

                    if (newValue) {
                        LogFileLayout.initLogging(requireContext(), false, false);
                        enableDebug.setText(getString(R.string.disable_debug));
                        Utilities.showMessage(requireContext(), getString(R.string.debug_enabled));
                    }
                    else {
                        LogFileLayout.stopLogging(requireContext());
                        enableDebug.setText(getString(R.string.enable_debug));
                        Utilities.showMessage(requireContext(), getString(R.string.debug_disabled));
                    }
            });
        } else {
            enableDebug.setVisibility(View.GONE);
        }

        // FileNotFoundException is a subclass of IOException, so it must be caught before the
        // general IOException to get its own message. Only the general IOException case is also
        // logged.
        view.findViewById(R.id.debug_dialog_send_debug).setOnClickListener(v -> {
            try {
                DataAccess.getInstance().sendDebugData(activity, 1, false);
                Utilities.showMessage(activity, getString(R.string.debug_sent));
            } catch (FileExistsException e) {
                Utilities.showMessage(activity, getString(R.string.debug_sending_error));
            } catch (FileNotFoundException e) {
                Utilities.showMessage(activity, getString(R.string.no_debug_logs_to_send));
            } catch (IOException e) {
                Utilities.showMessage(activity, getString(R.string.debug_sent_error) + ": " + e.getMessage());
                AppLog.logger.logException(e);
            }
        });

        view.findViewById(R.id.debug_dialog_copy_debug).setOnClickListener(v -> {
            try {
                Utilities.showMessage(activity, getString(R.string.debug_file_copied, copyDebugFileFromInternalToExternal()));
            } catch (FileNotFoundException e) {
                // The exception text comes from copyDebugFileFromInternalToExternal, which already
                // localizes it, so it is shown without extra wording.
                Utilities.showMessage(activity, e.getMessage());
            } catch (IOException e) {
                Utilities.showMessage(activity, getString(R.string.debug_file_copy_error, e.getMessage()));
            }
        });

        builder.setView(view);

        return builder.create();
    }

}
