/*
 * Bundles the form dialog's Wi-Fi, login, password and spinner views, plus the option list, with
 * the activity so a button click can be handed to MainActivity.handleDialogClick. The listener
 * keeps no state beyond these references.
 */
package com.example.barrierv2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

// Hands the dialog's input views over to the activity when a dialog button is clicked.
class FormDialogClickListener(
    private val wifi1: EditText,
    private val wifi1Password: EditText,
    private val wifi2: EditText,
    private val wifi2Password: EditText,
    private val options: Array<String>,
    private val spinner: Spinner,
    private val login1: EditText,
    private val password1: EditText,
    private val login2: EditText,
    private val password2: EditText,
    private val activity: MainActivity,
) : DialogInterface.OnClickListener {
    /**
     * Every click, whichever button, forwards all references with the dialog and the button index,
     * so handleDialogClick alone tells the buttons apart.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        MainActivity.handleDialogClick(
            wifi1,
            wifi1Password,
            wifi2,
            wifi2Password,
            options,
            spinner,
            login1,
            password1,
            login2,
            password2,
            activity,
            dialog,
            which
        )
    }
}
