/*
 * Part of the stand-ins for the Stone terminal's apps (a device, which can't be had here): each one
 * is opened with a deep link, answers with its return deep link and closes.
 */
package stubs.terminal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

abstract class AppDoTerminal(private val responder: (Uri) -> Uri?) : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.data?.let(responder)?.let { retorno ->
            startActivity(Intent(Intent.ACTION_VIEW, retorno).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }
}
