/*
 * Runs showSetupInvalidateCompany on every text change, passing the same captured views, flags and
 * platform mode each time. The Ref boxes are shared with whoever created the watcher, so changes
 * to the verified company or the resolving and busy flags are seen by each call. Only
 * onTextChanged acts, and the before and after callbacks do nothing.
 */
package com.lormetia.medicos

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SetupTextWatcher(
    private val activity: MainActivity,
    private val verifiedCompany: Ref.ObjectRef<ClientCompany>,
    private val resolving: Ref.BooleanRef,
    private val busy: Ref.BooleanRef,
    private val password: EditText,
    private val reveal: Button,
    private val error: TextView,
    private val clientField: LinearLayout,
    private val platformMode: Boolean,
    private val verified: LinearLayout,
    private val credentials: LinearLayout,
    private val submit: Button,
    private val client: EditText,
    private val server: EditText,
    private val phone: EditText,
    private val changeCompany: Button,
    private val continueButton: Button,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * TextWatcher also fires for programmatic setText, so this runs for those edits as well as
     * typing.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        showSetupInvalidateCompany(
            activity,
            verifiedCompany,
            resolving,
            busy,
            password,
            reveal,
            error,
            clientField,
            platformMode,
            verified,
            credentials,
            submit,
            client,
            server,
            phone,
            changeCompany,
            continueButton,
        )

    override fun afterTextChanged(s: Editable?) = Unit
}
