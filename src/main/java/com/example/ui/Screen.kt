/*
 * Names every screen the app can route to, starting at SPLASH.
 */
package com.example.ui

enum class Screen { SPLASH, LOGIN, HOME, MOVIES, SERIES, SETTINGS }
