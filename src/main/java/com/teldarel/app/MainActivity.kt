/*
 * Builds the app's clients and stores once in onCreate and hands them to MainScreen. MainScreen
 * keeps the whole screen's state in remembered MutableState holders and drives network and tunnel
 * work from LaunchedEffects and coroutines on one composition scope. Startup restores the stored
 * anonymous session or creates a new one, then loads the entitlement, the account and the server
 * list, and picks a server. A connection starts when connectionRequest changes: a lease is
 * created, the tunnel connects, and the lease expiry then drives a separate renewal effect.
 * Dialogs read and write the same holders through helper functions, and every token-bound action
 * does nothing until startup has set accessToken.
 */
package com.teldarel.app

import android.app.Activity
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldarel.app.ads.AdPrivacyStatus
import com.teldarel.app.ads.RewardedAdManager
import com.teldarel.app.data.AccountSnapshot
import com.teldarel.app.data.AppUpdate
import com.teldarel.app.data.ClientNewsStore
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.ControlApiException
import com.teldarel.app.data.CryptoInvoice
import com.teldarel.app.data.CryptoPaymentOptions
import com.teldarel.app.data.DeviceLoginCode
import com.teldarel.app.data.Entitlement
import com.teldarel.app.data.PreviewCryptoPaymentCatalog
import com.teldarel.app.data.PreviewServerCatalog
import com.teldarel.app.data.SessionStore
import com.teldarel.app.data.SupportConversation
import com.teldarel.app.data.SupportConversationSummary
import com.teldarel.app.data.VpnPreferencesStore
import com.teldarel.app.data.XrayClientConfig
import com.teldarel.app.data.checkForAndroidUpdate
import com.teldarel.app.domain.VpnConnectionState
import com.teldarel.app.domain.VpnServer
import com.teldarel.app.domain.expiryDelayMillis
import com.teldarel.app.domain.formatAccessCountdown
import com.teldarel.app.domain.parseLeaseExpiryMillis
import com.teldarel.app.domain.remainingAccessMillis
import com.teldarel.app.domain.renewalDelayMillis
import com.teldarel.app.domain.renewalRetryDelayMillis
import com.teldarel.app.domain.selectRecommendedServer
import com.teldarel.app.ui.AccountButton
import com.teldarel.app.ui.AccountDialog
import com.teldarel.app.ui.NewsBell
import com.teldarel.app.ui.NewsDialog
import com.teldarel.app.ui.PremiumDialog
import com.teldarel.app.ui.RequestAppUpdateAction
import com.teldarel.app.ui.SettingsDialog
import com.teldarel.app.ui.SupportDialog
import com.teldarel.app.ui.ToggleConnectionAction
import com.teldarel.app.ui.accountError
import com.teldarel.app.ui.activateTestAccess
import com.teldarel.app.ui.applyAccount
import com.teldarel.app.ui.confirmCryptoPayment
import com.teldarel.app.ui.createDeviceLoginCode
import com.teldarel.app.ui.entitlementStatus
import com.teldarel.app.ui.loadCryptoPaymentOptions
import com.teldarel.app.ui.loadSupportInbox
import com.teldarel.app.ui.redeemLoginCode
import com.teldarel.app.ui.refreshSupport
import com.teldarel.app.ui.removeDeviceAccount
import com.teldarel.app.ui.requestCryptoInvoice
import com.teldarel.app.ui.requestLinkCode
import com.teldarel.app.ui.rewardedAdFlow
import com.teldarel.app.ui.showPrivacyOptions
import com.teldarel.app.ui.submitLogin
import com.teldarel.app.ui.submitRegistration
import com.teldarel.app.ui.theme.Ink
import com.teldarel.app.ui.theme.LmaoOrange
import com.teldarel.app.ui.theme.Muted
import com.teldarel.app.ui.theme.SurfaceRaised
import com.teldarel.app.ui.theme.TeldaRelTheme
import com.teldarel.app.ui.theme.White
import com.teldarel.app.vpn.XrayEndpoint
import com.teldarel.app.vpn.XrayServiceState
import com.teldarel.app.vpn.XrayTunnelController
import com.teldarel.app.vpn.XrayVpnService

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launcher: creates the app's clients and stores once and shows the main screen.
 */
