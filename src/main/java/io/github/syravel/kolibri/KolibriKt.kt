@file:JvmName("KolibriKt")

package io.github.syravel.kolibri

internal const val DEFAULT_LIBRARY_NAME = "expo-kolibri"
