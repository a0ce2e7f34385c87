/*
 * Reusable click callback that, when invoked, sets the shared selected-role state to its fixed
 * role.
 */
package com.example.nejat.ui.main

import androidx.compose.runtime.MutableState
import com.example.nejat.data.TacticalRole

internal class RoleSelectAction(
    private val role: TacticalRole,
    private val selectedRole: MutableState<TacticalRole>,
) : () -> Unit {
    override fun invoke() {
        selectedRole.value = role
    }
}
