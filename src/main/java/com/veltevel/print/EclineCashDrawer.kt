/*
 * Tries to open a cash drawer wired to the device itself by running many independent routes and
 * recording which ones report success. open builds two lists. The first holds hits: routes whose
 * write or call went through. The second holds notes, starting with a hardware probe. Only hits
 * decide the Boolean result, and both lists are joined into one log line. A source with a serial
 * path limits the work to that port, ONBOARD limits it to the MTCashboxSdkHelper call, and any
 * other source tries SDK classes by reflection, broadcasts, device and sysfs nodes, serial ports
 * and a shell printf. No state is kept between calls, and every call blocks on pulse sleeps and
 * shell waits.
 */
package com.veltevel.print

import android.content.Context
import android.content.Intent
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.CashDrawerSource
import com.sankuai.mtcashboxsdk.MTCashboxSdkHelper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * Onboard cash-drawer pulse for ECline devices.
 * Tries vendor APIs, broadcasts, named nodes, LEDs, gpio_sw, serial ports, GPIOs and shell serial writes.
 */
object EclineCashDrawer {
    private const val TAG = "EclineCashDrawer"
    /**
     * Each sleep between pulse writes lasts this long, so one pulseHighLow call blocks for about
     * 750 ms across its three sleeps.
     */
    private const val PULSE_MS = 250L

    /**
     * pulseGpio tries these pin numbers as well as any gpioN nodes already present under
     * /sys/class/gpio.
     */
    private val GPIO_NUMBERS = listOf(
        14, 21, 36, 54, 68, 73, 80, 88, 101, 116, 146, 164, 198, 234
    )
    /**
     * Nodes under /dev/ receive the kick bytes, while the /proc and /sys entries are toggled as
     * text with pulseHighLow.
     */
    private val NAMED_PULSE_NODES = listOf(
        "/dev/cashdrawer",
        "/dev/box",
        "/dev/ttyCD",
        "/dev/ttyDK",
        "/proc/driver/cashdrawer",
        "/sys/class/misc/sunxi-cashbox/enable",
        "/sys/class/misc/cashbox/enable",
    )
    /**
     * Serial classes are looked up by reflection in this order, and any class that is not on the
     * classpath is skipped.
     */
    private val SERIAL_PORT_CLASSES = listOf(
        "android_serialport_api.SerialPort",
        "android.serialport.SerialPort",
        "com.licheedev.android.serialport.SerialPort",
    )

    /**
     * These are sent as bare implicit intents with no extras, and none of them can count as a hit.
     */
    private val BROADCAST_ACTIONS = listOf(
        "com.imin.action.open_cash_box",
        "com.imin.library.OpenCashBox",
        "android.intent.action.CASHBOX",
        "android.intent.action.OPEN_CASHBOX",
        "com.android.action.OPEN_CASHBOX",
        "com.pos.cashdrawer.OPEN",
        "sankuai.hardware.intent.action.CASHBOX_OPEN",
    )

