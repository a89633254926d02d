/*
 * Runs the main till screen: a product grid that can switch to a key-map grid, group tabs and a
 * sidebar, a numpad, a function bar, and an embedded basket journal when the layout has one.
 * onCreate builds the grid and listeners, then starts collectors. Some collectors run only while
 * the screen is STARTED, others for the life of the activity. Key-map buttons, function keys and
 * product taps all lead into the view model's basket or into the payment and table flows. onResume
 * sends the user back to login when no staff session exists. The companion's static helpers mostly
 * forward dialog callbacks to activity methods, passing the activity in explicitly.
 */
package com.veltevel

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import com.veltevel.data.agent.PaymentAgentSession
import com.veltevel.data.castlepay.CastlePaySocketClient
import com.veltevel.data.kinetic.PaymentEngine
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.TillToast
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.Member
import com.veltevel.data.prefs.StaffSessionStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.UiPerformancePrefs
import com.veltevel.databinding.ActivityMainBinding
import com.veltevel.databinding.DialogBasketBinding
import com.veltevel.databinding.DialogMemberLookupBinding
import com.veltevel.databinding.DialogPaymentMethodBinding
import com.veltevel.databinding.DialogSplitPaymentBinding
import com.veltevel.databinding.DialogVoucherQrScanBinding
import com.veltevel.databinding.ItemBasketDialogBinding
import com.veltevel.databinding.ViewMemberAttachedBinding
import com.veltevel.data.configurator.ConfiguratorStepDefinition
import com.veltevel.data.entities.ConfiguratorSelection
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.SellingVariation
import com.veltevel.localapi.TillLocalApiPrefs
import com.veltevel.print.EpsonEscPosPrinter
import com.veltevel.print.ReceiptPrintHelper
import com.veltevel.ui.BasketDisplayItem
import com.veltevel.ui.BasketItem
import com.veltevel.ui.MoneyAmountEntry
import com.veltevel.ui.ProductAdapter
import com.veltevel.ui.ProductListViewModel
import com.veltevel.ui.SystemBarInsets
import com.veltevel.ui.TillFunctionBarBinder
import com.veltevel.ui.TillFunctionKey
import com.veltevel.ui.TillFunctionMap
import com.veltevel.ui.TillFunctionMapSlot
import com.veltevel.ui.VenueBranding
import com.veltevel.ui.VenueBrandingPalette
import com.veltevel.ui.VenueCurrencyFormat
import com.veltevel.ui.promo.CustomerDisplayController
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.veltevel.data.configurator.parseConfiguratorSteps
import com.veltevel.data.configurator.toValidConfiguratorId
import com.veltevel.ui.keymap.handleKeyMapGridView

/**
 * The main till screen: product grid, basket journal, numpad and the function bar. Its listeners and
 * flows are the small handler classes beside it in this package.
 */
class MainActivity : AppCompatActivity(), TillFunctionBarBinder.Host {

    /**
     * Source of products, groups, basket, numpad and key-map state for everything on this screen.
     */
    val viewModel: ProductListViewModel by viewModels()
    lateinit var binding: ActivityMainBinding
    val tillConfigStore: TillConfigStore by lazy { TillConfigStore(this) }
    val uiPerformancePrefs: UiPerformancePrefs by lazy { UiPerformancePrefs(this) }
    /**
     * Created in onCreate. showProductGrid puts it back on the RecyclerView after key-map mode.
     */
    lateinit var adapter: ProductAdapter
    lateinit var functionBarBinder: TillFunctionBarBinder

    /** Cash / Card keys of the bottom bar, when the current layout has them. */
    val btnCash: Button? get() = binding.root.findViewById(R.id.btnCash)
    val btnCard: Button? get() = binding.root.findViewById(R.id.btnCard)

    var customerDisplayController: CustomerDisplayController? = null
    /**
     * Built on first use from this activity.
     */
    internal val tillDisplayController: BalanceStateCollector by lazy { BalanceStateCollector(this) }
    /**
     * Read from the application on every access, so it reflects whatever engine the application
     * holds at the time, including null.
     */
    val paymentEngine: PaymentEngine? get() = (application as FlintApplication).paymentEngine

    /** Dialog shown while a gateway (agent) capture runs on this till. */
    var processingDialog: Dialog? = null
    var agentLocalTransUuid: String? = null
    var agentCaptureKinetic: com.veltevel.data.KineticIntentService? = null

    @Volatile var castlePayClient: CastlePaySocketClient? = null
    @Volatile var castlePaySessionHost: String? = null
    @Volatile var castlePayTillCancelRequested: Boolean = false
    @Volatile var cardPaymentCancelledByUser: Boolean = false

    /**
     * Display index of the highlighted embedded-journal line, or null for none.
     * onEmbeddedJournalLineSelected toggles it.
     */
    var embeddedJournalSelectedIndex: Int? = null
    internal var portraitBasketDialog: Dialog? = null
    internal var remoteAgentWait: RemoteAgentWait? = null
    internal var remoteAgentProcBinding: com.veltevel.databinding.DialogPaymentProcessingBinding? = null
    internal var pendingOnlineOrderId: String? = null
    /**
     * Holds characters typed by a keyboard-style scanner until Enter. See dispatchKeyEvent.
     */
    internal val scanBuffer = StringBuilder()
    private lateinit var keyMapBinder: com.veltevel.ui.keymap.KeyMapScreenBinder
    /**
     * Remembered so that rebuilt tabs keep their highlight and the first master is auto-selected
     * only when this id is absent from the new list.
     */
    private var selectedMasterGroupId: String? = null
    internal var splitPaymentState: SplitPaymentState? = null
    /**
     * When non-null, the next Tables result moves these split lines to the picked table instead of
     * running the usual table action.
     */
    internal var pendingSplitTransfer: List<ProductListViewModel.TableSplitLineSelection>? = null
    internal val adminMenus = com.veltevel.ui.AdminMenuDialogs()

