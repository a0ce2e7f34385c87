package com.example.nejat.ui.main

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.navigation3.runtime.NavKey
import com.example.nejat.data.DefaultDataRepository
import com.example.nejat.data.EncryptedLogEntry
import com.example.nejat.data.OperationalStatus
import com.example.nejat.data.TacticalPacketPayload
import com.example.nejat.data.TacticalRole
import com.example.nejat.data.TacticalUnit
import com.example.nejat.data.UserProfileConfig
import com.example.nejat.data.VersionManifest
import com.example.nejat.security.CryptoEngine
import com.example.nejat.ui.theme.tacticalRed
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's one screen: role setup until the profile is initialized, then the tabs of the role. */
@Composable
fun MainScreen(onNavigate: (NavKey) -> Unit) {
    val context = LocalContext.current
    remember(context) { DefaultDataRepository.initStorage(context) }
    val profileState = DefaultDataRepository.profile.collectAsState()
    val profile = profileState.value
    val incomingAlert by DefaultDataRepository.incomingAlert.collectAsState()
    val coreName by remember { DefaultDataRepository().getData() }.collectAsState(emptyList())
    LaunchedEffect(Unit) { pollServerData(context) }
    // A sign-in stores the server's profile before it completes, which closes the setup panel.
    val screenScope = rememberCoroutineScope()
    // Incoming packets arrive only once RECEIVE_SMS is granted; pings go out directly with SEND_SMS.
    val smsPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    LaunchedEffect(Unit) { smsPermissions.launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
            Text(coreName.joinToString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (!profile.isInitialized) SetupPanel(context, profile, screenScope) else RolePanel(context, profileState)
        }
    }

    incomingAlert?.let { alert ->
        AlertDialog(
            onDismissRequest = { DefaultDataRepository.dismissIncomingAlert() },
            confirmButton = { TextButton(onClick = { DefaultDataRepository.dismissIncomingAlert() }) { Text("بستن هشدار") } },
            title = { Text(if (alert.isSos) "هشدار اضطراری SOS" else "پیام جدید", color = if (alert.isSos) tacticalRed else MaterialTheme.colorScheme.onSurface) },
            text = { Text("${alert.senderCallSign} (${alert.senderPhone}): ${alert.messageText}") },
        )
    }
}

@Composable
private fun Field(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

private fun LazyListScope.row(content: @Composable () -> Unit) = item { content() }

@Composable
private fun SetupPanel(context: Context, profile: UserProfileConfig, scope: CoroutineScope) {
    val roles = remember { TacticalRole.entries.toList() }
    val selectedRole = remember { mutableStateOf(profile.role) }
    val callSign = remember { mutableStateOf(profile.callSign) }
    val myPhone = remember { mutableStateOf(profile.phoneNumber) }
    val commanderPhone = remember { mutableStateOf(profile.commanderPhone) }
    val serverUrl = remember { mutableStateOf(profile.serverBaseUrl) }
    val serverKey = remember { mutableStateOf("") }
    val cryptoKey = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isVerifyingAdmin = remember { mutableStateOf(false) }
    val isVerifyingCommander = remember { mutableStateOf(false) }
    val adminError = remember { mutableStateOf("") }
    val commanderError = remember { mutableStateOf("") }
    val roleItem = remember { RoleListItemContent(roles, selectedRole) }
    val onComplete: (UserProfileConfig) -> Unit = { DefaultDataRepository.saveUserProfile(it) }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        row { Text("انتخاب نقش عملیاتی", fontWeight = FontWeight.Bold) }
        items(
            roles.size,
            key = RoleListIndexKey({ role: TacticalRole -> role.name }, roles),
            contentType = RoleListIndexContentType(RoleListDefaultContentType, roles),
        ) { index -> roleItem(this, index) }
        row { Field("نام رمز (Call Sign)", callSign) }
        row { Field("شماره تلفن من", myPhone) }
        row { Field("شماره فرمانده", commanderPhone) }
        row { Field("آدرس سرور", serverUrl) }
        row { Field("کلید سرور", serverKey) }
        row { Field("کلید رمزنگاری تاکتیکی", cryptoKey) }
        if (selectedRole.value != TacticalRole.AGENT) row { Field("رمز عبور ورود", password) }
        row {
            Button(
                enabled = !isVerifyingAdmin.value && !isVerifyingCommander.value,
                onClick = {
                    // The checks are sent to the profile's server, so the typed URL is stored first.
                    DefaultDataRepository.saveUserProfile(
                        profile.copy(serverBaseUrl = serverUrl.value, serverApiKey = serverKey.value.trim())
                    )
                    when (selectedRole.value) {
                        TacticalRole.ADMIN -> {
                            isVerifyingAdmin.value = true
                            scope.launch {
                                submitAdminPassword(
                                    onComplete, context, password, isVerifyingAdmin, selectedRole, callSign, myPhone,
                                    commanderPhone, serverUrl, serverKey, cryptoKey, adminError
                                )
                            }
                        }
                        TacticalRole.COMMANDER -> {
                            isVerifyingCommander.value = true
                            scope.launch {
                                submitCommanderAuth(
                                    myPhone.value.trim(), password.value, callSign, cryptoKey,
                                    isVerifyingCommander, onComplete, context, commanderError
                                )
                            }
                        }
                        TacticalRole.AGENT -> onComplete(
                            UserProfileConfig(
                                true, TacticalRole.AGENT.name, callSign.value.trim(), myPhone.value.trim(),
                                commanderPhone.value.trim(), serverUrl.value, serverKey.value.trim(), cryptoKey.value
                            )
                        )
                    }
                },
            ) { Text("ورود و ذخیره پروفایل") }
        }
        listOf(adminError.value, commanderError.value).filter { it.isNotBlank() }.forEach { error ->
            row { Text(error, color = tacticalRed) }
        }
    }
}

