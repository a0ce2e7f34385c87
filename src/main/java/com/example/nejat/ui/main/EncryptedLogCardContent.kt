/*
 * Renders the body of one encrypted log card. A header row holds a transport and timestamp badge
 * and a priority badge, followed by the decrypted summary and a one-line ciphertext preview. The
 * only state it touches is testCipherInput, which the caller owns. It writes that state only when
 * the ciphertext line is tapped and never reads it.
 */
package com.example.nejat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.nejat.data.EncryptedLogEntry
import com.example.nejat.ui.theme.tacticalAmber
import com.example.nejat.ui.theme.tacticalCyan
import com.example.nejat.ui.theme.tacticalEmerald
import com.example.nejat.ui.theme.tacticalRed

@Composable
internal fun EncryptedLogCardContent(
    testCipherInput: MutableState<String>,
    log: EncryptedLogEntry,
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Any transport string containing the substring SMS, such as "SMS-fallback", gets
            // amber, and every other transport gets cyan. The check is case-sensitive, so "sms"
            // stays cyan.
            Badge(
                containerColor =
                    if (log.transport.contains("SMS")) tacticalAmber else tacticalCyan,
            ) {
                Text(
                    "${log.transport} | ${log.timestamp}",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = Color.Black,
                )
            }
            // Priorities of 80 and above are red, so a priority of 80 shows red and 79 shows
            // emerald.
            Badge(
                containerColor =
                    if (log.triagePriority >= 80) tacticalRed else tacticalEmerald,
            ) {
                Text(
                    "اولویت: ${log.triagePriority}",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = Color.Black,
                )
            }
        }
        // The summary has no line limit. The ciphertext below it is cut to one line with an
        // ellipsis, but tapping it still copies the full string.
        Text(
            log.decryptedSummary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Tapping the raw ciphertext copies it into the test cipher input
        Text(
            log.rawEncrypted,
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.clickable { testCipherInput.value = log.rawEncrypted },
        )
    }
}
