/*
 * Renders a filled-in form as a single HTML document and writes it through an encrypting stream to
 * a file named after the form id. generateHTML walks the layout's pages and fields in order and
 * hands each field to the Context-taking writeField. That method turns the stored value into text
 * or markup and passes it to the low-level writeField, which wraps it in caption/value divs. The
 * small write*Start/write*End helpers must be called in matched pairs because each opens divs that
 * only its partner closes. For transfer forms, page-number bounds computed up front limit how many
 * pages are written, and transfer footers are added.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import app.ui.ids.errors.ErrorLogger;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.ui.view.CustomCurrencyField;
import com.sollaren.federal.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLGenerator {
    /**
     * Class-wide SLF4J logger used for the transfer page-bound debug line and for the errors
     * caught in generateHTML.
     */
    private static final Logger Log = LoggerFactory.getLogger(HTMLGenerator.class);

    /**
     * Divisor applied to each image's pixel size before it goes into the img height and width
     * attributes.
     */
    private static final int IMAGE_SCALE = 2;

    /**
     * Created lazily on the first image thumbnail read and then reused by every later call, across
     * documents.
     */
    private static EncryptDecrypt encryptDecrypt = null;

    /**
     * Returns only the generated file name, not a full path; the file lives in the directory from
     * Utilities.getFormHtmlPath. Returns null when the layout or data is missing, or when an
     * IOException, GeneralSecurityException or OutOfMemoryError occurs. Other runtime exceptions
     * are not caught here and reach the caller.
     */
    public static String generateHTML(Context con, String moduleHeader, long submittedTime, Form formLayout, FormData formData, TransferForm transferForm, long formId) {
        if (formLayout == null || formData == null) {
            return null;
        }

        try {
            // Built once per document and passed down so that every field shares the same
            // locale-aware formatters.
            Formatters formatters = new Formatters(con);
            IDataAccess dataAccess = DataAccess.getInstance();

            String accentColor = dataAccess.getAccentColor();
            // Keeps the first character and drops the next two, e.g. "#80123456" becomes
            // "#123456". The result becomes the page-divider colour in the CSS. A string shorter
            // than three characters makes substring throw, and that exception is not one of those
            // caught below.
            accentColor = accentColor.substring(0, 1) + accentColor.substring(3);

            // For transfer forms, maxPageNum is the index of the last page written before the loop
            // stops. It stays 0 for other forms, where it is never checked.
            int maxPageNum = 0;
            int lastReceivedTransferPagerNumber = 0;
            int prevVisibleTransferPointPageNumber;
            int nextVisibleTransferPointPageNumber = 0;

            if (formData.isTransfer()) {
                // A null transferForm gives -1 here, which later turns off the per-page transfer
                // footers.
                lastReceivedTransferPagerNumber = (transferForm != null) ? transferForm.getLastReceivedTransferPageNumber(formLayout, formData) : -1;
                nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(formLayout, formData, transferForm);
                prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(nextVisibleTransferPointPageNumber, formLayout, formData);

                boolean declineOrCancel = formData.isTransferDeclineOrCancel();
                if (!declineOrCancel) {
                    // In a normal transfer, output stops at the visible page just before the next
                    // transfer point. With no next transfer point, the -1 is replaced by the
                    // fallback below.
                    maxPageNum = (nextVisibleTransferPointPageNumber != -1) ? formData.findPreviousVisiblePageNumber(nextVisibleTransferPointPageNumber, formLayout.getPages()) : -1;
                } else {
                    // A cancel shows pages up to the last received transfer page. A decline
                    // instead stops before the previous transfer point.
                    if (formData.isTransferCancel()) {
                        maxPageNum = lastReceivedTransferPagerNumber;
                    } else {
                        maxPageNum = (prevVisibleTransferPointPageNumber != -1) ? formData.findPreviousVisiblePageNumber(prevVisibleTransferPointPageNumber, formLayout.getPages()) : -1;
                    }
                }
                // Fallback: the last visible page of the whole layout, found by searching back
                // from pages.size().
                if (maxPageNum == -1) {
                    maxPageNum = formData.findPreviousVisiblePageNumber(formLayout.getPages().size(), formLayout.getPages());
                }
                Log.debug("generateHTML(): lastReceivedTransferPagerNumber={}, prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}, maxPageNum={}",
                        lastReceivedTransferPagerNumber,
                        prevVisibleTransferPointPageNumber,
                        nextVisibleTransferPointPageNumber,
                        maxPageNum);
            }

            {
                File htmlPath = Utilities.getFormHtmlPath(con);
                // e.g. formId 42 gives "encrypted_42.html"; Locale.US keeps the digits in ASCII
                // whatever the device locale is.
                String htmlFilename = String.format(Locale.US, "%s%d%s", "encrypted_", formId, ".html");
                File file = new File(htmlPath, htmlFilename);
                FileOutputStream out = new FileOutputStream(file);
                BufferedWriter osw;
                // If the cipher stream cannot be set up, the raw file stream is closed here, since
                // no writer exists yet to close it. The exception is then rethrown to the outer
                // handlers.
                try {
                    osw = new BufferedWriter(new OutputStreamWriter(EncryptDecryptFactory.create().getCipherOutputStream(out)));
                } catch (GeneralSecurityException | IOException e) {
                    out.close();
                    throw e;
                }
                try {
                    writeFormStart(osw,
                            moduleHeader,
                            formatters.dateTimeFormatterLong.print(submittedTime),
                            accentColor);

                    // ix is the page's position in the layout. It also advances past hidden pages,
                    // so it stays aligned with the page list used for the transfer lookups below.
                    int ix = 0;
                    for (FormPage formPage : formLayout.getPages()) {
                        FormFieldData ffdPage = formData.findPageValue(formPage.getIndex());
                        // Hidden pages are skipped before the transfer-stop check, so a hidden
                        // page never ends the loop.
                        if (ffdPage != null && ffdPage.isHidden()) {
                            ++ix;
                            continue;
                        }
                        writePageStart(osw, formPage.getCaption());
                        for (FormField formField : formPage.getFields()) {
                            // Repeatable and Table fields keep their rows as separate stored
                            // items. They are rendered as a collapsible section with one sub-block
                            // per row.
                            if (formField.getControlType() == FieldControlType.Repeatable ||
                                    formField.getControlType() == FieldControlType.Table) {
                                FormFieldData ffd = formData.findFieldValue(formPage.getIndex(), formField.getIndex());
                                if (ffd != null && ffd.isHidden()) {
                                    continue;
                                }
                                // Rows are numbered from 1 to count. With zero rows, nothing is
                                // written for the field, not even its caption.
                                int count = dataAccess.getSectionFormItemsCount(formData.getFormHeaderId(), formPage.getIndex(), formField.getIndex());
                                if (count > 0) {
                                    // The section is rebuilt as a stand-alone form, and only its
                                    // first page is used for the row fields.
                                    Form sectionForm = Form.createFromSection(formPage.getIndex(), formField.getIndex(), formField.getSection(), formLayout, formData);
                                    writeSectionStart(osw, formField.getCaption(), false);
                                    for (int i = 1; i <= count; ++i) {
                                        FormData sectionData = dataAccess.getSectionFormItem(formData.getFormHeaderId(), formPage.getIndex(), formField.getIndex(), i);
                                        // copy control data from parent formData to sectionData
                                        sectionData.setTransfer(formData.getTransfer());
                                        sectionData.setFormHeaderId(formData.getFormHeaderId());

                                        // Each row's fields are looked up in sectionData under
                                        // container index 1, not under the parent page index.
                                        FormPage sectionPage = sectionForm.getPages().get(0);
                                        writeSectionRowStart(osw, i, count);
                                        int fpcSize = sectionPage.getFields().size();
                                        for (int idx = 0; idx < fpcSize; ++idx) {
                                            FormField fpcFormField = sectionPage.getFields().get(idx);
                                            // The divider is left off only after the last field of
                                            // the last row, because writeSectionEnd writes its own
                                            // field divider. Example with count 3 and 2 fields:
                                            // only row 3, idx 1 gets writeLine false.
                                            writeField(con, osw, fpcFormField, sectionData, 1, i != count || idx != (fpcSize - 1), formatters);
                                        }
                                        writeSectionRowEnd(osw);
                                    }
                                    writeSectionEnd(osw);
                                }
                            } else {
                                writeField(con, osw, formField, formData, formPage.getIndex(), true, formatters);
                            }
                        }

                        // Per-page transfer footers appear only on pages up to the last received
                        // transfer page. A footer is written only when the following layout page
                        // is a transfer page, so it marks where each hand-off happened.
                        if (transferForm != null && lastReceivedTransferPagerNumber > -1 && ix <= lastReceivedTransferPagerNumber) {
                            TransferSubmission transferSubmission = transferForm.getSubmissionForPage(formPage.getIndex(), ix, formLayout, formData);
                            boolean isNextTransferPage = (ix + 1) < formLayout.getPages().size() && formLayout.getPages().get(ix + 1).isTransferPage();
                            if (isNextTransferPage) {
                                writeTransferPageFooter(con, osw, formatters, transferForm, transferSubmission, formData, false);
                            }
                        }

                        writePageEnd(osw);

                        // The stop check runs after the page is closed, so the page at maxPageNum
                        // is still written in full.
                        if (formData.isTransfer() && ix >= maxPageNum) {
                            break;
                        }

                        ++ix;
                    }

                    if (formData.isTransfer()) {
                        // The final footer takes no submission. It describes the transfer's
                        // current action using formData's submitted time.
                        writeTransferPageFooter(con, osw, formatters, transferForm, null, formData, true);
                    }
                    writeFormEnd(osw);
                } finally {
                    // Closing the BufferedWriter also closes the cipher and file streams beneath
                    // it. The closing markup is therefore written even when a field throws
                    // part-way through.
                    osw.flush();
                    osw.close();
                }
                return htmlFilename;
            }
        } catch (IOException ioe) {
            Log.error("Error in generateHTML()", ioe);
            ErrorLogger.reporter.report(ioe);
        } catch (GeneralSecurityException gse) {
            Log.error("Error in generateHTML()", gse);
            ErrorLogger.reporter.report(gse);
        } catch (OutOfMemoryError e) {
            Log.error("Error in generateHTML()", e);
            ErrorLogger.reporter.report(e);
        }

        return null;
    }

    /**
     * Low-level writer for one field block. A null caption omits the caption div, and an empty
     * value omits the value div. A value flagged dangerousFieldValue is written without escaping,
     * because the callers that set the flag already built its markup and escaped the user text
     * inside it.
     */
    private static void writeField(BufferedWriter osw, String fieldName, String fieldValue, boolean writeLine, boolean useSmallFont, boolean dangerousFieldValue) throws IOException {
        osw.append("<div id='field'>");
        if (fieldName != null) {
            osw.append(String.format("<div class='field caption'>%s</div>", Html.escapeHtml(fieldName)));
        }

        if (!TextUtils.isEmpty(fieldValue)) {
            fieldValue = (!dangerousFieldValue) ? Html.escapeHtml(fieldValue) : (String) fieldValue;
            osw.append(String.format("<div class='field value'>%s</div>", fieldValue));
        }
        if (writeLine) {
            osw.append("<hr class='field-divider'>");
        }
        osw.append("</div>");
    }

    private static void writeFormEnd(BufferedWriter osw) throws IOException {
        osw.append("</body></html>");
    }

    /**
     * Writes the document head, all CSS and the module header. style is placed as-is into the
     * page-divider rule. The header is HTML-escaped, while the timestamp is the formatter's output
     * and is inserted as-is.
     */
    private static void writeFormStart(BufferedWriter osw, String formLayoutHeader, String formDataLastModified, String style) throws IOException {
        String html = "<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style type=\"text/css\">" +
                "body {" +
                "\tfont-family:Helvetica;" +
                "\tfont-size:12pt;" +
                "\twidth:100%;" +
                "\tmargin:0;" +
                "\tpadding:0;" +
                "}" +

                ".module-name {" +
                "\tcolor:#58595b;" +
                "\tpadding-left:4px;" +
                "\tfont-size:28px;" +
                "}" +

                ".timestamp {" +
                "\tcolor:darkgray;" +
                "\tpadding-left:4px;" +
                "\tfont-size:14px;" +
                "\tpadding-bottom:8px;" +
                "}" +

                "hr {" +
                "\tborder:0;" +
                "\twidth:98%;" +
                "}" +

                "hr.page-divider {" +
                "\tbackground-color: " + style + ";" +
                "\theight: 3px;" +
                "}" +

                "hr.field-divider {" +
                "\tbackground-color: #939598;" +
                "\theight: 1px;" +
                "}" +

                ".field {" +
                "\tpadding:4px 4px 4px 4px;" +
                "\tmargin:4px 4px 4px 4px;" +
                "\tmargin-bottom:4px;" +
                "\tcolor:#58595b;" +
                "\tfont-size:16px;" +
                "}" +

                ".caption {" +
                "\tbackground-color:lightgray;" +
                "}" +

                ".value {" +
                "\tbackground-color:white;" +
                "}" +

                ".transfer {" +
                "\tpadding:0px 0px 0px 0px;" +
                "\tmargin:0px 0px 2px 8px;" +
                "\tcolor:#58595b;" +
                "\tfont-size:16px;" +
                "\tbackground-color:white;" +
                "}" +

                ".transfer-bottom{" +
                "\tpadding:0px 0px 0px 0px;" +
                "\tmargin:0px 0px 8px 8px;" +
                "\tcolor:#58595b;" +
                "\tfont-size:16px;" +
                "\tbackground-color:white;" +
                "}" +

                ".space-top {" +
                "\theight:15px;" +
                "\tmargin-top: 0px;" +
                "}" +

                ".space-bottom {" +
                "\theight:15px;" +
                "\tmargin-bottom: 9px;" +
                "}" +

                ".page-header {" +
                "\tpadding:0px 4px;" +
                "\tmargin-left:4px;" +
                "\tmargin-right:4px;" +
                "\ttext-align:left;" +
                "\tfont-size:16px;" +
                "\tbackground-color:lightgray;" +
                "\tcolor:#58595b;" +
                "\tdisplay: block;" +
                "}" +

                ".repeatable-header {" +
                "\tfont-size: 16px;" +
                "\tpadding: 0px 4px;" +
                "\tmargin-left:4px;" +
                "\tmargin-right:4px;" +
                "\tbackground-color: #58595B;" +
                "\tcolor: white;" +
                "\tdisplay: block;" +
                "}" +

                ".row-header {" +
                "\tfont-size: 16px;" +
                "\tpadding:0px 4px;" +
                "\tmargin-left:4px;" +
                "\tmargin-right:4px;" +
                "\tbackground-color: #939598;" +
                "\tcolor: white;" +
                "\tdisplay: block;" +
                "}" +

                ".repeatable-rows, .row-fields, .page-fields {" +
                "\tdisplay: inline;" +
                "\tword-wrap: break-word;" +
                "}" +

                ".repeatable-checkbox:checked ~ .repeatable-rows {" +
                "\tdisplay: none;" +
                "}" +

                ".row-checkbox:checked ~ .row-fields {" +
                "\tdisplay: none;" +
                "}" +

                ".page-checkbox:checked ~ .page-fields {" +
                "\tdisplay: none;" +
                "}" +

                ".css-checkbox {" +
                "\tposition: absolute;" +
                "\tmargin:-15px 4px 4px 4px;" +
                "\twidth:48px;" +
                "\theight:48px;" +
                "\topacity: 0;" +
                "}" +

                ".label::before {" +
                "\tfont-family: Consolas, monaco, monospace;" +
                "\tfont-weight: bold;" +
                "\tfont-size: 12px;" +
                "\twidth:12px;" +
                "\tcontent: '-';" +
                "\tmargin-right: 8px;" +
                "\tbackground: white;" +
                "\tborder-radius: 50%;" +
                "\tpadding: 0px 4px;" +
                "}" +

                ".css-checkbox:checked ~ .label::before {" +
                "\tcontent: '+';" +
                "}" +

                ".repeatable-header::before {" +
                "\tcolor:#58595B;" +
                "}" +

                ".row-header::before {" +
                "\tcolor:#939598;" +
                "}" +

                ".page-header::before {" +
                "\tcolor:lightgray;" +
                "}" +

                "</style></head><body>";
        // The CSS above collapses a block with no script: a transparent checkbox lies over each
        // header, and when it is checked the sibling selector hides the following fields. The
        // label's ::before marker then switches from '-' to '+'.
        osw.append(String.format("%s<div class='module-name'>%s</div><div class='timestamp'>%s</div>",
                html,
                Html.escapeHtml(formLayoutHeader),
                formDataLastModified));
    }


    /**
     * Closes the page-fields and page divs opened by writePageStart.
     */
    private static void writePageEnd(BufferedWriter wr) throws IOException {
        wr.append("</div></div>");
    }

    /**
     * Pages start with the checkbox unchecked, so every page is expanded when the document is
     * opened.
     */
    private static void writePageStart(BufferedWriter wr, String pageCaption) throws IOException {
        wr.append("<div id='page'>")
                .append("<div class='page-header space-top'></div>")
                .append("<input type='checkbox' class='page-checkbox css-checkbox'>")
                .append(String.format("<label class='label page-header'>%s</label>", Html.escapeHtml(pageCaption)))
                .append("<div class='page-header space-bottom'></div>")
                .append("<hr class='page-divider'>")
                .append("<div class='page-fields'>");
    }

    /**
     * Closes the repeatable-rows div, adds a field divider and then closes the outer section div
     * opened by writeSectionStart.
     */
    private static void writeSectionEnd(BufferedWriter wr) throws IOException {
        wr.append("</div><hr class='field-divider'></div>");
    }

    /**
     * Closes the row-fields and row divs opened by writeSectionRowStart.
     */
    private static void writeSectionRowEnd(BufferedWriter wr) throws IOException {
        wr.append("</div></div>");
    }

    /**
     * Rows start checked, so each row appears collapsed under a header like "2 of 5".
     */
    private static void writeSectionRowStart(BufferedWriter wr, int rowNum, int rowCount) throws IOException {
        wr.append(String.format(Locale.US, "<div id='row-%d'>", rowNum))
                .append("<div class='row-header space-top'></div>")
                .append("<input type='checkbox' class='row-checkbox css-checkbox' checked>")
                .append(String.format(Locale.US, "<label class='label row-header'>%d of %d</label>", rowNum, rowCount))
                .append("<div class='row-header space-bottom'></div>")
                .append("<div class='row-fields'>");
    }

    /**
     * isChecked controls whether the whole section starts collapsed. Table and repeatable sections
     * start expanded, while multi-entry scan lists start collapsed.
     */
    private static void writeSectionStart(BufferedWriter wr, String caption, boolean isChecked) throws IOException {
        wr.append("<div id='field' class='repeatable'>")
                .append("<div class='repeatable-header space-top'></div>");
        if (isChecked) {
            wr.append("<input type='checkbox' class='repeatable-checkbox css-checkbox' checked>");
        } else {
            wr.append("<input type='checkbox' class='repeatable-checkbox css-checkbox'>");
        }
        wr.append(String.format("<label class='label repeatable-header'>%s</label>", Html.escapeHtml(caption)))
                .append("<div class='repeatable-header space-bottom'></div>")
                .append("<div class='repeatable-rows'>");
    }

    /**
     * With isFinal false, transferSubmission must not be null because it is dereferenced directly.
     * With isFinal true it is ignored, and the label and time come from TransferExtraInfo and
     * formData. Notes are added only for a decline or cancel, and only the notes text is
     * HTML-escaped.
     */
    private static void writeTransferPageFooter(Context con, BufferedWriter wr, Formatters formatters, TransferForm transferForm, TransferSubmission transferSubmission, FormData formData, boolean isFinal) throws IOException {
        wr.append("<div id='transferPageFooter'>");
        if (!isFinal) {
            wr.append(String.format("<div class='transfer'>%s</div>", transferSubmission.getTransferStatusLabel(con)))
                    .append(String.format("<div class='transfer-bottom'>%s</div>", formatters.dateTimeFormatterLong.print(transferSubmission.getSubmitted())));
        } else {
            TransferExtraInfo transferExtraInfo = TransferExtraInfo.create(con, transferForm, formData);
            wr.append(String.format("<div class='transfer'>%s</div>", transferExtraInfo.getActionLabel()))
                    .append(String.format("<div class='transfer-bottom'>%s</div>", formatters.dateTimeFormatterLong.print(formData.getSubmitted().getTime())));
            if (transferExtraInfo.getDeclineOrCancel()) {
                // with notes
                wr.append(String.format("<div class='transfer'>%s</div>", con.getResources().getString(R.string.notes)))
                        .append(String.format("<div class='transfer'>%s</div>", Html.escapeHtml(formData.getTransfer().getNotes())));
            }
        }
        wr.append("</div>");
    }

    /*
     * Write a form field as HTML
     */
    private static void writeField(Context con, BufferedWriter osw, FormField formField, FormData formData, int containerIndex, boolean writeLine, Formatters formatters) throws IOException, GeneralSecurityException {
        // Each branch below either returns early or ends with exactly one low-level writeField
        // call. Scan, audio and image fields read every stored instance, while the other types
        // read a single value.
        StringBuilder fieldText = new StringBuilder();
        if (formField.getControlType() == FieldControlType.Scan) {
            List<FormFieldData> ffds = formData.findInstanceFieldValues(containerIndex, formField.getIndex());
            if (ffds != null && ffds.size() > 0) {
                FormFieldData ffd = ffds.get(0);
                // Visibility comes from the first instance only, so hiding it hides every entry of
                // the field.
                if (ffd.isHidden()) {
                    return;
                }
                // A field limited to one entry prints its single scan value. Any other limit
                // produces a collapsed section with one caption-less block per non-null scan.
                if (formField.getEntryLimit() == 1) {
                    FormFieldScanData scanData = (FormFieldScanData) ffd.getValue();
                    if (scanData != null) {
                        fieldText.append(scanData.getScanValue());
                    }
                    writeField(osw, formField.getCaption(), fieldText.toString(), writeLine, false, false);
                } else {
                    writeSectionStart(osw, formField.getCaption(), true);
                    for (int index = 0; index < ffds.size(); ++index) {
                        FormFieldData instance = ffds.get(index);
                        FormFieldScanData value = (FormFieldScanData) instance.getValue();
                        if (value != null) {
                            fieldText.append(value.getScanValue());
                            writeField(osw, null, fieldText.toString(), writeLine, false, false);
                            // The buffer is cleared after each entry so that the scans are not
                            // concatenated.
                            fieldText.setLength(0);
                        }
                    }
                    writeSectionEnd(osw);
                }
            }
            return;
        }

        if (formField.getControlType() == FieldControlType.Audio) {
            List<FormFieldData> ffds = formData.findInstanceFieldValues(containerIndex, formField.getIndex());
            if (ffds != null && ffds.size() > 0) {
                FormFieldData ffd = ffds.get(0);
                if (ffd.isHidden()) {
                    return;
                }
                // The first instance is cast without a null check. Minutes and seconds come from
                // integer division, e.g. 125 seconds gives "Audio duration 02:05".
                FormFieldBinaryData ffbd = (FormFieldBinaryData) ffd.getValue();
                int min = ffbd.getDurationSeconds() / 60;
                int sec = ffbd.getDurationSeconds() % 60;
                fieldText.append(String.format(Locale.US, "Audio duration %02d:%02d", min, sec));
                writeField(osw, formField.getCaption(), fieldText.toString(), writeLine, false, false);
            }
            return;
        }

        if (formField.getControlType() == FieldControlType.Camera ||
                formField.getControlType() == FieldControlType.Signature ||
                formField.getControlType() == FieldControlType.Drawing) {
            List<FormFieldData> ffds = formData.findInstanceFieldValues(containerIndex, formField.getIndex());
            if (ffds != null && ffds.size() > 0) {
                StringBuilder sb = new StringBuilder();
                boolean isImageAvailable = false;

                // Instances that are hidden, null or have no binary id are skipped one by one, so
                // a field can show some of its images and not others.
                for (int index = 0; index < ffds.size(); ++index) {
                    FormFieldData ffd = ffds.get(index);
                    if (ffd == null || ffd.isHidden()) {
                        continue;
                    }

                    FormFieldBinaryData binData = (FormFieldBinaryData) ffd.getValue();
                    if (binData != null && !TextUtils.isEmpty(binData.getId())) {
                        String thumbnailPath = Utilities.getThumbnailPath(con, String.valueOf(formData.getFormHeaderId()), binData.getId(), false, true);
                        if (encryptDecrypt == null) {
                            encryptDecrypt = EncryptDecryptFactory.create();
                        }
                        byte[] bytes = encryptDecrypt.readEncryptedFileAsByteArray(thumbnailPath);
                        int height = 0;
                        int width = 0;

                        if (bytes != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bounds-only decoding fills in the width and height without
                            // allocating pixel memory for the image.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                            height = options.outHeight;
                            width = options.outWidth;
                        } else if (formData.isTransfer()) {
                            // missing attachment, show a placeholder image instead
                            Bitmap bitmap = Utilities.getBitmapFromVectorDrawable(con, R.drawable.ic_missing_image_blue_50w, true);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                            height = bitmap.getHeight();
                            width = bitmap.getWidth();
                            bitmap.recycle();
                            bytes = baos.toByteArray();
                        }

                        if (bytes != null) {
                            String base64Image = Base64.encodeToString(bytes, Base64.DEFAULT);

                            sb.append("<div id='image'><img ");

                            sb.append("height='");
                            // Sizes are divided by IMAGE_SCALE, e.g. a 640x480 thumbnail is shown
                            // at width 320 and height 240. The data URI always declares JPEG.
                            sb.append(height / IMAGE_SCALE);
                            sb.append("' ");

                            sb.append("width='");
                            sb.append(width / IMAGE_SCALE);
                            sb.append("' ");

                            sb.append("src='data:image/jpeg;base64,");
                            sb.append(base64Image);
                            sb.append("'>");

                            if (!TextUtils.isEmpty(binData.getNotes())) {
                                // Notes are escaped here because the whole block is later written
                                // with escaping turned off.
                                sb.append("<br clear=both>").append(Html.escapeHtml(binData.getNotes()));
                            }
                            sb.append("</div><br clear=both>");
                            isImageAvailable = true;
                        }
                    }
                }
                // The caption is written only when at least one image was produced, so a field
                // with only missing images leaves no trace.
                if (isImageAvailable) {
                    writeField(osw, formField.getCaption(), sb.toString(), writeLine, false, true);
                }
            }
            return;
        }

        FormFieldData ffd = formData.findFieldValue(containerIndex, formField.getIndex());
        if (ffd == null || ffd.isHidden()) {
            return;
        }

        // A field with neither a single value nor a value list is skipped, except for Label, which
        // is written with its caption alone.
        if (formField.getControlType() != FieldControlType.Label && ffd.getValue() == null && ffd.getValues() == null) {
            return;
        }

        boolean dangerousFieldValue = false;
        switch (formField.getControlType()) {
            case TextBox:
                fieldText.append((String) ffd.getValue());
                break;
            case Phone:
                String value = null;
                if (ffd != null) {
                    value = String.valueOf(ffd.getValue());
                }
                if (value == null) {
                    return;
                }
                // US numbers are reformatted by PhoneNumberUtils.formatNumber, and International
                // numbers are written unchanged. Any other format appends nothing, so only the
                // caption is written.
                switch (formField.getPhoneFormat()) {
                    case US:
                        value = PhoneNumberUtils.formatNumber(value);
                        fieldText.append(value);
                        break;
                    case International:
                        fieldText.append(value);
                        break;
                }
                break;
            case Number:
                switch (formField.getDataType()) {
                    case Currency:
                        // Currency values go through the same formatter as the on-screen currency
                        // field, so the HTML matches what the user saw.
                        String currencyString = CustomCurrencyField.formatCurrency(ffd.getValue(), formField, null);
                        fieldText.append(currencyString);
                        break;
                    default:
                        fieldText.append(String.valueOf(ffd.getValue()));
                        break;
                }
                break;
            case DateTime:
                String value2 = String.valueOf(ffd.getValue());
                DateTimeFormatter dateTimeFormatter = null;
                // The display formatter follows the field's format setting. A format other than
                // these three skips the field entirely.
                switch (formField.getDateTimeFormat()) {
                    case Time:
                        dateTimeFormatter = formatters.timeFormatter;
                        break;
                    case Date:
                        dateTimeFormatter = formatters.dateFormatter;
                        break;
                    case DateTime:
                        dateTimeFormatter = formatters.dateTimeFormatter;
                        break;
                }
                if (dateTimeFormatter == null) {
                    return;
                }
                DateTime dateTime;
                // The stored text is parsed by trying three formats in turn: local ISO with no
                // offset, ISO with an offset and no millis, then a bare 24-hour time such as
                // "14:30:00". If the last attempt also fails, its IllegalArgumentException escapes
                // generateHTML, which does not catch it.
                try {
                    dateTime = formatters.dateTimeFormatterISONoTz.parseDateTime(value2);
                } catch (IllegalArgumentException e) {
                    try {
                        dateTime = formatters.dateTimeFormatterISO.parseDateTime(value2);
                    } catch (IllegalArgumentException e2) {
                        dateTime = formatters.timeFormatter24.parseDateTime(value2);
                    }
                }
                String dateTimeText = dateTimeFormatter.print(dateTime.getMillis());
                fieldText.append(dateTimeText);
                break;
            case RadioButton:
                // Renders a read-only checked radio button followed by the escaped lookup label
                // for the value's string key. Its markup must survive, so dangerousFieldValue is
                // set.
                fieldText.append(String.format("<input type=radio onclick=\"return false;\" onkeydown=\"return false;\" CHECKED> %s<br>",
                        (ffd.getValue() != null) ? Html.escapeHtml(
                                (formField.getLookupValues() != null) ? formField.getLookupValues().get(ffd.getValue().toString()) : ffd.getValue().toString()) : ""));
                dangerousFieldValue = true;
                break;
            case CheckBox:
                // One read-only checked box is written per selected value. The lookup here uses
                // the value object itself as the key, not its string form.
                for (Object o : ffd.getValues()) {
                    fieldText.append(String.format("<input type=checkbox onclick=\"return false;\" onkeydown=\"return false;\" CHECKED> %s<br>",
                            (o != null) ? Html.escapeHtml((formField.getLookupValues() != null) ? formField.getLookupValues().get(o) : o.toString()) : ""));
                    dangerousFieldValue = true;
                }
                break;
            case StaticDropDown:
                if (ffd.getValue() != null) {
                    if (formField.getLookupValues() != null) {
                        // Static lists look up by the value's string form, and dynamic lists below
                        // look up by the value object. The raw value is shown when no lookup table
                        // is loaded.
                        fieldText.append(formField.getLookupValues().get(ffd.getValue().toString()));
                    } else // fall back if we don't have the lookupValues populated
                    {
                        if (ffd.getValue() != null) {
                            fieldText.append(ffd.getValue().toString());
                        }
                    }
                }
                break;
            case DynamicDropDown:
                if (ffd.getValue() != null) {
                    if (formField.getLookupValues() != null) {
                        fieldText.append(formField.getLookupValues().get(ffd.getValue()));
                    } else {
                        if (ffd.getValue() != null) {
                            fieldText.append(ffd.getValue().toString());
                        }
                    }
                }
                break;
            // Labels carry no value, so only the caption is written; they are the only type that
            // passes useSmallFont as true.
            case Label:
                break;
            case Email:
                // A value list takes priority over a single value. Every entry is followed by ";
                // ", e.g. ["a","b"] gives "a; b; ".
                if (ffd.getValues() != null) {
                    for (String s : (List<String>) (List) ffd.getValues()) {
                        fieldText.append(s).append("; ");
                    }
                } else if (ffd.getValue() != null) {
                    fieldText.append((String) ffd.getValue());
                }
                break;
            default:
                // Types not listed above are assumed to store a String; any other stored type
                // makes this cast throw.
                fieldText.append((String) ffd.getValue());
                break;
        }
        writeField(osw, formField.getCaption(), fieldText.toString(), writeLine, formField.getControlType() == FieldControlType.Label, dangerousFieldValue);
    }

    /**
     * Holds the display formatters built through DateTimeFormatHelper from the Context, together
     * with fixed-pattern parsers for the stored date and time texts.
     */
    private static class Formatters {
        private DateTimeFormatter dateTimeFormatterLong;
        private DateTimeFormatter dateTimeFormatterISONoTz;
        private DateTimeFormatter dateTimeFormatterISO;
        private DateTimeFormatter dateTimeFormatter;
        private DateTimeFormatter dateFormatter;
        private DateTimeFormatter timeFormatter;
        private DateTimeFormatter timeFormatter24;

        Formatters(Context c) {
            this.dateTimeFormatterLong = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(c);
            // Parsers for stored values use fixed patterns, so parsing does not depend on the
            // device locale; only the display formatters do.
            this.dateTimeFormatterISONoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
            this.dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis(); // used for field data
            this.dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(c);
            this.dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(c);
            this.timeFormatter24 = DateTimeFormat.forPattern("HH:mm:ss");
            this.timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(c);
        }
    }
}