@Composable
private fun RolePanel(context: Context, profileState: State<UserProfileConfig>) {
    val profile = profileState.value
    val scope = rememberCoroutineScope()
    val isAdmin = profile.role == TacticalRole.ADMIN || profile.isAdminVerified
    val tabs = listOf("نیروها", "ارسال گزارش", "رمز و ارتباطات", "به‌روزرسانی") + if (isAdmin) listOf("مدیریت ادمین") else emptyList()
    val tab = remember { mutableIntStateOf(0) }
    val showAdminDialog = remember { mutableStateOf(false) }
    val statusBanner = remember { mutableStateOf("") }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${profile.callSign} | ${profile.role.badge}", modifier = Modifier.weight(1f))
        if (!isAdmin) TextButton(onClick = { showAdminDialog.value = true }) { Text("ورود ادمین") }
        TextButton(onClick = { DefaultDataRepository.resetRoleSelection() }) { Text("تغییر نقش") }
    }
    PrimaryScrollableTabRow(selectedTabIndex = tab.intValue.coerceAtMost(tabs.lastIndex)) {
        tabs.forEachIndexed { i, title -> Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(title) }) }
    }
    when (tab.intValue.coerceAtMost(tabs.lastIndex)) {
        0 -> UnitsTab(context, profile)
        1 -> PacketsTab(context, profile)
        2 -> CryptoTab(profile)
        3 -> UpdateTab(context, statusBanner)
        else -> AdminTab(context, profile, statusBanner)
    }

    if (showAdminDialog.value) AdminAccessDialog(context, scope, profileState, showAdminDialog)
}

@Composable
private fun AdminAccessDialog(
    context: Context,
    scope: CoroutineScope,
    profileState: State<UserProfileConfig>,
    show: MutableState<Boolean>,
) {
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("ارتقا به ادمین کل") },
        text = {
            Column {
                Field("رمز ادمین کل", password)
                error.value?.let { Text(it, color = tacticalRed) }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { verifyAdminAccess(context, password, profileState, show, error) } }) { Text("تایید رمز") }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("انصراف") } },
        properties = DialogProperties(decorFitsSystemWindows = false),
    )
}

