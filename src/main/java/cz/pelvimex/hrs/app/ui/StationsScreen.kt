/*
 * Shows a pull-to-refresh list of charging stations with a text search and an "only available"
 * filter, all read from AppViewModel's stations, stationsLoading and stationsError. StationsScreen
 * asks the view model to load once, then filters the loaded list locally on every recomposition.
 * It shows exactly one body: a spinner, an error with retry, an empty message or the station
 * cards. Each StationCard works out a status chip from the maintenance, online and available flags
 * in that order, shows a price summary built by priceLine and money, and starts external
 * activities for renting via payUrl and for map navigation.
 */
package cz.pelvimex.hrs.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.pelvimex.hrs.app.AppViewModel
import cz.pelvimex.hrs.app.data.Station

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationsScreen(vm: AppViewModel, padding: PaddingValues) {
    // The effect is keyed on Unit, so the first load starts once when the screen enters
    // composition and not on each recomposition; pull-to-refresh and the retry button call
    // loadStations(true) instead.
    LaunchedEffect(Unit) { vm.loadStations() }
    // rememberSaveable keeps the search text and the chip state across configuration changes, so
    // the filtered list survives a rotation.
    var query by rememberSaveable { mutableStateOf("") }
    var onlyAvailable by rememberSaveable { mutableStateOf(false) }
    // A station is kept only if both tests pass: the availability test is skipped while the chip
    // is off, and a blank query (including one of only spaces) matches everything. Otherwise the
    // query is a case-insensitive substring match on name or location; for example, "centrum"
    // matches a location "Centrum".
    val shown = vm.stations.filter { s ->
        (!onlyAvailable || s.available) &&
            (query.isBlank() || s.name.contains(query, true) || s.location.contains(query, true))
    }
    // The pull indicator is shown only when stations are already listed; the very first load with
    // an empty list uses the centred spinner below instead, so the two never appear together.
    val refreshing = vm.stationsLoading && vm.stations.isNotEmpty()

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { vm.loadStations(true) },
        modifier = Modifier.padding(padding).fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("Stanice", style = MaterialTheme.typography.headlineSmall) }
            item { HowItWorks() }

            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Hledat stanici") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = onlyAvailable,
                        onClick = { onlyAvailable = !onlyAvailable },
                        label = { Text("Jen s volnou powerbankou") },
                    )
                }
            }

            // The branch order matters: loading wins over an error, and the error screen appears
            // only while the list is empty, so a failed refresh keeps showing the previously
            // loaded stations.
            if (vm.stationsLoading && vm.stations.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            } else if (vm.stationsError != null && vm.stations.isEmpty()) {
                item {
                    EmptyState(
                        "Stanice se nenačetly",
                        vm.stationsError ?: "",
                        Modifier.height(320.dp),
                    ) {
                        PrimaryButton("Zkusit znovu", { vm.loadStations(true) })
                    }
                }
            } else if (shown.isEmpty()) {
                item {
                    // The message follows the chip alone: with the chip on, it says no station has
                    // a free powerbank, even when the search text is what excluded the results.
                    val msg = if (onlyAvailable) "Teď nemá žádná stanice volnou powerbanku." else "Zkuste jiný název."
                    EmptyState("Nic nenalezeno", msg, Modifier.height(300.dp))
                }
            } else {
                // Keying by id keeps each card's identity across refreshes and filter changes; ids
                // must be unique, because LazyColumn throws on a duplicate key.
                items(shown, key = { it.id }) { StationCard(it) }
            }
        }
    }
}

/** Short guide to renting a powerbank. */
@Composable
private fun HowItWorks() {
    HrsCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Jak to funguje", style = MaterialTheme.typography.titleMedium)
            Text(
                "1. Naskenujete QR z webové aplikace u vybrané stanice.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "2. Zaplatíte a stanice vám vydá powerbanku.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "3. Powerbanku vrátíte na kteroukoli stanici.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Card with the station's state, price and rent/navigation actions. */
@Composable
private fun StationCard(s: Station) {
    val ctx = LocalContext.current
    // The checks run in priority order: maintenance hides the offline state, and both hide
    // availability. Only an online station that is not under maintenance and has a free powerbank
    // gets the count text, whose noun form plural picks from the three forms given.
    val (chipText, chipColor) = when {
        s.maintenance -> "Údržba" to MaterialTheme.colorScheme.onSurfaceVariant
        !s.online -> "Mimo provoz" to MaterialTheme.colorScheme.error
        s.available -> "${s.readyCount} ${plural(
            s.readyCount,
            "powerbanka",
            "powerbanky",
            "powerbank",
        )}" to okColor
        else -> "Bez volné powerbanky" to MaterialTheme.colorScheme.secondary
    }

    HrsCard(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The battery icon uses the chip colour, so the icon and the chip always show the
                // same status.
                Icon(
                    Icons.Outlined.BatteryChargingFull,
                    contentDescription = null,
                    tint = chipColor,
                    modifier = Modifier.size(26.dp),
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1 lets the name column take the remaining width, which keeps the chip
                // pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(s.name, style = MaterialTheme.typography.titleMedium)
                    if (s.location.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Outlined.Place,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(14.dp),
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = s.location,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Chip(chipText, chipColor)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                priceLine(s),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Actions appear only for online stations that are not under maintenance. The rent
            // button still renders when nothing is free but stays disabled, so its click only
            // fires with an available powerbank and a non-blank payUrl.
            if (s.online && !s.maintenance) {
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PrimaryButton(
                        text = "Půjčit",
                        onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.payUrl))) },
                        modifier = Modifier.weight(1f),
                        enabled = s.available && s.payUrl.isNotBlank(),
                        compact = true,
                    )
                    // Navigation needs a place to search for, so the button is left out when the
                    // location is blank.
                    if (s.location.isNotBlank()) {
                        OutlinedButton(
                            onClick = {
                                runCatching {
                                    // runCatching swallows any failure from startActivity, such as
                                    // no installed app handling geo: URIs, so the click then
                                    // simply does nothing. Uri.encode escapes spaces and commas in
                                    // the location inside the geo query.
                                    ctx.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("geo:0,0?q=" + Uri.encode(s.location)),
                                        ),
                                    )
                                }
                            },
                            modifier = Modifier.height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text("Navigovat", style = MaterialTheme.typography.labelLarge) }
                    }
                }
            }
        }
    }
}

/**
 * Each part is added only when its value is positive, and the parts are joined with " · ". For
 * example, hourlyRate 25.0, rentalHours 0, deposit 199.5 and currency CZK give "25 CZK/hod ·
 * záloha 199.50 CZK". When no part applies, the empty join falls back to the fixed text.
 */
private fun priceLine(s: Station): String = buildList {
    if (s.hourlyRate > 0.0) add("${money(s.hourlyRate)} ${s.currency}/hod")
    if (s.rentalHours > 0) add("až ${s.rentalHours} h")
    if (s.deposit > 0.0) add("záloha ${money(s.deposit)} ${s.currency}")
}.joinToString(" · ").ifBlank { "Ceník u stanice" }

/**
 * Whole amounts drop the decimals, so 25.0 becomes "25". Other amounts use two decimals through
 * String.format with the default locale, so the separator follows the device, for example "199,50"
 * under a Czech locale.
 */
private fun money(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else "%.2f".format(v)
