/*
 * Renders a parent dashboard from the state a ChildrenViewModel exposes, starting a load for the
 * given token and switching between loading, error and success views. An error marked as expired
 * hands control to onSessionExpired instead of showing an error screen. On success,
 * ChildrenContent draws a header with a sign-out and delete-account menu, a chip row for picking a
 * child when there is more than one, and three cards for the selected child: fee status, library
 * and seat, and a 14-day attendance grid. The selected index lives in the view model; only the
 * menu's open flag is held locally. Dates arrive as yyyy-MM-dd strings; formatDate turns them into
 * display text, and the attendance grid matches them directly.
 */
package com.teltara.parentapp.feature.children

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.teltara.parentapp.core.common.FullScreenError
import com.teltara.parentapp.core.common.FullScreenLoading
import com.teltara.parentapp.core.designsystem.accentSoft
import com.teltara.parentapp.core.designsystem.canvas
import com.teltara.parentapp.core.designsystem.danger
import com.teltara.parentapp.core.designsystem.dangerSoft
import com.teltara.parentapp.core.designsystem.ink
import com.teltara.parentapp.core.designsystem.line
import com.teltara.parentapp.core.designsystem.muted
import com.teltara.parentapp.core.designsystem.success
import com.teltara.parentapp.core.designsystem.successSoft
import com.teltara.parentapp.core.designsystem.surfaceColor
import com.teltara.parentapp.core.designsystem.textColor
import com.teltara.parentapp.core.models.Child

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// ─── Screen ───────────────────────────────────────────────────────────────────

@Composable
fun ChildrenScreen(
    token: String,
    viewModel: ChildrenViewModel,
    onSessionExpired: () -> Unit,
    onSignOut: () -> Unit = {},
    onDeleteAccount: () -> Unit = {}
) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on token, so the load runs once on entry and again only when a different token is
    // passed; plain recompositions from new uiState values do not reload.
    LaunchedEffect(token) { viewModel.load(token) }
    when (val s = state) {
        is ChildrenUiState.Loading -> FullScreenLoading()
        is ChildrenUiState.Error   -> if (s.isExpired) LaunchedEffect(Unit) { onSessionExpired() }
                                      else FullScreenError(s.message, { viewModel.load(token) })
        is ChildrenUiState.Success -> ChildrenContent(s.children, s.selectedIndex, viewModel::selectChild, onSignOut, onDeleteAccount)
    }
}

// ─── Main content ─────────────────────────────────────────────────────────────

@Composable
private fun ChildrenContent(
    children: List<Child>,
    selectedIndex: Int,
    onSelectChild: (Int) -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    // Only the overflow menu's visibility is local UI state; remember keeps it across
    // recompositions but not across leaving this composition.
    var menuOpen by remember { mutableStateOf(false) }

    // navigationBarsPadding comes after verticalScroll, so it pads the scrolled content and the
    // last card can be scrolled clear of the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(canvas)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
    ) {
        // — App header —
        Surface(color = ink) {
            Row(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 20.dp, end = 4.dp, top = 20.dp, bottom = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight pushes the menu button to the far end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("TeltaRa", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                    Text("Parent Dashboard", color = Color.White, style = MaterialTheme.typography.titleLarge)
                }
                // 3-dot overflow menu
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        // Vertical dots drawn as a small column
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement  = Arrangement.spacedBy(3.dp)
                        ) {
                            // Three 4dp dots with 3dp gaps give an 18dp tall icon (3×4 + 2×3).
                            repeat(3) {
                                Box(modifier = Modifier.size(4.dp).clip(CircleShape).background(Color.White))
                            }
                        }
                    }
                    DropdownMenu(
                        expanded         = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        // Each item closes the menu before invoking its callback, so the menu is
                        // not left open if the callback navigates away.
                        DropdownMenuItem(
                            text    = { Text("Sign out") },
                            onClick = { menuOpen = false; onSignOut() }
                        )
                        DropdownMenuItem(
                            text    = { Text("Delete account") },
                            onClick = { menuOpen = false; onDeleteAccount() }
                        )
                    }
                }
            }
        }

        // An empty list shows EmptyState and skips ChildDetail entirely, so
        // children[selectedIndex] below is only reached with at least one child.
        if (children.isEmpty()) {
            EmptyState()
        } else {
            // The picker appears only for two or more children; a single child gets just the top
            // spacing.
            if (children.size > 1) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "Bachche chunein", modifier = Modifier.padding(horizontal = 16.dp),
                    color = muted, style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.height(8.dp))
                LazyRow(
                    contentPadding         = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement  = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys use child.id, so ids must be unique within the list, and chips keep
                    // their identity when the list reorders.
                    itemsIndexed(children, key = { _, c -> c.id }) { index, child ->
                        ChildChip(
                            name     = child.studentName.split(" ").first(),
                            selected = index == selectedIndex,
                            onClick  = { onSelectChild(index) }
                        )
                    }
                }
            } else {
                Spacer(Modifier.height(16.dp))
            }

            // Precondition: selectedIndex must be within 0 until children.size whenever the list
            // is non-empty; nothing here clamps it.
            ChildDetail(children[selectedIndex])
        }
    }
}