@Composable
private fun TabList(content: LazyListScope.() -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
private fun UnitsTab(context: Context, profile: UserProfileConfig) {
    val scope = rememberCoroutineScope()
    val units by DefaultDataRepository.units.collectAsState()
    val selectedUnitId = remember { mutableStateOf("") }
    val newCallSign = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val lastAdded = remember { mutableStateOf<TacticalUnit?>(null) }
    val syncStatus = remember { mutableStateOf("") }
    val unitItem = RoleSpecificUnitItem(units, selectedUnitId.value, profile.role, { selectedUnitId.value = it }, context, profile)
    TabList {
        if (profile.role != TacticalRole.AGENT) {
            row { Field("نام رمز نیروی جدید", newCallSign) }
            row { Field("شماره نیروی جدید", newPhone) }
            row {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(enabled = newPhone.value.isNotBlank(), onClick = {
                        val added = DefaultDataRepository.addOrUpdateUnit(newCallSign.value, newPhone.value)
                        lastAdded.value = added
                        scope.launch(block = SyncAddedUnitTask(added))
                    }) { Text("ثبت نیرو") }
                    lastAdded.value?.let { added ->
                        OutlinedButton(onClick = { scope.launch(block = SyncAddedUnitRetryTask(added)) }) { Text("ارسال مجدد نیرو") }
                    }
                }
            }
        }
        row {
            OutlinedButton(onClick = { scope.launch(block = FetchUnitsSyncTask(context, profile, syncStatus)) }) { Text("دریافت نیروها از سرور") }
        }
        if (syncStatus.value.isNotBlank()) row { Text(syncStatus.value, style = MaterialTheme.typography.bodySmall) }
        // Each device numbers its own units, so units fetched from the server may share an id: the items carry no keys.
        items(units.size, contentType = ItemContentTypeLookup(NullItemKey, units)) { index ->
            with(unitItem) { this@items.invoke(index) }
        }
    }
}

@Composable
private fun PacketsTab(context: Context, profile: UserProfileConfig) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf(OperationalStatus.NORMAL) }
    val message = remember { mutableStateOf("") }
    val lastSent = remember { mutableStateOf<Pair<String, TacticalPacketPayload>?>(null) }
    fun record(type: String, statusCode: String): Pair<String, TacticalPacketPayload> {
        val payload = TacticalPacketPayload(
            type = type,
            senderId = profile.unitId.ifBlank { profile.phoneNumber },
            senderCallSign = profile.callSign,
            senderPhone = profile.phoneNumber,
            timestamp = System.currentTimeMillis() / 1000,
            statusCode = statusCode,
            message = message.value.trim().ifBlank { null },
            commanderPhone = profile.commanderPhone,
        )
        return (DefaultDataRepository.recordOutgoingPacket(payload, "HTTP-DATA") to payload).also { lastSent.value = it }
    }
    TabList {
        OperationalStatus.entries.forEach { option ->
            row {
                Row(
                    Modifier.fillMaxWidth().selectable(status.value == option, onClick = { status.value = option }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = status.value == option, onClick = null)
                    Text(option.labelFa)
                }
            }
        }
        row { Field("متن پیام", message) }
        row {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    val (encrypted, payload) = record("STATUS", status.value.code)
                    scope.launch { sendPacketToServer(encrypted, payload, context, profile) }
                }) { Text("ارسال وضعیت") }
                Button(onClick = {
                    val (encrypted, payload) = record("SOS", OperationalStatus.SOS_CRITICAL.code)
                    scope.launch(block = SyncPacketTask(encrypted, payload))
                }) { Text("SOS اضطراری") }
            }
        }
        lastSent.value?.let { (encrypted, payload) ->
            row { OutlinedButton(onClick = { scope.launch(block = SyncPacketRetryTask(encrypted, payload)) }) { Text("ارسال مجدد بسته") } }
        }
    }
}

@Composable
private fun CryptoTab(profile: UserProfileConfig) {
    val logs by DefaultDataRepository.logs.collectAsState()
    val testCipherInput = remember { mutableStateOf("") }
    val testResult = remember { mutableStateOf("") }
    val newKey = remember { mutableStateOf("") }
    TabList {
        row { Field("کلید جدید فرمانده", newKey) }
        row { Button(onClick = { DefaultDataRepository.updateCommanderKey(newKey.value) }) { Text("به‌روزرسانی کلید") } }
        row { Field("متن رمز آزمایشی", testCipherInput) }
        row {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    testResult.value = CryptoEngine.decryptPacket(testCipherInput.value, profile.tacticalCryptoKey)
                        .getOrElse { "رمزگشایی ناموفق: کلید یا متن نادرست است" }
                }) { Text("رمزگشایی آزمایشی") }
                OutlinedButton(onClick = { DefaultDataRepository.clearAllLogs() }) { Text("پاک کردن لاگ‌ها") }
            }
        }
        if (testResult.value.isNotBlank()) row { Text(testResult.value, style = MaterialTheme.typography.bodySmall) }
        items(
            logs.size,
            key = CryptoAndCommsTabItemKey({ (it as EncryptedLogEntry).id }, logs),
            contentType = ItemContentTypeLookup(CryptoAndCommsTabNullContentType, logs),
        ) { index -> CryptoLogItem(logs, index, testCipherInput) }
    }
}

