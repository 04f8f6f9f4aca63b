/*
 * Records one microphone clip to a path given by the launching activity, lets the user play it
 * back, and returns the outcome in a result intent. A four-value mode field (record, recording,
 * play, playback) drives the screen. The action button's click handler moves between modes, and
 * setUiMode redraws the views for the new one. Recorder and player listeners, playback completion
 * and onPause re-enter that same handler by simulating a click. A shared Handler runs an
 * elapsed-time loop and an amplitude-meter loop, and each stops itself once the mode leaves its
 * active state. Duration, file path and the edit/delete flags survive recreation through saved
 * instance state, and close reports them back.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.view.AudioAmplitudeMeter;
import com.sollaren.customappbuilder.utilities.LocaleManager;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the dialog listener so the delete confirmation is handled here, while every other
 * dialog id is forwarded to the permission manager.
 */
public class AudioActivity extends BaseFragmentActivity implements ISaveWork, ConfirmDialogFragment.Listener {
    private static final Logger Log = LoggerFactory.getLogger(AudioActivity.class);

    /**
     * These names are used as launch-intent extras, result-intent extras and saved-state keys.
     * AUDIO_DURATION, for example, is read from the intent, written in onSaveInstanceState and
     * returned by close on save.
     */
    public static String AUDIO_FILE_NAME = "audio_file_name";
    public static String TEMP_AUDIO_FILE_NAME = "temp_audio_file_name";
    public static String TEMP_DECRYPTED_AUDIO_FILE_NAME = "temp_decrypted_audio_file_name";
    public static String AUDIO_DURATION = "audio_duration";
    public static String MAX_AUDIO_DURATION = "max_audio_duration";
    public static String EXISTING_AUDIO_DELETED = "existing_audio_deleted";
    public static String READ_ONLY = "read_only";
    public static String EDIT_EXISTING_AUDIO = "edit_existing_audio";
    public static String RESULT = "result";
    /**
     * These values travel in the RESULT extra. The activity result code is RESULT_OK in both
     * cases, so a caller must read this extra to tell save from cancel.
     */
    public static int RESULT_SAVE = 0;
    public static int RESULT_CANCEL = 1;

    /**
     * Transitions between these modes happen only in the action button's click handler; the other
     * code reaches them by calling performClick on that button.
     */
    private static final int MODE_RECORD = 0;
    private static final int MODE_RECORDING = 1;
    private static final int MODE_PLAY = 2;
    private static final int MODE_PLAYBACK = 3;

    /**
     * Recording cap used when the intent has no MAX_AUDIO_DURATION: 120000 ms, shown on the timer
     * as 02:00.
     */
    private static final int MAX_DEFAULT_AUDIO_DURATION = 120000;
    /**
     * Tick period of the timer and seek bar. The label shows whole seconds, so each displayed
     * second changes at most about a quarter second late.
     */
    private static final int MODE_TIMER_UPDATE_RATE = 250;
    private static final int AUDIO_AMPLITUDE_METER_UPDATE_RATE = 100; // 10 FPS
    /**
     * Set in the static block: 3 on API 24 (N) and later, 1 before. Each getMaxAmplitude reading
     * is multiplied by it before it reaches the meter.
     */
    private static final int AUDIO_AMPLITUDE_MULTIPLIER;
    /**
     * Mono AAC at 11025 Hz and 32000 bits per second. A full two-minute clip holds about 32000 *
     * 120 / 8 = 480000 bytes of encoded audio.
     */
    private static final int AUDIO_SAMPLING_RATE = 11025;
    private static final int AUDIO_ENCODING_BIT_RATE = 32000;
    /**
     * Id passed to ConfirmDialogFragment and matched in dialogPositive; any other id belongs to
     * the permission manager.
     */
    public static final int DIALOG_ID_AUDIO_DELETE = 1;

    static {
        AUDIO_AMPLITUDE_MULTIPLIER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 3 : 1;
    }

