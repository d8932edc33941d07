/*
 * Opens the server's cameras page in a full-screen, screen-on WebView and turns it into a camera
 * wall. onCreate leaves at once when no token is stored; otherwise it layers the WebView under a
 * spinner and an error text and adds a close button. The WebViewClient uses the seeded flag to run
 * two loads: the first writes the token into localStorage and reloads, the second hides the
 * spinner and injects WALL_JS. Lifecycle overrides reapply fullscreen, forward pause and resume to
 * the WebView and release it on destroy.
 */
package com.example.barrierv2

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Full-screen camera wall: loads the server's cameras page with the session token
 * and rearranges its camera boxes into a 2x2 grid.
 */
class CamerasActivity : AppCompatActivity() {

    /**
     * Nullable so onDestroy can release and drop it, and safe calls cover the early finish in
     * onCreate before it is created.
     */
    private var web: WebView? = null
    /**
     * Set before the reload is triggered, so the reloaded page and any later page take the wall
     * branch instead of seeding again.
     */
    private var seeded = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        goFullscreen()

        // orEmpty folds a null token into the blank case, so both end the activity.
        val token = Session.token(this).orEmpty()
        if (token.isBlank()) {
            Toast.makeText(this, "Нужно войти в приложение", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        setContentView(root)

        val spinner = ProgressBar(this).apply { indeterminateTintList = ColorStateList.valueOf(0xFF38BDF8.toInt()) }
        root.addView(spinner, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER))

        val errText = TextView(this).apply {
            visibility = View.GONE; setTextColor(0xFFE2E8F0.toInt()); textSize = 15f
            gravity = Gravity.CENTER; setPadding(dp(28), dp(28), dp(28), dp(28))
        }
        root.addView(errText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            // JavaScript and DOM storage are both needed: the seeding step writes localStorage and
            // WALL_JS rearranges the page.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Lets camera media start without a tap, and compatibility mode lets the page load
            // some insecure resources when served over HTTPS.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Index 0 puts the page under the spinner and the error text.
        root.addView(web, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        val closeBtn = TextView(this).apply {
            text = "✕"; textSize = 18f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x99000000.toInt()) }
            contentDescription = "Закрыть"
            setOnClickListener { finish() }
        }
        root.addView(closeBtn, FrameLayout.LayoutParams(dp(46), dp(46), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(12); rightMargin = dp(16)
        })

        web?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // First load only seeds the token into localStorage, then reloads the page.
                if (!seeded) {
                    seeded = true
                    view.evaluateJavascript(
                        "localStorage.setItem('barrier_token', ${JSONObject.quote(token)});" +
                        "location.reload();", null
                    )
                } else {
                    spinner.visibility = View.GONE
                    // If a later navigation finishes again, the script's window.__bwall guard
                    // keeps the same page from being rebuilt twice.
                    view.evaluateJavascript(WALL_JS, null)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images or other subresources are ignored; only a failed main page
                // replaces the spinner with the error text.
                if (!request.isForMainFrame) return
                spinner.visibility = View.GONE
                errText.text = "Не удалось открыть камеры.\n${error.description}"
                errText.visibility = View.VISIBLE
            }
        }

        // removeSuffix avoids a double slash: a server value ending in "/" still yields a single
        // "/" before cameras.html.
        web?.loadUrl(Session.server(this).removeSuffix("/") + "/cameras.html")
    }

    private fun goFullscreen() {
        // The immersive sticky flags let the bars come back after a swipe, which is why this is
        // reapplied on focus gain and in onResume.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) goFullscreen()
    }

    override fun onResume() { super.onResume(); goFullscreen(); web?.onResume() }
    override fun onPause() { web?.onPause(); super.onPause() }
    /**
     * Loading stops and a blank page is shown before destroy, and the field is cleared so later
     * safe calls do nothing.
     */
    override fun onDestroy() { web?.stopLoading(); web?.loadUrl("about:blank"); web?.destroy(); web = null; super.onDestroy() }

    /**
     * Converts dp to pixels with truncation; at density 2.75, dp(44) is 121 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * In WALL_JS, tick polls every 500 ms for at most 40 tries, about 20 seconds, calling the
     * page's ensureCams if defined while no boxes exist. With zero boxes after 40 tries it shows
     * the #cams text, or a fallback, in one cell spanning the grid. fill clears old placeholders
     * before each pass, moves in boxes not yet in the wall, and pads to four; for example two
     * boxes give two placeholders, and polling continues until four boxes appear or tries run out.
     */
    private companion object {
        // Hides the page content and moves up to 4 camera boxes into a 2x2 grid,
        // filling empty slots with placeholders and retrying while cameras load.
        val WALL_JS = """(function(){
  if (window.__bwall) return;
  window.__bwall = 1;
  var css = 'html,body{background:#000!important;overflow:hidden!important;height:100%!important;' +
    'width:100%!important;margin:0!important;padding:0!important;max-width:none!important}' +
    'body>*:not(#bwall){display:none!important}' +
    '#bwall{position:fixed;left:0;top:0;right:0;bottom:0;display:grid;' +
    'grid-template-columns:1fr 1fr;grid-template-rows:1fr 1fr;grid-auto-rows:1fr;gap:2px;' +
    'background:#000;z-index:2147483000}' +
    '#bwall .cambox{position:relative!important;margin:0!important;border:0!important;' +
    'border-radius:0!important;width:auto!important;height:auto!important;min-height:0!important;' +
    'min-width:0!important;overflow:hidden!important;background:#050a12}' +
    '#bwall .cambox img{width:100%!important;height:100%!important;aspect-ratio:auto!important;' +
    'object-fit:contain!important;background:#050a12}' +
    '#bwall .camcap{padding:6px 10px!important;font:700 12px system-ui,sans-serif!important}' +
    '#bwall .ph{display:flex;align-items:center;justify-content:center;color:#64748b;' +
    'font:600 13px system-ui,sans-serif;text-align:center;padding:12px}';
  var st = document.createElement('style');
  st.id = 'bwallCSS';
  st.appendChild(document.createTextNode(css));
  document.head.appendChild(st);
  var wall = document.createElement('div');
  wall.id = 'bwall';
  document.body.appendChild(wall);
  var tries = 0;
  function placeholder(text){
    var d = document.createElement('div');
    d.className = 'ph';
    d.textContent = text;
    return d;
  }
  function fill(){
    var old = wall.querySelectorAll('.ph');
    for (var k = 0; k < old.length; k++) old[k].parentNode.removeChild(old[k]);
    var boxes = document.querySelectorAll('.cambox');
    var used = 0;
    for (var i = 0; i < boxes.length && used < 4; i++) {
      if (boxes[i].parentNode !== wall) wall.appendChild(boxes[i]);
      used++;
    }
    for (var j = used; j < 4; j++) wall.appendChild(placeholder('Нет сигнала'));
  }
  function tick(){
    tries++;
    var boxes = document.querySelectorAll('.cambox');
    if (boxes.length === 0) {
      try { if (typeof ensureCams === 'function') ensureCams(); } catch (e) {}
      if (tries < 40) { setTimeout(tick, 500); return; }
      var t = '';
      var c = document.getElementById('cams');
      if (c) t = c.textContent.replace(/\s+/g, ' ').trim();
      wall.innerHTML = '';
      var msg = placeholder(t || 'Камеры недоступны');
      msg.style.gridColumn = '1 / 3';
      msg.style.gridRow = '1 / 3';
      wall.appendChild(msg);
      return;
    }
    fill();
    if (boxes.length < 4 && tries < 40) setTimeout(tick, 500);
  }
  tick();
})();"""
    }
}
