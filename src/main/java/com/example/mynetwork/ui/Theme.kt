package com.example.mynetwork.ui

import androidx.compose.ui.graphics.Color

/** Accent of the top bars, headings, buttons and delivered ticks. */
val premiumBlue = Color(0xFF1E5ED6)

/** Marks a participant who is online. */
val onlineColor = Color(0xFF2E9E4F)