class MainActivity : ComponentActivity() {
    /**
     * Runs again whenever the activity is recreated, so a new set of clients and stores is built
     * each time. MainScreen does not rebuild them on recomposition, because it receives them as
     * parameters rather than creating them itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the base URL and the premium test token come from BuildConfig, so they are fixed
        // per build and cannot change at runtime.
        val api = ControlApiClient(BuildConfig.CONTROL_API_BASE_URL, BuildConfig.PREMIUM_TEST_ACCESS_TOKEN)
        val sessionStore = SessionStore(this)
        val preferencesStore = VpnPreferencesStore(this)
        val tunnelController = XrayTunnelController(this)
        val rewardedAdManager = RewardedAdManager(BuildConfig.ADMOB_REWARDED_AD_UNIT_ID)
        setContent {
            TeldaRelTheme {
                MainScreen(this, api, sessionStore, preferencesStore, tunnelController, rewardedAdManager)
            }
        }
    }
}

/**
 * All state here uses remember, not rememberSaveable. It survives recomposition but not activity
 * recreation, so after recreation the startup effect runs again and restores the session from
 * SessionStore.
 */
@Composable
private fun MainScreen(
    activity: Activity,
    api: ControlApiClient,
    sessionStore: SessionStore,
    preferencesStore: VpnPreferencesStore,
    tunnelController: XrayTunnelController,
    rewardedAdManager: RewardedAdManager,
) {
    // Coroutines started through this scope, including every withToken and withCryptoToken action,
    // are cancelled when MainScreen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Stays null until the startup effect succeeds. Until then withToken drops every account,
    // support, ad and payment action without any message.
    val accessToken = remember { mutableStateOf<String?>(null) }
    val sessionId = remember { mutableStateOf<String?>(null) }
    val entitlement = remember { mutableStateOf<Entitlement?>(null) }
    val accountStatus = remember { mutableStateOf<String?>(null) }
    val accountSnapshot = remember { mutableStateOf<AccountSnapshot?>(null) }
    val servers = remember { mutableStateOf<List<VpnServer>>(emptyList()) }
    val selectedServer = remember { mutableStateOf<VpnServer?>(null) }
    val connectionState = remember { mutableStateOf(VpnConnectionState.DISCONNECTED) }
    // Works as a counter for the effect keyed on its value. null means no request has been made
    // yet, so that effect returns at first composition. Each request moves it to a new value
    // (null→1→2…), which restarts the effect even when the server and token are unchanged.
    val connectionRequest = remember { mutableStateOf<Int?>(null) }
    // Holds the id of the current lease. It is set before the tunnel connects, so the failure path
    // can revoke a lease that was created but never used.
    val activeTunnelId = remember { mutableStateOf<String?>(null) }
    // Holds the raw expiry string of the lease. Every new value, including null, restarts the
    // renewal effect keyed on it.
    val activeTunnelExpiresAt = remember { mutableStateOf<String?>(null) }
    val adPrivacyStatus = remember { mutableStateOf(AdPrivacyStatus()) }
    val adLoading = remember { mutableStateOf(false) }
    val privacyOptionsLoading = remember { mutableStateOf(false) }
    val testAccessCode = remember { mutableStateOf("") }
    val testAccessLoading = remember { mutableStateOf(false) }
    val linkCode = remember { mutableStateOf<String?>(null) }
    val linkCodeLoading = remember { mutableStateOf(false) }
    val accountDialogVisible = remember { mutableStateOf(false) }
    val accountDialogError = remember { mutableStateOf<String?>(null) }
    val accountDialogLoading = remember { mutableStateOf(false) }
    val deviceLoginCode = remember { mutableStateOf<DeviceLoginCode?>(null) }
    val supportDialogVisible = remember { mutableStateOf(false) }
    val supportLoading = remember { mutableStateOf(false) }
    // Uses an empty string, not null, to mean no error; the value is turned into null only when
    // passed to SupportDialog.
    val supportError = remember { mutableStateOf("") }
    val supportInbox = remember { mutableStateOf<List<SupportConversationSummary>>(emptyList()) }
    val selectedSupportAccountId = remember { mutableStateOf<String?>(null) }
    val supportConversation = remember { mutableStateOf<SupportConversation?>(null) }
    val premiumDialogVisible = remember { mutableStateOf(false) }
    val cryptoOptions = remember { mutableStateOf<CryptoPaymentOptions?>(null) }
    val cryptoInvoice = remember { mutableStateOf<CryptoInvoice?>(null) }
    val cryptoError = remember { mutableStateOf<String?>(null) }
    val cryptoLoading = remember { mutableStateOf(false) }
    val settingsDialogVisible = remember { mutableStateOf(false) }
    // Both the store and the initial news list are read synchronously during the first
    // composition, not in a coroutine.
    val newsStore = remember { ClientNewsStore(activity) }
    val news = remember { mutableStateOf(newsStore.load()) }
    val newsReadIds = remember { mutableStateOf(newsStore.readIds()) }
    val newsDialogVisible = remember { mutableStateOf(false) }
    val availableUpdate = remember { mutableStateOf<AppUpdate?>(null) }
    val updateBusy = remember { mutableStateOf(false) }
    val updateStatus = remember { mutableStateOf<String?>(null) }

    // On RESULT_OK the counter is bumped: a null value becomes 1 and 1 becomes 2. This new key
    // relaunches the connection effect. Any other result only shows a snackbar, and the state
    // stays as it was.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            connectionRequest.value = (connectionRequest.value ?: 0) + 1
        } else {
            scope.launch { snackbarHostState.showSnackbar("Без разрешения на VPN подключиться нельзя") }
        }
    }
    // Remembered once. It is given the MutableState holders themselves rather than their current
    // values, so the single instance shares the screen's live state, including connectionRequest.
    val toggle = remember {
        ToggleConnectionAction(
            api, activity, vpnPermissionLauncher, connectionState, accessToken, scope, snackbarHostState,
            connectionRequest, sessionStore, tunnelController, activeTunnelId, activeTunnelExpiresAt,
        )
    }
    // Back from the install permission screen: with the permission granted, the update goes on.
    lateinit var requestUpdate: RequestAppUpdateAction
    // The callback calls requestUpdate, which is declared lateinit just above and assigned on the
    // next statement. It can run only after the user comes back from the install-permission
    // screen, and it does nothing if the permission is still missing.
    val updatePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (activity.packageManager.canRequestPackageInstalls()) requestUpdate()
    }
    // remember keeps one RequestAppUpdateAction across recompositions, even though the local
    // lateinit var is assigned again on every composition.
    requestUpdate = remember {
        RequestAppUpdateAction(activity, updatePermissionLauncher, scope, availableUpdate, updateBusy, updateStatus)
    }

    // Start: the stored anonymous session or a new one, then what the screen shows.
    LaunchedEffect(Unit) {
        // Any failure in this block, including a failed server-list fetch, shows the no-connection
        // snackbar. accessToken then stays null if it had not been set yet, but ad preparation and
        // the auto-connect check below still run.
        runCatching {
            // With a stored token the entitlement is fetched. A 401 is swallowed to null, so a
            // fresh anonymous session is created and saved. Any other error is rethrown into the
            // outer runCatching. Example: an expired stored token → 401 → null →
            // createAnonymousSession → saved. With no stored token the new session is created
            // straight away.
            val current = sessionStore.accessToken?.let { stored ->
                runCatching { api.fetchEntitlement(stored) }
                    .onFailure { if ((it as? ControlApiException)?.statusCode != 401) throw it }
                    .getOrNull()
            } ?: api.createAnonymousSession(sessionStore.installationId, BuildConfig.VERSION_CODE)
                .also(sessionStore::save).entitlement
            // The token is read back from the store in both branches, so the new session must
            // already be saved. If the store still holds none, checkNotNull throws and the failure
            // snackbar is shown.
            val token = checkNotNull(sessionStore.accessToken)
            accessToken.value = token
            sessionId.value = sessionStore.sessionId
            entitlement.value = current
            // This replaces the loading placeholder in the access card; until this line runs, the
            // card keeps showing the placeholder.
            accountStatus.value = entitlementStatus(current)
            // A failed account fetch is ignored, so the status derived from the entitlement alone
            // stays on screen.
            runCatching { api.fetchAccount(token) }
                .onSuccess { applyAccount(accountSnapshot, entitlement, accountStatus, accountDialogError, it) }
            // Preview builds take the built-in catalog and never fetch servers over the network.
            servers.value = if (BuildConfig.PREVIEW_MODE) PreviewServerCatalog.servers else api.fetchServerCatalog().servers
            // Done only after the list is set, so the recommendation is chosen from the catalog
            // just loaded.
            selectedServer.value = selectRecommendedServer(servers.value)
        }.onFailure { snackbarHostState.showSnackbar("Нет связи с сервером") }
        // Runs whether or not startup succeeded, because it sits outside the runCatching.
        adPrivacyStatus.value = rewardedAdManager.prepare(activity)
        // Auto-connect happens at most once, since the effect is keyed on Unit. It needs both a
        // token and the connectOnLaunch preference.
        if (accessToken.value != null && preferencesStore.load().connectOnLaunch) toggle()
    }

    // Kept as its own effect so the update check runs alongside startup. Any failure is turned
    // into null, which means no update is offered.
    LaunchedEffect(Unit) {
        availableUpdate.value = runCatching {
            checkForAndroidUpdate(BuildConfig.VERSION_CODE, Locale.getDefault().language, BuildConfig.APPLICATION_ID)
        }.getOrNull()
    }

    // A connection request that toggleConnection raised: a lease for the chosen server, then the
    // tunnel with the saved preferences.
    LaunchedEffect(connectionRequest.value) {
        // Token and server are read when the effect starts, so the connection uses the server that
        // is selected at the moment of the request.
        val token = accessToken.value
        val server = selectedServer.value
        // Returns on the first composition, when no request exists yet, and also while the session
        // has no token.
        if (connectionRequest.value == null || token == null) return@LaunchedEffect
        if (server == null) {
            snackbarHostState.showSnackbar("Выберите сервер")
            return@LaunchedEffect
        }
        // CONNECTING disables the connect button and every server row until the attempt ends.
        connectionState.value = VpnConnectionState.CONNECTING
        runCatching {
            // The lease id and expiry are stored before tunnelController.connect. Setting the
            // expiry already starts the renewal effect, even if the connect then fails.
            val lease = api.createXrayLease(token, server.id)
            activeTunnelId.value = lease.leaseId
            activeTunnelExpiresAt.value = lease.expiresAt
            tunnelController.connect(lease.config.toEndpoint(), preferencesStore.load())
        }.onSuccess {
            connectionState.value = VpnConnectionState.CONNECTED
        }.onFailure { error ->
            activeTunnelId.value?.let { leaseId -> runCatching { api.revokeXrayLease(token, leaseId) } }
            activeTunnelId.value = null
            activeTunnelExpiresAt.value = null
            // An API refusal counts as a clean DISCONNECTED. Any other failure, such as the tunnel
            // failing to start, shows as ERROR.
            connectionState.value = if (error is ControlApiException) VpnConnectionState.DISCONNECTED else VpnConnectionState.ERROR
            snackbarHostState.showSnackbar(
                when ((error as? ControlApiException)?.errorCode) {
                    null -> "Не удалось подключиться: ${error.message}"
                    "vpn_access_required" -> "Нет доступа к VPN: посмотрите рекламу или оформите Premium"
                    "premium_required" -> "Этот сервер доступен только с Premium"
                    else -> "Сервер отказал в подключении"
                },
            )
        }
    }

    // Renews the lease before it runs out; when no renewal succeeds in time, the tunnel ends at
    // expiry.
    LaunchedEffect(activeTunnelExpiresAt.value) {
        // Each successful renewal writes a new expiry, which restarts this effect and so schedules
        // the next renewal. Clearing the expiry on disconnect restarts it too, and the early
        // return then cancels any pending wait.
        val token = accessToken.value
        val leaseId = activeTunnelId.value
        // An expiry string that cannot be parsed becomes null, so no renewal or expiry timer is
        // set for that lease.
        val expiresAt = activeTunnelExpiresAt.value?.let(::parseLeaseExpiryMillis)
        if (token == null || leaseId == null || expiresAt == null) return@LaunchedEffect
        // A null delay from renewalDelayMillis is treated as 0, so the renewal is attempted at
        // once.
        delay(renewalDelayMillis(expiresAt, System.currentTimeMillis()) ?: 0L)
        while (true) {
            // Every renewal failure becomes null and is retried; the lease stays in place while
            // retries go on.
            val renewed = runCatching { api.renewXrayLease(token, leaseId) }.getOrNull()
            if (renewed != null) {
                activeTunnelExpiresAt.value = renewed.expiresAt
                return@LaunchedEffect
            }
            // When renewalRetryDelayMillis returns null, the loop ends and the code falls through
            // to waiting for the actual expiry.
            delay(renewalRetryDelayMillis(expiresAt, System.currentTimeMillis()) ?: break)
        }
        // Waits out whatever time is left; a null delay means expiry is already past, so teardown
        // happens at once.
        delay(expiryDelayMillis(expiresAt, System.currentTimeMillis()) ?: 0L)
        // Disconnect errors are ignored, so the lease fields and state are cleared and the
        // snackbar is shown in every case.
        runCatching { tunnelController.disconnect() }
        activeTunnelId.value = null
        activeTunnelExpiresAt.value = null
        connectionState.value = VpnConnectionState.DISCONNECTED
        snackbarHostState.showSnackbar("Срок доступа к VPN закончился")
    }

    // A tunnel that the service loses after connecting shows as an error.
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is composed. Only the change from CONNECTED to
        // service ERROR is handled here; errors during CONNECTING are left to the connection
        // effect.
        XrayVpnService.connectionState.collect {
            if (it == XrayServiceState.ERROR && connectionState.value == VpnConnectionState.CONNECTED) {
                connectionState.value = VpnConnectionState.ERROR
                snackbarHostState.showSnackbar("VPN-соединение прервано: ${XrayVpnService.latestFailure()}")
            }
        }
    }

    // The token is captured when the action is called, not when the coroutine runs. Without a
    // token the block is never launched.
    fun withToken(block: suspend (String) -> Unit) {
        val token = accessToken.value ?: return
        scope.launch { block(token) }
    }

    // Sets the loading flag and clears the old error only when a token exists, so with no token
    // the dialog state is left unchanged.
    fun withCryptoToken(block: suspend (String) -> Unit) {
        if (accessToken.value == null) return
        cryptoLoading.value = true
        cryptoError.value = null
        withToken(block)
    }

    // A live tunnel is toggled off first. After logging out, the same token is used to fetch the
    // entitlement again. On success the account snapshot and device login code are cleared and the
    // status is recomputed; on failure only the dialog error is set.
    fun logout(allDevices: Boolean) = withToken { token ->
        accountDialogLoading.value = true
        if (connectionState.value == VpnConnectionState.CONNECTED) toggle()
        runCatching {
            api.logoutAccount(token, allDevices)
            api.fetchEntitlement(token)
        }.onSuccess {
            accountSnapshot.value = null
            deviceLoginCode.value = null
            entitlement.value = it
            accountStatus.value = entitlementStatus(it)
            accountDialogError.value = null
        }.onFailure { accountDialogError.value = accountError(it) }
        // Runs after both the success and the failure branch, so the dialog is never left in a
        // loading state.
        accountDialogLoading.value = false
    }

    // The dialog opens at once, and the inbox loads in the background into the shared support
    // holders.
    fun openSupport() {
        supportDialogVisible.value = true
        scope.launch {
            loadSupportInbox(
                api, accessToken, accountSnapshot, supportLoading, supportError, supportInbox,
                selectedSupportAccountId, supportConversation,
            )
        }
    }

    // Snackbars from every effect and action share this single host, so they queue rather than
    // overlap.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Ink,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The bell counts news items whose id is not in the read set. Example: 5 items with 3
            // ids read gives 2.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.lmao_vpn_logo), null, Modifier.size(36.dp))
                Text("  LMAO VPN", Modifier.weight(1f), color = White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                NewsBell(news.value.count { it.id !in newsReadIds.value }) { newsDialogVisible.value = true }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(SurfaceRaised, RoundedCornerShape(18.dp))
                    .padding(16.dp),
            ) {
                Text("ДОСТУП", color = LmaoOrange, fontSize = 10.sp, fontWeight = FontWeight.Black)
                // Shows the loading placeholder until startup sets accountStatus; if startup
                // fails, the placeholder stays.
                Text(accountStatus.value ?: "Загрузка…", color = White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The countdown is shown only while VPN access is active and is not lifetime
                // premium.
                entitlement.value?.takeIf { it.vpnAccessActive && !it.lifetimePremium }?.let { AccessCountdown(it) }
            }
            Text(
                when (connectionState.value) {
                    VpnConnectionState.DISCONNECTED -> "VPN отключён"
                    VpnConnectionState.CONNECTING -> "Подключение…"
                    VpnConnectionState.CONNECTED -> "VPN подключён"
                    VpnConnectionState.ERROR -> "Ошибка подключения"
                },
                color = if (connectionState.value == VpnConnectionState.CONNECTED) LmaoOrange else Muted,
                fontWeight = FontWeight.Bold,
            )
            // The button is disabled during CONNECTING. In DISCONNECTED and ERROR it offers to
            // connect, and toggle decides what a press does.
            AccountButton(
                when (connectionState.value) {
                    VpnConnectionState.CONNECTED -> "ОТКЛЮЧИТЬ"
                    VpnConnectionState.CONNECTING -> "ПОДКЛЮЧЕНИЕ…"
                    else -> "ПОДКЛЮЧИТЬ"
                },
                connectionState.value != VpnConnectionState.CONNECTING,
                Modifier.fillMaxWidth(),
                toggle,
            )
            Text("СЕРВЕРЫ", color = LmaoOrange, fontSize = 10.sp, fontWeight = FontWeight.Black)
            // Rows can be selected only in DISCONNECTED or ERROR, so the server cannot change
            // during a connect or while connected.
            servers.value.forEach { server ->
                ServerRow(
                    server,
                    selected = server.id == selectedServer.value?.id,
                    enabled = connectionState.value == VpnConnectionState.DISCONNECTED ||
                        connectionState.value == VpnConnectionState.ERROR,
                ) { selectedServer.value = server }
            }
            // The dialog opens with the old snapshot straight away. The error and login code are
            // cleared first, and the account is then fetched again in the background; a failed
            // fetch is ignored.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                AccountButton("АККАУНТ", true, Modifier.weight(1f)) {
                    accountDialogError.value = null
                    deviceLoginCode.value = null
                    accountDialogVisible.value = true
                    withToken { token ->
                        runCatching { api.fetchAccount(token) }
                            .onSuccess { applyAccount(accountSnapshot, entitlement, accountStatus, accountDialogError, it) }
                    }
                }
                AccountButton("ПОДДЕРЖКА", true, Modifier.weight(1f)) { openSupport() }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                // A pending invoice is kept so the user can return to it; any other invoice is
                // dropped. Preview builds fill in the options locally without a loading state.
                AccountButton("PREMIUM", true, Modifier.weight(1f)) {
                    premiumDialogVisible.value = true
                    cryptoError.value = null
                    if (cryptoInvoice.value?.status != "pending") cryptoInvoice.value = null
                    if (BuildConfig.PREVIEW_MODE) {
                        cryptoOptions.value = PreviewCryptoPaymentCatalog.options
                    } else {
                        cryptoLoading.value = true
                        scope.launch { loadCryptoPaymentOptions(api, cryptoOptions, cryptoError, cryptoLoading) }
                    }
                }
                AccountButton("НАСТРОЙКИ", true, Modifier.weight(1f)) { settingsDialogVisible.value = true }
            }
            // The ad offer appears only when the entitlement enables ads, and it also needs the
            // session id from startup.
            if (entitlement.value?.adsEnabled == true) {
                AccountButton("+2 ЧАСА VPN ЗА РЕКЛАМУ", !adLoading.value, Modifier.fillMaxWidth()) {
                    // Without a session id the press does nothing, and the loading flag is not
                    // touched.
                    val session = sessionId.value ?: return@AccountButton
                    adLoading.value = true
                    withToken { token ->
                        rewardedAdFlow(
                            snackbarHostState, rewardedAdManager, activity, session, entitlement, api, token,
                            accountStatus, adLoading,
                        )
                    }
                }
            }
            // Shown only when the consent state from prepare or from the options form says privacy
            // options are required.
            if (adPrivacyStatus.value.privacyOptionsRequired) {
                TextButton({
                    privacyOptionsLoading.value = true
                    scope.launch {
                        showPrivacyOptions(rewardedAdManager, activity, snackbarHostState, adPrivacyStatus, privacyOptionsLoading)
                    }
                }, enabled = !privacyOptionsLoading.value) { Text("Настройки конфиденциальности рекламы") }
            }
            // The activate button stays disabled until a non-blank code is typed and no activation
            // is running.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    testAccessCode.value,
                    { testAccessCode.value = it },
                    Modifier.weight(1f),
                    label = { Text("Тестовый код") },
                    singleLine = true,
                )
                TextButton({
                    testAccessLoading.value = true
                    withToken { token ->
                        activateTestAccess(
                            api, token, testAccessCode, snackbarHostState, entitlement, accountStatus, testAccessLoading,
                        )
                    }
                }, enabled = !testAccessLoading.value && testAccessCode.value.isNotBlank()) { Text("АКТИВИРОВАТЬ") }
            }
            // After a code is received, the label shows it in place of the request prompt.
            TextButton({
                linkCodeLoading.value = true
                withToken { token -> requestLinkCode(api, token, snackbarHostState, linkCode, linkCodeLoading) }
            }, enabled = !linkCodeLoading.value) {
                Text(linkCode.value?.let { "Код для бота: $it" } ?: "Привязать Telegram-бота")
            }
        }
    }

    // Each callback sets the dialog's loading flag and then delegates to a helper through
    // withToken, passing the shared account holders.
    if (accountDialogVisible.value) {
        AccountDialog(
            snapshot = accountSnapshot.value,
            loginCode = deviceLoginCode.value,
            loading = accountDialogLoading.value,
            errorMessage = accountDialogError.value,
            onDismiss = { accountDialogVisible.value = false },
            onRegister = { email, password, deviceName ->
                accountDialogLoading.value = true
                withToken { token ->
                    submitRegistration(
                        api, token, email, password, deviceName, accountSnapshot, entitlement, accountStatus,
                        accountDialogError, accountDialogLoading,
                    )
                }
            },
            onLogin = { email, password, deviceName ->
                accountDialogLoading.value = true
                withToken { token ->
                    submitLogin(
                        api, token, email, password, deviceName, accountSnapshot, entitlement, accountStatus,
                        accountDialogError, accountDialogLoading,
                    )
                }
            },
            onRedeemCode = { code, deviceName ->
                accountDialogLoading.value = true
                withToken { token ->
                    redeemLoginCode(
                        api, token, code, deviceName, accountSnapshot, entitlement, accountStatus, accountDialogError,
                        accountDialogLoading,
                    )
                }
            },
            onCreateCode = {
                accountDialogLoading.value = true
                withToken { token -> createDeviceLoginCode(api, token, deviceLoginCode, accountDialogError, accountDialogLoading) }
            },
            onRemoveDevice = { deviceId ->
                accountDialogLoading.value = true
                withToken { token ->
                    removeDeviceAccount(
                        api, token, deviceId, accountSnapshot, entitlement, accountStatus, accountDialogError,
                        accountDialogLoading,
                    )
                }
            },
            onLogout = { logout(false) },
            onLogoutAll = { logout(true) },
        )
    }

    // The refresh lambda is rebuilt on each composition and reads the token from the holder when
    // it runs.
    if (supportDialogVisible.value) {
        val refresh: () -> Unit = {
            scope.launch {
                refreshSupport(
                    api, accessToken, accountSnapshot, supportLoading, supportError, supportInbox,
                    selectedSupportAccountId, supportConversation,
                )
            }
        }
        // onSend returns false when there is no token or the send fails, and the failure is also
        // shown as the support error. A successful send triggers a refresh of the conversation.
        SupportDialog(
            profile = accountSnapshot.value,
            conversation = supportConversation.value,
            inbox = supportInbox.value,
            selectedAccountId = selectedSupportAccountId.value,
            loading = supportLoading.value,
            errorMessage = supportError.value.ifEmpty { null },
            onDismiss = { supportDialogVisible.value = false },
            onOpenAccount = {
                supportDialogVisible.value = false
                accountDialogVisible.value = true
            },
            onRefresh = refresh,
            onSelectConversation = { accountId ->
                selectedSupportAccountId.value = accountId
                supportConversation.value = null
                refresh()
            },
            onSend = { text ->
                val token = accessToken.value
                token != null && runCatching { api.sendSupportMessage(token, text, selectedSupportAccountId.value) }
                    .onSuccess { refresh() }
                    .onFailure { supportError.value = accountError(it) }
                    .isSuccess
            },
        )
    }

    // Invoice creation and confirmation go through withCryptoToken, so loading and error are reset
    // before each call.
    if (premiumDialogVisible.value) {
        PremiumDialog(
            options = cryptoOptions.value,
            invoice = cryptoInvoice.value,
            loading = cryptoLoading.value,
            errorMessage = cryptoError.value,
            onDismiss = { premiumDialogVisible.value = false },
            onCreateInvoice = { network, token, productId ->
                withCryptoToken { requestCryptoInvoice(api, it, network, token, productId, cryptoInvoice, cryptoError, cryptoLoading) }
            },
            onConfirm = { invoice, hash ->
                withCryptoToken { token ->
                    confirmCryptoPayment(
                        api, token, invoice, hash, snackbarHostState, entitlement, accountStatus, cryptoInvoice,
                        premiumDialogVisible, cryptoError, cryptoLoading,
                    )
                }
            },
            onError = { cryptoError.value = it },
        )
    }

    // The settings dialog edits preferencesStore directly, and a new connection reads those
    // preferences when it starts.
    if (settingsDialogVisible.value) SettingsDialog(preferencesStore) { settingsDialogVisible.value = false }

    // onSettings closes this dialog before opening settings, so the two are never open together.
    if (newsDialogVisible.value) {
        NewsDialog(
            newsStore, news, newsReadIds, availableUpdate.value, updateBusy.value, updateStatus.value,
            onInstall = requestUpdate,
            onSettings = {
                newsDialogVisible.value = false
                settingsDialogVisible.value = true
            },
            onDismiss = { newsDialogVisible.value = false },
        )
    }
}

