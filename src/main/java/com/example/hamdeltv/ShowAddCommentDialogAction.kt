/*
 * Sends the comment for the post on the IO dispatcher with the session's bearer token, then shows
 * a toast and closes the dialog.
 */
package com.example.hamdeltv

import android.app.Dialog
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ارسال نظر جدید در بک‌گراند */
class ShowAddCommentDialogAction(private val activity: DetailActivity, private val dialog: Dialog, private val postId: Int, private val content: String) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { ApiClient.getService(activity).sendComment("Bearer ${activity.session.getToken()}", PostCommentRequest(postId, content)) }
            Toast.makeText(activity, "ثبت شد", Toast.LENGTH_LONG).show()
            dialog.dismiss()
        } catch (e: Exception) { 
            // On failure the dialog stays open, so the comment can be sent again.
            Toast.makeText(activity, "خطا", Toast.LENGTH_SHORT).show() 
        }
    }
}
