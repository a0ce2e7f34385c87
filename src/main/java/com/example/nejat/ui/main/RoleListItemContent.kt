/*
 * Renders one role card in a lazy list. It looks up the role at the given index and compares it
 * with the shared selectedRoleState to decide whether to highlight the card. It then wraps
 * RoleCardBody in a clickable Card. Clicking runs a RoleSelectAction built for that role and the
 * same state. RoleCardBody receives that state object too, so a selection made anywhere shows up
 * in every card on recomposition.
 */
package com.example.nejat.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.nejat.data.TacticalRole
import com.example.nejat.ui.theme.tacticalEmerald

class RoleListItemContent(
    private val items: List<TacticalRole>,
    private val selectedRoleState: MutableState<TacticalRole>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val role: TacticalRole = items[index]
        val isSelected: Boolean = selectedRoleState.value == role
        // Keyed on role, so the action is rebuilt only when a different role lands at this index,
        // not on every recomposition.
        val onSelect = remember(role) { RoleSelectAction(role, selectedRoleState) }
        val clickableModifier: Modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect)
        // The border is chained after clickable, and its 14.dp corners match the Card shape, so
        // the outline follows the card's rounded edge.
        val selectionBorder: Modifier = if (isSelected) Modifier.border(2.dp, tacticalEmerald, RoundedCornerShape(14.dp)) else Modifier
        val cardModifier: Modifier = clickableModifier.then(selectionBorder)
        val colors: CardColors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
        )
        Card(modifier = cardModifier, shape = RoundedCornerShape(14.dp), colors = colors) {
            RoleCardBody(isSelected, role, selectedRoleState)
        }
    }
}
