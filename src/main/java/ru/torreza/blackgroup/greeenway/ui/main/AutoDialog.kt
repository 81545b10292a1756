/*
 * Names four kinds of main-screen dialog: update, subscription, PRTO and documents.
 */
package ru.torreza.blackgroup.greeenway.ui.main

internal enum class AutoDialog { UPDATE, SUBSCRIPTION, PRTO, DOCUMENTS }
