/*
 * Renders one AlertDialog whose body, confirm button and dismissibility are all chosen from the
 * UpdateStatus it is given, so the caller only swaps the status and the dialog redraws. Every
 * confirm button calls the same onAction, so the caller tells the actions apart by the status and
 * canInstall it passed in. Colours come from LocalAppColors, so the dialog follows whichever
 * palette MyApplicationTheme provides.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.UpdateStatus
import com.example.ui.theme.LocalAppColors

/**
 * Update prompt for the statuses UpdateAvailable, Downloading, ReadyToInstall and Error.
 * A forced update cannot be dismissed; a running download offers no action.
 */
@Composable
fun AppUpdateDialog(
    status: UpdateStatus,
    canInstall: Boolean,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAppColors.current
    // Only UpdateAvailable and ReadyToInstall carry a forceUpdate flag. Downloading and Error
    // count as not forced, so an error dialog can always be dismissed.
    val forceUpdate = when (status) {
        is UpdateStatus.UpdateAvailable -> status.info.forceUpdate
        is UpdateStatus.ReadyToInstall -> status.info.forceUpdate
        else -> false
    }
    // Every status other than Error, Downloading included, gets the update-available title.
    val title = if (status is UpdateStatus.Error) "Erro na atualização" else "Atualização disponível"

    // Passing null removes the dismiss slot entirely. For example, UpdateAvailable with
    // forceUpdate false shows the "Depois" button, while Downloading or any forced update shows
    // none.
    val dismissButton: (@Composable () -> Unit)? =
        if (!forceUpdate && status !is UpdateStatus.Downloading) {
            @Composable {
                TextButton(onClick = onDismiss) {
                    Text("Depois", color = colors.textSecondary)
                }
            }
        } else {
            null
        }

    // Back presses and taps outside the dialog are blocked only by forceUpdate. During Downloading
    // the dialog shows no dismiss button, yet these gestures still call onDismiss.
    AlertDialog(
        onDismissRequest = { if (!forceUpdate) onDismiss() },
        containerColor = colors.dialogBg,
        title = {
            Text(title, color = colors.textPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Statuses not listed here fall to the else branch and leave the body empty.
                when (status) {
                    is UpdateStatus.UpdateAvailable -> {
                        Text(
                            "Versão ${status.info.versionName}",
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Notes made only of whitespace are skipped, so no empty grey line appears
                        // under the version.
                        if (status.info.releaseNotes.isNotBlank()) {
                            Text(status.info.releaseNotes, color = colors.textSecondary, fontSize = 13.sp)
                        }
                    }
                    is UpdateStatus.Downloading -> {
                        // progressPercent is scaled to the 0..1 fraction the indicator expects,
                        // e.g. 45 becomes 0.45. No clamping is done here.
                        LinearProgressIndicator(
                            progress = { status.progressPercent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // A totalBytes of zero or less means the size is unknown, so only the
                        // downloaded amount is shown. Integer division truncates, e.g. 1500 bytes
                        // shows as 1 KB; 512000 of 1024000 at 50 shows "50% (500 KB de 1000 KB)".
                        val progressText = if (status.totalBytes <= 0) {
                            "${status.bytesDownloaded / 1024} KB"
                        } else {
                            "${status.progressPercent}% (${status.bytesDownloaded / 1024} KB de ${status.totalBytes / 1024} KB)"
                        }
                        Text(progressText, color = colors.textSecondary, fontSize = 13.sp)
                    }
                    is UpdateStatus.ReadyToInstall -> {
                        Text(
                            "Versão ${status.info.versionName} pronta para instalar.",
                            color = colors.textPrimary,
                        )
                        // When canInstall is false, this hint and the settings label on the
                        // confirm button appear together.
                        if (!canInstall) {
                            Text(
                                "Permita instalar apps desta fonte e toque novamente.",
                                color = colors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    is UpdateStatus.Error -> {
                        // The error message is shown exactly as the status carries it.
                        Text(status.message, color = colors.textSecondary)
                    }
                    else -> {}
                }
            }
        },
        confirmButton = {
            when (status) {
                is UpdateStatus.UpdateAvailable ->
                    Button(onClick = onAction, content = ComposableSingletonsAppUpdateDialogKt.updateNowLabel)
                is UpdateStatus.ReadyToInstall ->
                    if (canInstall) {
                        Button(onClick = onAction, content = ComposableSingletonsAppUpdateDialogKt.installUpdateLabel)
                    } else {
                        // Both branches call the same onAction and differ only in label. The
                        // caller must check canInstall itself to choose between installing and
                        // opening settings. Downloading and the remaining statuses get no confirm
                        // button.
                        Button(onClick = onAction, content = ComposableSingletonsAppUpdateDialogKt.openInstallSettingsLabel)
                    }
                is UpdateStatus.Error ->
                    Button(onClick = onAction, content = ComposableSingletonsAppUpdateDialogKt.retryLabel)
                else -> {}
            }
        },
        dismissButton = dismissButton,
    )
}
