/*
 * Shows a searchable list of key/value choices passed in encrypted form, and reports the user's
 * choice back through a local broadcast. The launching intent carries an encrypted title and an
 * encrypted data string; one EncryptDecrypt instance decrypts both. The data is parsed into an
 * ordered map and handed to CustomDropDownSearchAdapter, and each edit of the search field is
 * forwarded to the adapter's filter. A tapped row arrives in onClick, which broadcasts the
 * selected key and value and finishes, while Back or the home button broadcasts only a closed
 * flag. Receivers read the result with the companion helpers.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory
import com.sollaren.customappbuilder.ui.adapter.CustomDropDownSearchAdapter
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.slf4j.LoggerFactory

class DropDownSearchActivity: BaseActionBarActivity(), CustomDropDownSearchAdapter.ClickListener {

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        setContentView(R.layout.activity_drop_down_search)

        Utilities.setTheme(this)

        val encryptDecrypt = EncryptDecryptFactory.create()

        if (intent.hasExtra(TITLE)) {
            // A missing extra becomes an empty string, which decryptString logs and returns
            // unchanged, giving an empty title.
            val title = decryptString(intent.getStringExtra(TITLE) ?: "", encryptDecrypt)
            Utilities.setTitle(this, title)
        }

        viewManager = LinearLayoutManager(this)
        recyclerView = (findViewById<RecyclerView>(R.id.activityDropDownList)).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
        }
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(this, R.drawable.list_row_divider)?.let { drawable ->
            dividerItemDecoration.setDrawable(drawable)
        }
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Without this extra no adapter is set and no search listener is attached, so the list
        // stays empty and the lateinit viewAdapter is never read.
        if (intent.hasExtra(DATA)) {
            val decryptedData = decryptString(intent.getStringExtra(DATA) ?: "", encryptDecrypt)
            // Data is a comma-separated list of key=value pairs with URI-encoded values
            val items = linkedMapOf<String, String>()
            // For example "1=New%20York,2=Ohio" gives {"1" to "New York", "2" to "Ohio"} in that
            // order, since linkedMapOf keeps insertion order; empty records, such as one left by a
            // trailing comma, are skipped.
            decryptedData.split(',').forEach { record ->
                if (record.isNotEmpty()) {
                    val values = record.split("=")
                    /**
                     * A repeated key overwrites the earlier value but keeps the key's first
                     * position in the map.
                     */
                    items[values[0]] = Uri.decode(values[1])
                }
            }
            // Inflated against the list only for layout parameters and not attached; the adapter
            // receives it to use as its empty message.
            val emptyView = getEmptyListView(this, recyclerView)
            viewAdapter = CustomDropDownSearchAdapter(this, items, this, emptyView)
            recyclerView.adapter = viewAdapter

            // Attached only after viewAdapter is assigned, so the cast in onTextChanged always has
            // an adapter to cast.
            findViewById<EditText>(ViewIds.activityDropDownSearch).addTextChangedListener(object: TextWatcher {
                // The whole current text is passed on each change, so the filter always sees the
                // full query rather than the single edit.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    (viewAdapter as CustomDropDownSearchAdapter).filter.filter(s.toString())
                }

                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

            })
        }
    }

    /**
     * Returns the decrypted text, or an empty string when the input is empty, when decryption
     * yields null or empty, or when one of the listed crypto, key store or argument exceptions is
     * thrown; each of these cases is logged. Other exception types are not caught here and reach
     * the caller.
     */
    private fun decryptString(encryptedData: String, encryptDecrypt: EncryptDecrypt): String {
        var decrypted = ""
        try {
            if (encryptedData.isEmpty()) Log.error("decryptString(): Encrypted data is empty")
            else {
                decrypted = encryptDecrypt.decryptFromBase64String(encryptedData)
                    ?: ""
                if (decrypted.isEmpty()) Log.error("decryptString(): Decrypted data is empty")
            }
        } catch (e: IllegalArgumentException) {
            Log.error("decryptString(): ", e)
        } catch (e: NoSuchAlgorithmException) {
            Log.error("decryptString(): ", e)
        } catch (e: NoSuchPaddingException) {
            Log.error("decryptString(): ", e)
        } catch (e: InvalidAlgorithmParameterException) {
            Log.error("decryptString(): ", e)
        } catch (e: InvalidKeyException) {
            Log.error("decryptString(): ", e)
        } catch (e: KeyStoreException) {
            Log.error("decryptString(): ", e)
        } catch (e: CertificateException) {
            Log.error("decryptString(): ", e)
        } catch (e: IOException) {
            Log.error("decryptString(): ", e)
        } catch (e: NoSuchProviderException) {
            Log.error("decryptString(): ", e)
        } catch (e: UnrecoverableEntryException) {
            Log.error("decryptString(): ", e)
        } catch (e: BadPaddingException) {
            Log.error("decryptString(): ", e)
        } catch (e: IllegalBlockSizeException) {
            Log.error("decryptString(): ", e)
        }
        return decrypted
    }

    /**
     * Cancelling sends only the closed flag, so isSearchClosed is true for receivers and the key
     * and value helpers return empty strings.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        sendBroadcast("", "", true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up button goes through onBackPressed so it also sends the closed broadcast.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * attachToRoot is false, so the parent only supplies layout parameters; the cast requires the
     * layout's root to be a TextView.
     */
    private fun getEmptyListView(context: Context, parent: ViewGroup): TextView {
        return LayoutInflater.from(context)
            .inflate(R.layout.custom_list_empty_message, parent, false) as TextView
    }

    /**
     * Exactly one result form is sent: either SEARCH_CLOSED alone or SELECTED_KEY with
     * SELECTED_VALUE. LocalBroadcastManager delivers it only to receivers registered in this
     * process for DROP_DOWN_BROADCAST.
     */
    private fun sendBroadcast(key: String = "", value: String="", searchClosed: Boolean=false) {
        val intent = Intent(DROP_DOWN_BROADCAST)
        if (searchClosed) intent.putExtra(SEARCH_CLOSED, true)
        else {
            intent.putExtra(SELECTED_KEY, key)
            intent.putExtra(SELECTED_VALUE, value)
        }
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(intent)
    }

    /**
     * A null key or value is sent as an empty string, and finish() here does not pass through
     * onBackPressed, so a selection never also sends the closed flag.
     */
    override fun onClick(key: String?, value: String?) {
        sendBroadcast(key ?: "", value ?: "")
        finish()
    }

    companion object {
        private val Log = LoggerFactory.getLogger(DropDownSearchActivity::class.java)

        const val DROP_DOWN_BROADCAST = "com.sollaren.customappbuilder.DROP_DOWN_BROADCAST"
        const val SEARCH_CLOSED = "search_closed"
        const val SELECTED_KEY = "selected_key"
        const val SELECTED_VALUE = "selected_value"
        const val DATA = "data"
        const val TITLE = "title"

        @JvmStatic
        fun isSearchClosed(intent: Intent): Boolean {
            return intent.hasExtra(SEARCH_CLOSED)
        }

        /**
         * Returns an empty string when the broadcast carries no key, as a closed broadcast does.
         */
        @JvmStatic
        fun getSelectedKey(intent: Intent): String {
            return intent.getStringExtra(SELECTED_KEY) ?: ""
        }

        @JvmStatic
        fun getSelectedValue(intent: Intent): String {
            return intent.getStringExtra(SELECTED_VALUE) ?: ""
        }
    }
}