    /**
     * Registered as a property so it exists before the activity starts. A result is ignored unless
     * it is RESULT_OK with data and an SSUUID. The table name falls back to the SSUUID. The total
     * is null when the extra is absent, so a missing total differs from 0.0.
     */
    internal val tablesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@registerForActivityResult
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val ssuuid = data.getStringExtra(TablesActivity.EXTRA_SSUUID) ?: return@registerForActivityResult
        val name = data.getStringExtra(TablesActivity.EXTRA_TABLE_NAME) ?: ssuuid
        val total = if (data.hasExtra(TablesActivity.EXTRA_TABLE_TOTAL)) data.getDoubleExtra(TablesActivity.EXTRA_TABLE_TOTAL, 0.0) else null
        val action = data.getStringExtra(TablesActivity.EXTRA_TABLE_ACTION)
        // The pending transfer is read and cleared before the coroutine starts, so it applies to
        // this one result only.
        val transfer = pendingSplitTransfer
        pendingSplitTransfer = null
        lifecycleScope.launch {
            // A pending transfer takes priority over any action sent back by TablesActivity.
            if (transfer != null) transferTableSplitItems(ssuuid, name, transfer)
            else runTableLauncherAction(action, ssuuid, name, total, result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configured orientation is requested before the layout is inflated.
        applyOrientationFromConfig()
        // If inflation throws, the failure goes to handleTillLoadFailure and onCreate returns.
        // binding stays uninitialised and nothing below runs.
        try {
            binding = ActivityMainBinding.inflate(layoutInflater)
        } catch (t: Throwable) {
            lifecycleScope.launch { handleTillLoadFailure(this@MainActivity, false, t) }
            return
        }
        setContentView(binding.root)
        SystemBarInsets.apply(this, binding.root)

        adapter = ProductAdapter { product -> onProductClicked(product) }
        // One column count drives the adapter, the layout manager and the span lookup together.
        // showProductGrid re-applies all three from the same preference.
        val columns = gridColumns()
        adapter.setGridColumns(columns)
        adapter.setProductButtonStyle(uiPerformancePrefs.productButtonStyle)
        val gridLayoutManager = GridLayoutManager(this, columns).also {
            it.spanSizeLookup = adapter.createSpanSizeLookup(columns)
        }
        binding.recyclerView.layoutManager = gridLayoutManager
        binding.recyclerView.adapter = adapter
        val keyMapAdapter = com.veltevel.ui.keymap.KeyMapGridAdapter { cell -> onKeyMapButton(cell) }
        // The binder shares the grid's layout manager and gets showProductGrid as the way back out
        // of key-map mode.
        keyMapBinder = com.veltevel.ui.keymap.KeyMapScreenBinder(viewModel, binding, gridLayoutManager, keyMapAdapter) { showProductGrid() }
        // Both observers are bound to this activity's lifecycle, so they stop when it is
        // destroyed.
        viewModel.productsWithGroupDividers.observe(this) { adapter.submitList(it) }
        viewModel.basketQtyByProductId.observe(this) { adapter.setQtyByProductId(it) }

        bindGroupNavigation()
        functionBarBinder = TillFunctionBarBinder(binding.root, this)
        applyFunctionBarFromConfig()
        bindNumpad()
        binding.btnGroupBack.setOnClickListener { viewModel.setSelectedParentGroup(null) }
        // The top back button first tries to step back in the key map. Only when keyMapBack
        // returns false does it leave the parent group.
        binding.btnGroupBackTop.setOnClickListener { if (!viewModel.keyMapBack()) viewModel.setSelectedParentGroup(null) }
        binding.runningBalanceContainer.setOnClickListener { showBasketDialog(viewModel.basketDisplayItems.value) }
        binding.printJobIndicator.setOnClickListener { startActivity(Intent(this, PrintListActivity::class.java)) }
        binding.syncNetworkWarningIndicator.setOnClickListener { viewModel.syncProducts() }
        binding.title.setOnLongClickListener { showManagerDialog(); true }
        binding.gatewayIdle.gatewayIdleResultDone.setOnClickListener { hideGatewayIdleResult() }
        // Present only in layouts that include the embedded basket, where the binding is non-null.
        binding.basketEmbeddedInclude?.let { bindEmbeddedBasket(it) }

        // repeatOnLifecycle cancels these children when the activity stops and relaunches them on
        // each start, so hidden screens are not updated.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { collectTillDisplayFlows() }
                launch { collectSyncResults() }
                launch { collectRefundModeBanner(binding.refundModeBanner) }
                launch { collectSyncNetworkWarning(binding.syncNetworkWarningIndicator) }
                launch { PrintJobIndicatorCollector(this@MainActivity, binding.printJobIndicator).run() }
                launch { NumpadDisplayCollector(this@MainActivity, binding.numpadInclude).run() }
                launch { collectCustomerDisplayJournal() }
                launch {
                    viewModel.keyMapController.gridView.collect { grid ->
                        if (viewModel.isKeyMapMode()) binding.recyclerView.adapter = keyMapBinder.keyMapAdapter
                        keyMapBinder.handleKeyMapGridView(grid)
                    }
                }
                // The journal, recall, quantity and member loops exist only when the embedded
                // basket is part of the layout.
                binding.basketEmbeddedInclude?.let { basket ->
                    launch { basketJournalLoop(basket) }
                    launch { recallLoop(basket) }
                    launch { pendingAddQuantityLoop(basket) }
                    launch { collectBasketMember(basket) }
                }
            }
        }
        // Launched outside repeatOnLifecycle, so it runs until lifecycleScope is cancelled, not
        // only while STARTED. The collectors just below run the same way.
        lifecycleScope.launch { LandscapeQtyNumpadLifecycle(this@MainActivity, Ref.BooleanRef(), binding.root, VenueBranding.palette(this@MainActivity)).run() }
        collectCancelRequests()
        collectOfferRequests()
        collectProgress()
        collectResults()
        collectReturnToIdleRequests()
        lifecycleScope.launch { collectCaptureRequests(this@MainActivity) }
        lifecycleScope.launch { collectWebOrderEvents(this@MainActivity) }

