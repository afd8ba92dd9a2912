/*
 * Maps the current Screen to the composable that fills the main content area, and draws a phone
 * bottom bar whose four items each report their Screen through onNavigate. Routing only reads the
 * screen. Changing it is left to the onNavigate callback the caller passes in.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.ui.IPTVViewModel
import com.example.ui.Screen
import com.example.ui.screens.BrowseScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.SettingsScreen

@Composable
fun MainContentRouting(currentScreen: Screen, viewModel: IPTVViewModel) {
    when (currentScreen) {
        // SPLASH draws nothing here, so the area stays empty until the screen changes.
        Screen.SPLASH -> Unit
        Screen.LOGIN -> LoginScreen(viewModel)
        // The three browse tabs share BrowseScreen, which receives the screen value as its second
        // argument.
        Screen.HOME, Screen.MOVIES, Screen.SERIES -> BrowseScreen(viewModel, currentScreen)
        Screen.SETTINGS -> SettingsScreen(viewModel)
    }
}

@Composable
fun PhoneBottomNavigationBar(currentScreen: Screen, onNavigate: (Screen) -> Unit) {
    NavigationBar {
        // Each triple is a target screen, its label and its icon. An item is selected when its
        // screen equals currentScreen. SPLASH and LOGIN have no item, so neither is ever
        // highlighted.
        listOf(
            Triple(Screen.HOME, "Ao Vivo", Icons.Rounded.Tv),
            Triple(Screen.MOVIES, "Filmes", Icons.Rounded.Movie),
            Triple(Screen.SERIES, "Séries", Icons.Rounded.VideoLibrary),
            Triple(Screen.SETTINGS, "Ajustes", Icons.Rounded.Settings)
        ).forEach { (screen, label, icon) ->
            NavigationBarItem(
                selected = currentScreen == screen,
                onClick = { onNavigate(screen) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) }
            )
        }
    }
}
