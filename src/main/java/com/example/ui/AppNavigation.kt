package com.example.ui

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.example.AppUpdateManager
import com.example.EasyAES
import com.example.LocationService
import com.example.PanicManager
import com.example.PanicState
import com.example.RadarArtHelper
import com.example.TinyDB
import com.example.TrackingInfo
import com.example.UpdateStatus
import com.example.ui.theme.LocalAppColors
import java.util.Locale
import kotlinx.coroutines.launch
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

private const val ROUTE_TERMS = "terms"
private const val ROUTE_MAIN = "main"

/**
 * Navigation between the location-use terms and the main screen, plus the app update dialog,
 * which is checked once here and shown over either screen.
 */
@Composable
fun AppNavigation(
    navController: NavHostController,
    isDarkMode: Boolean,
    onToggleDarkMode: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val startDestination = remember {
        if (TinyDB(context).getBoolean("terms_accepted", false)) ROUTE_MAIN else ROUTE_TERMS
    }

    val updateStatus = AppUpdateManager.status.collectAsState()
    val dismissed by AppUpdateManager.dismissed.collectAsState()
    LaunchedEffect(Unit) {
        AppUpdateManager.checkForUpdates(context, false)
    }
    // Read again on resume: the user may come back from the "install unknown apps" settings.
    var canInstall by remember { mutableStateOf(AppUpdateManager.canRequestPackageInstalls(context)) }
    LifecycleResumeEffect(Unit) {
        canInstall = AppUpdateManager.canRequestPackageInstalls(context)
        onPauseOrDispose { }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(ROUTE_TERMS) {
            TermsScreen(
                onAccept = {
                    TinyDB(context).putBoolean("terms_accepted", true)
                    navController.navigate(ROUTE_MAIN) {
                        popUpTo(ROUTE_TERMS) { inclusive = true }
                    }
                },
            )
        }
        composable(ROUTE_MAIN) {
            MainScreen(isDarkMode = isDarkMode, onToggleDarkMode = onToggleDarkMode)
        }
    }

    val status = updateStatus.value
    val showUpdateDialog = !dismissed && (
        status is UpdateStatus.UpdateAvailable ||
            status is UpdateStatus.Downloading ||
            status is UpdateStatus.ReadyToInstall ||
            status is UpdateStatus.Error
        )
    if (showUpdateDialog) {
        AppUpdateDialog(
            status = status,
            canInstall = canInstall,
            onAction = { scope.launch { updateOrInstall(context, updateStatus) } },
            onDismiss = { AppUpdateManager.dismiss() },
        )
    }
}

@Composable
private fun TermsScreen(onAccept: () -> Unit) {
    val appColors = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Termos de Uso da Localização",
            color = appColors.textPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
        )
        SectionCard(title = "Como sua localização é usada") {
            TermsParagraph(
                "O CellTracker coleta a localização do aparelho em segundo plano enquanto o " +
                    "rastreamento estiver ativo, mesmo com o aplicativo fechado.",
            )
            TermsParagraph(
                "Cada posição é enviada ao servidor de rastreamento e ao broker MQTT.",
            )
            TermsParagraph(
                "Você pode compartilhar um link de acompanhamento: quem receber o link poderá ver " +
                    "a sua posição.",
            )
            TermsParagraph(
                "Ao acionar o botão de pânico, sua localização e o link de acompanhamento são " +
                    "enviados ao seu contato de emergência por SMS e WhatsApp.",
            )
            TermsParagraph(
                "Ao tocar em \"Li e Concordo\", você aceita esse uso da sua localização.",
            )
        }
        Button(
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAppNavigationKt.acceptTermsLabel,
        )
    }
}

@Composable
private fun TermsParagraph(text: String) {
    Text(text, color = LocalAppColors.current.textSecondary, fontSize = 14.sp)
}

