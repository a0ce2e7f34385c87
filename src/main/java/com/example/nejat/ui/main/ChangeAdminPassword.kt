/*
 * Sends the old and new admin passwords to the repository, then reports the result through the
 * shared Compose states and a long toast.
 */
package com.example.nejat.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.nejat.data.DefaultDataRepository

suspend fun changeAdminPassword(oldAdminPass : MutableState<String>,newAdminPass : MutableState<String>,isChangingPass: MutableState<Boolean>,context : Context , changePassStatus : MutableState<String>) {

    val result = DefaultDataRepository.changeAdminPassword(oldAdminPass.value, newAdminPass.value)
    // Cleared before branching, so the busy flag drops on both success and failure.
    isChangingPass.value = false

    result.onSuccess { successMsg ->
        changePassStatus.value = successMsg
        // The fields are emptied only on success, so a failed attempt keeps what was typed.
        oldAdminPass.value = ""
        newAdminPass.value = ""
        Toast.makeText(context, successMsg, Toast.LENGTH_LONG).show()
    }.onFailure { error ->
        changePassStatus.value = "خطا در تغییر رمز: ${error.message}"
        Toast.makeText(context, changePassStatus.value, Toast.LENGTH_LONG).show()
    }

}
