/*
 * Hosts the Compose UI: applies the app theme and renders the app with a view model built from the
 * application's shared container.
 */
package de.torbevio.kensaudioapp

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

import de.torbevio.kensaudioapp.ui.MainViewModel
import de.torbevio.kensaudioapp.ui.theme.KensAudioTheme

class MainActivity : ComponentActivity() {
    /**
     * The cast assumes KensAudioApplication is the app's application class; its onCreate sets
     * container before any activity starts.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory((application as KensAudioApplication).container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            KensAudioTheme {
                KensAudioApp(viewModel = viewModel)
            }
        }
    }
}