@Composable
private fun MainScreen(isDarkMode: Boolean, onToggleDarkMode: (Boolean) -> Unit) {
    val context = LocalContext.current
    val appColors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    val db = remember { TinyDB(context) }

    val isTracking by LocationService.isTrackingActive().collectAsState()
    val info by LocationService.latestTrackingInfo.collectAsState()
    val panicState by PanicManager.panicState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "CellTracker",
                color = appColors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
            )
            Text(
                if (isTracking) "Ativo" else "Pausado",
                color = if (isTracking) appColors.success else appColors.textMuted,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
        }

        AccountSection(db)

        TrackingSection(isTracking = isTracking, info = info)

        SharingSection(db)

        EmergencyContactSection(db)

        Button(
            onClick = { PanicManager.startPanicCountdown(context) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = rosePause, contentColor = Color.White),
            content = ComposableSingletonsAppNavigationKt.panicButtonLabel,
        )

        PhoneSettingsSection()

        SectionCard(title = "Aplicativo") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Modo escuro", color = appColors.textPrimary)
                Switch(checked = isDarkMode, onCheckedChange = onToggleDarkMode)
            }
            val exporting = remember { mutableStateOf(false) }
            OutlinedButton(
                onClick = { scope.launch { shareDiagnostic(context, exporting) } },
                enabled = !exporting.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Compartilhar diagnóstico")
            }
        }
    }

    PanicDialogs(panicState)
}

@Composable
private fun AccountSection(db: TinyDB) {
    val context = LocalContext.current
    val appColors = LocalAppColors.current
    var email by remember { mutableStateOf(db.getString("email", "")) }
    var showAccountsDialog by remember { mutableStateOf(false) }

    val accountChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val name = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (!name.isNullOrEmpty()) {
            db.putString("email", name)
            email = name
        }
    }
    val openAccountChooser: () -> Unit = {
        val intent = AccountManager.newChooseAccountIntent(
            null,
            null,
            arrayOf("com.google"),
            null,
            null,
            null,
            null,
        )
        accountChooserLauncher.launch(intent)
    }

    SectionCard(title = "Conta Google") {
        if (email.isEmpty()) {
            Button(
                onClick = openAccountChooser,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = techBlue),
                content = ComposableSingletonsAppNavigationKt.selectDeviceAccountLabel,
            )
            OutlinedButton(
                onClick = { showAccountsDialog = true },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsAppNavigationKt.listAccountsLabel,
            )
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = {},
                readOnly = true,
                enabled = true,
                label = ComposableSingletonsAppNavigationKt.connectedEmailLabel,
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(
                onClick = {
                    db.remove("email")
                    email = ""
                },
                content = ComposableSingletonsAppNavigationKt.switchAccountLabel,
            )
        }
    }

    if (showAccountsDialog) {
        val accounts: List<Account> = remember {
            try {
                AccountManager.get(context).accounts.toList()
            } catch (e: SecurityException) {
                emptyList()
            }
        }
        AlertDialog(
            onDismissRequest = { showAccountsDialog = false },
            containerColor = appColors.dialogBg,
            titleContentColor = appColors.textPrimary,
            textContentColor = appColors.textSecondary,
            title = ComposableSingletonsAppNavigationKt.accountPickerTitle,
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (accounts.isEmpty()) {
                        Text("Nenhuma conta encontrada no aparelho.", color = appColors.textSecondary)
                    } else {
                        accounts.forEach { account ->
                            Text(
                                account.name,
                                color = appColors.textPrimary,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        db.putString("email", account.name)
                                        email = account.name
                                        showAccountsDialog = false
                                    }
                                    .padding(vertical = 8.dp),
                            )
                        }
                    }
                    TextButton(
                        onClick = {
                            showAccountsDialog = false
                            openAccountChooser()
                        },
                        content = ComposableSingletonsAppNavigationKt.openSystemAccountPickerLabel,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showAccountsDialog = false }) {
                    Text("Fechar")
                }
            },
        )
    }
}

