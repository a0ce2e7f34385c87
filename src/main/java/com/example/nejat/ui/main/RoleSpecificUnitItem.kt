/*
 * Draws one unit card for a lazy list index, marking it selected when its id matches the current
 * selection and enabling edits for every role except agent. Each card action is wrapped with
 * remember, so recomposition reuses the same callback objects until their keys change.
 */
package com.example.nejat.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.nejat.data.TacticalRole
import com.example.nejat.data.TacticalUnit
import com.example.nejat.data.UserProfileConfig

/**
 * Lazy list item content that renders one [TacticalUnit] as a card in the role-specific main tab.
 */
internal class RoleSpecificUnitItem(
    private val units: List<TacticalUnit>,
    private val selectedUnitId: String,
    private val currentRole: TacticalRole,
    private val onSelectUnit: (String) -> Unit,
    private val ctx: Context,
    private val profile: UserProfileConfig,
 ) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
       // The index must lie within units; an out-of-range value throws.
       val unit = units[index]
       UnitRowCard(
          unit = unit,
          isSelected = unit.unitId == selectedUnitId,
          canEdit = currentRole != TacticalRole.AGENT,
          onSelect = remember(onSelectUnit, unit) { UnitSelectAction(onSelectUnit, unit) },
          onCall = remember(ctx, unit) { PhoneCallAction(ctx, unit) },
          onOpenMap = remember(profile, unit, ctx) { OpenLocationAction(ctx, unit) },
          onSmsPing = remember(unit, ctx) { SmsFallbackPingAction(profile, unit, ctx) },
          onDelete = remember(ctx, unit) { RemoveUnitAction(unit, ctx) },
       )
    }
 }
