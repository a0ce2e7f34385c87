package com.example.nejat.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.nejat.data.TacticalUnit
import com.example.nejat.ui.theme.tacticalEmerald
import com.example.nejat.ui.theme.tacticalRed

/** One unit's card: a tap selects it; its buttons call, open the map, ping by SMS and delete. */
@Composable
fun UnitRowCard(
    unit: TacticalUnit,
    isSelected: Boolean,
    canEdit: Boolean,
    onSelect: () -> Unit,
    onCall: () -> Unit,
    onOpenMap: () -> Unit,
    onSmsPing: () -> Unit,
    onDelete: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .then(if (isSelected) Modifier.border(2.dp, tacticalEmerald, shape) else Modifier),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
        ),
    ) {
        Column(Modifier.padding(10.dp)) {
            Column(Modifier.fillMaxWidth().selectable(selected = isSelected, onClick = onSelect)) {
                Text("${unit.callSign} · ${unit.unitId}", fontWeight = FontWeight.Bold)
                Text("${unit.roleName} | ${unit.phoneNumber}", style = MaterialTheme.typography.bodySmall)
                Text(
                    "وضعیت ${unit.statusCode} | باتری ${unit.batteryLevel}% | ${unit.networkType} | ${unit.latitude}, ${unit.longitude}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onCall) { Text("تماس") }
                TextButton(onClick = onOpenMap) { Text("نقشه") }
                TextButton(onClick = onSmsPing) { Text("پینگ SMS") }
                if (canEdit) TextButton(onClick = onDelete) { Text("حذف", color = tacticalRed) }
            }
        }
    }
}