@Composable
private fun TrackingSection(isTracking: Boolean, info: TrackingInfo?) {
    val context = LocalContext.current
    val appColors = LocalAppColors.current

    SectionCard(title = "Rastreamento") {
        if (!isTracking) {
            Button(
                onClick = {
                    ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
                },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsAppNavigationKt.startTrackingLabel,
            )
        } else {
            Button(
                onClick = { context.stopService(Intent(context, LocationService::class.java)) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = rosePause, contentColor = Color.White),
                content = ComposableSingletonsAppNavigationKt.pauseTrackingLabel,
            )
        }

        if (info != null) {
            val lat = String.format(Locale.US, "%.5f", info.latitude)
            val lon = String.format(Locale.US, "%.5f", info.longitude)
            Text("Lat: $lat, Lon: $lon", color = appColors.textPrimary, fontWeight = FontWeight.Medium)
            Text(
                String.format(Locale.US, "%.1f km/h", info.speedKmh),
                color = appColors.textSecondary,
            )
            Text(info.dateTimeStr, color = appColors.textSecondary)
            Text(
                "Bateria: ${info.batteryLevel}%" + if (info.isCharging) " (carregando)" else "",
                color = appColors.textSecondary,
            )
            Text("Status: ${info.status}", color = appColors.textSecondary)
            info.mqttStatus?.let { mqtt ->
                Text("MQTT: $mqtt", color = appColors.textSecondary)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(12.dp)),
        ) {
            if (info != null) {
                val point = GeoPoint(info.latitude, info.longitude)
                AndroidView(
                    factory = { ctx ->
                        MapView(ctx).apply {
                            setTileSource(TileSourceFactory.MAPNIK)
                            setMultiTouchControls(true)
                            controller.setZoom(16.0)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { mapView -> mapView.onDetach() },
                    update = { mapView ->
                        mapView.controller.setCenter(point)
                        mapView.overlays.filterIsInstance<Marker>().forEach { old ->
                            mapView.overlays.remove(old)
                        }
                        val marker = Marker(mapView)
                        marker.position = point
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        mapView.overlays.add(marker)
                        mapView.invalidate()
                    },
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(4.dp)),
                ) {
                    ComposableSingletonsAppNavigationKt.mapAttribution()
                }
            } else {
                val radar = remember { RadarArtHelper.getRadarArtwork().asImageBitmap() }
                Image(
                    bitmap = radar,
                    contentDescription = "Radar",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

@Composable
private fun SharingSection(db: TinyDB) {
    val context = LocalContext.current

    SectionCard(title = "Compartilhamento") {
        Button(
            onClick = {
                val link = buildTrackingLink(db)
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link)
                context.startActivity(Intent.createChooser(send, "Compartilhar link"))
            },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAppNavigationKt.shareTrackingLinkLabel,
        )
        OutlinedButton(
            onClick = {
                val url = db.getString("ServerURL", "https://tracker-server.example")
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "Nenhum navegador encontrado.", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAppNavigationKt.createWebAccountLabel,
        )
    }
}

/** The tracking link, built with the same precedence as PanicManager: share hash, encrypted e-mail, base. */
private fun buildTrackingLink(db: TinyDB): String {
    val email = db.getString("email", "")
    val dynamicHash = LocationService.currentShareHash.value
    val shareHash = if (dynamicHash.isNotEmpty()) dynamicHash else db.getString("share_hash", "")
    val baseTrackerUrl = "https://tracker-host.example/tracker/"
    return if (shareHash.isNotEmpty()) {
        "${baseTrackerUrl}?ID=$shareHash"
    } else if (email.isNotEmpty()) {
        "${baseTrackerUrl}?user=${EasyAES.encrypt(email)}"
    } else {
        baseTrackerUrl
    }
}

@Composable
private fun EmergencyContactSection(db: TinyDB) {
    val context = LocalContext.current
    val appColors = LocalAppColors.current
    val focusManager = LocalFocusManager.current

    var phone by remember { mutableStateOf(db.getString("emergency_whatsapp_phone", "")) }
    var message by remember { mutableStateOf(db.getString("emergency_custom_message", "")) }
    var smsGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val smsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        smsGranted = granted
    }

    SectionCard(title = "Contato de Emergência") {
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = ComposableSingletonsAppNavigationKt.emergencyPhoneLabel,
            placeholder = ComposableSingletonsAppNavigationKt.emergencyPhonePlaceholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            label = ComposableSingletonsAppNavigationKt.emergencyMessageLabel,
            placeholder = ComposableSingletonsAppNavigationKt.emergencyMessagePlaceholder,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = {
                    db.putString("emergency_whatsapp_phone", phone.trim())
                    db.putString("emergency_custom_message", message.trim())
                    focusManager.clearFocus()
                    Toast.makeText(context, "Contato de emergência salvo.", Toast.LENGTH_SHORT).show()
                },
                content = ComposableSingletonsAppNavigationKt.doneLabel,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            if (smsGranted) {
                Text("SMS automático permitido", color = appColors.success, fontSize = 13.sp)
            } else {
                Text(
                    "SMS automático requer permissão",
                    color = appColors.warning,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                Button(
                    onClick = { smsPermissionLauncher.launch(Manifest.permission.SEND_SMS) },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    content = ComposableSingletonsAppNavigationKt.enableSmsLabel,
                )
            }
        }

        OutlinedButton(
            onClick = { PanicManager.startPanicCountdown(context) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAppNavigationKt.testPanicCountdownLabel,
        )
    }
}

@Composable
private fun PhoneSettingsSection() {
    val context = LocalContext.current
    val appColors = LocalAppColors.current
    val powerManager = remember { context.getSystemService(PowerManager::class.java) }
    var batteryExempt by remember {
        mutableStateOf(powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true)
    }
    LifecycleResumeEffect(Unit) {
        batteryExempt = powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        onPauseOrDispose { }
    }

    SectionCard(title = "Configurações do Celular") {
        if (!batteryExempt) {
            Text(
                "O Android pode pausar o rastreamento para economizar bateria.",
                color = appColors.textSecondary,
                fontSize = 13.sp,
            )
            Button(
                onClick = {
                    try {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    } catch (e: Exception) {
                        try {
                            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                        } catch (e2: Exception) {
                            // Neither settings screen is available on this device.
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = rosePause),
                content = ComposableSingletonsAppNavigationKt.disableOptimizationLabel,
            )
        }
        OutlinedButton(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAppNavigationKt.lockScreenNotificationsLabel,
        )
    }
}

@Composable
private fun PanicDialogs(panicState: PanicState) {
    val context = LocalContext.current
    val appColors = LocalAppColors.current

    when (panicState) {
        is PanicState.CountingDown -> {
            AlertDialog(
                onDismissRequest = {},
                containerColor = appColors.dialogBg,
                title = ComposableSingletonsAppNavigationKt.panicCountdownTitle,
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "${panicState.secondsLeft}",
                            color = rosePause,
                            fontSize = 56.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            "O alerta será enviado automaticamente ao fim da contagem.",
                            color = appColors.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { PanicManager.cancelPanic(context) },
                        colors = ButtonDefaults.buttonColors(containerColor = techBlue, contentColor = Color.White),
                        content = ComposableSingletonsAppNavigationKt.cancelPanicLabel,
                    )
                },
            )
        }
        is PanicState.Triggered -> {
            AlertDialog(
                onDismissRequest = { PanicManager.resetState(context) },
                containerColor = appColors.dialogBg,
                title = ComposableSingletonsAppNavigationKt.panicTriggeredTitle,
                text = {
                    Text(
                        "SMS, WhatsApp e localização de emergência foram enviados.",
                        color = appColors.textSecondary,
                    )
                },
                confirmButton = {
                    Button(
                        onClick = { PanicManager.resetState(context) },
                        content = ComposableSingletonsAppNavigationKt.finishLabel,
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { PanicManager.dispatchWhatsAppAlert(context) },
                        content = ComposableSingletonsAppNavigationKt.openWhatsAppLabel,
                    )
                },
            )
        }
        else -> {}
    }
}

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val appColors = LocalAppColors.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appColors.cardBg),
        border = BorderStroke(1.dp, appColors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = appColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            content()
        }
    }
}
