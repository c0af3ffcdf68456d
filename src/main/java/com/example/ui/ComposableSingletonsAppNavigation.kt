/*
 * Holds fixed pieces of Compose UI (Portuguese button labels, dialog titles and text-field hints
 * about panic alerts, tracking, accounts and emergency contacts) as lambdas stored once in a
 * singleton object. Each lambda with a RowScope receiver matches the content slot of a Material 3
 * button, so a caller can pass it directly as button content. The plain () -> Unit ones suit
 * title, label and placeholder slots. Because every lambda is created once when the object
 * initializes, callers reuse the same instance on each recomposition instead of allocating a new
 * one.
 */
@file:Suppress("ktlint:standard:filename")

package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsAppNavigationKt {
    @JvmField
    val disableOptimizationLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Desativar Otimização",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    @JvmField
    val mapAttribution: @Composable (() -> Unit) = @Composable {
        Text(
            "© OpenStreetMap",
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }

    @JvmField
    val listAccountsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Lista Contas",
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
        )
    }

    /**
     * The title builds its own Row instead of relying on a RowScope receiver, so it works in slots
     * that provide no Row, and it places a tinted warning badge 10dp from the heading.
     */
    @JvmField
    val panicCountdownTitle: @Composable (() -> Unit) = @Composable {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Modifier order matters here: size fixes a 40dp square, clip rounds it to a circle,
            // and background is painted after clipping so only the circle is filled; moving
            // background before clip would paint the full square.
            Box(
                modifier =
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(rosePause.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                // A 24dp icon centered in the 40dp badge leaves 8dp on each side, and the
                // full-strength rosePause tint stands out against the badge fill, which is the
                // same color at 20% alpha.
                Icon(Icons.Default.Warning, "Pânico", modifier = Modifier.size(24.dp), tint = rosePause)
            }
            Text(
                "ALERTA DE PÂNICO!",
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                color = rosePause,
            )
        }
    }

    @JvmField
    val createWebAccountLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Add, "Web Link", tint = techBlue)
        Spacer(Modifier.width(6.dp))
        Text(
            "Criar Conta no Servidor Web",
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }

    @JvmField
    val shareTrackingLinkLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Share, "Compartilhar")
        Spacer(Modifier.width(8.dp))
        Text(
            "Compartilhar Link de Acompanhamento",
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }

    @JvmField
    val enableSmsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Ativar",
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
        )
    }

    @JvmField
    val cancelPanicLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Close, "Cancelar")
        Spacer(Modifier.width(6.dp))
        Text("CANCELAR PÂNICO (FOI ENGANO)", fontWeight = FontWeight.Bold)
    }

    @JvmField
    val openSystemAccountPickerLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Search, "Sistema", modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Abrir Seletor Nativo do Android", fontSize = 12.sp)
    }

    @JvmField
    val doneLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Concluído",
            color = techBlue,
            fontWeight = FontWeight.Bold,
        )
    }

    @JvmField
    val startTrackingLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.PlayArrow, "Iniciar")
        Spacer(Modifier.width(6.dp))
        Text("Iniciar", fontWeight = FontWeight.Bold)
    }

    @JvmField
    val acceptTermsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Li e Concordo",
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
        )
    }

    /**
     * This is the most emphatic label in the file: ExtraBold 14sp text with 0.5sp letter spacing,
     * after a default-size warning icon and an 8dp gap.
     */
    @JvmField
    val panicButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Warning, "Pânico")
        Spacer(Modifier.width(8.dp))
        Text(
            "ACIONAR BOTÃO DE PÂNICO",
            fontWeight = FontWeight.ExtraBold,
            fontSize = 14.sp,
            letterSpacing = 0.5.sp,
        )
    }

    @JvmField
    val pauseTrackingLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Close, "Pausar")
        Spacer(Modifier.width(6.dp))
        Text("Pausar", fontWeight = FontWeight.Bold)
    }

    @JvmField
    val finishLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Concluir", fontWeight = FontWeight.Bold)
    }

    @JvmField
    val openWhatsAppLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Abrir WhatsApp")
    }

    @JvmField
    val lockScreenNotificationsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Settings, "Configurações", modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "Ajustar Notificações na Tela de Bloqueio",
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp,
        )
    }

    @JvmField
    val panicTriggeredTitle: @Composable (() -> Unit) = @Composable {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Default.Warning, "Pânico", tint = rosePause)
            Text(
                "Pânico Acionado!",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = rosePause,
            )
        }
    }

    @JvmField
    val switchAccountLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            Icons.Default.AccountCircle,
            "Trocar Conta",
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Trocar Conta Google",
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
    }

    @JvmField
    val accountPickerTitle: @Composable (() -> Unit) = @Composable {
        Text("Selecione uma conta do aparelho")
    }

    @JvmField
    val emergencyPhonePlaceholder: @Composable (() -> Unit) = @Composable {
        Text(
            "+55 (11) 99999-9999",
        )
    }

    @JvmField
    val emergencyMessageLabel: @Composable (() -> Unit) = @Composable {
        Text(
            "Mensagem de Socorro (Opcional)",
        )
    }

    @JvmField
    val testPanicCountdownLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            Icons.Default.Warning,
            "Testar",
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Testar Contagem de Pânico (10s)",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
    }

    @JvmField
    val selectDeviceAccountLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Selecionar Conta do Celular",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }

    @JvmField
    val emergencyMessagePlaceholder: @Composable (() -> Unit) = @Composable {
        Text(
            "Ex: Preciso de socorro imediato nesta localização.",
        )
    }

    @JvmField
    val connectedEmailLabel: @Composable (() -> Unit) = @Composable {
        Text(
            "E-mail Google Conectado (Bloqueado)",
        )
    }

    @JvmField
    val emergencyPhoneLabel: @Composable (() -> Unit) = @Composable {
        Text(
            "Telefone de Emergência (WhatsApp e SMS Automático)",
        )
    }
}
