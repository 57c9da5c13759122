/*
 * The share dialog: the text to share with its remaining-character count, and send and cancel buttons.
 * It talks to ShareDialogManager only through that manager's ShareDialogViewModel in the activity: typing asks for the
 * count, send hands the content over and waits for the send result, and the dialog closes with the
 * result (cancel, back or a touch outside gives USER_CANCELLED).
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError

class ShareDialogParams(val title: String, val text: String, val maxCharCount: Int)

class ShareDialogContent(val text: String)

class ShareDialogViewModel : ViewModel() {
    private val result = MutableLiveData<Result<String>>()
    private val send = MutableLiveData<ShareDialogContent>()
    private val textChanged = MutableLiveData<Pair<String, Int>>()
    internal val sendResult = MutableLiveData<Result<String>>()
    internal val remainingCharCount = MutableLiveData<Int>()

    private fun <T> LiveData<T>.observeBy(owner: LifecycleOwner, observer: (T) -> Unit) = observe(owner) { observer(it) }

    fun observeResult(owner: LifecycleOwner, observer: (Result<String>) -> Unit) = result.observeBy(owner, observer)

    fun observeSend(owner: LifecycleOwner, observer: (ShareDialogContent) -> Unit) = send.observeBy(owner, observer)

    fun observeTextChanged(owner: LifecycleOwner, observer: (Pair<String, Int>) -> Unit) = textChanged.observeBy(owner, observer)

    // Kept until the open dialog takes it, also while the game is in the background; a later dialog starts without it
    fun setSendResult(result: Result<String>) {
        sendResult.value = result
    }

    fun setRemainingCharCount(count: Int) {
        remainingCharCount.value = count
    }

    internal fun send(content: ShareDialogContent) {
        send.value = content
    }

    internal fun textChanged(text: String, maxChar: Int) {
        textChanged.value = text to maxChar
    }

    internal fun finish(result: Result<String>) {
        this.result.value = result
    }

    companion object {
        /** Each manager has its own view model in the activity, so no other manager sees its dialog's events. */
        fun of(activity: FragmentActivity, managerKey: String?) =
            ViewModelProvider(activity).get("$KEY_PREFIX$managerKey", ShareDialogViewModel::class.java)

        private val KEY_PREFIX = ShareDialogViewModel::class.java.name + ":"
    }
}

class ShareDialog : DialogFragment() {
    private var params: ShareDialogParams? = null

    private val vm by lazy { ShareDialogViewModel.of(requireActivity(), requireArguments().getString(KEY_MANAGER)) }

    fun setParams(params: ShareDialogParams) = apply { this.params = params }

    /** The view model of the manager that shows this dialog (ShareDialogManager.key). */
    fun setManager(key: String) = apply { arguments = Bundle().apply { putString(KEY_MANAGER, key) } }

    fun show(activity: FragmentActivity) = show(activity.supportFragmentManager, TAG)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val params = params ?: return null.also { dismissAllowingStateLoss() }
        val root = inflater.inflate(R.layout.msdk_share_dialog, container, false)
        val text = root.requireViewById<EditText>(R.id.msdk_share_text)
        val count = root.requireViewById<TextView>(R.id.msdk_share_count)
        val send = root.requireViewById<Button>(R.id.msdk_share_send)
        root.requireViewById<TextView>(R.id.msdk_share_title).text = params.title
        vm.remainingCharCount.observe(viewLifecycleOwner) {
            count.text = it.toString()
            send.isEnabled = it >= 0
        }
        vm.sendResult.value = null
        vm.sendResult.observe(viewLifecycleOwner) { it?.let { vm.sendResult.value = null; close(it) } }
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = vm.textChanged(s.toString(), params.maxCharCount)
        })
        text.setText(params.text)
        send.setOnClickListener {
            send.isEnabled = false
            vm.send(ShareDialogContent(text.text.toString()))
        }
        root.requireViewById<Button>(R.id.msdk_share_cancel).setOnClickListener { close(Result.Failure(CommonError.USER_CANCELLED)) }
        return root
    }

    // Back and touches outside cancel the dialog; close's dismiss does not come here, so each result is reported once
    override fun onCancel(dialog: DialogInterface) = vm.finish(Result.Failure(CommonError.USER_CANCELLED))

    private fun close(result: Result<String>) {
        vm.finish(result)
        dismissAllowingStateLoss()
    }

    private companion object {
        const val TAG = "msdk_share_dialog"
        const val KEY_MANAGER = "msdk_share_manager"
    }
}
