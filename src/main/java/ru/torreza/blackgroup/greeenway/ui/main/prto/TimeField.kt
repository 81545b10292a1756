package ru.torreza.blackgroup.greeenway.ui.main.prto

// Граница временного окна: начало или конец.
private enum class TimeField { START, END }