/**
 * Copies the lease's client config field by field into the endpoint that the tunnel controller
 * connects to.
 */
private fun XrayClientConfig.toEndpoint() = XrayEndpoint(address, port, clientId, publicKey, shortId, path, serverName)

/**
 * Time left of the VPN access, ticking once a second while it runs.
 */
@Composable
private fun AccessCountdown(entitlement: Entitlement) {
    // premiumUntil takes precedence; vpnAccessUntil is used only when there is no premium date.
    val until = entitlement.premiumUntil ?: entitlement.vpnAccessUntil
    // Keyed on until, so a new expiry restarts the ticking. The loop advances now once a second
    // while time remains, and it stops at zero or when the remaining time is null. Example: with 3
    // s left it ticks three times and then stops.
    val now by produceState(System.currentTimeMillis(), until) {
        while (remainingAccessMillis(until, value)?.let { it > 0 } == true) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // Nothing is drawn when remainingAccessMillis returns null.
    remainingAccessMillis(until, now)?.let {
        Text("Осталось ${formatAccessCountdown(it)}", color = Muted, fontSize = 13.sp)
    }
}

/**
 * A row is clickable only when the caller enables it and the server is available. The orange
 * border marks the selected row.
 */
@Composable
private fun ServerRow(server: VpnServer, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) LmaoOrange else Color.Transparent, RoundedCornerShape(14.dp))
            .background(SurfaceRaised, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled && server.available, onClick = onSelect)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${server.flag} ${server.country}, ${server.city}", Modifier.weight(1f), color = White, fontWeight = FontWeight.Bold)
        Text(
            when {
                // Availability is checked first, so an unavailable premium server shows only the
                // unavailable label.
                !server.available -> "недоступен"
                // Premium servers show latency but not load. Other servers show latency followed
                // by load in percent.
                server.premiumOnly -> "PREMIUM · ${server.latencyMs} мс"
                else -> "${server.latencyMs} мс · ${server.loadPercent}%"
            },
            color = if (server.premiumOnly) LmaoOrange else Muted,
            fontSize = 11.sp,
        )
    }
}
