/*
 * Compose screens that read the IPTVViewModel's state flows through collectAsState, so they redraw
 * whenever those flows emit, and pass user actions back as view model calls. The splash screen
 * shows a spinner while a sync runs. The login screen holds the source type, URL and credentials
 * in saveable local state until the button sends them to login. The browse screen filters live
 * channels, movies or series by a category chip, and the settings screen edits accent color,
 * buffer preset, hardware decoding and blocked categories.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.IPTVUiState
import com.example.ui.IPTVViewModel
import com.example.ui.Screen

@Composable
fun SplashScreen(viewModel: IPTVViewModel) {
    // Because this is collected as state, the spinner and message below appear and disappear as
    // the view model's sync flag changes.
    val isSyncing by viewModel.isSyncing.collectAsState()
    Column(
        Modifier.fillMaxSize().background(Color.Black),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A null content description makes accessibility services skip the logo; the app name text
        // below carries the meaning.
        Image(painterResource(R.drawable.ic_logo), contentDescription = null, modifier = Modifier.size(120.dp))
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 28.sp)
        if (isSyncing) {
            CircularProgressIndicator(Modifier.padding(24.dp))
            Text("Sincronizando...", color = Color.LightGray)
        }
    }
}

@Composable
fun LoginScreen(viewModel: IPTVViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the chosen type and typed text across configuration changes such as
    // rotation. type only ever holds "M3U" or "XTREAM", the two values the chips set and login
    // receives.
    var type by rememberSaveable { mutableStateOf("M3U") }
    var url by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Adicionar Lista", color = Color.White, fontSize = 26.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first FilterChip argument is its selected flag, so exactly one of the two chips
            // is highlighted at a time.
            FilterChip(type == "M3U", onClick = { type = "M3U" }, label = { Text("M3U") })
            FilterChip(type == "XTREAM", onClick = { type = "XTREAM" }, label = { Text("Xtream Codes") })
        }
        val field = Modifier.fillMaxWidth()
        // One field serves both modes: the playlist URL for M3U or the server address for Xtream.
        // Only the label changes, and both use the URI keyboard.
        OutlinedTextField(url, { url = it }, field, label = { Text(if (type == "M3U") "URL da Lista" else "Servidor") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        // The user and password fields are only shown for Xtream. Values typed before switching
        // back to M3U stay in state and are still passed to login.
        if (type == "XTREAM") {
            OutlinedTextField(user, { user = it }, field, label = { Text("Usuário") }, singleLine = true)
            OutlinedTextField(pass, { pass = it }, field, label = { Text("Senha") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        }
        // While the state is Loading, the button is replaced by a spinner, so a second login
        // cannot be started by tapping. An Error state also shows its message below.
        if (uiState is IPTVUiState.Loading) CircularProgressIndicator()
        else Button(onClick = { viewModel.login(type, url, user, pass) }, modifier = field) { Text("Entrar") }
        (uiState as? IPTVUiState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
    }
}

/** HOME (live channels), MOVIES and SERIES: a category filter over the item list. */
@Composable
fun BrowseScreen(viewModel: IPTVViewModel, screen: Screen) {
    // Maps the screen to the category type string: MOVIES gives "MOVIE", SERIES gives "SERIES",
    // and any other screen, HOME included, gives "LIVE".
    val type = when (screen) { Screen.MOVIES -> "MOVIE"; Screen.SERIES -> "SERIES"; else -> "LIVE" }
    val categories by viewModel.categories.collectAsState()
    val channels by (if (type == "MOVIE") viewModel.movies else viewModel.liveChannels).collectAsState()
    val seriesList by viewModel.seriesList.collectAsState()
    // Keyed on screen, so moving between the three browse screens resets the filter to null,
    // meaning all categories.
    var selectedCategory by remember(screen) { mutableStateOf<String?>(null) }
    // Each entry pairs a display name with its click action. This lets one list show series, which
    // open through openSeries, as well as channels or movies, which play through selectChannel. A
    // null category keeps every item; otherwise only items whose categoryId equals the selected id
    // remain.
    val items: List<Pair<String, () -> Unit>> =
        if (type == "SERIES") seriesList.filter { selectedCategory == null || it.categoryId == selectedCategory }.map { it.name to { viewModel.openSeries(it) } }
        else channels.filter { selectedCategory == null || it.categoryId == selectedCategory }.map { it.name to { viewModel.selectChannel(it) } }
    Column(Modifier.fillMaxSize()) {
        Text(when (type) { "MOVIE" -> "Filmes"; "SERIES" -> "Séries"; else -> "Canais Ao Vivo" }, color = Color.White, fontSize = 24.sp, modifier = Modifier.padding(16.dp))
        LazyRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "Todas" chip clears the filter and is shown as selected only while no category
            // is chosen.
            item { FilterChip(selectedCategory == null, onClick = { selectedCategory = null }, label = { Text("Todas") }) }
            // Only categories of this screen's type are offered. For example, the movies screen
            // lists only categories whose type is "MOVIE".
            items(categories.filter { it.type == type }) { cat ->
                FilterChip(selectedCategory == cat.id, onClick = { selectedCategory = cat.id }, label = { Text(cat.name) })
            }
        }
        // Shown above the list whenever the data or the chosen filter leaves nothing to display.
        if (items.isEmpty()) Text("Nenhum conteúdo disponível.", color = Color.Gray, modifier = Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize()) {
            items(items) { (name, onClick) ->
                Text(name, color = Color.White, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp))
            }
        }
    }
}

