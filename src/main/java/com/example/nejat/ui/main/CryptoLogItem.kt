/*
 * Renders one encrypted log entry as a rounded card with the theme's surface-variant colour. The
 * card's body is drawn by EncryptedLogCardContent, which also receives the shared test cipher
 * input state.
 */
package com.example.nejat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.example.nejat.data.EncryptedLogEntry

@Composable
internal fun LazyItemScope.CryptoLogItem(
    items: List<EncryptedLogEntry>,
    index: Int,
    testCipherInput: MutableState<String>,
) {
    // The index must lie within items; an out-of-range index throws rather than rendering an empty
    // card.
    val log = items[index]
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        EncryptedLogCardContent(
            log = log,
            testCipherInput = testCipherInput,
        )
    }
}