@Composable
private fun UpdateTab(context: Context, statusBanner: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val latest = DefaultDataRepository.latestUpdateManifest.collectAsState()
    val progress = remember { mutableIntStateOf(0) }
    val mbText = remember { mutableStateOf("") }
    val isDownloading = remember { mutableStateOf(false) }
    val downloaded = remember { mutableStateOf<File?>(null) }
    TabList {
        row {
            Text(
                "آخرین نسخه: v${latest.value.versionName} (کد ${latest.value.versionCode})" +
                    if (latest.value.isMandatory) " - اجباری" else "",
                fontWeight = FontWeight.Bold,
            )
        }
        row { Text(latest.value.releaseNotes, style = MaterialTheme.typography.bodySmall) }
        if (statusBanner.value.isNotBlank()) row { Text(statusBanner.value) }
        row {
            Button(enabled = !isDownloading.value, onClick = {
                isDownloading.value = true
                scope.launch {
                    downloadAndInstallUpdate(context, latest.value, progress, mbText, isDownloading, downloaded, statusBanner)
                }
            }) { Text("دانلود و نصب نسخه") }
        }
        if (isDownloading.value || downloaded.value != null) {
            row { LinearProgressIndicator(progress = { progress.intValue / 100f }, modifier = Modifier.fillMaxWidth()) }
            row { Text("${progress.intValue}% | ${mbText.value}") }
        }
    }
}

@Composable
private fun AdminTab(context: Context, profile: UserProfileConfig, statusBanner: MutableState<String>) {
    val scope = rememberCoroutineScope()
    val oldPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val isChangingPass = remember { mutableStateOf(false) }
    val changePassStatus = remember { mutableStateOf("") }
    val manifestUrl = remember { mutableStateOf("${profile.serverBaseUrl}/api/update/manifest") }
    val versionCode = remember { mutableStateOf("") }
    val versionName = remember { mutableStateOf("") }
    val apkUrl = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    TabList {
        row { Field("رمز فعلی ادمین", oldPass) }
        row { Field("رمز جدید ادمین", newPass) }
        row {
            Button(enabled = !isChangingPass.value, onClick = {
                isChangingPass.value = true
                scope.launch { changeAdminPassword(oldPass, newPass, isChangingPass, context, changePassStatus) }
            }) { Text("تغییر رمز ادمین") }
        }
        if (changePassStatus.value.isNotBlank()) row { Text(changePassStatus.value) }
        if (statusBanner.value.isNotBlank()) row { Text(statusBanner.value) }
        row { Field("آدرس مانیفست نسخه", manifestUrl) }
        row {
            OutlinedButton(onClick = { scope.launch { fetchAndRegisterManifest(context, manifestUrl, statusBanner) } }) { Text("دریافت مانیفست") }
        }
        row { Field("کد نسخه", versionCode) }
        row { Field("نام نسخه", versionName) }
        row { Field("آدرس APK", apkUrl) }
        row { Field("یادداشت انتشار", notes) }
        row {
            Button(onClick = {
                val manifest = VersionManifest(
                    versionCode = versionCode.value.trim().toIntOrNull() ?: 0,
                    versionName = versionName.value.trim(),
                    apkUrl = apkUrl.value.trim(),
                    isMandatory = true,
                    releaseNotes = notes.value.trim(),
                )
                DefaultDataRepository.updateManifest(manifest)
                scope.launch { publishManifestAndReport(profile, manifest, context, statusBanner) }
            }) { Text("انتشار نسخه") }
        }
    }
}
