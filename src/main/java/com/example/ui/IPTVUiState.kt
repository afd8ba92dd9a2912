/*
 * Four UI states; only Error carries data, a message string.
 */
package com.example.ui

sealed interface IPTVUiState {
    object Idle : IPTVUiState
    object Loading : IPTVUiState
    data class Error(val message: String) : IPTVUiState
    object Success : IPTVUiState
}