    /**
     * Returns true if at least one route reported success; the notes only feed the log. For
     * example, a source whose serialPath is /dev/ttyS1 runs kickSerialPorts on that port alone,
     * and the shell printf runs only if no hit was recorded.
     */
    fun open(context: Context, source: CashDrawerSource = CashDrawerSource.AUTO): Boolean {
        val app = context.applicationContext
        val hits = mutableListOf<String>()
        val failures = mutableListOf<String>()

        // The probe snapshot goes first so that every log line records which tty, gpio, gpio_sw
        // and leds nodes the device exposes.
        failures.add(probe())

        val serialPath = source.serialPath
        when {
            serialPath != null -> {
                failures.add("source=${source.prefValue}")
                kickSerialPorts(listOf(serialPath), countRaw = true, hits, failures)
                // kickViaShell adds only notes, so the return value here depends on
                // kickSerialPorts alone.
                if (hits.isEmpty()) kickViaShell(listOf(serialPath), failures)
            }
            source == CashDrawerSource.ONBOARD -> {
                failures.add("source=onboard")
                // hits.add returns true, so the elvis branch runs only when tryMtCashbox returns
                // null.
                tryMtCashbox()?.let { hits.add(it) } ?: failures.add("MT cashbox SDK failed")
            }
            else -> {
                // Every AUTO step runs even after an earlier one has hit, so one call may pulse
                // several pins or ports.
                tryVendorApis(app, hits, failures)
                sendBroadcasts(app, failures)
                pulseNamedNodes(hits, failures)
                pulseExistingLeds(hits, failures)
                pulseGpioSw(hits, failures)
                kickSerialPorts(discoverSerialPorts(), countRaw = true, hits, failures)
                pulseGpio(hits, failures)
                // discoverSerialPorts scans /dev again here, which picks up ports whose
                // permissions changed after chmod.
                kickViaShell(discoverSerialPorts(), failures)
            }
        }

        // The message has the form onboard=<hits or none>; <notes joined by semicolons>.
        val msg = "onboard=${if (hits.isEmpty()) "none" else hits.joinToString()}; ${failures.joinToString("; ")}"
        Log.i(TAG, "drawer kick: $msg")
        ComponentLogger.log(app, ComponentLogger.Component.PrinterLog, "ecline drawer: $msg")
        return hits.isNotEmpty()
    }

    /**
     * Always uses the AUTO source and calls onResult synchronously on the calling thread; the
     * error text is given only when the result is false.
     */
    fun open(context: Context, onResult: (Boolean, String?) -> Unit) {
        val ok = open(context)
        onResult(ok, if (ok) null else "ECline onboard cash drawer not available")
    }

    /**
     * A listing that returns null, because the directory is missing or unreadable, and an empty
     * listing both become "-".
     */
    private fun probe(): String {
        val tty = File("/dev").listFiles()
            ?.map { it.name }
            ?.filter { it.startsWith("tty") }
            ?.sorted()
            ?.joinToString(",")
            ?.ifBlank { "-" }
            ?: "-"
        val gpio = File("/sys/class/gpio").listFiles()
            ?.map { it.name }
            ?.sorted()
            ?.joinToString(",")
            ?.ifBlank { "-" }
            ?: "-"
        val leds = File("/sys/class/leds").listFiles()
            ?.map { it.name }
            ?.sorted()
            ?.joinToString(",")
            ?.ifBlank { "-" }
            ?: "-"
        val gpioSw = File("/sys/class/gpio_sw").listFiles()
            ?.map { it.name }
            ?.sorted()
            ?.joinToString(",")
            ?.ifBlank { "-" }
            ?: "-"
        // Only ttyS1 and ttyS6 have their permissions reported, for example
        // "/dev/ttyS1:rw,/dev/ttyS6:-" when ttyS6 does not exist.
        val ports = listOf("/dev/ttyS1", "/dev/ttyS6").joinToString(",") { path ->
            val f = File(path)
            "$path:" + if (!f.exists()) "-" else "${if (f.canRead()) "r" else ""}${if (f.canWrite()) "w" else ""}"
        }
        return "device ${Build.MANUFACTURER}/${Build.MODEL}/${Build.HARDWARE} " +
            "sdk=${Build.VERSION.SDK_INT} tty=[$tty] gpio=[$gpio] gpio_sw=[$gpioSw] leds=[$leds] $ports"
    }

    /**
     * Every helper is tried even after one succeeds. The note is added only when no hit exists at
     * all, and that includes hits already in the list.
     */
    private fun tryVendorApis(context: Context, hits: MutableList<String>, notes: MutableList<String>) {
        tryMtCashbox()?.let { hits.add(it) }
        tryImin(context)?.let { hits.add(it) }
        tryIminPrinter(context)?.let { hits.add(it) }
        tryAndroidDeviceCashDrawer()?.let { hits.add(it) }
        tryTelpoCashBox(context)?.let { hits.add(it) }
        tryUposCashDrawer()?.let { hits.add(it) }
        if (hits.isEmpty()) notes.add("no vendor cashbox API")
    }