    private ImageView audioAction;
    private AudioAmplitudeMeter audioAmplitudeMeter;
    private SeekBar audioSeekbar;
    private Button cancelButton;
    private Button deleteButton;
    private Button doneButton;
    private Button saveButton;
    private TextView modeLabel;
    private TextView recordingLabel;
    private TextView timerLabel;
    private ViewGroup bottomNavBar;
    private ViewGroup meterSeekContainer;

    /**
     * Path that is recorded to and played from. After a confirmed delete it switches to
     * tempAudioFileName, and on save it is returned to the caller.
     */
    private String audioFileName;
    /**
     * Read from the intent and echoed back unchanged in the result for both save and cancel.
     */
    private String tempDecryptedAudioFileName;
    private String tempAudioFileName;
    /**
     * True when the activity opened with a positive duration, meaning existing audio. In play mode
     * it shows Done instead of Save, and it is cleared once that audio is deleted.
     */
    private boolean editExistingAudio;
    /**
     * Becomes true only when audio that existed at launch is deleted. Cancel, Done and Save all
     * exit through close, which returns this flag only on cancel.
     */
    private boolean existingAudioDeleted;
    private boolean readOnly;
    /**
     * Starts at MODE_RECORD; onCreate switches it to MODE_PLAY when a positive duration comes from
     * the intent or saved state.
     */
    private int mode = MODE_RECORD;
    private int audioDuration;
    private int maxAudioDuration;
    private int darkGray;
    private int green;
    private int red;

    /**
     * Set when each elapsed-time loop starts. computeAudioDuration measures the recording length
     * from it.
     */
    private long startElapsedRealtime;
    /**
     * lastElapsedRealtime and elapsedRealtimeTotal accumulate per-tick deltas rather than being
     * computed from the start time. This lets a seek-bar drag overwrite the total and have the
     * timer continue from the dragged position.
     */
    private long lastElapsedRealtime;
    private long elapsedRealtimeTotal;
    /**
     * Created lazily and shared by both update loops. removeCallbacksAndMessages(null) in
     * startElapsedTimeUpdater therefore clears pending posts from both loops.
     */
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    private PermissionManager permissionManager;

    @Override
    public boolean canSaveWork() {
        // Always false, so nothing is saved through the ISaveWork interface; results leave this
        // activity only through close.
        return false;
    }

    @Override
    public void dialogNegative(int id, Object data) {
        // Every negative answer goes to the permission manager, including Keep on the delete
        // dialog. Choosing Keep leaves this activity's state unchanged.
        permissionManager.dialogNegative(id, data);
    }

    @Override
    public void dialogPositive(int id, Object data) {
        switch (id) {
            case DIALOG_ID_AUDIO_DELETE:
                // Reset mode/duration and UI.
                audioDuration = 0;
                // Mode goes back to record, and the timer shows 00:00 against the recording cap.
                mode = MODE_RECORD;
                setUiMode(mode);
                updateTimerLabel(0, maxAudioDuration);

                // Set the path of the temp file created when the Activity was started.
                audioFileName = tempAudioFileName;

                // Keep track if an existing audio was deleted.
                // If an existing audio was deleted then we're in edit mode and this becomes true.
                if (editExistingAudio) {
                    // Once set, this stays true for the life of the activity because nothing in
                    // this class sets it back to false. A later delete of a fresh recording skips
                    // this branch.
                    existingAudioDeleted = editExistingAudio;
                }
                // Cleared so play mode shows Save, not Done, for the next recording. That
                // recording goes to the temp path, and the file at the old path is not removed
                // here.
                editExistingAudio = false;
                break;
            default:
                // Ids other than the delete dialog come from permission prompts.
                permissionManager.dialogPositive(id, data);
                break;
        }
    }