        // The lambda tells the controller whether a processing dialog is open. The controller
        // starts here and is stopped and cleared in onDestroy.
        customerDisplayController = CustomerDisplayController(
            this,
            lifecycleScope,
            com.veltevel.data.prefs.CustomerDisplayPrefs(this),
            tillConfigStore,
        ) { processingDialog != null }.also { it.start() }
        applyGatewayIdleScreen()
        // The launch intent is handled last, after the grid, listeners and collectors are in
        // place.
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent instead of the first one.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume. Without a session the user goes to login and this screen
        // finishes.
        if (!StaffSessionStore(this).isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        // The display controller stops and every dialog this activity holds is dismissed before
        // the superclass tears the activity down.
        customerDisplayController?.stop()
        customerDisplayController = null
        processingDialog?.dismiss()
        processingDialog = null
        portraitBasketDialog?.dismiss()
        super.onDestroy()
    }

    /** Barcode scanners type as a keyboard: digits gather until Enter, then the scan is handled. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Skipped while an EditText has focus, so typing into fields still works. Only key-down
        // events are collected.
        if (event.action == KeyEvent.ACTION_DOWN && currentFocus !is android.widget.EditText) {
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter with an empty buffer falls through to normal handling.
                if (scanBuffer.isNotEmpty()) {
                    val raw = scanBuffer.toString()
                    scanBuffer.clear()
                    handleRawScannerInput(raw)
                    return true
                }
            } else {
                // unicodeChar is 0 for keys with no character, such as Shift, so those pass
                // through. Scanning 1, 2, 3, 4 and then Enter appends four characters and hands
                // "1234" to handleRawScannerInput.
                val c = event.unicodeChar
                if (c > 0) {
                    scanBuffer.append(c.toChar())
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleLaunchIntent(intent: Intent?) {
        // A blank or missing order id is ignored. The extra is removed before paying, so handling
        // the same intent again does not start a second payment.
        val orderId = intent?.getStringExtra(EXTRA_PAY_ONLINE_ORDER_ID)?.takeIf { it.isNotBlank() } ?: return
        intent.removeExtra(EXTRA_PAY_ONLINE_ORDER_ID)
        payOnlineOrder(orderId)
    }

    /** Key map mode is off: the product grid and its own span layout come back. */
    private fun showProductGrid() {
        // The column count is re-read because it may have changed while the key map was shown.
        val columns = gridColumns()
        binding.recyclerView.adapter = adapter
        keyMapBinder.gridLayoutManager.spanCount = columns
        keyMapBinder.gridLayoutManager.spanSizeLookup = adapter.createSpanSizeLookup(columns)
    }

    /** A key-map button: sells a product, runs a till function, or navigates the key map. */
    internal fun onKeyMapButton(cell: com.veltevel.ui.keymap.KeyMapGridCell.Button) {
        // A select-variant key, or a fixed key whose variant id is missing or not found, behaves
        // like a normal product tap. Only a found fixed variant sells directly.
        val button = cell.source
        when (button.actionType) {
            com.veltevel.ui.keymap.KeyMapActionType.PRODUCT_FIXED_VARIANT,
            com.veltevel.ui.keymap.KeyMapActionType.PRODUCT_SELECT_VARIANT -> lifecycleScope.launch {
                // If the product is not found, the tap does nothing.
                val product = button.productId?.let { viewModel.getProductById(it) } ?: return@launch
                val variant = button.variantId?.let { id -> viewModel.getVariationsForProduct(product.id).firstOrNull { it.id == id } }
                if (button.actionType == com.veltevel.ui.keymap.KeyMapActionType.PRODUCT_SELECT_VARIANT || variant == null) {
                    onProductClicked(product)
                    return@launch
                }
                // When no valid configurator id results, an empty definition and no steps are
                // used, so the sale goes ahead without a configurator.
                val cfgId = product.productConfiguratorId.toValidConfiguratorId()
                val def = cfgId?.let { viewModel.getConfiguratorDefinition(it) } ?: JSONObject()
                val steps = if (cfgId != null) parseConfiguratorSteps(def) else emptyList()
                val name = viewModel.getConfiguratorCachedName(cfgId).orEmpty()
                val sell = KeyMapProductFixedSell(variant, cfgId.orEmpty(), def, steps, this@MainActivity, product, name)
                // A fixed key with no price asks for the price; otherwise it sells at once.
                if (variant.price <= 0.0) showOpenPriceDialog(product, sell) else sell(variant.price)
            }
            com.veltevel.ui.keymap.KeyMapActionType.FUNCTION ->
                onFunction(TillFunctionMapSlot(0, TillFunctionKey.fromApi(button.functionKey), cell.label))
            com.veltevel.ui.keymap.KeyMapActionType.NAVIGATE_KEYMAP -> button.targetKeymapId?.let { viewModel.keyMapNavigateTo(it) }
            com.veltevel.ui.keymap.KeyMapActionType.NAVIGATE_GROUP,
            com.veltevel.ui.keymap.KeyMapActionType.NAVIGATE_PARENT_GROUP,
            com.veltevel.ui.keymap.KeyMapActionType.NAVIGATE_MASTER_GROUP -> viewModel.keyMapOpenGroup(button.groupId, button.groupNameHint, button.actionType)
            com.veltevel.ui.keymap.KeyMapActionType.BLANK, com.veltevel.ui.keymap.KeyMapActionType.UNKNOWN -> Unit
        }
    }

