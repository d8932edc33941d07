/*
 * Drives a home-screen widget whose button sends a broadcast back to this same provider, which
 * asks the server to open the barrier and reports the outcome in the widget's status text and a
 * toast. onUpdate binds the button and sets the idle status, onReceive filters for ACTION_OPEN and
 * hands off to handleOpen on a background coroutine, and handleOpen either sends the user to
 * MainActivity when no token is stored or posts the open request and maps the response code to
 * messages. The public companion helpers let other code push status text to every instance or
 * request a full rebuild.
 */
package com.example.barrierv2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class BarrierWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_barrier_v2)

            // A per-widget data URI plus widgetId as the request code keep each instance's
            // PendingIntent distinct, so FLAG_UPDATE_CURRENT for one widget does not overwrite
            // another's.
            val intent = Intent(context, BarrierWidgetProvider::class.java).apply {
                action = ACTION_OPEN
                data = Uri.parse("barrier://widget/open/$widgetId")
            }
            val pending = PendingIntent.getBroadcast(
                context,
                widgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            views.setOnClickPendingIntent(R.id.widgetButton, pending)
            // The idle status depends only on whether a token exists; the same check is repeated
            // for the delayed reset in handleOpen.
            views.setTextViewText(R.id.widgetStatus, if (Session.token(context).isNullOrBlank()) "Войдите в приложение" else "Готов к открытию")
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call still routes standard widget broadcasts, such as the APPWIDGET_UPDATE
        // sent by refreshAll, to onUpdate before the action filter.
        super.onReceive(context, intent)
        if (intent.action != ACTION_OPEN) return

        // goAsync() keeps the receiver alive while the request runs on the IO dispatcher.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The application context is used because handleOpen keeps using it after
                // onReceive returns, including in the 4-second delayed reset.
                handleOpen(context.applicationContext)
            } finally {
                // Being in finally, finish runs even when handleOpen throws, so the held broadcast
                // is released either way.
                pending.finish()
            }
        }
    }

    private fun handleOpen(context: Context) {
        if (Session.token(context).isNullOrBlank()) {
            val launch = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(launch)
            toast(context, "Сначала войдите в приложение")
            renderText(context, "Войдите в приложение")
            return
        }

        renderText(context, "Открываю…")
        val result = Api.post(context, "/api/user/open", JSONObject().put("source", "widget_v2"))
        // The session is cleared before the messages are built, so the delayed reset below then
        // shows the login prompt.
        if (result.code == 401) Session.logout(context)
        // The toast carries the server's error text for 403 and other failures, while the widget
        // gets a short fixed label; for example code 403 toasts result.error() but the widget
        // reads as access denied.
        val message = when {
            result.ok -> "Шлагбаум открывается ✅"
            result.code == 403 -> result.error()
            result.code == 401 -> "Сессия сброшена, войдите снова"
            else -> result.error()
        }
        val widgetMessage = when {
            result.ok -> "Открыто ✅"
            result.code == 403 -> "Доступ запрещён"
            result.code == 401 -> "Войдите снова"
            else -> "Ошибка связи"
        }
        toast(context, message)
        renderText(context, widgetMessage)
        // After 4000 ms the token is read again, so a 401 logout above makes the widget fall back
        // to the login prompt instead of the ready text.
        mainHandler.postDelayed({
            renderText(context, if (Session.token(context).isNullOrBlank()) "Войдите в приложение" else "Готов к открытию")
        }, 4000)
    }

    private fun toast(context: Context, text: String) {
        // handleOpen runs on an IO thread, so the toast is posted to the main looper.
        mainHandler.post {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val ACTION_OPEN = "com.example.barrierv2.ACTION_OPEN"
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Uses a partial update with only the status text, so the click binding set in onUpdate
         * stays in place on every instance.
         */
        fun renderText(context: Context, text: String) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, BarrierWidgetProvider::class.java))
            for (id in ids) {
                val views = RemoteViews(context.packageName, R.layout.widget_barrier_v2)
                views.setTextViewText(R.id.widgetStatus, text)
                manager.partiallyUpdateAppWidget(id, views)
            }
        }

        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val component = ComponentName(context, BarrierWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(component)
            // With no placed widgets nothing is sent; otherwise the broadcast goes to this
            // provider and reaches onUpdate, which rebinds buttons and resets the idle text.
            if (ids.isEmpty()) return
            val intent = Intent(context, BarrierWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }
    }
}