    /**
     * super is not called, so Back neither finishes the activity nor sets a result.
     */
    @Override
    public void onBackPressed() {
        // Back is disabled; the user must press Save/Cancel/Done.
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Reapply the selected locale.
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; requesting a window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_audio);

        Intent intent = getIntent();

        // Save the absolute path to our audio file, and other useful parameters.
        audioFileName = intent.getStringExtra(AUDIO_FILE_NAME);
        // Both temp paths come only from the intent and are not saved, so recreation reads them
        // from the intent again.
        tempDecryptedAudioFileName = intent.getStringExtra(TEMP_DECRYPTED_AUDIO_FILE_NAME);
        tempAudioFileName = intent.getStringExtra(TEMP_AUDIO_FILE_NAME);
        // readOnly only hides the Delete button in play mode; recording is still reachable from
        // record mode.
        readOnly = intent.getBooleanExtra(READ_ONLY, false);

        if (savedInstanceState != null) {
            // A positive saved duration means a usable clip exists, so the activity resumes in
            // play mode. The saved edit flag is read only in that case.
            audioDuration = savedInstanceState.getInt(AUDIO_DURATION, 0);
            if (audioDuration > 0) {
                mode = MODE_PLAY;
                editExistingAudio = savedInstanceState.getBoolean(EDIT_EXISTING_AUDIO, false);
            }

            existingAudioDeleted = savedInstanceState.getBoolean(EXISTING_AUDIO_DELETED, false);
            // The saved path overrides the intent path because a confirmed delete may have
            // switched it to the temp path.
            audioFileName = savedInstanceState.getString(AUDIO_FILE_NAME);
        } else {
            // If an existing audio already exists, then start in Play mode.
            audioDuration = intent.getIntExtra(AUDIO_DURATION, 0);
            // A positive duration in the intent marks audio that already exists, so the activity
            // opens it in edit mode.
            if (audioDuration > 0) {
                mode = MODE_PLAY;
                editExistingAudio = true;
            }
        }

        // The cap is read from the intent in both branches; it is not part of the saved state.
        maxAudioDuration = intent.getIntExtra(MAX_AUDIO_DURATION, MAX_DEFAULT_AUDIO_DURATION);
        Log.debug("Audio amplitude multiplier={}", AUDIO_AMPLITUDE_MULTIPLIER);

        Resources resources = getResources();
        darkGray = resources.getColor(R.color.black_65);
        green = resources.getColor(R.color.audio_green);
        red = resources.getColor(R.color.audio_red);

        recordingLabel = (TextView) findViewById(R.id.audio_label_recording);
        audioAmplitudeMeter = (AudioAmplitudeMeter) findViewById(R.id.audio_amplitude_meter);
        timerLabel = (TextView) findViewById(R.id.audio_label_timer);
        audioSeekbar = (SeekBar) findViewById(R.id.audio_seekbar);
        audioAction = (ImageView) findViewById(R.id.audio_button_action);
        modeLabel = (TextView) findViewById(R.id.audio_label_mode);
        bottomNavBar = (ViewGroup) findViewById(R.id.audio_bottom_nav_bar);
        deleteButton = (Button) findViewById(R.id.audio_button_delete);
        saveButton = (Button) findViewById(R.id.audio_button_save);
        cancelButton = (Button) findViewById(R.id.audio_button_cancel);
        doneButton = (Button) findViewById(R.id.audio_button_done);
        meterSeekContainer = (ViewGroup) findViewById(R.id.audio_meter_seek_container);