    private fun tryMtCashbox(): String? =
        runCatching {
            // Init is called only when no cashBox instance exists yet. The second check makes the
            // method return null rather than call openCashbox without one.
            if (MTCashboxSdkHelper.cashBox == null) MTCashboxSdkHelper.Init()
            if (MTCashboxSdkHelper.cashBox == null) return@runCatching null
            MTCashboxSdkHelper.openCashbox()
            "MTCashboxSdkHelper.openCashbox"
        }.getOrNull()

    private fun tryImin(context: Context): String? {
        // A missing class returns null at once, and the method then tries the Context overload
        // before the no-argument one.
        val cls = runCatching { Class.forName("com.imin.library.IminSDKManager") }.getOrNull() ?: return null
        return runCatching {
            cls.getMethod("opencashBox", Context::class.java).invoke(null, context)
            "IminSDKManager.opencashBox(context)"
        }.recoverCatching {
            cls.getMethod("opencashBox").invoke(null)
            "IminSDKManager.opencashBox()"
        }.getOrNull()
    }

    /**
     * The first class that yields a non-null result wins. Within that class, getInstance(Context)
     * is tried before getInstance(), and the three open methods are tried in order, the last one
     * sending the raw kick bytes.
     */
    private fun tryIminPrinter(context: Context): String? =
        listOf(
            "com.imin.printer.IminPrintUtils",
            "com.imin.printerlib.IminPrintUtils",
            "com.imin.printer.PrinterHelper",
        ).firstNotNullOfOrNull { name ->
            val cls = runCatching { Class.forName(name) }.getOrNull() ?: return@firstNotNullOfOrNull null
            val inst = runCatching {
                cls.getMethod("getInstance", Context::class.java).invoke(null, context)
            }.getOrNull() ?: runCatching {
                cls.getMethod("getInstance").invoke(null)
            }.getOrNull() ?: return@firstNotNullOfOrNull null
            runCatching { cls.getMethod("openCashBox").invoke(inst); "$name.openCashBox" }
                .recoverCatching {
                    cls.getMethod("openDrawer").invoke(inst)
                    "$name.openDrawer"
                }
                .recoverCatching {
                    cls.getMethod("sendRAWData", ByteArray::class.java)
                        .invoke(inst, kickBytes())
                    "$name.sendRAWData"
                }
                .getOrNull()
        }

    /**
     * Needs a public no-argument constructor, then tries openDrawer before falling back to open.
     */
    private fun tryAndroidDeviceCashDrawer(): String? {
        val cls = runCatching { Class.forName("android.device.CashDrawer") }.getOrNull() ?: return null
        val inst = runCatching { cls.getDeclaredConstructor().newInstance() }.getOrNull() ?: return null
        return runCatching {
            cls.getMethod("openDrawer").invoke(inst)
            "android.device.CashDrawer.openDrawer"
        }.recoverCatching {
            cls.getMethod("open").invoke(inst)
            "android.device.CashDrawer.open"
        }.getOrNull()
    }

    /**
     * runCatching is inline, so the return inside it leaves the whole function on the first call
     * that succeeds. A failed call falls through to the next method name or class.
     */
    private fun tryTelpoCashBox(context: Context): String? {
        for (name in listOf("com.common.apiutil.cashbox.CashBox", "com.common.sdk.cashbox.CashBox")) {
            val cls = runCatching { Class.forName(name) }.getOrNull() ?: continue
            val inst = runCatching {
                cls.getConstructor(Context::class.java).newInstance(context)
            }.getOrNull() ?: continue
            runCatching { cls.getMethod("open").invoke(inst); return "$name.open" }
            runCatching { cls.getMethod("openCashBox").invoke(inst); return "$name.openCashBox" }
        }
        return null
    }

