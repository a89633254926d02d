/*
 * Drives the app from launch through each screen against a local sync server seeded with one
 * venue, till, manager and three products, saving a screenshot at each step. Each pass waits in
 * real time, photographs the current activity and acts on it the first time it is seen. It then
 * follows the activity that was started next. The run ends when MainActivity starts nothing
 * further, after an extra wait and a final screenshot, or after eight passes.
 */
package com.veltevel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.stubs.sync.SyncServerStub
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The README's start: FlintApplication.onCreate (Robolectric), then the launcher and the route the code takes
 * (SplashActivity -> TillIdActivity till setup -> LoginActivity staff PIN -> MainActivity), against the sync
 * server stand-in on loopback, saving a PNG of each screen under target/screens/. Run: mvn -B -Prun test
 * (-Dapp.seconds=N keeps the till screen running N seconds). Not a test: surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class RunApp {

    /**
     * Uses the screens.dir system property if set, else target/screens; the directory is created
     * up front so save can write straight away.
     */
    private val out = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
    /**
     * Shared by every save, so file names sort in capture order: 01-, 02-, and so on.
     */
    private var shot = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The server is given TOKEN and the same token is stored for the till below, so the two
        // match.
        val server = SyncServerStub(listOf(TOKEN)).seed(seed()).startServer()
        println("sync stand-in on ${server.baseUrl}")
        // The till's settings point at the stand-in (what a setup QR code would store).
        SyncTokenStore(app).apply { baseUrl = server.baseUrl; token = TOKEN }
        try {
            var controller: ActivityController<out Activity> = Robolectric.buildActivity(SplashActivity::class.java).setup()
            // Names of screens already acted on: a screen still current on a later pass is
            // photographed again but not acted on twice.
            val seen = mutableSetOf<String>()
            // Eight passes bound the run, so a route that never reaches MainActivity still ends.
            repeat(8) {
                val activity = controller.get()
                val name = activity.javaClass.simpleName
                pump(1500)
                save(activity, name)
                if (seen.add(name)) act(activity)
                pump(2500)
                // The start may be recorded on the application or on the activity, depending on
                // which context started it, so both are checked.
                val next = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
                if (next == null) {
                    if (activity is MainActivity) {
                        // app.seconds defaults to 20, i.e. 20 * 1000 = 20000 ms of extra run time
                        // before the last screenshot.
                        pump(System.getProperty("app.seconds", "20").toLong() * 1000)
                        save(activity, name)
                        return
                    }
                    // Any other screen that has started nothing keeps the same controller, so the
                    // next pass waits on it again.
                    return@repeat
                }
                println("$name -> ${next.component?.className}")
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                // The next activity gets the started intent, so its extras reach it.
                controller = Robolectric.buildActivity(cls, next).setup()
            }
        } finally {
            // Stops the server even when an exception ends the run early.
            server.stop()
        }
    }

    /** What a person does on each screen of the route. */
    private fun act(activity: Activity) {
        when (activity) {
            is TillIdActivity -> activity.findViewById<EditText?>(id("tillIdInput"))?.let {
                it.setText(TILL_ID)
                activity.findViewById<View>(id("btnContinue")).performClick()
            }
            is LoginActivity -> {
                // One click per PIN character, e.g. 1234 clicks btnPin1, btnPin2, btnPin3 and
                // btnPin4 before Enter.
                PIN.forEach { d -> activity.findViewById<View>(id("btnPin$d")).performClick() }
                activity.findViewById<View>(id("btnPinEnter")).performClick()
            }
        }
    }

    /**
     * Resolves ids by name at run time; getIdentifier returns 0 when no id matches.
     */
    private fun id(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.veltevel")

    /** Lets the main looper, coroutines and the network threads run for [ms] of real time. */
    private fun pump(ms: Long) {
        // Each 16 ms slice advances the looper clock and sleeps the same real time, so background
        // threads progress too; 1500 ms gives about 93 slices.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
    }

    private fun save(activity: Activity, name: String) {
        val root = activity.window.decorView
        // A view not yet laid out has zero size, which createBitmap rejects, so nothing is saved
        // then.
        if (root.width == 0 || root.height == 0) return
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The counter is incremented before use, so the first file is 01-SplashActivity.png.
        val file = File(out, "%02d-%s.png".format(++shot, name))
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }

    /**
     * The till id and the user's PIN come from the same constants act types, so the input on
     * screen matches these records.
     */
    private fun seed(): JSONObject = JSONObject()
        .put("venues", JSONArray().put(JSONObject("""{"id":"venue-1","name":"Harbour Bar","currency":"gbp","business_id":"biz-1"}""")))
        .put("businesses", JSONArray().put(JSONObject("""{"id":"biz-1","name":"Harbour Ltd"}""")))
        .put("tills", JSONArray().put(JSONObject("""{"id":"$TILL_ID","venue_id":"venue-1","name":"Bar Till"}""")))
        .put("users", JSONArray().put(JSONObject("""{"id":"u-1","full_name":"Ann Lee","pos_pin":"$PIN","role":"manager","venue_id":"venue-1"}""")))
        .put("products", JSONArray()
            .put(JSONObject("""{"id":"p-lager","venue_id":"venue-1","name":"Lager","standard_unit":{"unit_name":"Pint","price":5.5,"tax_rate":20}}"""))
            .put(JSONObject("""{"id":"p-wine","venue_id":"venue-1","name":"House Wine",
                "selling_variations":[{"id":"w-s","variation_name":"Small","price":6.0},{"id":"w-l","variation_name":"Large","price":9.0}]}"""))
            .put(JSONObject("""{"id":"p-crisps","venue_id":"venue-1","name":"Crisps","price":1.5}""")))

    /**
     * TILL_ID and PIN feed both the seed and act, so a change to one keeps both in step.
     */
    companion object {
        private const val TOKEN = "run-token"
        private const val TILL_ID = "till-1"
        private const val PIN = "1234"
    }
}