// ─── Child chip ───────────────────────────────────────────────────────────────

@Composable
private fun ChildChip(name: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips invert to the dark ink fill with white text; unselected ones use the surface
    // colour with a line border.
    val bg     = if (selected) ink else surfaceColor
    val border = if (selected) ink else line
    val text   = if (selected) Color.White else textColor

    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // 20dp rounded shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(20.dp))
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(name, color = text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

// ─── Child detail ─────────────────────────────────────────────────────────────

@Composable
private fun ChildDetail(child: Child) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Fee status card
        FeeStatusCard(child)
        // Library info
        LibraryInfoCard(child)
        // Recent activity
        AttendanceCard(child)
    }
}

/**
 * Picks one of three fee states with its colours and icon, then shows the child's full name, the
 * status badge, the monthly fee and the start date.
 */
@Composable
private fun FeeStatusCard(child: Child) {
    // A local data class lets the when below return four values at once and destructure them in
    // one declaration.
    data class FeeInfo(val bg: Color, val icon: ImageVector, val label: String, val labelColor: Color)

    // Branch order matters: a child on trial shows the trial label even if isDue is also true.
    // The fee counts as paid only when neither applies.
    val (bg, icon, statusText, labelColor) = when {
        child.onTrial  -> FeeInfo(accentSoft, Icons.Filled.Info, "Free trial chal raha hai", ink)
        child.isDue    -> FeeInfo(dangerSoft, Icons.Filled.Warning, "Fee baki hai", danger)
        else           -> FeeInfo(successSoft, Icons.Filled.CheckCircle, "Fee paid hai", success)
    }

    Surface(
        shape          = RoundedCornerShape(12.dp),
        color          = surfaceColor,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = labelColor)
                Text(child.studentName, color = textColor, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(12.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = bg
            ) {
                Text(statusText, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = labelColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // toInt() drops any fractional part rather than rounding, so a fee of 1499.75 is
                // shown as ₹1499.
                InfoPair("Maasik fee", "₹${child.monthlyFee.toInt()}")
                // formatDate falls back to "—" when startDate is null or blank.
                InfoPair("Suru hua", formatDate(child.startDate))
            }
        }
    }
}

@Composable
private fun LibraryInfoCard(child: Child) {
    Surface(shape = RoundedCornerShape(12.dp), color = surfaceColor, shadowElevation = 1.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Library aur Seat", color = textColor, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            InfoPairRow("Library", child.libraryName)
            Spacer(Modifier.height(4.dp))
            // When a non-blank city exists, the row is labelled with the city label and shows
            // "address, city"; otherwise it is labelled as the address alone.
            if (!child.libraryCity.isNullOrBlank()) InfoPairRow("Sheher", "${child.libraryAddress}, ${child.libraryCity}")
            else InfoPairRow("Pata", child.libraryAddress)
            Spacer(Modifier.height(4.dp))
            InfoPairRow("Shift", "${child.shiftName}  (${child.shiftStart}–${child.shiftEnd})")
            Spacer(Modifier.height(4.dp))
            // A null seat number shows a "not assigned" text instead of an empty row.
            InfoPairRow("Seat", child.seatNumber ?: "Assign nahi hua")
            // Room and phone rows, each with its own spacer, are added only when the value is
            // non-blank; isNullOrBlank's contract smart-casts the value to String for InfoPairRow.
            if (!child.roomName.isNullOrBlank()) { Spacer(Modifier.height(4.dp)); InfoPairRow("Room", child.roomName) }
            if (!child.libraryPhone.isNullOrBlank()) { Spacer(Modifier.height(4.dp)); InfoPairRow("Library phone", child.libraryPhone) }
        }
    }
}