    /**
     * The result of the open call is ignored, only openDrawer decides the outcome, and close is
     * attempted either way.
     */
    private fun tryUposCashDrawer(): String? {
        val cls = runCatching { Class.forName("upos.CashDrawer") }.getOrNull() ?: return null
        val inst = runCatching { cls.getDeclaredConstructor().newInstance() }.getOrNull() ?: return null
        runCatching { cls.getMethod("open", String::class.java).invoke(inst, "") }
        val ok = runCatching { cls.getMethod("openDrawer").invoke(inst); true }.getOrDefault(false)
        runCatching { cls.getMethod("close").invoke(inst) }
        return if (ok) "upos.CashDrawer.openDrawer" else null
    }

    /**
     * An exception from one action is swallowed so that the remaining actions are still sent.
     */
    private fun sendBroadcasts(context: Context, notes: MutableList<String>) {
        BROADCAST_ACTIONS.forEach { action ->
            runCatching { context.sendBroadcast(Intent(action)) }
        }
        notes.add("broadcasts sent")
    }

    private fun pulseNamedNodes(hits: MutableList<String>, notes: MutableList<String>) {
        NAMED_PULSE_NODES.forEach { path ->
            if (!File(path).exists()) return@forEach
            // A missing node is skipped silently. Device nodes get the kick bytes, and other nodes
            // get two toggles written as text.
            val ok = if (path.startsWith("/dev/")) writeBytes(path, kickBytes())
            else pulseHighLow(path)
            if (ok) hits.add(path) else notes.add("named $path write failed")
        }
    }

    /**
     * Each matching LED has its brightness file toggled. pulseHighLow falls back to "255" when "1"
     * is rejected.
     */
    private fun pulseExistingLeds(hits: MutableList<String>, notes: MutableList<String>) {
        val names = File("/sys/class/leds").listFiles()?.map { it.name }.orEmpty()
        // Only LEDs whose names hint at a drawer are pulsed.
        val candidates = names.filter { n ->
            val l = n.lowercase()
            l.contains("cash") || l.contains("drawer") || l.contains("dk") ||
                l.contains("box") || l.contains("kick") || l.contains("solenoid")
        }
        if (candidates.isEmpty()) notes.add("no cash/drawer leds")
        candidates.forEach { led ->
            val path = "/sys/class/leds/$led/brightness"
            if (pulseHighLow(path)) hits.add("led:$led") else notes.add("led $led failed")
        }
    }

    /**
     * On each port, the serial class is tried at 9600 baud, then at 115200, then a raw write. The
     * first that works ends the attempts on that port, and each port that exists is tried on its
     * own.
     */
    private fun kickSerialPorts(
        ports: List<String>,
        countRaw: Boolean,
        hits: MutableList<String>,
        notes: MutableList<String>,
    ) {
        val bytes = kickBytes()
        if (ports.isEmpty()) { notes.add("no ttyS ports"); return }
        notes.add("serial ports ${ports.joinToString()}")
        for (path in ports) {
            if (!File(path).exists()) { notes.add("$path missing"); continue }
            // The chmod result is ignored. It runs first so that the canRead and canWrite checks
            // in writeViaSerialPortApi can pass once it succeeds.
            tryChmod(path)
            if (writeViaSerialPortApi(path, 9600, bytes)) { hits.add("serialport:$path@9600"); continue }
            if (writeViaSerialPortApi(path, 115200, bytes)) { hits.add("serialport:$path@115200"); continue }
            if (writeSerialRaw(path, bytes)) {
                if (countRaw) hits.add("raw:$path")
                else notes.add("raw $path wrote (not counted)")
                continue
            }
            notes.add("$path write failed")
        }
    }