    /** Master groups as folder tabs, the chosen master's groups in the sidebar. */
    private fun bindGroupNavigation() {
        // Tabs are rebuilt from scratch on every emission. The highlight follows
        // selectedMasterGroupId.
        viewModel.masterProductGroups.observe(this) { groups ->
            binding.productGroupTabs.removeAllViews()
            groups.forEach { g ->
                val tab = com.veltevel.databinding.ItemFolderTabBinding.inflate(layoutInflater, binding.productGroupTabs, false)
                tab.folderLabel.text = g.name
                tab.root.isActivated = g.id == selectedMasterGroupId
                tab.root.setOnClickListener { selectMasterGroup(g.id) }
                binding.productGroupTabs.addView(tab.root)
            }
            // The first master opens by itself, so the grid is never empty on start.
            if (groups.none { it.id == selectedMasterGroupId }) groups.firstOrNull()?.let { selectMasterGroup(it.id) }
        }
        // Sidebar rows are rebuilt on every emission. A tap opens that parent group.
        viewModel.parentProductGroupsForMaster.observe(this) { groups ->
            binding.leftSidebarGroups.removeAllViews()
            groups.forEach { g ->
                val row = com.veltevel.databinding.ItemSidebarGroupBinding.inflate(layoutInflater, binding.leftSidebarGroups, false)
                row.sidebarGroupLabel.text = g.name
                row.root.setOnClickListener { viewModel.setSelectedParentGroup(g.id) }
                binding.leftSidebarGroups.addView(row.root)
            }
        }
    }

    private fun selectMasterGroup(id: String) {
        selectedMasterGroupId = id
        viewModel.setSelectedMasterGroup(id)
        // The highlight is matched by position, which relies on the tabs being in the same order
        // as masterProductGroups.value, as bindGroupNavigation builds them.
        for (i in 0 until binding.productGroupTabs.childCount) {
            binding.productGroupTabs.getChildAt(i).isActivated = viewModel.masterProductGroups.value?.getOrNull(i)?.id == id
        }
    }

    private fun bindNumpad() {
        val n = binding.numpadInclude
        listOf(n.btnNum0, n.btnNum1, n.btnNum2, n.btnNum3, n.btnNum4, n.btnNum5, n.btnNum6, n.btnNum7, n.btnNum8, n.btnNum9)
            .forEachIndexed { digit, btn -> btn.setOnClickListener { viewModel.onNumpadDigit(digit.toString()) } }
        n.btnNumDot.setOnClickListener { viewModel.onNumpadDecimal() }
        n.btnNumClear.setOnClickListener { viewModel.onNumpadClear() }
    }

    private fun bindEmbeddedBasket(basket: com.veltevel.databinding.ViewBasketEmbeddedBinding) {
        // Clearing the basket also drops the journal selection, because the selected index would
        // no longer point at a line.
        basket.btnJournalClear.setOnClickListener {
            viewModel.clearBasket()
            embeddedJournalSelectedIndex = null
        }
        // Cancel drops the unsent lines and closes the current table.
        basket.btnJournalCancel.setOnClickListener {
            viewModel.clearPendingItems()
            viewModel.clearCurrentTable()
        }
        basket.btnJournalPrint.setOnClickListener { lifecycleScope.launch { LandscapeSaveTableAction(this@MainActivity).run() } }
        basket.btnRecall.setOnClickListener {
            // Recall works only while a table is open. Otherwise the tap is ignored.
            val table = viewModel.currentTable.value ?: return@setOnClickListener
            lifecycleScope.launch { LandscapeLoadTableJournal(this@MainActivity, table).run() }
        }
        basket.btnJournalSplitPay.setOnClickListener { payTableSplitSelection() }
        basket.btnJournalSplitDone.setOnClickListener { viewModel.exitTableSplitItemMode() }
        basket.btnJournalTransfer.setOnClickListener { pickTableForSplitTransfer() }
    }

    // ---- TillFunctionBarBinder.Host ----

    override fun onFunction(slot: TillFunctionMapSlot) {
        // Runs one function key. SPLIT, ROOM, CASH and CARD first call requireItemsForPayment and
        // do nothing when it returns null.
        when (slot.functionKey) {
            TillFunctionKey.LOGOUT -> logout()
            TillFunctionKey.ADMIN -> showManagerDialog()
            TillFunctionKey.TABLES -> openTables()
            TillFunctionKey.DISCOUNT -> showDiscountDialog()
            TillFunctionKey.PAY -> startPayFlow()
            TillFunctionKey.SPLIT -> viewModel.requireItemsForPayment()?.let { showSplitPaymentDialog(amountDueForPayment(it), it) }
            TillFunctionKey.ROOM -> viewModel.requireItemsForPayment()?.let { showChargeToRoomDialog(amountDueForPayment(it), it) }
            TillFunctionKey.CASH -> viewModel.requireItemsForPayment()?.let { showCashPaymentDialog(amountDueForPayment(it), it) }
            TillFunctionKey.CARD -> viewModel.requireItemsForPayment()?.let { items ->
                val due = amountDueForPayment(items)
                // A refund basket sends the negated due to the refund call, so a due of -12.50 is
                // passed as 12.50.
                if (viewModel.isRefundBasket(items)) processCardRefund(-due, items) else processCardPayment(due, items)
            }
            TillFunctionKey.FAST_CASH_5 -> fastCash(5.0)
            TillFunctionKey.FAST_CASH_10 -> fastCash(10.0)
            TillFunctionKey.FAST_CASH_20 -> fastCash(20.0)
            TillFunctionKey.FAST_CASH_50 -> fastCash(50.0)
            TillFunctionKey.FAST_CASH_100 -> fastCash(100.0)
            // A custom fast-cash key with no amount does nothing.
            TillFunctionKey.FAST_CASH_CUSTOM -> slot.customAmount?.let { fastCash(it) }
            // NOTE and HOLD_SALE run the same hold-or-show-held action.
            TillFunctionKey.NOTE, TillFunctionKey.HOLD_SALE -> holdSaleOrShowHeld()
            TillFunctionKey.TRANSACTION_DESCRIPTION -> showTransactionDescriptionDialog()
            TillFunctionKey.NO_SALE -> noSale()
            TillFunctionKey.VOID_ITEM -> voidSelectedItem()
            TillFunctionKey.CLEAR_BASKET -> viewModel.clearBasket()
            TillFunctionKey.PRICE_OVERRIDE -> showPriceOverrideDialog()
            TillFunctionKey.RETURN_MODE -> {
                val on = viewModel.toggleReturnModeEnabled()
                TillToast.show(this, if (on) "Return mode on" else "Return mode off", Toast.LENGTH_SHORT)
            }
            TillFunctionKey.MEMBER -> showMemberLookupDialog()
            TillFunctionKey.VOUCHER -> showVoucherLookupDialog(null)
            // Flips key-map browsing to the opposite of the current mode.
            TillFunctionKey.KEY_SET -> viewModel.setKeyMapBrowsingEnabled(!viewModel.isKeyMapMode())
            TillFunctionKey.BLANK, TillFunctionKey.UNKNOWN -> Unit
        }
    }

