/*
 * Focus callback that stores the latest isFocused value in the given state, so composables reading
 * that state recompose when focus moves.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class EpisodeListFocusHandler(
    private val isFocusedState: MutableState<Boolean>
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        isFocusedState.value = focusState.isFocused
    }
}