        // Delete shows the confirmation dialog; the actual reset happens in dialogPositive with id
        // DIALOG_ID_AUDIO_DELETE.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Save returns the recorded path and duration; Cancel and Done both close
                // with RESULT_CANCEL.
                close(RESULT_SAVE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(RESULT_CANCEL);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(RESULT_CANCEL);
            }
        });

        // Recorder and player listeners, playback completion and onPause also enter this handler
        // through performClick, so each branch must cope with being called by the system as well
        // as by the user.
        audioAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RECORD --> RECORDING
                // RECORDING --> PLAY
                // PLAY --> PLAYBACK
                // PLAYBACK --> PLAY

                if (mode == MODE_RECORD) {
                    // Record when the user presses the record button.

                    boolean permissionGranted = PermissionManager.checkPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO);

                    // If the microphone permission is not granted, ask for it instead of recording.
                    if (!permissionGranted) {
                        // The mode stays MODE_RECORD, so the next tap checks the permission again.
                        requestPermissions();
                    } else {
                        // The mode changes only if the recorder actually started; on failure
                        // startRecording has already shown a message and cleaned up.
                        if (startRecording()) {
                            mode = MODE_RECORDING;
                            setUiMode(mode);

                            // The timer must start before the meter. startElapsedTimeUpdater
                            // clears every pending post on the shared handler, which would
                            // otherwise remove the meter's first post.
                            startElapsedTimeUpdater();
                            startAudioAmplitudeMeterUpdater();
                        }
                    }
                } else if (mode == MODE_RECORDING) {
                    // Calculate the duration and show the Play mode only if the recording was stopped successfully.
                    if (stopRecording()) {
                        // Wall-clock time since the loop started, capped at the limit. A stop
                        // after 130000 ms with a 120000 ms cap gives 120000, and play mode then
                        // shows the timer in red.
                        audioDuration = computeAudioDuration();

                        // Check if audio duration is less than 1 second.
                        if (audioDuration >= 1000) {
                            mode = MODE_PLAY;
                            setUiMode(mode);
                            updateTimerLabel(0, audioDuration);

                            // On feature phones focus moves to Save so key navigation lands on the
                            // likely next action.
                            if (Utilities.isFeaturePhone()) {
                                saveButton.requestFocus();
                            }
                        } else {
                            Log.error("audioAction.OnClickListener(): Audio duration {} is less than 1 second - discarding", audioDuration);

                            // Reset mode/duration and UI.
                            mode = MODE_RECORD;
                            // A clip of, say, 800 ms is thrown away, and the screen returns to
                            // record mode with no file kept.
                            audioDuration = 0;
                            setUiMode(mode);

                            // Discard our audio.
                            deleteAudioFile();
                        }
                    } else {
                        // If recording fails, then reset mode/duration and UI.
                        mode = MODE_RECORD;
                        // A failed stop has already deleted the file in the exception and
                        // permission-denied paths of stopRecording.
                        audioDuration = 0;
                        setUiMode(mode);
                    }
                } else if (mode == MODE_PLAY) {
                    // Play the existing audio file.
                    if (startPlaying()) {
                        // Playback mode is entered only when the player started; startPlaying
                        // shows the error message otherwise.
                        mode = MODE_PLAYBACK;
                        setUiMode(mode);

                        // The playback timer counts from 0 against audioDuration, and the seek
                        // bar's max is set to that duration.
                        startElapsedTimeUpdater();
                    }
                } else if (mode == MODE_PLAYBACK) {
                    // Reached from a user tap, playback completion, a player error or onPause; in
                    // each case the timer resets to 00:00 against the clip length.
                    stopPlaying();
                    mode = MODE_PLAY;
                    setUiMode(mode);
                    updateTimerLabel(0, audioDuration);
                }
            }
        });

        audioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Only user drags during playback seek; progress changes made by updateSeekBar
                // arrive with fromTouch false and are ignored.
                if (fromTouch && mode == MODE_PLAYBACK && mediaPlayer != null) {
                    // Overwriting the accumulated total makes the timer continue from the dragged
                    // position. A drag to 30000 shows 00:30 on the next tick, plus up to one tick
                    // period.
                    elapsedRealtimeTotal = progress;

                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }
        });

        setUiMode(mode);
        // The timer shows the clip length when audio exists; otherwise it shows the recording cap.
        updateTimerLabel(0, audioDuration > 0 ? audioDuration: maxAudioDuration);

        // The permission manager is created after the listeners, but before any click can reach
        // requestPermissions through them.
        permissionManager = new PermissionManager(this, null);
        // The microphone permission is requested at launch even when the activity opens in play
        // mode.
        requestPermissions();
    }

    @Override
    public void onPause() {
        super.onPause();

        // An active recording or playback is stopped through the same path as a tap. A recording
        // is therefore measured and either kept or discarded before the activity leaves the
        // foreground.
        if (mode == MODE_RECORDING || mode == MODE_PLAYBACK) {
            audioAction.performClick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are handed straight to the manager, which reports them through the
        // listener set in requestPermissions.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state for rotation change or when the user leaves the Activity.
        outState.putInt(AUDIO_DURATION, audioDuration);
        outState.putBoolean(EXISTING_AUDIO_DELETED, existingAudioDeleted);
        outState.putString(AUDIO_FILE_NAME, audioFileName);
        // The edit flag is restored in onCreate only when the saved duration is positive.
        outState.putBoolean(EDIT_EXISTING_AUDIO, editExistingAudio);
    }

    /**
     * On save the result carries both paths and the duration; on cancel it carries only the
     * deleted flag. The decrypted temp path and the RESULT value are sent in both cases.
     */
    private void close(int resultId) {
        Intent intent = new Intent();
        intent.putExtra(TEMP_DECRYPTED_AUDIO_FILE_NAME, tempDecryptedAudioFileName);

        if (resultId == RESULT_SAVE) {
            intent.putExtra(TEMP_AUDIO_FILE_NAME, tempAudioFileName);
            intent.putExtra(AUDIO_FILE_NAME, audioFileName);
            intent.putExtra(AUDIO_DURATION, audioDuration);
        } else {
            intent.putExtra(EXISTING_AUDIO_DELETED, existingAudioDeleted);
        }

        intent.putExtra(RESULT, resultId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * @return The capped duration of the audio file in milliseconds.
     */
    private int computeAudioDuration() {
        // For example, a loop started at elapsed time 5000000 and stopped at 5045500 gives 45500
        // ms; any value above maxAudioDuration is capped to it.
        return Math.min((int) (SystemClock.elapsedRealtime() - startElapsedRealtime), maxAudioDuration);
    }

    private void deleteAudioFile() {
        // Deletes whatever is at the current path; a missing file is skipped, and the delete
        // result is ignored.
        File audioFile = new File(audioFileName);

        if (audioFile.exists()) {
            audioFile.delete();
        }
    }

    private void deleteTempDecryptedAudioFile() {
        // Empty or null paths are skipped before any File is built.
        if (!TextUtils.isEmpty(tempDecryptedAudioFileName)) {
            File tempDecryptedAudioFile = new File(tempDecryptedAudioFileName);

            if (tempDecryptedAudioFile.exists()) {
                tempDecryptedAudioFile.delete();
            }
        }
    }

    private void requestPermissions() {
        // Asks for the microphone permission with the stored request history. The denied and
        // granted callbacks change nothing here; the recording checks read the permission state
        // directly.
        permissionManager.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, DataAccess.getInstance().getPermissionHistory(), new PermissionManager.Listener() {
            @Override
            public void onDenied(String permission, String dialogId) {
                // Do nothing.
            }

            @Override
            public void onGranted(String permission, boolean showRationale) {
                // Do nothing.
            }

            @Override
            public void savePermissionHistory(Set<String> permissionHistory) {
                // Persists the updated history so later requests can see which permissions were
                // asked before.
                DataAccess.getInstance().savePermissionHistory(permissionHistory);
            }
        }, R.string.audio_permission_info, false, true);
    }

    /**
     * The parameter shadows the field, but the play branch also reads the audioDuration,
     * editExistingAudio and readOnly fields. Each branch sets every view, so the result does not
     * depend on the previous mode. The keep-screen-on flag is set while recording or playing and
     * cleared otherwise.
     */
    private void setUiMode(int mode) {
        if (mode == MODE_RECORD) {
            recordingLabel.setVisibility(View.INVISIBLE);
            // The container is INVISIBLE rather than GONE, so it keeps its layout space and the
            // controls do not shift between modes.
            meterSeekContainer.setVisibility(View.INVISIBLE);
            audioAmplitudeMeter.setVisibility(View.GONE);
            audioSeekbar.setVisibility(View.GONE);
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setTextColor(darkGray);
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_record_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.record);
            bottomNavBar.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);

            // Clear the screen wake lock.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (mode == MODE_RECORDING) {
            recordingLabel.setVisibility(View.VISIBLE);
            recordingLabel.setText(R.string.recording);
            meterSeekContainer.setVisibility(View.VISIBLE);
            audioAmplitudeMeter.setVisibility(View.VISIBLE);
            audioSeekbar.setVisibility(View.GONE);
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setTextColor(green);
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_stop_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.stop);
            // The bottom buttons are hidden while recording, so the only way out is the stop
            // action, which ends the recording first.
            bottomNavBar.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);

            // Set the screen wake lock.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (mode == MODE_PLAY) {
            recordingLabel.setVisibility(View.INVISIBLE);
            meterSeekContainer.setVisibility(View.INVISIBLE);
            audioAmplitudeMeter.setVisibility(View.GONE);
            audioSeekbar.setVisibility(View.GONE);
            timerLabel.setVisibility(View.VISIBLE);

            // Indicate to the user that we have reached our maximum audio duration.
            if (audioDuration >= maxAudioDuration) {
                timerLabel.setTextColor(red);
            } else {
                timerLabel.setTextColor(darkGray);
            }
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_play_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.play);
            bottomNavBar.setVisibility(View.VISIBLE);
            // Delete is hidden when read-only. Save and Done are exclusive: Done for existing
            // audio and Save for a new clip.
            deleteButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            saveButton.setVisibility(editExistingAudio ? View.GONE : View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(editExistingAudio ? View.VISIBLE : View.GONE);

            // Clear the screen wake lock.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (mode == MODE_PLAYBACK) {
            recordingLabel.setVisibility(View.VISIBLE);
            recordingLabel.setText(R.string.playback);
            meterSeekContainer.setVisibility(View.VISIBLE);
            audioAmplitudeMeter.setVisibility(View.GONE);
            audioSeekbar.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setTextColor(darkGray);
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_stop_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.stop);
            bottomNavBar.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);

            // Set the screen wake lock.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showDeleteConfirmDialog() {
        // Delete and Keep become the positive and negative answers, which arrive in dialogPositive
        // and dialogNegative with id DIALOG_ID_AUDIO_DELETE.
        ConfirmDialogFragment.newInstance(DIALOG_ID_AUDIO_DELETE, R.string.audio_delete_confirm, R.string.delete, R.string.keep, null).show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");

    }

    private void startAudioAmplitudeMeterUpdater() {
        if (handler == null) {
            handler = new Handler();
        }

        // The first reading comes one period after start. The loop reschedules only while a
        // recorder exists and the mode is still recording, and stopRecording nulls the recorder,
        // which ends it. For example, a raw 4000 becomes 12000 on API 24 and later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaRecorder != null) {
                    // Scale the amplitude by the API-level dependent multiplier.
                    int amplitude = mediaRecorder.getMaxAmplitude() * AUDIO_AMPLITUDE_MULTIPLIER;
                    audioAmplitudeMeter.setAmplitude(amplitude);

                    if (mode == MODE_RECORDING) {
                        handler.postDelayed(this, AUDIO_AMPLITUDE_METER_UPDATE_RATE);
                    }
                }
            }
        }, AUDIO_AMPLITUDE_METER_UPDATE_RATE);
    }

    private void startElapsedTimeUpdater() {
        // Recorded here so computeAudioDuration measures from the moment the loop started.
        startElapsedRealtime = SystemClock.elapsedRealtime();

        if (handler == null) {
            handler = new Handler();
        }

        // Drop any tick still pending from an earlier loop so only one loop runs.
        handler.removeCallbacksAndMessages(null);

        // Recording counts against the cap and playback against the clip length. With the default
        // cap the label starts at 00:00 / 02:00.
        final long currentMaxAudioDuration = mode == MODE_RECORDING ? maxAudioDuration : audioDuration;
        updateTimerLabel(0, currentMaxAudioDuration);

        if (mode == MODE_PLAYBACK) {
            // Resets the bar to 0 and sets its max in milliseconds, so drags map directly to
            // seekTo positions.
            updateSeekBar(0, currentMaxAudioDuration);
        }

        lastElapsedRealtime = SystemClock.elapsedRealtime();
        // The total is reset here and may be overwritten by seek-bar drags between ticks.
        elapsedRealtimeTotal = 0l;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pending ticks are removed only when a new loop starts; otherwise the loop ends
                // on the first tick after mode leaves RECORDING and PLAYBACK.
                if (mode == MODE_RECORDING || mode == MODE_PLAYBACK) {
                    long currentElapsedRealtime = SystemClock.elapsedRealtime();
                    // The actual gap is added rather than a fixed 250, so a tick that runs 260 ms
                    // late still adds the true 260 ms.
                    long currentElapsedRealtimeDiff = currentElapsedRealtime - lastElapsedRealtime;
                    lastElapsedRealtime = currentElapsedRealtime;
                    elapsedRealtimeTotal += currentElapsedRealtimeDiff;

                    updateTimerLabel(elapsedRealtimeTotal, currentMaxAudioDuration);

                    if (mode == MODE_PLAYBACK) {
                        updateSeekBar(elapsedRealtimeTotal, currentMaxAudioDuration);
                    }

                    // Reschedules itself; the loop ends when a tick finds the mode no longer
                    // recording or playing.
                    handler.postDelayed(this, MODE_TIMER_UPDATE_RATE);
                }
            }
        }, MODE_TIMER_UPDATE_RATE);
    }

    private boolean startPlaying() {
        try {
            // MediaPlayer.create returns null on failure; the null is turned into an exception so
            // it takes the same error path as a failed start.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(audioFileName));

            if (mediaPlayer == null) {
                throw new IllegalStateException("Medial player is null");
            }

            // A simulated click while in playback mode stops and releases the player and returns
            // to play mode.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Simulate clicking the playback button.
                    audioAction.performClick();
                }
            });

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // See MediaPlayer.MEDIA_INFO_*.
                    Log.error("mediaPlayer.OnInfoListener(): what={}, extra={}", what, extra);
                    // Returning true marks the info event handled; it is only logged.
                    return true;
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // See MediaPlayer.MEDIA_ERROR_XXX.
                    Utilities.showMessage(AudioActivity.this, getString(R.string.audio_playback_error));
                    Log.error("mediaPlayer.OnErrorListener(): what={}, extra={}", what, extra);

                    // Simulate clicking the playback button.
                    audioAction.performClick();
                    // Returning true marks the error handled, so the completion listener is not
                    // also called and the mode changes only once.
                    return true;
                }
            });
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            Utilities.showMessage(this, getString(R.string.audio_playback_error));
            Log.error("startPlaying(): ", e);

            // When create returned null, mediaPlayer is null and stopPlaying does nothing.
            stopPlaying();
            return false;
        }

        return true;
    }

    private boolean startRecording() {
        // The permission is checked again here, before any file is deleted or any recorder is
        // created.
        boolean permissionGranted = PermissionManager.checkPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO);

        // Without the microphone permission, report the error and don't record.
        if (!permissionGranted) {
            Utilities.showMessage(this, getString(R.string.microphone_permission_denied));
            Log.error("startRecording(): Microphone permission denied");

            // With no recorder yet, stopRecording returns false at once.
            stopRecording();
            return false;
        }

        try {
            // Delete any previous audio recording.
            deleteAudioFile();

            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output file, before prepare. Out-of-order calls throw
            // IllegalStateException, which the catch below handles.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioEncodingBitRate(AUDIO_ENCODING_BIT_RATE); // Bitrate unit is bits/second
            mediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE); // Sampling rate unit is Hz
            mediaRecorder.setOutputFile(audioFileName);
            // When the recorder hits this limit it reports MAX_DURATION_REACHED, and the listener
            // below stops the recording through a simulated click.
            mediaRecorder.setMaxDuration(maxAudioDuration);

            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.error("mediaRecorder.OnInfoListener(): what={}, extra={}", what, extra);

                    // Other info codes are only logged.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // Simulate clicking the record button.
                        audioAction.performClick();
                    }
                }
            });

            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Utilities.showMessage(AudioActivity.this, getString(R.string.audio_recording_error));
                    Log.error("mediaRecorder.OnErrorListener(): what={}, extra={}", what, extra);

                    // Simulate clicking the record button.
                    audioAction.performClick();
                }
            });

            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            Utilities.showMessage(this, getString(R.string.audio_recording_error));
            Log.error("startRecording(): ", e);

            // Releases the partly configured recorder so a later tap can start a new one.
            stopRecording();
            return false;
        }

        return true;
    }

    /**
     * Returns true only when a player existed and stopped cleanly. Even when stop throws, the
     * finally block releases the player and clears the field before false is returned.
     */
    private boolean stopPlaying() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.error("stopPlaying(): ", e);
                return false;
            } finally {
                // Release the resources associated with the MediaPlayer instance.
                mediaPlayer.release();
                mediaPlayer = null;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true only when a recorder existed, the permission is still granted and stop
     * succeeded; the click handler treats false as a failed recording. In every case with a
     * recorder, the finally block resets, releases and nulls it.
     */
    private boolean stopRecording() {
        if (mediaRecorder != null) {
            try {
                // Stop the media recorder.
                boolean permissionGranted = PermissionManager.checkPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO);

                // If the microphone permission is not granted, delete the new audio file.
                if (!permissionGranted) {
                    Log.error("stopRecording(): Microphone permission denied");

                    deleteAudioFile();
                    return false;
                } else {
                    // If the permission has been revoked, stop is skipped, but the file is deleted
                    // and the recorder is still released in finally.
                    mediaRecorder.stop();
                }
            } catch (RuntimeException e) {
                Log.error("stopRecording(): Trying to stop recording before anything has been recorded");

                // stop() fails if nothing has been recorded yet.
                deleteAudioFile();
                return false;
            } finally {
                // Always reset and release the media recorder, even if stopping failed.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }

            return true;
        }

        return false;
    }

    private void updateSeekBar(long value, long maxValue) {
        // ProgressBar clamps progress to the max in force at the time; the loop's first call sets
        // progress 0 and then the max, so later ticks are measured against the clip length.
        audioSeekbar.setProgress((int) value);
        audioSeekbar.setMax((int) maxValue);
    }

    private void updateTimerLabel(long value, long maxValue) {
        // Display elapsed time as minutes:seconds / max minutes:seconds, e.g. 00:01 / 00:05.
        long timerMinutes = value / 1000 / 60;
        long timerSeconds = (value / 1000) % 60;
        long maxTimerMinutes = maxValue / 1000 / 60;
        long maxTimerSeconds = (maxValue / 1000) % 60;

        String timer = String.format(Locale.US, "%02d:%02d / %02d:%02d", timerMinutes, timerSeconds, maxTimerMinutes, maxTimerSeconds);
        timerLabel.setText(timer);
    }
}
