/*
 * Holds the fixed button contents for an app update flow as singleton Compose lambdas: retrying,
 * updating now, installing, and authorizing in settings. Each value has a RowScope receiver, so it
 * can be passed directly as Material 3 button content. Storing each one once in the object keeps
 * the same instance across recompositions.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsAppUpdateDialogKt {
    @JvmField
    val retryLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Repetir",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
    }

    @JvmField
    val installUpdateLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.Check, "Instalar", modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Instalar Atualização", fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }

    @JvmField
    val updateNowLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.Default.ArrowDropDown, "Baixar", modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Atualizar Agora", fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }

    @JvmField
    val openInstallSettingsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "Autorizar nas Configurações",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
    }
}