@Composable
fun SettingsScreen(viewModel: IPTVViewModel) {
    val accent by viewModel.accentColorHex.collectAsState()
    val bufferSize by viewModel.bufferSize.collectAsState()
    val hardwareDecoding by viewModel.hardwareDecoding.collectAsState()
    // A category's switch is on when any blocked entry carries its id.
    val blocked by viewModel._blockedItems.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Ajustes", color = Color.White, fontSize = 24.sp)
            Text("Cor de destaque", color = Color.LightGray)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Five fixed swatches. The one whose hex string equals the stored accent is drawn
                // at 44 dp instead of 36 dp, and tapping a swatch stores its hex string through
                // setAccentColor.
                listOf("#E50914", "#1E88E5", "#43A047", "#FDD835", "#8E24AA").forEach { hex ->
                    val color = Color(android.graphics.Color.parseColor(hex))
                    Spacer(Modifier.size(if (hex == accent) 44.dp else 36.dp).background(color, CircleShape).clickable { viewModel.setAccentColor(hex) })
                }
            }
            Text("Buffer", color = Color.LightGray)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each preset is a triple of label, buffer size and start ms, paired with max ms;
                // the numbers go to setBufferPreset in that order. A chip is shown as selected
                // when bufferSize equals the preset's second value, so bufferSize 100 selects
                // "Alto". Start and max are not compared.
                listOf(Triple("Baixo", 25, 1000) to 15000, Triple("Normal", 50, 2500) to 50000, Triple("Alto", 100, 5000) to 120000).forEach { (preset, maxMs) ->
                    FilterChip(bufferSize == preset.second, onClick = { viewModel.setBufferPreset(preset.second, preset.third, maxMs) }, label = { Text(preset.first) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Decodificação por hardware", color = Color.White, modifier = Modifier.weight(1f))
                // The switch shows the collected flag and sends each flip to setHardwareDecoding,
                // so its position changes only once the flow emits the new value.
                Switch(hardwareDecoding, onCheckedChange = { viewModel.setHardwareDecoding(it) })
            }
            Text("Categorias bloqueadas", color = Color.LightGray)
        }
        // All categories, blocked ones included, so that they can be unblocked.
        items(viewModel.repository.categories) { cat ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The type is shown next to the name, so categories with the same name but
                // different types can be told apart.
                Text("${cat.name} (${cat.type})", color = Color.White, modifier = Modifier.weight(1f))
                // Only the id is sent; toggleBlockedCategory decides whether to block or unblock,
                // and the switch follows once blocked emits again.
                Switch(blocked.any { it.categoryId == cat.id }, onCheckedChange = { viewModel.toggleBlockedCategory(cat.id) })
            }
        }
    }
}
