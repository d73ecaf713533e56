/*
 * Renders a read-only list of the notifications it is given; it does not load, sort or mark
 * anything as read. Each red dot depends only on membership in unreadSnapshot, never on a field of
 * the notification. So the caller decides which items stay marked for the whole visit. An empty
 * list replaces the LazyColumn with a centred placeholder text.
 */
package com.sydeRo.app.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sydeRo.app.data.db.entities.Notification
import com.sydeRo.app.ui.BackNavigationIcon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The message page: every stored notification, newest first as the DAO gives them. Ids in
 * [unreadSnapshot] (unread when the page was entered) carry a red dot.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageListScreen(
    notifications: List<Notification>,
    onBack: () -> Unit,
    unreadSnapshot: Set<String>
) {
    // Not remembered, so it is rebuilt on each recomposition. The pattern gives minute precision
    // in the device's default locale and time zone.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息通知") },
                navigationIcon = {
                    BackNavigationIcon(onBack)
                }
            )
        }
    ) { padding ->
        if (notifications.isEmpty()) {
            // The Scaffold padding is applied in both branches so content never sits under the top
            // bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("暂无消息", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id keeps each card tied to its notification when items are added or
                // removed. Ids must be unique within the list, or LazyColumn throws on the
                // duplicate key.
                items(notifications, key = { it.id }) { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Items missing from the snapshot get no dot and no spacer, so
                                // their titles start flush left.
                                if (item.id in unreadSnapshot) {
                                    // RoundedCornerShape(50) means 50 percent corners, so the 8dp
                                    // square draws as a circle.
                                    Box(Modifier.size(8.dp).background(Color.Red, RoundedCornerShape(50)))
                                    Spacer(Modifier.width(8.dp))
                                }
                                // weight(1f) gives the title whatever width is left after the dot.
                                Text(item.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                            }
                            // Blank content is skipped, so a title-only message has no empty gap.
                            if (item.content.isNotBlank()) {
                                Text(item.content, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
                            }
                            // publishedAt goes through Date, so it is taken as epoch milliseconds.
                            Text(
                                format.format(Date(item.publishedAt)),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
