/*
 * Runs the real MainActivity under Robolectric and drives its Compose screens end to end against
 * the control API at BuildConfig.CONTROL_API_BASE_URL, covering accounts and devices, support,
 * test codes, rewarded ads, connecting, crypto payment, app routing and news. Every test begins
 * with started(), which stops the Compose clock from advancing on its own, so from then on time
 * moves only inside waitFor. The helpers find nodes by their visible text and act on the last
 * match once it is enabled. StandIn sets server state the app cannot reach itself, and VpnHost
 * delivers the service intents the app starts.
 */
package com.teldarel.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.ads.rewarded.RewardedAd
import com.teldarel.app.data.AppRoutingMode
import com.teldarel.app.data.ControlApiClient
import com.teldarel.app.data.SessionStore
import com.teldarel.app.data.VpnPreferencesStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class MainActivityTest {
    // An arm64 device, set before the activity starts, so that the update check can offer an update.
    @get:Rule(order = 0)
    val arm64 = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
                base.evaluate()
            }
        }
    }

    /**
     * Order 1 nests this rule inside arm64, so MainActivity launches only after the ABI override;
     * with the orders swapped the activity would start with the default ABIs.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * nanoTime makes the address differ per run, so registering does not meet an account left on
     * the server by an earlier test.
     */
    private val email = "user${System.nanoTime()}@lmao.example"

    // The test drives the clock, so a snackbar stays for its four seconds while the screen is read.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll moves the paused clock 100 ms before checking, so animations and delayed UI
        // progress only while a test is waiting.
        compose.mainClock.advanceTimeBy(100)
        condition()
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor {
            // lastOrNull stays null until a match appears, and a match carrying the Disabled
            // property keeps the wait going, so a button that is still disabled is not pressed.
            compose.onAllNodesWithText(text).fetchSemanticsNodes().lastOrNull()
                ?.let { SemanticsProperties.Disabled !in it.config } == true
        }
        // The same last match is clicked, which lets logOut press ВЫЙТИ twice as two separate
        // steps.
        compose.onAllNodesWithText(text).onLast().performClick()
    }

    private fun gone(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    private fun started(): String {
        // Turned off before any waiting, so every later wait drives time itself through waitFor.
        compose.mainClock.autoAdvance = false
        waitForText("Германия, Франкфурт", substring = true)
        waitForText("Free · VPN недоступен")
        // The session id the app has persisted; the !! fails the test if none was stored.
        return SessionStore(compose.activity).sessionId!!
    }

    private fun signIn(email: String, password: String, create: Boolean) {
        click("АККАУНТ")
        waitForText("Email")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль · минимум 8 символов").performTextInput(password)
        click(if (create) "СОЗДАТЬ" else "ВОЙТИ")
    }

    /**
     * ВЫЙТИ is pressed twice, on the account screen and then on what that press brings up, and the
     * sign-in heading shows that the form is back.
     */
    private fun logOut() {
        click("ВЫЙТИ")
        click("ВЫЙТИ")
        waitForText("Вход в аккаунт")
    }

    @Test
    fun startShowsTheFreeStatusAndTheServers() {
        started()
        compose.onNodeWithText("США, Нью-Йорк", substring = true).assertExists()
    }

    @Test
    fun accountRegistersAddsAndRemovesADeviceByCodeAndRefusesAWrongPassword() {
        started()
        signIn(email, "password-1", create = true)
        waitForText("Это устройство")
        // A fresh account holds one device, this phone, out of a limit of three.
        compose.onNodeWithText("1 из 3 устройств").assertExists()
        click("ВОЙТИ НА ДРУГОМ УСТРОЙСТВЕ")
        click("СКОПИРОВАТЬ")
        // The device code reaches the test only through the clipboard, which СКОПИРОВАТЬ fills.
        val code = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // A second client plays another device: its own anonymous session redeems the code under
        // the name Ноутбук.
        val laptop = ControlApiClient(BuildConfig.CONTROL_API_BASE_URL)
        runBlocking {
            val session = laptop.createAnonymousSession("laptop-$email", BuildConfig.VERSION_CODE)
            laptop.redeemDeviceLoginCode(session.accessToken, code.toString(), "Ноутбук")
        }
        click("ЗАКРЫТЬ")
        click("АККАУНТ")
        waitForText("Ноутбук")
        compose.onNodeWithText("2 из 3 устройств").assertExists()
        compose.onNodeWithText("ВОЙТИ НА ДРУГОМ УСТРОЙСТВЕ").assertExists()
        // Here the first ВЫЙТИ belongs to the laptop row, as the count falling back to one and the
        // vanishing name confirm.
        compose.onAllNodesWithText("ВЫЙТИ").onFirst().performClick()
        waitForText("1 из 3 устройств")
        gone("Ноутбук")
        logOut()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль · минимум 8 символов").performTextInput("wrong-password")
        click("ВОЙТИ")
        waitForText("Неверный email или пароль")
    }

    @Test
    fun supportMessageWithACategoryReachesTheAdminInbox() {
        started()
        signIn(email, "password-1", create = true)
        waitForText("Это устройство")
        click("ЗАКРЫТЬ")
        click("ПОДДЕРЖКА")
        waitForText("Низкая скорость")
        click("Низкая скорость")
        waitForText("Отправить")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Медленно работает вечером")
        click("Отправить")
        // The sent message shows the chosen category as a Тема line, followed by a blank line and
        // then the text.
        waitForText("Тема: Низкая скорость\n\nМедленно работает вечером")
        click("✕")
        click("АККАУНТ")
        logOut()
        // Logs back in as the support admin from StandIn, whose support screen lists conversations
        // by user email.
        compose.onNodeWithText("Email").performTextInput(StandIn.ADMIN_EMAIL)
        compose.onNodeWithText("Пароль · минимум 8 символов").performTextInput(StandIn.ADMIN_PASSWORD)
        click("ВОЙТИ")
        waitForText(StandIn.ADMIN_EMAIL)
        click("ЗАКРЫТЬ")
        click("ПОДДЕРЖКА")
        waitForText(email)
        compose.onAllNodesWithText("Низкая скорость").onLast().assertExists()
    }

    @Test
    fun refusedTestAccessCodeShowsItsMessage() {
        started()
        compose.onNodeWithText("Тестовый код").performTextInput("LMAO-TEST")
        click("АКТИВИРОВАТЬ")
        waitForText("Неверный тестовый код")
    }

    @Test
    fun linkCodeShowsInTheSnackbar() {
        started()
        click("Привязать Telegram-бота")
        waitForText("Код готов. Отправьте боту /link", substring = true)
    }

    @Test
    fun rewardedAdIsUnavailableWithoutFillAndAWatchedOneAddsAccess() {
        val sessionId = started()
        click("+2 ЧАСА VPN ЗА РЕКЛАМУ")
        waitForText("Реклама пока недоступна: No fill.")
        // Queues an ad watched to the end and has StandIn grant the reward for this session, so
        // the second press ends with VPN access until a given time.
        RewardedAd.queueTestAd(watchedToEnd = true)
        StandIn.grantRewardedAd(sessionId)
        click("+2 ЧАСА VPN ЗА РЕКЛАМУ")
        waitForText("VPN доступен до", substring = true)
        compose.onNodeWithText("Осталось ", substring = true).assertExists()
    }

    @Test
    fun connectIsRefusedWithoutAccessAndWithAGrantConnectsAndDisconnects() {
        val sessionId = started()
        // Answers the next activity started for a result, the VPN consent request, with RESULT_OK;
        // it does nothing when none is pending, so it can run on every poll.
        val answerConsent = {
            val consent = shadowOf(compose.activity).nextStartedActivityForResult
            if (consent != null) shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        }
        click("ПОДКЛЮЧИТЬ")
        waitFor {
            answerConsent()
            compose.onAllNodesWithText("Нет доступа к VPN: посмотрите рекламу или оформите Premium").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("VPN отключён").assertExists()

        val api = ControlApiClient(BuildConfig.CONTROL_API_BASE_URL)
        val load = { runBlocking { api.fetchServerCatalog() }.servers.first { it.id == "de-fra-01" }.loadPercent }
        val idleLoad = load()
        StandIn.grantRewardedAd(sessionId)
        val host = VpnHost()
        click("ПОДКЛЮЧИТЬ")
        waitFor {
            answerConsent()
            // Service intents the app starts run only when delivered here, so the connection
            // cannot finish without this call in the loop.
            host.deliverStartedServices()
            compose.onAllNodesWithText("VPN подключён").fetchSemanticsNodes().isNotEmpty()
        }
        // One connected client raises the server's load by 5, for example from 10 to 15.
        assertEquals(idleLoad + 5, load())
        click("ОТКЛЮЧИТЬ")
        // The load is polled until it is back, since the disconnect also has to pass through a
        // delivered service intent before the server's count drops.
        waitFor {
            host.deliverStartedServices()
            load() == idleLoad
        }
        waitForText("VPN отключён")
    }

    @Test
    fun premiumInvoiceIsConfirmedOnceTheStandInSeesItPaid() {
        started()
        click("PREMIUM")
        waitForText("1 год")
        compose.onNodeWithText("Ethereum").assertExists()
        compose.onNodeWithText("Solana").assertDoesNotExist()
        click("1 год")
        click("TON")
        click("СОЗДАТЬ СЧЁТ")
        waitForText("29.00 USDT")
        // The invoice id is the text of the node reading "Счёт <id>", taken from its first Text
        // value with the prefix removed.
        val invoiceId = compose.onNodeWithText("Счёт ", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("Счёт ")
        // Zero-padded to 64 hex digits: a nanoTime of 255 gives 62 zeros followed by ff.
        val hash = "%064x".format(System.nanoTime())
        compose.onNodeWithText("Hash транзакции").performTextInput(hash)
        click("ПРОВЕРИТЬ ОПЛАТУ")
        waitForText("Транзакция найдена, но подтверждений пока недостаточно")
        StandIn.markInvoicePaid(invoiceId, hash)
        click("ПРОВЕРИТЬ ОПЛАТУ")
        waitForText("Premium до ", substring = true)
    }

    @Test
    fun settingsSaveABypassAppAndRefuseOnlyWithoutApps() {
        started()
        val maps = "org.example.maps"
        val app = ApplicationInfo().apply { packageName = maps }
        // Installs a package with a launcher activity labelled Карты, so the app's list of apps
        // has exactly one entry to offer.
        shadowOf(compose.activity.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = maps; applicationInfo = app })
            addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    nonLocalizedLabel = "Карты"
                    activityInfo = ActivityInfo().apply { packageName = maps; name = "$maps.Main"; applicationInfo = app }
                },
            )
        }
        click("НАСТРОЙКИ")
        click("Только выбранные")
        click("СОХРАНИТЬ")
        waitForText("Выберите хотя бы одно приложение")
        click("Все, кроме выбранных")
        click("Карты")
        click("СОХРАНИТЬ")
        // The disappearing save button shows that the settings screen closed after a successful
        // save.
        gone("СОХРАНИТЬ")
        val saved = VpnPreferencesStore(compose.activity).load()
        assertEquals(AppRoutingMode.BYPASS to setOf(maps), saved.appRoutingMode to saved.appPackages)
    }

    @Test
    fun newsShowTheFeedMarkItReadAndOfferTheUpdate() {
        started()
        // The bell counts the two items of the bundled feed before any refresh.
        compose.onNodeWithText("2").assertExists()
        // Once the news screen is open, the feed from the server replaces the bundled one: its
        // maintenance item appears, the bundled welcome item is gone and three items count as
        // unread.
        compose.onNodeWithContentDescription("Новости").performClick()
        waitForText("Scheduled maintenance in Frankfurt")
        compose.onNodeWithText("Welcome to LMAO VPN").assertDoesNotExist()
        waitForText("Непрочитанных: 3")
        click("Прочитать все")
        gone("Непрочитанных:", substring = true)
        // The update is offered only because the first rule reported an arm64 ABI.
        compose.onNodeWithText("Доступна версия 0.4.13").assertExists()
        click("Установить")
        // Pressing Установить leads to a request to allow installing updates, and the activity
        // started for a result is the system screen for unknown app sources.
        waitForText("Разрешите установку обновлений для LMAO VPN")
        assertEquals(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(compose.activity).nextStartedActivityForResult.intent.action,
        )
    }
}
