/*
 * Robolectric UI tests that drive MainActivity by clicking visible labels and then check TinyDB
 * values and the intents, services, permissions and SMS sends recorded by shadows. setUp resets
 * the shared PanicManager and AppUpdateManager state, registers a proxy SMS service and points
 * ServerURL at a closed local port. Each test writes its preferences before calling launch. launch
 * drains intents fired during startup, so later startedActivities calls see only what the test
 * itself caused.
 */
package com.example

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppNavigationTest {
    /**
     * ActivityScenario starts the activity; the empty rule only gives access to its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built on the same application context the activity uses, so values written here are what
     * MainActivity reads at launch.
     */
    private val db = TinyDB(app)

    @Before
    fun setUp() {
        // These managers keep state across tests, so a panic or update status from one test would
        // otherwise carry into the next.
        AppUpdateManager.dismiss()
        PanicManager.resetState(app)
        // The phone's SMS service, which SmsManager asks for the subscription; the shadow records the sends.
        val binder = Binder()
        // Every ISms call is answered by its return type alone: IBinder gets a fresh Binder, int
        // gets 1, boolean gets false and every other type gets null.
        val smsService = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms
        // Registered under "isms", the name under which the service manager is looked up for it.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, smsService)
        // Port 0 binds a free port, and use closes the socket at once. The URL therefore names a
        // local port where nothing listens.
        db.putString("ServerURL", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
    }

    /**
     * termsAccepted defaults to true, so most tests start past the terms screen.
     */
    private fun launch(termsAccepted: Boolean = true): ActivityScenario<MainActivity> {
        db.putBoolean("terms_accepted", termsAccepted)
        return ActivityScenario.launch(MainActivity::class.java).also {
            compose.waitForIdle()
            // Called only to drain intents fired during startup; the result is dropped.
            startedActivities()
        }
    }

    /**
     * generateSequence stops at the first null, so each call consumes all pending started intents.
     * A second call returns only those started since.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Scrolls first because the target may lie below the fold of the 800dp screen. onNodeWithText
     * fails unless exactly one node matches.
     */
    private fun click(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun termsAreAcceptedOnce() {
        launch(termsAccepted = false)
        compose.onNodeWithText("Li e Concordo").performClick()
        compose.onNodeWithText("ACIONAR BOTÃO DE PÂNICO").assertExists()
        assertTrue(db.getBoolean("terms_accepted"))
    }

    @Test
    fun phoneAccountBecomesTheLockedEmail() {
        db.remove("email")
        // The shadow account has type com.google, so it appears in the app's account list.
        shadowOf(AccountManager.get(app)).addAccount(Account("ana@gmail.com", "com.google"))
        launch()
        click("Lista Contas")
        compose.onNodeWithText("Selecione uma conta do aparelho").assertExists()
        compose.onNodeWithText("ana@gmail.com").performClick()
        compose.onNodeWithText("E-mail Google Conectado (Bloqueado)").assertExists()
        assertEquals("ana@gmail.com", db.getString("email"))
        click("Trocar Conta Google")
        click("Selecionar Conta do Celular")
        // Only components are compared. The test thus checks that the platform account chooser
        // opened without depending on the intent's extras.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null).component,
            startedActivities().single().component)
    }

    @Test
    fun startAndPauseTracking() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        click("Iniciar")
        // Consumes the start intent; startCommand then runs the service with it, so Pausar has a
        // running service to stop.
        val start = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, start.component?.className)
        Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1)
        click("Pausar")
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun panicCountsDownThenSendsSmsAndOpensWhatsApp() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        launch()
        compose.onNodeWithText("Telefone de Emergência (WhatsApp e SMS Automático)").performScrollTo().performTextInput("+55 (11) 98888-7777")
        click("Concluído")
        assertEquals("+55 (11) 98888-7777", db.getString("emergency_whatsapp_phone"))

        click("ACIONAR BOTÃO DE PÂNICO")
        compose.onNodeWithText("ALERTA DE PÂNICO!").assertExists()
        compose.onNodeWithText("10").assertExists()
        // The countdown starts at 10. After 3 seconds it reads 7, and 8 more seconds (11 in total)
        // carry it past zero to the triggered screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.onNodeWithText("7").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        compose.onNodeWithText("Pânico Acionado!").assertExists()

        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        // Depending on the message length, the send is recorded either as multipart or as a single
        // message, so both records are checked.
        val destination = sms.lastSentMultipartTextMessageParams?.destinationAddress ?: sms.lastSentTextMessageParams.destinationAddress
        // The typed "+55 (11) 98888-7777" is stored as typed but dialled as digits with a leading
        // plus; the WhatsApp link below uses the same digits without the plus.
        assertEquals("+5511988887777", destination)
        val whatsapp = startedActivities().single()
        assertTrue(whatsapp.dataString!!.startsWith("https://api.whatsapp.com/send?phone=5511988887777&text="))
        compose.onNodeWithText("Concluir").performClick()
        assertEquals(PanicState.Idle, PanicManager.panicState.value)
    }

    @Test
    fun cancelledPanicSendsNothingAndNoPhoneSkipsTheSms() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        db.putString("emergency_whatsapp_phone", "")
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        sms.clearLastSentTextMessageParams()
        // Cleared, so the null checks at the end reflect only sends made after this point.
        sms.clearLastSentMultipartTextMessageParams()
        launch()
        click("Testar Contagem de Pânico (10s)")
        compose.onNodeWithText("CANCELAR PÂNICO (FOI ENGANO)").performClick()
        // Waiting past the 10-second countdown shows that cancelling stopped it: the state is Idle
        // and nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(PanicState.Idle, PanicManager.panicState.value)
        assertTrue(startedActivities().isEmpty())

        click("ACIONAR BOTÃO DE PÂNICO")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(sms.lastSentTextMessageParams)
        assertNull(sms.lastSentMultipartTextMessageParams)
        // With an empty phone no SMS is sent, and the WhatsApp link carries only text, with no
        // phone parameter.
        assertTrue(startedActivities().single().dataString!!.startsWith("https://api.whatsapp.com/send?text="))
    }

    @Test
    fun smsPermissionIsAskedFor() {
        val scenario = launch()
        click("Ativar")
        scenario.onActivity {
            // SEND_SMS is not granted in this test, so Ativar has to request exactly that
            // permission.
            assertEquals(listOf(Manifest.permission.SEND_SMS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test
    fun trackingLinkIsSharedAndServerOpened() {
        db.putString("share_hash", "abc123")
        launch()
        click("Compartilhar Link de Acompanhamento")
        val shared = startedActivities().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Falls back to the stored share_hash when the service has not published a hash of its
        // own.
        val hash = LocationService.currentShareHash.value.ifEmpty { "abc123" }
        assertEquals("https://tracker-host.example/tracker/?ID=$hash", shared.getStringExtra(Intent.EXTRA_TEXT))
        click("Criar Conta no Servidor Web")
        // The button opens ServerURL as setUp wrote it, the closed local port.
        assertEquals(db.getString("ServerURL"), startedActivities().single().dataString)
    }

    @Test
    fun darkModeSwitchIsPersisted() {
        db.putBoolean("dark_mode_enabled", true)
        launch()
        // onNode requires a single toggleable node, so the dark-mode switch must be the only one
        // on screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The default of true means a missing key would also fail the check.
        assertFalse(db.getBoolean("dark_mode_enabled", true))
    }

    @Test
    fun diagnosticsAreSharedThroughTheChooser() {
        forgetFileProviderPaths()
        launch()
        click("Compartilhar diagnóstico")
        // The chooser is started later, so the test waits until an activity is pending before
        // draining.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val shared = startedActivities().single().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/json", shared.type)
        assertEquals("content://com.example.fileprovider/cache/celltracker-diagnostics.json",
            shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())
    }
}
