package br.com.syroro.VendasApp.ui.theme

import androidx.compose.ui.graphics.Color

// The app's colours: the purple of the top bars and values, and the light backgrounds.
val roxoTop = Color(0xFF4A148C)
val roxoBottom = Color(0xFF7B1FA2)
val roxoValor = Color(0xFF6A1B9A)
val fundoTela = Color(0xFFF5F3F8)
val fundoRodape = Color(0xFFEDE7F6)
