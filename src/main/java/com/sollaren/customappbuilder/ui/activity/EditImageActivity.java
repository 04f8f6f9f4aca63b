/*
 * Shows a stored image full screen, lets the user draw finger strokes over it and edit its notes,
 * then writes the merged image back to the same path encrypted, or returns a request to delete it.
 * onCreate reads the BinaryTag from the intent, derives the image path, restores any saved strokes
 * and calls setupDrawing, which loads the bitmap and picks the buttons for the tag's mode. For
 * editable tags, a one-shot layout listener sizes the drawing container to the shown image and
 * adds a DrawView through initializeCanvas. DrawView records touch points into Stroke objects kept
 * in the activity's allStrokes and activeStrokes fields, so the view, state saving and clearing
 * all work on the same lists. save merges the drawing into the bitmap, writes it and a thumbnail,
 * and returns the tag through close.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.misc.CustomPath;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.dialog.DialogBrush;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

public class EditImageActivity extends BaseFragmentActivity implements View.OnClickListener, DialogBrush.OnBrushOptionsChangedListener, ISaveWork, Serializable, ConfirmDialogFragment.Listener {
    /**
     * Binary image bundle key for starting this Activity
     */
    public static final String BINARY_TAG = "binary_tag";
    /**
     * Result bundle key flagging the image for deletion
     */
    public static final String DELETE = "delete";

    /**
     * Delete image dialog id used for {@link #dialogPositive(int, Object)}
     */
    public static final int DIALOG_ID_DELETE_IMAGE = 1;

    /**
     * Class that implements the drawing features
     */
    private class DrawView extends View implements Serializable {

        /**
         * The Stroke object is each path with its corresponding size and
         * color
         */
        public class Stroke implements Serializable {
            /**
             * Only _path is serialized; _paint is transient, so a stroke read back from serialized
             * form has a null paint and onDraw skips it.
             */
            private static final long serialVersionUID = 1L;
            private CustomPath _path;
            private transient Paint _paint;

            public Stroke(Paint paint) {
                _paint = paint;
            }

            /**
             * The first point starts the path with moveTo and each later one adds a straight
             * segment with lineTo, so points (10,10) then (20,15) give one segment between them.
             */
            public void addPoint(Point p) {
                if (_path == null) {
                    _path = new CustomPath();
                    _path.moveTo(p.x, p.y);
                } else {
                    _path.lineTo(p.x, p.y);
                }
            }

            public Paint getPaint() {
                return _paint;
            }

            public Path getPath() {
                return _path;
            }
        }

        /**
         * The color and size are copied into a new Paint at each pointer down, so changing them
         * affects only strokes started afterwards.
         */
        private int color;
        private transient Paint paint;
        private int size;

        @SuppressLint("UseSparseArrays")
        public DrawView(Context c) {
            // The constructor reuses the activity's stroke lists when they exist, so strokes
            // restored in onCreate reappear on the new view; initializeCanvas nulls them first
            // when it wants an empty canvas.
            super(c);

            // Initialize the lists of strokes if they are null
            if (allStrokes == null)
                allStrokes = new ArrayList<Stroke>();
            if (activeStrokes == null)
                activeStrokes = new HashMap<Integer, Stroke>();

            setFocusable(true);
            setFocusableInTouchMode(true);
            color = da.getBrushColor();
            size = da.getBrushSize();
            // A stored size of 0 means no size was saved yet, so the dialog's default for this
            // context is used.
            if (size == 0)
                size = DialogBrush.getDefaultSize(c);
        }

        /**
         * Each stroke gets its own Paint so that earlier strokes keep their color and width. The
         * stroke is stored under its pointer id, replacing any earlier stroke with that id, and
         * appended to allStrokes, which fixes drawing order.
         */
        private void _pointDown(int x, int y, int id) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(size);

            Point p = new Point(x, y);
            Stroke stroke = new Stroke(paint);
            stroke.addPoint(p);
            activeStrokes.put(id, stroke);
            allStrokes.add(stroke);
        }

        private void _pointMove(int x, int y, int id) {
            // Moves for a pointer id with no started stroke are ignored.
            Stroke stroke = activeStrokes.get(id);
            if (stroke != null) {
                Point p = new Point(x, y);
                stroke.addPoint(p);
            }
        }

        public HashMap<Integer, Stroke> getActiveStrokes() {
            return activeStrokes;
        }

        public ArrayList<Stroke> getAllStrokes() {
            return allStrokes;
        }

        /**
         * Captures the view's current rendering from its drawing cache and copies it, so the
         * returned bitmap does not depend on the cache that is turned off right after.
         */
        public Bitmap getBitmap() {
            setDrawingCacheEnabled(true);
            buildDrawingCache();
            Bitmap savedBitmap = Bitmap.createBitmap(getDrawingCache());
            setDrawingCacheEnabled(false);
            return savedBitmap;
        }

        public int getColor() {
            return color;
        }

        public int getSize() {
            return size;
        }

        @SuppressLint("DrawAllocation")
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (allStrokes != null) {
                // Strokes are painted in creation order, so later strokes cover earlier ones.
                for (Stroke s : allStrokes) {
                    if (s == null)
                        continue;

                    Path path = s.getPath();
                    Paint paint = s.getPaint();

                    if ((path != null) && (paint != null))
                        canvas.drawPath(path, paint);
                }
            }

            // A draw pass marks the image as edited only when there are strokes to show, so an
            // empty overlay leaves hasEdit as initializeCanvas set it.
            if ((allStrokes != null) && !allStrokes.isEmpty())
                hasEdit = true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Events are consumed even while drawing is off, so touches on the overlay never reach
            // views beneath it.
            if (!allowDrawing)
                return true;

            int action = event.getActionMasked();
            int count = event.getPointerCount();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // pointer ID is guaranteed to be 0
                    _pointDown((int) event.getX(), (int) event.getY(), event.getPointerId(0));
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < count; i++) {
                        _pointMove((int) event.getX(i), (int) event.getY(i),
                                event.getPointerId(i));
                    }
                    break;
                // Every pointer in the event starts a new stroke, including pointers already down,
                // which restart at their current position. With one finger drawing and a second
                // landing, two new strokes begin.
                case MotionEvent.ACTION_POINTER_DOWN:
                    for (int i = 0; i < count; i++) {
                        _pointDown((int) event.getX(i), (int) event.getY(i),
                                event.getPointerId(i));
                    }
                    // Up and cancel actions are not handled; the stroke for that id stays in
                    // activeStrokes until a later down with the same id replaces it.
                    break;
            }

            // Every handled or unhandled event triggers a redraw.
            invalidate();
            return true;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setStrokeWidth(int size) {
            this.size = size;
        }
    }

    /**
     * Gates onTouchEvent; setEditButtons turns it on and setMainButtons turns it off.
     */
    private boolean allowDrawing;
    /**
     * Owned by the activity rather than the view so that a recreated DrawView and
     * onSaveInstanceState see the same list.
     */
    private ArrayList<DrawView.Stroke> allStrokes;
    /**
     * Set when the notes field gains focus or the note button is first pressed; it counts as a
     * change that save must write.
     */
    private boolean notesEdited = false;
    private transient LinearLayout buttonBrush;
    private transient LinearLayout buttonCancel;
    private transient LinearLayout buttonClear;
    private transient LinearLayout buttonDelete;
    private transient LinearLayout buttonEdit;
    private transient LinearLayout buttonNote;
    private transient ImageView buttonNoteImage;
    private transient TextView buttonNoteText;
    private DrawView drawView;
    private HashMap<Integer, DrawView.Stroke> activeStrokes;
    private boolean brushDialogShowing = false;
    private DialogBrush brushDialog = null;
    private transient BinaryTag binaryTag;
    private transient IDataAccess da;
    private transient LinearLayout buttonSave;
    private transient FrameLayout container;
    private transient ImageView imageView;
    private transient EditText notes;
    private transient Bitmap originalImage;
    /**
     * Location of the stored image: read when loading and overwritten by save.
     */
    private String path;

    private int previousWidth;
    /**
     * Measured from imageView after layout, used to size the drawing container, and saved as
     * previousWidth.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Reset by initializeCanvas and set by onDraw once strokes exist; together with notesEdited it
     * decides whether save writes or just cancels.
     */
    private boolean hasEdit;

    /**
     * The tag is always returned, so after save the caller receives the updated notes; the DELETE
     * flag is added only for deletion.
     */
    private void close(int resultCode, boolean shouldDelete) {
        Intent data = new Intent();
        data.putExtra(BINARY_TAG, binaryTag);
        if (shouldDelete) {
            data.putExtra(DELETE, true);
        }
        setResult(resultCode, data);
        finish();
    }

    /* Initializes the custom view */
    private void initializeCanvas() {
        // Any child after the first is treated as the previous DrawView. Nulling both lists makes
        // the new view's constructor create empty ones, which is how Clear discards all strokes.
        if (container.getChildCount() > 1) {
            // Reset the strokes and remove the previous drawing view
            allStrokes = null;
            activeStrokes = null;
            container.removeViewAt(1);
        }

        hasEdit = false;
        drawView = new DrawView(this);
        container.addView(drawView);
    }

    /**
     * Overlays the transparent drawing canvas onto the bitmap image
     */
    private Bitmap overlayCanvas() {
        Matrix transform = new Matrix();

        int w = originalImage.getWidth();
        int h = originalImage.getHeight();

        // The result has the original image's size and config, and the original is drawn unchanged
        // with an identity matrix.
        Bitmap result = Bitmap.createBitmap(w, h, originalImage.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(originalImage, transform, null);
        Bitmap drawing = drawView.getBitmap();

        // The view-sized drawing is stretched to the image size without filtering, so a 1080x720
        // overlay on a 4000x3000 image scales strokes by about 3.7 across and 4.2 down. The source
        // drawing is recycled once the scaled copy has been drawn.
        canvas.drawBitmap(Bitmap.createScaledBitmap(drawing, w, h, false), transform, null);
        drawing.recycle();

        return result;
    }

    /**
     * Saves the new image to the path
     */
    private void save() {
        try {
            Bitmap image = overlayCanvas();
            // Notes are copied into the tag before writing, so the tag returned by close carries
            // them.
            binaryTag.getFfbd().setNotes(notes.getText().toString());
            EncryptDecrypt ed = EncryptDecryptFactory.create();
            // The merged image replaces the file at the path it was loaded from.
            Utilities.saveEncryptedBmpWithRetries(image, path, ed);

            Utilities.checkZeroSizeImage("EditImageActivity.save", path);
            Utilities.createAndSaveThumbnail(image, new File(path), ed, true);

            // The view drops its reference before the original bitmap is recycled, so it never
            // draws a recycled bitmap.
            imageView.setImageBitmap(null);

            originalImage.recycle();

            close(Activity.RESULT_OK, false);
        } catch (IllegalArgumentException | IOException | GeneralSecurityException ex) {
            Utilities.showMessage(this, getString(R.string.edit_image_save_error));
            Log.error("save(): ", ex);

            // On failure the activity stays open and returns to the main buttons; the strokes are
            // kept.
            setMainButtons();
        }
    }

    private void setupDrawing() {
        buttonEdit = (LinearLayout) findViewById(R.id.edit_button_edit);
        buttonEdit.setOnClickListener(this);

        buttonNote = (LinearLayout) findViewById(R.id.edit_button_note);
        buttonNote.setOnClickListener(this);

        buttonNoteImage = (ImageView) findViewById(R.id.edit_button_note_image);
        buttonNoteText = (TextView) findViewById(R.id.edit_button_note_text);

        buttonBrush = (LinearLayout) findViewById(R.id.edit_button_brush);
        buttonBrush.setOnClickListener(this);

        buttonClear = (LinearLayout) findViewById(R.id.edit_button_clear);
        buttonClear.setOnClickListener(this);

        buttonSave = (LinearLayout) findViewById(R.id.edit_button_save);
        buttonSave.setOnClickListener(this);

        buttonDelete = (LinearLayout) findViewById(R.id.edit_button_delete);
        buttonDelete.setOnClickListener(this);

        buttonCancel = (LinearLayout) findViewById(R.id.edit_button_cancel);
        buttonCancel.setOnClickListener(this);

        // Strokes restored from saved state reopen edit mode directly.
        if ((allStrokes != null) && (allStrokes.size() > 0))
            setEditButtons();
        else
            setMainButtons();

        imageView = (ImageView) findViewById(R.id.edit_image_imageview);

        try {
            originalImage = Utilities.getImageBitmap(path, false);

            imageView.setImageBitmap(originalImage);
        } catch (OutOfMemoryError ex) {
            Utilities.showMessage(this, getString(R.string.image_oom_error));
            buttonEdit.setVisibility(View.GONE);
            buttonNote.setVisibility(View.GONE);
        }

        // Read-only tags hide every changing action, and the notes field appears only when there
        // is text to read.
        if (binaryTag.isReadOnly()) {
            buttonDelete.setVisibility(View.GONE);
            buttonEdit.setVisibility(View.GONE);
            buttonNote.setVisibility(View.GONE);
            buttonSave.setVisibility(View.GONE);

            if (TextUtils.isEmpty(binaryTag.getFfbd().getNotes())) {
                notes.setVisibility(View.GONE);
            } else {
                notes.setVisibility(View.VISIBLE);
            }
        } else if (binaryTag.isDeleteOnly()) {
            buttonEdit.setVisibility(View.GONE);
            buttonNote.setVisibility(View.GONE);
            buttonSave.setVisibility(View.GONE);
            notes.setVisibility(View.GONE);
        } else {
            // The container is looked up only here, so a drawing canvas exists only for editable
            // tags.
            container = (FrameLayout) findViewById(R.id.edit_image_container);

            // Image placement subroutine is called once UI elements are rendered
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    try {
                        // The listener removes itself so sizing and canvas creation happen once,
                        // after imageView has its real size.
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (NoSuchMethodError ex) {
                        // Use the deprecated method only if the newer replacement does not exist
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    imageWidth = imageView.getWidth();
                    imageHeight = imageView.getHeight();
                    // The container gets the image view's exact size and is centered, so the
                    // overlay lines up with the shown image.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    container.setLayoutParams(lp);
                    initializeCanvas();
                }
            });
        }
    }

    @Override
    public boolean canSaveWork() {
        // Reports no savable work under ISaveWork, whatever has been edited.
        return false;
    }

    @Override
    public void dialogNegative(int dialogId, Object data) {
    }

    @Override
    public void dialogPositive(int dialogId, Object data) {
        switch (dialogId) {
            case DIALOG_ID_DELETE_IMAGE:
                // Confirming deletion closes with RESULT_OK and the DELETE flag; close only sets
                // the flag and removes no file.
                close(Activity.RESULT_OK, true);

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED without saving.
        if (hasEdit || notesEdited) {
            close(Activity.RESULT_CANCELED, false);
        } else {
            close(Activity.RESULT_CANCELED, false);
        }
    }

    @Override
    public void onBrushDialogDismissed() {
        brushDialogShowing = false;
        brushDialog = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_button_edit) {
            setEditButtons();
        } else if (id == R.id.edit_button_note) {
            // The first press enters note editing: the button becomes a save button, the field
            // becomes editable with the cursor at the end, and the keyboard is shown. A second
            // press saves.
            if (notesEdited) {
                save();
            } else {
                notesEdited = true;
                buttonNoteImage.setImageResource(R.drawable.ic_save_mdgray);
                buttonNoteText.setText(R.string.save);
                notes.setFocusable(true);
                notes.setFocusableInTouchMode(true);
                notes.requestFocus();
                final int pos = notes.getText().length();
                notes.setSelection(pos, pos);
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(notes, 0);
            }
        } else if (id == R.id.edit_button_brush) {
            // The dialog opens with the view's current color and size; brushDialogShowing is
            // recorded so the dialog can be reopened after recreation.
            brushDialog = new DialogBrush(this, drawView.getColor(), drawView.getSize(), this);
            brushDialog.show();
            brushDialogShowing = true;
        } else if (id == R.id.edit_button_clear) {
            // Clearing discards all strokes and resets hasEdit, so saving after a clear with
            // unchanged notes only cancels.
            initializeCanvas();
        } else if (id == R.id.edit_button_save) {
            // only save if edited
            if (hasEdit || notesEdited) {
                save();
            } else {
                close(Activity.RESULT_CANCELED, false);
            }
        } else if (id == R.id.edit_button_delete) {
            // The answer arrives in dialogPositive or dialogNegative under DIALOG_ID_DELETE_IMAGE.
            ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(DIALOG_ID_DELETE_IMAGE, R.string.delete_image_confirm, 0);
            confirmDialog.show(getSupportFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
        } else if (id == R.id.edit_button_cancel) {
            if (hasEdit || notesEdited) {
                close(Activity.RESULT_CANCELED, false);
            } else {
                close(Activity.RESULT_CANCELED, false);
            }
        }
    }

    @Override
    public void onColorChanged(int newColor) {
        // The color is stored through da so the next DrawView starts with it, and applied to the
        // current view for later strokes.
        da.setBrushColor(newColor);
        drawView.setColor(newColor);
    }

    /**
     * Set up drawing variables and initialize the drawing canvas
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title must be removed before setContentView, which Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_image);

        da = DataAccess.getInstance();

        // binaryTag is dereferenced at once, so the starting intent must carry it under
        // BINARY_TAG.
        binaryTag = (BinaryTag) getIntent().getSerializableExtra(BINARY_TAG);
        path = Utilities.getImagePath(this, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true);

        notes = (EditText) findViewById(R.id.edit_text_container);
        if (binaryTag.getFfbd().getNotes() != null)
            notes.setText(binaryTag.getFfbd().getNotes());
        notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the notes field by touch also marks notes edited and turns the note
                // button into a save button.
                if (hasFocus) {
                    notesEdited = true;
                    buttonNoteImage.setImageResource(R.drawable.ic_save_mdgray);
                    buttonNoteText.setText(R.string.save);
                }

            }
        });
        previousWidth = 0;

        // Strokes are restored before setupDrawing, so it chooses edit mode and the next DrawView
        // reuses these lists.
        if (savedInstanceState != null) {
            allStrokes = (ArrayList<DrawView.Stroke>) savedInstanceState.getSerializable("allStrokes");
            activeStrokes = (HashMap<Integer, DrawView.Stroke>) savedInstanceState.getSerializable("activeStrokes");

            previousWidth = savedInstanceState.getInt("previousWidth");
            brushDialogShowing = savedInstanceState.getBoolean("brushDialogShowing");
        }

        setupDrawing();

        // Called on the UI thread, so the runnable executes at once. The temporary DrawView
        // supplies color and size for the reopened brush dialog before layout; initializeCanvas
        // replaces it once the layout listener runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (brushDialogShowing) {
                    drawView = new DrawView(EditImageActivity.this);
                    onClick(buttonEdit);
                    onClick(buttonBrush);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (brushDialog != null) {
            brushDialog.dismiss();
            brushDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The view's lists are the activity's own lists, saved with the measured width; nothing is
        // saved before the canvas exists.
        if (drawView != null) {
            outState.putSerializable("allStrokes", drawView.getAllStrokes());
            outState.putSerializable("activeStrokes", drawView.getActiveStrokes());
            outState.putInt("previousWidth", imageWidth);
        }
        outState.putBoolean("brushDialogShowing", brushDialogShowing);
    }

    @Override
    public void onSizeChanged(int newSize) {
        // Like onColorChanged, the size is stored through da and applied to strokes started later.
        da.setBrushSize(newSize);
        drawView.setStrokeWidth(newSize);
    }

    /**
     * Edit mode shows only brush, clear and save, and enables drawing.
     */
    public void setEditButtons() {
        buttonEdit.setVisibility(View.GONE);
        buttonNote.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
        buttonBrush.setVisibility(View.VISIBLE);
        buttonClear.setVisibility(View.VISIBLE);
        buttonSave.setVisibility(View.VISIBLE);
        allowDrawing = true;
    }

    /**
     * Main mode shows edit, note, delete and cancel, hides the drawing tools and disables drawing.
     */
    public void setMainButtons() {
        buttonEdit.setVisibility(View.VISIBLE);
        buttonNote.setVisibility(View.VISIBLE);
        buttonDelete.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
        buttonBrush.setVisibility(View.GONE);
        buttonClear.setVisibility(View.GONE);
        buttonSave.setVisibility(View.GONE);
        allowDrawing = false;
    }
}