    /**
     * The preferred ports come first, and distinct keeps the first copy, so scanned duplicates do
     * not change the order. Only paths that exist are returned.
     */
    private fun discoverSerialPorts(): List<String> {
        val preferred = listOf("/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4", "/dev/ttyS7", "/dev/ttyWK0")
        val scanned = File("/dev").listFiles()?.map { it.path }.orEmpty()
            .filter { p ->
                val n = p.substringAfterLast('/')
                // && binds tighter than ||, so ttyS0 alone is excluded; every ttyWK and ttyAMA
                // node is kept.
                n.startsWith("ttyS") && n != "ttyS0" || n.startsWith("ttyWK") || n.startsWith("ttyAMA")
            }
        return (preferred + scanned).distinct().filter { File(it).exists() }
    }

    private fun writeViaSerialPortApi(path: String, baud: Int, bytes: ByteArray): Boolean {
        val file = File(path)
        // The port must already be both readable and writable before any reflection is attempted.
        if (!file.canRead() || !file.canWrite()) return false
        for (className in SERIAL_PORT_CLASSES) {
            val cls = runCatching { Class.forName(className) }.getOrNull() ?: continue
            val inst = runCatching {
                // Builds each class through a constructor taking (File, int, int), passing the
                // baud rate and 0 as the last argument.
                cls.getConstructor(File::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    .newInstance(file, baud, 0)
            }.getOrNull() ?: continue
            val ok = runCatching {
                val os = cls.getMethod("getOutputStream").invoke(inst) as OutputStream
                os.write(bytes)
                os.flush()
                true
            }.getOrDefault(false)
            // The port is closed whether or not the write succeeded, and only then does the loop
            // move to the next class.
            runCatching { cls.getMethod("close").invoke(inst) }
            if (ok) return true
        }
        return false
    }

    private fun writeSerialRaw(path: String, bytes: ByteArray): Boolean {
        return runCatching {
            // O_NOCTTY stops the open serial device from becoming the process's controlling
            // terminal.
            val fd = Os.open(path, OsConstants.O_RDWR or OsConstants.O_NOCTTY, 0)
            try {
                val n = Os.write(fd, bytes, 0, bytes.size)
                n > 0
            } finally {
                // If this write throws or writes zero bytes, the method falls back to writeBytes
                // on the same path.
                runCatching { Os.close(fd) }
            }
        }.getOrDefault(false) || writeBytes(path, bytes)
    }

    private fun tryChmod(path: String) {
        execShell("sh", "-c", "chmod 666 $path")
    }

    /**
     * A missing gpio_sw class directory adds a note and skips the pin scan.
     */
    private fun pulseGpioSw(hits: MutableList<String>, notes: MutableList<String>) {
        val root = File("/sys/class/gpio_sw")
        if (!root.exists()) { notes.add("gpio_sw -"); return }
        val names = root.listFiles()?.map { it.name }.orEmpty().sorted()
        // Only pins whose names hint at a drawer are pulsed.
        val cashLike = names.filter { n ->
            val l = n.lowercase()
            l.contains("cash") || l.contains("drawer") || l.contains("dk") ||
                l.contains("box") || l.contains("kick") || l.contains("solenoid")
        }
        if (cashLike.isEmpty()) notes.add("gpio_sw no cash pin")
        for (n in cashLike) {
            val data = "/sys/class/gpio_sw/$n/data"
            if (pulseHighLow(data)) hits.add("gpio_sw:$n") else notes.add("gpio_sw $n failed")
        }
    }

    private fun pulseGpio(hits: MutableList<String>, notes: MutableList<String>) {
        val exportFile = File("/sys/class/gpio/export")
        val gpioNames = File("/sys/class/gpio").listFiles()?.map { it.name }.orEmpty()
            .filter { it.startsWith("gpio") && it != "gpiochip" && !it.startsWith("gpiochip") }
        val fromNodes = gpioNames.mapNotNull { name -> name.removePrefix("gpio").toIntOrNull() }
        // For example, exported nodes gpio73 and gpio300 yield [73, 300]; 73 already appears in
        // the list, so only 300 is added.
        val numbers = (GPIO_NUMBERS + fromNodes).distinct()
        notes.add("exported gpio ${fromNodes.joinToString().ifBlank { "-" }}")
        for (n in numbers) {
            val value = "/sys/class/gpio/gpio$n/value"
            // A pin that is not yet exported is exported and set to output first. If its value
            // node still does not appear, the pin is skipped.
            if (!File(value).exists() && exportFile.exists()) {
                writeText(exportFile.path, n.toString())
                writeText("/sys/class/gpio/gpio$n/direction", "out")
            }
            if (!File(value).exists()) continue
            if (pulseHighLow(value)) hits.add("gpio$n") else notes.add("gpio$n pulse failed")
        }
        // Any earlier hit whose text begins with gpio, including the gpio_sw: entries from
        // pulseGpioSw, stops this note from being added.
        if (hits.none { it.startsWith("gpio") }) notes.add("no gpio value nodes writable")
    }

    private fun kickViaShell(ports: List<String>, notes: MutableList<String>) {
        if (ports.isEmpty()) return
        // Each byte is masked to 0..255 before formatting, so 0xFA, which is the signed value -6,
        // becomes \xfa rather than a negative number.
        val hex = kickBytes().joinToString("") { "\\x%02x".format(it.toInt() and 0xff) }
        val script = ports.joinToString("; ") { port ->
            "[ -c $port ] && chmod 666 $port 2>/dev/null; " +
                "[ -c $port ] && printf '$hex' > $port 2>/dev/null || true"
        }
        // The script is tried with su only when the sh run fails or times out.
        val ok = execShell("sh", "-c", script) || execShell("su", "-c", script)
        notes.add(if (ok) "shell serial attempted" else "shell serial failed")
    }

    /**
     * Succeeds only when the process exits with status 0 within two seconds. A process that is
     * still running after that is destroyed and counts as a failure, and any exception also counts
     * as a failure.
     */
    private fun execShell(vararg cmd: String): Boolean =
        runCatching {
            val proc = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val finished = proc.waitFor(2, TimeUnit.SECONDS)
            if (!finished) {
                proc.destroy()
                false
            } else {
                proc.exitValue() == 0
            }
        }.getOrDefault(false)

    /**
     * The first write alone decides the result. The later writes complete two high-low cycles, and
     * their results are ignored.
     */
    private fun pulseHighLow(path: String): Boolean {
        if (!writeText(path, "1") && !writeText(path, "255")) return false
        sleepPulse()
        writeText(path, "0")
        sleepPulse()
        writeText(path, "1")
        sleepPulse()
        writeText(path, "0")
        return true
    }

    private fun sleepPulse() {
        try {
            Thread.sleep(PULSE_MS)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored. Each later Thread.sleep then throws at once, so the
            // rest of the pulse runs without delays.
            Thread.currentThread().interrupt()
        }
    }

    private fun writeText(path: String, value: String): Boolean =
        writeBytes(path, value.toByteArray(Charsets.US_ASCII))

    /**
     * The Os write counts only when at least one byte is written. If the open throws or the write
     * writes nothing, the bytes are written again through a FileOutputStream.
     */
    private fun writeBytes(path: String, bytes: ByteArray): Boolean {
        runCatching {
            val fd = Os.open(path, OsConstants.O_WRONLY, 0)
            try {
                val n = Os.write(fd, bytes, 0, bytes.size)
                if (n > 0) return true
            } finally {
                runCatching { Os.close(fd) }
            }
        }
        return runCatching {
            FileOutputStream(File(path)).use { os ->
                os.write(bytes)
                os.flush()
            }
            true
        }.getOrDefault(false)
    }

    // ESC p pulses on both drawer pins, a longer ESC p on pin 0, then DLE DC4 real-time pulse and BEL.
    private fun kickBytes(): ByteArray = byteArrayOf(
        0x1B, 0x70, 0x00, 0x19, 0xFA.toByte(),
        0x1B, 0x70, 0x01, 0x19, 0xFA.toByte(),
        0x1B, 0x70, 0x00, 0x3C, 0xFF.toByte(),
        0x10, 0x14, 0x01, 0x00, 0x01, 0x07,
    )
}
