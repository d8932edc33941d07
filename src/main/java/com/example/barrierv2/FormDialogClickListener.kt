package com.example.barrierv2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner

// Hands the dialog's input views over to the activity when a dialog button is clicked.
class FormDialogClickListener(
    private val editText0: EditText,
    private val editText1: EditText,
    private val editText2: EditText,
    private val editText3: EditText,
    private val options: Array<String>,
    private val spinner: Spinner,
    private val editText4: EditText,
    private val editText5: EditText,
    private val editText6: EditText,
    private val editText7: EditText,
    private val activity: MainActivity,
) : DialogInterface.OnClickListener {
    /**
     * The same views and array are handed on at each click, so any input typed after construction
     * is still visible to handleDialogClick.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The button code in which is passed on unchanged, so handleDialogClick must tell the
        // buttons apart.
        MainActivity.handleDialogClick(
            this.editText0,
            this.editText1,
            this.editText2,
            this.editText3,
            this.options,
            this.spinner,
            this.editText4,
            this.editText5,
            this.editText6,
            this.editText7,
            this.activity,
            dialog,
            which
        )
    }
}