    override fun splitBillsEnabled(): Boolean = tillConfigStore.splitBillsEnabled

    override fun chargeToRoomEnabled(): Boolean = tillConfigStore.chargeToRoomEnabled

    /**
     * Shows the name of the open table, or "Tables" when none is open.
     */
    override fun tablesActiveLabel(): String = viewModel.currentTable.value?.second ?: "Tables"

    // ---- configuration re-applies ----

    fun applyOrientationFromConfig() {
        // Any value other than "portrait" or "landscape", including null, leaves the orientation
        // to the system.
        requestedOrientation = when (tillConfigStore.effectiveOrientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun applyFunctionBarFromConfig() {
        // The bar is told whether the till runs in portrait, which can change how the map is laid
        // out.
        functionBarBinder.apply(effectiveFunctionMap(), tillConfigStore.effectiveOrientation == "portrait")
    }

    fun applyGatewayIdleScreen() {
        // On a gateway till, the idle panel replaces the main content, shows the till name and
        // hides any earlier result.
        val gateway = tillConfigStore.isGateway
        binding.gatewayIdle.root.visibility = if (gateway) View.VISIBLE else View.GONE
        binding.mainContentArea.visibility = if (gateway) View.GONE else View.VISIBLE
        if (gateway) {
            binding.gatewayIdle.gatewayIdleVenueName.text = tillConfigStore.tillName.orEmpty()
            binding.gatewayIdle.gatewayIdleResult.visibility = View.GONE
        }
    }

    /** Product grid columns chosen on this till (System tools → Grid). */
    internal fun gridColumns(): Int = getPreferences(MODE_PRIVATE).getInt(PREF_GRID_COLUMNS, DEFAULT_GRID_COLUMNS)

    internal fun setGridColumns(columns: Int) {
        // The write is asynchronous. The new count takes effect the next time gridColumns is read,
        // for example in showProductGrid.
        getPreferences(MODE_PRIVATE).edit().putInt(PREF_GRID_COLUMNS, columns).apply()
    }

    fun effectiveFunctionMap(): TillFunctionMap? = tillConfigStore.functionMap

    fun fmt(amount: Double): String = VenueCurrencyFormat.format(this, amount)

    /**
     * What a table shows for its sent lines: the server total when it is known and positive, else
     * the subtotal of the lines sent to it.
     */
    fun resolveTableShownBase(table: Pair<String, String>?, tableTotal: Double?, sentSubtotal: Double): Double =
        if (table != null && tableTotal != null && tableTotal > 0.001) tableTotal else sentSubtotal

    fun clearNumpadIfOpenAmountMode() {
        // Clears only when the product count is zero, with a null count treated as zero.
        if ((viewModel.productCount.value ?: 0) == 0) viewModel.onNumpadClear()
    }

    fun resetTillLayoutAfterSale() {
        // Drops the journal selection, closes the portrait basket, returns to the top level of
        // groups and scrolls the grid to the start.
        embeddedJournalSelectedIndex = null
        dismissPortraitBasketDialog()
        viewModel.setSelectedParentGroup(null)
        binding.recyclerView.scrollToPosition(0)
    }

    fun dismissPortraitBasketDialog() {
        portraitBasketDialog?.dismiss()
        portraitBasketDialog = null
    }

    // ---- embedded journal ----

    fun onEmbeddedJournalLineSelected(index: Int) {
        embeddedJournalSelectedIndex = if (embeddedJournalSelectedIndex == index) null else index
        LandscapeSelectionRefresh(this, embeddedJournalSelectedIndex)()
    }

    fun clearEmbeddedJournalSelection() {
        embeddedJournalSelectedIndex = null
        refreshEmbeddedJournalSelectionHighlight()
    }

    fun refreshEmbeddedJournalSelectionHighlight() {
        val container = binding.basketEmbeddedInclude?.basketItemsContainer ?: return
        for (i in 0 until container.childCount) {
            // A row is highlighted when its child index equals the selected display index.
            container.getChildAt(i).isActivated = i == embeddedJournalSelectedIndex
        }
    }

    /** Ticks or unticks a journal line for a table split. */
    fun onTableSplitLineToggled(index: Int) {
        // Untick if already ticked. Otherwise tick only when a basket item exists at that display
        // index.
        if (viewModel.isTableSplitLineSelected(index)) {
            viewModel.deselectTableSplitLine(index)
        } else {
            viewModel.basketItemAtDisplayIndex(index)?.let { viewModel.confirmTableSplitLineSelection(index, it) }
        }
    }

    fun bindJournalLineItem(
        itemBinding: ItemBasketDialogBinding,
        displayItem: BasketDisplayItem,
        index: Int,
        selectableForSplit: Boolean,
        showInlineActions: Boolean,
        isSelected: Boolean,
        onSelectForEdit: (Int) -> Unit,
        splitModeActive: Boolean,
        splitChecked: Boolean,
        onToggleSplit: (Int) -> Unit,
    ) {
        // The NEW badge marks unsent lines, and only while a table is open.
        itemBinding.itemNewBadge.visibility = if (displayItem.isPending && viewModel.currentTable.value != null) View.VISIBLE else View.GONE
        itemBinding.root.isActivated = isSelected
        itemBinding.itemSplitCheck.visibility = if (splitModeActive && selectableForSplit) View.VISIBLE else View.GONE
        // The listener is removed before isChecked is set, so restoring the state does not fire
        // onToggleSplit. It is attached again right after.
        itemBinding.itemSplitCheck.setOnCheckedChangeListener(null)
        itemBinding.itemSplitCheck.isChecked = splitChecked
        itemBinding.itemSplitCheck.setOnCheckedChangeListener { _, _ -> onToggleSplit(index) }
        // Remove appears only on the selected line, when inline actions are on and the view model
        // allows removal at that index.
        val removable = showInlineActions && viewModel.canRemoveBasketItemAt(index)
        itemBinding.btnItemRemove.visibility = if (removable && isSelected) View.VISIBLE else View.GONE
        itemBinding.btnItemRemove.setOnClickListener {
            // A line already sent to the server is voided there. A local line is removed from the
            // basket. Each tap takes off one unit.
            if (viewModel.isServerJournalLineAt(index)) {
                viewModel.voidServerTableLineAt(index, 1)
            } else {
                viewModel.removeBasketItemAt(index, 1)
            }
        }
        // In split mode a selectable row tap toggles the tick. Otherwise, with inline actions on,
        // it selects the line and runs the selection handler.
        itemBinding.root.setOnClickListener {
            if (splitModeActive && selectableForSplit) onToggleSplit(index)
            else if (showInlineActions) {
                onSelectForEdit(index)
                JournalLineSelectedHandler(this)(index)
            }
        }
    }

    fun bindBasketMemberRow(row: ViewMemberAttachedBinding, member: AttachedMember?) {
        // A null member hides the whole row.
        if (member == null) {
            row.memberAttachedRoot.visibility = View.GONE
            return
        }
        row.memberAttachedRoot.visibility = View.VISIBLE
        row.memberName.text = member.fullName
        row.memberDetails.text = member.memberNumber.orEmpty()
        row.memberStatus.text = member.status.orEmpty()
        // A long press detaches the member from the basket.
        row.memberAttachedRoot.setOnLongClickListener {
            viewModel.clearAttachedMember()
            true
        }
    }

    // ---- customer display journal ----

    fun customerDisplayJournalCombiner(): suspend (List<BasketDisplayItem>, Pair<String, String>?, Double?) -> Triple<List<BasketDisplayItem>, Pair<String, String>, Double?> =
        { items, table, tableTotal ->
            val pending = items.filter { it.isPending }.sumOf { it.item.lineTotal }
            val sent = items.filter { !it.isPending }.sumOf { it.item.lineTotal }
            val total = resolveTableShownBase(table, tableTotal, sent) + pending
            customerDisplayJournalTriple(
                items,
                "${items.sumOf { it.item.quantity }} items" to fmt(total),
                if (table != null) tableTotal else null,
            )
        }

    /**
     * Returns a new CustomerDisplayJournalCollector for the given activity, which need not be this
     * one.
     */
    internal fun customerDisplayJournalCollector(activity: MainActivity): kotlinx.coroutines.flow.FlowCollector<Triple<List<BasketDisplayItem>, Pair<String, String>, Double?>> =
        CustomerDisplayJournalCollector(activity)

    /**
     * Builds the display state line by line. A line with variation "Large" on product "Latte" is
     * named "Latte (Large)", two units show as "x2", and the total is formatted by fmt.
     * tableContext is true only when a table total was given.
     */
    fun customerDisplayJournalState(
        lines: List<BasketDisplayItem>,
        totals: Pair<String, String>,
        tableTotal: Double?,
    ): com.veltevel.ui.promo.CustomerDisplayJournalState =
        com.veltevel.ui.promo.CustomerDisplayJournalState(
            lines = lines.map { d ->
                com.veltevel.ui.promo.CustomerDisplayJournalLine(
                    name = if (d.item.variationDesc.isNotEmpty()) "${d.item.productName} (${d.item.variationDesc})" else d.item.productName,
                    subtitle = basketCondimentSubtitle(d.item),
                    qty = "x${d.item.quantity}",
                    total = fmt(d.item.lineTotal),
                    isPending = d.isPending,
                )
            },
            itemCountLabel = totals.first,
            totalLabel = totals.second,
            tableContext = tableTotal != null,
        )

    /**
     * A null product count is passed on as 0.
     */
    internal fun tillDisplayCombiner(): suspend (List<BasketDisplayItem>, String, Int?, Pair<String, String>?, Double?) -> BalanceState =
        { items, openAmount, count, table, tableTotal -> toBalanceState(items, openAmount, count ?: 0, table, tableTotal) }

    // ---- navigation ----

    internal fun openTables(pickOnly: Boolean = false, mergeSource: String? = null) {
        // The picker learns whether there are walk-in basket items. The merge source is sent only
        // when it is non-null.
        val intent = Intent(this, TablesActivity::class.java).apply {
            putExtra(TablesActivity.EXTRA_PICK_ONLY, pickOnly)
            putExtra(TablesActivity.EXTRA_HAS_BASKET_ITEMS, viewModel.hasWalkInBasketItems())
            mergeSource?.let { putExtra(TablesActivity.EXTRA_MERGE_SOURCE_SSUUID, it) }
        }
        // The result comes back through tablesLauncher.
        tablesLauncher.launch(intent)
    }

    internal fun logout() {
        // The session is cleared first. NEW_TASK and CLEAR_TASK then empty the back stack, so Back
        // cannot return to the till.
        StaffSessionStore(this).clearSession()
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun bringPosToFront() {
        // REORDER_TO_FRONT brings an existing till screen forward instead of creating another.
        // With SINGLE_TOP, an instance already on top receives onNewIntent.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** Range of an X report. */
    enum class XReportRange { TODAY, YESTERDAY, THIS_WEEK }

    /** State of one remote (gateway) card payment this till waits for. */
    class RemoteAgentWait(
        val transUuid: String,
        val amount: Double,
        val dialog: Dialog,
        val onResult: (com.veltevel.data.agent.PaymentAgentResult) -> Unit,
        val cancelRequested: AtomicBoolean = AtomicBoolean(false),
        val finished: AtomicBoolean = AtomicBoolean(false),
    )

    companion object {
        const val EXTRA_PAY_ONLINE_ORDER_ID = "extra_pay_online_order_id"
        private const val PREF_GRID_COLUMNS = "grid_columns"
        /**
         * Column count used when the till has no saved grid choice.
         */
        private const val DEFAULT_GRID_COLUMNS = 4

        /**
         * Forwards to renderBasketDialog with the same arguments.
         */
        fun refreshBasketContent(
            activity: MainActivity,
            dialog: Dialog,
            binding: DialogBasketBinding,
            items: List<BasketDisplayItem>,
            splitMode: Boolean,
            splitSelected: Set<Int>,
        ) = activity.renderBasketDialog(dialog, binding, items, splitMode, splitSelected)

        fun refreshCashDrawerCard(sourceView: TextView, activity: MainActivity) {
            // Shows the cash drawer label from CashDrawerPrefs on the given view.
            sourceView.text = com.veltevel.data.prefs.CashDrawerPrefs(activity).displayLabel()
        }

        fun applyQtyNumpadButtonShading(root: View, activity: MainActivity, palette: VenueBrandingPalette) {
            // Only keys 1 to 9 are shaded, and only when the pending quantity is above 1. A
            // quantity of 3 activates btnNum3. A quantity of 1 shades nothing. A quantity of 12
            // shades no key but still highlights the display.
            val qty = activity.viewModel.pendingAddQuantity.value
            val ids = intArrayOf(R.id.btnNum1, R.id.btnNum2, R.id.btnNum3, R.id.btnNum4, R.id.btnNum5, R.id.btnNum6, R.id.btnNum7, R.id.btnNum8, R.id.btnNum9)
            ids.forEachIndexed { i, id ->
                root.findViewById<View>(id)?.isActivated = qty > 1 && qty == i + 1
            }
            root.findViewById<View>(R.id.numpadDisplay)?.setBackgroundColor(if (qty > 1) palette.highlight else android.graphics.Color.TRANSPARENT)
        }

        fun finishScan(
            delivered: Ref.BooleanRef,
            scanBinding: DialogVoucherQrScanBinding,
            scanDialog: Dialog,
            onScanned: (String) -> Unit,
            text: String,
        ) {
            // One delivery per dialog, however many frames decode.
            if (delivered.element) return
            // The flag is set before pause and dismiss, so any later call returns at once and
            // onScanned runs only once.
            delivered.element = true
            // The scanner is paused and the dialog closed before the scanned text is passed on.
            scanBinding.voucherBarcodeScanner.pause()
            scanDialog.dismiss()
            onScanned(text)
        }

        fun openMemberFromLookup(dialog: Dialog, activity: MainActivity, member: Member) =
            activity.showMemberLookupDialogOpenMemberFromLookup(dialog, member)

        fun pickMemberFromMatches(activity: MainActivity, dialog: Dialog, members: List<Member>) =
            activity.showMemberLookupDialogPickMemberFromMatches(dialog, members)

        fun resolveLookupErrorMessage(activity: MainActivity, message: String): String =
            activity.resolveLookupErrorMessage(message)

        fun showLookupError(binding: DialogMemberLookupBinding, message: String) {
            // Puts the message in the lookup dialog's error field and makes the field visible.
            binding.memberLookupError.text = message
            binding.memberLookupError.visibility = View.VISIBLE
        }

        /**
         * A variation priced at 0 or less asks for a price first, unless the product is a
         * configurator modifier. Otherwise the sale continues at once.
         */
        fun handleProductClickedSellWithVariationReady(
            sellProduct: Product,
            activity: MainActivity,
            canShowConfigurator: Boolean,
            cfgId: String,
            def: JSONObject,
            steps: List<ConfiguratorStepDefinition>,
            cachedConfiguratorName: String,
            variation: SellingVariation,
        ) {
            // An open-price variation asks for the price first.
            if (variation.price <= 0.0 && !sellProduct.isConfiguratorModifier) {
                // The quantity handler carries the same sale details, so the sale can go on once a
                // price has been entered.
                activity.showOpenPriceDialog(sellProduct, HandleProductClickedQuantity(variation, canShowConfigurator, cfgId, def, activity, sellProduct, steps, cachedConfiguratorName))
                return
            }
            handleProductClickedSellWithVariationReadyContinueSale(canShowConfigurator, cfgId, def, activity, sellProduct, steps, cachedConfiguratorName, variation)
        }

        fun handleProductClickedSellWithVariationReadyContinueSale(
            canShowConfigurator: Boolean,
            cfgId: String,
            def: JSONObject,
            activity: MainActivity,
            sellProduct: Product,
            steps: List<ConfiguratorStepDefinition>,
            cachedConfiguratorName: String,
            variation: SellingVariation,
        ) {
            // A configurator modifier goes to the attach handler instead of being added as a line
            // of its own.
            if (sellProduct.isConfiguratorModifier) {
                HandleProductClickedAttach(activity, sellProduct)(variation)
                return
            }
            // The configurator opens only when allowed and there are steps. The line price is the
            // variation price plus every selection's price, so 3.00 with selections of 0.50 and
            // 0.75 gives 4.25.
            if (canShowConfigurator && steps.isNotEmpty()) {
                activity.showConfiguratorDialog(
                    product = sellProduct,
                    variation = variation,
                    configuratorId = cfgId,
                    configuratorDefinitionJson = def,
                    steps = steps,
                    cachedConfiguratorName = cachedConfiguratorName,
                    nestDepth = 0,
                    onComplete = { selections ->
                        activity.viewModel.addToBasketWithConfigurator(
                            sellProduct,
                            variation,
                            selections,
                            variation.price + selections.sumOf { it.price },
                        )
                    },
                    onCancel = null,
                )
            } else {
                // With no configurator to show, the variation is added as it is.
                activity.viewModel.addToBasketWithVariation(sellProduct, variation)
            }
        }

        /**
         * A priced key-map sale allows the configurator exactly when there are steps, then
         * continues through the same path as a product tap.
         */
        fun handleKeyMapProductFixedSellPriced(
            cfgId: String,
            def: JSONObject,
            steps: List<ConfiguratorStepDefinition>,
            activity: MainActivity,
            product: Product,
            cachedConfiguratorName: String,
            variation: SellingVariation,
        ) = handleProductClickedSellWithVariationReadyContinueSale(
            steps.isNotEmpty(), cfgId, def, activity, product, steps, cachedConfiguratorName, variation,
        )

        fun onConfiguratorOptionClicked(
            enabled: Boolean,
            activity: MainActivity,
            step: ConfiguratorStepDefinition,
            selected: Set<Int>,
            multiSelections: Array<Set<Int>>,
            stepIndex: Int,
            isMulti: Boolean,
            radioSelections: IntArray,
            variationsByOption: Array<Map<Int, SellingVariation>>,
            dialog: Dialog,
            optionButtons: List<Button?>,
            cancelledWithoutComplete: Ref.BooleanRef,
            onComplete: (List<ConfiguratorSelection>) -> Unit,
            product: Product,
            variation: SellingVariation,
            selectedVariationName: String,
            suppressCancelOnDismiss: Ref.BooleanRef,
            productLabel: String,
            isNestedFlow: Boolean,
            configuratorName: String,
            productSubtitle: String,
            optionIndex: Int,
            afterClick: () -> Unit,
            v: View?,
        ) {
            // Clicks on disabled options are ignored. In multi-select, every option already in
            // selected stays highlighted along with the clicked one, so {0, 2} plus a click on 1
            // highlights 0, 1 and 2. In single-select, only the clicked option stays highlighted.
            if (!enabled) return
            optionButtons.forEachIndexed { i, b -> b?.isActivated = if (isMulti) (i in selected || i == optionIndex) else i == optionIndex }
            afterClick()
        }

        /**
         * Passes the switch and field views, plus the dialog interface, to saveLocalApiSettings.
         */
        fun onLocalApiSettingsSaved(
            prefs: TillLocalApiPrefs,
            swEnabled: SwitchMaterial,
            swLan: SwitchMaterial,
            edApiPort: android.widget.EditText,
            edLanPort: android.widget.EditText,
            swTunnel: SwitchMaterial,
            swWebhook: SwitchMaterial,
            edPublicBase: android.widget.EditText,
            edApiKey: android.widget.EditText,
            edWebhookUrl: android.widget.EditText,
            edWebhookSecret: android.widget.EditText,
            activity: MainActivity,
            di: android.content.DialogInterface,
            which: Int,
        ) = activity.saveLocalApiSettings(
            prefs, swEnabled, swLan, edApiPort, edLanPort, swTunnel, swWebhook, edPublicBase, edApiKey, edWebhookUrl, edWebhookSecret, di,
        )

        /**
         * Forwards the chosen method's view, the total and the items to onPaymentMethodChosen.
         */
        fun onPaymentMethodSelected(
            binding: DialogPaymentMethodBinding,
            activity: MainActivity,
            dialog: Dialog,
            total: Double,
            sel: List<BasketItem>,
            v: View?,
        ) = activity.onPaymentMethodChosen(binding, dialog, total, sel, v)

        /**
         * Forwards to printReceiptFromSuccessDialog with the receipt and its lines.
         */
        fun onReceiptPrintRequested(
            suppressSale: Boolean,
            activity: MainActivity,
            payMethod: String,
            printAction: (Boolean) -> Unit,
            receipt: EpsonEscPosPrinter.Receipt,
            lines: List<ReceiptPrintHelper.ReceiptLine>,
            v: View?,
        ) = activity.printReceiptFromSuccessDialog(suppressSale, payMethod, printAction, receipt, lines, v)

        /**
         * A split-dialog numpad key is forwarded to onSplitNumpadKey with only the entry, the
         * binding and the view.
         */
        internal fun onSplitPaymentEntryClicked(
            amountRef: Ref.DoubleRef,
            activity: MainActivity,
            resultRef: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
            countRef: Ref.IntRef,
            entry: MoneyAmountEntry,
            binding: DialogSplitPaymentBinding,
            methods: List<String>,
            v: View?,
        ) = activity.onSplitNumpadKey(entry, binding, v)

        /**
         * The primary tender uses the first method of the pair.
         */
        internal fun onSplitPaymentConfirmed(
            binding: DialogSplitPaymentBinding,
            amountRef: Ref.DoubleRef,
            activity: MainActivity,
            countRef: Ref.IntRef,
            sel: List<BasketItem>,
            total: Double,
            resultRef: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
            roundMethods: Boolean,
            entry: MoneyAmountEntry,
            methods: Pair<String, String>,
            splitDialog: Dialog,
            showClientAci: Boolean,
            title: String,
            inventory: List<Product>,
            aciMethodLabel: Boolean,
            v: View?,
        ) = activity.onSplitTender(methods.first, binding, amountRef, countRef, sel, total, resultRef, entry, splitDialog)

        /**
         * The secondary tender uses the second method of the pair, through the same onSplitTender
         * call.
         */
        internal fun onSplitPaymentSecondary(
            binding: DialogSplitPaymentBinding,
            amountRef: Ref.DoubleRef,
            activity: MainActivity,
            countRef: Ref.IntRef,
            splitDialog: Dialog,
            sel: List<BasketItem>,
            primaryLabel: String,
            extraMethods: List<String>,
            resultRef: Ref.ObjectRef<Pair<List<Pair<String, Double>>, Double>?>,
            total: Double,
            showClientAci: Boolean,
            methods: Pair<String, String>,
            roundMethods: Boolean,
            is1Between5And20: Boolean,
            entry: MoneyAmountEntry,
            v: View?,
        ) = activity.onSplitTender(methods.second, binding, amountRef, countRef, sel, total, resultRef, entry, splitDialog)
    }
}