@Composable
private fun AttendanceCard(child: Child) {
    Surface(shape = RoundedCornerShape(12.dp), color = surfaceColor, shadowElevation = 1.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Attendance (pichhle 14 din)", color = textColor, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // With no attendance entries, the grid and the date list are skipped and only a short
            // message is shown.
            if (child.recentAttendance.isEmpty()) {
                Text(
                    "Pichhle 14 dinon mein koi check-in nahi mila.",
                    color = muted, style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Build last 14 calendar days
                val cal   = Calendar.getInstance()
                // Each offset clones the calendar so cal stays at today; Calendar.add rolls across
                // month and year ends, e.g. offset 1 on the first of a month gives the previous
                // month's last day. Keys are zero-padded yyyy-MM-dd in Locale.ROOT so they compare
                // equal to the stored date strings.
                val days  = (0..13).map { offset ->
                    val c = (cal.clone() as Calendar).also { it.add(Calendar.DAY_OF_YEAR, -offset) }
                    "${c.get(Calendar.YEAR)}-${"%02d".format(Locale.ROOT, c.get(Calendar.MONTH) + 1)}-${"%02d".format(Locale.ROOT, c.get(Calendar.DAY_OF_MONTH))}"
                }.reversed()   // oldest first

                Text(
                    "${child.recentAttendance.size} din haazir",
                    color = muted, style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))
                // 2 rows of 7 squares each
                AttendanceWeekRow(days.take(7),  child.recentAttendance)
                Spacer(Modifier.height(6.dp))
                // After reversing, take(7) is the older week (13 to 7 days ago) and drop(7) the
                // newer week ending today.
                AttendanceWeekRow(days.drop(7), child.recentAttendance)
                Spacer(Modifier.height(10.dp))
                // Legend
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    LegendDot(successSoft, success, "Haazir")
                    LegendDot(dangerSoft,  danger,  "Absent")
                }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = line)
                Spacer(Modifier.height(8.dp))
                Text("Haaziri ki taareekhen:", color = muted, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
                // Lists the attended dates in the order recentAttendance holds them, each passed
                // through formatDate; unparseable entries appear as their raw text.
                Text(
                    child.recentAttendance.joinToString("  •  ") { formatDate(it) },
                    color = textColor, style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun AttendanceWeekRow(dates: List<String>, attended: List<String>) {
    // Each square takes an equal weight of the row width, and aspectRatio(1f) makes its height
    // match that width.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        dates.forEach { date ->
            val present = date in attended
            Box(
                modifier         = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                                       .background(if (present) successSoft else dangerSoft),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    date.takeLast(2),
                    color = if (present) success else danger,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun LegendDot(bg: Color, border: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The swatch copies a grid square's look in miniature: the soft fill with the strong
        // colour as a 30%-alpha border.
        Box(modifier = Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(bg).border(1.dp, border.copy(alpha = 0.3f), RoundedCornerShape(3.dp)))
        Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

// ─── Small helpers ────────────────────────────────────────────────────────────

@Composable private fun InfoPair(label: String, value: String) {
    // Label above value; used side by side for the fee and start date.
    Column {
        Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = textColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable private fun InfoPairRow(label: String, value: String) {
    // Label and value split the row 40/60 by weight, so long values wrap within their share rather
    // than pushing the label out.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(0.4f), color = muted, style = MaterialTheme.typography.bodySmall)
        Text(value, modifier = Modifier.weight(0.6f), color = textColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable private fun EmptyState() {
    // Shown when the list is empty; the message asks the parent to have this number registered as
    // a guardian phone at the library.
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("😔", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(12.dp))
            Text("Koi student nahi mila", color = textColor, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text("Is number ko library mein guardian ke phone ke taur par darj karvayein.", color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Turns a yyyy-MM-dd string into day, short month name and year in the device locale; null or
 * blank gives "—".
 */
private fun formatDate(dateStr: String?): String {
    if (dateStr.isNullOrBlank()) return "—"
    return try {
        // New formatters are made per call because SimpleDateFormat keeps mutable state and is not
        // safe to share between threads.
        val inp = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val out = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
        // parse(String) throws on bad input rather than returning null; it reads from the start of
        // the text and is lenient by default, so trailing text is ignored and an out-of-range day
        // rolls into the next month.
        out.format(inp.parse(dateStr)!!)
    } catch (_: Exception) { dateStr }
}
